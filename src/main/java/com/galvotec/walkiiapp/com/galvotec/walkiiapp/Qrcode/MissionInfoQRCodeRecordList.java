/*
 * Shows the signed-in account's QR-code scan records for one mission. The intent extras carry JSON
 * for the mission, and its mission number starts a chain of fetches. First the mission's QR-code
 * details load and are stored in a map by QR-code index. Only then, inside that observer, are the
 * account's records requested. Each record row looks up its category in the map to show the part
 * of the matching code after "=", plus the converted finish time split over two lines.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.Qrcode;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoDetailViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MissionInfoQRCodeRecordList extends BaseActivity {
    private MissionDetailViewModel missionDetailViewModel;
    private MissionInfoDetailViewModel missionInfoDetailViewModel;
    private TextView text,tvData,tvIndex, tvRecord;
    private ListView lv;
    private MyMissionInfo myMissionInfo;
    private List<MissionDetail> missiondetiallist = new ArrayList<MissionDetail>();
    private List<MissionInfoDetail> missionInfoDetailList= new ArrayList<MissionInfoDetail>();
    /**
     * Date fields in the JSON extras are parsed with this "yyyy-MM-dd HH:mm:ss" pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private MissionInfo missionInfo;
    /**
     * Maps QR-code index, parsed to int, to its code string. The detail observer fills it and the
     * adapter reads it for each row. A repeated index keeps the last code put.
     */
    private HashMap<Integer, String> missiondetildata = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_detail_page);
        getSupportActionBar().hide();
        findview();
        init();
    }
    private void findview() {
        text = (TextView)findViewById(R.id.text);
        lv = findViewById(R.id.listView);
        tvData = findViewById(R.id.data);
        tvIndex = findViewById(R.id.index_1);
        tvRecord = findViewById(R.id.my_record);
        tvRecord.setText(R.string.label_my_record);
        Button btnHome  = findViewById(R.id.btn_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_event_record);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissionInfoQRCodeRecordList.this.finish();
            }
        });
    }
    private void init(){
        Bundle bundle = this.getIntent().getExtras();
        // The activity must be started with extras holding "data" (MyMissionInfo JSON) and "data2"
        // (MissionInfo JSON). The mission number used by both fetches comes from "data".
        String data = bundle.getString("data");
        String temp = bundle.getString("data2");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        missionInfo = gson.fromJson(temp, MissionInfo.class);
        // The index and data labels from the shared layout stay hidden on this page.
        tvData.setVisibility(View.INVISIBLE);
        tvIndex.setVisibility(View.INVISIBLE);
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailViewModel.class);
        // Observers are registered before the first fetch so its result reaches them. The second
        // fetch is started from the first observer.
        observeViewModel();
        missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(), tokenHandler.getToke(MissionInfoQRCodeRecordList.this));
    }
    private void observeViewModel() {
        missionDetailViewModel.getMissionDetailList().observe(this, result -> {
            if(result!=null){
                missiondetiallist = result;
                for (int i = 0;i<missiondetiallist.size();i++) {
                    // The index arrives as a string, so a value such as "3" becomes key 3. A
                    // non-numeric index would throw NumberFormatException here.
                    missiondetildata.put(Integer.parseInt(missiondetiallist.get(i).getQRcodeIndex()), missiondetiallist.get(i).getQRcodeCode());
                }
            }
            // The record fetch runs even when the detail result is null. In that case the map
            // keeps whatever it held, and rows with no matching key show empty text.
            missionInfoDetailViewModel.fetchMissionInfoListData(myMissionInfo.getMissionNo(), tokenHandler.getToke(MissionInfoQRCodeRecordList.this),getHost().getSerialNo());
        });
        missionInfoDetailViewModel.getMissionInfoDetailList().observe(this, result -> {
            if(result!=null){
                MissionInfoQRCodeRecordList.this.missionInfoDetailList=result;
                // An empty list still gets an adapter below, so an earlier list on screen is
                // replaced with nothing while the no-data label shows.
                if(missionInfoDetailList.isEmpty()){
                    text.setText(R.string.label_no_data);
                }else{
                    text.setText(" ");
                }
                // A fresh adapter is built on each delivery, so rows always reflect the latest
                // list.
                Adapter adapter = new Adapter();
                adapter.setList(missionInfoDetailList);
                lv.setAdapter(adapter);
            }else{
                text.setText(R.string.label_no_data);
            }
        });
    }
    private Account getHost(){
        return UserDataHandler.getAccountData(this);
    }
    class Adapter extends BaseAdapter {
        private List<MissionInfoDetail> list;
        public void setList(List<MissionInfoDetail> list){
            this.list = list;
        }
        /**
         * The list is read directly, so setList must run before the adapter is attached, as the
         * observer does.
         */
        public int getCount() {
            return list.size();
        }
        public Object getItem(int p1) {
            // Returns the position itself, not the record at that position.
            return p1;
        }
        public long getItemId(int p1) {
            return p1;
        }
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when no recycled view is offered. Otherwise the holder stored
            // in the tag is reused, avoiding repeated findViewById calls.
            if (convertView == null) {
                convertView = MissionInfoQRCodeRecordList.this.getLayoutInflater().inflate(R.layout.list_missioninfodetail, parent, false);
                holder = new ViewHolder();
                holder.tvdata = (TextView) convertView.findViewById(R.id.data);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.unit = (TextView) convertView.findViewById(R.id.unit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MissionInfoDetail mi = list.get(pos);
            float index = mi.getQrcodeCatergory();
            // The category is a float but the map keys are ints, so a category of 3.0 looks up key
            // 3. A category with no matching detail gives null here, and the row shows empty text.
            String data =missiondetildata.get((int) index);
            // The code is split at "=" and the second piece is shown. For example, "name=12"
            // splits into ["name","12"], so the row shows 12.
            String[] d = data == null ? null : data.split("=");
            holder.tvdata.setText(d == null ? "" : d[1]);
            // This page shows no unit beside the value.
            holder.unit.setVisibility(View.INVISIBLE);
            // The finish time is converted with the record's time zone and split at the space. The
            // date part goes on the first line and the time part on the second.
            String[] d1 = new GMTTransfer().showDatewithyyyymmddhhmmss_WithTimeZon(mi.getFinishTime(),mi.getTimeZone()).split(" " );
            holder.date.setText(d1[0]+"\n"+d1[1]);
            return convertView;
        }

        private class ViewHolder {
            public TextView tvdata;
            public TextView date;
            public TextView unit;
        }
    }
}
