/*
 * Converts between hex strings and bytes, wraps hex data in a prefixed record with a one-byte
 * length, strips that record back off, and reformats date strings. The wrap and unwrap methods log
 * any exception and return an empty string.
 */
package com.mivanor.wisepad.sdk.tlv;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PayloadUtils {

	/**
	 * Adding 0x100 forces three hex digits, so substring(1) keeps two lowercase digits with a
	 * leading zero: byte 0x0A gives "10a", then "0a".
	 */
	protected static String bytesToHex(byte[] bytes) {
		String hashString = "";
		for (int i = 0; i < bytes.length; ++i) {
			hashString += Integer.toString((bytes[i] & 0xFF) + 0x100, 16)
					.substring(1);
		}
		return hashString;
	}

	protected static byte[] hexToBytes(String s) {
		s = (s == null) ? "" : s;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		String returnString = "";
		// Reads two characters at a time, so a trailing odd character is ignored; a non-hex pair
		// throws NumberFormatException.
		for (int i = 0; i < s.length() - 1; i += 2) {
			returnString = s.substring(i, (i + 2));
			bs.write((int) Integer.parseInt(returnString, 16));
		}
		byte[] bytes = bs.toByteArray();
		return bytes;
	}

	public static String wrapPayload(String data) {
		try {

			if (data.startsWith("D101")) {
				return data;
			}
			// The length is the data bytes plus three: 20 hex characters give 10+3=13, which
			// becomes "d" and is padded to "0d". Any value above 255 needs more than two digits,
			// so an empty string is returned.
			String tlvLen = Integer
					.toHexString(((data.length()) / 2) + 3);
			// Pad the length to an even number of hex digits
			while (tlvLen.length() % 2 != 0) {
				tlvLen = "0" + tlvLen;
			}
			if (tlvLen.length() > 2) {
				return "";
			}
			// Prefix, one length byte, record header, then the data
			String payload = "D101" + tlvLen
					+ "5402656E" + data;
			return payload;
		} catch (Exception ex) {
			ErrorLogger.logException("com.mivanor.wisepad.sdk", ex, true, true);
		}
		return "";
	}

	public static String unwrapPayload(String payload) {
		try {
			int index = payload.indexOf("D101") + 4;
			// Parsed only to validate the length field
			int len = Integer.parseInt(
					payload.substring(index, index + 2), 16);
			payload = payload.substring(payload
					.indexOf("02656E")
					+ 6);
			// Right-pads the extracted data with '0' to at least 32 characters.
			while (payload.length() < 32) {
				payload = payload + "0";
			}
			return payload;
		} catch (Exception ex) {
			ErrorLogger.logException("com.mivanor.wisepad.sdk", ex, true, true);
		}
		return "";
	}

	public static String reformatDate(String originalDate, String fromFormat,
	                                  String toFormat) {
		String result = originalDate;
		try {
			final SimpleDateFormat sdfSource = new SimpleDateFormat(fromFormat,
					Locale.ENGLISH);
			final SimpleDateFormat sdfDestination = new SimpleDateFormat(
					toFormat, Locale.ENGLISH);
			final Date date = sdfSource.parse(originalDate);
			result = sdfDestination.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If parsing fails, the original string is returned, lowercased.
		return result.toLowerCase();
	}
}
