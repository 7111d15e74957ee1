/*
 * Lists the user's achievement records for one mission. onCreate loads the local account, then
 * initsetting parses the mission from the "data" extra and starts API_GetImgList. That method
 * posts accountSerialNo and missionNo as JSON on a background thread. The thread puts either the
 * response's "dataList" string or the literal "null" under "response" in a Message and sends it to
 * mHandler_. Because the handler is created on the main thread, its handleMessage runs there. It
 * parses the list with Gson and binds it through ItemAdapter, or shows the no-data label.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.goodthings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoGoodThingRecordList extends BaseActivity {

	// 控制項變數
	private ListView listview;
	private TextView tvMyRecord;
	private List<Achievements> list = new ArrayList<Achievements>();
	private MyMissionInfo myMissionInfo;
	private Account account;
	/**
	 * Same date pattern as the sender of "data", so MyMissionInfo dates parse the same way.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.list_only_activity);
		if(getSupportActionBar()!=null)
		getSupportActionBar().hide();
		findView(); 
		// Must be loaded before initsetting, because the request thread reads the account's serial
		// number.
		account=new Account().getLocAccount(this);
		initsetting();
	}

	private void initsetting() {
		Bundle bData = this.getIntent().getExtras();
		String data = bData.getString("data");
		int t = bData.getInt("id");
		myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
		/***取得成就清單***/
		API_GetImgList();
	}

	/**
	 * Constructed during field initialisation on the main thread, so it binds to the main looper
	 * and may touch views. The string "null" is the sentinel the request thread sends for a null
	 * HTTP response or any exception.
	 */
	private Handler mHandler_ = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String response = b.getString("response");
			if (response.equalsIgnoreCase("null")) {
				 // 無任何資料
				tvMyRecord.setText(R.string.label_no_data);
			} else {
				try {
					list = new ArrayList<Achievements>();
					// The anonymous TypeToken subclass captures the generic type
					// List<Achievements>, so Gson builds Achievements elements rather than generic
					// maps.
					Type listType = new TypeToken<List<Achievements>>() {
					}.getType();
					list = gson.fromJson(response, listType);
					List<Achievements> list = gson.fromJson(response, listType);
					// An empty list shows the no-data label but still gets an adapter, so the list
					// view is left with zero rows.
					if(list.size()==0){
						tvMyRecord.setText(R.string.label_no_data);
					}
					MissioninfoGoodThingRecordList.ItemAdapter adapter = new MissioninfoGoodThingRecordList.ItemAdapter();
					adapter.setList(list);
					listview.setAdapter(adapter);
				} catch (Exception e) {
					System.out.println(e.getMessage());
					tvMyRecord.setText(R.string.label_no_data);
				}
			}
		}
	};

	
	/**
	 * Sends a body such as {"accountSerialNo":S,"missionNo":M}, built from a HashMap with a plain
	 * Gson, to the URL held in a string resource.
	 */
	private void API_GetImgList() {
		/***執行序***/
		new Thread(new Runnable() {
			public void run() {
				Bundle bData = new Bundle();
				/***封包資料(java=>json)***/
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("accountSerialNo", account.getSerialNo()); //取得使用者唯一標識符
				map.put("missionNo", myMissionInfo.getMissionNo()); //取定該任務編號
				String actionUrl = getText(R.string.api_getachievebymsidanduid).toString();//取得對應API網址
				Gson gson_serial = new Gson();
				String String_Json = gson_serial.toJson(map);

				/***呼叫API***/
				String response;
				/***取得回傳資料(json=>java)***/
				try {
					response = HttpUtile.getHtmlByPost(actionUrl, String_Json);
					// A null response is reported as the "null" sentinel rather than left unset,
					// so the handler always finds a "response" key.
					if (response != null) {
						JSONObject responseData = new JSONObject(response);
						// getString throws JSONException when "dataList" is absent; the catch
						// below turns that into the "null" sentinel.
						String dataList = responseData.getString("dataList");
						bData.putString("response", dataList);
					} else {
						bData.putString("response", "null");
					}

					Message msg = new Message();
					msg.setData(bData);
					// Hands the result to the main thread; views are never touched from this
					// worker thread.
					mHandler_.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					bData.putString("response", "null");
					Message msg = new Message();
					msg.setData(bData);
					mHandler_.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key closes the screen directly, the same as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	private void findView() {
		listview = (ListView) findViewById(R.id.listView);
		tvMyRecord = (TextView) findViewById(R.id.tvIndex);

		Button btn = (Button) this.findViewById(R.id.btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Binds Achievements rows into list_notifi views; getItem returns the position, not the
	 * element.
	 */
	class ItemAdapter extends BaseAdapter {
		private List<Achievements> list;

		@Override
		public int getCount() {

			return list.size();
		}

		public void setList(List<Achievements> list) {
			this.list = list;
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public TextView title;
			public TextView msg;
			public TextView date;
			public ImageView image;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			MissioninfoGoodThingRecordList.ItemAdapter.ViewHolder holder;
			// A view is inflated only when none is recycled; its looked-up children are cached in
			// a ViewHolder tag so findViewById runs once per view.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.list_notifi, parent, false);
				holder = new MissioninfoGoodThingRecordList.ItemAdapter.ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.msg = (TextView) view.findViewById(R.id.msg);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.date = (TextView) view.findViewById(R.id.date);
				view.setTag(holder);
			} else {
				holder = (MissioninfoGoodThingRecordList.ItemAdapter.ViewHolder) view.getTag();
			}
			Achievements t = list.get(position);
			// Duration codes 0 to 4 each pick one icon; any other value sets no image in this
			// call.
			switch (t.getDuration()) {
			case 0:
				holder.image.setImageResource(R.drawable.lucky_on);
				break;
			case 1:
				holder.image.setImageResource(R.drawable.surprise_on);
				break;
			case 2:
				holder.image.setImageResource(R.drawable.laugh_on);
				break;
			case 3:
				holder.image.setImageResource(R.drawable.touch_on);
				break;
			case 4:
				holder.image.setImageResource(R.drawable.blessed_on);
				break;
			}
			// The title shows the record's time from getId().getTimes(), formatted by GMTTransfer;
			// the message shows its note.
			holder.title.setText(new GMTTransfer().showDatewithyyyymmdd(t.getId().getTimes()));
			holder.msg.setText(t.getNote());
			return view;
		}
	}

}
