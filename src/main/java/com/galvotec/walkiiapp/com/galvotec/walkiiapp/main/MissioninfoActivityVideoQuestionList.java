/*
 * Lists a mission's answer choices and records which one the user picks. init decodes the
 * MyMissionInfo from the "data" extra and requests the choices through
 * MissionDetail.API_GetMissionDetail. mHandler_list decodes them, keeps the item whose param is 1
 * as the correct answer in ans, and installs the adapter and click listener. A tap opens a
 * confirmation dialog. Confirming posts the choice on a worker thread and shows a result dialog,
 * and closing that dialog by button or back key finishes the activity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.StepCalculate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 顯示MissionDetail的列表
 */

public class MissioninfoActivityVideoQuestionList extends FragmentActivity {

	private List<MissionDetail> list;
	private MyMissionInfo myMissionInfo;
	private Button btnmore;
	private ArrayList<StepCalculate> dataarray=new ArrayList<>();
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	GMTTransfer gmt_tool = new GMTTransfer();
	private ListView lv ;
	/**
	 * The correct-answer item. It stays null if no item has param 1, and then the result dialog
	 * leaves out the answer line.
	 */
	private MissionDetail ans=null;
		/**
		 * Created on the main thread, so the list and adapter are set up where view changes are
		 * allowed. A response of "null" is ignored.
		 */
		private Handler mHandler_list = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle extras = msg.getData(); // 接值的謝法 (bundle)
			String value = extras.getString("response");
			if (!(value.equalsIgnoreCase("null"))) {
				try {
					Type collectionType = new TypeToken<List<MissionDetail>>() {
					}.getType();
					list = gson.fromJson(value, collectionType);

						// If several items have param 1, the last one wins.
						for(int i=0;i<list.size();i++){
							if(list.get(i).param==1){
								ans=list.get(i);
							}
						}
					infoList adapterinfo =new infoList();

					adapterinfo.setGroup(list);

					lv.setOnItemClickListener(listener);
					lv.setAdapter(adapterinfo);


				} catch (Exception e) {
					System.out.println(e.getMessage());
				}

			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {

			// The item's param is passed on as the chosen answer, and 1 counts as correct in
			// Diolgo_finish.
			MissionDetail info=list.get(position);
			Diolgo_confirmAswer(info.desc1,info.param,position);

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videolist_activity);
		findview();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();   // Always call the superclass method first
	}

	private void init() {
		Bundle savedInstanceState = getIntent().getExtras();

		String data = savedInstanceState.getString("data");
		myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
		TextView _tv_title = (TextView) findViewById(R.id.tv_title);
		_tv_title.setText(myMissionInfo.getMissionName());

		// The choices are requested once, at creation, since onResume does nothing extra.
		MissionDetail.API_GetMissionDetail(myMissionInfo.getMissionNo(), this, mHandler_list);

	}

	private void findview() {
		Button _btn_back = (Button) findViewById(R.id.btn_back);
		 lv =(ListView) findViewById(R.id.listView);
		 btnmore =(Button) findViewById(R.id.btnmore);
		// This reuses the video list layout, so the extra button is hidden and the header text is
		// swapped for the answer-selection title.
		btnmore.setVisibility(View.GONE);
		TextView _title =(TextView)findViewById(R.id.my_record);
		_title.setText(R.string.title_select_ans);
		_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}



	public String getToken() {
		SharedPreferences locUser = getSharedPreferences("loc_data", MODE_PRIVATE);
		return locUser.getString("token", null);
	}
	public Account getHost() {
		SharedPreferences loc_data = getSharedPreferences("loc_data", MODE_PRIVATE);
		String acc =loc_data.getString("account", null);
		Gson gson =new Gson();
		return gson.fromJson(acc,Account.class);
	}

	/**
	 * Going by the handlers, button1 only closes the dialog, while button2 submits the answer.
	 * Disabling button2 first stops a second tap from posting the answer twice. The result dialog
	 * opens right away, without waiting for the post to finish.
	 */
	private void Diolgo_confirmAswer(String context, final int ans,final int position) {
		final Dialog dialog = new Dialog(this, R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_select_tool);
		final Button btn_ok = (Button) dialog.findViewById(R.id.button1);
		final Button btn_cancel = (Button) dialog.findViewById(R.id.button2);
		final TextView title_name =(TextView) dialog.findViewById(R.id.title);
		String text = getText(R.string.msg_your_ans).toString()+"\n"+context;
		title_name.setText(text);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_cancel.setClickable(false);
				API_insertmissioninfodetail(position,ans);
				Diolgo_finish(ans);
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * The parameter ans is the chosen item's param (1 means right), and this.ans is the stored
	 * correct item used for the explanation line.
	 */
	private void Diolgo_finish(int ans) {
		final Dialog dialog = new Dialog(this, R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_msg);
		final Button btn_ok = (Button) dialog.findViewById(R.id.button2);
		final TextView contenttext = (TextView) dialog.findViewById(R.id.content);
		final TextView contentansdesc = (TextView) dialog.findViewById(R.id.desc);
		if(ans==1){
				contenttext.setText(R.string.msg_right_ans);
		}else{
				contenttext.setText(R.string.msg_wrong_ans);

		}
		if (this.ans != null) {
			String text = "答案是"+this.ans.desc1;
			contentansdesc.setText(text);
		}

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				finish();
			}
		});
		// Back finishes the activity, and touches outside are ignored. So the dialog can only
		// close by leaving the screen, which keeps the user from answering again.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					return true;
				}  else{
					return false; //默认返回 false
				}
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	/**
	 * Reuses MissionInfoDetail fields: the chosen row index goes into distance and the chosen
	 * param into duration. Example: picking the third row with param 0 sends distance 2.0 and
	 * duration 0. The reply is ignored, and failures are only printed.
	 */
	private void API_insertmissioninfodetail(final int position, final int realAns) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url = getText(R.string.api_updateMissionInfoWalkii).toString();

				MissionInfoDetail detail = new MissionInfoDetail();

				// Fills in the rest of the record from the mission number and the app context
				// before the answer fields are set.
				detail.initMissionInfoDetail(myMissionInfo.getMissionNo(),getApplicationContext());
				detail.setDistance((float) position);
				detail.setDuration(realAns);
				Map map = new HashMap();
				final	MissionInfoDetail missioninfoJson = detail;

				map.put("missionInfoDetail",missioninfoJson);
				map.put("token",getToken());
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String jsonStr = gson.toJson(map);

				try {
					HttpUtile.getHtmlByPost(url, jsonStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		t.start();
	}
	/**
	 * Each row shows only desc1, with the status view hidden, so nothing hints at which answer is
	 * correct.
	 */
	class infoList extends BaseAdapter {
		private List list;

		public void setGroup(List list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		// get item id
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			public TextView status;
			public TextView name;
		}
		public View getView(int position, View convertview, ViewGroup parent) {

			ViewHolder holder;
			if (convertview == null) {
				convertview = getLayoutInflater().inflate(
						R.layout.list_anslist, parent, false);
				holder = new ViewHolder();
				holder.status = (TextView) convertview
						.findViewById(R.id.status);
				holder.name = (TextView) convertview
						.findViewById(R.id.name);
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}
			MissionDetail info =(MissionDetail) list.get(position);
			holder.name.setText(info.desc1);
			holder.status.setVisibility(View.GONE);
			return convertview;

		}

	}

}
