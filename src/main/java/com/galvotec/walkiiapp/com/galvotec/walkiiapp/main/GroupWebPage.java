/*
 * Full-screen activity that opens the web page named by the launching intent's data extra, adding
 * the stored account serial number and token as uid and token query parameters. A WebChromeClient
 * drives a progress bar during loading. A custom WebViewClient keeps ordinary links inside the
 * WebView and hands links that mention the LINE app to an external activity as intents. The back
 * button in the layout's own header closes the activity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;

import java.net.URISyntaxException;

public class GroupWebPage extends AppCompatActivity {

    private WebView webview;
    private ImageView banner, logo;

    Gson gson =new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private Button btnJoin;
    ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        // The stock action bar is hidden; the layout's btn_back and tv_title act as the header
        // instead.
        getSupportActionBar().hide();
        findview();
        // findview must come before init so the WebView is configured before init loads the URL.
        init();
        Actionbar();
    }

    private void Actionbar() {
        Button btnBack=(Button)findViewById(R.id.btn_back);
        TextView tvTitle=(TextView)findViewById(R.id.tv_title);
        tvTitle.setText(" ");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void init() {
        Bundle  bundle=this.getIntent().getExtras();

        String url=bundle.getString("data");
        webview.loadUrl(url+"?uid="+getHost().getSerialNo()+"&token="+getToken());

        Button btnJoin=(Button)findViewById(R.id.btn);


    }


    private String getToken()
    {
        String token="";
        // Reads the token from the private loc_data preferences; the result is null when no token
        // is stored.
        SharedPreferences preferences=getSharedPreferences("loc_data", MODE_PRIVATE);
        token=preferences.getString("token", null);
        return  token;
    }


    public Account getHost()
    {

         return new Account().getLocAccount(GroupWebPage.this);
    }


    private void findview() {
        btnJoin=(Button)findViewById(R.id.btnJoin);
        // The join button is hidden on this screen.
        btnJoin.setVisibility(View.GONE);
        webview = (WebView) findViewById(R.id.webview);
        bar=(ProgressBar)findViewById(R.id.myProgressBar);

        WebSettings wvcSettings = webview.getSettings();
        wvcSettings.setJavaScriptEnabled(true);
        wvcSettings.setUseWideViewPort(true);
        wvcSettings.setLoadWithOverviewMode(true);

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // At 100 the bar is hidden. Any lower value shows it again if hidden and sets its
                // progress, so each new navigation brings the bar back.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }});

        webview.setWebViewClient(new MyWebViewClient());
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL that does not mention the LINE package is loaded into this same WebView.
            if (!url.contains("jp.naver.line.android")) view.loadUrl(url);


            // Links to the LINE app are handed over as intents
            if(url.contains("jp.naver.line.android")) {
                Intent intent = null;
                try {
                    // parseUri reads intent-style URIs; on a syntax error the intent stays null
                    // and nothing is launched.
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }


                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Adding BROWSABLE and clearing the component and selector limits the launch
                    // to activities that accept browsable links, not a target named inside the
                    // URI.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
                    // Returning true for every URL tells the WebView that this client handled the
                    // load itself.
                    return true;
        }

    }
}
