package com.pelmetra.manager.plugins.discovery.pelmetra;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.DeviceDiscovery;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.json.devicedata.DeviceData;
import com.pelmetra.manager.json.devicedata.Sensor;
import com.pelmetra.manager.json.devicedata.SignalTower;
import com.pelmetra.manager.json.devicedata.SignalTowerSen;
import com.pelmetra.manager.json.devicedata.SignalTowerSensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.plugins.discovery.devices.pelmetra.PELMETRADevice;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.Format;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of the Device Discovery Interface.
 * This is the plugged in implementation that allows us to discover
 * PELMETRA devices within our application.
 * 
 * This will do the heavy lifting of the application. We will be
 * doing our UDP discover within this class, as well as using
 * the TCPscanner for TCPscanning. 
 */
public class PELMETRADiscovery extends DeviceDiscovery
{
   /** Used to define that the device was discovered via UDP */
   public final static int UDP_DISCOVERED = 1;
   
   /** Used to define that the device was via TCPscan. */
   public final static int TCP_DISCOVERED = 2;
   
   /** All currently found devices */
   private SortedMap<String, Device> foundDevices = null;
   
   /** contains devices found in previous scan */
   private SortedMap<String, Device> prevDevices = null;
   
   /** contains devices that were found in the current scan */
   private SortedMap<String, Device> currDevices = null;
   
   /** contains devices that were found manually */
   private SortedMap<String, Device> tcpDevices = null;
   
   /** contains devices that were received via getdata POST */
   private SortedMap<String, Device> postDevices = null;
   
   /** default interval between scans, is in seconds */
   private static int SCAN_INTERVAL = 15;
   
   /** stores our tcpip settings. */
   private static tcpip tp;
   
   /** True when UDP discovery is disabled */
   private static boolean UDPDisabled;
   
   /** True when automatic UDP discovery is disabled */
   private static boolean disable_auto_discover;
   
   /** used to discover the devices */
   private static Discovery discover;
   
   /** used to tcpscan the network for device matches */
   private static TCPScanner tcpScan;
   
   /** used to determine if this class has loaded yet */
   private static boolean loaded;
   
   /** determines if a scan has been completed or not */
   private static boolean scanned;
   
   /**
    * Class Constructor.
    * This will initialize all of our class variables. 
    */
   public PELMETRADiscovery()
   {
      loaded = false;
      
      if(DMReader.newProps.getProperty("settings.disc_interval") != null)
      {
         // A non-numeric value throws NumberFormatException from the constructor. Values of 0 or
         // less keep the default of 15. Values from 1 to 14 are accepted here, unlike in
         // setInterval.
         int tst = Integer.valueOf(DMReader.newProps.getProperty("settings.disc_interval").toString());
         if(tst > 0)
         {
            SCAN_INTERVAL = tst;
         }
      }
      
      if(DMReader.newProps.getProperty("settings.disable_udp") != null)
      {
         String tst = DMReader.newProps.getProperty("settings.disable_udp").toString();
         if(tst != null)
         {
            // Only the exact lower-case text "true" sets the flag, because compareTo is
            // case-sensitive. For example, "TRUE" leaves UDP enabled.
            if(tst.compareTo("true") == 0)
               UDPDisabled = true;
            else
               UDPDisabled = false;
         }
         else
            UDPDisabled = false;
      }
      else
         UDPDisabled = false;
      
      if(DMReader.newProps.getProperty("settings.disable_disc") != null)
      {
         String tst = DMReader.newProps.getProperty("settings.disable_disc").toString();
         if(tst != null)
         {
            if(tst.compareTo("true") == 0)
               disable_auto_discover = true;
            else
               disable_auto_discover = false;
         }
         else
            disable_auto_discover = false;
      }
      else
         disable_auto_discover = false;
      
      // These fields are static, so every new instance resets the settings object, the discoverer
      // and the flags shared by all instances.
      tp = new tcpip();
      
      // Synchronized wrappers make single calls thread-safe. Iteration still needs the map's lock.
      foundDevices = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
      prevDevices = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
      currDevices = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
      tcpDevices = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
      postDevices = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
      discover = new Discovery();
      
      loaded = false;
   }
   
