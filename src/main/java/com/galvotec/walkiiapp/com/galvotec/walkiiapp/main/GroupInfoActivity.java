/*
 * Shows one group's detail screen, built from the group JSON passed in the launching intent's
 * "data" extra, which is parsed into a Vendor that fills the title bar and three fragment tabs. A
 * worker thread asks the server how the signed-in account relates to the group, and vendor_handler
 * takes the reply on the main thread to either enable the join button or hide it and keep the
 * parsed Vendorship. Joining posts a new Vendorship, then re-reads the group, moves its member
 * count by one and posts it back. After a join or an update, the relation is queried again so the
 * button reflects the server.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;
import com.galvotec.walkiiapp.com.runii.walkii.bean.VendorshipId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class GroupInfoActivity extends AppCompatActivity {
    private FragmentTabHost fragmentTabHost;
    public  Vendor vendor;
    public Vendorship vendorship = null;
    private Button btnJoin;
    /**
     * Every Gson in this class uses this same date pattern, so dates read from the server are
     * written back in the same form.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupinfo_activity);
        getSupportActionBar().hide();
        // findview must come first, because init adds tabs to fragmentTabHost and the relation
        // reply later touches btnJoin.
        findview();
        init();

    }
    private void init() {
        // This read sits outside the try, so a missing extra is not caught here.
        String jsondata = getIntent().getExtras().getString("data");
        try {
            // If parsing or any step below throws, the catch skips everything after that step, so
            // no tabs are added.
            vendor = gson.fromJson(jsondata, Vendor.class);
            Actionbar(vendor.getName());
            // The relation request runs on its own thread, so the tabs below are added before the
            // reply arrives.
            API_getRelation(vendor.getVendorNo());
            fragmentTabHost.addTab(
                    fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_status).toString()), GroupWeb2Page.class, null);

            fragmentTabHost.addTab(
                    fragmentTabHost.newTabSpec("tab3").setIndicator(getText(R.string.tab_about).toString()), GroupAboutGroupPage.class, null);

            fragmentTabHost.addTab(
                    fragmentTabHost.newTabSpec("tab4").setIndicator(getText(R.string.tab_record).toString()), GroupMedalPage.class, null);
            // Colours the titles once for the starting tab, since the change listener only fires
            // on later switches.
            updateTab(fragmentTabHost);
            fragmentTabHost.setOnTabChangedListener(listener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void findview() {
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup has to run before any addTab; fragments for the tabs are placed in
        // R.id.realtabcontent.
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        btnJoin = (Button) findViewById(R.id.btn);
        btnJoin.setText(R.string.btn_join);
    }

    private void Actionbar(String title){
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView textTitle = (TextView) findViewById(R.id.tv_title);
        textTitle.setText(title);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Reads the "systime" preference as a JSON object and parses its "date" field. It returns null
     * when the preference is absent, the JSON is malformed, or the text does not match the
     * pattern, because every such failure is caught.
     */
    public Date getSysTime(){
        SharedPreferences preferences = getSharedPreferences("loc_data",MODE_PRIVATE);
        String mjson = preferences.getString("systime", null);
        Date time = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            JSONObject object = new JSONObject(mjson);
            String token = object.getString("date");
            time = dateFormat.parse(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }
    /**
     * Returns null when no token has been stored.
     */
    public String getToken(){
        SharedPreferences preferences = getSharedPreferences("loc_data",MODE_PRIVATE);
        String token = preferences.getString("token", null);
        return token;
    }

    /**
     * The freshly built Account is replaced by whatever getLocAccount loads for this context.
     */
    public Account getHost() {
        Account account = new Account();
        account = account.getLocAccount(this);
        return account;
    }

    /**
     * Posts {"vendorNo", "accountSerialNo"} and forwards the raw "vendorship" field as a string.
     * With org.json, a JSON null there comes back as the text "null", which the handler tests for.
     */
    public void API_getRelation(final int vendornNo){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String api = getText(R.string.api_getVendorshipbySerialNo).toString();
                HashMap<String, Object> map = new HashMap<>();
                map.put("vendorNo",vendornNo);
                // getHost reads the stored account on this worker thread, each time the request
                // runs.
                map.put("accountSerialNo",getHost().getSerialNo());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);
                try {
                    String reslut = HttpUtile.getHtmlByPost(api,json);
                    JSONObject object = new JSONObject(reslut);
                    String vendorship = object.getString("vendorship");
                    if (reslut != null){
                        data.putString("response",vendorship);
                        Message message = new Message();
                        message.setData(data);
                        // The handler was created while the activity was constructed on the main
                        // thread, so handleMessage runs there and may change views.
                        vendor_handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private Handler vendor_handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String api = msg.getData().getString("response");
            // "null" means the account has not joined this group yet
            if (api.equalsIgnoreCase("null")){
                // The click listener is attached again each time a "null" reply arrives, replacing
                // the earlier one.
                btnJoin.setEnabled(true);
                btnJoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling at once stops a second tap from posting a second insert before
                        // the server answers.
                        btnJoin.setEnabled(false);
                        API_insert(vendor.getVendorNo());
                    }
                });

            }else {
                // INVISIBLE keeps the button's layout space, so the rest of the screen does not
                // shift.
                btnJoin.setVisibility(View.INVISIBLE);
                try {
                    // A parse failure is ignored, leaving vendorship at its previous value, which
                    // starts as null.
                    Vendorship v = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                            .fromJson(api, Vendorship.class);
                    vendorship = v;
                }catch (Exception e){

                }

            }
        }
    };
    /**
     * Builds a Vendorship for this account and group with all stats and groupNo at 0 and status 1,
     * and posts it under the key "vendorship".
     */
    private void API_insert(final int vendornNo){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String api = getText(R.string.api_insertVendorship).toString();
                HashMap<String, Object> map = new HashMap<>();
                Vendorship vendorship = new Vendorship();
                VendorshipId id = new VendorshipId();
                id.setAccountSerialNo(getHost().getSerialNo());
                id.setVendorNo(vendornNo);
                vendorship.setId(id);
                vendorship.setCalories(0);
                vendorship.setDistance(0);
                vendorship.setDuration(0);
                vendorship.setExp(0);
                vendorship.setGroupNo(0);
                vendorship.setStatus(1);
                map.put("vendorship",vendorship);
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);
                try {
                    String reslut = HttpUtile.getHtmlByPost(api,json);
                    // After the insert, the relation is queried again and the member count is
                    // raised. If the post throws, only the relation query runs, so the button can
                    // come back enabled.
                    API_getRelation(vendor.getVendorNo());
                    API_getVendorforCount(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    API_getRelation(vendor.getVendorNo());
                }
            }
        }).start();
    }
    /**
     * Re-reads the group from the server and adjusts its member count by one: true adds one, so 5
     * becomes 6, and false subtracts one. Using the server copy rather than the local vendor means
     * the change builds on the latest stored count.
     */
    private void API_getVendorforCount(final boolean count){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                String api = getText(R.string.api_getVendor).toString();
                HashMap<String, Object> map = new HashMap<>();
                map.put("vendorNo",vendor.getVendorNo());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);
                try {
                    String reslut = HttpUtile.getHtmlByPost(api,json);
                    JSONObject object = new JSONObject(reslut);
                    String vendorship = object.getString("vendor");
                    Gson gsons = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Vendor ve = gsons.fromJson(vendorship, Vendor.class);
                    if (count){
                        ve.setMember(ve.getMember()+1);
                    }else {
                        ve.setMember(ve.getMember()-1);
                    }
                    // The update is posted from yet another thread, so this thread ends without
                    // waiting for it.
                    API_upDateVenfor(ve);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Posts the whole Vendor under the key "vendor", then refreshes the relation so the join
     * button matches the result.
     */
    private void API_upDateVenfor(final Vendor ve){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String api = getText(R.string.api_updateVendor).toString();
                HashMap<String, Object> map = new HashMap<>();
                map.put("vendor",ve);
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String json = gson.toJson(map);
                try {
                    String reslut = HttpUtile.getHtmlByPost(api,json);
                    API_getRelation(vendor.getVendorNo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    private FragmentTabHost.OnTabChangeListener listener = new FragmentTabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String s) {
            // Selects the chosen tab by tag, and updateTab then recolours every title to match.
            fragmentTabHost.setCurrentTabByTag(s);
            updateTab(fragmentTabHost);
        }
    };
    /**
     * Sets each tab title to size 14. The current tab is plain white and the others are white at
     * alpha 100 out of 255, about 39 percent opacity.
     */
    private void updateTab(TabHost tab) {

        for (int i = 0; i < tab.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tab.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(14);
                if (tab.getCurrentTab() == i) {
                    tv.setTextColor(Color.WHITE);
                } else {
                    tv.setTextColor(Color.argb(100, 255, 255, 255));
                }
            }
        }
    /**
     * Returns the stored "lang" value, or 0 when none is saved.
     */
    public int get_Lang(){
        SharedPreferences p =  getSharedPreferences("loc_data",MODE_PRIVATE);
        return p.getInt("lang",0);
    }
}
