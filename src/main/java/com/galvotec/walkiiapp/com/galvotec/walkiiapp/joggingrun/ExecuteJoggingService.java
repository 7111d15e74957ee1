/*
 * Holds a low-importance foreground notification while a jogging session runs, in a started
 * service that refuses binding. An ACTION_PLAY intent marks the static state Running and puts the
 * service in the foreground. ACTION_STOP leaves the foreground and stops the service, but only
 * when the state is Running. The public static mState lets other code read whether a session is
 * active without binding to the service.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UIHandler;

public class ExecuteJoggingService extends Service {
    public static final String ACTION_PLAY = "com.galvotec.walkiiapp.com.action.PLAY";
    public static final String ACTION_STOP = "com.galvotec.walkiiapp.com.action.STOP";

    private static UIHandler handler;
    public enum State { Stopped, Running };
    public static ExecuteJoggingService.State mState = State.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null. With a null or unknown action the call changes
        // nothing.
        String action = null;
        if (intent != null)
            action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            mState = State.Running;
            startForegroundServiceWithNotification();
        }else if (ACTION_STOP.equals(action)){
            if (mState == State.Running) {
                mState = State.Stopped;
                stopForeground(true);
                stopSelf();
            }
        }
        // START_NOT_STICKY means a killed process does not get the service recreated, so mState
        // starts again at its initial Stopped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForegroundServiceWithNotification() {
        // 创建一个通知渠道并将其注册到通知管理器
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists is allowed, so repeated PLAY intents can run
        // this again. The builder below must use the same channel id.
        NotificationChannel channel = new NotificationChannel("Jogging_channel", "Jogging Service", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

        // 创建一个通知并将其与服务绑定
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Jogging_channel");
        builder.setSmallIcon(R.drawable.notifi_logo);
        builder.setContentTitle("Jogging Service");
        builder.setContentText("Jogging Service is running");
        Notification notification = builder.build();

        try {
            // 启动前台服务并显示通知
            int serviceType = 0;
            // From API 34 a foreground start must pass a service type. The health type used here
            // has to be among the types declared for this service in the manifest.
            if (Build.VERSION.SDK_INT >= 34) {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH;
                startForeground(101, notification, serviceType);
            } else {
                startForeground(101, notification);
            }
        }catch(Exception e){
            // Starting the foreground service can fail, e.g. with a SecurityException; give up and stop
            e.printStackTrace();
            // The cleanup is wrapped on its own because the service may never have reached the
            // foreground. Resetting the state makes a later STOP do nothing.
            try {
                stopForeground(true);
            }catch(Exception ee){

            }
            mState = State.Stopped;
            stopSelf();
        }
    }
}
