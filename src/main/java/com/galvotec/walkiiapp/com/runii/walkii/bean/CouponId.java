/*
 * Composite key for a coupon made of three ints (product number, account serial number and
 * sequence number). Its value-based equals and hashCode let it serve as a map or set key.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class CouponId implements java.io.Serializable {

	private int productNo;

	private int accountSerialNo;

    private int sequenceNo;

	/**
	 * All three numbers stay 0 here, so two ids built this way compare equal.
	 */
	public CouponId() {
	}

	public CouponId(int productNo, int accountSerialNo,int sequenceNo) {
		this.productNo = productNo;
		this.accountSerialNo = accountSerialNo;
        this.sequenceNo = sequenceNo;
	}

	public int getProductNo() {
		return this.productNo;
	}

    /**
     * sequenceNo has a getter but no setter, so it can be set only through the three-argument
     * constructor.
     */
    public int getSequenceNo() {
        return this.sequenceNo;
    }

	/**
	 * Changing productNo or accountSerialNo alters hashCode, so do it only before the id is put
	 * into a hash-based collection.
	 */
	public void setProductNo(int productNo) {
		this.productNo = productNo;
	}

	public int getAccountSerialNo() {
		return this.accountSerialNo;
	}

	public void setAccountSerialNo(int accountSerialNo) {
		this.accountSerialNo = accountSerialNo;
	}

	/**
	 * Equality and hashCode use productNo, accountSerialNo and sequenceNo. Two ids that differ only in
	 * sequenceNo are not equal.
	 */
	public boolean equals(Object other) {
		if ((this == other)) {
			return true;
		}
		if ((other == null)) {
			return false;
		}
		if (!(other instanceof CouponId)) {
			return false;
		}
		CouponId castOther = (CouponId) other;

		return (this.getProductNo() == castOther.getProductNo())
				&& (this.getAccountSerialNo() == castOther
						.getAccountSerialNo())
				&& (this.getSequenceNo() == castOther.getSequenceNo());
	}

	/**
	 * Example: productNo 1, accountSerialNo 2, sequenceNo 3 gives ((17*37+1)*37+2)*37+3 = 862547.
	 */
	public int hashCode() {
		int result = 17;

		result = 37 * result + this.getProductNo();
		result = 37 * result + this.getAccountSerialNo();
		result = 37 * result + this.getSequenceNo();
		return result;
	}


}
