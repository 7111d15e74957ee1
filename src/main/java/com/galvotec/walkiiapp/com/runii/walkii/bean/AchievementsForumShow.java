/*
 * Serializable display row for a forum post, holding the message, post time, poster name and
 * image, and achievement number, all filled by the constructor.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;
import java.util.Date;

public class AchievementsForumShow implements Serializable {

    private String message;
    private Date postTime;
    private int accountSerialNo;
    private int achievementNo;
    private String name;
    private String image;
    private MissionForumId id;

    public AchievementsForumShow() {
    }

    /**
     * The Integer arguments are unboxed into int fields, so passing null for accountSerialNo or
     * achievementNo throws NullPointerException.
     */
    public AchievementsForumShow(MissionForumId id, String message, Date postTime, String image, String name, Integer accountSerialNo, Integer achievementNo) {
        this.message = message;
        this.postTime = postTime;
        this.id = id;
        this.image = image;
        this.name = name;
        this.accountSerialNo = accountSerialNo;
        this.achievementNo = achievementNo;
    }

    public String getImage() {
        return image;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public Date getPostTime() {
        return postTime;
    }

    /**
     * Boxes the int field, so it never returns null.
     */
    public Integer getAchievementNo() {
        return achievementNo;
    }
}
