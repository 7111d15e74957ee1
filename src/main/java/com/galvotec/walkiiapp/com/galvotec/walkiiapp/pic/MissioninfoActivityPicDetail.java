/*
 * Shows one achievement post: the author's name and round avatar, its date, note, optional title
 * tag, photo, like count and a way into its comment forum. onCreate finds the views, then init
 * parses three JSON extras and starts two background lookups. The first lookup returns the like
 * count and the user's like state, then enables the heart. The second fills in mission details
 * through mHandler, which may reveal the forum buttons and fetch the comment count. Heart taps
 * only change local fields; onDestroy sends the net like change to the server.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementForum;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.AchievementForumActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPicDetail extends BaseActivity {



    /**
     * The heart button changes only the local like state and count; the server hears of it in
     * onDestroy.
     */
    Button btnHeart;
    Button btnforum,tobtnforum;
    TextView name,date,note;
    ImageView userpic,img;
    TextView tvheart,tvtag;


    /**
     * Shared by the intent-extra parsing, the response parsing and the request bodies, so Date
     * fields are read and written as "yyyy-MM-dd HH:mm:ss".
     */
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * Filled from the "data" extra in init and read later by the like request and toForum, so
     * those rely on init having run.
     */
    private Achievements achievements;
    private MyMissionInfo myMissionInfo;
    private AchievementForum achievementForum = null;
    /**
     * isHeartPress is the current local like state and init_heart is the state the server
     * reported; onDestroy compares the two to decide whether to send anything.
     */
    private boolean isHeartPress = false;
    private int heartCount = 0;
    private boolean init_heart = false;

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there; it
     * receives the mission-detail reply under the bundle key "response".
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 取得從伺服器端回傳的訊息
            Bundle data = msg.getData();
            String response = data.getString("response");

            // A reply whose text is "null" means there are no details, and the forum buttons stay
            // hidden.
            if(!response.equalsIgnoreCase("null"))
            {
                try{
                    Type listType= new TypeToken<List<MissionDetail>>(){}.getType();
                    List<MissionDetail> MissionList = (List) gson.fromJson(response, listType);

                    // Only a detail with category "9991" and param 1 opens comments. Each such
                    // detail starts one count request and shows the forum button, so two matches
                    // would send two requests.
                    for (MissionDetail re : MissionList) {
                        if(re.id.category.equalsIgnoreCase("9991")){
                            if(re.param.intValue()==1){

                                API_getAchieveForumCount(achievements.getAchievementNo());
                                // The handler already runs on the UI thread, and runOnUiThread
                                // then runs the Runnable at once.
                                MissioninfoActivityPicDetail.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        tobtnforum.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }catch (Exception ex){System.out.println(ex.getMessage());}
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfoimginfo_activity);

        getSupportActionBar().hide();
        // findview has to run before init, because init writes into the views it looks up.
        findview();
        Actionbar();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The like change is sent only when the final heart state differs from the one the server
        // reported, so toggling twice sends nothing. A true state adds the like and a false state
        // removes it. The request runs on its own thread after the screen is gone.
        if(!(init_heart==isHeartPress)) {
            if (isHeartPress) API_AddorDeleteLike(Achievements.ADD_LIKE);
            else API_AddorDeleteLike(Achievements.DELETE_LIKE);
        }
    }

    /**
     * Expects three JSON extras: "data" holds the Achievements, "data2" holds the post author's
     * Account and "data3" holds the MyMissionInfo.
     */
    private void init() {


        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        String data = bundle.getString("data");
        String data2 = bundle.getString("data2");
        String data3 = bundle.getString("data3");

        RelativeLayout r5 = (RelativeLayout) findViewById(R.id.r5);

        achievements = gson.fromJson(data, Achievements.class);
        Account host = gson.fromJson(data2, Account.class);
        myMissionInfo = gson.fromJson(data3, MyMissionInfo.class);

        // The like lookup and the mission-detail lookup run concurrently, and their results can
        // arrive in either order.
        API_getAchievements(achievements);
        // The mission's details decide in mHandler whether comments are open (category 9991).
        MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this, mHandler);

        name.setText(host.getName());
        // Mission type 68 shows the achievement title as a tag; every other type hides the tag.
        // The note is shown in both cases.
        if(myMissionInfo.getType().intValue() == 68){
            tvtag.setVisibility(View.VISIBLE);
            tvtag.setText(achievements.getTitle());
            note.setText(achievements.getNote());
        }
        else{
            tvtag.setVisibility(View.GONE);
            note.setText(achievements.getNote());
        }
        date.setText(new GMTTransfer().showDatewithyyyymmdd(achievements.getId().getTimes()));

        // The avatar uses the inner task, which crops the image round. The post photo uses the
        // tool package's task of the same name instead.
        if(host.getImage() != null)

            new DownloadImageTask(userpic).execute(host.getImage());

        if(achievements.getImageUrl() != null)
            new com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask(img).execute(achievements.getImageUrl());


    }

    /**
     * Returns the signed-in user's account, whose serial number goes into the requests; the author
     * account in init comes from the "data2" extra instead.
     */
    private Account getHost()
    {
        return UserDataHandler.getAccountData(this);
    }

    /**
     * Reads one string from the private "loc_data" preferences, giving null when the key is
     * absent.
     */
    private String outputData_String(String item)
    {
        SharedPreferences pref = getSharedPreferences("loc_data", MODE_PRIVATE);

        return pref.getString(item, null);

    }

    private void findview() {
        userpic = (ImageView)findViewById(R.id.img1);
        img = (ImageView)findViewById(R.id.img2);
        name = (TextView) findViewById(R.id.name);
        date = (TextView)findViewById(R.id.date);
        note = (TextView)findViewById(R.id.note);
        tobtnforum = (Button)findViewById(R.id.btn_forum);
        btnforum = (Button)findViewById(R.id.btnforum);
        tvtag = (TextView)findViewById(R.id.tvtag);
        // The tag stays invisible until init decides whether to show it.
        tvtag.setVisibility(View.INVISIBLE);

        tvheart =(TextView)findViewById(R.id.lbheart);
        btnHeart = (Button)findViewById(R.id.btn_heart);

        tobtnforum.setVisibility(View.GONE);

        btnHeart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Updates the count before the state flips. For example, a liked post showing 5
                // drops to 4 and turns unliked, and a second tap brings it back to 5 and liked.
                if(isHeartPress)
                {
                    btnHeart.setBackgroundResource(R.drawable.like_nor);
                    heartCount-=1;
                    tvheart.setText(Integer.toString(heartCount));
                }
                else
                {
                    btnHeart.setBackgroundResource(R.drawable.like_press);
                    heartCount+=1;
                    tvheart.setText(Integer.toString(heartCount));
                }
                isHeartPress = !isHeartPress;
            }
        });
        // The button stays unclickable until API_getAchievements has filled heartCount and the
        // like state, so a tap never toggles a placeholder count. Set after the listener, which
        // makes the button clickable again.
        btnHeart.setClickable(false);
        // The forum button only opens the forum; mHandler decides whether it is visible.
        tobtnforum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                toForum();
            }
        });

    }

    /**
     * Blanks the title and makes the back button close this screen.
     */
    private void Actionbar() {

        Button btn_back = (Button) findViewById(R.id.btn_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);

        tv_title.setText(" ");

        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                finish();

            }
        });
    }

    // 取得TOKEN 方法
    private String getToken() {
        String result = tokenHandler.getToke(this);

        return result;
    }



    // 從伺服器端取得圖片
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon_val = null;
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon_val = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon_val;
        }

        protected void onPostExecute(Bitmap result) {
            BitmapCircle b = new BitmapCircle();
            Bitmap result_circle = b.toRoundBitmap(result);
            bmImage.setImageBitmap(result_circle);
        }
    }

    /**
     * Posts the achievement together with the user's serial number. It reads "like" and a nested
     * "achievements" object from the reply, and takes the heart count from that returned
     * achievement rather than from the intent copy.
     */
    private void API_getAchievements(final Achievements achievements){

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();

                String url = getText(R.string.api_getAchievements).toString();

                HashMap<String,Object> inJSON = new HashMap<String,Object>();
                inJSON.put("achievements", achievements);
                inJSON.put("accountSerialNo", getHost().getSerialNo());

                String JSONarrayList = gson.toJson(inJSON);
                try {

                    String result = HttpUtile.getHtmlByPost(url, JSONarrayList);
                    final Boolean like = new JSONObject(result).getBoolean("like");
                    String ach = new JSONObject(result).getString("achievements");
                    final Achievements temp_ach = gson.fromJson(ach, Achievements.class);

                    // All the heart fields are set on the UI thread, the same thread that runs the
                    // click listener, so a tap never sees half-updated values.
                    MissioninfoActivityPicDetail.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            heartCount = temp_ach.getHeart();
                            tvheart.setText(Integer.toString(heartCount));
                            if(like)
                            {
                                btnHeart.setBackgroundResource(R.drawable.like_press);
                            }
                            else
                            {
                                btnHeart.setBackgroundResource(R.drawable.like_nor);
                            }
                            // Both flags get the server value, so onDestroy sends nothing unless
                            // the user's taps leave a different final state. The button is enabled
                            // only after this.
                            isHeartPress = like;
                            init_heart = like;
                            btnHeart.setClickable(true);
                        }
                    });


                } catch (Exception ex) {

                    ex.printStackTrace();
                }



            }
        });

        thread.start();
    }

    /**
     * Posts the achievement number, the user's serial number and addlike, which is ADD_LIKE or
     * DELETE_LIKE. The reply is read but not used.
     */
    private void API_AddorDeleteLike(final int addlike){

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();

                String url = getText(R.string.api_addlike).toString();

                HashMap<String, Object> inJSON = new HashMap<String, Object>();
                inJSON.put("achievementNo", achievements.getAchievementNo());
                inJSON.put("accountSerialNo", getHost().getSerialNo());
                inJSON.put("like",addlike);

                String JSONarrayList = gson.toJson(inJSON);
                try {
                    String result = HttpUtile.getHtmlByPost(url, JSONarrayList);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Posts the achievement number and reads the integer "result" as the comment count. A count
     * above zero shows btnforum with the count in its label; for example, 3 gives a label
     * containing 3 and a tap opens the forum. A count of zero or below hides it.
     */
    private void API_getAchieveForumCount(final int AchieveNo){

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();

                String url = getText(R.string.api_getAchieveForumCount).toString();

                HashMap<String, Object> inJSON = new HashMap<String, Object>();
                inJSON.put("achievementNo", AchieveNo);

                String JSONarrayList = gson.toJson(inJSON);
                try {
                    String result = HttpUtile.getHtmlByPost(url, JSONarrayList);
                    final int data = new JSONObject(result).getInt("result");

                    MissioninfoActivityPicDetail.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if(data>0){
                                btnforum.setVisibility(View.VISIBLE);
                                btnforum.setText("查看全部 "+data+" 則留言");
                                btnforum.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {

                                        toForum();
                                    }
                                });
                            }
                            else{
                                btnforum.setVisibility(View.GONE);
                            }

                        }
                    });
                } catch (Exception ex) {

                    ex.printStackTrace();
                }



            }
        });

        thread.start();
    }

    /**
     * Opens the forum screen and passes the achievement number as the int extra "achievement_no".
     */
    private void toForum()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("achievement_no", achievements.getAchievementNo());
        intent.putExtras(bundle);
        intent.setClass(MissioninfoActivityPicDetail.this, AchievementForumActivity.class);
        startActivity(intent);
    }

}
