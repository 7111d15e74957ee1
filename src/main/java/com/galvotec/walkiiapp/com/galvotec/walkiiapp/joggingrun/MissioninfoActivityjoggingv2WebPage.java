/*
 * Hosts a mission page inside the jogging mission activity, showing it in a WebView and adding
 * native buttons for starting a run and opening related pages. Creating the fragment asks
 * missionDetailViewModel for the run options, and each resume may call loadMissionInfo; the
 * observers store the options in items_list and hand each arriving MissionInfo to
 * updateUIWithMissionInfo, which loads the page and chooses between a status line and the
 * challenge button. The challenge button opens a duration dialog only when the date in
 * mSystemDateControl falls on the same day as the device clock. The isRenewWeb flag decides
 * whether returning to the fragment reloads the page.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.joggingrun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.SystemDateControl;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MissioninfoActivityjoggingv2WebPage extends Fragment {
    /**
     * Page view set up in findview; updateUIWithMissionInfo loads the mission URL into it and the
     * error callbacks hide it.
     */
    private WebView webview;
    /**
     * Host activity, cast in onAttach; the code reads myMissionInfo, getToken() and getHost() from
     * it.
     */
    private MissioninfoActivityjoggingv2 main;
    private ListView lv;
    ProgressBar bar;
    private Button btnAction, btnfunc;
    private TextView tvCount, tvCount_tips, tvStatus_tips;
    private MissionInfoViewModel mMissionInfoViewModel;
    private MissionDetailViewModel missionDetailViewModel;
    private MissionInfo missionInfo = null;
    public MyMissionInfo myMissionInfo;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Dates are written and read as "yyyy-MM-dd HH:mm:ss"; this instance builds the JSON extras
     * for the ranking and jogging screens and parses the record list.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private ArrayList<MissionInfoDetail> missioninfodetail_arry = new ArrayList<MissionInfoDetail>();
    /**
     * True means the next onResume reloads mission info and the page. Opening the record, demo,
     * rule or ranking page sets it false, so coming back keeps the current page; picking a run
     * sets it true, so the page is reloaded after the run.
     */
    private boolean isRenewWeb = true;
    /**
     * Run options from missionDetailViewModel; when empty, the duration dialog falls back to four
     * fixed durations.
     */
    private List<MissionDetail> items_list = new ArrayList<MissionDetail>();
    private SystemDateControl mSystemDateControl = new SystemDateControl();


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity;
        // onAttach runs before onActivityCreated, so main is set there.
        main= (MissioninfoActivityjoggingv2) activity;    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_sync, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findview must run before observeViewModel, because the mission-info observer writes to
        // the WebView and the buttons it looks up.
        init();
        findview();

        // Must be read from the host before fetchMissionDetailData, which takes its mission
        // number.
        myMissionInfo = main.myMissionInfo;
        mMissionInfoViewModel = new ViewModelProvider(this).get(MissionInfoViewModel.class);
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(),main.getToken());
        observeViewModel();
    }

    private void observeViewModel() {
        // Observers are tied to the activity's lifecycle; a null MissionInfo or error is ignored.
        mMissionInfoViewModel.getMissionInfoLiveData().observe(getActivity(), missionInfo -> {
            if (missionInfo != null) {
                updateUIWithMissionInfo(missionInfo);
            }
        });

        mMissionInfoViewModel.getErrorLiveData().observe(getActivity(), errorMessage -> {
            if (errorMessage != null) {
                show_info(String.valueOf(errorMessage));
            }
        });

        missionDetailViewModel.getMissionDetailList().observe(getActivity(), missionDetailList -> {
            if (missionDetailList != null) {
                // Replaces the list wholesale, so a duration dialog opened after this reflects the
                // latest options.
                items_list = missionDetailList;
            }
        });
    }

    private void updateUIWithMissionInfo(MissionInfo missionInfo) {
            this.missionInfo = missionInfo;
            Calendar startTime = Calendar.getInstance();
            String url = myMissionInfo.getWebViewUrl(main.myMissionInfo, missionInfo);
            // Appends the account serial number and token to the URL from getWebViewUrl as uid and
            // token parameters, each joined with '&'.
            url += "&uid=" + main.getHost().getSerialNo() + "&token=" +main.getToken();
            webview.setVisibility(View.VISIBLE);
            webview.loadUrl(url);
            // Status widgets are hidden and the button is made unclickable first, so exactly one
            // of the three branches below decides what shows.
            btnAction.setVisibility(View.GONE);
            tvCount_tips.setVisibility(View.GONE);
            tvCount.setVisibility(View.GONE);
            tvStatus_tips.setVisibility(View.GONE);
            btnAction.setClickable(false);
            // An ended mission shows index_over, a mission still in preparation shows
            // index_mission_prep, and only otherwise does the challenge button appear and become
            // clickable; both checks get the value GMTTransfer.setGMTdate(0) returns.
            if(main.myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))){
                tvStatus_tips.setText(R.string.index_over);
                tvStatus_tips.setVisibility(View.VISIBLE);
            }
            else  if(myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))){
                tvStatus_tips.setText(R.string.index_mission_prep);
                tvStatus_tips.setVisibility(View.VISIBLE);
            }
            else {
                btnAction.setText(R.string.btn_challenge);
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setClickable(true);
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes mSystemDateControl, whose sysDate the challenge button compares with the
        // device date.
        mSystemDateControl.api_getSystiem();
        if(isRenewWeb) {
            // Reloading mission info makes the observer call updateUIWithMissionInfo again, which
            // reloads the page.
            mMissionInfoViewModel.loadMissionInfo(main.myMissionInfo.getMissionNo(), main.getToken(), main.getHost().getSerialNo());
        } else
            isRenewWeb = !isRenewWeb;
    }

    private void findview() {
        tvCount = getView().findViewById(R.id.tv);
        tvStatus_tips = getView().findViewById(R.id.tv2);
        tvCount_tips = getView().findViewById(R.id.index);
        btnAction = (Button) getView().findViewById(R.id.btn);
        btnfunc = (Button) getView().findViewById(R.id.btnupload);
        bar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        webview = (WebView) getView().findViewById(R.id.webview);
        // Everything stays hidden until mission info arrives and updateUIWithMissionInfo decides
        // what to show.
        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);

        WebSettings settings = webview.getSettings();
        // A fixed text zoom keeps the page at its own size whatever font scale the system uses;
        // the wide viewport and overview mode fit the page to the screen width.
        settings.setTextZoom(100);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and otherwise shows the current percentage, reappearing if
                // a new load starts after it was hidden.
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
        // Page scripts reach WebAppInterface as the global object "android".
        webview.addJavascriptInterface(new WebAppInterface(), "android");
        // Extends MyWebViewClient: non-http links are handed to other apps
        webview.setWebViewClient(new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("intent://")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if (!getActivity().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                                startActivity(intent);
                            }
                            return true;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!url.startsWith("http")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // http and https links return false, so the WebView loads them itself.
                return false;
            }
        });

        btnAction.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Runs only when sysDate is set and falls on the same calendar day as the device
                // time; otherwise it shows "time err". For example, if the device clock has moved
                // a day ahead of the date in sysDate, the duration dialog does not open.
                if(mSystemDateControl.sysDate!=null) {
                    if(gmt_tool.isSameDay(gmt_tool.showDateFromGMT(GMTTransfer.setGMTdate(0)),
                            gmt_tool.showDateFromGMT(mSystemDateControl.sysDate)))
                        Dialog_selector_target_min();
                    else
                        show_info("time err");
                }
                else{
                    show_info("time err");
                }
            }
        });

        btnfunc.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Dialog_selector();
            }
        });
    }

    private int getLanguageEnv(){
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if("zh".equals(language)){
            if("cn".equals(country)){
                return 0;
            } else if("tw".equals(country)){
                return 0;
            }
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * Opens a fixed demo page URL in WebViewOnlyActivity, passed in the "url" extra.
     */
    private void toWebViewDemo() {
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        String url = "https://demo.example/test/func/yt_player.html?yt=cOLuEu0Jnxg";
        bundle.putString("url", url);
        i.putExtras(bundle);
        i.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(i);
    }
    private void AlertViewDialog(String title, String cont ){
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);

        Button btn1 = (Button) dialog.findViewById(R.id.button2);
        TextView btn_title = (TextView) dialog.findViewById(R.id.content);
        TextView btn_cont = (TextView) dialog.findViewById(R.id.desc);
        btn_title.setText(title);
        btn_cont.setText(cont);

        btn1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

    }


    /**
     * Lays out the function menu on dialog_uploadselect3: btn1 my record, btn2 demo, btn3 rules,
     * btn4 ranking, btn5 cancel; btn6 to btn8 are hidden.
     */
    private void Dialog_selector() {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        ((TextView)dialog.findViewById(R.id.title)).setText(R.string.label_func);
        ((TextView)dialog.findViewById(R.id.cont)).setText(R.string.label_func_list);

        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        Button btn8 = (Button) dialog.findViewById(R.id.btn8);

        btn7.setVisibility(View.GONE);
        btn4.setVisibility(View.VISIBLE);
        btn5.setVisibility(View.VISIBLE);
        btn6.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);


        btn1.setText(R.string.label_my_record);
        btn3.setText(R.string.btn_missionintro);

        btn1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Each navigation sets isRenewWeb false first, so onResume keeps the current page
                // when the user comes back.
                isRenewWeb = false;
                Mission.toNewWebviewHistory(getActivity(),main.myMissionInfo);
                dialog.cancel();
            }
        });


        btn2.setText(R.string.lebel_demonstration);
        btn2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isRenewWeb = false;
                toWebViewDemo();
                dialog.cancel();
            }
        });

        btn3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isRenewWeb = false;
                // The rule string from myMissionInfo is opened as a URL in WebViewOnlyActivity.
                toWebView(myMissionInfo.getRule());
                dialog.cancel();
            }
        });

        btn4.setText(R.string.label_person_rank);
        btn4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                isRenewWeb = false;
                tomyRank();
                dialog.cancel();
            }
        });


        btn5.setText(R.string.btn_cancel);
        btn5.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Lists run choices on the same dialog layout, using up to seven option buttons, with btn8
     * kept as cancel.
     */
    private void Dialog_selector_target_min(){
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        ((TextView)dialog.findViewById(R.id.title)).setText(R.string.title_select_dur);
        ((TextView)dialog.findViewById(R.id.cont)).setText(R.string.cont_select_dur);

        // Only the first seven entries of items_list can get a button; any further entries are not
        // shown.
        int[] items_setup = new int[]{R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4,R.id.btn5,R.id.btn6,R.id.btn7};
        // Fallback labels and their durations in seconds (300, 600, 1200, 1800) line up by index
        // and are used only when items_list is empty.
        String[] items_setup_none = new String[]{"５分鐘","10分鐘","20分鐘","30分鐘"};
        final int[] items_target_duration = new int[]{5*60,10*60,20*60,30*60};

        for (int i=0;i<items_setup.length;i++) {
            // With options loaded, button i shows desc1 of entry i and, for example, three entries
            // show btn1 to btn3 and hide btn4 to btn7.
            if(items_list.size() > 0) {
                if (i < items_list.size()) {
                    Button btn = (Button) dialog.findViewById(items_setup[i]);

                    btn.setText(items_list.get(i).desc1);
                    btn.setVisibility(View.VISIBLE);

                    final int items_index = i;

                    btn.setOnClickListener(new Button.OnClickListener() {
                        public void onClick(View v) {
                            isRenewWeb = true;
                            // desc2 is parsed as the step target and param is passed as the
                            // duration; Integer.parseInt throws NumberFormatException if desc2 is
                            // not a decimal integer.
                            tojogging(Integer.parseInt(items_list.get(items_index).desc2),
                                    items_list.get(items_index).param);
                            dialog.cancel();
                        }
                    });
                } else {
                    Button btn1 = (Button) dialog.findViewById(items_setup[i]);
                    btn1.setVisibility(View.GONE);
                }
            }
            else{
                // Without options, btn1 to btn4 get the four fixed durations with a step target of
                // 0, and btn5 to btn7 are hidden.
                if(i<items_setup_none.length){
                    Button btn = (Button)dialog.findViewById(items_setup[i]);
                    btn.setText(items_setup_none[i]);
                    btn.setVisibility(View.VISIBLE);
                    final int items_index = i;
                    btn.setOnClickListener(new Button.OnClickListener() {
                        public void onClick(View v) {
                            isRenewWeb = true;
                            tojogging(0, items_target_duration[items_index]);
                            dialog.cancel();
                        }
                    });
                }
                else{
                    Button btn1 = (Button)dialog.findViewById(items_setup[i]);
                    btn1.setVisibility(View.GONE);
                }
            }
        }

        Button btn_cancel = (Button)dialog.findViewById(R.id.btn8);
        btn_cancel.setText(R.string.btn_cancel);
        btn_cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Opens a full-screen record list; lv must be assigned before the request starts, because
     * mHandler_ sets the adapter on it when the data arrives.
     */
    public void Dialog_history(){
        final Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
        dialog.setContentView(R.layout.missioninfo_bmi_page);

        Button btn_back = (Button) dialog.findViewById(R.id.btn_back);
        ((TextView) dialog.findViewById(R.id.my_record)).setText(R.string.title_event_record);
        lv = dialog.findViewById(R.id.listView);

        btn_back.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());

        dialog.show();
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the fragment; it binds the freshly downloaded records to the list view.
     */
    private Handler mHandler_  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {

                infoList adapter = new infoList();
                adapter.setMissioninfolist(missioninfodetail_arry);
                lv.setAdapter(adapter);

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };

    /**
     * Posts {accountSerialNo, missionNo} as JSON on a new thread and reads the "dataList" field of
     * the reply. If the field holds records, they are decoded into a new list and an empty message
     * is sent to mHandler_. A missing key or a literal "null" value sends no message, so the list
     * is not refreshed.
     */
    private void API_GetMissionInfoDetailList(int nomissionNo){
        final String URLpath =  getText(R.string.api_getMissionInofDetailList).toString();
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                String ret_data = "";
                HashMap<String,Object> postdata = new HashMap<String,Object>();
                postdata.put("accountSerialNo", main.getHost().getSerialNo());
                postdata.put("missionNo", nomissionNo);

                String jsonstr =  new Gson().toJson(postdata);

                try {
                    ret_data = HttpUtile.getHtmlByPost(URLpath, jsonstr);
                    JSONObject json_dat = new JSONObject(ret_data);
                    String jsonstrDataList = json_dat.getString("dataList");
                    if (ret_data!=null && !jsonstrDataList.equalsIgnoreCase("null")) {
                        try {
                            // A new list is created and filled before the message is sent, and the
                            // adapter later holds that same list.
                            missioninfodetail_arry = new ArrayList<MissionInfoDetail>();
                            TypeToken<List<MissionInfoDetail>> token = new TypeToken<List<MissionInfoDetail>>() {};
                            List<MissionInfoDetail> mission_arry = gson.fromJson(jsonstrDataList, token.getType());
                            for (MissionInfoDetail item : mission_arry)
                            {
                                missioninfodetail_arry.add(item);
                            }
                            Message msgM = new Message();
                            msgM.setData(data);
                            mHandler_.sendMessage(msgM);

                        } catch(Exception e)  {
                            System.out.println(e.getMessage());
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private void show_info( String info){
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    private void toWebView(String url) {
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        i.putExtras(bundle);
        i.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(i);
    }

    private void tomyRank() {
        String data = gson.toJson(myMissionInfo);
        String data2 = gson.toJson(missionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putString("data2", data2);

        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityjoggingv2RankingPage.class);
        startActivity(intent);
    }

    private void tojogging(int step, int dur) {
        String data = gson.toJson(myMissionInfo);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putInt("target_dur", dur);
        bundle.putInt("target_step", step);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissioninfoActivityjogging.class);
        startActivity(intent);
    }

    private void toCoupon() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CouponActivity.class);
        startActivity(intent);
    }

    /**
     * Only its error callbacks apply to the page, through the subclass installed in findview.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            if (!url.contains("jp.naver.line.android")) wv.loadUrl(url);
            if (url.contains("jp.naver.line.android")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures blank the page and hide the WebView; failed images or
            // scripts leave the page visible.
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webview.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // WebView calls this for HTTP error statuses (400 and above), handled the same way as
            // load errors.
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                webview.setVisibility(View.GONE);
            }
        }
    }

    public class WebAppInterface {

        @JavascriptInterface
        public void showToast(String message) {
            // The message "coupon", in any letter case, opens CouponActivity.
            if(message.equalsIgnoreCase("coupon"))
                toCoupon();
            else {
                try {
                    JSONObject json = new JSONObject(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private void init() {
    }

    /**
     * Adapter for the record list; the list it receives is used as is, not copied.
     */
    class infoList extends BaseAdapter {
        private List<MissionInfoDetail> detailk_list = new ArrayList<MissionInfoDetail>();

        public void setMissioninfolist(List<MissionInfoDetail> list) {
            detailk_list = list;
        }

        @Override
        public int getCount() {
            return detailk_list.size();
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_missioninfodetail, parent, false);
                holder = new ViewHolder();
                holder.cont = (TextView) convertView.findViewById(R.id.data);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.unit = (TextView) convertView.findViewById(R.id.unit);
                holder.cont.setTextSize(17.0f);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MissionInfoDetail o = detailk_list.get(position);

            UnitTrans unitTrans = new UnitTrans();
            // The size is set to 20 on every bind, so the value of 17 set at inflation never
            // shows; the text turns red when getSource() is 1 or more.
            holder.cont.setText("" + o.getDuration());
            holder.cont.setTextSize(20);
            if (o.getSource() >= 1) {
                holder.cont.setTextColor(0xFFFF0000);
            }

            // The distance value is divided by 60 and truncated; for example, 1830 is shown as "30
            // min".
            holder.unit.setText("" + (int)(o.getDistance()/60)+" min");
            holder.unit.setTextColor(0xFF888888);
            String StartTime = new GMTTransfer().showDatewithyyyymmddhhmmss_WithTimeZon(o.getFinishTime(),o.getTimeZone());
            // The formatted time is split on spaces into date and time lines, so a string with no
            // space throws ArrayIndexOutOfBoundsException on t_[1].
            String[] t_=StartTime.split(" ");
            holder.date.setText(t_[0]+"\n"+t_[1]);
            return convertView;
        }

        private class ViewHolder {
            public TextView cont, date,unit;
        }
    }

    private Handler mHandler_gettargetlist = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bd = msg.getData();
            String ret_data = bd.getString("response");

            if (!ret_data.equalsIgnoreCase("null")) {
                try {
                    items_list = new ArrayList<MissionDetail>();
                    TypeToken<List<MissionDetail>> token = new TypeToken<List<MissionDetail>>() {
                    };
                    List<MissionDetail> mission_light_arry = gson.fromJson(ret_data, token.getType());
                    for (MissionDetail item : mission_light_arry) {
                        items_list.add(item);
                    }

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            } else {
                items_list = new ArrayList<MissionDetail>();
            }
        }
    };

    private HashMap<String,String> datamapping = new HashMap<String, String>();

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bd = msg.getData();
            String ret_data = bd.getString("response");
            if (!ret_data.equalsIgnoreCase("null")) {
                try {
                    datamapping  = new HashMap<String,String>();
                    TypeToken<List<MissionDetail>> token = new TypeToken<List<MissionDetail>>() {};
                    List<MissionDetail> mission_light_arry = gson.fromJson(ret_data, token.getType());
                    for (MissionDetail item : mission_light_arry) {
                        if(Integer.parseInt(item.id.category)< 10000){
                            int idx = Integer.parseInt(item.id.category);
                            datamapping.put(Integer.toString(idx),item.desc2);
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };
}
