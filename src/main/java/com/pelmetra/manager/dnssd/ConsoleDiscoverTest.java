/*
 * Command-line check of Bonjour discovery: main starts tracing, then the constructor browses one
 * service type, waits five seconds, logs every device found at INFO level and stops the browse
 * before the process exits.
 */
package com.pelmetra.manager.dnssd;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.util.Enumeration;
import java.util.Vector;

public class ConsoleDiscoverTest {

	/*Runs a discovery and logs the devices found*/
	BonjourBrowser bBrowse;
	Vector eDevices;

	public ConsoleDiscoverTest(){
		try {
			bBrowse = new BonjourBrowser(); 
			bBrowse.startDiscovery("_axis-video._tcp");
			// This sleep comes on top of the wait inside getDevices, which can block for up to the
			// browser's own five-second timeout.
			Thread.sleep(5000);
			printDevices(bBrowse.getDevices());
			bBrowse.stop();
		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());

		}
	}
	public void printDevices(Enumeration devices){
		Tracer.traceLog("printDevices", "printing devices", Logger.INFO);
		if(devices.hasMoreElements()){
			while(devices.hasMoreElements()){
				BonjourDevice b = (BonjourDevice)devices.nextElement();
				// A NullPointerException while building a message is logged, and the loop moves on
				// to the next device.
				try{
					Tracer.traceLog("printDevices", "\r\nNEW DEVICE:\r\n" + b.getHostName() + "\r\n" + b.getIPAddress() + "\r\n" + b.getType() + "\r\n" + b.getPort(), Logger.INFO);
				} catch(NullPointerException e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());

				}
			}
		}else{
			Tracer.traceLog("printDevices", "NO DEVICES FOUND", Logger.INFO);
		}
	}
	public static void main(String[] args) { 
		System.out.print("beginning of code...");
		Tracer.startLog();
		new ConsoleDiscoverTest();
		System.exit(0);        
	}	
}
