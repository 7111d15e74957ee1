/*
 * Shows one points mission in a WebView: the mission arrives as JSON in the "data" extra, and each
 * resume posts the mission number and the account serial number to a mission-info API on a worker
 * thread. The result returns through a main-thread Handler, which builds the page URL from the
 * mission's note plus the returned progress fields and loads it. The same handler hides the
 * exchange button and shows a status text when the mission reports ended or not yet started for
 * the current GMT time. The buttons open the exchange page or a function dialog that leads to the
 * record list or the rules page, and the page's script bridge can open the coupon screen.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.points;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPointsWithScore extends BaseActivity {
private Account account=new Account();

ProgressBar bar;private WebView webview;private TextView tv,tv2,index;private Button btn,btnsetting;
public MyMissionInfo myMissionInfo;
GMTTransfer gmt_tool=new GMTTransfer();
/**
 * One date format is shared for parsing the incoming extra and for serializing myMissionInfo when
 * it is passed on to the sub-pages.
 */
Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
private ListView lv;private List<MissionInfoDetail> missioninfodetail_arry=new ArrayList<MissionInfoDetail>();
private HashMap<String, String> datamapping=new HashMap<String, String>();
	private final static int EXCHANGE_ITEMS=0;private final static int POINTS_FROM_OTHER_USER=1;private final static int POINTS_GIVE_OTHER_USER=2;       
@Override protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.webview3_sync);
	this.getSupportActionBar().hide();
    findview();
    // The account must be loaded before init and before the first resume, because the request and
    // the page URL both read its serial number.
    account=account.getLocAccount(this);init();
}
/**
 * onResume also runs right after onCreate, so the first mission request and page load start here
 * rather than in onCreate.
 */
@Override public void onResume(){
	super.onResume();
	// A cleared flag skips only this one reload and is set back to true, so the resume after that
	// reloads as usual.
	if(isRefresh==true){API_GetMissionInfo(myMissionInfo.getMissionNo());}
	else{isRefresh=true;}
}
// Cleared before opening a sub-page from the menu so the next resume skips one reload
private boolean isRefresh=true;
private void init(){
	// The launching intent must carry extras with a "data" string holding MyMissionInfo JSON;
	// myMissionInfo is read by onResume, the buttons and the handler.
	String data=this.getIntent().getExtras().getString("data");
	myMissionInfo=gson.fromJson(data, MyMissionInfo.class);
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Actionbar(myMissionInfo.getMissionName());  
}
private void findview(){
	bar=(ProgressBar) findViewById(R.id.myProgressBar);
    // index and tv start hidden, and no later code in this class makes them visible.
    btn=(Button) findViewById(R.id.btn);tv=(TextView) findViewById(R.id.tv);index=(TextView) findViewById(R.id.index);index.setVisibility(View.GONE);tv.setVisibility(View.GONE);
    tv2=(TextView) findViewById(R.id.tv2);btnsetting=(Button) findViewById(R.id.btnupload); 
    tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
	webview=(WebView) findViewById(R.id.webview);
	WebSettings webSettings = webview.getSettings();
    webSettings.setTextZoom(100);
	webSettings.setJavaScriptEnabled(true);
	webSettings.setDomStorageEnabled(true);    
	webSettings.setUseWideViewPort(true);
	webSettings.setLoadWithOverviewMode(true);
	webview.setWebViewClient(new WebViewClient());
	// Page scripts reach WebAppInterface under the name "android", for example
	// android.showToast("coupon").
	webview.addJavascriptInterface(new WebAppInterface(), "android");
	webview.setWebChromeClient(new WebChromeClient(){
        public void onProgressChanged(WebView view, int newProgress) {
        	// At 100 the bar is hidden; the next load's first progress value below 100 shows it
        	// again.
        	if(newProgress==100){
        		bar.setVisibility(View.INVISIBLE);
        	}else{
            	if (View.INVISIBLE == bar.getVisibility()) {
            		bar.setVisibility(View.VISIBLE);
            	}
        		bar.setProgress(newProgress);
        	}
       super.onProgressChanged(view, newProgress);
        }
    });
	btn.setText(R.string.btn_exchange);
	btn.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			toPointChangePage(gson.toJson(myMissionInfo));
		}
		
	});
	btnsetting.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			Dialog_selector();
		}
		
	});
}

