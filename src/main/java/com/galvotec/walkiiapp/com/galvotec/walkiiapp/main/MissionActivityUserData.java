/*
 * Collects a user's contact, birth date, identity and child details for a mission and submits them
 * in two server calls. onCreate inflates the form, then findview binds the widgets before init
 * wires four pickers and the join button, and that order is required because the listeners use the
 * bound fields. Pressing join checks the fields, disables the button and posts an Achievements
 * record on a background thread. Its handler runs on the main thread and then posts a MissionInfo
 * record on a second thread. The second handler finishes with RESULT_OK on success, and any
 * failure re-enables the button and shows a toast.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BMI_Calulate;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MissionActivityUserData extends AppCompatActivity {
    private MyOptionsPickerView mPickerYear,mPickerMonth,mPickerDay,mPickerIdentifi;
    private Button mbtnYear,mbtnMonth,mbtnDay,mbtnId;
    /**
     * Birth date parts and identity index that the picker callbacks set and Api_insertAchieve
     * reads. Until a picker is confirmed, the date stays 2020-01-01, even though the year picker
     * opens on 1960.
     */
    private int myear=2020,mmonth=1,mday=1,ideti=0;
    private EditText edname,edemail,edphone,edcity,edarea,edaddr
            ,mdata1,mdata11,mdata2,mdata21,mdata3,mdata31;
    private Button btnJoin;
    /**
     * Set only by the identity picker callback, and the join check requires it, because ideti is
     * already 0 before any choice.
     */
    private boolean isSelectIdentifi=false;
    private ArrayList<Integer> YearItem = new ArrayList<>();
    private ArrayList<Integer> MonthItem = new ArrayList<>();
    private ArrayList<Integer> DayItem = new ArrayList<>();
    private ArrayList<String> IdentifiItem = new ArrayList<>();
    private TextView mtvYear,mtvMonth,mtvDay,mtvId;
    /**
     * Mission parsed from the launching intent. Both upload calls read its missionNo, and the
     * second call also reads its type.
     */
    private Mission mMission;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Shared Gson with a fixed date pattern, so date fields in the posted beans serialize as text
     * in that layout.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, or the window throws because its
        // features are already fixed.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.dialog_userdata);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().hide();

        findview();
        init();

    }

    private void init(){
        Bundle bundleFromTo = getIntent().getExtras();

        // Expects the launching intent to carry the mission as JSON under the "data" extra.
        // Without extras, getExtras returns null and this call throws.
        mMission = gson.fromJson(bundleFromTo.getString("data"), Mission.class);

        // Year list holds 1900 through 2019, which is 120 entries. Days run from 1 to 31 for every
        // month.
        for (int i = 1900; i < 2020; i++) {
            YearItem.add(i);
        }
        for (int i = 1; i < 32; i++) {
            DayItem.add(i);
        }
        for (int i = 1; i < 13; i++) {
            MonthItem.add(i);
        }
        IdentifiItem.add("媽媽");
        IdentifiItem.add("爸爸");

        mPickerYear = new MyOptionsPickerView(MissionActivityUserData.this);
        mPickerYear.setPicker(YearItem);
        mPickerYear.setTitle(" ");
        mPickerYear.setCancelButtonText(R.string.btn_cancel);
        mPickerYear.setSubmitButtonText(R.string.btn_confirm);
        mPickerYear.setCyclic(false);
        // Index 60 in the year list is 1900 + 60 = 1960, so the wheel opens there.
        mPickerYear.setSelectOptions(60);
        mPickerYear.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // 返回的分别是三个级别的选中位置
                myear = YearItem.get(options1);
                mtvYear.setText("" + YearItem.get(options1));
            }
        });

        mPickerMonth = new MyOptionsPickerView(MissionActivityUserData.this);
        mPickerMonth.setPicker(MonthItem);
        mPickerMonth.setTitle(" ");
        mPickerMonth.setCancelButtonText(R.string.btn_cancel);
        mPickerMonth.setSubmitButtonText(R.string.btn_confirm);
        mPickerMonth.setCyclic(true);
        // Index 1 selects month 2 on the wheel. The day wheel below likewise opens on day 2.
        mPickerMonth.setSelectOptions(1);
        mPickerMonth.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // 返回的分别是三个级别的选中位置
                mmonth = MonthItem.get(options1);
                // Months are zero-padded for display only, so 3 shows as "03" while mmonth stays
                // 3. Days are shown unpadded.
                if(MonthItem.get(options1)<10)
                    mtvMonth.setText("0" + MonthItem.get(options1));
                else
                    mtvMonth.setText("" + MonthItem.get(options1));
            }
        });

        mPickerDay = new MyOptionsPickerView(MissionActivityUserData.this);
        mPickerDay.setPicker(DayItem);
        mPickerDay.setTitle(" ");
        mPickerDay.setCancelButtonText(R.string.btn_cancel);
        mPickerDay.setSubmitButtonText(R.string.btn_confirm);
        mPickerDay.setCyclic(true);
        mPickerDay.setSelectOptions(1);
        mPickerDay.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // 返回的分别是三个级别的选中位置
                mday = DayItem.get(options1);
                mtvDay.setText("" + DayItem.get(options1));
            }
        });

        mPickerIdentifi = new MyOptionsPickerView(MissionActivityUserData.this);
        mPickerIdentifi.setPicker(IdentifiItem);
        mPickerIdentifi.setTitle(" ");
        mPickerIdentifi.setCancelButtonText(R.string.btn_cancel);
        mPickerIdentifi.setSubmitButtonText(R.string.btn_confirm);
        mPickerIdentifi.setCyclic(false);
        mPickerIdentifi.setSelectOptions(0);
        mPickerIdentifi.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // 返回的分别是三个级别的选中位置
                isSelectIdentifi = true;
                // Stores the position, not the label, so 0 or 1 is what the upload later sends.
                ideti = options1;
                mtvId.setText("" + IdentifiItem.get(options1));
            }
        });

        mbtnYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPickerYear.show();
            }
        });
        mbtnMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPickerMonth.show();
            }
        });
        mbtnDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPickerDay.show();
            }
        });
        mbtnId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPickerIdentifi.show();
            }
        });

        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure, so only one toast appears.
                // The phone needs at least 5 characters, the area at least 3, and only the first
                // child pair (mdata1/mdata11) is required.
                if(edname.getText().toString().length()<1){
                    show_info("請正確填寫姓名");
                }else if(!isSelectIdentifi){
                    show_info("請確認您身份關係");
                }else if(edemail.getText().toString().length()<1|| !InjectionFilter.isEmail(edemail.getText().toString())){
                    show_info("請確認您的電子信箱是否正確");
                }else if(edphone.getText().toString().length()<5){
                    show_info("請正確填寫電話");
                }else if(edcity.getText().toString().length()<1||edaddr.getText().toString().length()<1||edarea.getText().toString().length()<3){
                    show_info("請正確填寫地址");
                }else if(mdata1.getText().toString().length()<1 || mdata11.getText().toString().length()<1 ){
                    show_info("至少填寫一個寶寶歲數");
                }else{
                   // Turning off clicks keeps repeated taps from starting a second upload. Each
                   // failure path in the handlers turns clicks back on, and success finishes the
                   // activity.
                   btnJoin.setClickable(false);
                   Api_insertAchieve();
                }
            }
        });
    }

    private void findview(){
        mbtnYear = (Button)findViewById(R.id.btnyear);
        mbtnMonth = (Button)findViewById(R.id.btnmonth);
        mbtnDay = (Button)findViewById(R.id.btnday);
        mbtnId = (Button)findViewById(R.id.btnid);

        mtvYear = (TextView)findViewById(R.id.edyear);
        mtvMonth = (TextView)findViewById(R.id.edmonth);
        mtvDay = (TextView)findViewById(R.id.edday);
        mtvId = (TextView)findViewById(R.id.edid);

        edname = (EditText)findViewById(R.id.edname);
        edemail = (EditText)findViewById(R.id.edemail);
        edphone = (EditText)findViewById(R.id.edphone);

        edcity = (EditText)findViewById(R.id.edcity);
        edarea = (EditText)findViewById(R.id.edarea);
        edaddr = (EditText)findViewById(R.id.edaddr);

        mdata1 = (EditText)findViewById(R.id.mdata1);
        mdata11 = (EditText)findViewById(R.id.mdata11);
        mdata2 = (EditText)findViewById(R.id.mdata2);
        mdata21 = (EditText)findViewById(R.id.mdata21);
        mdata3 = (EditText)findViewById(R.id.mdata3);
        mdata31 = (EditText)findViewById(R.id.mdata31);

        btnJoin = (Button)findViewById(R.id.btn);
    }

    private String getToken() {
        // Same "loc_data" preferences file that outputData_String reads. Returns null when no
        // token is stored.
        SharedPreferences sp = this.getSharedPreferences("loc_data",MODE_PRIVATE);
        String token = sp.getString("token", null);
        return token;
    }

    private void show_info(int message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    private void show_info(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the title text and makes the back button close the activity, using views from the
     * current layout.
     */
    private void Actionbar(String title){
        Button btn_back = (Button)findViewById(R.id.btn_back);
        TextView tv_title = (TextView)findViewById(R.id.tv_title);
        tv_title.setText(title);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private Account getHost(){
        // Parses the stored "account" JSON again on each call. API_insertMissionInfo therefore
        // reads the preferences several times for one upload.
        return new Gson().fromJson(outputData_String("account"), Account.class);
    }

    private String outputData_String(String key) {
        SharedPreferences sp = getSharedPreferences("loc_data", MODE_PRIVATE);
        return sp.getString(key,null);
    }

    private void Api_insertAchieve(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread, so the network post stays off the main thread. Results
                // come back only through the uploadresult handler.
                final String strUrl = getText(R.string.api_insertachieve).toString();
                Map<String,Object> postDataMap = new HashMap<>();

                Achievements achievements = new Achievements();
                AchievementsId ai = new AchievementsId();
                // The id pairs the account serial number with a time from setGMTdate(0).
                ai.setAccountSerialNo(getHost().getSerialNo());
                ai.setTimes(gmt_tool.setGMTdate(0));
                achievements.setAchievementNo(0);
                achievements.setId(ai);
                achievements.setAuthority(false);
                achievements.setType(4);
                achievements.setMissionNo(mMission.getMissionNo());
                achievements.setTitle(edname.getText().toString());
                // The form values fill Achievements fields by position, not by meaning. The title
                // holds the name, the location holds the phone, and below, the distance holds the
                // birth date, the duration holds the identity index, and the imageUrl holds the
                // email.
                achievements.setLocation(edphone.getText().toString());


                // Packs the date as a yyyymmdd integer. For example, 1985, 3, 7 gives 19850000 +
                // 300 + 7 = 19850307.
                int birthday = myear*10000+mmonth*100+mday;
                LogcatInfo.showinfo(myear*10000+mmonth*100+mday+"","missionActivity");
                achievements.setDistance(birthday);
                achievements.setDuration( ideti);
                achievements.setImageUrl(edemail.getText().toString());
                // City, area and address are joined with no separator.
                achievements.setNote(edcity.getText().toString() + edarea.getText().toString() + edaddr.getText().toString());

                // Always three "age/extra" pairs separated by commas, including empty ones. For
                // example, only the first pair 3 and 5 gives "3/5,/,/".
                String record = (mdata1.getText().toString() + "/" + mdata11.getText().toString()) +
                        "," + (mdata2.getText().toString() + "/" + mdata21.getText().toString()) +
                        "," + (mdata3.getText().toString() + "/" + mdata31.getText().toString());
                achievements.setHeart(0);
                achievements.setRecord(record);

                postDataMap.put("achievements",achievements);
                postDataMap.put("token", getToken());
                //轉換成Json語法
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String postingData=gson.toJson(postDataMap);
                String response = "";

                try {
                    response=HttpUtile.getHtmlByPost(strUrl, postingData);
                    Bundle bundle = new Bundle();
                    Message msg = new Message();
                    bundle.putString("response", response);
                    msg.setData(bundle);

                    // The response is sent when the post returns. If it throws, an empty
                    // message is sent instead and the handler shows the failure.
                    uploadresult.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    uploadresult.sendEmptyMessage(0);
                }
            }
        }).start();

    }

    /**
     * Created without a Looper on the main thread during field setup, so handleMessage runs on the
     * main thread and can touch views.
     */
    private Handler uploadresult = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // The empty message sent on an exception carries no "response", so parsing has no
                // string, it throws, and the catch shows the failure.
                String resultData = msg.getData().getString("response");
                JSONObject jsonObject = new JSONObject(resultData);
                // getBoolean throws when "isSuccess" is missing. The catch below shows the
                // failure message.
                boolean result = jsonObject.getBoolean("isSuccess");

                if (result) {
                    // The second request starts only after the first succeeds, so the mission info
                    // is never posted without the achievement.
                    API_insertMissionInfo(mMission.getMissionNo());
                } else {
                    show_info(R.string.show_fail);
                    btnJoin.setClickable(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                show_info(R.string.show_fail);
                btnJoin.setClickable(true);
            }

        }
    };

    private void API_insertMissionInfo(int missiono){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                final String strUrl = getText(R.string.api_insertMissioninfo).toString();
                MissionInfo mi = new MissionInfo();
                // init runs before the fields below are set, so it only supplies the starting
                // values that later setters may replace.
                mi.init();

                MissionInfoId missionInfoId = new MissionInfoId();
                missionInfoId.setMissionNo(missiono);
                missionInfoId.setAccountSerialNo(getHost().getSerialNo());

                mi.setId(missionInfoId);
                mi.setGroupNo(0);
                // Only missions of type 38 carry body data. Height×10 goes into distance,
                // weight×10 into calories, and BMI×10 cut to an int into duration, so a BMI of
                // 22.47 becomes 224.
                if(mMission.getType() == 38){
                    mi.setDistance(getHost().getHeight()*10);
                    mi.setCalories(getHost().getWeight()*10);
                    mi.setDuration((int)(new BMI_Calulate().BMI(getHost().getWeight(),getHost().getHeight())*10));
                }
                mi.setFinishTime(new GMTTransfer().setGMTdate(0));

                String response = "";
                Map<String,Object> postDataMap = new HashMap<>();
                postDataMap.put("missionInfo", mi);
                postDataMap.put("token", getToken());
                String postingData = gson.toJson(postDataMap);

                try {
                    response = HttpUtile.getHtmlByPost(strUrl, postingData);
                    JSONObject jObj = new JSONObject(response);
                    // A false result is still sent as false, so the handler takes the failure
                    // branch for it as well.
                    boolean result = jObj.getBoolean("isSuccess");

                    if (response != null) {
                        bundle.putBoolean("response", result);
                        Message msg = new Message();
                        msg.setData(bundle);
                        insert_missioninfo.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // An empty message has no "response" key, and getBoolean then returns its
                    // default of false, so this ends up on the failure path.
                    insert_missioninfo.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    private Handler insert_missioninfo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only a true result from the server reaches this branch. A false result, a missing
            // key and any exception all fall to the else branch.
            if (msg.getData().getBoolean("response")) {
                // RESULT_OK tells the caller that the join succeeded.
                setResult(RESULT_OK);
                finish();
            } else {
                show_info(R.string.show_fail);
                btnJoin.setClickable(true);
            }
        }
    };

    private void Dialog_showText(int contText){
        // Builds a one-button message dialog from a string resource, and the confirm button only
        // dismisses it.
        final Dialog dialog = new Dialog(MissionActivityUserData.this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);

        Button btnOK = (Button)dialog.findViewById(R.id.button2);
        TextView tvContent = (TextView)dialog.findViewById(R.id.content);

        tvContent.setText(contText);
        btnOK.setText(R.string.btn_confirm);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();
    }
}
