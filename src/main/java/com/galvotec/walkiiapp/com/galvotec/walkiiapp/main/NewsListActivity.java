/*
 * Shows a list of news items and opens a tapped item's URL in WebViewOnlyActivity. onCreate
 * configures the shared ImageLoader, the list and the back button, then fetches the news list on a
 * worker thread. The JSON goes through mHandler_news on the main thread, which parses it into
 * newslist and installs a new adapter when there is at least one item. A tap reports the view to
 * the server through News, opens the page, and raises that item's local view count so the row's
 * "Hot" number updates without a re-fetch. newslist is the same list object the adapter holds, so
 * changes made through either one are seen by both.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NewsListActivity extends AppCompatActivity {
    private ListView lv ;
    private ArrayList newslist;
    private news_Adapter newAdapter;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The position indexes newslist, which setGroup hands to the adapter unchanged, so it names
     * the same News object the row shows.
     */
    private AdapterView.OnItemClickListener listener =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            News news = (News) newslist.get(position);
            API_addNewView(news.getSerialNo());
            toWebView(news.getUrl());
            // Raising the count locally and calling notifyDataSetChanged rebinds the visible rows,
            // so the new "Hot" value appears at once.
            newAdapter.setCount(position);
            newAdapter.updateInfo(position);
            newAdapter.notifyDataSetChanged();
        }
    };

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
        API_GetNewsList();
    }

    /**
     * Uses the same image options as the mission list: RGB_565 bitmaps, integer downsampling, and
     * memory and disk caching.
     */
    private void findview() {
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration dconfig = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // Reinitializes the process-wide ImageLoader singleton with these defaults.
        imageLoader.init(dconfig);
        lv = (ListView)findViewById(R.id.listView);
        lv.setOnItemClickListener(listener);
    }
    private void Actionbar(){
        Button back = (Button)findViewById(R.id.btn_back);
        TextView title = (TextView)findViewById(R.id.tv_title);
        title.setText("NEWS");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * Reports a view of the news item with the given serial number.
     **/
    private void API_addNewView(int SerialNo) {
        News news = new News();
        news.API_addNewView(SerialNo,this);
    }


    /**
     * Loads the news list and passes the "dataList" JSON to mHandler_news.
     **/
    private void API_GetNewsList(){
        // Runs the request off the UI thread, because Android rejects network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Map<String, String> map = new HashMap<String, String>();
                String urlstr = getText(R.string.api_get_newslist).toString();
                Gson gson = new Gson();
                String json = gson.toJson(map);
                try {
                    String strRet;
                    strRet = HttpUtile.getHtmlByPost(urlstr,"");
                    JSONObject jObj = new JSONObject(strRet);
                    String dataList = jObj.getString("dataList");
                    if(strRet != null){
                        bundle.putString("response",dataList);
                    }else{
                        bundle.putString("response","null");
                    }
                    // A message is sent whenever the response parses, and the handler decides
                    // whether the payload holds any data.
                    Message message = new Message();
                    message.setData(bundle);
                    mHandler_news.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //API狀態
    private Handler mHandler_news = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // A JSON null under "dataList" reads back as the text "null", so parsing is skipped
            // and no adapter is set.
            if(!response.equalsIgnoreCase("null")){
                try {
                    // newslist is replaced on each response, so the click listener always indexes
                    // the list that the current adapter displays.
                    newslist = new ArrayList();
                    Gson gson= new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();
                    int count = 0;
                    List<News> list_news = gson.fromJson(response,new TypeToken<List<News>>(){}.getType());
                    for (News news:list_news){
                        newslist.add(news);
                        count++;
                    }
                    // With an empty array, no adapter is installed, so the list shows no rows and
                    // receives no taps.
                    if(count > 0){
                        newAdapter = new news_Adapter();
                        newAdapter.setGroup(newslist);
                        lv.setAdapter(newAdapter);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };
    /**
     * Binds News items to list_news rows and lets the click listener raise an item's view count in
     * place.
     */
    class news_Adapter extends BaseAdapter{
        private ArrayList list ;
        public void setGroup(ArrayList list) {
            this.list = list;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        public void setImg(HashMap img){
        }
        /**
         * Adds one to the stored view count of the item at this position; for example, 5 becomes 6
         * and then shows as "Hot: 6".
         */
        public void setCount(int position) {
            News n = (News) list.get(position);
            n.setViewCount(n.getViewCount()+1);
            list.set(position,n);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup viewgroup) {
            ViewHolder holder;
            // Inflates each row once and caches its child views in the tag, so recycled rows skip
            // the lookups.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_news, viewgroup, false);
                holder = new ViewHolder();
                holder.image    = (ImageView) convertView.findViewById(R.id.image);
                holder.view     = (TextView)  convertView.findViewById(R.id.view);
                holder.title    = (TextView)  convertView.findViewById(R.id.title);
                holder.type     = (TextView) convertView.findViewById(R.id.type);
                holder.author     = (TextView) convertView.findViewById(R.id.author);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            News p = (News) list.get(position);

            holder.view.setText("Hot: "+p.getViewCount());
            holder.title.setText(p.getInfo());   //標題
            holder.author.setText(p.getAuthor());
            holder.type.setText(p.getCategory());
            // The image loads asynchronously, with animateFirstListener2 handling how it first
            // appears.
            imageLoader.displayImage(p.getImageUrl(), holder.image, options, animateFirstListener2);

            return convertView;
        }

        private class ViewHolder {
            public TextView title;
            public TextView view;
            public TextView author;
            public TextView type;
            public ImageView image;
        }

        /**
         * Converts the adapter position to a child index among the visible rows. For example,
         * position 7 with first visible position 4 gives child 3, and positions above the first
         * visible row are ignored.
         */
        public void updateInfo(int position) {
            //得到第一个可显示控件的位置，
            int visiblePosition = lv.getFirstVisiblePosition();
            if (position - visiblePosition >= 0) {
                //得到要更新的item的view
                View view = lv.getChildAt(position - visiblePosition);
            }

        }

        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();
    }

    /**
     * Passes the article URL under the "url" extra to WebViewOnlyActivity.
     */
    private void toWebView(String url){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        intent.putExtras(bundle);
        intent.setClass(this,WebViewOnlyActivity.class);
        startActivity(intent);
    }
}
