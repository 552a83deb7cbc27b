// Stand-in for Apple's com.apple.dnssd Bonjour binding, handing on to JmDNS.
package com.apple.dnssd;

/** A running DNS-SD operation (browse, resolve or query). */
public interface DNSSDService {
	/** Stops the operation; its listener gets no further callbacks. */
	void stop();
}
