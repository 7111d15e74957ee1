/*
 * Lists the groups the signed-in account belongs to and opens a group's main screen when a row is
 * tapped. onCreate prepares the image loader, the list and the title bar, then init starts a
 * background request with the account's serial number. The worker always sends mHandler_group a
 * message: either the "dataList" text, or "null" when there is no reply or it fails. On the UI
 * thread the handler shows a no-group label for "null". Otherwise it parses Vendor objects into
 * group_list, saves any enterprise group to "loc_data" preferences, and attaches an mGroupAdapter.
 * The click listener turns the tapped Vendor back into JSON and passes it to GroupMainActivity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupMainActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyGroupListActivity extends BaseActivity {
    /**
     * Rebuilt on each response; the adapter and the click listener share this list, so a row
     * position always maps to the same Vendor.
     */
    private ArrayList group_list;
    private ListView lv;
    /**
     * Shows the no-group message when the request returns nothing or fails.
     */
    private TextView tvIndex;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.list_only_activity);
		this.getSupportActionBar().hide();
		this.findview(); this.Actionbar();
		init();
	}

    private void init(){
    	this.API_GetGroupList();
	}



	private Account getHost(){
		return UserDataHandler.getAccountData(this);
	}
	/**
	 * Also wires the click listener, which reads group_list, only filled once the handler has run.
	 */
	private void findview(){
        options = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .cacheInMemory()// 設定下載的圖片是否緩存在記憶體中
            .cacheOnDisc()// 設定下載的圖片是否緩存在SD卡中
            .build(); // 建立配置過得DisplayImageOption物件
        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
            .defaultDisplayImageOptions(options)      // 可以通過options設定預設的
            .memoryCache(new WeakMemoryCache()) 
            .tasksProcessingOrder(QueueProcessingType.FIFO)
            .build();   

        imageLoader.init(config);
		lv = (ListView)this.findViewById(R.id.listView);
        lv.setOnItemClickListener(listener);

        this.tvIndex = (TextView)this.findViewById(R.id.tvIndex);	
	}
    private void Actionbar(){
    	Button back;
    	TextView tv_title;
    	back = (Button)this.findViewById(R.id.btn_back);
    	tv_title = (TextView)this.findViewById(R.id.tv_title);
    	tv_title.setText(R.string.title_myGroup);
    	back.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				MyGroupListActivity.this.finish();
 			}
 		});
    }
	/**
	 * commit writes synchronously, so the stored value can be read by the time the method returns.
	 */
	public void inputData_String(String key, String data) {
        SharedPreferences.Editor settings = getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit();
        settings.putString(key, data);
        settings.commit();
        SharedPreferences mySharePref = getSharedPreferences("loc_data",
                Context.MODE_PRIVATE); 
        mySharePref.edit().putString(key, data).commit();

    }
    /**
     * The body is JSON of the form {"accountSerialNo": n}, built from the signed-in account.
     */
    private void API_GetGroupList(){
		new Thread (new Runnable(){
			@Override
			public void run() {
				Bundle data = new Bundle();
				HashMap hm = new HashMap();
				hm.put("accountSerialNo", getHost().getSerialNo());
				String url = MyGroupListActivity.this.getText(R.string.api_getMyGroup).toString();
				String Param = new Gson().toJson(hm);
				try {	
					String str = HttpUtile.getHtmlByPost(url, Param);
					// A null reply becomes the literal "null" so the handler shows the empty-state
					// label.
					if(str!=null){
						JSONObject json = new JSONObject(str);
						String data_str = json.getString("dataList");
						data.putString("response", data_str);
					}else
						data.putString("response", "null");
					Message msg = new Message();
					msg.setData(data);
					mHandler_group.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					data.putString("response", "null");
					Message msg = new Message();
					msg.setData(data);
					mHandler_group.sendMessage(msg);
				}

			}
		}).start();	
	}

/**
 * An inner class so it can use the activity's imageLoader, options, inflater and assets.
 */
