/*
 * Runs a camera-based exercise session that counts repetitions from front-camera pose landmarks
 * and uploads the result. onCreate reads the mission from the intent extras, findview wires the
 * views and creates the camera provider future and pose detector, and bindImageAnalysis then sends
 * each camera frame through imageProcess on the main thread. Each frame first drives a
 * body-calibration step; once the eyes and ankles sit inside the guide box, a countdown runs,
 * after which isStart turns on per-exercise counting and triggerTimer ticks countDur once a
 * second. Counting uses a two-flag latch (pose1, pose2) per exercise, and showUserFinishInfo ends
 * the session with a dialog and an upload once its time or target condition holds. calucate,
 * translateX and translateY map image coordinates onto the preview, and the two resize helpers
 * turn those points and preview fractions into FrameLayout margins.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Mutable fields here are read and written on the main thread: the analyzer runs on the main
 * executor, ML Kit success listeners added without an executor run there too, and both timers post
 * their work through runOnUiThread.
 */
public class CameraActivity extends BaseActivity  {
    private PreviewView previewView;
    private PoseDetector poseDetector;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private TextView showCount;
    private ImageView poseframe1, poseframe2, poseframe3, poseframe4;
    /**
     * timer drives the calibration countdown and timer2 the session clock; both stay null until
     * their phase starts, which is why onDestroy checks them before cancelling.
     */
    private Timer timer, timer2;
    private TextView tvsec;
    private TextView showinitCountDown;
    private ImageView initbody;
    /**
     * Small markers placed on whichever landmarks the current phase or exercise tracks, so each
     * marker follows different body points in different exercises.
     */
    private ImageView mark1_left, mark1_right, mark2_left, mark2_right;
    private SoundPool soundPool;
    private int soundID;
    private int imageWidth = 0, imageHeight = 0; // size of the last analyzed image
    /**
     * Set by calucate: image pixels are multiplied by scaleFactor, then the matching offset
     * removes the part of the scaled image cropped off the preview on one axis.
     */
    private float scaleFactor;
    private float postScaleWidthOffset = 0;
    private float postScaleHeightOffset = 0;
    /**
     * Shown and then decremented once per countdown tick; the countdown ends when it drops below
     * -1.
     */
    private int intiCountSec = 5;
    /**
     * Number of repetitions the session must reach when the mission type is not 86; replaced by
     * the "target" extra in onCreate.
     */
    private int missionTargettime = 20;
    /**
     * pose1 and pose2 form a latch: each exercise sets one flag when its first position is seen
     * and counts a repetition only when the other position follows while that flag is set.
     */
    private boolean pose1 = false, pose2 = false, pose3 = false, pose4 = false;
    private int exercisetype = 0;
    /**
     * Reference width for marker sizes: resizeViewforCircle scales its size arguments by
     * previewWidth / frameW, so on a 1080-pixel-wide preview a 40 becomes 60.
     */
    private int frameW = 720;
    /**
     * Read from the "kcal" extra and multiplied by finishTimes when the result is uploaded.
     */
    private double kcal = 0;
    private int frameH = 1280;
    private MyMissionInfo myMissionInfo = null;
    /**
     * Stays true until the first frame in which the body fits the guide box; after that,
     * calibration code is skipped for the rest of the activity.
     */
    private boolean isInitUserCaliration = true;
    /**
     * Gates all repetition counting; set when the countdown ends and cleared when the session
     * finishes.
     */
    private boolean isStart = false;
    /**
     * Repetitions counted so far; only the latch transitions in imageProcess increment it.
     */
    private int finishTimes = 0;
    /**
     * Ensures the finish branch in showUserFinishInfo (timer stop, dialog, upload) runs at most
     * once even though it is checked on every frame.
     */
    private boolean isFinished = false;
    /**
     * Boxing state for the left target: 0 idle, 1 left wrist inside, 2 left wrist has left;
     * poseStatus2 does the same for the right target.
     */
    private int poseStatus = 0;
    private int poseStatus2 = 0;
    /**
     * Session clock in seconds; for mission type 72 it counts up from 0, for type 86 it counts
     * down from 61, and for any other type triggerTimer leaves it unchanged.
     */
    private int countDur = 0;
    /**
     * The same Gson instance parses the "data" extra and serialises the upload body, so both use
     * this date pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Last finishTimes value seen by showUserFinishInfo; a difference from it triggers the beep.
     */
    private int lasttime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findview must run before the camera listener is attached because it creates
        // cameraProviderFuture and poseDetector, which the listener and analyzer use.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);
        getSupportActionBar().hide();
        Bundle bundle = this.getIntent().getExtras();
        // The extras "type", "kcal", "target" and "data" are all read here; "data" is JSON for a
        // MyMissionInfo, whose type decides how counting ends.
        exercisetype = bundle.getInt("type");
        kcal = bundle.getDouble("kcal");
        missionTargettime = bundle.getInt("target");
        String data = bundle.getString("data");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);

        findview();

        // The camera is bound once the provider future completes; the listener runs on the main
        // executor, so bindImageAnalysis touches previewView on the UI thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindImageAnalysis(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));

        // Type 72 starts the clock at 0 and shows the remaining repetition target; every other
        // type starts at 61 with a count of 0, and with the first timer tick at time 0 a type 86
        // session shows 60 first.
        if (myMissionInfo.getType() == 72) {
            countDur = 0;
            tvsec.setText(countDur + "");
            showCount.setText(Integer.toString(missionTargettime));
            tvsec.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
        } else {
            countDur = 61;
            tvsec.setText(countDur + "");
            tvsec.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 110);
            showCount.setText(Integer.toString(0));
        }

        // One stream at a time, so a new beep can cut off one still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        soundID = soundPool.load(this, R.raw.sound, 1);

        //螢幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void sound() {
        // Plays the loaded sound at full volume on both channels, with no loop and normal rate.
        soundPool.play(soundID,1,1,0,0,1);
    }

    @Override
    protected void onDestroy() {
        // Timers are cancelled so their tasks stop posting UI work, and the pool and detector are
        // released; the camera itself is unbound by the lifecycle it was bound to.
        super.onDestroy();
        if(timer!= null) timer.cancel();
        if(timer2!= null) timer2.cancel();
        soundPool.release();
        poseDetector.close();

    }



    /**
     * Looks up every view, styles the counters with the asset font, hides the session clock until
     * the countdown ends, and creates the camera provider future and a stream-mode pose detector.
     */
    private void findview() {
        Button btncancel = findViewById(R.id.btncancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the activity directly; the session result is neither shown nor
                // uploaded.
                finish();
            }
        });

        showCount = findViewById(R.id.tvCount);
        showinitCountDown = findViewById(R.id.init_countdown);
        showCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 70);

        tvsec = findViewById(R.id.tvsec);
        // Kept invisible during calibration and countdown; the countdown's last tick makes it
        // visible.
        tvsec.setVisibility(View.INVISIBLE);

        String fontPath = "fonts/trade.ttf";
        Typeface font = Typeface.createFromAsset(getAssets(), fontPath);
        tvsec.setTypeface(font);

        showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        showinitCountDown.setText("身體定位！！\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
        showinitCountDown.setTypeface(font);
        showCount.setTypeface(font);

        poseframe1 = findViewById(R.id.poseframe1);
        poseframe2 = findViewById(R.id.poseframe2);
        poseframe3 = findViewById(R.id.poseframe3);
        poseframe4 = findViewById(R.id.poseframe4);
        initbody = findViewById(R.id.initbody);
        mark1_left = findViewById(R.id.mark1_left);
        mark2_left = findViewById(R.id.mark2_left);
        mark1_right = findViewById(R.id.mark1_right);
        mark2_right = findViewById(R.id.mark2_right);

        previewView = findViewById(R.id.previewView);

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // Stream mode suits consecutive camera frames, as opposed to independent single images.
        poseDetector = PoseDetection.getClient(
                new PoseDetectorOptions.Builder()
                        .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                        .build()
        );
    }

    /**
     * Binds a front-camera preview and an analysis use case to this activity's lifecycle, routing
     * each analysis frame into imageProcess.
     */
    private void bindImageAnalysis(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build();

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, so slow
        // detection lowers the frame rate instead of building a queue.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy imageProxy) {

                // The mapping is recomputed only when the frame size changes; the fields start at
                // 0, so the first frame always computes it.
                if (imageHeight != imageProxy.getHeight() || imageWidth != imageProxy.getWidth()) {
                    calucate(imageProxy);
                }

                // The frame must stay open until detection finishes and must then be closed, or
                // CameraX stops delivering new frames to the analyzer.
                imageProcess(imageProxy)
                        .addOnCompleteListener(task -> imageProxy.close());
            }
        });
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }

    /**
     * Runs pose detection on one frame and, on success, applies the calibration step, the counting
     * rules for the current exercise type, and the finish check; the returned task lets the caller
     * close the frame afterwards.
     */
    public Task<Pose> imageProcess(ImageProxy imageProxy) {
        // Passing the rotation lets ML Kit return landmark coordinates in the upright image, which
        // calucate and the translate helpers assume.
        InputImage image = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

        Task<Pose> poseDetectionTask = poseDetector.process(image)
            .addOnSuccessListener(pose -> {

                //顯示keypoint
                if(pose.getAllPoseLandmarks().isEmpty()){
                    // Frames with no detected person change no state and skip showUserFinishInfo.
                    return;
                }

                PoseLandmark poseLeftEye = pose.getPoseLandmark(PoseLandmark.LEFT_EYE);                //0
                PoseLandmark poseRightEye = pose.getPoseLandmark(PoseLandmark.RIGHT_EYE);              //1
                PoseLandmark poseLeftWrist = pose.getPoseLandmark(PoseLandmark.LEFT_WRIST);            //2
                PoseLandmark poseRightWrist = pose.getPoseLandmark(PoseLandmark.RIGHT_WRIST);          //3
                PoseLandmark poseLeftShoulder = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER);      //4
                PoseLandmark poseRightShoulder = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER);    //5
                PoseLandmark poseLeftKnee = pose.getPoseLandmark(PoseLandmark.LEFT_KNEE);              //6
                PoseLandmark poseRightKnee = pose.getPoseLandmark(PoseLandmark.RIGHT_KNEE);            //7
                PoseLandmark poseLeftElbow = pose.getPoseLandmark(PoseLandmark.LEFT_ELBOW);            //8
                PoseLandmark poseRightElbow = pose.getPoseLandmark(PoseLandmark.RIGHT_ELBOW);          //9
                PoseLandmark poseLeftAnkle = pose.getPoseLandmark(PoseLandmark.LEFT_ANKLE);            //10
                PoseLandmark poseRightAnkle = pose.getPoseLandmark(PoseLandmark.RIGHT_ANKLE);          //11

                if(isInitUserCaliration) {
                    // During calibration the markers follow the eyes and ankles, and initbody
                    // shows the guide box covering the middle two thirds of the width from one
                    // seventh of the height down.
                    poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, 0, 0, 0));

                    mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftEye.getPosition().x), (int) translateY(poseLeftEye.getPosition().y), 40, 40));
                    mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightEye.getPosition().x), (int) translateY(poseRightEye.getPosition().y), 40, 40));
                    mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftAnkle.getPosition().x), (int) translateY(poseLeftAnkle.getPosition().y), 40, 40));
                    mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightAnkle.getPosition().x), (int) translateY(poseRightAnkle.getPosition().y), 40, 40));

                    poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, 0, 0, 0));
                    initbody.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 6, previewView.getHeight() / 7, previewView.getWidth() * 2 / 3, previewView.getHeight() * 6 / 8));

                    initbody.setVisibility(View.VISIBLE);
                    mark1_left.setVisibility(View.VISIBLE);
                    mark1_right.setVisibility(View.VISIBLE);
                    mark2_left.setVisibility(View.VISIBLE);
                    mark2_right.setVisibility(View.VISIBLE);
                    poseframe1.setVisibility(View.VISIBLE);

                    // The body fits when both eyes and both ankles fall in the middle third
                    // horizontally, eyes below H/4 and above H/4 + W/6, and ankles around 8H/11;
                    // on a 1080x1920 preview that means x between 360 and 720, eye y between 480
                    // and 660, and ankle y from 1396 up to 1666.
                    if((int) translateX(poseLeftEye.getPosition().x) > previewView.getWidth()/3  && (int) translateX(poseRightEye.getPosition().x) < previewView.getWidth()*2/3
                    && (int) translateY(poseRightEye.getPosition().y) > previewView.getHeight()/4 && (int) translateY(poseLeftEye.getPosition().y) > previewView.getHeight()/4 && (int) translateY(poseLeftEye.getPosition().y) < previewView.getHeight()/4 + previewView.getWidth()/6
                    && (int) translateX(poseLeftAnkle.getPosition().x) > previewView.getWidth()/3  && (int) translateX(poseRightAnkle.getPosition().x) < previewView.getWidth()*2/3
                    && (int) translateY(poseRightAnkle.getPosition().y)> previewView.getHeight()*8/11 && (int)translateY(poseLeftAnkle.getPosition().y) < previewView.getHeight()*8/11 + previewView.getWidth()/4) {
                        showinitCountDown.setText(" ");
                        showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, 0, 0, 0));
                        poseframe2.setVisibility(View.GONE);
                        mark1_left.setVisibility(View.GONE);
                        mark1_right.setVisibility(View.GONE);
                        initbody.setVisibility(View.GONE);
                        showinitCountDown.setVisibility(View.VISIBLE);

                        // The task first fires immediately and then once a second, showing 5, 4,
                        // 3, 2, 1, 0 and -1; on the tick that shows -1 the counter reaches -2, the
                        // countdown ends and the session clock starts, about six seconds after
                        // calibration.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() { runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showinitCountDown.setText(Integer.toString(intiCountSec));
                                    intiCountSec--;
                                    if(intiCountSec < -1) {
                                        timer.cancel();
                                        showinitCountDown.setVisibility(View.GONE);
                                        isStart = true;
                                        tvsec.setVisibility(View.VISIBLE);
                                        triggerTimer();
                                    }

                                }
                            });

                            }
                        }, 0, 1000);
                        // Clearing the flag here stops later frames from starting a second
                        // countdown timer.
                        isInitUserCaliration = false;
                    }
                }
                
                // In every exercise, screen y grows downward and translateX mirrors the image, so
                // the left landmarks appear toward the right of the preview.
                if(isStart) {

                    /*深蹲*/

                    if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_SQUAT) {
                        // Targets: frame1 is the lower box starting at 4H/9 and frame2 the upper
                        // box from H/4; the one shown is the position the user should move to
                        // next.
                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 4, previewView.getHeight() * 4 / 9, previewView.getWidth() / 2, previewView.getHeight() / 5));
                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 4, previewView.getHeight() / 4, previewView.getWidth() / 2, previewView.getHeight() / 6));
                        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftEye.getPosition().x), (int) translateY(poseLeftEye.getPosition().y), 40, 40));
                        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightEye.getPosition().x), (int) translateY(poseRightEye.getPosition().y), 40, 40));
                        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftShoulder.getPosition().x), (int) translateY(poseLeftShoulder.getPosition().y), 40, 40));
                        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightShoulder.getPosition().x), (int) translateY(poseRightShoulder.getPosition().y), 40, 40));

                        mark1_left.setVisibility(View.VISIBLE);
                        mark2_left.setVisibility(View.VISIBLE);
                        mark1_right.setVisibility(View.VISIBLE);
                        mark2_right.setVisibility(View.VISIBLE);


                        // Standing position: eyes in the middle half horizontally and both
                        // shoulders above 5H/12; on a 1920-high preview that is y below 800, and
                        // it counts a squat if the low position was seen first.
                        if ((translateX(poseLeftEye.getPosition().x) > previewView.getWidth() / 4 && translateX(poseRightEye.getPosition().x) < previewView.getWidth() * 3 / 4) && translateY(poseRightShoulder.getPosition().y) < previewView.getHeight() * 5 / 12 && translateY(poseLeftShoulder.getPosition().y) < previewView.getHeight() * 5 / 12) {
                            pose2 = true;
                            poseframe1.setVisibility(View.VISIBLE);
                            poseframe2.setVisibility(View.INVISIBLE);
                            if (pose1) {
                                pose1 = false;
                                finishTimes++;
                            }
                        }

                        // Low position: both eyes below 4H/9, which is 853 on a 1920-high preview;
                        // it arms pose1 so the next standing position counts.
                        if ( translateY(poseLeftEye.getPosition().y) > previewView.getHeight() * 4 / 9 && translateY(poseRightEye.getPosition().y) > previewView.getHeight() * 4 / 9) {
                            pose1 = true;
                            poseframe2.setVisibility(View.VISIBLE);
                            poseframe1.setVisibility(View.INVISIBLE);
                            if (pose2) {
                                pose2 = false;
                            }
                        }
                    }

                    /*滑冰跳*/
                    if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_SkaterHops) {
                        // Two side targets covering the left and right thirds of the preview from
                        // H/8 downward.
                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight() / 8, previewView.getWidth() / 3, (previewView.getHeight() * 7 / 8) - previewView.getHeight() / 9));
                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() * 2 / 3, previewView.getHeight() / 8, previewView.getWidth() / 3, (previewView.getHeight() * 7 / 8) - previewView.getHeight() / 9));
                        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftEye.getPosition().x), (int) translateY(poseLeftEye.getPosition().y), 40, 40));
                        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightEye.getPosition().x), (int) translateY(poseRightEye.getPosition().y), 40, 40));
                        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftKnee.getPosition().x), (int) translateY(poseLeftKnee.getPosition().y), 40, 40));
                        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightKnee.getPosition().x), (int) translateY(poseRightKnee.getPosition().y), 40, 40));

                        mark1_left.setVisibility(View.VISIBLE);
                        mark2_left.setVisibility(View.VISIBLE);
                        mark1_right.setVisibility(View.VISIBLE);
                        mark2_right.setVisibility(View.VISIBLE);

                        // All three left-side landmarks in the right third of the screen; reaching
                        // this after the opposite side counts one hop, so a left-right cycle gives
                        // one repetition.
                        if (
                                translateX(poseLeftEye.getPosition().x) > previewView.getWidth() * 2 / 3 && translateX(poseLeftShoulder.getPosition().x) > previewView.getWidth() * 2 / 3 && translateX(poseLeftKnee.getPosition().x) > previewView.getWidth() * 2 / 3
                        ) {
                            pose2 = true;
                            poseframe1.setVisibility(View.VISIBLE);
                            poseframe2.setVisibility(View.INVISIBLE);
                            if (pose1) {
                                pose1 = false;
                                finishTimes++;
                            }
                        }

                        // All three right-side landmarks in the left third arm the latch for the
                        // next hop to the other side.
                        if (
                                translateX(poseRightEye.getPosition().x) < previewView.getWidth() / 3 && translateX(poseRightShoulder.getPosition().x) < previewView.getWidth() / 3 && translateX(poseRightKnee.getPosition().x) < previewView.getWidth() / 3
                        ) {
                            pose1 = true;
                            poseframe2.setVisibility(View.VISIBLE);
                            poseframe1.setVisibility(View.INVISIBLE);
                            if (pose2) {
                                pose2 = false;
                            }
                        }
                    }

                    /*站姿側捲腹*/
                    if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_StandingObliqueCrunches) {
                        // Side targets covering the band between 2H/5 and 3H/5 on the left and
                        // right edges.
                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight() * 2 / 5, previewView.getWidth() / 3, (previewView.getHeight() / 5)));
                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() * 2 / 3, previewView.getHeight() * 2 / 5, previewView.getWidth() / 3, (previewView.getHeight() / 5)));
                        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftElbow.getPosition().x), (int) translateY(poseLeftElbow.getPosition().y), 40, 40));
                        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightElbow.getPosition().x), (int) translateY(poseRightElbow.getPosition().y), 40, 40));
                        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftKnee.getPosition().x), (int) translateY(poseLeftKnee.getPosition().y), 40, 40));
                        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightKnee.getPosition().x), (int) translateY(poseRightKnee.getPosition().y), 40, 40));

                        mark1_left.setVisibility(View.VISIBLE);
                        mark2_left.setVisibility(View.VISIBLE);
                        mark1_right.setVisibility(View.VISIBLE);
                        mark2_right.setVisibility(View.VISIBLE);

                        // One crunch side: right knee above the 3H/5 line, right elbow below 2H/5,
                        // left elbow above 2H/5, left knee below 3H/5; the opposite arrangement
                        // below arms the latch, so each pair of sides counts once.
                        if (translateY(poseRightKnee.getPosition().y) < previewView.getHeight() * 3 / 5 && translateY(poseRightElbow.getPosition().y) > previewView.getHeight() * 2 / 5
                                && translateY(poseLeftElbow.getPosition().y) < previewView.getHeight() * 2 / 5 && translateY(poseLeftKnee.getPosition().y) > previewView.getHeight() * 3 / 5) {
                            pose2 = true;
                            poseframe1.setVisibility(View.VISIBLE);
                            poseframe2.setVisibility(View.INVISIBLE);
                            if (pose1) {
                                pose1 = false;
                                finishTimes++;
                            }
                        }

                        if (translateY(poseRightKnee.getPosition().y) > previewView.getHeight() * 3 / 5 && translateY(poseRightElbow.getPosition().y) < previewView.getHeight() * 2 / 5
                                && translateY(poseLeftElbow.getPosition().y) > previewView.getHeight() * 2 / 5 && translateY(poseLeftKnee.getPosition().y) < previewView.getHeight() * 3 / 5) {
                            pose1 = true;
                            poseframe2.setVisibility(View.VISIBLE);
                            poseframe1.setVisibility(View.INVISIBLE);
                            if (pose2) {
                                pose2 = false;
                            }
                        }
                    }

                    /*拳擊*/
                    if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_BOXING) {
                        // Both boxing targets are squares of side H/6 at the screen edges,
                        // measured from the height on both axes; on a 1080x1920 preview they are
                        // 320 pixels wide.
                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight() / 5, previewView.getHeight() / 6, previewView.getHeight() / 6));
                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() - previewView.getHeight() / 6, previewView.getHeight() / 6, previewView.getHeight() / 6, previewView.getHeight() / 6));
                        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftWrist.getPosition().x), (int) translateY(poseLeftWrist.getPosition().y), 40, 40));
                        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightWrist.getPosition().x), (int) translateY(poseRightWrist.getPosition().y), 40, 40));

                        mark1_left.setVisibility(View.VISIBLE);
                        mark1_right.setVisibility(View.VISIBLE);

                        // left wrist enters the left target, then leaves it
                        if(translateX(poseLeftWrist.getPosition().x) < previewView.getHeight()/6 && translateY(poseLeftWrist.getPosition().y) > previewView.getHeight()/4 && translateY(poseLeftWrist.getPosition().y) < previewView.getHeight()*11/30) {
                            if(poseStatus == 0) {
                                poseStatus = 1;
                            }

                        } else {
                            if(poseStatus == 1) { poseStatus = 2; }
                        }

                        // After the left wrist has entered and left, the right wrist in the same
                        // zone completes the left-target sequence; it counts a punch only if the
                        // right-target sequence finished before it.
                        if(translateX(poseRightWrist.getPosition().x) < previewView.getHeight()/6 && translateY(poseRightWrist.getPosition().y) > previewView.getHeight()/4 && translateY(poseRightWrist.getPosition().y) < previewView.getHeight()*11/30) {
                            if(poseStatus == 2){
                                poseStatus = 0;
                                pose2 = true;
                                poseframe2.setVisibility(View.VISIBLE);
                                poseframe1.setVisibility(View.INVISIBLE);
                                if (pose1) {
                                    pose1 = false;
                                    finishTimes++;
                                }
                            }
                        }

                        // Right zone mirrors the left: x beyond the width minus H/6, same vertical
                        // band, tracked in poseStatus2.
                        if( translateX(poseLeftWrist.getPosition().x) > previewView.getWidth() - previewView.getHeight()/6 && translateY(poseLeftWrist.getPosition().y) > previewView.getHeight()/4 && translateY(poseLeftWrist.getPosition().y) < previewView.getHeight()*11/30) {

                            if(poseStatus2 == 0) {
                                poseStatus2 = 1;
                            }

                        } else {
                            if(poseStatus2 == 1) {
                                poseStatus2 = 2;
                            }
                        }

                        // Completing the right-target sequence sets pose1 and counts if the
                        // left-target sequence finished before it, so here both sequences count
                        // and each alternation adds one.
                        if( translateX(poseRightWrist.getPosition().x) > previewView.getWidth() - previewView.getHeight()/6 && translateY(poseRightWrist.getPosition().y) > previewView.getHeight()/4 && translateY(poseRightWrist.getPosition().y) < previewView.getHeight()*11/30) {
                            if(poseStatus2 == 2) {
                                poseStatus2 = 0;
                                pose1 = true;
                                poseframe2.setVisibility(View.INVISIBLE);
                                poseframe1.setVisibility(View.VISIBLE);
                                if (pose2) {
                                    pose2 = false;
                                    finishTimes++;
                                }
                            }
                        }
                    }

                    /*開合跳*/

                    if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_JUMPINGJACK) {

                        // frame1 is the central column for the closed position; frames 2, 3 and 4
                        // (top centre and the two bottom corners) mark hands up and feet apart for
                        // the open position.
                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 3, previewView.getHeight() / 4, previewView.getWidth() / 3, (previewView.getHeight() * 3 / 4) - previewView.getHeight() / 9));
                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 3, previewView.getHeight() / 9, previewView.getWidth() / 3, previewView.getHeight() / 6));
                        poseframe3.setLayoutParams(resizeViewforCircleForFrame(0, previewView.getHeight() * 7 / 10, previewView.getWidth() / 3, previewView.getHeight() / 5));
                        poseframe4.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() * 2 / 3, previewView.getHeight() * 7 / 10, previewView.getWidth() / 3, previewView.getHeight() / 5));

                        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftAnkle.getPosition().x), (int) translateY(poseLeftAnkle.getPosition().y), 40, 40));
                        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightAnkle.getPosition().x), (int) translateY(poseRightAnkle.getPosition().y), 40, 40));
                        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftWrist.getPosition().x), (int) translateY(poseLeftWrist.getPosition().y), 40, 40));
                        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightWrist.getPosition().x), (int) translateY(poseRightWrist.getPosition().y), 40, 40));

                        mark1_left.setVisibility(View.VISIBLE);
                        mark2_left.setVisibility(View.VISIBLE);
                        mark1_right.setVisibility(View.VISIBLE);
                        mark2_right.setVisibility(View.VISIBLE);

                        // Closed position: both wrists below the left shoulder and ankles inside
                        // the middle third; reaching it after the open position counts one jack.
                        // Both wrists are compared with the left shoulder only.
                        if (translateY(poseLeftWrist.getPosition().y) > translateY(poseLeftShoulder.getPosition().y) &&
                                translateY(poseRightWrist.getPosition().y) > translateY(poseLeftShoulder.getPosition().y) &&
                                translateX(poseLeftAnkle.getPosition().x) > previewView.getWidth() / 3 && translateX(poseRightAnkle.getPosition().x) < previewView.getWidth() * 2 / 3) {

                            pose2 = true;

                            poseframe1.setVisibility(View.INVISIBLE);
                            poseframe2.setVisibility(View.VISIBLE);
                            poseframe3.setVisibility(View.VISIBLE);
                            poseframe4.setVisibility(View.VISIBLE);

                            if (pose1) {
                                pose1 = false;
                                finishTimes++;
                            }
                        }

                        // Open position: wrists above the left shoulder and ankles outside the
                        // middle third arms the latch.
                        if (translateY(poseLeftWrist.getPosition().y) < translateY(poseLeftShoulder.getPosition().y) &&
                                translateY(poseRightWrist.getPosition().y) < translateY(poseLeftShoulder.getPosition().y) &&
                                translateX(poseLeftAnkle.getPosition().x) < previewView.getWidth() / 3 && translateX(poseRightAnkle.getPosition().x) > previewView.getWidth() * 2 / 3) {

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




                    /*波比跳*/
                    if (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_Burpees) {
                        // frame1 is a wide low box from 7H/10 for the floor position and frame2 a
                        // tall central box for the standing reach.
                        poseframe1.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 8, previewView.getHeight() * 7 / 10, previewView.getWidth() *3/ 4, (previewView.getHeight() * 3 / 10) - previewView.getHeight() / 9));
                        poseframe2.setLayoutParams(resizeViewforCircleForFrame(previewView.getWidth() / 4, previewView.getHeight() / 8, previewView.getWidth() /2, (previewView.getHeight() * 7 / 8) - previewView.getHeight() / 9));
                        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftWrist.getPosition().x), (int) translateY(poseLeftWrist.getPosition().y), 40, 40));
                        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightWrist.getPosition().x), (int) translateY(poseRightWrist.getPosition().y), 40, 40));
                        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(poseLeftShoulder.getPosition().x), (int) translateY(poseLeftShoulder.getPosition().y), 40, 40));
                        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(poseRightShoulder.getPosition().x), (int) translateY(poseRightShoulder.getPosition().y), 40, 40));

                        mark1_left.setVisibility(View.VISIBLE);
                        mark2_left.setVisibility(View.VISIBLE);
                        mark1_right.setVisibility(View.VISIBLE);
                        mark2_right.setVisibility(View.VISIBLE);

                        // Floor position: left wrist below the left shoulder, right wrist below
                        // the left wrist, and left shoulder under 7H/10 (1344 on a 1920-high
                        // preview); reaching it after the reach position counts one burpee.
                        if (translateY(poseLeftWrist.getPosition().y) > translateY(poseLeftShoulder.getPosition().y) &&
                                translateY(poseRightWrist.getPosition().y) > translateY(poseLeftWrist.getPosition().y) &&
                                translateY(poseLeftShoulder.getPosition().y) > previewView.getHeight() * 7 / 10) {

                            pose2 = true;

                            poseframe1.setVisibility(View.INVISIBLE);
                            poseframe2.setVisibility(View.VISIBLE);

                            if (pose1) {
                                pose1 = false;
                                finishTimes++;
                            }
                        }

                        // Reach position: left wrist above the left shoulder, right wrist above
                        // it, and left wrist within the top fifth of the preview.
                        if (translateY(poseLeftWrist.getPosition().y) < translateY(poseLeftShoulder.getPosition().y) &&
                                translateY(poseRightWrist.getPosition().y) < translateY(poseLeftWrist.getPosition().y) &&
                                translateY(poseLeftWrist.getPosition().y) < previewView.getHeight() / 5 ) {

                            poseframe2.setVisibility(View.INVISIBLE);
                            poseframe1.setVisibility(View.VISIBLE);
                            pose1 = true;
                            if (pose2) {
                                pose2 = false;
                            }

                        }
                    }
                }

                // Called on every frame with a person, including during calibration, so the
                // displayed count and the finish check refresh once per analysed frame.
                showUserFinishInfo(finishTimes);
            })
            .addOnFailureListener(e -> {

            });
        return poseDetectionTask;
    }

    /**
     * Beeps when the count has changed, then updates the counter and ends the session when its end
     * condition holds: for type 86 when the clock reaches 0, otherwise when the remaining
     * repetitions reach exactly 0.
     */
    private void showUserFinishInfo(int finishTimes) {

        // Comparing with lasttime beeps once per new repetition instead of once per frame.
        if(lasttime != finishTimes) {
            this.sound();
            lasttime = finishTimes;
        }

        // Type 86 shows repetitions done and ends on time; the dialog then reports the repetition
        // count.
        if( myMissionInfo.getType() == 86) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCount.setText(Integer.toString(finishTimes));
                    // The isFinished guard keeps later frames from repeating the dialog and
                    // upload; clearing isStart stops further counting.
                    if(countDur < 1 && !isFinished) {
                        isFinished = !isFinished;
                        timer2.cancel();
                        isStart = false;
                        Dialog_showText("挑戰結束", finishTimes);
                        API_insertmissioninfodetail(finishTimes);
                    }
                }
            });

        } else {
            // Other types show repetitions still needed; with a target of 20 and 5 done the
            // counter reads 15, and when it reads 0 the dialog reports the elapsed seconds in
            // countDur.
            int restTimes = missionTargettime - finishTimes;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCount.setText(Integer.toString(restTimes));
                    if (restTimes == 0 && !isFinished) {
                        timer2.cancel();
                        isFinished = !isFinished;
                        isStart = false;
                        Dialog_showText("挑戰結束", countDur);
                        API_insertmissioninfodetail(finishTimes);
                    }
                }
            });

        }
    }

    /**
     * Starts the once-a-second session clock; the first tick runs immediately, and each tick
     * changes countDur on the UI thread according to the mission type.
     */
    private void triggerTimer() {
        timer2 = new Timer();
        timer2.schedule(new TimerTask() {
            @Override
            public void run() { runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(myMissionInfo.getType() == 86) {
                        // Counts down and stops at 0, so showUserFinishInfo sees a value below 1
                        // once the 60 shown seconds run out.
                        countDur = countDur - 1;
                        if (countDur < 0) {
                            countDur = 0;
                        }
                        tvsec.setText(Integer.toString(countDur));
                    } if (myMissionInfo.getType() == 72) {
                        countDur = countDur + 1;
                        tvsec.setText(Integer.toString(countDur));
                    }

                }
            });

            }
        }, 0, 1000);

    }

    /**
     * Shows a modal result dialog whose description treats count as repetitions for type 86 and as
     * seconds otherwise; only its confirm button dismisses it, and it also closes the activity.
     */
    private void Dialog_showText(String alertText, int count) {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button btnConfirm = (Button) dialog.findViewById(R.id.button2);
        TextView content = (TextView) dialog.findViewById(R.id.content); // 标题文字
        TextView desc = (TextView) dialog.findViewById(R.id.desc);

        content.setText(alertText);
        if(myMissionInfo.getType() == 86) {
            desc.setText("您完成"+count+"次動作");
        } else {
            desc.setText("您花費了"+count+"秒鐘完成任務");
        }

        btnConfirm.setText(R.string.btn_confirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                dialog.cancel();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is consumed so the dialog cannot be dismissed without confirming.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds FrameLayout params that place a box with its top-left corner at the given margins and
     * the given pixel size, with no scaling.
     */
    private ViewGroup.LayoutParams resizeViewforCircleForFrame(int ml, int mt, int w, int h) {
        ViewGroup.MarginLayoutParams mlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.leftMargin = ml;
        mlp.topMargin = mt;
        mlp.width = w;
        mlp.height = h;
        return mlp;
    }

    /**
     * Builds params for a marker whose size x by y is scaled by previewWidth / frameW (used for
     * both dimensions) and whose bottom-right corner lands on the point (ml, mt).
     */
    private ViewGroup.LayoutParams resizeViewforCircle(int ml, int mt, int x, int y) {
        ViewGroup.MarginLayoutParams mlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        double ww = previewView.getWidth()/(double)frameW;
        double hh = previewView.getHeight()/(double)frameH;
        mlp.width = (int) (x * ww);
        mlp.height = (int) (y * ww);
        // Subtracting the size places the view to the upper left of the point; with a 60-pixel
        // marker at point (500, 800) the margins become 440 and 740.
        mlp.leftMargin = ml - mlp.width;
        mlp.topMargin = mt - mlp.height;
        return mlp;
    }

    /**
     * Works out how the rotated camera image fills the preview: the image height runs along the
     * preview width, the image is scaled to cover the preview, and the overflow on one axis is
     * split evenly as a cropping offset.
     */
    private void calucate(ImageProxy imageProxy) {
        float targetRatio = (float)previewView.getWidth()/(float)previewView.getHeight();
        float sourceRatio = (float)imageProxy.getHeight()/(float)imageProxy.getWidth();
        imageHeight = imageProxy.getHeight();
        imageWidth = imageProxy.getWidth();

        // A preview relatively wider than the image fits the width and crops vertically; otherwise
        // it fits the height and crops horizontally. For a 1080x1920 preview and a 640x480 frame,
        // 0.5625 is not above 0.75, so scaleFactor is 1920/640 = 3 and the width offset is (1920 *
        // 0.75 - 1080) / 2 = 180.
        if(targetRatio > sourceRatio) {
            scaleFactor = (float)previewView.getWidth() / (float)imageProxy.getHeight();
            postScaleHeightOffset = ((float)previewView.getWidth() / sourceRatio - previewView.getHeight())/2;

        } else {
            scaleFactor = (float)previewView.getHeight() / (float)imageProxy.getWidth();
            postScaleWidthOffset = ((float)previewView.getHeight() * sourceRatio - previewView.getWidth())/2;
        }
    }

    // mirrored horizontally for the front camera
    private float translateX(float x) {
        // With the numbers above, x = 100 maps to 1080 - (300 - 180) = 960 pixels from the left.
        return previewView.getWidth() - (x * scaleFactor - postScaleWidthOffset);
    }

    /**
     * Scales by the same factor and removes the vertical crop, without mirroring.
     */
    private float translateY(float y) {
        return (y * scaleFactor - postScaleHeightOffset);
    }

    /**
     * Uploads the session result on a background thread, since the HTTP call blocks: a
     * MissionInfoDetail for this mission, with the calories and either the elapsed seconds or the
     * repetition count, plus the login token.
     */
    private void API_insertmissioninfodetail(int finishTimes) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String apiUrl = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail initBean = new MissionInfoDetail();
                initBean.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());

                // Calories are the per-repetition value times repetitions; 0.5 kcal and 20
                // repetitions send 10.
                double kcals = kcal * finishTimes;

                // Type 72 sends the seconds taken from countDur; other types send the repetition
                // count.
                if(myMissionInfo.getType() == 72) {
                    initBean.setPoseDetectionData_With_DUR(exercisetype, (float) kcals, countDur);
                } else {
                    initBean.setPoseDetectionData_With_DUR(exercisetype, (float)kcals, finishTimes);
                }

                HashMap<String, Object> postObj = new HashMap<>();
                postObj.put("token", getToken());
                postObj.put("missionInfoDetail",initBean);
                // The body is one JSON object with "token" and "missionInfoDetail" keys,
                // serialised with the shared Gson date format.
                String object = gson.toJson(postObj);

                // Network and JSON failures are only printed; the dialog has already been shown
                // and the activity closes independently of the upload.
                try {
                    String jsonData = HttpUtile.getHtmlByPost(apiUrl, object);
                    JSONObject resultJson = new JSONObject(jsonData);
                    Boolean isSuccess = resultJson.getBoolean("isSuccess");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    private String getToken() {
        return tokenHandler.getToke(this);
    }

    private void initsetting() {
    }

}
