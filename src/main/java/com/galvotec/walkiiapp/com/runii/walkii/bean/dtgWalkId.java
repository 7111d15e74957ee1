/*
 * Key made of two ints plus a date held as a String, which is stored exactly as passed, with no
 * parsing or format check.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

/**
 * The annotation only silences the compiler's serial warning. Serialization still derives a
 * default serialVersionUID from the class shape, so changing fields breaks reading older
 * serialized forms.
 */
@SuppressWarnings("serial")
public class dtgWalkId implements Serializable {

    // Fields

    private int dataHour;
    private int accountSerialNo;
    private String dataDate;

    // Constructors

    /** default constructor */
    public dtgWalkId() {
    }

    /** full constructor */
    public dtgWalkId(int dataHour, int accountSerialNo, String dataDate) {
        this.dataHour = dataHour;
        this.accountSerialNo = accountSerialNo;
        this.dataDate = dataDate;
    }

    // Property accessors

    public int getdataHour() {
        return this.dataHour;
    }

    /**
     * Accepts any int; nothing here limits the value to a range.
     */
    public void setdataHour(int dataHour) {
        this.dataHour = dataHour;
    }

    public int getAccountSerialNo() {
        return this.accountSerialNo;
    }

    public void setAccountSerialNo(int accountSerialNo) {
        this.accountSerialNo = accountSerialNo;
    }

    public void setdataDate(String dataDate) {
        this.dataDate = dataDate;
    }
}
