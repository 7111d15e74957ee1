/*
 * Shows the signed-in account's notifications of types 9 and 7, fetched from the server, and lets
 * a type 7 row open CouponActivity. onCreate sets up the image loader and views, loads the local
 * account, then starts a background thread that posts a JSON request. The thread hands the
 * response's dataList text, or the marker string "null", to the notifi_list handler in a Bundle
 * under "response". The handler parses that text with Gson into NotificationListShow objects and
 * either fills the ListView through ItemAdapter or shows the no-data label.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.NotificationListShow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Notification_List extends Activity {
	private TextView show_noNotifiMsg;
	private SharedPreferences db_galvotec;
	private Account account;
	private HashMap typeInfo;
	private HashMap achInfo;
	private ArrayList totalinfo;
	private int dm_w;
	private int dm_h;
	private ListView listview;
	/**
	 * Parses the dataList text in the handler; the date pattern lets Date fields in the response
	 * be read from strings in that form.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.create();
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_only_activity);

		// findView must run first, because it initializes the shared imageLoader and assigns
		// listview and show_noNotifiMsg, which the handler later writes to.
		findView();
		// The account has to be loaded before GetNotificationList starts, since the worker thread
		// reads its serial number.
		account = new Account().getLocAccount(this);
		GetNotificationList();

	}

	// -------------------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity and consumes the event; every other key falls through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	// ---------------------------------------------------
	private void GetNotificationList() {
		// The network request runs off the UI thread, and the result reaches the views only
		// through the notifi_list handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List typeList = new ArrayList();
				typeList.add(9);// Mission
				typeList.add(7);// Coupon

				// The request asks for at most 30 notifications starting at offset 0, limited to
				// the type numbers in typeList, for this account's serial number.
				HashMap post = new HashMap();
				post.put("accountSerialNo", account.getSerialNo());
				post.put("firstResult", 0);
				post.put("maxResult", 30);
				post.put("typeList", typeList);

				String url = "/notificationCenter/getNotificationCenterListByAccountSerialNo.do";
				String outString = new Gson().toJson(post);
				String msg;
				Bundle b = new Bundle();
				
				// If the post or any parsing throws, the no-data label is shown.
				try {
					msg = HttpUtile.getHtmlByPost(url, outString);
					// A null reply sends the same "null" marker as the catch block, so the handler
					// shows the no-data label in both cases.
					if (msg != null) {
						JSONObject object = new JSONObject(msg);
						// read the dataList field of the response
						String datalist=object.getString("dataList");
						Log.d("DW", datalist);
						// dataList is passed on as raw JSON text; it is turned into objects only
						// in the handler.
						b.putString("response", datalist);
					} else {
						b.putString("response", "null");
					}
					Message msg2 = new Message();
					msg2.setData(b);
					notifi_list.sendMessage(msg2);
				} catch (Exception e) {
					e.printStackTrace();
					b.putString("response", "null");
					Message msg2 = new Message();
					msg2.setData(b);
					notifi_list.sendMessage(msg2);
				}

			}
		}).start();
	}

	// ---------------------------------------------------
	private Handler notifi_list = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// "null" here is the literal marker string put in by the worker thread, not a missing
			// value.
			String result = msg.getData().getString("response");
			if (result.equals("null")) {
				show_noNotifiMsg.setText(R.string.label_no_data);

			} else 
				try {
					{
						// The TypeToken carries the generic element type, so Gson builds
						// NotificationListShow objects instead of plain maps.
						List retList = gson.fromJson(result,
								new TypeToken<List<NotificationListShow>>() {
								}.getType());
						
						// Clears the label before choosing between the empty case and filling the
						// list.
						show_noNotifiMsg.setText(" ");
						
						if (retList.size() == 0) {
							show_noNotifiMsg.setText(R.string.label_no_data);
						} else {						
							ItemAdapter itemAdapter = new ItemAdapter();
							itemAdapter.setList(retList);
							listview.setAdapter(itemAdapter);
							// The click listener looks up the tapped item in retList by position;
							// only a type 7 item opens the coupon screen, and other types do
							// nothing.
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parentView,
										View itemView, int position, long id) {

									if( ((NotificationListShow) retList.get(position)).getType()== 7 )
										toCoupon();
								}
							});
						}
					}
				} catch (Exception e) {
					// A parse failure is only printed, so the label and list keep whatever they
					// showed before this message.
					System.out.println(e.getMessage());
				}
		}
	};
	// ---------------------------------------------------
	private void toCoupon() {
		Intent intent = new Intent();
		intent.setClass(Notification_List.this, CouponActivity.class);
		startActivity(intent);

	}
	// -------------------------------------------------------------------
	class ItemAdapter extends BaseAdapter {
		/**
		 * Must be set through setList before the adapter is attached, because getCount reads its
		 * size.
		 */
		private List<NotificationListShow> list;
		// Imageloader default custom setting
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

		@Override
		public int getCount() {
			return list.size();
		}

		public void setList(List<NotificationListShow> list) {
			this.list = list;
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
			public ImageView image;
			public TextView msg;
			public TextView title;
			public TextView date;
		}

		@Override
		public View getView(int pos, View row, ViewGroup parent) {
			// Recycled rows keep their looked-up child views in the tag, so findViewById runs only
			// when a row is first inflated.
			ViewHolder holder = null;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.list_notifi, parent,
						false);
				holder = new ViewHolder();
				holder.image = (ImageView) row.findViewById(R.id.image);
				holder.msg = (TextView) row.findViewById(R.id.msg);
				holder.title = (TextView) row.findViewById(R.id.title);
				holder.date = (TextView) row.findViewById(R.id.date);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			NotificationListShow view = list.get(pos);
			String title = view.getName();
			// The message is a comma-separated record whose first field is the kind; for example
			// "mission,9,Run,Walk 5 km" gives the title "Run" and the text "Walk 5 km".
			String[] msgSplit = view.getMessage().split(",");
			holder.date.setText(new GMTTransfer().showDatewithmmdd(view
					.getId().getTimes()));
			
			if (msgSplit[0].equalsIgnoreCase("mission")) {				
				// A mission row shows fields 2 and 3 only when the second field parses to 9;
				// otherwise title and text are blanked, so a recycled row never keeps old text.
				if ( Integer.parseInt(msgSplit[1]) == 9 ){					
					holder.title.setText((msgSplit[2]));
					holder.msg.setText((msgSplit[3]));
				}
				else {
					holder.title.setText("");
					holder.msg.setText("");
				}
			}
			else if (msgSplit[0].equalsIgnoreCase("coupon")){
				// Coupon rows ignore the rest of the message and show a fixed title with a string
				// resource.
				holder.title.setText("Walkii");
				holder.msg.setText(R.string.noti_coupon);
			}				
			else {
				holder.title.setText("");
				holder.msg.setText("");
			}
			
			String imageUrl;
			// Items whose sender is 3 always use one fixed image address instead of the item's own
			// image.
			if (view.getSender() != 3){
				imageUrl= view.getImage();				
			}
			else {
				imageUrl= "https://i.imgur.com/QpYSncA.png";				
			}
			
			imageLoader.displayImage(imageUrl, holder.image, options,
					animateFirstListener);

			return row;
		}

	}

	// -----------------------------------------
	private void findView() {
		// The placeholder drawable is shown while loading, for an empty URI and on failure;
		// RGB_565 uses two bytes per pixel, half of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_nobody_v1)
				.showImageForEmptyUri(R.drawable.pic_nobody_v1)
				.showImageOnFail(R.drawable.pic_nobody_v1).cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc().build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		// Initializes the singleton loader with these defaults, a weak-reference memory cache and
		// first-in, first-out task order.
		imageLoader.init(config);
		
		listview = (ListView) super.findViewById(R.id.listView);
		show_noNotifiMsg = (TextView) findViewById(R.id.tvIndex);
		// ----get phone size-----------------------------------------------------------------------------------------
		DisplayMetrics dm = new DisplayMetrics();
		// Screen width and height in pixels are stored in dm_w and dm_h.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dm_w = dm.widthPixels;
		dm_h = dm.heightPixels;
		// ----------------Back button------------------------------
		Button btnBack = (Button) findViewById(R.id.btn_back);
		// The on-screen back button finishes the activity just as the hardware back key does.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Notification_List.this.finish();
			}
		});

	}
	// ---------End--------------------

}
