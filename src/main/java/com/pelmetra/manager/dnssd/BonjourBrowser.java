/*
 * Thin wrapper that starts a DNS-SD browse for one service type and later returns the devices
 * found, waiting up to timeout milliseconds (5000 by default) for pending lookups.
 */
package com.pelmetra.manager.dnssd;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.util.Enumeration;

public class BonjourBrowser{

	/*Starts Bonjour discovery and returns the devices found*/
	
	QueryBonjourDevices queryList;
	int timeout;
	
	public BonjourBrowser(){
		timeout = 5000;
	}
	public BonjourBrowser(int timeout){
		this.timeout = timeout;
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}
	
	public void startDiscovery(String serviceType){
		try {
			Tracer.traceLog("BB-startDisc", "Starting Bonjour Discovery", Logger.DEBUG);	
			// startDiscovery must run before getDevices or stop, since queryList is only set here.
			queryList = new QueryBonjourDevices(serviceType, timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void stop(){
		try {
			queryList.stop();
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	public Enumeration getDevices(){
		return queryList.getElements();
	}
}
