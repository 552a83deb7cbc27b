// Stand-in for Apple's com.apple.dnssd Bonjour binding, handing on to JmDNS.
package com.apple.dnssd;

/** Callback shared by all DNS-SD listeners. */
public interface BaseListener {
	/** Called when a running operation fails with a kDNSServiceErr_* code. */
	void operationFailed(DNSSDService service, int errorCode);
}
