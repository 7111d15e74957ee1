/*
 * Runs a camera-based exercise session that counts repetitions from live pose landmarks. The front
 * camera feeds each frame to an ML Kit pose detector. Landmark positions are mapped from image
 * pixels into preview coordinates so that marker views can follow the body. The session first
 * waits until eyes and ankles sit inside a body outline, runs a short countdown, and then starts a
 * per-second timer. After that, every frame updates a two-state flag machine for the chosen
 * exercise, and each transition from one pose to the other adds a repetition. When the time limit
 * or the repetition target is reached, a result dialog is shown and the result is posted to a
 * backend on a worker thread.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Screen that checks body placement, counts exercise repetitions from pose landmarks, and reports
 * the result. The intent extras "type", "kcal" and "data" must be present before onCreate runs,
 * and everything after that is driven by camera frames and the two timers.
 */
public class CameraActivity extends AppCompatActivity {  //建立輔助線
    private PreviewView previewView;
    /**
     * poseframe1 to poseframe4 are guide boxes that show the user the next target zone, the mark
     * views follow individual landmarks, and initbody is the outline the whole body must fit
     * inside during calibration.
     */
    private ImageView
            poseframe1,poseframe2,poseframe3 ,poseframe4,
            mark1_left, mark2_left,
            mark1_right, mark2_right,initbody;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private PoseDetector poseDetector;
    private TextView showCount;

    /**
     * Size of the last frame for which calucate computed the mapping; the starting value of 0
     * makes the first frame always recompute it.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Pixel scale from camera image to preview, plus the half-overflow that is cropped on each
     * side; translateX and translateY use these three values.
     */
    private float scaleFactor;
    private float postScaleWidthOffset = 0f;
    private float postScaleHeightOffset = 0f;
    TextView showinitCountDown;
    Timer timer ;
    private Timer timer2; // for second counter
    TextView tvsec;
    /**
     * Calibration countdown start; the timer shows 5 down to 0, and isStart turns on once the
     * value drops below -1.
     */
    int intiCountSec = 5;
    /**
     * Repetition goal for missions that are not type 86; the remaining count shown is this value
     * minus finishTimes.
     */
    private int missionTargettime = 20;   //target num
    /**
     * pose1 and pose2 record which of an exercise's two end positions was reached last; a
     * repetition is counted when the opposite position is reached while the other flag is still
     * set.
     */
    private boolean pose1 = false, pose2 = false, pose3 = false, pose4 = false;
    /**
     * Exercise code from the intent, compared against the POSE_TYPE_ constants to choose which
     * detection branch runs.
     */
    private int exercisetype = 0;
    /**
     * Reference width that the 40-pixel marker size is designed for; resizeViewforCircle scales
     * markers by previewWidth / frameW.
     */
    private int frameW = 720;
    private double kcal=0;     //(for finish time db insert)
    private int frameH = 1280;
    /**
     * Mission parsed from the "data" extra; its getType() value chooses the mode: 86 counts
     * repetitions against a countdown, 72 counts seconds up until the target is met.
     */
    private MyMissionInfo myMissionInfo = null;
    /**
     * True until the body first fits the calibration outline; clearing it makes sure the countdown
     * timer is created only once.
     */
    private boolean isInitUserCaliration = true;
    /**
     * Becomes true after the countdown ends; repetition detection runs only while it is set, and
     * it is cleared again when the session finishes.
     */
    boolean isStart = false;
    /**
     * Repetitions counted so far; it only grows, and only inside the isStart branches.
     */
    private int finishTimes = 0;
    /**
     * Makes the finish handling (dialog and upload) run once, even though showUserFinishInfo is
     * called on every frame with landmarks.
     */
    private boolean isFinished = false;
    /**
     * Three-step progress for the boxing punch on the left box: 0 idle, 1 left wrist inside the
     * zone, 2 left wrist has left the zone again. poseStatus2 does the same for the right box.
     */
    private int poseStatus = 0;
    private int poseStatus2 = 0;
    /**
     * Seconds shown in tvsec: for type 86 it counts down from 61, for type 72 it counts up from 0;
     * the upload sends it as the duration for type 72.
     */
    private int countDur = 0;
    /**
     * Shared by the intent parsing and the upload JSON, so both use the same date format.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Reads the mission from the intent and sets up the views and the detector. It then waits for
     * the camera provider on the main thread before binding the analysis, and sets the starting
     * timer and counter text for the mission mode.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        getSupportActionBar().hide(); // hide the title bar
        // getExtras() must not be null here, because the type, kcal and data values are read
        // without a check.
        Bundle extras = getIntent().getExtras();
        exercisetype = extras.getInt("type");
        kcal = extras.getDouble("kcal");
        String tt = extras.getString("data");
        // myMissionInfo must be parsed before anything below reads getType(), including the
        // analysis callbacks.
        myMissionInfo = gson.fromJson(tt,MyMissionInfo.class);

        findview();
        // findview must have run first, because it creates cameraProviderFuture; binding happens
        // once the future completes, on the main executor.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindImageAnalysis(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(this));
        // Type 72 counts seconds up and shows the remaining target (20) in the counter. The other
        // mode starts at 61 so that the first timer tick, which fires at once, shows 60 and the
        // counter starts at 0 repetitions.
        if( myMissionInfo.getType()==72){
            countDur = 0;
            tvsec.setText(countDur+"");
            showCount.setText(Integer.toString(missionTargettime));
            tvsec.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
        }else{
            countDur = 61;
            tvsec.setText(countDur+"");
            tvsec.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 110);
            showCount.setText(Integer.toString(0));
        }

    }

    /**
     * Stops both timers so that their tasks no longer post to a destroyed UI, and releases the
     * detector.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer!=null){
            timer.cancel();
        }
        if(timer2!=null){
            timer2.cancel();
        }
        if(poseDetector!=null){
            poseDetector.close();
        }
    }

    /**
     * Looks up and styles the views, wires the cancel button to close the screen, and creates the
     * camera provider future and the stream-mode pose detector that bindImageAnalysis and
     * imageProcess use.
     */
    private void findview(){
        Button btncancel = findViewById(R.id.btncancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // showCount shows either completed repetitions (type 86) or remaining repetitions; tvsec
        // shows the seconds.
        showCount = (TextView) findViewById(R.id.tvCount);
        showinitCountDown = (TextView) findViewById(R.id.init_countdown);
        showCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 70);
        tvsec = (TextView) findViewById(R.id.tvsec);
        // The seconds display stays hidden until the calibration countdown finishes.
        tvsec.setVisibility(View.INVISIBLE);
        Typeface fontFR3 = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        tvsec.setTypeface(fontFR3);
        showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        // Calibration prompt; the trailing blank lines push the text toward the top of its view.
        showinitCountDown.setText("身體定位！！\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n" +
                "\n\n");
        Typeface fontFR6 = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        showinitCountDown.setTypeface(fontFR6);
        Typeface fontFR7 = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        showCount.setTypeface(fontFR7);

        poseframe1 = (ImageView) findViewById(R.id.poseframe1);
        poseframe2 = (ImageView) findViewById(R.id.poseframe2);
        poseframe3 = (ImageView) findViewById(R.id.poseframe3);
        poseframe4 = (ImageView) findViewById(R.id.poseframe4);
        initbody = (ImageView) findViewById(R.id.initbody);
        mark1_left = (ImageView) findViewById(R.id.mark1_left);
        mark2_left = (ImageView) findViewById(R.id.mark2_left);
        mark1_right = (ImageView) findViewById(R.id.mark1_right);
        mark2_right = (ImageView) findViewById(R.id.mark2_right);

        previewView = (PreviewView) findViewById(R.id.previewView);

        // Only the future is created here; onCreate attaches the listener that binds the use cases
        // once it resolves.
        cameraProviderFuture = ProcessCameraProvider.getInstance(CameraActivity.this);
        // STREAM_MODE makes the detector work on consecutive video frames rather than on
        // independent stills.
        PoseDetectorOptions options =
                new PoseDetectorOptions.Builder()
                        .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                        .build();
        poseDetector
                = PoseDetection.getClient(options);
    }

