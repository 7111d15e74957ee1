/*
 * Hosts the app's four-tab main screen and offers shared helpers to other code. onCreate sets the
 * layout, reads the screen size, optionally prepares a static SSL context, then registers the
 * main, company, mission and profile fragments on a FragmentTabHost, each with an icon-and-title
 * indicator built by getViewSetting. Public helpers store and read strings and ints in the private
 * "loc_data" preferences file, decode the stored walking info, fetch a token, or open the search,
 * group and setting screens. The setting screen is started with request code 9, and
 * onActivityResult returns to MainActivity when it reports a logout. The back key is intercepted
 * to ask before leaving.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.app.HealthConnectActivity;
import com.galvotec.walkiiapp.base.EdgeToEdgeCompat;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.SSLSelfSender;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.mappingTable;
import com.galvotec.walkiiapp.com.runii.walkii.bean.WalkingInfo;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.group.GroupMainActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.SearchActivity;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile.SettingActivity;

import java.util.Calendar;
import java.util.Objects;

import javax.net.ssl.SSLContext;

public class HostActivity extends HealthConnectActivity {

    /**
     * Static, so it outlives this activity instance; onCreate assigns it only when the debug check
     * passes, otherwise it keeps whatever value it had.
     */
    public static javax.net.ssl.SSLContext sslcont;
  	/**
  	 * Screen size in pixels, filled by findview from the default display metrics.
  	 */
  	private int screen_w, screen_h;
    /**
     * Holds the time computed by setAlarm; null until that method runs.
     */
    private Calendar calendar;
    /**
     * Registered on the tab host in onCreate; its callback is empty, so switching tabs triggers no
     * extra work here.
     */
    private TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {


        public void onTabChanged(String tabID) {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        // The layout must be set first, because EdgeToEdgeCompat, findview and the tab host lookup
        // all work on views from activity_host.
        setContentView(R.layout.activity_host);
        com.galvotec.walkiiapp.base.EdgeToEdgeCompat.apply(this);
        Objects.requireNonNull(getSupportActionBar()).hide();
  		findview();

        //初始化SSL
        if (new mappingTable().isDebug())
            sslcont = SSLSelfSender.prepareSelfSiugn(this);


        FragmentTabHost tabHost = findViewById(android.R.id.tabhost);
        // setup must run before any addTab; it binds the host to this activity's fragment manager
        // and to realtabcontent as the container for the selected fragment.
        tabHost.setup(this, getSupportFragmentManager(),R.id.realtabcontent);

        // Tabs appear in the order added; each tag identifies its tab, and the host instantiates
        // the given fragment class with a null arguments bundle when the tab is shown.
        tabHost.addTab( tabHost.newTabSpec("mian_view").
                        setIndicator(getViewSetting(R.drawable.tab_main, getText(R.string.tab_main).toString())),
                HostMainPage.class,
                null);
        tabHost.addTab( tabHost.newTabSpec("company_view").
                        setIndicator(getViewSetting(R.drawable.tab_company, getText(R.string.tab_enterprise).toString())),
                HostCompanyPage.class,
                null);
        tabHost.addTab( tabHost.newTabSpec("mission_view").
                        setIndicator(getViewSetting(R.drawable.tab_mission, getText(R.string.tab_explore).toString())),
                HostMissionPage.class,
                null);
        tabHost.addTab( tabHost.newTabSpec("setting_view").
                        setIndicator(getViewSetting(R.drawable.tab_setting, getText(R.string.tab_about).toString())),
                HostProfilePage.class,
                null);
        tabHost.setOnTabChangedListener(listener);

    }

    // To check if Google Fit is installed
    private static boolean isGoogleFitInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        // Presence is tested by asking for the package info; a NameNotFoundException means the
        // package is absent, so the result is false.
        try {
            pm.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    /**
     * Returns the shared static context, which stays null unless something assigned it.
     */
    private SSLContext getsslcont()
    {
    	return sslcont;
    }
  	
  	/**
  	 * Inflates a fresh tab_main view on each call, so every tab owns its own icon and title views;
  	 * the icon is applied as the image view's background, not its source.
  	 */
  	private View getViewSetting(int resourceId, String Title)
  	{
  		LayoutInflater mInflater = getLayoutInflater();
  		View tabViewMain = mInflater.inflate(R.layout.tab_main, null);
  			 
  		ImageView Icon = tabViewMain.findViewById(R.id.imageView1);
  		ImageView view_bk = tabViewMain.findViewById(R.id.bg);
  		TextView  name = tabViewMain.findViewById(R.id.tabname);
  
  		//填入view的內容
  		Icon.setBackgroundResource(resourceId);
  		name.setText(Title);
  
  		return tabViewMain;
  	}
  	private void findview()
  	{
  		DisplayMetrics metrics = new DisplayMetrics(); 
  		// Sizes come from the default display at creation time, e.g. a 1080 by 2340 display gives
  		// screen_w 1080 and screen_h 2340.
  		getWindowManager().getDefaultDisplay().getMetrics(metrics);
  		
  		ImageView shadow = findViewById(R.id.shadow);
  		// Alpha ranges from 0 to 255, so 10 leaves the shadow background almost transparent.
  		shadow.getBackground().setAlpha(10);
  		
  		screen_w = metrics.widthPixels;
  		screen_h = metrics.heightPixels;

    }


    /*******************functional method**************************/
    public WalkingInfo getWalkinginfo()
    {
        // Date fields in the stored JSON must match this pattern to parse; when nothing is stored
        // under the key, outputData_String gives null and fromJson returns null, so callers can
        // receive null.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        return gson.fromJson(outputData_String(getText(R.string.walkinginfo).toString()),WalkingInfo.class);
    }
    public void inputData_String(String key, String str )
    {
        // Every setter and getter here uses the same private "loc_data" file, so a value written
        // by an inputData method is read back by the matching outputData method with the same key.
        SharedPreferences loc_data = getSharedPreferences( "loc_data", MODE_PRIVATE );
        SharedPreferences.Editor loc_data_edit = loc_data.edit();
        loc_data_edit.putString( key, str );
        // commit() writes synchronously, so the value is on disk before this returns.
        loc_data_edit.commit();

        SharedPreferences loc_data2 = getSharedPreferences( "loc_data", MODE_PRIVATE );
        SharedPreferences.Editor loc_data_edit2 = loc_data2.edit();
        loc_data_edit2.putString( key ,str );
        loc_data_edit2.commit();
    }
    public String outputData_String(String key)
    {
        SharedPreferences loc_data = getSharedPreferences( "loc_data", MODE_PRIVATE );
        // Returns null when the key was never stored.
        return loc_data.getString(key, null);
    }

    public void inputData_Int(String key, Integer num )
    {
        SharedPreferences loc_data = getSharedPreferences( "loc_data", MODE_PRIVATE );
        SharedPreferences.Editor loc_data_edit = loc_data.edit();
        loc_data_edit.putInt( key, num );
        // apply queues this write in the background, while the later commit of the same key blocks
        // until it is written.
        loc_data_edit.apply();

        SharedPreferences loc_data2 = getSharedPreferences( "loc_data", MODE_PRIVATE );
        SharedPreferences.Editor loc_data_edit2 = loc_data2.edit();
        loc_data_edit2.putInt( key ,num );
        loc_data_edit2.commit();
    }
    public int outputData_int(String key)
    {
        SharedPreferences loc_data = getSharedPreferences( "loc_data", MODE_PRIVATE );
        // Returns 0 for a missing key, so a stored 0 and an absent key look the same to callers.
        return loc_data.getInt(key, 0);
    }
    public String getToken()
    {
        return tokenHandler.getToke(this);
    }
    /*protected void onActivityResult(int requestCode, int resultCode, Intent data)
     * 對應 startActivityForResult
     * @param requestCode setting_view_request=9
     * @param resultCode
     * @param data
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch( requestCode )
        {
            // 9 is the request code passed by toSetting, so only results from SettingActivity
            // reach this branch.
            case 9 :
                if( resultCode == RESULT_OK )
                {
                    // getBoolean yields false when the extra is missing, so the string is "true"
                    // only when the setting screen explicitly reported a logout.
                    String isLogout = data.getExtras().getBoolean("isLogout")+"";
                    if(isLogout.equals("true"))
                    {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        intent.putExtras( bundle );
                        //換頁，新的頁名
                        intent.setClass( this, MainActivity.class );
                        this.startActivity( intent );
                        // Finishing removes this screen from the back stack, so pressing back in
                        // MainActivity does not return to the tabs.
                        this.finish();
                    }


                }
                break;
        }

        // Forwarded for every request code so the base class also receives the result.
        super.onActivityResult( requestCode, resultCode, data );
    }
    @Override
    public boolean onKeyDown( int kc, KeyEvent ke )
    {
        switch( kc )
        {
            // Returning true consumes the back key, so the activity is not finished by default and
            // the dialog decides instead.
            case KeyEvent.KEYCODE_BACK :
                Diolgo_leaveApp();
                return true;
            default :
                break;
        }

        return super.onKeyDown( kc, ke );

    }
    //離開應用程式的Ａｐｐ
    private void Diolgo_leaveApp()
    {
        // Declared final so both click listeners can close it.
        final Dialog dialog = new Dialog( this, R.style.TANCStyle );
        dialog.setContentView( R.layout.dialog_select_tool );

        Button submit = dialog.findViewById( R.id.button1 );
        Button cancel = dialog.findViewById( R.id.button2 );
        TextView title = dialog.findViewById( R.id.title );

        title.setText( R.string.exit_the_app );
        submit.setOnClickListener( new View.OnClickListener()
        {

            public void onClick( View v )
            {
                // button1 only closes the dialog and keeps the app open.
                dialog.cancel();
            }
        } );
        cancel.setOnClickListener( new View.OnClickListener()
        {

            public void onClick( View v )
            {
                // button2 ends the whole process with exit status 0.
                System.exit( 0 );
                dialog.cancel();

            }
        } );
        dialog.show();
    }

    public void toSearch() {
        Intent intent = new Intent();
        intent.setClass(HostActivity.this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * 從社群頁到 新社群頁
     * @param type view 狀態
     */
    public void toNewGroupActivity(String type) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The view state is passed under the key "data" for GroupMainActivity to read.
        bundle.putString("data",type);
        intent.putExtras(bundle);
        intent.setClass(HostActivity.this, GroupMainActivity.class);
        startActivity(intent);
    }

    public void toSetting() {
        Bundle i_bundle = new Bundle();
        Intent intent = new Intent();
        intent.putExtras( i_bundle );
        //換頁，新的頁名
        intent.setClass(this, SettingActivity.class);
        // Request code 9 is what onActivityResult checks to detect a logout from the setting
        // screen.
        startActivityForResult(intent,9 );
    }

    //辦鬧鐘
    public void setAlarm(){
        calendar = Calendar.getInstance();
        // The time moves to 21:00:00.000 today only before 21:00; e.g. at 14:30 it becomes 21:00
        // of the same day, while at 22:10 calendar keeps the current time.
        if (calendar.get(Calendar.HOUR_OF_DAY) < 21){
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 21);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
    }
    //取消鬧鐘
    public void cancelAlarm(){
    }
}
