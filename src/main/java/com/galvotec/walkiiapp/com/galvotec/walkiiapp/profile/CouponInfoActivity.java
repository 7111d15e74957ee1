/*
 * Shows one coupon's product on a screen built entirely in code, with an exchange button that
 * opens a web page. init decodes the coupon and product JSON passed as extras and starts a
 * background request for the mission name. It then lays out views on a 720x1280 design grid scaled
 * to the real screen and downloads the product image off the main thread. Each onResume disables
 * the button and requests the coupon's current status; the couponinfo handler re-enables it for
 * status 1 or relabels it as exchanged. The worker threads hand their results to Handlers, which
 * update views created by showView and showButton.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.BitmapCircle;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Coupon;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Mission;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Product;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class CouponInfoActivity extends BaseActivity {
	private Coupon coupon;
	private Account account;
	private String token;
	private ImageView imgLogo;
	private Button btn;
	/**
	 * Filled by findview and read by resizeViewforSquare, so findview must run before any view is
	 * laid out.
	 */
	private int screen_w;
	private int screen_h;
	private FrameLayout frame;
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	private TextView title_mission_name;
	private Product product;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		setContentView(R.layout.groupinfo);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		// findview runs first because init lays out views using the screen size it records.
		findview();
		init();

	}

	private void findview() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.screen_w = metrics.widthPixels;
		this.screen_h = metrics.heightPixels;

		frame = (FrameLayout) findViewById(R.id.content_frame);
	}

	private void init() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Both extras hold gson JSON; the decoded coupon supplies the mission number, end date and
		// button URL, and the product supplies the texts and image.
		String couponstring = bundle.getString("coupon");
		String productstring = bundle.getString("product");

		coupon = gson.fromJson(couponstring, Coupon.class);
		product = gson.fromJson(productstring, Product.class);
		account = new Account().getLocAccount(this);
		token = new Account().getToken(this);

		// Runs on its own thread; its handler later writes into title_mission_name, which showView
		// creates just below.
		API_GetMissionByMissionNo(coupon.getMissionNo());
		showView(product.getProductName(),
				product.getDiscount(),
				product.getShopName(),
				getText(R.string.index_due_date).toString()
						+ ": "
						+ new GMTTransfer().showDatewithyyyymmdd(coupon
								.getEndDate()));
		setPic(product.getProductDetailImageUrl());
		showButton();

	}

	/**
	 * Each view is placed at fixed design coordinates inside frame; the title starts empty and is
	 * filled by the mission handler.
	 */
	private void showView(String name, String value, String details, String date) {
		title_mission_name = new TextView(this);
		title_mission_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		title_mission_name
				.setLayoutParams(resizeViewforSquare(0, 40, 720, 50));
		title_mission_name.setGravity(Gravity.CENTER);
		frame.addView(title_mission_name);

		imgLogo = new ImageView(this);
		imgLogo.setLayoutParams(resizeViewforSquare(235, 130, 250, 250));
		frame.addView(imgLogo);

		TextView viewName = new TextView(this);
		viewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		viewName.setLayoutParams(resizeViewforSquare(0, 450, 720, 50));
		viewName.setGravity(Gravity.CENTER);
		viewName.setText(name);
		viewName.setTextColor(Color.rgb(73, 187, 158));
		frame.addView(viewName);

		TextView viewValue = new TextView(this);
		viewValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
		viewValue.setLayoutParams(resizeViewforSquare(0, 600, 720, 100));
		viewValue.setGravity(Gravity.CENTER);
		// The custom font is loaded from the app's assets and used for the value and detail texts.
		Typeface custom_font = Typeface.createFromAsset(getAssets(),
				"fonts/trade.ttf");
		viewValue.setTypeface(custom_font);
		viewValue.setText(value);
		viewValue.setTextColor(Color.rgb(73, 187, 158));
		frame.addView(viewValue);

		TextView viewDetail = new TextView(this);
		viewDetail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		viewDetail.setLayoutParams(resizeViewforSquare(0, 750, 720, 50));
		viewDetail.setGravity(Gravity.CENTER);
		Typeface custom_font2 = Typeface.createFromAsset(getAssets(),
				"fonts/trade.ttf");
		viewDetail.setTypeface(custom_font2);
		viewDetail.setText(details);
		frame.addView(viewDetail);

		TextView viewDate = new TextView(this);
		viewDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		viewDate.setLayoutParams(resizeViewforSquare(0, 1100, 720, 50));
		viewDate.setGravity(Gravity.CENTER);

		viewDate.setText(date);
		frame.addView(viewDate);
	}

	/**
	 * The button sits at (135, 1000), sized 450x90 in design units, and stays inactive until the
	 * status check enables it.
	 */
	private void showButton() {
		btn = new Button(this);
		btn.setBackgroundResource(R.drawable.btn_select);
		btn.setLayoutParams(resizeViewforSquare(135, 1000, 450, 90));
		btn.setText(R.string.btn_exchange);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

		btn.setTextColor(Color.rgb(73, 187, 158));
		frame.addView(btn);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parameters are appended with "&", so the detail URL is expected to already
				// contain a query; product and coupon JSON travel with it.
				if (coupon.getDetial() != null) {
					toWebView(coupon.getDetial() + "&uid="
							+ account.getSerialNo() + "&msid="
							+ coupon.getMissionNo() + "&pid="
							+ coupon.getId().getProductNo(), gson
							.toJson(product), gson.toJson(coupon));
				}
			}
		});
		btn.setClickable(false);
	}

	// Scales a position and size given for a 720x1280 screen to the actual screen.
	private ViewGroup.LayoutParams resizeViewforSquare(int xoffset, int yoffset,
													   int width, int height) {
		FrameLayout.LayoutParams temp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		double x = 0, y = 0;

		// For a 1080x1920 screen both factors are 1.5, so the logo's (235, 130, 250, 250) becomes
		// margins 352 and 195 and a size of 375x375, after truncation by the int casts.
		x = (double) screen_w / 720;
		y = (double) screen_h / 1280;

		temp.leftMargin = (int) (xoffset * x);
		temp.topMargin = (int) (yoffset * y);
		temp.width = (int) (width * x);
		temp.height = (int) (height * y);
		return temp;

	}

	/**
	 * A null URL leaves the logo blank; otherwise the download runs in the background and
	 * onPostExecute sets the result, which is null on failure, on the main thread.
	 */
	private void setPic(String URL) {
		if (URL == null) {
			return;
		}
		AsyncTask<String, Void, Bitmap> downloadImageTask = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				return getBitmapFromURL(params[0]);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				imgLogo.setImageBitmap(result);
				super.onPostExecute(result);
			}
		};

		downloadImageTask.execute(URL);

	}

	/**
	 * Decodes the stream at half width and height, then turns the bitmap round with BitmapCircle;
	 * an IOException yields null, and the finally block closes the stream and disconnects on every
	 * path.
	 */
	private static Bitmap getBitmapFromURL(String src) {
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			URL url = new URL(src);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();

			Bitmap myBitmap = BitmapFactory.decodeStream(input, null,
					getBitmapOptions(2));
			input.close();
			connection.disconnect();
			BitmapCircle bita = new BitmapCircle();
			bita.toRoundBitmap(myBitmap);
			return bita.toRoundBitmap(myBitmap);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * inSampleSize 2 halves each dimension, so the decoded bitmap has about a quarter of the
	 * pixels.
	 */
	public static BitmapFactory.Options getBitmapOptions(int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return options;
	}

	/**
	 * Posts {"missionNo": n}, takes the "mission" field from the reply and sends it under
	 * "response" to the handler below; any exception is only printed, so nothing is sent.
	 */
	private void API_GetMissionByMissionNo(final int missionNo) {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				String url = getText(R.string.api_getMissionbyMissionNo)
						.toString();
				HashMap jsonInfo = new HashMap();
				jsonInfo.put("missionNo", missionNo);
				String json = gson.toJson(jsonInfo);
				try {
					String resu = HttpUtile.getHtmlByPost(url, json);
					JSONObject jobjfeed = new JSONObject(resu);
					String resultjson = jobjfeed.getString("mission");
					if (resu != null) {
						data.putString("response", resultjson);
					} else {
						data.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(data);

					GetMissionByMissionNo.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Created on the main thread with the activity, so handleMessage can touch views; the string
	 * "null" means no result, and parse errors only print their message.
	 */
	private Handler GetMissionByMissionNo = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = msg.getData().getString("response");
			if (result.equalsIgnoreCase("null")) {
				return;
			}

			try {
				Mission mission = gson.fromJson(result, Mission.class);
				title_mission_name.setText(mission.getMissionName());
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}

	};

	/**
	 * Status 1 makes the button clickable; any other status keeps it inactive and changes its text
	 * to the exchanged label.
	 */
	private Handler couponinfo = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = msg.getData().getString("response");
			if (result.equalsIgnoreCase("null")) {
				return;
			}

			try {

				Coupon coupon = gson.fromJson(result, Coupon.class);
				int a = coupon.getStatus();
				if (a == 1) {
					btn.setClickable(true);
				} else {
					btn.setClickable(false);
					btn.setText(R.string.btn_exchanged);
				}

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}

	};

	/**
	 * Sends the account serial, product number and token, and forwards the reply's "coupon" field
	 * under "response" to couponinfo.
	 */
	private void API_GetCouponInfo(final int productNo) {
		new Thread(new Runnable() {
			public void run() {
				Bundle data = new Bundle();
				String url = getText(R.string.api_getcouponbyaccount)
						.toString();
				HashMap jsonInfo = new HashMap();
				jsonInfo.put("accountSerialNo", account.getSerialNo());
				jsonInfo.put("productNo", productNo);
				jsonInfo.put("token", token);
				String json = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd HH:mm:ss").create()
						.toJson(jsonInfo);
				try {
					String resu = HttpUtile.getHtmlByPost(url, json);
					JSONObject jobjfeed = new JSONObject(resu);
					String resultjson = jobjfeed.getString("coupon");
					if (resu != null) {
						data.putString("response", resultjson);
					} else {
						data.putString("response", "null");
					}
					Message msg = new Message();
					msg.setData(data);

					couponinfo.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * The second argument is stored under "product" and the third under "coupon", matching the
	 * keys init reads.
	 */
	private void toWebView(String url, String coupon, String couponstr) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);

		bundle.putString("product", coupon);
		bundle.putString("coupon", couponstr);
		intent.putExtras(bundle);
		intent.setClass(CouponInfoActivity.this,
				WebViewOnlyforCouponActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Disabled on every resume, so the button stays inactive until the fresh status from
		// API_GetCouponInfo arrives.
		btn.setClickable(false);
		API_GetCouponInfo(product.getProductNo());

	}
}
