/*
 * Loads the signed-in account's notifications and shows them as a list. onCreate cancels the
 * posted notification with ID 0. GetNotificationList then posts the account serial number, a page
 * from 0 to 100 and the types 9 and 7 on a background thread. That thread puts the reply's
 * "dataList" text, or the string "null" when there is no reply or an error, into a Bundle under
 * "response" and sends it to notifi_list. On the main thread, notifi_list parses it into
 * NotificationListShow items for ItemAdapter, or shows the no-data label. Row images go through
 * the ImageLoader that findView configures.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.NotificationListShow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Notification_List extends BaseActivity {

	
	  private Account account;
	  private SharedPreferences db_galvotec;
	  
	  /**
	   * Passed to NotificationManager.cancel in onCreate; it must match the ID the notification
	   * was posted under, or that notification stays in the tray.
	   */
	  private static final int NOTIFICATION_ID = 0 ;
	  
	  /**
	   * Date fields in the parsed items are read with the pattern year-month-day
	   * hour:minute:second.
	   */
	  Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();  
	  
	  private ListView listview ;
	  private TextView show_noNotifiMsg;
	  DisplayImageOptions options;
	  ImageLoader imageLoader = ImageLoader.getInstance();

	
	  /**
	   * Built on the main thread, so handleMessage runs there and may update views. The worker
	   * sends the literal string "null" when there is nothing to show. A parse error is only
	   * printed, which leaves the screen as it was.
	   */
	  private Handler notifi_list = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					Bundle data =msg.getData();
					String result = data.getString("response");
				
					
					if(result.equals("null")){
					    show_noNotifiMsg.setText(R.string.label_no_data);
					 return;}
					
					try{
						List<NotificationListShow> notifilist = gson.fromJson(result, new TypeToken<List<NotificationListShow>>() {}.getType());
					
						
						// Clears any earlier text before either the list or the no-data label
						// appears.
						show_noNotifiMsg.setText(" ");
						if(notifilist.size()==0){
	    					show_noNotifiMsg.setText(R.string.label_no_data);
	    					return;
	    				}
						// Each reply gets a new adapter, so the rows always come from the latest
						// parse.
						ItemAdapter pw = new ItemAdapter();
	    				pw.setList(notifilist);
	    				listview.setAdapter(pw);
						
						
					}
					catch(Exception  e)
					{
					  System.out.println(e.getMessage());
					}
		
				}
		
	  };
	  
	  
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   
	    this.setContentView(R.layout.list_only_activity);
	    if(getSupportActionBar()!=null)
	    getSupportActionBar().hide();
	    findView();
	    // account must be set before GetNotificationList starts, because the worker thread reads
	    // its serial number.
	    account = new Account().getLocAccount(Notification_List.this);
	    
	    

	    NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    
	    mNM.cancel(NOTIFICATION_ID); // 取消通知 

	    this.GetNotificationList();
	    
	    
	  }
	  /**
	   * Back closes the screen at once; any other key goes to the default handling.
	   */
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event){
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:{
			finish();
			return true;
		}
		}
		
		return super.onKeyDown(keyCode, event);
	  }
	  /**
	   * Every path sends exactly one message to notifi_list: a reply, no reply, or an exception.
	   * The screen therefore always gets an answer.
	   */
	  private void GetNotificationList(){
		  new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					List<Integer> typeList = new ArrayList<Integer>();
					typeList.add(9);
					typeList.add(7);
					
						HashMap<String, Object> para = new HashMap<String, Object>();
						para.put("accountSerialNo", account.getSerialNo());
						// Asks for at most 100 items starting at offset 0; nothing past that is
						// fetched.
						para.put("firstResult", 0);
						para.put("maxResult", 100);
						
						para.put("typeList", typeList);
						
					
						
						
						Bundle bn=new Bundle();
						try
						  {
						      String res_string = HttpUtile.getHtmlByPost("/notificationCenter/getNotificationCenterListByAccountSerialNo.do",
									  	para ,getApplication());
						      if(res_string!=null){
						    	  JSONObject objects = new JSONObject(res_string);
						    	  // Only dataList is passed on. If the field is missing, getString
						    	  // throws, the catch runs, and the no-data label appears. If the
						    	  // field is JSON null, getString returns the text "null", which
						    	  // also matches the handler's sentinel.
						    	  String dataList=objects.getString("dataList");
						    	  bn.putString("response", dataList);
						      }
						      else
						    	  bn.putString("response", "null");
						      Message msg = new Message();
							  msg.setData(bn);
							  Notification_List.this.notifi_list.sendMessage(msg);
						    } 
					
						  catch (Exception e) 
						  {
						       e.printStackTrace();
						       bn.putString("response", "null");
						       Message msg = new Message();
						       msg.setData(bn);
						       Notification_List.this.notifi_list.sendMessage(msg);
						 
						  }
					
					
					}
										 
			 }).start();
		  
	  }
	  
	  private void findView() {
		  
		  // The stub, empty-URI and failure images are the same placeholder. RGB_565 and
		  // IN_SAMPLE_INT keep decoded bitmaps small.
		  options = new DisplayImageOptions.Builder()
          .showStubImage(R.drawable.pic_nobody_v1)
          .showImageForEmptyUri(R.drawable.pic_nobody_v1)
          .showImageOnFail(R.drawable.pic_nobody_v1)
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

           // Must run before ItemAdapter calls displayImage on the shared loader.
           imageLoader.init(config);
    	listview = (ListView)findViewById(R.id.listView);
    	show_noNotifiMsg=(TextView)findViewById(R.id.tvIndex);
    	
		Button btn_back = (Button)findViewById(R.id.btn_back);
		 btn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				
					finish();
				}
				
			});
		 
	 }
	  
	  /**
	   * Maps each NotificationListShow to a row. setList must be called before the adapter is
	   * attached, because getCount reads list.size().
	   */
	  class ItemAdapter extends BaseAdapter{

			private List<NotificationListShow>  list;
			 private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();
			@Override
			public int getCount() {
				
				return list.size();
			}
			
			public void setList(List<NotificationListShow>  list){
				
				this.list= list;
				
			}
			@Override
			public Object getItem(int position) {
				
				// Returns the position number, not the NotificationListShow at that position.
				return position;
			}
			

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
					
				
				ViewHolder holder;
				
				// A new row stores its ViewHolder as the tag; a recycled row reads it back, so
				// findViewById runs only once per view.
				if(convertView == null)
		        {   
					    convertView = getLayoutInflater().inflate(R.layout.list_notifi, parent, false);
		                holder = new ViewHolder();
		              
		                holder.image= (ImageView)convertView.findViewById(R.id.image);
		                holder.msg= (TextView)convertView.findViewById(R.id.msg);
		                holder.title = (TextView)convertView.findViewById(R.id.title);
		                holder.date= (TextView)convertView.findViewById(R.id.date);
		                
		            
		                convertView.setTag(holder);
		                
		      
		            }
					
		            else
		            {
		                holder = (ViewHolder)convertView.getTag();
		            }
		            
					NotificationListShow friend = list.get(position);
					
					
					String name= friend.getName();//好友名稱
					// The message must split into at least four comma-separated parts, or the
					// indexing below throws. Part three is the title. For example, "a,b,Hi,See
					// you,soon" gives the title "Hi" and the body "See you,soon".
					String[] msg1= friend.getMessage().split(",");//訊息
				
					
					GMTTransfer gmt = new GMTTransfer();
					// The row date comes from the item id's times, formatted by
					// GMTTransfer.showDatewithmmdd.
					holder.date.setText(gmt.showDatewithmmdd(friend.getId().getTimes()));
					holder.title.setText(msg1[2]);
					// the message body may itself contain commas, so rejoin the remaining parts
					String message = msg1[3];
					for(int i=4;i<msg1.length;i++){
						message+=","+msg1[i];
						
					}
					
					
					holder.msg.setText(message);
					
					String imageurl=null;
					// Items whose sender is 3 show a fixed image address instead of their own
					// image.
					if(friend.getSender()!=3){
					imageurl= friend.getImage();
					}
					else
					imageurl="https://i.imgur.com/QpYSncA.png";
					
					// A null or unloadable address shows the placeholder set in options.
					imageLoader.displayImage(imageurl, holder.image, options, animateFirstListener);
					
					return convertView;
					
				}
			

			@Override
			public long getItemId(int position) {
			
				return position;
			}
			
			private class ViewHolder {
	            public ImageView image;
	            TextView title;
	            TextView msg;
	            TextView date;
	        }

	  }

	}
