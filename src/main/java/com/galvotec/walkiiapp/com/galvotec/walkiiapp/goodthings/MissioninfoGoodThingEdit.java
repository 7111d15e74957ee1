/*
 * Lets the user write a short note (5 to 100 characters), pick one of five mood toggles and, after
 * a confirmation dialog, upload both in two chained requests. onCreate inflates the views, wires
 * the listeners in findView and parses the mission data passed in the launching intent. The submit
 * button is disabled from the tap until a validation failure, a cancelled dialog or a failed
 * request turns it back on. The first background request stores an achievement, and on success its
 * returned achievementNo is passed to a second request that updates the mission detail and closes
 * the screen. Both requests read the shared note text, face_Index and myMissionInfo.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.SquareToggleButton;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoGoodThingEdit extends AppCompatActivity {
    private Button btnCancel, btn;
    private TextView lb_wordscount, tips_item,tvTag;
    private EditText ednote;
    private SquareToggleButton toggle1, toggle2,toggle3, toggle4,toggle5;
    private TextView tv_letters;
    /**
     * True only while the mood listener is unchecking the other toggles, so the callbacks those
     * calls trigger return at once.
     */
    private boolean isUpdating = false;
    /**
     * Chosen mood: -1 means none, and 0 to 4 map to toggle1 to toggle5. Both requests send it as
     * their duration value.
     */
    private int face_Index = -1;
    /**
     * Used by initsetting to parse the intent extras and by the mission detail request to build
     * its body, with dates written as yyyy-MM-dd HH:mm:ss.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    int maxLength = 100;
    /**
     * Caps the note at maxLength characters. The counter text hard-codes the same limit of 100, so
     * the two must change together.
     */
    InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
    private MyMissionInfo myMissionInfo;
    private MissionInfo missionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_edit);
        getSupportActionBar().hide();
        LogcatInfo.logInfo("MissioninfoActivityPicScoreEdit", MissioninfoGoodThingEdit.class);
        findView();
        initsetting();
    }

    private void initsetting() {
        // The launching intent must carry "data" (a MyMissionInfo) and "data2" (a MissionInfo) as
        // JSON strings. The mission number from myMissionInfo is what both uploads send.
        Bundle bundle = getIntent().getExtras();
        String mtgItem = bundle.getString("data");
        String mtgItem2 = bundle.getString("data2");
        myMissionInfo = gson.fromJson(mtgItem, MyMissionInfo.class);
        missionInfo = gson.fromJson(mtgItem2,MissionInfo.class);
    }

    /**
     * The token returned here goes into the body of each request.
     */
    public String getToken() {
        return tokenHandler.getToke(this);
    }

    public Account getHost() {
        // Reads the account JSON stored under "account" in the private "loc_data" preferences. The
        // default is null when nothing was stored.
        SharedPreferences sp = getSharedPreferences("loc_data", Activity.MODE_PRIVATE);
        String host_json = sp.getString("account", null);
        Gson gson = new Gson();
        return gson.fromJson(host_json, Account.class);
    }

    /*  給予訊息 給資源  */
    private void show_info(int R_String) {
        Toast toast = Toast.makeText(getApplicationContext(), R_String, Toast.LENGTH_SHORT);
        toast.show();
    }
    /*  給予訊息  給字串  */
    private void show_info(String info) {
        Toast toast = Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void findView() {
        btnCancel = (Button) findViewById(R.id.btnCancel);
        lb_wordscount = (TextView) findViewById(R.id.lb_wordscount);
        ednote = (EditText) findViewById(R.id.ednote);
        btn = (Button) findViewById(R.id.btn);
        btnCancel.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ednote.setFilters(filters);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so repeated taps cannot open several dialogs. It is re-enabled by
                // each validation failure, by cancelling the dialog (its cancel button, the back key
                // or an outside tap) and by a server-reported failure.
                btn.setClickable(false);
                // Length counts characters, so a four-character note such as "abcd" shows
                // lb_minimum_words and re-enables the button, while five or more passes.
                if(ednote.getText().toString().length()<5){
                    show_info(R.string.lb_minimum_words);
                    btn.setClickable(true);
                } else if (face_Index==-1) {
                    show_info(R.string.select_mood);
                    btn.setClickable(true);
                } else{
                    DialogNotic();
                }
            }
        });
        ednote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int currentLength = s.length();
                // Typing the twelfth character shows "12/100". The length filter keeps the count
                // from going past 100.
                lb_wordscount.setText(String.valueOf(currentLength) + "/" + "100");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        toggle1 = findViewById(R.id.toggle1);
        toggle2 = findViewById(R.id.toggle2);
        toggle3 = findViewById(R.id.toggle3);
        toggle4 = findViewById(R.id.toggle4);
        toggle5 = findViewById(R.id.toggle5);
        // Keeps only one mood toggle checked and records its index
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setChecked(false) calls below fire this listener again. Returning here stops
                // those nested calls from taking the else branch and resetting face_Index to -1.
                if (isUpdating) {
                    return;
                }
                // Unchecking the chosen toggle clears face_Index back to -1.
                if (isChecked) {
                    isUpdating = true;
                    if (buttonView != toggle1) {
                        toggle1.setChecked(false);
                    }
                    if (buttonView != toggle2) {
                        toggle2.setChecked(false);
                    }
                    if (buttonView != toggle3) {
                        toggle3.setChecked(false);
                    }
                    if (buttonView != toggle4) {
                        toggle4.setChecked(false);
                    }
                    if (buttonView != toggle5) {
                        toggle5.setChecked(false);
                    }
                    // Example: tapping toggle3 unchecks toggles 1, 2, 4 and 5 without changing
                    // face_Index, then sets it to 2.
                    if (buttonView == toggle1) {
                        face_Index = 0;
                    }
                    if (buttonView == toggle2) {
                        face_Index = 1;
                    }
                    if (buttonView == toggle3) {
                        face_Index = 2;
                    }
                    if (buttonView == toggle4) {
                        face_Index = 3;
                    }
                    if (buttonView == toggle5) {
                        face_Index = 4;
                    }
                    isUpdating = false;
                    Log.d("DDW","face-index="+face_Index);
                } else {
                    face_Index = -1;
                }
            }
        };
        toggle1.setOnCheckedChangeListener(listener);
        toggle2.setOnCheckedChangeListener(listener);
        toggle3.setOnCheckedChangeListener(listener);
        toggle4.setOnCheckedChangeListener(listener);
        toggle5.setOnCheckedChangeListener(listener);
    }
    /**
     * Builds the confirmation dialog. button2 carries the confirm label and starts the upload, and
     * button1 carries the cancel label.
     */
    private void DialogNotic() {
        final Dialog dialog = new Dialog(MissioninfoGoodThingEdit.this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn_confirm = (Button) dialog.findViewById(R.id.button1);
        Button btn_cancel = (Button) dialog.findViewById(R.id.button2);
        TextView tvTitle = dialog.findViewById(R.id.title);
        tvTitle.setText(R.string.show_upload_confirm);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        btn_cancel.setText(R.string.btn_confirm);
        btn_cancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload starts before dismiss(). Dismissing does not fire the cancel
                // listener, so the submit button stays disabled while the requests run.
                Api_insertAchieve();
                dialog.dismiss();
            }
        });
        btn_confirm.setText(R.string.btn_cancel);
        btn_confirm.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn.setClickable(true);
                // cancel() also fires the cancel listener below, which makes the button clickable
                // again.
                dialog.cancel();
            }
        });
        // Closing the dialog with the back key or an outside tap turns the submit button back on.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                btn.setClickable(true);
            }
        });
        dialog.show();
    }
    /**
     * Posts {"achievements": ..., "token": ...} to the api_insertachieve URL on a new thread.
     * Every UI change goes back through runOnUiThread.
     */
    private void Api_insertAchieve(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apiUrl = getText(R.string.api_insertachieve).toString();
                Map<String, Object> params = new HashMap<String, Object>();
                Achievements achievements=new Achievements();
                // The fields set below are applied after initAchieve, so the image URL, record,
                // mood index (as duration), note text and authority take the values given here.
                achievements.initAchieve(myMissionInfo.getMissionNo(),getApplicationContext());
                // Fixed strings are sent for the image URL and record fields.
                achievements.setImageUrl("imgUrl");
                achievements.setRecord("deletehash");
                achievements.setDuration(face_Index);
                achievements.setNote(ednote.getText().toString());
                achievements.setAuthority(true);
                params.put("achievements",achievements);
                params.put("token", getToken());
                // Built with the same date format as the gson field, but separately for this body.
                Gson gso= new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String body = gso.toJson(params);
                try {
                    String jsontext = HttpUtile.getHtmlByPost(apiUrl,body);
                    // The response must be JSON with a boolean "isSuccess". Any parse or network
                    // exception re-enables the submit button and shows a failure message.
                    if (new JSONObject(jsontext).getBoolean("isSuccess")) {
                        // The response is parsed a second time to read achievementNo, which links
                        // the mission detail request to this achievement.
                        int mScore = new JSONObject(jsontext).getInt("achievementNo");
                        // Starts the second request on its own thread, so the success toast is
                        // posted without waiting for it.
                        API_insertmissioninfodetail(mScore);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_uploadsuccess);
                            }
                        });
                    } else {
                        runOnUiThread(submitFailed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(submitFailed);
                }
            }
        }).start();
    }
    /** A failed submit: the button works again and a failure message is shown. */
    private final Runnable submitFailed = new Runnable() {
        @Override
        public void run() {
            btn.setClickable(true);
            show_info(R.string.show_fail);
        }
    };
    /**
     * Posts {"token": ..., "missionInfoDetail": ...} to the api_updateMissionInfoWalkii URL,
     * carrying the mood index and the achievement number from the first request.
     */
    private void API_insertmissioninfodetail(int achieveNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apiUrl = getText(R.string.api_updateMissionInfoWalkii).toString();
                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                // initMissionInfoDetail fills the detail for this mission number before duration
                // and calories are set on it.
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                missionInfoDetail.setDuration(face_Index);
                // The achievement number is carried in the calories field
                missionInfoDetail.setCalories(achieveNo);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("token", getToken());
                params.put("missionInfoDetail", missionInfoDetail);
                String body = gson.toJson(params);
                try {
                    String jsontext = HttpUtile.getHtmlByPost(apiUrl, body);
                    // finish() runs only when isSuccess is true. A false value shows a failure
                    // message, and an exception leaves the screen open.
                    if (new JSONObject(jsontext).getBoolean("isSuccess")) {
                        finish();
                    } else {
                        runOnUiThread(submitFailed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
