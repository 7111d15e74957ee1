package com.ZenlaVan.USBeacon.App.Lib;

import java.util.Arrays;

/**
 * One iBeacon as decoded from a BLE advertisement: proximity UUID, major, minor and the measured
 * power at one metre, plus the signal and address the scan saw it with.
 */
public class iBeaconData {
	static final byte[] iBeaconPostfix = {0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};

	public String beaconUuid = "00000000-0000-0000-0000-000000000000";
	public int major = 0;
	public int minor = 0;
	public byte oneMeterRssi = 0;
	public byte rssi = 0;
	public String macAddress = "";
	public String mac_status = "";

	/**
	 * The same frame test as BatteryPowerData: after a leading flags field (2,1,...) the Apple
	 * iBeacon prefix 1A FF 4C 00 02 15 must sit at bytes 3..8, otherwise at bytes 0..5.
	 */
	public static boolean isiBeaconData(byte[] data) {
		if (data == null || data.length < 3) {
			return false;
		}
		byte[] tmp;
		if (2 == data[0] && 1 == data[1]) {
			tmp = Arrays.copyOfRange(data, 3, iBeaconPostfix.length + 3);
		} else {
			tmp = Arrays.copyOf(data, iBeaconPostfix.length);
		}
		return Arrays.equals(tmp, iBeaconPostfix);
	}

	/**
	 * Decodes the UUID (16 bytes), major and minor (2 bytes each, big-endian) and the signed
	 * one-metre power that follow the prefix. Returns null for anything that is not a complete
	 * iBeacon frame. rssi and macAddress are left for the scanner to fill.
	 */
	public static iBeaconData generateiBeacon(byte[] data) {
		if (!isiBeaconData(data)) {
			return null;
		}
		// A first byte of 26 puts the UUID at 6..21; after a flags field everything sits 3 later.
		int start = (26 == data[0]) ? 6 : 9;
		int end = start + 16;
		// major(2) + minor(2) + power(1) follow the UUID
		if (data.length < end + 5) {
			return null;
		}
		StringBuilder uuid = new StringBuilder();
		for (int i = start; i < end; i++) {
			int n = i - start;
			if (n == 4 || n == 6 || n == 8 || n == 10) uuid.append('-');
			uuid.append(String.format("%02X", data[i] & 0xff));
		}

		iBeaconData ret = new iBeaconData();
		ret.beaconUuid = uuid.toString();
		ret.major = ((data[end] & 0xff) << 8) | (data[end + 1] & 0xff);
		ret.minor = ((data[end + 2] & 0xff) << 8) | (data[end + 3] & 0xff);
		ret.oneMeterRssi = data[end + 4];
		return ret;
	}

	/**
	 * Same beacon when the UUIDs match (ignoring case, since the server list and the scan may
	 * write hex digits differently) and, with includeMajorMinor, also major and minor.
	 */
	public boolean equals(iBeaconData other, boolean includeMajorMinor) {
		if (other == null || beaconUuid == null || !beaconUuid.equalsIgnoreCase(other.beaconUuid)) {
			return false;
		}
		return !includeMajorMinor || (major == other.major && minor == other.minor);
	}
}
