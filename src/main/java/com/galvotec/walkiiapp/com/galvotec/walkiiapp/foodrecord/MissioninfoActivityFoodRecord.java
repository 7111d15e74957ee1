/*
 * Shows one mission as two tabs, events and status, hosted in a FragmentTabHost. The mission comes
 * from JSON in the "data" extra. onCreate runs findview before init because the tab host must be
 * set up before tabs are added. After the screen is built, it asks for storage permissions if read
 * access is not granted. Every tab change re-applies MissionTabStyler so the tabs keep a uniform
 * look.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.foodrecord;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.base.MissionTabStyler;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.text.SimpleDateFormat;

public class MissioninfoActivityFoodRecord extends BaseActivity {
	private FragmentTabHost fragmentTabHost;
	private int position;
	public MyMissionInfo myMissionInfo;
	public ServiceTool serviceTool = null;
	public boolean isSync = false;
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	GMTTransfer gmt_tool = new GMTTransfer();
	
	/**
	 * Both permissions are requested together with request code 1, though only the read permission
	 * is checked.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missioninfo_activity);
		getSupportActionBar().hide();
		findview();
		init();

		verifyStoragePermissions(this);
	}

	private static void verifyStoragePermissions(Activity activity) {

		try {
			// Check whether storage read permission is granted
			int permission = ActivityCompat.checkSelfPermission(activity,
					"android.permission.READ_EXTERNAL_STORAGE");
			// requestPermissions only shows the system dialog, and the grant result is not read in
			// this method.
			if (permission != PackageManager.PERMISSION_GRANTED) {
				// Not granted: request the storage permissions, which shows a dialog
				ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void init() {
		Bundle b = getIntent().getExtras();
		String json = b.getString("data");
		// getInt returns 0 when "position" is absent.
		position = b.getInt("position");
		// If the parse or tab setup throws, the trace is printed and the screen stays without
		// tabs.
		try {
			myMissionInfo = gson.fromJson(json, MyMissionInfo.class);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Actionbar(myMissionInfo.getMissionName());
			// The tab tags "tab1" and "tab2" are what the change listener receives as tabId.
			fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events).toString()), MissioninfoActivityFoodRecordWeb.class, null);
			fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status).toString()), MissioninfoActivityFoodRecordImgList.class, null);
			// Styling runs once after both tabs exist and again on every tab change.
			updateTab(fragmentTabHost);		
			fragmentTabHost.setOnTabChangedListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void findview() {
		fragmentTabHost = findViewById(android.R.id.tabhost);
		// setup must run before any addTab call, which is why findview precedes init in onCreate.
		fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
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
	
	// Builds a tab view showing the given label
	private View getViewSetting(String tabTxt)
	{
		// The view is inflated without a parent, so the caller must attach it.
		View tabView = getLayoutInflater().inflate(R.layout.tab_medal, null);
		TextView tv_content = tabView.findViewById(R.id.label);
		tv_content.setText(tabTxt);
		return tabView;
	}
	

	    
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			fragmentTabHost.setCurrentTabByTag(tabId);
			// Restyling after each switch keeps the selected and unselected tabs visually current.
			updateTab(fragmentTabHost);
		}
    };
    
	public String getToken() {
		return tokenHandler.getToke(this);
	}
	
	public Account getHost() {
		return UserDataHandler.getAccountData(this);
	}

	private void updateTab(final TabHost tabHost) {
		MissionTabStyler.apply(tabHost);
	}
}
