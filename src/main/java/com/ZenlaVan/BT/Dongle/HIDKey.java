package com.ZenlaVan.BT.Dongle;

/**
 * Maps printable ASCII to USB HID keyboard usage codes (US layout) and the modifier byte that
 * goes with them, as BTDongle sends them in its keyboard reports.
 */
public class HIDKey {

	static final byte MODIFIER_NONE        = 0x00;
	static final byte MODIFIER_LEFT_SHIFT  = 0x02;

	/**
	 * The symbols that sit on the digit row and on the punctuation keys, each with its usage code;
	 * the lower row is typed plain, the upper row with shift.
	 */
	static final String PLAIN_SYMBOLS   = "-=[]\\;'`,./";
	static final String SHIFTED_SYMBOLS = "_+{}|:\"~<>?";
	static final byte[] SYMBOL_CODES    = {0x2d, 0x2e, 0x2f, 0x30, 0x31, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};
	static final String SHIFTED_DIGITS  = "!@#$%^&*()";

	/**
	 * Usage code of the key that types the character, or 0 when no key types it. Letters of both
	 * cases share a code: 'a' and 'A' give 0x04. '1'..'9' give 0x1E..0x26 and '0' 0x27; Enter,
	 * Escape, Backspace, Tab and space have their own keys.
	 */
	public static byte getVisibleKeyCode(byte key) {
		char c = (char) (key & 0xFF);
		if (c >= 'a' && c <= 'z') return (byte) (0x04 + (c - 'a'));
		if (c >= 'A' && c <= 'Z') return (byte) (0x04 + (c - 'A'));
		if (c >= '1' && c <= '9') return (byte) (0x1e + (c - '1'));
		if (c == '0') return 0x27;
		switch (c) {
			case '\n':
			case '\r':
				return 0x28;	// Enter
			case 0x1b:
				return 0x29;	// Escape
			case '\b':
				return 0x2a;	// Backspace
			case '\t':
				return 0x2b;
			case ' ':
				return 0x2c;
		}
		int i = SHIFTED_DIGITS.indexOf(c);
		if (i >= 0) return (byte) (0x1e + i);
		i = PLAIN_SYMBOLS.indexOf(c);
		if (i < 0) i = SHIFTED_SYMBOLS.indexOf(c);
		if (i >= 0) return SYMBOL_CODES[i];
		return 0x00;
	}

	/**
	 * Left shift for capitals and for the symbols on the upper row of their key ('A', '!', '?'),
	 * none for everything else.
	 */
	public static byte getVisibleKeyModifier(byte key) {
		char c = (char) (key & 0xFF);
		if (c >= 'A' && c <= 'Z') return MODIFIER_LEFT_SHIFT;
		if (SHIFTED_DIGITS.indexOf(c) >= 0 || SHIFTED_SYMBOLS.indexOf(c) >= 0) return MODIFIER_LEFT_SHIFT;
		return MODIFIER_NONE;
	}

	/**
	 * Usage code of the numeric keypad key for an ASCII digit: '1'..'9' give 0x59..0x61 and '0'
	 * gives 0x62. Anything else gives 0, which is no key.
	 */
	public static byte getKeyPadNumCode(byte num) {
		if (num >= '1' && num <= '9') return (byte) (0x59 + (num - '1'));
		if (num == '0') return 0x62;
		return 0x00;
	}
}
