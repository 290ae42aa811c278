package com.zoho.ear.common.util;

/**
 * Base16 (hex) as RFC 4648 gives it: upper-case digits on encoding, either case on decoding.
 */
public class HexConverterUtil {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String BASE16_ENCODE(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
			hex[2 * i + 1] = DIGITS[bytes[i] & 0xF];
		}
		return new String(hex);
	}

	/**
	 * Throws IllegalArgumentException for an odd length or a character that is not a hex digit.
	 */
	public static byte[] BASE16_DECODE(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Base16 text of odd length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a Base16 digit at " + 2 * i);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
