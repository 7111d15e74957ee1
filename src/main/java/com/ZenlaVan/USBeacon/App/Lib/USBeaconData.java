/*
 * Extends iBeaconData with an id, a group, a name and a map from each Dist value to a
 * USBeaconDistData. generateUSBeacon builds one from scanned advertisement bytes plus the
 * Bluetooth device.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class USBeaconData extends iBeaconData {
    
    public enum Dist{
        Immediate,
        Near,
        Far,
        VeryFar       
    }	
	
	public long id = -1;
	public String group = "";
	public String name = "";
	public Map<Dist, USBeaconDistData> DistData = new LinkedHashMap<Dist, USBeaconDistData>();
	
	public USBeaconData(){
        for(Dist d : Dist.values() ){
            USBeaconDistData data = new USBeaconDistData();
            DistData.put(d, data);
        }
	}	
	
	/**
	 * Copies only the iBeaconData fields. DistData stays an empty map because the no-argument
	 * constructor is not called.
	 */
	public USBeaconData(iBeaconData data){
		super.beaconUuid 	= data.beaconUuid;
		super.major 		= data.major ;
		super.minor 		= data.minor;
		super.oneMeterRssi 	= data.oneMeterRssi;
		super.rssi 			= data.rssi;
		super.macAddress 	= data.macAddress;
		super.mac_status 	= data.mac_status;
	}

	// Scan Filter
	public static USBeaconData generateUSBeacon(BluetoothDevice device, byte[] data){

		// check iBeacon Data
		if(false == USBeaconData.isiBeaconData(data)){
			return null;
		}
		
		iBeaconData iBData = USBeaconData.generateiBeacon(data);
		// Uses the no-argument constructor, so DistData holds one entry per Dist in enum order. id
		// stays -1, which USBeaconList.addUSBeacon rejects.
		USBeaconData ret = new USBeaconData();
		ret.beaconUuid  	= iBData.beaconUuid;
		ret.major 			= iBData.major;
		ret.minor 			= iBData.minor;
		ret.oneMeterRssi 	= iBData.oneMeterRssi;
		ret.rssi 			= iBData.rssi;
		if(device!=null){
			ret.name 		= device.getName();
			ret.macAddress 	= device.getAddress();
		}

		return ret;
	}
	
}
