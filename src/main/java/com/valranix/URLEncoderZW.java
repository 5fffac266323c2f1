/*
 * Percent-encodes text for URLs and converts text to and from JavaScript's escape format.
 * encodeURL walks the text by code point and keeps printable ASCII, so URL syntax and existing %XX
 * survive; it writes every other code point as its bytes in the given charset. escape and unescape
 * work on UTF-16 units, using %XX below 256 and %uXXXX above, and isHex guards each decode against
 * short or non-hex tails.
 */
package com.valranix;

import java.io.UnsupportedEncodingException;

public class URLEncoderZW {

	/**
	 * 把URL中可打印ASCII以外的字符(中文、空格等)按charset的字节编码为%XX，URL语法和已有的%XX保持不变
	 */
	public static String encodeURL(String url, String charset) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(url.length());
		// Stepping by code point keeps a surrogate pair together, so it is encoded as one
		// character's bytes rather than two broken halves.
		for (int i = 0; i < url.length(); i += Character.charCount(url.codePointAt(i))) {
			int c = url.codePointAt(i);
			// Space (0x20), control characters, DEL and all non-ASCII fall outside the range; '%'
			// is inside, so input that is already encoded isn't encoded twice.
			if (c > 0x20 && c < 0x7f) {
				sb.append((char) c);
			} else {
				for (byte b : new String(Character.toChars(c)).getBytes(charset)) {
					// b & 0xff turns the signed byte into 0..255, for example byte -26 becomes
					// %E6.
					sb.append(String.format("%%%02X", b & 0xff));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 同JavaScript的escape()
	 */
	public static String escape(String src) {
		StringBuilder sb = new StringBuilder(src.length() * 3);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0) {
				sb.append(c);
			} else if (c < 256) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(String.format("%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * 同JavaScript的unescape()，不成形的%序列原样保留
	 */
	public static String unescape(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			// %uXXXX is tried first; if it fails, a tail such as "%u12" falls through to the %XX
			// check, and then its '%' is copied as a literal.
			if (c == '%' && src.startsWith("u", i + 1) && isHex(src, i + 2, 4)) {
				sb.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
				i += 6;
			} else if (c == '%' && isHex(src, i + 1, 2)) {
				sb.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int start, int count) {
		// Bounds check first, so a '%' near the end of the string can't read past it.
		if (start + count > s.length()) {
			return false;
		}
		for (int i = start; i < start + count; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
