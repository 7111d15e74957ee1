/*
 * Shows a jogging or running mission inside a web page and lets the user start it, review records,
 * see rankings or read the rules. onCreate binds the views, then init decodes the mission from the
 * launching intent, asks the view model for the mission's detail list and, only for types 29 and
 * 35, starts location updates. Each onResume refetches the user's progress through
 * mHandler_mission, which builds the page URL, loads it and picks the status text or start button.
 * The start button then routes by type to a duration picker, a location check or the running
 * screen. The page talks back through a script bridge that can open coupons or preset the jogging
 * target.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.SystemDateControl;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoRankingPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MissioninfoActivityRunAndJogging extends BaseActivity implements LocationListener {

    private TextView tvCount,tvStatus_tips,tvCount_tips;
    private Button btnAction,btnfunc;
    /**
     * Shows page load progress; the WebChromeClient hides it at 100 and shows it again on the next
     * partial value.
     */
    ProgressBar bar;
    private WebView webview;
    /**
     * Set to the current GMT time each time the page URL is built.
     */
    private Date nowdate =new Date();
    private MissioninfoDataService missionInfoDataService  =new MissioninfoDataService();
    /**
     * Progress returned by the server for this user; set to null when the response is the literal
     * text "null", and passed on to the ranking page.
     */
    private MissionInfo missionInfo = null;
    GMTTransfer gmt_tool = new GMTTransfer();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Mission decoded from the intent's "data" JSON in init; almost every branch reads its type
     * and mission number, so init must run before any button or handler uses it.
     */
    public MyMissionInfo myMissionInfo;
    /**
     * When false, the next onResume skips one reload of the progress and sets it back to true, so
     * returning from the record, ranking or rule pages keeps the current page.
     */
    private boolean isRefresh =true;
    /**
     * Maps a category number (under 900) to its desc2 text; getView uses it to label records of
     * mission types other than 29, 35 and 93.
     */
    private HashMap<String,String> datamapping = new HashMap<>();
    /**
     * Replaced on the background thread by API_GetMissionInfoDetailList and read by the adapter
     * that mHandler_ installs.
     */
    private ArrayList<MissionInfoDetail> missioninfodetail_arry = new ArrayList<MissionInfoDetail>();
    private ListView lv;
    /**
     * Stays null for mission types other than 29 and 35, which makes requestUpdatesIfPermitted and
     * onStop skip all location work.
     */
    private LocationManager locationManager;
    /**
     * Last fix from either provider; the start button requires it for types 29 and 35 when
     * check-in places exist.
     */
    private Location location =null;
    /**
     * Filled with customTargetDur by the page through WebAppInterface; while customTargetDur is 0,
     * type 93 shows the duration picker instead of starting directly.
     */
    private int customTargetStep = 0;
    private int customTargetDur;
    /**
     * Detail entries from the view model. For types 29 and 35 each desc2 holds "lat,long" and
     * param a radius in meters; for type 93 desc1 is a label, desc2 a step target and param a
     * duration.
     */
    private List<MissionDetail> items_list = new ArrayList<MissionDetail>();
    private MissionDetailViewModel missionDetailViewModel;
    /**
     * Holds the server date fetched in onResume; the start button refuses to act until sysDate is
     * set and falls on the device's current GMT day.
     */
    private SystemDateControl mSystemDateControl  =new SystemDateControl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findview must run before init, because init's title setup and the later handlers expect
        // the views to be bound.
        setContentView(R.layout.webview3_sync);

        getSupportActionBar().hide();


        findview();
        init();
    }
    private void init() {
        Bundle bl = this.getIntent().getExtras();
        // Requires the launching intent to carry a "data" extra with the mission JSON.
        String data = bl.getString("data");
//------------------
        myMissionInfo = gson.fromJson(data,MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());

        // The observer only replaces items_list with a non-null list, so until the fetch completes
        // items_list stays the empty list created with the field.
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(),getToken());
        observeViewModel();

