/*
 * Shows the signed-in account's coupons in a list, each with its product's name, shop, image and
 * the coupon's end date. Every resume posts the account serial number and stored token to the
 * coupon-list endpoint on a background thread. The reply reaches mHandler_couponlist on the main
 * thread, which refills arrayList_couponInfo and starts one product request per coupon. Each
 * product reply passes through mHandler_product into HashMap_productInfo, keyed by product number.
 * The adapter is set only when every remaining coupon has its product. Tapping a row sends the
 * coupon and its product as JSON to a web view or a detail screen, chosen by product type.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Coupon;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CouponActivity extends AppCompatActivity{
	/**
	 * Coupons in server order, read by the adapter, the click listener and showIfLoaded; only the
	 * main-thread handlers change it.
	 */
	private ArrayList arrayList_couponInfo = new ArrayList();
	/**
	 * Product number to Product. Each coupon-list reply replaces it, so products from an earlier
	 * load cannot satisfy showIfLoaded.
	 */
	private HashMap HashMap_productInfo = new HashMap();
	private ListView lv;
	private TextView tvIndex;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * One instance both parses the replies and writes the JSON extras for the next screen, so
	 * dates in those extras use this pattern.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	private Account accountinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_only_activity);
		getSupportActionBar().hide();
		// Loaded before the first onResume, which needs its serial number for the request.
		accountinfo = new Account().getLocAccount(this);
		findview();


		Actionbar();
	}

	private void findview(){

		lv = (ListView) findViewById(R.id.listView);
		tvIndex = (TextView) findViewById(R.id.tvIndex);
		// RGB_565 stores two bytes per pixel instead of four, and images are cached in memory and
		// on disk.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.build();

		imageLoader.init(config);
	}


	public void onResume() {
		super.onResume();
		// Reloading on every resume means returning from a coupon screen fetches the list again.
		API_GetcouponList();
	}

	private void Actionbar(){
		Button btn_back = (Button) findViewById(R.id.btn_back);
		TextView tv_title =(TextView)findViewById(R.id.tv_title);

		tv_title.setText(R.string.title_coupon);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}


	class ItemAdapter extends BaseAdapter {

		private int number;

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener2();

		public int getCount() {
			// The adapter is only created once every coupon's product has arrived, so the
			// positions used here index both.
			return arrayList_couponInfo.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {

			return position;
		}

		/**
		 * Rows are recycled through the ViewHolder in the view's tag. The product lookup relies on
		 * showIfLoaded having set the adapter only after every coupon's product arrived.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_coupon_info, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.text1);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.shop = (TextView) convertView.findViewById(R.id.shop);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Coupon couponinfo = (Coupon) arrayList_couponInfo.get(position);
			Product productinfo = (Product) HashMap_productInfo.get(couponinfo.getId().getProductNo());
			holder.name.setText(productinfo.getProductName());
			holder.shop.setText(productinfo.getShopName());
			GMTTransfer gmt = new GMTTransfer();
			String date = gmt.showDatewithyyyymmdd(couponinfo.getEndDate());
			holder.date.setText(date);
			imageLoader.displayImage(productinfo.getProductImageUrl(), holder.image,  options, animateFirstListener);


			return convertView;
		}

		private class ViewHolder {
			public ImageView image;
			public TextView name;
			public TextView date;
			public TextView shop;
		}
	}
	private String getToken(){

		// Returns null when no token was ever stored under "loc_data"; that null is then put in
		// the request map.
		SharedPreferences data = getSharedPreferences("loc_data", Context.MODE_PRIVATE);
		String apptoken = data.getString("token", null);
		return apptoken;
	}

	/**
	 * Both extras are JSON strings written by gson, under the keys "product" and "coupon".
	 */
	private void to_coupon(String product, String coupon) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(CouponActivity.this, CouponInfoActivity.class);
		bundle.putString("product", product);
		bundle.putString("coupon", coupon);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void toWebView(String uri, String product, String coupon){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", uri);
		bundle.putString("product", product);
		bundle.putString("coupon", coupon);
		intent.putExtras(bundle);
		intent.setClass(CouponActivity.this, WebViewOnlyforCouponActivity.class);
		startActivity(intent);

	}

	/**
	 * Assigned in an instance initializer, so the listener exists before showIfLoaded attaches it.
	 */
	private AdapterView.OnItemClickListener itemlistener;{
		itemlistener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Coupon coupon = (Coupon) arrayList_couponInfo.get(position);
				Product product = (Product) HashMap_productInfo.get(coupon.getId().getProductNo());
				String p = gson.toJson(product);
				String c = gson.toJson(coupon);
				int type = product.getType();
				// Types 4 and 6 open the coupon's detail URL unchanged, type 5 adds query
				// parameters, and every other type opens the detail screen.
				switch (type) {

					case 4:
						toWebView(coupon.getDetial(),p,c);
						break;

					case 5:
						// The detail URL must already carry a query string, since parameters are
						// added with "&". With serial 12, mission 3 and product 7, the tail added
						// is "&uid=12&msid=3&pid=7".
						String Url = coupon.getDetial()+"&uid="+accountinfo.getSerialNo()+"&msid="+coupon.getMissionNo()+"&pid="+coupon.getId().getProductNo();

						toWebView(Url,p,c);
						break;

					case 6:
						toWebView(coupon.getDetial(),p,c);
						break;
					default:
						to_coupon(p,c);

				}
			}
		};

	}


	/**
	 * On any exception (network, bad JSON or a missing dataList) the trace is printed and no
	 * message is sent, so the list keeps its previous contents.
	 */
	private void API_GetcouponList() {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				String API = getText(R.string.api_getCouponListbtSerialno).toString();
				Map<String, Object> input = new HashMap<String, Object>();
				input.put("accountSerialNo", accountinfo.getSerialNo());
				input.put("token", getToken());
				String json = gson.toJson(input);
				try {
					String result = HttpUtile.getHtmlByPost(API, json);
					JSONObject object = new JSONObject(result);
					// A JSON null dataList comes back as the text "null", which the handler treats
					// as no coupons.
					String product = object.getString("dataList");
					Log.d("DW","test="+result);
					if (result != null) {
						data.putString("response", product);
						Message msg = new Message();
						msg.setData(data);
						mHandler_couponlist.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs once per coupon. The product number goes into the message so a failed request can tell
	 * the handler which coupons to drop.
	 */
	private void API_GetProductListbyProductNo(final int productNo) {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				data.putInt("productNo", productNo);
				Map<String, Object> input = new HashMap<String, Object>();
				input.put("productNo", productNo);
				String Api_getProductInfo = getText(R.string.api_getProductinfo).toString();
				String json = gson.toJson(input);
				try {
					String result = HttpUtile.getHtmlByPost(Api_getProductInfo, json);
					JSONObject object = new JSONObject(result);
					String product = object.getString("product");
					if (result != null) {
						data.putString("response", product);
						Message msg = new Message();
						msg.setData(data);
						mHandler_product.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Sending "null" on failure lets the handler remove that product's coupons
					// instead of waiting for it forever.
					data.putString("response", "null");
					Message msg = new Message();
					msg.setData(data);
					mHandler_product.sendMessage(msg);
				}
			}
		}).start();
	}
	/**
	 * Created as a field during construction on the main thread, so its messages are handled on
	 * the main looper where the views may be touched.
	 */
	private Handler mHandler_couponlist = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				String val = data.getString("response");
				Log.d("DW","test="+val);
				//Json response
				if (val.equalsIgnoreCase("null")) {
					arrayList_couponInfo.clear();
					lv.setAdapter(new ItemAdapter());
					tvIndex.setText(R.string.label_no_coupon);
				} else {
					try {
						tvIndex.setText("");
						Coupon couponinfo;
						// Cleared before any product request is sent, so showIfLoaded waits for
						// replies from this load.
						HashMap_productInfo = new HashMap();
						arrayList_couponInfo.clear();
						TypeToken<List<Coupon>> tt = new TypeToken<List<Coupon>>() {};
						List<Coupon> couponlist = gson.fromJson(val, tt.getType());
						int i = 0;
						for (Coupon Info : couponlist) {
							arrayList_couponInfo.add(i,Info);
							i++;
						}
						if(arrayList_couponInfo.size()==0){
							tvIndex.setText(R.string.label_no_coupon);
						}
						// Coupons sharing a product each send a request; the later replies just
						// overwrite the same map entry.
						for (int j =0;j<arrayList_couponInfo.size();j++) {
							couponinfo = (Coupon)arrayList_couponInfo.get(j);
							API_GetProductListbyProductNo(couponinfo.getId().getProductNo());
						}
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
			}
		};

	/**
	 * Each reply adds one product. A "null" reply drops the coupons of that product from the list.
	 */
	private Handler mHandler_product = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				String val = data.getString("response");
				//Json response
				if (val.equalsIgnoreCase("null")) {
					// Removing first lets showIfLoaded see whether the coupons left now all have
					// products.
					removeCoupons(data.getInt("productNo"));
					showIfLoaded();
				} else {
					try {
						Product productinfo = gson.fromJson(val, Product.class);
						HashMap_productInfo.put(productinfo.getProductNo(),productinfo);
						// Products are keyed by product number, so coupons sharing a product add
						// only one entry. The list is shown once every coupon has its product.
						showIfLoaded();

					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
			}
		};

	/**
	 * Walks backwards so a removal doesn't shift the indexes still to be checked: removing index 2
	 * of 4 leaves indexes 0 and 1 where they were.
	 */
	private void removeCoupons(int productNo) {
		for (int j = arrayList_couponInfo.size() - 1; j >= 0; j--) {
			if (((Coupon) arrayList_couponInfo.get(j)).getId().getProductNo() == productNo) {
				arrayList_couponInfo.remove(j);
			}
		}
	}

	/**
	 * With coupons A and B on product 7 and C on product 9, the reply for 7 returns early at C;
	 * the reply for 9 finds every product and sets the adapter. Any later reply resets it with the
	 * same data.
	 */
	private void showIfLoaded() {
		for (Object o : arrayList_couponInfo) {
			if (!HashMap_productInfo.containsKey(((Coupon) o).getId().getProductNo())) {
				return;
			}
		}
		if (arrayList_couponInfo.size() == 0) {
			tvIndex.setText(R.string.label_no_coupon);
		}
		ItemAdapter itemall = new ItemAdapter();
		lv.setAdapter(itemall);
		lv.setOnItemClickListener(itemlistener);
	}

}
