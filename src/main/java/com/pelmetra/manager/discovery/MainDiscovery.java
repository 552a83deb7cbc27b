package com.pelmetra.manager.discovery;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.PluginLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static front end over the loaded discovery plugins. Every static method uses state that the
 * constructor creates, so an instance must be built before any of them is called. Building another
 * instance replaces the shared maps, the loader and the tcpip object for every caller.
 */
public class MainDiscovery {

	public static final String PELMETRA_DISC = "PELMETRADiscovery";
	public static final String AXIS_DISC = "AXISDiscovery";
	public static final String PING_DISC = "PINGDiscovery";
	
	/**
	 * Shared result map that getDiscovered() clears and refills on each call. Callers all receive
	 * this same object, so a reference they hold is emptied and refilled by later calls.
	 */
	private static SortedMap<String,Device> currDevices = null;
	private static SortedMap<String,String> blackList = null;
	
	static PluginLoader pluginLoader;//load the plugins
	/**
	 * Keys are the plugin keys reported by the loader. Lookups by PELMETRA_DISC and other names
	 * only succeed when a loader key matches exactly.
	 */
	private static SortedMap<String,DeviceDiscovery> plugins;//hold the plugin classes for other classes to use

	static tcpip tp;
	
	//port which the information can be found on
	private static final int TMP_PORT = 30718;
		
    //makes the codes easier to read
    private static final int CONF_QUERY0 = 0xE0;
    private static final int CONF_QUERY3 = 0xE3;
    private static final int CONF_QUERY = 0xE4;
    private static final int VER_QUERY = 0xF6;
    private static final int SETUP_LENGTH = 132;
    
    // flag for enabling disabling UDP discovery.  By default the UDP discovery is enabled
    private static boolean UDPDisabled;

    // flag for enabling disabling Automatic Discovery.  By default Discovery is enabled.
    private static boolean disable_auto_discover;

    /**
     * When true, the next initiateDiscovery() sends a one-time "scan_found" request. The
     * constructor and stopThread() set it.
     */
    private static boolean firstRun;

	public MainDiscovery() {
		firstRun = true;
		// Both maps must exist before loadBlackList() runs, because it writes into blackList.
		currDevices = Collections.synchronizedSortedMap(new TreeMap<String,Device>());
		blackList = Collections.synchronizedSortedMap(new TreeMap<String,String>());
		
		this.loadBlackList();
		
		//create the landing place for the discovery classes
		pluginLoader = new PluginLoader();
		
		// The plugin folder is "devices" under the process working directory, so where the process
		// is started decides what gets loaded.
		String pluginsPath = System.getProperty("user.dir") + System.getProperty("file.separator") + "devices";
		Tracer.traceLog( "initiateDiscovery","Loading Discovery Plugins.", Logger.INFO);
		
		// This map stays empty until loadDeviceDiscoveryPlugins() runs; creating it here only
		// gives lookups an empty map instead of null.
		plugins = Collections.synchronizedSortedMap(new TreeMap<String,DeviceDiscovery>());
		pluginLoader.loadPlugins(pluginsPath);		
		pluginLoader.addDynamicPlugins(2, "com.pelmetra.manager.plugins.discovery.core", "Section", pluginsPath);
		Tracer.traceLog( "initiateDiscovery","Finished Discovery Plugins.", Logger.INFO);
		
		tp = new tcpip();
		
		// Determine status of disabling the UDP discovery.
	    if(DMReader.newProps.getProperty("settings.disable_udp")!=null){
	        // Only the exact, case-sensitive text "true" disables UDP. A missing key or any other
	        // value, such as "TRUE", leaves it enabled.
	        String str = DMReader.newProps.getProperty("settings.disable_udp").toString();
	        if(str!=null){
	        	if(str.compareTo("true")==0){
	        		UDPDisabled=true;
	            }else{
	            	UDPDisabled=false;
	            }
	        }else{
	            UDPDisabled=false;
	        }
	    }else{
	    	UDPDisabled=false;
	    }
	    
		// Determine status of disabling the Auto Discovery.
	    if(DMReader.newProps.getProperty("settings.disable_disc")!=null){
	        // Same rule as above: only the exact text "true" disables auto discovery.
	        String str = DMReader.newProps.getProperty("settings.disable_disc").toString();
	        if(str!=null){
	        	if(str.compareTo("true")==0){
	        		disable_auto_discover=true;
	            }else{
	            	disable_auto_discover=false;
	            }
	        }else{
	            disable_auto_discover=false;
	        }
	    }else{
	    	disable_auto_discover=false;
	    }
	}
	
	/**
	 * returns the class loaders of the loaded plugins
	 * @return the loaders, or null if no plugin loader exists
	 */
	public static SortedMap<String, ClassLoader> getLoaders(){
		// Null until the constructor has created the loader.
		if (pluginLoader != null) {
			return pluginLoader.getLoaders();
		}else{
			return null;
		}
	}
	/**
	 * 
	 * @return the pluginloader
	 */
	public static PluginLoader getPluginLoader(){
		return pluginLoader;
	}
	
	/**
	 * returns the value of the specific sensor
	 */
	public static double getSensorValue(String mac, int sen, int offset, String pluginName){
		
		// 0.0 is also returned when no plugin has this name, so it cannot be told apart from a
		// real zero reading.
		double value = 0.0;
			
		DeviceDiscovery dd = plugins.get(pluginName);
		if (dd != null){
			
			value = dd.getSensorValue(mac, sen, offset);
			
		}
			
		return value;
	}
	
