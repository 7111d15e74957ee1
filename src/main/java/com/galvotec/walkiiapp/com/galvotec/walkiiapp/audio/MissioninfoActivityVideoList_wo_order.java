/*
 * Shows a mission's course videos as a list in which every video can be opened in any order, each
 * marked completed or not. The mission arrives as JSON in the launching intent. onResume asks
 * MissionDetailViewModel for the course list, and that observer fills resultlist with each video
 * index set to false, then requests completion records from MissionInfoDetailViewModel. The
 * completion observer flips the matching indices to true and installs a new infoList adapter. Both
 * the row labels and the isplay flag passed to the video screen are read from that same map.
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.HashMap;
import java.util.List;

/**
 * 任務影片列表，不限觀看順序.
 */
public class MissioninfoActivityVideoList_wo_order extends BaseActivity {
    /**
     * Integer video index to completion. The course list observer fills it with false, the
     * completion observer sets entries to true, and getView and the click listener read it.
     */
    HashMap<Integer, Boolean> resultlist = new HashMap<>();
    private ServiceTool serviceTool = new ServiceTool();
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private ListView lv;

    private TextView Myrecord;

    /**
     * 記錄該任務的完成內容資料.
     */
    private MyMissionInfo myMissionInfo;

    /**
     * 記錄該任務的完成內容資料.
     */
    private List<MissionDetail> missiondetail_list;

    /**
     * 記錄該任務的完成內容資料ViewModel.
     */
    private MissionDetailViewModel missionDetailViewModel;

    /**
     * 記錄該任務的相關數據ViewModel.
     */
    private MissionInfoDetailViewModel missionInfoDetailViewModel;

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

        findview();

