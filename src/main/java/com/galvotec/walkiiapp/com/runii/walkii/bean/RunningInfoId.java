/*
 * Composite key of an integer identification and a timestamp. equals and hashCode both use exactly
 * these two fields, so instances work as hash keys only while neither field changes after
 * insertion.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;
import java.util.Date;

public class RunningInfoId implements Serializable {

    // Fields
    /* RunningInfoId is the identification name for each runninginfo, using its identification and time to make in order */

    /*RunningInfoId可做為每筆運動資料的識別名稱，以 識別碼 和 時間 來辨別*/


    private int identification;

    private Date times;


    // Constructors

    /** default constructor */
    public RunningInfoId() {
    }

    /** full constructor */
    public RunningInfoId(int identification, Date times) {
        this.identification = identification;
        this.times = times;
    }

    public int getIdentification() {
        return this.identification;
    }

    public void setIdentification(int identification) {
        this.identification = identification;
    }


    public Date getTimes(){
        return times;
    }

    public void setTimes(Date times){
        this.times = times;
    }


    public boolean equals(Object other) {
        if ((this == other))
            return true;
        if ((other == null))
            return false;
        if (!(other instanceof RunningInfoId))
            return false;
        RunningInfoId castOther = (RunningInfoId) other;

        // Identifications must match, and the dates must be the same reference, both null, or
        // equal by Date.equals. One null date and one set date are unequal.
        return (this.getIdentification() == castOther.getIdentification())
                && ((this.getTimes() == castOther.getTimes()) || (this.getTimes() != null
                && castOther.getTimes() != null && this.getTimes().equals(
                castOther.getTimes())));
    }

    public int hashCode() {
        // Combines both fields with the 17 and 37 scheme. For example, identification 5 and null
        // times give 37*17+5 = 634, then 37*634+0 = 23458.
        int result = 17;

        result = 37 * result + this.getIdentification();
        result = 37 * result
                + (getTimes() == null ? 0 : this.getTimes().hashCode());
        return result;
    }
}
