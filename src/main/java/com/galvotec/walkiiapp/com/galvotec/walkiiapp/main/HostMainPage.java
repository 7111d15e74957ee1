/*
 * Drives the home screen: it gathers today's step count, records it on the server as a walking
 * record, and shows steps, a progress ring or blob and the active missions. Steps come from a
 * Google Fit history read or the getTodayStepsRecord callback, optionally raised by a Garmin
 * total, before API_getLastWalkinginfo picks insert, update or no upload. Network work runs on
 * plain threads and returns through Handlers; handler_showResult refreshes the step views and
 * chains API_GetMyMissionList. These share totalSteps, Garminstep, nowTime, isUpdate,
 * LastWalkingInfo and dataByHour as plain fields. onAttach must precede onActivityCreated, where
 * findview must precede init.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.icu.text.DateFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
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
import com.galvotec.walkiiapp.app.HealthConnectFragment;
import com.galvotec.walkiiapp.base.WalkiiLayout;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDetailDataService;
import com.galvotec.walkiiapp.com.model.AccountModel;
import com.galvotec.walkiiapp.com.model.SuccessCallback;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AbstractBlobView;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.CirclePgBar;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.DownloadImageTaskForUser;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HomeBlobView;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HomeProgressRingView;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ParaData;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.StepDataUtil;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.StepScheduler;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.GarminConnect;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.dtgWalk;
import com.galvotec.walkiiapp.com.runii.walkii.bean.dtgWalkId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.stepdetail;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityBMI_PICPage;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.HistoryActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.UserProfileActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.step.MissioninfoStepActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.MissioninfoActivityWebMission;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Fragment that registers itself as the GoogleApiClient connection and failure callbacks in
 * getStep and onActivityResult, and as an accelerometer listener from onResume until onPause.
 */
@SuppressLint("NewApi")
public class HostMainPage extends HealthConnectFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SensorEventListener {
	/**
	 * The one runtime permission asked for here; checkPermission and getStep both request it with
	 * code 2, the value onRequestPermissionsResult matches through REQUEST_CODE.
	 */
	private static String[] PERMISSIONS = {
            android.Manifest.permission.ACTIVITY_RECOGNITION};
	/**
	 * Used by spawnMessage to pick a message index.
	 */
	Random random = new Random();

	/**
	 * Bound to the main looper, so homeClockTick and the pull-to-refresh timeout run on the UI
	 * thread whatever thread posts them.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Per-data-point entries rebuilt by VerifyDataTask on each run; each counted Fit data point
	 * adds one entry with the account serial, its step count and its start time formatted as
	 * yyyy-MM-dd HH:mm:ss.
	 */
	List <stepdetail> stepdetail_array = new ArrayList <stepdetail>();
	private AbstractBlobView abstractBlobView;
	private CirclePgBar circle_bar = null;
	private int screen_h, screen_w;
	/**
	 * Screen height divided by width, set in findview; resizeViewforCircle compares it with 1.75
	 * to decide whether to lift the top margin by 55 design units.
	 */
	private float ratio ;
	/**
	 * Extra text size chosen in findview from the screen width: 0 below 1200 px, 3 from 1200 px
	 * up.
	 */
	private float textScale = 0;
	/**
	 * Set by API_getLastWalkinginfo: true when a walking record is being uploaded this round,
	 * false when a same-day record changed by 10 steps or fewer; handler_my_mission_list
	 * auto-syncs mission details only while it is true.
	 */
	private boolean isUpdate = true;
	private FrameLayout frame;
	private FrameLayout frame2;
	private FrameLayout frame3;
	/**
	 * While false, init does not create or add the AbstractBlobView.
	 */
	private boolean abstractBlob = false;
	/**
	 * Garmin step total for today; onResume clears it, API_getGarminStep fills it when the Garmin
	 * record is dated today, and API_getLastWalkinginfo uses it when it exceeds totalSteps.
	 */
	private int Garminstep = 0;
	private View bgView;
	/**
	 * One thirtieth of the screen height, set in init; a 2400 px tall screen gives 80 px.
	 */
	private int frame_gap = 0;
	private GridView gridview;
	private TextView tv_walkii_id;
	private ProgressBar progressbar;
	/**
	 * Source group written into the walking record; VerifyDataTask sets it to 888, 10 or 6
	 * depending on which app supplied the counted data points, and it starts at 0.
	 */
	private int groupno=0;
	/**
	 * Package name of the app whose data point last set groupno, sent as the walking record's end
	 * location.
	 */
	private String source= " ";
	private Button btnIntr;
	private Button btntoHistory;
	private ImageView AIIcon;
	private Button btnMore;
	private Button btn_user;
	private Button btn_noti;
	private Button btn_public;
	private TextView tv_title;
	private TextView tvIndex;
	private HorizontalScrollView horizontalScrollView;
	/**
	 * Step count that equals 100 percent on the ring; onResume replaces the default 5000 with a
	 * non-zero stored d_target, and dialogSetDailyTarget with a value from 1001 to 69999. It
	 * divides step counts, so it has to stay non-zero.
	 */
	private int dailyTarget = 5000;
	private HomeBlobView homeBlob;
	private HomeProgressRingView homeProgressRing;
	private TextView tvHomeGreeting;
	private TextView tvHomeDate;
	private TextView tvHomeGreetingSub;
	private View homeVendorCard;
	private View homeInBodySection;
	private ImageView imgHomeVendorLogo;
	private TextView tvHomeVendorName;
	private TextView tvHomeVendorMembers;
	private TextView tvHomeGreetingEmoji;

	/**
	 * Animation style per hour of day, indexed 0 to 23 with values from the EMOJI_ANIM_* codes
	 * below; hour 9 maps to 5, the spin. startHomeEmojiAnimation clamps the hour into this range
	 * before indexing.
	 */
	private static final int[] EMOJI_ANIM_BY_HOUR = {
			0, 1, 2, 2, 3, 1, 3, 4,
			4, 5, 1, 0, 4, 3, 0, 1,
			4, 1, 1, 1, 0, 1, 2, 1
	};
	private static final int EMOJI_ANIM_SWAY = 0;
	private static final int EMOJI_ANIM_FLOAT = 1;
	private static final int EMOJI_ANIM_TWINKLE = 2;
	private static final int EMOJI_ANIM_DRIFT = 3;
	private static final int EMOJI_ANIM_BOUNCE = 4;
	private static final int EMOJI_ANIM_SPIN = 5;
	private android.animation.AnimatorSet homeEmojiAnimator;
	/**
	 * Hour whose emoji is on screen; -1, set again in onPause, means none yet, so the next
	 * updateHomeGreetingAndDate swaps the emoji and plays the pop-in intro.
	 */
	private int homeGreetingHour = -1;
	private ValueAnimator homeStepAnimator;
	/**
	 * Step value animateHomeSteps last displayed; -1 makes the next count start from 0.
	 */
	private int homeStepShown = -1;
	/**
	 * True while bindVendorCard shows a real vendor; updateVendorMembers returns early without it,
	 * and the vendor row click goes to tab 1 instead of search.
	 */
	private boolean homeHasVendor = false;
	private SwipeRefreshLayout homeSwipeRefresh;
	/**
	 * Refreshes the greeting, then reschedules itself for the next whole minute of the epoch
	 * clock: 45300 ms into a minute the remainder is 45300, so the delay is 14700 ms. onResume
	 * starts it and onPause removes it.
	 */
	private final Runnable homeClockTick = new Runnable() {
		@Override
		public void run() {
			updateHomeGreetingAndDate();
			long delay = 60000 - (System.currentTimeMillis() % 60000);
			handler.postDelayed(this, delay);
		}
	};
	/**
	 * Rebuilt on each mission-list response; it keeps MyMissionlist by reference, so reordering
	 * that list in place plus notifyDataSetChanged updates the grid.
	 */
	private Mission_Adapter adapter;
	/**
	 * Missions shown in the grid with the pinned mission moved to the front; grid click positions
	 * index into this list.
	 */
	private ArrayList <MyMissionInfo> MyMissionlist;
	/**
	 * Server-order copy of the kept missions, from which movePinnedToTop rebuilds MyMissionlist
	 * each time the pin changes.
	 */
	private ArrayList <MyMissionInfo> MyMissionlistSrc;
	private ImageView checkin;
	/**
	 * Google Fit client; getStep disconnects any previous instance before building a new one, and
	 * onActivityResult builds one after a successful sign-in or resolution.
	 */
	private GoogleApiClient mClient;
	private String InBodyWebviewUrl="https://walkii.example/test/func/inbody_main.html";
	/**
	 * Timestamp from GMTTransfer.setGMTdate(0), captured right before each entry into the
	 * walking-record chain; the same-day checks in API_getLastWalkinginfo, the mission list
	 * handler and API_GetLastMissionInfoDetail compare against it, and synced mission details use
	 * it as their finish time.
	 */
	private Date nowTime;
	/**
	 * Request code shared by checkPermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE = 2;
	static final int UPDATECONDITION = 10;
	private static final int MAX_VISIBLE_DOTS = 8;
	private LinearLayout dotsLayout;
	/**
	 * Host activity stored in onAttach; it supplies the token, the key-value store behind
	 * inputData_* and outputData_*, the stored walking info and the search screen.
	 */
	private HostActivity main;
	private ImageView img_user;
	/**
	 * Local account loaded in init; its serial number identifies the user in the walking, mission
	 * and Garmin requests and keys the hourly buckets.
	 */
	private Account accountinfo;
	private TextView tvStep;
	private TextView tvKcal;
	private TextView tvdist;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	GMTTransfer gmt_tool = new GMTTransfer();
	/**
	 * Latest walking record, built or fetched in API_getLastWalkinginfo and read by
	 * handler_showResult and dialogSetDailyTarget; its duration field carries the step count.
	 */
	private WalkingInfo LastWalkingInfo = null;
	HashMap<String, ArrayList<dtgWalk>> StepperHourByDay = new HashMap<>();

