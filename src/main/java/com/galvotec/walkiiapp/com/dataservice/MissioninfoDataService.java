/*
 * Fetches mission info over HTTP on background threads and gives the raw JSON text to a
 * caller-supplied Handler, as the response string in a Bundle. API_GetMissionInfo wraps the
 * mission number and account id in a MissionInfo with a MissionInfoId and returns the missionInfo
 * field. API_GetGroupMissionInfoList sends mission and group numbers and returns the dataList
 * field. Endpoint paths come from string resources. Any exception is printed and no message is
 * sent.
 */
package com.galvotec.walkiiapp.com.dataservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoDataService {

    /**
     * Only the instance method serializes with this field. The static method builds its own Gson
     * because it can't reach instance state.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    public List<MissionInfoDetail> missiondetiallistlist = new ArrayList<>();

    /**
     * Static, so it can be called without an instance. The id argument is stored as the account
     * serial number.
     */
    public static void  API_GetMissionInfo(int missionno, int id, Context context, Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundleData = new Bundle();

                String uri = context.getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo = new MissionInfo();
                // The mission number and account serial number are sent together as a
                // MissionInfoId nested inside the missionInfo entry.
                MissionInfoId missionInfoId = new MissionInfoId();
                missionInfoId.setMissionNo(missionno);
                missionInfoId.setAccountSerialNo(id);
                missionInfo.setId(missionInfoId);
                HashMap<Object, Object> map = new HashMap<>();
                map.put("missionInfo", missionInfo);

                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String sendData = gson.toJson(map);
                String response;
                try {
                    response = HttpUtile.getHtmlByPost(uri, sendData);
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing missionInfo key throws here, so no message is sent for a response
                    // without it.
                    String dataList = jsonObject.getString("missionInfo");
                    if(response != null){
                        bundleData.putString("response",dataList);
                    }else{
                        bundleData.putString("response","null");
                    }
                    Message msg = new Message();
                    msg.setData(bundleData);
                    handler.sendMessage(msg);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The handler receives the dataList text as is, so the receiver does its own decoding into
     * objects.
     */
    public void API_GetGroupMissionInfoList(final int missioNo, final int group, Context context, Handler handler){

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundleData = new Bundle();
                String url = context.getText(R.string.api_getgroupinfoin_mission).toString();
                HashMap<Object, Object> map = new HashMap<>();
                map.put("missionNo", missioNo);
                map.put("groupNo", group);
                String sendData = gson.toJson(map);
                try {
                    String response = HttpUtile.getHtmlByPost(url, sendData);
                    JSONObject jsonObject = new JSONObject(response);
                    String dataList = jsonObject.getString("dataList");
                    if(response != null){
                        bundleData.putString("response",dataList);
                    }else{
                        bundleData.putString("response","null");
                    }
                    // The message carries only the bundle, and what stays 0, matching the other
                    // fetches in this file.
                    Message msg = new Message();
                    msg.setData(bundleData);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
