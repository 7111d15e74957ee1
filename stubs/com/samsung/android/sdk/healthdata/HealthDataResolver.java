// Stand-in for the Samsung Health Data SDK's HealthDataResolver (the SDK is not had here): reads of the
// daily step trend that the Samsung Health app keeps (SamsungHealthApp). Reading needs the store
// connected and the user's read permission for the data type.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HealthDataResolver {
    private final HealthDataStore store;

    /**
     * The handler is ignored in this stub: results always reach their listener on the main thread
     * through HealthResultHolder, while the SDK delivers them on the given handler's thread.
     */
    public HealthDataResolver(HealthDataStore store, @Nullable Handler handler) {
        this.store = store;
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        store.checkConnected();
        if (!SamsungHealthApp.isGranted(new HealthPermissionManager.PermissionKey(request.dataType,
                HealthPermissionManager.PermissionType.READ))) {
            throw new SecurityException("No read permission for " + request.dataType);
        }
        List<HealthData> rows = new ArrayList<>();
        for (Map<String, Object> row : SamsungHealthApp.rows(request.dataType)) {
            if (request.filter == null || request.filter.matches(row)) {
                rows.add(new HealthData(row));
            }
        }
        return new HealthResultHolder<>(new ReadResult(rows));
    }

    /** A condition on a row's properties. */
    public static class Filter {
        private final String property;
        private final Object value;
        private final Filter[] all;

        private Filter(String property, Object value, Filter[] all) {
            this.property = property;
            this.value = value;
            this.all = all;
        }

        public static Filter eq(String property, Object value) {
            return new Filter(property, value, null);
        }

        public static Filter and(Filter... filters) {
            return new Filter(null, null, filters);
        }

        boolean matches(Map<String, Object> row) {
            if (all != null) {
                for (Filter filter : all) {
                    if (!filter.matches(row)) {
                        return false;
                    }
                }
                return true;
            }
            Object actual = row.get(property);
            if (actual instanceof Number && value instanceof Number) {
                return ((Number) actual).longValue() == ((Number) value).longValue();
            }
            return Objects.equals(actual, value);
        }
    }

    public static class ReadRequest {
        private final String dataType;
        private final Filter filter;

        private ReadRequest(String dataType, Filter filter) {
            this.dataType = dataType;
            this.filter = filter;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            /** All properties of a row are read; the list only names what the caller uses. */
            public Builder setProperties(String[] properties) {
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public ReadRequest build() {
                if (dataType == null) {
                    throw new IllegalStateException("Set a data type");
                }
                return new ReadRequest(dataType, filter);
            }
        }
    }

    /** The rows a read found. */
    public static class ReadResult implements Iterable<HealthData> {
        private final List<HealthData> rows;

        ReadResult(List<HealthData> rows) {
            this.rows = rows;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return rows.iterator();
        }

        public void close() {
        }
    }
}
