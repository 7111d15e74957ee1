/*
 * Shows a mission's video steps as an ordered list and marks each one as completed, next, or
 * locked, based on the stage number fetched from the server. On every resume, API_GetMissionInfo
 * posts on a worker thread to load the MissionInfo into the missionInfo field. It then has
 * MissionDetail.API_GetMissionDetail deliver the step list to mHandler_list, which builds the
 * adapter and attaches the click listener. The adapter, the listener and the extra button all read
 * missionInfo.getStage(), so they rely on that fetch having stored a value before the list
 * arrives. A reachable step opens WebViewforVideoActivity, and the extra button opens the URL that
 * ServiceTool fetched in WebViewOnlyActivity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityVideoList extends FragmentActivity {
	private ServiceTool serviceTool = new ServiceTool();
	private List<MissionDetail> list;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	private MyMissionInfo myMissionInfo;
	private MissionInfo missionInfo;
	private Button btnmore;
	private GoogleApiClient mClient;
	/**
	 * Starts at 999 and is overwritten with the fetched stage each time a list is loaded.
	 */
	private int missionCount=999;
	private ArrayList<StepCalculate> dataarray=new ArrayList<>();
	/**
	 * Shared by the whole activity to decode the "data" extra and to encode the extras that
	 * toVideo passes on.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	GMTTransfer gmt_tool = new GMTTransfer();
	private ListView lv ;
	/**
	 * Built with the no-argument constructor while the activity is being created, so messages run
	 * on the main thread, where touching lv and btnmore is allowed.
	 */
	private Handler mHandler_list = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle extras = msg.getData(); // 接值的謝法 (bundle)
			String value = extras.getString("response");
			// A response equal to "null", ignoring case, leaves the list that is already shown in
			// place.
			if (!(value.equalsIgnoreCase("null"))) {
				try {
					// A TypeToken is needed because a plain List class would lose the element type
					// to erasure, and Gson would not produce MissionDetail objects.
					Type collectionType = new TypeToken<List<MissionDetail>>() {
					}.getType();
					list = gson.fromJson(value, collectionType);
					// A new adapter is made for each response, so the re-fetch in onResume
					// replaces the rows instead of adding to them.
					infoList adapterinfo =new infoList();

					adapterinfo.setGroup(list);

					lv.setOnItemClickListener(listener);
					lv.setAdapter(adapterinfo);

					if(missionCount!=missionInfo.getStage())
						missionCount=missionInfo.getStage();
					// The button appears only after ServiceTool has a URL and at least one stage
					// is done; nothing in this handler hides it again.
					if(serviceTool.getUrl()!=null&&missionInfo.getStage()>0){
						btnmore.setVisibility(View.VISIBLE);
						btnmore.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								toWebView(serviceTool.getUrl());
							}
						});

					}

				} catch (Exception e) {
					// A parse or view failure is only printed, and the earlier list stays on
					// screen.
					System.out.println(e.getMessage());
				}

			}
		}
	};

	/**
	 * Stage s means the first s items are done. Position s is the current step and plays with
	 * replay false, positions below s replay with true, and later positions do nothing. Example:
	 * with stage 2, taps on 0 and 1 replay, a tap on 2 plays, and taps on 3 or later are ignored.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {

			if(position+1==(missionInfo.getStage()+1)){
				MissionDetail info=list.get(position);
				toVideo(info,myMissionInfo,false);
			}else if(position+1<(missionInfo.getStage()+1)){
				MissionDetail info=list.get(position);
				toVideo(info,myMissionInfo,true);
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videolist_activity);
		findview();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();   // Always call the superclass method first
		// Re-fetching on each resume refreshes the stage after the user comes back from a video.
		// It relies on init, run from onCreate, having set myMissionInfo.
		API_GetMissionInfo(myMissionInfo.getMissionNo());
	}

	private void init() {
		// The intent must carry a "data" extra holding MyMissionInfo JSON. It supplies the title
		// and the mission number that every later request uses.
		Bundle savedInstanceState = getIntent().getExtras();

		String data = savedInstanceState.getString("data");
		myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
		TextView _tv_title = (TextView) findViewById(R.id.tv_title);
		_tv_title.setText(myMissionInfo.getMissionName());
		// Starts the URL lookup. getUrl stays null until it finishes, which controls both the
		// extra button and the dialog's button mode.
		serviceTool.API_getUrl(myMissionInfo.getMissionNo(),this);

	}

	private void findview() {

		// RGB_565 uses 2 bytes per pixel instead of 4, and with in-sample scaling it keeps
		// thumbnail memory low. Images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		// Sets up the shared ImageLoader singleton so the adapter's displayImage calls use these
		// options and the FIFO queue.
		imageLoader.init(config);

		Button _btn_back = (Button) findViewById(R.id.btn_back);
		lv =(ListView) findViewById(R.id.listView);
		btnmore =(Button) findViewById(R.id.btnmore);

		_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}



	/**
	 * Returns the token saved under "loc_data", or null if none is stored.
	 */
	public String getToken() {
		SharedPreferences locUser = getSharedPreferences("loc_data", MODE_PRIVATE);
		return locUser.getString("token", null);
	}
	/**
	 * Decodes the saved account JSON. When nothing is stored, Gson receives null and returns null.
	 */
	public Account getHost() {
		SharedPreferences loc_data = getSharedPreferences("loc_data", MODE_PRIVATE);
		String acc =loc_data.getString("account", null);
		Gson gson =new Gson();
		return gson.fromJson(acc,Account.class);
	}

	private void show_info(int info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	private void show_info(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Fills rows from the step list and decides each status from the outer activity's missionInfo
	 * stage.
	 */
	class infoList extends BaseAdapter {
		private List list;

		public void setGroup(List list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		// get item id
		public long getItemId(int position) {
			return position;
		}


		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
		private class ViewHolder {
			public TextView status;

			public TextView name;
			public ImageView img;
		}
		/**
		 * Inflated rows keep their views in a ViewHolder tag, so recycled rows skip findViewById.
		 */
		public View getView(int position, View convertview, ViewGroup parent) {

			ViewHolder holder;
			if (convertview == null) {
				convertview = getLayoutInflater().inflate(
						R.layout.list_videoinfo, parent, false);
				holder = new ViewHolder();
				holder.status = (TextView) convertview
						.findViewById(R.id.status);
				holder.name = (TextView) convertview
						.findViewById(R.id.name);
				holder.img=(ImageView) convertview.findViewById(R.id.image);
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}
			MissionDetail info =(MissionDetail) list.get(position);
			holder.name.setText(info.desc1);

			// Rows past the stage are red. Only the row right after the stage gets the "not
			// completed" label, later rows get a blank, and rows within the stage are gray
			// "completed". Example: with stage 1, row 0 shows completed, row 1 not completed, and
			// row 2 is blank.
			if(position+1>missionInfo.getStage()){
				holder.status.setTextColor(Color.RED);
				if(position+1==(missionInfo.getStage()+1)){
					holder.status.setText("未完成");
					holder.status.setTextColor(Color.RED);
				}else{
					holder.status.setText(" ");
				}
			}else{
				holder.status.setText("已完成");
				holder.status.setTextColor(Color.GRAY);
			}

			// desc2 is split on commas, and its second field is the thumbnail URL. With fewer than
			// two fields, the fixed default image is used.
			String desc2 [] =info.desc2.split("\\,");
			Log.d("DDW",""+desc2.length);
			String url ="https://i.imgur.com/FWihSKp.png";
			if(desc2.length>1){
				url =desc2[1];
			}
			imageLoader.displayImage(url,holder.img, options, animateFirstListener2);

			return convertview;

		}

	}
	/**
	 * Posts {"missionInfo":{"id":{missionNo, accountSerialNo}}}. If the call succeeds, it stores
	 * the result and only then requests the detail list, so the handler sees the new stage.
	 */
	private void API_GetMissionInfo(final int missionno) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url =getText(R.string.api_getmissioninfoByid).toString();
				// This local MissionInfo is only the request body. It hides the field, so the
				// reply is stored through the qualified name below.
				MissionInfo missionInfo =new MissionInfo();
				MissionInfoId id = new MissionInfoId();
				id.setMissionNo(missionno);
				id.setAccountSerialNo(getHost().getSerialNo());
				missionInfo.setId(id);

				Map map = new HashMap();


				map.put("missionInfo",missionInfo);
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String jsonStr = gson.toJson(map);
				try {
					String  entityStr = HttpUtile.getHtmlByPost(url, jsonStr);
					// The reply is parsed before the null check, so a failed request ends in the
					// catch block and the list is not requested.
					JSONObject json = new JSONObject(entityStr);
					String missioninfo = json.getString("missionInfo");
					if (entityStr != null) {
						MissioninfoActivityVideoList.this.missionInfo=gson.fromJson(missioninfo, MissionInfo.class);
						MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), getApplicationContext(), mHandler_list);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		t.start();
	}

	/**
	 * Posts {"category": missionNo} and hands the reply's dataList to mHandler_list, the same path
	 * the detail list takes.
	 */
	public void API_GetVideoList(final int missionNo) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String url =getText(R.string.api_getCodeMappingListByCategoryList).toString();
				Map map = new HashMap();
				map.put("category", missionNo);
				Gson gson = new Gson();
				String jsonStr = gson.toJson(map);

				Bundle bundle = new Bundle();
				try {
					String entityStr = HttpUtile.getHtmlByPost(url, jsonStr);
					JSONObject json = new JSONObject(entityStr);
					String dataList = json.getString("dataList");

					if (entityStr != null) {
						bundle.putString("response", dataList);
						Message msg = new Message();
						msg.setData(bundle);
						mHandler_list.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		t.start();
	}
	/**
	 * Passes the step and the mission as JSON under "data" and "data2", with the replay flag under
	 * "isplay".
	 */
	private void toVideo(MissionDetail videoinfo,MyMissionInfo myMissionInfo,boolean replay){
		String vd =gson.toJson(videoinfo);
		String mmi=gson.toJson(myMissionInfo);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("data",vd);
		bundle.putString("data2",mmi);
		bundle.putBoolean("isplay",replay);

		intent.putExtras(bundle);
		intent.setClass(MissioninfoActivityVideoList.this,WebViewforVideoActivity.class);
		startActivity(intent);

	}
	/**
	 * Without a fetched URL, the button confirms and closes. With one, it is relabeled as a
	 * questionnaire link that opens the URL and then closes the dialog.
	 */
	private void Dialog_showText(String context) {
		final Dialog dialog = new Dialog(this, R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_msg);
		final Button btn_ok = (Button) dialog.findViewById(R.id.button2);
		final TextView contenttext = (TextView) dialog
				.findViewById(R.id.content);
		contenttext.setText(context);

		if(serviceTool.getUrl()==null){
			btn_ok.setText(R.string.btn_confirm);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}else {
			btn_ok.setText("填寫問卷");
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toWebView(serviceTool.getUrl());
					dialog.cancel();
				}

			});

		}
		dialog.show();
	}
	/**
	 * The target activity reads the address from the "url" extra.
	 */
	private void toWebView(String url){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("url",url);

		intent.putExtras(bundle);
		intent.setClass(MissioninfoActivityVideoList.this,WebViewOnlyActivity.class);
		startActivity(intent);

	}
}
