/*
 * Connects to the Samsung Health data store when the activity is created and, once connected, asks
 * a StepCountReader for the daily step count from StepCountReader.TODAY_START_UTC_TIME. The
 * connection listener decides the next step: if read permission is already held it requests the
 * count at once, otherwise it prompts the user, and the permission listener repeats the request
 * only when every key was granted. A failed connection shows a dialog that can start the error's
 * resolution. An unexpected disconnect reconnects unless the activity is finishing. The store is
 * created in onCreate and disconnected in onDestroy.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SunSumgFitActivity extends BaseActivity{

    /**
     * Shared by the connection listener and both permission helpers; each helper builds its own
     * HealthPermissionManager around it.
     */
    private HealthDataStore mStore;
    private StepCountReader mReporter;
    /**
     * Held so the dialog's Ok handler can call resolve on the same error that opened the dialog.
     */
    private HealthConnectionErrorResult mConnError;
    /**
     * Start time passed to every daily step count request; it is set once, in onCreate.
     */
    private long mCurrentStartTime;

    /**
     * Receives the reader's results; it is handed to the StepCountReader in onCreate.
     */
    private final StepCountReader.StepCountObserver mStepCountObserver = new StepCountReader.StepCountObserver() {
        @Override
        public void onChanged(int count) {
        }

        @Override
        public void onBinningDataChanged(List<StepCountReader.StepBinningData> binningData) {
        }
    };

    private final HealthDataStore.ConnectionListener mConnectionListener = new HealthDataStore.ConnectionListener() {

        @Override
        public void onConnected() {
            // Permission is checked again on every connection, so a grant from an earlier session
            // skips the prompt.
            if (isPermissionAcquired()) {
                mReporter.requestDailyStepCount(mCurrentStartTime);
            } else {
                requestPermission();
            }
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            showConnectionFailureDialog(error);
        }

        @Override
        public void onDisconnected() {
            // A disconnect while the activity is finishing does not start a new connection, so
            // teardown is not undone.
            if (!isFinishing()) {
                mStore.connectService();
            }
        }
    };

    private final HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> mPermissionListener =
            new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {

                @Override
                public void onResult(HealthPermissionManager.PermissionResult result) {
                    Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = result.getResultMap();

                    // One denied key is enough to stop here, so the count is requested only when
                    // both read permissions were granted.
                    if (resultMap.values().contains(Boolean.FALSE))
                    {
                        return;
                    }

                    mReporter.requestDailyStepCount(mCurrentStartTime);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        mCurrentStartTime = StepCountReader.TODAY_START_UTC_TIME;

        mStore = new HealthDataStore(this, mConnectionListener);

        mStore.connectService();

        mReporter = new StepCountReader(mStore, mStepCountObserver);
    }

    @Override
    protected void onDestroy() {
        mStore.disconnectService();
        super.onDestroy();
    }

    // Check whether a permission of reading step count and binning data is acquired
    private boolean isPermissionAcquired() {
        // A fresh manager is made for each check; it needs the connected store, which is why this
        // runs from onConnected.
        HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);
        try {
            // Check whether permissions that this application needs are acquired
            Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = pmsManager.isPermissionAcquired(generatePermissionKeySet());

            // Returns true only when every key maps to TRUE; an exception below is logged and also
            // yields false, which makes onConnected ask for permission.
            if (resultMap.values().contains(Boolean.FALSE)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.e("DW", "Permission request fails.", e);
        }
        return false;
    }

    // Request permissions of reading step count and binning data
    private void requestPermission() {
        HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);
        try {
            // The user's answer arrives later in mPermissionListener; if the request throws, the
            // failure is only logged and no count is requested.
            pmsManager.requestPermissions(generatePermissionKeySet(), this)
                    .setResultListener(mPermissionListener);
        } catch (Exception e) {
            Log.e("DW", "Permission setting fails.", e);
        }
    }

    // Generate a set of permissions that this application needs
    private Set<HealthPermissionManager.PermissionKey> generatePermissionKeySet() {
        // The same two READ keys serve both the check and the request, so both operate on the same
        // set of permissions.
        Set<HealthPermissionManager.PermissionKey> pmsKeySet = new HashSet<>();
        pmsKeySet.add(new HealthPermissionManager.PermissionKey("com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ));
        pmsKeySet.add(new HealthPermissionManager.PermissionKey("com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ));

        return pmsKeySet;
    }

    private void showConnectionFailureDialog(HealthConnectionErrorResult error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Only codes that have a resolution get a specific message; everything else shows "Error".
        // Ok starts the resolution when one exists; Cancel just closes the dialog.
        mConnError = error;
        String message;

        // Only errors with a resolution get a specific message (codes 2, 4, 6 and 9 each have
        // their own); any error without one shows "Error".
        if (error.hasResolution()) {
            switch(error.getErrorCode()) {
                case 2:
                    message = "Please install Samsung Health";
                    break;
                case 4:
                    message = "Please upgrade Samsung Health";
                    break;
                case 6:
                    message = "Please enable Samsung Health";
                    break;
                case 9:
                    message = "Please agree to Samsung Health policy";
                    break;
                default:
                    message = "Please make Samsung Health available";
                    break;
            }
        } else {
            message = "Error";
        }

        alert.setMessage(message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mConnError.hasResolution()) {
                    mConnError.resolve(SunSumgFitActivity.this);
                }
            }
        });
        // Without a resolution the dialog offers only Ok, and its handler then just closes it.
        if (mConnError.hasResolution()) {
            alert.setNegativeButton("Cancel", null);
        }

        alert.show();
    }
}
