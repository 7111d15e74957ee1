/*
 * Keeps one serial Bluetooth link to a device alive. connectBTDevice stores the target address and
 * starts a background thread that, every two seconds, opens a fresh BTPeer whenever the current
 * one is not connected, spending one retry per failed attempt. A broadcast receiver, registered on
 * the first connect, watches link events: it starts a connection to a bonded device whose name
 * begins with a supported prefix, and tears the peer down on disconnect. mReconnectCount is shared
 * by callers, the thread and the receiver, and setting it to zero ends the loop. Subclasses get
 * progress through onAck.
 */
package com.ZenlaVan.BT;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ZenlaVan.Util.THLLog;

public abstract class BTManager {

	/**
	 * Codes passed as cmd to onAck; every call in this class passes 0 as result.
	 */
	public static final int MSG_BT_CONNECT_FINISH = 100000;
	public static final int MSG_BT_RECONNECT = 100001;
	public static final int MSG_BT_DISCONNECT = 100002;
	/**
	 * Device
	 */
	protected BTPeer mBTPeer = null;
	Context mContext;
	/**
	 * Retry budget used when the receiver starts a connection on its own.
	 */
	final short RECONNECT_COUNT = 10;
	/**
	 * Failed attempts still allowed; the loop runs while this is above zero, so zeroing it stops
	 * the thread after its current sleep and attempt.
	 */
	volatile int mReconnectCount = 0;
	private final Object mCountLock = new Object();
	Thread mThreadAutoReconnect = null;
	String[] mSupportedDeviceName = null;
	volatile String mConnectBTAddress = "";
	/**
	 * Pairs registration with unregistration so the receiver is never registered twice.
	 */
	boolean mRecvRegistered = false;

	public void initial(Context context) {
		mContext = context;
	}

	public void destroy() {
		disableAutoConnect();
		disconnectBTDevice();
	}

	public void setSupportedDeviceName(String[] deviceNameArray) {
		if (deviceNameArray != null)
			mSupportedDeviceName = deviceNameArray.clone();
		else
			mSupportedDeviceName = null;
	}

	/**
	 * A null or empty address is ignored. A live thread is stopped by zeroing its count and
	 * joining it before the new one starts, so only one loop dials at a time.
	 */
	public void connectBTDevice(String deviceAddress, int reconnectCount) {
		if (deviceAddress == null || deviceAddress.length() <= 0)
			return;

		mConnectBTAddress = deviceAddress;

		if (mThreadAutoReconnect != null) {
			if (mThreadAutoReconnect.isAlive()) {
				synchronized (mCountLock) { mReconnectCount = 0; }
				try {
					mThreadAutoReconnect.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mThreadAutoReconnect = null;
		}

		mReconnectCount = reconnectCount;
		mThreadAutoReconnect = new Thread(runAutoReconnect);
		mThreadAutoReconnect.start();

		// Needs initial() to have set mContext first.
		if (mRecvRegistered == false) {
			THLLog.d("DEBUG", "registerReceiver");
			mRecvRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * The count is zeroed before the join, so the thread exits and can no longer replace mBTPeer;
	 * the disconnect below then acts on the last peer it created.
	 */
	public void disconnectBTDevice() {
		synchronized (mCountLock) { mReconnectCount = 0; }

		if (mRecvRegistered) {
			THLLog.d("DEBUG", "unregisterReceiver");
			mRecvRegistered = false;
			mContext.unregisterReceiver(mReceiver);
		}

		if (mThreadAutoReconnect != null) {
			if (mThreadAutoReconnect.isAlive()) {
				try {
					mThreadAutoReconnect.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mThreadAutoReconnect = null;
		}

		if (mBTPeer != null && mBTPeer.isConnected) {
			mBTPeer.disconnect();
		}
	}

	public void disableAutoConnect() {
		synchronized (mCountLock) { mReconnectCount = 0; }
	}

	public String getBTDeviceName() {
		return mBTPeer.remoteName;
	}

	public String getBTDeviceAddress() {
		return mBTPeer.remoteAddress;
	}

	public boolean isBTDeviceConnected() {
		return (mBTPeer != null && mBTPeer.isConnected);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				THLLog.d("BTM", "onReceive - ACTION_ACL_CONNECTED");
				if (btDevice == null) {
					return;
				}
				if (BluetoothDevice.BOND_BONDED != btDevice.getBondState())
					return;

				// Skipped while a link is up or a live thread is already dialing. Otherwise a name
				// matching any supported prefix starts a connection, for example prefix "AB"
				// matches "AB-7", with RECONNECT_COUNT retries.
				if (mBTPeer != null && mBTPeer.isConnected) {
					// Device has been connected.
				} else if (mReconnectCount > 0 && mThreadAutoReconnect != null && mThreadAutoReconnect.isAlive()) {
					// Device has been connecting by auto reconnect thread.
				} else {
					THLLog.d("BTM", "onReceive - check supported name.");
					String remoteName = btDevice.getName();
					String remoteAddress = btDevice.getAddress();
					if (remoteName == null || remoteName.length() <= 0)
						return;
					if (remoteAddress == null || remoteAddress.length() <= 0)
						return;

					if (mSupportedDeviceName == null || mSupportedDeviceName.length <= 0)
						return;

					for (String deviceName : mSupportedDeviceName) {
						if (remoteName.startsWith(deviceName)) {
							THLLog.d("BTM", "onReceive - connect to BT Device");
							connectBTDevice(remoteAddress, RECONNECT_COUNT);
							break;
						}
					}
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				// The retry count is left as it is, so a running loop dials again on its next
				// pass.
				if (mBTPeer != null && mBTPeer.isConnected) {
					mBTPeer.disconnect();
				}
				onAck(MSG_BT_DISCONNECT, 0);

				THLLog.d("BTM", "onReceive - BT is about to disconnect");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				if (mBTPeer != null && mBTPeer.isConnected) {
					mBTPeer.disconnect();
				}
				onAck(MSG_BT_DISCONNECT, 0);

				THLLog.d("BTM", "onReceive - BT disconnected");
			}
		}
	};

	Runnable runAutoReconnect = new Runnable() {
		@Override
		public void run() {
			// An empty address also ends the loop, even with retries left.
			while (mReconnectCount > 0 && mConnectBTAddress != null && mConnectBTAddress.length() != 0) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					THLLog.e("ERROR", "", e);
				}

				// A live link spends no retries; the thread just keeps polling.
				if (mBTPeer != null && mBTPeer.isConnected) {
					continue;
				}

				onAck(MSG_BT_RECONNECT, 0);

				THLLog.d("BTM", "" + mReconnectCount + " connecting(" + mConnectBTAddress + ")");
				// Each attempt replaces the shared peer before the result is known, so
				// isBTDeviceConnected reads false while connecting.
				mBTPeer = new BTPeer();
				if (mBTPeer.connectSPP(mConnectBTAddress)) {
					// The count is kept, so the thread keeps watching the link and reconnects if it drops.
					THLLog.d("BTM", "connected.");
					onAck(MSG_BT_CONNECT_FINISH, 0);
				} else {
					// Only failures spend a retry; starting from 10, ten failures in a row end the
					// loop after about twenty seconds of sleep plus connect time.
					synchronized (mCountLock) { if (mReconnectCount > 0) --mReconnectCount; }
				}

				// Finish is reported after a success and again once the budget runs out.
				if (mReconnectCount <= 0)
					onAck(MSG_BT_CONNECT_FINISH, 0);
			}
			THLLog.d("BTM", "Reconnect stopped");
		}
	};

	abstract public void onAck(int cmd, int result);

}
