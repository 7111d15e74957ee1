/*
 * Reads today's step, distance and calorie history from Google Fit and logs the step total.
 * onCreate checks the last signed-in account's Fit permissions. If they are missing it requests
 * them with code 1; otherwise it builds and connects mClient, whose onConnected callback starts
 * VerifyDataTask. The task blocks on a background thread while reading the history, then sums the
 * step points. mClient is shared by the callbacks and the task and is disconnected in onDestroy.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class GoogleFitActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    /**
     * Stays null when onCreate requests permissions instead of building the client.
     */
    private GoogleApiClient mClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // This is where you specify which types of data you want to request.
        // Here we will read how many steps a user has taken.
        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, 0)
                .addDataType(DataType.TYPE_DISTANCE_DELTA,0)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED,0)
                .build();

        if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), fitnessOptions)) {
            GoogleSignIn.requestPermissions(
                    this,
                    1, // 1 = arbitrary requestCode
                    GoogleSignIn.getLastSignedInAccount(this),
                    fitnessOptions);
        } else {
            // The client asks for read scopes for activity and location data and reports back to
            // this activity.
            mClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.CONFIG_API)
                    .addScope(Fitness.SCOPE_ACTIVITY_READ)
                    .addScope(Fitness.SCOPE_LOCATION_READ)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .useDefaultAccount()
                    .build();
            mClient.connect();
        }

    }

    @Override
    protected void onDestroy() {
        if (mClient != null) {
            mClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reconnects only when a client already exists, as after a resolution started by
        // onConnectionFailed.
        if (requestCode == 1 && resultCode == RESULT_OK && mClient != null) {
            mClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The read blocks on await, so it runs on the AsyncTask's background thread rather than in
        // this callback.
        new VerifyDataTask().execute();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failure without a resolution is ignored, and no read happens.
        if (connectionResult.hasResolution()) {
            try {
                // Uses the same request code 1 as the permission request. It reconnects
                // in onActivityResult once the resolution has succeeded.
                connectionResult.startResolutionForResult(this, 1);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    private class VerifyDataTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            int steps = 0;

            // The window runs from 00:00:00 to 23:59:59 of the current local day. MILLISECOND is
            // not reset, so both bounds keep the millisecond of the moment the task runs.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            long startTime = cal.getTimeInMillis();

            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            long endTime = cal.getTimeInMillis();

            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_STEP_COUNT_DELTA)
                    .read(DataType.TYPE_DISTANCE_DELTA)
                    .read(DataType.TYPE_CALORIES_EXPENDED)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
            // Blocks for up to one minute.
            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);

            DataSet dataSet = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
            dataReadResult.getDataSet(DataType.TYPE_DISTANCE_DELTA);
            dataReadResult.getDataSet(DataType.TYPE_CALORIES_EXPENDED);

            // Adds up every field of every step-delta point; that type carries one int steps
            // field, so points of 120 and 340 give 460.
            for (DataPoint dp : dataSet.getDataPoints()) {
                for (Field field : dp.getDataType().getFields()) {
                    int stepsInDataPoint = dp.getValue(field).asInt();
                    steps += stepsInDataPoint;
                }
            }

            // The total only goes to the log; the task returns nothing to the UI.
            Log.i("result", "Total steps: " + steps);

            return null;
        }
    }
}
