/*
 * Composite key of a mission number and a group number. Two ids are equal only when both ints
 * match, and the hash is built from both.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class GroupInfoId implements java.io.Serializable {

	private int missionNo;
	private int groupNo;

	public GroupInfoId() {
	}

	public GroupInfoId(int missionNo, int groupNo) {
		this.missionNo = missionNo;
		this.groupNo = groupNo;
	}

	public int getMissionNo() {
		return this.missionNo;
	}

	public void setMissionNo(int missionNo) {
		this.missionNo = missionNo;
	}

	public int getGroupNo() {
		return this.groupNo;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public boolean equals(Object other) {
		if ((this == other)) {
			return true;
		}
		if ((other == null)) {
			return false;
		}
		if (!(other instanceof GroupInfoId)) {
			return false;
		}
		GroupInfoId castOther = (GroupInfoId) other;

		return (this.getMissionNo() == castOther.getMissionNo())
				&& (this.getGroupNo() == castOther.getGroupNo());
	}

	/**
	 * Example: missionNo 3 and groupNo 4 give (17*37+3)*37+4 = 23388, while (4, 3) gives 23424, so
	 * order matters.
	 */
	public int hashCode() {
		int result = 17;

		result = 37 * result + this.getMissionNo();
		result = 37 * result + this.getGroupNo();
		return result;
	}

}
