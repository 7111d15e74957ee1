/*
 * Serializable, read-only view that joins an achievement's image URL with one forum post; only its
 * constructor sets the fields.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;
import java.util.Date;

public class AchievementWithForum implements Serializable {

    private String ImageUrl;
    private Integer AchievementNo;
    private Integer AccountSerialNo;
    private String Message;
    private Date PostTime;

    public AchievementWithForum(String imageUrl, Integer achievementNo, Integer accountSerialNo, String message, Date postTime) {
        ImageUrl = imageUrl;
        AchievementNo = achievementNo;
        AccountSerialNo = accountSerialNo;
        Message = message;
        PostTime = postTime;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    /**
     * Unboxes the stored Integer, so a null passed to the constructor throws NullPointerException
     * here; getAccountSerialNo behaves the same way.
     */
    public int getAchievementNo() {
        return AchievementNo;
    }

    public Date getPostTime() {
        return PostTime;
    }

    public int getAccountSerialNo() {
        return AccountSerialNo;
    }

    public String getMessage() {
        return Message;
    }
}
