package com.pelmetra.manager.plugins.discovery.axis;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.Schedule;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.DeviceDiscovery;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.dnssd.BonjourBrowser;
import com.pelmetra.manager.dnssd.BonjourDevice;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.plugins.discovery.devices.axis.Axis;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.Format;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * AXIS camera discovery plugin. A background loop browses Bonjour for _axis-video._tcp, re-checks
 * previous and manually added cameras, merges them into AxisDevices and then waits SCAN_INTERVAL
 * seconds. All state is static, so every instance shares it.
 */
public class AXISDiscovery extends DeviceDiscovery {
	
	/**
	 * Discovery-method codes stored on devices with setDiscMeth. Only AXIS_DISCOVERED devices are
	 * re-probed by compareDevices.
	 */
	public static final int AXIS_DISCOVERED = 3;
	public static final int AXIS_HTTP_DISCOVERED = 5;
	
	/**
	 * Devices seen on earlier passes. It only grows from AxisDevices after each pass, and entries
	 * leave only through removeDevice.
	 */
	private static SortedMap<String, Device> prevDevs;
	
	/**
	 * Result of the current pass, rebuilt each pass.
	 */
	private static SortedMap<String, Device> found;
	
	/**
	 * Manually added cameras keyed by upper-cased MAC. They are checked on every pass, even when
	 * Bonjour is disabled.
	 */
	private static SortedMap<String, Device> manualDevs;
	
	public static AxisDevices axisDevices;
	
	/**
	 * Seconds between passes, since the wait loop sleeps 1000 ms per count. Only a positive
	 * settings.disc_interval replaces it.
	 */
	private static int SCAN_INTERVAL = 15;
	
	/**
	 * When true, the loop skips browsing but still checks manual devices.
	 */
	private static boolean disable_bonjour;
	
	private static boolean running;
	
	private static boolean stopped;
	
	private static boolean refresh;
	
	public static int IMAGE_LIMIT = 50;
	
	private static boolean loaded;
	
	private static boolean scanned;
	
	/**
	 * Every construction replaces the shared static maps and flags, so a running loop continues
	 * with the new maps.
	 */
	public AXISDiscovery() {
		//initialize
		prevDevs = Collections.synchronizedSortedMap(new TreeMap());
		found = Collections.synchronizedSortedMap(new TreeMap());
		//manually added devices
		manualDevs = Collections.synchronizedSortedMap(new TreeMap());
		axisDevices = new AxisDevices();
		//get the needed dijscovery interval from the properties file
		if(DMReader.newProps.getProperty("settings.disc_interval") != null) {
			// A non-numeric value throws NumberFormatException out of the constructor. Zero or
			// negative keeps the current interval.
			int tst = Integer.valueOf(DMReader.newProps.getProperty("settings.disc_interval").toString()).intValue();
			if(tst > 0) {
				//change SCAN_INTERVAL value
				SCAN_INTERVAL = tst;
			}
		}
		//get whether disable bonjour value from the properties file
		if(DMReader.newProps.getProperty("settings.disable_bonjour") != null) {
			String tst = DMReader.newProps.getProperty("settings.disable_bonjour").toString();
			Tracer.traceLog("BT","disable bonjour text read in: " + tst, Logger.INFO);
			if(tst != null) {
				// Case-sensitive: only the exact string "true" disables Bonjour, so "TRUE" leaves
				// it enabled.
				if(tst.compareTo("true") == 0)
					disable_bonjour = true;
				else
					disable_bonjour = false;
			} else
				disable_bonjour = false;
		} else
			disable_bonjour = false;
		Tracer.traceLog("BT","disable bonjour: " + disable_bonjour, Logger.INFO);
		// Set before the thread starts, so isRunning reports true right after construction.
		running = true;
		refresh = false;
		stopped = false;
		loaded = false;
	}
	
	//stop discovery process
	public static void stopDiscovery() {
		// Cooperative stop. It is seen at the top of the loop and at each second of the wait, so a
		// pass in progress, including the 30-second browse, finishes first.
		stopped = true;
	}

	//stop discovery process when asked through the plugin
	public void stopThread() {
		stopDiscovery();
	}
	
	//return whether the bonjour discovery process has been stopped
	public boolean isStopped() {
		return stopped;
	}
	
	//return whether the discovery process is currently running
	public boolean isRunning() {
		return running;
	}
	
