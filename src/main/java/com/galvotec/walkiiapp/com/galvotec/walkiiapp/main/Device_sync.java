/*
 * Shows whether the stored account has linked Garmin Connect and, if so, its latest synced
 * activity. Each onResume posts the account serial to the server. The main-thread handler then
 * either shows a button that fetches an authorization address and opens it, or records the link in
 * preferences, locks the button and fetches the latest steps. Account data comes from the
 * "loc_data" preferences read in onCreate. Results reach the UI through a Handler or
 * runOnUiThread.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GarminConnect;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Device_sync extends Activity{
	private TextView garmindata,garmindate,unit;
	private RelativeLayout login;
	private Button btn;
	
	private Account account;
	private ArrayList garminInfoList;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_sync);
		
		findview();
	
		// The account is stored as JSON under "account" in loc_data. It must be read here, before
		// onResume starts the request threads that use its serial.
		account = new Gson().fromJson(outputData_String("account"), Account.class);
		
		
		
	}
	public String outputData_String(String key){

        // Returns null when the key was never saved.
        SharedPreferences sp = getSharedPreferences("loc_data", Context.MODE_PRIVATE);//如果不存在loc_data就新建一個
        return sp.getString(key, null);

    }
	public void inputData_Int(String key,Integer value){
	    	
	    	SharedPreferences save_data_SharedPreferences=getSharedPreferences("loc_data",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = save_data_SharedPreferences.edit();
			editor.putInt(key, value);
			editor.commit();
			SharedPreferences sp = getSharedPreferences("loc_data", Context.MODE_PRIVATE);//如果不存在loc_data就新建一個
			sp.edit().putInt(key, value).commit();	
		}
	/**
	 * Posts the serial and forwards the reply's "dataList" field, a JSON array of GarminConnect
	 * records, to mHandler_garmin. On any exception nothing is sent and the screen keeps its
	 * layout defaults.
	 */
	private void API_getGarminConnect() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				Bundle dataBundle = new Bundle();
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("accountSerialNo", account.getSerialNo());
				String url = getText(R.string.api_getGarmindata).toString();
				Gson gson = new Gson();
				String post_data = gson.toJson(data);
				
				try {
					String getdata = HttpUtile.getHtmlByPost(url, post_data);
					JSONObject obj = new JSONObject(getdata);
					String totalString = "dataList";
					String listdata = obj.getString(totalString);
					Message messages = new Message();
					if (getdata != null) {
						dataBundle.putString("response", listdata);
					} else {
						dataBundle.putString("response", "null");
						
					}
					messages.setData(dataBundle);
					mHandler_garmin.sendMessage(messages);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
	/**
	 * Runs on the main thread. The "null" string means no records, which is treated the same as an
	 * unlinked account.
	 */
	private Handler mHandler_garmin = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			
			String dataList = bundle.getString("response");

			if (dataList.equalsIgnoreCase("null")) {
				login.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View v) {
						 API_goGarmin();
				        }
					 
				    });
				
				
			} else {
				// The link counts as authorized when at least one record has getAuthorized true.
				// For example, records [false, true] give true and an empty list gives false.
				boolean authorized = false;
				try {
					Gson gson = new GsonBuilder().setDateFormat(
							"yyyy-MM-dd HH:mm:ss").create();
					garminInfoList = new ArrayList();
					List garminList = gson.fromJson(dataList,new TypeToken<List<GarminConnect>>() {}.getType());
					Iterator it = garminList.iterator(); 
				      while (it.hasNext()) {
				        GarminConnect value = (GarminConnect) it.next(); 
				        if(value.getAuthorized()){
				        	authorized = true;
				        }  
				      } 
				      if(authorized==false){
				    	  login.setVisibility(View.VISIBLE);
				    	  btn.setOnClickListener(new View.OnClickListener() {
							 public void onClick(View v) {
								 Log.d("DW","rr");
								 API_goGarmin();
								
						        }
					    });
				    	  
				      }else{
				    	inputData_Int("garmin",1);
				    	  login.setVisibility(View.VISIBLE);
				    	  
				    	  // Once linked, the button only shows the connected label and no longer
				    	  // starts authorization.
				    	  btn.setClickable(false);
				    	 btn.setText(R.string.btn_connect);
				    	 API_getGarminStep();// get latest steps
				    	 
				      }

				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}

		;
	};
	private void API_goGarmin() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				Map<String, Object> data = new HashMap<String, Object>();

				data.put("accountSerialNo", account.getSerialNo());
				Gson gson = new Gson();
				String post_data = gson.toJson(data);
				Bundle dataBundle = new Bundle();
				
				try {
					
					// Asks the server for the authorization page address, read from the reply's
					// "url" field, and opens it. Coming back to this screen triggers onResume,
					// which checks the link again.
					String getdata = HttpUtile.getHtmlByPost("/garminConnect/getGCAuthUrl.do", post_data);
					JSONObject obj = new JSONObject(getdata);
					String totalString = "url";
					String listdata = obj.getString(totalString);
					 Log.d("DW", getdata);
					
					 
					
					
					to_web(listdata);
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
	/**
	 * Hands the address to whichever app handles ACTION_VIEW for it.
	 */
	public void to_web(String url2){
		Uri uri = Uri.parse(url2);
	     Intent it = new Intent(Intent.ACTION_VIEW, uri);
	     startActivity(it);
	}

	private void findview(){
	  login =(RelativeLayout)findViewById(R.id.login);
	  garmindata = (TextView)findViewById(R.id.garmindata);
	  garmindate = (TextView)findViewById(R.id.garmindate);
	  unit = (TextView)findViewById(R.id.unit);
	  
	   ((Button)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener(){
		   public void onClick(View v){	    
			   finish();
		   }
	  });
	   btn =(Button)findViewById(R.id.btn);
	   
	}
   @Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    Log.d("info","onResume");
	    API_getGarminConnect();//get garmin connect data  to check user authorized
	}
   /**
    * Fetches the most recent synced record. A "garminConnect" field equal to "null" shows the
    * no-data label. Otherwise the record's date and duration are shown and the hidden value views
    * are made visible. UI changes go through runOnUiThread because this code runs on a worker
    * thread.
    */
   private void API_getGarminStep() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bundle dataBundle = new Bundle();
				
				Map<String, Object> data = new HashMap<String, Object>();

				data.put("accountSerialNo", account.getSerialNo());
				Gson gson = new GsonBuilder().setDateFormat(
						"yyyy-MM-dd HH:mm:ss").create();
				String post_data = gson.toJson(data);
					
				try {
					
					String getdata = HttpUtile.getHtmlByPost("/garminConnect/getGarminConnectStepsByAccountSerialNo.do", post_data);
					JSONObject obj = new JSONObject(getdata);
					String totalString = "garminConnect";
					String stepsdata = obj.getString(totalString);
					
					
					if(stepsdata.equalsIgnoreCase("null")){
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								garmindate.setText(R.string.label_no_data);
							}
						});
						
					}
					else{
					final GarminConnect gm = gson.fromJson(stepsdata, GarminConnect.class);
				Calendar calendar = Calendar.getInstance();
				GMTTransfer transfer= new GMTTransfer();
					runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						garmindate.setText("Last synced date\n"+showDatewithmmdd(gm.getId().getTimes()));
						garmindata.setText(gm.getDuration()+" ");
						unit.setVisibility(View.VISIBLE);
						 garmindate.setVisibility(View.VISIBLE);
						 garmindata.setVisibility(View.VISIBLE);
					
					}
				});
				
					
				}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
   /**
    * Formats a date as MM/dd with zero padding. Calendar.MONTH counts from 0, hence the +1. For 5
    * March, month 2 + 1 = 3 gives "03/" and day 5 gives "03/05"; 25 December gives "12/25". The
    * device's default time zone applies.
    */
   public String showDatewithmmdd(Date date){

		Calendar calendar = Calendar.getInstance();
		 
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String day_conn = "";
		
		day_conn = (calendar.get(Calendar.MONTH)+1) < 10 ? "0"+(calendar.get(Calendar.MONTH)+1)+"/" : (calendar.get(Calendar.MONTH)+1)+"/";		
				
		 return day_conn = day < 10 ? day_conn +"0"+ day : day_conn + day;		
	}
}
