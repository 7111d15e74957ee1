/*
 * Finds, connects to and reads from a Bluetooth LE meter through the pclinklibrary. scanDevice
 * fills mSearchedDevices from scan callbacks. connectDevice, given one of those MAC addresses,
 * builds a connection whose state messages reach mBTConnectionHandler; on the connected state the
 * handler links the device, waits for the connection to settle, detects the meter and sets
 * isConnected. getRecordsFromMeter then reads stored records, and disconnectDevice turns the meter
 * off and clears it. Connecting and disconnecting run on worker threads, so callers learn the
 * outcome by checking isConnected rather than from a return value.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.connection.util.ConnectionManager;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;
import com.taidoc.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.taidoc.pclinklibrary.exceptions.NotSupportMeterException;
import com.taidoc.pclinklibrary.interfaces.BleUtilsListener;
import com.taidoc.pclinklibrary.meter.AbstractMeter;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.util.MeterManager;
import com.taidoc.pclinklibrary.util.BleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothUtils {
    /**
     * Null until mBTConnectionHandler detects a meter, and set back to null by disconnectDevice;
     * getRecordsFromMeter dereferences it, so call that only while isConnected is true.
     */
    AbstractMeter meter;
    /**
     * Kept only to pass to LeConnect when the handler links the device.
     */
    private FragmentActivity activity;
    private boolean isConnected = false;
    private AndroidBluetoothConnection mConnection;
    private  BluetoothAdapter mAdapter = BluetoothUtil.getBluetoothAdapter();
    private BleUtils mBleUtils ;
    /**
     * getSearchedDevices returns this very list, so callers see later additions and removals.
     * scanDevice does not clear it, so devices from an earlier scan remain until they are reported
     * lost.
     */
    private  List<BluetoothDevice> mSearchedDevices = new ArrayList<BluetoothDevice>();
    private  BleUtilsListener mBleUtilsListener = new BleUtilsListener() {

        @Override
        public void onScanned(BluetoothDevice device, int rssi) {
            if (device != null && !mSearchedDevices.contains
                    (device)) {
                mSearchedDevices.add(device);
            }
        }

        @Override
        public void onLost(BluetoothDevice device) {
            if (device != null && mSearchedDevices.contains
                    (device)) {
                mSearchedDevices.remove(device);
            }
        }
    };


    public BluetoothUtils(FragmentActivity activity){
        this.activity  = activity;
    }
    /**
     * Turns true only after meter detection succeeds on a handler worker thread, and false only in
     * disconnectDevice. It lags behind connectDevice and stays false if the wait or detection
     * fails.
     */
    public boolean isConnected() {
        return isConnected;
    }

    public  List<BluetoothDevice> getSearchedDevices(){
        return mSearchedDevices;
    }

    /**
     * Each call stops the previous scan and builds a new BleUtils.
     */
    public void scanDevice(){
        // stopscanDevice reaches only the instance held in mBleUtils, so stopping before replacing
        // it keeps the old scanner from running on out of reach.
        stopscanDevice();
        mBleUtils = new BleUtils(mAdapter, mBleUtilsListener);
        mBleUtils.initScanner();
        mBleUtils.scanLeDevice(true);
    }

    public void stopscanDevice(){
        if(mBleUtils != null){
            mBleUtils.scanLeDevice(false);
        }

    }

    /**
     * Runs on a new thread. Looper.prepare gives that thread a message queue, and Looper.loop then
     * handles the messages already queued and returns.
     */
    public void disconnectDevice(){
        new Thread(new Runnable() {// 創建新執行緒

            @Override
            public void run() {
                Looper.prepare();
                //disconnect device
                if(meter != null) {
                    // Runs only when a meter was detected; a connection that never got that far is
                    // not disconnected here.
                    meter.turnOffMeterOrBluetooth(0);
                    mConnection.setLeConnectedListener(null);
                    mConnection.LeDisconnect();
                    meter = null;
                    isConnected = false;
                }
                Looper.myLooper().quitSafely();
                Looper.loop(); // 啟動訊息循環

            }

        }).start();

    }

    public void connectDevice(final String macAddrs){
        new Thread(new Runnable() {// 創建新執行緒
            @Override
            public void run() {
                // Every call replaces mConnection with a fresh connection that reports to
                // mBTConnectionHandler; the previous connection is not disconnected here.
                mConnection= ConnectionManager.createAndroidBluetoothConnection(mBTConnectionHandler);

                Map<String, String> pairedDeviceList = new HashMap<>();
                pairedDeviceList.put("BLE_PAIRED_METER_ADDR_0",macAddrs);
                // 1: BLE connection type
                mConnection.updatePairedList(pairedDeviceList, 1);
                // 0: no connection yet
                if(mConnection.getState() == 0)
                    mConnection.LeListen();

            }

        }).start();

    }


    /**
     * Bound to the main looper. handleMessage runs its work, including the wait loop below, on a
     * new thread.
     */
    private final Handler mBTConnectionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied into finals before the thread starts because Android recycles the Message
            // once handleMessage returns.
            final int what = msg.what;
            final int arg1 = msg.arg1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // 1: connection state change message
                        if (what == 1) {
                            Log.i("mBTConnectionHandler",
                                    "MESSAGE_STATE_CHANGE: " + arg1);
                            switch (arg1) {
                                // Only state 6 is handled; every other state is just logged.
                                case 6: // device connected
                                    final BluetoothDevice device = BluetoothUtil
                                            .getPairedDevice(mConnection
                                                    .getConnectedDeviceAddress());
                                    mConnection.LeConnect(activity,device);//連血壓計

                                    //等待他連接血壓計
                                    long start_Time = System.currentTimeMillis();//取開始時間
                                    // Polls until state 3 or until 10,000 ms have passed. The catch below
                                    // also handles the timeout exception.
                                    while (mConnection.getState() != 3) {
                                        //確定已經連接到AndroidBluetoothConnection
                                        if (System.currentTimeMillis() - start_Time > 1000 * 10) {// 控制連接過期10 sec
                                            CommunicationTimeoutException ex = new CommunicationTimeoutException();
                                            throw ex;

                                        }
                                    }
                                    //確定已經連接完成BLEDevice
                                    mConnection.LeConnected(device);
                                    // May throw NotSupportMeterException, which the catch below
                                    // swallows, leaving meter and isConnected unchanged.
                                    meter = MeterManager.detectConnectedMeter(mConnection);
                                    isConnected = true;

                                    break;

                            }
                        }
                    } catch (NotSupportMeterException e) {
                    } catch (CommunicationTimeoutException e) {
                    }
                }
            }).start();
        }
    };


    /**
     * Reads records from index 0 up to count, skipping indexes at or beyond the meter's storage
     * number. With count 5 and 3 stored, indexes 0 to 2 are read and 3 records are returned; with
     * count 0 the list is empty.
     */
    public List<AbstractRecord> getRecordsFromMeter(int count){
        int totalStorageNumber = meter
                .getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User.CurrentUser)
                .getStorageNumber();
        List<AbstractRecord> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {

            if (i < totalStorageNumber) {// discard read exceed data
                AbstractRecord record = meter.getStorageDataRecord(
                        i, PCLinkLibraryEnum.User.CurrentUser);
                records.add(record);
            }


        }
        // Reads every stored index once more and discards the results; the returned list comes
        // only from the loop above.
        for (int i = 0; i < totalStorageNumber; i++) {
            meter.getStorageDataRecord(i, PCLinkLibraryEnum.User.CurrentUser);
        }
        return  records;

    }



}
