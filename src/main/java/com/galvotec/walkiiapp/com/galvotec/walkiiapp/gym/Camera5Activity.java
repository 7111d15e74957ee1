/*
 * Runs a camera-guided exercise session. Front-camera frames go through ML Kit pose detection; the
 * user first lines up eyes and ankles with on-screen guide boxes, then a countdown starts and one
 * geometry-based state machine per exercise type counts reps. Each detector reads and writes
 * shared fields (pose1, pose2, pose_shift, lastSpokenHint), which are passed to
 * SkeletonOverlayView with every frame, and calls countOne for each rep. After each frame
 * showUserFinishInfo checks reps or elapsed seconds against the target. finish_exercise then posts
 * the result on a background thread and either moves to the next combo item or shows a closing
 * dialog. Leaving the frame mid-exercise sends the flow back to calibration.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * The analyzer runs on the main executor and both timers post their work through runOnUiThread, so
 * detectors, countdown, stopwatch and finish logic all change the same plain fields with no locks.
 */
public class Camera5Activity extends BaseActivity {
    private PoseDetector poseDetector;

    private View mark1_left;
    private View mark1_right;
    private View mark2_left;
    private View mark2_right;
    private TextView showCount;
    private TextView showinitCountDown;
    private TextView tvsec;
    private ImageView initbody;
    private View poseframe1;
    private View poseframe2;
    private View poseframe3;
    private View poseframe4;
    private View poseframe5;

    private PreviewView previewView;
    private SkeletonOverlayView skeletonOverlayView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private Timer timer;
    /**
     * Countdown start value. Recalibration, combo advance and the next-set path each put it back
     * to 5 before the countdown timer runs again.
     */
    private int intiCountSec = 5;
    private TextToSpeech tts;
    private SoundPool soundPool;
    private int soundID;

    private int squatStage = SQUAT_STAND;
    private boolean squatRefCaptured = false;
    /**
     * Vertical screen distance from hip midpoint down to knee midpoint, captured while the user
     * stands aligned. Squat and lunge thresholds are multiples of it, so they scale with how large
     * the body appears on screen.
     */
    private float squatKneeHipDist = 0;
    private long squatDownEnterMs = 0;
    /**
     * Shortest time the squat must stay in the down stage for standing up to count as a rep. A
     * quicker dip only triggers a spoken warning.
     */
    private static final long SQUAT_MIN_REP_MS = 350;

    private int lungeStage = LUNGE_STAND;
    /**
     * Either 0 or 1, flipped after each counted lunge. It picks which ankle must land in the
     * crossing target and is also shown through pose_shift.
     */
    private int lungeGuideSide = 0;
    private long lungeLastCountMs = 0;

    private static final int SQUAT_STAND = 0;
    private static final int SQUAT_DOWN = 1;

    private static final int OBLIQUE_NEUTRAL = 0;
    private static final int OBLIQUE_LEFT = 1;
    private static final int OBLIQUE_RIGHT = 2;
    /**
     * The side whose elbow-to-knee crunch is awaited next. A rep is only counted when the right
     * side finishes after the left.
     */
    private int obliqueActiveSide = OBLIQUE_LEFT;

    private int skaterStage = SKATER_LEFT;
    /**
     * Time the skater cycle entered a DONE stage. The next stage opens only SKATER_HOLD_MS later.
     */
    private long skaterDoneMs = 0;

    private int jjStage = JJ_CLOSED;

    private int burpeeStage = BURPEE_NONE;

    private static final int FLY_DOWN = 0;
    private static final int FLY_UP = 1;
    private int flyStage = FLY_DOWN;
    /**
     * Time of the last counted fly. A second up-down within one second is rejected with a voice
     * hint.
     */
    private long lastFlyCountMs = 0;

    private static final int WM_UP1 = 0;
    private static final int WM_LANKLE = 1;
    private static final int WM_UP2 = 2;
    private static final int WM_RANKLE = 3;
    private int wmStage = WM_UP1;

    private static final int KK_UP = 0;
    private static final int KK_KNEE = 1;
    private int kkStage = KK_UP;
    /**
     * Knee that must come up to the hips in the kick: 0 for the left landmark, 1 for the right. It
     * flips after each count.
     */
    private int kkActiveKnee = 0;

    private boolean boxingRefCaptured = false;
    /**
     * Mean shoulder-to-elbow-to-wrist length, captured at calibration. It sets the distance and
     * size of the punch boxes.
     */
    private float boxingArmReach = 0;
    private int boxingActiveSide = BOX_SIDE_LEFT;
    private int boxingPunchCount = 0;

    private static final int HAND_LEFT = 0;
    private static final int HAND_RIGHT = 1;
    private static final int BOX_SIDE_LEFT = 0;
    private static final int BOX_SIDE_RIGHT = 1;
    /**
     * Hand sequences for the three punches of each side, indexed by boxingPunchCount. On the left
     * box the order is right, left, right.
     */
    private static final int[] BOX_LEFT_HANDS = {HAND_RIGHT, HAND_LEFT, HAND_RIGHT};
    private static final int[] BOX_RIGHT_HANDS = {HAND_LEFT, HAND_RIGHT, HAND_LEFT};
    private static final int BOXING_PUNCHES_PER_SIDE = 3;
    private static final long BOX_CUE_DWELL_MS = 2000;
    /**
     * Whether each wrist was inside the active box on the previous frame. A punch registers only
     * on the frame a wrist enters, so holding it there counts once.
     */
    private boolean boxingLeftInside = false, boxingRightInside = false;
    /**
     * Side and step seen on the last started frame, the time they began, and whether the dwell cue
     * was already spoken for them. Together these limit the hand cue to one per step.
     */
    private int boxLastSide = -1;
    private int boxLastStep = -1;
    private long boxStateMs = 0;
    private boolean boxCued = false;

    private static final long SKATER_HOLD_MS = 500;
    private static final int SKATER_LEFT = 0;
    private static final int SKATER_LEFT_DONE = 1;
    private static final int SKATER_RIGHT = 2;
    private static final int SKATER_RIGHT_DONE = 3;

    /**
     * lastTtsMs drives the speech cooldown and lastCountMs drives the one-second rep debounce in
     * countOne.
     */
    private long lastTtsMs = 0;
    private long lastCountMs = 0;
    private static final long TTS_COOLDOWN_MS = 2500;
    private boolean voiceEnabled = true;

    /**
     * Read once, when the activity is created. Every spoken and displayed text chosen by tr
     * follows it.
     */
    private boolean isEnglish = Locale.getDefault().getLanguage().startsWith("en");
    private String tr(String zh, String en) { return isEnglish ? en : zh; }

