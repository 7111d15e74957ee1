/*
 * Shows one coupon's details on a screen built in code and lets the user redeem it. onCreate reads
 * the coupon and product as JSON extras, starts a background mission lookup, and lays out views
 * scaled from a 720x1280 design grid. It also loads the product image off the UI thread and adds a
 * redeem button. On every resume the button is disabled and a coupon status request runs, and its
 * handler re-enables the button only when the status is 1. Worker threads hand results back
 * through two Handlers created on the main thread, and one shared Gson instance parses the
 * payloads.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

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
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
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
import java.util.Map;

import org.json.JSONObject;

public class CouponInfoActivity extends FragmentActivity {
    private FrameLayout frame;
    private TextView title_mission_name;
    private ImageView imgLogo;
    private Button btn;
    private Coupon coupon;
    private Product product;
    private String token;
    /**
     * Pixel size of the display, filled in findview. resizeViewforSquare scales by these, so they
     * must be set before any view is laid out.
     */
    private int screen_h;
    private int screen_w;
    private Account account;
    /**
     * Shared by the UI thread and the worker threads. It parses Date fields written in the
     * yyyy-MM-dd HH:mm:ss form.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupinfo);
        // findview must run first. With screen_w and screen_h still 0, every layout call in init
        // would give views zero size and zero margins.
        findview();
        init();
    }

    private void findview() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_w = dm.widthPixels;
        screen_h = dm.heightPixels;

        frame = (FrameLayout) findViewById(R.id.content_frame);
    }

    private void init() {

        Intent it = getIntent();
        Bundle b = it.getExtras();

        // The launching screen must supply both extras as JSON, because coupon and product are
        // used unguarded below.
        String coupons = b.getString("coupon");
        String products = b.getString("product");
        coupon = gson.fromJson(coupons, Coupon.class);
        product = gson.fromJson(products, Product.class);
        account = new Account().getLocAccount(this);
        token = new Account().getToken(this);
        // The request starts before showView creates title_mission_name, yet the reply cannot
        // arrive too early. The Handler delivers on the main thread, which cannot process the
        // message until onCreate returns.
        API_GetMissionByMissionNo(coupon.getMissionNo());
        String date = new GMTTransfer().showDatewithyyyymmdd(coupon.getEndDate());
        showView(product.getProductName(), product.getDiscount(), product.getShopName(), getText(R.string.index_due_date).toString() + ": " + date);
        String pic_url = product.getProductDetailImageUrl();
        setPic(pic_url);
        showButton();
    }

    private void showView(String producy_name, String discount, String shopname, String date) {

        title_mission_name = new TextView(this);
        title_mission_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title_mission_name.setLayoutParams(resizeViewforSquare(0, 40, 720, 50));
        title_mission_name.setGravity(Gravity.CENTER);

        frame.addView(title_mission_name);
        imgLogo = new ImageView(this);

        // The 250x250 square is centred horizontally, since (720 - 250) / 2 = 235. On a 1080x1920
        // screen it becomes left 352, top 195 and size 375x375.
        imgLogo.setLayoutParams(resizeViewforSquare(235, 130, 250, 250));

        frame.addView(imgLogo);

        TextView tv_name = new TextView(this);
        tv_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv_name.setLayoutParams(resizeViewforSquare(0, 450, 720, 50));
        tv_name.setGravity(Gravity.CENTER);
        tv_name.setText(producy_name);

        tv_name.setTextColor(Color.rgb(73, 187, 158));

        frame.addView(tv_name);

        TextView tv_discount = new TextView(this);
        tv_discount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        tv_discount.setLayoutParams(resizeViewforSquare(0, 600, 720, 100));
        tv_discount.setGravity(Gravity.CENTER);
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        tv_discount.setTypeface(type);
        tv_discount.setText(discount);
        tv_discount.setTextColor(Color.rgb(73, 187, 158));

        frame.addView(tv_discount);

        TextView tv_sale = new TextView(this);
        tv_sale.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv_sale.setLayoutParams(resizeViewforSquare(0, 750, 720, 50));
        tv_sale.setGravity(Gravity.CENTER);
        Typeface type2 = Typeface.createFromAsset(getAssets(), "fonts/trade.ttf");
        tv_sale.setTypeface(type2);
        tv_sale.setText(shopname);

        frame.addView(tv_sale);

        TextView tv_date = new TextView(this);
        tv_date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tv_date.setLayoutParams(resizeViewforSquare(0, 1100, 720, 50));
        tv_date.setGravity(Gravity.CENTER);

        tv_date.setText(date);

        frame.addView(tv_date);

    }

    private void showButton() {

        btn = new Button(this);
        btn.setBackgroundResource(R.drawable.btn_select);
        // The button spans 450 of the 720 units and is centred: (720 - 450) / 2 = 135. tv_date at
        // 1100 sits below it.
        btn.setLayoutParams(resizeViewforSquare(135, 1000, 450, 90));
        btn.setText(R.string.btn_exchange);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        btn.setTextColor(Color.rgb(73, 187, 158));
        frame.addView(btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The serial, mission number and product number are appended with '&'. For
                // example, detail 'p?a=1', serial 5, mission 7 and product 9 give
                // 'p?a=1&uid=5&msid=7&pid=9'. The product and coupon travel on as JSON.
                if (coupon.getDetial() != null)
                    toWebView(coupon.getDetial() + "&uid=" + account.getSerialNo() + "&msid=" + coupon.getMissionNo() + "&pid=" + coupon.getId().getProductNo(), gson.toJson(product), gson.toJson(coupon));
            }
        });
        // This must follow setOnClickListener, which makes a view clickable again. The button
        // stays inert until the couponinfo handler sees status 1.
        btn.setClickable(false);

    }

    /**
     * Converts a rectangle in the 720x1280 design grid to pixel margins and size. It scales x by
     * screen_w/720 and y by screen_h/1280 separately, so squares stretch on other aspect ratios.
     * Results truncate toward zero. The double cast avoids integer division, which would give 0 on
     * screens narrower than 720.
     */
    private ViewGroup.LayoutParams resizeViewforSquare(int topx, int topy,
                                                       int width, int height) {
        // FrameLayout.LayoutParams extends MarginLayoutParams, which makes the casts below valid.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        double param_w = (double) screen_w / 720;
        double param_h = (double) screen_h / 1280;

        ((MarginLayoutParams) params).leftMargin = (int) (topx * param_w);
        ((MarginLayoutParams) params).topMargin = (int) (topy * param_h);
        params.width = (int) (width * param_w);
        params.height = (int) (height * param_h);

        return params;
    }

    /**
     * A null address skips loading and leaves imgLogo empty. doInBackground runs on a worker
     * thread, while onPostExecute runs on the UI thread, where imgLogo may be touched.
     */
    private void setPic(String picURL) {
        if (picURL != null) {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... pic) {
                    return getBitmapFromURL(pic[0]);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    imgLogo.setImageBitmap(result);
                    super.onPostExecute(result);
                }
            }.execute(picURL);
        }
    }

    /**
     * Downloads the image, decodes it at half resolution per axis, then crops it round with
     * BitmapCircle. Any IOException is printed and gives null, which clears imgLogo.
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
            //getBitmapOptions(2)圖片解析度縮小
            BitmapCircle bc = new BitmapCircle();
            Bitmap rb = bc.toRoundBitmap(myBitmap);
            rb = bc.toRoundBitmap(myBitmap);
            return rb;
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

    public static android.graphics.BitmapFactory.Options getBitmapOptions(int bfScale) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = bfScale;  //圖片取樣

        return options;

    }

    /**
     * Created on the main thread, so handleMessage runs there and may set the title. The string
     * "null" is the worker's no-data sentinel. A reply that does not parse as a Mission is printed
     * and ignored.
     */
    private Handler GetMissionByMissionNo = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String dataList = bundle.getString("response");
            if (!dataList.equalsIgnoreCase("null")) {
                try {
                    Mission mission = gson.fromJson(dataList, Mission.class);
                    title_mission_name.setText(mission.getMissionName());
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }

        ;
    };
    /**
     * Answers each onResume request on the main thread. Status 1 enables redemption, and any other
     * status keeps the button disabled and relabels it as exchanged. If the request fails, the
     * button stays disabled from onResume.
     */
    private Handler couponinfo = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String dataList = bundle.getString("response");
            if (!dataList.equalsIgnoreCase("null")) {
                try {
                    Coupon coupons = gson.fromJson(dataList, Coupon.class);
                    if (coupons.getStatus() == 1) {
                        btn.setClickable(true);
                    } else {
                        btn.setClickable(false);
                        btn.setText(R.string.btn_exchanged);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }

        ;
    };

    //API------------------------------------------------------------------------
    private void API_GetMissionByMissionNo(final int missionNo) {
        // Posts {"missionNo": n} and forwards the reply's "mission" field as JSON text. Any
        // exception, including a reply without that field, is printed and sends no message, so the
        // title stays blank.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message messages = new Message();
                Bundle dataBundle = new Bundle();
                String url = getText(R.string.api_getMissionbyMissionNo).toString();
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("missionNo", missionNo);
                String post_data = gson.toJson(data);
                try {
                    String getdata = HttpUtile.getHtmlByPost(url, post_data);
                    JSONObject obj = new JSONObject(getdata);
                    String totalString = "mission";
                    String dataList = obj.getString(totalString);
                    if (getdata != null) {
                        dataBundle.putString("response", dataList);
                    } else {
                        dataBundle.putString("response", "null");
                    }
                    messages.setData(dataBundle);
                    GetMissionByMissionNo.sendMessage(messages);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Posts the account serial, product number and token, then forwards the "coupon" field to
     * couponinfo. On failure nothing is sent and the button stays disabled.
     */
    private void API_GetCouponInfo(final int productNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message messages = new Message();
                Bundle dataBundle = new Bundle();

                String url = getText(R.string.api_getcouponbyaccount).toString();
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("accountSerialNo", account.getSerialNo());
                data.put("productNo", productNo);
                data.put("token", token);

                Gson gson = new GsonBuilder().setDateFormat(
                        "yyyy-MM-dd HH:mm:ss").create();
                String post_data = gson.toJson(data);
                try {
                    String getdata = HttpUtile.getHtmlByPost(url, post_data);
                    JSONObject obj = new JSONObject(getdata);
                    String totalString = "coupon";
                    String dataList = obj.getString(totalString);
                    if (getdata != null) {
                        dataBundle.putString("response", dataList);
                    } else {
                        dataBundle.putString("response", "null");
                    }
                    messages.setData(dataBundle);
                    couponinfo.sendMessage(messages);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void toWebView(String url, String product, String coupon) {
        Intent it = new Intent();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("product", product);
        b.putString("coupon", coupon);

        it.putExtras(b);

        it.setClass(this, WebViewOnlyforCouponActivity.class);
        startActivity(it);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume, for example when returning from the redemption page, so a stale
        // status cannot be used before the fresh reply arrives.
        btn.setClickable(false);
        API_GetCouponInfo(product.getProductNo());
    }
}
