package com.pelmetra.manager.discovery.ping;

import com.pelmetra.manager.discovery.Device;

/**
 * The generic ping
 * abstract class
 * 
 *
 */
public abstract class Ping extends Device {

	/**
	 * PING TYPES
	 */
	public static final int TCP_PING = 1;
	/**
	 * These are the values expected in setPingType; the class never checks that a given type is
	 * one of them.
	 */
	public static final int UDP_PING = 2;
	public static final int HTTP_PING = 3;
	public static final int SNMP_PING = 4;

	/**
	 * Holds the ping type and status
	 */
	private int ptype, pstatus;

	/**
	 * Method for firing the
	 * ping probe
	 * @return
	 */
	abstract public boolean ping();

	abstract public int getId();

	abstract public String getTypeStr();

	abstract public String getDescription();

	abstract public int getTimeout();

	abstract public int getMaxRetry();

	abstract public String getMessage();

	abstract public String getResponse();

	/**
	 * Returns the currently
	 * set mac address
	 * @return
	 */
	public String getMac(){
		return super.getMacAddress();
	}

	/**
	 * Sets the mac address
	 * @param mac_address
	 */
	public void setMac(String mac_address){
		super.setMacAddress(mac_address);
	}

	/**
	 * Returns the currently
	 * set ip address
	 * @return
	 */
	public String getIP(){
		return super.getIp();
	}

	/**
	 * Sets the ip address
	 * @param ip
	 */
	public void setIP(String ip){
		super.setIp(ip);
	}

	// Getters/Setters ---->
	/**
	 * Get the last ping status
	 * @return
	 */
	public int getPingStatus() {
		return pstatus;
	}

	/**
	 * Set the ping status
	 * @param pstatus
	 */
	public void setPingStatus(int pstatus) {
		this.pstatus = pstatus;
	}

	/**
	 * Get the ping type
	 * @return
	 */
	public int getPingType(){
		return ptype;
	}

	/**
	 * Set the ping type
	 * @param ptype
	 */
	public void setPingType(int ptype){
		this.ptype = ptype;
		// Setting a ping type also tags the underlying device as Device.PING, so callers rely on
		// this one call for both.
		super.setType(Device.PING);
	}

	/**
	 * Get the text/string
	 * output for the ping status
	 */
	@Override
	public String getSensorTextOutput() {
		// The output is the name, a newline and tab, then the status, e.g. "cam1:\n\tPing Status:
		// Up".
		StringBuilder sBuff = new StringBuilder();;
		sBuff.append(getName());
		sBuff.append(":\n\t");
		sBuff.append("Ping Status: ");
		// Only a status of exactly 1 reads as Up; zero, negative or any other value is reported as
		// Down.
		if(getPingStatus() == 1)
			sBuff.append("Up");
		else
			sBuff.append("Down");
		return sBuff.toString();
	}

}
