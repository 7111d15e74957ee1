/*
 * Shows another user's profile: an Account arrives as JSON in the "data" intent extra, and its
 * name and picture are shown while four background threads post to the server for follow counts,
 * medals, missions and the follow relationship with the locally stored account. Each thread reads
 * one list field from the JSON reply and hands it as a string in a Bundle to a Handler, which
 * fills the views on the main thread. The string "null" stands for no data. findView must run
 * before init, because init and the handlers write to the views and use the loader options it sets
 * up. Each follow click calls the server and then asks for the relationship again, so the button
 * follows the newest reply.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.mappingTable;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.FriendList;
import com.galvotec.walkiiapp.com.runii.walkii.bean.FriendListId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {


	/**
	 * Replaced in init by getLocAccount(this). Its serial number is the viewer side of the
	 * relationship query and of a new follow, and it decides whether the follow button is hidden.
	 */
	private Account Host = Account.getInstance();
    private ImageView img;
    private TextView tvindex1 , tvindex2, tvUfollow , tvFollowU,tvName,tvMedal;
    private Button btn_follow,btnMore;
    /**
     * Profile being viewed. Every request thread reads its serial number, so it must be set before
     * they start.
     */
    private Account account;
    private FrameLayout frame;
    private GridView gridView;
    private ArrayList<Medal> medal_list;
    /**
     * Display size in pixels, filled in findView and used by resizeView to scale reference
     * coordinates.
     */
    private int screen_w,screen_h;
 	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in findView. It is shared by the loader configuration and by each medal cell's
	 * displayImage call.
	 */
	DisplayImageOptions options;
    /**
     * Wires the title bar inside the layout. The back button only finishes the activity, since
     * onCreate hides the system action bar.
     */
    private void Actionbar() {
    	
   		Button btnBack = (Button) findViewById(R.id.btn_back);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.title_profile);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
    	
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_profile);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.getSupportActionBar().hide();
		// Order matters: init sets text on views and starts threads whose handlers use the fields
		// findView fills.
		findView();
		Actionbar();
		init();

	}

	/**
	 * Returns right after finish when no account can be parsed, so no request thread starts
	 * without a profile.
	 */
	private void init() {
		
		String xml_data;
		Bundle b = this.getIntent().getExtras();
		if(b!=null){
			xml_data = b.getString("data");
		}else{
			xml_data = null;
		}
		// With no extras, xml_data stays null and Gson returns null for null input, so that case
		// ends in the toast and finish below.
		account = new Gson().fromJson(xml_data,Account.class);
		if(account==null){
			Toast.makeText(this, "資料載入失敗", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Done before the threads start because API_ConfirmFriendship and the follow listeners
		// read Host's serial number.
		Host = Host.getLocAccount(this);
		tvName.setText(account.getName());
		setUserPic(account.getImage());
		
		// The four requests run on separate threads, so their replies may arrive in any order.
		// Each handler updates only the views it owns.
		GetAccountFans();
		API_GetMedalList();
		API_GetMyMissionList();
		API_ConfirmFriendship();
		
		// Hands the whole account to MedalActivity. The button stays hidden until the medal
		// handler counts more than six medals.
		btnMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toMedalList(new Gson().toJson(account));				
			}
		});
		
		// Viewing one's own profile hides the follow button.
		if(account.getSerialNo()==Host.getSerialNo())
			btn_follow.setVisibility(View.GONE);
		
		Button btnimg= (Button) findViewById(R.id.btn_img);
		btnimg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only image values longer than 20 characters open the large view. Shorter
					// ones make the tap do nothing.
					if (account.getImage() != null && account.getImage().length()>20) {
						// 開啟大圖
						DialogshowPic(account.getImage());
					}
				}
			});
		
	}
	/**
	 * Shows a picture large in a dialog, loaded through the tool package's DownloadImageTask
	 * rather than this class's inner one. A null url loads a fixed fallback address. The dialog's
	 * button cancels it.
	 */
	private void DialogshowPic(String url) {

		final Dialog dialog = new Dialog(ProfileActivity.this,R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_pic);
		ImageView img = (ImageView)dialog.findViewById(R.id.img);
		Button btn = (Button)dialog.findViewById(R.id.btn);
		if (url == null) {
			com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask download = new com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask(img);
			download.execute("https://i.imgur.com/fXtOU97.png");
		}else{
			com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask download = new com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask(img);
			download.execute(url);
		}

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	
	/**
	 * Back finishes the activity and reports the key as consumed. Other keys get the default
	 * handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下KEYCODE_BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);

    }
	/**
	 * Caches the views, records the screen size for resizeView, hides the medal button until the
	 * count is known, and configures the shared ImageLoader.
	 */
	private void findView() {
		DisplayMetrics dm = new DisplayMetrics();
  		getWindowManager().getDefaultDisplay().getMetrics(dm);    
  		screen_w= dm.widthPixels;
  		screen_h= dm.heightPixels;
  		btn_follow = (Button) findViewById(R.id.btn_follow);
		btnMore = (Button) findViewById(R.id.more);
		btnMore.setVisibility(View.GONE);
		frame = (FrameLayout) findViewById(R.id.content_frame);
    	img = (ImageView) findViewById(R.id.img);
    	tvindex1 = (TextView) findViewById(R.id.index1);
    	tvindex2 = (TextView) findViewById(R.id.index2);
    	tvName = (TextView) findViewById(R.id.name);
    	tvUfollow = (TextView) findViewById(R.id.u_follow);
    	tvFollowU = (TextView) findViewById(R.id.follow_u);
    	tvMedal = (TextView) findViewById(R.id.count_medals);
    	gridView = (GridView) findViewById(R.id.grid2);
    	
		// Stub, empty and failure cases all show the noimg drawable. RGB_565 and IN_SAMPLE_INT
		// keep medal bitmaps small in memory.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.noimg)
		.showImageForEmptyUri(R.drawable.noimg)
		.showImageOnFail(R.drawable.noimg)
		.cacheInMemory()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT) 
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.cacheOnDisc()
		.build(); 
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .defaultDisplayImageOptions(options) 
                .memoryCache(new WeakMemoryCache()) 
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

        // Applies the configuration to the process-wide ImageLoader singleton that the medal cells
        // draw through.
        imageLoader.init(config);
        
        tvindex1.setText(R.string.tab_u_follow);
    	tvindex2.setText(R.string.tab_follow_u);

    	
	}
	
	/**
	 * Loads the avatar only when the address is non-null and shorter than 40 characters. Otherwise
	 * the layout's own image stays.
	 */
	private void setUserPic(String imgUrl){
		
		if(imgUrl!=null && imgUrl.length()<40){
			try{
				DownloadImageTask download = new DownloadImageTask(img);
				download.execute(imgUrl);
				}catch(Exception exception) {
				      System.out.println(exception.getMessage());
				}	
		}
					
	}

	/**
	 * Lays the grid out as a single row of no columns, 86dp per medal for the 82dp image and its
	 * gap. With 5 medals at density 2.0, the width is 5*86*2 = 860 px and each column is 164 px.
	 */
	private void setGridView(group_medal group,int no){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		float density  = dm.density;
		int gridWidth = (int) (no * 86 * density);
		int imageWidth = (int) (82 * density);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		gridView.setLayoutParams(params);
		gridView.setColumnWidth(imageWidth);
		gridView.setHorizontalSpacing(10);
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(no);
		gridView.setAdapter(group);
		
	}
	
	/**
	 * Gets the friendList JSON from API_ConfirmFriendship on the main thread and picks the follow
	 * button's text and click action. The literal "null" means no relationship: the button offers
	 * follow, and a click inserts a status 1 record from Host to this profile. org.json's
	 * getString turns a JSON null into that string.
	 */
	private Handler mHandler_friendship = new Handler(){    	
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	        Bundle data = msg.getData();
	        String serialNo = data.getString("response");
	        // Re-enabled on each reply, because every click disables the button until the
	        // follow-up query's reply arrives here.
	        btn_follow.setClickable(true);
	        
	         if( serialNo.equalsIgnoreCase("null")) {
	        	 btn_follow.setText(R.string.btn_follow);
	        	 btn_follow.setOnClickListener(new OnClickListener() {
	        		 public void onClick(View view) {
	        			 btn_follow.setClickable(false);
	        			 FriendList friendlist = new FriendList();
	        			 FriendListId friendlistid = new FriendListId();
	        			 friendlistid.setSerialNo(Host.getSerialNo());
	        			 friendlistid.setFriendSerialNo(account.getSerialNo());
	        			 friendlist.setId(friendlistid);
	        			 friendlist.setStatus(1);
	        			 insertFan(friendlist);
	        		 }
	        	 });   
	        						
				}else{
					try{
						// Final so the click listeners below can capture the record and send it
						// back.
						final FriendList ship = new Gson().fromJson(serialNo,FriendList.class);
						int status = ship.getStatus();
						// If the viewer created the record, the button shows following and a click
						// deletes it. Otherwise, status 2 shows following and a click sets status
						// 1, and any other status shows follow and a click sets status 2.
						if(ship.getId().getSerialNo() == Host.getSerialNo()){
							
							btn_follow.setText(R.string.btn_following);
							 btn_follow.setOnClickListener(new OnClickListener() {
				        		 public void onClick(View view) {
				        			 btn_follow.setClickable(false);
				        			 deteleFan(ship);
				        		 }
				        	 });
							
						}else if(status ==2 ){
							btn_follow.setText(R.string.btn_following);
							 btn_follow.setOnClickListener(new OnClickListener() {
				        		 public void onClick(View view) {
				        			 btn_follow.setClickable(false);
				        			 ship.setStatus(1);
				        			 updateFan(ship);
				        		 }
				        	 });
						
						}else{
							btn_follow.setText(R.string.btn_follow);
							 btn_follow.setOnClickListener(new OnClickListener() {
				        		 public void onClick(View view) {
				        			 btn_follow.setClickable(false);
				        			 ship.setStatus(2);
				        			 updateFan(ship);
				        		 }
				        	 });
						}
				   
					}catch(Exception exception) {
					      System.out.println(exception.getMessage());
					}
					}
			
		       
		}
	};
		
	/**
	 * Posts both serial numbers and forwards the reply's friendList field. If the post or the JSON
	 * parse throws, no message is sent, and the button keeps whatever clickability and listener it
	 * had.
	 */
	private void API_ConfirmFriendship() {
		new Thread(new Runnable() {	
			
			public void run() {					
				String api_url = getText(R.string.api_getFansrelation).toString();
				Bundle data = new Bundle();
				Map<String,Object > userInfo = new HashMap<String, Object>();					
				userInfo.put("serialNo", Host.getSerialNo());
				userInfo.put("friendSerialNo", account.getSerialNo());
				Gson gson = new Gson();
				String user = gson.toJson(userInfo);						
				try {
					String response = HttpUtile.getHtmlByPost(api_url, user);
					JSONObject jsonObject = new JSONObject(response);
					String dataList = jsonObject.getString("friendList");
					if (response != null)
						data.putString("response", dataList);
					else {
						data.putString("response", "null");										
					}
					Message msg = new Message();
					msg.setData(data);
					mHandler_friendship.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();	
				}
			}
		}).start();
	}
	
	/**
	 * Sends the whole record under the friendList key. The reply body is not read.
	 */
	private void deteleFan(final FriendList friendlist) {
		new Thread(new Runnable() {	
			
			public void run() {					
				String api_url = getText(R.string.api_detelefan).toString();
				Map<String,Object > userInfo = new HashMap<String, Object>();					
				userInfo.put("friendList", friendlist);
				Gson gson = new Gson();
				String user = gson.toJson(userInfo);
			    Bundle data = new Bundle();
				try {
					String response = HttpUtile.getHtmlByPost(api_url, user);
					// Asks the server for the relationship again, so the button text, listener and
					// clickability follow the server state. If the post throws, the relationship
					// is asked for again as well.
					API_ConfirmFriendship();
				} catch (Exception e) {
					API_ConfirmFriendship();
					e.printStackTrace();	
				}
			}
		}).start();
	}
	
	/**
	 * Same flow as deteleFan against the insert address. The relationship is queried again after
	 * success or failure.
	 */
	private void insertFan(final FriendList friendlist) {
		new Thread(new Runnable() {	
			
			public void run() {					
				String api_url = getText(R.string.api_inserFriens).toString();
				Map<String,Object > userInfo = new HashMap<String, Object>();					
				userInfo.put("friendList", friendlist);
				Gson gson = new Gson();
				String user = gson.toJson(userInfo);
			    Bundle data = new Bundle();
				try {
					String response = HttpUtile.getHtmlByPost(api_url, user);
					API_ConfirmFriendship();
				} catch (Exception e) {
					e.printStackTrace();	
					API_ConfirmFriendship();
				}
			}
		}).start();
	}
	/**
	 * Same flow, sending the record whose status the click has already changed.
	 */
	private void updateFan(final FriendList friendlist) {
		new Thread(new Runnable() {	
			
			public void run() {					
				String api_url = getText(R.string.api_updatefan).toString();
				Map<String,Object > userInfo = new HashMap<String, Object>();					
				userInfo.put("friendList", friendlist);
				Gson gson = new Gson();
				String user = gson.toJson(userInfo);
			    Bundle data = new Bundle();
				try {
					String response = HttpUtile.getHtmlByPost(api_url, user);
					API_ConfirmFriendship();
				} catch (Exception e) {
					e.printStackTrace();	
					API_ConfirmFriendship();
				}
			}
		}).start();
	}
	
	/**
	 * Parses the medal list and shows the full total. It keeps at most the first 15 medals for the
	 * grid and shows the more button when there are over six. With 20 medals, count is 20, no is
	 * 15, and the grid gets 15 columns.
	 */
	private Handler mHandler_medal = new Handler(){    	
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	        Bundle data = msg.getData();
	        String dataList = data.getString("response");
	         if( dataList.equalsIgnoreCase("null")) {
					tvMedal.setText("0");
				} else {
					try{
						medal_list = new ArrayList<Medal>();
		 				GsonBuilder gsonb = new GsonBuilder();
		 				Gson gson;
		 				gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
		 				gson = gsonb.create();
		 				List<Medal> medals = gson.fromJson(dataList, new TypeToken<List<Medal>>() {
		 				}.getType());
		 				
		 				int count= 0;
		 				int no = 0;
						// no is both the insertion index and the grid's column count. count keeps
						// rising past 15, so the label shows the full total.
						for (Medal medal : medals) {
							if(no<15){
								medal_list.add(no, medal);
								no++;
							}
							count++;
						}
		 				tvMedal.setText(count + "");
		 				if(count >6)
		 				btnMore.setVisibility(View.VISIBLE);
		 				
		 				group_medal group = new group_medal();
		 				group.setMission(medal_list);
		 				setGridView(group, no);
						
					}catch(Exception exception) {
						      System.out.println(exception.getMessage());
						}
					}
			
		}
	};
	
	
	/**
	 * Posts the profile's serial number and forwards the dataList field. A failure sends no
	 * message, so the medal label keeps its layout text.
	 */
	private void API_GetMedalList() {
		new Thread(new Runnable() {	
			
			public void run() {	
				Bundle data = new Bundle();
				Map<String,Object > userInfo = new HashMap<String, Object>();					
				userInfo.put("accountSerialNo",account.getSerialNo());
				String api_url = getText(R.string.api_getMedalList).toString();
				Gson gson = new Gson();
				String user = gson.toJson(userInfo);			    
				try {
					String response = HttpUtile.getHtmlByPost(api_url, user);
					JSONObject jsonObject = new JSONObject(response);
					String dataList = jsonObject.getString("dataList");
					if (response != null)
						data.putString("response", dataList);
					else {
						data.putString("response", "null");										
					}
					Message msg = new Message();
					msg.setData(data);
					mHandler_medal.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();	
				}
			}
		}).start();	
	}
	
	
	/**
	 * Fills both follow counts from one message: response feeds tvUfollow and response2 feeds
	 * tvFollowU. Each list is parsed in its own try, so a malformed list leaves only its own label
	 * unchanged.
	 */
	private Handler Friend_List = new Handler(){    	
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	        Bundle data = msg.getData();
	        String dataList = data.getString("response");
	        String dataList2 = data.getString("response2");
	         if( dataList.equals("null")) {
		        	tvUfollow.setText("0");
				} else {
					List<Account> myFriendsList ;
		    		try{
		    				GsonBuilder gsonb = new GsonBuilder();
		    				Gson gson;
		    				gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
		    				gson = gsonb.create();
		    				myFriendsList = gson.fromJson(dataList, new TypeToken<List<Account>>() {
		    				}.getType());
		    				
		    				tvUfollow.setText( myFriendsList.size() + "");
		    				
		    				
		    				}catch(Exception exception) {
		    					      System.out.println(exception.getMessage());
		    					}
			        
				}
		        
		        if( dataList2.equalsIgnoreCase("null")) {
		        	tvFollowU.setText("0");
				} else {
					List<Account> myFriendsList ;
		    		try{
		    				GsonBuilder gsonb = new GsonBuilder();
		    				Gson gson;
		    				gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
		    				gson = gsonb.create();
		    				myFriendsList = gson.fromJson(dataList2, new TypeToken<List<Account>>() {
		    				}.getType());
		    				
		    				tvFollowU.setText(myFriendsList.size()+"");
		    				
		    				
		    				}catch(Exception exception) {
		    					      System.out.println(exception.getMessage());
		    					}
			        
				}
		}
	};
	
	/**
	 * Posts the profile's serial number and forwards dataList and dataList2 from a single reply. A
	 * failure sends no message, so both labels keep their layout text.
	 */
	private void GetAccountFans() {
		
		new Thread(new Runnable() {
			public void run() {
				String api_url = getText(R.string.api_getFollows).toString();
				Map<String, Object> userinfo = new HashMap<String, Object>();
				userinfo.put("serialNo",account.getSerialNo());
				
				String profileGson = new Gson().toJson(userinfo);
				Bundle data = new Bundle();
				try {
					String response = HttpUtile.getHtmlByPost(api_url, profileGson);
					JSONObject  jsonObject = new JSONObject(response);
					String dataList = jsonObject.getString("dataList");
					String dataList2 = jsonObject.getString("dataList2");
					if (response != null){
						data.putString("response", dataList);
						data.putString("response2", dataList2);
					}
					else {
						data.putString("response", "null");
					}
					android.os.Message msg = new android.os.Message();
					msg.setData(data);
					Friend_List.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Keeps the first ten missions in server order and draws them only when at least one exists.
	 * count keeps rising past ten but is not shown.
	 */
	private Handler handler_my_mission_list = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String dataList = data.getString("response");
			if (!dataList.equalsIgnoreCase("null")) {
						
						try{
							final ArrayList<MyMissionInfo> mission_list = new ArrayList<MyMissionInfo>();
			 				GsonBuilder gsonb = new GsonBuilder();
			 				Gson gson;
			 				gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
			 				gson = gsonb.create();
			 				List<MyMissionInfo> mi_list = gson.fromJson(dataList, new TypeToken<List<MyMissionInfo>>() {
			 				}.getType());
			 				
			 				int count= 0;
							for (MyMissionInfo mission : mi_list) {
								if(count < 10)
								mission_list.add(mission);
								count++;
							}
			 				if(mission_list.size() >0){
							setMissionList(mission_list);
			 				}
						}catch(Exception exception) {
						      System.out.println(exception.getMessage());
						}

			}
		}
	};
	
	
	/**
	 * Sends a message only after dataList has been read. Unlike the other loaders, it never posts
	 * the "null" fallback.
	 */
	private void API_GetMyMissionList() {
		new Thread(new Runnable() {	
			
			public void run() {					
				String api_url = getText(R.string.api_getMyMissionList).toString();
				Bundle data = new Bundle();
				Map<String,Object > userInfo = new HashMap<String, Object>();					
				userInfo.put("accountSerialNo", account.getSerialNo());
				Gson gson = new Gson();
				String user = gson.toJson(userInfo);						
				try {
					String response = HttpUtile.getHtmlByPost(api_url, user);
					JSONObject jsonObject = new JSONObject(response);
					String dataList = jsonObject.getString("dataList");
					
					if (response != null){
						data.putString("response", dataList);
						// set data to handler
						Message msg = new Message();
						msg.setData(data);
						// send back the data
						handler_my_mission_list.sendMessage(msg);
					}	
				} catch (Exception e) {
					e.printStackTrace();	
				}
			}
		}).start();
	}

	/**
	 * Draws on the reference 720x1280 grid: a separator at y 0 and after each 90-unit row, the
	 * name at x 35, and the date right-aligned within 700. Three missions put separators at 0, 90,
	 * 180 and 270 and the white block at 90*3+90 = 360.
	 */
	private void setMissionList(ArrayList<MyMissionInfo> list) {
		
		// Top separator at reference y 0, above the first row.
		ImageView gap = new ImageView(this);
		gap.setLayoutParams(resizeView(0, 0, 720, 1));
    	gap.setBackgroundColor(Color.rgb(220,220,220));
    	frame.addView(gap);
    	
    	// Row i starts at y 90*i. Its name and date text sit at +25 and its separator at +90, so
    	// row 0 has text at 25 and a separator at 90.
    	for(int i=0;i < list.size();i++){
    		ImageView gap2 = new ImageView(this);
    		gap2.setLayoutParams(resizeView(0, 90*i+90, 720, 1));
    		gap2.setBackgroundColor(Color.rgb(220,220,220));
        	frame.addView(gap2);
        	
        	TextView tvAccount = new TextView(this);
    		tvAccount.setLayoutParams(resizeView(35, 90*i+25, 600, 80));
    		tvAccount.setText(list.get(i).getMissionName());
    		tvAccount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
    		tvAccount.setTextColor(new mappingTable().main_color);
    		frame.addView(tvAccount);
    		
    		
    		TextView tvDistance = new TextView(this);
    		// Starts at x 0 so that right gravity lines the date up near the right edge, while the
    		// name starts 35 units in.
    		tvDistance.setLayoutParams(resizeView(0, 90*i+25, 700, 80));
    		tvDistance.setText(new GMTTransfer().showDatewithyyyymmdd(list.get(i).getStartDate()));
    		tvDistance.setGravity(Gravity.RIGHT);
    		tvDistance.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
    		tvDistance.setTextColor(Color.GRAY);
    		frame.addView(tvDistance);
        	
    	}
    	ImageView imgM1 = new ImageView(this);
    	// With three missions this 80-unit white block spans reference y 360 to 440, below the
    	// last separator.
    	imgM1.setLayoutParams(resizeView(0, 90*list.size()+90, 720, 80));
    	imgM1.setBackgroundColor(Color.WHITE);
    	frame.addView(imgM1);

    	
	}
	
	// Scales a 720x1280 reference layout to the actual screen size
	private ViewGroup.LayoutParams resizeView(int x,int y,int w,int h){
		FrameLayout.LayoutParams lp;
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);    	
	    	
	    	// x and width scale by the width ratio, y and height by the height ratio. On a
	    	// 1080x1920 screen both ratios are 1.5, so a separator at y 90 lands at 135 px.
	    	double rateX = (double)screen_w / (double)720;
			double rateY= (double)screen_h /(double) 1280;
			
			
			 lp.leftMargin = (int)(x * rateX);
			 lp.topMargin = (int)(y * rateY);
			 lp.width = (int)(w * rateX);
			 lp.height= (int)(h * rateY);
	    	
		return lp;
	}

	/**
	 * Adapter over the list given to setMission, which must be called before the grid asks for
	 * getCount. getItem returns the position, not the medal. getView reads the medal from the list
	 * itself.
	 */
	class group_medal extends BaseAdapter {

		  private ArrayList groupList;
		  private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener2();

		  public void setMission(ArrayList v_groupList){
		    this.groupList = v_groupList;
		    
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

		  public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder;
		    View row = convertView;

		      // A row is inflated only when no recycled view is offered. The holder keeps the
		      // image view, so recycled rows skip the lookup.
		      if (row == null) {
		    	LayoutInflater l = getLayoutInflater(); 
		  	    row = l.inflate(R.layout.grid_item_group,parent, false);
		        holder = new ViewHolder();
		        holder.image = (ImageView)row.findViewById(R.id.image);
		        row.setTag(holder);
		      }
		      else {
		        holder = (ViewHolder)row.getTag();
		      }

		      // Load the medal image into the cell
		      Medal medal = (Medal)groupList.get(position);
		      // Uses the shared options, so the cell shows noimg while loading or when the medal's
		      // address is empty or fails.
		      imageLoader.displayImage(medal.getImageUrl(), holder.image, options, animateFirstListener);

		    return row;
		  }

		  
		  private class ViewHolder {
			    public ImageView image;	    
			  }
	
	}
	
	/**
	 * Puts the account JSON under the "data" key, the same key this activity reads its own account
	 * from.
	 */
	private void toMedalList(String xml_data){
		Intent i = new Intent();
		Bundle b = new Bundle();		
		b.putString("data",xml_data);
		i.putExtras(b);
		i.setClass(this, MedalActivity.class);
		startActivity(i);
	}
	
	/**
	 * Downloads one bitmap off the main thread and sets it on the given view after passing it
	 * through BitmapCircle.toRoundBitmap. Only the first url is used.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			// try-with-resources closes the stream whether decoding succeeds or throws. Any
			// failure is printed and the method returns null.
			try (InputStream in = new URL(urldisplay).openStream()) {
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
	        BitmapCircle mBitmapCircle = new BitmapCircle();	         
			bmImage.setImageBitmap(mBitmapCircle.toRoundBitmap(result));
		}
	}
	
}
