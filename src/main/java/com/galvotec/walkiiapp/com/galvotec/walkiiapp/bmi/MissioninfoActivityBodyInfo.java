/*
 * Shows a mission's web page in a WebView and decides whether the user may add a new entry.
 * onCreate runs findview, which sets up the WebView, the progress bar and the ViewModel observers,
 * and then init, which parses the MyMissionInfo JSON passed in the intent and wires the add
 * button. Each onResume asks the ViewModel to reload the mission record unless a dialog action has
 * just cleared isRenewWeb. Each loaded record triggers updateUI, which builds the page URL from
 * the mission note, account, token and record fields, loads it, and sets the button and title
 * state. Two thread-plus-Handler request paths post server JSON back to the main thread in the
 * same way.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the mission description (myMissionInfo) and the latest server record (missionInfo); most
 * UI decisions read both.
 */
public class MissioninfoActivityBodyInfo extends BaseActivity {
    private WebView webview;
    private TextView tv ,tvCount,tvtips;
    ProgressBar bar;
    private Button btnAddNew,btnfunc;
    /**
     * Parsed from the intent in init; onResume, updateUI and every button handler dereference it,
     * so init must run before any of them.
     */
    public MyMissionInfo myMissionInfo;
    private ListView lv;
    /**
     * Only read when choosing btnfunc's visibility, and both outcomes show the button.
     */
    private MissionInfoDetail lastMissioninfodetail=null;
    /**
     * Refreshed with gmt_tool.setGMTdate(0) each time the page URL is rebuilt.
     */
    private Date nowdate=new Date();
    /**
     * Null until the ViewModel observer or mHandler_mission fills it; toDataEdit and tohistory
     * serialize it as the "data2" extra.
     */
    private MissionInfo missionInfo=null;
    /**
     * True means the next onResume reloads. For example, tapping "my record" sets it false, so
     * returning from that screen skips the reload, and onResume then flips it back to true so the
     * following resume reloads again.
     */
    private boolean isRenewWeb=true;
    private MissionInfoViewModel viewModel; // ViewModel

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate, so myMissionInfo and viewModel are already set; the result arrives
        // through the observer registered in observeViewModel.
        if (isRenewWeb) {
            // 呼叫 ViewModel 重新載入資料
            viewModel.loadMissionInfo(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
        } else {
            // Restores the flag so only one resume is skipped per dialog action.
            isRenewWeb = !isRenewWeb;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id that findview and Actionbar look up, or the casts
        // return null and later calls fail.
        setContentView(R.layout.webview3_sync);
        getSupportActionBar().hide(); // 隱藏App bar
        LogcatInfo.logInfo("MissioninfoActivityBodyInfo", MissioninfoActivityBodyInfo.class);
        // findview must come first: init sets text and listeners on btnAddNew and the title bar,
        // and onResume needs the viewModel created in findview.
        findview();
        init();
    }
    private void findview() {
        tvCount = (TextView) findViewById(R.id.tv);
        // The stage count is still written in updateUI but takes no space on screen.
        tvCount.setVisibility(View.GONE);
        tvtips = (TextView) findViewById(R.id.index);
        tvtips.setVisibility(View.GONE);// 剩餘天數不占版面
        btnAddNew = (Button) findViewById(R.id.btn);
        btnfunc= (Button) findViewById(R.id.btnupload);
        bar=findViewById(R.id.myProgressBar);
        webview=(WebView) findViewById(R.id.webview);
        tv = (TextView) findViewById(R.id.tv2);
        WebSettings websetting = webview.getSettings();
        // Fixes the page's text scale at 100% so the system font size setting doesn't enlarge the
        // web content.
        websetting.setTextZoom(100);
        //啟用支援javascript
        websetting.setJavaScriptEnabled(true);
        // Lets the page's scripts use localStorage and sessionStorage.
        websetting.setDomStorageEnabled(true);
        // 設定自適應螢幕兩者合用
        websetting.setUseWideViewPort(true); //將圖片調整到適合webview的大小
        websetting.setLoadWithOverviewMode(true); // 縮放至螢幕的大小
        // 頁面連結在 WebView 內開啟
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newprogress) {
                // At 100% the bar is hidden; any lower value re-shows it first, so a later page
                // load after a finished one shows progress again.
                if (newprogress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newprogress);
                }
                super.onProgressChanged(view, newprogress);
            }
        });
        btnfunc.setOnClickListener(view -> Dialog_functions());
        // Stays disabled until updateUI or the handler decides from the mission dates and status.
        btnAddNew.setEnabled(false);
        // 初始化 View Model
        viewModel= new ViewModelProvider(this).get(MissionInfoViewModel.class);
        // Observers use the activity as lifecycle owner, so they only receive values while it is
        // started and are removed when it is destroyed.
        observeViewModel();

    }
    private void observeViewModel(){
        // A null value is ignored, so the previous record and page stay on screen.
        viewModel.getMissionInfoLiveData().observe(this, missionInfo -> {
            if (missionInfo != null) {
                //Update UI
                this.missionInfo = missionInfo;
                updateUI(missionInfo);
            }
        });
        // Errors from the ViewModel are observed but produce no change on screen.
        viewModel.getErrorLiveData().observe(this, errorMessage -> {});
    }

    // 將 UI 更新邏輯抽取出來
    private void updateUI(MissionInfo missionInfo) {
        // Captured once so the same-day comparison below uses the moment the update began.
        Calendar today = Calendar.getInstance();
        String note = myMissionInfo.getNote();
        // Requires a non-empty note; an empty one makes substring(-1) throw
        // StringIndexOutOfBoundsException.
        String lastChar = note.substring(note.length() - 1);
        String url;
        // Picks the separator before uid: a note ending in "&" (e.g. "p?a=1&") gets "uid="
        // directly, a note containing "?" (e.g. "p?a=1") gets "&uid=", and one without (e.g. "p")
        // gets "?uid=".
        if(lastChar.equalsIgnoreCase("&")){
            url = myMissionInfo.getNote() + "uid=" + getHost().getSerialNo() +
                    "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken() +
                    "&status=" + missionInfo.getStatus() +
                    "&stage=" + missionInfo.getStage() +
                    "&age=" + missionInfo.getDuration() +
                    "&score=" + missionInfo.getScore() +
                    "&group=" + missionInfo.getGroupNo();
        }else{
            url = myMissionInfo.getNote() + (note.contains("?") ? "&uid=" : "?uid=") + getHost().getSerialNo() +
                    "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken() +
                    "&status=" + missionInfo.getStatus() +
                    "&stage=" + missionInfo.getStage() +
                    "&age=" + missionInfo.getDuration() +
                    "&score=" + missionInfo.getScore() +
                    "&group=" + missionInfo.getGroupNo();
        }
        nowdate = gmt_tool.setGMTdate(0);
        webview.loadUrl(url);
        // Disabled first; only the still-running, not-preparing, not-completed branches below
        // enable it again.
        btnAddNew.setEnabled(false);
        tvCount.setText("" + missionInfo.getStage());

        if (lastMissioninfodetail == null){
            btnfunc.setVisibility(View.VISIBLE);
        }else{
            btnfunc.setVisibility(View.VISIBLE);
        }

        // Decision order: an ended mission shows the "over" text and hides the button; a mission
        // in preparation shows the prep text and hides it; status 2 shows "completed" and hides
        // it; every other case enables the button and leaves the title text as it was.
        if(!myMissionInfo.isEnd(gmt_tool.setGMTdate(0))){
            if(myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))){
                tv.setText(R.string.index_mission_prep);
                btnAddNew.setClickable(false);
                btnAddNew.setVisibility(View.INVISIBLE);
            }else if(missionInfo.getStatus() == 2){
                btnAddNew.setVisibility(View.INVISIBLE);
                tv.setText(R.string.title_mission_completed);
                btnAddNew.setClickable(false);
            }else if( gmt_tool.isSameDay(today, gmt_tool.showDateFromGMT(this.missionInfo.getFinishTime()))
                    && missionInfo.getStage() != 0 ){
                btnAddNew.setEnabled(true);
            }else{
                btnAddNew.setEnabled(true);
            }
        }else{
            tv.setText(R.string.index_over);
            btnAddNew.setVisibility(View.INVISIBLE);
            btnAddNew.setClickable(false);
        }
    }

    /**
     * Expects the starting intent to carry a "data" extra holding MyMissionInfo JSON; without
     * extras, getString is called on null and throws.
     */
    private void init(){
        Intent it =this.getIntent();
        Bundle myData=it.getExtras();
        String data = myData.getString("data");
        this.myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        Actionbar(myMissionInfo.getMissionName());
        btnAddNew.setText(R.string.btn_add);
        //依任務類型開啟對應的編輯頁
        btnAddNew.setOnClickListener(view -> {
            // Type 52 opens the PB-and-picture editor, type 38 the weight-and-picture editor; any
            // other type makes the button do nothing.
            if( myMissionInfo.getType() == 52){
                toDataEdit(MissioninfoActivityEditPBAndPic.class);
            }else if(myMissionInfo.getType() == 38){
                toDataEdit(MissioninfoActivityEditWeightAndPic.class);
            }
        });
    }

    /**
     * Posts {"missionInfo":{"id":{missionNo, accountSerialNo}}} on a background thread and
     * forwards the response's "missionInfo" value as a string. A JSON null arrives as the text
     * "null"; a missing key or network failure throws, is printed, and no message is sent.
     */
    private void API_GetMissionInfo(final int missionno){
        new Thread(() -> {
            Bundle data = new Bundle();
            String url= getText(R.string.api_getmissioninfoByid).toString();
            MissionInfo info=new MissionInfo();
            MissionInfoId id=new MissionInfoId();
            id.setMissionNo(missionno);
            id.setAccountSerialNo(getHost().getSerialNo());
            info.setId(id);
            Map map = new HashMap();
            map.put("missionInfo",info);
            String input=gson.toJson(map);
            try {
                String res = HttpUtile.getHtmlByPost(url,input);
                JSONObject json=new JSONObject(res);
                String mission_string= json.getString("missionInfo");
                if(res != null){
                    //json變數裡面放到Bundle 傳給Hander
                    data.putString("response", mission_string);
                    Message message = new Message();
                    message.setData(data);
                    //1、呼叫Hander物件
                    MissioninfoActivityBodyInfo.this.mHandler_mission.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the thread that builds this field, the main thread during
     * activity construction, so handleMessage may update views.
     */
    private Handler mHandler_mission = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //從伺服器或是外部接收資料後，更新在畫面上
            //json變數裡面放入Message接收到String變數
            String jsondata = msg.getData().getString("response");
            //後端回傳Null表示沒有任務資訊，其餘都是回傳JSON
            if (jsondata.equalsIgnoreCase("null") )
            {
                // Clears the record but leaves the page and buttons as they were.
                missionInfo=null;
            }
            else  {
                try {
                    Calendar todays = Calendar.getInstance();
                    // Repeats updateUI's URL building and button decisions for this request path.
                    missionInfo=gson.fromJson(jsondata, MissionInfo.class);
                    String mm=myMissionInfo.getNote();
                    String lastStringChar = mm.substring(mm.length() - 1);
                    String url;
                    if(lastStringChar.equalsIgnoreCase("&")) {
                        url = myMissionInfo.getNote() +
                                "uid=" + getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo() +
                                "&token=" + getToken() + "&status=" + missionInfo.getStatus() + "&stage=" + missionInfo.getStage() +
                                "&age=" + missionInfo.getDuration() + "&score=" + missionInfo.getScore() +
                                "&group=" + missionInfo.getGroupNo();
                    }else {
                        url = myMissionInfo.getNote() + (mm.contains("?") ? "&uid=" : "?uid=") + getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo() +
                                "&token=" + getToken() + "&status=" + missionInfo.getStatus() + "&stage=" + missionInfo.getStage() +
                                "&age=" + missionInfo.getDuration() + "&score=" + missionInfo.getScore() +
                                "&group=" + missionInfo.getGroupNo();
                    }
                    nowdate = gmt_tool.setGMTdate(0);
                    webview.loadUrl(url);
                    btnAddNew.setEnabled(false);
                    tvCount.setText(""+missionInfo.getStage());

                    if (lastMissioninfodetail == null){
                        btnfunc.setVisibility(View.VISIBLE);
                    }else{
                        btnfunc.setVisibility(View.VISIBLE);
                    }

                    if(!myMissionInfo.isEnd(gmt_tool.setGMTdate(0))){
                        if(myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))){
                            tv.setText(R.string.index_mission_prep);
                            btnAddNew.setClickable(false);
                            btnAddNew.setVisibility(View.INVISIBLE);
                        }else if(missionInfo.getStatus() == 2){
                            btnAddNew.setVisibility(View.INVISIBLE);
                            tv.setText(R.string.title_mission_completed);
                            btnAddNew.setClickable(false);
                        }else if( gmt_tool.isSameDay(todays, gmt_tool.showDateFromGMT(missionInfo.getFinishTime()))
                                && missionInfo.getStage() != 0 ){
                            btnAddNew.setEnabled(true);
                        }else{
                            btnAddNew.setEnabled(true);
                        }
                    }else{
                        tv.setText(R.string.index_over);
                        btnAddNew.setVisibility(View.INVISIBLE);
                        btnAddNew.setClickable(false);
                    }
                } catch (Exception e) {
                    // Any failure here, such as malformed JSON or an empty note, is only printed,
                    // and the screen may be left partly updated.
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Fills the layout's own title bar, which stands in for the app bar hidden in onCreate.
     */
    private void Actionbar(String str) {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(str);
        btn_back.setOnClickListener(view -> MissioninfoActivityBodyInfo.this.finish());
    }
    public String getToken(){
        // Read on every call, so the URL always carries the token stored at that moment.
        return tokenHandler.getToke(this);
    }

    public Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * List adapter for MissionInfoDetail rows; setGroup must be called before it is attached,
     * because getCount reads list.size().
     */
    class infoList  extends BaseAdapter {

        private List list ;

        private  class ViewHolder {     // List item background setting
            public TextView cont ;      //Missioninfo data
            public TextView unit ;
            public TextView date ;      //Missioninfo FinishTime
        }

        public void setGroup(List list) {
            this.list = list ;
        }

        @Override
        public int getCount() {
            return list.size() ;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the element; getView reads the list directly.
            return position ;
        }

        @Override
        public long getItemId(int position) {
            return position ;
        }


        @SuppressLint({"InflateParams", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder ;    // Reference variable of ViewHolder stored in memory
            View v = convertView ;
            // Inflates and caches the row's views only for new rows; recycled rows reuse the
            // holder stored in the tag.
            if ( v == null )  {
                // Allocating spaces in memory and link res, layout.layout_item
                v = getLayoutInflater().inflate( R.layout.list_missioninfodetail, parent, false ) ;
                // The reference variable of ViewHolder (layout_item class) is generated.
                holder = new ViewHolder() ;
                //Link ve layout.layout_item's widgets
                holder.cont = (TextView) v.findViewById( R.id.data ) ;
                holder.date = (TextView) v.findViewById( R.id.date ) ;
                holder.unit = (TextView) v.findViewById( R.id.unit ) ;

                // storing holder in v's tag
                v.setTag( holder ) ;

            } else {// The view has been allocated in memory
                //The holde of v's tag is returned.
                holder = (ViewHolder) v.getTag() ;
            }
            // Set session information to be displayed on layout.layout_item
            MissionInfoDetail info= (MissionInfoDetail) list.get(position);
            // Default row text, formatted with the device locale: calories 70.25 and distance 22.5
            // give "70.3 kg/ 22.5 %".
            holder.cont.setText(String.format("%.1f",info.getCalories())+" kg/ " +String.format("%.1f",info.getDistance()) + " %" ) ;

            holder.cont.setTextSize(14);
            // Type 66 replaces the text with rounded distance and calories plus duration: 120.4,
            // 80.6 and 72 give "120/81 Pulse:72".
            if(myMissionInfo.getType()==66){        //BloodInfor
                holder.cont.setText( Math.round(info.getDistance()) + "/" +Math.round(info.getCalories())+ " Pulse:"+info.getDuration()  ) ;
            }

            holder.unit.setText(" "  ) ;
            GMTTransfer gmt=new GMTTransfer();
            // Each row makes its own GMTTransfer to format the finish time.
            holder.date.setText(gmt.showDatewithyyyymmdd(info.getFinishTime()));

            return v ;
        }
    }

    /**
     * Posts {"accountSerialNo", "missionNo"} on a background thread and forwards the response's
     * "dataList" value to mHandler_list; failures are printed and nothing is sent.
     */
    private void API_GetMissionInfoDetailList(final int missionNo){
        new Thread(() -> {
            Bundle data = new Bundle();

            Map map = new HashMap();
            map.put("accountSerialNo",getHost().getSerialNo());
            map.put("missionNo",missionNo);

            String url=getText(R.string.api_getMissionInofDetailList).toString();
            String input=gson.toJson(map);
            try {
                String res = HttpUtile.getHtmlByPost(url,input);
                JSONObject json=new JSONObject(res);
                String mission_infoDetail_string= json.getString("dataList");
                if(res != null){
                    //json變數裡面放到Bundle 傳給Hander
                    data.putString("response", mission_infoDetail_string);
                    Message message = new Message();
                    message.setData(data);

                    //1、呼叫Hander物件
                    MissioninfoActivityBodyInfo.this.mHandler_list.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private Handler mHandler_list= new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //從伺服器或是外部接收資料後，更新在畫面上
            //json變數裡面放入Message接收到String變數
            String jsondata = msg.getData().getString("response");
            //後端回傳Null表示沒有資料，其餘都是回傳JSON

            if (jsondata.equalsIgnoreCase("null") )
            {
            }
            else  {
                try {
                    // The TypeToken keeps the element type, which a plain List.class would lose to
                    // erasure, so Gson builds MissionInfoDetail objects.
                    Type type =
                            new TypeToken<List<MissionInfoDetail>>() {}.getType();
                    List<MissionInfoDetail> historyList =
                            gson.fromJson(jsondata,type);

                    infoList info;
                    // A new adapter is created for every response instead of updating the old one.
                    info =new infoList();
                    info.setGroup(historyList);
                    lv.setAdapter(info);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    /**
     * Builds the function dialog from a shared six-button layout; four buttons are used, buttons 5
     * and 6 are hidden.
     */
    private void Dialog_functions (){
        final Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView tvtitle=dialog.findViewById(R.id.title);
        tvtitle.setText(R.string.label_func);
        TextView tvCont=dialog.findViewById(R.id.cont);
        tvCont.setText(R.string.label_func_list);

        Button btn1=dialog.findViewById(R.id.btn1);
        Button btn2=dialog.findViewById(R.id.btn2);
        Button btn3=dialog.findViewById(R.id.btn3);
        Button btn4=dialog.findViewById(R.id.btn4);
        Button btn5=dialog.findViewById(R.id.btn5);
        Button btn6=dialog.findViewById(R.id.btn6);

        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);

        btn1.setText(R.string.label_my_record);
        btn2.setText(R.string.btn_chart);
        btn4.setText(R.string.btn_cancel);
        btn3.setText(R.string.btn_missionintro);

        //紀錄
        btn1.setOnClickListener(view -> {
            // Set before leaving so that coming back from the record screen does not reload the
            // page.
            isRenewWeb = false;
            Mission.toNewWebviewHistory(this, myMissionInfo);
            dialog.cancel();
        });

        //圖表
        btn2.setOnClickListener(view -> {
            isRenewWeb = false;
            // Type 52 opens the blood-pressure list page and type 38 the BMI list page, each given
            // uid, msid and token; for other types nothing opens, yet the flag stays false, so the
            // next onResume skips one reload.
            if (  myMissionInfo.getType() == 52) {
                String html_bpLIST="https://www.fitness-portal.example/test/2024/bp_list.html";
                html_bpLIST=html_bpLIST+"?uid="+getHost().getSerialNo()+"&msid="+ myMissionInfo.getMissionNo() +"&token="+ getToken();
                toWebView(html_bpLIST);
            }else if(myMissionInfo.getType() == 38){
                String html="https://www.fitness-portal.example/test/2024/bmi_list.html";
                html=html+"?uid="+getHost().getSerialNo()+"&msid="+myMissionInfo.getMissionNo()+"&token="+getToken();
                toWebView(html);
            }
            dialog.cancel();
        });
        //說明
        btn3.setOnClickListener(view -> {
            isRenewWeb = false;
            // Opens the mission's rule value as a URL in WebViewOnlyActivity.
            toWebView(myMissionInfo.getRule());
            dialog.cancel();
        });
        //取消
        btn4.setOnClickListener(view -> dialog.cancel());


        dialog.show();
    }
    GMTTransfer gmt_tool=new GMTTransfer();
    /**
     * Initialized before onCreate; its "yyyy-MM-dd HH:mm:ss" date format governs both parsing the
     * intent and server JSON and serializing records for other screens.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Passes both objects as JSON extras "data" and "data2"; if no record has loaded yet, Gson
     * writes missionInfo as "null".
     */
    private void toDataEdit(final Class<?> cls) {
        String data= gson.toJson(myMissionInfo);
        String data2= gson.toJson(missionInfo);

        Intent intent = new Intent();
        Bundle encodeBundle = new Bundle();
        encodeBundle.putString("data", data);
        encodeBundle.putString("data2", data2);
        intent.putExtras(encodeBundle);
        intent.setClass(this, cls);
        startActivity(intent);
    }

    /**
     * The target activity reads the address from the "url" extra.
     */
    private void toWebView(final String url){
        Intent it = new Intent();
        Bundle myData = new Bundle();
        myData.putString("url", url );
        it.putExtras(myData);
        it.setClass(this, WebViewOnlyActivity.class);
        startActivity(it);
    }

    /**
     * Same hand-off as toDataEdit, aimed at the picture-history screen.
     */
    private void tohistory(){
        String data= gson.toJson(myMissionInfo);
        String data2= gson.toJson(missionInfo);

        Intent intent = new Intent();
        Bundle encodeBundle = new Bundle();
        encodeBundle.putString("data", data);
        encodeBundle.putString("data2", data2);
        intent.putExtras(encodeBundle);
        intent.setClass(this, MissioninfoActivityBodyInfoPicHistory.class);
        startActivity(intent);
    }
    /**
     * The int overload takes a string resource id, the other overload literal text.
     */
    private void show_info(int strResoure) {
        Toast.makeText(this, strResoure, Toast.LENGTH_SHORT).show();
    }

    private void show_info(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
}