   /**
    * Implementation of run() within Runnable.
    * This is the beginning of the discovery process. 
    */
   public void run()
   {
      running = true;
      Tracer.traceLog("ADT","Starting PELMETRA Discovery Process.",Logger.INFO);
      
      // isLoaded reports false from construction until this thread starts.
      loaded = true;
      
      while(!stopped)
      {
         Tracer.traceLog("ADT","****************************",Logger.INFO);
         Tracer.traceLog("ADT","Running PELMETRA device discovery process.",Logger.INFO);
         Tracer.traceLog("ADT","****************************",Logger.INFO);
         try
         {
            InetAddress localAddress = InetAddress.getByAddress(Format.formatIP("0.0.0.0"));
            if(this.tcpDevices.size() > 0)
            {
               Tracer.traceLog("ADT", "There are "+tcpDevices.size()+
                  " TCP discovered devices found.", Logger.INFO);
               // TCP and POST buckets are only emptied by removeDevice, so their devices are
               // offered again on every pass.
               foundDevices.putAll(addNonBlacklisted(tcpDevices));
               Tracer.traceLog("ADT", "There are "+foundDevices.size()+
                  " found discovered devices found.", Logger.INFO);
            }
            if(this.postDevices.size() > 0)
            {
               Tracer.traceLog("ADT", "There are "+postDevices.size()+
                  " getdata POST discovered devices found.", Logger.INFO);
               foundDevices.putAll(addNonBlacklisted(postDevices));
               Tracer.traceLog("ADT", "There are "+foundDevices.size()+
                  " found discovered devices found.", Logger.INFO);
            }
            if(!UDPDisabled)
            {
               // A broadcast runs when auto discovery is on, or when a refresh was requested on
               // the previous pass. Otherwise the devices Discovery already holds are reused
               // without a new broadcast.
               if(!disable_auto_discover || ifRefresh())
               {
                  foundDevices.putAll(addNonBlacklisted(Discovery.
                     broadcastScan(localAddress, false)));
                  // The refresh request is cleared after one broadcast, so the next pass follows
                  // the auto discovery setting again.
                  refresh_discovery = false;
                  Tracer.traceLog("ADT", "Broadcast returned "+foundDevices.size()+" devices.", Logger.WARN);
               }
               else
               {
                  Tracer.traceLog("ADT", "Auto UDP discovery was disabled.", Logger.INFO);
                  foundDevices.putAll(addNonBlacklisted(Discovery.getDiscovered()));
               }
            }
            else
            {
               Tracer.traceLog("ADT", "UDP discovery process disabled.", Logger.INFO);
            }
            // Comparison and display are skipped only when nothing was found now and nothing is
            // current. Otherwise previously known devices are merged in so that missing ones get
            // their status lowered.
            if(foundDevices.isEmpty() && currDevices.isEmpty())
            {
               Tracer.traceLog("ADT", "There were no devices found.", Logger.INFO);
            }
            else
            {
               foundDevices.putAll(compareDevices(foundDevices));
               Tracer.traceLog("ADT","Sending "+foundDevices.size()+
                  " to be scanned.",Logger.INFO);
               Discovery.displayDevices(foundDevices, this);
            }
            // After display, currDevices takes everything Discovery holds, and every current
            // device rechecks its display status.
            currDevices.putAll(Discovery.getDiscovered());
            //launch setup for each status building
            Iterator<Device> disp = currDevices.values().iterator();
            while(disp.hasNext())
            {
               Device statDev = disp.next();
               statDev.checkDisplayStatus();
            }
            
            // foundDevices is emptied so each pass starts fresh. prevDevices keeps accumulating
            // and is the basis for the next comparison.
            foundDevices.clear();
            prevDevices.putAll(currDevices);
            
            // GetData is refreshed after a scan only while it has not finished loading.
            if(!GetData.isLoaded())
            {
               GetData.refresh();
            }
            
            scanned = true;
            Tracer.traceLog("ADT","****************************",Logger.INFO);
            Tracer.traceLog("ADT","Finished PELMETRA device discovery process.",Logger.INFO);
            Tracer.traceLog("ADT","****************************",Logger.INFO);
            
            try
            {
               int i = SCAN_INTERVAL;
               // The interval is slept in one-second steps so that stop or refresh is noticed
               // within about a second. For example, SCAN_INTERVAL 15 means at most 15 sleeps.
               do
               {
                  Thread.sleep(1000);
                  i--;
                  if(stopped || refresh)
                     i = 0;
               }while(i > 0);
            }
            catch(InterruptedException e2)
            {
            }
         }
         catch(UnknownHostException e)
         {
         }
         catch(Exception e)
         {
         }
         
         // check the tracer file size after the completion of each run phase
         Tracer.checkTraceFile();
         
         // A refresh is turned into refresh_discovery so that the next pass broadcasts even while
         // auto discovery is disabled.
         if(refresh)
         {
            refresh_discovery = true;
            Tracer.traceLog("ADT", "Discovery process restarted due to refresh!", Logger.INFO);
            refresh = false;
         }
         // Any exception in the pass skips the sleep, so the next pass starts immediately after
         // the trace-file check and refresh handling.
         loaded = true;
      }
      Tracer.traceLog("ADT", "Discovery process has been stopped!", Logger.INFO);
      running = false;
   }

   /**
    * Implementation of getType() within IDeviceDiscovery class.
    * This returns the discovery type. This can be set to anything
    * in order to improve readability of data. 
    */
   public String getType()
   {
      return "PELMETRA";
   }
   
   /** 
    * Sets our ability to discover devices.
    * If you disable the discovery of your devices then you won't
    * see our devices pop back up into the registry, even in a
    * shutdown state. 
    */
   public synchronized void setUDPdiscovery(boolean set)
   {
      // Passing true disables UDP and moves every current device into the TCP bucket as
      // TCP_DISCOVERED. Passing false only clears the flag, so devices keep their TCP method.
      UDPDisabled = set;
      // if set to true then we must switch all devices to TCP_DISC
      if(UDPDisabled)
      {
         // cycle through all devices adjusting each devices disc meth to TCP_DISC
         setDevicesTCP();
      }
   }
   
   /**
    * Accessor for the UDP discovery flag.
    * @returns
    *       True if UDP discovery is disabled.
    */
   public static boolean isUDPDisabled()
   {
      return UDPDisabled;
   }
   
   /**
    * Allows you to get access to a currently discovered device.
    * If the device wasn't found then you receive a null
    * device.
    * 
    * @param String mac
    *       The mac address of the device to return.
    */
   public Device getDevice(String mac)
   {
      // The lookup is case-sensitive, so a lower-case MAC misses entries stored by setDevice.
      return (Device)currDevices.get(mac);
   }
   
   /**
    * Gets access to all of our discovered devices.
    * This will give you access to all of the currently found devices.
    */
   public SortedMap<String, Device> getDiscovered()
   {
      return currDevices;
   }
   
