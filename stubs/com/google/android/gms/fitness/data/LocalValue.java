// Stand-in for play-services-fitness's LocalValue (Local Recording API; the library is not served).
package com.google.android.gms.fitness.data;

public final class LocalValue {
    private final Value value;

    LocalValue(Value value) {
        this.value = value;
    }

    public int asInt() {
        return value.asInt();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
