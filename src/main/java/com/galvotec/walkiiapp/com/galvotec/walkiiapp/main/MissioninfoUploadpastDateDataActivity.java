/*
 * Builds a list of recent past days for one mission and, for each day, compares the steps,
 * distance or calories recorded on the phone with the totals already stored on the server, letting
 * the user upload the gap for a day. onCreate prepares empty day rows and hourly buckets, then
 * api_getSystiem fetches the server time and calls getDeviceData, which reads device history
 * either through the Fitness HistoryApi in VerifyDataTask or through
 * getPeriodStepsRecord_segmentation. Either path may go through API_garminlist, then calls
 * API_GetMissionInfoDetailList, whose result mHandler_list merges into dataarray_locdate and shows
 * through listAdapter. A row's button starts the count animation and posts the gap via
 * API_syncMissionInfoDetail, and sometimes the hourly buckets via API_perhourstep; the reply comes
 * back through sync_result. dataarray_locdate, StepperHourByDay and isBtnCanClick are shared
 * between worker threads and the main thread.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.CommonKt;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.app.HealthConnectActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GarminConnect;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;
import com.galvotec.walkiiapp.com.runii.walkii.bean.dtgWalk;
import com.galvotec.walkiiapp.com.runii.walkii.bean.dtgWalkId;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.time.Period;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;


/**
 * Implements the GoogleApiClient callbacks because getDeviceData registers this activity as the
 * connection and failure listener of the client it builds.
 */
