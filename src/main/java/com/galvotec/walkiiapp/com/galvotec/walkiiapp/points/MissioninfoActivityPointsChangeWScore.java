/*
 * Lets the user spend a points mission's points on products, loading the data through three
 * chained background requests. init reads the mission from the intent's "data" extra. The product
 * request fills productArrayList, leaving out products of type 2 or 3, and starts the detail
 * request. That request sums the points already spent into totalcost and starts the mission
 * request, whose JSON goes to mHandler_mission, which computes the balance and binds the list. A
 * tap checks the balance and the exchange limit, then asks for confirmation; a successful exchange
 * restarts the chain so the balance and counts refresh.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.points;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Product;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.UserDataHandler;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MissioninfoActivityPointsChangeWScore extends BaseActivity {
	private static final int EXCHANGE_ITEMS = 0;
	/**
	 * Detail source value whose costs count as points already spent; the detail request sums only
	 * details with source 0.
	 */
	private static final int POINTS_GIVE_OTHER_USER = 0;
	private static final int POINTS_FROM_OTHER_USER = 1;
	private TextView tvPoint;
	private ListView listView;
	public MyMissionInfo myMissionInfo;
	private Date newdate = null;
	GMTTransfer gmt_tool = new GMTTransfer();
	private List<Product> productArrayList = new ArrayList<Product>();
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Gson with the server's date format, used to parse details and to serialise the exchange
	 * requests.
	 */
	Gson gson = new GsonBuilder()
			.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	/**
	 * Points spent so far, recomputed from zero by the detail request and subtracted from
	 * totalpoint to get the balance.
	 */
	private int totalcost = 0;
	/**
	 * Points the mission grants, set by the handler from the mission response.
	 */
	private int totalpoint = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature has to be requested before setContentView; the window rejects
		// feature requests after content is set.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_pointchangepage);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		getSupportActionBar().hide();
		findview();
		init();
	}

	/**
	 * Must run after findview, since the chain it starts ends in the handler writing to tvPoint
	 * and listView.
	 */
	private void init() {
		Bundle bundle = getIntent().getExtras();
		String data = bundle.getString("data");
		// Only the mission number is used from this object, as the key for every request.
		myMissionInfo = gson.fromJson(data, MyMissionInfo.class);
		API_getProductionList();
	}

	private void findview() {
		tvPoint = (TextView) findViewById(R.id.tvpoints);
		listView = (ListView) findViewById(R.id.listView);
		TextView tips = (TextView) findViewById(R.id.tips);
		tips.setText(R.string.label_remaining_points);
		// Rows decode images as RGB_565, downsampled by an integer factor, and cache them in
		// memory and on disc; the adapter passes these options to each displayImage call.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
				.cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO).build();
		// Configures the shared singleton before any list row asks it for an image.
		imageLoader.init(config);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		btn_back.setOnClickListener(listener);

	}

	DisplayImageOptions options;
	/**
	 * Built while the activity is constructed, so handleMessage runs on the main thread and may
	 * touch views; it is the last link of the loading chain.
	 */
	private Handler mHandler_mission = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String responseResult = bundle.getString("response");
			// A JSON null "missionInfo" reaches here as the text "null" from getString, and then
			// nothing is shown or bound.
			if (responseResult.equalsIgnoreCase("null")) {
			} else {
				try {
					MissionInfo missionInfo = gson.fromJson(responseResult,
							MissionInfo.class);
					// Example: 500 mission points and a totalcost of 120 show 380; the chain has
					// already set totalcost, because the details are summed before this request
					// starts.
					int points = missionInfo.getPointsWithPointsMission()
							- totalcost;
					totalpoint = missionInfo.getPointsWithPointsMission();
					tvPoint.setText(Integer.toString(points));
					// A new adapter is set on each refresh, so the list shows whatever
					// productArrayList holds at that moment.
					productlistAdapter adapter = new productlistAdapter();
					adapter.setGroup(productArrayList);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(listener);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	};
	/**
	 * Debounce flag for list taps, set on a tap and cleared one second later.
	 */
	private boolean isItemClicked = false;

	/**
	 * First link of the loading chain, rerun after exchanging a capped product so its count is
	 * refreshed.
	 */
	private void API_getProductionList() {
		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url = getText(R.string.api_getproductlistbymissionno)
						.toString();
				Map<String, Object> paramters = new HashMap<String, Object>();
				paramters.put("missionNo", myMissionInfo.getMissionNo());
				Gson gson = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String jsonstring = gson.toJson(paramters);
				// Replaced with a fresh list before the request, so products from an earlier load
				// don't pile up.
				productArrayList = new ArrayList<Product>();
				try {
					String responseResult = HttpUtile.getHtmlByPost(url,
							jsonstring);
					JSONObject object = new JSONObject(responseResult);
					String jsonString = object.getString("dataList");
					if (responseResult != null) {
						Type type = new TypeToken<List<Product>>() {
						}.getType();
						List<Product> myproductlist = gson.fromJson(jsonString,
								type);
						for (Product product : myproductlist) {
							// Products of type 2 or 3 are left out; all others are kept in the
							// server's order.
							if (product.getType().intValue() == 2
									|| product.getType().intValue() == 3)
								continue;
							else
								productArrayList.add(product);
						}
						// Starts its own thread, so the chain moves on only after productArrayList
						// is filled.
						API_GetMissionInfoDetailList(myMissionInfo
								.getMissionNo());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		connectThread.start();
	}

	/** API 讓任務可以明細 **/
	private void API_GetMissionInfoDetailList(final int missionNo) {
		// Second link: sums spent points, then starts the mission request; a parse failure ends
		// the chain here and the old balance stays shown.
		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				Map<String, Object> paramters = new HashMap<String, Object>();
				// The account serial number comes from the locally stored user data via getHost.
				paramters.put("accountSerialNo", getHost().getSerialNo());
				paramters.put("missionNo", missionNo);
				String url = getText(R.string.api_getMissionInofDetailList)
						.toString();
				Gson gson = new Gson();
				String jsonstring = gson.toJson(paramters);
				try {
					String responseResult = HttpUtile.getHtmlByPost(url,
							jsonstring);
					JSONObject object = new JSONObject(responseResult);
					String jsonString = object.getString("dataList");
					if (responseResult != null) {
						// A JSON null dataList means no details; totalcost is left as it was and
						// the chain moves straight on.
						if(jsonString.equalsIgnoreCase("null")){
							API_GetMissionInfo(myMissionInfo.getMissionNo());
						}else{
							try {
								// Sum from zero so a refresh after an exchange recounts
								// every detail instead of adding to the previous total.
								int sum = 0;
								Type type = new TypeToken<List<MissionInfoDetail>>() {
								}.getType();
								List<MissionInfoDetail> myfriendlist = MissioninfoActivityPointsChangeWScore.this.gson.fromJson(jsonString, type);
								for (MissionInfoDetail detail : myfriendlist) {
									// Example: costs 50 and 70 with source 0 plus 30 with source 1
									// give a totalcost of 120.
									if (detail.getSource().intValue() == POINTS_GIVE_OTHER_USER) {
										sum = sum + detail.getCostWithPointsMission();
									}
								}
								totalcost = sum;
								API_GetMissionInfo(myMissionInfo.getMissionNo());
							} catch (Exception e) {
								System.out.println(e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		connectThread.start();
	}

	/** API 取得與missionno ,accountserialno 取得資料 **/

	private void API_GetMissionInfo(final int missionno) {
		// Last request of the chain, started only after the detail sum, so the handler subtracts a
		// current totalcost.
		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url = getText(R.string.api_getmissioninfoByid)
						.toString();
				MissionInfo missionInfo = new MissionInfo();
				MissionInfoId missionInfoId = new MissionInfoId();
				missionInfoId.setMissionNo(missionno);
				// The mission key is the mission number plus the local account's serial number,
				// sent wrapped as "missionInfo".
				missionInfoId
						.setAccountSerialNo(getHost().getLocAccount(
								getApplicationContext()).getSerialNo());
				missionInfo.setId(missionInfoId);
				Map<String, Object> paramters = new HashMap<String, Object>();
				paramters.put("missionInfo", missionInfo);
				Gson gson = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				String jsonstring = gson.toJson(paramters);
				try {
					String responseResult = HttpUtile.getHtmlByPost(url,
							jsonstring);
					JSONObject object = new JSONObject(responseResult);
					String jsonString = object.getString("missionInfo");
					if (responseResult != null) {
						bundle.putString("response", jsonString);
						Message message = new Message();
						message.setData(bundle);
						// Passes the raw mission JSON to the main thread, where the handler parses
						// it, since views can't be touched from this worker.
						mHandler_mission.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		connectThread.start();
	}

	/**
	 * Adapter over the list given to setGroup, which must be called before the ListView asks for a
	 * count.
	 */
	class productlistAdapter extends BaseAdapter {
		private List<Product> list;
		private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

		public void setGroup(List<Product> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Product; callers read the list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Inflates a row and stores its views in a ViewHolder only for new rows; recycled rows
			// reuse the stored holder.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_pointslist, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.cost = (TextView) convertView.findViewById(R.id.cost);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			Product data = list.get(position);
			holder.name.setText(data.getProductName());
			// A positive limit also shows exchanges used against the cap, e.g.
			// "<points>:50(<count>:1/3)"; a limit of 0 shows just the price.
			if (data.getLimit().intValue() > 0) {
				holder.cost.setText(getText(R.string.label_points).toString()
						+ ":"
						+ data.getProductPointWithPointsMission()
						+ "("
						+ getText(R.string.label_exchange_count).toString()
						+ ":" + data.getCount() + "/" + data.getLimit() + ")");
			} else {
				holder.cost.setText(getText(R.string.label_points).toString()
						+ ":" + data.getProductPointWithPointsMission());
			}
			holder.date.setText(data.getShopName());
			imageLoader.displayImage(data.getProductImageUrl(), holder.image,
					MissioninfoActivityPointsChangeWScore.this.options,
					animateFirstListener2);
			return convertView;
		}

		private class ViewHolder {
			public ImageView image;
			public TextView name;
			public TextView cost;
			public TextView date;
		}
	}

	/**
	 * Checks a tap before any exchange; capped products are checked again by the server after
	 * confirmation.
	 */
	private OnItemClickListener listener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Later taps are ignored until the delayed reset, so a double tap can't open two
			// dialogs.
			if (isItemClicked == false) {
				isItemClicked = true;
				// Takes the Product at the tapped position from the adapter currently bound to the
				// list.
				final Product product = ((productlistAdapter) parent.getAdapter()).list.get(position);
				// With totalpoint 500 and totalcost 120 the balance is 380, so a 400-point product
				// gets the not-enough message.
				if (totalpoint - totalcost < product
						.getProductPointWithPointsMission()) {
					show_info(R.string.label_points_no_enough);
				} else {
					// A limit of 0 means no cap; otherwise a count at or above the limit, e.g. 3
					// of 3, blocks the exchange.
					if (product.getLimit().intValue() == 0)
						Diolgo_confirm(product);
					else {
						if (product.getCount().intValue() >= product.getLimit().intValue())
							show_info(R.string.label_redemption_completed);
						else {
							Diolgo_confirm(product);
						}
					}
				}
				// The reset is posted whichever branch ran, so the flag clears 1000 ms after every
				// accepted tap.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						isItemClicked = false;
					}
				}, 1000);
			}
		}
	};

	/**
	 * Shows the product's name and price; the exchange starts only from the confirm button, and
	 * either button closes the dialog.
	 */
	private void Diolgo_confirm(final Product product) {
		final Dialog dialog = new Dialog(MissioninfoActivityPointsChangeWScore.this,
				R.style.TANCStyle);
		dialog.setContentView(R.layout.dialog_select_tool);
		Button btncancel = (Button) dialog.findViewById(R.id.button1);
		Button btnconfirm = (Button) dialog.findViewById(R.id.button2);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(product.getProductName()
				+ "\n"
				+ getText(R.string.label_points_requirements).toString() + "："
				+ product.getProductPointWithPointsMission());
		btncancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		btnconfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Capped products are checked with the server first; uncapped ones go straight to
				// the insert.
				if (product.getLimit().intValue() > 0) {
					API_ConfimProductCount(product);
				} else {
					API_insertmissioninfodetail(product);
				}
				dialog.cancel();
			}
		});
		dialog.show();
	}

	private void API_ConfimProductCount(final Product product) {

		// Only isSuccess true goes on to the insert; false shows the redemption-completed message
		// and any error shows the failure message.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String url = getText(R.string.confirmProductCount).toString();
				Map<String, Object> paramter = new HashMap<String, Object>();
				paramter.put("productNo",
						product.getProductNo());
				String jsonstring = gson.toJson(paramter);
				try {
					String responseresult = HttpUtile.getHtmlByPost(url,
							jsonstring);
					JSONObject object = new JSONObject(responseresult);
					boolean isSuccess = object.getBoolean("isSuccess");
					if (isSuccess) {
						// The insert then reloads the products, so the new count/limit is shown.
						API_insertmissioninfodetail(product);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								show_info(R.string.label_redemption_completed);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show_info(R.string.label_fail);
						}
					});
				}
			}
		});
		thread.start();
	}

	private void API_insertmissioninfodetail(final Product product) {
		// Records the exchange as a mission detail built from the mission number, app context and
		// product, and sends it with the stored token.
		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url = getText(R.string.api_updateMissionInfoWalkii)
						.toString();
				MissionInfoDetail missionInfomationDetail = new MissionInfoDetail();
				missionInfomationDetail.initMissionInfoDetail(
						myMissionInfo.getMissionNo(), getApplicationContext());
				missionInfomationDetail.setDataWithPointsMission(product);
				Map<String, Object> inosdetail = new HashMap<String, Object>();
				inosdetail.put("missionInfoDetail", missionInfomationDetail);
				inosdetail.put("token", getToken());
				String jsonstring = gson.toJson(inosdetail);
				try {
					String responseResult = HttpUtile.getHtmlByPost(url,
							jsonstring);
					JSONObject object = new JSONObject(responseResult);
					boolean isSuccess = object.getBoolean("isSuccess");
					if (isSuccess) {
						// Reloads the details so totalcost and the displayed balance reflect the
						// exchange just recorded; for a capped product the products first (their
						// reload goes on to the details), once the exchange is stored.
						if (product.getLimit().intValue() > 0) {
							API_getProductionList();
						} else {
							API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
						}
						// The success message appears as soon as the reload is started, not when
						// it finishes.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								show_info(R.string.btn_exchange_success);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								show_info(R.string.label_fail);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show_info(R.string.label_fail);
						}
					});
				}
			}
		});
		connectThread.start();
	}
	
	public String getToken() {
		String token = tokenHandler.getToke(MissioninfoActivityPointsChangeWScore.this);
		return token;
	}

	/**
	 * Read anew from stored user data on each call; the detail request takes the account serial
	 * number from it.
	 */
	public Account getHost() {
		Account account = UserDataHandler.getAccountData(this);
		return account;
	}

	/**
	 * Overload for string resource ids, used by every message on this screen.
	 */
	private void show_info(int tips) {
		Toast.makeText(MissioninfoActivityPointsChangeWScore.this, tips,
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * Overload for text that is already built.
	 */
	private void show_info(String tips) {
		Toast.makeText(MissioninfoActivityPointsChangeWScore.this, tips,
				Toast.LENGTH_SHORT).show();

	}
}
