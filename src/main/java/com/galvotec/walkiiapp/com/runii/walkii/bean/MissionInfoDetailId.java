/*
 * Composite key of mission number, account serial number and sequence number. equals compares all
 * three fields and hashCode is built from all three, so equal keys collide as hash keys should.
 * The fields have setters, so changing a key after putting it in a hash map or set makes it
 * unreachable there.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class MissionInfoDetailId implements Serializable {
    private int missionNo;
    private int accountSerialNo;
    private int sequenceNo;

    public MissionInfoDetailId() {
    }

    public MissionInfoDetailId(int pMessionNo, int pAccountNo, int pSequenceNo)
    {
        this.missionNo = pMessionNo ;
        this.accountSerialNo = pAccountNo ;
        this.sequenceNo = pSequenceNo ;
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

    public int getSequenceNo() {
        return this.sequenceNo;
    }

    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public boolean equals(Object other) {
        if ((this == other)) {
            return true;
        }
        if ((other == null)) {
            return false;
        }
        // Objects of other types are rejected; a subclass instance would pass this check.
        if (!(other instanceof MissionInfoDetailId)) {
            return false;
        }
        MissionInfoDetailId castOther = (MissionInfoDetailId) other;

        return (this.getMissionNo() == castOther.getMissionNo())
                && (this.getAccountSerialNo() == castOther
                .getAccountSerialNo())
                && (this.getSequenceNo() == castOther.getSequenceNo());
    }

    /**
     * With mission 1, account 2 and sequence 3: 17*37+1 = 630, then 630*37+2 = 23,312, then
     * 23,312*37+3 = 862,547. Large values overflow and wrap silently, but the result stays
     * consistent with equals.
     */
    public int hashCode() {
        int result = 17;

        result = 37 * result + this.getMissionNo();
        result = 37 * result + this.getAccountSerialNo();
        result = 37 * result + this.getSequenceNo();
        return result;
    }

}
