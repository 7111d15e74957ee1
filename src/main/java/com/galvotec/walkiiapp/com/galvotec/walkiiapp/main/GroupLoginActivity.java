/*
 * Lets the user join the group described by the vendor JSON passed in the intent extra "data". On
 * create it parses that vendor, builds an initially empty team picker, starts a background fetch
 * of the group's teams and of the team button's label, opens a policy dialog that must be accepted
 * or left, and loads the logo. The join button checks the typed ID and password and the team
 * choice, then posts a membership record with the stored token. On success a second chain reads
 * the vendor, increments its member count and posts it back, while the vendor is saved to
 * preferences and GroupMainActivity replaces this screen. The team list, chosen index and
 * selection flag are shared between network callbacks, the picker and the join handler.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;
import com.galvotec.walkiiapp.com.runii.walkii.bean.VendorshipId;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupLoginActivity extends AppCompatActivity {
    private MyOptionsPickerView singlePicker;
    /**
     * Team names shown in the picker; filled only on the UI thread from the group list response,
     * so a picker index maps directly to a position here.
     */
    private ArrayList arrayList_teams = new ArrayList();
    private Button btnTeam;
    private TextView tvTeam;
    private EditText edIdetification,edPassword;
    /**
     * Position of the chosen entry in arrayList_teams, not a value read from a GroupInfo; it is
     * sent as the membership's group number.
     */
    private int groupNo = 0;
    private Vendor vendor;
    private boolean isComfirmPolicy = false;
    /**
     * Becomes true only through the picker callback and is never reset, so once a team is picked
     * the join button accepts it.
     */
    boolean isSelect = false;
    /**
     * Shared converter used by API_GetTeamBtnLabel; its date format matches the one used by the
     * other Gson builders here.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_login);
        this.getSupportActionBar().hide();
        // findview runs first because init's picker callback writes to btnTeam, which must already
        // be bound.
        findview();
        Actionbar();
        init();
    }
    private void init(){

        // Requires the launching intent to carry extras with a "data" string; the same key is
        // written by toNewGroupActivity when handing off.
        String data = getIntent().getExtras().getString("data");
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        vendor = gson.fromJson(data,Vendor.class);
        singlePicker = new MyOptionsPickerView(GroupLoginActivity.this);
        // The list is still empty at this point; API_GetGroupinfo fills it and calls setPicker
        // again once teams arrive.
        singlePicker.setPicker(arrayList_teams);
        singlePicker.setTitle(" ");
        singlePicker.setCancelButtonText(R.string.btn_cancel);
        singlePicker.setSubmitButtonText(R.string.btn_confirm);
        singlePicker.setCyclic(false);
        singlePicker.setSelectOptions(0);
        singlePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                isSelect = true;
                groupNo = options1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnTeam.setText(arrayList_teams.get(groupNo).toString());
                    }
                });
            }
        });
        // The vendor number is passed as the request's missionNo.
        API_GetGroupinfo(vendor.getVendorNo());
        Dialog_policy(vendor.getPrivatePolicy());
        ImageView imageView = (ImageView) findViewById(R.id.logo);
        new DownloadImageTask(imageView).execute(vendor.getIconUrl());


    }
    /**
     * Created on the main thread, so its messages share the main looper with runOnUiThread posts
     * from the fetch thread.
     */
    private Handler group_handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");

            // The list-filling runnable was queued on the same looper before this message, so by
            // now it holds the fetched teams; with none, the team label and button stay invisible.
            if(arrayList_teams.size()>0){
                tvTeam.setVisibility(View.VISIBLE);
                btnTeam.setVisibility(View.VISIBLE);

            }
        }
    };


    public void API_GetGroupinfo(final int missionNo){
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs on a worker thread; the endpoint URL comes from a string resource.
                String api_getgroup = getText(R.string.api_getgroup).toString();
                HashMap<String,Object> map = new HashMap<>();
                map.put("missionNo",missionNo);
                String json = new Gson().toJson(map);
                Bundle bundle = new Bundle();
                try {

                    String responseWeb = HttpUtile.getHtmlByPost(
                            api_getgroup, json);
                    JSONObject jsonObject = new JSONObject(responseWeb);
                    String dataList = jsonObject.getString("dataList");
                    // A literal "null" dataList ends the thread early: no label fetch and no
                    // handler message, so the team controls remain hidden, which is the same
                    // outcome as any exception below.
                    if(dataList.equalsIgnoreCase("null"))return;
                    final ArrayList<GroupInfo> groupInfos = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(dataList,new TypeToken<List<GroupInfo>>() {}.getType());
                    // The list and picker are touched only on the UI thread, matching the reads in
                    // the click and picker handlers.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for(GroupInfo item : groupInfos){
                                arrayList_teams.add(item.getGroupName());

                            }
                            singlePicker.setPicker(arrayList_teams);
                        }
                    });
                    // Label lookup is chained here so it only runs when the group list was
                    // non-null.
                    API_GetTeamBtnLabel();

                    Message message = new Message();
                    message.setData(bundle);
                    group_handler.sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    private void findview(){
        btnTeam = findViewById(R.id.btnTeam);
        tvTeam = findViewById(R.id.indexTeam);
        Button btn_join = findViewById(R.id.join);
        edIdetification = findViewById(R.id.edit_1);
        edPassword = findViewById(R.id.edit_2);
        edIdetification.setHint(R.string.label_id);
        edPassword.setHint(R.string.label_pw);
        // Both team controls start invisible and are revealed by group_handler only when teams
        // were loaded.
        btnTeam.setVisibility(View.INVISIBLE);
        tvTeam.setVisibility(View.INVISIBLE);
        btnTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singlePicker.show();
            }
        });
        btn_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The join action does anything only for vendors of type 3; for other types the
                // click is ignored.
                if(vendor.getType()==3){
                    // Both fields must hold at least one character, otherwise a toast is shown and
                    // nothing is sent.
                    if(edIdetification.length()<1||edPassword.length()<1){
                        showInfoWithInt(R.string.show_confirm_id);
                        return;
                    }
                    // When teams exist a choice is mandatory; with no teams the request goes out
                    // with group number 0.
                    if(arrayList_teams.size()>0){
                        if(isSelect){
                            String account = edIdetification.getText().toString();
                            Vendorship vendorship = new Vendorship();
                            VendorshipId id = new VendorshipId();
                            // The account serial number comes from the account JSON cached in
                            // preferences.
                            id.setAccountSerialNo(getHost().getSerialNo());
                            id.setVendorNo(vendor.getVendorNo());
                            vendorship.setId(id);
                            // A new membership starts with all counters at zero and status 1.
                            vendorship.setCalories(0);
                            vendorship.setDistance(0);
                            vendorship.setDuration(0);
                            vendorship.setExp(0);
                            vendorship.setGroupNo(groupNo);
                            vendorship.setStatus(1);

                            API_insertVendorShip(vendorship,account,edPassword.getText().toString());

                        }else {
                            // Teams were loaded but none picked yet, so the user is prompted to
                            // choose one.
                            showInfoWithInt(R.string.title_teamlist);
                        }
                    }else {
                        // No teams loaded: same record as above but with group number 0 in place
                        // of a picker index.
                        String account = edIdetification.getText().toString();
                        Vendorship vendorship = new Vendorship();
                        VendorshipId id = new VendorshipId();
                        id.setAccountSerialNo(getHost().getSerialNo());
                        id.setVendorNo(vendor.getVendorNo());
                        vendorship.setId(id);
                        vendorship.setCalories(0);
                        vendorship.setDistance(0);
                        vendorship.setDuration(0);
                        vendorship.setExp(0);
                        vendorship.setGroupNo(0);
                        vendorship.setStatus(1);
                        API_insertVendorShip(vendorship,account,edPassword.getText().toString());
                    }
                }
            }
        });
    }
    /**
     * Rebuilds the logged-in account from the JSON stored under "account" in the "loc_data"
     * preferences.
     */
    private Account getHost(){
        String mData = getSharedPreferences("loc_data", Activity.MODE_PRIVATE)
                .getString("account", null);
        Gson gson = new Gson();
        Account host = gson.fromJson(mData, Account.class);
        return host;
    }
    private Handler mHandler_vendorsship = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // API_insertVendorShip stores the literal text "null" when the server returned
            // nothing; parsing that fails with JSONException and leads to the same toast as a
            // rejection.
            String response = msg.getData().getString("response");
            try {
                JSONObject object = new JSONObject(response);
                boolean isSuccess = object.getBoolean("isSuccess");
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                if(isSuccess){
                    // On success the member-count update runs on its own threads while this
                    // handler continues without waiting for it.
                    API_getVendorforCount();
                    // Serializes the vendor parsed from the intent, not a refreshed copy, for both
                    // the next screen and the cached "vendor" entry.
                    String vendor_str = gson.toJson(vendor);
                    toNewGroupActivity(vendor_str);
                    inputData_String("vendor",vendor_str);

                }else {
                    // Re-enables the team button so the user can change the team and try again.
                    btnTeam.setClickable(true);
                    showInfoWithInt(R.string.show_noid);
                    return;
                }


            } catch (JSONException e) {
                e.printStackTrace();
                showInfoWithInt(R.string.show_noid);
            }
        }
    };
    /**
     * Writes the string into "loc_data" with commit, which saves synchronously before returning.
     */
    private void inputData_String(String key,String data){
        SharedPreferences.Editor editor = getSharedPreferences("loc_data", Activity.MODE_PRIVATE).edit();
        editor.putString(key, data);
        editor.commit();

        getSharedPreferences("loc_data", Activity.MODE_PRIVATE).edit().
                putString(key,data).commit();
    }
    private String outputData_String(String key){

      return   getSharedPreferences("loc_data",Activity.MODE_PRIVATE).getString(key,null);

    }
    private void showInfoWithString(String text) {
        Toast toast = Toast.makeText(getApplicationContext(),
                text, Toast.LENGTH_SHORT);
        toast.show();
    }
    private void showInfoWithInt(int resid) {
        Toast toast = Toast.makeText(getApplicationContext(),
                resid, Toast.LENGTH_SHORT);
        toast.show();
    }
    /**
     * Reads the stored language setting, defaulting to 0 when none was saved.
     */
    private int get_Lang(){
        int lang  =  getSharedPreferences("loc_data", Activity.MODE_PRIVATE)
                .getInt("lang", 0);
        return lang;
    }
    /**
     * Returns null when no token has been stored.
     */
    private String getToken(){
        return  getSharedPreferences("loc_data",Activity.MODE_PRIVATE).getString("token",null);
    }
    private void Actionbar(){

        Button btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Shows a full-screen dialog with the policy page; it can be left only by the finish button,
     * which closes this activity, or by the OK button after the toggle is checked.
     */
    private void Dialog_policy(String url) {
        final Dialog dialog = new Dialog(this,R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_policy);


        WebView pwebview = (WebView)dialog.findViewById(R.id.webview);
        final ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id. myProgressBar);
        pwebview.getSettings().setJavaScriptEnabled(true);
        pwebview.getSettings().setDomStorageEnabled(true);
        pwebview.requestFocus();
        pwebview.setScrollbarFadingEnabled(true);
        pwebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        pwebview.getSettings().setUseWideViewPort(true);
        pwebview.setBackgroundColor(Color.rgb(245,245,245));
        pwebview.getSettings().setLoadWithOverviewMode(true);
        pwebview.setWebChromeClient(new WebChromeClient()  {
            @Override
            public void onProgressChanged(WebView webView , int i){
                // The progress bar hides once loading reaches 100 and reappears with the current
                // value for any lower progress.
                if(i==100){
                    progressBar.setVisibility(View.INVISIBLE);
                }else{
                    if(View.INVISIBLE == progressBar.getVisibility()){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(i);
                }
                super.onProgressChanged(webView,i);
            }
        });
        pwebview.setWebViewClient(new MyWebViewClient());
        pwebview.loadUrl(url);
        final ToggleButton btnChecked = (ToggleButton) dialog.findViewById(R.id.check);
        // The accept flag simply mirrors the toggle's state after each click.
        btnChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(btnChecked.isChecked()){
                    isComfirmPolicy = true;
                }else {
                    isComfirmPolicy = false;
                }
            }
        });
        // Starts unchecked so the flag and toggle agree: OK does nothing until the user ticks it.
        btnChecked.setChecked(false);
        Button button_finish = (Button)dialog.findViewById(R.id.button2);
        Button button_ok = (Button) dialog.findViewById(R.id.button1);
        button_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining the policy finishes the whole activity, not just the dialog.
                finish();
                dialog.cancel();

            }
        });
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isComfirmPolicy){
                    dialog.cancel();
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back is consumed so the dialog cannot be dismissed without choosing a button.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false; // 默认返回 false
                }
            }
        });
        // Touches outside the dialog also do not close it, keeping the two buttons as the only
        // exits.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


    }
    /**
     * Keeps link navigation inside the policy WebView, and additionally hands URLs containing a
     * particular app package string to an external activity.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,String url){
            // Returning true below means the WebView does not load the URL itself, so it is loaded
            // here explicitly.
            view.loadUrl(url);
            if(url.contains("jp.naver.line.android")){
                Intent intent =null;
                try {
                    // The URL is parsed as an intent URI; clearing component and selector and
                    // adding the browsable category restricts it to activities that accept
                    // browsable intents.
                    intent = Intent.parseUri(url,0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }
    private void API_insertVendorShip(final Vendorship vendorship, final String mappingNo, final String password){
        new Thread(new Runnable() {
            @Override
            public void run() {

                Bundle bundle = new Bundle();
                String api_insertvendorship = getText(R.string.api_insertVendorshipWithMappingNo).toString();
                HashMap<String, Object> map = new HashMap<>();
                // The payload carries the membership record, the typed ID as mappingNo, the
                // password and the stored token.
                map.put("vendorship",vendorship);
                // Concatenating with "" turns a null mappingNo into the text "null" rather than a
                // null entry.
                map.put("mappingNo",""+mappingNo);
                map.put("password",password);
                map.put("token",getToken());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);

                try {
                    String responseWeb = HttpUtile.getHtmlByPost(
                            api_insertvendorship, json);
                    // A null body is sent on as the text "null" so the handler always receives a
                    // response string.
                    if(responseWeb != null){
                        bundle.putString("response",responseWeb);
                    }else {
                        bundle.putString("response","null");
                    }

                    Message message = new Message();
                    message.setData(bundle);
                    // Results are handed to mHandler_vendorsship on the main thread; an exception
                    // from the request is logged and no message is sent, so the screen stays as it
                    // is.
                    mHandler_vendorsship.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Read-modify-write of the vendor's member count: fetch the current vendor, add one, post it
     * back.
     */
    private void API_getVendorforCount(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                Bundle bundle = new Bundle();
                String api_getVendor = getText(R.string.api_getVendor).toString();
                HashMap<String, Object> map = new HashMap<>();
                map.put("vendorNo",vendor.getVendorNo());
                String json = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(map);

                try {
                    String responseWeb = HttpUtile.getHtmlByPost(
                            api_getVendor, json);
                    JSONObject jsonObject = new JSONObject(responseWeb);

                    String data = jsonObject.getString("vendor");
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Vendor re_vendor = gson.fromJson(data, Vendor.class);
                    // For example, a server value of 12 members becomes 13 in the update that
                    // follows.
                    re_vendor.setMember(re_vendor.getMember()+1);

                    // The update runs on yet another thread; nothing waits for it or reports its
                    // result.
                    API_upDateVenfor(re_vendor);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private void API_upDateVenfor(final Vendor v){
        new Thread(new Runnable() {
            @Override
            public void run() {

                String api_updateVendor = getText(R.string.api_updateVendor).toString();
                HashMap<String, Object> map = new HashMap<>();

                map.put("vendor",v);
                String json = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(map);

                try {
                    // The response is not inspected; only exceptions are logged.
                    String responseWeb = HttpUtile.getHtmlByPost(
                            api_updateVendor, json);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly instead of using the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Passes the vendor JSON under "data", the same key init reads, then finishes so this screen
     * is not kept on the back stack.
     */
    public void toNewGroupActivity(String vendor){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data",vendor);
        intent.putExtras(bundle);
        intent.setClass(GroupLoginActivity.this, GroupMainActivity.class);
        startActivity(intent);
        GroupLoginActivity.this.finish();
    }
    /**
     * True only for the exact tags "zh-CN" and "zh-TW" from getLanguageEnv; a plain "zh" or any
     * other language gives false.
     */
    private boolean isLunarSetting() {
        final String s = getLanguageEnv();

        return s == null ? false : s.trim().equals("zh-CN")
                || s.trim().equals("zh-TW");
    }
    /**
     * Returns the bare language code, except that Chinese and Portuguese get a region suffix for
     * two known countries each. The country is lowercased first, so a zh_TW locale yields "zh-TW",
     * zh_HK yields "zh" and en_US yields "en".
     */
    private String getLanguageEnv() {
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "zh-CN";
            } else if ("tw".equals(country)) {
                language = "zh-TW";
            }
        } else if ("pt".equals(language)) {
            if ("br".equals(country)) {
                language = "pt-BR";
            } else if ("pt".equals(country)) {
                language = "pt-PT";
            }
        }
        return language;
    }
    /**
     * Fetches the code mapping with category 10 for this vendor and uses one of its descriptions
     * as the team button's text.
     */
    private void API_GetTeamBtnLabel(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String api_codemappingList = getText(R.string.api_codemappingList).toString();
                HashMap<String,Object> map = new HashMap<>();
                map.put("category",10);
                map.put("code",vendor.getVendorNo());
                String json = gson.toJson(map);
                Bundle bundle = new Bundle();
                try {
                    String responseWeb = HttpUtile.getHtmlByPost(api_codemappingList,json);
                    JSONObject jsonObject = new JSONObject(responseWeb);
                    String dataList = jsonObject.getString("codeMapping");
                    // A literal "null" mapping leaves the button text unchanged.
                    if(dataList.equalsIgnoreCase("null"))return;
                    final CodeMapping codemapping = gson.fromJson(dataList,CodeMapping.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Description1 is used for the zh-CN and zh-TW locales and
                            // description2 for all others; whichever arrives overwrites any team
                            // name already shown on the button.
                            if (isLunarSetting())
                                btnTeam.setText(codemapping.getDescription1());
                            else
                                btnTeam.setText(codemapping.getDescription2());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
