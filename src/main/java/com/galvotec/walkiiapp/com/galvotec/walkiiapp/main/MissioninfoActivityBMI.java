/*
 * Runs a weight-tracking mission screen that shows the mission's web page in a WebView and lets
 * the user record a weight or change a height with two option pickers. On each resume a worker
 * thread loads the user's latest mission detail into lastMissioninfodetail and then fetches the
 * mission record. mHandler_mission receives that record on the main thread, builds the page URL,
 * loads it and sets the main button's state. Picking a weight asks for confirmation before
 * uploading, while picking a height uploads at once. Both uploads send the last detail with BMI
 * values folded in, then fetch the mission again to refresh the page.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DataToBMI;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityBMI extends AppCompatActivity {
    private WebView webview;
    private MyOptionsPickerView singlePicker_height;
    private MyOptionsPickerView singlePicker_weight;
    private Button btnfunc;
    private ListView lv;
    private TextView tvtips;
    ProgressBar bar;
    private TextView tvCount;
    /**
     * The picker columns hold whole numbers, weight 20 to 299 and height 130 to 299, so a picker
     * index equals the value minus 20 or minus 130.
     */
    private ArrayList<Integer> Height_items = new ArrayList<>();
    private ArrayList<Integer> Weight_items = new ArrayList<>();
    /**
     * Holds the ten fractional suffixes ".0" to ".9"; a chosen entry is parsed as a float and
     * added to the whole part.
     */
    private ArrayList<String> Decimal_items = new ArrayList<>();
    private float myHeight = 0.0f;
    private float myWeight = 0.0f;
    private int  myAge = 0;
    private int  myGender = 0;
    /**
     * Holds the latest detail from API_GetLastMissionInfoDetail, or null when the server has none;
     * it decides whether the button opens the weight picker or the setup activity.
     */
    private MissionInfoDetail lastMissioninfodetail = null;
    /**
     * Timestamp used as the finish time of a new weight record; mHandler_mission resets it each
     * time the mission record arrives.
     */
    private Date nowdate = new Date();
    /**
     * Latest mission record from the server, set by mHandler_mission and set to null when the
     * server answers null.
     */
    private MissionInfo missionInfo = null;

    public MyMissionInfo myMissionInfo;
    private Button btn;
    private void show_info(int info){
        Toast.makeText(MissioninfoActivityBMI.this, info, Toast.LENGTH_SHORT).show();
    }

    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Uses the same date pattern as the server's JSON, so that Date fields in requests and replies
     * convert both ways.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the setup activity, so the page and button
        // reflect any record saved there.
        API_GetLastMissionInfoDetail(myMissionInfo.getMissionNo());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview3_sync);
        // The layout supplies its own title bar through Actionbar, so the built-in one is hidden.
        getSupportActionBar().hide();
        findview();
        init();
    }

    private void init(){
        Bundle bundle = this.getIntent().getExtras();
        // Reads the mission as JSON under the key "data", the same key toInit uses to pass it on.
        String data = bundle.getString("data");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Actionbar(myMissionInfo.getMissionName());

        // Weight choices start at 20 kg, so index 45 means 65 kg.
        for(int i=20;i<300;i++){
            Weight_items.add(i);
        }

        // Height choices start at 130 cm, so index 40 means 170 cm.
        for(int i=130;i<300;i++){
            Height_items.add(i);
        }

        for(int i=0;i<10;i++){
            Decimal_items.add("."+i);
        }

        /**體重元件**/
        singlePicker_weight = new MyOptionsPickerView(this);
        singlePicker_weight.setPicker(Weight_items,Decimal_items, false);
        singlePicker_weight.setTitle(" ");
        singlePicker_weight.setCancelButtonText(R.string.btn_cancel);
        singlePicker_weight.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_weight.setCyclic(false);
        // Starts at the first row; mHandler_mission and the button handler later move the
        // selection to the last known value.
        singlePicker_weight.setSelectOptions(0);

        singlePicker_weight.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener(){
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {

                // Example: options1 45 and option2 3 give 65 plus 0.3, so myWeight becomes 65.3.
                int a = Weight_items.get(options1);
                myWeight = Float.parseFloat(Decimal_items.get(option2));
                myWeight = a + myWeight;

                // A weight is never uploaded straight from the picker; the confirmation dialog
                // sends it only after the user agrees.
                Diolgo_confirm(myWeight);

            }
        });

        /**身高元件**/
        singlePicker_height = new MyOptionsPickerView(this);
        singlePicker_height.setPicker(Height_items,Decimal_items, false);
        singlePicker_height.setTitle(" ");
        singlePicker_height.setCancelButtonText(R.string.btn_cancel);
        singlePicker_height.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_height.setCyclic(false);
        singlePicker_height.setSelectOptions(0);

        singlePicker_height.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener(){
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {

                // Example: options1 40 and option2 5 give 130 plus 40 plus 0.5, so myHeight
                // becomes 170.5.
                int a = Height_items.get(options1);
                myHeight = Float.parseFloat(Decimal_items.get(option2));
                myHeight = a + myHeight;
                //BMI api
                DataToBMI dataToBMI = new DataToBMI();
                // A height change keeps the last recorded weight and uploads at once with isAddnew
                // false, so it updates the existing record instead of adding a new one.
                API_update_missioninfodetail(DataToBMI.getWeight(lastMissioninfodetail),myHeight,false);
            }
        });
    }
    /**
     * Shows a two-button dialog warning that an upload cannot be changed later; the button with id
     * button2 confirms and the one with id button1 cancels.
     */
    private void Diolgo_confirm(float weight){
        final Dialog dialog = new Dialog(MissioninfoActivityBMI.this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn1 = (Button) dialog.findViewById(R.id.button2);
        Button btn2 = (Button) dialog.findViewById(R.id.button1);
        TextView tv2 = (TextView) dialog.findViewById(R.id.title);
        tv2.setText("請確認正確!\n上傳後將無法修改");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**update**/
                DataToBMI dataToBMI = new DataToBMI();
                // Sends the chosen weight together with the height stored in the last detail, as a
                // new record.
                API_update_missioninfodetail(weight,DataToBMI.getHeight(lastMissioninfodetail),true);
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Runs on a worker thread: folds height and weight into the last detail, posts it with the
     * token, and on success refreshes the mission record and shows a toast on the UI thread.
     */
    private void API_update_missioninfodetail(final float weight, final float height, final boolean isAddnew){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_updateMissionInfoWalkii).toString();
                DataToBMI dataToBMI = new DataToBMI();
                // The field is replaced before the request, so it holds the new values whatever
                // the server answers.
                lastMissioninfodetail = dataToBMI.setBMIdata_WO_age(lastMissioninfodetail,height,weight);

                HashMap msg = new HashMap();
                // An edit carries three gap values of 100, while a new record instead gets
                // sequence number 0 and nowdate as its finish time.
                if(!isAddnew){
                    msg.put("distGap", 100);
                    msg.put("kcalGap", 100);
                    msg.put("stepGap", 100);
                }else{
                    MissionInfoDetailId missionInfoDetailId = lastMissioninfodetail.getId();
                    missionInfoDetailId.setSequenceNo(0);
                    lastMissioninfodetail.setId(missionInfoDetailId);
                    lastMissioninfodetail.setFinishTime(nowdate);
                }
                msg.put("token", getToken());
                msg.put("missionInfoDetail", lastMissioninfodetail);

                String post_msginfo = gson.toJson(msg);
                try {
                    String result = HttpUtile.getHtmlByPost(url, post_msginfo);
                    JSONObject jsonresult = new JSONObject(result);
                    // The reply must contain a boolean isSuccess; a missing key or unparsable
                    // reply throws and falls into the same failure toast.
                    if(jsonresult.getBoolean("isSuccess")){
                        //成功
                        API_GetMissionInfo(myMissionInfo.getMissionNo());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_uploadsuccess);
                            }
                        });
                    }else{
                        show_upload_failed();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    show_upload_failed();
                }
            }
        }).start();
    }
    /**
     * Posts the failure toast to the UI thread because both callers run on the upload worker
     * thread.
     */
    private void show_upload_failed(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MissioninfoActivityBMI.this, "上傳失敗", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Asks the server for one mission record, keyed by mission number and the stored account's
     * serial number, and hands the raw JSON text to mHandler_mission.
     */
    private void API_GetMissionInfo(final int missionno) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_getmissioninfoByid).toString();
                MissionInfo missionInfo = new MissionInfo();
                MissionInfoId missionInfoId = new MissionInfoId();
                missionInfoId.setMissionNo(missionno);
                missionInfoId.setAccountSerialNo(getHost().getSerialNo());
                missionInfo.setId(missionInfoId);

                HashMap msg = new HashMap();
                msg.put("missionInfo", missionInfo);

                String post_msginfo = gson.toJson(msg);
                try {
                    String result = HttpUtile.getHtmlByPost(url, post_msginfo);
                    JSONObject jsonresult = new JSONObject(result);
                    // getString turns a JSON null into the text null, which mHandler_mission tests
                    // before parsing.
                    String response = jsonresult.getString("missionInfo");
                    if (result != null) {
                        bundle.putString("response", response);
                        Message msg2 = new Message();
                        msg2.setData(bundle);
                        mHandler_mission.sendMessage(msg2);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Runs on the main thread, so it is where the mission reply may touch views.
     */
    private Handler mHandler_mission = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String response = msg.getData().getString("response");
            if(response.equalsIgnoreCase("null")){
                missionInfo = null;
            }else{
                try {

                    // A local variable with the field's name is parsed and then copied into the
                    // field, so the rest of the block can use the short name.
                    MissionInfo missionInfo = gson.fromJson(response, MissionInfo.class);
                    MissioninfoActivityBMI.this.missionInfo = missionInfo;



                    // Decides how the query string starts: a note ending in "&" takes "uid="
                    // directly; otherwise "&uid=" is used when the note already has "?" and
                    // "?uid=" when it does not.
                    String endchar = myMissionInfo.getNote().endsWith("&") ? "&" : "";
                    Calendar calendar1 = Calendar.getInstance();

                    // The account's gender flag becomes 0 for false and 1 for true for the page's
                    // gender parameter.
                    if(!getHost().getGender()){
                        myGender = 0;
                    }
                    else{
                        myGender = 1;
                    }


                    String url = "";
                    if(endchar.equalsIgnoreCase("&")){
                        // The age parameter carries the mission record's duration value, and the
                        // page also receives the token, status, stage and group.
                        url =myMissionInfo.getNote()+"uid="+getHost().getSerialNo() + "&msid="+myMissionInfo.getMissionNo() + "&token=" +getToken() +
                                "&status="+ missionInfo.getStatus() + "&stage=" + missionInfo.getStage() + "&age=" + missionInfo.getDuration() + "&gender=" + myGender
                        +  "&group=" + missionInfo.getGroupNo();
                    }else{
                        // Example: a note of page?lang=1 gives page?lang=1&uid=..., and a note of
                        // page gives page?uid=....
                        url = myMissionInfo.getNote()+(myMissionInfo.getNote().contains("?")?"&uid=":"?uid=")+getHost().getSerialNo() + "&msid="+myMissionInfo.getMissionNo() + "&token=" +getToken() +
                                "&status="+ missionInfo.getStatus() + "&stage=" + missionInfo.getStage() + "&age=" + missionInfo.getDuration() + "&gender=" + myGender
                        +  "&group=" + missionInfo.getGroupNo();
                    }

                    // Moves the weight picker to the last chosen weight; the tenths column comes
                    // from the last digit of the mission's calorie value, so calorie 653 selects
                    // ".3". myWeight stays 0 until a weight is picked, which skips this step.
                    int a = (int)myWeight;
                    int weightdecimal = myMissionInfo.getCalorie().intValue() % 10;
                    if(a>20){
                        singlePicker_weight.setSelectOptions(a-20,weightdecimal);
                    }

                    // Takes the current time through GMTTransfer with offset 0 for the next new
                    // record's finish time.
                    nowdate = gmt_tool.setGMTdate(0);

                    webview.loadUrl(url);

                    // The button is disabled here and re-enabled only in the final branch below,
                    // once the mission is open, unfinished and not yet recorded today.
                    btn.setEnabled(false);

                    String stage = missionInfo.getStage() + "";
                    tvCount.setText(stage);
                    // The functions button appears only when a last detail exists, since both of
                    // its actions need it.
                    if(lastMissioninfodetail==null){
                        btnfunc.setVisibility(View.GONE);
                    }else{
                        btnfunc.setVisibility(View.VISIBLE);
                    }

                    // Button state priority: mission ended, then not started, then status 2
                    // finished, then a record already made today with a non-zero stage; only when
                    // none apply does the button become usable.
                    if(myMissionInfo.isEnd(gmt_tool.setGMTdate(0))){
                        //過期
                        btn.setText(R.string.index_over);
                        btn.setClickable(false);
                        btn.setBackgroundResource(R.drawable.btn_small_corn_gray);
                    }else if(myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))){
                        btn.setText(R.string.index_mission_prep);//尚未開始
                        btn.setClickable(false);
                        btn.setBackgroundResource(R.drawable.btn_small_corn_gray);
                    }else{
                        if(missionInfo.getStatus()==2){
                            btn.setText(R.string.index_finished);
                            btn.setClickable(false);
                        }else if(gmt_tool.isSameDay(calendar1,gmt_tool.showDateFromGMT(missionInfo.getFinishTime()))
                                && missionInfo.getStage()!=0){//今日已上傳
                            btn.setEnabled(false);
                            btn.setText(R.string.index_finish_today);
                            btn.setBackgroundResource(R.drawable.btn_small_corn_gray);
                        }else{
                            btn.setEnabled(true);
                        }

                    }

                }catch (Exception e) {
                    System.out.println(e.getMessage());
                }

            }

        }
    };

    /**
     * Fills the history list opened by Dialog_history; lv must already point to the dialog's list
     * before the reply arrives.
     */
    private Handler mHandler_list = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String response = msg.getData().getString("response");
            // A null list reply leaves the list empty; a parse error is printed and likewise
            // leaves it empty.
            if(!response.equalsIgnoreCase("null")){
                try {
                    List<MissionInfoDetail> list = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(response,  new TypeToken<List<MissionInfoDetail>>(){}.getType());
                    infoList missionInfoDetailAdapter = new infoList();
                    missionInfoDetailAdapter.setGroup(list);
                    MissioninfoActivityBMI.this.lv.setAdapter(missionInfoDetailAdapter);

                }catch (Exception e) {

                    System.out.println(e.getMessage());
                }

            }

        }
    };


    private void findview() {

        tvCount = (TextView) findViewById(R.id.tv);
        // Loads a bundled font for the stage counter.
        Typeface mStyle = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        tvCount.setTypeface(mStyle);
        btn = (Button)findViewById(R.id.btn);
        btnfunc = (Button)findViewById(R.id.btnupload);
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        webview = (WebView) findViewById(R.id.webview);
        tvtips = (TextView) findViewById(R.id.index);
        tvtips.setText("紀錄次數");
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true); //讓WebView控制可視範圍viewport, 且會自動放大縮小至可視範圍
        settings.setLoadWithOverviewMode(true); //當被縮小時,是否自動調整成最佳化視

        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the progress bar once loading reaches 100 and shows it again when a later
                // load reports less.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if(View.INVISIBLE==bar.getVisibility()){
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });


        // With a last detail the button preselects that weight and opens the picker; without one
        // it starts the setup activity.
        btn.setText(R.string.btn_my_weight);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lastMissioninfodetail !=null){
                    DataToBMI dataToBMI = new DataToBMI();
                    int a = (int) DataToBMI.getWeight(lastMissioninfodetail);
                    String temp = Float.toString(DataToBMI.getWeight(lastMissioninfodetail));
                    // Example: a last weight of 65.3 gives index 45 and, from the final character
                    // of "65.3", tenths index 3; a whole weight prints as "65.0" and gives index
                    // 0.
                    singlePicker_weight.setSelectOptions(a-20,Integer.parseInt(temp.substring(temp.length() -1)));
                    singlePicker_weight.show();
                }else{
                    toInit();
                }
            }
        });

        btnfunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dialog_selector();

            }
        });
        // Stays disabled until mHandler_mission has checked the mission's state.
        btn.setEnabled(false);
    }


    private void Actionbar(String title) {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(title);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }
    /**
     * Returns the saved login token, or null when none is stored.
     */
    public String getToken() {
        SharedPreferences read = getSharedPreferences("loc_data", MODE_PRIVATE);
        return read.getString("token", null);
    }

    /**
     * Rebuilds the stored account from its JSON in the "loc_data" preferences; with nothing stored
     * the data string is null.
     */
    public Account getHost() {
        SharedPreferences read = getSharedPreferences("loc_data", MODE_PRIVATE);
        String data = read.getString("account", null);
        Gson gson = new Gson();
        return gson.fromJson(data, Account.class);
    }


    /**
     * Opens a full-screen list of past records; lv is assigned before the request so mHandler_list
     * has a list to fill.
     */
    public void Dialog_history(){
        final Dialog dialog = new Dialog(MissioninfoActivityBMI.this,R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.missioninfo_bmi_page);

        Button btn_back = (Button) dialog.findViewById(R.id.btn_back);
        lv = (ListView)dialog.findViewById(R.id.listView);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
        dialog.show(); //fullscreen
    }
    /**
     * Reuses a generic selection dialog: only the history and change-height buttons and the back
     * button stay visible.
     */
    private void Dialog_selector(){
        final Dialog dialog = new Dialog(MissioninfoActivityBMI.this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_uploadselect3);

        TextView tvdialogtitle = (TextView) dialog.findViewById(R.id.title); //title
        tvdialogtitle.setText(R.string.label_funcs);

        TextView tvdialogcont = (TextView) dialog.findViewById(R.id.cont); //cont
        tvdialogcont.setText(R.string.label_funcslist);

        Button btnrun = (Button) dialog.findViewById(R.id.btn1);
        Button btnwalk = (Button) dialog.findViewById(R.id.btn2);
        Button btninit = (Button) dialog.findViewById(R.id.btn3);
        Button btncancel = (Button) dialog.findViewById(R.id.btn4);
        Button btn5 = (Button) dialog.findViewById(R.id.btn5);
        Button btn6 = (Button) dialog.findViewById(R.id.btn6);
        btn5.setVisibility(View.GONE);
        btn6.setVisibility(View.GONE);
        btnrun.setVisibility(View.GONE);


        btnwalk.setText("體重紀錄");
        btncancel.setText("返回");
        btninit.setText("修改身高");

        btnwalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_history();
                dialog.cancel();
            }
        });
        btninit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The height picker opens only when a last detail exists; otherwise the tap does
                // nothing and the dialog stays open.
                if(lastMissioninfodetail !=null){
                    singlePicker_height.show();
                    DataToBMI dataToBMI = new DataToBMI();
                    int a = (int) DataToBMI.getHeight(lastMissioninfodetail);
                    dataToBMI = new DataToBMI();
                    int b = (int) DataToBMI.getHeight(lastMissioninfodetail);
                    dataToBMI = new DataToBMI();
                    String temp = Float.toString(DataToBMI.getHeight(lastMissioninfodetail));
                    // Example: a height of 170.5 selects index 40 and tenths index 5.
                    singlePicker_height.setSelectOptions(a-130,Integer.parseInt(temp.substring(temp.length() -1)));
                    dialog.cancel();
                }

            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Requests every record for this mission and account and hands the dataList JSON text to
     * mHandler_list.
     */
    private void API_GetMissionInfoDetailList(final int missionNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                HashMap msg = new HashMap();
                msg.put("accountSerialNo", getHost().getSerialNo());
                msg.put("missionNo", missionNo);

                String url = getText(R.string.api_getMissionInofDetailList).toString();
                String post_msg = gson.toJson(msg);

                try {
                    String result = HttpUtile.getHtmlByPost(url, post_msg);
                    JSONObject jsonresult = new JSONObject(result);
                    String response = jsonresult.getString("dataList");
                    if (result != null) {
                        bundle.putString("response", response);
                        Message msg2 = new Message();
                        msg2.setData(bundle);
                        mHandler_list.sendMessage(msg2);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts MissioninfoActivityBMIinit with the mission serialized under "data", the key that
     * activity reads.
     */
    private void toInit(){
        String jsonStr = gson.toJson(myMissionInfo);
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", jsonStr);
        it.putExtras(bundle);
        it.setClass(MissioninfoActivityBMI.this, MissioninfoActivityBMIinit.class);
        startActivity(it);
    }

    /**
     * Requests the latest detail for this mission, stores it in lastMissioninfodetail, then
     * fetches the mission record so the page is built after the detail is known.
     */
    private void API_GetLastMissionInfoDetail(final int missionno) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap msg = new HashMap();
                msg.put("missionNo", missionno);
                msg.put("token", getToken());
                msg.put("accountSerialNo", getHost().getSerialNo());

                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String post_msg = gson.toJson(msg);
                try {
                    // Posts to a relative path, unlike the other requests, which read their URL
                    // from string resources.
                    String result = HttpUtile.getHtmlByPost("/missionInfoDetail/getLastMissionInfoDetailListByAccountSerialNoAndMissionNo.do", post_msg);
                    JSONObject jsonresult = new JSONObject(result);
                    String response = jsonresult.getString("missionInfoDetail");
                    // A JSON null reply clears any earlier detail, so the button falls back to the
                    // setup activity.
                    if (response.equalsIgnoreCase("null")) {
                        lastMissioninfodetail = null;
                    } else {
                        lastMissioninfodetail = gson.fromJson(response, MissionInfoDetail.class);
                    }
                    // refresh the page once the latest record is known
                    API_GetMissionInfo(myMissionInfo.getMissionNo());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows each past record as its calories value with one decimal, a "kg" unit and its finish
     * date.
     */
    class infoList extends BaseAdapter {
        private List list;

        public void setGroup(List group) {
            this.list = group;
        }

        @Override
        public int getCount() {
            // Only works after setGroup has been called with a list.
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the record; getView reads records straight from the
            // list.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Inflates a row only when none is offered for reuse and keeps its views in a tag, so
            // recycled rows skip the lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_missioninfodetail, viewGroup, false);
                holder = new ViewHolder();
                holder.cont = (TextView) convertView.findViewById(R.id.data);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.unit = (TextView) convertView.findViewById(R.id.unit);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            final MissionInfoDetail msg = (MissionInfoDetail) list.get(i);
            // Example: a calories value of 65.3 shows as "65.3", and 65.25 shows with one rounded
            // decimal.
            holder.cont.setText(String.format("%.1f",msg.getCalories()));
            holder.unit.setText("kg");

            GMTTransfer gmtTransfer = new GMTTransfer();

            // The finish time is shown as a year-month-day text through GMTTransfer.
            holder.date.setText(gmtTransfer.showDatewithyyyymmdd(msg.getFinishTime()));



            return convertView;
        }
        private class ViewHolder {
            public TextView cont,date,unit;
        }
    }
}
