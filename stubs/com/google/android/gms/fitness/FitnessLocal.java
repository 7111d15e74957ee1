// Stand-in for play-services-fitness's FitnessLocal (Local Recording API; the library is not served).
package com.google.android.gms.fitness;

import android.content.Context;

public final class FitnessLocal {
    private FitnessLocal() {
    }

    public static LocalRecordingClient getLocalRecordingClient(Context context) {
        return new LocalRecordingClient();
    }
}
