// Stand-in for the Samsung Health Data SDK's HealthConnectionErrorResult (the SDK is not had here): why
// a connection to the Samsung Health app failed, and whether the user can resolve it.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

public class HealthConnectionErrorResult {
    private final int errorCode;

    HealthConnectionErrorResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The user can resolve: install (2), upgrade (4), enable (6) the app or agree to its policy (9). */
    public boolean hasResolution() {
        return errorCode == 2 || errorCode == 4 || errorCode == 6 || errorCode == 9;
    }

    /** The user takes the resolution (installs, upgrades, enables or agrees), so the app is ready. */
    public void resolve(Activity activity) {
        if (hasResolution()) {
            SamsungHealthApp.setConnectionError(SamsungHealthApp.READY);
        }
    }
}
