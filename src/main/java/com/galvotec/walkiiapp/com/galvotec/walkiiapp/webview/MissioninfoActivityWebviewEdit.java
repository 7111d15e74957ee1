package com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview;

import android.content.Intent;
import android.os.Bundle;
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;

/**
 * Runs a mission's web page for adding or editing a record, or for its history (the func pages:
 * weight, good things, food check list, picture tags, places on a map ...). It gets the page as
 * "url" and the mission as MyMissionInfo JSON in "mymissioninfo", and opens the page for this user
 * and mission: uid, msid and token are added to its query. The mission screen that opened it
 * reloads its own page when it comes back, so what is saved here shows there.
 */
public class MissioninfoActivityWebviewEdit extends BaseActivity {
    private WebView webview;
    ProgressBar bar;
    private MyMissionInfo myMissionInfo;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_edit);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        findview();
        init();
    }

    private void init() {
        Bundle bData = getIntent().getExtras();
        String url = bData.getString("url");
        myMissionInfo = gson.fromJson(bData.getString("mymissioninfo"), MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());
        webview.loadUrl(withUserParams(url, getHost().getSerialNo(), myMissionInfo.getMissionNo(), getToken()));
    }

    /**
     * url with uid, msid and token appended to its query: "a/edit.html" gives
     * "a/edit.html?uid=7&msid=120&token=t", and a url that already has a query gets them after "&".
     */
    static String withUserParams(String url, int uid, int missionNo, String token) {
        return url + (url.contains("?") ? "&" : "?")
                + "uid=" + uid + "&msid=" + missionNo + "&token=" + token;
    }

    private void findview() {
        webview = (WebView) findViewById(R.id.webview);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        WebSettings webSettings = webview.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webview.setWebViewClient(new WebViewClient());
        // The page talks to the app through window.android.
        webview.addJavascriptInterface(new WebAppInterface(), "android");
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });
    }

    /**
     * "coupon" opens the coupon list, as on the mission pages; any other text is shown as a toast.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(final String toast) {
            if (toast == null || toast.trim().length() == 0) {
                return;
            }
            MissioninfoActivityWebviewEdit.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("coupon".equalsIgnoreCase(toast.trim())) {
                        Intent intent = new Intent();
                        intent.setClass(MissioninfoActivityWebviewEdit.this, CouponActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(MissioninfoActivityWebviewEdit.this, toast, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void Actionbar(String title) {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public String getToken() {
        return tokenHandler.getToke(this);
    }

    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    @Override
    protected void onDestroy() {
        webview.destroy();
        super.onDestroy();
    }
}