	/**
	 * passes the servlet request to the named discovery plugin
	 * @param request - HttpServletRequest sent to applet
	 * @param response - HttpServletResponse sent to applet
	 * @return A new HttpServletRequest to use instead
	 */
	public static HttpServletRequest performDiscoveryRequest(HttpServletRequest request, HttpServletResponse response, String pluginName){
		
		DeviceDiscovery dd = plugins.get(pluginName);
		if (dd != null){
			// With no matching plugin the caller gets back the request it passed in.
			request = dd.performDiscoveryRequest(request, response);
		}
		
		return request;
	}
	
	/**
	 * perform the request
	 * @param request
	 * @param data
	 */
	public static void performDiscoveryRequest(String request, String []data, String pluginName){
		
		DeviceDiscovery dd = plugins.get(pluginName);
		Tracer.traceLog( "performDiscoveryRequest","calling function. looking for plugin type: " + pluginName, Logger.INFO);
		Tracer.traceLog( "performDiscoveryRequest","There are currently " + plugins.size() + " plugins loaded", Logger.INFO);
					
		// Only logs the loaded plugin keys for tracing; the lookup above has already been made.
		Iterator iter = plugins.keySet().iterator();
		while (iter.hasNext()) {
			Object mKey = iter.next();
			String strKey = mKey.toString();
			Tracer.traceLog( "performDiscoveryRequest","found key: " + strKey, Logger.INFO);
		}
		
		if (dd != null){
			
			Tracer.traceLog( "performDiscoveryRequest","plugin was found.", Logger.INFO);
			dd.performDiscoveryRequest(request, data);
		}
	}
	
	/**
	 * perform the request
	 */
	public static void performDeviceRequest(String request, Socket socket, String pluginName){

		DeviceDiscovery dd = plugins.get(pluginName);
		if (dd != null){
			
			dd.performDeviceRequest(request, socket);
			
		}else{
			Tracer.traceLog( "performDeviceRequest","unable to find discovery plugin for " + pluginName, Logger.INFO);
		}
	}
	
	/**
	 * perform the request
	 */
	public static void performDeviceRequest(String request, String macAddress, String pluginName){
		
		DeviceDiscovery dd = plugins.get(pluginName);
		if (dd!=null){
			
			dd.performDeviceRequest(request, macAddress);
			
		}else{
			Tracer.traceLog( "performDeviceRequest","unable to find discovery plugin for " + pluginName, Logger.INFO);
		}
	}
	
	/**
	 * Method that handles additional device requests such as reboots 
	 * @param request - request sent from the server
	 * @param pluginName - name of the plugin associated with request
	 * @return the data created from request (null if nothing being sent back)
	 */
	public static String getDiscoveryRequest(HttpServletRequest request,String pluginName){
		
		String str = null;
		
		DeviceDiscovery dd = plugins.get(pluginName);
		if (dd!=null){
			
			str = dd.getDiscoveryRequest(request);
			
		}else{
			Tracer.traceLog( "getDiscoveryRequest","unable to find discovery plugin for " + pluginName, Logger.INFO);
		}
		
		return str;
	}
	
	/**
	 * needed for the plugin testing; will handle the arguments that are passed into the test function
	 * 
	 * @param buff - the request
	 * @param args - the arguments of the request
	 * @param pluginName - name of the plugin associated with request
	 * @return results to send back to the test function
	 */
	public static String getDiscoveryRequest(String buff, String [] args, String pluginName) {
		
		String upnpTest = null;
		
		DeviceDiscovery dd = plugins.get(pluginName);
		
		if (dd != null){
			
			upnpTest = dd.getDiscoveryRequest(buff, args);
			
		}else{
			Tracer.traceLog( "getDiscoveryRequest","unable to find discovery plugin for " + pluginName, Logger.INFO);
		}

		return upnpTest;
	}
	
