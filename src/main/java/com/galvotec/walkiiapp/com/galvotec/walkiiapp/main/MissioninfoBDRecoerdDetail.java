/*
 * Shows the per-record details of one mission. onCreate inflates the layout, findview binds the
 * views, and init parses the two mission objects passed in the intent, shows the total calories,
 * and asks MissioninfoDetailDataService for the detail list. The service replies through mHandler,
 * which parses the JSON array into MissionInfoDetail objects and attaches an infoList adapter. The
 * adapter renders each row according to the parent mission's type: 86 and 72 are treated as pose
 * missions, and any other type as a distance mission. The adapter reads myMissionInfo, so init
 * must have run before any rows are drawn.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDetailDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MissioninfoBDRecoerdDetail extends AppCompatActivity {
    private TextView text, tvindex1;
    private ListView lv;
    private Dialog dialog;
    private TextView tvData;
    private MyMissionInfo myMissionInfo;
    /**
     * Replaced by a new list on each successful reply; the adapter keeps a reference to whichever
     * list it was given.
     */
    private ArrayList missiondetiallist = new ArrayList<MissionInfoDetail>();
    private MissionInfo missionInfo;

    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_detail_page);
        getSupportActionBar().hide();
        // findview must come before init, because setData and the handler write into the views
        // bound there.
        findview();
        init();

    }


    private void init() {

        Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        // "data" holds the MyMissionInfo JSON and "data2" the MissionInfo JSON; both are decoded
        // with the date format set on the gson field.
        String MyMissionStr = b.getString("data");
        String missionInfoStr = b.getString("data2");

        myMissionInfo = gson.fromJson(MyMissionStr, MyMissionInfo.class);
        missionInfo = gson.fromJson(missionInfoStr, MissionInfo.class);

        setData(missionInfo);

        MissioninfoDetailDataService mis = new MissioninfoDetailDataService();
        // The request is keyed by this mission's number and the logged-in account's serial number,
        // and its reply is delivered to mHandler.
        mis.API_GetMissionInfoDetailListWithHandler(myMissionInfo.getMissionNo(), getHost().getSerialNo(), this, mHandler);
    }

    private void findview() {
        text = (TextView) findViewById(R.id.text);
        lv = (ListView) findViewById(R.id.listView);
        tvData = (TextView) findViewById(R.id.data);
        tvindex1 = (TextView) findViewById(R.id.index_1);

        Button back = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.label_mission_record);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    //現在使用者
    private Account getHost() {
        // The current account is stored as JSON under "account" in the "loc_data" preferences; if
        // the key is missing, null is passed to Gson, which returns null.
        SharedPreferences pref = getSharedPreferences("loc_data", MODE_PRIVATE);
        String accountStr = pref.getString("account", null);
        Gson gson = new Gson();
        Account host = gson.fromJson(accountStr, Account.class);
        return host;
    }

    private void setData(MissionInfo missionInfo) {
        // The calorie value is appended as-is with a unit suffix, so no rounding happens here.
        tvData.setText(missionInfo.getCalories() + " kcal");

        tvindex1.setText(R.string.label_sum);
    }


    /**
     * A Handler built without a Looper binds to the creating thread's looper; because this field
     * is set while the activity is constructed, replies are handled on the UI thread, where
     * touching views is allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String response = data.getString("response");

            // The service sends the literal text "null" when there are no records; the list view
            // is left untouched in that case.
            if (response.equalsIgnoreCase("null")) {
                text.setText(R.string.label_no_data);
            } else {
                try {
                    // A fresh list means a second reply replaces the rows rather than appending to
                    // them.
                    missiondetiallist = new ArrayList<MissionInfoDetail>();

                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();

                    List<MissionInfoDetail> thisList = null;

                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds MissionInfoDetail objects instead of generic maps.
                    Type listType = new TypeToken<List<MissionInfoDetail>>() {
                    }.getType();
                    thisList = gson.fromJson(response, listType);

                    // An empty response string makes Gson return null, so this loop throws and the
                    // catch below shows the no-data label.
                    for (MissionInfoDetail missionInfoDetail : thisList) {
                        missiondetiallist.add(missionInfoDetail);
                    }

                    if (missiondetiallist.size() == 0) {
                        text.setText(R.string.label_no_data);
                    } else {
                        // A single space blanks the label while rows are shown.
                        text.setText(" ");
                    }

                    infoList infoList = new infoList();
                    infoList.setGroup(missiondetiallist);
                    lv.setAdapter(infoList);


                } catch (Exception e) {
                    // Any parse or rendering-setup failure removes the adapter and falls back to
                    // the no-data label.
                    System.out.println(e.getMessage());
                    lv.setAdapter(null);
                    text.setText(R.string.label_no_data);
                }
            }

        }
    };


    /**
     * Maps pose codes 0 to 5 to their labels; any other code yields a single space, so the row
     * still gets a non-empty string.
     */
    private String getPoseName(int posetype) {

        String poseName = " ";
        switch (posetype) {
            case 0:
                poseName = "深蹲";
                break;
            case 1:
                poseName = "滑式跳耀";
                break;
            case 2:
                poseName = "斜腹側展";
                break;
            case 3:
                poseName = "拳擊";
                break;
            case 4:
                poseName = "開合跳";
                break;
            case 5:
                poseName = "波比跳";
                break;
        }

        return poseName;
    }


    //missionInfoDetails
    class infoList extends BaseAdapter {
        private ArrayList<MissionInfoDetail> list;

        /**
         * Stores the caller's list by reference; it must be set before the adapter is attached,
         * because getCount dereferences it.
         */
        public void setGroup(ArrayList group) {
            list = group;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            infoList.ViewHolder holder = null;
            // Rows are inflated only when no recycled view is offered; otherwise the cached holder
            // is reused, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_missioninfobddetail, parent, false);
                holder = new infoList.ViewHolder();
                holder.tvkcal = (TextView) convertView.findViewById(R.id.tv_kcal);
                holder.tvdist = (TextView) convertView.findViewById(R.id.tv_dist);
                holder.tvdur = (TextView) convertView.findViewById(R.id.tv_dur);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.unit_data1 = (TextView) convertView.findViewById(R.id.unit_data1);
                holder.unit_data2 = (TextView) convertView.findViewById(R.id.unit_data2);
                holder.unit_data3 = (TextView) convertView.findViewById(R.id.unit_data3);
                convertView.setTag(holder);
            } else {

                holder = (infoList.ViewHolder) convertView.getTag();
            }

            MissionInfoDetail newMissionInfoDetail = list.get(position);
            float distance = newMissionInfoDetail.getDistance();
            UnitTrans unitTrans = new UnitTrans();
            // for pose missions the distance field carries the pose type
            int dis = (int) distance;
            // Distance is truncated to whole metres before conversion, so 1534.8 m becomes 1534
            // before UnitTrans turns it into kilometres.
            float km = unitTrans.MeterToKm(dis);
            int dur = newMissionInfoDetail.getDuration();
            int min = dur / 60;

            float kcal = newMissionInfoDetail.getCalories();

            // Type 86: first column is the pose name (a distance of 4.0 gives code 4), the middle
            // column is kcal, and the raw duration is shown as a repetition count.
            if (myMissionInfo.getType() == 86) {

                holder.tvkcal.setText("" + getPoseName(dis));
                holder.tvdist.setText("" + kcal);
                holder.tvdur.setText(newMissionInfoDetail.getDuration() + " ");

                holder.unit_data1.setText("item");
                holder.unit_data2.setText("kcal");
                holder.unit_data3.setText("times");
            }else if(myMissionInfo.getType() == 72){
                holder.tvkcal.setText("" + getPoseName(dis));
                holder.tvdist.setText("" + kcal);
                holder.tvdur.setText(GMTTransfer.stringForTime(newMissionInfoDetail.getDuration()));

                holder.unit_data1.setText("item");
                holder.unit_data2.setText("kcal");
                holder.unit_data3.setText("duration");
            }else {

                holder.unit_data1.setText("kcal");
                holder.unit_data2.setText("km");
                holder.unit_data3.setText("duration");

                holder.tvkcal.setText("" + (int) kcal);
                holder.tvdist.setText("" + km);
                holder.tvdur.setText(GMTTransfer.stringForTime(newMissionInfoDetail.getDuration()));
            }

            GMTTransfer gmTtransfer = new GMTTransfer();
            // Each row's date comes from the record's finish time, formatted by GMTTransfer.
            holder.date.setText(gmTtransfer.showDatewithyyyymmdd(newMissionInfoDetail.getFinishTime()));


            return convertView;
        }


        /**
         * Caches the seven TextViews of one row layout; the instance is attached to the row view
         * as its tag.
         */
        private class ViewHolder {

            public TextView tvkcal;

            public TextView tvdist;

            public TextView tvdur;

            public TextView date;

            public TextView unit_data1;
            public TextView unit_data2;
            public TextView unit_data3;
        }
    }
}
