/*
 * Composite key of a mission number and a sequence number that identifies one forum post within a
 * mission, compared and hashed by value.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class MissionForumId implements java.io.Serializable {

	private int missionNo;
	private int sequenceNo;

	
	
	/**
	 * Both numbers default to 0 with this constructor.
	 */
	public MissionForumId() {
	}

	public MissionForumId(int missionNo, int sequenceNo) {
		this.missionNo = missionNo;
		this.sequenceNo = sequenceNo;
	}

	public int getMissionNo() {
		return this.missionNo;
	}

	public void setMissionNo(int missionNo) {
		this.missionNo = missionNo;
	}

	public int getSequenceNo() {
		return this.sequenceNo;
	}

	public void setSequenceNo(int sequenceNo) {
		this.sequenceNo = sequenceNo;
	}

	/**
	 * Returns true only when both numbers match; null or a different class gives false.
	 */
	public boolean equals(Object other) {
		if ((this == other)) {
			return true;
		}
		if ((other == null)) {
			return false;
		}
		if (!(other instanceof MissionForumId)) {
			return false;
		}
		MissionForumId castOther = (MissionForumId) other;

		return (this.getMissionNo() == castOther.getMissionNo())
				&& (this.getSequenceNo() == castOther
						.getSequenceNo());
	}

	/**
	 * Example: missionNo 7 and sequenceNo 2 give (17*37+7)*37+2 = 23534.
	 */
	public int hashCode() {
		int result = 17;

		result = 37 * result + this.getMissionNo();
		result = 37 * result + this.getSequenceNo();
		return result;
	}

	

}
