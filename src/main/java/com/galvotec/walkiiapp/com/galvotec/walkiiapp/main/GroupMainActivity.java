/*
 * Shows a group page: the vendor passed as JSON in the intent fills the header, then background
 * threads post to the server for that vendor's missions, its details and the user's membership,
 * and hand each reply back through a Handler that runs on the UI thread. The mission reply chooses
 * the event card drawn in a fixed frame area and, for every vendor number but one, starts a medal
 * request that is filtered against the mission numbers it has just stored. The membership reply
 * chains a group-list request, and the team label is then picked by the user's group number.
 * Buttons open mission, mission-list or web pages by passing JSON or a URL in the "data" extra.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GroupMainActivity extends AppCompatActivity {

    private FrameLayout frame;
    private GridView gridView;
    /**
     * Shared converter for the vendor read from the intent and for the vendor and mission JSON
     * handed to the next activities; its date pattern is the same one the response parsers use, so
     * dates keep one text form.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * view4 and view5 hold the medal section and are hidden when no medal request is made.
     */
    private RelativeLayout view4;
    private RelativeLayout view5;
    private ArrayList<Medal> medal_list;
    private ImageView banner;
    private ImageView logo;
    private TextView eventcount;
    private TextView teamname;
    private TextView name;
    private Button btnwebview;
    private Button btnwebview1;
    private Button btnwebview2;
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private Button btnmore;
    private TextView menbers;
    private ImageView eventBanner;
    private ImageView cover;
    private TextView endtext;
    private TextView eventname;
    private TextView eventdate;
    private TextView eventjoin;
    private Button btnevent;
    /**
     * Parsed in init() from the intent and read by every request thread and click listener
     * afterwards, so init() must run before any of them.
     */
    private Vendor vendor;
    /**
     * Assigned on the membership thread before the group-list request starts, so it is already set
     * when vendor_handler reads it.
     */
    private Vendorship vendorship;

    /**
     * Team names in server order, filled on a background thread and read on the UI thread; the
     * user's group number is used as an index into this list.
     */
    private ArrayList<String> arrayList_teams = new ArrayList<String>();

    /**
     * Mission numbers from the latest mission reply; the medal handler keeps only the medals whose
     * mission number appears here.
     */
    List<Integer> missionno = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is shared with other screens, which is why findview() hides its top bar, web
        // view and progress bar.
        setContentView(R.layout.activity_vendormain);
        getSupportActionBar().hide();
        // findview() must run first, because init() and the reply handlers write into the views it
        // looks up.
        findview();
        init();
    }

    /**
     * Puts the title in the custom top bar and makes its back button close this screen; the action
     * bar itself is hidden in onCreate.
     */
    private void Actionbar(String title) {
        Button btn = ((Button) findViewById(R.id.btn_back));
        TextView text = ((TextView) findViewById(R.id.tv_title));
        text.setText(title);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Looks up the header views, configures the ImageLoader used by the medal grid, and builds the
     * event card from four views stacked in the content frame.
     */
    private void findview() {
        ImageView img = (ImageView) findViewById(R.id.topbar);
        img.setVisibility(View.GONE);
        WebView webView = ((WebView) findViewById(R.id.webview));
        webView.setVisibility(View.GONE);
        ProgressBar pb = (ProgressBar) findViewById(R.id.myProgressBar);
        pb.setVisibility(View.GONE);
        frame = (FrameLayout) findViewById(R.id.content_frame);

        // These options are both the ImageLoader default and the options passed explicitly by the
        // grid adapter.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.noimg)          // 設置圖片下載期間顯示的图片
                .showImageForEmptyUri(R.drawable.noimg)  //// 設置圖片Uri為空或是錯誤的時候顯示的圖片
                .showImageOnFail(R.drawable.noimg)       //// 設置圖片加载或解碼過程中發生錯誤顯示的圖片
                .cacheInMemory()                        //// 設置下載的圖片是否緩存在内存中
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) //// 縮放類型（常用)
                .bitmapConfig(Bitmap.Config.RGB_565)    //// 設置圖片的解碼类型，影響內存使用
                .cacheOnDisc()                          //// 設置下載的圖片是否緩存在SD卡中
                .build();
        // Create global configuration and initialize ImageLoader with this
        // configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

        // Must run before the grid adapter calls displayImage.
        imageLoader.init(config);
        banner = (ImageView) findViewById(R.id.banner);
        logo = (ImageView) findViewById(R.id.logo);
        name = (TextView) findViewById(R.id.name);
        eventcount = (TextView) findViewById(R.id.eventcount);
        teamname = (TextView) findViewById(R.id.teamname);
        btnwebview = (Button) findViewById(R.id.btnwebview);
        btnwebview1 = (Button) findViewById(R.id.btnwebview1);
        btnwebview2 = (Button) findViewById(R.id.btnwebview2);
        rl1 = (RelativeLayout) findViewById(R.id.rl1);
        rl2 = (RelativeLayout) findViewById(R.id.rl2);
        btnmore = (Button) findViewById(R.id.btnmore);
        menbers = (TextView) findViewById(R.id.menbers);
        eventname = (TextView) findViewById(R.id.eventname);
        eventdate = (TextView) findViewById(R.id.eventdate);
        eventjoin = (TextView) findViewById(R.id.eventjoin);
        gridView = (GridView) findViewById(R.id.grid2);
        // The event banner, the darkening cover, the click button and the "ended" label all get
        // the same rectangle, left 30, top 0, size 660x250 on the 720x1280 design, and the frame
        // draws them in the order added, so later views lie on top.
        eventBanner = new ImageView(this);
        eventBanner.setLayoutParams(resizeViewforCircle(30, 0, 660, 250));
        frame.addView(eventBanner);
        view4 = (RelativeLayout) findViewById(R.id.view4);
        view5 = (RelativeLayout) findViewById(R.id.view5);
        cover = new ImageView(this);
        BitmapCircle bmc = new BitmapCircle();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.back_cover);
        try {
            // A rounding failure is only printed, and the cover then stays without an image.
            cover.setImageBitmap(bmc.toRoundCorner(bmp, 60));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cover.setLayoutParams(resizeViewforCircle(30, 0, 660, 250));
        frame.addView(cover);
        // The cover and the ended label stay invisible unless the mission handler finds no current
        // mission of the user's.
        cover.setVisibility(View.INVISIBLE);
        btnevent = new Button(this);
        btnevent.setLayoutParams(resizeViewforCircle(30, 0, 660, 250));
        btnevent.setBackgroundResource(R.drawable.noimg);
        frame.addView(btnevent);
        endtext = new TextView(this);
        endtext.setLayoutParams(resizeViewforCircle(30, 0, 660, 250));
        endtext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        endtext.setGravity(Gravity.CENTER);
        endtext.setText(R.string.label_end);
        endtext.setTextColor(Color.WHITE);
        frame.addView(endtext);
        endtext.setVisibility(View.INVISIBLE);
        // The more button passes the whole vendor as JSON to the mission-list page.
        btnmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toGroupMissionActivity(gson.toJson(vendor));
            }
        });
        // Both web buttons open the vendor's web URL; btnwebview2 gets its target later from the
        // score URL in mHandler_vendor.
        btnwebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toGroupWebview(vendor.getWebUrl());
            }
        });
        btnwebview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toGroupWebview(vendor.getWebUrl());
            }
        });
    }


    /**
     * Reads the vendor from the "data" extra, fills the header, then starts three requests on
     * separate threads; their replies can arrive in any order because each one updates different
     * views.
     */
    private void init() {
        String data = getIntent().getExtras().getString("data");
        vendor = gson.fromJson(data, Vendor.class);

        Actionbar(vendor.getName());
        name.setText(vendor.getName());
        menbers.setText(vendor.getMember() + " ");
        try {
            // The banner is shown as downloaded, while the logo goes through the task that rounds
            // its corners with radius 50.
            new DownloadImageTask2(banner).execute(vendor.getBannerUrl());
            new DownloadImageTask(logo).execute(vendor.getIconUrl());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        API_GetMissionNew();
        API_getVendor();
        // Membership is looked up by the vendor number together with the signed-in account's
        // serial number.
        API_getRelation(vendor.getVendorNo());
    }

    /**
     * Lays the medal grid out as one row: size columns, each 82 dp wide, in a view 86 dp per item;
     * for 3 medals at density 2.0 the columns are 164 px and the grid is 3*86*2 = 516 px wide.
     */
    private void setGridView(group_medal adapter, int size) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final float scale = displaymetrics.density;
        int columnWidth = (int) (82 * scale);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) (size * 86 * scale),
                LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(layoutParams);// 佈局
        gridView.setColumnWidth(columnWidth);// 設置單元格寬度
        gridView.setHorizontalSpacing(10);
        gridView.setStretchMode(GridView.NO_STRETCH);
        // One column per item keeps every medal in a single row, so the grid grows sideways
        // instead of wrapping.
        gridView.setNumColumns(size);// 設置列数量=列表集合数
        gridView.setAdapter(adapter);
    }

    /**
     * Returns the stored "token" from the loc_data preferences, or null when none was saved.
     */
    public String getToken() {
        SharedPreferences settings = getSharedPreferences("loc_data",
                Context.MODE_PRIVATE);
        return settings.getString("token", null);
    }

    /**
     * The signed-in account is rebuilt from local storage on each call, including from the request
     * threads.
     */
    public Account getHost() {
        return new Account().getLocAccount(this);
    }

    /**
     * Posts the vendor number as holderSerialNo and passes the reply's "dataList" text to
     * mHandler_missionNew under "response"; if the request or JSON parsing throws, the error is
     * printed and no message is sent.
     */
    private void API_GetMissionNew() {
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                final String url = getText(R.string.api_getmissionby_holderaccount)
                        .toString();
                HashMap<String, Object> request = new HashMap<String, Object>();
                request.put("holderSerialNo", vendor.getVendorNo());
                Gson gson = new Gson();
                String requestString = gson.toJson(request);
                try {
                    String httpPostResults = HttpUtile.getHtmlByPost(url,
                            requestString);
                    JSONObject jsonObj = new JSONObject(httpPostResults);
                    String dataList = jsonObj.getString("dataList");
                    if (httpPostResults != null) {
                        data.putString("response", dataList);
                        Message msg = new Message();
                        msg.setData(data);
                        mHandler_missionNew.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created on the UI thread with the default Handler constructor, so handleMessage runs on that
     * thread and may touch views.
     */
    private Handler mHandler_missionNew = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // The server's literal "null" means no missions, and then the card and the medal
            // section are left unchanged.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    // Replaced, not cleared, so the medal handler only ever sees the mission
                    // numbers of this reply.
                    missionno = new ArrayList<Integer>();
                    int myeventcount = 0;
                    List<Mission> missionlist = new ArrayList<Mission>();

                    Gson gsonDateMill = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    List<Mission> missionList = gsonDateMill.fromJson(
                            response, new TypeToken<List<Mission>>() {
                            }.getType());
                    // Every mission number is recorded, but only missions that have not ended by
                    // the date from GMTTransfer.setGMTdate(0) and whose getselfList() is true
                    // become candidates for the card.
                    for (Mission mission : missionList) {
                        missionno.add(mission.getMissionNo());
                        GMTTransfer gmt = new GMTTransfer();
                        Date date = gmt.setGMTdate(0);
                        if (!date.after(mission.getEndDate())) {
                            if (mission.getselfList()) {
                                myeventcount++;
                                missionlist.add(mission);
                            }
                        }
                    }

                    String title = null;
                    String subtext = null;
                    int count = 0;
                    String URL = null;
                    // The count shows every mission of the vendor, not only the current ones of
                    // the user.
                    GroupMainActivity.this.eventcount.setText((missionList.size()) + " ");
                    // With at least one candidate, the first one in server order is shown and its
                    // button opens MissionActivity; otherwise the first mission overall is shown
                    // under the cover and "ended" label with the button disabled.
                    if (myeventcount > 0) {
                        title = missionlist.get(0).getMissionName();
                        subtext = missionlist.get(0).showStarttoEnd();
                        count = missionlist.get(0).getCount();
                        URL = missionlist.get(0).getMissionImageUrl();
                        btnevent.setEnabled(true);
                        btnevent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The list is read again at click time, and the mission is sent as
                                // JSON together with "000" as the second extra.
                                String data = gson.toJson(missionlist.get(0));
                                toMissionActivity(data, "000");
                            }
                        });
                    } else {

                        btnevent.setEnabled(false);
                        endtext.setVisibility(View.VISIBLE);
                        cover.setVisibility(View.VISIBLE);
                        title = missionList.get(0).getMissionName();
                        subtext = missionList.get(0).showStarttoEnd();
                        count = missionList.get(0).getCount();
                        URL = missionList.get(0).getMissionImageUrl();
                    }
                    eventname.setText(title);
                    eventdate.setText(subtext);
                    eventjoin.setText(getText(R.string.label_joins).toString() + ": " + count);

                    // 下載banner
                    DownloadImageTask task = new DownloadImageTask(eventBanner);
                    task.execute(URL);

                    // The medal request runs for every vendor number except 331; for that one the
                    // medal section is hidden.
                    if (vendor.getVendorNo() != 331) {
                        // The request is started only here, after missionno has been rebuilt, so
                        // the medal filter always sees the numbers of the current reply.
                        API_GetMedalList(getHost().getSerialNo());
                    } else {
                        view4.setVisibility(View.GONE);
                        view5.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Builds the medal grid from the account's medals, keeping those whose mission number matches
     * an entry in missionno.
     */
    private Handler mHandler_medal = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            if (!response.equalsIgnoreCase("null")) {
                try {
                    ArrayList<Medal> missionlist = new ArrayList<Medal>();
                    Gson gsonDateMill = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    List<Medal> missionList = gsonDateMill.fromJson(response,
                            new TypeToken<List<Medal>>() {
                            }.getType());
                    int matched = 0;
                    for (Iterator iterator = missionList.iterator(); iterator.hasNext(); ) {
                        Medal mission = (Medal) iterator.next();
                        // Numbers are compared as decimal strings; a medal is added once per
                        // matching entry, so a mission number listed twice adds that medal twice.
                        for (int i = 0; i < missionno.size(); i++) {
                            String id1 = Integer.toString(missionno.get(i));
                            String id2 = Integer.toString(mission.getMissionNo().intValue());
                            if (id1.equalsIgnoreCase(id2)) {
                                missionlist.add(mission);
                                matched++;
                            }
                        }
                    }
                    // No matching medals: show three placeholder medals
                    if (matched == 0) {
                        Medal medal = new Medal();
                        medal.setImageUrl("https://i.imgur.com/Cet21DY.png");
                        Log.d("DDW", "" + matched);
                        missionlist.add(medal);
                        missionlist.add(medal);
                        missionlist.add(medal);
                        Log.d("DDW", "" + missionlist.size());
                    }
                    // The adapter holds the list itself, and setGridView sizes the grid to its
                    // length.
                    group_medal grid_adapter = new group_medal();
                    grid_adapter.setMission(missionlist);
                    setGridView(grid_adapter, missionlist.size());
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Adapter for the one-row medal grid; each cell inflates grid_item_group and loads the medal
     * image through the shared ImageLoader.
     */
    class group_medal extends BaseAdapter {
        /**
         * Has to be set through setMission before the grid asks for the count.
         */
        private ArrayList groupList;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener2();

        public void setMission(ArrayList list) {
            groupList = list;
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Medal; getView reads the list directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse their ViewHolder from the tag instead of looking up the image
            // view again.
            if (convertView == null) {
                LayoutInflater mInflater = getLayoutInflater();
                convertView = mInflater.inflate(R.layout.grid_item_group, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Medal group = (Medal) groupList.get(position);
            imageLoader.displayImage(group.getImageUrl(), holder.image,
                    options, animateFirstListener);
            return convertView;
        }

        private class ViewHolder {
            public ImageView image;
        }
    }

    /**
     * Saves the freshly fetched vendor as JSON under "vendor" in loc_data, then uses the intent's
     * vendor score URL to choose which button row to show.
     */
    private Handler mHandler_vendor = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            if (!response.equalsIgnoreCase("null")) {
                try {
                    Vendor vc = gson.fromJson(response, Vendor.class);
                    String b = gson.toJson(vc);
                    inputData_String("vendor", b);
                    if (vendor.getScoreUrl().length() > 5) {
                        rl2.setVisibility(View.VISIBLE);
                        final String[] s = vendor.getScoreUrl().split(",");
                        btnwebview2.setText(s[0]);
                        btnwebview2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toGroupWebview(s[1]);
                            }
                        });

                    } else {
                        rl1.setVisibility(View.VISIBLE);

                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Runs on the UI thread once group names have arrived and shows the name at the index of the
     * user's group number; a number outside the list throws here.
     */
    private Handler vendor_handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            teamname.setText(arrayList_teams.get(vendorship.getGroupNo()));
        }
    };

    /**
     * Posts the account serial number and sends the "dataList" text to mHandler_medal; the message
     * goes out only if the reply parses as JSON.
     */
    private void API_GetMedalList(final int id) {
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                HashMap<String, Object> request = new HashMap<String, Object>();
                request.put("accountSerialNo", id);
                final String url = getText(R.string.api_getMedalList)
                        .toString();
                Gson gson = new Gson();
                String requestString = gson.toJson(request);
                try {
                    String httpPostResults = HttpUtile.getHtmlByPost(url,
                            requestString);
                    JSONObject jsonObj = new JSONObject(httpPostResults);
                    String dataList = jsonObj.getString("dataList");
                    if (httpPostResults != null) {
                        data.putString("response", dataList);
                    } else data.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_medal.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches this vendor's record and sends the reply's "vendor" object text to mHandler_vendor.
     */
    private void API_getVendor() {
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                final String url = getText(R.string.api_getVendor).toString();
                HashMap<String, Object> request = new HashMap<String, Object>();
                request.put("vendorNo", vendor.getVendorNo());
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String requestString = gson.toJson(request);
                try {
                    String httpPostResults = HttpUtile.getHtmlByPost(url,
                            requestString);
                    JSONObject jsonObj = new JSONObject(httpPostResults);
                    String dataList = jsonObj.getString("vendor");
                    if (httpPostResults != null) {
                        data.putString("response", dataList);
                    } else data.putString("response", "null");
                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_vendor.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the user's membership in this vendor, stores it in vendorship, and only then starts
     * the group-list request, so vendorship is set before any team name is shown.
     */
    public void API_getRelation(final int vendorno) {
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                final String url = getText(R.string.api_getVendorshipbySerialNo).toString();
                HashMap<String, Object> request = new HashMap<String, Object>();
                request.put("vendorNo", vendorno);
                request.put("accountSerialNo", getHost().getSerialNo());
                String requestString = gson.toJson(request);
                try {
                    String httpPostResults = HttpUtile.getHtmlByPost(url,
                            requestString);
                    JSONObject jsonObj = new JSONObject(httpPostResults);
                    String dataList = jsonObj.getString("vendorship");
                    Vendorship vd = gson.fromJson(dataList, Vendorship.class);
                    vendorship = vd;
                    // The vendor number is what gets passed here, and API_GetGroupinfo sends it
                    // under the "missionNo" key.
                    API_GetGroupinfo(vendor.getVendorNo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Loads the group list and adds each group name to arrayList_teams, then notifies
     * vendor_handler if the list holds any names.
     */
    public void API_GetGroupinfo(final int missionno) {
        new Thread(new Runnable() {
            public void run() {
                final String url = getText(R.string.api_getgroup).toString();
                HashMap<String, Object> request = new HashMap<String, Object>();
                request.put("missionNo", missionno);
                Gson gson = new Gson();
                String requestData = gson.toJson(request);
                Bundle data = new Bundle();
                try {
                    String httpPostResults = HttpUtile.getHtmlByPost(url,
                            requestData);

                    JSONObject jsonObj = new JSONObject(httpPostResults);
                    String dataList = jsonObj.getString("dataList");
                    // A literal "null" list sends nothing, so the team label keeps its layout
                    // text.
                    if (!dataList.equalsIgnoreCase("null")) {
                        Gson gsonDateMill = new GsonBuilder().setDateFormat(
                                "yyyy-MM-dd HH:mm:ss").create();
                        List<GroupInfo> groupList = gsonDateMill.fromJson(
                                dataList, new TypeToken<List<GroupInfo>>() {
                                }.getType());
                        for (GroupInfo groupInfo : groupList) {
                            arrayList_teams.add(groupInfo.getGroupName());
                        }
                        if (arrayList_teams.size() > 0) {
                            Message msg = new Message();
                            vendor_handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * Stores a string under key in the loc_data preferences; commit writes to disk before
     * returning.
     */
    private void inputData_String(final String key, final String s) {
        final SharedPreferences sp = getSharedPreferences("loc_data",
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(key, s);
        editor.commit();
        getSharedPreferences("loc_data", Context.MODE_PRIVATE).edit()
                .putString(key, s).commit();
    }

    /**
     * Downloads a bitmap on a worker thread and shows it unchanged; a failed download is printed
     * and null is then set on the view.
     */
    private class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask2(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the UI thread, so setting the image here is allowed.
         */
        protected void onPostExecute(Bitmap b) {
            BitmapCircle bmc = new BitmapCircle();
            bmImage.setImageBitmap(b);
        }
    }

    /**
     * Same download as DownloadImageTask2, but the result is drawn with corners rounded to radius
     * 50.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap b) {
            BitmapCircle bmc = new BitmapCircle();
            bmImage.setImageBitmap(bmc.toRoundCorner(b, 50));
        }
    }

    // Scales a layout designed for a 720x1280 screen to the current display
    private LayoutParams resizeViewforCircle(int upleftx, int uplefty,
                                             int downrightx, int downrighty) {
        // On a 1080x1920 screen both ratios are 1.5, so (30, 0, 660, 250) gives left margin 45,
        // top margin 0, width 990 and height 375.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;
        double pWratio = (double) displayWidth / 720;
        double pHratio = (double) displayHeight / 1280;
        params.leftMargin = (int) (upleftx * pWratio);
        params.topMargin = (int) (uplefty * pHratio);
        params.width = (int) (downrightx * pWratio);
        // The height uses the width ratio, so the view keeps the aspect ratio of the design even
        // on screens whose proportions differ from 720x1280.
        params.height = (int) (downrighty * pWratio);
        return params;
    }

    /**
     * Opens MissionActivity with the mission JSON under "data" and qr under "date".
     */
    private void toMissionActivity(String string, String qr) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", string);
        bundle.putString("date", qr);
        intent.putExtras(bundle);
        intent.setClass(this, MissionActivity.class);
        startActivity(intent);
    }

    /**
     * Opens GroupMissionPage with the vendor JSON under "data".
     */
    public void toGroupMissionActivity(String string) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", string);
        intent.putExtras(bundle);
        intent.setClass(this, GroupMissionPage.class);
        startActivity(intent);
    }

    /**
     * Opens GroupWebPage with the URL to load under "data".
     */
    public void toGroupWebview(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", url);
        intent.putExtras(bundle);
        intent.setClass(this, GroupWebPage.class);
        startActivity(intent);
    }
}
