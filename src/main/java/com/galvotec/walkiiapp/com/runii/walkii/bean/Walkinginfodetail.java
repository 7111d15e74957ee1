/*
 * Lazily creates one shared instance whose public fields are steps, ending time, source and a
 * Walkinginfodetailid. Every getInstance caller reads and changes the same object.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;
import java.util.Date;

public class Walkinginfodetail implements Serializable {

    private static Walkinginfodetail walkinginfodetail = null;
    public  int steps = 0 ;
    public  Date endingTime ;
    public  String source = " ";
    public  Walkinginfodetailid id ;

    public static Walkinginfodetail getInstance(){

        if(walkinginfodetail == null){
            walkinginfodetail = new Walkinginfodetail();
        }
        return walkinginfodetail;
    }


}
