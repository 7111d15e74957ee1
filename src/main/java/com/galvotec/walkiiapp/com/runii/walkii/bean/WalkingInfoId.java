/*
 * Key for a walking record, made of an int identification and a Date. equals and hashCode compare
 * both parts by value, and a null date matches only another null date.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.util.Date;

public class WalkingInfoId implements java.io.Serializable {

    // Fields

    private int identification;
    /**
     * The caller's Date reference is kept, so mutating that Date afterwards changes this key's
     * equality and hash.
     */
    private Date times;

    // Constructors

    /** default constructor */
    public WalkingInfoId() {
    }

    /** full constructor */
    public WalkingInfoId(int identification , Date times) {
        this.identification = identification;
        this.times = times;

    }


    public int getIdentification() {
        return this.identification;
    }

    public void setIdentification(int identification) {
        this.identification = identification;
    }

    public Date getTimes() {
        return this.times;
    }

    public void setTimes(Date times) {
        this.times = times;
    }

    public boolean equals(Object other) {
        if ((this == other)) return true;
        if ((other == null)) return false;
        if (!(other instanceof WalkingInfoId)) return false;
        WalkingInfoId castOther = (WalkingInfoId) other;

        // Two ids match when identification is equal and the dates are either both null or equal
        // by Date.equals, which compares millisecond values.
        return (this.getIdentification() == castOther.getIdentification())
                && ((this.getTimes() == castOther.getTimes()) || (this.getTimes() != null
                && castOther.getTimes() != null && this.getTimes().equals(
                castOther.getTimes())));
    }

    public int hashCode() {
        int result = 17;

        result = 37 * result + this.getIdentification();
        // A null date adds 0. With identification 5 and no date, the result is 37 * (629 + 5) =
        // 23458.
        result = 37
                * result
                + (getTimes() == null ? 0 : this.getTimes()
                .hashCode());
        return result;
    }

}
