/*
 * Runs a camera-guided exercise session: front-camera frames go through ML Kit pose detection,
 * landmark positions are mapped onto the mirrored preview, and per-exercise rules count
 * repetitions. A session first waits until the body fits a calibration outline. A one-second
 * countdown timer then sets isStart, which enables rep counting, and starts the session clock.
 * Each frame with landmarks ends in showUserFinishInfo, which refreshes the count, plays a sound
 * when it changes and, once the mission ends, stops the clock, shows a closing dialog and posts
 * the result on a worker thread. The analyzer, detection callbacks and timer ticks all write the
 * shared fields on the main thread.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Image;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Holds all session state in fields. Nothing in the class resets counters, flags or timers after a
 * session ends; the closing dialog's button finishes the activity instead.
 */
public class Camera2Activity extends BaseActivity {
    /**
     * The poseframe views are target frames laid out anew on every frame for the chosen exercise,
     * the mark views are dots that follow tracked landmarks, and initbody is the calibration
     * outline.
     */
    private ImageView poseframe1,poseframe2,poseframe3,poseframe4,poseframe5,initbody,mark1_left,mark2_left,mark1_right,mark2_right;
    private PreviewView previewView;
    /**
     * Size of the last frame that calucate mapped; starting at 0 forces the mapping to be computed
     * on the first analyzed frame.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Mapping from image coordinates to preview pixels, set by calucate and read by translateX and
     * translateY; only one of the two offsets is set per computation.
     */
    private float scaleFactor;
    private float postScaleWidthOffset = 0;
    private float postScaleHeightOffset = 0;
    /**
     * Countdown value shown before the session starts; each tick shows it and then decrements it,
     * and the countdown stops once it drops below -1.
     */
    private int intiCountSec=5;
    /**
     * Target from the intent: for mission type 86 it is the number of seconds to count down, and
     * for other types it is the number of reps, from which the remaining count is derived.
     */
    private  int missionTargettime=20;
    /**
     * soundID is the clip loaded into soundPool; lasttime is the rep count the last sound was
     * played for, and it starts at 0 so no sound plays before the first rep.
     */
    private int soundID,lasttime;
    private SoundPool soundPool;
    /**
     * Phase flags of the current exercise. A rep counts only when the counting branch finds the
     * other phase's flag set and clears it, so each rep needs both phases in turn.
     */
    private boolean pose1 = false;
    private boolean pose2 = false;
    private boolean pose3 = false;
    private boolean pose4 = false;
    /**
     * Compared with the POSE_TYPE constants to pick the counting rules; separate from
     * myMissionInfo.getType(), which picks the timer direction and the result fields.
     */
    private int exercisetype =0 ;

    /**
     * Reference width that marker sizes are given in; resizeViewforCircle scales them by the
     * preview width divided by this value.
     */
    private int frameW = 720;
    /**
     * Calories per rep; API_insertmissioninfodetail multiplies it by the rep count it is given.
     */
    private double kcal=0;

    private int frameH = 1280;

    /**
     * timer drives the pre-start countdown and timer2 the session clock; each stays null until its
     * stage is reached, which onDestroy checks before cancelling.
     */
    private Timer timer,timer2;
    /**
     * Created in findview, so findview must run before onCreate adds its listener.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private PoseDetector poseDetector;
    private TextView showCount,tvsec,showinitCountDown;
    /**
     * Parsed from the "data" extra; its type decides whether the clock counts down (86), whether
     * it is shown as mm:ss (78), and which value is posted as duration.
     */
    private MyMissionInfo myMissionInfo = null;
    /**
     * True until the body first fits the outline; cleared right away so that only one countdown
     * timer is created, even while that countdown is still running.
     */
    private boolean isInitUserCaliration = true;
    /**
     * True from the end of the countdown until the mission ends; it gates all rep counting and the
     * type 86 end check.
     */
    private boolean isStart = false;
    private int finishTimes=0;
    /**
     * Makes sure that the end dialog and the result post happen only once.
     */
    private boolean isFinished=false;
    /**
     * poseStatus and poseStatus2 hold 0, 1 or 2 for boxing. countDur counts elapsed seconds, or
     * remaining seconds for type 86.
     * pose_shift works both as a side flag (zero or not) and, for windmill and lunge, as the left
     * margin of the moving target frame; knee kick uses 1 as its non-zero value.
     */
    private int poseStatus=0,poseStatus2=0,countDur=0,pose_shift=0;
    /**
     * The date format applies both when parsing the mission JSON and when serializing the post
     * body.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * Expects the extras "type", "kcal", "target" and "data" (JSON for MyMissionInfo). findview
     * has to run before the camera listener is added, because it creates cameraProviderFuture and
     * the detector that the analyzer uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);

        getSupportActionBar().hide();
        Bundle bundle=getIntent().getExtras();
        exercisetype = bundle.getInt("type");
        kcal =bundle.getDouble("kcal");
        missionTargettime = bundle.getInt("target");
        String data = bundle.getString("data");
        // The mission type parsed here is read again below, by the timer and when the session
        // ends.
        myMissionInfo = gson.fromJson(data,MyMissionInfo.class);

        findview();


        // The listener runs on the main executor once the provider is ready. Errors are only
        // printed, which leaves the preview without a bound camera and no analysis.
        cameraProviderFuture.addListener(
                () -> {
                    try {
                        // Camera provider is now guaranteed to be available.
                        ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                        // Bind preview and image analysis
                        bindImageAnalysis(cameraProvider);

                    } catch (ExecutionException | InterruptedException e) {
                        // Handle any errors (including cancellation) here.
                        e.printStackTrace();
                    }
                },
                ContextCompat.getMainExecutor(this));

        // For type 78 the clock starts at 00:00 and the counter shows the full target before any
        // rep.
        if(myMissionInfo.getType()==78){
            tvsec.setText("00:00");
            showCount.setText(Integer.toString(missionTargettime));
        }
        // For type 86 the clock counts down from the target, and showUserFinishInfo ends the
        // session once countDur drops below 1.
        if(myMissionInfo.getType()==86){
            countDur = missionTargettime;
        }

        // A pool of at most one stream at music volume; the clip is loaded once here and played by
        // sound().
        soundPool = new SoundPool(1,   AudioManager.STREAM_MUSIC, 5 );
        soundID = soundPool.load( this, R.raw.sound,1 );

        // Keeps the display on for the whole session, since the user is exercising rather than
        // touching the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }
    /**
     * Plays the loaded clip once at full left and right volume, with no loop and at normal rate.
     */
    private void sound(){
        soundPool.play(soundID, 1, 1, 0, 0, 1);
    }

