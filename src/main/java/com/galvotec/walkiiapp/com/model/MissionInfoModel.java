/*
 * Fetches one MissionInfo by its composite key of mission number and account serial number on a
 * background thread. The key is wrapped in a MissionInfo and posted under the missionInfo request
 * key, and the same key is parsed from the reply. Callbacks fire on that background thread, not
 * the UI thread.
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;

import java.util.Collections;

import org.json.JSONObject;

public class MissionInfoModel {
    private final Gson gson;

    public MissionInfoModel() {
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
    }

    /** Callback 接口 */
    public interface Callback<T> {
        void onSuccess(T data);
        /**
         * Receives either the caught exception or one created here, so callers can tell a missing
         * record from a network or parse error by its message.
         */
        void onFailure(Exception e);
    }

    public void fetchMissionInfo(int missionNo, String token, int accountSerialNo, Callback<MissionInfo> callback) {
        new Thread(() -> {
            try {
                MissionInfoId missionInfoId = new MissionInfoId();
                missionInfoId.setMissionNo(missionNo);
                missionInfoId.setAccountSerialNo(accountSerialNo);

                MissionInfo missionInfo = new MissionInfo();
                missionInfo.setId(missionInfoId);

                String responseJson = HttpUtile.getHtmlByPost(
                        "/missionInfo/getMissionInfoById.do",
                        gson.toJson(Collections.singletonMap("missionInfo", missionInfo))
                );

                JSONObject jsonObject = new JSONObject(responseJson);
                String missionInfoJson = jsonObject.getString("missionInfo");

                // The text null means the server found no record, and this produces an Exception
                // with the message MissionInfo is null.
                if (!"null".equalsIgnoreCase(missionInfoJson)) {
                    MissionInfo result = gson.fromJson(missionInfoJson, MissionInfo.class);
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(new Exception("MissionInfo is null"));
                }

            } catch (Exception e) {
                callback.onFailure(e);
            }
        }).start();
    }
}
