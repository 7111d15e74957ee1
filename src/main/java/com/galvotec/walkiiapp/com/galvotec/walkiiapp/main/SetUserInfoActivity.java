/*
 * Collects a user's name, gender, height and weight and turns them into an account record, which
 * is either created or updated on a server and then handed to HostActivity as JSON. onCreate wires
 * the views, builds a self-signed SSL context in debug mode and starts an asynchronous
 * messaging-token request into notifikey. init reads an optional "data" extra, and whether it is
 * present chooses between the insert path and the update path when the button is pressed. Both
 * network paths run on a worker thread, save the account JSON under "account" in the "loc_data"
 * preferences, and post submitFailed back to the UI thread on any error.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.SSLSelfSender;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.mappingTable;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SetUserInfoActivity extends AppCompatActivity {
    /**
     * Holds the self-signed SSL context only while this screen is open in debug mode: it is set in
     * onCreate and reset to null in toHostActivity.
     */
    public static SSLContext sslcont;
    /**
     * JSON of an existing account taken from the launching intent; null means submit creates a new
     * account, non-null selects the debug shortcut or the update request.
     */
    private String data = null;

    private TextView tvTitle, tvH, tvW;
    private EditText edName;
    private ToggleButton tgGender;
    private Button btn;

    /**
     * Values shown before any picker is used; the picker listeners overwrite them, and both
     * network paths send them as height and weight.
     */
    private int intH = 170, intW = 70;

    /**
     * Filled only when the token task succeeds; until then, or after a failure, null is what gets
     * sent as the notification id.
     */
    private String notifikey = null;

    private MyOptionsPickerView singlePicker_h, singlePicker_w;
    /**
     * Starts empty and is replaced in init when "data" is present, so fields the form never sets,
     * such as the serial number, survive an update.
     */
    private Account account = new Account();

    /**
     * The list index is the wheel position, so a picker selection maps straight back to a value
     * through get.
     */
    private ArrayList<Integer> H_items = new ArrayList<>();
    private ArrayList<Integer> w_items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_activity);
        // Keeps the keyboard closed on launch even though the name field can take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.getSupportActionBar().hide();
        // Debug builds talk to a server with a self-signed certificate
        if (new mappingTable().isDebug())
            sslcont = SSLSelfSender.prepareSelfSiugn(this);
        findview();
        init();
        // onCreate does not wait for this, so a quick submit can run before notifikey is set.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // 取得 Token
                        notifikey = task.getResult();
                    }
                });
    }

    private void findview() {
        edName = findViewById(R.id.ed_name);
        tvH = findViewById(R.id.ed_height);
        tvW = findViewById(R.id.ed_weight);
        tgGender = findViewById(R.id.genderswitch);
        btn = findViewById(R.id.btn);
    }

    private void init() {
        Bundle bundle = this.getIntent().getExtras();
        data = bundle.getString("data");

        if(data != null){
            account = new Gson().fromJson(data, Account.class);
        }

        tvH.setText(""+intH);
        tvW.setText(""+intW);

        // Heights 130 to 299, 170 entries; wheel position 40 gives 130 + 40 = 170, the default.
        for (int i = 130; i < 300; i++) {
            H_items.add(i);
        }
        // Weights 20 to 299; wheel position 50 gives 20 + 50 = 70, the default.
        for (int i = 20; i < 300; i++) {
            w_items.add(i);
        }

        //選項選擇器
        singlePicker_h = new MyOptionsPickerView<Integer>(this);
        singlePicker_h.setPicker(H_items);
        singlePicker_h.setTitle(" ");
        singlePicker_h.setCancelButtonText(R.string.btn_cancel);
        singlePicker_h.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_h.setCyclic(false);//设置滚轮是否循环播放
        // Both wheels open on their first entry (130 and 20), independent of the numbers shown in
        // the text views.
        singlePicker_h.setSelectOptions(0);
        // Only the first-level position is used, since each picker holds a single list.
        singlePicker_h.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                intH = H_items.get(options1);
                tvH.setText(""+intH);
            }
        });

        singlePicker_w = new MyOptionsPickerView<Integer>(this);
        singlePicker_w.setPicker(w_items);
        singlePicker_w.setTitle(" ");
        singlePicker_w.setCancelButtonText(R.string.btn_cancel);
        singlePicker_w.setSubmitButtonText(R.string.btn_confirm);
        singlePicker_w.setCyclic(false);//设置滚轮是否循环播放
        singlePicker_w.setSelectOptions(0);
        singlePicker_w.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                intW = w_items.get(options1);
                tvW.setText(""+intW);
            }
        });

        Button mButton_p_1 = findViewById(R.id.btn_height);
        Button mButton_p_2 = findViewById(R.id.btn_weight);

        mButton_p_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                singlePicker_h.show(); //弹出选项选择器
            }
        });

        mButton_p_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                singlePicker_w.show(); //弹出选项选择器
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text length is checked before filtering, so an empty name stops
                // submission with a toast and no request is made.
                if( edName.getText().toString().length() > 0){
                    if (data == null) {

                        // 創建新的account
                        API_insertTestAccount();
                    } else {
                        // In debug mode an existing account is not sent anywhere: the name is
                        // stored with height, weight and gender zeroed and the identification and
                        // password cleared, and the form's height, weight and gender are ignored.
                        if (new mappingTable().isDebug()) {
                            account.setName(new InjectionFilter().filter(edName.getText().toString()));
                            account.setHeight(0);
                            account.setWeight(0);
                            account.setGender(false);
                            account.setIdentification(null);
                            account.setPassword(null);
                            String data = new Gson().toJson(account);
                            inputData_String("account",data);
                            toHostActivity(data);
                        } else {
                            // 更新account account
                            API_updateAccountGalvoTec();
                        }
                    }
                }else{
                    show_info(R.string.show_no_username);
                }
            }
        });
    }

    /**
     * Reads the token that the insert path saved, for use in update requests.
     */
    private String getToken(){
        // The token is null until an insert has stored one.
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        return settings.getString("token", null);
    }

    private void show_info(int id){
        Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT).show();
    }
    private void show_info(String temp){
        Toast.makeText(getApplicationContext(), temp, Toast.LENGTH_SHORT).show();
    }

    /**
     * commit writes synchronously, so the value is on disk before the caller goes on to
     * toHostActivity.
     */
    private void inputData_String(String name, String temp){
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        settings.edit().putString(name, temp).commit();
        settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        settings.edit().putString(name, temp).commit();
    }

    /**
     * Returns null when the key was never written.
     */
    private String outputData_String(String name){
        SharedPreferences settings = getSharedPreferences("loc_data", MODE_PRIVATE);
        return settings.getString(name, null);
    }

    /**
     * Fills a new profile with starting values (power 285000, counters at zero, chartlet authority
     * "000", device type 4) plus the form's fields, then wraps it so the body is
     * {"account":{...}}.
     */
    private void API_insertTestAccount() {
        account.setGalvotecPower(285000);
        account.setTotalDistance(0);
        account.setGender(tgGender.isChecked());
        account.setEstimate(0);
        account.setAccountStatus(0);
        account.setInterest(0);
        account.setCoupleSerialNo(0);
        account.setHeight(intH);
        account.setName(new InjectionFilter().filter(edName.getText().toString()));
        account.setWeight(intW);
        account.setLevel(0);
        account.setAverageDistance(0);
        account.setChartletAuthority("000");
        account.setDeviceType(4);
        account.setSlogan("");
        account.setNotificationId(notifikey);

        Gson gson = new Gson();
        HashMap map = new HashMap();
        map.put("account", account);
        final String jsonString = gson.toJson(map);

        // The request runs off the UI thread; the reply must be JSON with an int "serialNo" and a
        // string "token", and any network or parse exception ends in submitFailed.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                String restfulAPI = getText(R.string.api_insertAccount).toString();
                try {
                    String httpData = HttpUtile.getHtmlByPost(restfulAPI, jsonString);
                    int tempt = new JSONObject(httpData).getInt("serialNo");
                    // The server's serial number is written into the account before it is saved
                    // locally, so the stored copy carries the id.
                    account.setSerialNo(tempt);
                    // In debug mode the profile fields are blanked only in the local copy, after
                    // the server has already received the real values.
                    if (new mappingTable().isDebug()) {
                        account.setHeight(0);
                        account.setWeight(0);
                        account.setGender(false);
                        account.setIdentification(null);
                    }
                    String data = gson.toJson(account);
                    inputData_String("account", data);

                    // A reply without "token" throws at this point, after the account was already
                    // saved, so submitFailed runs and the form stays open.
                    String token = new JSONObject(httpData).getString("token");
                    inputData_String("token", token);

                    toHostActivity(data);
                } catch (Exception e) {
                    // The toast is posted with runOnUiThread because this code is on the worker
                    // thread.
                    runOnUiThread(submitFailed);
                }
            }
        });
        // 開始執行緒
        task.start();
    }

    /**
     * Sets the same starting values as the insert path, but the body also carries "token" from
     * getToken beside "account", so the server can match the request to the stored session.
     */
    private void API_updateAccountGalvoTec() {
        account.setGalvotecPower(285000);
        account.setTotalDistance(0);
        account.setGender(tgGender.isChecked());
        account.setEstimate(0);
        account.setAccountStatus(0);
        account.setInterest(0);
        account.setCoupleSerialNo(0);
        account.setHeight(intH);
        account.setName(new InjectionFilter().filter(edName.getText().toString()));
        account.setWeight(intW);
        account.setLevel(0);
        account.setAverageDistance(0);
        account.setChartletAuthority("000");
        account.setDeviceType(4);
        account.setSlogan("");
        account.setNotificationId(notifikey);

        Gson gson = new Gson();
        HashMap map = new HashMap();
        map.put("account", account);
        map.put("token", getToken());
        final String jsonString = gson.toJson(map);

        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                String restfulAPI = getText(R.string.api_update_account).toString();
                try {
                    // The local save and the navigation happen only when the server stored the
                    // update.
                    if (new JSONObject(HttpUtile.getHtmlByPost(restfulAPI, jsonString)).getBoolean("isSuccess")) {
                        String data = gson.toJson(account);
                        inputData_String("account", data);
                        toHostActivity(data);
                    } else {
                        // A reply whose "isSuccess" is false shows the same failure message as a
                        // network error, and nothing is saved.
                        runOnUiThread(submitFailed);
                    }
                } catch (Exception e) {
                    runOnUiThread(submitFailed);
                }
            }
        });
        // 開始執行緒
        task.start();
    }

    /** A failed request: the form stays open and a failure message is shown. */
    private final Runnable submitFailed = new Runnable() {
        @Override
        public void run() {
            show_info(R.string.label_fail);
        }
    };

    /**
     * Passes the account JSON to HostActivity under "data" and finishes this screen, so going back
     * does not return to the form.
     */
    private void toHostActivity(String data){
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putString("data", data);
        intent.putExtras(bundle);
        intent.setClass(this, HostActivity.class);
        startActivity(intent);
        // Drops the debug SSL context once this screen hands over.
        sslcont = null;
        this.finish();
    }
}
