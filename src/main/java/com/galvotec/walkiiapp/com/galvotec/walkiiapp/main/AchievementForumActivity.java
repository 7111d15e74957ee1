/*
 * Shows the discussion thread for one achievement and lets the current account post to it.
 * onCreate wires up the views and the image loader, reads the achievement number from the intent
 * and fetches the thread on a worker thread. The fetched "dataList" JSON string is handed to the
 * forum_list Handler, which parses it on the main thread, reverses it and installs a new
 * ItemAdapter. Sending a message posts one entry on another thread and, on success, fetches the
 * whole thread again. GetParameter must set achievementNo and accountinfo before either network
 * call reads them.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementForum;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementForumId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsForumShow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AchievementForumActivity extends BaseActivity {

	/**
	 * Rounds each loaded avatar into a circle and plays a 500 ms fade only the first time a URI is
	 * shown. displayedImages is static and synchronized, so the "already shown" record is shared
	 * by every adapter and survives reloads of the list.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap means nothing is drawn here, and the URI is not recorded as shown.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					imageView.setImageBitmap(new BitmapCircle().toRoundBitmap(loadedImage));
					FadeInBitmapDisplayer.animate(imageView, 500);
				} else {
					imageView.setImageBitmap(new BitmapCircle().toRoundBitmap(loadedImage));
				}
				// The URI is appended on every completion, so it may appear several times; only
				// contains() reads the list.
				displayedImages.add(imageUri);
			}
		}
	}

	private EditText  				input_Msg;
	private Button    				btn_Send_msg;
	private ListView  				listview_Forum;
	private ArrayList<AchievementsForumShow> arraylist_Forum;
	private Account 				accountinfo;
	private int 					achievementNo;
	private ProgressBar				progressbar;
	
	/**
	 * Shared by both worker threads to build request bodies; Date fields are written with this
	 * pattern.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    
    /**
     * Created during field setup on the main thread, so handleMessage runs there and may touch the
     * ListView. The "response" value is the raw dataList string, and the literal "null" means
     * nothing is loaded.
     */
    private Handler forum_list = new Handler() {
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	
	    	String response = msg.getData().getString("response");
	    	
	    	if (response.equals("null")) {
	    		return;
	    	}  
			
	    	try {
	    		
	    		arraylist_Forum = new ArrayList<AchievementsForumShow>();
	    		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	    		// The parsed list replaces the empty one built just above.
	    		arraylist_Forum = gson.fromJson(response, new TypeToken<List<AchievementsForumShow>>() {}.getType());   
	    		// Server order is reversed before display, so the last element received becomes
	    		// row 0.
	    		Collections.reverse(arraylist_Forum);
	    		// A fresh adapter on every load makes getCount and getView read the newly assigned
	    		// arraylist_Forum.
	    		ItemAdapter adapter = new ItemAdapter();
	    		listview_Forum.setAdapter(adapter);
	    		// Hides the bar shown by the send button; if parsing throws, the error is only
	    		// printed and the bar stays as it was.
	    		progressbar.setVisibility(View.INVISIBLE);
	    		
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
	    }
	};  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or the window throws.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.achievement_forum);
		this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON); 

		getSupportActionBar().hide();
		// findView must run before GetParameter, because the send listener and the network
		// callbacks use the views it looks up.
		findView();
		progressbar.setVisibility(View.INVISIBLE);
		GetParameter();
		Actionbar(" ");
	}

    private void Actionbar(String title) {
  		Button btn = (Button) findViewById(R.id.btn_back);
  		TextView back_title = (TextView) findViewById(R.id.tv_title);
  		back_title.setText(title);
  			
  		btn.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				finish();
  			}
  		});
  	}

	/**
	 * msg is a string resource id, not literal text.
	 */
	private void show_info(int msg){		
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show(); 		
	}
	
	private void GetParameter(){
		       
        Bundle bundle = this.getIntent().getExtras();
        // Bundle.getInt gives 0 when "achievement_no" is missing.
        achievementNo = bundle.getInt("achievement_no");
        accountinfo = new Account().getLocAccount(this);  
        
        // The first load starts before the send listener is attached.
        API_getAchievement();
        
		//  發送
		btn_Send_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The length is checked on the unfiltered text: 49 characters are posted, while 50
				// or more show the too-long notice.
				if(input_Msg.getText().toString().equalsIgnoreCase("")){
					show_info(R.string.show_no_input);
					return;
				}else if(input_Msg.getText().toString().length()<50){
					
					// 過濾特殊字串
					InjectionFilter  filter = new InjectionFilter();
					// Only the filtered text is sent and, on an error, restored to the input.
					String message = filter.filter(input_Msg.getText().toString());
					
					
		            progressbar.setVisibility(View.VISIBLE);
					API_insertAchieveForum(message);
				    // Cleared as soon as the post starts; an error puts the (filtered) text back.
				    input_Msg.setText("");
				}else{				
					show_info(R.string.show_msg_toolong);
				}
			}
		});
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        	// The hardware back key ends the screen the same way as the title-bar back button.
        	case KeyEvent.KEYCODE_BACK:      
        		to_main();
        			return true;	                
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public void to_main(){
    		finish();
    }

    /**
     * Each call starts its own thread and posts {"achievementNo": n}. The "dataList" value is
     * passed on as a raw JSON string. Any network or JSON error is printed, the progress bar is
     * hidden and a failure notice is shown; no message reaches the handler.
     */
    private void API_getAchievement(){
    	
    	Thread netThread=new Thread(new Runnable(){
    			public void run(){    			
    			
    			String url = getText(R.string.api_getAchievementsForumList).toString(); // 設定Post路徑
    			
    			Map<String, Object> params = new HashMap<String, Object>();	
    			
    			params.put("achievementNo", achievementNo);	    			
    			
    			String str_params = gson.toJson(params);			
				Bundle bundle     = new Bundle();
			
				try {  				
					String response = HttpUtile.getHtmlByPost(url, str_params);
					JSONObject resultJsonObject = new JSONObject(response);				
					String dataArray  = resultJsonObject.getString("dataList");
					
					// response is already used by the JSONObject constructor above this check.
					if (response != null) {  
						bundle.putString("response", dataArray);					
					} else {  
						bundle.putString("response", "null");
					}  
					// Sending through the Handler moves the parsed work onto the main thread.
					Message msg = new Message();  
					msg.setData(bundle);  
					forum_list.sendMessage(msg);    				
				} catch (Exception e1) {		
					e1.printStackTrace();
					// Views are touched only through runOnUiThread from this worker thread.
					runOnUiThread(new Runnable(){
						public void run() {
							progressbar.setVisibility(View.INVISIBLE);
							show_info(R.string.label_fail);
						}
					});
				}   			
    		}
    	});
    	netThread.start();
    }

	
	/**
	 * Inner class that reads the activity's arraylist_Forum directly. getItem returns the
	 * position, not the element.
	 */
	class ItemAdapter extends BaseAdapter {
	        	      	    
	    /**
	     * One listener per adapter, but its shown-URI record is static and shared.
	     */
	    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	    
		@Override
		public int getCount() {
			return arraylist_Forum.size();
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
		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder holder;
			
			// View-holder recycling: child views are looked up once per inflated row and reused
			// through the tag.
			if (convertView == null) {		
				convertView = getLayoutInflater().inflate(R.layout.list_forum,parent, false);

				holder = new ViewHolder();
				holder.username = (TextView) convertView.findViewById(R.id.name);
				holder.usermsg = (TextView) convertView.findViewById(R.id.msg);
				holder.senddate = (TextView) convertView.findViewById(R.id.date);
				holder.userimage = (ImageView) convertView.findViewById(R.id.image);
				holder.pic = (ImageView) convertView.findViewById(R.id.img);
				holder.btnimg = (Button) convertView.findViewById(R.id.btnimg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AchievementsForumShow item = arraylist_Forum.get(position);		
			// The post time is formatted for display by GMTTransfer.
			String date = new GMTTransfer().showDatewithmmddhhmm(item.getPostTime());
						
			holder.username.setText(item.getName());
			holder.senddate.setText(date);
			// The avatar loads asynchronously with the shared options; when it finishes, the
			// listener rounds it.
			imageLoader.displayImage(item.getImage(), holder.userimage, options, animateFirstListener);
			holder.usermsg.setText(item.getMessage());		
			// Every row is forced into the text-only layout. Setting this each time keeps recycled
			// rows consistent.
			holder.pic.setVisibility(View.GONE);
			holder.usermsg.setVisibility(View.VISIBLE);
			holder.btnimg.setVisibility(View.GONE);
			holder.btnimg.setClickable(false);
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
	 * The entry is built on the calling thread with sequence number 0, and only the HTTP call runs
	 * in the background. On success the list reloads, which also hides the progress bar. On
	 * failure the bar stays visible; on error it is hidden, the message is put back in the input
	 * and a failure notice is shown.
	 */
	private void API_insertAchieveForum(final String message) {
		
		final AchievementForum achievementForum = new AchievementForum();
		final AchievementForumId id = new AchievementForumId();
		id.setAchievementNo(achievementNo);
		id.setSequenceNo(0);
		achievementForum.setAccountSerialNo(accountinfo.getSerialNo());
		achievementForum.setId(id);
		achievementForum.setMessage(message);		
		achievementForum.setPostTime(GMTTransfer.setGMTdate(0));		

    	Thread netThread=new Thread(new Runnable(){
    			public void run(){    			
    			
				Bundle bundle = new Bundle();
				
				String url = getText(R.string.api_insertAchieveForum).toString(); // 設定Post路徑
				
				Map<String, Object> params = new HashMap<String, Object>();
				// The entity is wrapped under "achievementForum" and serialized by the shared
				// gson, so its postTime uses the yyyy-MM-dd HH:mm:ss pattern.
				params.put("achievementForum", achievementForum);
				
				String str_params = gson.toJson(params);
				
					
				try {
					String response = HttpUtile.getHtmlByPost(url, str_params);
										
					JSONObject resultJsonObject = new JSONObject(response);

					Boolean isSuccess = resultJsonObject.getBoolean("isSuccess");

					if (isSuccess) {						
						// Called from this worker thread; API_getAchievement starts yet another
						// thread for the reload.
						API_getAchievement();
					} else {			
		        		runOnUiThread(new Runnable(){
		        		    public void run() {
		        		    	show_info(R.string.label_fail); 
		        		    }
		        		});
					}
					
				} catch (Exception e) {
					runOnUiThread(new Runnable(){
						public void run() {
							progressbar.setVisibility(View.INVISIBLE);
							input_Msg.setText(message);
							show_info(R.string.label_fail);
						}
					});
					e.printStackTrace();					
				}
    		}
    	});
    	netThread.start();
	}

	 /**
	  * Looks up every view the activity uses and configures the image loader; it has to run before
	  * any list or network work.
	  */
	 private void findView() {	
		input_Msg = (EditText) findViewById(R.id.msg);		
		listview_Forum = (ListView) findViewById(R.id.listView);
		listview_Forum.setDivider(null);
		progressbar = (ProgressBar)findViewById(R.id.progressBar1);  
		
		btn_Send_msg = (Button) findViewById(R.id.send);
		
		// The same noimg drawable stands in while loading, for an empty URI and on failure.
		// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving the bitmap memory.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.noimg)
				.showImageForEmptyUri(R.drawable.noimg)
				.showImageOnFail(R.drawable.noimg)
				.cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisc()
				.build();
	
			// Create global configuration and initialize ImageLoader with this configuration
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.defaultDisplayImageOptions(options)
					.memoryCache(new WeakMemoryCache())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.build();
			// ImageLoader is a process-wide singleton, and it is initialised here every time the
			// activity is created.
			imageLoader.init(config);
	    }
	
	/**
	 * Built in findView and passed to every displayImage call in the adapter.
	 */
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance(); 	 

}
