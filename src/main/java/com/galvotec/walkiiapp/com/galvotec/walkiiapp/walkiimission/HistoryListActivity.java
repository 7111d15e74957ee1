/*
 * Shows the missions whose end date has already passed, judged against the time reported by the
 * server rather than the device clock. onCreate sets up the image loader, the list and the back
 * button, then init starts a chain of background threads. API_getTime runs first and stores the
 * server time in sysDate. It then requests either every mission or one holder's missions,
 * depending on vendorno. The "dataList" text goes through a Handler to the UI thread, where Gson
 * parses it into Mission objects, drops those not yet ended, and gives the rest to a
 * missionAdapter for the ListView.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HistoryListActivity extends BaseActivity {
    /**
     * Collects every mission that either handler accepts, in the same order as the rows;
     * onItemClick looks up the tapped row by its position here.
     */
    private ArrayList missionList;
    private ListView lv;
    /**
     * Set on the background thread before any mission request is sent, so both handlers can
     * compare end dates against sysDate without a null check.
     */
    private String sysDate_str;
    private Date sysDate;
	/**
	 * Zero means every mission is requested; any other value is sent as "holderSerialNo" to fetch
	 * that holder's missions.
	 */
	private int vendorno = 0;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.list_only_activity);
		this.getSupportActionBar().hide();
		this.findView(); this.Actionbar();
		init();
	}
	


	private Account getHost(){
		return UserDataHandler.getAccountData(this);
	}
	/**
	 * Reads a string from the private "loc_data" preferences, returning null when the key has
	 * never been stored.
	 */
	private String outputData_String(String key) {
		SharedPreferences prefs = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }
	
    private void init(){
        // Bundle.getInt returns 0 when "vendorno" is absent, so an intent without it takes the
        // all-missions path.
        vendorno = this.getIntent().getExtras().getInt("vendorno");
    	missionList= new ArrayList();    	
        this.API_getTime();

    }
    private void findView(){
        
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and IN_SAMPLE_INT scales
        // large images down by a whole-number factor while decoding, which keeps list thumbnails
        // cheap.
        options = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .cacheInMemory()// 設定下載的圖片是否緩存在記憶體中
            .cacheOnDisc()// 設定下載的圖片是否緩存在SD卡中
            .build(); // 建立配置過得DisplayImageOption物件
        
        // WeakMemoryCache lets the garbage collector reclaim cached bitmaps under memory pressure;
        // FIFO loads images in the order the rows request them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
            .defaultDisplayImageOptions(options)      // 可以通過options設定預設的
            .memoryCache(new WeakMemoryCache()) 
            .tasksProcessingOrder(QueueProcessingType.FIFO)
            .build();   
        
       imageLoader.init(config);
    	RelativeLayout rl = (RelativeLayout)this.findViewById(R.id.rlbg);
    	rl.setBackgroundColor(Color.WHITE); 
        
        lv = (ListView)this.findViewById(R.id.listView);
    	 lv.setOnItemClickListener(listener);
	}
    private void Actionbar(){
    	Button back;
    	TextView tv_title;
    	back = (Button)this.findViewById(R.id.btn_back);
    	tv_title = (TextView)this.findViewById(R.id.tv_title);
    	tv_title.setText(R.string.title_history2);
    	back.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				HistoryListActivity.this.finish();
 			}
 		});
    }
    /**
     * Only one mission request is made per screen, and only after the time has been parsed, so the
     * end-date filter always has a reference time.
     */
    private void API_getTime(){
		new Thread (new Runnable(){
			@Override
			public void run() {
				Bundle data = new Bundle();
				String url = HistoryListActivity.this.getText(R.string.api_sys_time).toString();
				String str;
				try {
					str = HttpUtile.getHtmlByPost(url, "");
   
					// The pattern must match the server's "date" field; if parsing fails, the
					// catch below ends the thread, no mission request is sent, and the list stays
					// empty.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					JSONObject json = new JSONObject(str);
					sysDate_str = json.getString("date");
					Date d = format.parse(sysDate_str);
					sysDate = d;
                    // The branch is chosen here rather than in init so that the mission request
                    // can only follow a successful time fetch.
                    if(vendorno==0){
                        API_GetMissionNew();
                    }else{
                        API_GetMissionNew2();
                    }
                  


				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
//取得vendor任務
    private void API_GetMissionNew2() {
        // Runs on its own thread because network calls cannot run on the UI thread.
        new Thread (new Runnable(){
            @Override
            public void run() {
                Bundle data = new Bundle();
                String url = HistoryListActivity.this.getText(R.string.api_getmissionby_holderaccount).toString();
                // Gson turns this map into {"holderSerialNo": n}, the request body for the
                // holder-specific endpoint.
                HashMap params = new HashMap();
                params.put("holderSerialNo", vendorno);
                String Param = new Gson().toJson(params);
                try {
                    String str = HttpUtile.getHtmlByPost(url, Param);
                    JSONObject json = new JSONObject(str);
                    // getString throws when "dataList" is missing, and the catch then drops the
                    // response, so the handler is never called.
                    String data_str = json.getString("dataList");
                    if(str!=null){
                        data.putString("response", data_str);
                        Message msg = new Message();
                        msg.setData(data);
                        // Hands the raw list text to the UI thread, where parsing and filtering
                        // happen.
                        mHandler_missionNew2.sendMessage(msg);
                    }                   
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
	/**
	 * Fetches every mission with an empty POST body and passes the "dataList" text to
	 * mHandler_missionNew.
	 */
	private void API_GetMissionNew() {
		new Thread (new Runnable(){
			@Override
			public void run() {
				Bundle data = new Bundle();
				String url = HistoryListActivity.this.getText(R.string.api_getallMission).toString();		
				try {	
					String str = HttpUtile.getHtmlByPost(url, "");
					JSONObject json = new JSONObject(str);
					String data_str = json.getString("dataList");
                    if(str!=null){
                        data.putString("response", data_str);
                        Message msg = new Message();
                        msg.setData(data);
                        mHandler_missionNew.sendMessage(msg);
                    }                   
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

/**
 * An inner class, so getView can use the activity's inflater, imageLoader and options directly.
 */
class missionAdapter extends BaseAdapter{
    private ArrayList mission;
    private Date NowDate;
    public void setMission(ArrayList m){
        this.mission = m;
    }
    public void setNowDate(Date d){
    	NowDate = d;
   
       }
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	@Override
	public int getCount() {
		// setMission must be called before the adapter is attached; both handlers do so just
		// before setAdapter.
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
        ViewHolder holder;
        
        // A new row is inflated only when there is no view to recycle; its child views are cached
        // in a ViewHolder tag, so recycled rows skip the findViewById lookups.
        if (convertView == null) {
        	convertView = getLayoutInflater().inflate(R.layout.list_mission2, parent, false);
            // 從佈局檔產生列表項目
            holder = new ViewHolder();
            holder.date = (TextView)convertView.findViewById(R.id.date);
            holder.org = (TextView)convertView.findViewById(R.id.org);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.image = (ImageView)convertView.findViewById(R.id.image);
 
            convertView.setTag(holder);
        }
        else {
        	 holder = (ViewHolder)convertView.getTag();
        	 
        }
       
		Mission e = (Mission) mission.get(position);
		holder.title.setText(e.getMissionName());
		holder.org.setText(e.getOrganizer());
	    holder.date.setText(e.showStarttoEnd());
        // The image loads asynchronously; the listener runs when it is ready.
        imageLoader.displayImage(e.getMissionImageUrl(), holder.image, options,animateFirstListener);        
		return convertView;
	}
	public void setImg(HashMap h){
		
	}
	  private class ViewHolder {
			public TextView title;
			public TextView org;
            public TextView date;
			public ImageView image;
	    }
    
}
	
    /**
     * Created as a field while the activity is constructed on the main thread, so it belongs to
     * the main looper and handleMessage can touch lv.
     */
    private Handler mHandler_missionNew = new Handler(){
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    Bundle b = msg.getData();
    String str = b.getString("response");
    // A JSON null "dataList" reaches here as the text "null"; the list is then left without an
    // adapter.
    if (str.equalsIgnoreCase("null"))
        return;

    try {
        ArrayList m_list = new ArrayList();
        GsonBuilder gsonb =new GsonBuilder();          
        // Uses the same date pattern as the server time, so mission dates and sysDate are read
        // alike.
        Gson gson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();   
        List<Mission> jsonObjectList = gson.fromJson(str,
            new TypeToken<List<Mission>>(){}.getType());

        for(Mission m : jsonObjectList) {

            // For example, a mission that ended one minute before the server time, with a holder
            // serial number other than 1, is listed; one still running is skipped.
            if(sysDate.after(m.getEndDate())&&m.getHolderSerialNo()!=1){//如果現在日期超過活動結束日期
                m_list.add(m);//加入歷史記錄列表
                missionList.add(m);
            }
        }
        // Each response builds a fresh adapter, replacing any earlier one on the list.
        missionAdapter mAdapter = new missionAdapter();//開始把資料餵進adapter
        mAdapter.setNowDate(sysDate);
        mAdapter.setMission(m_list);
        lv.setAdapter(mAdapter);
       

    } catch (Exception e) {
        System.out.println(e.getMessage());
    }	   

}
};


/**
 * Same parsing as mHandler_missionNew, but for the holder-specific response, with a different
 * acceptance test.
 */
private Handler mHandler_missionNew2 = new Handler(){
    @Override
        public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle b = msg.getData();
        String str = b.getString("response");
        if (str.equalsIgnoreCase("null"))
            return;

        try {
            ArrayList m_list = new ArrayList();
            GsonBuilder gsonb =new GsonBuilder();          
            Gson gson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();   
            List<Mission> jsonObjectList = gson.fromJson(str,
                    new TypeToken<List<Mission>>(){}.getType());

            for(Mission m : jsonObjectList) {
            

                // Keeps ended missions only when getselfList is true, instead of testing the
                // holder serial number.
                if(sysDate.after(m.getEndDate())&&m.getselfList()){//如果現在日期超過活動結束日期
                    m_list.add(m);//加入歷史記錄列表
                    missionList.add(m);
                }
            }
            missionAdapter mAdapter = new missionAdapter();//開始把資料餵進adapter
            mAdapter.setNowDate(sysDate);
            mAdapter.setMission(m_list);
            lv.setAdapter(mAdapter);
           

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }	   

    }
};

    private OnItemClickListener listener =new OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                // The row position indexes missionList, which was filled in the same order as the
                // adapter's list.
                Mission m =(Mission) missionList.get(position);
                GsonBuilder gb_mission = new GsonBuilder();
                gb_mission.setDateFormat("yyyy-MM-dd HH:mm:ss");
                Gson gson_mission = gb_mission.create();
                String json_mission = gson_mission.toJson(m);

        }
    
    };

}
