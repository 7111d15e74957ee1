/*
 * Shows a coupon's web page in a WebView and lets the user delete the coupon. The intent supplies
 * the page URL and the coupon as JSON. onCreate runs findview (views, WebView settings and
 * clients), then Actionbar (back button), then init, which decodes the coupon, reads the token,
 * clears cache and cookies and loads the page if a network is up. Confirming the delete dialog
 * moves the coupon's status on and posts it with the token from a worker thread, finishing the
 * activity when the reply reports isSuccess. updateCouponHandle takes replies to API_updateCoupon
 * and sets the exchange button from them.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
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
import java.util.Map;

import org.json.JSONObject;

public class WebViewOnlyforCouponActivity extends BaseActivity {
    private WebView webview;
    /**
     * Read once in init and sent with every update request built in this class.
     */
    private String token;
    /**
     * Decoded from the "coupon" extra in init; the delete dialog changes its status in place
     * before posting it.
     */
    private Coupon mCoupon;
    private Button btn_delete;
    private Button btnExchange;
    ProgressBar bar;
    /**
     * The same date pattern "yyyy-MM-dd HH:mm:ss" is used both to decode the incoming coupon and
     * to encode outgoing request bodies.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Built without a Looper argument, so it binds to the thread that creates the activity, the
     * main thread, and handleMessage can safely touch btnExchange.
     */
    private Handler updateCouponHandle = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            super.handleMessage(mesg);
            Bundle b = mesg.getData();
            String sResponse = b.getString("response");
            try {
                // A null HTTP result arrives as the literal string "null", which is not a JSON
                // object; the parse throws, the catch below only prints, and the button is left as
                // it was.
                JSONObject jObject = new JSONObject(sResponse);
                Boolean issuecessd = jObject.getBoolean("isSuccess");
                // A successful reply shows the exchanged label and blocks further clicks; a failed
                // one makes the button clickable again.
                if (issuecessd) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webview_activity);
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().hide();
        // findview must run before init, because init uses webview and btn_delete, which findview
        // assigns.
        findview();
        Actionbar();
        init();
    }

    private void init() {
        // The caller must put "url" and "coupon" extras on the intent; with no extras at all,
        // bundle is null and the next line throws.
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        String coupon = bundle.getString("coupon");
        mCoupon = gson.fromJson(coupon, Coupon.class);

        Account isAcountStatus = new Account();
        token = isAcountStatus.getToken(this);

        // Together with the clears below, every visit fetches the page fresh.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.clearHistory();
        webview.clearFormData();
        webview.clearCache(true);

        // Removing both session and persistent cookies means the page starts with no cookies left
        // from earlier visits.
        CookieSyncManager.createInstance(webview.getContext());
        CookieManager cookiemanager = CookieManager.getInstance();
        cookiemanager.setAcceptCookie(true);
        cookiemanager.removeSessionCookie();
        cookiemanager.removeAllCookie();
        // When no usable network is found the page is not loaded and the WebView stays empty;
        // nothing retries later.
        if (isNetworkAvailable(this)) {
            webview.loadUrl(url);
        }

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogWithDeleteCoupon();
            }
        });

    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        else {
            // nc is null when there is no active network, giving false; a network with only, say,
            // an Ethernet transport also gives false.
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }
    }

    private void findview() {
        webview = (WebView) findViewById(R.id.webview);
        btn_delete = (Button) findViewById(R.id.btn_func);
        // This screen shows the delete button and hides the join/exchange button.
        btn_delete.setVisibility(View.VISIBLE);
        btnExchange = (Button) findViewById(R.id.btnJoin);
        btnExchange.setVisibility(View.GONE);
        WebSettings setting = webview.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        // Replaced below by MyWebViewClient; only the last client set on a WebView takes effect.
        webview.setWebViewClient(new WebViewClient());
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        webview.getSettings().setDomStorageEnabled(true);
        webview.requestFocus();
        webview.setScrollbarFadingEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.getSettings().setUseWideViewPort(true);
        webview.setBackgroundColor(Color.rgb(245, 245, 245));
        webview.getSettings().setLoadWithOverviewMode(true);
        // At progress 100 the bar hides; for any other value, for example 40, it is made visible
        // again if hidden and set to 40.
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    bar.setVisibility(android.view.View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(android.view.View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        webview.setWebViewClient(new MyWebViewClient());

    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains("jp.naver.line.android")) {
                view.loadUrl(url);//在當前的webview中跳轉到新的url
            }
            if (url.contains("jp.naver.line.android")) {
                Intent intent = null;
                try {
                    // Parsing with flags 0 reads the URL as an intent URI; if it is malformed,
                    // intent stays null and nothing is launched.
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    // Adding the BROWSABLE category and clearing component and selector means the
                    // launch resolves through the intent filters of apps that accept browsable
                    // links, not through an explicit target named in the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                }
            }
            return true;
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a failure of the main page hides the WebView; errors for images, scripts or
            // frames are ignored.
            if (request.isForMainFrame()) {
                webview.setVisibility(View.GONE);
            }
        }

    }


    private void Actionbar() {
        Button btn_back = (Button) findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Posts the coupon and token and passes the reply to updateCouponHandle; a null reply is sent
     * on as the string "null".
     */
    private void API_updateCoupon(final CouponWithProduct mCoupon) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String url = getText(R.string.api_updatecoupon).toString();

                Map<String, Object> params = new HashMap<>();
                params.put("coupon", mCoupon);
                params.put("token", token);


                // The body is one JSON object with the keys "coupon" and "token".
                String gpsjson = gson.toJson(params);

                try {
                    String json = HttpUtile.getHtmlByPost(url, gpsjson);
                    if (json != null) {
                        data.putString("response", json);
                    } else {
                        data.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(data);
                    // If the POST throws, no message is sent and the exchange button keeps its
                    // state.
                    updateCouponHandle.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    private void DialogWithDeleteCoupon() {

        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        final Button cancel = (Button) dialog.findViewById(R.id.button1);
        final Button ok = (Button) dialog.findViewById(R.id.button2);
        final TextView msg = (TextView) dialog.findViewById(R.id.title);

        msg.setText(R.string.btn_delete_ticket);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        cancel.setText(R.string.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Status 1 becomes 2 and 3 becomes 4; any other status is posted unchanged. For
                // example, a coupon at status 3 is sent as 4.
                if (mCoupon.getStatus() == 1) {
                    mCoupon.setStatus(2);
                } else if (mCoupon.getStatus() == 3) {
                    mCoupon.setStatus(4);
                }
                // The dialog closes at once without waiting for the request. The status change
                // stays in mCoupon even if the server reports failure.
                API_updateCouponWithFinishActivity(mCoupon);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void API_updateCouponWithFinishActivity(final Coupon mCoupon) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String url = getText(R.string.api_updatecoupon).toString();

                Map<String, Object> params = new HashMap<>();
                params.put("coupon", mCoupon);
                params.put("token", token);


                String gpsjson = gson.toJson(params);

                try {
                    String json = HttpUtile.getHtmlByPost(url, gpsjson);

                    // A null reply makes the JSONObject constructor throw; the catch only prints,
                    // so the activity stays open, as it does when isSuccess is false.
                    JSONObject jObject = new JSONObject(json);
                    Boolean issuecessd = jObject.getBoolean("isSuccess");
                    if (issuecessd) {
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }
}
