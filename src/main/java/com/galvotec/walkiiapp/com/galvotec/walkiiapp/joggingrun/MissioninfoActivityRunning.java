/*
 * Runs the outdoor running screen: a full-screen Google map with a drawn position marker and route
 * line, a bottom stats panel, GPS-quality and air-quality chips, and run controls. Start, pause
 * and resume send PLAY or STOP intents to ExecuteService, and the screen then waits for local
 * "custom-event" broadcasts. Each broadcast carries elapsed seconds, meters and route points,
 * which feed updateUI and drawTrace. Separately, the screen's own location listener moves the
 * marker, keeps the camera following, grades the GPS chip and triggers a throttled background
 * air-quality request. applyState drives a small IDLE/RUNNING/PAUSED state machine, and to_result
 * packs the totals and route and hands them to the result screen.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.RunningInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.RunningInfoId;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 戶外跑步執行頁（Google Maps）。
 *
 * 版面：全螢幕 Google Maps + 底部面板（距離／時間／配速／時速）+ 控制鈕：
 *   離開｜開始/暫停｜鎖定｜回到現在位置；暫停時顯示結束／繼續。
 * 上方顯示 GPS 訊號晶片與空氣品質晶片。
 */
public class MissioninfoActivityRunning extends BaseActivity implements OnMapReadyCallback {

    // 軌跡顏色
    private static final String TEAL = "#22C6B8";

    /**
     * Request code shared by requestLocationPermission and onRequestPermissionsResult, so the
     * callback only reacts to this screen's own location request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;

    /** 超過此時間未收到定位即視為搜尋中 */
    private static final long GPS_STALE_MS = 15_000L;
    /** 手動拖地圖後，閒置多久自動跟隨回來 */
    private static final long FOLLOW_RESUME_MS = 8_000L;

    /**
     * IDLE exists only before the first start. Once running, the main button toggles RUNNING and
     * PAUSED, and the resume button also returns to RUNNING.
     */
    private enum RunState { IDLE, RUNNING, PAUSED }

    /** 即時空氣品質（Open-Meteo 公開 API）重新拉取間隔 */
    private static final long AQI_REFRESH_MS = 30L * 60_000L;
    /** Google Maps logcat tag */
    private static final String MAP_TAG = "WalkiiMap";

    // ===== 元件 =====
    private GoogleMap map;
    /**
     * panel's measured height sets the map's bottom padding in applyMapPadding, and root receives
     * the window-insets callback.
     */
    private View root, panel;
    private View aqiChip;
    private TextView tvAqiLevel;
    private View gpsChip;
    private ImageView gpsIcon;
    private TextView tvGpsLevel, tvDistance, tvTime, tvPace, tvSpeed;
    private ImageView btnClose, btnMain, btnLock, btnLocate;
    private LinearLayout lockGroup, locateGroup, runningGroup, pausedGroup;
    private ImageView btnEnd, btnResume;
    private View lockOverlay;
    private ImageView lockBadge;

    // ===== 地圖跟隨 =====
    private Marker myMarker;
    private Polyline tracePolyline;
    /**
     * Camera auto-follow flag. A user drag gesture clears it, and resumeFollow or recenter sets it
     * again. onNewLocation only animates the camera while it is true.
     */
    private boolean followMe = true;
    /**
     * Makes the first fix jump straight to zoom 17 without animation. Later fixes only pan, so a
     * zoom level the user chose is kept.
     */
    private boolean hasCenteredOnce = false;
    /**
     * Main-looper handler used for the GPS ticker, the follow-resume delay and handing air-quality
     * results back from the worker thread. onDestroy clears every callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 8 s after a drag gesture. Each new gesture removes and reposts it, so following
     * resumes 8 s after the last drag.
     */
    private final Runnable resumeFollow = () -> followMe = true;

    // ===== GPS 訊號晶片：定期重評 =====
    /** 最近一次定位的水平精度（公尺）；-1 表未知 */
    private float lastAccuracy = -1f;
    /** 最近一次收到定位 fix 的時間；0 表尚無 */
    private long lastFixAt = 0;
    /**
     * Re-grades the GPS chip every 5 s even when no fixes arrive, so a silent receiver turns the
     * chip to "searching" about 15–20 s after its last fix. onResume starts it and onPause stops
     * it.
     */
    private final Runnable gpsTicker = new Runnable() {
        @Override public void run() {
            updateGpsChip();
            handler.postDelayed(this, 5_000);
        }
    };

    // ===== AQI：低頻背景拉取（距上次 ≥ 30min 才打 API） =====
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * maybeFetchAqi sets this when a request starts. The UI-thread callback resets it to 0 on
     * failure, so the next fix can try again at once.
     */
    private long lastAqiFetchAt = 0;   // 上次拉取時間；0 表從未拉過
    /**
     * Only touched on the main thread. It blocks a second request while one is in flight, even
     * after the 30-minute window has passed.
     */
    private boolean aqiLoading = false;

