/*
 * Reads today's step history from Google Fit and totals it, while sorting the data sources into a
 * group code. init proceeds only when the last signed-in account holds the Fit read permissions
 * and, on Android Q and later, ACTIVITY_RECOGNITION has been granted. It builds a GoogleApiClient
 * and runs VerifyDataTask both at once and again from onConnected. Each task run resets
 * totalsteps, groupNo, source and the 24 hourly buckets in dataByHour, then fills them from the
 * step data points, with setpreHourStep adding into the buckets.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.runii.walkii.bean.dtgWalk;
import com.galvotec.walkiiapp.com.runii.walkii.bean.dtgWalkId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class googlefitobj   implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Passed to requestPermissions with request code 2, which identifies the request in the
     * Activity's result callback.
     */
    private static  String[] PERMISSIONS_STORAGE = {
            "android.permission.ACTIVITY_RECOGNITION", };

    private GoogleApiClient mClient;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Shared result state. Every VerifyDataTask run overwrites it, so runs started close together
     * write to the same fields.
     */
    private  int   totalsteps=0;
    private  int groupNo=0;
    private  String source=" ";
    ArrayList<dtgWalk> dataByHour = new ArrayList<>();

    public  void init(Context context){
        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .build();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // Without the Fit read permissions for the last signed-in account, init does nothing.
        if (GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);
                    // When the permission is missing, it is only requested and no read happens, so
                    // init has to be called again after it is granted. The cast requires an
                    // Activity, and a ClassCastException is caught below.
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context, PERMISSIONS_STORAGE, 2);
                    }else {
                        // Disconnects a client from an earlier init before replacing it.
                        if (mClient != null) mClient.disconnect();
                        mClient = new GoogleApiClient.Builder(context)
                                .addApi(Fitness.HISTORY_API)
                                .addApi(Fitness.CONFIG_API)
                                .addScope(Fitness.SCOPE_ACTIVITY_READ)
                                .addScope(Fitness.SCOPE_LOCATION_READ)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .useDefaultAccount() // 或者使用指定的账户
                                .build();
                        mClient.connect();
                        // Starts a read immediately after connect, and onConnected starts another
                        // once connected.
                        new  googlefitobj.VerifyDataTask().execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Before Q, activity recognition needs no runtime request, so the client is built
                // straight away.
                if (mClient != null) mClient.disconnect();
                mClient = new GoogleApiClient.Builder(context)
                        .addApi(Fitness.HISTORY_API)
                        .addApi(Fitness.CONFIG_API)
                        .addScope(Fitness.SCOPE_ACTIVITY_READ)
                        .addScope(Fitness.SCOPE_LOCATION_READ)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .useDefaultAccount() // 或者使用指定的账户
                        .build();
                mClient.connect();
                new googlefitobj.VerifyDataTask().execute();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
            // Each successful connection triggers a fresh read of today's data.
            new  googlefitobj.VerifyDataTask().execute();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


     private class VerifyDataTask extends AsyncTask<Void, Void, Void> {

         @Override
         protected Void doInBackground(Void... voids) {


             // Today's window runs from 00:00:00 to 23:59:59 in local time. The read below blocks
             // this background thread for up to one minute, and only the step data set is examined
             // afterwards.
             Calendar cal = Calendar.getInstance();
             cal.set(Calendar.HOUR_OF_DAY, 0);
             cal.set(Calendar.MINUTE, 0);
             cal.set(Calendar.SECOND, 0);
             long startTime = cal.getTimeInMillis();
             cal.set(Calendar.HOUR_OF_DAY, 23);
             cal.set(Calendar.MINUTE, 59);
             cal.set(Calendar.SECOND, 59);
             long endTime = cal.getTimeInMillis();

             // 定义查询请求
             DataReadRequest readRequest = new DataReadRequest.Builder()
                     .read(DataType.TYPE_STEP_COUNT_DELTA)
                     .read(DataType.TYPE_DISTANCE_DELTA)
                     .read(DataType.TYPE_CALORIES_EXPENDED)
                     .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                     .build();

             // 执行查询请求
             DataReadResult dataReadResult = Fitness.HistoryApi.readData(mClient, readRequest)
                     .await(1, TimeUnit.MINUTES);

             // 处理查询结果
             DataSet stepDataSet = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);

              // Resets the results so each run reflects only today's current history.
              totalsteps=0;
              groupNo=0;
              source=" ";
              // One zeroed bucket per hour of the day, at the index setpreHourStep adds to.
              dataByHour.clear();
              for (int i = 0; i < 24; i++) {
                  dtgWalkId id = new dtgWalkId();
                  id.setdataHour(i);
                  dataByHour.add(new dtgWalk(id, 0, 0f, 0f));
              }
             SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

             for (DataPoint dataPoint : stepDataSet.getDataPoints()) {
                 for (Field field : dataPoint.getDataType().getFields()) {
                     int value = dataPoint.getValue(field).asInt();
                     Date stime=new Date();
                     // Points whose original stream name contains "user_input" are skipped
                     // entirely, so they add nothing to any total or group.
                     if (!dataPoint.getOriginalDataSource().getStreamName().contains("user_input")) {
                     Date theTime =new Date();
                     theTime.setTime(dataPoint.getStartTime(TimeUnit.MILLISECONDS));
                         // Only points with no app package are added to the hourly buckets. Points
                         // from apps count toward totalsteps alone.
                         if (dataPoint.getOriginalDataSource().getAppPackageName() == null) {
                                  totalsteps = totalsteps + value;
                                 stime.setTime(dataPoint.getStartTime(TimeUnit.MILLISECONDS));
                                 setpreHourStep(theTime,value);
                         }
                         else if(ParaData.isBugList(dataPoint.getOriginalDataSource().getAppPackageName())){
                               // Points for which ParaData.isBugList is true add no steps and set
                               // groupNo to 888.
                               groupNo=888;
                         }
                         else  if(dataPoint.getOriginalDataSource().getAppPackageName().equalsIgnoreCase("nl.appyhapps.healthsync")){
                             totalsteps = totalsteps + value;
                             // A healthsync point sets groupNo to 10 even after an 888, because
                             // this branch does not check it.
                             groupNo=10;
                             source= dataPoint.getOriginalDataSource().getAppPackageName();
                         }
                         else
                         {
                             totalsteps = totalsteps + value;
                             // Once 888 is set, other apps can no longer change groupNo or source.
                             // For example, points from app A, then a listed app, then app B leave
                             // groupNo at 888 and source at A.
                             if (groupNo != 888) {
                                 groupNo = 6;
                                 source=dataPoint.getOriginalDataSource().getAppPackageName();
                             }
                         }
                     }
                 }
             }

             // The hourly buckets are serialized under the key "dtgWalkList".
             Map<String, Object> params = new HashMap<>();
             params.put("dtgWalkList", dataByHour);
             String mapString = gson.toJson(params).toString();

             return null;
         }

     }

    /**
     * Adds a step value to the bucket for the hour of day of the given time, taken in the default
     * time zone. Any exception is printed and the value is dropped.
     */
    private void setpreHourStep(Date date, int value) {

        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            dtgWalk sps =new  dtgWalk();
            // The index is the hour of day, 0 to 23; the task has put a bucket at each index.
            sps =  dataByHour.get(calendar.get((Calendar.HOUR_OF_DAY)));
            sps.setSteps((sps.getSteps() + value));
            dataByHour.set(calendar.get((Calendar.HOUR_OF_DAY)),sps);
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
    }


}
