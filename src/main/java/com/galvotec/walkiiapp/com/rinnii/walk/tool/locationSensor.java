/*
 * Tracks the device's latest coarse location and checks it against a set of checkpoints supplied
 * by a server. Callers first set a Context with setlocationSensor, then start updates with
 * requestUserLocation. API_GetLoc loads the checkpoints on a worker thread: a flat list of
 * latitude/longitude strings plus a distance threshold. The location listener writes lat and lng
 * on the main looper, and isPass compares those fields with the list. The list methods are
 * synchronized on this instance because the list is written and read on different threads. stop
 * unregisters the listener.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class locationSensor {
    private LocationManager mLocation;
    private Context context;
    private double loc_dist = 0;
    /**
     * Flat list of coordinate strings; it only grows by appending and is never cleared here.
     */
    private ArrayList<String> arrayList_loction = new ArrayList();
    /**
     * Latest fix; stays 0.0 until the first onLocationChanged callback.
     */
    public  double lat;
    public  double lng;
    public double getLat(){
        return lat;
    }
    public double getLng(){
        return lng;
    }

    public void setlocationSensor(Context context){
        this.context = context;
    }
    /**
     * Splits on commas and appends each piece, so "25.0,121.5,25.1,121.6" adds four entries, which
     * is two points; a second call adds to the points already held.
     */
    public synchronized void setArrayList_loction(String data){

        String[] data_sp = data.split(",");

        for (int i= 0; i<data_sp.length;i++){
            this.arrayList_loction.add(data_sp[i]);
        }

    }

    public void setDist(double dist){
        this.loc_dist = dist;
    }

    /**
     * Returns true when at least one stored point is closer than loc_dist to the latest fix; with
     * an empty list, as before API_GetLoc finishes, it returns false.
     */
    public synchronized boolean isPass(){
    boolean ispass=false;

            // list holds alternating latitude/longitude pairs
            for (int i=0;i<this.arrayList_loction.size();i=i+2){
                double  lat_mm=  Double.parseDouble(this.arrayList_loction.get(i));
                double  lng_mm=  Double.parseDouble(this.arrayList_loction.get(i+1));
                double  dist=  new UnitTrans().distance_ptp(lat_mm,lng_mm,this.lat,this.lng);
                // The comparison is strict, so a point exactly loc_dist away does not pass; there
                // is no early exit, so every point is checked.
                if(dist<loc_dist)
                ispass = true;
            }

        return ispass;
    }

    /**
     * Starts a new thread and returns at once, so the checkpoints and threshold appear later; a
     * network or parse failure is only printed, and the earlier values stay in place.
     */
    public void API_GetLoc(final int missionNO){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String realUrl = context.getText(R.string.api_codemappingList).toString();
                String json_String = "";
                HashMap<String, Object> parameters = new HashMap<String, Object>();

                // The request body is this category and code as a JSON object, sent by POST to the
                // URL read from the string resource.
                parameters.put("category",11);
                parameters.put("code",missionNO);
                Gson gson = new Gson();
                json_String =  gson.toJson(parameters);

                Bundle bundle = new Bundle();


                String result = "";
                try {
                    result = HttpUtile.getHtmlByPost(realUrl,json_String);

                    JSONObject jsonObj = new JSONObject(result);
                    String id = jsonObj.getString("codeMapping");
                    // A JSON null under codeMapping comes back from getString as the text null, so
                    // the method stops here without changing any state.
                    if(id.equalsIgnoreCase("null"))
                        return;
                    CodeMapping code = new Gson().fromJson(id, CodeMapping.class);
                    // description1 carries the comma-separated points and description2 the
                    // threshold, parsed as a double.
                    setArrayList_loction(code.getDescription1());
                    setDist(  Double.parseDouble(code.getDescription2()));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }).start();
    }

    /**
     * Needs setlocationSensor first, since it reads context. Returns false without registering
     * when neither fine nor coarse location permission is granted; otherwise it asks for updates
     * at most every 10 ms and 1 m, delivered on the main looper.
     */
    public boolean requestUserLocation(){
        mLocation = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        mLocation.requestLocationUpdates(10,1,criteria, loclistener, context.getMainLooper());
        return true;
    }
    private LocationListener loclistener=new LocationListener(){
        @Override
        public void onLocationChanged(Location arg0) {
            String lat = "lat : "+arg0.getLatitude();
            String lng = "lng : "+arg0.getLongitude();
            // The local strings shadow the fields, so the fields are written through
            // locationSensor.this.
            locationSensor.this.lat = arg0.getLatitude();
            locationSensor.this.lng = arg0.getLongitude();

        }
        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

        }
    };
    /**
     * Removal has to run before the fields are cleared, because it needs the same listener
     * reference that was registered.
     */
    public void stop(){
        if(mLocation!=null){
            mLocation.removeUpdates(loclistener);
            mLocation = null;
        }
        if(loclistener!=null){
            loclistener = null;
        }

    }

}
