/*
 * Shows one mission inside a WebView and lets the user check in at a mission point by tapping an
 * NFC tag. Mission JSON from the launching intent starts a chain: mission points are fetched, then
 * mission info is loaded, and its arrival rebuilds the WebView URL, the status line and the sense
 * button. Tapping the sense button arms a sixty-second sensing window. While the activity is
 * resumed, foreground dispatch sends tags to onNewIntent, which reads the first NDEF text, matches
 * it against the fetched point codes and submits the check-in. The check-in result observer shows
 * a dialog and reloads mission info, so the page refreshes after each success.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.nfc;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoDetailNfcViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.WebtoApp;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MissioninfoActivityNfc extends BaseActivity {

    private TextView tvMissionStatus;
    private Button btnSense;      // 感應按鈕（NFC）
    private Button btnFunc;
    private WebView webview;

    private MissionInfoDetailNfcViewModel missionInfoDetailViewModel;
    private MissionInfoViewModel missionInfoViewModel;
    private MissionDetailViewModel missionDetailViewModel;

    public MyMissionInfo myMissionInfo;
    /**
     * Starts empty rather than null, so CompareScanData can report missing mission data when a tag
     * arrives before the fetch delivers; it is replaced only by a non-null list.
     */
    private List<MissionDetail> MissionDetaillist = new ArrayList<>();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Parses the "data" extra in init; the pattern sets how date fields in the mission JSON are
     * read.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Point matched by the latest scan. CompareScanData sets it before submitting, and the insert
     * result observer reads it for the success dialog text, so it must stay set between the two.
     */
    private MissionDetail missionDetail =null;
    ProgressBar bar;

    // NFC
    private NfcAdapter nfcAdapter;
    /**
     * Relaunches this same activity with SINGLE_TOP, so tag intents arrive in onNewIntent instead
     * of starting a new instance.
     */
    private PendingIntent pendingIntent;

    // 是否正在感應中
    private boolean isSensing=false;

    /**
     * Guards enableDispatch and disableDispatch so each makes its adapter call only once per
     * resume and pause cycle.
     */
    private boolean isDispatchOn=false;

    //  60 秒逾時
    private static final long SENSE_TIMEOUT_MS = 60_000;
    private final Handler senseTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so removeCallbacks can cancel exactly the pending timeout.
     */
    private final Runnable senseTimeoutRunnable = this::onSenseTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // findView and init run before the NFC check, so the mission fetch starts even on a device
        // that is then finished for lacking NFC.
        findView();
        init();
        //NFC設定
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Toast.makeText(this, "此裝置不支援 NFC", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Mutable so the system can add the tag extras to the intent it delivers.
        pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_MUTABLE);
    }


    private void findView(){
        tvMissionStatus = findViewById(R.id.tv2);
        btnSense = findViewById(R.id.btn);       // 感應
        btnFunc  = findViewById(R.id.btnupload); // 功能
        bar=findViewById(R.id.myProgressBar);
        webview =  findViewById(R.id.webview);
        webview.setWebViewClient(new MyWebViewClient());
        webview.addJavascriptInterface(new WebAppInterface(), "android");
        WebtoApp.WebSetting(webview, bar);
        btnFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_funcs();
            }
        });

        // The same button toggles: startSensing relabels it as cancel, and a second press stops
        // sensing.
        btnSense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSensing) {
                    stopSensing();
                } else {
                    startSensing();
                }
            }
        });
    }

    private void init(){
        // Requires a "data" extra holding MyMissionInfo JSON.
        String mymissioninfojsonString =getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(mymissioninfojsonString,MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailNfcViewModel.class);
        missionInfoViewModel = new ViewModelProvider(this).get(MissionInfoViewModel.class);
        // The observers chain the loads: this fetch's result triggers loadMissionInfo, and that
        // result triggers updateWebviewUI.
        observeViewModel();
        missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(), getToken());

    }
    private void observeViewModel(){
        missionDetailViewModel.getMissionDetailList().observe(this, missionDetailList -> {
            if(missionDetailList!=null){
                MissionDetaillist=missionDetailList;
            }
            // Runs even when the list came back null, so the page still loads; the earlier list
            // then stays in place for tag matching.
            missionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
        });
        missionInfoViewModel.getMissionInfoLiveData().observe(this, this::updateWebviewUI);
        missionInfoDetailViewModel.InsertMissionInfoResult().observe(this, NfcSuccess -> {
            if (NfcSuccess) {
                // Title comes from the matched point's desc1 via getCheckinTitle, and the body
                // comes from its desc2.
                MsgOnlyWithString(getCheckinTitle(missionDetail), missionDetail.desc2, getApplicationContext(), false);
                missionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
            }else{
               AlertFail(R.string.label_nfc_checkin_failed);
            }
        });
    }


    private String getToken() { return tokenHandler.getToke(this); }
    private Account getHost() { return UserDataHandler.getAccountData(this); }


    //更新webviewUI
    private void updateWebviewUI(MissionInfo missionInfo) {
        try {
            String edmURL = myMissionInfo.getWebViewUrl(myMissionInfo, missionInfo);
            // Appends the user serial number, the token and the language code (0 or 1, from
            // getLanguageEnv) as query parameters.
            edmURL += "&uid=" + getHost().getSerialNo();
            edmURL += "&token=" + getToken();
            edmURL += "&lng=" + getLanguageEnv();

            webview.setVisibility(View.VISIBLE);
            webview.loadUrl(edmURL);

            // 任務狀態文字 / 按鈕顯示
            if (myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))) {
                tvMissionStatus.setText(R.string.index_over);
                btnSense.setVisibility(View.GONE);
            } else if (myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))) {
                tvMissionStatus.setText(R.string.index_mission_prep);
                btnSense.setVisibility(View.GONE);
            } else if (myMissionInfo.isMissionFinished()) {
                tvMissionStatus.setText(R.string.label_mission_finished);
                btnSense.setVisibility(View.GONE);
            } else {
                btnSense.setVisibility(View.VISIBLE);
                // While sensing, the label stays as cancel, so a refresh arriving mid-sense does
                // not reset the toggle.
                if(!isSensing) {
                    tvMissionStatus.setText(" ");
                    btnSense.setClickable(true);
                    btnSense.setText(R.string.btn_nfc_sense);
                }
            }
        }catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }


    private void startSensing() {
        // Only arms the flag and the timer. Dispatch is already enabled by onResume, and
        // onNewIntent uses isSensing to decide whether to accept a tag.
        if (nfcAdapter == null) return;
        isSensing = true;
        //非在使用 forground dispatch toggle
        btnSense.setText(R.string.btn_cancel);
        Toast.makeText(this,R.string.lebel_closetonfc,Toast.LENGTH_SHORT).show();
        // Cancelling first keeps at most one timeout pending, so restarting gives a fresh
        // 60-second window.
        senseTimeoutHandler.removeCallbacks(senseTimeoutRunnable);
        senseTimeoutHandler.postDelayed(senseTimeoutRunnable, SENSE_TIMEOUT_MS);
    }

    /**
     * Clears the flag and the pending timeout and restores the label; called from the button, the
     * timeout, onStop and onNewIntent before a tag is read.
     */
    private void stopSensing() {
        isSensing = false;
        senseTimeoutHandler.removeCallbacks(senseTimeoutRunnable);
        btnSense.setText(R.string.btn_nfc_sense);
        tvMissionStatus.setText(" ");
    }

    private void enableDispatch() {
        if (nfcAdapter != null) {
            if(!isDispatchOn) {
                // Null filters and tech lists send every discovered tag to this activity while it
                // is in front.
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
                isDispatchOn=true;
            }
        }
    }

    private void disableDispatch() {
        if (nfcAdapter != null) {
            if(isDispatchOn) {
                isDispatchOn=false;
                nfcAdapter.disableForegroundDispatch(this);
            }
        }
    }

    /**
     * Runs on the main looper 60 seconds after the last startSensing, unless stopSensing cancelled
     * it first.
     */
    private void onSenseTimeout(){
        stopSensing();
        Toast.makeText(this,R.string.toast_nfc_sense_timeout,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 前景時強制接收 NFC，避免被系統吃掉
        enableDispatch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 離開前景時一定要關
        disableDispatch();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends sensing and cancels the timeout, so returning starts with the
        // sense label.
        if (isSensing) stopSensing();
    }


    //語系設定
    private int getLanguageEnv() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry().toLowerCase();
        int lng=1;
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                lng= 0;
            } else if ("tw".equals(country)) {
                lng= 0;
            }
        }
        return lng;
    }


    //action bar初始化
    private void Actionbar(String title){
        Button back = findViewById(R.id.btn_back);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(title);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //獲得打卡後的通知描述1
    private String getCheckinTitle(MissionDetail missionDetail){
        String title="";
        if(missionDetail!=null&&missionDetail.desc1!=null){
            int start = missionDetail.desc1.indexOf("=");
            if(start<0||start+1>=missionDetail.desc1.length()){
                title=missionDetail.desc1;
            }else{
                title=missionDetail.desc1.substring(start+1);
            }
        }else{
            title=getText(R.string.lebel_checkin_complete).toString();
        }
        return title;
    }

    //比對掃描結果與任務點的代碼
    private void CompareScanData(String uuid){
        missionDetail=null;
        if(MissionDetaillist.size()==0){
            AlertFail(R.string.label_mission_data_failed);
            return;
        }
        for(int i=0;i<MissionDetaillist.size();i++){
            if(uuid.equalsIgnoreCase(MissionDetaillist.get(i).getQRcodeCode())){
                missionDetail=MissionDetaillist.get(i);
            }
        }
        if(missionDetail!=null){
            // The outcome comes back through the InsertMissionInfoResult observer set up in
            // observeViewModel.
            missionInfoDetailViewModel.insertMissionInfoDetailForNfc(missionDetail,getToken(),getApplicationContext());
        }else{
            AlertTagNotInMission();
        }
    }
    //通用dialog
    private void MsgOnlyWithString(String title, String desc, Context context, boolean isCode) {
        final Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button ok = (Button) dialog.findViewById(R.id.button2);
        TextView content=(TextView)dialog.findViewById(R.id.content);
        TextView desc2=(TextView)dialog.findViewById(R.id.desc);
        content.setText(title);
        if(!isCode)desc2.setText(desc);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Reuses an eight-button layout: only buttons 1, 2 and 4 are wired (records, rules, cancel),
     * and the rest are hidden.
     */
    private void Dialog_funcs() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.label_func);

        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(R.string.label_func_list);

        Button btn1 =  dialog.findViewById(R.id.btn1);
        Button btn2 =  dialog.findViewById(R.id.btn2);
        Button btn3 =  dialog.findViewById(R.id.btn3);
        Button btn4 =  dialog.findViewById(R.id.btn4);

        Button btn5 = dialog.findViewById(R.id.btn5);
        Button btn6 =  dialog.findViewById(R.id.btn6);
        Button btn7 =  dialog.findViewById(R.id.btn7);
        Button btn8 =  dialog.findViewById(R.id.btn8);

        btn1.setText(R.string.label_my_record);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mission.toNewWebviewHistory(MissioninfoActivityNfc.this,myMissionInfo);
                dialog.cancel();
            }
        });

        btn2.setText(R.string.btn_missionintro);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myMissionInfo.toRule(MissioninfoActivityNfc.this);
                dialog.cancel();
            }
        });

        btn3.setVisibility(View.GONE);
        btn4.setText(R.string.btn_cancel);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);

        dialog.show();
    }

    //NFC接收感應後的intent action
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            if(!isSensing) {
                Toast.makeText(this,R.string.toast_press_sense_first,Toast.LENGTH_SHORT).show();
                return;
            }
            stopSensing();
            // A tag with no readable text, including one without NDEF data, is reported as not
            // part of this mission.
            String payload = readNdefText(intent);
            if (payload != null) {
                CompareScanData(payload);
            } else {
                AlertTagNotInMission();
            }
        }
    }

    /** 以 Text Record 格式讀取第一筆 NDEF record 的文字；讀不到則回傳 null */
    private String readNdefText(Intent intent) {
        Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (msgs == null || msgs.length == 0) return null;
        // Only the first message and its first record are read, whatever the record type.
        NdefMessage msg = (NdefMessage) msgs[0];
        if (msg == null || msg.getRecords() == null || msg.getRecords().length == 0) return null;

        NdefRecord rec = msg.getRecords()[0];
        byte[] payload = rec.getPayload();
        if (payload == null || payload.length == 0) return null;

        try {
            // Bit 7 of the status byte picks UTF-16 over UTF-8, and the low six bits give the
            // length of the language code before the text. Example: a payload of 02 'e' 'n' 'A'
            // 'B' 'C' has length 6 and langLen 2, so the text starts at offset 3 with length 3 and
            // yields "ABC".
            byte status = payload[0];
            String enc = ((status & 0x80) == 0) ? "UTF-8" : "UTF-16";
            int langLen = status & 0x3F;
            // A payload holding only the status byte and the language code has no text and yields
            // null.
            if (payload.length <= 1 + langLen) return null;
            return new String(payload, 1 + langLen, payload.length - 1 - langLen, enc);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private void AlertTagNotInMission(){
        AlertFail(R.string.label_nfc_tag_not_in_mission);
    }

    //錯誤訊息dialog
    private void AlertFail(int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MsgOnlyWithString(getText(R.string.label_nfc_fail).toString(),
                        getText(status).toString(),
                        getApplicationContext(), false);
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Ordinary links load in this same WebView, and URLs naming the LINE app package
            // become an external intent; returning true keeps the WebView from loading either one
            // by itself.
            if (!url.contains("jp.naver.line.android")) view.loadUrl(url);
            //scheme有line
            if (url.contains("jp.naver.line.android")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves the parsed URI unable to name a
                    // specific component, so the system resolves it as a browsable intent.
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures blank and hide the page; failed subresources leave it
            // shown.
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webview.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exposed to page script as "android". Its calls arrive off the main thread, so navigation is
     * posted to the UI thread, and only the message "coupon", trimmed and case-insensitive, does
     * anything.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String message) {
            if (message == null) return;
            String msg = message.trim();
            if ("coupon".equalsIgnoreCase(msg)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toCoupon();
                    }
                });
            }
        }
    }

    /**
     * Opens the coupon screen on top of this one, which stays in the back stack.
     */
    private void toCoupon(){
        Intent intent = new Intent();
        intent.setClass(MissioninfoActivityNfc.this, CouponActivity.class);
        startActivity(intent);
    }


}
