/*
 * Shows a ranking list for one mission, built from two JSON records passed in the launching
 * intent's extras. Ranking list, accounts and the user's own rank are each fetched on a background
 * thread, and the result is posted as a Bundle "response" string to a Handler field that updates
 * the views on the UI thread. The ranking handler filters and ranks the entries, then requests
 * accounts for their serial numbers. The account handler builds ItemAdapter from the shared
 * mission list, rank list and account map. Tapping a row opens ProfileActivity with that row's
 * account.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.step;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener3;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.ServiceTool;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.UnitTrans;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.ProfileActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MissioninfoRankingPage extends BaseActivity {
	/**
	 * Order types come from myMissionInfo.getOrderType() and choose both the value used for
	 * ranking in Handler_missionInfoListRank and the value shown by ItemAdapter; ORDERTYPE_NA has
	 * no case of its own, so it falls to the duration default in both switches.
	 */
	public static final int ORDERTYPE_DIST = 2;
	public static final int ORDERTYPE_DUR = 4;
	public static final int ORDERTYPE_KCAL = 3;
	public static final int ORDERTYPE_NA = 0;
	public static final int ORDERTYPE_SCORE = 5;
	public static final int ORDERTYPE_STAGE = 1;
	/**
	 * Holds only the entries kept after filtering; index i here matches index i of arrayList_rank,
	 * the list row position and the click listener's lookup.
	 */
	private ArrayList missionInfolist;
	private ProgressBar progressBar;
	private ImageView bg;
	private TextView text;
	private TextView tv_myrank;
	private ListView listView;
	private ServiceTool serviceTool = null;
	/**
	 * One rank per entry of missionInfolist, in the same order; the ranking handler replaces it
	 * with a new list on each response.
	 */
	private ArrayList<Integer> arrayList_rank = new ArrayList<Integer>();
	private MyMissionInfo myMissionInfo;
	private MissionInfo missionInfo;
	/**
	 * Accounts keyed by serial number as a decimal string, so the adapter and click listener must
	 * look up with Integer.toString of the serial.
	 */
	private HashMap account_List;
	private String user_info;

	public MissioninfoRankingPage() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missioninfo_ranking_page);
		getSupportActionBar().hide();
		// findview must run before init, because init uses tv_myrank and listView, which findview
		// assigns.
		findview();
		init();
	}

	/**
	 * Reads extra "data" as the user's MyMissionInfo and "data2" as a MissionInfo, then starts all
	 * requests; the team-name, ranking and my-rank requests run concurrently and may finish in any
	 * order.
	 */
	private void init() {
		Bundle data2 = getIntent().getExtras();

		String data = data2.getString("data");
		String data2_s = data2.getString("data2");
		myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
		missionInfo = gson.fromJson(data2_s, MissionInfo.class);

		serviceTool = new ServiceTool();
		// Fills the team-name map that getView reads through getTeamNameList; because it runs
		// alongside the other requests, the account handler schedules a later refresh when the map
		// is still empty.
		serviceTool.API_GetGroupinfo(myMissionInfo.getMissionNo(), this);

		API_GetMissionInfoListwithRank(myMissionInfo.getMissionNo());

		// Own rank is requested only for missions with a positive duration that are not daily;
		// otherwise the label is blanked and made INVISIBLE, which keeps its layout space.
		if ((myMissionInfo.getDuration().intValue() > 0) && (!myMissionInfo.isDailytype())) {
			API_GetMyRank(myMissionInfo.getMissionNo());
		} else {
			tv_myrank.setVisibility(View.INVISIBLE);
			tv_myrank.setText(" ");
		}
		listView.setOnItemClickListener(listener);
	}

	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared by init's parsing of the extras and by the request bodies built in the ranking and
	 * account threads.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	private void findview() {

		int defaultImage = R.drawable.pic_nobody_v1;

		options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaultImage).showImageOnFail(defaultImage)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory().cacheOnDisc()
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache()).tasksProcessingOrder(QueueProcessingType.FIFO).build();
		// Initialize ImageLoader with configuration.
		imageLoader.init(config);

		listView = (ListView) findViewById(R.id.listView);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setClipToPadding(false);
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		float scale = getResources().getDisplayMetrics().density;

		// Bottom padding is 55 dp converted to pixels with the screen density, for example density
		// 2.0 gives 110 px; the top 5 is raw pixels. With clipToPadding off, rows scroll through
		// the padded area.
		listView.setPadding(0, 5, 0, (int) (55.0f * scale));
		text = (TextView) findViewById(R.id.text);
		tv_myrank = (TextView) findViewById(R.id.me);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		bg = (ImageView) findViewById(R.id.bg);

		progressBar.setVisibility(View.INVISIBLE);
		if (listView.getParent() instanceof View) {
			View p = (View) listView.getParent();
			p.setBackgroundColor(0xFFfefefe);
		}
		if (tv_myrank.getParent() instanceof View) {
			View p = (View) tv_myrank.getParent();
			p.setBackgroundColor(Color.TRANSPARENT);
			p.setVisibility(View.VISIBLE);
		}
		Button btn_back = (Button) findViewById(R.id.btn_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);

		tv_title.setText(R.string.label_person_rank);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MissioninfoRankingPage.this.finish();

			}
		});
	}

	/**
	 * Posts missionNo and number 500 as JSON, then forwards the response's "dataList" value as a
	 * string to Handler_missionInfoListRank.
	 */
	private void API_GetMissionInfoListwithRank(final int missioNo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bundle b = new Bundle();

				String url = MissioninfoRankingPage.this.getText(R.string.api_getMissionRankList)
						.toString();
				HashMap dataMap = new HashMap();
				dataMap.put("missionNo", missioNo);
				dataMap.put("number", 500);
				String inString = gson.toJson(dataMap);

				// On any network or parse failure a message without a response is sent, so the
				// no-data label is shown.
				try {
					String s = HttpUtile.getHtmlByPost(url, inString);

					JSONObject jObj = new JSONObject(s);

					// getString throws when "dataList" is missing, which takes the catch path
					// below; that path sends an empty Message, so the handler sees a null response
					// and shows the no-data label.
					s = jObj.getString("dataList");

					if (s != null)
						b.putString("response", s);
					else
						b.putString("response", null);

					Message msg = new Message();
					msg.setData(b);
					MissioninfoRankingPage.this.Handler_missionInfoListRank.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					MissioninfoRankingPage.this.Handler_missionInfoListRank.sendMessage(new Message());
				}
			}
		}).start();
	}

	private Handler Handler_missionInfoListRank = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			if (response == null) {
				text.setText(R.string.label_no_data);
				progressBar.setVisibility(View.INVISIBLE);
				return;
			}

			try {

				// New lists per response, so a repeated response does not append to old rows or
				// ranks.
				missionInfolist = new ArrayList();
				arrayList_rank = new ArrayList<Integer>();
				List<Integer> accountSerialNo_List = new ArrayList();

				TypeToken<List<MissionInfo>> token = new TypeToken<List<MissionInfo>>() {
				};
				List<MissionInfo> dataList = MissioninfoRankingPage.this.gson.fromJson(response, token.getType());
				int i = 0;
				for (MissionInfo missionInfo : dataList) {

					// Zero-duration entries are skipped entirely: not listed, not ranked and no
					// account requested. Since i counts only kept entries, ranks are positions
					// within the filtered list.
					if (missionInfo.getDuration().intValue() == 0)
						continue;

					// Serial numbers are collected in the same order as the kept entries and sent
					// to GetAccount.
					accountSerialNo_List.add(missionInfo.getId().getAccountSerialNo());

					MissioninfoRankingPage.this.missionInfolist.add(missionInfo);

					UnitTrans unit = new UnitTrans();
					int ranking = 0;

					// Any other value falls back to duration.
					switch (MissioninfoRankingPage.this.myMissionInfo.getOrderType()) {

					case ORDERTYPE_STAGE:
						ranking = missionInfo.getStage().intValue();
						break;
					case ORDERTYPE_DIST:
						ranking = missionInfo.getDistance().intValue();
						break;
					case ORDERTYPE_KCAL:
						ranking = missionInfo.getCalories().intValue();
						break;
					case ORDERTYPE_DUR:
						ranking = missionInfo.getDuration().intValue();
						break;
					case ORDERTYPE_SCORE:
						ranking = missionInfo.getScore().intValue();
						break;
					default:
						ranking = missionInfo.getDuration().intValue();
					}

					// Equal values share the rank of the first entry with that value
					if (i == 0) {

						MissioninfoRankingPage.this.initOrder = (i + 1);
						MissioninfoRankingPage.this.arrayList_rank.add(Integer.valueOf(initOrder));
						MissioninfoRankingPage.this.initOrderData = ranking;
					} else {
						if (MissioninfoRankingPage.this.initOrderData == ranking) {
							MissioninfoRankingPage.this.arrayList_rank.add(Integer.valueOf(initOrder));
						} else {
							MissioninfoRankingPage.this.initOrderData = ranking;
							MissioninfoRankingPage.this.initOrder = (i + 1);
							MissioninfoRankingPage.this.arrayList_rank.add(Integer.valueOf(initOrder));
						}
					}

					i++;
				}

				int size = missionInfolist.size();
				if (size == 0) {
					text.setText(R.string.label_no_data);
				} else {
					text.setText(" ");
				}
				// Called even when no entry was kept, so the account request and adapter setup
				// still run with an empty list.
				GetAccount(accountSerialNo_List);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				text.setText(R.string.label_no_data);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Sends the serial list as "serialNoList" and forwards the response's "dataList" string; on
	 * any failure no message is sent, so the list stays without an adapter.
	 */
	private void GetAccount(final List<Integer> list) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bundle b = new Bundle();

				String url = MissioninfoRankingPage.this.getText(R.string.api_getAccountlistby_serialno).toString();

				HashMap data = new HashMap();
				data.put("serialNoList", list);
				String dataJson = MissioninfoRankingPage.this.gson.toJson(data);
				String s = null;

				try {
					s = HttpUtile.getHtmlByPost(url, dataJson);

					JSONObject jObj = new JSONObject(s);

					s = jObj.getString("dataList");

					if (s != null)
						b.putString("response", s);
					else
						b.putString("response", null);

					Message msg = new Message();
					msg.setData(b);
					accountlist.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	private Handler accountlist = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");
			if (response == null) {
				progressBar.setVisibility(View.INVISIBLE);
				return;
			}

			try {
				// Rebuilt per response; the adapter receives this map and missionInfolist by
				// reference, so later replacements of these fields do not reach an adapter already
				// set.
				account_List = new HashMap();
				TypeToken typeToken = new TypeToken<List<Account>>() {
				};
				List<Account> dataList = MissioninfoRankingPage.this.gson.fromJson(response, typeToken.getType());
				for (Account account : dataList) {
					account_List.put(account.getSerialNo() + "", account);
				}

				ItemAdapter adapter = new ItemAdapter();
				adapter.setAccount(account_List);
				adapter.setMissionListA(missionInfolist);
				listView.setAdapter(adapter);
				itemAdapter = adapter;

				// Team names may still be loading; refresh the list shortly after
				if (serviceTool.getTeamNameList().isEmpty())
					new android.os.Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (itemAdapter != null)
								itemAdapter.notifyDataSetChanged();
						}
					}, 1500);
				progressBar.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				text.setText(R.string.label_no_data);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};

	private ItemAdapter itemAdapter = null;
	/**
	 * Running state for the rank loop; both fields are set at i == 0 of every response, so the
	 * -999 start value is never compared.
	 */
	private int initOrderData = -999;
	private int initOrder = 1;

	class ItemAdapter extends BaseAdapter {
		private ArrayList datalist;
		private HashMap account;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener3();

		public ItemAdapter() {
		}

		/**
		 * datalist must be set before the adapter is attached; the account handler calls
		 * setMissionListA before setAdapter.
		 */
		public int getCount() {
			return this.datalist.size();
		}

		public void setMissionListA(ArrayList datalist) {
			this.datalist = datalist;
		}

		public void setAccount(HashMap account) {
			this.account = account;
		}

		/**
		 * Returns the position, not the MissionInfo; the click listener reads missionInfolist
		 * directly instead.
		 */
		public Object getItem(int positon) {
			return Integer.valueOf(positon);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = MissioninfoRankingPage.this.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_mission_rank_v2, parent, false);

				holder = new ViewHolder();

				holder.pic = ((ImageView) convertView.findViewById(R.id.image));
				holder.name = ((TextView) convertView.findViewById(R.id.dist));
				holder.dist = ((TextView) convertView.findViewById(R.id.dist_1));
				holder.unit = ((TextView) convertView.findViewById(R.id.unit));
				holder.rank = ((TextView) convertView.findViewById(R.id.rank));
				holder.team = ((TextView) convertView.findViewById(R.id.team));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MissionInfo missionInfo = (MissionInfo) this.datalist.get(position);

			// Account lookup uses the row's serial number as a string, matching the keys written
			// by the account handler.
			Account account = (Account) this.account.get(Integer.toString(missionInfo.getId().getAccountSerialNo()));

			holder.name.setText(account.getName());
			// Team label is reset on every bind because rows are recycled; otherwise a reused row
			// would keep the previous entry's team.
			holder.team.setText("");
			holder.team.setVisibility(View.GONE);

			UnitTrans transform = new UnitTrans();
			transform.getProgress(MissioninfoRankingPage.this.myMissionInfo.getTarget(),
					missionInfo.getDistance().intValue(), missionInfo.getCalories().intValue(),
					missionInfo.getDuration().intValue(), missionInfo.getStage().intValue(),
					missionInfo.getScore().intValue(), MissioninfoRankingPage.this.myMissionInfo.getType());
			String item = "";
			String unit = "";

			// "#,###" groups thousands with no decimals, for example 12345 formats as "12,345".
			DecimalFormat sdf = new DecimalFormat("#,###");
			UnitTrans trans = new UnitTrans();

			switch (myMissionInfo.getOrderType()) {
			default:
				item = sdf.format(missionInfo.getDuration());
				if (missionInfo.getDuration().intValue() > 1) {
					unit = "";
				} else
					unit = "";
				break;
			case ORDERTYPE_STAGE:
				item = Integer.toString(missionInfo.getStage().intValue());
				if (missionInfo.getStage().intValue() > 1) {
					// Stage is shown as a day count, "day" for values of 1 or less and "days"
					// above.
					unit = "days";
				} else
					unit = "day";
				break;
			case ORDERTYPE_DIST:
				// Distance is converted with MeterToKm and formatted with grouping and up to two
				// decimals, for example 1234.5 formats as "1,234.5".
				DecimalFormat sdf2 = new DecimalFormat("#,##0.##");
				item = sdf2.format(trans.MeterToKm(missionInfo.getDistance().intValue()));
				if (missionInfo.getDistance().intValue() > 1) {
					unit = "km";
				} else {
					unit = "km";
				}

				break;
			case ORDERTYPE_KCAL:
				item = sdf.format(missionInfo.getCalories());
				missionInfo.getCalories().intValue();
				unit = "kcal";
				break;
			case ORDERTYPE_DUR:
				item = sdf.format(missionInfo.getDuration());
				if (missionInfo.getDuration().intValue() > 1) {
					unit = "";
				} else
					unit = "";
				break;

			case ORDERTYPE_SCORE:
				item = sdf.format(missionInfo.getScore());
				if (missionInfo.getScore().intValue() > 1) {
					unit = "";
				} else
					unit = "";
			}

			// Rank comes from arrayList_rank at the same position, which lines up with datalist as
			// long as both come from the same response.
			holder.rank.setText(Integer.toString(arrayList_rank.get(position).intValue()));

			String teamName = null;
			// Team name is looked up by group number in ServiceTool's map and shown only when it
			// is non-blank; an entry without a group keeps the label hidden.
			if (missionInfo.getGroupNo() != null)
				teamName = serviceTool.getTeamNameList().get(missionInfo.getGroupNo());

			if ((teamName != null) && (teamName.trim().length() > 0)) {
				holder.team.setText(teamName);
				holder.team.setVisibility(View.VISIBLE);
			}
			holder.dist.setText(item);
			holder.dist.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/trade.ttf"));
			// Orders without a unit (duration, score and the default) hide the unit view so the
			// value is not followed by blank space.
			if (unit.length() > 0) {
				holder.unit.setText(unit);
				holder.unit.setVisibility(View.VISIBLE);
			} else {
				holder.unit.setText("");
				holder.unit.setVisibility(View.GONE);
			}
			MissioninfoRankingPage.this.imageLoader.displayImage(account.getImage(), holder.pic,
					MissioninfoRankingPage.this.options, this.animateFirstListener);
			return convertView;
		}

		private class ViewHolder {
			public ImageView pic;
			public TextView name;
			public TextView dist;
			public TextView unit;
			public TextView rank;
			public TextView team;

			private ViewHolder() {

			}
		}
	}

	/**
	 * Posts missionNo and the logged-in account's serial number and forwards the whole raw
	 * response, not a "dataList" field; a null response becomes the string "null", and an
	 * exception sends no message.
	 */
	private void API_GetMyRank(final int missioNo) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String url = MissioninfoRankingPage.this.getText(R.string.api_getranking).toString();

				Bundle b = new Bundle();

				HashMap data = new HashMap();

				data.put("missionNo", Integer.valueOf(missioNo));
				data.put("accountSerialNo", MissioninfoRankingPage.this.getHost().getSerialNo());
				String dataJson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(data);
				try {
					String s = HttpUtile.getHtmlByPost(url, dataJson);

					if (s != null)
						b.putString("response", s);
					else {
						b.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(b);
					MissioninfoRankingPage.this.Handler_MyRank.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	private Handler Handler_MyRank = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");

			// "null" is the string marker sent by API_GetMyRank for a missing response; the rank
			// itself is the integer "result" field of the JSON.
			if (response.equalsIgnoreCase("null")) {
				return;
			}

			try {
				JSONObject jObj = new JSONObject(response);
				int rank = jObj.getInt("result");

				tv_myrank.setText(MissioninfoRankingPage.this.getText(R.string.label_myrank).toString() + " " + rank);
				tv_myrank.setGravity(Gravity.CENTER);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked position indexes missionInfolist, and the row's account is sent to
			// ProfileActivity as JSON under the "data" extra.
			MissionInfo missionInfo = (MissionInfo) missionInfolist.get(position);
			Account account = (Account) account_List.get(Integer.toString(missionInfo.getId().getAccountSerialNo()));

			Gson gson = new Gson();
			String acc = gson.toJson(account);
			toProfile(acc);
		}
	};

	private void toProfile(String data) {
		Intent intent = null;
		intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		intent.putExtras(bundle);
		intent.setClass(MissioninfoRankingPage.this, ProfileActivity.class);
		startActivity(intent);
	}

	private String getToken() {
		return tokenHandler.getToke(this);
	}

	private Account getHost() {
		return UserDataHandler.getAccountData(this);
	}

}
