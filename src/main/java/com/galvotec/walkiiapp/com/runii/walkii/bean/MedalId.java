/*
 * Composite key of an account serial number and a medal number. Value equality makes the same
 * medal for the same account map to one key.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class MedalId implements java.io.Serializable {

	private int accountSerialNo;

	private int medalNo;

	public MedalId() {
	}

	public MedalId(int accountSerialNo, int medalNo) {
		this.accountSerialNo = accountSerialNo;
		this.medalNo = medalNo;
	}

	public int getAccountSerialNo() {
		return this.accountSerialNo;
	}

	public void setAccountSerialNo(int accountSerialNo) {
		this.accountSerialNo = accountSerialNo;
	}

	public int getMedalNo() {
		return this.medalNo;
	}

	public void setMedalNo(int medalNo) {
		this.medalNo = medalNo;
	}

	/**
	 * Returns true only when both numbers match; a null or non-MedalId argument returns false.
	 */
	public boolean equals(Object other) {
		if ((this == other)) {
			return true;
		}
		if ((other == null)) {
			return false;
		}
		if (!(other instanceof MedalId)) {
			return false;
		}
		MedalId castOther = (MedalId) other;

		return (this.getAccountSerialNo() == castOther.getAccountSerialNo())
				&& (this.getMedalNo() == castOther.getMedalNo());
	}

	/**
	 * Example: accountSerialNo 10 and medalNo 1 give (17*37+10)*37+1 = 23644.
	 */
	public int hashCode() {
		int result = 17;

		result = 37 * result + this.getAccountSerialNo();
		result = 37 * result + this.getMedalNo();
		return result;
	}

}