/**
 * The request body is a map with the single key "missionInfo", wrapping a MissionInfo whose id
 * holds only the mission number and the account serial number.
 */
private void API_GetMissionInfo(int missionno){
	Thread thread=new Thread(new Runnable() {
		@Override
		public void run() {
			Bundle data = new Bundle();
			String API_URL=getText(R.string.api_getmissioninfoByid).toString(),responseStr="";
			MissionInfo missionInfo=new MissionInfo();
			MissionInfoId id=new MissionInfoId();
			id.setMissionNo(missionno);
			id.setAccountSerialNo(account.getLocAccount(getApplicationContext()).getSerialNo());
			missionInfo.setId(id);
			Map <String, Object> params = new HashMap<String, Object>();
			params.put("missionInfo", missionInfo);
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			String paramsJson = gson.toJson(params);
			try {
				responseStr = HttpUtile.getHtmlByPost(API_URL,paramsJson);
				JSONObject jsonObject = new JSONObject(responseStr);
				// getString throws when the key is missing, so that case and any network or parse
				// failure end in the catch, which sends the "null" marker instead.
				String response = jsonObject.getString("missionInfo");
				if(responseStr!=null){
				data.putString("response",response);
				}else{
				data.putString("response","null");
				}
				Message msg = new Message();
				msg.setData(data);
				// mHandler_mission was created on the main thread with the activity, so
				// handleMessage runs there and may touch the views.
				mHandler_mission.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				data.putString("response","null");
				Message msg = new Message();
				msg.setData(data);
				mHandler_mission.sendMessage(msg);
			}
	    }
	});
	thread.start();
}
private Handler mHandler_mission = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		Bundle mBundle =msg.getData();
		String response= mBundle.getString("response");
		// The string "null", in any letter case, is the failure marker, so a server value that is
		// literally "null" also shows the connection toast.
		if(!response.equalsIgnoreCase("null")){
		  try{
			 MissionInfo missionInfo=gson.fromJson(response,MissionInfo.class);
			 // Mission page URL with user, mission and progress parameters appended
			 String inf=(myMissionInfo.getNote().endsWith("&"))?myMissionInfo.getNote()+"uid="+account.getSerialNo():myMissionInfo.getNote()+(myMissionInfo.getNote().contains("?")?"&uid=":"?uid=")+account.getSerialNo();
			 // The token is read fresh on every build, and each field is appended by plain string
			 // concatenation in the order shown.
			 inf+="&msid="+myMissionInfo.getMissionNo()+"&token="+getToken()+"&status="+missionInfo.getStatus()+"&stage="+missionInfo.getStage()+"&dist="+missionInfo.getDistance()+"&kcal="+missionInfo.getCalories()+"&dur="+missionInfo.getDuration()+"&score="+missionInfo.getScore()+"&group="+missionInfo.getGroupNo(); 
			 webview.loadUrl(inf);
			 Calendar cal=Calendar.getInstance();
				// The ended check runs first, so the not-started text applies only when that check
				// fails; an ongoing mission keeps the exchange button as findview set it.
				if(myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))){
					btn.setVisibility(View.GONE);index.setVisibility(View.GONE);tv.setVisibility(View.GONE);tv2.setVisibility(View.VISIBLE);
					btn.setClickable(false);
					tv2.setText(R.string.title_mission_completed);
				}else if(myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))){
					btn.setVisibility(View.GONE);index.setVisibility(View.GONE);tv.setVisibility(View.GONE);tv2.setVisibility(View.VISIBLE);
					btn.setClickable(false);
					tv2.setText(R.string.index_unstart);
				}
			} catch (Exception e) {
				// Errors here are only printed, so the user gets no toast and the page may already
				// have started loading.
				System.out.println(e.getMessage());
			}
		}else{
			show_info("連線失敗，請稍後再試");
		}
	}
};
private void show_info(String info){
	Toast.makeText(MissioninfoActivityPointsWithScore.this, info, Toast.LENGTH_SHORT).show();
}
private void Actionbar(String missionname){
	Button btnTitle=(Button) findViewById(R.id.btn_back);
	TextView tvTitle=(TextView) findViewById(R.id.tv_title);
	tvTitle.setText(missionname);
	btnTitle.setOnClickListener(new OnClickListener(){
		@Override
		public void onClick(View v) {
			MissioninfoActivityPointsWithScore.this.finish();
		}
	});
}
/**
 * WebViewOnlyActivity receives the address under the bundle key "url".
 */
