/*
 * Fetches the coupon list for an account on a background thread and passes the raw dataList JSON
 * text to onSuccess on that thread. An empty result and any error both end in onFailure(null), so
 * the caller cannot tell which happened.
 */
package com.galvotec.walkiiapp.com.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;

import java.util.HashMap;

import org.json.JSONObject;

public class CouponModel {
    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * The type parameter T is ignored, so results always arrive as a String.
     */
    public interface Callback<T> {
        void onSuccess(String result);
        void onFailure(Exception e);
    }

    public void getCouponList(int accountSerialNo, String token, Callback callback) {
        new Thread(() -> {
            try {
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("accountSerialNo", accountSerialNo);
                paramMap.put("token", token);
                String param = gson.toJson(paramMap);

                String result = HttpUtile.getHtmlByPost("/coupon/getCouponListByAccountSerialNo.do", param);
                JSONObject jsonObject = new JSONObject(result);
                String responseContentString = jsonObject.getString("dataList");

                // A JSON null under dataList reaches this point as the text "null" and is treated
                // as no coupons.
                if (!(responseContentString.equalsIgnoreCase("null")))
                    callback.onSuccess(responseContentString);
                else  callback.onFailure(null);

            } catch (Exception e) {
                callback.onFailure(null);
            }
        }).start();
    }
}
