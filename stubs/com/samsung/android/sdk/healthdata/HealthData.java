// Stand-in for the Samsung Health Data SDK's HealthData (the SDK is not had here): one row of a read.
package com.samsung.android.sdk.healthdata;

import java.util.Map;

public class HealthData {
    private final Map<String, Object> values;

    HealthData(Map<String, Object> values) {
        this.values = values;
    }

    public int getInt(String property) {
        Object value = values.get(property);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public byte[] getBlob(String property) {
        Object value = values.get(property);
        return value instanceof byte[] ? (byte[]) value : null;
    }
}
