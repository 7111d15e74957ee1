// Stand-in for play-services-fitness's DataType (the library is not served): the kinds of fitness data
// the app reads, each with its fields and the OAuth scope that reading it needs.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {
    private static final String ACTIVITY_SCOPE = "https://www.googleapis.com/auth/fitness.activity.";
    private static final String LOCATION_SCOPE = "https://www.googleapis.com/auth/fitness.location.";

    public static final DataType TYPE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", ACTIVITY_SCOPE, Field.FIELD_STEPS);
    public static final DataType TYPE_DISTANCE_DELTA =
            new DataType("com.google.distance.delta", LOCATION_SCOPE, Field.FIELD_DISTANCE);
    public static final DataType TYPE_CALORIES_EXPENDED =
            new DataType("com.google.calories.expended", ACTIVITY_SCOPE, Field.FIELD_CALORIES);
    /** Step deltas summed over a bucket carry the same type and field as the deltas. */
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;

    private final String name;
    private final String scopePrefix;
    private final List<Field> fields;

    private DataType(String name, String scopePrefix, Field... fields) {
        this.name = name;
        this.scopePrefix = scopePrefix;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    /** The OAuth scope for reading this type. */
    public String getScope() {
        return scopePrefix + "read";
    }

    @Override
    public String toString() {
        return name;
    }
}
