/*
 * Shows a mission's course videos as a list that unlocks items strictly in order, and opens a
 * chosen item either as a web page or in the video screen. The mission arrives as JSON in the
 * launching intent. onResume asks MissionDetailViewModel for the course list, and that observer
 * stores the list before requesting completion records from MissionInfoDetailViewModel. The second
 * observer counts those records into countfinishtime and installs a new infoList adapter. The
 * adapter and the click listener then treat rows below that count as done, the row at the count as
 * the next open one, and later rows as locked.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoDetailViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MissioninfoActivityVideoList extends BaseActivity {
    /**
     * Keys are the course list's video indices as strings. Only its emptiness is read, in
     * onResume, to choose between a full reload and a status-only refresh.
     */
    HashMap<String, Boolean> resultlist = new HashMap<String, Boolean>();
    /**
     * Process-wide loader instance; findview configures it before any row asks it for a thumbnail.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Used both to parse the incoming mission JSON and to serialise a MissionDetail for the video
     * screen, so dates on both sides use this pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


    private ListView lv;

    private Button btnmore;

    private TextView Myrecord;

    /**
     * 记录已完成课程数量.
     */
    private int countfinishtime = 0;

    /**
     * 记录该任务的相关数据.
     */
    private MyMissionInfo myMissionInfo;

    /**
     * 记录该任务的相关数据.
     */
    private List<MissionDetail> missiondetail_list;

    /**
     * 记录该任务的相关数据ViewModel.
     */
    private MissionDetailViewModel missionDetailViewModel;

    /**
     * 记录该任务的相关数据ViewModel.
     */
    private MissionInfoDetailViewModel missionInfoDetailViewModel;


    /**
     * 当activity重新恢复时调用，更新任务状态.
     */
    @Override
    public void onResume() {
        super.onResume();
        // onCreate has already registered the observers, so either fetch's result reaches them.
        // The map stays empty until a non-null course list arrives, so a failed first load is
        // retried on the next resume.
        if (resultlist.size() == 0) {
            //解析任務課程清單，可得到課程數量同時更新視頻資訊.
            missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(), getToken());
        } else {
            //重新載入status.
            missionInfoDetailViewModel.fetchMissionInfoListData(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
        }
    }

    /**
     * 建立activity時調用的方法.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        LogcatInfo.logInfo("MissioninfoActivityVideoList", MissioninfoActivityWebVideo.class);
        // findview must run before init, because init writes the mission name into a view of the
        // layout set just above.
        findview();
        init();
        //ViewModel資料建立.
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailViewModel.class);
        // The observers are registered here, before the first onResume fetch, so the first results
        // are not missed.
        observeViewModel();
    }

    /**
     * 建立所有按鈕viewid並設定監聽方法.
     */
    private void findview() {
        // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888. IN_SAMPLE_INT
        // downsamples by an integer factor while decoding, which keeps thumbnails small in memory.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory().cacheOnDisc().build();
        // WeakMemoryCache lets cached bitmaps be reclaimed under memory pressure, and FIFO loads
        // thumbnails in the order the rows request them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        imageLoader.init(config);

        Button btnback;
        btnback = (Button) findViewById(R.id.btn_back);
        lv = (ListView) findViewById(R.id.listView);
        btnmore = (Button) findViewById(R.id.btnmore);

        Myrecord = (TextView) findViewById(R.id.my_record);
        Myrecord.setText(R.string.title_list);

        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }

        });
    }

    /**
     * 初次建置畫面，解析欲顯示任務標題等資料.
     */
    private void init() {
        // Precondition: the launching intent carries a "data" extra holding MyMissionInfo JSON;
        // the mission number parsed here keys every later fetch and URL.
        String data = getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        TextView tvtitle = findViewById(R.id.tv_title);
        tvtitle.setText(myMissionInfo.getMissionName());
    }

    /**
     * 建立ListView.
     */
    class infoList extends BaseAdapter {

        /**
         * Set from missiondetail_list each time an observer rebuilds the adapter, so the rows
         * follow the current course order.
         */
        private List<MissionDetail> listdata;

        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        public void setGroup(List list) {
            listdata = list;
        }

        @Override
        public int getCount() {
            // Row count equals the course list size; getView and the click listener both index
            // that same list by position.
            return listdata.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself rather than the MissionDetail; rows read their data from
            // listdata directly.
            return arg0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public TextView status;
            public TextView name;
            public ImageView img;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                v = getLayoutInflater().inflate(R.layout.list_videoinfo, parent, false);
                holder = new ViewHolder();
                holder.status = (TextView) v.findViewById(R.id.status);
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.img = (ImageView) v.findViewById(R.id.image);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            MissionDetail recbean = listdata.get(position);
            holder.name.setText(recbean.desc1);

            // Status comes from the row's position against countfinishtime, not from any per-item
            // completion flag. With a count of 2, rows 0 and 1 show completed in gray, row 2 shows
            // uncompleted in red, and rows 3 and later show a blank label.
            if (position + 1 > countfinishtime) {
                holder.status.setTextColor(Color.RED);
                if (position == countfinishtime) {
                    holder.status.setText(R.string.label_uncompleted);
                    holder.status.setTextColor(Color.RED);
                } else {
                    // A space rather than an empty text replaces any label left on a recycled row.
                    holder.status.setText(" ");
                }
            } else {
                holder.status.setText(R.string.label_completed);
                holder.status.setTextColor(Color.GRAY);
            }
            // desc2 的第二段為縮圖網址，沒有時使用預設圖.
            String[] separated = recbean.desc2.split("\\,");
            String url = "https://i.imgur.com/FWihSKp.png";
            // desc2 "a,b" yields thumbnail b; with no comma the split has one element and the
            // default image stays.
            if (separated.length > 1) {
                url = separated[1];
            }

            imageLoader.displayImage(url, holder.img, options,
                    animateFirstListener2);

            return v;
        }
    }

    /**
     * 列表項目點擊的監聽者.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // Click rules mirror the row labels: a completed row opens with isplay true, the next
            // open row opens with isplay false, and rows past countfinishtime do nothing.
            if (position < countfinishtime) {
                MissionDetail missiondetail = missiondetail_list.get(position);

                // Category "999" (any letter case) or a param of 0 routes the item to the web
                // view; any other item goes to the video screen.
                if (missiondetail_list.get(position).id.category.equalsIgnoreCase("999") || missiondetail_list.get(position).param == 0) {
                    // The first comma-separated part of desc2 is used as a URL that already has a
                    // query string. The user serial, token, mission number and category are
                    // appended as further parameters.
                    String url = missiondetail.desc2.split("\\,")[0] + "&uid=" + getHost().getSerialNo() + "&token=" + getToken() + "&msid=" + myMissionInfo.getMissionNo()
                            + "&category=" + missiondetail_list.get(position).id.category;
                    toWebView(url);
                } else {
                    toVideo(missiondetail, myMissionInfo.getMissionNo(), true);
                }

            } else if (position == countfinishtime) {
                // This is the single next open item, reached when position equals countfinishtime.
                MissionDetail missiondetail = missiondetail_list.get(position);
                if (missiondetail_list.get(position).id.category.equalsIgnoreCase("999") || missiondetail_list.get(position).param == 0) {
                    String url = missiondetail.desc2.split("\\,")[0] + "&uid=" + getHost().getSerialNo() + "&token=" + getToken() + "&msid=" + myMissionInfo.getMissionNo()
                            + "&category=" + missiondetail_list.get(position).id.category;
                    toWebView(url);
                } else {
                    toVideo(missiondetail, myMissionInfo.getMissionNo(), false);
                }
            }
        }

    };

    /**
     * 从存储的app token里面取出appToken.
     *
     * @return appToken.
     */
    private String getToken() {
        // Read from storage on each call, so each fetch and URL uses the current stored token.
        return tokenHandler.getToke(this);
    }

    /**
     * 从存储的app host里面取出appHost.
     *
     * @return appHost.
     */
    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * 開啟影片導引頁.
     *
     * @param recbean          完成任務影片相關資料.
     * @param router           任務編號.
     * @param hasPermissionBuy 該影片是否已完成.
     */
    private void toVideo(MissionDetail recbean, int router, boolean hasPermissionBuy) {
        // The whole MissionDetail travels as JSON under "data" with the same Gson settings,
        // alongside the mission number and the completion flag.
        String data = gson.toJson(recbean);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putInt("missionNo", router);
        bundle.putBoolean("isplay", hasPermissionBuy);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivityVideoList.this, WebViewforVideoActivity.class);
        MissioninfoActivityVideoList.this.startActivity(intent);
    }

    /**
     * 開啟線上問卷系統.
     *
     * @param video_url 線上問卷系統url.
     */
    private void toWebView(String video_url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", video_url);
        intent.putExtras(bundle);
        // The target screen receives only the assembled URL under "url".
        intent.setClass(this, WebViewOnlyActivity.class);
        startActivity(intent);
    }

    /**
     * 宣告viewModel資料更新的變數者.
     */
    private void observeViewModel() {
        /**
         * 任務完成內容詳情資訊更新.
         */
        missionDetailViewModel.getMissionDetailList().observe(this, missionDetailList -> {
            /**
             * 設置空值避免無該任務完成任務資料.
             */
            if (missionDetailList != null) {
                // A fresh map drops indices from an earlier load. On a null list the previous list
                // and map are kept, and the status fetch runs only if an earlier list exists.
                resultlist = new HashMap<>();
                List<MissionDetail> missionDetailList2 = new ArrayList<>();
                // From here on the click listener and every adapter built afterwards index this
                // list.
                missiondetail_list = missionDetailList;
                //初始化完成任務Map.
                for (int i = 0; i < missiondetail_list.size(); i++) {
                    // Every course starts as not completed; the completion observer sets entries
                    // to true by index.
                    resultlist.put(missiondetail_list.get(i).getVideoIndex(), false);
                }
            }
            // The completion fetch depends on a course list, because its adapter is built from
            // missiondetail_list.
            if (missiondetail_list != null) {
                missionInfoDetailViewModel.fetchMissionInfoListData(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
            }
        });

        /**
         * 任務完成資訊更新.
         */
        missionInfoDetailViewModel.getMissionInfoDetailList().observe(this, missionInfoDetailList -> {
            /**
             * 設置空值避免無該任務完成任務資料.
             */
            if (missionInfoDetailList != null) {
                // Reset before counting so a refresh does not add to the previous total. The count
                // is the number of records received, so three records unlock rows 0–2 as done and
                // row 3 as next, whatever indices they carry.
                countfinishtime = 0;
                //現在連接網路將已完成及現在要開放完成的任務結果一起呈現.
                for (int i = 0; i < missionInfoDetailList.size(); i++) {
                    // MissionInfoDetail's index is an int; it is converted to a string to match
                    // the course list's keys.
                    resultlist.put(Integer.toString(missionInfoDetailList.get(i).getVideoIndex()), true);
                    countfinishtime++;
                }

                // A new adapter is set on each update instead of notifying the old one, so rows
                // are rebuilt from the new count.
                infoList list = new infoList();
                list.setGroup(missiondetail_list);
                lv.setOnItemClickListener(listener);
                lv.setAdapter(list);
            } else {
                // With no completion records, the count keeps its earlier value and the list is
                // still shown.
                infoList list = new infoList();
                list.setGroup(missiondetail_list);
                lv.setOnItemClickListener(listener);
                lv.setAdapter(list);
            }
        });


        /**
         * 任務完成更新異常判斷.
         */
        missionInfoDetailViewModel.getErrorLiveData().observe(this, error -> {
            /**
             * 顯示無網路資料.
             */
            if (error == null) {
                // A null error value also rebuilds the list from the current course list and
                // count.
                infoList list = new infoList();
                list.setGroup(missiondetail_list);
                lv.setOnItemClickListener(listener);
                lv.setAdapter(list);
            }
        });
    }
}
