/*
 * Periodic background job that reads the device's cumulative step counter once and folds the
 * change since the last run into a persisted daily total. doWork registers itself as the sensor
 * listener, then blocks on a lock until onSensorChanged stores a reading and notifies, or until 10
 * seconds pass. The base, daily total and date all live in StepDataUtil preferences, so each run
 * continues from the previous run's base.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class StepCountWorker extends Worker implements SensorEventListener {

    private SensorManager sensorManager;
    private StepDataUtil dataUtil;
    /**
     * Monitor the worker thread waits on and the sensor callback notifies.
     */
    private final Object lock = new Object();
    /**
     * Volatile so the waiting thread sees a reading set on the sensor callback thread. If notify
     * fires before wait starts, the wait times out but this flag still reports the reading.
     */
    private volatile boolean sensorDataReceived = false;
    private long currentCumulativeSteps = 0;

    public StepCountWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        dataUtil = new StepDataUtil(context);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // 注册传感器监听器 (在这里注册并等待，是为了确保在 WorkManager 任务上下文中同步获取)
        Sensor stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Without a step counter sensor the job fails outright and does not retry.
        if (stepCounterSensor == null) {
            return ListenableWorker.Result.failure();
        }
        sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_UI);

        // 等待传感器回调，设置最大等待时间（例如 10 秒）防止永久阻塞
        synchronized (lock) {
            try {
                // 等待传感器回调通知，或者超时
                lock.wait(10000); // 最大等待 10 秒
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                sensorManager.unregisterListener(this);
                return ListenableWorker.Result.retry(); // 中断时请求重试
            }
        }

        sensorManager.unregisterListener(this); // 确保注销

        // No reading within the timeout, or a spurious wakeup with no data, asks WorkManager to
        // run the job again later.
        if (!sensorDataReceived) {
            return ListenableWorker.Result.retry();
        }

        // --- 数据处理与持久化 ---
        long lastBaseSteps = dataUtil.getBaseSteps();
        // The stored date defaults to "1970-01-01", so the first run always takes the new-day
        // branch. On the same day, a stored base of 0 only sets the base and counts nothing.
        String lastDate = dataUtil.getLastRecordDate();
        String currentDate = StepDataUtil.getCurrentDateString();

        // 1. 检查是否是第一次运行或跨天
        if (!currentDate.equals(lastDate)) {
            // 新的一天，重置基准，基准设为当前的累计步数
            dataUtil.updateBaseSteps(currentCumulativeSteps, currentDate);
            // On a new day the current counter becomes the base, so only steps taken after this
            // run count toward the new day.
            dataUtil.updateDailySteps(0);
        } else {
            // 同一天
            if (lastBaseSteps == 0) {
                // 第一次运行或重启后（因为重启后累计步数清零，这一步很重要），设置基准
                dataUtil.updateBaseSteps(currentCumulativeSteps, currentDate);
            } else {
                // For example, base 5000 and counter 5300 add 300. After a reboot the counter
                // restarts lower, so the difference is negative and is skipped, and the base drops
                // to the new counter value.
                long newSteps = currentCumulativeSteps - lastBaseSteps;
                if (newSteps > 0) {
                    // 累加新的步数
                    long totalDailySteps = dataUtil.getDailySteps() + newSteps;
                    dataUtil.updateDailySteps(totalDailySteps);
                }
                // 更新基准为当前累计步数
                dataUtil.updateBaseSteps(currentCumulativeSteps, currentDate);
            }
        }

        return ListenableWorker.Result.success();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // 获取累计步数 (自启动以来)
            currentCumulativeSteps = (long) event.values[0];
            sensorDataReceived = true;

            // 唤醒等待的线程
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 忽略精度变化
    }
}
