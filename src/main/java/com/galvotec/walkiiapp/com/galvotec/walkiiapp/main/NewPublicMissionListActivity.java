/*
 * Fetches the public mission list on a worker thread and hands the raw dataList text to a
 * main-thread Handler. The Handler filters out ended missions into missionList, which both the
 * adapter and the item-click listener index by list position. A tap serialises the chosen Mission
 * with the same Gson and passes it to MissionActivity as the "data" extra. The list is fetched
 * once per onCreate, and an error or an empty result shows tv_empty instead.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The public missions the home page's public-mission button leads to: the server's public list
 * without the missions that have ended; tapping one opens MissionActivity to read and join it.
 */
public class NewPublicMissionListActivity extends BaseActivity {

	/**
	 * Dates are read from the server list and written into the "data" extra in this one format.
	 */
	private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	private ListView lv;
	private TextView tvEmpty;
	/**
	 * Only the handler changes this list, and it runs on the main thread, as do the adapter and
	 * the listener that read it.
	 */
	private ArrayList<Mission> missionList = new ArrayList<Mission>();
	private Date nowDate;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_public_mission_list);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		findView();
		API_GetPublicMission();
	}

	private void findView() {
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		// The loader is a shared singleton; it keeps the first configuration it was given.
		if (!imageLoader.isInited()) {
			imageLoader.init(new ImageLoaderConfiguration.Builder(this)
					.defaultDisplayImageOptions(options)
					.build());
		}

		Button btnBack = (Button) findViewById(R.id.btn_back);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.title_public_missions);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvEmpty = (TextView) findViewById(R.id.tv_empty);
		lv = (ListView) findViewById(R.id.listView);
		lv.setOnItemClickListener(listener);
	}

	/**
	 * Runs off the main thread. A network or JSON error sends "null", which shows the empty text.
	 */
	private void API_GetPublicMission() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// "null" is the failure marker the handler checks for; it stays if the request,
				// the reply's JSON or its dataList field fails.
				String response = "null";
				try {
					String api = getText(R.string.getPublicMissionList).toString();
					response = new JSONObject(HttpUtile.getHtmlByPost(api, "")).getString("dataList");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Bundle data = new Bundle();
				data.putString("response", response);
				Message message = new Message();
				message.setData(data);
				// The handler was created with the activity on the main thread, so the reply is
				// processed there and can touch the views.
				mHandler_publicMission.sendMessage(message);
			}
		}).start();
	}

	private Handler mHandler_publicMission = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			// Cleared first so each reply replaces the list rather than appending to it.
			missionList.clear();
			// One reference time for the whole reply, so every mission is judged against the same
			// moment.
			nowDate = GMTTransfer.setGMTdate(0);
			if (!response.equalsIgnoreCase("null")) {
				try {
					List<Mission> list = gson.fromJson(response, new TypeToken<List<Mission>>() {
					}.getType());
					for (Mission mission : list) {
						// Ended missions cannot be joined any more, so they are not offered.
						if (!mission.isEnd(nowDate)) {
							missionList.add(mission);
						}
					}
				} catch (Exception e) {
					// An error partway through the loop keeps the missions already added; a
					// malformed list adds none and so shows the empty text.
					System.out.println(e.getMessage());
				}
			}
			tvEmpty.setVisibility(missionList.isEmpty() ? View.VISIBLE : View.GONE);
			// A new adapter for each reply makes the ListView rebuild from the refilled
			// missionList.
			lv.setAdapter(new missionAdapter());
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// position indexes missionList directly because the adapter shows it in the same
			// order, one row per mission.
			bundle.putString("data", gson.toJson(missionList.get(position)));
			intent.putExtras(bundle);
			intent.setClass(NewPublicMissionListActivity.this, MissionActivity.class);
			startActivity(intent);
		}
	};

	class missionAdapter extends BaseAdapter {
		private class ViewHolder {
			public TextView name, count, date;
			public ImageView image;
		}

		@Override
		public int getCount() {
			return missionList.size();
		}

		@Override
		public Object getItem(int position) {
			return missionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a row is inflated and its views are looked up only once, then
			// reused through the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_mission, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.text);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.date = (TextView) convertView.findViewById(R.id.text2);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Mission m = missionList.get(position);
			// A mission without a join count shows 0.
			int count = m.getCount() == null ? 0 : m.getCount();
			holder.count.setText(getText(R.string.label_joins).toString() + " : " + count);
			holder.name.setText(m.getMissionName());
			holder.date.setText(m.showStarttoEnd());
			// Loads asynchronously with the memory and disc caching options built in findView.
			imageLoader.displayImage(m.getMissionImageUrl(), holder.image, options);
			return convertView;
		}
	}
}
