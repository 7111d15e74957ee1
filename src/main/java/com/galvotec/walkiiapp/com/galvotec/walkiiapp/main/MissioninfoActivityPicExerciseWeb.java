/*
 * Shows one picture-exercise mission's progress inside a web page, as a fragment hosted by
 * MissioninfoActivityPicExercise, whose mission record, host serial number and token it reads.
 * onActivityCreated wires the views and calls MissionDataService about upload limits. Each
 * onResume asks MissioninfoDataService for the progress, passing mHandler, which expects the reply
 * under the "response" key. The handler parses that JSON into missionInfo, loads a URL built from
 * the mission note and progress values, and decides which counters, tips and buttons show. The
 * function dialog and the action button open other screens with both mission records as JSON
 * extras, and isRefresh skips one reload when the user returns from the dialog's screens.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;

import java.util.Calendar;
import java.util.Locale;

/**
 * 任務資訊-圖卡運動-網頁版
 */
public class MissioninfoActivityPicExerciseWeb extends Fragment {
    /**
     * Driven only by the WebChromeClient set in findview, which tracks the WebView's loading
     * progress.
     */
    ProgressBar mProgressbar;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private TextView tvCount, tvCount_tpis, tvTotal_tips;
    private Button btn;
    private WebView webview;
    /**
     * Latest parsed progress record. It is null until the first reply and again after a "null"
     * reply, and each to* method sends it as the "data2" extra.
     */
    private MissionInfo missionInfo = null;
    /**
     * Host activity, set in onAttach. Nearly every later step reads main.myMissionInfo, so nothing
     * here works before attachment.
     */
    private MissioninfoActivityPicExercise main;
    private MissionDataService missionDataService = new MissionDataService();//Web連接服務
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
    GMTTransfer gmt_tool = new GMTTransfer();
    private Button btnFunc;
    /**
     * The date pattern applies to Date fields both when parsing the progress reply and when
     * serializing records into extras for other screens.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    /**
     * When false, the next onResume skips the reload and resets this to true. The dialog buttons
     * clear it so that returning from the screens they open does not request the progress again.
     */
    private boolean isRefresh = true;
    /**
     * Built with the no-argument Handler constructor, so it handles messages on the looper of the
     * thread that creates the fragment. API_GetMissionInfo is given this handler as the receiver
     * of the progress reply.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String response = data.getString("response");
            // A literal "null" reply clears missionInfo but leaves the web page and the views as
            // they were.
            if (response.equalsIgnoreCase("null")) {
                missionInfo = null;
            } else {
                try {
                    // Set before parsing, so a reply that arrives after a dialog button cleared
                    // the flag still allows the next resume to reload.
                    isRefresh = true;
                    MissionInfo mi = gson.fromJson(response, MissionInfo.class);//接收任務進度資訊
                    missionInfo = mi;
                    String uidstr;

                    // The last character of the note and any "?" in it decide the separator. An
                    // empty note throws here, and the catch drops the rest of the update, so no
                    // page is loaded.
                    String c = main.myMissionInfo.getNote().substring(main.myMissionInfo.getNote().length()-1);
                    tvCount.setText(""+mi.getStage());
                    // A note ending in "&" already has a query started, e.g. "page.html?a=1&"
                    // becomes "page.html?a=1&uid=5"; a note with a query gets "&uid=", e.g.
                    // "page.html?a=1" becomes "page.html?a=1&uid=5". Otherwise "?uid=" is added,
                    // e.g. "page.html" becomes "page.html?uid=5".
                    if(c.equalsIgnoreCase("&")) {
                        uidstr = main.myMissionInfo.getNote() + "uid=";
                    }else if(main.myMissionInfo.getNote().contains("?")) {
                        uidstr = main.myMissionInfo.getNote() + "&uid=";
                    }else {
                        uidstr = main.myMissionInfo.getNote() + "?uid=";
                    }
                    //組合網頁網址與任務參數
                    String webPicUrl =
                            uidstr + main.getHost().getSerialNo()
                                    + "&msid=" + main.myMissionInfo.getMissionNo()
                                    + "&token=" + main.getToken()
                                    + "&status=" + mi.getStatus()
                                    + "&stage=" + mi.getStage()
                                    + "&dist=" + mi.getDistance()
                                    + "&kcal=" + mi.getCalories()
                                    + "&score=" + mi.getScore()
                                    + "&dur=" + mi.getDuration()
                                    + "&group=" + mi.getGroupNo()
                                    + "&lng=" + getLanguageEnv();
                    // Current local time, used only to check whether the recorded finish time
                    // falls on today.
                    Calendar SDate = Calendar.getInstance();
                    // For example, with note "page.html", serial 5 and mission 12, the URL begins
                    // "page.html?uid=5&msid=12&token=..." and then lists the progress values and
                    // the language code.
                    webview.loadUrl(webPicUrl);
                    // Every status view is hidden first, so each branch below only turns on what
                    // it needs. The not-started branch therefore leaves the function button
                    // hidden.
                    tvCount.setVisibility(View.GONE);
                    btnFunc.setVisibility(View.GONE);
                    btn.setVisibility(View.GONE);
                    tvTotal_tips.setVisibility(View.GONE);
                    tvCount_tpis.setVisibility(View.GONE);
                    tvCount.setText(Integer.toString(mi.getStage()));
                    // The branches run in a fixed order: ended, then not started, then the
                    // progress status. A mission past its end shows label_end even when its status
                    // is 2.
                    if (main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {//任務結束
                        tvCount.setVisibility(View.VISIBLE);
                        tvCount_tpis.setVisibility(View.VISIBLE);
                        tvTotal_tips.setText(R.string.label_end);
                        tvTotal_tips.setVisibility(View.VISIBLE);
                        btnFunc.setVisibility(View.VISIBLE);
                        // btn is still GONE from the reset above, so this only stops clicks and
                        // shows no button.
                        btn.setClickable(false);
                    } else if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {//任務尚未開始
                        tvTotal_tips.setVisibility(View.VISIBLE);
                        tvTotal_tips.setText(R.string.index_unstart);
                        btn.setClickable(false);
                    } else {
                        // Status 2 shows the finished tip and the count, with the action button
                        // left hidden.
                        if (mi.getStatus() == 2) {//顯示完成
                            tvCount.setVisibility(View.VISIBLE);
                            tvCount_tpis.setVisibility(View.VISIBLE);
                            tvTotal_tips.setText(R.string.index_finished);
                            tvTotal_tips.setVisibility(View.VISIBLE);
                            btn.setClickable(false);
                            btnFunc.setVisibility(View.VISIBLE);
                        } else {
                            tvCount.setVisibility(View.VISIBLE);
                            tvCount_tpis.setVisibility(View.VISIBLE);
                            btnFunc.setVisibility(View.VISIBLE);
                            // Flag read from the same MissionDataService instance on which init
                            // called API_ConfirmPostAndWordsLimite.
                            if (missionDataService.isOnlyOnceLimite) {//是否只能上傳一次
                                // Hides the button only when the last finish was today and the
                                // stage is nonzero. For example, a finish today at stage 3 shows
                                // index_finish_today, while a finish today at stage 0 still shows
                                // the button.
                                if (gmt_tool.isSameDay(SDate, gmt_tool.showDateFromGMT(mi.getFinishTime())) && mi.getStage() != 0) {//出現提示或設定
                                    tvTotal_tips.setVisibility(View.VISIBLE);
                                    tvTotal_tips.setText(R.string.index_finish_today);
                                    btn.setVisibility(View.GONE);
                                    btn.setClickable(false);
                                } else {
                                    btn.setVisibility(View.VISIBLE);
                                    btn.setClickable(true);
                                    // Holder 205 gets an upload button that opens
                                    // MissioninfoActivityPicBDEdit. Every other holder gets a
                                    // share button that opens MissioninfoActivityPicExerciseEdit.
                                    if (main.myMissionInfo.getHolderSerialNo() == 205) {//顯示上傳
                                        btn.setText("上傳數據");
                                        btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                toBDedit();
                                            }
                                        });
                                    } else {//顯示分享
                                        btn.setText(R.string.btn_share);
                                        btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                toExerciseEdit();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Without the once-only limit, the button is always the share
                                // button, whatever the holder.
                                btn.setVisibility(View.VISIBLE);
                                btn.setClickable(true);
                                btn.setText(R.string.btn_share);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toExerciseEdit();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {//首先執行
        super.onAttach(activity);
        // The host must be a MissioninfoActivityPicExercise, or this cast throws and the fragment
        // cannot attach.
        main = (MissioninfoActivityPicExercise) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {//fragment第二個載入
        // The inflated layout supplies every view id that findview looks up.
        return inflater.inflate(R.layout.webview4_sync, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {//第三個載入自訂義init()
        super.onActivityCreated(savedInstanceState);
        // findview must run before init, because init sets btn. Both rely on getView, which is
        // only available once onCreateView has returned.
        findview();
        init();//判斷上傳是否可被點擊
    }

    private void init() {
        // Asks the service about posting limits for this mission. The action button stays
        // unclickable until the progress handler enables it.
        missionDataService.API_ConfirmPostAndWordsLimite(main.myMissionInfo.getMissionNo(), getActivity());
        btn.setClickable(false);
    }

    @Override
    public void onResume() {//重新取得任務資訊
        super.onResume();
        // Reloads the progress on the first resume and after any screen opened without clearing
        // isRefresh.
        if (isRefresh) {
            missionInfoDataService.API_GetMissionInfo(main.myMissionInfo.getMissionNo(), main.getHost().getSerialNo(), getActivity(), mHandler);
        } else {
            isRefresh = true;
        }
    }

    /**
     * Returns 0 for any Chinese locale and 1 for every other language. For example, zh_TW and
     * zh_CN give 0, while en_US and ja_JP give 1. The value is sent as the "lng" URL parameter.
     */
    private int getLanguageEnv() {
        String languageStr;
        int languageCode = 0;
        Locale l = Locale.getDefault();
        languageStr = l.getLanguage();
        String language = l.getCountry().toLowerCase();
        // The country checks have empty bodies, so every "zh" locale keeps the initial code 0.
        if ("zh".equals(languageStr)) {//判斷中文
            if ("cn".equals(language)) {//判斷中國簡體
            } else if ("tw".equals(language)) {//判斷台灣繁體
            }
        } else {//判斷英文
            languageCode = 1;
        }

        return languageCode;
    }
    /**
     * Looks up and prepares every view. It runs only after the view exists, and all status views
     * start hidden until the progress reply decides what to show.
     */
    private void findview() {
        mProgressbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        btn = getView().findViewById(R.id.btn);
        btnFunc = getView().findViewById(R.id.btnsetting);
        tvCount = getView().findViewById(R.id.tv);
        // Loads the same asset font twice, once for the count and once for the tip text.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/trade.ttf");
        tvCount.setTypeface(typeFace);
        tvTotal_tips = getView().findViewById(R.id.tv2);
        Typeface typeFace2 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/trade.ttf");
        tvTotal_tips.setTypeface(typeFace2);
        tvCount_tpis = getView().findViewById(R.id.index);
        tvCount_tpis.setText(R.string.label_share_count);
        tvCount.setVisibility(View.GONE);
        btnFunc.setVisibility(View.GONE);
        btn.setVisibility(View.GONE);
        tvTotal_tips.setVisibility(View.GONE);
        tvCount_tpis.setVisibility(View.GONE);
        webview = getView().findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        // JavaScript is enabled for the mission page. The wide viewport and overview mode make the
        // page fit the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Setting a plain WebViewClient makes link navigation load inside this WebView instead of
        // in another app.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Any lower value, such as 40, makes the bar visible
                // again if it was hidden and sets it to 40.
                if (newProgress == 100) {
                    mProgressbar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == mProgressbar.getVisibility()) {
                        mProgressbar.setVisibility(View.VISIBLE);
                    }
                    mProgressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // This click listener does nothing. The progress handler later installs the upload or
        // share listener on the same button.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The function button is shown before the first reply, so its menu works right away. The
        // handler hides it and shows it again in most branches.
        btnFunc.setVisibility(View.VISIBLE);
        btnFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_selector();
            }
        });
    }

    /**
     * Short toast from a string resource. The overload below takes literal text instead.
     */
    private void show_info(int res_id) {
        Toast.makeText(getActivity(), res_id, Toast.LENGTH_SHORT).show();
    }

    private void show_info(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Opens the function menu. The layout has seven buttons, but only the first three (record,
     * ranking and rules) are labelled and wired, and the rest are hidden.
     */
    private void Dialog_selector() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView dialog_title = dialog.findViewById(R.id.title);
        TextView dialog_cont=dialog.findViewById(R.id.cont);
        dialog_title.setText(R.string.label_funcs);
        dialog_cont.setText(R.string.label_funcslist);
        Button dialog_btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button dialog_btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button dialog_btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button dialog_btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button dialog_btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button dialog_btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button dialog_btn7 = (Button) dialog.findViewById(R.id.btn7);
        dialog_btn1.setText(R.string.btn_myrecord);
        dialog_btn2.setText(R.string.btn_p_rank);
        dialog_btn3.setText(R.string.btn_mission_intro);
        dialog_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before leaving, so returning from the opened screen does not reload the
                // progress.
                isRefresh = false;
                // Holder 205 opens the BD record detail screen, and other holders open the picture
                // history screen.
                if(main.myMissionInfo.getHolderSerialNo()==205){
                    tomyrecord();
                }else {
                    toPichistory();
                }
                dialog.cancel();
            }
        });
        dialog_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh = false;
                tomyRank();
                dialog.cancel();
            }
        });
        dialog_btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh = false;
                // Opens the mission rule URL from the mission record in a separate web view
                // screen.
                toWebView(main.myMissionInfo.getRule());
                dialog.cancel();
            }
        });
        dialog_btn4.setVisibility(View.GONE);
        dialog_btn5.setVisibility(View.GONE);
        dialog_btn6.setVisibility(View.GONE);
        dialog_btn7.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Like the other to* methods except toWebView, this passes the mission record as "data" and
     * the progress as "data2". Gson writes a null missionInfo as the text "null".
     */
    private void tomyRank() {
        String json = gson.toJson(main.myMissionInfo);
        String json2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        android.os.Bundle bundle = new Bundle();
        bundle.putString("data", json);
        bundle.putString("data2", json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoRankingPage.class);
        startActivity(intent);
    }

    /**
     * Sends only the URL, under the "url" key, to WebViewOnlyActivity.
     */
    private void toWebView(String url) {
        Intent intent = new Intent();
        android.os.Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the BD record detail screen, which the record button chooses for holder 205.
     */
    private void tomyrecord() {
        String json = gson.toJson(main.myMissionInfo);
        String json2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        android.os.Bundle bundle = new Bundle();
        bundle.putString("data", json);
        bundle.putString("data2", json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoBDRecoerdDetail.class);
        startActivity(intent);
    }

    /**
     * Opens the picture history screen, which the record button chooses for holders other than
     * 205.
     */
    private void toPichistory() {
        String json = gson.toJson(main.myMissionInfo);
        String json2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        android.os.Bundle bundle = new Bundle();
        bundle.putString("data", json);
        bundle.putString("data2", json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityPicHistory.class);
        startActivity(intent);
    }

    /**
     * Opens the BD edit screen behind the upload button shown for holder 205.
     */
    private void toBDedit() {
        String json = gson.toJson(main.myMissionInfo);
        String json2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        android.os.Bundle bundle = new Bundle();
        bundle.putString("data", json);
        bundle.putString("data2", json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityPicBDEdit.class);
        startActivity(intent);
    }

    /**
     * Opens the exercise edit screen behind every share button.
     */
    private void toExerciseEdit() {
        String json = gson.toJson(main.myMissionInfo);
        String json2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        android.os.Bundle bundle = new Bundle();
        bundle.putString("data", json);
        bundle.putString("data2", json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityPicExerciseEdit.class);
        startActivity(intent);
    }
}
