/*
 * Hosts a mission web page in a WebView and feeds it live step counts while a jogging session
 * runs. On creation it parses the mission passed in the launching intent and asks a data service
 * for the mission's current state. The reply reaches mHandler_mission, which appends it as query
 * parameters to the mission's note URL and loads that page. The page drives the session through
 * the JavaScript object "android": "start" begins step counting and sends PLAY to
 * ExecuteJoggingService, "stop" reverses both, and "coupon" opens CouponActivity. While counting,
 * three sources write shared fields that pushStepsToWeb sends together to the page's updateFromAPP
 * function: the step-counter sensor, an accelerometer threshold detector and a Google Fit history
 * query run every second.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MissioninfoActivityjoggingWebMission extends BaseActivity {
    private WebView webview;

    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();

    private MyMissionInfo myMissionInfo;

    /**
     * Parses both the intent's "data" extra and the service reply, so any dates in that JSON must
     * follow this pattern.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private RelativeLayout layout;
    private Button btnAction;
    private Button btnfunc;
    private TextView tvCount;
    private TextView tvCount_tips;
    private TextView tvStatus_tips;
    ProgressBar bar;
    private SensorManager sensorManager;
    private Sensor stepCounterSensor;
    private SensorEventListener stepListener;
    /**
     * A value of -1 means no baseline yet; the first step-counter event after start stores the
     * sensor's running total here, so currentStepCounter begins at zero for each session.
     */
    private int baseStepCount = -1;
    private boolean isCounting = false;
    /**
     * Shared by the step-counter and accelerometer listeners, so together they push at most once
     * per second; Google Fit results push without checking it.
     */
    private long lastPushToWebMs = 0;
    private Intent intent_Service;
    // 步數資訊
    private int currentStepCounter = 0;    // 感測器
    private int googleFitSteps = 0;        // Google Fit
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    // startTimeMillis 必須由 queryGoogleFitSteps() 使用
    private long startTimeMillis = 0;
    /**
     * Constructed with the activity on the main thread, so googleFitRunnable runs on that thread.
     */
    private final Handler googleFitHandler = new Handler();
    private final int GOOGLE_FIT_QUERY_INTERVAL_MS = 1000; // 1秒
    /**
     * Reschedules itself after each query, so polling continues until stopStepCounting removes it;
     * each run starts a new asynchronous read, and whichever reply completes last sets
     * googleFitSteps.
     */
    private final Runnable googleFitRunnable = new Runnable() {
        @Override
        public void run() {
            queryGoogleFitSteps();
            googleFitHandler.postDelayed(this, GOOGLE_FIT_QUERY_INTERVAL_MS);
        }
    };
    private Sensor accelerometer;
    private SensorEventListener accelListener;
    /**
     * Compared against the change in Z-axis acceleration between two consecutive samples, in m/s²;
     * for example lastZ 9.8 and z 21.0 give a delta of 11.2, which counts one step.
     */
    private static final float STEP_THRESHOLD = 10.0f;   // 偵測步數的加速度閾值，可調整
    private int accelStepCount = 0;                       // 加速度計步數
    /**
     * Receives the data service reply under the key "response"; the literal string "null" means
     * there is no mission state, and the page is then not loaded.
     */
    private Handler mHandler_mission = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String value = data.getString("response");

            if (value.equalsIgnoreCase("null"))
                return;
            try {
                MissionInfo _missionInfo = gson.fromJson(value,
                        MissionInfo.class);
                String cmd = "";

                // A note ending in "&" takes the parameters directly; otherwise they are joined
                // with "&" when the note already has a query (for example "page?a=1" becomes
                // "page?a=1&uid=...") or with "?" when it has none.
                String lastchar = myMissionInfo.getNote().endsWith("&") ? "&" : "";

                Calendar _calendar = Calendar.getInstance();

                if (lastchar.equalsIgnoreCase("&")) {
                    cmd += "uid="
                            + getHost().getSerialNo()
                            + "&msid="
                            + myMissionInfo.getMissionNo()
                            + "&token="
                            + getToken()
                            + "&status="
                            + _missionInfo.getStatus()
                            + "&stage="
                            + _missionInfo.getStage()
                            + "&dist="
                            + _missionInfo.getDistance()
                            + "&kcal="
                            + _missionInfo.getCalories()
                            + "&score="
                            + _missionInfo.getScore()
                            + "&dur="
                            + _missionInfo.getDuration()
                            + "&group="
                            + _missionInfo.getGroupNo()
                            + "&lng="
                            + getLanguageEnv();
                } else {
                    cmd += (myMissionInfo.getNote().contains("?") ? "&uid=" : "?uid=")
                            + getHost().getSerialNo()
                            + "&msid="
                            + myMissionInfo.getMissionNo()
                            + "&token="
                            + getToken()
                            + "&status="
                            + _missionInfo.getStatus()
                            + "&stage="
                            + _missionInfo.getStage()
                            + "&dist="
                            + _missionInfo.getDistance()
                            + "&kcal="
                            + _missionInfo.getCalories()
                            + "&score="
                            + _missionInfo.getScore()
                            + "&dur="
                            + _missionInfo.getDuration()
                            + "&group="
                            + _missionInfo.getGroupNo()
                            + "&lng="
                            + getLanguageEnv();
                }
                // Any failure above, such as malformed JSON, is printed and the page stays
                // unloaded.
                webview.loadUrl(myMissionInfo.getNote() + cmd);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared layout carries native counters and buttons that findview hides, leaving the
        // WebView and progress bar.
        setContentView(R.layout.webview3_sync);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        LogcatInfo.logInfo("MissioninfoActivityWebMission",
                MissioninfoActivityjoggingWebMission.class);
        getSupportActionBar().hide();

        // findview must run before init, because the mission reply that init requests calls
        // webview.loadUrl.
        findview();
        init();

        // 權限檢查與申請
        checkAndRequestPermissions();
        // Built once and reused for every PLAY and STOP request; only the action string changes
        // between calls.
        intent_Service = new Intent();
        intent_Service.setClass(this, ExecuteJoggingService.class);
        intent_Service.setPackage("com.galvotec.walkiiapp.com");
    }
   /**
    * Returns early only when both location permissions are already held; otherwise requests the
    * pair together under request code 100.
    */
   private void checkAndRequestPermissions() {
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
           return;
       }
       ActivityCompat.requestPermissions(this,
               new String[]{
                       Manifest.permission.ACCESS_FINE_LOCATION,
                       Manifest.permission.FOREGROUND_SERVICE_LOCATION
               }, LOCATION_PERMISSION_REQUEST_CODE);
   }
    /**
     * Stops sensors and polling, and sends STOP only when the service's shared state reads
     * Running, so the foreground service does not keep running after the page is gone.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        stopStepCounting();
        if(ExecuteJoggingService.mState == ExecuteJoggingService.State.Running) {
            intent_Service.setAction("com.galvotec.walkiiapp.com.action.STOP");
            ContextCompat.startForegroundService(getApplicationContext(), intent_Service);
        }
    }
    /**
     * Sends all three counters at once, e.g. {"sensor":12, "accelerometer":30, "googleFit":15};
     * single quotes are escaped so the JSON fits inside the single-quoted JavaScript string, and
     * the call is posted to the view's thread because Google Fit callbacks also call this.
     */
    private void pushStepsToWeb() {
        if (webview == null) return;
        String js;
        String payload = "{\"sensor\":" + currentStepCounter +
                ", \"accelerometer\":" + accelStepCount +
                ", \"googleFit\":" + googleFitSteps + "}";
        js = "updateFromAPP('" + payload.replace("'", "\\'") + "')";
        final String finalJs = js;
        webview.post(() -> webview.evaluateJavascript(finalJs, null));
    }
    /**
     * The isCounting guard prevents registering listeners twice; accelerometer counting and Google
     * Fit polling start whether or not a step-counter sensor exists.
     */
    private void startStepCounting() {
        if (isCounting || sensorManager == null) {
            return;
        }
        PackageManager packageManager = getPackageManager();
        boolean supportsStepCounter = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        startAccelerometerStepCounting();
        startGoogleFitPeriodicQuery();
        isCounting = true;
        if (stepCounterSensor != null) {
            baseStepCount = -1;
            stepListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // TYPE_STEP_COUNTER reports a cumulative total since the device last rebooted,
                    // so the session count is this total minus the stored baseline; e.g. a
                    // baseline of 5000 and a reading of 5042 give 42.
                    int sensorTotal = (int) event.values[0];
                    if (baseStepCount < 0) {
                        baseStepCount = sensorTotal;
                    }
                    // 記錄感測器步數
                    currentStepCounter = sensorTotal - baseStepCount;
                    // 每 1 秒回傳給 Web
                    long now = System.currentTimeMillis();
                    if (now - lastPushToWebMs >= 1000) {
                        lastPushToWebMs = now;
                        pushStepsToWeb();
                    }
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };

            sensorManager.registerListener(stepListener, stepCounterSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            if (webview != null) {
                // Without a step counter the page is told through window.onStepSensorNotSupported,
                // called only if the page defines it.
                webview.post(() -> webview.evaluateJavascript("window.onStepSensorNotSupported && window.onStepSensorNotSupported()", null) );
            }
        }
    }
    //Google Fit 步數查詢
    private void queryGoogleFitSteps() {
        // The window runs from the session start; if startTimeMillis is still zero it falls back
        // to the boot time, wall clock minus time since boot, e.g. 1,000,000 minus 400,000 gives
        // 600,000.
        long start;
        // 使用 startTimeMillis，如果未初始化則以 elapsed realtime 重建起始時間
        if (startTimeMillis > 0) {
            start = startTimeMillis;
        } else {
            start = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        }

        DataReadRequest request = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                .setTimeRange(start, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .bucketByTime(1, TimeUnit.DAYS)
                .build();

        com.google.android.gms.auth.api.signin.GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // Without a signed-in account no query is made and googleFitSteps keeps its previous
        // value.
        if (account == null) {
            return;
        }

        Fitness.getHistoryClient(this, account)
                .readData(request)
                .addOnSuccessListener(response -> {
                    // Adds every field of every data point in every daily bucket, so a session
                    // that crosses midnight sums two buckets.
                    int steps = 0;
                    for (com.google.android.gms.fitness.data.Bucket bucket : response.getBuckets()) {
                        for (com.google.android.gms.fitness.data.DataSet dataSet : bucket.getDataSets()) {
                            for (DataPoint dp : dataSet.getDataPoints()) {
                                for (com.google.android.gms.fitness.data.Field field : dp.getDataType().getFields()) {
                                    steps += dp.getValue(field).asInt();
                                }
                            }
                        }
                    }
                    googleFitSteps = steps;
                    pushStepsToWeb();
                })
                .addOnFailureListener(e -> {
                    // A failed read resets the Google Fit count to zero and still pushes, so the
                    // page sees the change.
                    googleFitSteps = 0;
                    pushStepsToWeb();
                });
    }
    // Google Fit：固定間隔輪詢
    private void startGoogleFitPeriodicQuery() {
        googleFitHandler.post(googleFitRunnable);
    }
    /**
     * Each listener is unregistered only if it was created, since either sensor may be absent;
     * clearing isCounting lets a later "start" register again.
     */
    private void stopStepCounting() {
        if (!isCounting) {
            return;
        }
        // 原本的 Sensor / Listener
        if (stepListener != null && stepCounterSensor != null) {
            sensorManager.unregisterListener(stepListener, stepCounterSensor);
            stepListener = null;
        }
        if (accelListener != null && accelerometer != null) {
            sensorManager.unregisterListener(accelListener, accelerometer);
            accelListener = null;
        }
        if (googleFitHandler != null && googleFitRunnable != null) {
            googleFitHandler.removeCallbacks(googleFitRunnable);
        }

        isCounting = false;
    }
    // ✅ 加速度計步數偵測
    private void startAccelerometerStepCounting() {
        if (sensorManager == null) return;
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return;
        }
        accelStepCount = 0;
        accelListener = new SensorEventListener() {
            private float lastZ = 0;
            @Override
            public void onSensorChanged(SensorEvent event) {

                float z = event.values[2];  // 使用 Z 軸
                float delta = Math.abs(z - lastZ);

                if (delta > STEP_THRESHOLD) {
                    accelStepCount++;
                }
                // Stored after the comparison so each sample is measured against the one just
                // before it.
                lastZ = z;

                long now = System.currentTimeMillis();
                if (now - lastPushToWebMs >= 1000) {
                    lastPushToWebMs = now;
                    pushStepsToWeb();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        sensorManager.registerListener(accelListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }
    /**
     * Binds the views and hides every native widget; trade.ttf must exist in assets, because
     * createFromAsset throws when it cannot load the font.
     */
    private void findview() {
        tvCount = (TextView) findViewById(R.id.tv);
        tvStatus_tips = (TextView) findViewById(R.id.tv2);
        tvCount_tips =  (TextView) findViewById(R.id.index);

        Typeface mTypeface2 = Typeface.createFromAsset(getAssets(),"fonts/trade.ttf");
        tvCount.setTypeface(mTypeface2);

        btnAction = (Button) findViewById(R.id.btn);
        btnfunc = (Button) findViewById(R.id.btnupload);
        bar = (ProgressBar)findViewById(R.id.myProgressBar);
        webview = (WebView) findViewById(R.id.webview);
        layout = (RelativeLayout)findViewById(R.id.layout);
        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);
        btnfunc.setVisibility(View.GONE);
        layout.setVisibility(View.GONE);

        // webview 底部邊距設為 0
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webview.getLayoutParams();
        mlp.bottomMargin = 0;
        webview.setLayoutParams(mlp);

        // JavaScript and DOM storage are needed by the page's updateFromAPP function and by its
        // calls into the "android" bridge.
        WebSettings setting = webview.getSettings();
        setting.setTextZoom(100);
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        //Load web with pc version
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        webview.setWebViewClient(new WebViewClient());

        // Hides the progress bar at 100 percent; below that it shows the bar again if hidden and
        // updates its value.
        webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                if (newProgress == 100) {
                    // 網页加载完成
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    // 加载中
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);

            }

        });
        //WebAppInterface對象名為android，JS可以通過android對象調用其裏邊的方法.
        webview.addJavascriptInterface(new WebAppInterface(), "android");
        // This client replaces the plain one set above and decides which URLs leave the WebView.
        webview.setWebViewClient(new WebViewClient()
        {  //intent:// 與非 http 連結交由外部應用程式開啟

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("intent://")) {
                        try {
                            Intent intent;
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if (getApplicationContext().getPackageManager()
                                    .queryIntentActivities(intent, 0).size() > 0) {


                                startActivityIfNeeded(intent, -1);



                            }

                            return true;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                    // Other non-http schemes such as tel: or mailto: go to an external app and
                    // return true whether or not the launch succeeds; http and https fall through
                    // and load in the WebView.
                    if (!url.startsWith("http")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

        });


    }

    /**
     * Titles the bar with the mission name; the back button closes the activity.
     */
    private void Actionbar(String title) {
        Button btnback = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
        btnback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    private String getToken() {
        return tokenHandler.getToke(this);
    }

    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * Expects a "data" extra holding MyMissionInfo JSON; the mission request's reply is delivered
     * to mHandler_mission on the main thread.
     */
    private void init() {

        Bundle bundle = getIntent().getExtras();
        String value = bundle.getString("data");

        myMissionInfo = gson.fromJson(value, MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());

        MissioninfoDataService.API_GetMissionInfo(myMissionInfo.getMissionNo(),
                getHost().getSerialNo(), this, mHandler_mission);

    }





    /**
     * Bridge methods run on a WebView background thread, so sensor setup and activity launches are
     * moved to the UI thread, while the service request is sent straight from the bridge thread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String value) {
            // Matching on "coupon" trims whitespace; "start" and "stop" are compared without
            // trimming but ignore case, and any other value does nothing.
            if (value != null && "coupon".equalsIgnoreCase(value.trim())) {
                // 切到 UI Thread 開啟 CouponActivity
                runOnUiThread(() -> toCoupon());
                return;
            }

            if (value.equalsIgnoreCase("start")) {
                runOnUiThread(() -> {
                    // Set before counting starts so the first Google Fit query already measures
                    // from this session's start.
                    startTimeMillis = System.currentTimeMillis();
                    startStepCounting();
                });
                intent_Service.setAction("com.galvotec.walkiiapp.com.action.PLAY");
                ContextCompat.startForegroundService(MissioninfoActivityjoggingWebMission.this, intent_Service);
            } else if (value.equalsIgnoreCase("stop")) {
                runOnUiThread(() -> {
                    stopStepCounting();
                });
                intent_Service.setAction("com.galvotec.walkiiapp.com.action.STOP");
                ContextCompat.startForegroundService(MissioninfoActivityjoggingWebMission.this, intent_Service);
            }
        }

    }
    /**
     * Every Chinese locale, whether the country is cn, tw or any other, returns 0, and every other
     * language returns 1; the value is sent as the page's lng parameter.
     */
    private int getLanguageEnv() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String cc = locale.getCountry().toLowerCase();
        if ("zh".equals(lang)) {
            if ("cn".equals(cc)) {
                // 簡體
                return 0;
            }

            if ("tw".equals(cc)) {
                //繁體
                return 0;
            }
            return 0;

        }else
            return 1;
    }


    /**
     * Only calls super; counting and polling are not paused here, so they stop only through "stop"
     * or onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    private void toCoupon() {
        Intent intent = new Intent();
        intent.setClass(this, CouponActivity.class);
        startActivity(intent);
    }
}
