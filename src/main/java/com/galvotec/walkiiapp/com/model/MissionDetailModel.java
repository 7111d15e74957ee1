/*
 * Fetches mission detail data from the server: either the whole list for a mission or the single
 * record for one category. Both calls run on a new thread and post missionNo and the token as
 * JSON, with the category added for the second call. Each passes the chosen reply field as raw
 * JSON text to the callback on that thread. Exceptions go to onFailure with their message.
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;

import java.util.HashMap;

import org.json.JSONObject;

public class MissionDetailModel {

    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    public interface Callback<T> {
        void onSuccess(String result);
        void onFailure(String e);
    }

    /**
     * An empty list, sent as a JSON null, arrives as onSuccess(null) rather than as a failure, so
     * callers must check for null before parsing.
     */
    public void fetchMissionDetail(int missionNo, String token, Callback callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("missionNo", missionNo);
                paramMap.put("token", token);
                String param = gson.toJson(paramMap);

                String result = HttpUtile.getHtmlByPost("/missionDetail/getMissionDetailListByMissionNo.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("dataList");

                // The match ignores letter case; getString turns a JSON null into the text "null".
                if (!(responseContentString.equalsIgnoreCase("null"))) {
                    callback.onSuccess(responseContentString);
                } else callback.onSuccess(null);

            } catch (Exception e) {
               callback.onFailure(e.getMessage());
            }
        }).start();
    }
    //get Mission Detail By Category
    public void fetchMissionDetailByCategory(int missionNo, String token,String category, Callback callback) {
        // Unlike fetchMissionDetail, this makes no "null" check. A JSON null under missionDetail
        // is passed to onSuccess as the text "null", and a missing key goes to onFailure.
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("missionNo", missionNo);
                paramMap.put("token", token);
                paramMap.put("category", category);
                String param = gson.toJson(paramMap);
                String result = HttpUtile.getHtmlByPost("/missionDetail/getMissionDetailByMissionNoAndCategroy.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("missionDetail");
                callback.onSuccess(responseContentString);
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
        }).start();
    }
}
