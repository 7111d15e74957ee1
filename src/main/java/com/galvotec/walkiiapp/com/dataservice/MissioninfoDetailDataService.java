/*
 * Fetches a mission's per-account detail records from a server address kept in an Android string
 * resource, and posts walking progress for a mission back to the server. Each call starts its own
 * thread, builds a JSON body from a HashMap with Gson, and sends it with HttpUtile.getHtmlByPost.
 * One fetch stores the parsed records in the public list field, and the caller gets no signal when
 * that happens. The other fetch hands the raw "dataList" text to a Handler. The static sync call
 * ignores the reply.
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
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoDetailDataService {
	/**
	 * Replaced as a whole, not appended to, by API_GetMissionInfoDetailList's thread. It stays
	 * empty until a reply whose dataList is not "null" has been parsed.
	 */
	public List<MissionInfoDetail> missiondetiallistlist = new ArrayList<MissionInfoDetail>();
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	public MissioninfoDetailDataService() {}
	
	public void API_GetMissionInfoDetailList(final int missionNo , final int id, final Context context) {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("accountSerialNo", id);
				paramMap.put("missionNo", missionNo);
				// The string resource is read on the worker thread, so the context must still be
				// usable when the thread runs.
				String url = context.getText(R.string.api_getMissionInofDetailList).toString();
				String param = new Gson().toJson(paramMap);
				try {
					String result = HttpUtile.getHtmlByPost(url, param);
					JSONObject jsonObject = new JSONObject(result);
					// getString throws when the key is absent, and the outer catch then leaves the
					// list unchanged. A JSON null under the key comes back as the text "null".
					String responseContentString = jsonObject.getString("dataList");
					// The "null" text, matched in any letter case, means there are no records, and
					// the previous list is kept.
					if (result != null && !responseContentString.equalsIgnoreCase("null")) {
						try {
							Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
							// The TypeToken carries the generic element type, so Gson builds
							// MissionInfoDetail objects instead of maps.
							Type tpey = new TypeToken<List<MissionInfoDetail>>() {}.getType();
							missiondetiallistlist = gson.fromJson(responseContentString, tpey);
						}catch (Exception e) {
							System.out.println(e.getMessage());
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Sends the same request, but passes the "dataList" text, which may be "null", in a Message's
	 * Bundle under the key "response". On any exception no message is sent, so the handler is
	 * never called.
	 */
	public void API_GetMissionInfoDetailListWithHandler(final int missionNo , final int id, final Context context,final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("accountSerialNo", id);
				paramMap.put("missionNo", missionNo);
				String url = context.getText(R.string.api_getMissionInofDetailList).toString();
				String param = new Gson().toJson(paramMap);
				try {
					String result = HttpUtile.getHtmlByPost(url, param);
					JSONObject jsonObject = new JSONObject(result);
					String responseContentString = jsonObject.getString("dataList");
					if (result != null) {
						data.putString("response", responseContentString);
						Message msg = new Message();
						msg.setData(data);
						handler.sendMessage(msg);
					}
					return;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Posts missionInfoDetail and the token to the update address. When isUpdate is false, the
	 * distGap, kcalGap and stepGap keys are left out of the JSON altogether. The reply is
	 * discarded, and errors are only printed.
	 */
	public static void syncMissionInfoDetail(final Context context,
			final MissionInfoDetail missionInfoDetail, 
			final int Dist, 
			final int kcal, 
			final int step, 
			final boolean isUpdate, 
			final String token) {
		new Thread(new Runnable() {
			public void run() {
				String url = context.getText(R.string.api_updateMissionInfoWalkii).toString();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				if (isUpdate) {
					paramMap.put("distGap", Dist);
			 		paramMap.put("kcalGap", kcal);
			 		paramMap.put("stepGap", step);
				}
				paramMap.put("missionInfoDetail", missionInfoDetail);
				paramMap.put("token", token);
				// The date pattern makes any Date fields in missionInfoDetail serialize as
				// year-month-day hour:minute:second text.
				String param = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(paramMap);
				try {
					HttpUtile.getHtmlByPost(url, param);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();		
	}
}
