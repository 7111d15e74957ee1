/*
 * Runs a time-limited Bluetooth LE scan and turns each advertisement into iBeaconData or
 * BatteryPowerData, which it reports through an OniBeaconScan listener. startScaniBeacon starts
 * the adapter scan with this object as the callback. It also launches a watcher thread that counts
 * down the requested milliseconds and calls stopScaniBeacon when they run out. The scan flags and
 * the watcher thread reference are volatile because the caller, the watcher thread and the scan
 * callbacks all share them.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.ZenlaVan.Util.THLLog;

public class iBeaconScanManager implements BluetoothAdapter.LeScanCallback
{
	Context				mContext 				= null;
	BluetoothAdapter	mBTAdapter				= null;
	OniBeaconScan		mIScaned				= null;
	volatile Thread		mTScan					= null;
	volatile boolean	mContinueScan			= false;
	/**
	 * The watcher lowers this remaining time and stopScaniBeacon sets it to zero, which also ends
	 * the watcher's loop.
	 */
	volatile long		mScanTime;				//ms
	volatile boolean	mIsScaning				= false;

	public static interface OniBeaconScan
	{
		public void onScaned(iBeaconData newiBeacon);
		public void onBatteryPowerScaned(BatteryPowerData newBeacon);
	}
	
	public iBeaconScanManager(Context context, OniBeaconScan scan)
	{
		mContext = context;
		mIScaned = scan;
		
        final BluetoothManager bluetoothManager =
                (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null)
        {
        	THLLog.e("error", "iBeaconScanManager-get BluetoothManager failed.");
        	return;
        }
        mBTAdapter = bluetoothManager.getAdapter();
        if(mBTAdapter == null)
        {
        	THLLog.e("error", "iBeaconScanManager-get BT Adapter failed.");
        	return;
        }
	}
	
	public boolean startScaniBeacon(int time)
	{
		if(time <= 0)
		{
			return false;
		}
		mScanTime = (long)time;
		mContinueScan = true;
		mIsScaning = mBTAdapter.startLeScan(this);
		if(mIsScaning == true)
		{
			// Assigning a new thread to mTScan retires any earlier watcher, since each one checks
			// that it is still mTScan before looping on or stopping the scan.
			mTScan = new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					long oldTick = System.currentTimeMillis();
					long curTick = 0;
					while(mTScan == Thread.currentThread() && mContinueScan && 0 < mScanTime)
					{
						try 
						{
							// Polls every 50 ms, and an interrupt only prints a trace while the
							// countdown goes on. With time 3000, about 60 polls pass before
							// mScanTime reaches zero or below.
							Thread.sleep(50);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						if(mTScan != Thread.currentThread())
						{
							break;
						}
						curTick = System.currentTimeMillis();
						// The elapsed wall-clock time is subtracted, not a fixed 50, so slow
						// wake-ups still count fully.
						mScanTime -= (curTick - oldTick);
						oldTick = curTick;
					}
					// A retired watcher skips this step, so it cannot stop a scan that a newer
					// call started.
					if(mTScan == Thread.currentThread())
					{
						stopScaniBeacon();
					}
				}
			});
			mTScan.start();
		}
		return mIsScaning;
	}
	
	public void stopScaniBeacon()
	{
		mContinueScan = false;
		mScanTime = 0;
		// mIsScaning guards stopLeScan, so repeated calls, such as the watcher's own call after a
		// manual stop, do nothing more.
		if(mIsScaning == true)
		{
			mIsScaning = false;
			mBTAdapter.stopLeScan(this);
		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) 
	{
        // Each scan record is tried as both kinds, so one advertisement may produce both
        // callbacks.
        iBeaconData iBeacon = iBeaconData.generateiBeacon(scanRecord);
        BatteryPowerData beacon = BatteryPowerData.generateBatteryBeacon(scanRecord);
        
		// An iBeacon carrying the fixed UUID string is dropped here, while a battery record is
		// reported only when its UUID equals that same string.
		if (iBeacon != null && !iBeacon.beaconUuid.equals("00112233-4455-6677-8899-AABBCCDDEEFF")) 
		{
			String macAddress = device.getAddress();
			iBeacon.macAddress = (macAddress == null) ?  "" : macAddress;
			iBeacon.rssi = (byte)rssi;
			if(mIScaned != null)
			{
				mIScaned.onScaned(iBeacon);
			}
		}

		if(beacon!=null && beacon.BatteryUuid.equals("00112233-4455-6677-8899-AABBCCDDEEFF"))
		{
			String macAddress = device.getAddress();
			beacon.macAddress = (macAddress == null) ?  "" : macAddress;
			if(mIScaned!=null) {
				mIScaned.onBatteryPowerScaned(beacon);
			}
		}
	}
}