    // ===== 狀態 =====
    private RunState state = RunState.IDLE;
    /**
     * While true, Dialog_leave returns at once, so both the close button and the back key are
     * ignored until the badge is long-pressed.
     */
    private boolean locked = false;
    /**
     * Raw meters parsed from the last broadcast. dist is its truncated int copy, which to_result
     * reports.
     */
    private double distance_sum;
    /**
     * Elapsed seconds as reported by the broadcast. This screen never counts time itself.
     */
    private int tsec = 0;        // 累積秒數
    private int dist = 0;        // 累積距離（公尺）
    /**
     * Starts as an explicit intent for ExecuteService. pauseRun replaces it with a fresh one, and
     * onDestroy reuses whichever instance is current to send STOP.
     */
    private Intent intent_Service;
    /**
     * Set only by checkGPS, from whether the GPS provider is enabled. startRun refuses to start
     * while it is false.
     */
    private boolean isGPS;
    /**
     * Newest position from any source. recenter uses it, and onMapReady replays it if a fix
     * arrived before the map was ready.
     */
    private LatLng lastLatLng;
    private android.location.LocationManager locationManager;

    // ===== 軌跡與資料 =====
    private ArrayList<LatLng> traceOfMe;
    /**
     * Deserialized from the "data" extra in init. to_result reads its mission number and forwards
     * the whole object to the result screen.
     */
    public MyMissionInfo myMissionInfo;
    /**
     * The date format set here applies to every Date field that to_result serializes.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    GMTTransfer gmt_tool = new GMTTransfer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.running_excution);

        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // findview must run before setupWindow and init, because both read the view fields it
        // assigns.
        findview();
        setupWindow();
        init();
    }

    private void findview() {
        root          = findViewById(R.id.run_root);
        panel         = findViewById(R.id.run_panel);
        aqiChip       = findViewById(R.id.run_aqi_chip);
        tvAqiLevel    = findViewById(R.id.run_aqi_level);
        gpsChip       = findViewById(R.id.run_gps_chip);
        gpsIcon       = findViewById(R.id.run_gps_icon);
        tvGpsLevel    = findViewById(R.id.run_gps_level);
        tvDistance    = findViewById(R.id.run_distance);
        tvTime        = findViewById(R.id.run_time);
        tvPace        = findViewById(R.id.run_pace);
        tvSpeed       = findViewById(R.id.run_speed);
        btnClose   = findViewById(R.id.run_btn_close);
        btnMain    = findViewById(R.id.run_btn_main);
        btnLock    = findViewById(R.id.run_btn_lock);
        btnLocate  = findViewById(R.id.run_btn_locate);
        lockGroup  = findViewById(R.id.run_lock_group);
        locateGroup = findViewById(R.id.run_locate_group);
        runningGroup = findViewById(R.id.run_running_group);
        pausedGroup  = findViewById(R.id.run_paused_group);
        btnEnd     = findViewById(R.id.run_btn_end);
        btnResume  = findViewById(R.id.run_btn_resume);
        lockOverlay = findViewById(R.id.run_lock_overlay);
        lockBadge   = findViewById(R.id.run_lock_badge);
    }

    /**
     * Draws the window under the status and navigation bars, then uses an insets listener to push
     * the close button, panel content and map padding clear of them.
     */
    private void setupWindow() {
        // 全螢幕繪製、狀態列與導覽列透明
        Window window = getWindow();
        // With decor fitting turned off, the system no longer pads content, so the listener below
        // has to apply the bar insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }
        // 狀態列與導覽列使用深色圖示
        WindowInsetsControllerCompat wic =
                WindowCompat.getInsetsController(window, window.getDecorView());
        wic.setAppearanceLightStatusBars(true);
        wic.setAppearanceLightNavigationBars(true);

        View panelContent = findViewById(R.id.run_panel_content);
        // Base padding and margin are captured once, outside the listener. Each inset dispatch
        // then adds the bar size to the original value instead of stacking it onto earlier
        // additions.
        final int panelBasePadBottom = panelContent.getPaddingBottom();
        final int closeBaseMarginTop =
                ((FrameLayout.LayoutParams) btnClose.getLayoutParams()).topMargin;

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Stored for applyMapPadding, which uses the status-bar height as the map's top
            // padding.
            insetTop = bars.top;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btnClose.getLayoutParams();
            lp.topMargin = closeBaseMarginTop + bars.top;          // ×鈕降到狀態列之下
            btnClose.setLayoutParams(lp);
            panelContent.setPadding(
                    panelContent.getPaddingLeft(), panelContent.getPaddingTop(),
                    panelContent.getPaddingRight(),
                    panelBasePadBottom + bars.bottom);             // 內容避開 nav bar
            // Posted so it runs after layout, when panel.getHeight() reflects the newly applied
            // bottom padding.
            panel.post(this::applyMapPadding);                     // 地圖避開面板實高
            return insets;
        });
    }

    /**
     * Holds 0 until the first inset dispatch, so map padding applied before that has no top
     * offset.
     */
    private int insetTop = 0;

    /**
     * Parses the mission, wires the buttons, registers for run broadcasts, requests the map and
     * puts the screen in IDLE. Location updates themselves start in onResume, or after a
     * permission grant.
     */
    private void init() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Without extras, myMissionInfo stays null.
            this.myMissionInfo = gson.fromJson(bundle.getString("data"), MyMissionInfo.class);
        }

        // The same intent object is reused by startRun, which sets the PLAY action on it before
        // each start.
        intent_Service = new Intent();
        intent_Service.setClass(this, ExecuteService.class);
        intent_Service.setPackage("com.galvotec.walkiiapp.com");

        btnClose.setOnClickListener(v -> Dialog_leave());
        // A single button does two jobs: it pauses while RUNNING and starts otherwise. In PAUSED
        // the running group holding it is hidden, so resume goes through btnResume.
        btnMain.setOnClickListener(v -> {
            if (state == RunState.RUNNING) pauseRun();
            else startRun();
        });
        btnResume.setOnClickListener(v -> startRun());
        btnEnd.setOnClickListener(v -> to_result());
        btnLock.setOnClickListener(v -> setLocked(true));
        btnLocate.setOnClickListener(v -> recenter());
        // 鎖定後長按鎖圖示解鎖（防誤觸）
        lockBadge.setOnLongClickListener(v -> { setLocked(false); return true; });

        // Elapsed time, distance and route only arrive through this local broadcast. onDestroy
        // unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver,
                new IntentFilter("custom-event"));

        locationManager = (android.location.LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        SupportMapFragment mapFrag =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.run_map);
        // getMapAsync calls onMapReady later on the main thread. Until then map is null, and the
        // map-drawing methods return early.
        if (mapFrag != null) mapFrag.getMapAsync(this);
        else Log.e(MAP_TAG, "SupportMapFragment not found");
        checkMapEnvironment();

        // Shows zeros and "--" placeholders before any broadcast arrives.
        applyState(RunState.IDLE);
        updateUI("0", "0");
        updateGpsChip();

        // The permission result is handled in onRequestPermissionsResult, which also starts
        // location updates.
        if (hasLocationPermission()) {
            checkGPS();
        } else {
            requestLocationPermission();
        }
    }

    // ======================================================
    // 狀態機：IDLE ↔ RUNNING ↔ PAUSED
    // ======================================================
    private void applyState(RunState s) {
        // The state is stored before the views change, so the main-button handler sees the new
        // state on its next click.
        this.state = s;
        switch (s) {
            case IDLE:
                runningGroup.setVisibility(View.VISIBLE);
                pausedGroup.setVisibility(View.GONE);
                lockGroup.setVisibility(View.GONE);
                locateGroup.setVisibility(View.GONE);
                btnMain.setImageResource(R.drawable.ic_run_play);
                btnMain.setContentDescription(getString(R.string.run_btn_start));
                break;
            case RUNNING:
                runningGroup.setVisibility(View.VISIBLE);
                pausedGroup.setVisibility(View.GONE);
                lockGroup.setVisibility(View.VISIBLE);
                locateGroup.setVisibility(View.VISIBLE);
                btnMain.setImageResource(R.drawable.ic_run_pause);
                btnMain.setContentDescription(getString(R.string.run_btn_pause));
                popIn(btnMain);
                break;
            case PAUSED:
                // Unlocking first hides the overlay and badge, so End and Resume can be reached
                // while paused.
                setLocked(false);                 // 暫停一定解鎖
                runningGroup.setVisibility(View.GONE);
                pausedGroup.setVisibility(View.VISIBLE);
                popIn(btnEnd);
                popIn(btnResume);
                break;
        }
    }

    /** 切鎖定狀態：鎖 ⇒ 顯示遮罩與鎖徽章；解鎖 ⇒ 隱藏 */
    private void setLocked(boolean lock) {
        // Only changes visibility. What the overlay blocks depends on the layout, and the
        // back/close path checks locked separately.
        locked = lock;
        lockOverlay.setVisibility(lock ? View.VISIBLE : View.GONE);
        lockBadge.setVisibility(lock ? View.VISIBLE : View.GONE);
        if (lock) popIn(lockBadge);
    }

    /**
     * Starts at 85 % scale and grows to full size over 180 ms, giving a short pop when controls
     * appear.
     */
    private void popIn(View v) {
        v.setScaleX(0.85f); v.setScaleY(0.85f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
    }

    /** 開始/繼續：需定位權限且 GPS 開啟 */
    private void startRun() {
        // Returns after asking for permission. The user has to tap start again once the permission
        // is granted.
        if (!hasLocationPermission()) {
            requestLocationPermission();
            return;
        }
        // Rechecked on every start, because the user may have turned GPS off since init.
        checkGPS();
        if (!isGPS) {
            show_info(getString(R.string.run_turn_on_gps));
            return;
        }
        // startService is used here, while pause and destroy use startForegroundService for the
        // STOP intent.
        intent_Service.setAction("com.galvotec.walkiiapp.com.action.PLAY");
        intent_Service.setPackage("com.galvotec.walkiiapp.com");
        startService(intent_Service);
        recenter();
        applyState(RunState.RUNNING);
    }

    private void pauseRun() {
        // A new explicit intent replaces the field, so later STOP sends from onDestroy reuse this
        // instance.
        intent_Service = new Intent(this, ExecuteService.class);
        intent_Service.setAction("com.galvotec.walkiiapp.com.action.STOP");
        intent_Service.setPackage("com.galvotec.walkiiapp.com");
        ContextCompat.startForegroundService(getApplicationContext(), intent_Service);
        applyState(RunState.PAUSED);
    }

    /** 回到現在位置 + 恢復跟隨 */
    private void recenter() {
        // Turns following back on right away and cancels any pending 8 s resume, so a later drag
        // starts a fresh delay.
        followMe = true;
        handler.removeCallbacks(resumeFollow);
        if (map != null && lastLatLng != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 17f));
        }
    }

    // ===== 地圖 =====

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // The map reference is set before any drawing, because drawTrace and onNewLocation check
        // it for null.
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);  // 自家畫我的位置
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);

        // 使用者手勢移動地圖才停自動跟隨，閒置後自動回來
        map.setOnCameraMoveStartedListener(reason -> {
            // Only user gestures pause following. Camera moves started by animateCamera or
            // moveCamera in this class report other reasons, so they leave followMe alone.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                followMe = false;
                handler.removeCallbacks(resumeFollow);
                handler.postDelayed(resumeFollow, FOLLOW_RESUME_MS);
            }
        });

        // Map padding, the route and a position received before the map existed are all applied
        // now, since earlier calls returned early while map was null.
        applyMapPadding();
        drawTrace();
        if (lastLatLng != null) onNewLocation(lastLatLng);
        Log.d(MAP_TAG, "onMapReady");
        map.setOnMapLoadedCallback(() -> Log.d(MAP_TAG, "map tiles loaded"));
    }

    /** 確認 Google Play 服務可用，否則提示並嘗試顯示修復對話框 */
    private void checkMapEnvironment() {
        // Runs alongside getMapAsync. It only shows a message and, if the problem can be fixed,
        // the Play services repair dialog with request code 9000. Any exception is logged and
        // ignored.
        try {
            GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
            int status = ga.isGooglePlayServicesAvailable(this);
            if (status != ConnectionResult.SUCCESS) {
                Log.e(MAP_TAG, "Google Play services unavailable, status=" + status
                        + " (" + ga.getErrorString(status) + ")");
                show_info("Google Play 服務異常，地圖無法顯示（代碼 " + status + "）");
                if (ga.isUserResolvableError(status)) {
                    Dialog d = ga.getErrorDialog(this, status, 9000);
                    if (d != null) d.show();
                }
            } else {
                Log.d(MAP_TAG, "Google Play services OK");
            }
        } catch (Exception e) {
            Log.e(MAP_TAG, "checkMapEnvironment failed", e);
        }
    }

    /** 給 Google Maps 設 padding：上=狀態列、下=面板高度 − 24dp */
    private void applyMapPadding() {
        // Called from both the insets listener and onMapReady, so it waits until both the map and
        // the panel are available.
        if (map == null || panel == null) return;
        // The map's bottom padding is 24 dp less than the panel's height, clamped to zero. For
        // example, a 300 px panel at density 2 gives 300 − 48 = 252 px.
        int bottomPad = panel.getHeight() - dp(24);
        map.setPadding(0, insetTop, 0, Math.max(0, bottomPad));
    }

    /**
     * Creates the polyline once, then replaces its points on each call. A route with fewer than
     * two points is not drawn.
     */
    private void drawTrace() {
        if (map == null || traceOfMe == null || traceOfMe.size() < 2) return;
        if (tracePolyline == null) {
            tracePolyline = map.addPolyline(new PolylineOptions()
                    .color(android.graphics.Color.parseColor(TEAL))
                    .width(dp(6))
                    .jointType(JointType.ROUND)
                    .startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .zIndex(1f));          // 軌跡在自己位置之下
        }
        // setPoints takes the whole list each time, matching the receiver, which replaces
        // traceOfMe wholesale on every broadcast.
        tracePolyline.setPoints(traceOfMe);
    }

    /**
     * Single entry point for new positions, whether they come from the listener, the last-known
     * seed or the replay in onMapReady.
     */
    private void onNewLocation(LatLng p) {
        lastLatLng = p;
        // Called before the map null check, so air quality is fetched even while the map is still
        // loading.
        maybeFetchAqi(p);   // 內部已節流 30min
        if (map == null) return;

        // The bitmap is built only once. Later fixes just move the existing marker.
        if (myMarker == null) {
            float[] anchor = new float[2];        // 圓點中心錨點（x, y 比例）
            Bitmap dot = buildMyLocationBitmap(anchor);
            myMarker = map.addMarker(new MarkerOptions().position(p)
                    .icon(BitmapDescriptorFactory.fromBitmap(dot))
                    .anchor(anchor[0], anchor[1])  // 圓點中心對齊實際座標
                    .zIndex(2f));         // 在軌跡之上
        } else {
            myMarker.setPosition(p);
        }

        // First fix: jump to zoom 17. After that the camera pans, only while followMe is true, and
        // keeps whatever zoom the user has set.
        if (!hasCenteredOnce) {              // 首次定位：直接置中一次
            hasCenteredOnce = true;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 17f));
        } else if (followMe) {
            map.animateCamera(CameraUpdateFactory.newLatLng(p));
        }
    }

    /**
     * 自畫「我的位置」：上方藍色文字氣泡（含下尖端）＋ 下方藍點（白邊、半透明光暈）。
     * anchor[0]/anchor[1] 回傳圓點中心的 x/y 比例供對齊。
     */
    private Bitmap buildMyLocationBitmap(float[] anchor) {
        // Builds one bitmap stacked top to bottom: padding, text bubble, downward tip, a padV gap,
        // the ringed dot, padding. The anchor points at the dot's center, not the bitmap's bottom
        // edge.
        float d = getResources().getDisplayMetrics().density;
        int blue = android.graphics.Color.parseColor("#1A8FE3");
        String tag = getString(R.string.run_my_location);

        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setColor(Color.WHITE);
        // Uses scaledDensity so the label follows the user's font-size setting, while shapes use
        // plain density.
        txt.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16f);
        txt.setFakeBoldText(true);
        Paint.FontMetrics fm = txt.getFontMetrics();
        float tw = txt.measureText(tag);
        float th = fm.descent - fm.ascent;
        float glowR = 2 * d, padH = 12 * d, padV = 6 * d, tipH = 7 * d;
        float pinW = padH * 2 + tw;                        // 氣泡寬
        float r = 10 * d, pad = 3 * d, maxR = r + pad;     // 藍點半徑、外白邊半徑
        float dotD = maxR * 2;
        // The width fits whichever is wider, bubble or ringed dot, plus 3 dp on each side.
        int W = (int) Math.ceil(Math.max(pinW, dotD) + pad * 2);
        float pinBottom = pad + (th + padV * 2);
        // The height adds up the stacked parts. The dot's full diameter 2·(r+pad) plus a trailing
        // pad leaves 3 dp below the white ring, which also holds the 2 dp halo.
        int H = (int) Math.ceil(pinBottom + tipH + padV + dotD + pad);

        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The bubble, tip and dot are all centered on this x, which is why anchor[0] is 0.5.
        float cx = W / 2f;

        Paint pinFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinFill.setColor(blue);
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.WHITE);

        // 氣泡本體（圓角矩形 + 正下方倒三角尖端），UNION 成單一形狀
        RectF body = new RectF(cx - pinW / 2f, pad, cx + pinW / 2f, pinBottom);
        // The rounded rectangle and the triangle are merged with a path UNION, so they fill as one
        // shape with no seam.
        Path pinPath = new Path();
        float corner = 8 * d;
        pinPath.addRoundRect(body, corner, corner, Path.Direction.CW);
        Path tip = new Path();
        // 尖端往上多伸 1px 與圓角矩形重疊，避免接縫
        tip.moveTo(cx - padH / 2f, body.bottom - 1f);
        tip.lineTo(cx, body.bottom + tipH);
        tip.lineTo(cx + padH / 2f, body.bottom - 1f);
        tip.close();
        pinPath.op(tip, Path.Op.UNION);
        c.drawPath(pinPath, pinFill);
        // The text baseline is body.top + padV − ascent, placing the glyph tops padV below the
        // bubble's top edge.
        c.drawText(tag, cx - tw / 2f, body.top + padV - fm.ascent, txt);

        // 藍點：半透明光暈 → 白邊 → 藍色實心
        float dotY = body.bottom + tipH + padV + r + pad;
        // Drawn back to front: a translucent halo (alpha 50 of 255), a white ring of radius r+pad,
        // then a solid dot of radius r.
        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        halo.setColor(blue);
        halo.setAlpha(50);
        c.drawCircle(cx, dotY, maxR + glowR, halo);
        c.drawCircle(cx, dotY, maxR, white);
        c.drawCircle(cx, dotY, r, pinFill);

        anchor[0] = 0.5f;
        // The dot center sits at pinBottom + tipH + padV + r + pad. Dividing by H gives the
        // fraction the marker anchor needs so the dot lands on the real coordinate.
        anchor[1] = dotY / H;     // 圓點中心 y 比例
        return bmp;
    }

    // ===== 定位（權限 → GPS provider → 本頁位置監聽）=====
    private boolean hasLocationPermission() {
        // Either fine or coarse permission counts as enough. With coarse only, fixes may come
        // mostly from the network provider.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        // Asks for both levels together, so the user can grant either one.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, LOCATION_PERMISSION_REQUEST_CODE);
    }

    /** 只檢查 GPS provider 是否開啟 */
    private void checkGPS() {
        // Only reads whether the GPS provider is enabled, not whether it has a fix. The GPS chip
        // reports signal quality.
        isGPS = locationManager != null
                && locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    // ===== GPS 訊號品質晶片（強／中／弱／搜尋）=====
    private void updateGpsChip() {
        // Grades by how fresh the fix is and by its horizontal accuracy. No fix, a fix older than
        // 15 s, or unknown accuracy gives "searching". Otherwise 10 m gives good (≤12), 20 m gives
        // fair (≤30) and 40 m gives weak.
        int label, color, chipBg;
        if (lastFixAt == 0 || System.currentTimeMillis() - lastFixAt > GPS_STALE_MS
                || lastAccuracy < 0) {
            label = R.string.run_gps_searching;
            color = android.graphics.Color.parseColor("#8A949B");
            chipBg = android.graphics.Color.parseColor("#EDF1F2");
        } else if (lastAccuracy <= 12) {
            label = R.string.run_gps_good;
            color = android.graphics.Color.parseColor("#22A84D");
            chipBg = android.graphics.Color.parseColor("#E3F6E8");
        } else if (lastAccuracy <= 30) {
            label = R.string.run_gps_fair;
            color = android.graphics.Color.parseColor("#E0A800");
            chipBg = android.graphics.Color.parseColor("#FDF4DC");
        } else {
            label = R.string.run_gps_weak;
            color = android.graphics.Color.parseColor("#E5603C");
            chipBg = android.graphics.Color.parseColor("#FCE9E3");
        }
        tvGpsLevel.setText("GPS " + getString(label));
        tvGpsLevel.setTextColor(color);
        gpsIcon.setColorFilter(color);
        // mutate() gives this view its own copy of the drawable, so changing the color does not
        // affect other views that share the same background resource.
        if (gpsChip.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) gpsChip.getBackground().mutate()).setColor(chipBg);
        }
    }

    /**
     * The missing-permission lint warning is suppressed because the method returns early unless
     * hasLocationPermission passes, and catches SecurityException.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Called from onResume and after a permission grant. Does nothing without a location
        // manager or permission.
        if (locationManager == null || !hasLocationPermission()) return;
        try {
            android.location.Location lastKnown = null;
            // Both providers are used when enabled: GPS for accuracy, network for an earlier rough
            // fix. Both report to the same listener.
            for (String provider : new String[]{
                    android.location.LocationManager.GPS_PROVIDER,
                    android.location.LocationManager.NETWORK_PROVIDER }) {
                if (!locationManager.isProviderEnabled(provider)) continue;
                android.location.Location l = locationManager.getLastKnownLocation(provider);
                // Keeps the newest last-known fix by its timestamp across providers, so a stale
                // GPS fix doesn't beat a newer network one.
                if (l != null && (lastKnown == null || l.getTime() > lastKnown.getTime())) {
                    lastKnown = l;
                }
                // Updates come at most every 2 s and only after at least 2 m of movement,
                // delivered on the main looper, so the listener can touch views directly.
                locationManager.requestLocationUpdates(provider, 2000L, 2f,
                        pageLocationListener, Looper.getMainLooper());
            }
            // The cached fix only seeds the marker when nothing newer is known yet. It does not
            // update lastFixAt, so the GPS chip stays on "searching" until a live fix arrives.
            if (lastKnown != null && lastLatLng == null) {
                onNewLocation(new LatLng(lastKnown.getLatitude(), lastKnown.getLongitude()));
            }
        } catch (SecurityException ignored) { }
    }

    /**
     * Called from onPause, so this screen stops receiving fixes in the background.
     */
    private void stopLocationUpdates() {
        if (locationManager != null) locationManager.removeUpdates(pageLocationListener);
    }

    /** 本頁定位監聽：更新 GPS 晶片與地圖上的位置 */
    private final android.location.LocationListener pageLocationListener = new android.location.LocationListener() {
        // Runs on the main looper. Accuracy and time are recorded before the chip is updated, so
        // the chip reflects this fix.
        @Override
        public void onLocationChanged(android.location.Location l) {
            // If a fix has no accuracy value, it is stored as −1, which updateGpsChip treats as
            // "searching" even though the fix is fresh.
            lastAccuracy = l.hasAccuracy() ? l.getAccuracy() : -1f;
            lastFixAt = System.currentTimeMillis();
            updateGpsChip();
            onNewLocation(new LatLng(l.getLatitude(), l.getLongitude()));
        }
        @Override public void onStatusChanged(String p, int s, Bundle e) { }
        @Override public void onProviderEnabled(String p) { }
        @Override public void onProviderDisabled(String p) { }
    };

    /**
     * Location updates start only after a grant with this request code. A denial leaves the screen
     * idle until the user taps start again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && hasLocationPermission()) {
            checkGPS();
            startLocationUpdates();
        }
    }

    // ===== AQI：低頻背景拉取（距上次 ≥ 30min 才打）=====
    /** 依定位觸發：30min 內不重打；拿到值才顯示晶片，失敗則下次定位再試 */
    private void maybeFetchAqi(LatLng p) {
        // Cheap gate that runs on every fix. A real request goes out at most once per 30 minutes,
        // and never while another is in flight.
        long now = System.currentTimeMillis();
        if (aqiLoading || now - lastAqiFetchAt < AQI_REFRESH_MS) return;
        aqiLoading = true;
        // The timestamp is set before the request, so fixes arriving during the request don't
        // start a second one.
        lastAqiFetchAt = now;
        ioExecutor.execute(() -> {
            // −1 means "no value". It stays that way on a non-200 reply, a missing or null
            // "us_aqi", or any exception.
            int usAqi = -1;
            HttpURLConnection conn = null;
            try {
                // Locale.US keeps '.' as the decimal separator in the coordinates. Four decimals
                // are roughly 11 m of latitude.
                // The service's host is the setting walkii.airquality where a run gives one.
                String urlStr = System.getProperty("walkii.airquality", "https://air-quality-api.open-meteo.com")
                        + String.format(Locale.US, "/v1/air-quality"
                        + "?latitude=%.4f&longitude=%.4f&current=us_aqi",
                        p.latitude, p.longitude);
                // Connect and read timeouts are each 8 s, which bounds how long the single worker
                // thread is held.
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                if (conn.getResponseCode() == 200) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(
                            conn.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                    }
                    // Expects a top-level "current" object. If it is missing, the value stays −1
                    // and the failure branch runs.
                    JSONObject current = new JSONObject(sb.toString()).optJSONObject("current");
                    if (current != null && !current.isNull("us_aqi")) {
                        // The value is rounded to an int before grading, so 50.4 grades as good
                        // and 50.6 as moderate.
                        usAqi = (int) Math.round(current.optDouble("us_aqi", -1));
                    }
                }
            } catch (Exception ignored) {
                // 無網/逾時 ⇒ 安靜略過
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Copied to a final local so the main-thread lambda can capture it.
            final int result = usAqi;
            // The result is handed back to the main thread, which is the only place the AQI fields
            // and views change.
            handler.post(() -> {
                aqiLoading = false;
                // A failure clears the cooldown and shows nothing. A chip shown earlier keeps its
                // old level.
                if (result < 0) {        // 失敗：清除冷卻，下次定位再試
                    lastAqiFetchAt = 0;
                    return;
                }
                // Skipped if the screen is finishing, because the worker can finish after the user
                // leaves.
                if (!isFinishing()) showAqi(result);
            });
        });
    }

    /** 依 US AQI 顯示等級文字與顏色（好/普通/對敏感族群不健康/不健康/非常不健康/危害） */
    private void showAqi(int usAqi) {
        // Thresholds are inclusive upper bounds on the US AQI scale. For example, 75 gives
        // moderate, 151 gives unhealthy and 301 gives hazardous.
        int color, label;
        if (usAqi <= 50)       { color = android.graphics.Color.parseColor("#2DB84C"); label = R.string.run_aqi_good; }
        else if (usAqi <= 100) { color = android.graphics.Color.parseColor("#E0A800"); label = R.string.run_aqi_moderate; }
        else if (usAqi <= 150) { color = android.graphics.Color.parseColor("#FF7E00"); label = R.string.run_aqi_usg; }
        else if (usAqi <= 200) { color = android.graphics.Color.parseColor("#E53935"); label = R.string.run_aqi_unhealthy; }
        else if (usAqi <= 300) { color = android.graphics.Color.parseColor("#8F3F97"); label = R.string.run_aqi_very_unhealthy; }
        else                   { color = android.graphics.Color.parseColor("#7E0023"); label = R.string.run_aqi_hazardous; }

        // label is a string resource id, so setText resolves it to localized text.
        tvAqiLevel.setText(label);
        tvAqiLevel.setTextColor(color);
        // Only the chip's border takes the level color. mutate() keeps the change to this view's
        // own drawable.
        if (aqiChip.getBackground() instanceof GradientDrawable) {
            GradientDrawable bg = (GradientDrawable) aqiChip.getBackground().mutate();
            bg.setStroke(dp(2), color);   // 描邊同等級顏色
        }
        // The chip stays hidden until the first good reading, then fades in over 250 ms. Later
        // readings only recolor it.
        if (aqiChip.getVisibility() != View.VISIBLE) {   // 首次顯示 → 淡入
            aqiChip.setAlpha(0f);
            aqiChip.setVisibility(View.VISIBLE);
            aqiChip.animate().alpha(1f).setDuration(250).start();
        }
    }

    /**
     * Restarts location updates and the GPS ticker, which onPause stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
        // Removing first ensures only one ticker loop runs, even if onResume repeats.
        handler.removeCallbacks(gpsTicker);
        handler.post(gpsTicker);
    }

    @Override
    protected void onPause() {
        // Stops this screen's own listener and ticker. Running stats still come by broadcast from
        // outside this screen.
        super.onPause();
        stopLocationUpdates();
        handler.removeCallbacks(gpsTicker);
    }

    @Override
    protected void onDestroy() {
        // Cleans up in order: handler callbacks, the worker thread, the receiver, then a STOP
        // intent if the service still reports Running.
        super.onDestroy();
        // A null token removes every pending callback and message, including resumeFollow, the
        // ticker and any posted AQI result.
        handler.removeCallbacksAndMessages(null);
        // Interrupts a request in flight. Any result posted afterward was already cleared or goes
        // to a finished activity.
        ioExecutor.shutdownNow();   // 關頁收掉 AQI 背景執行緒
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        // 服務仍在跑才送 STOP
        if (ExecuteService.mState == ExecuteService.State.Running) {
            // Reuses the current intent_Service. It is either the init instance or the one
            // pauseRun created, and both target ExecuteService.
            intent_Service.setAction("com.galvotec.walkiiapp.com.action.STOP");
            ContextCompat.startForegroundService(getApplicationContext(), intent_Service);
        }
    }

    // ===== 資料廣播 =====
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        // Handles the local "custom-event" broadcast. Each field is optional, and a broadcast
        // without extras is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            String sec = bundle.getString("sec");
            String dst = bundle.getString("dist");
            // The list replaces the whole route each time instead of being appended to.
            ArrayList<LatLng> coords = bundle.getParcelableArrayList("coordinates");
            if (coords != null) {
                // The receiver's list is kept as-is and later passed straight to the result screen
                // by to_result.
                traceOfMe = coords;
                drawTrace();
            }
            // Stats update only when both time and distance are present, so the two always change
            // together.
            if (sec != null && dst != null) updateUI(sec, dst);
        }
    };

    /** 距離（公尺）+ 秒數 → 距離(公里 2 位) + 時間 + 配速(mm:ss /km) + 時速(km/h) */
    private void updateUI(String sec, String mdist) {
        // Parses seconds and meters, then shows distance, time, pace and speed. For sec "600" and
        // dist "1500": km 1.5 gives "1.50", time "10:00", pace 600/1.5 = 400 s gives "06:40", and
        // speed 1.5/(600/3600) gives "9.0".
        try {
            tsec = Integer.parseInt(sec);
            distance_sum = Double.parseDouble(mdist);
        } catch (NumberFormatException e) {
            return;                                       // 格式錯：不動，等下次
        }
        // Truncated, not rounded: 1234.9 m is stored as 1234 and later reported by to_result.
        dist = (int) distance_sum;
        double km = distance_sum / 1000.0;

        // floor(km·100)/100 truncates to two decimals, so the value never rounds up. For example,
        // 1.2349 km shows "1.23".
        tvDistance.setText(String.format(Locale.US, "%.2f", Math.floor(km * 100) / 100));
        tvTime.setText(formatDuration(tsec));

        // 配速：每公里秒數 → mm:ss（距離太短或配速過慢時顯 --:--）
        String pace = "--:--";
        // Assigned inside the condition. It is only read after the distance and time checks pass.
        int paceSec;
        // Pace shows only after at least 10 m and 1 s, and while under 6000 s/km (100 minutes per
        // km). Otherwise it shows "--:--".
        if (km >= 0.01 && tsec > 0
                && (paceSec = (int) Math.round(tsec / km)) < 6000) {
            pace = String.format(Locale.US, "%02d:%02d", paceSec / 60, paceSec % 60);
        }
        tvPace.setText(pace);

        // 時速：km/h
        if (km > 0 && tsec > 0) {
            // tsec/3600 converts seconds to hours. For example, 2 km in 720 s gives 2/0.2 = 10.0
            // km/h.
            double kph = km / (tsec / 3600.0);
            tvSpeed.setText(String.format(Locale.US, "%.1f", kph));
        } else {
            tvSpeed.setText("--");
        }
    }

    /** 秒數 → mm:ss，滿一小時則 h:mm:ss */
    private static String formatDuration(int sec) {
        // For example, 125 gives "02:05" and 3725 gives "1:02:05". Minutes are only padded to two
        // digits once hours appear.
        int h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Converts dp to px using the display density, rounded. For example, dp(24) at density 2.75
     * gives 66.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Short toast used for the GPS-off notice and the Play services error.
     */
    private void show_info(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the token from tokenHandler using this screen as the context.
     */
    public String getToken() {
        return tokenHandler.getToke(this);
    }

    /**
     * to_result uses the returned Account's serial number as the run's identification.
     */
    public Account getHost(){
        return UserDataHandler.getAccountData((this));
    }
    /**
     * Packs the run into a RunningInfo using tsec and truncated dist. Score, calories and group
     * are 0 and both locations are "0,0". The mission and route are added as extras, the result
     * screen opens, and this one finishes, which triggers onDestroy's STOP check.
     */
    private void to_result() {
        RunningInfo info = new RunningInfo();
        RunningInfoId id = new RunningInfoId();
        // getHost is called here, at the end of the run.
        id.setIdentification(getHost().getSerialNo());
        // The time value comes from GMTTransfer with argument 0.
        id.setTimes(gmt_tool.setGMTdatefoeWalkinginfo(0));
        info.setId(id);
        info.setDuration(tsec);
        info.setScore(0);
        info.setCalories(0);
        info.setDistance(dist);
        info.setEndLoc("0,0");
        info.setStartLoc("0,0");
        info.setGroupNo(0);
        info.setSuccess(true);
        // Reads myMissionInfo, which init sets only when the launch intent had extras.
        info.setMissionNo(myMissionInfo.getMissionNo());

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Uses the same Gson instance, so Date fields use the "yyyy-MM-dd HH:mm:ss" format.
        bundle.putString("data", gson.toJson(info));
        bundle.putString("mis", gson.toJson(myMissionInfo));
        // The route is passed under the same "coordinates" key the broadcast uses. It may be null
        // if no broadcast ever carried points.
        bundle.putParcelableArrayList("coordinates", traceOfMe);
        intent.putExtras(bundle);
        intent.setClass(this, MissioninfoActivityRunningResult.class);
        startActivity(intent);
        // Finishing here runs onDestroy, which sends STOP only if ExecuteService still reports
        // Running.
        finish();
    }

    // 鎖定中不彈離開對話框
    private void Dialog_leave() {
        // Both the close button and the back key come here, so locking blocks both ways out.
        if (locked) return;
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button leftbutton = dialog.findViewById(R.id.button1);
        Button rightbutton = dialog.findViewById(R.id.button2);
        TextView title = dialog.findViewById(R.id.title);
        title.setText(getString(R.string.run_abandon_title) + "\n" + getString(R.string.run_abandon_msg));
        leftbutton.setText(R.string.btn_cancel);
        rightbutton.setText(R.string.btn_confirm);
        leftbutton.setOnClickListener(v -> dialog.cancel());
        // Confirming just finishes the screen without opening the result screen. onDestroy then
        // stops a running service.
        rightbutton.setOnClickListener(v -> { finish(); dialog.cancel(); });
        dialog.show();
    }

    /**
     * The back key is consumed and turned into the leave dialog. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { Dialog_leave(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    // 本頁自行以 WindowInsets 避開狀態列/導覽列
    @Override
    protected boolean applyEdgeToEdgeInsets() {
        // Returns false to opt out of the base class's inset handling, because setupWindow's
        // listener already pads the close button, panel and map.
        return false;
    }
}
