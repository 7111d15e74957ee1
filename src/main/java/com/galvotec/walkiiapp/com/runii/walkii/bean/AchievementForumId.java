/*
 * Composite key of an achievement number and a sequence number, with value equality on both.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class AchievementForumId implements Serializable {

    private int achievementNo;
    private int sequenceNo;

    public AchievementForumId() {
    }

    public AchievementForumId(int achievementNo, int sequenceNo) {
        this.achievementNo = achievementNo;
        this.sequenceNo = sequenceNo;
    }

    public int getAchievementNo() {
        return achievementNo;
    }

    public void setAchievementNo(int achievementNo) {
        this.achievementNo = achievementNo;
    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    /**
     * Equal when both numbers match; any object that is not an AchievementForumId, including null,
     * is unequal.
     */
    public boolean equals(Object other) {
        if ((this == other)) {
            return true;
        }
        if ((other == null)) {
            return false;
        }
        if (!(other instanceof AchievementForumId)) {
            return false;
        }
        AchievementForumId castOther = (AchievementForumId) other;

        return (this.getAchievementNo() == castOther.getAchievementNo())
                && (this.getSequenceNo() == castOther.getSequenceNo());
    }

    /**
     * Built from the same two fields as equals, so equal keys hash alike; for 2 and 3, 37*17+2 is
     * 631, and 37*631+3 is 23350.
     */
    public int hashCode() {
        int result = 17;

        result = 37 * result + this.getAchievementNo();
        result = 37 * result + this.getSequenceNo();
        return result;
    }
}
