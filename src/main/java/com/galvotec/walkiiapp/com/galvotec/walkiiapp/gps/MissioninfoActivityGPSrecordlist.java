/*
 * Shows the current user's records for one mission as a list, each labelled with a description and
 * a finish date and time. init decodes the two JSON extras, "data" and "data2", and starts a chain
 * of two requests. The first handler maps each mission-detail category number to its description,
 * and only then requests the user's records. The second handler parses the records and installs an
 * infoList adapter, which looks up each row's label in that map by the record's duration. Because
 * the requests are chained, the map is filled before any row is drawn.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gps;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.dataservice.MissioninfoDetailDataService;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MissioninfoActivityGPSrecordlist extends BaseActivity {

	// 任務訊息
	private MissionInfo missionInfo;
	private MyMissionInfo myMissionInfo;
	/**
	 * text shows the no-data status message, or a blank when the list has data.
	 */
	private TextView text, tvData, tvindex1, MyRecord;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.missioninfo_detail_page);
		getSupportActionBar().hide();

		findview();
		init();

	}


	/**
	 * Replaced with a fresh list on every record response.
	 */
	private ArrayList missiondetiallist = new ArrayList<MissionInfoDetail>();
	private List<MissionDetail> MissionDetaillist = new ArrayList<>();
	private Dialog dialog;
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();


	/**
	 * Maps category number to desc1. For example, category "3" is stored under key 3.
	 */
	private HashMap<Integer, String> missiondetildata = new HashMap<Integer, String>();

	/**
	 * The Handler is built without an explicit Looper, so it uses the looper of the thread that
	 * creates the activity, the main thread, and its handlers may touch views.
	 */
	private Handler mHandler_mission_list = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String res = b.getString("response");
			// A literal "null" response stops the chain here, so the records are never requested
			// and the list stays empty.
			if (res.equalsIgnoreCase("null"))
			{
				return;
			}

			try
			{
				List<MissionDetail> list = gson.fromJson(res, new TypeToken<List<MissionDetail>>()
				{
				}.getType());
				for (MissionDetail t : list)
				{
					// parseInt throws on a non-numeric category. The catch below then also skips
					// the record request, because it sits in the same try block.
					missiondetildata.put(Integer.parseInt(t.id.category), t.desc1);
				}
				// 取得任務詳細細節
				MissioninfoDetailDataService mService = new MissioninfoDetailDataService();
				// This request starts only after the map is filled, so infoList can look up
				// labels.
				mService.API_GetMissionInfoDetailListWithHandler(myMissionInfo.getMissionNo(), getHost().getSerialNo(), getApplicationContext(), mHandler);
			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
			}
		}
	};
	private Handler mHandler = new Handler()
			{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String res = b.getString("response");
			if (res.equalsIgnoreCase("null"))
			{
				text.setText(R.string.label_no_data);
				return;
			}

			try
			{

				missiondetiallist = new ArrayList<MissionInfoDetail>();
				List<MissionInfoDetail> list = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson(res,
						new TypeToken<List<MissionInfoDetail>>()
				{
				}.getType());
				for (MissionInfoDetail t : list)
				{
					missiondetiallist.add(t);
				}
				// The status text shows no data for an empty list and is blanked otherwise.
				if (missiondetiallist.size() == 0)
					text.setText(R.string.label_no_data);
				else
					text.setText(" ");

				infoList iList = new infoList();
				iList.setGroup(missiondetiallist);
				lv.setAdapter(iList);
			}
			catch (Exception e)
			{
				System.out.println(e.getMessage());
				text.setText(R.string.label_no_data);
			}

		}
			};
	private ListView lv;

	private void init() {

	

		// "data" holds the user's mission entry as JSON, and "data2" holds the mission itself.
		Bundle b = getIntent().getExtras();
		String s = b.getString("data");
		String s2 = b.getString("data2");
		myMissionInfo = gson.fromJson(s, MyMissionInfo.class);
		missionInfo = gson.fromJson(s2, MissionInfo.class);
		setData(missionInfo);

		// Starts the request chain; its result goes to mHandler_mission_list.
		MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), MissioninfoActivityGPSrecordlist.this, mHandler_mission_list);

	}



	private void findview() {
		text = (TextView) findViewById(R.id.text);
		lv = (ListView) findViewById(R.id.listView);
		tvData = (TextView) findViewById(R.id.data);
		tvindex1 = (TextView) findViewById(R.id.index_1);
		MyRecord = (TextView) findViewById(R.id.my_record);
		MyRecord.setText(R.string.label_my_record);


		Button btn_back = (Button) findViewById(R.id.btn_back);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.title_event_record);
		btn_back.setOnClickListener(onClick);
	}

	class infoList extends BaseAdapter
	{
		private ArrayList<MissionInfoDetail> list;

		public void setGroup(ArrayList i)
		{
			list = i;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.list_missioninfodetail, parent, false);
				holder = new ViewHolder();
				holder.tvdata = (TextView) convertView.findViewById(R.id.data);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.unit = (TextView) convertView.findViewById(R.id.unit);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final MissionInfoDetail listdata = list.get(position);
			// The duration is used as the category key. With no match, desc becomes "", and split
			// still returns one element, so PoseData[0] always exists.
			String desc = missiondetildata.get(listdata.getDuration());
			String PoseData[] = (desc == null ? "" : desc).split(",");

			// Math.min keeps substring in range. For example, "Squat,10" shows as "Squat", and
			// longer text is cut to 16 characters.
			holder.tvdata.setText(PoseData[0].substring(0, Math.min(PoseData[0].length(), 16)));
			holder.unit.setVisibility(View.INVISIBLE);
			GMTTransfer gmt = new GMTTransfer();
			// The formatted value is split on spaces: index 0 is the date and index 1 is the time,
			// shown on two lines. The text must contain a space, or datetime[1] throws.
			String datetime[] = gmt.showDatewithyyyymmddhhmmss_WithTimeZon(listdata.getFinishTime(), listdata.getTimeZone()).split(" ");
			holder.date.setText(datetime[0] + "\n" + datetime[1]);
			return convertView;
		}

		private class ViewHolder
		{
			public TextView tvdata, date, unit;

		}
	}

	/**
	 * 返回按鈕事件
	 */
	private View.OnClickListener onClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			finish();
		}
	};
	/**
	 * Reads the stored account again on each call.
	 */
	private Account getHost()
	{

		Account account = UserDataHandler.getAccountData(this);
		return account;
	}

	private void setData(MissionInfo missionInfo)
	{
		tvData.setVisibility(View.INVISIBLE);
		tvindex1.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Maps pose numbers 0 to 8 to their string resources; any other value returns the knee-kick
	 * name.
	 */
	private int getPoseName(int pose)
	{

		switch (pose)
		{
		case 0:
			return R.string.pd_squat;
		case 1:
			return R.string.pd_SkaterHops;
		case 2:
			return R.string.pd_StandingObliqueCrunches;
		case 3:
			return R.string.pd_boxing;
		case 4:
			return R.string.pd_jumpingjack;
		case 5:
			return R.string.pd_Burpees;
		case 6:
			return R.string.pd_Windmill;
		case 7:
			return R.string.pd_Fly;
		case 8:
			return R.string.pd_lungSquat;

		}

		return R.string.pd_kneekick;
	}
	

}
