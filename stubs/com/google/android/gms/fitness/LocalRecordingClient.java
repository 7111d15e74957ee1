// Stand-in for play-services-fitness's LocalRecordingClient (Local Recording API; the library is not
// served): the phone's own recording of step deltas, read from the device store (FitnessStore, the
// points with no app package).
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.request.LocalDataReadRequest;
import com.google.android.gms.fitness.result.LocalDataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LocalRecordingClient {
    LocalRecordingClient() {
    }

    /** The phone records every type it knows; a subscription always succeeds. */
    public Task<Void> subscribe(LocalDataType dataType) {
        return Tasks.forResult(null);
    }

    public Task<LocalDataReadResponse> readData(LocalDataReadRequest request) {
        return Tasks.forResult(FitnessStore.readLocal(request));
    }
}
