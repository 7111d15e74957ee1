/*
 * Shows one mission as a web page inside a WebView and handles links and script calls from that
 * page. On create it reads the mission passed as JSON in the intent's "data" extra, sets up the
 * WebView and title bar, and asks for the mission's detail list. Each resume posts a request for
 * the user's record of this mission on a worker thread and hands the reply to a main-thread
 * Handler, which builds the page URL from the mission note plus query parameters and loads it.
 * Detail replies feed a second request for the user's records of the listed missions, and links
 * with other schemes or calls through the "android" script bridge open other screens or apps.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.CodeMappingDataService;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDetailDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBMI_PICPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoStepActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MissioninfoActivityWebMission;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MyMissionListForMultiActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uses tokenHandler and UserDataHandler for the token and account that go into every request and
 * into the page URL.
 */
public class MissioninfoActivityAllinOne extends  BaseActivity {

	/**
	 * Mission this screen shows, decoded in init from the launching intent; both handlers and the
	 * script bridge read it.
	 */
	public MyMissionInfo myMissionInfo;
	private WebView webview;
	private TextView tvMissionStatus;
	/**
	 * Refreshed from gmt_tool each time a mission reply is shown.
	 */
	private Date nowdate = new Date();
	private List<MissionDetail> MissionDetaillist = new ArrayList<MissionDetail>();
	private List<MyMissionInfo> MyMissionInfoList = new ArrayList<MyMissionInfo>();
	/**
	 * Latest user record for this mission, or null when the last reply was the text "null"; its
	 * fields become query parameters of the page URL.
	 */
	private MissionInfo missionInfo = null;
	private CodeMappingDataService codeMappingDataService = new CodeMappingDataService();
	private MissioninfoDetailDataService missioninfoDetailDataService = new MissioninfoDetailDataService();
	GMTTransfer gmt_tool = new GMTTransfer();
	/**
	 * All JSON read or written here uses this date pattern, so dates in replies must match it to
	 * parse.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * Mission numbers taken from each detail's param and sent whole as missionNoList.
	 */
	private List<Integer> missionNolist =  new ArrayList<Integer>();
	private ListView lv;
	private boolean isPassCodeUsed = true;
	private Button btn;
	ProgressBar bar;
	private MissionDetail missionDetail=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview5_allinone);
		getSupportActionBar().hide();
		// findview must run before init, because init changes btn, which findview looks up.
		findview();
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so the page is rebuilt with fresh status after
		// returning from any screen it opened.
		API_GetMissionInfo();
	}

	private void init() {
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry a "data" extra holding a MyMissionInfo JSON object.
		String miStr = bundle.getString("data");
		this.myMissionInfo = this.gson.fromJson(miStr, MyMissionInfo.class);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Actionbar(this.myMissionInfo.getMissionName());
		// The reply arrives on mHandler_missiondetail_list, which then chains the request for the
		// user's records.
		MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(),
				this, mHandler_missiondetail_list);
		// Type 110 shows a button to the sub-mission list; other types hide the button but keep
		// its space.
		if (myMissionInfo.getType().intValue() == 110) {
			btn.setBackgroundResource(R.drawable.btn_small_corn);
			btn.setVisibility(View.VISIBLE);
			btn.setText(R.string.btn_mission_list);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					toMymissionList(myMissionInfo);
				}
			});
		} else {
			btn.setVisibility(View.INVISIBLE);
		}
	}
	private void API_GetMyMissionInfoList(final List<Integer> missionNolist){
		// Network calls run on a worker thread; the parsed list replaces MyMissionInfoList from
		// that thread, and no message is sent back.
		new Thread(new Runnable(){

			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String URL = getText(R.string.api_getMymissioninfoWithMissionNo)
				   .toString();
				Map<String, Object> treeMap = new HashMap< String, Object>();
				treeMap.put("accountSerialNo", getHost().getSerialNo());
				treeMap.put("missionNoList", missionNolist);
				String InputString = gson.toJson(treeMap);
				String resultData;
				try {
					resultData = HttpUtile.getHtmlByPost(URL, InputString);
					JSONObject jsonObject = new JSONObject(resultData);
					String dataList = jsonObject.getString("dataList");
					// A JSON null under dataList reads as the text "null" and leaves the previous
					// list in place.
					if (!dataList.equalsIgnoreCase("null")) {
						try {
							Type TypeMissionList = new TypeToken<List<MyMissionInfo>>(){}.getType();
							MyMissionInfoList = gson.fromJson(dataList, TypeMissionList);
						} catch (Exception e) {
							System.out.println(e.getMessage());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void API_GetMissionInfo(){
		// Posts the account serial and mission number wrapped as missionInfo.id, then sends
		// mHandler_mission the reply's missionInfo text, or the text "null" when the reply is null
		// or parsing throws.
		new Thread(new Runnable(){

			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String URL = getText(R.string.api_getmissioninfoByid)
				   .toString();
				// This local only shapes the request body; it shadows the field that
				// mHandler_mission fills.
				MissionInfo missionInfo = new MissionInfo();
				MissionInfoId missionInfoId = new MissionInfoId();
				missionInfoId.setMissionNo(myMissionInfo.getMissionNo());
				missionInfoId.setAccountSerialNo(getHost().getSerialNo());
				missionInfo.setId(missionInfoId);
				Map<String, Object> treeMap = new HashMap< String, Object>();
				treeMap.put("missionInfo", missionInfo);
				String InputString = gson.toJson(treeMap);
				String resultData;
				try {
					resultData = HttpUtile.getHtmlByPost(URL, InputString);
					if (null!=(resultData)) {
						JSONObject jsonObject = new JSONObject(resultData);
						String MissionInfo = jsonObject.getString("missionInfo");
						bundle.putString("response", MissionInfo);
					} else {
						bundle.putString("response", "null");
					}
				} catch (Exception e) {
					e.printStackTrace();
					bundle.putString("response", "null");
				}
				Message msg = new Message();
				msg.setData(bundle);
				mHandler_mission.sendMessage(msg);
			}
		}).start();
	}
	

	/**
	 * Created on the main thread, so messages are handled there; "response" holds a JSON array of
	 * MissionDetail, or "null" for nothing to do.
	 */
	private Handler mHandler_missiondetail_list = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String BodyData = msg.getData().getString("response");
			if (BodyData.equalsIgnoreCase("null")) {
			} else {
				try {
					Type TypeMissionList = new TypeToken<List<MissionDetail>>() {
					}.getType();
					MissionDetaillist = gson.fromJson(BodyData, TypeMissionList);
					// Example: details with params 5 and 9 add [5, 9]; another reply appends to
					// the same list rather than replacing it.
					for(int i=0 ; i< MissionDetaillist.size() ; i++){
						missionNolist.add(MissionDetaillist.get(i).param);
					}
					API_GetMyMissionInfoList(missionNolist);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	};
	private Handler mHandler_mission = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String BodyData = msg.getData().getString("response");
			if (BodyData.equalsIgnoreCase("null")) {
				missionInfo = null;
			} else {
				try {
					missionInfo = gson.fromJson(BodyData, MissionInfo.class);
					// Picks one separator before uid: a note "page?a=1&" gets "uid=", "page?a=1"
					// gets "&uid=", and "page" gets "?uid=".
					String lastString = myMissionInfo.getNote().endsWith("&") ? "&" : "";
					Calendar calendar = Calendar.getInstance();
					String time = "";
					if (lastString.equalsIgnoreCase("&")) {
						time = myMissionInfo.getNote() + "uid=";
					} else if (myMissionInfo.getNote().contains("?")) {
						time = myMissionInfo.getNote() + "&uid=";
					} else {
						time = myMissionInfo.getNote() + "?uid=";
					}
					// lng carries 0 or 1 from getLanguageEnv; the other values come from the
					// account, token and the mission record just parsed.
					String newUrl = time + getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken()
							 + "&status=" + missionInfo.getStatus() + "&stage=" + missionInfo.getStage() + "&dist=" + missionInfo.getDistance()
							+ "&kcal=" + missionInfo.getCalories() + "&score=" + missionInfo.getScore() + "&dur=" + missionInfo.getDuration()
							+ "&group=" + missionInfo.getGroupNo()  + "&lng=" + getLanguageEnv() ;
					nowdate = gmt_tool.setGMTdate(0);
					webview.loadUrl(newUrl);
					// The label is hidden here; the checks below still set its text, with end
					// first, then preparation, then completion, and a single space otherwise.
					tvMissionStatus.setVisibility(View.GONE);
					if (myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {
						tvMissionStatus.setText(R.string.index_over);
					} else if (myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
						tvMissionStatus.setText(R.string.index_mission_prep);
					} else if (myMissionInfo.isMissionFinished()) {
						tvMissionStatus.setText(R.string.title_mission_completed);
					} else {
						tvMissionStatus.setText(" ");
					}
				} catch (Exception e) {
					// A malformed reply only prints its message, and the page is not reloaded.
					System.out.println(e.getMessage());
				}
			}
		}
	};
	
	/*
	 * 0 : CHT
	 * 1 : ENG
	 */
	private int getLanguageEnv(){
		// Returns 0 only for language zh with country CN or TW (country compared in lower case);
		// any other locale, such as zh_HK or plain zh, gives 1.
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		String country = l.getCountry().toLowerCase();
		if("zh".equals(language)){
		if("cn".equals(country)){
		return 0;
		}else if("tw".equals(country)){
		return 0;
		}
		}
		return 1;
		}
	private void toCoupon(){
		Intent intent = new Intent();
		intent.setClass(MissioninfoActivityAllinOne.this, CouponActivity.class);
		startActivity(intent);
	}
	/**
	 * Opens the address in WebViewOnlyActivity through the "url" extra rather than in this
	 * screen's WebView.
	 */
	private void toExternalWebView(String url){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		intent.setClass(MissioninfoActivityAllinOne.this, WebViewOnlyActivity.class);
		startActivity(intent);
	}
	private void findview() {
		tvMissionStatus = (TextView) this.findViewById(R.id.tv2);
		btn = (Button) this.findViewById(R.id.btn);
		bar=(ProgressBar) findViewById(R.id.myProgressBar);
		// Starts hidden; the progress callback below shows it once a page starts loading.
		bar.setVisibility(View.GONE);
		webview = (WebView) this.findViewById(R.id.webview);
		WebSettings settings = webview.getSettings();
		// Text zoom fixed at 100 keeps page layout independent of the system font size; JavaScript
		// must be on for the bridge added below to be callable.
		settings.setTextZoom(100);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress){
				// At 100 the bar is hidden; any lower value shows it and sets its progress, so
				// each new load shows it again.
				if (newProgress==100) {
					bar.setVisibility(View.INVISIBLE);
				} else {
					if (View.VISIBLE != bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// Page scripts reach WebAppInterface as the global object android.
		webview.addJavascriptInterface(new WebAppInterface(), "android");
		
		 //UrlIntercept
		webview.setWebViewClient(new WebViewClient() {
         
            // This client replaces the plain one set earlier; returning true stops the WebView
            // from loading the address itself, while http and https go to default handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String Url) {
            	
            	try {
	            	if (Url.startsWith("intent://")) {
	                	Intent intent;
	                	try {
	                	    intent = Intent.parseUri(Url, Intent.URI_INTENT_SCHEME);
	                	    intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                	    // Clearing component and selector and adding BROWSABLE limits the
	                	    // launch to activities that accept links from a browser.
	                	    intent.setComponent(null);
	                	    intent.setSelector(null);
	                	    // Launches only if some activity matches; either way the URL is
	                	    // consumed. A malformed intent URI falls through to the branch below.
	                	    if (getApplicationContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
	                	        startActivityIfNeeded(intent, -1);
	                	    }  
	                	    return true;

	                	} catch (URISyntaxException e) {
	                		e.printStackTrace();
	                	}
	            	}
	            	// Other schemes, such as tel: or mailto:, go to whichever app handles
	            	// ACTION_VIEW; a failed launch is printed and the URL is still consumed.
	            	if(!Url.startsWith("http")){
		            	try {
		                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
             			    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
	                        startActivity(intent);
						} catch (Exception e) {
		            		e.printStackTrace();
						}
	            		return true;
	            	}
	            	
	            	
            	} catch (Exception e) {
            		e.printStackTrace();
				}
                return super.shouldOverrideUrlLoading(view, Url);
            }
        });
		
		
		
	}
	/**
	 * Chooses the screen by type: a class from Mission.getMissionActivity first, then types 67 and
	 * 53 to the BMI picture page, then open types to the step screen, and anything else to the web
	 * mission screen; the mission goes as JSON in "data" with position 0.
	 */
	private void toMyMissionActivity(MyMissionInfo myMissionInfo){
		String data = gson.toJson(myMissionInfo);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		bundle.putInt("position", 0);
		intent.putExtras(bundle);
		if(Mission.getMissionActivity(myMissionInfo.getType())!=null){
			intent.setClass(MissioninfoActivityAllinOne.this, Mission.getMissionActivity(myMissionInfo.getType()));
		}else if(myMissionInfo.getType().intValue()==67||myMissionInfo.getType().intValue()==53){
			intent.setClass(MissioninfoActivityAllinOne.this, MissioninfoActivityBMI_PICPage.class);
		}else if(MyMissionInfo.isOpenTypeOf(myMissionInfo.getType())){
			intent.setClass(MissioninfoActivityAllinOne.this, MissioninfoStepActivity.class);
		}else{
			intent.setClass(MissioninfoActivityAllinOne.this, MissioninfoActivityWebMission.class);
		}
		startActivity(intent);
	}

	private void Actionbar(String title) {
		// The back button in the custom title bar closes this screen.
		Button btnBack = (Button) this.findViewById(R.id.btn_back);
		TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText(title);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	public String getToken(){
		return tokenHandler.getToke(this);
	}
	public Account getHost(){
		// The account's serial number identifies the user in both requests and the page URL.
		return UserDataHandler.getAccountData(this);
	}
	private void MsgOnlyWithString(String title,String desc,Context context,boolean hidedesc){
		final Dialog myDialog = new Dialog(this, R.style.TANCStyle);
		myDialog.setContentView(R.layout.dialog_msg);
		Button btnOK = (Button) myDialog.findViewById(R.id.button2);
		TextView tv_content = (TextView) myDialog.findViewById(R.id.content);
		TextView tv_desc = (TextView) myDialog.findViewById(R.id.desc);
		tv_content.setText(title);
		// When hidedesc is true the description view keeps whatever text the layout gives it.
		if(!hidedesc){
			tv_desc.setText(desc);
		}
		btnOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				myDialog.cancel();
			}
		});
		myDialog.show();
	}
	
	private void toMymissionList(MyMissionInfo myMissionInfo){
		// Sends the mission as JSON in "data" to the multi-mission list; both the type 110 button
		// and the script bridge use it.
		String data = gson.toJson(myMissionInfo);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		intent.putExtras(bundle);
		intent.setClass(MissioninfoActivityAllinOne.this, MyMissionListForMultiActivity.class);
		startActivity(intent);
	}
   /*
    * JavaScript bridge, exposed to the page as "android"
    */
	public class WebAppInterface {
        

		 /** Opens the coupon page, the mission list, or the "URL" of a JSON message */
        @JavascriptInterface
        public void showToast(String str) {
        	// Runs on the WebView's bridge thread, not the main thread. Keywords match without
        	// case; any other text must be a JSON object with a "URL" key, otherwise only a stack
        	// trace is printed.
        	if(str.equalsIgnoreCase("coupon")){
        		toCoupon();
        	}else if (str.equalsIgnoreCase("missionlist")) {
				toMymissionList(myMissionInfo);
			}else{
				try {
					JSONObject js = new JSONObject(str);
					String Url = js.getString("URL");
					toExternalWebView(Url);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
    }
}
