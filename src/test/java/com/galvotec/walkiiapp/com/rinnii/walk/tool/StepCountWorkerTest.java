package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The hourly background step counter: each run adds what the step-counter sensor counted since the last run. */
@RunWith(RobolectricTestRunner.class)
public class StepCountWorkerTest {
    /** One run of the worker while the sensor's counter (steps since boot) stands at counter. */
    private static ListenableWorker.Result run(Application app, float counter) throws Exception {
        StepCountWorker worker = new StepCountWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null));
        CompletableFuture<ListenableWorker.Result> result = CompletableFuture.supplyAsync(worker::doWork);
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        for (int i = 0; i < 500 && sensors.getListeners().isEmpty(); i++) Thread.sleep(10);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER))
                .setValues(new float[] {counter}).setTimestamp(1).build());
        return result.get(5, TimeUnit.SECONDS);
    }

    /** The first run of a day sets the base; the next run stores the steps counted since as the day's total. */
    @Test
    public void runsStoreTheStepsCountedSinceTheDaysFirstRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));

        assertEquals(ListenableWorker.Result.success(), run(app, 5000));
        assertEquals(0, new StepDataUtil(app).getDailySteps());
        assertEquals(ListenableWorker.Result.success(), run(app, 5800));
        assertEquals(800, new StepDataUtil(app).getDailySteps());
    }
}