    /**
     * Cancels whichever timers were created, then releases the sound pool and closes the detector.
     * The camera use cases stop with the lifecycle they were bound to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer!=null)
            timer.cancel();

        if(timer2!=null)
            timer2.cancel();

        soundPool.release();
        poseDetector.close();

    }

    /**
     * Wires the cancel button to finish(), styles and looks up the views, starts the asynchronous
     * camera provider lookup and creates the pose detector; onCreate needs all of this done before
     * it adds the camera listener.
     */
    private void findview(){
        Button btncanel = (Button)findViewById(R.id.btncancel);
        btncanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        showCount = (TextView)findViewById(R.id.tvCount);
        showinitCountDown=(TextView)findViewById(R.id.init_countdown);
        // Text sizes are set in dip here; the calibration success branch later enlarges the
        // countdown text for its digits.
        showCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,70);
        tvsec=(TextView)findViewById(R.id.tvsec);
        tvsec.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/trade.ttf"));
        showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP,23);
        // The calibration prompt, including its trailing newlines, is replaced as a whole by a
        // single space when the body first fits the outline.
        showinitCountDown.setText("身體定位！！\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
        showinitCountDown.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/trade.ttf"));
        showCount.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/trade.ttf"));
        poseframe1 = (ImageView) findViewById(R.id.poseframe1);
        poseframe5 = (ImageView) findViewById(R.id.poseframe5);
        poseframe2 = (ImageView) findViewById(R.id.poseframe2);
        poseframe3 = (ImageView) findViewById(R.id.poseframe3);
        poseframe4 = (ImageView) findViewById(R.id.poseframe4);
        initbody=(ImageView)findViewById(R.id.initbody);
        mark1_left = (ImageView) findViewById(R.id.mark1_left);
        mark2_left = (ImageView) findViewById(R.id.mark2_left);
        mark1_right = (ImageView) findViewById(R.id.mark1_right);
        mark2_right = (ImageView) findViewById(R.id.mark2_right);

        previewView = findViewById(R.id.previewView);
        // Returns a future at once; the provider becomes usable only in the listener added in
        // onCreate.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // Pose detector working on streaming frames.
        PoseDetectorOptions options =
                new PoseDetectorOptions.Builder()
                        .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                        .build();

        // Get an instance of PoseDetector.
        poseDetector = PoseDetection.getClient(options);
    }

    /**
     * Binds a preview and an analyzer for the front camera to this activity's lifecycle, so the
     * camera starts and stops with the activity; every analyzed frame feeds imageProcess.
     */
    private void bindImageAnalysis(ProcessCameraProvider cameraProvider) {

        Preview preview =
                new Preview.Builder()
                        .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        CameraSelector cameraSelector =
                new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();


        // KEEP_ONLY_LATEST drops frames that arrive while one is still open and keeps only the
        // newest, so detection never works through a backlog of stale frames.
        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();

        // build executor
        Executor executor = ContextCompat.getMainExecutor(this);
        imageAnalysis.setAnalyzer(executor,
                new ImageAnalysis.Analyzer() {
                    @Override
                    public void analyze(@NonNull ImageProxy image) {
                        // The mapping is recomputed only when the frame size changes, which covers
                        // the first frame because both fields start at 0.
                        if (imageHeight != image.getHeight() || imageWidth != image.getWidth()) {
                            calucate(image);
                        }
                        // The frame is closed only when detection completes, whether it succeeds
                        // or fails; until then CameraX delivers no newer frame, so analysis runs
                        // no faster than detection.
                        imageProcess(image).addOnCompleteListener(task -> {
                            image.close();
                        });
                    }
                });
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }

    /**
     * Wraps the camera image with its rotation and runs the detector on it. The success listener
     * first checks calibration, then applies the counting rules for exercisetype, then calls
     * showUserFinishInfo. The task is returned so that the caller can close the frame when it
     * completes.
     */
    public Task<Pose> imageProcess(ImageProxy image) {
        @SuppressLint("UnsafeExperimentalUsageError")
        Image mediaImage = image.getImage();
        // Passing the rotation makes landmark coordinates refer to the upright image, which is why
        // calucate swaps image width and height.
        InputImage inputImage =
                InputImage.fromMediaImage(
                        mediaImage,
                        image.getImageInfo().getRotationDegrees());

        // base pose detector
        Task<Pose> result =
                poseDetector.process(inputImage)
                        .addOnSuccessListener(
                                pose -> {
                                    //ADD the dot on screen
                                    if(pose.getAllPoseLandmarks().isEmpty()){
                                        // Frames without landmarks skip everything, including
                                        // showUserFinishInfo, so the type 86 end check waits for a
                                        // frame in which a person is detected.
                                        return;
                                    }
                                    // Positions are in image coordinates and are converted with
                                    // translateX/translateY before each comparison; y grows
                                    // downward, so a smaller y means higher on screen.
                                    PoseLandmark leftEyePoint = pose.getPoseLandmark(PoseLandmark.LEFT_EYE);
                                    PoseLandmark rightEyePoint = pose.getPoseLandmark(PoseLandmark.RIGHT_EYE);
                                    PoseLandmark leftWristPoint = pose.getPoseLandmark(PoseLandmark.LEFT_WRIST);
                                    PoseLandmark rightWristPoint = pose.getPoseLandmark(PoseLandmark.RIGHT_WRIST);
                                    PoseLandmark leftShoulderPoint = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER);
                                    PoseLandmark rightShoulderPoint = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER);
                                    PoseLandmark leftKneePoint = pose.getPoseLandmark(PoseLandmark.LEFT_KNEE);
                                    PoseLandmark rightKneePoint = pose.getPoseLandmark(PoseLandmark.RIGHT_KNEE);
                                    PoseLandmark leftElbowPoint = pose.getPoseLandmark(PoseLandmark.LEFT_ELBOW);
                                    PoseLandmark rightElbowPoint = pose.getPoseLandmark(PoseLandmark.RIGHT_ELBOW);
                                    PoseLandmark leftAnklePoint = pose.getPoseLandmark(PoseLandmark.LEFT_ANKLE);
                                    PoseLandmark rightAnklePoint = pose.getPoseLandmark(PoseLandmark.RIGHT_ANKLE);

                                    //開始前判斷位置正確
                                    if(isInitUserCaliration){
                                        // Marker dots at both eyes and ankles, 40 reference pixels
                                        // wide, drawn each frame until the body fits.
                                        mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftEyePoint.getPosition().x),(int)translateY(leftEyePoint.getPosition().y),40,40));
                                        mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightEyePoint.getPosition().x),(int)translateY(rightEyePoint.getPosition().y),40,40));
                                        mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftAnklePoint.getPosition().x),(int)translateY(leftAnklePoint.getPosition().y),40,40));
                                        mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightAnklePoint.getPosition().x),(int)translateY(rightAnklePoint.getPosition().y),40,40));

                                        // Zero-size layout params hide frames 1, 2 and 5 even
                                        // though their visibility is set below; the outline spans
                                        // from W/6,H/7 with size 2W/3 by 7H/8 of the preview.
                                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(0,0,0,0));
                                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(0,0,0,0));
                                        poseframe5.setLayoutParams(resizeViewforCircleForFrame(0,0,0,0));
                                        initbody.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/6,previewView.getHeight()/7,previewView.getWidth()*2/3,previewView.getHeight()*7/8));

                                        initbody.setVisibility(View.VISIBLE);
                                        mark1_left.setVisibility(View.VISIBLE);
                                        mark1_right.setVisibility(View.VISIBLE);
                                        mark2_left.setVisibility(View.VISIBLE);
                                        mark2_right.setVisibility(View.VISIBLE);
                                        poseframe1.setVisibility(View.VISIBLE);
                                        poseframe5.setVisibility(View.VISIBLE);
                                        poseframe2.setVisibility(View.VISIBLE);
                                        // All four checks must hold in one frame. With a 1080x1920
                                        // preview: the left eye x must exceed 360 and the right
                                        // eye x must be under 720, both eyes y over 384 with the
                                        // left eye y under 654, the ankles inside the same x band,
                                        // the right ankle y over 1570, and the left ankle y under
                                        // 1930.
                                        if((int)translateX(leftEyePoint.getPosition().x)>previewView.getWidth()/3 && (int)translateX(rightEyePoint.getPosition().x)<previewView.getWidth()*2/3){
                                            if ((int)translateY(rightEyePoint.getPosition().y)>previewView.getHeight()/5 && (int)translateY(leftEyePoint.getPosition().y)>previewView.getHeight()/5 && (int)translateY(leftEyePoint.getPosition().y)<previewView.getHeight()/5+previewView.getWidth()/4){
                                                if((int)translateX(leftAnklePoint.getPosition().x)>previewView.getWidth()/3 && (int)translateX(rightAnklePoint.getPosition().x)<previewView.getWidth()*2/3){
                                                    if((int)translateY(rightAnklePoint.getPosition().y)>previewView.getHeight()*9/11 && (int)translateY(leftAnklePoint.getPosition().y)<previewView.getHeight()*9/11+previewView.getWidth()/3){

                                                        // On the first fitting frame the outline and eye
                                                        // markers are hidden (the ankle markers stay
                                                        // visible), and the prompt becomes a blank, larger
                                                        // text for the countdown digits.
                                                        showinitCountDown.setText(" ");
                                                        showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP,150);
                                                        poseframe2.setVisibility(View.GONE);
                                                        mark1_left.setVisibility(View.GONE);
                                                        mark1_right.setVisibility(View.GONE);

                                                        initbody.setVisibility(View.GONE);

                                                        showinitCountDown.setVisibility(View.VISIBLE);

                                                        // Ticks start at once and repeat every second; each
                                                        // tick hops to the UI thread, because Timer runs its
                                                        // tasks on a background thread.
                                                        timer=new Timer();
                                                        timer.schedule(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                // 更改到 main thread 更改 UI
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showinitCountDown.setText(Integer.toString(intiCountSec));
                                                                        intiCountSec=intiCountSec-1;
                                                                        // Trace from 5: the ticks show 5, 4, 3, 2, 1 and 0,
                                                                        // and the seventh tick sets -1, decrements to -2 and
                                                                        // stops, hiding the text in the same run, so
                                                                        // counting starts about six seconds after the body
                                                                        // fits.
                                                                        if(intiCountSec<-1){
                                                                            timer.cancel();
                                                                            showinitCountDown.setVisibility(View.GONE);
                                                                            // isStart is set before triggerTimer, so that frames
                                                                            // from here on count reps while the clock runs.
                                                                            isStart=true;
                                                                            tvsec.setVisibility(View.VISIBLE);
                                                                            triggerTimer();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }, 0, 1000);

                                                        // Cleared in the same frame that creates the timer,
                                                        // so later frames skip calibration and no second
                                                        // countdown is started.
                                                        isInitUserCaliration=false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    /*
                                    [start - 蹲下]
                                     */
                                    if(isStart) {
                                        // Squat: "up" means both eyes within the central half of
                                        // the width and both shoulders above 5H/12, and "down"
                                        // means both eyes below 4H/9. A rep counts on reaching
                                        // "up" after "down". With a height of 1920: shoulders
                                        // under 800 for up, eyes over 853 for down.
                                        if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_SQUAT) {
                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/4, previewView.getHeight()*4/9, previewView.getWidth()/2, previewView.getHeight()/5));
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/4, previewView.getHeight()/4, previewView.getWidth()/2, previewView.getHeight()/6));

                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftEyePoint.getPosition().x),(int)translateY(leftEyePoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightEyePoint.getPosition().x),(int)translateY(rightEyePoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftShoulderPoint.getPosition().x),(int)translateY(leftShoulderPoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightShoulderPoint.getPosition().x),(int)translateY(rightShoulderPoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.VISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.VISIBLE);
                                            if ((translateX(leftEyePoint.getPosition().x)) > previewView.getWidth()/4 && (translateX(rightEyePoint.getPosition().x)) < previewView.getWidth()*3/4
                                                    &&(translateY(rightShoulderPoint.getPosition().y))<previewView.getHeight()*5/12 && (translateY(leftShoulderPoint.getPosition().y))<previewView.getHeight()*5/12) {
                                                pose2 = true;
                                                poseframe1.setVisibility(View.VISIBLE);
                                                poseframe2.setVisibility(View.INVISIBLE);
                                                if (pose1) {
                                                    pose1=false;
                                                    finishTimes++;
                                                }
                                            }
                                            if ( (translateY(leftEyePoint.getPosition().y)) >  previewView.getHeight()*4/9 &&(translateY(rightEyePoint.getPosition().y))>previewView.getHeight()*4/9) {
                                                pose1 = true;
                                                poseframe2.setVisibility(View.VISIBLE);
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                if (pose2) {
                                                    pose2 = false;

                                                }
                                            }
                                        }
                                            /*
                                        [滑步 - 滑步跳]
                                         */
                                        else if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_SkaterHops) {
                                            // Skater hops: frames mark the left and right thirds.
                                            // Because x is mirrored, these are screen sides. A rep
                                            // counts when the left eye, shoulder and knee all pass
                                            // 2W/3 after the right ones have all been under W/3;
                                            // with a width of 1080 the limits are 720 and 360.
                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight()/8, previewView.getWidth()/3, previewView.getHeight()*7/8));
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()*2/3, previewView.getHeight()/8, previewView.getWidth()/3, previewView.getHeight()*7/8));

                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftEyePoint.getPosition().x),(int)translateY(leftEyePoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightEyePoint.getPosition().x),(int)translateY(rightEyePoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftKneePoint.getPosition().x),(int)translateY(leftKneePoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightKneePoint.getPosition().x),(int)translateY(rightKneePoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.VISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.VISIBLE);
                                            if ((translateX(leftEyePoint.getPosition().x)) > previewView.getWidth()*2/3
                                                    &&(translateX(leftShoulderPoint.getPosition().x)) > previewView.getWidth()*2/3
                                                    &&(translateX(leftKneePoint.getPosition().x)) > previewView.getWidth()*2/3) {
                                                pose2 = true;
                                                poseframe1.setVisibility(View.VISIBLE);
                                                poseframe2.setVisibility(View.INVISIBLE);
                                                if (pose1) {
                                                    pose1=false;
                                                    finishTimes++;
                                                }
                                            }
                                            if ( (translateX(rightEyePoint.getPosition().x)) <  previewView.getWidth()/3
                                                    &&(translateX(rightShoulderPoint.getPosition().x)) <  previewView.getWidth()/3
                                                    &&(translateX(rightKneePoint.getPosition().x)) <  previewView.getWidth()/3) {
                                                pose1 = true;
                                                poseframe2.setVisibility(View.VISIBLE);
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                if (pose2) {
                                                    pose2 = false;

                                                }
                                            }
                                        }
                                            /*
                                        [側身卷腹]
                                         */
                                        else if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_StandingObliqueCrunches) {
                                            // Oblique crunch: two bands, at 2H/5 for the elbows
                                            // and 3H/5 for the knees. One phase is the right knee
                                            // up and the left elbow up; the other is the left knee
                                            // up and the right elbow up. A rep counts on the first
                                            // phase after the second.
                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight()*2/5, previewView.getWidth()/3, previewView.getHeight()/5));
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()*2/3, previewView.getHeight()*2/5, previewView.getWidth()/3, previewView.getHeight()/5));

                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftElbowPoint.getPosition().x),(int)translateY(leftElbowPoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightElbowPoint.getPosition().x),(int)translateY(rightElbowPoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftKneePoint.getPosition().x),(int)translateY(leftKneePoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightKneePoint.getPosition().x),(int)translateY(rightKneePoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.VISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.VISIBLE);
                                            if (     (translateY(rightKneePoint.getPosition().y))< previewView.getHeight()*3/5
                                                    && (translateY(rightElbowPoint.getPosition().y))> previewView.getHeight()*2/5
                                                    && (translateY(leftElbowPoint.getPosition().y)) < previewView.getHeight()*2/5
                                                    && (translateY(leftKneePoint.getPosition().y)) > previewView.getHeight()*3/5)
                                            {
                                                pose2 = true;
                                                poseframe1.setVisibility(View.VISIBLE);
                                                poseframe2.setVisibility(View.INVISIBLE);
                                                if (pose1) {
                                                    pose1=false;
                                                    finishTimes++;
                                                }
                                            }
                                            if (   (translateY(rightKneePoint.getPosition().y)) >previewView.getHeight()*3/5
                                                    && (translateY(rightElbowPoint.getPosition().y))<previewView.getHeight()*2/5
                                                    && (translateY(leftElbowPoint.getPosition().y)) >previewView.getHeight()*2/5
                                                    && (translateY(leftKneePoint.getPosition().y)) <previewView.getHeight()*3/5
                                            ) {
                                                pose1 = true;
                                                poseframe2.setVisibility(View.VISIBLE);
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                if (pose2) {
                                                    pose2 = false;

                                                }
                                            }
                                        }
                                            /*
                                        [拳擊]
                                         */
                                        else if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_BOXING) {
                                            // Boxing zones are squares sized H/6 at both screen
                                            // edges, and the zone tests use H/6 for x too. With a
                                            // 1080x1920 preview the left zone is x under 320 and
                                            // the right zone x over 760, both for y between 480
                                            // and 704.
                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight()/5, previewView.getHeight()/6, previewView.getHeight()/6));
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()-previewView.getHeight()/6, previewView.getHeight()/6, previewView.getHeight()/6, previewView.getHeight()/6));

                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftWristPoint.getPosition().x),(int)translateY(leftWristPoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightWristPoint.getPosition().x),(int)translateY(rightWristPoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);

                                            // poseStatus: 1 while the left wrist is in the left zone, 2 once it has left it again
                                            if((translateX(leftWristPoint.getPosition().x))< previewView.getHeight()/6 && (translateY(leftWristPoint.getPosition().y)) >previewView.getHeight()/4 && (translateY(leftWristPoint.getPosition().y)) <previewView.getHeight()*11/30 ){
                                                if(poseStatus==0)
                                                    poseStatus=1;
                                            }else if(poseStatus==1){
                                                poseStatus=2;
                                            }
                                            // A left-zone sequence is complete when the left wrist
                                            // has entered and left the zone (status 2) and the
                                            // right wrist is now inside: status resets and pose2
                                            // is set. A rep counts only if the right-zone sequence
                                            // set pose1 first, so reps count each time the user
                                            // switches zones.
                                            if(  (translateX(rightWristPoint.getPosition().x))< previewView.getHeight()/6
                                                    && (translateY(rightWristPoint.getPosition().y)) >previewView.getHeight()/4
                                                    && (translateY(rightWristPoint.getPosition().y)) <previewView.getHeight()*11/30
                                                    && poseStatus==2) {
                                                poseStatus=0;
                                                pose2 = true;
                                                poseframe2.setVisibility(View.VISIBLE);
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                if (pose1) {
                                                    pose1=false;
                                                    finishTimes = finishTimes + 1;

                                                }
                                            }

                                            // poseStatus2: same for the right zone
                                            if(  (translateX(leftWristPoint.getPosition().x))>previewView.getWidth()-previewView.getHeight()/6 && (translateY(leftWristPoint.getPosition().y)) >previewView.getHeight()/4 &&  (translateY(leftWristPoint.getPosition().y)) <previewView.getHeight()*11/30){
                                                if(poseStatus2==0)
                                                    poseStatus2=1;}
                                            else if(poseStatus2==1){
                                                poseStatus2=2;
                                            }

                                            // Mirror of the left-zone rule: completing the right
                                            // zone sets pose1 and counts a rep if pose2 came from
                                            // the left zone.
                                            if( (translateX(rightWristPoint.getPosition().x))>previewView.getWidth()-previewView.getHeight()/6
                                                    && (translateY(rightWristPoint.getPosition().y)) >previewView.getHeight()/4
                                                    && (translateY(rightWristPoint.getPosition().y)) <previewView.getHeight()*11/30
                                                    && poseStatus2==2){
                                                poseStatus2=0;
                                                pose1 = true;
                                                poseframe2.setVisibility(View.INVISIBLE);
                                                poseframe1.setVisibility(View.VISIBLE);
                                                if (pose2) {
                                                    pose2 = false;
                                                    finishTimes = finishTimes + 1;

                                                }
                                            }

                                        }
                                            /*
                                        [開合跳]
                                         */
                                        else  if(exercisetype== MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_JUMPINGJACK){
                                            // Jumping jack: frame 1 is the tall central body area,
                                            // frame 2 sits above the head, and frames 3 and 4 are
                                            // the low outer thirds where spread feet should land.
                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/3, previewView.getHeight()/4, previewView.getWidth()/3, previewView.getHeight()*3/4-previewView.getHeight()/9));
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/3, previewView.getHeight()/9, previewView.getWidth()/3, previewView.getHeight()/6));

                                            poseframe3.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight()*7/10, previewView.getWidth()/3, previewView.getHeight()/5));
                                            poseframe4.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()*2/3, previewView.getHeight()*7/10, previewView.getWidth()/3, previewView.getHeight()/5));

                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftAnklePoint.getPosition().x),(int)translateY(leftAnklePoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightAnklePoint.getPosition().x),(int)translateY(rightAnklePoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftWristPoint.getPosition().x),(int)translateY(leftWristPoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightWristPoint.getPosition().x),(int)translateY(rightWristPoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.VISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.VISIBLE);
                                            // "Closed" means both wrists are below the left
                                            // shoulder (both are compared with the left shoulder)
                                            // and both ankles are inside the middle third. "Open"
                                            // means both wrists are above the shoulder and both
                                            // ankles are outside it. A rep counts on closing after
                                            // opening.
                                            if(  (translateY(leftWristPoint.getPosition().y))> (translateY(leftShoulderPoint.getPosition().y))
                                                    && (translateY(rightWristPoint.getPosition().y))>(translateY(leftShoulderPoint.getPosition().y))
                                                    &&(translateX(leftAnklePoint.getPosition().x))>previewView.getWidth()/3 //左腳踝 x>畫面寬/3
                                                    &&(translateX(rightAnklePoint.getPosition().x))<previewView.getWidth()*2/3

                                            ) {
                                                pose2 = true;
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                poseframe2.setVisibility(View.VISIBLE);
                                                poseframe3.setVisibility(View.VISIBLE);
                                                poseframe4.setVisibility(View.VISIBLE);
                                                if (pose1) {
                                                    pose1=false;
                                                    finishTimes++;
                                                }
                                            }
                                            if(  (translateY(leftWristPoint.getPosition().y)) < (translateY(leftShoulderPoint.getPosition().y))
                                                    && (translateY(rightWristPoint.getPosition().y))< (translateY(leftShoulderPoint.getPosition().y))
                                                    && (translateX(leftAnklePoint.getPosition().x))<previewView.getWidth()/3 //左腳踝 x<畫面寬/3
                                                    && (translateX(rightAnklePoint.getPosition().x))>previewView.getWidth()*2/3) {
                                                poseframe1.setVisibility(View.VISIBLE);
                                                poseframe2.setVisibility(View.INVISIBLE);
                                                poseframe3.setVisibility(View.INVISIBLE);
                                                poseframe4.setVisibility(View.INVISIBLE);
                                                pose1 = true;
                                                if (pose2) {
                                                    pose2 = false;

                                                }

                                            }
                                        }
                                            /*
                                        [波比動作]
                                         */
                                        else if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_Burpees) {
                                            // Burpees: frame 1 is the low band from 7H/10 and
                                            // frame 2 the tall standing area; the low frame is
                                            // shown while the user is up, as the next target.
                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/8, previewView.getHeight()*7/10, previewView.getWidth()*3/4, previewView.getHeight()*3/10-previewView.getHeight()/9));
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/4, previewView.getHeight()/8, previewView.getWidth()/2, previewView.getHeight()*7/8-previewView.getHeight()/9));

                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftWristPoint.getPosition().x),(int)translateY(leftWristPoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightWristPoint.getPosition().x),(int)translateY(rightWristPoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftShoulderPoint.getPosition().x),(int)translateY(leftShoulderPoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightShoulderPoint.getPosition().x),(int)translateY(rightShoulderPoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.VISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.VISIBLE);
                                            // "Low" needs the wrists below the left shoulder, the
                                            // right wrist below the left wrist, and the left
                                            // shoulder below 7H/10. "High" needs the wrists above
                                            // the shoulder, the right wrist above the left wrist,
                                            // and the left wrist above H/5. A rep counts on
                                            // reaching low after high.
                                            if(  (translateY(leftWristPoint.getPosition().y))> (translateY(leftShoulderPoint.getPosition().y))
                                                    && (translateY(rightWristPoint.getPosition().y))> (translateY(leftWristPoint.getPosition().y))
                                                    &&  (translateY(leftShoulderPoint.getPosition().y)) >previewView.getHeight()*7/10

                                            ) {
                                                pose2 = true;
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                poseframe2.setVisibility(View.VISIBLE);
                                                if (pose1) {
                                                    pose1=false;
                                                    finishTimes++;
                                                }
                                            }
                                            if(  (translateY(leftWristPoint.getPosition().y)) < (translateY(leftShoulderPoint.getPosition().y))
                                                    && (translateY(rightWristPoint.getPosition().y))< (translateY(leftWristPoint.getPosition().y))
                                                    &&  (translateY(leftWristPoint.getPosition().y)) <previewView.getHeight()/5
                                            ) {
                                                poseframe1.setVisibility(View.VISIBLE);
                                                poseframe2.setVisibility(View.INVISIBLE);
                                                pose1 = true;
                                                if (pose2) {
                                                    pose2 = false;

                                                }

                                            }

                                        }
                                            /*
                                        [飛翔式]
                                         */
                                        else if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_Fly) {
                                            // Fly: only the wrist markers are shown; the shoulder
                                            // markers are positioned but kept invisible.
                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftWristPoint.getPosition().x),(int)translateY(leftWristPoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightWristPoint.getPosition().x),(int)translateY(rightWristPoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftShoulderPoint.getPosition().x),(int)translateY(leftShoulderPoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightShoulderPoint.getPosition().x),(int)translateY(rightShoulderPoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.INVISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.INVISIBLE);

                                            // The upper frames (1 and 5) and the lower frames (2
                                            // and 4) are squares W/3 wide at the screen edges; one
                                            // pair is shown as the next target.
                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight()/5, previewView.getWidth()/3, previewView.getWidth()/3));
                                            poseframe5.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()*2/3, previewView.getHeight()/5, previewView.getWidth()/3, previewView.getWidth()/3));

                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight()/2, previewView.getWidth()/3, previewView.getWidth()/3));
                                            poseframe4.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()*2/3, previewView.getHeight()/2, previewView.getWidth()/3, previewView.getWidth()/3));


                                            // Unlike most exercises, this one counts in the
                                            // arms-down branch: a rep counts when both wrists drop
                                            // below H/2 after being up and out to the side, above
                                            // H/5+W/3 and in the outer thirds.
                                            if(  (translateY(leftWristPoint.getPosition().y))< previewView.getHeight()/5+previewView.getWidth()/3
                                                    &&(translateY(rightWristPoint.getPosition().y))< previewView.getHeight()/5+previewView.getWidth()/3
                                                    &&(translateX(leftWristPoint.getPosition().x))<previewView.getWidth()/3
                                                    &&(translateX(rightWristPoint.getPosition().x))>previewView.getWidth()*2/3
                                            ) {
                                                pose2 = true;
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                poseframe5.setVisibility(View.INVISIBLE);
                                                poseframe2.setVisibility(View.VISIBLE);
                                                poseframe4.setVisibility(View.VISIBLE);
                                                if (pose1) {
                                                    pose1=false;
                                                }
                                            }
                                            if(  (translateY(leftWristPoint.getPosition().y)) >previewView.getHeight()/2
                                                    && (translateY(rightWristPoint.getPosition().y))>previewView.getHeight()/2)
                                            {
                                                pose1 = true;
                                                poseframe2.setVisibility(View.INVISIBLE);
                                                poseframe4.setVisibility(View.INVISIBLE);
                                                poseframe1.setVisibility(View.VISIBLE);
                                                poseframe5.setVisibility(View.VISIBLE);
                                                if (pose2) {
                                                    pose2 = false;
                                                    finishTimes++;
                                                }
                                            }
                                        }
                                            /*
                                        [風車式]
                                         */
                                        else if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_Windmill) {
                                            // Windmill: arms up, with both wrists in the top
                                            // corner squares, sets pose2; then one wrist must
                                            // reach low across the body, and pose_shift decides
                                            // which wrist.
                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftWristPoint.getPosition().x),(int)translateY(leftWristPoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightWristPoint.getPosition().x),(int)translateY(rightWristPoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftShoulderPoint.getPosition().x),(int)translateY(leftShoulderPoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightShoulderPoint.getPosition().x),(int)translateY(rightShoulderPoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.INVISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.INVISIBLE);

                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight()/8, previewView.getWidth()/3, previewView.getWidth()/3));
                                            poseframe5.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()*2/3, previewView.getHeight()/8, previewView.getWidth()/3, previewView.getWidth()/3));

                                            // pose_shift doubles as the left margin of this frame,
                                            // so the low target sits at x 0 or 2W/3 depending on
                                            // which side is due next.
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(pose_shift, previewView.getHeight()*3/5, previewView.getWidth()/2, previewView.getHeight()/3));

                                            //判斷身體已定義畫面
                                            if(  (translateY(leftWristPoint.getPosition().y))< previewView.getHeight()/8+previewView.getWidth()/3
                                                    &&(translateY(rightWristPoint.getPosition().y))< previewView.getHeight()/8+previewView.getWidth()/3
                                                    &&(translateX(leftWristPoint.getPosition().x))<previewView.getWidth()/3
                                                    &&(translateX(rightWristPoint.getPosition().x))>previewView.getWidth()*2/3
                                            ) {
                                                pose2 = true;
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                poseframe5.setVisibility(View.INVISIBLE);
                                                poseframe2.setVisibility(View.VISIBLE);
                                                if (pose1) {
                                                    pose1=false;
                                                }
                                            }
                                            //判斷靠左/靠右
                                            if(pose_shift==0){
                                                if(  (translateY(rightWristPoint.getPosition().y)) > previewView.getHeight()*3/5&&(translateX(rightWristPoint.getPosition().x))< previewView.getWidth()/2)
                                                {
                                                    pose1 = true;
                                                    poseframe1.setVisibility(View.VISIBLE);
                                                    poseframe5.setVisibility(View.VISIBLE);
                                                    poseframe2.setVisibility(View.INVISIBLE);
                                                    if (pose2) {
                                                        pose2 = false;
                                                        finishTimes++;
                                                    }
                                                    pose_shift=(previewView.getWidth()*2/3);
                                                }
                                            }else{
                                                if(  (translateY(leftWristPoint.getPosition().y)) > previewView.getHeight()*3/5&&(translateX(leftWristPoint.getPosition().x))>previewView.getWidth()/2)
                                                {
                                                    pose1 = true;
                                                    poseframe1.setVisibility(View.VISIBLE);
                                                    poseframe5.setVisibility(View.VISIBLE);
                                                    poseframe2.setVisibility(View.INVISIBLE);
                                                    if (pose2) {
                                                        pose2 = false;
                                                        finishTimes++;
                                                    }
                                                    pose_shift=0;
                                                }
                                            }


                                        }
                                            /*
                                        [弓步蹲]
                                         */
                                        else if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_lungSquat) {
                                            // Lunge: ankle and shoulder markers are shown, and
                                            // frame 3 is the foot target that follows pose_shift.
                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftAnklePoint.getPosition().x),(int)translateY(leftAnklePoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightAnklePoint.getPosition().x),(int)translateY(rightAnklePoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftShoulderPoint.getPosition().x),(int)translateY(leftShoulderPoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightShoulderPoint.getPosition().x),(int)translateY(rightShoulderPoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.VISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.VISIBLE);

                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/5, previewView.getHeight()/4, previewView.getWidth()*3/5, previewView.getHeight()/6));
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/5, previewView.getHeight()*5/12, previewView.getWidth()*3/5, previewView.getHeight()/5));
                                            // Frame 3 is W/2 wide at a left margin of 0 or W/2,
                                            // marking the half where the leading ankle should go.
                                            poseframe3.setLayoutParams(resizeViewforCircleForFrame(pose_shift, previewView.getHeight()*3/4, previewView.getWidth()/2, previewView.getWidth()/3));
                                            poseframe3.setVisibility(View.VISIBLE);

                                            // Both shoulders above 5H/12 is the standing phase; it
                                            // sets pose1 so that the next low position counts.
                                            if(  (translateY(rightShoulderPoint.getPosition().y)) <previewView.getHeight()*5/12

                                                    && (translateY(leftShoulderPoint.getPosition().y))<previewView.getHeight()*5/12
                                            )
                                            {
                                                pose1 = true;
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                poseframe2.setVisibility(View.VISIBLE);
                                                if (pose2) {
                                                    pose2 = false;

                                                }
                                            }
                                            // A low position (both shoulders below 5H/12) counts a
                                            // rep only with the right ankle in the left half when
                                            // pose_shift is 0, or with the left ankle in the right
                                            // half otherwise. Each counted rep flips pose_shift
                                            // between 0 and W/2 to switch the leading leg.
                                            if(pose_shift==0){
                                                if( (translateY(rightShoulderPoint.getPosition().y)) >previewView.getHeight()*5/12
                                                        && (translateY(leftShoulderPoint.getPosition().y))>previewView.getHeight()*5/12
                                                        &&(translateX(rightAnklePoint.getPosition().x))<previewView.getWidth()/2 )
                                                {
                                                    pose2 = true;
                                                    poseframe1.setVisibility(View.VISIBLE);
                                                    poseframe2.setVisibility(View.INVISIBLE);
                                                    if (pose1) {
                                                        pose1=false;
                                                        finishTimes++;
                                                    }
                                                    pose_shift=(previewView.getWidth()/2);
                                                }
                                            }else{
                                                if( (translateY(rightShoulderPoint.getPosition().y)) >previewView.getHeight()*5/12
                                                        && (translateY(leftShoulderPoint.getPosition().y))>previewView.getHeight()*5/12
                                                        &&(translateX(leftAnklePoint.getPosition().x))>previewView.getWidth()/2 )
                                                {
                                                    pose2 = true;
                                                    poseframe1.setVisibility(View.VISIBLE);
                                                    poseframe2.setVisibility(View.INVISIBLE);
                                                    if (pose1) {
                                                        pose1=false;
                                                        finishTimes++;
                                                    }
                                                    pose_shift=0;
                                                }
                                            }


                                        }
                                            /*
                                        [抬膝]
                                         */
                                        else if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_kneekick) {
                                            // Knee kick: the wrist and knee markers are shown;
                                            // frames 1 and 5 mark the arms-up pose, and frame 2
                                            // marks the hand-to-knee area.
                                            mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftWristPoint.getPosition().x),(int)translateY(leftWristPoint.getPosition().y),40,40));
                                            mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightWristPoint.getPosition().x),(int)translateY(rightWristPoint.getPosition().y),40,40));
                                            mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftKneePoint.getPosition().x),(int)translateY(leftKneePoint.getPosition().y),40,40));
                                            mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightKneePoint.getPosition().x),(int)translateY(rightKneePoint.getPosition().y),40,40));

                                            mark1_left.setVisibility(View.VISIBLE);
                                            mark2_left.setVisibility(View.VISIBLE);
                                            mark1_right.setVisibility(View.VISIBLE);
                                            mark2_right.setVisibility(View.VISIBLE);

                                            poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/4, previewView.getHeight()/9, previewView.getWidth()/2, previewView.getWidth()/3));
                                            poseframe5.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/4, previewView.getHeight()*8/12, previewView.getWidth()/2, previewView.getWidth()/3));
                                            poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/4, previewView.getHeight()*6/12, previewView.getWidth()*3/5, previewView.getWidth()/3));

                                            // Arms-up phase: both wrists above H/9+W/3, the left
                                            // knee below 8H/12 and the right knee above 8H/12+W/3.
                                            // It sets pose1 so that the next knee raise counts.
                                            if(  (translateY(leftWristPoint.getPosition().y))<previewView.getHeight()/9+previewView.getWidth()/3
                                                    && (translateY(rightWristPoint.getPosition().y))< previewView.getHeight()/9+previewView.getWidth()/3
                                                    && (translateY(leftKneePoint.getPosition().y))>previewView.getHeight()*8/12
                                                    && (translateY(rightKneePoint.getPosition().y)) <previewView.getHeight()*8/12+previewView.getWidth()/3
                                            )
                                            {
                                                pose1 = true;
                                                poseframe1.setVisibility(View.INVISIBLE);
                                                poseframe5.setVisibility(View.INVISIBLE);
                                                poseframe2.setVisibility(View.VISIBLE);
                                                if (pose2) {
                                                    pose2 = false;

                                                }
                                            }
                                            // Here pose_shift is just a side flag of 0 or 1. A rep
                                            // counts when both wrists are below H/2 and the knee
                                            // due next is above H/2+W/3: the left knee when the
                                            // flag is 0, the right knee otherwise. Each counted
                                            // rep flips the flag.
                                            if(pose_shift==0){
                                                if(  (translateY(leftWristPoint.getPosition().y)) >previewView.getHeight()*6/12
                                                        && (translateY(rightWristPoint.getPosition().y)) >previewView.getHeight()*6/12
                                                        && (translateY(leftKneePoint.getPosition().y))<previewView.getHeight()*6/12+previewView.getWidth()/3
                                                )
                                                {
                                                    pose2 = true;
                                                    poseframe1.setVisibility(View.VISIBLE);
                                                    poseframe5.setVisibility(View.VISIBLE);
                                                    poseframe2.setVisibility(View.INVISIBLE);
                                                    if (pose1) {
                                                        pose1=false;
                                                        finishTimes++;
                                                    }
                                                    pose_shift=(1);
                                                }
                                            }else{
                                                if(  (translateY(leftWristPoint.getPosition().y)) >previewView.getHeight()*6/12
                                                        && (translateY(rightWristPoint.getPosition().y)) >previewView.getHeight()*6/12
                                                        && (translateY(rightKneePoint.getPosition().y)) <previewView.getHeight()*6/12+previewView.getWidth()/3
                                                )
                                                {
                                                    pose2 = true;
                                                    poseframe1.setVisibility(View.VISIBLE);
                                                    poseframe5.setVisibility(View.VISIBLE);
                                                    poseframe2.setVisibility(View.INVISIBLE);
                                                    if (pose1) {
                                                        pose1=false;
                                                        finishTimes++;
                                                    }
                                                    pose_shift=(0);

                                                }
                                            }





                                        }
                                    }
                                    // Runs for every frame with landmarks, before and after the
                                    // session starts, so the counter and the end checks stay
                                    // current.
                                    showUserFinishInfo(finishTimes);
                                })
                        .addOnFailureListener(
                                e -> {
                                    // Task failed with an exception
                                });
        return result;
    }
    /**
     * Plays a sound when the count has changed, then updates the counter and ends the session once
     * its condition is met. Both paths disable counting, stop the clock, show the end dialog and
     * post the result, and isFinished keeps that to one time.
     */
    private void showUserFinishInfo(final int finishTimes){
        // Only a change from the last sounded value plays the clip, so holding a pose across
        // frames does not repeat it.
        if(lasttime!=finishTimes){
            sound();
            lasttime=finishTimes;
        }
        // Type 86 shows reps done and ends on time, not on count. isStart being true means
        // triggerTimer has already created timer2. Because the check runs per frame, the session
        // ends on the first frame with landmarks after the clock drops below 1.
        if(myMissionInfo.getType()==86){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCount.setText(Integer.toString(finishTimes));
                    if(isStart&&countDur<1&&isFinished==false) {
                        isFinished=!isFinished;
                        timer2.cancel();
                        isStart = false;
                        // For this type the dialog's number is the rep count.
                        Dialog_showText("挑戰結束",finishTimes);
                        API_insertmissioninfodetail(finishTimes);
                    }
                }
            });
        }else {
            // Other types show the reps still needed; for example, a target of 20 with 20 reps
            // done gives 0, which ends the session. Because counting stops at that point, the
            // count cannot pass the target.
            final int restTimes = missionTargettime - finishTimes;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCount.setText(Integer.toString(restTimes));
                    if(restTimes==0&&isFinished==false ) {
                        timer2.cancel();
                        isFinished=!isFinished;
                        isStart=false;
                        // For these types the dialog's number is the elapsed seconds from the
                        // session clock.
                        Dialog_showText("挑戰結束",countDur);
                        API_insertmissioninfodetail(finishTimes);
                    }
                }
            });
        }
    }
    /**
     * Starts when the countdown ends. It ticks every second with no initial delay. Type 86 counts
     * countDur down from the target; other types count elapsed seconds into it, and only type 78
     * shows them as mm:ss, so the first tick already shows 00:01.
     */
    private void triggerTimer(){
        timer2=new Timer();
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                // 更改到 main thread 更改 UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick moves the clock one second, down for type 86 and up for all
                        // other types; this runs on the UI thread like the frame callbacks that
                        // read it.
                        countDur = myMissionInfo.getType()==86 ? countDur - 1 : countDur + 1;
                        if(myMissionInfo.getType()==78) {
                            // Example: countDur 125 gives min 2 and sec 5, which is shown as
                            // "02:05". Minutes above 9 are shown as they are, so 754 seconds
                            // becomes "12:34".
                            int min = countDur / 60;
                            int sec = countDur % 60;
                            String time = "00:00";
                            if (min > 9) {
                                time = Integer.toString(min);
                            } else {
                                time = "0"+min;
                            }
                            if(sec>9){
                                time=time+":"+sec;
                            }else{
                                time=time+":0"+sec;
                            }
                            tvsec.setText(time);
                        }

                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Shows the end-of-session dialog; dur is a rep count for type 86 and a number of seconds for
     * every other type.
     */
    private  void Dialog_showText(String titleString,int dur){

        final Dialog mDialog = new Dialog(this, R.style.TANCStyle);
        mDialog.setContentView(R.layout.dialog_msg);
        Button yesButton = (Button) mDialog.findViewById(R.id.button2);
        TextView title = (TextView) mDialog.findViewById(R.id.content);
        TextView desc = (TextView) mDialog.findViewById(R.id.desc);
        title.setText(titleString);


        if(myMissionInfo.getType()==86){
            desc.setText("您完成"+dur+"次動作");
        }else{
            desc.setText("您花費了"+dur+"秒鐘完成任務");
        }

        yesButton.setText(R.string.btn_confirm);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming finishes the activity, and onDestroy then releases the timers, the
                // sound pool and the detector.
                finish();
                mDialog.cancel();
            }
        });

        // The back key is consumed and outside touches are ignored, so the button is the only way
        // out, and that way always finishes the activity.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * Places a frame at the given margins with the given size in preview pixels, without scaling;
     * passing all zeros shrinks the view to nothing.
     */
    private ViewGroup.LayoutParams resizeViewforCircleForFrame(int marginleft,int margintop,int width,int height) {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin=marginleft;
        layoutParams.topMargin=margintop;
        layoutParams.width = width;
        layoutParams.height = height;
        return layoutParams;
    }
    /**
     * Scales a reference size by the preview width over frameW and positions the view so that its
     * bottom-right corner sits on the point. With a 1080-wide preview the ratio is 1.5, so a 40x40
     * marker becomes 60x60 and a point at (540, 900) gets margins (480, 840).
     */
    private ViewGroup.LayoutParams resizeViewforCircle(int marginleft,int margintop,int width,int height) {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        double widthRatio =previewView.getWidth() / (double) frameW;

        //計算實際寬
        layoutParams.width = (int) (width * widthRatio);


        //計算實際高
        layoutParams.height = (int) (height * widthRatio);

        //計算座標點
        layoutParams.leftMargin = marginleft - layoutParams.width;
        layoutParams.topMargin = margintop - layoutParams.height;
        return layoutParams;
    }
    /**
     * Computes the scale and crop offset that map upright image coordinates onto the preview's
     * fill-style display. Image width and height are swapped because landmarks refer to the
     * rotated, portrait image.
     */
    private void calucate(ImageProxy image) {
        float viewAspectRatio = previewView.getWidth() / (float) previewView.getHeight();
        float imageAspectRatio = image.getHeight() / (float) image.getWidth();
        imageHeight = image.getHeight();
        imageWidth = image.getWidth();
        // Scale and offset for mapping image coordinates onto the preview
        if (viewAspectRatio > imageAspectRatio) {
            // The image needs to be vertically cropped to be displayed in this view.
            scaleFactor = previewView.getWidth() / (float) image.getHeight();
            postScaleHeightOffset = ((previewView.getWidth() / imageAspectRatio) - previewView.getHeight()) / 2;
        } else {
            // The image needs to be horizontally cropped to be displayed in this view.
            scaleFactor = previewView.getHeight() / (float) image.getWidth();
            postScaleWidthOffset = ((previewView.getHeight() * imageAspectRatio) - previewView.getWidth()) / 2;
        }
    }

    // Mirrored horizontally
    private float translateX(float x) {
        // Mirrors around the preview width to match the front camera's preview. With the example
        // mapping, x = 240 becomes 1080 - (720 - 180) = 540, the centre of the screen.
        return previewView.getWidth() - ((x * scaleFactor) - postScaleWidthOffset);
    }

    private float translateY(float y) {

        // The height offset is non-zero only when calucate took the vertical-crop branch;
        // otherwise this is just the scaled y.
        float scaledY = (y * scaleFactor) - postScaleHeightOffset;
        return scaledY;
    }
    private void initsetting(){
    }
    /**
     * Builds and posts the session result on a new thread, because the HTTP call blocks. The
     * argument is the rep count, and calories are that count times kcal.
     */
    private void API_insertmissioninfodetail(int datadetail){
        class ConnClass implements Runnable {
            @Override
            public void run() {
                String target = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
                // Example: 0.5 kcal per rep and 20 reps give 10 kcal.
                double totalkcal = kcal*datadetail;
                // For types 78 and 72 the duration field gets the elapsed seconds in countDur; for
                // every other type it gets the count passed in.
                if(myMissionInfo.getType()==78||myMissionInfo.getType()==72){
                    missionInfoDetail.setPoseDetectionData_With_DUR(exercisetype,(float)totalkcal,countDur);
                }else{
                    missionInfoDetail.setPoseDetectionData_With_DUR(exercisetype,(float)totalkcal,datadetail);
                }
                Map<String, Object> postParam = new HashMap<>();
                postParam.put("token",getToken());
                postParam.put("missionInfoDetail",missionInfoDetail);
                //取得json物件
                String postborty = gson.toJson(postParam);
                try {
                    //配上參數與網址
                    String result = HttpUtile.getHtmlByPost(target,postborty );
                    JSONObject serverJson = new JSONObject(result);
                    // The flag is read but not used; a missing key raises a JSONException. That,
                    // like network failures, is only printed, and the user is not told.
                    serverJson.getBoolean("isSuccess");

                } catch (Exception ex) {
                    ex.printStackTrace();

                }}
        }
        new Thread(new ConnClass()).start();
    }
    /**
     * Reads the login token through tokenHandler with this activity as context, for the request
     * body.
     */
    private String getToken(){
        return tokenHandler.getToke(this);
    }

}
