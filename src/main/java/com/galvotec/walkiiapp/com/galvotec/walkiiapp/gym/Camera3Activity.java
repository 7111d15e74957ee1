/*
 * Runs a front-camera workout session. Each analysed frame goes through ML Kit pose detection, and
 * the landmarks drive first a calibration step and then one per-exercise state machine that counts
 * repetitions. Frames reach imageProcess through the CameraX analyzer on the main executor. While
 * isInitUserCaliration is true, handleCalibration waits for eyes and ankles to sit in a target
 * zone and starts a five-second countdown; when it ends, isStart lets handleExercise dispatch on
 * exercisetype. Each detector turns landmark geometry into stage changes, calls countOne on a
 * finished rep, and sets pose1, pose2 and pose_shift, which are handed to the skeleton overlay
 * after every frame. showUserFinishInfo checks the count or elapsed seconds against the target;
 * finish_exercise then posts the result and either chains to the next combo item or shows a finish
 * dialog.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.app.Dialog;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Image;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Almost all of this activity's state is read and written on the main thread. The analyzer runs on
 * the main executor, the detection success listener is registered without an executor, and both
 * timers post their work through runOnUiThread, so the many plain fields below need no locking.
 */
public class Camera3Activity extends BaseActivity {


    private PreviewView previewView;
    private SkeletonOverlayView skeletonOverlayView;

    private int soundID;
    private SoundPool soundPool;

    private ImageView initbody;
    private TextView showCount, tvsec, showinitCountDown;
    private View poseframe1, poseframe2, poseframe3, poseframe4, poseframe5;
    private View mark1_left, mark1_right, mark2_left, mark2_right;

    private PoseDetector poseDetector;


    /**
     * Size of the last frame passed to calucate. Both start at 0, so the first real frame always
     * triggers the scale computation, and any later size change triggers it again.
     */
    private int imageWidth = 0, imageHeight = 0;

    /**
     * Mapping from image coordinates to preview pixels, set by calucate and applied by
     * translateX/translateY. Every threshold in the detectors is therefore in preview pixels, as a
     * fraction of preview width or height, or as a fraction of a body length measured in those
     * same pixels.
     */
    private float scaleFactor = 1f;
    private float postScaleWidthOffset = 0f;
    private float postScaleHeightOffset = 0f;

    /**
     * The countdown timer shows this value and then decrements it. triggerRecalibration,
     * advanceCombo and continueOneSet set it back to 5 before a new countdown.
     */
    private int intiCountSec = 5;
    /**
     * In showUserFinishInfo this target is compared with elapsed seconds (countDur) when the
     * mission type is 86, and with the rep count otherwise. A combo item overwrites it.
     */
    private int missionTargettime = 20;
    /**
     * Selects the detector in handleExercise, the reference captured during calibration and the
     * spoken start phrase; applyComboItem overwrites it for combo sessions.
     */
    private int exercisetype = 0; // 0squat | 1skaterhops | 2standingObliqueCrunches | 3Boxing | 4jumpingjack |
    // 5Burpees | 6Windmill | 7Fly | 8lungSquat | 9kneekick
    private int frameW = 720, frameH = 1280;

    /**
     * Calories per counted rep; API_insertmissioninfodetail multiplies it by the submitted rep
     * count.
     */
    private double kcal = 0;
    /**
     * Parsed from the "data" extra. Its getType result picks between rep and time handling in
     * showUserFinishInfo, triggerTimer, the finish dialog and the upload.
     */
    private MyMissionInfo myMissionInfo = null;

    /** Combo session: ordered exercise checkpoints to chain through (null when not combo). */
    private List<ComboItem> combo = null;
    /**
     * Index into combo of the running exercise. applyComboItem copies that item's type, target and
     * calories into exercisetype, missionTargettime and kcal.
     */
    private int comboIndex = 0;
    /**
     * True only when the "combo" extra parsed to a non-empty list. While items remain after the
     * current one, finish_exercise calls advanceCombo instead of showing the dialog.
     */
    private boolean isCombo = false;


    /**
     * Created in findview, which must run before onCreate attaches its listener to this future.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    /**
     * While isInitUserCaliration is true, frames go to handleCalibration. It turns false as soon
     * as the countdown is scheduled, but isStart only turns true when the countdown ends. Frames
     * in between update the overlay and the count display but run no detector.
     */
    private boolean isInitUserCaliration = true;
    private boolean isStart = false;
    /**
     * Set by finish_exercise and checked in showUserFinishInfo, so later frames of the same set
     * cannot finish it again.
     */
    private boolean isFinished = false;

    /**
     * finishTimes is the rep count. lasttime is the count last seen by showUserFinishInfo, and a
     * change plays the sound. countDur holds the seconds ticked by timer2.
     */
    private int finishTimes = 0, lasttime = 0, countDur = 0;

    /* ================= State constants (HAND_* constants are shared) ================= */
    private static final int HAND_LEFT = 0, HAND_RIGHT = 1;

    // 0 Squat
    private static final int SQUAT_STAND = 0, SQUAT_DOWN = 1;

    // 8 Lunge
    private static final int LUNGE_STAND = 0, LUNGE_DOWN = 1;

    // 2 Oblique Crunch phases
    private static final int OBLIQUE_NEUTRAL = 0, OBLIQUE_LEFT = 1, OBLIQUE_RIGHT = 2;

    // 1 Skater Hops stages
    private static final int SKATER_LEFT = 0, SKATER_LEFT_DONE = 1, SKATER_RIGHT = 2, SKATER_RIGHT_DONE = 3;
    /** How long each skater hop must be held before moving on (ms). */
    private static final long SKATER_HOLD_MS = 500L;

    // 4 Jumping Jack / 5 Burpee
    private static final int JJ_CLOSED = 0, JJ_OPEN = 1;
    /**
     * BURPEE_NONE is only the starting value. After the first hands-down or hands-up frame, the
     * stage alternates between DOWN and UP.
     */
    private static final int BURPEE_NONE = 0, BURPEE_DOWN = 1, BURPEE_UP = 2;

    // 7 Fly
    private static final int FLY_DOWN = 0, FLY_UP = 1;
    // 6 Windmill
    private static final int WM_UP1 = 0, WM_LANKLE = 1, WM_UP2 = 2, WM_RANKLE = 3;
    // 9 Knee Kick
    private static final int KK_UP = 0, KK_KNEE = 1;
    // 3 Boxing: three punches per side, then switch sides
    private static final int BOXING_PUNCHES_PER_SIDE = 3;
    /**
     * The side whose target box is live. It flips after every BOXING_PUNCHES_PER_SIDE registered
     * punches.
     */
    private static final int BOX_SIDE_LEFT = 0, BOX_SIDE_RIGHT = 1;
    /** Hand for the n-th punch (0..2) on each side: right, left, right on the left side;
     *  mirrored on the right side. */
    private static final int[] BOX_LEFT_HANDS = {HAND_RIGHT, HAND_LEFT, HAND_RIGHT};
    /**
     * Indexed by boxingPunchCount, which stays in 0..2 because boxingRegisterPunch wraps it back
     * to 0 on reaching BOXING_PUNCHES_PER_SIDE.
     */
    private static final int[] BOX_RIGHT_HANDS = {HAND_LEFT, HAND_RIGHT, HAND_LEFT};
    /** How long a boxing step may wait without a punch before the voice cue (ms). */
    private static final long BOX_CUE_DWELL_MS = 2000L;

    /* ================= Per-exercise runtime ================= */
    private int squatStage = SQUAT_STAND;
    /**
     * Set by captureSquatRefs during calibration. Squat and lunge detection return early until it
     * is true, and advanceCombo and continueOneSet clear it so the next calibration measures
     * again.
     */
    private boolean squatRefCaptured = false;
    /**
     * Scales the squat and lunge depth tests and the squat feet check. It is also pushed to the
     * overlay when captured.
     */
    private float squatKneeHipDist = 0f;          // kneeY - hipY captured while standing (screen y grows downward)

    /**
     * lungeGuideSide flips after each counted lunge and decides which ankle must reach the guide
     * position.
     */
    private int lungeStage = LUNGE_STAND, lungeGuideSide = HAND_LEFT;
    /**
     * Lunge keeps its own one-second gate, separate from the shared lastCountMs in countOne.
     */
    private long lungeLastCountMs = 0;

    private int obliqueActiveSide = OBLIQUE_LEFT; // side waiting for the next crunch; starts on the left

    /**
     * skaterDoneMs records when the current hop was first matched; each DONE stage waits
     * SKATER_HOLD_MS from it.
     */
    private int skaterStage = SKATER_LEFT;
    private long skaterDoneMs = 0;

    private int jjStage = JJ_CLOSED;
    private int burpeeStage = BURPEE_NONE;

    /**
     * lastFlyCountMs gives the fly its own one-second gate, which speaks a slow-down cue instead
     * of dropping the rep silently.
     */
    private int flyStage = FLY_DOWN;
    private long lastFlyCountMs = 0;

    /**
     * Cycles through four stages and counts a rep at each of the two ankle stages.
     */
    private int wmStage = WM_UP1;

    /**
     * kkActiveKnee flips after each counted knee kick, so the knees alternate starting from the
     * left.
     */
    private int kkStage = KK_UP, kkActiveKnee = HAND_LEFT;

    /**
     * Boxing detection returns early until captureBoxingRef has set this flag and boxingArmReach.
     */
    private boolean boxingRefCaptured = false;
    private float boxingArmReach = 0f;            // average full arm-extension length (px)
    private int boxingActiveSide = BOX_SIDE_LEFT;
    private int boxingPunchCount = 0;             // punches on the active side this round (0..2)
    /**
     * These record whether each wrist was inside the box on the previous frame. A punch registers
     * only on the frame a wrist enters, so a fist held in the box counts once.
     */
    private boolean boxingLeftInside = false, boxingRightInside = false;
    // Step-change tracking for the delayed voice cue in detectBoxing.
    private int boxLastSide = -1, boxLastStep = -1;
    /**
     * boxStateMs is when the current side-and-step pair began. boxCued makes the delayed cue fire
     * at most once per step.
     */
    private long boxStateMs = 0;
    private boolean boxCued = false;

    private static final int GUIDE_CALIBRATION = 0, GUIDE_INSTRUCTION = 1, GUIDE_EXERCISE = 2;
    /** Guide stage (calibration / instruction / exercise). */
    private int guideStage = GUIDE_CALIBRATION;

    /** Minimum gap between voice prompts (ms) to avoid spamming TTS. */
    private static final long TTS_COOLDOWN_MS = 2500L;
    /**
     * lastTtsMs is the time of the last prompt speak accepted; speakForce zeroes it to pass the
     * cooldown.
     */
    private TextToSpeech tts;
    private long lastTtsMs = 0;
    /** Whether voice guidance is on; toggled by the speaker button, default on. */
    private boolean voiceEnabled = true;
    /** Last spoken form-correction hint (to avoid repeating the same cue); 0 = none. */
    private int lastSpokenHint = 0;
    /** Minimum hold (ms) of "down" during a squat for a rep to count. */
    private static final long SQUAT_MIN_REP_MS = 350L;
    /** System time when the squat stage entered "down" (for minimum hold). */
    private long squatDownEnterMs = 0;
    /** Time of the last counted rep (reps are rate-limited to one per second, except boxing). */
    private long lastCountMs = 0;
    /**
     * Speak text "immediately" bypassing the 2.5s cooldown window (for rep counts
     * and key cues). Resetting lastTtsMs lets it pass speak().
     */
    private void speakForce(String text) {
        // Returns before touching lastTtsMs when muted, so muting leaves the cooldown window as it
        // was.
        if (!voiceEnabled) return;
        // With lastTtsMs at 0, now minus 0 far exceeds TTS_COOLDOWN_MS, so speak accepts the text.
        // speak then stores now, so any ordinary speak in the next 2.5 s is dropped.
        lastTtsMs = 0;
        speak(text);
    }


