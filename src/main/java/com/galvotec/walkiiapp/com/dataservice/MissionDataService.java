/*
 * Loads mission settings and group missions from the server on background threads.
 * API_ConfirmPostAndWordsLimite reads a mission's detail rows and copies the param of rows with
 * category 9990, 9991, 9992 and 9999 into isOnlyOnceLimite, isOpenForum, isOpenPublicFunc and
 * MinWordsLimite. Other threads read these volatile fields directly. API_GetGroupMission sends a
 * holder serial number and forwards the raw dataList text to the caller's Handler. The fields keep
 * their old values until a fetch finishes, so a read right after calling can still see the
 * previous mission's settings or the defaults.
 */
package com.galvotec.walkiiapp.com.dataservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissionDataService {

    private static MissionDataService MissionDataService;
    /**
     * Created on the first call and reused, so the four setting fields are shared by every caller
     * of this instance.
     */
    public static MissionDataService getInstance(){
        if (MissionDataService == null){
            MissionDataService = new MissionDataService();
        }
        return MissionDataService;
    }

    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    public List<MissionInfoDetail > missiondetiallistlist = new ArrayList<>();
    public final static int GETMISSION = 2;
    /**
     * These four fields change only when the response contains the matching category row. A
     * mission without such a row inherits the previously loaded value, or false and 0 if none was
     * loaded.
     */
    public volatile boolean isOnlyOnceLimite = false;
    public volatile int MinWordsLimite = 0;
    public volatile boolean isOpenForum = false;
    public volatile boolean isOpenPublicFunc = false;

    /**
     * Fire-and-forget: nothing notifies the caller when the fields are updated, and failures are
     * only printed.
     */
    public void API_ConfirmPostAndWordsLimite(final int missionNo, Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = context.getText(R.string.getmissionDetail).toString();
                HashMap<Object, Object> map = new HashMap<>();
                map.put("missionNo", missionNo);
                String sendData = new Gson().toJson(map);
                Bundle bundleData = new Bundle();
                try {
                    String response = HttpUtile.getHtmlByPost(url, sendData);
                    JSONObject jsonObject = new JSONObject(response);
                    String dataList = jsonObject.getString("dataList");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    if(response != null) {
                        TypeToken<List<MissionDetail>> token1 = new TypeToken<List<MissionDetail>>() {};
                        // The TypeToken gives Gson the generic List<MissionDetail> type, which a
                        // Class literal can't express.
                        List<MissionDetail> datalist = gson.fromJson(dataList, token1.getType());
                        // Category codes 999x carry mission-wide settings in param
                        synchronized (MissionDataService.this) {
                        for(MissionDetail data : datalist){
                            // Example: a row with category "9990" and param 1 sets
                            // isOnlyOnceLimite true, while param 0 or 2 sets it false. Matching
                            // ignores case, and when several rows share a category the last one in
                            // the list wins.
                            if(data.id.category.equalsIgnoreCase("9990")){
                                if(data.param == 1){
                                    isOnlyOnceLimite = true;
                                }else{
                                    isOnlyOnceLimite = false;
                                }
                            }
                            if(data.id.category.equalsIgnoreCase("9999")){
                                // Unlike the three flags, param is copied as is, so a row "9999"
                                // with param 50 sets MinWordsLimite to 50.
                                MinWordsLimite = data.param;
                            }
                            if(data.id.category.equalsIgnoreCase("9991")){
                                if(data.param == 1){
                                    isOpenForum = true;
                                }else{
                                    isOpenForum = false;
                                }
                            }

                            if(data.id.category.equalsIgnoreCase("9992")){
                                if(data.param == 1){
                                    isOpenPublicFunc = true;
                                }else{
                                    isOpenPublicFunc = false;
                                }
                            }

                        }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * vendorno is sent under the key holderSerialNo. A failed request, unparsable JSON or a
     * missing dataList is printed and sends no message, so the handler gets a message only when
     * the data is available.
     */
    public void API_GetGroupMission(int vendorno, Context context, Handler handler){

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundleData = new Bundle();
                String uri = context.getText(R.string.api_getmissionby_holderaccount).toString();
                HashMap<Object, Object> hashMap = new HashMap<>();
                hashMap.put("holderSerialNo", vendorno);
                String sendData = new Gson().toJson(hashMap);
                try {
                    String response = HttpUtile.getHtmlByPost(uri, sendData);
                    JSONObject jsonObject = new JSONObject(response);
                    String dataList = jsonObject.getString("dataList");
                    if(response != null){
                        bundleData.putString("response",dataList);
                        Message msg = new Message();
                        msg.setData(bundleData);
                        handler.sendMessage(msg);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
