/*
 * Shows a mission page in a WebView and records check-ins when the user scans a QR code through an
 * in-activity scanner overlay or taps an NFC tag. On create it parses the mission from the "data"
 * extra and starts a chain of view-model loads. The chain goes from the mission's valid codes, to
 * the user's stored records for type 55, to the mission info that builds the WebView URL and the
 * status line. Every scanned or NFC text value goes to CompareScanData, which matches it against
 * the loaded codes, rejects indexes already recorded and otherwise asks the view model to insert a
 * record. The insert result shows a dialog and reloads the chain, while the scanner overlay and
 * NFC foreground dispatch follow onResume and onPause.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.WebtoApp;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MissioninfoActivityQRcode extends BaseActivity
{
    /**
     * One request code serves both camera permission requests, and onRequestPermissionsResult
     * ignores any other code.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    /**
     * QRCODE_READER has no initializer, so it is 0; it and NFC_READER (1) are the reader type
     * handed to the insert call to tell a QR check-in from an NFC one.
     */
    public static int QRCODE_READER;
    public static int NFC_READER = 1;

    private NfcAdapter nfcAdapter;
    /**
     * Relaunches this same activity with SINGLE_TOP, so tag intents arrive in onNewIntent on the
     * running instance.
     */
    private PendingIntent pendingIntent;

    private WebView webview;
    private TextView tvMissionStatus;
    ProgressBar bar;
    private Button btnScan, btnFunc;
    public MyMissionInfo myMissionInfo;


    private Date nowdate = new Date();
    /**
     * Valid codes for this mission, replaced on each non-null mission-detail emission; it is empty
     * until the first load, so a scan before then reports "Data err!!".
     */
    private List<MissionDetail> MissionDetaillist = new ArrayList<MissionDetail>();
    /**
     * Records already stored for this user, read by CompareScanData to refuse a code whose index
     * was used; only the type 55 fetch fills it.
     */
    private List<MissionInfoDetail> MissionInfoDetail_list = new ArrayList<>();
    private MissionInfo missionInfo = null;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * The date pattern must match the dates inside the "data" extra JSON, and the same instance
     * serializes data again in toMyRecord.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    private boolean isCodeUsedBefore = true;
    /**
     * Code matched by the last scan; the insert-result observer reads desc1 and desc2 from it, so
     * it must be set before an insert is requested.
     */
    private MissionDetail missionDetail = null;
    private boolean isNFCEnble = true; //NFC used or not

    private MissionDetailViewModel missionDetailViewModel;
    private MissionInfoDetailViewModel missionInfoDetailViewModel;
    private MissionInfoViewModel missionInfoViewModel;

    /**
     * Non-null only while the overlay is open; onClosed and onDestroy clear it.
     */
    private QrScannerDialog qrScannerDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        Objects.requireNonNull(getSupportActionBar()).hide();
        findView();
        init();
        if (isNFCEnble) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // FLAG_MUTABLE lets the NFC system fill the tag extras into this intent when it
            // dispatches a tag.
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE
            );
        }
    }

    private void findView()
    {
        tvMissionStatus = (TextView) findViewById(R.id.tv2);
        btnScan = (Button) findViewById(R.id.btn);
        btnFunc = (Button) findViewById(R.id.btnupload);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        webview = (WebView) findViewById(R.id.webview);

        webview.setWebViewClient(new MyWebViewClient());
        // Registered as "android", so page scripts call android.showToast(...) to reach
        // WebAppInterface.
        webview.addJavascriptInterface(new WebAppInterface(), "android");
        WebtoApp.WebSetting(webview, bar);
        btnFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_funcs();
            }
        });
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check camera permission first, then open the integrated scanner overlay
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // The button stays unclickable while the overlay opens so a double tap cannot
                    // start a second scan; onClosed, a denial or CompareScanData make it clickable
                    // again.
                    btnScan.setClickable(false);
                    initializeScanner();
                } else {
                    // No scanner opens here; onRequestPermissionsResult calls initializeScanner
                    // once the user grants access.
                    ActivityCompat.requestPermissions(MissioninfoActivityQRcode.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                }
            }
        });

    }

    private void init()
    {
        // Requires a "data" extra holding MyMissionInfo JSON; without extras getExtras() returns
        // null and this line throws.
        String redata = getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(redata, MyMissionInfo.class);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Actionbar(myMissionInfo.getMissionName());

        // 初始化 ViewModels
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailViewModel.class);
        missionInfoViewModel = new ViewModelProvider(this).get(MissionInfoViewModel.class);

        observeViewModel();

        // Starts the load chain; the result arrives later in the mission-detail observer.
        missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(),getToken());
    }

    private void observeViewModel() {
        // 監聽 Mission Detail
        missionDetailViewModel.getMissionDetailList().observe(this, list -> {
            // A null emission keeps the previous list, so codes that were already loaded remain
            // scannable.
            if (list != null) {
                MissionDetaillist = list;
            }

            // Type 55 loads the user's stored records first, and that observer then loads mission
            // info; other types go straight to mission info, leaving MissionInfoDetail_list empty
            // so CompareScanData inserts any matched code.
            if (myMissionInfo.getType() == 55) {
                // 如果是 type 55，讀取詳細資料表
                missionInfoDetailViewModel.fetchMissionInfoListData(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
            } else {
                missionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo() , getToken(), getHost().getSerialNo());
            }
        });

        // 監聽 Mission Info Detail
        missionInfoDetailViewModel.getMissionInfoDetailList().observe(this, list -> {
            if (list != null) {
                MissionInfoDetail_list = list;
            } else {
                // Null is replaced by an empty list so the isEmpty check in CompareScanData works.
                MissionInfoDetail_list = new ArrayList<>();
            }
            missionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
        });

        // 監聽 Mission Info
        missionInfoViewModel.getMissionInfoLiveData().observe(this, this::updateWebviewUI);

        missionInfoDetailViewModel.InsertMissionInfoResult().observe(this, issuccess -> {
            if (issuccess)
            {
                // The title is the part after the first '=' in desc1, e.g. "name=Gate A" gives
                // "Gate A"; desc1 must contain '=' for index 1 to exist.
                MsgOnlyWithString(missionDetail.desc1.split("=")[1], missionDetail.desc2, getApplicationContext(),false);
                btnScan.setClickable(true);
                // Reloading the same chain as the initial load brings the new record into
                // MissionInfoDetail_list, so a second scan of this code is refused, and refreshes
                // the WebView.
                if (myMissionInfo.getType() == 55)
                {
                    missionInfoDetailViewModel.fetchMissionInfoListData(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
                }
                else
                {
                    missionInfoViewModel.loadMissionInfo(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
                }
            }
            else
            {
                MsgOnlyWithString(getText(R.string.label_fail).toString(),getText(R.string.level_nodata).toString(),getApplicationContext(),false);
                btnScan.setClickable(true);
            }
        });
    }

    private String getToken(){
        return tokenHandler.getToke(this);
    }

    private Account getHost()
    {
        return UserDataHandler.getAccountData(this);
    }

    private void updateWebviewUI(MissionInfo info)
    {
        try
        {

            String uri = myMissionInfo.getWebViewUrl(myMissionInfo, info);
            // The extra parameters are joined with '&', so they extend the query string of the
            // returned URL; lng comes from getLanguageEnv, e.g. 0 for a Chinese locale.
            String url = uri + "&uid=" + getHost().getSerialNo() + "&token=" + getToken()+"&lng="+getLanguageEnv();
            nowdate = GMTTransfer.setGMTdate(0);
            webview.setVisibility(View.VISIBLE);
            webview.loadUrl(url);

            nowdate = GMTTransfer.setGMTdate(0);
            // The button stays unclickable unless the checks below reach the active state, tested
            // in order ended, in preparation, finished; the first three states hide the button
            // instead.
            btnScan.setClickable(false);
            if (myMissionInfo.isEnd(GMTTransfer.setGMTdate(0)))
            {
                tvMissionStatus.setText(R.string.index_over);
                btnScan.setVisibility(View.GONE);
            }
            else if (myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0)))
            {
                tvMissionStatus.setText(R.string.index_mission_prep);
                btnScan.setVisibility(View.GONE);
            }
            else if (myMissionInfo.isMissionFinished())
            {
                tvMissionStatus.setText(R.string.title_mission_completed);
                btnScan.setVisibility(View.GONE);
            }
            else
            {
                tvMissionStatus.setText(" ");
                btnScan.setClickable(true);
                btnScan.setText("SCAN");
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // resume the integrated scanner
        if (qrScannerDialog != null) {
            // Forwards the activity's resume so the overlay can restart its camera.
            qrScannerDialog.onHostResume();
        }
        // Null filters and tech lists route every discovered tag to this activity while it is in
        // the foreground.
        if (isNFCEnble && nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    /**
     * Returns 0 for any Chinese locale and 1 for everything else, e.g. zh-TW gives 0 and fr-FR
     * gives 1.
     */
    private int getLanguageEnv() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {// 简体
                return 0;
            } else if ("tw".equals(country)) // 繁体
            {return  0;}
            return 0;
        } else if ("en".equals(language)) {

            return 1;
        }
        return 1;
    }

    /**
     * Ask permission first; only when camera is granted open the custom QR scanner overlay
     * inside this activity.
     */
    private void initializeScanner() {

        // Request permission when it has not been granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Re-enables the button because no overlay will open until the user answers the
            // permission prompt.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            btnScan.setClickable(true);
            return;
        }

        // Avoid stacking a second overlay if scanning is already in progress.
        if (qrScannerDialog != null && qrScannerDialog.isShowing()) {
            return;
        }

        // Open the integrated camera scanner and re-use the existing scan handling.
        qrScannerDialog = QrScannerDialog.show(this, new QrScannerDialog.Callback() {
            @Override
            public void onScanned(String content) {
                CompareScanData(content, QRCODE_READER);
            }

            @Override
            public void onClosed() {
                // Clearing the field lets the next tap open a fresh overlay, since the guard above
                // only checks an existing dialog.
                qrScannerDialog = null;
                btnScan.setClickable(true);
            }
        });
    }

    /** Handle the runtime camera permission result. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty grantResults array, as when the prompt is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted, try opening the scanner again.
            initializeScanner();
        } else {
            // Permission denied, ask the user to allow it in settings.
            btnScan.setClickable(true);
            QrScannerDialog.showCameraDeniedDialog(this);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // pause the integrated scanner
        if (qrScannerDialog != null) {
            // Lets the overlay stop its camera while the activity is hidden.
            qrScannerDialog.onHostPause();
        }
        if (isNFCEnble && nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onDestroy() {
        // release scanner overlay resources
        if (qrScannerDialog != null) {
            // Dismissed before super.onDestroy so the overlay does not outlive its window.
            qrScannerDialog.dismiss();
            qrScannerDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Fills the layout's own title bar, since onCreate hides the support action bar; the back
     * button only finishes this activity.
     */
    private void Actionbar(String title) {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv = (TextView) findViewById(R.id.tv_title);

        tv.setText(title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // parseActivityResult returns null for results that are not from the zxing integrator, and
        // those go to super below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null)
        {
            if (result.getContents() == null)
            {
                Toast.makeText(this, "You cancelled the scanning", Toast.LENGTH_SHORT).show();
            } else
            {
                CompareScanData(result.getContents(), QRCODE_READER);
            }
        } else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * Called with QRCODE_READER from a scan or NFC_READER from a tag; it selects the matching code
     * and decides among a data error, an unknown code, an already-used code or an insert.
     */
    private void CompareScanData(String val, Integer readerType)
    {
        // State is reset on every scan so a previous match cannot leak into this one.
        isCodeUsedBefore = true;
        missionDetail = null;
        btnScan.setClickable(true);

        if (MissionDetaillist.size() == 0)
        {
            // Dialogs are posted through runOnUiThread so they show on the main thread whichever
            // thread delivers the scan.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    show_info("Data err!!");
                }
            });
            return;
        }
        // Matching ignores case and the loop does not break, so the last equal code wins; with
        // codes "abc" and "ABC", scanning "Abc" picks the second.
        for (int i = 0; i < MissionDetaillist.size(); i++)
        {
            if (val.equalsIgnoreCase(MissionDetaillist.get(i).getQRcodeCode()))
            {
                missionDetail = MissionDetaillist.get(i);
            }
        }

        if (missionDetail == null)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The null context is harmless because MsgOnlyWithString builds its dialog on
                    // this activity and never reads that parameter.
                    MsgOnlyWithString(getText(R.string.level_nodata).toString(), getText(R.string.label_fail).toString(), null, false);
                }
            });
            return;
        }
        /**
         *   檢查是否有資料  如果有 檢查是否存在（index＝qrcodeIndex ）
         */
        isCodeUsedBefore = false;
        // An empty record list means nothing has been recorded, and type 97 skips the used-code
        // check, so the same code can be recorded again.
        if (MissionInfoDetail_list.isEmpty() || myMissionInfo.getType() == 97)
        {
            missionInfoDetailViewModel.insertMissionInfoDetailForQRCode(missionDetail,getToken(),getApplicationContext(),readerType);
            return;
        }
        for (int i = 0; i < MissionInfoDetail_list.size(); i++)
        {
            // The code's index string is parsed as a float before comparing, so "3" matches a
            // stored 3.0; a non-numeric index throws NumberFormatException.
            if (Float.parseFloat(missionDetail.getQRcodeIndex()) == MissionInfoDetail_list.get(i).getQrcodeIndex()) {
                isCodeUsedBefore = true;
            }
        }

        if (!isCodeUsedBefore) {
            missionInfoDetailViewModel.insertMissionInfoDetailForQRCode(missionDetail,getToken(),getApplicationContext(),readerType);
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    MsgOnlyWithString(getText(R.string.label_fail).toString(), getText(R.string.level_data_used).toString(), getApplicationContext(), false);
                }
            });
        }

    }

    private void show_info(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * onlyShowTitle true leaves the description view untouched, and mContext is not read; the
     * dialog always belongs to this activity.
     */
    private void MsgOnlyWithString(String s, String desc, Context mContext, boolean onlyShowTitle) {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button btnOk = (Button) dialog.findViewById(R.id.button2);
        TextView tvcontent = (TextView) dialog.findViewById(R.id.content);
        TextView tvdesc = (TextView) dialog.findViewById(R.id.desc);
        tvcontent.setText(s);
        if (!onlyShowTitle) tvdesc.setText(desc);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as MsgOnlyWithString but takes string resource ids; a desc of 0 or onlyShowTitle
     * hides the description view.
     */
    private void MsgOnly(int s, int desc, Context mContext, boolean onlyShowTitle) {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button btnOk = (Button) dialog.findViewById(R.id.button2);
        TextView tvcontent = (TextView) dialog.findViewById(R.id.content);
        TextView tvdesc = (TextView) dialog.findViewById(R.id.desc);
        tvcontent.setText(s);
        if (!onlyShowTitle && desc != 0) tvdesc.setText(desc);
        else tvdesc.setVisibility(View.GONE);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Shows a menu built on a shared layout: btn1 opens the user's history, btn2 the rules and
     * btn4 closes; the other buttons are hidden.
     */
    private void Dialog_funcs() {

        // custom dialog
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView tvtitle = (TextView) dialog.findViewById(R.id.title);
        tvtitle.setText(R.string.label_func);
        TextView tvcont = (TextView) dialog.findViewById(R.id.cont);
        tvcont.setText(R.string.label_func_list);
        // set values for custom dialog components - text and button
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        Button btn8 = (Button) dialog.findViewById(R.id.btn8);

        btn1.setText(R.string.label_my_record);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mission.toNewWebviewHistory(MissioninfoActivityQRcode.this,myMissionInfo);
                dialog.cancel();
            }
        });
        btn2.setText(R.string.btn_missionintro);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                myMissionInfo.toRule(MissioninfoActivityQRcode.this);
                dialog.cancel();
            }
        });
        btn4.setText(R.string.btn_cancel);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        btn3.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Passes both the mission and the loaded mission info as JSON extras "data" and "data2" to the
     * record list screen.
     */
    private void toMyRecord()
    {
        String jsonData = gson.toJson(myMissionInfo);
        String jsonData2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", jsonData);
        bundle.putString("data2", jsonData2);
        intent.putExtras(bundle);
        intent.setClass(this, MissionInfoQRCodeRecordList.class);
        startActivity(intent);
    }

    /**
     * @param intent NFC tag intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Both tag actions read the tag UID and turn it into an uppercase hex string.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            /**Store UUID in  tag instance */
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            /** acquisition Tag UID */
            byte[] tagId = tag.getId();
            bytesToHexString(tagId);
        }
        // Only NDEF intents carry messages, so a plain tag produces no scan.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            /**  NDEF tag  */
            Parcelable[] rawMsg = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsg != null) {
                NdefMessage[] msgs = new NdefMessage[rawMsg.length];
                for (int i = 0; i < rawMsg.length; i++) {
                    msgs[i] = (NdefMessage) rawMsg[i];
                }
                buildTagViews(msgs);
            }
        }
    }

    private void buildTagViews(NdefMessage[] msgs) {
        // Guard against an intent without messages; only the first record of the first message is
        // read below.
        if (msgs == null || msgs.length == 0) return;
        String text = "";

        NdefMessage msg = msgs[0];
        NdefRecord[] record = msg.getRecords();
        NdefRecord firstRecord = record[0];//only pick up one records
        byte[] payload = firstRecord.getPayload();
        /* check UTF8 or UTF16*/
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
        // The low six bits give the language-code length; the text starts after the status byte
        // and that code, e.g. status 0x02 then "en" puts the text at offset 3.
        int languageCodeLength = payload[0] & 0x3f;

        // If the encoding is unsupported the exception is swallowed and text stays as initialized
        // before the call below.
        try {
            //Payload[1...未讀]編碼為普通字元串。
            text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        } catch (UnsupportedEncodingException e) {
        }

        CompareScanData(text, NFC_READER);
    }

    //read all UID tag byte form
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte b : src) {
            // Masking with 0xFF avoids sign extension, so byte -1 becomes 255 and "ff" rather than
            // a negative value.
            int v = b & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero, so 0x0A gives "0a" and {0x0A, 0xFF} ends as
            // "0AFF" after uppercasing.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }

    // bridge from web page to native
    public class WebAppInterface {

        /**
         * Called from page script; only "coupon", compared after trimming and ignoring case, does
         * anything, and other values are ignored.
         */
        @JavascriptInterface
        public void showToast(String str) { // 具體行為由參數決定
            if (str == null) return;

            // 處理 "coupon" 導向 (優惠券)
            if ("coupon".equalsIgnoreCase(str.trim())) {
                // JavascriptInterface methods run on a WebView background thread, so the activity
                // start is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        toCoupon();
                    }
                });
            }
        }
    }

    private void toCoupon() {
        Intent intent = new Intent();
        intent.setClass(MissioninfoActivityQRcode.this, CouponActivity.class);
        startActivity(intent);
    }

    // detect web if using other function
    private class MyWebViewClient extends WebViewClient{
        /**
         * Ordinary URLs reload inside this WebView, and URLs containing the LINE package are
         * parsed as intent URIs and launched; returning true means the WebView never loads a URL
         * on its own.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(!url.contains("jp.naver.line.android")) view.loadUrl(url);
            if(url.contains("jp.naver.line.android")){		//Open the Line app
                Intent intent = null;
                try {
                    // Clearing the component and selector, along with adding CATEGORY_BROWSABLE,
                    // makes the system resolve the intent as a browsable link instead of a
                    // specific component.
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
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
            // Only mess with the main frame (scripts/iframes can do whatever)
            if (request.isForMainFrame()) {
                // Only main-frame failures blank the page and hide the WebView, leaving the status
                // text and buttons in place.
                view.loadUrl("about:blank");
                webview.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only mess with the main frame (scripts/iframes can do whatever)
            if (request.isForMainFrame()) {
                // HTTP error responses for the main frame are handled the same way as load errors.
                view.loadUrl("about:blank");
                webview.setVisibility(View.GONE);
            }
        }
    }

}
