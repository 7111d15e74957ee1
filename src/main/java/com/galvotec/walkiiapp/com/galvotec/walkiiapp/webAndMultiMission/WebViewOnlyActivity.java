package com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;

import java.net.URISyntaxException;

/**
 * Shows one web page, given as the "url" extra: mission rules and introductions, news articles,
 * questionnaires, video players, vendor and notification pages. The title bar takes the page's
 * title; links stay in the view, and links of other schemes (intent:, line:, tel:, market: ...)
 * are handed to the app that opens them.
 */
public class WebViewOnlyActivity extends BaseActivity {
    private WebView webview;
    private TextView tvTitle;
    ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_only);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // findview must run first: Actionbar and init use the views it looks up.
        findview();
        Actionbar();
        init();
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        String url = bundle == null ? null : bundle.getString("url");
        // Without an address the screen stays blank; back closes it.
        if (url != null && url.length() > 0) {
            webview.loadUrl(url);
        }
    }

    private void findview() {
        webview = (WebView) findViewById(R.id.webview);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        WebSettings settings = webview.getSettings();
        settings.setTextZoom(100);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // The video player pages start playing from their own script.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webview.setBackgroundColor(Color.rgb(245, 245, 245));
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar hides; a new navigation brings it back.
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

            @Override
            public void onReceivedTitle(WebView view, String title) {
                tvTitle.setText(title);
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openOutside(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openOutside(url);
        }
    }

    /**
     * http, https and about pages stay in the view (false). Any other scheme is parsed as an
     * intent and started as a browsable one, its component and selector cleared so that only its
     * action and data choose the app; without such an app nothing happens.
     */
    boolean openOutside(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:")) {
            return false;
        }
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void Actionbar() {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Back first walks back through the pages opened inside the view.
     */
    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webview.destroy();
        super.onDestroy();
    }
}
