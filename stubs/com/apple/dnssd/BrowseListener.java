// Stand-in for Apple's com.apple.dnssd Bonjour binding, handing on to JmDNS.
package com.apple.dnssd;

/** Receives the results of {@link DNSSD#browse}. */
public interface BrowseListener extends BaseListener {
	/** A service instance appeared. */
	void serviceFound(DNSSDService browser, int flags, int ifIndex,
			String serviceName, String regType, String domain);

	/** A service instance went away. */
	void serviceLost(DNSSDService browser, int flags, int ifIndex,
			String serviceName, String regType, String domain);
}
