/*
 * Wraps three mission-detail server calls: fetch the latest detail record, send a detail record
 * for saving, and fetch the full detail list as raw JSON text. Each method builds a parameter map
 * and serialises it with the shared Gson instance. It then posts the result through
 * HttpUtile.getHtmlByPost on a new background thread and reads one key from the JSON reply.
 * Results and failures are delivered on that background thread, so callers that touch views must
 * switch to the UI thread themselves.
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;

import java.util.HashMap;

import org.json.JSONObject;

public class MissionInfoDetailModel {
    private final Gson gson;

    public MissionInfoDetailModel() {
        // Dates in request bodies and parsed records use the pattern year-month-day
        // hour:minute:second, so a server timestamp in another layout fails to parse and ends in
        // onFailure.
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
    }

    /** Callback 接口 */
    public interface Callback<T> {
        /**
         * Receives a MissionInfoDetail whatever T is; this class always passes null to onFailure.
         */
        void onSuccess(MissionInfoDetail data);
        void onFailure(String message);
    }

    public interface Callback_str<T> {
        void onSuccess(String data);
        void onFailure(String message);
    }

    /** 抓取最新一筆 MissionInfoDetail */
    public void fetchLastMissionInfo(int missionNo, String token, int accountSerialNo, Callback<MissionInfoDetail> callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("missionNo", missionNo);
                paramMap.put("token", token);
                paramMap.put("accountSerialNo", accountSerialNo);

                String responseJson = HttpUtile.getHtmlByPost(
                        "/missionInfoDetail/getLastMissionInfoDetailListByAccountSerialNoAndMissionNo.do",
                        gson.toJson(paramMap)
                );

                JSONObject jsonObject = new JSONObject(responseJson);
                // getString throws if the key is absent, and the catch below turns that into a
                // failure report.
                String missionInfoDetailJson = jsonObject.getString("missionInfoDetail");

                // A missionInfoDetail value that reads as the text null, in any letter case, means
                // no record exists and is reported as failure rather than success.
                if (!"null".equalsIgnoreCase(missionInfoDetailJson)) {
                    MissionInfoDetail detail = gson.fromJson(missionInfoDetailJson, MissionInfoDetail.class);
                    callback.onSuccess(detail);
                } else {
                    callback.onFailure(null);
                }
            } catch (Exception ex) {
                callback.onFailure(null);
            }
        }).start();
    }

    /** 插入 MissionInfoDetail */
    public void insertMissionInfoDetail(MissionInfoDetail missionInfoDetail, String token, SuccessCallback callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("token", token);
                // The whole bean is nested under missionInfoDetail, so Gson serialises its fields
                // with the configured date format.
                paramMap.put("missionInfoDetail", missionInfoDetail);

                String responseJson = HttpUtile.getHtmlByPost(
                        "/missionInfo/updateMissionInfoForWalkii.do",
                        gson.toJson(paramMap)
                );

                JSONObject jsonObject = new JSONObject(responseJson);
                // A missing or non-boolean isSuccess throws and is reported as onFailure(false),
                // the same as an explicit false.
                boolean isSuccess = jsonObject.getBoolean("isSuccess");

                if (isSuccess) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailure(false);
                }
            } catch (Exception ex) {
                callback.onFailure(false);
            }
        }).start();
    }

    /**
     * Unlike fetchLastMissionInfo, the dataList value is handed back as unparsed JSON text,
     * leaving the caller to pick the element type.
     */
    public void getMissionInfoDetailList(int missionNo, String token, int accountSerialNo, Callback_str<String> callback_str) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("missionNo", missionNo);
                paramMap.put("token", token);
                paramMap.put("accountSerialNo", accountSerialNo);

                String responseJson = HttpUtile.getHtmlByPost(
                        "/missionInfoDetail/getMissionInfoDetailListByAccountSerialNoAndMissionNo.do",
                        gson.toJson(paramMap)
                );

                JSONObject jsonObject = new JSONObject(responseJson);
                String dataListJson = jsonObject.getString("dataList");

                if (!"null".equalsIgnoreCase(dataListJson)) {
                    callback_str.onSuccess(dataListJson);
                } else {
                    callback_str.onFailure(null);
                }
            } catch (Exception ex) {
                callback_str.onFailure(null);
            }
        }).start();
    }
}
