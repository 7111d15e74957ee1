/*
 * Lets the user log an exercise entry for a mission. The mission arrives as JSON in the "data"
 * intent extra, and its detail list is fetched asynchronously, with the response delivered to
 * mHandler. The handler fills two dependent pickers: the first lists one description per
 * hundred-block of category codes, and the second lists the entries of the chosen block. On
 * "done", the chosen entry and the number typed in edtime are posted on a worker thread. Success
 * closes the screen; failure re-enables the button.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityExerciseOnlyEdit extends AppCompatActivity {
    /**
     * Parsed from the intent in onCreate; its mission number is used both for fetching details and
     * for the upload.
     */
    public MyMissionInfo myMissionInfo;
    private Account accountinfo;
    private EditText edtime;
    private MyOptionsPickerView itemone;
    private MyOptionsPickerView itemtwo;
    private boolean isSelectGender = false;
    GMTTransfer gmt_tool = new GMTTransfer();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private Button btnitemOne;
    private Button btnitemTwo;
    /**
     * Every fetched detail except the excluded category codes, kept so the second picker can be
     * rebuilt whenever the first selection changes.
     */
    private ArrayList<MissionDetail> alldata = new ArrayList<MissionDetail>();
    private ArrayList<String> arrayItem1 = new ArrayList<>();
    private ArrayList<String> arrayItem2 = new ArrayList<>();
    /**
     * Parallel to arrayItem2: index i in both refers to the same detail, so itemTwoPosition picks
     * the entry to upload.
     */
    private ArrayList<MissionDetail> arrayMissionDetail = new ArrayList<>();
    private Button btndone;
    /**
     * Shared by both picker listeners and the done button; itemOnePosition is treated as the
     * category block number.
     */
    private int itemOnePosition=0;
    private int itemTwoPosition=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exerciseonly_edit);
        getSupportActionBar().hide();
        findView();
        Actionbar(" ");
        // Requires a "data" extra holding MyMissionInfo JSON, or parsing below fails.
        String basketitemdata = getIntent().getExtras().getString("data");
        this.myMissionInfo = gson.fromJson(basketitemdata, MyMissionInfo.class);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        accountinfo = getHost();
        // Returns at once; the server reply reaches mHandler as the "response" string.
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this, mHandler);
    }
    public String getToken(){
        // Reads the token saved under "loc_data"; returns null if none was stored.
        return getSharedPreferences("loc_data", getApplicationContext().MODE_PRIVATE).getString("token", null);

    }
    public Account getHost(){
        String hoststring = getSharedPreferences("loc_data", getApplicationContext().MODE_PRIVATE).getString("account", null);
        return new Gson().fromJson(hoststring, Account.class);
    }
    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so
     * handleMessage runs on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            String Json = message.getData().getString("response");
            // A reply that is the literal text "null" leaves the pickers unchanged.
            if(!Json.equalsIgnoreCase("null")){
                try{


                    // Fresh lists each time, so a repeated response does not append duplicates.
                    arrayItem1 = new ArrayList<>();
                    arrayItem2 = new ArrayList<>();
                    alldata = new ArrayList<MissionDetail>();
                    arrayMissionDetail = new ArrayList<>();
                    Type type = new TypeToken<List<MissionDetail>>() {}.getType();
                    List<MissionDetail> missionDetailList = gson.fromJson(Json, type);
                    for (MissionDetail temp:missionDetailList){
                        // These four category codes are never offered in either picker.
                        if(!temp.id.category.equalsIgnoreCase("9990")
                           && !temp.id.category.equalsIgnoreCase("9999")
                            && !temp.id.category.equalsIgnoreCase("9991")
                            && !temp.id.category.equalsIgnoreCase("9992"))
                        {
                            alldata.add(temp);
                            // Integer division gives the block, e.g. category "305" gives 3 and
                            // "42" gives 0.
                            int repeatgroup = Integer.parseInt(temp.id.category)/100;
                            // Adds desc1 only for the first entry of each new block, which relies
                            // on details arriving ordered by block. For example, categories 5, 12
                            // and 105 give a size check of 0 (add), then 1 (skip), then 1 (add).
                            if(arrayItem1.size()!=(repeatgroup+1)) {
                                arrayItem1.add(temp.desc1);
                            }
                            // Initially only block 0 fills the second picker, matching
                            // itemOnePosition's starting value of 0.
                            if(repeatgroup==0){
                                arrayItem2.add(temp.desc2);
                                arrayMissionDetail.add(temp);
                            }

                        }
                    }
                    // Throws if no detail survived the filter; the catch below swallows it and the
                    // buttons keep their old text.
                    btnitemOne.setText(arrayItem1.get(itemOnePosition));
                    btnitemTwo.setText(arrayItem2.get(itemTwoPosition));

                    itemone.setCyclic(false);
                    itemone.setPicker(arrayItem1);
                    itemone.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            itemOnePosition = options1;
                            btnitemOne.setText(arrayItem1.get(itemOnePosition));
                            arrayItem2 = new ArrayList<>();
                            arrayMissionDetail = new ArrayList<>();
                            for(int i=0;i<alldata.size();i++){
                                int repeatgroup = Integer.parseInt(alldata.get(i).id.category)/100;
                                // The picker index is compared with the block number, so blocks
                                // must be numbered from 0 without gaps for labels and entries to
                                // line up.
                                if(itemOnePosition==repeatgroup){
                                    arrayItem2.add(alldata.get(i).desc2);
                                    arrayMissionDetail.add(alldata.get(i));
                                }
                            }
                            itemtwo.setCyclic(false);
                            itemtwo.setPicker(arrayItem2);
                            // Reset because the previous index may be past the end of the rebuilt
                            // list.
                            itemTwoPosition = 0;
                            btnitemTwo.setText(arrayItem2.get(itemTwoPosition));
                        }
                    });
                    itemtwo.setCyclic(false);
                    itemtwo.setPicker(arrayItem2);
                    itemtwo.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3) {
                            itemTwoPosition = options1;
                            btnitemTwo.setText(arrayItem2.get(itemTwoPosition));
                        }
                    });
                }catch (Exception e){
                    // Parse or empty-list failures are only printed; the pickers keep their
                    // previous contents.
                    System.out.println(e.getMessage());
                }


            }
        }
    };
    private void Actionbar(String titlemessage){
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView txtMessage = (TextView)findViewById(R.id.tv_title);
        txtMessage.setText(titlemessage);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    private void show_info(int id){
        Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }
    private void findView(){

        edtime = (EditText)findViewById(R.id.edtime);
        itemone = new MyOptionsPickerView(this);
        itemone.setPicker(arrayItem1);
        itemone.setTitle(" ");
        itemone.setCancelButtonText(R.string.btn_cancel);
        itemone.setSubmitButtonText(R.string.btn_confirm);

        itemtwo = new MyOptionsPickerView(this);
        itemtwo.setPicker(arrayItem2);
        itemtwo.setTitle(" ");
        itemtwo.setCancelButtonText(R.string.btn_cancel);
        itemtwo.setSubmitButtonText(R.string.btn_confirm);

        btnitemOne =(Button) findViewById(R.id.btnitem1);
        btnitemTwo =(Button) findViewById(R.id.btnitem2);
        //監聽
        btnitemOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemone.show();
            }
        });
        btnitemTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemtwo.show();
            }
        });
        btndone =(Button) findViewById(R.id.btndone);
        btndone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submits only if a value is typed and the index is inside arrayMissionDetail,
                // which stays empty until a response is processed.
                if(edtime.getText().length()>0 && itemTwoPosition<arrayMissionDetail.size()){
                    int indexone = itemOnePosition;
                    int indextwo = itemTwoPosition;
                    MissionDetail temp = arrayMissionDetail.get(itemTwoPosition);
                    // Disabled so a second tap cannot post again while the request runs; the
                    // failure paths re-enable it.
                    btndone.setEnabled(false);
                    API_insertmissioninfodetail(temp);
                }else{
                    show_info(R.string.show_confirm_fillinalldata);
                }
            }
        });

    }
    /**
     * Builds a MissionInfoDetail from the chosen entry and the typed number, then posts it on a
     * new thread because the HTTP call blocks.
     */
    private void API_insertmissioninfodetail(MissionDetail temp){
        new Thread(new Runnable() {
            public void run() {
                //產生log as a json
                int totalCalories = 0;
                // Calories are the typed number times the entry's param, e.g. 30 with param 8
                // gives 240; edtime must hold an integer string.
                totalCalories = Integer.parseInt(edtime.getText().toString())*temp.param.intValue();
                String url_insertmissioninfo = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
                // The category code is stored in the distance field, e.g. "105" becomes 105.0.
                missionInfoDetail.setDistance(Float.parseFloat(temp.id.category));
                missionInfoDetail.setCalories(totalCalories);
                // The duration is 60 times the typed number, e.g. 30 gives 1800.
                missionInfoDetail.setDuration(60*Integer.parseInt(edtime.getText().toString()));
                // The body is a JSON object with "token" and "missionInfoDetail" keys, serialized
                // with the date-formatted Gson.
                HashMap map = new HashMap();
                map.put("token",getToken());
                map.put("missionInfoDetail",missionInfoDetail);
                String requestBody = gson.toJson(map);
                try {
                    String strResult = HttpUtile.getHtmlByPost(url_insertmissioninfo,requestBody);
                    JSONObject json_RT = new JSONObject(strResult);
                    Boolean flag = json_RT.getBoolean("isSuccess");
                    // Only an "isSuccess" of true closes the screen; false or any exception
                    // re-enables the button so the user can retry.
                    if(flag){
                        finish();
                    }else{

                        // View changes must run on the UI thread, so they are posted from the
                        // worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btndone.setEnabled(true);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btndone.setEnabled(true);
                        }
                    });
                }
            }
        }).start();

    }
}
