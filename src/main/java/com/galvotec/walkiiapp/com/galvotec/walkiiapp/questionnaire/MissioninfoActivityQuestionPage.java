/*
 * Shows one mission's web page together with a native action button whose label and target depend
 * on the mission's type code and current status. The mission arrives as JSON in the launching
 * intent and is parsed in onCreate. Each onResume asks the mission service for fresh status
 * through mHandler_mission, which builds the page URL and the shared query string para_info, loads
 * the page and sets up the button. Types 81 and 95 also fetch mission details into
 * missionDetailList through mHandler, and the button reads them on click. Pages can call back into
 * the activity through the JavaScript bridge named "android".
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.questionnaire;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.Meditation.MissioninfoActivityMeditation;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio.MissioninfoActivityVideoList;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio.MissioninfoActivityVideoList_wo_order;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MissioninfoActivityQuestionPage extends BaseActivity {
    ProgressBar bar;
    private Button btnAction, btnfunc;
    private RelativeLayout layout;
    private TextView tvCount,tvStatus_tips,tvCount_tips;
    private WebView webview;
    private MyMissionInfo myMissionInfo;
    private Date nowdate=new Date();
    /**
     * Null until the first status response parses; the type 81 click reads its account serial
     * number.
     */
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
    private MissionInfo missionInfo = null;
    /**
     * Starts empty, and mHandler resets it to empty before parsing, so the size checks in the
     * click handler stop a click from using detail entries that have not arrived or failed to
     * parse.
     */
    private List<MissionDetail> missionDetailList = new ArrayList<MissionDetail>();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * The same date format is used both to read the mission JSON from the intent and to write it
     * back out for the next activity, so both ends see the same date text.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private boolean isRenewWeb = true;
    /**
     * Empty until a status response parses; afterwards it holds the query string that the type 81
     * click appends to its URL.
     */
    private String para_info = "";


    /**
     * findview must run before init so the WebView and its clients exist before onResume loads a
     * page, and init must run before onResume because onResume reads myMissionInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide();
        findview();
        init();
    }

    /**
     * Receives the mission detail response as a string under the key "response"; the literal text
     * "null" means no details and leaves the list empty.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle myBundle = msg.getData();
            String string = myBundle.getString("response");
            missionDetailList = new ArrayList<>();
            if (string.equalsIgnoreCase("null")) {
                return;
            } else {
                //JSON反序列化
                try {
                    Type resultType = new TypeToken<List<MissionDetail>>() {
                    }.getType();
                    // If parsing throws, the list stays as the empty list assigned above, so later
                    // clicks find no detail entry and do nothing.
                    missionDetailList = gson.fromJson(string, resultType);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    /**
     * Reads the mission JSON from the "data" extra, titles the screen with its name, and requests
     * mission details only for types 81 and 95, the two click paths that read missionDetailList.
     */
    private void init(){
        Bundle myBundle = this.getIntent().getExtras();
        String myMissionInfo_raw = myBundle.getString("data");
        this.myMissionInfo= gson.fromJson(myMissionInfo_raw, MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());

        if (myMissionInfo.getType() == 81 || myMissionInfo.getType() == 95)
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this, mHandler);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, so coming back from a quiz, link or
        // meditation reloads status and the page with current values.
        if (isRenewWeb) {
            //重敘狀態
            MissioninfoDataService.API_GetMissionInfo(myMissionInfo.getMissionNo(), getHost().getSerialNo(), this,mHandler_mission);

        }
    }

    /**
     * Every status widget and the action button start hidden; mHandler_mission decides which to
     * reveal once status arrives.
     */
    private void findview() {
        tvCount=(TextView)findViewById(R.id.tv);
        tvStatus_tips=(TextView)findViewById(R.id.tv2);
        tvCount_tips=(TextView)findViewById(R.id.index);
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/trade.ttf");
        tvCount.setTypeface(type);

        btnAction = (Button) findViewById(R.id.btn);
        btnfunc=(Button)findViewById(R.id.btnupload);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        webview = (WebView) findViewById(R.id.webview);
        layout=(RelativeLayout)findViewById(R.id.layout);

        //初始化
        btnAction.setVisibility(View.GONE);//影片按鈕
        tvCount_tips.setVisibility(View.GONE);//完成度
        tvCount.setVisibility(View.GONE);//數字
        tvStatus_tips.setVisibility(View.GONE);//成功達標標記
        btnfunc.setVisibility(View.GONE);

        // JavaScript and DOM storage are on so the loaded page can run its scripts and call the
        // bridge registered below; a fixed 100 text zoom keeps the system font size from rescaling
        // the page.
        WebSettings webSettings = webview.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webview.setWebViewClient(new MyWebViewClient());
        WebAppInterface webAppInterface = new WebAppInterface();
        // The bridge name "android" is what page scripts use, e.g. android.showToast("coupon").
        webview.addJavascriptInterface(webAppInterface, "android");
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)

            {
                // The bar hides at 100 and reappears on the next page load, when progress drops
                // below 100 again.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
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
                // Click behavior branches on the mission type code, with the same codes that
                // mHandler_mission uses to label the button.
                if (myMissionInfo.getType() == 81){
                    if (missionDetailList.size() >0){
                        // Traced example: desc1 "x?a=1", desc2 "k", account serial 7 and para_info
                        // "uid=..." give "x?a=1&k=7&uid=...".
                        String url = missionDetailList.get(0).desc1+"&"+missionDetailList.get(0).desc2+"="+missionInfo.getId().getAccountSerialNo()+"&"+para_info;
                        toWebView(url);
                    }
                }else if (myMissionInfo.getType() == 95){
                    if (missionDetailList.size() >0){
                        // Opens the first detail's desc1 with whatever app handles that URI rather
                        // than in this activity's WebView.
                        Uri uri = Uri.parse(missionDetailList.get(0).desc1);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                }else if (myMissionInfo.getType() == 69){
                    // The quiz page receives the user's serial number, the mission number and the
                    // current token as query parameters.
                    toWebView("https://quiz.example/test/func/qa_mission.html?uid="+getHost().getSerialNo()+"&msid="+myMissionInfo.getMissionNo()+"&token="+getToken());
                }else if (myMissionInfo.getType() == 124){
                    // Type 124 opens a duration picker instead of going straight to the next
                    // screen.
                    Dialog_selector_target_min();
                }else{
                    toTask();
                }
            }
        });

    }

    /**
     * The dialog layout has seven button slots; the first four get a label and a duration, and the
     * rest are hidden.
     */
    private void Dialog_selector_target_min() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("選擇時間");

        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText("選擇本次挑戰時間 ");

        int[] btn_id = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};
        String[] items = {"3分鐘","10分鐘","15分鐘","20分鐘"};
        // Durations are seconds matching the labels by index: 180 for 3 minutes, 600 for 10, 900
        // for 15, 1200 for 20.
        int[] items_target_duration = {180, 600, 900 , 1200};

        for (int i = 0; i < btn_id.length; i++) {
            if (i < items.length){
                final Button btn_func = (Button) dialog.findViewById(btn_id[i]);
                btn_func.setText(items[i]);
                btn_func.setVisibility(View.VISIBLE);
                // The index is copied to a final local so each listener keeps its own slot's
                // duration.
                final int f = i;

                btn_func.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        toMeditation(items_target_duration[f]);
                        dialog.cancel();
                    }
                });
            }else{
                // Slots past the fourth label are hidden so they show no empty buttons.
                Button btn = (Button) dialog.findViewById(btn_id[i]);
                btn.setVisibility(View.GONE);
            }

        }
        // The eighth button becomes the cancel button and only closes the dialog.
        Button btn_close = (Button) dialog.findViewById(R.id.btn8);
        btn_close.setText(R.string.btn_cancel);
        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });

        //顯示Dialog
        dialog.show();
    }

    /**
     * Sets the custom title bar used in place of the hidden system action bar; the back button
     * simply finishes this activity.
     */
    private void Actionbar(String title) {
        //左上返回鍵設置
        Button btnBack = (Button) findViewById(R.id.btn_back);
        //中央標題
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // get data from shared preference
    private String outputData_String(String key) {
        // Reads a string from the "loc_data" preferences, returning null if the key is absent.
        SharedPreferences prefs = getSharedPreferences("loc_data", MODE_PRIVATE);
        String output = prefs.getString(key, null);
        return output;
    }

    /**
     * Token and account are looked up on every call rather than cached, so a refreshed token is
     * picked up by the next URL built.
     */
    public String getToken() {
        return tokenHandler.getToke(this);
    }
    public  Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * Passes the mission JSON plus the chosen duration in seconds to the meditation screen.
     */
    private void toMeditation(int duration){
        MyMissionInfo myMissionInfo = this.myMissionInfo;
        String join_mission_json = gson.toJson(myMissionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", join_mission_json);
        bundle.putInt("duration", duration);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivityQuestionPage.this, MissioninfoActivityMeditation.class);
        startActivity(intent);
    }
    /**
     * Opens the given URL in a separate WebView-only screen, leaving this page as it is.
     */
    private void toWebView(String url){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivityQuestionPage.this, WebViewOnlyActivity.class);
        startActivity(intent);

    }

    private void toTask(){
        String join_mission_json = gson.toJson(myMissionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", join_mission_json);
        intent.putExtras(bundle);
        // Type 41 opens the video list and type 83 the version without ordering; only these two
        // select a target class here.
        if (myMissionInfo.getType() == 41)
            intent.setClass(this, MissioninfoActivityVideoList.class);
        else if (myMissionInfo.getType() == 83)
            intent.setClass(this, MissioninfoActivityVideoList_wo_order.class);
        startActivity(intent);
    }


    private void toCoupon(){
        Intent intent = new Intent();
        intent.setClass(this, CouponActivity.class);
        startActivity(intent);
    }

    /**
     * 處理Web
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Always returns true, so this client decides every navigation: URLs containing the
         * checked package marker are handed to an external app, and all others load in this same
         * WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.contains("jp.naver.line.android")) {
                Intent intent = null;
                try {
                    // A parse failure leaves the intent null, and the link is then silently
                    // dropped.
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                if (intent != null) {
                    // Adding the browsable category and clearing the component and selector stops
                    // the page's URI from naming an exact target activity, so only activities that
                    // accept browsable intents can open it.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        MissioninfoActivityQuestionPage.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Only a failure of the main page blanks and hides the WebView; errors on images or
         * scripts are ignored. The next status reload shows the WebView again.
         */
        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webview.setVisibility(View.GONE);
            }
        }

        /**
         * An HTTP error status on the main page is handled the same way as a network error.
         */
        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request, WebResourceResponse error) {
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 接收Web發送的指令
     */
    public class WebAppInterface {

        /**
         * Despite its name this shows no toast; its only action is opening the coupon screen when
         * the message, trimmed and ignoring case, is "coupon". Bridge calls arrive off the UI
         * thread, so the switch is posted to the UI thread.
         */
        @JavascriptInterface
        public void showToast(final String message) {
            if (message != null) {
                if ("coupon".equalsIgnoreCase(message.trim())) {//跳轉優惠卷頁面
                    MissioninfoActivityQuestionPage.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toCoupon();
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the mission status response; the text "null" clears missionInfo and leaves the page
     * and widgets as they were.
     */
    private Handler mHandler_mission = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle myBundle = msg.getData();
            String string = myBundle.getString("response");

            if (string.equalsIgnoreCase("null")) {
                missionInfo = null;
            } else {
                //JSON反序列化
                try {
                    MissionInfo result = gson.fromJson(string, MissionInfo.class);
                    missionInfo = result;

                    String url = "";

                    // Chooses how "uid=" joins the mission's note URL: a note ending in "&" gets
                    // "uid=", a note holding "?" gets "&uid=", and any other gets "?uid=". For
                    // example "page.html" becomes "page.html?uid=" and "page.html?x=1" becomes
                    // "page.html?x=1&uid=".
                    String lastCharNode1 = myMissionInfo.getNote().endsWith("&") ? "&" : "";
                    if (lastCharNode1.equalsIgnoreCase("&"))
                        url = myMissionInfo.getNote() + "uid=";//雙重保護 如果允許兩個資訊後方為"&" ， 如果未允許則兩個資訊以問號表示
                    else if (myMissionInfo.getNote().contains("?"))
                        url = myMissionInfo.getNote() + "&uid=";
                    else
                        url = myMissionInfo.getNote() + "?uid=";
                    Calendar calendar = Calendar.getInstance();

                    // Appends the user, mission, token, status fields and language as query
                    // parameters, so the page renders from the same values the app just received.
                    url +=  getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken()+ "&status=" + result.getStatus()
                            + "&stage=" + result.getStage() + "&dist=" + result.getDistance() + "&kcal=" + result.getCalories()
                            + "&score=" + result.getScore() + "&dur=" + result.getDuration() + "&group="
                            + result.getGroupNo()+"&lng="+ParaData.getLanguageEnv();

                    // Same parameters without the note prefix, kept for the type 81 click, which
                    // builds its own base URL.
                    para_info ="uid="+ getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken()+ "&status=" + result.getStatus()
                            + "&stage=" + result.getStage() + "&dist=" + result.getDistance() + "&kcal=" + result.getCalories()
                            + "&score=" + result.getScore() + "&dur=" + result.getDuration() + "&group="
                            + result.getGroupNo()+"&lng="+ParaData.getLanguageEnv();
                    nowdate = gmt_tool.setGMTdate(0);
                    // Made visible again because an earlier load error may have hidden the
                    // WebView.
                    webview.setVisibility(View.VISIBLE);
                    webview.loadUrl(url);
                    //已取得MissionInfo

                    btnAction.setVisibility(View.GONE);//影片按鈕
                    // Every widget is hidden again before the branches below reveal the ones that
                    // fit this type and status, so nothing shown on a previous resume lingers.
                    tvCount_tips.setVisibility(View.GONE);//完成度
                    tvCount.setVisibility(View.GONE);//數字
                    tvStatus_tips.setVisibility(View.GONE);//成功達標標記
                    btnfunc.setVisibility(View.GONE);

                    // Left unclickable unless a branch below sets it clickable.
                    btnAction.setClickable(false);
                    tvCount_tips.setText(R.string.tips_watchtimes);
                    // The count text is set from the stage value although it stays hidden unless
                    // something later shows it.
                    tvCount.setText(Integer.toString(result.getStage()));

                    // Types 42 and 98 are page-only: the bottom bar is hidden and the WebView's
                    // bottom margin set to 0 so the page fills the screen.
                    if (myMissionInfo.getType() == 42 || myMissionInfo.getType() == 98 ){
                        btnAction.setVisibility(View.GONE);//影片按鈕
                        layout.setVisibility(View.GONE);

                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webview.getLayoutParams();
                        layoutParams.bottomMargin = 0;
                        webview.setLayoutParams(layoutParams);
                        return;
                    }

                    // Checks against the current time from gmt_tool: an ended mission shows the
                    // over tip, and a mission still in preparation shows the prep tip and returns
                    // with the button hidden.
                    if (myMissionInfo.isEnd(gmt_tool.setGMTdate(0) )) {
                        tvStatus_tips.setText(R.string.index_over);
                        tvStatus_tips.setVisibility(View.VISIBLE);
                        if (myMissionInfo.getType() == 41 )
                            return;

                    } else if (myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
                        tvStatus_tips.setText(R.string.index_mission_prep);
                        tvStatus_tips.setVisibility(View.VISIBLE);
                        return;
                    } else if ((myMissionInfo.getType() == 69 ) || myMissionInfo.getType() == 81 ){
                        // For these types a status of 2 shows the completed tip with no button;
                        // any other status shows the answer button.
                        if (result.getStatus() == 2){
                            tvStatus_tips.setText(R.string.title_mission_completed);
                            tvStatus_tips.setVisibility(View.VISIBLE);
                        }else{
                            btnAction.setText(R.string.btn_ans);
                            btnAction.setVisibility(View.VISIBLE);
                            btnAction.setClickable(true);
                        }
                        return;
                    } else if ((myMissionInfo.getType() == 41) || (myMissionInfo.getType() == 83 )){
                        // Video types always show a clickable button; status 2 only changes its
                        // label to the completed text, so a completed video list can still be
                        // opened.
                        if (result.getStatus() == 2){
                            btnAction.setText(R.string.title_mission_completed);
                            btnAction.setVisibility(View.VISIBLE);
                            btnAction.setClickable(true);
                        }else{
                            btnAction.setText(R.string.btn_watch);
                            btnAction.setVisibility(View.VISIBLE);
                            btnAction.setClickable(true);
                        }
                        return;
                    }else if (myMissionInfo.getType() == 95 ){
                        // Status 2 shows the completed tip; otherwise the go-to button opens the
                        // first detail's desc1 link.
                        if (result.getStatus() == 2) {
                            tvStatus_tips.setText(R.string.title_mission_completed);
                            tvStatus_tips.setVisibility(View.VISIBLE);
                        }else{
                            btnAction.setText(R.string.btn_goto);
                            btnAction.setVisibility(View.VISIBLE);
                            btnAction.setClickable(true);
                        }
                        return;
                    }else if (myMissionInfo.getType() == 124 ){
                        // Status 2 shows the completed tip; otherwise the challenge button opens
                        // the duration dialog.
                        if (result.getStatus() == 2) {
                            tvStatus_tips.setText(R.string.title_mission_completed);
                            tvStatus_tips.setVisibility(View.VISIBLE);
                        }else{
                            btnAction.setText(R.string.btn_challenge);
                            btnAction.setVisibility(View.VISIBLE);
                            btnAction.setClickable(true);
                        }
                        return;
                    }


                } catch (Exception e) {
                    // A parse or build failure is only printed; any URL already loaded before the
                    // failure stays on screen.
                    System.out.println(e.getMessage());
                }
            }
        }
    };
}
