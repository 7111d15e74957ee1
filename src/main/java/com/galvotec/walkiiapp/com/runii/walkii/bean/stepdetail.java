/*
 * Serializable record of an int id, an int step count and a date string.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class stepdetail implements java.io.Serializable {

    // Fields

    private int id;

    private String date;
    private int step ;
    // Constructors

    /** default constructor */
    public stepdetail() {
    }

    /** full constructor */
    public stepdetail(Integer id , Integer step, String date) {
        // The Integer arguments are unboxed into int fields, so passing null for id or step throws
        // NullPointerException. setId and setSteps behave the same way.
        this.id = id;
        this.step = step;
        this.date = date;

    }


    public void setId(Integer id) {
        this.id = id;
    }

    public void setSteps(Integer step) {
        this.step = step;
    }

    public void setDate(String date){this.date=date;}


}
