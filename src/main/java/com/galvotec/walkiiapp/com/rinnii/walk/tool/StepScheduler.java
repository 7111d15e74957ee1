/*
 * Schedules the step-counting worker to run about once an hour under a single unique work name.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Thanks to the KEEP policy, calling startDailyStepTracking again leaves an existing schedule and
 * its timing unchanged. Empty constraints let the job run on any network or battery state.
 */
public class StepScheduler {

    /**
     * 开始每日 24 小时的周期性步数监听
     */
    public static void startDailyStepTracking(Context context) {

        // 1. 定义约束
        Constraints constraints = new Constraints.Builder()
                // StepCountWorker 依赖传感器，不需要网络约束
                .build();

        // 2. 创建每小时执行一次的 PeriodicWorkRequest
        // 最小周期为15分钟，这里设置为1小时
        PeriodicWorkRequest stepCountRequest =
                new PeriodicWorkRequest.Builder(StepCountWorker.class, 1, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build();

        // 3. 传入唯一名称并调度任务
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                        "DailyStepTracker", // 唯一工作名称
                        ExistingPeriodicWorkPolicy.KEEP, // 策略：如果任务已存在，保持旧任务
                        stepCountRequest
                );
    }
}
