/*
 * Shows one day's step records as a list of rows drawn in a FrameLayout, a 24-hour bar chart with
 * one stack per source, a per-source legend, step cards and a risk note. init parses the "date"
 * extra and picks a data path from the "flag" extra. When the flag is 0, getSomeDayStepsRecord
 * from HealthConnectActivity supplies a provider whose totals and hourly pairs fill the shared
 * fields, and a second query adds the official daily total to the note. Any other flag builds a
 * Google Fit client, and VerifyDataTask sums the same fields from step deltas on a background
 * thread. Both paths end in sethistorydatalist. It scores records with CheatDetector, stores the
 * risk counts that updateNoteText reads, and draws every section. The totals must therefore be set
 * before sethistorydatalist runs.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.app.HealthConnectActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.CheatDetector;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DataByHour;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ImgHandler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.SourceCatalog;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.mappingTable;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Walkinginfodetailid;
import com.galvotec.walkiiapp.data.StepCalculateHealthConnect;
import com.galvotec.walkiiapp.data.StepCalculateProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MissionRecordDetailActivity extends HealthConnectActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Risk levels compared against CheatDetector.RiskResult.level; the code treats any level
     * greater than CHEAT_NONE as risky, so the ordering 0 < 1 < 2 matters.
     */
    private static final int CHEAT_NONE    = 0;
    private static final int CHEAT_SUSPECT = 1;
    private static final int CHEAT_HIGH    = 2;
    /** 聯繫 LINE 客服功能開關 */
    private static final boolean SHOW_SEND_TO_CS  = false;
    /** LINE 官方帳號 ID，用於 oaMessage deep link */
    private static final String  LINE_OA_ID       = "@sample_oa";
    /**
     * Fallback page that sendToLineCs opens when the prefilled-message intent cannot be started.
     */
    private static final String  LINE_CS_URL      = "https://line.me/R/ti/p/%40sample_oa";

    /**
     * Captured once in findview; resizeView scales every row position from a 720x1280 design grid
     * to these pixel sizes.
     */
    private int screen_w, screen_h;

    private Date                 data_date;
    private TextView             index;
    private BarChart             barchat;
    private FrameLayout          frame;
    private ListView             lv;
    private TextView             tvHeadline;  // 大字步數
    private LinearLayout         legendContainer;
    private LinearLayout         sourceCards;
    TextView                     info;
    private TextView             vendorNoTv;
    private TextView             tvNoteManual; // ⚠ 含手動輸入提示（僅手動輸入步數 > 0 時顯示）
    /**
     * Headline total; set from provider.getSteps() on the Health Connect path, or accumulated with
     * += by VerifyDataTask on the Google Fit path, which relies on starting from 0.
     */
    private int                  totalSteps = 0;
    /**
     * Manual-entry steps; a value above 0 makes tvNoteManual visible in sethistorydatalist.
     */
    private int                  userInput = 0;
    /**
     * Steps from bug-listed sources; on the Google Fit path these are kept out of totalSteps.
     */
    private int                  ErrSource = 0;
    /**
     * Steps from the sync app; on the Google Fit path these are added to totalSteps but not to the
     * hourly buckets.
     */
    private int                  syncapp=0;
    private TextView             hcValueTv;
    /**
     * Hourly buckets passed to CheatDetector.detectHourlyCheat; each path calls initSetting before
     * refilling so earlier values do not carry over.
     */
    private DataByHour           dataByHour = new DataByHour();
    /**
     * Written by sethistorydatalist from the per-record risk map and read by updateNoteText and
     * riskSummaryText.
     */
    private int                lastMaxRiskIndex = 0;
    private int                  lastSuspectCount = 0;
    private int                  lastHighCount    = 0;
    private long lastHcOfficialTotal = -2L; // -2 = 尚未查詢；>= 0 時顯示差值

    // Google Fit 用 client
    private GoogleApiClient mClient;
    /**
     * Never reassigned in this class, so VerifyDataTask always receives -1 from getDeviceData.
     */
    private int current_day = -1;

    /**
     * Assigned and hidden by setupRecordUploadButton; onUploadClick disables it during an upload
     * and re-enables it from a 30-second timer or from the upload reply.
     */
    Button btnuplaod;
    private TextView walkiiId;
    private static final String TAG_RECUPLOAD = "RecordUpload";

    /** 紅字顯示的資料來源 */
    private static final String[] RED_MARK_SOURCES = new String[]{
            "com.kairosvector.pikiewalker"};
    /**
     * Applied to legend names, card text, chart stack colors and row source labels for sources
     * matched by isRedMarkSource.
     */
    private static final int RED_MARK_COLOR = android.graphics.Color.rgb(220, 40, 40);

    /** 是否列入最高來源比較（手動輸入與錯誤來源不列入）。 */
    private boolean isScoringSource(String source) {
        // A null source counts as scoring. "user input" in any case and bug-listed sources do not,
        // so manual and error steps can never win the highest-source highlight.
        return source == null
                || (!"user input".equalsIgnoreCase(source)
                && !ParaData.isBugList(source));
    }

    /**
     * Filled by VerifyDataTask on its worker thread, then handed to sethistorydatalist on the UI
     * thread.
     */
    ArrayList<Walkinginfodetail> data = null;
    /**
     * Parses the "date" extra, so the sender must serialise the Date in this same pattern or
     * fromJson fails.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findview must run before init and Actionbar because both write to views that findview
        // looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_recroddetail_activity);
        getSupportActionBar().hide();
        findview();
        Actionbar();
        init();
        setupRecordUploadButton();

    }

    /**
     * Caches the screen size for resizeView and looks up all views; several of them are
     * null-checked later (legendContainer, sourceCards, tvHeadline, tvNoteManual).
     */
    private void findview(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_w = dm.widthPixels;
        screen_h = dm.heightPixels;

        index = (TextView) findViewById(R.id.index);
        barchat = (BarChart) findViewById(R.id.barchat);
        frame = (FrameLayout) findViewById(R.id.content_frame);

        RelativeLayout rlbg = (RelativeLayout)findViewById(R.id.rlbg);
        rlbg.setBackgroundColor(Color.WHITE);

        lv = (ListView) findViewById(R.id.listView);

        info = (TextView)findViewById(R.id.detailinfo);
        walkiiId = (TextView) findViewById(R.id.walkii_id);
        legendContainer = (LinearLayout) findViewById(R.id.legend_container);
        sourceCards = (LinearLayout) findViewById(R.id.source_cards);
        vendorNoTv = (TextView)findViewById(R.id.vendor_no);
        tvHeadline = (TextView)findViewById(R.id.tv_headline);
        tvNoteManual = (TextView)findViewById(R.id.tv_note_manual);
    }
    private void init(){

        // Requires extras carrying a "date" string; getExtras() returns null when the intent has
        // no extras, and the call chain would then throw.
        final    String s =  getIntent().getExtras().getString("date");
        data_date = gson.fromJson(s,Date.class);
        final  SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        index.setText(sdf.format(data_date));

        // 顯示 Walkii 編號
        walkiiId.setText(getString(R.string.hc_walkii_id_prefix) + getHost().getSerialNo());

        // 顯示供應商代碼
        Vendor v = ParamaterHandler.getVendorInfo(MissionRecordDetailActivity.this);
        // The vendor label is hidden when no vendor info is stored.
        if (v != null) {
            vendorNoTv.setText("V(" + v.getVendorNo() + ")");
            vendorNoTv.setVisibility(View.VISIBLE);
        } else {
            vendorNoTv.setVisibility(View.GONE);
        }

        // Flag 0 or absent selects the Health Connect path; any other value selects Google Fit,
        // matching the title chosen in Actionbar.
        if(getIntent().getIntExtra("flag",0)==0){
            getSomeDayStepsRecord(data_date, provider -> {
                // The order matters here: the hourly buckets and totals must be filled before
                // sethistorydatalist. That method runs the hourly check on dataByHour, shows
                // totalSteps in the headline and reads userInput for the manual-entry note.
                dataByHour.initSetting();
                provider.getDataByHour().forEach(pair ->
                        dataByHour.settingData(pair.getFirst(), pair.getSecond()));
                totalSteps = provider.getSteps();
                syncapp    = provider.getSyncAppSteps();
                userInput  = provider.getUserInputSteps();
                ErrSource  = provider.getErrSourceSteps();
                logDetailSources(provider);
                sethistorydatalist(provider.getWalkingInfoDetailList());
                // 查詢 HC 官方日總步數
                getHcOfficialDailyTotal(data_date, officialSteps -> {
                    lastHcOfficialTotal = officialSteps;
                    updateNoteText();
                    return null;
                });
                return null;
            });
        } else {
            // Google Fit 流程
            getDeviceData();
        }
    }
    private void Actionbar() {

        ((Button) findViewById(R.id.btn_back)).setOnClickListener(
                (view) -> finish()
        );

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        // Uses the same flag test as init, so the title always matches the data path taken.
        if (getIntent().getIntExtra("flag", 0) == 0) {
            tvTitle.setText(R.string.title_health_connect_check);
        } else {
            tvTitle.setText(R.string.title_googlefitcheck);
        }
    }

    private Account getHost(){
        return UserDataHandler.getAccountData(this);
    }

    /** note 文字尾段：風險摘要 */
    private String riskSummaryText() {
        // Example: 3 suspect-or-high records, 1 of them high, max index 70 gives "⚠ D 3 筆（HR 1 筆）|
        // HRI： 70 / 100".
        return "\n⚠ D " + lastSuspectCount + " 筆（HR " + lastHighCount + " 筆）| HRI： " + lastMaxRiskIndex + " / 100";
    }

    /** 將資料來源轉換為使用者友善名稱 */
    private String friendlyName(String pkg) {
        return SourceCatalog.displayFromRaw(this, pkg);
    }

    /** 是否屬於需紅字標示的來源（錯誤來源清單，或比對原始名稱/分組鍵，不分大小寫） */
    private boolean isRedMarkSource(String raw) {
        // Three checks in turn: the bug list, an exact case-insensitive match on the raw name, or
        // the same canonical key as a listed source, so variants that SourceCatalog maps to one
        // key are all marked.
        if (raw == null) return false;
        if (ParaData.isBugList(raw)) return true;
        String key = sourceKey(raw);
        for (String s : RED_MARK_SOURCES) {
            if (s.equalsIgnoreCase(raw) || sourceKey(s).equals(key)) return true;
        }
        return false;
    }

    /**
     * 記錄「明細頁」所使用的步數彙整結果，並逐來源列出明細。
     */
    private void logDetailSources(StepCalculateProvider provider) {
        String tag = "DDW";
        Log.d(tag, "##### 明細頁 日期=" + data_date + " | 資料類型=" + provider.getClass().getSimpleName()
                + " | 採用步數 getSteps()=" + provider.getSteps()
                + " | syncapp=" + provider.getSyncAppSteps()
                + " | userInput=" + provider.getUserInputSteps()
                + " | Err=" + provider.getErrSourceSteps());

        if (provider instanceof StepCalculateHealthConnect) {
            ((StepCalculateHealthConnect) provider).debugDumpSources(tag);
        } else {
            Log.d(tag, "非 HC 資料（Local Recording）：HC 讀取失敗，或本機步數較大而取代 HC");
        }

        // 明細列表來源彙總（筆數、步數合計）
        java.util.Map<String, int[]> srcMap = new java.util.LinkedHashMap<>();
        for (Walkinginfodetail w : provider.getWalkingInfoDetailList()) {
            if (w == null) continue;
            String src = w.source == null ? "null" : w.source;
            int[] acc = srcMap.get(src);
            if (acc == null) { acc = new int[]{0, 0}; srcMap.put(src, acc); }
            acc[0]++;
            acc[1] += w.steps;
        }
        Log.d(tag, "----- 明細列表（畫面顯示）來源 " + srcMap.size() + " 個 -----");
        for (java.util.Map.Entry<String, int[]> en : srcMap.entrySet()) {
            Log.d(tag, "來源=" + en.getKey() + " | 顯示名=" + friendlyName(en.getKey())
                    + " | 分組鍵=" + sourceKey(en.getKey()) + " | 筆數=" + en.getValue()[0]
                    + " | 步數合計=" + en.getValue()[1]);
        }
    }

    /** 來源比對鍵（複用 SourceCatalog）。 */
    private String sourceKey(String raw) {
        return SourceCatalog.canonicalKey(raw);
    }

    private void updateNoteText() {
        // Example: official total 8200 and totalSteps 8000 append "ΔH: 200"; the delta is negative
        // when the app's total is higher. While lastHcOfficialTotal is still -2 nothing is
        // appended.
        StringBuilder sb = new StringBuilder(getString(R.string.hc_note_higher_used));
        if (lastHcOfficialTotal >= 0) {
            long delta = lastHcOfficialTotal - totalSteps;
            sb.append("　·　ΔH: ").append(delta);
        }
        // With any suspect record the risk suffix is added. The text is red when the highest index
        // is 65 or more, otherwise orange; with no suspects it falls back to plain gray.
        if (lastSuspectCount > 0) {
            info.setText(sb.toString() + riskSummaryText());
            boolean hasHighII = (lastMaxRiskIndex >= 65);
            info.setTextColor(hasHighII ? Color.rgb(200, 40, 40) : Color.rgb(200, 100, 0));
        } else {
            info.setText(sb.toString());
            info.setTextColor(Color.rgb(0x88, 0x88, 0x88)); // 正常灰色
        }
    }

    // ── 記錄上傳 ────────────────────────────────────────────────────

    /** 取得 layout 裡的「記錄上傳」按鈕並隱藏；無對應按鈕時安全略過 */
    private void setupRecordUploadButton() {
        Button uplaod = (Button) findViewById(R.id.uplaod);
        btnuplaod = uplaod;
        // findViewById returns null when the current layout has no view with this id, and the
        // method then leaves the field null.
        if (btnuplaod == null) return;
        btnuplaod.setVisibility(android.view.View.GONE);
    }

    /** 上傳頂部截圖後，把參數送往 LINE 客服。 */
    private void onUploadClick(android.view.View v) {
        Bitmap shot = captureTopArea();
        if (shot == null) {
            Log.d(TAG_RECUPLOAD, "capture failed");
            return;
        }
        // Disabling first and re-enabling after 30 s stops repeated taps from starting parallel
        // uploads, even if no reply ever arrives.
        btnuplaod.setEnabled(false);
        btnuplaod.postDelayed(() -> btnuplaod.setEnabled(true), 30_000);
        ImgHandler.API_upLoadImage(MissionRecordDetailActivity.this, shot, new Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                btnuplaod.setEnabled(true);
                String imageUrl = msg.getData().getString("response");
                // The reply's "response" string is treated as failed when absent or equal to the
                // literal text "null"; only a real URL goes on to logRecordParams.
                if (imageUrl == null || "null".equals(imageUrl)) {
                    Log.d(TAG_RECUPLOAD, "imgur upload failed");
                    return;
                }
                logRecordParams(imageUrl);
            }
        });
    }

    /** 把頂部 actionbar 和 info 區塊合成一張圖，高度截到 detailinfo 下緣。 */
    private Bitmap captureTopArea() {
        View actionbar  = findViewById(R.id.actionbar);
        View topView    = findViewById(R.id.info);
        // Returns null before layout has run, when widths are still 0, which onUploadClick reports
        // as a capture failure.
        if (actionbar == null || topView == null || info == null || topView.getWidth() == 0) return null;

        int margin = dp(8);
        // Crops the info area just below the detail text: with info bottom 400 px and dp(8) = 24
        // px, topH = min(424, topView height).
        int topH   = Math.min(info.getBottom() + margin, topView.getHeight());
        int w      = topView.getWidth();
        int h      = actionbar.getHeight() + topH;

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        actionbar.draw(canvas);
        // Shifting the canvas down by the action bar height draws topView under it, and the clip
        // cuts off everything past topH.
        canvas.translate(0, actionbar.getHeight());
        canvas.clipRect(0, 0, w, topH);
        topView.draw(canvas);
        return bmp;
    }

    /** 把 4 個參數 log 出來後送往 LINE 客服。 */
    private void logRecordParams(String imageUrl) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = fmt.format(data_date);
        String walkiiId = String.valueOf(getHost().getSerialNo());
        Vendor v = ParamaterHandler.getVendorInfo(MissionRecordDetailActivity.this);
        // Falls back to vendor number 0 when no vendor info is stored.
        int vendorNo = v != null ? v.getVendorNo() : 0;
        Log.d(TAG_RECUPLOAD, "imageUrl = " + imageUrl);
        Log.d(TAG_RECUPLOAD, "date     = " + date);
        Log.d(TAG_RECUPLOAD, "walkiiId = " + walkiiId);
        Log.d(TAG_RECUPLOAD, "vendorNo = " + vendorNo);
        sendToLineCs(imageUrl, walkiiId, vendorNo);
    }

    /** 透過 LINE oaMessage deep link 把參數直接填進訊息輸入框，使用者確認後再送出。 */
    private void sendToLineCs(String imageUrl, String walkiiId, int vendorNo) {
        String message = "數據：" + imageUrl
                + "\nwalkii id：" + walkiiId
                + "\nv：" + vendorNo;
        try {
            // The whole message is URI-encoded after "?" so line breaks and non-ASCII text survive
            // as the prefilled text.
            String oaUrl = "https://line.me/R/oaMessage/"
                    + android.net.Uri.encode(LINE_OA_ID) + "/?"
                    + android.net.Uri.encode(message);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(oaUrl));
            startActivity(intent);
        } catch (Exception ex) {
            Log.d(TAG_RECUPLOAD, "oaMessage failed, fallback to CS link: " + ex);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LINE_CS_URL)));
            } catch (Exception e2) {
                // silent
            }
        }
    }

    private int dp(int v) {
        // Example: density 2.75 gives dp(8) = round(22.0) = 22 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * 來源圖例 + 來源步數卡片（每列 3 張）
     * sources：依顯示順序的來源分組鍵
     * colors ：與 sources 對應的顏色
     * recordList：當日全部明細
     */
    private void renderSourceUi(List<String> sources, List<Integer> colors, ArrayList<Walkinginfodetail> recordList) {
        // Rebuilds both containers from scratch each call, so earlier legend rows and cards are
        // removed first.
        if (legendContainer == null || sourceCards == null) return;
        legendContainer.removeAllViews();
        sourceCards.removeAllViews();

        // Pre-seeded in sources order with 0, so every charted source gets a card even without
        // steps. Records whose canonical key is not in sources are summed after them but get no
        // card.
        Map<String, Integer> sourceTotals = new LinkedHashMap<>();
        for (String s : sources) {
            sourceTotals.put(s, 0);
        }
        if (recordList != null) {
            for (Walkinginfodetail w : recordList) {
                if (w == null) continue;
                String key = sourceKey(w.source);
                Integer prev = sourceTotals.get(key);
                sourceTotals.put(key, (prev == null ? 0 : prev) + w.steps);
            }
        }

        // 圖例
        for (int i = 0; i < sources.size(); i++) {
            // Colors normally has one entry per source; the modulo and the gray fallback keep
            // indexing safe if the lists differ in size.
            int color = colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size());
            boolean red = isRedMarkSource(sources.get(i));
            LinearLayout legendRow = new LinearLayout(this);
            legendRow.setOrientation(LinearLayout.HORIZONTAL);
            legendRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(4);
            legendRow.setLayoutParams(lp);
            TextView dot = new TextView(this);
            dot.setText("●");
            dot.setTextColor(color);
            dot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            TextView name = new TextView(this);
            name.setText(" " + friendlyName(sources.get(i)));
            name.setTextColor(red ? RED_MARK_COLOR : Color.rgb(51, 51, 51));
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            legendRow.addView(dot);
            legendRow.addView(name);
            legendContainer.addView(legendRow);
        }

        if (tvHeadline != null) {
            // The headline shows totalSteps from the data path, not the sum of the cards, so it
            // can differ from the cards when error or manual sources are present.
            tvHeadline.setText(String.format(Locale.US, "%,d", totalSteps));
        }

        // 列入比較的來源中最高步數
        int maxSteps = 0;
        for (Map.Entry<String, Integer> en : sourceTotals.entrySet()) {
            if (!isScoringSource(en.getKey())) continue;
            Integer value = en.getValue();
            if (value != null && value > maxSteps) maxSteps = value;
        }

        List<View> cards = new ArrayList<>();
        for (String s : sources) {
            int steps = sourceTotals.get(s) == null ? 0 : sourceTotals.get(s);
            boolean highlight = steps == maxSteps && maxSteps > 0 && isScoringSource(s);
            cards.add(makeCard(friendlyName(s), String.format(Locale.US, "%,d", steps), highlight,
                    isRedMarkSource(s)));
        }

        LinearLayout row = null;
        for (int i = 0; i < cards.size(); i++) {
            // Three cards per row. Example: 5 cards give a full first row, and the second row
            // holds 2 cards, so rem = 2 and one spacer is added.
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(8);
                row.setLayoutParams(lp);
                sourceCards.addView(row);
            }
            row.addView(cards.get(i));
        }
        // 最後一列補空位，讓卡片寬度一致
        if (row != null) {
            int rem = cards.size() % 3;
            if (rem != 0) {
                for (int i = rem; i < 3; i++) {
                    row.addView(makeCardSpacer());
                }
            }
        }
    }

    private View makeCard(String title, String value, boolean highlight) {
        // Shorthand for a card without red marking.
        return makeCard(title, value, highlight, false);
    }

    private View makeCard(String title, String value, boolean highlight, boolean redMark) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(240, 240, 238));
        bg.setCornerRadius(dp(12));
        card.setBackground(bg);
        card.setPadding(dp(4), dp(9), dp(4), dp(9));
        // Width 0 with weight 1 splits each row evenly among its three slots, which is why short
        // rows need spacers.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = dp(4);
        lp.rightMargin = dp(4);
        card.setLayoutParams(lp);

        int color = highlight ? getResources().getColor(R.color.colorPrimary) : Color.rgb(17, 17, 17);
        // Red marking overrides the highlight color, so a marked source never shows as the
        // highlighted top source.
        if (redMark) color = RED_MARK_COLOR;

        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextColor(color);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setMaxLines(1);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);

        TextView tvValue = new TextView(this);
        tvValue.setText(value);
        tvValue.setTextColor(color);
        tvValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        tvValue.setGravity(Gravity.CENTER);

        card.addView(tvTitle);
        card.addView(tvValue);
        return card;
    }

    private View makeCardSpacer() {
        View spacer = new View(this);
        // Same weight and margins as a card but 1 px tall and with no background, so it only fills
        // an empty slot.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1f);
        lp.leftMargin = dp(4);
        lp.rightMargin = dp(4);
        spacer.setLayoutParams(lp);
        return spacer;
    }

    /**
     * Reads Google Fit history for data_date on a worker thread, writes the shared totals and data
     * from that thread, then hands the view work to the UI thread.
     */
    private class VerifyDataTask extends AsyncTask<Void, Void, Void> {
        private int current_day = -1;
        public void setCurrentDay(int currentDay) {
            this.current_day = currentDay;
        }


            @Override
            protected Void doInBackground(Void... voids) {

                Date dsp = data_date;
// 查詢日期起迄：當日 00:00:00 至 23:59:59
                Calendar calFrom = new GregorianCalendar();
                calFrom.setTime(dsp);
                calFrom.add(Calendar.DATE, 0);

                Calendar calTo = new GregorianCalendar();
                calTo.setTime(dsp);
                calTo.add(Calendar.DATE,0);

                // Sets the range to the local calendar day, 00:00:00 to 23:59:59.
                calFrom.set(Calendar.HOUR_OF_DAY, 0);
                calFrom.set(Calendar.MINUTE, 0);
                calFrom.set(Calendar.SECOND, 0);
                long startTime = calFrom.getTimeInMillis();
                calTo.set(Calendar.HOUR_OF_DAY, 23);
                calTo.set(Calendar.MINUTE, 59);
                calTo.set(Calendar.SECOND, 59);
                long endTime = calTo.getTimeInMillis();


                // Resets the hourly buckets before this read adds to them.
                dataByHour.initSetting();


                DataReadRequest readRequest = new DataReadRequest.Builder()
                        .read(DataType.TYPE_STEP_COUNT_DELTA)
                        .read(DataType.TYPE_DISTANCE_DELTA)
                        .read(DataType.TYPE_CALORIES_EXPENDED)
                        .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                        .build();

                // await blocks for up to one minute, which is why this runs in doInBackground
                // rather than on the UI thread.
                DataReadResult dataReadResult = Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);

                DataSet stepData = dataReadResult.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);

                data = new ArrayList<>();
                for (DataPoint dp : stepData.getDataPoints()
                ) {
                    for (Field dataset : dp.getDataType().getFields()) {
                        int steps = dp.getValue(dataset).asInt();
                        Date getdate;

                        // Points from streams whose name contains "user_input" only add to
                        // userInput and never become list rows.
                        if (!dp.getOriginalDataSource().getStreamName().contains("user_input")) {  //過濾掉user input的步數

                            getdate = new Date();
                            getdate.setTime(dp.getStartTime(TimeUnit.MILLISECONDS));

                            Walkinginfodetail temp = new Walkinginfodetail();
                            Walkinginfodetailid id = new Walkinginfodetailid();
                            id.accountSerialNo = getHost().getSerialNo();
                            id.startingTime = getdate;
                            temp.id = id;
                            temp.steps = steps;
                            temp.endingTime = getdate;
                            // Points without an app package are labelled "device".
                            if(dp.getOriginalDataSource().getAppPackageName() !=null)
                                temp.source = dp.getOriginalDataSource().getAppPackageName();
                            else
                                temp.source = "device";
                            data.add(temp);

                            // Routing by package: null goes to total and hourly; bug-listed goes
                            // only to ErrSource; the sync app goes to total and syncapp but not
                            // hourly; anything else goes to total and hourly. Example: 300 steps
                            // from a bug-listed app raise ErrSource by 300 and leave totalSteps
                            // unchanged.
                            if(dp.getOriginalDataSource().getAppPackageName() == null) {
                                totalSteps += steps;
                                dataByHour.settingData(getdate,steps);
                            }else if(ParaData.isBugList(dp.getOriginalDataSource().getAppPackageName())){
                                ErrSource=ErrSource+steps;

                            }else if(dp.getOriginalDataSource().getAppPackageName().equalsIgnoreCase("nl.appyhapps.healthsync")){
                                totalSteps+=steps;
                                syncapp+=steps;

                            }else {
                                totalSteps+=steps;
                                dataByHour.settingData(getdate,steps);
                            }

                        }else {
                            userInput+=steps;
                        }
                    }
                }
                // sethistorydatalist runs first and sets the note through updateNoteText; the
                // append then adds the raw Google Fit breakdown after it.
                runOnUiThread(() -> {
                    sethistorydatalist(data);
                    info.append("\nNormal data： "+totalSteps +"\nUser input： "+userInput+" / Err： "+ErrSource);
                });
                return null;
            }
    }

    /**
     * Central rendering step. riskMap is keyed by list index, which is why the row loop looks
     * results up with get(i).
     */
    private void sethistorydatalist(ArrayList<Walkinginfodetail> result){

        Map<Integer, CheatDetector.RiskResult> riskMap = CheatDetector.detectPerRecordRisk(result);
        CheatDetector.detectHourlyCheat(dataByHour.getList());
        int I = CheatDetector.getMaxRiskIndex(riskMap);
        // D counts suspect and high records, hr only high ones: levels [2, 1, 0, 2] give D = 3 and
        // hr = 2.
        int D = 0, hr = 0;
        for (CheatDetector.RiskResult r : riskMap.values()) {
            if (r.level == CHEAT_HIGH) hr++;
            if (r.level == CHEAT_HIGH || r.level == CHEAT_SUSPECT) D++;
        }
        lastMaxRiskIndex = I;
        lastSuspectCount = D;
        lastHighCount = hr;
        updateNoteText();

        if (tvNoteManual != null) {
            tvNoteManual.setVisibility(userInput > 0 ? View.VISIBLE : View.GONE);
        }

        ImageView separator;
        ImageView detailbg;
        TextView timeline;

        mappingTable mt = new mappingTable();

        // 最上方分隔線
        separator=new ImageView(this);
        // Top border of the first row at design y = 0.
        separator.setLayoutParams(resizeView(0,0,720,1));
        separator.setBackgroundColor(Color.rgb(220,220,220));
        frame.addView(separator);

        // Each record takes an 80-unit band on the 720x1280 grid. Its background starts at 1+i*80
        // with height 79, its separator sits at 80+i*80, and the step, badge, time and source
        // texts are offset inside the band. For i = 2 the band spans 161–239 and the separator is
        // at 240.
        for (int i = 0; i < result.size(); i++) {
            // ── 取得這筆記錄的風險結果 ──
            CheatDetector.RiskResult riskResult = riskMap.get(i);
            int level = riskResult != null ? riskResult.level : CHEAT_NONE;

            // ── 決定顯示顏色 ──
            int textColor;
            int bgColor;
            switch (level) {
                case CHEAT_HIGH:
                    textColor = Color.rgb(200, 40, 40);   // 紅
                    bgColor   = Color.rgb(255, 235, 235); // 淡紅背景
                    break;
                case CHEAT_SUSPECT:
                    textColor = Color.rgb(200, 100, 0);  // 橘
                    bgColor   = Color.rgb(255, 245, 220); // 淡橘背景
                    break;
                default:
                    // No-risk rows use mappingTable's main color and get no background view.
                    textColor = mt.main_color;
                    bgColor   = 0;
                    break;
            }

            // 背景（有風險才顯示）
            if (level > CHEAT_NONE) {
                detailbg = new ImageView(this);
                detailbg.setLayoutParams(resizeView(0, 1 + (i * 80), 720, 79));
                detailbg.setBackgroundColor(bgColor);
                frame.addView(detailbg);
            }

            // 分隔線
            separator=new ImageView(this);
            separator.setLayoutParams(resizeView(0, 80+(i*80),720,1));
            separator.setBackgroundColor(Color.rgb(220,220,220));
            frame.addView(separator);

            // 步數文字
            TextView step = new TextView(this);
            step.setLayoutParams(resizeView(35, 25 + (i * 80), 600, 80));
            step.setText(result.get(i).steps + "");
            step.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
            step.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
            step.setTextColor(textColor);
            frame.addView(step);

            // ── 在步數下方顯示評分 badge（有風險才顯示）──
            if (level > CHEAT_NONE && riskResult != null) {
                TextView badge = new TextView(this);
                badge.setLayoutParams(resizeView(35, 48 + (i * 80), 500, 30));
                String prefix = (level == CHEAT_HIGH) ? "⚠ HR" : "△ D";
                // An empty reason adds no brackets. Example: high level, index 82, reason "r"
                // gives "⚠ HR 82（r）".
                String reason = riskResult.reason.isEmpty() ? "" : "（" + riskResult.reason + "）";
                badge.setText(prefix + " " + riskResult.riskIndex + reason);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                badge.setTextColor(level == CHEAT_HIGH
                        ? Color.rgb(200, 40, 40)
                        : Color.rgb(200, 100, 0));
                frame.addView(badge);
            }

            // 時分秒
            timeline =  new TextView(this);
            timeline.setLayoutParams(resizeView(0,20+(i*80),700,80));

            // The time shown is the record's endingTime, formatted by GMTTransfer.
            String text = new GMTTransfer().showDate("HH:mm:ss",result.get(i).endingTime);

            timeline.setText(text);
            timeline.setGravity(Gravity.RIGHT);
            timeline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            timeline.setTextColor(Color.BLACK);
            frame.addView(timeline);

            // 軟體來源
            timeline =  new TextView(this);
            timeline.setLayoutParams(resizeView(250,45+(i*80),450,70));
            timeline.setText(friendlyName(result.get(i).source));
            timeline.setGravity(Gravity.RIGHT);
            timeline.setSingleLine(true);
            timeline.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            timeline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            timeline.setTextColor(isRedMarkSource(result.get(i).source) ? RED_MARK_COLOR : Color.GRAY);
            frame.addView(timeline);

        }

        separator=new ImageView(this);
        // A white block 80 units tall placed one band below the last row's separator (at 320 for 3
        // records), so the frame extends that far below the last row.
        separator.setLayoutParams(resizeView(0, result.size()*80+80, 720, 80));
        separator.setBackgroundColor(android.graphics.Color.WHITE);
        frame.addView(separator);

        // ── 每小時依來源堆疊的 BarChart ──
        List<String> mainSrc = new ArrayList<>();
        // mainSrc is filled as an output parameter; its order matches the stack index of every bar
        // entry, and labels and colors follow that order.
        List<BarEntry> entries = buildSourceStackedBarEntries(result, mainSrc);
        BarDataSet barDataSet = new BarDataSet(entries, "步數來源");
        barDataSet.setDrawValues(false);
        barDataSet.setValueFormatter(new HideZeroValueFormatter());
        String[] labels = new String[mainSrc.size()];
        for (int si = 0; si < mainSrc.size(); si++) {
            labels[si] = friendlyName(mainSrc.get(si));
        }
        barDataSet.setStackLabels(labels);
        List<Integer> colors = buildSourceColors(mainSrc.size());
        for (int si = 0; si < mainSrc.size() && si < colors.size(); si++) {
            // The same color list goes to renderSourceUi, so legend dots match their stack colors,
            // including red-marked ones.
            if (isRedMarkSource(mainSrc.get(si))) colors.set(si, RED_MARK_COLOR);
        }
        barDataSet.setColors(colors);
        renderSourceUi(mainSrc, colors, result);

        BarData barData = new BarData(barDataSet);
        barchat.setData(barData);
        barData.setBarWidth(0.5f);
        XAxis xAxis = barchat.getXAxis() ;
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.LTGRAY);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setGranularity(1f);
        xAxis.setAxisMinimum(0.0f);

        YAxis leftAxis = barchat.getAxisLeft();
        // Same object as leftAxis; the left axis is hidden and the right axis alone shows the
        // scale and dashed grid.
        YAxis setMinmum = barchat.getAxisLeft();
        setMinmum.setEnabled(false);
        YAxis rightAxis = barchat.getAxisRight();
        leftAxis.setAxisMinimum(0f) ;
        rightAxis.setAxisMinimum(0f);
        rightAxis.setEnabled(true);
        // 右側軸繪製水平虛線網格
        rightAxis.setDrawAxisLine(false);
        rightAxis.setGridDashedLine(new DashPathEffect(new float[]{10f, 10f}, 0));
        rightAxis.setGridColor(Color.LTGRAY);
        rightAxis.setTextColor(Color.GRAY);
        rightAxis.setLabelCount(4, true);

        barchat.setDrawGridBackground(false);
        barchat.getDescription().setEnabled(false);
        barchat.getLegend().setEnabled(false);
        barchat.setTouchEnabled(false);

        // 自家 renderer：每根 bar 上方畫該小時總步數（旋轉 -90°）
        TopTotalBarRenderer rr = new TopTotalBarRenderer(barchat);
        barchat.setRenderer(rr);
        rr.initBuffers();
        // Extra top room so the rotated totals above the tallest bar are not cut off.
        barchat.setExtraTopOffset(32f);  // 預留頂空給數字不被截

        barchat.invalidate();
    }

    /** 將逐筆資料依結束時間所屬「時」與來源彙總，回傳 24 根堆疊 bar。 */
    private List<BarEntry> buildSourceStackedBarEntries(ArrayList<Walkinginfodetail> data, List<String> orderedSources) {
        // Sums steps by canonical source key and by the hour of endingTime in the default time
        // zone; records without an end time are skipped. With no records a single "unknown" source
        // of zeros still yields 24 empty bars. Example: 120 steps from source A ending at 14:30
        // add to A[14], drawn at x = 15 since hours 0–23 map to x 1–24.
        Map<String, int[]> sourceHourMap = new LinkedHashMap<>();
        if (data != null) {
            for (Walkinginfodetail detail : data) {
                if (detail == null || detail.endingTime == null) continue;
                String source = sourceKey(detail.source);
                if (!sourceHourMap.containsKey(source)) {
                    sourceHourMap.put(source, new int[24]);
                }
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(detail.endingTime);
                int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
                sourceHourMap.get(source)[hour] += detail.steps;
            }
        }
        if (sourceHourMap.isEmpty()) {
            sourceHourMap.put("unknown", new int[24]);
        }
        orderedSources.addAll(sourceHourMap.keySet());
        List<BarEntry> entries = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            float[] values = new float[orderedSources.size()];
            for (int i = 0; i < orderedSources.size(); i++) {
                String source = orderedSources.get(i);
                values[i] = sourceHourMap.get(source)[h];
            }
            entries.add(new BarEntry(h + 1, values));
        }
        return entries;
    }

    private String normalizeSource(String source) {
        // Null or blank input gives "unknown", otherwise the trimmed text: "  abc " gives "abc".
        if (source == null) return "unknown";
        String s = source.trim();
        return s.length() == 0 ? "unknown" : s;
    }

    /** 以主色相衍生配色。 */
    private List<Integer> buildSourceColors(int size) {
        // Keeps the primary color's hue and steps saturation down by 0.05 and value down by 0.13
        // per index, repeating every 5 sources. Example: index 2 gives value 0.69, and index 4
        // would give 0.43, which is clamped to 0.45.
        int base = getResources().getColor(R.color.colorPrimary);
        float[] hsv = new float[3];
        Color.colorToHSV(base, hsv);
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            float newHue = hsv[0];
            float newSat = Math.max(0.35f, hsv[1] - (i % 5) * 0.05f);
            float newVal = Math.max(0.45f, 0.95f - (i % 5) * 0.13f);
            float[] col = new float[]{newHue, newSat, newVal};
            colors.add(Color.HSVToColor(col));
        }
        return colors;
    }

    /** 忽略 0 值的圖表顯示標籤。 */
    private class HideZeroValueFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Zero becomes an empty label; other values are truncated, so 123.9 shows as "123".
            if (value == 0f) {
                return "";
            }
            return String.valueOf((int) value);
        }
    }

    /** 每根 bar 上方畫該 bar 的總步數。 */
    private static class TopTotalBarRenderer extends BarChartRenderer {
        /**
         * Draws one label per bar with its full stacked total instead of per-segment values.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TopTotalBarRenderer(BarChart chart) {
            super(chart, chart.getAnimator(), chart.getViewPortHandler());
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(Utils.convertDpToPixel(9f));
            paint.setTextAlign(Paint.Align.LEFT);
        }

        @Override
        public void drawValues(Canvas c) {
            BarData barData = mChart.getBarData();
            if (barData == null) return;
            float pad = Utils.convertDpToPixel(3f);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // -(ascent+descent)/2 centers the glyphs on the anchor line: ascent -20 and descent 5
            // give 7.5. After the -90° rotation this shift is horizontal, centering the text over
            // the bar.
            float baseOffset = -(fm.ascent + fm.descent) / 2f;
            for (IBarDataSet dataSet : barData.getDataSets()) {
                Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
                for (int i = 0; i < dataSet.getEntryCount(); i++) {
                    BarEntry e = dataSet.getEntryForIndex(i);
                    if (e == null) continue;
                    // For a stacked BarEntry the library's getY() is the sum of all stack values,
                    // i.e. the hour's total steps.
                    float totalSteps = e.getY();
                    // Empty hours and bars outside the visible x range are skipped.
                    if (totalSteps <= 0f) continue;
                    float[] pt = new float[]{e.getX(), totalSteps};
                    trans.pointValuesToPixel(pt);
                    if (!mViewPortHandler.isInBoundsX(pt[0])) continue;
                    float cx = pt[0];
                    float ty = pt[1] - pad;
                    // 數字以 bar 頂端為中心旋轉 -90° 繪製
                    String label = String.valueOf(Math.round(totalSteps));
                    // save/restore keeps each rotation local to one label, so later drawing is not
                    // rotated.
                    c.save();
                    c.rotate(-90f, cx, ty);
                    c.drawText(label, cx, ty + baseOffset, paint);
                    c.restore();
                }
            }
        }
    }

    /**
     * Runs only when the last signed-in Google account already holds all three read permissions;
     * otherwise nothing is loaded and the page stays empty. connect() is asynchronous, and the
     * task is started right after it is requested.
     */
    private void getDeviceData() {

        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA,FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA,FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED,FitnessOptions.ACCESS_READ)
                .build();
        GoogleSignInAccount accountHC = GoogleSignIn.getLastSignedInAccount(MissionRecordDetailActivity.this);

        if (GoogleSignIn.hasPermissions(accountHC, fitnessOptions)) {
            mClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.CONFIG_API)
                    .addScope(Fitness.SCOPE_ACTIVITY_READ)
                    .addScope(Fitness.SCOPE_LOCATION_READ)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .useDefaultAccount()
                    .build();
            mClient.connect();
            VerifyDataTask task = new VerifyDataTask();
            task.setCurrentDay(current_day);
            task.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the Google Fit client built by getDeviceData; it stays null on the Health
        // Connect path.
        if (mClient != null) {
            mClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 matches the resolution flow started in onConnectionFailed; only a
        // successful result retries the connection.
        if (requestCode == 1 && resultCode == RESULT_OK && mClient != null) {
            mClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }
    @Override
    public void onConnectionSuspended(int i) {

    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures without a resolution are left unhandled, and no data loads.
        if (connectionResult.hasResolution()) {
            try {
                // Request code 1 starts the resolution flow; the client reconnects once it succeeds.
                connectionResult.startResolutionForResult(this, 1);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    private ViewGroup.LayoutParams resizeView(int x, int y,int rate_w,int rate_h){

        FrameLayout.LayoutParams detaillayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Converts design units to pixels with separate ratios per axis. Example on 1080x1920:
        // ratios 1.5, so (35, 105, 600, 80) becomes left 52, top 157, width 900, height 120, with
        // the int cast truncating.
        double hr = screen_w / 720.0;
        double vr = screen_h / 1280.0;

        detaillayout.leftMargin =  (int) (x * hr);
        detaillayout.topMargin =  (int) (y * vr);
        detaillayout.width = (int) (rate_w * hr);
        detaillayout.height = (int) (rate_h * vr);

        return detaillayout;
    }

    /**
     * ListView adapter using the ViewHolder pattern: views inflated once are reused through their
     * tag. SetList must be called before the adapter is attached, since getCount reads data
     * directly. getItem returns the position, not the record.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList<Walkinginfodetail> data;
        private ArrayList<StepCalculate> steplist;
        public void SetList(ArrayList<Walkinginfodetail> data){
            this.data=data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            if (convertView != null) {
                vh = (ViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.list_record, parent, false);
                vh = new ViewHolder();
                vh.tvDate = (TextView) convertView.findViewById(R.id.date);
                vh.tvStep = (TextView) convertView.findViewById(R.id.step);
                vh.source = (TextView) convertView.findViewById(R.id.source);
                convertView.setTag(vh);
            }


            vh.tvStep.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/trade.ttf"));

            Walkinginfodetail record = data.get(position);
            vh.tvStep.setText(record.steps + "");
            // Shows the raw source string, unlike the frame rows, which use friendlyName.
            vh.source.setText(record.source);
            vh.tvDate.setText(new GMTTransfer().showDate("HH:mm:ss",record.endingTime));

            return convertView;
        }
        private class ViewHolder {
            public TextView tvDate;
            public TextView tvStep;
            public TextView source;
        }
    }

}
