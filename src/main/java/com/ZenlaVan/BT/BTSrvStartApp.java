/*
 * Runs a started, bindable Android service that watches bonded Bluetooth devices and prompts the
 * user to install or start the companion app a device needs. A device name is matched by prefix
 * against mTHLPackages. BTReceiver does this on bond-state broadcasts and shows an install dialog
 * when the package is absent, or a start dialog when it is not in the foreground. hRunCheckBT
 * polls the bonded list on mHandler every CHECK_BT_PERIOD ms, and its twentieth run stops the
 * service.
 */
package com.ZenlaVan.BT;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;

import com.ZenlaVan.Util.THLLog;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BTSrvStartApp extends Service {
	/**
	 * Milliseconds between polling runs.
	 */
	final int CHECK_BT_PERIOD = 3000;
	/**
	 * Maps device-name prefixes to package names. The first key in insertion order that the name
	 * starts with wins, so "iReemoPad" comes before "iReemo" and "iReemoPad-1" resolves to
	 * com.ZenlaVan.iReemoPad.
	 */
	Map<String, String> mTHLPackages = new LinkedHashMap<String,String>();
	/**
	 * Counts polling runs. A fresh service instance starts again at 0.
	 */
	int mCheckBTCount = 0;
	/**
	 * Read only by hRunCheckBT, which reschedules itself while this is true.
	 */
	boolean mContunueTest = true;
	
	BTReceiver mReceiver = new BTReceiver();
	BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Bound to the looper of the thread that constructs the service, where hRunCheckBT runs.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

    /**
     * This anonymous stub adds no method bodies of its own.
     */
    private final IBTSrvStartApp.Stub mBinder = new IBTSrvStartApp.Stub() {
    };
        
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void onCreate() {
		super.onCreate();
		THLLog.d("THL S","onCreate()");
		mTHLPackages.clear();
		// Put order is match order, so a longer prefix must precede any shorter key it starts
		// with. Both "iReemo" and "SPP to HID Dongle" lead to com.ZenlaVan.ireemo.
		mTHLPackages.put("iReemoPad", "com.ZenlaVan.iReemoPad");
		mTHLPackages.put("iReemo", "com.ZenlaVan.ireemo");
		mTHLPackages.put("SPP to HID Dongle", "com.ZenlaVan.ireemo");
		mTHLPackages.put("Lazy@Home", "com.ZenlaVan.HC");

		IntentFilter intentFilter = new IntentFilter();
		// ACL_CONNECTED is registered as well, but BTReceiver acts only on bond-state changes.
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver( mReceiver, intentFilter );
		
		// The first run is immediate, and later runs are scheduled by the routine itself.
		mHandler.post(hRunCheckBT);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		THLLog.d("THL S","onStartCommand()");
		super.onStartCommand(intent, flags, startId);
		// Asks the system to recreate the service after its process is killed.
		return START_STICKY;
	}
	
	public void onDestroy() {
		THLLog.d("THL S","onDestroy()");
		// Pending polling runs are cancelled and the receiver removed, so neither reaches a
		// destroyed service.
		mHandler.removeCallbacks(hRunCheckBT);
		unregisterReceiver( mReceiver );
		super.onDestroy();
	}
	
	/**
	 * Polls bonded devices on mHandler and takes the first whose name starts with a key of
	 * mTHLPackages. It then checks that package's install and foreground state without showing a
	 * dialog.
	 */
	Runnable hRunCheckBT = new Runnable () {
		public void run() {
			String strPackageName = "";
			// Post-increment, so the first run logs 0 and leaves the count at 1.
			THLLog.d("THL S",""+(mCheckBTCount++));
			
			// Reached on the twentieth run, roughly 57 s after onCreate (19 gaps of 3000 ms). That
			// run stops the service and does not reschedule.
			if(20 <= mCheckBTCount) {
				BTSrvStartApp.this.stopSelf();
				return;
			}
			
			if(mBTAdapter.isEnabled()) {
				Iterator<BluetoothDevice> iter = mBTAdapter.getBondedDevices().iterator();
				while(iter.hasNext()) {
					BluetoothDevice curDev = iter.next();
					String devName = curDev.getName();
					if(null!=devName && devName.length()>0) {
						Iterator<Map.Entry<String, String>> iterTHL = mTHLPackages.entrySet().iterator();
						while(iterTHL.hasNext()) {
							Map.Entry<String, String> tmp = iterTHL.next();
							if(devName.startsWith(tmp.getKey())) {
								strPackageName = tmp.getValue();
								break;
							}
						}
						
						// strPackageName persists across devices, so the first matching device
						// ends the scan.
						if(strPackageName.length()>0) break;
					}
				}
				
				if(strPackageName.length()>0) {
					existPackage(strPackageName);
					isActiviting(strPackageName);
				}
			}
			
			// reschedule this routine while the test continues.
			if(mContunueTest) mHandler.postDelayed(hRunCheckBT, CHECK_BT_PERIOD);
		}
	};

	/**
	 * A NameNotFoundException from the package manager means the package is not installed, giving
	 * false.
	 */
	boolean existPackage( String strPackageName ) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(strPackageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns true only for a process named exactly like the package at foreground importance. A
	 * background process or a null process list gives false.
	 */
	boolean isActiviting(String strPackageName) {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		if(null != procInfos) {
			for(int i=0; i<procInfos.size(); i++) {
				ActivityManager.RunningAppProcessInfo curProcInfo = procInfos.get(i);
		        if (curProcInfo.processName.equals(strPackageName) && curProcInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
		        	return true;
		        }
			}
		}
		return false;
	}

	public void alertInstallApp(String strPackageName) {
        String appName = null;
		// Takes the first key mapped to this package, so com.ZenlaVan.ireemo is shown as "iReemo".
		// An unmapped package shows no dialog.
		Iterator<Map.Entry<String, String>> iterTHL = mTHLPackages.entrySet().iterator();
		while(iterTHL.hasNext()) {
			Map.Entry<String, String> tmp = iterTHL.next();
			if(tmp.getValue().equals(strPackageName) ) {
				appName = tmp.getKey();
				break;
			}
		}

        if(null!=appName && appName.length()!=0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("App : " + appName + " doesn't exist !!");
    		builder.setMessage("Download from Google Play ?");
            builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {   
                	String packageName = "market://details?id=" + strPackageName;
                	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
					// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
                	dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {   
                	dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            // The system-alert window type lets the dialog appear from a service, which has no
            // activity window of its own.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
		}
	}
	
	/**
	 * Looks up the display name the same way as alertInstallApp, then offers to start the package
	 * through its launch intent. An unmapped package shows nothing.
	 */
	public void alertStartApp(String strPackageName) {
        String appName = null;
		Iterator<Map.Entry<String, String>> iterTHL = mTHLPackages.entrySet().iterator();
		while(iterTHL.hasNext()) {
			Map.Entry<String, String> tmp = iterTHL.next();
			if(tmp.getValue().equals(strPackageName) ) {
				appName = tmp.getKey();
				break;
			}
		}

        if(null!=appName && appName.length()!=0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Start " + appName);
    		builder.setMessage("Do you want to start App: " + appName + " ?");
            builder.setPositiveButton("Start", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {   
                    //start App.
					PackageManager pm = BTSrvStartApp.this.getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(strPackageName);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
            		dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {   
                	dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
		}
	}
	
	public void installApp() {
		// Opens the system installer for download/app.apk on external storage, typed as an APK.
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/app.apk")), "application/vnd.android.package-archive");
		startActivity(promptInstall);
	}

	/**
	 * Acts when a named device is now BOND_BONDED: it maps the device name to a package and
	 * prompts to install it if absent, or to start it if not in the foreground. Other states only
	 * log.
	 */
	class BTReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String devName = "";
			String strPackageName = "";
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(null==dev) return;

				devName = dev.getName();
				if(null!=devName && devName.length()>0) {
					if(BluetoothDevice.BOND_NONE==dev.getBondState()) {
						THLLog.d("DEBUG","dev(" + devName + ") none");
					} else if(BluetoothDevice.BOND_BONDING==dev.getBondState()) {
						THLLog.d("DEBUG","dev(" + devName + ") bonding");
					} else if(BluetoothDevice.BOND_BONDED==dev.getBondState()) {
						THLLog.d("DEBUG","dev(" + devName + ") bonded");
						Iterator<Map.Entry<String, String>> iterTHL = mTHLPackages.entrySet().iterator();
						while(iterTHL.hasNext()) {
							Map.Entry<String, String> tmp = iterTHL.next();
							if(devName.startsWith(tmp.getKey())) {
								strPackageName = tmp.getValue();
								break;
							}
						}
						
						
						if(strPackageName.length()>0) {
							// Presence is tested before foreground state, so an absent package
							// always gets the install prompt.
							if(!existPackage(strPackageName)) {
								THLLog.d("DEBUG","Download App("+strPackageName+")");
								alertInstallApp(strPackageName);
							} else if(!isActiviting(strPackageName)) {
								THLLog.d("DEBUG","Start App("+strPackageName+")");
								alertStartApp(strPackageName);
							} else {
								THLLog.d("DEBUG","App("+strPackageName+") is running.");
							}
						}
					}
				}
			}
		}
	}
}
