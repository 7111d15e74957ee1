/*
 * Composite key of an account serial number and a Date, compared by value, with null-aware
 * handling of the date.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.util.Date;

public class GarminConnectId implements java.io.Serializable {

	private int accountSerialNo;

	private Date times;

	public GarminConnectId() {
	}

	public GarminConnectId(int accountSerialNo, Date times) {
		this.accountSerialNo = accountSerialNo;
		this.times = times;
	}

	public int getAccountSerialNo() {
		return this.accountSerialNo;
	}

	public void setAccountSerialNo(int accountSerialNo) {
		this.accountSerialNo = accountSerialNo;
	}

	public Date getTimes() {
		return this.times;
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
		if (!(other instanceof GarminConnectId)) {
			return false;
		}
		GarminConnectId castOther = (GarminConnectId) other;

		// The times check passes in two cases: both values are the same reference (including both
		// null), or both are non-null and Date.equals matches. A null date and a non-null date
		// never match.
		return (this.getAccountSerialNo() == castOther.getAccountSerialNo())
				&& ((this.getTimes() == castOther.getTimes()) || (this
						.getTimes() != null
						&& castOther.getTimes() != null && this.getTimes()
						.equals(castOther.getTimes())));
	}

	public int hashCode() {
		int result = 17;

		result = 37 * result + this.getAccountSerialNo();
		// A null date adds 0. For example, accountSerialNo 5 with times null gives (17*37+5)*37 =
		// 23458.
		result = 37 * result
				+ (getTimes() == null ? 0 : this.getTimes().hashCode());
		return result;
	}

}
