// Stand-in for play-services-fitness's LocalDataType (Local Recording API; the library is not served).
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class LocalDataType {
    public static final LocalDataType TYPE_STEP_COUNT_DELTA =
            new LocalDataType(DataType.TYPE_STEP_COUNT_DELTA, LocalField.FIELD_STEPS);

    private final DataType dataType;
    private final List<LocalField> fields;

    private LocalDataType(DataType dataType, LocalField field) {
        this.dataType = dataType;
        this.fields = Collections.singletonList(field);
    }

    public String getName() {
        return dataType.getName();
    }

    public List<LocalField> getFields() {
        return fields;
    }

    /** Stand-in only: the data type under which the device store keeps these points. */
    public DataType toDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return getName();
    }
}
