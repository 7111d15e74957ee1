/*
 * Shows a mission's web page for the host MissioninfoActivityPicWithScore and a share button whose
 * state follows the mission's timing and the user's progress. onAttach keeps the host, findview
 * wires the views, and init sends a limit request. Each onResume then asks for the user's mission
 * record, and mHandler parses the JSON reply. The handler builds the page URL with the progress
 * fields, loads it and decides whether the button is offered. The function button opens a dialog
 * that leads to a history page or the rule page, and the helper methods start activities with a
 * URL and the serialized mission.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.pic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.dataservice.MissionDataService;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.funcWebUrl;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webview.MissioninfoActivityWebviewEdit;

import java.util.Calendar;
import java.util.Locale;

public class MissioninfoActivityPicWithScoreWebtab extends Fragment {

	private Button btn, btnFunc;
	private TextView tv, tv2, index;
	/**
	 * Host activity, cast in onAttach; it supplies myMissionInfo, the host serial number and the
	 * token used in every URL, so any other host type fails with ClassCastException when
	 * attaching.
	 */
	private MissioninfoActivityPicWithScore main;
	private WebView webview;
	private ListView lv_Unapproved;
	ProgressBar mProgressbar;
	DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类

	private MissioninfoDataService missionInfoDataService = new MissioninfoDataService();
	ImageLoader imageLoader = ImageLoader.getInstance();
	private MissionDataService missionDataService = new MissionDataService();
	/**
	 * Last parsed record; reset to null when the reply is the literal text "null".
	 */
	private MissionInfo missionInfo = null;
	GMTTransfer gmt_tool = new GMTTransfer();
	/**
	 * The date pattern applies both when parsing replies and when serializing myMissionInfo into
	 * intent extras.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * Created with the fragment on the main thread, so the no-argument Handler delivers the
	 * service reply on the UI thread where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String res = b.getString("response");
			// A "null" reply means no record yet: only the field is cleared, and the page, labels
			// and button keep their earlier state.
			if (res.equalsIgnoreCase("null")) {
				missionInfo = null;
			} else {
				try {
					MissionInfo info = gson.fromJson(res, MissionInfo.class);
					missionInfo = info;
					String path = "";
					// Picks the separator before uid. A note like "page?a=1&" gets "uid=",
					// "page?a=1" gets "&uid=", and "page" gets "?uid=".
					String _url = main.myMissionInfo.getNote().endsWith("&") ? "&" : "";
					if (_url.equalsIgnoreCase("&")) {
						path = main.myMissionInfo.getNote() + "uid=";
					} else if (main.myMissionInfo.getNote().contains("?")) {
						path = main.myMissionInfo.getNote() + "&uid=";
					} else
						path = main.myMissionInfo.getNote() + "?uid=";
					// Appends identity, token, progress fields and a language flag (0 or 1 from
					// getLanguageEnv) so the page can render the user's own result.
					path += main.getHost().getSerialNo() + "&msid=" + main.myMissionInfo.getMissionNo() + "&token="
							+ main.getToken() + "&status=" + info.getStatus() + "&stage=" + info.getStage() + "&dist="
							+ info.getDistance() + "&kcal=" + info.getCalories() + "&score=" + info.getScore()
							+ "&dur=" + info.getDuration() + "&group=" + info.getGroupNo() + "&lng="
							+ getLanguageEnv();

					// Captured once so the same-day test below compares the finish time against
					// this moment.
					Calendar GMTcalendar = Calendar.getInstance();
					webview.loadUrl(path);
					tv.setText("" + info.getStage());
					tv.setVisibility(View.INVISIBLE);
					index.setVisibility(View.INVISIBLE);

					// Checked in order: ended, then not yet started, then already finished by the
					// user; only when none match can the share button appear.
					if (main.myMissionInfo.isEnd(gmt_tool.setGMTdate(0))) {// 如果过期就不能做
						btn.setVisibility(View.GONE);
						tv2.setText(R.string.title_mission_completed);
						tv2.setVisibility(View.VISIBLE);
						btn.setClickable(false);
					} else if (main.myMissionInfo.isPrepare(gmt_tool.setGMTdate(0))) {// 如果未开始
						btn.setVisibility(View.GONE);
						tv2.setVisibility(View.VISIBLE);
						tv2.setText(R.string.index_unstart);
						btn.setClickable(false);
					} else {
						if (main.myMissionInfo.isMissionFinished()) {
							btn.setVisibility(View.GONE);
							tv2.setVisibility(View.VISIBLE);
							tv2.setText(R.string.title_mission_completed);
							btn.setClickable(false);

						} else {
							// With the once-only flag set, a record with nonzero stage finished
							// today shows the finished label. A stage 0 record, or one finished on
							// an earlier day, still gets the share button.
							if (missionDataService.isOnlyOnceLimite) {
								if (info.getStage() != 0
										&& gmt_tool.isSameDay(GMTcalendar, gmt_tool.showDateFromGMT(info.getFinishTime()))) {
									tv2.setVisibility(View.VISIBLE);
									tv2.setText(R.string.label_mission_finished);
									btn.setVisibility(View.GONE);
									btn.setClickable(false);
								} else {
									btn.setVisibility(View.VISIBLE);
									btn.setClickable(true);
									btn.setText(R.string.btn_share);
									btn.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											toScoreEdit();
										}
									});
								}
							} else {
								btn.setVisibility(View.VISIBLE);
								btn.setClickable(true);
								btn.setText(R.string.btn_share);
								btn.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										toScoreEdit();
									}
								});
							}
						}
					}
				} catch (Exception e) {
					// Any parse or view error is only printed, so the button stays non-clickable
					// as init left it.
					System.out.println(e.getMessage());
				}
			}

		}
	};

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.main = (MissioninfoActivityPicWithScore) activity;
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.webview4_sync, container, false);

	}

	/**
	 * findview needs the view from onCreateView, and init must follow it because it touches btn.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findview();
		init();
	}

	private void init() {
		missionDataService.API_ConfirmPostAndWordsLimite(main.myMissionInfo.getMissionNo(), getActivity());
		// The button stays inert until mHandler has judged the mission state.
		btn.setClickable(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the edit page reloads the URL with fresh
		// progress values.
		missionInfoDataService.API_GetMissionInfo(main.myMissionInfo.getMissionNo(), main.getHost().getSerialNo(),
				getActivity(), mHandler);
	}

	private void findview() {
		View view = getView();
		// Same view as btnFunc; hidden here but made visible again at the end of this method.
		Button btnset = (Button) view.findViewById(R.id.btnsetting);
		btnset.setVisibility(View.GONE);
		mProgressbar = (ProgressBar) view.findViewById(R.id.myProgressBar);
		btn = (Button) view.findViewById(R.id.btn);
		btnFunc = (Button) view.findViewById(R.id.btnsetting);
		tv = (TextView) view.findViewById(R.id.tv);
		tv2 = (TextView) view.findViewById(R.id.tv2);
		tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));
		tv.setVisibility(View.GONE);
		index = (TextView) view.findViewById(R.id.index);
		index.setText(R.string.label_sharecount);
		index.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);
		// WebView
		webview = (WebView) view.findViewById(R.id.webview);
		WebSettings settings = webview.getSettings();
		// A fixed 100% zoom keeps the page's text size independent of the system font scale.
		settings.setTextZoom(100);// 设置文字大小
		// 设置支持JavaScript脚本
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Together with overview mode, the page is laid out at its own width and zoomed out to fit
		// the screen.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// A plain client keeps followed links inside this WebView instead of handing them to
		// another app.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides; the next load's lower progress shows it again.
				if (newProgress == 100) {
					mProgressbar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == mProgressbar.getVisibility()) {
						mProgressbar.setVisibility(View.VISIBLE);
					}
					mProgressbar.setProgress(newProgress);

				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// Provisional listener; mHandler replaces it whenever it offers the share button.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toScoreEdit();// 前往上传页面
			}
		});
		btn.setTextColor(Color.WHITE);
		btn.setText(R.string.btn_check);
		btnFunc.setVisibility(View.VISIBLE);
		btnFunc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dialog_selector();
			}
		});
	}

	/**
	 * Function menu built from a seven-button layout; only record history, mission rules and
	 * cancel are shown.
	 */
	private void Dialog_selector() {
		final Dialog dialog;
		dialog = new Dialog(getActivity(), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_uploadselect3);
		TextView tv1 = (TextView) dialog.findViewById(R.id.title);
		tv1.setText(R.string.label_func);
		TextView tv2 = (TextView) dialog.findViewById(R.id.cont);
		tv2.setText(R.string.label_func_list);
		Button btn1 = (Button) dialog.findViewById(R.id.btn1);
		Button btn2 = (Button) dialog.findViewById(R.id.btn2);
		Button btn3 = (Button) dialog.findViewById(R.id.btn3);
		Button btn4 = (Button) dialog.findViewById(R.id.btn4);
		Button btn5 = (Button) dialog.findViewById(R.id.btn5);
		Button btn6 = (Button) dialog.findViewById(R.id.btn6);
		Button btn7 = (Button) dialog.findViewById(R.id.btn7);
		btn1.setText(R.string.label_my_record);
		btn2.setText(R.string.btn_missionintro);
		btn3.setVisibility(View.GONE);
		btn4.setText(R.string.btn_cancel);// 关闭
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toPichistory();
				dialog.cancel();
			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The mission's rule string is used directly as the page URL.
				toWebView(main.myMissionInfo.getRule());
				dialog.cancel();
			}
		});

		btn5.setVisibility(View.GONE);
		btn6.setVisibility(View.GONE);
		btn7.setVisibility(View.GONE);

		dialog.show();
	}

	/**
	 * Returns 0 for any Chinese locale: zh-CN and zh-TW return early, and other zh countries reach
	 * the final return. Every other language returns 1.
	 */
	private int getLanguageEnv() {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		String country = l.getCountry().toLowerCase();
		if ("zh".equals(language)) {
			if ("cn".equals(country)) {
				return 0;
			} else if ("tw".equals(country)) {
				return 0;
			}
		} else {
			return 1;
		}
		return 0;
	}

	/**
	 * Opens the history page in the edit activity, passing the URL and the JSON form of
	 * myMissionInfo under the keys "url" and "mymissioninfo".
	 */
	private void toPichistory() {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		new funcWebUrl();
		data.putString("url", "https://www.service-host.example/test/func/food_checklist_history.html");
		data.putString("mymissioninfo", gson.toJson(main.myMissionInfo));
		intent.putExtras(data);
		intent.setClass(getActivity(), MissioninfoActivityWebviewEdit.class);
		startActivity(intent);
	}

	/**
	 * Opens the given URL in a plain web view activity; only the "url" extra is passed.
	 */
	private void toWebView(String url) {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putString("url", url);
		intent.putExtras(data);
		intent.setClass(getActivity(), WebViewOnlyActivity.class);
		startActivity(intent);
	}

	/**
	 * Same extras as toPichistory, but pointing at the tag edit page; it is reached from every
	 * share or check button listener.
	 */
	private void toScoreEdit() {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		new funcWebUrl();
		data.putString("url", "https://www.service-host.example/test/func/pic_tag_edit.html");
		data.putString("mymissioninfo", gson.toJson(main.myMissionInfo));
		intent.putExtras(data);
		intent.setClass(getActivity(), MissioninfoActivityWebviewEdit.class);
		startActivity(intent);
		return;
	}
}
