/*
 * Collects height, weight, age and gender through wheel pickers seeded from the account JSON
 * stored under "account" in the "loc_data" preferences, then submits them when the done button is
 * tapped. The picker listeners write the shared fields myH, myW, myAge and mygender, which the
 * done handler reads. The handler calls updateAccount, which saves the edited account locally and
 * posts it to the account API. It then calls API_insertmissioninfodetail, which posts BMI data for
 * the mission passed as JSON in the intent's "data" extra and closes the activity once the server
 * reports success.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DataToBMI;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MissioninfoActivityBMIinit extends AppCompatActivity {

    private Button btnH,btnW,btndone,btnAge,btnGender;
    private Account accountinfo;
    public MyMissionInfo myMissionInfo;
    private MyOptionsPickerView singlePicker_w,singlePicker_h,singlePicker_age,singlePicker_gender;
    /**
     * Each picker index maps to an element of these lists, so an index is the value minus the
     * list's first value: weight 20–299, height 100–299, age 20–79.
     */
    private  ArrayList<Integer> Height_items = new ArrayList<>();
    private  ArrayList<Integer> weight_items = new ArrayList<>();
    private  ArrayList<String> decimal_items = new ArrayList<>();
    private  ArrayList<String> gender_items = new ArrayList<>();
    private  ArrayList<Integer> Age_items = new ArrayList<>();
    /**
     * Floats so the tenths chosen in the decimal column are kept; updateAccount truncates them to
     * whole numbers, but the mission post receives the float values.
     */
    private float myH=0,myW=0;
    /**
     * myAge starts at 30, which is the age picker's preselected index 10; mygender is 0 or 1 and
     * also serves as the index into gender_items.
     */
    private int myAge=30,mygender=0;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Parses the intent's mission JSON, serializes the mission request and writes the account into
     * preferences, all with this date pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initbmi);
        getSupportActionBar().hide();
        findView();
        Actionbar(R.string.title_init_bmi);
        // The intent must carry a "data" extra holding MyMissionInfo JSON; its mission number is
        // used in the mission post.
        String data = getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        accountinfo = getHost();
        // The stored height and weight are cut to whole numbers here, so the pickers open on an
        // integer with the decimal column left at its default.
        myH = accountinfo.getHeight().intValue();
        myW = accountinfo.getWeight().intValue();
        // A null or false gender both map to 0, the "女" entry.
        mygender = Boolean.TRUE.equals(accountinfo.getGender()) ? 1 : 0;

        //設計體重、身高、年齡、性別選單
        for (int i = 20; i < 300; i++) {
            weight_items.add(i);
        }
        for (int i = 100; i < 300; i++) {
            Height_items.add(i);
        }
        for (int i = 20; i < 80; i++) {
            Age_items.add(i);
        }
        // Kept as strings ".0" to ".9" so Float.parseFloat turns the selected entry directly into
        // tenths.
        for (int i = 0; i < 10; i++) {
            decimal_items.add("."+i);
        }
        gender_items.add("女");gender_items.add("男");

        // This clamp must run before the buttons show the values and before the setSelectOptions
        // calls below, so the values shown are the ones sent. Without a stored weight of at least
        // 20 kg or a height of at least 100 cm, the picker index would be negative, so 70 and 170
        // are used instead.
        if(myW < 20) {
            myW=70;
        }
        if(myH < 100) {
            myH=170;
        }
        btnH.setText(""+myH);
        btnW.setText(""+myW);

        //第一個OPTION
        singlePicker_w = new MyOptionsPickerView<Integer>(this);
        singlePicker_w.setPicker(weight_items,decimal_items, false);
        singlePicker_w.setTitle(" ");
        singlePicker_w.setCancelButtonText(R.string.btn_cancel);
        singlePicker_w.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_w.setCyclic(false);

        // For example, myW 70 gives index 50, and weight_items.get(50) is 70.
        singlePicker_w.setSelectOptions((int)myW-20);
        singlePicker_w.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2,int option3) {
                //返回的分别是三个级别的选中位置
                int opt1tx = weight_items.get(options1);
                // For example, options1 50 and option2 5 give weight_items.get(50) = 70 plus
                // Float.parseFloat(".5") = 0.5, so myW becomes 70.5.
                myW = opt1tx + Float.parseFloat(decimal_items.get(option2));
                btnW.setText(""+myW);
            }
        });

        //第一個OPTION
        singlePicker_h = new MyOptionsPickerView<Integer>(this);
        singlePicker_h.setPicker(Height_items,decimal_items, false);
        singlePicker_h.setTitle(" ");
        singlePicker_h.setCancelButtonText(R.string.btn_cancel);
        singlePicker_h.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_h.setCyclic(false);

        // For example, myH 170 gives index 70, and Height_items.get(70) is 170.
        singlePicker_h.setSelectOptions((int)myH-100);
        singlePicker_h.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2,int option3) {
                //返回的分别是三个级别的选中位置
                int opt1tx = Height_items.get(options1);
                myH = opt1tx + Float.parseFloat(decimal_items.get(option2));
                btnH.setText(""+myH);
            }
        });

        //第一個OPTION
        singlePicker_gender = new MyOptionsPickerView<String>(this);
        singlePicker_gender.setPicker(gender_items);
        singlePicker_gender.setTitle(" ");
        singlePicker_gender.setCancelButtonText(R.string.btn_cancel);
        singlePicker_gender.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_gender.setCyclic(false);

        // The picker opens on the stored gender: index 0 is "女" and 1 is "男", and updateAccount
        // stores 0 as gender false and 1 as true.
        singlePicker_gender.setSelectOptions(mygender);
        singlePicker_gender.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2,int option3) {
                mygender=options1;
                btnGender.setText(""+gender_items.get(options1));
            }
        });

        // Sets the gender label before any pick. The age button gets its text only from the age
        // listener.
        btnGender.setText(""+gender_items.get(mygender));

        //第一個OPTION
        singlePicker_age = new MyOptionsPickerView<Integer>(this);
        singlePicker_age.setPicker(Age_items);
        singlePicker_age.setTitle(" ");
        singlePicker_age.setCancelButtonText(R.string.btn_cancel);
        singlePicker_age.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_age.setCyclic(false);

        // Index 10 is age 30 in Age_items, matching myAge's starting value.
        singlePicker_age.setSelectOptions(10);
        singlePicker_age.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2,int option3) {
                myAge = Age_items.get(options1);
                btnAge.setText(""+Age_items.get(options1));
            }
        });

    }

    /**
     * Returns null when no token has been stored under "loc_data".
     */
    public   String getToken(){
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        String token = settings.getString("token",null);
        return token;
    }

    /**
     * Reads and parses the stored account on every call, so a caller sees whatever updateAccount
     * last committed.
     */
    public Account getHost() {
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        String acc_string = settings.getString("account",null);
        //個人資料與BMI
        Gson gson = new Gson();
        return gson.fromJson(acc_string, Account.class);
    }

    /**
     * Wires the layout's own title bar, used because onCreate hides the support action bar.
     */
    private void Actionbar(int tit) {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(tit);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void show_info(int info) {
        Toast toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The click listeners use picker fields that onCreate assigns after this method runs; they
     * work because clicks can only arrive once onCreate has finished.
     */
    private void findView() {
        btnH = (Button) findViewById(R.id.btnheight);
        btnW = (Button) findViewById(R.id.btn_weight);
        btnAge = (Button) findViewById(R.id.btn_age);
        btnGender = (Button) findViewById(R.id.btn_gender);

        btnW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singlePicker_w.show();
            }
        });

        btnH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singlePicker_h.show();
            }
        });

        btnAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singlePicker_age.show();
            }
        });

        btnGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singlePicker_gender.show();
            }
        });

        btndone = (Button) findViewById(R.id.btndone);
        btndone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myH > 0 && myAge>0 && myW >0) {
                    // Disabling the button blocks a second submission. It is re-enabled when the
                    // mission call fails or returns isSuccess false.
                    btndone.setEnabled(false);
                    // updateAccount commits the new account synchronously before the mission
                    // thread starts and reads it through getHost. The two network posts then run
                    // on separate threads, and neither waits for the other.
                    updateAccount();
                    API_insertmissioninfodetail();
                } else {
                    show_info(R.string.show_confirm_fillinalldata);
                }
            }
        });

    }

    /**
     * Builds a MissionInfoDetail for the current account and mission and posts it with the token
     * on a background thread, since Android forbids network calls on the main thread.
     */
    private void API_insertmissioninfodetail() {
        new Thread(new Runnable() {
            public void run() {
                Bundle datas = new Bundle();
                String url = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
                // getHost reads preferences again here, so it gets the account just written by
                // updateAccount.
                missionInfoDetailId.setAccountSerialNo(getHost().getSerialNo());
                missionInfoDetailId.setMissionNo(myMissionInfo.getMissionNo());
                missionInfoDetailId.setSequenceNo(0);
                missionInfoDetail.setFinishTime(gmt_tool.setGMTdate(0));
                missionInfoDetail.setId(missionInfoDetailId);
                DataToBMI dataToBMI = new DataToBMI();
                // DataToBMI receives the picked height, weight and age, and the object it returns
                // replaces the detail that gets posted.
                missionInfoDetail = dataToBMI.setBMIdata(missionInfoDetail,myH,myW,myAge);
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("token", getToken());
                param.put("missionInfoDetail", missionInfoDetail);
                // The body has the shape {"token": ..., "missionInfoDetail": {...}}, with dates in
                // the field Gson's "yyyy-MM-dd HH:mm:ss" pattern.
                final String jsonString = gson.toJson(param);
                try {
                    String resultString = HttpUtile.getHtmlByPost(url , jsonString);
                    JSONObject jsonObject = new JSONObject(resultString);
                    // getBoolean throws when the key is missing, and the catch block then handles
                    // it like a failure.
                    Boolean isSuccess = jsonObject.getBoolean("isSuccess");
                    if (isSuccess) {
                        // The activity closes only when the server confirms the mission detail.
                        finish();
                    }else{
                        // The button can only be changed on the UI thread, so the re-enable is
                        // posted there from this worker thread.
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

    /**
     * Copies the picked values into the cached account, saves it to preferences at once, then
     * posts it to the account API on a background thread and restores the earlier copy if the post
     * fails.
     */
    private void updateAccount() {
        //更新帳號資訊(性別、身高、體重)
        accountinfo.setHeight((int) myH);
        accountinfo.setWeight((int) myW);

        if(mygender==0) {
            accountinfo.setGender(false);
        }else{
            accountinfo.setGender(true);
        }
        // Captured before the overwrite on the next line so a failed update can put it back.
        final String previousAccount = getSharedPreferences("loc_data", MODE_PRIVATE).getString("account", null);
        inputData_String("account", gson.toJson(accountinfo));
        //==========更新體重到雲端============//
        HashMap<String, Object> param = new HashMap<String, Object>();
        // This local Gson hides the field and writes dates as "yyyy-MM-dd'T'HH:mm:ss" for the
        // server, while the local copy on the line above uses the field's space-separated pattern.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        param.put("account", accountinfo);
        param.put("token",accountinfo.getToken(getApplicationContext()));
        final String jsonString = gson.toJson(param);

        new Thread(new Runnable() {
            public void run() {
                String url = getText(R.string.api_update_account).toString();
                try {
                    String resultString = HttpUtile.getHtmlByPost(url , jsonString);
                    JSONObject jsonObject = new JSONObject(resultString);
                    // On failure the previously stored account is restored in preferences.
                    if (!jsonObject.getBoolean("isSuccess")) {
                        inputData_String("account", previousAccount);
                    }
                } catch (Exception e) {
                    // Any failure, whether a network error or an unparsable reply, also rolls the
                    // stored account back.
                    inputData_String("account", previousAccount);
                }
            }
        }).start();
    }

    /**
     * commit writes synchronously, so a getHost call after this method returns reads the new
     * value.
     */
    private void inputData_String(String name, String data) {
        //修改sharepreference
        SharedPreferences.Editor prefs = getSharedPreferences("loc_data", MODE_PRIVATE).edit();
        prefs.putString(name, data);
        prefs.commit();
        //新增sharepreference
        getSharedPreferences("loc_data", MODE_PRIVATE).edit().putString(name, data).commit();
    }
}
