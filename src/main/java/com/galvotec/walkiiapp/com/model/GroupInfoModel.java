/*
 * Fetches the groups for a mission and decodes them into GroupInfo objects before handing them to
 * the callback on the background thread. The dataList reply text is parsed with the field's Gson,
 * so Date fields must use its "yyyy-MM-dd HH:mm:ss" pattern. Every failure, including an empty
 * list, arrives as onFailure(null).
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GroupInfoModel {

    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    public interface Callback<T> {
        void onSuccess(T result);
        void onFailure(Exception e);
    }

    /**
     * The Callback is used raw, so onSuccess receives the decoded list typed as Object, and the
     * caller casts it back.
     */
    public void getGroupInfo(int missionNo, String token, Callback callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("missionNo", missionNo);
                paramMap.put("token", token);
                String param = gson.toJson(paramMap);

                String result = HttpUtile.getHtmlByPost("/groupInfo/getGroupInfoListByMissionNo.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("dataList");

                if (!(responseContentString.equalsIgnoreCase("null"))) {
                    // For a List target type Gson builds an ArrayList, and the assignment to
                    // ArrayList depends on that.
                    Type type = new TypeToken<List<GroupInfo>>() {}.getType();
                    ArrayList<GroupInfo> groupInfoList = gson.fromJson(responseContentString, type);
                    callback.onSuccess(groupInfoList);
                } else
                    callback.onFailure(null);

            } catch (Exception e) {
                // The exception is dropped, so a decode error cannot be told apart from an empty
                // list.
                callback.onFailure(null);
            }
        }).start();
    }
}
