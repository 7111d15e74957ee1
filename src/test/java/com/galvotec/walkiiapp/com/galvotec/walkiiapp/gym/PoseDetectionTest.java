package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import android.graphics.PointF;
import android.graphics.Rect;
import android.media.Image;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.galvotec.walkiiapp.R;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseLandmark;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The pose-detection gym's camera screens on CameraX's Camera2 implementation with the device's front camera. */
@RunWith(RobolectricTestRunner.class)
public class PoseDetectionTest {
    static final String MISSION = "{\"missionNo\":86,\"missionName\":\"Squats\",\"type\":86,\"target\":3,"
            + "\"startDate\":\"2026-01-01 00:00:00\",\"endDate\":\"2099-12-31 23:59:59\",\"holderSerialNo\":1,\"stage\":0,\"score\":0}";

    /** The phone's front camera, as Robolectric's CameraManager offers it to Camera2. */
    public static void placeFrontCamera() {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(ch);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(640, 480), new Size(320, 240)}) {
            map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(ImageFormat.PRIVATE, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", ch);
        // CameraX is one per process and lists the cameras when it starts: an earlier test's start saw none.
        com.google.common.util.concurrent.ListenableFuture<Void> down = androidx.camera.lifecycle.ProcessCameraProvider.shutdown();
        for (int i = 0; i < 200 && !down.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A person at the given view height of eyes and shoulders, standing in the frame's middle with feet low. */
    private static void personInView(int w, int h, float eyeY, float shoulderY) {
        personInView(w, eyeY, shoulderY, h / 2f, h / 2f, h * 0.8f);
    }

    /** A person in the frame's middle with eyes, shoulders, hips, knees and ankles at the given view heights. */
    private static void personInView(int w, float eyeY, float shoulderY, float hipY, float kneeY, float ankleY) {
        List<PoseLandmark> marks = new ArrayList<>();
        for (int type = 0; type < 33; type++) {
            float y = type == PoseLandmark.LEFT_EYE || type == PoseLandmark.RIGHT_EYE ? eyeY
                    : type == PoseLandmark.LEFT_SHOULDER || type == PoseLandmark.RIGHT_SHOULDER ? shoulderY
                    : type == PoseLandmark.LEFT_KNEE || type == PoseLandmark.RIGHT_KNEE ? kneeY
                    : type == PoseLandmark.LEFT_ANKLE || type == PoseLandmark.RIGHT_ANKLE ? ankleY : hipY;
            marks.add(new PoseLandmark(type, new PointF(w / 2f, y), 0.99f)); // the front camera's frame is mirrored
        }
        PoseDetection.setLandmarksInView(marks);
    }

    /** One camera frame of the preview's size (scale 1), handed to the screen's analyzer path. */
    private static void frame(Activity screen, int w, int h) {
        Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return h; }
            public int getHeight() { return w; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() {
                Plane[] planes = new Plane[3];
                for (int i = 0; i < 3; i++) {
                    int stride = i == 0 ? h : h / 2;
                    java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocate(stride * (i == 0 ? w : w / 2));
                    planes[i] = new Plane() {
                        public int getRowStride() { return stride; }
                        public int getPixelStride() { return 1; }
                        public java.nio.ByteBuffer getBuffer() { return pixels; }
                    };
                }
                return planes;
            }
            public void close() { }
        };
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class<?>[] {ImageInfo.class},
                (p, m, a) -> m.getName().equals("getRotationDegrees") ? 0 : null);
        ImageProxy proxy = (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[] {ImageProxy.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getWidth": return h;
                        case "getHeight": return w;
                        case "getImage": return image;
                        case "getImageInfo": return info;
                        case "getCropRect": return new Rect(0, 0, h, w);
                        case "getFormat": return ImageFormat.YUV_420_888;
                        default: return null;
                    }
                });
        // The analyzer CameraX calls: fit the frame to the preview, then detect.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(screen, "calucate",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(ImageProxy.class, proxy));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(screen, "imageProcess",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(ImageProxy.class, proxy));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen started for a squat mission of two as the mission page starts it, with a front camera and ML Kit up. */
    private static <T extends Activity> T squatScreen(Class<T> screen) {
        placeFrontCamera();
        // What ML Kit's init provider does when the app process starts (Robolectric starts no providers).
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        String mission = MISSION.replace("\"type\":86", "\"type\":64");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("type", MissioninfoActivityPoseDetectionWebtab.POSE_TYPE_SQUAT).putExtra("kcal", 0.42)
                .putExtra("target", 2).putExtra("data", mission);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A frame of the person placed in the outline, then the countdown it starts, until the exercise runs. */
    private static void calibrate(Activity screen, int w, int h) throws InterruptedException {
        frame(screen, w, h);
        for (int i = 0; i < 100 && !(Boolean) org.robolectric.util.ReflectionHelpers.getField(screen, "isStart"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void squatsAreCountedFromDownThenUpUntilTheTargetIsDone() throws Exception {
        CameraActivity screen = squatScreen(CameraActivity.class);
        View preview = screen.findViewById(R.id.previewView);
        int w = preview.getWidth(), h = preview.getHeight();
        TextView count = screen.findViewById(R.id.tvCount);
        float standEyes = h / 4f + w / 12f, standShoulders = standEyes + 20, downEyes = h * 0.55f;

        personInView(w, h, standEyes, standShoulders); // in the outline: the countdown starts
        calibrate(screen, w, h);
        frame(screen, w, h);
        assertEquals("standing alone counts nothing", "2", count.getText().toString());

        personInView(w, h, downEyes, downEyes + 20);
        frame(screen, w, h);
        personInView(w, h, standEyes, standShoulders);
        frame(screen, w, h);
        assertEquals("one squat done, one to go", "1", count.getText().toString());
        frame(screen, w, h);
        assertEquals("staying up is not a second squat", "1", count.getText().toString());

        personInView(w, h, downEyes, downEyes + 20);
        frame(screen, w, h);
        personInView(w, h, standEyes, standShoulders);
        frame(screen, w, h);
        assertEquals("0", count.getText().toString());
        assertEquals("挑戰結束", ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void newVersionCountsASquatAfterCalibration() throws Exception {
        Camera3Activity screen = squatScreen(Camera3Activity.class);
        View preview = screen.findViewById(R.id.previewView);
        int w = preview.getWidth(), h = preview.getHeight();

        personInView(w, h * 0.2f, h * 0.25f, h * 0.5f, h * 0.7f, h * 0.9f); // eyes and ankles on the marks
        calibrate(screen, w, h);
        personInView(w, h * 0.45f, h * 0.5f, h * 0.72f, h * 0.7f, h * 0.9f); // hips sunk to the knees
        frame(screen, w, h);
        Thread.sleep(400); // a squat held down shorter than 350 ms is not counted
        personInView(w, h * 0.2f, h * 0.25f, h * 0.5f, h * 0.7f, h * 0.9f);
        frame(screen, w, h);
        assertEquals("one squat done, one to go", "1", ((TextView) screen.findViewById(R.id.tvCount)).getText().toString());
    }
}
