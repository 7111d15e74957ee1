/*
 * Sends account changes to the server from short-lived background threads. One method posts an
 * account object with a token, and the other posts a profile image for an account serial number.
 * Both build the JSON body on the caller's thread and look up the endpoint path in string
 * resources inside the thread. Both discard the response and any exception, so callers get no
 * result. The singleton instance holds no state, and both methods are static.
 */
package com.galvotec.walkiiapp.com.dataservice;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AccountImage;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountDataService {
    private static AccountDataService AccountDataService;
    /**
     * Created on the first call and reused afterwards.
     */
    public static AccountDataService getInstance(){
        if (AccountDataService == null){
            AccountDataService = new AccountDataService();
        }
        return AccountDataService;
    }

    public  static void API_UpdateAccount(final Object obj_account, String token, Context context){
        final HashMap<Object, Object> map = new HashMap<>();
        // The date pattern applies to any Date fields inside obj_account as Gson serializes it.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        map.put("account", obj_account);
        map.put("token", token);
        final String jsonString = gson.toJson(map);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The endpoint is read from resources inside the thread, so context must still be
                // usable when the thread runs.
                String UpdateAccountUrl = context.getText(R.string.api_update_account).toString();
                try {
                    String requestData = HttpUtile.getHtmlByPost(UpdateAccountUrl, jsonString);
                    JSONObject jsonObject = new JSONObject(requestData);
                    // isSuccess is read but not kept. A missing key throws into the empty catch,
                    // so the update's outcome isn't reported anywhere.
                    jsonObject.getBoolean("isSuccess");
                }catch (Exception e) {
                }
            }
        } ).start();
    }

    public static void updateAccountImage(final Context context, String accountImage, int accountSerialNo) {

        // 以实体类的方式传给服务器
        AccountImage accountImage_ = new AccountImage();
        // The image is sent wrapped in an AccountImage tagged with the serial number, under the
        // JSON key accountImage.
        accountImage_.setIdentification(accountSerialNo);
        accountImage_.setImage(accountImage);


        final Gson gson = new Gson();
        final HashMap<Object, Object> hashMap = new HashMap<>();
        hashMap.put("accountImage", accountImage_);
        final String sendData = gson.toJson(hashMap);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uri = context.getText(R.string.api_updateImag).toString();
                try {
                    HttpUtile.getHtmlByPost(uri, sendData);
                } catch (Exception e) {

                }
            }
        }).start();
    }
}
