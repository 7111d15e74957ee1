/*
 * Shows the photos posted for one mission in a three-column staggered grid, with the uploader's
 * avatar and name on each tile. Once the view exists, the mission number is posted to the
 * picture-list API on a background thread. The first handler parses the returned achievements,
 * collects their account serial numbers and starts a second request for those accounts. The second
 * handler indexes the accounts by serial number and builds the adapter over the shared achievement
 * list and account map. It also wires tile taps to open a detail screen. The host activity,
 * captured on attach, supplies the mission being shown.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.github.mikephil.charting.charts.LineChart;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoImgListPage extends Fragment {

	/**
	 * Status label: set to the no-data text on an empty or failed response, otherwise cleared to a
	 * single space so the grid shows alone.
	 */
	private TextView tvIndex;
	/**
	 * Host activity assigned in onAttach; its myMissionInfo supplies the mission number for the
	 * request and is serialized into the detail screen's third extra.
	 */
	private MissioninfoActivityPic main;
	DisplayImageOptions options;
	DisplayImageOptions options2;
	private GridView	gv;
	private RecyclerView	 recyclerView;
	private RecyclerViewAdapter adapter;
	

	private Dialog dialog;

	private ArrayList missiondetiallist = new ArrayList<Map<String, Object>>();
	/**
	 * Achievements from the latest picture-list response. The adapter reads this list and the
	 * click handler indexes into it by adapter position, so both must refer to the same list.
	 */
	private List<Achievements> list = new ArrayList<Achievements>();
	ImageLoader imageLoader = ImageLoader.getInstance();
	ImageLoader imageLoader2 = ImageLoader.getInstance();
	Gson gson = new GsonBuilder()
	.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	
	private LineChart lineChart;
	/**
	 * Maps an account serial number, written as a decimal string, to its Account. Keys are built
	 * with serialNo + "" and looked up with Integer.toString, so serial 42 is stored and found as
	 * "42".
	 */
	private	HashMap account_List;

	/**
	 * Receives the picture-list result on the thread that created the fragment, where the views
	 * can be touched.
	 */
	private Handler mHandler_ = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			// Compares against the literal string "null", which API_GetImgList sends when the POST
			// returns nothing, not against a Java null.
			if (response.equalsIgnoreCase("null")) { // 如果沒有資料
				tvIndex.setText(R.string.label_no_data);
			} else {
				try {

					int count = 0;
					Gson gson = new GsonBuilder()
							.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					List<Integer> account_list = new ArrayList<Integer>();
					Type listType = new TypeToken<List<Achievements>>() {
					}.getType();
					list = gson.fromJson(response, listType);
					list = gson.fromJson(response, listType);
					// Collects one serial per photo, in list order and with repeats kept; photos
					// by accounts 5, 5 and 9 send [5, 5, 9] to the account request.
					for (Achievements mem : list) {
						account_list.add(mem.getId().getAccountSerialNo());
						count++;
					}
					// count ends equal to list.size(), so zero means the server returned an empty
					// array.
					if (count == 0) {
						tvIndex.setText(R.string.label_no_data);
					} else {
						tvIndex.setText(" ");
					}

					// 取參與會員
					GetAccount(account_list);

				} catch (Exception e) {
					// Any parse failure shows the no-data label, and the account request is never
					// started.
					System.out.println(e.getMessage());
					tvIndex.setText(R.string.label_no_data);
				}
			}
		}
	};
	
	/**
	 * Receives the account list. The error path in GetAccount sends an empty Message, so getString
	 * returns null here and the else branch shows the no-data label.
	 */
	private Handler accountlistdata = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			if (response != null)
			{
				try {

					// A fresh map for each response, so accounts from an earlier load are not
					// mixed in.
					account_List = new HashMap<String, Account>();
					Type listType = new TypeToken<List<Account>>() {
					}.getType();
					List<Account> accounts = gson.fromJson(response, listType);
					for (Account mem : accounts) {
						account_List.put(mem.getSerialNo() + "", mem);
					}

					// The adapter is created only here, after both requests succeed; until then
					// the grid has no adapter and stays empty.
					adapter = new RecyclerViewAdapter(getContext(), list, account_List);
					// Three vertical columns; this count matches the width / 3 tile sizing in
					// onBindViewHolder.
					StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
							3, StaggeredGridLayoutManager.VERTICAL);
					recyclerView.setLayoutManager(layoutManager);
					recyclerView.setAdapter(adapter);
					
					adapter.setItemClickListener(new OnRecyclerViewClickListener() {
					
						@Override
						public void onItemClickListener(View v) {
		
							// Maps the tapped tile view back to its index in list.
							int position = recyclerView.getChildAdapterPosition(v);
							
							Achievements achievements =	list.get(position);
							
							// Hands the detail screen three JSON strings: the achievement, its
							// uploader's account (Gson writes "null" when the serial is not in the
							// map), and the current mission.
							toDetail(gson.toJson(achievements),gson.toJson(account_List.get(Integer.toString(achievements.getId().getAccountSerialNo()))),gson.toJson(main.myMissionInfo));
						}

						@Override
						public void onItemLongClickListener(View v) {
							
						}
					});

				} catch (Exception ex) {
					ex.printStackTrace();
					tvIndex.setText(R.string.label_no_data);
				}

			} else {
				tvIndex.setText(R.string.label_no_data);
			}
		}
	};

	/**
	 * The host must be a MissioninfoActivityPic; any other activity makes this cast throw.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		main = (MissioninfoActivityPic) activity;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_imglist, container, false);
	}

	/**
	 * findview runs before init because the handlers triggered by init write to tvIndex and
	 * recyclerView. getView() is only non-null after onCreateView has returned.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findview();
		init();
	}

	private void init() {

		API_GetImgList();

	}

	private void API_GetImgList() {
		// The URL is read from resources on the main thread before the worker starts.
		final String url = getText(R.string.api_getPiclist).toString();// 遠程路徑
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("missionNo", main.myMissionInfo.getMissionNo());
				// Requests the first 500 pictures from offset 0; pictures beyond 500 are not
				// fetched by this screen.
				params.put("firstResult", 0);
				params.put("maxResult", 500);

				String jsonContent = new Gson().toJson(params);
				try {
					// Blocking POST, which is why it runs on a separate thread rather than the
					// main thread.
					String rtnStr = HttpUtile.getHtmlByPost(url, jsonContent);
					if (rtnStr != null) // 執行成功
					{
						final JSONObject obj = new JSONObject(rtnStr);
						// Passes only the raw JSON text of the dataList field; parsing into
						// Achievements happens later on the handler's thread.
						String response = obj.getString("dataList");
						data.putString("response", response);
					} else // 執行失敗
					{
						data.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(data);
					mHandler_.sendMessage(msg);

				} catch (Exception e) {
					// An exception here is only printed and no message is sent, so the label keeps
					// its layout text.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Fetches the Account records for the given serial numbers and delivers the dataList JSON to
	 * accountlistdata.
	 */
	private void GetAccount(final List<Integer> l) {

		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				Map<String, Object> params = new HashMap<String, Object>();

				// The list is serialized as a JSON array under serialNoList, for example
				// {"serialNoList":[5,5,9]}.
				params.put("serialNoList", l);

				String jsonContent = gson.toJson(params);
				try {
					final String url = getText(R.string.api_getAccountlistby_serialno)
							.toString();// 遠程路徑
					String rtnStr = HttpUtile.getHtmlByPost(url, jsonContent);
					final JSONObject obj = new JSONObject(rtnStr);
					String response = obj.getString("dataList");
					if (rtnStr != null) // 執行成功
					{
						data.putString("response", response);
					} else // 執行失敗
					{
						data.putString("response", null);
					}
					Message msg = new Message();
					msg.setData(data);
					accountlistdata.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					// A Message with no data makes the handler see a null response and show the
					// no-data label.
					accountlistdata.sendMessage(new Message());
				}
			}
		}).start();
	}

	

	/**
	 * Opens MissioninfoActivityPicDetail with the achievement, account and mission JSON in the
	 * extras "data", "data2" and "data3".
	 */
	private void toDetail(String a,String b, String c) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", a);
		bundle.putString("data2", b);
		bundle.putString("data3", c);

		intent.putExtras(bundle);
		intent.setClass(getActivity(), MissioninfoActivityPicDetail.class);

		startActivity(intent);
	}

	/**
	 * Builds display options and binds the views. Photos fall back to noimg and avatars to
	 * pic_nobody_v1 when the URL is empty or loading fails. RGB_565 stores 2 bytes per pixel, and
	 * IN_SAMPLE_INT decodes images downsampled by an integer factor.
	 */
	private void findview() {

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.noimg)
				.showImageOnFail(R.drawable.noimg)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
				.cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader.init(config);
		
		options2 = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.pic_nobody_v1)
		.showImageOnFail(R.drawable.pic_nobody_v1)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
		.cacheOnDisc().build();
		ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(
				getActivity()).defaultDisplayImageOptions(options2)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		imageLoader2.init(config);

		tvIndex = (TextView) getView().findViewById(R.id.tvIndex);
		recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
		
		gv = (GridView) getView().findViewById(R.id.gv);
	
	}
	

	/**
	 * Callback the adapter forwards tile taps and long presses to, passing the tile's root view.
	 */
	public interface OnRecyclerViewClickListener
	{
		void onItemClickListener(View v);
		void onItemLongClickListener(View v);
	}
	
	/**
	 * Binds each achievement to a tile showing the photo, the uploader's avatar and the uploader's
	 * name.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>
	{
		class MyViewHolder extends RecyclerView.ViewHolder
		{
			private ImageView	imageView;
			private ImageView	pic;
			private	TextView name;
			
			public MyViewHolder(View itemView)
			{
				super(itemView);
				
				
				this.imageView = ((ImageView)itemView.findViewById(R.id.imageView1));
				this.pic = ((ImageView)itemView.findViewById(R.id.pic));
				this.name = ((TextView)itemView.findViewById(R.id.name)); 
	
			}	
		}
		
		private ImageLoadingListener animateFirstListener3 = new AnimateFirstDisplayListener3();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context context;
		private List<Achievements> list;
		private HashMap account;
		private OnRecyclerViewClickListener listener;
	
		public RecyclerViewAdapter(Context context, List<Achievements> list,HashMap account)
		{
			this.context = context;
			this.list = list;
			this.account= account;
		}
		
		public void setItemClickListener(OnRecyclerViewClickListener listener)
		{
			this.listener = listener;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
		{
			View view = LayoutInflater.from(this.context).inflate(R.layout.item_recyclerview, null);
			final MyViewHolder holder = new MyViewHolder(view);
			
			// Click handlers are attached only if a listener was set before this holder was
			// created; the fragment sets it right after setAdapter, before the first layout
			// creates holders.
			if (this.listener != null)
			{
				
				view.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
					
						RecyclerViewAdapter.this.listener.onItemClickListener(v);
					}
				});
				
				view.setOnLongClickListener(new View.OnLongClickListener()
				{
					public boolean onLongClick(View v)
					{
						RecyclerViewAdapter.this.listener.onItemLongClickListener(v);
						// Returning true consumes the long press, so no ordinary click fires after
						// it.
						return true;
					}
				});
			}
	
			
			return holder;
		}

		
		@Override
		public void onBindViewHolder(MyViewHolder holder, int position)
		{
			// 页面绑定图片
			Achievements achievements =list.get(position);
			// The uploader is looked up by the same string key used to fill the map; it is null
			// when the account request did not return that serial.
			Account account =(Account)this.account.get(Integer.toString(achievements.getId().getAccountSerialNo()));
			imageLoader.displayImage(achievements.getImageUrl(),holder.imageView, options,animateFirstListener);
			// An uploader missing from the account list shows the default picture and "...".
			imageLoader.displayImage(account != null ? account.getImage() : null,holder.pic, options2,animateFirstListener3);
			if(account != null && account.getName()!=null)
			{
			holder.name.setText(account.getName());
			}
			else
			{
				holder.name.setText("...");
			}
			
			 // Tile height equals one column's width. A 1080-pixel-wide screen gives 1080 / 3 =
			 // 360, so every photo is a 360-pixel-high strip.
			 DisplayMetrics metric = new DisplayMetrics(); 
			 getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);  
			 int width = metric.widthPixels;
			 width = width/3;
		
			 // All three column positions get the same height, so tiles come out square-ish
			 // regardless of column.
			 switch (position % 3) 
			 { 
			 case 0: 
			       holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,width)); 
			       break; 
			 case 1: 
				 holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,width));
			       
			       break; 
			 default: 
				 holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,width));
			       break; 
			       } 		
		}
		
		@Override
		public int getItemCount()
		{
			// Counts the list shared with the fragment, so the grid has one tile per achievement.
			return this.list.size();
		}

	
	}
}
