/*
 * Value holder for one discovered service: host name, MAC, port and interface index are set at
 * construction, while type and IP address are filled in later through setters and stay null until
 * then.
 */
package com.pelmetra.manager.dnssd;

import java.net.InetAddress;

public class BonjourDevice {

	/*Holds Bonjour device
	 * information
	 */
	
	private String bType;
	private String bHostName;
	private String bMac;
	private int bPort;
	private int bInt;
	private InetAddress bIPAddr;
	
	/**
	 * Leaves the MAC address null.
	 */
	public BonjourDevice(String bHostName, int bPort, int bInt){
		this.bHostName = bHostName;
		this.bPort = bPort;
		this.bInt = bInt;
	}
	public BonjourDevice(String bHostName, String bMac, int bPort, int bInt){
		this.bHostName = bHostName;
		this.bMac = bMac;
		this.bPort = bPort;
		this.bInt = bInt;
	}
	/**
	 * Returns the host name, so lists show each device by its host.
	 */
	public String toString(){
		return bHostName;
	}
	public String getHostName(){
		return bHostName;
	}
	public String getMacAddress(){
		return bMac;
	}
	public InetAddress getIPAddress(){
		return bIPAddr;
	}
	public String getType(){
		return bType;
	}
	public int getIfIndex(){
		return bInt;
	}
	public int getPort(){
		return bPort;
	}
	public void setIPAddress(InetAddress IPAddr){
		bIPAddr = IPAddr;
	}
	public void setType(String bType){
		this.bType = bType;
	}
}
