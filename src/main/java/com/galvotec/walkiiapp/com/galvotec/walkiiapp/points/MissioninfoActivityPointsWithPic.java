/*
 * Shows one mission's web page in a WebView along with a balance summed from the mission's detail
 * records, and lets the user redeem that balance through an upload screen or browse past
 * redemptions. The mission arrives as JSON in the launching intent and is parsed in onCreate.
 * Every onResume then starts two worker threads that POST to server APIs. Each thread passes its
 * result string to a main-thread Handler in a Bundle under the key "response", where the text
 * "null" marks failure. One handler builds the page URL and loads it, and the other sums durations
 * into cost, which the redeem button checks; the history dialog runs a third request whose handler
 * fills a ListView through news_Adapter.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.points;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic.ImgUplaodActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * myMissionInfo and account are set in onCreate and read by every request thread; cost is written
 * only by mHandler_list on the main thread and read by the redeem button.
 */
public class MissioninfoActivityPointsWithPic extends BaseActivity {
	private WebView webview;
	private ListView lv;
	ProgressBar bar;
	DisplayImageOptions options;
	/**
	 * Process-wide singleton; findview configures it before any row image is requested.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	private Button btn;
	private Button btnsetting;
	private TextView tv;
	public MyMissionInfo myMissionInfo;
	private TextView index;
	private Account account = new Account();
	/**
	 * Sum of the integer durations of all detail records; it is reset to 0 on failure, which
	 * blocks redemption until data loads.
	 */
	private int cost = 0;
	GMTTransfer gmt_tool = new GMTTransfer();
	/**
	 * Shared by init, the mission handler and the redeem button, so dates in mission JSON use one
	 * pattern for both parsing and serialising.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.create();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview3_sync);
		getSupportActionBar().hide();
		// findview must run first because it binds tv, btn and webview, which the handlers touch
		// later.
		findview();
		// Loaded before init and before onResume, since the request threads read the account's
		// serial number and token.
		account = account.getLocAccount(this);
		init();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, so coming back from the upload activity reloads the
		// page and recomputes the balance. myMissionInfo is set here because onCreate always
		// precedes onResume.
		API_GetMissionInfo(myMissionInfo.getMissionNo());
		API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
	}

	private void init() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The launcher must put the mission as JSON under "data"; if the extras or the key are
		// missing, the parse below fails.
		String data = bundle.getString("data");
		myMissionInfo = gson.fromJson(data, MyMissionInfo.class);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Actionbar(myMissionInfo.getMissionName());

	}

	private void findview() {

		bar = (ProgressBar) findViewById(R.id.myProgressBar);

		btn = (Button) findViewById(R.id.btn);
		tv = (TextView) findViewById(R.id.tv);
		index = (TextView) findViewById(R.id.index);
		btnsetting = (Button) findViewById(R.id.btnupload);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/trade.ttf");
		tv.setTypeface(face);
		index.setText("剩餘金額");
		webview = (WebView) findViewById(R.id.webview);

		WebSettings webSetting = webview.getSettings();

		// Fixes the text scale at 100% so the page ignores the system font-size setting.
		webSetting.setTextZoom(100);

		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);
		// A wide viewport plus overview mode make pages that carry a viewport meta tag fit the
		// screen width.
		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(true);

		// A plain WebViewClient keeps navigated links inside this WebView instead of handing them
		// to a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Hides the bar once loading completes. Any lower progress value shows it again if
				// it is hidden, so a later page load also shows progress.
				if (newProgress == 100) {
					bar.setVisibility(android.view.View.INVISIBLE);
				} else {
					if (android.view.View.INVISIBLE == bar.getVisibility()) {
						bar.setVisibility(android.view.View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		btn.setText("兌換");

		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Redemption needs a balance of at least 300. For example, detail durations 120,
				// 90 and 150 give cost 360 and open the upload screen, while 120 and 90 give 210
				// and only show a toast.
				if (cost < 300) {
					show_info("餘額不足");
				} else {
					// Passes the mission as JSON together with the current balance, so the upload
					// screen gets both without making another request.
					toImgUplaodActivity(gson.toJson(myMissionInfo), cost);
				}
			}
		});

		btnsetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog_items();
			}
		});
		// Row thumbnails are decoded as RGB_565 with power-of-two subsampling and cached in memory
		// and on disk to limit memory use in the history list.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
				.cacheOnDisc().build();

		// WeakMemoryCache lets cached bitmaps be collected under memory pressure, and FIFO loads
		// images in the order they are requested.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();

		imageLoader.init(config);
	}

	/**
	 * Runs off the main thread because HttpUtile.getHtmlByPost blocks; the result goes to
	 * mHandler_mission.
	 */
	private void API_GetMissionInfo(final int missionNo) {
		new Thread(new Runnable() {

			public void run() {
				Bundle bundle;
				bundle = new Bundle();
				String url = getText(R.string.api_getmissioninfoByid)
						.toString();
				MissionInfo missionInfo = new MissionInfo();
				MissionInfoId id = new MissionInfoId();
				id.setMissionNo(missionNo);
				// The serial number is re-read from local storage through the application context
				// rather than taken from the account field.
				id.setAccountSerialNo(account.getLocAccount(
						getApplicationContext()).getSerialNo());
				missionInfo.setId(id);

				// The body wraps the id object under "missionInfo". For example, mission 7 is sent
				// as a missionInfo whose id carries missionNo 7 and the account serial number.
				Map map = new HashMap();
				map.put("missionInfo", missionInfo);

				Gson gson = new GsonBuilder().setDateFormat(
						"yyyy-MM-dd HH:mm:ss").create();
				String parameter = gson.toJson(map);
				try {
					String response = HttpUtile.getHtmlByPost(url, parameter);
					JSONObject json = new JSONObject(response);
					// Only the nested "missionInfo" value is forwarded; if the key is missing, a
					// throw sends control to the failure message.
					String LocSelMissionInfoString = json
							.getString("missionInfo");
					if (response != null) {
						bundle.putString("response", LocSelMissionInfoString);
					} else {
						bundle.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(bundle);
					mHandler_mission.sendMessage(msg);

				} catch (Exception e) {
					// Any network or JSON error still posts a message, so the handler always runs
					// and shows the failure toast.
					e.printStackTrace();
					bundle.putString("response", "null");
					Message msg = new Message();
					msg.setData(bundle);
					mHandler_mission.sendMessage(msg);
				}
			}

		}).start();

	}

	/**
	 * Created on the main thread during field initialisation, so handleMessage runs on the UI
	 * thread and may touch the WebView.
	 */
	private Handler mHandler_mission = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			if (response.equalsIgnoreCase("null")) {
				show_info("任務資料讀取失敗");
				return;
			}
			try {
				MissionInfo missionInfo = gson.fromJson(response,
						MissionInfo.class);

				// Checks whether the mission's base URL already ends with "&". An empty note
				// throws here, and the catch below prints the message without loading a page.
				boolean flag = myMissionInfo.getNote()
						.substring(myMissionInfo.getNote().length() - 1)
						.equalsIgnoreCase("&");
				String url = null;
				// The query carries user id, mission number, token and the server's status, stage,
				// distance, calories, duration and group; it is appended directly after a trailing
				// "&".
				if (flag) {
					url = myMissionInfo.getNote() + "uid="
							+ account.getSerialNo() + "&msid="
							+ myMissionInfo.getMissionNo() + "&token="
							+ account.getToken(getApplicationContext())
							+ "&status=" + missionInfo.getStatus() + "&stage="
							+ missionInfo.getStage() + "&dist="
							+ missionInfo.getDistance() + "&kcal="
							+ missionInfo.getCalories() + "&dur="
							+ missionInfo.getDuration() + "&group="
							+ missionInfo.getGroupNo();
				} else {
					// Otherwise the first separator depends on whether a query string exists:
					// "page.html" becomes "page.html?uid=...", while "page.html?a=1" becomes
					// "page.html?a=1&uid=...".
					url = myMissionInfo.getNote() + (myMissionInfo.getNote().contains("?") ? "&uid=" : "?uid=")
							+ account.getSerialNo() + "&msid="
							+ myMissionInfo.getMissionNo() + "&token="
							+ account.getToken(getApplicationContext())
							+ "&status=" + missionInfo.getStatus() + "&stage="
							+ missionInfo.getStage() + "&dist="
							+ missionInfo.getDistance() + "&kcal="
							+ missionInfo.getCalories() + "&dur="
							+ missionInfo.getDuration() + "&group="
							+ missionInfo.getGroupNo();
				}
				webview.loadUrl(url);

				Calendar ca = Calendar.getInstance();

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

		}
	};

