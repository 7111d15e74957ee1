/*
 * Shows a group (vendor) page from a vendor record passed as JSON in the launching intent, then
 * loads its missions into a list. init starts three background requests: a vendor refresh, a
 * membership lookup, and a mapping-number lookup. Each worker thread posts its result to a Handler
 * field, and that handler updates the views. The mission request starts only from the
 * mapping-number path, and only after the admin check has set isAdmin when a mapping number
 * exists. The mission handler filters by end date, cost and account status into missionList. The
 * click listener reads missionList by the same positions the adapter shows.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.group;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener4;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.VendorWebsite;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.MissionActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GroupMainActivity extends BaseActivity {

	private FrameLayout frame;
	DisplayImageOptions options;
	/**
	 * Group names collected on a worker thread by API_GetGroupinfo; names are appended, never
	 * cleared.
	 */
	private ArrayList<String> arrayList_teams =new ArrayList<String>();
	private Vendor vendor;
	private ArrayList<Medal> medal_list ;
	private  ImageView  banner , logo;
	private  TextView name ;
	/**
	 * Shared parser whose date pattern matches the mission and vendor dates exchanged with the
	 * server.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	ImageLoader imageLoader = ImageLoader.getInstance();
	private  ListView lv  ;
	private Date sysDate;
	private  RelativeLayout view3 ;
	/**
	 * Missions shown in the list, filled by mHandler_missionNew; index i here is row i in the
	 * adapter, which the click listener relies on.
	 */
	private  ArrayList missionList ;
	private Vendorship vendorship ;
	private TextView lb_mappingno;

    private List<Integer>  missionNolist= new ArrayList<Integer>() ;
    private List<MyMissionInfo> MyMissionInfoList = new ArrayList<MyMissionInfo>() ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendormain);
		getSupportActionBar().hide();
		// findview must run before init, because init writes into the views and the ImageLoader
		// that findview sets up.
		findview();
		init();	
	
	}

	/**
	 * Title Actionbar
	 * */
    @SuppressWarnings("deprecation")
	private void Actionbar(String title)
   	{
   		// Only the back button is wired here; it closes this screen.
   		Button btn_exit = (Button)findViewById(R.id.btn_back);
   		
   		btn_exit.setOnClickListener(new View.OnClickListener() {
   			
   			@Override
   			public void onClick(View v) {
   				finish();
   			}
   		});
   	}


	private void findview( ) {
		frame = (FrameLayout)findViewById(R.id.content_frame);
		// The noimg drawable is shown while loading, for an empty URI and on failure; images are
		// cached in memory and on disc and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.noimg)
				.showImageForEmptyUri(R.drawable.noimg)
				.showImageOnFail(R.drawable.noimg)
				.cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc().build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();

		// ImageLoader is a process-wide singleton configured with these default options and a FIFO
		// task order.
		imageLoader.init(config);

		banner = (ImageView)findViewById(R.id.banner);
		logo = (ImageView)findViewById(R.id.logo);
        name =(TextView)findViewById(R.id.name);
		view3 = (RelativeLayout)findViewById(R.id.view3);
		lb_mappingno = (TextView) findViewById(R.id.lb_mappingno);
        lv=(ListView)findViewById(R.id.listView);
        lv.setOnItemClickListener(listener);

	}	

	private void init() {

        Intent intent =getIntent();
        Bundle bundle =intent.getExtras();
        // Requires a "data" extra holding a Vendor as JSON; vendor is used by every request below.
        String  data  = bundle.getString("data");

		vendor = gson.fromJson(data, Vendor.class);

		Actionbar(vendor.getName());
		name.setText(vendor.getName());
		try {
			// The banner is loaded by DownloadImageTask; the logo is loaded by Glide, which
			// center-crops it and then rounds its corners with radius 25.
			DownloadImageTask dl = new DownloadImageTask(banner);
			dl.execute(vendor.getBannerUrl());

				Glide.with(logo.getContext())
						.load(vendor.getIconUrl())
						.transform(new CenterCrop(), new RoundedCorners(25))
						.error(R.drawable.noimg)
						.into(logo);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		} 

		// missionList is created before any request starts, so the mission handler always has a
		// list to add to.
		missionList = new ArrayList();
		
		GMTTransfer mt = new GMTTransfer();
		// sysDate is captured once here and later given to the adapter to decide which rows get
		// the cover image.
		sysDate = mt.setGMTdate(0);

		// These three requests run on separate threads with no ordering between them; missions are
		// requested only through the mapping-number handler.
		API_getVendor();
		API_getRelation(vendor.getVendorNo());
		new vendorDataService().API_getMappingNo(vendor.getVendorNo(),getHost().getSerialNo(),this,mHandler_getMappingNo);

	}

	/**
	 * Written by the admin-check thread and read by the mission handler on the main thread.
	 */
	private boolean isAdmin=false;
	/**
	 * Checks whether mappingno matches the date field of any website entry of type 20 for this
	 * vendor, ignoring case, and sets isAdmin if so.
	 */
	private void API_getAdminList(final String mappingno) {

		Thread network = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bundle data = new Bundle();
				String url =getText(R.string.getWebsiteinfo).toString();

				HashMap<String, Object> map = new HashMap();
				map.put("vendorNo",vendor.getVendorNo());
				map.put("type", 20);
                map.put("token","backend");

				String json = gson.toJson(map);
				String response;
				try {
					response = HttpUtile.getHtmlByPost(url, json);
					String betGroupListgasn = new JSONObject(response).getString("dataList");

					Type listType = new TypeToken<List<VendorWebsite>>() {
					}.getType();
					List<VendorWebsite> list = gson.fromJson(betGroupListgasn, listType);

					// Any match sets isAdmin to true; no entry resets it to false.
					for (VendorWebsite website: list){
						if(mappingno.equalsIgnoreCase(website.getDate()))
							isAdmin=true;
					}

					// The mission request starts only after the loop, so the mission filter sees
					// the final isAdmin value.
					API_GetMissionNew();

				} catch (Exception e) {
					e.printStackTrace();
					// On a failed or unparsable response the missions are still requested, with
					// isAdmin left unchanged.
					API_GetMissionNew();

				}
	

			}
		});

		network.start();
	
	}

	//呼叫api
	private Handler mHandler_missionNew = new Handler() {

		// Runs on the main thread, because the Handler was created with the activity; it receives
		// the mission list JSON under "response".
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);		
			Bundle data = msg.getData();
			String mes = data.getString("response");

			// The literal text null means there is no list, and nothing is shown.
			if(mes.equalsIgnoreCase("null"))
			{				

				return;
			}

			try
			{
				ArrayList tmp_mission = new ArrayList();
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				List<Mission> tmp = gson.fromJson(mes, new TypeToken<List<Mission>>(){}.getType());
				
				// Missions whose end date has passed go to tmp_mission, not to missionList, so
				// they are never listed.
				for(Mission m : tmp)
				{	

					GMTTransfer mt = new GMTTransfer();
					Date nowDate = mt.setGMTdate(0);
					if(nowDate.after(m.getEndDate()))
					{

						if(m.getCost() == 5 || m.getCost() == 0|| m.getCost() == 999)
							tmp_mission.add(m);
					}
					else // not end
					{
						// Open missions are kept by cost. Account status 999 keeps every mission.
						// An admin keeps costs 5, 1 and 0. Everyone else keeps costs 5, 0 and 999.
						// For example, an open mission with cost 1 appears only for status 999 or
						// an admin.
						if(getHost().getAccountStatus() == 999) //root
						{
							missionList.add(m);
						}
						else if(isAdmin)
						{
							if(m.getCost() == 5 || m.getCost() == 1|| m.getCost() == 0)
								missionList.add(m);
						}
						else {
							if(m.getCost() == 5 || m.getCost() == 0|| m.getCost() == 999)
								missionList.add(m);
						}
					}
				}
				
				// With no missions kept, the list area is hidden and a short toast is shown; the
				// adapter is still set.
				if(missionList.size() == 0)
				{
					view3.setVisibility(View.GONE);

					show_info(R.string.label_no_activity);
				}
				else
					view3.setVisibility(View.VISIBLE);

				// A new adapter is built on each response and gets the same missionList instance
				// the click listener reads.
				missionAdapter ada = new missionAdapter();
				ada.setNowDate(sysDate);
				ada.setMission(missionList);

				lv.setAdapter(ada);

			}
			catch (Exception e)
			{		
				System.out.println(e.getMessage());
			}


		}

	};

	private  AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps directly into missionList because the adapter was given that same
			// list.
			Mission m = (Mission)missionList.get(position);
			GsonBuilder gsonb = new GsonBuilder();		   
			Gson gson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			String MissionGson = gson.toJson(m);

			// Only missions that isEnd does not report as ended for the current time open the
			// mission screen; the date extra is the text "null".
			if(!m.isEnd(new Date()))
			{
				toMissionActivity(MissionGson, "null");
			}
		}
	};



	/**
	 * Row adapter for missions: each row shows the name, date range, join count and image, plus a
	 * cover image for ended missions.
	 */
	class missionAdapter extends BaseAdapter
    {

        private ArrayList mission;
        private Date NowDate;
        private  ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener4();
        public void setMission(ArrayList mission)
        {
            this.mission = mission;
        }

        public void setNowDate(Date nowDate)
        {
        	NowDate = nowDate;
        }

        public int getCount() {
            return mission.size();
        }

        /**
         * getItem returns the position, not the Mission; callers read missionList directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the ViewHolder pattern: sizing and lookups run only when a row is first inflated,
         * and recycled rows reuse the holder stored in the tag.
         */
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;

            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.list_mission, arg2, false);

                holder = new ViewHolder();
                holder.name  = (TextView)convertView.findViewById(R.id.text);

                holder.count  = (TextView)convertView.findViewById(R.id.count);
                holder.date = (TextView)convertView.findViewById(R.id.text2);
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                holder.cover = (ImageView)convertView.findViewById(R.id.cover);
		        holder.tvOver = (TextView)convertView.findViewById(R.id.tvover);
				
				// Rows span the screen width, with a maximum height of 37% of it; for a 1080 px
				// wide screen the maximum height is (int)(1080*0.37) = 399 px.
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				int intWinWidth = dm.widthPixels;	
				
				// image and cover share the same layout params
				ViewGroup.LayoutParams para1 = holder.image.getLayoutParams();
				para1.width = intWinWidth;
				para1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.image.setLayoutParams(para1);	
				holder.cover.setLayoutParams(para1);				
				
				holder.image.setMaxWidth(intWinWidth);
				holder.image.setMaxHeight((int)(intWinWidth*0.37));			
				holder.cover.setMaxWidth(intWinWidth);
				holder.cover.setMaxHeight((int)(intWinWidth*0.37));
				

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

          

            Mission m = (Mission)this.mission.get(position);

		    holder.count.setText(getText(R.string.label_joins).toString() + ": " + m.getCount());
		    
		    holder.tvOver.setText(R.string.index_over);
		    
            // Both branches set both visibilities, so a recycled row never keeps the state of the
            // mission it showed before.
            if(NowDate.after(m.getEndDate()))
            {           	
		        holder.cover.setVisibility(View.VISIBLE);
		        holder.tvOver.setVisibility(View.GONE);
		    }
		    else
		    {
		        holder.cover.setVisibility(View.GONE);
		        holder.tvOver.setVisibility(View.GONE);
		    }    

		    holder.name.setText(m.getMissionName());
		    holder.date.setText(m.showStarttoEnd());
			imageLoader.displayImage(m.getMissionImageUrl(), holder.image, options, animateFirstListener);
			// The cover always loads the same fixed image; its visibility alone decides whether it
			// appears.
			imageLoader.displayImage("https://i.imgur.com/l9MlajN.png", holder.cover, options, animateFirstListener);	
			
            return convertView;
        }

        public void setImg(HashMap img)
        {

        }

        private class ViewHolder {
            public TextView name , count ,date;
            public ImageView image , cover;
            public TextView tvOver;            
        }
    }

    /**
     * Handles the mapping-number lookup. A real mapping number is shown as "ID:<number>" and leads
     * to the admin check, which then loads missions. The text null for the number loads missions
     * directly.
     */
    private Handler  mHandler_getMappingNo= new Handler(){

    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		Bundle data = msg.getData();
    		String mes = data.getString("response");
    		// When the whole response is the text null, nothing further is requested from here.
    		if(!mes.equalsIgnoreCase("null")){
    			try{                
    				String mappingno = new JSONObject(mes).getString("mappingNo");
                    if(!mappingno.equalsIgnoreCase("null")) {
						lb_mappingno.setVisibility(View.VISIBLE);
						lb_mappingno.setText("ID:" + mappingno);

						API_getAdminList(mappingno );
                    } else {
						API_GetMissionNew();
                    }
				}
				catch (Exception e)
				{
					System.out.println(e.getMessage());
				}
			}

		}

	};
    /**
     * Stores the freshly fetched vendor as JSON in shared preferences under "vendor", except when
     * its type is 10.
     */
    private Handler  mHandler_vendor= new Handler(){

    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		Bundle data = msg.getData();
    		String mes = data.getString("response");
    		if(!mes.equalsIgnoreCase("null")){
    			try{
    				// This local vendor shadows the field, so the vendor shown on screen stays the
    				// one from the intent.
    				Vendor vendor = gson.fromJson(mes, Vendor.class);
    				String vendorGson = gson.toJson(vendor);
    				if(vendor.getType() != 10)
    					inputData_String("vendor", vendorGson);
    			}
    			catch (Exception e)
    			{
    				System.out.println(e.getMessage());
    			}
    		}

    	}

    };
    /**
     * Receives an empty message when group names were found; it does nothing beyond the base
     * handling.
     */
    private Handler vendor_handler  = new Handler(){

    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);

    	}
    };
    /**
     * Takes a string resource id, not text.
     */
    private  void show_info (int id)
   	{
   		Toast.makeText(GroupMainActivity.this, id, Toast.LENGTH_SHORT).show();
   	}
     /**
      * Opens MissionActivity with the mission JSON as "data" and the given text as "date".
      */
     private  void toMissionActivity(String data,String date)
    {
         Intent mypage = new Intent();				
         Bundle bundle = new Bundle(); 
         bundle.putString("data", data); 
         bundle.putString("date", date);

         mypage.putExtras(bundle);
         mypage.setClass(GroupMainActivity.this, MissionActivity.class);
         startActivity(mypage);		
    }
    /**
     * Opens GroupMissionPage with the given JSON as its "data" extra.
     */
    public void  toGroupMissionActivity(String missionjson)
    {

        Intent mypage = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", missionjson);
        mypage.putExtras(bundle);
        mypage.setClass(GroupMainActivity.this, GroupMissionPage.class);
        startActivity(mypage);
    }
    /**
     * Opens GroupWebPage with the given JSON as its "data" extra.
     */
    public void  toGroupWebview (String missionjson)
    {

        Intent mypage = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", missionjson);
        mypage.putExtras(bundle);
        mypage.setClass(GroupMainActivity.this, GroupWebPage.class);
        startActivity(mypage);
    }
    /**
     * Grid adapter that shows one medal image per cell; the list passed to setMission must hold
     * Medal objects.
     */
    class group_medal extends BaseAdapter
    {

        private ArrayList groupList;
        private  ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener2();
        public void setMission(ArrayList mission)
        {
            this.groupList = mission;
        }
        public int getCount() {
            return groupList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;

            if (convertView == null)
            {

                convertView = getLayoutInflater().inflate(R.layout.grid_item_group, arg2, false);


                holder = new ViewHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.image);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }


            // The cast fails if the list holds anything other than a Medal.
            Medal m = (Medal) this.groupList.get(position);

            imageLoader.displayImage(m.getImageUrl(), holder.image, options, animateFirstListener);

            return convertView;
        }

        private class ViewHolder {
            public ImageView image;
        }
    }

	// For Circle Image
	private ViewGroup.LayoutParams resizeViewforCircle(int left, int top, int width, int height) {

		// Maps a position and size given for a 720x1280 reference screen onto the real screen, as
		// FrameLayout margins and size.
		ViewGroup.LayoutParams mParams;

	    mParams = new FrameLayout.LayoutParams(
	        FrameLayout.LayoutParams.WRAP_CONTENT, 
	        FrameLayout.LayoutParams.WRAP_CONTENT);


	    DisplayMetrics mDisplayMetrics = new DisplayMetrics();	// Find ScreenResolution
	    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);


	    // Example: on a 1080x1920 screen both rates are 1.5, so left 100 becomes a margin of 150
	    // and width 200 becomes 300.
	    double rateX = mDisplayMetrics.widthPixels/(double)720;		//Get screen resolution to confirm resize rate 
	    double rateY = mDisplayMetrics.heightPixels/(double)1280;	//Get screen resolution to confirm resize rate 
	    
	    
	    int realLeft = (int)(left*rateX);
	    int realTop = (int)(top*rateY);
	    int realWidth = (int)(width*rateX);
	    // Height is scaled by the width rate so the view keeps its aspect ratio; on a 1080x2340
	    // screen a 200x200 box becomes 300x300, not 300x365.
	    int realHeight = (int)(height*rateX);	
	    
	    ((FrameLayout.LayoutParams)mParams).leftMargin = realLeft;
	    ((FrameLayout.LayoutParams)mParams).topMargin = realTop;

	    ((FrameLayout.LayoutParams)mParams).width = realWidth;
	    ((FrameLayout.LayoutParams)mParams).height = realHeight;
	    
	    return mParams;

	}

	/**
	 * Saves a string into the private "loc_data" preferences; commit writes synchronously on the
	 * calling thread.
	 */
	private  void inputData_String(String TAG , String string){
		SharedPreferences prefs = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TAG, string);
		editor.commit();
		getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit().putString(TAG, string).commit();
	}

	
	/**
	 * Returns whatever tokenHandler.getToke reports for this context.
	 */
	public String getToken() {

		String tokenString = tokenHandler.getToke(this);

		return tokenString;
	}
	/**
	 * Builds the local account anew on each call through getLocAccount; it is called from both
	 * worker threads and the main thread.
	 */
	public Account getHost() {

		Account host = new Account().getLocAccount(this);

		return host;
    }


	/**
	 * Requests the missions held by this vendor's number and forwards the "dataList" JSON to
	 * mHandler_missionNew.
	 */
	private void API_GetMissionNew() {

		Thread network = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bundle data = new Bundle();
				String url =getText(R.string.api_getmissionby_holderaccount).toString();

				HashMap<String, Object> map = new HashMap();
				map.put("holderSerialNo",vendor.getVendorNo());

				Gson gson = new Gson();
				String json = gson.toJson(map);
				String response;
				try {
					response = HttpUtile.getHtmlByPost(url, json);
					// If the response cannot be parsed, the exception skips the message, so the
					// handler is never called and the list stays empty.
					String missionListString = new JSONObject(response).getString("dataList");	
				
					if(response != null) {
						data.putString("response", missionListString);
						Message msg = new Message();
						msg.setData(data);
						mHandler_missionNew.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();

				}
	

			}
		});

		network.start();
	
	}

	/**
	 * Fetches the current vendor record and forwards its "vendor" JSON, or the text null, to
	 * mHandler_vendor.
	 */
	private  void API_getVendor()
	{

		Thread network = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bundle data = new Bundle();			
				String url =getText(R.string.api_getVendor).toString();

				HashMap<String, Object> map = new HashMap();
				map.put("vendorNo",vendor.getVendorNo());
				GsonBuilder gsonb = new GsonBuilder();		   
			    Gson gson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String json = gson.toJson(map);

				String response;
				try {
					response = HttpUtile.getHtmlByPost(url, json);
					// A JSON parsing failure lands in the catch, so no message is sent in that
					// case.
					String vendorGson = new JSONObject(response).getString("vendor");						
					if(response != null) {
						data.putString("response", vendorGson);
					}
					else
					{
						data.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(data);
					mHandler_vendor.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();

				}
	

			}
		});

		network.start();
	}

	/**
	 * Looks up the current account's membership in this vendor; when one exists, it is stored in
	 * the vendorship field and the group list is requested.
	 */
	public  void API_getRelation( final int vendorNo)
	{
		Thread network = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bundle data = new Bundle();			
				String url =getText(R.string.api_getVendorshipbySerialNo).toString();

				HashMap<String, Object> map = new HashMap();
				map.put("vendorNo",vendorNo);
				// getHost runs on this worker thread, so the account is read off the main thread.
				map.put("accountSerialNo",getHost().getSerialNo());
				String json = gson.toJson(map);

				String response;
				try {
					response = HttpUtile.getHtmlByPost(url, json);
					String gsonString = new JSONObject(response).getString("vendorship");						
					// The text null for vendorship means no membership, and groups are not
					// requested.
					if(response != null&&!gsonString.equalsIgnoreCase("null")) {
						Vendorship vendorship = gson.fromJson(gsonString, Vendorship.class);						
						GroupMainActivity.this.vendorship = vendorship;
						// The vendor number is passed as the missionNo argument of the group
						// request.
						API_GetGroupinfo(vendor.getVendorNo());
					}



				} catch (Exception e) {
					e.printStackTrace();

				}
	

			}
		});

		network.start();
	}

	/**
	 * Posts the given number as "missionNo" and appends each returned group name to
	 * arrayList_teams.
	 */
	public void API_GetGroupinfo(final int missionNo) {
		Thread network = new Thread(new Runnable() {

			@Override
			public void run() {


				String url =getText(R.string.api_getgroup).toString();
				HashMap<String, Object> map = new HashMap();
				map.put("missionNo",missionNo);

				Gson gson = new Gson();
				String json = gson.toJson(map);	

				Bundle data = new Bundle();
				String response;
				try {
					response = HttpUtile.getHtmlByPost(url, json);
					String betGroupListgasn = new JSONObject(response).getString("dataList");

					if(response != null) {
						if(!betGroupListgasn.equalsIgnoreCase("null")){

							GsonBuilder gsonb = new GsonBuilder();
							Gson gson2= gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
							Type listType = new TypeToken<List<GroupInfo>>(){}.getType();
							List<GroupInfo> list = gson2.fromJson(betGroupListgasn, listType);

							for(GroupInfo g:list)
							{
								// Repeated calls add names again, because the list is never
								// cleared.
								arrayList_teams.add(g.getGroupName());
							}
							// vendor_handler is notified only when at least one name has been
							// collected.
							if(arrayList_teams.size()>0){
								Message msg0 = new Message();

								vendor_handler.sendMessage(msg0);
							}

						}

					}


				} catch (Exception e) {
					e.printStackTrace();
				}
		   

				
			}
		});		

		network.start();
	}
}
