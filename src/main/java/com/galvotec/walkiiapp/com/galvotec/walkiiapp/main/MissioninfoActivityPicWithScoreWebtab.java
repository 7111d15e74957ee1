/*
 * Shows a mission's web page with the user's progress attached, and controls the share/update
 * button below it, inside MissioninfoActivityPicWithScore. On creation it sets up the WebView with
 * a progress bar, wires the buttons and calls the post-limit API. Each onResume fetches the
 * mission info again into mHandler. The handler stores the result in missionInfo and builds the
 * page URL from the host's mission note plus the user and progress parameters. It then loads the
 * page and chooses the button state from the mission's time window and the once-a-day limit. The
 * navigation methods pass the host mission and the fetched missionInfo as JSON extras to other
 * screens.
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

public class MissioninfoActivityPicWithScoreWebtab extends Fragment {
    private MissioninfoActivityPicWithScore main;
    private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
    private WebView webview;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private MissionDataService missionDataService = new MissionDataService();
    /**
     * Latest mission info from the server; null until the first response arrives or after a "null"
     * response, and in that case the screens opened below receive it serialized as null.
     */
    private MissionInfo missionInfo=null;
    ProgressBar mProgressbar;
    GMTTransfer gmtTool = new GMTTransfer();
    private TextView tv;
    private TextView tv2;
    private TextView index;
    private Button btn;
    private Button btnFunc;
