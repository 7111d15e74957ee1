/*
 * Posts an Achievements object to the server on a new background thread. The object is wrapped
 * under the key achievements and serialized with the shared date-formatting Gson. The reply is
 * ignored and failures are only printed, so callers learn nothing about the outcome. A lazily
 * created singleton supplies the instance.
 */
package com.galvotec.walkiiapp.com.dataservice;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;

import java.util.HashMap;

public class AchievementService {

    private static AchievementService achievementService;

    public static AchievementService getInstance(){
        if(achievementService == null){
            achievementService = new AchievementService();
        }
        return achievementService;
    }

    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    public void API_updateAchieve(Achievements achievements , Context context){

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The body is built inside the thread, so achievements is serialized in the state
                // it has when the thread runs, which may differ from its state at the call.
                String url = context.getText(R.string.api_updateachieve).toString();
                HashMap<Object, Object> map = new HashMap<>();
                map.put("achievements", achievements );
                String sendData = gson.toJson(map);
                try {
                    HttpUtile.getHtmlByPost(url, sendData);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
