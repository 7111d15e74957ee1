/*
 * Shows the signed-in user's missions as cards and opens a detail screen for the one tapped.
 * onCreate reads "msid" into missionNo, which selects the mode. On each onResume, mode 1 fetches
 * all of the user's missions. Any other value first expands missionNo through a code-mapping
 * request into a list of related mission numbers, then fetches those. Both fetches run on worker
 * threads and post the raw "dataList" JSON to handler_my_mission_list, which parses, filters,
 * sorts and binds it into Mission_Adapter. The handler, the click listeners, the pin dialog and
 * the adapter all share the MyMissionlist object.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBMI_PICPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoStepActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MissioninfoActivityWebMission;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyMissionListActivity extends BaseActivity {

	private ListView listView;

	/**
	 * 10000 means no saved scroll position; a tap stores the first visible row here, and the
	 * handler scrolls back to it after the next reload.
	 */
	private int item = 10000;
	
	private int screen_w;
	/**
	 * 0 for screens narrower than 1200 px and 3 otherwise, as set in init.
	 */
	private int textScale = 0;
	private TextView tvIndex;
	/**
	 * Comes from the "msid" extra; 1 selects the full list with pinning, and any other value is
	 * treated as a mission number to expand through the code mapping.
	 */
	private int missionNo = 0;
	
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Mission dates in server JSON are parsed with this pattern, e.g. "2020-01-31 08:00:00".
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	
	private Mission_Adapter adapter = new Mission_Adapter();

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// position indexes MyMissionlist directly, because getItem returns only the position
			// and not the mission.
			MyMissionInfo m = (MyMissionInfo) MyMissionlist.get(position);
					
			Gson gs = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			// This JSON string is what the detail activity receives in its "data" extra; md is
			// parsed back from it and is the object the type checks run on.
			String json = gs.toJson(m);

			item = listView.getFirstVisiblePosition();

			MyMissionInfo md = gs.fromJson(json, MyMissionInfo.class);
			// Missions whose type is not an open type ignore taps.
			if (md.isOpenType(md.getType())) {
				toMyMissionActivity(json,position, md);
			}
		}
	};
	
	/**
	 * The same object is handed to the adapter, so sorting it in place and calling
	 * notifyDataSetChanged reorders the visible rows.
	 */
	private ArrayList MyMissionlist;
	@SuppressLint("HandlerLeak")
	private Handler handler_my_mission_list = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String str_json = b.getString("response");

			// org.json's getString returns the text "null" when "dataList" holds JSON null, which
			// is taken to mean there are no missions.
			if ( str_json.equalsIgnoreCase("null") )
			{
				tvIndex.setText(R.string.label_no_mission);
			}
			else
			{
				try {
					
					MyMissionlist = new ArrayList();
					Type listtype = new TypeToken<List<MyMissionInfo>>(){}.getType();
	
					List<MyMissionInfo> objList =  gson.fromJson(str_json, listtype);
					
					// Sorts by priority, highest first; e.g. priorities 3, 7, 5 become 7, 5, 3.
					// Ties keep server order because Collections.sort is stable.
					Collections.sort(objList, new Comparator<MyMissionInfo>() {
						@Override
						public int compare(MyMissionInfo left, MyMissionInfo right) {
							return left.getPriority() > right.getPriority() ? -1 :  
	                    	   (left.getPriority() < right.getPriority() ? 1 : 0);  
						}
					});
					
					int count=0;
					// Mode 1 keeps every open-type mission; other modes keep only those whose
					// getSelfList() is true.
					for (MyMissionInfo mm : objList) {
						if (mm.isOpenType(mm.getType())) {
							if (missionNo == 1 )
							{
								MyMissionlist.add(mm);
								count++;
							}
							else if (mm.getSelfList())
							{
								MyMissionlist.add(mm);
								count++;
							}
						}
					}
					
					// Mode 1 re-sorts with the pin and ended rules on top of the priority order.
					if (missionNo == 1 )
					{
						sortMyMissionList(MyMissionlist);
					}
					
					// count equals the list size, so the empty label appears while an empty
					// adapter is still bound.
					if (count == 0) {
						tvIndex.setText(R.string.label_no_mission);
					}

					adapter = new Mission_Adapter();
					adapter.setList(MyMissionlist);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(listener);
					listView.setOnItemLongClickListener(longClickListener);

					if (item != 10000)
						listView.setSelection(item);

				} catch (Exception ex) {
					// Any parse or binding exception is printed and the remaining binding steps
					// are skipped.
					System.out.println(ex.getMessage());
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Pinning exists only in mode 1; returning false leaves the long press unconsumed.
			if (missionNo != 1)
				return false;
			
			MyMissionInfo mUserMission = (MyMissionInfo) MyMissionlist.get(position);
			Dialog_pinMission(mUserMission);
			return true;
		}
	};

	private List<Integer> missionNolist = new ArrayList<Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_only_activity);
		this.findViewById(R.id.rlbg).setBackgroundColor(Color.parseColor("#F5F5F5"));
		
		getSupportActionBar().hide();
		
		// Requires the launching intent to carry extras; a missing "msid" yields 0.
		missionNo = this.getIntent().getExtras().getInt("msid");
		LogcatInfo.logInfo("missionNo=" + missionNo, MyMissionListActivity.class);
		
		// findview must run first: it builds options and initializes imageLoader, which getView
		// uses.
		findview();
		Actionbar();
		init();
	}
	
	private void init() {
		if (screen_w < 800)
			textScale = 0;
		else if (screen_w < 1200)
			textScale = 0;
		else if (screen_w < 1500)
			textScale = 3;
		else
			textScale = 3;
	}

	private void findview() {
		tvIndex = this.findViewById(R.id.tvIndex);
		listView = this.findViewById(R.id.listView);
		// 8 dp of top padding, e.g. 16 px at density 2.0; with clipping off, rows scroll through
		// the padded area.
		float density = getResources().getDisplayMetrics().density;
		int paddingTop = (int) (8 * density);
		listView.setPadding(0, paddingTop, 0, 0);
		listView.setClipToPadding(false);
		
		// Empty or failed image URIs show noimg. RGB_565 uses 2 bytes per pixel, and images are
		// cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.noimg)
				.showImageOnFail(R.drawable.noimg).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
				.cacheOnDisc().build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader.init(config);
	}

	private void Actionbar() {
		Button btn_back = (Button) this.findViewById(R.id.btn_back);
		TextView tvMiddleTitle = (TextView) this.findViewById(R.id.tv_title);
		tvMiddleTitle.setText(R.string.title_myplan);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyMissionListActivity.this.finish();
			}
		});
	}

	/**
	 * Network calls run off the main thread; the body is JSON holding only accountSerialNo, and
	 * the result goes to the handler as "response".
	 */
	private void API_GetMyMissionList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				String url = getText(R.string.api_getMyMissionList).toString();
				HashMap map =  new HashMap();
				map.put("accountSerialNo", UserDataHandler.getAccountData(getApplicationContext()).getSerialNo());

				String m = new Gson().toJson(map);
				try {
					String response = HttpUtile.getHtmlByPost(url, m);
	                JSONObject jso = new JSONObject(response);
					
					// A missing "dataList" key throws, the catch prints it, and no message is
					// sent.
					String dataList = jso.getString("dataList");
					
					if (response != null) {
						b.putString("response", dataList);
						Message msg = new Message();
						msg.setData(b);
						handler_my_mission_list.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void Dialog_pinMission(MyMissionInfo mission) {
		final Dialog dialog = new Dialog(MyMissionListActivity.this,
				R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_select_tool2);

		Button buttonPos = (Button) dialog.findViewById(R.id.button1);
		Button buttonNagi = (Button) dialog.findViewById(R.id.button2);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.msg);

		// Captured when the dialog opens, this decides whether confirm clears or sets the pin.
		final boolean isPinned = PinnedMissionUtil.isPinned(getApplicationContext(),
				mission.getMissionNo());
		tvTitle.setText(isPinned ? R.string.label_unpin_mission
				: R.string.label_pin_mission);
		tvMsg.setVisibility(View.GONE);

		// button1 cancels and button2 confirms, despite their field names.
		buttonPos.setText(R.string.btn_cancel);
		buttonNagi.setText(R.string.btn_confirm);

		buttonPos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		buttonNagi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store holds one mission number, as getPinnedMissionNo returns a single int,
				// so pinning another mission replaces the earlier pin.
				if (isPinned)
					PinnedMissionUtil.clearPinnedMissionNo(getApplicationContext());
				else
					PinnedMissionUtil.setPinnedMissionNo(getApplicationContext(),
							mission.getMissionNo());

				// Re-sorts in place and refreshes, so the pinned row moves and getView redraws
				// every pin icon.
				sortMyMissionList(MyMissionlist);
				adapter.notifyDataSetChanged();
				dialog.cancel();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * For example, with mission 12 pinned: A (no 12, ended), B (active, priority 9), C (active,
	 * priority 3) and D (status 2) sort to A, B, C, D, because the pin outranks the ended state.
	 */
	private void sortMyMissionList(ArrayList list) {
		final int pinnedNo = PinnedMissionUtil.getPinnedMissionNo(getApplicationContext());

		final Date sysdate = new Date();

		// pinned first, then unfinished before finished, then by priority descending
		Collections.sort(list, new Comparator<MyMissionInfo>() {
			@Override
			public int compare(MyMissionInfo left, MyMissionInfo right) {
				boolean leftPinned = left.getMissionNo() == pinnedNo;
				boolean rightPinned = right.getMissionNo() == pinnedNo;
				if (leftPinned != rightPinned) {
					return leftPinned ? -1 : 1;
				}

				boolean leftEnded = left.getStatus() == 2 || left.isEnd(sysdate);
				boolean rightEnded = right.getStatus() == 2 || right.isEnd(sysdate);
				if (leftEnded != rightEnded) {
					return leftEnded ? 1 : -1;
				}

				return left.getPriority() > right.getPriority() ? -1
						: (left.getPriority() < right.getPriority() ? 1 : 0);
			}
		});
	}

	/**
	 * Picks the target screen in order: an activity registered for the type in Mission, then the
	 * BMI page for types 67 and 53, then the step screen for open types, else the web mission
	 * screen. The mission JSON and its list position go along as extras.
	 */
	private void toMyMissionActivity(String json, int position, MyMissionInfo mm) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", json);
		bundle.putInt("position", position);
		intent.putExtras(bundle);
		

		if (Mission.getMissionActivity(mm.getType()) != null) {
			intent.setClass(this, Mission.getMissionActivity(mm.getType()));
		}
		else if (mm.getType() == 67
				||mm.getType() == 53)
		{
			intent.setClass(this,MissioninfoActivityBMI_PICPage.class);
		}
		else if(MyMissionInfo.isOpenTypeOf(mm.getType())){
			intent.setClass(this, MissioninfoStepActivity.class);
		}
		else {
			intent.setClass(this, MissioninfoActivityWebMission.class);
		}

		startActivity(intent);
	}

	/**
	 * On request code 0 with RESULT_OK, the returned "data" mission's calories, distance, stage
	 * and duration are copied into the row at the returned "position", and the list is redrawn.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				Bundle b = intent.getExtras();
				int position = b.getInt("position");
				String Menu_data = b.getString("data");
				MissionInfo mi = new Gson().fromJson(Menu_data, MissionInfo.class);
				adapter.setDataStatus(position,mi);
				adapter.updateInfo(position);
				adapter.notifyDataSetChanged();
				
			}
		}
	}

	class Mission_Adapter extends BaseAdapter {
		private ArrayList<MyMissionInfo> list;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public Mission_Adapter() {
		}
		
		/**
		 * Mutates the stored mission in place; position must be a valid index into list.
		 */
		public void setDataStatus(int position, MissionInfo mi) {
			MyMissionInfo mc = list.get(position);
			mc.setCalorie(mi.getCalories());
			mc.setDistance(mi.getDistance());
			mc.setStage(mi.getStage());
			mc.setDuration(mi.getDuration());
			list.set(position, mc);
		}
		
		
		/**
		 * Keeps the caller's list itself, so later sorts of MyMissionlist reorder the adapter too.
		 */
		public void setList(ArrayList list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();

		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the mission; the listeners read MyMissionlist
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public TextView tvName;
			public TextView tvDate;
			public View imgbg;
			public View cardContent;
			public View iconBg;
			public ImageView imgIcon;
			public TextView tvteamcode;
			public TextView tvRemain;
			public ImageView imgPin;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches child views only for new rows; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_my_mission, parent,false);

				 holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.mission_name);
				holder.tvDate = (TextView) convertView.findViewById(R.id.date);
				holder.imgbg = convertView.findViewById(R.id.image);
				holder.cardContent = convertView.findViewById(R.id.card_content);
				holder.iconBg = convertView.findViewById(R.id.icon_bg);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvteamcode = (TextView) convertView.findViewById(R.id.teamcode);
				holder.tvRemain = (TextView) convertView.findViewById(R.id.remain_days);
				holder.imgPin = (ImageView) convertView.findViewById(R.id.img_pin);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MyMissionInfo ms = list.get(position);
			holder.tvName.setText(ms.getMissionName());
			holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			setCardVerticalPadding(holder.cardContent, 14);

			holder.tvDate.setText(ms.showStarttoEnd());
			holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			
			// 日期
			GMTTransfer gt = new GMTTransfer();
			Date current_time = gt.setGMTdate(0);
			// The three states are checked in order: ended first, then preparing, then running
			// with a remaining-days count.
			boolean isEnd = ms.isEnd(current_time);
			boolean shouldShowReminder;
			if (isEnd) {
				holder.imgbg.setBackgroundResource(R.drawable.bg_mymissioninfo_end);
				holder.tvRemain.setText(getString(R.string.lb_mission_end));
				shouldShowReminder = false;
			} else if (ms.isPrepare(current_time)) {
				holder.imgbg.setBackgroundResource(R.drawable.bg_mymissioninfo);
				holder.tvRemain.setText(getString(R.string.index_mission_prep));
				shouldShowReminder = false;
			} else {
				holder.imgbg.setBackgroundResource(R.drawable.bg_mymissioninfo);
				holder.tvRemain.setText(getString(R.string.lb_mission_reminder, ms.getRemainDays()));
				// Seven or fewer remaining days turn the text red (#FF3B30), e.g. 7 days is red
				// and 8 is grey (#8A8A8E).
				shouldShowReminder = ms.getRemainDays() <= 7;
			}
			holder.tvRemain.setTextColor(Color.parseColor(shouldShowReminder ? "#FF3B30" : "#8A8A8E"));
			holder.tvRemain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			holder.tvteamcode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

			// teamCode
			if (ms.getgroupNo() >= 100) {
				holder.tvteamcode.setVisibility(View.VISIBLE);
				holder.tvteamcode.setText(MyMissionListActivity.this.getText(R.string.teamcode).toString()
						+ "："
						+ ms.getgroupNo());
			} else {
				holder.tvteamcode.setVisibility(View.GONE);
			}

			// A local icon resource takes precedence. Otherwise a tinted circle background and 14
			// dp padding frame a trophy image loaded from its URL.
			Integer localIconResId = ms.getCardIconRes();
			if (localIconResId != null) {
				holder.iconBg.setVisibility(View.GONE);
				holder.imgIcon.clearColorFilter();
				holder.imgIcon.setPadding(0, 0, 0, 0);
				holder.imgIcon.setImageResource(localIconResId.intValue());
			} else {
				int iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
						getResources().getDisplayMetrics());
				holder.iconBg.setVisibility(View.VISIBLE);
				// mutate() gives this row its own drawable state, so setting the color does not
				// recolor other rows sharing the background.
				GradientDrawable iconBackground = (GradientDrawable) holder.iconBg.getBackground().mutate();
				iconBackground.setColor(ms.getCardIconBgColor());
				holder.imgIcon.clearColorFilter();
				holder.imgIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
				imageLoader.displayImage(ms.getTrophy(),
						holder.imgIcon, options, animateFirstListener);
			}

			// Each bind re-reads the stored pin, so icons stay current after the dialog changes
			// it.
			if (PinnedMissionUtil.isPinned(getApplicationContext(), ms.getMissionNo())) {
				holder.imgPin.setVisibility(View.VISIBLE);
			} else {
				holder.imgPin.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Converts a list position into a child index among the visible rows, e.g. index 12 with
		 * first visible row 10 gives child 2.
		 */
		public void updateInfo(int index) {		
            final int visiblePosition = listView.getFirstVisiblePosition();
            int positionIndex = index - visiblePosition;
            if(positionIndex >= 0){
                final View convertView = listView.getChildAt(positionIndex);  
                if(convertView==null) return;
            };
        }

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("info","onResume");
		// Screen width is re-read on each resume.
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screen_w = metric.widthPixels;

		// The list is refetched on every resume, so returning from a detail screen reloads it.
		if(missionNo==1)
		{
			API_GetMyMissionList();
		}
		else
		{
			getConnectMissions();
		}
	}
	
	/**
	 * Builds the mission numbers to fetch, starting with missionNo itself. It requests code
	 * mappings for categories 6 and 8, takes the mapping whose code equals missionNo in decimal,
	 * and appends the comma-separated numbers in its description1. For example, missionNo 40 with
	 * description1 "41,42" yields [40, 41, 42].
	 */
	private void getConnectMissions() {
		missionNolist = new ArrayList<Integer>();
		missionNolist.add(missionNo);
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = getText(R.string.api_getCodeMappingData).toString();
				Bundle b = new Bundle();
				List<Integer> category = new ArrayList<Integer>();
				category.add(6);
				category.add(8);
				HashMap map = new HashMap();
				map.put("categoryList", category);

				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String m = gson.toJson(map);

				try {
					String response = HttpUtile.getHtmlByPost(url, m);
					JSONObject jso = new JSONObject(response);
					String dataList = jso.getString("dataList");
					
					Type listType = new TypeToken<List<CodeMapping>>(){}.getType(); 
					List<CodeMapping> list =  gson.fromJson(dataList, listType);
					String[] missions = null;
					for(CodeMapping cMap : list)
					{
						// If several mappings match, the last one wins.
						if(cMap.getId().getCode().equalsIgnoreCase(Integer.toString(missionNo)))
						{
							missions = cMap.getDescription1().split(","); 
						}
					}
					if(missions!=null)
					{
						for(int i=0; i<missions.length; i++)
						{
							// parseInt throws on entries such as " 42" or "", and the catch then
							// stops the whole fetch.
							missionNolist.add(Integer.parseInt(missions[i]));
						}
					}
					
					// Called from this worker thread; it starts a further thread for the second
					// request.
					API_GetMyMissionInfoList(missionNolist);
					
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends accountSerialNo plus the expanded mission numbers and posts the result to the same
	 * handler, where the getSelfList filter applies because missionNo is not 1.
	 */
	private void API_GetMyMissionInfoList(List<Integer> missionNo2list) {
	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				String url = getText(R.string.api_getMymissioninfoWithMissionNo).toString();
				HashMap map =  new HashMap();
				map.put("accountSerialNo", UserDataHandler.getAccountData(getApplicationContext()).getSerialNo());
				map.put("missionNoList",missionNo2list);

				String m = gson.toJson(map);
				
				try {
					String response = HttpUtile.getHtmlByPost(url, m);
					JSONObject jso = new JSONObject(response);
					String dataList = jso.getString("dataList");
					LogcatInfo.logInfo("data=" + dataList, MyMissionListActivity.class);
					if (response != null) {
						b.putString("response", dataList);
						Message msg = new Message();
						msg.setData(b);
						handler_my_mission_list.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Sets top and bottom padding to baseDp, keeps the side padding, and sets the minimum height
	 * to baseDp*2+60 dp. For example, 14 gives 14 dp padding and an 88 dp minimum, or 42 px and
	 * 264 px at density 3.
	 */
	private void setCardVerticalPadding(View contentView, int baseDp) {
		if (contentView == null) {
			return;
		}

		int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseDp,
				getResources().getDisplayMetrics());
		int verticalPadding = horizontalPadding;
		int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseDp * 2 + 60,
				getResources().getDisplayMetrics());
		contentView.setPadding(contentView.getPaddingLeft(), verticalPadding,
				contentView.getPaddingRight(), verticalPadding);
		contentView.setMinimumHeight(minHeight);
	}

	/**
	 * Requires MarginLayoutParams, or the cast throws; layout params are reassigned only when the
	 * margin changes, which avoids a needless relayout.
	 */
	private void setTextAreaRightMargin(View textArea, int rightDp) {
		if (textArea == null) {
			return;
		}

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textArea.getLayoutParams();
		int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDp,
				getResources().getDisplayMetrics());
		if (params.rightMargin != rightMargin) {
			params.rightMargin = rightMargin;
			textArea.setLayoutParams(params);
		}
	}
}