    /**
     * Whether most of the body is inside the camera frame: at least half of the detected key points
     * (nose, shoulders, hips, knees, ankles) must have an in-frame likelihood of 0.5 or more.
     */
    private boolean isBodyMostlyInFrame(Pose pose) {
        // Nine landmarks. Missing ones are skipped, so they count neither for nor against the
        // ratio.
        int[] keyPoints = {
                PoseLandmark.NOSE,
                PoseLandmark.LEFT_SHOULDER, PoseLandmark.RIGHT_SHOULDER,
                PoseLandmark.LEFT_HIP, PoseLandmark.RIGHT_HIP,
                PoseLandmark.LEFT_KNEE, PoseLandmark.RIGHT_KNEE,
                PoseLandmark.LEFT_ANKLE, PoseLandmark.RIGHT_ANKLE,
        };
        int total = 0, visible = 0;
        for (int type : keyPoints) {
            PoseLandmark lm = pose.getPoseLandmark(type);
            if (lm == null) continue;
            total++;
            if (lm.getInFrameLikelihood() >= 0.5f) visible++;
        }
        // Integer form of visible/total >= 0.5. With 8 landmarks present, 4 visible gives 8 >= 8,
        // true; 3 visible gives 6 < 8, false. With no landmarks, total is 0 and the result is
        // false, which leads the caller to recalibrate.
        return total > 0 && visible * 2 >= total;
    }


