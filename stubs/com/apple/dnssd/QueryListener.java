// Stand-in for Apple's com.apple.dnssd Bonjour binding, handing on to JmDNS.
package com.apple.dnssd;

/** Receives the answers of {@link DNSSD#queryRecord}. */
public interface QueryListener extends BaseListener {
	/** A record answering the query; rdata is the raw record data. */
	void queryAnswered(DNSSDService query, int flags, int ifIndex,
			String fullName, int rrtype, int rrclass, byte[] rdata, int ttl);
}
