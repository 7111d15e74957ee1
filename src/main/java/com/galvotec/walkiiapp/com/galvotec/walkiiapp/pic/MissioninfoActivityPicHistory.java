/*
 * Shows a list of the current account's photo achievements for one mission, plus an optional
 * full-screen dialog that lists the account's revoked uploads for the same mission. onCreate binds
 * the views and configures the shared ImageLoader. initsetting then decodes the mission from the
 * "data" extra, loads the local account and starts a background POST. mHandler_ receives either
 * the "dataList" JSON or the "null" marker on the main thread and fills an ItemAdapter.
 * Dialog_upload_history repeats this fetch-then-handler path with its own endpoint, handler and
 * news_Adapter, and both adapters draw images with the shared options field.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Dialog;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementWithForum;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicHistory extends BaseActivity {
	private MyMissionInfo myMissionInfo;
	private ListView listview;
	DisplayImageOptions options;
	private ArrayList<MyMissionInfo> arraylist = new ArrayList<MyMissionInfo>();
	private List<Achievements> list = new ArrayList<Achievements>();
	private Account accountinfo = null;
	/**
	 * Process-wide singleton shared by both adapters; findView and Dialog_upload_history both pass
	 * it a configuration through init.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView tvSum;
	private TextView tvIndex;
	private Button btnMore;
	/**
	 * The date pattern lets date fields in the mission JSON parse when they are written as
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    ListView lv;
    private TextView tvindex;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, otherwise Android throws; the feature
        // value is set afterwards, once the window has its content.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.missioninfo_detail_page);
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().hide();
        // findView must run before initsetting, because initsetting writes to tvSum and reads no
        // other state that findView would set later.
        findView();
        initsetting();
        Actionbar(" ");
    }
    /**
     * Puts the given text in the custom title bar and wires its back button to close the screen;
     * onCreate passes a single space, so the title shows blank.
     */
    private void Actionbar(String tag) {
    	Button btn_back = (Button)this.findViewById(R.id.btn_back);
    	TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);
    	tvTitle.setText(tag);
  		//回上一頁
    	btn_back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				MissioninfoActivityPicHistory.this.finish();
			}
	    });
	}
	/**
	 * Parses the MyMissionInfo that the caller sent as JSON under "data", loads the local account
	 * and starts the image-list request. Both fields must be set before that request, because its
	 * worker thread reads them.
	 */
	private void initsetting(){
		//接收任務MyMissionInfo
        Bundle extras = getIntent().getExtras();
        String jsonString = extras.getString("data");
        extras.getInt("id");
    	myMissionInfo = gson.fromJson(jsonString, MyMissionInfo.class);
    	// Only missions of type 68 put their calorie value, followed by a space, into the total
    	// label.
    	if(myMissionInfo.getType()==68){
    		tvSum.setText(myMissionInfo.getCalorie()+" ");            
    	}
    	//取出使用者資訊
        Account accountDAO = new Account();
        accountinfo = accountDAO.getLocAccount(this);
        API_GetImgList();
	}
	private String getToken(){
		return tokenHandler.getToke(this);
	}
	
	/**
	 * Posts {"accountSerialNo": ..., "missionNo": ...} as JSON to the URL held in a string
	 * resource. This runs on a new thread, since Android forbids network calls on the main thread.
	 * The result always reaches mHandler_ as the "response" string in a Message bundle.
	 */
	private void API_GetImgList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle=new Bundle();

		    	Map<String, Object> values = new HashMap<String, Object>();
		  		values.put("accountSerialNo",accountinfo.getSerialNo());
		  		values.put("missionNo",myMissionInfo.getMissionNo());
		  		String url =getText(R.string.api_getachievebymsidanduid).toString();
		    	String jsonStr = new Gson().toJson(values);
				
				try {
					String response = HttpUtile.getHtmlByPost(url,jsonStr);
					JSONObject Jobject = new JSONObject(response);
					// Only the "dataList" field goes to the handler; if the post or the JSON parse
					// throws, the "null" marker is sent and the screen shows the no-data label.
					String results = Jobject.getString("dataList");  	     
					if(response!=null){
						 bundle.putString("response", results);
					}else{
						 bundle.putString("response", "null");
					}
					   Message msg = new Message();
					   msg.setData(bundle);
					   // mHandler_ was created on the main thread, so handleMessage runs there and
					   // may touch views.
					   mHandler_.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					bundle.putString("response", "null");
					Message msg = new Message();
					msg.setData(bundle);
					mHandler_.sendMessage(msg);
				}
			}
		  }).start();
    }
    /**
     * Turns the "dataList" JSON array into Achievements and shows them through a fresh ItemAdapter
     * each time a response arrives.
     */
    private Handler mHandler_ = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    	    String response= msg.getData().getString("response");
    	    // The comparison ignores case. A dataList that is JSON null also lands here, because
    	    // JSONObject.getString returns the text "null" for it.
    	    if(response.equalsIgnoreCase("null")){
    			tvIndex.setText(R.string.label_no_data);
    	    	return;
    	    }
    	    try{
    	    	// The list field keeps the parsed entries. The adapter gets its own list from a
    	    	// second parse of the same string.
    	    	list = new ArrayList<Achievements>();
        		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        		Type listType = new TypeToken<List<Achievements>>() {}.getType();
        		list = gson.fromJson(response, listType);
        		List<Achievements> arraylist = gson.fromJson(response, listType);
        		Iterator<Achievements> it = arraylist.iterator();

        		// walks the entries until the first one without authority
        		while (it.hasNext()) {
        		     Achievements pek = it.next();

        		     if (!pek.getAuthority())
        		     {
        		         break;
        		     }

        		 }
        	    // An empty array such as "[]" shows the no-data label, but the adapter is still
        	    // attached, so any earlier rows are cleared.
        	    if(arraylist.size()==0){
        	    		tvIndex.setText(R.string.label_no_data);
    	    	}
        	    	ItemAdapter adapter= new ItemAdapter();
        	    	adapter.setList(arraylist);
        	    	listview.setAdapter(adapter);

    	    }catch (Exception e) {
    	    	System.out.println(e.getMessage());
    	    }
    	} 
    }; 
    
    
    
    
  //返回建
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		if(keyCode==KeyEvent.KEYCODE_BACK){
 			this.finish();
 			return true;
 		}
 		return super.onKeyDown(keyCode, event);
 	}
	/**
	 * Binds the screen's views and sets the image options used for the list rows. The noimg
	 * drawable appears while a picture downloads, when its URI is empty and when loading or
	 * decoding fails.
	 */
	private void findView(){
		
		listview = (ListView) findViewById(R.id.listView);
		listview.setDivider(null);
		//img顯示設定
	    options = new DisplayImageOptions.Builder()
		  .showStubImage(R.drawable.noimg)          // 設定圖片下載期間的圖片
		  .showImageForEmptyUri(R.drawable.noimg)  // 設定圖片Uri為空或是錯誤的時候顯示的圖片
		  .showImageOnFail(R.drawable.noimg)        // 設定圖片加載/解碼過程中錯誤時候顯示的圖片
		  .cacheInMemory()                        // 設定下載的圖片是否緩存在內存中
		  .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		  .bitmapConfig(Bitmap.Config.RGB_565)
		  .cacheOnDisc()                          // 設定下載的圖片是否緩存在SD卡中
		  .build();                                 // 建立配置過得DisplayImageOption對象

	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				        .defaultDisplayImageOptions(options)
				        .memoryCache(new WeakMemoryCache())
				        .tasksProcessingOrder(QueueProcessingType.FIFO)
				        .build();
	    imageLoader.init(config);
	    tvIndex = (TextView)findViewById(R.id.text);
	    TextView tvMyRec = (TextView)findViewById(R.id.my_record);
	    tvMyRec.setText(R.string.label_my_record);
	    
	    TextView tvMyIndx = (TextView)findViewById(R.id.index_1);
	    tvMyIndx.setText(R.string.label_total);

	    tvSum = (TextView)findViewById(R.id.data);
	    tvSum.setText("0 kcal");

	    // The total caption and value start hidden.
	    tvMyIndx.setVisibility(View.INVISIBLE);
	    tvSum.setVisibility(View.INVISIBLE);
	  
	}
	/**
	 * Opens a full-screen dialog listing revoked uploads for this mission. It replaces the options
	 * field with a set that has no placeholder images, and from then on ItemAdapter rows also use
	 * that set.
	 */
	public void Dialog_upload_history(){
	    Dialog dialog = new Dialog(MissioninfoActivityPicHistory.this,R.style.Dialog_Fullscreen);
	    dialog.setContentView(R.layout.list_only_activity);
	    
		// 顯示設定
	    options = new DisplayImageOptions.Builder()
	    	.bitmapConfig(Bitmap.Config.RGB_565)
	    	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	    	.cacheInMemory()  
	    	.cacheOnDisc()                    
	    	.build();                    
	    //cache設定
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MissioninfoActivityPicHistory.this)
	        	.defaultDisplayImageOptions(options)
	        	.memoryCache(new WeakMemoryCache())
	        	.tasksProcessingOrder(QueueProcessingType.FIFO)
	        	.build();
	    imageLoader.init(config);
	    
	    //關閉視窗
		Button btn_back = (Button)dialog.findViewById(R.id.btn_back);
    	// tvindex and lv are kept in fields so that mHandler_achievement can reach the dialog's
    	// views when the response arrives.
    	tvindex=(TextView)dialog.findViewById(R.id.tvIndex);
    	lv = (ListView)dialog.findViewById(R.id.listView);
    	// dialog must be effectively final for the listener to capture it; cancel closes only the
    	// dialog, not the activity.
    	btn_back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
	    });
	    // The fetch is started before show, but its result is handled later on the main thread, so
	    // the dialog is already visible by then.
	    GetAchievementList();
    	dialog.show();
	}
	/**
	 * Sends the same account/mission body as API_GetImgList to the revoked-achievements URL and
	 * hands the "dataList" string, or "null" on any exception, to mHandler_achievement.
	 */
	private void GetAchievementList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle=new Bundle();

		    	Map<String, Object> values = new HashMap<String, Object>();
		  		values.put("accountSerialNo",accountinfo.getSerialNo());
		  		values.put("missionNo",myMissionInfo.getMissionNo());
		  		String url =getText(R.string.api_getRevokeAchievementsByMissionNo).toString();
		    	String jsonStr = new Gson().toJson(values);
				
				try {
					String response = HttpUtile.getHtmlByPost(url,jsonStr);
					JSONObject Jobject = new JSONObject(response);
					String results = Jobject.getString("dataList");  	     
					if(response!=null){
						 bundle.putString("response", results);
					}else{
						 bundle.putString("response", "null");
					}
					   Message msg = new Message();
					   msg.setData(bundle);
					   mHandler_achievement.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					bundle.putString("response", "null");
					Message msg = new Message();
					msg.setData(bundle);
					mHandler_achievement.sendMessage(msg);
				}
			}
		  }).start();
}
/**
 * Parses the revoked uploads into AchievementWithForum objects and attaches a news_Adapter to the
 * dialog's list.
 */