   /**
    * Allows access to adding a discovered device to our list.
    * This is the method that can be used outside of the UDP methods
    * to propagate an outside process that found/discovered a device
    * that needs to be added to the system. Like TCPscan for example. 
    */
   public void setDevice(Device dev)
   {
      if(!MainDiscovery.isBlackListed(dev.getStringIp()))
      {
         // Keys are upper-cased here, and the blacklist is checked by IP, not MAC.
         currDevices.put(dev.getMacAddress().toUpperCase(), dev);
      }
      else
      {
         Tracer.traceLog("DT-setDevice", "Device, "+dev.getName()+
            " at "+dev.getStringIp()+" not added as it was black listed", Logger.INFO);
      }
   }
   
   /**
    * Sets the discovered device map to be type TCP_DISC.
    * This is used if the UDP discovery process is set to disabled.
    * This will completely set every device to be TCP discovered
    * and copies each into the TCP device map.
    */
   private void setDevicesTCP()
   {
      SortedMap<String, Device> devices = getDiscovered();
      Set<String> s = devices.keySet();
      // Iterating the key set of a synchronized map requires holding the map's lock; without it,
      // concurrent puts could throw ConcurrentModificationException.
      synchronized(devices){
         Iterator<String> all = s.iterator();
         while (all.hasNext()) 
         {
            String current = all.next();
            Device dev = devices.get(current);
            dev.setDiscMeth(TCP_DISCOVERED);
            // Keys in the TCP bucket are upper-cased MACs, so they match keys written by
            // setDevice.
            tcpDevices.put(dev.getMacAddress().toUpperCase(), dev);
         }
      }
   }
   
   /**
    * allows the disabling of the auto discovery process.
    * This will allow the user to determine if they want
    * to run the auto discovery features, or rely upon
    * manual adding of devices. 
    * 
    * @param set
    *    True - Stops auto discovery.
    *    False - Allows auto discovery.
    */
   public static synchronized void setAutoDiscovery(boolean set)
   {
      disable_auto_discover = set;
   }
   
   /**
    * checks if the auto discovery process is disabled or not.
    * 
    * @returns
    *       True if auto discovery is disabled.
    *       False if it's enabled.
    */
   public static boolean isAutoDiscoverDisabled()
   {
      return disable_auto_discover;
   }
   
   /**
    * Gets handle to the TCPIP object.
    * This is so we can retrieve information for other items.
    * 
    * @returns
    *    The tcpip object that houses our settings.
    *    Such as start IP and end IP.
    */
   public static tcpip getTCPIP()
   {
      return tp;
   }
   
   /**
    * Adds devices manually to the discovery process.
    * 
    * @param devices
    *       The data containing the Devices.
    * @param option
    *       1 adds the devices to the TCP device bucket; any other
    *       value is ignored.
    */
   public void addManually(SortedMap<String, Device> devices, int option)
   {
      Tracer.traceLog("addManually", "adding "+devices.size()+" devices using option: "+option, Logger.INFO);
      switch(option)
      {
      case 1:
         // Keys are copied as given, without upper-casing.
         tcpDevices.putAll(devices);
         break;
      default:
         break;
      }
   }
   
   /**
    * Adds single devices into the specific bucket.
    * This will add the device into its specific bucket to be ready
    * for use on the next scan. 
    * @param device
    * @param option
    * <ul>
    * <li> 1 = TCP device bucket</li>
    * <li> 2 = POST device bucket</li>
    * </ul>
    */
   public void addManually(Device device, int option)
   {
      Tracer.traceLog("addManually", "adding device using option: "+option, Logger.INFO);
      switch(option)
      {
      case 1:
         tcpDevices.put(device.getMacAddress().toUpperCase(), device);
         break;
      case 2:
         postDevices.put(device.getMacAddress().toUpperCase(), device);
         break;
      default:
         break;
      }
   }
   
   /**
    * Directly adds a found device to our list. 
    * This will directly add a discovered device into the
    * current list. Discovery methods are not applied. 
    */
   public void directlyAddDevice(Device dev)
   {
      setDevice(dev);
   }
   
   /**
    * Update Device Status.
    * This will update our current status for the device.
    * 
    * @param mac
    *       The mac address of the device.
    * @param newStatus
    *       The status of the device to be updated to.
    */
   public synchronized void updateDeviceStatus(String mac, int newStatus)
   {
      Device d = (Device)currDevices.get(mac);
      if(d != null)
         d.setStatus(newStatus);
   }
   
   /**
    * Updates the alert status of the given device.
    * We're given a device and it needs to be stored into
    * our current and previous device maps.
    * 
    * @param dev
    */
   public void updateAlertStatus(Device dev)
   {
      // In both branches the device is written to currDevices through setDevice, so a blacklisted
      // IP is not added there but is still put into prevDevices.
      if(dev != null)
      {
         Device update = getDevice(dev.getMacAddress());
         if(update != null)
         {
            // we found this device in our list, lets just update the status
            update.setStatus(dev.getStatus());
            // place into our list, thats it.
            setDevice(update);
            prevDevices.put(update.getMacAddress().toUpperCase(), update);
         }
         else
         {
            setDevice(dev);
            prevDevices.put(dev.getMacAddress().toUpperCase(), dev);
         }
      }
   }
   
