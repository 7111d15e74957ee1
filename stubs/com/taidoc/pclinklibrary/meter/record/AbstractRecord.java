// Stand-in for TaiDoc PCLinkLibrary's AbstractRecord (the Fora meter SDK is not served): one
// measurement kept in a meter's memory.
package com.taidoc.pclinklibrary.meter.record;

import java.util.Date;

public abstract class AbstractRecord {
    private final Date measureTime;

    protected AbstractRecord(Date measureTime) {
        this.measureTime = measureTime;
    }

    public Date getMeasureTime() {
        return measureTime;
    }
}
