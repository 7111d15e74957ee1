package com.ZenlaVan.Util;

/**
 * Helpers shared by the Bluetooth drivers: hex dumps for the logs and the test that decides
 * whether a character can be typed as a plain key.
 */
public class Util {

	/**
	 * True for a character outside 7-bit ASCII, such as a Chinese character: it has no key of
	 * its own and must be typed through its code. 'A' gives false, '中' gives true.
	 */
	public static boolean isUnicode(char c) {
		return c > 0x7F;
	}

	/**
	 * Two upper-case hex digits: 0x0A gives "0A", (byte)0xA1 gives "A1".
	 */
	public static String toHexString(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * The bytes as hex pairs separated by one space: {0xA1, 0x01} gives "A1 01". Null gives "".
	 */
	public static String toHexString(byte[] buffer) {
		if (buffer == null) return "";
		return toHexString(buffer, 0, buffer.length);
	}

	/**
	 * length bytes from offset, in the form of toHexString(byte[]). The range is kept inside the
	 * array, so a dump of a short buffer never throws.
	 */
	public static String toHexString(byte[] buffer, int offset, int length) {
		if (buffer == null) return "";
		int end = Math.min(buffer.length, offset + Math.max(0, length));
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(0, offset); i < end; i++) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(toHexString(buffer[i]));
		}
		return sb.toString();
	}
}
