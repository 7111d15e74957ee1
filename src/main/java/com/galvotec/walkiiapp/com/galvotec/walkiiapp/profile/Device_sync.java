/*
 * Shows whether the signed-in account is bound to Garmin Connect and lists the step records synced
 * from it. onCreate binds the views, loads the account, obtains the GarminConnectViewModel and
 * registers its observers. onResume then asks the view model for authorized data each time the
 * screen returns. The ConfirmAthorized observer switches the screen between a bound state, where
 * the button offers a rebind and the data list is fetched, and an unbound state, where the button
 * starts authorization. Authorization posts the account serial number on a worker thread, reads
 * the returned url and opens it in a browser. Whichever observer fired last leaves its list in
 * garminInfoList, which the history dialog shows.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.GarminConnectViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GarminConnect;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.ParamaterHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class Device_sync extends BaseActivity {

    private Button btn;
    private RelativeLayout login;
    private TextView garmindata, sync_status;
    private TextView date;
    private TextView unit;
    private Account account;
    private Button btnDataList;
    /**
     * Shared by two observers, so the last list delivered wins; it starts empty, so the history
     * dialog shows no rows before any data arrives.
     */
    private List<GarminConnect> garminInfoList = new ArrayList<>();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private GarminConnectViewModel garminConnectViewModel;
    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Relies on onCreate having set account and garminConnectViewModel; the Android lifecycle
        // always runs onCreate before the first onResume.
        garminConnectViewModel.fetchGarminAuthorizedData(account.getSerialNo(), tokenHandler.getToke(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_sync);

        findview();
        account = UserDataHandler.getAccountData(this);

        garminConnectViewModel = new ViewModelProvider(this).get(GarminConnectViewModel.class);
        observeViewModel();
    }

    private void observeViewModel() {
        // 監聽garminInfoList data.
        garminConnectViewModel.gethGarminAuthorizedData().observe(this, garminInfoList->{
            // An empty authorized list is ignored and the previous value is kept; the lambda
            // parameter shadows the field, so the assignment needs this.
            if (!garminInfoList.isEmpty()) {
                this.garminInfoList = garminInfoList;
            }

        });

        // 監聽ConfirmAthorized data.
        garminConnectViewModel.ConfirmAthorized().observe(this, ConfirmAthorized->{
            // Saves the flag before touching the views, for both true and false; the if below
            // unboxes the value, so it must be non-null.
            ParamaterHandler.saveGarminCheck(ConfirmAthorized,this);
            if (ConfirmAthorized) {
                login.setVisibility(View.VISIBLE);
                sync_status.setText(R.string.btn_binding_completed);
                btn.setClickable(true);
                btn.setText(R.string.btn_rebind);
                // The click listener is replaced on every emission, so the button always acts on
                // the latest binding state.
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        DialogUnsyncGarmin();

                    }
                });
                // The record list is fetched only once binding is confirmed, so an unbound account
                // never requests it.
                garminConnectViewModel.fetchGarminDataList(account.getSerialNo(), tokenHandler.getToke(this));
            } else {
                // The unbound state hides the value, unit and date views, and the button starts a
                // fresh authorization.
                sync_status.setText(R.string.btn_garmin_nobind);
                unit.setVisibility(View.INVISIBLE);
                date.setVisibility(View.INVISIBLE);
                garmindata.setVisibility(View.INVISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        API_goGarmin();
                    }
                });
            }
        });

        // 監聽Err 訊息.
        garminConnectViewModel.getErr().observe(this, errMessage -> {
            // An error leaves the same unbound screen as a false confirmation, but it does not
            // call saveGarminCheck.
            sync_status.setText(R.string.btn_garmin_nobind);
            unit.setVisibility(View.INVISIBLE);
            date.setVisibility(View.INVISIBLE);
            garmindata.setVisibility(View.INVISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    API_goGarmin();
                }
            });
        });

        // 監聽garminInfoList data.
        garminConnectViewModel.getGarminConnectDataList().observe(this, garminInfoList->{
            // A null list leaves the field unchanged; an empty list replaces it but does not hide
            // a button that was already shown.
            if (garminInfoList != null) {
                this.garminInfoList = garminInfoList;
                if (garminInfoList.size() > 0) {
                    btnDataList.setVisibility(View.VISIBLE);
                }
            }
            btnDataList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Dialog_history();
                }
            });
        });

    }

    /**
     * Builds a full-screen list dialog from the current garminInfoList; the adapter keeps that
     * reference, so reassigning the field later does not change an open dialog.
     */
    public void Dialog_history() {
        final Dialog dialog = new Dialog(this, R.style.FullScreenDialog);
        dialog.setContentView(R.layout.missioninfo_bmi_page);
        Button btn_back = (Button) dialog.findViewById(R.id.btn_back);
        TextView tv_title = (TextView) dialog.findViewById(R.id.my_record);
        tv_title.setText(R.string.label_my_record);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        baseAdapter baseAdapter = new baseAdapter();
        baseAdapter.setGroup(garminInfoList);
        listView.setAdapter(baseAdapter);
        dialog.show();
    }

    /**
     * The HTTP call blocks, so it runs on a new thread with the body {"accountSerialNo": serial};
     * any failure, such as a network error or a response without a url key, is only printed and
     * the screen stays as it was.
     */
    private void API_goGarmin() {
        new Thread(new Runnable(){
            @Override
            public void run(){
                //Handle any API requests here.
                Map<String, Object> params = new HashMap<>();
                params.put("accountSerialNo", account.getSerialNo());

                Gson gson = new Gson();
                String param = gson.toJson(params);

                Bundle bundle = new Bundle();
                try {
                    String response = HttpUtile.getHtmlByPost("/garminConnect/getGCAuthUrl.do", param);
                    String url = new JSONObject(response).getString("url");
                    // Runs inside the try, so an exception thrown while opening the URL is caught
                    // and printed like a request failure.
                    to_web(url);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
        ).start();
    }

    /**
     * Hands the URL to whichever installed app handles ACTION_VIEW, normally a browser.
     */
    public void to_web(String url) {
        Uri uri = Uri.parse(url);
        Intent web = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(web);
    }

    /**
     * getCount reads list directly, so setGroup must be called before the adapter is attached to a
     * ListView; getItem and getItemId both return the position.
     */
    class baseAdapter extends BaseAdapter {

        private List<GarminConnect> list;

        public void setGroup(List<GarminConnect> list) {
            this.list = list;
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            ViewHolder holder = null;
            if (arg1 == null) {
                // Inflating with attachToRoot false lets the ListView attach the row itself.
                arg1 = getLayoutInflater().inflate(R.layout.list_bodyinfo_cell, arg2, false);
                holder = new ViewHolder();
                holder.data1 = (TextView) arg1.findViewById(R.id.data1);
                holder.data2 = (TextView) arg1.findViewById(R.id.data2);
                holder.data1_unit = (TextView) arg1.findViewById(R.id.data1_unit);
                holder.data2_unit = (TextView) arg1.findViewById(R.id.data2_unit);
                holder.date = (TextView) arg1.findViewById(R.id.date);
                arg1.setTag(holder);
            } else holder = (ViewHolder) arg1.getTag();

            GarminConnect g = list.get(arg0);
            // Shows the duration value as a whole number under a fixed "steps" label.
            holder.data1.setText(Integer.toString(g.getDuration().intValue()));
            holder.data1_unit.setText("steps");
            // Each record has only one value, so the second column of the shared cell layout is
            // hidden.
            holder.data2.setVisibility(View.INVISIBLE);
            holder.data2_unit.setVisibility(View.INVISIBLE);

            // The record's times value is turned into a Date by GMTTransfer and then formatted as
            // year/month/day.
            holder.date.setText(showDatewithyyyymmdd(new GMTTransfer().setDateFromGMTdate(g.getId().getTimes())));

            return arg1;
        }

        private class ViewHolder {
            public TextView data1, data1_unit;
            public TextView data2, data2_unit;
            public TextView date;
        }
    }

    /**
     * Besides binding views, this applies the bundled font to the value text and hides the data
     * views and the history button until an observer decides what to show.
     */
    private void findview() {
        login = (RelativeLayout) findViewById(R.id.login);
        garmindata = (TextView) findViewById(R.id.garmindata);
        sync_status = (TextView) findViewById(R.id.sync_status);
        date = (TextView) findViewById(R.id.date);
        unit = (TextView) findViewById(R.id.unit);
        btnDataList = (Button) findViewById(R.id.btnDataList);
        Typeface Type = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        garmindata.setTypeface(Type);
        btnDataList.setVisibility(View.INVISIBLE);
        date.setVisibility(View.INVISIBLE);
        garmindata.setVisibility(View.INVISIBLE);
        unit.setVisibility(View.INVISIBLE);

        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Device_sync.this.finish();
            }
        });
        btn = (Button) findViewById(R.id.btn);

    }


    /**
     * Builds MM/dd using the default time zone; month 1, day 3 becomes "01/03". Calendar.MONTH is
     * zero-based, hence the +1.
     */
    public String showDatewithmmdd(Date date) {
        String Date = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH) + 1;
        int y = calendar.get(Calendar.YEAR);

        if (m < 10) Date = "0" + m + "/";
        else Date = m + "/";

        if (d < 10) Date += "0" + d;
        else Date += d;

        return Date;
    }

    /**
     * Confirmation dialog for rebinding: button1 just closes it, while button2 starts
     * authorization again and then closes it.
     */
    private void DialogUnsyncGarmin() {
        final Dialog dialog = new Dialog(Device_sync.this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button button1 = (Button) dialog.findViewById(R.id.button1);
        Button button2 = (Button) dialog.findViewById(R.id.button2);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(R.string.btn_try_rebind);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button1.setText(R.string.btn_cancel);
        button2.setText(R.string.btn_rebind);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                API_goGarmin();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Pads month and day to two digits after the year; for month 7 and day 5 the result is the
     * year followed by "/07/05".
     */
    public String showDatewithyyyymmdd(Date date) {
        String Date = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH) + 1;
        int y = calendar.get(Calendar.YEAR);

        if (m < 10) Date = y + "/0" + m;
        else Date = y + "/" + m;

        if (d < 10) Date += "/0" + d;
        else Date += "/" + d;

        return Date;
    }
}
