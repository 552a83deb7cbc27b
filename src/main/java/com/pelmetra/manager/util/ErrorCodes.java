/*
 * Maps numeric request result codes to readable messages in a sorted map filled once when the
 * class is first initialised; get looks a code up and falls back to a fixed text.
 */
package com.pelmetra.manager.util;

import java.util.TreeMap;

/**Static Class for storing error code descriptions.**/
public class ErrorCodes {

	/**Map for storing the appropriate error descriptions.**/
	public static TreeMap<Integer, String> map = new TreeMap<Integer, String>();

	static {
		// Codes are not contiguous: 295 has no entry, so get(295) returns "Unknown Error."
		map.put(200, "Request Succesfully Sent.");
		map.put(300, "Invalid command for DataProbe devices");
		map.put(299, "Requested device has not been discovered.");
		map.put(298, "Failed to bind socket to DataProbe device.");
		map.put(297, "Unit could not be found on the network.");
		map.put(296, "Read or write to device failed.");
		map.put(294, "DataProbe replied with BUSY, it is being controlled by another socket.");
		map.put(293, "Request failed for unknown reason.");
		map.put(292, "Request timed out after connect.");
		map.put(401, "Unauthorized");
	}

	public static String get(int code) {
		if (map.containsKey(code))
			return map.get(code);
		else
			return "Unknown Error.";
	}

}
