/*
 * Activity that shows one mission's summary total and a list of its detail records. It reads two
 * JSON extras, fills the summary from the second, then asks MissioninfoDetailDataService for the
 * detail list and hands it mHandler for the reply. The handler parses the reply into
 * missiondetiallist and attaches the adapter and click listener; tapping a row opens
 * MissionRecordDetailActivity with that record's finish time. In both the summary and the rows,
 * the remainder of the mission type modulo 14 picks which metric and unit are shown.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Date;
import java.util.List;

public class MissioninfoMissionInfoDetailPage extends AppCompatActivity {
    private MyMissionInfo myMissionInfo;
    private MissionInfo missionInfo;
    private TextView tvData, tvindex1;
    /**
     * Replaced wholesale on each reply; the adapter and the click listener share this one list, so
     * a row position indexes the same record in both.
     */
    private ArrayList missiondetiallist = new ArrayList();
    private Dialog dialog;
    private ListView lv;
    private TextView text;
    /**
     * Parses the incoming extras and serializes the Date handed to the record screen, always with
     * this date pattern.
     */
    Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_detail_page);
        getSupportActionBar().hide();
        // Views must be looked up first, since init calls setData, which writes into tvData and
        // tvindex1.
        findview();
        init();
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        // "data" carries a MyMissionInfo as JSON and "data2" a MissionInfo; the first supplies the
        // type and mission number, the second the summary values.
        String data = bundle.getString("data");
        String data2 = bundle.getString("data2");

        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        missionInfo = gson.fromJson(data2, MissionInfo.class);
        setData(missionInfo);
        // The detail list is keyed by mission number and the stored account's serial number; the
        // result arrives later on mHandler, not as a return value.
        new MissioninfoDetailDataService().API_GetMissionInfoDetailListWithHandler(myMissionInfo.getMissionNo(), getHost().getSerialNo(), this, mHandler);
    }

    private void findview() {
        text = findViewById(R.id.text);
        lv = findViewById(R.id.listView);
        tvData = findViewById(R.id.data);
        tvindex1=findViewById(R.id.index_1);
        Button btBack=findViewById(R.id.btn_back);
        TextView header =  findViewById(R.id.tv_title);
        header.setText(R.string.label_mission_record);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private String getToken() {
        // Returns null when no token has been stored in the "loc_data" preferences.
        return getSharedPreferences("loc_data", MODE_PRIVATE).getString("token", null);
    }

    private Account getHost() {
        // The account is kept as JSON under "account" in the same preferences file that holds the
        // token.
        String res = getSharedPreferences("loc_data", MODE_PRIVATE).getString("account", null);
        Gson gson = new Gson();
        return gson.fromJson(res, Account.class);
    }

    /* ListView listener */
    private ListView.OnItemClickListener listener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter was given this same list, so the clicked position maps straight to its
            // record.
            toDetail((MissionInfoDetail) missiondetiallist.get(position));
        }
    };

    /* ListView Adapter */
    class infoList extends BaseAdapter {

        private ArrayList<MissionInfoDetail> list;
        /**
         * Keeps the caller's list reference rather than a copy, so the adapter sees the activity's
         * list.
         */
        public void setGroup(ArrayList a) {
            list = a;
        }

        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position, not the record; the click listener fetches the record from
         * missiondetiallist itself.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Inflates a row only when there is no recycled view, caching its three TextViews in
            // the tag so later binds skip the lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_missioninfodetail, parent, false);
                vh = new ViewHolder();

                vh.cont = convertView.findViewById(R.id.data);
                vh.date = convertView.findViewById(R.id.date);
                vh.unit = convertView.findViewById(R.id.unit);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            MissionInfoDetail item2 = list.get(position);
            String unit = "";

            // The distance is truncated to whole meters before conversion, so 1234.7 becomes 1234.
            int dis = (int)item2.getDistance().floatValue();
            float disKm=new UnitTrans().MeterToKm( dis);

            // Remainders 1, 4 and 7 show distance in km, 2, 5 and 8 calories in kcal, and 3, 6 and
            // 9 the duration with the step label; type 15 gives remainder 1, so km. Other
            // remainders set no value and leave the unit empty.
            switch (myMissionInfo.getType().intValue() % 14) {
                case 1:
                    vh.cont.setText(""+disKm);
                    unit = "km";
                    break;
                case 2:
                    vh.cont.setText(""+item2.getCalories());
                    unit = "kcal";
                    break;
                case 3:
                    vh.cont.setText(""+item2.getDuration());
                    unit = "" + getText(R.string.index_step);
                    break;
                case 4:
                    vh.cont.setText(""+disKm);
                    unit = "km";
                    break;
                case 5:
                    vh.cont.setText(""+item2.getCalories());
                    unit = "kcal";
                    break;
                case 6:
                    vh.cont.setText(""+item2.getDuration());
                    unit = "" + getText(R.string.index_step);
                    break;
                case 7:
                    vh.cont.setText(""+disKm);
                    unit = "km";
                    break;
                case 8:
                    vh.cont.setText(""+item2.getCalories());
                    unit = "kcal";
                    break;
                case 9:
                    vh.cont.setText(""+item2.getDuration());
                    unit = "" + getText(R.string.index_step);
                    break;
            }
            // A non-zero source marks a manual entry, whose label replaces the unit chosen above.
            if(item2.getSource().intValue()!=0)
                vh.unit.setText(R.string.index_manual);
                else
                vh.unit.setText(unit);
            vh.date.setText(new GMTTransfer().showDatewithyyyymmdd(item2.getFinishTime()) );
            return convertView;
        }

        private class ViewHolder {
            public TextView cont, date, unit;
        }
    }

    private void toDetail(MissionInfoDetail mi) {
        GMTTransfer gtT = new GMTTransfer();
        // The finish time is turned into a Date and sent as JSON in the "date" extra, formatted by
        // the date pattern of the gson field.
        Date date = gtT.setDateFromGMTdate(mi.getFinishTime());

        Log.d("DDW", "ee="+gson.toJson(date));
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("date", gson.toJson(date));
        intent.putExtras(bundle);
        intent.setClass(this, MissionRecordDetailActivity.class);

        startActivity(intent);

    }

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle res = msg.getData();
            String message = res.getString("response");

            // The service signals an empty result with the literal text "null", checked
            // case-insensitively.
            if (message.equalsIgnoreCase("null")) {
                text.setText(R.string.label_no_data);
            } else {
                try {
                    // A fresh list is built so the new adapter and the click listener both read
                    // this reply's records.
                    missiondetiallist = new ArrayList();
                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
                    Gson gsonc = gsonb.create();
                    Type listType = new TypeToken<List<MissionInfoDetail>>() {
                    }.getType();
                    List<MissionInfoDetail> value = gsonc.fromJson(message, listType);
                    int i=0;
                    for (MissionInfoDetail item : value) {
                        missiondetiallist.add(item);
                        i++;   }
                    // i counts the parsed records; zero shows the no-data label, otherwise a
                    // single space blanks the label.
                    if(i==0)
                        text.setText(R.string.label_no_data);
                    else text.setText(" ");
                   infoList ilist = new infoList();
                    ilist.setGroup(missiondetiallist);
                    lv.setAdapter(ilist);
                    lv.setOnItemClickListener(listener);
                } catch (Exception e) {
                    // On a parse failure only the message is printed; the adapter and listener are
                    // not set for this reply.
                    System.out.println(e.getMessage());
                }
            }

        }
    };

    private void setData(MissionInfo item2) {
        UnitTrans ut = new UnitTrans();

        // This km text is a default that any case from 1 to 9 overwrites; only remainders without
        // a case keep it.
        tvData.setText( ut.MeterToKm(item2.getDistance().intValue()) + " km");
        switch (myMissionInfo.getType().intValue() % 14) {
            case 1:
                // Unlike the row list, remainder 1 converts with MeterToKm2 and 7 with MeterToKm,
                // while 4, 5 and 6 show the stage count rather than a distance, calorie or step
                // total.
                tvData.setText("" + ut.MeterToKm2(item2.getDistance().intValue()));
                tvindex1.setText(R.string.label_sum);
                break;
            case 2:
                tvData.setText(item2.getCalories() + " ");
                tvindex1.setText(R.string.label_sum);
                break;
            case 3:
                tvData.setText(item2.getDuration() + " ");
                tvindex1.setText(R.string.label_sum);
                break;
            case 4:
                tvData.setText(item2.getStage() + " ");
                tvindex1.setText(R.string.label_sum);
                break;
            case 5:
                tvData.setText(item2.getStage() + " ");
                tvindex1.setText(R.string.label_sum);
                break;
            case 6:
                tvData.setText(item2.getStage() + " ");
                tvindex1.setText(R.string.label_sum);
                break;
            case 7:
                tvData.setText("" + ut.MeterToKm(item2.getDistance().intValue()));
                tvindex1.setText(R.string.label_sum);
                break;
            case 8:
                tvData.setText("" + item2.getCalories());
                tvindex1.setText(R.string.label_sum);
                break;
            case 9:
                tvData.setText("" + item2.getDuration());
                tvindex1.setText(R.string.label_sum);

                break;
        }
    }


}