	/**
	 * Has to run before onActivityCreated; the cast throws ClassCastException if the host is any
	 * other activity type.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		main = (HostActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Not attached to the container here; later lookups go through getView(), which returns
		// this view once this method has returned.
		View rootView = inflater.inflate(R.layout.main_page, container, false);

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters: findview fills the view fields and measures the screen, the sensor
		// manager must exist before onResume registers the listener, init then wires the views
		// findview looked up, and checkPermission starts daily step tracking or asks for activity
		// recognition.
		super.onActivityCreated(savedInstanceState);
		findview();
        if(getActivity() != null){
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);		}
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		init();
		checkPermission();
	}

	/**
	 * Wires the home screen once its views exist: click handlers, the step font, Google Fit
	 * checks, today's 24 hourly buckets and the public mission request.
	 */
	private void init() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Shared white rectangle with a 20 dp radius on all eight radius values, an x and a y for
		// each corner.
		bgSetting.setShape(GradientDrawable.RECTANGLE);
		bgSetting.setColor(Color.WHITE);
		final float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());
		bgSetting.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});


		TimeZone timeZoneGMT = TimeZone.getTimeZone("GMT");
		Calendar gmtCalendar = Calendar.getInstance(timeZoneGMT);
		int dayOfYearGMT = gmtCalendar.get(Calendar.DAY_OF_YEAR);
		Calendar localCalendar = Calendar.getInstance();
		localCalendar.set(Calendar.YEAR, gmtCalendar.get(Calendar.YEAR));
		localCalendar.set(Calendar.DAY_OF_YEAR, dayOfYearGMT);
		localCalendar.set(Calendar.HOUR_OF_DAY, gmtCalendar.get(Calendar.HOUR_OF_DAY)); // 將小時設定為 GMT 標準時間
		localCalendar.set(Calendar.MINUTE, 20); // 將分鐘設定為 20
		localCalendar.set(Calendar.SECOND, 0); // 將秒鐘設定為 0

		frame_gap = displayMetrics.heightPixels / 30;

		View bgView = new TextView(getActivity());
		bgView.setLayoutParams(resizeViewforCircle(0, 0, 720, 700));
		bgView.setBackgroundResource(R.drawable.bg_2025);

		// Must come before initpreHourSetting and the network calls, which read the serial number
		// from it.
		accountinfo = new Account().getLocAccount(getActivity());
		// Switches the host's TabHost to tab index 3.
		btn_user.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchHomeTab(3);
			}
		});
        // Sized 500 by 500 design units at (110, 130) through resizeViewforCircle, so it scales
        // with the screen like the other design coordinates.
        if(abstractBlob) {
            abstractBlobView = new AbstractBlobView(getActivity());
            abstractBlobView.setLayoutParams(resizeViewforCircle(110, 130, 500, 500));
            frame.addView(abstractBlobView);
        }
		frame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Starts at 0 so the first animateHomeSteps counts up from zero; the Nunito Black font is
		// optional and a lookup failure keeps the default typeface.
		tvStep = (TextView) getView().findViewById(R.id.tv_home_steps);
		tvStep.setText("0");
		try {
			Typeface homeStepFont = androidx.core.content.res.ResourcesCompat
					.getFont(getActivity(), R.font.nunito_black);
			if (homeStepFont != null) {
				tvStep.setTypeface(homeStepFont);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		btntoHistory = (Button) getView().findViewById(R.id.btn_home_data);
		tvKcal = new TextView(getActivity());
		tvKcal.setText("0");
		tvdist = new TextView(getActivity());
		tvdist.setText("0");
		// Opens the InBody web page with the user serial, msid 0, the session token and the stored
		// vendor number, which stays 0 when no vendor is stored.
		getView().findViewById(R.id.home_inbody_row).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Vendor tempvendor = gson.fromJson(main.outputData_String("vendor"), Vendor.class);
				int vendorno = 0;
				if(tempvendor != null)
					vendorno = tempvendor.getVendorNo();
				String url = InBodyWebviewUrl+"?uid="+accountinfo.getSerialNo()+"&msid=0&token="+main.getToken()+"&vendorno="+vendorno;
				toInBodyWebView(url);
			}
		});

		btnMore = (Button) getView().findViewById(R.id.btn_home_more);
		btnMore.setText(R.string.home_btn_more);
		btnMore.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				toMyMissionListActivity();
			}
		});

		btntoHistory.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				toHistory();
			}
		});

		// Clears the stored walking info and per-hour steps so readers see null until
		// VerifyDataTask and handler_showResult write today's values.
		main.inputData_String(getText(R.string.walkinginfo).toString(), null);
		main.inputData_String("perhourstep", null);

		// Needs the views from findview and the account loaded above; it also starts the greeting
		// text and pull-to-refresh.
		setupHomeLayout();

		// When the user chose Google Fit, checks read access to steps, distance and calories and
		// whether the Fit app package is installed; Dialog_sync appears if either is missing and
		// shows a button just for what is missing. The progress bar is hidden when access is not
		// granted.
		if (ParamaterHandler.getGoogleStatus(getActivity())) {
			FitnessOptions fitnessOptions = FitnessOptions.builder()
					.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
					.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
					.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
					.build();

			boolean oAuthPermissionsApproved = true;

			if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getActivity()), fitnessOptions)) {
				oAuthPermissionsApproved = false;
				progressbar.setVisibility(View.GONE);
			}

			PackageManager pm = getContext().getPackageManager();
			boolean isGoogleFitInstalled = true;
			try {
				// getPackageInfo throws NameNotFoundException for an absent package, which is how
				// "not installed" is detected here.
				pm.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				isGoogleFitInstalled = false;
			}


			if (!oAuthPermissionsApproved || !isGoogleFitInstalled) {
				Dialog_sync(oAuthPermissionsApproved, isGoogleFitInstalled);
			}

		}



        Date nowTime = new Date();
        // Fills dataByHour with 24 empty buckets for today's yyyyMMdd date; setpreHourStep needs
        // them to exist before it adds steps by hour.
        initpreHourSetting(gmt_tool.showDate("yyyyMMdd", nowTime));

		// Fetches public missions; mHandler_missionNew parses the result.
		getPublicMission();
	}

	/**
	 * Pool of 15 encouragement lines; spawnMessage draws one with equal chance.
	 */
	private final String[] caringMessages = {
			"叮！腦內啡傳送中... ⚡️",
			"深呼吸，把壓力格式化。🗑️",
			"你很棒，真的。👍",
			"身體說：謝謝你動起來。❤️",
			"靈感正在路上，慢下來等等它。💡",
			"喝口水，循環也要活起來。💧",
			"姿勢調整一下，脊椎在偷哭喔。🦴",
			"閉眼 10 秒，腦袋也需要休息。🧠",
			"今天的你，也值得好好照顧。🌸",
			"小休息不是浪費，是充電。🔋",
			"起身走走，靈感才會出現。🚶‍♂️",
			"水喝夠了嗎？皮膚會感謝你。✨",
			"小小的移動，換來大大的快樂。🎉",
			"別讓螢幕黏住你，站起來伸展！🤸‍♂️",
			"今天的運動量，腦袋很滿意。🧠💯"
	};
	/**
	 * Builds a centred label 300 dp wide holding a random message, which grows from half size
	 * while fading in and then fades out; when its animation ends it removes itself from frame.
	 */
	private void spawnMessage() {
		final TextView msgView = new TextView(getActivity());

		msgView.setText(caringMessages[random.nextInt(caringMessages.length)]);
		msgView.setTextColor(Color.BLACK);
		msgView.setTextSize(26);
		msgView.setGravity(Gravity.CENTER);
		msgView.setTypeface(null, Typeface.BOLD);

		// White shadow 8 px below with a 15 px blur, giving the black text a light halo.
		msgView.setShadowLayer(15f, 0f, 8f, Color.argb(150, 255, 255, 255));

		float scale = getResources().getDisplayMetrics().density;
		int desiredWidth = (int) (300 * scale);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(desiredWidth,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		msgView.setLayoutParams(params);

		msgView.setAlpha(0f);
		msgView.setScaleX(0.5f);
		msgView.setScaleY(0.5f);

		android.animation.AnimatorSet set = new android.animation.AnimatorSet();
		android.animation.ObjectAnimator scaleX =
				android.animation.ObjectAnimator.ofFloat(msgView, View.SCALE_X, 0.5f, 1.2f);
		android.animation.ObjectAnimator scaleY =
				android.animation.ObjectAnimator.ofFloat(msgView, View.SCALE_Y, 0.5f, 1.2f);

		android.animation.ObjectAnimator alphaIn =
				android.animation.ObjectAnimator.ofFloat(msgView, View.ALPHA, 0f, 1f);
		alphaIn.setDuration(1500);

		android.animation.ObjectAnimator alphaOut =
				android.animation.ObjectAnimator.ofFloat(msgView, View.ALPHA, 1f, 0f);
		alphaOut.setStartDelay(3000);
		alphaOut.setDuration(3000);

		set.playTogether(scaleX, scaleY, alphaIn, alphaOut);
		set.setDuration(6000);
		set.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
		set.addListener(new android.animation.Animator.AnimatorListener() {
			@Override public void onAnimationStart(android.animation.Animator animation) {}
			@Override public void onAnimationEnd(android.animation.Animator animation) {
				frame.removeView(msgView);
			}
			@Override public void onAnimationCancel(android.animation.Animator animation) {}
			@Override public void onAnimationRepeat(android.animation.Animator animation) {}
		});
		set.start();
	}

	/**
	 * Reports whether the Google Fit package is installed; NameNotFoundException maps to false.
	 */
	private static boolean isGoogleFitInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean isGoogleFitInstalled;
		try {
			pm.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES);
			isGoogleFitInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isGoogleFitInstalled = false;
		}
		return isGoogleFitInstalled;
	}

	/**
	 * True when the package manager has an entry for packageName; a missing package prints the
	 * stack trace and yields false.
	 */
	public Boolean isExistApp(Context context, String packageName) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info != null) {
			return true;
		} else {
			return false;
		}
	}
	private void toUserPorfilePage() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), UserProfileActivity.class);
		startActivity(intent);
	}
	

	/**
	 * Decides on a worker thread what to upload for today: it takes the higher of totalSteps and
	 * Garminstep, fetches the server's last walking record, and then inserts a new record (none
	 * yet, or the last one is from another day), updates it (same day, more than 10 new steps), or
	 * posts a local success reply so the UI still refreshes.
	 */
	private void API_getLastWalkinginfo() {
		final String api = getText(R.string.api_getLastWalkinginfo)
				.toString();
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("identification", accountinfo.getSerialNo());
				hashMap.put("token", main.getToken());

				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String jdata = gson.toJson(hashMap);
				// The Garmin total wins when larger: totalSteps 4200 and Garminstep 4500 make the
				// upload and the later mission checks use 4500.
				if(Garminstep > totalSteps )
				{
					totalSteps =Garminstep;
				}

				// Integer arithmetic before the float conversion: 8005 steps give 8005 * 7 =
				// 56035, divided by 10 = 5603; calories are then 35 * 5603 / 1000 = 196.1, stored
				// as 196.
				float dist = totalSteps * 7 / 10;
				float cal = 35f * dist / 1000f;

				try {
					String val = HttpUtile.getHtmlByPost(api, jdata);
					JSONObject aObjs = new JSONObject(val);
					String lastwalkinginfo = aObjs.getString("walkingInfo");
					// A JSON null read through getString comes back as the text "null", so that
					// text marks "no record yet".
					if (lastwalkinginfo.equalsIgnoreCase("null")) {
						final Calendar calendal = Calendar.getInstance();
						// First record for this account: a fresh id with the current timestamp and
						// today's totals, sent through the insert endpoint.
						LastWalkingInfo = new WalkingInfo();
						WalkingInfoId id = new WalkingInfoId();
						id.setIdentification(accountinfo.getSerialNo());
						id.setTimes(gmt_tool.setGMTdatefoeWalkinginfo(0));

						LastWalkingInfo.setId(id);
						LastWalkingInfo.setGroupNo(groupno);
						LastWalkingInfo.setEndLoc(source);
						LastWalkingInfo.setMissionNo(0);
						LastWalkingInfo.setCalories((int) (cal));
						LastWalkingInfo.setDistance((int) (dist));
						// The duration field carries the step count throughout this class.
						LastWalkingInfo.setDuration(totalSteps);

						API_syncWalkinginfo(LastWalkingInfo, false);

					} else {
						LastWalkingInfo = gson.fromJson(lastwalkinginfo,
								WalkingInfo.class);
						LastWalkingInfo.setGroupNo(groupno);
						LastWalkingInfo.setEndLoc(source);
						// Compares the calendar days of nowTime and the stored record's timestamp
						// after GMTTransfer conversion.
						boolean issame = gmt_tool.isSameDay(gmt_tool.showDateFromGMT(nowTime), gmt_tool.showDateFromGMT(LastWalkingInfo.getId().getTimes()));

						if (issame) {
							// Needs more than 10 new steps: stored 5000 with 5011 now uploads,
							// with 5008 it does not. The else branch skips the network and hands
							// handler_showResult a {"isSuccess":true} reply, so the UI shows the
							// stored 5000 and isUpdate false stops mission auto-sync.
							if (totalSteps - LastWalkingInfo.getDuration() > 10) {
								LastWalkingInfo.setCalories((int) (cal));
								LastWalkingInfo
										.setDistance((int) (dist));
								LastWalkingInfo.setDuration(totalSteps);

								isUpdate = true;
								API_syncWalkinginfo(LastWalkingInfo, isUpdate);
							} else {

								HashMap<String, Object> map = new HashMap<>();
								map.put("isSuccess", true);
								isUpdate = false;

								data.putString("response", gson.toJson(map));
								data.putBoolean("isupadte", isUpdate);

								Message message = new Message();
								message.setData(data);

								handler_showResult.sendMessage(message);
							}
						} else {

							// New day: the fetched record gets today's totals and a fresh
							// timestamp and goes through the insert endpoint, because isupdate is
							// passed as false.
							LastWalkingInfo.setCalories((int) (cal));
							LastWalkingInfo.setDistance((int) (dist));
							LastWalkingInfo.setDuration(totalSteps);
							LastWalkingInfo.getId().setTimes(
									gmt_tool.setGMTdatefoeWalkinginfo(0));
							isUpdate = true;
							API_syncWalkinginfo(LastWalkingInfo, false);
						}

					}

				} catch (Exception e) {
					// A network or JSON failure only prints; no message reaches
					// handler_showResult, so the progress bar and step views keep their previous
					// state.
					e.printStackTrace();
				}

			}
		}).start();
	}
	/**
	 * Fills the name and walkii id from the stored account and downloads the avatar only for URLs
	 * of 6 to 39 characters; other values leave the current image.
	 */
	private void setUserPic(){
		Account account = UserDataHandler.getAccountData(getActivity());
		tv_title.setText(account.getName());
		tv_walkii_id.setText(getString(R.string.home_walkii_id,
				String.valueOf(account.getSerialNo())));
		String url = account.getImage();
		if(url != null && url.length() > 5 && url.length() < 40) {
			try {

				img_user.setBackgroundColor(Color.TRANSPARENT);
				new DownloadImageTaskForUser(img_user).execute(url);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}
	/**
	 * Measures the display, derives ratio and scale values, looks up the home views, configures
	 * the shared image loader, wires the search and notification buttons and starts the initial
	 * parameter request; init and the later callbacks depend on the fields set here.
	 */
	private void findview() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		ratio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
		dotsLayout = (LinearLayout) getView().findViewById(R.id.dotsdots);
		dotsLayout.setVisibility(View.INVISIBLE);

		screen_w = displayMetrics.widthPixels;
		if (screen_w < 800) {
			textScale = 0;
		} else if (screen_w < 1200) {
			textScale = 0;
		} else if (screen_w < 1500) {
			textScale = 3;
		} else {
			textScale = 3;
		}
		if (ratio > 1.77) {

			// screen_h is derived from the screen width through WalkiiLayout.designScreenHeight.
			screen_h = WalkiiLayout.designScreenHeight(displayMetrics.widthPixels);
		} else {
			screen_h = WalkiiLayout.designScreenHeight(displayMetrics.widthPixels);
		}
		horizontalScrollView = (HorizontalScrollView) getView().findViewById(
				R.id.horizontalScrollView);
		progressbar = (ProgressBar) getView().findViewById(R.id.progressbar);

		btnIntr = (Button) getView().findViewById(R.id.btn_intr);
		btnIntr.setText(R.string.btn_rule);
		btnIntr.setVisibility(View.INVISIBLE);
		frame = (FrameLayout) getView().findViewById(R.id.content_frame);
		frame2 = (FrameLayout) getView().findViewById(R.id.content_frame2);
		frame3 = (FrameLayout) getView().findViewById(R.id.content_frame3);
		gridview = (GridView) getView().findViewById(R.id.gv);
		tvIndex = (TextView) getView().findViewById(R.id.tvIndex);
		tvIndex.setVisibility(View.GONE);
		try {
			android.graphics.drawable.Drawable homeIllustration =
					androidx.core.content.ContextCompat.getDrawable(getActivity(),
							R.drawable.img_home_no_mission);
			if (homeIllustration != null) {
				int homeIllustrationWidth = (int) android.util.TypedValue.applyDimension(
						android.util.TypedValue.COMPLEX_UNIT_DIP, 147,
						getResources().getDisplayMetrics());
				// Keeps the drawable's aspect ratio at a 147 dp width: at density 3 that is 441
				// px, and a 300 by 200 intrinsic size gives 441 * 200 / 300 = 294 px; Math.max
				// keeps the divisor at least 1 when the intrinsic width is 0 or -1.
				int homeIllustrationHeight = homeIllustrationWidth
						* homeIllustration.getIntrinsicHeight()
						/ Math.max(1, homeIllustration.getIntrinsicWidth());
				homeIllustration.setBounds(0, 0,
						homeIllustrationWidth,
						homeIllustrationHeight);
				tvIndex.setCompoundDrawables(null, homeIllustration, null, null);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		homeBlob = (HomeBlobView) getView().findViewById(R.id.home_blob);
		homeProgressRing = (HomeProgressRingView) getView().findViewById(
				R.id.home_progress_ring);
		if (homeProgressRing != null) {
			// Tapping the ring opens the daily target dialog.
			homeProgressRing.setOnClickListener(v -> dialogSetDailyTarget());
		}
		tvHomeGreeting = (TextView) getView().findViewById(R.id.tv_home_greeting);
		tvHomeGreetingEmoji = (TextView) getView().findViewById(R.id.tv_home_greeting_emoji);
		tvHomeDate = (TextView) getView().findViewById(R.id.tv_home_date);
		tvHomeGreetingSub = (TextView) getView().findViewById(R.id.tv_home_greeting_sub);
		homeVendorCard = getView().findViewById(R.id.home_vendor_card);
		homeInBodySection = getView().findViewById(R.id.home_inbody_section);
		imgHomeVendorLogo = (ImageView) getView().findViewById(R.id.home_vendor_logo);
		tvHomeVendorName = (TextView) getView().findViewById(R.id.tv_home_vendor_name);
		tvHomeVendorMembers = (TextView) getView().findViewById(R.id.tv_home_vendor_members);
		// Clips the logo to its background outline, which needs API 21 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			imgHomeVendorLogo.setClipToOutline(true);
		}
		tv_title = (TextView) getView().findViewById(R.id.tv_title);
        tv_walkii_id = (TextView) getView().findViewById(R.id.tv_walkii_id);
        img_user = (ImageView) getView().findViewById(R.id.img_user);
		btn_user = (Button) getView().findViewById(R.id.btn_user);

        // Display options for mission trophy icons: noimg for empty or failed URLs, RGB_565
        // bitmaps, in-sample scaling, memory and disc caching.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.noimg)
                .showImageOnFail(R.drawable.noimg)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration imageLoader_config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // Configures the ImageLoader singleton that Mission_Adapter uses for trophy icons.
        imageLoader.init(imageLoader_config);

        Button btnSearch = (Button) getView().findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				main.toSearch();

			}
		});

		// Opens the notification list, then hides the dot and stores 0 so onResume keeps it
		// hidden.
		btn_noti =  (Button)  getView().findViewById(R.id.btn_noti);
		btn_noti.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				toNoti();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setHomeNotiDot(false);
						main.inputData_Int("notification", 0);
					}
				});
			}
		});
        btn_public =  (Button) getView().findViewById(R.id.btn_public);
		// The public mission button and image stay hidden until API_getInitialParameter turns them
		// on through setPublucMissionButton.
		mg_public = (ImageView) getView().findViewById(R.id.mg_public);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mg_public.setClipToOutline(true); // 套用大圓角遮罩
		}
		btn_public.setVisibility(View.GONE);
			mg_public.setVisibility(View.GONE);
		// Runs on its own thread; its UI change is posted back through main.runOnUiThread.
		API_getInitialParameter();


	}



	/**
	 * Asks to pin or unpin a mission depending on its current state. PinnedMissionUtil holds a
	 * single mission number, so pinning replaces any earlier pin and unpinning clears it; the list
	 * is then reordered and the grid refreshed.
	 */
	private void Dialog_pinMission(final MyMissionInfo m) {
		final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_select_tool2);
		Button btnCancel = (Button) dialog.findViewById(R.id.button1);
		Button btnConfirm = (Button) dialog.findViewById(R.id.button2);
		TextView tvtitle = (TextView) dialog.findViewById(R.id.title);
		TextView tvmsg = (TextView) dialog.findViewById(R.id.msg);

		boolean isPinned = PinnedMissionUtil.isPinned(getActivity(), m.getMissionNo());
		tvtitle.setText(isPinned ? R.string.label_unpin_mission : R.string.label_pin_mission);
		tvmsg.setVisibility(View.GONE);

		btnCancel.setText(R.string.btn_cancel);
		btnConfirm.setText(R.string.btn_confirm);

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isPinned) {
					PinnedMissionUtil.clearPinnedMissionNo(getActivity());
				} else {
					PinnedMissionUtil.setPinnedMissionNo(getActivity(), m.getMissionNo());
				}
				movePinnedToTop();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Rebuilds the display list from the server-order copy and moves the first mission matching
	 * the pinned number to the front: [A, B, C] with C pinned becomes [C, A, B]. With no match the
	 * server order stays; before the first mission response it does nothing.
	 */
	private void movePinnedToTop() {
		if (MyMissionlistSrc == null) return;
		MyMissionlist.clear();
		MyMissionlist.addAll(MyMissionlistSrc);
		int pinnedNo = PinnedMissionUtil.getPinnedMissionNo(getActivity());
		for (int i = 0; i < MyMissionlist.size(); i++) {
			MyMissionInfo info = MyMissionlist.get(i);
			if (info.getMissionNo() == pinnedNo) {
				MyMissionlist.remove(i);
				MyMissionlist.add(0, info);
				return;
			}
		}
	}

    /**
     * Chooses the detail screen: a mapping from Mission.getMissionActivity wins, then types 67 and
     * 53 go to the BMI picture page, open types to the step page, and the rest to the web mission
     * page. The mission travels as JSON under "data" along with its list position.
     */
    private void toMyMissionActivity(String data,int position,MyMissionInfo singleMission) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

		bundle.putString("data", data);
		bundle.putInt("position", position);
		intent.putExtras(bundle);

		if (Mission.getMissionActivity(singleMission.getType()) != null) {
			intent.setClass(getActivity(), Mission.getMissionActivity(singleMission.getType()));
		} else if (singleMission.getType() == 67 ||
				singleMission.getType() == 53 ) {
			intent.setClass(getActivity(), MissioninfoActivityBMI_PICPage.class);
		} else if (MyMissionInfo.isOpenTypeOf(singleMission.getType())) {
			intent.setClass(getActivity(), MissioninfoStepActivity.class);
		} else {
			intent.setClass(getActivity(), MissioninfoActivityWebMission.class);
		}
		startActivity(intent);
    }

    /**
     * Converts coordinates from a 720 by 1280 design into pixels: left margin, width and height
     * scale by screen_w / 720, the top margin by screen_h / 1280 and is lifted 55 design units
     * when ratio is at most 1.75. On a 1080 px wide screen, (110, 130, 500, 500) gives a left
     * margin of 165 and a 750 by 750 box.
     */
    @SuppressWarnings("deprecation")
	private ViewGroup.LayoutParams resizeViewforCircle(int marginleft,
			int margintop, int Width, int Height) {
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
		double w = screen_w / 720.0;
		double h = screen_h / 1280.0;
		int mleft = (int) (marginleft * w);
		int mtop;
		if (ratio > 1.75) {
			mtop = (int) ((margintop) * h);
		} else {
			mtop = (int) ((margintop - 55) * h);
		}
		param.leftMargin = mleft;
		param.topMargin = mtop;
		param.width = (int) (Width * w);
		param.height = (int) (Height * w);

		return param;
	}

	/**
	 * Sends the walking record to the insert endpoint when isupdate is false and to the update
	 * endpoint otherwise, on a worker thread; any non-null reply goes to handler_showResult.
	 */
	private void API_syncWalkinginfo(final WalkingInfo walkinginfo,
			final boolean isupdate) {

		final String api;
		if (!isupdate) {
			api = getText(R.string.api_insertWalkingingo).toString();
		} else {
			api = getText(R.string.api_updateWalkinginfo).toString();
		}
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();

				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("walkingInfo", walkinginfo);
				hashMap.put("token", main.getToken());

				// Uses the fragment's Gson, so dates inside the record serialize as yyyy-MM-dd
				// HH:mm:ss.
				String api_action = gson.toJson(hashMap);

				try {
					String val = HttpUtile.getHtmlByPost(api, api_action);

					if (val != null) {
						data.putString("response", val);
						data.putBoolean("isupadte", true);
						Message message = new Message();
						message.setData(data);
						handler_showResult.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread constructing
	 * the fragment and handles replies there instead of on the worker thread. On success it
	 * refreshes the step count, blob, ring and distance, stores the record as JSON in the host and
	 * starts the mission list request.
	 */
	private Handler handler_showResult = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle_data = msg.getData();

			String result = bundle_data.getString("response");
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

			// A "null" reply leaves the screen untouched, progress bar included.
			if (result.equalsIgnoreCase("null")) {
			} else {
				try {
					JSONObject jobj = new JSONObject(result);
					boolean issuccess = jobj.getBoolean("isSuccess");

					if (issuccess) {

						// Integer percent of the daily target: 3750 of 5000 gives 75; values past
						// the target pass through, 12000 of 5000 gives 240.
						int percent = LastWalkingInfo.getDuration() * 100 / dailyTarget;
						final String f_one = String.format("%,d", LastWalkingInfo.getCalories());
						tvKcal.setText(f_one);
						final String f_two = String.format("%,d", LastWalkingInfo.getDuration());
						animateHomeSteps(LastWalkingInfo.getDuration());
						if (homeBlob != null) {
							homeBlob.setSteps(LastWalkingInfo.getDuration());
						}
						if (homeProgressRing != null) {
							homeProgressRing.setProgress(percent);
							homeProgressRing.setTarget(dailyTarget);
						}
						// Distance divided by 1000 and truncated: 5603 becomes 5.
						String f_four = String.format("%,d", LastWalkingInfo.getDistance() / 1000);
						tvdist.setText(f_four);

						String aString = gson.toJson(LastWalkingInfo);
						// Stores the record as JSON under the walkinginfo key before the mission
						// list is fetched.
						main.inputData_String(getText(R.string.walkinginfo).toString(), aString);
						API_GetMyMissionList();
					}

					progressbar.setVisibility(View.GONE);

				} catch (Exception e) {
					e.printStackTrace();


				}

			}
		}
	};

	/**
	 * Requests the user's missions on a worker thread and forwards the dataList text to
	 * handler_my_mission_list.
	 */
	private void API_GetMyMissionList() {
		final String api = getText(R.string.api_getMyMissionList).toString();
		new Thread(new Runnable() {
			public void run() {

				Bundle data = new Bundle();
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("accountSerialNo", accountinfo.getSerialNo());

				Gson gson = new Gson();
				String api_action = gson.toJson(hashMap);

				try {
					String val = HttpUtile.getHtmlByPost(api, api_action);
					JSONObject jobj = new JSONObject(val);
					String dataList = jobj.getString("dataList");
					if (val != null) {
						data.putString("response", dataList);
						Message message = new Message();
						message.setData(data);
						handler_my_mission_list.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Turns the mission JSON into the grid. A mission is kept when it has not ended as of
	 * GMTTransfer.setGMTdate(-1), its status is not 2 and its type is open; kept auto-sync
	 * missions may also receive today's totals. Then it toggles the empty illustration, rebuilds
	 * the pinned order, builds a new adapter and sizes the grid.
	 */
	private Handler handler_my_mission_list = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle_data = msg.getData();
			String result = bundle_data.getString("response");

			if (result.equalsIgnoreCase("null")) {

				tvIndex.setVisibility(View.VISIBLE);
			} else {

				try {

					MyMissionlist = new ArrayList<>();
					Calendar now = Calendar.getInstance();
					GMTTransfer gmt = new GMTTransfer();
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					TypeToken<List<MyMissionInfo>> t = new TypeToken<List<MyMissionInfo>>() {
					};
					List<MyMissionInfo> missionlistForsend = gson.fromJson(result, t.getType());

					int i = 0;
					for (MyMissionInfo singleMission : missionlistForsend) {
						GMTTransfer tf = new GMTTransfer();
						if (!singleMission.isEnd(gmt.setGMTdate(-1))
								&& singleMission.getStatus() != 2 && singleMission.isOpenType(singleMission.getType())) {
							MyMissionlist.add(singleMission);
							i++;

							// Auto-sync needs all of these: an auto-sync mission, a walking upload
							// this round (isUpdate), steps below maxstep, a stored record with
							// positive steps, and that record dated the same day as nowTime. Stage
							// 0 uploads a fresh sequence-0 detail directly; other stages fetch the
							// last detail first.
							if (singleMission.isAutoSyncType(singleMission) &&
									isUpdate && totalSteps < maxstep
									&& main.getWalkinginfo() != null
									&& main.getWalkinginfo().getDuration() > 0
									&& tf.isSameDay(
											tf.showDateFromGMT(nowTime),
											tf.showDateFromGMT(main.getWalkinginfo().getId().getTimes()))) {
								if (singleMission.getStage() == 0) {
									MissionInfoDetail missionInfoDetailData = new MissionInfoDetail();
									MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
									missionInfoDetailId.setAccountSerialNo(accountinfo.getSerialNo());
									missionInfoDetailId.setMissionNo(singleMission.getMissionNo());
									missionInfoDetailId.setSequenceNo(0);
									missionInfoDetailData.setCalories((float) main.getWalkinginfo().getCalories());
									missionInfoDetailData.setDistance((float) main.getWalkinginfo().getDistance());
									missionInfoDetailData.setDuration(main.getWalkinginfo().getDuration());
									missionInfoDetailData.setFinishTime(nowTime);
									missionInfoDetailData.setId(missionInfoDetailId);
									MissioninfoDetailDataService.syncMissionInfoDetail(
											getActivity(),
											missionInfoDetailData, 0, 0, 0, false, main.getToken());
								} else {
									API_GetLastMissionInfoDetail(singleMission);
								}
							}
						}
					}

					// i counts kept missions; with none the no-mission illustration shows.
					if (i == 0) {
						tvIndex.setVisibility(View.VISIBLE);

					}else{
						tvIndex.setVisibility(View.GONE);
					}

					// Snapshot taken before reordering, so later pin changes can restore server
					// order.
					MyMissionlistSrc = new ArrayList<>(MyMissionlist);

					movePinnedToTop();
					adapter = new Mission_Adapter();
					adapter.setList(MyMissionlist);
					setGridView(adapter,i);

					// Both listeners read MyMissionlist by position, which matches the pinned
					// order the adapter shows.
					gridview.setOnItemClickListener(listener);
					gridview.setOnItemLongClickListener(longClickListener);

				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	};
	/**
	 * Opens the tapped mission, serialized with the shared date format.
	 */
	private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener(){
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		MyMissionInfo singleMission = MyMissionlist.get(position);
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		String aString = gson.toJson(singleMission);
		toMyMissionActivity(aString, position, singleMission);
	}
	};

	/**
	 * A long press opens the pin dialog; returning true consumes the event so no click follows.
	 */
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {
			MyMissionInfo singleMission = MyMissionlist.get(position);
			Dialog_pinMission(singleMission);
			return true;
		}
	};

	/**
	 * Grid adapter over the mission list; getItem returns the position rather than the mission, so
	 * callers index MyMissionlist themselves.
	 */
	class Mission_Adapter extends BaseAdapter {

		private ArrayList<MyMissionInfo> list;

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		/**
		 * Keeps the caller's list itself, so changes made to that list show after
		 * notifyDataSetChanged.
		 */
		public void setList(ArrayList<MyMissionInfo> mList) {
			list = mList;
		}

		/**
		 * Copies calories, distance, stage and duration from a server MissionInfo into the item at
		 * position.
		 */
		public void setDataStatus(int position, MissionInfo result) {
			MyMissionInfo minfo = list.get(position);
			minfo.setCalorie(result.getCalories());
			minfo.setDistance(result.getDistance());
			minfo.setStage(result.getStage());
			minfo.setDuration(result.getDuration());
			list.set(position, minfo);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Binds one card, reusing the ViewHolder of a recycled view when given one. Texts,
		 * colours, icons and visibility are set again on each bind because a recycled card still
		 * carries the previous mission's state.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View contentView = convertView;
			ViewHolder vh;

			if (contentView == null) {
				contentView = getLayoutInflater().inflate(R.layout.list_my_mission, parent, false);
				vh = new ViewHolder();
				vh.tvName = (TextView) contentView.findViewById(R.id.mission_name);
				vh.tvDate = (TextView) contentView.findViewById(R.id.date);
                vh.tvteamcode = (TextView) contentView.findViewById(R.id.teamcode);
				vh.image = contentView.findViewById(R.id.image);
				vh.cardContent = contentView.findViewById(R.id.card_content);
				vh.iconBg = contentView.findViewById(R.id.icon_bg);
				vh.imgIcon = (ImageView) contentView.findViewById(R.id.icon);
				vh.imgPin = (ImageView) contentView.findViewById(R.id.img_pin);
				vh.tvRemain = (TextView) contentView.findViewById(R.id.remain_days);
				contentView.setTag(vh);
			} else {
				vh = (ViewHolder) contentView.getTag();
			}
			MyMissionInfo minfo = list.get(pos);
			vh.tvName.setText(minfo.getMissionName());
			vh.tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			setHomeCardVerticalPadding(vh.cardContent, 14);

			vh.tvDate.setText(minfo.showStarttoEnd());
			vh.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            vh.tvteamcode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            // Team code shows for group numbers of 100 or more: 120 shows, 12 hides.
            if(minfo.getgroupNo() >= 100 ) {
                vh.tvteamcode.setVisibility(View.VISIBLE);
                vh.tvteamcode.setText(getText(R.string.teamcode).toString() + "：" + minfo.getgroupNo());
            }
            else{
                vh.tvteamcode.setVisibility(View.GONE);
            }

			GMTTransfer gmt = new GMTTransfer();
			Date now = GMTTransfer.setGMTdate(0);

			boolean urgentRemain = false;
			// Ended is checked before preparing; only running missions show remaining days, in red
			// when 7 or fewer remain.
			if (minfo.isEnd(now)) {
				vh.image.setBackgroundResource(R.drawable.bg_mymissioninfo_end);
				vh.tvRemain.setText(getString(R.string.lb_mission_end));
			} else if (minfo.isPrepare(now)) {
				vh.image.setBackgroundResource(R.drawable.bg_mymissioninfo);
				vh.tvRemain.setText(getString(R.string.index_mission_prep));
			} else {
				vh.image.setBackgroundResource(R.drawable.bg_mymissioninfo);
				int days = minfo.getRemainDays();
				vh.tvRemain.setText(getString(
						R.string.lb_mission_reminder, days));
				urgentRemain = days <= 7;
			}
			vh.tvRemain.setTextColor(Color.parseColor(urgentRemain ? "#FF3B30" : "#8A8A8E"));
			vh.tvRemain.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

			// A local icon resource replaces the coloured circle; otherwise the trophy URL loads
			// into a 14 dp padded icon over a circle tinted with the mission's colour.
			Integer cardIcon = minfo.getCardIconRes();
			if (cardIcon != null) {
				vh.iconBg.setVisibility(View.GONE);
				vh.imgIcon.clearColorFilter();
				vh.imgIcon.setPadding(0, 0, 0, 0);
				vh.imgIcon.setImageResource(cardIcon);
			} else {
				int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
						getResources().getDisplayMetrics());
				vh.iconBg.setVisibility(View.VISIBLE);
				// mutate gives this row its own drawable state, so tinting does not change the
				// circle of other rows sharing the background.
				GradientDrawable bgDraw = (GradientDrawable) vh.iconBg.getBackground().mutate();
				bgDraw.setColor(minfo.getCardIconBgColor());
				vh.imgIcon.clearColorFilter();
				vh.imgIcon.setPadding(pad, pad, pad, pad);
				imageLoader.displayImage(minfo.getTrophy(), vh.imgIcon, options,
						animateFirstListener);
			}

			// The pin badge follows the stored pin, so notifyDataSetChanged after a pin change
			// updates it.
			if (PinnedMissionUtil.isPinned(getActivity(), minfo.getMissionNo())) {
				vh.imgPin.setVisibility(View.VISIBLE);
			} else {
				vh.imgPin.setVisibility(View.GONE);
			}

			return contentView;
		}

		@SuppressWarnings("unused")
		private class ViewHolder {
			public TextView tvName;
			public TextView tvDate;
			public TextView tvteamcode;
			public View image;
			public View cardContent;
			public View iconBg;
			public ImageView imgIcon;
			public ImageView imgPin;
			public TextView tvRemain;
		}
	}

	/**
	 * Opens this user's notification list page in the web view screen.
	 */
	private void toNoti() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url",
                "https://walkii.example/test/func/notification_list.html?uid="+accountinfo.getSerialNo());
		intent.putExtras(bundle);
		intent.setClass(getActivity(), WebViewOnlyActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the full mission list with msid 1.
	 */
	private void toMyMissionListActivity() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("msid", 1);
		intent.putExtras(bundle);
		intent.setClass(getActivity(), MyMissionListActivity.class);

		startActivity(intent);
	}

	private void toHistory() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), HistoryActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the given URL in the in-app web view screen.
	 */
	private void toInBodyWebView(String url) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		intent.setClass(getActivity(), WebViewOnlyActivity.class);
		startActivity(intent);
	}

    @Override
    public void onSensorChanged(SensorEvent arg0) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
	


	@Override
	public void onConnectionSuspended(int i) {

	}
	int totalSteps=0;
	@Override
	public void onConnected(Bundle bundle) {
	}

	/**
	 * With a resolution available it launches it under request code 1, which onActivityResult
	 * handles. Otherwise it falls back to getTodayStepsRecord and continues the same chain as
	 * getStep: Garmin first when the stored garmin flag is 1, else straight to
	 * API_getLastWalkinginfo.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		result.getErrorCode();
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(getActivity(), 1);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
			return;
		}
		getTodayStepsRecord(stepResponse -> {
			final String f_one = String.format("%,d", stepResponse.getSteps());

			// totalSteps and nowTime are set before the chain starts, since both later requests
			// read them.
			totalSteps = stepResponse.getSteps();
			nowTime = GMTTransfer.setGMTdate(0);

			if (main.outputData_int("garmin") == 1) {
				API_getGarminStep();
			} else {
				API_getLastWalkinginfo();
			}

			return null;
		});
	}

	/**
	 * Request code 1 covers both the connection resolution and the Fit permission request from
	 * Dialog_sync; an OK result builds a new client and starts VerifyDataTask.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			mClient = new GoogleApiClient.Builder(getContext())
					.addApi(Fitness.HISTORY_API)
					.addApi(Fitness.CONFIG_API)
					.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
					.addScope(Fitness.SCOPE_ACTIVITY_READ)
					.addScope(Fitness.SCOPE_LOCATION_READ)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.useDefaultAccount()
					.build();
			mClient.connect();
			// VerifyDataTask's history read waits up to one minute for a result on its background
			// thread.
			new VerifyDataTask().execute();
			if (!mClient.isConnecting() && !mClient.isConnected()) {
				mClient.connect();
			}
		}
	}

	private void dumpDataSet(DataSet dataSet) {
		for (DataPoint dp : dataSet.getDataPoints()) {
			for (Field field : dp.getDataType().getFields()) {
			}
		}
	}

	/**
	 * One full-width column whose height is the sum of all measured cards: cards of 300, 280 and
	 * 300 px make the grid 880 px. The column width is the screen width minus 8 dp.
	 */
	private void setGridView(Mission_Adapter adapter, int count){
		int columns = 1;

		int cellWidth = (getResources().getDisplayMetrics().widthPixels - homeDp(8));
		int maxHeight = measureTotalCardHeight(adapter, cellWidth);

        android.view.ViewGroup.LayoutParams params = gridview.getLayoutParams();
		params.height = maxHeight;
        gridview.setLayoutParams(params);
        gridview.setNumColumns(columns);
        gridview.setColumnWidth(cellWidth);
		gridview.setVerticalSpacing(0);

		gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridview.setAdapter(adapter);
	}

	/**
	 * Each card is inflated fresh and measured at the exact column width with unbounded height; a
	 * card that throws counts as 100 dp.
	 */
	private int measureTotalCardHeight(Mission_Adapter adapter, int columnWidth) {
		int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(columnWidth,
				android.view.View.MeasureSpec.EXACTLY);
		int heightSpec = android.view.View.MeasureSpec.makeMeasureSpec(0,
				android.view.View.MeasureSpec.UNSPECIFIED);
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			int cardHeight;
			try {
				android.view.View cell = adapter.getView(i, null, gridview);
				cell.measure(widthSpec, heightSpec);
				cardHeight = cell.getMeasuredHeight();
			} catch (Exception e) {
				cardHeight = homeDp(100);
			}
			total += cardHeight;
		}
		return total;
	}

	private int measureMaxCardHeight(Mission_Adapter adapter, int columnWidth) {
		int widthSpec = android.view.View.MeasureSpec.makeMeasureSpec(columnWidth,
				android.view.View.MeasureSpec.EXACTLY);
		int heightSpec = android.view.View.MeasureSpec.makeMeasureSpec(0,
				android.view.View.MeasureSpec.UNSPECIFIED);
		int maxHeight = 0;
		android.view.View cell = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			try {
				cell = adapter.getView(i, cell, gridview);
				cell.measure(widthSpec, heightSpec);
				if (cell.getMeasuredHeight() > maxHeight) {
					maxHeight = cell.getMeasuredHeight();
				}
			} catch (Exception e) {
				// Keep measuring other items.
			}
		}
		return Math.max(maxHeight,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
						getResources().getDisplayMetrics()));
	}

	/**
	 * 24 hourly buckets for today, indexed by hour of day, created by initpreHourSetting and
	 * incremented by setpreHourStep.
	 */
	ArrayList<dtgWalk> dataByHour = new ArrayList<>();
	GradientDrawable bgSetting = new GradientDrawable();
	/**
	 * Step ceiling at or above which missions are not auto-synced; VerifyDataTask replaces it with
	 * the stored maxstep value when one exists.
	 */
	float maxstep=100000;
	private Sensor accelerometer;
	private SensorManager sensorManager;
	/**
	 * Adds a data point's steps to the bucket of its local start hour: a point starting at 14:37
	 * with 120 steps adds 120 to index 14. A missing bucket raises an index error, which is
	 * printed and the steps dropped.
	 */
	private void setpreHourStep(Date date, int step) { // step to preHour list
		try
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int hh = calendar.get(Calendar.HOUR_OF_DAY);
			dtgWalk obj = new dtgWalk();
			obj = dataByHour.get(hh);
			obj.setSteps(obj.getSteps() + step);
			dataByHour.set(hh, obj);
		}catch (Exception e)
		{
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Appends 24 zero buckets, hours 0 to 23, keyed by account serial, hour and the given date.
	 */
	private void initpreHourSetting(String yyyyMMdd) {
		for (int i = 0; i < 24; i++) {
			dtgWalkId id = new dtgWalkId();
			dtgWalk obj = new dtgWalk();
			id.setAccountSerialNo(accountinfo.getSerialNo());
			id.setdataHour(i);
			id.setdataDate(yyyyMMdd);
			obj.setId(id);
			obj.setSteps(0);
			obj.setCalories(0f);
			obj.setDistance(0f);
			dataByHour.add(obj);
		}

	}
	private void updateStepCountUI() {
		new StepDataUtil(getActivity()).getDailySteps();
	}
	/**
	 * Each resume registers the sensor listener, clears the Garmin total, starts a fresh step
	 * read, reloads target, vendor and notification state, restores the home status bar and
	 * greeting, and reschedules the minute clock.
	 */
	@Override
	public void onResume() {
		super.onResume();
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

		new GMTTransfer().confirmGMTCurrentDate(getActivity(), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle_data = msg.getData();
				boolean isShiftHours = bundle_data.getBoolean("isShiftHours");
				long diffInHours = bundle_data.getLong("diffInHours");
			}
		});

		// Cleared so a Garmin total from an earlier round cannot win the max in
		// API_getLastWalkinginfo unless API_getGarminStep fetches it again.
		Garminstep = 0;
		getStep();
		// A missing stored vendor string yields null and the placeholder card.
		Vendor vendor = gson.fromJson(main.outputData_String("vendor"), Vendor.class);
		// A stored target of 0 counts as unset and keeps the current value.
		if (main.outputData_int("d_target") != 0) {
			dailyTarget = main.outputData_int("d_target");
		}
		if (vendor != null) {
			API_getVendor(vendor);
			bindVendorCard(vendor);
		} else {
			bindVendorCard(null);
		}
		// A stored notification count of 0 hides the dot; any other value shows it.
		int noti = main.outputData_int("notification");
		if (noti == 0)
			setHomeNotiDot(false);
		else
			setHomeNotiDot(true);

		applyHomeStatusBar(true);
		setUserPic();
		updateHomeGreetingAndDate();
		updateTrialBadge();
		if (homeProgressRing != null) {
			homeProgressRing.setTarget(dailyTarget);
		}
		// Removes any pending tick first, so repeated resumes keep a single scheduled clock.
		handler.removeCallbacks(homeClockTick);
		handler.postDelayed(homeClockTick, 60000 - (System.currentTimeMillis() % 60000));
	}

	/**
	 * Picks the step source. With Google Fit enabled and read access granted it rebuilds the Fit
	 * client and runs VerifyDataTask; on Android 10 and later this waits for the activity
	 * recognition grant and otherwise requests it and stops. Without Fit access, or with Fit
	 * disabled, it uses getTodayStepsRecord and moves on to the Garmin or walking-record request.
	 */
	private void getStep() {
		if (ParamaterHandler.getGoogleStatus(getActivity())) {
			FitnessOptions fitnessOptions = FitnessOptions.builder()
					.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
					.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
					.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
					.build();

			boolean oAuthPermissionsApproved = true;

			if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getActivity()), fitnessOptions)) {
				oAuthPermissionsApproved = false;
			}


			if (oAuthPermissionsApproved) {
				if (mClient != null) {
					// Drops the previous connection before a new client replaces the field.
					mClient.disconnect();
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
					try {
						if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 2);
						} else {
							mClient = new GoogleApiClient.Builder(getContext())
									.addApi(Fitness.HISTORY_API)
									.addApi(Fitness.CONFIG_API)
									.addScope(Fitness.SCOPE_ACTIVITY_READ)
									.addScope(Fitness.SCOPE_LOCATION_READ)
									.addConnectionCallbacks(this)
									.addOnConnectionFailedListener(this)
									.useDefaultAccount()
									.build();
							mClient.connect();
							new VerifyDataTask().execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					mClient = new GoogleApiClient.Builder(getContext())
							.addApi(Fitness.HISTORY_API)
							.addApi(Fitness.CONFIG_API)
							.addScope(Fitness.SCOPE_ACTIVITY_READ)
							.addScope(Fitness.SCOPE_LOCATION_READ)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.useDefaultAccount()
							.build();
					mClient.connect();
					new VerifyDataTask().execute();
				}
			} else {

				// Requests the permission, but the getTodayStepsRecord path below runs whatever
				// the answer.
				if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 2);
				}
				getTodayStepsRecord(stepResponse -> {
					final String f_one = String.format("%,d", stepResponse.getSteps());

					totalSteps = stepResponse.getSteps();
					nowTime = GMTTransfer.setGMTdate(0);

					// A stored garmin flag of 1 routes through API_getGarminStep, which itself
					// ends in API_getLastWalkinginfo.
					if (main.outputData_int("garmin") == 1) {
						API_getGarminStep();
					} else {
						API_getLastWalkinginfo();
					}

					return null;
				});
			}
		} else {
			getTodayStepsRecord(stepResponse -> {
				final String f_one = String.format("%,d", stepResponse.getSteps());

				totalSteps = stepResponse.getSteps();
				nowTime = GMTTransfer.setGMTdate(0);

				if (main.outputData_int("garmin") == 1) {
					API_getGarminStep();
				} else {
					API_getLastWalkinginfo();
				}

				return null;
			});
		}

	}

	/**
	 * Fetches the latest Garmin record on a worker thread; its duration becomes Garminstep only
	 * when the record is dated today, and API_getLastWalkinginfo follows whether a record was
	 * found or not. A request or parse failure only prints, and no upload follows.
	 */
	private void API_getGarminStep() {

		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("accountSerialNo", accountinfo.getSerialNo());

				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String api_action = gson.toJson(hashMap);

				try {
					String api = "/garminConnect/getGarminConnectStepsByAccountSerialNo.do";
					String val = HttpUtile.getHtmlByPost(api, api_action);
					JSONObject aObjs = new JSONObject(val);
					String result = aObjs.getString("garminConnect");
					if (result.equalsIgnoreCase("null")) {

						API_getLastWalkinginfo();

					} else {
						Garminstep = 0;
						GarminConnect garminConnect = gson.fromJson(result, GarminConnect.class);
						Calendar aCalendar = Calendar.getInstance();
						GMTTransfer gmt = new GMTTransfer();
						// This same-day check uses the device's current calendar, not nowTime.
						boolean issame = gmt.isSameDay(aCalendar,
								gmt.showDateFromGMT(garminConnect.getId().getTimes()));
						if (issame) {
							Garminstep = garminConnect.getDuration();
						} else {
							Garminstep = 0;
						}

						API_getLastWalkinginfo();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

    private Handler mHandler_missionNew = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle_data = msg.getData();

            String result = bundle_data.getString("response");
            if (result.equalsIgnoreCase("null")) {
            } else {
                try {
                    Gson gson = new GsonBuilder().setDateFormat(
                            "yyyy-MM-dd HH:mm:ss").create();
                    TypeToken<List<Mission>> t = new TypeToken<List<Mission>>() {
                    };

                    List<Mission> missionNewList = gson.fromJson(result,
                            t.getType());
                    for (Mission mission : missionNewList) {
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

            }
        }
    };

	/**
	 * Brings today's totals to one mission on a worker thread. With no previous detail, or one
	 * finished on a different day than nowTime, it uploads a fresh sequence-0 detail with source
	 * 0. For a same-day detail of a non-daily mission it sends today's totals plus deltas: 6000
	 * steps against a detail of 4500 give a duration delta of 1500.
	 */
	private void API_GetLastMissionInfoDetail(
            final MyMissionInfo singleMission) {
        final String api = getText(R.string.api_getLastMyMissionInfoDetail)
                .toString();
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
				GMTTransfer gmt = new GMTTransfer();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("missionNo", singleMission.getMissionNo());
                hashMap.put("accountSerialNo", accountinfo.getSerialNo());

                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String api_action = gson.toJson(hashMap);

                try {

                    String val = HttpUtile.getHtmlByPost(api, api_action);

                    JSONObject aObjs = new JSONObject(val);
                    String result = aObjs.getString("missionInfoDetail");
                    if (result.equalsIgnoreCase("null")) {
                        MissionInfoDetail missionInfoDetailData = new MissionInfoDetail();

                        MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
                        missionInfoDetailId.setAccountSerialNo(accountinfo
                                .getSerialNo());
                        missionInfoDetailId.setMissionNo(singleMission.getMissionNo());
                        missionInfoDetailId.setSequenceNo(0);
                        missionInfoDetailData.setCalories((float) main.getWalkinginfo().getCalories());
                        missionInfoDetailData.setDistance((float) main.getWalkinginfo().getDistance());
                        missionInfoDetailData.setDuration(main.getWalkinginfo().getDuration());
                        missionInfoDetailData.setFinishTime(nowTime);
                        missionInfoDetailData.setId(missionInfoDetailId);
                        missionInfoDetailData.setSource(0);

                        MissioninfoDetailDataService.syncMissionInfoDetail(
                                getActivity(),
                                missionInfoDetailData, 0, 0, 0, false, main.getToken());
                    } else {
						MissionInfoDetail missionInfoDetailData = gson.fromJson(result, MissionInfoDetail.class);

						Calendar aCalendar_today = Calendar.getInstance();

						boolean issame_2 = gmt.isSameDay(gmt.showDateFromGMT(nowTime), gmt.showDateFromGMT(missionInfoDetailData.getFinishTime()));

						if (!issame_2){
							MissionInfoDetail missionInfoDetailData_1 = new MissionInfoDetail();
							MissionInfoDetailId missionInfoDetailId = new MissionInfoDetailId();
							missionInfoDetailId.setAccountSerialNo(accountinfo.getSerialNo());
							missionInfoDetailId.setMissionNo(singleMission.getMissionNo());
							missionInfoDetailId.setSequenceNo(0);
							missionInfoDetailData_1.setCalories((float) main.getWalkinginfo().getCalories());
							missionInfoDetailData_1.setDistance((float) main.getWalkinginfo().getDistance());
							missionInfoDetailData_1.setDuration(main.getWalkinginfo().getDuration());
							missionInfoDetailData_1.setFinishTime(nowTime);
							missionInfoDetailData_1.setId(missionInfoDetailId);
							missionInfoDetailData_1.setSource(0);

							MissioninfoDetailDataService.syncMissionInfoDetail(
									getActivity(),
									missionInfoDetailData_1, 0, 0, 0, false, main.getToken());
						} else{
							// The second check compares the finish date with the device's local
							// today instead of nowTime; deltas are sent only when both agree and
							// the mission is not a daily type.
							boolean issame = gmt.isSameDay(aCalendar_today, gmt.showDateFromGMT(missionInfoDetailData.getFinishTime()));
							if (issame && !singleMission.isDailytype()) {

								// Deltas are today's totals minus the last uploaded values,
								// truncated to int when passed on.
								float dist = main.getWalkinginfo().getDistance() - missionInfoDetailData.getDistance();
								float cal = main.getWalkinginfo().getCalories() - missionInfoDetailData.getCalories();
								float duration = main.getWalkinginfo().getDuration() - missionInfoDetailData.getDuration();
								missionInfoDetailData.setCalories((float) main.getWalkinginfo().getCalories());
								missionInfoDetailData.setDistance((float) main.getWalkinginfo().getDistance());
								missionInfoDetailData.setDuration(main.getWalkinginfo().getDuration());
								missionInfoDetailData.setFinishTime(nowTime);

								MissioninfoDetailDataService.syncMissionInfoDetail(getActivity(), missionInfoDetailData, (int) dist, (int) cal, (int) duration, true, main.getToken());

							}
						}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

	/**
	 * Offers to open a newly assigned mission; the go button opens it with position 0 and the next
	 * button just closes.
	 */
	private void Dialog_gotomission(final MyMissionInfo myMissionInfoData) {
		final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_select_tool2);
		Button btn1 = (Button) dialog.findViewById(R.id.button1);
		Button btn2 = (Button) dialog.findViewById(R.id.button2);
		TextView tittle = (TextView) dialog.findViewById(R.id.title);
		TextView msg = (TextView) dialog.findViewById(R.id.msg);
		msg.setText(R.string.label_new_mission);

		btn1.setText(R.string.btn_go_to);
		btn2.setText(R.string.btn_next);
		tittle.setText(myMissionInfoData.getMissionName());

		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String aString = gson.toJson(myMissionInfoData);
                toMyMissionActivity(aString, 0,myMissionInfoData);
				dialog.cancel();
			}
		});
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Shows the Fit setup dialog with only the buttons needed. button2 requests Fit read access
	 * (answered in onActivityResult under code 1), button1 opens the store page for the Fit
	 * package and leaves the dialog open, and button3 dismisses it.
	 */
	private void Dialog_sync(boolean oAuthPermissionsApproved, boolean isGoogleFitInstalled) {
        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_sync);
        Button btn1 = (Button) dialog.findViewById(R.id.button2);
        Button btn2 = (Button) dialog.findViewById(R.id.button1);
        Button btnCancel = (Button) dialog.findViewById(R.id.button3);

		btn1.setVisibility(View.GONE);
		btn2.setVisibility(View.GONE);
		if(!oAuthPermissionsApproved) {
			btn1.setVisibility(View.VISIBLE);
			btn1.setOnClickListener(new OnClickListener()

			{
				@Override
				public void onClick(View arg0) {
					FitnessOptions fitnessOptions = FitnessOptions.builder()
							.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
							.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
							.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
							.build();

					final int REQUEST_OAUTH_REQUEST_CODE = 1;
					GoogleSignIn.requestPermissions(
							getActivity(),
							REQUEST_OAUTH_REQUEST_CODE,
							GoogleSignIn.getLastSignedInAccount(getContext()),
							fitnessOptions);
					dialog.cancel();
				}
			});
		}

		if(!isGoogleFitInstalled) {
			btn2.setVisibility(View.VISIBLE);

			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.google.android.apps.fitness"));
					startActivity(intent);

				}
			});
		}

        btnCancel.setText(R.string.nogooglefit);

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

	/**
	 * Refreshes the vendor on a worker thread. On the UI thread it updates the member count,
	 * finishes a running pull-to-refresh and toggles the InBody row. A changed web URL opens the
	 * vendor page through mHandler_vendor; a changed note is read as a mission number and, if that
	 * mission is listed at stage 0, prompts Dialog_gotomission. Either change stores the new
	 * vendor JSON.
	 */
	private void API_getVendor(final Vendor vendor) {
        final String api = getText(R.string.api_getVendor).toString();
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("vendorNo", vendor.getVendorNo());

                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String api_action = gson.toJson(hashMap);
                try {

                    String val = HttpUtile.getHtmlByPost(api, api_action);

                    JSONObject jobj = new JSONObject(val);
                    String vdata = jobj.getString("vendor");
                    if (val != null) {
                        final Vendor retVendor = gson.fromJson(vdata, Vendor.class);
                        final Integer latestMember = retVendor != null ? retVendor.getMember() : null;
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateVendorMembers(latestMember);
                                // The card is rebound with the fresh vendor only during a
                                // pull-to-refresh; a fetch started by onResume only updates the
                                // member count.
                                if (homeSwipeRefresh != null && homeSwipeRefresh.isRefreshing()) {
                                    if (retVendor != null) {
                                        bindVendorCard(retVendor);
                                    }
                                    homeSwipeRefresh.setRefreshing(false);
                                }
                                // The InBody row follows the fresh vendor type only while a vendor
                                // is bound and that type is known.
                                if (homeInBodySection != null && homeHasVendor && retVendor != null
                                        && retVendor.getType() != null) {
                                    homeInBodySection.setVisibility(
                                            shouldShowInBody(retVendor) ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                        // Compared case-insensitively; a different URL shows the vendor page and
                        // replaces the stored vendor.
                        if (!retVendor.getWebUrl().equalsIgnoreCase(
                                vendor.getWebUrl())) {
                            Message message = new Message();
                            data.putString("response", retVendor.getWebUrl());
                            message.setData(data);
                            mHandler_vendor.sendMessage(message);

                            String aString = gson.toJson(retVendor);
                            main.inputData_String("vendor", aString);
                        }

                        if (!retVendor.getNote().equalsIgnoreCase(
                                vendor.getNote())) {
                            // A note that is not a number throws NumberFormatException, caught
                            // below, so the prompt and the vendor store in this branch are
                            // skipped.
                            final int mission_no = Integer.parseInt(retVendor.getNote());
                            // 將 UI 操作包在 runOnUiThread 中

                                main.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // UI 操作
                                        if (MyMissionlist == null) return;
                                        MyMissionInfo newmission = null;
                                        for (MyMissionInfo singleMission : MyMissionlist) {
                                            if (singleMission != null && singleMission.getMissionNo() == mission_no) {
                                                newmission = singleMission;
                                                break;
                                            }
                                        }
                                        // Only a mission still at stage 0 prompts the dialog.
                                        if (newmission != null) {
                                            if (newmission.getStage() == 0)
                                                Dialog_gotomission(newmission);
                                        }
                                    }
                                });

                            String aString = gson.toJson(retVendor);
                            main.inputData_String("vendor", aString);
                        }

                    } else {
                        data.putString("response", "null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }).start();
    }

    /**
     * Receives the changed vendor URL and shows it full screen.
     */
    private Handler mHandler_vendor = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle_data = msg.getData();

            String result = bundle_data.getString("response");

            try {
                Dialog_showVendorinfo(result);

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };

    /**
     * Full-screen web dialog with JavaScript and DOM storage on, caching off and history, form
     * data and cache cleared before loading. The second setWebViewClient replaces the first, so
     * MyWebViewClient handles navigation; the bar hides at 100 percent.
     */
    private void Dialog_showVendorinfo(final String url) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.webview2);
        WebView webView = (WebView) dialog.findViewById(R.id.webview);
        final ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.myProgressBar);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocus();
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setUseWideViewPort(true);
        webView.setBackgroundColor(Color.rgb(245, 245, 245));
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient(){
            // 设置显示加载的进度
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(url);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();

            }
        });

        dialog.show();
    }


    /**
     * Loads each requested URL in this same web view and reports it handled. URLs containing a
     * specific app package string are also parsed as intent URIs, stripped of component and
     * selector, marked browsable and started.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            if (url.contains("jp.naver.line.android")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                }
            }
            return true;
        }
    }

    /**
     * Posts an empty body and forwards the dataList text to mHandler_missionNew.
     */
    private void getPublicMission() {
        final String api = getText(R.string.getPublicMissionList).toString();
        new Thread(new Runnable() {
            public void run() {
                Bundle data = new Bundle();
                try {

                    String val = HttpUtile.getHtmlByPost(api, "");


                    JSONObject jobj = new JSONObject(val);
                    String dataList = jobj.getString("dataList");

                    if (val != null) {

                        data.putString("response", dataList);
                        Message message = new Message();
                        message.setData(data);
                        mHandler_missionNew.sendMessage(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Requests code mapping category 4. When the first entry's description2 is "1", its
     * description1 becomes the image URL of the public mission button; an empty list throws and is
     * only printed.
     */
    private void API_getInitialParameter() {
        final String api = getText(R.string.api_getCodeMappingData)
                .toString();
        new Thread(new Runnable() {
            public void run() {

                Bundle data = new Bundle();
                List<Integer> categoryList = new ArrayList<>();
                categoryList.add(4);


                HashMap<String, Object> map = new HashMap<>();
                map.put("categoryList", categoryList);


                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                String api_action = gson.toJson(map);
                try {

                    String val = HttpUtile.getHtmlByPost(api, api_action);
                    JSONObject jobj = new JSONObject(val);
                    String datalist = jobj.getString("dataList");

                    final List<CodeMapping> retList = gson.fromJson(datalist, new TypeToken<List<CodeMapping>>() {}.getType());

                    // Compared case-insensitively with "1"; any other value keeps the public
                    // mission button hidden.
                    if (retList.get(0).getDescription2().equalsIgnoreCase("1")) {
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPublucMissionButton(retList.get(0).getDescription1());
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();


                }

            }
        }).start();
    }
    private ImageView mg_public;
    /**
     * Replaces the rule button with the public mission button and downloads its image.
     */
    private void setPublucMissionButton(String url) {
        btnIntr.setVisibility(View.GONE);
        btn_public.setVisibility(View.VISIBLE);
		mg_public.setVisibility(View.VISIBLE);
		try {
			new DownloadImageTask1(mg_public)
					.execute(url);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		btn_public.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				toNewPublicMissionList();
			}
		});
	}


	private void toNewPublicMissionList() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewPublicMissionListActivity.class);

        startActivity(intent);
    }

	private void addDots(int count) {
		dotsLayout.setVisibility(View.VISIBLE);
		dotsLayout.removeAllViews();
		for (int i = 0; i < count && i <= MAX_VISIBLE_DOTS; i++) {
			ImageView dot = new ImageView(getActivity());
			dot.setImageResource(R.drawable.inactive_dot);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) dpToPx(4);
			params.setMargins(margin, 0, margin, 0);
			dot.setLayoutParams(params);
			dotsLayout.addView(dot);
		}
		updateDots(0, count);
	}

	private void updateDots(int currentPage, int total) {
		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			ImageView dot = (ImageView) dotsLayout.getChildAt(i);
			dot.setImageResource(i == currentPage ? R.drawable.active_dot : R.drawable.inactive_dot);
		}
	}

	private float calculateOffset(int currentPage, int total) {
		int shift;
		if (currentPage <= 4) {
			shift = 0;
		} else if (currentPage >= total - 4) {
			shift = total - MAX_VISIBLE_DOTS;
		} else {
			shift = currentPage - 4;
		}
		return -shift * dpToPx(16);
	}

	private void animateDotsShift(float offset) {
		dotsLayout.animate().translationX(offset).setDuration(250).start();
	}

	private float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	private int calculateCurrentPage(int scrollX, int pageWidth, int pageCount) {
		return Math.min(pageCount - 1, Math.max(0, scrollX / pageWidth));
	}

	/**
	 * Downloads an image on a background thread and, on the UI thread, passes it through
	 * BitmapCircle.toRoundCorner with 30 before display; a failed download returns null and leaves
	 * the current image. Used for the public mission image and the vendor logo.
	 */
	private class DownloadImageTask1 extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask1(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try (java.io.InputStream in = new URL(urldisplay).openStream()) {
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
            BitmapCircle bitmapCircle = new BitmapCircle();
            if(result != null) {
                try {
                    result = bitmapCircle.toRoundCorner(result, 30);
                    bmImage.setImageBitmap(result);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon = null;
			try (java.io.InputStream in = new URL(urldisplay).openStream()) {
				mIcon = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mIcon;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}
    /**
     * Reads today's step data from Google Fit and then syncs the walking info.
     **/
    private class VerifyDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Reads today's Fit history from local 00:00:00 to 23:59:59, waiting up to one minute, and
         * keeps only the step data set.
         */
        protected Void doInBackground(Void... params) {

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            long startTime = cal.getTimeInMillis();

            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            long endTime = cal.getTimeInMillis();

            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_STEP_COUNT_DELTA)
                    .read(DataType.TYPE_DISTANCE_DELTA)
                    .read(DataType.TYPE_CALORIES_EXPENDED)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
            com.google.android.gms.fitness.data.DataSet dataSet = Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES)
                    .getDataSet(DataType.TYPE_STEP_COUNT_DELTA);


            // Totals, hourly buckets and detail entries are cleared before summing, so a second
            // run does not add onto the first.
            totalSteps = 0;
            for (dtgWalk bucket : dataByHour) {
                bucket.setSteps(0);
            }
            stepdetail_array = new ArrayList<stepdetail>();

            java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (DataPoint dp : dataSet.getDataPoints()) {
                for (com.google.android.gms.fitness.data.Field field : dp.getDataType().getFields()) {


                    int step = dp.getValue(field).asInt();
                    Date dd = new Date();

                    // Points whose stream name contains user_input are skipped.
                    if (!dp.getOriginalDataSource().getStreamName().contains("user_input")) {
                        Date date_1 = new Date();
                        date_1.setTime(dp.getStartTime(TimeUnit.MILLISECONDS));

                        // Points without an app package count. Packages listed by
                        // ParaData.isBugList are not counted and set groupno to 888; one specific
                        // sync app counts and sets 10; any other app counts and sets 6 unless
                        // groupno is already 888. groupno is not cleared at the start of a run.
                        if (dp.getOriginalDataSource().getAppPackageName() == null) {
                            totalSteps +=
                                    step;
                            dd.setTime(dp.getStartTime(TimeUnit.MILLISECONDS));
                            setpreHourStep(date_1, step);
                            stepdetail obj = new stepdetail();
                            obj.setId(accountinfo.getSerialNo());
                            obj.setSteps(step);
                            obj.setDate(dateFormat.format(date_1));
                            stepdetail_array.add(obj);
                        } else {
							if(ParaData.isBugList(dp.getOriginalDataSource().getAppPackageName()))
							{
								groupno = 888;
								source = dp.getOriginalDataSource().getAppPackageName();
							}else {
								if (dp.getOriginalDataSource().getAppPackageName().equalsIgnoreCase("nl.appyhapps.healthsync")) {
									totalSteps += step;
									groupno = 10;
									source = dp.getOriginalDataSource().getAppPackageName();
									setpreHourStep(date_1, step);
									stepdetail obj = new stepdetail();
									obj.setId(accountinfo.getSerialNo());
									obj.setSteps(step);
									obj.setDate(dateFormat.format(date_1));
									stepdetail_array.add(obj);

								} else {
									totalSteps +=
											step;
									if(groupno != 888)
									{
										groupno = 6;
										source = dp.getOriginalDataSource().getAppPackageName();
									}

									setpreHourStep(date_1, step);
									stepdetail obj = new stepdetail();
									obj.setId(accountinfo.getSerialNo());
									obj.setSteps(step);
									obj.setDate(dateFormat.format(date_1));
									stepdetail_array.add(obj);
								}
							}
                        }
                    }

                }
            }


            // Replaces the auto-sync ceiling with the stored maxstep value.
            if (main.outputData_String("maxstep") != null) {
                maxstep = Integer.parseInt(main.outputData_String(
                        "maxstep"));
            }



            // Publishes the 24 buckets as {"dtgWalkList": [...]} under perhourstep.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("dtgWalkList", dataByHour);

            String jdata = gson.toJson(hashMap);
            main.inputData_String("perhourstep", jdata);

            // nowTime is refreshed right before chaining into the Garmin or walking-record
            // request, as in getStep.
            nowTime = gmt_tool.setGMTdate(0);
            if (main.outputData_int("garmin") == 1) {
                API_getGarminStep();
            } else {
                API_getLastWalkinginfo();
            }


            return null;
        }

    }
	/**
	 * Shared Gson with the server date format, used by the uploads, the vendor and target code and
	 * VerifyDataTask.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/**
	 * Sets the greeting for the current hour on each call; the emoji changes only when the hour
	 * differs from homeGreetingHour, with the pop-in intro on the first change after a resume. The
	 * sub line shows today's date from the localized yMMMMdEEEE skeleton, with spaces removed for
	 * Chinese and Japanese.
	 */
	private void updateHomeGreetingAndDate() {
		if (tvHomeGreeting != null) {
			int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
			tvHomeGreeting.setText(getHomeGreetingRes(hour));
			if (tvHomeGreetingEmoji != null && hour != homeGreetingHour) {
				String[] homeGreetingEmojis = getResources().getStringArray(R.array.home_greeting_emoji);
				// An emoji array shorter than 24 entries leaves the later hours blank.
				tvHomeGreetingEmoji.setText(hour < homeGreetingEmojis.length ? homeGreetingEmojis[hour] : "");
				startHomeEmojiAnimation(hour, homeGreetingHour < 0);
				homeGreetingHour = hour;
			}
		}
		if (tvHomeGreetingSub != null) {
			Locale locale = Locale.getDefault();
			java.util.Date now = new java.util.Date();
			String language = locale.getLanguage();
			String date;
			String time;
			if ("zh".equals(language) || "ja".equals(language)) {
				date = DateFormat.getInstanceForSkeleton("yMMMMdEEEE", locale).format(now)
						.replace(" ", "");
				try {
					// 使用內建 API 產生本地化時段；支援位於時間前的 a / B，例如 zh-TW: 上午10:00、下午03:25。
					time = DateFormat.getInstanceForSkeleton("Bhmm", locale).format(now);
				} catch (Exception e) {
					time = DateFormat.getInstanceForSkeleton("ahmm", locale).format(now);
				}
				// 依循 CLDR 將前方時段與時間以半形空格分隔。
				time = time.replaceFirst("^(\\D+?)(\\d)", "$1 $2");
			} else {
				// 使用 skeleton，確保日期各欄位順序符合本地化要求。
				date = DateFormat.getInstanceForSkeleton("yMMMMdEEEE", locale).format(now);
				time = DateFormat.getInstanceForSkeleton("jmm", locale).format(now);
			}
			tvHomeGreetingSub.setText(getString(R.string.home_today_is_date, date));
		}
	}

	/**
	 * Stops the clock and sensor, resets the emoji and step display state so the next resume
	 * replays the intro and counts from 0, and restores the app's status bar colour.
	 */
	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(homeClockTick);
		sensorManager.unregisterListener(this);
		stopHomeEmojiAnimation();
		homeGreetingHour = -1;
		if (homeStepAnimator != null && homeStepAnimator.isRunning()) {
			// end() jumps the animator to its final value before homeStepShown is reset.
			homeStepAnimator.end();
		}
		homeStepShown = -1;
		applyHomeStatusBar(false);
	}

	/**
	 * Plays an endless emoji animation chosen by hour, optionally after a pop-in. It returns
	 * without animating when system animations are off, and posts the work so the view is laid out
	 * before the pivots use its size.
	 */
	private void startHomeEmojiAnimation(final int hour, final boolean playIntro) {
		final TextView emojiView = tvHomeGreetingEmoji;
		if (emojiView == null) return;
		stopHomeEmojiAnimation();
		if (!android.animation.ValueAnimator.areAnimatorsEnabled()) return;
		final float density = getResources().getDisplayMetrics().density;
		emojiView.post(new Runnable() {
			@Override
			public void run() {
				emojiView.setPivotX(emojiView.getWidth() / 2f);
				emojiView.setPivotY(emojiView.getHeight() / 2f);
				int type = EMOJI_ANIM_BY_HOUR[Math.max(0, Math.min(23, hour))];
				android.animation.ObjectAnimator loopAnimator;
				switch (type) {
					case EMOJI_ANIM_FLOAT:
						loopAnimator = android.animation.ObjectAnimator.ofFloat(
								emojiView, "translationY", 0f, -3f * density);
						loopAnimator.setDuration(1400);
						break;
					case EMOJI_ANIM_TWINKLE:
						loopAnimator = android.animation.ObjectAnimator.ofPropertyValuesHolder(
								emojiView,
								android.animation.PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.4f),
								android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.85f),
								android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.85f));
						loopAnimator.setDuration(900);
						break;
					case EMOJI_ANIM_DRIFT:
						loopAnimator = android.animation.ObjectAnimator.ofFloat(
								emojiView, "translationX", -3f * density, 3f * density);
						loopAnimator.setDuration(1800);
						break;
					case EMOJI_ANIM_BOUNCE:
						loopAnimator = android.animation.ObjectAnimator.ofFloat(
								emojiView, "translationY", 0f, -4f * density);
						loopAnimator.setDuration(450);
						loopAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
						break;
					case EMOJI_ANIM_SPIN:
						loopAnimator = android.animation.ObjectAnimator.ofFloat(
								emojiView, "rotation", 0f, 360f);
						loopAnimator.setDuration(8000);
						loopAnimator.setInterpolator(new android.view.animation.LinearInterpolator());
						break;
					case EMOJI_ANIM_SWAY:
					default:
						// Sway pivots at 90 percent of the height, near the bottom edge, for a
						// pendulum motion.
						emojiView.setPivotY(emojiView.getHeight() * 0.9f);
						loopAnimator = android.animation.ObjectAnimator.ofFloat(
								emojiView, "rotation", -10f, 10f);
						loopAnimator.setDuration(1300);
						break;
				}
				// Endless loop; each style except spin reverses every cycle, bounce keeps its
				// decelerate curve and the others ease in and out. Spin restarts with a linear
				// curve for a steady 8 s turn.
				loopAnimator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
				if (type != EMOJI_ANIM_SPIN) {
					loopAnimator.setRepeatMode(android.animation.ValueAnimator.REVERSE);
					if (type != EMOJI_ANIM_BOUNCE) {
						loopAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
					}
				}
				homeEmojiAnimator = new android.animation.AnimatorSet();
				// The intro scales the emoji from 0 to 1 in 500 ms with an overshoot of 2.5, then
				// hands over to the loop.
				if (playIntro) {
					emojiView.setScaleX(0f);
					emojiView.setScaleY(0f);
					android.animation.ObjectAnimator pop = android.animation.ObjectAnimator
							.ofPropertyValuesHolder(
									emojiView,
									android.animation.PropertyValuesHolder.ofFloat(
											View.SCALE_X, 0f, 1f),
									android.animation.PropertyValuesHolder.ofFloat(
											View.SCALE_Y, 0f, 1f));
					pop.setDuration(500);
					pop.setInterpolator(new android.view.animation.OvershootInterpolator(2.5f));
					homeEmojiAnimator.playSequentially(pop, loopAnimator);
				} else {
					homeEmojiAnimator.play(loopAnimator);
				}
				homeEmojiAnimator.start();
			}
		});
	}

	/**
	 * Cancels the running animation and restores rotation, translation, alpha and scale so the
	 * next style starts from a neutral view.
	 */
	private void stopHomeEmojiAnimation() {
		if (homeEmojiAnimator != null) {
			homeEmojiAnimator.cancel();
			homeEmojiAnimator = null;
		}
		if (tvHomeGreetingEmoji != null) {
			tvHomeGreetingEmoji.setRotation(0f);
			tvHomeGreetingEmoji.setTranslationX(0f);
			tvHomeGreetingEmoji.setTranslationY(0f);
			tvHomeGreetingEmoji.setAlpha(1f);
			tvHomeGreetingEmoji.setScaleX(1f);
			tvHomeGreetingEmoji.setScaleY(1f);
		}
	}

	/** 以動畫將主畫面步數從目前顯示值數到目標值。 */
	private void animateHomeSteps(final int target) {
		// Continues from the value on screen: 3200 to 3500 animates in 600 ms, a first count from
		// 0 takes 1200 ms, and an equal target just sets the text.
		if (tvStep == null) return;
		if (homeStepAnimator != null) {
			homeStepAnimator.cancel();
		}
		int start = homeStepShown >= 0 ? homeStepShown : 0;
		if (start == target) {
			tvStep.setText(String.valueOf(target));
			homeStepShown = target;
			return;
		}
		homeStepAnimator = android.animation.ValueAnimator.ofInt(start, target);
		homeStepAnimator.setDuration(start == 0 ? 1200 : 600);
		homeStepAnimator.setInterpolator(
				new android.view.animation.DecelerateInterpolator(2f));
		homeStepAnimator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(android.animation.ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				homeStepShown = value;
				if (tvStep != null) {
					tvStep.setText(String.valueOf(value));
				}
			}
		});
		homeStepAnimator.start();
	}

	/**
	 * Shows or hides the red dot; does nothing when the fragment has no view.
	 */
	private void setHomeNotiDot(boolean show) {
		if (getView() == null) return;
		View dot = getView().findViewById(R.id.home_noti_dot);
		if (dot != null) {
			dot.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 僅在主畫面持續顯示淺色系統列圖示，離開主畫面後復原為原本主題色。
	 */
	private void applyHomeStatusBar(boolean isHome) {
		// Home uses a fixed light tint with dark icons; leaving restores colorPrimaryDark with
		// light icons. A view tagged wk_status_scrim under the content root, if present, gets the
		// same colour.
		Activity activity = getActivity();
		if (activity == null) return;
		int color = isHome ? 0xFFDFF1EF
				: ContextCompat.getColor(activity, R.color.colorPrimaryDark);
		try {
			View decor = activity.findViewById(android.R.id.content);
			if (decor != null) {
				View scrim = decor.findViewWithTag("wk_status_scrim");
				if (scrim != null) {
					scrim.setBackgroundColor(color);
				}
			}
			activity.getWindow().setStatusBarColor(color);
			androidx.core.view.WindowInsetsControllerCompat controller =
					WindowCompat.getInsetsController(
							activity.getWindow(), activity.getWindow().getDecorView());
			if (controller != null) {
				controller.setAppearanceLightStatusBars(isHome);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Fills the vendor card. Null shows the no-vendor placeholder and hides the InBody row.
	 * Otherwise homeHasVendor is set first, since updateVendorMembers returns early without it; a
	 * missing member count falls back to the cached vendor with the same number, and the InBody
	 * row shows for vendor types 6, 7 and 8.
	 */
	private void bindVendorCard(Vendor vendor) {
		if (homeVendorCard == null) return;
		if (vendor == null) {
			homeHasVendor = false;
			homeVendorCard.setVisibility(View.VISIBLE);
			imgHomeVendorLogo.setBackgroundResource(R.drawable.bg_home_vendor_placeholder);
			imgHomeVendorLogo.setScaleType(ImageView.ScaleType.CENTER);
			imgHomeVendorLogo.setImageResource(R.drawable.ic_home_building);
			tvHomeVendorName.setText(R.string.home_vendor_none_title);
			tvHomeVendorMembers.setText(R.string.home_vendor_none_sub);
			tvHomeVendorMembers.setVisibility(View.VISIBLE);
			homeInBodySection.setVisibility(View.GONE);
			return;
		} else {
			homeHasVendor = true;
			imgHomeVendorLogo.setBackgroundResource(R.drawable.bg_home_vendor_logo);
			imgHomeVendorLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		homeVendorCard.setVisibility(View.VISIBLE);
		tvHomeVendorName.setText(vendor.getName() != null ? vendor.getName() : "");

		Integer memberCount = vendor.getMember();
		if (memberCount == null) {
			try {
				Vendor cached = ParamaterHandler.getVendorInfo(getActivity());
				if (cached != null && cached.getVendorNo() == vendor.getVendorNo()) {
					memberCount = cached.getMember();
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		updateVendorMembers(memberCount);
		try {
			new DownloadImageTask1(imgHomeVendorLogo).execute(vendor.getIconUrl());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		homeInBodySection.setVisibility(shouldShowInBody(vendor) ? View.VISIBLE : View.GONE);
	}

	/**
	 * A pull updates the greeting and, with a stored vendor, rebinds it and refetches; the
	 * API_getVendor UI callback stops the spinner, and a post delayed 8 s stops it if no reply
	 * arrives. Without a vendor it stops at once.
	 */
	private void setupHomePullToRefresh() {
		if (getView() == null) return;
		homeSwipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.home_swipe_refresh);
		if (homeSwipeRefresh == null) return;
		homeSwipeRefresh.setColorSchemeColors(0xFF22C6B8);
		homeSwipeRefresh.setProgressBackgroundColorSchemeColor(0xFFFFFFFF);
		homeSwipeRefresh.setOnRefreshListener(() -> {
			updateHomeGreetingAndDate();
			Vendor cachedVendor = gson.fromJson(main.outputData_String("vendor"), Vendor.class);
			if (cachedVendor != null) {
				bindVendorCard(cachedVendor);
				API_getVendor(cachedVendor);
				handler.postDelayed(() -> {
					if (homeSwipeRefresh != null) {
						homeSwipeRefresh.setRefreshing(false);
					}
				}, 8000);
			} else {
				bindVendorCard(null);
				homeSwipeRefresh.setRefreshing(false);
			}
		});
	}

	private void updateTrialBadge() {
		if (getView() == null) return;
		View badge = getView().findViewById(R.id.btn_home_trial);
		if (badge == null) return;
		boolean isTrial = true;
		try {
			Account account = UserDataHandler.getAccountData(getActivity());
			String identification = account != null ? account.getIdentification() : null;
			isTrial = identification == null || identification.trim().isEmpty()
					|| "null".equalsIgnoreCase(identification.trim())
					|| !identification.contains("@");
			System.out.println("WalkiiTrialDebug identification=" + identification
					+ " isTrial=" + isTrial);
		} catch (Exception e) {
			System.out.println("WalkiiTrialDebug error " + e);
		}
		badge.setVisibility(isTrial ? View.VISIBLE : View.GONE);
		badge.setOnClickListener(v -> dialogTrialAccount());
	}

	private void dialogTrialAccount() {
		final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_trial_account);
		Button btnOk = (Button) dialog.findViewById(R.id.button2);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Accepts whole numbers strictly between 1000 and 70000: 1000 and 70000 fail with a toast,
	 * 1001 passes. A valid value is stored as d_target, written into the account's average
	 * distance field and sent through AccountModel.updateAccountInfo, whose callback saves the
	 * account JSON locally; the ring is then redrawn. Empty input just closes.
	 */
	private void dialogSetDailyTarget() {
		final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_input_dailyta);
		final EditText etInput = (EditText) dialog.findViewById(R.id.input);
		Button btnConfirm = (Button) dialog.findViewById(R.id.button);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
		tvTitle.setText(R.string.cont_settingtarget);

		if (etInput != null && dailyTarget > 0) {
			etInput.setHint(String.valueOf(dailyTarget));
		}

		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String aString = etInput.getText().toString().trim();

				if (aString.length() > 0) {
					boolean validTarget = false;
					int target = -1;
					try {
						target = Integer.parseInt(aString);
						validTarget = true;
					} catch (NumberFormatException e) {
					}

					if (!validTarget || target <= 1000 || target >= 70000) {
						Toast.makeText(getActivity(),
								R.string.label_fail, Toast.LENGTH_SHORT).show();
						dialog.cancel();
						return;
					}

					main.inputData_Int("d_target", target);
					dailyTarget = target;
					Account targetAccount = UserDataHandler.getAccountData(getActivity());
					if (targetAccount != null) {
						targetAccount.setAverageDistance(target);
						Context appContext = getActivity().getApplicationContext();
						new AccountModel().updateAccountInfo(targetAccount, main.getToken(), new SuccessCallback() {
							@Override
							public void onSuccess(boolean isSuccess) {
								UserDataHandler.saveUserData(gson.toJson(targetAccount), appContext);
							}
						});
					}
					if (homeProgressRing != null) {
						int current = LastWalkingInfo != null ? LastWalkingInfo.getDuration() : 0;
						homeProgressRing.setProgress(current * 100 / dailyTarget);
						homeProgressRing.setTarget(dailyTarget);
					}
				}
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * A known count shows formatted in the default locale, 1234 as "1,234" in English. With null
	 * it hides the line only when it is empty or still shows the no-vendor text, so an earlier
	 * count stays visible.
	 */
	private void updateVendorMembers(Integer members) {
		if (tvHomeVendorMembers == null || !homeHasVendor || !isAdded()) return;
		if (members != null) {
			tvHomeVendorMembers.setText(getString(R.string.home_vendor_members,
					String.format(java.util.Locale.getDefault(), "%,d", members)));
			tvHomeVendorMembers.setVisibility(View.VISIBLE);
			return;
		}
		if (getString(R.string.home_vendor_none_sub).contentEquals(tvHomeVendorMembers.getText())
				|| tvHomeVendorMembers.getText().length() <= 0) {
			tvHomeVendorMembers.setVisibility(View.GONE);
		}
	}

	/**
	 * InBody is offered for vendor types 6, 7 and 8; a null vendor or type gives false.
	 */
	private boolean shouldShowInBody(Vendor vendor) {
		if (vendor == null || vendor.getType() == null) return false;
		int type = vendor.getType();
        return type == 6 || type == 7 || type == 8;
    }

	/**
	 * Switches tabs through the platform tabhost id; a missing host is ignored and failures only
	 * print.
	 */
	private void switchHomeTab(int index) {
		try {
			TabHost host = (TabHost) getActivity().findViewById(android.R.id.tabhost);
			if (host != null) {
				host.setCurrentTab(index);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Truncating dp to pixel conversion: 8 dp at density 2.75 gives 22 px.
	 */
	private int homeDp(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Sets equal top and bottom padding and a minimum height of 60 dp plus twice the padding, so
	 * 14 dp gives 88 dp.
	 */
	private void setHomeCardVerticalPadding(View view, int verticalDp) {
		if (view == null) return;
		int v = homeDp(verticalDp);
		view.setPadding(view.getPaddingLeft(), v, view.getPaddingRight(), v);
		view.setMinimumHeight(homeDp(60 + verticalDp * 2));
	}

	/**
	 * The date opens history; the vendor row and its button open tab 1 when a vendor is bound and
	 * the search screen otherwise.
	 */
	private void setupHomeLayout() {
		View root = getView();
		if (root == null) return;

		if (tvHomeDate != null) {
			tvHomeDate.setOnClickListener(v -> toHistory());
		}
		View.OnClickListener inBodyClick = v -> {
			if (homeHasVendor) {
				switchHomeTab(1);
			} else {
				main.toSearch();
			}
		};
		root.findViewById(R.id.home_vendor_row).setOnClickListener(inBodyClick);
		root.findViewById(R.id.btn_home_vendor_go).setOnClickListener(inBodyClick);

		applyBlobEnabled();
		setupHomePullToRefresh();
		updateHomeGreetingAndDate();
	}

	/**
	 * 以 HomeBlobView.isEnabled 切換水波球與進度環的顯示。
	 * false：隱藏水波球、改以進度環顯示並調整數值區位置。
	 */
	private void applyBlobEnabled() {
		// When the ring replaces the blob the step column sits left of it with an 8 dp gap; with
		// neither, it loses vertical centring and gets 3, 22 and 18 dp margins. The cast requires
		// the column's parent to be a RelativeLayout.
		if (homeBlob == null || getView() == null) return;
		if (HomeBlobView.isEnabled) {
			homeBlob.setVisibility(View.VISIBLE);
			if (homeProgressRing != null) {
				homeProgressRing.setVisibility(View.GONE);
			}
		} else {
			homeBlob.setVisibility(View.GONE);
			View numbers = getView().findViewById(R.id.home_step_column);
			RelativeLayout.LayoutParams params =
					(RelativeLayout.LayoutParams) numbers.getLayoutParams();
			if (homeProgressRing != null) {
				homeProgressRing.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.LEFT_OF, R.id.home_progress_ring);
				params.rightMargin = homeDp(8);
				numbers.setLayoutParams(params);
			} else {
				params.removeRule(RelativeLayout.CENTER_VERTICAL);
				params.topMargin = homeDp(3);
				params.rightMargin = homeDp(22);
				params.bottomMargin = homeDp(18);
				numbers.setLayoutParams(params);
			}
		}
	}

	/**
	 * Hours 0 to 22 map to their own string; 23 and any out-of-range value use the last one.
	 */
	private int getHomeGreetingRes(int hour) {
		switch (hour) {
			case 0: return R.string.home_greeting_h00;
			case 1: return R.string.home_greeting_h01;
			case 2: return R.string.home_greeting_h02;
			case 3: return R.string.home_greeting_h03;
			case 4: return R.string.home_greeting_h04;
			case 5: return R.string.home_greeting_h05;
			case 6: return R.string.home_greeting_h06;
			case 7: return R.string.home_greeting_h07;
			case 8: return R.string.home_greeting_h08;
			case 9: return R.string.home_greeting_h09;
			case 10: return R.string.home_greeting_h10;
			case 11: return R.string.home_greeting_h11;
			case 12: return R.string.home_greeting_h12;
			case 13: return R.string.home_greeting_h13;
			case 14: return R.string.home_greeting_h14;
			case 15: return R.string.home_greeting_h15;
			case 16: return R.string.home_greeting_h16;
			case 17: return R.string.home_greeting_h17;
			case 18: return R.string.home_greeting_h18;
			case 19: return R.string.home_greeting_h19;
			case 20: return R.string.home_greeting_h20;
			case 21: return R.string.home_greeting_h21;
			case 22: return R.string.home_greeting_h22;
			default: return R.string.home_greeting_h23;
		}
	}

	/**
	 * Below Android 10 activity recognition needs no runtime grant, so tracking starts directly.
	 * The fragment's own requestPermissions routes the answer to onRequestPermissionsResult here.
	 */
	private void checkPermission() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
				&& ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(PERMISSIONS, REQUEST_CODE);
		} else {
			onPermissionGranted();
		}
	}

    /**
     * Starts daily step tracking once the permission is granted or not needed.
     */
    private void onPermissionGranted() {
        StepScheduler.startDailyStepTracking(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // REQUEST_CODE is the code checkPermission asks with.
        if (requestCode == REQUEST_CODE) {
            // A denial after which the system no longer offers the prompt, where rationale is
            // false, leads to the settings dialog; a denial that can still be asked again shows
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted();
            } else {
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACTIVITY_RECOGNITION)) {
                    showGoToSettingsDialog();
                }
            }
        }
    }

    /**
     * Opens this app's system details page so the user can grant the permission there.
     */
    private void showGoToSettingsDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_denied)
                .setMessage(R.string.permission_activity)
                .setPositiveButton(R.string.button_label_positive_bluetooth_permission_required, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(android.net.Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
