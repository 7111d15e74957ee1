/*
 * Extends the library beacon record with a lastUpdate field. copyOf builds one from a plain record
 * by copying its UUID, major, minor, both RSSI values and MAC address, and it sets lastUpdate to
 * 0.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import com.ZenlaVan.USBeacon.App.Lib.iBeaconData;

/**
 * The Beacon Data
 *
 */
public class ScanIBeaconData extends iBeaconData {
    public long lastUpdate;

    public ScanIBeaconData() {
        lastUpdate = 0;
    }

    public static ScanIBeaconData copyOf(iBeaconData iBeaconData) {
        ScanIBeaconData tmp = new ScanIBeaconData();
        tmp.beaconUuid = iBeaconData.beaconUuid;
        tmp.major = iBeaconData.major;
        tmp.minor = iBeaconData.minor;
        tmp.oneMeterRssi = iBeaconData.oneMeterRssi;
        tmp.rssi = iBeaconData.rssi;
        tmp.lastUpdate = 0;
        tmp.macAddress = iBeaconData.macAddress;

        return tmp;
    }
}
