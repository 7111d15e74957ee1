/*
 * Shows one mission's page. On each resume it reads the mission passed as JSON in the "data"
 * extra, loads the mission's field labels and the user's progress from the server, and opens the
 * mission's web page with that progress appended as query parameters. For missions of type 53 the
 * main button and the record menu open other screens. For other missions it opens a dialog where
 * the user picks and crops a photo, uploads it to an image host, enters up to three numbers, and
 * submits them as an achievement followed by a mission-detail update. Network calls run on plain
 * background threads and pass results back through Handler fields, which update views and the
 * shared fields mImgUrl, mdeletehash, labelArray and missionInfo. A history dialog lists the
 * user's earlier type-4 achievements under the same labels.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.FileProvider7;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.RealPathUtil;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.AchievementsId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetailId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissioninfoActivityPicHistory;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.MissioninfoActivityPicScoreEdit;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * findview must run in onCreate before init, because init and every handler write into the views
 * it looks up.
 */
public class MissioninfoActivityBMI_PICPage extends BaseActivity {
	// ui
	private WebView webview;
	private TextView tv;
	private TextView tv2;
	private TextView index;
	private Button btn;
	private TextView tvIndex;
	private ImageView showimg;
	private Button mbtnUPload;
	private ListView lv;
	/**
	 * Loading bar for the embedded web page, driven by the WebChromeClient set in findview.
	 */
	ProgressBar bar;
	private ListView lv_Unapproved;
	/**
	 * Belongs to whichever upload dialog was built last; API_upLoadImage shows it, so a dialog
	 * must exist before an image is uploaded.
	 */
	private ProgressBar mDialogProgressBar;
	private Button btnFunc;
	/**
	 * The current upload dialog; the success paths of both submit flows cancel it.
	 */
	private Dialog mdialog;
	/**
	 * Bitmap most recently sent for upload; it is shown in the dialog only after the host has
	 * returned a link for it.
	 */
	private Bitmap mbitmap;

	// data
	private ArrayList<String> labelArray = new ArrayList<String>();
	/**
	 * Rebuilt from the "data" extra on every init; getType() of 53 selects the score-edit and
	 * history screens instead of the upload dialog.
	 */
	public MyMissionInfo myMissionInfo;
	private MissionDataService missionDataService = new MissionDataService();
	/**
	 * Reset to the current GMT time each time mission info arrives, then used as the finish time
	 * of the float-based mission-detail update.
	 */
	private Date nowdate = new Date();
	private List<CodeMapping> codemappinglist = new ArrayList<CodeMapping>();
	/**
	 * Left null when the fetch failed; passed on as the "data2" JSON to the score-edit and history
	 * screens.
	 */
	private MissionInfo missionInfo = null;
	GMTTransfer gmt_tool = new GMTTransfer();
	/**
	 * The same date pattern is used for every request and response in this class, so dates keep
	 * one format in both directions.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	private boolean isPassCodeCorrect = false;// 驗證碼正確flag
	private boolean isPassCodeUsed = true;// 驗證碼是否用過
	private int missionCode = 0;// 任務號碼MSID
	/**
	 * Link returned by the image host; null until the first successful upload, and both submit
	 * buttons refuse to send while it is null.
	 */
	private String mImgUrl = null;
	/**
	 * Delete hash from the last upload response; it is sent in the achievement's record field.
	 */
	private String mdeletehash = "";
	
	// varibles
	ImageLoader imageLoader = ImageLoader.getInstance();
	

	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * tempFile2 is where the system crop writes its result and where the CHOOSE_BIG_PICTURE branch
	 * reads it back.
	 */
	private File tempFile;
	private File tempFile2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before findview looks up views.
		setContentView(R.layout.webview3_sync);
		getSupportActionBar().hide();

