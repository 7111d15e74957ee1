/*
 * Shows one mission's web page in a WebView, with status text, an add button and a function button
 * set from mission data. The mission is parsed from the "data" intent extra as JSON. Each resume
 * asks the ViewModel for fresh MissionInfo, and the observer then loads the page with uid and
 * token attached and picks which controls to show. A JavaScript bridge named "android" lets the
 * page open the coupon screen. A custom WebViewClient keeps navigation inside the WebView but
 * hands LINE links to the system as intents.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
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

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityFora;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MissioninfoActivityWebviewMission
        extends BaseActivity {
    private TextView tvCount;
    private TextView tvStatus_tips;
    private TextView tvCount_tips;
    private Button btnAction;
    private Button btnfunc;
    private WebView webview;
    private RelativeLayout layout;
    ProgressBar bar;
    private Date nowdate=new Date();
    private MissioninfoDataService missionInfoDataService=new MissioninfoDataService();
    private MissionInfo missionInfo=null;
    private List<MissionDetail>missionDetailList=new ArrayList<MissionDetail>();
    GMTTransfer gmt_tool=new GMTTransfer();

    /**
     * Parses the incoming MyMissionInfo JSON and serializes it again in toEditWeb, so dates in
     * both directions use the "yyyy-MM-dd HH:mm:ss" pattern.
     */
    Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    /**
     * While true, every onResume reloads mission info, so the page and buttons reflect changes
     * made in screens opened from here.
     */
    private boolean isRenewWeb=true;
    private String para_info="";
    private MissionDataService missionDataService=new MissionDataService();
    /**
     * Holds no data of its own here; it serves as the helper that opens the edit and history web
     * screens for myMissionInfo.
     */
    private Mission mMission=new Mission();
    private MyMissionInfo myMissionInfo;
    private MissionInfoViewModel mMissionInfoViewModel;

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate runs init before the first onResume, so myMissionInfo and the ViewModel are
        // already set when this call runs.
        if(isRenewWeb){
            // 界面重新显示时刷新数据
            mMissionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
        }

    }

    /**
     * findview must run before init, because init hides views and sets the title through
     * Actionbar, which both need the inflated layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide();
        findview();

        init();
    }
    private void init(){

        // Requires the launching intent to carry a "data" string extra holding MyMissionInfo JSON;
        // every later step reads myMissionInfo.
        Bundle bData = getIntent().getExtras();
        String d = bData.getString("data");
        myMissionInfo= gson.fromJson(d, MyMissionInfo.class);

        Actionbar(myMissionInfo.getMissionName());
        // updateUIWithMissionInfo later reads isOnlyOnceLimite from this same service instance to
        // decide the once-per-day rule.
        missionDataService.API_ConfirmPostAndWordsLimite(myMissionInfo.getMissionNo(),this);
        // Scoped to this activity, so the ViewModel and its LiveData survive configuration changes
        // while the observer is re-registered on each new instance.
        mMissionInfoViewModel = new ViewModelProvider(this).get(MissionInfoViewModel.class);
        
        // 初始隐藏所有UI元素，等待数据加载后再根据状态更新
        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);
        btnfunc.setVisibility(View.GONE);
        
        // 设置按钮不可点击，直到数据加载完成
        btnAction.setClickable(false);
        
        // 监听ViewModel数据变化
        observeViewModel();
    }
    
    // 观察ViewModel中的数据并更新UI
    private void observeViewModel() {
        LogcatInfo.logInfo("observeViewModel", MissioninfoActivityFora.class);
        mMissionInfoViewModel.getMissionInfoLiveData().observe(this, new androidx.lifecycle.Observer<MissionInfo>() {
            @Override
            public void onChanged(MissionInfo missionInfo) {
                // Null emissions are skipped, so the page and buttons keep whatever state they
                // last had.
                if (missionInfo != null) {
                    updateUIWithMissionInfo(missionInfo);

                }
            }
        });

        // 观察错误信息（目前不做处理）
        mMissionInfoViewModel.getErrorLiveData().observe(this, new androidx.lifecycle.Observer<String>() {
            @Override
            public void onChanged(String errorMessage) {
            }
        });
    }
    
    // 根据任务信息更新UI
    private void updateUIWithMissionInfo(MissionInfo mi) {
        // Keeps the latest MissionInfo so the rest of the activity can refer to what is on screen.
        this.missionInfo = mi; // 保存任务信息
        
        // Captures the device's current time, which is compared with the mission finish time after
        // that time is converted from GMT.
        Calendar cal = Calendar.getInstance();



        // The suffix is joined with '&', so getWebViewUrl must return a URL that already has a
        // query string. For example, "page?m=5" becomes "page?m=5&uid=<serial>&token=<token>".
        String url = myMissionInfo.getWebViewUrl(myMissionInfo, mi)+"&uid="+getHost().getSerialNo()+"&token="+getToken();

        nowdate = GMTTransfer.setGMTdate(0);
        // The page is shown and loaded before the status checks, so ended or not-yet-started
        // missions still display their page.
        webview.setVisibility(View.VISIBLE);
        webview.loadUrl(url);
        
        // 根据任务状态更新UI
        if (myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))) {
            tvStatus_tips.setText(R.string.index_over);
            tvStatus_tips.setVisibility(View.VISIBLE);
            return;
        } else if (myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))) {
            tvStatus_tips.setText(R.string.index_mission_prep);
            tvStatus_tips.setVisibility(View.VISIBLE);
            return;
        } else {
            // 其余条件下，显示添加按钮
            if(missionDataService.isOnlyOnceLimite){
                // Counts as finished today only when the finish time falls on today's date and the
                // stage is nonzero. A stage of 0 with today's finish time still shows the add
                // button.
                if(gmt_tool.isSameDay(cal, gmt_tool.showDateFromGMT(mi.getFinishTime()))&&mi.getStage()!=0){
                    // 今天已完成
                    tvStatus_tips.setVisibility(View.VISIBLE);
                    tvStatus_tips.setText(R.string.label_mission_finished);
                    btnAction.setVisibility(View.GONE);  // 隐藏按钮
                    btnAction.setClickable(false);
                }else {
                    tvStatus_tips.setVisibility(View.GONE);
                    btnAction.setText(R.string.btn_add);
                    btnAction.setVisibility(View.VISIBLE);
                    btnAction.setClickable(true);
                }
            }else {
                tvStatus_tips.setVisibility(View.GONE);
                btnAction.setText(R.string.btn_add);
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setClickable(true);
            }
        }
        
        // 显示功能按钮
        btnfunc.setVisibility(View.VISIBLE);
    }

    private void findview(){
        tvCount = (TextView) findViewById(R.id.tv);
        tvStatus_tips = (TextView) findViewById(R.id.tv2);
        tvCount_tips = (TextView) findViewById(R.id.index);
        // The count text uses a custom font loaded from the app's assets.
        tvCount.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
        btnAction = (Button)findViewById(R.id.btn);
        btnfunc=(Button)findViewById(R.id.btnupload);
        bar = (ProgressBar) this.findViewById(R.id.myProgressBar);
        webview=(WebView)findViewById(R.id.webview);
        layout=(RelativeLayout)findViewById(R.id.layout);
        
        // 初始设置所有UI元素为隐藏状态
        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);
        btnfunc.setVisibility(View.GONE);

        // JavaScript and DOM storage are needed by the mission page. Wide viewport with overview
        // mode fits the page to the screen width, and a fixed 100% text zoom ignores the system
        // font scale.
        WebSettings webSettings = webview.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webview.setWebViewClient(new MyWebViewClient());
        /*添加一个对象, 让JS可以访问Android functions */
        WebAppInterface appInterface = new WebAppInterface();
        // Exposes WebAppInterface to page scripts as window.android, so a script calls
        // window.android.showToast("coupon").
        webview.addJavascriptInterface(appInterface, "android");

        // 显示网页加载进度
        webview.setWebChromeClient(new WebChromeClient(){
            // At 100 the bar is hidden. Any lower value makes it visible again and sets it;
            // progress 40 shows the bar at 40, and a later 100 hides it.
            public void onProgressChanged(WebView view, int progress)
            {
                if (progress==100){
                    bar.setVisibility(View.INVISIBLE);
                }else {
                    if(View.INVISIBLE==bar.getVisibility()){
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // 查看共通处理
                mMission.toNewWebviewEdit(MissioninfoActivityWebviewMission.this,myMissionInfo);

            }
        });
        btnfunc.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Dialog_funcs();
            }
        });

    }

    /**
     * Packs the URL and the re-serialized mission into extras for MissioninfoActivityWebviewEdit.
     */
    private void toEditWeb(String url){
        Intent intent = new Intent();
        // Activity传值
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("mymissioninfo",gson.toJson(myMissionInfo));

        intent.putExtras(bundle);
        intent.setClass(this, MissioninfoActivityWebviewEdit.class);
        startActivity(intent);
    }

    private void Dialog_funcs(){

        // The shared dialog layout has seven buttons. Only btn1 (my record), btn2 (mission intro)
        // and btn7 (cancel) are made visible and wired; the rest stay hidden.
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView tvTitle = (TextView)dialog.findViewById(R.id.title);
        tvTitle.setText(R.string.label_func);
        TextView tvConnt = (TextView)dialog.findViewById(R.id.cont);
        tvConnt.setText(R.string.label_func_list);
        Button btnPhoto = (Button)dialog.findViewById(R.id.btn1);
        Button btnPicture = (Button)dialog.findViewById(R.id.btn2);
        Button btnCamera = (Button)dialog.findViewById(R.id.btn3);
        Button btnVideo = (Button)dialog.findViewById(R.id.btn4);
        Button btnDietary = (Button)dialog.findViewById(R.id.btn5);
        Button btnbody = (Button)dialog.findViewById(R.id.btn6);
        Button btnabort = (Button)dialog.findViewById(R.id.btn7);
        btnPhoto.setVisibility(View.VISIBLE);
        btnPhoto.setText(R.string.label_my_record);
        btnPicture.setVisibility(View.VISIBLE);
        btnPicture.setText(R.string.btn_missionintro);
        btnCamera.setVisibility(View.GONE);
        btnVideo.setVisibility(View.GONE);
        btnDietary.setVisibility(View.GONE);
        btnbody.setVisibility(View.GONE);
        btnabort.setVisibility(View.VISIBLE);
        btnabort.setText(R.string.btn_cancel);

        btnPhoto.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Each choice cancels the dialog after starting the next screen, so going back
                // returns to this page without the dialog.
                mMission.toNewWebviewHistory(MissioninfoActivityWebviewMission.this,myMissionInfo);
                dialog.cancel();
            }
        });

        btnPicture.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The mission's rule string is passed as the URL for WebViewOnlyActivity.
                toWebView(myMissionInfo.getRule());
                dialog.cancel();
            }
        });


        btnabort.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void Actionbar(String title){
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing the activity returns to the previous screen. The mission is reloaded in
                // onResume only if this activity is shown again.
                finish();
            }
        });
    }

    /**
     * Reads the token stored on the device; it is sent with the ViewModel request and appended to
     * the page URL.
     */
    public String getToken(){
        // 本地取token
        return tokenHandler.getToke(this);
    }
    /**
     * Supplies the account whose serial number serves as uid in both the mission request and the
     * page URL.
     */
    public Account getHost(){
        return UserDataHandler.getAccountData(this);
    }

    public  class WebAppInterface {
        @JavascriptInterface
        public void showToast(String toast) {
            // Only the text "coupon", matched without regard to case or surrounding whitespace,
            // does anything; " Coupon " qualifies. Bridge methods run on a WebView background
            // thread, so the navigation is posted to the UI thread.
            if(toast != null &&(("coupon").equalsIgnoreCase(toast.trim()) ) ){
                MissioninfoActivityWebviewMission.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       toCoupon();
                    }
                });
            }
        }
    }

    private void toCoupon(){
        Intent intent = new Intent();
        intent.setClass(this, CouponActivity.class);
        startActivity(intent);
    }

    private void toWebView(String url){
        Intent intent = new Intent();
        // Activity传值
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);

        intent.setClass(this, WebViewOnlyActivity.class);
        startActivity(intent);
    }



    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL containing the LINE package name is parsed into an Intent and given to the
            // system instead of the WebView.
            if(url.contains("jp.naver.line.android"))
            {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url,0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector and adding BROWSABLE make the system
                    // resolve the intent by its action and data rather than an explicit target
                    // named in the URL.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    // Parse failures and a missing LINE app are only logged; the page stays as it
                    // was because the method still returns true.
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Other links load in this same WebView, and returning true stops the WebView from
                // handling the URL a second time.
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures count. Failed images or scripts leave the page visible,
            // while a failed page is replaced with a blank one and the WebView is hidden.
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank"); // 避免出现默认的错误界面
                webview.setVisibility(View.GONE);

            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses on the main page get the same handling as network errors above.
            // The WebView stays hidden until the next updateUIWithMissionInfo makes it visible
            // again.
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank"); // 避免出现默认的错误界面
                webview.setVisibility(View.GONE);

            }
        }

    }

}
