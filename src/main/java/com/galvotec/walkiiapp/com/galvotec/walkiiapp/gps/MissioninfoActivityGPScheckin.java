/*
 * Runs one location check-in mission. It reads the mission from the launching intent and keeps
 * four pieces of shared state: the checkpoint list, the user's existing check-ins, the mission
 * progress and the last location fix. Background threads fetch the check-ins and then the
 * progress. The progress comes back on the main thread through mHandler_mission, which builds and
 * loads the mission web page and sets the check-in button's state. GPS and network updates keep
 * overwriting the last fix. Tapping check-in measures that fix against every checkpoint, posts a
 * record for any in range, and otherwise reports the nearest point. Location updates are
 * registered in init, onResume or the permission callback and removed in onStop.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gps;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.WebtoApp;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview.MissioninfoActivityWebviewEdit;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each location callback from either provider lands in onLocationChanged, so this activity is the
 * one listener for both providers.
 */
public class MissioninfoActivityGPScheckin extends BaseActivity implements LocationListener {
    private Button btn, btnFunc;
    private TextView tvShowStage, index,tvMissionStatus;
    ProgressBar bar;
    private Date nowdate = new Date();
    private WebView webview;
    /**
     * Checkpoint definitions, replaced as a whole by the ViewModel observer. Each entry's desc2
     * holds "latitude,longitude", param is its radius in metres, and id.category is a numeric
     * checkpoint key.
     */
    private List<MissionDetail> MissionDetaillist = new ArrayList<>();
    /**
     * Check-ins already stored on the server. Each record's duration holds the checkpoint category
     * it was made for. A worker thread assigns this list and the UI thread reads it in compareLoc.
     */
    private List<MissionInfoDetail> MissionInfoDetail_list = new ArrayList<>();
    /**
     * Progress for this user and mission. It is set to null when the server answers with a JSON
     * null.
     */
    private MissionInfo missionInfo = null;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Shared by intent parsing, request bodies and response parsing. The worker threads in
     * API_GetMissionInfo and API_insertmissioninfodetail use this same instance.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private LocationManager locationManager;
    /**
     * Last fix from whichever provider reported most recently. While it is still null, tapping
     * check-in only shows the location-failed toast.
     */
    private Location location = null;
    private MissionDetail missionDetail = null;
    private MissionDetailViewModel missionDetailViewModel;
    public MyMissionInfo myMissionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide();
        // findview must run before init, because the handlers and compareLoc touch btn, webview
        // and the text views that it looks up.
        findview();
        init();

    }

    private void init() {
        Bundle bd = this.getIntent().getExtras();
        // The launching intent must carry a "data" extra holding MyMissionInfo JSON; the note,
        // mission number and type used later all come from it.
        String jsondata = bd.getString("data");
        myMissionInfo = gson.fromJson(jsondata, MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());
        // 初始化 ViewModel
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(), getToken());
        observeViewModel();
        // Its reply goes to mHandler_list, which does not touch MissionDetaillist; the checkpoints
        // reach this activity only through the ViewModel observer.
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this, mHandler_list);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Permission is requested only when neither fine nor coarse location is granted. Request
        // code 1 is the one onRequestPermissionsResult checks for.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // A minimum time and distance of 0 deliver every fix. With both providers registered,
            // location is whichever arrived last.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, MissioninfoActivityGPScheckin.this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, MissioninfoActivityGPScheckin.this);
        }
    }

    private void observeViewModel() {
        // Each non-null emission replaces the whole checkpoint list, so compareLoc always scans
        // the latest set.
        missionDetailViewModel.getMissionDetailList().observe(this, missionDetails -> {
            if (missionDetails != null) {
                // 更新任务详情列表
                MissionDetaillist = missionDetails;
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Updates are registered here only if fine and coarse are both granted, even
                // though the request asked only for fine.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // These registrations use a 10 ms minimum interval, unlike the 0 used in init and
                // onResume.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, MissioninfoActivityGPScheckin.this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 0, MissioninfoActivityGPScheckin.this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the check-ins each time the screen returns to the foreground. That chains into
        // API_GetMissionInfo, which reloads the web page and resets the button.
        API_GetMissionInfoDetailList();
        // The manager is fetched again because onStop sets the field to null.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Either permission is enough to register here, unlike the stricter check in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, MissioninfoActivityGPScheckin.this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, MissioninfoActivityGPScheckin.this);
        }
    }

    /**
     * Runs on the UI thread from the check-in button. Every checkpoint whose radius contains the
     * fix gets a check-in posted, so overlapping checkpoints each produce one. For missions of
     * another type, a checkpoint already in MissionInfoDetail_list ends the whole scan with an
     * "already checked" dialog. If nothing was in range, the nearest out-of-range checkpoint is
     * reported and its category is sent to the page.
     */
    private void compareLoc(Location location) {
        float distance = 0f;
        MissionDetail m = null;
        MissionDetail missiondetailtd = null;
        if (location != null) {
            for (int i = 0; i < MissionDetaillist.size(); i++) {
                Location checkpoint = new Location("");
                // desc2 must be "lat,lng". A missing comma throws ArrayIndexOutOfBoundsException
                // and a non-numeric part throws NumberFormatException; neither is caught in this
                // method.
                String[] temp = MissionDetaillist.get(i).desc2.split(",");
                String lat = temp[0];
                String loping = temp[1];
                checkpoint.setLatitude(Double.valueOf(lat));
                checkpoint.setLongitude(Double.valueOf(loping));
                float d = checkpoint.distanceTo(location);
                // distanceTo gives metres and the radius is truncated to an int. For example, a
                // radius of 50.9 accepts fixes up to 50 m away.
                if (d <= MissionDetaillist.get(i).param.intValue()) {
                    // When the mission type equals 123, existing check-ins are not consulted, so
                    // the same checkpoint can be checked in again.
                    if (myMissionInfo.getType() == 123) {
                        API_insertmissioninfodetail(MissionDetaillist.get(i));
                        m = MissionDetaillist.get(i);
                    } else {
                        if (MissionInfoDetail_list.size() > 0) {
                            for (int j = 0; j < MissionInfoDetail_list.size(); j++) {
                                // 此打卡点已打过卡
                                if (MissionInfoDetail_list.get(j).getDuration() == Integer.parseInt(MissionDetaillist.get(i).id.category)) {
                                    missiondetailtd = MissionDetaillist.get(i);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 运行在主线程中
                                            AlertViewDialog(getText(R.string.label_fail).toString(), getText(R.string.cont_loc_checked).toString());
                                            btn.setClickable(true);
                                        }
                                    });
                                    // Returning here skips all later checkpoints and the
                                    // nearest-point report below. The button was re-enabled just
                                    // above.
                                    return;
                                }
                            }
                            API_insertmissioninfodetail(MissionDetaillist.get(i));
                            m = MissionDetaillist.get(i);
                        } else {
                            API_insertmissioninfodetail(MissionDetaillist.get(i));
                            m = MissionDetaillist.get(i);
                        }
                    }
                } else {
                    // A distance of 0f means no nearest candidate has been recorded yet. The first
                    // out-of-range checkpoint fills it, and later ones replace it only if they are
                    // closer.
                    if (distance == 0f) {
                        missiondetailtd = MissionDetaillist.get(i);
                        distance = d;
                    } else if (d < distance) {
                        missiondetailtd = MissionDetaillist.get(i);
                        distance = d;
                    }
                }
            }
            if (m == null) {
                if (missiondetailtd != null) {
                    // Gives how many whole metres the user is short of the nearest radius.
                    // Example: checkpoints at 250 m (radius 100) and 180 m (radius 50) give a
                    // nearest of 180 m, so f = 180 - 50 = 130.
                    int f = (int) distance - missiondetailtd.param.intValue();
                    AlertViewDialog(getText(R.string.label_no_location).toString(), getString(R.string.label_checkin_distance, missiondetailtd.desc1, f));
                    btn.setClickable(true);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("category", missiondetailtd.id.category);
                    String jsonData = gson.toJson(map);
                    // 调用 JavaScript 函数
                    webview.evaluateJavascript("updateFromAPP('" + jsonData + "')", null);
                } else {
                    // Reached only when the checkpoint list is empty, since any checkpoint ends up
                    // either in range (m set) or as the nearest candidate.
                    btn.setClickable(true);
                    show_info(getString(R.string.msg_checkin_points_loading));
                }
            }
        }
    }

    /**
     * Posts the account serial number and mission number on a new thread. Either branch of the
     * reply then calls API_GetMissionInfo, so the progress is always fetched after the check-ins.
     * If an exception occurs, it is only printed and the progress is not fetched.
     */
    private void API_GetMissionInfoDetailList() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                Bundle bundle = new Bundle();
                String content = null;
                Map<String, Object> data = new HashMap<>();
                data.put("accountSerialNo", getHost().getSerialNo());
                data.put("missionNo", myMissionInfo.getMissionNo());
                String url = getText(R.string.api_getMissionInofDetailList).toString();
                Gson gson = new Gson();
                String jsonData = gson.toJson(data);
                try {
                    response = HttpUtile.getHtmlByPost(url, jsonData);
                    JSONObject responseJObj = null;
                    responseJObj = new JSONObject(response);
                    content = responseJObj.getString("dataList");
                    // org.json returns the text "null" for a JSON null. In that case the previous
                    // contents of MissionInfoDetail_list are left as they were.
                    if (content.equalsIgnoreCase("null")) {
                        //状況:無打卡記錄
                        API_GetMissionInfo();
                    } else {
                        Type listType = new TypeToken<List<MissionInfoDetail>>() {
                        }.getType();
                        // The outer date-formatting Gson parses the reply, while the local plain
                        // Gson only builds the request body.
                        MissionInfoDetail_list = MissioninfoActivityGPScheckin.this.gson.fromJson(content, listType);
                        API_GetMissionInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends a MissionInfo that carries only its id (mission number and account serial number)
     * under the key "missionInfo". The "missionInfo" field of the reply is passed as a string to
     * mHandler_mission on the main thread. On any exception, a failure dialog is posted to the UI
     * thread instead.
     */
    private void API_GetMissionInfo() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle;
                String url = null;
                bundle = new Bundle();
                String response = null;
                url = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo = new MissionInfo();
                MissionInfoId id = new MissionInfoId();
                id.setMissionNo(myMissionInfo.getMissionNo());
                id.setAccountSerialNo(getHost().getSerialNo());
                missionInfo.setId(id);
                HashMap<String, Object> data = new HashMap<>();
                data.put("missionInfo", missionInfo);
                String jsonData = gson.toJson(data);
                try {
                    JSONObject responseJObj = null;
                    response = HttpUtile.getHtmlByPost(url, jsonData);
                    responseJObj = new JSONObject(response);
                    String missionInfoData = responseJObj.getString("missionInfo");
                    if (response != null) {
                        bundle.putString("response", missionInfoData);
                    } else {
                        bundle.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(bundle);
                    mHandler_mission.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgOnly(R.string.label_fail, 0, getApplicationContext(), true);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Created with the default constructor while the activity is built, so it handles messages on
     * the main thread. A "response" of "null" is ignored.
     */
    private Handler mHandler_list = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.getData().getString("response").equalsIgnoreCase("null")) {
                return;
            }
            String jsondata = null;
            try {
                jsondata = msg.getData().getString("response");
                Type listType = new TypeToken<List<MissionDetail>>() {
                }.getType();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };


    /**
     * Also bound to the main thread, so it can update views directly. A "null" response only
     * clears missionInfo: the page is not loaded and the button is left as it was.
     */
    private Handler mHandler_mission = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String jsondata = msg.getData().getString("response");
            if (jsondata.equalsIgnoreCase("null")) {
                missionInfo = null;
            } else {
                try {
                    missionInfo = gson.fromJson(jsondata, MissionInfo.class);
                    String url = "";
                    // Chooses the separator before uid. A note ending in "&" gets "uid=", a note
                    // already containing "?" gets "&uid=", and any other note gets "?uid=".
                    // Example: "page" becomes "page?uid=" and "page?a=1" becomes "page?a=1&uid=".
                    String last = myMissionInfo.getNote().endsWith("&") ? "&" : "";
                    Calendar cal = Calendar.getInstance();
                    if (last.equalsIgnoreCase("&")) {
                        url = myMissionInfo.getNote() + "uid=";
                    } else if (myMissionInfo.getNote().contains("?")) {
                        url = myMissionInfo.getNote() + "&uid=";
                    } else {
                        url = myMissionInfo.getNote() + "?uid=";
                    }
                    // The user's serial number, the mission number, the token, the progress fields
                    // and the language code all go to the page as query parameters.
                    url = url + getHost().getSerialNo() +
                            "&msid=" + myMissionInfo.getMissionNo() +
                            "&token=" + getToken() +
                            "&status=" + missionInfo.getStatus() +
                            "&stage=" + missionInfo.getStage() +
                            "&dist=" + missionInfo.getDistance() +
                            "&kcal=" + missionInfo.getCalories() +
                            "&score=" + missionInfo.getScore() +
                            "&dur=" + missionInfo.getDuration() +
                            "&group=" + missionInfo.getGroupNo()+
                            "&lng="+ getLanguageEnv();
                    webview.loadUrl(url);
                    tvShowStage.setText(missionInfo.getStage() + "");
                    nowdate = GMTTransfer.setGMTdate(0);
                    // Precedence is ended, then preparing, then finished. Only when none applies
                    // is the button made clickable again, which is how a check-in started from btn
                    // is unlocked after a reload.
                    if (myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))) {
                        tvMissionStatus.setText(R.string.index_over);
                        btn.setClickable(false);
                        btn.setVisibility(View.GONE);
                    } else if (myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))) {
                        tvMissionStatus.setText(R.string.index_mission_prep);
                        btn.setClickable(false);
                        btn.setVisibility(View.GONE);
                    }else if (myMissionInfo.isMissionFinished()){
                        tvMissionStatus.setText(R.string.title_mission_completed);
                        btn.setClickable(false);
                        btn.setVisibility(View.GONE);
                    }else {
                        tvMissionStatus.setText(" ");
                        btn.setClickable(true);
                        btn.setText("CHECK-IN");
                    }
                } catch (Exception e) {
                    // Any exception, for example from a null note, is printed and leaves the page
                    // and button as they were.
                    System.out.println(e.getMessage());
                }
            }
        }
    };



    /**
     * Returns 0 for any locale whose language is "zh", whatever the country, and 1 otherwise.
     * Example: zh_TW gives 0 and en_US gives 1.
     */
    private int getLanguageEnv() {
        int ev = 0;
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                ev = 0;
            } else {
                ev = 0;
            }
        } else {
            ev = 1;
        }
        return ev;
    }

    private void webviewSetting(WebView webview) {
        // The page's JavaScript can call android.showToast(text) to reach WebAppInterface.
        webview.addJavascriptInterface(new WebAppInterface(), "android");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("intent://")) {
                        Intent intent;
                        try {
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory("android.intent.category.BROWSABLE");
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if (getApplicationContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                startActivityIfNeeded(intent, -1);
                            }
                            return true;
                        } catch (URISyntaxException e) {
                            // If parsing fails, control falls through to the non-http branch
                            // below, which tries the raw URL with ACTION_VIEW.
                            e.printStackTrace();
                        }
                    }
                    // Any other scheme not starting with "http" goes to an ACTION_VIEW intent, and
                    // failures there are only printed. http and https URLs fall through to super
                    // and load inside the WebView.
                    if (!url.startsWith("http")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        WebSettings webSettings = webview.getSettings();
        // Keeps the page text at 100% whatever the system font size is.
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); // 縮放至螢幕的大小

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar at 100 and shows it again as soon as a new load reports progress.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE ==bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    private void findview() {
        tvShowStage = (TextView) findViewById(R.id.tv);
        // The stage and count views start hidden. mHandler_mission still writes the stage into
        // tvShowStage.
        tvShowStage.setVisibility(View.GONE);
        index = (TextView) findViewById(R.id.index);
        index.setText(R.string.label_mission_finish_count);
        index.setVisibility(View.GONE);
        tvMissionStatus=(TextView)findViewById(R.id.tv2);
        // The font asset must exist; Typeface.createFromAsset throws if it is missing.
        tvShowStage.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
        btn = (Button) findViewById(R.id.btn);
        btnFunc=(Button) findViewById(R.id.btnupload);
        bar = (ProgressBar) this.findViewById(R.id.myProgressBar);
        webview = (WebView) this.findViewById(R.id.webview);
        webviewSetting(webview);
        btnFunc.setVisibility(View.VISIBLE);
        btnFunc.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Dialog_selector();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks repeat check-ins. Only compareLoc's dialog paths,
                // the insert failure paths or mHandler_mission's active-mission branch make it
                // clickable again.
                btn.setClickable(false);
                if (location != null) {
                    compareLoc(location);
                } else {
                    btn.setClickable(true);
                    show_info(getString(R.string.msg_location_failed));
                }
            }
        });
        btn.setText("CHECK-IN");
    }

    private void Actionbar(String tittle){
        // This local btn is the back button and shadows the check-in button field of the same
        // name.
        Button btn = (Button)findViewById(R.id.btn_back);
        TextView tv=(TextView)findViewById(R.id.tv_title);
        tv.setText(tittle);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Also called from the worker threads while they build requests and page URLs.
     */
    public String getToken() {
        return tokenHandler.getToke(this);
    }

    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * Posts one check-in for the given checkpoint on a new thread. The coordinates sent are
     * whatever location holds when the thread runs. On success it shows the checkpoint's desc1 and
     * reloads the check-ins, which in turn re-enables the button through mHandler_mission. On an
     * unsuccessful reply or an exception it shows a failure dialog and re-enables the button
     * directly.
     */
    private void API_insertmissioninfodetail(MissionDetail missiondetail) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle;
                String url = null;
                bundle = new Bundle();
                String response = null;
                url = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                // 经纬度存放在 calories / distance 字段
                missionInfoDetail.setCalories(Float.valueOf((float) location.getLongitude()));
                missionInfoDetail.setDistance(Float.valueOf((float) location.getLatitude()));
                // The checkpoint category must parse as an int; compareLoc matches stored records
                // on this same value.
                missionInfoDetail.setDuration(Integer.parseInt(missiondetail.id.category));
                HashMap<String, Object> data = new HashMap<>();
                data.put("token", getToken());
                data.put("missionInfoDetail", missionInfoDetail);
                String jsonData = gson.toJson(data);
                try {
                    JSONObject responseJObj = null;
                    response = HttpUtile.getHtmlByPost(url, jsonData);
                    responseJObj = new JSONObject(response);
                    // The reply must contain a boolean "isSuccess"; if it is missing, getBoolean
                    // throws and the catch path runs.
                    boolean status = responseJObj.getBoolean("isSuccess");
                    if (status) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 运行在主线程中
                                AlertViewDialog(getText(R.string.title_checkin_success).toString(), missiondetail.desc1);
                            }
                        });
                        API_GetMissionInfoDetailList();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 运行在主线程中
                                MsgOnly(R.string.label_fail, 0, getApplicationContext(), true);
                                btn.setClickable(true);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgOnly(R.string.label_fail, 0, getApplicationContext(), true);
                            btn.setClickable(true);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private void show_info(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new dialog from dialog_msg on each call, with the title in the content view and the
     * message in the desc view. OK cancels it. It must run on the UI thread, which is why the
     * worker threads wrap calls in runOnUiThread.
     */
    private void AlertViewDialog(String tittle, String content) {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button ok = (Button) dialog.findViewById(R.id.button2);
        TextView t1 = (TextView) dialog.findViewById(R.id.content);
        TextView t2 = (TextView) dialog.findViewById(R.id.desc);
        t1.setText(tittle);
        t2.setText(content);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * When clear is true, the description is hidden whatever desc is. A desc of 0 also hides it.
     * Every call shown passes true and 0, so only the title is shown.
     */
    private void MsgOnly(int tittle, int desc, Context context, boolean clear) {
        final Dialog dialog = new Dialog(this,
                R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button ok = (Button) dialog.findViewById(R.id.button2);
        TextView tv_tittle = (TextView) dialog.findViewById(R.id.content);
        TextView tv_desc = (TextView) dialog.findViewById(R.id.desc);
        tv_tittle.setText(tittle);
        if (clear == true) {
            tv_desc.setVisibility(View.GONE);
        } else {
            if (desc != 0) {
                tv_desc.setText(desc);
            } else {
                tv_desc.setVisibility(View.GONE);
            }
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Builds the function menu. Only btn1 to btn4 remain visible, because btn7 is shown and then
     * hidden again before the dialog opens. Each action button closes the dialog after starting
     * its target.
     */
    private void Dialog_selector() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView tittle = (TextView) dialog.findViewById(R.id.title);
        tittle.setText(R.string.label_func);
        TextView tv_cont = (TextView) dialog.findViewById(R.id.cont);
        tv_cont.setText(R.string.label_func_list);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        Button btn8 = (Button) dialog.findViewById(R.id.btn8);
        btn7.setVisibility(View.VISIBLE);
        btn1.setText(R.string.label_my_record);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Mission.toNewWebviewHistory(MissioninfoActivityGPScheckin.this,myMissionInfo);
                dialog.cancel();
            }
        });
        btn2.setText(R.string.btn_missionintro);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toWebView(myMissionInfo.getRule());
                dialog.cancel();
            }
        });
        btn3.setText(R.string.btn_loction_info);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a fixed location-list page in the editable web view, passing the mission
                // along with it.
                toEditWeb("https://www.stepapp.example/test/func/loclist_tomap.html");
                dialog.cancel();
            }
        });
        btn4.setVisibility(View.VISIBLE);
        btn4.setText(R.string.btn_cancel);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);
        dialog.show();
    }
    /**
     * Passes the URL and this mission as JSON under "url" and "mymissioninfo".
     */
    private void toEditWeb(String url){
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putString("url",url);
        bd.putString("mymissioninfo", gson.toJson(myMissionInfo));
        intent.putExtras(bd);
        intent.setClass(this, MissioninfoActivityWebviewEdit.class);
        startActivity(intent);
    }

    /**
     * Passes only the URL, here the mission's rule link.
     */
    private void toWebView(String url) {
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putString("url", url);
        intent.putExtras(bd);
        intent.setClass(this, WebViewOnlyActivity.class);
        startActivity(intent);
    }

    /**
     * Passes the mission under "data" and its progress under "data2". If missionInfo is still
     * null, Gson writes the text "null" for it.
     */
    private void tomyrecord() {
        String jsondata_mymissioninfo = gson.toJson(myMissionInfo);
        String jsondata_missioninfo = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putString("data", jsondata_mymissioninfo);
        bd.putString("data2", jsondata_missioninfo);
        intent.putExtras(bd);
        intent.setClass(this, MissioninfoActivityGPSrecordlist.class);
        startActivity(intent);
    }

    private void toCoupon() {
        Intent intent = new Intent();
        intent.setClass(this, CouponActivity.class);
        startActivity(intent);
    }

    /**
     * Removes updates for both providers and nulls the manager, which onResume then fetches again.
     * The last fix in location is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(final String toastMessage) {
            WebtoApp.WebMessageToActivity(toastMessage, MissioninfoActivityGPScheckin.this);
        }
    }
}
