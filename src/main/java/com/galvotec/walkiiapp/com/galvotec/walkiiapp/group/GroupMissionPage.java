/*
 * Shows a vendor's missions in a list through a chain of background requests. init decodes the
 * vendor passed in the intent and asks the service for a mapping number. The handler for that
 * number stores it and starts API_getAdminList on a worker thread. That thread sets isAdmin when a
 * website entry matches the number and then calls API_GetMissionNew, which posts the mission JSON
 * to mHandler_missionNew on the main thread. That handler filters missions by account status,
 * isAdmin and cost, adds each kept mission to missionList and to the adapter's list in the same
 * order, and the click listener reads missionList by row position to open MissionActivity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.group;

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
import com.galvotec.walkiiapp.com.dataservice.vendorDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener4;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.VendorWebsite;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GroupMissionPage extends BaseActivity{
	private ArrayList missionList;
	private ListView lv;
	private Vendor vendor;
	/**
	 * Mission dates in the responses must follow this pattern, or fromJson throws and the
	 * handler's catch drops the whole list; the same format is used when a clicked mission is
	 * serialized.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Current time from GMTTransfer.setGMTdate(0), set in init; compared with each mission's end
	 * date to split running from ended missions and to choose whether a row shows the cover image.
	 */
	private Date sysDate;
	private TextView tvIndex;
	private String sysDate_str;
	/**
	 * Holds the mapping number once mHandler_getMappingNo parses it and stays null until then;
	 * API_getAdminList checks it for null and for the text "null" before fetching missions.
	 */
	private String mappiingno_string=null;

	/**
	 * Runs on the main thread with the mapping-number response; a literal "null" body or JSON
	 * without mappingNo ends here, so neither the admin check nor the mission list follows.
	 */
	private Handler mHandler_getMappingNo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String response = data.getString("response");
			String mappingNo;
			if (response.equalsIgnoreCase("null")) {
				return;
			} else {
				try {
					JSONObject json = new JSONObject(response);
					mappingNo = json.getString("mappingNo");
					// Stored before the call so that the worker thread in API_getAdminList sees it
					// when it decides whether to fetch missions.
					mappiingno_string = mappingNo;					
					API_getAdminList(mappingNo);

				} catch (Exception e) {
					System.out.println(e.getMessage());
					return;
				}
			}

		}
	};

	/**
	 * Set true by API_getAdminList's worker when a website entry matches the mapping number;
	 * mHandler_missionNew reads it to decide which cost values are shown.
	 */
	private boolean isAdmin = false;
	/**
	 * Builds the visible list from the missions JSON: running missions come first, then ended ones
	 * until the list reaches show entries.
	 */
	private Handler mHandler_missionNew = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String response = data.getString("response");
			int count = 0;
			// This cap is checked only while ended missions are added; every running mission that
			// passes the cost filter is kept, so the list can exceed 30.
			int show = 30;
			if (response.equalsIgnoreCase("null")) {
				return;
			} else {

				try {
					ArrayList ma = new ArrayList();
					ArrayList m1 = new ArrayList();
					ArrayList m2 = new ArrayList();
					final TypeToken<List<Mission>> mission = new TypeToken<List<Mission>>(){};

					// Split into running (m1) and ended (m2) missions
					List<Mission> message_list = gson.fromJson(response, mission.getType());
					Iterator<Mission> mi = message_list.iterator();
					while (mi.hasNext()) {
						Mission m = mi.next();
						// A mission whose end date equals sysDate counts as running because after
						// is strict.
						if (!sysDate.after(m.getEndDate())) {
							m1.add(m);
						} else {
							m2.add(m);
						}
						count++;
					}

					for (int i = 0; i < m1.size(); i++) {
						// Account status 999 shows every running mission whatever its cost;
						// otherwise admins see costs 5, 1 and 0, and other users see 5, 0 and 999.
						if(getHost().getAccountStatus() == 999){
							ma.add(m1.get(i));
							missionList.add(m1.get(i));
						}else{
							if(isAdmin){
								if(((Mission) m1.get(i)).getCost()==5 || ((Mission) m1.get(i)).getCost()==1 || ((Mission) m1.get(i)).getCost()==0){
									ma.add(m1.get(i));
									missionList.add(m1.get(i));
								}
							}else{
								if (((Mission) m1.get(i)).getCost()==5 || ((Mission) m1.get(i)).getCost()==0 || ((Mission) m1.get(i)).getCost()==999 ) {
									ma.add(m1.get(i));
									missionList.add(m1.get(i));
								}
							}
						}
					}

					for(int i=0;i<m2.size();i++){
						// Checked for each item, so with 25 running missions shown, at most 5
						// ended missions are added before the cap of 30 blocks the rest.
						if (ma.size() < show) {
							if(getHost().getAccountStatus() == 999){
								ma.add(m2.get(i));
								missionList.add(m2.get(i));
							}else{
								if(isAdmin){
									if(((Mission) m2.get(i)).getCost()==5 || ((Mission) m2.get(i)).getCost()==1 || ((Mission) m2.get(i)).getCost()==0){
										ma.add(m2.get(i));
										missionList.add(m2.get(i));
									}
								}else{
									// Unlike the running pass, non-admin users get no cost 999
									// missions here.
									if (((Mission) m2.get(i)).getCost()==5 || ((Mission) m2.get(i)).getCost()==0 ) {
										ma.add(m2.get(i));
										missionList.add(m2.get(i));
									}
								}
							}
						}
					}
					// count includes missions that were filtered out, so the empty label appears
					// only when the server returned no missions at all.
					if (count == 0) {
						tvIndex.setText(R.string.label_no_activity);
					}
					// A new adapter replaces any previous one each time a response arrives.
					missionAdapter p = new missionAdapter();
					p.setNowDate(sysDate);
					p.setMission(ma);
					lv.setAdapter(p);

				} catch (Exception e) {
					System.out.println(e.getMessage());
					return;
				}

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findview runs first so lv, tvIndex and the image loader exist before init starts the
		// requests whose handlers use them.
		setContentView(R.layout.list_only_activity);
		getSupportActionBar().hide();
		findview();
		Actionbar();
		init();

	}

	private void Actionbar() {

		Button btn_back = (Button) findViewById(R.id.btn_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(" ");
		btn_back.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						GroupMissionPage.this.finish();
					}
				}
				);
	}

	private void init() {
		Bundle bundle = this.getIntent().getExtras();
		// The intent is expected to carry the vendor as JSON under "data"; every later request
		// uses its vendor number.
		String response = bundle.getString("data");
		vendor = gson.fromJson(response, Vendor.class);
		missionList = new ArrayList();
		GMTTransfer g = new GMTTransfer();
		sysDate = g.setGMTdate(0);		
		vendorDataService vds = new vendorDataService();
		// Only the mapping-number request starts here; the admin check and the mission fetch are
		// chained from its handler.
		vds.API_getMappingNo(vendor.getVendorNo(), getHost().getSerialNo(), this, mHandler_getMappingNo);


	}

	private void findview() {

		tvIndex = (TextView) findViewById(R.id.tvIndex);
		RelativeLayout rl= (RelativeLayout) findViewById(R.id.rlbg);
		rl.setBackgroundColor(Color.WHITE);
		// RGB_565 and sampled scaling reduce bitmap memory, and loaded images are cached in memory
		// and on disc for reuse across rows.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader.init(config);
		lv = (ListView) findViewById(R.id.listView);
		lv.setOnItemClickListener(listener);
	}


	/**
	 * Reads the stored account on every call instead of caching it.
	 */
	private Account getHost() {
		Account host = UserDataHandler.getAccountData(this);
		return host;
	}
	/**
	 * Runs on a worker thread and sets isAdmin before API_GetMissionNew starts, whether or not the
	 * website request succeeds.
	 */
	private void API_getAdminList(final String mappingno) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle data = new Bundle();
				String url = getText(R.string.getWebsiteinfo).toString(); 
				HashMap params = new HashMap();
				params.put("vendorNo", vendor.getVendorNo());
				params.put( "type", 20);
				params.put( "token", "backend");

				String p = gson.toJson(params);
				String html = "";
				String dataList = "";  
				try {
					html = HttpUtile.getHtmlByPost(url, p);
					JSONObject json = new JSONObject(html);
					dataList = json.getString("dataList");    

					final TypeToken<List<VendorWebsite>> vendorweb = new TypeToken<List<VendorWebsite>>(){};
					List<VendorWebsite> website_list = gson.fromJson(dataList, vendorweb.getType());					
	          		
					//start   Admin
					for (VendorWebsite vw: website_list) {
						String m_date = vw.getDate();
						// The entry's date field is compared as text with the mapping number,
						// ignoring case.
						if(mappingno.equalsIgnoreCase(m_date)){
							isAdmin = true;
	          			}	
	              	  }
		          	//end  Admin
						
		  	        if(mappiingno_string != null ){
		  	        	if( !mappiingno_string.equalsIgnoreCase("null")){
						
							API_GetMissionNew();	 
		  	        	}

		  	        }	
			
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the mission list is still requested, with isAdmin left as it
					// was at that point.
					if (mappiingno_string != null && !mappiingno_string.equalsIgnoreCase("null")) {
						API_GetMissionNew();
					}
					return;
				}
			}
		}).start();

	}
	/**
	 * Posts the vendor number as holderSerialNo and hands the dataList string to
	 * mHandler_missionNew, which handles it on the main thread where the handler was created.
	 */
	private void API_GetMissionNew() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Get the holder's missions from the API and send them
				// back to Main Thread

				Bundle data = new Bundle();
				String url = getText(R.string.api_getmissionby_holderaccount).toString();

				HashMap params = new HashMap();

				params.put("holderSerialNo",  vendor.getVendorNo());
				Gson gson = new Gson();
				String p = gson.toJson(params);
				String html = "";
				String dataList = "";

				try {
					html = HttpUtile.getHtmlByPost(url, p);
					JSONObject json = new JSONObject(html);
					dataList = json.getString("dataList");

					if (html != null) {
						data.putString("response", dataList);
						Message msg = new Message();
						msg.setData(data);
						mHandler_missionNew.sendMessage(msg);

					}

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

			}
		}).start();

	}

	private void toMissionActivity(String response,String sysdate) {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("data", response);
		b.putString("date", sysdate);
		i.putExtras(b);
		i.setClass(GroupMissionPage.this, MissionActivity.class);
		GroupMissionPage.this.startActivity(i);
	}


	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes missionList, which was filled in the same order as the
			// adapter's list.
			Mission mission = (Mission) missionList.get(position);
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			String response = gson.toJson(mission);
			// A mission that has ended by the device clock does nothing on tap; any other mission
			// opens MissionActivity with its JSON.
			if (mission.isEnd(new Date())) {

			} else {
				toMissionActivity(response,sysDate_str);
			}
		}
	};


	/**
	 * Row adapter over the filtered missions; getItem returns the position instead of the mission,
	 * so the click listener reads missions from the outer list.
	 */
	class missionAdapter extends BaseAdapter {
		private ArrayList mission;
		private Date NowDate;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener4();

		public void setMission(ArrayList m) {
			this.mission = m;
		}

		public void setImg(HashMap m) {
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

		private class ViewHolder {
			public TextView name;
			public ImageView image, cover;
			public TextView date;
			public TextView count;
			public TextView  tvOver;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// Row views are inflated once and reused through the ViewHolder tag, so the sizing
			// work happens only for new rows.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.list_mission, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.text);
				holder.count = (TextView) v.findViewById(R.id.count);
				holder.date = (TextView) v.findViewById(R.id.text2);
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.cover = (ImageView) v.findViewById(R.id.cover);
				holder.tvOver = (TextView) v.findViewById(R.id.tvover);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;

				ViewGroup.LayoutParams lp =  holder.image.getLayoutParams();
				lp.width = width;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.image.setLayoutParams(lp);
				holder.cover.setLayoutParams(lp);     

				holder.image.setMaxWidth(width);
				// Height is capped at 37% of the screen width; for example, 1080 px wide gives a
				// maximum of 399 px.
				holder.image.setMaxHeight((int)(width*0.37));

				holder.cover.setMaxWidth(width);
				holder.cover.setMaxHeight((int)(width*0.37));


				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			Mission m = (Mission) mission.get(position);
			holder.count.setText(getText(R.string.label_joins).toString()+": "+m.getCount());

			holder.tvOver.setText(R.string.index_over);

			// Uses the activity's sysDate rather than NowDate; ended missions get the cover image,
			// and tvOver stays hidden in both branches.
			if(sysDate.after(m.getEndDate())){
				holder.cover.setVisibility(View.VISIBLE);
				holder.tvOver.setVisibility(View.GONE);
			}else{

				holder.cover.setVisibility(View.GONE);
				holder.tvOver.setVisibility(View.GONE);
			}

			holder.name.setText(m.getMissionName());
			holder.date.setText(m.showStarttoEnd());
			imageLoader.displayImage(m.getMissionImageUrl(), holder.image, options,animateFirstListener);
			imageLoader.displayImage("https://i.imgur.com/l9MlajN.png", holder.cover, options,animateFirstListener);


			return v;
		}


	}

}