    private void initsetting() {
    }

    /**
     * Binds a preview and a frame analyzer on the front camera to this activity's lifecycle, so
     * the camera starts and stops with the screen.
     */
    @SuppressLint("RestrictedApi")
    private void bindImageAnalysis(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.createSurfaceProvider());
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so
        // detection works on the newest frame and does not build a queue.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // The analyzer runs on the main executor, so the view updates in the detector callbacks
        // touch views on the UI thread.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy imageProxy) {
               // Recomputes the image-to-preview mapping only when the frame size changes; the
               // first frame always triggers it because both sizes start at 0.
               if(imageHeight != imageProxy.getHeight() || imageWidth != imageProxy.getWidth()){
                    calucate(imageProxy);
                }
                // The frame must be closed once detection completes, success or failure; with
                // KEEP_ONLY_LATEST no new frame is delivered until it is.
                imageProcess(imageProxy).addOnCompleteListener(task -> imageProxy.close());
            }
        });

        // The analysis and preview use cases are bound together so they share the same front
        // camera.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);

    }

    /**
     * Runs pose detection on one frame and, on success, drives calibration, repetition counting
     * and the finish check. Returns the detection task so that the caller can close the frame when
     * it completes.
     */
    @SuppressLint("UnsafeExperimentalUsageError")
    public Task<Pose> imageProcess(ImageProxy imageProxy) {
        // Passes the frame rotation so that the detector returns landmark coordinates in the
        // upright orientation, which calucate then maps to the preview.
        InputImage image =
                InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());
        return poseDetector.process(image)
                .addOnSuccessListener(
                        pose -> {
                            // Frames with no detected person are skipped entirely, so neither
                            // counting nor the finish check runs on them.
                            if(!pose.getAllPoseLandmarks().isEmpty()){
                                PoseLandmark leftEye = pose.getPoseLandmark(PoseLandmark.LEFT_EYE);
                                PoseLandmark rightEye = pose.getPoseLandmark(PoseLandmark.RIGHT_EYE);
                                PoseLandmark leftWrist = pose.getPoseLandmark(PoseLandmark.LEFT_WRIST);
                                PoseLandmark rightWrist = pose.getPoseLandmark(PoseLandmark.RIGHT_WRIST);
                                PoseLandmark leftShoulder = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER);
                                PoseLandmark rightShoulder = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER);
                                PoseLandmark leftKnee = pose.getPoseLandmark(PoseLandmark.LEFT_KNEE);
                                PoseLandmark rightKnee = pose.getPoseLandmark(PoseLandmark.RIGHT_KNEE);
                                PoseLandmark leftElbow = pose.getPoseLandmark(PoseLandmark.LEFT_ELBOW);
                                PoseLandmark rightElbow = pose.getPoseLandmark(PoseLandmark.RIGHT_ELBOW);
                                PoseLandmark leftAnkle = pose.getPoseLandmark(PoseLandmark.LEFT_ANKLE);
                                PoseLandmark rightAnkle = pose.getPoseLandmark(PoseLandmark.RIGHT_ANKLE);
                                // Calibration: markers follow the eyes and ankles, and initbody
                                // marks a box from w/6, h/7 with size 2w/3 by 3h/4. Example: on a
                                // 1080x1920 preview the eyes must lie between x 360 and 720, with
                                // the left eye y between 480 and 660, and both ankles must be
                                // below y about 1396.
                                if(isInitUserCaliration){   //first show user to match
                                    poseframe1.setLayoutParams(resizeViewforCircleForFrame(0,0,0,0));
                                    mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(leftEye.getPosition().x), (int) translateY(leftEye.getPosition().y), 40, 40));
                                    mark1_right.setLayoutParams(resizeViewforCircle((int) translateX  (rightEye.getPosition().x), (int) translateY(rightEye.getPosition().y), 40, 40));
                                    mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(leftAnkle.getPosition().x), (int) translateY(leftAnkle.getPosition().y), 40, 40));
                                    mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(rightAnkle.getPosition().x), (int) translateY(rightAnkle.getPosition().y), 40, 40));
                                    poseframe1.setLayoutParams(resizeViewforCircleForFrame(0,0,0,0));
                                    initbody.setLayoutParams(resizeViewforCircleForFrame((previewView.getWidth() / 6),previewView.getHeight()/7,(previewView.getWidth()*2/3),(previewView.getHeight()*6/8)));
                                    initbody.setVisibility(View.VISIBLE);
                                    mark1_left.setVisibility(View.VISIBLE);
                                    mark1_right.setVisibility(View.VISIBLE);
                                    mark2_left.setVisibility(View.VISIBLE);
                                    mark2_right.setVisibility(View.VISIBLE);
                                    poseframe1.setVisibility(View.VISIBLE);
                                    // Eyes must be in the middle third and no higher than a
                                    // quarter of the height, and the ankles in the middle third
                                    // and below 8/11 of the height. Together these place the whole
                                    // body inside the outline.
                                    if ( (int) translateX(leftEye.getPosition().x) > previewView.getWidth() / 3
                                            && (int) translateX(rightEye.getPosition().x) < previewView.getWidth() * 2 / 3
                                            && (int) translateY(rightEye.getPosition().y) > previewView.getHeight()/4
                                            && (int)translateY(leftEye.getPosition().y)>previewView.getHeight()/4
                                            && (int) translateY(leftEye.getPosition().y)<(previewView.getHeight()/4+previewView.getWidth()/6)
                                            && (int) translateX(leftAnkle.getPosition().x) > previewView.getWidth() / 3
                                            && (int) translateX(rightAnkle.getPosition().x) < previewView.getWidth() * 2 / 3
                                            && (int) translateY(rightAnkle.getPosition().y) > previewView.getHeight() * 8 / 11
                                            && (int) translateY(leftAnkle.getPosition().y) > previewView.getHeight() * 8 / 11) {
                                        // Once placement is accepted, the guides are hidden and
                                        // the countdown text is enlarged.
                                        showinitCountDown.setText(" ");
                                        showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
                                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(0,0,0,0));
                                        poseframe2.setVisibility(View.GONE);
                                        mark1_left.setVisibility(View.GONE);
                                        mark1_right.setVisibility(View.GONE);
                                        initbody.setVisibility(View.GONE);
                                        showinitCountDown.setVisibility(View.VISIBLE);
                                        // A one-second fixed-rate timer with no delay. Its task
                                        // posts to the UI thread because TimerTask runs on the
                                        // timer's own thread.
                                        timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            public void run() {
                                                CameraActivity.this.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // Ticks show 5, 4, 3, 2, 1, 0 and then -1. On that
                                                        // seventh tick, about 6 seconds in, the value
                                                        // becomes -2, so the timer stops, the prompt hides
                                                        // and counting begins.
                                                        showinitCountDown.setText(Integer.toString(intiCountSec));
                                                        intiCountSec--;
                                                        if(intiCountSec<-1){
                                                            timer.cancel();
                                                            showinitCountDown.setVisibility(View.GONE);
                                                            isStart = true;
                                                            tvsec.setVisibility(View.VISIBLE);
                                                            // The session seconds timer starts only here, after
                                                            // the countdown, so countDur does not move during
                                                            // calibration.
                                                            triggerTimer();
                                                        }
                                                    }
                                                });
                                            }
                                        }, 0, 1000);
                                        // Cleared inside the success branch so that later frames
                                        // neither rebuild the countdown timer nor redraw the
                                        // calibration guides.
                                        isInitUserCaliration =false;
                                    }

                                }
                                // Each exercise branch repositions its guide boxes and markers
                                // every frame. It then tests two mutually exclusive positions:
                                // reaching pose2 after pose1 adds one repetition, and reaching
                                // pose1 only sets up the next one.
                                if(isStart){
                                    // Squat: pose1 is the low position (both eyes below 4/9 of the
                                    // height) and pose2 is the standing position (eyes in the
                                    // middle half and both shoulders above 5/12 of the height). A
                                    // repetition is counted when the user rises after going down.
                                    if(exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_SQUAT){
                                        // poseframe1 is the low target box and poseframe2 the high
                                        // one; the one shown is the position the user should move
                                        // to next.
                                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/4,previewView.getHeight()*4/9,(previewView.getWidth()/2),(previewView.getHeight()/5)));
                                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/4,previewView.getHeight()/4,previewView.getWidth()/2,previewView.getHeight()/6));
                                        mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftEye.getPosition().x),(int)translateY(leftEye.getPosition().y),40,40));
                                        mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightEye.getPosition().x),(int)translateY(rightEye.getPosition().y),40,40));
                                        mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftShoulder.getPosition().x),(int)translateY(leftShoulder.getPosition().y),40,40));
                                        mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightShoulder.getPosition().x),(int)translateY(rightShoulder.getPosition().y),40,40));
                                        mark1_left.setVisibility(View.VISIBLE);
                                        mark2_left.setVisibility(View.VISIBLE);
                                        mark1_right.setVisibility(View.VISIBLE);
                                        mark2_right.setVisibility(View.VISIBLE);
                                        // On a 1920-high preview, the shoulders must be above y
                                        // 800 and the eyes inside x 270 to 810 for a 1080-wide
                                        // preview.
                                        if((translateX(leftEye.getPosition().x) > previewView.getWidth()/4)   &&(translateX(rightEye.getPosition().x) <previewView.getWidth() *3/4) &&
                                                (translateY(rightShoulder.getPosition().y) <previewView.getHeight()*5/12)&&
                                                (translateY(leftShoulder.getPosition().y) <previewView.getHeight()*5/12)){
                                            pose2 = true;

                                            poseframe1.setVisibility(View.VISIBLE);
                                            poseframe2.setVisibility(View.INVISIBLE);

                                            // Counting requires pose1 to have been seen first, so
                                            // standing still in the up position never adds
                                            // repetitions.
                                            if(pose1){
                                                pose1 = false;
                                                finishTimes++;
                                            }
                                        }
                                        // Reaching the low position only arms the next count;
                                        // pose2 is cleared so that the cycle has to finish in the
                                        // up position again.
                                        if((translateY(leftEye.getPosition().y)>previewView.getHeight()*4/9)&&(translateY(rightEye.getPosition().y)>previewView.getHeight()*4/9)){
                                            pose1 = true;
                                            poseframe2.setVisibility(View.VISIBLE);
                                            poseframe1.setVisibility(View.INVISIBLE);
                                            if(pose2){
                                                pose2 = false;
                                            }
                                        }
                                    }

                                    // Skater hops: pose2 needs the left eye, shoulder and knee all
                                    // in the right third of the mirrored preview, and pose1 needs
                                    // the right eye, shoulder and knee in the left third. A
                                    // repetition is counted on each move from the pose1 side to
                                    // the pose2 side.
                                    if(exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_SkaterHops){   //左跳右

                                        // The two side boxes each span a third of the width and
                                        // run from h/8 downward, for a height of 7h/8 minus h/9.
                                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(0,previewView.getHeight()/8,previewView.getWidth()/3,previewView.getHeight()*7/8-(previewView.getHeight()/9)));
                                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()*2/3,previewView.getHeight()/8,previewView.getWidth()/3,previewView.getHeight()*7/8-(previewView.getHeight()/9)));
                                        mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftEye.getPosition().x),(int)translateY(leftEye.getPosition().y),40,40));
                                        mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightEye.getPosition().x),(int)translateY(rightEye.getPosition().y),40,40));
                                        mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftKnee.getPosition().x),(int)translateY(leftKnee.getPosition().y),40,40));
                                        mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightKnee.getPosition().x),(int)translateY(rightKnee.getPosition().y),40,40));
                                        mark1_left.setVisibility(View.VISIBLE);
                                        mark2_left.setVisibility(View.VISIBLE);
                                        mark1_right.setVisibility(View.VISIBLE);
                                        mark2_right.setVisibility(View.VISIBLE);
                                        // All three landmarks must be past the line, so leaning
                                        // the head alone does not trigger the side.
                                        if(translateX(leftEye.getPosition().x)>previewView.getWidth()*2/3
                                                &&translateX(leftShoulder.getPosition().x)>previewView.getWidth()*2/3
                                                &&translateX(leftKnee.getPosition().x)>previewView.getWidth()*2/3){
                                            pose2 = true;
                                            poseframe1.setVisibility(View.VISIBLE);
                                            poseframe2.setVisibility(View.INVISIBLE);

                                            if(pose1){
                                                pose1 = false;
                                                finishTimes++;
                                            }
                                        }
                                        // Mirror test for the opposite side; it only sets pose1
                                        // and never counts by itself.
                                        if(translateX(rightEye.getPosition().x)<previewView.getWidth()/3
                                                &&translateX(rightShoulder.getPosition().x)<previewView.getWidth()/3
                                                &&translateX(rightKnee.getPosition().x)<previewView.getWidth()/3) {
                                            pose1 = true;
                                            poseframe2.setVisibility(View.VISIBLE);
                                            poseframe1.setVisibility(View.INVISIBLE);
                                            if(pose2){
                                                pose2 = false;

                                            }
                                        }

                                    }
                                    // Standing oblique crunch: pose2 has the right knee raised
                                    // above 3/5 of the height and the right elbow lowered below
                                    // 2/5, while the left elbow stays above 2/5 and the left knee
                                    // below 3/5. pose1 is the mirror image, and a repetition is
                                    // counted on pose1 to pose2.
                                    if(exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_StandingObliqueCrunches) {   //side Leg leftHand rearchback
                                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight() * 2 / 5, previewView.getWidth() / 3, previewView.getHeight() / 5));
                                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() * 2 / 3, previewView.getHeight() * 2 / 5, previewView.getWidth() / 3, previewView.getHeight() / 5));
                                        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(leftElbow.getPosition().x), (int) translateY(leftElbow.getPosition().y), 40, 40));
                                        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(rightElbow.getPosition().x), (int) translateY(rightElbow.getPosition().y), 40, 40));
                                        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(leftKnee.getPosition().x), (int) translateY(leftKnee.getPosition().y), 40, 40));
                                        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(rightKnee.getPosition().x), (int) translateY(rightKnee.getPosition().y), 40, 40));
                                        mark1_left.setVisibility(View.VISIBLE);
                                        mark2_left.setVisibility(View.VISIBLE);
                                        mark1_right.setVisibility(View.VISIBLE);
                                        mark2_right.setVisibility(View.VISIBLE);
                                        // On a 1920-high preview the lines sit at y 768 (2/5) and
                                        // y 1152 (3/5). A smaller y means higher on screen, so a
                                        // knee below 1152 is raised.
                                        if ((translateY(rightKnee.getPosition().y) < previewView.getHeight() * 3 / 5)
                                                && (translateY(rightElbow.getPosition().y) > previewView.getHeight() * 2 / 5) && (translateY(leftElbow.getPosition().y) < previewView.getHeight() * 2 / 5) && (translateY(leftKnee.getPosition().y) > previewView.getHeight() * 3 / 5)) {
                                            pose2 = true;
                                            poseframe1.setVisibility(View.VISIBLE);
                                            poseframe2.setVisibility(View.INVISIBLE);

                                            if (pose1) {
                                                pose1 = false;
                                                finishTimes++;
                                            }
                                        }
                                        // Exact mirror of the pose2 test with left and right
                                        // swapped.
                                        if (translateY(rightKnee.getPosition().y) > previewView.getHeight() * 3 / 5 && (translateY(rightElbow.getPosition().y) < previewView.getHeight() * 2 / 5) && (translateY(leftElbow.getPosition().y) > previewView.getHeight() * 2 / 5) && (translateY(leftKnee.getPosition().y) < previewView.getHeight() * 3 / 5)) {
                                            pose1 = true;
                                            poseframe2.setVisibility(View.VISIBLE);
                                            poseframe1.setVisibility(View.INVISIBLE);
                                            if (pose2) {
                                                pose2 = false;

                                            }
                                        }

                                    }
                                    // Boxing: each side uses a zone h/6 wide at the screen edge,
                                    // between y h/4 and 11h/30. A punch on a side is the left
                                    // wrist entering and then leaving that zone, followed by the
                                    // right wrist entering it. Left-side punches set pose2,
                                    // right-side punches set pose1, and each punch counts only if
                                    // the previous one was on the other side.
                                    if(exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_BOXING){    //leftHandBoxing
                                        poseframe1.setLayoutParams(resizeViewforCircleForFrame( 0 , previewView.getHeight()/5 , previewView.getHeight()/6,previewView.getHeight()/6));      //左手boxing框
                                        poseframe2.setLayoutParams(resizeViewforCircleForFrame( previewView.getWidth() - previewView.getHeight()/6 , previewView.getHeight()/6 , previewView.getHeight()/6 ,previewView.getHeight()/6 ));  //右手boxing框
                                        mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftWrist.getPosition().x),(int)translateY(leftWrist.getPosition().y),40,40));
                                        mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightWrist.getPosition().x),(int)translateY(rightWrist.getPosition().y),40,40));
                                        mark1_left.setVisibility(View.VISIBLE);
                                        mark1_right.setVisibility(View.VISIBLE);

                                        // Example: on a 1080x1920 preview the left zone is x below
                                        // 320 and y between 480 and 704.
                                        if((translateX(leftWrist.getPosition().x) < (previewView.getHeight()/6)) && (translateY(leftWrist.getPosition().y)> (previewView.getHeight()/4)) && (translateY(leftWrist.getPosition().y )< previewView.getHeight() *11 / 30))
                                        {
                                            // Moves 0 to 1 only on the first frame inside the
                                            // zone; later frames inside it leave the state at 1.
                                            if (poseStatus == 0){
                                                poseStatus = 1 ;
                                            }
                                        }
                                        else{
                                            // Any frame with the left wrist outside the zone turns
                                            // 1 into 2, which the right-wrist check below needs.
                                            if(poseStatus==1){
                                                poseStatus = 2;
                                            }
                                        }
                                        // Completes the left-side punch: the state resets to 0 so
                                        // the next punch must repeat the left-wrist steps.
                                        // Alternating sides gives a count on every punch: left
                                        // then right counts 1, and a further left counts 2.
                                        if(translateX(rightWrist.getPosition().x) < previewView.getHeight()/6 && translateY(rightWrist.getPosition().y)> (previewView.getHeight()/4) && translateY(rightWrist.getPosition().y) < previewView.getHeight() *11 /30 &&
                                                poseStatus == 2) {
                                            poseStatus = 0;
                                            pose2 = true;
                                            poseframe2.setVisibility(View.VISIBLE);
                                            poseframe1.setVisibility(View.INVISIBLE);
                                            if(pose1){
                                                pose1 = false;
                                                finishTimes++;
                                            }
                                        }
                                        // Same three-step tracking for the right-edge zone, which
                                        // starts at x w minus h/6 (760 on a 1080x1920 preview).
                                        if((translateX(leftWrist.getPosition().x)) >(previewView.getWidth() - previewView.getHeight()/6) && (translateY(leftWrist.getPosition().y)>previewView.getHeight()/4) && (translateY(leftWrist.getPosition().y ) < previewView.getHeight() *11 / 30)) {
                                            if( poseStatus2 == 0){
                                                poseStatus2 = 1 ;
                                            }
                                        }
                                        else{
                                            if(poseStatus2 == 1){
                                                poseStatus2 = 2;
                                            }
                                        }
                                        // Completes the right-side punch; it sets pose1 and counts
                                        // if the last completed punch was on the left side.
                                        if(translateX(rightWrist.getPosition().x) > previewView.getWidth() - previewView.getHeight()/6 && translateY(rightWrist.getPosition().y)> (previewView.getHeight()/4) && translateY(rightWrist.getPosition().y) < previewView.getHeight() *11 /30 &&
                                                poseStatus2 == 2) {
                                            poseStatus2 = 0;
                                            pose1 = true;
                                            poseframe2.setVisibility(View.INVISIBLE);
                                            poseframe1.setVisibility(View.VISIBLE);
                                            if(pose2){
                                                pose2 = false;
                                                finishTimes++;
                                            }
                                        }
                                    }
                                    //open legs
                                    if(exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_JUMPINGJACK){
                                        // Jumping jack: pose2 is the closed position (both wrists
                                        // below the left shoulder and both ankles inside the
                                        // middle third) and pose1 is the open position (both
                                        // wrists above the left shoulder, left ankle left of w/3,
                                        // right ankle right of 2w/3). A repetition is counted on
                                        // open to closed.
                                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/3 , previewView.getHeight()/4 , previewView.getWidth()/3 , previewView.getHeight()*3/4-(previewView.getHeight()/9))); //臀部
                                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()/3 , previewView.getHeight()/9 ,previewView.getWidth()/3 , previewView.getHeight()/6)); //頭部
                                        poseframe3.setLayoutParams(resizeViewforCircleForFrame(0,previewView.getHeight()*7/10,previewView.getWidth()/3,previewView.getHeight()/5));
                                        poseframe4.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth()*2/3,previewView.getHeight()*7/10,previewView.getWidth()/3,previewView.getHeight()/5));
                                        mark1_left.setLayoutParams(resizeViewforCircle((int)translateX(leftAnkle.getPosition().x),(int)translateY(leftAnkle.getPosition().y),40,40));  //左腳踝
                                        mark1_right.setLayoutParams(resizeViewforCircle((int)translateX(rightAnkle.getPosition().x),(int)translateY(rightAnkle.getPosition().y),40,40)); //右腳踝
                                        mark2_left.setLayoutParams(resizeViewforCircle((int)translateX(leftWrist.getPosition().x),(int)translateY(leftWrist.getPosition().y),40,40));    //左手
                                        mark2_right.setLayoutParams(resizeViewforCircle((int)translateX(rightWrist.getPosition().x),(int)translateY(rightWrist.getPosition().y),40,40));   //右手
                                        mark1_left.setVisibility(View.VISIBLE);
                                        mark2_left.setVisibility(View.VISIBLE);
                                        mark1_right.setVisibility(View.VISIBLE);
                                        mark2_right.setVisibility(View.VISIBLE);
                                        // Both wrists are compared with the left shoulder only. A
                                        // larger y means lower on screen, so this is the arms-down
                                        // test.
                                        if((translateY(leftWrist.getPosition().y) > (translateY(leftShoulder.getPosition().y))) && (translateY(rightWrist.getPosition().y) >translateY(leftShoulder.getPosition().y)) && translateX(leftAnkle.getPosition().x) > (previewView.getWidth() / 3) && (translateX(rightAnkle.getPosition().x) < (previewView.getWidth() * 2 /3))) {
                                            pose2 = true;
                                            poseframe1.setVisibility(View.INVISIBLE);
                                            poseframe2.setVisibility(View.VISIBLE);
                                            poseframe3.setVisibility(View.VISIBLE);
                                            poseframe4.setVisibility(View.VISIBLE);
                                            if(pose1){
                                                pose1 = false;
                                                finishTimes++;
                                            }
                                        }
                                        // Open position: shows the hip box (poseframe1) as the
                                        // next target and hides the head and foot boxes.
                                        if((translateY(leftWrist.getPosition().y) < (translateY(leftShoulder.getPosition().y))) && (translateY(rightWrist.getPosition().y) <translateY(leftShoulder.getPosition().y)) && translateX(leftAnkle.getPosition().x) < (previewView.getWidth() / 3) && (translateX(rightAnkle.getPosition().x) > (previewView.getWidth()*2 / 3))){
                                            poseframe1.setVisibility(View.VISIBLE);
                                            poseframe2.setVisibility(View.INVISIBLE);
                                            poseframe3.setVisibility(View.INVISIBLE);
                                            poseframe4.setVisibility(View.INVISIBLE);
                                            pose1 = true;
                                            if(pose2){
                                                pose2 = false;
                                            }
                                        }
                                    }


                                    // Burpee: pose2 is the low position (wrists below the shoulder
                                    // line and the left shoulder below 7/10 of the height), and
                                    // pose1 is the reach-up position (wrists above the shoulder
                                    // and the left wrist above h/5). A repetition is counted on up
                                    // to down.
                                    if(exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_Burpees)
                                    {
                                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 8, previewView.getHeight() * 7 / 10, previewView.getWidth() * 3 / 4, previewView.getHeight() * 3 / 10 - (previewView.getHeight() / 9)));
                                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 4, previewView.getHeight() / 8, previewView.getWidth() / 2, previewView.getHeight() * 7 / 8 - (previewView.getHeight() / 9)));
                                        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(leftWrist.getPosition().x), (int) translateY(leftWrist.getPosition().y), 40, 40)); //手
                                        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(rightWrist.getPosition().x), (int) translateY(rightWrist.getPosition().y), 40, 40));
                                        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(leftShoulder.getPosition().x), (int) translateY(leftShoulder.getPosition().y), 40, 40)); //肩膀
                                        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(rightShoulder.getPosition().x), (int) translateY(rightShoulder.getPosition().y), 40, 40));
                                        mark1_left.setVisibility(View.VISIBLE);
                                        mark2_left.setVisibility(View.VISIBLE);
                                        mark1_right.setVisibility(View.VISIBLE);
                                        mark2_right.setVisibility(View.VISIBLE);
                                        // The right wrist is compared with the left wrist rather
                                        // than with a shoulder, so it must be even lower than the
                                        // left wrist.
                                        if ((translateY(leftWrist.getPosition().y) > (translateY(leftShoulder.getPosition().y))) && (translateY(rightWrist.getPosition().y)) > translateY(leftWrist.getPosition().y) && translateY(leftShoulder.getPosition().y) > previewView.getHeight() * 7 / 10)
                                        {
                                            pose2 = true;
                                            poseframe1.setVisibility(View.INVISIBLE);
                                            poseframe2.setVisibility(View.VISIBLE);
                                            if (pose1) {
                                                pose1 = false;
                                                finishTimes++;
                                            }
                                        }

                                        // Example on a 1920-high preview: the left wrist must be
                                        // above y 384 and the right wrist higher still.
                                        if ((translateY(leftWrist.getPosition().y)) < (translateY(leftShoulder.getPosition().y)) && (translateY(rightWrist.getPosition().y)) < translateY(leftWrist.getPosition().y) && translateY(leftWrist.getPosition().y) < previewView.getHeight() / 5) {
                                            pose1 = true;
                                            poseframe2.setVisibility(View.INVISIBLE);
                                            poseframe1.setVisibility(View.VISIBLE);
                                            if (pose2) {
                                                pose2 = false;

                                            }
                                        }
                                    }
                                }

                                // Runs on every frame with landmarks, including during
                                // calibration, so finishing is detected on the first such frame
                                // after a limit is reached.
                                showUserFinishInfo(finishTimes);
                            }
                        })
                .addOnFailureListener( e -> {});
    }

    /**
     * Updates the counter and ends the session once. Type 86 ends when the seconds reach 0 and
     * reports the repetitions; other types end when the remaining repetitions reach 0 and report
     * the seconds used. Both cases stop the timer, clear isStart, show the dialog and upload.
     */
    private void showUserFinishInfo(int finishTimes) {
        // In this mode countDur starts at 61 and only triggerTimer lowers it, so the end condition
        // cannot fire before counting begins and timer2 already exists.
        if(myMissionInfo.getType()==86){
            runOnUiThread(new Runnable() {   //show
                @Override
                public void run() {
                    showCount.setText(Integer.toString(finishTimes));
                    // countDur is clamped at 0 by the timer, so this fires when the countdown
                    // reaches 0.
                    if(countDur < 1){
                        // isFinished keeps later frames from showing the dialog again or posting a
                        // second upload.
                        if (!isFinished){
                            isFinished = !isFinished;
                            timer2.cancel();
                            isStart = false;
                            Dialog_showText("挑戰結束", finishTimes);
                            //上傳實戰至後台
                            API_insertmissioninfodetail(finishTimes);
                        }
                    }
                }
            });
        }else{
            // Example: with a target of 20 and 7 repetitions done, 13 is shown; the session ends
            // on the frame that brings this to 0.
            int restTimes =missionTargettime-finishTimes;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCount.setText(Integer.toString(restTimes));
                    // finishTimes grows only while isStart is set, and isStart is cleared here, so
                    // the count does not keep moving after this point.
                    if(restTimes==0){
                        if (!isFinished){
                            timer2.cancel();
                            isFinished = !isFinished;
                            isStart = false;
                            // For this mode the dialog reports the elapsed seconds in countDur,
                            // not the repetition count.
                            Dialog_showText("挑戰結束", countDur);
                            //上傳實戰至後台
                            API_insertmissioninfodetail(finishTimes);
                        }
                    }
                }
            });
        }

    }
    /**
     * Starts the one-second session clock that counts down for type 86 and up for type 72. The
     * first tick runs at once, so type 86 shows 60 and type 72 shows 1 immediately.
     */
    final void triggerTimer()   //顯示frame中間的timer
    {
        timer2 = new Timer();
        // A fixed rate keeps ticks about one second apart; each update is posted to the UI thread
        // because countDur and tvsec are also used by the frame callbacks there.
        timer2.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CameraActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Starting from 61, the tick at 0 s shows 60 and the tick at 60 s shows 0,
                        // which showUserFinishInfo treats as the end.
                        if( myMissionInfo.getType()==86){
                            countDur--;
                            // Clamps at 0 so the display never goes negative while the tick and
                            // the finish check on the next frame are out of step.
                            if(countDur<0){
                                countDur =0;
                            }
                            tvsec.setText(Integer.toString(countDur));

                        }
                        // Type 72 counts up without limit until showUserFinishInfo cancels timer2.
                        if(myMissionInfo.getType()==72){
                            countDur++;
                            tvsec.setText(Integer.toString(countDur));

                        }
                    }
                });
            }
        }, 0, 1000);   //每1秒為一次
    }
    /**
     * Shows a result dialog that can only be closed with its button, which also closes the
     * activity. The number is read as a repetition count for type 86 and as seconds otherwise,
     * matching what the two callers pass.
     */
    private void Dialog_showText(String str,int second){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button btnConfirm2 = dialog.findViewById(R.id.button2);    //dialog uses the botton2
        TextView btnConfirm = dialog.findViewById(R.id.content);
        TextView btnConfirm3 = dialog.findViewById(R.id.desc);
        btnConfirm.setText(str);
        // The text reads as "completed N moves" for type 86 and "spent N seconds to finish the
        // mission" otherwise.
        if( myMissionInfo.getType()==86){
            btnConfirm3.setText("您完成"+second+"次動作");
        }else{
            btnConfirm3.setText("您花費了"+second+"秒鐘完成任務");
        }
        btnConfirm2.setText(R.string.btn_confirm);
        // Finishing the activity here ends the session screen together with the dialog.
        btnConfirm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.cancel();
            }
        });
        // Consuming the back key, together with the outside-touch setting below, means the confirm
        // button is the only way out of the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true; // keycode_back等同屏蔽
                    default:
                        return false;
                }
            }
        });

        // Touches outside the dialog are ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Builds FrameLayout parameters that place a guide box at an absolute pixel offset and size
     * inside the preview's frame; the margins and size are used as given.
     */
    private ViewGroup.LayoutParams resizeViewforCircleForFrame( int leftMargin,int topMargin,int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.width = width;
        params.height = height;
        return params;
    }

    /**
     * Builds marker parameters scaled to the preview: w and h are multiplied by previewWidth /
     * 720. Example: on a 1080-wide preview a 40 marker becomes 60 px, and for a landmark at (500,
     * 900) the margins are 440 and 840, so the marker's bottom-right corner sits on the point.
     */
    private ViewGroup.LayoutParams resizeViewforCircle(int left, int top,int w, int h) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The ratio is computed from the current preview width, so markers resize with the view.
        Double pX = (double)previewView.getWidth()/frameW;

        Double pY = (double)previewView.getHeight() ;

        // Both sides use the width ratio, which keeps the marker square.
        params.width = (int)(w*pX);
        params.height = (int)(h*pX);
        // Subtracting the full size, not half of it, places the marker up and to the left of the
        // landmark.
        params.leftMargin = left-params.width;
        params.topMargin = top-params.height;

        return params;
    }

    /**
     * Computes the scale and crop offset that map detector coordinates onto the preview, filling
     * the view and cropping the excess. Image width and height are swapped in the aspect ratio, so
     * the frame is treated as rotated a quarter turn relative to the preview.
     */
    private void calucate(ImageProxy imageProxy){
        float previewAspectRatio = (float) previewView.getWidth() / previewView.getHeight();
        // Example: a 640x480 frame gives 480/640 = 0.75 as the upright width-to-height ratio.
        float imageAspectRatio = (float) imageProxy.getHeight() / imageProxy.getWidth();
        imageHeight = imageProxy.getHeight();
        imageWidth = imageProxy.getWidth();
        // If the preview is relatively wider than the image, width decides the scale and the extra
        // height is split top and bottom; otherwise height decides the scale and the extra width
        // is split left and right.
        if (previewAspectRatio > imageAspectRatio) {
            scaleFactor = (float) previewView.getWidth() / imageProxy.getHeight();
            postScaleHeightOffset = ((float) previewView.getWidth() / imageAspectRatio - previewView.getHeight()) / 2;
        } else {
            // Example: preview 1080x1920 (ratio 0.5625) with a 640x480 frame takes this branch, so
            // the scale is 1920/640 = 3.0 and the width offset is (1920*0.75 - 1080)/2 = 180.
            scaleFactor = (float) previewView.getHeight() / imageProxy.getWidth();
            postScaleWidthOffset = ((float) previewView.getHeight() * imageAspectRatio - previewView.getWidth()) / 2;
        }
    }
    /**
     * Scales and crops x, then mirrors it across the preview width to match the front camera
     * preview. With scale 3.0, offset 180 and a 1080-wide preview, x = 100 maps to 1080 - (300 -
     * 180) = 960.
     */
    private float translateX(float x){
        return previewView.getWidth()- (x *scaleFactor - postScaleWidthOffset);
    }
    /**
     * Only scales and crops; vertical orientation needs no mirroring. With scale 3.0 and no height
     * offset, y = 300 maps to 900.
     */
    private float translateY(float y){
        return y *scaleFactor - postScaleHeightOffset;
    }

    /**
     * Posts the session result on a new thread so that the network call stays off the main thread.
     * Calories are the per-repetition kcal times finishTimes, and the duration argument is the
     * repetition count for type 86 and the elapsed seconds otherwise.
     */
    private void API_insertmissioninfodetail(int finishTimes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String API_URL = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                // Example: kcal 0.5 and 20 repetitions give 10.0, which is narrowed to float for
                // the detail.
                double mk = kcal*finishTimes;
                if( myMissionInfo.getType()==86){
                    missionInfoDetail.setPoseDetectionData_With_DUR(exercisetype, (float) mk, finishTimes);
                }else{
                    missionInfoDetail.setPoseDetectionData_With_DUR(exercisetype, (float) mk, countDur);
                }
                // The request body is a JSON object with the stored login token and the serialized
                // detail object.
                Map<String, Object> map = new HashMap<>();
                map.put("token",getToken());
                map.put("missionInfoDetail",missionInfoDetail);
                String json = gson.toJson(map);
                try {
                    // Any failure in the request, the JSON parse or a missing "isSuccess" field is
                    // caught and only printed, so the user sees no difference.
                    String returnValue=HttpUtile.getHtmlByPost(API_URL, json);
                    JSONObject jsObject = new JSONObject(returnValue);
                    jsObject.getBoolean("isSuccess");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Reads the token from the private "loc_data" preferences; it returns null if nothing was
     * stored, and that null is sent in the request.
     */
    private String getToken() {
        SharedPreferences pref = getSharedPreferences("loc_data", MODE_PRIVATE);
        String token = pref.getString("token",null);
        return token;
    }

}