		// Only views are prepared here; data loading sits in onResume, so returning from another
		// screen reloads the mission state.
		findview();

	}

	private void init() {

		Bundle bundle = getIntent().getExtras();
		// The caller must supply a MyMissionInfo JSON string under "data", or the calls below
		// fail.
		myMissionInfo = gson.fromJson(bundle.getString("data"), MyMissionInfo.class);
		// Fetches the word limits that upload_img_for_nodisplay later reads as MinWordsLimite.
		missionDataService.API_ConfirmPostAndWordsLimite(myMissionInfo.getMissionNo(), this);
		// The result arrives in mHandler, which rebuilds labelArray.
		MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this, mHandler);
		Actionbar(myMissionInfo.getMissionName());
		API_GetMissionInfo(myMissionInfo.getMissionNo());
		if (myMissionInfo.getType().intValue() == 53) {
			index.setText(R.string.label_sharecount);

		} else {
			index.setText(R.string.label_mission_finish_count);

		}
		// Both views are hidden for every type, so the label chosen above stays out of sight
		// unless something else shows it.
		index.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	private void API_GetMissionInfo(final int missionno) {

		// Runs the request off the main thread and always sends exactly one message to
		// mHandler_mission, with either the missionInfo JSON or the string "null".
		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url;
				String post;
				String api = getText(R.string.api_getmissioninfoByid).toString();
				url = api;

				MissionInfo missioninfo = new MissionInfo();
				MissionInfoId missioninfoId = new MissionInfoId();
				missioninfoId.setMissionNo(missionno);
				missioninfoId.setAccountSerialNo(getHost().getSerialNo());
				missioninfo.setId(missioninfoId);
				HashMap map = new HashMap();
				map.put("missionInfo", missioninfo);
				// Request body is a map whose "missionInfo" key holds an object carrying only the
				// mission number and the account serial.
				String data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(map);

				post = data;
				try {
					String html;
					html = HttpUtile.getHtmlByPost(url, post);

					// Takes the raw "missionInfo" field of the response; a network or JSON error
					// goes to the catch, which sends "null".
					String data_obj = new JSONObject(html).getString("missionInfo");

					if (html != null) {

						bundle.putString("response", data_obj);
					} else {
						bundle.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(bundle);
					mHandler_mission.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					bundle.putString("response", "null");
					Message msg = new Message();
					msg.setData(bundle);
					mHandler_mission.sendMessage(msg);
				}

			}
		});

		timer.start();
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity, the main
	 * thread, so handleMessage can touch views.
	 */
	private Handler mHandler_mission = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			Bundle data = msg.getData();
			String response = data.getString("response");
			String Url;
			// The text "null" marks failure for every handler in this class; missionInfo is then
			// cleared and the page is not loaded.
			if (response.equalsIgnoreCase("null")) {
				missionInfo = null;
			} else {

				try {

					MissionInfo missioninfo = gson.fromJson(response, MissionInfo.class);
					missionInfo = missioninfo;
					String connectchar = "";
					// Picks the joiner for the query: a note ending in "&" gets none, "page?a=1"
					// gets "&", giving "page?a=1&uid=...", and a note with no "?" gets "?".
					if (myMissionInfo.getNote().endsWith("&")) {
						connectchar = "";
					} else if (myMissionInfo.getNote().contains("?")) {
						connectchar = "&";
					} else {
						connectchar = "?";
					}

					Calendar cal = Calendar.getInstance();
					// duration holds the full query string: user serial, mission number, token and
					// the progress values from the fetched missionInfo.
					String duration = "uid=" + getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken() + "&status=" + missioninfo.getStatus() + "&stage=" + missioninfo.getStage() + "&dist=" + missioninfo.getDistance()
							+ "&kcal=" + missioninfo.getCalories() + "&dur=" + missioninfo.getDuration() + "&score=" + missioninfo.getScore() + "&group=" + missioninfo.getGroupNo();
					Url = myMissionInfo.getNote() + connectchar + duration;
					tv.setText("" + missioninfo.getStage() + "");
					nowdate = gmt_tool.setGMTdate(0);
					webview.loadUrl(Url);
					// Checked in order: ended, then not yet started, then already finished; only
					// when all are false is the button made clickable with the add text.
					if (myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {
						tv2.setText(R.string.index_over);
						btn.setClickable(false);
						btn.setVisibility(View.GONE);
					} else {
						if (myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {
							tv2.setText(R.string.index_mission_prep);
							btn.setClickable(false);
							btn.setVisibility(View.GONE);
						} else if (myMissionInfo.isMissionFinished()) {
							tv2.setText(R.string.title_mission_completed);
							btn.setClickable(false);
							btn.setVisibility(View.GONE);
						} else {
							btn.setClickable(true);
							btn.setText(R.string.btn_add);
						}
					}

				} catch (Exception e) {
					// Parse or view errors are printed and the page stays as it was.
					System.out.println(e.getMessage());
				}
			}

		}
	};

	/**
	 * MissionDetail records from the last successful label fetch.
	 */
	private List<MissionDetail> list = new ArrayList<MissionDetail>();
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			Bundle data = msg.getData();
			String response = data.getString("response");
			if (!response.equalsIgnoreCase("null")) {

				try {

					// Both lists are replaced before parsing, so each resume starts with no
					// labels.
					labelArray = new ArrayList<String>();
					list = new ArrayList<MissionDetail>();
					Type listType = new TypeToken<List<MissionDetail>>() {
					}.getType();
					list = gson.fromJson(response, listType);

					for (MissionDetail tmp : list) {

						// ArrayList.add(index) needs the index to be at most the current size:
						// params 0, 1, 2 in that order give [d0, d1, d2]; params outside 0 to 2
						// are skipped, and an IndexOutOfBoundsException is caught below, keeping
						// the labels already added.
						if (tmp.param == 0) {
							labelArray.add(0, tmp.desc1);
						} else {
							if (tmp.param == 1) {
								labelArray.add(1, tmp.desc1);
							} else {
								if (tmp.param == 2) {
									labelArray.add(2, tmp.desc1);
								}
							}
						}

					}

				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}

		}
	};
	/**
	 * Receives the image link from API_upLoadImage.
	 */
	private Handler mHandler_test = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			Bundle data = msg.getData();
			String response = data.getString("response");
			LogcatInfo.showinfo(response, getClass().getName());
			if (!response.equalsIgnoreCase("null")) {
				try {
					// The spinner is hidden and the preview shown only after a link came back, so
					// the preview means the upload finished.
					mDialogProgressBar.setVisibility(View.GONE);
					mImgUrl = response;
					LogcatInfo.showinfo(mImgUrl, getClass().getName());
					showimg.setImageBitmap(mbitmap);
				} catch (Exception e) {

				}
			}

		}
	};
	/**
	 * Handles the server reply of the text-only achievement insert.
	 */
	private Handler uploadresult = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {

				Bundle data = msg.getData();
				String result = data.getString("response");

				boolean isSuccess = new JSONObject(result).getBoolean("isSuccess");
				if (isSuccess) {
					show_info(R.string.title_uploadsuccess);
					// The new achievement number is forwarded as the only payload of the
					// mission-detail update.
					int achieveNo = new JSONObject(result).getInt("achievementNo");
					API_insertmissioninfodetail(achieveNo);
					btn.setClickable(false);
					btn.setText(R.string.label_mission_finished);
					btn.setTextColor(Color.GRAY);
					btn.setBackgroundResource(R.drawable.btn_small_corn_gray);
					// Closes the upload dialog that launched this submit.
					mdialog.cancel();

				} else {
					// Re-enabled so the user can retry after a rejected insert.
					mbtnUPload.setClickable(true);
					show_info(R.string.label_fail);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private void findview() {
		// Both temp files sit in the app's external files directory; tempFile2 receives the system
		// crop output.
		tempFile = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
		tempFile2 = new File(getExternalFilesDir(null).getAbsolutePath(), getPhotoFileName());
		tv = (TextView) findViewById(R.id.tv);
		tv2 = (TextView) findViewById(R.id.tv2);
		index = (TextView) findViewById(R.id.index);

		// The font asset must exist at this path or createFromAsset throws during onCreate.
		tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
		btn = (Button) findViewById(R.id.btn);
		btnFunc = (Button) findViewById(R.id.btnupload);
		bar = (ProgressBar) findViewById(R.id.myProgressBar);

		webview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		// A text zoom of 100 keeps the page from following the system font scale.
		webSettings.setTextZoom(100);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
		webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// The bar hides at 100 and reappears the next time a load reports less, so each
				// page load shows it again.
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

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int type = myMissionInfo.getType();
				Mission mission = new Mission();
				// Type 53 goes to the score-edit screen; every other type opens the
				// photo-and-values dialog.
				if (type == 53) {
					toScoreEdit();
				} else {
					Dialog_imgupload();
				}

			}

		});
		btnFunc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Dialog_selector();

			}

		});

		// UNIL
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory().cacheOnDisc().build();
		// Configures the image loader used by the history list's thumbnails, with the same options
		// the adapter passes to displayImage.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader.init(config);
	}

	private void toScoreEdit() {
		// A null missionInfo is serialised as JSON null for the next screen.
		String data = gson.toJson(myMissionInfo);
		String data2 = gson.toJson(missionInfo);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		bundle.putString("data2", data2);
		intent.putExtras(bundle);
		intent.setClass(MissioninfoActivityBMI_PICPage.this, MissioninfoActivityPicScoreEdit.class);
		startActivity(intent);
	}

	public WalkingInfo getWalkinginfo() {

		// The preference key is read from a string resource; when nothing is stored, the JSON
		// input is null and Gson returns null.
		WalkingInfo info = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(outputData_String(this.getText(R.string.walkinginfo).toString()), WalkingInfo.class);

		return info;

	}



	
	private void Actionbar(String title) {
		Button btn;
		TextView btn2;
		// The back button only finishes this activity; no result is returned.
		btn = (Button) findViewById(R.id.btn_back);
		btn2 = (TextView) findViewById(R.id.tv_title);
		btn2.setText(title);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	// model

	private String getToken() {
		String token = tokenHandler.getToke(this);
		return token;
	}

	private Account getHost() {
		Account host = UserDataHandler.getAccountData(this);
		return host;
	}

	private String outputData_String(String key) {
		// Reads the private "loc_data" preferences; returns null when the key is absent.
		SharedPreferences data = this.getSharedPreferences("loc_data", Context.MODE_PRIVATE);

		String obj;

		obj = data.getString(key, null);

		return obj;

	}

	/**
	 * Stores the form values in unrelated fields: calories gets weight, distance gets bodyfat, and
	 * duration gets (int)(10 × bonewight), so inputs 70, 2.5, 20 reach here as (70, 20, 2.5) and
	 * give calories 70.0, distance 20.0, duration 25.
	 */
	private void API_insertmissioninfodetail(final float weight, final float bodyfat, final float bonewight) {

		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url;
				String post;
				String api = getText(R.string.api_updateMissionInfoWalkii).toString();

				url = api;

				MissionInfoDetail missioninfodeatil = new MissionInfoDetail();
				MissionInfoDetailId mifdid = new MissionInfoDetailId();
				mifdid.setAccountSerialNo(getHost().getSerialNo());
				mifdid.setMissionNo(myMissionInfo.getMissionNo());
				// Sequence 0 is sent for every detail record from this screen.
				mifdid.setSequenceNo(0);

				missioninfodeatil.setCalories(weight);
				missioninfodeatil.setDistance(bodyfat);
				missioninfodeatil.setDuration((int) (10 * bonewight));
				// nowdate was set when mission info last arrived, not at submit time.
				missioninfodeatil.setFinishTime(nowdate);
				missioninfodeatil.setId(mifdid);

				HashMap map = new HashMap();
				map.put("token", getToken());
				map.put("missionInfoDetail", missioninfodeatil);
				String data = gson.toJson(map);

				post = data;
				try {
					String html;
					html = HttpUtile.getHtmlByPost(url, post);

					boolean isSuccess = new JSONObject(html).getBoolean("isSuccess");

					// UI changes run on the main thread, then mission info is fetched again so the
					// page and the button reflect the new state.
					if (isSuccess) {
						MissioninfoActivityBMI_PICPage.this.runOnUiThread(new Runnable() {
							public void run() {

								show_info(R.string.title_uploadsuccess);
								btn.setClickable(true);
								btn.setVisibility(View.GONE);
								tv2.setVisibility(View.VISIBLE);
								tv2.setText(R.string.label_mission_finished);
								// Closes the upload dialog opened by Dialog_imgupload.
								mdialog.cancel();
							}
						});
						API_GetMissionInfo(myMissionInfo.getMissionNo());
					} else {
						MissioninfoActivityBMI_PICPage.this.runOnUiThread(new Runnable() {
							public void run() {
								show_info("失敗！！！");
								mbtnUPload.setClickable(true);
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
					MissioninfoActivityBMI_PICPage.this.runOnUiThread(new Runnable() {
						public void run() {
							show_info(R.string.label_fail);
							mbtnUPload.setClickable(true);
						}
					});
				}

			}
		});

		timer.start();

	}

	// dialog
	private void Dialog_imgupload() {

		// Built fresh on each click, replacing mdialog, showimg, mbtnUPload and
		// mDialogProgressBar, so later callbacks act on this dialog.
		mdialog = new Dialog(MissioninfoActivityBMI_PICPage.this, R.style.FullScreenDialog);
		mdialog.setContentView(R.layout.dialog_uploadpic_bmi);
		mdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		showimg = (ImageView) mdialog.findViewById(R.id.img);

		Button btcancel = (Button) mdialog.findViewById(R.id.btnCancel);
		mbtnUPload = (Button) mdialog.findViewById(R.id.btn);
		Button btnImg = (Button) mdialog.findViewById(R.id.btn_img);
		TextView title = (TextView) mdialog.findViewById(R.id.title);
		title.setText(R.string.title_bodyrecord);
		TextView tips = (TextView) mdialog.findViewById(R.id.pic_tips);
		tips.setText(R.string.tips_bodyrecord);
		TextView tips1 = (TextView) mdialog.findViewById(R.id.tips1);
		TextView tips2 = (TextView) mdialog.findViewById(R.id.tips2);
		TextView tips3 = (TextView) mdialog.findViewById(R.id.tips3);
		final EditText ed_weight = (EditText) mdialog.findViewById(R.id.ed_weight);
		final EditText ed_boneweight = (EditText) mdialog.findViewById(R.id.ed_boneweight);
		final EditText ed_body_weight = (EditText) mdialog.findViewById(R.id.ed_body_weight);
		ed_weight.setHint("0");
		ed_boneweight.setHint("0");
		ed_body_weight.setHint("0");
		// With 2 labels the third field is hidden, with 1 label the second and third are hidden,
		// and with 3 all show; any other count keeps all three with the layout's own tip text.
		// Hidden fields get the text "0" so the non-empty check passes and they parse to 0.
		if (labelArray.size() == 2) {
			tips1.setText(labelArray.get(0).toString());
			tips2.setText(labelArray.get(1).toString());
			tips3.setVisibility(View.GONE);
			ed_body_weight.setVisibility(View.GONE);
			ed_body_weight.setText("0");
		} else {
			if (labelArray.size() == 3) {
				tips1.setText(labelArray.get(0).toString());
				tips2.setText(labelArray.get(1).toString());
				tips3.setText(labelArray.get(2).toString());
			} else {
				if (labelArray.size() == 1) {
					tips1.setText(labelArray.get(0).toString());
					tips3.setVisibility(View.GONE);
					tips2.setVisibility(View.GONE);
					ed_boneweight.setVisibility(View.GONE);
					ed_boneweight.setText("0");
					ed_body_weight.setVisibility(View.GONE);
					ed_body_weight.setText("0");
				}
			}
		}

		mDialogProgressBar = (ProgressBar) mdialog.findViewById(R.id.progressBar1);
		mDialogProgressBar.setVisibility(View.INVISIBLE);

		btcancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mdialog.cancel();
			}
		});
		// Opens any image picker; the chosen URI returns to onActivityResult under
		// PHOTO_REQUEST_GALLERY.
		btnImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});

		mbtnUPload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled first to block a second submit while the request runs; each failure
				// path below turns it back on.
				mbtnUPload.setClickable(false);
				// Requires an uploaded image link and three non-empty fields; hidden fields
				// already hold "0".
				if (mImgUrl != null && ed_weight.getText().toString().length() > 0 && ed_boneweight.getText().toString().length() > 0 && ed_body_weight.getText().toString().length() > 0) {
					try {
						// Arguments go in the order weight, boneweight field, body_weight field,
						// matching the parameters weight, boneweight, bodyfat.
						Api_insertAchieve(mImgUrl, Float.parseFloat(ed_weight.getText().toString()), Float.parseFloat(ed_boneweight.getText().toString()),
								Float.parseFloat(ed_body_weight.getText().toString()));
					} catch (NumberFormatException e) {
						show_info("請填寫相關資訊");
						mbtnUPload.setClickable(true);
					}
				} else {
					show_info("請填寫相關資訊");
					mbtnUPload.setClickable(true);
				}

			}
		});

		mdialog.show();
	}

	/**
	 * A single-text-field variant of the upload dialog that submits the text as the achievement
	 * note after a confirmation.
	 */
	private void upload_img_for_nodisplay() {

		mdialog = new Dialog(MissioninfoActivityBMI_PICPage.this, R.style.Dialog_Fullscreen);
		mdialog.setContentView(R.layout.dialog_uploadpic);
		mdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		showimg = (ImageView) mdialog.findViewById(R.id.pic3);
		ToggleButton tgBtnPublic = (ToggleButton) mdialog.findViewById(R.id.toggle_public);
		TextView tvPublictips = (TextView) mdialog.findViewById(R.id.publictips);

		Button btcancel = (Button) mdialog.findViewById(R.id.btnCancel);
		mbtnUPload = (Button) mdialog.findViewById(R.id.btn);
		Button btnImg = (Button) mdialog.findViewById(R.id.pic4);
		final EditText edpara = (EditText) mdialog.findViewById(R.id.ed1);
		TextView title = (TextView) mdialog.findViewById(R.id.title);
		title.setText(R.string.label_uploadpic);

		mDialogProgressBar = (ProgressBar) mdialog.findViewById(R.id.progressBar1);
		mDialogProgressBar.setVisibility(View.INVISIBLE);

		btcancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mdialog.cancel();
			}
		});
		btnImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			}
		});

		mbtnUPload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mbtnUPload.setClickable(false);
				if (mImgUrl == null) {
					show_info(R.string.show_data_lack);
					mbtnUPload.setClickable(true);
				} else if (edpara.getText().toString().length() >= missionDataService.MinWordsLimite) {
					DiologNotic(mImgUrl, edpara.getText().toString());
				} else {
					show_info(R.string.show_wordseditlimite);
					mbtnUPload.setClickable(true);
				}

			}
		});

		mdialog.show();
	}

	/**
	 * Confirmation step before a text submit; cancelling re-enables the upload button so the user
	 * can edit and retry.
	 */
	private void DiologNotic(final String url, final String cont) {

		final Dialog dialog = new Dialog(MissioninfoActivityBMI_PICPage.this, R.style.TANCStyle);

		dialog.setContentView(R.layout.dialog_select_tool);
		Button btn1 = (Button) dialog.findViewById(R.id.button1);
		Button btn2 = (Button) dialog.findViewById(R.id.button2);
		TextView tv = (TextView) dialog.findViewById(R.id.title);
		tv.setText("上傳後將無法修改\n請確認是否已完成編輯");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		btn2.setText(R.string.btn_confirm);
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts the text insert; its reply is handled by uploadresult.
				Api_insertAchieve(url, cont);
				dialog.cancel();

			}
		});
		btn1.setText(R.string.btn_cancel);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mbtnUPload.setClickable(true);
				dialog.cancel();
			}
		});

		dialog.show();

	}

	// model
	private void show_info(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void show_info(int msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Request codes keep the three intent results apart; Crop.REQUEST_CROP is the crop library's
	 * own code.
	 */
	private static final int PHOTO_REQUEST_GALLERY = 2;// 從Gallery中選取
	private static final int PHOTO_CUT = 3;
	private static final int CHOOSE_BIG_PICTURE = 4;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PHOTO_REQUEST_GALLERY:

				if (data != null) {
					// From API 30 the content URI goes to the crop library; on older versions a
					// file path is resolved for the system crop.
					if (Build.VERSION.SDK_INT >= 30) {

						CropPicWithLib(data.getData());
					} else {
						try {
							String path = FileProvider7.getPath(this, data.getData());
							path = RealPathUtil.getRealPathFromURI_API19(MissioninfoActivityBMI_PICPage.this, data.getData());
							cropPicAcndroid(Uri.fromFile(new File(path)));
						} catch (Exception e) {
							// If the path cannot be resolved, the content URI is handed to the
							// system crop directly.
							cropPicAcndroid(data.getData());
						}
					}
				}

				break;
			case PHOTO_CUT:
				if (data != null) {
					// The cropped bitmap comes back inside the result extras under "data".
					sentPicToNext(data);
				}

				break;
			case CHOOSE_BIG_PICTURE:
				if (data != null) {
					ContentResolver cr = MissioninfoActivityBMI_PICPage.this.getContentResolver();
					// The image is read from tempFile2, where the crop was told to write, not from
					// the returned intent.
					Uri outputfileUri = Uri.fromFile(tempFile2);
					if (outputfileUri != null) {
						try {
							InputStream input = cr.openInputStream(Uri.fromFile(tempFile2));
							Bitmap bitmap;
							try {
								bitmap = BitmapFactory.decodeStream(input);
							} finally {
								// The stream is closed even when decoding throws.
								input.close();
							}

							API_upLoadImage(bitmap);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

				break;
			case Crop.REQUEST_CROP:
				handleCrop(resultCode, data);
				break;
		}

		// super runs after the switch so other result receivers still get every result.
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void CropPicWithLib(Uri photoUri) {
		// Output always goes to the same cache file, overwritten per crop, cut square and capped
		// at 600 by 600.
		Crop.of(photoUri, Uri.fromFile(new File(getCacheDir(), "cropped"))).asSquare().withMaxSize(600, 600).start(this);
	}

	public void handleCrop(int resultCode, Intent result) {
		// A cancelled or failed crop is ignored, so nothing is uploaded.
		if (resultCode == RESULT_OK) {
			Uri resultUri = Crop.getOutput(result);
			Bitmap bitmap = getBitmapFromUri(MissioninfoActivityBMI_PICPage.this, resultUri);
			API_upLoadImage(bitmap);
		}
	}

	/**
	 * Returns null on any open or decode failure; API_upLoadImage turns null into a failure toast.
	 */
	public Bitmap getBitmapFromUri(Context context, Uri imageUri) {
		Bitmap decoded = null;
		ParcelFileDescriptor parcelfd = null;

		try {
			parcelfd = context.getContentResolver().openFileDescriptor(imageUri, "r");
			if (parcelfd != null && parcelfd.getFileDescriptor() != null) {
				decoded = BitmapFactory.decodeFileDescriptor(parcelfd.getFileDescriptor());
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (parcelfd != null) {
					// Closed in finally; errors while closing are ignored.
					parcelfd.close();
				}
			} catch (IOException e) {
			}
		}

		return decoded;
	}

	private void cropPicAcndroid(Uri outputUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.setDataAndType(outputUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		intent.putExtra("scale", true);
		// With return-data false the result is written to tempFile2 instead of being packed into
		// the intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile2));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, CHOOSE_BIG_PICTURE);
	}

	/**
	 * Decodes in two passes: first only the size, then a downsampled bitmap, which compressImage
	 * then shrinks by quality.
	 */
	public static Bitmap getBitmapFormUri(Activity ac, Uri uri) throws FileNotFoundException, IOException {
		InputStream input = ac.getContentResolver().openInputStream(uri);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;// optional
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		// inJustDecodeBounds reads only the width and height without allocating pixels.
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();
		int originalWidth = onlyBoundsOptions.outWidth;
		int originalHeight = onlyBoundsOptions.outHeight;
		// A width or height of -1 means the stream could not be read as an image, so null is
		// returned.
		if ((originalWidth == -1) || (originalHeight == -1))
			return null;

		// 圖片解析度以480x800為標準
		float hh = 800f;// 這裡設置高度為800f
		float ww = 480f;// 這裡設置寬度為480f

		// 縮放比 由於是固定比例縮放，只用高或者寬其中一個數據進行計算即可
		int be = 1;// 預設
		// For a 1920×1080 image, width is larger and over 480, so be = (int)(1920 / 480) = 4; for
		// 1080×1920, be = (int)(1920 / 800) = 2; square images keep 1.
		if (originalWidth > originalHeight && originalWidth > ww) {// 如果寬度大的話根據寬度固定大小縮放
			be = (int) (originalWidth / ww);
		} else if (originalWidth < originalHeight && originalHeight > hh) {// 如果高度高的話根據高度固定大小縮放
			be = (int) (originalHeight / hh);
		}
		// Keeps the sample size at least 1.
		if (be <= 0)
			be = 1;

		// 比例壓縮
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = be;// 設置縮放比例
		bitmapOptions.inDither = true;// optional
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		input = ac.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();

		// 再進行質量壓縮
		return compressImage(bitmap);
	}

	/**
	 * 質量壓縮方法
	 * 
	 * @param image
	 * @return
	 */
	public static Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The first pass at quality 100 measures the size before any reduction.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 質量壓縮方法，這裡100表示不壓縮，把壓縮後的數據存放到baos中
		int options = 100;
		// Continues while the JPEG exceeds 100 KB (integer kilobytes): the first retry repeats
		// quality 100, then 90, 80 and so on until it fits.
		while (baos.toByteArray().length / 1024 > 100) { // 循環判斷如果壓縮後圖片是否大於100kb,大於繼續壓縮
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 這裡壓縮options%，把壓縮後的數據存放到baos中
			options -= 10;// 每次都減少10
		}
		// The returned bitmap is decoded from the final JPEG bytes, so it carries that quality
		// loss at the same dimensions.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把壓縮後的數據baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream數據生成圖片

		return bitmap;
	}

	/**
	 * The local mbitmap shadows the field; API_upLoadImage stores the bitmap in the field itself.
	 */
	private void sentPicToNext(Intent picdata) {
		Bundle bundle = picdata.getExtras();

		if (bundle != null) {
			Bitmap mbitmap = (Bitmap) bundle.getParcelable("data");
			try {

				API_upLoadImage(mbitmap);
				// The temp file is deleted after the bitmap has been handed to the upload.
				tempFile.delete();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

	/**
	 * Encodes the bitmap as Base64 PNG, posts it to the image host on a background thread, and
	 * passes the returned link to mHandler_test.
	 */
	public void API_upLoadImage(final Bitmap bitmap) {

		if (bitmap == null) {
			show_info(R.string.label_fail);
			return;
		}
		// Needs an upload dialog already built, because mDialogProgressBar comes from it.
		mDialogProgressBar.setVisibility(View.VISIBLE);

		mbitmap = bitmap;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 图片压缩成byte数组
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
		byte[] bitmapBytes = baos.toByteArray();

		// Base64.DEFAULT output contains line breaks; the string is sent as it is.
		final String imageString = new String(Base64.encodeToString(bitmapBytes, Base64.DEFAULT));

		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {

				// The host's API key is read from a string resource.
				String apiKey = getText(R.string.imgur_key).toString();

				Bundle bundle = new Bundle();
				String url;
				url = "https://api.imgur.com/3/upload.json";

				try {
					String html;
					html = HttpUtile.uploadimagetoImgur(url, apiKey, imageString);

					// The link comes from data.link and the delete hash from data.deletehash; a
					// missing key throws and the catch hides the spinner and shows failure.
					String ret = new JSONObject(html).getString("data");
					String data_obj = new JSONObject(ret).getString("link");
					mdeletehash = new JSONObject(ret).getString("deletehash");
					LogcatInfo.showinfo(html, getClass().getName());
					if (html != null) {

						LogcatInfo.showinfo(data_obj, getClass().getName());
						bundle.putString("response", data_obj);
					} else {
						bundle.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(bundle);
					// The link reaches mHandler_test on the main thread, which stores it in
					// mImgUrl.
					mHandler_test.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
					MissioninfoActivityBMI_PICPage.this.runOnUiThread(new Runnable() {
						public void run() {
							mDialogProgressBar.setVisibility(View.INVISIBLE);
							show_info(R.string.label_fail);
						}
					});
				}

			}
		});

		timer.start();

	}

	/**
	 * 插入成就記錄
	 * */
	private void Api_insertAchieve(final String url, final float weight, final float boneweight, final float bodyfat) {

		// The achievement carries type 4, the image link, the delete hash and the values joined as
		// "weight,boneweight,bodyfat", e.g. 70, 2.5, 20 becomes "70.0,2.5,20.0", which the history
		// adapter splits again.
		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {

				String api = getText(R.string.api_insertachieve).toString();
				String url_API = api;

				HashMap map = new HashMap();

				Achievements mAchievements = new Achievements();
				AchievementsId mAchievementsId = new AchievementsId();

				mAchievementsId.setAccountSerialNo(getHost().getSerialNo());
				// The achievement time is the current GMT time, which the history list shows as
				// the row date.
				mAchievementsId.setTimes(gmt_tool.setGMTdate(0));

				mAchievements.setAchievementNo(0);
				mAchievements.setId(mAchievementsId);
				mAchievements.setAuthority(true);
				mAchievements.setDistance(0);
				mAchievements.setDuration(0);
				mAchievements.setHeart(0);
				mAchievements.setImageUrl(url);
				mAchievements.setLocation(null);
				mAchievements.setMissionNo(myMissionInfo.getMissionNo());
				mAchievements.setRecord(mdeletehash);
				mAchievements.setNote(weight + "," + boneweight + "," + bodyfat);
				mAchievements.setTitle(myMissionInfo.getMissionName());
				mAchievements.setType(4);

				map.put("achievements", mAchievements);

				map.put("token", getToken());
				GsonBuilder gsonb = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
				String post = gsonb.create().toJson(map);

				try {
					String result;
					result = HttpUtile.getHtmlByPost(url_API, post);

					Bundle bundle = new Bundle();
					Message msg = new Message();

					boolean isSuccess = new JSONObject(result).getBoolean("isSuccess");

					if (isSuccess) {
						// Only a successful insert leads to the mission-detail update, with
						// arguments reordered to weight, bodyfat, boneweight.
						API_insertmissioninfodetail(weight, bodyfat, boneweight);
					} else {
						MissioninfoActivityBMI_PICPage.this.runOnUiThread(new Runnable() {
							public void run() {
								show_info(R.string.label_fail);
								mbtnUPload.setClickable(true);
							}
						});

					}

				} catch (Exception e) {
					e.printStackTrace();
					MissioninfoActivityBMI_PICPage.this.runOnUiThread(new Runnable() {
						public void run() {
							show_info(R.string.label_fail);
							mbtnUPload.setClickable(true);
						}
					});
				}

			}
		});

		timer.start();
	}

	/**
	 * Text variant: the note is the user's text, and the raw reply goes to uploadresult, which
	 * reads isSuccess and achievementNo.
	 */
	private void Api_insertAchieve(final String url, final String cont) {

		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {

				String api = getText(R.string.api_insertachieve).toString();
				String url_API = api;

				HashMap map = new HashMap();

				Achievements mAchievements = new Achievements();
				AchievementsId mAchievementsId = new AchievementsId();

				mAchievementsId.setAccountSerialNo(getHost().getSerialNo());
				mAchievementsId.setTimes(gmt_tool.setGMTdate(0));

				mAchievements.setAchievementNo(0);
				mAchievements.setId(mAchievementsId);
				mAchievements.setAuthority(true);
				mAchievements.setDistance(0);
				mAchievements.setDuration(0);
				mAchievements.setHeart(0);
				mAchievements.setImageUrl(url);
				mAchievements.setLocation(null);
				mAchievements.setMissionNo(myMissionInfo.getMissionNo());
				mAchievements.setRecord(mdeletehash);
				mAchievements.setNote(cont);
				mAchievements.setTitle(myMissionInfo.getMissionName());
				mAchievements.setType(4);

				map.put("achievements", mAchievements);

				map.put("token", getToken());
				GsonBuilder gsonb = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
				String post = gsonb.create().toJson(map);

				try {
					String result;
					result = HttpUtile.getHtmlByPost(url_API, post);

					Bundle bundle = new Bundle();
					Message msg = new Message();

					bundle.putString("response", result);

					msg.setData(bundle);
					// The handler parses the reply on the main thread; here only a network error
					// is caught.
					uploadresult.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		timer.start();
	}

	DisplayImageOptions options;

	/**
	 * Sends the achievement number in the calories field, e.g. 57 becomes 57.0, with zero
	 * distance, duration and source.
	 */
	private void API_insertmissioninfodetail(final int achieveNo) {

		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url;
				String post;
				String api = getText(R.string.api_updateMissionInfoWalkii).toString();

				url = api;

				MissionInfoDetail missioninfodeatil = new MissionInfoDetail();
				MissionInfoDetailId mifdid = new MissionInfoDetailId();
				mifdid.setAccountSerialNo(getHost().getSerialNo());
				mifdid.setMissionNo(myMissionInfo.getMissionNo());
				mifdid.setSequenceNo(0);

				missioninfodeatil.setCalories((float) achieveNo);
				missioninfodeatil.setDistance(0f);
				missioninfodeatil.setDuration(0);
				missioninfodeatil.setSource(0);
				missioninfodeatil.setFinishTime(gmt_tool.setGMTdate(0));

				missioninfodeatil.setId(mifdid);

				HashMap map = new HashMap();
				map.put("missionInfoDetail", missioninfodeatil);
				map.put("token", getToken());
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String data = gson.toJson(map);
				post = data;
				try {
					String html;
					html = HttpUtile.getHtmlByPost(url, post);

					String data_obj = new JSONObject(html).getString("missionInfo");
					MissionInfo missionInfo = gson.fromJson(data_obj, MissionInfo.class);
					// The refresh runs only when the reply has a missionInfo field, since a
					// missing field throws before this line.
					API_GetMissionInfo(myMissionInfo.getMissionNo());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		timer.start();
	}

	/**
	 * Only the first, second and fourth buttons stay visible: record, mission intro and cancel.
	 */
	private void Dialog_selector() {
		final Dialog dialog = new Dialog(MissioninfoActivityBMI_PICPage.this, R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_uploadselect3);
		TextView vtitle = (TextView) dialog.findViewById(R.id.title);
		vtitle.setText(R.string.label_func);
		TextView vcont = (TextView) dialog.findViewById(R.id.cont);
		vcont.setText(R.string.label_func_list);

		Button btn1 = (Button) dialog.findViewById(R.id.btn1);
		Button btn2 = (Button) dialog.findViewById(R.id.btn2);

		Button btn3 = (Button) dialog.findViewById(R.id.btn3);
		Button btn4 = (Button) dialog.findViewById(R.id.btn4);
		Button btn5 = (Button) dialog.findViewById(R.id.btn5);
		Button btn6 = (Button) dialog.findViewById(R.id.btn6);
		Button btn7 = (Button) dialog.findViewById(R.id.btn7);
		btn4.setVisibility(View.VISIBLE);
		btn5.setVisibility(View.GONE);
		btn6.setVisibility(View.GONE);
		btn7.setVisibility(View.GONE);
		btn3.setVisibility(View.GONE);

		btn1.setText(R.string.label_my_record);
		btn2.setText(R.string.btn_missionintro);
		btn4.setText(R.string.btn_cancel);

		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int type = myMissionInfo.getType();

				// Type 53 opens the picture history screen; other types open the in-page upload
				// history dialog.
				if (type == 53) {
					toPichistory();
				} else {
					Dialog_upload_history();
				}

				dialog.cancel();

			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The mission's rule URL opens in a separate web view screen.
				toWebView(myMissionInfo.getRule());
				dialog.cancel();

			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();

			}
		});

		dialog.show();
	}

	private void toPichistory() {

		String data = gson.toJson(myMissionInfo);
		String data2 = gson.toJson(missionInfo);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		bundle.putString("data2", data2);
		intent.putExtras(bundle);
		intent.setClass(MissioninfoActivityBMI_PICPage.this, MissioninfoActivityPicHistory.class);
		startActivity(intent);
	}

	public void Dialog_upload_history() {

		final Dialog dialog = new Dialog(MissioninfoActivityBMI_PICPage.this, R.style.FullScreenDialog);
		dialog.setContentView(R.layout.list_only_activity);
		options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory().cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();
		imageLoader.init(config);
		Button btnBack = (Button) dialog.findViewById(R.id.btn_back);

		// tvIndex and lv are set here and filled later by mHandler_achievement, so they must exist
		// before its message arrives.
		tvIndex = (TextView) dialog.findViewById(R.id.tvIndex);
		lv = (ListView) dialog.findViewById(R.id.listView);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();

			}
		});
		GetAchievementList();
		dialog.show();
	}

	private void GetAchievementList() {

		Thread timer = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();

				HashMap map = new HashMap();
				// The request body holds only the account serial and the mission number.
				map.put("accountSerialNo", getHost().getSerialNo());
				map.put("missionNo", myMissionInfo.getMissionNo());

				String api = getText(R.string.api_getachievebymsidanduid).toString();
				String url = api;

				Gson gson = new Gson();

				String requeststr = gson.toJson(map);
				try {
					String html;
					html = HttpUtile.getHtmlByPost(url, requeststr);

					if (html != null) {

						// optString falls back to "null" when dataList is absent, which the
						// handler shows as no record.
						String data_obj = new JSONObject(html).optString("dataList", "null");
						bundle.putString("response", data_obj);
					} else {
						bundle.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(bundle);
					mHandler_achievement.sendMessage(msg);

				} catch (Exception e) {
					// On a network or parse error no message is sent, so the list stays empty.
					e.printStackTrace();
				}

			}
		});

		timer.start();
	}

	private boolean isUnapproved = false;
	private ArrayList achievelist = new ArrayList();
	private Handler mHandler_achievement = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			Bundle data = msg.getData();
			String response = data.getString("response");

			if (response.equalsIgnoreCase("null")) {
				tvIndex.setText(R.string.label_no_record);
			} else {

				try {
					achievelist = new ArrayList();
					GsonBuilder gsonb = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
					Gson gson = gsonb.create();

					Type listType = new TypeToken<List<Achievements>>() {
					}.getType();
					List list = gson.fromJson(response, listType);

					int i = 0;
					for (Object tmp : list) {

						int type = ((Achievements) tmp).getType();
						// Keeps only type 4, the type both insert methods write; i always equals
						// the list size, so add(i) appends in server order.
						if (type == 4) {

							achievelist.add(i, tmp);
							i++;
						}
					}

					// An empty result after filtering shows the no-record text, and an empty
					// adapter is still attached.
					if (achievelist.size() == 0) {
						tvIndex.setText(R.string.label_no_record);
					}

					news_Adapter myadapter = new news_Adapter();
					myadapter.setGroup(achievelist);

					lv.setAdapter(myadapter);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}

		}
	};

	/**
	 * Adapter over the filtered achievements; setGroup must be called before the list view asks
	 * for rows.
	 */
	class news_Adapter extends BaseAdapter {
		private ArrayList<Achievements> list;
		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

		private class ViewHolder {
			public ImageView image;
			public TextView status;
			public TextView date;
			public TextView note;
		}

		public void setGroup(ArrayList list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Achievements object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_uploadhistory, parent, false);

				vh = new ViewHolder();
				vh.image = (ImageView) convertView.findViewById(R.id.image);
				vh.status = (TextView) convertView.findViewById(R.id.status);
				vh.date = (TextView) convertView.findViewById(R.id.date);
				vh.note = (TextView) convertView.findViewById(R.id.note);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.date.setTextSize(17);
			vh.note.setTextSize(17);
			// note holds the values joined by commas
			String[] spiltstr = list.get(position).getNote().split("\\,");
			// The status view shows the achievement date; the date and note views hold the values.
			vh.status.setText(new GMTTransfer().showDatewithyyyymmdd(list.get(position).getId().getTimes()));
			vh.date.setTextColor(Color.GRAY);
			vh.note.setTextColor(Color.GRAY);
			// With no labels, fixed Chinese labels name three values; with 1, 2 or 3 labels, that
			// many values are shown under the mission's labels; with more than three, neither text
			// is set here.
			if (labelArray.size() == 0) {
				vh.date.setText("體重(kg)：" + spiltstr[0]);
				vh.note.setText("骨骼質量：" + spiltstr[1] + "\n體脂肪(%)：" + spiltstr[2]);
			} else {
				if (labelArray.size() == 1) {
					vh.date.setText(labelArray.get(0) + "：" + spiltstr[0]);
					vh.note.setText(" ");
				} else {
					if (labelArray.size() == 2) {
						vh.date.setText(labelArray.get(0) + "：" + spiltstr[0]);
						vh.note.setText(labelArray.get(1) + "：" + spiltstr[1]);
					} else {
						if (labelArray.size() == 3) {
							vh.date.setText(labelArray.get(0) + "：" + spiltstr[0]);
							vh.note.setText(labelArray.get(1) + "：" + spiltstr[1] + "\n" + labelArray.get(2) + "：" + spiltstr[2]);
						}
					}
				}
			}

			// The thumbnail loads through the shared image loader with the options set in findview
			// or in the history dialog.
			imageLoader.displayImage(list.get(position).getImageUrl(), vh.image, options, animateFirstListener2);

			return convertView;
		}

		public void setImg(HashMap map) {

		}

	}

	/**
	 * Passes the URL under "url" to a screen that only shows a web view.
	 */
	private void toWebView(String url) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		intent.setClass(MissioninfoActivityBMI_PICPage.this, WebViewOnlyActivity.class);
		startActivity(intent);
	}
}
