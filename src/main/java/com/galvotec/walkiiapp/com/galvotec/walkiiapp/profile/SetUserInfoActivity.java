/*
 * Collects a user's name, height, weight, gender and birthday through picker dialogs and sends
 * them as an account to a server. If the launching intent carries an account JSON under "data",
 * the form updates that account; otherwise it creates a new one. onCreate finds the views, starts
 * an asynchronous Firebase Cloud Messaging token fetch, then builds the pickers and click
 * handlers. Submission runs a blocking POST on a new thread. On success it stores the account
 * locally and opens HostActivity with the account JSON; on failure it toasts a message and leaves
 * the form open.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.InjectionFilter;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.SSLSelfSender;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.mappingTable;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.HostActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SetUserInfoActivity extends BaseActivity {

    /**
     * Shared static SSL context, filled in onCreate only when mappingTable reports debug mode, and
     * reset to null in toHostActivity when the screen is left.
     */
    static public SSLContext sslcont;

    /**
     * Account JSON from the intent's "data" extra; null selects the insert request on submit, and
     * any other value selects the update request.
     */
    private String data = null;
    /**
     * Sent as-is if the height picker is never confirmed, even though that picker opens at index
     * 130, which is 160 because H_items starts at 30.
     */
    private int intH = 100;
    /**
     * Matches the weight picker's initial index 30, which is 50 because w_items starts at 20.
     */
    private int intW = 50;
    private Button btn;
    private TextView tvH;
    private TextView tvW;
    private TextView tvGender;
    private TextView ed_birthday;
    private Button btn_birthday;

    private TimePickerView singlePicker_birthday;
    private OptionsPickerView singlePicker_h;
    private OptionsPickerView singlePicker_w;
    private OptionsPickerView singlePicker_g;

    private EditText edName;

    /**
     * Filled asynchronously by getNotificationId; a submit made before the token arrives, or after
     * the fetch failed, sends null.
     */
    private String notifikey = null;

    private Account account = new Account();

    /**
     * Index i of H_items holds height 30 + i and index i of w_items holds weight 20 + i, so picker
     * positions convert to values by lookup.
     */
    private ArrayList<Integer> H_items =  new ArrayList();
    private ArrayList<Integer> w_items =  new ArrayList();
    private ArrayList<String> g_items =  new ArrayList();
    private ArrayList<String> year_items =  new ArrayList<>();
    private ArrayList<String> month_items =  new ArrayList<>();
    private ArrayList<String> date_items =  new ArrayList<>();


    /**
     * Birthday as yyyyMMdd; this default is sent unless a date is confirmed in the birthday
     * picker.
     */
    private String mBirthday = "19000101";
    /**
     * false stands for the first gender option (label_Feman) and true for the second (label_man),
     * following the order of g_items.
     */
    private boolean user_gender = false;
    private boolean isGender = false;


    /**
     * Used for both request bodies and the locally saved copy, so any Date fields of Account are
     * written in this pattern in both.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_activity);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().hide();

        if(new mappingTable().isDebug())
        {
            sslcont =  SSLSelfSender.prepareSelfSiugn(SetUserInfoActivity.this);
        }

        // findview must run before init, because init sets texts and listeners on these views; the
        // token fetch only starts here and may finish later.
        findview();
        getNotificationId();
        init();
    }

    private void getNotificationId()
    {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure notifikey keeps its null value.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        notifikey = token;
                    }
                });
    }

    private void findview() {
        edName = (EditText) findViewById(R.id.ed_name);
        tvH = (TextView) findViewById(R.id.ed_height);
        tvW = (TextView) findViewById(R.id.ed_weight);
        tvGender = (TextView) findViewById(R.id.ed_gender);
        ed_birthday = (TextView) findViewById(R.id.ed_birthday);
        btn = (Button) findViewById(R.id.btn);
    }

    private void init()
    {
        Bundle extras = getIntent().getExtras();
        // The "data" extra decides between editing an existing account and creating a new one.
        data = extras.getString("data");

        if (data != null) {
            // Loading the existing account keeps fields such as identification, which the update
            // request copies forward.
            account = new Gson().fromJson(data, Account.class);
        }

        // IntStream.range excludes its end, so heights run 30 to 299 (270 values) and weights 20
        // to 299.
        IntStream.range(30, 300).forEach(intv->H_items.add(intv));
        IntStream.range(20, 300).forEach(intv->w_items.add(intv));

        Calendar calendar = Calendar.getInstance ();
        int  StartY = calendar.get(Calendar.YEAR);
        // With current year Y this lists Y-150 through Y-1, in ascending order.
        for(int i=StartY-150;i<StartY;i++)
        {
            year_items.add(i+"");
        }
        for(int i=1;i<=12;i++)
        {
            // Two-digit values, "01" through "12"; the day loop below gives "01" through "31".
            month_items.add(String.format("%02d",i));
        }

        for(int i=1;i<=31;i++)
        {
            date_items.add(String.format("%02d",i));
        }

        // The order matters: the gender listener maps position 0 to false and position 1 to true.
        g_items.add(getText(R.string.label_Feman).toString());
        g_items.add(getText(R.string.label_man).toString());

        // Every field shows the "select" label until its picker is confirmed.
        tvH.setText(R.string.label_select);
        tvW.setText(R.string.label_select);
        tvGender.setText(R.string.label_select);
        ed_birthday.setText(R.string.label_select);

        singlePicker_h = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                intH = H_items.get(options1);
                tvH.setText(intH + "");
            }
        })
                .setCancelText(getText(R.string.btn_cancel).toString())
                .setSubmitText(getText(R.string.btn_confirm).toString())
                .setCyclic(false, false, false)
                .setSelectOptions(130)
                .build();

        singlePicker_h.setPicker(H_items);

        singlePicker_w = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                intW = w_items.get(options1);
                tvW.setText(intW + "");
            }
        })
                .setCancelText(getText(R.string.btn_cancel).toString())
                .setSubmitText(getText(R.string.btn_confirm).toString())
                .setCyclic(false, false, false)
                .setSelectOptions(30)
                .build();
        singlePicker_w.setPicker(w_items);

        singlePicker_g = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Position 0 (label_Feman) yields false and any other position yields true.
                if(options1==0){
                    user_gender = false;
                }
                else{
                    user_gender = true;
                }
                isGender = true;
                tvGender.setText(g_items.get(options1));
            }
        })
                .setCancelText(getText(R.string.btn_cancel).toString())
                .setSubmitText(getText(R.string.btn_confirm).toString())
                .setCyclic(false, false, false)
                .build();
        singlePicker_g.setPicker(g_items);

        //時間選擇器


        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // Calendar months are zero-based, so the range is 1 January 1911 to 31 December of the
        // current year.
        startDate.set(1911,0,1);

        //setRangDate函数是控制起始和终点时间

        Calendar endDate = Calendar.getInstance();
        endDate.set(selectedDate.get(Calendar.YEAR), 11, 31);

        //时间选择器

        singlePicker_birthday = new TimePickerBuilder(SetUserInfoActivity.this, new OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date, View v) {

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, hence the + 1 below; month < 9 means the shown
                // month is 1 to 9 and needs a leading zero.
                int month = cal.get(Calendar.MONTH);
                int day =  cal.get(Calendar.DATE);
                String year_str = Integer.toString(year);
                String month_str = Integer.toString(month+1);
                String day_str = Integer.toString(day);
                if(month<9) month_str = "0" + Integer.toString(month+1);
                if(day < 10 ) day_str = "0" + Integer.toString(day);
                // For 5 March 1990, month is 2, so this displays "1990-03-05" and stores
                // "19900305".
                ed_birthday.setText(year_str +"-" + month_str+"-"+day_str);
                mBirthday = year_str+ month_str+day_str;

            }
        }).setRangDate(startDate, endDate)
                .setCancelText(getText(R.string.btn_cancel).toString())
                .setSubmitText(getText(R.string.btn_confirm).toString())

                .build();

        Button btn_h = (Button) findViewById(R.id.btn_height);
        Button btn_w = (Button) findViewById(R.id.btn_weight);
        Button btn_gender = (Button) findViewById(R.id.btn_gender);
        btn_birthday = (Button) findViewById(R.id.btn_birthday);

        btn_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singlePicker_h.show();
            }
        });

        btn_w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singlePicker_w.show();
            }
        });

        btn_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singlePicker_g.show();
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判斷使用者輸入資料
                int name_count = edName.getText().toString().length();
                // 若資料都沒有填寫完整，則顯示錯誤訊息
                if (name_count > 0) {
                    if(data==null)
                        API_insertTestAccount();
                    else
                        API_updateAccountGalvoTec();
                } else {
                    SetUserInfoActivity.this.show_info(R.string.label_input_name);
                }
            }
        });

        btn_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singlePicker_birthday.show();
            }
        });
    }

    private void show_info(final int string_pk)
    {
        Toast.makeText(SetUserInfoActivity.this.getApplicationContext(), string_pk, Toast.LENGTH_SHORT).show();
    }


    /**
     * Builds the new account from the form values and POSTs it as {"account": {...}} to the
     * api_insertAccount URL.
     */
    private void API_insertTestAccount()
    {
        account.init_Account();
        account.setGender(user_gender);
        account.setHeight(intH);
        String username = new InjectionFilter().filter(edName.getText().toString());
        account.setName(username);
        account.setWeight(intW);
        account.setBirthday(mBirthday);
        account.setDeviceType(4);
        account.setSlogan("");
        account.setNotificationId(notifikey);

        Map<String, Object> dataset = new HashMap<>();
        dataset.put("account", account);

        String jsonBody = "";
        jsonBody = gson.toJson(dataset);

        final String jsonString = jsonBody;

        // The network call runs off the main thread. On any exception nothing is saved, the
        // screen stays open and a failure message is shown.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                String strUrl = getText(R.string.api_insertAccount).toString();
                try {
                    // Blocking call; this is why it runs on a separate thread rather than the UI
                    // thread.
                    String html = HttpUtile.getHtmlByPost(strUrl, jsonString);

                    JSONObject jsonObject_info = new JSONObject(html);
                    // The response must carry an integer "serialNo" and a string "token"; if
                    // either is missing, JSONObject throws and submitFailed runs.
                    int sn= jsonObject_info.getInt("serialNo"); ;
                    account.setSerialNo(sn);
                    String sAccount = gson.toJson(account);

                    // The account is saved before "token" is read, so a response without a token
                    // still leaves this saved copy.
                    UserDataHandler.saveUserData(sAccount,getApplicationContext());

                    html = jsonObject_info.getString("token");
                    tokenHandler.saveToke(html,getApplicationContext());

                    // Called from the worker thread once both the account and the token are
                    // stored.
                    toHostActivity(sAccount);


                } catch (Exception e) {
                    runOnUiThread(submitFailed);
                }
            }
        });

        t.start();

    }

    private void API_updateAccountGalvoTec() {
        // The setters come after init_Account, so the form values are applied last; the e-mail the
        // account signed in with is kept.
        String identification = account.getIdentification();
        account.init_Account();
        account.setIdentification(identification);
        account.setGender(user_gender);
        account.setHeight(intH);

        String username = new InjectionFilter().filter(edName.getText().toString());
        account.setName(username);
        account.setWeight(intW);
        account.setChartletAuthority("000");
        account.setDeviceType(4);
        account.setSlogan("");
        account.setBirthday(mBirthday);
        account.setNotificationId(notifikey);
        // Runs after every other setter, just before the account is serialized.
        account.stampDeviceInfo();


        Map<String, Object> dataset = new HashMap<>();
        dataset.put("account", account);
        // Unlike insert, the update body also carries the stored token next to the account.
        dataset.put("token", tokenHandler.getToke(this));
        String jsonBody = "";
        jsonBody = gson.toJson(dataset);

        final String jsonString = jsonBody;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                String strUrl = getText(R.string.api_update_account).toString();
                try {
                    // The local copy is saved and navigation happens only when the server stored
                    // the update.
                    String html = HttpUtile.getHtmlByPost(strUrl, jsonString);
                    // getBoolean throws if "isSuccess" is absent, which also leads to submitFailed
                    // through the catch.
                    if (new JSONObject(html).getBoolean("isSuccess")) {
                        String sAccount = gson.toJson(account);
                        UserDataHandler.saveUserData(sAccount,getApplicationContext());
                        toHostActivity(sAccount);
                    } else {
                        runOnUiThread(submitFailed);
                    }

                } catch (Exception e) {
                    runOnUiThread(submitFailed);
                }
            }
        });

        t.start();
    }

    /** A failed request: the form stays open and a failure message is shown. */
    private final Runnable submitFailed = new Runnable() {
        @Override
        public void run() {
            show_info(R.string.label_fail);
        }
    };

    /**
     * Hands the saved account JSON to HostActivity under the same "data" key this screen reads. It
     * also clears sslcont and finishes, so Back does not return to the form.
     */
    private void toHostActivity(String sAccount) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putString("data", sAccount);
        intent.putExtras(bundle);
        intent.setClass(SetUserInfoActivity.this,  HostActivity.class);
        startActivity(intent);
        sslcont = null;
        finish();
    }
}
