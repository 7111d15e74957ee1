/*
 * Shows, in a three-column grid, the medals of the host's account that belong to the missions held
 * by the group vendor. Once the views exist, one worker thread posts the vendor number and
 * collects the returned mission numbers into missionno. Only then does it start a second thread
 * that posts the host's serial number and hands the raw medal JSON to mHandler_medal. The handler
 * keeps only medals whose mission number appears in missionno and passes them to ItemAdapter. A
 * failure of the mission request ends in the no-medal label.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GroupMedalPage extends Fragment {

	/**
	 * Mission numbers of the vendor's missions, written on the worker thread and read by
	 * mHandler_medal, so it must be complete before the medal request is sent.
	 */
	List<Integer> missionno = new ArrayList<Integer>();
	private GridView gvMedalList;
	private GroupInfoActivity main;
	private TextView tvIndex ;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private ProgressBar progressBar;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GroupInfoActivity, because both requests take their serial numbers
		// from its vendor and host.
		main = (GroupInfoActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.group_medal, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// findview relies on getView(), which returns the layout inflated in onCreateView; it must
		// run before init so the views exist when the handler writes to them.
		findview();
		init() ;
	}
	
	private void init() {
		API_GetMissionNew();
	}
	
	private void API_GetMissionNew() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				HashMap params = new HashMap();
				// The body is a one-field JSON object built by Gson from this map.
				params.put("holderSerialNo", main.vendor.getVendorNo());
				Gson gson = new Gson();
				String parmString = gson.toJson(params);
				try {
					String api = getText(R.string.api_getmissionby_holderaccount).toString();
 					String jsonString = HttpUtile.getHtmlByPost(api,parmString);
 					
 					JSONObject json = new JSONObject(jsonString);
 					String dataList = json.getString("dataList");
 					Log.d("DW", "jsonString" + jsonString);
 					if (jsonString != null) {
 						// A fresh list replaces the old one, so a repeated load does not append
 						// duplicates.
 						missionno = new ArrayList<Integer>();
 						GsonBuilder gsonb = new GsonBuilder();
						Gson gsonc = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
 						TypeToken<List<Mission>> token = new TypeToken<List<Mission>>() {};
 						List<Mission> nmlist = (List<Mission>) gsonc.fromJson(dataList, token.getType());
 						for (Mission m : nmlist) {
 							missionno.add(m.getMissionNo());
 						}
 					}
 					Log.d("DW", "jsonString" + missionno.size());
 					// Chaining the medal request here, after the loop, guarantees the filter in
 					// mHandler_medal sees the full mission list; it runs on its own thread.
 					API_GetMedalList(main.getHost().getSerialNo());
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure of the mission request (network, JSON parse, missing dataList)
					// posts the text null, which the handler shows as no medals.
					bundle.putString("response", "null");
					Message message = new Message();
					message.setData(bundle);
					mHandler_medal.sendMessage(message);
				}
			}
		}).start();
	}

	private void findview() {
		progressBar=(ProgressBar) getView().findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);
		// Missing or failing image URLs show icon_nouser; RGB_565 and in-sample scaling shrink
		// each bitmap, and images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.icon_nouser)
		.showImageOnFail(R.drawable.icon_nouser)
		.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		
		// Configures the shared ImageLoader singleton with these defaults, a weak-reference memory
		// cache and first-in-first-out loading.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
		.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader.init(config);
		
		gvMedalList  = (GridView)getView().findViewById(R.id.gv);
		gvMedalList.setNumColumns(3);
		tvIndex = (TextView)getView().findViewById(R.id.tvIndex);
	}
	
	private void API_GetMedalList(final int id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				HashMap params = new HashMap();
				params.put("accountSerialNo", id);
				Gson gson = new Gson();
				String parmString = gson.toJson(params);
				try {
					String api = getText(R.string.api_getMedalList).toString();
					String jsonString = HttpUtile.getHtmlByPost(api,parmString);
					
 					JSONObject json = new JSONObject(jsonString);
 					String dataList = json.getString("dataList");
 					Log.d("DW", "jstring" + jsonString);
 					if (jsonString != null) {
 						// The dataList JSON text is forwarded unparsed; the handler turns it into
 						// Medal objects.
 						bundle.putString("response", dataList);
 					} else {
 						bundle.putString("response", "null");
 					}
 					Message message = new Message();
 					message.setData(bundle);
 					mHandler_medal.sendMessage(message);

				} catch (Exception e) {
					// Failures here only print, so no message is sent and the grid and label stay
					// as they were.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Built on the fragment's thread, the main thread, so handleMessage may touch views posted to
	 * from the worker threads.
	 */
	private Handler mHandler_medal = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String jsonString = msg.getData().getString("response");
			if (jsonString.equalsIgnoreCase("null")){
				tvIndex.setText(R.string.label_no_medal);
			} else {
				try {
					ArrayList medal = new ArrayList();
					int i = 0; 
					GsonBuilder gsonb = new GsonBuilder();
					Gson gsonc = gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					TypeToken<List<Medal>> token = new TypeToken<List<Medal>>() {};
					List<Medal> nmlist = (List<Medal>) gsonc.fromJson(jsonString, token.getType());
					// keep only medals belonging to this group's missions
					for (Medal m : nmlist) {
					for (int j = 0; j < missionno.size(); j++) {
						Log.d("DW", "jsonString" + missionno.get(j));
						Log.d("DW", "jsonString" + m.getMissionNo());
						// Numbers are compared as decimal strings. With missionno [3, 7] and
						// medals for missions 7 and 5, only the medal for 7 is kept. A mission
						// number listed twice in missionno adds the same medal twice.
						if (Integer.toString(missionno.get(j)).equalsIgnoreCase(Integer.toString(m.getMissionNo()))){
						medal.add(i, m);
						i++;
						}}
					}
					// i counts kept medals; with zero the label is set, but an empty adapter is
					// still attached below.
					if (i == 0) {
						tvIndex.setText(R.string.label_no_medal);
					}
					ItemAdapter itemAdapter = new ItemAdapter();
					itemAdapter.setMedalist(medal);
					gvMedalList.setAdapter(itemAdapter);
					progressBar.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					System.out.println(e.getMessage());
					tvIndex.setText(R.string.label_no_medal);
				}
			}
		}
	};
	
	/**
	 * Adapter over the filtered medal list; getItem and getItemId return the position, and
	 * setMedalist must be called before the grid asks for getCount.
	 */
	class ItemAdapter extends BaseAdapter {
		
		private ArrayList medallist;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public void setMedalist(ArrayList medallist) {
			this.medallist = medallist;
		}

		@Override
		public int getCount() {
			return medallist.size();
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
			ViewHolder viewHolder;
			// New cells get a ViewHolder stored as the tag; recycled cells reuse it to skip
			// findViewById.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.gv_medal, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.medal = (ImageView) convertView.findViewById(R.id.image);
				viewHolder.name = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Medal m = (Medal) medallist.get(position);
			// A title of "0" is shown as a single space rather than as the digit.
			if (m.getTitle().equalsIgnoreCase("0")){
     		   viewHolder.name.setText(" ");
			} else {
			viewHolder.name.setText(m.getTitle());
			}
			// Loads asynchronously into the recycled ImageView, using the fragment's options and
			// the first-display listener.
			imageLoader.displayImage(m.getImageUrl(), viewHolder.medal, options, animateFirstListener);
			return convertView;
		}

		private class ViewHolder {
			public ImageView medal;
			public TextView name;
		}
	}


}
