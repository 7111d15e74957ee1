/*
 * Serializable key of three ints: vendor number, type and index1. It has getters but no setters,
 * and the no-argument constructor leaves all three at 0.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class VendorWebsiteId implements Serializable {



    private int vendorNo;
    private int type;
    private int index1;

    public VendorWebsiteId() {
    }

    public VendorWebsiteId(int vendorNo, int type, int index1) {
        this.vendorNo = vendorNo;
        this.type = type;
        this.index1 = index1;
    }


    public int getType() {
        return type;
    }

    public int getVendorNo() {
        return this.vendorNo;
    }


    public int getIndex1() {
        return this.index1;
    }


}
