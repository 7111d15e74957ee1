/*
 * Shows two lists of accounts, filled from a follow-list API, under two tabs that swap which list
 * is visible. onCreate hides the action bar, sets up the title bar, configures the global image
 * loader and binds the views; init then replaces host with the locally stored account. Each
 * onResume clears the rows, shows the progress bar and calls GetAccount. GetAccount posts the host
 * serial number on a worker thread and passes the dataList and dataList2 JSON strings to the
 * Friend_List handler. The handler parses those strings on the main thread into array_account and
 * array_account2 and attaches an ItemAdapter to each list. Tapping a row opens ProfileActivity
 * with that account serialized as JSON.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FansActivity extends BaseActivity {


    /**
     * Starts as the shared instance and is replaced in init with the stored account; GetAccount
     * reads its serial number.
     */
    private Account host = Account.getInstance();
    private ProgressBar progressBar;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The date pattern lets Gson parse date fields in the Account JSON from the server.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private ListView lv1, lv2;
    private TextView tv1, tv2;
    private Button btn1, btn2;
    private RelativeLayout rl1, rl2;

    @Override
    public void onResume() {
        super.onResume();
        // Removes the row views now shown before the reload; the old adapters stay until the
        // handler replaces them.
        lv1.removeAllViewsInLayout();
        lv2.removeAllViewsInLayout();
        progressBar.setVisibility(ProgressBar.VISIBLE);
        GetAccount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        this.getSupportActionBar().hide();
        Actionbar();
        findview();
        init();
    }

    private void init() {
        // Runs in onCreate, so host is set before onResume starts the first request.
        host = host.getLocAccount(this);

    }

    private void Actionbar() {

        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(R.string.title_follower);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void findview() {
        // Rows with an empty or failing image URL show the same placeholder; RGB_565 uses two
        // bytes per pixel instead of four, and IN_SAMPLE_INT downsamples by whole-number factors.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        // Images are cached weakly in memory and loaded in request order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(FansActivity.this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);
        lv1 = (ListView) findViewById(R.id.lv1);
        lv2 = (ListView) findViewById(R.id.lv2);
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        rl1 = (RelativeLayout) findViewById(R.id.rl1);
        rl2 = (RelativeLayout) findViewById(R.id.rl2);
        btn1 = (Button) findViewById(R.id.btn1);
        btn2 = (Button) findViewById(R.id.btn2);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        lv1.setDivider(null);
        lv2.setDivider(null);

        // Starts on the first tab: gray text marks the selected tab, light gray (210,210,210) the
        // other, and only the matching container is visible.
        btn1.setText(R.string.tab_u_follow);
        btn2.setText(R.string.tab_follow_u);
        btn1.setTextColor(Color.GRAY);
        btn2.setTextColor(Color.rgb(210, 210, 210));
        rl1.setVisibility(RelativeLayout.VISIBLE);
        rl2.setVisibility(RelativeLayout.GONE);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                btn1.setTextColor(Color.GRAY);
                btn2.setTextColor(Color.rgb(210, 210, 210));
                rl1.setVisibility(RelativeLayout.VISIBLE);
                rl2.setVisibility(RelativeLayout.GONE);
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                btn2.setTextColor(Color.GRAY);
                btn1.setTextColor(Color.rgb(210, 210, 210));
                rl2.setVisibility(RelativeLayout.VISIBLE);
                rl1.setVisibility(RelativeLayout.GONE);
            }
        });
    }

    /**
     * Created on the main thread with no explicit Looper, so messages are handled there; both
     * "response" and "response2" must be present, and the literal text "null" means no data.
     */
    private Handler Friend_List = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = msg.getData().getString("response");
            String result2 = msg.getData().getString("response2");

            if (result.equals("null")) {
                tv1.setText(R.string.label_no_data);
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            } else {
                try {
                    // Both lists are reset here, and array_account2 is rebuilt again below, so a
                    // failure in the first parse does not leave stale second-list items.
                    array_account = new ArrayList<Account>();
                    array_account2 = new ArrayList<Account>();
                    List<Account> account = gson.fromJson(result, new TypeToken<List<Account>>() {
                    }.getType());
                    for (Account account1 : account) {
                        array_account.add(account1);
                    }
                    // An empty list still gets an adapter with zero rows; only the label reports
                    // that there is no data.
                    if (array_account.size() == 0)
                        tv1.setText(R.string.label_no_data);
                    ItemAdapter itemadapter = new ItemAdapter();
                    itemadapter.setlist(array_account);
                    lv1.setAdapter(itemadapter);
                    // The listener indexes array_account, the same list the adapter holds, so row
                    // positions match.
                    lv1.setOnItemClickListener(listener);
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                } catch (Exception _Exception) {
                    // A parse failure here only logs the message and leaves lv1 as it was.
                    System.out.println(_Exception.getMessage());
                }

            }

            if (result2.equalsIgnoreCase("null")) {
                tv2.setText(R.string.label_no_data);
                // The second list has no progress bar of its own; clearing its adapter leaves the
                // tab empty.
                lv2.setAdapter(null);
            } else {
                try {
                    array_account2 = new ArrayList<Account>();
                    List<Account> account2 = gson.fromJson(result2, new TypeToken<List<Account>>() {
                    }.getType());
                    for (Account account1 : account2) {
                        array_account2.add(account1);
                    }
                    if (array_account2.size() == 0)
                        tv2.setText(R.string.label_no_data);
                    ItemAdapter itemadapter = new ItemAdapter();
                    itemadapter.setlist(array_account2);
                    lv2.setAdapter(itemadapter);
                    lv2.setOnItemClickListener(listener2);
                } catch (Exception _Exception) {
                    // On a parse failure the second tab is also emptied, unlike the first list,
                    // which keeps its old adapter.
                    lv2.setAdapter(null);
                    System.out.println(_Exception.getMessage());
                }
            }
        }
    };
    /**
     * arg2 is the tapped row position, used as an index into array_account.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            toProfile(array_account.get(arg2));
        }
    };
    /**
     * arg2 indexes array_account2, the list behind lv2.
     */
    private AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            toProfile(array_account2.get(arg2));
        }
    };
    /**
     * Written only by the handler on the main thread; the click listeners that read these lists
     * are attached only after they are filled.
     */
    private ArrayList<Account> array_account;
    private ArrayList<Account> array_account2;

    // 取得好友資料與狀態
    private void GetAccount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends the body {"serialNo": host serial}; a null response, or a missing dataList
                // or dataList2 key (getString throws), ends with both values set to "null".
                String api_url = getText(R.string.api_getFollows).toString();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("serialNo", host.getSerialNo());
                String param = new Gson().toJson(params);

                Bundle data = new Bundle();
                try {

                    String response = HttpUtile.getHtmlByPost(api_url, param);

                    if (response != null) {
                        // use JSONObject for parsing
                        JSONObject obj = new JSONObject(response);
                        data.putString("response", obj.getString("dataList"));
                        data.putString("response2", obj.getString("dataList2"));
                    } else {
                        data.putString("response", "null");
                        data.putString("response2", "null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    data.putString("response", "null");
                    data.putString("response2", "null");
                }
                Message msg = new Message();
                msg.setData(data);
                // Results go back through the handler because views may only be changed on the
                // main thread. On any exception both lists get the "null" fallback.
                Friend_List.sendMessage(msg);


            }
        }).start();
    }

    // 跳到其他人的資訊頁
    private void toProfile(Account account) {
        // Passes the whole account as a JSON string in the "data" extra rather than passing only
        // an id.
        Gson gson = new Gson();
        String json = gson.toJson(account);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        intent.putExtras(bundle);
        intent.setClass(FansActivity.this, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * getCount reads datalist directly, so setlist must be called before the adapter is set on a
     * ListView; getItem returns the position.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList<Account> datalist;

        public int getCount() {
            return datalist.size();
        }

        public void setlist(ArrayList<Account> list) {
            datalist = list;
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
            final ItemAdapter.ViewHolder holder;
            if (arg1 == null) {
                arg1 = getLayoutInflater().inflate(R.layout.list_fans, arg2, false);
                holder = new ItemAdapter.ViewHolder();
                holder.img = (ImageView) arg1.findViewById(R.id.img);
                holder.name = (TextView) arg1.findViewById(R.id.name);
                arg1.setTag(holder);
            } else holder = (ItemAdapter.ViewHolder) arg1.getTag();
            Account temp = datalist.get(arg0);
            holder.name.setText(temp.getName());
            // The image loads asynchronously into the row's view, using the shared options and
            // this adapter's first-display listener.
            imageLoader.displayImage(temp.getImage(), holder.img, options, animateFirstListener);

            return arg1;
        }

        private class ViewHolder {
            public ImageView img;
            public TextView name;
        }

        /**
         * Each adapter creates its own listener instance when it is constructed.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

    }
}
