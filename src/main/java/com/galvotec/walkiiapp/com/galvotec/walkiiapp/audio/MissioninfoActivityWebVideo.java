/*
 * Shows a mission's web page in a WebView with a watch button, reading the mission as Gson JSON
 * from the intent's "data" extra. onCreate binds and configures the views before init parses the
 * mission and subscribes to MissionInfoViewModel; each onResume requests mission info, and the
 * observer builds the page URL with account serial number and token, loads it and shows a status
 * tip or the watch button by the mission's time window. With only a plain WebViewClient, links
 * followed in the page load inside the WebView. The watch button passes the mission to one of two
 * video list screens chosen by type, and page script can open the coupon screen through the inner
 * WebAppInterface.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityFora;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;

import java.util.Calendar;
import java.util.Date;

public class MissioninfoActivityWebVideo extends BaseActivity {

    private RelativeLayout layout;
    private TextView tvCount, tvCount_tips, tvStatus_tips;
    ProgressBar bar;
    private Button btnfunc, btnAction;
    private MyMissionInfo myMissionInfo;
    private WebView webview;
    private Date nowdate = new Date();
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
    private MissionInfo missionInfo = null;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * JSON dates use "yyyy-MM-dd HH:mm:ss" both when reading the "data" extra and when forwarding
     * the mission to the video list.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private MissionInfoViewModel mMissionInfoViewModel;

    /**
     * Starts true and is not cleared here, so every resume fetches mission info and reloads the
     * page.
     */
    private boolean isRenewWeb = true;
    private String para_info = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide();
        // Views and WebView must exist before init registers observers that write to them.
        findview();
        init();

    }

    private void init() {
        Intent it = getIntent();
        // The launcher must supply extras with a "data" JSON string; every later step uses the
        // parsed myMissionInfo.
        String data = it.getExtras().getString("data");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());
        LogcatInfo.logInfo("MissioninfoActivityVideo", MissioninfoActivityWebVideo.class);
        // Activity-scoped view model: after a configuration change the cached mission info is
        // redelivered and the page reloads.
        mMissionInfoViewModel = new ViewModelProvider(this).get(MissionInfoViewModel.class);
        observeViewModel();
    }

    private void observeViewModel() {

        LogcatInfo.logInfo("observeViewModel", MissioninfoActivityFora.class);

        // Runs only while the activity is at least started; a null value leaves the screen
        // unchanged.
        mMissionInfoViewModel.getMissionInfoLiveData().observe(this, missionInfo -> {
            if (missionInfo != null) {
                updateUIWithMissionInfo(missionInfo);
            }
        });

        // Errors appear in the status tip until the next successful update resets it to GONE.
        mMissionInfoViewModel.getErrorLiveData().observe(this, error -> {
            if (error != null) {
                tvStatus_tips.setText(String.valueOf(error));
                tvStatus_tips.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateUIWithMissionInfo(MissionInfo missionInfo) {

        this.missionInfo = missionInfo;
        Calendar cal = Calendar.getInstance();
        String url = myMissionInfo.getWebViewUrl(myMissionInfo, missionInfo) + "&uid=" + getHost().getSerialNo() + "&token=" + getToken();
        this.nowdate = GMTTransfer.setGMTdate(0);

        webview.loadUrl(url);

        // Resetting first keeps a state change on refresh from leaving an old tip or button
        // visible.
        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);
        btnfunc.setVisibility(View.GONE);

        btnAction.setClickable(false);

        // Ended is checked before preparing; only a mission in neither state gets a visible,
        // clickable watch button.
        if (myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))) {
            tvStatus_tips.setText(R.string.index_over);
            tvStatus_tips.setVisibility(View.VISIBLE);
        } else if (myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))) {
            tvStatus_tips.setText(R.string.index_mission_prep);
            tvStatus_tips.setVisibility(View.VISIBLE);
        } else {

            btnAction.setText(R.string.btn_watch);
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setClickable(true);
        }
    }

    /**
     * Title shows the mission name; back finishes this activity.
     */
    private void Actionbar(String string) {

        Button btn = (Button) findViewById(R.id.btn_back);
        TextView v = (TextView) findViewById(R.id.tv_title);

        v.setText(string);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Token and account are read afresh on each call.
     */
    private String getToken() {
        return tokenHandler.getToke(this);
    }

    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isRenewWeb) {
            // Also performs the first load, since onResume follows onCreate.
            mMissionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
        }

    }

    private void findview() {

        tvCount = (TextView) findViewById(R.id.tv);
        tvStatus_tips = (TextView) findViewById(R.id.tv2);
        tvCount_tips = (TextView) findViewById(R.id.index);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        tvCount.setTypeface(typeFace);
        btnAction = (Button) findViewById(R.id.btn);
        btnfunc = (Button) findViewById(R.id.btnupload);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        webview = (WebView) findViewById(R.id.webview);
        layout = (RelativeLayout) findViewById(R.id.layout);

        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);
        btnfunc.setVisibility(View.GONE);

        /* enable javascript */
        WebSettings settings = webview.getSettings();
        settings.setTextZoom(100);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Navigation inside the page stays in this WebView; no URL is routed to other apps.
        webview.setWebViewClient(new WebViewClient());

        // Webview: Create Java connect Javascript
        WebAppInterface wai = new WebAppInterface();
        // Registers the inner WebAppInterface below as the script global "android", so the page
        // calls android.showToast(...).
        webview.addJavascriptInterface(wai, "android");

        // 读取显示框
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Hidden when loading completes and shown again when a new load reports less than
                // 100.
                if (progress == 100) {
                    bar.setVisibility(WebView.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(WebView.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent it = new Intent();
                Bundle bunele = new Bundle();
                // The video list receives the same "data" JSON shape this screen was given.
                bunele.putString("data", gson.toJson(myMissionInfo));
                it.putExtras(bunele);

                // Type 41 opens MissioninfoActivityVideoList and type 83
                // MissioninfoActivityVideoList_wo_order; other types set no target class.
                if (myMissionInfo.getType() == 41) {
                    it.setClass(MissioninfoActivityWebVideo.this, MissioninfoActivityVideoList.class);
                } else if (myMissionInfo.getType() == 83) {
                    it.setClass(MissioninfoActivityWebVideo.this, MissioninfoActivityVideoList_wo_order.class);
                }

                startActivity(it);
            }


        });
    }



    /**
     * Non-static so it can reach runOnUiThread and toCoupon of this activity.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String toast) {
            // Only the text "coupon", trimmed and case-insensitive, has an effect; null or any
            // other text is ignored and no toast is shown.
            if (toast != null && "coupon".equalsIgnoreCase(toast.trim())) {
                // JavascriptInterface methods run on a WebView background thread, so starting the
                // activity is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                       toCoupon();
                    }
                });
            }
        }
    }

    /**
     * Opens the coupon screen with no extras.
     */
    private void toCoupon() {
        Intent it = new Intent();
        it.setClass(MissioninfoActivityWebVideo.this, CouponActivity.class);
        startActivity(it);
    }
}
