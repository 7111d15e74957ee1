/*
 * Shows the missions that have not yet ended, split into two groups by holder serial number. The
 * group shown depends on the "mission_index" extra. The screen first fetches the server time on a
 * worker thread and parses it into sysDate. That thread then starts a second thread, which fetches
 * the mission list and posts the raw JSON to a Handler on the main thread. The handler parses the
 * missions with Gson, drops expired ones, fills the adapter and a parallel click list in the same
 * order, and shows them. Tapping a row serializes that mission and opens MissionActivity with the
 * server date string.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener4;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NewMissionListActivity extends BaseActivity {

	/**
	 * Server time, set on the worker thread before the mission fetch starts, so the handler can
	 * compare end dates against it.
	 */
	private Date sysDate;
	/**
	 * The unparsed server date, kept so it can be passed on to MissionActivity unchanged.
	 */
	private String sysDate_str;
	private ListView lv;
	/**
	 * Holds the same missions in the same order as the adapter's list, so a clicked row position
	 * indexes it directly.
	 */
	private ArrayList missionList;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
	/**
	 * Selects the group: 0 shows holder 11, any other value shows all other holders.
	 */
	private int MissionIndex = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_only_activity);
		getSupportActionBar().hide();
		findView();
		Actionbar();
		init();
	}

	private void init(){
		Bundle bundle = getIntent().getExtras();
		// getInt returns 0 when the key is absent, so a missing extra selects the holder-11 group.
		MissionIndex = bundle.getInt("mission_index");
		missionList = new ArrayList<Mission>();
		// Only the time request starts here; the mission request is chained from it so sysDate
		// exists before filtering.
		API_getTime();
	}

	private void findView(){


		// RGB_565 uses 2 bytes per pixel instead of 4, and IN_SAMPLE_INT decodes large images at
		// an integer-reduced size.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		// Create global configuration and initialize ImageLoader with this config
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader.init(config);

		RelativeLayout rlbg= (RelativeLayout) findViewById(R.id.rlbg);
		rlbg.setBackgroundColor(Color.WHITE);

		lv = (ListView) findViewById(R.id.listView);
		lv.setOnItemClickListener(listener);
	}

	private void Actionbar(){
		Button btn_back = (Button) findViewById(R.id.btn_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(" ");
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	private void API_getTime(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle d = new Bundle();
				String url = NewMissionListActivity.this.getText(R.string.api_sys_time).toString();
				try {
					String response = HttpUtile.getHtmlByPost(url, "");
					// The pattern must match the server's "date" field and the Gson date format
					// used for missions.
					SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					JSONObject json = new JSONObject(response);
					sysDate_str = json.getString("date");
					java.util.Date date =   sd.parse(sysDate_str);
					sysDate = date;
					// Runs on the time thread and starts another thread; if the time request or
					// parse throws, the mission list is never requested.
					API_GetMissionNew();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void API_GetMissionNew() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle d = new Bundle();
				String url = NewMissionListActivity.this.getText(R.string.api_getallMission).toString();
				try {
					String response = HttpUtile.getHtmlByPost(url, "");
					JSONObject json = new JSONObject(response);
					// org.json returns the text "null" for a JSON null, which the handler checks
					// for.
					String responseBody = json.getString("dataList");
					if (response != null) {
						d.putString("response", responseBody);
						Message msg = new Message();
						msg.setData(d);
						// Delivered on the main thread, where the handler may touch the ListView.
						mHandler_missionNew.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created during field initialization on the main thread, so it is bound to the main looper.
	 */
	private Handler mHandler_missionNew = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String response = data.getString("response");
			// Server sent no list, so nothing is shown.
			if(response.equalsIgnoreCase("null")) {
				return;
			}else {
				try {
					ArrayList listData = new ArrayList();
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					List<Mission> list = gson.fromJson(response, new TypeToken<List<Mission>>() {
					}.getType());
					for (Mission ms : list) {

						// after() is strict, so a mission ending exactly at the server time (for
						// example both 2:00:00) is still listed.
						if(sysDate.after(ms.getEndDate())){
							continue;
						}
						// Index 0 lists only missions of holder 11, any other index lists the rest
						if(MissionIndex==0){
							if(ms.getHolderSerialNo().intValue()==11){
								listData.add(ms);
								missionList.add(ms);
							}
						}else{
							if(ms.getHolderSerialNo().intValue()!=11){
								listData.add(ms);
								missionList.add(ms);
							}
						}
					}

					// A new adapter is built for each response and replaces any earlier one.
					missionAdapter adapter = new missionAdapter();
					adapter.setNowDate(sysDate);
					adapter.setMission(listData);
					lv.setAdapter(adapter);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	};

	private void toMissionActivity(String data,String now_date){
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		bundle.putString("date", now_date);
		i.putExtras(bundle);
		i.setClass(NewMissionListActivity.this,MissionActivity.class);
		startActivity(i);
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			// Valid because listData and missionList receive the same missions in the same loop
			// order.
			Mission mission = (Mission)missionList.get(position);
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			// Same date pattern as the parser, so MissionActivity can read the dates back.
			String data= gson.toJson(mission);
			toMissionActivity(data,sysDate_str);
		}
	};

	/**
	 * Binds the filtered missions to list_mission rows, reusing recycled rows through a tagged
	 * ViewHolder.
	 */
	class missionAdapter extends BaseAdapter {
		private ArrayList mission;
		private Date NowDate;
		private class ViewHolder{
			public TextView name,count,date;
			public ImageView image;
		}
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener4();


		public void setMission(ArrayList data) {
			this.mission = data;
		}
		public void setImg(HashMap data) {

		}

		public void setNowDate(Date date) {
			this.NowDate = date;
		}

		@Override
		public int getCount() {
			return mission.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the mission; the click listener reads missionList
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewhload = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.list_mission, parent, false);
				viewhload = new ViewHolder();
				viewhload.name = (TextView) convertView.findViewById(R.id.text);
				viewhload.count = (TextView) convertView.findViewById(R.id.count);
				viewhload.date = (TextView)convertView.findViewById(R.id.text2);
				viewhload.image = (ImageView)convertView.findViewById(R.id.image);

				// Sizing runs only when a row is inflated, since recycled rows keep their layout.
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenWidth = metrics.widthPixels;
				ViewGroup.LayoutParams params = viewhload.image.getLayoutParams();
				params.width = screenWidth;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				viewhload.image.setLayoutParams(params);
				viewhload.image.setMaxWidth(screenWidth);
				// The height cap is 37% of the screen width: for 1080 px this is 399.6, truncated
				// to 399.
				viewhload.image.setMaxHeight((int) (screenWidth*0.37));
				convertView.setTag(viewhload);
			}else{
				viewhload = (ViewHolder) convertView.getTag();
			}
			Mission m = (Mission) mission.get(position);
			viewhload.count.setText(NewMissionListActivity.this.getText(R.string.label_joins).toString()+" : "+m.getCount());
			viewhload.name.setText(m.getMissionName());
			viewhload.date.setText(m.showStarttoEnd());
			// Loads asynchronously with the shared options; the listener handles the first-display
			// effect.
			imageLoader.displayImage(m.getMissionImageUrl(), viewhload.image, options,animateFirstListener);

			return convertView;
		}


	}
}
