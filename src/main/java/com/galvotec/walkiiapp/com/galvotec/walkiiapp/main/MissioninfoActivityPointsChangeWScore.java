/*
 * Shows a mission's product list and the user's remaining points, and lets the user exchange
 * points for a product. Loading runs as a chain of background requests: the product list, then the
 * account's mission details, then the mission info, which is handed to a Handler on the main
 * thread to fill the balance and the list. Background threads write the shared fields
 * productArrayList, totalcost and totalpoint, and the UI thread reads them for the balance check
 * on each tap. A confirmed exchange posts a new detail record and, on success, restarts the chain
 * at the details request so the balance is recomputed.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoDetail;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionInfoId;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen state is kept in fields because each request in the chain runs on its own thread and only
 * the last step reaches the UI.
 */
public class MissioninfoActivityPointsChangeWScore extends AppCompatActivity {

    private Date newdate = null;
    GMTTransfer gmt_tool = new GMTTransfer();
    /**
     * Replaced wholesale by the product request; the adapter and the click listener both index
     * into this same list, so list positions match product positions.
     */
    private List<Product> productArrayList = new ArrayList<Product>();
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in findview and reused for every image the adapter displays.
     */
    DisplayImageOptions options;
    private ListView listView;
    public MyMissionInfo myMissionInfo;
    /**
     * Uses the same date pattern as the request bodies, so Date fields in mission and detail JSON
     * are read and written in one format.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    private TextView tvPoint;

    private static final int EXCHANGE_ITEMS = 0;
    private static final int POINTS_FROM_OTHER_USER= 1;

    private static final int  POINTS_GIVE_OTHER_USER = 0;

    /**
     * Points already spent in this mission, from details whose source is POINTS_GIVE_OTHER_USER;
     * rewritten by each details request.
     */
    private int totalcost = 0;
    /**
     * Total mission points from the last mission-info response; the tap check subtracts totalcost
     * from it.
     */
    private int totalpoint = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_pointchangepage);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);
        // Assumes the theme supplies an action bar; the layout carries its own back button.
        this.getSupportActionBar().hide();
        // Views and the image loader must exist before init starts requests whose results are
        // drawn into them.
        findview();
        init();
    }

    private void init() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The launching Intent must carry a "data" extra holding MyMissionInfo JSON, since every
        // request uses its mission number.
        String jsonDataStr = bundle.getString("data");
        myMissionInfo = gson.fromJson(jsonDataStr,
                MyMissionInfo.class);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Starts the request chain; nothing is shown until its last step reaches the handler.
        API_getProductionList();
    }

    private void findview() {
        tvPoint = (TextView) findViewById(R.id.tvpoints);
        listView = (ListView) findViewById(R.id.listView);
        // RGB_565 stores two bytes per pixel, and IN_SAMPLE_INT decodes at an integer subsample,
        // both reducing memory for list thumbnails.
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory().cacheOnDisc()
                .build();
        // Weak references let the memory cache release bitmaps under pressure; FIFO loads images
        // in request order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        imageLoader.init(config);

        Button btnBack = (Button) this.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Posts {"missionNo": n} and parses the "dataList" array into Products; any network or parse
     * exception is printed and the chain stops, so the list and balance stay empty.
     */
    private void API_getProductionList() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_getproductlistbymissionno)
                        .toString();
                Map params = new HashMap();
                params.put("missionNo", myMissionInfo.getMissionNo());
                String json = new GsonBuilder().setDateFormat(
                        "yyyy-MM-dd HH:mm:ss").create().toJson(params);
                try {
                    String response = HttpUtile.getHtmlByPost(url, json);
                    String dataList = new JSONObject(response)
                            .getString("dataList");

                    if (response != null) {
                        TypeToken<List<Product>> token = new TypeToken<List<Product>>() {
                        };
                        List<Product> tempit = gson.fromJson(dataList,
                                token.getType());
                        productArrayList = tempit;
                        // Chained rather than started in parallel so the product list is set
                        // before the handler builds the adapter.
                        API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Fetches this account's details for the mission and sums points spent; missionNoL is read
     * from the anonymous Runnable, so it must stay effectively final.
     */
    private void API_GetMissionInfoDetailList(int missionNoL) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Map params = new HashMap();
                // Reads the account stored in preferences; getHost returns null if none was saved.
                params.put("accountSerialNo", getHost().getSerialNo());
                params.put("missionNo", missionNoL);
                String url = getText(R.string.api_getMissionInofDetailList)
                        .toString();
                String json = new Gson().toJson(params);
                String response;
                try {
                    response = HttpUtile.getHtmlByPost(url, json);
                    String dataList = new JSONObject(response).getString("dataList");

                    if (response!=null ) {
                        // org.json returns the text "null" when dataList is JSON null, so with no
                        // details the sum is skipped and totalcost keeps its current value.
                        if( dataList.equalsIgnoreCase("null")) {
                            API_GetMissionInfo(myMissionInfo.getMissionNo());
                            return;
                        }
                        try {
                            // Sum from zero, because this method runs again after each
                            // exchange and would otherwise count earlier details twice.
                            int sum = 0;
                            TypeToken<List<MissionInfoDetail>> token = new TypeToken<List<MissionInfoDetail>>() {
                            };
                            List<MissionInfoDetail> mdetailList = gson.fromJson(dataList,
                                    token.getType());

                            // sum the points already spent in this mission
                            for (MissionInfoDetail missionInfoDetail : mdetailList) {
                                // Only source 0 details count as spending; for example costs 120
                                // and 80 with source 0 and 50 with source 1 give totalcost 200.
                                if(missionInfoDetail.getSource()== POINTS_GIVE_OTHER_USER) {
                                    sum = sum + missionInfoDetail.getCostWithPointsMission();
                                }
                            }
                            totalcost = sum;
                            // Mission info is fetched after totalcost is set, so the handler
                            // subtracts the fresh sum.
                            API_GetMissionInfo(myMissionInfo.getMissionNo());
                        } catch (Exception e) {
                            // A malformed detail list ends the chain here, so the balance shown is
                            // not refreshed.
                            System.out.println(e.getMessage());
                        }
                        }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Asks for one mission's info by an id made of mission number and account serial number, and
     * passes the raw "missionInfo" JSON to the main thread.
     */
    private void API_GetMissionInfo(final int missionno) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_getmissioninfoByid)
                        .toString();
                MissionInfo mytempInfo = new MissionInfo();
                MissionInfoId mytempInfoId = new MissionInfoId();
                mytempInfoId.setMissionNo(missionno);
                mytempInfoId.setAccountSerialNo(getHost()
                        .getLocAccount(getApplicationContext()).getSerialNo());
                mytempInfo.setId(mytempInfoId);
                Map params = new HashMap();
                params.put("missionInfo", mytempInfo);
                String json = new GsonBuilder().setDateFormat(
                        "yyyy-MM-dd HH:mm:ss").create().toJson(params);
                String response;
                try {
                    response = HttpUtile.getHtmlByPost(url, json);
                    String actDataStr = new JSONObject(response).getString("missionInfo");

                    if (response != null) {
                        // The JSON travels as text in the Message bundle and is parsed on the main
                        // thread, where views may be touched.
                        bundle.putString("response", actDataStr);
                        Message msg = new Message();
                        msg.setData(bundle);
                        mHandler_mission.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds it; as a field
     * initializer it is built with the activity on the main thread, so handleMessage runs there.
     */
    private Handler mHandler_mission = new Handler() {
        // Kept only for display; the tap check recomputes the balance from totalpoint and
        // totalcost.
        private int balance = 0;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String response = bundle.getString("response");

            // A JSON null mission yields the text "null"; then nothing on screen changes.
            if (!response.equalsIgnoreCase("null")) {
                try {
                    MissionInfo missionInfo = gson
                            .fromJson(response, MissionInfo.class);
                    // For example 500 mission points minus a totalcost of 200 shows a balance of
                    // 300.
                    balance = missionInfo.getPointsWithPointsMission()- totalcost;
                    totalpoint = missionInfo.getPointsWithPointsMission() ;
                    tvPoint.setText(Integer.toString(balance));
                    // A new adapter on each response redraws every row after an exchange.
                    productlistAdapter adpter = new productlistAdapter();

                    adpter.setGroup(productArrayList);
                    listView.setAdapter(adpter);
                    listView.setOnItemClickListener(listener);

                } catch (Exception e) {
                    System.out.println(e.getMessage());

                }
            }
        }
    };

    /**
     * Checks the balance before asking for confirmation so an unaffordable product never reaches
     * the exchange request.
     */
    private OnItemClickListener listener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            Product product = productArrayList.get(position);
            // With a balance of 300, a 350-point product gets the insufficient-balance toast,
            // while a 300-point product passes because the test is strictly less-than.
            if ((totalpoint - totalcost) < product.getProductPointWithPointsMission()) {
                show_info("餘額不足");
            } else {
                Diolgo_confirm(product);
            }
        }
    };


    /**
     * Shows a confirmation dialog with the product name and its required points on a second line.
     */
    private void Diolgo_confirm(final Product product) {

        final Dialog dialog = new Dialog(this, R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_tool);
        Button btn_sure = (Button) dialog.findViewById(R.id.button1);
        Button btn_cancel = (Button) dialog.findViewById(R.id.button2);
        ((TextView) dialog.findViewById(R.id.title)).setText(product.getProductName() + "\n需求點數：" + product.getProductPointWithPointsMission());

        // closes the dialog without exchanging
        btn_sure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });
        // exchanges the product, then closes the dialog
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request runs on its own thread, so the dialog closes at once without waiting
                // for the server.
                API_insertmissioninfodetail(product);
                dialog.cancel();
            }
        });

        dialog.show();
    }
    /**
     * Builds a detail record for this mission from the product, posts it with the stored token and
     * reports the outcome as a toast.
     */
    private void API_insertmissioninfodetail(final Product product) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                String url = getText(R.string.api_updateMissionInfoWalkii)
                        .toString();

                MissionInfoDetail missionInfoDetail = new MissionInfoDetail();
                missionInfoDetail.initMissionInfoDetail(myMissionInfo.getMissionNo(), getApplicationContext());
                missionInfoDetail.setDataWithPointsMission(product);

                Map params = new HashMap();
                params.put("missionInfoDetail", missionInfoDetail);
                // getToken returns null when no token was saved, which Gson omits from the body by
                // default.
                params.put("token", getToken());

                String json = gson.toJson(params);
                try {
                    String response = HttpUtile.getHtmlByPost(url, json);
                    Log.d("rrr", response);
                    boolean success = new JSONObject(response).getBoolean("isSuccess");
                    if (success == true) {
                        // Restarts the chain at the details step, which resums totalcost and
                        // redraws the balance and list.
                        API_GetMissionInfoDetailList(myMissionInfo.getMissionNo());
                        // Toasts are posted to the UI thread because this code runs on a plain
                        // background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_uploadsuccess);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                show_info(R.string.show_fail);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Network errors and a missing "isSuccess" key both end here and show the same
                    // failure toast as a false result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show_info(R.string.show_fail);
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Returns the saved login token, or null if none is stored under "loc_data".
     */
    public String getToken() {
        SharedPreferences preferences = getSharedPreferences("loc_data",
                MODE_PRIVATE);
        String token = preferences.getString("token", null);
        return token;
    }
    /**
     * Rebuilds the saved Account from its JSON each call; Gson returns null when no account string
     * is stored.
     */
    public Account getHost() {
        SharedPreferences preferences = getSharedPreferences("loc_data",
                MODE_PRIVATE);
        String accountData = preferences.getString("account", null);
        Gson gson = new Gson();
        Account myaccount = gson.fromJson(accountData, Account.class);
        return myaccount;
    }
    /**
     * Takes a string resource id; the String overload below shows literal text.
     */
    private void show_info(int resString) {
        Toast.makeText(MissioninfoActivityPointsChangeWScore.this, resString,
                Toast.LENGTH_SHORT).show();
    }

    private void show_info(String resString) {
        Toast.makeText(MissioninfoActivityPointsChangeWScore.this, resString,
                Toast.LENGTH_SHORT).show();
    }
    /**
     * Binds each Product to a row with its image, name, points and shop name.
     */
    class productlistAdapter extends BaseAdapter {

        private List<Product> list;
        private ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        /**
         * Must be called before the adapter is attached, since getCount reads the list's size.
         */
        public void setGroup(List<Product> list) {
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position itself rather than a Product; the click listener reads the product
         * from productArrayList instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public ImageView image;
            public TextView name;
            public TextView cost;
            public TextView date;
        }

        public void setImg(HashMap imgRenote) {
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when the ListView has no recycled view; the holder in the tag
            // caches lookups for reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_pointslist,
                        parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.cost = (TextView) convertView.findViewById(R.id.cost);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Product product = list.get(position);
            holder.name.setText(product.getProductName());
            holder.cost.setText("點數: " + product.getProductPointWithPointsMission());
            // The row's date field shows the shop name.
            holder.date.setText(product.getShopName());
            // Loads asynchronously with the shared options; a recycled row's ImageView is handed a
            // new URL each time it is rebound.
            imageLoader.displayImage(product.getProductImageUrl(),
                    holder.image, options, animateFirstListener2);

            return convertView;
        }
    }


}
