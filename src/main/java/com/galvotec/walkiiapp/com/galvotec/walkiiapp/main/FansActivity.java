/*
 * Shows two lists of accounts fetched from a follows API for the locally stored account, with two
 * tab buttons switching which list's panel is visible. Tapping a row opens ProfileActivity with
 * that account passed as JSON. onCreate sets up the header, views and image loader and loads the
 * local account, and each onResume starts a reload. GetAccount's worker thread posts the raw
 * "dataList" and "dataList2" strings to the Friend_List handler, which parses them into
 * array_account and array_account2 and sets an ItemAdapter on each list. The click listeners index
 * those same arrays, so each list's adapter and listener must be built from the same array.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FansActivity extends AppCompatActivity {

    /**
     * Built in findview. It is both the image loader's default and the options passed to every
     * displayImage call in ItemAdapter.
     */
    DisplayImageOptions options;

    /**
     * Starts as the singleton, and init replaces it with the result of getLocAccount. Its serial
     * number is the only field GetAccount sends to the server.
     */
    private Account host = Account.getInstance();
    private ListView lv1 , lv2;
    private ProgressBar progressBar;
    private TextView tv1 , tv2 ;
    private Button btn1, btn2 ;
    private RelativeLayout rl1 , rl2 ;
    /**
     * Backs lv1 and listener, and array_account2 backs lv2 and listener2. The handler replaces
     * both on each successful parse.
     */
    private ArrayList<Account> array_account ;
    private ArrayList<Account> array_account2 ;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Used only to parse the list responses in the handler. The date format lets Account date
     * fields written as "yyyy-MM-dd HH:mm:ss" be read.
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        // The system action bar is hidden because Actionbar() wires the back button and title
        // found in this activity's own layout.
        getSupportActionBar().hide();

        Actionbar();
        findview();
        // onResume runs after onCreate, so host and all views are set before the first GetAccount
        // call reads them.
        init();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Drops the current row views before the reload. The lists only get new adapters once the
        // handler receives the response.
        lv1.removeAllViewsInLayout();
        lv2.removeAllViewsInLayout();
        progressBar.setVisibility(View.VISIBLE);
        GetAccount();

    }

    private void init() {
        host = host.getLocAccount(FansActivity.this);
    }

    private void Actionbar() {
        Button btn_back = (Button)findViewById(R.id.btn_back);
        TextView tv_title = (TextView)findViewById(R.id.tv_title);

        tv_title.setText(R.string.title_follow);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FansActivity.this.finish();
            }
        });
    }

    private void findview() {

        // A missing or failed image falls back to the same placeholder. RGB_565 uses 2 bytes per
        // pixel instead of 4, and results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_nobody_v1)
                .showImageOnFail(R.drawable.pic_nobody_v1).bitmapConfig(Bitmap.Config.RGB_565).
                        imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory().cacheOnDisc().build();

        // WeakMemoryCache lets the garbage collector reclaim cached bitmaps, and FIFO loads images
        // in request order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(FansActivity.this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        ImageLoader.getInstance().init(config);

        lv1 = (ListView)findViewById(R.id.lv1);
        lv2 = (ListView)findViewById(R.id.lv2);
        tv1 = (TextView)findViewById(R.id.tv1);
        tv2 = (TextView)findViewById(R.id.tv2);
        rl1 = (RelativeLayout)findViewById(R.id.rl1);
        rl2 = (RelativeLayout)findViewById(R.id.rl2);
        btn1 = (Button)findViewById(R.id.btn1);
        btn2 = (Button)findViewById(R.id.btn2);

        progressBar = (ProgressBar)findViewById(R.id.progressBar1);

        lv1.setDivider(null);
        lv2.setDivider(null);

        // The first tab starts selected: the selected button has gray text, the other light gray,
        // and only rl1 is visible.
        btn1.setText(R.string.tab_ufollow);
        btn2.setText(R.string.tab_followu);

        btn1.setTextColor(Color.GRAY);
        btn2.setTextColor(Color.rgb(210, 210, 210));

        rl1.setVisibility(RelativeLayout.VISIBLE);
        rl2.setVisibility(RelativeLayout.GONE);

        // Switching tabs only swaps colors and visibility. Both lists are already loaded, so no
        // request is made.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn1.setTextColor(Color.GRAY);
                btn2.setTextColor(Color.rgb(210, 210, 210));
                rl1.setVisibility(RelativeLayout.VISIBLE);
                rl2.setVisibility(RelativeLayout.GONE);
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn2.setTextColor(Color.GRAY);
                btn1.setTextColor(Color.rgb(210, 210, 210));
                rl2.setVisibility(RelativeLayout.VISIBLE);
                rl1.setVisibility(RelativeLayout.GONE);
            }
        });

    }

    /**
     * The position maps directly into array_account because lv1's adapter was built from that same
     * list.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            Account a_data = array_account.get(position);
            toProfile(a_data);
        }
    };

    private AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            Account a_data = array_account2.get(position);
            toProfile(a_data);
        }
    };

    /**
     * The request runs on a worker thread, and the two lists are passed as strings to Friend_List.
     * On any exception, including a missing dataList or dataList2 key, both lists get "null".
     */
    private void GetAccount() {
        // The HTTP call runs off the main thread, since Android rejects network access on the main
        // thread.
        Thread t = new Thread(new Runnable() {

            public void run() {

                String api_url = getText(R.string.api_getFollows).toString();
                Gson gson = new Gson();
                Map<String, Object> map = new HashMap<String, Object>();
                // The request body is a JSON object with a single "serialNo" field.
                map.put("serialNo", host.getSerialNo());
                String requestString = gson.toJson(map);
                Bundle data = new Bundle();

                try {

                    String response = HttpUtile.getHtmlByPost(api_url, requestString);

                    if(response!=null){
                        JSONObject jsonresponse = new JSONObject(response);
                        // getString returns an array value as its JSON text, and a JSON null value
                        // as the text "null", which is the same marker the handler tests for.
                        data.putString("response",jsonresponse.getString("dataList"));
                        data.putString("response2",jsonresponse.getString("dataList2"));
                    }else{
                        data.putString("response","null");
                        data.putString("response2","null");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    data.putString("response","null");
                    data.putString("response2","null");
                }
                //將內容放入Message物件
                //以便在handler內作處理
                Message msg = new Message();
                msg.setData(data);
                // Friend_List was created with the activity on the main thread, so the message is
                // handled there, where views may be touched.
                Friend_List.sendMessage(msg);
            }

        });
        t.start();
    }

    private Handler Friend_List = new Handler() {

        @Override
        public void handleMessage(Message msgs) {
            super.handleMessage(msgs);

            // GetAccount always sets both keys, with "null" as the marker for no data.
            final String response = msgs.getData().getString("response");
            final String response2 = msgs.getData().getString("response2");
            //更新listview
            if(response.equals("null")){
                tv1.setText(R.string.label_no_data);
                progressBar.setVisibility(View.INVISIBLE);
            }else{

                try {
                    array_account = new ArrayList<Account>();
                    array_account2 = new ArrayList<Account>();

                    // The TypeToken keeps the generic List<Account> type for Gson. For example,
                    // "[]" gives an empty list, so the no-data label is shown and lv1 gets an
                    // empty adapter.
                    List<Account> datalist = gson.fromJson(response, new TypeToken<List<Account>>(){}.getType());

                    for (Account re : datalist) {
                        array_account.add(re);
                    }

                    if(array_account.size()==0){
                        tv1.setText(R.string.label_no_data);
                    }

                    ItemAdapter newsAdapter = new ItemAdapter();
                    newsAdapter.setlist(array_account);
                    lv1.setAdapter(newsAdapter);

                    lv1.setOnItemClickListener(listener);

                    // The progress bar is hidden here when the first list is set; the second
                    // list's result does not change it.
                    progressBar.setVisibility(View.INVISIBLE);

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

            if(response2.equalsIgnoreCase("null")){
                tv2.setText(R.string.label_no_data);
                // A null adapter clears any rows lv2 still shows from before.
                lv2.setAdapter(null);
            }else{

                try {
                    array_account2 = new ArrayList<Account>();

                    List<Account> datalist = gson.fromJson(response2, new TypeToken<List<Account>>(){}.getType());

                    for (Account re : datalist) {
                        array_account2.add(re);
                    }

                    if(array_account2.size()==0){
                        tv2.setText(R.string.label_no_data);
                    }

                    ItemAdapter newsAdapter = new ItemAdapter();
                    newsAdapter.setlist(array_account2);
                    lv2.setAdapter(newsAdapter);

                    lv2.setOnItemClickListener(listener2);

                } catch (Exception e) {
                    lv2.setAdapter(null);
                    System.out.println(e.getMessage());
                }

            }

        }
    };

    /**
     * Turns an account list into rows with a name and an avatar. setlist must be called before the
     * adapter is attached, because getCount reads datalist. getItem returns the position, not the
     * account, which is why the click listeners read the activity's arrays.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList<Account> datalist;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

        public int getCount() {
            return datalist.size();
        }

        public void setlist(ArrayList<Account> es) {
            this.datalist = es;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled row views keep their ViewHolder in the tag, so findViewById runs only when a
         * row is first inflated.
         */
        public View getView(int position, View runnable, ViewGroup parent) {
            ViewHolder holder;

            if (runnable == null) {
                runnable = FansActivity.this.getLayoutInflater().inflate(R.layout.list_fans,parent,false);
                holder = new ViewHolder();
                holder.img = (ImageView) runnable.findViewById(R.id.img);
                holder.name = (TextView) runnable.findViewById(R.id.name);
                runnable.setTag(holder);
            } else {
                holder = (ViewHolder) runnable.getTag();
            }


            Account a = datalist.get(position);
            holder.name.setText(a.getName());
            // Loads the image asynchronously into the row. An empty URI or a failed load shows the
            // placeholder from options.
            imageLoader.displayImage(a.getImage(), holder.img, options, animateFirstListener);

            return runnable;
        }

        private class ViewHolder {
            public ImageView img;
            public TextView name;
        }

    }

    /**
     * Serializes the account with a plain Gson, without the date format, and passes it under the
     * "data" extra to ProfileActivity.
     */
    private void toProfile(Account a_data){

        Gson gson = new Gson();
        String noti_news = gson.toJson(a_data);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", noti_news);
        intent.putExtras(bundle);
        intent.setClass(FansActivity.this,ProfileActivity.class);
        startActivity(intent);

    }

}