   /**
    * This method will compare the two maps, the previous discovered
    * and the new ones. Based on the data we will mark a device as
    * missing or not.
    * 
    * First we start with a copy of the devices we found in the current scan
    * 
    * @param found
    *       This tells us all devices we've found in the current
    *       discovery process.
    * @returns
    *       A list of all devices we previously found
    *       and combines this list with the incoming list.
    */
   public SortedMap<String, Device> compareDevices(SortedMap<String, Device> found)
   {
      // The result starts as a copy, so the caller's map is not modified here. Statuses of the
      // devices themselves are changed in place.
      SortedMap<String, Device> fndNew = 
         (SortedMap<String, Device>)Collections.synchronizedSortedMap(
            new TreeMap<String, Device>());
      
      fndNew.putAll(found);
      
      Device changed, check;
      try {
         
         Set<String> s = prevDevices.keySet();
         Iterator<String> all = s.iterator();
         while (all.hasNext()) 
         {
            String current = all.next();
            check = prevDevices.get(current);
            try
            {
               Tracer.traceLog("compareDevices", "Checking for Device, "+
                  check.getName()+", at "+check.getStringIp()+
                  " with mac "+current+" was discovered via "+
                  check.getDiscMeth()+" status is "+check.getStatus()+
                  " with type: "+check.getType(), Logger.INFO);
            }
            catch(NullPointerException e)
            {
               
            }
            
                 // Each previously known device is merged into the result. If it is absent from
                 // this scan, status 3 is kept and any other status becomes 0.
                 if(!found.containsKey(current))
                 {
                    if(check != null && check.getStatus() == 3)
                    {
                       check.setStatus(3);
                    }
                    else
                    {
                     check.setStatus(0);
                    }
                    fndNew.put(check.getMacAddress().toUpperCase(), check);
                 } 
                 else
                 {
                    changed = (Device)fndNew.get(current);
                    // If the device is present and was status 3 before, a positive new status is
                    // raised to 3, so status 3 persists until a scan reports 0. For example,
                    // previous 3 and new 2 give 3, while previous 3 and new 0 give 0.
                    if(check != null && check.getStatus() == 3)
                    {
                       if(changed.getStatus() > 0)
                       {
                          changed.setStatus(3);
                       }
                       else 
                       if(changed.getStatus() == 0)
                       {
                          Tracer.traceLog("compareDevices", "Device, "+current+" was not found, but was in alert state." , Logger.INFO);
                          Tracer.traceLog("compareDevices", "Checking device, "+
                             check.getName()+", at "+check.getStringIp()+
                             " with mac "+current+" was discovered via "+
                             check.getDiscMeth()+" status is "+check.getStatus()+
                             " with type: "+check.getType(), Logger.INFO);
                          check.setStatus(0);
                          fndNew.put(current,check);
                       }
                    }
                    else
                    {
                       if(changed.getStatus() == 0)
                       {
                          Tracer.traceLog("compareDevices", "Device, "+current+" was not found." , Logger.INFO);
                          Tracer.traceLog("compareDevices", "Checking device, "+
                             check.getName()+", at "+check.getStringIp()+
                             " with mac "+current+" was discovered via "+
                             check.getDiscMeth()+" status is "+check.getStatus()+
                             " with type: "+check.getType(), Logger.INFO);
                          check.setStatus(0);
                          fndNew.put(current, check);
                       }
                    }
                    // The found device is stored last under its upper-cased MAC. Where the key is
                    // already upper-case, this entry replaces the one put just above.
                    fndNew.put(changed.getMacAddress().toUpperCase(), changed);
                 }
         }
      // On an exception, the partly merged map is still returned after the stack trace is logged.
      return fndNew;
      } catch(Exception e){
         Logger.writeJava(e.getStackTrace(), e.getMessage());
      }
      return fndNew;
   }
   
   /**
    * This is used to find a specific device in the previously
    * found device list.
    * @param mac
    * @return
    *    True if the previous device list contains the mac.
    */
   public boolean findDevice(String mac)
   {
         if(prevDevices != null)
         {
            if(!prevDevices.isEmpty())
            {
               // The check is case-sensitive, with the MAC matched exactly as stored.
               return prevDevices.containsKey(mac);
            }
            return false;
         }
         return false;
   }
   
   /**
    * Method to find a discovered device by IP.
    * This will check the IP of the devices discovered to that
    * of the passed in address.
    * 
    * @param String
    *    The IP of the device to check for.
    * @return 
    *    The last matching device, or null if none matched.
    */
   public Device findByIP(String ip)
   {
      Device dev = null;
      //this is the stored unique ID to the Device
      String current = null;
      
      SortedMap<String, Device> devices = getDiscovered();
      Set<String> s = devices.keySet();
      Iterator<String> all = s.iterator();
      // Keys iterate in sorted MAC order, so with duplicate IPs the match with the greatest MAC is
      // returned. IP comparison is exact text.
      while(all.hasNext()) 
      {
         current = (String)all.next();
         Device device = (Device) devices.get(current);
         if(device.getStringIp().compareTo(ip) == 0)
         {
            Tracer.traceLog("findByIP", "IP matched! ip found was "+ip, Logger.INFO);
            dev = device;
         }
      }
      return dev;
   }
   
   public boolean removeDevice(String mac)
   {
      try
      {
         Tracer.traceLog("AD-removeDevice", "Request received to remove device with MAC address of "+mac, Logger.INFO);
         // The MAC is removed from all four maps and from Discovery before any result is checked.
         // Success requires presence in both currDevices and prevDevices. Absence from tcpDevices
         // is only traced.
         Device dev2 = prevDevices.remove(mac);
         Device dev = currDevices.remove(mac);
         Device dev3 = tcpDevices.remove(mac);
         Device dev4 = postDevices.remove(mac);
         Discovery.removeDevice(mac);
         if(dev != null)
         {
            if(dev2 != null)
            {
               if(dev3 != null)
               {
                  Tracer.traceLog("DT-removeDevice", "Successfully removed "+dev.getName()+" at IP "+dev.getStringIp()+" with MAC "+mac, Logger.INFO);
                  return true;
               }
               else
               {
                  Tracer.traceLog("DT-removeDevice", "Failed to remove device with MAC address of "+
                     mac+" from tcpDevices", Logger.INFO);
                  Tracer.traceLog("DT-removeDevice", "Successfully removed "+dev.getName()+" at IP "+dev.getStringIp()+" with MAC "+mac, Logger.INFO);
                  
                  return true;
               }
            }
            else
            {
               Tracer.traceLog("DT-removeDevice", "Failed to remove device with MAC address of "+
                  mac+" from prevDevices", Logger.INFO);
               return false;
            }
         }
         else
         {
            Tracer.traceLog("DT-removeDevice", "Failed to remove device with MAC address of "+
               mac+" from currDevices", Logger.INFO);
            return false;
         }
      }
      catch(NullPointerException e)
      {
         Tracer.traceLog("DT-removeDevice", "NullPointerException occured.", Logger.INFO);
         Logger.writeJava(e.getStackTrace(), e.getMessage());
      }
      catch(Exception e)
      {
         Tracer.traceLog("DT-removeDevice", "Exception occured.", Logger.INFO);
         Logger.writeJava(e.getStackTrace(), e.getMessage());
      }
      return false;
   }

