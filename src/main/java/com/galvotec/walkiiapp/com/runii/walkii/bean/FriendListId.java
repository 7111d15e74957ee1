/*
 * Two-int composite key pairing an account serial number with a friend's serial number, compared
 * and hashed by value.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class FriendListId implements java.io.Serializable {

	private int serialNo;

	private int friendSerialNo;

	/**
	 * Both numbers default to 0 with this constructor.
	 */
	public FriendListId() {
	}

	public FriendListId(int serialNo, int friendSerialNo) {
		this.serialNo = serialNo;
		this.friendSerialNo = friendSerialNo;
	}

	public int getSerialNo() {
		return this.serialNo;
	}

	public void setSerialNo(int serialNo) {
		this.serialNo = serialNo;
	}

	public int getFriendSerialNo() {
		return this.friendSerialNo;
	}

	public void setFriendSerialNo(int friendSerialNo) {
		this.friendSerialNo = friendSerialNo;
	}

	/**
	 * Order matters: (1, 2) and (2, 1) are different ids.
	 */
	public boolean equals(Object other) {
		if ((this == other)) {
			return true;
		}
		if ((other == null)) {
			return false;
		}
		if (!(other instanceof FriendListId)) {
			return false;
		}
		FriendListId castOther = (FriendListId) other;

		return (this.getSerialNo() == castOther.getSerialNo())
				&& (this.getFriendSerialNo() == castOther.getFriendSerialNo());
	}

	/**
	 * Example: serialNo 1 and friendSerialNo 2 give (17*37+1)*37+2 = 23312, while (2, 1) gives
	 * 23348.
	 */
	public int hashCode() {
		int result = 17;

		result = 37 * result + this.getSerialNo();
		result = 37 * result + this.getFriendSerialNo();
		return result;
	}

}
