/*
 * Shows one mission's summary figure and a list of its detail records. onCreate binds the views in
 * findview, then init decodes two JSON intent extras into myMissionInfo and missionInfo. It fills
 * the summary through setData and requests the detail list from MissioninfoDetailDataService,
 * passing mHandler. mHandler parses the response into MissionInfoDetail objects and binds them to
 * the ListView through the infoList adapter. Both setData and the adapter choose what to display
 * from myMissionInfo's type modulo 14, so myMissionInfo must be decoded before either runs.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MissioninfoMissionInfoDetailPage extends BaseActivity{
    private ListView lv;
    private TextView text;
    /**
     * Replaced with a fresh list on each successful response; the adapter keeps this same
     * reference rather than a copy.
     */
    private ArrayList missiondetiallist = new ArrayList();
    /**
     * Decodes the intent extras with dates in "yyyy-MM-dd HH:mm:ss" form; mHandler builds its own
     * Gson with the same date format.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private MyMissionInfo myMissionInfo;
    private MissionInfo missionInfo;
    private TextView tvData,tvindex1;
    private Dialog dialog;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_detail_page);
        getSupportActionBar().hide();
        // Must precede init, because setData writes into tvData and tvindex1, which findview
        // assigns.
        findview();
        init();
    }

    private void init(){
        // Expects "data" to hold MyMissionInfo JSON and "data2" to hold MissionInfo JSON.
        Bundle bundle = getIntent().getExtras();
        String data = bundle.getString("data");
        String data2 = bundle.getString("data2");
        myMissionInfo = gson.fromJson(data,MyMissionInfo.class);
        missionInfo = gson.fromJson(data2,MissionInfo.class);
        // Runs only after myMissionInfo is assigned, since setData switches on its type.
        setData(missionInfo);

        MissioninfoDetailDataService dataService=new MissioninfoDetailDataService();
        // The request is keyed by mission number and the current account's serial number; the
        // reply arrives in mHandler with the JSON text under the bundle key "response".
        dataService.API_GetMissionInfoDetailListWithHandler(myMissionInfo.getMissionNo(),getHost().getSerialNo(),this,mHandler);
    }

    private void findview(){
        text=(TextView) findViewById(R.id.text);
        lv=(ListView) findViewById(R.id.listView);
        tvData = (TextView) findViewById(R.id.data);
        tvindex1 = (TextView) findViewById(R.id.index_1);
        title = (TextView)findViewById(R.id.my_record);
        title.setText(R.string.title_event_record);

        Button btnBack=(Button)findViewById(R.id.btn_back);
        TextView tvTitle=(TextView)findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_event_record);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id){
        }
    };

    private String getToken(){
        return tokenHandler.getToke(this);
    }

    /**
     * Reads the signed-in account from UserDataHandler; only its serial number is used here.
     */
    private Account getHost(){
        return UserDataHandler.getAccountData(this);
    }

    /**
     * First writes distance in km with a " km" suffix, then lets the switch overwrite it for type
     * remainders 1 to 9. Remainders 0 and 10 to 13 keep the km text. For example, type 16 gives 16
     * % 14 = 2, so tvData shows the calories followed by a space.
     */
    private void setData(MissionInfo info){

        UnitTrans unittrans = new UnitTrans();
        tvData.setText(unittrans.MeterToKm(info.getDistance().intValue())+" km");
        tvindex1.setText(R.string.label_total);

        // mission types repeat in cycles of 14
        switch (myMissionInfo.getType().intValue()%14)
        {
            case 1:
                // Remainder 1 converts with MeterToKm2 instead of MeterToKm and shows no unit
                // suffix.
                tvData.setText(""+unittrans.MeterToKm2(info.getDistance().intValue()));
                break;
            case 2:
                tvData.setText(info.getCalories()+" ");
                break;
            case 3:
                tvData.setText(info.getDuration() +" ");
                break;
            case 4:
                // Remainders 4, 5 and 6 all show the stage value.
                tvData.setText(info.getStage()+" ");
                break;
            case 5:
                tvData.setText(info.getStage()+" ");
                break;
            case 6:
                tvData.setText(info.getStage()+" ");
                break;
            case 7:
                tvData.setText(""+unittrans.MeterToKm(info.getDistance().intValue()));
                break;
            case 8:
                tvData.setText(""+info.getCalories());
                break;
            case 9:
                tvData.setText(""+info.getDuration());
                break;
        }
    }

    private Handler mHandler = new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String response = bundle.getString("response");
            // The literal text "null" means there are no records, so only the no-data label is
            // shown and no adapter is set.
            if(response.equalsIgnoreCase("null")) {
                text.setText(R.string.label_no_data);
                return;
            }
            try {
                // i counts the parsed entries, so an empty JSON array shows the no-data label
                // while still binding an empty adapter.
                int i=0;
                missiondetiallist= new ArrayList();
                // The TypeToken carries the generic element type, so Gson builds MissionInfoDetail
                // objects rather than generic maps.
                List<MissionInfoDetail> datas = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                        .fromJson(response, new TypeToken<List<MissionInfoDetail>>(){}.getType());
                for(MissionInfoDetail data : datas)
                {
                    missiondetiallist.add(data);
                    i++;
                }
                if(i==0)
                {
                    text.setText(R.string.label_no_data);
                }
                else
                {
                    // Clears any earlier no-data message once at least one record exists.
                    text.setText(" ");
                }
                infoList adapter = new infoList();
                adapter.setGroup(missiondetiallist);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(listener);
            } catch (Exception e) {
                // On any parse or binding failure, the adapter is detached so the list is empty
                // and the label shows no-data.
                System.out.println(e.getMessage());
                lv.setAdapter(null);
                text.setText(R.string.label_no_data);
            }

        }
    };
    /**
     * Renders missiondetiallist rows; setGroup must be called before the ListView asks for
     * getCount, or list is still null.
     */
    class infoList extends BaseAdapter{
        private ArrayList<MissionInfoDetail> list;
        public void setGroup(ArrayList lis){
            list = lis;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position boxed as an Integer, so getItemAtPosition yields the index, not
            // the record.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a row's three TextViews in the view's tag so recycled rows skip findViewById.
         */
        private class ViewHolder{
            public TextView cont,date,unit;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String Unit = "";
            // A new row is inflated with attachToRoot false because ListView adds rows itself; a
            // recycled row reuses the holder stored in its tag.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_missioninfodetail, parent,false);
                holder = new ViewHolder();
                holder.cont=(TextView) convertView.findViewById(R.id.data);
                holder.date=(TextView) convertView.findViewById(R.id.date);
                holder.unit= (TextView) convertView.findViewById(R.id.unit);
                convertView.setTag(holder);

            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            MissionInfoDetail info=list.get(position);
            // The float distance is truncated to whole meters before conversion; for example,
            // 1234.7 becomes 1234 and is then passed to MeterToKm.
            int distanceInt = (int) info.getDistance().floatValue();
            UnitTrans unittrans = new UnitTrans();
            float dis = unittrans.MeterToKm(distanceInt);

            // The row mapping differs from setData: remainders 1, 4 and 7 show km, 2, 5 and 8 show
            // kcal, and 3, 6 and 9 show the duration with the steps unit string. Other remainders
            // leave Unit empty.
            switch (myMissionInfo.getType().intValue()%14)
            {
                case 1:
                    holder.cont.setText(""+dis);
                    Unit = "km";
                    break;
                case 2:
                    holder.cont.setText(""+info.getCalories());
                    Unit = "kcal";
                    break;
                case 3:
                    Unit = getText(R.string.unit_steps).toString();
                    holder.cont.setText(""+info.getDuration());
                    break;
                case 4:
                    holder.cont.setText(""+dis);
                    Unit = "km";
                    break;
                case 5:
                    holder.cont.setText(""+info.getCalories());
                    Unit = "kcal";
                    break;
                case 6:
                    Unit = getText(R.string.unit_steps).toString();
                    holder.cont.setText(""+info.getDuration());
                    break;
                case 7:
                    holder.cont.setText(""+dis);
                    Unit = "km";
                    break;
                case 8:
                    holder.cont.setText(""+info.getCalories());
                    Unit = "kcal";
                    break;
                case 9:
                    Unit = getText(R.string.unit_steps).toString();
                    holder.cont.setText(""+info.getDuration());
                    break;
            }
            // Any nonzero source marks the record as manual, and the unit column then shows the
            // manual label instead of the unit.
            if(info.getSource().intValue()!=0)
                holder.unit.setText(R.string.label_Manual);
            else
                holder.unit.setText(Unit);
            // Formats the finish time using the record's own time zone rather than the device's.
            holder.date.setText(new GMTTransfer().showDatewithyyyymmddWithTimeZon(info.getFinishTime(), info.getTimeZone()));

            return convertView;
        }

    }
}
