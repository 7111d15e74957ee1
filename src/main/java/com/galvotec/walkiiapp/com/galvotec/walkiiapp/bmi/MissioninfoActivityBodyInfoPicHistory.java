/*
 * Shows the upload history for one mission. It reads the mission JSON from the intent extras and
 * posts the account serial and mission number to an achievements endpoint on a background thread.
 * The response's dataList string goes back to the main thread through a Handler message. The
 * handler parses that string into Achievements and binds them to a list adapter, which draws each
 * record's upload date, its image and the values split from its comma-separated note. The order of
 * calls in onCreate matters: findView has to run before initsetting, because the reply touches the
 * views and the image loader set up there.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.bmi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener2;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.GMTTransfer;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Achievements;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MyMissionInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.main.tokenHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MissioninfoActivityBodyInfoPicHistory extends BaseActivity {

    private TextView tvIndex;
    private TextView tvSum;
    private List<Achievements> list = new ArrayList<Achievements>();
    private ListView listview;
    /**
     * Loaded from local storage in initsetting, then read on the worker thread for its serial
     * number.
     */
    private Account accountinfo = null;
    /**
     * Parsed from the "data" extra. Its mission number goes into the request, and its type picks
     * how each row's note is shown.
     */
    private MyMissionInfo myMissionInfo;

    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;


    /**
     * Uses the same date pattern for every parse in this screen, so the Achievements dates in the
     * response must match it.
     */
    Gson gson = new GsonBuilder().setDateFormat( "yyyy-MM-dd HH:mm:ss" ).create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // A window feature has to be requested before setContentView, or Android throws.
        getWindow().requestFeature( Window.FEATURE_PROGRESS );
        setContentView( R.layout.missioninfo_detail_page );
        getWindow().setFeatureInt( Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON );
        // Throws if the theme gives no support action bar, instead of failing later on hide.
        Objects.requireNonNull( getSupportActionBar() ).hide();
        findView();
        initsetting();
        Actionbar( " " );
    }
    private void findView() {
        listview = (ListView) findViewById( R.id.listView );
        listview.setDivider( null );

        // The noimg drawable stands in while an image loads, when its URL is empty and when
        // loading fails. RGB_565 stores two bytes per pixel, which keeps list thumbnails small in
        // memory.
        options = new DisplayImageOptions.Builder()
                .showStubImage( R.drawable.noimg )
                .showImageForEmptyUri( R.drawable.noimg )
                .showImageOnFail( R.drawable.noimg )
                .cacheInMemory()
                .imageScaleType( ImageScaleType.IN_SAMPLE_INT )
                .bitmapConfig( Bitmap.Config.RGB_565 )
                .cacheOnDisc()
                .build();

        // The weak memory cache lets the garbage collector drop decoded bitmaps, and FIFO loads
        // images in the order the rows ask for them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder( getApplicationContext() )
                .defaultDisplayImageOptions( options )
                .memoryCache( new WeakMemoryCache() )
                .tasksProcessingOrder( QueueProcessingType.FIFO )
                .build();

        imageLoader.init( config );

        tvIndex = (TextView) findViewById( R.id.text );
        (( TextView ) findViewById( R.id.my_record )).setText( R.string.label_my_record );
        TextView tv = (TextView) findViewById( R.id.index_1 );
        tvSum = (TextView) findViewById( R.id.data );
        // The summary fields of the shared layout are hidden, because this screen only shows the
        // list and the status text.
        tvSum.setVisibility( View.INVISIBLE );
        tv.setVisibility( View.INVISIBLE );
    }
    private void Actionbar(String Intenttitle) {
        Button btnBack = (Button) findViewById( R.id.btn_back );
        TextView title = (TextView) findViewById( R.id.tv_title );
        title.setText( Intenttitle );
        btnBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        } );
    }
    private void initsetting() {
        Bundle bunMissionInfo = this.getIntent().getExtras();
        // Expects the extras to carry the mission as a JSON string under "data".
        String dataMissionInfo = bunMissionInfo.getString( "data" );
        bunMissionInfo.getInt( "id" );
        myMissionInfo = gson.fromJson( dataMissionInfo, MyMissionInfo.class );
        accountinfo = new Account().getLocAccount( this );
        API_GetImgList();
    }
    private String getToken() {
        return tokenHandler.getToke( MissioninfoActivityBodyInfoPicHistory.this );
    }

    /**
     * Runs the request off the main thread. Every path posts exactly one message, whose "response"
     * holds either the dataList JSON text or the marker "null".
     */
    private void API_GetImgList() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put( "accountSerialNo", accountinfo.getSerialNo() );
                map.put( "missionNo", myMissionInfo.getMissionNo() );
                String url = getText( R.string.api_getachievebymsidanduid ).toString();
                String jsonData = new Gson().toJson( map );
                try {
                    String response = HttpUtile.getHtmlByPost( url, jsonData );
                    JSONObject jsobj = new JSONObject( response );
                    // A missing dataList key or an unparsable body throws here. The catch below
                    // then sends the "null" marker, so the screen shows the no-data label.
                    String dataList = jsobj.getString( "dataList" );
                    if (response != null) {
                        bundle.putString( "response", dataList );
                    } else {
                        bundle.putString( "response", "null" );
                    }
                    Message msg = new Message();
                    msg.setData( bundle );
                    mHandler_.sendMessage( msg );
                } catch (Exception e) {
                    e.printStackTrace();
                    bundle.putString( "response", "null" );
                    Message msg = new Message();
                    msg.setData( bundle );
                    mHandler_.sendMessage( msg );
                }
            }
        };

        Thread thread = new Thread( runnable );
        thread.start();
    }
    /**
     * Created on the main thread along with the activity, so handleMessage runs there and can
     * touch views.
     */
    private Handler mHandler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage( msg );
            String data = msg.getData().getString( "response" );
            // The marker also matches a JSON null dataList, because JSONObject.getString returns
            // the text "null" for it. Either way the screen shows the no-data label and attaches
            // no adapter.
            if (data.equalsIgnoreCase( "null" )) {
                tvIndex.setText( R.string.label_no_data );
            } else {
                try {
                    list = new ArrayList<Achievements>();
                    Type type = new TypeToken<List<Achievements>>() {
                    }.getType();
                    list = gson.fromJson( data, type );
                    List<Achievements> dataList = gson.fromJson( data, type );
                    // An empty array still gets an empty adapter after the label is set, so the
                    // list is cleared.
                    if (dataList.size() == 0) {
                        tvIndex.setText( R.string.label_no_data );
                    }
                    bodyInfo adapter = new bodyInfo();
                    adapter.setList( dataList );
                    listview.setAdapter( adapter );
                } catch (Exception e) {
                    // A parse failure only prints its message, leaving whatever adapter the list
                    // had before.
                    System.out.println( e.getMessage() );
                }
            }
        }
    };
    /**
     * Renders the parsed Achievements, reading the outer activity's mission type, image loader and
     * options.
     */
    class bodyInfo extends BaseAdapter {

        private List<Achievements> list;

        private final ImageLoadingListener animateFirstListener2 = new AnimateFirstDisplayListener2();

        /**
         * Must be called before the adapter is attached, since getCount dereferences the list.
         */
        public void setList(List<Achievements> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the record, so callers that need the Achievements must
            // index the list themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row already carries its holder as a tag, which saves repeating the
            // findViewById lookups.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate( R.layout.list_uploadhistory, parent, false );
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById( R.id.image );
                viewHolder.UploadDate = (TextView) convertView.findViewById( R.id.status );
                viewHolder.date = (TextView) convertView.findViewById( R.id.date );
                viewHolder.bodyInfoData = (TextView) convertView.findViewById( R.id.note );
                convertView.setTag( viewHolder );
            }

            // The status view is reused to show the upload date, and the separate date view is
            // hidden.
            viewHolder.UploadDate.setVisibility( View.VISIBLE );
            viewHolder.date.setVisibility( View.GONE );

            GMTTransfer format1 = new GMTTransfer();
            // The record id's time value is formatted by GMTTransfer into a year-month-day string.
            String status1 = format1.showDatewithyyyymmdd( list.get( position ).getId().getTimes() );
            viewHolder.UploadDate.setText( status1 );
            // The note is a comma-separated record. A split drops trailing empty fields, so
            // "120,80," gives two parts; notes with fewer than three parts show no values.
            String str[] = list.get( position ).getNote().split( "\\," );

            if (str.length < 3) {
                viewHolder.bodyInfoData.setText( "" );
            } else if (myMissionInfo.getType() == 52) {
                viewHolder.bodyInfoData.setText( getText(R.string.label_systolic).toString() +"："+ str[0] + "\n"+
                                                 getText(R.string.label_diastolic) +"："+ str[1] + "\n"+
                                                 getText(R.string.label_pulse) +"："+ str[2]);

            } else if (myMissionInfo.getType() == 38) {
                // Type 38 skips the first part, showing the second as weight and the third as BMI
                // with one decimal. For example, "x,65,22.857" shows 65 and 22.9. A non-numeric
                // third part makes Float.parseFloat throw. String.format follows the default
                // locale, so the decimal separator can be a comma.
                viewHolder.bodyInfoData.setText( getText( R.string.label_weight ).toString() + "：" + str[1] + "\n" +
                        "BMI：" + String.format( "%.1f", Float.parseFloat( str[2] ) ) );
            }




            // Set on every bind, so a recycled row shows the same text color as a new one.
            viewHolder.bodyInfoData.setTextColor( Color.BLACK );

            // Loads the image asynchronously into the row's view. The listener controls how the
            // image first appears.
            imageLoader.displayImage(list.get( position ).getImageUrl(), viewHolder.image, options, animateFirstListener2);
            return convertView;
        }

        /**
         * Holds one row's child views so they are looked up only when the row is inflated.
         */
        private class ViewHolder {
            public TextView UploadDate;
            public TextView date;
            public TextView bodyInfoData;
            public ImageView image;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and consumes the key, just like the title bar's back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }
}
