/*
 * Shows the company page for the vendor saved through ParamaterHandler: name, member count,
 * banner, logo, the user's mapping ID, group name, mission cards, and buttons for rewards, medals,
 * points, sharing and public info. When no vendor is saved, or the vendor has no mapping ID, a web
 * page is shown instead. Each resume or pull-to-refresh runs init, which starts a chain: the
 * mapping-number lookup, then the admin check and vendorship lookup on worker threads, then the
 * group-mission and medal requests from the admin check's finally block. Worker threads report
 * back through the Handler fields or runOnUiThread, and fields such as vendor, mVendorship,
 * isAdmin and urlToShareByVendor carry state between the steps.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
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
import com.galvotec.walkiiapp.com.dataservice.MedalDataService;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.dataservice.vendorDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener4;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTask;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GroupInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.VendorWebsite;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBMI_PICPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupMissionPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupWebPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.MedalActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoStepActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MissioninfoActivityWebMission;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HostCompanyPage extends Fragment {
    private ImageView sectionBar;
    private RelativeLayout webviewlayout;
    private WebView Walkii_webview;
    private HostActivity main;
    /**
     * Shared service instances; each one delivers its result to the Handler passed into its call.
     */
    private MissionDataService missionDataService = MissionDataService.getInstance();
    private vendorDataService vendorDataService_2 = vendorDataService.getInstance();
    private MedalDataService medalDataService = MedalDataService.getInstance();
    private ImageView ImgLogo, ImgBanner;
    private TextView tvName, tvMenbers, lb_points, lb_medal, lb_groupname, lb_mappingno, tvNoMission, tvTitle;
    private Account accountinfo;
    /**
     * Group names in the order the server returns them, so a vendorship's group number can be used
     * as an index into this list.
     */
    private ArrayList<String> arrayList_teams = new ArrayList<>();
    private LinearLayout missionContainer;
    private Button btnMore, btnPublicInfo, btnPublicInfo2, btn_reward, btn_share, btn_points, btn_medal;
    private SwipeRefreshLayout companySwipeRefresh;
    /**
     * Main-looper handler that holds only the pull-to-refresh timeout, so finishCompanyRefresh can
     * cancel it with removeCallbacksAndMessages(null).
     */
    private final Handler companyRefreshHandler = new Handler(Looper.getMainLooper());
    ProgressBar mProgressBar;
    private RelativeLayout rl1, rl2;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Re-read from ParamaterHandler on every init; null means no company is selected, and the page
     * then shows the web view.
     */
    private Vendor vendor = null;
    /**
     * Set by API_getVendorship; API_GetGroupName and API_insertMissionInfoWithGroup both read its
     * group number.
     */
    private Vendorship mVendorship;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Raw list of Mission objects shown as cards; mHandler_groupmission replaces it and
     * onMissionItemClick indexes into it.
     */
    private ArrayList missionList = new ArrayList();
    /**
     * Ended missions collected from the last response; only its first entry is used, as a fallback
     * card.
     */
    private ArrayList past_missionList = new ArrayList();
    private List<Integer> missionNolist = new ArrayList<>();
    /**
     * Written by API_getShareUrl on a worker thread and read when the share button is tapped.
     */
    private String urlToShareByVendor = "";
    /**
     * Set by the admin check before the group missions are requested; it widens which mission
     * costs a non-member sees.
     */
    private boolean isAdmin = false;

    /**
     * Keeps the host as HostActivity for the toSearch and getToken calls; attaching to any other
     * Activity throws ClassCastException on this cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (HostActivity) activity;
    }

    /**
     * Only inflates the layout; looking up and wiring views waits for findview in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.host_company, container, false);

        return v;
    }

    /**
     * Loads the local account, finds the views, configures the WebView and image loader, and wires
     * the search, reward, medal and share buttons. It reads views through getView(), so it must
     * run after onCreateView has returned a view.
     */
    private void findview() {
        // Later requests pass this account's serial number, so init depends on this load having
        // run.
        accountinfo = new Account().getLocAccount(getActivity());
        (getView().findViewById(R.id.btn_back)).setVisibility(View.GONE);
        ImageView subbar = (ImageView) getView().findViewById(R.id.topbar);
        tvTitle = (TextView) getView().findViewById(R.id.tv_title);
        lb_groupname = (TextView) getView().findViewById(R.id.lb_groupname);
         tvTitle.setText(R.string.company_page_title);
        lb_mappingno = (TextView) getView().findViewById(R.id.lb_mappingno);
        Walkii_webview = (WebView) getView().findViewById(R.id.webview);
        // The WebView starts hidden; init and mHandler_getMappingNo decide when it appears.
        Walkii_webview.setVisibility(View.GONE);
        WebSettings webSettings = Walkii_webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true); //將圖片調整到適合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 縮放至螢幕的大小
        // A WebView keeps only the last client set, so this plain client is replaced by
        // MyWebViewClient further down.
        Walkii_webview.setWebViewClient(new WebViewClient());
        Walkii_webview.getSettings().setJavaScriptEnabled(true);
        Walkii_webview.getSettings().setDomStorageEnabled(true);
        Walkii_webview.requestFocus();
        Walkii_webview.setScrollbarFadingEnabled(true);
        Walkii_webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        Walkii_webview.getSettings().setUseWideViewPort(true);
        Walkii_webview.setBackgroundColor(Color.rgb(245, 245, 245));
        Walkii_webview.getSettings().setLoadWithOverviewMode(true);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
        /** webview**/
        webviewlayout = (RelativeLayout) getView().findViewById(R.id.webviewlayout);
        lb_points = (TextView) getView().findViewById(R.id.lb_points);

        // Set after the plain client, so every navigation goes through MyWebViewClient.
        Walkii_webview.setWebViewClient(new MyWebViewClient());
        // exposes showToast() / onWebFinish() to page scripts as "android"
        Walkii_webview.addJavascriptInterface(new WebAppInterface(), "android");
        // At 100 percent the bar is hidden; for any lower value it is shown again if hidden and
        // set to that value, e.g. 40 shows the bar at 40.
        Walkii_webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //设置WebChromeClient监听后的动作
                if (newProgress == 100) {
                    //将进度条隐藏
                    mProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == mProgressBar.getVisibility()) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    mProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        ImgBanner = (ImageView) getView().findViewById(R.id.banner);
        tvName = (TextView) getView().findViewById(R.id.name);
        tvMenbers = (TextView) getView().findViewById(R.id.menbers);
        missionContainer = (LinearLayout) getView().findViewById(R.id.mission_container);
        tvNoMission = (TextView) getView().findViewById(R.id.tv_no_mission);
        btnMore = (Button) getView().findViewById(R.id.btnmore);
         sectionBar = (ImageView) getView().findViewById(R.id.view2_bar);
         // Both sectionBar and btnMore are already found at this point, so both get their side
         // margin now; bindMissionList repeats this after cards are built.
         alignSectionHeaderWithCards();
        btn_reward = (Button) getView().findViewById(R.id.btn_reward);
        ImgLogo = (ImageView) getView().findViewById(R.id.logo);
        btnPublicInfo = (Button) getView().findViewById(R.id.btnwebview);
        btnPublicInfo2 = (Button) getView().findViewById(R.id.btnwebview1);
        btn_share = (Button) getView().findViewById(R.id.btn_share);
        btn_points = (Button) getView().findViewById(R.id.btn_points);
        btn_medal = (Button) getView().findViewById(R.id.btn_medal);
        lb_medal = (TextView) getView().findViewById(R.id.lb_medal);
        // Captured from the layout so setMedalEnabled can restore the label's real color after
        // greying it out.
        lbMedalDefaultColor = lb_medal.getCurrentTextColor();
        rl1 = (RelativeLayout) getView().findViewById(R.id.rl1);
        rl2 = (RelativeLayout) getView().findViewById(R.id.rl2);

        // Display options for the mission card images: RGB_565 bitmaps, scaled by a sample factor,
        // cached in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
                .cacheOnDisc().build(); // create

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.FIFO).build();
        // ImageLoader is a shared singleton; it is configured here with these options, a weak
        // memory cache and first-in-first-out task order.
        imageLoader.init(config);

        ((Button) getView().findViewById(R.id.btn_search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.toSearch();
            }
        });

        btn_reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toCoupon();
            }
        });
        btn_medal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toMedalList();
            }
        });
        // The medal button starts disabled and is enabled only when mHandler_medal counts at least
        // one medal for this vendor.
        setMedalEnabled(false);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If API_getShareUrl has not filled the field, or found no entry, a fixed default
                // address is shared instead.
                String url = urlToShareByVendor != null ? urlToShareByVendor : "";
                if (url.isEmpty()) {
                    url = "https://www.stepapp.example/";
                }
                // The message body, subject and chooser title are fixed escaped strings; only the
                // URL appended to the body changes.
                String shareMessage = "\u6211\u5df2\u7d93\u52a0\u5165\u6d3b\u52d5\u4e86\uFF01\n\u4f60\u4e5f\u4f86\uFF5E\u4e00\u8d77\u73a9\u6bd4\u8f03\u597d\u73a9\uFF01\n\n\u53C3\u52A0\u65B9\u5F0F\u770B\u9019\u88E1\uD83D\uDC47\n" + url;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "\u9080\u8ACB\u4F60\u4E00\u8D77\u52A0\u5165 Walkii \u6D3B\u52D5 \uD83D\uDC63");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(sendIntent, "\u8ACB\u9078\u64C7\u5206\u4EAB\u65B9\u5F0F"));
            }
        });
    }

    /**
     * Placeholder that findview overwrites with the label's color from the layout.
     */
    private int lbMedalDefaultColor = Color.BLACK;

    /**
     * Enables or greys out the medal button and its label (label turns rgb(220, 220, 220) when disabled).
     */
    private void setMedalEnabled(boolean enabled) {
        // Returns without effect when called before findview has found the button.
        if (btn_medal == null) return;
        btn_medal.setBackgroundResource(enabled ? R.drawable.btn_medal_0 : R.drawable.btn_medal_disable_0);
        btn_medal.setEnabled(enabled);
        btn_medal.setClickable(enabled);
        if (lb_medal != null) {
            lb_medal.setTextColor(enabled ? lbMedalDefaultColor : Color.rgb(220, 220, 220));
        }
    }

    /**
     * Converts 12 dp to pixels for the logo's rounded corners, truncating: at density 2.625, 12 ×
     * 2.625 = 31.5, which becomes 31.
     */
    private int logoCornerRadiusPx() {
        Resources r = getResources();
        return (int) (12f * r.getDisplayMetrics().density);
    }

    /**
     * Reloads the local account if it is still null, then opens MedalActivity with the account
     * JSON under "data", adding "vendorNo" only when a vendor is known.
     */
    private void toMedalList() {
        if (accountinfo == null) {
            accountinfo = new Account().getLocAccount(getActivity());
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", gson.toJson(accountinfo));
        if (vendor != null) {
            bundle.putInt("vendorNo", vendor.getVendorNo());
        }
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MedalActivity.class);
        startActivity(intent);
    }

    /**
     * Opens CouponActivity without extras.
     */
    private void toCoupon() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CouponActivity.class);
        startActivity(intent);
    }

    /**
     * findview runs here rather than in onCreateView because it reads views through getView(),
     * which is only set after onCreateView returns.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findview();
    }

    /**
     * Runs on every return to the page: the refresh setup skips a layout it has already wired,
     * init reloads the vendor and restarts the request chain, and the status bar takes the page's
     * colors.
     */
    public void onResume() {
        super.onResume();
        setupCompanyPullToRefresh();
        init();
        applyCompanyStatusBar(true);
    }

    /**
     * Puts the theme's status-bar color and icon style back so other pages do not keep this page's
     * look.
     */
    @Override
    public void onPause() {
        super.onPause();
        applyCompanyStatusBar(false);
    }

    /**
     * Wires the SwipeRefreshLayout once per view. If the layout found is the one already stored,
     * nothing is added; a recreated view gets a new listener.
     */
    private void setupCompanyPullToRefresh() {
        if (getView() == null) {
            return;
        }
        SwipeRefreshLayout layout = getView().findViewById(R.id.company_swipe_refresh);
        if (layout == null || layout == companySwipeRefresh) {
            return;
        }
        companySwipeRefresh = layout;
        companySwipeRefresh.setColorSchemeColors(0xFF22C6B8);
        companySwipeRefresh.setProgressBackgroundColorSchemeColor(Color.WHITE);
        // A refresh repeats init. The spinner is then stopped by finishCompanyRefresh when group
        // missions arrive, or by the timeout below.
        companySwipeRefresh.setOnRefreshListener(() -> {
            init();
            Vendor currentVendor = ParamaterHandler.getVendorInfo(getActivity());
            // Without a saved vendor, init only shows the web page and no mission request follows,
            // so the spinner stops at once.
            if (currentVendor == null) {
                companySwipeRefresh.setRefreshing(false);
                return;
            }
            // stop the spinner after 12 s if the mission list never arrives
            companyRefreshHandler.postDelayed(() -> {
                if (companySwipeRefresh != null) {
                    companySwipeRefresh.setRefreshing(false);
                }
            }, 12000);
        });
    }

    /**
     * Removes every pending callback on companyRefreshHandler, including the 12-second timeout,
     * then stops the spinner if it is still running.
     */
    private void finishCompanyRefresh() {
        companyRefreshHandler.removeCallbacksAndMessages(null);
        if (companySwipeRefresh != null && companySwipeRefresh.isRefreshing()) {
            companySwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * With enable true, uses the page's top color and a light status bar (dark icons). With false,
     * uses the theme's colorPrimaryDark and clears the light flag.
     */
    private void applyCompanyStatusBar(boolean enable) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final int pageTopColor = 0xFFDFF1EF;
        int barColor = enable
                ? pageTopColor
                : ContextCompat.getColor(activity, R.color.colorPrimaryDark);
        try {
            View androidContent = activity.findViewById(android.R.id.content);
            if (androidContent != null) {
                // A view tagged "wk_status_scrim" under the content root, if there is one, is
                // painted the same color so it matches the status bar.
                View scrim = androidContent.findViewWithTag("wk_status_scrim");
                if (scrim != null) {
                    scrim.setBackgroundColor(barColor);
                }
            }
            activity.getWindow().setStatusBarColor(barColor);
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
            if (controller != null) {
                // light status bar (dark icons) only while this page is shown
                controller.setAppearanceLightStatusBars(enable);
            }
        } catch (Exception ex) {
            // Failures are only printed; the page is still shown, just without the color change.
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Reads the saved vendor and hides the web view. With a vendor it fills the name and member
     * count, wires the public-info and more buttons, and starts the share-URL lookup and the
     * mapping-number request, whose handler continues the chain. Without a vendor it shows the
     * enterprise web page.
     */
    private void init() {
        vendor = ParamaterHandler.getVendorInfo(getActivity());
        LogcatInfo.logInfo(gson.toJson(vendor), HostCompanyPage.class);
        Walkii_webview.setVisibility(View.INVISIBLE);
        webviewlayout.setVisibility(View.INVISIBLE);
        if (vendor != null) {
            tvName.setText(vendor.getName());
            // Adding "" makes the int member count text; passing the int on its own would make
            // setText read it as a string resource id.
            tvMenbers.setText(vendor.getMember() + "");
            btnPublicInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toGroupWebview(vendor.getWebUrl());
                }
            });
            btnPublicInfo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toGroupWebview(vendor.getWebUrl());
                }
            });
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // GroupMissionPage receives the whole vendor as JSON under "data".
                    bundle.putString("data", gson.toJson(vendor));
                    intent.putExtras(bundle);
                    intent.setClass(getActivity(), GroupMissionPage.class);
                    startActivity(intent);
                }
            });
            API_getShareUrl();
            vendorDataService mVendorService = new vendorDataService();

            // Uses the account loaded in findview; the reply goes to mHandler_getMappingNo.
            mVendorService.API_getMappingNo(vendor.getVendorNo(), accountinfo.getSerialNo(), getActivity(), mHandler_getMappingNo);
        } else {
            Walkii_webview.setVisibility(View.VISIBLE);
            webviewlayout.setVisibility(View.VISIBLE);
            Walkii_webview.loadUrl("https://www.runlife.example/test/func/enterprise.html");
        }

    }

    /**
     * On a worker thread, posts a type 20 website request for this vendor and sets isAdmin when
     * any returned entry's date field equals managerToken, ignoring case. mHandler_getMappingNo
     * passes the mapping number as that token.
     */
    private void API_getAdminList(String managerToken) {
        final String url = getText(R.string.getWebsiteinfo).toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                HashMap data = new HashMap();
                data.put("vendorNo", vendor.getVendorNo());
                data.put("type", 20);
                data.put("token", "backend");
                String json = gson.toJson(data);
                try {
                    String code = HttpUtile.getHtmlByPost(url, json);
                    JSONObject reader = new JSONObject(code);
                    String dataList = reader.getString("dataList");
                    TypeToken<List<VendorWebsite>> typeToken = new TypeToken<List<VendorWebsite>>() {
                    };
                    List<VendorWebsite> vendorWebsites = gson.fromJson(dataList, typeToken.getType());
                    for (VendorWebsite vendorWebsite : vendorWebsites) {
                        if (managerToken.equalsIgnoreCase(vendorWebsite.getDate())) {
                            isAdmin = true;
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs whether or not the lookup failed, so the mission and
                    // medal requests always start, and only after isAdmin is settled, since the
                    // mission filter in mHandler_groupmission reads it.
                    missionDataService.API_GetGroupMission(vendor.getVendorNo(), getActivity(), mHandler_groupmission);
                    medalDataService.API_GetMedalList(accountinfo.getSerialNo(), getActivity(), mHandler_medal);
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the same website request with type 15. The first entry with a non-null id and index 0
     * supplies data1 as the share URL; on failure or no match the field keeps its previous value.
     */
    private void API_getShareUrl() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = getText(R.string.getWebsiteinfo).toString();
                    HashMap data = new HashMap();
                    data.put("vendorNo", vendor.getVendorNo());
                    data.put("type", 15);
                    data.put("token", "backend");
                    String json = gson.toJson(data);
                    String code = HttpUtile.getHtmlByPost(url, json);
                    JSONObject reader = new JSONObject(code);
                    String dataList = reader.getString("dataList");
                    TypeToken<List<VendorWebsite>> typeToken = new TypeToken<List<VendorWebsite>>() {
                    };
                    List<VendorWebsite> vendorWebsites = gson.fromJson(dataList, typeToken.getType());
                    if (vendorWebsites != null) {
                        for (VendorWebsite vendorWebsite : vendorWebsites) {
                            if (vendorWebsite.getId() != null && vendorWebsite.getIndex() == 0) {
                                urlToShareByVendor = vendorWebsite.getData1();
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Keeps navigation inside this WebView: each URL is loaded here, and returning true stops the
     * default handling.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            // For links that contain the LINE app package, the URL is also parsed into an intent,
            // given the browsable category, stripped of component and selector, and started.
            if (url.contains("jp.naver.line.android")) {// LINE app link
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }


            return true;
        }
    }


    /**
     * Fetches this account's vendorship for the vendor on a worker thread. A missing vendorship
     * shows the web view and ends the chain. Otherwise mVendorship is stored, and the vendor
     * refresh and group-name lookups start.
     */
    public void API_getVendorship(int VendorNo) {
        final String url = getText(R.string.api_getVendorshipbySerialNo).toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                HashMap data = new HashMap();
                data.put("vendorNo", VendorNo);
                data.put("accountSerialNo", accountinfo.getSerialNo());
                String json = gson.toJson(data);
                try {
                    String code = HttpUtile.getHtmlByPost(url, json);
                    JSONObject reader = new JSONObject(code);
                    String vendorship = reader.getString("vendorship");
                    // The reply holds the text null for a missing vendorship, so the check
                    // compares the string rather than a null reference.
                    if (vendorship.equalsIgnoreCase("null")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Walkii_webview.setVisibility(View.VISIBLE);
                            }
                        });
                        return;
                    } else {
                        mVendorship = gson.fromJson(vendorship, Vendorship.class);
                    }

                    vendorDataService_2.API_getVendor(vendor.getVendorNo(), getActivity(), mHandler_renew_vendor);
                    API_GetGroupName(vendor.getVendorNo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Loads the vendor's groups on a worker thread, appends each group name to arrayList_teams,
     * and shows the name at index mVendorship.getGroupNo(). For example, with groups A, B, C and
     * group number 1, the label shows B.
     */
    public void API_GetGroupName(int VendorNo) {
        final String url = getText(R.string.api_getgroup).toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap data = new HashMap();
                data.put("missionNo", VendorNo);
                String json = new Gson().toJson(data);
                Bundle bundle = new Bundle();

                try {
                    String code = HttpUtile.getHtmlByPost(url, json);
                    JSONObject reader = new JSONObject(code);
                    String dataList = reader.getString("dataList");
                    // A "null" dataList leaves the group label unchanged.
                    if (dataList.equalsIgnoreCase("null")) {

                    } else {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        TypeToken<List<GroupInfo>> typeToken = new TypeToken<List<GroupInfo>>() {
                        };
                        List<GroupInfo> mList = gson.fromJson(dataList, typeToken.getType());
                        for (GroupInfo mgroup : mList) {
                            arrayList_teams.add(mgroup.getGroupName());
                        }
                        if (arrayList_teams.size() > 0) {
                            Message msg = new Message();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lb_groupname.setText(arrayList_teams.get(mVendorship.getGroupNo()));
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    /**
     * Align the section title bar and the "more" button with the mission cards (card width = 95% of the screen width).
     */
    private void alignSectionHeaderWithCards() {
        // Returns when the fragment is detached, because the display metrics come from the
        // activity.
        if (getActivity() == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // With a 1080 px wide screen, the card width is 1026 px and the margin is (1080 − 1026) /
        // 2 = 27 px on each side.
        int cardW = (int) (metrics.widthPixels * 0.95);
        int sideMargin = (metrics.widthPixels - cardW) / 2;
        if (sectionBar != null) {
            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) sectionBar.getLayoutParams();
            barParams.leftMargin = sideMargin;
            sectionBar.setLayoutParams(barParams);
        }
        if (btnMore != null) {
            RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams) btnMore.getLayoutParams();
            moreParams.rightMargin = sideMargin;
            btnMore.setLayoutParams(moreParams);
        }
    }

    /**
     * Builds the mission cards by hand in a LinearLayout. Each card comes from
     * Mission_Adapter.getView with no recycled view, is 95 percent of the screen width, is
     * centred, sits 8 dp below the card before it, and reports its position when clicked.
     */
    private void bindMissionList() {
        if (missionContainer == null) return;
        missionContainer.removeAllViews();
        Mission_Adapter adapter = new Mission_Adapter();
        adapter.setList(missionList);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int cardWidth = (int) (metrics.widthPixels * 0.95);
        // 8 dp in pixels; at density 3.0 this is 24 px.
        int cardGap = (int) (8 * metrics.density);
        alignSectionHeaderWithCards();
        for (int i = 0; i < adapter.getCount(); i++) {
            View itemView = adapter.getView(i, null, missionContainer);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            if (i > 0) {
                params.topMargin = cardGap;
            }
            itemView.setLayoutParams(params);
            // Final copy of the index for the click listener, so each card reports its own
            // position.
            final int position = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMissionItemClick(position);
                }
            });
            missionContainer.addView(itemView);
        }
    }

    /**
     * Ignores positions outside missionList, for example a click that arrives after the list was
     * replaced by a shorter one. Missions still running open MissionActivity with the mission JSON
     * and the fixed date text "000".
     */
    private void onMissionItemClick(int position) {
        if (position < 0 || position >= missionList.size()) return;
        Mission mission = (Mission) missionList.get(position);
        GMTTransfer gt = new GMTTransfer();
        Date today = gt.setGMTdate(0);
        // ended missions are not opened
        if (!today.after(mission.getEndDate())) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            toMissionActivity(gson.toJson(mission), "000");
        }
    }

    /**
     * Object that page JavaScript reaches under the name "android"; both entry points share
     * handleWebAction.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void onWebFinish(final String webAction) {
            handleWebAction(webAction);
        }

        @JavascriptInterface
        public void showToast(final String webAction) {
            Log.d("DDW", "webAction=" + webAction);
            handleWebAction(webAction);
        }

        /**
         * A null action is ignored. "tosearch", trimmed and in any letter case, opens search
         * through the host activity; any other action is only logged.
         */
        private void handleWebAction(final String webAction) {
            Log.d("DDW", "webAction=" + webAction);
            if (webAction == null) {
                return;
            }
            if ("tosearch".equalsIgnoreCase(webAction.trim())) {
                main.toSearch();
            }
        }
    }

    /**
     * Handles the mapping-number reply. A "null" reply does nothing; a mappingNo of "null" shows
     * the enterprise web page. Otherwise the handler shows "ID:" plus the number, loads the banner
     * and a rounded logo, and starts the admin check and the vendorship lookup. It is built
     * without an explicit Looper, so it uses the Looper of the thread that constructs the
     * fragment.
     */
    private Handler mHandler_getMappingNo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String response = msg.getData().getString("response");
            // The service is expected to put a non-null "response" string in the message data.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    JSONObject reader = new JSONObject(response);
                    String mappingno = reader.getString("mappingNo");
                    if (!mappingno.equalsIgnoreCase("null")) {
                        lb_mappingno.setVisibility(View.VISIBLE);
                        lb_mappingno.setText("ID:" + mappingno);
                        try {
                            // The images load inside their own try, so an image failure is printed
                            // and the admin check and vendorship lookup still start.
                            new DownloadImageTask(ImgBanner).execute(vendor.getBannerUrl());
                            Glide.with(ImgLogo.getContext()).load(vendor.getIconUrl()).transform(new CenterCrop(), new RoundedCorners(logoCornerRadiusPx())).error(R.drawable.noimg).into(ImgLogo);

                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                        API_getAdminList(mappingno);
                        API_getVendorship(vendor.getVendorNo());
                        // Hides the progress bar once the ID is shown.
                        mProgressBar.setVisibility(View.INVISIBLE);
                    } else {
                        Walkii_webview.setVisibility(View.VISIBLE);
                        Walkii_webview.loadUrl("https://www.runlife.example/test/func/enterprise.html");
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

        }

    };


    /**
     * Handles the refreshed vendor record. It saves the record through ParamaterHandler so the
     * next init reads it, updates the name and member count during a pull-to-refresh, reloads the
     * banner and logo, and sets up the points button from scoreUrl.
     */
    private Handler mHandler_renew_vendor = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            if (response.equalsIgnoreCase("null")) {

            } else {
                try {
                    final Vendor v = gson.fromJson(response, Vendor.class);
                    ParamaterHandler.saveVendorInfo(gson.toJson(v), getActivity());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Outside a pull-to-refresh, the texts that init set from the stored
                            // vendor stay as they are.
                            if (companySwipeRefresh != null && companySwipeRefresh.isRefreshing() && v != null) {
                                tvName.setText(v.getName());
                                tvMenbers.setText(v.getMember() + "");
                            }
                        }
                    });
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new DownloadImageTask(ImgBanner).execute(v.getBannerUrl());
                                Glide.with(ImgLogo.getContext()).load(v.getIconUrl()).transform(new CenterCrop(), new RoundedCorners(logoCornerRadiusPx())).error(R.drawable.noimg).into(ImgLogo);
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                            }

                        }
                    });
                    // A scoreUrl of five characters or fewer counts as having no points page: rl1
                    // is shown, and the points button and label are greyed out.
                    if (v.getScoreUrl().length() <= 5) {


                        rl1.setVisibility(View.VISIBLE);
                        btn_points.setBackgroundResource(R.drawable.btn_points_disable_0);
                        lb_points.setTextColor(Color.rgb(220, 220, 220));
                    } else {
                        rl2.setVisibility(View.INVISIBLE);
                        // Otherwise scoreUrl is a comma list. Two parts, e.g. "x,y", make the
                        // button open y in GroupWebPage. Three parts, e.g. "x,y,42", make it look
                        // up mission 42 for this account. Any other count leaves the button
                        // without a listener.
                        final String[] parts = v.getScoreUrl().split(",");
                        if (parts.length == 2) {
                            btn_points.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    toGroupWebview(parts[1]);
                                }
                            });

                        } else if (parts.length == 3) {
                            btn_points.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Blocks repeat taps while the lookup runs; enablePointsButton
                                    // makes the button clickable again when the lookup chain ends.
                                    btn_points.setClickable(false);
                                    missionNolist = new ArrayList<>();
                                    missionNolist.add(Integer.parseInt(parts[2]));
                                    API_GetMyMissionInfoList(missionNolist);
                                }
                            });
                        }

                    }

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

        }

    };

    /**
     * Counts medals whose record equals this vendor's number as text: vendorNo 12 matches "12" but
     * not "012". One or more enables the button. It stays disabled for a missing or "null" reply,
     * an unknown vendor, or a parse error.
     */
    private Handler mHandler_medal = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            if (response == null || response.equalsIgnoreCase("null")) {
                setMedalEnabled(false);
                return;
            }
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                TypeToken<List<Medal>> typeToken = new TypeToken<List<Medal>>() {
                };
                List<Medal> medals = gson.fromJson(response, typeToken.getType());
                int num = 0;
                if (medals != null && vendor != null) {
                    for (Medal medal : medals) {
                        if (medal.getRecord() != null && medal.getRecord().equalsIgnoreCase(Integer.toString(vendor.getVendorNo()))) {
                            num++;
                        }
                    }
                }
                setMedalEnabled(num != 0);
            } catch (Exception ex) {
                setMedalEnabled(false);
                System.out.println(ex.getMessage());
            }
        }
    };

    /**
     * Turns the group-mission reply into the list of shown cards and ends any running
     * pull-to-refresh.
     */
    private Handler mHandler_groupmission = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = msg.getData().getString("response");
            // Posted before parsing, so the spinner stops even if the parsing below fails.
            companyRefreshHandler.post(() -> finishCompanyRefresh());
            if (response.equalsIgnoreCase("null")) {
                tvNoMission.setVisibility(View.VISIBLE);
            } else {
                try {
                    // Both lists are replaced rather than cleared, so a refresh never adds to the
                    // previous result.
                    missionList = new ArrayList();
                    past_missionList = new ArrayList();
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    TypeToken<List<Mission>> typeToken = new TypeToken<List<Mission>>() {
                    };
                    List<Mission> mList = gson.fromJson(response, typeToken.getType());
                    for (Mission mission : mList) {
                        GMTTransfer gt = new GMTTransfer();
                        Date today = gt.setGMTdate(0);
                        // Only missions flagged by getVendor() are considered; all others are
                        // dropped.
                        if (mission.getVendor()) {
                            if (today.after(mission.getEndDate())) {
                                // ended: kept as a fallback when no mission is running
                                if (mission.getCost() == 5 || mission.getCost() == 0 || mission.getCost()==999) {
                                    past_missionList.add(mission);
                                }
                            } else {
                                // Non-members see cost 5 or 0 missions, plus cost 1 when isAdmin
                                // is set, or cost 999 when it is not; members see every running
                                // mission. For example, a running cost-1 mission is shown to a
                                // non-member only if the admin check matched.
                                if (accountinfo.isWalkiiMember()==false) {
                                    if (isAdmin) {
                                        if (mission.getCost() == 5 || mission.getCost() == 1 || mission.getCost() == 0) {
                                            missionList.add(mission);
                                        }
                                    } else {
                                        if (mission.getCost() == 5 || mission.getCost() == 0 || mission.getCost()==999) {
                                            missionList.add(mission);
                                        }
                                    }
                                } else {
                                    missionList.add(mission);
                                }
                            }
                        }
                    }

                    // hasMissions is read before the fallback is added, so when only an ended
                    // mission is shown, the no-mission notice stays visible.
                    boolean hasMissions = missionList.size() > 0;
                    if (!hasMissions && past_missionList.size() > 0) {
                        // The fallback is the first ended mission in the reply's order.
                        missionList.add(past_missionList.get(0));
                    }
                    tvNoMission.setVisibility(hasMissions? View.GONE : View.VISIBLE);
                    bindMissionList();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

        }

    };

    /**
     * Toast helpers: this one takes a string resource id, the other a literal text.
     */
    private void show_info(int text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    private void show_info(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens MissionActivity with the mission JSON under "data" and the given text under "date".
     */
    private void toMissionActivity(String data, String date) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putString("date", date);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), MissionActivity.class);
        startActivity(intent);
    }

    /**
     * Opens GroupWebPage with the URL under "data". It is used by both public-info buttons and by
     * a two-part scoreUrl.
     */
    public void toGroupWebview(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", url);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), GroupWebPage.class);
        startActivity(intent);
    }


    /**
     * Records from the last API_GetMyMissionInfoList reply; only the first one is opened.
     */
    private List<MyMissionInfo> MyMissionInfoList = new ArrayList<>();

    /**
     * On a worker thread, asks for this account's records for the given mission numbers. A
     * dataList of "null", or one shorter than four characters such as "[]", counts as no record.
     * Otherwise the first record is opened.
     */
    private void API_GetMyMissionInfoList(final List<Integer> datalist) {
        final String url = getText(R.string.api_getMymissioninfoWithMissionNo).toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                HashMap data = new HashMap();
                data.put("accountSerialNo", accountinfo.getSerialNo());
                data.put("missionNoList", datalist);
                String json = gson.toJson(data);
                try {
                    String code = HttpUtile.getHtmlByPost(url, json);
                    JSONObject reader = new JSONObject(code);
                    String dataList = reader.getString("dataList");
                    if (dataList.equalsIgnoreCase("null") || dataList.length() < 4) {
                        // no record yet: join the mission, then query again
                        API_insertMissionInfoWithGroup(datalist.get(0), datalist);
                    } else {
                        try {
                            TypeToken<List<MyMissionInfo>> typeToken = new TypeToken<List<MyMissionInfo>>() {
                            };
                            MyMissionInfoList = gson.fromJson(dataList, typeToken.getType());
                            // If the parsed list is empty, get(0) throws; the catch below still
                            // makes the points button clickable again.
                            toMyMissionActivity(MyMissionInfoList.get(0));
                            enablePointsButton();
                        } catch (Exception e) {
                            enablePointsButton();
                            System.out.println(e.getMessage());
                        }
                    }

                } catch (Exception e) {
                    enablePointsButton();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Called from worker threads, so the change is posted to the main looper.
     */
    private void enablePointsButton() {
        new Handler(Looper.getMainLooper()).post(() -> btn_points.setClickable(true));
    }

    /**
     * Picks the detail screen by mission type. The class from Mission.getMissionActivity is used
     * if there is one; otherwise types 67 and 53 go to the BMI picture page, types accepted by
     * MyMissionInfo.isOpenTypeOf go to the step page, and the rest go to the web-mission page. The
     * record goes as JSON under "data", with position 0.
     */
    private void toMyMissionActivity(MyMissionInfo info) {
        String json = gson.toJson(info);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("data", json);
        bundle.putInt("position", 0);
        intent.putExtras(bundle);
        if (Mission.getMissionActivity(info.getType()) != null) {
            intent.setClass(getActivity(), Mission.getMissionActivity(info.getType()));
        } else if (info.getType() == 67 || info.getType() == 53) {
            intent.setClass(getActivity(), MissioninfoActivityBMI_PICPage.class);
        } else {
            if (MyMissionInfo.isOpenTypeOf(info.getType())) {
                intent.setClass(getActivity(), MissioninfoStepActivity.class);
            } else {
                intent.setClass(getActivity(), MissioninfoActivityWebMission.class);
            }
        }
        startActivity(intent);
    }

    /**
     * Joins the account to missionNo. It builds a MissionInfo after init(), with the mission and
     * account as its id, the group number from mVendorship and the finish time from GMTTransfer,
     * then posts it with the host's token. mVendorship must already be set by API_getVendorship.
     */
    private void API_insertMissionInfoWithGroup(final int missionNo, List<Integer> datalist) {
        final String url = getText(R.string.api_insertMissioninfo).toString();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                MissionInfo missionInfo = new MissionInfo();
                missionInfo.init();
                MissionInfoId id = new MissionInfoId();
                id.setMissionNo(missionNo);
                id.setAccountSerialNo(accountinfo.getSerialNo());
                missionInfo.setId(id);
                missionInfo.setGroupNo(mVendorship.getGroupNo());
                GMTTransfer gt = new GMTTransfer();
                missionInfo.setFinishTime(gt.setGMTdate(0));

                HashMap data = new HashMap();
                data.put("missionInfo", missionInfo);
                data.put("token", main.getToken());
                String json = gson.toJson(data);
                try {
                    String code = HttpUtile.getHtmlByPost(url, json);
                    JSONObject reader = new JSONObject(code);
                    boolean isSuccess = reader.getBoolean("isSuccess");
                    // On success the record list is queried again, which should now find the new
                    // record and open it; any other outcome makes the points button clickable
                    // again.
                    if (isSuccess) {
                        API_GetMyMissionInfoList(datalist);
                    } else {
                        enablePointsButton();
                    }
                } catch (Exception e) {
                    enablePointsButton();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Used by bindMissionList only to build cards and never attached to an AdapterView; setList
     * must be called before getCount.
     */
    class Mission_Adapter extends BaseAdapter {
        private ArrayList<Mission> list;
        private final ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener4();
        public void setList(ArrayList list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position itself rather than the mission; callers read missionList directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a card when no view is passed, which is always the case from bindMissionList,
         * and keeps its child views in a ViewHolder tag. It loads the mission image and a fixed
         * cover image, and fills the name, date range and join count, showing 0 for a null count.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.grid_missions, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.cover = (ImageView) view.findViewById(R.id.cover);
                holder.MissionName = (TextView) view.findViewById(R.id.MissionName);
                holder.tv = (TextView) view.findViewById(R.id.tv);
                holder.date = (TextView) view.findViewById(R.id.date);
                holder.count = (TextView) view.findViewById(R.id.count);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Mission mission = list.get(position);
            imageLoader.displayImage(mission.getMissionImageUrl(), holder.image, options,animateFirstListener);
            imageLoader.displayImage("https://i.imgur.com/cgSzy4I.png", holder.cover, options, animateFirstListener);
            holder.tv.setText(R.string.index_over);
            holder.MissionName.setText(mission.getMissionName());
            holder.date.setText(mission.showStarttoEnd());
            int count = mission.getCount() == null ? 0 : mission.getCount();
            holder.count.setText(getText(R.string.label_joins).toString() + " : " + count);

            GMTTransfer gt = new GMTTransfer();
            Date today = gt.setGMTdate(0);
            // The cover and the "over" text appear only when the mission has ended, the same test
            // onMissionItemClick uses to refuse opening it.
            if (today.after(mission.getEndDate())) {// ended: show the "over" cover
                holder.cover.setVisibility(View.VISIBLE);
                holder.tv.setVisibility(View.VISIBLE);
            } else {
                holder.cover.setVisibility(View.GONE);
                holder.tv.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Child views of one card, stored as the view's tag so a reused view skips the
         * findViewById calls.
         */
        private class ViewHolder {
            public ImageView image;
            public ImageView cover;
            public TextView MissionName;
            public TextView tv;
            public TextView date;
            public TextView count;
        }
    }

}
