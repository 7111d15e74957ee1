/*
 * Holds an account serial number and a starting time. getInstance returns one lazily created
 * shared object, and both constructors make separate ones.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;
import java.util.Date;

public class Walkinginfodetailid implements Serializable {

    private static Walkinginfodetailid walkinginfodetailid = null;

    public Walkinginfodetailid(int accountSerialNo, Date startingTime) {
        this.accountSerialNo = accountSerialNo;
        this.startingTime = startingTime;
    }

    /**
     * Field initializers run before any constructor body, so the two-argument constructor's value
     * replaces this 0.
     */
    public int accountSerialNo = 0;
    public Date startingTime;

    public Walkinginfodetailid(){

    }

    public static Walkinginfodetailid getInstance(){

        if(walkinginfodetailid == null){
            walkinginfodetailid = new Walkinginfodetailid();
        }
        return walkinginfodetailid;
    }

}