	/**
	 * returns the discover data of the device from the first plugin that holds it
	 * @param macAddress - the device mac
	 * @return the discover data, or an empty string if no plugin holds the device
	 */
	public static String getDiscoverData(String macAddress){
		
		Device dev = null;
		String ret = "";
		
		// Plugins are asked in sorted key order, and the first one holding the MAC supplies the
		// data. A plugin that throws is logged and skipped.
		Iterator iter = plugins.keySet().iterator();
		while (iter.hasNext()) {
			try{
				Object mKey = iter.next();
				
				String strKey = mKey.toString();
				DeviceDiscovery dd = plugins.get(strKey);
				
				dev = dd.getDevice(macAddress);
				
				if (dev != null){
					ret = dd.getDiscoverData(macAddress);
					break;
				}
			}catch(Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			if (dev != null){
				break;
			}
		}
		return ret;
	}
			
    /**
     * Initiate the discovery of the Pelmetra devices
     */
    public void initiateDiscovery(){
    	
       	Tracer.traceLog("initiateDiscovery","Starting Main Device Discovery Process.", Logger.INFO);

       	try{
       		
       		//this loads the plugin classes
       		loadDeviceDiscoveryPlugins();
    			
			Iterator iter = plugins.keySet().iterator();
			while (iter.hasNext()) {
				
				try{
					
					// A failure in one plugin is logged and the loop goes on with the rest.
					Object mKey = iter.next();
					String strKey = mKey.toString();
					Tracer.traceLog("initiateDiscovery","Attempting to grab " + strKey + " discovery process.", Logger.INFO);

					DeviceDiscovery dd = plugins.get(strKey);
					
					if (dd!=null){

						Tracer.traceLog("initiateDiscovery","Starting " + dd.getType() + " Device Discovery Process.", Logger.INFO);

						/*
	 					* Create a new thread for the plugin
	 					*/
	  					new Thread(dd).start();
					}
					
				} catch (Exception e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			
			if (firstRun){
				
				String buff[] = new String[1];
				buff[0] = "test";
				// The array needs one element; only its length matters here, since the text is a
				// placeholder.
				performDiscoveryRequest("scan_found", buff, PELMETRA_DISC);
				
				firstRun = false;
			}
			
			// The 2000 ms pause gives the new threads time to start. The running state checked
			// below is only written to the trace log.
			Thread.sleep(2000);
			//give the plugins a moment, then log whether each is running
			iter = plugins.keySet().iterator();
			while (iter.hasNext()) {
				
				try{
					Object mKey = iter.next();
					String strKey = mKey.toString();
					
					DeviceDiscovery dd = plugins.get(strKey);
					
					Tracer.traceLog("initiateDiscovery","Device Discovery plugin" + strKey + " is running? " + dd.isRunning(), Logger.INFO);

				} catch (Exception e) {
					
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
    	
		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}//end try/catch
    }//end initiateDiscovery method
    
    /**
     * Method that loads each DeviceDiscovery plugin
     */
    public static void loadDeviceDiscoveryPlugins(){
    	
		try{
			
			// The loader's map is locked while its keys are walked, because iterating a
			// synchronized map view needs the caller to hold its lock.
			SortedMap rHashMap = pluginLoader.getPlugins();
			
			//lock the plugin map while iterating over it
			synchronized (rHashMap){
				Iterator iter = rHashMap.keySet().iterator();
				
			    while (iter.hasNext()) {
			    	try{
						Object mKey = iter.next();
						String strKey = mKey.toString();
						
						Class dd = pluginLoader.getPluginClass(strKey);
						
						if (dd != null){
							
							DeviceDiscovery disc = null;
							
							try{
								// The plugin class needs an accessible no-argument constructor. A
								// class that is not a DeviceDiscovery fails the cast; the outer
								// catch logs it and goes on to the next key.
								disc = (DeviceDiscovery)dd.newInstance();//try and init the class
								
								if (disc != null){
									plugins.put(strKey, disc);//add the plugin to the collection
								}else{
									Tracer.traceLog( "loadDeviceDiscoveryPlugins","Unable to intialize device discovery plugin with type: " + strKey, Logger.INFO);
								}
							}catch (InstantiationException e) {
								Tracer.traceLog( "loadDeviceDiscoveryPlugins","Unable to intialize device discovery plugin with type: " + strKey, Logger.INFO);
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (IllegalAccessException e) {
								Tracer.traceLog( "loadDeviceDiscoveryPlugins","Unable to intialize device discovery plugin with type: " + strKey, Logger.INFO);
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
						}else{
							Tracer.traceLog( "loadDeviceDiscoveryPlugins","Unable to find device discovery plugin with type: " + strKey, Logger.INFO);
						}
			    	}catch(Exception e){
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
			    
			    }
			}

    	}catch(Exception e){
			Tracer.traceLog( "loadDeviceDiscoveryPlugins","Exception while attempting to get plugin classes.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
    }
    
    /**
     * Method reads the list of IP addresses that should not be discovered.
     */
    public static synchronized void loadBlackList(){
    	//get the blacklisted items
		File blacklisted = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "blacklist.txt");
	    
	    try {
	    	// Creates an empty file on first use so the read below finds nothing instead of
	    	// failing. The conf directory itself must already exist.
	    	blacklisted.createNewFile();
	    	
	    	BufferedReader bf = new BufferedReader(new FileReader(blacklisted));
	    	String inputLine = null;
			
	    	// One IP per line, kept exactly as read, so spaces around an address make the line
	    	// fail validation or the match. The map is not cleared first, so loading again adds to
	    	// the current entries.
	    	while((inputLine = bf.readLine())!= null) {

	    		if (SettingsUtilities.validateIP(inputLine)){
	    			blackList.put(inputLine, inputLine);
	    		}else{
	    			Tracer.traceLog("loadBlackList", "data returned was not a valid IP!", Logger.INFO);
	    		}
	    	}
	    	bf.close();
		} catch (FileNotFoundException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (IOException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
    }
    
    /**
     * method that checks if a specific ip is in the blackList
     * @param ipAddress - the ip to see if it is in the list or not
     * @return true found in the list, false if it is not
     */
	public static boolean isBlackListed(String ipAddress){

		// Exact string match on the stored text; no normalising of the address is done.
		return blackList.containsKey(ipAddress);
	}
    
	/**
	 * method that removes a specific ip from the blackList.  Aids in the removal of a
	 * device from the discovery database
	 * @param ipAddress - String, ip address to be removed from the list
	 */
	public static synchronized void removeFromBlackList(String ipAddress){
		
		if (blackList.containsKey(ipAddress)){
			blackList.remove(ipAddress);
		}
	}
	
	/**
	 * method used to add a device to the blackList.  This should be used with caution as a
	 * black listed device will not be discovered until this IP is removed from the black list.
	 * @param ipAddress - String, ip address to be added to the blacklist
	 */
	public static synchronized void addBlackListedIP(String ipAddress){
		blackList.put(ipAddress, ipAddress);
	}
	
	/**
     * Method that saves the IP addresses that should not be discovered.
     */
	public static void saveBlackList(){
		//get the blacklisted items
		SortedMap blackList = MainDiscovery.getBlackList();
	    BufferedWriter bf = null;
	   
	    if (blackList != null){
	    	
	    	try{
	    		// The path is URL-decoded before use, so percent escapes in user.dir are resolved.
	    		bf = new BufferedWriter(new FileWriter(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "blacklist.txt", "UTF-8")));

	    		try {
					Iterator iter = blackList.keySet().iterator();
					
				    while (iter.hasNext()) {
				    	String ipAddr = (String)iter.next();
				    	bf.write(ipAddr + "\n");
				    }
					
			    } catch (IOException ex) {
				    // The finally block below still closes the file before this return takes
				    // effect.
				    return;
			    } finally {
				    bf.close();
			    }
	    	}catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	    }
	}
	
	/**
	 * Method that simply returns the blackList which contains devices to not auto 
	 * discover
	 */
	public static SortedMap<String,String> getBlackList(){

		
		return blackList;
	}
	
	/**
	 * method that loops through the list of devices and adds the non black listed 
	 * devices to a new checked list
	 * @param devices - list of devices to check
	 * @return a list of non black listed devices
	 */
	public static synchronized SortedMap<String,Device> addNonBlacklisted(SortedMap<String,Device> devices){
		
		//temp list
		SortedMap<String,Device> checked = Collections.synchronizedSortedMap(new TreeMap<String,Device>());
		// Any exception, for example a null device, ends the scan quietly and returns the devices
		// checked so far.
		try{
			
			Set mKey = devices.keySet();
			Iterator iter = mKey.iterator();
			
			while(iter.hasNext()){
				
				String macAddr = (String)iter.next();
				Device dev = (Device)devices.get(macAddr);
				boolean value = MainDiscovery.isBlackListed(dev.getStringIp());
				
				if (!value){
					checked.put(dev.getMacAddress(), dev);
				}else{
					Tracer.traceLog( "addNonBlacklisted","Device black listed!!!!: " + dev.getName() + " at IP " + dev.getStringIp(), Logger.INFO);
				}
			}
		}catch(Exception e){
		}
		
		return checked;
	}
	/**
	 * updates the device status in each plugin that holds the device
	 *
	 */
	public static void updateDeviceStatus(String macAddress, int pos){

		// Held for the whole loop so the plugin map cannot change while it is being walked.
		synchronized (plugins) {
			Iterator iter = plugins.keySet().iterator();

			while (iter.hasNext()) {

				try{
					Object mKey = iter.next();
					String strKey = mKey.toString();

					DeviceDiscovery dd = plugins.get(strKey);

					// Every plugin that holds the MAC is updated, not just the first one.
					boolean found = dd.findDevice(macAddress);

					if (found){
						dd.updateDeviceStatus(macAddress, pos);
					}
				} catch (Exception e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
	}
	

	/**
	 * removeDevice asks every plugin to remove the device
	 * @return true if any plugin removed it
	 */
	public static boolean removeDevice(String macaddress){
		
		boolean removed = false;
		try{
			
			Tracer.traceLog("removeDevice", "attempting to remove device with mac: " + macaddress, Logger.INFO);
			boolean returned = false;

			// All plugins are asked; it does not stop at the first removal.
			Iterator iter = plugins.keySet().iterator();

			while (iter.hasNext()) {

				try{

					Object mKey = iter.next();
					String strKey = mKey.toString();

					Tracer.traceLog("removeDevice", "trying from plugin: " + strKey, Logger.INFO);
					
					DeviceDiscovery dd = plugins.get(strKey);
					returned = dd.removeDevice(macaddress);

				}catch(Exception e){
					Tracer.traceLog("removeDevice", "Exception occured for calling plugin", Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}

				
				// Once any plugin has reported a removal, the result stays true.
				if (returned){
					
					removed = returned;
				}
			}
		}catch(NullPointerException e){
			Tracer.traceLog("removeDevice", "NullPointerException occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}catch(Exception e){
			Tracer.traceLog("removeDevice", "Exception occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		return removed;
	}

	/**
	 * searches through the hashmap to find the device
	 * @param mac - the device mac we are looking for
	 * @return - the device object
	 */
	public static Device getDevice(String mac){
		Device dev = null;

		Iterator iter = plugins.keySet().iterator();
		while (iter.hasNext()) {
			try{
				Object mKey = iter.next();
				String strKey = mKey.toString();

				DeviceDiscovery dd = plugins.get(strKey);

				// First plugin in sorted key order that knows the MAC wins.
				dev = dd.getDevice(mac);
				if (dev != null){
					break;
				}
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}

		return dev;
	}

    /**
     * Method which gets the DiscoveredDevice values and returns them to the calling class
	 * @return SortedMap of device objects
	 */
	public static SortedMap<String,Device> getDiscovered(){

		if (currDevices != null){
			// Cleared outside the lock, so a concurrent reader can briefly see an empty map.
			currDevices.clear();
		}
		
		if (plugins != null && plugins.size() > 0){
			
			synchronized (currDevices) {

				Iterator iter = plugins.keySet().iterator();

				while (iter.hasNext()) {

					try{
						Object mKey = iter.next();
						String strKey = mKey.toString();

						DeviceDiscovery dd = plugins.get(strKey);
						
						SortedMap<String, Device> disc = dd.getDiscovered();
						// When two plugins report the same key, the one later in key order
						// overwrites the earlier one.
						currDevices.putAll(disc);

					} catch (Exception e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
			}
		}

		Tracer.traceLog( "getDiscovered","There are " + currDevices.size() + " devices found.", Logger.INFO);
		
		return currDevices;
	}
	
	/**
	 * searches the devices looking for the specific plugin and returnd a list of devices with the 
	 * associated type
	 * @param pluginName
	 * @return
	 */
	public static SortedMap<String,Device> getDiscovered(String pluginName){
		
		SortedMap<String,Device> currDevices = null;
		
		if (plugins != null && plugins.size() > 0){
			
			DeviceDiscovery dd = plugins.get(pluginName);

			if (dd != null){
				// Returns the plugin's own map, or null when the name is unknown or no plugins are
				// loaded.
				currDevices = dd.getDiscovered();
			}
		}

		return currDevices;
	}
	
	/**
	 * searches the devices looking for the specific plugin and returnd a list of devices with the 
	 * associated type
	 * @param filter
	 * @return
	 */
	public static SortedMap<String,Device> getDiscovered(String filter, String pluginName){
		
		SortedMap<String,Device> currDevices = null;
		
		if (plugins != null && plugins.size() > 0){
			DeviceDiscovery dd = plugins.get(pluginName);

			if (dd != null){
				currDevices = dd.getDiscovered(filter);
			}
		}

		return currDevices;
	}
	
	/**
	 * getSensorData grabs the sensor data from the specified device
	 * @param mac - the Device ID
	 * @return sensor data as a string
	 */
	public static String getSensorData(String mac, String pluginName){

		String currDevices = null;

		if (plugins != null && plugins.size() > 0){

			DeviceDiscovery dd = plugins.get(pluginName);

			if (dd != null){
				currDevices = dd.getSensorData(mac);
			}
		}

		return currDevices;
	}

	/**
	 * getDisplaySensors grab the enabled sensors from discovered devices
	 * @param mac
	 * @return
	 */
	public static String getDisplaySensors(String mac, String pluginName){

		String enSensor = null;
		if (plugins != null && plugins.size() > 0){

			DeviceDiscovery dd = plugins.get(pluginName);

			if (dd != null){
				enSensor = dd.getDisplaySensors(mac);
			}
		}

		return enSensor;
	}

	/**
	 * get's a string value of the sensors that are active for alerts
	 * @return the alert sensors, or an empty string
	 */
	public static String getAlertSensors(String macAddr){

		String active = "";//the default value unless otherwise
		if (plugins != null && plugins.size() > 0){
			
			Iterator iter = plugins.keySet().iterator();

			while (iter.hasNext()) {

				try{
					Object mKey = iter.next();
					String strKey = mKey.toString();

					DeviceDiscovery dd = plugins.get(strKey);

					// No break here, so when several plugins hold the MAC the last one in key
					// order decides. An empty string means none does.
					if (dd.getDevice(macAddr) != null){
						active = dd.getAlertSensors(macAddr);
					}
				}catch(Exception e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}

		return active;
	}
	
	/**
	 * set the device by searching for the correct one to set
	 * @param dev - the device to set
	 */
	public static void setDevice(Device dev){

		synchronized (plugins) {
			Iterator iter = plugins.keySet().iterator();

			while (iter.hasNext()) {

				try{
					Object mKey = iter.next();
					String strKey = mKey.toString();

					DeviceDiscovery dd = plugins.get(strKey);
					
					// Every plugin that already holds this MAC receives the device.
					boolean obj = dd.getDevice(dev.getMacAddress()) != null;

					if (obj){
						dd.setDevice(dev);
					}
				}catch(Exception e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
	}

	/**
	 * updates the alert status in each plugin that holds the device
	 * @param dev - Device to add update alert status for
	 */
	public static void updateAlertStatus(Device dev){

		if (dev != null){
			synchronized (plugins) {
				Iterator iter = plugins.keySet().iterator();

				while (iter.hasNext()) {

					try{
						Object mKey = iter.next();
						String strKey = mKey.toString();

						DeviceDiscovery dd = plugins.get(strKey);

						boolean found = dd.findDevice(dev.getMacAddress());

						if (found){
							dd.updateAlertStatus(dev);
						}
					} catch (Exception e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * method that will check the plugins for the 
	 * specified mac address
	 * @param mac - String
	 * @return true if found
	 */
	public static boolean findDevice(String mac){

		boolean found = false;
		// A null MAC is only logged and gives false.
		if (mac != null){
			
			Iterator iter = plugins.keySet().iterator();

			while (iter.hasNext()) {

				try{
					Object mKey = iter.next();
					String strKey = mKey.toString();

					DeviceDiscovery dd = plugins.get(strKey);

					found = dd.findDevice(mac);

					if (found){
						break;
					}
				}catch(Exception e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());	
				}
			}

		}else{
			Tracer.traceLog("MDT-setDevice", "Invalid mac was passed", Logger.INFO);
		}
		return found;
	}
	
	/**
	 * find by the specific IP address
	 * @param ip
	 * @return
	 */
	public static Device findByIP(String ip){
		
		Device dev = null;
		
		Iterator iter = plugins.keySet().iterator();
		
		//look through the different plugins 
		while (iter.hasNext()) {
			
			try{
				
				Object mKey = iter.next();
				String strKey = mKey.toString();

				DeviceDiscovery dd = plugins.get(strKey);
				
				// First plugin in key order with a device at this IP wins.
				dev = dd.findByIP(ip);
				if (dev != null){
					break;
				}
			}catch(Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}

		return dev;
	}

	/**
	 * isLoaded lets the other class know if the device discovery is finished
	 * @return boolean if discovery has completed
	 */
	public static boolean isLoaded(){
		
		// True only when every plugin reports loaded, and also true when no plugins exist. A
		// plugin that throws is logged and does not count as unloaded.
		boolean loaded = true;
		
		Iterator iter = plugins.keySet().iterator();

		while (iter.hasNext()) {

			try{
				Object mKey = iter.next();
				String strKey = mKey.toString();

				DeviceDiscovery dd = plugins.get(strKey);
				
				if (dd != null){
					
					boolean isLoad = dd.isLoaded();
					
					if (!isLoad){

						loaded = isLoad;
					}
				}
			}catch(Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		
		return loaded;
	}
	
	/**
	 * isLoaded lets the other class know if the device discovery is finished
	 * @return boolean if discovery has completed
	 */
	public static boolean isLoaded(String pluginName){

		try{
			
			// An unknown name throws here, which is caught and reported as not loaded.
			DeviceDiscovery dd = plugins.get(pluginName);

			if (!dd.isLoaded()){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return false;
		}
	}
	
	/**
	 * checks whether every plugin has scanned
	 * @return
	 */
	public static boolean hasScanned(){

		// Same rule as isLoaded(): all plugins must have scanned, and an empty set counts as
		// scanned.
		boolean loaded = true;

		Iterator iter = plugins.keySet().iterator();

		while (iter.hasNext()) {

			try{
				Object mKey = iter.next();
				String strKey = mKey.toString();

				DeviceDiscovery dd = plugins.get(strKey);

				if (dd != null){

					boolean isLoad = dd.hasScanned();

					if (!isLoad){

						loaded = isLoad;
					}
				}
			}catch(Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}

		return loaded;
	}

	/**
	 * getInterval returns the interval for the device discovery
	 * @return int interval
	 */
	public static int getInterval(String pluginName){
		
		try{
			
			DeviceDiscovery dd = plugins.get(pluginName);
			
			// An unknown name makes this throw, and the method then returns 0.
			int inter = dd.getInterval();
			
			return inter;
		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * sets the interval on every plugin
	 */
	public static void setInterval(int value){
		
		synchronized (plugins) {
			Iterator iter = plugins.keySet().iterator();

			while (iter.hasNext()) {

				try{
					Object mKey = iter.next();
					String strKey = mKey.toString();

					DeviceDiscovery dd = plugins.get(strKey);

					if (dd != null){

						// The interval goes through the generic settings request as its decimal
						// text, e.g. 30 becomes "30".
						dd.performSettingsRequest("interval", Integer.toString(value));
					}
				}catch(Exception e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
	}
	
	/**
	 * setInterval
	 * @param value
	 * @param pluginType
	 */
	public static void setInterval(int value, String pluginType){
		try{
			
			DeviceDiscovery dd = plugins.get(pluginType);

			if (dd != null){

				dd.performSettingsRequest("interval", Integer.toString(value));
			}
		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * getTCPIP retrieves the tcpip class for access from the other classes
	 * @return the tcpip class to be used for communication with the devices
	 */
	public static tcpip getTCPIP(){
		return tp;
	}

	/**
	 * checks whether any plugin is running
	 * @return
	 */
	public static boolean isRunning(){
		
		// True as soon as any one plugin is running.
		boolean looking = false;

		Iterator iter = plugins.keySet().iterator();

		while (iter.hasNext()) {

			try{
				Object mKey = iter.next();
				String strKey = mKey.toString();

				DeviceDiscovery dd = plugins.get(strKey);

				if (dd.isRunning()){

					looking = true;

					break;
				}
			}catch(Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		
		return looking;
	}
	
	/**
	 * checks whether the given plugin is running
	 * @return
	 */
	public static boolean isRunning(String pluginType){
		boolean running = false;
		
		try{
			
			// An unknown name is caught and reported as not running.
			DeviceDiscovery dd = plugins.get(pluginType);

			if (!dd.isRunning()){
				running = false;
			}else{
				running = true;
			}
		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		
		return running;
	}

	/**
	 * returns if the discovery process needs to be stopped or not
	 * @return
	 */
	public static boolean isStopped(){

		// True only when every plugin is stopped, and also when no plugins exist.
		boolean stop = true;

		Iterator iter = plugins.keySet().iterator();

		while (iter.hasNext()) {

			try{
				Object mKey = iter.next();
				String strKey = mKey.toString();

				DeviceDiscovery dd = plugins.get(strKey);

				if (!dd.isStopped()){

					stop = false;

					break;
				}
			}catch(Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}

		return stop;
	}
	
	/**
	 * isStopped checks the specific plugins stop value
	 * @param pluginType
	 * @return if the discovery is stopped
	 */
	public static boolean isStopped(String pluginType){

		try{
			
			DeviceDiscovery dd = plugins.get(pluginType);

			return dd.isStopped();
		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			// An unknown name counts as stopped.
			return true;
		}
	}
	
	/**
	 * asks every plugin to stop its thread
	 * 
	 */
	public static void stopThread(){
		
		// Re-arms the one-time "scan_found" request for the next initiateDiscovery().
		firstRun = true;
		synchronized (plugins) {
			Iterator iter = plugins.keySet().iterator();

			while (iter.hasNext()) {

				try{
					Object mKey = iter.next();
					String strKey = mKey.toString();

					DeviceDiscovery dd = plugins.get(strKey);

					dd.stopThread();
				}catch(Exception e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
	}
	
	/**
	 * 
	 * @param pluginType
	 */
	public static void stopThread(String pluginType){
		
		try{
			
			DeviceDiscovery dd = plugins.get(pluginType);

			dd.stopThread();

		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}

	/**
	 * refresh
	 */
	public static void refresh(){
		
		synchronized (plugins) {
			Iterator iter = plugins.keySet().iterator();

			while (iter.hasNext()) {

				try{
					Object mKey = iter.next();
					String strKey = mKey.toString();

					DeviceDiscovery dd = plugins.get(strKey);

					if (dd.isRunning()){
						dd.refresh();
					}else{
						Tracer.traceLog( "refresh","Discovery Plugin, " + dd.getType() + " wasn't running, starting in new thread", Logger.INFO);
						// A plugin that is not running is started again on a new thread using the
						// same instance.
						new Thread(dd).start();
					}
				}catch(Exception e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
	}
	
	/**
	 * refresh
	 * @param pluginType
	 */
	public static void refresh(String pluginType){
		try{
			
			DeviceDiscovery dd = plugins.get(pluginType);
			
			if (dd.isRunning()){
				
				dd.refresh();
				
			}else{
				Tracer.traceLog( "refresh","Discovery Plugin, " + dd.getType() + " wasn't running, starting in new thread", Logger.INFO);
				new Thread(dd).start();
			}
		}catch(Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}

	/**
	 * returns the specific port used in communication
	 * @return - the TMP Port
	 */
	public static int getTMPPort(){
		return TMP_PORT;
	}
	
	/**
	 * returns the int value for the configuration query
	 * @return - int of the query
	 */
	public static int getQuery(){
		return CONF_QUERY;
	}
	
	/**
	 * returns the int value for the configuration query
	 * @return - int of the query
	 */
	public static int getQuery0(){
		return CONF_QUERY0;
	}
	
	/**
	 * returns the int value for the configuration query
	 * @return - int of the query
	 */
	public static int getQuery3(){
		return CONF_QUERY3;
	}
	
	/**
	 * returns the int value for the version query
	 * @return - int of the query
	 */
	public static int getVerQuery(){
		return VER_QUERY;
	}
	
	/**
	 * returns the int value for the setup length
	 * @return - int of the query
	 */
	public static int getSetupLength(){
		return SETUP_LENGTH;
	}
	
	/**
	 * Method that returns the value of the UDPDisabled flag.
	 */
	public static boolean isUDPDisabled(){		
		return UDPDisabled;
	}
	
	/**
	 * disable or enable the UDP discovery
	 * 
	 * @param flag - boolean
	 */
	public static void setUDPdiscovery(boolean flag){
    	
    	UDPDisabled = flag;
    	
    	// Devices are moved to TCP before the plugin hears of the change.
    	if (UDPDisabled){
    		setDevicesTCP();
    	}
    	
		// Only the PELMETRA_DISC plugin is told. Exceptions here are dropped without logging.
		try{
			DeviceDiscovery dd = plugins.get(PELMETRA_DISC);

			if (dd!=null){
				Tracer.traceLog( "setUDPdiscovery","setting udp discovery to state of: " + flag, Logger.INFO);
				dd.performSettingsRequest("udp_enable", Boolean.toString(flag));
			}else{
				Tracer.traceLog( "setUDPdiscovery","plugin type of (" + PELMETRA_DISC + ") not found!", Logger.INFO);
			}
		}catch(Exception e){
			
		}
    }
	
    /**
     * Method that returns the value of the disable_auto_discover state.
     *
     * @return
     */
    public static boolean isAutoDiscoverDisabled(){
        return disable_auto_discover;
    }

    /**
     * disable or enable the AUTO discovery
     */
    public static void setAutoDiscovery(boolean flag){
    	
    	disable_auto_discover=flag;
    	
		try{
			// Only the PELMETRA_DISC plugin receives this setting.
			DeviceDiscovery dd = plugins.get(PELMETRA_DISC);
			
			if (dd!=null){
				
				Tracer.traceLog( "setAutoDiscovery","setting auto discovery to state of: " + flag, Logger.INFO);
				dd.performSettingsRequest("auto_disc", Boolean.toString(flag));
			}else{
				Tracer.traceLog( "setAutoDiscovery","plugin type of (" + PELMETRA_DISC + ") not found!", Logger.INFO);
			}
			
		}catch(Exception e){
			
		}
    }
    
    /**
     * addManualDevices is used to add devices manually
     * @param manualList - SortedMap of devices
     * @param typeManual - an int holding the type of discovery added
     * @param pluginType - plugin type to hold the devices
     */
    public static synchronized void addManualDevices(SortedMap<String,Device> manualList, int typeManual, String pluginType){
    	
    	try{
			DeviceDiscovery dd = plugins.get(pluginType);
			if (dd!=null){
				// A null list throws here, and the catch below drops it without logging.
				Tracer.traceLog( "addManualDevices","adding " + manualList.size() + " devices.", Logger.INFO);
				dd.addManually(manualList, typeManual);
			}else{
				Tracer.traceLog( "addManualDevices","plugin type of (" + pluginType + ") not found!", Logger.INFO);
			}
			
		}catch(Exception e){
			
		}
    }
    
    /**
     * adds a device manually 
     * @param dev - Device
     * @param typeManual - specific type
     * @param pluginType - specific plugin
     */
    public static synchronized void addManualDevice(Device dev, int typeManual, String pluginType){
    	
    	try{
			DeviceDiscovery dd = plugins.get(pluginType);
			if (dd!=null){
				Tracer.traceLog( "addManualDevices","adding device.", Logger.INFO);
				dd.addManually(dev, typeManual);
			}else{
				Tracer.traceLog( "addManualDevices","plugin type of (" + pluginType + ") not found!", Logger.INFO);
			}
			
		}catch(Exception e){
			
		}
    }
    
    /**
     * directly add a device to the given plugin.
     * @param dev- the device to directly add
     * @param pluginType - the name of the plugin holding the device
     */
    public static synchronized void directlyAddDevice(Device dev, String pluginType){
    	
    	try{
			DeviceDiscovery dd = plugins.get(pluginType);
			if (dd!=null){
				Tracer.traceLog( "addManualDevices","adding device.", Logger.INFO);
				dd.directlyAddDevice(dev);
			}else{
				Tracer.traceLog( "addManualDevices","plugin type of (" + pluginType + ") not found!", Logger.INFO);
			}
			
		}catch(Exception e){
			
		}
    }
    
    /**
     * checks if the given discovery plugin is enabled or not
     * @param pluginType - plugin type
     * @return enable/disabled state
     */
	public static boolean isDiscoveryPluginEnabled(String pluginType){
		
		try{
			DeviceDiscovery dd = plugins.get(pluginType);

			if (dd!=null){
				return dd.getEnabled();
			}else{
				Tracer.traceLog( "isDiscoveryPluginEnabled","plugin type of (" + pluginType + ") not found!", Logger.INFO);
				return false;
			}
			
		}catch(Exception e){
			
		}
    	
    	return false;
    }
    
    /**
     * perform settings request
     * @param field
     * @param value
     */
    public static void performSettingsRequest(String field, String value, String pluginType){
    	
    	try{
			DeviceDiscovery dd = plugins.get(pluginType);

			if (dd!=null){
				dd.performSettingsRequest(field, value);
			}else{
				Tracer.traceLog( "performSettingsRequest","plugin type of (" + pluginType + ") not found!", Logger.INFO);
			}
			
		}catch(Exception e){
			
		}
    }
	
	/**
	 * getDeviceRequest
	 * @param field
	 * @param value
	 * @return
	 */
	public static String[] getDeviceRequest(String field, String[] value){
		
		String[] str = null;
		
		Iterator iter = plugins.keySet().iterator();

		while (iter.hasNext()) {

			try{
				Object mKey = iter.next();
				String strKey = mKey.toString();

				DeviceDiscovery dd = plugins.get(strKey);
				
				// value[0] must be the device MAC. An empty or null array throws for every plugin
				// and the method returns null.
				Tracer.traceLog( "getDeviceRequest","check if device at mac: " + value[0] + " was found: " + dd.findDevice(value[0]));
				
				if (dd.findDevice(value[0])){
					
					str = dd.getDeviceRequest(field, value);
					
					// A plugin that holds the device but answers null lets the next plugin in key
					// order try.
					if (str != null){
						break;
					}
				}

			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		
		return str;
	}
	
	/**
	 * set all currently discovered devices to use TCP discovery
	 */
	private static void setDevicesTCP(){
		
        // This is the shared currDevices map, refreshed from all plugins first.
        SortedMap<String,Device> discov = MainDiscovery.getDiscovered();
        
        Set mSet = discov.keySet();
        synchronized(discov){
            // Walks a copy of the keys, because the puts below write into the same map being read.
            Iterator iter = new TreeMap<String,Device>(discov).keySet().iterator();
    		while (iter.hasNext()) {
    			String mKey = iter.next().toString();
                Device dev = (Device)discov.get(mKey.toString());
                // Sets discovery method 2 on the device that is stored in the map.
                dev.setDiscMeth(2);
                // Stored again under the upper-cased MAC, so a key in any other case leaves a
                // second entry under the original key.
                currDevices.put(dev.getMacAddress().toUpperCase(), dev);
    		}
        }
    }
    
    /**
     * updateDiscoverySettings
     * @param request - the request to handle
     */
    public static void updateDiscoverySettings(HttpServletRequest request){
    	
		Iterator iter = plugins.keySet().iterator();

		while (iter.hasNext()) {

			try{
				Object mKey = iter.next();
				String strKey = mKey.toString();

				DeviceDiscovery dd = plugins.get(strKey);
				
				// Every plugin receives the same request and reads whichever settings it handles.
				dd.updateDiscoverySettings(request);
				
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
    }
    
}
