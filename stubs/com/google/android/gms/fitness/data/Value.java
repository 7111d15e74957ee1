// Stand-in for play-services-fitness's Value (the library is not served): one field's value in a point.
package com.google.android.gms.fitness.data;

public final class Value {
    private final int format;
    private final Number value;

    Value(int format, Number value) {
        this.format = format;
        this.value = value;
    }

    public int asInt() {
        if (format != Field.FORMAT_INT32) {
            throw new IllegalStateException("Value is not in int format");
        }
        return value.intValue();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
