/*
 * Shows one mission's detail page and lets the user join it. The mission arrives as JSON in the
 * launching intent; its rule page is loaded into a WebView, and a join button's label, colour and
 * click path depend on the mission's end and stop-join dates, its type and its grouping type. Each
 * network call runs on its own Thread, posts a JSON body to an endpoint read from string
 * resources, and returns results either through a Handler (so dialogs and button changes happen on
 * the main thread) or by writing fields such as mgroupNo, arrayList_group and
 * isConfirmTeamsSetting, which later clicks read. Two view models supply the vendorship record and
 * the group number through LiveData. Joining runs as a chain: an optional allowed-group check, an
 * optional password, then a team list, a direct insert, or dialogs that create or join a team;
 * success opens MyMissionListActivity with the mission number.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.VendorshipViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BMI_Calulate;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissionActivity extends BaseActivity {

    /**
     * Decoded once in init from the "data" extra and read by nearly every method and click
     * listener afterwards, so nothing here may run before init has set it.
     */
    private Mission mMission;
    private WebView webview;
    private ImageView topImg;
    ProgressBar bar;
    private Button btnJoin,btn_share;
    /**
     * Reference time from GMTTransfer.setGMTdate(0), taken once in init; isEnd and isStopJoin
     * compare the mission against it to pick the join button's state.
     */
    private Date sysDate;

    /**
     * Copied from mMission.getsearch(); when true, init attaches the share listener to btn_share.
     */
    private boolean isCanbeShare=false;

    /**
     * Request code checked in onActivityResult; only a result for code 9 with RESULT_OK marks the
     * mission as joined.
     */
    private int USERDATA =9;

    /**
     * Team names shown in Dialog_teamList, kept in the same order as arrayList_group so a tapped
     * row position maps back to the GroupInfo at that index.
     */
    private ArrayList<String> arrayList_teams =new ArrayList<>();
    /**
     * Teams of this mission as decoded by API_GetGroupinfo; Dialog_teamList reads the group number
     * from here by row position.
     */
    private ArrayList<GroupInfo> arrayList_group =new ArrayList<>();
    /**
     * Group number sent by API_insertMissionInfo. Several sources write it: the mission-detail
     * observer, the vendorship observer and a tap in the team list. The last write before the
     * insert wins. It starts at 0.
     */
    private int mgroupNo =0;
    /**
     * Holds state filled by API_ConfirmJoinGroupLimit (the allowed-join array) and
     * API_GetTeamMaxMembers (the team size limit); the join click and API_getGroupInfo read these
     * later.
     */
    private ServiceTool serviceTool =new ServiceTool();
    /**
     * Set by a tap on a team row; the team list's confirm button does nothing until it is true.
     */
    private boolean isSelect =false;
    /**
     * True once API_GetGroupinfo has loaded a non-null team list; comfirmTeamlist uses it to
     * choose between showing the list and inserting directly.
     */
    private boolean isConfirmTeamsSetting =false;

    /**
     * Shared Gson for decoding the mission and vendorship and for encoding request bodies, with
     * Date fields written and read as "yyyy-MM-dd HH:mm:ss"; API_GetGroupinfo builds its own
     * instance with the same format.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Stays null until the VendorshipData observer decodes a record; while it is null the join
     * click skips the allowed-group check.
     */
    private Vendorship mvendorship=null;

    private MissionDetailViewModel missionDetailViewModel;
    private VendorshipViewModel vendorshipViewModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the platform throws,
        // so this line has to stay ahead of the layout call.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webview_activity_banner);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        // The layout has its own title row (set up by Actionbar), so the support action bar is
        // hidden.
        getSupportActionBar().hide();
        // findview must run first because init uses webview, topImg, btnJoin and btn_share
        // straight away.
        findview();
        init();
    }

    private void init(){

        // The "data" extra must hold the Mission as JSON in the date format of gson; a decode
        // failure inside the try below stops the rest of the setup.
        String tmp= this.getIntent().getExtras().getString("data");
        try {
            mMission =gson.fromJson(tmp, Mission.class);
            GMTTransfer gmtTransfer =new GMTTransfer();
            sysDate= gmtTransfer.setGMTdate(0);
            // Downloads the mission image into topImg in the background; the page load below does
            // not wait for it.
            new DownloadImageTask(topImg).execute(mMission.getMissionImageUrl());

            // For types 42 and 98 the rule is a page URL that gets the user's serial number, the
            // mission number and the token appended as query parameters; other types load the rule
            // unchanged.
            if (mMission.getType()==42||mMission.getType()==98) {
                String location = "";
                // A rule ending in "&" gets the parameters added straight on; otherwise "?" is put
                // in front. Example: rule "p?a=1&" becomes "p?a=1&uid=7&msid=3&token=t", and rule
                // "p" becomes "p?uid=7&msid=3&token=t".
                if (mMission.getRule().substring(mMission.getRule().length()-1).equalsIgnoreCase("&")) {
                    location = mMission.getRule() + "uid=" + getHost().getSerialNo()
                            + "&msid=" + mMission.getMissionNo() + "&token=" + getToken();
                } else {
                    location = mMission.getRule() + "?uid=" + getHost().getSerialNo()
                            + "&msid=" + mMission.getMissionNo() + "&token=" + getToken();
                }
                webview.loadUrl(location);
            } else {
                webview.loadUrl(mMission.getRule());
            }


            Actionbar(mMission.getMissionName());
            isCanbeShare=mMission.getsearch();
            // The button stays unclickable until mHandler_missionInfo learns that the user has no
            // record for this mission and installs the click listener.
            btnJoin.setClickable(false);
            // Fills serviceTool's allowed-join array, which the join click compares with the
            // user's vendorship group.
            serviceTool.API_ConfirmJoinGroupLimit(mMission.getMissionNo(),this);
            // Both view models are obtained and their observers registered before the vendorship
            // and mapping requests further down are issued.
            missionDetailViewModel=new ViewModelProvider(this).get(MissionDetailViewModel.class);
            vendorshipViewModel=new ViewModelProvider(this).get(VendorshipViewModel.class);
            observeViewModel();

            // When the mission is shareable, a tap sends the mission name as subject and the rule
            // URL as plain text through a chooser; the button itself is set INVISIBLE here.
            if(isCanbeShare) {
                btn_share.setVisibility(View.INVISIBLE);
                btn_share.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mMission.getMissionName());
                        sendIntent.putExtra(Intent.EXTRA_TEXT, mMission.getRule());
                        startActivity(Intent.createChooser(sendIntent, "Share link!"));
                    }
                });
            }

            // Checks run in order: an ended mission shows "over", a mission closed to joining
            // shows "stop join", and only a mission that is neither reaches the type branches.
            // Only those branches call API_GetMissionInfo, so for ended or closed missions the
            // button stays gray and unclickable.
            if(mMission.isEnd(sysDate))
            {
                btnJoin.setText(R.string.index_over);
                btnJoin.setTextColor(Color.GRAY);
                btnJoin.setBackgroundResource(R.drawable.btn_small_corn_gray);
            }
            else
            {
                if(mMission.isStopJoin(sysDate))
                {
                    btnJoin.setText(R.string.index_stopjoin);
                    btnJoin.setTextColor(Color.GRAY);
                    btnJoin.setBackgroundResource(R.drawable.btn_small_corn_gray);
                }
                else
                {

                    // For types 42 and 98 the web page handles taking part, so the button is
                    // hidden; API_GetMissionInfo still runs so that an existing record sends the
                    // user on to MyMissionListActivity.
                    if(mMission.getType()==42||mMission.getType()==98)
                    {
                        btnJoin.setVisibility(View.INVISIBLE);
                        API_GetMissionInfo();
                    }
                    else
                    {
                        // The vendorship record is requested for every other type; its observer
                        // sets mvendorship and mgroupNo.
                        vendorshipViewModel.getVendorshipData(getHost().getSerialNo(), getToken(), mMission.getHolderSerialNo());
                        // Dispatch on grouping. Group-type missions, and type-0 missions with
                        // grouping type 4 or 5, load the team size limit. Type-0 missions with
                        // grouping type 0 or 1 resolve a mapping number whose mission detail sets
                        // mgroupNo. Type-0 missions with grouping type 3, and non-group missions
                        // of any other type, load the team list. Example: type 0 with grouping
                        // type 2 triggers none of these.
                        if(mMission.isGrouptype())
                        {
                            serviceTool.API_GetTeamMaxMembers(mMission.getMissionNo(),this);
                        }
                        else if(mMission.getType()==0)
                        {
                            if(mMission.getGroupingType()==1)
                            {
                                vendorshipViewModel.getMappingNoById(getHost().getSerialNo(), getToken(), mMission.getHolderSerialNo());
                            }else if(mMission.getGroupingType()==4)
                            {
                                serviceTool.API_GetTeamMaxMembers(mMission.getMissionNo(),this);
                            }else if(mMission.getGroupingType()==5)
                            {
                                serviceTool.API_GetTeamMaxMembers(mMission.getMissionNo(),this);

                            }else if(mMission.getGroupingType()==0)
                            {
                                vendorshipViewModel.getMappingNoById(getHost().getSerialNo(), getToken(), mMission.getHolderSerialNo());
                            }
                            // This is a separate if, but 3 matches none of the values tested
                            // above, so at most one of these branches runs.
                            if(mMission.getGroupingType()==3)
                            {
                                API_GetGroupinfo(mMission.getMissionNo());
                            }
                        }else {
                            API_GetGroupinfo(mMission.getMissionNo());
                        }
                        // Runs last for these types; its reply is what finally enables the join
                        // button or redirects an existing participant.
                        API_GetMissionInfo();
                    }

                }
            }

        }catch (Exception e)
        {
            // Any exception during decoding or setup is only printed, and the remaining steps are
            // skipped, so the button keeps its unclickable state.
            e.printStackTrace();
        }

    }

    /**
     * Wires three LiveData streams. A mapping number triggers a mission-detail fetch by category,
     * whose param becomes mgroupNo. A vendorship JSON string is decoded into mvendorship and also
     * sets mgroupNo. Both paths write mgroupNo, so whichever arrives later decides the group used
     * by API_insertMissionInfo.
     */
    private void observeViewModel(){
        vendorshipViewModel.getMappingNoData().observe(this, s -> {
            if(s!=null){
                // The mapping number is passed as the category for the detail fetch; null
                // emissions are ignored.
                missionDetailViewModel.fetchMissionDetailDataByCategory(mMission.getMissionNo(),getToken(),
                        s);
            }
        });
        missionDetailViewModel.getMissionDetail().observe(this, s -> {
            if(s!=null){
                // The detail's param field is taken directly as the group number.
                mgroupNo=(s.param);
            }
        });
        vendorshipViewModel.VendorshipData().observe(this, s -> {
            if(s!=null){
                // VendorshipData emits raw JSON, decoded here with the shared gson so Date fields
                // parse with the same format.
                Vendorship tmp=gson.fromJson(s,Vendorship.class);
                mvendorship=tmp;
                if(tmp!=null){
                    mgroupNo=tmp.getGroupNo();
                }
            }
        });

    }
    /**
     * Posts {"missionNo": n} to the api_getgroup endpoint on a new thread. If "dataList" reads as
     * "null" (case ignored), the mission has no teams and isConfirmTeamsSetting becomes false.
     * Otherwise the GroupInfo list and the matching name list are rebuilt and the flag becomes
     * true. Nothing is sent to the UI; the result only matters at the next join click.
     */
    public void API_GetGroupinfo(final int missionNo)
    {
        new Thread(new Runnable() {
            public void run() {

                String api_url=getText(R.string.api_getgroup).toString();
                HashMap hashMap = new HashMap();
                hashMap.put("missionNo",missionNo);
                // Despite its name, strResponse is the request body that gets posted.
                String strResponse = new Gson().toJson(hashMap);
                Bundle bundle = new Bundle();
                try {
                    String strReturn = HttpUtile.getHtmlByPost(api_url,strResponse);
                    JSONObject jsonObject = new JSONObject(strReturn);

                    String dataList = jsonObject.getString("dataList");
                    if(dataList.equalsIgnoreCase("null"))
                    {
                        isConfirmTeamsSetting=false;
                    }
                    else
                    {

                        // A fresh name list is filled in the order of arrayList_group, so row i in
                        // Dialog_teamList is group i.
                        arrayList_teams=new ArrayList<>();
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                .create();
                        // The anonymous TypeToken subclass keeps the generic List<GroupInfo> type,
                        // so Gson builds GroupInfo elements instead of maps.
                        Type listType = new TypeToken<List<GroupInfo>>(){}.getType();
                        arrayList_group = gson.fromJson(dataList, listType);
                        for(GroupInfo g:arrayList_group)
                        {
                            arrayList_teams.add(g.getGroupName());
                        }
                        isConfirmTeamsSetting=true;
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Looks up the views and configures the main WebView: JavaScript and DOM storage on, wide
     * viewport with overview mode, a progress-bar chrome client, the "android" JavaScript bridge,
     * and MyWebViewClient for navigation.
     */
    private void findview(){

        webview = (WebView) findViewById(R.id.webview);
        btn_share = (Button)findViewById(R.id.btn_func);
        btnJoin = (Button)findViewById(R.id.btnJoin);
        WebSettings ws = webview.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        // Replaced below by MyWebViewClient; a WebView keeps only the last client set.
        webview.setWebViewClient(new WebViewClient());

        bar = (ProgressBar) findViewById(R.id.myProgressBar);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.requestFocus();
        webview.setScrollbarFadingEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webview.getSettings().setUseWideViewPort(true);
        webview.setBackgroundColor(Color.rgb(245, 245, 245));
        webview.getSettings().setLoadWithOverviewMode(true);

        // Keeps the progress bar in step with page loading. Example: progress 40 shows the bar (if
        // hidden) at 40, and progress 100 hides it again.
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(newProgress == 100){
                    bar.setVisibility(View.INVISIBLE);
                }else{
                    if(View.INVISIBLE == bar.getVisibility()){
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Page JavaScript reaches WebAppInterface as window.android; only its @JavascriptInterface
        // methods are callable from the page.
        webview.addJavascriptInterface(new WebAppInterface(), "android");
        webview.setWebViewClient(new MyWebViewClient());
        topImg=(ImageView)findViewById(R.id.top);
    }
    /**
     * Bridge object for the mission page. The WebView calls these methods from its own background
     * thread, not the main thread.
     */
    public class WebAppInterface {

        @JavascriptInterface
        public void showToast(String toast) {
            // No toast is shown: only the text "mission" (case ignored) does anything, opening the
            // user's mission list for this mission, and any other value is ignored.
            if (toast.equalsIgnoreCase("mission")) {
                toMyMissionListActivity();
            }

        }

    }


    /**
     * Keeps every navigation inside the same WebView by loading it here and returning true. URLs
     * containing the package string checked below are also parsed as intent URIs and started.
     */
    private class MyWebViewClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            if (url.contains("jp.naver.line.android")) {
                //Relay the url to the system Line.
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves the parsed intent to be resolved
                    // only by its action, data and the BROWSABLE category, so the URI cannot name
                    // an explicit target.
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
            return true;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Token sent with authenticated requests; it is read from tokenHandler on every call rather
     * than cached.
     */
    private String getToken(){
        return tokenHandler.getToke(this);
    }

    /**
     * Short toast for a string resource id, using the application context.
     */
    private void show_info(int msg){
        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets up the layout's own title bar: the mission name as title, and a back button that
     * finishes this activity.
     */
    private void Actionbar(String title){
        Button btn_back=(Button) findViewById(R.id.btn_back);
        TextView mtitle=(TextView) findViewById(R.id.tv_title);
        mtitle.setText(title);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MissionActivity.this.finish();
            }
        });

    }
    /**
     * Current account from UserDataHandler; it is read again on each call, including from the
     * worker threads.
     */
    private Account getHost(){

        return UserDataHandler.getAccountData(this);
    }
    /**
     * Asks whether the user already has a record for this mission. It posts a MissionInfo keyed by
     * mission number and account serial under "missionInfo", then forwards the reply's
     * "missionInfo" field as text to mHandler_missionInfo. If the request or parse throws, no
     * message is sent and the join button stays unclickable.
     */
    private void API_GetMissionInfo()
    {
        new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String api_url=getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo =new MissionInfo();
                MissionInfoId missionInfoId=new MissionInfoId();
                missionInfoId.setMissionNo(mMission.getMissionNo());
                missionInfoId.setAccountSerialNo(getHost().getSerialNo());
                missionInfo.setId(missionInfoId);
                HashMap hashMap = new HashMap();
                hashMap.put("missionInfo", missionInfo);
                String strResponse = gson.toJson(hashMap);
                try {
                    String strReturn = HttpUtile.getHtmlByPost(api_url,strResponse);
                    JSONObject jsonObject = new JSONObject(strReturn);
                    String dataList = jsonObject.getString("missionInfo");
                    if(strReturn!=null) {
                        bundle.putString("response", dataList);
                        Message message = new Message();
                        message.setData(bundle);
                        mHandler_missionInfo.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * Created during construction on the main thread, so handleMessage runs there. A "null" reply
     * means the user has not joined: the button is enabled and gets the join flow. Any other reply
     * marks the button joined and opens MyMissionListActivity at once.
     */
    private Handler mHandler_missionInfo = new Handler() {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String response = bundle.getString("response");
            if(response.equalsIgnoreCase("null"))
            {
                btnJoin.setClickable(true);
                btnJoin.setText(R.string.btn_join);
                btnJoin.setTextColor(Color.WHITE);
                btnJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 70 fetches the mission first and then shows the policy dialog;
                        // agreeing to the policy is what inserts the record.
                        if(mMission.getType()==70)
                        {
                            API_GetMission();
                        }
                        else
                        {
                            boolean isMatchGroup=false;
                            // The allowed-group gate applies only when both the allowed-join array
                            // and the vendorship are known. The user's group number, as a decimal
                            // string, is compared with each entry, ignoring case. Example: entries
                            // {"3","7"} with group 7 go on to the password step, while group 5
                            // gets the participation-limit dialog.
                            if(serviceTool.getAllowJoinArray()!=null&&mvendorship!=null)
                            {
                                String[] tmp=serviceTool.getAllowJoinArray();
                                for(int i=0;i<tmp.length;i++)
                                {
                                    if(tmp[i].equalsIgnoreCase(Integer.toString(mvendorship.getGroupNo())))
                                        isMatchGroup=true;
                                }
                                if(!isMatchGroup) {
                                    Dialog_showText(R.string.label_participation_limit, R.string.label_participation_limit_msg);
                                }else{
                                    comfirmisPassWord();
                                }
                            }
                            else
                            {
                                comfirmisPassWord();
                            }
                        }

                    }
                });
            }else{
                // An existing record marks the button joined and opens the mission list; this
                // activity is not finished, so it stays on the back stack.
                btnJoin.setText(R.string.btn_joined);
                btnJoin.setTextColor(Color.GRAY);
                btnJoin.setBackgroundResource(R.drawable.btn_small_corn_gray);
                toMyMissionListActivity();
            }


        }
    };
    /**
     * Opens MyMissionListActivity with the mission number as the int extra "msid".
     */
    private void toMyMissionListActivity(){

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("msid",mMission.getMissionNo());
        intent.putExtras(bundle);
        intent.setClass(MissionActivity.this, MyMissionListActivity.class);
        startActivity(intent);
    }
    /**
     * Entry point after the allowed-group gate. A password-protected mission shows
     * Dialog_Password, which repeats the routing below after a correct entry, so the two copies
     * must stay in step. Without a password: a non-group mission whose grouping type is not 4 or 5
     * goes to comfirmTeamlist; type 65 or grouping type 5 gets the dialog with a no-team option;
     * everything else gets Dialog_GroupSetting.
     */
    private void comfirmisPassWord(){
        if(mMission.isHavePassword())
        {
            LogcatInfo.showinfo("password true","missionActivtiy");
            Dialog_Password(mMission.getPassword());
        }
        else
        {
            if(!mMission.isGrouptype()&&mMission.getGroupingType()!=4&&mMission.getGroupingType()!=5)
            {
             comfirmTeamlist();
            }
            else{

                // Example: a non-group mission with grouping type 4 and type 65 gets the no-team
                // variant, and the same mission with another type gets Dialog_GroupSetting.
                if(mMission.getType()==65||mMission.getGroupingType()==5)
                {
                    Dialog_GroupSettingWithOneUser();
                }else
                {
                    Dialog_GroupSetting();
                }

            }
        }
    }
    /**
     * If a team list was loaded, the user picks a team; otherwise the record is inserted straight
     * away with the current mgroupNo.
     */
    private void comfirmTeamlist()
    {
        if(isConfirmTeamsSetting)
            Dialog_teamList(arrayList_teams);
        else
            API_insertMissionInfo(mMission.getMissionNo());
    }
    /**
     * Inserts the user's mission record with an explicit group number, stamped with
     * GMTTransfer.setGMTdate(0) as finish time. isHost is passed through to
     * insert_missioninfo_withgroup only to choose the success message. Success and failure both
     * post a message; an exception posts none.
     */
    private void API_insertMissionInfoWithGroup(final int No,final int GroupNo,final boolean isHost)
    {
        new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String api_url=getText(R.string.api_insertMissioninfo).toString();
                MissionInfo missionInfo =new MissionInfo();
                // init() sets the record's default values before the id, group and finish time are
                // filled in.
                missionInfo.init();
                MissionInfoId missionInfoId=new MissionInfoId();
                missionInfoId.setMissionNo(No);
                missionInfoId.setAccountSerialNo(getHost().getSerialNo());
                missionInfo.setId(missionInfoId);
                missionInfo.setGroupNo(GroupNo);
                GMTTransfer gmtTransfer =new GMTTransfer();
                missionInfo.setFinishTime(gmtTransfer.setGMTdate(0));
                HashMap hashMap = new HashMap();
                hashMap.put("missionInfo", missionInfo);
                hashMap.put("token",getToken());
                String strResponse = gson.toJson(hashMap);
                try {
                    String strReturn = HttpUtile.getHtmlByPost(api_url,strResponse);
                    JSONObject jsonObject = new JSONObject(strReturn);
                    boolean isSuccess = jsonObject.getBoolean("isSuccess");
                    if(isSuccess) {
                        bundle.putBoolean("response", isSuccess);
                        bundle.putBoolean("isHost", isHost);
                        Message message = new Message();
                        message.setData(bundle);
                        insert_missioninfo_withgroup.sendMessage(message);
                    }
                    else{
                        bundle.putBoolean("response", isSuccess);
                        bundle.putBoolean("isHost", isHost);
                        Message message = new Message();
                        message.setData(bundle);
                        insert_missioninfo_withgroup.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Capacity check before joining an existing team. A "dataList" of "null" means the team has no
     * members yet, so the user joins. Otherwise the member list's size must be strictly below
     * serviceTool's limit. Example with a limit of 5: 4 members lets the user join, while 5 posts
     * the "team full" text to show_result.
     */
    private void API_getGroupInfo(final int missionNo,final int groupNo)
    {
        new Thread(new Runnable() {
            public void run() {
                String api_url=getText(R.string.api_getgroupinfoin_mission).toString();
                HashMap hashMap = new HashMap();
                hashMap.put("missionNo", missionNo);
                hashMap.put("groupNo", groupNo);
                String strResponse = gson.toJson(hashMap);
                try {
                    String strReturn = HttpUtile.getHtmlByPost(api_url,strResponse);
                    JSONObject jsonObject = new JSONObject(strReturn);

                    String dataList = jsonObject.getString("dataList");
                    if(dataList.equalsIgnoreCase("null"))
                    {
                        API_insertMissionInfoWithGroup(missionNo,groupNo,false);
                    }
                    else
                    {

                        // Only the size of the decoded list is used here, so the element type
                        // merely has to match the shape of the server's JSON.
                        Type listType = new TypeToken<List<Medal>>(){}.getType();
                        List<Medal> tmp = gson.fromJson(dataList, listType);
                        if(serviceTool.getMaxMembers()>tmp.size())
                        {
                            API_insertMissionInfoWithGroup(missionNo,groupNo,false);
                        }else{

                            Bundle bundle = new Bundle();
                            Message message = new Message();
                            bundle.putString("response",getText(R.string.show_full_team).toString());
                            message.setData(bundle);
                            show_result.sendMessage(message);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Success locks the button and shows a dialog whose OK opens the mission list. Failure shows
     * the fail dialog and makes the button clickable again so the user can retry.
     */
    private Handler insert_missioninfo_withgroup = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            boolean response = bundle.getBoolean("response");
            boolean isHost = bundle.getBoolean("isHost");
            if(response) {

                if(isHost){
                    // For a new team, the user's serial number is appended because it was used as
                    // the team's group number, which is the code other users type into
                    // DialogJoinOldGroup.
                    Dialog_showText_finish(getText(R.string.label_teamcreate_success).toString()+getHost().getSerialNo());
                    btnJoin.setText(R.string.cont_join_mission);
                    btnJoin.setTextColor(Color.GRAY);
                    btnJoin.setClickable(false);
                }else{
                    Dialog_showText_finish(R.string.cont_join_mission);
                    btnJoin.setText(R.string.cont_join_mission);
                    btnJoin.setTextColor(Color.GRAY);
                    btnJoin.setClickable(false);
                }

            }else{
                Dialog_showText(R.string.label_fail);
                btnJoin.setClickable(true);
            }
        }
    };
    /**
     * Inserts the user's mission record using mgroupNo as the group. The reply's isSuccess goes to
     * insert_missioninfo; an exception sends nothing, which leaves the button in its current
     * state.
     */
    private void API_insertMissionInfo(final int No)
    {
        new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String api_url=getText(R.string.api_insertMissioninfo).toString();
                MissionInfo missionInfo =new MissionInfo();
                missionInfo.init();
                MissionInfoId missionInfoId=new MissionInfoId();
                missionInfoId.setMissionNo(No);
                missionInfoId.setAccountSerialNo(getHost().getSerialNo());
                missionInfo.setId(missionInfoId);
                missionInfo.setGroupNo(mgroupNo);
                // For type 38 the record carries body data scaled by ten: distance holds height ×
                // 10, calories holds weight × 10, and duration holds (int)(BMI × 10). Example:
                // height 170 gives 1700, weight 65 gives 650, and a BMI of 22.49 gives 224.
                if(mMission.getType()==38)
                {
                    BMI_Calulate bMI_calulate = new BMI_Calulate();
                    missionInfo.setDistance(getHost().getHeight()*10);
                    missionInfo.setCalories(getHost().getWeight()*10);
                    missionInfo.setDuration((int) (bMI_calulate.BMI(getHost().getWeight(),getHost().getHeight()) * 10));
                }
                GMTTransfer gmtTransfer =new GMTTransfer();
                missionInfo.setFinishTime(gmtTransfer.setGMTdate(0));

                HashMap hashMap = new HashMap();
                hashMap.put("missionInfo", missionInfo);
                hashMap.put("token",getToken());
                String strResponse = gson.toJson(hashMap);
                try {
                    String strReturn = HttpUtile.getHtmlByPost(api_url,strResponse);
                    JSONObject jsonObject = new JSONObject(strReturn);
                    boolean isSuccess = jsonObject.getBoolean("isSuccess");
                    if(strReturn!=null) {
                        bundle.putBoolean("response", isSuccess);
                        Message message = new Message();
                        message.setData(bundle);
                        insert_missioninfo.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * Success shows the joined dialog and locks the button. Failure only makes the button
     * clickable again, with no message.
     */
    private Handler insert_missioninfo = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            boolean response = bundle.getBoolean("response");
            if(response) {

                Dialog_showText_finish(R.string.cont_join_mission);
                btnJoin.setText(R.string.cont_join_mission);
                btnJoin.setTextColor(Color.GRAY);
                btnJoin.setClickable(false);
            }else{
                btnJoin.setClickable(true);
            }
        }
    };
    /**
     * Shows text produced on worker threads (no such team, team full) as a dialog, because dialogs
     * must be created on the main thread.
     */
    private Handler show_result = new Handler() {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String response = bundle.getString("response");
            Dialog_showText(response);
        }
    };
    /**
     * Asks for a new team name. The LengthFilter stops typing past 24 characters, and the click
     * check also requires at least one character. Example: an empty field shows a toast and keeps
     * the dialog open, while "Runners" creates the team and closes it.
     */
    private void DialogCreateNewGroup()
    {
        final Dialog input_dialog = new Dialog(this, R.style.TANCStyle);
        input_dialog.setContentView(R.layout.dialog_input_mail);
        final EditText input = (EditText)  input_dialog.findViewById(R.id.input);
        Button btn = (Button)  input_dialog.findViewById(R.id.button2);
        Button btn_cancel = (Button)  input_dialog.findViewById(R.id.button3);
        TextView title = (TextView)  input_dialog.findViewById(R.id.title);
        title.setText(R.string.label_cont_confirm_newgroup);
        input.setHint(R.string.label_title_confirm_newgroup);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) });
        btn.setText(R.string.btn_confirm);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if(input.getText().toString().length()>0&&input.getText().toString().length()<=24)
                {
                    API_insertNewTeamWithGroupWithType(input.getText().toString());
                    input_dialog.cancel();
                }
                else
                {
                    show_info(R.string.show_team_name_empty);
                }
            }
        });
        btn_cancel.setText(R.string.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_dialog.cancel();
            }
        });
        input_dialog.show();
    }
    /**
     * Creates a team keyed by this mission and a group number equal to the user's serial number.
     * On isSuccess it inserts the user's record into that team as host; a failed reply or an
     * exception ends silently.
     */
    private void API_insertNewTeamWithGroupWithType(final String newTeamName)
    {
        new Thread(new Runnable() {
            public void run() {
                GroupInfo groupInfo = new GroupInfo();
                GroupInfoId groupInfoId =new GroupInfoId();
                groupInfoId.setGroupNo(getHost().getSerialNo());
                groupInfoId.setMissionNo(mMission.getMissionNo());
                groupInfo.setId(groupInfoId);
                groupInfo.setGroupName(newTeamName);
                String api_url=getText(R.string.groupInfo).toString();
                HashMap hashMap = new HashMap();
                hashMap.put("groupInfo", groupInfo);
                String strResponse = gson.toJson(hashMap);
                try {
                    String strReturn = HttpUtile.getHtmlByPost(api_url,strResponse);
                    JSONObject jsonObject = new JSONObject(strReturn);
                    boolean isSuccess = jsonObject.getBoolean("isSuccess");
                    if(isSuccess)
                    {
                        API_insertMissionInfoWithGroup(mMission.getMissionNo(),getHost().getSerialNo(),true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Single-choice list of team names. A tap sets mgroupNo from arrayList_group at the same
     * position. Confirm does nothing until a row has been tapped; then it inserts the record with
     * that group and closes the dialog.
     */
    private void Dialog_teamList(ArrayList<String> array)
    {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_team);
        TextView title=(TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.title_teamlist);
        ListView listView=(ListView) dialog.findViewById(R.id.lv);
        listView.setDivider(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                isSelect=true;
                mgroupNo=arrayList_group.get(position).getId().getGroupNo();
            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, array);
        listView.setAdapter(adapter);
        Button btn_createGroup=(Button)dialog.findViewById(R.id.btn);
        btn_createGroup.setText(R.string.btn_confirm);
        btn_createGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
               if(isSelect)
               {

                   API_insertMissionInfo(mMission.getMissionNo());
                   btnJoin.setClickable(false);
                   dialog.cancel();
               }
            }
        });
        dialog.show();
    }
    /**
     * The typed password is compared ignoring case, so "abc" matches "Abc". Empty or wrong input
     * shows a toast and keeps the dialog open; a match runs the same routing as comfirmisPassWord
     * and then closes the dialog.
     */
    private void Dialog_Password(String password){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_password2);

        Button btn = (Button)  dialog.findViewById(R.id.button2);
        final EditText ed = (EditText)  dialog.findViewById(R.id.input);
        final String pw =password;
        btn.setText(R.string.btn_confirm);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if(ed.getText().toString().length()>0) {

                    if(ed.getText().toString().equalsIgnoreCase(pw))
                    {
                        if(!mMission.isGrouptype()&&mMission.getGroupingType()!=4&&mMission.getGroupingType()!=5)
                        {
                            comfirmTeamlist();
                        }
                        else
                        {
                            if(mMission.getType()==65||mMission.getGroupingType()==5)
                            {
                                Dialog_GroupSettingWithOneUser();
                            }else
                            {
                                Dialog_GroupSetting();
                            }

                        }
                        dialog.cancel();
                    }
                    else
                    {
                        show_info(R.string.show_confirm_pw);
                    }

                    }
                else
                {
                    show_info(R.string.show_confirm_pw);
                }
            }


        });
        dialog.show();
    }
    /**
     * Message dialog whose OK closes it and opens the mission list; this overload takes a string
     * resource id.
     */
    private void Dialog_showText_finish( int msg){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);

        Button btn = (Button)  dialog.findViewById(R.id.button2);
        TextView content = (TextView)  dialog.findViewById(R.id.content);
        content.setText(msg);
        btn.setText(R.string.btn_confirm);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
                toMyMissionListActivity();
            }
        });
        dialog.show();
    }
    /**
     * Same as the resource-id overload, for text built at run time such as the success text with
     * the team code appended.
     */
    private void Dialog_showText_finish( String msg){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);

        Button btn = (Button)  dialog.findViewById(R.id.button2);
        TextView content = (TextView)  dialog.findViewById(R.id.content);
        content.setText(msg);
        btn.setText(R.string.btn_confirm);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
                toMyMissionListActivity();
            }
        });
        dialog.show();
    }
    /**
     * Message dialog with a title line and a description line, both made visible; OK only closes
     * it.
     */
    private void Dialog_showText(int msg1,int msg2){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);

        Button btn = (Button)  dialog.findViewById(R.id.button2);
        TextView content = (TextView)  dialog.findViewById(R.id.content);
        TextView desc = (TextView)  dialog.findViewById(R.id.desc);
        desc.setText(msg2);
        content.setText(msg1);
        content.setVisibility(View.VISIBLE);
        desc.setVisibility(View.VISIBLE);
        btn.setText(R.string.btn_confirm);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Plain message dialog for a string resource id; OK only closes it.
     */
    private void Dialog_showText(int msg){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);

        Button btn = (Button)  dialog.findViewById(R.id.button2);
        TextView content = (TextView)  dialog.findViewById(R.id.content);
        content.setText(msg);
        btn.setText(R.string.btn_confirm);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Plain message dialog for run-time text, used by show_result.
     */
    private void Dialog_showText(String msg){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);

        Button btn = (Button)  dialog.findViewById(R.id.button2);
        TextView content = (TextView)  dialog.findViewById(R.id.content);
        content.setText(msg);
        btn.setText(R.string.btn_confirm);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Asks for a team code, which is parsed as the group number; an empty field leaves the dialog
     * open and does nothing.
     */
    private void DialogJoinOldGroup(){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_password);
        TextView title = (TextView)  dialog.findViewById(R.id.title);
        final EditText input = (EditText)  dialog.findViewById(R.id.input);
        Button btn = (Button)  dialog.findViewById(R.id.button2);
        title.setText(R.string.label_input_team_code);
        btn.setText(R.string.btn_confirm);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if(input.getText().toString().length()>0)
                {
                    confirmGroupNo(mMission.getMissionNo(),Integer.parseInt(input.getText().toString()));
                    dialog.cancel();
                }

            }
        });
        dialog.show();
    }
    /**
     * First step of joining an existing team. It looks up the group by mission and group number; a
     * "groupInfo" of "null" posts the "no team" text to show_result. Otherwise it continues with
     * API_getGroupInfo's capacity check, which in turn calls API_insertMissionInfoWithGroup, each
     * step on its own thread.
     */
    private void confirmGroupNo(final int missionNo,final int groupNo){
        new Thread(new Runnable() {
            public void run() {
                String api_url = getText(R.string.api_getGroupInfoByMissionNoAndGroupNo).toString();
                HashMap hashMap = new HashMap();
                hashMap.put("missionNo", missionNo);
                hashMap.put("groupNo", groupNo);
                String strResponse = gson.toJson(hashMap);
                try {
                    String strReturn = HttpUtile.getHtmlByPost(api_url, strResponse);

                    JSONObject jsonObject = new JSONObject(strReturn);
                    String response =jsonObject.getString("groupInfo");
                    if(response.equalsIgnoreCase("null")) {
                        Bundle bundle = new Bundle();
                        Message message = new Message();
                        bundle.putString("response", getText(R.string.show_no_team).toString());
                        message.setData(bundle);
                        show_result.sendMessage(message);
                    }
                    else
                    {
                        API_getGroupInfo(missionNo,groupNo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Team setup with three choices: create a team (btn), join one by code (btn3) or cancel
     * (btn2). The chosen button is made unclickable before the next dialog opens, and this dialog
     * is cancelled either way.
     */
    private void Dialog_GroupSetting(){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect);
        TextView title = (TextView)  dialog.findViewById(R.id.title);
        TextView cont = (TextView)  dialog.findViewById(R.id.cont);
        title.setText(R.string.label_teamsetting);
        cont.setText(R.string.label_creat_team);
        final Button btn3 = (Button)  dialog.findViewById(R.id.btn3);
        btn3.setText(R.string.btn_join_team);

        Button btn2 = (Button)  dialog.findViewById(R.id.btn2);
        btn2.setText(R.string.btn_cancel);
        final Button btn = (Button)  dialog.findViewById(R.id.btn);
        btn.setText(R.string.btn_create_team);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                btn.setClickable(false);
                DialogCreateNewGroup();
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                btn3.setClickable(false);
                DialogJoinOldGroup();
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Same layout and create/join choices as Dialog_GroupSetting, but btn2 offers joining without
     * a team, which goes through a second confirmation instead of cancelling.
     */
    private void Dialog_GroupSettingWithOneUser(){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect);
        TextView title = (TextView)  dialog.findViewById(R.id.title);
        TextView cont = (TextView)  dialog.findViewById(R.id.cont);
        title.setText(R.string.label_teamsetting);
        cont.setText(R.string.label_creat_team);
        final Button btn3 = (Button)  dialog.findViewById(R.id.btn3);
        btn3.setText(R.string.btn_join_team);

        Button btn2 = (Button)  dialog.findViewById(R.id.btn2);
        btn2.setText(R.string.btn_no_team);
        final Button btn = (Button)  dialog.findViewById(R.id.btn);
        btn.setText(R.string.btn_create_team);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Dialog_GroupSettingWithOneUser_doubleConfirm();
                dialog.cancel();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                btn.setClickable(false);
                DialogCreateNewGroup();
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                btn3.setClickable(false);
                DialogJoinOldGroup();
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Reuses the selection layout as a notice: btn2 is hidden, btn cancels, and btn3 confirms.
     * Confirming inserts the record with group number 0 as a non-host, so success shows the
     * ordinary joined message.
     */
    private void Dialog_GroupSettingWithOneUser_doubleConfirm(){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect);
        TextView title = (TextView)  dialog.findViewById(R.id.title);
        TextView cont = (TextView)  dialog.findViewById(R.id.cont);
        title.setText(R.string.label_notic);
        cont.setText(R.string.cont_noitce_nogroup);
        final Button btn3 = (Button)  dialog.findViewById(R.id.btn3);
        btn3.setText(R.string.btn_confirm);

        Button btn2 = (Button)  dialog.findViewById(R.id.btn2);
        btn2.setVisibility(View.GONE);
        final Button btn = (Button)  dialog.findViewById(R.id.btn);
        btn.setText(R.string.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                btn3.setClickable(false);
                API_insertMissionInfoWithGroup(mMission.getMissionNo(),0,false);
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * A RESULT_OK for request code USERDATA shows the joined dialog and locks the button in its
     * gray joined state; any other result only goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == USERDATA) {
            if (resultCode == RESULT_OK) {

                runOnUiThread(new Runnable() {
                    public void run() {

                        Dialog_showText_finish(R.string.cont_join_mission);
                        btnJoin.setText(R.string.btn_joined);
                        btnJoin.setClickable(false);
                        btnJoin.setTextColor(Color.GRAY);
                        btnJoin.setBackgroundResource(R.drawable.btn_small_corn_gray);
                    }
                });

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Set only by user taps on the policy toggle; the policy confirm button does nothing while it
     * is false.
     */
    private boolean isComfirmPolicy =false;
    /**
     * Full-screen dialog that loads the policy page (tmp) into its own WebView, with the same
     * settings, progress bar and MyWebViewClient as the main page. Confirm needs the toggle
     * checked; it inserts the record only for type 70, and for any other type it just closes. With
     * back and outside taps blocked, the buttons are the only way out.
     */
    private void Dialog_policy(String tmp,int missionType){
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_policy);
        WebView webview=(WebView)dialog.findViewById(R.id.webview);
        final ProgressBar bar =(ProgressBar)dialog.findViewById(R.id.myProgressBar);
        // Copied into a final local so the confirm listener can read the mission type.
        final int type=missionType;
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.requestFocus();
        webview.setScrollbarFadingEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webview.getSettings().setUseWideViewPort(true);
        webview.setBackgroundColor(Color.rgb(245, 245, 245));
        webview.getSettings().setLoadWithOverviewMode(true);

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(newProgress == 100){
                    bar.setVisibility(View.INVISIBLE);
                }else{
                    if(View.INVISIBLE == bar.getVisibility()){
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webview.setWebViewClient(new MyWebViewClient());
        webview.loadUrl(tmp);
        final ToggleButton btnChecked =(ToggleButton)dialog.findViewById(R.id.check);
        btnChecked.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(btnChecked.isChecked()) {
                    isComfirmPolicy=true;

                } else {
                    isComfirmPolicy=false;
                }
            }
        });
        // setChecked does not call the OnClickListener, so this resets only the toggle's look, not
        // isComfirmPolicy.
        btnChecked.setChecked(false);
        Button btn_cancel = (Button)  dialog.findViewById(R.id.button2);
        Button btn_confirm = (Button)  dialog.findViewById(R.id.button1);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(isComfirmPolicy) {
                    if(type==70)
                        API_insertMissionInfo(mMission.getMissionNo());
                    dialog.cancel();
                }
            }
        });
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // swallow the back key so the policy dialog cannot be dismissed with it
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                else
                    return false;
            }
        });
        dialog.setCanceledOnTouchOutside(false);//click outside didn't cancel;
        dialog.show();
    }
    /**
     * Runs on the main thread after API_GetMission. A "null" mission reply does nothing; any other
     * reply opens the policy dialog, using mMission's note as the page URL and its type to decide
     * whether confirming inserts a record.
     */
    private Handler mHandler_mMission = new Handler() {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String response = bundle.getString("response");
            if(response.equalsIgnoreCase("null"))
            {
            }else{

                Mission tmp=gson.fromJson(response,Mission.class);
                Dialog_policy(mMission.getNote(),mMission.getType());

            }


        }
    };
    /**
     * Reached only from the type-70 join click. It posts {"missionNo": n} and forwards the reply's
     * "mission" field as text to mHandler_mMission; an exception sends nothing, so no dialog
     * appears.
     */
    private void API_GetMission()
    {
        new Thread(new Runnable() {
            public void run() {
                Bundle bundle = new Bundle();
                String api_url=getText(R.string.api_getMissionbyMissionNo).toString();
                HashMap hashMap = new HashMap();
                hashMap.put("missionNo", mMission.getMissionNo());
                String strResponse = gson.toJson(hashMap);
                try {
                    String strReturn = HttpUtile.getHtmlByPost(api_url,strResponse);
                    JSONObject jsonObject = new JSONObject(strReturn);
                    String dataList = jsonObject.getString("mission");
                    if(strReturn!=null) {
                        bundle.putString("response", dataList);
                        Message message = new Message();
                        message.setData(bundle);
                        mHandler_mMission.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
}
