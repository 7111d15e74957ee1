// Stand-in for play-services-fitness's LocalField (Local Recording API; the library is not served).
package com.google.android.gms.fitness.data;

public final class LocalField {
    public static final LocalField FIELD_STEPS = new LocalField(Field.FIELD_STEPS);

    private final Field field;

    private LocalField(Field field) {
        this.field = field;
    }

    public String getName() {
        return field.getName();
    }

    Field toField() {
        return field;
    }

    @Override
    public String toString() {
        return getName();
    }
}
