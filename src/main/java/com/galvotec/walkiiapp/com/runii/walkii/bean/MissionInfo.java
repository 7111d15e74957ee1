/*
 * Holds one account's progress record for one mission, keyed by a MissionInfoId made of the
 * mission number and the account serial number. The record stores status, distance, duration,
 * group number, calories, finish time, stage and score. The static API_GetMissionInfo builds a
 * record carrying only that key and wraps it with a token in a map. It serializes the map to JSON
 * with Gson, posts it through HttpUtile on its own thread, and reports the outcome to the caller's
 * Handler.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MissionInfo implements Serializable {

    /**
     * The eight constants all have different values, running from 0x00 to 0x07.
     * TYPE_UNSYNC_WITH_NO_DETAIL_TODAY takes 0x00, so it can be compared with == against the
     * others.
     */
    public static final int TYPE_UNSYNC_WITH_NO_ANY_DETAIL = 0x01 ;
    public static final int TYPE_UNSYNC_WITH_DETAIL_TODAY = 0x02 ;
    public static final int TYPE_SYNCED = 0x03 ;
    public static final int TYPE_UNSTART = 0x04 ;
    public static final int TYPE_END = 0x05 ;
    public static final int TYPE_NODATA = 0x06 ;
    public static final int TYPE_FINISH = 0x07 ;
    public static final int TYPE_UNSYNC_WITH_NO_DETAIL_TODAY = 0x00 ;

    /**
     * Composite key: two records for the same mission and account carry equal ids.
     */
    private MissionInfoId id;

    /**
     * The number fields are boxed Integers and stay null until init or the full constructor sets
     * them. Unboxing one of them before then throws NullPointerException.
     */
    private Integer status;

    private Integer distance;
    private Integer duration ;

    private Integer groupNo;
    private Integer calories;
    private Date finishTime;
    private Integer stage;
    private Integer score;

    public MissionInfo() {
    }

    public MissionInfo(MissionInfoId pInfoId) {
        this.id = pInfoId;
    }

    /**
     * Sets status to 1 and every counter to 0. id and finishTime are left as they were, so
     * finishTime stays null on a fresh object.
     */
    public void init(){
        this.status = 1;
        this.distance = 0;
        this.calories = 0;
        this.duration = 0;
        this.groupNo = 0;
        this.stage = 0;
        this.score = 0;
    }

    @Override
    public String toString() {
        // Only distance is printed, so records that differ in any other field produce the same
        // text.
        return "distance="+this.distance;
    }

    /**
     * Stores each argument as given, with no checks; null arguments remain null.
     */
    public MissionInfo(MissionInfoId pInfoId, Integer pStatus, Integer pDistance, Integer pCalories, Integer pDuration, Integer pGroupNo
            , Date pFinishTime, Integer pStage, Integer pScore) {
        this.id = pInfoId;
        this.status = pStatus;
        this.distance = pDistance;
        this.calories = pCalories;
        this.duration = pDuration;
        this.groupNo = pGroupNo;
        this.finishTime = pFinishTime;
        this.stage = pStage;
        this.score = pScore;
    }

    /**
     * Runs the request on a new background thread, so the caller returns at once. On success the
     * handler gets one Message whose "response" key holds the reply's "missionInfo" value as a
     * string. On any exception the handler gets one Message whose "response" is the text null.
     */
    public static void API_GetMissionInfo(final int missionNo, final int account_id
                                                  ,final String token
    , final Context context, final Handler mHandler_list){

        // The blocking POST runs here instead of on the caller's thread, because Android rejects
        // network calls on the main thread. The method therefore returns before any reply arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The success path and the failure path both use this one Bundle.
                Bundle bundle=new Bundle();
                //access our own WEB API by Url and parse the callback.
                String strUrl=context.getText(R.string.api_getmissioninfoByid).toString();
                // The request object carries only its id; Gson leaves null fields out by default.
                // For mission 5 and account 12 the body is
                // {"missionInfo":{"id":{"missionNo":5,"accountSerialNo":12}},"token":...}, with
                // key order taken from the HashMap.
                MissionInfo missionInfo = new MissionInfo();
                MissionInfoId id = new MissionInfoId();
                id.setMissionNo(missionNo);
                id.setAccountSerialNo(account_id);
                missionInfo.setId(id);
                HashMap wp = new HashMap();
                wp.put("missionInfo", missionInfo);
                wp.put("token", token);
                // The date pattern applies only to Date fields, and finishTime is null in this
                // request.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String para = gson.toJson(wp);
                try {
                        // Any reply that is not a JSON object, or that lacks the key, makes the
                        // next line throw, so control passes to the catch block.
                        String retHtml = HttpUtile.getHtmlByPost(strUrl, para);
                        // Extract the missionInfo JSON string from the response
                        String getMissionInfo = new JSONObject(retHtml).getString("missionInfo");

                        if (null != retHtml)
                        {
                            bundle.putString("response" ,getMissionInfo) ;
                            // The Message keeps its default what of 0 on both paths. Receivers
                            // must read the "response" string to tell success from failure.
                            Message msg = new Message();
                            msg.setData(bundle);
                            mHandler_list.sendMessage(msg) ;
                        }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Failure sends the four-letter text "null", not a null reference, so handlers
                    // compare against that string.
                    bundle.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(bundle);
                    mHandler_list.sendMessage(msg) ;
                }
            }
        }).start();
    }




    public MissionInfoId getId() {
        return this.id;
    }

    public void setId(MissionInfoId pId) {
        this.id = pId;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getDistance() {
        return this.distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Integer getCalories() {
        return this.calories;
    }

    public void setCalories(Integer calories) {
        this.calories = calories;
    }

    public Integer getDuration() {
        return this.duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(Integer groupNo) {
        this.groupNo = groupNo;
    }

    public Date getFinishTime() {
        return this.finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public Integer getStage() {
        return this.stage;
    }

    public void setStage(Integer stage) {
        this.stage = stage;
    }

    public Integer getScore() {
        return this.score;
    }

    /**
     * Returns the score field unchanged, so this method and getScore always give the same value.
     */
    public Integer getPointsWithPointsMission(){
        return this.score;
    }
}
