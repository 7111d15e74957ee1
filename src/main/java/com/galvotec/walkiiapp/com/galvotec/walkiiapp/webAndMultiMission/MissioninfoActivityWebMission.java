/*
 * Each resume fetches the mission's current state, builds the page address from it, and loads that
 * page in a WebView. onCreate wipes the WebView's cache, history, cookies and storage. It also
 * sets up the progress bar, the file chooser and link handling, and reads the mission from the
 * "data" extra. onResume asks MissioninfoDataService for mission info. mHandler_mission receives
 * the reply on the main thread, appends uid, msid, token, status, stage, distance, calories,
 * score, duration, group and language to the mission note, and loads the result. The page calls
 * back through the "android" script object to open coupons or another web view, and file picks
 * return through onActivityResult. isReflash links the chooser and the resume: opening a chooser
 * skips the next reload.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.WebtoApp;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Shows a mission's web page, passing the user's mission data as URL parameters.
 */
public class MissioninfoActivityWebMission extends BaseActivity {
    private MyMissionInfo myMissionInfo;
    private WebView webview;
    private RelativeLayout layout;
    private Date nowdate = new Date();
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
    /**
     * Latest mission info from the service; set to null when a fetch returns nothing.
     */
    private MissionInfo missionInfo = null;
    private List<MissionDetail> missionDetailList = new ArrayList<MissionDetail>();
    GMTTransfer gmt_tool = new GMTTransfer();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    ProgressBar bar;
    private TextView tvCount;
    private TextView tvStatus_tips;
    private TextView tvCount_tips;
    private Button btnAction;
    private Button btnfunc;
    /**
     * Holds the same query parameters as the loaded address, without the note prefix; it is
     * rebuilt on every successful fetch.
     */
    private String para_info = "";
    /**
     * Set to false when a file chooser opens, so the onResume that follows its return does not
     * reload the page and lose the pending upload. onResume sets it back to true.
     */
    private boolean isReflash = true;
    /**
     * Parses a MissionDetail list into missionDetailList. On the "null" sentinel or a parse error,
     * the previous list is kept.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String result = data.getString("response");
            if (result.equalsIgnoreCase("null")) {

                return;
            }
            try {
                missionDetailList = gson.fromJson(result, new TypeToken<List<MissionDetail>>() {
                }.getType());

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

    };
    /**
     * Runs on the main thread with the mission-info reply. The "null" sentinel clears missionInfo
     * and leaves the current page loaded.
     */
    private Handler mHandler_mission = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String result = data.getString("response");
            if (result.equalsIgnoreCase("null")) {

                missionInfo = null;
                return;
            }
            try {
                MissionInfo tmp_info = gson.fromJson(result, MissionInfo.class);
                missionInfo = tmp_info;
                // The separator before uid depends on the note: if it ends with "&", append
                // "uid="; if it contains "?", append "&uid="; otherwise append "?uid=". For
                // example, "m.html" becomes "m.html?uid=" and "m.html?a=1" becomes
                // "m.html?a=1&uid=".
                String re_note = myMissionInfo.getNote().endsWith("&") ? "&" : "";
                String uri_note = "";
                Calendar.getInstance();
                if (re_note.equalsIgnoreCase("&")) {
                    uri_note = myMissionInfo.getNote() + "uid=";
                } else if (myMissionInfo.getNote().contains("?")) {
                    uri_note = myMissionInfo.getNote() + "&uid=";
                } else {
                    uri_note = myMissionInfo.getNote() + "?uid=";
                }
                // Each value is appended as it is, with no encoding, so it becomes raw query text.
                String url = uri_note + getHost().getSerialNo() +
                        "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken() +
                        "&status=" + tmp_info.getStatus() + "&stage=" + tmp_info.getStage() + "&dist=" + tmp_info.getDistance()
                        + "&kcal=" + tmp_info.getCalories() + "&score=" + tmp_info.getScore() + "&dur=" + tmp_info.getDuration() +
                        "&group=" + tmp_info.getGroupNo() + "&lng=" + getLanguageEnv();
                para_info = "uid=" + getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken() +
                        "&status=" + tmp_info.getStatus() + "&stage=" + tmp_info.getStage() + "&dist=" + tmp_info.getDistance()
                        + "&kcal=" + tmp_info.getCalories() + "&score=" + tmp_info.getScore() + "&dur=" + tmp_info.getDuration() +
                        "&group=" + tmp_info.getGroupNo() + "&lng=" + getLanguageEnv();

                nowdate = gmt_tool.setGMTdate(0);
                webview.loadUrl(url);
            } catch (Exception e) {
                System.out.println(e.getMessage());

            }

        }
    };
    /**
     * The WebView's pending file callback. It must receive exactly one onReceiveValue, then be
     * cleared.
     */
    private ValueCallback<Uri[]> mUploadMessage;  //接文件

    /**
     * Request code that lets onActivityResult recognise the chooser's result.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        
        LogcatInfo.logInfo("MissioninfoActivityWebMission", MissioninfoActivityWebMission.class);
   
        getSupportActionBar().hide();
        findview();
        init();
    }

    private void findview() {
        tvCount = (TextView) findViewById(R.id.tv);
        tvStatus_tips = (TextView) findViewById(R.id.tv2);
        tvCount_tips = (TextView) findViewById(R.id.index);
        tvCount.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));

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
        layout.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webview.getLayoutParams();
        // Bottom margin set to zero because the native controls below the page are hidden.
        params.bottomMargin = 0;
        webview.setLayoutParams(params);
        // Exposes WebAppInterface to page scripts as "android"; the page can reach it only with
        // JavaScript enabled, which the following lines set.
        webview.addJavascriptInterface(new WebAppInterface(), "android");  //javascript callback jave method
        WebtoApp.WebSetting(webview, bar);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccess(true);


        // Cache, history, cookies and web storage are all cleared, so each opening starts with no
        // stored page state.
        webview.clearCache(true);  //清楚Cache
        webview.clearHistory();
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
        cm.flush();


        WebSettings webSettings = webview.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true); // 启用JS脚本
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true); //手机自适應
        WebStorage.getInstance().deleteAllData();
        webview.setWebChromeClient(new WebChromeClient() {

            // For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                isReflash = false;
                // Any earlier callback still waiting gets null first, since WebView expects every
                // callback to receive a value.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                } catch (ActivityNotFoundException e) {
                    mUploadMessage = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and reappears, from the next progress value, when a new
                // load starts.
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
        webview.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("intent://")) {
                        Intent intent;
                        try {
                            intent = Intent.parseUri(url,
                                    Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if(getApplicationContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0){
                                startActivityIfNeeded(intent, -1);
                            }

                            return true;
                        } catch (URISyntaxException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Any other scheme that does not start with "http", such as tel: or mailto:,
                    // goes to an outside app instead of the WebView. http and https addresses fall
                    // through to the default loading.
                    if (!url.startsWith("http")) {
                        Uri uri = Uri.parse(url);
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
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
    }

    /**
     * Sets the title bar text and makes the back button close the screen.
     */
    private void Actionbar(String string_title) {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tvtitle = (TextView) findViewById(R.id.tv_title);
        tvtitle.setText(string_title);

        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }

        });
    }
    /**
     * Opens WebViewOnlyActivity with the address in the "url" extra.
     */
    private void toInBodyWebView(String url) {

        Intent intent = new Intent();
        Bundle bn = new Bundle();
        bn.putString("url", url);
        intent.putExtras(bn);
        intent.setClass(this, WebViewOnlyActivity.class);
        startActivity(intent);

    }


    public class WebAppInterface {

        /**
         * Called from the web page: "coupon" opens the coupon screen,
         * otherwise a JSON object whose "URL" is opened in a web view.
         */
        @JavascriptInterface
        public void showToast(String toast) {

            if (toast != null && "coupon".equalsIgnoreCase(toast.trim())) {
                MissioninfoActivityWebMission.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toCoupon();
                    }
                });

            } else {
                try {
                    // Input that is neither "coupon" nor JSON with a "URL" field is printed and
                    // ignored.
                    String url = new JSONObject(toast).getString("URL");
                    toInBodyWebView(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    //file upload callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // results stays null on cancel or when no data string comes back, which WebView treats as
        // no file chosen; at most the single data URI is passed on.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            Uri[] results = null;
            if (resultCode == RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                intent.getClipData();
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
            mUploadMessage.onReceiveValue(results);
            // Cleared so the next chooser request starts with no pending callback.
            mUploadMessage = null;
        }


    }

    private String getToken() {
        return tokenHandler.getToke(this);
    }

    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * The launching intent must carry the mission JSON under "data"; onResume relies on the
     * myMissionInfo set here.
     */
    private void init() {
        Intent intent = getIntent();
        Bundle bn = intent.getExtras();
        String group = bn.getString("data");

        myMissionInfo = gson.fromJson(group, MyMissionInfo.class);

        Actionbar(myMissionInfo.getMissionName());
    }


    /**
     * Returns 0 for any Chinese locale, whatever the country, and 1 for every other locale; the
     * value is sent as the lng parameter.
     */
    private int getLanguageEnv() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                return 0;
            } else if ("tw".equals(country)) {
                return 0;
            }
            return 0;
        }
        return 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first open, since onResume follows onCreate; the reply reaches
        // mHandler_mission, which loads the page. The reset below means only the resume right
        // after a file chooser is skipped.
        if(isReflash){
            MissioninfoDataService.API_GetMissionInfo(myMissionInfo.getMissionNo(), getHost().getSerialNo(), MissioninfoActivityWebMission.this, mHandler_mission);}
        isReflash = true;
    }


    /**
     * 跳到使用優惠券
     */
    private void toCoupon() {

        // Called on the UI thread from WebAppInterface when the page sends "coupon".
        Intent intent = new Intent();
        intent.setClass(this, CouponActivity.class);
        startActivity(intent);

    }




}
