/*
 * Hosts a mission's two-tab screen and a full-screen upload history dialog. onCreate binds the
 * FragmentTabHost, reads the mission JSON and list position from the intent, titles the screen
 * with the mission name, adds an events tab and a status tab, then asks for storage permission.
 * Public getters return the walking info saved in local preferences, the token and the host
 * account. Dialog_upload_history opens the dialog and starts GetAchievementList on a worker
 * thread; mHandler_achievement keeps only type 4 achievements and lists them through news_Adapter
 * with an upload status for each row.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTabHost;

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
import com.galvotec.walkiiapp.base.MissionTabStyler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPic extends BaseActivity {
	public ServiceTool serviceTool  = null;
	public boolean isSync         = false;
	private FragmentTabHost fragmentTabHost;
	public MyMissionInfo myMissionInfo;
	private int position;

	ListView lv;
	
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();

    /**
     * Switches the host to the chosen tab, then restyles every tab indicator.
     */
    private TabHost.OnTabChangeListener listener=new TabHost.OnTabChangeListener(){
		@Override
		public void onTabChanged(String tabId) {
			fragmentTabHost.setCurrentTabByTag(tabId);
			updateTab(fragmentTabHost);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missioninfo_activity);
		getSupportActionBar().hide(); // hide system toolbar
		findview();
	    init();
	    // Runs after the tabs are built, so the screen is ready while the permission prompt shows.
	    verifyStoragePermissions(this);
	    
	   
	    


	}
	/**
	 * Both permissions are requested together; request code 1 identifies this request in the
	 * result callback.
	 */
	private static String[] PERMISSIONS_STORAGE = {
	        "android.permission.READ_EXTERNAL_STORAGE",
	        "android.permission.WRITE_EXTERNAL_STORAGE"};
	private static void verifyStoragePermissions(Activity activity) { 
	    try {

	        // Only the read permission is checked; when it is already granted, no request is made.
	        if (ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) 
	        { 
	            ActivityCompat.requestPermissions( 
	                    activity, 
	                    PERMISSIONS_STORAGE, 
	                    1); 
	        }
	    }catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	private void init() {
		// Expects the extras "data" (MyMissionInfo JSON) and "position".
		Bundle extras = getIntent().getExtras();
        String data = extras.getString("data");
        position = extras.getInt("position");
        
        // Any failure from parsing through tab setup is only printed, leaving whatever tabs were
        // added before it.
        try {
        	
            myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	       	String date = null;
	       	// The mission name becomes the title bar text.
	       	date = myMissionInfo.getMissionName();
        	Actionbar(date);
            // The tags "tab1" and "tab2" are the ids the change listener receives; the host
            // creates each fragment class with no arguments.
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events).toString()),MissioninfoWebforPicPage.class,null);
            fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status).toString()),MissioninfoImgListPage.class,null);
            // Styles the indicators once here, because the listener only restyles after a change.
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);

        
        }catch(Exception ex) {
            ex.printStackTrace();
        }	   
	}
	private void findview() {
		fragmentTabHost=(FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab; realtabcontent is the container the tab fragments are
		// placed in.
		fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
	}
	
    /**
     * Reads JSON from the "loc_data" preferences under the key named by the walkinginfo string;
     * Gson returns null when nothing is stored.
     */
    public WalkingInfo getWalkinginfo() {
        String info_walk = outputData_String(this.getText(R.string.walkinginfo).toString());
        WalkingInfo walkinginfo = gson.fromJson(info_walk, WalkingInfo.class);
        return walkinginfo;
	}
	
    private void Actionbar(String screen) {
    	Button bnt = (Button) findViewById(R.id.btn_back);
    	TextView tv_title = (TextView) findViewById(R.id.tv_title);
    	tv_title.setText(screen);
		bnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	/**
	 * Inflates a tab_medal view whose label shows the given title.
	 */
	private View getViewSetting(String title) {
		View v = MissioninfoActivityPic.this.getLayoutInflater().inflate(
				R.layout.tab_medal, null);
		TextView text = (TextView) v.findViewById(R.id.label);
		text.setText(title);

		return v;
	}
	public String getToken()
	{
	    return tokenHandler.getToke(MissioninfoActivityPic.this);
	}
	public Account getHost()
	{
		return UserDataHandler.getAccountData(MissioninfoActivityPic.this);
	}

	private void updateTab(TabHost tabHost) {
		// Tab styling is delegated to MissionTabStyler.
		MissionTabStyler.apply(tabHost);
	}
	
    private String outputData_String(String item){
        SharedPreferences sharedPreferences= getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        // Returns null when the key has never been saved.
        return sharedPreferences.getString(item, null);
    }
    
    
    public void Dialog_upload_history()
    {
        // The full-screen dialog reuses the list_only_activity layout, so its back button, list
        // and index label share those ids.
        final Dialog dialog = new Dialog(MissioninfoActivityPic.this,R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.list_only_activity);
        options = new DisplayImageOptions.Builder()				
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	    
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MissioninfoActivityPic.this)
		.defaultDisplayImageOptions(options)
		.memoryCache(new WeakMemoryCache())
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		.build();
		imageLoader.init(config);
        
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_back);
        // tvIndex and lv are fields that mHandler_achievement writes to, so they must be set
        // before GetAchievementList starts.
        tvIndex = (TextView) dialog.findViewById(R.id.tvIndex);
        lv = (ListView)dialog.findViewById(R.id.listView); 
        btn_cancel.setOnClickListener(new View.OnClickListener() {    
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
        });
        
		// The request starts before the dialog shows; the handler fills the list whenever the
		// response arrives.
		GetAchievementList();
        dialog.show();
    }  
    
    /**
     * Used for every upload history row; imageLoader is the singleton that Dialog_upload_history
     * configures.
     */
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();;
    private TextView tvIndex;
    /**
     * Created with the activity, so it runs on the main thread and may update tvIndex and lv
     * directly.
     */
    private Handler mHandler_achievement = new Handler() {                
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle b = msg.getData();
                String strResult = b.getString("response");

                // The string "null" marks a missing result; the dialog shows the no-record label
                // and gets no adapter.
                if (strResult.equalsIgnoreCase("null")) {
                	tvIndex.setText(R.string.label_no_record);
                    return;
                }
                try {
                    Gson gap = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Type listType = new TypeToken<List<Achievements>>(){}.getType();
                    List<Achievements> list = gap.fromJson(strResult, listType);
                    // Inserting at icount, which always equals the current size, appends; for
                    // types [4, 1, 4] the first and third entries land at 0 and 1.
                    ArrayList<Achievements> list_mfp= new ArrayList<Achievements>();
                    int icount = 0;
                    for (Achievements achievements : list) {
                        // only picture achievements are listed
                        if (achievements.getType()==4)
                        {
                        	list_mfp.add(icount,achievements);
                        	icount++;
                        }
                    }
                    // An empty filtered list still gets an adapter below, so the list is empty and
                    // the label explains why.
                    if (list_mfp.size()==0)
                    {
                    	tvIndex.setText(R.string.label_no_record);
                    }
                    news_Adapter adapter = new news_Adapter();
                    adapter.setGroup(list_mfp);
                    lv.setAdapter(adapter);        
                } catch (Exception ex) {
                    // A parse failure is only printed, leaving the list unchanged.
                    System.out.println(ex.getMessage());
                }
            }
        };
        
      
        
	/**
	 * setGroup must be called before the adapter is attached, because getCount reads the stored
	 * list; getItem and getItemId return the position.
	 */
	class news_Adapter extends BaseAdapter {

        private ArrayList<Achievements>        news_list;
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

		@SuppressWarnings("rawtypes")
		public void setGroup(ArrayList group) {
            this.news_list = group;
            
        }
		
        @Override
        public int getCount() { 
            return news_list.size();
        }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) { return position; }
        
        public void setImg(HashMap ret){
            
        }
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_uploadhistory, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.date   = (TextView) convertView.findViewById(R.id.date);
                holder.note = (TextView) convertView.findViewById(R.id.note);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
        	// Heart 9 shows uploaded, 2 shows the error with its note, and any other value shows
        	// uploading; each branch sets the note's visibility because a recycled row may keep
        	// the previous row's state.
        	if (news_list.get(position).getHeart()==9)
        	{
    			holder.status.setText(R.string.cont_uploaded);
    			holder.note.setVisibility(View.GONE);
        	}
        	else if (news_list.get(position).getHeart()==2) // upload err
        	{
        		holder.status.setText(R.string.cont_uploaderr);
        		holder.note.setText(news_list.get(position).getNote());
        		holder.note.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        	    holder.status.setText(R.string.cont_uploading);
        		holder.note.setVisibility(View.GONE);
        	}
            GMTTransfer gmt_tl = new GMTTransfer();
            // The date is shown in year-month-day form from the times value on the achievement's
            // id.
            String day         = gmt_tl.showDatewithyyyymmdd(news_list.get(position).getId().getTimes());
            holder.date.setText(day);
            imageLoader.displayImage(news_list.get(position).getImageUrl(), holder.image,
                    options,animateFirstListener2);
            return convertView;
        }
        
        private class ViewHolder {
        	public TextView status;
            public ImageView image;
            public TextView date;
            public TextView note;
        }

    }	
    /**
     * Posts the host's serial number and the mission number, for example accountSerialNo 42 and
     * missionNo 7, on a worker thread.
     */
    private void GetAchievementList() {
    	 Runnable runnable = new Runnable() {
         public void run() {
         Bundle data = new Bundle();
         Map<String,Object> ch_datas = new HashMap<String,Object>();
         ch_datas.put("accountSerialNo", getHost().getSerialNo());
         ch_datas.put("missionNo", myMissionInfo.getMissionNo());
         String actionurl = MissioninfoActivityPic.this.getText(R.string.api_getachievebymsidanduid).toString();
         Gson gap = new Gson();
         String MissionJson = gap.toJson(ch_datas);
         try {
             String str = HttpUtile.getHtmlByPost(actionurl, MissionJson);
             JSONObject jsonObjRecv = new JSONObject(str);
             // The response's "dataList" field is passed on as raw JSON text for the handler to
             // filter and parse.
             String key =  jsonObjRecv.getString("dataList");
             if (str != null) {
                 data.putString("response", key);
             } else {
                 data.putString("response", "null");
             }
             Message msg = new Message();
             msg.setData(data);
             // Hands the result to the main thread, where the dialog's views are updated.
             mHandler_achievement.sendMessage(msg);
         }catch(Exception ex) {
             ex.printStackTrace();
         }
         }
     };
     new Thread(runnable).start();

    	
    }
 
    
    
    
    
}