Gson gson = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .create();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (MissioninfoActivityPicWithScore) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview4_sync, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findview();
        init();
    }


    private void findview() {
        Button button = (Button) getView().findViewById(R.id.btnsetting);
        // Hidden here, but the same view is fetched again as btnFunc below and made visible there,
        // so it ends up shown and opens the function dialog.
        button.setVisibility(View.GONE);
        mProgressbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        btn=(Button)getView().findViewById(R.id.btn);
        btnFunc=(Button)getView().findViewById(R.id.btnsetting);

        tv=(TextView)getView().findViewById(R.id.tv);
        tv2=(TextView)getView().findViewById(R.id.tv2);
        // The stage number in tv uses a font loaded from the app's assets.
        tv.setTypeface(Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/trade.ttf"));

        index=(TextView)getView().findViewById(R.id.index);
        index.setText(R.string.label_sharecount);
        // tv stays hidden until a mission response fills it with the stage.
        tv.setVisibility(View.GONE);

        webview = (WebView) getView().findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);//如果访问的页面中有JavaScript，则WebView必须设置支持JavaScript
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {


                // At 100 the bar is hidden; any lower value shows the bar again if needed and
                // moves it, so a new page load brings the bar back.
                if(newProgress == 100){
                    mProgressbar.setVisibility(View.INVISIBLE);
                }else{
                    if(View.INVISIBLE == mProgressbar.getVisibility()){
                        mProgressbar.setVisibility(View.VISIBLE);
                    }
                    mProgressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScoreEdit();
            }
        });

        // Initial label and handler only; once a response arrives the handler relabels the button
        // to share or hides it.
        btn.setText(R.string.btn_update);

        btnFunc.setVisibility(View.VISIBLE);
        btnFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_selector();
            }
        });



    }

    private void init(){
        missionDataService.API_ConfirmPostAndWordsLimite(main.myMissionInfo.getMissionNo(), getActivity());
        // The button stays unclickable until mHandler decides its state from the fetched mission
        // info.
        btn.setClickable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the score edit screen refreshes the page and the
        // button state.
        MissioninfoDataService.API_GetMissionInfo(main.myMissionInfo.getMissionNo(), main.getHost().getSerialNo(),getActivity(), mHandler);
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String jsonData = data.getString("response");
            if(jsonData.equalsIgnoreCase("null")) {
                missionInfo=null;
            }else{
                try{
                    MissionInfo m=gson.fromJson(jsonData,MissionInfo.class);
                    missionInfo=m;///////////////////////////////////////get the missioninfo

                    String url="";
                    // Picks the joiner for the uid parameter: a note ending in "&" gets "uid="
                    // directly, a note that already has a query gets "&uid=", and any other note
                    // gets "?uid=". For example "page?a=1" becomes "page?a=1&uid=". An empty note
                    // makes substring throw, and the catch below logs it without loading a page.
                    if(main.myMissionInfo.getNote().substring(main.myMissionInfo.getNote().length()-1).equalsIgnoreCase("&"))
                        url = main.myMissionInfo.getNote()+"uid=";
                    else if(main.myMissionInfo.getNote().contains("?"))
                        url = main.myMissionInfo.getNote()+"&uid=";
                    else
                        url = main.myMissionInfo.getNote()+"?uid=";


                    // Appends the user serial, mission number, token and the fetched progress
                    // values. lng is 0 for any Chinese locale and 1 otherwise.
                    url = url + main.getHost().getSerialNo() +
                            "&msid="+ main.myMissionInfo.getMissionNo() +
                            "&token="+ main.getToken()+
                            "&status="+m.getStatus()+
                            "&stage="+m.getStage()+
                            "&dist="+m.getDistance()+
                            "&kcal="+m.getCalories()+
                            "&score="+m.getScore()+
                            "&dur="+m.getDuration()+
                            "&group="+m.getGroupNo()+
                            "&lng="+getLanguageEnv();
                    Calendar now = Calendar.getInstance();
                    webview.loadUrl(url);
                    tv.setText(""+m.getStage());
                    tv.setVisibility(View.VISIBLE);
                    index.setVisibility(View.VISIBLE);
                    // The mission window is checked against the current time from gmtTool: after
                    // the end the button is hidden and the finished label shown, and before the
                    // start it is hidden and the not-started label shown.
                    if(main.myMissionInfo.isEnd(gmtTool.setGMTdate(0))){

                        btn.setVisibility(View.GONE);
                        tv2.setText(R.string.index_finished);
                        tv2.setVisibility(View.VISIBLE);
                        btn.setClickable(false);
                    }else if(main.myMissionInfo.isPrepare(gmtTool.setGMTdate(0))){

                        btn.setVisibility(View.GONE);
                        tv2.setVisibility(View.VISIBLE);
                        tv2.setText(R.string.index_unstart);
                        btn.setClickable(false);
                    }else{
                        // With the once-only limit on, a finish time that falls on today hides the
                        // button only when the stage is non-zero. A stage of 0, or no finish
                        // today, still offers sharing.
                        if(missionDataService.isOnlyOnceLimite){
                            // The null check comes before the date conversion, so a mission never
                            // finished skips straight to the share branch.
                            if(m.getFinishTime() != null && gmtTool.isSameDay(now,gmtTool.showDateFromGMT(m.getFinishTime()))) {
                                if(m.getStage()!=0){
                                    tv2.setVisibility(View.VISIBLE);
                                    tv2.setText(R.string.index_finish_today);
                                    btn.setVisibility(View.GONE);
                                    btn.setClickable(false);
                                }else{
                                    btn.setVisibility(View.VISIBLE);
                                    btn.setClickable(true);
                                    btn.setText(R.string.btn_share);
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toScoreEdit();
                                        }
                                    });
                                }
                            }else{

                                btn.setVisibility(View.VISIBLE);
                                btn.setClickable(true);
                                btn.setText(R.string.btn_share);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toScoreEdit();
                                    }
                                });
                            }
                        }else{
                            btn.setVisibility(View.VISIBLE);
                            btn.setClickable(true);
                            btn.setText(R.string.btn_share);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    toScoreEdit();
                                }
                            });

                        }

                    }

                }catch (Exception e){
                    // Any parse or URL error is only logged, leaving the web page, labels and
                    // button as they were.
                    System.out.println(e.getMessage());
                }


            }
        }
    };


    /**
     * Of its seven buttons, only btn1 (the picture history) and btn3 (the mission introduction)
     * stay visible; each one closes the dialog after starting its screen.
     */
    private void Dialog_selector(){
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);

        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.label_funcs);

        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        cont.setText(R.string.label_funcslist);

        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);



        btn1.setText(R.string.btn_myrecord);
        btn3.setText(R.string.btn_mission_intro);

        btn2.setVisibility(View.GONE);


        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                toPichistory();

                dialog.cancel();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                dialog.cancel();
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the mission's rule text as a URL in a separate web view screen.
                toWebView(main.myMissionInfo.getRule());

                dialog.cancel();
            }
        });

        btn4.setVisibility(View.GONE);

        btn5.setVisibility(View.GONE);

        btn6.setVisibility(View.GONE);

        btn7.setVisibility(View.GONE);

        btn2.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Only the language decides the result: every zh locale returns 0, whatever its country, and
     * all others return 1.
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
            // every other Chinese locale gets the same code
            return 0;
        }
        return 1;
    }

    /**
     * Opens the record detail screen with the host mission under "data" and the fetched
     * missionInfo under "data2".
     */
    private void tomyrecord(){

        String json=gson.toJson(main.myMissionInfo);
        String json2=gson.toJson(missionInfo);
        Intent intent = new Intent ();
        Bundle bundle = new Bundle();
        bundle.putString("data" ,json);
        bundle.putString("data2" ,json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoBDRecoerdDetail.class);;
        startActivity(intent);
    }

    /**
     * Uses the same "data" and "data2" extras as the score edit screen, but opens the picture
     * history.
     */
    private void toPichistory(){

        String json=gson.toJson(main.myMissionInfo);
        String json2=gson.toJson(missionInfo);
        Intent intent = new Intent ();
        Bundle bundle = new Bundle();
        bundle.putString("data" ,json);
        bundle.putString("data2" ,json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityPicHistory.class);;
        startActivity(intent);
    }

    private void toWebView(String url){

        Intent intent = new Intent ();
        Bundle bundle = new Bundle();

        bundle.putString("url" ,url);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }

    /**
     * Reached from the button in every state that shows it. missionInfo may still be null if no
     * response has been parsed yet.
     */
    private void toScoreEdit(){

        String json=gson.toJson(main.myMissionInfo);
        String json2=gson.toJson(missionInfo);
        Intent intent = new Intent ();
        Bundle bundle = new Bundle();
        bundle.putString("data" ,json);
        bundle.putString("data2" ,json2);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityPicScoreEdit.class);;
        startActivity(intent);
    }

}
