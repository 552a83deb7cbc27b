package com.pelmetra.manager.plugins.discovery.devices.pelmetra;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A device found on the network, built either from an PELMETRA discovery
 * message record or from plain name, MAC and address values.
 */
public class PELMETRADevice extends Device implements Serializable {	
		
	public static final int TMP3 = 3;
	public static final int TMP4 = 4;
	public static final int RA4 = 86;
	public static final int RA7 = 7;
	public static final int RA11 = 11; 
	public static final int RAST = 86; 
	public static final int RA24 = 24; 
	public static final int RA26 = 26;
	
	private byte[] ba_macAddress;
	private byte[] record = new byte[126];
	
	public PELMETRADevice() {
		setName("No Devices Found");
		setMacAddress("");
		setVersion("");
		setMissingScans(0);
		try {
			// Four zero bytes give the address 0.0.0.0.
			setIp( InetAddress.getByAddress( new byte[ 4 ] ));
		} catch (UnknownHostException e) {e.printStackTrace();
			Tracer.traceLog("DV", "Could not initialize 'Device()' to 0.0.0.0", Logger.ERROR);
		}
	}
	
	public PELMETRADevice(InetAddress Ip) {
		this.setIp(Ip);
		setName("(Unknown)");
		this.setVersion("NA");
		setMacAddress("NA");
		this.setMissingScans(0);
	}
	
	public PELMETRADevice(String name) {
		setName(name);
		setMacAddress("");
		setVersion("");
		setMissingScans(0);
		try {
			setIp( InetAddress.getByAddress(new byte[4]));
		} catch (UnknownHostException e) {e.printStackTrace();
		Tracer.traceLog("DV", "Could not initialize 'Device()' to 0.0.0.0 for "+name, Logger.ERROR);
	}	
	}
	
	/**
	 * 
	 * @param ip internet address of the discovered device
	 * @param rec the record from the PELMETRA discovery message.
	 * @param DHCPname DHCP name from the PELMETRA discovery message
	 */
	public PELMETRADevice(InetAddress ip, byte[] rec, byte[] DHCPname) {
		setIp(ip);
		setMacVers(rec);
		setName(DHCPname);
		setMissingScans(0);
	}
	
	/**
	 * 
	 * @param ip internet address of the discovered device
	 * @param rec the record from the PELMETRA discovery message.
	 * @param DHCPname DHCP name from the PELMETRA discovery message
	 * @param vers four version bytes of the device
	 */
	public PELMETRADevice(InetAddress ip, byte[] rec, byte[] DHCPname, byte[] vers) {
		setIp(ip);
		setMacVers(rec);
		// This must follow setMacVers, which resets the version.
		setVersion(vers);
		setName(DHCPname);
		setMissingScans(0);
	}
	
	/**
	 * Constructs a Device object of Type PELMETRADevice
	 * @param ip internet address of the discovered device
	 * @param rec the record from the PELMETRA discovery message.
	 */
	public PELMETRADevice(InetAddress ip, byte[] rec) {
		setIp(ip);
		setMacVers(rec);
		setName("(Unknown)");
		setVersion("NA");
		setMissingScans(0);
	}
	
	/**
	 * Constructs a Device object of Type PELMETRADevice.
	 */
	public PELMETRADevice(String DHCPname, String mac, InetAddress ip, int aPort, int devtype, String vers) {
		setName(DHCPname);
		setMacAddress(mac);
		setIp(ip);
		setType(devtype);
		setPort(aPort);
		setVersion(vers);
		setMissingScans(0);
	}
	
	/**
	 * Constructs a Device object of Type PELMETRADevice; a leading "http://" is stripped from the address.
	 */
	public PELMETRADevice(String name, String mac, String ip, int devType) {
		setName(name);
		setMacAddress(mac);		
		setVersion("NA");
		setType(devType);
		setMissingScans(0);
		try {
			if (ip.startsWith("http://"))
				ip = ip.substring("http://".length(), ip.length());
			setIp(InetAddress.getByName(ip));
		} catch (UnknownHostException e) {}
	}
	
	/**
	 * Empty entry point.
	 * @param args
	 */
	public static void main(String[] args) {
	 }

	public String getPluginType() {
		return "PELMETRADevice";
	}
	
	public void setName(byte[] Name) {
		String name = SettingsUtilities.nameValidator(Name);
		setName(name);
	}
	
	public byte[] getRecord() {
		return record;
	}
	
	public void setRecord(byte[] rec) {
		record = rec;
	}
	
	public void setVersion(byte[] vstring) {	
		
		String ver = "";		
		int x = 0;
		
		x =	(int) vstring[0] & 0xFF;
		if (  x != 0 ) 
			ver += x + ".";
		
		x =	(int) vstring[1] & 0xFF;
		ver += x + ".";
		x =	(int) vstring[2] & 0xFF;
		ver += x + ".";
		x =	(int) vstring[3] & 0xFF;
		ver += x;
		setVersion(ver);

	}
	
	/**
	 * Stores the record, resets the version and sets the MAC from bytes 24 to 29 of the PELMETRA discovery message record.
	 * @param Data the record from the PELMETRA discovery message.
	 */
	public void setMacVers(byte[] Data) {
		record = Data;
	  	ba_macAddress = new byte[6];
	  	// This resets any earlier version. Constructors that take a version therefore call
	  	// setVersion after this method.
	  	setVersion(new byte[4]);	  					                                     
	  	String mac = "";
		for(int i = 0; i < 6; i++) {
			ba_macAddress[i] = Data[i+24];	
			// Each byte is appended as hex, with "-" between bytes but not after the last one.
			mac += Format.byteToHex(Data[i+24]);
			if (i < 5) mac += "-";			
		}
		setMacAddress(mac);
		mac = "";
	}
	
	/**
	 * @return the internet address from the PELMETRA discovery message.
	 */
	public java.net.InetAddress getIP() {
		try {
			// Parses the stored text form again and returns null if that fails.
			return InetAddress.getByName(getIp());
		} catch (UnknownHostException e) {}
		return null;
	}
	
	@Override
	public String getStringIp() {
		return getIp();
	}
	
	/**
	 * Stores only the text form of the address. A null argument throws NullPointerException.
	 */
	public void setIp(InetAddress ia) {
		this.setIp(ia.getHostAddress());
	}
	
}
