// Stand-in for TaiDoc PCLinkLibrary's WeightScaleRecord (the Fora meter SDK is not served): a weight
// scale's measurement (weight in kg, body fat in %, and the scale's off-fat value).
package com.taidoc.pclinklibrary.meter.record;

import java.util.Date;

public class WeightScaleRecord extends AbstractRecord {
    private final double weight;
    private final double bf;
    private final double offFat;

    public WeightScaleRecord(Date measureTime, double weight, double bf, double offFat) {
        super(measureTime);
        this.weight = weight;
        this.bf = bf;
        this.offFat = offFat;
    }

    public double getWeight() {
        return weight;
    }

    public double getBf() {
        return bf;
    }

    public double getOffFat() {
        return offFat;
    }
}
