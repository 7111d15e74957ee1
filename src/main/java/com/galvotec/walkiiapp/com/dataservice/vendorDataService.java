/*
 * Looks up vendor data on the server and delivers the reply to the caller's Handler. getInstance
 * returns a lazily created shared instance, though the public constructor also allows separate
 * ones. Each request runs on a new thread and posts a Gson-built JSON body to an address taken
 * from string resources. It then sends one Message whose Bundle holds text under "response". If
 * the request or parsing throws, the exception is printed and no message is sent.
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

public class vendorDataService {
	public vendorDataService() {};
	private static vendorDataService vendorDataService;
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	public static vendorDataService getInstance(){
		if (vendorDataService == null) {
			vendorDataService = new vendorDataService();
		}
		return vendorDataService;
	}
	
	/**
	 * Sends the vendor number and passes on only the reply's "vendor" field, as JSON text.
	 */
	public void API_getVendor(final int vendorno , final Context context,final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				String url = context.getText(R.string.api_getVendor).toString();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("vendorNo", vendorno);
				String param = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(paramMap);
				try {
					String result = HttpUtile.getHtmlByPost(url, param);
					JSONObject jsonObject = new JSONObject(result);
					// getString throws when the key is missing, and then no message is sent. A
					// JSON null value arrives as the text "null".
					String responseContentString = jsonObject.getString("vendor");
					if (result != null) {
						data.putString("response", responseContentString);
					}else{
						data.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(data);
					handler.sendMessage(msg);
					return;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * Sends vendorNo and accountSerialNo. Unlike API_getVendor, it forwards the whole raw reply
	 * body unparsed, so the handler must pick out the fields itself.
	 */
	public void API_getMappingNo(final int vendorno ,  final int uid , final Context context,final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				String url = context.getText(R.string.getmappingnobyaccountserilnoAndvenderno).toString();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("vendorNo", vendorno);
				paramMap.put("accountSerialNo", uid);
				String param = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(paramMap);
				try {
					String result = HttpUtile.getHtmlByPost(url, param);
					// A null reply is sent as the text "null", so the handler always receives a
					// message unless the post throws.
					if (result != null) {
					data.putString("response", result);
					}else{
						data.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(data);
					handler.sendMessage(msg);
					return;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
