/*
 * Hosts a mission's web page in a WebView inside a fragment whose activity must be a
 * MissioninfoActivityFoodRecord, and sets the action button and status text by the mission's
 * phase. On each resume, unless a menu action has just cleared isReNewWeb, it asks the
 * activity-scoped MissionInfoViewModel to load mission info. The observed result builds the page
 * URL with the account serial number and token, loads it, and updates the controls. A background
 * thread checks whether any achievement is unapproved, which decides whether the function menu
 * offers an extra button. That button opens a full-screen list that is fetched on another thread
 * and handed to mHandler_Unapproved, which fills the adapter. Pages can call
 * window.android.showToast("coupon") to open the coupon screen.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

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
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementWithForum;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityFora;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityFoodRecordWeb extends Fragment {
	
	public ServiceTool serviceTool = null;
	/**
	 * Menu actions that open another screen set this to false, so the next onResume skips one
	 * reload and flips it back to true; the resume after that reloads again.
	 */
	private boolean isReNewWeb = true;
	/**
	 * Assigned in onAttach by a cast, so attaching this fragment to any other activity type throws
	 * ClassCastException.
	 */
	private MissioninfoActivityFoodRecord main;
	/**
	 * Shared singleton; Dialog_Unapproved initializes it with a configuration before the adapter
	 * displays any row images.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Latest mission info delivered by the view model, stored by updateUIWithMissionInfo.
	 */
	private MissionInfo missionInfo = null;
	private WebView mWebview;
	private ListView lv_Unapproved;
	ProgressBar mbar;
	private Button btnAction,btnfunc;
	private TextView tvCount,tvCount_tips,tvStatus_tips;
	GMTTransfer gmt_tool = new GMTTransfer();
	/**
	 * Parses achievement lists whose date fields use the "yyyy-MM-dd HH:mm:ss" pattern.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * Refreshed from GMTTransfer.setGMTdate(0) on every mission info update.
	 */
	private Date nowdate = new Date();
	/**
	 * Set to true by the background check when any achievement reports getAuthority() as false;
	 * read each time the function menu is built.
	 */
	private boolean isUnapproved=false;
	/**
	 * Obtained with the activity as owner, so anything else that requests it from the same
	 * activity gets the same instance.
	 */
	private MissionInfoViewModel mMissionInfoViewModel;

	@Override
	public void onResume() {
		super.onResume();
		// init has already created the view model here, because onActivityCreated runs before the
		// first onResume.
		if (isReNewWeb) {
			mMissionInfoViewModel.loadMissionInfo(main.myMissionInfo.getMissionNo(),main.getToken(), main.getHost().getSerialNo());
		} else {
			isReNewWeb = !isReNewWeb;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.main = (MissioninfoActivityFoodRecord) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)  {
		// This layout supplies every view id that findview looks up.
		return inflater.inflate(R.layout.webview4_sync, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// findview must run first, because init touches btnAction.
		findview();
		init();
	}

	private void init() {
		// Stays unclickable until mission info shows the mission is running.
		btnAction.setClickable(false);
		mMissionInfoViewModel = new ViewModelProvider(getActivity()).get(MissionInfoViewModel.class);
		observeViewModel();
		// Runs once per view creation, not on every resume.
		GetAchievementListForUnapproved();
	}

	private void observeViewModel() {
		LogcatInfo.logInfo("observeViewModel", MissioninfoActivityFora.class);
		// Null values are ignored, so the page only reloads when mission info arrives. The
		// fragment's view is the lifecycle owner, so these observers go with the view.
		mMissionInfoViewModel.getMissionInfoLiveData().observe(getViewLifecycleOwner(), missionInfo -> {
			if (missionInfo != null) {
				updateUIWithMissionInfo(missionInfo);
			}
		});

		// Every error value shows the same generic failure toast; the message text itself is not
		// displayed.
		mMissionInfoViewModel.getErrorLiveData().observe(getViewLifecycleOwner(), errorMessage -> {
			Toast.makeText(getActivity(), R.string.label_fail, Toast.LENGTH_SHORT).show();
		});
	}
	private void updateUIWithMissionInfo(MissionInfo missionInfo) {
		this.missionInfo = missionInfo;
		Calendar calendar = Calendar.getInstance();
		// Appends uid and token with '&', so the base from getWebViewUrl is joined as if it
		// already carries a query string.
		String url = main.myMissionInfo.getWebViewUrl(main.myMissionInfo, missionInfo)+ "&uid=" + main.getHost().getSerialNo() + "&token=" + main.getToken();

		nowdate = GMTTransfer.setGMTdate(0);

		mWebview.loadUrl(url);
		// All controls are reset first, so a repeated update never leaves a status or button from
		// an earlier phase visible.
		btnAction.setVisibility(View.GONE);
		tvCount_tips.setVisibility(View.GONE);
		tvCount.setVisibility(View.GONE);
		tvStatus_tips.setVisibility(View.GONE);
		btnAction.setClickable(false);
		// Ended is checked before preparing, and only a mission that is neither gets the clickable
		// add button; each check asks GMTTransfer for the time again.
		if (main.myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))) {
			tvStatus_tips.setText(R.string.index_over);
			tvStatus_tips.setVisibility(View.VISIBLE);

		} else if (main.myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))) {
			tvStatus_tips.setText(R.string.index_mission_prep);
			tvStatus_tips.setVisibility(View.VISIBLE);
		} else {
			btnAction.setText(R.string.btn_add);
			btnAction.setVisibility(View.VISIBLE);
			btnAction.setClickable(true);
		}
		}

	private void findview() {
		((Button) getView().findViewById(R.id.btnsetting)).setVisibility(View.GONE);
		mbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
		btnAction = (Button) getView().findViewById(R.id.btn);
		tvCount = (TextView) getView().findViewById(R.id.tv);
		Typeface fontFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/trade.ttf");
		tvCount.setTypeface(fontFace);
		tvCount.setVisibility(View.GONE);
		tvStatus_tips = (TextView) getView().findViewById(R.id.tv2);
		tvCount_tips = (TextView) getView().findViewById(R.id.index);
		tvCount_tips.setVisibility(View.GONE);
		mWebview=(WebView)getView().findViewById(R.id.webview);
		// Same btnsetting view that was hidden at the top of this method; it is shown again near
		// the end of this method with the menu listener.
		btnfunc=(Button)getView().findViewById(R.id.btnsetting);
		
		//WebView
		      // 设置与Js交互的权限
				WebSettings settings = mWebview.getSettings();
				// A fixed 100 percent zoom keeps page text from following the system font scale.
				settings.setTextZoom(100);
				// Page scripts, DOM storage and the JS interface below all depend on JavaScript
				// being on.
				settings.setJavaScriptEnabled(true);
				mWebview.getSettings().setDomStorageEnabled(true);

				// Wide viewport together with overview mode makes the page fit the screen width.
				settings.setUseWideViewPort(true);
				settings.setLoadWithOverviewMode(true);

				// A plain WebViewClient keeps link navigation inside this WebView instead of
				// handing it to a browser.
				mWebview.setWebViewClient(new WebViewClient());
				// Exposes WebAppInterface to page scripts as window.android.
				mWebview.addJavascriptInterface(new WebAppInterface(), "android");
				mWebview.setWebChromeClient(new WebChromeClient() {

					// At 100 the bar hides; any other value re-shows it if hidden and sets it, so
					// a new load reporting 40 shows the bar at 40.
					public void onProgressChanged(WebView view, int progress) {
						//Activity Progress
						if (progress == 100) {
							mbar.setVisibility(View.INVISIBLE);
						} else {
							if (View.INVISIBLE == mbar.getVisibility()) {
								mbar.setVisibility(View.VISIBLE);
							}
							mbar.setProgress(progress);
						}
						super.onProgressChanged(view, progress);
					}
				});
				

	// Opens the edit page through Mission.toNewWebviewEdit with the host's mission info.
	btnAction.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(main.myMissionInfo.getType()==82){
				Mission mission=new Mission();
				mission.toNewWebviewEdit(getActivity(), main.myMissionInfo);
			}else{
				Mission mission=new Mission();
				mission.toNewWebviewEdit(getActivity(), main.myMissionInfo);
			}
	}});
	// Initial share label; updateUIWithMissionInfo replaces it with the add label when the mission
	// is running.
	btnAction.setText(R.string.btn_share);
	btnAction.setTextColor(Color.WHITE);
		btnfunc.setVisibility(View.VISIBLE);
		btnfunc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog_selector();
			}
		});
	}
	/**
	 * Builds a fresh menu on each open: btn1 opens the record history, btn2 opens the rules page,
	 * btn4 closes the menu, btn3 appears only when isUnapproved is set, and btn5 to btn7 stay
	 * hidden.
	 */
	private void Dialog_selector(){
		final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_uploadselect3);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(R.string.label_func);

		TextView tvcont=(TextView) dialog.findViewById(R.id.cont);
		tvcont.setText(R.string.label_func_list);
		Button btn1 = (Button) dialog.findViewById(R.id.btn1);
		Button btn2 = (Button) dialog.findViewById(R.id.btn2);
		Button btn3 = (Button) dialog.findViewById(R.id.btn3);
		Button btn4 = (Button) dialog.findViewById(R.id.btn4);
		Button btn5 = (Button) dialog.findViewById(R.id.btn5);
		Button btn6 = (Button) dialog.findViewById(R.id.btn6);
		Button btn7 = (Button) dialog.findViewById(R.id.btn7);

		btn1.setText(R.string.label_my_record);
		btn2.setText(R.string.btn_missionintro);
		btn4.setText(R.string.btn_cancel);

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returning from the history screen then skips one page reload.
				isReNewWeb=false;
				if(main.myMissionInfo.getType()==82){
					Mission mission=new Mission();
					mission.toNewWebviewHistory(getActivity(), main.myMissionInfo);
				}else{
					Mission mission=new Mission();
					mission.toNewWebviewHistory(getActivity(), main.myMissionInfo);
				}
				dialog.cancel();
			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isReNewWeb=false;
				// The rule value is passed as the URL for WebViewOnlyActivity.
				toWebView(main.myMissionInfo.getRule());
				dialog.cancel();
			}
		});
		btn3.setVisibility(View.GONE);
		btn5.setVisibility(View.GONE);
		btn6.setVisibility(View.GONE);
		btn7.setVisibility(View.GONE);
		// If the background check has not finished yet or failed, the flag is still false and the
		// menu has no unapproved entry.
		if(isUnapproved){
			btn3.setVisibility(View.VISIBLE);
			btn3.setText(R.string.btn_Unapproved);
			btn3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog_Unapproved();
					dialog.cancel();
				}
			});
		}
		dialog.show();
	}
	/**
	 * Passes the address under the "url" key of the extras bundle.
	 */
	private void toWebView(String url) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		intent.setClass(getActivity(), WebViewOnlyActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Checks whether any achievement of this mission is still unapproved.
	 */
	private void GetAchievementListForUnapproved() {
		// Read on the calling thread before the thread starts; getResources throws once the
		// fragment is detached.
		final String methodName = getResources().getText(R.string.api_getachievebymsidanduid).toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle data = new Bundle();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("accountSerialNo", main.getHost().getSerialNo());
				paramMap.put("missionNo",main.myMissionInfo.getMissionNo());
				String jsonData = new Gson().toJson(paramMap);
				try {
					// Posts a JSON body holding accountSerialNo and missionNo.
					String response1 = HttpUtile.getHtmlByPost(methodName,jsonData);
					JSONObject jsonObject = new JSONObject(response1);
					// A missing dataList key throws JSONException, which the outer catch reports;
					// a JSON null comes back as the text "null", hence the check below.
					String response =jsonObject.getString("dataList");
					if (response1 != null && !response.equalsIgnoreCase("null")) {
						try {

							TypeToken<List<Achievements>> token = new TypeToken<List<Achievements>>(){};
							List<Achievements> list1 = gson.fromJson(response,token.getType());
							// Stops at the first entry with authority false; for authorities
							// [true, false, true] the flag is set on the second entry.
							for (Achievements achievements: list1) {
								if(!achievements.getAuthority()){
									isUnapproved=true;
									break;
								}else{
									continue;
								}
							}
						}catch(Exception e){
							// On a parse failure only the message is printed, and the flag keeps
							// its earlier value.
							System.out.println(e.getMessage());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void Dialog_Unapproved() {
		final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
		dialog.setContentView(R.layout.list_only_activity);
		//imageLoader
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
				.defaultDisplayImageOptions(options)
		        .memoryCache(new WeakMemoryCache())
		        .tasksProcessingOrder(QueueProcessingType.FIFO)
		        .build();
		imageLoader.init(config);
		
		Button btn_back = (Button) dialog.findViewById(R.id.btn_back);
		lv_Unapproved = (ListView) dialog.findViewById(R.id.listView);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// Only starts the fetch; the list view gets its adapter later, when mHandler_Unapproved
		// receives the result.
		GetUnapprovedList();
		dialog.show();
	}
	/**
	 * Assigned in Dialog_Unapproved and read by the adapter for every row image.
	 */
	DisplayImageOptions options;
	private void GetUnapprovedList() {
		final String methodName = getResources().getText(R.string.api_getRevokeAchievementsByMissionNo).toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle data = new Bundle();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("accountSerialNo", main.getHost().getSerialNo());
				paramMap.put("missionNo",main.myMissionInfo.getMissionNo());
				String jsonData = new Gson().toJson(paramMap);
				try {
					String response1 = HttpUtile.getHtmlByPost(methodName,jsonData);
					JSONObject jsonObject = new JSONObject(response1);
					String response =jsonObject.getString("dataList");
					// Forwards the dataList text; the literal "null" tells the handler there is
					// nothing to show.
					if (response1 != null) {
						data.putString("response",response);
					} else
						data.putString("response", "null");
						Message msg = new Message();
						msg.setData(data);
						// Posts to mHandler_Unapproved, whose no-argument constructor bound it to
						// the looper of the thread that built this fragment, so the list view is
						// touched there.
						mHandler_Unapproved.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * setGroup must be called before the adapter is attached, because getCount reads list.size().
	 */
	class Unapproved_Adapter extends BaseAdapter {
		private ArrayList<AchievementWithForum>  list;
		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
		public void setGroup(ArrayList list2){
			this.list=list2;
		}
		public Unapproved_Adapter() {
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position index rather than the list element.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_uploadhistory, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.note = (TextView) convertView.findViewById(R.id.note);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// Status starts hidden on every bind, so recycled rows do not keep a previous row's
			// date.
			holder.status.setVisibility(View.INVISIBLE);
			holder.date.setVisibility(View.VISIBLE);
			// Rows with a message show the note, a fixed label in the date view and the post time
			// in the status view; rows without one hide the note and date views.
			if(list.get(position).getMessage()!=null){
				holder.note.setVisibility(View.VISIBLE);
				holder.note.setText(list.get(position).getMessage());
				holder.date.setText("說明");
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText(new GMTTransfer().showDatewithyyyymmdd(list.get(position).getPostTime()));
			}else{
				holder.note.setVisibility(View.INVISIBLE);
				holder.date.setVisibility(View.INVISIBLE);
			}
		// The image is requested for every row, whether or not it has a message.
		imageLoader.displayImage(list.get(position).getImageUrl(), holder.image, options, animateFirstListener2);
			return convertView;
		}

		public void setImg(HashMap map) {
		}

	private class ViewHolder {
		public ImageView image;
		public TextView note;
		public TextView date;
		public TextView status;
	}

	}
	
	@SuppressLint("HandlerLeak")
    private Handler mHandler_Unapproved = new Handler() {
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          Bundle data = msg.getData();
          String response = data.getString("response");
          // Matches both the sentinel from GetUnapprovedList and a JSON null dataList.
          if (response.equalsIgnoreCase("null")){
          	return;
          } else {
          	try{
          	// The entries are copied in order into an ArrayList, since index i always equals the
          	// current size.
          	ArrayList <AchievementWithForum> list = new ArrayList<AchievementWithForum>();
  			Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
  			TypeToken<List<AchievementWithForum>> token = new TypeToken<List<AchievementWithForum>>() {};
  			List<AchievementWithForum> list1 = gson.fromJson(response, token.getType());
  			int i = 0;
  			for(AchievementWithForum myTest: list1) {
  				list.add(i, myTest);
  			    i++;
  			}
  			Unapproved_Adapter adapter = new Unapproved_Adapter();
  			adapter.setGroup(list);
  			// A new adapter replaces any earlier one each time the list is delivered.
  			lv_Unapproved.setAdapter(adapter);
          }catch(Exception e){
        	  System.out.println(e.getMessage());
          }
          	
          }
      }
  };

    //Handle Linked
  	@SuppressLint("JavascriptInterface")
  	public class WebAppInterface
  	{
  		/**
  		 * Only the trimmed, case-insensitive action "coupon" does anything; every other value, and
  		 * null, is ignored.
  		 */
  		@JavascriptInterface // 申明为JS接口
  		public void showToast(String action) {
  			// 在JS中调用window.android.showToast(str)，便会触发此方法。
  			if(action!=null){
  				//防呆、清空空白處
  				action =action.trim();
  				FragmentActivity activity = getActivity();
  		        // JS interface calls do not arrive on the UI thread, so a fragment detached in the
  		        // meantime is checked here before any runOnUiThread call.
  		        if(activity == null){
  		        	return;
  		        }
  		        if("coupon".equalsIgnoreCase(action)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toCoupon();

						}
					});
				}
  			}
  			}
  		}
		//Get Coupons Info
	private void toCoupon() {
		// Checked again because the posted runnable can run after the fragment has been detached.
		if (getActivity() == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(getActivity(), CouponActivity.class);
		startActivity(intent);
	}
  
	
}
