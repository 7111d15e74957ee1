// Stand-in for TaiDoc PCLinkLibrary's BloodPressureRecord (the Fora meter SDK is not served): a
// blood-pressure meter's measurement (mmHg, beats per minute).
package com.taidoc.pclinklibrary.meter.record;

import java.util.Date;

public class BloodPressureRecord extends AbstractRecord {
    private final int systolicValue;
    private final int diastolicValue;
    private final int pulseValue;

    public BloodPressureRecord(Date measureTime, int systolicValue, int diastolicValue, int pulseValue) {
        super(measureTime);
        this.systolicValue = systolicValue;
        this.diastolicValue = diastolicValue;
        this.pulseValue = pulseValue;
    }

    public int getSystolicValue() {
        return systolicValue;
    }

    public int getDiastolicValue() {
        return diastolicValue;
    }

    public int getPulseValue() {
        return pulseValue;
    }
}