   /**
    * Implementation of method to activate devices.
    * Currently performs no action.
    */
   public void performDeviceRequest(String request, String mac)
   {
   }
   
   /**
    * Activates devices discovery features only.
    * this will activate strictly discovery processes.
    * 
    * @param request
    *       The request to activate.
    */
   public HttpServletRequest performDiscoveryRequest(HttpServletRequest request, HttpServletResponse response)
   {
      Enumeration enums = request.getAttributeNames();
      while(enums.hasMoreElements())
      {
         Object e = enums.nextElement();
         if(e != null)
         {
            Tracer.traceLog("performDiscoveryRequest", "Request attribute named: "+e, Logger.INFO);
            try
            {
               // Commands come from request attributes, but the IP range comes from request
               // parameters. A non-String attribute value throws ClassCastException, which is
               // caught, and that attribute is skipped.
               String param = (String)request.getAttribute(e.toString());
               Tracer.traceLog("performDiscoveryRequest", "param value: "+param, Logger.INFO);
               
               if(e.toString().compareToIgnoreCase("tcp_discover") == 0 && param != null && 
                  param.compareToIgnoreCase("true") == 0)
               {
                  // The scan starts only when both startIP and endIP parameters are present.
                  if(request.getParameter("startIP") != null && request.getParameter("endIP") != null)
                  {
                     startTCPScan(request.getParameter("startIP"), request.getParameter("endIP"));
                  }
               }
               else
               if(e.toString().compareToIgnoreCase("stop_tcp") == 0 && param != null && 
                  param.compareToIgnoreCase("true") == 0)
               {
                  stopTCPScan();
               }
            }
            catch(NumberFormatException e2)
            {
            }
            catch(Exception e2)
            {
            }
         }
      }
      
      return request;
   }
   
   /**
    * used to get discovery data from the request attributes.
    * Handles the TCP scanner running and status queries and
    * the device IP information query.
    */
   public String getDiscoveryRequest(HttpServletRequest request)
   {
      String data = null;
      
      Enumeration enums = request.getAttributeNames();
      while(enums.hasMoreElements())
      {
         Object e = enums.nextElement();
         if(e != null)
         {
            Tracer.traceLog("getDiscoveryRequest", "Request attribute named: "+e, Logger.INFO);
            try
            {
               String param = (String)request.getAttribute(e.toString());
               Tracer.traceLog("getDiscoveryRequest", "param value: "+param, Logger.INFO);
               // Every attribute is checked in turn, so when several match, the last one sets the
               // returned value. Null is returned when none match.
               if(e != null && e.toString().compareToIgnoreCase("tcp_running") == 0)
               {
                  // check if scanner is running or not running.
                  data = Boolean.toString(TCPScanner.isRunning());
               }
               if(e != null && e.toString().compareToIgnoreCase("tcp_status") == 0)
               {
                  // check status of scanner.
                  data = TCPScanner.getStatus();
               }
               // used to get the device IP information
               else
               if(e != null && e.toString().compareToIgnoreCase("ip_info") == 0)
               {
                  String mac = request.getParameter("mac");
                  if(mac != null)
                  {
                     // return a string with all of the IP information for the given mac
                     data = getIPInformation(mac);
                  }
                  else
                  {
                     Tracer.traceLog("getDiscoveryRequest", "No mac passed for ip_info process", Logger.INFO);
                     // This string ends inside an open auto_discover quote, like the other
                     // attribute strings built in this class.
                     data = "ip=\"\" gateway=\"\" subnet=\"\" dns=\"\" dhcp=\"\" auto_discover=\"";
                  }
               }
               
            }
            catch(NumberFormatException e2)
            {
            }
            catch(Exception e2)
            {
            }
         }
      }
      return data;
   }
   
   /**
    * Performs a discovery request with direct parameters.
    * "manual_add" creates a device from the params (mac, ip, name,
    * type, discovery method) and hands it to the TCPScanner.
    * "scan_found" starts a scan of previously found devices.
    * 
    * @param request
    * @param params
    */
   public void performDiscoveryRequest(String request, String[] params)
   {
      Tracer.traceLog("performDiscoveryRequest", "within plugin with request: "+request, Logger.INFO);
      if(request.compareToIgnoreCase("manual_add") == 0)
      {
         try
         {
            // manual_add needs at least five params. The fourth and fifth must parse as integers.
            // Failures are caught and logged, and no device is added.
            Device dev = new Device(params[0], params[1], params[2], Integer.parseInt(params[3]));
            dev.setDiscMeth(Integer.parseInt(params[4]));
            TCPScanner.addDevice(dev);
            TCPScanner.devFound();
         }
         catch(Exception e)
         {
            Tracer.traceLog("performDiscoveryRequest", 
               "Exception occurred while attempting to manually add axis camera.", Logger.INFO);
            Logger.writeJava(e.getStackTrace(), e.getMessage());
         }
      }
      else
      if(request.compareToIgnoreCase("scan_found") == 0)
      {
         Tracer.traceLog("performDiscoveryRequest", "Received request to start scan for previously found devices.", Logger.INFO);
         startScanner();
      }
   }
   
