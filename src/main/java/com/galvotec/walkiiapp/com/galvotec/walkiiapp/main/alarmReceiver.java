/*
 * Turns received broadcasts into notifications on channel "my_id_01". An intent with a "title"
 * extra is shown with that title and its "body" extra. Any other intent gets a fixed title
 * resource and a content text chosen from cont. Both paths create the channel before posting, open
 * MainActivity on tap, and post under id 0, so a new notification replaces the one already shown.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.galvotec.walkiiapp.R;

public class alarmReceiver extends BroadcastReceiver {

    /**
     * sendNotification posts with a literal 0, so both paths share this id.
     */
    private static final int NOTIFICATION_ID = 0;
    private Notification notification;
    private NotificationManager notificationManager;
    String CHANNEL_ID = "my_id_01";
    String CHANNEL_NAME = "Channel Name";
    /**
     * Resource ids of candidate content texts; with a single entry, the pick is always index 0.
     */
    int[] cont = {R.string.notifi_cont1};
    int mode = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getStringExtra("title")!=null){
            sendNotification(context, intent.getStringExtra("title"),intent.getStringExtra("body"));
        }else{
            Intent intent1 = new Intent(context,MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent1,PendingIntent.FLAG_IMMUTABLE);
            broadcastNotify(context,pendingIntent);
        }

    }

    private void broadcastNotify(Context context, PendingIntent intent){
        // Pick a random content text from the available messages
        mode = (int) (Math.random() * cont.length);

        notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel =
                new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);


        notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists with the same values does nothing, so calling
        // this on every broadcast is allowed.
        notificationManager.createNotificationChannel(mChannel);

        notification =
                new Notification.Builder(context)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.small_logo2)
                        .setContentTitle(context.getText(R.string.notifi_title).toString())
                        .setContentText(context.getText(cont[mode]).toString())
                        .setContentIntent(intent)
                        .setVibrate(new long[] { 0, 100, 200, 300, 400, 500 })
                        .setChannelId(CHANNEL_ID)
                        .build();

        notificationManager.notify(NOTIFICATION_ID, notification);

    }

    private void sendNotification(Context context, String title, String body){
        Intent intent = new Intent(context, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Unlike broadcastNotify, this path sets an accent color and uses the strings from the
        // intent as they are; a missing "body" extra leaves the text null.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.small_logo2)
                .setColor(Color.rgb(33, 196, 183))
                .setVibrate(new long[] { 0, 100, 200, 300, 400, 500 })
                .setShowWhen(true)
                .setContentIntent(pendingIntent);


        NotificationChannel mChannel =
                new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager notificationManagerCompat =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManagerCompat.createNotificationChannel(mChannel);
        notificationManagerCompat.notify(0,notificationBuilder.build());
    }
}
