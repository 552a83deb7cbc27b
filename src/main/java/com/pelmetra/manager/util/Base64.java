package com.pelmetra.manager.util;

/**
 * Static Base64 helpers for the stored user names and passwords.
 * The work is done by commons-codec.
 */
public class Base64 {

	/**
	 * Encodes bytes to a Base64 string.
	 * @param data - the bytes to encode
	 * @return the Base64 text
	 */
	public static String encodeBytes(byte[] data) {
		return new String(org.apache.commons.codec.binary.Base64.encodeBase64(data));
	}

	/**
	 * Decodes a Base64 string.
	 * @param data - the Base64 text
	 * @return the decoded bytes
	 */
	public static byte[] decode(String data) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes());
	}
}
