/*
 * Runs the settings screen: it shows the bound email and app version, and lets the user set a
 * daily step target, bind or unbind an email, open the privacy page and log out. Every server call
 * runs on a new thread and reports back through runOnUiThread or a main-thread Handler. Binding
 * follows a chain: Dialog_Verification_Mail submits an address to API_ConfirmIdentification. If no
 * account uses it, API_getVerificationCode2 asks for a code, mHandler_getVerification2 opens
 * Dialog_Verification_Code2, and a matching code makes API_UpDateAccount_new post accountinfo with
 * pendingIdentification. The fields accountinfo, pendingIdentification, input_mail_dialog and
 * tvEmail are shared along this chain.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
    /**
     * Account being edited; init loads it from local storage, API_GetAccount later replaces it
     * with the server copy, and the dialogs change it before each update post.
     */
    private Account accountinfo;
    private TextView tvEmail;
    /**
     * Most recently opened email dialog, kept so the unbind button and the update success callback
     * can close it; it stays null until that dialog is first opened.
     */
    private Dialog input_mail_dialog =null;
    /**
     * Address waiting for code confirmation; it is written on a worker thread in
     * API_ConfirmIdentification and read on the UI thread when the entered code matches.
     */
    private String pendingIdentification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        getSupportActionBar().hide();
        // findview must run before init, because init writes to tvEmail, which findview looks up.
        findview();

        Actionbar();
        init();
    }
    private void init(){
        // The local copy is shown at once, and the server fetch started next swaps accountinfo
        // later without refreshing the label. The result is used directly, so a stored account
        // must exist when this screen opens.
        accountinfo = UserDataHandler.getAccountData(SettingActivity.this);

        API_GetAccount();
        // Shows the raw identification; the update callback later goes through maskEmail, which
        // returns its input, so both paths show the same text.
        if(accountinfo.getIdentification()!=null)this.tvEmail.setText(accountinfo.getIdentification());

    }
    private void findview(){
        TextView tv_bi = (TextView)findViewById(R.id.title_bounding);
        TextView tv_title_sys = (TextView)findViewById(R.id.title_sys);
        TextView tvVer = (TextView)findViewById(R.id.tvVer);
        TextView tv_index_ver = (TextView)findViewById(R.id.index_ver);
        Button btn_logout = (Button)findViewById(R.id.btn_logout);
        Button btn_m = (Button)findViewById(R.id.btn_mail);
        Button target_d = (Button)findViewById(R.id.btn_target);
        TextView tv_target_d = (TextView)findViewById(R.id.systarget);
        this.tvEmail = (TextView)findViewById(R.id.tv_email);
        tv_bi.setText(R.string.label_accountbinding);
        tv_title_sys.setText(R.string.label_sys);
        tv_index_ver.setText(R.string.label_version);
        tv_target_d.setText(R.string.btn_setting_dailytarget);
        PackageInfo pInfo = null;
        try {
            // Version name comes from the package manager; on NameNotFoundException the label
            // keeps whatever text the layout gives it.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVer.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        target_d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_SettingDailyTA();
            }
        });
        btn_m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog_Verification_Mail();
            }
        });
        Button btn_privacy = (Button)findViewById(R.id.btn_privacy);

        btn_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the policy page in the in-app web view, not an external browser.
                toWebView("https://www.stepcounter.example/privacy2");
            }
        });

        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Diolgo_leaveApp();
            }
        });
    }
    /**
     * Logout confirmation: button1 only closes the dialog, and button2 runs the logout steps.
     */
    private void Diolgo_leaveApp(){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);  //初始化Dailog
        Button cancel = (Button) dialog.findViewById(R.id.button1);
        Button accept = (Button) dialog.findViewById(R.id.button2);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.title_logout);
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Order matters: the account is cancelled and the vendor key removed first, then
                // local data is wiped, and callback finishes the screen last so the caller sees
                // isLogout. SharedPreferences treats a null string as a removal.
                UserDataHandler.cancelAccount(getApplicationContext());
                inputData_String("vendor",null);
                logout();
                callback();

            }
        });
        dialog.show();
    }
    private void logout(){
        // The loaded preferences outlive their deleted file, so they are cleared as well.
        getSharedPreferences("loc_data", MODE_PRIVATE).edit().clear().commit();
        // Removes only the direct children of the cache directory; File.delete fails on a
        // subdirectory that still holds files, and each result is ignored.
        deleteFilesByDirectory(getCacheDir());

        // Database and preference files are deleted through a path built from the package name
        // under /data/data.
        deleteFilesByDirectory(new File("/data/data/" + getPackageName() + "/databases"));
        deleteFilesByDirectory(new File("/data/data/" + getPackageName() + "/shared_prefs"));


    }
    private void Actionbar(){
        Button btn_back = (Button)findViewById(R.id.btn_back);
        TextView title =(TextView)findViewById(R.id.tv_title);
        title.setText(R.string.title_setting);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * The int overload takes a string resource id, so calls with R.string values pick this one;
     * the String overload shows literal text.
     */
    private void show_info(int x){
        Toast.makeText(getApplicationContext(),x,Toast.LENGTH_SHORT).show();
    }

    private void show_info(String x){
        Toast.makeText(getApplicationContext(),x,Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes a string to the loc_data preferences with a synchronous commit, so the value is on
     * disk before the method returns.
     */
    public void inputData_String(String key, String data){
        SharedPreferences loc = getSharedPreferences("loc_data",MODE_PRIVATE);
        SharedPreferences.Editor editor = loc.edit();
        editor.putString(key, data);
        editor.commit();
        getSharedPreferences("loc_data",MODE_PRIVATE).edit().putString(key,data).commit();
    }

    /**
     * Returns null when the key has never been stored.
     */
    public String outputData_String(String key){
        SharedPreferences loc = getSharedPreferences("loc_data",MODE_PRIVATE);
        return loc.getString(key, null);
    }
    /**
     * Token sent with the account update and account fetch requests.
     */
    private String getToken (){
        String token_s = tokenHandler.getToke(SettingActivity.this);
        return token_s ;
    }

    /**
     * Email dialog: despite its variable name, the button labelled label_emal submits the typed
     * address, while the one labelled btn_unbinding removes the bound address.
     */
    private void Dialog_Verification_Mail(){
        input_mail_dialog = new Dialog(this, R.style.TANCStyle);
        input_mail_dialog.setContentView(R.layout.dialog_input_mail);
        EditText input_mail_g = (EditText) input_mail_dialog.findViewById(R.id.input);
        Button cancel = (Button) input_mail_dialog.findViewById(R.id.button2);
        Button accept = (Button)input_mail_dialog.findViewById(R.id.button3);
        TextView title = (TextView) input_mail_dialog.findViewById(R.id.title);
        title.setText(R.string.title_email_verifi);
        input_mail_g.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        cancel.setText(R.string.label_emal);
        accept.setText(R.string.btn_unbinding);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               if(input_mail_g.getText().toString().length()>5){
                   if (isEmail(input_mail_g.getText().toString())){
                       // The dialog stays open here; the update success callback closes it once
                       // the address is saved.
                       API_ConfirmIdentification(input_mail_g.getText().toString());

                   }else show_info(R.string.show_mail_err);
               }


            }
        });
        accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unbinding clears the identification and empties the label at once, before the
                // server answers; if the post fails, only a toast appears and the label stays
                // empty.
                accountinfo.setIdentification(null);
                API_UpDateAccount_new(accountinfo);
                tvEmail.setText("");
                if(input_mail_dialog !=null)input_mail_dialog.cancel();

            }
        });

        input_mail_dialog.show();

    }
    /**
     * Daily target dialog: a single button checks the number, then closes the dialog.
     */
    private void Dialog_SettingDailyTA(){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_dailyta);
        EditText d_target = (EditText) dialog.findViewById(R.id.input);
        Button btn = (Button) dialog.findViewById(R.id.button);
        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setText(R.string.cont_settingtarget);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input skips all checks and just closes the dialog.
                if(d_target.getText().toString().length()>0){
                    int target;
                    // Non-numeric text or a number too large for an int becomes 0, which falls
                    // outside the range below and shows the failure toast.
                    try{ target = Integer.parseInt(d_target.getText().toString()); }catch (NumberFormatException e){ target = 0; }
                    // Bounds are exclusive: 1001 to 69999 is accepted, so 5000 is stored while
                    // 1000 and 70000 are rejected.
                    if(target>1000 && target<70000){
                        // The target is saved locally under d_target before the server call, so it
                        // is kept even if the update post fails.
                        inputData_Int("d_target",target);
                        accountinfo.setAverageDistance(target);
                        API_UpDateAccount_new(accountinfo);
                    }else{
                        show_info(R.string.label_fail);
                    }

                }
                // Runs on every path, so the dialog closes after a success, a rejection or empty
                // input.
                dialog.cancel();
            }
        });
        dialog.show();
    }
    private static boolean isEmail(String strEmail) {
        if (strEmail != null && !"".equals(strEmail)) {
            String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
            Pattern p = Pattern.compile(strPattern);
            Matcher m = p.matcher(strEmail);
            return m.matches();
        } else return false;
    }

    /**
     * Posts {"identification": address} to ask whether an account already uses it. Android's
     * org.json returns the text "null" from getString when the account field is JSON null, which
     * means the address is free.
     */
    private void API_ConfirmIdentification(String identification){
        new Thread(new Runnable(){
            @Override
            public void run() {
                String host = getText(R.string.api_confirm_email).toString();
                Gson myGson = new Gson();
                HashMap<String,String> data = new HashMap<String,String>();
                data.put("identification",identification);
                String mapjson = myGson.toJson(data);
                Bundle bundle =new Bundle();
                try {
                    String result = HttpUtile.getHtmlByPost(host,mapjson);
                    JSONObject Jobject = new JSONObject(result);
                    String account = Jobject.getString("account");
                    String isaccountJasonstring = "null";
                    if(account.equals(isaccountJasonstring)){
                        // A Gson round trip makes a separate copy, so accountinfo keeps its old
                        // address until the code is confirmed; only the copy carries the new one.
                        Account pending = myGson.fromJson(myGson.toJson(accountinfo), Account.class);
                        pending.setIdentification(identification);
                        pendingIdentification = identification;
                        API_getVerificationCode2(pending);
                    }else{
                        Gson myGs = new Gson();
                        try{
                            // The address is taken: matching serial numbers mean it already
                            // belongs to this user (show_bounding), otherwise it belongs to
                            // someone else (show_email_used). A parse failure is only printed,
                            // with no toast.
                            int serialNo2 = myGs.fromJson(account,Account.class).getSerialNo();
                            int serialNo = accountinfo.getSerialNo();
                            if (serialNo2 == serialNo){
                                bundle.putBoolean("ishost",true);
                            }else {
                                bundle.putBoolean("ishost",false);
                            }
                            Message msg = new Message();
                            msg.setData(bundle);
                            sys_message.sendMessage(msg);

                        }catch (Exception e){
                            System.out.println(e.getMessage());
                        }


                    }

                } catch (Exception e){
                    // Network or JSON errors, including a missing account field, show the failure
                    // toast on the UI thread.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.label_fail);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it binds to the main looper and its toasts run there.
     */
    private Handler sys_message = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.getData().getBoolean("ishost")){
                show_info(R.string.show_bounding);

            }else {
                show_info(R.string.show_email_used);

            }
        }

    };
    private Handler mHandler_getVerification2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle info = msg.getData();
            // The response "null" means the server sent no code, and the dialog is not opened.
            // Otherwise the text is parsed as an Account whose password field holds the expected
            // code.
            String text = info.getString("response");
            if (text.equals("null"))return;
            try {
                show_info(R.string.show_password_send);
                Gson my = new Gson();
                Account temp = my.fromJson(text,Account.class);
                // Passes the serial and address too, but Dialog_Verification_Code2 applies
                // pendingIdentification on a match.
                Dialog_Verification_Code2(temp.getPassword(),temp.getSerialNo(),temp.getIdentification());
            }catch (Exception e){
                System.out.println(e.getMessage());
            }

        }
    };
    /**
     * The body {"account", "token"} is serialized on the calling thread before the worker starts,
     * so later changes to the object do not alter this request. Dates use the yyyy-MM-dd HH:mm:ss
     * format. Callers pass only Account objects, which the success path casts back.
     */
    private void API_UpDateAccount_new(final Object temp){
        final HashMap<String, Object> data = new HashMap<String, Object>();
        final Gson myGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        data.put("account",temp);
        data.put("token",getToken());
        final String jsonString = myGson.toJson(data);
        new Thread(new Runnable(){
            @Override
            public void run() {
                String host = getText(R.string.api_update_account).toString();
                try{
                    String result = HttpUtile.getHtmlByPost(host,jsonString);
                    JSONObject Jobject = new JSONObject(result);
                    // getBoolean throws when isSuccess is missing, and the catch below turns that
                    // into the failure toast.
                    boolean isSuccess = Jobject.getBoolean("isSuccess");
                    if(!isSuccess){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.label_fail);
                            }
                        });
                    }else{
                        final Account a = (Account) temp;
                        // The saved local copy uses the same date format as the request, so the
                        // next getAccountData reads what was sent.
                        UserDataHandler.saveUserData(myGson.toJson(a),getApplicationContext());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // After an unbind the identification is null, so the label keeps
                                // the empty text set earlier; either way the email dialog is
                                // closed.
                                if(a.getIdentification()!=null)tvEmail.setText(maskEmail(a.getIdentification()));
                                if(input_mail_dialog !=null)input_mail_dialog.cancel();
                            }
                        });
                                            }
                }catch (Exception e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.label_fail);
                        }
                    });
                }

            }
        }).start();
    }
    /**
     * Passes the address to WebViewOnlyActivity under the extra key "url".
     */
    private void toWebView(String url){
        Intent intent=new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        intent.putExtras(bundle);
        intent.setClass(SettingActivity.this, WebViewOnlyActivity.class);
        startActivity(intent);
    }
    private static void deleteFilesByDirectory(File directory) {
        // Nothing happens for a null, missing or non-directory path; only files directly inside
        // the directory are removed.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }
    private void callback() {
        // Posts to the main looper, so setResult and finish run on the UI thread whatever thread
        // calls this; the result carries isLogout=true for the activity that opened this screen.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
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
     * Int counterpart of inputData_String, used to store the daily target with a synchronous
     * commit.
     */
    public void inputData_Int(String key, Integer data){
        SharedPreferences loc = getSharedPreferences("loc_data",MODE_PRIVATE);
        SharedPreferences.Editor editor = loc.edit();
        editor.putInt(key,data);
        editor.commit();

        getSharedPreferences("loc_data",MODE_PRIVATE).edit().putInt(key,data).commit();
    }

    private void API_GetAccount() {
        new Thread(new Runnable(){
            @Override
            public void run() {
                String host = getText(R.string.api_getAccountbySerialNo).toString();
                Bundle bundle =new Bundle();
                Gson myGson = new Gson();
                HashMap serialNo = new HashMap();
                // The request names the account only by the serial number of the locally stored
                // account, wrapped as {"account": {"serialNo": n}}, along with the token.
                serialNo.put("serialNo",UserDataHandler.getAccountData(getApplicationContext()).getSerialNo());
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("account",serialNo);
                data.put("token",getToken());
                String mapjson = myGson.toJson(data);
                try {
                    String result = HttpUtile.getHtmlByPost(host,mapjson);
                    JSONObject Jobject = new JSONObject(result);
                    // getString throws when account is absent, so the exception path skips the
                    // update; the assignment below runs on the UI thread, so accountinfo is
                    // replaced only there.
                    String account = Jobject.getString("account");
                    if(result !=null){
                        Gson gson_account =new Gson();
                        final Account fetched = gson_account.fromJson(account,Account.class);
                        if(fetched != null){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    accountinfo = fetched;
                                }
                            });
                        }
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Sends the candidate account, with the new address, to the code endpoint without a token. The
     * result field's text, even "null", goes to mHandler_getVerification2.
     */
    private void API_getVerificationCode2(final Account account){
        new Thread(new Runnable(){
            @Override
            public void run() {
                String host = getText(R.string.api_get_verificationCode).toString();
                Gson myGson = new Gson();
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("account",account);
                String mapjson = myGson.toJson(data);
                Bundle bundle =new Bundle();
                try {
                    String result = HttpUtile.getHtmlByPost(host,mapjson);
                    JSONObject Jobject = new JSONObject(result);
                    String temp = Jobject.getString("result");
                    if(result !=null){
                        bundle.putString("response",temp);
                        Message msg = new Message();
                        msg.setData(bundle);
                        mHandler_getVerification2.sendMessage(msg);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }


    // 找出所有的 EditText 並綁定 TextWatcher 和 KeyListener
    private EditText[] setupSixDigitBoxes(Dialog dialog) {
        // Returns the six code boxes in order. Typing a character moves focus forward, except in
        // the last box. Pressing delete in an empty box moves focus back and clears the previous
        // box.
        EditText[] editTexts = new EditText[6];
        editTexts[0] = dialog.findViewById(R.id.et_code_1);
        editTexts[1] = dialog.findViewById(R.id.et_code_2);
        editTexts[2] = dialog.findViewById(R.id.et_code_3);
        editTexts[3] = dialog.findViewById(R.id.et_code_4);
        editTexts[4] = dialog.findViewById(R.id.et_code_5);
        editTexts[5] = dialog.findViewById(R.id.et_code_6);

        for (int i = 0; i < editTexts.length; i++) {
            final int index = i;

            // 監聽輸入字元
            editTexts[index].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 如果輸入了一個字元，自動跳至下一個
                    if (s.length() == 1 && index < editTexts.length - 1) {
                        editTexts[index + 1].requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // 監聽鍵盤事件
            editTexts[index].setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The delete key is consumed only when it moves back; in a box with text it
                    // returns false, so normal deletion happens.
                    if (editTexts[index].getText().length() == 0 && index > 0) {
                        editTexts[index - 1].requestFocus(); // 跳回上一個輸入框
                        editTexts[index - 1].setText(""); // 清空上一個框的值
                        return true;
                    }
                }
                return false;
            });
        }

        // 預設聚焦到第一個輸入框
        editTexts[0].requestFocus();
        return editTexts;
    }

    // 從輸入框中取得完整的6位數驗證碼
    private String getSixDigitCode(EditText[] editTexts) {
        // Joins the trimmed text of all six boxes in order; empty boxes add nothing, so boxes
        // "1","2","","3","4","5" give "12345".
        StringBuilder code = new StringBuilder();
        for (EditText editText : editTexts) {
            code.append(editText.getText().toString().trim());
        }
        return code.toString();
    }

    /**
     * The code dialog for binding: str is the code the server returned, and the resend and
     * change-address buttons are hidden.
     */
    private void Dialog_Verification_Code2(final String str, final int serilno, final String newmail){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_password_six_number);
        EditText[] et_code = setupSixDigitBoxes(dialog);  // 初始化輸入框
        Button btn = (Button) dialog.findViewById(R.id.button2);
        Button btn_re = (Button) dialog.findViewById(R.id.resend);
        Button btn_changeemail = (Button) dialog.findViewById(R.id.back);
        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setText(R.string.setting_update_verify_code);
        btn_changeemail.setText(R.string.btn_changeEmailddr);

        btn_changeemail.setVisibility(View.GONE);
        btn_re.setVisibility(View.GONE);
        btn.setText(R.string.btn_confirm);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = getSixDigitCode(et_code);  // 取得6位數驗證碼

                // Only 0 to 2 characters are rejected here, so "123" reaches the comparison, which
                // ignores case; both failures show the same toast.
                if(code.length()>2){
                    if(code.equalsIgnoreCase(str)){
                        // A match applies pendingIdentification, saved when the code was
                        // requested, and posts the account; the email dialog closes only when that
                        // post succeeds.
                        accountinfo.setIdentification(pendingIdentification);
                        API_UpDateAccount_new(accountinfo);
                        dialog.cancel();
                    }else{
                        show_info(R.string.label_verify_err);
                    }
                }else{
                    show_info(R.string.label_verify_err);

                }


            }
        });
        btn_re.setText(R.string.btn_resend_code);
        btn_re.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn_changeemail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Same six-box dialog, but a match sets the label, closes input_mail_dialog and applies
     * newmail directly. input_mail_dialog is used without a null check, so the email dialog must
     * have been opened first.
     */
    private void Dialog_Verification_Code(final String str, final int serilno, final String newmail){
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_password_six_number);
        EditText[] et_code = setupSixDigitBoxes(dialog);  // 初始化輸入框
        Button btn = (Button) dialog.findViewById(R.id.button2);
        Button btn_re = (Button) dialog.findViewById(R.id.resend);
        Button btn_changeemail = (Button) dialog.findViewById(R.id.back);
        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setText(R.string.label_confirm_verify_code);
        btn_changeemail.setText(R.string.btn_changeEmailddr);
        btn_changeemail.setVisibility(View.GONE);
        btn_re.setVisibility(View.GONE);
        btn.setText(R.string.btn_confirm);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = getSixDigitCode(et_code);  // 取得6位數驗證碼

                // Input of two characters or fewer is ignored with no message, unlike
                // Dialog_Verification_Code2.
                if(code.length()>2){
                    if(code.equalsIgnoreCase(str)){
                        if(newmail!=null)tvEmail.setText(maskEmail(newmail));
                        input_mail_dialog.cancel();
                        accountinfo.setIdentification(newmail);
                        API_UpDateAccount_new(accountinfo);
                        dialog.cancel();
                        show_info(R.string.cont_verifi_seccuss);

                    }else{
                        show_info(R.string.label_verify_err);
                    }
                }


            }
        });
        btn_re.setText(R.string.btn_resend_code);
        btn_re.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn_changeemail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Posts the account serial and current token to the token renewal endpoint; the response is
     * read but never used.
     */
    private void api_renewtoken(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                String host = getText(R.string.renewAccessToken).toString();
                Gson myGson = new Gson();
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("accountSerialNo",accountinfo.getSerialNo());
                data.put("token",tokenHandler.getToke(getApplicationContext()));
                String mapjson = myGson.toJson(data);
                Bundle bundle =new Bundle();
                try {
                    String result = HttpUtile.getHtmlByPost(host,mapjson);

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Returns the address as given, so the label shows it in full.
     */
    private String maskEmail(String email) {
        return email;
    }
}
