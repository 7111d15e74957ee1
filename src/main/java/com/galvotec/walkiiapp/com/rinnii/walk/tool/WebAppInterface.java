/*
 * A bridge that web page JavaScript calls through showToast. The message "coupon" opens the coupon
 * screen, "missionlist" is ignored, and any other message is parsed as JSON carrying missionNo.
 * That number is posted to the mission-info API on a new thread, and the first returned mission is
 * handed to MyMissionInfo.toMyMissionActivity. init must supply a Context before the page calls
 * in, since every path uses it.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {

    /**
     * Stays null until init is called.
     */
    private Context context=null;
    public void init(Context context){
        this.context=context;
    }


    /** Handles a message from the web page */
    @JavascriptInterface
    public void showToast(String toast) {

        // Commands are matched case-insensitively.
        if (toast.equalsIgnoreCase("coupon")) {
            toCoupon();
        } else if (toast.equalsIgnoreCase("missionlist")) {
        }else {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(toast);
                // If the JSON is malformed or has no missionNo, the JSONException is caught below
                // and nothing is requested.
                int missionNo =jsonObject.getInt("missionNo");
                List<Integer> datalist=new ArrayList<>();
                datalist.add(missionNo);
                API_GetMyMissionInfoList(datalist);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void API_GetMyMissionInfoList(List<Integer> datalist) {

        // The network call runs on a new background thread, not on the JavaScript bridge thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                Bundle data = new Bundle();
                String apiUrl =context.getText(R.string.api_getMymissioninfoWithMissionNo).toString();
                Map<String, Object> params = new HashMap<>();
                // The body sends the current account's serial number and a one-element mission
                // list as JSON.
                params.put("accountSerialNo", UserDataHandler.getAccountData(context).getSerialNo());
                params.put("missionNoList", datalist);
                String postData = gson.toJson(params);
                String sResult ="";
                try {
                    sResult = HttpUtile.getHtmlByPost(apiUrl, postData);
                    JSONObject json_returned = new JSONObject(sResult);
                    // A missing dataList key throws and is caught by the outer handler. A JSON
                    // null read as the string "null" is skipped.
                    String returned=json_returned.getString("dataList");
                    if (returned != null && !returned.equalsIgnoreCase("null")) {
                        try {
                            List<MyMissionInfo> result = gson.fromJson(returned, new TypeToken<List<MyMissionInfo>>() {}.getType());
                            MyMissionInfo info1 =new MyMissionInfo();
                            // Only the first mission is used. An empty list throws, and the inner
                            // catch prints the message.
                            info1.toMyMissionActivity(result.get(0),0,context);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void toCoupon(){
        Intent intent = new Intent();
        intent.setClass(context, CouponActivity.class);
        context.startActivity(intent);
    }

}
