/*
 * Shows the stored records of one mission. The mission and the user's own mission entry arrive as
 * JSON strings in the intent extras, and the header total is filled from them. A service call then
 * fetches the record list, and the result comes back through mHandler. The handler parses the
 * records into MissionInfoDetail objects and gives them to the infoList adapter, which lays out
 * each row by the user mission's type code. myMissionInfo must be parsed in init before setData,
 * the handler or any row runs, because all three branch on its type.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDetailDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;

import java.util.ArrayList;
import java.util.List;

public class MissioninfoPoseDetetectionRecoerdDetail extends BaseActivity {
    private TextView text;
    private ListView lv;
    private Dialog dialog;
    private TextView tvData;
    private TextView tvindex1;
    private MissionInfo missionInfo;
    private MyMissionInfo myMissionInfo;
    /**
     * Untyped list shared by the handler and the adapter. Each successful response replaces it
     * with a fresh list and hands that list to a new adapter.
     */
    private ArrayList missiondetiallist = new ArrayList();
    /**
     * Parses the intent extras; the date pattern applies to any Date fields in the beans.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_detail_page);
        getSupportActionBar().hide();
        // Views must be looked up before init, because init calls setData, which writes to tvData
        // and tvindex1.
        findview();
        init();
    }

    private void init() {
        // Precondition: the launching intent carries both JSON strings, under "data" and "data2".
        Bundle b = getIntent().getExtras();
        String data = b.getString("data"); //取出資料
        String data2 = b.getString("data2");
        myMissionInfo = gson.fromJson(data,MyMissionInfo.class);
        missionInfo = gson.fromJson(data2,MissionInfo.class);
        // The header is filled at once from the passed-in mission. The record list arrives later
        // through mHandler, which the service call receives with the mission number and the stored
        // account's serial number.
        setData(missionInfo);
        //創建一個API Services
        MissioninfoDetailDataService missioninfoDetailDataService = new MissioninfoDetailDataService();
        //call Service執行API
        missioninfoDetailDataService.API_GetMissionInfoDetailListWithHandler(myMissionInfo.getMissionNo(),getHost().getSerialNo(),this,mHandler);
    }

    private void findview() {
        text = (TextView) findViewById(R.id.text);
        lv = (ListView) findViewById(R.id.listView);
        tvData = (TextView) findViewById(R.id.data);
        tvindex1 = (TextView) findViewById(R.id.index_1);
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.title_event_record);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Reads the stored account on each call; init uses its serial number for the record request.
     */
    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    private void setData(MissionInfo missionInfo) {
        // For type codes 97 and 55 the total and its label are hidden, and INVISIBLE keeps their
        // space in the layout. Every other type shows the mission's calories with " kcal"
        // appended.
        if (myMissionInfo.getType() == 97 || myMissionInfo.getType() == 55) {
            tvData.setVisibility(View.INVISIBLE);
            tvindex1.setVisibility(View.INVISIBLE);
        } else {
            tvData.setText(missionInfo.getCalories()+" kcal");
            tvindex1.setText(R.string.label_total);
        }
    }
    /**
     * Receives the service result on the looper of the thread that built the activity. The
     * response string is in the message's data bundle under "response".
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String ReturnJson = bundle.getString("response");
            // The literal text "null", in any letter case, counts as no result. It only sets the
            // no-data label and leaves any earlier adapter in place.
            if(ReturnJson.equalsIgnoreCase("null")){
                text.setText(R.string.label_no_data);
            }else{
                try {
                    missiondetiallist = new ArrayList();
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    //取得Response內容
                    List<MissionInfoDetail> missioninfodtealis = gson.fromJson(ReturnJson, new TypeToken<List<MissionInfoDetail>>() {}.getType());
                    // Copies the parsed items into the field list that the adapter reads.
                    for (MissionInfoDetail unit : missioninfodtealis) {
                        missiondetiallist.add(unit);
                    }
                    // An empty JSON array still installs an empty adapter but shows the no-data
                    // label. Otherwise the label is blanked with a single space.
                    if (missiondetiallist.size() == 0) {
                        text.setText(R.string.label_no_data);
                    }else{
                        text.setText(" ");
                    }

                    // A new adapter is built for each response instead of updating the old one, so
                    // the list view shows exactly the latest parse.
                    infoList yAxisLabelsAdapter = new infoList();
                    yAxisLabelsAdapter.setGroup(missiondetiallist);
                    lv.setAdapter(yAxisLabelsAdapter);

                } catch (Exception e) {
                    // On a parse error the message is printed, the list is cleared and the
                    // "no data" label is shown.
                    System.out.println( e.getMessage());
                    lv.setAdapter(null);
                    text.setText(R.string.label_no_data);
                }
            }
        }
    };

    /**
     * Maps indexes 0 to 8 to exercise name resources. Any other value, including negatives, falls
     * to the default label.
     */
    private int getPoseName(int type){
        switch (type){
            case 0:
                return R.string.pd_squat;
            case 1:
                return R.string.pd_SkaterHops;
            case 2:
                return R.string.pd_StandingObliqueCrunches;
            case 3:
                return R.string.pd_boxing;
            case 4:
                return R.string.pd_jumpingjack;
            case 5:
                return R.string.pd_Burpees;
            case 6:
                return R.string.pd_Windmill;
            case 7:
                return R.string.pd_Fly;
            case 8:
                return R.string.pd_lungSquat;
            default:
                return R.string.pd_kneekick;
        }
    }
    /**
     * Row adapter over the MissionInfoDetail list. setGroup must be called before the adapter is
     * attached, because getCount reads the list directly. getItem returns the position itself, not
     * the record.
     */
    class infoList extends BaseAdapter {

        private class ViewHolder {
            public TextView tvkcal, tvdist, tvdur, date, unit_data1, unit_data2, unit_data3;
        }

        /**********************************
         *  Variable
         **********************************/
        private ArrayList<MissionInfoDetail> list;

        /**********************************
         *  Handle Data
         **********************************/
        public void setGroup(ArrayList commboard) {
            // Stores the given list by reference without checking it. Every element must be a
            // MissionInfoDetail, or the cast when getView reads it throws.
            this.list = commboard;
        }

        @Override
        public int getCount() {
            return (list.size());
        }

        @Override
        public Object getItem(int position) {
            return (position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated, and its seven text views are cached in its tag, only when no
            // recycled view is offered. Otherwise the cached holder is reused.
            if ( v == null){
                v = getLayoutInflater().inflate(R.layout.list_missioninfobddetail, parent, false);
                holder = new ViewHolder();
                holder.tvkcal = (TextView)v.findViewById(R.id.tv_kcal);
                holder.tvdist = (TextView)v.findViewById(R.id.tv_dist);
                holder.tvdur = (TextView)v.findViewById(R.id.tv_dur);
                holder.date = (TextView)v.findViewById(R.id.date);
                holder.unit_data1 = (TextView)v.findViewById(R.id.unit_data1);
                holder.unit_data2 = (TextView)v.findViewById(R.id.unit_data2);
                holder.unit_data3 = (TextView)v.findViewById(R.id.unit_data3);
                v.setTag( holder );
            }else{
                holder = (ViewHolder)v.getTag();
            }

            MissionInfoDetail itemInfo = list.get( position );
            float dist = itemInfo.getDistance();
            UnitTrans Trand = new UnitTrans();
            // The distance is truncated to an int and used two ways. The default layout converts
            // it with MeterToKm, and types 86, 72 and 78 use it as the pose index, so a distance
            // of 3.0 selects pd_boxing.
            int dps = (int)dist;
            float dpf = Trand.MeterToKm(dps);
            int dur = itemInfo.getDuration().intValue()/60;
            float kcal = itemInfo.getCalories();
            // All rows share the one myMissionInfo type code, so every row of a screen takes the
            // same branch. Type 86 shows the pose, the calories and the raw duration value
            // followed by a space, under a "times" caption.
            if (myMissionInfo.getType() == 86){
                holder.tvkcal.setText(getPoseName(dps));
                holder.tvdist.setText(""+kcal);
                holder.tvdur.setText(itemInfo.getDuration()+" ");
                holder.unit_data1.setText("item");
                holder.unit_data2.setText("kcal");
                holder.unit_data3.setText("times");
                holder.date.setText(new GMTTransfer().showDatewithyyyymmddWithTimeZon(itemInfo.getFinishTime(), itemInfo.getTimeZone()));
            }
            else if(myMissionInfo.getType() == 72 || myMissionInfo.getType() == 78){
                // Types 72 and 78 differ from 86 only in formatting the duration with
                // stringForTime, under a "duration" caption.
                holder.tvkcal.setText(getPoseName(dps));
                holder.tvdist.setText(""+kcal);
                holder.tvdur.setText(GMTTransfer.stringForTime(itemInfo.getDuration().intValue()));
                holder.unit_data1.setText("item");
                holder.unit_data2.setText("kcal");
                holder.unit_data3.setText("duration");
                holder.date.setText(new GMTTransfer().showDatewithyyyymmddWithTimeZon(itemInfo.getFinishTime(), itemInfo.getTimeZone()));

            }else if (myMissionInfo.getType() == 97 || myMissionInfo.getType() == 55){
                // Only the finish time is shown, formatted without the record's time zone; every
                // other view in the row is hidden.
                holder.tvkcal.setText(new GMTTransfer().showDatewithyyyymmddhhmmss(itemInfo.getFinishTime()));
                holder.tvdist.setVisibility(View.INVISIBLE);
                holder.tvdur.setVisibility(View.INVISIBLE);
                holder.unit_data1.setVisibility(View.INVISIBLE);
                holder.unit_data2.setVisibility(View.INVISIBLE);
                holder.unit_data3.setVisibility(View.INVISIBLE);
                holder.date.setVisibility(View.INVISIBLE);
            }else{
                // Default layout: calories truncated to an int, distance in km, duration through
                // stringForTime, and the finish time in the record's own time zone.
                holder.unit_data1.setText("kcal");
                holder.unit_data2.setText("km");
                holder.unit_data3.setText("duration");
                holder.tvkcal.setText(""+(int)kcal);
                holder.tvdist.setText(""+dpf);
                holder.tvdur.setText(GMTTransfer.stringForTime(itemInfo.getDuration().intValue()));
                holder.date.setText(new GMTTransfer().showDatewithyyyymmddWithTimeZon(itemInfo.getFinishTime(), itemInfo.getTimeZone()));
            }
            return( v );
        }


    }
}
