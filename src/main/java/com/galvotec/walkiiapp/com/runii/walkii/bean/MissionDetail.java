/*
 * Holds one mission detail row: a MissionDetailId key, two description strings and an int
 * parameter. The getters read these same fields either as QR-code data or as video data. A static
 * helper loads rows from the server on a new thread and hands the raw JSON list to a Handler.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;

import java.util.HashMap;

import org.json.JSONObject;

public class MissionDetail implements java.io.Serializable {


	public MissionDetailId id;
	public String desc1;
	public String desc2;
	public Integer param;
	
	public static final String DAILT_LIMITE = "9990";
	public static final String OPEN_FORUM = "9991";
	public static final String OPEN_PUBLIC = "9992";
	public static final String MIN_WORDS_LIMITE = "9999";
	
	public MissionDetail() {
	}
	

	
	// Fetches the mission's detail list in the background and posts it to the handler under "response".
	public static void API_GetMissionDetail(final int missionNo,final Context context,final Handler mHandler_list) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// The URL comes from a string resource, which is why a Context is required. The
				// request body is a JSON object with the single key missionNo.
				String urlstring = context.getText(R.string.getmissionDetail).toString();
				
				HashMap<String, Object> objecttuo = new HashMap<String, Object>();
				objecttuo.put("missionNo", missionNo);
				
				String jsonStringtuo = (new Gson()).toJson(objecttuo);
				
				String jsonReturnString = "";
				Bundle bundle = new Bundle();
				try {
					jsonReturnString = HttpUtile.getHtmlByPost(urlstring, jsonStringtuo);
					JSONObject jsonObj =  new JSONObject(jsonReturnString);
					
					// Only the dataList field is forwarded, still as unparsed JSON text. If the
					// request or parsing fails, or the key is absent, the catch prints the trace
					// and the handler receives no message.
					String code = jsonObj.getString("dataList");
					
					if (jsonReturnString != null) {
						bundle.putString("response",code);
						Message msg = new Message();
						msg.setData(bundle);
						mHandler_list.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	public String getQRcodeCode(){
		return this.desc1;
	}

	public String getQRcodeIndex(){
		// Returns the same value as getVideoIndex; both throw NullPointerException if id is null.
		return this.id.category;
	}

	public String getVideoIndex(){
		return this.id.category;
	}

	public String getVideoName(){return this.desc1; }

	public String getVideoUrl(){return this.desc2; }

	public Integer getVideoSec(){return this.param; }
}