private void toWebView(String uri) {
	Intent intent=new Intent();Bundle bundle = new Bundle();
	bundle.putString("url",uri);
	intent.putExtras(bundle);
	intent.setClass(MissioninfoActivityPointsWithScore.this, WebViewOnlyActivity.class);
	startActivity(intent);
}
/**
 * The record list and the exchange page both receive the mission JSON under the key "data", the
 * same key this activity reads.
 */
private void toPointRecord(String data) {
	Intent intent=new Intent();Bundle bundle = new Bundle();
	bundle.putString("data",data);
	intent.putExtras(bundle);
	intent.setClass(MissioninfoActivityPointsWithScore.this, MissioninfoActivityPointsRecordList.class);
	startActivity(intent);
}
private void toPointChangePage(String data) {
	Intent intent=new Intent();Bundle bundle = new Bundle();
	bundle.putString("data",data);
	intent.putExtras(bundle);
	intent.setClass(MissioninfoActivityPointsWithScore.this, MissioninfoActivityPointsChangeWScore.class);
	startActivity(intent);
}
private String getToken(){
	String token=tokenHandler.getToke(MissioninfoActivityPointsWithScore.this);
	return token;
}
/**
 * The shared dialog layout has six buttons; here btn1 opens the exchange record, btn4 the mission
 * rules and btn5 cancels, while btn2, btn3 and btn6 are hidden.
 */
private void Dialog_selector() {
	final Dialog dialog = new Dialog(this, R.style.TANCStyle);
	dialog.setContentView(R.layout.dialog_uploadselect3);
	TextView title=(TextView) dialog.findViewById(R.id.title);title.setText(R.string.label_func);
	TextView cont=(TextView) dialog.findViewById(R.id.cont);cont.setText(R.string.label_func_list);
	Button btn1=(Button) dialog.findViewById(R.id.btn1);
	Button btn2=(Button) dialog.findViewById(R.id.btn2);
	Button btn3=(Button) dialog.findViewById(R.id.btn3);
	Button btn4=(Button) dialog.findViewById(R.id.btn4);
	Button btn5=(Button) dialog.findViewById(R.id.btn5);
	Button btn6=(Button) dialog.findViewById(R.id.btn6);
	btn1.setText("兌換紀錄");btn2.setVisibility(View.GONE);btn3.setVisibility(View.GONE);
	btn1.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the flag before leaving makes the resume on return skip one reload of the
			// mission page.
			isRefresh=false;
			toPointRecord(gson.toJson(myMissionInfo));
			dialog.cancel();
		}
	});
	btn4.setText(R.string.btn_missionintro);btn6.setVisibility(View.GONE);
	btn5.setText(R.string.btn_cancel);
	btn4.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			isRefresh=false;
			// getRule is passed on as the address that the plain WebView screen loads.
			toWebView(myMissionInfo.getRule());
			dialog.cancel();
		}
	});
	btn5.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel leaves isRefresh unchanged, so nothing about the next reload changes.
			dialog.cancel();
		}
	}); 
	dialog.show();
}

   /**
    * WebView calls these methods on its own background thread, so any screen change is posted to
    * the UI thread.
    */
   public class WebAppInterface {
        /** Called from the web page; "coupon" opens the coupon screen */
        @JavascriptInterface
        public void showToast(String toast) {
        	// Only "coupon", trimmed and in any case, does anything; other strings, null included,
        	// are ignored and no toast is shown.
        	if(toast!=null && "coupon".equalsIgnoreCase(toast.trim())){
        		runOnUiThread(new Runnable() {
        			public void run() {
    					toCoupon();
        			}
        		});
        	}
          }
      }
	private void toCoupon(){
		Intent intent=new Intent();
		// The coupon screen is started without extras and the mission page stays beneath it.
		intent.setClass(MissioninfoActivityPointsWithScore.this, CouponActivity.class);
		startActivity(intent);
	}
}
