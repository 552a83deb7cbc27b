/*
 * Hashtable that also listens to a DNS-SD browse and only traces each found or lost service and
 * each failure at DEBUG level. QueryBonjourDevices extends it, overriding the found and lost
 * callbacks and using the table itself to hold finished devices.
 */
package com.pelmetra.manager.dnssd;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSDService;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.util.Hashtable;

public class BrowserListModel extends Hashtable implements BrowseListener{

	/*Mainly used for Logging*/
	
	public BrowserListModel(){
	}

	@Override
	public void serviceFound(DNSSDService service, int flags, int ifIndex,
			String serviceName, String regType, String domain) {
		Tracer.traceLog("BLMserviceFound", "SERVICE FOUND: '"
				+ serviceName + "' '"
				+ domain + "' '"
				+ regType + "' '"
				+ ifIndex, Logger.DEBUG);
	}
	@Override
	public void serviceLost(DNSSDService service, int flags, int ifIndex,
			String serviceName, String regType, String domain) {
		Tracer.traceLog("BLMserviceFound", "SERVICE LOST: '"
				+ serviceName + "' '"
				+ domain + "' '"
				+ regType + "' '"
				+ ifIndex, Logger.DEBUG);
	}
	@Override
	public void operationFailed(DNSSDService service, int errorCode) {
		// The error code is only logged; no retry follows.
		Tracer.traceLog("BLMoperationFailed", "BLM-OPERATION FAILED: " + service.toString() + " errorCode: " + errorCode, Logger.DEBUG);
	}

}
