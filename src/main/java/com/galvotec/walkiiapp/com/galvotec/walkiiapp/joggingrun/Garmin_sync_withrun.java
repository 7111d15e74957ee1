/*
 * Shows the Garmin activity records that fall inside one mission's date range, and lets the user
 * attach one of them to that mission as a run. Each server call runs on its own worker thread. The
 * status fetch sends its result to mHandler_garmin, which decides between the "not bound" login
 * view and the record list. Tapping a record opens a confirm dialog, which chains three calls:
 * insert the run, mark the record with status 0, then fetch the status again. The mission must
 * come from the launching intent, and the account must be loaded in onCreate before onResume
 * starts the first fetch.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GarminConnect;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.RunningInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.RunningInfoId;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Garmin_sync_withrun extends BaseActivity{
	
	private ListView listview;
	private RelativeLayout login;
	private TextView garmindata,sync_status,date,unit,nodata;
	private Button btn;
	
	private Account account;
	/**
	 * Status codes compared with GarminConnect.getStatus(): 0 means no data, 1 GPX, 2 TCX, 3 FIT
	 * and 4 failed. The adapter maps them to the type labels, and the insert call maps them to a
	 * group number.
	 */
	private int NODATA=0,FAILDATA=4,GPX=1,TCX=2,FIT=3,COUPLE=1,SINGLE=0;
	private ArrayList garminInfoList;
	private MyMissionInfo myMissionInfo;
	/**
	 * Uses the same date pattern as the server's JSON, so the mission's dates parse in init.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	@Override
	public void onResume(){
		
		// Runs on every return to the screen, including after the Garmin authorization page in the
		// browser, so the bound state and the list are refreshed each time.
		super.onResume();
		API_getGarminConnectStatus();
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.garmin_sync);
        if (getSupportActionBar() != null) {
        	getSupportActionBar().hide();
        }

        // findview must come before any handler message arrives, because the handler writes to
        // these views without null checks.
        findview();
        init();
        // The status and insert threads read account, so it must be set here before onResume
        // fires.
        account=UserDataHandler.getAccountData(this);
        
	}
	private void init(){
			// The launching intent must carry a "data" extra holding a MyMissionInfo JSON. The
			// handler later reads its start and end dates.
			Bundle data =this.getIntent().getExtras();
			String accountStr = data.getString("data");
			myMissionInfo =gson.fromJson(accountStr, MyMissionInfo.class);
	}
	public String outputData_String(String key){
		
		// Returns null when the key has never been stored in the "loc_data" preferences.
		SharedPreferences settings = this.getSharedPreferences("loc_data", MODE_PRIVATE);
		return settings.getString(key, null);
		
	}
	public void inputData_Int(String key,Integer value){
		
		// commit() writes synchronously and blocks the calling thread until the "loc_data" file is
		// saved.
		SharedPreferences.Editor editor = this.getSharedPreferences("loc_data", MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
		getSharedPreferences("loc_data", MODE_PRIVATE).edit().putInt(key, value).commit();
	}
	private void API_getGarminConnectStatus() {
		new Thread(new Runnable(){

			@Override
			public void run() {
				// The bundle carries the raw dataList JSON text to the UI-thread handler under the
				// key "response".
				Bundle data = new Bundle();
				HashMap param = new HashMap();
				param.put("accountSerialNo", account.getSerialNo());
				
				String api = Garmin_sync_withrun.this.getText(R.string.api_getGarmindata).toString();
				String resultApi = api;
				String json = new Gson().toJson(param);
				try {
					// Any network or JSON failure, including a missing "dataList" key, lands in
					// the catch, and then no message is sent and the screen keeps its previous
					// state.
					String result = HttpUtile.getHtmlByPost(resultApi, json);
					JSONObject reader = new JSONObject(result);
					String send=reader.getString("dataList");
					if(result!=null){
						data.putString("response", send);
					}else{
						// The literal string "null" is the marker the handler checks to show the
						// not-bound view.
						data.putString("response", "null");
					}
					
					Message msg = new Message();
					msg.setData(data);
					//傳訊號給handler
					mHandler_garmin.sendMessage(msg);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}).start();
	}
	private void API_goGarmin() {
		new Thread(new Runnable(){

			@Override
			public void run() {
				HashMap param = new HashMap();
				param.put("accountSerialNo", account.getSerialNo());
				
				// The server answers with JSON whose "url" field is the Garmin authorization page,
				// which is then opened with an ACTION_VIEW intent.
				String resultApi = "/garminConnect/getGCAuthUrl.do";
				String json = new Gson().toJson(param);
				Bundle data = new Bundle();
				try {
					String result = HttpUtile.getHtmlByPost(resultApi, json);
					JSONObject reader;
					reader = new JSONObject(result);
					String url=reader.getString("url");
					to_web(url);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}).start();
	}
	public void to_web(final String url){
		Uri uri = Uri.parse(url);     
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	} 
	/**
	 * Created in a field initializer of the activity, so it is bound to the main looper, and every
	 * view update in handleMessage runs on the UI thread.
	 */
	private Handler mHandler_garmin = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			// A "null" response shows the login panel and wires the button to request the
			// authorization URL.
			if(response.equalsIgnoreCase("null")){
				login.setVisibility(View.VISIBLE);
				sync_status.setText("尚未綁定Garmin帳號");
				unit.setVisibility(View.INVISIBLE);
				date.setVisibility(View.INVISIBLE);
				garmindata.setVisibility(View.INVISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						API_goGarmin();
					}
				});
			}else{
				try {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();	
					garminInfoList = new ArrayList();
					Type type = new TypeToken<List<GarminConnect>>(){}.getType();				
					// Parses the dataList JSON into GarminConnect records, then keeps those that
					// are not status 0 or 5 and whose time lies inside the mission window.
					List<GarminConnect> arraylist = gson.fromJson(response, type);  
					Iterator<GarminConnect> it = arraylist.iterator();
					boolean isAuthorized=false;
				    int count=0;
					while(it.hasNext()){
						GarminConnect obj = it.next();
						// The account counts as bound if any single record is authorized. An empty
						// list therefore leaves isAuthorized false and shows the login view.
						if(obj.getAuthorized()){
							isAuthorized=true;
						}
						// Status 0 is what API_updateGarminConnect sets after a record is synced,
						// so records already attached to a mission drop out of the list on the
						// next refresh.
						if(!(obj.getStatus()==5||obj.getStatus()==0)){
							GMTTransfer m = new GMTTransfer();
							Date start=m.setDateFromGMTdate(myMissionInfo.getStartDate());
							Date end=m.setDateFromGMTdate(myMissionInfo.getEndDate());
							// Both bounds are strict. A record stamped exactly at the mission's
							// start or end date is left out.
							if(start.before(obj.getId().getTimes())&&end.after(obj.getId().getTimes())){
								// count equals garminInfoList.size() here, so each record is
								// appended in server order.
								garminInfoList.add(count,obj);
								count++;							
							}
							
						}
					}
					if(!isAuthorized){			
						login.setVisibility(View.VISIBLE);
						sync_status.setText("尚未綁定Garmin帳號");
						unit.setVisibility(View.INVISIBLE);
						date.setVisibility(View.INVISIBLE);
						garmindata.setVisibility(View.INVISIBLE);
						btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								API_goGarmin();
							}
						});
					}else{
						int len = garminInfoList.size();
						login.setVisibility(View.INVISIBLE);
						sync_status.setText("已完成綁定");
						btn.setClickable(true);
						btn.setText("重新綁定");
						btn.setVisibility(View.INVISIBLE);
						listview.setVisibility(View.VISIBLE);
						// With no record in range, the adapter is removed so rows from an earlier
						// refresh vanish, and the "no data" text is shown instead.
						if(count==0){
							new listInfo().notifyDataSetChanged();
							listview.setAdapter(null);
							nodata.setVisibility(View.VISIBLE);
							
						}else{ 
							nodata.setVisibility(View.GONE);
							listview.setVisibility(View.VISIBLE);
							listInfo listmissioninfo=new listInfo();
							// The adapter holds the same list object as garminInfoList, so a click
							// position indexes both alike.
							listmissioninfo.setMission(garminInfoList);
							listview.setAdapter(listmissioninfo);
							listview.setOnItemClickListener(itemlistener);
						}

					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}					
			}			
		}
	};

	private AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> adapterView, final View view,
                final int position, final long id) {
			// Reads the record from garminInfoList, because the adapter's getItem returns only the
			// position.
			GarminConnect GC = (GarminConnect)garminInfoList.get(position);
			Dialog_confirm(GC);

		}
	};
	private void findview(){
		listview=(ListView)findViewById(R.id.listview);
		login = (RelativeLayout)findViewById(R.id.login);
		garmindata=(TextView)findViewById(R.id.garmindata);
		sync_status=(TextView)findViewById(R.id.sync_status);
		date=(TextView)findViewById(R.id.date);
		unit=(TextView)findViewById(R.id.unit);
		
		// Starts with every data view hidden until the first status response decides what to show.
		login.setVisibility(View.INVISIBLE);
		nodata=(TextView)findViewById(R.id.nodata);
		nodata.setVisibility(View.GONE);
		listview.setVisibility(View.INVISIBLE);
		garmindata.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
		date.setVisibility(View.INVISIBLE);
		garmindata.setVisibility(View.INVISIBLE);
		unit.setVisibility(View.INVISIBLE);
		Button btnback = (Button)findViewById(R.id.btn_back);
		btnback.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        finish();
		    }
		});
		btn=(Button)findViewById(R.id.btn);

	}
	/**
	 * List adapter for the filtered records, with one row per record showing date, duration,
	 * distance and file type.
	 */
	class  listInfo extends BaseAdapter{
	    private ArrayList garmininfo;
		public void setMission(ArrayList gc){
			garmininfo=gc;
		}
		public int getCount() {
	        return garmininfo.size();
		}
		/**
		 * Returns the position itself, not the record.
		 */
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder viewHolder;
	        // Reuses recycled rows through a ViewHolder stored in the view's tag, so findViewById
	        // runs only when a row is first inflated.
	        if (convertView == null) {
	            convertView = getLayoutInflater().inflate(R.layout.list_garmininfo, parent, false);
	            viewHolder = new ViewHolder();
	            viewHolder.date = (TextView)convertView.findViewById(R.id.date);
	            viewHolder.duration = (TextView)convertView.findViewById(R.id.duration);
	            viewHolder.dist = (TextView)convertView.findViewById(R.id.dist);
	            viewHolder.type = (TextView)convertView.findViewById(R.id.type);
	            convertView.setTag(viewHolder);
	            
	            
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }

	        GarminConnect garminconnect = (GarminConnect) garmininfo.get(position);
	        
			viewHolder.dist.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
			viewHolder.date.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
			UnitTrans UT=new UnitTrans();
			String Info;
			// The distance is cut to whole meters by intValue() before it is converted to
			// kilometres, so any fraction of a meter is dropped.
			Float f=UT.MeterToKm(garminconnect.getDistance().intValue());
			Info=Float.toString(f);
			viewHolder.dist.setText(Info);
			// The status picks the type label: 0 gives a blank, 1 to 3 give GPX, TCX or FIT, and
			// any other code, such as 4, gives "e".
			if(garminconnect.getStatus()==NODATA){
				viewHolder.type.setText(" ");
			}else if(garminconnect.getStatus()==GPX){
				viewHolder.type.setText("GPX");
			}else if(garminconnect.getStatus()==TCX){
				viewHolder.type.setText("TCX");
			}else if(garminconnect.getStatus()==FIT){
				viewHolder.type.setText("FIT");
			}else{
				viewHolder.type.setText("e");
			}
			viewHolder.duration.setText(GMTTransfer.stringForTime(garminconnect.getDuration().intValue()));
			GMTTransfer gmt = new GMTTransfer();
			Calendar ca;
			ca = gmt.showDateFromGMT(garminconnect.getId().getTimes());
			int d,m,h,mi;
			String newDate="";
			d=ca.get(Calendar.DATE);
    		m=(ca.get(Calendar.MONTH) + 1);
    		h=ca.get(Calendar.HOUR);
    		mi=ca.get(Calendar.MINUTE);
    		if(m<10){
    			newDate+="0"+m;
    		}else{
    			newDate+=m;
    		}
    		if(d<10){
    			newDate+="/0"+d;
    		}else{
    			newDate+="/"+d;
    		}
    		if(h<10){
    			newDate+=" 0"+h;
    		}else{    			
    			newDate+=" "+h;
    		}
    		if(mi<10){
    			newDate+=":0"+mi;
    		}else{
				newDate+=":"+mi;
    		}
    		// The shown date comes from showDate with "MM-dd hh:mm", where hh is the 12-hour
    		// clock, so 14:05 on 3 March shows as "03-03 02:05".
    		viewHolder.date.setText(gmt.showDate("MM-dd hh:mm", garminconnect.getId().getTimes()));
	        return convertView;
		}
	    
	    private class ViewHolder {
	        public TextView date;
	        public TextView duration;
	        public TextView dist;
	        public TextView type;
	        
	    }


	}

	/**
	 * Formats a date as zero-padded "MM/dd". For example, 5 March gives m=3, which becomes "03/",
	 * then d=5 makes it "03/05".
	 */
	public String showDatewithmmdd(Date date){		
		String newDate ="";
		int d,m,h,mi;
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
    	d=ca.get(Calendar.DAY_OF_MONTH);
		m=(ca.get(Calendar.MONTH) + 1);
		h=ca.get(Calendar.YEAR);
		if(m<10){
			newDate+="0"+m+"/";
		}else{
			newDate+=m+"/";
		}
		if(d<10){
			newDate+="0"+d;
		}else{
			newDate+=d;
		}
		return newDate;
	}
	/**
	 * Asks the user to confirm before a record is attached to the current mission. Cancel only
	 * closes the dialog.
	 */
	private void Dialog_confirm(final GarminConnect garminConnect){
		final Dialog dialog = new Dialog(Garmin_sync_withrun.this , R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_select_tool);
		Button runcancel =(Button)dialog.findViewById(R.id.button1);
		Button runconfirm =(Button)dialog.findViewById(R.id.button2);
		TextView title =(TextView)dialog.findViewById(R.id.title);
		title.setText("同步數據至此任務");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        runcancel.setText(R.string.btn_cancel);
        runconfirm.setText(R.string.btn_confirm);
        runcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.cancel();
            }
        });
        runconfirm.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// The insert runs on a worker thread, so the dialog closes at once without waiting
        		// for the server.
        		API_insert_runningInfo(garminConnect);
        		dialog.cancel();

        	}
        });
		dialog.show();
	}
	private String getToken(){
		return tokenHandler.getToke(this);
	}
	/**
	 * Builds a RunningInfo from the Garmin record, posts it with the user's token, and on success
	 * marks the record as synced.
	 */
	private void API_insert_runningInfo(final GarminConnect garminConnect){
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				String api = Garmin_sync_withrun.this.getText(R.string.insertRunningInfo).toString();
				RunningInfo runningInfo = new RunningInfo();
				RunningInfoId runningInfoId = new RunningInfoId();
				// The run is keyed by the account serial number and the record time, converted
				// from local time to GMT.
				runningInfoId.setIdentification(account.getSerialNo());
				GMTTransfer gmt = new GMTTransfer();
				runningInfoId.setTimes(gmt.getDateLocToGMT(garminConnect.getId().getTimes()));
				runningInfo.setId(runningInfoId);
				runningInfo.setEndLoc(garminConnect.getStartLoc());
				runningInfo.setSuccess(true);
				runningInfo.setCalories(garminConnect.getCalories().intValue());
				runningInfo.setDuration(garminConnect.getDuration());
				runningInfo.setDistance(garminConnect.getDistance());
				// The value 0 is always replaced below. For example, GPX (1) becomes group 2, TCX
				// (2) becomes 3, and FIT (3) or any other status becomes 4.
				runningInfo.setGroupNo(0);
				runningInfo.setMissionNo(myMissionInfo.getMissionNo());
				if(garminConnect.getStatus().intValue() ==GPX){
					runningInfo.setGroupNo(2);
				}else if(garminConnect.getStatus().intValue() ==TCX){
					runningInfo.setGroupNo(3);
				}else{
					runningInfo.setGroupNo(4);
				}
				runningInfo.setScore(0);
				HashMap param = new HashMap();
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				param.put("runningInfo", runningInfo);
				param.put("token", getToken());
				String json = gson.toJson(param);
				try {
					// If this post throws, the exception is swallowed and the update step is
					// skipped. The record keeps its status and stays in the list.
					HttpUtile.getHtmlByPost(api, json);
					API_updateGarminConnect(garminConnect);
					
	
				} catch (Exception e) {
				}
			}
			
		}).start();
	}
	private void API_updateGarminConnect(final GarminConnect garminConnect){
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Sets status 0 on the shared record object before posting it, which is the value
				// the handler filter uses to hide synced records.
				garminConnect.setStatus(0);
				HashMap param = new HashMap();
				param.put("garminConnect", garminConnect);
				String api = Garmin_sync_withrun.this.getText(R.string.updateGarminConnect).toString();
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String json = gson.toJson(param);
				try {
					HttpUtile.getHtmlByPost(api, json);
					// Fetches the status again after the update, so the list is rebuilt without
					// the record just synced.
					API_getGarminConnectStatus();
	
				} catch (Exception e) {
					e.printStackTrace();		
				}
			}
			
		}).start();
	}
}
