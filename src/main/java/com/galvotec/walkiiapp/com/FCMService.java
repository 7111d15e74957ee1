/*
 * Turns incoming Firebase messages into alerts. A data payload whose "category" is "scheduled"
 * becomes an AlarmManager alarm that later broadcasts the title and body to alarmReceiver. Any
 * other data payload is shown at once as a notification that opens MainActivity. A notification
 * payload is shown as a separate NotificationCompat notification. Every notification uses
 * NOTIFICATION_ID, so a newer one replaces the one on screen. After each message, "notification"
 * is set to 1 in the "loc_data" preferences.
 */
package com.galvotec.walkiiapp.com;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MainActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.alarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FCMService extends FirebaseMessagingService {
    /**
     * Every path posts to this one channel. Creating it again with the same id does not add a
     * second channel.
     */
    String CHANNEL_ID = "my_id_01";
    String CHANNEL_NAME = "Channel Name";

    /**
     * Also used as the request code for every PendingIntent, so matching PendingIntents are shared
     * rather than duplicated.
     */
    private static final int NOTIFICATION_ID = 0;

    /**
     * The refreshed token is not stored or sent anywhere here.
     */
    @Override
    public void onNewToken(String token) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The data and notification branches are independent, so one message carrying both
        // payloads goes through both.
        if (remoteMessage.getData().size() > 0) {
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = null;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) pendingIntent = PendingIntent.getActivity(getApplication(), NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else pendingIntent = PendingIntent.getActivity(getApplication(), NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE);
            // "message" holds comma-separated fields: [2] is the title, [3..] the body
            String[] title_message = remoteMessage.getData().get("message").split("\\,");
            if(remoteMessage.getData().get("category").equals("scheduled")){ //예약 전송인 경우
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // Fields 0 and 1 are ignored. Splitting also cuts commas inside the body, so this
                // loop rejoins fields 3 onward. For example, "a,b,Hi,see you,soon" gives title
                // "Hi" and body "see you,soon".
                String message_body = title_message[3];
                for(int i=4;i<title_message.length;i++) message_body+=","+title_message[i];
                // Replaces the MainActivity intent, so in this branch alarmReceiver decides what
                // the user sees.
                intent = new Intent(this, alarmReceiver.class);
                intent.putExtra("title", title_message[2]);
                intent.putExtra("body", message_body);
                // FLAG_UPDATE_CURRENT gives an existing matching PendingIntent this message's
                // extras, and AlarmManager.set with an equal PendingIntent replaces the
                // earlier alarm, so only one scheduled message is pending.
                pendingIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                try{
                    // The pattern has no zone, so scheduledTime is read in the device's default
                    // time zone. A ParseException is only printed: no alarm is set and nothing is
                    // shown.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = sdf.parse(remoteMessage.getData().get("scheduledTime"));
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // set() lets the system batch the alarm, so it may fire a little late. A time
                    // already in the past fires right away.
                    alarmManager.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),pendingIntent);
                }catch (ParseException e){
                    e.printStackTrace();
                }
            }
            else{ //즉시전송인 경우
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                String message_body = title_message[3];
                for(int i=4;i<title_message.length;i++) message_body+=","+title_message[i];
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);

                // The vibrate pattern alternates wait and vibrate durations in milliseconds,
                // starting with a 0 ms wait.
                Notification notification =
                        new Notification.Builder(this)
                                .setWhen(System.currentTimeMillis())
                                .setSmallIcon(R.drawable.small_logo2)
                                .setContentTitle(title_message[2])
                                .setContentText(message_body)
                                .setContentIntent(pendingIntent)
                                .setVibrate(new long[]{0, 100, 200, 300, 400, 500})
                                .setChannelId(CHANNEL_ID)
                                .build();
                manager.notify(NOTIFICATION_ID, notification);

            }
        }

        // FCM hands notification payloads to onMessageReceived only while the app is in the
        // foreground. Otherwise the system tray shows them.
        if (remoteMessage.getNotification() != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            // Unlike the data path, no content intent is set. DEFAULT_ALL asks for default sound,
            // vibration and lights.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setSmallIcon(R.drawable.small_logo2)
                    .setColor(Color.rgb(33, 196, 183))
                    .setDefaults(Notification.DEFAULT_ALL);
            Notification notification = notificationBuilder.build();
            NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
            // Uses the same id as the data-path notification, so when a message carries both
            // payloads this one replaces the one just posted.
            manager.notify(NOTIFICATION_ID, notification);
        }

        // Runs for every message, including scheduled ones whose alarm has not fired yet.
        inputData_Int("notification", 1);


    }
    /**
     * Both editors write the same key to the same private file with blocking commit(), so the
     * value is on disk before onMessageReceived returns.
     */
    public void inputData_Int(String key, Integer value){
        SharedPreferences sharedPreferences = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
        SharedPreferences pre=getSharedPreferences("loc_data",MODE_PRIVATE);
        pre.edit().putInt(key,value).commit();
    }
    /**
     * Like the immediate data path, but the shown timestamp comes from the caller's when. Tapping
     * opens MainActivity.
     */
    private void sendNotification(String title, String body, long when) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent intent1 = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.small_logo2)
                .setColor(Color.rgb(33, 196, 183))
                .setVibrate(new long[]{0, 100, 200, 300, 400, 500})
                .setShowWhen(true)
                .setWhen(when)
                .setContentIntent(intent1);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before notify, or the post is dropped on API 26 and later.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

}