public class MissioninfoUploadpastDateDataActivity extends HealthConnectActivity   implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	ListView lv;
	/**
	 * Default daily step ceiling; findview replaces it with the "maxstep" preference. A row whose
	 * device_step is above it has its upload button hidden unless the account has
	 * isUploadlimitedbypass or the mission holder serial is 11.
	 */
	private   Integer maxstep =40000;
	public MyMissionInfo myMissionInfo;
	private TextView tvIndex;
	/**
	 * Allows one upload at a time: cleared when a row's button is tapped, and set back to true by
	 * syncFailed or by mHandler_list after it has merged a non-null cloud list.
	 */
	private boolean isBtnCanClick=true;
	/**
	 * One StepCalculate per past day, newest first when built by init, holding device_step and the
	 * cloud_step, cloud_dist and cloud_kcal totals; the local-record path replaces the whole list.
	 */
	private ArrayList<StepCalculate>dataarray_locdate=new ArrayList<StepCalculate>();
	/**
	 * The same date pattern is used to parse server responses and to serialize the finish time of
	 * an uploaded MissionInfoDetail.
	 */
	Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
 	GMTTransfer gmt_tool=new GMTTransfer();
 	/**
 	 * Negative day offset that sets how far back the list goes: -7 gives seven rows (days -1 to
 	 * -7); init changes it to -1 for holder 76 and to -14 for holders 501 and 1581.
 	 */
 	private	int current_day=-7;
	/**
	 * Captured when the activity is constructed, and compared with the server date before the
	 * cloud list is fetched.
	 */
	private Date nowTime=new Date();
	/**
	 * Stays null until api_getSystiem parses the server's date; while it is null
	 * API_GetMissionInfoDetailList shows "time err null" and fetches nothing.
	 */
	private Date sysDate=null;

 	/**
 	 * Receives the raw upload response posted from the worker thread in API_syncMissionInfoDetail;
 	 * the no-argument Handler is bound to the looper of the thread that constructs the activity,
 	 * so its code runs there.
 	 */
 	private  Handler sync_result=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try{ 
				 
				String result_api=  msg.getData().getString("response");
				JSONObject json=new JSONObject(result_api);
				// getBoolean throws when isSuccess is missing or not a boolean; the catch below
				// only prints, so in that case there is no toast and no unlock.
				boolean  isSuccess=json.getBoolean("isSuccess");
				// getString needs a missionInfo key. If the key is missing, everything after this is
				// skipped and the button stays locked.
				String   missionInfo= json.getString("missionInfo");
 				  
					Bundle bundle=new Bundle();
					// On success the worker thread has already started a fresh
					// API_GetMissionInfoDetailList, so this branch only shows the toast.
					if(isSuccess){
						//hint check success
 					 	show_info(R.string.title_uploadsuccess);
					}else{
						//有錯誤的情況
						syncFailed.run();
					}



			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
	};

	/**
	 * A failed upload: the button is unlocked, and the row is redrawn with its values from before
	 * the upload.
	 */
	private final Runnable syncFailed = new Runnable() {
		@Override
		public void run() {
			isBtnCanClick=true;
			// The animation is cancelled before the redraw, so its end listener returns early and
			// cannot overwrite the restored values.
			cancelUploadAnimAndRestore();
			show_info(R.string.show_checkinfail);
		}
	};

	/**
	 * Hourly step buckets per day: the key is the day's yyyyMMdd digits and the value is 24
	 * dtgWalk entries indexed by hour. init fills it for each listed day; setpreHourStep adds to
	 * it, and the row button sends one day's list.
	 */
	HashMap<String,ArrayList<dtgWalk>>StepperHourByDay=new HashMap<String,ArrayList<dtgWalk>>();

 	/**
 	 * The read below blocks on await for up to one minute, so it runs in the AsyncTask background
 	 * thread, not on the main thread.
 	 */
 	private class VerifyDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Day offset for the read window; getDeviceData sets it from current_day before execute.
		 */
		private int currentDay=-1;
		private int finalsteps=0;
		public void setCurrentDay(int cutd){
			currentDay=cutd;
		}
		@Override
		protected Void doInBackground(Void... psr) {
 			// The window runs from the start of the day currentDay days back to the end of today:
 			// with currentDay -7 on the 10th, from the 3rd at 00:00:00 to the 10th at 23:59:59
 			// local time.
 			Date now=new Date();
			Calendar cal = new GregorianCalendar();
		cal.setTime(now);
	cal.add(Calendar.DATE, currentDay);
 		long startTime = cal.getTimeInMillis();
		Calendar cal_endtime = new GregorianCalendar();
		cal_endtime.setTime(now);
		cal_endtime.add(Calendar.DATE, 0);//要設定現在時間
 		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
 		startTime = cal.getTimeInMillis();
     	cal_endtime.set(Calendar.HOUR_OF_DAY, 23);
    	cal_endtime.set(Calendar.MINUTE, 59);
		cal_endtime.set(Calendar.SECOND, 59);
		long endTime = cal_endtime.getTimeInMillis();
		DataReadRequest readRequest = new DataReadRequest.Builder()
			.read(DataType.TYPE_STEP_COUNT_DELTA)
			.read(DataType.TYPE_DISTANCE_DELTA)
			.read(DataType.TYPE_CALORIES_EXPENDED)
			.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
			.build();
 				DataReadResult dataReadResult =
						Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);
			// Only the step data set feeds the daily totals below.
			DataSet stepData = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
			DataSet distance = dataReadResult.getDataSet(DataType.TYPE_DISTANCE_DELTA);
			DataSet kcal = dataReadResult.getDataSet(DataType.TYPE_CALORIES_EXPENDED);
			//每天的step
			ArrayList<StepCalculate>temparray=new ArrayList<StepCalculate>();
			StepCalculate oneday_steps=null;
			SimpleDateFormat formatter;
				// Points are grouped into days by adjacency: a new StepCalculate starts whenever a
				// point falls on a different local day than the current one. For example, 100
				// steps at 08:00 and 50 at 12:00 on the 9th, then 30 at 07:00 on the 10th, give
				// the 9th 150 and the 10th 30.
				for (DataPoint dp: stepData.getDataPoints()) {
 					
					for(Field field : dp.getDataType().getFields() ) {
 						  int stepss=dp.getValue(field).asInt();

                          formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

 						// Points whose stream name contains "user_input" are skipped, so manually
 						// entered steps are never counted.
 						if(!dp.getOriginalDataSource().getStreamName().contains("user_input")) {
						Date str_temp=new Date();
						str_temp.setTime(dp.getStartTime(TimeUnit.MILLISECONDS));
                            // With a package name, a point is counted only when ParaData.isBugList
                            // returns false for it; a point without a package name is always
                            // counted, through the same accumulation steps.
                            if(dp.getOriginalDataSource().getAppPackageName()!=null) {
                             	if (!ParaData.isBugList(dp.getOriginalDataSource().getAppPackageName()) ) {
									//不在清單內的來源才加入
									if (oneday_steps == null) {
										oneday_steps = new StepCalculate();
										oneday_steps.date = str_temp;
										oneday_steps.device_step = stepss;
									} else {
										if (gmt_tool.isSameDayLocOnly(oneday_steps.date, str_temp)) {
											oneday_steps.device_step = oneday_steps.device_step + stepss;

										} else {
											temparray.add(oneday_steps);
											oneday_steps = new StepCalculate();
											oneday_steps.date = str_temp;
											oneday_steps.device_step = stepss;
										}

									}
									// Hourly buckets are filled only for missions whose loc is
									// "detail".
									if (myMissionInfo.getLoc().equalsIgnoreCase("detail")) {
										setpreHourStep(str_temp, stepss);
									}
								}
							}else{
                                //會沒有packagename
                                if (oneday_steps == null) {
                                    oneday_steps = new StepCalculate();
                                    oneday_steps.date = str_temp;
                                    oneday_steps.device_step = stepss;
                                } else {
                                    if (gmt_tool.isSameDayLocOnly(oneday_steps.date, str_temp)) {
                                        oneday_steps.device_step = oneday_steps.device_step + stepss;

                                    } else {
                                        temparray.add(oneday_steps);
                                        oneday_steps = new StepCalculate();
                                        oneday_steps.date = str_temp;
                                        oneday_steps.device_step = stepss;
                                    }

                                }
                                if (myMissionInfo.getLoc().equalsIgnoreCase("detail")) {
                                    setpreHourStep(str_temp, stepss);
                                }
                            }

 						}


					}
					
 				}

			// oneday_steps is still null when no point was accepted; then no daily totals are
			// applied to the rows.
			if(oneday_steps!=null) {
 				temparray.add(oneday_steps);
 				//這邊就可以設定device_step
					for(int count=0;count<dataarray_locdate.size();count++){
						//找出同一天

						for(int datacount=0;datacount<temparray.size();datacount++){
							Calendar c1 = Calendar.getInstance();
							if(temparray.get(datacount).date!=null) {
							if(temparray.get(datacount).date.after(gmt_tool.setGMTdateWithoutGMTtransfer(currentDay-2))) {

								c1.setTime(temparray.get(datacount).date);
								Calendar c2 = Calendar.getInstance();
								c2.setTime(dataarray_locdate.get(count).date);

							if (gmt_tool.isSameDay(c2, c1)) {
									dataarray_locdate.get(count).device_step=temparray.get(datacount).device_step;
									break;
								}
							}
							}

						}
					}

				// With the "garmin" preference set to 1, API_garminlist may raise device_step
				// first and then fetches the cloud list itself; otherwise the cloud list is
				// fetched directly.
				if(outputData_int("garmin")==1){
					API_garminlist(getHost().getSerialNo());
				}else{
					API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
				}

				}else{
					// The toast must run on the UI thread because this code is in doInBackground.
					MissioninfoUploadpastDateDataActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							show_info(R.string.label_no_data);
						}

					});

					// In this branch the cloud list is fetched only through API_garminlist, so
					// with the flag off the rows are not refreshed from the server.
					if(outputData_int("garmin")==1){
						API_garminlist(getHost().getSerialNo());
					}
				}


				return null;
		}

 }

	private TextView Dialog_upload_data_list_tvIndex;
	ListView Dialog_upload_data_list_lv;
	private HashMap<Integer,Integer> perhourStep=new HashMap<Integer,Integer>();

	/**
	 * Gets the "dataList" string from API_GetMissionInfoDetailList. If the upload animation is
	 * still running, the data is copied into a new message and delivered again 150 ms after the
	 * expected end: for example, with 400 ms left it is retried in 550 ms. The bundle is copied
	 * because the looper recycles the original message after dispatch.
	 */
	private Handler mHandler_list=new android.os.Handler(){
		@Override
		public void handleMessage(Message msg) {
 			super.handleMessage(msg);
			long waitMs = uploadAnimEndAt - SystemClock.uptimeMillis();
			if (waitMs > 0) {
				Message retry = Message.obtain();
				retry.setData(new Bundle(msg.getData()));
				sendMessageDelayed(retry, waitMs + 150);
				return;
			}
             String response =  msg.getData().getString("response");
		 	// JSONObject.getString gives the text "null" when dataList is JSON null; the rows are
		 	// then shown with whatever cloud values they already hold, and isBtnCanClick is not
		 	// reset here.
		 	if(response.equalsIgnoreCase("null") ){
				ArrayList<StepCalculate>temp=new ArrayList<StepCalculate>();
				for(int dataA=0;dataA<dataarray_locdate.size();dataA++){
					// Only days after the mission's start date are listed; if none remain, the
					// index text shows the no-data string.
					if(gmt_tool.setDateFromGMTdate(myMissionInfo.getStartDate())
							.before(dataarray_locdate.get(dataA).date))
					{

						temp.add(dataarray_locdate.get(dataA));
					}
				}
				final	listAdapter la=new listAdapter();
				la.setGroup(temp);
				Dialog_upload_data_list_lv.setAdapter(la);
				if(temp.size()==0) {

					Dialog_upload_data_list_tvIndex.setText(R.string.label_no_data);

				}
			}else{
 			 	
 			try{
					//先清除雲端的資料
					for(int i=0;i<dataarray_locdate.size();i++){
						dataarray_locdate.get(i).cloud_dist=0;
						dataarray_locdate.get(i).cloud_kcal=0;
						dataarray_locdate.get(i).cloud_step=0;
					}
					Calendar c = Calendar.getInstance();
					c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 1);
 					ArrayList<MissionInfoDetail> dataarray_cloud = gson.fromJson(response,
											new TypeToken<List<MissionInfoDetail>>(){}.getType());
					//把所有的cloud的資料加上去
					for(MissionInfoDetail mf: dataarray_cloud ){
						// Only records finishing after current_day-2 days are used; each is added
						// to the first row on the same day as its finish time shifted to the
						// record's own time zone, and its duration is added to cloud_step.
						if(mf.getFinishTime().after(gmt_tool.setGMTdate(current_day-2))){
							//必須再找到對應到的日期後才可以加入
						for(int i=0;i<dataarray_locdate.size();i++){
 								Calendar c1 = Calendar.getInstance();
								c1.setTime(dataarray_locdate.get(i).date);
 								if(gmt_tool.isSameDay(c1, gmt_tool.showDateFromGMTWithTimeZone(mf.getFinishTime(),mf.getTimeZone()))){
 									dataarray_locdate.get(i).cloud_dist=dataarray_locdate.get(i).cloud_dist+mf.getDistance();
									dataarray_locdate.get(i).cloud_kcal=dataarray_locdate.get(i).cloud_kcal+mf.getCalories();
									dataarray_locdate.get(i).cloud_step=dataarray_locdate.get(i).cloud_step+mf.getDuration();
									break;
								}

							}
						}

					}

					ArrayList<StepCalculate>temp=new ArrayList<StepCalculate>();
					for(int dataA=0;dataA<dataarray_locdate.size();dataA++){
					if(gmt_tool.setDateFromGMTdate(myMissionInfo.getStartDate())
							.before(dataarray_locdate.get(dataA).date))
					{

							temp.add(dataarray_locdate.get(dataA));
						}
					}
					final	listAdapter la=new listAdapter();
					la.setGroup(temp);
					Dialog_upload_data_list_lv.setAdapter(la);
					if(temp.size()==0) {

						Dialog_upload_data_list_tvIndex.setText(R.string.label_no_data);

					}
					isBtnCanClick=true;
				}catch(Exception e){
					// A parse failure only prints the message; the list stays as it was and the
					// button lock is not released.
					System.out.println(e.getMessage());
 				}
			}
		
		}

    };



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_uploaddatalist);
		Objects.requireNonNull(getSupportActionBar()).hide();
  		// findview runs before init, so maxstep is read from preferences before any row is drawn.
  		findview();
		init();

		// Everything else loads asynchronously from here: server time first, then device data,
		// then the cloud list.
		api_getSystiem();



	}
	/**
	 * Posts the token from a worker thread and parses the reply's "date" as yyyy-MM-dd HH:mm:ss;
	 * only after that parse succeeds is getDeviceData called, on this same worker thread. Any
	 * failure is printed and nothing else loads.
	 */
	private void api_getSystiem(){
		new Thread(new Runnable() {
			@Override
			public void run() {

				final	String api=getText(R.string.api_sys_time).toString();
				HashMap<String,String> values=new HashMap<String,String>();
				values.put("token", getToken());
				final	String sendcontent=gson.toJson(values);
 				try {
					String response = HttpUtile.getHtmlByPost(api, sendcontent);
 					//返回的結果處理
 					JSONObject results =new JSONObject(response);
 				String nnnt=	results.getString("date");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						 sysDate = sdf.parse(nnnt);
 						getDeviceData();

					} catch (ParseException e) {
						e.printStackTrace();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();
	}

	private void init(){

		// Needs an intent extra "data" holding a MyMissionInfo as JSON; without extras getExtras()
		// is null and this line throws.
		String date=this.getIntent().getExtras().getString("data");
		myMissionInfo=gson.fromJson(date, MyMissionInfo.class);
		TextView title=(TextView)findViewById(R.id.title);
		TextView cont=(TextView)findViewById(R.id.cont);

 		if(this.myMissionInfo.getHolderSerialNo()==76){//display手機內的步數
			current_day=-1;
		}
		if(this.myMissionInfo.getHolderSerialNo()==501){
			current_day=-14;
		}

		if(this.myMissionInfo.getHolderSerialNo()==1581){
			current_day=-14;
		}
 		//已經結束的就不要顯示
		//否則顯示過去的資料

		if(myMissionInfo.getStatus()==2 || myMissionInfo.isEnd(gmt_tool.setGMTdate(-1))){

			title.setText(R.string.title_mission_completed);
			cont.setText("");
		}else{
			//顯示上傳的資料
			title.setText(R.string.title_uploaddata);
			if(myMissionInfo.getHolderSerialNo()==76){//display手機內的步數
				cont.setText("");
			}else{
				cont.setText(R.string.cont_upload3);


			}

			 perhourStep=new HashMap<Integer,Integer>();
			dataarray_locdate=new ArrayList<StepCalculate>();

				// count_s runs from -1 down to current_day, so rows go from yesterday backwards:
				// -7 gives seven rows and -1 gives one. Each day also gets its 24 empty hourly
				// buckets.
				for(int count_s=-1;count_s>current_day-1;count_s--){
						StepCalculate new_c=new StepCalculate();
						new_c.date=gmt_tool.setGMTdateWithoutGMTtransfer(count_s);
						dataarray_locdate.add(new_c);
				    /*每個時間,dtgWalk*/
				        initpreHourSetting(gmt_tool.showDatewithyyyymmdd_onlynumber(new_c.date));
					}


		}

	}
	/**
	 * Creates 24 zeroed dtgWalk entries for hours 0 to 23, tagged with the account serial and the
	 * date string; put replaces any buckets already stored for that date.
	 */
	private void initpreHourSetting(String date) {
		int count=0;
		ArrayList<dtgWalk>temp=new ArrayList<dtgWalk>();
		while(count<24){
			//int accountSerialNo, String dataDate, int dataHour
			dtgWalkId idtemp=new dtgWalkId();
			dtgWalk dtg=new dtgWalk();
			idtemp.setAccountSerialNo(getHost().getSerialNo());
			idtemp.setdataHour(count);
			idtemp.setdataDate(date);
			dtg.setId(idtemp);
			dtg.setSteps(0);
			dtg.setCalories(0f);
			dtg.setDistance(0f);
			temp.add(dtg);
			count++;
		}
		 
		StepperHourByDay.put(date, temp);
	}
	/**
	 * Reads an int from the "loc_data" preferences, with 0 when the key is absent.
	 */
	private int outputData_int(String tag){
		final SharedPreferences check = getSharedPreferences("loc_data", MODE_PRIVATE);
		return   check.getInt(tag, 0);
	}

	private void findview(){
		final Button btn_cancel=(Button)findViewById(R.id.btncancel);
		 
		btn_cancel.setText(R.string.btn_close);
		Dialog_upload_data_list_tvIndex=(TextView)this.findViewById(R.id.tvIndex);
		Dialog_upload_data_list_lv=(ListView)this.findViewById(R.id.listView);
 	// The stored "maxstep" text must parse as an int; otherwise parseInt throws during onCreate.
 	if(outputData_String("maxstep")!=null){
		//如果有更改的話就進去這裡
		maxstep=Integer.parseInt(outputData_String("maxstep"));
	}

		btn_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MissioninfoUploadpastDateDataActivity.this.finish();
				
			}
		});
		
	}
	
	
	private  String getToken(){
    	return tokenHandler.getToke(MissioninfoUploadpastDateDataActivity.this);
    	
    } 
	
	private Account getHost(){
		return UserDataHandler.getAccountData(MissioninfoUploadpastDateDataActivity.this);
	}
    private GoogleApiClient mClient;
    
   	/**
   	 * Picks the step source. The Fitness history path is used only when
   	 * ParamaterHandler.getGoogleStatus is true and the last signed-in account has the three
   	 * fitness permissions; in every other case the records from getPeriodStepsRecord_segmentation
   	 * are used.
   	 */
   	private void getDeviceData(){

		if(ParamaterHandler.getGoogleStatus(MissioninfoUploadpastDateDataActivity.this)){

			FitnessOptions fitnessOptions =
					FitnessOptions.builder()
							.addDataType(DataType.TYPE_STEP_COUNT_DELTA,0)
							.addDataType(DataType.TYPE_DISTANCE_DELTA,0)
							.addDataType(DataType.TYPE_CALORIES_EXPENDED,0)
							.build();
			if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), fitnessOptions)) {
				//有權限的話從Google Fit讀取
				mClient = new GoogleApiClient.Builder(this)
						.addApi(Fitness.HISTORY_API)
						.addApi(Fitness.CONFIG_API)
						.addScope(Fitness.SCOPE_ACTIVITY_READ)
						.addScope(Fitness.SCOPE_LOCATION_READ)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.useDefaultAccount()
						.build();
				// connect() returns at once; the task is started right after it, not from
				// onConnected.
				mClient.connect();

				VerifyDataTask vt=new VerifyDataTask();

				vt.setCurrentDay(this.current_day);
				vt.execute();


			}else{
				// The history period depends on the holder serial; each returned record is added
				// to its hourly bucket, then the list is reversed and copied into
				// dataarray_locdate, replacing the rows from init.
				Period startT=CommonKt.getHistoryPeriod(myMissionInfo.getHolderSerialNo());
				getPeriodStepsRecord_segmentation(startT,  StepCalculateProvider-> {
					//每個小時的加總
					StepCalculateProvider.forEach(ptemp->
						setpreHourStep(ptemp.getDate(),ptemp.getSteps())
					);
					Collections.reverse(StepCalculateProvider);
					// The raw List cast lets the provider's records be put into an
					// ArrayList<StepCalculate> without a compile-time type check.
					dataarray_locdate=new ArrayList<StepCalculate>((List) StepCalculateProvider);
					if(outputData_int("garmin")==1){
						API_garminlist(getHost().getSerialNo());
					}else{
						API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
					}
					// The callback must return a value, so it returns null.
					return null;
				});
			}
		}else{
			Period startT=CommonKt.getHistoryPeriod(myMissionInfo.getHolderSerialNo());
			getPeriodStepsRecord_segmentation(startT,  StepCalculateProvider-> {
				//每個小時的加總
				StepCalculateProvider.forEach(ptemp->
					setpreHourStep(ptemp.getDate(),ptemp.getSteps())
				);
				Collections.reverse(StepCalculateProvider);
				 dataarray_locdate=new ArrayList<StepCalculate>((List) StepCalculateProvider);
				if(outputData_int("garmin")==1){
					API_garminlist(getHost().getSerialNo());
				}else{
					API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
				}
				return null;
			});


		}

	}
	
	
	/**
	 * Adds steps to one hour of one day: the day key is the yyyyMMdd text of the date and the
	 * index is its local hour, so 120 steps at 14:30 go to bucket 14. A day without buckets from
	 * init gives a null list; the exception is caught and those steps are dropped.
	 */
	private void setpreHourStep(Date Date_date,int steps) {
 		try{
 			ArrayList<dtgWalk>temp=new ArrayList<dtgWalk>();
 			String nnn=gmt_tool.showDate("yyyyMMdd",Date_date);
			temp=StepperHourByDay.get(nnn);
			Calendar c = Calendar.getInstance();
			c.setTime(Date_date);
			dtgWalk dg=new dtgWalk();
			dg=temp.get(c.get(Calendar.HOUR_OF_DAY));
 			dg.setSteps(dg.getSteps()+steps);
			temp.set(c.get(Calendar.HOUR_OF_DAY), dg);
			StepperHourByDay.put(nnn,temp);

 		}catch(Exception e){
			e.printStackTrace();
	    }

	}



    /**
     * Binds the filtered day list; getItem returns the position, not the StepCalculate.
     */
    class listAdapter extends BaseAdapter{
    	 private ArrayList<StepCalculate>listdata;
 		public void setGroup(ArrayList data){
			this.listdata=data;
			
		}
		@Override
		public int getCount() {
			return listdata.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh;
			if(convertView==null){
				
				convertView=MissioninfoUploadpastDateDataActivity.this.getLayoutInflater().inflate(R.layout.list_uploaddata, parent, false);
				vh=new ViewHolder();
				vh.btn=(Button)convertView.findViewById(R.id.btn);

				vh.data1 =(TextView)convertView.findViewById(R.id.data1);
				vh.data2=(TextView)convertView.findViewById(R.id.data2);
				vh.date =(TextView)convertView.findViewById(R.id.date);
				vh.uploadArrow=convertView.findViewById(R.id.upload_arrow);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}

			//sys 資料
		final	int device_step=	dataarray_locdate.get(position).device_step;
		final	float getdeviceDist=dataarray_locdate.get(position).getdeviceDist();
		final	float getdeviceKcal=dataarray_locdate.get(position).getdeviceKcal();

			//與雲端資料的差值
			int	js = device_step-listdata.get(position).cloud_step;

			float jc=  getdeviceKcal-listdata.get(position).cloud_kcal;
			float jd= getdeviceDist-listdata.get(position).cloud_dist;

			 if(js<0){
			 	js=0;
			 }

			if ((int)jd<=0) {
				jd=0;
			}
			if ((int)jc<=0) {
				jc=0;
			}
			String disttrade= new UnitTrans().MeterToKm((int) jd) + " km";
			// The mission type modulo 14 picks the measure: 1, 4 and 7 mean distance, 2, 5 and 8
			// mean calories, anything else means steps; type 15 gives 1 and so distance. The
			// animation starts from the cloud value and moves by the clamped gap.
			final int disttrade_animmod = myMissionInfo.getType() % 14;
			//動畫的起始值與差值
			final float animCloudVal;
			final float animGapVal;
			if (disttrade_animmod == 1 || disttrade_animmod == 4 || disttrade_animmod == 7) {
				animCloudVal = listdata.get(position).cloud_dist;
				animGapVal = jd;
			} else if (disttrade_animmod == 2 || disttrade_animmod == 5 || disttrade_animmod == 8) {
				animCloudVal = listdata.get(position).cloud_kcal;
				animGapVal = jc;
			} else {
				animCloudVal = listdata.get(position).cloud_step;
				animGapVal = js;
			}

			vh.btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//call api
					 if(isBtnCanClick){

					 	// The lock is taken before anything else, so a second tap only shows
					 	// "Wait!!!" until a failure or a list refresh releases it.
					 	isBtnCanClick=false;
					 	startUploadAnim(vh.data1,vh.data2,animCloudVal,animGapVal,disttrade_animmod);

					 	int dd=dataarray_locdate.get(position).device_step;

					 	// The upload values are recomputed from device_step: dd*7/10 is integer
					 	// arithmetic, so 1234 steps give 863, then jc is 863*35/1000 = 30.205
					 	// minus cloud kcal and jd is 863 minus cloud distance.
					 	float tdata=dd*7/10;
					 		int js = dd-listdata.get(position).cloud_step;
					 	float jc= tdata*35/1000f-listdata.get(position).cloud_kcal;
						float jd= tdata-listdata.get(position).cloud_dist;
 						MissionInfoDetail md=new MissionInfoDetail();
 						MissionInfoDetailId mid=new MissionInfoDetailId();
 						mid.setAccountSerialNo(getHost().getSerialNo());
						mid.setMissionNo(myMissionInfo.getMissionNo());
						mid.setSequenceNo(0);
 						md.setCalories(jc);
 						md.setDistance(jd);
 						md.setDuration(js);

						// The finish time is the row's date with the current hour, minute and
						// second, converted with getDateLocToGMT; the record has sequence 0 and
						// source 2.
						Calendar c = Calendar.getInstance();
						c.setTime(dataarray_locdate.get(position).date);
						//now
						Calendar cc = Calendar.getInstance();

						c.set(Calendar.HOUR_OF_DAY, cc.get(Calendar.HOUR_OF_DAY));
						c.set(Calendar.MINUTE, cc.get(Calendar.MINUTE));
						c.set(Calendar.SECOND, cc.get(Calendar.SECOND));

						Date dd3= c.getTime();
						md.setFinishTime(gmt_tool.getDateLocToGMT(dd3));
						md.setId(mid);
						md.setSource(2);
						API_syncMissionInfoDetail(md);

					//設定perhourstep


						if(myMissionInfo.getLoc().equalsIgnoreCase("detail")||dd> ParamaterHandler.getCheckMax(MissioninfoUploadpastDateDataActivity.this)
								){
							try{
								String nnn=	gmt_tool.showDatewithyyyymmdd_onlynumber(dataarray_locdate.get(position).date);
								ArrayList<dtgWalk>tempset=new ArrayList<dtgWalk>();
 								tempset=StepperHourByDay.get(nnn);

								API_perhourstep(tempset);
 							}catch(Exception e){
								e.printStackTrace();
							}
						}


					 }else{
						 show_info("Wait!!!");
					 }
				}
			});
				// Cases 1-3 and 7-9 show the cloud total in data1 and the gap in data2, with the
				// button visible only for a positive gap within maxstep (or with the bypass or
				// holder 11). Cases 4-6 instead show label_gettarget once the cloud value is
				// non-zero.
				int uploadType = myMissionInfo.getType() % 14;
				switch (uploadType) {
					case 1:
						//歷史
						float jhd = listdata.get(position).cloud_dist;
						String jhd_text = new UnitTrans().MeterToKm((int) jhd) + " km";
						vh.data1.setText(jhd_text);
						//差值
						float dis_conf = jd;
						if(device_step>maxstep &&!getHost().isUploadlimitedbypass()
								&& myMissionInfo.getHolderSerialNo()!=11) {
							//如果有上傳資料的值才可以continue
							vh.data2.setTextColor(Color.GRAY);
							vh.btn.setVisibility(View.INVISIBLE);
						}else {

							if (dis_conf > 0) {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
								vh.btn.setVisibility(View.VISIBLE);
							} else {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
								vh.btn.setVisibility(View.INVISIBLE);
							}

						}
						vh.data2.setText(disttrade);
						break;
					case 2:
						//歷史
						String ss_text = listdata.get(position).cloud_kcal + " kcal";
						vh.data1.setText(ss_text);
						//差值
						float kcal_conf = jc;
						if(device_step>maxstep &&!getHost().isUploadlimitedbypass()
								&& myMissionInfo.getHolderSerialNo()!=11) {
							//如果有上傳資料的值才可以continue
							vh.data2.setTextColor(Color.GRAY);
							vh.btn.setVisibility(View.INVISIBLE);
						}else {
							if (kcal_conf > 0) {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
								vh.btn.setVisibility(View.VISIBLE);
							} else {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));

								vh.btn.setVisibility(View.INVISIBLE);
							}
						}
						String calnnn = jc + " kcal";
						vh.data2.setText(calnnn);
						break;
					case 3:
						//歷史
						String bs_text = listdata.get(position).cloud_step + "";
						vh.data1.setText(bs_text);
						//差值
						int step_conf = js;
						if(device_step>maxstep && !getHost().isUploadlimitedbypass() && myMissionInfo.getHolderSerialNo()
								!=11) {
							//如果有上傳資料的值才可以continue
							vh.data2.setTextColor(Color.GRAY);
							vh.btn.setVisibility(View.INVISIBLE);
						}else{

							if (step_conf > 0) {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
								vh.btn.setVisibility(View.VISIBLE);
							} else {

								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
								vh.btn.setVisibility(View.INVISIBLE);
							}
 						}
						String stttype = js + "";
						vh.data2.setText(stttype);
						break;
					case 4:
						//歷史
						float jhdd = listdata.get(position).cloud_dist;
						String jhdd_text = new UnitTrans().MeterToKm((int) jhdd) + " km";
						vh.data1.setText(jhdd_text);

						if (listdata.get(position).cloud_dist != 0) {
							vh.btn.setVisibility(View.VISIBLE);
							vh.btn.setText(R.string.label_gettarget);
							// The click listener above has already made the button clickable;
							// setting it unclickable afterwards stops taps from reaching that
							// listener.
							vh.btn.setClickable(false);
						} else {
							//差值
							float dist_konf = jd;
							if(device_step>maxstep && !getHost().isUploadlimitedbypass()
									&& myMissionInfo.getHolderSerialNo()!=11) {
								//如果有上傳資料的值才可以continue
								vh.data2.setTextColor(Color.GRAY);
								vh.btn.setVisibility(View.INVISIBLE);
							}else {

								if (dist_konf > 0) {
									vh.btn.setVisibility(View.VISIBLE);
									vh.btn.setClickable(true);
									vh.btn.setText(R.string.btn_update);
 								} else {
									vh.btn.setClickable(false);
									vh.btn.setVisibility(View.INVISIBLE);
									vh.btn.setText(R.string.btn_update);
 								}
							}

						}


						vh.data2.setText(disttrade);
						break;
					case 5:
						//歷史
						String kcaldd_text = listdata.get(position).cloud_kcal + " kcal";
						vh.data1.setText(kcaldd_text);
						if (listdata.get(position).cloud_kcal != 0) {
							vh.btn.setVisibility(View.VISIBLE);
							vh.btn.setText(R.string.label_gettarget);
							vh.btn.setClickable(false);
						} else {
							//差值
							float kcal_konf = jc;
							if(device_step>maxstep && !getHost().isUploadlimitedbypass()
									&& myMissionInfo.getHolderSerialNo()!=11) {
								//如果有上傳資料的值才可以continue
								vh.data2.setTextColor(Color.GRAY);
								vh.btn.setVisibility(View.INVISIBLE);
							}else {

								if (kcal_konf > 0) {
									vh.btn.setVisibility(View.VISIBLE);
									vh.btn.setClickable(true);
									vh.btn.setText(R.string.btn_update);
								} else {
									vh.btn.setClickable(false);
									vh.btn.setVisibility(View.INVISIBLE);
									vh.btn.setText(R.string.btn_update);
								}
							}
						}

						String caldd_text = jc + " kcal";
						vh.data2.setText(caldd_text);
						break;
					case 6:
						//歷史
						String stepdd_text = listdata.get(position).cloud_step + "";
						vh.data1.setText(stepdd_text);

						if (listdata.get(position).cloud_step != 0) {
							vh.btn.setVisibility(View.VISIBLE);
							vh.btn.setText(R.string.label_gettarget);
							vh.btn.setClickable(false);
						} else {
							//差值
							int step_konf = js;
							if(device_step>maxstep && !getHost().isUploadlimitedbypass()
									&& myMissionInfo.getHolderSerialNo()!=11) {
								//如果有上傳資料的值才可以continue
								vh.data2.setTextColor(Color.GRAY);
								vh.btn.setVisibility(View.INVISIBLE);
							}else{

								if (step_konf > 0) {
									vh.btn.setVisibility(View.VISIBLE);
									vh.btn.setClickable(true);
									vh.btn.setText(R.string.btn_update);
								} else {
									vh.btn.setClickable(false);
									vh.btn.setVisibility(View.INVISIBLE);
									vh.btn.setText(R.string.btn_update);
								}
							}
						}

						String stpdd_text = js + "";
						vh.data2.setText(stpdd_text);
						break;
					case 7:
						//歷史
						float jfd = listdata.get(position).cloud_dist;
						String jfd_text = new UnitTrans().MeterToKm((int) jfd) + " km";
						vh.data1.setText(jfd_text);

						//差值
						float dist_cof = jd;
						if(device_step>maxstep && !getHost().isUploadlimitedbypass()
								&& myMissionInfo.getHolderSerialNo()!=11) {
							//如果有上傳資料的值才可以continue
							vh.data2.setTextColor(Color.GRAY);
							vh.btn.setVisibility(View.INVISIBLE);
						}else 	if (dist_cof > 0) {
							vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
							vh.btn.setVisibility(View.VISIBLE);
						} else {
							vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
 							vh.btn.setVisibility(View.INVISIBLE);
						}

						vh.data2.setText(disttrade+" ");
						break;
					case 8:
						//歷史
						String cal_text = listdata.get(position).cloud_kcal + " kcal";
						vh.data1.setText(cal_text);

						//差值
						float kcal_cond = jc;
						if(device_step>maxstep && !getHost().isUploadlimitedbypass()
								&& myMissionInfo.getHolderSerialNo()!=11) {
							//如果有上傳資料的值才可以continue
							vh.data2.setTextColor(Color.GRAY);
							vh.btn.setVisibility(View.INVISIBLE);
						}else {
							if (kcal_cond > 0) {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
								vh.btn.setVisibility(View.VISIBLE);
								vh.btn.setText(R.string.btn_update);
							} else {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));

								vh.btn.setVisibility(View.INVISIBLE);
							}
						}

						String calxxx = jc + " kcal ";
						vh.data2.setText(calxxx);
						break;
					case 9:
						//歷史
						String sssdd = listdata.get(position).cloud_step + "";
						vh.data1.setText(sssdd);
						//差值
						int step_cogf = js;
						if(device_step>maxstep && !getHost().isUploadlimitedbypass()
								&& myMissionInfo.getHolderSerialNo()!=11) {
							//如果有上傳資料的值才可以continue
							vh.data2.setTextColor(Color.GRAY);
							vh.btn.setVisibility(View.INVISIBLE);
						}else {

							if (step_cogf > 0) {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
								vh.btn.setVisibility(View.VISIBLE);
								vh.btn.setText(R.string.btn_update);
							} else {
								vh.data2.setTextColor(getResources().getColor(R.color.colorPrimary_galvotec));
								vh.btn.setVisibility(View.INVISIBLE);
							}

						}

						String stst = js + "";
						vh.data2.setText(stst);
						break;
					// Other remainders (0 and 10 to 13) show blank values.
					default:
						vh.data1.setText("");
						vh.data2.setText("");
						break;
				}

			vh.date.setText(gmt_tool.showDatewithyyyymmdd_loc(listdata.get(position).date));
			// The arrow follows the button, so it shows only on rows that can upload.
			vh.uploadArrow.setVisibility(vh.btn.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
			// The font is loaded from assets each time a row is bound.
			vh.data2.setTypeface(Typeface.createFromAsset(MissioninfoUploadpastDateDataActivity.this.getAssets(), "fonts/trade.ttf"));
			vh.data1.setTypeface(Typeface.createFromAsset(MissioninfoUploadpastDateDataActivity.this.getAssets(), "fonts/trade.ttf"));
			vh.data2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
			vh.data1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
			return convertView;
		}
		
		private  class ViewHolder{
			 
			public Button btn;
			public TextView  data1,data2,date;
 			public View uploadArrow;
		}
		
	}
	/**
	 * Runs on a worker thread: posts the account serial, parses "dataList" into GarminConnect
	 * records, and for each record on a listed day raises that row's device_step to the record's
	 * duration when it is larger (5000 and 6200 give 6200). It then fetches the cloud list even
	 * when dataList is "null"; an exception ends the chain before that fetch.
	 */
	private void API_garminlist(final int serialno){
		
		new Thread(new Runnable() {
			@Override
			public void run() {
 				Bundle bundle=new Bundle();
				HashMap<String,Integer> values=new HashMap<String,Integer>();
				values.put("accountSerialNo", serialno);

				final	String api=getText(R.string.api_getgarminlist).toString();

				final	String sendcontent=gson.toJson(values);
				try {
						String response = HttpUtile.getHtmlByPost(api, sendcontent);
						//返回的結果處理
						JSONObject results =new JSONObject(response);
						String test=	results.getString("dataList");
 						if(response!=null){

								if (!test.equalsIgnoreCase("null")) {


									final Type type = new TypeToken<List<GarminConnect>>(){}.getType();
									final List<GarminConnect> data = gson.fromJson(test, type);

									for (GarminConnect gmc : data) {
										Date d = gmt_tool.setDateFromGMTdate(gmc.getId().getTimes());

										// Records on or before current_day-2 days are ignored, the
										// same cutoff the cloud merge uses.
										if (d.after(gmt_tool.setGMTdate(current_day - 2))) {
											for (int count = 0; count < dataarray_locdate.size(); count++) {
												Calendar cc = Calendar.getInstance();
												Calendar cc2 = Calendar.getInstance();
												cc2.setTime(dataarray_locdate.get(count).date);
												cc.setTime(gmt_tool.setDateFromGMTdate(gmc.getId().getTimes()));
												if (gmt_tool.isSameDay(cc2, cc)) {

													if (dataarray_locdate.get(count).device_step < gmc.getDuration()) {
														dataarray_locdate.get(count).device_step = gmc.getDuration();
													}

													break;
												}
											}
										}
 									}


								}
							API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());

 						}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		
		}).start();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		 // When a resolution exists, it is started with request code 1 and the client reconnects
		 // in onActivityResult once it has succeeded.
		 // Otherwise the local records are used, in the same way as in getDeviceData.
		 if (connectionResult.hasResolution()) {
	            try {
	                connectionResult.startResolutionForResult(this, 1);
	            } catch (IntentSender.SendIntentException e) {
	                // Log the error
	                e.printStackTrace();
	            }
			 }else{
				 Period startT=CommonKt.getHistoryPeriod(myMissionInfo.getHolderSerialNo());
				 getPeriodStepsRecord_segmentation(startT,  StepCalculateProvider-> {
					 //每個小時的加總
					 StepCalculateProvider.forEach(ptemp->
						 setpreHourStep(ptemp.getDate(),ptemp.getSteps())
					 );
					 Collections.reverse(StepCalculateProvider);
					 dataarray_locdate=new ArrayList<StepCalculate>((List) StepCalculateProvider);
					 if(outputData_int("garmin")==1){
						 API_garminlist(getHost().getSerialNo());
					 }else{
						 API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
					 }
					 return null;
				 });
			 }
	    }

	/**
	 * Nothing waits for this callback; the history read is started straight after connect().
	 */
	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Reads a string from the "loc_data" preferences, with null when the key is absent.
	 */
	private String outputData_String(String tag){
	 final SharedPreferences check = getSharedPreferences("loc_data", MODE_PRIVATE);
		return check.getString(tag, null);
	}

	//單筆同步
	private void API_syncMissionInfoDetail(final MissionInfoDetail missionInfoDetail){

		// Posts one MissionInfoDetail with the token from a worker thread. When isSuccess is true
		// it starts a list refresh before the reply is forwarded to sync_result; the reply is
		// forwarded whatever isSuccess is, and an exception (network or parsing) posts syncFailed
		// instead.
		new Thread(new Runnable() {
			@Override
			public void run() {
 
				final	String api=getText(R.string.api_updateMissionInfoWalkii).toString();
 				HashMap<String,Object> values=new HashMap<String,Object>();
				values.put("missionInfoDetail", missionInfoDetail);
 				values.put("token", getToken());
 				final	String sendcontent=gson.toJson(values);
 				try {
 					String response = HttpUtile.getHtmlByPost(api, sendcontent);
 					//返回的結果處理
 					JSONObject results =new JSONObject(response);
 					boolean rtn=false;
 					rtn=results.getBoolean("isSuccess");
					if(rtn){
 						//再重新更新一次
							API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
				}
					Bundle bundle=new Bundle();
 					Message msg=new Message();
		 			bundle.putString("response", response);
					msg.setData(bundle);
					sync_result.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					sync_result.post(syncFailed);
				}
				 
			}
		
		}).start();

	}
	
	/**
	 * Sends one day's 24 hourly entries on a worker thread; the reply is not read and failures are
	 * only printed.
	 */
	private void API_perhourstep(final  ArrayList<dtgWalk> data_arry) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				 
				final	String api=getText(R.string.saveOrUpdateDtgWalkBatch).toString();
				HashMap<String,Object> values=new HashMap<String,Object>();
				values.put("dtgWalkList", data_arry);
  				final	String sendcontent=gson.toJson(values);
				try {
					String response = HttpUtile.getHtmlByPost(api, sendcontent);

				} catch (Exception e) {
					e.printStackTrace();

				}

			}

		}).start();
		
	}
	
	
	/**
	 * Fetches the mission's cloud records only when sysDate is set and the local day of nowTime
	 * matches the server date as returned by showDateFromGMT; otherwise a toast is shown. It is
	 * called from worker threads, so the toasts go through runOnUiThread.
	 */
	private void API_GetMissionInfoDetailList(final int missionNo){
		Calendar c = Calendar.getInstance();
		c.setTime(nowTime);
	if(sysDate==null){

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				show_info ("time err null");
			}

		});
	}else {
		if (!gmt_tool.isSameDay(c, gmt_tool.showDateFromGMT(sysDate))) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					show_info ("time err");
				}

			});
		} else {

			new Thread(new Runnable() {
				@Override
				public void run() {

					final Bundle bundle = new Bundle();

					final HashMap<String, Integer> values = new HashMap<String, Integer>();
					values.put("accountSerialNo", getHost().getSerialNo());
					values.put("missionNo", missionNo);
					final String api = getText(R.string.api_getMissionInofDetailList).toString();

					// A plain Gson is enough here because the request holds only integers.
					final Gson gson = new Gson();
					final String sendcontent = gson.toJson(values);
					try {
						String response = HttpUtile.getHtmlByPost(api, sendcontent);
						//返回的結果處理
						JSONObject results = new JSONObject(response);
						String test = results.getString("dataList");

						// The "dataList" text is forwarded even when it is "null"; mHandler_list
						// handles that case separately.
						if (response != null) {
							bundle.putString("response", test);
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
	}
	}
	/** 上傳清單 步數/距離/卡路里 跑動畫效果 duration ms */
	private static final long UPLOAD_ANIM_DURATION = 1000;

	/**
	 * At most one upload animation runs; starting a new one cancels the one before.
	 */
	private ValueAnimator uploadAnim = null;
	/** 動畫預計結束的 uptime（ms），用來處理 animation 未結束前的模式重試 */
	private long uploadAnimEndAt = 0;

	/**
	 * Over one second with deceleration, counts the cloud value up by the gap and the gap down to
	 * zero: cloud 3000 and gap 2000 at f = 0.5 show 4000 and 1000. The one-element array holds the
	 * cancel flag, which the lambda and listener must share as an effectively final reference.
	 */
	private void startUploadAnim(final TextView tvCloud, final TextView tvDevice,
	                             final float cloudVal, final float gapVal, final int typeMod) {
		if (uploadAnim != null) {
			uploadAnim.cancel();
		}
		final boolean[] cancelled = {false};
		uploadAnim = ValueAnimator.ofFloat(0f, 1f);
		uploadAnim.setDuration(UPLOAD_ANIM_DURATION);
		uploadAnim.setInterpolator(new DecelerateInterpolator());
		uploadAnim.addUpdateListener(anim -> {
			float f = (float) anim.getAnimatedValue();
			tvCloud.setText(formatUploadValue(cloudVal + gapVal * f, typeMod));
			tvDevice.setText(formatUploadValue(gapVal * (1f - f), typeMod));
		});
		uploadAnim.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationCancel(Animator a) { cancelled[0] = true; }
			@Override public void onAnimationEnd(Animator a) {
				// A cancelled animation leaves the final values to whoever cancelled it, as
				// cancelUploadAnimAndRestore does by redrawing the rows.
				if (cancelled[0]) return;
				tvCloud.setText(formatUploadValue(cloudVal + gapVal, typeMod));
				tvDevice.setText(formatUploadValue(0f, typeMod));
				// 數字更新時微彈一下
				tvCloud.animate().scaleX(1.15f).scaleY(1.15f).setDuration(120)
						.withEndAction(() -> tvCloud.animate().scaleX(1f).scaleY(1f).setDuration(120).start())
						.start();
			}
		});
		// The expected end time lets mHandler_list hold back a list rebuild until the numbers have
		// finished moving.
		uploadAnimEndAt = SystemClock.uptimeMillis() + UPLOAD_ANIM_DURATION;
		uploadAnim.start();
	}

	/**
	 * Formats a value for the measure chosen by typeMod, with negatives shown as 0; calories are
	 * rounded to one decimal, so 12.34 becomes 12.3, and steps to a whole number.
	 */
	private String formatUploadValue(float val, int typeMod) {
		if (val < 0f) val = 0f;
		if (typeMod == 1 || typeMod == 4 || typeMod == 7) {
			return new UnitTrans().MeterToKm((int) val) + " km";
		} else if (typeMod == 2 || typeMod == 5 || typeMod == 8) {
			return (Math.round(val * 10f) / 10f) + " kcal";
		} else {
			return String.valueOf(Math.round(val));
		}
	}

	private void cancelUploadAnimAndRestore() {
		if (uploadAnim != null) { uploadAnim.cancel(); uploadAnim = null; }
		// Zeroing the end time lets mHandler_list rebuild the list at once.
		uploadAnimEndAt = 0;
		// 還原顯示（notifyDataSetChanged 會觸發 listAdapter.getView 重新計算）
		ListView lv = Dialog_upload_data_list_lv;
		if (lv != null && lv.getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the code onConnectionFailed passes to startResolutionForResult; the
		// client reconnects only after an OK result.
		if (requestCode == 1 && resultCode == RESULT_OK && mClient != null) {
			mClient.connect();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops update callbacks from writing to the views after the activity is
		// destroyed.
		if (uploadAnim != null) { uploadAnim.cancel(); uploadAnim = null; }
		super.onDestroy();
	}

	private void show_info(int resId){
			Toast.makeText(MissioninfoUploadpastDateDataActivity.this,resId, Toast.LENGTH_SHORT).show();
		}

	private void show_info(String str){
		Toast.makeText(MissioninfoUploadpastDateDataActivity.this,str, Toast.LENGTH_SHORT).show();
	}
		
}
