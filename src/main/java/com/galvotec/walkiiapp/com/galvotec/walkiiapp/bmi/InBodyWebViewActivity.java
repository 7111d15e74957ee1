/*
 * Shows a web page for a coupon in an in-app WebView and lets the user delete that coupon through
 * a confirmation dialog. onCreate runs findview, Actionbar and init in that order, because init
 * reads the views that findview looks up. init takes the page URL and a JSON coupon from the
 * launching Intent and holds the coupon in mCoupon and the login token in token. Coupon updates
 * are posted as JSON from background threads. API_updateCoupon hands its reply to
 * updateCouponHandle through a Message, and API_updateCouponWithFinishActivity closes the screen
 * itself once the server reports success.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Coupon;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CouponWithProduct;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONObject;

public class InBodyWebViewActivity extends BaseActivity {
    private WebView webview;
    ProgressBar bar;

    private Button btnExchange;
    private String token;
    private Button btn_delete;

    /**
     * The Handler is built while the activity is constructed, so it runs on the main thread and
     * may touch btnExchange. It reads the "response" string that API_updateCoupon puts in the
     * Message Bundle.
     */
    private Handler updateCouponHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle resData = null;
            String response = null;

            resData = msg.getData();
            response = resData.getString("response");

            try {
                JSONObject jsonObj = null;
                // When the worker got no reply it sends the text "null", which does not parse as a
                // JSON object. The exception is then caught below and the button is left as it
                // was.
                jsonObj = new JSONObject(response);
                Boolean isSuccess = jsonObj.getBoolean("isSuccess");

                if (isSuccess) {
                    btnExchange.setText(R.string.btn_exchanged);
                    btnExchange.setClickable(false);
                } else {
                    btnExchange.setClickable(true);
                }
            } catch (Exception e) {

                System.out.println(e.getMessage());
            }
        }
    };

    /**
     * One Gson instance serves both for reading the coupon extra and for writing request bodies,
     * so dates go both ways as "yyyy-MM-dd HH:mm:ss".
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private Coupon mCoupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS); //可以在標題欄顯示進度條
        setContentView(R.layout.webview_activity);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().hide();


        findview();


        Actionbar();

        init();
    }

    private void init() {
        // The launching Intent must carry the "url" and "coupon" string extras, and "coupon" must
        // be Coupon JSON that Gson can parse.
        Bundle bundle = this.getIntent().getExtras();
        String url = bundle.getString("url");
        String strCoupon = bundle.getString("coupon");

        mCoupon = gson.fromJson(strCoupon, Coupon.class);
        token = new Account().getToken(this);


        //不使用快取
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.clearHistory();
        webview.clearFormData();
        //清楚快取
        webview.clearCache(true);

        //清楚Cookie
        CookieSyncManager.createInstance(webview.getContext());
        // Cookies stay enabled, but every stored cookie is removed before loading, so each opening
        // of the page starts without an earlier session.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        cm.removeSessionCookie();
        cm.removeAllCookie();

        webview.loadUrl(url);

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogWithDeleteCoupon();
            }
        });
    }

    private void findview() {

        webview = (WebView) findViewById(R.id.webview);

        btn_delete = (Button)findViewById(R.id.btn_func);
        btn_delete.setVisibility(View.VISIBLE);
        btnExchange =(Button)findViewById(R.id.btnJoin);
        // This screen only offers delete: the exchange button is hidden, and only the Handler path
        // ever changes it.
        btnExchange.setVisibility(View.GONE);




        //同WebView根據內容實現自適應螢幕顯示
        final WebSettings settings = webview.getSettings();
        //設置文字縮放比例
        settings.setTextZoom(100);
        //設置應用程式支援 JavaScript 指令碼
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // MyWebViewClient is installed at the end of this method and replaces this plain client,
        // so it is the one that handles navigation.
        webview.setWebViewClient(new WebViewClient());

        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setDomStorageEnabled(true);
        webview.requestFocus();
        webview.setScrollbarFadingEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webview.getSettings().setUseWideViewPort(true);//關鍵點
        webview.setBackgroundColor(Color.rgb(245, 245, 245));
        webview.getSettings().setLoadWithOverviewMode(true);


        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                //newProgress = 1~100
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

        webview.setWebViewClient(new MyWebViewClient());
    }

    private class MyWebViewClient extends WebViewClient {


        /**
         * Returning true means this code handles every link itself: each URL is loaded in this
         * same view. A URL that contains the LINE app package is also parsed as an intent URI and
         * started.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);

            if (url.contains("jp.naver.line.android")) {

                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    // A URI that cannot be parsed leaves intent null, so nothing is launched and
                    // only the in-view load takes place.
                    e.printStackTrace();
                }
                if (intent != null) {
                    // 限制網頁傳入的 Intent 只能開啟可瀏覽的外部應用程式
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves only the action, data and
                    // browsable category for the system to match on.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                }
            }

            return true;

        }
    }

    /**
     * 設定作為 ActionBar
     */
    private void Actionbar() {
        Button btnback = (Button) findViewById(R.id.btn_back);

        btnback.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The JSON body holds the coupon and the token that init stored. The reply goes through
     * updateCouponHandle, so the button changes happen on the main thread.
     */
    private void API_updateCoupon(CouponWithProduct coupon) {
        final CouponWithProduct mCoupon = coupon;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                Bundle resData = new Bundle();
                String response = null;
                String url = InBodyWebViewActivity.this.getText(R.string.api_updatecoupon).toString();
                HashMap<String, Object> postData = new HashMap<>();
                postData.put("coupon", mCoupon);
                postData.put("token", token);

                String strJson = gson.toJson(postData);

                try {
                    // An exception thrown here skips sending the Message, so the Handler never
                    // runs and the button keeps its state.
                    response = HttpUtile.getHtmlByPost(url, strJson);


                    if (response != null) {
                        resData.putString("response", response);
                    } else {
                        resData.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(resData);
                    InBodyWebViewActivity.this.updateCouponHandle.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * The dialog's second button deletes the coupon and its first button only closes the dialog.
     */
    private void DialogWithDeleteCoupon() {


        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn_cancel = (Button) dialog.findViewById(R.id.button1);
        Button btn_delete = (Button) dialog.findViewById(R.id.button2);
        TextView titile = (TextView) dialog.findViewById(R.id.title);
        titile.setText(R.string.btn_delete_ticket);
        titile.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        btn_cancel.setText(R.string.btn_cancel);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A coupon with status 1 changes to 2 and one with status 3 changes to 4. Any
                // other status is sent unchanged, and the update request is posted either way.
                if (mCoupon.getStatus() == 1) {
                    mCoupon.setStatus(2);
                } else if (mCoupon.getStatus() == 3) {
                    mCoupon.setStatus(4);
                }
                API_updateCouponWithFinishActivity(mCoupon);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * The activity closes only when the reply parses and its isSuccess is true. A false flag, a
     * missing reply or an exception leaves the screen open, and the user is told nothing.
     */
    private void API_updateCouponWithFinishActivity(Coupon coupon) {
        final Coupon mCoupon = coupon;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                Bundle resData = new Bundle();
                String response = null;
                String url = InBodyWebViewActivity.this.getText(R.string.api_updatecoupon).toString();
                HashMap<String, Object> postData = new HashMap<>();
                postData.put("coupon", mCoupon);
                postData.put("token", token);

                String strJson = gson.toJson(postData);

                try {
                    response = HttpUtile.getHtmlByPost(url, strJson);

                    JSONObject jsonObj = null;
                    // A null response makes this JSONObject constructor throw, and the catch below
                    // handles it, so the screen stays open.
                    jsonObj = new JSONObject(response);
                    Boolean isSuccess = jsonObj.getBoolean("isSuccess");

                    if (isSuccess) {
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

}
