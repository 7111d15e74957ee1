/*
 * Shows a running mission inside a WebView and switches the surrounding counters, tips and buttons
 * according to the mission's state. The host activity supplies the mission definition, user and
 * token, and this fragment asks the data service for the user's progress on each resume. The reply
 * arrives in mHandler, which parses it, builds the page URL with progress parameters and picks one
 * display case. A function dialog opens record, ranking or rule pages, and it clears isRefresh so
 * that returning from them skips one reload.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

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
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym.MissioninfoPoseDetetectionRecoerdDetail;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoRankingPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.util.Calendar;
import java.util.Locale;

/**
 * 任務進行中的 Fragment，用 WebView 展示任務
 */
public class MissioninfoActivityPicExerciseWeb extends Fragment {

    private WebView webview;
    private TextView tvCount,tvCount_tpis, tvTotal_tips;
    private Button btn, btnFunc;
    ProgressBar mProgressbar;

    /**
     * Host activity, set in onAttach; its myMissionInfo, getHost() and getToken() feed every URL
     * and intent built here.
     */
    private MissioninfoActivityPicExercise main;

    //服務
    private MissionDataService missionDataService = new MissionDataService();
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    //任務資料
    private MissionInfo missionInfo = null;
    /**
     * Used for the current GMT date in the end and not-started checks, and for the same-day check
     * on the finish time.
     */
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * The same date format is used to parse the server reply in mHandler and to serialize the
     * extras passed to the next pages.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    // onResume 時依 isRefresh 決定是否重新取得任務資料
    // => 跳到其他頁面前設為 false，返回時就不重新載入
    private boolean isRefresh = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if this fragment is attached to any other activity,
        // so it can only live in MissioninfoActivityPicExercise.
        main = (MissioninfoActivityPicExercise)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.webview4_sync, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview must come first because init touches btn, which is only assigned there.
        findview();
        init();
    }

    private void init() {
        // Asks the mission service for the posting limits of this mission; mHandler later reads
        // missionDataService.isOnlyOnceLimite to choose how the share button behaves.
        missionDataService.API_ConfirmPostAndWordsLimite(main.myMissionInfo.getMissionNo(), getActivity());
        btn.setClickable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume and after any normal return, the progress is fetched again and the
        // page reloads; when isRefresh is false, one reload is skipped and the flag is reset so
        // the next resume fetches again.
        if(isRefresh)
            MissioninfoDataService.API_GetMissionInfo(main.myMissionInfo.getMissionNo(), main.getHost().getSerialNo(), getActivity(), mHandler);
        else
            isRefresh = true;

    }

    /** 看手機是中文或其他語言，中文回傳 0，其他回傳 1 */
    private int getLanguageEnv() {
        // Any "zh" locale returns 0 whatever its country, so zh-CN and zh-TW both give 0 and every
        // other language gives 1; the value is sent as the lng parameter.
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                return 0;
            }
            return 0;
        }
        return 1;
    }

    private void findview() {
        mProgressbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        btn = (Button) getView().findViewById(R.id.btn);
        btnFunc = (Button) getView().findViewById(R.id.btnsetting);
        tvCount = (TextView) getView().findViewById(R.id.tv);
        // Loads the font from assets on every call; the counter and the total tips share the same
        // typeface.
        tvCount.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf") );
        tvTotal_tips = (TextView) getView().findViewById(R.id.tv2);
        tvTotal_tips.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf") );
        tvCount_tpis = (TextView) getView().findViewById(R.id.index);
        tvCount_tpis.setText(R.string.label_sharecount);


        // Every status widget starts hidden until mHandler has data and decides which ones apply.
        tvCount.setVisibility(View.GONE);
        btnFunc.setVisibility(View.GONE);
        btn.setVisibility(View.GONE);
        tvTotal_tips.setVisibility(View.GONE);
        tvCount_tpis.setVisibility(View.GONE);


        webview = (WebView) getView().findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setTextZoom(100);
        // JavaScript and DOM storage are enabled so the mission page can run scripts and keep
        // local state, and the wide viewport with overview mode fits the page to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {  //更新網頁載入進度條
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden; any lower value shows it again if hidden, so a new
                // load after completion brings the bar back.
                if (progress == 100) {
                    mProgressbar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == mProgressbar.getVisibility()) {
                        mProgressbar.setVisibility(View.VISIBLE);
                    }
                    mProgressbar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        //主要按鈕，取得任務資料後才設定作用
        btn.setOnClickListener(new View.OnClickListener() {
            // Placeholder listener; mHandler replaces it with one that opens the edit page once
            // the mission allows sharing.
            @Override
            public void onClick(View v) {
            }
        });


        // The function button is shown right away so the dialog is reachable before any data
        // arrives.
        btnFunc.setVisibility(View.VISIBLE);
        btnFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_selector();

            }
        });
    }

    private void show_info(int info){
        Toast.makeText(getActivity(),info,Toast.LENGTH_SHORT).show();
    }
    private void show_info(String info){
        Toast.makeText(getActivity(),info,Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a seven-button dialog from a shared layout, labels and wires the first three, and
     * hides the rest.
     */
    private void Dialog_selector(){
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        final TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.label_func);
        final TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(R.string.label_func_list);


        final Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        final Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        final Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        final Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        final Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        final Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        final Button btn7 = (Button) dialog.findViewById(R.id.btn7);

        btn1.setText(R.string.label_my_record);
        btn2.setText(R.string.label_person_rank);
        btn3.setText(R.string.btn_missionintro);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before leaving so the return does not fetch and reload the page again.
                isRefresh = false;
                // Holder serial 205 opens the pose record detail page; every other holder opens
                // the picture history page.
                if(main.myMissionInfo.getHolderSerialNo() == 205) {
                    tomyrecord();
                }else{
                    toPichistory();
                }
                dialog.cancel();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh = false;
                tomyRank();
                dialog.cancel();
            }
        });


        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRefresh = false;
                // Opens the mission's rule string in a separate WebView activity.
                toWebView(main.myMissionInfo.getRule());
                dialog.cancel();
            }
        });




        //隱藏不必要的
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn7.setVisibility(View.GONE);



        dialog.show();

    }

    private void tomyRank(){// 進入到 ranking page
        // If no reply has arrived yet, missionInfo is null and Gson writes the text "null" as
        // data2.
        String param = gson.toJson(main.myMissionInfo);
        String param2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("data",param);
        b.putString("data2",param2);
        intent.putExtras(b);
        intent.setClass(getActivity(), MissioninfoRankingPage.class);
        startActivity(intent);
    }

    /**
     * The URL is passed as given; empty or null rules reach WebViewOnlyActivity unchanged.
     */
    private void toWebView(String url){
        Intent intent=new Intent();
        Bundle b = new Bundle();
        b.putString("url",url);
        intent.putExtras(b);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }

    private void tomyrecord(){// 進入到  my record page
        String param = gson.toJson(main.myMissionInfo);
        String param2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("data",param);
        b.putString("data2",param2);
        intent.putExtras(b);
        intent.setClass(getActivity(), MissioninfoPoseDetetectionRecoerdDetail.class);
        startActivity(intent);
    }
    private void toPichistory(){// 進入到  picture history page
        String param = gson.toJson(main.myMissionInfo);
        String param2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("data",param);
        b.putString("data2",param2);
        intent.putExtras(b);
        intent.setClass(getActivity(), MissioninfoActivityPicHistory.class);
        startActivity(intent);
    }

    /**
     * Opens the editor that submits the exercise, with the same data and data2 extras as the other
     * pages; reached only from the share button set in mHandler.
     */
    private void toExerciseEdit() {
        String param = gson.toJson(main.myMissionInfo);
        String param2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        {
            Bundle b = new Bundle();
            b.putString("data", param);
            b.putString("data2", param2);
            intent.putExtras(b);
        }
        intent.setClass(getActivity(), MissioninfoActivityPicExerciseEdit.class);
        startActivity(intent);
    }

    /**
     * Receives the mission-info reply requested in onResume, with the body under the "response"
     * key.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("response");
            // The literal text "null" means no progress record; missionInfo is cleared and the
            // page and widgets stay as they were.
            if(data.equalsIgnoreCase("null")) {
                missionInfo = null;
                return;
            }
            try{
                // Restores the reload flag so the next resume fetches fresh data.
                isRefresh=true;
                MissionInfo MissionInfoTmp = gson.fromJson(data, MissionInfo.class);
                missionInfo = MissionInfoTmp;

                //組出 webview 的網址與參數
                String LastString=main.myMissionInfo.getNote().endsWith("&") ? "&" : "";
                tvCount.setText("" + MissionInfoTmp.getStage() );
                // The note field holds the page address; the parameters are appended in one of
                // three ways: a note ending in "&" gets "uid=..." directly, a note already holding
                // "?" gets "&uid=...", and otherwise "?uid=..." starts the query.
                String url ="";
                if(LastString.equalsIgnoreCase("&"))
                {
                    url = main.myMissionInfo.getNote() +"uid="+ main.getHost().getSerialNo()+ "&msid="+ main.myMissionInfo.getMissionNo()+"&token="+ main.getToken()+
                             "&status="+missionInfo.getStatus()+ "&stage="+missionInfo.getStage()+ "&dist=" +missionInfo.getDistance()+
                             "&kcal="+missionInfo.getCalories()+ "&score="+missionInfo.getScore()+"&dur="+missionInfo.getDuration()+"&group="+missionInfo.getGroupNo()+ "&lng=" +getLanguageEnv();
                }else{
                     url = main.myMissionInfo.getNote() +(main.myMissionInfo.getNote().contains("?") ? "&uid=" : "?uid=")+ main.getHost().getSerialNo()+ "&msid="+ main.myMissionInfo.getMissionNo()+"&token="+ main.getToken()+
                            "&status="+missionInfo.getStatus()+ "&stage="+missionInfo.getStage()+ "&dist=" +missionInfo.getDistance()+
                            "&kcal="+missionInfo.getCalories() +"&score="+missionInfo.getScore()+"&dur="+missionInfo.getDuration()+"&group="+missionInfo.getGroupNo()+ "&lng=" +getLanguageEnv();
                }

                // Taken now so the same-day check below compares the finish time against the
                // current date.
                Calendar missiontTime = Calendar.getInstance();

                // The page loads before the state checks, so every case below shows the mission
                // page.
                webview.loadUrl(url);

                //同步化視覺控制
                tvCount.setVisibility(View.GONE);
                // Everything is hidden again so only the widgets of the chosen case below become
                // visible.
                btnFunc.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                tvTotal_tips.setVisibility(View.GONE);
                tvCount_tpis.setVisibility(View.GONE);

                //更新任務
                tvCount.setText(Integer.toString(missionInfo.getStage()));//先更新固有任務的分數


                // The checks run in a fixed order and each returns: ended, not yet started,
                // completed (status 2), unlimited sharing, then the once-a-day rule; an ended
                // mission shows as ended even if its status is 2.
                if (  main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0) ) ) {//已結束
                    tvCount.setVisibility(View.VISIBLE);
                    tvCount_tpis.setVisibility(View.VISIBLE);
                    tvTotal_tips.setText(R.string.label_end);
                    tvTotal_tips.setVisibility(View.VISIBLE);
                    btnFunc.setVisibility(View.VISIBLE);
                    btn.setClickable(false);
                    return;
                }


                // Before the start time only the not-started tip appears; the counter and function
                // button stay hidden.
                if (  main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0) ) ) {//尚未開始
                    tvTotal_tips.setVisibility(View.VISIBLE);
                    tvTotal_tips.setText(R.string.index_unstart);
                    btn.setClickable(false);
                    return;
                }
                // Status 2 marks the mission completed: the stage count and the function button
                // are shown but sharing is disabled.
                if ( missionInfo.getStatus()==2 ) {
                    // 已完成
                    tvCount.setVisibility(View.VISIBLE);
                    tvCount_tpis.setVisibility(View.VISIBLE);
                    tvTotal_tips.setText(R.string.title_mission_completed);
                    tvTotal_tips.setVisibility(View.VISIBLE);
                    btn.setClickable(false);
                    btnFunc.setVisibility(View.VISIBLE);



                    return;
                }

                // From here the mission is running and not completed, so the counter and the
                // function button are always shown.
                tvCount.setVisibility(View.VISIBLE);
                tvCount_tpis.setVisibility(View.VISIBLE);
                btnFunc.setVisibility(View.VISIBLE);

                // When the posting limit is off, the share button is always offered and the
                // same-day check is skipped.
                if (missionDataService.isOnlyOnceLimite == false ){
                     btn.setVisibility(View.VISIBLE);
                     btn.setClickable(true);
                     btn.setText(R.string.btn_share);//表示上傳還未完成
                     btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toExerciseEdit();
                        }
                     });
                     return;
                }

                //每日任務有製作過
                if ( missionInfo.getStage() != 0 && gmt_tool.isSameDay(missiontTime,gmt_tool.showDateFromGMT(missionInfo.getFinishTime())) )
                {//表示已經有提交過
                    // Stage above 0 with a finish time on today's date means today's submission is
                    // done, so the button is hidden; for example stage 3 finished earlier today
                    // hides it, while the same record finished yesterday falls through to the
                    // share branch.
                    tvTotal_tips.setVisibility(View.VISIBLE);
                    tvTotal_tips.setText(R.string.label_mission_finished);
                    btn.setVisibility(View.GONE);
                    btn.setClickable(false);
                }
                else
                {
                    //有提交的權力
                    btn.setVisibility(View.VISIBLE);
                    // Reached when stage is 0 or the last finish was on another day, so a new
                    // submission is allowed.
                    btn.setClickable(true);
                    btn.setText(R.string.btn_share);//表示上傳還未完成
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toExerciseEdit();
                        }
                    });
                    return;
                }
                return;
            }
            catch (Exception e){
                // Any parsing or field failure only prints the message; the widgets keep whatever
                // state they had reached before the exception.
                System.out.println( e.getMessage() );
            }
        }
    };


}