   /**
    * getDiscoveryRequest - alternate request method to get discovery data.
    * Currently always returns null.
    * 
    * @param request
    * @param params
    * @return
    */
   public String getDiscoveryRequest(String request, String[] params)
   {
      String data = null;
      
      return data;
   }
   
   /**
    * Creates a new TCPScanner and starts it.
    */
   public static void startScanner()
   {
      // Each call replaces tcpScan with a new scanner, while startTCPScan reuses an existing one.
      tcpScan = new TCPScanner();
      tcpScan.start(true);
   }
   
   /**
    * abstracted startTCPScan method into its own functional call.
    * This starts the tcpscanner over the given IP range.
    * 
    * @param start
    * @param end
    */
   public static void startTCPScan(String start, String end)
   {
      if(tcpScan == null)
         tcpScan = new TCPScanner();
      tcpScan.start(start, end);
   }
   
   /**
    * abstracted stopTCPscan method into its own functional call.
    * This will issue the stop request of the TCPscanner for us.
    */
   public static void stopTCPScan()
   {
      if(tcpScan != null)
         tcpScan.stopScan();
   }
   
   /**
    * Allows you to determine if the TCPscanner is running or not.
    * If the scanner is not running this will return false and you can expect
    * the scan is complete. Or it hasn't ever been started.
    * 
    * @returns
    *       True - Scanner is running
    *       False - Scanner is not running
    */
   public static boolean isTCPRunning()
   {
      return TCPScanner.isRunning();
   }
   
   /**
    * This will provide extended device data.
    * Builds the attach_type attributes for each signal tower
    * of the device, based on its attach type or enabled lights.
    */
   public String getDiscoverData(String mac)
   {
      String data = "";
      
      // first do search and get data structure for the requested mac
      Device discDev = (Device)currDevices.get(mac);
      
         // The mac must be a key of currDevices, because discDev is dereferenced without a check.
         // The lookup is case-sensitive.
         Device dataDevice = GetData.getDevData(discDev.getMacAddress());
         if(dataDevice != null)
         {
            DeviceData struct = dataDevice.getStructure();
            if(struct != null)
            {
                  SignalTowerSen towerSen = struct.getTowers();
                  SortedMap<Integer, SignalTower> towers = towerSen.getTowers();
                  if(towers != null)
                  {
                     int lightCount = 0;
                     boolean red = false;
                     boolean orange = false;
                     boolean blue = false;
                     Set<Integer> set = towers.keySet();
                     Iterator<Integer> keys = set.iterator();
                     int index = 1;
                     while(keys.hasNext())
                     {
                        Integer key = keys.next();
                        SignalTower tower = towers.get(key);
                        lightCount = 0;
                        red = false;
                        orange = false;
                        blue = false;
                        SortedMap<Integer, SignalTowerSensor> tlights = tower.getLights();
                        Set<Integer> set2 = tlights.keySet();
                        Iterator<Integer> keys2 = set2.iterator();
                        while(keys2.hasNext())
                        {
                           Integer key2 = keys2.next();
                           SignalTowerSensor tlight = tlights.get(key2);
                           // Labels match case-insensitively in either short or long form. A light
                           // counts only when its enabled value is exactly 1.
                           if(tlight.getLabel().compareToIgnoreCase("RE") == 0 || 
                              tlight.getLabel().compareToIgnoreCase("Red Light") == 0)
                           {
                              if(tlight.getEnabled() == 1)
                              {
                                 red = true;
                              }
                           }
                           else
                           if(tlight.getLabel().compareToIgnoreCase("OR") == 0 || 
                              tlight.getLabel().compareToIgnoreCase("Orange Light") == 0)
                           {
                              if(tlight.getEnabled() == 1)
                              {
                                 orange = true;
                              }
                           }
                           else
                           if(tlight.getLabel().compareToIgnoreCase("BL") == 0 || 
                              tlight.getLabel().compareToIgnoreCase("Blue Light") == 0)
                           {
                              if(tlight.getEnabled() == 1)
                              {
                                 blue = true;
                              }
                           }
                        }
                        // The tower's own attach type wins when positive. Otherwise the code is
                        // derived from the enabled lights: red, orange and blue give 7, red and
                        // orange give 103, red alone gives 5. Any other mix leaves 0, and the
                        // tower is left out of the output.
                        if(tower.getAttachType() > 0)
                        {
                           lightCount = tower.getAttachType();
                        }
                        else if(red && orange && blue)
                        {
                           lightCount = 7;
                        }
                        else if(red && orange)
                        {
                           lightCount = 103;
                        }
                        else
                        if(red)
                        {
                           lightCount = 5;
                        }
                        if(lightCount > 0)
                        {
                           // Each piece starts with a quote that closes the caller's previously
                           // opened attribute and ends inside an open quote. The caller must
                           // append the closing quote.
                           if(index > 1)
                           {
                              data += "\" attach_type"+index+"=\""+lightCount;
                           }
                           else
                           {
                              data += "\" attach_type=\""+lightCount;
                           }
                        }
                        // The index advances even for an omitted tower, so suffixes follow tower
                        // position. For example, if towers 1 and 3 qualify with codes 7 and 5, the
                        // result is `" attach_type="7" attach_type3="5`.
                        index++;
                     }
                  }
            }
         }
      
      return data;
   }
   
