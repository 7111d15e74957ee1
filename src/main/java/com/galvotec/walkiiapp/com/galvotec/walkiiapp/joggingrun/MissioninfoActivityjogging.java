/*
 * Runs a timed jogging session that counts down a target duration, loops a tempo track at the
 * chosen cadence, counts steps from the device step counter and reports the result to a server
 * when time runs out. findView builds every view in code on a 720×1280 design grid and starts a
 * one-second Timer whose ticks only advance while isStart is true. Each Start press flips isStart,
 * which drives the countdown, the shoe animations, the tempo audio and the PLAY/STOP actions sent
 * to ExecuteJoggingService. When count passes target_dur, the tick sets isFinish, plays the
 * completion sound and then either asks for an effort rating (mission location "qa") or uploads at
 * once through API_insertmissioninfodetail. Network calls run on their own threads and return to
 * the UI through runOnUiThread to show the closing dialog.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.app.SensorActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.CircleProgressRingJog;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Takes the Play services connection callbacks; only onConnectionFailed does anything, and the
 * connected and suspended callbacks are empty.
 */
public class MissioninfoActivityjogging extends SensorActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    /**
     * Chime spacing in seconds of running time; the tick divides count by it, so with 300 a chime
     * falls due at 300, 600, 900 seconds, as long as time remains.
     */
    private static final int chimeIntervalSec = 300;
    private static final String PREF_NAME = "walkii_prefs";
    /**
     * Key for the chime toggle, read on every running tick and flipped from the volume dialog; a
     * missing key counts as off.
     */
    private static final String PREF_5MIN = "walkii_slowjog_5min_chime_enabled";
    private FrameLayout frame;
    private CircleProgressRingJog circle_bar = null;
    private Timer timer = new Timer();
    /**
     * count is the seconds elapsed while running, since the tick only increments it when isStart
     * is set. target_dur is the countdown length in seconds from the intent. target_step is the
     * goal the upload compares steps against, and the feedback dialog overwrites it with a rating.
     */
    private int count = 0,target_dur = 300,target_step = 0;
    private Button btnStart, btnVolume, btn180bpm, btn140bpm, btn220bpm;
    /**
     * isStart is true while running and flips at the end of each Start press; isFinish becomes
     * true once the countdown passes zero, and it turns the Start button into an upload trigger.
     */
    private boolean isStart = false;
    private boolean isFinish = false;
    /**
     * The tempo loop and the end sound share soundPool's single stream, while the chime has its
     * own pool so it can sound over the tempo without replacing it.
     */
    private SoundPool soundPool, chimePool;
    /**
     * streamId is the playing tempo stream, kept so pause, finish and the dialogs can stop it;
     * soundID is the sample loaded last, replaced on each cadence change and at finish.
     */
    private int streamId, soundID;
    private int chimeSoundId;
    private boolean chimeLoaded = false;
    /**
     * Number of chime intervals already sounded, so each 300-second mark chimes once.
     */
    private int chimeMarks = 0;
    private TextView lbTimer, lbSteps, lbSteps_unit, lbbpm_unit;
    private ImageView img_jogging;
    private AnimationDrawable rocketAnimation;
    //credentials
    private Account accountinfo;
    public MyMissionInfo myMissionInfo;
    private String token=null;
    private GMTTransfer gmt_tool = new GMTTransfer(); // GMT time change tool
    Date sysDate = null;//System Time Variable
    Calendar start_Time = new GregorianCalendar();
    /**
     * Steps in the current running segment, measured from the sensor baseline taken when that
     * segment started.
     */
    private int LocalcurrentStep = 0;

    /**
     * Steps of earlier segments plus the current one; the sensor listener recomputes it on each
     * event.
     */
    private int Localfinialstepdata = 0;
    private int GoogleFitfinialstepdata = 0;
    /**
     * Steps from segments before the current one, updated on pause and resume.
     */
    private int Localtotalstep = 0;
    /**
     * The count shown on screen and uploaded as the duration field: the larger of the local total
     * and GoogleFitfinialstepdata.
     */
    private int FinialData = 0;
    // Screen adaption ( Public Variable )
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * ratio is screen height over width; it picks the effective height here and the top-margin
     * shift in resizeViewforCircle.
     */
    private float textScale = 0, ratio;
    private int screen_w, screen_h;
    /**
     * Left and right volume passed to SoundPool, from 0 to 1; the volume dialog sets 1.0, 0.4 or
     * 0.1.
     */
    private float volume = 1;
    private SensorManager sensorManager;
    private Sensor stepCounterSensor;
    private SensorEventListener stepListener;
    /**
     * -1 means no baseline yet; the first sensor event after startStepCounting replaces it with
     * the total since boot.
     */
    private int baseStepCount = -1;
    private int step_sensor = 0;
    private Intent intent_Service;
    private GoogleApiClient mClient;
    private final Handler googleFitHandler = new Handler();
    private TranslateAnimation shoeBob;
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jogging);
        this.getSupportActionBar().hide();

        // The request is asynchronous, so setup goes on without waiting for the user's answer.
        checkAndRequestPermissions();

        // findView must run before setTime because it creates lbTimer; it also starts the tick
        // timer, which stays idle until Start sets isStart.
        findView();
        Actionbar(" ");
        // The launching intent must carry extras: "data" holds the mission as JSON, read with
        // gson's date format, and target_dur and target_step are the goals; getInt gives 0 for a
        // missing key.
        Bundle bundle  = getIntent().getExtras();
        String json = bundle.getString("data");
        target_dur = bundle.getInt("target_dur");
        target_step = bundle.getInt("target_step");
        myMissionInfo = gson.fromJson(json, MyMissionInfo.class);
        accountinfo = UserDataHandler.getAccountData(this);//account info
        token = tokenHandler.getToke(this); // token
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // One intent serves both service commands; its action is set to PLAY or STOP right before
        // each startForegroundService call.
        intent_Service = new Intent();
        intent_Service.setClass(this,ExecuteJoggingService.class);
        intent_Service.setPackage("com.galvotec.walkiiapp.com");
        // Shows the full duration before the run starts, so a target of 600 reads "10:00".
        setTime(target_dur);

    }

    /**
     * Formats seconds as zero-padded minutes and seconds. For 125, min is 2 and sec is 5, giving
     * "02:05". Minutes above 99 print more digits, so 6000 gives "100:00".
     */
    private void setTime(int i){
        int sec = i%60;
        int min =i/60;
        String sec_s =""+sec,min_s="";
        if(min>9){
            min_s = Integer.toString(min);
        }else{
            min_s = "0"+min;
        }
        if(sec > 9){
            sec_s = min_s+":"+sec;
        }else{
            sec_s = min_s+":0"+sec;
        }
        lbTimer.setText(sec_s);

    }

    /**
     * Asks for fine location and foreground-service location together whenever either one is not
     * yet granted.
     */
    private void checkAndRequestPermissions() {
        // 權限檢查
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
            // 權限已授予
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION
            }, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Wires the layout's back button to the same leave confirmation that the hardware back key
     * opens.
     */
    private void Actionbar(String title) {
        ((android.widget.Button)this.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Dialog_leave();
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Cleanup order: stop the tick timer, the animation and the tempo stream before releasing
        // the pools, then remove the sensor listener and the bob animation. The service gets STOP
        // only when its state reports Running, so a paused session sends nothing.
        super.onDestroy();
        if(timer != null) {
            timer.cancel();
        }
        if (rocketAnimation != null) {
            rocketAnimation.stop();
            soundPool.stop(streamId);
        }
        if(soundPool != null) {
            soundPool.release();
        }
        stopStepCounting();
        stopShoeBob();
        if(chimePool != null) {
            chimePool.release();
            chimePool = null;
        }
        if(ExecuteJoggingService.mState == ExecuteJoggingService.State.Running) {
            intent_Service.setAction("com.galvotec.walkiiapp.com.action.STOP");
            ContextCompat.startForegroundService(getApplicationContext(), intent_Service);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // When Play services offers a resolution, it launches that flow with request code 1 and
        // asks the client to reconnect; a failure without a resolution is ignored.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 1);
                mClient.reconnect();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the whole screen in code. screen_w, screen_h and ratio are set first, because every
     * resizeViewforCircle call scales against them.
     */
    private void findView() {
        // 獲取螢幕解析度 Get screen resolution
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        frame = (FrameLayout)this.findViewById(R.id.content_frame);
        btnVolume = (Button)this.findViewById(R.id.btn_volume);


        // A 1080×2340 screen gives about 2.17, so the real height is used; 1080×1800 gives about
        // 1.67, so the height becomes 1080 × 1.7 = 1836.
        ratio = (float) ( ( dm.heightPixels * 1.0) / (dm.widthPixels * 1.0) );//螢幕的長短比例
        this.screen_w = dm.widthPixels;
        // 依不同螢幕設置Text Size
        if(screen_w < 800) {
            this.textScale = 0;
        } else if(screen_w < 1200){
            this.textScale = 0;
        } else if(screen_w < 1500) {
            this.textScale = 3;
        } else {
            this.textScale = 3;
        }
        if( ratio > 1.77) {//判斷螢幕長寬比例是否大於1.77
            this.screen_h = dm.heightPixels;
        } else {
            this.screen_h = (int) (dm.widthPixels * 1.7);
        }
        // On API 30 and later, the bottom system-bar inset is subtracted from screen_h so the
        // layout stays above the navigation bar; if this fails, the earlier value stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 先抓到 WindowMetrics（已含 window insets 資訊）
            try {
                WindowMetrics metrics = this.getWindowManager().getCurrentWindowMetrics();
                Insets insets = metrics.getWindowInsets().getInsets(WindowInsets.Type.systemBars());
                this.screen_h = screen_h - insets.bottom;
            }catch (Exception e ){
                e.printStackTrace();
            }
        }
        // The ring shows 0 to 100 percent; the tick sets it from count each second.
        this.circle_bar  = new CircleProgressRingJog(this.getApplicationContext());
        this.circle_bar.setLayoutParams( this.resizeViewforCircle(72, 32, 576, 576));


        this.circle_bar.setmProgress(0);
        this.frame.addView(circle_bar);

        //set jogging animation and image
        this.img_jogging = new ImageView(this);
        this.img_jogging.setLayoutParams(this.resizeViewforCircle(190, 120, 340, 340));
        this.img_jogging.setBackgroundResource(R.drawable.shoe_walk);
        this.frame.addView(img_jogging);
        // The shoe background must be an AnimationDrawable. Each cadence change swaps the
        // background, so this reference is fetched again after every swap.
        this.rocketAnimation = (AnimationDrawable)img_jogging.getBackground();

        //設定秒數
        this.lbTimer = new TextView(this);
        this.lbTimer.setLayoutParams(this.resizeViewforCircle(0, 510, 720, 160));
        this.lbTimer.setGravity(Gravity.CENTER);
        this.lbTimer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
        this.lbTimer.setTextColor( Color.parseColor("#2D373E") );



        //顯示步數
        this.lbSteps = new TextView(this);
        this.lbSteps.setLayoutParams(this.resizeViewforCircle(0, 670, 720, 100));
        this.lbSteps.setGravity(Gravity.CENTER);
        this.lbSteps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
        this.lbSteps.setTextColor( getResources().getColor(R.color.colorAccent) );
        //步數單位
        this.lbSteps_unit = new TextView(this);
        this.lbSteps_unit.setLayoutParams(this.resizeViewforCircle(0, 770, 720, 60));
        this.lbSteps_unit.setGravity(Gravity.CENTER);
        this.lbSteps_unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.lbSteps_unit.setTextColor(Color.GRAY);

        //步頻單位
        this.lbbpm_unit = new TextView(this);
        this.lbbpm_unit.setLayoutParams(this.resizeViewforCircle(0, 820, 720, 60));
        this.lbbpm_unit.setGravity(Gravity.CENTER);
        this.lbbpm_unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.lbbpm_unit.setTextColor(Color.GRAY);

        this.lbTimer.setText("00:00");
        lbTimer.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));

        this.lbSteps.setText("0");
        lbSteps.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
        this.lbSteps_unit.setText(R.string.unit_steps);
        this.lbbpm_unit.setText("");

        this.frame.addView(lbTimer);
        this.frame.addView(lbSteps);
        this.frame.addView(lbSteps_unit);
        this.frame.addView(lbbpm_unit);
        btn140bpm = new Button(this);
        btn180bpm = new Button(this);
        btn220bpm = new Button(this);

        btnStart = new Button(this);

        // Three cadence buttons side by side on the design grid at x 75, 270 and 465, each 180
        // wide.
        btn140bpm.setLayoutParams(this.resizeViewforCircle(75, 950, 180, 118));
        btn180bpm.setLayoutParams(this.resizeViewforCircle(270, 950, 180, 118));
        btn220bpm.setLayoutParams(this.resizeViewforCircle(465, 950, 180, 118));
        btn140bpm.setAllCaps(false);
        btn180bpm.setAllCaps(false);
        btn220bpm.setAllCaps(false);
        btn140bpm.setPadding(0, 0, 0, 0);
        btn180bpm.setPadding(0, 0, 0, 0);
        btn220bpm.setPadding(0, 0, 0, 0);

        this.btnStart.setLayoutParams(this.resizeViewforCircle(50, 1100, 620, 96));
        btnStart.setBackgroundResource(R.drawable.bg_cta_orange);

        this.frame.addView(btn180bpm);
        this.frame.addView(btn140bpm);
        this.frame.addView(btn220bpm);
        this.frame.addView(btnStart);

        this.btnStart.setText(R.string.btn_start_jogging);
        this.btnStart.setTextColor(Color.WHITE);
        this.btnStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // If the press animator fails to load, the error is only logged and the button works
        // without it.
        try {
            btnStart.setStateListAnimator(AnimatorInflater.loadStateListAnimator(
                    this, R.animator.btn_press_scale));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 180 is the first selection, matching the tempo180 sample loaded at the end of findView.
        styleCadenceButtons(180);
        // Restyles the row, loads the matching tempo and swaps the shoe animation. Loading does
        // not play anything; the soundPool load listener starts the new sample only if the run is
        // going. The old animation is stopped before its drawable is replaced, and the new one
        // starts only while running.
        btn220bpm.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
                styleCadenceButtons(220);

                soundID = soundPool.load(getApplicationContext(), R.raw.tempo220, 1);
                rocketAnimation.stop();
                img_jogging.setBackgroundResource(R.drawable.shoe_walk_quick);
                rocketAnimation = (AnimationDrawable)img_jogging.getBackground();
                if(isStart){
                    rocketAnimation.start();
                }

            }
        });

        // Same steps as the 220 handler, with the 140 tempo and the slow shoe animation.
        btn140bpm.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
                styleCadenceButtons(140);

                soundID = soundPool.load(getApplication(), R.raw.tempo140, 1);
                rocketAnimation.stop();
                img_jogging.setBackgroundResource(R.drawable.shoe_walk_slow);
                rocketAnimation = (AnimationDrawable)img_jogging.getBackground();
                if(isStart){
                    rocketAnimation.start();
                }
            }
        });

        // Same steps as the 220 handler, with the 180 tempo and the default shoe animation.
        btn180bpm.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v){
                styleCadenceButtons(180);

                soundID = soundPool.load(getApplication(), R.raw.tempo180, 1);
                rocketAnimation.stop();
                img_jogging.setBackgroundResource(R.drawable.shoe_walk);
                rocketAnimation = (AnimationDrawable)img_jogging.getBackground();
                if(isStart){
                    rocketAnimation.start();
                }
            }
        });
        this.btnVolume.setOnClickListener( new OnClickListener(){
            public void onClick(View v) {
                // Opening the dialog already sets the quiet level, so choosing Cancel keeps 0.1.
                volume = 0.1f;
                Dialog_volum();
            }
        });

        //SetOnclickListener of btnStart
        this.btnStart.setOnClickListener( new OnClickListener(){
            // Three states: after finish the button retries the upload; while running it pauses;
            // otherwise it starts or resumes. isStart flips at the end, but the finish branch
            // returns first and leaves it unchanged.
            public void onClick(View v) {
                start_Time = new GregorianCalendar(); //get User start time
                if(isFinish) {
                    // Clicks are off while the upload runs; API_insertmissioninfodetail turns them
                    // back on once any response arrives.
                    btnStart.setClickable(false);
                    API_insertmissioninfodetail();
                    return;
                } else if(isStart) {
                    // Pausing unregisters the sensor and adds the segment's steps to
                    // Localtotalstep; the tick keeps firing, but count stops because isStart turns
                    // false.
                    stopStepCounting();
                    Localtotalstep = Localtotalstep + LocalcurrentStep;
                    // 停止跑步和音樂
                    rocketAnimation.stop();
                    stopShoeBob();
                    btnStart.setText(R.string.btn_resume_jogging);
                    soundPool.stop(streamId);
                    intent_Service.setAction("com.galvotec.walkiiapp.com.action.STOP");
                    ContextCompat.startForegroundService(MissioninfoActivityjogging.this, intent_Service);
                }else {
                    // Starting resets the sensor baseline, and Localtotalstep takes the last
                    // combined total so the new segment adds to it. If 120 steps came before a
                    // pause, Localfinialstepdata is 120; 30 more after resuming shows 150.
                    startStepCounting();
                    Localtotalstep = Localfinialstepdata ;
                    rocketAnimation.start();
                    startShoeBob();
                    btnStart.setText(R.string.btn_stop_jogging);

                    // Loop -1 repeats the tempo until it is stopped. If the sample is still
                    // loading, the load listener plays it when loading ends, provided isStart is
                    // true by then.
                    streamId = soundPool.play(soundID, volume, volume, 0, -1, 1);
                    intent_Service.setAction("com.galvotec.walkiiapp.com.action.PLAY");
                    ContextCompat.startForegroundService(MissioninfoActivityjogging.this, intent_Service);
                    // Server time is fetched on the first start; a failed fetch leaves sysDate
                    // null, so the next start tries again.
                    if(sysDate == null) {
                        API_getSysTime();
                    }
                }
                isStart = ! isStart;
            }
        });

        //Countdown timer
        timer = new Timer();
        timer.schedule( new TimerTask(){
            public void run() {
                if(isStart){
                    count ++;
                    // Chimes need the toggle on and a run longer than 300 s. With target_dur 900
                    // they sound at count 300 and 600; at 900 the remaining time is 0, so no chime
                    // plays there.
                    if (isFiveMinChimeEnabled() && target_dur > 300) {
                        int completedSeconds = count;
                        int remainingSeconds = target_dur - count;
                        if (completedSeconds > 0
                                && remainingSeconds > 0
                                && completedSeconds / chimeIntervalSec > chimeMarks) {
                            chimeMarks = completedSeconds / chimeIntervalSec;
                            playChime();
                        }
                    }
                    int Countdown_time = target_dur - count;

                    // A countdown of 0 still updates the screen, so it reaches 00:00 and full
                    // progress; the finish branch runs on the next tick, when count is target_dur
                    // + 1.
                    if( Countdown_time > -1){
                        runOnUiThread( new Runnable(){
                            public void run(){
                                // Integer percentage: 150 of 300 seconds gives 50.
                                int progress = count * 100 / target_dur;
                                if(circle_bar != null) {
                                    circle_bar.setmProgress(progress);
                                }
                                setTime(Countdown_time);
                            }
                        });
                    }else{
                        // Cancelling stops further ticks, so the finish handling runs only once.
                        timer.cancel();
                        isFinish = true;
                        runOnUiThread( new Runnable(){
                            public void run(){
                                rocketAnimation.stop();
                                stopShoeBob();
                                soundPool.stop(streamId);
                                btnStart.setText(R.string.label_completed);
                                // Loading the completion sound fires the soundPool load listener,
                                // which sees isFinish and plays it with loop 2, three times in
                                // all.
                                soundID = soundPool.load(getApplicationContext(), R.raw.sound, 1);
                                btnStart.setClickable(false);

                            }
                        });
                        // Missions whose location is "qa", ignoring case, ask for an effort rating
                        // and upload after a choice; the others upload straight from the timer
                        // thread, and the upload starts its own network thread.
                        if("qa".equalsIgnoreCase(myMissionInfo.getLoc()) ){
                            runOnUiThread( new Runnable(){
                                public void run(){
                                    Dialog_feedback();
                                }
                            } );

                        } else {
                            API_insertmissioninfodetail();
                        }

                    }
                }
            }
        }, 0, 1000);
        // The pool is created at the end of findView; the handlers above only use it when clicked,
        // which happens after onCreate returns.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        soundID = soundPool.load(this, R.raw.tempo180, 1);
        // Two streams let consecutive chimes overlap; load status 0 means success, and playChime
        // stays silent until then.
        chimePool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        chimePool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                if(status == 0) {
                    chimeLoaded = true;
                }
            }
        });
        chimeSoundId = chimePool.load(this, R.raw.sound, 1);
        // Fires after every load of soundPool: at finish it plays the end sound three times, and
        // during a run it loops the newly chosen tempo; while paused it plays nothing.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                if(isFinish) {
                    streamId = sp.play(soundID, volume, volume, 0, 2, 1);
                } else {
                    if(isStart) {
                        streamId = sp.play(soundID, volume, volume, 0, -1, 1);
                    }
                }
            }
        });
    }

    /**
     * Posts an empty body to the server-time endpoint and reads its "date" field with the pattern
     * "yyyy-MM-dd HH:mm:ss". Any failure is logged and leaves sysDate null, which only drops the
     * finish time from the upload.
     */
    private void API_getSysTime() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_sys_time).toString();
                String json = "";
                try {
                    json = HttpUtile.getHtmlByPost( url, json);

                    JSONObject res =new JSONObject(json);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = sdf.parse(res.getString("date"));
                    sysDate = date;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    /**
     * Builds the mission detail, posts it with the token on a new thread and shows the outcome
     * dialog through runOnUiThread. It can be called again from the retry button and from the
     * finished Start button.
     */
    private void API_insertmissioninfodetail(){
        Thread th = new Thread( new Runnable(){
            public void run(){

                Bundle bundle = new Bundle();
                String url = getText(R.string.api_updateMissionInfoWalkii).toString();//param API
                MissionInfoDetail data = new MissionInfoDetail();
                data.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
                // Field mapping as the code sets it: setCalories gets target_step, setDistance
                // gets target_dur and setDuration gets FinialData.
                data.setCalories(target_step);
                data.setDistance(target_dur);
                if(sysDate != null) {
                    data.setFinishTime(sysDate);
                }
                data.setDuration( FinialData );

                // Reaching the goal keeps the update endpoint with source 0; falling short
                // switches to the insert endpoint with source 2. With target_step 3000, 3200 steps
                // gives source 0 and 2500 gives source 2.
                if(FinialData >= target_step){
                    data.setSource(0);
                }else{
                    data.setSource(2);
                    url = getText(R.string.insertMissionInfoDetail).toString();
                }
                HashMap<String, Object> hashMap = new HashMap<String,Object>();
                hashMap.put("token", token);
                hashMap.put("missionInfoDetail",data);
                // Body shape: {"token": ..., "missionInfoDetail": {...}}, serialized with the same
                // date format as the mission JSON.
                String json = gson.toJson(hashMap);
                try {
                    json = HttpUtile.getHtmlByPost( url, json);
                    // Re-enables the Start button for any parsed or unparsed reply, so a finished
                    // session can upload again.
                    runOnUiThread( new Runnable(){
                        public void run(){
                            btnStart.setClickable(true);
                        }
                    } );

                    JSONObject res =new JSONObject(json);
                    // A false isSuccess shows a try-again message, and confirming it closes the
                    // screen; a success reports the goal as met or states the missed target.
                    if(res.getBoolean("isSuccess") ){
                        if(FinialData >= target_step){
                            runOnUiThread( new Runnable(){
                                public void run(){
                                    Dialog_finish( getText(R.string.title_mission_completed).toString() , getText(R.string.label_goodjob).toString() );
                                    isFinish = true;
                                }
                            } );
                        }else{
                            runOnUiThread( new Runnable(){
                                public void run(){
                                    Dialog_finish(
                                            getText(R.string.label_fail).toString(),
                                            getText(R.string.msg_not_reached).toString() +
                                                    String.valueOf(target_step) +
                                                    getText(R.string.msg_not_reached_unit).toString()
                                    );
                                    isFinish = true;
                                }
                            } );
                        }
                    }else{
                        runOnUiThread( new Runnable(){
                            public void run(){
                                Dialog_finish(  getText(R.string.label_fail).toString() ,  getText(R.string.label_try_again).toString() );
                            }
                        } );
                    }
                } catch (Exception e) {
                    // Network errors and unreadable replies, including a missing isSuccess, end up
                    // in the retry dialog.
                    e.printStackTrace();
                    runOnUiThread( new Runnable(){
                        public void run(){
                            Dialog_upload_failed();
                        }
                    } );
                }
            }
        });
        th.start();
    }


    /**
     * Maps design coordinates on a 720×1280 grid to pixels. Width and height both scale by
     * x_ratio, which keeps the shape. With screen_w 1080, x_ratio is 1.5, so the ring (72, 32,
     * 576, 576) gets left 108 and a size of 864×864.
     */
    private ViewGroup.LayoutParams resizeViewforCircle(int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        double x_ratio = (this.screen_w / 720.0) ;
        double y_ratio = (this.screen_h / 1280.0);
        lp.leftMargin = (int) (x * x_ratio);
        // Shorter screens move each view up by 55 design units before the y scale is applied.
        if(ratio > 1.75) {
            lp.topMargin = (int) (y * y_ratio);
        } else {
            lp.topMargin = (int) ((y - 55) * y_ratio);
        }
        lp.width = (int) (w * x_ratio );
        lp.height = (int) (h * x_ratio );
        return lp;

    }

    /**
     * Confirming calls finish, and onDestroy then stops the tick, the audio and the service.
     */
    private void Dialog_leave() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btnCancel = (Button) dialog.findViewById(R.id.button1);
        Button btnConfim = (Button) dialog.findViewById(R.id.button2);
        TextView lbTitle = (TextView) dialog.findViewById(R.id.title);
        lbTitle.setText(R.string.title_giveup);

        btnCancel.setText(R.string.btn_cancel);
        btnConfim.setText(R.string.btn_confirm);
        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnConfim.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Skips showing when the activity is already finishing, since a dialog needs a live window. It
     * can't be cancelled; OK stops the animation and the tempo, then closes the screen.
     */
    private void Dialog_finish(String title, String msg) {
        if(isFinishing()) return;
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        dialog.setCancelable(false);

        Button btnOK = (Button) dialog.findViewById(R.id.button2);
        TextView lbTitle = (TextView) dialog.findViewById(R.id.content);
        TextView lbMsg = (TextView) dialog.findViewById(R.id.desc);
        lbTitle.setText( title );
        lbMsg.setText( msg );

        btnOK.setText(R.string.btn_confirm);
        btnOK.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rocketAnimation.stop();
                soundPool.stop(streamId);
                finish();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Same guard as Dialog_finish. button1, held in btnCancel, carries the retry text and reruns
     * the upload; button2, held in btnRetry, carries the leave text and closes the screen.
     */
    private void Dialog_upload_failed() {
        if(isFinishing()) return;
        try {
            final Dialog dialog = new Dialog(this, R.style.TANCStyle);
            dialog.setContentView(R.layout.dialog_select_tool);
            dialog.setCancelable(false);

            TextView lbTitle = (TextView) dialog.findViewById(R.id.title);
            Button btnCancel = (Button) dialog.findViewById(R.id.button1);
            Button btnRetry = (Button) dialog.findViewById(R.id.button2);
            lbTitle.setText(R.string.msg_upload_failed);
            btnCancel.setText(R.string.btn_retry);
            btnRetry.setText(R.string.btn_leave);
            btnCancel.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    API_insertmissioninfodetail();
                }
            });
            btnRetry.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        rocketAnimation.stop();
                        soundPool.stop(streamId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                    dialog.cancel();

                }
            });
            dialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the back key and asks for confirmation, so a run isn't dropped by accident.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Dialog_leave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Non-cancellable effort rating shown at the end of a "qa" mission; the upload only starts
     * once the user picks a level.
     */
    private void Dialog_feedback() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        dialog.setCancelable(false);


        ((TextView) dialog.findViewById(R.id.title)).setText("挑戰結束！");
        ((TextView) dialog.findViewById(R.id.cont)).setText("已到達指定時間");
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        Button btn8 = (Button) dialog.findViewById(R.id.btn8);
        //固定跑步六個按鈕
        btn7.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);

        btn1.setText("沒什麼運動的感覺");
        btn2.setText("像快步走還算輕鬆");
        btn3.setText("像爬完樓梯呼吸微喘");
        btn4.setText("有點喘但還能說話");
        btn5.setText("心跳很快喘氣急促");
        btn6.setText("喘到呼吸困難、頭昏");


        btn1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Each option stores its level, 0 to 5, in target_step before uploading, so
                // setCalories carries the rating and the goal check compares FinialData with it.
                target_step = 0;
                API_insertmissioninfodetail();
                dialog.cancel();
            }
        });

        btn2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                target_step = 1;
                API_insertmissioninfodetail();
                dialog.cancel();
            }
        });

        btn3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                target_step = 2;
                API_insertmissioninfodetail();
                dialog.cancel();
            }
        });

        btn4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                target_step = 3;
                API_insertmissioninfodetail();
                dialog.cancel();
            }
        });
        btn5.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                target_step = 4;
                API_insertmissioninfodetail();
                dialog.cancel();
            }
        });
        btn6.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                target_step = 5;
                API_insertmissioninfodetail();
                dialog.cancel();
            }
        });

        dialog.show();
    }


    /**
     * Reuses the eight-button layout with five buttons visible: three volume levels, the chime
     * toggle and cancel. It can be closed by the usual cancel gestures, unlike the result dialogs.
     */
    private void Dialog_volum() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.title_volume);
        ((TextView) dialog.findViewById(R.id.cont)).setText(R.string.title_suitsvolume);

        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        Button btn8 = (Button) dialog.findViewById(R.id.btn8);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);


        btn1.setText(R.string.btn_loud);
        btn2.setText(R.string.btn_medium);
        btn3.setText(R.string.btn_quiet);
        btn4.setText(isFiveMinChimeEnabled()
                ? R.string.btn_disable_5min
                : R.string.btn_enable_5min);
        btn5.setVisibility(View.VISIBLE);
        btn5.setText(R.string.btn_cancel);

        // While running, each level restarts the tempo loop at the new volume at once. With one stream, this
        // replaces any stream already playing.
        btn1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                volume = 1.0f;
                if(isStart && !isFinish) {
                    streamId = soundPool.play(soundID, volume, volume, 0, -1, 1);
                }
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                volume = 0.4f;
                if(isStart && !isFinish) {
                    streamId = soundPool.play(soundID, volume, volume, 0, -1, 1);
                }
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                volume = 0.1f;
                if(isStart && !isFinish) {
                    streamId = soundPool.play(soundID, volume, volume, 0, -1, 1);
                }
                dialog.cancel();
            }
        });
        btn4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Flips the stored preference and relabels the button without closing the dialog;
                // the tick reads the new value within a second.
                boolean enabled = !isFiveMinChimeEnabled();
                setFiveMinChimeEnabled(enabled);
                btn4.setText(enabled
                        ? R.string.btn_disable_5min
                        : R.string.btn_enable_5min);
            }
        });
        btn5.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Reads steps from TYPE_STEP_COUNTER, which reports a running total since boot. Each start
     * takes a fresh baseline, so steps taken while paused are left out.
     */
    private void startStepCounting() {
        boolean isEnable_TYPE_STEP_COUNTER = getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        baseStepCount = -1;

        stepListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // If the first event reports 10500, that becomes the baseline; a later 10620 gives
                // 120 steps in this segment, and with 80 from earlier segments the combined total
                // is 200.
                int totalSinceBoot = (int) event.values[0];

                //Değer negatifse veya 'her şeyi resetlemek' isteniyorsa
                if (baseStepCount < 0) {
                    baseStepCount = totalSinceBoot;
                }
                // Tek turun adım sayısı
                LocalcurrentStep = totalSinceBoot - baseStepCount;

                Localfinialstepdata = Localtotalstep + LocalcurrentStep;

                runOnUiThread(new Runnable() {
                    public void run() {
                        // The shown count never drops below GoogleFitfinialstepdata, since the
                        // larger of the two totals wins.
                        if( Localfinialstepdata>GoogleFitfinialstepdata){
                            FinialData = Localfinialstepdata ;
                        }else{
                            FinialData = GoogleFitfinialstepdata;
                        }
                        lbSteps.setText(Integer.toString(FinialData));
                    }
                });


            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }

        };
        sensorManager.registerListener(stepListener, stepCounterSensor, SensorManager.SENSOR_DELAY_UI);

    }

    /**
     * Unregisters only when both a listener and a sensor exist, and clears the listener so a pause
     * followed by onDestroy doesn't unregister twice.
     */
    private void stopStepCounting() {
        if(stepListener != null && stepCounterSensor != null) {
            sensorManager.unregisterListener(stepListener, stepCounterSensor);
            stepListener = null;
        }
    }


    /**
     * Converts dp to pixels with the display density: 3 dp on a density 2.75 screen is 8.25 px.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Two-line label: the value, a newline, then the unit at 55% size. The unit span starts one
     * past the value to skip the newline, so for "180" it starts at index 4.
     */
    private CharSequence cadenceLabel(String value, boolean selected) {
        String unit = getString(R.string.unit_cadence);
        String label = value + "\n" + unit;
        SpannableString spannable = new SpannableString(label);
        int unitStart = value.length() + 1;
        spannable.setSpan(new RelativeSizeSpan(0.55f), unitStart, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int valueColor = selected ? Color.WHITE : Color.parseColor("#2D373E");
        int unitColor = selected ? Color.parseColor("#E8FFFB") : Color.parseColor("#8A9299");
        spannable.setSpan(new ForegroundColorSpan(valueColor), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(unitColor), unitStart, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Exactly one of the three buttons is styled as selected, the one whose value equals
     * selectedBpm; any other number leaves all three unselected.
     */
    private void styleCadenceButtons(int selectedBpm) {
        applyCadenceStyle(btn140bpm, "140", selectedBpm == 140);
        applyCadenceStyle(btn180bpm, "180", selectedBpm == 180);
        applyCadenceStyle(btn220bpm, "220", selectedBpm == 220);
    }

    /**
     * The selected button is raised to 4 dp elevation and scaled to 103%; the others sit at 1.5 dp
     * and normal size.
     */
    private void applyCadenceStyle(Button button, String value, boolean selected) {
        if(button == null) return;
        button.setBackgroundResource(selected ?
                R.drawable.bg_cadence_selected : R.drawable.bg_cadence_unselected);
        button.setText(cadenceLabel(value, selected));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        button.setElevation(dp(selected ? 4f : 1.5f));
        button.setScaleX(selected ? 1.03f : 1.0f);
        button.setScaleY(selected ? 1.03f : 1.0f);
    }

    private void startShoeBob() {
        if(img_jogging == null) return;
        // Lifts the shoe 3 dp and back, 700 ms each way, forever, until stopShoeBob clears it;
        // each start builds a new animation.
        shoeBob = new TranslateAnimation(0, 0, 0, -dp(3));
        shoeBob.setDuration(700);
        shoeBob.setRepeatMode(Animation.REVERSE);
        shoeBob.setRepeatCount(Animation.INFINITE);
        shoeBob.setInterpolator(new AccelerateDecelerateInterpolator());
        img_jogging.startAnimation(shoeBob);
    }

    private void stopShoeBob() {
        if(img_jogging != null) {
            img_jogging.clearAnimation();
        }
    }

    /**
     * Reads from the private prefs file and defaults to off.
     */
    private boolean isFiveMinChimeEnabled() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .getBoolean(PREF_5MIN, false);
    }

    /**
     * apply writes the value in the background; later reads in this process already see it.
     */
    private void setFiveMinChimeEnabled(boolean enabled) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_5MIN, enabled)
                .apply();
    }

    /**
     * Returns silently until the chime has loaded. It plays once (loop 0) at priority 1, using the
     * same volume as the tempo.
     */
    private void playChime() {
        if(chimePool == null || !chimeLoaded) return;
        chimePool.play(chimeSoundId, volume, volume, 1, 0, 1);
    }
}
