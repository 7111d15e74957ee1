/*
 * Shows another user's profile from an Account passed as JSON in the "data" intent extra, starting
 * with the name and avatar. It then starts four background requests: follower counts, medals,
 * missions, and the follow relation between the locally stored user and the shown account. Each
 * request runs on its own Thread, posts a JSON body through HttpUtile, and passes the extracted
 * string in a Bundle to a Handler, which updates the views on the main thread. The follow button's
 * label and click action are rebuilt each time the relation arrives, and every follow change
 * posts, then fetches the relation again. findView must run before init because it sets the screen
 * size, the view fields and the image options that later code reads.
 */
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
    /**
     * Starts as the singleton but is replaced in init by the locally stored account; its serial
     * number is the "serialNo" side of every relation request.
     */
    private Account Host = Account.getInstance();
    /**
     * The profile being shown, parsed from the intent in init; its serial number keys the fans,
     * medal and mission lookups.
     */
    private Account account;
    private Button btn_follow;
    private Button btnMore;
    private FrameLayout frame ;
    private GridView gridView;
    private ImageView img;
    /**
     * Screen height and width in pixels, filled in findView and read by resizeView to scale
     * reference coordinates.
     */
    private int screen_h;
    private int screen_w;
    private TextView tvFollowU;
    private TextView tvMedal;
    private TextView tvName;
    private TextView tvUfollow;
    private TextView tvindex1;
    private TextView tvindex2;

        /**
         * Shared loader set up in findView and used by group_medal to fetch medal images with the
         * options below.
         */
        ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Holds at most 15 medals and is replaced by a new list each time the medal handler parses
         * a response.
         */
        private ArrayList<Medal> medal_list;
        DisplayImageOptions options ;

    /**
     * Wires the layout's own back button and title, since onCreate hides the support action bar.
     */
    private void Actionbar() {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_profile);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                ProfileActivity.this.finish();
            }
        });
    }

    /**
     * The order matters: the layout must be set before findView looks up views, and init needs
     * those views and the screen size.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getSupportActionBar().hide();
        findView();
        Actionbar();
        init();
    }

    /**
     * Requires the starting intent to carry the account JSON under the "data" key.
     */
    private void init() {
        Bundle extras = getIntent().getExtras();
        String json = extras.getString("data");
        Gson gson = new Gson();
        this.account = gson.fromJson(json, Account.class);
        this.Host = this.Host.getLocAccount(this);
        this.tvName.setText(this.account.getName());
        setUserPic(this.account.getImage());
        // These four requests run on separate threads, so their results can arrive in any order;
        // each handler writes only its own views.
        GetAccountFans();
        API_GetMedalList();
        API_GetMyMissionList();
        API_ConfirmFriendship();
        // Re-serialises the shown account under the same "data" key format this screen read, for
        // the medal list screen.
        this.btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProfileActivity.this.toMedalList(new Gson().toJson(ProfileActivity.this.account));
            }
        });
        // Hides the follow button when viewing one's own profile; the relation request started
        // above still runs, and its handler still sets a label and listener on the hidden button.
        if (this.account.getSerialNo() == this.Host.getSerialNo())
            this.btn_follow.setVisibility(View.GONE);

        ((Button)findViewById(R.id.btn_img)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only image strings longer than 20 characters open the enlarged picture; a null
                // or shorter value makes the tap do nothing.
                if (null != account.getImage() && account.getImage().length() > 20) {
                    DialogshowPic(account.getImage());
                }
            }
        });
    }

    /**
     * Shows the picture in a dialog using the tool package's DownloadImageTask, named in full to
     * tell it apart from the inner class of the same name; the dialog's button cancels it.
     */
    private void DialogshowPic(String url) {
        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_pic);
        ImageView img = (ImageView)dialog.findViewById(R.id.img);
        Button btn = (Button)dialog.findViewById(R.id.btn);

        // A null url falls back to a fixed default image address.
        if (null == url){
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back simply finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Caches the screen size, looks up the views, and builds the image options and loader
     * configuration used by the medal grid.
     */
    private void findView() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screen_w = dm.widthPixels;
        this.screen_h = dm.heightPixels;
        this.btn_follow = ((Button) findViewById(R.id.btn_follow));
        this.btnMore = ((Button) findViewById(R.id.more));
        // Stays hidden until the medal handler sees more than 6 medals.
        this.btnMore.setVisibility(View.GONE);
        this.frame = ((FrameLayout) findViewById(R.id.content_frame));
        this.img = ((ImageView) findViewById(R.id.img));
        this.tvindex1 = ((TextView) findViewById(R.id.index1));
        this.tvindex2 = ((TextView) findViewById(R.id.index2));
        this.tvName = ((TextView) findViewById(R.id.name));
        this.tvUfollow = ((TextView) findViewById(R.id.u_follow));
        this.tvFollowU = ((TextView) findViewById(R.id.follow_u));
        this.tvMedal = ((TextView) findViewById(R.id.count_medals));
        this.gridView = ((GridView) findViewById(R.id.grid2));

        // The noimg drawable stands in while loading, for an empty address and on failure; RGB_565
        // uses 2 bytes per pixel instead of ARGB_8888's 4, and IN_SAMPLE_INT downsamples by
        // whole-number factors.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.noimg) //連線中圖片
                .showImageForEmptyUri(R.drawable.noimg) //網址為null
                .showImageOnFail(R.drawable.noimg) //連線中錯誤
                .cacheInMemory()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc()
                .build();
        // WeakMemoryCache lets the garbage collector reclaim cached bitmaps, and FIFO loads images
        // in request order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);

        this.tvindex1.setText(R.string.tab_ufollow);
        this.tvindex2.setText(R.string.tab_followu);

    }

    /**
     * Loads the avatar only when the address is non-null and shorter than 40 characters; a
     * 50-character address leaves the layout's image in place. The catch only sees errors raised
     * while starting the task, because download errors are caught inside doInBackground.
     */
    private void setUserPic(String imgUrl) {
        if ((imgUrl != null) && (imgUrl.length() < 40)) {
            try {
                new DownloadImageTask(this.img).execute(imgUrl);
                return;
            } catch (Exception im) {
                System.out.println(im.getMessage());
            }
        }
    }

    /**
     * Lays all medals out in a single row, one column per medal, at 86dp per column slot. For
     * example, with count 3 at density 2.0 the grid is 516 px wide, holding 164 px columns and two
     * 10 px gaps (512 px). The spacing is in raw pixels, not dp.
     */
    private void setGridView(group_medal group, int count) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // LinearLayout params are used, so the grid's parent must be a LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (count * 86 * density), LinearLayout.LayoutParams.MATCH_PARENT);
        this.gridView.setLayoutParams(params);
        this.gridView.setColumnWidth((int) (82 * density));
        this.gridView.setHorizontalSpacing(10);
        // Columns keep the width set above instead of filling spare space.
        this.gridView.setStretchMode(GridView.NO_STRETCH);
        this.gridView.setNumColumns(count);
        this.gridView.setAdapter(group);
    }

    /**
     * Receives the relation's "friendList" value as text; org.json returns a JSON null as the
     * string "null", which means no relation exists yet.
     */
    private Handler mHandler_friendship = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // Re-enables the button that a previous click disabled while its request was in
            // flight.
            ProfileActivity.this.btn_follow.setClickable(true);
            if (response.equalsIgnoreCase("null")) {
                ProfileActivity.this.btn_follow.setText(R.string.btn_follow);
                // With no relation, a click creates one from the local user to the shown account
                // with status 1.
                ProfileActivity.this.btn_follow.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        ProfileActivity.this.btn_follow.setClickable(false);
                        FriendList friendList = new FriendList();
                        FriendListId friendListId = new FriendListId();
                        friendListId.setSerialNo(ProfileActivity.this.Host.getSerialNo());
                        friendListId.setFriendSerialNo(ProfileActivity.this.account.getSerialNo());
                        friendList.setId(friendListId);
                        friendList.setStatus(1);
                        ProfileActivity.this.insertFan(friendList);
                    }
                });
            } else {
                try {
                    // Any parse error is printed, and the button keeps its previous label and
                    // listener.
                    final FriendList ship = new Gson().fromJson(response, FriendList.class);
                    int status = ship.getStatus();
                    // When the local user is the relation's own serial number, the button shows
                    // following and a click deletes the relation.
                    if (ship.getId().getSerialNo() == ProfileActivity.this.Host.getSerialNo()) {
                        //cancel follow
                        ProfileActivity.this.btn_follow.setText(R.string.btn_following);
                        // Each listener set here replaces the previous one, so only the latest
                        // relation decides what a click does.
                        ProfileActivity.this.btn_follow.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                ProfileActivity.this.btn_follow.setClickable(false);
                                ProfileActivity.this.deteleFan(ship);
                            }
                        });
                    } else {
                        //change follow
                        if (status == 2) {
                            ProfileActivity.this.btn_follow.setText(R.string.btn_following);
                            ProfileActivity.this.btn_follow.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View view) {
                                    ProfileActivity.this.btn_follow.setClickable(false);
                                    // Changes the captured relation object itself before posting
                                    // it.
                                    ship.setStatus(1);
                                    ProfileActivity.this.updateFan(ship);
                                }
                            });
                        } else {
                            //follow
                            ProfileActivity.this.btn_follow.setText(R.string.btn_follow);
                            ProfileActivity.this.btn_follow.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View view) {
                                    ProfileActivity.this.btn_follow.setClickable(false);
                                    ship.setStatus(2);
                                    ProfileActivity.this.updateFan(ship);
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
    private void deteleFan(final FriendList friendList) {
        new Thread(new Runnable() {
            public void run() {
                String url = getText(R.string.api_detelefan).toString();
                Gson gson = new Gson();
                HashMap params = new HashMap();
                params.put("friendList", friendList);
                String json = gson.toJson(params);
                Bundle data = new Bundle();
                try {
                    HttpUtile.getHtmlByPost(url, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                API_ConfirmFriendship();
            }
        }).start();
    }

    /**
     * Same post-then-refetch pattern as deteleFan, but the address is read on the calling thread.
     * The relation arrives with status 1 already set by the caller.
     */
    private void insertFan(final FriendList friendList) {
        final String url = getText(R.string.api_inserFriens).toString();
        new Thread(new Runnable() {
            public void run() {
                Gson gson = new Gson();
                HashMap params = new HashMap();
                params.put("friendList", friendList);
                String json = gson.toJson(params);
                Bundle data = new Bundle();
                try {
                    HttpUtile.getHtmlByPost(url, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                API_ConfirmFriendship();
            }
        }).start();
    }

    /**
     * Posts the relation with the status the caller just set, then fetches the relation again so
     * the button matches the server.
     */
    private void updateFan(final FriendList friendList) {
        final String url = getText(R.string.api_updatefan).toString();
        new Thread(new Runnable() {
            public void run() {
                Gson gson = new Gson();
                HashMap params = new HashMap();
                params.put("friendList", friendList);
                String json = gson.toJson(params);
                Bundle data = new Bundle();
                try {
                    HttpUtile.getHtmlByPost(url, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                API_ConfirmFriendship();
            }
        }).start();
    }

    /**
     * Sends {"serialNo": local user, "friendSerialNo": shown account} and forwards the
     * "friendList" field. It is called from init and from the worker threads of the three fan
     * methods, each time on a new thread.
     */
    private void API_ConfirmFriendship() {
        new Thread(new Runnable() {
            public void run() {
                String url = getText(R.string.api_getFansrelation).toString();
                Bundle data = new Bundle();
                HashMap params = new HashMap();
                params.put("serialNo", ProfileActivity.this.Host.getSerialNo());
                params.put("friendSerialNo", ProfileActivity.this.account.getSerialNo());
                Gson gson = new Gson();
                String json = gson.toJson(params);
                try {
                    String response = HttpUtile.getHtmlByPost(url, json);
                    // getString throws when the field is absent; the catch then prints the error
                    // and sends no message, so the button keeps its last label and clickable
                    // state.
                    String friendList = new JSONObject(response).getString("friendList");
                    if (response != null) {
                        data.putString("response", friendList);
                    } else {
                        data.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(data);
                    // Results are handed to a Handler because views may only be changed on the
                    // main thread, where these Handlers run.
                    ProfileActivity.this.mHandler_friendship.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends {"accountSerialNo": shown account} and forwards the response's "dataList" field to
     * mHandler_medal.
     */
    private void API_GetMedalList() {
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                HashMap params = new HashMap();
                params.put("accountSerialNo", ProfileActivity.this.account.getSerialNo());
                String url = getText(R.string.api_getMedalList).toString();
                Gson gson = new Gson();
                String json = gson.toJson(params);
                try {
                    String response = HttpUtile.getHtmlByPost(url, json);
                    String dataList = new JSONObject(response).getString("dataList");
                    if (response != null) {
                        data.putString("response", dataList);
                    } else {
                        data.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(data);
                    ProfileActivity.this.mHandler_medal.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }).start();
    }

    private Handler mHandler_medal = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String dataList = msg.getData().getString("response");
            // A literal "null" list is shown as zero medals, and the grid is left as it was.
            if (dataList.equalsIgnoreCase("null")) {
                ProfileActivity.this.tvMedal.setText("0");
            } else {
                try {
                    ProfileActivity.this.medal_list = new ArrayList();
                    int kept = 0;
                    List<Medal> medals = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create().fromJson(dataList, new TypeToken<List<Medal>>() {
                            }.getType());
                    int count = 0;

                    // keep at most 15 medals for the grid, but count all of them
                    for (Medal medal : medals) {
                        if (kept < 15) {
                            // kept always equals the list size here, so this appends.
                            ProfileActivity.this.medal_list.add(kept, medal);
                            ++kept;
                        }
                        ++count;
                    }
                    // The label shows the total, which can exceed the 15 medals kept for the grid;
                    // with 20 medals it reads "20" while the grid has 15 columns.
                    ProfileActivity.this.tvMedal.setText("" + count);
                    // The more button appears from 7 medals up; at 6 or fewer it stays hidden as
                    // findView left it.
                    if (count > 6) {
                        ProfileActivity.this.btnMore.setVisibility(View.VISIBLE);
                    }
                    group_medal group = new group_medal();
                    group.setMission(ProfileActivity.this.medal_list);
                    // The column count is the number of medals kept, not the total count.
                    ProfileActivity.this.setGridView(group, kept);
                } catch (Exception exception) {
                    System.out.println(exception.getMessage());
                }
            }
        }
    };

    /**
     * One response carries two lists: "dataList" fills the tab_ufollow count and "dataList2" the
     * tab_followu count, both forwarded to Friend_List.
     */
    private void GetAccountFans() {
        new Thread(new Runnable() {
            public void run() {
                String url = getText(R.string.api_getFollows).toString();
                HashMap params = new HashMap();
                params.put("serialNo", ProfileActivity.this.account.getSerialNo());
                Gson gson = new Gson();
                String json = gson.toJson(params);
                Bundle data = new Bundle();
                try {
                    String response = HttpUtile.getHtmlByPost(url, json);
                    String dataList = new JSONObject(response).getString("dataList");
                    String dataList2 = new JSONObject(response).getString("dataList2");
                    if (response != null) {
                        data.putString("response", dataList);
                        data.putString("response2", dataList2);
                    } else {
                        data.putString("response", "null");
                    }
                    Message msg = new Message();
                    msg.setData(data);
                    ProfileActivity.this.Friend_List.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each count is the size of the parsed list; a list of 3 accounts shows "3", and a literal
     * "null" shows "0".
     */
    private Handler Friend_List = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String dataList = msg.getData().getString("response");
            String dataList2 = msg.getData().getString("response2");
            // This check is case-sensitive, while the check for the second list ignores case.
            if (dataList.equals("null")) {
                ProfileActivity.this.tvUfollow.setText("0");
            } else {
                try {
                    List<Account> myFriendsList = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(dataList, new TypeToken<List<Account>>(){}.getType());
                    ProfileActivity.this.tvUfollow.setText("" + myFriendsList.size());
                } catch (Exception exception) {
                    System.out.println(exception.getMessage());
                }
            }

            if (dataList2.equalsIgnoreCase("null")) {
                ProfileActivity.this.tvFollowU.setText("0");
                // Returning here skips parsing the second list once its count is known to be zero.
                return;
            }

            try {
                List<Account> myFriendsList = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create().fromJson(dataList2, new TypeToken<List<Account>>(){}.getType());
                ProfileActivity.this.tvFollowU.setText("" + myFriendsList.size());
            } catch (Exception exception) {
                System.out.println(exception.getMessage());
            }
        }
    };

    /**
     * Sends {"accountSerialNo": shown account}; on any error no message is sent and the mission
     * area stays empty.
     */
    private void API_GetMyMissionList() {
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                String url = getText(R.string.api_getMyMissionList).toString();
                HashMap params = new HashMap();
                params.put("accountSerialNo", ProfileActivity.this.account.getSerialNo());
                Gson gson = new Gson();
                String json = gson.toJson(params);
                try {
                    String response = HttpUtile.getHtmlByPost(url, json);
                    String dataList = new JSONObject(response).getString("dataList");
                    if (response != null) {
                        data.putString("response", dataList);
                        Message msg = new Message();
                        msg.setData(data);
                        ProfileActivity.this.handler_my_mission_list.sendMessage(msg);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Parses the missions and passes at most 10 of them to setMissionList; a literal "null" or an
     * empty list leaves the frame untouched.
     */
    private Handler handler_my_mission_list = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String dataList = msg.getData().getString("response");
            if (!dataList.equalsIgnoreCase("null")) {
                try {
                    int count = 0;
                    ArrayList missionList = new ArrayList();
                    List<MyMissionInfo> missions = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create().fromJson(dataList, new TypeToken<List<MyMissionInfo>>() {
                            }.getType());
                    for (MyMissionInfo mission : missions) {
                        // Only the first 10 missions are kept for display. The rest are counted in
                        // count but otherwise dropped.
                        if (count < 10) {
                            missionList.add(mission);
                        }
                        count++;
                    }
                    if (missionList.size() > 0)
                        setMissionList(missionList);
                } catch (Exception exception) {
                    System.out.println(exception.getMessage());
                }
            }
        }
    };

    /**
     * Draws the mission rows with absolute positions in the frame, using the 720x1280 reference
     * grid that resizeView scales. Each row is 90 units tall: a separator at (i+1)*90, a title at
     * x 35, y 25+i*90 and a right-aligned date. For example, on a 1080x1920 screen (both rates
     * 1.5) the second row's title sits 172 px down, from 115 units times 1.5, truncated.
     */
    private void setMissionList(ArrayList<MyMissionInfo> list) {

        // Top separator at y 0, above the first row.
        ImageView imgLine = new ImageView(this);
        ViewGroup.LayoutParams lineLayoutParams = resizeView(0, 0, 720, 1);
        imgLine.setLayoutParams(lineLayoutParams);
        imgLine.setBackgroundColor(Color.rgb(220, 220, 220));
        this.frame.addView(imgLine);

        for (int i = 0; i < list.size(); ++i) {

            imgLine = new ImageView(this);
            lineLayoutParams = resizeView(0, (i + 1) * 90, 720, 1);
            imgLine.setLayoutParams(lineLayoutParams);
            imgLine.setBackgroundColor(Color.rgb(220, 220, 220));
            this.frame.addView(imgLine);

            TextView titleTV = new TextView(this);
            lineLayoutParams = resizeView(35, 25 + i * 90, 600, 80);

            titleTV.setLayoutParams(lineLayoutParams);
            String text = list.get(i).getMissionName();
            titleTV.setText(text);
            titleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            // The title colour comes from mappingTable's main_color.
            int color = new mappingTable().main_color;
            titleTV.setTextColor(color);

            this.frame.addView(titleTV);

            TextView datetv = new TextView(this);
            // The date spans almost the full width from x 0 and is right-aligned, so it lands
            // opposite the title that starts at x 35.
            lineLayoutParams = resizeView(0, 25 + i * 90, 700, 80);

            datetv.setLayoutParams(lineLayoutParams);
            // The mission's start date is formatted for display by GMTTransfer.
            text = new GMTTransfer().showDatewithyyyymmdd(list.get(i).getStartDate());
            datetv.setText(text);
            datetv.setGravity(Gravity.RIGHT);
            datetv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            datetv.setTextColor(Color.GRAY);

            this.frame.addView(datetv);
        }
        // A white block, 80 units tall, at 90*(n+1), one row height below the last separator; for
        // 3 missions its top is at 360 units.
        imgLine = new ImageView(this);
        lineLayoutParams = resizeView(0, 90 + 90 * list.size(), 720, 80);
        imgLine.setLayoutParams(lineLayoutParams);
        imgLine.setBackgroundColor(Color.WHITE);
        this.frame.addView(imgLine);
    }

    // scales a 720x1280 reference layout to the actual screen size
    private ViewGroup.LayoutParams resizeView(int x, int y, int w, int h) {
        // FrameLayout params are returned because every caller adds the view to the FrameLayout
        // frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        double rateX = this.screen_w / 720.0D;
        double rateY = this.screen_h / 1280.0D;
        // Casting to int truncates toward zero; on a 1080-wide screen x 35 gives 52.5, stored as
        // 52.
        lp.leftMargin = ((int) (x * rateX));
        lp.topMargin = ((int) (y * rateY));
        lp.width = ((int) (w * rateX));
        lp.height = ((int) (h * rateY));

        return lp;
    }

    /**
     * Starts MedalActivity with the account JSON under "data", the same key this screen reads.
     */
    private void toMedalList(String json) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        intent.putExtras(bundle);
        intent.setClass(this, MedalActivity.class);
        startActivity(intent);
    }

    /**
     * Adapter for the medal grid; setMission must be called before the grid asks for getCount,
     * which reads the list's size.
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

        /**
         * Returns the position as an Integer, not the medal; code that needs the medal must index
         * groupList.
         */
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a cell only when no recycled view is given; recycled cells carry their
            // ViewHolder in the tag, so findViewById runs once per cell.
            if (convertView == null) {
                convertView = ProfileActivity.this.getLayoutInflater().inflate(R.layout.grid_item_group, parent, false);
                holder = new ViewHolder();
                holder.image = ((ImageView) convertView.findViewById(R.id.image));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Medal medal = (Medal) this.groupList.get(position);
            // Uses the activity's shared loader and options; the listener is kept in a field, so
            // one instance serves every cell.
            imageLoader.displayImage(medal.getImageUrl(), holder.image, options, animateFirstListener);
            return convertView;
        }

        private class ViewHolder {
            public ImageView image;
        }

    }

    /**
     * Downloads and decodes the first given address on a background thread, then shows it as a
     * round bitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            InputStream in = null;
            String url = urls[0];
            Bitmap bitmap = null;
            try {
                in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream( in );
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Closes the stream whether or not opening or decoding threw, and reports a failed
                // close without rethrowing.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return bitmap;
        }

        /**
         * Runs on the main thread, so it may set the image; a failed download passes a null bitmap
         * to toRoundBitmap.
         */
        protected void onPostExecute(Bitmap result) {
            BitmapCircle bc = new BitmapCircle();
            this.bmImage.setImageBitmap(bc.toRoundBitmap(result));
        }
    }

}
