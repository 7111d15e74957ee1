/*
 * Shows a list of news items fetched from the server and opens the tapped item's URL in
 * WebViewOnlyActivity. onCreate sets up the image loader and click listener, then starts a worker
 * thread. That thread posts the "dataList" JSON to a main-thread Handler, which parses it with
 * Gson into newslist and attaches an adapter. A tap reports the view to the server through News,
 * opens the page, and adds one to that item's local view count before redrawing the list.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.News;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NewsListActivity extends BaseActivity {

	private ListView lv;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The same ArrayList is passed to the adapter by setGroup, so changes made through the adapter
	 * are seen by the click listener too.
	 */
	private ArrayList newslist;
	/**
	 * Set only once a non-empty list arrives; rows can only be clicked after that.
	 */
	private news_Adapter newAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_only_activity);
		getSupportActionBar().hide();
		findview();
		Actionbar();
		API_GetNewsList();
	}

	private void findview(){
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		// Create global configuration and initialize ImageLoader with this config
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader.init(config);

		lv = (ListView) findViewById(R.id.listView);
		lv.setOnItemClickListener(listener);
	}

	private void Actionbar(){
		Button btn_back = (Button) findViewById(R.id.btn_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("NEWS");
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Delegates the server-side view report to News, passing this activity as context.
	 */
	private void API_addNewView(int serialNo){
		News news = new News();
			news.API_addNewView(serialNo,NewsListActivity.this);
	}


	private   void API_GetNewsList() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle d = new Bundle();
				HashMap<String, String> item = new HashMap<String, String>();
				String url = NewsListActivity.this.getText(R.string.api_get_newslist).toString();
				try {

					// The list request sends an empty POST body.
					String value = "";
					String response = HttpUtile.getHtmlByPost(url, value);
					JSONObject json = new JSONObject(response);
					String responseBody = json.getString("dataList");
					if (response != null) {
						d.putString("response", responseBody);
					}else{
						// The "null" text is the marker the handler uses to skip parsing.
						d.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(d);
					mHandler_news.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread during field initialization, so handleMessage can set the
	 * ListView's adapter.
	 */
	private Handler mHandler_news = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String response = data.getString("response");
			// No list from the server: nothing is shown and newslist stays unset.
			if(response.equalsIgnoreCase("null")) {

			}else {
				try {
					newslist = new ArrayList();
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					List<News> list = gson.fromJson(response, new TypeToken<List<News>>() {
					}.getType());
					// Counts the copied items, so an empty server list attaches no adapter.
					int i = 0;
					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						News ne= (News) iterator.next();
						newslist.add(ne);
						i++;
					}
					if(i>0) {
						newAdapter = new news_Adapter();
						newAdapter.setGroup(newslist);
						lv.setAdapter(newAdapter);
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	};


	private void toWebView(String url){
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		i.putExtras(bundle);
		i.setClass(NewsListActivity.this,WebViewOnlyActivity.class);
		startActivity(i);
	}


	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			// Positions match newslist because the adapter shows that same list in order.
			News news= (News) newslist.get(position);
			API_addNewView(news.getSerialNo());
			toWebView(news.getUrl());
			// Updates only the local count (for example 5 becomes 6) so the row changes without
			// another fetch; the server count is sent separately above.
			newAdapter.setCount(position);
			newAdapter.updateInfo(position);
			// Rebinds the visible rows so the new view count appears.
			newAdapter.notifyDataSetChanged();

		}};

	/**
	 * Binds News items to list_news rows, reusing recycled rows through a tagged ViewHolder.
	 */
	class news_Adapter extends BaseAdapter{
		private ArrayList list;
		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
		private class ViewHolder{
			public TextView view,title,type,author;
			public ImageView image;
		}

		public void setGroup(ArrayList list) {
			this.list=list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the News object; callers read newslist directly.
			return position;
		}

		/**
		 * Unboxes the Integer count, adds one, and stores the same object back at its slot.
		 */
		public void setCount(int pos){
			News news = (News)list.get(pos);
			news.setViewCount(news.getViewCount().intValue() + 1);

			list.set(pos,news);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewhload = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.list_news, parent, false);
				viewhload = new ViewHolder();
				viewhload.image = (ImageView) convertView.findViewById(R.id.image);
				viewhload.view = (TextView) convertView.findViewById(R.id.view);
				viewhload.title = (TextView) convertView.findViewById(R.id.title);
				viewhload.type = (TextView) convertView.findViewById(R.id.type);
				viewhload.author = (TextView) convertView.findViewById(R.id.author);
				convertView.setTag(viewhload);
			}else{
				viewhload = (ViewHolder) convertView.getTag();
			}
			News news = (News) list.get(position);
			// Concatenating with "" turns the Integer count into text.
			viewhload.view.setText(news.getViewCount()+"");
			viewhload.title.setText(news.getInfo());
			viewhload.author.setText(news.getAuthor());
			viewhload.type.setText(news.getCategory());
			// The image loads asynchronously; the listener handles the first-display effect.
			imageLoader.displayImage(news.getImageUrl(), viewhload.image, options, animateFirstListener2);
			return convertView;

		}

		public void updateInfo(int index) {
			// Converts a list index to a child index among visible rows: index 7 with first
			// visible 4 gives child 3, and rows above the screen return early.
			int visiblePosition = lv.getFirstVisiblePosition();
			int offset = index - visiblePosition;
			if (offset < 0) {
				return;
			}
			View convertView = lv.getChildAt(offset);
		}

		public void setImg(HashMap data) {
		}
	}
}
