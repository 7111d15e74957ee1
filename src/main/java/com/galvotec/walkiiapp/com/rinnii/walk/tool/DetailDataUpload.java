/*
 * Reads the previous day's step history from Google Fit, turns each step data point into a
 * Walkinginfodetail record, and posts the records to the server as JSON. It can also request one
 * day's records from the server. getDeviceYesterdayData stores the date and account, connects the
 * client and starts VerifyDataTask. That task's background pass fills the shared data list, which
 * API_uploadWalkinginfoDetail later serializes, so an upload carries records only after a task has
 * finished. Network work runs off the main thread, on the AsyncTask or on new threads, and errors
 * are printed rather than returned.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetailid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DetailDataUpload implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient mClient = null;
    private int current_day = -1;
    /**
     * Dates in the records and request maps are written in this pattern, in the default time zone.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Filled by VerifyDataTask on its background thread and read by the upload thread. It is null
     * until a task has run.
     */
    ArrayList<Walkinginfodetail> data = null;
    private Context context;
    private Account accountinfo;
    /**
     * Set by getDeviceYesterdayData. API_GetDate prefers it over its own date argument.
     */
    private Date data_date;

    private void getDeviceYesterdayData(Context context, Date date, Account accountinfo){
        FitnessOptions fitnessOptions =
                FitnessOptions.builder()
                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                        .build();
        data_date = date;
        this.accountinfo = accountinfo;
        // The client and task are created only when the last signed-in account has read access to
        // steps, distance and calories; otherwise nothing happens. The task starts right after
        // connect is called, without waiting for onConnected.
        if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context), fitnessOptions)) {
            mClient = new GoogleApiClient.Builder(context)
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.CONFIG_API)
                    .addScope(Fitness.SCOPE_ACTIVITY_READ)
                    .addScope(Fitness.SCOPE_LOCATION_READ)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .useDefaultAccount()
                    .build();
            mClient.connect();

            VerifyDataTask mTask = new VerifyDataTask();
            mTask.setCurrentDay(current_day);

            //Execute the background thread
            mTask.execute();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connectionResult.hasResolution();
    }

    // ========================= 비동기 작업을 하는 안드로이드 전용 ==========================
    private class VerifyDataTask extends AsyncTask<Void, Void, Void> {
        private int finalsteps = 0;
        private int currentDay = -1;

        public void setCurrentDay(int currentDay) {
            this.currentDay = currentDay;
        }


        protected Void doInBackground(Void... params) {

            //Data start time in long format
            long startTime = 0;
            //Data end time in long format
            long endTime = 0;

            /**
             *Logic for calculating starttime and endtime for yesterday
             */
            //Calendar for getting the current date and time
            Date current_date = new Date();
            // Both calendars start from yesterday. One is moved to 00:00:00 and the other to
            // 23:59:59 in the default zone. The millisecond field keeps its value from now, so
            // both bounds carry the current milliseconds.
            Calendar cal = new GregorianCalendar();
            cal.setTime(current_date);
            cal.add(Calendar.DATE, -1);
            Calendar calEnd = new GregorianCalendar();
            calEnd.setTime(current_date);
            calEnd.add(Calendar.DATE, -1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            startTime = cal.getTimeInMillis();
            calEnd.set(Calendar.HOUR_OF_DAY, 23);
            calEnd.set(Calendar.MINUTE, 59);
            calEnd.set(Calendar.SECOND, 59);
            endTime = calEnd.getTimeInMillis();

            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_STEP_COUNT_DELTA)
                    .read(DataType.TYPE_DISTANCE_DELTA)
                    .read(DataType.TYPE_CALORIES_EXPENDED)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();


            com.google.android.gms.common.api.PendingResult<DataReadResult> dataReadResult =
                    Fitness.HistoryApi.readData(mClient, readRequest);
            // Blocks this background thread for up to one minute while waiting for the history
            // read.
            DataReadResult dataReadResultResult = dataReadResult.await(1, TimeUnit.MINUTES);


            // All three types are read, but only the step data set is turned into records below.
            DataSet stepData = dataReadResultResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
            DataSet distanceData = dataReadResultResult.getDataSet(DataType.TYPE_DISTANCE_DELTA);
            DataSet caloriesData = dataReadResultResult.getDataSet(DataType.TYPE_CALORIES_EXPENDED);

            ArrayList<StepCalculate> slist = new ArrayList<>();
            int step = 0;
            ArrayList<String> list = new ArrayList<String>();
            boolean opsApplication = false;
            // Each run replaces the shared list with a new one, so records from an earlier run are
            // no longer reachable through data.
            data = new ArrayList<>();
            for (DataPoint dp : stepData.getDataPoints()) {
                // The step delta type has a single steps field, so each data point gives at most
                // one record.
                for (Field field : dp.getDataType().getFields()) {
                    opsApplication = false;
                    int tempsteps = dp.getValue(field).asInt();
                    //Skip manually entered data (user_input stream)
                    if (dp.getOriginalDataSource().getStreamName().contains("user_input")) {
                        opsApplication = true;
                    }
                    if (!opsApplication) {
                        step = tempsteps;
                        Date uploadStartingDate;
                        Date uploadEndingDate;

                        uploadStartingDate = new Date();
                        // A record's start and end are both the data point's start time; the end
                        // is the same Date object.
                        uploadStartingDate.setTime(dp.getStartTime(TimeUnit.MILLISECONDS));

                        Walkinginfodetail walkinginfodetail = new Walkinginfodetail();
                        Walkinginfodetailid walkinginfodetailid = new Walkinginfodetailid();
                        walkinginfodetailid.accountSerialNo = accountinfo.getSerialNo();
                        walkinginfodetailid.startingTime = uploadStartingDate;
                        walkinginfodetail.id = walkinginfodetailid;
                        walkinginfodetail.steps = step;

                        StepCalculate tempStepCalculate = new StepCalculate();
                        tempStepCalculate.device_step = step;
                        tempStepCalculate.date = uploadStartingDate;
                        uploadEndingDate = uploadStartingDate;
                        walkinginfodetail.endingTime = uploadEndingDate;
                        slist.add(tempStepCalculate);

                        // The source is the package of the app that produced the data point, or
                        // device when the data source names no package.
                        if (dp.getOriginalDataSource().getAppPackageName() != null) {
                            list.add(dp.getOriginalDataSource().getAppPackageName());
                            walkinginfodetail.source = dp.getOriginalDataSource().getAppPackageName();
                        } else {
                            list.add("device");
                            walkinginfodetail.source = "device";
                        }
                        data.add(walkinginfodetail);

                    }
                }
            }

            return null;
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    // ==================================================================
    private void API_uploadWalkinginfoDetail() {

        // Posts on a new thread, with the list wrapped under walkingInfoDetailList. The response
        // is not read.
        new Thread(new Runnable() {
            public void run() {

                HashMap map = new HashMap();

                map.put("walkingInfoDetailList", data);
                String json = gson.toJson(map);

                try {
                    HttpUtile.getHtmlByPost("/walkingInfoDetail/insertWalkingInfoDetailBatch.do", json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The context argument is not read. The range is the whole local day of data_date, or of
     * current_date when data_date is not set, and accountinfo comes from the argument.
     */
    public void API_GetDate(Context context, Date current_date, Account accountinfo){
        // Copied into a separate final local because run declares its own current_date, which
        // hides the parameter inside the thread.
        final Date requested_date = current_date;
        new Thread(new Runnable() {
            public void run() {

                Bundle extras = new Bundle();

                Date current_date = new Date();
                // Falls back to the requested date, then to now, when data_date is not set.
                if (data_date != null) {
                    current_date = data_date;
                } else if (requested_date != null) {
                    current_date = requested_date;
                }
                // Covers 00:00:00 to 23:59:59 local time of the chosen day, with the milliseconds
                // kept from the chosen date.
                Calendar cal = new GregorianCalendar();
                cal.setTime(current_date);
                cal.add(Calendar.DATE, 0);
                Calendar calEnd = new GregorianCalendar();
                calEnd.setTime(current_date);
                calEnd.add(Calendar.DATE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                calEnd.set(Calendar.HOUR_OF_DAY, 23);
                calEnd.set(Calendar.MINUTE, 59);
                calEnd.set(Calendar.SECOND, 59);

                Date date2 = cal.getTime();
                Date date3 = calEnd.getTime();

                HashMap map = new HashMap();

                // accountinfo here is the method argument, which hides the field of the same name.
                map.put("accountSerialNo", accountinfo.getSerialNo());
                map.put("beginDate", date2);
                map.put("endDate", date3);

                String json = gson.toJson(map);

                try {
                    String htmlpage = HttpUtile.getHtmlByPost("/walkingInfoDetail/getWalkingInfoDetailListByAccountSerialNo.do", json);

                    JSONObject jsonObject = new JSONObject(htmlpage);

                    // JSONObject.getString turns a JSON null into the text null, so an empty
                    // result ends the thread here. A missing key throws, and the catch prints it.
                    if(jsonObject.getString("dataList").equals("null"))
                        return;

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
}
