/*
 * Queries the server for an account's Garmin Connect data: one call for authorization records and
 * one for step records. Both post accountSerialNo and the token from a background thread and pass
 * the raw dataList JSON text to callbacks on that thread. Exception messages go to onFailure. The
 * calls differ on an empty result: the authorization call reports onFailure(null), and the steps
 * call reports onSuccess(null).
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;

import java.util.HashMap;

import org.json.JSONObject;

public class GarminConnectModel {
    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    public interface Callback<T> {
        void onSuccess(String result);
        void onFailure(String e);
    }

    /**
     * An empty authorization list counts as a failure, and so does any error. Errors carry their
     * exception message, while an empty list carries null.
     */
    public void getGarminAuthorizedData(int accountSerialNo, String token, Callback callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("accountSerialNo", accountSerialNo);
                paramMap.put("token", token);
                String param = gson.toJson(paramMap);

                String result = HttpUtile.getHtmlByPost("/garminConnect/getGarminConnectListByAccountSerialNo.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("dataList");

                if (!(responseContentString.equalsIgnoreCase("null")))
                    callback.onSuccess(responseContentString);
                else  callback.onFailure(null);

            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
        }).start();
    }
    /**
     * An empty step list counts as success with a null result, so code inside onSuccess must check
     * for null before parsing.
     */
    public void getGarminDataList(int accountSerialNo, String token, Callback callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("accountSerialNo", accountSerialNo);
                paramMap.put("token", token);
                String param = gson.toJson(paramMap);

                String result = HttpUtile.getHtmlByPost("/garminConnect/getGarminConnectStepsListByAccountSerialNo.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("dataList");

                // getString returns the text "null" for a JSON null value, and the match ignores
                // letter case.
                if (!(responseContentString.equalsIgnoreCase("null")))
                    callback.onSuccess(responseContentString);
                else  callback.onSuccess(null);

            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

}
