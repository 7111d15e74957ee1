/*
 * Records a GPS run in a started service. ACTION_PLAY starts a once-per-second worker thread and
 * puts the service in the foreground, and ACTION_STOP ends the loop and stops the service. The
 * location listener builds the trace and adds up the distance between consecutive fixes through
 * RunParameter. The worker counts seconds and broadcasts the seconds, total distance and trace
 * locally under "custom-event". The listener on the main thread and the worker share instance
 * fields; the run state and a registered UI handler are static.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RunParameter;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UIHandler;

import java.util.ArrayList;
import java.util.Calendar;

public class ExecuteService extends Service {
    enum State { Stopped, Running };
    /**
     * Static, so it can be read through getTimerState. It changes only in startTimer and
     * stopTimer, or when the process restarts.
     */
    static State mState = State.Stopped;

    private static final String CHANNEL_ID = "GPSChannel";
    public static final String ACTION_PLAY = "com.galvotec.walkiiapp.com.action.PLAY";
    public static final String ACTION_STOP = "com.galvotec.walkiiapp.com.action.STOP";
    private static ServiceThread serviceThread;
    private static UIHandler handler;
    private LocationManager locationManager;
    private Criteria criteria;
    /**
     * Keeps the worker loop alive. Once stopTimer sets it false, the loop ends at its next check,
     * up to a second later.
     */
    private Boolean isRun = true;
    private String pace="0'0''";
    private double lng;//定位到的当前经度
    private double lat; //定位到的当前纬度
    /**
     * Gates recording in the listener: fixes that arrive before PLAY or after STOP only update
     * LastLoc.
     */
    private boolean isStart=false;//true表示启动记录
    private Location LastLoc;
    private Location loc2;
    private double distance_sum;
    private String loc;//nowlocation
    /**
     * tsec is the elapsed-second count advanced by the worker; the listener also reads it as the
     * time stamp of each fix. nowtime holds the start time in tenths of a second.
     */
    private int tsec,nowtime;
    private ArrayList<LatLng> traceOfMe;

    Notification mNotification = null;
    final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationManager.getBestProvider(criteria, true);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        // Updates come from the GPS provider only, with no minimum interval and a minimum move of
        // 5 metres. The same listener object is registered on every start command.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,5, loclistener);
        // The intent is used directly, so this service expects to be started with a non-null
        // intent that carries an action.
        String action = intent.getAction();
        if (action.equals(ACTION_PLAY)) {
            isStart=true;
            isRun=true;
            // Milliseconds divided by 100 gives tenths of a second, cast to int.
            nowtime=(int)(Calendar.getInstance().getTimeInMillis()/100);
            startTimer();
        } else if (action.equals(ACTION_STOP)) {
            stopTimer();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(loclistener);
        super.onDestroy();
    }

    private void stopTimer() {
        // Clearing loc2 makes the next recorded fix a fresh starting point, so no distance is
        // counted across a stop.
        isStart=false;
        isRun=false;
        loc2 = null;
        // Leaving the foreground only when Running means a STOP with no active run only resets the
        // flags. The state is Stopped in either case.
        if (mState == State.Running) {
            // Stop Service
            stopForeground(true);
            stopSelf();
        }
        mState = State.Stopped;
    }

    private void startTimer() {
        // A second PLAY while Running starts no second worker and no second foreground call. tsec
        // and distance_sum are not reset, so they keep counting within the same service instance.
        if (mState == State.Running) {
            return;
        }
        mState = State.Running;
        serviceThread = new ServiceThread(handler);
        new Thread(serviceThread).start();

        startForegroundService();
    }

    public static State getTimerState() {
        return mState;
    }

    /**
     * Worker loop. Once a second it advances tsec, sets loc from the last fix (or "0" before any
     * fix), and broadcasts the counters.
     */
    public class ServiceThread implements Runnable {
        private UIHandler threadHandler;

        public ServiceThread(UIHandler handler) {
            threadHandler = handler;
        }

        public void run() {
            while (isRun) {
                try {
                    // An interrupt is only logged; the loop goes on while isRun is true.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                tsec++;
                if(LastLoc!=null){
                    // Truncates to three decimals: 25.03379 times 1000 is cast to 25033, then
                    // divided back to 25.033.
                    double shortLat = (double) (int) (LastLoc.getLatitude() * 1000) / 1000;
                    double shortLng = (double) (int) (LastLoc.getLongitude() * 1000) / 1000;
                    loc =shortLat+ "," + shortLng;
                }else{
                    loc ="0";
                }

                sendDataToActivity(Integer.toString(tsec), Double.toString(distance_sum));
            }
        }
    }

    public static void registerHandler(Handler handler) {
        // The cast requires a UIHandler; any other Handler throws ClassCastException.
        ExecuteService.handler = (UIHandler) handler;
    }

    public static UIHandler getUIHandler() {
        return handler;
    }

    public static void resetServiceThreadHandler() {
        // Works only after startTimer has created a worker; before that serviceThread is null.
        serviceThread.threadHandler = handler;
    }

    public void sendDataToActivity(String sec, String dist) {
        Intent intent = new Intent("custom-event");
        Bundle bundle = new Bundle();
        bundle.putString("sec", sec);
        bundle.putString("dist", dist);
        // traceOfMe stays null until the listener records its first segment, so early broadcasts
        // carry no coordinates.
        bundle.putParcelableArrayList("coordinates", traceOfMe);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void startForegroundService() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("location_channel", "Location Service", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "location_channel");
        builder.setSmallIcon(R.drawable.notifi_logo);
        builder.setContentTitle("Location Service");
        builder.setContentText("Location Service is running");

        startForeground(101, builder.build());
    }

    public void trackToMe(double lat, double lng) {
        if (traceOfMe == null) {
            traceOfMe = new ArrayList<>();
        }
        traceOfMe.add(new LatLng(lat, lng));
    }

    /**
     * Registered from onStartCommand, so callbacks arrive on the main looper. loc1 and time1 hold
     * the current fix; loc2 and time2 hold the previous recorded one.
     */
    private LocationListener loclistener = new LocationListener() {

        private Location loc1;
        private int time1, time2;
        private int cal = 1;
        private int n = 0;

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override//獲取到一次的gps資料
        public void onLocationChanged(Location location1) {

            // LastLoc is updated for every fix, recording or not, so the worker can report a
            // position even before PLAY.
            LastLoc = location1;
            //紀錄gps資料
            if (isStart) {
                loc1 = location1;
                time1 = tsec;
                // 創造屬於自己的地圖上gps點
                if(loc2!=null){
                    float getSpeed = loc1.getSpeed();
                    float pacedouble = new UnitTrans().SpeedToPace(getSpeed);
                    // The SpeedToPace value is taken as minutes, so times 60 gives whole seconds,
                    // split into minutes and seconds. For example, 5.25 gives 315 s and "5'15''",
                    // and 4.125 gives 247 s, padded to "4'07''".
                    int pacem = (int) (pacedouble * 60);
                    int mm = pacem / 60;
                    int ss = pacem%60;
                    if(ss<10){
                        pace = mm + "'" + "0"+ss + "''";
                    }else{
                        pace = mm + "'" + ss + "''";
                    }

                    lat = LastLoc.getLatitude();
                    lng = LastLoc.getLongitude();
                    trackToMe(lat,lng);

                    // The segment from the previous recorded fix to this one, with their tsec
                    // stamps, goes to RunParameter. The segment distance is added to distance_sum.
                    para_cal(loc1, loc2, time1, time2);

                    n++;
                }
                // The current fix and its time become the previous ones for the next callback.
                loc2 = loc1;
                time2 = time1;
            }
        }

        private void para_cal(Location start_loc, Location end_loc, int start_time, int end_time) {
            RunParameter arg = new RunParameter();
            arg.parameter(start_loc, end_loc, start_time, end_time);
            arg.speed();
            distance_sum += arg.distance_sum();

        }


    };
}
