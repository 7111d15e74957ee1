/*
 * Lists the reward items a user has redeemed in one mission and lets a staff member mark a
 * redeemable one as used. onCreate parses the mission from the intent extra "data". A background
 * thread then loads the mission's products into datamapping and only afterwards starts the detail
 * request, so rows can show product names. Details with source 0 go through msg.obj to mHandler_,
 * which installs the adapter and click listener on the main thread. Tapping an unused item whose
 * product type is 0 opens a confirm dialog; confirming sets calories to 1 and posts the detail
 * with the user token. On success the details are fetched again to redraw the list; on failure the
 * flag goes back to 0.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galvotec.walkiiapp.com.runii.walkii.bean.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPointsRecordList extends AppCompatActivity {

    /**
     * Parsed from the intent in init; its mission number drives both the product request and the
     * detail request.
     */
    public MyMissionInfo myMissionInfo;
    private ListView lv;

    private static final int POINTS_FROM_OTHER_USER = 1;
    /**
     * The detail filter keeps only records whose source equals this value, 0.
     */
    private static final int POINTS_GIVE_OTHER_USER = 0;
    private static final int EXCHANGE_ITEMS = 0;
    private static final int LOC_EXCHANGE = 0;

    private Account account = new Account();

    GMTTransfer gmt_tool=new GMTTransfer();
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private List<MissionInfoDetail> missioninfodetail_arry = new ArrayList<MissionInfoDetail>();
    /**
     * Products of this mission keyed by the decimal string of their product number; filled before
     * the detail request starts and read by getView and the click listener.
     */
    private HashMap<String, Product> datamapping = new HashMap<String, Product>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfo_bmi_page);
        getSupportActionBar().hide();
        findview();
        // Loaded before any request, because the detail request posts this account's serial
        // number.
        account = account.getLocAccount(this);
        init();
        // Starts the product-then-detail chain; nothing is listed until both requests have
        // succeeded.
        API_getProductionList();

    }
    @Override
    public void onResume(){
        super.onResume();
    }

    private void init() {
        //取得上一頁面資料
        String receive_data = this.getIntent().getExtras().getString("data");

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
    private void API_getProductionList() {
        // Fetches products first; any exception, including a missing dataList, is printed and the
        // detail request is never started, so the list stays empty.
        Thread getMission = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bData = new Bundle();
                String api_url = getText(R.string.api_getproductlistbymissionno).toString();
                Map parameters = new HashMap();
                // The mission number is read from myMissionInfo, so init must have run before this
                // thread starts.
                parameters.put("missionNo", myMissionInfo.getMissionNo());
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();//Create gson
                String parameters_string = gson.toJson(parameters);
                String html = "";


                try {
                    html = HttpUtile.getHtmlByPost(api_url,parameters_string);
                    JSONObject json_all = new JSONObject(html);
                    String all_info = json_all.getString("dataList");

                    // Replaced before parsing, so the map holds only products from this response.
                    datamapping = new HashMap<String,Product>();

                    if(html != null){
                        // An empty product list still leads to the detail request; those rows then
                        // show blank names.
                        List<Product> product_tmp= gson.fromJson(all_info,new TypeToken<List<Product>>(){}.getType());
                        for(Product product:product_tmp){
                            datamapping.put(Integer.toString(product.getProductNo()),product);
                        }
                        // Chained from here so detail rows are rendered only after product names
                        // and types are available.
                        API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        getMission.start();  // 執行續開始執行
    }
    /**
     * 連結網路專用 Thread，負責透過網路取得任務相關資訊之Function(要在另一個Thread才可以使用InputStream取得Response)
     */
    private void API_GetMissionInfoDetailList(final int Mission_No) {
        Thread getMission = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bData = new Bundle();

                Map parameters = new HashMap();
                parameters.put("accountSerialNo",account.getSerialNo());
                parameters.put("missionNo", Mission_No);

                String api_url = getText(R.string.api_getMissionInofDetailList).toString();
                Gson gson = new Gson();

                String parameters_string = gson.toJson(parameters);
                String html = "";


                try {
                    html = HttpUtile.getHtmlByPost(api_url,parameters_string);
                    JSONObject json_all = new JSONObject(html);
                    String all_info = json_all.getString("dataList");

                    if(html != null){
                        // A dataList of the text null ends the request without updating the list,
                        // so a refetch that returns it leaves the previous rows in place.
                        if(!all_info.equalsIgnoreCase("null")){
                            try {
                                // Built as a new list and handed over whole, so this thread never
                                // modifies the list currently shown.
                                final List<MissionInfoDetail> new_detail_arry = new ArrayList<MissionInfoDetail>();//清空原有資料 再重新拷貝一份
                                List<MissionInfoDetail> missionInfoDetal = MissioninfoActivityPointsRecordList.this.gson.fromJson(all_info, new TypeToken<List<MissionInfoDetail>>() {
                                }.getType());

                                //刪除非0號內的其他資料
                                for (MissionInfoDetail missionDetail : missionInfoDetal)
                                {

                                    // Example: records with sources 0, 1, 0 leave the two source 0
                                    // records, in server order.
                                    if(missionDetail.getSource() == POINTS_GIVE_OTHER_USER){
                                            new_detail_arry.add(missionDetail);
                                    }
                                }


                                // The bundle is empty. The filled list travels in msg.obj and the
                                // handler stores it in missioninfodetail_arry.
                                Message msg = new Message();
                                msg.setData(bData);
                                msg.obj = new_detail_arry;
                                // Going through the handler puts the adapter change on the main
                                // thread, where the ListView may be touched.
                                mHandler_.sendMessage(msg);// 與 回應訊息的執行緒(mHandler_)聯繫
                            }catch (Exception e) {
                                System.out.println(e.getMessage());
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

    /*Handler*/
    private Handler mHandler_ = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // Replaces the list the click listener indexes into, so click positions stay
                // aligned with the adapter's rows.
                missioninfodetail_arry = (List<MissionInfoDetail>) msg.obj;
                infoList info_list =  new infoList();
                info_list.setMissioninfolist(missioninfodetail_arry);
                // A new adapter is built for each response, so after a successful exchange the
                // refetched calories values redraw each row's description.
                lv.setAdapter(info_list);
                //set ListView OnItemClickListener 設置監聽器狀態 (程序)
                lv.setOnItemClickListener(btnlistener);

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };
    /*設置監聽器 Item click*/
    private AdapterView.OnItemClickListener btnlistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
            //用索引(position)得到 item-type
            MissionInfoDetail detail = missioninfodetail_arry.get(position);
            // The position indexes missioninfodetail_arry directly, which matches the adapter's
            // rows because both were set from the same list; a detail whose product number is
            // missing from datamapping is ignored.
            Product product = datamapping.get(Integer.toString(detail.getProductNoWithPointsMission()));

            //若是改商品為兌換點數則進入點擊兌換 否則為LOC暫時不做任何行為
            if(product != null && product.getType() == 0 && detail.getCalories().floatValue() ==0 ){

                // Calories serves as the exchanged flag: 0 means not yet used. It is set to 1
                // when the exchange is confirmed, before the detail is sent, so the posted record
                // carries the used state.
                Dialog_exchangeitems("請給相關人員點擊兌換\n完成獎勵兌換","點擊兌換後，將無法再次使用",detail);
            }

        }
    };

    //獎勵兌換確認
    private void Dialog_exchangeitems(String title,String msg,MissionInfoDetail detail) {
        // The detail is the same object held in missioninfodetail_arry, so changes to its calories
        // value show in that list too.
        final MissionInfoDetail temp_missionInfoDetail = detail;
        final Dialog dialog;
            dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool2);
        Button button_ok = (Button) dialog.findViewById(R.id.button1);
        Button button_cancel = (Button) dialog.findViewById(R.id.button2);
        TextView dialogtext = (TextView) dialog.findViewById(R.id.title);
        TextView contentText = (TextView) dialog.findViewById(R.id.msg);
        dialogtext.setText(title);
        contentText.setText(msg);

        // The button with id button1 is labelled cancel and only closes the dialog; button2 is
        // labelled exchange and performs the redemption.
        button_ok.setText(R.string.btn_cancel);

        button_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();

            }
        });
        button_cancel.setText(R.string.btn_exchange);

        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                //先透過同步詳細明細號碼幫讓明細拿到兌換的獎項號碼 並說明為使用狀態 之後再次更新回來
                temp_missionInfoDetail.setCalories(1f);
                API_syncMissionInfoDetail(temp_missionInfoDetail);
                dialog.cancel();

            }
        });
        dialog.show();
    }
    /**
     *  取得使用者權杖
     * @return token
     */
    private String getToken() {
        // Returns null when no token is stored under loc_data.
        SharedPreferences loc_data = getSharedPreferences("loc_data",
                Context.MODE_PRIVATE);
        String token = loc_data.getString("token", null);

        return token;
    }
    /**
     * 連結網路專用 Thread，負責透過網路向伺服器更新任務相關資訊(要在另一個Thread才可以使用InputStream取得Response)
     */
    private void API_syncMissionInfoDetail(final MissionInfoDetail tmp_detail) {
        // Posts the updated detail on a background thread; each outcome of the request is reported
        // with a toast run on the main thread.
        Thread mission_stop = new Thread(new Runnable() {
            boolean is_success = false;
            public void run() {

                String api_url = getText(R.string.api_updateMissionInfoWalkii).toString();

                Map parameters = new HashMap();
                // Fixed gap values sent with every exchange: 0 distance, 10 kcal, 0 steps.
                parameters.put("distGap", 0);
                parameters.put("kcalGap", 10);
                parameters.put("stepGap", 0);
                parameters.put("missionInfoDetail",tmp_detail);
                parameters.put("token",getToken());

                // Date fields of the detail are serialized with the yyyy-MM-dd HH:mm:ss pattern.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();//Create gson
                String parameters_string = gson.toJson(parameters);

                try {
                    String html = HttpUtile.getHtmlByPost(api_url,parameters_string);
                    JSONObject json_all = new JSONObject(html);
                    // getBoolean throws if "isSuccess" is missing. The catch then shows the
                    // failure toast.
                    is_success = json_all.getBoolean("isSuccess");

                    if(is_success){
                        runOnUiThread(new Runnable() {//UI主執行緒
                            public void run() {
                                show_info(R.string.btn_exchanged);
                            }
                        });
                        // Fetching the details again rebuilds the list and its adapter, which
                        // redraws the row as exchanged.
                        API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
                    }else{
                        runOnUiThread(new Runnable() {//UI主執行緒
                            public void run() {
                                // Setting calories back to 0 lets the same row be tapped and
                                // exchanged again, since the click check requires 0.
                                tmp_detail.setCalories(0f);
                                show_info(R.string.show_fail);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {//UI主執行緒
                        public void run() {
                            tmp_detail.setCalories(0f);
                            show_info(R.string.show_fail);
                        }
                    });
                }
            }
        });

        mission_stop.start();
    }
    /**
     * Method 傳遞顯示資訊
     *
     * @param info_id 顯示資訊 id
     */
    private void show_info(int info_id) {

        // The id is passed as a string resource, so the toast shows the localized text.
        Toast toast = Toast.makeText(MissioninfoActivityPointsRecordList.this, info_id, Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Renders one redeemed item per row; getItem and getItemId return the position, not the
     * detail.
     */
    class infoList extends BaseAdapter {
        private List<MissionInfoDetail> detailk_list = new ArrayList<MissionInfoDetail>();

        /**
         * Keeps the given list reference rather than copying it, so it shares the handler's
         * missioninfodetail_arry.
         */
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

            // Rows whose product number is missing from datamapping show a single space as the
            // name and fall into the request-state descriptions below.
            if (datamapping.get(Integer.toString(detail.getProductNoWithPointsMission())) != null)
            {
                holder.name.setText(datamapping.get(Integer.toString(detail.getProductNoWithPointsMission())).getProductName());
            }else{
                holder.name.setText(" ");
            }
                // 依商品 type 與 calories 狀態顯示不同說明
            if(datamapping.get(Integer.toString(detail.getProductNoWithPointsMission())) != null && datamapping.get(Integer.toString(detail.getProductNoWithPointsMission())).getType()== 0){
                // Example: a type 0 product with calories 0 reads as tappable and unused, and with
                // calories 1 as exchanged; products of another type, or unknown ones, read as
                // still requested at 0 and as sent otherwise.
                if(detail.getCalories() ==0)
                    holder.desc.setText("說明：此選項可直接點擊執行兌換（未使用）");
                else
                    holder.desc.setText("說明：已完成兌換");
            }else{
                if(detail.getCalories() ==0){
                    holder.desc.setText("說明：獎勵申請中");
                }else{
                    holder.desc.setText("說明：已完成發送");
                }
            }

            // The date shown is the detail's finish time formatted by GMTTransfer.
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
