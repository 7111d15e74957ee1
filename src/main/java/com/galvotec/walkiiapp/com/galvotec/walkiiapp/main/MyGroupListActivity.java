/*
 * Lists the groups the signed-in account belongs to and opens a chosen group in GroupMainActivity.
 * onCreate sets up the image loader and the list, then the title bar, then API_GetGroupList.
 * API_GetGroupList posts the account serial number on a worker thread and passes the reply's
 * dataList, or "null" on failure, to mHandler_group. The handler parses that JSON into Vendor
 * objects held in group_list, copies enterprise vendors to shared preferences and binds
 * mGroupAdapter to the list. A tap serializes the vendor at that position and passes it to
 * GroupMainActivity as the "data" extra.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MyGroupListActivity extends AppCompatActivity {
    private ListView lv;

    /**
     * Vendors in server order; the click listener and the adapter both index into it by list
     * position, so it is read only after the handler fills it.
     */
    private ArrayList group_list;
    private TextView tvIndex;
    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
    DisplayImageOptions options ;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_only_activity);
        getSupportActionBar().hide();
        findview();
        Actionbar();
        init();
    }

    private void init() {

        API_GetGroupList();

    }

    /**
     * Rebuilds the account from the JSON saved under "account" in the "loc_data" preferences; Gson
     * returns null when nothing is stored.
     */
    private Account getHost()
    {
        SharedPreferences spref= getSharedPreferences("loc_data", MODE_PRIVATE);
        String json = spref.getString("account", null);
        Gson gson = new Gson();
        Account user = gson.fromJson(json, Account.class);
        return user;
    }

    private void findview() {
        //Set diaplay setting
        options = new DisplayImageOptions.Builder().
                bitmapConfig(Bitmap.Config.RGB_565).
                imageScaleType(ImageScaleType.IN_SAMPLE_INT).
                cacheInMemory().//緩存至記憶體
                        cacheOnDisc().//緩存值SD卡
                        build();
        // Configures the singleton loader with a weak-reference memory cache and first-in,
        // first-out task order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this) .defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);
        lv = (ListView) findViewById(R.id.listView);
        lv.setOnItemClickListener(listener);
        tvIndex = (TextView) findViewById(R.id.tvIndex);
    }

    private void Actionbar() {
        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tvaction = (TextView) findViewById(R.id.tv_title);
        tvaction.setText(R.string.title_myGroup);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The vendor is sent as JSON with the same date format the list was parsed with, so
            // GroupMainActivity can read it back.
            Vendor vendor_selected = (Vendor)group_list.get(position);
            Gson gson= new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            String vendor_str = gson.toJson(vendor_selected);
            toNewGroupActivity(vendor_str,position);
        }
    };

    /**
     * Saves a string under datapara in the "loc_data" preferences with a synchronous commit.
     */
    public void inputData_String(String datapara, String inputdata)
    {
        SharedPreferences spref= getSharedPreferences("loc_data", MODE_PRIVATE);
        SharedPreferences.Editor editor=spref.edit();
        editor.putString(datapara, inputdata);
        editor.commit();

        SharedPreferences.Editor sharedata = getSharedPreferences("loc_data", MODE_PRIVATE).edit();
        sharedata.putString(datapara,inputdata);
        sharedata.commit();
    }


    /**
     * Bound to the main thread's Looper because the activity is constructed there, so it may
     * update tvIndex and lv. A "null" response shows label_no_group, while an empty list sets no
     * adapter and leaves the label unchanged.
     */
    private Handler mHandler_group = new Handler()
    {
        public void handleMessage(final Message msg)
        {

            super.handleMessage(msg);
            Bundle data = msg.getData();
            String response = data.getString("response");
            if(response.equalsIgnoreCase("null"))
            {

                tvIndex.setText(R.string.label_no_group);
            }else{
                try
                {
                    group_list = new ArrayList();
                    List response_list;
                    int row=0;
                    //組成 group_list <Vendor>
                    Gson gson= new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    Type listType = new TypeToken<List<Vendor>>() {
                    }.getType();
                    // TypeToken supplies the generic List<Vendor> type that Gson needs to build
                    // Vendor elements rather than maps.
                    response_list= (List) gson.fromJson(response, listType);
                    Iterator itr = response_list.iterator();
                    while(itr.hasNext())
                    {
                        Vendor mVendor = (Vendor)itr.next();
                        // row always equals the current list size here, so add(row, …) appends and
                        // keeps server order; row also counts the vendors for the check below.
                        group_list.add(row,mVendor);
                        row++;
                        //判斷"是否為企業"
                        if(mVendor.isEnterprise())
                        {
                            String vendor_str = gson.toJson(mVendor);
                            inputData_String("vendor",vendor_str);
                        }
                    }
                    if(row>0)
                    {
                        mGroupAdapter mgroupAdapter = new mGroupAdapter();
                        mgroupAdapter.setGroup(group_list);

                        lv.setAdapter(mgroupAdapter);
                    }

                }catch(Exception e)
                {   Log.d("note","fail");
                    // Parse errors are only logged; the list keeps whatever adapter it had before.
                    System.out.println(e.getMessage());
                }
            }

        }
    };
    /**
     * Adapter over a list of Vendor objects that setGroup supplies before the adapter is attached.
     * Each row shows the member count, the name, the icon and the banner.
     */
    class mGroupAdapter extends BaseAdapter {
        private ArrayList listdata;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();


        public void setGroup(ArrayList g) {
            listdata = g;
        }

        public int getCount() {
            return listdata.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public void setImg(HashMap map) {
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when no recycled view is offered. The ViewHolder cached in
            // the tag avoids repeated lookups, and the font asset is loaded once per inflated row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.list_mygroup, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.bg = (ImageView) convertView.findViewById(R.id.image2);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.count.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Vendor temp = (Vendor)listdata.get(position);
            holder.count.setText(""+ temp.getMember());
            holder.name.setText(temp.getName());
            // Icon and banner load asynchronously through the shared loader, each with its own
            // display listener.
            imageLoader.displayImage(temp.getIconUrl(), holder.image, options, animateFirstListener2); //display img
            imageLoader.displayImage(temp.getBannerUrl(), holder.bg, options, animateFirstListener); //display img

            return convertView;
        }

        private class ViewHolder {
            public ImageView image;
            public ImageView bg;
            public TextView count;
            public TextView name;
        }


    }



    /**
     * The account serial number is read before the try, so an account must already be saved. A
     * null result, a missing dataList or an exception inside the try all send "null" to the
     * handler.
     */
    private void API_GetGroupList() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                HashMap mhashMap = new HashMap();
                mhashMap.put("accountSerialNo",getHost().getSerialNo());
                String url = getText(R.string.api_getMyGroup).toString();
                String postdata = new Gson().toJson(mhashMap);
                try {
                    String result = HttpUtile.getHtmlByPost(url, postdata);
                    if(result != null)// ok
                    {
                        JSONObject resultObject = new JSONObject(result);// 讀取URL內容
                        String challenges_str= resultObject.getString("dataList");
                        Log.d("info", "data= " + challenges_str);
                        data.putString("response", challenges_str);
                    }else{ //error
                        data.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_group.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    data.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_group.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * Starts GroupMainActivity with the vendor JSON in the "data" extra.
     */
    public void toNewGroupActivity(String data, int pos) {

        Intent mIntent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putString("data",data);
        mIntent.putExtras(mBundle);
        mIntent.setClass(this, GroupMainActivity.class);
        startActivity(mIntent);
    }






}
