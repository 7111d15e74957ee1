/*
 * Serializable forum message keyed by an AchievementForumId, which holds an achievement number and
 * a sequence number. The achievement and sequence accessors go through that id. The setters create
 * an empty id when none exists, while the getters need one to be set already. setMessage filters
 * text through InjectionFilter, but the full constructor stores the message unfiltered.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;

import java.io.Serializable;
import java.util.Date;

public class AchievementForum implements Serializable {

    private AchievementForumId id;
    private Integer accountSerialNo;
    private String message;
    private Date postTime;

    public AchievementForum() {
    }

    public AchievementForum(AchievementForumId id) {
        this.id = id;
    }

    public AchievementForum(AchievementForumId id, Integer accountSerialNo, String message, Date postTime) {
        this.id = id;
        this.accountSerialNo = accountSerialNo;
        this.message = message;
        this.postTime = postTime;
    }

    public AchievementForumId getId() {
        return id;
    }

    public void setId(AchievementForumId id) {
        this.id = id;
    }

    public Integer getAccountSerialNo() {
        return accountSerialNo;
    }

    public void setAccountSerialNo(Integer accountSerialNo) {
        this.accountSerialNo = accountSerialNo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        InjectionFilter filter = new InjectionFilter();
        this.message = filter.filter(message);
    }

    public Date getPostTime() {
        return postTime;
    }

    public void setPostTime(Date postTime) {
        this.postTime = postTime;
    }

    /**
     * Throws NullPointerException when id is null, for example after the no-argument constructor
     * with no setter called.
     */
    public int getAchievementNo() {
        return getId().getAchievementNo();
    }

    public void setAchievementNo(int achievementNo) {
        // Creating the id on demand lets the two setters be called in either order on a fresh
        // object.
        if (getId() == null)
            setId(new AchievementForumId());
        getId().setAchievementNo(achievementNo);
    }

    public int getSequenceNo() {
        return getId().getSequenceNo();
    }

    public void setSequenceNo(int sequenceNo) {
        if (getId() == null)
            setId(new AchievementForumId());
        getId().setSequenceNo(sequenceNo);
    }
}
