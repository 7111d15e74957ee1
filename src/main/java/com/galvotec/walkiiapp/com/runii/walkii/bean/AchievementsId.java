/*
 * Composite key of an account serial number and a Date, with value equality that treats two null
 * times as equal.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;
import java.util.Date;

public class AchievementsId implements Serializable {

    private int accountSerialNo;
    private Date times;

    public AchievementsId() {
    }

    public AchievementsId(int accountSerialNo, Date times) {
        this.accountSerialNo = accountSerialNo;
        this.times = times;
    }

    public int getAccountSerialNo() {
        return accountSerialNo;
    }

    public void setAccountSerialNo(int accountSerialNo) {
        this.accountSerialNo = accountSerialNo;
    }

    public Date getTimes() {
        return times;
    }

    public void setTimes(Date times) {
        this.times = times;
    }

    public boolean equals(Object other) {
        if ((this == other)) {
            return true;
        }
        if ((other == null)) {
            return false;
        }
        if (!(other instanceof AchievementsId)) {
            return false;
        }
        AchievementsId castOther = (AchievementsId) other;

        // The times match when both are the same reference, including both null, or when both are
        // non-null and equal by Date.equals.
        return (this.getAccountSerialNo() == castOther.getAccountSerialNo())
                && ((this.getTimes() == castOther.getTimes()) || (this.getTimes() != null
                && castOther.getTimes() != null && this.getTimes().equals(castOther.getTimes())));
    }

    /**
     * A null time adds 0; for serial 5 and a null time, 37*17+5 is 634, and 37*634 is 23458.
     */
    public int hashCode() {
        int result = 17;

        result = 37 * result + this.getAccountSerialNo();
        result = 37 * result + (getTimes() == null ? 0 : this.getTimes().hashCode());
        return result;
    }
}
