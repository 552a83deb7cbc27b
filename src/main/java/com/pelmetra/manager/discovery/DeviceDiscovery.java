/*
 * Abstract base for discovery plugins that are both plugin-framework plugins and Runnables. Its
 * constructor reads the missed-scans setting into Device's static missing buffer, so building any
 * subclass resets that threshold for all devices. Subclasses implement device lookup, storage,
 * status updates and request handling. The base gives fixed defaults for optional hooks, plus stop
 * and refresh flags that a subclass's run loop can poll. addNonBlacklisted filters a device map
 * through MainDiscovery's blacklist and returns a new map keyed by MAC address.
 */
package com.pelmetra.manager.discovery;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;

import java.io.Serializable;
import java.net.Socket;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.java.plugin.Plugin;

public abstract class DeviceDiscovery extends Plugin implements Serializable,Runnable{
	/**
	 * Not assigned anywhere in this class, so isRunning reports whatever a subclass stores here.
	 */
	protected boolean running;
        protected boolean stopped;
        /**
         * Set by refresh(), reset to false by the constructor and read through ifRefresh; no code
         * here clears it after a refresh.
         */
        protected boolean refresh;
        protected boolean refresh_discovery;
        
        private String pluginType;
        
        protected void doStart () throws Exception
        {
        }
        
	protected void doStop () throws Exception
        {
        }
        
        //Constructor
        public DeviceDiscovery()
        {
            //missed scans setting, default 3 when missing, invalid or not positive
            if(DMReader.newProps.getProperty("settings.device_missed_scans") != null)
            {
                // A value that is non-numeric or not positive leaves the threshold at 3. For
                // example "5" gives 5, while "0", "-2" or "abc" each give 3.
                String scins = DMReader.newProps.getProperty("settings.device_missed_scans");
                if(scins != null)
                {
                    try
                    {
                        int in = Integer.parseInt(scins);
                        if(in > 0)
                        {
                            // The missing buffer is static on Device, so this one value applies to
                            // every Device, and each new DeviceDiscovery instance overwrites it.
                            Device.setMissingBuffer(in);
                        } 
                        else 
                            Device.setMissingBuffer(3);
                    } 
                    catch(Exception e) {
                        // Integer.parseInt throws NumberFormatException for text such as "3x" or
                        // an empty string, which lands here.
                        Device.setMissingBuffer(3);
                    }
                }
                else
                    Device.setMissingBuffer(3);
            } else 
                Device.setMissingBuffer(3);
            
           // Both flags start false, so a fresh instance is neither marked for refresh nor
           // reported as stopped.
           this.refresh = false;
           this.stopped = false;
        }
        
        //Methods
	public abstract void updateDeviceStatus(String plugin,int status);
        
        public abstract void updateAlertStatus(Device device);
	
	public abstract boolean removeDevice(String key);
        
        public abstract Device getDevice(String key);
        
        public abstract SortedMap<String,Device> getDiscovered();
        
        public abstract void setDevice(Device d);
        
        public abstract boolean findDevice(String key);
        
        public abstract Device findByIP(String ip);
        
        public abstract String getType();
        
        /**
         * The default maps every type code to null; a subclass must override this to name its
         * types.
         */
        public String getDeviceDiscoveryType(int type)
        {
            return null;
        }
        
        public abstract HttpServletRequest performDiscoveryRequest(HttpServletRequest req, HttpServletResponse res);
        
        public abstract void performDiscoveryRequest(String plugin, String params[]) ;
        
        public abstract String getDiscoveryRequest(HttpServletRequest req);    
        
        public abstract String[] getDeviceRequest(String request, String ip[]);
        
        public abstract String getDiscoveryRequest(String plugin, String params[]);
        
        public abstract String getDiscoverData(String plugin);

        public abstract String getSensorData(String plugin);
        
        public abstract void performDeviceRequest(String ip,String plugin);
        
        public abstract void performSettingsRequest(String plugin, String settings);
        
        public abstract boolean getEnabled();
        
        public abstract boolean isLoaded();
	 /**
	  * The default ignores the socket and does not close it.
	  */
	 public void performDeviceRequest(String ip,Socket socket)
         {
         
         }
        
	    public String getPluginType()
            {
                return this.pluginType;
            }
            
	    public void addManually(SortedMap<String,Device> list, int port)
            {
                
            }

	    public void addManually(Device device, int port)
            {

            }
            
	    public void directlyAddDevice(Device d)
            {
                
            }

	    public abstract boolean hasScanned();
            
            public abstract String getDiscoveredType(int index);
            
            public abstract void updateDiscoverySettings(HttpServletRequest req);
            
	    /**
	     * Holds map's own monitor while iterating, so a synchronized map cannot change mid-loop.
	     * Each device whose IP is not blacklisted is put into a new synchronized TreeMap under its
	     * upper-cased MAC, not under its original key. Two devices with the same MAC leave only
	     * the one met last in key order. Any exception, for example a null Device value, ends the
	     * loop and returns what was copied so far.
	     */
	    public synchronized SortedMap<String,Device> addNonBlacklisted(SortedMap<String,Device> map)
            {
                SortedMap<String,Device> temp = (SortedMap<String,Device>)Collections.synchronizedSortedMap(new TreeMap<String,Device>());
                synchronized(map)
                {
                    try
                    {
                        Set<String> keyset = map.keySet();
                        Iterator<String> itr = keyset.iterator();

                        String device;
                        Device d;
                        while(itr.hasNext())
                        {
                                device = itr.next();
                                d = map.get(device);

                                // The blacklist check is by IP, delegated to MainDiscovery.
                                if(!isBlackListed(d.getStringIp()))
                                     temp.put(d.getMacAddress(),d);
                                else
                                    Tracer.traceLog("addNonBlacklisted", "Device black listed!!!!: " + d.getName() + " at IP " + d.getStringIp(), Logger.INFO);
                        }
                    } catch(Exception e) {
                    }
                }
                // The map is new, but its values are the same Device objects as in the input map.
                return temp;
            }
            
	    public static boolean isBlackListed(String ip)
            {
                return MainDiscovery.isBlackListed(ip);
            }
            
	    public static SortedMap<String,String>  getBlackList()
            {
                return MainDiscovery.getBlackList();
            }
            
	    public void setInterval(int interval)
            {
                
            }
            
            /**
             * Always 15, whatever is passed to setInterval, which does nothing here.
             */
            public int getInterval()
            {
                return 15;
            }
            
            /**
             * Only sets the flag and interrupts no thread, so stopping depends on code that reads
             * isStopped.
             */
            public void stopThread()
            {
                this.stopped = true;
            }
            
            public boolean isStopped()
            {
                return this.stopped;
            }
            
            public boolean isRunning()
            {
                return this.running;
            }
            
            public void refresh()
            {
                this.refresh = true;
            }
            
            public boolean ifRefresh()
            {
                return this.refresh;
            }
	    
	    /**
	     * The default returns null for every type, unlike the abstract no-argument getDiscovered.
	     */
	    public SortedMap<String,Device> getDiscovered(String type)
            {
                return null;
            }

	    /**
	     * The default returns 0 for any IP and sensor, and the sensor-list defaults return an
	     * empty string.
	     */
	    public double getSensorValue(String ip,int sensorID,int subID)
            {
                return 0;
            }

	    public String getDisplaySensors(String ip) 
            {
                String sensorList = "";

                return sensorList;
            }

	    public String getAlertSensors(String ip) 
            {
                String sensorList = "";

                return sensorList;
            }
}
