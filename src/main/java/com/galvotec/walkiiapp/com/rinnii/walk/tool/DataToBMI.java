/*
 * Keeps body measurements in a MissionInfoDetail by reusing its fields: height goes in distance,
 * weight in calories and steps in duration, and the getters read them back the same way. The
 * setters change the passed object and return that same object. The _WO_age variant leaves
 * duration unchanged.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;

public class DataToBMI {

    public static float getWeight(MissionInfoDetail missionInfoDetail){ return missionInfoDetail.getCalories();}
    public static float getHeight(MissionInfoDetail missionInfoDetail){return missionInfoDetail.getDistance();}

    public static MissionInfoDetail setBMIdata(MissionInfoDetail missionInfoDetail, float height, float weight, int steps){
        missionInfoDetail.setDistance(height);
        missionInfoDetail.setCalories(weight);
        missionInfoDetail.setDuration(steps);
        return missionInfoDetail;
    }

    public static MissionInfoDetail setBMIdata_WO_age(MissionInfoDetail missionInfoDetail, float height, float weight){
        missionInfoDetail.setDistance(height);
        missionInfoDetail.setCalories(weight);
        return missionInfoDetail;
    }
}
