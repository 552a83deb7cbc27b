// Stand-in for Apple's com.apple.dnssd Bonjour binding, handing on to JmDNS.
package com.apple.dnssd;

/** Receives the result of {@link DNSSD#resolve}. */
public interface ResolveListener extends BaseListener {
	/** The service was resolved to a host, port and TXT record. */
	void serviceResolved(DNSSDService resolver, int flags, int ifIndex,
			String fullName, String hostName, int port, TXTRecord txtRecord);
}
