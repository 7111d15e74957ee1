/*
 * Events tab of MissioninfoActivityGoodThings: shows the mission's web page in a WebView and,
 * beneath it, a status label or a share button. onAttach caches the host activity.
 * onActivityCreated finds the views, configures the WebView, creates MissionInfoViewModel and
 * observes it. onResume then asks the view model to load mission info using the mission number,
 * token and account serial from the host. Each non-null MissionInfo from the LiveData triggers
 * updateUIWithMissionInfo, which builds the page URL, loads it and chooses which controls to show
 * from the mission dates. Script on the page can call android.showToast("coupon") to open the
 * coupon screen, and the settings button opens a function dialog.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.LogcatInfo;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi.MissioninfoActivityFora;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.CouponActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.util.Calendar;
import java.util.Objects;

public class MissioninfoGoodThingWebPage extends Fragment {

	private WebView mWebview;
	private MissioninfoActivityGoodThings main;
	public ServiceTool serviceTool = null;
	private MissionInfoViewModel mMissionInfoViewModel;
	private MissionInfo missionInfo = null;
	private TextView tvCount;
	private TextView tvCount_tips;
	private TextView tvStatus;
	private Button btnAction;
	private Button btnFunc;
	ProgressBar mbar;
	GMTTransfer gmt_tool = new GMTTransfer();
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * Only set to true in this class, so every onResume reloads the mission info.
	 */
	private boolean isReNewWeb = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Cached so that later callbacks can read myMissionInfo, the token and the account from
		// the host without casting again.
		main = (MissioninfoActivityGoodThings) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isReNewWeb) {
			// Relies on onActivityCreated having already created the view model; that callback
			// runs before onResume.
			mMissionInfoViewModel.loadMissionInfo(main.myMissionInfo.getMissionNo(), main.getToken(), main.getHost().getSerialNo());
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.webview4_sync, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findview();
		init();
	}

	private void init() {
        // The share button stays inert until updateUIWithMissionInfo decides the mission is
        // active.
        this.btnAction.setClickable(false);
		LogcatInfo.showinfo("API_GetMissionInfo", getClass().getName());
		mMissionInfoViewModel = new ViewModelProvider(this).get(MissionInfoViewModel.class);
		observeViewModel();
	}

	private void observeViewModel() {
		LogcatInfo.logInfo("observeViewModel", MissioninfoActivityFora.class);
		// Observers use the host activity as lifecycle owner, so updates arrive while the activity
		// is started.
		mMissionInfoViewModel.getMissionInfoLiveData().observe(getActivity(),missionInfoJson -> {
			if (missionInfoJson != null) {
				updateUIWithMissionInfo(missionInfoJson);
			}
		});

		mMissionInfoViewModel.getErrorLiveData().observe(getActivity(),errorMessage -> {
		});
	}

	private void updateUIWithMissionInfo(MissionInfo missionInfo) {
		this.missionInfo = missionInfo;
		Calendar now = Calendar.getInstance();
		// Appends uid and token to the mission's base URL, which therefore must already hold a
		// query string: a base "…?m=5" becomes "…?m=5&uid=S&token=T".
		String uri = main.myMissionInfo.getWebViewUrl(main.myMissionInfo, missionInfo) + "&uid=" + main.getHost().getSerialNo() + "&token=" + main.getToken();
		mWebview.loadUrl(uri);
        // Every control is hidden first, so each update starts from the same state before one
        // branch reveals what it needs.
        this.btnAction.setVisibility(View.GONE);
        this.tvCount_tips.setVisibility(View.GONE);
        this.tvCount.setVisibility(View.GONE);
		this.tvStatus.setVisibility(View.GONE);
		this.btnAction.setClickable(false);
		// Checks run in order: ended, not yet started, finished today, otherwise active. For
		// example, a running mission last finished yesterday falls to the last branch and shows
		// the share button.
		if (main.myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))) {//結束
			this.tvStatus.setText(R.string.index_over);
			this.tvStatus.setVisibility(View.VISIBLE);
		} else if (main.myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))) {//未開始
			this.tvStatus.setText(R.string.index_mission_prep);
			this.tvStatus.setVisibility(View.VISIBLE);
		} else if (gmt_tool.isSameDay(now, gmt_tool.showDateFromGMT(missionInfo.getFinishTime()))&&missionInfo.getStage()!=0) {//完成
			this.tvStatus.setVisibility(View.VISIBLE);
			this.tvStatus.setText(R.string.label_mission_finished);
            this.btnAction.setVisibility(View.GONE);
            this.btnAction.setClickable(false);
		} else {
			this.tvStatus.setVisibility(View.GONE);
			this.btnAction.setClickable(true);
            this.btnAction.setVisibility(View.VISIBLE);
		}
	}

	private void findview() {
		Button setting = (Button) getView().findViewById(R.id.btnsetting);
        // setting and btnFunc look up the same id, btnsetting, so the VISIBLE set further down is
        // what finally applies.
        setting.setVisibility(View.GONE);
		mbar = (ProgressBar) getView().findViewById(R.id.myProgressBar);
		this.btnAction = (Button) getView().findViewById(R.id.btn);
		this.btnFunc = (Button) getView().findViewById(R.id.btnsetting);
		this.tvCount = (TextView) getView().findViewById(R.id.tv);
		this.tvCount.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/trade.ttf"));
		this.tvCount.setVisibility(View.GONE);
		this.tvStatus = (TextView) getView().findViewById(R.id.tv2);
		this.tvCount_tips = (TextView) getView().findViewById(R.id.index);
		this.tvCount_tips.setVisibility(View.GONE);

		/********************** 設定webView物件 ***********************/
		mWebview = (WebView) getView().findViewById(R.id.webview);
		WebSettings settings = mWebview.getSettings();
		settings.setTextZoom(100);
		// 設定js執行
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// 開啟JS及註冊JS 供html
		mWebview.setWebViewClient(new WebViewClient());
		// Exposes WebAppInterface to page script as the global object "android".
		mWebview.addJavascriptInterface(new WebAppInterface(), "android");
		// 動態進度條
		mWebview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Hides the bar at 100 percent and shows it again when a later load reports less.
				if (progress == 100) {
					mbar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == mbar.getVisibility()) {
						mbar.setVisibility(View.VISIBLE);
					}
					mbar.setProgress(progress);
				}
				super.onProgressChanged(view, progress);
			}
		});

		/*********************** 資料設定 ************************/
		this.btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share opens the mission's edit web view via Mission.toNewWebviewEdit.
				Mission.toNewWebviewEdit(getActivity(), main.myMissionInfo);
			}
		});

		this.btnAction.setText(R.string.btn_share);
		this.btnAction.setTextColor(Color.WHITE);
        this.btnFunc.setVisibility(View.VISIBLE);

		this.btnFunc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog_selector();
			}
		});
	}

	public class WebAppInterface {
		@JavascriptInterface
		public void showToast(String toast) {
			if (toast == null) {
				return;
			}
			String action = toast.trim();
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}
			if ("coupon".equalsIgnoreCase(action)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toCoupon();
					}
				});
			}
		}
	}

	/**
	 * Uses the shared seven-button dialog layout: btn1 opens the history web view, btn2 opens the
	 * mission rule URL, btn4 cancels, and the others are hidden. Each action also closes the
	 * dialog.
	 */
	private void Dialog_selector() {
		final Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()), R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_uploadselect3);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView cont = (TextView) dialog.findViewById(R.id.cont);
		Button btn1 = (Button) dialog.findViewById(R.id.btn1);
		Button btn2 = (Button) dialog.findViewById(R.id.btn2);
		Button btn3 = (Button) dialog.findViewById(R.id.btn3);
		Button btn4 = (Button) dialog.findViewById(R.id.btn4);
		Button btn5 = (Button) dialog.findViewById(R.id.btn5);
		Button btn6 = (Button) dialog.findViewById(R.id.btn6);
		Button btn7 = (Button) dialog.findViewById(R.id.btn7);
		title.setText(R.string.label_func);
		cont.setText(R.string.label_func_list);
		btn1.setText(R.string.label_my_record);
		btn2.setText(R.string.btn_missionintro);
		btn4.setText(R.string.btn_cancel);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Mission.toNewWebviewHistory(getActivity(), main.myMissionInfo);
				dialog.cancel();

			}
		});
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toWebView(main.myMissionInfo.getRule());
				dialog.cancel();
			}
		});

		btn3.setVisibility(View.GONE);
		btn5.setVisibility(View.GONE);
		btn6.setVisibility(View.GONE);
		btn7.setVisibility(View.GONE);

		dialog.show();
	}

	/**
	 * Passes both mission objects as JSON under "data" and "data2" to the record list.
	 */
	private void toHistory() {
		String data = gson.toJson(main.myMissionInfo);
		String data2 = gson.toJson(missionInfo);
		Intent intent = new Intent();
		Bundle bData = new Bundle();
		bData.putString("data", data);
		bData.putString("data2", data2);
		intent.putExtras(bData);
		intent.setClass(getActivity(), MissioninfoGoodThingRecordList.class);
		startActivity(intent);
	}

	private void toWebView(String url) {
		Intent intent = new Intent();
		Bundle bData = new Bundle();
		// WebViewOnlyActivity reads the page address from the "url" extra.
		bData.putString("url", url);
		intent.putExtras(bData);
		intent.setClass(getActivity(), WebViewOnlyActivity.class);
		startActivity(intent);
	}

	private void toCoupon() {
		// Guards against a detached fragment, since startActivity needs a host.
		if (getActivity() == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(getActivity(), CouponActivity.class);
		startActivity(intent);
	}

}
