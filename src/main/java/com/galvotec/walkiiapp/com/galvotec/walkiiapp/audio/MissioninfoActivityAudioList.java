/*
 * Lists the audio entries of one mission, plays them one at a time and records each finished entry
 * as a completed mission step. init parses the mission passed in the intent, and onResume fetches
 * its detail list. The first observer turns that list into a category map (resultlist) and
 * parallel AudioItem players, then requests the finished records. The second observer marks those
 * categories done and builds the adapter, whose rows prepare, play and time each MediaPlayer. A
 * finished track inserts a record, and the insert observer refetches the records, which unlocks
 * the next row.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.audio;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galvotec.walkiiapp.com.ViewModel.MissionDetailViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoDetailViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MissioninfoActivityAudioList extends BaseActivity {

    private MissionDetailViewModel missionDetailViewModel;
    private MissionInfoDetailViewModel missionInfoDetailViewModel;
    private List<MissionDetail> missiondetail_list;
    private List<MissionInfoDetail> missionInfoDetail_list;
    private Observer<Boolean> insertResultObserver;
    /**
     * Maps each category id to whether a finished record exists for it. While it is empty the
     * detail list has not arrived, and onResume uses that to decide whether to fetch.
     */
    HashMap<Integer, Boolean> resultlist = new HashMap();
    /**
     * Index-aligned with missiondetail_list: getView reads both lists at the same position, so
     * they must stay the same length and order.
     */
    private List<AudioItem> audioItems;


    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton
    // instance
    DisplayImageOptions options;

    private ListView lv;
    private Button btnmore;
    private MyMissionInfo myMissionInfo;
    private TextView Myrecord;

    private ArrayList<StepCalculate> dataarray = new ArrayList();

    // GSON + 日期格式
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Number of finished records received. The play button at position p works only while this is
     * at least p, so with 2 records rows 0, 1 and 2 can play and row 3 cannot.
     */
    private int countfinishtime = 0;
    /**
     * Enforces a single playing entry across all rows, and makes leaving the screen ask for
     * confirmation.
     */
    private boolean isAnyContPlaying = false; // whether any item is currently playing


    @Override
    public void onResume() {
        super.onResume();
        // Step 1 fills resultlist, so later resumes skip the fetch; an empty mission list leaves
        // it empty, so every resume fetches again.
        if (resultlist.size() == 0) {
            missionDetailViewModel.fetchMissionDetailData(myMissionInfo.getMissionNo(), getToken());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videolist_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        LogcatInfo.logInfo("MissioninfoActivityAudioList", MissioninfoActivityWebVideo.class);

        // init must run before onResume, which reads myMissionInfo.
        findview();
        init();

        missionDetailViewModel = new ViewModelProvider(this).get(MissionDetailViewModel.class);
        missionInfoDetailViewModel = new ViewModelProvider(this).get(MissionInfoDetailViewModel.class);

        // Registers observers on both view models, so it must follow their creation above.
        observeViewModel(); // observe once initialization is done



    }

    private void findview() {
        // Initialize ImageLoader
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // Sets up the process-wide ImageLoader singleton with the options above as defaults, a
        // weak memory cache and first-in-first-out task order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        ImageLoader.getInstance().init(config);

        // Initialize UI widgets
        Button btnback = findViewById(R.id.btn_back);
        lv = findViewById(R.id.listView);
        btnmore = findViewById(R.id.btnmore);
        Myrecord = findViewById(R.id.my_record);
        Myrecord.setText(R.string.title_list);


        // Back button: ask before leaving while audio plays
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playing audio needs a confirmation dialog first; otherwise the screen closes at
                // once.
                if (isAnyContPlaying) {
                    Dialog_finish(R.string.title_stop_playback,R.string.msg_stop_playback);
                } else {
                    finish();
                }
            }
        });
    }



    private void init() {
        // The caller must pass the mission as JSON under the "data" extra, because getExtras
        // returns null when the intent has no extras.
        String data = getIntent().getExtras().getString("data");
        myMissionInfo = gson.fromJson(data, MyMissionInfo.class);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(myMissionInfo.getMissionName());
    }

    private String getToken() {
        return tokenHandler.getToke(this);
    }

    private Account getHost() {
        return UserDataHandler.getAccountData(this);
    }



    private void observeViewModel() {
        // Step 1: receive MissionDetail list
        missionDetailViewModel.getMissionDetailList().observe(this, list -> {
            if (list != null) {
                missiondetail_list = list;
                resultlist = new HashMap<>();
                audioItems = new ArrayList<>();

                for (MissionDetail item : missiondetail_list) {
                    // A non-numeric category makes parseInt throw, which aborts the whole update.
                    int categoryId = Integer.parseInt(item.id.category);
                    resultlist.put(categoryId, false);

                    // desc1 has the form title or title,yyyy-MM-dd; the title is the part before
                    // the first comma, and getView reads the date part.
                    String title = item.desc1.split(",")[0];
                    String url = item.desc2;
                    audioItems.add(new AudioItem(title, url));
                }
            }

            // Step 2: query MissionInfoDetail
            missionInfoDetailViewModel.fetchMissionInfoListData(
                    myMissionInfo.getMissionNo(),
                    getToken(),
                    getHost().getSerialNo()
            );
        });

        // Step 3: receive MissionInfoDetail results
        missionInfoDetailViewModel.getMissionInfoDetailList().observe(this, list -> {
            if (list != null) {
                missionInfoDetail_list = list;
            } else {
                missionInfoDetail_list = new ArrayList<>();
            }

            // A record's duration field holds the category it completes, as written by the
            // completion listener. Duplicate records are each counted, and an unknown category
            // adds a new key without matching any row.
            countfinishtime = 0;
            for (MissionInfoDetail info : missionInfoDetail_list) {
                resultlist.put(info.getDuration(), true);
                countfinishtime++;
            }

            // A fresh adapter rebinds every row, but the AudioItem objects in audioItems are
            // reused, so preparation and playback state carry over.
            infoList adapter = new infoList();
            adapter.setGroup(missiondetail_list);
            lv.setAdapter(adapter);
        });

        // Step 4: error handling
        missionInfoDetailViewModel.getErrorLiveData().observe(this, msg -> {
            // When the error value is null, the rows are still shown from the detail list with
            // completion flags as they stand.
            if (msg == null) {
                infoList adapter = new infoList();
                adapter.setGroup(missiondetail_list);
                lv.setAdapter(adapter);
            }
        });

        // Step 5: result of inserting a MissionInfoDetail
        insertResultObserver = success -> {
            if (success) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        Dialog_showText(getText(R.string.title_mission_completed).toString());

                        // Reload the latest records
                        missionInfoDetailViewModel.fetchMissionInfoListData(
                                myMissionInfo.getMissionNo(),
                                getToken(),
                                getHost().getSerialNo()
                        );
                    }
                });
            } else {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        Dialog_showText("err\uff01\uff01");
                    }
                });
            }
        };

        // observeForever is not tied to the activity lifecycle, which is why the callbacks above
        // check isFinishing and isDestroyed themselves. The observer is removed in onDestroy.
        missionInfoDetailViewModel.InsertMissionInfoResult().observeForever(insertResultObserver);
    }






    /**
     * Rows are read by position from missiondetail_list and audioItems; listdata only decides how
     * many rows there are.
     */
    class infoList extends BaseAdapter {
        private List<MissionDetail> listdata;
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        public void setGroup(List list) { this.listdata = list; }

        @Override
        public int getCount() { return listdata == null ? 0 : listdata.size(); }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View vi = convertView;

            // Initialize ViewHolder
            if (vi == null) {
                vi = getLayoutInflater().inflate(R.layout.list_audio, parent, false);
                holder = new ViewHolder();
                holder.status = vi.findViewById(R.id.status);
                holder.name = vi.findViewById(R.id.name);
                holder.btn = vi.findViewById(R.id.btn_start);
                holder.timer = vi.findViewById(R.id.timer);
                holder.progress = vi.findViewById(R.id.progress);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            AudioItem audioItem = audioItems.get(position);
            // The tag records which item this row shows now. The asynchronous listeners and the
            // timer compare against it, so a recycled row is never written with another item's
            // progress.
            holder.timer.setTag(audioItem);
            MissionDetail mission = missiondetail_list.get(position);
            int category = Integer.parseInt(mission.id.category);

            // Title
            holder.name.setText(audioItem.title);

            // Status depends on whether the mission is completed
            if (resultlist.get(category)) {
                holder.status.setText(R.string.label_completed);
                holder.status.setTextColor(Color.GRAY);
            } else {
                holder.status.setText(R.string.label_uncompleted);
                holder.status.setTextColor(Color.RED);
            }

            // Date restriction
            if (mission.desc1.split(",").length > 1) { // a date is present
                String dateString = mission.desc1.split(",")[1];

                // A future or unparsable date returns false. The row then shows only the date, and
                // the return skips the playback setup.
                boolean isValidDate = isDateBeforeToday(dateString);

                if (!isValidDate) {
                    audioItem.isDateValid = false;
                    audioItem.dateLabel = dateString;

                    // Date not reached yet: hide the playback UI
                    holder.timer.setVisibility(View.GONE);
                    holder.btn.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);

                    // Show the date instead
                    holder.status.setText(dateString);
                    holder.status.setTextColor(Color.GRAY);
                    return vi; // skip the playback logic
                }
            }

            // Date reached: show status, timer and play button
            holder.timer.setVisibility(View.VISIBLE);
            holder.btn.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.VISIBLE);











            // Load the audio
            if (!audioItem.isPrepared) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.btn.setVisibility(View.GONE);
                holder.timer.setText("00:00/00:00");

                if (!audioItem.isPreparing) {
                    audioItem.isPreparing = true;
                    try {
                        audioItem.mediaPlayer.setDataSource(audioItem.url);
                        audioItem.mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                // These listeners capture this row's holder. When they fire, they update its
                // views only while that holder still shows this item.
                audioItem.mediaPlayer.setOnPreparedListener(mp -> {
                    audioItem.isPrepared = true;
                    // Example: a 125000 ms track gives 125 s and the text "00:00/02:05".
                    audioItem.timerText = formatTime(0) + "/" + formatTime(mp.getDuration() / 1000);
                    if (holder.timer.getTag() == audioItem) {
                        holder.timer.setText(audioItem.timerText);
                        holder.btn.setVisibility(View.VISIBLE);
                        holder.progress.setVisibility(View.INVISIBLE);
                    }
                });

                // Stops the timer and sets the text to full length over full length. It then
                // inserts a finished record only while this category is still false, with the
                // category stored in duration and zero calories and distance.
                audioItem.mediaPlayer.setOnCompletionListener(mp -> {
                    audioItem.isPlaying = false;
                    isAnyContPlaying = false;
                    audioItem.handler.removeCallbacks(audioItem.timerRunnable);
                    audioItem.timerText = formatTime(mp.getDuration() / 1000) + "/" + formatTime(mp.getDuration() / 1000);

                    // Posted to the UI thread, and skipped if the row has since been recycled for
                    // another item.
                    runOnUiThread(() -> {
                        if (holder.timer.getTag() != audioItem) return;
                        holder.btn.setBackgroundResource(R.drawable.btn_start_v1);
                        holder.timer.setText(audioItem.timerText);
                    });

                    // Record the mission as completed
                    int cat = Integer.parseInt(mission.id.category);
                    if (resultlist.get(cat) == false) {
                        MissionInfoDetail item = new MissionInfoDetail();
                        item.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                        item.setCalories(0.0f);
                        item.setDistance(0.0f);
                        item.setDuration(cat);
                        missionInfoDetailViewModel.insertMissionInfoDetail(item, getToken());
                    }
                });
            } else {
                // Audio already prepared: restore its state
                holder.progress.setVisibility(View.INVISIBLE);
                holder.btn.setVisibility(View.VISIBLE);
                holder.timer.setText(audioItem.timerText);
                if (audioItem.isPlaying) {
                    holder.btn.setBackgroundResource(R.drawable.btn_pause_v1);
                    audioItem.handler.removeCallbacks(audioItem.timerRunnable);
                    startTimer(audioItem, holder.timer, mission.param, holder.btn, category);
                } else {
                    holder.btn.setBackgroundResource(R.drawable.btn_start_v1);
                }
            }

            // Play / pause button
            holder.btn.setOnClickListener(v -> {
                // Rows beyond the number of finished records stay locked, which makes the entries
                // unlock in list order.
                if (countfinishtime < position) return;

                // Reads the player's own state rather than the isPlaying flag to choose between
                // pause and start.
                if (audioItem.mediaPlayer.isPlaying()) {
                    audioItem.isPlaying = false;
                    isAnyContPlaying = false;
                    audioItem.mediaPlayer.pause();
                    audioItem.handler.removeCallbacks(audioItem.timerRunnable);
                    holder.btn.setBackgroundResource(R.drawable.btn_start_v1);
                } else {
                    // Refuses to start a second entry while another one plays.
                    if (isAnyContPlaying) return;
                    audioItem.isPlaying = true;
                    isAnyContPlaying = true;
                    audioItem.mediaPlayer.start();
                    startTimer(audioItem, holder.timer, mission.param, holder.btn, category);
                    holder.btn.setBackgroundResource(R.drawable.btn_pause_v1);
                }
            });

            return vi;
        }

        // Start the playback timer
        private void startTimer(AudioItem audioItem, TextView timerTextView, int param, Button btn, int category) {
            audioItem.timerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (audioItem.mediaPlayer != null && audioItem.mediaPlayer.isPlaying()) {
                        // Example: a position of 65400 ms becomes 65 s, shown as "01:05".
                        audioItem.elapsedSeconds = audioItem.mediaPlayer.getCurrentPosition() / 1000;
                        audioItem.timerText = formatTime(audioItem.elapsedSeconds) + "/" + formatTime(audioItem.mediaPlayer.getDuration() / 1000);
                        if (timerTextView.getTag() == audioItem) {
                            timerTextView.setText(audioItem.timerText);
                        }
                        audioItem.handler.postDelayed(this, 1000);
                    }
                }
            };
            audioItem.handler.post(audioItem.timerRunnable);
        }


        // Views of one list row
        private class ViewHolder {
            public TextView status;
            public TextView name;
            public Button btn;
            public TextView timer;
            public ProgressBar progress;
        }
    }

    // Format seconds as mm:ss
    private String formatTime(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    // State of one audio entry
    private class AudioItem {
        String title;
        String url;
        MediaPlayer mediaPlayer;
        Handler handler;
        Runnable timerRunnable;
        boolean isPlaying = false;
        boolean isPrepared = false;
        boolean isPreparing = false;
        int elapsedSeconds;
        String timerText = "00:00/00:00";
        String dateLabel = "";
        boolean isDateValid = true;

        AudioItem(String title, String url) {
            this.title = title;
            this.url = url;
            this.mediaPlayer = new MediaPlayer();
            this.handler = new Handler();
            this.elapsedSeconds = 0;
        }
    }


    // Whether the given date is before today
    public boolean isDateBeforeToday(String dateString) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dateFormat.parse(dateString);
            Date today = new Date();
            return date.before(today);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void show_info(String str) {
        Toast.makeText(this,str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the observeForever observer, then stops and releases every player. Nulling
     * mediaPlayer ends a pending timer run at its null check, and removeCallbacksAndMessages(null)
     * clears any queued posts.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (missionInfoDetailViewModel != null && insertResultObserver != null) {
            missionInfoDetailViewModel.InsertMissionInfoResult().removeObserver(insertResultObserver);
        }

        if (audioItems != null) {
            for (AudioItem item : audioItems) {
                if (item.mediaPlayer != null) {
                    if (item.mediaPlayer.isPlaying()) {
                        item.mediaPlayer.stop();
                    }
                    item.mediaPlayer.release();
                    item.mediaPlayer = null;
                }

                if (item.handler != null) {
                    item.handler.removeCallbacksAndMessages(null);
                }
            }

            audioItems.clear();
        }
    }



    /**
     * Shows a one-button message dialog. It does nothing once the activity is finishing or
     * destroyed, because the insert callbacks can arrive late.
     */
    private void Dialog_showText(String str){
        if (isFinishing() || isDestroyed()) return;
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_msg);
        Button cont = (Button)dialog.findViewById(R.id.button2);
        TextView ctt = (TextView)dialog.findViewById(R.id.content);
        ctt.setText(str);
        cont.setText(R.string.btn_confirm);
        cont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * button2 confirms and finishes the activity, whose onDestroy then stops playback; button1
     * only closes the dialog.
     */
    private void Dialog_finish(int title_id, int msg_id) {

        final Dialog dialog = new Dialog(this, R.style.TANCStyle);

        dialog.setContentView(R.layout.dialog_select_tool2);

        Button cont = (Button) dialog.findViewById(R.id.button1);
        Button ok = (Button) dialog.findViewById(R.id.button2);
        TextView dlg_title = (TextView) dialog.findViewById(R.id.title);
        TextView dlg_msg = (TextView) dialog.findViewById(R.id.msg);


        dlg_title.setText(title_id);
        dlg_msg.setText(msg_id);
        ok.setText(R.string.btn_confirm);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();;
                dialog.cancel();
            }
        });
        cont.setText(R.string.btn_cancel);
        cont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * The back key takes the same path as the back button, and it returns true so the default back
     * handling does not also finish the activity.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAnyContPlaying) {
                Dialog_finish(R.string.title_stop_playback, R.string.msg_stop_playback);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
