/*
 * Shows the points transfer history of one mission, where each row is points received from or
 * given to another account, labelled with that account's name. onCreate reads the mission passed
 * as JSON in the intent extra "data". A background thread then posts the local account serial and
 * mission number, keeps only details whose source is 1 or 2, and collects each kept detail's
 * duration as the other account's serial. A second background thread posts that serial list and
 * hands its dataList to the accountlist handler on the main thread. The handler builds a
 * serial-to-account map and only then installs the adapter, so each row can look up a name.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPointsGiveRecordList extends AppCompatActivity {

    /**
     * Set in init from the intent extra and null until then, so init must run before the detail
     * request reads the mission number.
     */
    public MyMissionInfo myMissionInfo;
    private ListView lv;
    /**
     * Serial numbers of the other party of each kept detail, in the same order as
     * missioninfodetail_arry; sent as serialNoList to the account lookup.
     */
    private ArrayList<Integer> arrayList_account = new ArrayList<Integer>();

    /**
     * Compared with MissionInfoDetail.getSource(): rows with 1 are points received and rows with 2
     * are points given; any other source is dropped by the filter.
     */
    private static final int POINTS_FROM_OTHER_USER = 1;
    private static final int POINTS_GIVE_OTHER_USER = 2;
    private static final int EXCHANGE_ITEMS = 0;

    private Account account = new Account();
    /**
     * Accounts keyed by the decimal string of their serial number, so a detail with duration 42 is
     * looked up under "42"; the handler replaces the whole map.
     */
    private HashMap<String, Account> account_List = new HashMap<String, Account>();
    GMTTransfer gmt_tool=new GMTTransfer();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private List<MissionInfoDetail> missioninfodetail_arry = new ArrayList<MissionInfoDetail>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_bmi_page);
        getSupportActionBar().hide();
        findview();
        // The local account must be loaded before the request below, whose thread reads its serial
        // number.
        account = account.getLocAccount(this);
        init();
        // Runs after init because the mission number comes from the parsed intent data.
        API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());

    }

    private void init() {
        //取得上一頁面資料
        String receive_data = this.getIntent().getExtras().getString("data");

        // Date fields in the passed JSON are read with the yyyy-MM-dd HH:mm:ss pattern set on this
        // Gson.
        myMissionInfo = this.gson.fromJson(receive_data, MyMissionInfo.class);

        // Set ActionBar title.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Actionbar(myMissionInfo.getMissionName());

    }

    private void findview() {
        ((TextView) findViewById(R.id.my_record)).setText("");
        lv = (ListView) findViewById(R.id.listView);
    }

    /**
     * 建立 ActionBar 物件
     *
     * @param title actionbar title
     */
    private void Actionbar(String title) {
        // 設定 ActionBar
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTille = (TextView) findViewById(R.id.tv_title);
        tvTille.setText(title);
        // 設定 ActionBar 事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }

        });
    }
    /**
     * 連結網路專用 Thread，負責透過網路取得任務相關資訊之Function(要在另一個Thread才可以使用InputStream取得Response)
     */
    private void API_GetMissionInfoDetailList(final int missionNo) {
        // The POST runs on its own thread; any exception is only printed and no adapter is set, so
        // the list stays empty.
        Thread getMission = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bData = new Bundle();
                Map parameters = new HashMap();
                parameters.put("accountSerialNo",account.getSerialNo());
                parameters.put("missionNo", missionNo);


                String api_url = getText(R.string.api_getMissionInofDetailList).toString();
                Gson gson = new Gson();

                String parameters_string = gson.toJson(parameters);
                String html = "";


                try {
                    html = HttpUtile.getHtmlByPost(api_url,parameters_string);
                    JSONObject json_all = new JSONObject(html);
                    String all_info = json_all.getString("dataList");

                    if(html != null){
                        // A dataList holding the text null means no records; then no account
                        // lookup is started and the list stays empty.
                        if(!all_info.equalsIgnoreCase("null")){
                            try {
                                // Both lists are rebuilt from scratch so a repeated call does not
                                // append to earlier results.
                                missioninfodetail_arry = new ArrayList<MissionInfoDetail>();//清空原有資料 再重新拷貝一份
                                arrayList_account =  new ArrayList<Integer>();
                                List<MissionInfoDetail> missionInfoDetal = MissioninfoActivityPointsGiveRecordList.this.gson.fromJson(all_info, new TypeToken<List<MissionInfoDetail>>() {
                                }.getType());

                                for (MissionInfoDetail missionDetail : missionInfoDetal)
                                {
                                    // Example: details with sources 0, 1, 2, 1 keep three rows in
                                    // server order, and their durations become the serial list in
                                    // that same order.
                                    if(missionDetail.getSource() == POINTS_GIVE_OTHER_USER || missionDetail.getSource() == POINTS_FROM_OTHER_USER){

                                        Log.d("DDW",missionDetail.getDuration()+"");
                                            missioninfodetail_arry.add(missionDetail);
                                            arrayList_account.add(missionDetail.getDuration());
                                    }
                                }

                                // Started from this worker thread; the adapter is installed only
                                // when the names arrive, so if this lookup fails nothing is shown.
                                GetAccount(arrayList_account);

                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        getMission.start();  // 執行續開始執行
    }

    /**
     * Posts the collected serials as serialNoList and forwards the raw dataList string to
     * accountlist; repeated serials are sent as they are.
     */
    private void GetAccount(final List<Integer> list) {
        Thread getMission = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bData = new Bundle();
                String api_url = getText(R.string.api_getAccountlistby_serialno).toString();

                Map parameters = new HashMap();

                parameters.put("serialNoList", list);
                String parameters_string = gson.toJson(parameters);

                String html = "";


                try {
                    html = HttpUtile.getHtmlByPost(api_url,parameters_string);
                    JSONObject json_all = new JSONObject(html);
                    String all_info = json_all.getString("dataList");

                    if(html != null){

                        bData.putString("response", all_info);
                    }
                    else{
                        bData.putString("response", null);
                    }
                    Message msg = new Message();
                    msg.setData(bData);
                    // Going through the handler moves the result onto the main thread, where the
                    // ListView may be changed.
                    accountlist.sendMessage(msg);// 與 回應訊息的執行緒(accountlist)聯繫
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        getMission.start();  // 執行續開始執行
    }



    private Handler accountlist = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            /*
             * 取得回應訊息(Bundle)方法(getData)<ex.map、String>
             */
            Bundle bData = msg.getData();//利用 getData() 可以取得資料
            String response = bData.getString("response");
            if(response != null){
                try{
                    // A new map replaces the old one so accounts from an earlier response do not
                    // linger.
                    account_List = new HashMap<String, Account>();

                    List<Account> account_tmp= gson.fromJson(response,new TypeToken<List<Account>>(){}.getType());
                    for(Account acct : account_tmp){
                        account_List.put(Integer.toString(acct.getSerialNo()),acct);
                    }//end of for

                    // A fresh adapter is built over missioninfodetail_arry each time, so the rows
                    // match the details kept by the latest request.
                    infoList info_list =  new infoList();
                    info_list.setMissioninfolist(missioninfodetail_arry);
                    lv.setAdapter(info_list);

                }catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    };


    /**
     * Renders one transfer per row; getItem and getItemId both return the position rather than the
     * detail.
     */
    class infoList extends BaseAdapter {
        private List<MissionInfoDetail> detailk_list = new ArrayList<MissionInfoDetail>();

        public void setMissioninfolist(List critters) {
            this.detailk_list  = critters;
        }
        @Override
        public int getCount() {
            return detailk_list.size();
        }


        @Override
        public Object getItem(int position) {

            return position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled, with the three TextViews cached in a
            // ViewHolder stored as the view's tag.
            if(convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.list_pointsrecordlist, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.date = (TextView)convertView.findViewById(R.id.date);
                holder.desc = (TextView)convertView.findViewById(R.id.desc);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            MissionInfoDetail detail = detailk_list.get(position);

            // duration holds the serial number of the other account
            if (detail.getSource() == POINTS_FROM_OTHER_USER) {
                holder.name.setText("獲得點數 " + detail.getDistance());
                // A serial with no matching account yields null, so the name falls back to an
                // empty string instead of failing.
                Account accept_account_name = account_List.get(Integer.toString(detail.getDuration().intValue()));
                String account_name = accept_account_name != null ? accept_account_name.getName() : "";
                holder.desc.setText("來自"+account_name+"贈送的點數");
            } else {
                // Any source other than 1 is shown as given; after the filter that can only be
                // source 2.
                holder.name.setText("送出點數 " + detail.getDistance());
                Account give_account_name = account_List.get(Integer.toString(detail.getDuration().intValue()));
                String account_name = give_account_name != null ? give_account_name.getName() : "";
                holder.desc.setText("您已贈送給"+account_name+"的點數");
            }
            // The date shown is the detail's finish time, formatted by GMTTransfer.
            holder.date.setText(new GMTTransfer().showDatewithyyyymmdd(detail.getFinishTime()));
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public TextView date;
            public TextView desc;
            public TextView name;
        }
    }
}