//------------------
        if(myMissionInfo.getType()!= 29  && myMissionInfo.getType() !=35){
            return;
        }
        // 獲取LocationManager服務的引用
         locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // 檢查權限是否已被授予
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            // 沒有權限時請求權限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            // Updates start later in onRequestPermissionsResult for request code 1, or in onStart
            // once the permission exists.
            return;

        }else{
            // 請求位置更新
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 3, this);

            // 請求網絡位置更新作為備選
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4, 3, this);
        }
    }
    /**
     * Keeps items_list in step with the view model's list, so the start button and the duration
     * picker read the latest entries.
     */
    private void observeViewModel() {
        missionDetailViewModel.getMissionDetailList().observe(this, missionDetailList -> {
            if (missionDetailList != null) {
                // 將從 ViewModel 中獲取的數據賦值給 items_list
                items_list = missionDetailList;
            }
        });
    }

    /**
     * Returns the lng value for the page URL: 0 for any Chinese locale, whatever the country,
     * since index starts at 0 and both country branches keep it, and 1 for every other language.
     */
    private int getLanguageEnv() {
        Locale locale  = Locale.getDefault();  //系統目前locale
        String language = locale.getLanguage();
        String cn_tw = locale.getCountry().toLowerCase();

        int index =0 ;
        if ("zh".equals(language)==true)
        {
            if("cn".equals(cn_tw)==true)
            index =0;
            else if("tw".equals(cn_tw)==true)
            index =0;
        }else
        {
            index =1;
        }

        return index;
    }

    /**
     * Only stores the newest fix; compareLoc reads it when the start button is pressed.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location  =location;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one init uses; the helper checks the permission again, so a denial
        // leads to no updates.
        if (requestCode == 1) {
            requestUpdatesIfPermitted();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers updates on every start because onStop removes them; the early return for a
        // null manager keeps types without location unaffected.
        requestUpdatesIfPermitted();
    }

    private void requestUpdatesIfPermitted() {
        if (locationManager == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Each provider is asked with a minimum interval of 4 ms and a minimum move of 3 m; both
        // report into onLocationChanged, so whichever fires last sets location.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4, 3, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4, 3, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the server date that the start button compares with the device day.
        mSystemDateControl.api_getSystiem();

        if(isRefresh){
            // The response arrives in mHandler_mission, which reloads the web page and resets the
            // status views.
            MissioninfoDataService.API_GetMissionInfo(myMissionInfo.getMissionNo(),getHost().getSerialNo(),this, mHandler_mission);
        }else{
            isRefresh=true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null for mission types without location, which never registered a listener.
        if (locationManager != null) {
            // 停止位置更新
            locationManager.removeUpdates(this);
        }


    }

    /**
     * Opens a fixed demonstration video page in the app's own web view screen; only the type 93
     * menu reaches it.
     */
    private void toWebViewDemo() {
        String url = "https://demo.example/test/func/yt_player.html?yt=cOLuEu0Jnxg"; // 這裡以 YouTube 影片為例

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(this, WebViewOnlyActivity.class);
        startActivity(intent);

    }

    private void findview() {
        tvCount = (TextView) findViewById(R.id.tv);
        tvStatus_tips = (TextView) findViewById(R.id.tv2);
        tvCount_tips = (TextView) findViewById(R.id.index);
        // Loads a bundled font for the stage count text.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        tvCount.setTypeface(face);
        btnAction = (Button) findViewById(R.id.btn);
        btnfunc = (Button) findViewById(R.id.btnupload);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        webview = (WebView)findViewById(R.id.webview);

        // All status views start hidden; mHandler_mission decides which to show once the progress
        // arrives.
        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);

        // Script and DOM storage are enabled because the mission page is interactive and calls
        // back through the "android" bridge.
        WebSettings webSettings = webview.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);//H5

        // 設置網頁寬度為螢幕寬度
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 設定WebViewClient來處理不正確的網址
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress) {
                if(progress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                }
                else {
                    if(View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });
        // The page calls window.android.showToast to reach WebAppInterface.
        webview.addJavascriptInterface(new WebAppInterface(), "android");

        // 設置 WebViewClient 來處理 URL 跳轉
        webview.setWebViewClient(new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // 處理 intent:// 方案
                    if (url.startsWith("intent://")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if (getApplicationContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                startActivityIfNeeded(intent, -1);
                            }
                            return true;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // 處理其他非 http(s) 協議的 URL
                    if (!url.startsWith("http")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // http and https links return false so the WebView loads them itself.
                return false;
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sysDate is null until the server date fetch from onResume has finished, so an
                // early press shows "time err".
                if (mSystemDateControl.sysDate != null) {
                    // Compares today's GMT date on the device with the server date; if the device
                    // clock is set to another day, the press only shows "time err".
                    if (gmt_tool.isSameDay(gmt_tool.showDateFromGMT(gmt_tool.setGMTdate(0)), gmt_tool.showDateFromGMT(mSystemDateControl.sysDate))) {

                        if (myMissionInfo.getType() ==93) {
                            // A nonzero duration means the page already sent a target through
                            // WebAppInterface, so the jogging screen starts with it and no picker
                            // is shown.
                            if (customTargetDur!=0){
                                tojogging(customTargetStep,customTargetDur);
                            }else{
                                //顯示dialog
                                Dialog_selector_target_min();
                            }
                        }else if (myMissionInfo.getType() ==35 || myMissionInfo.getType() ==29){

                            // With check-in places defined, the runner must be inside one of them
                            // before running; with none, the running screen opens directly.
                            if(items_list.size() >0){

                                if (location!=null){

                                    compareLoc(location);
                                }else{
                                    show_info(MissioninfoActivityRunAndJogging.this.getText(R.string.label_gps_fail).toString());
                                }

                            }else{
                                toRUN();
                                isRefresh =true;
                            }
                        }

                    }else{
                        show_info("time err");
                    }
                }else{
                    show_info("time err");
                }

            }
        });
        btnfunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_selector();
            }
        });

    }

    private void show_info(String description) {

        Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the given fix against every check-in place in items_list and opens the running screen
     * if it lies inside any of them, otherwise shows a failure dialog. Example: desc2 "25.0,121.5"
     * with param 200 matches when the fix is at most 200 m from that point. When several places
     * match, the last one wins, although only whether one matched is used.
     */
    private void compareLoc(Location location1) {

        if (location1==null){
            return ;
        }

        Location location2 = new Location("");
        MissionDetail finaldata =null;
        Double distanceValue=0.0d;

        for (int i = 0; i < items_list.size(); i++) {
            // 获取 items_list 中的地点信息
            location2 = new Location("");
            // Precondition: each desc2 must be two comma-separated decimal numbers; a missing
            // comma or text that isn't a number throws here.
            String[] parts = items_list.get(i).desc2.split(",");
            String locationLat = parts[0];
            String locationLong = parts[1];
            location2.setLatitude(Double.parseDouble(locationLat));
            location2.setLongitude(Double.parseDouble(locationLong));

            // 计算两个地点之间的距离
            distanceValue = Double.valueOf(location2.distanceTo(location1));
            double distanceInMeters = distanceValue;
            // 检查距离是否在该地点的允许范围(param)内
            if (distanceInMeters <= items_list.get(i).param) {
                finaldata =items_list.get(i);

            }
        }

        if (finaldata ==null){
            String txt_fail = MissioninfoActivityRunAndJogging.this.getText(R.string.label_fail).toString();
            String txt_content = MissioninfoActivityRunAndJogging.this.getText(R.string.label_no_location).toString();
            AlertViewDialog(txt_fail,txt_content);
        }else{
            toRUN();
        }
    }

    /**
     * Shows a one-button message dialog; the button only cancels it.
     */
    private void AlertViewDialog(String txt_title, String txt_content){
        final Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        final Button btnall;
        final TextView content,desc;

        btnall = dialog.findViewById(R.id.button2);
        content = dialog.findViewById(R.id.content);
        desc = dialog.findViewById(R.id.desc);
        content.setText(txt_title);
        desc.setText(txt_content);
        btnall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Reads the walking info JSON stored in the "loc_data" preferences under the key named by the
     * walkinginfo string resource; when the key is absent, the stored value is null and the result
     * is null.
     */
    public WalkingInfo getWalkinginfo(){

        WalkingInfo walkingInfo = null;
        Gson gson_transFormat = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        String data_walkinginfo = outputData_String(MissioninfoActivityRunAndJogging.this.getText(R.string.walkinginfo).toString());

        walkingInfo = gson_transFormat.fromJson(data_walkinginfo, WalkingInfo.class);

        return walkingInfo;


    }
    /**
     * Sets the custom title bar text and makes its back button close this screen.
     */
    private void Actionbar(String mission_name) {
        Button btn_back =  (Button)findViewById(R.id.btn_back);
        TextView title = (TextView)findViewById(R.id.tv_title);
        title.setText(mission_name);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissioninfoActivityRunAndJogging.this.finish();
            }
        });
    }

    public String getToken() {

        return tokenHandler.getToke(this);
    }
    public Account getHost() {

        return UserDataHandler.getAccountData(this);
    }
    /**
     * Returns the string saved under the key in the private "loc_data" preferences, or null when
     * nothing was stored.
     */
    private String outputData_String(String str_key) {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        String data = settings.getString(str_key, null);
        return data;
    }
    //---dialog

    private void Dialog_selector(){

        final Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        final Button btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8;
        final TextView title,cont;
        title = dialog.findViewById(R.id.title);
        cont = dialog.findViewById(R.id.cont);
        btn1 = dialog.findViewById(R.id.btn1);
        btn2 = dialog.findViewById(R.id.btn2);
        btn3 = dialog.findViewById(R.id.btn3);
        btn4 = dialog.findViewById(R.id.btn4);
        btn5 = dialog.findViewById(R.id.btn5);
        btn6 = dialog.findViewById(R.id.btn6);
        btn7 = dialog.findViewById(R.id.btn7);
        btn8 = dialog.findViewById(R.id.btn8);

        title.setText(R.string.label_func);
        cont.setText(R.string.label_func_list);
        btn7.setVisibility(View.GONE);
        //--------
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.VISIBLE);
        btn6.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);

        btn1.setText(R.string.label_my_record);
        btn2.setText(R.string.label_person_rank);
        btn3.setText(R.string.btn_missionintro);
        //------
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before each page that leaves this screen, so returning does not reload
                // the mission page.
                isRefresh =false;
                Mission.toNewWebviewHistory(MissioninfoActivityRunAndJogging.this,myMissionInfo);

                dialog.cancel();
            }
        });

        // For type 93 the second button opens the demonstration page instead of the personal
        // ranking, and only the ranking path clears isRefresh.
        if(myMissionInfo.getType() ==93) {
            btn2.setText(R.string.lebel_demonstration);
        }

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myMissionInfo.getType() ==93) {
                    toWebViewDemo();
                }else{
                    isRefresh =false;
                    tomyRank();
                }
                dialog.cancel();
            }
        });
        //------
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh =false;
                toWebView(myMissionInfo.getRule());
                dialog.cancel();
            }
        });

        // Types 29 and 35 get an extra button that opens the sync screen for a third-party fitness
        // service with the mission JSON.
        if (myMissionInfo.getType() ==29 || myMissionInfo.getType() ==35) {
            //Garmin sync
            btn4.setVisibility(View.VISIBLE);
            btn4.setText("Garmin Connect");

            btn4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toGarmin();
                }
            });
        }

        //------
        btn5.setText(R.string.btn_cancel);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Lets the user pick a jogging target. If items_list has entries, up to seven buttons show
     * their desc1 labels, and a tap starts jogging with desc2 parsed as the step target and param
     * as the duration; entries past the seventh get no button. With no entries, four built-in
     * durations are offered with a step target of 0.
     */
    private void Dialog_selector_target_min(){

        final Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        final Button btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8;
        final TextView title,cont;
        title = dialog.findViewById(R.id.title);
        cont = dialog.findViewById(R.id.cont);
        btn1 = dialog.findViewById(R.id.btn1);
        btn2 = dialog.findViewById(R.id.btn2);
        btn3 = dialog.findViewById(R.id.btn3);
        btn4 = dialog.findViewById(R.id.btn4);
        btn5 = dialog.findViewById(R.id.btn5);
        btn6 = dialog.findViewById(R.id.btn6);
        btn7 = dialog.findViewById(R.id.btn7);
        btn8 = dialog.findViewById(R.id.btn8);

        title.setText(R.string.title_select_dur);
        cont.setText(R.string.cont_select_dur);
        Button[] btnList = {btn1,btn2,btn3,btn4,btn5,btn6,btn7};
        String[] items  = {"５分鐘","10分鐘","20分鐘","30分鐘"};
        // Built-in durations in seconds, matched by index to the labels above: 5, 10, 20 and 30
        // minutes. Example: tapping the third button calls tojogging(0, 1200).
        int[] items_target_duration = new int[]{300,600,1200,1800};

        for (int i =0; i< 7; i++) {
            if (items_list.size() >0) {
                if (i < items_list.size()) {
                    btnList[i].setText(items_list.get(i).desc1);
                    btnList[i].setVisibility(View.VISIBLE);
//------------------
                    int finalI = i;
                    btnList[i].setOnClickListener(new View.OnClickListener() {
                        // Copies the loop index into the listener so each button keeps its own
                        // entry.
                        int items_index = finalI;

                        @Override
                        public void onClick(View v) {
                            isRefresh =true;
                            // desc2 must hold an integer here, otherwise parseInt throws inside
                            // the click.
                            tojogging(Integer.parseInt(items_list.get(items_index).desc2), items_list.get(items_index).param);
                            dialog.cancel();

                        }
                    });
                } else {
                    btnList[i].setVisibility(View.GONE);
                }
            }else{
                if (i<4) {
                    btnList[i].setText(items[i]);
                    btnList[i].setVisibility(View.VISIBLE);

                    int finalI1 = i;
                    btnList[i].setOnClickListener(new View.OnClickListener() {
                        int items_index = finalI1;

                        @Override
                        public void onClick(View v) {
                            isRefresh =true;
                            tojogging(0, items_target_duration[items_index]);
                            dialog.cancel();

                        }
                    });
                }else{
                    btnList[i].setVisibility(View.GONE);
                }
            }
        }
        //--------
        btn8.setText(R.string.btn_cancel);
//------
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Opens a full-screen record list. Types 93, 29 and 35 fetch the records directly; other types
     * first fetch the mission's detail entries through mHandler, which fills datamapping and then
     * fetches the records, so the labels exist before the list is drawn.
     */
    public void Dialog_history() {

        final Dialog dialog = new Dialog(this,R.style.FullScreenDialog);
        dialog.setContentView(R.layout.missioninfo_bmi_page);
        Button btn_back;
        TextView title;
        btn_back = dialog.findViewById(R.id.btn_back);
        title = dialog.findViewById(R.id.my_record);
        // lv has to be set before any fetch result arrives, because mHandler_ attaches the adapter
        // to it.
        lv = dialog.findViewById(R.id.listView);
        title.setText(R.string.title_event_record);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        if(myMissionInfo.getType() ==93) {
            API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
        }else if(myMissionInfo.getType() ==35 || myMissionInfo.getType() ==29){
            API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
        }else{
            MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(),MissioninfoActivityRunAndJogging.this,mHandler);
        }

        dialog.show();
    }

    /**
     * On a background thread, posts {accountSerialNo, missionNo} as JSON to the URL held in the
     * api_getMissionInofDetailList string, reads the "dataList" field, and when it is not the text
     * "null", replaces missioninfodetail_arry with the parsed records and signals mHandler_ to
     * show them on the main thread.
     */
    private void API_GetMissionInfoDetailList(int missionNo){
        //-------------
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String HTTP_ =null;
                String databu = null;
                Bundle bundle = new Bundle();
                HashMap<String,Object> Map_ = new HashMap<>();
                Map_.put("accountSerialNo",getHost().getSerialNo());
                Map_.put("missionNo",missionNo);
                String api_url = MissioninfoActivityRunAndJogging.this.getText(R.string.api_getMissionInofDetailList).toString();
                String jsonString = new Gson().toJson(Map_);

                try {
                    HTTP_ =  HttpUtile.getHtmlByPost(api_url,jsonString);
                    databu = new JSONObject(HTTP_).getString("dataList");

                    if((HTTP_) == null){
                        return;
                    }
                    if((databu).equalsIgnoreCase("null")){
                    }else{
                        try{
                            missioninfodetail_arry =  new ArrayList<>();
                            TypeToken<List<MissionInfoDetail>> token = new TypeToken<List<MissionInfoDetail>>() {};
                            List<MissionInfoDetail> mlist = gson.fromJson(databu, token.getType() );

                            for (MissionInfoDetail sdata:mlist) {
                                missioninfodetail_arry.add(sdata);
                            }
                            Message msg = new Message();
                            msg.setData(bundle);
                            // The message carries an empty bundle; it only tells mHandler_ that
                            // the list is ready.
                            mHandler_.sendMessage(msg);
                        }catch(Exception ex){
                            System.out.println(ex.getMessage());

                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        loginThread.start();

    }
    /**
     * Gets the user's progress for this mission as JSON under the "response" key. It builds the
     * page URL from the mission note plus user, token and progress values, loads it, then shows
     * either an ended, preparing or completed status or an enabled start button labelled by type.
     */
    private Handler mHandler_mission = new Handler() {    //取得任務進行資料

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 活動的處理
            Bundle b = msg.getData();
            String response = b.getString("response");
            // The literal text "null" means no progress record; the page is then left unchanged.
            if (response.equalsIgnoreCase("null")){
                missionInfo = null;
                return;
            }
            try {
                MissionInfo mlist = gson.fromJson(response, MissionInfo.class);
                missionInfo = mlist;
                String url = myMissionInfo.getNote();
                // Picks the joiner for the first added parameter. A note ending in "&" gets
                // "uid=", one already containing "?" gets "&uid=", otherwise "?uid="; for example
                // "p.html" becomes "p.html?uid=<serial>&msid=...". An empty note throws here, the
                // catch only prints, and nothing loads.
                String lastchar =  url.substring(url.length()-1);
                if(lastchar.equalsIgnoreCase("&")){
                    url = url+"uid=";
                }else if(url.contains("?")){
                    url = url+"&uid=";
                }else{
                    url = url+"?uid=";
                }
                url = url + getHost().getSerialNo();
                url = url + "&msid=" + myMissionInfo.getMissionNo();
                url = url + "&token=" + getToken();
                url = url + "&status=" + mlist.getStatus();
                url = url + "&stage=" + mlist.getStage();
                url = url + "&dist=" + mlist.getDistance();
                url = url + "&kcal=" + mlist.getCalories();
                url = url + "&score=" + mlist.getScore();
                url = url + "&dur=" + mlist.getDuration();
                url = url + "&group=" + mlist.getGroupNo();
                url = url + "&lng=" +  getLanguageEnv();
                nowdate = gmt_tool.setGMTdate(0);
                webview.setVisibility(View.VISIBLE);
                webview.loadUrl(url);

                //顯示狀態
                btnAction.setVisibility(View.GONE);
                tvCount_tips.setVisibility(View.GONE);
                tvCount.setVisibility(View.GONE);
                tvStatus_tips.setVisibility(View.GONE);
                btnAction.setClickable(false);

                tvCount_tips.setText(R.string.tips_watchtimes);
                tvCount.setText(Integer.toString(mlist.getStage()));

                // Order matters: an ended mission shows its end state even if completed, and a
                // mission still preparing never shows the start button.
                if (myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {
                    tvStatus_tips.setText(R.string.index_over);
                    tvStatus_tips.setVisibility(View.VISIBLE);
                    // Only type 41 shows the stage count next to the ended status.
                    if (myMissionInfo.getType() ==41) {
                        tvCount_tips.setVisibility(View.VISIBLE);
                        tvCount.setVisibility(View.VISIBLE);
                    }
                } else if (myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
                    tvStatus_tips.setText(R.string.index_mission_prep);
                    tvStatus_tips.setVisibility(View.VISIBLE);
                } else if (mlist.getStatus() == 2){
                    tvStatus_tips.setText(R.string.title_mission_completed);
                    tvStatus_tips.setVisibility(View.VISIBLE);
                } else {
                    btnAction.setVisibility(View.VISIBLE);
                    btnAction.setClickable(true);
                    if(myMissionInfo.getType() ==93) {
                        btnAction.setText(R.string.btn_challenge);
                    }
                    else if (myMissionInfo.getType() ==35 || myMissionInfo.getType() ==29) {
                        btnAction.setText("RUN");
                    }else{
                        btnAction.setText(R.string.btn_add);;
                    }
                }

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    };
    /**
     * Field-level entries; compareLoc uses its own local variable of the same name.
     */
    MissionDetail finaldata = null;
    MissionDetail mindata = null;

    /**
     * Parses a "response" JSON list into items_list, resetting it to an empty list when the
     * response is the text "null".
     */
    private Handler mHandler_gettargetlist = new Handler() {    //取得任務列表
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 活動的處理
            Bundle b = msg.getData();
            String response = b.getString("response");
            if (response.equalsIgnoreCase("null")){
                items_list = new ArrayList<>();;
                return;
            }
            try {
                items_list = new ArrayList<>();;
                TypeToken<List<MissionDetail>> token = new TypeToken<List<MissionDetail>>() {};
                items_list = gson.fromJson(response, token.getType() );


            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    };
    /**
     * Handles the mission detail response for record types other than 29, 35 and 93: entries whose
     * category is below 900 are mapped from category to desc2 in datamapping, then the record list
     * is fetched so getView can label each record.
     */
    private Handler mHandler =  new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // 活動的處理
            Bundle b = msg.getData();
            String response = b.getString("response");
            if (response.equalsIgnoreCase("null")){
                return;
            }
            try {
                datamapping = new HashMap<>();
                TypeToken<List<MissionDetail>> token = new TypeToken<List<MissionDetail>>() {};
                List<MissionDetail> mlist = gson.fromJson(response, token.getType() );

                for (MissionDetail sdata:mlist) {

                    // category must be numeric; a non-numeric value throws, the catch prints it,
                    // and the record fetch below is skipped.
                    if(Integer.parseInt(sdata.id.category )<900){
                        int key = Integer.parseInt(sdata.id.category );
                        datamapping.put(Integer.toString(key),sdata.desc2);

                    }

                }
                //---------
                API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    };
    /**
     * Runs on the thread that created the activity, so the list view is updated off the network
     * thread; it wraps the latest records in a new adapter each time.
     */
    private Handler mHandler_ =  new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // 活動的處理
            try {
                infoList adapter = new infoList();
                adapter.setMissioninfolist(missioninfodetail_arry);
                lv.setAdapter(adapter);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    };


    /**
     * Adapter for the record list. The value shown depends on the mission type, and the date and
     * time come from each record's finish time in its own time zone.
     */
    class infoList extends BaseAdapter {
        private List<MissionInfoDetail> detailk_list = new ArrayList<MissionInfoDetail>();

        /**
         * Keeps the given list itself, so later changes to that list show up on the next redraw.
         */
        public void setMissioninfolist(List<MissionInfoDetail> go) {
            detailk_list = go;
        }

        public int getCount() {
            return detailk_list.size();
        }

        /**
         * Returns the position rather than the record, so callers of getItem get an Integer index.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        //得到期望顯示的控制代碼
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the three text views only for a new row; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                //自訂義顯示view
                convertView = MissioninfoActivityRunAndJogging.this.getLayoutInflater().inflate(
                        R.layout.list_missioninfodetail, parent, false);
                holder = new ViewHolder();
                holder.cont = (TextView) convertView.findViewById(R.id.data);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.unit = (TextView) convertView.findViewById(R.id.unit);

                // New rows start at size 17; the 93, 29 and 35 branches then set 20, and other
                // types keep 17.
                holder.cont.setTextSize(17);

                //注入標記到convertView ,用於下次重複使用
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MissionInfoDetail map = detailk_list.get(position);
            UnitTrans unittTrans = new UnitTrans();

            if(myMissionInfo.getType() ==93) {
                holder.cont.setText("" + (map.getDuration() ));
                holder.cont.setTextSize(20);
                // For type 93 the unit line shows the distance field divided by 60 and truncated,
                // with " min"; for example 1250 becomes "20 min".
                holder.unit.setText((int)(map.getDistance()/60) +" min");
                holder.unit.setTextColor(Color.GRAY);
            }else if(myMissionInfo.getType() ==35 || myMissionInfo.getType() ==29 ) {

                // For types 29 and 35 the distance is rounded to whole meters before MeterToKm
                // converts it for the km label.
                holder.cont.setText("" +unittTrans.MeterToKm(Math.round(map.getDistance())) );
                holder.cont.setTextSize(20);
                holder.unit.setText("km");
                holder.unit.setTextColor(Color.GRAY);
            }else{
                // Other types store a category number in the distance field; rounding it gives the
                // datamapping key, for example 3.6 looks up "4", and a missing key shows a blank.
                int index = Math.round(map.getDistance());
                if (datamapping.get(Integer.toString(index)) !=null){
                    holder.cont.setText(datamapping.get(Integer.toString(index)));
                }else{
                    holder.cont.setText(" ");
                }
                holder.unit.setText(" ");
            }
            String[] str_date;
            GMTTransfer tool_gmt = new GMTTransfer();
            // The formatted time must contain a space between date and time; the two halves are
            // shown on separate lines.
            str_date =  tool_gmt.showDatewithyyyymmddhhmmss_WithTimeZon(map.getFinishTime() , map.getTimeZone()).split(" ");
            holder.date.setText(str_date[0] +"\n" + str_date[1]);
            return convertView;
        }
        private class ViewHolder {
            public TextView cont;
            public TextView date;
            public TextView unit;
        }

    }//infoList

    /**
     * Opens the given URL in the app's web view screen; used for the mission rules.
     */
    private void toWebView(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(this, WebViewOnlyActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the ranking page with the mission under "data" and the user's progress under "data2";
     * if the progress was never loaded, the second extra holds the JSON text "null".
     */
    private void tomyRank() {
        String json_data = gson.toJson(myMissionInfo);
        String json_data2 = gson.toJson(missionInfo);
        //----------
        Intent intent = new Intent();

        //【1】创建Bundle对象
        Bundle bundle = new Bundle();
        //【2】把要跳转的数据放在bundle中

        bundle.putString("data", json_data);
        bundle.putString("data2", json_data2);
        //【3】将bundle对象赋给intent
        intent.putExtras(bundle);
        //【4】指定Intent的class属性
        intent.setClass(this, MissioninfoRankingPage.class);
        //【5】启动跳转
        startActivity(intent);

    }
    /**
     * Opens the jogging screen with the mission JSON, a duration target in seconds and a step
     * target, which is 0 when a built-in duration was chosen.
     */
    private void tojogging(int target_step,int target_dur) {
        String json_data = gson.toJson(myMissionInfo);
        //----------
        Intent intent = new Intent();
        //【1】创建Bundle对象
        Bundle bundle = new Bundle();
        //【2】把要跳转的数据放在bundle中
        bundle.putString("data", json_data);
        bundle.putInt("target_dur", target_dur);
        bundle.putInt("target_step", target_step);

        //【3】将bundle对象赋给intent
        intent.putExtras(bundle);
        //【4】指定Intent的class属性
        intent.setClass(this, MissioninfoActivityjogging.class);
        //【5】启动跳转
        startActivity(intent);

    }

    /**
     * Opens the running screen with only the mission JSON.
     */
    private void toRUN() {
        String json_data = gson.toJson(myMissionInfo);
        //----------
        Intent intent = new Intent();
        //【1】创建Bundle对象
        Bundle bundle = new Bundle();
        //【2】把要跳转的数据放在bundle中
        bundle.putString("data", json_data);

        //【3】将bundle对象赋给intent
        intent.putExtras(bundle);
        //【4】指定Intent的class属性
        intent.setClass(this, MissioninfoActivityRunning.class);
        //【5】启动跳转
        startActivity(intent);

    }
    /**
     * Opens the sync screen with the mission JSON; only reachable from the menu for types 29 and
     * 35.
     */
    private void toGarmin() {
        String json_data = gson.toJson(myMissionInfo);
        //----------
        Intent intent = new Intent();
        //【1】创建Bundle对象
        Bundle bundle = new Bundle();
        //【2】把要跳转的数据放在bundle中
        bundle.putString("data", json_data);

        //【3】将bundle对象赋给intent
        intent.putExtras(bundle);
        //【4】指定Intent的class属性
        intent.setClass(this, Garmin_sync_withrun.class);
        //【5】启动跳转
        startActivity(intent);

    }

    /**
     * Base web client: sends URLs containing the messaging app's package string to that app
     * through an intent and loads every other URL itself. The WebView actually runs the anonymous
     * subclass set in findview, which replaces this URL routing but keeps the error handling
     * below.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 加載擱置的 URL 來顯示頁面
            if (!url.contains("jp.naver.line.android")) view.loadUrl(url);

            // 檢查URL是否為LINE的應用程式
            if (url.contains("jp.naver.line.android")) {
                // 使用Intent來啟動LINE應用程式
                Intent intent = null;
                try {
                    // Flag 0 parses the URL as a plain URI; if parsing fails, intent stays null
                    // and nothing is started.
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }

            // 返回true表示應用程式自行處理URL加載，false表示讓WebView自行處理
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // 主頁面加載失敗時清空並隱藏WebView
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank"); // 加載空白頁面，避免原有內容繼續顯示在WebView
                webview.setVisibility(View.GONE); // 隱藏WebView
            }
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP错误时，主頁面加載失敗則清空並隱藏WebView
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank"); // 加載空白頁面，避免原有內容繼續顯示在WebView
                webview.setVisibility(View.GONE); // 隱藏WebView
            }
        }



    }
    /**
     * Opens the coupon list screen.
     */
    private void toCoupon() {

        Intent intent = new Intent();

        //【4】指定Intent的class属性
        intent.setClass(this, CouponActivity.class);
        //【5】启动跳转
        startActivity(intent);
    }



    /**
     * Bridge exposed to the page as "android". The single method takes either the word "coupon",
     * which opens the coupon screen, or a JSON object whose customTargetDur and customTargetStep
     * set the jogging target the start button uses for type 93.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String toast) {
            // 在這裡接收並處理來自 JavaScript 的消息
            // String 數據可以被解析成 JSON 或者作其他處理
            if(toast.equalsIgnoreCase("coupon")){
                toCoupon();
            }else{
                try {
                    JSONObject json = new JSONObject(toast);
                    // customTargetDur is read first, so JSON lacking customTargetStep still
                    // changes the duration while the step keeps its old value; text that isn't
                    // JSON changes neither.
                    customTargetDur = json.getInt("customTargetDur");
                    customTargetStep = json.getInt("customTargetStep");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


        }
    }
}