        init();
        //ViewModel資料建立.
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailViewModel.class);
        observeViewModel();
    }

    /**
     * 當activity重新恢復時調用，更新任務狀態.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The map is non-empty only after a course list has loaded, so later resumes just refresh
        // completion while an empty map triggers a full reload.
        if (resultlist.size() == 0) {
            missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(), getToken());
        } else {
            missionInfoDetailViewModel.fetchMissionInfoListData(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
        }
    }

    /**
     * 初次建置畫面，解析欲顯示任務標題等資料.
     */
    private void init() {
        // Precondition: a "data" extra holding MyMissionInfo JSON; its mission number keys every
        // fetch.
        String data = getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        TextView tvtitle = findViewById(R.id.tv_title);
        tvtitle.setText(myMissionInfo.getMissionName());
        // Passes the mission number and this activity to ServiceTool after the title is set.
        serviceTool.API_getVideoUrl(myMissionInfo.getMissionNo(), this);
    }

    /**
     * 建立所有按鈕viewId並設定監聽方法.
     */
    private void findview() {
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory().cacheOnDisc().build();
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        imageLoader.init(config);

        Button btnback;
        btnback = (Button) findViewById(R.id.btn_back);
        lv = (ListView) findViewById(R.id.listView);
        Button btnmore = (Button) findViewById(R.id.btnmore);
        // There is no ordered "more" action on this screen, so the button is hidden.
        btnmore.setVisibility(View.GONE);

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
     * 從存儲的app token里面取出appToken.
     *
     * @return appToken.
     */
    private String getToken() {
        return tokenHandler.getToke(this);
    }

    /**
     * 從存儲的app host里面取出appHost.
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
        String data = gson.toJson(recbean);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putInt("missionNo", router);
        bundle.putBoolean("isplay", hasPermissionBuy);
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivityVideoList_wo_order.this, WebViewforVideoActivity.class);
        MissioninfoActivityVideoList_wo_order.this.startActivity(intent);
    }

    /**
     * 列表項目點擊的監聽者.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            MissionDetail missiondetail = missiondetail_list.get(position);
            // The completion flag is looked up by the row's parsed index and unboxed. Every index
            // in the course list was put in the map as false, so a listed video always has an
            // entry.
            boolean hasPermission = resultlist.get(Integer.parseInt(missiondetail_list.get(position).getVideoIndex()));
            toVideo(missiondetail, myMissionInfo.getMissionNo(), hasPermission);
        }
    };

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
            resultlist = new HashMap<>();
            missiondetail_list = missionDetailList;

            if (missionDetailList != null) {
                //初始化完成任務Map.
                for (int i = 0; i < missiondetail_list.size(); i++) {
                    MissionDetail _missionDetail = missiondetail_list.get(i);
                    // The index string is parsed to an int, so each video index must be numeric
                    // text; for example "3" becomes key 3.
                    resultlist.put(Integer.parseInt(_missionDetail.getVideoIndex()), false);
                }
            }
            // Completion is fetched even when the course list is null. The adapter then reports
            // zero rows because getCount handles a null list.
            missionInfoDetailViewModel.fetchMissionInfoListData(myMissionInfo.getMissionNo(), getToken(), getHost().getSerialNo());
        });

        /**
         * 任務完成資訊更新.
         */
        missionInfoDetailViewModel.getMissionInfoDetailList().observe(this, missionInfoDetailList -> {
            /**
             * 設置空值避免無該任務完成任務資料.
             */
            if (missionInfoDetailList != null) {
                //現在連接網路將已完成及現在要開放完成的任務結果一起呈現.
                for (int i = 0; i < missionInfoDetailList.size(); i++) {
                    MissionInfoDetail _missionDetail = missionInfoDetailList.get(i);
                    // Records whose index is not in the course list are still added but have no
                    // row to show them.
                    resultlist.put(_missionDetail.getVideoIndex(), true);
                }
            }
            // Runs whether or not records arrived, so the list always appears after a completion
            // result with whatever map it has.
            infoList list = new infoList();
            list.setGroup(missiondetail_list);
            lv.setOnItemClickListener(listener);
            lv.setAdapter(list);
        });


        /**
         * 任務完成更新異常判斷.
         */
        missionInfoDetailViewModel.getErrorLiveData().observe(this, error -> {
            /**
             * 顯示無網路資料.
             */
            if (error == null) {
                // A null error value also rebuilds the list from the current course list and map.
                infoList list = new infoList();
                list.setGroup(missiondetail_list);
                lv.setOnItemClickListener(listener);
                lv.setAdapter(list);
            }
        });
    }

    /**
     * 建立ListView.
     */
    class infoList extends BaseAdapter {

        private List list;

        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        public void setGroup(List list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, so setting this adapter before the course list arrives
            // does not fail.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int arg0) {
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
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.list_videoinfo, parent, false);
                holder = new ViewHolder();
                holder.status = (TextView) v.findViewById(R.id.status);
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.img = (ImageView) v.findViewById(R.id.image);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Raw list, so each element is cast; the observers only ever store MissionDetail
            // objects here.
            MissionDetail recbean = (MissionDetail) list.get(position);
            holder.name.setText(recbean.getVideoName());

            // Each row shows either completed in gray or uncompleted in red, with no locked state,
            // matching the any-order rule.
            if (resultlist.get(Integer.parseInt(recbean.getVideoIndex()))) {
                holder.status.setText(R.string.label_completed);
                holder.status.setTextColor(Color.GRAY);
            } else {
                holder.status.setText(R.string.label_uncompleted);
                holder.status.setTextColor(Color.RED);
            }
            // 影片網址的第二段為縮圖網址，沒有時使用預設圖.
            String[] separated = recbean.getVideoUrl().split("\\,");
            // The video URL "a,b" yields thumbnail b; with no comma the default image is used.
            String url = "https://i.imgur.com/FWihSKp.png";
            if (separated.length > 1) {
                url = separated[1];
            }

            // Loads into the recycled ImageView with the shared options, so a reused row gets the
            // new thumbnail.
            imageLoader.displayImage(url, holder.img, options,
                    animateFirstListener2);
            return v;
        }
    }
}
