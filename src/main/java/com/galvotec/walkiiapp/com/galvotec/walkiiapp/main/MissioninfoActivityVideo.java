/*
 * Shows a mission's web page in a WebView and decides which status text and action button to show
 * beneath it. onCreate inflates the layout, findview wires the views and WebView, and init parses
 * the mission passed as JSON under the "data" extra. Each onResume asks MissioninfoDataService for
 * the mission's current progress and passes mHandler_mission to receive the reply. The handler
 * builds the page URL from the mission note plus account, token and progress parameters, loads it,
 * then shows views according to mission timing, type and status. The action button opens a
 * follow-up screen chosen by mission type, and the account and token come from the "loc_data"
 * shared preferences.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio.MissioninfoActivityVideoList;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MissioninfoActivityVideo extends AppCompatActivity {

    private Date nowdate = new Date();

    private Button btnAction;
    private Button btnfunc;
    private TextView tvCount;
    private TextView tvStatus_tips;
    private TextView tvCount_tips;
    private WebView webview;

    /**
     * Parsed in init during onCreate, so it is set before onResume first uses it; toTask
     * serializes it onward unchanged.
     */
    public MyMissionInfo myMissionInfo;
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();

    /**
     * Holds the latest parsed response, or null when the service answered with the text "null".
     */
    private MissionInfo missionInfo = null;		//instant mission info

    GMTTransfer gmt_tool = new GMTTransfer();	//時區轉換工具
    /**
     * One Gson is shared by init, the handler and toTask, so mission dates are read and written
     * with the same pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    ProgressBar bar;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        // The default action bar is hidden because Actionbar fills in the layout's own back button
        // and title.
        getSupportActionBar().hide();
        // Both steps look up views, so setContentView must run before them.
        findview();
        init();
    }

    private void init(){
        // Expects the launching intent to carry a Bundle with mission JSON under "data"; without
        // extras getExtras returns null and onCreate throws.
        String str_myMitionInfo = this.getIntent().getExtras().getString("data");
        this.myMissionInfo = gson.fromJson(str_myMitionInfo, MyMissionInfo.class);
        Actionbar(this.myMissionInfo.getMissionName());
    }

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there
     * and the handler may touch views directly.
     */
    private Handler mHandler_mission = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            String strCareerinfo = b.getString("response");
            //__What if it cannot read from cloud...
            if (!strCareerinfo.equalsIgnoreCase("null")) {
                try {
                    MissionInfo africa = gson.fromJson(strCareerinfo, MissionInfo.class);

                    missionInfo = africa;
                    // Picks the separator so the uid parameter joins the note's URL correctly:
                    // "page?a=1&" gets "uid=", "page?a=1" gets "&uid=", and "page" gets "?uid=".
                    String url_format = myMissionInfo.getNote().endsWith("&") ? "&" : "";
                    String url = "";

                    if(url_format.equalsIgnoreCase("&"))
                        url = myMissionInfo.getNote() + "uid=";
                    else if(myMissionInfo.getNote().contains("?"))
                        url = myMissionInfo.getNote() + "&uid=";
                    else{
                        url = myMissionInfo.getNote() + "?uid=";
                    }

                    Calendar calendar = Calendar.getInstance();

                    // Adds the account serial, stored token, the response's status, stage,
                    // distance, calories, score, duration and group, and the language code from
                    // getLanguageEnv (0 or 1).
                    url += getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo()
                            + "&token=" + getToken()  + "&status=" + africa.getStatus()
                            + "&stage=" + africa.getStage() + "&dist=" + africa.getDistance() + "&kcal=" + africa.getCalories()
                            + "&score=" + africa.getScore() + "&dur=" + africa.getDuration()
                            + "&group=" + africa.getGroupNo()
                            + "&lng=" + getLanguageEnv() ;

                    nowdate = gmt_tool.setGMTdate(0);// = use utc date

                    webview.loadUrl(url);
                    // Every view is hidden and the button disabled first, so each branch below
                    // reveals only what applies, even when a later resume delivers a new response.
                    btnAction.setVisibility(View.GONE);
                    tvCount_tips.setVisibility(View.GONE);
                    tvCount.setVisibility(View.GONE);
                    tvStatus_tips.setVisibility(View.GONE);
                    btnfunc.setVisibility(View.GONE);

                    btnAction.setClickable(false);

                        // The stage count is always filled in, but it only becomes visible for
                        // type 41 missions.
                        tvCount_tips.setText(R.string.tips_watchtimes);
                        tvCount.setText(Integer.toString(africa.getStage()));

                    // Ended is tested before not-yet-started, so an ended mission shows the over
                    // tip; type 41 also keeps its count visible then.
                    if (myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {

                            tvStatus_tips.setText(R.string.index_over);
                            tvStatus_tips.setVisibility(View.VISIBLE);

                        if (myMissionInfo.getType() == 41) {
                            tvCount_tips.setVisibility(View.VISIBLE);
                            tvCount.setVisibility(View.VISIBLE);
                        }

                    } else if (myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {


                        tvStatus_tips.setText(R.string.index_mission_prep);
                        tvStatus_tips.setVisibility(View.VISIBLE);
                    } else {

                        //__each mission has different action button
                        //--check mission type
                        if (myMissionInfo.getType() == 69){
                            // Status 2 counts as finished: type 69 shows a finished tip and no
                            // button, while type 41 below keeps a clickable button labelled
                            // finished.
                            if (africa.getStatus() == 2) {
                                tvStatus_tips.setText(R.string.index_finished);
                                tvStatus_tips.setVisibility(View.VISIBLE);
                            } else {
                                btnAction.setText(R.string.btn_ans);
                                btnAction.setVisibility(View.VISIBLE);
                                btnAction.setClickable(true);
                            }
                        } else if(myMissionInfo.getType() == 41){
                            tvCount_tips.setVisibility(View.VISIBLE);
                            tvCount.setVisibility(View.VISIBLE);

                            if (africa.getStatus() == 2){
                                btnAction.setText(R.string.index_finished);
                                btnAction.setVisibility(View.VISIBLE);
                                btnAction.setClickable(true);
                            }
                            else {
                                btnAction.setText(R.string.btn_watch);
                                btnAction.setVisibility(View.VISIBLE);
                                btnAction.setClickable(true);
                            }

                        }
                    }
                }
                catch(Exception e){
                    // On a parse or URL error the message is printed and the views stay hidden as
                    // set above, or as set before if the failure came earlier.
                    System.out.println(e.getMessage());
                }
            }else{
                missionInfo = null;
            }
        }//end of handler msg
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the screen opened by toTask reloads the page and
        // refreshes the buttons with fresh progress.
        missionInfoDataService.API_GetMissionInfo(myMissionInfo.getMissionNo(), getHost().getSerialNo(), this, mHandler_mission);
    }

    private void findview(){
        tvCount = (TextView) findViewById(R.id.tv);
        tvStatus_tips = (TextView) findViewById(R.id.tv2);
        tvCount_tips = (TextView) findViewById(R.id.index);

        tvCount.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));

        btnAction = (Button) findViewById(R.id.btn);
        btnfunc = (Button) findViewById(R.id.btnupload);

        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        webview = (WebView) findViewById(R.id.webview);

        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);
        btnfunc.setVisibility(View.GONE);

        // JavaScript and wide-viewport scaling let the mission page lay out as designed; the plain
        // WebViewClient keeps link navigation inside this WebView.
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webview.setWebViewClient(new WebViewClient());

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 percent and reappears with the current value on any later
                // load below 100.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                }
                else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toTask();
            }
        });

    }

    /**
     * Reads JSON stored under the key given by the walkinginfo string resource; Gson returns null
     * when nothing is stored.
     */
    public WalkingInfo getWalkinginfo() {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        WalkingInfo item = gson.fromJson(outputData_String(getText(R.string.walkinginfo).toString()), WalkingInfo.class);
        return item;
    }

    private void Actionbar(String str_b){
        Button btn_back = (Button)findViewById(R.id.btn_back);
        TextView tvtitle = (TextView)findViewById(R.id.tv_title);
        tvtitle.setText(str_b);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Returns null when no token is saved, which then appears as "null" in the page URL.
     */
    public String getToken(){
        SharedPreferences sp = getSharedPreferences("loc_data", Activity.MODE_PRIVATE);
        String token = sp.getString("token", null);
        return token;
    }
    /**
     * Returns null when no "account" entry exists, so callers such as onResume would fail on
     * getSerialNo.
     */
    public Account getHost() {
        SharedPreferences sharedPreferences = getSharedPreferences("loc_data", Activity.MODE_PRIVATE);
        String str = sharedPreferences.getString("account", null);

        Gson gson = new Gson();
        return gson.fromJson(str, Account.class);
    }
    private String outputData_String(String key) {
        SharedPreferences sp = this.getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        String result = sp.getString(key, null);
        return result;
    }
    /**
     * Returns 0 for Chinese and 1 for any other language: zh-CN and zh-TW give 0, zh-HK keeps the
     * initial 0, and en-US gives 1.
     */
    private int getLanguageEnv() {
        int result = 0;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry().toLowerCase();

        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                result = 0;
            } else if ("tw".equals(country)) {
                result = 0;
            }
        }
        else {
            result = 1;
        }

        return result;
    }
    /**
     * The handler only makes the button visible for types 69 and 41, the two types given a target
     * screen below.
     */
    private void toTask()
    {
        // Forwards the mission as JSON under the same "data" key that init reads, with the same
        // date format.
        String str_obj_o_mission = gson.toJson(myMissionInfo);
        Intent intent= new Intent();

        Bundle bundle = new Bundle();
        bundle.putString("data", str_obj_o_mission);

        intent.putExtras(bundle);

        if (myMissionInfo.getType() == 69){
            intent.setClass(MissioninfoActivityVideo.this, MissioninfoActivityVideoQuestionList.class);
        } else if (myMissionInfo.getType() == 41){
            intent.setClass(MissioninfoActivityVideo.this, MissioninfoActivityVideoList.class);
        }

        startActivity(intent);
    }
}