private Handler mHandler_achievement = new Handler(){
	 @Override
	 public void handleMessage(Message msg) {
	  	super.handleMessage(msg);
	  	String response= msg.getData().getString("response");
	  	// The "null" marker, whether from an exception or a JSON null dataList, shows the
	  	// no-record label and leaves the list as it was.
	  	if(response.equalsIgnoreCase("null")){
	  		tvindex.setText(R.string.label_no_record);
	  		return;
	    }
	  	try{
	  		ArrayList<AchievementWithForum> al = new ArrayList<AchievementWithForum>();
	  		int i = 0;
	  		Gson g = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	  		Type listType = new TypeToken<List<AchievementWithForum>>() {}.getType();
	  		List<AchievementWithForum> list = g.fromJson(response, listType);
  	    	Iterator<AchievementWithForum> it = list.iterator();
	  		// i always equals al.size() before each insert, so entries are appended in their JSON
	  		// order. For example, three entries go to indexes 0, 1 and 2.
	  		while (it.hasNext()) {
		  		AchievementWithForum fileItem = it.next();
		  		 	al.add(i, fileItem);
		  		 	i++;
	  		 	}
		    // An empty array shows the no-record label, but an empty adapter is still set.
		    if(al.size()==0){
	  	    	tvindex.setText(R.string.label_no_record);
	    	}
		    news_Adapter adapter= new news_Adapter();
	  	    adapter.setGroup(al);
	  	    lv.setAdapter(adapter);
	  	}catch (Exception e) {
    	    	System.out.println(e.getMessage());
    	    }
	    }
      }; 
	/**
	 * Rows for the screen's achievement list. It reads myMissionInfo, imageLoader and options from
	 * the enclosing activity at bind time.
	 */
	class ItemAdapter extends BaseAdapter {
		private List<Achievements> list = new ArrayList<Achievements>();;
		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
		@Override

		public int getCount() {
			return list.size();
		}
		/**
		 * Stores the given list by reference; getCount and getView read it directly.
		 */
		public void setList(List<Achievements> list) {
			this.list = list;
		}
		/**
		 * Both getItem and getItemId return the position, not the Achievements entry.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		private class ViewHolder {
			public TextView tvdate;
			public TextView tvnote;
			public TextView tvtag;
			public ImageView pic;
			public TextView tvheart;
			public ImageView icon_like;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout and caches its views in a ViewHolder tag. A recycled
			// row reuses that tag instead of searching the views again.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_pichistory_detail, parent, false);
				holder = new ViewHolder();

				holder.tvdate = (TextView) convertView.findViewById(R.id.tvdate);
				holder.tvtag = (TextView) convertView.findViewById(R.id.tvtag);
				holder.tvnote = (TextView) convertView.findViewById(R.id.tvnote);
				holder.pic = (ImageView) convertView.findViewById(R.id.img);
				holder.tvheart = (TextView) convertView.findViewById(R.id.lbheart);
				holder.icon_like = (ImageView) convertView.findViewById(R.id.icon_like);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Achievements entity= list.get(position);
			// The display date comes from getTimes on the entity's id, formatted by GMTTransfer.
			String date = new GMTTransfer().showDatewithyyyymmdd(entity.getId().getTimes());
			String note = entity.getNote()+"\n";
			
			holder.tvtag.setText(entity.getTitle());
			holder.tvheart.setText(Integer.toString(entity.getHeart()));
			holder.tvnote.setText(note);
			// For missions of type 53 only the date and picture stay visible on each row.
			if(myMissionInfo.getType()==53){
				holder.tvtag.setVisibility(View.INVISIBLE);
				holder.tvnote.setVisibility(View.INVISIBLE);
				holder.tvheart.setVisibility(View.INVISIBLE);
				holder.icon_like.setVisibility(View.INVISIBLE);
			}
			holder.tvdate.setText(date);
			imageLoader.displayImage(entity.getImageUrl(),holder.pic ,options, animateFirstListener2);
			
			return convertView;
		}
	}
    /**
     * Rows for the revoked-upload dialog. Each row shows the image, and also the note text and
     * post time when the entry carries a message.
     */
    class news_Adapter extends BaseAdapter {

		private ArrayList<AchievementWithForum> list;
		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
		/**
		 * Accepts a raw ArrayList and stores it by reference; it is expected to hold
		 * AchievementWithForum entries.
		 */
		public void setGroup(ArrayList group) {
			this.list = group;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}
		public void setImg(HashMap map){
			
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		private class ViewHolder {
			public ImageView image;
			public TextView status;
			public TextView date;
			public TextView note;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_uploadhistory, parent, false);
				holder = new ViewHolder();

				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.date=(TextView) convertView.findViewById(R.id.date);
				holder.note=(TextView) convertView.findViewById(R.id.note);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Rows are recycled, so status, date and note visibility are reset on every bind before the
			// branch below decides what to show.
			holder.status.setVisibility(View.INVISIBLE);
			holder.date.setVisibility(View.VISIBLE);
			holder.note.setVisibility(View.VISIBLE);
			
			// With a message, the note shows that message, the date field shows the fixed text
			// "說明" and the status shows the formatted post time. Without one, only the image
			// remains visible.
			if(list.get(position).getMessage()!=null){
				holder.note.setText(list.get(position).getMessage());
				holder.date.setText("說明");
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText(new GMTTransfer().showDatewithyyyymmdd(list.get(position).getPostTime()));
			}else{
				holder.note.setVisibility(View.INVISIBLE);
				holder.date.setVisibility(View.INVISIBLE);
			}
			
	  	    // Each row loads its image with whatever options the activity holds at bind time,
	  	    // which after Dialog_upload_history is the placeholder-free set.
	  	    imageLoader.displayImage(list.get(position).getImageUrl(),holder.image ,options, animateFirstListener2);
	  	    
			return convertView;
		}

	}
}
