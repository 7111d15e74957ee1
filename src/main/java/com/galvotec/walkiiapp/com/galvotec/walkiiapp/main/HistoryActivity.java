/*
 * Lists the user's daily step totals read from Google Fit, newest first, with distance and
 * calories estimated from the step count. It first posts the account serial number and token to
 * the walk-info API; the number of returned records, capped at 30, sets how many past days to
 * read. If the signed-in Google account holds the three fitness read permissions, a
 * GoogleApiClient is connected and VerifyDataTask reads step history on a background thread. The
 * task groups the points by local day and fills the list on the UI thread. Tapping a row opens
 * MissionRecordDetailActivity with that day's date.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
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
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HistoryActivity  extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created only in getDeviceData once permissions are present; disconnected in onDestroy and
     * reconnected after a resolved connection failure.
     */
    private GoogleApiClient mClient;
    private ListView lv;
    private TextView tvIndex;

   /**
    * Negative day offset for the start of the Fit read range, set from the server record count
    * before VerifyDataTask runs.
    */
   private int current_day = -1;
    private int userInput = 0;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Days shown in the list, in the order VerifyDataTask built them; the click listener indexes
     * this list in reverse to match the adapter.
     */
    private ArrayList<StepCalculate> datalist=new ArrayList<StepCalculate>();
    GMTTransfer gmt_tool=new GMTTransfer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_only_activity);
        getSupportActionBar().hide();
        findview();
        Actionbar();
        init();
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
        // Request code 1 is the one onConnectionFailed passes to startResolutionForResult, so a
        // successful resolution retries the connection.
        if (requestCode == 1 && resultCode == RESULT_OK && mClient != null) {
            mClient.connect();
        }
    }

    /**
     * Called from the worker thread, so the toast is posted to the UI thread.
     */
    private void showLoadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show_info(R.string.label_no_data);
            }
        });
    }

    private void findview() {

        RelativeLayout rl=(RelativeLayout)findViewById(R.id.rlbg) ;
        rl.setBackgroundColor(android.graphics.Color.WHITE);
        lv = (ListView) findViewById(R.id.listView);
        tvIndex = (TextView) findViewById(R.id.tvIndex);

    }

    private void init() {
        API_WalkinfoList();
    }

    private String getToken() {
        String token = "";

        SharedPreferences preferences = getSharedPreferences("loc_data", MODE_PRIVATE);
        // Returns null when no token has been stored.
        token = preferences.getString("token", null);

        return token;
    }

    private void Actionbar() {

        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("Google fit history");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private Account getHost()
    {
        SharedPreferences pref=getSharedPreferences("loc_data", MODE_PRIVATE);
        String jAccount=pref.getString("account", null);

        // The account is deserialized on each call from JSON saved in preferences; with nothing
        // saved, Gson returns null.
        return new Gson().fromJson(jAccount, Account.class);
    }
    private void API_WalkinfoList() {
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                String url = getText(R.string.api_getWalkinfoList).toString();

                HashMap<String, Object> jobj = new HashMap<String, Object>();
                jobj.put("identification", getHost().getSerialNo());
                jobj.put("token", getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(jobj);
                try {
                    String result = HttpUtile.getHtmlByPost(url, json);
                    if (result != null) {
                        // Only the dataList member is passed to the handler, as raw JSON text.
                        String walkinfoList = new JSONObject(result).getString("dataList");
                        data.putString("response", walkinfoList);
                        Message msg = new Message();
                        msg.setData(data);
                        mHandler_walkinfo.sendMessage(msg);
                    } else {
                        showLoadFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A network or parse failure shows the same no-data toast as an empty
                    // response.
                    showLoadFailed();
                }
            }
        }).start();
    }

    private Handler mHandler_walkinfo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // The text null here means the server returned no records, so Google Fit is not
            // queried.
            if (response.equalsIgnoreCase("null")) {
                tvIndex.setText(R.string.label_no_record);
            } else {
                try {
                    // The number of server records (at most 30) sets how many days to read from Google Fit
                    List<WalkingInfo> outInfo = new ArrayList<>();
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Type collectionType = new TypeToken<List<WalkingInfo>>() {
                    }.getType();
                    outInfo = gson.fromJson(response, collectionType);
                    if (outInfo.size() < 30) {
                        // Example: 12 records give current_day -12, so the Fit read starts at
                        // midnight 12 days ago; 45 records give -30.
                        current_day = outInfo.size() * -1;
                    } else {
                        current_day = -30;
                    }
                    // getDeviceData runs on the main thread, only after current_day has been set.
                    getDeviceData();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    private void getDeviceData() {

        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA,FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .build();
        // Without all three read permissions nothing further happens and the list stays empty.
        if (!GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(this), fitnessOptions)) {

        } else {
            mClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.CONFIG_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .useDefaultAccount()
                    .build();

            // The task starts right after connect; its readData call blocks for up to one minute
            // waiting for a result.
            mClient.connect();
            VerifyDataTask task = new VerifyDataTask();
            Log.d("DDW","current_day="+current_day);
            task.setCurrentDay(current_day);
            task.execute();


        }

    }

    private class VerifyDataTask extends AsyncTask<Void, Void, Void> {

       /**
        * Defaults to -1, one day back, when setCurrentDay is not called.
        */
       private int currentDay = -1;
        private int finalsteps = 0;

        public void setCurrentDay(int currentDay)
        {
            this.currentDay = currentDay;
        }

        /**
         * Runs off the main thread, where blocking on await is allowed; every UI change goes
         * through runOnUiThread.
         */
        protected Void doInBackground(Void... params) {

            Date date=new Date();

            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            // Example: with currentDay -12 the range runs from 12 days ago at 00:00:00 to today at
            // 23:59:59, local time.
            cal.add(Calendar.DAY_OF_MONTH,currentDay);
            Calendar end_cal = new GregorianCalendar();
            end_cal.setTime(date);
            end_cal.add(Calendar.DAY_OF_MONTH,0);

            cal.set(Calendar.HOUR_OF_DAY, 00);
            cal.set(Calendar.MINUTE, 00);
            cal.set(Calendar.SECOND, 00);
            long startTime = cal.getTimeInMillis();

            end_cal.set(Calendar.HOUR_OF_DAY, 23);
            end_cal.set(Calendar.MINUTE, 59);
            end_cal.set(Calendar.SECOND, 59);
            long endTime = end_cal.getTimeInMillis();
            Log.d("DDW",""+end_cal.get(Calendar.YEAR));
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_STEP_COUNT_DELTA)
                    .read(DataType.TYPE_DISTANCE_DELTA)
                    .read(DataType.TYPE_CALORIES_EXPENDED)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();

            DataReadResult dataReadResult =
                    Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);
            DataSet dataSet = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
            DataSet ds=dataReadResult.getDataSet(DataType.TYPE_DISTANCE_DELTA);
            DataSet de=dataReadResult.getDataSet(DataType.TYPE_CALORIES_EXPENDED);

            // Sum the step points per local day, skipping manual input and listed packages
            ArrayList<StepCalculate> e = new ArrayList<>();
            StepCalculate curStepCal = null;
            // Points are grouped in the order they arrive: a point on a new local day closes the
            // current StepCalculate, so points in time order give one entry per day.
            for (DataPoint datapoint : dataSet.getDataPoints()) {
                for (Field mField : datapoint.getDataType().getFields()) {
                    // Each field of the step data type is read as an int count.
                    int steps = datapoint.getValue(mField).asInt();

                    // Points whose original stream name contains user_input are left out of every
                    // total.
                    if (!datapoint.getOriginalDataSource().getStreamName().contains("user_input")) {
                        Date pdate=new Date();
                        long t = datapoint.getStartTime(TimeUnit.MILLISECONDS);
                        pdate.setTime(t);
                        if(datapoint.getOriginalDataSource().getAppPackageName()!=null) {
                            String packageName = datapoint.getOriginalDataSource().getAppPackageName();
                            // Packages for which ParaData.isBugList returns true are skipped;
                            // points with no package name go to the branch below and are counted
                            // the same way.
                            if (ParaData.isBugList(packageName)) {
                                continue;
                            }
                            if (curStepCal == null) {
                                curStepCal = new StepCalculate();
                                curStepCal.date = pdate;
                                curStepCal.device_step = steps;
                            } else {
                                // Example: 300 steps at 08:00 and 500 at 21:00 on one day give
                                // device_step 800; a point on the next day adds that entry to the
                                // list and starts a new one.
                                if (gmt_tool.isSameDayLocOnly(curStepCal.date, pdate)) {
                                    curStepCal.device_step += steps;
                                } else {
                                    e.add(curStepCal);
                                    curStepCal = new StepCalculate();

                                    curStepCal.date = pdate;
                                    curStepCal.device_step = steps;
                                }
                            }

                        }else{
                            if (curStepCal == null) {
                                curStepCal = new StepCalculate();
                                curStepCal.date = pdate;
                                curStepCal.device_step = steps;
                            } else {
                                if (gmt_tool.isSameDayLocOnly(curStepCal.date, pdate)) {
                                    curStepCal.device_step += steps;
                                } else {
                                    e.add(curStepCal);
                                    curStepCal = new StepCalculate();

                                    curStepCal.date = pdate;
                                    curStepCal.device_step = steps;
                                }
                            }
                        }


                    }
                }
            }
            // The last open day is added only here, after the loop.
            if (curStepCal != null) {
                e.add(curStepCal);
                final ArrayList<StepCalculate> deviceData=e;
                Log.d("DW","size"+deviceData.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("DW","eeeee");
                        ItemAdapter itemadpater = new ItemAdapter();
                        itemadpater.SetList(deviceData);
                        // datalist is replaced on the UI thread together with the adapter, so rows
                        // and clicks use the same list.
                        datalist=deviceData;
                        lv.setAdapter(itemadpater);
                        lv.setOnItemClickListener(listener);

                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show_info(R.string.label_no_data);
                    }
                });
            }
            return null;
        }

    }

    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 maps to the last element of datalist, matching the reversed order used in
                // getView.
                StepCalculate stepCalculate=datalist.get(datalist.size()-1-position);
                toDetail(stepCalculate.getDate());
        }
    };


    /**
     * Shows steplist in reverse order, so a chronological list puts the newest day on top.
     */
    class ItemAdapter extends BaseAdapter {

        private ArrayList<StepCalculate> steplist;

        @Override
        public int getCount() {
            return steplist.size();
        }

        /**
         * Must be called before the adapter is set on the ListView, since getCount reads steplist.
         */
        public void SetList(ArrayList lc) {
            steplist = lc;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the StepCalculate; the click listener looks up datalist
            // itself.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewhold;
            // Rows are inflated once and then reuse their ViewHolder through the view tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_history, viewGroup, false);
                viewhold = new ViewHolder();
                viewhold.tvCalories = (TextView) view.findViewById(R.id.kcal);
                viewhold.tvDate = (TextView) view.findViewById(R.id.date);
                viewhold.tvStep = (TextView) view.findViewById(R.id.step);
                viewhold.tvUnit = (TextView) view.findViewById(R.id.unit);
                viewhold.tvDist = (TextView) view.findViewById(R.id.dist);
                view.setTag(viewhold);
            } else {
                viewhold = (ViewHolder) view.getTag();
            }
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
            viewhold.tvStep.setTypeface(font);
            viewhold.tvCalories.setTypeface(font);
            final StepCalculate stepCalculate=steplist.get(steplist.size()-1-i);

            viewhold.tvUnit.setText(R.string.index_step);
            viewhold.tvStep.setText(""+stepCalculate.device_step);


            // Distance in meters, estimated at 0.7 m per step
            float dis =new Float(stepCalculate.device_step*7/10);

            GMTTransfer trans = new GMTTransfer();
            viewhold.tvDate.setText(trans.showDatewithyyyymmdd(stepCalculate.date));
            // Estimated at 115 kcal per 3000 m, truncated: 702 m gives 115 * 702 / 3000 = 26.9,
            // shown as 26 kcal.
            int consume = (int) (115 * dis / 3000);
            viewhold.tvCalories.setText(consume + " kcal");

            int dist = (int) dis;
            // The distance is truncated to whole meters before UnitTrans converts it to kilometre
            // text.
            viewhold.tvDist.setText(new UnitTrans().MeterToKm(dist) + " km");

            return view;
        }

        private class ViewHolder {
            public TextView tvStep;
            public TextView tvCalories;
            public TextView tvDate;
            public TextView tvUnit;
            public TextView tvDist;
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("info", "ok");
    }
    @Override
    public void onConnectionSuspended(int i) {
        Log.d("info", String.valueOf(i));
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures with no resolution are left alone; otherwise the resolution screen is opened
        // with request code 1, which onActivityResult handles.
        if(!connectionResult.hasResolution()) {

        } else {
            try {
                connectionResult.startResolutionForResult(this, 1);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }

        }
    }

    private void show_info(int d)
    {
        Toast toast = Toast.makeText(getApplicationContext(),
                d, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void toDetail(Date d) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Gson writes the date with the yyyy-MM-dd HH:mm:ss pattern set on the activity's gson
        // field.
        bundle.putString("date",gson.toJson(d));
        intent.putExtras(bundle);
        intent.setClass(HistoryActivity.this, MissionRecordDetailActivity.class);
        startActivity(intent);

    }
}
