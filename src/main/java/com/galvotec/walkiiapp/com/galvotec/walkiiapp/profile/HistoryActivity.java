/*
 * Shows a per-day step history from either Health Connect or Google Fit, lets the user switch
 * between the two sources and manage each connection, and opens a detail screen for a chosen day.
 * onCreate binds the views, loads the daily step limit and asks the server for the user's walk
 * records; the number of records sets how many past days Google Fit is asked for. Each resume
 * reloads the list for the source held in flag. Health Connect records come through the parent
 * class's segmented monthly read. Google Fit points come through a GoogleApiClient and a
 * background VerifyDataTask that sums them per local day. Both paths replace datalist and set a
 * fresh ItemAdapter, which shows the list in reverse, and the item click listener maps positions
 * back into datalist the same way.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.app.HealthConnectActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionRecordDetailActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.ParamaterHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class HistoryActivity extends HealthConnectActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
    private ListView lv;
	/**
	 * Day offset, zero or negative, that VerifyDataTask adds to today to find the first day it
	 * reads from Google Fit; -1 covers yesterday and today until the server reply in
	 * mHandler_walkinfo replaces it.
	 */
	private int current_day=-1;
	/**
	 * Daily step count above which a row's number is drawn in gray; the 40000 default holds only
	 * until init reads the stored value.
	 */
	private int maxstep = 40000;
 
	/**
	 * Serializes the date handed to the detail screen in toDetail, using the same pattern as the
	 * server requests.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * Backing list of the adapter on screen; the click listener indexes into it, so each load that
	 * sets a new adapter also assigns that adapter's list here.
	 */
	private ArrayList<com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate> datalist = new ArrayList<>();
	private TextView tvTitle,tvIndex;
	private Button btn_healthconnet,btn_googlefit,btn_sync,btn_connet_app;
	/**
	 * Google Fit connection; each Google Fit load disconnects the old one before building a new
	 * one, and onDestroy closes the last.
	 */
	private GoogleApiClient mClient ;
	GMTTransfer gmt_tool = new GMTTransfer();
	private LinearLayout funclist;
	private ProgressBar progressbar;
	/**
	 * Values for flag, also sent to the detail screen so it knows which source the chosen row came
	 * from.
	 */
	public static final int HEALTH_CONNRCT = 0;
	public static final int GOOGLE_FIT = 1;
	public static final int DEVICE_RECORD = 2;
	/**
	 * Data source currently shown; it starts on Health Connect, only the two source buttons change
	 * it, and it decides what onResume, the sync button and the store button do.
	 */
	private int flag = HEALTH_CONNRCT;
	private Button btn_reconnect;

	/**
	 * Views must be bound before init and the server call; the first list load is left to
	 * onResume, which follows onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_history_activity);
		getSupportActionBar().hide();
		findview();
		Actionbar();
		init();
		API_WalkinfoList();
	}

	@Override
	protected void onDestroy() {
		// Closes the last Google Fit client, if any load created one.
		if (mClient != null) {
			mClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one onConnectionFailed uses for its resolution, so only a
		// successful resolution triggers a reconnect.
		if (requestCode == 1 && resultCode == RESULT_OK && mClient != null) {
			mClient.connect();
		}
	}



	/**
	 * Binds views and click handlers; the title and logo set here match the Health Connect default
	 * of flag.
	 */
	private void findview(){
		tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText("Health Connect");

		RelativeLayout RL = (RelativeLayout)findViewById(R.id.rlbg);
		RL.setBackgroundColor(Color.parseColor("#F4F5F7"));

		progressbar = (ProgressBar)findViewById(R.id.progressbar);
		progressbar.setVisibility(View.GONE);

		funclist =(LinearLayout)findViewById(R.id.funclist);
		lv = (ListView) findViewById(R.id.listView);
		btn_reconnect = (Button)findViewById(R.id.btn_reconnect);
		btn_healthconnet = (Button)findViewById(R.id.btn_healthconnect);
		btn_connet_app = (Button)findViewById(R.id.btn_connet_app);
		btn_connet_app.setBackgroundResource(R.drawable.healthconnect_logo);
		btn_googlefit = (Button)findViewById(R.id.btn_googlefit);
		btn_sync = (Button)findViewById(R.id.btn_search);
		tvIndex = (TextView)findViewById(R.id.tvIndex);
		funclist.setVisibility(View.VISIBLE);
		btn_sync.setVisibility(View.VISIBLE);
		btn_sync.setBackgroundResource(R.drawable.btn_sync);
		// On Google Fit this starts the access-revoke flow that ends in Dialog_sync; on Health
		// Connect it opens the Health Connect settings screen.
		btn_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(flag == GOOGLE_FIT){
					disconnectGooglefit();
				}
				if(flag == HEALTH_CONNRCT){
					Intent intent = new Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS");
					try {
						startActivity(intent);
					}catch (ActivityNotFoundException e){
						// If no app handles the settings action, the Play Store page for Health
						// Connect opens, and the web store page if no app takes the market link.
						try {
							final String appPackageName = "com.google.android.apps.healthdata";
							Uri uri = Uri.parse("market://details?id=" + appPackageName);
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						} catch (Exception ee) {
							final String appPackageName = "com.google.android.apps.healthdata";
							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					}
				}
			}
		});


		btn_connet_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Store link failures here are swallowed, so without a store app the button
					// does nothing in the Google Fit case.
					if(flag == GOOGLE_FIT){
						try {
							final String appPackageName = "com.google.android.apps.fitness";
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + appPackageName));
							startActivity(intent);
						} catch (Exception e) {
						}
					}
					if(flag == HEALTH_CONNRCT){
						try {
							final String appPackageName = "com.google.android.apps.healthdata";
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (Exception e) {
							final String appPackageName = "com.google.android.apps.healthdata";
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						}
					}
				} catch (Exception e) {
				}
			}
		});

		btn_healthconnet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The flag is set before loading because the Health Connect callback drops results
				// whenever flag is not HEALTH_CONNRCT.
				flag = HEALTH_CONNRCT;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvTitle.setText("Health Connect");
						btn_connet_app.setBackgroundResource(R.drawable.healthconnect_logo);
					}
				});
				getHealthConnet();
			}
		});

		btn_googlefit.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				flag = GOOGLE_FIT;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvTitle.setText("Google fit");
						btn_connet_app.setBackgroundResource(R.drawable.googlefit_logo);
					}
				});
				// The list is emptied and a new adapter is set right away so no Health Connect
				// rows stay visible while Google Fit data loads.
				datalist.clear();
				ItemAdapter ia = new ItemAdapter();
				ia.SetList(datalist);
				lv.setAdapter(ia);
				getGooglefitData();
			}
		});
	}

	private void init(){
		// Must be set before any row is drawn, because getView compares each day's steps against
		// it.
		maxstep = ParamaterHandler.getMaxsteps(this);
		LogcatInfo.logInfo("maxstep=" + maxstep, HistoryActivity.class);
	}

	private String getToken(){
		return tokenHandler.getToke(this);
	}

	private void Actionbar(){
		Button btnback = (Button)findViewById(R.id.btn_back);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	
	private Account getHost(){
		return UserDataHandler.getAccountData(this);
	} 
 
	/**
	 * Runs on a plain thread because the network call blocks. It posts the user's serial number
	 * and token as JSON to the walk-list endpoint and hands the raw dataList text to
	 * mHandler_walkinfo. Any failure is only printed, so current_day keeps its earlier value.
	 */
	private void API_WalkinfoList(){
		Thread mThread = new Thread(new Runnable() {
      public void run(){
        Bundle data = new Bundle();
        String url = getText(R.string.api_getWalkinfoList).toString();
        Map<String, Object> params = new HashMap<>();
		params.put("identification", getHost().getSerialNo());
        params.put("token", getToken());
        String jsonParams = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(params);

          
          try{
        	    String re=HttpUtile.getHtmlByPost(url,jsonParams);
                JSONObject jobj = new JSONObject(re);
                // A JSON null under dataList comes back as the text null, which the handler then
                // skips.
                String jarray = jobj.getString("dataList");
                if (re != null) {
                	data.putString("response", jarray);
                	Message message = new Message();
              	    message.setData(data);
                    mHandler_walkinfo.sendMessage(message);
                }
      	  }catch (Exception e){
	  	      e.printStackTrace();
          }
      }
		});
		mThread.start();
	}

	/**
	 * Created on the main thread, so handleMessage runs there too, the same thread on which
	 * getGooglefitData reads current_day.
	 */
	private Handler mHandler_walkinfo= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String response = b.getString("response");

              
            if(response.equalsIgnoreCase("null")){

            }else{
                try{
					ArrayList<WalkingInfo> wilist = new ArrayList<WalkingInfo>();
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					wilist = gson.fromJson(response, new TypeToken<List<WalkingInfo>>(){}.getType());
					// The number of server records becomes the look-back window: 12 records give
					// current_day -12, while 30 or more set it to -60 days.
					if(wilist.size()<30)
						current_day=-1*wilist.size();
					else
						current_day=-60;
                }catch (Exception e){
                    System.out.println(e.getMessage());
                }
            }
        }
    };


	/**
	 * Shows the progress bar, clears the list and loads step records through the parent class's
	 * segmented monthly read. Its callback carries an isCompleted flag, and the bar is hidden only
	 * when that flag is true.
	 */
	private void getHealthConnet(){
		progressbar.setVisibility(View.VISIBLE);
		datalist.clear();
		ItemAdapter ia = new ItemAdapter();
		ia.SetList(datalist);
		lv.setAdapter(ia);

		getMonthlyStepsRecord_segmentation((records, isCompleted) -> {
			// Keeps records with zero or more steps; the result becomes the new backing list.
			ArrayList stepsList = records.stream()
					.filter(r -> r.getSteps() >= 0)
					.collect(Collectors.toCollection(ArrayList::new));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Results that arrive after a switch to Google Fit are dropped.
					if (flag != HEALTH_CONNRCT) {
						if (isCompleted) {
							progressbar.setVisibility(View.INVISIBLE);
						}
						return;
					}
					// Each delivery replaces both the adapter and datalist, which keeps the click
					// listener's indexes in line with the rows shown.
					ItemAdapter ia = new ItemAdapter();
					ia.SetList(stepsList);
					datalist = stepsList;
					lv.setAdapter(ia);
					lv.setOnItemClickListener(listener);
					// The empty-list toast and the diagnostic dialog appear only on the completed
					// delivery, so an empty earlier batch does not trigger them.
					if (isCompleted) {
						progressbar.setVisibility(View.INVISIBLE);
						if (stepsList.isEmpty()) {
							show_info(R.string.label_no_data);
							showHcDiagnosticDialog();
						}
					}
				}
			});
			return null;
		});
	}
	/**
	 * Needs read access to step, distance and calorie data on the last signed-in account; without
	 * it a no-data toast is shown and nothing is loaded.
	 */
	private void getGooglefitData(){
		FitnessOptions fitnessOptions = FitnessOptions.builder()
				.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
				.build();

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
			show_info(R.string.label_no_data);
		}else{
			// Any earlier client is disconnected so that repeated loads, such as one on every
			// onResume, hold only one connection.
			if (mClient != null) {
				mClient.disconnect();
			}
			mClient = new GoogleApiClient.Builder(this)
					.addApi(Fitness.HISTORY_API)
					.addApi(Fitness.CONFIG_API)
					.addScope(Fitness.SCOPE_ACTIVITY_READ) // 필요한 스코프를 추가
					.addScope(Fitness.SCOPE_LOCATION_READ)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.useDefaultAccount()
					.build();
			// connect() returns without waiting; onConnected or onConnectionFailed report the
			// outcome.
			mClient.connect();


			// VerifyDataTask 클래스를 초기화하고 설정합니다.
			VerifyDataTask verifyDataTask = new VerifyDataTask();
			// Passes the current look-back offset: the value from the server reply if it has
			// arrived, otherwise -1.
			verifyDataTask.setCurrentDay(current_day);

			// 인스턴스를 실행합니다.
			verifyDataTask.execute();
		}
	}

	private void show_info(int resId){
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads Google Fit step history off the main thread, folds it into one StepCalculate per local
	 * day, then posts either the list or a no-data state to the UI thread.
	 */
	private class VerifyDataTask extends AsyncTask<Void, Void, Void> {
		private int currentDay = -1; // 기본값으로 설정
		private int finalsteps = 0;

		public void setCurrentDay(int currentDay) {
			this.currentDay = currentDay;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// 코드를 비동기로 실행할 부분
			Date currentDate = new Date();
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(currentDate);
			// The start is today plus currentDay at 00:00:00 local time and the end is today at
			// 23:59:59; with currentDay -12 on the 20th, the range runs from the 8th to the end of
			// the 20th.
			calendar.add(Calendar.DATE, currentDay);
			Calendar endCalendar = new GregorianCalendar();
			endCalendar.setTime(currentDate);
			endCalendar.add(Calendar.DATE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			long startTime = calendar.getTimeInMillis();
			endCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endCalendar.set(Calendar.MINUTE, 59);
			endCalendar.set(Calendar.SECOND, 59);
			long endTime = endCalendar.getTimeInMillis();

			DataReadRequest readRequest = new DataReadRequest.Builder()
					.read(DataType.TYPE_STEP_COUNT_DELTA)
					.read(DataType.TYPE_DISTANCE_DELTA)
					.read(DataType.TYPE_CALORIES_EXPENDED)
					.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
					.build();

			// Blocks this background thread for at most one minute. Distance and calories are
			// requested too, but only the step data set is read below.
			DataReadResult dataReadResult = Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);
			DataSet dataSet = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
			//StepCalculate Entity내 기기명 변수없지만 아래코드에서 식별자로 불필요한 애플리케이션 배제
			//ParaData -> public static boolean isBugList(String name)
			ArrayList<StepCalculate> historyList = new ArrayList<StepCalculate>();
			StepCalculate temp_sc = null;
			// Days are built from runs of consecutive points. While a point falls on the same
			// local day as temp_sc, its value is added; otherwise temp_sc is stored and a new day
			// starts. Points of 300 and 200 on the 8th, then 50 on the 9th, give two rows of 500
			// and 50, so points must arrive in time order for one day to stay one row.
			for (DataPoint dp : dataSet.getDataPoints()) {
				for(Field field : dp.getDataType().getFields()) {
					int value = dp.getValue(field).asInt();
					// Manually entered steps are skipped, so only recorded counts are summed.
					if(dp.getOriginalDataSource().getStreamName().contains("user_input"))
						continue;
					Date date = new Date();
					date.setTime(dp.getStartTime(TimeUnit.MILLISECONDS));
					if(dp.getOriginalDataSource().getAppPackageName()!=null){
						// Points from apps that ParaData.isBugList matches are skipped; points
						// with no package name are counted without that check.
						if(ParaData.isBugList(dp.getOriginalDataSource().getAppPackageName()))
							continue;
						if (temp_sc == null) {
							temp_sc = new StepCalculate();
							temp_sc.date=date;
							temp_sc.device_step = value;
						} else {
							if(gmt_tool.isSameDayLocOnly(temp_sc.date, date)){
								temp_sc.device_step+=value;
							}else{
								historyList.add(temp_sc);
								temp_sc = new StepCalculate();
								temp_sc.date=date;
								temp_sc.device_step = value;
							}
						}
					}else{
						if (temp_sc == null) {
							temp_sc = new StepCalculate();
							temp_sc.date=date;
							temp_sc.device_step = value;
						} else {
							if(gmt_tool.isSameDayLocOnly(temp_sc.date, date)){
								temp_sc.device_step+=value;
							}else{
								historyList.add(temp_sc);
								temp_sc = new StepCalculate();
								temp_sc.date=date;
								temp_sc.device_step = value;
							}
						}
					}
				}
			}
			// The last open day is never added inside the loop, so it is stored here.
			if(temp_sc != null) {
				historyList.add(temp_sc);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ItemAdapter ia = new ItemAdapter();
						ia.SetList(historyList);
						datalist = historyList;
						lv.setAdapter(ia);
						lv.setOnItemClickListener(listener);
						btn_reconnect.setVisibility(View.INVISIBLE);
					}
				});
			}else {
				// When no points remain after filtering, a toast appears along with a reconnect
				// button that starts the revoke flow on Google Fit.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show_info(R.string.label_no_data);
						btn_reconnect.setVisibility(View.VISIBLE);
						btn_reconnect.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(flag == GOOGLE_FIT){
									disconnectGooglefit();
								}
							}
						});
					}
				});
			}
			return null;
		}
	}

	
	/**
	 * Draws the list in reverse, so the last stored entry appears at the top. SetList must be
	 * called before the adapter is attached, because getCount reads the list.
	 */
	class ItemAdapter extends BaseAdapter {
		private Typeface tradeFont;

		private class ViewHolder {
			public TextView tvDate;
			public TextView tvStep;
			public TextView tvUnit;
			public TextView tvCalories;
			public TextView tvDist;
		}

		private ArrayList<StepCalculate> steplist;

		public int getCount() {
			return steplist.size();
		}

		public ItemAdapter() {
		}

		public void SetList(ArrayList steplist){
			this.steplist=steplist;
		}

		/**
		 * Returns the position itself; the click listener reads datalist directly instead.
		 */
		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			if (view == null) {
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.list_history, viewGroup, false);
				holder = new ViewHolder();
				holder.tvCalories= view.findViewById(R.id.kcal);
				holder.tvDate = view.findViewById(R.id.date);
				holder.tvStep = view.findViewById(R.id.step);
				holder.tvUnit = view.findViewById(R.id.unit);
				holder.tvDist = view.findViewById(R.id.dist);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The font is loaded once per adapter and reused for every row.
			if(tradeFont==null)
				tradeFont = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
			holder.tvStep.setTypeface(tradeFont);
			StepCalculate sc = steplist.get(steplist.size() - 1 - i);//要顛倒過來顯示
			holder.tvUnit.setText(R.string.unit_steps);
			// Days above maxstep are drawn in gray instead of the primary color.
			if(sc.device_step > maxstep)
				holder.tvStep.setTextColor(Color.GRAY);
			else
				holder.tvStep.setTextColor(getResources().getColor(R.color.colorPrimary));
			holder.tvStep.setText(sc.device_step+"");
			GMTTransfer gmt_tool = new GMTTransfer();
			// Estimates distance as steps times 7 over 10 and calories as that distance times 35
			// over 1000; 1000 steps give 700 m and 24 kcal after the int cast.
			float dist = sc.device_step*7/10;
			holder.tvDate.setText(gmt_tool.showDatewithyyyymmdd_loc(sc.date));
			holder.tvCalories.setText(((int)(dist*35/1000))+" kcal");
			UnitTrans ut = new UnitTrans();
			holder.tvDist.setText(ut.MeterToKm((int)dist)+" km");
			return view;
		}

	}
	
	
	/**
	 * Applies the same reversal as getView, so position 0 opens the last entry of datalist.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			StepCalculate sc = datalist.get(datalist.size()-1-position);
			toDetail(sc.getDate());
		}
		
	};


	
	/**
	 * Stores that Google Fit is switched on once the client connects.
	 */
	@Override  
    public void onConnected(Bundle bundle) {
		ParamaterHandler.googlefitswitch("1",this);
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	    // Only failures that offer a resolution are handled; any others are ignored.
	    if (connectionResult.hasResolution()) {
	        try{
	        	// This uses request code 1. It reconnects in onActivityResult once the resolution
	        	// has succeeded.
	        	connectionResult.startResolutionForResult(this, 1);
	        }catch(IntentSender.SendIntentException e){
	            
	            e.printStackTrace();
	        }
	    }
	}

	
	
	/**
	 * Opens the detail screen for one day, passing the date as a JSON string in the gson date
	 * pattern, along with the current flag.
	 */
	private void toDetail(Date date){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("date", gson.toJson(date));
		intent.putExtras(bundle);
		intent.putExtra("flag", flag);
		intent.setClass(this, MissionRecordDetailActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Revokes this app's Google access through a default sign-in client, then shows Dialog_sync
	 * whether or not the revoke succeeded, since onComplete runs for both outcomes.
	 */
	private void disconnectGooglefit(){
		FitnessOptions fitnessOptions = FitnessOptions.builder()
				.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ).build();
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
		GoogleSignInClient mClient = GoogleSignIn.getClient(this, gso);
		mClient.revokeAccess()
				.addOnCompleteListener( new OnCompleteListener<Void>(){

					@Override
					public void onComplete(Task<Void> arg0) {
						Log.w("DDD", "TomComplete");
						Dialog_sync();
					}});
	}
	
	/**
	 * Asks what to do after access was revoked: the first button signs in again through
	 * changeGoogleFitAccount, the third stores the Google Fit switch as off, and the second is
	 * hidden.
	 */
	private void Dialog_sync(){
		final Dialog dialog = new Dialog(HistoryActivity.this,R.style.TANCStyle);
		 	   dialog.setContentView(R.layout.dialog_sync);
				    
		 	   Button btn= (Button) dialog.findViewById(R.id.button1);
		 	   Button btn2= (Button) dialog.findViewById(R.id.button2);
		 	   Button btn3= (Button) dialog.findViewById(R.id.button3);
			   btn.setText(R.string.btn_sync);
			   
			   TextView msg = (TextView)dialog.findViewById(R.id.cont);
			   msg.setText(R.string.googlefit_quit_notic);			   
			   btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {    
						changeGoogleFitAccount();
						dialog.cancel();
					}
				});
			   btn3.setText(R.string.nogooglefit);
			   btn3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ParamaterHandler.googlefitswitch("0",getApplicationContext());
						dialog.cancel();
					}
				});
			   btn2.setVisibility(View.INVISIBLE);
			   dialog.show();
		
	}
		    
	
    /**
     * Runs after onCreate and on every return to this screen, so the list for the current source
     * reloads each time, for example after the detail screen or a permission prompt closes.
     */
    @Override
	public void onResume() {
		super.onResume();
		if(flag == GOOGLE_FIT){
			datalist.clear();
			ItemAdapter ia = new ItemAdapter();
			ia.SetList(datalist);
			lv.setAdapter(ia);
			getGooglefitData();
		}
		if(flag == HEALTH_CONNRCT){
			datalist.clear();
			ItemAdapter ia = new ItemAdapter();
			ia.SetList(datalist);
			lv.setAdapter(ia);
			getHealthConnet();
		}


	}
	/**
	 * Request code for the Fit permission prompt; onActivityResult acts only on code 1, so the
	 * reload after this prompt comes from onResume.
	 */
	private static final int REQUEST_OAUTH_REQUEST_CODE = 1001;

	/**
	 * Signs out, then revokes access, then asks for permissions again; each step starts in the
	 * previous step's completion listener, so they run in that order.
	 */
	private void changeGoogleFitAccount() {
		GoogleSignInClient mClient = GoogleSignIn.getClient(this,new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build());

		// 로그아웃
		mClient.signOut().addOnCompleteListener(task -> {
			// 계정 액세스 권한 취소
			mClient.revokeAccess().addOnCompleteListener(task1 -> {
				// 새로 권한 요청
				requestNewGoogleFitAccount();
			});
		});
	}

	/**
	 * Shows the Fit permission prompt for step, distance and calorie read access on the account
	 * tied to those options.
	 */
	private void requestNewGoogleFitAccount() {
		FitnessOptions fitnessOptions = FitnessOptions.builder()
				.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ).build();

		// Fit 권한 요청
		GoogleSignIn.requestPermissions(
				this,  // your activity
				REQUEST_OAUTH_REQUEST_CODE,
				GoogleSignIn.getAccountForExtension(this, fitnessOptions),
				fitnessOptions);
	}

}
