/*
 * Composite key that pairs a vendor number with an account serial number. equals and hashCode both
 * use exactly these two fields, so the key should not be changed through its setters while it sits
 * in a hash-based collection.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class VendorshipId implements Serializable {


    private int vendorNo;
    private int accountSerialNo;

    public VendorshipId() {
    }

    public VendorshipId(int vendorNo, int accountSerialNo) {
        this.vendorNo = vendorNo;
        this.accountSerialNo = accountSerialNo;
    }


    public int getVendorNo() {
        return this.vendorNo;
    }

    public void setVendorNo(int vendorNo) {
        this.vendorNo = vendorNo;
    }

    public int getAccountSerialNo() {
        return this.accountSerialNo;
    }

    public void setAccountSerialNo(int accountSerialNo) {
        this.accountSerialNo = accountSerialNo;
    }

    public boolean equals(Object other) {
        if ((this == other)) return true;
        if ((other == null)) return false;
        // Because the check uses instanceof, a subclass with the same two numbers also compares
        // equal.
        if (!(other instanceof VendorshipId)) return false;
        VendorshipId castOther = (VendorshipId) other;

        return getVendorNo() ==
                castOther.getVendorNo() && getAccountSerialNo() == castOther.getAccountSerialNo();
    }

    /**
     * With vendorNo 1 and accountSerialNo 2, this gives 37 * (37 * 17 + 1) + 2 = 23312. int
     * overflow wraps silently, and the result stays consistent with equals.
     */
    public int hashCode() {
        int result = 17;

        result = 37 * result + getVendorNo();
        result = 37 * result + getAccountSerialNo();
        return result;
    }


}
