/*
 * Shows the members of one mission group as a list of name, avatar and a whole-minute figure, and
 * opens a member's profile on tap. The screen starts with findview, then init reads the mission
 * and group JSON from the intent extras and asks the data service for the group's mission entries.
 * Handler_missionInfoList parses those entries and collects their account serial numbers.
 * API_GetAccount then fetches the matching accounts on a worker thread and passes them to the
 * accountlist handler, which builds the adapter. The shared fields arrayList and account_List are
 * filled in that fixed order, so the list only appears after both replies parse.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionGroupinfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.ProfileActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissionInfoActivityjoggingv2GroupDetail extends BaseActivity {

	/**
	 * Parsed from the "data" extra; only its mission number is used, to pick the group's entries.
	 */
	private MyMissionInfo myMissionInfo;
	ListView lv;
	private MissioninfoDataService missioninfoDataService = new MissioninfoDataService();
	/**
	 * Shared by init and both handlers, so every reply is read with this date pattern.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_only_activity);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		findview();
		init();
	}

	/**
	 * Expects the intent to carry both "data" and "grouping" as JSON strings; the group gives the
	 * title and the group number for the request.
	 */
	private void init() {

		Bundle bundle = getIntent().getExtras();
		String data = bundle.getString("data");
		String grouping = bundle.getString("grouping");

		MissionGroupinfo mdg = gson.fromJson(grouping, MissionGroupinfo.class);

		myMissionInfo = gson.fromJson(data, MyMissionInfo.class);

		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(mdg.GroupName);

		// Starts the request chain; the reply comes back to Handler_missionInfoList.
		missioninfoDataService.API_GetGroupMissionInfoList(myMissionInfo.getMissionNo(), mdg.GroupNo, this, Handler_missionInfoList);
	}

	private void findview() {
		// A missing or failing image URI shows pic_nobody_v1. RGB_565 stores two bytes per pixel
		// instead of four, which roughly halves bitmap memory.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_nobody_v1).showImageOnFail(R.drawable.pic_nobody_v1)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory().cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader.init(config);

		lv = (ListView) findViewById(R.id.listView);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lv.setCacheColorHint(Color.TRANSPARENT);
		// With clipping off, rows scroll through the 5 px top and bottom padding instead of being
		// cut at it.
		lv.setClipToPadding(false);
		lv.setPadding(0, 5, 0, 5);

		Button back = (Button) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs the POST on a new thread because Android forbids network calls on the main thread. The
	 * accountlist handler was created on the UI thread, so the reply is handled there.
	 */
	private void API_GetAccount(final List<Integer> serialNoList) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle msgData = new Bundle();
				String URL = MissionInfoActivityjoggingv2GroupDetail.this.getText(R.string.api_getAccountlistby_serialno).toString();

				HashMap<String, Object> tmpMap = new HashMap<String, Object>();
				// The request body becomes {"serialNoList":[...]} with the serial numbers in list
				// order.
				tmpMap.put("serialNoList", serialNoList);

				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

				String paramas = gson.toJson(tmpMap);
				try {
					String json = HttpUtile.getHtmlByPost(URL, paramas);
					JSONObject jsonObject = new JSONObject(json);
					// Only the "dataList" field of the reply is forwarded. Any exception here
					// sends "null", so the list stays empty.
					String dataList = jsonObject.getString("dataList");
					if (json != null)
						msgData.putString("response", dataList);
					else
						msgData.putString("response", "null");

					Message msg = new Message();
					msg.setData(msgData);
					accountlist.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					msgData.putString("response", "null");
					Message msg = new Message();
					msg.setData(msgData);
					accountlist.sendMessage(msg);
				}
			}
		}).start();
	}

	private ArrayList<MissionInfo> arrayList ;
	/**
	 * Each reply replaces arrayList. serialNoList keeps the same order as the entries and keeps
	 * duplicates, one per entry.
	 */
	private Handler Handler_missionInfoList = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			if (response.equalsIgnoreCase("null"))
				return;
			try {
				List<Integer> serialNoList = new ArrayList<Integer>();
				arrayList = new ArrayList<MissionInfo>();

				new GMTTransfer();
				TypeToken<List<MissionInfo>> token = new TypeToken<List<MissionInfo>>() {
				};
				List<MissionInfo> tmp_list = gson.fromJson(response, token.getType());
				for (MissionInfo tmp : tmp_list) {
					serialNoList.add(tmp.getId().getAccountSerialNo());
					arrayList.add(tmp);
				}

				// The account request starts only after arrayList is complete, because the
				// accountlist handler hands that list to the adapter.
				API_GetAccount(serialNoList);

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	};

	private HashMap<Integer, Account> account_List;
	/**
	 * Maps serial number to account. If a serial number comes back twice, the later account
	 * replaces the earlier one. A "null" reply or a parse error leaves the list without an
	 * adapter.
	 */
	private Handler accountlist = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			if (response.equalsIgnoreCase("null"))
				return;
			try {
				account_List = new HashMap<Integer, Account>();
				TypeToken<List<Account>> token = new TypeToken<List<Account>>() {
				};
				List<Account> tmp_list = gson.fromJson(response, token.getType());
				for (Account tmp : tmp_list) {
					account_List.put(tmp.getSerialNo(), tmp);
				}

				// The adapter gets the same list and map objects as the fields, so positions here
				// match indexes in arrayList.
				ItemAdapter adapter = new ItemAdapter();
				adapter.setMissionListA(arrayList);
				adapter.setAccount(account_List);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(listener);

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The list position is used directly as the arrayList index, which works because the
			// adapter shows that same list in order.
			MissionInfo missionInfo = arrayList.get(position);

			Account user = account_List.get(missionInfo.getId().getAccountSerialNo());

			// The account is sent to the profile screen as JSON, not as an object.
			toProfile(new Gson().toJson(user));
		}
	};

	/**
	 * Holds the mission entries and the serial-to-account map given by the setters. Both must be
	 * set before the list asks for rows.
	 */
	class ItemAdapter extends BaseAdapter {
		private ArrayList datalist;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

		@Override
		public int getCount() {

			return datalist.size();
		}

		public void setMissionListA(ArrayList ma) {
			this.datalist = ma;
		}

		public void setAccount(HashMap ma) {
			this.accountlist = ma;
		}

		@Override
		public Object getItem(int position) {

			// The position itself is returned as the item; the click listener reads arrayList
			// instead.
			return position;
		}

		private HashMap<Integer, Account> accountlist;

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Row views are inflated and looked up only once; recycled rows reuse the holder
			// stored in the view's tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_mission_rank_v2, parent, false);
				holder = new ViewHolder();

				holder.pic = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.dist);
				holder.dist = (TextView) convertView.findViewById(R.id.dist_1);
				holder.unit = (TextView) convertView.findViewById(R.id.unit);
				holder.rank = (TextView) convertView.findViewById(R.id.rank);
				holder.team = (TextView) convertView.findViewById(R.id.team);
				View card11 = convertView.findViewById(R.id.card);
				if (card11 != null) {
					// Sets a 14 dp left padding in pixels, for example 14 × 2.0 density = 28 px,
					// and keeps the other three sides.
					card11.setPadding((int) (14 * getResources().getDisplayMetrics().density), card11.getPaddingTop(), card11.getPaddingRight(),
							card11.getPaddingBottom());

				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.rank.setVisibility(View.GONE);

			final MissionInfo mi = (MissionInfo) datalist.get(position);
			// The row's account is found through the entry's account serial number, the same key
			// the accountlist handler used to build the map.
			Account user = accountlist.get(mi.getId().getAccountSerialNo());

			holder.name.setText(user.getName());
			// "#,###" groups thousands with no decimals. For example, 75000 / 60 = 1250 is shown
			// as "1,250". Integer division drops the remainder, so 119 shows as 1.
			DecimalFormat formater = new DecimalFormat("#,###");
			new UnitTrans();
			// distance holds seconds here; shown as whole minutes
			String distAndmin = formater.format(mi.getDistance().intValue() / 60);
			holder.team.setVisibility(View.GONE);
			holder.dist.setText(distAndmin);
			holder.dist.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
			holder.unit.setText("min");
			holder.unit.setVisibility(View.VISIBLE);

			// A null or empty image URL falls back to the placeholder in options, and the listener
			// animates the first display.
			imageLoader.displayImage(user.getImage(), holder.pic, options, animateFirstListener);

			return convertView;
		}

		private class ViewHolder {
			public TextView name;
			public TextView dist;
			public TextView unit;
			public ImageView pic;
			public TextView rank;
			public TextView team;
		}
	}

	/**
	 * Opens ProfileActivity with the account JSON under the "data" key.
	 */
	private void toProfile(String object) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", object);
		intent.putExtras(bundle);
		intent.setClass(this, ProfileActivity.class);
		startActivity(intent);

	}
}
