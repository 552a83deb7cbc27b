package com.pelmetra.manager.discovery;

import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.json.JSON;
import com.pelmetra.manager.json.devicedata.DeviceData;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Polling thread that copies each discovered device's sensor data into devData. All state is
 * static, so every instance shares it, and callers outside the thread control it through the
 * static methods.
 */
public class GetData extends Thread implements Runnable {

	private static SortedMap<String, Device> devices;
	private static SortedMap<String, Device> secDevs;
	private static SortedMap<String, Device> devData;

	private static int numGet = 0;
	private static boolean stopped;
	private static int GET_INTERVAL = 15;
	private static String tscale;
	private static boolean running = false;
	private static boolean refresh;
	private static boolean loaded = false;

	/**
	 * @return The GET_INTERVAL which is how often we grab all device data.
	 */
	public static int getInterval(){
		return GET_INTERVAL;
	}

	/**
	 * Minimum get interval is 15 seconds which is the minimum between getting all device data.
	 * @param interval Interval of how often we grab all device data.
	 */
	public static void setInterval(int interval){
		// Minimum interval between get data is 15 seconds.
		if(interval < 15){
			// Values below 15 are raised, so setInterval(5) gives 15. A new value is read at the
			// start of the next wait, not during the current one.
			interval = 15;
		}
		GET_INTERVAL = interval;
	}

	// just so we can stop it from discovery
	public static void stopGetData(){
		stopped = true;
	}

	public static boolean isStopped(){
		return stopped;
	}

	public static boolean isRunning(){
		return running;
	}

	public static void refresh(){
		refresh = true;
	}

	/**
	 * Creates the SortedMap which will hold device data.
	 */
	public GetData(){
		// Constructing another GetData replaces all three shared maps, which drops every device
		// added so far.
		devices = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		secDevs = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		devData = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		// devices was just replaced by an empty map, so this is always 0 here.
		numGet = getNum();
		stopped = false;
		setScale("");
		loaded = false;
	}

	/**
	 * Looks up devices by the exact key, so mac must be upper-case to match what addDevice stores.
	 * Only a status of exactly 1 triggers a query.
	 */
	public static void updateDevice(String mac){
		Device device = devices.get(mac);
		if(device != null){
			if(device.getStatus() == 1){
				Tracer.traceLog("updateData", "Updating device " + device.getName() + " grabbing sensor data." , Logger.INFO);

				// create device based on specific settings
				// issue query for sensor type
				DeviceData dd = new JSON().createDevice(device.getIp(), device.getPort(), device.getType());

				if(dd!=null){ // data found
					device.setStructure(dd); // sets data only
					devData.put(device.getMacAddress().toUpperCase(), device); // replace device
				} else {
					// did not find data for this device
					Tracer.traceLog("updateData", "Device data not found. Did not add device " + 
							device.getName() + " at " + device.getStringIp() + 
							" to device data structure.", Logger.INFO);
				}

			} else {
				Tracer.traceLog("updateData", "Device " + device.getName() + 
						" was not discovered so we will not try to grab sensor data."
						, Logger.INFO);
			}
		} else {
			Tracer.traceLog("updateData", "Unable to get device with mac " + mac, Logger.INFO);
		}
	}

