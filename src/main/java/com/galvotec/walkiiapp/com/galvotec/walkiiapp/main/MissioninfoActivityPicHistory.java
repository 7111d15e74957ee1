/*
 * Shows the achievement entries (picture, title, date, heart count and note) recorded for one
 * mission. onCreate runs findView, which binds the views and configures the image loader, then
 * initsetting, which parses the mission passed as JSON in the intent extras, fills the total label
 * and starts API_GetImgList. That method posts the account serial and mission number on a worker
 * thread and hands the server's dataList text, or the marker "null", to mHandler_. The handler
 * parses that text on the main thread into Achievements and installs a new ItemAdapter. findView
 * must run before initsetting, because initsetting writes tvSum and the adapter reads options.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicHistory extends AppCompatActivity {

    /**
     * Parsed in initsetting; the request uses its mission number, and its type decides both the
     * total label format and each row's note layout.
     */
    private MyMissionInfo myMissionInfo;

    private ArrayList<MyMissionInfo> arraylist = new ArrayList<MyMissionInfo>();

    /**
     * Replaced with a freshly parsed list on every response handled by mHandler_.
     */
    private List<Achievements> list = new ArrayList<Achievements>();

    /**
     * Loaded from local storage in initsetting before the worker thread starts, so the request can
     * read its serial number.
     */
    private Account accountinfo = null;

    private TextView tvSum;
    private TextView tvIndex;

    private ListView listview;

    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

    /**
     * Built in findView; used as the loader's default options and for every row image.
     */
    DisplayImageOptions options;

    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Created during construction on the UI thread, so it is bound to the main looper; the worker
     * thread only posts here, and views are touched only in this method.
     */
    private Handler mHandler_ = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("response");
            // The marker arrives for a null HTTP response or any worker exception; a dataList that
            // is JSON null also reads back as the string null and lands here.
            if (data.equalsIgnoreCase("null")) {// 沒有資料
                tvIndex.setText(R.string.label_no_data);
            } else {
                try {
                    list = new ArrayList<Achievements>();
                    Gson gson = new GsonBuilder().setDateFormat(
                            "yyyy-MM-dd HH:mm:ss").create();
                    TypeToken<List<Achievements>> token = new TypeToken<List<Achievements>>() {
                    };
                    // Expects a JSON array; if parsing throws, the error is printed and the list
                    // view keeps whatever adapter it had.
                    list = gson.fromJson(data, token.getType());

                    // An empty array shows the no-data label but still installs an empty adapter.
                    if (list.size() == 0) {
                        tvIndex.setText(R.string.label_no_data);
                    }
                    ItemAdapter adapterP = new ItemAdapter();
                    adapterP.setList(list);
                    listview.setAdapter(adapterP);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, otherwise Android throws at runtime.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.missioninfo_detail_page);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        this.getSupportActionBar().hide();
        findView();
        initsetting();
        // The title is left blank; only the back button is wired.
        Actionbar(" ");
    }

    private void Actionbar(String title) {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);

        tvTitle.setText(title);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MissioninfoActivityPicHistory.this.finish();
            }
        });
    }

    private void initsetting() {
        Bundle bundle = this.getIntent().getExtras();
        // The caller is expected to put the mission JSON under "data"; with no extras, bundle is
        // null and this line throws.
        String myjson = bundle.getString("data");
        bundle.getInt("id");
        myMissionInfo = gson.fromJson(myjson,MyMissionInfo.class);
        // Type 64 gets a kcal suffix, so calorie 120 shows "120 kcal"; type 68 shows the bare
        // number; any other type keeps the "0 kcal" placeholder from findView.
        if(myMissionInfo.getType().intValue() == 64)
            tvSum.setText(myMissionInfo.getCalorie()+" kcal");
        else if(myMissionInfo.getType().intValue() == 68)
            tvSum.setText(myMissionInfo.getCalorie()+" ");
        accountinfo = new Account().getLocAccount(this);
        API_GetImgList();
    }

    /**
     * Returns the stored "token" from the private "loc_data" preferences, or null when none was
     * saved.
     */
    private String getToken() {
        SharedPreferences pref = getSharedPreferences("loc_data",
                Activity.MODE_PRIVATE); // name, mode
        String token = pref.getString("token", null);
        return token;
    }

    private void API_GetImgList()
    {
        // The HTTP call runs off the main thread, since Android rejects network access on the UI
        // thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {// response
                Bundle b = new Bundle();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("accountSerialNo", accountinfo.getSerialNo());
                params.put("missionNo", myMissionInfo.getMissionNo());
                String apipath = getText(R.string.api_getachievebymsidanduid)
                        .toString();
                Gson gson = new Gson();
                // The two parameters are sent as one JSON object body, for example
                // {"accountSerialNo":...,"missionNo":...}.
                final String parajson = gson.toJson(params);
                try {
                    final String response = HttpUtile.getHtmlByPost(apipath,
                            parajson);
                    if (response != null) {
                        JSONObject obj = new JSONObject(response);
                        // A response without dataList makes getString throw. The catch then
                        // sends the "null" marker, so the screen shows the no-data label.
                        String ress = obj.getString("dataList");
                        b.putString("response", ress);
                    } else {
                        b.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(b);
                    mHandler_.sendMessage(msg);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    b.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(b);
                    mHandler_.sendMessage(msg);
                    return;
                }

            }

        });

        thread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // The hardware back key closes the screen the same way the back button does; other keys go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Keeps its own list reference, separate from the activity field, so setList must be called
     * before the adapter is attached.
     */
    class ItemAdapter extends BaseAdapter {

        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        private List<Achievements> list = new ArrayList<Achievements>();

        @Override
        public int getCount() {
            return list.size();
        }

        public void setList(List<Achievements> list) {
            this.list = list;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Achievements entry; callers must index the list
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view; recycled rows reuse the
            // ViewHolder stored in their tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.list_pichistory_detail, parent, false);
                holder = new ViewHolder();
                holder.tvdate = (TextView) convertView
                        .findViewById(R.id.tvdate);
                holder.tvtag =  (TextView) convertView
                        .findViewById(R.id.tvtag);
                holder.tvnote = (TextView) convertView.findViewById(R.id.tvnote);
                holder.pic = (ImageView) convertView.findViewById(R.id.img);
                holder.tvheart = (TextView) convertView.findViewById(R.id.lbheart);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Achievements achv = list.get(position);

            String creattimestr = new GMTTransfer().showDatewithyyyymmdd(achv
                    .getId().getTimes());
            // Type 68 rows show only the note; type 64 rows show duration, exercise kcal, a blank
            // line, then the note; any other type shows an empty note.
            String nodestr ;
            if(myMissionInfo.getType().intValue() == 68)
                nodestr = achv.getNote()+"\n";
            else if(myMissionInfo.getType().intValue() == 64)
                nodestr = getText(R.string.label_accumulation_dur)
                        .toString() + " : " + GMTTransfer.stringForTime(achv.getDuration().intValue()) + " \n"
                        + getText(R.string.label_accumulation_kcal)
                        .toString() + " : " + achv.getExerciseKcal() +" kcal\n\n"+ achv.getNote()+"\n";
            else
                nodestr="";

            holder.tvheart.setText(Integer.toString(achv.getHeart().intValue()));
            holder.tvnote.setText(nodestr);
            holder.tvtag.setText(achv.getTitle());
            holder.tvdate.setText(creattimestr);

            // While the image loads, for an empty URL, or on failure, the noimg drawable from
            // options is shown instead.
            imageLoader.displayImage(achv.getImageUrl(), holder.pic, options,
                    animateFirstListener2);

            return convertView;
        }
        private class ViewHolder {
            public TextView tvdate;
            public TextView tvtag;
            public TextView tvnote;
            public TextView tvheart;
            public ImageView pic;
        }

    }

    private void findView() {

        listview = (ListView) findViewById(R.id.listView);
        listview.setDivider(null);


        // RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT downsizes by
        // whole-number factors; results are cached both in memory and on disk.
        options = new DisplayImageOptions.Builder()

                .showStubImage(R.drawable.noimg)
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg).cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc().build();

        // WeakMemoryCache lets the garbage collector reclaim cached bitmaps, and FIFO loads images
        // in the order they were requested.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        // The loader is a process-wide singleton, so this configuration applies only if no earlier
        // init has already set it up.
        imageLoader.init(config);

        tvIndex = (TextView) findViewById(R.id.text);

// add text  label
        TextView tv0= (TextView) findViewById(R.id.my_record);
        tv0.setText(R.string.btn_myrecord);
        TextView tv1= (TextView) findViewById(R.id.index_1);
        tv1.setText(R.string.label_sum);
        tvSum= (TextView) findViewById(R.id.data);
        // Placeholder text until initsetting writes the mission's calorie total.
        tvSum.setText("0 kcal");

    }

    /**
     * Rounds every loaded bitmap with BitmapCircle and fades it in only the first time its URI is
     * displayed.
     */
    private static class AnimateFirstDisplayListener extends
            SimpleImageLoadingListener {

        /**
         * Static, so it remembers displayed URIs across all listener instances; the synchronized
         * wrapper guards access from different threads.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (!firstDisplay) {
                    imageView.setImageBitmap(new BitmapCircle()
                            .toRoundBitmap(loadedImage));

                } else {
                    imageView.setImageBitmap(new BitmapCircle()
                            .toRoundBitmap(loadedImage));
                    // Fades in over 500 ms; a later load of the same URI skips this step because
                    // the URI is recorded below.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                }
                displayedImages.add(imageUri);
            }
        }
    }
}
