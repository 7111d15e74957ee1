/*
 * Lists the pictures that the host activity's host account uploaded for the current mission, each
 * row showing its note, date, heart count and image. API_GetImgList posts the account serial and
 * mission number on a worker thread and forwards the "dataList" array to mHandler_. mHandler_
 * parses that array into Achievements and installs a new ItemAdapter on the list view. findview
 * must look up the views before init starts the request, and both run in that order from
 * onActivityCreated.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoImgPage extends Fragment {

	private ListView listview;
	private TextView tvIndex;
	private MissioninfoActivityPic main;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a MissioninfoActivityPic host works here. Its getHost() and myMissionInfo supply
		// the request parameters.
		main = (MissioninfoActivityPic) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.list_only_activity, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findview();
		init();

	}

	private void init() {
		API_GetImgList();
	}

	DisplayImageOptions options;
	DisplayImageOptions options2;
	/**
	 * Both fields refer to the library's single shared loader instance.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	ImageLoader imageLoader2 = ImageLoader.getInstance();
	GMTTransfer gmt_tool = new GMTTransfer();
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * The Handler is built while the fragment is constructed, so worker messages are handled on
	 * that thread's looper, where views may be changed.
	 */
	private Handler mHandler_ = new Handler() {
	 	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle murl = msg.getData();
			String response = murl.getString("response");
			// The worker sends the text "null" as its marker on failure.
			if (response.equalsIgnoreCase("null"))
			{
				tvIndex.setText(R.string.label_no_data);
				return ;
			}
			
			try {
				
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				
				List<Achievements> list =   gson.fromJson(response, new TypeToken<List<Achievements>>() {}.getType());
				
				// An empty array shows the no-data text, and the adapter is still set, leaving the
				// list empty.
				if (list.size()==0)
				{
					tvIndex.setText(R.string.label_no_data);	
				}else{
					tvIndex.setText(" ");
				}
					// A new adapter is made for each answer. A parse failure is only printed and
					// leaves tvIndex unchanged.
					ItemAdapter adapter = new ItemAdapter();
					adapter.setList(list);
					listview.setAdapter(adapter);
				
				
			} catch (Exception e) {System.out.println(e.getMessage());}
		}
	};
	
	
	private void findview() {
		
		RelativeLayout title = (RelativeLayout) getView().findViewById(R.id.actionbar);
		// The list layout carries its own action bar, which is hidden on this page.
		title.setVisibility(View.GONE);
		
		listview = (ListView) getView().findViewById(R.id.listView);

		// showStubImage sets the image shown while loading, in addition to the empty and failure
		// fallbacks. RGB_565 halves bitmap memory compared with ARGB_8888.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.noimg)
				.showImageForEmptyUri(R.drawable.noimg)
				.showImageOnFail(R.drawable.noimg)
				.cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc()
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader.init(config);
		
		options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.pic_nobody_v1)
				.showImageForEmptyUri(R.drawable.pic_nobody_v1)
				.showImageOnFail(R.drawable.pic_nobody_v1)
				.cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc()
				.build();

		ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(getActivity())
				.defaultDisplayImageOptions(options2)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader2.init(config2);
		tvIndex = (TextView) getView().findViewById(R.id.tvIndex);
	}

	private void API_GetImgList() {
		// The URL is resolved before the thread starts, while the fragment is attached.
		final String posturl = getText(R.string.api_getachievebymsidanduid)
				.toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				
				Bundle b = new Bundle();
				HashMap requestMap = new HashMap();
				// Narrows the request to the host account's pictures within this mission.
				requestMap.put("accountSerialNo", main.getHost().getSerialNo());
				requestMap.put("missionNo", main.myMissionInfo.getMissionNo());
				String json = new Gson().toJson(requestMap);
				String response = null;
				try {
					response = HttpUtile.getHtmlByPost(posturl, json);


					// Only the "dataList" array is forwarded. A missing key throws, and the no-data
					// marker is sent.
					response = new JSONObject(response).getString("dataList");

					if (response != null) {
						b.putString("response", response);
					} else {
						b.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(b);
					mHandler_.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					b.putString("response", "null");
					Message msg = new Message();
					msg.setData(b);
					mHandler_.sendMessage(msg);
				}
			}

		}).start();
	}

	/**
	 * A plain list adapter over the achievements passed to setList. The list is held by reference,
	 * not copied.
	 */
	class ItemAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
		private List<Achievements> list = new ArrayList<Achievements>();

		@Override
		public int getCount() {
			return list.size();
		}

		public void setList(List<Achievements> list) {
			this.list = list;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the record at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Each row is inflated once and then recycled. The ViewHolder stored as the tag spares
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_picdetail, parent, false);
				holder = new ViewHolder();
				holder.username = (TextView) convertView.findViewById(R.id.name);
				holder.usermsg = (TextView) convertView.findViewById(R.id.msg);
				holder.senddate = (TextView) convertView.findViewById(R.id.date);
				holder.userimage = (ImageView) convertView.findViewById(R.id.image);
				holder.pic = (ImageView) convertView.findViewById(R.id.img);
				holder.lbheart = (TextView) convertView.findViewById(R.id.lbheart);
				holder.btnimg = (Button) convertView.findViewById(R.id.btnimg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Achievements A = list.get(position);
			GMTTransfer gmt = new GMTTransfer();
			// The timestamp comes from the record's id and is formatted by a fresh GMTTransfer for
			// each row.
			String date = gmt.showDatewithmmddhhmmss(A.getId().getTimes());

			holder.usermsg.setText(A.getNote());
			holder.senddate.setText(date);
			// The heart count is shown as a whole number via intValue().
			holder.lbheart.setText(Integer.toString(A.getHeart().intValue()));
			// The picture loads asynchronously with options, so a recycled row shows the stub
			// image until the new one arrives.
			imageLoader.displayImage(A.getImageUrl(), holder.pic, options, animateFirstListener2);
            
			return convertView;
		}

		/**
		 * Holds the child views of one row, attached to it with setTag.
		 */
		private class ViewHolder {
			public TextView  username;
			public TextView  usermsg;
			public ImageView userimage;
			public ImageView pic;
			public TextView senddate;
			public TextView lbheart;
			public Button btnimg;
		}
	}
}