	/**
	 * True only for the listed type codes and for DATAPROBE, PING and AXIS.
	 */
	public static boolean allowedType(int type){
		boolean ret = false;

		switch(type){
		case 3:
		case 4:
		case 7:
		case 11:
		case 24:
		case 26:
		case 32:
		case 86:
		case 90:
		case 89:
		case 88:
		case Device.DATAPROBE:
		case Device.PING:
			ret = true;
			break;
		case Device.AXIS:
			ret = true;
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run() 
	 */
	public void run(){
		// Relies on the default "Thread-N" name, so "Thread-3" becomes "GDThread-3". A name
		// shorter than six characters would throw here.
		setName("GD" + "Thread" + getName().substring(6)); // Get Data
		Tracer.traceLog("GetData", "Starting Get Data Process.", Logger.INFO);
		running = true;

		while(!stopped) // run so long as we are not told to stop
		{
			// If we are told to stop refresh is not set to stop, need to make sure it's
			// reset before the next run.
			refresh = false;

			Tracer.traceLog("GetData", "****************************", Logger.INFO);
			Tracer.traceLog("GetData", "Running get data process.", Logger.INFO);
			Tracer.traceLog("GetData", "****************************", Logger.INFO);

			// putAll copies references, so secDevs holds the same Device objects as devices.
			// secDevs is never cleared, so an entry only leaves it through removeDevice.
			secDevs.putAll(devices); // copy all devices discovered at the time...

			if(!secDevs.isEmpty()){
				// Update the sensor data from the devices
				updateData(secDevs.keySet());
				if(!loaded){
					Tracer.traceLog("GetData", "Completed initial polling for sensor data from discovered devices.", Logger.INFO);
				}

				// Set after the first pass even if stop or refresh cut that pass short.
				loaded = true; // update devData structure with initial sensors and other demographic data.
			} else {
				Tracer.traceLog("GetData", "Devices structure was empty.", Logger.INFO);
				loaded = true; // nothing to poll, the (empty) data is loaded
			}

			Tracer.traceLog("GetData", "****************************", Logger.INFO);
			Tracer.traceLog("GetData", "Completed run of get data process.", Logger.INFO);
			Tracer.traceLog("GetData", "****************************", Logger.INFO);

			try{

				// Waits GET_INTERVAL seconds in 1 s steps, so a stop or refresh is noticed within
				// about one second. An interrupt ends the wait early and starts the next pass.
				int counter = GET_INTERVAL;

				do
				{
					sleep(1000);
					counter--;
					if(stopped || refresh) // Exit if told to refresh.
						counter = 0;
				} while (counter > 0);

			} catch (InterruptedException e){}

		} // end of all we need to run
		Tracer.traceLog("GetData", "Get data process has been stopped!", Logger.INFO);
		running = false;
	}

	/**
	 * Stops between devices as soon as stop or refresh is set. A pass over 40 devices takes at
	 * least 20 s because of the 500 ms pause after each one.
	 */
	private void updateData(Set<String> set){
		try{
			Iterator<String> iter = set.iterator();
			String mac = "";
			while(iter.hasNext() && !stopped && !refresh){
				// A ConcurrentModificationException from next() is outside the per-device try. It
				// ends the whole pass, and the next pass starts over from the first key.
				mac = iter.next();
				try{
					Device device = secDevs.get(mac);
					if(device != null)
					{
						Tracer.traceLog("updateData", "Device " + device.getName() + " has a status of " + device.getStatus(), Logger.INFO);


						// These types are stored as they are, without a query, whatever their
						// status.
						if(device.getType() == Device.PING || device.getType() == Device.AXIS || device.getType() == Device.DATAPROBE){
							if(device.getStatus() > 0){
								Tracer.traceLog("updateData", "Device " + device.getName() + " was discovered.", Logger.INFO);
								devData.put(device.getMacAddress().toUpperCase(), device);
							} else {
								Tracer.traceLog("updateData", "Device " + device.getName() + " was not discovered previously(ping failed).", Logger.INFO);
								devData.put(device.getMacAddress().toUpperCase(), device);
							}

						} else if (device.getStatus() > 0) {
							Tracer.traceLog("updateData", "Device " + device.getName() + " was discovered on last scan so we will grab sensor data.", Logger.INFO);

							// create device based on specific settings

							// issue query for sensor type
							DeviceData dd = new JSON().createDevice(device.getIp(), device.getPort(), device.getType());

							if(dd!=null){ // data found
								if (dd.getAlertStatus()){
									// The alert status is written to the record held by
									// MainDiscovery, which may be a different object from device.
									Device md=MainDiscovery.getDevice(device.getMacAddress());
									if(md!=null){
										md.setStatus(3);
										MainDiscovery.updateAlertStatus(md);
									}	
								} else if(!AlertingThread.checkAlerts(device.getMacAddress())){
									Device md=MainDiscovery.getDevice(device.getMacAddress());
									if(md!=null){
										md.setStatus(1);
										MainDiscovery.updateAlertStatus(md);
									}
								}
								device.setStructure(dd); // sets data only
								devData.put(device.getMacAddress().toUpperCase(), device); // replace device
							} else {
								// did not find data for this device
								Tracer.traceLog("updateData", "Device data not found. Added device " + 
										device.getName() + " at " + device.getStringIp() + 
										" to device data structure, but as not discovered. so we will not log data", Logger.INFO);
								// update device to be not discovered
								device.setStatus(0);
								// The same object sits in devices, so later passes skip the query
								// for this device until its status is raised again.
								devData.put(device.getMacAddress().toUpperCase(), device);
							}

						} else {
							Tracer.traceLog("updateData", "Device " + device.getName() + 
									" was not discovered so we will not try to grab sensor data."
									, Logger.INFO);
							// update global devData with this device so if needed data, we have 
							// what we can provide.
							devData.put(device.getMacAddress().toUpperCase(), device);
						}
					} else {
						Tracer.traceLog("updateData", "Unable to get device with mac " + mac, Logger.INFO);
					}



					// some breathing room?
					try {
						sleep(500);
					} catch (InterruptedException e) {}

				} catch (ConcurrentModificationException e){
					Tracer.traceLog("updateData", "Exception occurred with device: " + mac, Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.toString());
				} catch (Exception e){
					Tracer.traceLog("updateData", "Exception occurred with device: " + mac, Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.toString());
				}
			} // end of while through each device in secDev
		} catch (ConcurrentModificationException e){
			Logger.writeJava(e.getStackTrace(), e.toString());
		} catch (Exception e){
			Logger.writeJava(e.getStackTrace(), e.toString());
		}
	}


	private static int getNum(){
		// return current num available
		return	devices.size();
	}
	public static void addDevice(Device dev){
		// Keys are upper-cased here and in devData. Lookups by exact key elsewhere need the same
		// form.
		devices.put(dev.getMacAddress().toUpperCase(), dev);
	}

	public static boolean isFound(Device find)  {
		// determines if device was added to the queue
		if(devices.containsKey(find.getMacAddress()) || devices.containsKey(find.getMacAddress().toUpperCase())){
			return true;
		} else {
			return false;
		}
	}
	public static SortedMap<String, Device> getDevData() {
		return devData;
	}
	public static Device getDevData(String mac){
		// Exact-key lookup, so a lower-case MAC misses.
		if(devData.containsKey(mac)){
			return devData.get(mac);
		} else {
			return null;
		}

	}
	public static String getScale(){
		// Falls back to "C" when the property is absent.
		return DMReader.newProps.getProperty("settings.tscale","C");	

	}


	public static void setScale(String s) {
		// An empty string reloads the scale from properties. Only "F" or "C" replace it, and any
		// other value leaves tscale unchanged. A null s throws.
		if("".compareTo(s) == 0){
			// get the scale from device manager properties
			tscale = getScale();
		} else {
			if("F".compareTo(s) == 0 || "C".compareTo(s) == 0){
				tscale = s;
			}
		}
	}


	public void restart()
	{
		stopped = false;
		// run() executes on the calling thread, not a new one, so this blocks the caller until the
		// loop is stopped again.
		run();
	}

	/**
	 * This method will attempt to remove a device from the data structure using
	 * MAC address of the device.
	 * @param MAC The MAC address of the device to remove.
	 * @return true is removed from all structures, false otherwise.
	 */
	public static boolean removeDevice(String MAC){
		try{

			Tracer.traceLog("GD-removeDevice", "Request received to remove device with MAC address of " + MAC, Logger.INFO);

			// remove the device from all structures
			Device tmpDev1 = devData.remove(MAC);
			// All three removals always happen. The result is true only if the key was present in
			// all three maps, so a device not yet polled returns false even though it has left
			// devices.
			Device tmpDev2 = devices.remove(MAC);
			Device tmpDev3 = secDevs.remove(MAC);

			if(tmpDev1 != null){
				if(tmpDev2 != null){
					if(tmpDev3 != null){
						Tracer.traceLog("GD-removeDevice", "Successfully removed " + tmpDev1.getName() + " at IP " + tmpDev1.getStringIp() + " with MAC " + MAC + " from get data process.", Logger.INFO);
						// everything was ok
						return true;
					} else {
						// failure removing device
						Tracer.traceLog("GD-removeDevice", "Failed to remove device with MAC address of " + MAC + " from get data process.", Logger.INFO);
						return false;
					}
				} else {
					// failure removing device
					Tracer.traceLog("GD-removeDevice", "Failed to remove device with MAC address of " + MAC + " from get data process.", Logger.INFO);
					return false;
				}
			} else {
				// failure removing device
				Tracer.traceLog("GD-removeDevice", "Failed to remove device with MAC address of " + MAC + " from get data process.", Logger.INFO);
				return false;
			}
		} catch (NullPointerException e){
			// error
			Tracer.traceLog("GD-removeDevice", "NullPointerException occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return false;
		} catch (Exception e){
			// error
			Tracer.traceLog("GD-removeDevice", "Exception occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return false;
		}
	}

	/**
	 * Returns whether or not the SortedMap has been loaded.
	 */
	public static boolean isLoaded(){
		return loaded;
	}

	/**
	 * This method will use findMac to search for the Device with the IP address
	 * and get its MAC address, then grab the new sensors and update the header
	 * information for the Device.
	 * @param ip The IP address of the device to refresh.
	 */
	public static void refreshDevice(String ip){

		// When several discovered devices share the IP, the last one in key order wins.
		String mac = findMac(ip); // search for Device with IP, get the MAC

		if(mac != null){
			// now, look it up and refresh the data and update header
			Device dev = getDevData(mac);
			if(dev != null){

				if(dev.getStatus() > 0){
					Tracer.traceLog("refreshDevice", "Device " + dev.getName() + " was discovered on last scan so we will grab sensor data."
							, Logger.INFO);
					// create device based on specific settings
					// issue query for sensor type
					DeviceData dd = new JSON().createDevice(dev.getIp(), dev.getPort(), dev.getType());

					if(dd!=null){ // data found
						if (dd.getAlertStatus()){
							Device md=MainDiscovery.getDevice(dev.getMacAddress());
							if(md!=null){
								md.setStatus(3);
								MainDiscovery.updateAlertStatus(md);
							}
						} else if(!AlertingThread.checkAlerts(dev.getMacAddress())){
							Device md=MainDiscovery.getDevice(dev.getMacAddress());
							if(md!=null){
								md.setStatus(1);
								MainDiscovery.updateAlertStatus(md);
							}
						}
						dev.setStructure(dd); // sets data only
						devData.put(dev.getMacAddress().toUpperCase(), dev); // replace device

					} else {
						// did not find data for this device
						Tracer.traceLog("refreshDevice", "Device data not found. Did not add device " + 
								dev.getName() + " at " + dev.getStringIp() + 
								" to device data structure.", Logger.INFO);
					}

				} else {
					Tracer.traceLog("refreshDevice", "Device " + dev.getName() + 
							" was not discovered so we will not try to grab sensor data."
							, Logger.INFO);
					// update devData with this device
					devData.put(dev.getMacAddress().toUpperCase(), dev);
				}
			}
		}
	}

	public static String findMac(String IP){
		// sort through the discovered devices, match based on IP and
		// once we find a match, return that MAC so we can explicitly retreive data
		String ret = null;

		SortedMap sm = MainDiscovery.getDiscovered();
		Iterator i = sm.keySet().iterator();
		while(i.hasNext()){
			Device d = (Device) sm.get(i.next());
			if(d.getStringIp().compareTo(IP) == 0){
				Tracer.traceLog("findMac", "IP addresses match for " + d.getName() + " device!", Logger.INFO);
				ret = d.getMacAddress();
			}
		}

		return ret;
	}

}