class mGroupAdapter extends BaseAdapter{
    private ArrayList listdata;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Icons and banners use separate display listeners, each chosen per image below.
     */
    private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
    public void setGroup(ArrayList m){
        listdata = m;
    }
	
	@Override
	public int getCount() {
		return listdata.size();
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
        if (convertView == null) {
        	convertView = getLayoutInflater().inflate(R.layout.list_mygroup, parent, false);
            // 從佈局檔產生列表項目
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.image);
            holder.bg = (ImageView)convertView.findViewById(R.id.image2);
            holder.count = (TextView)convertView.findViewById(R.id.count);
            holder.name = (TextView)convertView.findViewById(R.id.name);
          
            // The typeface is loaded once per inflated row, not on every bind, because recycled
            // rows skip this branch.
            holder.count.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
            convertView.setTag(holder);
        }
        else {
        	 holder = (ViewHolder)convertView.getTag();
        	 
        }
       
		Vendor e = (Vendor) listdata.get(position);
	
		// Joining with an empty string makes setText take text; an int passed alone would be read
		// as a resource id.
		holder.count.setText(""+e.getMember());
		holder.name.setText(e.getName());
        imageLoader.displayImage(e.getIconUrl(), holder.image, options,animateFirstListener2);

        // Icon and banner load independently into the two image views of the same row.
        imageLoader.displayImage(e.getBannerUrl(), holder.bg, options,animateFirstListener);    	
		return convertView;
	}
	public void setImg(HashMap h){
		
	}
	  private class ViewHolder {
			public ImageView image;
			public ImageView bg;
            public TextView count;
			public TextView name;
	    }
    
}


/**
 * Built on the main thread as a field, so it runs on the main looper and can update tvIndex and
 * lv.
 */
private Handler mHandler_group = new Handler(){
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    Bundle b = msg.getData();
    String str = b.getString("response");

    if (str.equalsIgnoreCase("null"))                     
    {
        tvIndex.setText(R.string.label_no_group);
        return;
    }
    
    try {
      
        group_list = new ArrayList();
        GsonBuilder gsonb =new GsonBuilder();          
        Gson gson = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();   
        List<Vendor> jsonObjectList = gson.fromJson(str,
            new TypeToken<List<Vendor>>(){}.getType());
        // i counts parsed groups; add(i, j) appends them in server order, so i also equals the
        // list size.
        int i=0;
        for (Vendor j :jsonObjectList){
            group_list.add(i, j);
            i++;
            // Each enterprise group overwrites the "vendor" key, so with two enterprise groups the
            // later one in the list is the one kept.
            if(j.isEnterprise()){
                GsonBuilder gsonb2 = new GsonBuilder();
                String json = gsonb2.setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(j);
                // 儲存企業群組資料
                inputData_String("vendor", json);
            }
        }
     
        // An empty array leaves the list without an adapter; the no-group label is set only for
        // the "null" case above.
        if(i>0){
            mGroupAdapter mAdapter = new mGroupAdapter();
            mAdapter.setGroup(group_list);
            lv.setAdapter(mAdapter);
        }

        
    } catch (Exception e) {
        System.out.println(e.getMessage());
    }

}
};

    private OnItemClickListener listener = new OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
               // The position indexes group_list, the same list the adapter shows.
               Vendor m = (Vendor) group_list.get(position);
               GsonBuilder gb_mission = new GsonBuilder();
               gb_mission.setDateFormat("yyyy-MM-dd HH:mm:ss");
               Gson gson_mission = gb_mission.create();
               String json_mission = gson_mission.toJson(m);
               toNewGroupActivity(json_mission,position);               
        }

    };

    /**
     * Packs the group JSON under "data" and opens GroupMainActivity, which reads its group from
     * that extra.
     */
    public void toNewGroupActivity(String data,int position){
            Intent i = new Intent();      
            Bundle bundle = new Bundle();
            bundle.putString("data", data);   

            i.putExtras(bundle);
            i.setClass(this, GroupMainActivity.class);
            startActivity(i);




    }


}
