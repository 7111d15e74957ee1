package com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoDetailViewModel;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

/**
 * 影片導引頁: plays one lesson of a video mission in a WebView. The lesson comes as MissionDetail
 * JSON in "data" (desc1 its name, the first comma segment of desc2 the video address, param the
 * seconds to watch, id.category its index), the mission number as "missionNo", and "isplay" is
 * true when the lesson was completed before. A lesson not yet completed counts as completed once
 * the page has been on screen for param seconds: a MissionInfoDetail carrying the lesson index in
 * duration is then inserted, which is how the lesson lists count completed lessons.
 */
public class WebViewforVideoActivity extends BaseActivity {
    private WebView webview;
    private TextView tvStatus;
    ProgressBar bar;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private MissionDetail lesson;
    private int missionNo;
    /**
     * True once the lesson is completed, from the extra or from a successful insert.
     */
    private boolean completed;
    private boolean saving = false;
    /**
     * Seconds still to watch; it counts down only while the screen is in the foreground.
     */
    private int remainingSec;

    private MissionInfoDetailViewModel missionInfoDetailViewModel;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (completed || saving) {
                return;
            }
            if (remainingSec > 0) {
                remainingSec--;
            }
            showStatus();
            if (remainingSec <= 0) {
                saveCompletion();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_for_video);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        findview();
        init();
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        lesson = gson.fromJson(bundle.getString("data"), MissionDetail.class);
        missionNo = bundle.getInt("missionNo");
        completed = bundle.getBoolean("isplay");
        remainingSec = lesson.getVideoSec() == null ? 0 : lesson.getVideoSec();

        Actionbar(lesson.getVideoName());
        missionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailViewModel.class);
        missionInfoDetailViewModel.InsertMissionInfoResult().observe(this, success -> {
            saving = false;
            if (Boolean.TRUE.equals(success)) {
                completed = true;
            }
            showStatus();
            if (!completed) {
                tvStatus.setText(R.string.video_save_failed);
            }
        });

        // desc2 is "video address[,thumbnail address]".
        String videoUrl = lesson.getVideoUrl() == null ? "" : lesson.getVideoUrl().split("\\,")[0];
        if (videoUrl.length() > 0) {
            webview.loadUrl(videoUrl);
        }
        showStatus();
    }

    /**
     * Inserts the completion record once; the answer arrives through InsertMissionInfoResult. A
     * failed insert is tried again the next time the screen comes to the foreground.
     */
    private void saveCompletion() {
        if (completed || saving) {
            return;
        }
        saving = true;
        tvStatus.setText(R.string.video_saving);
        MissionInfoDetail item = new MissionInfoDetail();
        item.initMissionInfoDetail(missionNo, getApplicationContext());
        item.setCalories(0.0f);
        item.setDistance(0.0f);
        item.setDuration(Integer.parseInt(lesson.getVideoIndex()));
        missionInfoDetailViewModel.insertMissionInfoDetail(item, tokenHandler.getToke(this));
    }

    private void showStatus() {
        if (completed) {
            tvStatus.setText(R.string.video_completed);
        } else if (!saving) {
            tvStatus.setText(getString(R.string.video_watch_remaining, remainingSec));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webview.onResume();
        handler.removeCallbacks(tick);
        if (!completed) {
            handler.postDelayed(tick, remainingSec > 0 ? 1000 : 0);
        }
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        webview.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        webview.destroy();
        super.onDestroy();
    }

    private void findview() {
        webview = (WebView) findViewById(R.id.webview);
        tvStatus = (TextView) findViewById(R.id.video_status);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webview.setBackgroundColor(Color.BLACK);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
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
        });
    }

    private void Actionbar(String title) {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
