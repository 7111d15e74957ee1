package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The pose-detection gym's camera screens on CameraX's Camera2 implementation with the device's front camera. */
@RunWith(RobolectricTestRunner.class)
public class PoseDetectionTest {
    static final String MISSION = "{\"missionNo\":86,\"missionName\":\"Squats\",\"type\":86,\"target\":3,"
            + "\"startDate\":\"2026-01-01 00:00:00\",\"endDate\":\"2026-12-31 23:59:59\",\"holderSerialNo\":1,\"stage\":0,\"score\":0}";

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
    }

    @Test
    public void cameraScreensBindTheFrontCamera() throws Exception {
        placeFrontCamera();
        for (Class<? extends Activity> screen : java.util.List.of(CameraActivity.class, Camera2Activity.class,
                Camera3Activity.class, Camera5Activity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("type", 0).putExtra("kcal", 0.42).putExtra("target", 3).putExtra("data", MISSION);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertFalse(screen.getSimpleName(), c.get().isFinishing());
            c.pause().stop().destroy();
        }
    }
}
