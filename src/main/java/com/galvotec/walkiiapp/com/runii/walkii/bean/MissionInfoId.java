/*
 * Two-part key made of mission number and account serial number, with value equality over both
 * fields. Because the fields can be changed through setters, a key that is altered while stored in
 * a hash map can no longer be found there.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class MissionInfoId implements Serializable{
    private int missionNo;
    private int accountSerialNo;

    public MissionInfoId() {
    }

    public MissionInfoId(int missionNoId, int accountSerialNo){
        this.missionNo = missionNoId ;
        this.accountSerialNo = accountSerialNo ;
    }

    public int getMissionNo() {
        return this.missionNo;
    }

    public void setMissionNo(int missionNo) {
        this.missionNo = missionNo;
    }

    public int getAccountSerialNo() {
        return this.accountSerialNo;
    }

    public void setAccountSerialNo(int accountSerialNo) {
        this.accountSerialNo = accountSerialNo;
    }

    public boolean equals(Object other) {
        if ((this == other)) {
            return true;
        }
        if ((other == null)) {
            return false;
        }
        if (!(other instanceof MissionInfoId)) {
            return false;
        }
        MissionInfoId castOther = (MissionInfoId) other;

        return (this.getMissionNo() == castOther.getMissionNo())
                && (this.getAccountSerialNo() == castOther
                .getAccountSerialNo());
    }

    /**
     * For mission 5 and account 12: 17*37+5 = 634, then 634*37+12 = 23,470. Overflow wraps
     * silently without breaking the match with equals.
     */
    public int hashCode() {
        int result = 17;

        result = 37 * result + this.getMissionNo();
        result = 37 * result + this.getAccountSerialNo();
        return result;
    }

}
