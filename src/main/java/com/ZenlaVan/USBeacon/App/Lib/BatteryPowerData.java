/*
 * Checks a raw advertisement byte array for the 6-byte iBeacon prefix and, when it is there,
 * builds an object holding a UUID string, a type nibble and a power value. generateBatteryBeacon
 * calls isBatteryPowerData first. Both accept the prefix at offset 0, or at offset 3 when the
 * array starts with 2, 1.
 */
package com.ZenlaVan.USBeacon.App.Lib;

import java.util.Arrays;

public class BatteryPowerData {
	static final byte[] iBeaconPostfix = {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
	
	public int dataType = -1;
	public Double batteryPower = -1.0;
	public String BatteryUuid = "00000000-0000-0000-0000-000000000000";
	public String macAddress = "";
	
	public static boolean isBatteryPowerData(byte[] data){
		
		if(data==null || data.length<3){
			return false;
		}
		
		byte[] tmp = null;
		if((2==data[0] && 1==data[1]) ){
			tmp = Arrays.copyOfRange(data, 3, iBeaconPostfix.length+3);
		}else{
			tmp = Arrays.copyOf(data, iBeaconPostfix.length);
		}
		if(tmp!=null && Arrays.equals(tmp, iBeaconPostfix)){
			return true;
		}
		return false;
		
	}
	
	public static BatteryPowerData generateBatteryBeacon(byte[] data){
		
		if(isBatteryPowerData(data)==false){
			return null;
		}
		
		int end = -1;
		int start = -1;
		// The prefix sits at offset 0 when byte 0 is 26 (0x1a) and at offset 3 otherwise, so the
		// 16 UUID bytes start at 6 or at 9.
		if((26==data[0])){
			start = 6;
			end = 22;
		}else{
			start = 9;
			end = 25;
		}
		
		// Reads reach index end+3, so with start 6 the array needs at least 26 bytes.
		if(data.length < end+4){
			return null;
		}
		
		byte[] tmp = Arrays.copyOfRange(data, start, start+16);
		
		String uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", 
									tmp[0],
									tmp[1],
									tmp[2],
									tmp[3],
									tmp[4],
									tmp[5],
									tmp[6],
									tmp[7],
									tmp[8],
									tmp[9],
									tmp[10],
									tmp[11],
									tmp[12],
									tmp[13],
									tmp[14],
									tmp[15]);
		
		BatteryPowerData ret = new BatteryPowerData();
		ret.BatteryUuid = uuid;
		ret.dataType = data[end+2] & 0x0f;
		// The byte is signed, so 0x2A gives 4.2 and 0xFF gives -0.1.
		ret.batteryPower = data[end+3] / 10.0;
		return ret;
	}
	
	
}
