/*
 * Lists the achievements that the host activity's current account posted for the current mission,
 * one row per achievement. After the view exists, the layout's action bar is hidden and image
 * display options are configured. The account serial and mission number are then posted to the API
 * on a background thread. The handler parses the returned dataList and hands it to a fresh
 * ItemAdapter. Each row shows the note, a formatted timestamp, the heart count and the photo.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoImgPage extends Fragment {

	private TextView tvIndex;
	private RelativeLayout relativeLayout;
	private ListView listview;
	/**
	 * Host activity set in onAttach; it supplies both the account (getHost) and the mission used
	 * in the request.
	 */
	private MissioninfoActivityPic main;
	DisplayImageOptions options;
	DisplayImageOptions options2;

	ImageLoader imageLoader = ImageLoader.getInstance();
	ImageLoader imageLoader2 = ImageLoader.getInstance();
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.create();
	GMTTransfer gmt_tool = new GMTTransfer();

	/**
	 * Receives the response on the fragment's creating thread and installs a new adapter for every
	 * result.
	 */
	private Handler mHandler_ = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			// Tests for the literal "null" string sent on a null POST result, not a Java null.
			if (response.equalsIgnoreCase("null")) { // 如果沒有資料
				tvIndex.setText(R.string.label_no_data);
			} else {
				try {
					Gson gson = new GsonBuilder()
							.setDateFormat("yyyy-MM-dd HH:mm:ss").create();

					Type listType = new TypeToken<List<Achievements>>() {
					}.getType();
					List<Achievements> list = gson.fromJson(response, listType);

					// An empty array shows the no-data label, but an adapter is still installed
					// with zero rows.
					if (list.size() == 0) {
						tvIndex.setText(R.string.label_no_data);
					} else {
						tvIndex.setText(" ");
					}

					ItemAdapter itemadapter = new ItemAdapter();
					itemadapter.setList(list);
					listview.setAdapter(itemadapter);

				} catch (Exception e) {
					// A parse failure is only printed; the label and list keep their previous
					// state.
					System.out.println(e.getMessage());
				}
			}
		}
	};
	

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		main = (MissioninfoActivityPic) activity;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_only_activity, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findview();
		init();
	}

	private void init() {

		API_GetImgList();

	}

	private void findview() {

		relativeLayout = (RelativeLayout) getView().findViewById(R.id.actionbar);
		// The shared list layout contains an action bar that this page hides.
		relativeLayout.setVisibility(View.GONE);

	
		listview = (ListView) getView().findViewById(R.id.listView);
		// Photo options: showStubImage displays noimg while loading, and the same image is used
		// for empty URLs and failures.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.noimg)
				.showImageForEmptyUri(R.drawable.noimg)
				.showImageOnFail(R.drawable.noimg).cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader.init(config);

		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_nobody_v1)
				.showImageForEmptyUri(R.drawable.pic_nobody_v1)
				.showImageOnFail(R.drawable.pic_nobody_v1).cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc().build();
		ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(
				getActivity()).defaultDisplayImageOptions(options2)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader2.init(config2);

		tvIndex = (TextView) getView().findViewById(R.id.tvIndex);

	}

	private void API_GetImgList() {
		final String url = getText(R.string.api_getachievebymsidanduid)
				.toString();// 遠程路徑
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				Map<String, Object> params = new HashMap<String, Object>();
				// Restricts the query to the current host account, so only that user's posts for
				// this mission are returned.
				params.put("accountSerialNo", main.getHost().getSerialNo());
				params.put("missionNo", main.myMissionInfo.getMissionNo());

				String jsonContent = new Gson().toJson(params);
				try {
					String rtnStr = HttpUtile.getHtmlByPost(url, jsonContent);
					// The dataList is read before the null check. A null or malformed reply throws
					// into the catch block, and no message reaches the handler.
					String response = new JSONObject(rtnStr).getString("dataList");
					if (rtnStr != null) // 執行成功
					{
						data.putString("response", response);
					} else // 執行失敗
					{
						data.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(data);
					mHandler_.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 顯示list格式

	class ItemAdapter extends BaseAdapter {

		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
		/**
		 * Starts empty so getCount is 0 before setList; setList then stores the caller's list
		 * reference.
		 */
		private List<Achievements> list = new ArrayList<Achievements>();

		public ItemAdapter() {

		}

		public int getCount() {
			return list.size();
		}

		public void setList(List<Achievements> lists) {
			this.list = lists;
		}

		/**
		 * Returns the position itself rather than the Achievements element.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public ImageView userimage;
			public TextView username;
			public TextView usermsg;
			public TextView senddate;
			public TextView lbheart;
			public Button btnimg;
			public ImageView pic;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled: a new view is inflated and its child views are cached in the tag
			// only when convertView is null. Reused views take the cached holder from getTag.
			ViewHolder holder = null;
			if (convertView == null) {

				convertView = getLayoutInflater().inflate(
						R.layout.list_picdetail, parent, false);
				holder = new ViewHolder();
				holder.username = (TextView) convertView.findViewById(R.id.name);
				holder.usermsg = (TextView) convertView.findViewById(R.id.msg);
				holder.senddate = (TextView) convertView.findViewById(R.id.date);
				holder.userimage = (ImageView) convertView
						.findViewById(R.id.image);
				holder.pic = (ImageView) convertView.findViewById(R.id.img);
				holder.lbheart = (TextView) convertView
						.findViewById(R.id.lbheart);
				holder.btnimg = (Button) convertView.findViewById(R.id.btnimg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			Achievements achievements = list.get(position);

			GMTTransfer gmt = new GMTTransfer();

			// The achievement's time from its id is turned into display text by GMTTransfer.
			String senddate = gmt.showDatewithmmddhhmmss(achievements.getId()
					.getTimes());
			holder.usermsg.setText(achievements.getNote());

			holder.senddate.setText(senddate);

			// The heart count is shown as plain integer text, for example 12 becomes "12".
			holder.lbheart.setText(Integer.toString(achievements.getHeart().intValue()));

			
			// The photo uses the options with the noimg placeholder and fallback.
			imageLoader.displayImage(achievements.getImageUrl(), holder.pic,
					options, animateFirstListener2);

			

			return convertView;

		}

	}

	

}
