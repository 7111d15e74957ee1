/*
 * Shows the pictures uploaded for the host activity's current mission in a three-column staggered
 * grid, each with its uploader's avatar and name. Loading runs as two chained background requests.
 * API_GetImgList posts the mission number, and mHandler_ parses the returned achievements into the
 * shared list field and collects their account serial numbers. GetAccount then fetches those
 * accounts, and accountlistdata builds a serial-number-to-account map and installs the adapter.
 * Each worker thread reports back only through a Handler message carrying a "response" string, and
 * tapping a cell opens MissioninfoActivityPicDetail with the picture, its uploader and the mission
 * as JSON.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoImgListPage extends Fragment {
	private ArrayList missiondetiallist = new ArrayList();
	private TextView tvIndex;
	private MissioninfoActivityPic main;
	private GridView gv ;
	private LineChart lineChart;
	private RecyclerView recyclerView;
	private RecyclerViewAdapter adapter;
	/**
	 * Keys are account serial numbers as decimal strings, so serial 42 is stored under "42". It is
	 * filled in accountlistdata and read by the adapter and the click handler.
	 */
	private HashMap account_List ;
	private Dialog dialog;
	/**
	 * Holds the parsed achievements from the picture request. The adapter is built on this same
	 * list object, so click positions index into it.
	 */
	private List<Achievements> list = new ArrayList<Achievements>();
	/**
	 * Both fields hold the library's singleton loader, so they are the same instance.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	ImageLoader imageLoader2 = ImageLoader.getInstance();
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException under any other host activity. main supplies myMissionInfo for
		// the request and for the detail screen.
		main = (MissioninfoActivityPic) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_imglist, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// findview reads views through getView(), which exists only after onCreateView. It must
		// run before init starts the request whose results fill those views.
		findview();
		init();

	}

	private void init() {
		API_GetImgList();
	}

	DisplayImageOptions options;
	DisplayImageOptions options2;
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * The Handler is created while the fragment is constructed, so handleMessage runs on that
	 * thread's looper and may touch views, unlike the worker threads that post to it.
	 */
	private Handler mHandler_ = new Handler() {
	 	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle murl = msg.getData();
			String response = murl.getString("response");
			if (response.equalsIgnoreCase("null"))
			{
				tvIndex.setText(R.string.label_no_data);
				return ;
			}
			
			try { 
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				
				// The response is parsed twice: list keeps the records shown in the grid, and
				// list2 is only walked to gather serial numbers.
				list = gson.fromJson(response, new TypeToken<List<Achievements>>() {}.getType());
				List<Achievements> list2 =   gson.fromJson(response, new TypeToken<List<Achievements>>() {}.getType());
				// collect the account serial numbers of the uploaders
				List<Integer> tmpalist =new ArrayList<Integer>();
				int num =0;
				// One serial is added per picture, so an uploader with several pictures appears
				// several times in the account request.
				for(Achievements achievements : list2){
					tmpalist.add(achievements.getId().getAccountSerialNo());
					num ++ ;
				}
				
				// An empty array shows the no-data text but still falls through to GetAccount with
				// an empty serial list.
				if (num == 0)
				{
					tvIndex.setText(R.string.label_no_data);	
				}else{
					tvIndex.setText(" ");
				}
				
				// The grid is not built here. It appears only once the account request answers, in
				// accountlistdata.
				GetAccount(tmpalist);
				
				
				
			} catch (Exception e) {System.out.println(e.getMessage()); tvIndex.setText(R.string.label_no_data);}
		}
	};
	
	/**
	 * Posts {"serialNoList":[...]} and hands the "dataList" text to accountlistdata. On any
	 * exception it prints the trace and sends an empty message, which shows the no-data text.
	 */
	private void GetAccount(final List<Integer> list)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				
				HashMap<String, List<Integer>> requestMap = new HashMap<String, List<Integer>>();
				requestMap.put("serialNoList", list );
				
				String json = gson.toJson(requestMap);
				
				try {
					// getText runs on the worker thread and needs the fragment still attached to
					// an activity.
					String posturl = getText(R.string.api_getAccountlistby_serialno)
							.toString();
					String response = HttpUtile.getHtmlByPost(posturl, json);
					
					response = new JSONObject(response).getString("dataList");	
					if (response != null) {
						b.putString("response", response);
					} else {
						b.putString("response", null);
					}

					Message msg = new Message();
					msg.setData(b);
					accountlistdata.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					accountlistdata.sendMessage(new Message());
				}
			}
		}).start();
	}

	private Handler accountlistdata = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle murl = msg.getData();
			String response = murl.getString("response");
			 // A missing "response" key, as in the empty message from a failed request, reads as
			 // null here.
			 if(response != null)
			 {
				try {
					
					// A fresh map is built per answer. serialNo+"" produces the same string form
					// that the lookups build with Integer.toString.
					account_List = new HashMap();
					List<Account> alist = (List<Account>) gson.fromJson(response, new TypeToken<List<Account>>(){}.getType());
					for(Account entity: alist){
						account_List.put(entity.getSerialNo()+"", entity);
					}
					
					adapter = new RecyclerViewAdapter(getContext(),list,account_List);
					// Uses three vertical columns. Each image height is set to a third of the
					// screen width, so cells come out roughly square.
					recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
					recyclerView.setAdapter(adapter);
					// The listener is set right after setAdapter, and holders are only created in
					// a later layout pass, which is when onCreateViewHolder reads it.
					adapter.setItemClickListener(new OnRecyclerViewClickListener() {
						@Override
						public void onItemLongClickListener(View v) {
						
						}
						@Override
						public void onItemClickListener(View v) {
							// The adapter position equals the index in list because the adapter
							// shows that list in order.
							int index = recyclerView.getChildAdapterPosition(v);
							Achievements A = list.get(index);
							
							// An uploader absent from the map serializes as the JSON text null for
							// data2.
							toDetail( gson.toJson(A), gson.toJson(account_List.get(Integer.toString(A.getId().getAccountSerialNo()))), gson.toJson(main.myMissionInfo));
						}
					});
					
				} catch (Exception e) {
					tvIndex.setText(R.string.label_no_data);
				}
				
			 } else {
				tvIndex.setText(R.string.label_no_data);
			 }
		}

	};
	/**
	 * Passes three JSON strings to the detail screen under the keys data, data2 and data3: the
	 * picture record, its uploader account and the mission info.
	 */
	private void toDetail(String data,String data2 ,String data3 ){
		Intent intent = new Intent();
		Bundle data_b = new Bundle();
		data_b.putString("data", data);
		data_b.putString("data2", data2);
		data_b.putString("data3", data3);
		intent.putExtras(data_b);
		intent.setClass(getActivity(), MissioninfoActivityPicDetail.class);
		startActivity(intent);
	}
	private void API_GetImgList() {
		// The URL is read on the calling thread, before the worker starts.
		final String posturl = getText(R.string.api_getPiclist)
				.toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				
				Bundle b = new Bundle();
				// Asks for the first 500 pictures of the mission, starting at offset 0. Any beyond
				// that are not fetched.
				HashMap requestMap = new HashMap();
				requestMap.put("missionNo", main.myMissionInfo.getMissionNo());
				requestMap.put("firstResult", 0);
				requestMap.put("maxResult", 500);
				String json = new Gson().toJson(requestMap);
				String response = null;
				try {
					response = HttpUtile.getHtmlByPost(posturl, json);


					// JSONObject.getString throws when "dataList" is absent. That goes to the
					// catch, which tells the handler there is no data.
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
	
	private void findview() {

		// These options are for uploaded pictures, with noimg shown for empty or failed URLs.
		// RGB_565 uses two bytes per pixel instead of four, and IN_SAMPLE_INT downsamples by whole
		// factors while decoding.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.noimg)
				.showImageOnFail(R.drawable.noimg)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc().build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader.init(config);
		
		// Avatar options use pic_nobody_v1 as the fallback, which is what an uploader missing from
		// the account map shows.
		options2 = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.pic_nobody_v1)
		.showImageOnFail(R.drawable.pic_nobody_v1)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory()
		.cacheOnDisc().build();

		ImageLoaderConfiguration config2 = new ImageLoaderConfiguration.Builder(getActivity())
				.defaultDisplayImageOptions(options2)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader2.init(config);
		
		tvIndex = (TextView) getView().findViewById(R.id.tvIndex);
		    recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
			gv = (GridView) getView().findViewById(R.id.gv);
			
	}
	
	
	/**
	 * Item click callbacks, each receiving the root view of the tapped cell.
	 */
	public interface OnRecyclerViewClickListener{
		public void onItemClickListener(View v);
		public void onItemLongClickListener(View v);
	}
	/**
	 * Binds each achievement to a cell and looks up its uploader in the account map by serial
	 * number.
	 */
	public  class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>{
		private HashMap account;
		private List<Achievements> list;
		private Context context;
		private OnRecyclerViewClickListener listener;
		private ImageLoadingListener animateFirstListener3 = new AnimateFirstDisplayListener3();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		public RecyclerViewAdapter(Context context,List<Achievements> list,HashMap account){
			this.context = context;
			this.list = list;
			this.account = account;
		}
	
		
		public void setItemClickListener(OnRecyclerViewClickListener listener){
			this.listener = listener;
		}
		class MyViewHolder extends RecyclerView.ViewHolder{
			private ImageView imageView;
			private ImageView pic;
			private TextView name;
			public MyViewHolder(View itemView) {
				super(itemView);
				imageView = (ImageView) itemView.findViewById(R.id.imageView1);
				pic = (ImageView)itemView.findViewById(R.id.pic);
				name = (TextView)itemView.findViewById(R.id.name);
			}
		}
		
		
		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_recyclerview, null);
			final MyViewHolder holder = new MyViewHolder(view);
			// The listener is captured only when a holder is created. Holders made before
			// setItemClickListener never get click handlers.
			if(listener!=null){
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					    RecyclerViewAdapter.this.listener.onItemClickListener(v);
						
					}
				});
				view.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						RecyclerViewAdapter.this.listener.onItemLongClickListener(v);
						// Returning true consumes the long press, so no click follows it.
						return true;
					}
				});
			}
			return holder;
		}
		
		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			
			final Achievements A = list.get(position);
			// Builds the same "42"-style key that the map's entries use.
			Account account_ = (Account) account.get(Integer.toString(A.getId().getAccountSerialNo()));
			imageLoader.displayImage(A.getImageUrl(), holder.imageView, options, animateFirstListener);
			// An uploader missing from the account list (e.g. a deleted account) shows the default
			// picture and "...".
			imageLoader.displayImage(account_ != null ? account_.getImage() : null, holder.pic, options2,  animateFirstListener3);
			if (account_ != null && account_.getName()!=null){
				holder.name.setText(account_.getName());	
			}else{
				holder.name.setText("...");
			}
			
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// A 1080-pixel-wide screen gives 360-pixel-high images. All three position%3 branches
			// apply this same height.
			int itemHeight = dm.widthPixels/3 ;
			if (position%3==0){
				holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
			}else if (position%3==1){
				holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
			}else{
				holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
			}
			
		}
		
		
		
		@Override
		public int getItemCount() {
			// Returns the size of the list passed to the constructor. It is held by reference, so
			// the count tracks that object.
			return list.size();
		}
	}

	
}
