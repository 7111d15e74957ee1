/*
 * This activity lists the current user's own achievements for one mission, which arrives as JSON
 * in the "data" extra. onCreate binds the views, configures the shared image loader and then
 * parses the mission. It loads the local account and requests the mission's detail entries. The
 * detail observer fills itemsMappingData with category numbers mapped to their desc1 labels, and
 * only then requests the achievements for this account and mission. Each list row therefore
 * resolves its duration bitmask into category labels that are already loaded. The achievements
 * observer builds a fresh ItemAdapter on every result.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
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
import com.galvotec.walkiiapp.com.ViewModel.AchievementsViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MissioninfoActivityFoodRecordPicHistory extends BaseActivity {
    private ListView listview;
    private TextView tvIndex,tvSum;
    private Button btnMore;
    private ArrayList<MyMissionInfo> arraylist = new ArrayList<MyMissionInfo>();
    private MyMissionInfo myMissionInfo;
    private Account accountinfo = null; //記錄使用者帳號
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    private AchievementsViewModel achievementsViewModel;
    private MissionDetailViewModel missionDetailViewModel;
    /**
     * Maps a category number, parsed from each detail entry's category string, to its desc1 label;
     * a repeated category keeps the later label.
     */
    HashMap<Integer,String> itemsMappingData = new HashMap<Integer, String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView, otherwise the window throws
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.missioninfo_detail_page);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        ActionBar actionBar= getSupportActionBar();
        // The system action bar is hidden; the layout's own back button and title bar, wired in
        // Actionbar, replace it.
        actionBar.hide();
        // findView runs before initsetting because the observers it registers write to listview
        // and tvIndex.
        findView();
        initsetting();
        Actionbar(" ");
    }

    private void Actionbar(String title) {
        // Both the on-screen back button and the hardware back key in onKeyDown close this
        // activity.
        Button back = findViewById(R.id.btn_back);
        TextView t = findViewById(R.id.tv_title);
        t.setText(title);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MissioninfoActivityFoodRecordPicHistory.this.finish();
            }
        });
    }


    private void initsetting() {
        // The launching intent must carry extras with the mission JSON under "data".
        Bundle bn = this.getIntent().getExtras();
        String data = bn.getString("data");
        int id = bn.getInt("id");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
        // This account's serial number scopes the achievements request to the current user.
        accountinfo = new Account().getLocAccount(this);
        achievementsViewModel = new ViewModelProvider(this).get(AchievementsViewModel.class);
        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionDetailViewModel.fetchMissionDetailData(
                myMissionInfo.getMissionNo(),getToken());
        observeViewModel();
    }

    private void observeViewModel() {
        missionDetailViewModel.getMissionDetailList()
                .observe(this, missionDetailDTOS -> {

                        // If the detail list is null, no achievements are requested and the list
                        // stays empty.
                        if (missionDetailDTOS != null){
                            for (int i = 0;i < missionDetailDTOS.size(); i++){
                                // Each category string must be a decimal integer, e.g. "3", which
                                // becomes key 3 and matches bit 3 of an achievement's duration.
                                itemsMappingData.put(Integer.parseInt(missionDetailDTOS.get(i).id.category),
                                        missionDetailDTOS.get(i).desc1);
                            }
                            //與後端api作通訊
                            achievementsViewModel.getAchievementsWithAccountAndMissionNo(
                                    accountinfo.getSerialNo()
                                    ,getToken()
                                    ,myMissionInfo.getMissionNo());
                        }
                });

        achievementsViewModel.AchievementsListWithAccountAndMissionNoData()
                .observe(this, new Observer<List<Achievements>>() {
                    @Override
                    public void onChanged(List<Achievements> data) {
                        int c = 0;
                        for (Achievements i : data) {
                            if (i.getAuthority()) {
                                c++;
                            }
                        }
                        // An empty result shows the no-data label, but an empty adapter is still
                        // installed below.
                        if (data.size() == 0){
                            tvIndex.setText(R.string.label_no_data);
                        }

                        // A new adapter is built for each result rather than updating the existing
                        // one.
                        ItemAdapter adapter = new ItemAdapter();
                        adapter.setList(data);
                        listview.setAdapter(adapter);
                    }
                });
    }

    /**
     * Token used by both the mission detail request and the achievements request.
     */
    private String getToken() {
        return tokenHandler.getToke(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void findView() {
        listview = findViewById(R.id.listView);
        // Removes the separators between rows.
        listview.setDivider(null);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.noimg)
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg)
                .cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc()
                .build();
        // The loader is configured with the application context, and these options also become its
        // defaults.
        ImageLoaderConfiguration theConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(theConfig);

        tvIndex = (TextView) findViewById(R.id.text);
        TextView mytitle = (TextView) findViewById(R.id.my_record);
        mytitle.setText(R.string.label_my_record);

        TextView index = (TextView) findViewById(R.id.index_1);
        index.setText(R.string.label_total);
        tvSum = (TextView) findViewById(R.id.data);
        tvSum.setText("0 kcal");

        // The total label and its "0 kcal" value are set but kept invisible.
        index.setVisibility(View.INVISIBLE);
        tvSum.setVisibility(View.INVISIBLE);

    }

    /**
     * Renders one row per achievement, using the activity's itemsMappingData for tags and its
     * image loader for photos.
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
            // Returns the position itself, boxed, not the Achievements object; the achievement
            // must be read from list by index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_pichistory_detail, parent, false);
                holder = new ViewHolder();


                holder.tvdate = (TextView) convertView.findViewById(R.id.tvdate);
                holder.tvtag = (TextView) convertView.findViewById(R.id.tvtag);
                holder.tvnote = (TextView) convertView.findViewById(R.id.tvnote);

                holder.pic = (ImageView) convertView.findViewById(R.id.img);

                holder.tvheart = (TextView) convertView.findViewById(R.id.lbheart);
                holder.icon_like = (ImageView) convertView.findViewById(R.id.icon_like);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Achievements mx = list.get(position);
            String d = new GMTTransfer().showDatewithyyyymmdd(mx.getId().getTimes());

            // Each set bit of the duration marks one selected item category
            String binaryDuration = Integer.toBinaryString(mx.getDuration());
            // For duration 5 the binary string is "101"; reading it from the end gives myitems =
            // [1,0,1], so index i holds bit i, and categories 0 and 2 are appended.
            int [] myitems = new int[binaryDuration.length()];
            for (int i = 0;i < binaryDuration.length(); i++)
                myitems[i] = Character.getNumericValue(binaryDuration.charAt(binaryDuration.length() - 1 - i));
            StringBuffer tag= new StringBuffer();
            for (int i = 0;i < myitems.length; i++)
                if (myitems[i] == 1)
                    tag.append(itemsMappingData.get(i)+"\n");
            holder.tvtag.setText(tag.toString());
            holder.tvheart.setText(Integer.toString(mx.getHeart()));
            // The note field is always hidden in this list.
            holder.tvnote.setVisibility(View.GONE);

            holder.tvdate.setText(d);
            imageLoader.displayImage(mx.getImageUrl(), holder.pic, options, animateFirstListener2);


            return convertView;
        }

        private class ViewHolder {
            TextView tvdate, tvtag, tvheart,tvnote;
            ImageView pic,icon_like;
        }


        @Override
        public long getItemId(int arg0) {
            // The row id is simply the position, matching getItem.
            return arg0;
        }
    }


}
