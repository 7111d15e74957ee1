/*
 * Shows one exercise mission. On each resume it fetches the mission's current state, builds a page
 * address from the mission note plus query parameters, and loads that page in the embedded web
 * view. Status labels and the action button show whether the mission is over, in preparation,
 * finished or open. The mission arrives as JSON in the "data" intent extra, and the account and
 * token come from the "loc_data" preferences. A function dialog opens a history list, a ranking
 * page or the rules page; each choice clears isRefresh so the next resume skips one refetch. The
 * history list chains two requests through handlers: category labels first, then detail rows that
 * the adapter labels by rounded distance.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoRankingPage;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public  class MissioninfoActivityExerciseOnly extends AppCompatActivity {
    private WebView webview;
    private Button btnAction,btnfunc;
    /**
     * Reset to the current GMT time each time a mission response is handled.
     */
    private Date nowdate=new Date();
    private TextView tvCount_tips,tvCount,tvStatus_tips;
    private MissioninfoDataService missionInfoDataService=new MissioninfoDataService();
    /**
     * Latest server state of the mission. It is null until the first response arrives or after a
     * response of null, and it is passed to the ranking page in either state.
     */
    private MissionInfo missionInfo=null;
    private ListView lv;
    GMTTransfer gmt_tool=new GMTTransfer();
    /**
     * Mission passed in through the intent; init must fill it before onResume reads its mission
     * number.
     */
    public MyMissionInfo myMissionInfo;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Cleared just before this screen opens a child screen or dialog, so the following onResume
     * skips exactly one fetch and sets it back to true.
     */
    private boolean isRefresh=true;
    /**
     * Maps a category number, normalised by integer parsing, to its label text; the list adapter
     * looks rows up here by rounded distance.
     */
    private HashMap<String,String> datamapping=new HashMap<>();
    /**
     * Filled on the worker thread of the detail request and read by mHandler_ on the main thread;
     * it is always replaced with a new list, never cleared in place.
     */
    private ArrayList<MissionInfoDetail> missioninfodetail_arry=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide();
        // Views are bound before init, and both run before onResume starts the first fetch, whose
        // handler writes into these views.
        findview();
        init();
    }
    private void init()
    {
        Intent it = getIntent();
        Bundle data = it.getExtras();
        // getExtras returns null when the activity is started without extras, so every caller must
        // supply the JSON string under data.
        String vData = data.getString("data");
        myMissionInfo = gson.fromJson(vData, MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());
    }
    /**
     * Returns 0 for any Chinese locale, because both zh branches leave the default in place, and 1
     * for every other language. For example, en-US gives 1 and zh-TW gives 0. The value becomes
     * the lng parameter of the page address.
     */
    private int getLanguageEnv() {
        int languageEnv = 0;
        Locale defloc = Locale.getDefault();
        String language = defloc.getLanguage();
        String country = defloc.getCountry().toLowerCase();
        if ("zh".equals(language))
        {
            if ("cn".equals(country))
            {
                languageEnv = 0;
            }
            else if ("tw".equals(country))
            {
            }
        }
        else
        {
            languageEnv = 1;
        }
        return languageEnv;
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(isRefresh)
        {
            // The reply arrives in mHandler_mission, which builds the page address and sets the
            // labels.
            missionInfoDataService.API_GetMissionInfo(myMissionInfo.getMissionNo(),this.getHost().getSerialNo(),this,mHandler_mission);
        }else
        {isRefresh=true;}

    }

    private void findview()
    {
        tvCount = (TextView) findViewById(R.id.tv);
        tvStatus_tips = (TextView) findViewById(R.id.tv2);
        tvCount_tips = (TextView) findViewById(R.id.index);
        tvCount.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
        btnAction = (Button) findViewById(R.id.btn);
        btnfunc = (Button) findViewById(R.id.btnupload);
        bar =(ProgressBar) findViewById(R.id.myProgressBar);
        webview=(WebView)findViewById(R.id.webview);
        // The action button and labels start hidden; only the mission response decides which of
        // them to show.
        btnAction.setVisibility(View.GONE);
        tvCount_tips.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvStatus_tips.setVisibility(View.GONE);

        WebSettings webSettings = webview.getSettings();
// 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this web view rather than handing it
        // to another app.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(
                 new WebChromeClient()
                {
                    @Override
                    public void onProgressChanged(WebView view, int progress)
                    //载入进度改变而触发
                    {
                        // At 100 the bar hides. Any lower value makes it visible again, so a later
                        // page load shows the bar anew.
                        if (progress == 100)
                        {
                            bar.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            if (View.INVISIBLE== bar.getVisibility())
                            {
                                bar.setVisibility(View.VISIBLE);
                            }
                            bar.setProgress(progress);
                        }
                        super.onProgressChanged(view, progress);
                    }
                }
                );
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toEdit();
            }
        });
        btnfunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_selector();
            }
        });
    }
    public WalkingInfo getWalkinginfo()
    {
        // The preference key is itself a string resource. The value stored under it is the JSON
        // parsed below, and a missing entry makes fromJson return null.
        String vData=outputData_String(getText(R.string.walkinginfo).toString());
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        WalkingInfo walkingInfo = gson.fromJson(vData, WalkingInfo.class);
        return walkingInfo;
    }
    ProgressBar bar;
    private void Actionbar(String Only)
    {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText(Only);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Returns null when no token was saved; string concatenation then puts the text null into the
     * page address.
     */
    public String getToken()
    {
        SharedPreferences sp  = this.getSharedPreferences("loc_data",  MODE_PRIVATE);
        String jsondata = sp.getString("token",null);
        return jsondata;
    }
    /**
     * Parses the stored account JSON on every call. Callers dereference the result directly, so an
     * account must be saved before this screen opens.
     */
    public Account getHost()
    {
        SharedPreferences sp  = this.getSharedPreferences("loc_data",  MODE_PRIVATE);
        String jsondata = sp.getString("account",null);
        Gson gson = new Gson();
        Account data = gson.fromJson(jsondata, Account.class);
        return data;
    }
    private String outputData_String(String indata)
    {
        SharedPreferences sp  = this.getSharedPreferences("loc_data",  MODE_PRIVATE);
        String data = sp.getString(indata,null);
        return data;
    }
    /**
     * Only the first three buttons of the shared selector layout are used; the others are hidden.
     * Each handler clears isRefresh before opening its target, so the next onResume does not
     * refetch.
     */
    private void Dialog_selector() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);
        TextView ti = (TextView) dialog.findViewById(R.id.title);
        TextView cont = (TextView) dialog.findViewById(R.id.cont);
        ti.setText(R.string.label_funcs);
        cont.setText(R.string.label_funcslist);
        Button btn1 = (Button) dialog.findViewById(R.id.btn1);
        Button btn2 = (Button) dialog.findViewById(R.id.btn2);
        Button btn3 = (Button) dialog.findViewById(R.id.btn3);
        Button btn4 = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        Button btn7 = (Button) dialog.findViewById(R.id.btn7);
        Button btn8 = (Button) dialog.findViewById(R.id.btn8);
        btn7.setVisibility(View.GONE);
        btn4.setVisibility(View.GONE);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btn8.setVisibility(View.GONE);
        btn1.setText(R.string.btn_myrecord);
        btn2.setText(R.string.btn_p_rank);
        btn3.setText(R.string.btn_mission_intro);
        btn1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                isRefresh=false;
                Dialog_history();
                dialog.cancel();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                isRefresh=false;
                tomyRank();
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                isRefresh=false;
                // The mission's rule value is used as the address loaded by the web-view-only
                // screen.
                toWebView(myMissionInfo.getRule());
                dialog.cancel();
            }
        });
        dialog.show();
    }
    private void toWebView(String url)
    {
        Intent it=new Intent();
        Bundle data=new Bundle();
        data.putString("url",url);
        it.putExtras(data);
        it.setClass(this,WebViewOnlyActivity.class);
        this.startActivity(it);
    }
    /**
     * If no mission response has arrived yet, missionInfo is null and Gson writes the text null
     * into data2.
     */
    private void tomyRank()
    {
        String vData=  gson.toJson(myMissionInfo);
        String vData2=  gson.toJson(missionInfo);
        Intent it=new Intent();
        Bundle data=new Bundle();
        data.putString("data",vData);
        data.putString("data2",vData2);
        it.putExtras(data);
        it.setClass(this,MissioninfoRankingPage.class);
        this.startActivity(it);
    }
    /**
     * Opens the edit screen with the same mission JSON that this screen received.
     */
    private void toEdit()
    {
        String vData=  gson.toJson(myMissionInfo);
        Intent it=new Intent();
        Bundle data=new Bundle();
        data.putString("data",vData);
        it.putExtras(data);
        it.setClass(this,MissioninfoActivityExerciseOnlyEdit.class);
        this.startActivity(it);
    }
    /**
     * Runs the POST on a new thread because network calls cannot run on the main thread. Every
     * outcome, including a null reply, a null dataList or an exception, ends in a post to
     * mHandler_, so the dialog list is always refreshed.
     */
    private void API_GetMissionInfoDetailList(final int misnno)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The bundle stays empty; the result reaches the handler through
                // missioninfodetail_arry instead.
                Bundle bundle = new Bundle();
                Map<String,Object> request_map=new HashMap<String,Object>();
                request_map.put("accountSerialNo",getHost().getSerialNo());
                request_map.put("missionNo",misnno);
                String url=getText(R.string.api_getMissionInofDetailList).toString();
                String requestbody=new Gson().toJson(request_map);
                String html=null;
                try
                {
                    html = HttpUtile.getHtmlByPost(url, requestbody);
                    if (html == null)
                    {
                        showEmptyDetailList();
                        return;
                    }
                    JSONObject jsobj = new JSONObject(html);
                    // getString throws when the key is missing, which lands in the outer catch. A
                    // JSON null comes back as the text null.
                    String astrArray=jsobj.getString("dataList");
                    if (astrArray.equalsIgnoreCase("null"))
                    {
                        showEmptyDetailList();
                        return;
                    }
                    if (html!= null && !astrArray.equalsIgnoreCase("null"))
                    {
                        try
                        {
                            // A new list is assigned rather than the old one cleared, so an
                            // adapter still holding the previous list is not changed underneath
                            // it.
                            missioninfodetail_arry =new ArrayList<MissionInfoDetail>();
                            Type listType = new TypeToken<List<MissionInfoDetail>>() {}.getType();
                            List<MissionInfoDetail> Ms = gson.fromJson(astrArray, listType);
                            // only entries with source 0 are listed
                            for (MissionInfoDetail kl :Ms)
                            {
                                if(kl.getSource()==0)
                                {
                                    missioninfodetail_arry.add(kl);
                                }
                            }
                            Message msg = new Message();
                            msg.setData(bundle);
                            mHandler_.sendMessage(msg);
                        } catch (Exception e)
                        {
                            System.out.println(e.getMessage());
                            showEmptyDetailList();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showEmptyDetailList();
                }
            }
        }).start();
    }
    /**
     * Safe to call from the worker thread because it only swaps in an empty list and posts to
     * mHandler_. The dialog then shows no rows instead of an older result.
     */
    private void showEmptyDetailList()
    {
        missioninfodetail_arry=new ArrayList<MissionInfoDetail>();
        mHandler_.sendMessage(new Message());
    }
    /**
     * lv is rebound to this dialog's list each time, so later adapter updates land in the newest
     * dialog. Loading starts with the category labels via mHandler, which in turn requests the
     * detail rows.
     */
    public void Dialog_history()
    {
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.missioninfo_bmi_page);
        Button btnBack = (Button) dialog.findViewById(R.id.btn_back);
        TextView trans=(TextView)dialog.findViewById(R.id.my_record);
        trans.setText("");
        lv=(ListView)dialog.findViewById(R.id.listView);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(),this,mHandler);
        dialog.show();
    }
    /**
     * Handlers created as fields during construction attach to the main thread's looper, so their
     * handleMessage bodies may touch views.
     */
    private private_Handle mHandler_mission= new private_Handle();
    private class private_Handle extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // The service reports no data with the text null. In that case missionInfo is cleared,
            // and the web view and labels keep their previous state.
            if(!response.equalsIgnoreCase("null"))
            {
                try
                {
                    MissionInfo fd = gson.fromJson(response, MissionInfo.class);
                    missionInfo=fd;
                    String url_tail="";
                    // The note is the base address, and the separator depends on how it ends. A
                    // note of page?a=1& gets uid= appended directly, page?a=1 gets &uid=, and page
                    // gets ?uid=.
                    String data_check= myMissionInfo.getNote().endsWith("&") ? "&" : "";
                    Calendar now = Calendar.getInstance();
                if(data_check.equalsIgnoreCase("&"))
                {
                    url_tail=myMissionInfo.getNote()+"uid=";
                }
                else if(myMissionInfo.getNote().contains("?"))
                {
                    url_tail=myMissionInfo.getNote()+"&uid=";
                }
                else
                {
                    url_tail=myMissionInfo.getNote()+"?uid=";
                }


                // The account serial, mission number, token, the server's status, stage, distance,
                // calories, score, duration and group, and the language code follow as query
                // parameters.
                url_tail=url_tail+ getHost().getSerialNo()
                        +"&msid="+myMissionInfo.getMissionNo()
                        +"&token="+ getToken()
                        +"&status="+fd.getStatus()
                        +"&stage="+fd.getStage()
                        +"&dist="+fd.getDistance()
                        +"&kcal="+fd.getCalories()
                        +"&score="+fd.getScore()
                        +"&dur="+fd.getDuration()
                        +"&group="+fd.getGroupNo()
                        +"&lng="+getLanguageEnv();
                    nowdate = gmt_tool.setGMTdate(0);
                    webview.loadUrl(url_tail);
                    // Everything is hidden again first, so a refresh after a state change does not
                    // leave an earlier label showing.
                    btnAction.setVisibility(View.GONE);
                    tvCount_tips.setVisibility(View.GONE);
                    tvCount.setVisibility(View.GONE);
                    tvStatus_tips.setVisibility(View.GONE);
                    btnAction.setClickable(false);
                    tvCount_tips.setText(R.string.tips_watchtimes);
                    tvCount.setText(Integer.toString(fd.getStage()));
                    // The checks run in order: ended, then in preparation, then status 2, and
                    // otherwise the mission is open and the add button is offered. Only type 41
                    // also shows the stage count once ended; a stage of 3 shows 3 beside its tip.
                    if (myMissionInfo.isEnd(gmt_tool.setGMTdate(0)))
                    {
                        tvStatus_tips.setText(R.string.index_over);
                        tvStatus_tips.setVisibility(View.VISIBLE);
                        if( myMissionInfo.getType()==41)
                        {
                            tvCount_tips.setVisibility(View.VISIBLE);
                            tvCount.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (myMissionInfo.isPrepare(gmt_tool.setGMTdate(0)))
                    {
                        tvStatus_tips.setText(R.string.index_mission_prep);
                        tvStatus_tips.setVisibility(View.VISIBLE);
                    }else if(fd.getStatus()==2){
                        tvStatus_tips.setText(R.string.index_finished);
                        tvStatus_tips.setVisibility(View.VISIBLE);
                    }else {
                        btnAction.setText(R.string.btn_add);
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setClickable(true);
                    }
                } catch (Exception e)
                {
                    System.out.println(e.getMessage());
                }
            }else
            {
                missionInfo=null;
            }
        }
    }
    /**
     * Receives the category list that Dialog_history requests, then starts the detail-row request.
     */
    private private_HandleDetail mHandler = new private_HandleDetail();
    private class private_HandleDetail extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            if(!response.equalsIgnoreCase("null"))
            {
                try
                {datamapping=new HashMap<>();
                    Type listType = new TypeToken<List<MissionDetail>>(){}.getType();
                    List<MissionDetail> devs= gson.fromJson(response, listType);
                    for(MissionDetail mds:devs)
                    {
                        // Categories 9990, 9991, 9992 and 9999 are skipped. The rest are parsed to
                        // int and back, so a code of 012 is stored under 12 to match the adapter's
                        // key. A non-numeric code throws; the catch logs it, and the detail rows
                        // are then never requested.
                        if(!mds.id.category.equalsIgnoreCase("9990") &&!mds.id.category.equalsIgnoreCase("9999")&&!mds.id.category.equalsIgnoreCase("9991")&&!mds.id.category.equalsIgnoreCase("9992"))
                        {
                            int key=Integer.parseInt(mds.id.category);
                            datamapping.put(Integer.toString(key),mds.desc2);
                        }
                    }
                    // The detail request starts only after the labels are in place, because the
                    // adapter reads datamapping while it draws rows.
                    API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
                } catch (Exception e)
                {
                    System.out.println(e.getMessage());
                }
            }
        }
    }
    private private_Handle_ mHandler_ = new private_Handle_();
    private class private_Handle_ extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                // Wraps the current list in a new adapter; lv was set by Dialog_history, which
                // starts this request chain.
                infoList infoList=new infoList();
                infoList.setMissioninfolist(missioninfodetail_arry);
                lv.setAdapter(infoList);

            } catch (Exception e)
            {
                System.out.println(e.getMessage());
            }
        }
    }
    class infoList extends BaseAdapter
    {
        private List<MissionInfoDetail> detailk_list =new ArrayList<MissionInfoDetail>();
        /**
         * Keeps the caller's list itself rather than a copy.
         */
        public void setMissioninfolist( List misinfolist)
        {
            this.detailk_list = misinfolist;
        }

        @Override
        public int getCount()
        {
            return detailk_list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // A newly inflated row stores its child views in a ViewHolder tag, so recycled rows
            // skip the findViewById lookups.
            if(view==null)
            {
                view = getLayoutInflater().inflate(R.layout.list_missioninfodetail, parent, false);
                holder = new ViewHolder();
                holder.cont =(TextView) view.findViewById(R.id.data);
                holder.date =(TextView) view.findViewById(R.id.date);
                holder.unit =(TextView) view.findViewById(R.id.unit);
                holder.cont.setTextSize(17);
                view.setTag(holder);
            }else
            {
                holder =(ViewHolder)view.getTag();
            }
            MissionInfoDetail detail=detailk_list.get(position);
            // The distance serves as the category key. It is rounded and looked up in datamapping,
            // so 11.6 rounds to 12 and shows the label stored for category 12; a number with no
            // label shows a blank.
            int minus=Math.round(detail.getDistance().floatValue());
            if(datamapping.get(Integer.toString(minus))!=null)
            {
                holder.cont.setText(datamapping.get(Integer.toString(minus)));
            }
            else
            {
                holder.cont.setText(" ");
            }
            holder.unit.setText(" ");
            Date data_p=detail.getFinishTime();
            // Shows the finish time as a year-month-day date through GMTTransfer.
            holder.date.setText(new GMTTransfer().showDatewithyyyymmdd(data_p));
            return view;
        }

        private class ViewHolder
        {
            public TextView cont;
            public TextView date;
            public TextView unit;
        }
    }

}
