/*
 * Runs the settings screen, where the user binds or clears an email identification on the stored
 * account, sets a daily target, opens the privacy page and logs out. The account is kept as JSON
 * in the "loc_data" preferences: init parses it into accountinfo, and a successful update request
 * writes it back. Each network call runs on a new thread, and results reach the UI through
 * runOnUiThread or the sys_message handler. Logout clears the stored data and files, then hands an
 * "isLogout" result back to the caller and finishes.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {

    private TextView tvEmail;
    private Dialog input_mail_dialog;
    /**
     * Shared across threads: loaded by init, replaced by API_GetAccount's worker thread, and
     * changed by the mail dialog and the confirm thread before it is sent in an update.
     */
    private Account accountinfo;

    /**
     * Receives the outcome when the entered email is already bound. "ishost" true means the bound
     * account's serial number equals this account's, so the address is already this user's; false
     * means another account holds it. Built with the no-argument constructor during activity
     * construction, so it runs its messages on the main thread.
     */
    private Handler sys_message = new Handler()
    {
        public void  handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Bundle nbundle = msg.getData();

            if(nbundle.getBoolean("ishost"))
            {
                show_info(R.string.show_bounding);
            }
            else
            {
                show_info(R.string.show_bounding_otherid);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        getSupportActionBar().hide();

        // findview must run before init, because init writes into tvEmail.
        findview();
        Actionbar();
        init();
    }

    private void init(){
        Gson gson = new Gson();
        // Needs a stored "account" entry: with none, outputData_String returns null, Gson gives
        // back null, and the calls below have no object to read.
        accountinfo = gson.fromJson(outputData_String("account"), Account.class);
        // Runs asynchronously, so the label below is filled from the stored copy, not from the
        // fetched account.
        API_GetAccount();
        // An identification of one to five characters, or an empty one, leaves the label as the
        // layout set it.
        if(accountinfo.getIdentification()==null || accountinfo.getIdentification().length()>5){
            tvEmail.setText(accountinfo.getIdentification());
        }
    }


    private void findview(){

        TextView title_bounding = findViewById(R.id.title_bounding);
        TextView title_sys = findViewById(R.id.title_sys);
        TextView tvVer = findViewById(R.id.tvVer);
        TextView index_ver = findViewById(R.id.index_ver);
        Button btn_logout = findViewById(R.id.btn_logout);
        Button btn_mail = findViewById(R.id.btn_mail);
        Button btn_target = findViewById(R.id.btn_target);
        TextView systarget = findViewById(R.id.systarget);
        tvEmail = findViewById(R.id.tv_email);


        title_bounding.setText(R.string.label_accountbinding);
        title_sys.setText(R.string.label_sys);
        index_ver.setText(R.string.label_version);
        tvVer.setText(R.string.app_ver);
        systarget.setText(R.string.btn_daily_ta);

        btn_target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_SettingDailyTA();
            }
        });

        btn_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_Verification_Mail();
            }
        });

        Button btn_privacy = findViewById(R.id.btn_privacy);

        btn_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String  url = "https://www.company.example/privacy2";
                toWebView(url);
            }
        });


        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Diolgo_leaveApp();
            }
        });


    }

    /**
     * Confirmation dialog for logout: button1 only closes it, and button2 performs the logout.
     */
    private void Diolgo_leaveApp(){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn_cancel = (Button) dialog.findViewById(R.id.button1);
        Button btn_ok = (Button) dialog.findViewById(R.id.button2);
        TextView Title = dialog.findViewById(R.id.title);
        Title.setText(R.string.title_logout);

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Putting null removes these keys; logout then clears the whole "loc_data" file
                // anyway.
                inputData_String("account", null);
                inputData_String("vendor", null);
                logout();
                // callback posts to the main looper, so setResult and finish run after this click
                // handler returns.
                callback();
            }
        });
        dialog.show();
    }

    private void logout() {
        // Only files directly inside each folder are deleted; deleting a folder that still has
        // contents fails, so such folders stay.
        // The loaded preferences outlive their deleted file, so they are cleared as well.
        getSharedPreferences("loc_data", MODE_PRIVATE).edit().clear().commit();
        deleteFilesByDirectory(this.getCacheDir());  //刪除cache 資料(內存)
        deleteFilesByDirectory(new File("/data/data/" + getPackageName() + "/databases"));  //刪除資料庫
        deleteFilesByDirectory(new File("/data/data/" + getPackageName() + "/shared_prefs"));  //刪除偏好設定
    }


    /**
     * Wires the custom header; its back button finishes without setting a result, unlike logout.
     */
    private void Actionbar(){
        Button headback = findViewById(R.id.btn_back);
        TextView headTitle = findViewById(R.id.tv_title);
        headTitle.setText(R.string.title_setting);
        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void show_info(int ID){
        Toast Float_message = Toast.makeText(getApplicationContext(),
                ID,
                Toast.LENGTH_SHORT);
        Float_message.show();
    }

    private void show_info(String str){
        Toast Float_message = Toast.makeText(getApplicationContext(),
                str,
                Toast.LENGTH_SHORT);
        Float_message.show();
    }



    /**
     * Commits synchronously, so the value is on disk before the method returns. A null value
     * removes the key. The second edit writes the same key and value again, so the stored result
     * is the same as after the first commit.
     */
    public void inputData_String(String TagName ,String data){
        SharedPreferences rksp = getSharedPreferences("loc_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = rksp.edit();
        editor.putString(TagName ,data);
        editor.commit();
        rksp = getSharedPreferences("loc_data", MODE_PRIVATE);
        rksp.edit().putString(TagName ,data).commit();
    }

    /**
     * Returns null when the key is absent, which callers pass straight to Gson.
     */
    public String outputData_String(String TagName){
        SharedPreferences rksp = getSharedPreferences("loc_data", MODE_PRIVATE);
        return rksp.getString(TagName,null);
    }

    /**
     * Returns null when no token is stored; both update and account requests send whatever this
     * gives.
     */
    private String getToken() {
        SharedPreferences rksp = getSharedPreferences("loc_data", MODE_PRIVATE);
        return rksp.getString("token", null);
    }

    /**
     * Mail dialog: button2 is relabelled and submits the address for checking, and button3 clears
     * the bound identification.
     */
    private void Dialog_Verification_Mail(){
        input_mail_dialog = new Dialog(this, R.style.TANCStyle);
        input_mail_dialog.setContentView(R.layout.dialog_input_mail);
        final EditText input = (EditText) input_mail_dialog.findViewById(R.id.input);
        Button btn_no = (Button) input_mail_dialog.findViewById(R.id.button2);
        Button btn_clear = (Button) input_mail_dialog.findViewById(R.id.button3);
        TextView Title = input_mail_dialog.findViewById(R.id.title);
        Title.setText(R.string.title_email_verificode);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        btn_no.setText(R.string.label_emal);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(input.getText().toString().length()>5){
                    if(isEmail(input.getText().toString())){
                        String S_mail = input.getText().toString();
                        // The dialog is not closed here; the confirm request decides between
                        // binding, a toast about an existing binding, or a failure toast.
                        API_ConfirmIdentification(S_mail);
                    }
                    else
                        show_info(R.string.show_mail_err);
                }
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sends the whole account with a null identification. The label is
                // emptied at once, without waiting for the request, and on success the update's UI
                // step leaves it alone because the identification is null.
                accountinfo.setIdentification(null);
                 API_UpDateAccount_new(accountinfo);
                 tvEmail.setText("");
                 input_mail_dialog.cancel();
            }
        });
        input_mail_dialog.show();
    }

    /**
     * Dialog for the daily target, saved as an int under "d_target".
     */
    private void Dialog_SettingDailyTA() {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_dailyta);
        final EditText input = (EditText) dialog.findViewById(R.id.input);
        Button btn_yes = (Button) dialog.findViewById(R.id.button);
        TextView Title = dialog.findViewById(R.id.title);
        Title.setText(R.string.titile_dailyta);
        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (input.getText().toString().length() > 0) {
                    int target;
                    // Text that is not a number, or does not fit in an int, becomes 0, which the
                    // range check then rejects.
                    try{ target = Integer.parseInt(input.getText().toString()); }catch (NumberFormatException e){ target = 0; }
                    // Both bounds are exclusive: 1000 and 70000 are rejected, while 1001 and 69999
                    // are saved.
                    if(target>1000 && target<70000){
                        inputData_Int("d_target",target);
                    }
                    else {
                        show_info(R.string.show_fail);
                    }
                }
                // Closes the dialog after a save, after a rejection, and also when the input was
                // empty.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * 判斷輸入是否為有效的Email信箱
     */
    private static boolean isEmail(String email) {
        if (email == null || "".equals(email))
            return false;

        boolean result = false;
        // Requires the whole string to match: word characters with optional parts joined by "-",
        // "+" or ".", then "@", then a domain with at least one dot followed by word characters.
        // "a.b@c-d.com" passes; "a@b" fails because nothing follows a dot.
        String pattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(email);
        result = m.matches();
        return result;
    }


    /*
    API */

    private void API_ConfirmIdentification(final String identification){
        // Posts {"identification": address}. The reply's "account" field reads as the string
        // "null" when no account holds the address; otherwise it holds that account's JSON.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_confirm_email).toString();
                Gson gson = new Gson();
                HashMap<String, Object> pamars = new HashMap<String, Object>();
                pamars.put("identification", identification);
                final String jsonParams = gson.toJson(pamars);
                Bundle data = new Bundle();

                String account;
                try {
                    String response = HttpUtile.getHtmlByPost(url, jsonParams);
                    JSONObject jsonObject = new JSONObject(response);
                    account = jsonObject.getString("account");

                    // Unbound address: it is set on the shared account and sent in a separate
                    // update thread, and this thread ends without messaging the handler.
                    if(account.equals("null")){
                        accountinfo.setIdentification(identification);
                        API_UpDateAccount_new(accountinfo);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.show_fail);
                        }
                    });
                    return;
                }

                try {
                    // An already-bound address: the returned account is parsed and its serial
                    // number compared with this user's. Parsing errors here are only printed, so
                    // the user then sees nothing.
                    Account bounding_acc = new Gson().fromJson(account, Account.class);
                    int mysn = bounding_acc.getSerialNo();
                    int getuser = accountinfo.getSerialNo();
                    if (mysn == getuser)
                        data.putBoolean("ishost", true);
                    else
                        data.putBoolean("ishost", false);
                    Message message = new Message();
                    message.setData(data);
                    sys_message.sendMessage(message);
                } catch (Exception e) {
                    try {
                        System.out.println(e.getMessage());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * The JSON body {"account", "token"} is built on the calling thread, so it captures the
     * account as it is at the moment of the call. Dates are written as "yyyy-MM-dd HH:mm:ss".
     */
    private void API_UpDateAccount_new(final Object account){
        HashMap<String, Object> pamars = new HashMap<String, Object>();
        final String token = getToken();

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        pamars.put("account", account);
        pamars.put("token", token);
        final String jsonString = gson.toJson(pamars);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_update_account).toString();

                try {
                    String response = HttpUtile.getHtmlByPost(url, jsonString);
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "isSuccess" field throws and is reported through the same failure
                    // toast as a network error.
                    boolean issuccessful = jsonObject.getBoolean("isSuccess");
                    if(issuccessful){
                        // The stored copy comes from the account argument, the object that was
                        // sent to the server.
                        final Account a = (Account) account;
                        // Serialised with the same date-formatting Gson as the request, so the
                        // stored dates use the same pattern. The preference write happens on this
                        // worker thread.
                        String userJson = gson.toJson(a);
                        inputData_String("account", userJson);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    // A null identification, as after clearing, leaves the label
                                    // unchanged.
                                    if(a.getIdentification()!=null){
                                        tvEmail.setText(a.getIdentification());
                                    }
                            }
                        });
                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_fail);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.show_fail);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens WebViewOnlyActivity and passes the address under the "url" extra.
     */
    private void toWebView(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(SettingActivity.this, WebViewOnlyActivity.class);
        startActivity(intent);
    }

    // 刪除資料夾內所有檔案
    private static void deleteFilesByDirectory(File directory) {
        // Skips a null, missing or non-directory path. The results of each delete are ignored, so
        // a file that cannot be removed stays without any error.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }

    /**
     * Returns RESULT_OK with "isLogout" true, so the screen that started this one can tell a
     * logout from a plain back press.
     */
    private void callback() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isLogout", true);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Integer counterpart of inputData_String, with the same synchronous double commit.
     */
    public void inputData_Int(String TagName ,Integer data){
        SharedPreferences rksp = getSharedPreferences("loc_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = rksp.edit();
        editor.putInt(TagName ,data);
        editor.commit();
        rksp = getSharedPreferences("loc_data", MODE_PRIVATE);
        rksp.edit().putInt(TagName ,data).commit();
    }



    /**
     * Reads the stored account again on the worker thread and sends only its serial number, nested
     * as {"account": {"serialNo": n}, "token": t}.
     */
    private void API_GetAccount(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getText(R.string.api_getAccountbySerialNo).toString();
                Bundle data = new Bundle();
                HashMap<String, Object> pamars = new HashMap<String, Object>();
                Gson gson = new Gson();
                Account account = gson.fromJson(outputData_String("account"), Account.class);

                int serialNo = account.getSerialNo();
                pamars.put("serialNo", serialNo);
                HashMap<String, Object> pamars2 = new HashMap<String, Object>();
                pamars2.put("account", pamars);
                pamars2.put("token",getToken());

                final String jsonParams = new Gson().toJson(pamars2);
                String response = null;
                try {
                    response = HttpUtile.getHtmlByPost(url, jsonParams);
                    JSONObject jsonObject = new JSONObject(response);
                    String account2 = jsonObject.getString("account");
                    if(response!=null)
                    {
                        Gson gson2 = new Gson();
                        // Replaces the shared accountinfo from this worker thread. The result is
                        // neither saved to preferences nor shown in the label. If any step throws,
                        // the trace is printed and accountinfo keeps the copy loaded in init.
                        accountinfo = gson2.fromJson(account2, Account.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


}
