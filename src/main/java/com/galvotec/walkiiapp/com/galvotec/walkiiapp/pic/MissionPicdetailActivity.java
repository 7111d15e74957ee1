/*
 * Shows one account's achievements for one mission as a list, each row pairing the account's name
 * and round avatar with the achievement's note, time and picture. onCreate sets up the window and
 * both image loaders, then reads the mission JSON and the account serial number from the launching
 * intent. Two chained background requests follow: the first fetches the account by serial number
 * and replaces the locally saved copy, and only after it succeeds does the second fetch the
 * achievement list. That list reaches the UI thread through mHandler_, which builds an ItemAdapter
 * that reads accountinfo and both loaders for every row.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissionPicdetailActivity extends BaseActivity {

	private ArrayList arraylist;
	/**
	 * Starts as the locally saved account and is then overwritten by the server copy in
	 * API_GetAccount; getView reads its name and image for every row.
	 */
	private Account accountinfo = null;
	private ListView listview;
	DisplayImageOptions options;
	DisplayImageOptions options2;
	/**
	 * Both fields hold the singleton from getInstance(), so they are the same loader; each
	 * displayImage call passes its own options explicitly.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	ImageLoader imageLoader2 = ImageLoader.getInstance();

	
	/**
	 * Reads date fields in "yyyy-MM-dd HH:mm:ss" form when GetParameter parses the MyMissionInfo
	 * extra.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	
	/*成就 start*/
    private Handler mHandler_ = new Handler() { 
	    // Runs on the UI thread because this Handler is created with the activity and binds to the
	    // main Looper; it receives the dataList JSON text from API_GetImgList under the key
	    // "response".
	    public void handleMessage(Message msg) { 
	        super.handleMessage(msg); 
	        Bundle bunle = msg.getData(); 
	        String data = bunle.getString("response");
	        // The literal string "null" marks a missing result; returning leaves the list with no
	        // adapter.
	        if (data.equalsIgnoreCase("null")) { 
	            return; 
	        } 
	                
	        // A parse failure is only printed, so the list stays as it was.
	        try {  
	        	Gson gap = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	            // The TypeToken keeps the generic element type so Gson builds Achievements objects
	            // rather than maps.
	            Type listType = new TypeToken<List<Achievements>>(){}.getType();
				List<Achievements> list = (List<Achievements>)gap.fromJson(data, listType); 
				
				// Each response creates a new adapter that replaces any earlier one.
				ItemAdapter adpItem = new ItemAdapter(); 
				adpItem.setList(list);
				listview.setAdapter(adpItem);
	           
	        } 
	        catch (Exception e) { 
	            System.out.println(e.getMessage()); 
	        } 
	    } 
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView; once content is set, the window throws
        // instead.
        getWindow().requestFeature(Window.FEATURE_PROGRESS); // it must be before set view
        setContentView(R.layout.list_only_activity);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().hide(); // hide system toolbar
        
        // Runs before GetParameter so listview and the loaders exist before any response can reach
        // the handler.
        findView(); // find the layout
        GetParameter();
        // Uses a single space, so the title bar shows no text.
        Actionbar(" ");
		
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
	 * The int is a string resource id, so the toast shows that resource's text.
	 */
	private void show_info(int info)
	{
		Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
	}
	
	private void GetParameter()
	{
        // Expects the extras "data" (MyMissionInfo JSON) and "id" (the account serial number to
        // show).
        Bundle extras = getIntent().getExtras();
        String data = extras.getString("data");
        int serialno = extras.getInt("id");
        MyMissionInfo mymissioninfo = gson.fromJson(data, MyMissionInfo.class);
        // The local account fills accountinfo until the server copy replaces it.
        accountinfo = new Account().getLocAccount(MissionPicdetailActivity.this);
        // Only the mission number is taken from the parsed mission.
        API_GetAccount(serialno,mymissioninfo.getMissionNo());
	}
	
	/**
	 * Posts a nested body to the api_getAccountbySerialNo URL; for example, id 42 sends
	 * {"account":{"serialNo":42}}.
	 */
	private void API_GetAccount(final int id,final int missonno)
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				String actionurl = MissionPicdetailActivity.this.getText(R.string.api_getAccountbySerialNo).toString();
	            Bundle data = new Bundle();
				Map<String,Object> ch_datas_json = new HashMap<String,Object>();
				ch_datas_json.put("serialNo", id);
				Map<String,Object> ch_datas = new HashMap<String,Object>();
				ch_datas.put("account", ch_datas_json);

				Gson gap = new Gson();
				String MissionJson = gap.toJson(ch_datas);
				
				try {
					// A blocking network call, which is why it runs on this worker thread.
					JSONObject jsonObjRecv = new JSONObject(HttpUtile.getHtmlByPost(actionurl, MissionJson));
				    String key =  jsonObjRecv.getString("account");
				    Gson gson = new Gson();
				    // The response's "account" field is JSON text that Gson turns into the Account
				    // used by the rows.
				    accountinfo = gson.fromJson(key, Account.class);
				    // Chained here so the image list is requested only after the account lookup
				    // succeeded; any failure above is printed and the list is never requested.
				    API_GetImgList(id,missonno);

				}catch(Exception e) {
				    e.printStackTrace();
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Posts a flat body; for example, id 42 and mission 7 send accountSerialNo 42 and missionNo 7,
	 * in whatever order the HashMap yields them.
	 */
	private void API_GetImgList(final int id, final int missonno){
		Runnable runnable = new Runnable() {
		    public void run() {
		            Bundle data = new Bundle();
		            Map<String,Object> ch_datas = new HashMap<String,Object>();
		            ch_datas.put("accountSerialNo", id);
		            ch_datas.put("missionNo", missonno);

		            String actionurl = MissionPicdetailActivity.this.getText(R.string.api_getachievebymsidanduid).toString();

		            Gson gap = new Gson();
		            String MissionJson = gap.toJson(ch_datas);
					
					try {
						String str = HttpUtile.getHtmlByPost(actionurl, MissionJson);
						JSONObject jsonObjRecv = new JSONObject(str);
					    // The response's "dataList" field is passed on as raw JSON text for the
					    // handler to parse.
					    String key =  jsonObjRecv.getString("dataList");
					    if (str != null) {
						    data.putString("response", key);
			            } else {
			                data.putString("response", "null");
			            }
			            Message msg = new Message();
			            msg.setData(data);
			            // Hands the result to the UI thread, since the list view may only be
			            // touched there.
			            mHandler_.sendMessage(msg);
					}catch(Exception e) {
					    e.printStackTrace();
					}
		    }
		};
		new Thread(runnable).start();
	}
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back finishes the screen and returns true so default key handling does not also run.
        if(keyCode==android.view.KeyEvent.KEYCODE_BACK) { 
            finish();
            return true;
        } 
        return super.onKeyDown(keyCode, event); 
    } 
	   
	private void findView() {
	    
	    // list view to show achievement list 
	    listview = (ListView)findViewById(R.id.listView);
	    
	    
	    // The mission pictures use noimg while loading, for an empty URI and on failure; RGB_565
	    // stores 2 bytes per pixel instead of 4 for ARGB_8888.
	    options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.noimg)
		.showImageForEmptyUri(R.drawable.noimg)
		.showImageOnFail(R.drawable.noimg)
		.cacheInMemory()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.cacheOnDisc()
		.build();
	    
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(options)
		.memoryCache(new WeakMemoryCache())
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		.build();
		// Sets FIFO task order and a weak-reference memory cache for the loader.
		imageLoader.init(config);
	    
		
		
        
		// face image circle
	    options2 = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.pic_nobody_v1)
		.showImageForEmptyUri(R.drawable.pic_nobody_v1)
		.showImageOnFail(R.drawable.pic_nobody_v1)
		.cacheInMemory()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.cacheOnDisc()
		.build();
	    
		// my info image
		ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(options2)
		.memoryCache(new WeakMemoryCache())
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		.build();
		// The avatar options fall back to pic_nobody_v1 in the same three cases.
		imageLoader2.init(config2);
	}
	
	/**
	 * setList replaces the list wholesale; getItem and getItemId both return the position rather
	 * than the Achievements entry.
	 */
	class ItemAdapter extends BaseAdapter {

		private List<Achievements> list = new ArrayList<Achievements>();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();


		public int getCount() {
			
		    return list.size();
		}
		
		public void setList(List<Achievements> __list) {
		    this.list = __list;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and caches its views in a ViewHolder only when no recycled row is
			// offered; recycled rows reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_picdetail, parent, 
						false);
				holder = new ViewHolder();
				holder.username   = (TextView) convertView.findViewById(R.id.name);
				holder.usermsg    = (TextView) convertView.findViewById(R.id.msg);
				holder.senddate   = (TextView) convertView.findViewById(R.id.date);
				holder.userimage  = (ImageView) convertView.findViewById(R.id.image);
				holder.pic  = (ImageView) convertView.findViewById(R.id.img);
				holder.btnimg     = (Button) convertView.findViewById(R.id.btnimg);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			Achievements s        = list.get(position);
			GMTTransfer gmt_tl = new GMTTransfer();
			// The row time comes from the times value on the achievement's id.
			String day         = gmt_tl.showDatewithmmddhhmmss(s.getId().getTimes());
			holder.username.setText(accountinfo.getName());
			holder.usermsg.setText(s.getNote());
			holder.senddate.setText(day);
			// The avatar uses options2 and the rounding listener below; the mission picture uses
			// the shared tool listener.
			imageLoader2.displayImage(accountinfo.getImage(), holder.userimage, options2,animateFirstListener);
			imageLoader.displayImage(s.getImageUrl(), holder.pic, options,animateFirstListener2);
		
			return convertView;
		}
		
		private class ViewHolder {
			public TextView username;
			public TextView usermsg;
			public TextView senddate;
			public ImageView userimage;
			public ImageView pic;
			public Button btnimg;	
		}
	}	

	/**
	 * Rounds every loaded avatar through BitmapCircle and fades it in only the first time its URI
	 * is shown.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every instance and every adapter shares one record of shown
		 * URIs for the life of the process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap leaves the stub or failure drawable in place.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					BitmapCircle bm_c = new BitmapCircle();
					Bitmap bm_after     =  bm_c.toRoundBitmap(loadedImage);
					imageView.setImageBitmap(bm_after);
					// The 500 ms fade starts after the rounded bitmap is set.
					FadeInBitmapDisplayer.animate(imageView, 500);
				}
				else
				{
					BitmapCircle bm_c = new BitmapCircle();
					Bitmap bm_after     =  bm_c.toRoundBitmap(loadedImage);
					imageView.setImageBitmap(bm_after);
				}
				displayedImages.add(imageUri);
			}
		}
	}
}
