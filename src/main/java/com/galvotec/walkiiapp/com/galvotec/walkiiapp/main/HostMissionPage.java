/*
 * Builds the explore tab: a WebView showing a remote page above a ListView of full-width images
 * that open the mission, news, group and history screens. Once attached to its HostActivity,
 * onActivityCreated sets up the image loader and header and reads the vendor from the host.
 * Vendors in BlockBannerList get a single news banner. Everyone else gets public missions fetched
 * on a background thread and handed to mHandler_missionNew, which fills the adapter with mission
 * images followed by four locale-chosen banners. A second thread stores mission and news counts in
 * the host; the adapter compares them with the last-seen counts to show a "new" badge. Page
 * scripts call back through WebAppInterface to open the same screens or a URL.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener4;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission.HistoryListActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission.MyGroupListActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission.NewMissionListActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission.NewsListActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HostMissionPage extends Fragment {

    /**
     * Set in onAttach; every navigation call and counter read goes through it, so the fragment
     * must be attached to a HostActivity or the cast there throws ClassCastException.
     */
    private HostActivity main;
    private WebView Walkii_webview;
    /**
     * Four banner image URLs used when isLSetting is false; entry i becomes list position
     * missionList.size() + i, so the order must match the click targets: new-mission list, news,
     * groups, history.
     */
    private String[] category_en = {
            "https://i.imgur.com/DyB9YzW.png",
            "https://i.imgur.com/vEAGWCJ.png",
            "https://i.imgur.com/HBTdMS2.png",
            "https://i.imgur.com/c7shDXg.png"
    };

    /**
     * Chinese-locale counterpart of category_en, in the same slot order.
     */
    private String[] category_ch = {
            "https://i.imgur.com/2HkVaTe.png",
            "https://i.imgur.com/l6F6XoD.png",
            "https://i.imgur.com/0F4Sls8.png",
            "https://i.imgur.com/I65QFuP.png"
    };

    private int screen_w, screen_h;
    ListView lv;
    categoryType category_Type;
    ArrayList<String> arrayList;
    DisplayImageOptions options;

    /**
     * Process-wide ImageLoader singleton; findview initialises it before any adapter calls
     * displayImage.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Mission objects from the last successful fetch, in the same order as the first entries of
     * arrayList, so a clicked position below missionList.size() indexes it directly.
     */
    private ArrayList missionList = new ArrayList();
    /**
     * Parsed from the host's "vendor" string in init; a null result sends the fragment down the
     * public-mission path.
     */
    private Vendor vendor = null;

    //Gson
    Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * Either category_ch or category_en, chosen in init and read again by the handler when it
     * rebuilds the list.
     */
    String[] banner = null;

    /**
     * Vendor numbers that get only the news banner and no public-mission fetch; checked by init,
     * the click listener and the adapter.
     */
    private ArrayList<Integer> BlockBannerList = new ArrayList<>(Arrays.asList(2051, 501));


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (HostActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.main_mission, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // init UI
        findview();
        // Runs after findview so the image loader is ready before init may attach an adapter; init
        // needs getView(), which is available here because onCreateView has already returned.
        init();

        //富WebView
        Walkii_webview = getView().findViewById(R.id.webview);
        // JavaScript and DOM storage are needed by the loaded page and by its calls into
        // WebAppInterface; wide viewport with overview mode scales the page to the screen width.
        WebSettings settings = Walkii_webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        Walkii_webview.setWebViewClient(new WebViewClient());
        Walkii_webview.getSettings().setJavaScriptEnabled(true);
        Walkii_webview.getSettings().setDomStorageEnabled(true);

        Walkii_webview.requestFocus();

        //捲軸淡出，疊加在內容上
        Walkii_webview.setScrollbarFadingEnabled(true);

        Walkii_webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = Walkii_webview.getSettings();

        webSettings.setUseWideViewPort(true);

        // Opaque ARGB background shown before the page paints.
        Walkii_webview.setBackgroundColor(0xFFF6F8F7);

        WebSettings ws = Walkii_webview.getSettings();

        //縮放至螢幕大小
        ws.setLoadWithOverviewMode(true);
        Walkii_webview.setWebViewClient(new MyWebViewClient());
        // Exposes WebAppInterface to page scripts as window.android; its methods are called on a
        // WebView background thread, not the UI thread.
        Walkii_webview.addJavascriptInterface(new WebAppInterface(), "android");

        // 處理非 http 連結，並在主頁載入失敗時隱藏 WebView
        Walkii_webview.setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView from loading the URL itself; only http and https
            // URLs reach the default handling, which lets the WebView load them in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                try {
                    if (url.startsWith("intent://")) {
                        Intent intent;
                        try {
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            // Launches only if some activity resolves the intent; either way the
                            // URL is consumed. A requestCode of -1 asks for no result.
                            if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                main.startActivityIfNeeded(intent, -1);
                            }

                            return true;
                        } catch (URISyntaxException e) {
                            // On a malformed intent URL, control falls through to the non-http
                            // branch below, which tries ACTION_VIEW on the raw string and still
                            // returns true.
                            e.printStackTrace();
                        }
                    }

                    // The prefix test matches both http and https. Anything else, such as tel: or
                    // mailto:, goes to the system as ACTION_VIEW; a failed launch is logged and
                    // the URL is still consumed, so the WebView does not try to render the scheme.
                    if (! url.startsWith("http")) {
                        // may either be tel:, mailto:, or something else that can be handled by current application
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // must return true anyway
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return super.shouldOverrideUrlLoading(webView, url);
            }

            // Only main-frame failures count: a broken image or script inside the page is ignored,
            // while a failed page load blanks the view and hides it, leaving the list below
            // visible.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // stop loading on net error
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");
                    Walkii_webview.setVisibility(View.GONE);
                }
            }

            // Same handling for HTTP status errors on the page itself, e.g. a 404 or 500 response.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // stop loading on http error
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");
                    Walkii_webview.setVisibility(View.GONE);
                }
            }

        });


        // Loaded last, after the client and JavaScript bridge are in place, so the first
        // navigation already goes through them.
        Walkii_webview.loadUrl("https://www.app.example/test/func/public_list_1.html");

    }

    /**
     * Configures the shared ImageLoader and the header widgets; must run before any adapter
     * displays an image.
     */
    private void findview() {
        //setup ImageLoader
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // The weak-reference memory cache lets cached bitmaps be reclaimed under memory pressure;
        // FIFO loads images in the order the list requests them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);


        Button btn_search = (Button)getView().findViewById(R.id.btn_search);
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.toSearch();
            }
        });
        TextView tv_title = (TextView)getView().findViewById(R.id.tv_title);
        tv_title.setText(R.string.tab_explore);
    }


    /**
     * Builds a language tag from the default locale: only zh with CN or TW, and pt with BR or PT,
     * gain a region suffix; every other locale returns the bare language. Example: zh_TW gives
     * "zh-TW", zh_HK gives "zh", en_US gives "en".
     */
    private String getLanguageEnv() {
        Locale l = Locale.getDefault();
        String strLanguage = l.getLanguage();
        // Country is lower-cased so the comparisons below match whatever case the locale reports.
        String strCountry = l.getCountry().toLowerCase();
        if ("zh".equals(strLanguage)) {
            if ("cn".equals(strCountry)) {
                strLanguage = "zh-CN";
            } else if ("tw".equals(strCountry)) {
                strLanguage = "zh-TW";
            }
        } else if ("pt".equals(strLanguage)) {
            if ("br".equals(strCountry)) {
                strLanguage = "pt-BR";
            } else if ("pt".equals(strCountry)) {
                strLanguage = "pt-PT";
            }
        }
        return strLanguage;
    }


    /**
     * Runs on each view creation: picks the banner set, then fills the list immediately for
     * blocked vendors or after the public-mission fetch for everyone else, and starts the count
     * request in both cases.
     */
    private void init() {

        vendor = gson.fromJson(main.outputData_String("vendor"), Vendor.class);


        lv = (ListView) getView().findViewById(R.id.lv);
        category_Type = new categoryType();
        arrayList = new ArrayList<>();

        banner = null;
        // Only zh-CN and zh-TW get the Chinese banners; zh_HK, for example, falls to the English
        // set.
        if (isLSetting()) {
            banner = category_ch;
        } else {
            banner = category_en;
        }

        if (vendor != null) {
            int vendorno = vendor.getVendorNo();
            // Blocked vendors see a single row, banner[1], which is the news banner; the listener
            // and adapter treat its position 0 as news.
            if (BlockBannerList.contains(vendorno)) {
                arrayList.add(banner[1]);
                category_Type.setCotegory(arrayList);
                lv.setAdapter(category_Type);
                lv.setOnItemClickListener(listener);
            } else {
                // 取公開任務
                getPublicMission();
            }
        } else {
            // 取公開任務
            getPublicMission();
        }


        // 取任務,新聞等數量
        getInitialParameter();
    }

    /**
     * Opens the given URL in WebViewOnlyActivity under the extra key "url".
     */
    private void toWebview(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        intent.putExtras(bundle);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }

    /**
     * True only when getLanguageEnv reports zh-CN or zh-TW.
     */
    public boolean isLSetting() {
        String strLanguage = getLanguageEnv();

        return "zh-CN".equals(strLanguage) || "zh-TW".equals(strLanguage);
    }

    /**
     * Loads ordinary URLs inside the same view and always returns true; URLs containing the LINE
     * app package string are parsed as intent URIs and started as activities instead.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!url.contains("jp.naver.line.android")) view.loadUrl(url);
            Intent intent = null;
            if (url.contains("jp.naver.line.android")) {
                try {
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();

                }
                startActivity(intent);
            }
            return true;
        }


    }

    /**
     * Fetches the public mission list off the UI thread and posts the raw dataList JSON to
     * mHandler_missionNew; any network or parse failure posts the string "null" instead, which
     * makes the handler show only the banners.
     */
    private void getPublicMission() {
        // Resolved on the calling thread, before the worker starts, because getText reads the
        // fragment's resources.
        final String url = getText(R.string.getPublicMissionList).toString();
        Thread getPublicMissionList_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle_1 = new Bundle();

                try {
                    //get
                    String jsonString = HttpUtile.getHtmlByPost(url, "");
                    // Throws if the body is not a JSON object or lacks a dataList key; the catch
                    // then posts "null".
                    JSONObject Json = new JSONObject(jsonString);
                    String dataList = Json.getString("dataList");
                    if (jsonString == null) return;

                    bundle_1.putString("response", dataList);
                    Message msg_1 = new Message();
                    msg_1.setData(bundle_1);
                    mHandler_missionNew.sendMessage(msg_1);

                } catch (Exception e) {
                    e.printStackTrace();
                    bundle_1.putString("response", "null");
                    Message msg_1 = new Message();
                    msg_1.setData(bundle_1);
                    mHandler_missionNew.sendMessage(msg_1);
                }

            }

        });
        getPublicMissionList_Thread.start();
    }


    /**
     * Requests the init-parameter code mappings and stores two of them in the host: code "008" as
     * the mission count and "009" as the news count. The adapter compares these with loc_mission
     * and loc_news to decide the "new" badge.
     */
    private void getInitialParameter() {

        final String url = getText(R.string.api_getCodeMappingData).toString();
        Thread getMissionNumber_Thread = new Thread(new Runnable() {
            @Override
            public void run() {


                Bundle b = new Bundle();
                List l = new ArrayList<>();
                //取得:任務、新聞-數量
                l.add(CodeMapping.CATEGORY_INIT_PARAMETER);
                // The request body is {"categoryList":[CATEGORY_INIT_PARAMETER]} as serialized by
                // Gson.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("categoryList", l);
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create();
                String mParam = gson.toJson(map);
                String AllMissionNumber = "0";

                try {
                    //get
                    String jsonString = HttpUtile.getHtmlByPost(url, mParam);
                    JSONObject Json = new JSONObject(jsonString);
                    String dataList = Json.getString("dataList");
                    List<CodeMapping> myList = new ArrayList<>();

                    TypeToken<List<CodeMapping>> TypeToken_missionList = new TypeToken<List<CodeMapping>>() {
                    };
                    // Gson needs the TypeToken to know the list element type at runtime.
                    myList = gson.fromJson(dataList, TypeToken_missionList.getType());

                    for (CodeMapping cm : myList) {

                        // Entries of other categories are skipped, and a code matching neither 008
                        // nor 009 changes nothing.
                        if (cm.getId().getCategory() == CodeMapping.CATEGORY_INIT_PARAMETER) {
                            if (cm.getId().getCode().equalsIgnoreCase("008")) {
                                AllMissionNumber = cm.getDescription1();
                                // parseInt throws on a non-numeric description1; the catch below
                                // then ends the loop, so later codes are not stored.
                                main.inputData_Int("mission", Integer.parseInt(AllMissionNumber));
                            }
                            if (cm.getId().getCode().equalsIgnoreCase("009")) {
                                AllMissionNumber = cm.getDescription1();
                                main.inputData_Int("news", Integer.parseInt(AllMissionNumber));
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        getMissionNumber_Thread.start();
    }

    /**
     * The index is 0 from the mission banner and the "tomission" bridge message, and 1 from
     * "tobrand".
     */
    private void toNewMissionList(int mission_index) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("mission_index", mission_index);

        intent.putExtras(bundle);
        intent.setClass(getActivity(), NewMissionListActivity.class);
        startActivity(intent);
    }

    /**
     * Passes a vendorno of 0 to HistoryListActivity.
     */
    private void toHistoryMissionList() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("vendorno", 0);

        intent.putExtras(bundle);
        intent.setClass(getActivity(), HistoryListActivity.class);
        startActivity(intent);
    }

    private void toNewsList() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewsListActivity.class);
        startActivity(intent);
    }

    private void toMyGroupList() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MyGroupListActivity.class);
        startActivity(intent);
    }

    /**
     * Passes the mission JSON under "data" and the start-time string under "date".
     */
    private void toMissionActivity(String missions_json, String traker_start) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", missions_json);
        bundle.putString("date", traker_start);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissionActivity.class);
        startActivity(intent);
    }

    /**
     * Maps list positions back to actions using the layout the handler builds: n mission rows,
     * then four banners. With n = 3, positions 0-2 open missions, 3 the new-mission list, 4 news,
     * 5 groups and 6 history.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (vendor != null) {
                int vendorno = vendor.getVendorNo();
                // Blocked vendors have only the news row at position 0, so no other position is
                // handled.
                if (BlockBannerList.contains(vendorno)) {
                    switch (position) {
                        case 0:
                            toNewsList();
                            break;
                    }
                } else {
                    if (position == missionList.size()) {
                        toNewMissionList(0);
                        // Records the mission count seen at this tap, so the adapter's comparison
                        // matches and the "new" icon clears on the next redraw.
                        main.inputData_Int("loc_mission", main.outputData_int("mission"));
                    } else if (position == missionList.size() + 1) {
                        toNewsList();
                        main.inputData_Int("loc_news", main.outputData_int("news"));
                    } else if (position == missionList.size() + 2) {
                        toMyGroupList();
                    } else if (position == missionList.size() + 3) {
                        toHistoryMissionList();
                    } else {
                        // Positions below missionList.size() are mission rows; the Mission is
                        // re-serialized with the fragment's Gson date format.
                        Mission mission = (Mission) missionList.get(position);
                        String missions_json = gson.toJson(mission);

                        String tracker_start = "2024-01-01 00:00:00";
                        toMissionActivity(missions_json, tracker_start);
                    }
                }

            } else {
                // Without a vendor, the same layout and position mapping apply as for an unblocked
                // vendor.
                if (position == missionList.size()) {
                    toNewMissionList(0);
                    main.inputData_Int("loc_mission", main.outputData_int("mission"));
                } else if (position == missionList.size() + 1) {
                    toNewsList();
                    main.inputData_Int("loc_news", main.outputData_int("news"));
                } else if (position == missionList.size() + 2) {
                    toMyGroupList();
                } else if (position == missionList.size() + 3) {
                    toHistoryMissionList();
                } else {
                    Mission mission = (Mission) missionList.get(position);
                    String missions_json = gson.toJson(mission);

                    String tracker_start = "2024-01-01 00:00:00";
                    toMissionActivity(missions_json, tracker_start);
                }
            }


        }
    };

    /**
     * Created on the thread that constructs the fragment, normally the main thread, so the list
     * and adapter are touched only there even though the fetch runs in the background.
     */
    private final Handler mHandler_missionNew = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle b_1 = msg.getData();
            String MissionNew_response = b_1.getString("response");
            // Cleared before rebuilding so mission positions stay aligned with the new arrayList.
            missionList.clear();

            // The "null" marker from a failed fetch yields just the four banners; with missionList
            // empty, the banners sit at positions 0-3 and the listener's offsets still hold.
            if (MissionNew_response.equalsIgnoreCase("null")) {
                category_Type = new categoryType();
                arrayList = new ArrayList<>();

                for (int i = 0; i < banner.length; i++) {
                    arrayList.add(banner[i]);
                }
                category_Type.setCotegory(arrayList);
                lv.setAdapter(category_Type);
                lv.setOnItemClickListener(listener);
            } else {
                try {
                    category_Type = new categoryType();
                    arrayList = new ArrayList<>();

                    TypeToken<List<Mission>> TypeToken_CodeMappingList = new TypeToken<List<Mission>>() {
                    };
                    // Mission images come first and banners after, matching the offsets used by
                    // the click listener and the badge checks in getView.
                    List<Mission> myList = gson.fromJson(MissionNew_response, TypeToken_CodeMappingList.getType());
                    for (Mission mission : myList) {
                        arrayList.add(mission.getMissionImageUrl());
                        missionList.add(mission);
                    }

                    for (int i = 0; i < banner.length; i++) {
                        arrayList.add(banner[i]);
                    }

                    category_Type.setCotegory(arrayList);
                    lv.setAdapter(category_Type);
                    lv.setOnItemClickListener(listener);

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Holds a row's two image views in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        public ImageView image;
        public ImageView index;
    }

    /**
     * Shows one image URL per row from whatever list setCotegory last received, so setCotegory
     * must run before the adapter is attached to the ListView.
     */
    class categoryType extends BaseAdapter {
        private ArrayList<String> list;
        private final ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener4();

        public void setCotegory(ArrayList<String> arrayList) {
            list = arrayList;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Sizing is done only when a row is first inflated; recycled rows keep it.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_missiontype, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.index = (ImageView) convertView.findViewById(R.id.index);

                DisplayMetrics display = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
                // Rows are as wide as the screen and at most 0.37 of that tall: a 1080 px screen
                // gives a 399 px cap, since the product is truncated.
                screen_w = display.widthPixels;


                ViewGroup.LayoutParams p = holder.image.getLayoutParams();
                p.width = screen_w;
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.image.setLayoutParams(p);
                holder.image.setMaxWidth(screen_w);
                holder.image.setMaxHeight((int) (screen_w * 0.37));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // For blocked vendors, the single row 0, the news banner, is the only one given a
            // badge.
            if (vendor != null && BlockBannerList.contains(vendor.getVendorNo())) {
                int vendorno = vendor.getVendorNo();
                if (BlockBannerList.contains(vendorno)) {
                    if (position == 0) {
                        if (main.outputData_int("loc_news") == main.outputData_int("news")) {
                            holder.index.setBackgroundResource(R.drawable.noimg);
                        } else {
                            holder.index.setBackgroundResource(R.drawable.icon_new);
                        }
                    }
                }
            } else {
                // list.size() - 4 is the mission banner and list.size() - 3 the news banner. The
                // "new" icon shows when the latest count from getInitialParameter differs from the
                // count recorded at the last tap: mission 12 with loc_mission 10 shows it.
                if (position == list.size() - 4) {
                    if (main.outputData_int("loc_mission") == main.outputData_int("mission")) {
                        holder.index.setBackgroundResource(R.drawable.noimg);
                    } else {
                        holder.index.setBackgroundResource(R.drawable.icon_new);
                    }

                } else if (position == list.size() - 3) {
                    if (main.outputData_int("loc_news") == main.outputData_int("news")) {
                        holder.index.setBackgroundResource(R.drawable.noimg);
                    } else {
                        holder.index.setBackgroundResource(R.drawable.icon_new);
                    }

                } else {
                    holder.index.setBackgroundResource(R.drawable.noimg);
                }
            }

            /*Set picture*/
            imageLoader.displayImage(list.get(position), holder.image, options, animateFirstListener);
            return convertView;
        }
    }

    /**
     * The explore status bar applies only while this fragment is resumed; onPause restores the
     * app's primary dark colour.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyExploreStatusBar(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        applyExploreStatusBar(false);
    }

    /**
     * Colours both the window status bar and any view tagged "wk_status_scrim" under the content
     * root, then sets the icon appearance. true requests a light status bar, meaning dark icons
     * over the light colour. Returns early if the fragment has no activity.
     */
    private void applyExploreStatusBar(boolean enableLightIcons) {
        Activity activity = getActivity();
        if (activity == null) return;

        int color = enableLightIcons
                ? 0xFFDFF1EF
                : ContextCompat.getColor(activity, R.color.colorPrimaryDark);

        // Exceptions are printed and ignored so a failure here cannot interrupt resume or pause.
        try {
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                View scrim = content.findViewWithTag("wk_status_scrim");
                if (scrim != null) {
                    scrim.setBackgroundColor(color);
                }
            }

            activity.getWindow().setStatusBarColor(color);

            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
            if (controller != null) {
                controller.setAppearanceLightStatusBars(enableLightIcons);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Bridge for page scripts; showToast, its only exposed method, treats its message as a
     * navigation command rather than text to display.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void showToast(String message) {

            // A "tomission" message opens the mission list, then also reaches the else branch
            // below, where parsing it as JSON throws and is caught.
            if ("tomission".equals(message)) {
                toNewMissionList(0);
            }

            if ("tobrand".equals(message)) {
                toNewMissionList(1);
            } else {
                try {
                    // Any other message must be a JSON object with a "URL" string, such as
                    // {"URL":"..."}, whose value is opened in WebViewOnlyActivity.
                    JSONObject jsonObject_MerchantInfo = new JSONObject(message);
                    String url = jsonObject_MerchantInfo.getString("URL");

                    toWebview(url);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
