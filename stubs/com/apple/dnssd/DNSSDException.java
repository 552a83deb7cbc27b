// Stand-in for Apple's com.apple.dnssd Bonjour binding, handing on to JmDNS.
package com.apple.dnssd;

/** Thrown when a DNS-SD operation cannot be started. */
public class DNSSDException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Creates an exception carrying a Bonjour error code (kDNSServiceErr_*). */
	public DNSSDException(int errorCode, String message) {
		super(message + " (error " + errorCode + ")");
	}
}