	//run
	public void run() {
		running = true;
		Tracer.traceLog("BT","Starting Bonjour Discovery Process.",Logger.INFO);
		try {
			// Set once run begins, even if creating the browser then fails.
			loaded = true;
			//create browser
			BonjourBrowser bBrowse = new BonjourBrowser();
			//keep scanning while not stopped
			while(!stopped) {
				try {
					Tracer.traceLog("BT","****************************",Logger.INFO);
					Tracer.traceLog("BT","Scanning For AXIS Cameras.",Logger.INFO);
					Tracer.traceLog("BT","****************************",Logger.INFO);
					
					Tracer.traceLog("BT","before scan, disable bonjour: " + disable_bonjour, Logger.INFO);
					if(!disable_bonjour) {
						//scan
						bBrowse.startDiscovery("_axis-video" + "." + "_tcp");
						
						Tracer.traceLog("BT","getting elements.", Logger.INFO);
						// Bonjour gets a fixed 30-second browse window. A pass with Bonjour
						// enabled therefore takes at least 30 s plus SCAN_INTERVAL.
						Thread.sleep(30000L);
						Enumeration e = bBrowse.getDevices();
						Tracer.traceLog("BT","going to stop DNSSDService.", Logger.INFO);
						// The enumeration is taken before the browser is stopped.
						bBrowse.stop();
						Tracer.traceLog("BT","stopped DNSSDService.", Logger.INFO);
						
						//parse and add the found devices
						Tracer.traceLog("BT","before calling addFoundCameras().", Logger.INFO);
						// Results must be in found before compareDevices runs. It treats any
						// previous device absent from found as one that Bonjour has dropped.
						if(e != null)
							addFoundCameras(e);
						else
							Tracer.traceLog("BT","There were no axis cameras found.", Logger.INFO);
						Tracer.traceLog("BT","Bonjour discovered " + found.size() + " cameras.", Logger.INFO);
						//add any devices that we had previously discovered and connected to
						//but did not get discovered during this pass
						compareDevices();
						Tracer.traceLog("BT","Found before of " + found.size() + " cameras.", Logger.INFO);
					} else {
						Tracer.traceLog("BT","Bonjour discovery is disabled.", Logger.INFO);
					}
					
					Tracer.traceLog("BT","Found total of " + found.size() + " cameras.", Logger.INFO);
					
					Tracer.traceLog("BT","****************************",Logger.INFO);
					Tracer.traceLog("BT","Finished Scanning For AXIS Cameras.",Logger.INFO);
					Tracer.traceLog("BT","****************************",Logger.INFO);
				} catch(UnsatisfiedLinkError e) {
					// Catching inside the loop keeps it alive after a failed pass. A missing
					// native Bonjour library is reported again on every pass.
					Tracer.traceLog("BT","Missing jdns_sd in java.library.path For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				} catch(NoClassDefFoundError e) {
					Tracer.traceLog("BT","No Class Definition Found For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				} catch(NullPointerException e) {
					Tracer.traceLog("BT","null poiner Exception occured.",Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				} catch(InternalError e) {
					Tracer.traceLog("BT","Internal Error Exception occured.",Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				} catch(Exception e) {
					Tracer.traceLog("BT","Exception occured.",Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
				
				//attempt to add any manually added devices
				if(!manualDevs.isEmpty()) {
					Tracer.traceLog("BT","Checking " + manualDevs.size() + " manually added cameras.", Logger.INFO);
					// Manual devices are merged after the Bonjour results, so for the same key
					// their record wins. The merged map is keyed by getMacAddress as returned.
					found.putAll(addNonBlacklisted(this.checkDevices(manualDevs)));
				} else 
					Tracer.traceLog("BT","No manually added devices found to check.", Logger.INFO);
				Tracer.traceLog("BT","There were " + manualDevs.size() + " manually added cameras.", Logger.INFO);
				
				Tracer.traceLog("BT","Found total of " + found.size() + " cameras.", Logger.INFO);
				
				//check to see if any devices have a display device associated with it
				for(Device statDev : found.values()) {
					// Each device checks its display status before the results are published.
					statDev.checkDisplayStatus();
				}
				
				//add them all to the axis devices
				AxisDevices.addDevices(found);
				//copy the axis devices over to previous discovered devices
				//for the next discovery pass to assess
				Tracer.traceLog("BT","AxisDevices has " + AxisDevices.getDevices().size() + " devices.", Logger.INFO);
				
				// prevDevs takes every AxisDevices entry, including ones added outside this loop.
				prevDevs.putAll(AxisDevices.getDevices());
				
				// Becomes true after the first full pass and never resets.
				scanned = true;
				
				//wait the allotted time before scanning again
				int i;
				try	{
					i = SCAN_INTERVAL;
					// The wait is counted in one-second sleeps so that stop or refresh cuts it
					// short within about a second. With SCAN_INTERVAL 15, a pass waits up to 15
					// sleeps.
					do {
						Thread.sleep(1000L);
						i--;
						
						//if stop is detected or we don't want to wait anymore
						if(stopped ||
						   refresh)
							i = 0;
					} while(i > 0);
				} catch(InterruptedException iEx) {}
				// found is cleared only after the wait. During the wait it still holds the last
				// pass, and anything setDevice puts into it then is dropped here.
				found.clear();
				if(refresh) {
					Tracer.traceLog("BT","Bonjour discovery process restarted due to refresh!",Logger.INFO);
					// refresh is reset only after the wait has been cut short, so the next pass
					// starts at once.
					refresh = false;
				}
			}
		} catch(UnsatisfiedLinkError e) {
			// These catch failures outside a pass, such as creating the browser. The loop then
			// ends and running goes false.
			Tracer.traceLog("BT","Missing jdns_sd in java.library.path For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(NoClassDefFoundError e) {
			Tracer.traceLog("BT","No Class Definition Found For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Tracer.traceLog("BT","Exception occured while attempting to initialize bonjour browser.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
		
		Tracer.traceLog("BT","Bonjour discovery process has been stopped!",Logger.INFO);
		running = false;
	}
	
	//method to add non black listed devices
	public synchronized SortedMap<String, Device> addNonBlacklisted(SortedMap<String, Device> dev) {
		// Returns a new map, keyed by the MAC as given, holding devices whose IP is not
		// blacklisted. Blacklisted devices are also removed from AxisDevices. Any exception ends
		// the scan and returns what was collected so far.
		SortedMap<String, Device> allowed = Collections.synchronizedSortedMap(new TreeMap());
		try {
			String current;
			Device device;
			Set<String> keys = dev.keySet();
			Iterator<String> all = keys.iterator();
			
			while(all.hasNext()) {
				current = all.next();
				device = dev.get(current);
				
				if(!MainDiscovery.isBlackListed(device.getStringIp())) {
					allowed.put(device.getMacAddress(), device);
				} else {
					Tracer.traceLog("addNonBlacklisted","Device black listed!!!!: " + device.getName() + " at IP " + device.getStringIp(),Logger.INFO);
					AxisDevices.remove(device.getMacAddress());
				}
			}
		} catch(Exception e) {}
		
		return allowed;
	}
	
	//compare devices found using Bonjour to
	//devices found previously. This method
	//allows the manual addition and persistence
	//of AXIS devices that can not be found through
	//standard discovery methods
	public void compareDevices() {
		// Every previous device missing from found is put back into found, whatever its discovery
		// method. Only Bonjour-discovered ones are probed directly first.
		String current;
		Axis changed;
		
		SortedMap<String, Device> fndNew = Collections.synchronizedSortedMap(new TreeMap());
		
		Tracer.traceLog("BDcompareDevices","Comparing " + found.size() + " found devices to " + prevDevs.size() + " previous devices.", Logger.INFO);
		try {
			fndNew.putAll(found);
		} catch(NullPointerException e) {
			Tracer.traceLog("BDcompareDevices","Null pointer exception occurred when attempting to add all discovered cameras", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Tracer.traceLog("BDcompareDevices","Exception when attempting to add found cameras.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		Set<String> keys = prevDevs.keySet();
		Iterator<String> all = keys.iterator();
		
		while(all.hasNext()) {
			current = all.next();
			
			Tracer.traceLog("BDcompareDevices","Device, " + current + " was previously discovered.", Logger.INFO);
			
			try {
				//if a device was not rediscovered
				//attempt to reconnect to it directly
				if(!found.containsKey(current)) {
					//get the device
					changed = (Axis)prevDevs.get(current);
					//only do this with bonjour discovered devices
					//that are no longer being picked up through Bonjour
					if(changed.getDiscMeth() == AXIS_DISCOVERED) {
						// Reached only for devices found through Bonjour that this pass's browse
						// did not return.
						Tracer.traceLog("BDcompareDevices","Device, " + current + " was not found via Bonjour.", Logger.INFO);
						//update device by grabbing some info directly from camera
						Tracer.traceLog("BDcompareDevices","Attempting direct access of " + current, Logger.INFO);
						
						GetMethod get = null;
						
						try {
							//well attempt to access the device
							get = SettingsUtilities.getRequest(changed.getStringIp(), changed.getStringIp() + ":" + changed.getPort() + "/axis-cgi/admin/param.cgi?action=list&group=Network.Bonjour.FriendlyName");
						} catch(NullPointerException e) {
							Tracer.traceLog("BDcompareDevices","NullPointerException occured.",Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						} catch(Exception e) {
							Tracer.traceLog("BDcompareDevices","Exception occured.",Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}
						if(get != null) {
							// A 200 reply refreshes the camera through updateAxisCamera. Any other
							// status is only logged, and the device keeps its old status.
							if(get.getStatusCode() == 200) {
								this.updateAxisCamera(changed);
							} else {
								Tracer.traceLog("BDcompareDevices","Response Status Code: " + get.getStatusCode(), Logger.INFO);
							}
						} else {
							// No reply: the device is kept but marked down (0) rather than
							// dropped.
							Tracer.traceLog("BDcompareDevices","Unable to connect to camera at " + changed.getStringIp(), Logger.INFO);
							//mark the device as down
							changed.setStatus(0);
							fndNew.put(current, changed);
							
							if(AxisDevices.findDevice(changed.getMacAddress())) {
								Tracer.traceLog("BDcompareDevices","updated camera info",Logger.INFO);
								AxisDevices.updateStatus(changed.getMacAddress(), 0);
							} else {
								Tracer.traceLog("BDcompareDevices","over-wrote camera info",Logger.INFO);
								AxisDevices.add(changed);
							}
						}
						//clean up
						if(get != null)
							get.releaseConnection();
					}
					//update the devices in the found set
					found.put(changed.getMacAddress(), changed);
				}
			} catch(NullPointerException e) {
				Tracer.traceLog("BDcompareDevices","null pointer exception occurred by found",Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}//end while loop
	}
	
	//remove devices
	public boolean removeDevice(String mac) {
		// Removes the MAC from the three local maps, GetData and DBLogger unconditionally. It
		// returns true only if at least one local map held the MAC and AxisDevices also removed
		// it. Keys are matched exactly, so the case of the MAC matters.
		Tracer.traceLog("BD-removeDevice","Request received to remove device with MAC address of " + mac, Logger.INFO);
		try {
			Axis prevDev = (Axis)prevDevs.remove(mac);
			Axis foundDev = (Axis)found.remove(mac);
			Axis manualDev = (Axis)manualDevs.remove(mac);
			boolean gdrem = GetData.removeDevice(mac);
			DBLogger.removeDevice(mac);
			Tracer.traceLog("BD-removeDevice","Removed from getdata: " + gdrem, Logger.INFO);
			Tracer.traceLog("BD-removeDevice","There are now " + AxisDevices.getDevices().size() + " axis devices", Logger.INFO);
			//only need to make sure that one of these has an entry for 
			//the mac address
			if(prevDev != null ||
			   foundDev != null ||
			   manualDev != null) {
				if(AxisDevices.remove(mac)) {
					Tracer.traceLog("BD-removeDevice","successfully removed from bonjour", Logger.INFO);
					return true;
				}
			}
			//just return that nothing happened and device was not removed
			Tracer.traceLog("BD-removeDevice","Failed to remove device with MAC address of " + mac, Logger.INFO);
			return false;
		} catch(NullPointerException e) {
			Tracer.traceLog("BD-removeDevice","NullPointerException occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Tracer.traceLog("BD-removeDevice","Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		return false;
	}
	
	//refresh
	public void refresh() {
		refresh = true;
	}
	
	//method to update any newly discovered cameras
	public void updateAxisCamera(Device dev) {
		// Acts only when credentials are stored for the IP. If the camera reports a different MAC,
		// the entries under the old MAC are removed everywhere. A null result from getInformation
		// throws inside the try, and nothing changes.
		try {
			//get mac address
			String mac = null;
			
			if(AxisFeatures.checkCredentials(dev.getStringIp())) {
				Tracer.traceLog("updateAxisCamera","Credentials were found for " + dev.getName() + " at " + dev.getIp(), Logger.INFO);
				// The old MAC is kept so it can be compared with, and removed after, the lookup.
				mac = dev.getMacAddress();
				//attempt to update device information
				Device newDev = AxisFeatures.getInformation(dev);
				Tracer.traceLog("updateAxisCamera","Updated information: name is " + newDev.getName() + " with mac " + newDev.getMacAddress(), Logger.INFO);
				Tracer.traceLog("updateAxisCamera","Trying to set dev = " + dev.getName() + " with mac " + dev.getMacAddress(), Logger.INFO);
				
				//well update the found record in the devices set
				if(AxisDevices.findDevice(newDev.getMacAddress())) {
					Tracer.traceLog("updateAxisCamera","updated camera info",Logger.INFO);
					AxisDevices.updateDevice(newDev);
				} else {
					Tracer.traceLog("updateAxisCamera","over-wrote camera info",Logger.INFO);
					AxisDevices.add(newDev);
				}
				
				//compare mac to new lookup method
				Tracer.traceLog("updateAxisCamera","Comparing mac addresses: old = " + mac.toUpperCase() + " new = " + newDev.getMacAddress().toUpperCase(), Logger.INFO);
				// Case-insensitive, so a difference only in letter case counts as the same device.
				if(mac.compareToIgnoreCase(newDev.getMacAddress()) == 0) {
					Tracer.traceLog("updateAxisCamera","mac addresses matched, so already authenticated on device with mac: " + mac, Logger.INFO);
				} else {
					Tracer.traceLog("updateAxisCamera","Attempting to remove device with mac :" + mac,Logger.INFO);
					
					MainDiscovery.removeDevice(mac);
					removeDevice(mac);
				}
			} else
				Tracer.traceLog("updateAxisCamera","Credentials were not found.",Logger.INFO);
		} catch(UnsatisfiedLinkError e) {
			Tracer.traceLog("updateAxisCamera","Missing jdns_sd in java.library.path For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(NoClassDefFoundError e) {
			Tracer.traceLog("updateAxisCamera","No Class Definition Found For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(NullPointerException e) {
			Tracer.traceLog("updateAxisCamera","NullPointerException occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Tracer.traceLog("updateAxisCamera","Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * Builds one Axis per Bonjour entry, marked up and discovered by Bonjour. With stored
	 * credentials it is replaced by the camera's own information, retrying once on null.
	 */
	private void addFoundCameras(Enumeration e) {
		Device dev;
		//For the check at the end of the method
		String fmac;
		
		Tracer.traceLog("addFoundCameras","Checking found axis devices", Logger.INFO);
		
		try {
			if(e.hasMoreElements()) {
				BonjourDevice bdev;
				
				//check for credentials
				boolean loginSuccess;
				
				while(e.hasMoreElements()) {
					bdev = (BonjourDevice)e.nextElement();
					Tracer.traceLog("addFoundCameras","Axis device found: " + bdev.getHostName() + " MAC: " + bdev.getMacAddress() + " IP: " + bdev.getIPAddress() + " Type: " + bdev.getType()  + " Web Port: " + bdev.getPort(), Logger.INFO);
					
					//create new device
					dev = new Axis(bdev.getHostName(),bdev.getMacAddress(),bdev.getIPAddress(),bdev.getPort(),Device.AXIS,"NA");
					//indicate that it was discovered using Bonjour
					dev.setDiscMeth(AXIS_DISCOVERED);
					//set its status to up
					dev.setStatus(1);
					//if not added, then failed to report correctly so don't add
					loginSuccess = false;
					try {
						//check if device is blacklisted
						if(!MainDiscovery.isBlackListed(dev.getStringIp())) {
							//if credentials were found
							if(AxisFeatures.checkCredentials(dev.getStringIp())) {
								Tracer.traceLog("addFoundCameras","Credentials were found!", Logger.INFO);
								Device newDev = AxisFeatures.getInformation(dev);
								if(newDev != null) {
									dev = newDev;
									loginSuccess = true;
									Tracer.traceLog("addFoundCameras","Found mac: " + dev.getMacAddress(), Logger.INFO);
								} else {
									Tracer.traceLog("addFoundCameras","Failed getting device information from " + dev.getMacAddress() + ", trying again.", Logger.INFO);
									// Single retry. A second null leaves the Bonjour-built record
									// in place.
									newDev = AxisFeatures.getInformation(dev);
									if(newDev != null) {
										dev = newDev;
										loginSuccess = true;
										Tracer.traceLog("addFoundCameras","Found mac: " + dev.getMacAddress(), Logger.INFO);
									}
								}
							} else
								Tracer.traceLog("addFoundCameras","Unable to find credentials for mac: " + dev.getMacAddress(), Logger.INFO);
						} else {
							// Blacklisted cameras are also removed from AxisDevices.
							Tracer.traceLog("addFoundCameras","Device black listed!!!!: " + dev.getName() + " at IP " + dev.getStringIp(),Logger.INFO);
							AxisDevices.remove(dev.getMacAddress());
						}
					} catch(NullPointerException ex) {
						Tracer.traceLog("addFoundCameras","NullPointerException occured.",Logger.INFO);
						Logger.writeJava(ex.getStackTrace(), ex.getMessage());
					} catch(Exception ex) {
						Tracer.traceLog("addFoundCameras","Exception occured.",Logger.INFO);
						Logger.writeJava(ex.getStackTrace(), ex.getMessage());
					}
					// fmac is the same MAC upper-cased, so the case-insensitive compare below
					// matches whenever a MAC is present. Every non-blacklisted entry with a MAC is
					// therefore stored, whether or not the login succeeded. A null MAC throws
					// here, outside the per-device try, and the outer catch then ends the rest of
					// the enumeration.
					fmac = dev.getMacAddress().toUpperCase();
					// Checked against dev's IP after getInformation may have replaced dev.
					if(!MainDiscovery.isBlackListed(dev.getStringIp())) {
						//only add to devices if able to login successfully
						//or if not loginSuccess but the macs match
						if(fmac != null && 
						   (loginSuccess ||
						   fmac.compareToIgnoreCase(dev.getMacAddress()) == 0)) {
							Tracer.traceLog("addFoundCameras","Adding device with mac: " + dev.getMacAddress() + " ip: " + dev.getStringIp() + " status: " + dev.getStatus(), Logger.INFO);
							//put device in local list
							setDevice(dev);
						} else {
							Tracer.traceLog("addFoundCameras","Not adding device with mac: " + dev.getMacAddress() + " ip: " + dev.getStringIp() + " login success: " + loginSuccess, Logger.INFO);
						}
					}
				}
			} else
				Tracer.traceLog("addFoundCameras","NO DEVICES FOUND", Logger.INFO);
		} catch(UnsatisfiedLinkError ex) {
			Tracer.traceLog("addFoundCameras","Missing jdns_sd in java.library.path For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		} catch(NoClassDefFoundError ex) {
			Tracer.traceLog("addFoundCameras","No Class Definition Found For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		} catch(Exception ex) {
			Tracer.traceLog("addFoundCameras","Exception occurred",Logger.INFO);
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		}
	}
	
	public static void addDevice(Axis dev) {
		// Manual devices are always keyed by the upper-cased MAC.
		manualDevs.put(dev.getMacAddress().toUpperCase(), dev);
	}
	
	public static void addDevice(Device device) {
		// A Device that is not an Axis throws ClassCastException.
		Axis dev = (Axis)device;
		manualDevs.put(dev.getMacAddress().toUpperCase(), dev);
	}
	
	public static void clearManualDevs() {
		try {
			if(manualDevs != null)
				manualDevs.clear();
		} catch(NullPointerException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * This overload upper-cases the key. It is chosen only when the argument's static type is
	 * Axis.
	 */
	public static void setDevice(Axis dev) {
		found.put(dev.getMacAddress().toUpperCase(), dev);
	}
	
	/**
	 * This overload keys by the MAC exactly as given. Calls whose argument is declared Device,
	 * such as setDevice(dev) in addFoundCameras, land here, so the same camera can sit in found
	 * under two spellings of its MAC.
	 */
	public void setDevice(Device dev) {
		found.put(dev.getMacAddress(), dev);
	}
	public Device getDevice(String mac) {
		return AxisDevices.getDevice(mac);
	}

	/**
	 * @return Returns the disable_bonjour.
	 */
	public static boolean isDisabled() {
		return disable_bonjour;
	}

	/**
	 * @param disabled The disable_bonjour to set.
	 */
	public static void setDisabled(boolean disabled) {
		AXISDiscovery.disable_bonjour = disabled;
	}
	
	//indicates the total number of cameras discovered/connected
	public static int getNumDiscovered() {
		// Counts AxisDevices, not found, so it includes cameras added outside the loop.
		return AxisDevices.getDevices().size();
	}
	
	//method to update state of previously discovered devices
	public SortedMap<String, Device> checkDevices(SortedMap<String, Device> devs) {
		//storage for updated map
		SortedMap<String, Device> updated = Collections.synchronizedSortedMap(new TreeMap());
		// Starts as a full copy, so any device the loop leaves alone is still returned.
		updated.putAll(devs);
		String current;
		Device dev;
		Device newDev;
		
		// The loop walks a TreeMap copy of the keys because removeDevice and addDevice may change
		// devs while it runs, which is usually manualDevs. A new MAC added here is not visited in
		// this call; it is checked on the next pass.
		Set<String> keys = new TreeMap<String, Device>(devs).keySet();
		Iterator<String> all = keys.iterator();
		
		while(all.hasNext()) {
			current = all.next();
			dev = devs.get(current);
			
			//update device information
			Tracer.traceLog("checkDevices","Attempting direct access of " + current + " at " + dev.getStringIp(), Logger.INFO);
			
			GetMethod get = null;
			
			try {
				//well attempt to access the device
				get = SettingsUtilities.getRequest(dev.getStringIp(), dev.getStringIp() + ":" + dev.getPort() + "/axis-cgi/admin/param.cgi?action=list&group=Network.Bonjour.FriendlyName");
			} catch(NullPointerException e) {
				Tracer.traceLog("checkDevices","NullPointerException occured.",Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch(Exception e) {
				Tracer.traceLog("checkDevices","Exception occured.",Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			//if first try was a failure, try again
			if(get == null) {
				Tracer.traceLog("checkDevices","First access of " + current + " at " + dev.getStringIp() + " failed, trying again.", Logger.INFO);
				
				try {
					//well attempt to access the device
					get = SettingsUtilities.getRequest(dev.getStringIp(), dev.getStringIp() + ":" + dev.getPort() + "/axis-cgi/admin/param.cgi?action=list&group=Network.Bonjour.FriendlyName");
				} catch(NullPointerException e) {
					Tracer.traceLog("checkDevices","NullPointerException occured.",Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				} catch(Exception e) {
					Tracer.traceLog("checkDevices","Exception occured.",Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			if(get != null) {
				// Only a 200 reply leads to reading the camera's information.
				if(get.getStatusCode() == 200) {
					//update the information
					newDev = AxisFeatures.getInformation(dev);
					if(newDev != null) {
						//compare mac to new lookup method
						Tracer.traceLog("checkDevices","Comparing mac addresses: old = " + dev.getMacAddress().toUpperCase() + " new = " + newDev.getMacAddress().toUpperCase(), Logger.INFO);
						if(dev.getMacAddress().toUpperCase().compareTo(newDev.getMacAddress().toUpperCase()) == 0) {
							Tracer.traceLog("checkDevices","mac addresses matched, so already authenticated on device with mac: " + dev.getMacAddress(), Logger.INFO);
						} else {
							Tracer.traceLog("checkDevices","Attempting to remove old device with mac :" + dev.getMacAddress(),Logger.INFO);
							// The camera now reports a different MAC. The old key is dropped from
							// MainDiscovery, from the returned map and from every local list, and
							// newDev then takes its place.
							MainDiscovery.removeDevice(dev.getMacAddress());
							updated.remove(dev.getMacAddress());
							removeDevice(dev.getMacAddress());
						}
						//update its status
						newDev.setStatus(1);
						//replace device in updated
						updated.put(newDev.getMacAddress(), newDev);
						Tracer.traceLog("checkDevices","Successfully updated " + newDev.getName() + " with mac " + newDev.getMacAddress() + " at " + newDev.getStringIp(), Logger.INFO);
					
						//update device in found
						if(AxisDevices.findDevice(newDev.getMacAddress())) {
							Tracer.traceLog("checkDevices","updated camera info",Logger.INFO);
							AxisDevices.updateDevice(newDev);
						} else {
							Tracer.traceLog("checkDevices","over-wrote camera info",Logger.INFO);
							AxisDevices.add(newDev);
						}
						addDevice(newDev);
					} else {
						Tracer.traceLog("checkDevices","Pulling data from " + current + " at " + dev.getStringIp() + " failed, trying again.", Logger.INFO);
						newDev = AxisFeatures.getInformation(dev);
						if(newDev != null) {
							//compare mac to new lookup method
							Tracer.traceLog("checkDevices","Second attempt to compare mac addresses: old = " + dev.getMacAddress().toUpperCase() + " new = " + newDev.getMacAddress().toUpperCase(), Logger.INFO);
							if(dev.getMacAddress().toUpperCase().compareTo(newDev.getMacAddress().toUpperCase()) == 0) {
								Tracer.traceLog("checkDevices","mac addresses matched, so already authenticated on device with mac: " + dev.getMacAddress(), Logger.INFO);
							} else {
								Tracer.traceLog("checkDevices","Attempting to remove old device with mac :" + dev.getMacAddress(),Logger.INFO);
								MainDiscovery.removeDevice(dev.getMacAddress());
								updated.remove(dev.getMacAddress());
								removeDevice(dev.getMacAddress());
							}
							//update its status
							newDev.setStatus(1);
							//add newDev to updated
							updated.put(newDev.getMacAddress(), newDev);
							//update discovered cameras
							addDevice(newDev);
							Tracer.traceLog("checkDevices","Successfully updated " + newDev.getName() + " with mac " + current + " at " + newDev.getStringIp(), Logger.INFO);
						} else {
							// When getInformation fails twice, the old record is kept and assumed
							// up.
							Tracer.traceLog("checkDevices","Failed update of " + current + " at " + dev.getStringIp(), Logger.INFO);
							//assume device is up
							dev.setStatus(1);
							updated.put(dev.getMacAddress(), dev);
						}
						//update camera status
						if(AxisDevices.findDevice(dev.getMacAddress())) {
							Tracer.traceLog("checkDevices","Updated camera status",Logger.INFO);
							AxisDevices.updateDevice(dev);
						} else {
							Tracer.traceLog("checkDevices","over-wrote camera info",Logger.INFO);
							AxisDevices.add(dev);
						}
					}
				} else {
					// A reply with any status other than 200 still proves the camera answered, so
					// it is marked up (1) even though the login failed.
					Tracer.traceLog("checkDevices","Failed log in to camera. Response Status Code: " + get.getStatusCode(), Logger.INFO);
					//update its status
					dev.setStatus(1);
					//set updated in the SortedSet
					updated.put(dev.getMacAddress(), dev);
					//update camera status
					if(AxisDevices.findDevice(dev.getMacAddress())) {
						Tracer.traceLog("checkDevices","Updated camera status",Logger.INFO);
						AxisDevices.updateDevice(dev);
					} else {
						Tracer.traceLog("checkDevices","over-wrote camera info",Logger.INFO);
						AxisDevices.add(dev);
					}
				}
			} else {
				// No reply on either attempt marks the device down (0). It is put back into
				// manualDevs under its upper-cased MAC so it is retried next pass.
				Tracer.traceLog("checkDevices","Unable to connect to camera at " + dev.getStringIp(), Logger.INFO);
				//update its status
				dev.setStatus(0);
				//set updated in the SortedSet
				updated.put(current, dev);
				//add back to local set
				addDevice(dev);
				//update camera status
				if(AxisDevices.findDevice(dev.getMacAddress())) {
					Tracer.traceLog("checkDevices","Updated camera status",Logger.INFO);
					AxisDevices.updateStatus(dev.getMacAddress(), 0);
				} else {
					Tracer.traceLog("checkDevices","over-wrote camera info",Logger.INFO);
					AxisDevices.add(dev);
				}
			}
			//clean up
			if(get != null)
				get.releaseConnection();
		}
		
		return updated;	
	}
	
	/**
	 * Only "mot_update" is handled, and it resets the motion status to 0.
	 */
	public void performDeviceRequest(String request, String mac) {
		//check which request and perform appropriate action
		Axis dev = AxisDevices.getDevice(mac);
		if(dev != null) {
			if(request != null) {
				if(request.compareToIgnoreCase("mot_update") == 0) {
					
					AxisDevices.updateMotionDetectionStatus(mac, 0);
				}
			}
		}
	}
	
	//performs a requested action
	public void performDeviceRequest(String ip, Socket sock) {
		//Get Device Object
		Tracer.traceLog("performDeviceRequest","This socket was from device with ip of: " + ip, Logger.INFO);
		// Exact IP string match. If two devices share an IP, the last one in key order wins.
		Device dev = findByIP(ip);
		if(dev != null) {
			//check dev active status and determine if an image is taken
			int schedule_id = 0;
			boolean passSchedule = true;
			// A schedule id of 0 or less means no schedule, so the capture always goes ahead.
			schedule_id = AxisDevices.getScheduleID(dev.getMacAddress());
			//only check alert schedule if the device has one
			if(schedule_id > 0) {
				//check schedule
				passSchedule = this.checkSchedule(schedule_id);
			}
			if(passSchedule) {
				Tracer.traceLog("performDeviceRequest","This socket was from device with mac of: " + dev.getMacAddress(), Logger.INFO);
				
				//need to attempt to grab the image now...
				try {
					Tracer.traceLog("performDeviceRequest","The device associated with mac: " + dev.getMacAddress() + " is " + dev.getName() + " and has IP of " + dev.getStringIp(),Logger.INFO);
					// The image is fetched before the socket message is read.
					File imageFile = pullImage((Axis)dev);
					InputStream is = sock.getInputStream();
					Tracer.traceLog("performDeviceRequest","opened stream", Logger.INFO);
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String theLine;
					String msg = null;
					// readLine blocks until the camera closes the connection.
					while((theLine = br.readLine()) != null) {
						// Lines are joined with no separator, e.g. "Motion" and "Detected" become
						// "MotionDetected".
						if(msg == null)
							msg = theLine;
						else
							msg = msg.concat(theLine);
					}
					
					Tracer.traceLog("performDeviceRequest","Message received: " + msg, Logger.INFO);
					
					//update status
					AxisDevices.updateMotionDetectionStatus(dev.getMacAddress(), 1);
					
					//add the image file
					if(imageFile != null)
						AxisDevices.updateImageFile(dev.getMacAddress(), imageFile);
					//add message
					if(msg != null)
						AxisDevices.updateMessage(dev.getMacAddress(), msg);
					
					//clean up
					br.close();
					isr.close();
					is.close();
				} catch(Exception e) {
					Tracer.traceLog("performDeviceRequest","Exception occurred with pulling image",Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			} else
				Tracer.traceLog("performDeviceRequest","Schedule for Axis camera at ip, " + ip + ", with mac," + dev.getMacAddress() + ", determined not time to capture image/motion.", Logger.INFO);
		} else
			Tracer.traceLog("performDeviceRequest","The socket from ip: " + ip + " was not found in our list of axis cameras.", Logger.INFO);
	}
	
	//discovery specific functions
	public void performDiscoveryRequest(String request, String[] param) {
		//perform discovery specific function
		if(request != null) {
			// Requests are matched case-insensitively. "check_images" takes the MAC in param[0].
			if(request.compareToIgnoreCase("clear_devs") == 0)
				clearManualDevs();
			else if(request.compareToIgnoreCase("check_images") == 0) {
				if(param != null) {
					//get the device information
					Axis device = (Axis)getDevice(param[0]);
					if(device != null) {
						AxisDevices.checkNumberImages(device);
					} else {
						Tracer.traceLog("performDiscoveryRequest","No device found with mac: " + param[0], Logger.INFO);
					}
				}
			}
		}
	}
	
	//performs a http requested action
	public HttpServletRequest performDiscoveryRequest(HttpServletRequest request, HttpServletResponse response) {
		/************************************
		 ******Request Attribute Values*******
		 ************************************
		 web_request - indicates a web request
		 update_settings - indicates a request to update settings
		 ************************************
		 ***********************************/
		
		//params list
		Object e;
		String param;
		//get the request type
		Enumeration enums = request.getAttributeNames();
		// Dispatches on attribute names whose value is "true" in any case. An exception in one
		// handler is swallowed, and the loop moves on to the next attribute.
		while(enums.hasMoreElements()) {
			e = enums.nextElement();
			if(e != null) {
				Tracer.traceLog("performDiscoveryRequest","Request attribute named: " + e.toString(), Logger.INFO);
				try {
					param = (String)request.getAttribute(e.toString());
					Tracer.traceLog("performDiscoveryRequest","param value: " + param, Logger.INFO);
					//if this request is being made through the web
					if(e.toString().compareToIgnoreCase("web_request") == 0) {
						if(param != null) {
							if(param.compareToIgnoreCase("true") == 0)
								performWebRequest(request, response);
						}
					} else if(e.toString().compareToIgnoreCase("update_settings") == 0) {
						//before anything, check if this request is from a form
						if(param != null) {
							if(param.compareToIgnoreCase("true") == 0)
								performSettingsRequest(request);
						}
					}
				} catch(NumberFormatException ex) {
					
				} catch(Exception ex) {
					
				}
			}
		}
		return request;
	}
	
	//returns data for a get request
	public String getDiscoveryRequest(HttpServletRequest request) {		
		/****************************************
		 *******request attributes***************
		 *****conflict = list cameras using the schedule with the id in attribute sid
		 *****dev_setting = settings for the device with the mac in attribute mac
		 *****(if empty, all devices supporting motion detection)
		 *****mot_config = configure motion detection on a camera
		 ****************************************
		 */
		String data = null;
		//check which get request
		Enumeration enums = request.getAttributeNames();
		// Each matching attribute overwrites data, so the last one handled wins.
		while(enums.hasMoreElements()) {
			Object e = enums.nextElement();
			if(e != null) {
				Tracer.traceLog("getDiscoveryRequest","Request attribute named: " + e.toString(), Logger.INFO);
				try {
					String param = (String)request.getAttribute(e.toString());
					Tracer.traceLog("getDiscoveryRequest","param value: " + param, Logger.INFO);
					if(e != null) {
						//if this is a schedule conflict request
						if(e.toString().compareToIgnoreCase("conflict") == 0) {
							//get list of devices this schedule effects
							Map<String, Axis> devices = AxisDevices.getDevices();
							//get schedule id
							int sid = Integer.parseInt((String)request.getAttribute("sid"));
							// Names are joined with "~", e.g. "Axis Camera 'A'~Axis Camera 'B'". A
							// missing or non-numeric sid throws, the exception is swallowed and
							// data is left unchanged.
							for(Axis axis : devices.values()) {
								if(axis.getScheduleID() == sid) {
									if(data != null)
										data += "~Axis Camera '" + axis.getName() + "'";
									else {
										data = "Axis Camera '" + axis.getName() + "'";
									}
								}
							}
						}
						//this is a request for device settings
						else if(e != null) {
							if(e.toString().compareToIgnoreCase("dev_setting") == 0) {
								data = getDeviceSettings((String)request.getAttribute("mac"));
							} else if(e.toString().compareToIgnoreCase("mot_config") == 0) {
								data = performMotRequest(request);
							}
						}
					}
				} catch(NumberFormatException ex) {
					//may not be here!
				} catch(Exception ex) {
					//may not be here!
				}
			}
		} //end while
		
		return data;
	}
	
	public String getDiscoveryRequest(String request, String[] params) {		
		/**************************************
		 **************Manual Add****************
		 *****************request************************
		 ****tcp_add = add camera manually
		 ************parameters******************
		 ****params[0] = camera ip
		 ************************************
		 */
		String data = null;
		//check which get request
		if(request != null) {
			// "tcp_add" expects the camera IP in params[0].
			if(request.compareToIgnoreCase("tcp_add") == 0) {
				data = manualAdd(params[0]);
			}
		}
		//return the data if there is any
		return data;
	}
	
	/**
	 * Probes only port 80 and returns the strings "true" or "false".
	 */
	public String manualAdd(String ip) {
		String ret = "false";
		try {
			Device adev = AxisFeatures.addCamera(ip, 80);
			
			if(adev != null) {
				Tracer.traceLog("manualAdd","Successfully found Axis camera!", Logger.INFO);
				Tracer.traceLog("manualAdd","discovery method: " + adev.getDiscMeth(), Logger.INFO);
				//add to discovered devices list via MainDiscovery
				String[] params = new String[5];
				//device name
				params[0] = adev.getName();
				//add mac address
				params[1] = adev.getMacAddress();
				//add ip
				params[2] = adev.getStringIp();
				//add type
				params[3] = String.valueOf(adev.getType());
				//discovery method
				params[4] = String.valueOf(adev.getDiscMeth());
				
				// MainDiscovery is told about the camera before the blacklist check. Only the
				// local lists depend on that check.
				MainDiscovery.performDiscoveryRequest("manual_add", params, "PELMETRADiscovery");
				//make sure it wasn't black listed before it was added via the discovery pass
				if(!MainDiscovery.isBlackListed(adev.getStringIp())) {
					//add to AxisDevices
					AxisDevices.add((Axis)adev);
					//add to manually added devices
					addDevice((Axis)adev);
					ret = "true";
				} else
					Tracer.traceLog("manualAdd","Device at " + adev.getStringIp() + " not added because it was blacklisted.", Logger.INFO);
			} else
				Tracer.traceLog("manualAdd","Nothing found!", Logger.INFO);
		} catch(NoClassDefFoundError e) {
			//error no class found
			Tracer.traceLog("manualAdd","No Class Definition Found For Bonjour. (Bonjour is not installed on system).",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Tracer.traceLog("manualAdd","Exception occurred!", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.toString());
		}
		
		return ret;
	}
	
	/**
	 * A null, empty or literal "null" MAC (any case) returns every motion-capable camera. An
	 * unknown MAC returns "".
	 */
	public String getDeviceSettings(String mac){
		String data = "";
		
		//get a specific device then
		if(mac != null &&
		   mac.compareToIgnoreCase("") != 0 &&
		   mac.compareToIgnoreCase("null") != 0) {
			//get dev
			Axis dev = (Axis)getDevice(mac);
			if(dev != null) {
				data = "<axis number=\"1\">";
				data += "<camera name=\"" + dev.getName() + "\" ip=\"" + dev.getStringIp() + "\" mac=\"" + dev.getMacAddress();
				data += "\" motion_event=\"" + dev.getMotionConfigured();
				data += "\" schedule_id=\"" + dev.getScheduleID();
				data += "\" image_limit=\"" + dev.getImageLimit() +"\" />";
				data += "</axis>";
			} else
				Tracer.traceLog("BD-getDeviceSettings","Unable to find device with mac: " + mac);
		} else {
			//get all supported AXIS devices
			SortedMap<String, Device> devices = getDiscovered();
			if(!devices.isEmpty()) {
				// The count comes from countMotionSupported, not from the loop below.
				data = "<axis number=\"" + AxisDevices.countMotionSupported() + "\">";
				Set<String> keys = devices.keySet();
				Iterator<String> all = keys.iterator();
				while(all.hasNext()) {
					String key = all.next();
					Axis dev = (Axis)devices.get(key);
					//check if device supports motion detection
					if(dev.isMotionSupported()) {
						data += "<camera name=\"" + dev.getName() + "\" ip=\"" + dev.getStringIp() + "\" mac=\"" + dev.getMacAddress();
						data += "\" motion_event=\"" + dev.getMotionConfigured();
						data += "\" schedule_id=\"" + dev.getScheduleID();
						data += "\" image_limit=\"" + dev.getImageLimit() +"\" />";
					} else
						Tracer.traceLog("axisSettings","Skipping camera " + dev.getName() + ", as it doesn't support motion detection.");
				}
				data += "</axis>";
			} else
				data = "<axis number=\"0\" />";
		}
		
		return data;
	}
	
	public void performSettingsRequest(String param, String value) {
		//check type of setting
		if(param != null) {
			//bonjour enable setting
			if(param.compareToIgnoreCase("bonjour_enable") == 0) {
				// Note the inversion: a value of "true" disables Bonjour, and any other value,
				// including null, enables it.
				if(value != null && value.compareToIgnoreCase("true") == 0)
					this.setDisabled(true);
				else
					this.setDisabled(false);
			//interval setting is changing
			} else if(param.compareToIgnoreCase("interval") == 0) {
				// A null or non-numeric value throws NumberFormatException to the caller.
				this.setInterval(Integer.parseInt(value));
			}
		}
	}
	
	public void performSettingsRequest(HttpServletRequest request) {
		try {
			//get parameters
			String schedule = request.getParameter("schedule_id");
			String ilimit = request.getParameter("image_limit");
			int sched = 0;
			// An unparsable image_limit keeps this default, e.g. "abc" gives 50.
			int limit = AXISDiscovery.IMAGE_LIMIT;
			
			boolean changed = false;
			
			Tracer.traceLog("performSettingsRequest","schedule = " + schedule, Logger.INFO);
			Tracer.traceLog("performSettingsRequest","ilimit = " + ilimit, Logger.INFO);
			//get mac address from parameter
			String mac = request.getParameter("mac");
			Tracer.traceLog("performSettingsRequest","mac = " + mac, Logger.INFO);
			
			//get device
			Axis dev = (Axis)getDevice(mac);
			
			//change settings if received
			if(dev != null) {
				//change schedule_id
				if(schedule != null) {
					//try converting to a number
					try {
						sched = Integer.parseInt(schedule);
					} catch(NumberFormatException e) {
						
					} catch(Exception e) {
						
					}
					// An unparsable schedule_id leaves sched at 0, which clears the schedule.
					dev.setScheduleID(sched);
					changed = true;
				} else {
						// An absent schedule_id also clears the schedule, so changed is true
						// whenever the device exists.
						dev.setScheduleID(0);
						changed = true;
				}
				
				if(ilimit != null) {
					//try converting to a number
					try {
						limit = Integer.parseInt(ilimit);
					} catch(NumberFormatException e) {
						
					} catch(Exception e) {
						
					}
					// Zero or negative limits become 1, e.g. "-5" gives 1.
					if(limit <= 0)
						limit = 1;
					dev.setImageLimit(limit);
					changed = true;
				}
				
				//if something was changed, update device, otherwise don't bother
				if(changed) {
					// Order matters: the device is stored, its images are pruned to the new limit,
					// the cameras are saved, and then the settings are reloaded.
					AxisDevices.updateDevice(dev);
					AxisDevices.checkNumberImages(dev);
					AxisDevices.saveCameras();
					DMReader.loadAxisSettings();
				}
			}
		} catch(Exception e) {
			//nothing to do
		}
	}
	
	/**
	 * Two modes. A "manualAdd" attribute means the add-camera form; otherwise the request is
	 * passed through to a camera URL, with an optional login.
	 */
	public void performWebRequest(HttpServletRequest request, HttpServletResponse response) {
		Tracer.traceLog("AxisCamera","axis camera request received.", Logger.INFO);
		
		//first off, check if this is an manual add request
		String adding = (String)request.getAttribute("manualAdd");
		
		try {
			//check if this is a manual add request
			if(adding != null) {
				Tracer.traceLog("AxisCamera","manual add request received.", Logger.INFO);
				//need to check for specific parameters for adding
				String ip = request.getParameter("ip");
				String user = request.getParameter("user");
				String pass = request.getParameter("pass");
				String port = request.getParameter("port");
				
				//if there is an ip
				if(ip != null) {
					Tracer.traceLog("AxisCamera","Requested IP: " + ip, Logger.INFO);
					
					//well attempt to access the device
					Axis dev = new Axis(InetAddress.getByAddress(Format.formatIP(ip)));
					//get number already found/configured
					int num = this.getNumDiscovered();
					int test;
					String value;
					// Default port. Kept when the port parameter is absent or unparsable.
					int p = 80;
					
					//should set a default name
					dev.setName("AxisCamera-" + num);
					//indicate type
					dev.setType(Device.AXIS);
					//indicate discovery method
					dev.setDiscMeth(AXIS_HTTP_DISCOVERED);
					//assume working
					dev.setStatus(1);
					//determine the port and overwrite the default (80)
					if(port != null) { 
						//parse
						try {
							//try converting to a number
							p = Integer.parseInt(port);
						} catch(NumberFormatException e) {
							Tracer.traceLog("AxisCamera","Error parsing value for port, using default port(80).", Logger.INFO);
						}
					}
					// Zero or negative ports fall back to 80.
					if(p > 0)
						dev.setPort(p);
					else 
						dev.setPort(80);
					//check the camera
					test = AxisFeatures.checkCamera(dev, user, pass);
					// The branches below treat 0 as accepted credentials, 1 as a refused login,
					// and anything else as an unreachable camera.
					if(test == 0) {
						//credentials were good
						
						//store our creds
						AxisFeatures.storeCredentials(ip, user, pass);
						
						Device newDev = AxisFeatures.getInformation(dev);
						if(newDev != null) {
							Tracer.traceLog("AxisCamera","Returned device info: mac - " + newDev.getMacAddress(), Logger.INFO);
							// A MAC of "NA" is handled as a failed login and gets a placeholder
							// MAC.
							if(newDev.getMacAddress().compareTo("NA") != 0) {
								//add the device name and info to the discovery
								MainDiscovery.setDevice(newDev);
								MainDiscovery.setDevice(newDev);
								//add to list of AXIS devices
								addDevice(newDev);
								request.setAttribute("code", "000");
								request.setAttribute("desc", "Request Received To Manual Add Camera.");
							} else {
								Tracer.traceLog("AxisCamera","Unable to log in to device at " + dev.getIp(), Logger.INFO);
								//create a place holder value from the device count
								DecimalFormat temp = new DecimalFormat("000000");
								// Placeholder MAC built from the device count: num 7 formats to
								// "000007", then "00-00-07", giving "00-40-8C-00-00-07". Counts
								// above 999999 give seven digits, and the substrings keep only the
								// first six.
								value = temp.format(num);
								value = value.substring(0, 2) + "-" + value.substring(2, 4) + "-" + value.substring(4,6);
								
								//set a place holder mac address
								dev.setMacAddress("00-40-8C-" + value);
								//add the device name and info to the discovery
								MainDiscovery.setDevice(dev);
								//add to list of AXIS devices
								this.setDevice(newDev);
								
								request.setAttribute("code", "401");
								request.setAttribute("desc", "Unable To Log Into Camera With Credentials Given");
							}
							//restart discovery to allow the new device to be added
							MainServer.restartDiscovery();
						} else {
							Tracer.traceLog("AxisCamera","Was unable to connect to device at " + dev.getIp(), Logger.INFO);
							request.setAttribute("code", "400");
							request.setAttribute("desc", "Unable To Locate Camera Using Settings Provided");
						}
					} else if(test == 1) {
						Tracer.traceLog("AxisCamera","Unable to log in to device at " + dev.getIp(), Logger.INFO);
						
						//create a place holder value from the device count
						DecimalFormat temp = new DecimalFormat("000000");
						// Same placeholder rule as the failed-login branch above, e.g. num 12
						// gives "00-40-8C-00-00-12".
						value = temp.format(num);
						value = value.substring(0, 2) + "-" + value.substring(2, 4) + "-" + value.substring(4,6);
						
						//set a place holder mac address
						dev.setMacAddress("00-40-8C-" + value);
						//add the device name and info to the discovery
						MainDiscovery.setDevice(dev);
						//add to list of AXIS devices
						this.setDevice(dev);
						
						request.setAttribute("code", "401");
						request.setAttribute("desc", "Unable To Log Into Camera With Credentials Given");
						
						//restart discovery to allow the new device to be added
						MainServer.restartDiscovery();
					} else {
						Tracer.traceLog("AxisCamera","Was unable to connect to device at " + dev.getIp(), Logger.INFO);
						request.setAttribute("code", "400");
						request.setAttribute("desc", "Unable To Locate Camera Using Settings Provided");
					}
				} else {
					Tracer.traceLog("AxisCamera","IP address was not provided!", Logger.INFO);
					request.setAttribute("code", "400");
					request.setAttribute("desc", "Unable To Locate Camera Using Settings Provided");
				}
				// Every outcome of a manual add forwards to master.jsp. The result is in "code":
				// "000" added, "401" login refused, "400" camera not located.
				request.setAttribute("index", Integer.valueOf(1));
				request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
			} else {
				//current url
				String ip = null;
				int port = 80;
				
				String url = null;
				
				//get user and password parameters
				String user = request.getParameter("user");
				String pass = request.getParameter("pass");
				//check whether the current session is already established
				HttpSession session = request.getSession(true);
				if(session.isNew())
					Tracer.traceLog("AxisCamera","This session is new." ,Logger.INFO);
				else
					Tracer.traceLog("AxisCamera","This session is not new.", Logger.INFO);
				
				boolean loggingIn = false;
				// Two-step flow. A request without user and pass stores the target url in the
				// session. The later login post carries user, pass and ip, and reuses that stored
				// url.
				try {
					//without credentials, store the requested url in the session
					if(user == null &&
					   pass == null) {
						// A missing "url" attribute throws on toString. The catch sets url to
						// null, which leads to the 400 page.
						url = request.getAttribute("url").toString();
						if(url != null) {
							session.setAttribute("url", url);
							Tracer.traceLog("AxisCamera","Going to store url in session: " + session.getAttribute("url"), Logger.INFO);
						} else
							Tracer.traceLog("AxisCamera","There wasn't a url stored!", Logger.INFO);
					} else {
						Tracer.traceLog("AxisCamera","Credentials received for log in.", Logger.INFO);
						Tracer.traceLog("AxisCamera","Stored session url was: " + session.getAttribute("url"), Logger.INFO);
						//if a url was stored in the session
						//then we can get the ip from it
						if(session.getAttribute("url") != null)
							url = session.getAttribute("url").toString();
						// When logging in, ip comes from the form and the port from the stored
						// device, or stays 80 if no device matches the ip.
						ip = request.getParameter("ip");
						Tracer.traceLog("AxisCamera","checking for mac at IP: " + ip, Logger.INFO);
						String devMac = AxisDevices.findMac(ip);
						if(devMac != null) {
							//get the device
							Axis dev = AxisDevices.getDevice(devMac);
							//get the port to work with
							port = dev.getPort();
						} else {
							Tracer.traceLog("AxisCamera","unable to grab mac address of camera via ip address", Logger.INFO);
						}
					}
				} catch(NullPointerException e) {
					Tracer.traceLog("AxisCamera","Null pointer exception with request: " + request.getQueryString(), Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
					url = null;
				} catch(Exception e) {
					Tracer.traceLog("AxisCamera","Exception with request: " + request.getQueryString(), Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
					url = null;
				}
				//decode the url
				try {
					if(url != null) {
						url = URLDecoder.decode(url,"UTF-8");
						Tracer.traceLog("AxisCamera","requested URL: " + url ,Logger.INFO);
						//if not logging in, get the ip and port from the url
						if(user == null ||
						   pass == null) {
							ip = url.substring(0, url.indexOf(":"));
							//determine the port from the url
							port = Integer.valueOf(url.substring(url.indexOf(":") + 1,url.indexOf("/")));
							Tracer.traceLog("AxisCamera","Requested IP: " + ip,Logger.INFO);
						}
					}
				} catch(NullPointerException e) {
					Tracer.traceLog("AxisCamera","Null pointer exception with request: " + request.getQueryString(), Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
					ip = null;
				} catch(Exception e) {
					Tracer.traceLog("AxisCamera","Exception with request: " + request.getQueryString(), Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
					ip = null;
				}
				//check if ip was determined
				if(url != null) {
					if(ip != null) {
						boolean xml = false;
						boolean found = false;
						//check credentials
						try {
							//get xml attribute
							try {
								// xml is set only by the exact string "true". A missing attribute
								// leaves it false.
								String check = request.getAttribute("xml").toString();
								if(check.compareTo("true") == 0)
									xml = true;
							} catch(NullPointerException e) {
								
							}
							found = AxisFeatures.checkCredentials(ip);
							Tracer.traceLog("AxisCamera","Credentials found: " + found ,Logger.INFO);
							Tracer.traceLog("AxisCamera","Attempting to access URL: " + url, Logger.INFO);
							if(user != null &&
								pass != null) {
									Tracer.traceLog("AxisCamera","User and password were passed.", Logger.INFO);
								//attempt to access the camera, to test log in
								int test = AxisFeatures.testCamera(ip, port, user, pass);
								// Credentials are stored only when the test login returns 0.
								if(test == 0) {
									//store our creds
									AxisFeatures.storeCredentials(ip, user, pass);
									loggingIn = true;
								}
							} else {
								Tracer.traceLog("AxisCamera","user or pass was not sent.", Logger.INFO);
							}
						} catch(NullPointerException e) {
							Tracer.traceLog("AxisCamera","Null pointer exception with request: " + request.getQueryString(), Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}
						//get mac of camera
						String mac = AxisDevices.findMac(ip);
						Tracer.traceLog("AxisCamera","MAC address found: " + mac ,Logger.INFO);
						//access the url
						SettingsUtilities.accessURL(ip, mac, url, request, response, xml);
						//if the camera was just logging in
						//setup the device
						if(loggingIn) {
							// Runs only after a successful login. The record is refreshed from the
							// camera, and if the camera now reports a different MAC, the entries
							// under the old MAC are removed.
							Device newDev = AxisDevices.getDevice(mac);
							if(newDev != null) {
								newDev = AxisFeatures.getInformation(newDev);
								AxisDevices.updateDevice(newDev);
								MainDiscovery.setDevice(newDev);
								this.setDevice(newDev);
								//attempt to remove the old device from the lists
								//ONLY IF ITS A NEW MAC
								if(newDev.getMacAddress().toUpperCase().compareTo(mac.toUpperCase()) != 0) {
									Tracer.traceLog("AxisCamera","Attempting to remove old device with mac :" + mac,Logger.INFO);
									MainDiscovery.removeDevice(mac);
									AxisDevices.remove(mac);
									//remove device from rediscovery list
									removeDevice(mac);
								}
							}
						}
					} else {
						Tracer.traceLog("AxisCamera","IP address was not found.", Logger.INFO);
						request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
					}
				} else {
					Tracer.traceLog("AxisCamera","URL sent: " + url + " was invalid for ip, " + ip + "!", Logger.INFO);

					request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
				}
			}
		} catch(Exception e) {
			Tracer.traceLog("AxisCamera","Exception with request: " + request.getQueryString(), Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * The schedule is evaluated against the current time.
	 */
	public boolean checkSchedule(int schedule_id) {
		Tracer.traceLog("tcpserver-checkSchedule","checking schedule id: " + schedule_id);
		boolean results = false;
		
		//get schedule from alerting
		Schedule schedule = AlertingThread.getSchedule(schedule_id);
		
		results = schedule.checkSchedule(new Date());
		
		return results; 
	}
	
	public File pullImage(Axis device) {
		//get the url and attempt to access
		String ip = device.getStringIp();
		Tracer.traceLog("pullImage","Accessing " + ip, Logger.INFO);
		//storage for returned file
		File returnFile = null;
		//variable storage to hold the authentication response
		GetMethod get = null;
		int port = device.getPort();
		// Requests camera 1 at 480x360 with compression 25.
		String path = ip + ":" + port + "" +
		"/axis-cgi/jpg/image.cgi" +
				"?" +
				"resolution=480x360" +
				"&" +
				"camera=1" +
				"&" +
				"compression=25" +
				"&" +
				"date=1" +
				"&" +
				"clock=1" +
				"";
		//format date
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy-HHmmss");
		//date string
		String date = null;
		try {
			// Timestamp has one-second resolution, so two captures in the same second share a file
			// name and the second overwrites the first.
			date = sdf.format(new Date());
			get = SettingsUtilities.getRequest(ip, path);
		} catch(NullPointerException e) {
			Tracer.traceLog("pullImage","Null Poniter Exception occured.",Logger.INFO);
			Tracer.traceLog("pullImage","Wasn't able to access a camera at " + ip + "!",Logger.INFO);
		} catch(Exception e) {
			Tracer.traceLog("pullImage","Exception occured.",Logger.INFO);
			Tracer.traceLog("pullImage","Wasn't able to access a camera at " + ip + "!",Logger.INFO);
		}
		//If null, try again just in case
		try {
			//if the last try was unsuccessful, try again
			if(get == null) {
				Tracer.traceLog("pullImage","First attempt to access camera at " + ip + " failed, trying again.", Logger.INFO);
				get = SettingsUtilities.getRequest(ip, path);
			}
			//if we didn't get a response
			//then we weren't able to get to the camera
			if(get != null) {
				Tracer.traceLog("pullImage","Status code of response: " + get.getStatusCode(),Logger.INFO);
				if(get.getStatusCode() == 200) {
					Tracer.traceLog("pullImage","Returning normal response with new information for " + ip,Logger.INFO);
				    //attempt to write to directory
					try {
						// Files go under user.dir/images/<MAC>/Motion/<MAC>_<MMddyyyy-HHmmss>.jpg.
						// mkdirs also returns false when the directory already exists, so the
						// "unable" log appears normally after the first image.
						Tracer.traceLog("pullImage","Trying to create file at:\n" + System.getProperty("user.dir") + System.getProperty("file.separator") + "images"+ System.getProperty("file.separator")+ device.getMacAddress()+ System.getProperty("file.separator") + "Motion" + System.getProperty("file.separator") + device.getMacAddress() + "_" + date + ".jpg", Logger.INFO);
						//create the directory
						File imageDir = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "images"+ System.getProperty("file.separator")+ device.getMacAddress()+ System.getProperty("file.separator") + "Motion");
						//mkdirs creates the 'Motion' subdirectory
						//and the directories leading up to it
						if(imageDir.mkdirs()) {
							Tracer.traceLog("pullImage","was able to create the sub directory!!",Logger.INFO);
						}
						else
							Tracer.traceLog("pullImage","Unable to make sub directory.",Logger.INFO);
						//create the file
						File imageFile = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "images"+ System.getProperty("file.separator")+ device.getMacAddress()+ System.getProperty("file.separator") + "Motion" + System.getProperty("file.separator") + device.getMacAddress() + "_" + date + ".jpg");
						//create the file if it doesn't exist yet
						if(!imageFile.exists()) {
							Tracer.traceLog("pullImage","file didn't exist.. trying to create it..",Logger.INFO);
							imageFile.createNewFile();
						}
						Tracer.traceLog("pullImage","before attempting to read input stream..",Logger.INFO);
						//write the returned image to disk
						InputStream inp = get.getResponseBodyAsStream();
						// ImageIO.read returns null for data it cannot decode. The write below
						// then throws, the file created above is left empty, and null is returned.
						BufferedImage image = ImageIO.read(inp);
						
						Tracer.traceLog("pullImage","after attempting to read input stream..",Logger.INFO);
						
						Tracer.traceLog("pullImage","before attempting to write image to file..",Logger.INFO);
						// Re-encodes the decoded image rather than copying the camera's bytes.
						ImageIO.write(image, "JPG", imageFile);
						Tracer.traceLog("pullImage","after attempting to write image to file..",Logger.INFO);
						//copy to return storage
						returnFile = imageFile;
					} catch(IOException e) {
						Tracer.traceLog("pullImage","IOException occured.",Logger.INFO);
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					} catch(Exception e) {
						Tracer.traceLog("pullImage","Exception occured.",Logger.INFO);
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				//clean up
				get.releaseConnection();
			} else {
				Tracer.traceLog("pullImage","Unable to get return. Wasn't able to access a camera at " + ip + "!",Logger.INFO);
			}
		} catch(NullPointerException e) {
			Tracer.traceLog("pullImage","Null Poniter Exception occured.",Logger.INFO);
			Tracer.traceLog("pullImage","Wasn't able to access a camera at " + ip + "!",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Tracer.traceLog("pullImage","Exception occured.",Logger.INFO);
			Tracer.traceLog("pullImage","Wasn't able to access a camera at " + ip + "!",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} finally {
			//check if number of images stored is greater than the max
			try {
				// Pruning runs even when the fetch failed.
				AxisDevices.checkNumberImages(device);
			} catch(NullPointerException e) {
				Tracer.traceLog("pullImage","NullPointerException occured.",Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch(Exception e) {
				Tracer.traceLog("pullImage","Exception occured.",Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		
		return returnFile;
	}
	
	//get values for sensors
	public double getSensorValue(String mac, int sen_id, int sen_value) {
		Axis device = AxisDevices.getDevice(mac);
		Tracer.traceLog("getSensorValue","within getsenvalue.", Logger.INFO);
		if(device != null) {
			// Only sensor 1 with value 1 (id "1-1" in getAlertSensors) returns the motion status.
			// Everything else reads 0.
			if(sen_id == 1 && 
			   sen_value == 1)
				return device.getMotionStatus();
			else
				return 0;
		}
		return 0;
	}
	
	/**
	 * Configures the camera in a chain: support check, window, TCP server, event, action. Each
	 * step runs only after a 200 reply to the one before. ip is the address placed in the camera's
	 * settings.
	 */
	public String performMotRequest(HttpServletRequest request) {
		String msg = "300-Faild To Complete";
		
		try {
			//get ip from parameter
			String ip = request.getParameter("ip");
			// A non-empty "ip" attribute overrides the parameter.
			if(request.getAttribute("ip") != null) {
				if(((String)request.getAttribute("ip")).compareToIgnoreCase("") != 0)
					ip = (String)request.getAttribute("ip");
			}
			//get mac from parameter
			String mac = request.getParameter("mac");
			//get device
			Axis device = AxisDevices.getDevice(mac);
			Tracer.traceLog("performMotRequest","Adding motion detection for " + device.getName() + " using nic: " + ip, Logger.INFO);
			msg = this.addMotionDetectionSettings(device, ip);
			Tracer.traceLog("performMotRequest","add of motion detect returned: " + msg, Logger.INFO);
			// Only a reply starting "200" marks motion as configured. An unknown MAC or a short
			// message throws, which is swallowed, and the last message is returned.
			String code = msg.substring(0,3);
			if(code.compareToIgnoreCase("200") == 0) {
				device.setMotionConfigured(true);
				AxisDevices.updateDevice(device);
				AxisDevices.saveCameras();
				//since settings have been changed, device object(s) should be reloaded
				DMReader.loadAxisSettings();
			}
		} catch(Exception e) {
			
		}
		return msg;
	}
	
	/**
	 * The numeric prefixes are local to each step, e.g. 301 has a different meaning in each
	 * method.
	 */
	private String addMotionDetectionSettings(Axis device, String ip) {
		//return message
		String retMessage = "";
		GetMethod get = null;
		try {
			//first we need to verify is camera supports motion detection
			get = SettingsUtilities.getRequest(device.getStringIp(), device.getStringIp() + ":" + device.getPort() + "/axis-cgi/operator/param.cgi?action=list&group=Properties.Motion.Motion");
			if(get != null) {
				if(get.getStatusCode() == 200) {
					String motSupport = SettingsUtilities.convertStream(get.getResponseBodyAsStream());
					if(motSupport != null) {
						// Example: "Properties.Motion.Motion=yes" gives "yes".
						motSupport = motSupport.substring(motSupport.indexOf("=") + 1).replace(":", "-").trim();
						Tracer.traceLog("addMotionDetectionSettings","Motion support returned: " + motSupport, Logger.INFO);
						if(motSupport.compareToIgnoreCase("yes") == 0) {
							// Released before the next step opens its own request. Nulling it
							// stops the finally block from releasing it again.
							get.releaseConnection();
							get = null; 
							retMessage = this.addMotionDetectionWindow(device, ip);
						} else {
							Tracer.traceLog("addMotionDetectionSettings","Unable to continue as camera is not set up to support Motion Detection", Logger.INFO);
							retMessage = "301-Failed Due To Camera Not Supporting Motion Detection";
						}
					} else {
						retMessage = "302-Failed Due To Invalid Response From Camera";
					}
				} else { 
					Tracer.traceLog("addMotionDetectionSettings","Response status code was: " + get.getStatusCode(), Logger.INFO);
					retMessage = "303-Failed Due To Response Code From Camera Of " + get.getStatusCode();
				}
			} else {
				Tracer.traceLog("addMotionDetectionSettings","Unable to connect to camera.", Logger.INFO);
				retMessage = "304-Failed, Unable To Connect To Camera.";
			}
			if(get != null) {
				get.releaseConnection();
			}
		} catch(NullPointerException e) {
			Tracer.traceLog("addMotionDetectionSettings","NullPointerException occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "305-Failed, Failed Due To Required Information Missing.";
		} catch(Exception e) {
			Tracer.traceLog("addMotionDetectionSettings","Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "306-Failed, Failed Due To Exception During Connection Attempt.";
		} finally {
			// Release the connections here
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		
		return retMessage;
	}
	
	public String addMotionDetectionWindow(Axis device, String ip) {
		//return message
		String retMessage = "";
		GetMethod get = null;
		try {
			// Full-frame window (0 to 9999 on both axes) at sensitivity 95, named "ADM <ip>" (%20
			// is the space). findIndex later searches for exactly that name.
			get = SettingsUtilities.getRequest(device.getStringIp(), device.getStringIp() + ":" + device.getPort() + "/axis-cgi/operator/param.cgi?action=add&group=Motion&template=motion&Motion.M.Name=ADM%20"+ip+"&Motion.M.Top=0&Motion.M.Bottom=9999&Motion.M.Left=0&Motion.M.Right=9999&Motion.M.Sensitivity=95");
			if(get != null) {
				if(get.getStatusCode() == 200) {
					//well the add must of been successful
					Tracer.traceLog("addMotionDetectionWindow","Motion Detection Window was created!", Logger.INFO);
					get.releaseConnection();
					get = null; 
					retMessage = this.addTCPServer(device, ip);
				} else { 
					Tracer.traceLog("addMotionDetectionWindow","Response status code was: " + get.getStatusCode(), Logger.INFO);
					retMessage = "301-Failed Due To Response Code From Camera Of " + get.getStatusCode();
				}
			} else {
				Tracer.traceLog("addMotionDetectionWindow","Unable to connect to camera.", Logger.INFO);
				retMessage = "302-Failed, Unable To Connect To Camera";
			}
			if(get != null) {
				get.releaseConnection();
			}
		} catch(NullPointerException e) {
			Tracer.traceLog("addMotionDetectionWindow","NullPointerException occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "303-Failed, Failed Due To Required Information Missing.";
		} catch(Exception e) {
			Tracer.traceLog("addMotionDetectionWindow","Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "304-Failed, Failed Due To Exception During Connection Attempt.";
		} finally {
			// Release the connections here
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		
		return retMessage;
	}
	
	public String addTCPServer(Axis device, String ip) {
		//return message
		String retMessage = "";
		GetMethod get = null;
		try {
			// Also named "ADM <ip>". It points at ip and at the port from
			// MainServer.getTcpServerPort().
			get = SettingsUtilities.getRequest(device.getStringIp(), device.getStringIp() + ":" + device.getPort() + "/axis-cgi/operator/param.cgi?action=add&group=EventServers.TCP&template=tcp_config&EventServers.TCP.T.Name=ADM%20"+ip+"&EventServers.TCP.T.Address="+ip+"&EventServers.TCP.T.Port="+MainServer.getTcpServerPort());
			if(get != null) {
				if(get.getStatusCode() == 200) {
					//well the add must of been successful
					Tracer.traceLog("addTCPServer","TCP Server was created!", Logger.INFO);
					get.releaseConnection();
					get = null; 
					retMessage = addMotionEvent(device, ip);
				} else { 
					Tracer.traceLog("addTCPServer","Response status code was: " + get.getStatusCode(), Logger.INFO);
					retMessage = "301-Failed Due To Response Code From Camera Of " + get.getStatusCode();
				}
			} else {
				Tracer.traceLog("addTCPServer","Unable to connect to camera.", Logger.INFO);
				retMessage = "302-Failed, Unable To Connect To Camera";
			}
			if(get != null) {
				get.releaseConnection();
			}
		} catch(NullPointerException e) {
			Tracer.traceLog("addTCPServer","NullPointerException occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "305-Failed, Failed Due To Required Information Missing.";
		} catch(Exception e) {
			Tracer.traceLog("addTCPServer","Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "306-Failed, Failed Due To Exception During Connection Attempt.";
		} finally {
			// Release the connections here
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		
		return retMessage;
	}
	
	public String addMotionEvent(Axis device, String ip) {
		//return message
		String retMessage = "";
		GetMethod get = null;
		try {
			// The event's trigger is the window found by its "ADM <ip>" name.
			int motionIndex = this.findIndex(device,"Motion.M","ADM " + ip);
			// Minimum trigger interval of two seconds ("00:00:02").
			get = SettingsUtilities.getRequest(device.getStringIp(), device.getStringIp() + ":" + device.getPort() + "/axis-cgi/operator/param.cgi?action=add&group=Event&template=event&Event.E.name=ADM%20"+ip+"&Event.E.type=T&Event.E.swinput=M"+motionIndex+":/&Event.E.MinimumTriggerInterval=00:00:02");
			if(get != null) {
				if(get.getStatusCode() == 200) {
					//well the add must of been successful
					Tracer.traceLog("addMotionEvent","Event type was created!", Logger.INFO);
					get.releaseConnection();
					get = null; 
					retMessage = addTcpAction(device, ip);
				} else { 
					Tracer.traceLog("addMotionEvent","Response status code was: " + get.getStatusCode(), Logger.INFO);
					retMessage = "301-Failed Due To Response Code From Camera Of " + get.getStatusCode();
				}
			} else {
				Tracer.traceLog("addMotionEvent","Unable to connect to camera.", Logger.INFO);
				retMessage = "302-Failed, Unable To Connect To Camera";
			}
			if(get != null) {
				get.releaseConnection();
			}
		} catch(NullPointerException e) {
			Tracer.traceLog("addMotionEvent","NullPointerException occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "305-Failed, Failed Due To Required Information Missing.";
		} catch(Exception e) {
			Tracer.traceLog("addMotionEvent","Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "306-Failed, Failed Due To Exception During Connection Attempt.";
		} finally {
			// Release the connections here
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		
		return retMessage;
	}
	
	public String addTcpAction(Axis device, String ip) {
		//return message
		String retMessage = "200-A Motion Event Type and TCP Server were successfully added to the AXIS Camera at " + device.getIp() + ".";
		// The success message is the default. It is replaced only when a request fails or throws.
		GetMethod get = null;
		try {
			int eventIndex = this.findIndex(device,"Event.E","ADM " + ip);
			int tcpIndex = this.findIndex(device,"EventServers.TCP.T","ADM " + ip);
			// Both indexes are found by the same "ADM <ip>" name the earlier steps used.
			if(tcpIndex >= 0 && eventIndex >= 0) {
				get = SettingsUtilities.getRequest(device.getStringIp(), device.getStringIp() + ":" + device.getPort() + "/axis-cgi/operator/param.cgi?action=add&group=Event.E"+eventIndex+".Actions&template=tcpaction&Event.E"+eventIndex+".Actions.A.type=N&Event.E"+eventIndex+".Actions.A.server=T"+tcpIndex+"&Event.E"+eventIndex+".Actions.A.protocol=TCP&Event.E"+eventIndex+".Actions.A.message=Motion%20Detected");
				if(get != null) {
					if(get.getStatusCode() == 200) {
						//well the add must of been successful
						Tracer.traceLog("addTcpAction","TCP Action was created!", Logger.INFO);
					} else { 
						Tracer.traceLog("addTcpAction","Response status code was: " + get.getStatusCode(), Logger.INFO);
						retMessage = "301-Failed Due To Response Code From Camera Of " + get.getStatusCode();
					}
				} else {
					Tracer.traceLog("addTcpAction","Unable to connect to camera.", Logger.INFO);
					retMessage = "302-Failed, Unable To Connect To Camera";
				}
				if(get != null) {
					get.releaseConnection();
				}
			} else {
				Tracer.traceLog("addTcpAction","Unable to complete as we got an invalid index for the EventServers.TCP.T.", Logger.INFO);
			}
		} catch(NullPointerException e) {
			Tracer.traceLog("addTcpAction","NullPointerException occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "303-Failed, Failed Due To Required Information Missing.";
		} catch(Exception e) {
			Tracer.traceLog("addTcpAction","Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			retMessage = "304-Failed, Failed Due To Exception During Connection Attempt.";
		} finally {
			// Release the connections here
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		
		return retMessage;
	}
	
	/**
	 * Probes target0.name, target1.name and so on until one reads compare_text, compared
	 * case-insensitively after the same colon-to-dash rewrite. A match returns that index;
	 * otherwise, after any miss, it returns the first missed index.
	 */
	public int findIndex(Axis device, String target, String compare_text) {
		int index = 0;
		boolean done = false;
		GetMethod get = null;
		int missed = 0;
		int firstIndexMissed = 1;
		try {
			while(!done) {
				get = SettingsUtilities.getRequest(device.getStringIp(), device.getStringIp() + ":" + device.getPort() + "/axis-cgi/operator/param.cgi?action=list&group="+target+index + ".name");
				if(get != null) {
					if(get.getStatusCode() == 200) {
						String retText = SettingsUtilities.convertStream(get.getResponseBodyAsStream());
						if(retText != null) {
							Tracer.traceLog("findIndex","Returned text (before modification): " + retText, Logger.INFO);
							
							//check to make sure the response has an =
							if(retText.indexOf("=") > 0) {
								// Keeps only the text after the first "=", then trims it and turns
								// colons into dashes before comparing.
								retText = retText.substring(retText.indexOf("=") + 1).replace(":", "-").trim();
								Tracer.traceLog("findIndex","Returned text (after modification): " + retText, Logger.INFO);
								if(retText.compareToIgnoreCase(compare_text) == 0) {
									Tracer.traceLog("findIndex","Returned text matched! So the event is #" + index, Logger.INFO);
									missed = -1;
									done = true;
								} else {
									index++;
								}
							} else {
								// A 200 reply with no "=" counts as a miss. Misses are counted in
								// total and never reset, so the search stops once 10 misses have
								// been counted.
								Tracer.traceLog("findIndex","Believe the returned text was error response so the index is " + index + "!!", Logger.INFO);
								//make sure we don't search forever and ever
								if(missed < 10) {
									index++;
									if(missed == 0)
										firstIndexMissed = index - 1;
									missed++;
								} else
									done = true;
							}
						} else {
							done = true;
						}
					} else { 
						Tracer.traceLog("findIndex","Response status code was: " + get.getStatusCode(), Logger.INFO);
						done = true;
					}
				} else {
					Tracer.traceLog("findIndex","Unable to connect to camera.", Logger.INFO);
					done = true;
				}
				if(get != null) {
					get.releaseConnection();
				}
			}
		} catch(NullPointerException e) {
			device = null;
			Tracer.traceLog("findIndex","NullPointerException occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Tracer.traceLog("findIndex","Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			device = null;
		} finally {
			// Release the connections here
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		//make sure we use the index of the first miss, if we missed
		if(missed > 0)
			index = firstIndexMissed;
		
		// Worked example: indexes 0 and 1 hold other names and index 2 is the first miss. The loop
		// runs on to index 12 and then 2 is returned. A match after a miss sets missed to -1, so
		// the matched index is kept.
		return index;
	}
	
	/**
	 * Returns disable_bonjour, so true means Bonjour is disabled.
	 */
	public boolean getEnabled() {
		return disable_bonjour;
	}
	
	public String getPluginType() {
		//return the type for this plugin
		return "AXISDiscovery";
	}
	
	public Device findByIP(String ip) {
		//point to return
		Device dev = null;
		//get a copy of all discovered
		Map<String, Axis> devices = AxisDevices.getDevices();
		String current;
		Device device;
		
		Set<String> keys = devices.keySet();
		Iterator<String> all = keys.iterator();
		
		while(all.hasNext()) {
			current = all.next();
			device = devices.get(current);
			if(device.getStringIp().compareTo(ip) == 0) {
				Tracer.traceLog("findByIP","IP matched! ip found was " + ip, Logger.INFO);
				dev = device;
			}
		}	
		
		return dev;
	}
	
	/**
	 * Exact, case-sensitive key lookup.
	 */
	public boolean findDevice(String mac) {
		
		if(AxisDevices.getDevices() != null) {
			if(!AxisDevices.getDevices().isEmpty())
				return AxisDevices.getDevices().containsKey(mac);
			else
				return false;
		} else
			return false;
	}
	
	/**
	 * Returns an attribute fragment that opens with a closing quote, e.g. " authenticated="true"
	 * motion_detect_enabled="false. It expects a known MAC.
	 */
	public String getDiscoverData(String mac) {
		String text = "";
		
		if(mac != null) {
			//get the camera
			Axis cam = (Axis)this.getDevice(mac);
			
			// The caller supplies the start of the enclosing element.
			text = "\" authenticated=\"" + cam.getLoggedIn();
			
			text += "\" motion_detect_enabled=\"";
			if(cam.isMotionSupported()) {
					text += "true\" motion_detected=\"" + cam.getMotionStatus();
					text += "\" motion_event=\"" + cam.getMotionConfigured();
			} else
				text +=  "false";
		}
		
		return text;
	}

	//return list of devices found by this plugin
	public SortedMap<String, Device> getDiscovered() {
		//storage
		SortedMap<String, Device> devs = Collections.synchronizedSortedMap(new TreeMap());
		//get copy of discovered devices
		Map<String, Axis> adevs = AxisDevices.getDevices();
		String current;
		Device device;
		
		Set<String> keys = adevs.keySet();
		Iterator<String> all = keys.iterator();
		
		while(all.hasNext()) {
			current = all.next();
			device = adevs.get(current);
			// Returns a fresh map keyed by each device's MAC.
			devs.put(device.getMacAddress(), device);
		}
		
		return devs;
	}
	
	//return discovered devices that are logged in
	public SortedMap<String, Device> getDiscovered(String param) {
		//storage
		SortedMap<String, Device> devs = Collections.synchronizedSortedMap(new TreeMap());
		//get copy of discovered devices
		Map<String, Axis> adevs = AxisDevices.getDevices();
		// Whatever param is, only logged-in devices are returned.
		if(param != null) {
			if(param.compareToIgnoreCase("loggedIn") == 0) {
				
			}
		}
		String current;
		Device device;
		
		Axis dev;
		
		Set<String> keys = adevs.keySet();
		Iterator<String> all = keys.iterator();
		
		while(all.hasNext()) {
			current = all.next();
			device = adevs.get(current);
			dev = (Axis)device;
			if(dev != null) {
				if(dev.getLoggedIn())
					devs.put(device.getMacAddress(), device);
			}
		}
		
		return devs;
	}

	//return type of camera
	public String getType() {
		return "AXIS";
	}
	
	//update devices
	//for use with alerting, pushing images by device
	public void updateAlertStatus(Device dev) {
		if(dev != null) {
			Device update = this.getDevice(dev.getMacAddress());
			if(update != null) {
				update.setStatus(dev.getStatus());
				this.setDevice(update);
				// Keyed upper-case in prevDevs, so compareDevices considers the device on its next
				// pass.
				prevDevs.put(update.getMacAddress().toUpperCase(), update);
			} else {
				this.setDevice(dev);
				prevDevs.put(dev.getMacAddress().toUpperCase(), dev);
			}
		}
	}
	
	//synchronized method to update a device when needed
	public synchronized void updateDeviceStatus(String mac, int newStatus) {
		//well just grab the device again
		Device d = AxisDevices.getDevice(mac);
		// The status is changed on the stored object itself.
		if(d != null)
			d.setStatus(newStatus);
		
		//update the discovered list
		this.setDevice(d);
	}
	
	//get information for specific sensor
	public String getSensorData(String mac) {
		String data = null;
		Axis cam = (Axis)this.getDevice(mac);
		
		if(cam != null) {
			Tracer.traceLog("sensorData","cam motion detection possible: " + cam.isMotionSupported() ,Logger.INFO);
			Tracer.traceLog("sensorData","current message: " + cam.getMessage() ,Logger.INFO);
			
			// Fragment left open after the image_limit value, e.g. ending image_limit="50; the
			// caller closes it.
			data = "<camera name=\"" + cam.getName() + "\" motion_detect_enabled=\"" + cam.isMotionSupported();
			data += "\" motion_event=\"" + cam.getMotionConfigured();
			data += "\" schedule_id=\"" + cam.getScheduleID();
			data += "\" image_limit=\"" + cam.getImageLimit();
		} else
			Tracer.traceLog("sensorData","No device found for mac: " + mac ,Logger.INFO);
		
		return data;
	}
	
	//gets alert sensor information
	public String getAlertSensors(String mac) {
		//get all sensor values for the camera
		String data = "";
		//get proper camera
		Axis cam = (Axis)this.getDevice(mac);
		if(cam.isMotionSupported()) {
			// Fragment starts with the sensor count and the tag close: 2 with motion, 1 without.
			data = "2\">";
			data += "<sensor name=\"" + cam.getName() + "-Motion\" slabel=\"" + cam.getName() + "\" rlabel=\"Motion\" type=\"77\" id=\"1-1\"/>";
			data += "<sensor name=\"" + cam.getName() + "-Ping\" slabel=\"" + cam.getName() + "\" rlabel=\"Ping\" type=\"112\" id=\"0-0\"/>";
		} else {
			data = "1\">";
			data += "<sensor name=\"" + cam.getName() + "-Ping\" slabel=\"" + cam.getName() + "\" rlabel=\"Ping\" type=\"112\" id=\"0-0\"/>";
		}
		
		return data;
	}
	
	public String getDisplaySensors(String mac) {
		//get display sensor values for the camera
		String data = "";
		//get proper camera
		Axis cam = (Axis)this.getDevice(mac);
		if(cam != null) {
			if(cam.isMotionSupported()) {
				// Only the motion sensor is listed here, so the count is 1 or 0.
				data = "1\">";
				data += "<sensor name=\"" + cam.getName() + "-Motion\" slabel=\"" + cam.getName() + "\" rlabel=\"Motion\" type=\"77\" id=\"1-1\"/>";
			} else {
				data = "0\">";
			}
		} else {
			data = "0\">";
		}
		
		return data;
	}
	
	public String[] getDeviceRequest(String request, String[] param) {		
		/**************************************
		 **************Device Request************
		 ****************************************
		 ****update_alert = update alert information 
		 ************parameters(0-2)******************
		 ****device mac
		 ****sensor slabel or rlabel
		 ****sensor id
		 ************************************
		 */
		String[] arr = (String[])null;
		//check which get request
		if(request != null) {
			// "update_alert" expects the MAC, label and id in param[0] to param[2].
			if(request.compareToIgnoreCase("update_alert") == 0)
				arr = updateAlertInfo(param[0],param[1],param[2]);
		} 
		return arr;
	}
	
	public String[] updateAlertInfo(String mac,String senid,String valid) {
		String[] ret = new String[3];
		Tracer.traceLog("updateAlertInfo","within axis plugin, checking alert info");
		Device device = getDevice(mac);
		// Fixed reply: "true", the device name and "0". An unknown MAC throws.
		ret[0] = "true";
		ret[1] = device.getName();
		ret[2] = "0";
		
		return ret;
	}
	
	public boolean isLoaded() {
		return loaded;
	}

	public boolean hasScanned() {
		return scanned;
	}
	
	//Will return a specific discovered type
	//based on plugin implementation
	public String getDiscoveredType(int dType) {
		// Maps the discovery-method codes to display names. Unknown codes give null.
		switch(dType) {
			case AXISDiscovery.AXIS_DISCOVERED:
				return "Bonjour";
			case AXISDiscovery.AXIS_HTTP_DISCOVERED:
				return "AXIS-HTTP";
			default:
				return null;
		}
		
	}
	
	//Will return a device discovery type for waiting
	//to see if a device may not be found by another plugin
	//based on plugin implementation
	public String getDeviceDiscoveryType(int dType) {
		// Both codes belong to this plugin. Unknown codes give null.
		switch(dType) {
			case AXISDiscovery.AXIS_DISCOVERED:
			case AXISDiscovery.AXIS_HTTP_DISCOVERED:
				return this.getPluginType();
			default:
				return null;
		}
	}
	
	//handles an update to discovery settings
	public void updateDiscoverySettings(HttpServletRequest request) {
		//get needed dijscovery interval from the properties file
		if(DMReader.newProps.getProperty("settings.disc_interval") != null) {
			// Reads the properties file, not the request. Values of zero or less are ignored.
			int val = Integer.valueOf(DMReader.newProps.getProperty("settings.disc_interval").toString()).intValue();
			if(val > 0) {
				//change SCAN_INTERVAL value
				this.setInterval(val);
			}
		}
	}
}
