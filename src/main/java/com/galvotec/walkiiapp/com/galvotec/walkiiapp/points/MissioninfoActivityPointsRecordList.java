/*
 * Shows one mission's points records as a list. On create it reads the mission from the launching
 * intent's "data" extra. A worker thread then loads the mission's products into datamapping and,
 * only after that, starts a second thread that loads the account's detail records for the mission,
 * keeps those with source 0 and posts them to mHandler_, which builds the adapter on the UI
 * thread. Rows and taps look products up in datamapping, and the calories value serves as a used
 * flag. Confirming an exchange sets that flag, posts the record and, on success, reloads the list.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.points;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Product;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoActivityPointsRecordList extends BaseActivity {

	private static final int LOC_EXCHANGE=0;
	private static final int POINTS_FROM_OTHER_USER=1;
	/**
	 * Compared with a product's type, not with a record's source, even though EXCHANGE_ITEMS has
	 * the same value.
	 */
	private static final int POINTS_GIVE_OTHER_USER=0;
	/**
	 * Compared with MissionInfoDetail.getSource() to choose which fetched records are shown.
	 */
	private static final int EXCHANGE_ITEMS=0;
	private ListView lv;

	public MyMissionInfo myMissionInfo;
	private Account account = new Account();
	GMTTransfer gmt_tool = new GMTTransfer();

	/**
	 * Uses the same date pattern as the request bodies, and parses the intent extra as well as
	 * both server lists.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/**
	 * Replaced as a whole by mHandler_ on the UI thread; the click listener indexes it by row
	 * position, so it must be the list the current adapter holds.
	 */
	private List<MissionInfoDetail> missioninfodetail_arry = new ArrayList<MissionInfoDetail>();
	/**
	 * Maps a product number written as a decimal string to its product; the worker thread fills
	 * it, and row rendering and taps read it.
	 */
	private HashMap<String, Product> datamapping = new HashMap<String, Product>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missioninfo_bmi_page);
		getSupportActionBar().hide();
		findview();


		// Loaded before the requests start, because the detail request sends the account's serial
		// number.
		account = account.getLocAccount(MissioninfoActivityPointsRecordList.this);

		// Must run before API_getProductionList, whose thread reads myMissionInfo.
		init();
		API_getProductionList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void init() {
		Bundle bundle = this.getIntent().getExtras();
		// The extra must hold MyMissionInfo JSON; without extras, getString is called on null and
		// onCreate fails.
		String data = bundle.getString("data");
		myMissionInfo = gson.fromJson(data, MyMissionInfo.class);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Actionbar(myMissionInfo.getMissionName());
	}


	private void findview() {
		TextView tv = (TextView) findViewById(R.id.my_record);
		tv.setText("");
		lv = (ListView) findViewById(R.id.listView);
	}

	private void Actionbar(String title) {

		Button btn_back = (Button) findViewById(R.id.btn_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MissioninfoActivityPointsRecordList.this.finish();
			}
		});
	}

	/**
	 * Runs off the UI thread, since the HTTP call blocks, and chains into the detail request so
	 * the product map is ready before any row is drawn.
	 */
	private void API_getProductionList() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle b = new Bundle();

				String api_name = MissioninfoActivityPointsRecordList.this
						.getText(R.string.api_getproductlistbymissionno).toString();

				HashMap <String,Object>map =new HashMap<String,Object>();
				map.put("missionNo", myMissionInfo.getMissionNo());


				String json_str = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd HH:mm:ss").create()
						.toJson(map);


				try {
					// The response must be a JSON object with a "dataList" key; otherwise an
					// exception goes to the catch, which only logs it, and no list is ever shown.
					String result = HttpUtile.getHtmlByPost(api_name,json_str);
					JSONObject jobj = new JSONObject(result);
					String result_data = jobj.getString("dataList");
					datamapping = new HashMap<String,Product>();
					if (result != null) {
						TypeToken<List<Product>> token = new TypeToken<List<Product>>() {};
						List<Product> product_arry = gson.fromJson(result_data, token.getType());

						for (Product p : product_arry) {
							// Product 12 is stored under "12", the same form the adapter and click
							// listener build with Integer.toString.
							datamapping.put(Integer.toString(p.getProductNo()), p);
						}
						// Called from this worker thread, so it starts a third thread; that one
						// posts the result to the UI.
						API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
					}

				} catch (Exception e) {

					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Fetches the account's records for missionNo and sends the filtered list to mHandler_. It is
	 * also called after a successful exchange to refresh the rows.
	 */
	private void API_GetMissionInfoDetailList(final int missionNo) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				Bundle b = new Bundle();
				HashMap <String,Object>map =new HashMap<String,Object>();
				map.put("accountSerialNo",account.getSerialNo());
				map.put("missionNo",missionNo);

				String api_name = MissioninfoActivityPointsRecordList.this
						.getText(R.string.api_getMissionInofDetailList).toString();
				String json_str = new Gson().toJson(map);
				try {
					String result = HttpUtile.getHtmlByPost(api_name,json_str);
					JSONObject jobj = new JSONObject(result);
					String result_data = jobj.getString("dataList");


					// When the server returns the literal "null" for dataList, no message is sent
					// and the list keeps what it showed before.
					if (result != null && !result_data.equalsIgnoreCase("null")) {

						try{
							final List<MissionInfoDetail> new_detail_arry = new ArrayList<MissionInfoDetail>();
							TypeToken<List<MissionInfoDetail>> token = new TypeToken<List<MissionInfoDetail>>() {};
							List <MissionInfoDetail> datalist;
							datalist = gson.fromJson(result_data, token.getType());
							//filter data
							for(MissionInfoDetail item : datalist){
								// A record with source 0 is kept; any other source is dropped
								// before display.
								if(item.getSource()==EXCHANGE_ITEMS)
									new_detail_arry.add(item);
							}

							// The message carries an empty bundle. The filled list travels in
							// m.obj and the handler stores it in missioninfodetail_arry.
							Message m = new Message();
							m.setData(b);
							m.obj = new_detail_arry;
							mHandler_.sendMessage(m);
						}catch(Exception e){
							System.out.println(e.getMessage());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}



	/**
	 * Renders the records that setMissioninfolist passes in, recycling row views through
	 * ViewHolder tags.
	 */
	class infoList extends BaseAdapter {
		private List<MissionInfoDetail> detailk_list = new ArrayList<MissionInfoDetail>();


		private class ViewHolder {
			public TextView name;
			public TextView date;
			public TextView desc;

		}

		public void setMissioninfolist(List<MissionInfoDetail> data) {
			detailk_list = data;

		}

		public int getCount() {
			return detailk_list.size();
		}

		/**
		 * Returns the position rather than the record; the click listener reads
		 * missioninfodetail_arry directly.
		 */
		public Object getItem(int pos) {
			return pos;
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;


			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_pointsrecordlist, parent, false);
				holder = new ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final MissionInfoDetail detail = detailk_list.get(pos);



			// A record whose product is not in datamapping shows a single space as its name.
			if(datamapping.get(Integer.toString(detail.getProductNoWithPointsMission()))!=null)
				holder.name.setText(datamapping.get(Integer.toString(detail.getProductNoWithPointsMission())).getProductName());
			else
				holder.name.setText(" ");


			// The first else belongs to the inner calories test and the second to this product
			// test. A type 0 product shows "unused" when calories is 0 and "exchanged" when it is
			// not. A missing product or any other type shows "applying" when calories is 0 and
			// "sent" when it is not.
			if(datamapping.get(Integer.toString(detail.getProductNoWithPointsMission()))!=null
					&& datamapping.get(Integer.toString(detail.getProductNoWithPointsMission())).getType()==POINTS_GIVE_OTHER_USER )
			if(detail.getCalories()==0.0f){
				holder.desc.setText("說明：此選項可直接點擊執行兌換（未使用）");
			}else{
				holder.desc.setText("說明：已完成兌換");

			}
			else if(detail.getCalories()==0.0f){
				holder.desc.setText("說明：獎勵申請中");
			}else{
				holder.desc.setText("說明：已完成發送");
			}

			holder.date.setText(new GMTTransfer().showDatewithyyyymmdd(detail.getFinishTime()));


			return convertView;
		}
	}

	private String getToken(){
		return tokenHandler.getToke(MissioninfoActivityPointsRecordList.this);
	}
	/**
	 * Posts the record with fixed gaps (dist 0, kcal 10, step 0) and the session token. Success
	 * shows a toast and reloads the list; failure resets calories to 0 on the UI thread, so the
	 * row can be tapped again.
	 */
	private void API_syncMissionInfoDetail(final MissionInfoDetail mi) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				String api_name = MissioninfoActivityPointsRecordList.this
						.getText(R.string.api_updateMissionInfoWalkii).toString();
				HashMap <String,Object>map =new HashMap<String,Object>();
				map.put("distGap",0);
				map.put("kcalGap",10);
				map.put("stepGap",0);
				map.put("missionInfoDetail", mi);
				map.put("token",getToken());


				Gson gson = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String json_str = gson.toJson(map);

				try {
					String result = HttpUtile.getHtmlByPost(api_name,json_str);
					JSONObject jobj = new JSONObject(result);
					Boolean result_data = jobj.getBoolean("isSuccess");
					// A missing "isSuccess" key makes getBoolean throw, which takes the same path
					// as a failed exchange.
					if (result_data) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									show_info(R.string.btn_exchanged);
								}
							});

						//update view
						API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());

					} else {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mi.setCalories(0.0f);
								show_info(R.string.label_fail);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mi.setCalories(0.0f);
							show_info(R.string.label_fail);
						}
					});
				}
			}
		}).start();

	}

	private void show_info(int resID) {
		Toast.makeText(MissioninfoActivityPointsRecordList.this, resID, Toast.LENGTH_SHORT).show();
	}


	private AdapterView.OnItemClickListener btnlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Valid because mHandler_ gives the adapter this same list reference.
			MissionInfoDetail detail = missioninfodetail_arry.get(position);
			Product p = datamapping.get(Integer.toString(detail.getProductNoWithPointsMission()));

			// Calories is set to 1.0 when the exchange button is tapped, so the object sent
			// carries the done flag; a failed request sets it back to 0.
			if(p!=null && p.getType()==POINTS_GIVE_OTHER_USER && detail.getCalories()==0.0f){
				Dialog_exchangeitems(
						"請給相關人員點擊兌換\n完成獎勵兌換",
						"點擊兌換後，將無法再次使用",
						detail);
			}

		}
	};


	private void Dialog_exchangeitems(
			String title,
			String msg,
			final MissionInfoDetail detail
	){
		// The Cancel button only closes the dialog and leaves the record unchanged.
		final Dialog dialog = new Dialog(this, R.style.TANCStyle);

		dialog.setContentView(R.layout.dialog_select_tool2);
		final Button button1 = (Button) dialog.findViewById(R.id.button1);
		final Button button2 = (Button) dialog.findViewById(R.id.button2);

		final TextView t_title = (TextView) dialog.findViewById(R.id.title);
		final TextView t_msg = (TextView) dialog.findViewById(R.id.msg);
		t_title.setText(title);
		t_msg.setText(msg);

		button1.setText(R.string.btn_cancel);
		button1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		button2.setText(R.string.btn_exchange);
		button2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Set before the request so the serialized record carries 1.0. The row is not
				// redrawn here, so it only shows the new state after the reload that follows a
				// successful request.
				detail.setCalories(1.0f);
				API_syncMissionInfoDetail(detail);
				dialog.cancel();

			}
		});
		dialog.show();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch the ListView.
	 */
	private Handler mHandler_ = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				// msg.obj always holds the filtered list built in API_GetMissionInfoDetailList. A
				// new adapter is built and the listener attached again on every refresh.
				missioninfodetail_arry = (List<MissionInfoDetail>) msg.obj;
				infoList adapter = new infoList();
				adapter.setMissioninfolist(missioninfodetail_arry);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(btnlistener);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	};
}
