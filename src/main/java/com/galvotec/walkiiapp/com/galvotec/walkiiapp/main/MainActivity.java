/*
 * Serves as the launch screen: it draws the logo and installed version, then on every resume
 * fetches startup parameters from the server and decides what to show next. If the server reports
 * a newer version, it shows an update prompt. Otherwise a saved account is refreshed from the
 * server and the user goes straight on, or login buttons are shown. Email login runs as a chain of
 * background threads: look up the address, request a code, show a six-digit code dialog, then log
 * in and store the token and account. Each thread reports back by posting a Bundle with a "type"
 * code to UI_handler. State shared across these steps lives in fields: notifikey, isFirstLogin,
 * isVersionLatest and codeResendTimer.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.SetUserInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Cooldown used in two places: the send button in the email dialog re-enables after this
     * delay, and the resend button in the code dialog counts down for this long.
     */
    private static final long CODE_RESEND_COOLDOWN_MS = 10_000L;
    /**
     * Never assigned in the shown code; the account handler uses a local variable of the same name
     * instead.
     */
    Account accountinfo;
    private FrameLayout frame;
    private ImageView imgbg, imgLogo;
    private int screen_w, screen_h;
    private Dialog input_mail_dialog;
    private String systemLang;
    private CountDownTimer codeResendTimer;
    /**
     * Guards showLoginView, because init runs on every resume and could otherwise add the two
     * login buttons to the frame again each time.
     */
    private boolean loginViewShown = false;
    /**
     * Kept so Dialog_LatestVer can tell whether an update prompt is already on screen, and skip
     * opening a second one when a later resume repeats the parameter request.
     */
    private Dialog latestVerDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs here rather than in onCreate, so returning to this screen, for example from the
        // store or the privacy page, repeats the version and parameter check.
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        // Close a duplicate instance started from the launcher
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        findview();
        // The token arrives asynchronously. Until it does, notifikey stays null, and any account
        // update sent before then carries a null notification id.
        getNotificationId();
    }

    private void getNotificationId() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token request leaves notifikey unchanged; no retry is made here.
            if (!task.isSuccessful()){return;}
            notifikey = task.getResult();
            LogcatInfo.logInfo(notifikey, MainActivity.class);
        });
    }

    private void findview(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        imgbg = findViewById(R.id.bg);
        // The screen size must be stored before any resizeViewforSquare call, because that method
        // scales against these fields; with zeros every margin and size would be 0.
        screen_w = dm.widthPixels;
        screen_h = dm.heightPixels;
        frame = findViewById(R.id.content_frame);
        TextView ver = findViewById(R.id.ver); //ver=version
        imgLogo = new ImageView(this);
        // On the 720x1280 design grid the logo sits at left 110, top 200 and is 500 wide and 210
        // high; resizeViewforSquare scales these to the real screen.
        imgLogo.setLayoutParams(resizeViewforSquare(110, 200, 500, 210));
        imgLogo.setBackgroundResource(R.drawable.logo3);
        frame.addView(imgLogo);
        imgbg.setBackgroundColor(Color.rgb(34, 198, 184));
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // Shows the localized label plus the installed versionName, for example label + " :
            // 1.4.2".
            ver.setText(getText(R.string.label_version).toString() + " : "+version);
            LogcatInfo.logInfo(version, MainActivity.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void init(){
        // Waits one second off the main thread, then starts the parameter request, which itself
        // runs on a further thread. Any exception here is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    API_getInitialParameter();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void show_info(int i){
        // Takes a string resource id; the String overload below shows literal text.
        Toast.makeText(getApplicationContext(), i , Toast.LENGTH_SHORT).show();
    }

    private void show_info(String info){
        Toast.makeText(getApplicationContext(), info , Toast.LENGTH_SHORT).show();
    }

    private String getToken() {
        // Reads the session token saved through tokenHandler after a successful code login; it is
        // sent with account lookups and updates.
        return tokenHandler.getToke(this);
    }

    private void showLoginView(){
        if (loginViewShown) return;
        loginViewShown = true;
        Button email_login = new Button(this);
        // Both buttons are 420x90 on the 720x1280 grid, at top 800 and 920, so the second sits 120
        // design units below the first.
        email_login.setLayoutParams(resizeViewforSquare(150, 800, 420, 90));
        email_login.setBackgroundResource(R.drawable.btn_select);
        email_login.setTextColor(getResources().getColor(R.color.colorPrimary));
        email_login.setText(R.string.btn_email_login);
        email_login.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        frame.addView(email_login);

        Button test_login = new Button(this);
        test_login.setLayoutParams(resizeViewforSquare(150, 920, 420, 90));
        test_login.setBackgroundResource(R.drawable.btn_select);
        test_login.setTextColor(getResources().getColor(R.color.colorPrimary));
        test_login.setText(R.string.btn_test_login);
        test_login.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        frame.addView(test_login);

        email_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_Verification_Mail();
            }
        });

        test_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_doubleConfirmTestAccount();
            }
        });

        // The privacy label and button come from the layout and stay hidden until the login view
        // is shown.
        TextView policy_title = findViewById(R.id.policy);
        Button policy_Btn = findViewById(R.id.btnpolicy);
        policy_title.setVisibility(View.VISIBLE);
        policy_Btn.setVisibility(View.VISIBLE);

        policy_Btn.setText(R.string.label_privacy);
        policy_title.setText(R.string.label_privacy2);

        policy_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse("https://www.app-vendor.example/privacy2");
                // Opens the privacy page in whatever app handles web links.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(webIntent);
            }
        });
}


    /**
     * Asks the user to confirm the test-account path. Confirming goes to the profile setup screen
     * with a null "data" extra and closes this activity, without any server login.
     */
    private void Dialog_doubleConfirmTestAccount(){
        final Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn_cancel = dialog.findViewById(R.id.button1);
        Button btn_ok = dialog.findViewById(R.id.button2);
        TextView title = dialog.findViewById(R.id.title);
        title.setText(R.string.label_cont_confirm_testaccount);
        title.setTextSize(15);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toNextActivity(null, SetUserInfoActivity.class);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Asks the server for the initial-parameter and version categories in one POST. The raw
     * "dataList" JSON is passed to UI_handler as type GETCATEGORY_DATA, where versions are
     * compared and limits stored.
     */
    private void API_getInitialParameter(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String API_url = getText(R.string.api_getCodeMappingData).toString();
                Bundle bundle = new Bundle();
                List<Integer> categoryList = new ArrayList<>();
                categoryList.add(CodeMapping.CATEGORY_INIT_PARAMETER);
                categoryList.add(CodeMapping.CATEGORY_VERSION);
                HashMap<String, Object> JSON_Params = new HashMap<>();
                JSON_Params.put("categoryList",categoryList);
                try {
                    String returnValue = HttpUtile.getHtmlByPost(API_url, JSON_Params, getApplicationContext());
                    LogcatInfo.logInfo(returnValue, MainActivity.class);
                    // A null reply is taken to mean no connection. The user gets a toast on the UI
                    // thread and nothing else happens, so neither the login view nor the update
                    // prompt appears until the next resume retries.
                    if (returnValue == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info("No network");
                            }
                        });
                        return;
                    } else {
                        JSONObject js = new JSONObject(returnValue);
                        // getString throws if "dataList" is missing. The catch below then drops
                        // the reply silently.
                        String str = js.getString("dataList");
                        if (str != null) {
                            bundle.putString("response", str);//response
                            bundle.putInt("type", GETCATEGORY_DATA);
                            Message message = new Message();
                            message.setData(bundle);
                            UI_handler.sendMessage(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }
    //*********************************
    //*                               *
    //*           API FUNCTION        *
    //*                               *
    //*********************************
    private static int
            GETCATEGORY_DATA = 0, GETACCOUNTDATA = 1, GETCODEBYEMAIL = 2, RESENDCODE = 3;
    /**
     * Set by API_ConfirmEmail and read later by API_getAccountByOTP to choose between profile
     * setup and the main screen, so the lookup must finish before the code is submitted.
     */
    private boolean isFirstLogin = false;
    private String notifikey = null;


    /**
     * Starts false and is only set by compareVersion. If the reply has no code "004" version
     * entry, it stays false and the update prompt appears with vercode's initial " ".
     */
    boolean isVersionLatest =false;
    String vercode=" ";
    /**
     * Shared serializer for request bodies and the stored account JSON, using a space between date
     * and time; updateAccount builds its own with a 'T' separator for its request.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Receives every background result on the UI thread and branches on the Bundle's "type" code.
     * GETCATEGORY_DATA decides between update prompt, saved account and login view. GETACCOUNTDATA
     * refreshes a saved account. GETCODEBYEMAIL opens the code dialog. RESENDCODE only shows a
     * toast.
     */
    private Handler UI_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String value = msg.getData().getString("response");
            int id = msg.getData().getInt("type");
            LogcatInfo.logInfo(id + "", MainActivity.class);

            if (id == GETCATEGORY_DATA) {
                try {
                    List<CodeMapping> codeMappingList = gson.fromJson(value, new TypeToken<List<CodeMapping>>() {}.getType());
                    for (CodeMapping codeMapping : codeMappingList) {
                        // Only an entry with code "004" in the version category is compared
                        // against the installed versionName. The resource string app_ver is the
                        // fallback if the package lookup fails.
                        if(codeMapping.getId().getCode().equalsIgnoreCase("004") && codeMapping.getId().getCategory() == CodeMapping.CATEGORY_VERSION){
                            vercode = codeMapping.getDescription1();
                            String new_vercode = codeMapping.getDescription1();
                            String vercodeS = getText(R.string.app_ver).toString();
                            try {

                                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                vercodeS = pInfo.versionName.toString();     //取得版本号

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // compareVersion sets isVersionLatest as a side effect. A non-numeric
                            // part throws NumberFormatException, which lands in the catch below,
                            // so nothing further is shown.
                            compareVersion(vercodeS,new_vercode);
                        }

                         if (codeMapping.getId().getCode().equalsIgnoreCase("010") && codeMapping.getId().getCategory() == CodeMapping.CATEGORY_INIT_PARAMETER) {
                             // Codes "010" and "011" in the init-parameter category are stored
                             // through ParamaterHandler as the step limit values, taken from
                             // description1.
                             ParamaterHandler.saveMaxStep(codeMapping.getDescription1(), getApplicationContext());
                         } else if (codeMapping.getId().getCode().equalsIgnoreCase("011") && codeMapping.getId().getCategory() == CodeMapping.CATEGORY_INIT_PARAMETER) {
                             ParamaterHandler.saveCheckMaxStep(codeMapping.getDescription1(), getApplicationContext());
                         } else if (codeMapping.getId().getCode().equalsIgnoreCase("012")) {
                             codeMapping.getId().getCategory();
                         }
                    }
                    LogcatInfo.logInfo(Integer.toString(ParamaterHandler.getMaxsteps(getApplicationContext())), MainActivity.class);

                    // This decision runs only after the whole list has been processed, so a
                    // version entry anywhere in the list counts.
                    if(isVersionLatest) {
                        if (UserDataHandler.getAccountData(getApplicationContext()) == null) {
                            showLoginView();
                        } else {
                            API_GetAccount();
                        }
                    }else{
                        Dialog_LatestVer(vercode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == GETACCOUNTDATA) {
                String account = msg.getData().getString("response");
                    try {
                        // API_GetAccount sends the text "null" when its request returned nothing,
                        // so a network failure here falls back to the login view, not the main
                        // screen.
                        if (account.equals("null")) {
                            showLoginView();
                        } else {
                            Gson gson = new Gson();
                            Account accountinfo = gson.fromJson(account, Account.class);
                            // The refreshed account is stamped as an Android device (type 4) with
                            // the current notification token. The password is cleared before it is
                            // sent and stored.
                            accountinfo.setDeviceType(4);//Android = 4
                            accountinfo.setNotificationId(notifikey);
                            accountinfo.setPassword(null);
                            // Uses the locally saved "d_target" if it is non-zero, otherwise
                            // 10000. For example, a stored 8000 sends 8000, and an unset key (read
                            // as 0) sends 10000.
                            accountinfo.setAverageDistance(outputData_int("d_target")!=0 ? outputData_int("d_target"):10000);
                            updateAccount(accountinfo, getToken());
                            // The update request runs on its own thread, so this navigation does
                            // not wait for it; the raw server JSON is passed on as the "data"
                            // extra.
                            toNextActivity(account, HostActivity.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } else if(id == GETCODEBYEMAIL){//get code by email
                // The address comes from the Bundle's "email" key set by API_setVerificationCode;
                // the "response" read above is unused in this branch.
                String email =msg.getData().getString("email");
                Dialog_Verification_OTP(email);
            }
            else if(id == RESENDCODE){

                show_info(R.string.show_code_resent);
            }
        }
    };


    /**
     * Reads an int from the "loc_data" preferences, returning 0 when the key is absent.
     */
    public int outputData_int(String key){
        int data = 0;
        SharedPreferences sharedPreferences = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
        data = sharedPreferences.getInt(key ,0);
        return data;
    }

    /**
     * Maps positions from a 720x1280 design grid to the real screen. Horizontal values scale by
     * screen_w/720 and the top margin by screen_h/1280. The height also uses the width scale, so a
     * box keeps its shape. On 1080x1920: left 110 becomes 165, top 200 becomes 300, width 500
     * becomes 750, height 210 becomes 315.
     */
    private ViewGroup.LayoutParams resizeViewforSquare(int left, int h, int w, int s) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        double wscale = screen_w / 720.0;
        double hscale = screen_h / 1280.0;
        layoutParams.leftMargin = (int) (left * wscale);
        layoutParams.topMargin = (int) (h * hscale);
        layoutParams.width = (int) (w * wscale);
        layoutParams.height = (int) (s * wscale);
        return layoutParams;
    }
    //****EMAIL VALIDATE****//
    private static String[] PERMISSIONS_STORAGE = {
           "android.permission.ACTIVITY_RECOGNITION"
    };
    /**
     * Stored in a field so the code dialog's dismiss listener can find this dialog's send button
     * and re-enable it.
     */
    private void Dialog_Verification_Mail(){
        input_mail_dialog = new Dialog(this,R.style.TANCStyle);
        input_mail_dialog.setContentView(R.layout.dialog_input_mail);
        final EditText input = input_mail_dialog.findViewById(R.id.input);
        final Button ok = input_mail_dialog.findViewById(R.id.button2);
        Button cencel = input_mail_dialog.findViewById(R.id.button3);
        final TextView title = input_mail_dialog.findViewById(R.id.title);
        title.setText(R.string.title_email_verifi);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Each setInputType call replaces the previous value, so this plain-text class is the one
        // in effect.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        ok.setText(R.string.btn_send_code);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input of five characters or fewer is ignored with no message; longer input must
                // also pass isEmail before a code is requested.
                if(input.getText().toString().length()>5){
                    if(isEmail(input.getText().toString())){
                        // The button is locked for CODE_RESEND_COOLDOWN_MS to prevent repeated
                        // sends. The delayed task unlocks it even if the request fails, and
                        // closing the code dialog unlocks it sooner.
                        ok.setEnabled(false);
                        ok.setBackgroundResource(R.drawable.shape_button_disabled);
                        String id = input.getText().toString();
                        API_ConfirmEmail(id, false);
                        ok.postDelayed(new Runnable() {
                            @Override public void run() {
                                ok.setEnabled(true);
                                ok.setBackgroundResource(R.drawable.shape_button_primary);
                            }
                        }, CODE_RESEND_COOLDOWN_MS);
                    }else{
                        show_info(R.string.show_mail_err);
                    }
                }
            }
        });
        // The cancel button is hidden, so the dialog can only be left by the back key or an
        // outside touch, depending on its style.
        cencel.setVisibility(View.GONE);
        input_mail_dialog.show();
    }


    /**
     * Cancels any running countdown first, so one timer at a time drives the resend button. The
     * button shows the base text with remaining seconds and is re-enabled with its plain text when
     * time runs out.
     */
    private void startCodeResendCountdown(final Button btn, final String baseText, long cooldownMs){
        if (codeResendTimer != null) codeResendTimer.cancel();

        btn.setEnabled(false);
        codeResendTimer = new CountDownTimer(cooldownMs, 1000) {
            @Override public void onTick(long millisUntilFinished){
                // Rounds the remaining time up to whole seconds: 9400 ms gives 9 + 1 = 10, and 400
                // ms gives 0 + 1 = 1, so the label never shows 0 before onFinish.
                long s = (millisUntilFinished / 1000) + 1;
                btn.setText(baseText + " (" + s + ")");
            }
            @Override public void onFinish(){
                btn.setEnabled(true);
                btn.setText(baseText);
                codeResendTimer = null;
            }
        }.start();
    }

    private String maskEmail(String email){
        int at = email.indexOf("@");
        if (at > 2){
            return email.substring(0, 2) + "*****" + email.substring(at);
        }
        return email;
    }
    
    private static boolean isEmail(String email) {
        if (null==email || "".equals(email)) return false;
        Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"); //復雜匹配
        Matcher m = p.matcher(email);
        return m.matches();
    }

    private void Dialog_LatestVer(String f_vercode) {
        // Returns early while an earlier prompt is still showing, so repeated resumes do not stack
        // update dialogs.
        if (latestVerDialog != null && latestVerDialog.isShowing()) return;
        final Dialog dialog = latestVerDialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_latestver);
        TextView tv_NewVersion = dialog.findViewById(R.id.title);
        Button button_01 = dialog.findViewById(R.id.button1);
        tv_NewVersion.setText(getText(R.string.show_newversion).toString()+" v: "+f_vercode);
        button_01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goMarket = new Intent(Intent.ACTION_VIEW);
                // Opens the app's store listing through the market scheme; this needs a store app
                // that handles it.
                goMarket.setData(Uri.parse("market://details?id=com.galvotec.walkiiapp"));
                startActivity(goMarket);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Compares dotted versions part by part, treating missing parts as 0, and sets isVersionLatest
     * true when the installed version is equal or newer. "1.2.3" against "1.3": part 0 is equal
     * (true), part 1 has 2 < 3 (false, stop). "1.10" against "1.9": 10 > 9 (true, stop). "1.2"
     * against "1.2.0": all parts equal, so true.
     */
    private void compareVersion(String version1, String version2){
        String[] versionArr1 = version1.split("\\.");
        String[] versionArr2 = version2.split("\\.");
        int oldVer, newVer;
        int maxLength = Math.max(versionArr1.length, versionArr2.length); //获取两个版本号切割后长度最大的
        for (int i = 0; i < maxLength; i++) {//循环遍历切割后的版本号
            //版本号切割后不同部分的值
            oldVer = i < versionArr1.length ? Integer.parseInt(versionArr1[i]) : 0;
            newVer = i < versionArr2.length ? Integer.parseInt(versionArr2[i]) : 0;
            if (oldVer < newVer) {
                isVersionLatest = false;
                break;
            }else{
                isVersionLatest= true;
                if (oldVer > newVer) {
                    break;
                }
            }
        }
    }

    /**
     * Looks up the saved account on the server by its serial number and the stored token. It is
     * only called when UserDataHandler returned a saved account, which the serialNo read relies
     * on.
     */
    private void API_GetAccount(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String API_url = getText(R.string.api_getAccountbySerialNo).toString();
                Bundle bundle = new Bundle();
                Map<String, Object> BeanMap = new HashMap<>();
                BeanMap.put("serialNo", UserDataHandler.getAccountData(getApplicationContext()).getSerialNo());
                Map<String, Object> Params = new HashMap<>();
                Params.put("account", BeanMap);
                Params.put("token", getToken());
                String JSON_Params = gson.toJson(Params);
                try {
                    String returnValue = HttpUtile.getHtmlByPost(API_url, JSON_Params);
                    if(returnValue != null){
                        JSONObject js = new JSONObject(returnValue);
                        // A reply that is not null but lacks "account" throws here and is only
                        // printed, so no message is sent and the screen stays as it is.
                        bundle.putString("response", js.getString("account"));//response
                    }else{
                        bundle.putString("response", "null");
                    }
                    bundle.putInt("type", GETACCOUNTDATA);
                    Message message = new Message();
                    message.setData(bundle);
                    UI_handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    /**
     * Serializes the account and token on the calling thread, then posts them from a new thread.
     * The local copy is rewritten only when the server answers isSuccess true; a null or malformed
     * reply fails inside the try and leaves the stored data untouched.
     */
    private void updateAccount(Account accountinfo, String token){
        Map<String, Object> Params = new HashMap<>();
        // The request uses a 'T' date separator, while the stored copy below uses the field gson's
        // format with a space.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        accountinfo.stampDeviceInfo();
        Params.put("account", accountinfo);
        Params.put("token", token);
        final String jsonString = gson.toJson(Params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String API_url = getText(R.string.api_update_account).toString();
                try {
                    String  value = HttpUtile.getHtmlByPost(API_url, jsonString);
                    JSONObject js = new JSONObject(value);
                    boolean res = js.getBoolean("isSuccess");
                    if(res == true) {
                        UserDataHandler.saveUserData(MainActivity.this.gson.toJson(accountinfo),getApplicationContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    /**
     * First step of email login. It asks the server whether the address has an account, sets
     * isFirstLogin, and requests a code with either a fresh Account or the returned one. isResend
     * only decides which message type arrives when the code is sent.
     */
    private void API_ConfirmEmail(final String identification, boolean isResend){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogcatInfo.logInfo("identification", MainActivity.class);
                String API_url = getText(R.string.api_confirm_email).toString();
                Map<String, Object> Params = new HashMap<>();
                Params.put("identification", identification);
                String JSON_Params = gson.toJson(Params);
                Bundle bundle = new Bundle();
                try{

                    String  value = HttpUtile.getHtmlByPost(API_url, JSON_Params);
                    JSONObject js = new JSONObject(value);
                    String str = js.getString("account");
                    Account  cloudAccount=null;
                    // The server sends the text "null" for an unknown address. A new Account is
                    // then initialised locally with just the identification set, before being sent
                    // with the code request.
                    if(str.equals("null")){
                        isFirstLogin = true;
                        cloudAccount = new Account();
                        cloudAccount.init_Account();
                        cloudAccount.setIdentification(identification);
                        API_setVerificationCode(identification, cloudAccount,isResend);
                    }else{
                        isFirstLogin = false;
                        try {
                            cloudAccount = gson.fromJson(str, Account.class);
                            API_setVerificationCode(identification, cloudAccount,isResend);
                        }catch (Exception e ){
                            System.out.println(e.getMessage());
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    /**
     * Asks the server to email a code for this account. Only an isSuccess true reply posts a
     * message; a false or failed reply gives the user no feedback.
     */
    private void API_setVerificationCode(String identification, Account cloudAccount, boolean isResend){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String API_url = getText(R.string.api_getcodebyemail).toString();
                Map<String, Object> Params = new HashMap<>();
                Params.put("account", cloudAccount);
                Params.put("email", identification);
                String JSON_Params = gson.toJson(Params);
                Bundle bundle = new Bundle();
                try{
                    String  value = HttpUtile.getHtmlByPost(API_url, JSON_Params);
                    JSONObject js = new JSONObject(value);
                    boolean res = js.getBoolean("isSuccess");
                    LogcatInfo.logInfo("API_setVerificationCode", MainActivity.class);
                    LogcatInfo.logInfo(value, MainActivity.class);
                    if(res){
                        bundle.putString("email", identification);
                        bundle.putInt("type",isResend ? RESENDCODE : GETCODEBYEMAIL);
                        Message message = new Message();
                        message.setData(bundle);
                        UI_handler.sendMessage(message);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    private void Dialog_Verification_OTP(final String email ){
        final Dialog dialog = new Dialog(this,R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_input_password_six_number);

        // The six single-character fields are kept in order, so the listeners below can move focus
        // by index.
        final EditText[] editTexts = {
                dialog.findViewById(R.id.et_code_1),
                dialog.findViewById(R.id.et_code_2),
                dialog.findViewById(R.id.et_code_3),
                dialog.findViewById(R.id.et_code_4),
                dialog.findViewById(R.id.et_code_5),
                dialog.findViewById(R.id.et_code_6)
        };
        for (int i = 0; i < editTexts.length; i++) {
            final int index = i;
            editTexts[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing a character moves focus to the next field; the last field keeps
                    // focus.
                    if(s.length() == 1 && index < editTexts.length - 1 ){
                        editTexts[index+1].requestFocus();
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            editTexts[i].setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Delete on an empty field moves back one field and clears it. The key is
                    // consumed even in the first field, where there is nowhere to go.
                    if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && editTexts[index].getText().length() == 0 ){
                        if(index > 0 ){
                            editTexts[index-1].requestFocus();
                            editTexts[index-1].setText("");
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        editTexts[0].requestFocus();
        final Button confirm = dialog.findViewById(R.id.button2);
        final Button resend = dialog.findViewById(R.id.resend);
        Button modify_email = dialog.findViewById(R.id.back);
        final TextView dialog_title = dialog.findViewById(R.id.title);

        dialog_title.setText(R.string.label_confirm_verify_code);
        modify_email.setText(R.string.btn_changeEmailddr);
        confirm.setText(R.string.btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder verificationCode = new StringBuilder();
                for (EditText editText : editTexts) {
                    String code = editText.getText().toString();
                    // Every one of the six fields must be filled, or the user sees "err" and
                    // nothing is sent; the parts are joined in field order into the code.
                    if (!code.isEmpty()) {
                        verificationCode.append(code);
                    }else{
                        show_info("err");
                        return;
                    }
                }
                String code = verificationCode.toString();
                API_getAccountByOTP(email, code);
            }
        });
        resend.setText(R.string.btn_resend_code);
        final String resendBase = resend.getText().toString();
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                API_ConfirmEmail(email, true);
                startCodeResendCountdown(resend, resendBase, CODE_RESEND_COOLDOWN_MS);
            }
        });
        // The resend button starts locked, because a code was just sent when this dialog opened.
        startCodeResendCountdown(resend, resendBase, CODE_RESEND_COOLDOWN_MS);

        modify_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { // 關閉OTP dialog時也要解鎖
                // Stops the countdown so it cannot touch a button in a closed dialog, then unlocks
                // the email dialog's send button without waiting for its delayed unlock.
                if (codeResendTimer != null) { codeResendTimer.cancel(); codeResendTimer = null; }
                if (input_mail_dialog != null) {
                    Button sendBtn = input_mail_dialog.findViewById(R.id.button2);
                    if (sendBtn != null) {
                        sendBtn.setEnabled(true);
                        sendBtn.setBackgroundResource(R.drawable.shape_button_primary);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Submits the address and code as identification and password. On success the token and
     * account are stored and the user goes to profile setup for a first login, otherwise to the
     * main screen. Both paths clear the password and stamp the device type and notification token
     * before updating the server.
     */
    private void API_getAccountByOTP(final String identification, String password){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String API_url = getText(R.string.api_loginbypw).toString();
                Map<String, Object> Params = new HashMap<>();
                Params.put("identification", identification);
                Params.put("password", password);
                String JSON_Params = gson.toJson(Params);
                Bundle bundle = new Bundle();
                try{
                    String  value = HttpUtile.getHtmlByPost(API_url, JSON_Params);
                    JSONObject js = new JSONObject(value);
                    boolean res = js.getBoolean("isSuccess");
                    if(res){
                        // The reply is parsed again for each field; both reads come from the same
                        // text as js.
                        String token = new JSONObject(value).getString("token");
                        String account = new JSONObject(value).getString("account");
                        Account accoutinfo = new Gson().fromJson(account, Account.class);
                        if(isFirstLogin){
                            accoutinfo.setDeviceType(4);
                            accoutinfo.setNotificationId(notifikey);
                            accoutinfo.setPassword(null);
                            updateAccount(accoutinfo,token);
                            tokenHandler.saveToke(token, getApplicationContext());
                            UserDataHandler.saveUserData(gson.toJson(accoutinfo),getApplicationContext());
                            toNextActivity(gson.toJson(accoutinfo), SetUserInfoActivity.class);
                        }else{
                            accoutinfo.setDeviceType(4);
                            accoutinfo.setNotificationId(notifikey);
                            accoutinfo.setPassword(null);
                            updateAccount(accoutinfo,token);
                            tokenHandler.saveToke(token, getApplicationContext());
                            UserDataHandler.saveUserData(gson.toJson(accoutinfo),getApplicationContext());
                            toNextActivity(gson.toJson(accoutinfo), HostActivity.class);
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.label_verify_err);
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info("No network");
                        }
                    });
                    return;
                }
            }
        }).start();
    }



    public static SSLContext sslcont = null;

    /**
     * Passes value as the "data" extra (null on the test-account path), clears the shared sslcont,
     * and finishes this screen, so back does not return to it.
     */
    private void toNextActivity(String value, Class<?> Nextclass){
        Intent intent=new Intent();
        Bundle bundle=new Bundle();
        bundle.putString("data", value);
        intent.putExtras(bundle);
        intent.setClass(MainActivity.this,Nextclass);
        startActivity(intent);
        sslcont = null;
        finish();

    }

}