   /**
    * Obtains IP information for a given device.
    * This will return the IP information for a given
    * device. Basically IP address, gateway, subnet, 
    * DNS and whether the device is configured to be on 
    * DHCP for its IP address.
    * 
    * @returns
    *    The formatted string containing the information
    *    HTML body format.
    */
   public String getIPInformation(String mac)
   {
      String data = "";
      
      // first lets try and get the discovered device.
      PELMETRADevice dev = (PELMETRADevice)MainDiscovery.getDevice(mac);
      // MainDiscovery must return a PELMETRADevice for this mac, otherwise the cast throws
      // ClassCastException.
      if(dev != null)
      {
         // we found the device. lets go ahead and get all of our data
         try
         {
            // The record layout read here is: bytes 0 to 3 are the IP, 12 to 15 the gateway, 6 the
            // subnet bit count, and 104 to 107 the DNS. The record needs at least 108 bytes.
            byte[] record = dev.getRecord();
            if(record != null)
            {
               // we have a record. Lets process our items
               // device IP address
               try
               {
                  // A first IP byte of 0 means the device's own reported IP is shown and dhcp is
                  // "true". Masking with 0xFF turns a signed byte into 0 to 255, for example
                  // (byte)0xC0 gives 192 rather than -64.
                  data = "ip=\"";
                  if((record[0] & 0xFF) == 0)
                     data += dev.getStringIp();
                  else
                  {
                     data += (record[0] & 0xFF)+"."+(record[1] & 0xFF)+"."+
                        (record[2] & 0xFF)+"."+(record[3] & 0xFF);
                  }
               }
               catch(java.lang.NullPointerException e)
               {
                  Tracer.traceLog("deviceIP", "Issue getting ip", Logger.INFO);
                  Logger.writeJava(e.getStackTrace(), e.getMessage());
                  data = "ip=\"";
               }
               // device gateway
               data += "\" gateway=\""+(record[12] & 0xFF)+"."+(record[13] & 0xFF)+"."+
                  (record[14] & 0xFF)+"."+(record[15] & 0xFF)+
               "\" subnet=\""+SettingsUtilities.convertSubnetBits(record[6])+
               "\" dns=\""+(record[104] & 0xFF)+"."+(record[105] & 0xFF)+"."+
               (record[106] & 0xFF)+"."+(record[107] & 0xFF)+"\" dhcp=\"";
               
               // As with every branch here, the value of the last attribute is left without a
               // closing quote, which the caller supplies.
               if((record[0] & 0xFF) == 0)
                  data += "true";
               else
                  data += "false";
            }
            else
            {
               Tracer.traceLog("deviceIP", "Record returned null. Believe using DHCP", Logger.INFO);
               data = "ip=\""+dev.getStringIp()+"\" gateway=\"\" subnet=\"\" dns=\"\" dhcp=\"true ";
            }
         }
         catch(java.lang.NullPointerException e)
         {
            Tracer.traceLog("deviceIP", "Issue getting record", Logger.INFO);
            Logger.writeJava(e.getStackTrace(), e.getMessage());
            
            data = "ip=\""+dev.getStringIp()+"\" gateway=\"\" subnet=\"\" dns=\"\" dhcp=\"true ";
         }
         
      }
      else
      {
         data = "ip=\"\" gateway=\"\" subnet=\"\" dns=\"\" dhcp=\"true ";
      }
      return data;
   }
   
   public boolean getEnabled()
   {
      return true;
   }

   public void performSettingsRequest(String param, String value)
   {
      if(param != null)
      {
         if(param.compareToIgnoreCase("udp_enable") == 0)
         {
            // Boolean.valueOf returns true only for "true" in any case, and true disables UDP in
            // setUDPdiscovery.
            setUDPdiscovery(Boolean.valueOf(value));
         }
         else
         if(param.compareToIgnoreCase("interval") == 0)
         {
            // A non-numeric value throws NumberFormatException to the caller. Values below 15
            // become 15.
            setInterval(Integer.parseInt(value));
         }
         else
         if(param.compareToIgnoreCase("auto_disc") == 0)
         {
            setAutoDiscovery(Boolean.parseBoolean(value));
         }
      }
   }

   public String getPluginType()
   {
      return "PELMETRADiscovery";
   }
   
   /**
    * Method to allow processing of the sensors.
    * Currently returns null.
    */
   @Override
   public String getSensorData(String arg0)
   {
      return null;
   }
   
   
   /**
    * Provides devices specific request processing.
    * Handles the "update_alert" request.
    * 
    * @param request
    *       The process you wish to call on the plugin
    * @param param
    *       If any of the data that's passed in. 
    */
   public String[] getDeviceRequest(String request, String param[])
   {
      String[] arr = null;
      Tracer.traceLog("getDeviceRequest", "within pelmetra plugin, checking for "+request);
      
      if(request != null)
      {
         if(request.compareToIgnoreCase("update_alert") == 0)
         {
            // update_alert needs at least three params. Any other request returns null.
            arr = updateAlertInfo(param[0], param[1], param[2]);
         }
      }
      return arr;
   }
   
