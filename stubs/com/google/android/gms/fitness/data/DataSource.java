// Stand-in for play-services-fitness's DataSource (the library is not served): where a data point came
// from; the app package is null for the phone's own sensors.
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class DataSource {
    private final String appPackageName;
    private final String streamName;

    DataSource(@Nullable String appPackageName, @Nullable String streamName) {
        this.appPackageName = appPackageName;
        this.streamName = streamName == null ? "" : streamName;
    }

    @Nullable
    public String getAppPackageName() {
        return appPackageName;
    }

    @NonNull
    public String getStreamName() {
        return streamName;
    }
}