    /**
     * Drops the message when voice is off, the engine is missing, or less than 2.5 s have passed
     * since the last utterance. QUEUE_FLUSH cuts off anything still playing, so the newest message
     * wins.
     */
    private void speak(String msg) {
        if (!voiceEnabled || tts == null) return;
        long now = System.currentTimeMillis();
        if (now - lastTtsMs < TTS_COOLDOWN_MS) return;
        lastTtsMs = now;
        tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Clearing lastTtsMs makes the cooldown check pass, so start cues and rep numbers are heard
     * even right after another prompt. The voice toggle still silences them.
     */
    private void speakForce(String msg) {
        if (!voiceEnabled) return;
        lastTtsMs = 0;
        speak(msg);
    }

    private static final int GUIDE_CALIBRATION = 0;
    private static final int GUIDE_INSTRUCTION = 1;
    private static final int GUIDE_EXERCISE = 2;

    /**
     * Code of the last hint spoken by a detector (2, 5, 6, 7 or 8; 0 means none). A hint repeats
     * only after the code changes, and the field is shared by every detector.
     */
    private int lastSpokenHint = 0;

    /**
     * Frame size last seen by the analyzer, and the scale and offsets calucate derived from it.
     * translateX and translateY use them to turn detector coordinates into preview pixels.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private float scaleFactor = 1;
    private float postScaleWidthOffset = 0;
    private float postScaleHeightOffset = 0;

    /**
     * Goal of the session. Missions of type 86 compare it with elapsed seconds in countDur; all
     * others compare it with finishTimes.
     */
    private int missionTargettime = 20;
    private int exercisetype = 0;
    /**
     * Reference frame width for the calibration markers. resizeViewforCircle scales marker sizes
     * by previewWidth / frameW.
     */
    private int frameW = 720; private int frameH = 1280;
    private double kcal = 0;
    private MyMissionInfo myMissionInfo = null;

    /**
     * Optional list of exercises run one after another. comboIndex points at the active item, and
     * isCombo is set only when the list parsed non-empty.
     */
    private List<ComboItem> combo = null;
    private int comboIndex = 0;
    private boolean isCombo = false;

    private Timer timer2;

    /**
     * isInitUserCaliration makes frames feed calibration. isStart lets them feed the detectors
     * once the countdown ends. isFinished blocks finish_exercise from running twice for the same
     * goal.
     */
    private boolean isInitUserCaliration = true;
    private boolean isStart = false;
    private boolean isFinished = false;
    private int finishTimes = 0;
    private int lasttime = 0;
    /**
     * Seconds elapsed since the countdown ended.
     */
    private int countDur = 0;
    private int pose_shift = 0;
    private int poseStatus = 0;
    private int poseStatus2 = 0;

    /**
     * Per-frame flags the detectors set for the overlay. poseJustDone is cleared at the start of
     * every frame and set by countOne, so it is true only on the frame a rep is counted.
     */
    private boolean pose1 = false;
    private boolean pose2 = false;
    private boolean poseJustDone = false;
    /**
     * Shared by reading the mission and combo extras and by building the upload body, so dates
     * follow the yyyy-MM-dd HH:mm:ss pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera3);
        getSupportActionBar().hide();

        // The engine starts asynchronously. The alignment prompt is spoken only once
        // initialisation reports SUCCESS; until then speak has an engine that cannot talk.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(isEnglish ? java.util.Locale.US : java.util.Locale.TRADITIONAL_CHINESE);
                speak(tr("請退後，讓全身進入畫面框內，眼睛對準上框，腳踝對準下框", "Step back so your whole body is in frame. Align your eyes with the top and ankles with the bottom."));
            }
        });


        Intent intent = this.getIntent();
        Bundle pbag = intent.getExtras();
        // Exercise type, per-rep calories and target come from the launching intent. A combo list,
        // if present, overrides all three with its first item.
        exercisetype = pbag.getInt("type");
        kcal = pbag.getDouble("kcal");
        missionTargettime = pbag.getInt("target");

        myMissionInfo = gson.fromJson(pbag.getString("data"), MyMissionInfo.class);

        // When a combo is supplied its first item takes over right away. finish_exercise later
        // walks the list through advanceCombo.
        String comboJson = pbag.getString("combo");
        if (comboJson != null) {
            combo = gson.fromJson(comboJson, new TypeToken<List<ComboItem>>(){}.getType());
            if (combo != null && !combo.isEmpty()) {
                isCombo = true;
                comboIndex = 0;
                applyComboItem(0);
            }
        }


        // findview creates cameraProviderFuture and the pose detector, so it must run before the
        // listener below is added.
        findview();

        // Camera binding waits until the provider future completes on the main thread. A failure
        // is only printed, which leaves the preview unbound.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindImageAnalysis(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));

        // Missions of type 78 start by showing a zeroed stopwatch and the full target in the count
        // view.
        if(myMissionInfo.getType().intValue() == 78)
        {
            tvsec.setText("00:00");
            showCount.setText(Integer.toString(missionTargettime));
        }



        // A single-stream pool holding the beep that showUserFinishInfo plays whenever the rep
        // count changes.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        soundID = soundPool.load(Camera5Activity.this, R.raw.sound, 1);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }



    /**
     * Wires the cancel and voice buttons, finds every view the frames update, applies the digit
     * font, and creates the camera provider future and a streaming pose detector.
     */
    private void findview() {
        Button btncancel = findViewById(R.id.btncancel);

        btncancel.setOnClickListener(v -> finish());

        Button btnVoice = findViewById(R.id.btnvoice);
        btnVoice.setText("");
        btnVoice.setBackgroundResource(voiceEnabled ? R.drawable.btn_speaker : R.drawable.btn_mute);
        // Turning voice off also stops any utterance in progress. Turning it on only affects later
        // calls to speak.
        btnVoice.setOnClickListener(v -> {
            voiceEnabled = !voiceEnabled;
            btnVoice.setBackgroundResource(voiceEnabled ? R.drawable.btn_speaker : R.drawable.btn_mute);
            if (!voiceEnabled && tts != null) tts.stop();
        });

        showCount = (TextView) findViewById(R.id.tvCount);
        showinitCountDown = (TextView) findViewById(R.id.init_countdown);
        tvsec = (TextView) findViewById(R.id.tvsec);
        initbody = (ImageView)findViewById(R.id.initbody);
        poseframe1 = findViewById(R.id.poseframe1);
        poseframe2 = findViewById(R.id.poseframe2);
        poseframe3 = findViewById(R.id.poseframe3);
        poseframe4 = findViewById(R.id.poseframe4);
        poseframe5 = findViewById(R.id.poseframe5);
        mark1_left = findViewById(R.id.mark1_left);
        mark1_right = findViewById(R.id.mark1_right);
        mark2_left = findViewById(R.id.mark2_left);
        mark2_right = findViewById(R.id.mark2_right);
        previewView = (PreviewView) findViewById(R.id.previewView);
        skeletonOverlayView = (SkeletonOverlayView) findViewById(R.id.skeletonOverlay);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        tvsec.setTypeface(font);
        showinitCountDown.setTypeface(font);
        showCount.setTypeface(font);
        showCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50f);
        showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23f);
        showinitCountDown.setText("身體定位！！\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);



        // STREAM_MODE lets the detector use earlier frames to track the person, which suits a live
        // feed over single images.
        PoseDetectorOptions options =
                new PoseDetectorOptions.Builder()
                        .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                        .build();

        poseDetector = PoseDetection.getClient(options);


    }

