/*
 * Computes walking metrics from two GPS fixes. parameter caches the distance and the time gap,
 * speed divides them, distance_sum drops implausible segments, and calorie estimates energy use.
 * speed must run before distance_sum, because distance_sum reads the speed that speed() stored.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.location.Location;

public class RunParameter {
    private double speed;
    private double dist_delta;
    private double time_delta;

    public void parameter(Location a, Location b, double aspend, double bspend){
        dist_delta = distance_ptp(b.getLatitude(),b.getLongitude(),a.getLatitude(),a.getLongitude());
        // Takes the absolute difference, so the order of the two timestamps does not matter; speed
        // treats the value as seconds.
        time_delta = Math.abs(aspend - bspend);
    }

    public double speed(){
        //distance(m)/time(sec)
        if(time_delta != 0){
            speed = dist_delta / time_delta;
        }else{
            speed = 0;
        }
        return speed;
    }

    public double distance_sum(){
       //if speed err
        if(speed > 5.5){
            return 0;
        }else{
            if(dist_delta > 700){
                return 0;
            }else{
                return dist_delta;
            }
        }
    }

    public double calorie(String weight, double speed, double time){
        double h_cal_mins = 0;
        double cal = 0;

        if(speed != 0){
            if(speed<1.95){
                // Speeds below 1.95 use the 0.1 term and faster ones use 0.2; e.g. speed 1 and
                // weight "60" give (3.5/60+0.1)*60*5/1000 ≈ 0.0475 per unit of time.
                h_cal_mins = ((3.5/(speed*60))+0.1)*Double.parseDouble(weight)*5/1000;
            }else{
                h_cal_mins = ((3.5/(speed*60))+0.2)*Double.parseDouble(weight)*5/1000;
            }

            cal = h_cal_mins * time;
        }else{
            cal = 0;
        }
        return cal;
    }

    public double distance_ptp(double lat1,double lng1,double lat2,double lng2)
    {
        double PI=3.141592653589793d;
        double radLat1 = lat1*PI/180.0;
        double radLat2 = lat2*PI/180.0 ;
        double a = radLat1 - radLat2;
        double b = lng1*PI/180.0 - lng2*PI/180.0 ;

        b=Math.abs(b);
        // Haversine formula for the central angle between the two points; multiplying by 6371 km,
        // expressed in meters, turns it into a distance.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));

        s = s * 6371 * 1000;

        return s;
    }
}
