/*
 * Records an NFC-triggered mission update. It builds a MissionInfoDetail from a MissionDetail,
 * sends it with the token to the update endpoint on a new thread, and reports the server's
 * isSuccess flag through one LiveData. Errors while reading the detail, and any request or parse
 * error, post false.
 */
package com.galvotec.walkiiapp.com.ViewModel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;

import java.util.HashMap;

import org.json.JSONObject;

public class MissionInfoDetailNfcViewModel extends ViewModel {

    private static final String API_INSERT_MISSION_INFO = "/missionInfo/updateMissionInfoForWalkii.do";
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private final MutableLiveData<Boolean> InsertResult = new MutableLiveData<>();

    public LiveData<Boolean> InsertMissionInfoResult() {
        return InsertResult;
    }

    public void insertMissionInfoDetailForNfc(MissionDetail detail, String token, Context context){
        int intervalSetting;
        float count;
        try {
            // detail.param becomes the interval, and the category text is read as a float count;
            // for example, "5" gives 5.0f. A non-numeric category or a null id lands in the catch
            // and posts false before any request is made.
            intervalSetting = detail.param;
            count = Float.parseFloat(detail.id.category);
        } catch (Exception e) {
            InsertResult.postValue(false);
            return;
        }

        MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
        missionInfoDetail.initMissionInfoDetail(detail.id.missionNo, context);
        missionInfoDetail.setQRCodeSetting(intervalSetting, count);
        new Thread(() -> {
            // isSuccess stays false unless a non-null reply parses and carries a true isSuccess; a
            // thrown exception skips straight to the single post below.
            boolean isSuccess = false;
            try {
                HashMap<String, Object> sendMap = new HashMap<>();
                sendMap.put("token", token);
                sendMap.put("missionInfoDetail", missionInfoDetail);
                String responseBody = HttpUtile.getHtmlByPost(API_INSERT_MISSION_INFO, gson.toJson(sendMap));
                if (responseBody != null) {
                    isSuccess = new JSONObject(responseBody).getBoolean("isSuccess");
                }
            } catch (Exception ignored) {
            }
            InsertResult.postValue(isSuccess);
        }).start();
    }
}