    private void bindImageAnalysis(@NonNull ProcessCameraProvider cameraProvider) {


        Preview previewBuilder = new Preview.Builder()
                .build();
        Preview preview = previewBuilder;
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build();


        // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so detection never
        // falls behind the live camera.
        ImageAnalysis imageAnalysisBuilder = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        ImageAnalysis imageAnalysis = imageAnalysisBuilder;
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
            // The mapping to preview pixels is rebuilt only when the frame size changes, not on
            // every frame.
            if (imageHeight != imageProxy.getHeight() || imageWidth != imageProxy.getWidth()) {
                calucate(imageProxy);
            }

            // The frame is closed only after the pose task completes, whether it succeeded or
            // failed. Until then no newer frame is delivered.
            imageProcess(imageProxy).addOnCompleteListener(new OnCompleteListener<Pose>() {
                @Override
                public void onComplete(@NonNull Task<Pose> task) {
                    imageProxy.close();
                }

            });

        });


        // Preview and analysis are bound to this activity's lifecycle, so the camera stops and
        // starts with it.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }

    /**
     * Runs detection on one frame. On success it routes the pose to calibration, to the active
     * detector, or to the overlay only (during the countdown). Each path ends with
     * showUserFinishInfo so count display, beep and finish check follow every processed frame.
     * Failures are ignored, and the returned task lets the caller close the frame.
     */
    public Task<Pose> imageProcess(ImageProxy imageProxy) {
        InputImage image =
                InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

        Task<Pose> result =
                poseDetector.process(image)
                        .addOnSuccessListener(
                                new OnSuccessListener<Pose>() {
                                    @Override
                                    public void onSuccess(Pose pose) {
                                        // A frame with no person changes nothing: no overlay
                                        // update and no finish check.
                                        if (pose.getAllPoseLandmarks().isEmpty()) {
                                            return;
                                        }


                                        final PoseLandmark eye1 = pose.getPoseLandmark(PoseLandmark.LEFT_EYE);
                                        final PoseLandmark eye2 = pose.getPoseLandmark(PoseLandmark.RIGHT_EYE);
                                        final PoseLandmark wrist1 = pose.getPoseLandmark(PoseLandmark.LEFT_WRIST);
                                        final PoseLandmark wrist2 = pose.getPoseLandmark(PoseLandmark.RIGHT_WRIST);
                                        final PoseLandmark shoulder1 = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER);
                                        final PoseLandmark shoulder2 = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER);
                                        final PoseLandmark knee1 = pose.getPoseLandmark(PoseLandmark.LEFT_KNEE);
                                        final PoseLandmark knee2 = pose.getPoseLandmark(PoseLandmark.RIGHT_KNEE);
                                        final PoseLandmark elbow1 = pose.getPoseLandmark(PoseLandmark.LEFT_ELBOW);
                                        final PoseLandmark elbow2 = pose.getPoseLandmark(PoseLandmark.RIGHT_ELBOW);
                                        final PoseLandmark ankle1 = pose.getPoseLandmark(PoseLandmark.LEFT_ANKLE);
                                        final PoseLandmark ankle2 = pose.getPoseLandmark(PoseLandmark.RIGHT_ANKLE);
                                        final PoseLandmark hip1 = pose.getPoseLandmark(PoseLandmark.LEFT_HIP);
                                        final PoseLandmark hip2 = pose.getPoseLandmark(PoseLandmark.RIGHT_HIP);

                                        poseJustDone = false;
                                        // While calibrating, only the guide markers and overlay
                                        // change. The exercise branch below is skipped for this
                                        // frame.
                                        if (isInitUserCaliration) {
                                            handleCalibration(pose, eye1, eye2, ankle1, ankle2);
                                            // handleCalibration clears isInitUserCaliration on
                                            // success, so this is true only on the frame that
                                            // completed alignment.
                                            boolean justCalibrated = !isInitUserCaliration;
                                            runOnUiThread(() -> skeletonOverlayView.updateCalibration(
                                                    pose, scaleFactor, postScaleWidthOffset, postScaleHeightOffset, justCalibrated));
                                            showUserFinishInfo(finishTimes);
                                            return;
                                        }
                                        // Between calibration and the end of the countdown isStart
                                        // is false, so frames reach only the overlay and no reps
                                        // can be counted.
                                        if (isStart) {
                                            if (!isBodyMostlyInFrame(pose)) {
                                                triggerRecalibration();
                                            } else {
                                                handleExercise(eye1, eye2, wrist1, wrist2, shoulder1, shoulder2,
                                                        knee1, knee2, elbow1, elbow2, ankle1, ankle2, hip1, hip2);
                                            }
                                        }
                                        // Values are copied into locals before posting, so the
                                        // overlay gets this frame's state even if a later frame
                                        // changes the fields first. f3 carries pose1 only for
                                        // jumping jacks. f6 carries pose2 for lunge squats and
                                        // knee kicks and falls back to f3 otherwise.
                                        boolean f1 = pose1, f2 = pose2;
                                        boolean f3 = exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_JUMPINGJACK ? pose1 : false;
                                        boolean f6 = (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_lungSquat
                                                || exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_kneekick) ? pose2 : f3;
                                        boolean f4 = poseJustDone;
                                        int f5 = pose_shift;
                                        runOnUiThread(() -> skeletonOverlayView.updateExercise(
                                                pose, scaleFactor, postScaleWidthOffset, postScaleHeightOffset,
                                                exercisetype, f4, f1, f2, f6, f3, f5));
                                        showUserFinishInfo(finishTimes);
                                    }
                                }
                        )
                        .addOnFailureListener(
                                e -> {
                                });

        return result;
    }


    /**
     * Called when too few body landmarks are in frame during exercise. It returns to calibration
     * and cancels the countdown and stopwatch. countDur, finishTimes and the detector stages are
     * kept, so the next countdown resumes the same set.
     */
    private void triggerRecalibration() {
        if (isInitUserCaliration) return;
        isInitUserCaliration = true;
        isStart = false;
        intiCountSec = 5;
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        runOnUiThread(() -> {
            if (showinitCountDown != null) {
                showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                showinitCountDown.setText(tr("請回到畫面中\n重新定位", "Move back into frame\nto re-align"));
                showinitCountDown.setVisibility(View.VISIBLE);
            }
        });
        speak(tr("請回到鏡頭範圍內，重新定位後繼續", "Please move back into frame to re-align, then continue"));
    }

    /**
     * Moves the four markers onto the eyes and ankles, then checks each point against the guide
     * boxes. With a 1080x1920 preview, the eyes need x between 360 and 720 and eye1 y between 240
     * and 624. ankle2 y must be above 1680 and ankle1 y below 2040. On success it captures
     * reference lengths and starts the countdown.
     */
    private void handleCalibration(Pose pose, PoseLandmark eye1, PoseLandmark eye2, PoseLandmark ankle1, PoseLandmark ankle2) {
        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(eye1.getPosition().x), (int) translateY(eye1.getPosition().y), 40, 40));
        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(eye2.getPosition().x), (int) translateY(eye2.getPosition().y), 40, 40));
        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(ankle1.getPosition().x), (int) translateY(ankle1.getPosition().y), 40, 40));
        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(ankle2.getPosition().x), (int) translateY(ankle2.getPosition().y), 40, 40));
        mark1_left.setVisibility(View.VISIBLE);
        mark1_right.setVisibility(View.VISIBLE);
        mark2_left.setVisibility(View.VISIBLE);
        mark2_right.setVisibility(View.VISIBLE);

        // eyes must sit in the upper guide box and ankles in the lower one
        if (

                (int) translateX(eye1.getPosition().x) > previewView.getWidth() / 3 &&
                        (int) translateX(eye2.getPosition().x)< previewView.getWidth() * 2 / 3 &&
                        (int) translateY(eye2.getPosition().y) > previewView.getHeight() / 8 &&
                        (int) translateY(eye1.getPosition().y) > previewView.getHeight() / 8f &&
                        (int) translateY(eye1.getPosition().y) < previewView.getHeight() / 8f + previewView.getHeight()*0.2f &&
                        (int) translateX(ankle1.getPosition().x) > previewView.getWidth() / 3 &&
                        (int) translateX(ankle2.getPosition().x) < previewView.getWidth() * 2 / 3 &&
                        (int) translateY(ankle2.getPosition().y) > (previewView.getHeight() * 7 / 8)  &&
                        (int) translateY(ankle1.getPosition().y) < (previewView.getHeight()* 7 / 8) + previewView.getWidth() / 3

        ) {

            // The references come from this same aligned, standing frame, so squat and lunge depth
            // and punch-box size match the user's build.
            if (exercisetype == 0) captureSquatRefs(pose);

            if (exercisetype == 8) captureSquatRefs(pose);

            if (exercisetype == 3) captureBoxingRef(pose);

            showinitCountDown.setText(" ");
            showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150f);
            showinitCountDown.setVisibility(View.VISIBLE);
            mark1_left.setVisibility(View.GONE);
            mark1_right.setVisibility(View.GONE);
            mark2_left.setVisibility(View.GONE);
            mark2_right.setVisibility(View.GONE);
            if (initbody != null) initbody.setVisibility(View.GONE);

            // Ticks every second from now. It shows 5, 4, 3, 2, 1, 0, and on the seventh tick
            // intiCountSec drops to -2, so the timer stops, the label hides and isStart turns on,
            // about six seconds after alignment.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        showinitCountDown.setText(Integer.toString(intiCountSec));
                        intiCountSec --;
                        if (intiCountSec< -1) {
                            timer.cancel();
                            showinitCountDown.setVisibility(View.GONE);
                            isStart = true;
                            tvsec.setVisibility(View.VISIBLE);
                            triggerTimer();

                            // Each exercise type gets its own start instruction, spoken with
                            // speakForce so the cooldown left by the countdown cannot swallow it.
                            if (exercisetype == 0) {
                                speakForce(tr("開始！雙腳與肩同寬，背部打直，慢慢蹲下再站起", "Start! Feet shoulder-width apart, back straight, slowly squat down then stand up"));
                            } else if (exercisetype == 1) {
                                speakForce(tr("開始！先左後右，右手碰左腳踝、右腳交叉到左腳外側，再換邊", "Start! Left first then right: right hand to your left ankle and cross your right foot outside your left, then switch sides"));
                            } else if (exercisetype == 6) {
                                speakForce(tr("開始！雙手向斜上方張開舉高，右手摸左腳踝，再舉高，左手摸右腳踝", "Start! Open both arms up and out, touch your left ankle with your right hand, reach up again, then touch your right ankle with your left hand"));
                            } else if (exercisetype == 7) {
                                speakForce(tr("開始！雙手伸直，向斜上方揮到上框，再向斜下方揮到下框，動作放慢", "Start! Keep arms straight, swing up to the upper boxes, then down to the lower boxes, move slowly"));
                            } else if (exercisetype == 5) {
                                speakForce(tr("開始！蹲下雙手向地面，再跳起雙手過頭，反覆進行", "Start! Squat with hands toward the floor, then jump with arms overhead, repeat"));
                            } else if (exercisetype == 4) {
                                speakForce(tr("開始！雙手雙腳同時向外張開跳，再併攏，反覆進行", "Start! Jump your arms and legs out together, then back in, repeat"));
                            } else if (exercisetype == 3) {
                                speakForce(tr("開始！朝紅色方框連續出拳三次，再換另一邊", "Start! Punch into the red box three times, then switch to the other side"));
                            } else if (exercisetype == 2) {
                                speakForce(tr("開始！抬起膝蓋，朝同側手肘側彎收緊腹部，左右交替", "Start! Lift your knee and crunch toward the same-side elbow, alternating sides"));
                            } else if (exercisetype == 8) {
                                speakForce(tr("開始！一腳交叉到另一腳外側再蹲下，站起後換邊，左右輪流", "Start! Cross one foot past the other and squat, stand up then switch sides, alternating"));
                            } else if (exercisetype == 9) {
                                speakForce(tr("開始！雙手舉高，再雙手下到腰部同時抬膝到腰部，左右膝輪流", "Start! Raise both hands up, then bring hands down to your waist while lifting your knee to your waist, alternating knees"));
                            } else {
                                speakForce(tr("開始！", "Start!"));
                            }
                        }
                    });

                }
            }, 0, 1000);
            // Cleared right after scheduling, so frames during the countdown skip this check and
            // do not start a second timer.
            isInitUserCaliration = false;
        }
    }

    /**
     * Sends the frame's landmarks to the detector for exercisetype 0 to 9. Any other type counts
     * nothing, though the overlay still updates.
     */
    private void handleExercise(PoseLandmark eye1, PoseLandmark eye2, PoseLandmark wrist1, PoseLandmark wrist2
            , PoseLandmark shoulder1, PoseLandmark shoulder2, PoseLandmark knee1, PoseLandmark knee2
            , PoseLandmark elbow1, PoseLandmark elbow2, PoseLandmark ankle1, PoseLandmark ankle2
            , PoseLandmark hip1, PoseLandmark hip2) {
        switch (exercisetype) {
            case 0:
                detectSquat(hip1, hip2, knee1, knee2, ankle1, ankle2);
                break;

            case 1:
                detectSkaterHops(wrist1, wrist2, ankle1, ankle2);
                break;

            case 2:
                detectObliqueCrunches(elbow1, elbow2, knee1, knee2, wrist1, wrist2, eye1, eye2);
                break;

            case 3:
                detectBoxing(shoulder1, shoulder2, wrist1, wrist2);
                break;

            case 4:
                detectJumpingJack(ankle1, ankle2, wrist1, wrist2, shoulder1, shoulder2);
                break;

            case 5:
                detectBurpees(wrist1, wrist2, eye1, eye2, hip1, hip2);
                break;

            case 6:
                detectWindmill(wrist1, wrist2, shoulder1, shoulder2, hip1, hip2, knee1, knee2, ankle1, ankle2);
                break;

            case 7:
                detectFly(wrist1, wrist2, shoulder1, shoulder2, elbow1, elbow2);
                break;

            case 8:
                detectLungSquat(hip1, hip2, knee1, knee2, ankle1, ankle2);
                break;

            case 9:
                detectKneeKick(wrist1, wrist2, shoulder1, shoulder2, elbow1, elbow2,
                        hip1, hip2, knee1, knee2);
                break;
        }
    }

    /**
     * Checks the nose, shoulders, hips, knees and ankles. Landmarks the detector did not return
     * are left out of the total.
     */
    private boolean isBodyMostlyInFrame(Pose pose) {
        final PoseLandmark[] required = {
                pose.getPoseLandmark(PoseLandmark.NOSE),
                pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER),
                pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER),
                pose.getPoseLandmark(PoseLandmark.LEFT_HIP),
                pose.getPoseLandmark(PoseLandmark.RIGHT_HIP),
                pose.getPoseLandmark(PoseLandmark.LEFT_KNEE),
                pose.getPoseLandmark(PoseLandmark.RIGHT_KNEE),
                pose.getPoseLandmark(PoseLandmark.LEFT_ANKLE),
                pose.getPoseLandmark(PoseLandmark.RIGHT_ANKLE)
        };
        int total = 0;
        int good = 0;
        for (PoseLandmark pl : required) {
            if (pl == null) continue;
            total++;
            if (pl.getInFrameLikelihood() >= 0.5f) good++;
        }
        // At least half of the present landmarks must have in-frame likelihood of 0.5 or more.
        // With 9 present, 5 good gives 10 ≥ 9 and passes, while 4 good fails. If none are present
        // the result is false.
        return total > 0 && good * 2 >= total;
    }

    /**
     * Returns the angle at b, in degrees from 0 to 180, between rays b→a and b→c in preview
     * pixels. It is used at knees (hip-knee-ankle) and elbows (shoulder-elbow-wrist), where 180 is
     * fully straight.
     */
    private float calculateAngle(PoseLandmark a, PoseLandmark b, PoseLandmark c) {
        float ax = translateX(a.getPosition().x), ay = translateY(a.getPosition().y);
        float bx = translateX(b.getPosition().x), by = translateY(b.getPosition().y);
        float cx = translateX(c.getPosition().x), cy = translateY(c.getPosition().y);
        float dot = (ax - bx) * (cx - bx) + (ay - by) * (cy - by);
        float mag1 = (float) Math.sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by));
        float mag2 = (float) Math.sqrt((cx - bx) * (cx - bx) + (cy - by) * (cy - by));

        // A point that coincides with the vertex gives no direction, so 0 is returned instead of
        // dividing by zero.
        if (mag1 == 0 || mag2 == 0) return 0;

        // Clamping to [-1, 1] keeps float rounding from pushing the cosine just outside acos's
        // domain, where it would return NaN.
        float angle = (float) Math.acos(Math.max(-1, Math.min(1, dot / (mag1 * mag2))));
        return (float) Math.toDegrees(angle);
    }

    /**
     * Stores the standing hip-to-knee drop for the squat and lunge detectors and the overlay.
     * Missing landmarks or a knee midpoint not below the hips leave the earlier reference in
     * place.
     */
    private void captureSquatRefs(Pose pose) {
        PoseLandmark hL = pose.getPoseLandmark(PoseLandmark.LEFT_HIP),      hR = pose.getPoseLandmark(PoseLandmark.RIGHT_HIP);
        PoseLandmark kL = pose.getPoseLandmark(PoseLandmark.LEFT_KNEE),     kR = pose.getPoseLandmark(PoseLandmark.RIGHT_KNEE);
        if (hL == null || hR == null || kL == null || kR == null) return;
        float hipCY  = (translateY(hL.getPosition().y) + translateY(hR.getPosition().y)) / 2f;
        float kneeCY = (translateY(kL.getPosition().y) + translateY(kR.getPosition().y)) / 2f;
        float d = kneeCY - hipCY;
        if (d <= 0) return;
        squatKneeHipDist = d;
        squatRefCaptured = true;
        skeletonOverlayView.setSquatKneeHipDist(d);
    }

    /**
     * Arm reach is the upper arm plus forearm on each side, averaged. For example, left 150+140
     * and right 160+150 gives 300.
     */
    private void captureBoxingRef(Pose pose) {
        PoseLandmark sL = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER), eL = pose.getPoseLandmark(PoseLandmark.LEFT_ELBOW),
                wL = pose.getPoseLandmark(PoseLandmark.LEFT_WRIST);
        PoseLandmark sR = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER), eR = pose.getPoseLandmark(PoseLandmark.RIGHT_ELBOW),
                wR = pose.getPoseLandmark(PoseLandmark.RIGHT_WRIST);
        if (sL == null || eL == null || wL == null || sR == null || eR == null || wR == null) return;
        float lArm = dist(sL, eL) + dist(eL, wL);
        float rArm = dist(sR, eR) + dist(eR, wR);
        boxingArmReach = (lArm + rArm) / 2f;
        boxingRefCaptured = true;
        skeletonOverlayView.setBoxingArmReach(boxingArmReach);
    }

    /**
     * Distance in preview pixels, so it matches the other thresholds, which are also in screen
     * space.
     */
    private float dist(PoseLandmark a, PoseLandmark b) {
        float ax = translateX(a.getPosition().x), ay = translateY(a.getPosition().y);
        float bx = translateX(b.getPosition().x), by = translateY(b.getPosition().y);
        return (float) Math.hypot(ax - bx, ay - by);
    }

    /**
     * Screen y grows downward. With d = 200 and knees at 1100, "down" means the hip midpoint is
     * below 1000 (kneeY − 0.5·d). A down entry also needs a mean knee angle under 150 and ankles
     * level within 50 px. The stage returns to stand once the angle exceeds 160.
     */
    private void detectSquat(PoseLandmark hL, PoseLandmark hR, PoseLandmark kL, PoseLandmark kR
            , PoseLandmark aL, PoseLandmark aR) {
        if (!squatRefCaptured || hL == null || hR == null || kL == null || kR == null || aL == null || aR == null) return;
        float hipY = (translateY(hL.getPosition().y) + translateY(hR.getPosition().y)) / 2f;
        float kneeY = (translateY(kL.getPosition().y) + translateY(kR.getPosition().y)) / 2f;
        float k = 0.30f;
        float m = 0.20f;
        boolean isDown = hipY > (kneeY - k * squatKneeHipDist - m * squatKneeHipDist);
        float avgAngle = (calculateAngle(hL, kL, aL) + calculateAngle(hR, kR, aR)) / 2f;
        boolean isStand = avgAngle > 160;
        boolean feetOK = Math.abs(translateY(aL.getPosition().y) - translateY(aR.getPosition().y)) < (squatKneeHipDist * 0.25f);
        boolean isDownOK = isDown && (avgAngle < 150) && feetOK;
        if (squatStage == SQUAT_STAND && isDownOK) {
            squatStage = SQUAT_DOWN;
            squatDownEnterMs = System.currentTimeMillis();
            lastSpokenHint = 0;
        } else if (squatStage == SQUAT_DOWN && isStand) {
            // Time spent down decides whether standing up earns a rep. Either way the stage
            // returns to stand, so a too-quick dip must be repeated.
            long downMs = System.currentTimeMillis() - squatDownEnterMs;
            squatStage = SQUAT_STAND;
            if (downMs >= SQUAT_MIN_REP_MS) {
                countOne();
            } else {
                speak(tr("太快了，蹲穩一點再起來", "Too fast — hold the squat before standing up"));
            }
        } else if (squatStage == SQUAT_STAND && isDown && avgAngle < 150 && !feetOK && isStart) {
            // Only fires for a deep bend with uneven ankles. The code check keeps it from
            // repeating until the next good down entry resets it.
            if (lastSpokenHint != 8) { lastSpokenHint = 8; speak(tr("雙腳踩穩，不要抬腳", "Keep both feet flat, don't lift a foot")); }
        }
        // pose1 and pose2 mirror the squat stage for the overlay.
        pose1 = (squatStage == SQUAT_DOWN);
        pose2 = (squatStage == SQUAT_STAND);
    }

    /**
     * Cycle: right hand to left ankle, 500 ms pause, left hand to right ankle, 500 ms pause, then
     * one rep. Touch tolerances scale with preview width; at 1080 px the wrist must be within 281
     * px horizontally and 216 px vertically of the ankle.
     */
    private void detectSkaterHops(PoseLandmark wL, PoseLandmark wR, PoseLandmark aL, PoseLandmark aR) {
        if (wL == null || wR == null || aL == null || aR == null) return;
        float aLx = translateX(aL.getPosition().x), aLy = translateY(aL.getPosition().y);
        float aRx = translateX(aR.getPosition().x), aRy = translateY(aR.getPosition().y);
        float wLx = translateX(wL.getPosition().x), wLy = translateY(wL.getPosition().y);
        float wRx = translateX(wR.getPosition().x), wRy = translateY(wR.getPosition().y);
        float yTol = previewView.getWidth() * 0.2f;
        float xTol = previewView.getWidth() * 0.26f;
        // right hand near the left ankle
        boolean leftTouch = Math.abs(wRx - aLx) < xTol && Math.abs(wRy - aLy) < yTol && aRx < aLx;
        // left hand near the right ankle
        boolean rightTouch = Math.abs(wLx - aRx) < xTol && Math.abs(wLy - aRy) < yTol && aLx > aRx;
        long nowMs = System.currentTimeMillis();
        // DONE stages wait for time alone, so the opposite touch cannot register until the hold
        // has passed.
        if (skaterStage == SKATER_LEFT) {
            if (leftTouch) { skaterStage = SKATER_LEFT_DONE; skaterDoneMs = nowMs; }
        } else if (skaterStage == SKATER_LEFT_DONE) {
            if (nowMs - skaterDoneMs >= SKATER_HOLD_MS) skaterStage = SKATER_RIGHT;
        } else if (skaterStage == SKATER_RIGHT) {
            if (rightTouch) { skaterStage = SKATER_RIGHT_DONE; skaterDoneMs = nowMs; }
        } else if (skaterStage == SKATER_RIGHT_DONE && nowMs - skaterDoneMs >= SKATER_HOLD_MS) {
            skaterStage = SKATER_LEFT;
            countOne();
        }
        // The overlay gets the raw stage, 0 to 3, to show which side is due.
        pose_shift = skaterStage;
    }

    /**
     * Counts one rep after a left crunch and then a right crunch, each with both hands near the
     * eyes. The hand reminder is spoken only once per code change, and only after the start.
     */
    private void detectObliqueCrunches(PoseLandmark eL, PoseLandmark eR, PoseLandmark kL, PoseLandmark kR
            , PoseLandmark wL, PoseLandmark wR, PoseLandmark eyeL, PoseLandmark eyeR) {
        if (eL == null || eR == null || kL == null || kR == null || wL == null || wR == null
                || eyeL == null || eyeR == null) return;
        float eLx = translateX(eL.getPosition().x), eLy = translateY(eL.getPosition().y);
        float eRx = translateX(eR.getPosition().x), eRy = translateY(eR.getPosition().y);
        float kLx = translateX(kL.getPosition().x), kLy = translateY(kL.getPosition().y);
        float kRx = translateX(kR.getPosition().x), kRy = translateY(kR.getPosition().y);
        float xTol = previewView.getWidth() * 0.155f;
        float yTol = previewView.getWidth() * 0.185f;
        // elbow and knee of the same side meet around their midpoint
        float midLx = (eLx + kLx) / 2f, midLy = (eLy + kLy) / 2f;
        // Each point lying within tolerance of the pair's midpoint means elbow and knee are less
        // than twice the tolerance apart. At a 1080 px width that is about 335 px across and 400
        // px up and down.
        boolean leftIn = Math.abs(eLx - midLx) < xTol && Math.abs(eLy - midLy) < yTol
                && Math.abs(kLx - midLx) < xTol && Math.abs(kLy - midLy) < yTol;
        float midRx = (eRx + kRx) / 2f, midRy = (eRy + kRy) / 2f;
        boolean rightIn = Math.abs(eRx - midRx) < xTol && Math.abs(eRy - midRy) < yTol
                && Math.abs(kRx - midRx) < xTol && Math.abs(kRy - midRy) < yTol;
        float headX = (translateX(eyeL.getPosition().x) + translateX(eyeR.getPosition().x)) / 2f;
        float headY = (translateY(eyeL.getPosition().y) + translateY(eyeR.getPosition().y)) / 2f;
        float handR = previewView.getHeight() * 0.18f;
        float wLx = translateX(wL.getPosition().x), wLy = translateY(wL.getPosition().y);
        float wRx = translateX(wR.getPosition().x), wRy = translateY(wR.getPosition().y);
        // Both wrists must be within 18% of the preview height of the point between the eyes.
        boolean handsOnHead = Math.hypot(wLx - headX, wLy - headY) < handR
                && Math.hypot(wRx - headX, wRy - headY) < handR;
        if (obliqueActiveSide == OBLIQUE_LEFT) {
            if (leftIn && handsOnHead) {
                obliqueActiveSide = OBLIQUE_RIGHT;
                if (isStart && lastSpokenHint != 2) { lastSpokenHint = 2; speak(tr("很好，換右邊", "Good, switch to the right")); }
            } else if (leftIn && isStart && lastSpokenHint != 7) {
                lastSpokenHint = 7;
                speak(tr("雙手放頭後方", "Put both hands behind your head"));
            }
        } else if (rightIn && handsOnHead) {
            obliqueActiveSide = OBLIQUE_LEFT;
            lastSpokenHint = 0;
            countOne();
        } else if (rightIn && isStart && lastSpokenHint != 7) {
            lastSpokenHint = 7;
            speak(tr("雙手放頭後方", "Put both hands behind your head"));
        }
        // pose1 is true while the right crunch is due and pose2 while the left is due.
        pose1 = obliqueActiveSide != OBLIQUE_LEFT;
        pose2 = obliqueActiveSide != OBLIQUE_RIGHT;
    }

    /**
     * Boxes sit at shoulder height, 0.7 reach outside the outer shoulder on the active side, with
     * a half-size of 0.35 reach. With reach 400 and shoulders at x 400 and 680, the left box
     * centre is at 120 and spans −20 to 260.
     */
    private void detectBoxing(PoseLandmark sL, PoseLandmark sR, PoseLandmark wL, PoseLandmark wR) {
        if (!boxingRefCaptured || sL == null || sR == null || wL == null || wR == null) return;
        float sLx = translateX(sL.getPosition().x), sRx = translateX(sR.getPosition().x);
        float shoulderY = (translateY(sL.getPosition().y) + translateY(sR.getPosition().y)) / 2f;
        float leftBoxX = Math.min(sLx, sRx) - boxingArmReach * 0.7f;
        float rightBoxX = Math.max(sLx, sRx) + 0.7f * boxingArmReach;
        float half = boxingArmReach * 0.35f;
        float boxX = boxingActiveSide == BOX_SIDE_LEFT ? leftBoxX : rightBoxX;
        // Only the hand that sequence expects at this step advances the count. The other wrist
        // entering only updates its inside flag.
        int expectedHand = (boxingActiveSide == BOX_SIDE_LEFT ? BOX_LEFT_HANDS : BOX_RIGHT_HANDS)[boxingPunchCount];
        boolean leftIn = wristInBox(wL, boxX, shoulderY, half);
        boolean rightIn = wristInBox(wR, boxX, shoulderY, half);
        // a punch counts when the expected wrist enters the box
        if (leftIn && !boxingLeftInside) {
            boxingLeftInside = true;
            if (expectedHand == HAND_LEFT) boxingRegisterPunch();
        } else if (!leftIn) {
            boxingLeftInside = false;
        }
        if (rightIn && !boxingRightInside) {
            boxingRightInside = true;
            if (expectedHand == HAND_RIGHT) boxingRegisterPunch();
        } else if (!rightIn) {
            boxingRightInside = false;
        }
        // The overlay gets the hand due next in pose_shift and the active side in pose1 and pose2.
        // All of this is set even before the start.
        int side = boxingActiveSide;
        int step = boxingPunchCount;
        int[] hands = side == BOX_SIDE_LEFT ? BOX_LEFT_HANDS : BOX_RIGHT_HANDS;
        pose_shift = hands[step];
        pose1 = side == BOX_SIDE_RIGHT;
        pose2 = side == BOX_SIDE_LEFT;
        if (!isStart) return;
        // When the same side and step last for 2 s the due hand is spoken once. The first step of
        // a side also names the direction. Any change of side or step restarts the timer.
        if (side == boxLastSide && step == boxLastStep) {
            // cue the expected hand when the user stays on the same step too long
            if (!boxCued && System.currentTimeMillis() - boxStateMs >= BOX_CUE_DWELL_MS) {
                boxCued = true;
                String hand = hands[step] == HAND_LEFT ? tr("左", "left") : tr("右", "right");
                if (step == 0) {
                    String dir = side == BOX_SIDE_LEFT ? tr("往左打，", "Punch left, ") : tr("往右打，", "Punch right, ");
                    speakForce(dir + hand);
                } else {
                    speakForce(hand);
                }
            }
        } else {
            boxLastSide = side;
            boxLastStep = step;
            boxStateMs = System.currentTimeMillis();
            boxCued = false;
        }
    }

    /**
     * Three punches finish a side. A rep is counted only when the right side completes and play
     * flips back to the left, so a rep is six punches.
     */
    private void boxingRegisterPunch() {
        boxingPunchCount++;
        if (boxingPunchCount >= BOXING_PUNCHES_PER_SIDE) {
            boxingPunchCount = 0;
            boxingActiveSide = boxingActiveSide == BOX_SIDE_LEFT ? BOX_SIDE_RIGHT : BOX_SIDE_LEFT;
            // one rep is both sides finished
            if (boxingActiveSide == BOX_SIDE_LEFT) countOne();
        }
    }

    private static final int JJ_CLOSED = 0;
    private static final int JJ_OPEN = 1;

    /**
     * Closed means both wrists below the shoulder line and ankles closer than shoulder width. Open
     * means both wrists above it and ankles spread over 1.3 times shoulder width. With shoulders
     * 300 px apart, open needs ankles over 390 px apart.
     */
    private void detectJumpingJack(PoseLandmark aL, PoseLandmark aR
            , PoseLandmark wL, PoseLandmark wR, PoseLandmark sL, PoseLandmark sR) {
        if (aL == null || aR == null || wL == null || wR == null || sL == null || sR == null) return;
        float s_y = (translateY(sL.getPosition().y) + translateY(sR.getPosition().y)) / 2f;
        float wLy = translateY(wL.getPosition().y), wRy = translateY(wR.getPosition().y);
        boolean feetClosed = (wLy > s_y && wRy > s_y) && (Math.abs(translateX(aL.getPosition().x) - translateX(aR.getPosition().x))
                < Math.abs(translateX(sL.getPosition().x) - translateX(sR.getPosition().x)) * 1.0f);
        boolean feetOpen = (wLy < s_y && wRy < s_y)
                && (Math.abs(translateX(aL.getPosition().x) - translateX(aR.getPosition().x))
                        > Math.abs(translateX(sL.getPosition().x) - translateX(sR.getPosition().x)) * 1.3f);
        // Spreads between 1.0 and 1.3 times shoulder width match neither pose, so the stage holds
        // and small bounces are ignored.
        if (feetOpen && jjStage != JJ_OPEN) {
            jjStage = JJ_OPEN;
            pose1 = true;
            pose2 = false;
        }
        // pose1 records that an open pose came first. Closing counts only then, so repeated closed
        // frames never count.
        if (feetClosed && jjStage != JJ_CLOSED) {
            jjStage = JJ_CLOSED;
            pose2 = true;
            if (pose1) {
                pose1 = false;
                countOne();
            }
        }
    }


    private static final int BURPEE_NONE = 0;
    private static final int BURPEE_DOWN = 1;
    private static final int BURPEE_UP = 2;

    /**
     * Down means both wrists below the hip line. Up means both wrists above the eye line. A rep is
     * counted on reaching up after down.
     */
    private void detectBurpees(PoseLandmark wL, PoseLandmark wR, PoseLandmark eL, PoseLandmark eR
            , PoseLandmark hL, PoseLandmark hR) {
        if (wL == null || wR == null || eL == null || eR == null || hL == null || hR == null) return;

        float eyeY = (translateY(eL.getPosition().y) + translateY(eR.getPosition().y)) / 2f;
        float hipY = (translateY(hL.getPosition().y) + translateY(hR.getPosition().y)) / 2f;
        float wlY = translateY(wL.getPosition().y), wrY = translateY(wR.getPosition().y);


        boolean handsUp = (wlY < eyeY && wrY < eyeY);
        // Stage changes only once per visit, so staying low does not reset pose1 again and again.
        if (wlY > hipY && wrY > hipY) {
            if (burpeeStage != BURPEE_DOWN) {
                burpeeStage = BURPEE_DOWN;
                pose1 = true;
                pose2 = false;
            }
        }
        if (handsUp) {
            if (burpeeStage != BURPEE_UP) {
                burpeeStage = BURPEE_UP;
                pose2 = true;
                // Starting with hands up gives no rep, because pose1 is still false until a down
                // pose is seen.
                if (pose1) {
                    pose1 = false;
                    countOne();
                }
            }
        }
    }


    /**
     * Both elbows must be straighter than 150 degrees. The wrists then have to reach an upper
     * target pair and then a lower target pair for one rep.
     */
    private void detectFly(PoseLandmark wL, PoseLandmark wR, PoseLandmark sL, PoseLandmark sR
            , PoseLandmark eL, PoseLandmark eR) {
        if (wL == null || wR == null || sL == null || sR == null || eL == null || eR == null) return;

        float sLx = translateX(sL.getPosition().x), sLy = translateY(sL.getPosition().y);
        float sRx = translateX(sR.getPosition().x), sRy = translateY(sR.getPosition().y);
        float midX = (sLx + sRx) / 2f;
        float wLx = translateX(wL.getPosition().x), wLy = translateY(wL.getPosition().y);
        float wRx = translateX(wR.getPosition().x), wRy = translateY(wR.getPosition().y);

        float angleL = calculateAngle(sL, eL, wL);
        float angleR = calculateAngle(sR, eR, wR);
        boolean isHighRaise = (angleL > 150) && (angleR > 150);
        float lArm = dist(sL, eL) + dist(eL, wL);
        float rArm = dist(sR, eR) + dist(eR, wR);
        // Pushes each target outward from the body on that shoulder's own side of the shoulder
        // midpoint.
        float dL = Math.signum(sLx - midX);
        float dR = Math.signum(sRx - midX);
        float rA = 0.7f;
        // Targets sit 0.7 arm length out and 0.7 arm length above or below each shoulder. With a
        // 300 px arm that is 210 px, and r is 120 px.
        float leftTargetX   = sLx + dL * lArm * rA, leftUpY  = sLy - lArm * rA, leftDownY  = sLy + lArm * rA;
        float rightTargetX  = sRx + dR * rArm * rA, rightUpY = sRy - rArm * rA, rightDownY = sRy + rArm * rA;
        float r = (lArm + rArm) / 2f * 0.4f;
        boolean shift0 = Math.hypot(wLx - leftTargetX, wLy - leftUpY) < r
                && Math.hypot(wRx - rightTargetX, wRy - rightUpY) < r;
        boolean shift1 = Math.hypot(wLx - leftTargetX, wLy - leftDownY) < r
                && Math.hypot(wRx - rightTargetX, wRy - rightDownY) < r;
        // The straight-arm reminder is spoken once while arms are bent and re-armed as soon as
        // they straighten.
        if (isStart && !isHighRaise) {
            if (lastSpokenHint != 6) { lastSpokenHint = 6; speak(tr("雙手伸直", "Keep your arms straight")); }
        } else if (lastSpokenHint == 6) {
            lastSpokenHint = 0;
        }
        if (isHighRaise) {
            if      (flyStage == FLY_DOWN && shift0) flyStage = FLY_UP;
            else if (flyStage == FLY_UP && shift1) {
                flyStage = FLY_DOWN;
                long nowMs = System.currentTimeMillis();
                // A down swing within one second of the last counted fly still returns the stage
                // to down, but gives a warning instead of a rep.
                if (nowMs - lastFlyCountMs < 1000) {
                    speak(tr("放慢，動作不要太快", "Slow down, don't go too fast"));
                } else {
                    lastFlyCountMs = nowMs;
                    countOne();
                }
            }
        }
        pose_shift = flyStage;
    }


    /**
     * Four stages: both hands raised outward, right wrist to left ankle (rep), raised again, left
     * wrist to right ankle (rep). So a full cycle gives two reps. No stage advances unless both
     * knees are straighter than 160 degrees.
     */
    private void detectWindmill(PoseLandmark wL, PoseLandmark wR, PoseLandmark sL, PoseLandmark sR
            , PoseLandmark hL, PoseLandmark hR, PoseLandmark kL, PoseLandmark kR
            , PoseLandmark aL, PoseLandmark aR) {
        if (wL == null || wR == null || sL == null || sR == null || hL == null || hR == null
                || kL == null || kR == null || aL == null || aR == null) return;
        float lhx = translateX(sL.getPosition().x), lhy = translateY(sL.getPosition().y);
        float rhx = translateX(sR.getPosition().x), rhy = translateY(sR.getPosition().y);
        float shoulderX = (lhx + rhx) / 2f;
        float wlx = translateX(wL.getPosition().x), wly = translateY(wL.getPosition().y);
        float wrx = translateX(wR.getPosition().x), wry = translateY(wR.getPosition().y);
        float ax = translateX(aL.getPosition().x), ay = translateY(aL.getPosition().y);
        float adx = translateX(aR.getPosition().x), ady = translateY(aR.getPosition().y);
        float angleL = calculateAngle(hL, kL, aL);
        float angleR = calculateAngle(hR, kR, aR);
        boolean legsStraight = angleL > 160 && angleR > 160;
        // Touch radius is 12% of the preview height, about 230 px at 1920.
        float th = previewView.getHeight() * 0.12f;
        // A hand counts as raised when it is above its shoulder and farther from the shoulder
        // midpoint than that shoulder is.
        boolean handsRaised = wly < lhy
                && Math.abs(wlx - shoulderX) > Math.abs(lhx - shoulderX);

        boolean rHandsRaised = wry < rhy && Math.abs(wrx - shoulderX) > Math.abs(rhx - shoulderX);
        boolean handsRaisedBoth = handsRaised && rHandsRaised;
        // right hand to left ankle, then left hand to right ankle
        boolean upswingA = Math.hypot(wrx - ax, wry - ay) < th;
        boolean upswingB = Math.hypot(wlx - adx, wly - ady) < th;

        boolean handsRaised2 = handsRaisedBoth;
        // Which condition counts depends on the current stage, so each pose is only tested when it
        // is the one due.
        boolean inPos = (wmStage == WM_UP1 || wmStage == WM_UP2) ? handsRaised2 :
            wmStage == WM_LANKLE ? upswingA :
            wmStage == WM_RANKLE ? upswingB : false;
        if (isStart && !legsStraight) {
            if (lastSpokenHint != 5) { lastSpokenHint = 5; speak(tr("雙腳伸直", "Keep your legs straight")); }
        } else if (lastSpokenHint == 5) { lastSpokenHint = 0; }
        if (inPos && legsStraight) {
            switch (wmStage) {
                case WM_UP1: wmStage = WM_LANKLE; break;
                case WM_LANKLE: wmStage = WM_UP2; countOne(); break;
                case WM_UP2: wmStage = WM_RANKLE; break;
                case WM_RANKLE: wmStage = WM_UP1; countOne(); break;
            }
        }
        pose_shift = wmStage;
    }

    private static final int LUNGE_STAND = 0;
    private static final int LUNGE_DOWN = 1;

    /**
     * Reuses the squat reference but goes deeper: the hip midpoint must pass kneeY − 0.8·d, with
     * knees bent under 150 degrees. The crossing ankle must also land near a target beside the
     * hips. Unlike the squat, the rep is counted on the way down, and standing (angle over 160)
     * only re-arms the stage.
     */
    private void detectLungSquat(PoseLandmark hL, PoseLandmark hR, PoseLandmark kL, PoseLandmark kR
            , PoseLandmark aL, PoseLandmark aR) {
        if (!squatRefCaptured || hL == null || hR == null || kL == null || kR == null || aL == null || aR == null) return;
        float screenW = previewView.getWidth();

        float hipY = (translateY(hL.getPosition().y) + translateY(hR.getPosition().y)) / 2f;
        float kneeY = (translateY(kL.getPosition().y) + translateY(kR.getPosition().y)) / 2f;
        float lAnkleX = translateX(aL.getPosition().x), rAnkleX = translateX(aR.getPosition().x);
        float d = squatKneeHipDist, k = 0.45f;
        float lHipLx = translateX(hL.getPosition().x), rHipRx = translateX(hR.getPosition().x);
        boolean isDown = hipY > (kneeY - k * d - 0.35f * d);
        float avgAngle = (calculateAngle(hL, kL, aL) + calculateAngle(hR, kR, aR)) / 2f;
        float hipCX = (lHipLx + rHipRx) / 2f;

        float dO = 0.15f * screenW, tol = 0.18f * screenW;

        // the crossing foot has to land on the guided side of the hips
        boolean sameSideOK;
        // With a 1080 px width, dO is 162 and tol 194.4. With hips centred at 540, guide side 0
        // needs the right ankle between 183.6 and 572.4, and side 1 needs the left ankle between
        // 507.6 and 896.4.
        sameSideOK = lungeGuideSide == 0 ? Math.abs(rAnkleX - (hipCX - dO)) < tol
                : Math.abs(lAnkleX - (hipCX + dO)) < tol;
        boolean canCount = isDown && (avgAngle < 150) && sameSideOK;
        long nowMs2 = System.currentTimeMillis();
        // Has its own one-second gap on top of countOne's debounce, and flips the guide side after
        // each counted lunge.
        if (lungeStage == LUNGE_STAND && canCount && (nowMs2 - lungeLastCountMs) >= 1000) {
            lungeStage = LUNGE_DOWN; lungeLastCountMs = nowMs2;
            countOne(); lungeGuideSide = 1 - lungeGuideSide;
        } else if (lungeStage == LUNGE_DOWN && avgAngle > 160) {
            lungeStage = LUNGE_STAND;
        }
        // The overlay gets the guide side, the down stage, and whether the foot is on target.
        pose_shift = lungeGuideSide;
        pose1 = (lungeStage == LUNGE_DOWN);
        pose2 = sameSideOK;
    }


    /**
     * A rep is both wrists raised well above the shoulders, then both wrists and the active knee
     * brought to the hip centre. Each count switches which knee is expected.
     */
    private void detectKneeKick(PoseLandmark wL, PoseLandmark wR, PoseLandmark sL, PoseLandmark sR
            , PoseLandmark eL, PoseLandmark eR, PoseLandmark hL, PoseLandmark hR, PoseLandmark kL, PoseLandmark kR) {
        if (wL == null || wR == null || sL == null || sR == null || eL == null || eR == null
                || hL == null || hR == null || kL == null || kR == null) return;

        float lSy = translateY(sL.getPosition().y), rSy = translateY(sR.getPosition().y);

        float wLx = translateX(wL.getPosition().x), wLy = translateY(wL.getPosition().y);
        float wRx = translateX(wR.getPosition().x), wRy = translateY(wR.getPosition().y);
        float hx = (translateX(hL.getPosition().x) + translateX(hR.getPosition().x)) / 2f;
        float hy = (translateY(hL.getPosition().y) + translateY(hR.getPosition().y)) / 2f;
        float lKx = translateX(kL.getPosition().x), lKy = translateY(kL.getPosition().y);
        float rKx = translateX(kR.getPosition().x), rKy = translateY(kR.getPosition().y);

        // d is the mean arm length, used as the body-size unit for every tolerance below.
        float d = (dist(sL, eL) + dist(eL, wL) + (dist(sR, eR) + dist(eR, wR))) / 2f;
        float raiseM = 0.55f * d;
        // With d = 400 each wrist must be more than 220 px above its own shoulder.
        boolean isHigh = (wLy < lSy - raiseM) && (wRy < rSy - raiseM);
        float xTol = 0.9f * d, hTol = 0.4f * d;
        // With d = 400 each wrist and the active knee must be within 360 px horizontally and 160
        // px vertically of the hip centre.
        boolean handsIn = Math.abs(wLx - hx) < xTol && Math.abs(wLy - hy) < hTol
                && Math.abs(wRx - hx) < xTol && Math.abs(wRy - hy) < hTol;
        float actKx = (kkActiveKnee == 0) ? lKx : rKx, actKy = (kkActiveKnee == 0) ? lKy : rKy;
        boolean kneeIn = Math.abs(actKx - hx) < xTol && Math.abs(actKy - hy) < hTol;
        boolean inPos = handsIn && kneeIn;
        // The raise must come before the knee stage, so holding knees and hands low without
        // raising them counts nothing.
        if (kkStage == KK_UP) { if (isHigh) kkStage = KK_KNEE; }
        else if (kkStage == KK_KNEE && inPos) { kkStage = KK_UP; countOne(); kkActiveKnee = 1 - kkActiveKnee; }
        pose_shift = kkActiveKnee;
        pose1 = (kkStage == KK_KNEE); pose2 = (kkStage == KK_UP);
    }


    /**
     * Every detector adds reps only through this method. It rejects a rep less than one second
     * after the previous one, raises finishTimes, flags the frame for the overlay, and speaks the
     * new number.
     */
    private void countOne() {
        long nowMs = System.currentTimeMillis();
        // boxing counts a rep only after both sides, so it skips the one-second debounce
        if (exercisetype != 3 && (nowMs - lastCountMs) < 1000) return;
        lastCountMs = nowMs;
        finishTimes++;
        // The flag lasts only for the current frame, because imageProcess clears it before the
        // next detection.
        poseJustDone = true;
        speakForce(tr("第 " + finishTimes + " 次", "Rep " + finishTimes));
    }


    private int guideStage = GUIDE_CALIBRATION;


    /**
     * Square hit test centred on (bx, by), with side length 2·half, in preview pixels.
     */
    private boolean wristInBox(PoseLandmark w, float bx, float by, float half) {
        float x = translateX(w.getPosition().x), y = translateY(w.getPosition().y);
        return Math.abs(x - bx) < half && Math.abs(y - by) < half;
    }


    /**
     * The parameter is the current rep count, and the field of the same name holds the count last
     * beeped for. So the sound plays once per change. The display and finish check run on the UI
     * thread.
     */
    private void showUserFinishInfo( int lasttime){
        if(this.lasttime != lasttime) {
            sound();
            this.lasttime = lasttime;
        }
        // Missions of type 86 show reps done and finish once countDur reaches the target in
        // seconds, reporting the rep count.
        if(myMissionInfo.getType() == 86 ) {
            runOnUiThread(() -> {
                showCount.setText(Integer.toString(lasttime));
                if (missionTargettime - countDur < 1 && !isFinished) {
                    finish_exercise(lasttime);
                }
            });
        } else {
            // Other missions count down reps left. At target 20 and 20 reps, remaining is 0 and
            // the finish reports countDur seconds.
            final int remaining = missionTargettime - lasttime;
            runOnUiThread(() -> {
                showCount.setText(Integer.toString(remaining));
                if (remaining == 0 && !isFinished) {
                    finish_exercise(countDur);
                }
            });
        }

    }
    /**
     * isFinished and the cancelled stopwatch stop later frames from finishing again. The result
     * for this item is uploaded before the combo moves on or the dialog opens.
     */
    private void finish_exercise(int time) {
        isFinished = true;
        if (timer2 != null) timer2.cancel();
        isStart = false;
        showinitCountDown.setVisibility(View.GONE);
        // Sent before advanceCombo, so the upload uses this item's type, calories and duration
        // rather than the next item's.
        API_insertmissioninfodetail(finishTimes);

        // The dialog appears only after the last combo item or for a single exercise.
        if (isCombo && combo != null && comboIndex < combo.size() - 1) {
            advanceCombo();
        } else {
            Dialog_showText( "挑戰結束",time);
        }



    }

    /**
     * The item's type, target and calories replace the session values. idx must be within the
     * list.
     */
    private void applyComboItem(int idx) {
        ComboItem c = combo.get(idx);
        exercisetype = c.type;
        missionTargettime = c.target;
        kcal = c.calories;
    }

    /**
     * Loads the next combo item and clears all counters, references and stages. It then returns to
     * calibration so the new exercise's references are taken fresh.
     */
    private void advanceCombo() {
        comboIndex++;
        applyComboItem(comboIndex);

        isFinished = false;
        finishTimes = 0; lasttime = 0; countDur = 0;
        lastCountMs = 0; lungeLastCountMs = 0;
        // Clearing the references makes squat, lunge and boxing detectors wait until the next
        // calibration captures them again.
        squatRefCaptured = false; boxingRefCaptured = false;
        resetExerciseStages();

        isStart = false;
        // Going back to calibration also restarts the five-second countdown for the next item.
        isInitUserCaliration = true;
        intiCountSec = 5;
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();

        final String nextName = poseName(exercisetype);
        runOnUiThread(() -> {
            tvsec.setText("00:00");
            showCount.setText(Integer.toString(missionTargettime));
            if (showinitCountDown != null) {
                showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                showinitCountDown.setText(getString(R.string.combo_next, nextName));
                showinitCountDown.setVisibility(View.VISIBLE);
            }
        });
        speakForce(getString(R.string.combo_next, nextName));
    }

    /**
     * Localised exercise name for types 0 to 9, used in the next-item prompt. Any other type gives
     * an empty name.
     */
    private String poseName(int type) {
        switch (type) {
            case 0: return getString(R.string.pd_squat);
            case 1: return getString(R.string.pd_SkaterHops);
            case 2: return getString(R.string.pd_StandingObliqueCrunches);
            case 3: return getString(R.string.pd_boxing);
            case 4: return getString(R.string.pd_jumpingjack);
            case 5: return getString(R.string.pd_Burpees);
            case 6: return getString(R.string.pd_Windmill);
            case 7: return getString(R.string.pd_Fly);
            case 8: return getString(R.string.pd_lungSquat);
            case 9: return getString(R.string.pd_kneekick);
            default: return "";
        }
    }

    /**
     * Puts every detector's state machine and the overlay flags back at their start. Otherwise a
     * half-finished cycle from the previous set could complete on the first frames of the next
     * one.
     */
    private void resetExerciseStages() {
        squatStage = SQUAT_STAND; lungeStage = LUNGE_STAND; lungeGuideSide = 0;
        obliqueActiveSide = OBLIQUE_LEFT;
        skaterStage = SKATER_LEFT;
        jjStage = JJ_CLOSED; burpeeStage = BURPEE_NONE; flyStage = FLY_DOWN; wmStage = WM_UP1;
        kkStage = KK_UP; kkActiveKnee = 0;
        boxingActiveSide = BOX_SIDE_LEFT;
        boxingPunchCount = 0; boxingLeftInside = boxingRightInside = false;
        boxLastSide = -1; boxLastStep = -1; boxCued = false;
        pose1 = false; pose2 = false; pose_shift = 0;
    }
    /**
     * Ticks each second from the end of the countdown. Every mission advances; only missions of type
     * 78 and 86 show the stopwatch, as mm:ss, so 75 seconds reads 01:15.
     */
    private void triggerTimer(){
        timer2 = new Timer();
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // The increment runs on the UI thread, the same thread where
                    // showUserFinishInfo reads countDur.
                    countDur++;
                    if(myMissionInfo.getType() == 78 || myMissionInfo.getType() == 86 ) {
                        int min = countDur / 60;
                        int sec = countDur % 60;
                        tvsec.setText((min > 9 ? min : "0" + min) + ":" + (sec > 9 ? sec : "0" + sec));
                    }
                });
            }
        }, 0, 1000);
    }
    /**
     * Plays the loaded beep once at full volume with no loop. Nothing plays once the pool has been
     * released.
     */
    private void sound(){
        if(soundPool != null)
            soundPool.play(soundID, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    /**
     * The back key is swallowed and outside taps do not close the dialog, so it ends through the
     * confirm button (close the activity) or, if the layout has one, the continue button.
     */
    private void Dialog_showText(String msg, int time) {
        final Dialog dialog = new Dialog(Camera5Activity.this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg_pose);
        Button button2 = (Button) dialog.findViewById(R.id.button2);
        TextView keydesc = (TextView) dialog.findViewById(R.id.content);
        TextView valuedesc = (TextView) dialog.findViewById(R.id.desc);

        keydesc.setText(msg);
        // Missions of type 86 report the value as reps done; all others report it as seconds
        // spent.
        valuedesc.setText(myMissionInfo.getType() == 86 ? "您完成"+ time +"次動作":"您花費了"+ time +"秒鐘完成任務");
        button2.setText(R.string.btn_confirm);
        button2.setOnClickListener(v -> {
            finish();
            dialog.cancel();
        });

        // The continue button is optional in the layout, so it is wired only when found.
        Button btnContinue = (Button) dialog.findViewById(R.id.button_continue);
        if (btnContinue != null) {
            btnContinue.setText(tr("繼續一組", "One more set"));
            btnContinue.setOnClickListener(v -> {
                dialog.cancel();
                continueOneSet();
            });
        }

        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            } else {
                return false;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Starts another set. A combo restarts from its first item. Counters, references and stages
     * are reset as in advanceCombo, and the user must re-align before the countdown runs again.
     */
    private void continueOneSet() {
        if (isCombo && combo != null && !combo.isEmpty()) {
            comboIndex = 0;
            applyComboItem(0);
        }

        isFinished = false;
        finishTimes = 0; lasttime = 0; countDur = 0;
        lastCountMs = 0; lungeLastCountMs = 0;
        squatRefCaptured = false; boxingRefCaptured = false;
        resetExerciseStages();

        isStart = false;
        isInitUserCaliration = true;
        intiCountSec = 5;
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();

        runOnUiThread(() -> {
            tvsec.setText("00:00");
            showCount.setText(Integer.toString(missionTargettime));
            if (showinitCountDown != null) {
                showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                showinitCountDown.setText(tr("下一組！請重新定位", "Next set! Re-align to start"));
                showinitCountDown.setVisibility(View.VISIBLE);
            }
        });
        speakForce(tr("開始下一組", "Starting the next set"));
    }

    /**
     * Places a view at the given top-left margins with the given size, without scaling.
     */
    private ViewGroup.LayoutParams resizeViewforCircleForFrame(int x1,int y1,int x2,int y2) {
        FrameLayout.LayoutParams FL = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        FL.leftMargin = x1;
        FL.topMargin = y1;
        FL.width = x2;
        FL.height = y2;

        return FL;
    }

    /**
     * Sizes the marker by previewWidth / frameW and offsets it so its bottom-right corner lands on
     * the given point. At a 1080 px preview, 40 becomes 60, and a point at x 500 gives a left
     * margin of 440.
     */
    private ViewGroup.LayoutParams resizeViewforCircle(int x1,int y1,int w,int h) {
        FrameLayout.LayoutParams FL = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        double r = (double)previewView.getWidth()/ frameW;
        FL.width = (int)(w * r);
        FL.height = (int)(h * r);
        FL.leftMargin = x1-FL.width;
        FL.topMargin = y1-FL.height;

        return FL;
    }


    /**
     * The frame's height is treated as the span across the preview width and its width as the span
     * down it. The fill scale is taken from whichever preview side is relatively longer, and half
     * the overflow on the other axis becomes the offset. Preview 1080x1920 with a 640x480 frame
     * gives scale 3.0, scaled width 1440 and width offset 180. Each call writes only one of the
     * two offsets.
     */
    private void calucate(ImageProxy imageProxy)
    {
        float previewViewRatio = previewView.getWidth() * 1f / previewView.getHeight();
        float imageSizeRatio = imageProxy.getHeight() * 1f / imageProxy.getWidth();
        imageHeight = imageProxy.getHeight();
        imageWidth = imageProxy.getWidth();
        if(previewViewRatio > imageSizeRatio)
        {
            scaleFactor = previewView.getWidth() * 1f / imageProxy.getHeight();
            float ImageScaledHeight = previewView.getWidth() * 1f  / imageSizeRatio;
            postScaleHeightOffset = (ImageScaledHeight - previewView.getHeight()) / 2;
        }
        else
        {
            scaleFactor = previewView.getHeight() * 1f / imageProxy.getWidth();
            float ImageScaledWidth = previewView.getHeight() * 1f  * imageSizeRatio;
            postScaleWidthOffset = (ImageScaledWidth - previewView.getWidth()) / 2;
        }
    }
    /**
     * Scales, removes the crop offset and mirrors horizontally. With width 1080, scale 1.5 and
     * offset 0, x = 100 becomes 930.
     */
    private float translateX(float x)
    {
        return previewView.getWidth() - (x * scaleFactor - postScaleWidthOffset);
    }

    /**
     * Scales and removes the vertical crop offset. It does not mirror.
     */
    private float translateY(float y)
    {
        return y * scaleFactor - postScaleHeightOffset;
    }


    /**
     * Duration, type and calories (per-rep kcal times reps) are read here, before the thread
     * starts, so resets done right after by advanceCombo or continueOneSet cannot change what is
     * sent.
     */
    private void API_insertmissioninfodetail(int times) {
        int totaltime = countDur;
        int ptype = exercisetype;
        double kc =kcal * times;

        // Network I/O runs off the main thread. Any failure, including a response that is not
        // JSON, is only printed and nothing is retried.
        new Thread(() -> {
            String strUrl = getText(R.string.api_updateMissionInfoWalkii).toString();
            MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
            missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
           // Missions of type 72 and 78 report elapsed seconds as the amount; all other types
           // report the rep count.
           if (myMissionInfo.getType() == 72 || myMissionInfo.getType() == 78){
                missionInfoDetail.setPoseDetectionData_With_DUR(ptype,(float) kc, totaltime );
            } else {
                missionInfoDetail.setPoseDetectionData_With_DUR(ptype,(float) kc, times);
            }

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("token", tokenHandler.getToke(this));
            map.put("missionInfoDetail", missionInfoDetail);
            String json = gson.toJson(map);
            try {
                String response = HttpUtile.getHtmlByPost(strUrl, json);

                JSONObject jsonObject = new JSONObject(response);
                jsonObject.getBoolean("isSuccess");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }




    /**
     * Releases the speech engine, sound pool and pose detector, and cancels both timers so no
     * tick posts to the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) { tts.stop(); tts.shutdown(); }
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        if (soundPool != null) { soundPool.release(); soundPool = null; }
        if (poseDetector != null) poseDetector.close();
    }
}