	/**
	 * Short toast used for the failure and low-balance messages.
	 */
	private void show_info(String msg) {
		Toast toast = Toast.makeText(this, msg,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	private void Actionbar(String name) {
		Button iv = (Button) findViewById(R.id.btn_back);
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(name);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void Dialog_items() {
		// Menu dialog offering three actions: record history, the mission rules page, and cancel.
		final Dialog dialog = new Dialog(this, R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_uploadselect);
		Button btn = (Button) dialog.findViewById(R.id.btn);
		Button btn2 = (Button) dialog.findViewById(R.id.btn2);
		Button btn3 = (Button) dialog.findViewById(R.id.btn3);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView cont = (TextView) dialog.findViewById(R.id.cont);
		title.setText(R.string.label_func);
		cont.setText(R.string.label_func_list);

		btn3.setText(R.string.label_my_record);
		btn.setText(R.string.btn_missionintro);
		btn2.setText(R.string.btn_cancel);

		btn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the history dialog first, then closes this menu.
				Dialog_history();
				dialog.cancel();
			}
		});
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the mission's rule URL in a separate WebView screen.
				toWebView(myMissionInfo.getRule());
				dialog.cancel();
			}
		});
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();

			}
		});

		dialog.show();

	}

	private void toWebView(String url) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		intent.setClass(this, WebViewOnlyActivity.class);
		startActivity(intent);
	}

	private void toImgUplaodActivity(String data, int cost) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		bundle.putInt("cost", cost);
		intent.putExtras(bundle);
		intent.setClass(this, ImgUplaodActivity.class);
		startActivity(intent);
	}

	/**
	 * Fetches the mission's detail records for this account; mHandler_list sums their durations
	 * into the balance.
	 */
	private void API_GetMissionInfoDetailList(final int missionNo) {
		new Thread(new Runnable() {
			public void run() {
				Bundle bundle = new Bundle();
				Map map = new HashMap();
				map.put("accountSerialNo", account.getSerialNo());
				map.put("missionNo", missionNo);

				String url = getText(R.string.api_getMissionInofDetailList)
						.toString();

				// Plain Gson is enough because the body holds only the serial number and the
				// mission number.
				Gson gson = new Gson();
				String parameter = gson.toJson(map);
				try {
					String response = HttpUtile.getHtmlByPost(url, parameter);

					JSONObject json = new JSONObject(response);
					String LocSelMissionInfoListString = json
							.getString("dataList");

					if (response != null) {
						bundle.putString("response",
								LocSelMissionInfoListString);
						Message msg = new Message();
						msg.setData(bundle);
						mHandler_list.sendMessage(msg);

					}

				} catch (Exception e) {
					// Failures send the "null" marker, so the handler resets the balance to 0.
					e.printStackTrace();
					bundle.putString("response", "null");
					Message msg = new Message();
					msg.setData(bundle);
					mHandler_list.sendMessage(msg);

				}
			}
		}).start();

	}

	/**
	 * Recomputes cost from zero on every result, so repeated resumes do not add up earlier totals.
	 */
	private Handler mHandler_list = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String response = msg.getData().getString("response");
			if (response.equalsIgnoreCase("null")) {
				// On failure the screen shows a zero balance, which also keeps the redeem button
				// blocked.
				cost = 0;
				tv.setText("0");
				return;
			}
			try {
				cost = 0;
				Gson gson = new GsonBuilder().setDateFormat(
						"yyyy-MM-dd HH:mm:ss").create();
				Type type = new TypeToken<List<MissionInfoDetail>>() {
				}.getType();
				List<MissionInfoDetail> dataList = gson
						.fromJson(response, type);

				// Adds each record's duration after intValue; for example, durations 90 and 45
				// give 135, and an empty list leaves cost at 0.
				for (MissionInfoDetail data : dataList) {
					cost = cost + data.getDuration().intValue();
				}
				tv.setText(cost + "");

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

		}
	};

	/**
	 * Full-screen dialog listing past redemptions. lv is rebound to this dialog's list before the
	 * request starts, so the handler fills the list that is visible.
	 */
	public void Dialog_history() {
		final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
		dialog.setContentView(R.layout.missioninfo_bmi_page);
		Button btnback = (Button) dialog.findViewById(R.id.btn_back);
		lv = (ListView) dialog.findViewById(R.id.listView);
		btnback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();

			}
		});
		API_GetImgList();
		dialog.show();
	}

	/**
	 * Fetches achievement records for this account and mission. On any exception no message is
	 * posted, so the list stays empty.
	 */
	private void API_GetImgList() {
		new Thread(new Runnable() {
			public void run() {
				Bundle bundle = new Bundle();
				Map map = new HashMap();
				map.put("accountSerialNo", account.getSerialNo());
				map.put("missionNo", myMissionInfo.getMissionNo());

				String url = getText(R.string.api_getachievebymsidanduid)
						.toString();

				Gson gson = new Gson();
				String parameter = gson.toJson(map);
				try {
					String response = HttpUtile.getHtmlByPost(url, parameter);

					JSONObject json = new JSONObject(response);
					String LocSelMissionInfoListString = json
							.getString("dataList");

					if (response != null) {
						bundle.putString("response",
								LocSelMissionInfoListString);
					} else {
						bundle.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(bundle);
					mHandler_.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}).start();

	}

	/**
	 * Copies the parsed achievements into a raw ArrayList and attaches a fresh adapter, replacing
	 * any earlier one.
	 */
	private Handler mHandler_ = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			if (response.equalsIgnoreCase("null")) {
				return;
			}
			try {

				Gson gson = new GsonBuilder().setDateFormat(
						"yyyy-MM-dd HH:mm:ss").create();
				Type type = new TypeToken<List<Achievements>>() {
				}.getType();
				List<Achievements> dataList = gson
						.fromJson(response, type);
				ArrayList _list = new ArrayList();
				for (Achievements rankList : dataList) {
					_list.add(rankList);
				}

				news_Adapter adapter = new news_Adapter();
				adapter.setGroup(_list);
				lv.setAdapter(adapter);

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}

		}
	};

	/**
	 * ViewHolder-based adapter. setGroup must be called before it is attached, because getCount
	 * reads list directly.
	 */
	class news_Adapter extends BaseAdapter {
		private ArrayList list;

		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

		public void setGroup(ArrayList data) {
			list = data;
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

		public View getView(int position, View v, ViewGroup p) {
			View rowView = v;
			ViewHolder viewHolder;
			// A new row is inflated and its views are cached in the tag; recycled rows reuse the
			// cached holder and only their contents are rebound.
			if (rowView == null) {
				rowView = getLayoutInflater().inflate(
						R.layout.list_pointslist, p, false);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) rowView
						.findViewById(R.id.image);
				viewHolder.name = (TextView) rowView.findViewById(R.id.name);
				viewHolder.cost = (TextView) rowView.findViewById(R.id.cost);
				viewHolder.date = (TextView) rowView.findViewById(R.id.date);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}

			Achievements data = (Achievements) list
					.get(position);
			viewHolder.name.setText("兌換項目: " + data.getTitle());
			viewHolder.cost.setText("兌換金額: " + data.getDuration());

			// The date comes from the record id's timestamp, formatted by GMTTransfer.
			viewHolder.date.setText(gmt_tool.showDatewithyyyymmdd(data.getId()
					.getTimes()));
			// Loads the thumbnail asynchronously with the shared options and reports loading
			// events to the listener.
			imageLoader.displayImage(data.getImageUrl(), viewHolder.image,
					options, animateFirstListener2);
			return rowView;
		}

		public void setImg(HashMap myimage) {
		}

		public void updateInfo(int row_index) {
			// Converts an adapter position to a child index among the visible rows; for example,
			// row 12 with first visible position 10 is child 2. Rows above the visible range, or
			// with no child view, return early.
			int firstLisPos = lv.getFirstVisiblePosition();
			int rowPosition = row_index - firstLisPos;
			if (rowPosition < 0)
				return;
			View view = lv.getChildAt(rowPosition);
			if (view == null) {
				return;
			}
		}

		private class ViewHolder {
			public ImageView image;
			public TextView name;
			public TextView cost;
			public TextView date;
		}
	}
}
