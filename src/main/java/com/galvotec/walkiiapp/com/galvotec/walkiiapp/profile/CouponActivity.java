/*
 * Shows the signed-in account's coupons in a list that reloads on every resume, and opens a web
 * page for the tapped coupon. onCreate loads the local account, configures the image loader,
 * creates the view model and registers its observers. onResume then asks the view model for the
 * coupons using the account's serial number and token. The observers replace arrayList_couponInfo
 * and install a fresh ItemAdapter that reads that list for each row. The click listener reads the
 * same list by position and builds the URL and coupon JSON passed to WebViewOnlyforCouponActivity.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.base.BaseActivity;
import com.galvotec.walkiiapp.com.ViewModel.CouponViewModel;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CouponWithProduct;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CouponActivity extends BaseActivity {

    /**
     * Loaded in onCreate; its serial number keys the coupon request and is appended as uid to web
     * URLs.
     */
    private Account accountinfo;
    private ListView lv;
    private TextView tvIndex;
    /**
     * Replaced by the observers and read by index in both the adapter and the click listener, so a
     * row position always refers to the list the current adapter was built on.
     */
    private List<CouponWithProduct> arrayList_couponInfo = new ArrayList<>();
    private HashMap HashMap_productInfo = new HashMap();
    private HashMap HashMap_productInfo_sequenceNo = new HashMap();
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Serialises the tapped coupon into the JSON extra, writing dates with this pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private CouponViewModel mCouponViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_only_activity);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Must be loaded before onResume, which reads the serial number without a null check.
        accountinfo = new Account().getLocAccount(this);

        // findview creates the view model and registers the observers, so it has to run before
        // onResume requests the list.
        findview();
        Actionbar();

    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d("DDW", "" + accountinfo.getSerialNo());
        // Runs on every resume, so returning from the web page reloads the list; the result
        // arrives through the observer in observeViewModel.
        mCouponViewModel.getCouponList(accountinfo.getSerialNo(), getToken());

    }

    private void findview() {
        lv = (ListView) findViewById(R.id.listView);
        tvIndex = findViewById(R.id.tvIndex);

        // UIL
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory()
                .cacheOnDisc().build();
        // IL init
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        // The loader is a shared instance, configured here with the options above as defaults, a
        // weak-reference memory cache and first-in-first-out task order.
        imageLoader.init(config);

        mCouponViewModel = new ViewModelProvider(this).get(CouponViewModel.class);
        observeViewModel();
    }

    /**
     * Row count and row content are read from arrayList_couponInfo at call time; getItem and
     * getItemId both return the position, not the coupon.
     */
    class ItemAdapter extends BaseAdapter {
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener2();

        @Override
        public int getCount() {
            return arrayList_couponInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CouponActivity.ItemAdapter.ViewHolder holder;
            // Only new rows are inflated and have their child views looked up; recycled rows reuse
            // the ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.list_coupon_info, parent, false);
                holder = new CouponActivity.ItemAdapter.ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.image);
                holder.name = (TextView) convertView
                        .findViewById(R.id.text1);
                holder.date = (TextView) convertView
                        .findViewById(R.id.date);
                holder.shop = (TextView) convertView
                        .findViewById(R.id.shop);
                convertView.setTag(holder);
            } else {
                holder = (CouponActivity.ItemAdapter.ViewHolder) convertView.getTag();
            }

            CouponWithProduct coupon = arrayList_couponInfo.get(position);

            holder.name.setText(coupon.getTitle());
            holder.shop.setText(coupon.getSubTitle());
            // Type 8 coupons are labelled with the lottery deadline and all others with the
            // retention date; both show the label, a colon and the end date formatted by
            // GMTTransfer.
            if (coupon.getType() == 8) {
                holder.date.setText(getText(R.string.label_lottery_deadline)
                        .toString()
                        + ":"
                        + new GMTTransfer().showDatewithyyyymmdd(coupon
                        .getEndDate()));
            } else {
                holder.date
                        .setText(getText(R.string.label_retentiondate).toString()
                                + ":"
                                + new GMTTransfer()
                                .showDatewithyyyymmdd(coupon.getEndDate()));
            }
            // Loads the image asynchronously into this row's ImageView with the shared options,
            // passing the listener on to the loader.
            imageLoader.displayImage(coupon.getImg(), holder.image, options,
                    animateFirstListener);

            return convertView;
        }

        private class ViewHolder {
            public TextView date;
            public ImageView image;
            public TextView name;
            public TextView shop;
        }
    }

    private void observeViewModel() {
        // A non-empty result clears the message, adopts the list and installs a new adapter and
        // the click listener.
        mCouponViewModel.getCouponList().observe(this, couponList -> {
            // A null or empty result clears the list and shows the no-coupon message in tvIndex.
            if(couponList == null || couponList.size() == 0){
                arrayList_couponInfo = new ArrayList<>();
                lv.setAdapter(new ItemAdapter());
                tvIndex.setText(R.string.label_no_coupon);
            }else{
                tvIndex.setText("");
                if (couponList.size() > 0) {
                    arrayList_couponInfo = couponList;

                    for (int i = 0; i< arrayList_couponInfo.size(); i++){
                        CouponWithProduct coupon = arrayList_couponInfo.get(i);
                        ItemAdapter adapter = new ItemAdapter();
                        lv.setAdapter(adapter);
                        lv.setOnItemClickListener(itemlistener);
                    }
                }
            }
        });
        // Any error emission is treated like an empty result: the list is emptied, the adapter
        // reset and the no-coupon message shown.
        mCouponViewModel.getErr().observe(this,isnull->{
            arrayList_couponInfo = new ArrayList<>();
            lv.setAdapter(new ItemAdapter());
            tvIndex.setText(R.string.label_no_coupon);
        });
    }

    private void Actionbar() {
        Button btn = (Button) findViewById(R.id.btn_back);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_coupon);

        // The back button simply finishes this activity.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

    }

    private String getToken() {
        return tokenHandler.getToke(this);
    }

    /**
     * Passes the URL and the coupon JSON under the "url" and "coupon" extras.
     */
    private void toWebView(String url, String coupon) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("coupon", coupon);
        intent.putExtras(bundle);
        intent.setClass(CouponActivity.this,
                WebViewOnlyforCouponActivity.class);
        startActivity(intent);
    }

    private AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {

            // arg2 is the row position, which indexes the same list the adapter is showing.
            CouponWithProduct couponWithProduct = arrayList_couponInfo.get(arg2);
            String productJson = gson.toJson(couponWithProduct);

            // Types 4 and 6 open the detail URL unchanged; every other type gets account, mission,
            // product and token parameters appended.
            switch (couponWithProduct.getType()) {
                case 4:
                    toWebView(couponWithProduct.getDetail(), productJson);
                    break;
                case 6:
                    toWebView(couponWithProduct.getDetail(), productJson);
                    break;
                default:
                    // The last four characters decide the separator: a detail ending in "html"
                    // gets "?", so "promo.html" becomes "promo.html?uid=…&msid=…&pid=…&token=…";
                    // any other detail gets "&", on the assumption that it already carries a query
                    // string.
                    if (couponWithProduct.getDetail().substring(couponWithProduct.getDetail().length() - 4)
                            .equalsIgnoreCase("html")) {
                        toWebView(couponWithProduct.getDetail()
                                        + "?uid="
                                        + accountinfo.getSerialNo()
                                        + "&msid="
                                        + couponWithProduct.getMissionNo()
                                        + "&pid="
                                        + couponWithProduct.getId().getProductNo()
                                        + "&token="
                                        + getToken(),
                                productJson);
                    } else {
                        toWebView(couponWithProduct.getDetail()
                                        + "&uid="
                                        + accountinfo.getSerialNo()
                                        + "&msid="
                                        + couponWithProduct.getMissionNo()
                                        + "&pid="
                                        + couponWithProduct.getId().getProductNo()
                                        + "&token="
                                        + getToken(),
                                productJson);
                    }
                    break;
            }

        }
    };


}
