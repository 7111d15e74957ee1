/*
 * Fetches the medal list for an account on a background thread and hands the raw dataList JSON
 * text to the caller's Handler. The text goes in a Bundle under the key response. The request body
 * carries only accountSerialNo, and the endpoint path comes from a string resource. The Handler's
 * looper decides which thread handles the message. Failures are printed and send no message.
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

import java.util.HashMap;

import org.json.JSONObject;

public class MedalDataService {
    private static MedalDataService MedelDataService;

    public static MedalDataService getInstance(){
        if (MedelDataService == null){
            MedelDataService = new MedalDataService();
        }
        return MedelDataService;
    }

    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * The Handler must be ready to receive a message from another thread; on success exactly one
     * message is sent per call.
     */
    public void API_GetMedalList(int Serialno, Context context, Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundleData = new Bundle();
                HashMap<Object, Object> hashMap = new HashMap<>();
                hashMap.put("accountSerialNo", Serialno);
                String uri = context.getText(R.string.api_getMedalList).toString();
                Gson gson = new Gson();
                String sendData = gson.toJson(hashMap);
                try {
                    String response = HttpUtile.getHtmlByPost(uri, sendData);
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws when dataList is absent, so that case goes to the catch and
                    // the Handler receives no message.
                    String dataList = jsonObject.getString("dataList");
                    if(response != null){
                        bundleData.putString("response",dataList);
                    }else{
                        bundleData.putString("response","null");
                    }
                    // The message's what stays 0, so the receiver can only recognize it by the
                    // bundle key response.
                    Message msg = new Message();
                    msg.setData(bundleData);
                    handler.sendMessage(msg);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
