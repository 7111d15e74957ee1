/*
 * Runs a started, bindable Android service that watches bonded Bluetooth devices and steers the
 * user toward the companion app a device needs, and opens an SPP link to a named device for binder
 * clients. Device names are matched by prefix against mTHLPackages, and a match leads to an
 * install prompt when the package is absent or a start prompt when it is not in the foreground.
 * BTReceiver does this on bond-state broadcasts, and hRunCheckBT polls the bonded list on mHandler
 * every CHECK_BT_PERIOD ms until its twentieth run stops the service. connectBT works on its own
 * thread and leaves the live socket in mSocket, which onDestroy closes.
 */
package com.ZenlaVan.BT;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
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
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BTSrvConnection extends Service {
	/**
	 * Delay in milliseconds between polling runs of hRunCheckBT.
	 */
	final int CHECK_BT_PERIOD = 3000;
	/**
	 * Keys are device-name prefixes and values are package names. Insertion order matters because
	 * lookups take the first key the name starts with, so "iReemoPad" comes before "iReemo":
	 * "iReemoPad-1" resolves to com.ZenlaVan.iReemoPad.
	 */
	Map<String, String> mTHLPackages = new LinkedHashMap<String,String>();
	/**
	 * Counts polling runs, and hRunCheckBT stops the service once it reaches 20. The field starts
	 * at 0 in each new instance, so a service recreated under START_STICKY polls again from the
	 * start.
	 */
	int mCheckBTCount = 0;
	/**
	 * Only read by hRunCheckBT, which reschedules itself while this is true.
	 */
	boolean mContinueTest = true;
	/**
	 * Thread of the connect in progress, if any. connectBT checks isAlive on it to refuse
	 * overlapping attempts.
	 */
	Thread mThreadConnection = null;
	/**
	 * Socket of the last successful connect. It is volatile because it is written on
	 * mThreadConnection and read on the thread that runs onDestroy.
	 */
	volatile BluetoothSocket mSocket = null;
	
	BTReceiver mReceiver = new BTReceiver();
	BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * service. That thread runs both hRunCheckBT and the connect timeout.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

    /**
     * Binder handed to clients. Its one call forwards to connectBT with a secure socket and a 10 s
     * timeout.
     */
    private final IBTSrvConnection.Stub mBinder = new IBTSrvConnection.Stub() {
        public void connectBT(String strDevName) {
        	BTSrvConnection.this.connectBT(strDevName, true, 10*1000);
        }
    };
        
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void onCreate() {
		super.onCreate();
		THLLog.d("THL S","onCreate()");
		mTHLPackages.clear();
		// Put order is match order, so a longer prefix must come before any shorter key it starts
		// with. Two keys lead to com.ZenlaVan.ireemo, so a device named "SPP to HID Dongle 2" also
		// resolves to that package.
		mTHLPackages.put("iReemoPad", "com.ZenlaVan.iReemoPad");
		mTHLPackages.put("iReemo", "com.ZenlaVan.ireemo");
		mTHLPackages.put("SPP to HID Dongle", "com.ZenlaVan.ireemo");
		mTHLPackages.put("Lazy@Home", "com.ZenlaVan.HC");

		IntentFilter intentFilter = new IntentFilter();
		// ACL_CONNECTED is registered too, but BTReceiver acts only on bond-state changes.
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver( mReceiver, intentFilter );
		
		// Starts polling at once, and each run schedules the next.
		mHandler.post(hRunCheckBT);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		THLLog.d("THL S","onStartCommand()");
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}
	
	public void onDestroy() {
		THLLog.d("THL S","onDestroy()");
		// The receiver and pending polling runs are removed so no broadcast or timer reaches the
		// destroyed service.
		unregisterReceiver( mReceiver );
		mHandler.removeCallbacks(hRunCheckBT);
		if(null!=mSocket) closeSocket(mSocket);
		super.onDestroy();
	}

	/**
	 * Connects the bonded device named strDevName over SPP on mThreadConnection. The socket is
	 * closed if it has not connected after lTimeoutMs. A call while a connect still runs is dropped.
	 */
	public void connectBT(String strDevName, boolean bSecure, long lTimeoutMs) {
		// The request is dropped rather than queued, and the binder caller gets no error back.
		if(null!=mThreadConnection && mThreadConnection.isAlive()) {
			THLLog.d("THL S","connectBT(" + strDevName + ") busy");
			return;
		}

		mThreadConnection = new Thread(new Runnable() {
			public void run() {
				BluetoothDevice dev = null;
				// With the adapter off, dev stays null and the thread ends through the not-bonded
				// branch.
				if(mBTAdapter.isEnabled()) {
					for(BluetoothDevice curDev : mBTAdapter.getBondedDevices()) {
						String devName = curDev.getName();
						// Names must match exactly here, unlike the prefix lookup against
						// mTHLPackages. getName can return null for a device whose name is
						// unknown.
						if(null!=devName && devName.equals(strDevName)) {
							dev = curDev;
							break;
						}
					}
				}
				if(null==dev) {
					THLLog.d("THL S","connectBT(" + strDevName + ") not bonded");
					return;
				}

				final BluetoothSocket socket;
				try {
					// bSecure chooses an authenticated RFCOMM socket or an insecure one that skips
					// authentication. Both target the SPP service record by UUID.
					socket = bSecure ? dev.createRfcommSocketToServiceRecord(BTPeer.SPP_UUID) : dev.createInsecureRfcommSocketToServiceRecord(BTPeer.SPP_UUID);
				} catch (IOException e) {
					THLLog.e("THL S", "BT createRfcommSocketToServiceRecord(" + BTPeer.SPP_UUID + ") failed.", e);
					return;
				}

				// Closing the socket makes the pending connect throw, which ends the attempt.
				Runnable hRunTimeout = new Runnable() {
					public void run() {
						if(!socket.isConnected()) closeSocket(socket);
					}
				};
				// The timeout runs on mHandler's thread while connect blocks below. With
				// lTimeoutMs of 10000, an attempt still pending after 10 s is closed and lands in
				// the catch.
				mHandler.postDelayed(hRunTimeout, lTimeoutMs);
				// An active discovery scan slows or disrupts RFCOMM connects, so it is cancelled
				// first.
				mBTAdapter.cancelDiscovery();
				try {
					socket.connect();
					THLLog.d("THL S","connected(" + strDevName + ")");
					// Replaces any earlier link. The old socket is closed before the new one
					// becomes mSocket, so at most one connected socket is held.
					if(null!=mSocket && mSocket!=socket) closeSocket(mSocket);
					mSocket = socket;
				} catch (IOException e) {
					// Also reached when the timeout already closed the socket. Closing it again
					// goes through closeSocket, which only logs an IOException.
					closeSocket(socket);
					THLLog.e("THL S", "BT connect to (" + strDevName + ") failed.", e);
				}
				// Cancels the timer once connect has returned either way, so it cannot later act
				// on this socket.
				mHandler.removeCallbacks(hRunTimeout);
			}
		});
		mThreadConnection.start();
	}

	/**
	 * Never throws: an IOException from close is logged and swallowed, so every path can call it.
	 */
	void closeSocket(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			THLLog.e("THL S", "close socket failed.", e);
		}
	}
	
	/**
	 * Polling routine run on mHandler. It finds the first bonded device whose name starts with a
	 * key of mTHLPackages and checks that package's install and foreground state, showing no
	 * dialog itself.
	 */
	Runnable hRunCheckBT = new Runnable () {
		public void run() {
			String strPackageName = "";
			// Logs the value before the increment, so the first run logs 0 and leaves the count at
			// 1.
			THLLog.d("THL S",""+(mCheckBTCount++));
			
			// The count reaches 20 on the twentieth run, about 57 s after onCreate (19 gaps of
			// 3000 ms). That run stops the service instead of polling.
			if(20 <= mCheckBTCount) {
				BTSrvConnection.this.stopSelf();
				return;
			}
			
			if(mBTAdapter.isEnabled()) {
				Iterator<BluetoothDevice> iter = mBTAdapter.getBondedDevices().iterator();
				while(iter.hasNext()) {
					BluetoothDevice curDev = iter.next();
					String devName = curDev.getName();
					// Unnamed devices are skipped. strPackageName persists across devices, so the
					// break below ends the scan at the first matching device.
					if(null!=devName && devName.length()>0) {
						Iterator<Map.Entry<String, String>> iterTHL = mTHLPackages.entrySet().iterator();
						while(iterTHL.hasNext()) {
							Map.Entry<String, String> tmp = iterTHL.next();
							if(devName.startsWith(tmp.getKey())) {
								strPackageName = tmp.getValue();
								break;
							}
						}
						
						if(strPackageName.length()>0) break;
					}
				}
				
				if(strPackageName.length()>0) {
					existPackage(strPackageName);
					isAppRunning(strPackageName);
				}
			}
			
			// reschedule this routine while the test continues.
			if(mContinueTest) mHandler.postDelayed(hRunCheckBT, CHECK_BT_PERIOD);
		}
	};

	/**
	 * Returns true when the package manager knows the package. NameNotFoundException means it is
	 * not installed, giving false.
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
	 * Returns true only when a process named exactly strPackageName has foreground importance. A
	 * package running only in the background, or a null process list, gives false.
	 */
	boolean isAppRunning(String strPackageName) {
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
		// The reverse lookup takes the first key for the package, so com.ZenlaVan.ireemo is always
		// titled "iReemo", never "SPP to HID Dongle". A package missing from the map shows no
		// dialog.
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
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
					// service context, not an activity.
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
            // The system-alert window type lets a dialog built on a service context appear without
            // an activity window.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
		}
	}
	
	/**
	 * Uses the same reverse lookup as alertInstallApp, so the dialog names the first key mapped to
	 * the package. An unmapped package shows no dialog.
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
					PackageManager pm = BTSrvConnection.this.getPackageManager();
					// Fetches the package's launcher entry point. NEW_TASK is added for the same
					// reason as in alertInstallApp.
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
	
	/**
	 * Asks the system installer to install the file download/app.apk on external storage, typed
	 * with the APK MIME type.
	 */
	public void installApp() {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/app.apk")), "application/vnd.android.package-archive");
		startActivity(promptInstall);
	}

	/**
	 * Acts when a named device reaches BOND_BONDED: it maps the device name to a package and
	 * prompts to install it if absent, or to start it if not in the foreground. Other actions,
	 * unnamed devices and the none and bonding states only log or do nothing.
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
							// Uses the same first-prefix-wins lookup as hRunCheckBT. For example,
							// "Lazy@Home-A" gives com.ZenlaVan.HC, and an unmatched name leaves
							// strPackageName empty so no dialog is shown.
							if(devName.startsWith(tmp.getKey())) {
								strPackageName = tmp.getValue();
								break;
							}
						}
						
						
						if(strPackageName.length()>0) {
							// Presence is tested before foreground state, so a missing package
							// always gets the install prompt, never the start prompt.
							if(!existPackage(strPackageName)) {
								THLLog.d("DEBUG","Download App("+strPackageName+")");
								alertInstallApp(strPackageName);
							} else if(!isAppRunning(strPackageName)) {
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
