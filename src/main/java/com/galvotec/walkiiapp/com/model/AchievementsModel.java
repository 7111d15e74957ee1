/*
 * Reads and writes achievement records on the server. Each method builds a request map that
 * includes the token, serializes it with the field's Gson and posts it from a new thread. It then
 * calls back on that thread. Replies are not decoded here: the list calls pass on the dataList
 * JSON text, and the insert call passes the whole reply. The methods differ in how they report an
 * empty or rejected result, as noted at each.
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;

import java.util.HashMap;

import org.json.JSONObject;

public class AchievementsModel {
    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    //get Achievement With MissionNo
    public void GetAchievementsWithMissionNo(int missionNo, String token, int accountSerialId,int firstResult, int maxResult, AchiementListCallback callback) {
        // firstResult and maxResult are sent unchanged for the server to page by. An empty list
        // goes to onFailure(null), while errors go to onFailure with the exception message, which
        // may itself be null.
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("missionNo", missionNo);
                paramMap.put("token", token);
                paramMap.put("accountSerialNo", accountSerialId);
                paramMap.put("firstResult", firstResult);
                paramMap.put("maxResult", maxResult);
                String param = gson.toJson(paramMap);
                String result = HttpUtile.getHtmlByPost("/achievements/getAchievementsByMissionNo.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("dataList");
                // The match ignores letter case, and a JSON null value reaches this point as the
                // text "null" from getString.
                if (!(responseContentString.equalsIgnoreCase("null"))) {
                    callback.onSuccess(responseContentString);
                } else callback.onFailure(null);
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

    //insert achievement
    public void insertAchievement(Achievements achievements, String token, insertAchievementCallback callback) {
        // A false isSuccess still ends in onSuccess, with null, so a null result means the server
        // refused the insert. onFailure is used only for network or parse errors.
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("token", token);
                paramMap.put("achievements", achievements);
                String param = gson.toJson(paramMap);
                String result = HttpUtile.getHtmlByPost("/achievements/insertAchievements.do", param);
                JSONObject jsonObject = new JSONObject(result);
                boolean isSuccess = jsonObject.getBoolean("isSuccess");
                if (isSuccess) {
                    callback.onSuccess(result);
                } else callback.onSuccess(null);
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

    //get Achievement With account serial no
    public void getAchievementWithAccount(int missionNo, String token, int accountSerialId, AchiementListCallback callback) {
        // Unlike GetAchievementsWithMissionNo, an empty dataList is reported as onSuccess(null),
        // not as a failure.
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("missionNo", missionNo);
                paramMap.put("token", token);
                paramMap.put("accountSerialNo", accountSerialId);
                String param = gson.toJson(paramMap);
                String result = HttpUtile.getHtmlByPost("/achievements/getAchievementsByAccountSerialNoAndMissionNo.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("dataList");
                if (!(responseContentString.equalsIgnoreCase("null"))) {
                    callback.onSuccess(responseContentString);
                } else callback.onSuccess(null);
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

    /**
     * onSuccess receives the dataList as raw JSON text, and callers decode it themselves.
     */
    public interface AchiementListCallback {
        void onSuccess(String dataList);
        void onFailure(String message);
    }
    public interface insertAchievementCallback<T> {
        void onSuccess(String result);
        void onFailure(String message);
    }
}
