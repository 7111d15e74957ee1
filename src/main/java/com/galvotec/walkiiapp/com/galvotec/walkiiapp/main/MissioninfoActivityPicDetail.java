/*
 * Shows one achievement post in detail and lets the signed-in user like or unlike it, sending the
 * change to the server only when the screen closes. init parses the post, its author and its
 * mission from the intent, fills the views according to mission type, and starts two background
 * requests: one loads the like count, the other loads whether the stored host account already
 * likes the post and then enables the heart button. Taps only change isHeartPress and the shown
 * count. onDestroy compares isHeartPress with initheartpress and inserts or deletes the like
 * record. A successful insert or delete then fetches the count again and posts the updated
 * achievement.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementForum;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementForumId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPicDetail extends AppCompatActivity {

    ImageView userpic;
    ImageView img;
    TextView name;
    TextView note;
    TextView date;
    TextView tvheart;
    TextView tvtag;
    /**
     * Used both to parse the intent extras and to serialize every request body, so dates in posted
     * objects follow this pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    Button btnHeart;
    private Achievements achievements;
    private MyMissionInfo myMissionInfo;
    /**
     * The host's like record for this post. It is filled from the confirm response or built by
     * API_insertAchieveForum, and API_deleteAchieveForum sends it as it is.
     */
    private AchievementForum achievementForum=null;



    /**
     * Like state as changed by taps, while initheartpress keeps the server state loaded by the
     * confirm request. onDestroy compares the two.
     */
    private boolean isHeartPress = false;
    /**
     * Shown like count: set by the count request, then moved by one on each tap.
     */
    private int heartCount = 0;
    private boolean initheartpress=false;

    /**
     * Only a net change is sent: liking and then unliking leaves both flags equal, so no request
     * is made. For example, if the post starts liked (true) and is tapped once, isHeartPress
     * becomes false and a delete is sent. If the confirm request never succeeded, both flags stay
     * false and nothing is sent.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(initheartpress!=isHeartPress){
            if(isHeartPress){
                API_insertAchieveForum();
            }else{
                API_deleteAchieveForum();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missioninfoimginfo_activity);
        getSupportActionBar().hide();
        // findview has to run before init, because init writes into the views that findview looks
        // up.
        findview();
        Actionbar();
        init();


    }

    private void init() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The three extras are JSON strings for the post, its author account and the mission. If
        // an extra is missing, Gson returns null for it.
        String ach = bundle.getString("data");
        String ac = bundle.getString("data2");
        String mm = bundle.getString("data3");
        RelativeLayout r5 = (RelativeLayout) findViewById(R.id.r5);

        achievements = gson.fromJson(ach, Achievements.class);
        Account account = gson.fromJson(ac, Account.class);
        myMissionInfo = gson.fromJson(mm, MyMissionInfo.class);
        //api 計算 likecount
        API_getAchieveForumCount(achievements.getAchievementNo());
        //api 確認 是否已點like


        API_confirmAchieveForum(achievements.getAchievementNo(),getHost().getSerialNo()
        );



        name.setText(account.getName());

        // Mission type chooses the layout: 0x40 shows an exercise summary, 0x44 shows a tagged
        // note, and any other type shows the note alone with the tag hidden.
        if (myMissionInfo.getType() == 0x40) {
            String summary;
            // Holder 205 reads the heart field as kcal and adds distance. r5 is hidden and tvheart
            // is not set here, so the label shows only what the count request delivers.
            if (myMissionInfo.getHolderSerialNo() == 205) {
                r5.setVisibility(View.GONE);
                summary = getText(R.string.label_accumulation_kcal).toString() + " : " + achievements.getHeart().intValue() + " kcal\n"+ getText(R.string.label_accumulation_dur).toString() + " : " + GMTTransfer.stringForTime(achievements.getDuration())+" \n" + getText(R.string.label_accumulation_dis).toString() + " : " + new UnitTrans().MeterToKm(achievements.getDistance())+" km";
            } else {
                tvtag.setVisibility(View.VISIBLE);
                tvtag.setText(achievements.getTitle());
                summary = getText(R.string.label_accumulation_kcal).toString() + " : " + achievements.getExerciseKcal() + " kcal\n"+ getText(R.string.label_accumulation_dur).toString() + " : " + GMTTransfer.stringForTime(achievements.getDuration())+" \n\n" +achievements.getNote();
                // This value is provisional. The count request posts its result to the UI queue,
                // where it runs after onCreate returns and replaces this text.
                tvheart.setText(Integer.toString(achievements.getHeart()));

            }
            note.setText(summary);
        } else if (myMissionInfo.getType() == 0x44) {
            tvtag.setVisibility(View.VISIBLE);
            tvtag.setText(achievements.getTitle());
            note.setText(achievements.getNote());
            tvheart.setText(Integer.toString(achievements.getHeart()));
        } else {
            // GONE removes the tag's space, unlike the INVISIBLE set in findview, which the holder
            // 205 branch keeps.
            tvtag.setVisibility(View.GONE);
            note.setText(achievements.getNote());
            tvheart.setText(Integer.toString(achievements.getHeart()));
        }


        // The post date comes from the time stored in the achievement's id.
        date.setText(new GMTTransfer().showDatewithyyyymmdd(achievements.getId().getTimes()));

        // The author picture goes through the inner task, which rounds it. The post image uses the
        // tool class of the same name instead.
        if (account.getImage() != null) {
            new DownloadImageTask(userpic).execute(account.getImage());
        }

        if (achievements.getImageUrl() != null) {
            new com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask(img).execute(achievements.getImageUrl());

        }


    }

    /**
     * Reads the signed-in account, stored as JSON under "account" in the "loc_data" preferences.
     * It parses with a plain Gson that has no date pattern.
     */
    private Account getHost() {
        Gson gson = new Gson();
        String accountgson = outputData_String("account");
        Account account = gson.fromJson(accountgson, Account.class);
        return account;
    }

    private String outputData_String(String key) {

        SharedPreferences sp = getSharedPreferences("loc_data", MODE_PRIVATE);
         return sp.getString(key,null);
    }

    private void findview() {
        userpic = (ImageView) findViewById(R.id.img1);
        img = (ImageView) findViewById(R.id.img2);

        name = (TextView) findViewById(R.id.name);
        date = (TextView) findViewById(R.id.date);

        note = (TextView) findViewById(R.id.note);
        tvtag = (TextView) findViewById(R.id.tvtag);
        tvtag.setVisibility(View.INVISIBLE);
        tvheart = (TextView) findViewById(R.id.lbheart);

        //點選數初始化
        btnHeart = (Button) findViewById(R.id.btn_heart);
        // A tap changes only local state, and the server is updated once, in onDestroy. For
        // example, with a count of 5 and no like, a tap shows 6 with the pressed icon, and a
        // second tap shows 5 again.
        btnHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHeartPress == true) {//取消like
                    btnHeart.setBackgroundResource(R.drawable.like_nor);
                    heartCount--;
                    tvheart.setText(Integer.toString(heartCount));
                } else {//like
                    btnHeart.setBackgroundResource(R.drawable.like_press);
                    heartCount++;
                    tvheart.setText(Integer.toString(heartCount));

                }
                isHeartPress = !isHeartPress;
            }
        });
        // Blocks taps until the confirm request has loaded the server's like state. Set after the
        // listener, which makes the button clickable again.
        btnHeart.setClickable(false);
    }

    /**
     * Blanks the shared title bar with a single space. The back button finishes the activity,
     * which leads to the like sync in onDestroy.
     */
    private void Actionbar() {

        Button btnleft = (Button) findViewById(R.id.btn_back);
        TextView tvtitle = (TextView) findViewById(R.id.tv_title);

        tvtitle.setText(" ");
        btnleft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * 確認 achivefprum 是否點了  like
     *
     * @param Achi
     * @param serialid
     */
    private void API_confirmAchieveForum(int Achi,int serialid) {
        final int AchieveNo = Achi;
        final int id = serialid;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();


                String url = getText(R.string.api_getAchieveForumForLikeConfirm).toString();
                Map<String, Object> params = new HashMap<>();
                params.put("achievementNo", AchieveNo);
                params.put("accountSerialNo", id);
                String jsonstring = gson.toJson(params);

                try {
                    // Runs on a worker thread because the POST blocks.
                    String re = HttpUtile.getHtmlByPost(url, jsonstring);
                    JSONObject json = new JSONObject(re);
                    String jsonarray = json.getString("achievementForum");
                    // org.json's getString turns a JSON null into the text "null". That is how a
                    // response with no like from this account is told apart from one carrying a
                    // record object.
                    if (jsonarray.equalsIgnoreCase("null")) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnHeart.setBackgroundResource(R.drawable.like_nor);
                                isHeartPress=false;
                                initheartpress=isHeartPress;
                                // Clicks are enabled only after both flags hold the server state,
                                // so a tap never starts from a state that onDestroy would compare
                                // wrongly.
                                btnHeart.setClickable(true);

                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnHeart.setBackgroundResource(R.drawable.like_press);
                                isHeartPress=true;
                                initheartpress=isHeartPress;
                                btnHeart.setClickable(true);



                            }
                        });
                            // Kept so that an unlike in onDestroy can send this exact record to
                            // the delete endpoint.
                            achievementForum= gson.fromJson(jsonarray, AchievementForum.class);

                    }

                } catch (Exception e) {
                    // This catches any network or parse failure, including a missing
                    // "achievementForum" key. The button then stays unclickable for the rest of
                    // the screen's life.
                    e.printStackTrace();
                }

            }
        });
        thread.start();


    }

    /**
     * get Token
     *
     * @return
     */
    private String getToken() {
        // Token stored under "token" in the same preferences; null when none is stored.
        SharedPreferences sp = getSharedPreferences("loc_data", MODE_PRIVATE);
        return sp.getString("token", null);
    }

    /**
     * Runs on the UI thread and sets both the label and heartCount, so later taps count up or down
     * from the server value.
     */
    private void API_getAchieveForumCount(int Achi) {
        final int AchieveNo = Achi;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();


                String url = getText(R.string.api_getAchieveForumCount).toString();
                Map<String, Object> params = new HashMap<>();
                params.put("achievementNo", AchieveNo);

                String jsonstring = gson.toJson(params);

                try {
                    String re = HttpUtile.getHtmlByPost(url, jsonstring);
                    JSONObject json = new JSONObject(re);
                    // getInt throws if "result" is missing or is not a number, and the view update
                    // is then skipped.
                    final int data = json.getInt("result");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvheart.setText(Integer.toString(data));
                          heartCount=data;

                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();


    }

    /**
     * 新增like 資料 acv forum table
     */
    private void API_insertAchieveForum() {
        // The record is built on the calling thread and stored in achievementForum before the
        // worker posts it: sequence 0, the host serial number, and the host name as message.
        final AchievementForum achi;
        AchievementForumId achii;
        achii = new AchievementForumId();
       achii.setAchievementNo(achievements.getAchievementNo());
       achii.setSequenceNo(0);
        achi = new AchievementForum();
        achi.setAccountSerialNo(getHost().getSerialNo());
        achi.setId(achii);
        achi.setMessage(getHost().getName());
        achi.setPostTime(GMTTransfer.setGMTdate(0));
        achievementForum=achi;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();


                String url = getText(R.string.api_insertAchieveForum).toString();
                Map<String, Object> params = new HashMap<>();
                params.put("achievementForum", achi);

                String jsonstring = gson.toJson(params);

                try {
                    String re = HttpUtile.getHtmlByPost(url, jsonstring);
                    JSONObject json = new JSONObject(re);
                    Boolean data = json.getBoolean("isSuccess");

                    // Only a successful insert leads to the count refresh and the achievement
                    // update.
                    if (data) {
                        API_getAchieveForumCountforAchieve(achievements.getAchievementNo());

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();

    }

    /**
     * 刪除 點like  資料
     */
    private void API_deleteAchieveForum() {


        // Sends achievementForum. It is set when the confirm response held a record, which is the
        // case where onDestroy calls this method.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();


                String url = getText(R.string.api_deleteAchieveForum).toString();
                Map<String, Object> params = new HashMap<>();
                params.put("achievementForum", achievementForum);

                String jsonstring = gson.toJson(params);

                try {
                    String re = HttpUtile.getHtmlByPost(url, jsonstring);
                    JSONObject json = new JSONObject(re);
                    Boolean data = json.getBoolean("isSuccess");

                    if (data) {
                        API_getAchieveForumCountforAchieve(achievements.getAchievementNo());

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();

    }

    /**
     * Uses the same endpoint as API_getAchieveForumCount, but keeps the count on the worker thread
     * and passes it to API_updateAchieve instead of the views. This runs after onDestroy.
     */
    private void API_getAchieveForumCountforAchieve(int Achi) {
        final int AchieveNo = Achi;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();


                String url = getText(R.string.api_getAchieveForumCount).toString();
                Map<String, Object> params = new HashMap<>();
                params.put("achievementNo", AchieveNo);

                String jsonstring = gson.toJson(params);

                try {
                    String re = HttpUtile.getHtmlByPost(url, jsonstring);
                    JSONObject json = new JSONObject(re);
                    int data = json.getInt("result");

                    API_updateAchieve(data);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();


    }

    /**
     * Posts the in-memory achievements object, with its heart count set to the fetched like count,
     * under the key "achievements".
     */
    private void API_updateAchieve(int likecount) {
        // Type 0x40 posts of holder 205 keep their kcal in the heart field, so theirs stays.
        if (myMissionInfo.getType() != 0x40 || myMissionInfo.getHolderSerialNo() != 205) achievements.setHeart(likecount);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String url = getText(R.string.api_updateachieve).toString();
                Map<String, Object> params = new HashMap<>();
                params.put("achievements", achievements);

                String jsonstring = gson.toJson(params);

                try {
                    // The response is not read, and any failure only prints a stack trace.
                    String re = HttpUtile.getHtmlByPost(url, jsonstring);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();


    }

    /**
     * Downloads a bitmap from the first URL on a background thread, then shows it on the UI thread
     * after BitmapCircle rounds it.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream. Any failure leaves the result null, and
            // onPostExecute still receives it.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            BitmapCircle bc = new BitmapCircle();
            bmImage.setImageBitmap(bc.toRoundBitmap(result));

        }
    }


}
