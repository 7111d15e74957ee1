package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.mappingTable;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.FriendList;
import com.galvotec.walkiiapp.com.runii.walkii.bean.FriendListId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private Account Host = Account.getInstance();
    private Account account;
    private Button btn_follow;
    private Button btnMore;
    private FrameLayout frame ;
    private GridView gridView;
    private ImageView img;
    private int screen_h;
    private int screen_w;
    private TextView tvFollowU;
    private TextView tvMedal;
    private TextView tvName;
    private TextView tvUfollow;
    private TextView tvindex1;
    private TextView tvindex2;

        ImageLoader imageLoader = ImageLoader.getInstance();
        private ArrayList<Medal> medal_list;
        DisplayImageOptions options ;

    private void Actionbar() {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_profile);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View paramAnonymousView) {
                ProfileActivity.this.finish();
            }
        });
    }

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_profile);
        // 2 is SOFT_INPUT_STATE_HIDDEN, which keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(2);
        getSupportActionBar().hide();
        // findView must run first. Actionbar and init use the views it looks up, and it
        // initializes the shared ImageLoader that the medal adapter uses.
        findView();
        Actionbar();
        init();
    }

    private void init() {
        Bundle localBundle = getIntent().getExtras();
        String str = localBundle.getString("data");
        Gson localGson = new Gson();
        // The launching intent must carry the shown account as JSON under "data"; without extras,
        // getString above throws a NullPointerException. toMedalList passes the same key on to
        // MedalActivity.
        this.account = ((Account) localGson.fromJson(str, Account.class));
        this.Host = this.Host.getLocAccount(this);
        this.tvName.setText(this.account.getName());
        setUserPic(this.account.getImage());
        // These four requests run on separate threads and may finish in any order. Each posts to
        // its own handler, which only touches its own views.
        GetAccountFans();
        API_GetMedalList();
        API_GetMyMissionList();
        API_ConfirmFriendship();
        this.btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                ProfileActivity.this.toMedalList(new Gson().toJson(ProfileActivity.this.account));
            }
        });
        // On one's own profile the follow button is hidden. The friendship request still runs and
        // sets the button's text.
        if (this.account.getSerialNo() == this.Host.getSerialNo())
            this.btn_follow.setVisibility(8);

        ((Button)findViewById(R.id.btn_img)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enlarged picture opens only for image strings longer than 20 characters. For
                // shorter or null values the tap does nothing.
                if (null != account.getImage() && account.getImage().length() > 20) {
                    DialogshowPic(account.getImage());
                }
            }
        });
    }

    private void DialogshowPic(String url) {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_pic);
        ImageView img = (ImageView)dialog.findViewById(R.id.img);
        Button btn = (Button)dialog.findViewById(R.id.btn);

        if (null == url){
            // Fallback image when url is null.
            new com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask(img).execute("https://i.imgur.com/fXtOU97.png");
        }
        else {
            new com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask(img).execute(url);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // Key code 4 is KEYCODE_BACK, so back simply finishes this screen.
        if (paramInt == 4 ) {
            finish();
            return true;
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    private void findView() {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        this.screen_w = localDisplayMetrics.widthPixels;
        this.screen_h = localDisplayMetrics.heightPixels;
        this.btn_follow = ((Button) findViewById(R.id.btn_follow));
        this.btnMore = ((Button) findViewById(R.id.more));
        // Stays hidden unless the medal response holds more than 6 medals.
        this.btnMore.setVisibility(8);
        this.frame = ((FrameLayout) findViewById(R.id.content_frame));
        this.img = ((ImageView) findViewById(R.id.img));
        this.tvindex1 = ((TextView) findViewById(R.id.index1));
        this.tvindex2 = ((TextView) findViewById(R.id.index2));
        this.tvName = ((TextView) findViewById(R.id.name));
        this.tvUfollow = ((TextView) findViewById(R.id.u_follow));
        this.tvFollowU = ((TextView) findViewById(R.id.follow_u));
        this.tvMedal = ((TextView) findViewById(R.id.count_medals));
        this.gridView = ((GridView) findViewById(R.id.grid2));

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.noimg) //連線中圖片
                .showImageForEmptyUri(R.drawable.noimg) //網址為null
                .showImageOnFail(R.drawable.noimg) //連線中錯誤
                .cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc()
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // ImageLoader is a process-wide singleton and must be initialized before group_medal calls
        // displayImage. Universal Image Loader ignores later init calls with a warning, so the
        // configuration from the first initialization stays in effect.
        imageLoader.init(config);

        this.tvindex1.setText(R.string.tab_ufollow);
        this.tvindex2.setText(R.string.tab_followu);

    }

    private void setUserPic(String paramString) {
        // Only URLs shorter than 40 characters are loaded into the header image. Null or longer
        // values leave the layout's image in place. The enlarged dialog uses a different test
        // (over 20 characters), so lengths 21 to 39 pass both tests.
        if ((paramString != null) && (paramString.length() < 40)) {
            try {
                new DownloadImageTask(this.img).execute(paramString);
                return;
            } catch (Exception im) {
                System.out.println(im.getMessage());
            }
        }
    }

    private void setGridView(group_medal paramgroup_medal, int paramInt) {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        float f = localDisplayMetrics.density;
        // The width grows with the medal count so all medals sit in one row. At density 2.0 with 5
        // medals the grid is 5*86*2 = 860 px wide and each column is 82*2 = 164 px. The 10 px
        // spacing is not scaled by density.
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams((int) (paramInt * 86 * f), -1);
        this.gridView.setLayoutParams(localLayoutParams);
        this.gridView.setColumnWidth((int) (82 * f));
        this.gridView.setHorizontalSpacing(10);
        // 0 is GridView.NO_STRETCH, so columns keep the width set above instead of filling spare
        // space.
        this.gridView.setStretchMode(0);
        this.gridView.setNumColumns(paramInt);
        this.gridView.setAdapter(paramgroup_medal);
    }

    /**
     * Runs on the main thread because the Handler is created with the activity; the background
     * threads post results here instead of touching views. A "null" response means there is no
     * relation row, and a tap inserts one with status 1. A row whose serialNo is the host's means
     * the host already follows, and a tap deletes it. Otherwise the row was made by the other
     * side: status 2 shows Following and a tap sets it to 1, and any other status shows Follow and
     * a tap sets it to 2.
     */
    private Handler mHandler_friendship = new Handler() {
        public void handleMessage(Message paramAnonymousMessage) {
            super.handleMessage(paramAnonymousMessage);
            Object localObject = paramAnonymousMessage.getData().getString("response");
            // Each click handler disables the button before its request. It becomes clickable
            // again only here, when the re-queried relation arrives, so a second tap cannot send a
            // duplicate request in between.
            ProfileActivity.this.btn_follow.setClickable(true);
            if (((String) localObject).equalsIgnoreCase("null")) {
                ProfileActivity.this.btn_follow.setText(R.string.btn_follow);
                ProfileActivity.this.btn_follow.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View paramAnonymous2View) {
                        ProfileActivity.this.btn_follow.setClickable(false);
                        FriendList localFriendList = new FriendList();
                        FriendListId localFriendListId = new FriendListId();
                        localFriendListId.setSerialNo(ProfileActivity.this.Host.getSerialNo());
                        localFriendListId.setFriendSerialNo(ProfileActivity.this.account.getSerialNo());
                        localFriendList.setId(localFriendListId);
                        localFriendList.setStatus(1);
                        ProfileActivity.this.insertFan(localFriendList);
                    }
                });
            } else {
                try {
                    // Final so the listeners below can capture it. They change its status in place
                    // before sending it, and the next response replaces both the object and the
                    // listener.
                    final FriendList localFriendList = new Gson().fromJson((String) localObject, FriendList.class);
                    int i = localFriendList.getStatus();
                    if (localFriendList.getId().getSerialNo() == ProfileActivity.this.Host.getSerialNo()) {
                        //cancel follow
                        ProfileActivity.this.btn_follow.setText(R.string.btn_following);
                        ProfileActivity.this.btn_follow.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View paramAnonymous2View) {
                                ProfileActivity.this.btn_follow.setClickable(false);
                                ProfileActivity.this.deteleFan(localFriendList);
                            }
                        });
                    } else {
                        //change follow
                        if (i == 2) {
                            ProfileActivity.this.btn_follow.setText(R.string.btn_following);
                            ProfileActivity.this.btn_follow.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View paramAnonymous2View) {
                                    ProfileActivity.this.btn_follow.setClickable(false);
                                    localFriendList.setStatus(1);
                                    ProfileActivity.this.updateFan(localFriendList);
                                }
                            });
                        } else {
                            //follow
                            ProfileActivity.this.btn_follow.setText(R.string.btn_follow);
                            ProfileActivity.this.btn_follow.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View paramAnonymous2View) {
                                    ProfileActivity.this.btn_follow.setClickable(false);
                                    localFriendList.setStatus(2);
                                    ProfileActivity.this.updateFan(localFriendList);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }

        }
    };

    /**
     * Network calls run off the main thread, where Android would throw
     * NetworkOnMainThreadException. The body is {"friendList": ...}. After the post the relation
     * is fetched again so the button reflects the server state. If the post throws, the relation
     * is still fetched again.
     */
    private void deteleFan(final FriendList paramFriendList) {
        new Thread(new Runnable() {
            public void run() {
                String url = getText(R.string.api_detelefan).toString();
                Gson localGson = new Gson();
                HashMap localHashMap = new HashMap();
                localHashMap.put("friendList", paramFriendList);
                String str = localGson.toJson(localHashMap);
                Bundle localBundle = new Bundle();
                try {
                    HttpUtile.getHtmlByPost(url, str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                API_ConfirmFriendship();
            }
        }).start();
    }

    /**
     * Uses the same body shape and refresh as deteleFan, sent to the insert endpoint. The caller
     * sets the status before this runs.
     */
    private void insertFan(final FriendList paramFriendList) {
        final String str = getText(R.string.api_inserFriens).toString();
        new Thread(new Runnable() {
            public void run() {
                Gson localGson = new Gson();
                HashMap localHashMap = new HashMap();
                localHashMap.put("friendList", paramFriendList);
                String str2 = localGson.toJson(localHashMap);
                Bundle localBundle = new Bundle();
                try {
                    HttpUtile.getHtmlByPost(str, str2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                API_ConfirmFriendship();
            }
        }).start();
    }

    /**
     * Uses the same body shape and refresh as deteleFan. The caller changes the status before this
     * runs.
     */
    private void updateFan(final FriendList paramFriendList) {
        final String str = getText(R.string.api_updatefan).toString();
        new Thread(new Runnable() {
            public void run() {
                Gson localGson = new Gson();
                HashMap localHashMap = new HashMap();
                localHashMap.put("friendList", paramFriendList);
                String str2 = localGson.toJson(localHashMap);
                Bundle localBundle = new Bundle();
                try {
                    HttpUtile.getHtmlByPost(str, str2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                API_ConfirmFriendship();
            }
        }).start();
    }

    private void API_ConfirmFriendship() {
        new Thread(new Runnable() {
            public void run() {
                String str = getText(R.string.api_getFansrelation).toString();
                Bundle localBundle = new Bundle();
                HashMap localHashMap = new HashMap();
                // Asks about the relation between the logged-in host and the shown account.
                localHashMap.put("serialNo", ProfileActivity.this.Host.getSerialNo());
                localHashMap.put("friendSerialNo", ProfileActivity.this.account.getSerialNo());
                Gson localGson = new Gson();
                String str2 = localGson.toJson(localHashMap);
                try {
                    str = HttpUtile.getHtmlByPost(str, str2);
                    // Android's JSONObject.getString turns a JSON null into the text "null", which
                    // is why every handler here compares its response with "null". A missing key
                    // throws instead, so no message is sent at all.
                    str2 = new JSONObject(str).getString("friendList");
                    if (str != null) {
                        localBundle.putString("response", str2);
                    } else {
                        localBundle.putString("response", "null");
                    }
                    Message localMessage = new Message();
                    localMessage.setData(localBundle);
                    ProfileActivity.this.mHandler_friendship.sendMessage(localMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void API_GetMedalList() {
        new Thread(new Runnable() {
            public void run() {
                Bundle localBundle = new Bundle();
                HashMap localHashMap = new HashMap();
                // The medals belong to the shown account, not the host.
                localHashMap.put("accountSerialNo", ProfileActivity.this.account.getSerialNo());
                String str = getText(R.string.api_getMedalList).toString();
                Gson localGson = new Gson();
                String str2 = localGson.toJson(localHashMap);
                try {
                    str = HttpUtile.getHtmlByPost(str, str2);
                    str2 = new JSONObject(str).getString("dataList");
                    if (str != null) {
                        localBundle.putString("response", str2);
                    } else {
                        localBundle.putString("response", "null");
                    }
                    Message localMessage = new Message();
                    localMessage.setData(localBundle);
                    ProfileActivity.this.mHandler_medal.sendMessage(localMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }).start();
    }

    private Handler mHandler_medal = new Handler() {
        public void handleMessage(Message paramAnonymousMessage) {
            super.handleMessage(paramAnonymousMessage);
            String str = paramAnonymousMessage.getData().getString("response");
            if (str.equalsIgnoreCase("null")) {
                ProfileActivity.this.tvMedal.setText("0");
            } else {
                try {
                    ProfileActivity.this.medal_list = new ArrayList();
                    int i = 0;
                    List localList = (List) new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create().fromJson(str, new TypeToken<List<Medal>>() {
                            }.getType());
                    int j = 0;

                    // keep at most 15 medals for the grid, but count all of them
                    for (Medal medal : (List<Medal>) localList) {
                        if (i < 15) {
                            // i always equals the list size here, so this appends.
                            ProfileActivity.this.medal_list.add(i, medal);
                            ++i;
                        }
                        ++j;
                    }
                    // The label shows the full count while the grid gets at most 15. For example,
                    // 20 medals give "20", a 15-column grid and a visible More button, since More
                    // appears above 6.
                    ProfileActivity.this.tvMedal.setText("" + j);
                    if (j > 6) {
                        ProfileActivity.this.btnMore.setVisibility(0);
                    }
                    group_medal localgroup_medal = new group_medal();
                    localgroup_medal.setMission(ProfileActivity.this.medal_list);
                    // The column count is i, the number of medals kept, not the total j.
                    ProfileActivity.this.setGridView(localgroup_medal, i);
                } catch (Exception localException) {
                    System.out.println(localException.getMessage());
                }
            }
        }
    };

    /**
     * Uses the shown account's serial number. dataList feeds tvUfollow and dataList2 feeds
     * tvFollowU, and only the list sizes are used.
     */
    private void GetAccountFans() {
        new Thread(new Runnable() {
            public void run() {
                String str = getText(R.string.api_getFollows).toString();
                HashMap localHashMap = new HashMap();
                localHashMap.put("serialNo", ProfileActivity.this.account.getSerialNo());
                Gson localGson = new Gson();
                String str2 = localGson.toJson(localHashMap);
                Bundle localBundle = new Bundle();
                try {
                    str = HttpUtile.getHtmlByPost(str, str2);
                    str2 = new JSONObject(str).getString("dataList");
                    String str3 = new JSONObject(str).getString("dataList2");
                    if (str != null) {
                        localBundle.putString("response", str2);
                        localBundle.putString("response2", str3);
                    } else {
                        localBundle.putString("response", "null");
                    }
                    Message localMessage = new Message();
                    localMessage.setData(localBundle);
                    ProfileActivity.this.Friend_List.sendMessage(localMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private Handler Friend_List = new Handler() {
        public void handleMessage(Message paramAnonymousMessage) {
            super.handleMessage(paramAnonymousMessage);
            String str2 = paramAnonymousMessage.getData().getString("response");
            String str3 = paramAnonymousMessage.getData().getString("response2");
            if (str2.equals("null")) {
                ProfileActivity.this.tvUfollow.setText("0");
            } else {
                try {
                    List localList = (List) new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(str2, new TypeToken<List<Account>>(){}.getType());
                    ProfileActivity.this.tvUfollow.setText("" + localList.size());
                } catch (Exception localException) {
                    System.out.println(localException.getMessage());
                }
            }

            if (str3.equalsIgnoreCase("null")) {
                ProfileActivity.this.tvFollowU.setText("0");
                return;
            }

            try {
                List localList = (List) new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create().fromJson(str3, new TypeToken<List<Account>>(){}.getType());
                ProfileActivity.this.tvFollowU.setText("" + localList.size());
            } catch (Exception localException) {
                System.out.println(localException.getMessage());
            }
        }
    };

    private void API_GetMyMissionList() {
        new Thread(new Runnable() {
            public void run() {
                Bundle localBundle = new Bundle();
                String str = getText(R.string.api_getMyMissionList).toString();
                HashMap localHashMap = new HashMap();
                localHashMap.put("accountSerialNo", ProfileActivity.this.account.getSerialNo());
                Gson localGson = new Gson();
                String str2 = localGson.toJson(localHashMap);
                try {
                    str = HttpUtile.getHtmlByPost(str, str2);
                    str2 = new JSONObject(str).getString("dataList");
                    // Unlike the other requests, no "null" placeholder is sent here. A missing key
                    // or a thrown post leaves the mission area empty.
                    if (str != null) {
                        localBundle.putString("response", str2);
                        Message localMessage = new Message();
                        localMessage.setData(localBundle);
                        ProfileActivity.this.handler_my_mission_list.sendMessage(localMessage);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private Handler handler_my_mission_list = new Handler() {
        public void handleMessage(Message paramAnonymousMessage) {
            super.handleMessage(paramAnonymousMessage);
            Object localObject = paramAnonymousMessage.getData().getString("response");
            if (!((String) localObject).equalsIgnoreCase("null")) {
                try {
                    int i = 0;
                    ArrayList localArrayList = new ArrayList();
                    List localList = (List) new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create().fromJson((String) localObject, new TypeToken<List<MyMissionInfo>>() {
                            }.getType());
                    for (MyMissionInfo localMyMissionInfo : (List<MyMissionInfo>) localList) {
                        // Only the first 10 missions are kept for display. The rest are counted in
                        // i but otherwise dropped.
                        if (i < 10) {
                            localArrayList.add(localMyMissionInfo);
                        }
                        i++;
                    }
                    // With an empty list nothing is added to the frame, not even the top
                    // separator.
                    if (localArrayList.size() > 0)
                        setMissionList(localArrayList);
                } catch (Exception localException) {
                    System.out.println(localException.getMessage());
                }
            }
        }
    };

    private void setMissionList(ArrayList<MyMissionInfo> paramArrayList) {

        ImageView imgLine = new ImageView(this);
        // The top separator sits at y 0, above the first row.
        ViewGroup.LayoutParams lineLayoutParams = resizeView(0, 0, 720, 1);
        imgLine.setLayoutParams(lineLayoutParams);
        imgLine.setBackgroundColor(Color.rgb(220, 220, 220));
        this.frame.addView(imgLine);

        for (int i = 0; i < paramArrayList.size(); ++i) {

            imgLine = new ImageView(this);
            // Rows are 90 reference units apart, and separator i+1 closes row i. The text views
            // start 25 units into their row and are 80 units tall.
            lineLayoutParams = resizeView(0, (i + 1) * 90, 720, 1);
            imgLine.setLayoutParams(lineLayoutParams);
            imgLine.setBackgroundColor(Color.rgb(220, 220, 220));
            this.frame.addView(imgLine);

            TextView titleTV = new TextView(this);
            lineLayoutParams = resizeView(35, 25 + i * 90, 600, 80);

            titleTV.setLayoutParams(lineLayoutParams);
            String str = paramArrayList.get(i).getMissionName();
            titleTV.setText(str);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text is 13 dp.
            titleTV.setTextSize(1, 13.0f);
            int color = new mappingTable().main_color;
            titleTV.setTextColor(color);

            this.frame.addView(titleTV);

            TextView datetv = new TextView(this);
            // The date spans almost the full width from x 0 and is right-aligned (gravity 5 is
            // Gravity.RIGHT), so it lands opposite the title that starts at x 35.
            lineLayoutParams = resizeView(0, 25 + i * 90, 700, 80);

            datetv.setLayoutParams(lineLayoutParams);
            str = new GMTTransfer().showDatewithyyyymmdd(paramArrayList.get(i).getStartDate());
            datetv.setText(str);
            datetv.setGravity(5);
            datetv.setTextSize(1, 13.0f);
            // -7829368 is 0xFF888888, the value of Color.GRAY.
            datetv.setTextColor(-7829368);

            this.frame.addView(datetv);
        }
        imgLine = new ImageView(this);
        lineLayoutParams = resizeView(0, 90 + 90 * paramArrayList.size(), 720, 80);
        imgLine.setLayoutParams(lineLayoutParams);
        // -1 is Color.WHITE.
        imgLine.setBackgroundColor(-1);
        this.frame.addView(imgLine);
    }

    // scales a 720x1280 reference layout to the actual screen size
    private ViewGroup.LayoutParams resizeView(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(-2, -2);
        double d1 = this.screen_w / 720.0D;
        double d2 = this.screen_h / 1280.0D;
        localLayoutParams.leftMargin = ((int) (paramInt1 * d1));
        localLayoutParams.topMargin = ((int) (paramInt2 * d2));
        localLayoutParams.width = ((int) (paramInt3 * d1));
        localLayoutParams.height = ((int) (paramInt4 * d2));

        return localLayoutParams;
    }

    private void toMedalList(String paramString) {
        Intent intent = new Intent();
        Bundle localBundle = new Bundle();
        localBundle.putString("data", paramString);
        intent.putExtras(localBundle);
        intent.setClass(this, MedalActivity.class);
        startActivity(intent);
    }

    /**
     * Adapter for the medal row. setMission must be called before the adapter is attached, since
     * getCount reads the list directly. getItem returns the position, not the medal.
     */
    class group_medal extends BaseAdapter {
        private ArrayList groupList;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener2();

        group_medal() {
        }

        public void setMission(ArrayList groupList) {
            this.groupList = groupList;
        }

        public int getCount() {
            return this.groupList.size();
        }

        public Object getItem(int paramInt) {
            return Integer.valueOf(paramInt);
        }

        public long getItemId(int paramInt) {
            return paramInt;
        }

        public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
            ViewHolder holder;

            // Recycled cells keep their ViewHolder in the tag, so findViewById runs only once per
            // inflated cell.
            if (paramView == null) {
                paramView = ProfileActivity.this.getLayoutInflater().inflate(R.layout.grid_item_group, paramViewGroup, false);
                holder = new ViewHolder();
                holder.image = ((ImageView) paramView.findViewById(R.id.image));
                paramView.setTag(holder);
            } else {
                holder = (ViewHolder) paramView.getTag();
            }

            Medal medal = (Medal) this.groupList.get(paramInt);
            // Uses the options built in findView and the loader initialized there.
            imageLoader.displayImage(medal.getImageUrl(), holder.image, options, animateFirstListener);
            return paramView;
        }

        private class ViewHolder {
            public ImageView image;
        }

    }

    /**
     * doInBackground returns null when the URL cannot be opened or the data does not decode as an
     * image. onPostExecute passes that result straight to toRoundBitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView paramImageView) {
            this.bmImage = paramImageView;
        }

        protected Bitmap doInBackground(String... paramVarArgs) {
            InputStream localInputStream = null;
            String url = paramVarArgs[0];
            Bitmap bitmap = null;
            try {
                localInputStream = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream( localInputStream );
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (localInputStream != null) {
                    try {
                        localInputStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return bitmap;
        }

        /**
         * Runs on the main thread, so setting the ImageView here is allowed.
         */
        protected void onPostExecute(Bitmap paramBitmap) {
            BitmapCircle bc = new BitmapCircle();
            this.bmImage.setImageBitmap(bc.toRoundBitmap(paramBitmap));
        }
    }

}
