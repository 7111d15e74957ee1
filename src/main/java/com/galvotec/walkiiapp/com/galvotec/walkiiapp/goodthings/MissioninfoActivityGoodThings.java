/*
 * Hosts a two-tab mission screen for one mission passed in as JSON under the "data" intent extra.
 * onCreate runs findview first, so the FragmentTabHost is set up, then init, which parses the JSON
 * into myMissionInfo, puts the mission name in the header and adds the events page and the status
 * page as tabs. The tab fragments read the public myMissionInfo, plus getToken and getHost,
 * straight from this activity. Tab styling from MissionTabStyler is applied once after the tabs
 * exist and again on every tab change.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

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

public class MissioninfoActivityGoodThings extends BaseActivity {

	private FragmentTabHost fragmentTabHost;
	/**
	 * Set in init from the "data" extra and read directly by the tab fragments; stays null if
	 * parsing throws.
	 */
	public MyMissionInfo myMissionInfo;
	public ServiceTool serviceTool = null;

	/**
	 * The pattern lets date fields in the incoming mission JSON parse into Date values.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	GMTTransfer gmt_tool = new GMTTransfer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missioninfo_activity);
		// The layout supplies its own back button and title bar, filled in by Actionbar.
		getSupportActionBar().hide();
		// Must come before init, because init adds tabs to the host that findview sets up.
		findview();
		init();
	}

	private void init() {
		Bundle bData = this.getIntent().getExtras();
		// The launching intent must carry extras with a "data" string holding MyMissionInfo JSON.
		String data = bData.getString("data");
		try {
			myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Actionbar(myMissionInfo.getMissionName());
			fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab1").setIndicator(getText(R.string.tab_events).toString()), MissioninfoGoodThingWebPage.class, null);
			fragmentTabHost.addTab(fragmentTabHost.newTabSpec("tab2").setIndicator(getText(R.string.tab_status).toString()), MissioninfoGoodThingsStatusPage.class, null);
			// Apply global styles AFTER adding tabs so they get indicator views
			updateTab(fragmentTabHost);
			// Registered after the tabs are added, so adding them does not trigger the listener.
			fragmentTabHost.setOnTabChangedListener(listener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findview() {
		fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
	}

	private void Actionbar(String title) {
		Button btn = (Button) this.findViewById(R.id.btn_back);
		TextView textView = ((TextView) findViewById(R.id.tv_title));
		textView.setText(title);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * On each switch it selects the tab by its tag ("tab1" or "tab2") and restyles every
	 * indicator, so the selected look follows the current tab.
	 */
	private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String arg0) {
			fragmentTabHost.setCurrentTabByTag(arg0);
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
