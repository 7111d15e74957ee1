/*
 * Shows one mission's web page in a WebView and lets the user sync body-measurement data from a
 * vendor. onCreate binds views, parses the mission from the "data" extra, creates and observes
 * three ViewModels, then requests mission info. The mission-info observer loads the page and
 * decides whether the sync button is enabled. A sync click reads the stored vendor, raises a flag
 * and requests vendor website records. When the records arrive, the flag triggers the sync with
 * the collected lists, and either sync outcome reloads mission info, which closes the loop.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.InBodySyncViewModel;
import com.galvotec.walkiiapp.com.ViewModel.MissionInfoViewModel;
import com.galvotec.walkiiapp.com.ViewModel.VendorWebsiteViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.WebAppInterface;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.WebtoApp;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendor;
import com.galvotec.walkiiapp.com.runii.walkii.bean.VendorWebsite;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MissioninfoActivityInBody extends BaseActivity {
	/**
	 * Minimum gap between accepted sync clicks, measured with elapsedRealtime so wall-clock
	 * changes do not affect it.
	 */
	private static final long SYNC_BUTTON_CLICK_INTERVAL_MS = 1000;
	private Date nowdate = new Date();
	private Button btn,btnfunc;
	private TextView tvtips;
	private TextView tvCount, tv;
	private WebView webview;
	private MissionInfo mMissionInfo = null;
	private MissionInfoViewModel mMissionInfoViewModel;
	private VendorWebsiteViewModel mVendorWebsiteViewModel;
	private InBodySyncViewModel mInBodySyncViewModel;
	public MyMissionInfo myMissionInfo;
	GMTTransfer gmt_tool = new GMTTransfer();
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	ProgressBar bar;
	/**
	 * The three lists are parallel: index i in each comes from the same VendorWebsite record, and
	 * all are refilled on every delivery.
	 */
	private ArrayList<String> data1List = new ArrayList<>();
	private ArrayList<String> data2List = new ArrayList<>();
	private ArrayList<String> dateList = new ArrayList<>();
	/**
	 * Set only by a sync click and consumed by the vendor observer, so vendor data that arrives
	 * without a pending click does not start a sync.
	 */
	private boolean needSyncInBodyAfterVendorWebsiteLoaded = false;
	private long lastSyncButtonClickTime = 0L;

	private void show_info( final int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onResume() {
		super.onResume();

	}
	private void observeViewModel() {
		// Null deliveries are skipped, so the last good mission info and its screen state stay in
		// place.
		mMissionInfoViewModel.getMissionInfoLiveData().observe(this, missionInfo -> {
			if (missionInfo != null) {
				mMissionInfo = missionInfo;
				updateUIWithMissionInfo(missionInfo);
			}
		});
		mMissionInfoViewModel.getErrorLiveData().observe(this, error -> {
			// Errors are ignored here
		});
	}
	private void observeVendorWebsiteViewModel() {
		mVendorWebsiteViewModel.getVendorWebsiteLiveData().observe(this, vendorWebsites -> {
			// Clear previous data
			data1List.clear();
			data2List.clear();
			dateList.clear();

			if (vendorWebsites != null) {
				for (VendorWebsite website : vendorWebsites) {
					data1List.add(website.getData1());
					data2List.add(website.getData2());
					dateList.add(website.getDate());
				}

				// If we need to sync after loading, trigger the sync
				if (needSyncInBodyAfterVendorWebsiteLoaded) {
					// The flag is reset before the call, so a later delivery of vendor data cannot
					// sync a second time for one click.
					needSyncInBodyAfterVendorWebsiteLoaded = false;
					// data2List is passed ahead of data1List; swapping them changes which values
					// the sync receives.
					mInBodySyncViewModel.syncInBodyData(
							getHost().getSerialNo(),
							myMissionInfo.getMissionNo(),
							data2List,
							data1List
					);
				}
			}
		});
		mVendorWebsiteViewModel.getErrorLiveData().observe(this, error -> {
			// Dropping the pending flag means a later vendor result cannot sync unless the user
			// clicks again.
			needSyncInBodyAfterVendorWebsiteLoaded = false;
			show_info(R.string.label_fail);
		});
	}
	private void observeInBodySyncViewModel() {
		// Success and failure both reload mission info, so the page and button state are
		// recomputed after every sync attempt.
		mInBodySyncViewModel.getSyncResultLiveData().observe(this, result -> {
			// Sync completed successfully
			// Show success message to user
			Toast.makeText(this, getString(R.string.sync_completed), Toast.LENGTH_SHORT).show();
			// Reload mission info to refresh UI
			mMissionInfoViewModel.loadMissionInfo(
					myMissionInfo.getMissionNo(),
					getToken(),
					getHost().getSerialNo()
			);
		});
		mInBodySyncViewModel.getErrorLiveData().observe(this, error -> {
			show_info(R.string.label_fail);
			mMissionInfoViewModel.loadMissionInfo(
					myMissionInfo.getMissionNo(),
					getToken(),
					getHost().getSerialNo()
			);
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview3_sync);
		getSupportActionBar().hide();
		findview();
		init();
		// Initialize ViewModels
		mMissionInfoViewModel = new ViewModelProvider(this).get(MissionInfoViewModel.class);
		mVendorWebsiteViewModel = new ViewModelProvider(this).get(VendorWebsiteViewModel.class);
		mInBodySyncViewModel = new ViewModelProvider(this).get(InBodySyncViewModel.class);
		observeViewModel();
		observeVendorWebsiteViewModel();
		observeInBodySyncViewModel();
		// Load mission info
		mMissionInfoViewModel.loadMissionInfo(
				myMissionInfo.getMissionNo(),
				getToken(),
				getHost().getSerialNo()
		);
	}
	
	private void API_GetVendorWebsite(int i) {
		// verifyType=86
		getTypeData(i,86);
		
	}

	/**
	 * Account serial and token are read at call time, and the result comes back through the vendor
	 * website observer.
	 */
	private void getTypeData(int vendorNo, int verifyType) {
		int serialNo = getHost().getSerialNo();
		String token = getToken();
		mVendorWebsiteViewModel.loadVendorWebsite(vendorNo, serialNo, token, verifyType);
	}

	private void init() {
		// A missing extras bundle throws here, uncaught, because nothing wraps this parse.
		String json = getIntent().getExtras().getString("data");
		myMissionInfo = gson.fromJson(json, MyMissionInfo.class);
		
		Actionbar(myMissionInfo.getMissionName());
		btn.setText(R.string.btn_synced);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: a click at 5000 ms is accepted, one at 5600 is ignored (600 < 1000),
				// and one at 6100 is accepted. Only accepted clicks move the timestamp.
				long now = SystemClock.elapsedRealtime();
				if (now - lastSyncButtonClickTime < SYNC_BUTTON_CLICK_INTERVAL_MS) {
					return;
				}
				lastSyncButtonClickTime = now;
				// Step 1: Get vendor from SharedPreferences
				String vendorJson = getSharedPreferences("loc_data", MODE_PRIVATE)
						.getString("vendor", null);
				// With no stored vendor, or JSON that fails to parse, the click does nothing
				// visible and the pending flag stays unchanged.
				if (vendorJson != null) {
					try {
						Vendor vendor = gson.fromJson(vendorJson, Vendor.class);
						if (vendor != null) {
							// Step 2: Get vendorNo and call VendorWebsite API
							int vendorNo = vendor.getVendorNo();
							// The flag is raised before the request so the observer sees it when
							// the records arrive.
							needSyncInBodyAfterVendorWebsiteLoaded = true;
							API_GetVendorWebsite(vendorNo);
						}
					} catch (Exception e) {
						// Handle parsing error silently
					}
				}
			}
		});
	}

	private void updateUIWithMissionInfo(MissionInfo missionInfo) {
		try {
			Calendar startDate = Calendar.getInstance();
			// uid and token are appended as extra query parameters to the mission's own URL.
			String url = myMissionInfo.getWebViewUrl(myMissionInfo,missionInfo) +  "&uid=" + getHost().getSerialNo() + "&token=" + getToken();
			nowdate = GMTTransfer.setGMTdate(0);
			webview.loadUrl(url);
			// The button starts disabled and is re-enabled only at the end. Any exception in this
			// block therefore leaves sync unavailable.
			btn.setEnabled(false);
			btnfunc.setVisibility(View.VISIBLE);
			// The checks run in order: ended, then in preparation, then completed. The first match
			// sets the label, hides the button and stops.
			if (myMissionInfo.isEnd(GMTTransfer.setGMTdate(0))) {
				tv.setText(R.string.index_over);
				btn.setVisibility(View.INVISIBLE);
				return;
			}

			if (myMissionInfo.isPrepare(GMTTransfer.setGMTdate(0))) {
				tv.setText(R.string.index_mission_prep);
				btn.setVisibility(View.INVISIBLE);
				return;
			}
			
			// Status 2 is shown as completed, so the button is also made unclickable.
			if (mMissionInfo.getStatus() == 2) {
				btn.setVisibility(View.INVISIBLE);
				tv.setText(R.string.title_mission_completed);
				btn.setClickable(false);
				return;
			}
			

			btn.setEnabled(true);
		} catch (Exception e) {
		}
	}

	private void findview() {
		tvCount = findViewById(R.id.tv);
		btn = findViewById(R.id.btn);
		tv = findViewById(R.id.tv2);
		btnfunc = findViewById(R.id.btnupload);
		bar = findViewById(R.id.myProgressBar);
		webview = findViewById(R.id.webview);
		tvtips = findViewById(R.id.index);
		tvtips.setVisibility(View.GONE);
		tvCount.setVisibility(View.GONE);

		WebAppInterface webAppInterface = new WebAppInterface();
		webAppInterface.init(this);
		// Page scripts reach the WebAppInterface under the name "android".
		webview.addJavascriptInterface(webAppInterface, "android");
		WebtoApp.WebSetting(webview, bar);
		btnfunc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog_funcs();
			}
		});

		// Sync stays disabled until mission info arrives and updateUIWithMissionInfo decides.
		btn.setEnabled(false);
	}

	private void Actionbar(String title) {
		Button BtnBack = findViewById(R.id.btn_back);
		TextView tvTitle = findViewById(R.id.tv_title);
		tvTitle.setText(title);
		BtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public String getToken() {
		return tokenHandler.getToke(this);
	}

	public Account getHost() {
		return UserDataHandler.getAccountData(this);
	}

	private void Dialog_funcs(){
		// The dialog layout has six buttons. Three are hidden, leaving history, mission intro and
		// cancel.
		final Dialog dialog = new Dialog(this, R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_uploadselect3);
		
		TextView title =  dialog.findViewById(R.id.title);
		title.setText(R.string.label_func);
		TextView cont =  dialog.findViewById(R.id.cont);
		cont.setText(R.string.label_func_list);
		Button btn1 =  dialog.findViewById(R.id.btn1);
		Button btn2 =  dialog.findViewById(R.id.btn2);
		Button btn3 =  dialog.findViewById(R.id.btn3);
		Button btn4 =  dialog.findViewById(R.id.btn4);
		Button btn5 =  dialog.findViewById(R.id.btn5);
		Button btn6 =  dialog.findViewById(R.id.btn6);
		btn5.setVisibility(View.GONE);
		btn6.setVisibility(View.GONE);
		btn4.setVisibility(View.GONE);		
		btn1.setText(R.string.label_my_record);
		btn2.setText(R.string.btn_missionintro);
		btn3.setText(R.string.btn_cancel);
		
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The history page gets the user serial, mission number and token as query
				// parameters.
				String url = "https://www.app-host.example/test/func/inbody_history.html?uid=" + getHost().getSerialNo() + "&msid=" + myMissionInfo.getMissionNo() + "&token=" + getToken();
				toWebView(url);
				dialog.cancel();
			}
		});
		
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myMissionInfo.toRule(MissioninfoActivityInBody.this);
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Opens WebViewOnlyActivity with the target passed in the "url" extra.
	 */
	private void toWebView(String url){
		Intent it = new Intent();
		Bundle data = new Bundle();
		data.putString("url", url);
		it.putExtras(data);
		it.setClass(this, WebViewOnlyActivity.class );
		startActivity( it );
	}

}