    /**
     * Shared by onCreate for parsing the extras and by the upload thread for writing the request
     * body. The date format only matters for Date fields.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    /**
     * timer drives the pre-start countdown and timer2 the elapsed-seconds tick. A cancelled Timer
     * cannot be reused, so each countdown and each triggerTimer call creates a new one.
     */
    private Timer timer;
    private Timer timer2;
    /**
     * Per-frame outputs for the overlay. Each detector gives pose1 and pose2 its own meaning, and
     * countOne sets poseJustDone, which imageProcess clears at the start of every frame.
     */
    private boolean pose1 = false, pose2 = false, poseJustDone = false;
    /**
     * pose_shift carries a detector's current stage, hand or side index to the overlay.
     */
    private int pose_shift = 0, poseStatus = 0, poseStatus2 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera3);
        getSupportActionBar().hide();


        // The listener reads the tts field, which holds the engine once the constructor returns.
        // The calibration cue is spoken only on successful init, and speak still drops it when
        // muted.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(ttsLocale());
                speak(getString(R.string.cam3_cue_calib));
            }
        });


        // Bundle getInt and getDouble return 0 for absent keys, so a missing type selects the
        // squat and a missing target gives 0.
        Bundle bundle = getIntent().getExtras();
        exercisetype = bundle.getInt("type");
        kcal = bundle.getDouble("kcal");
        missionTargettime = bundle.getInt("target");
        myMissionInfo = gson.fromJson(bundle.getString("data"), MyMissionInfo.class);

        // Combo all-in-one: optional ordered checkpoint list (additive; single exercise unchanged).
        String comboJson = bundle.getString("combo");
        // Without the extra, the single-exercise values read above stay in place. A non-empty list
        // overrides them with item 0 before the views and camera are set up.
        if (comboJson != null) {
            combo = gson.fromJson(comboJson, new TypeToken<List<ComboItem>>() {}.getType());
            if (combo != null && !combo.isEmpty()) {
                isCombo = true;
                comboIndex = 0;
                applyComboItem(0);
            }
        }

        // findview creates cameraProviderFuture and the pose detector, so it has to run before the
        // listener below is attached.
        findview();


        // The provider is fetched on the main executor. On failure the exception is only printed
        // and nothing is bound, so no frames ever arrive.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindImageAnalysis(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));


        // For mission type 78 the clock starts at 00:00 and the count label shows the full target.
        if (myMissionInfo.getType() == 78) {
            tvsec.setText("00:00");
            showCount.setText(Integer.toString(missionTargettime));
        }

        // One stream at most, loaded with the single rep sound played by sound().
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);

        soundID = soundPool.load(this, R.raw.sound, 1);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }


    /* ================= TTS helpers ================= */

    /** Match the spoken voice to the app language (ja/en/zh); default en. */
    private Locale ttsLocale() {
        // Only the language code is checked. A default of "zh" picks Traditional Chinese whatever
        // the region, and anything other than ja or zh falls back to US English.
        String l = java.util.Locale.getDefault().getLanguage();
        if ("ja".equals(l)) return Locale.JAPANESE;
        if ("zh".equals(l)) return Locale.TRADITIONAL_CHINESE;
        return Locale.US;
    }

    private void speak(String text) {
        // A null engine means speech is not available yet, so the call is a no-op.
        if (!voiceEnabled || tts == null) return;
        long now = System.currentTimeMillis();
        if (now - lastTtsMs < TTS_COOLDOWN_MS) return;     // Prevent excessive frequency speaking
        lastTtsMs = now;
        // QUEUE_FLUSH drops any utterance in progress, so a newer prompt replaces an older one
        // instead of waiting behind it.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void findview() {

        ((Button) findViewById(R.id.btncancel)).setOnClickListener(v -> finish());

        // Voice guidance toggle: default on; purely client-side, sends no API.
        final Button btnVoice = findViewById(R.id.btnvoice);
        // The button shows only its background drawable, which swaps between speaker and mute on
        // each tap.
        btnVoice.setText("");
        btnVoice.setBackgroundResource(voiceEnabled ? R.drawable.btn_speaker : R.drawable.btn_mute);
        btnVoice.setOnClickListener(v -> {
            voiceEnabled = !voiceEnabled;
            btnVoice.setBackgroundResource(voiceEnabled ? R.drawable.btn_speaker : R.drawable.btn_mute);
            if (!voiceEnabled && tts != null) {
                tts.stop();           // Mute also stops the sound currently being spoken
            }
        });


        showCount = findViewById(R.id.tvCount);
        showinitCountDown = findViewById(R.id.init_countdown);
        tvsec = findViewById(R.id.tvsec);
        initbody = findViewById(R.id.initbody);


        poseframe1 = findViewById(R.id.poseframe1);
        poseframe2 = findViewById(R.id.poseframe2);
        poseframe3 = findViewById(R.id.poseframe3);
        poseframe4 = findViewById(R.id.poseframe4);
        poseframe5 = findViewById(R.id.poseframe5);

        mark1_left = findViewById(R.id.mark1_left);
        mark1_right = findViewById(R.id.mark1_right);

        mark2_left = findViewById(R.id.mark2_left);
        mark2_right = findViewById(R.id.mark2_right);


        previewView = findViewById(R.id.previewView);
        skeletonOverlayView = findViewById(R.id.skeletonOverlay);

        // The font asset is loaded once and shared by the three numeric labels.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        tvsec.setTypeface(face);
        showinitCountDown.setTypeface(face);
        showCount.setTypeface(face);
        showCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
        showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);

        showinitCountDown.setText(getString(R.string.cam3_label_calibrating)
                + "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");


        // This only requests the provider; binding happens in the listener attached in onCreate.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // STREAM_MODE treats input as consecutive video frames and tracks the person across them,
        // which suits the live analyzer.
        poseDetector =
                PoseDetection.getClient(
                        new PoseDetectorOptions.Builder()
                                .setDetectorMode(PoseDetectorOptions.STREAM_MODE).build());


    }

    private void bindImageAnalysis(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Front lens. translateX mirrors x so that landmark positions line up with the preview.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build();

        // KEEP_ONLY_LATEST replaces any waiting frame with the newest one while the current frame
        // is still open. Detection therefore never builds a queue, and frames are skipped when it
        // runs slow.
        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

        // The frame is closed only when the detection task completes, on success or failure. Until
        // then the analyzer gets no new frame.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
            // The mapping is recomputed only when the frame size differs from the last one seen,
            // for example on the first frame.
            if (imageHeight != imageProxy.getHeight() || imageWidth != imageProxy.getWidth())
                calucate(imageProxy);
            imageProcess(imageProxy).addOnCompleteListener(task -> imageProxy.close());

        });


        // Bound to this activity's lifecycle, so CameraX starts and stops the camera with it.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }

    /**
     * Returns the detection task so the analyzer can close the frame when it completes. The
     * rotation degrees let ML Kit return landmarks in upright image coordinates, which is the
     * space calucate's mapping expects.
     */
    public Task<Pose> imageProcess(ImageProxy imageProxy) {
        Image mediaImage = imageProxy.getImage();
        InputImage inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

        return poseDetector.process(inputImage)
                .addOnSuccessListener(pose -> {
                    // A frame with no person ends here: no state changes, no overlay update and no
                    // finish check.
                    if (pose.getAllPoseLandmarks().isEmpty()) return;

                    // Any landmark may be null. Each detector checks the ones it uses before
                    // reading positions.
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
                    PoseLandmark leftHip = pose.getPoseLandmark(PoseLandmark.LEFT_HIP);
                    PoseLandmark rightHip = pose.getPoseLandmark(PoseLandmark.RIGHT_HIP);


                    poseJustDone = false;   // Default to false every frame; true when a rep is completed

                    if (isInitUserCaliration) {
                        handleCalibration(pose, leftEye, rightEye, leftAnkle, rightAnkle);
                        // handleCalibration clears isInitUserCaliration when the zone check
                        // passes, so this tells whether this very frame completed calibration.
                        boolean calibrated = !isInitUserCaliration; // Calibration just completed
                        // The overlay gets the same scale and offsets as translateX and
                        // translateY, so its drawing lines up with the markers.
                        runOnUiThread(() ->
                                skeletonOverlayView.updateCalibration(pose, scaleFactor, postScaleWidthOffset, postScaleHeightOffset, calibrated));
                        // Called in both branches, so the count display and the finish check run
                        // on every frame with a person, even before the exercise starts.
                        showUserFinishInfo(finishTimes);
                    } else {
                        // Between the start and end of the countdown isStart is false, so no
                        // detector runs and no rep can be counted.
                        if (isStart) {
                            if (isBodyMostlyInFrame(pose)) {
                                handleExercise(leftEye, rightEye, leftWrist, rightWrist, leftShoulder, rightShoulder,
                                        leftKnee, rightKnee, leftElbow, rightElbow, leftAnkle, rightAnkle, leftHip, rightHip);
                            } else {
                                triggerRecalibration();  // Body partially out of frame -> trigger re-calibration
                            }
                        }
                        // Copied into locals because the posted lambda can only capture
                        // effectively final values.
                        boolean p1 = pose1, p2 = pose2;
                        // Extra overlay flags: jumping jack passes pose1, lunge and knee kick pass pose2.
                        boolean pose3 = (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_JUMPINGJACK) ? pose1 : false;
                        // pose4 falls back to pose3. For jumping jack both extra flags equal
                        // pose1; for lunge and knee kick pose4 is pose2 and pose3 is false; for
                        // every other type both are false.
                        boolean pose4 = (exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_lungSquat
                                || exercisetype == MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_kneekick) ? pose2 : pose3;
                        boolean justDone = poseJustDone;
                        int shift = pose_shift;
                        runOnUiThread(() ->
                                skeletonOverlayView.updateExercise(pose, scaleFactor, postScaleWidthOffset, postScaleHeightOffset,
                                        exercisetype, justDone, p1, p2, pose4, pose3, shift));
                        showUserFinishInfo(finishTimes);
                    }


                })
                .addOnFailureListener(e -> {
                });


    }


    /* ===================== Re-calibration ===================== */

    /**
     * Body partially out of frame -> drop back to the "initial calibration + five-second countdown" state.
     */
    private void triggerRecalibration() {
        if (isInitUserCaliration) return;   // Already in calibration, no need to repeat
        // Counts and stage machines are not reset here, so after re-framing the set resumes where
        // it stopped. The next passing zone check captures fresh references and starts a new
        // countdown.
        isInitUserCaliration = true;
        isStart = false;
        intiCountSec = 5;
        // Cancelling timer stops a countdown still in progress. Cancelling timer2 pauses countDur;
        // triggerTimer creates a new timer2 after the next countdown, and it continues from the
        // kept value.
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        runOnUiThread(() -> {
            if (showinitCountDown != null) {
                // The label is set back from the 150 dp countdown-digit size to a message size.
                showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                showinitCountDown.setText(getString(R.string.cam3_label_reframe));
                showinitCountDown.setVisibility(View.VISIBLE);
            }
        });
        // Uses plain speak, so this cue is dropped if another prompt was spoken in the last 2.5 s.
        speak(getString(R.string.cam3_cue_reframe));
    }


    /* ===================== Initial Calibration ===================== */

    /**
     * Initial calibration: the user lines up eyes and ankles with the four markers.
     * -> Once all four points are inside the target zone, capture the reference measurements
     *    (squat/lunge: hip-to-knee distance, boxing: arm reach).
     * -> After the 5-second countdown, the exercise starts.
     */
    private void handleCalibration(Pose pose, PoseLandmark leftEye, PoseLandmark rightEye,
                                   PoseLandmark leftAnkle, PoseLandmark rightAnkle) {

        // Each marker follows its landmark every frame. resizeViewforCircle places the landmark at
        // the marker's bottom-right corner.
        mark1_left.setLayoutParams(resizeViewforCircle((int) translateX(leftEye.getPosition().x),
                (int) translateY(leftEye.getPosition().y), 40, 40));
        mark1_right.setLayoutParams(resizeViewforCircle((int) translateX(rightEye.getPosition().x),
                (int) translateY(rightEye.getPosition().y), 40, 40));

        mark2_left.setLayoutParams(resizeViewforCircle((int) translateX(leftAnkle.getPosition().x),
                (int) translateY(leftAnkle.getPosition().y), 40, 40));
        mark2_right.setLayoutParams(resizeViewforCircle((int) translateX(rightAnkle.getPosition().x),
                (int) translateY(rightAnkle.getPosition().y), 40, 40));

        // After the markers are shown, the zone check below needs eye x inside the middle third of
        // the width, eye y below one eighth of the height, the left eye no lower than a further
        // 20% of the height, and the right ankle below seven eighths of the height. On a 1080x1920
        // preview that is eye x in (360, 720), left-eye y in (240, 624) and right-ankle y above
        // 1680.
        mark1_left.setVisibility(View.VISIBLE);
        mark1_right.setVisibility(View.VISIBLE);
        mark2_left.setVisibility(View.VISIBLE);
        mark2_right.setVisibility(View.VISIBLE);

        //  All four calibration points are within the designated area
        if ((int) translateX(leftEye.getPosition().x) > previewView.getWidth() / 3
                && (int) translateX(rightEye.getPosition().x) < previewView.getWidth() * 2 / 3
                && (int) translateY(rightEye.getPosition().y) > previewView.getHeight() / 8
                && (int) translateY(leftEye.getPosition().y) > previewView.getHeight() / 8f
                && (int) translateY(leftEye.getPosition().y) < previewView.getHeight() / 8f + previewView.getHeight() * 0.2f

                && (int) translateX(leftAnkle.getPosition().x) > previewView.getWidth() / 3
                && (int) translateX(rightAnkle.getPosition().x) < previewView.getWidth() * 2 / 3
                && (int) translateY(rightAnkle.getPosition().y) > previewView.getHeight() * 7 / 8
                && (int) translateY(leftAnkle.getPosition().y) < previewView.getHeight() * 7 / 8 + previewView.getWidth() / 3) {

            // Squat/lunge: capture the hip-to-knee distance
            if (exercisetype == 0) captureSquatRefs(pose);
            if (exercisetype == 8) captureSquatRefs(pose);   // lunge also uses this geometric base
            if (exercisetype == 3) captureBoxingRef(pose);   // Boxing: capture arm reach

            // The calibration message is replaced by a blank label at 150 dp, which the countdown
            // ticks then fill with digits.
            showinitCountDown.setText(" ");
            showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
            showinitCountDown.setVisibility(View.VISIBLE);
            mark1_left.setVisibility(View.GONE);
            mark1_right.setVisibility(View.GONE);
            mark2_left.setVisibility(View.GONE);
            mark2_right.setVisibility(View.GONE);
            // The body outline guide is hidden once the user is in place; other views are
            // null-checked here.
            if (initbody != null) initbody.setVisibility(View.GONE);

            // Ticks every second, starting at once. Each tick shows intiCountSec and then
            // decrements it.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(() -> {
                        showinitCountDown.setText(Integer.toString(intiCountSec));
                        intiCountSec--;
                        // Starting at 5, the ticks show 5, 4, 3, 2, 1, 0. The seventh tick sets
                        // "-1", decrements to -2 and hides the label in the same block, so the
                        // exercise starts about six seconds after the zone check.
                        if (intiCountSec < -1) {
                            timer.cancel();
                            showinitCountDown.setVisibility(View.GONE);
                            // The next frame now reaches handleExercise. triggerTimer starts
                            // counting elapsed seconds from this moment.
                            isStart = true;
                            tvsec.setVisibility(View.VISIBLE);
                            triggerTimer();


                            // speakForce makes sure the cooldown never swallows the start phrase;
                            // any type not listed gets the default phrase.
                            if (exercisetype == 0) speakForce(getString(R.string.cam3_start_squat));
                            else if (exercisetype == 1) speakForce(getString(R.string.cam3_start_skater));
                            else if (exercisetype == 6) speakForce(getString(R.string.cam3_start_windmill));
                            else if (exercisetype == 7) speakForce(getString(R.string.cam3_start_fly));
                            else if (exercisetype == 5) speakForce(getString(R.string.cam3_start_burpee));
                            else if (exercisetype == 4) speakForce(getString(R.string.cam3_start_jumpingjack));
                            else if (exercisetype == 3) speakForce(getString(R.string.cam3_start_boxing));
                            else if (exercisetype == 2) speakForce(getString(R.string.cam3_start_oblique));
                            else if (exercisetype == 8) speakForce(getString(R.string.cam3_start_lungsquat));
                            else if (exercisetype == 9) speakForce(getString(R.string.cam3_start_kneekick));
                            else
                                speakForce(getString(R.string.cam3_start_default));
                        }
                    });
                }
            }, 0, 1000);
            // Cleared right after scheduling, so the next frames skip calibration while the
            // countdown is still running. A passing zone check therefore starts only one countdown
            // until calibration is re-entered.
            isInitUserCaliration = false;
        }
    }


    /* ===================== Dispatched by exercise type ===================== */

    private void handleExercise(PoseLandmark leftEye, PoseLandmark rightEye,
                                PoseLandmark leftWrist, PoseLandmark rightWrist,
                                PoseLandmark leftShoulder, PoseLandmark rightShoulder,
                                PoseLandmark leftKnee, PoseLandmark rightKnee,
                                PoseLandmark leftElbow, PoseLandmark rightElbow,
                                PoseLandmark leftAnkle, PoseLandmark rightAnkle,
                                PoseLandmark leftHip, PoseLandmark rightHip) {
        // A type value outside the listed cases runs no detector, so its count never changes.
        switch (exercisetype) {
            case 0:
                detectSquat(leftHip, rightHip, leftKnee, rightKnee, leftAnkle, rightAnkle);
                break;
            case 1:
                detectSkaterHops(leftWrist, rightWrist, leftAnkle, rightAnkle);
                break;
            case 2:
                detectObliqueCrunches(leftElbow, rightElbow, leftKnee, rightKnee, leftWrist, rightWrist, leftEye, rightEye);
                break;
            case 3:
                detectBoxing(leftShoulder, rightShoulder, leftWrist, rightWrist);
                break;
            case 4:
                detectJumpingJack(leftAnkle, rightAnkle, leftWrist, rightWrist, leftShoulder, rightShoulder);
                break;
            case 5:
                detectBurpees(leftWrist, rightWrist, leftEye, rightEye, leftHip, rightHip);
                break;
            case 7:
                detectFly(leftWrist, rightWrist, leftShoulder, rightShoulder, leftElbow, rightElbow);
                break;
            case 6:
                detectWindmill(leftWrist, rightWrist, leftShoulder, rightShoulder,
                        leftHip, rightHip, leftKnee, rightKnee, leftAnkle, rightAnkle);
                break;
            case 8:
                detectLungSquat(leftHip, rightHip, leftKnee, rightKnee, leftAnkle, rightAnkle);
                break;
            case 9:
                detectKneeKick(leftWrist, rightWrist, leftShoulder, rightShoulder, leftElbow, rightElbow, leftHip, rightHip, leftKnee, rightKnee);
                break;
        }
    }

    /**
     * Count a repetition (+1) and set the flag to notify the skeleton to play a flash.
     * Reps are rate-limited to one per second, except for boxing.
     */
    private void countOne() {
        // The shared gate allows one rep per second for every type except boxing (3), whose reps
        // come from boxingRegisterPunch after six punches.
        long now = System.currentTimeMillis();
        // The caller's stage machine has already advanced when this returns, so a movement
        // finished within a second of the last rep is not counted at all.
        if (exercisetype != 3 && now - lastCountMs < 1000) {
            return;
        }
        lastCountMs = now;
        finishTimes++;
        // Makes the overlay flash for this frame only; imageProcess clears the flag at the start
        // of the next one.
        poseJustDone = true;
        // The count fills the cam3_rep_n phrase as its format argument; on the third rep it is 3.
        speakForce(getString(R.string.cam3_rep_n, finishTimes));
    }

    /**
     * Angle at mid in degrees, from 0 to 180, between the rays to first and last in preview
     * pixels. Mirroring and uniform scaling do not change it. Example: hip (0,0), knee (0,100),
     * ankle (0,200) give vectors (0,-100) and (0,100), cos -1, so 180 for a straight leg; a
     * right-angle bend gives 90.
     */
    private float calculateAngle(PoseLandmark first, PoseLandmark mid, PoseLandmark last) {
        float x1 = translateX(first.getPosition().x), y1 = translateY(first.getPosition().y);
        float x2 = translateX(mid.getPosition().x), y2 = translateY(mid.getPosition().y);
        float x3 = translateX(last.getPosition().x), y3 = translateY(last.getPosition().y);
        float xv1 = x1 - x2, yv1 = y1 - y2, xv2 = x3 - x2, yv2 = y3 - y2;
        float dot = xv1 * xv2 + yv1 * yv2;
        float len1 = (float) Math.sqrt(xv1 * xv1 + yv1 * yv1);
        float len2 = (float) Math.sqrt(xv2 * xv2 + yv2 * yv2);
        // A point coinciding with mid returns 0 instead of dividing by zero. A straight-limb test
        // above 150 or 160 then fails, and a bent test below 150 passes.
        if (len1 == 0 || len2 == 0) return 0f;
        // Clamping keeps rounding error from pushing the ratio outside [-1, 1], where acos returns
        // NaN.
        double cos = Math.max(-1.0, Math.min(1.0, dot / (len1 * len2)));
        return (float) Math.toDegrees(Math.acos(cos));
    }


    /* ===================== Pose Initial Calibration ===================== */

    /** Capture the vertical hip-to-knee distance as the squat/lunge reference. */
    private void captureSquatRefs(Pose pose) {
        PoseLandmark lh = pose.getPoseLandmark(PoseLandmark.LEFT_HIP);
        PoseLandmark rh = pose.getPoseLandmark(PoseLandmark.RIGHT_HIP);
        PoseLandmark lk = pose.getPoseLandmark(PoseLandmark.LEFT_KNEE);
        PoseLandmark rk = pose.getPoseLandmark(PoseLandmark.RIGHT_KNEE);
        // A missing landmark leaves the reference state unchanged. If no reference was captured,
        // squat and lunge detection stay off until a later calibration captures one.
        if (lh == null || rh == null || lk == null || rk == null) return;
        // Averages both sides. Example: hips at y 900 and knees at y 1150 give a gap of 250 px,
        // which becomes the depth scale.
        float hipY = (translateY(lh.getPosition().y) + translateY(rh.getPosition().y)) / 2f;
        float kneeY = (translateY(lk.getPosition().y) + translateY(rk.getPosition().y)) / 2f;
        float gap = kneeY - hipY;                       // Screen y grows downward
        if (gap <= 0) return;                           // Not in a normal standing position
        squatRefCaptured = true;
        squatKneeHipDist = gap;
        // The overlay gets the same gap so it can size its squat guide.
        skeletonOverlayView.setSquatKneeHipDist(gap);
    }

    /** Average full arm length (shoulder->elbow->wrist) of both arms, used to size the boxing target. */
    private void captureBoxingRef(Pose pose) {
        PoseLandmark ls = pose.getPoseLandmark(PoseLandmark.LEFT_SHOULDER);
        PoseLandmark le = pose.getPoseLandmark(PoseLandmark.LEFT_ELBOW);
        PoseLandmark lw = pose.getPoseLandmark(PoseLandmark.LEFT_WRIST);
        PoseLandmark rs = pose.getPoseLandmark(PoseLandmark.RIGHT_SHOULDER);
        PoseLandmark re = pose.getPoseLandmark(PoseLandmark.RIGHT_ELBOW);
        PoseLandmark rw = pose.getPoseLandmark(PoseLandmark.RIGHT_WRIST);
        if (ls == null || le == null || lw == null || rs == null || re == null || rw == null) return;
        // Each arm is measured along the path shoulder to elbow to wrist, so a bent arm still
        // gives its full length. Example: 150 + 140 and 160 + 130 average to a reach of 290 px.
        float left = dist(ls, le) + dist(le, lw);
        float right = dist(rs, re) + dist(re, rw);
        boxingArmReach = (left + right) / 2f;
        boxingRefCaptured = true;
        skeletonOverlayView.setBoxingArmReach(boxingArmReach);
    }

    /**
     * Euclidean distance in preview pixels, after both points are mapped.
     */
    private float dist(PoseLandmark a, PoseLandmark b) {
        float ax = translateX(a.getPosition().x), ay = translateY(a.getPosition().y);
        float bx = translateX(b.getPosition().x), by = translateY(b.getPosition().y);
        return (float) Math.hypot(ax - bx, ay - by);
    }


    /* ===================== 0 Squat ===================== */

    private void detectSquat(PoseLandmark leftHip, PoseLandmark rightHip,
                             PoseLandmark leftKnee, PoseLandmark rightKnee,
                             PoseLandmark leftAnkle, PoseLandmark rightAnkle) {

        // Nothing is counted until calibration has captured the hip-to-knee reference.
        if (!squatRefCaptured || leftHip == null || rightHip == null || leftKnee == null ||
                rightKnee == null || leftAnkle == null || rightAnkle == null) return;

        float hipY = (translateY(leftHip.getPosition().y) + translateY(rightHip.getPosition().y)) / 2f;
        float kneeY = (translateY(leftKnee.getPosition().y) + translateY(rightKnee.getPosition().y)) / 2f;
        float scale = squatKneeHipDist;                 // hip-to-knee distance captured while standing

        // Squat depth: hips have dropped close to knee level
        float deltadown = 0.3f * scale + scale * 0.2f;
        // deltadown is half the standing gap. With a 250 px gap, hipsLow needs hipY > kneeY − 125,
        // so the hips must come within 125 px above knee level or lower.
        boolean hipsLow = hipY > kneeY - deltadown;
        // Average of both knee angles, so one straight leg and one bent leg can still average
        // under 150.
        float kneeAngle = (calculateAngle(leftHip, leftKnee, leftAnkle) + calculateAngle(rightHip, rightKnee, rightAnkle)) / 2f;
        // Feet planted: both ankles at about the same height (difference < a quarter of the hip-to-knee distance)
        boolean feetTogether = Math.abs(translateY(leftAnkle.getPosition().y) - translateY(rightAnkle.getPosition().y)) < squatKneeHipDist * 0.25f;
        // down needs depth, an average knee angle under 150 and ankle heights within a quarter of
        // the gap, which is 62.5 px with a 250 px gap.
        boolean down = hipsLow && kneeAngle < 150 && feetTogether;
        // Standing: knee angle > 160
        boolean up = kneeAngle > 160;

        // Knee angles from 150 to 160 meet neither down nor up, so a borderline angle cannot make
        // the stage flicker between them.
        if (squatStage == SQUAT_STAND && down) {
            squatStage = SQUAT_DOWN;
            // The entry time feeds the minimum-hold check. Clearing lastSpokenHint lets the feet
            // hint play again on a later attempt.
            squatDownEnterMs = System.currentTimeMillis();
            lastSpokenHint = 0;
        } else if (squatStage == SQUAT_DOWN && up) {
            // Example: down entered at 1000 ms and up seen at 1300 ms gives 300 < 350. The stage
            // still returns to stand, but no rep counts and the cam3_cue_squat_slow cue is spoken
            // if the cooldown allows.
            long held = System.currentTimeMillis() - squatDownEnterMs;
            squatStage = SQUAT_STAND;
            if (held >= SQUAT_MIN_REP_MS) countOne();
            else speak(getString(R.string.cam3_cue_squat_slow));
        } else if (squatStage == SQUAT_STAND && hipsLow && kneeAngle < 150 && !feetTogether && isStart) {
            // About to squat (hips low, knees bent) but the feet are not planted
            if (lastSpokenHint != 8) {
                // The hint stays 8 until a squat enters down, so this hint plays once per attempt
                // rather than every frame.
                lastSpokenHint = 8;   // feet-planted hint
                speak(getString(R.string.cam3_cue_feet_planted));
            }
        }

        // pose1 = squatting down, pose2 = standing
        pose1 = (squatStage == SQUAT_DOWN);
        // pose1 and pose2 are always opposite here, because the squat stage has only two values.
        pose2 = (squatStage == SQUAT_STAND);
    }


    /* ===================== 1 Skater Hops ===================== */

    private void detectSkaterHops(PoseLandmark leftWrist, PoseLandmark rightWrist,
                                  PoseLandmark leftAnkle, PoseLandmark rightAnkle) {
        // Rep logic needs only wrists and ankles; nothing here depends on the squat reference.
        if (leftWrist == null || rightWrist == null || leftAnkle == null || rightAnkle == null) return;

        float rax = translateX(rightAnkle.getPosition().x), ray = translateY(rightAnkle.getPosition().y);
        float lax = translateX(leftAnkle.getPosition().x), lay = translateY(leftAnkle.getPosition().y);
        float lwx = translateX(leftWrist.getPosition().x), lwy = translateY(leftWrist.getPosition().y);
        float rwx = translateX(rightWrist.getPosition().x), rwy = translateY(rightWrist.getPosition().y);

        // Both tolerances come from the preview width: xw (20%) bounds the vertical wrist-to-ankle
        // gap and yw (26%) the horizontal gap. On a 1080 px preview that is 216 px and 280.8 px.
        float xw = previewView.getWidth() * 0.2f;
        float yw = previewView.getWidth() * 0.26f;

        // A hop to the left side means the right wrist is near the left ankle and the right ankle
        // lies at a smaller x than the left ankle in preview coordinates. The right-side test
        // mirrors this with the left wrist and the right ankle.
        boolean hopToLeftSide = Math.abs(rwx - lax) < yw && Math.abs(rwy - lay) < xw && rax < lax;
        boolean hopToRightSide = Math.abs(lwx - rax) < yw && Math.abs(lwy - ray) < xw && lax > rax;

        // Hop to one side and hold 0.5s -> hop to the other side and hold 0.5s -> count one rep
        long now = System.currentTimeMillis();
        // A rep takes four stages. The two DONE stages only wait for SKATER_HOLD_MS and do not
        // check that the pose is still held.
        switch (skaterStage) {
            case SKATER_LEFT:
                if (hopToLeftSide) {
                    skaterStage = SKATER_LEFT_DONE;
                    skaterDoneMs = now;
                }
                break;
            case SKATER_LEFT_DONE:
                // The stage advances once 500 ms have passed since the hop was matched, whatever
                // the pose is now.
                if (now - skaterDoneMs >= SKATER_HOLD_MS) skaterStage = SKATER_RIGHT;
                break;
            case SKATER_RIGHT:
                if (hopToRightSide) {
                    skaterStage = SKATER_RIGHT_DONE;
                    skaterDoneMs = now;
                }
                break;
            case SKATER_RIGHT_DONE:
                if (now - skaterDoneMs >= SKATER_HOLD_MS) {
                    skaterStage = SKATER_LEFT;
                    // The rep counts on the return to SKATER_LEFT, so one rep is a left hop, a
                    // wait, a right hop and a wait.
                    countOne();
                }
                break;
        }
        // The overlay follows the current skater stage
        pose_shift = skaterStage;
    }


    /* ===================== 2 Standing Oblique Crunches ===================== */

    private void detectObliqueCrunches(PoseLandmark leftElbow, PoseLandmark rightElbow,
                                       PoseLandmark leftKnee, PoseLandmark rightKnee,
                                       PoseLandmark leftw, PoseLandmark rightw,
                                       PoseLandmark leftEye, PoseLandmark rightEye) {
        if (leftElbow == null || rightElbow == null || leftKnee == null || rightKnee == null ||
                leftw == null || rightw == null || leftEye == null || rightEye == null) return;

        // Half-widths of the closeness box around the elbow-knee midpoint. Because both points are
        // equally far from their midpoint, the tests mean the elbow-knee gap must be under 31% of
        // width horizontally and under 37% vertically: 334.8 px and 399.6 px on a 1080 px preview.
        float lo_tmp_r = previewView.getWidth() * 0.155f;
        float ro_tmp_r = previewView.getWidth() * 0.185f;

        float lax = translateX(leftElbow.getPosition().x), lay = translateY(leftElbow.getPosition().y);
        float rax = translateX(rightElbow.getPosition().x), ray = translateY(rightElbow.getPosition().y);
        float lkx = translateX(leftKnee.getPosition().x), lky = translateY(leftKnee.getPosition().y);
        float rkx = translateX(rightKnee.getPosition().x), rky = translateY(rightKnee.getPosition().y);

        // Left crunch: left elbow and left knee close to their midpoint
        float centerX = (lax + lkx) / 2f;
        float centerY = (lay + lky) / 2f;
        boolean leftElbowClose =
                Math.abs(lax - centerX) < lo_tmp_r &&
                        Math.abs(lay - centerY) < ro_tmp_r &&
                        Math.abs(lkx - centerX) < lo_tmp_r &&
                        Math.abs(lky - centerY) < ro_tmp_r;
        // Right crunch: right elbow and right knee close to their midpoint
        float centerX_right = (rax + rkx) / 2f;
        float centerY_right = (ray + rky) / 2f;
        boolean rightElbowClose =
                Math.abs(rax - centerX_right) < lo_tmp_r &&
                        Math.abs(ray - centerY_right) < ro_tmp_r &&
                        Math.abs(rkx - centerX_right) < lo_tmp_r &&
                        Math.abs(rky - centerY_right) < ro_tmp_r;
        // Hands on head: both wrists near the midpoint of the eyes
        float headX = (translateX(leftEye.getPosition().x) + translateX(rightEye.getPosition().x)) / 2f;
        float headY = (translateY(leftEye.getPosition().y) + translateY(rightEye.getPosition().y)) / 2f;
        // The hands-on-head radius is based on height: 18% of 1920 px gives 345.6 px around the
        // midpoint between the eyes.
        float headNear = previewView.getHeight() * 0.18f;
        float lwx = translateX(leftw.getPosition().x), lwy = translateY(leftw.getPosition().y);
        float rwx = translateX(rightw.getPosition().x), rwy = translateY(rightw.getPosition().y);
        boolean handsOnHead =
                Math.hypot(lwx - headX, lwy - headY) < headNear &&
                        Math.hypot(rwx - headX, rwy - headY) < headNear;
        // obliqueActiveSide is the side waiting for a crunch: a left crunch then a right crunch counts one rep
        if (obliqueActiveSide == OBLIQUE_RIGHT) {
            // Only a right crunch made while the right side is waiting counts, and that side is
            // only reached after a left crunch with hands on head.
            if (rightElbowClose && handsOnHead) {
                countOne();
                obliqueActiveSide = OBLIQUE_LEFT;
                lastSpokenHint = 0;
            } else if (rightElbowClose && isStart && lastSpokenHint != 7) {
                lastSpokenHint = 7;   // hands-on-head hint
                speak(getString(R.string.cam3_cue_hands_head));
            }
        } else {
            if (leftElbowClose && handsOnHead) {
                obliqueActiveSide = OBLIQUE_RIGHT;
                if (isStart && lastSpokenHint != 2) {
                    lastSpokenHint = 2;   // switch-to-right hint
                    speak(getString(R.string.pd_cue_switch_right));
                }
            } else if (leftElbowClose && isStart && lastSpokenHint != 7) {
                lastSpokenHint = 7;   // hands-on-head hint
                speak(getString(R.string.cam3_cue_hands_head));
            }
        }
        // The side is only ever set to LEFT or RIGHT, so exactly one of these is true: pose1 while
        // the right crunch is awaited, pose2 while the left one is.
        pose1 = (obliqueActiveSide != OBLIQUE_LEFT);
        pose2 = (obliqueActiveSide != OBLIQUE_RIGHT);
    }


    /* ===================== 3 Boxing ===================== */

    /** Boxing: the target box sits 70% of an arm's reach beyond the shoulder on the active side;
     *  each punch must land there with the expected hand. */
    private void detectBoxing(PoseLandmark leftShoulder, PoseLandmark rightShoulder,
                              PoseLandmark leftWrist, PoseLandmark rightWrist) {
        // Boxing geometry is sized by the arm reach captured at calibration, so it stays off until
        // that capture succeeds.
        if (!boxingRefCaptured || leftShoulder == null || rightShoulder == null
                || leftWrist == null || rightWrist == null) return;

        float lsx = translateX(leftShoulder.getPosition().x);
        float rsx = translateX(rightShoulder.getPosition().x);
        // The box centre's y is the average shoulder height.
        float shY = (translateY(leftShoulder.getPosition().y) + translateY(rightShoulder.getPosition().y)) / 2f;
        // Taking the minimum and maximum makes leftShX the shoulder on the screen's left,
        // whichever landmark that is after mirroring.
        float leftShX = Math.min(lsx, rsx);
        float rightShX = Math.max(lsx, rsx);

        final float outsideRatio = 0.7f;   // box centre offset from the shoulder, as a fraction of arm reach
        final float fistPlayRatio = 0.35f; // half-size of the box, as a fraction of arm reach
        // Example: with a reach of 300 and the screen-left shoulder at x 400, the left-side box
        // centre is 400 − 210 = 190 and its half-size is 105. A wrist is inside while x is in (85,
        // 295) and y is within 105 px of the shoulder line.
        float centerX = boxingActiveSide == BOX_SIDE_LEFT
                ? leftShX - boxingArmReach * outsideRatio
                : rightShX + boxingArmReach * outsideRatio;

        // Only the expected hand entering the box counts as a punch; three punches switch sides.
        int hand = (boxingActiveSide == BOX_SIDE_LEFT ? BOX_LEFT_HANDS : BOX_RIGHT_HANDS)[boxingPunchCount];
        // Both wrists are tested against the same box; only the expected hand's entry can
        // register.
        boolean leftIn = wristInBox(leftWrist, centerX, shY, boxingArmReach * fistPlayRatio);
        boolean rightIn = wristInBox(rightWrist, centerX, shY, boxingArmReach * fistPlayRatio);
        // Edge detection: a punch can register only on the frame a wrist enters the box. The wrong
        // hand entering still sets its inside flag but registers nothing.
        if (leftIn && !boxingLeftInside) {
            boxingLeftInside = true;
            if (hand == HAND_LEFT) boxingRegisterPunch();
        } else if (!leftIn) {
            boxingLeftInside = false;
        }
        if (rightIn && !boxingRightInside) {
            boxingRightInside = true;
            if (hand == HAND_RIGHT) boxingRegisterPunch();
        } else if (!rightIn) {
            boxingRightInside = false;
        }

        // State for the overlay
        int[] active = boxingActiveSide == BOX_SIDE_LEFT ? BOX_LEFT_HANDS : BOX_RIGHT_HANDS;
        // Read after this frame's punches, so the overlay already shows the next expected hand.
        pose_shift = active[boxingPunchCount];
        // pose1 marks the right side as active and pose2 the left; they are always opposite.
        pose1 = (boxingActiveSide == BOX_SIDE_RIGHT);
        pose2 = (boxingActiveSide == BOX_SIDE_LEFT);

        // Voice cue (hand, plus direction on the first punch) when a step waits BOX_CUE_DWELL_MS without a punch.
        if (!isStart) return;
        long now = System.currentTimeMillis();
        // A new side-and-step pair restarts the dwell clock. If the same step then waits 2 s
        // without a punch, the cue fires once.
        if (boxingActiveSide != boxLastSide || boxingPunchCount != boxLastStep) {
            boxLastSide = boxingActiveSide;
            boxLastStep = boxingPunchCount;
            boxStateMs = now;
            boxCued = false;
        } else if (!boxCued && now - boxStateMs >= BOX_CUE_DWELL_MS) {
            boxCued = true;
            String handName = getString(active[boxingPunchCount] == HAND_LEFT ? R.string.cam3_box_hand_left : R.string.cam3_box_hand_right);
            // The first punch of a side speaks the direction phrase with the hand name as its
            // argument; later punches speak only the hand name.
            if (boxingPunchCount == 0) {
                int key = boxingActiveSide == BOX_SIDE_LEFT ? R.string.cam3_box_dir_left : R.string.cam3_box_dir_right;
                speakForce(getString(key, handName));
            } else {
                speakForce(handName);
            }
        }
    }

    /** Register a punch; after three punches switch sides, counting a rep when back on the left. */
    private void boxingRegisterPunch() {
        // Example from the left side: punches 1, 2 and 3 wrap the count to 0 and switch to the
        // right side without a rep. Three more switch back to the left and call countOne, so one
        // rep is six correct punches.
        boxingPunchCount++;
        if (boxingPunchCount >= BOXING_PUNCHES_PER_SIDE) {
            boxingPunchCount = 0;
            boxingActiveSide = boxingActiveSide == BOX_SIDE_LEFT ? BOX_SIDE_RIGHT : BOX_SIDE_LEFT;
            if (boxingActiveSide == BOX_SIDE_LEFT) countOne(); // Count a repetition (+1) only when cycling back to the left.
        }
    }

    /**
     * Square test: both axis distances must be under size, which gives a square of side 2 × size
     * centred on (left, top).
     */
    private boolean wristInBox(PoseLandmark w, float left, float top, float size) {
        float x = translateX(w.getPosition().x), y = translateY(w.getPosition().y);
        return Math.abs(x - left) < size && Math.abs(y - top) < size;
    }


    /* ===================== 4 Jumping Jack ===================== */

    private void detectJumpingJack(PoseLandmark leftAnkle, PoseLandmark rightAnkle,
                                   PoseLandmark leftWrist, PoseLandmark rightWrist,
                                   PoseLandmark leftShoulder, PoseLandmark rightShoulder) {
        // Needs only ankles, wrists and shoulders; no calibration reference is used.
        if (leftAnkle == null || rightAnkle == null || leftWrist == null || rightWrist == null ||
                leftShoulder == null || rightShoulder == null) return;

        float shoulderY = (translateY(leftShoulder.getPosition().y) + translateY(rightShoulder.getPosition().y)) / 2f;
        float lwy = translateY(leftWrist.getPosition().y), rwy = translateY(rightWrist.getPosition().y);
        float shoulderWidth = Math.abs(translateX(leftShoulder.getPosition().x) - translateX(rightShoulder.getPosition().x));
        float ankleWidth = Math.abs(translateX(leftAnkle.getPosition().x) - translateX(rightAnkle.getPosition().x));

        // The ankle-gap thresholds of 1.0 and 1.3 shoulder widths leave a dead band in between.
        // With shoulders 200 px apart, closed needs ankles under 200 px apart and open needs more
        // than 260 px, and a gap between the two holds the stage.
        boolean armsDown = lwy > shoulderY && rwy > shoulderY && ankleWidth < shoulderWidth * 1.0f;
        boolean armsUp = lwy < shoulderY && rwy < shoulderY && ankleWidth > shoulderWidth * 1.3f;

        // Open (arms up, feet wide) then closed (arms down, feet narrow) counts one rep
        if (armsUp && jjStage != JJ_OPEN) {
            jjStage = JJ_OPEN;
            pose1 = true;
            pose2 = false;
        }
        // pose1 records that an open happened. A close clears it and counts, so each
        // open-then-close pair gives one rep, and starting in JJ_CLOSED means the first close
        // needs a prior open.
        if (armsDown && jjStage != JJ_CLOSED) {
            jjStage = JJ_CLOSED;
            pose2 = true;
            if (pose1) {
                pose1 = false;
                countOne();
            }
        }
    }


    /* ===================== 5 Burpees ===================== */

    private void detectBurpees(PoseLandmark leftWrist, PoseLandmark rightWrist,
                               PoseLandmark leftEye, PoseLandmark rightEye,
                               PoseLandmark leftHip, PoseLandmark rightHip) {
        if (leftWrist == null || rightWrist == null || leftEye == null || rightEye == null ||
                leftHip == null || rightHip == null) return;

        float eyeY = (translateY(leftEye.getPosition().y) + translateY(rightEye.getPosition().y)) / 2f;
        float hipY = (translateY(leftHip.getPosition().y) + translateY(rightHip.getPosition().y)) / 2f;
        float lwy = translateY(leftWrist.getPosition().y), rwy = translateY(rightWrist.getPosition().y);

        // Screen y grows downward, so smaller y means higher; "above the eyes" is y less than
        // eyeY.
        boolean handsUp = lwy < eyeY && rwy < eyeY;          // Hands raised above the eyes
        boolean handsDown = lwy > hipY && rwy > hipY;        // Hands below the hips (down on the floor)

        // Down then up counts one rep
        if (handsDown && burpeeStage != BURPEE_DOWN) {
            // pose1 marks that a down phase has been seen since the last counted rep.
            burpeeStage = BURPEE_DOWN;
            pose1 = true;
            pose2 = false;
        }
        // Starting from BURPEE_NONE, raising the hands first moves to UP without counting because
        // pose1 is still false. Only a down followed by an up counts.
        if (handsUp && burpeeStage != BURPEE_UP) {
            burpeeStage = BURPEE_UP;
            pose2 = true;
            if (pose1) {
                pose1 = false;
                countOne();
            }
        }
    }


    /* ===================== 7 Fly ===================== */

    private void detectFly(PoseLandmark leftWrist, PoseLandmark rightWrist,
                           PoseLandmark leftShoulder, PoseLandmark rightShoulder,
                           PoseLandmark le, PoseLandmark re) {
        // The elbows are passed as le and re and feed both the straight-arm test and the arm
        // lengths.
        if (leftWrist == null || rightWrist == null || leftShoulder == null ||
                rightShoulder == null || le == null || re == null) return;

        float lsx = translateX(leftShoulder.getPosition().x), lsy = translateY(leftShoulder.getPosition().y);
        float rsx = translateX(rightShoulder.getPosition().x), rsy = translateY(rightShoulder.getPosition().y);
        // The torso centre is the midpoint between the shoulders and decides which way is outward
        // for each arm.
        float torsoCX = (lsx + rsx) / 2f;                    // Torso centre x

        float lwx = translateX(leftWrist.getPosition().x), lwy = translateY(leftWrist.getPosition().y);
        float rwx = translateX(rightWrist.getPosition().x), rwy = translateY(rightWrist.getPosition().y);

        // Arm straightening detection: elbow angle > 150 degrees on both arms
        float la = calculateAngle(leftShoulder, le, leftWrist);
        float ra = calculateAngle(rightShoulder, re, rightWrist);
        // Both elbow angles must exceed 150; a bent arm blocks both target tests below.
        boolean armsStraight = la > 150 && ra > 150;
        float lArm = dist(leftShoulder, le) + dist(le, leftWrist);
        float rArm = dist(rightShoulder, re) + dist(re, rightWrist);

        // Targets: each wrist 70% of its arm length outward from the shoulder, and 70% above (up)
        // or below (down) it; tolerance is 40% of the average arm length.
        float outL = Math.signum(lsx - torsoCX);          // Outward direction of the left arm
        // signum gives +1 or −1 depending on which side of the torso centre the shoulder lies, so
        // both sets of targets are pushed outward. A shoulder exactly at the centre gives 0, and
        // its targets sit straight above and below it.
        float outR = Math.signum(rsx - torsoCX);          // Outward direction of the right arm
        // Example: an arm length of 300 puts that wrist's up target 210 px outward from the
        // shoulder and 210 px above it; the down target is 210 px outward and 210 px below.
        float upTargetLX = lsx + outL * lArm * 0.7f, upTargetLY = lsy - lArm * 0.7f;
        float upTargetRX = rsx + outR * rArm * 0.7f, upTargetRY = rsy - rArm * 0.7f;
        float downTargetLX = lsx + outL * lArm * 0.7f, downTargetLY = lsy + lArm * 0.7f;
        float downTargetRX = rsx + outR * rArm * 0.7f, downTargetRY = rsy + rArm * 0.7f;
        // The tolerance radius is 40% of the mean arm length: 120 px when both arms measure 300.
        float tol = (lArm + rArm) / 2f * 0.40f;

        boolean up = armsStraight
                && Math.hypot(lwx - upTargetLX, lwy - upTargetLY) < tol
                && Math.hypot(rwx - upTargetRX, rwy - upTargetRY) < tol;
        boolean down = armsStraight
                && Math.hypot(lwx - downTargetLX, lwy - downTargetLY) < tol
                && Math.hypot(rwx - downTargetRX, rwy - downTargetRY) < tol;

        // Arms must stay straight: voice prompt once, and no counting until they are straight again.
        if (isStart && !armsStraight) {
            // Hint 6 is spoken once per bent-arm spell. Straightening clears it, so the next bend
            // speaks again.
            if (lastSpokenHint != 6) {
                lastSpokenHint = 6;   // arms-straight hint
                speak(getString(R.string.cam3_cue_arms_straight));
            }
        } else if (lastSpokenHint == 6) {
            // Reset only when hint 6 is the last spoken one, so other exercises' hint ids are left
            // alone.
            lastSpokenHint = 0;
        }

        // Up then down = one rep; reps less than 1s apart are refused with a "slow down" cue
        if (armsStraight) {
            // While the arms are bent, the stage is frozen, so going up or down with bent arms
            // makes no progress.
            if (flyStage == FLY_DOWN && up) {
                flyStage = FLY_UP;
            } else if (flyStage == FLY_UP && down) {
                flyStage = FLY_DOWN;
                long now = System.currentTimeMillis();
                // The fly's own gate runs before countOne's. The stage has already returned to
                // down, so a refused rep must be repeated from the up position.
                if (now - lastFlyCountMs < 1000) {
                    speak(getString(R.string.cam3_cue_slow_down));
                } else {
                    lastFlyCountMs = now;
                    countOne();
                }
            }
        }
        // Overlay: 1 = arms up, 0 = arms down
        pose_shift = flyStage;
    }


    /* ===================== 6 Windmill ===================== */

    private void detectWindmill(PoseLandmark leftWrist, PoseLandmark rightWrist,
                                PoseLandmark leftShoulder, PoseLandmark rightShoulder,
                                PoseLandmark leftHip, PoseLandmark rightHip,
                                PoseLandmark leftKnee, PoseLandmark rightKnee,
                                PoseLandmark leftAnkle, PoseLandmark rightAnkle) {
        // All ten landmarks are required, since legs, arms and ankle targets are all checked every
        // frame.
        if (leftWrist == null || rightWrist == null || leftShoulder == null || rightShoulder == null ||
                leftHip == null || rightHip == null || leftKnee == null || rightKnee == null ||
                leftAnkle == null || rightAnkle == null) return;

        float lsx = translateX(leftShoulder.getPosition().x), lsy = translateY(leftShoulder.getPosition().y);
        float rsx = translateX(rightShoulder.getPosition().x), rsy = translateY(rightShoulder.getPosition().y);
        float torsoCX = (lsx + rsx) / 2f;

        float lwx = translateX(leftWrist.getPosition().x), lwy = translateY(leftWrist.getPosition().y);
        float rwx = translateX(rightWrist.getPosition().x), rwy = translateY(rightWrist.getPosition().y);
        float lax = translateX(leftAnkle.getPosition().x), lay = translateY(leftAnkle.getPosition().y);
        float rax = translateX(rightAnkle.getPosition().x), ray = translateY(rightAnkle.getPosition().y);

        // Legs must be straight: hip-knee-ankle angle > 160 on both sides
        float lLeg = calculateAngle(leftHip, leftKnee, leftAnkle);
        float rLeg = calculateAngle(rightHip, rightKnee, rightAnkle);
        boolean legsStraight = lLeg > 160 && rLeg > 160;
        // The wrist-to-ankle touch radius is 12% of preview height, 230.4 px on a 1920 px preview.
        float maxDis = previewView.getHeight() * 0.12f;

        // Sequence: arms up -> right wrist to left ankle -> arms up -> left wrist to right ankle
        boolean leftArmUp = lwy < lsy && Math.abs(lwx - torsoCX) > Math.abs(lsx - torsoCX);
        // An arm counts as up when its wrist is above its shoulder and farther from the torso
        // centre horizontally than that shoulder.
        boolean rightArmUp = rwy < rsy && Math.abs(rwx - torsoCX) > Math.abs(rsx - torsoCX);
        boolean armsUp = leftArmUp && rightArmUp;
        // leftOut is the right wrist reaching the left ankle and rightOut the left wrist reaching
        // the right ankle, each within maxDis.
        boolean leftOut = Math.hypot(rwx - lax, rwy - lay) < maxDis;
        boolean rightOut = Math.hypot(lwx - rax, lwy - ray) < maxDis;
        // progressOk checks only the pose the current stage waits for.
        boolean progressOk = (wmStage == WM_UP1 || wmStage == WM_UP2) && armsUp
                || (wmStage == WM_LANKLE && leftOut)
                || (wmStage == WM_RANKLE && rightOut);

        // Legs not straight: voice prompt once, and no progress until they are straight again
        if (isStart && !legsStraight) {
            // Hint 5 plays once per bent-leg spell and is cleared when the legs straighten.
            if (lastSpokenHint != 5) {
                lastSpokenHint = 5;   // legs-straight hint
                speak(getString(R.string.cam3_cue_legs_straight));
            }
        } else if (lastSpokenHint == 5) {
            lastSpokenHint = 0;
        }

        // Straight legs gate every advance. Both ankle touches count, so a full four-stage cycle
        // gives two reps.
        if (progressOk && legsStraight) {
            switch (wmStage) {
                case WM_UP1:
                    wmStage = WM_LANKLE;
                    break;
                case WM_LANKLE:
                    wmStage = WM_UP2;
                    countOne();
                    break;
                case WM_UP2:
                    wmStage = WM_RANKLE;
                    break;
                case WM_RANKLE:
                    wmStage = WM_UP1;
                    countOne();
                    break;
            }
        }

        // The overlay follows wmStage
        pose_shift = wmStage;
    }


    /* ===================== 8 Lunge ===================== */

    private void detectLungSquat(PoseLandmark leftHip, PoseLandmark rightHip,
                                 PoseLandmark leftKnee, PoseLandmark rightKnee,
                                 PoseLandmark leftAnkle, PoseLandmark rightAnkle) {
        // Uses the same hip-to-knee reference as the squat, captured during calibration for type
        // 8.
        if (!squatRefCaptured || leftHip == null || rightHip == null || leftKnee == null ||
                rightKnee == null || leftAnkle == null || rightAnkle == null) return;

        // Horizontal lunge tolerances are fractions of the preview width.
        float refW = previewView.getWidth();

        // Lunge depth: hips dropped toward knee level
        float hipY = (translateY(leftHip.getPosition().y) + translateY(rightHip.getPosition().y)) / 2f;
        float kneeY = (translateY(leftKnee.getPosition().y) + translateY(rightKnee.getPosition().y)) / 2f;
        float scale = squatKneeHipDist;
        // deltadown is 0.8 of the standing gap. With 250 px, hipsLow needs hipY > kneeY − 200, a
        // looser depth test than the squat's 125 px.
        float deltadown = 0.45f * scale + scale * 0.35f;
        boolean hipsLow = hipY > kneeY - deltadown;
        float kneeAngle = (calculateAngle(leftHip, leftKnee, leftAnkle) + calculateAngle(rightHip, rightKnee, rightAnkle)) / 2f;

        // The ankle on the guide side must reach the guide position beside the pelvis
        float pelvisX = (translateX(leftHip.getPosition().x) + translateX(rightHip.getPosition().x)) / 2f;
        // On a 1080 px preview the guide sits 162 px from the pelvis, and the ankle must be within
        // 194.4 px of it horizontally.
        float lungPresetH = refW * 0.15f;
        float lo_tmp_r = refW * 0.18f;
        float guideX = lungeGuideSide == HAND_LEFT ? pelvisX - lungPresetH : pelvisX + lungPresetH;
        // With the left guide side, the right ankle is checked against pelvisX − offset; with the
        // right guide side, the left ankle is checked against pelvisX + offset.
        boolean ankleInPos = lungeGuideSide == HAND_LEFT
                ? Math.abs(translateX(rightAnkle.getPosition().x) - guideX) < lo_tmp_r
                : Math.abs(translateX(leftAnkle.getPosition().x) - guideX) < lo_tmp_r;

        boolean lung = hipsLow && kneeAngle < 150 && ankleInPos;
        long now = System.currentTimeMillis();
        // The rep counts on entering down, not on returning to stand. This gate runs before
        // countOne's, and each count flips the guide side for the next lunge.
        if (lungeStage == LUNGE_STAND && lung && now - lungeLastCountMs >= 1000) {
            lungeStage = LUNGE_DOWN;
            lungeLastCountMs = now;
            countOne();
            lungeGuideSide = lungeGuideSide == HAND_LEFT ? HAND_RIGHT : HAND_LEFT; // Alternate the guide side
        } else if (lungeStage == LUNGE_DOWN && kneeAngle > 160) {
            lungeStage = LUNGE_STAND;
        }
        // pose_shift = guide side, pose1 = lunging down, pose2 = ankle at the guide position
        pose_shift = lungeGuideSide;
        // pose1 shows the down phase and pose2 whether the guide-side ankle is in position this
        // frame.
        pose1 = (lungeStage == LUNGE_DOWN);
        pose2 = ankleInPos;
    }


    /* ===================== 9 Knee Kick ===================== */

    private void detectKneeKick(PoseLandmark leftWrist, PoseLandmark rightWrist,
                                PoseLandmark leftShoulder, PoseLandmark rightShoulder,
                                PoseLandmark le, PoseLandmark re,
                                PoseLandmark leftHip, PoseLandmark rightHip,
                                PoseLandmark leftKnee, PoseLandmark rightKnee) {
        // All ten landmarks are required; thresholds are scaled by arm length rather than by
        // preview size.
        if (leftWrist == null || rightWrist == null || leftShoulder == null || rightShoulder == null ||
                le == null || re == null || leftHip == null || rightHip == null ||
                leftKnee == null || rightKnee == null) return;

        // Distances are scaled by arm length
        float lsx = translateX(leftShoulder.getPosition().x), lsy = translateY(leftShoulder.getPosition().y);
        float rsx = translateX(rightShoulder.getPosition().x), rsy = translateY(rightShoulder.getPosition().y);

        float lwx = translateX(leftWrist.getPosition().x), lwy = translateY(leftWrist.getPosition().y);
        float rwx = translateX(rightWrist.getPosition().x), rwy = translateY(rightWrist.getPosition().y);

        // The pelvis is the midpoint of the hips and is the target for both wrists and the active
        // knee.
        float pelvisX = (translateX(leftHip.getPosition().x) + translateX(rightHip.getPosition().x)) / 2f;
        float pelvisY = (translateY(leftHip.getPosition().y) + translateY(rightHip.getPosition().y)) / 2f;

        float lkx = translateX(leftKnee.getPosition().x), lky = translateY(leftKnee.getPosition().y);
        float rkx = translateX(rightKnee.getPosition().x), rky = translateY(rightKnee.getPosition().y);

        // Arm length reference = average of (shoulder-elbow-wrist) over two arms
        float armLen = (dist(leftShoulder, le) + dist(le, leftWrist) + dist(rightShoulder, re) + dist(re, rightWrist)) / 2f;

        // Hands raised well above the shoulders
        boolean handUpOk = lwy < lsy - armLen * 0.55f
                && rwy < rsy - armLen * 0.55f;

        // Hands and the active knee brought to the pelvis
        float proximity = armLen * 0.9f;
        // armLen is the two arm paths summed and halved, the mean arm length. At 300, each wrist
        // and the active knee must be within 270 px of the pelvis horizontally and 120 px
        // vertically.
        boolean handInOk = Math.abs(lwx - pelvisX) < proximity && Math.abs(lwy - pelvisY) < armLen * 0.4f
                && Math.abs(rwx - pelvisX) < proximity && Math.abs(rwy - pelvisY) < armLen * 0.4f;
        boolean kneeHigh = kkActiveKnee == HAND_LEFT
                ? Math.abs(lkx - pelvisX) < proximity && Math.abs(lky - pelvisY) < armLen * 0.4f
                : Math.abs(rkx - pelvisX) < proximity && Math.abs(rky - pelvisY) < armLen * 0.4f;

        // Two phases: both wrists more than 0.55 × armLen above their shoulders (165 px at 300)
        // moves to KK_KNEE. Then hands and the active knee at the pelvis count a rep and switch
        // knees.
        boolean rep = handInOk && kneeHigh;
        if (kkStage == KK_UP && handUpOk) {
            kkStage = KK_KNEE;
        } else if (kkStage == KK_KNEE && rep) {
            kkStage = KK_UP;
            countOne();
            kkActiveKnee = kkActiveKnee == HAND_LEFT ? HAND_RIGHT : HAND_LEFT; // left knee first -> right knee
        }
        // pose_shift = active knee, pose1 = knee phase, pose2 = hands-up phase
        pose_shift = kkActiveKnee;
        // pose1 and pose2 are always opposite, because the kick stage has only two values.
        pose1 = (kkStage == KK_KNEE);
        pose2 = (kkStage == KK_UP);
    }


    /* ===================== Finish modal / session statistics ===================== */

    private void showUserFinishInfo(int times) {
        // Runs on every frame with a person, so the sound plays once for each new count value.
        if (lasttime != times) {
            sound();
            lasttime = times;
        }
        // Mission type 86 shows the rep count and finishes once countDur reaches
        // missionTargettime; a target of 20 finishes on the 20th tick. Other types show the reps
        // left and finish when exactly 0 remain.
        if (myMissionInfo.getType() == 86) {
            runOnUiThread(() -> {
                showCount.setText(Integer.toString(times));
                // isFinished is checked inside the posted block and set by finish_exercise, so
                // later frames do not finish again.
                if (missionTargettime - countDur < 1 && !isFinished) {
                    finish_exercise(times);
                }

            });
        } else {
            // lasttime was synced to times just above, so remaining reflects this frame's count;
            // with a target of 15 and 12 reps it shows 3.
            int remaining = missionTargettime - lasttime;
            runOnUiThread(() -> {
                showCount.setText(Integer.toString(remaining));
                if (remaining == 0 && !isFinished) {
                    // Reps-target missions pass elapsed seconds to the dialog, while type 86
                    // passes the rep count.
                    finish_exercise(countDur);
                }
            });
        }
    }

    private void finish_exercise(int cdur) {
        // Set first, so finish checks on later frames are blocked while this method runs.
        isFinished = true;
        if (timer2 != null) timer2.cancel();
        isStart = false;
        showinitCountDown.setVisibility(View.GONE);
        // The upload reads type, duration and calories before its thread starts, so advanceCombo
        // below cannot change what is posted for this item.
        API_insertmissioninfodetail(finishTimes);

        // Combo all-in-one: if this checkpoint isn't the last, chain to the next one instead
        // of finishing the whole session.
        if (isCombo && combo != null && comboIndex < combo.size() - 1) {
            // The dialog is skipped while combo items remain; the last item falls through to it.
            advanceCombo();
            return;
        }
        Dialog_showText(getString(R.string.cam3_dialog_finish_title), cdur);
    }

    /* ===================== Combo all-in-one (chaining exercises) ===================== */

    /** Apply combo.get(index) to the live session state. */
    private void applyComboItem(int index) {
        // Callers pass 0 or an index already checked against combo.size(), so get stays in range.
        ComboItem it = combo.get(index);
        exercisetype = it.type;
        missionTargettime = it.target;
        kcal = it.calories;
    }

    /**
     * Advance to the next checkpoint in-place (no dialog): reset per-exercise state and re-run
     * calibration.
     */
    private void advanceCombo() {
        // finish_exercise calls this only while comboIndex < size − 1, so the new index is always
        // a valid item.
        comboIndex++;
        applyComboItem(comboIndex);

        // Reset per-exercise counting / calibration state.
        isFinished = false;
        finishTimes = 0;
        lasttime = 0;
        countDur = 0;          // non-rep exercises restart their timer for the new exercise
        lastCountMs = 0;
        lungeLastCountMs = 0;
        // Clearing the references makes squat, lunge and boxing wait for fresh captures in the
        // next calibration, taken for the new exercise type.
        squatRefCaptured = false;
        boxingRefCaptured = false;
        resetExerciseStages();

        isStart = false;
        // The same re-entry as triggerRecalibration: the next frames go to handleCalibration and a
        // new countdown.
        isInitUserCaliration = true;
        intiCountSec = 5;
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();

        // Prompt for the next exercise; calibration runs again on the next frames.
        runOnUiThread(() -> {
            // The labels show the new item's target and a zeroed clock before calibration
            // restarts.
            tvsec.setText("00:00");
            showCount.setText(Integer.toString(missionTargettime));
            if (showinitCountDown != null) {
                showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                showinitCountDown.setText(getString(R.string.combo_next, poseName(exercisetype)));
                showinitCountDown.setVisibility(View.VISIBLE);
            }
        });
        // The hand-off phrase includes the new exercise's name and bypasses the cooldown.
        speakForce(getString(R.string.combo_next, poseName(exercisetype)));
    }

    /** Friendly pose name for the TTS hand-off prompt. */
    private String poseName(int t) {
        // Uses the same type numbers as handleExercise. Unknown types give an empty name inside
        // the combo_next phrase.
        switch (t) {
            case 0:
                return getString(R.string.pd_squat);
            case 1:
                return getString(R.string.pd_SkaterHops);
            case 2:
                return getString(R.string.pd_StandingObliqueCrunches);
            case 3:
                return getString(R.string.pd_boxing);
            case 4:
                return getString(R.string.pd_jumpingjack);
            case 5:
                return getString(R.string.pd_Burpees);
            case 6:
                return getString(R.string.pd_Windmill);
            case 7:
                return getString(R.string.pd_Fly);
            case 8:
                return getString(R.string.pd_lungSquat);
            case 9:
                return getString(R.string.pd_kneekick);
            default:
                return "";
        }
    }

    /** One-second ticker: counts elapsed time, and shows it for timed missions (types 72 and 78). */
    private void triggerTimer() {
        // Each call creates a fresh Timer. The first tick runs at once, so countDur goes up by 1
        // right at the start, and after recalibration it continues from its kept value.
        timer2 = new Timer();
        timer2.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(() -> {
                    countDur++;
                    if (myMissionInfo.getType() == 72 || myMissionInfo.getType() == 78) {
                        // Elapsed seconds are shown only for types 72 and 78. Example: 75 gives "01:15".
                        int mins = countDur / 60;
                        int secs = countDur % 60;
                        tvsec.setText((mins > 9 ? mins : "0" + mins) + ":" + (secs > 9 ? secs : "0" + secs));
                    }
                });
            }
        }, 0, 1000);
    }

    private void sound() {
        // soundPool is nulled in onDestroy, so calls after that are ignored.
        if (soundPool != null)
            soundPool.play(soundID, 1, 1, 0, 0, 1);
    }

    private void Dialog_showText(String titleStr, int contStr) {
        // The dialog is built anew each time a set finishes and is not kept in a field.
        Dialog mdialog = new Dialog(this, R.style.TANCStyle);
        mdialog.setContentView(R.layout.dialog_msg_pose);

        // +++++++++++++++++++++++++++++++ Extract components ++++++++++++++++++++++++++++++++
        Button button2 = (Button) mdialog.findViewById(R.id.button2);
        TextView title = (TextView) mdialog.findViewById(R.id.content);
        TextView info = (TextView) mdialog.findViewById(R.id.desc);
        title.setText(titleStr);
        // Type 86 uses the reps phrase and other types the seconds phrase, filled with the number
        // finish_exercise passed.
        if (myMissionInfo.getType() == 86) {

            info.setText(getString(R.string.cam3_dialog_done_reps, contStr));
        } else {

            info.setText(getString(R.string.cam3_dialog_done_secs, contStr));
        }


        // +++++++++++++++++++++++++++++++ Button Click Listener ++++++++++++++++++++++++++++++++
        button2.setText(R.string.btn_confirm);
        // Confirm closes the activity; the result was already posted in finish_exercise.
        button2.setOnClickListener(v -> {
            finish();
            mdialog.cancel();
        });
        // "One more set": replay the same exercise from the start (re-anchor + re-count) instead of quitting.
        Button buttonAgain = (Button) mdialog.findViewById(R.id.button_continue);
        // The continue button is optional in the layout; without it, only confirm is offered.
        if (buttonAgain != null) {
            buttonAgain.setText(R.string.combo_one_more);
            buttonAgain.setOnClickListener(v -> {
                mdialog.cancel();
                continueOneSet();
            });
        }

        // Consuming the back key and ignoring outside touches means the dialog closes only through
        // its buttons.
        mdialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.show();
    }

    /**
     * "One more set": replay from a clean state (a combo restarts from its first item), re-run
     * calibration and reset the rep count / stage machines, mirroring the "next exercise" flow.
     * The finished set was already submitted in finish_exercise.
     */
    private void continueOneSet() {
        // A combo restarts at item 0 and restores that item's type, target and calories.
        if (isCombo && combo != null && !combo.isEmpty()) {
            comboIndex = 0;
            applyComboItem(0);
        }

        isFinished = false;
        finishTimes = 0;
        lasttime = 0;
        countDur = 0;          // non-rep (DUR) exercises restart their per-second timer
        lastCountMs = 0;
        lungeLastCountMs = 0;
        squatRefCaptured = false;
        boxingRefCaptured = false;
        resetExerciseStages();

        // The same re-entry as advanceCombo: calibration runs again on the next frames, followed
        // by a new countdown.
        isStart = false;
        isInitUserCaliration = true;
        intiCountSec = 5;
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();

        runOnUiThread(() -> {
            tvsec.setText("00:00");
            showCount.setText(Integer.toString(missionTargettime));
            if (showinitCountDown != null) {
                showinitCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                showinitCountDown.setText(getString(R.string.cam3_label_nextset));
                showinitCountDown.setVisibility(View.VISIBLE);
            }
        });
        // speakForce ensures the next-set prompt is heard even right after the rep cue.
        speakForce(getString(R.string.cam3_start_nextset));
    }

    private void resetExerciseStages() {
        // Puts every detector's stage, side and punch state back to its starting value and clears
        // the overlay flags. Timestamps such as skaterDoneMs and squatDownEnterMs are not touched;
        // each is rewritten when its stage is entered.
        squatStage = SQUAT_STAND;
        lungeStage = LUNGE_STAND;
        lungeGuideSide = HAND_LEFT;
        obliqueActiveSide = OBLIQUE_LEFT;
        skaterStage = SKATER_LEFT;
        jjStage = JJ_CLOSED;
        burpeeStage = BURPEE_NONE;
        flyStage = FLY_DOWN;
        wmStage = WM_UP1;
        kkStage = KK_UP;
        kkActiveKnee = HAND_LEFT;
        boxingActiveSide = BOX_SIDE_LEFT;
        boxingPunchCount = 0;
        boxingLeftInside = false;
        boxingRightInside = false;
        // With -1, the next boxing frame counts as a new step and restarts the dwell clock.
        boxLastSide = -1;
        boxLastStep = -1;
        boxCued = false;

        pose1 = false;
        pose2 = false;
        pose_shift = 0;
    }


    /* ===================== Coordinate Conversion Helper Methods ===================== */

    private ViewGroup.LayoutParams resizeViewforCircleForFrame(int x, int y, int x_o, int y_o) {
        // Places a view with its top-left corner at (x, y) and the given size, without any
        // scaling.
        FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        parent.leftMargin = x;
        parent.topMargin = y;
        parent.width = x_o;
        parent.height = y_o;

        return parent;
    }

    private ViewGroup.LayoutParams resizeViewforCircle(int x, int y, int x_o, int y_o) {
        FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        double rr;
        // Marker sizes scale with preview width relative to frameW: 1080 / 720 = 1.5.
        rr = (double) previewView.getWidth() / frameW;

        parent.width = (int) (rr * x_o);
        parent.height = (int) (rr * y_o);

        // The view ends at (x, y), so the landmark sits at the marker's bottom-right corner.
        parent.leftMargin = x - parent.width;
        parent.topMargin = y - parent.height;

        return parent;
    }

    private void calucate(ImageProxy imageProxy) {
        // vi_hw is preview width over height. is_hw is frame height over width, the frame's aspect
        // once rotated upright with its sides swapped.
        float vi_hw = (float) previewView.getWidth() / previewView.getHeight();
        float is_hw = (float) imageProxy.getHeight() / imageProxy.getWidth();
        imageHeight = imageProxy.getHeight();
        imageWidth = imageProxy.getWidth();
        // Fill scaling: if the view is relatively wider, widths are matched and the extra height
        // is cropped equally top and bottom; otherwise heights are matched and width is cropped.
        // Example: a 1080x1920 view (0.5625) and a 640x480 frame (0.75) take the else branch:
        // scaleFactor 1920/640 = 3 and diffWidth (1440 − 1080)/2 = 180.
        if (vi_hw > is_hw) {
            scaleFactor = (float) previewView.getWidth() / imageProxy.getHeight();
            float diffHeight = (previewView.getWidth() / is_hw - previewView.getHeight()) / 2;
            postScaleHeightOffset = diffHeight;
        } else {
            scaleFactor = (float) previewView.getHeight() / imageProxy.getWidth();
            float diffWidth = (previewView.getHeight() * is_hw - previewView.getWidth()) / 2;
            postScaleWidthOffset = diffWidth;
        }
    }

    private float translateX(float x) {
        // Scales, subtracts the crop offset, then mirrors around the view width. With the numbers
        // above, x 240 gives 720 − 180 = 540 and then 1080 − 540 = 540, so the centre stays
        // centred; x 100 gives 120 and then 960.
        return previewView.getWidth() - (x * scaleFactor - postScaleWidthOffset);
    }

    private float translateY(float y) {
        // No mirroring on y. In the example above postScaleHeightOffset stays 0, so y 320 maps to
        // 960.
        return y * scaleFactor - postScaleHeightOffset;
    }


    private void API_insertmissioninfodetail(int num) {
        // Read on the calling thread before the worker starts, so later resets by advanceCombo or
        // continueOneSet do not change what is sent.
        int  dur = countDur;
        int  type = exercisetype;
        double cal = kcal;
        new Thread(() -> {
            String getinfoUrl = getText(R.string.api_updateMissionInfoWalkii).toString();
            MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
            missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());

            // Total calories are the per-rep value times the rep count, for example 0.5 × 20 = 10,
            // for both branches below.
            float kcal = (float) (cal * num);

            // Save duration for mission types 72 and 78, reps otherwise
            if (myMissionInfo.getType() == 72 || myMissionInfo.getType() == 78)
                missionInfoDetail.setPoseDetectionData_With_DUR(type, kcal, dur);
            else
                missionInfoDetail.setPoseDetectionData_With_DUR(type, kcal, num);


            // The body is Gson JSON holding the token and the detail object.
            HashMap<String, Object> param = new HashMap<>();
            param.put("token", tokenHandler.getToke(this));
            param.put("missionInfoDetail", missionInfoDetail);
            try {
                // A blocking POST, run off the main thread on this worker.
                String getinfoResult = HttpUtile.getHtmlByPost(getinfoUrl, gson.toJson(param));

                JSONObject json_getinfoResult = new JSONObject(getinfoResult);
                // Any network or JSON error lands in the catch and is only printed; the activity
                // is not told about it.
                json_getinfoResult.getBoolean("isSuccess");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Releases speech, both timers, the sound pool and the detector. The camera use cases
        // follow the lifecycle they were bound to.
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        if (soundPool != null) {
            soundPool.release();
            // Nulled after release so that sound() ignores any later call.
            soundPool = null;
        }
        if (poseDetector != null) poseDetector.close();
    }

}
