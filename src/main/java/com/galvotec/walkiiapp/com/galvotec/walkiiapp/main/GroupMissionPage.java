/*
 * Lists the missions of a vendor passed in as JSON, marking those whose end date is before sysDate
 * with a cover image. onCreate sets up views and the shared image loader, decodes the vendor, sets
 * an initial sysDate, and starts a worker thread that posts the vendor number. The returned
 * mission list reaches mHandler_missionNew on the main thread, which keeps up to 30 missions
 * flagged by getselfList and hands them to missionAdapter. Tapping a row looks the mission up in
 * missionList. If it has not ended by the device clock, the row opens MissionActivity with the
 * mission JSON and sysDate_str.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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

import androidx.appcompat.app.AppCompatActivity;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener4;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GroupMissionPage extends AppCompatActivity {
	private ListView lv ;
	/**
	 * Missions kept by the handler, looked up by the click listener using the tapped row position.
	 */
	private ArrayList missionList ;
	private Vendor vendor ;
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	private NewsListActivity.news_Adapter newAdapter;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Reference time for the ended-mission cover; set in init and replaced by API_getTime when
	 * that runs.
	 */
	private Date sysDate;
	/**
	 * Set only by API_getTime; passed on to MissionActivity as the "date" extra.
	 */
	private String sysDate_str;
	DisplayImageOptions options;
	private TextView tvIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_only_activity);
		getSupportActionBar().hide();
		findview();
		Actionbar() ;
		// findview runs before init because the handler started by init writes to lv and tvIndex
		// and uses options.
		init() ;
	}

	private void Actionbar() {
		Button btnBack = (Button)findViewById(R.id.btn_back);
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(" ");
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init() {
		// The "data" extra must hold a Vendor as JSON; the vendor number from it is used by the
		// mission request.
		String json = this.getIntent().getExtras().getString("data");
		this.vendor = gson.fromJson(json, Vendor.class);

		missionList = new ArrayList();
		GMTTransfer st = new GMTTransfer();
		sysDate = st.setGMTdate(0);
		API_GetMissionNew();
	}

	private void findview() {
		tvIndex = (TextView)findViewById(R.id.tvIndex);
		RelativeLayout rl_bg = (RelativeLayout)findViewById(R.id.rlbg);
		rl_bg.setBackgroundColor(Color.WHITE);
		// No placeholder images here; RGB_565 and in-sample scaling reduce bitmap memory, with
		// memory and disc caching.
		options = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		// Configures the shared ImageLoader singleton with these defaults and first-in-first-out
		// loading.
		imageLoader.init(config);
		lv = (ListView)findViewById(R.id.listView);
		lv.setOnItemClickListener(listener);
	}
	
	/**
	 * Fetches server time, parses its "date" field with the same pattern as the Gson date format,
	 * stores it as sysDate and sysDate_str, then loads the missions so the list is drawn against
	 * that time.
	 */
	private void API_getTime() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String api = getText(R.string.api_sys_time).toString();
				try {
					String jsonString = HttpUtile.getHtmlByPost(api, "");
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					JSONObject json = new JSONObject(jsonString) ;
					sysDate_str = json.getString("date");
					Date date = df.parse(sysDate_str);
					sysDate = date;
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
				Bundle bundle = new Bundle();
				String api = getText(R.string.api_getmissionby_holderaccount).toString();
				HashMap params = new HashMap();
				params.put("holderSerialNo", vendor.getVendorNo());
				Gson gson = new Gson();
				String parmString = gson.toJson(params);
				try {
 					String jsonString = HttpUtile.getHtmlByPost(api,parmString);
 					JSONObject json = new JSONObject(jsonString);
 					// Only the dataList JSON text is forwarded; if the request or parse fails,
 					// nothing is posted and the list stays empty.
 					jsonString = json.getString("dataList");
 					if (jsonString != null) {
 						bundle.putString("response", jsonString);
 						Message message = new Message();
 						message.setData(bundle);
 						mHandler_missionNew.sendMessage(message);
 					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread, so the adapter and label can be set here.
	 */
	private Handler mHandler_missionNew = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String jsonString = msg.getData().getString("response");
			// A response of the text null leaves the list and label unchanged.
			if (jsonString.equalsIgnoreCase("null")){

			} else {
				try {
					ArrayList nlist = new ArrayList();
					int i = 0;
					TypeToken<List<Mission>> token = new TypeToken<List<Mission>>() {};
					List<Mission> mlist;
					mlist = (List<Mission>) gson.fromJson(jsonString, token.getType());
					// show at most 30 of the group's own missions
					for (Mission m : mlist) {
						// Once 30 are kept the loop still runs but adds nothing; for example, 40
						// self missions yield the first 30 in response order.
						if (nlist.size() < 30) {
							if(m.getselfList()==true){
								nlist.add(m);
								// missionList gets the same missions as the adapter, so row
								// positions line up with list indexes.
								missionList.add(m);
								i++ ;
							}
						}
					}
					if (i == 0){
						tvIndex.setText(R.string.label_no_new_mission);
					}
					// A new adapter per message replaces the previous one on the ListView.
					missionAdapter newAdapter = new missionAdapter();
					newAdapter.setNowDate(sysDate);
					newAdapter.setMission(nlist);
					lv.setAdapter(newAdapter);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	};


	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Mission m = (Mission) missionList.get(position);
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			Date date = new Date();
        	// Compares against the device clock; taps on missions whose end date has passed do
        	// nothing.
        	if(date.after(m.getEndDate())){
        	} else {
			String json = gson.toJson(m);
			toMissionActivity(json, sysDate_str);
        	}
		}
	};
	
	/**
	 * Adapter over the kept missions; setMission must be called before the list asks for getCount.
	 */
	class missionAdapter extends BaseAdapter {
		
		private ArrayList mission;
		private Date NowDate;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener4();

		public void setMission(ArrayList mission) {
			this.mission = mission;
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
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Only new rows are sized: image and cover span the screen width and are capped at
			// 0.37 of it, so a 1080-pixel-wide screen gives a maximum height of 399.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_mission, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.text);
				viewHolder.count = (TextView) convertView.findViewById(R.id.count);
				viewHolder.date = (TextView) convertView.findViewById(R.id.text2);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
				viewHolder.cover = (ImageView)convertView.findViewById(R.id.cover);
				viewHolder.tvOver = (TextView)convertView.findViewById(R.id.tvover);
				DisplayMetrics dm = new DisplayMetrics(); 
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				ViewGroup.LayoutParams params = viewHolder.image.getLayoutParams();
				params.width = width;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				viewHolder.image.setLayoutParams(params);
				viewHolder.cover.setLayoutParams(params);
				viewHolder.image.setMaxWidth(width);
				int maxheight = (int) (width * 0.37);
				viewHolder.image.setMaxHeight(maxheight);
				viewHolder.cover.setMaxWidth(width);
				viewHolder.cover.setMaxHeight(maxheight);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Mission m = (Mission) mission.get(position);
			viewHolder.count.setText(getText(R.string.label_joins).toString() + ": " + m.getCount());
			viewHolder.tvOver.setText(R.string.index_over);
			// Uses the activity's sysDate; missions that ended before it show the cover, and
			// tvOver is hidden in both branches.
			if(sysDate.after(m.getEndDate())){
				viewHolder.cover.setVisibility(View.VISIBLE);
				viewHolder.tvOver.setVisibility(View.GONE);
			} else {
				viewHolder.cover.setVisibility(View.GONE);
				viewHolder.tvOver.setVisibility(View.GONE);
			}
			
			viewHolder.name.setText(m.getMissionName());
			viewHolder.date.setText(m.showStarttoEnd());
			imageLoader.displayImage(m.getMissionImageUrl(), viewHolder.image, options, animateFirstListener);
			// The same fixed image is loaded into every row's cover view.
			imageLoader.displayImage("https://"+"i.imgur.com"+"/l9MlajN.png", viewHolder.cover, options, animateFirstListener);
			return convertView;
		}


		public void setImg(HashMap hm) {
		}

		private class ViewHolder {
			public TextView name;
			public TextView count;
			public TextView date ;
			public ImageView image ;
			public ImageView cover;
			public TextView tvOver;
		}
	}

	/**
	 * Starts MissionActivity with the mission JSON as "data" and the server time text as "date".
	 */
	private void toMissionActivity(String data, String sysDate_str) {
		Intent intent = new Intent() ;
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		bundle.putString("date", sysDate_str);
		intent.putExtras(bundle);
		intent.setClass(GroupMissionPage.this, MissionActivity.class);
		startActivity(intent);
	}
}
