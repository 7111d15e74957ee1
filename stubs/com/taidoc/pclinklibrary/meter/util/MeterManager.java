// Stand-in for TaiDoc PCLinkLibrary's MeterManager (the Fora meter SDK is not served). The Fora meters
// are devices: a run or test places a meter in Bluetooth range with placeMeter (its address and the
// records in its memory); scans find it, a connection to its address reaches it, and
// detectConnectedMeter hands out the meter on a made connection.
package com.taidoc.pclinklibrary.meter.util;

import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.exceptions.NotSupportMeterException;
import com.taidoc.pclinklibrary.meter.AbstractMeter;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MeterManager {
    private static final Map<String, List<AbstractRecord>> metersInRange = new LinkedHashMap<>();

    private MeterManager() {
    }

    /** Stand-in only: a meter at that address comes into range, holding these records. */
    public static synchronized void placeMeter(String address, List<? extends AbstractRecord> records) {
        List<AbstractRecord> memory = new ArrayList<>(records);
        // The meter's memory lists the newest measurement first.
        memory.sort((a, b) -> b.getMeasureTime().compareTo(a.getMeasureTime()));
        metersInRange.put(address.toUpperCase(), memory);
    }

    /** Stand-in only: no meter is in range any more. */
    public static synchronized void removeAllMeters() {
        metersInRange.clear();
    }

    /** Stand-in only: the addresses of the meters in range. */
    public static synchronized List<String> getAddressesInRange() {
        return new ArrayList<>(metersInRange.keySet());
    }

    /** Stand-in only: whether a meter at that address is in range. */
    public static synchronized boolean isInRange(String address) {
        return address != null && metersInRange.containsKey(address.toUpperCase());
    }

    public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection)
            throws NotSupportMeterException {
        String address = connection.getConnectedDeviceAddress();
        List<AbstractRecord> records;
        synchronized (MeterManager.class) {
            records = address == null ? null : metersInRange.get(address.toUpperCase());
        }
        if (connection.getState() != AndroidBluetoothConnection.STATE_CONNECTED || records == null) {
            throw new NotSupportMeterException("No supported meter on this connection");
        }
        return new AbstractMeter(records) {
        };
    }
}
