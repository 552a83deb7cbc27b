// Stand-in for Apple's com.apple.dnssd Bonjour binding, handing on to JmDNS.
package com.apple.dnssd;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A DNS TXT record: a list of length-prefixed "key=value" strings. */
public class TXTRecord {
	private final List<byte[]> entries = new ArrayList<byte[]>();

	/** Parses raw TXT rdata (as given by JmDNS' ServiceInfo.getTextBytes()). */
	public TXTRecord(byte[] rdata) {
		int i = 0;
		while (rdata != null && i < rdata.length) {
			int len = rdata[i++] & 0xFF;
			int end = Math.min(i + len, rdata.length);
			entries.add(Arrays.copyOfRange(rdata, i, end));
			i = end;
		}
	}

	/** Number of entries. */
	public int size() {
		return entries.size();
	}

	/** Key of the entry at index. */
	public String getKey(int index) {
		byte[] e = entries.get(index);
		int eq = indexOfEquals(e);
		return new String(e, 0, eq < 0 ? e.length : eq, StandardCharsets.UTF_8);
	}

	/** Value of the entry at index as a string, or null if it has none. */
	public String getValueAsString(int index) {
		byte[] v = valueOf(entries.get(index));
		return v == null ? null : new String(v, StandardCharsets.UTF_8);
	}

	/** Value for key (compared ignoring case), or null if absent or valueless. */
	public byte[] getValue(String key) {
		for (int i = 0; i < entries.size(); i++) {
			if (getKey(i).equalsIgnoreCase(key))
				return valueOf(entries.get(i));
		}
		return null;
	}

	private static byte[] valueOf(byte[] entry) {
		int eq = indexOfEquals(entry);
		return eq < 0 ? null : Arrays.copyOfRange(entry, eq + 1, entry.length);
	}

	private static int indexOfEquals(byte[] entry) {
		for (int i = 0; i < entry.length; i++) {
			if (entry[i] == '=')
				return i;
		}
		return -1;
	}
}