   /**
    * Updates the check alerts and determines if we're to
    * continue processing alerts and return them accordingly
    * to the browser.
    * @param mac
    * @param senid
    * @param valid
    * @return
    *    enabled flag, label and sensor type.
    */
   public String[] updateAlertInfo(String mac, String senid, String valid)
   {
      String[] ret = null;
      
      Device device = GetData.getDevData(mac);
      ret = new String[3];
      // The result always has three entries: an enabled flag, a label or name, and a type. A
      // status of 0 or an unknown mac gives "false".
      if(device != null && device.getStatus() != 0)
      {
         DeviceData data = device.getStructure();
         if(data != null)
         {
            // senid and valid must be decimal integers. They are parsed only when the device has a
            // nonzero status and a structure, and a NumberFormatException reaches the caller.
            int sen_id = Integer.parseInt(senid);
            int val_id = Integer.parseInt(valid);
            Tracer.traceLog("updatealertinfo", "Checking sensor id: "+sen_id+" val_id: "+val_id);
            Object sensor = data.getSensor(sen_id);
            if(sen_id != 0)
            {
               if(sensor != null)
               {
                  // stype is taken before the sensor is replaced, so the reported type stays the
                  // original sensor type even for tower lights.
                  int stype = ((Sensor)sensor).getType();
                  // tower sensor types are resolved to the tower's light
                  if(((Sensor)sensor).getType() == 84 ||
                    (((Sensor)sensor).getType() == 5 ||
                     ((Sensor)sensor).getType() == 7 ||
                     ((Sensor)sensor).getType() == 103))
                  {
                     // Types 84, 5, 7 and 103 are resolved to light val_id of tower sen_id. The
                     // same 5, 7 and 103 are the codes getDiscoverData derives for towers.
                     sensor = device.getStructure().getTowers().getTower(sen_id).getSensor(val_id);
                  }
                  Tracer.traceLog("updatealertinfo", "Checking sensor: "+((Sensor)sensor).getLabel()+" had a type of "+((Sensor)sensor).getType()+
                     " enabled: "+((Sensor)sensor).getEnabled());
                  if(((Sensor)sensor).getEnabled() == 1)
                  {
                     // some of the sensor types must be broken up for display
                     if((stype == 241 || stype == 242) && val_id == 2)
                     {
                        stype = 242;
                     }
                     
                     Tracer.traceLog("updatealertinfo", "sensor values: "+((Sensor)sensor).getLabel()+" had a type of "+stype+" or "+
                        String.valueOf(stype));
                     String slabel = ((Sensor)sensor).getLabel();
                     // For types 76 and 65, the full label of the tower light is used instead of
                     // the sensor label.
                     if(stype == 76 || stype == 65)
                     {
                        slabel = device.getStructure().getTowers().getTower(sen_id).getSensor(val_id).getFullLabel();
                     }
                     ret[0] = "true";
                     ret[1] = slabel;
                     ret[2] = String.valueOf(stype);
                  }
                  else
                  {
                     Tracer.traceLog("updatealertinfo", "sensor was disabled!");
                     // some of the sensor types must be broken up for display
                     if((stype == 241 || stype == 242) && val_id == 2)
                     {
                        stype = 242;
                     }
                     ret[0] = "false";
                     ret[1] = ((Sensor)sensor).getLabel();
                     ret[2] = String.valueOf(stype);
                  }
               }
               else
               {
                  Tracer.traceLog("updatealertinfo", "sensor was not found!");
                  ret[0] = "false";
                  ret[1] = "0";
                  ret[2] = "0";
               }
            }
            else
            {
               // A sen_id of 0 is accepted without a lookup and reports "true" with "0" label and
               // type.
               ret[0] = "true";
               ret[1] = "0";
               ret[2] = "0";
            }
         }
         else
         {
            // A device without a structure reports its name with type 112.
            ret[0] = "true";
            ret[1] = device.getName();
            ret[2] = "112";
         }
      }
      else
      {
         ret[0] = "false";
         if(device != null)
            ret[1] = device.getName();
         else
            ret[1] = "0";
         ret[2] = "0";
      }
      return ret;
   }
   
   /**
    * Lets you know if this class is done processing the
    * initialization stage or not. If we're not then the
    * main server needs to wait before it continues on
    */
   public boolean isLoaded()
   {
      return loaded;
   }
   
   /**
    * used to verify if a scan has been run previously
    * used to display when devices actually read. 
    */
   public boolean hasScanned()
   {
      // This stays true once the first pass finishes and is shared across instances.
      return scanned;
   }
   
   /**
    * Used to receive the discovery type as a string.
    * This method will allow us to set a string identifier
    * for the given type for readability purposes. 
    */
   public String getDiscoveredType(int dType)
   {
      // Unknown discovery types give null.
      String type = null;
      
      switch(dType)
      {
      case UDP_DISCOVERED:
         type = "UDP";
         break;
      case TCP_DISCOVERED:
         type = "TCP";
         break;
      default:
         type = null;
         break;
      }
      
      return type;
   }
   
   /**
    * Used to get the plugin type for a discovery type.
    * If the discovery type matches any that our class is
    * to receive, then the plugin type is returned.
    * Otherwise it returns a null. 
    */
   public String getDeviceDiscoveryType(int dType)
   {
      String type = null;
      
      switch(dType)
      {
      case UDP_DISCOVERED:
         type = this.getPluginType();
         break;
      case TCP_DISCOVERED:
         type = this.getPluginType();
         break;
      default:
         type = null;
         break;
      }
      
      return type;
   }
   
   /**
    * sets the interval of time before the next discovery scan
    * will start running.
    * @param int
    *       the interval of time in seconds
    */
   public void setInterval(int value)
   {
      // For example, 5 becomes 15 and 30 stays 30.
      if(value < 15)
         value = 15;   // minimum of 15 seconds.
      SCAN_INTERVAL = value;
   }
   
   /**
    * Used to retrieve the interval time between runs.
    * @return
    *    the interval in seconds.
    */
   public int getInterval()
   {
      return SCAN_INTERVAL;
   }
   
   /**
    * method used to update the discovery settings.
    * @param request
    */
   public void updateDiscoverySettings(HttpServletRequest request)
   {
      // get the current setting interval time
      if(DMReader.newProps.getProperty("settings.disc_interval") != null)
      {
         // Going through setInterval applies the 15-second minimum here, unlike in the
         // constructor. The request argument is not read.
         int val = Integer.valueOf(DMReader.newProps.getProperty("settings.disc_interval").toString());
         if(val > 0)
         {
            setInterval(val);
         }
      }
   }
   
}
