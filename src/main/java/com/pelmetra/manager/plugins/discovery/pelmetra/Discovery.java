/*
 * Finds devices on the local network by broadcasting a fixed UDP query from each usable IPv4
 * interface and keeping 132-byte replies whose bytes 24 to 26 match a fixed prefix, keyed by
 * upper-cased MAC. broadcastScan returns its own map, and callers merge results into the shared
 * static map through addDevices or setDevice, which skips black-listed IPs. displayDevices then
 * queues each eligible device on the shared pool as a WorkThread, and initiateScan does the same
 * for one device. Nearly all state is static, so every instance and call shares the map, counters,
 * socket field, tp and pool.
 */
package com.pelmetra.manager.plugins.discovery.pelmetra;

import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.discovery.threads.ThreadPool;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.plugins.discovery.devices.pelmetra.PELMETRADevice;
import com.pelmetra.manager.util.Format;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Discovery implements Serializable
{
	/**
	 * The same port is bound locally on each NIC and targeted by the broadcast, so replies come
	 * back to the port the query left from.
	 */
	private static final int TMP_PORT = 30718;
	private static final int CONF_QUERY0 = 0xE0;
	private static final int CONF_QUERY3 = 0xE3;
	private static final int CONF_QUERY = 0xE4;
	private static final int VER_QUERY = 0xF6;
	/**
	 * Length of the query buffer and the only reply length accepted; replies of any other size are
	 * logged and dropped.
	 */
	private static final int SETUP_LENGTH = 132;

	/**
	 * Set to true by broadcastScan after it creates the map, so later scans keep the existing map
	 * instead of building a new one.
	 */
	public static boolean initialized = false;
	/**
	 * Keyed by upper-cased MAC, so iteration runs in MAC order; it is a synchronized view, so
	 * iterating it still needs a lock on the map.
	 */
	private static SortedMap<String, Device> discovered;
	private boolean active = false;
	private static DatagramSocket udpSocket;
	private static tcpip tp;
	/**
	 * Set by displayDevices to the number of devices handed in and compared against numScanned,
	 * which it resets to 0, to give progress of one load pass.
	 */
	private static int numFound;
	private static int numScanned;
	private static ThreadPool pool = new ThreadPool(10);
	/**
	 * Stored by the second constructor and by displayDevices; initiateScan passes it to its
	 * WorkThread, so one of those must run first.
	 */
	private static PELMETRADiscovery aDiscovery;
	public static int getTMPPort()
	{
		return TMP_PORT;
	}
	public static int getQuery()
	{
		return CONF_QUERY;
	}
	public static int getQuery0()
	{
		return CONF_QUERY0;
	}
	public static int getQuery3()
	{
		return CONF_QUERY3;
	}
	public static int getVerQuery()
	{
		return VER_QUERY;
	}
	public static int getNumFound()
	{
		return numFound;
	}
	public static int getNumScanned()
	{
		return numScanned;
	}
	public static int getSetupLength()
	{
		return SETUP_LENGTH;
	}
	public static void increaseNumScanned()
	{
		numScanned++;
	}
	/**
	 * Each constructor replaces the shared static map, discarding every device found so far, and
	 * fetches the tp that broadcastScan needs.
	 */
	public Discovery()
	{
		discovered = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		tp = PELMETRADiscovery.getTCPIP();		
	}
	public Discovery(PELMETRADiscovery adisc){
		discovered = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		tp = PELMETRADiscovery.getTCPIP();
		aDiscovery = adisc;		
	}
	public boolean isActive(){
		return active;
	}
	/**
	 * discovered stays null until a constructor or broadcastScan runs, so an earlier call throws
	 * NullPointerException.
	 */
	public static int getNumDiscovered(){
		return discovered.size();
	}
	/* Add device to list */
	public static void setDevice(Device dev){
		// The key is the upper-cased MAC, so a device with an already stored MAC replaces the
		// earlier entry.
		if(!PELMETRADiscovery.isBlackListed(dev.getStringIp()))
			discovered.put(dev.getMacAddress().toUpperCase(), dev);
		else
			Tracer.traceLog("D-setDevice", "Device, " + dev.getName() + " at " + dev.getStringIp() + " not added as it was black listed", Logger.INFO);
	}

	/* Add Set of devices */
	public static void addDevices(SortedMap<String, Device> devs){
		// Keys are stored as given; broadcastScan already upper-cases them.
		discovered.putAll(devs);
	}

	/* Get list of discovered devices */
	public static SortedMap<String, Device> getDiscovered(){
		// Returns the live shared map, so changes a caller makes are seen by every other user.
		return discovered;
	}

	/**
	 * Sends one broadcast per usable NIC, then listens until one receive waits 800 ms with nothing
	 * arriving. An error on one NIC is logged and the loop moves to the next. The result is a new
	 * map and discovered is not changed.
	 */
	public static SortedMap<String, Device> broadcastScan(InetAddress bcastIP, boolean choseNic){
		/* Initialize Map */
		if(!initialized){
			discovered = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
			initialized = true;
		}

		/* Set Local variables */
		SortedMap<String, Device> foundIPs = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		// The query is all zero bytes except byte 3, which holds VER_QUERY.
		byte[] Setup = new byte[SETUP_LENGTH];
		Setup[0] = (byte)0x00;
		Setup[1] = (byte)0x00;
		Setup[2] = (byte)0x00;
		Setup[3] = (byte)VER_QUERY;
		Tracer.traceLog("BS", "Beginning discovery process.", Logger.INFO);	
		String comparing = bcastIP.getHostAddress().toString();
		int limit = 1;				
		int foundDev = 0;
		int chkIP = 0;
		InetAddress[] all = (InetAddress[]) null;		
		udpSocket = null;
		// tp comes from a constructor; if none has run, tp is null and this call throws.
		all = tp.getAvailableNics();

		/* Loop through Nics for broadcasting out */
		for(int i = 0; i < all.length; i++){
			comparing = all[i].getHostAddress();
			Tracer.traceLog("BS", "Comparing IP: " + comparing, Logger.INFO);
			/* Valid IP */
			if ((all[i].getAddress().length == 4 || all[i].getHostAddress().compareTo("null") == 0) && !all[i].isLoopbackAddress()){
				Tracer.traceLog("BS", "Valid IP Found: " + all[i].toString(), Logger.INFO);	
				try{
					/* Reset Variables */
					Setup = new byte[SETUP_LENGTH];
					Setup[0] = (byte)0x00;
					Setup[1] = (byte)0x00;
					Setup[2] = (byte)0x00;
					Setup[3] = (byte)VER_QUERY;

					/* Create Datagram Socket */
					Tracer.traceLog("BS", "Opening Listener Socket On " + all[i].getHostAddress(), Logger.INFO);
					// Binding to the NIC's address fixes which interface sends; if the port is
					// already taken, a BindException skips this NIC.
					udpSocket = new DatagramSocket(getTMPPort(), all[i]);					
					// The first receive that waits 800 ms with no data throws
					// SocketTimeoutException, which ends this NIC's listening loop.
					udpSocket.setSoTimeout(800);
					udpSocket.setBroadcast(true);					
					Tracer.traceLog("BS", "Bound to IP " + udpSocket.getLocalAddress().toString() + " " + udpSocket.isBound(), Logger.INFO);
					
					// The limited broadcast address is used for every NIC.
					bcastIP = InetAddress.getByAddress(Format.formatIP("255.255.255.255"));					
					Tracer.traceLog("BS", "Broadcast IP " + bcastIP + " Is Multicast: " + bcastIP.isMulticastAddress(), Logger.INFO);
					
					/* Create Datagram For Broadcast */					
					DatagramPacket dgram = new DatagramPacket(Setup, Setup.length, bcastIP, TMP_PORT);
					Tracer.traceLog("BS", "Broadcast sent on " + bcastIP, Logger.WARN);
					
					/* Send Datagram */
					udpSocket.send(dgram);

					/* Loop while listening for responses from devices */					
					do{
						try{
							// receive shrinks the length to the last packet's size, so it is reset
							// each time; otherwise a short earlier packet would truncate the next.
							dgram.setLength(SETUP_LENGTH);
							udpSocket.receive(dgram);
							/* Make sure it's not receiving it's own broadcasted message */
							boolean chk = false;
							// Drops any packet whose source matches a local NIC, including the
							// echo of this host's own broadcast.
							for(int k = 0; k < all.length; k++){
								if(dgram.getAddress().getHostAddress().equalsIgnoreCase(all[k].getHostAddress()))
									chk = true;
							}

							if(!chk && dgram.getLength() == SETUP_LENGTH){								
								Setup = (byte[])dgram.getData();
								Tracer.traceLog("BS", "Datagram Received from " + dgram.getAddress().getHostAddress(), Logger.WARN);

								/* Get Mac Address Of Responding Host */
								String mac = "";
								int ii;
								byte[] ba_macAddress = new byte[6];
								// Only the first three MAC bytes, at offsets 24 to 26, are turned
								// into hex and compared.
								for(ii=0; ii <3; ii++){
									ba_macAddress[ii] = Setup[ii+24];
									mac += Format.byteToHex(Setup[ii+24]);
								}								
								
								if(mac.toUpperCase().compareTo("00204A") == 0){
									// Replies from the address getLocalHost reports are refused as
									// well.
									if(!dgram.getAddress().getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())){
										PELMETRADevice adding = new PELMETRADevice(dgram.getAddress(), Setup);		
										adding.setNic(udpSocket.getLocalAddress().getHostAddress());
										adding.setDiscMeth(tcpip.getUDPState());
										adding.setStatus(1);
										// Within one scan the first reply for a MAC is kept.
										if(!foundIPs.containsKey(adding.getMacAddress()))
											foundIPs.put(adding.getMacAddress().toUpperCase(), adding);
									}else
										Tracer.traceLog("BS", "Blocked datagram received from local host: " + dgram.getAddress().getHostAddress(),Logger.WARN);								

								}
								else
									Tracer.traceLog("BS", "Data returned did not match qualifications.", Logger.INFO);										
							}// if Datagram was not from a local NIC
							else 
								Tracer.traceLog("BS", "Blocked datagram received from " + dgram.getAddress().getHostAddress(),Logger.WARN);								
							
						}
						catch (SocketTimeoutException e){
							// foundDev counts finished NICs and appears only in log text.
							Tracer.traceLog("BS", "Socket # " + (foundDev+1) + " timed out!", Logger.INFO);
							foundDev++;
							break;
						}
					} while (true); 			

				}
				catch(BindException e){
					/* Could not bind, try on next NIC */
					Tracer.traceLog("BS", "Bind exception on Socket # " + (foundDev+1) + " with NIC: " + all[i] + ".", Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.toString());							
				}
				catch(SocketException e){
					Tracer.traceLog("BS", "Socket exception!", Logger.ERROR);
					Logger.writeJava(e.getStackTrace(), e.toString());
				}		
				catch(UnknownHostException e){
					Tracer.traceLog("BS", "Unknown host exception!", Logger.ERROR);				
					Logger.writeJava(e.getStackTrace(), e.toString());
				}
				catch(IOException e){
					Tracer.traceLog("BS", "IO exception!", Logger.ERROR);					
					Logger.writeJava(e.getStackTrace(), e.toString());
				}				
				finally{
					// Closing in finally frees the port even after an exception, so the next NIC
					// can bind it again.
					if(udpSocket != null){			
						udpSocket.disconnect();
						udpSocket.close();
						udpSocket = null;
					}					
				}
			}// if Valid IPv4 address
			else
			{
				if(all[i].isLoopbackAddress())
					Tracer.traceLog("BS", "Local Loopback on NIC: " + all[i].toString() + " ignored.", Logger.INFO);
				else if(all[i].getAddress().length > 4)
					Tracer.traceLog("BS", "IPv6 detected on NIC: " + all[i].toString(), Logger.INFO);
				else
					Tracer.traceLog("BS", "Error Loading NIC", Logger.INFO);
				// Skipped NICs also raise the counter, keeping the log numbering in step with the
				// NIC list.
				foundDev++;
			}
		}		

		Tracer.traceLog("BS", "Broadcast finished and returning with " + foundIPs.size() + " devices!", Logger.INFO);
		return foundIPs;
	}

	/**
	 * Sets numFound to the map size, resets numScanned, queues one WorkThread per eligible device,
	 * and calls pool.complete only when at least one was queued. Any exception is logged, not
	 * thrown.
	 */
	public static void displayDevices(SortedMap<String, Device> devs, PELMETRADiscovery adisc){
		try{
			Tracer.traceLog("DD", "Loading Settings of " + devs.size() + " devices.", Logger.INFO);
			aDiscovery = adisc;
			numFound = devs.size();
			numScanned = 0;			
			
			/* Create device list to loop through */
			Set<String> keys = devs.keySet();
			Iterator<String> ips = keys.iterator();
			Device dev;
			/* Loop through device list */
			int num;
			if(devs.size() > 0){
				num = 0;
				dev = null;
				while(ips.hasNext()){
					try{
						String current = (String)ips.next();
						Device device = devs.get(current);
						/* Skip device types 172 and 112 */
						if(device.getType() != Device.AXIS && device.getType() != Device.PING){
							dev = devs.get(current);
							pool.assign(new WorkThread(dev, aDiscovery));
							num++;
						}
					}
					catch(Exception e){
						Tracer.traceLog("DD", "Exception occurred in loop!", Logger.ERROR);

						// dev still refers to the last device queued, so these details are that
						// device's.
						if(dev != null)
							Tracer.traceLog("DD", "exception on dev: " + dev.getName() + " ip: " + dev.getStringIp() + " mac: " + dev.getMacAddress(), Logger.ERROR);
						Logger.writeJava(e.getStackTrace(), e.toString());
					}
				}
				if(num > 0)
					pool.complete(); 
				else
					Tracer.traceLog("DD", "No threads added to pool so not starting!", Logger.ERROR);
			}
			// The caller's map is emptied after queuing, so it cannot be reused for another pass.
			devs.clear();
			aDiscovery = adisc;

		}	
		catch (Exception e) {
			Tracer.traceLog("DD", "Exception occurred!", Logger.ERROR);
			Logger.writeJava(e.getStackTrace(), e.toString());			
		}
	}
	public static void initiateScan(PELMETRADevice device){
		Tracer.traceLog("intiateScan", "Loading Settings of device.", Logger.INFO);
		// Queues a single device without calling pool.complete.
		pool.assign(new WorkThread(device, aDiscovery));	
	}
	public static boolean removeDevice(String mac){
		try{
			boolean removed = false;
			Tracer.traceLog("D-removeDevice", "Request received to remove device with MAC address of " + mac, Logger.INFO);
			// The key must match the stored upper-case MAC exactly; a lower-case MAC finds nothing
			// and returns false, as does any caught exception.
			Device dev = discovered.remove(mac);
			if(dev != null)
				removed = true;
			else
				Tracer.traceLog("D-removeDevice", "Failed to remove device with MAC address of " + mac, Logger.INFO);
			return removed;			
		}
		catch(NullPointerException e){
			Tracer.traceLog("D-removeDevice", "NullPointerException occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(Exception e){
			Tracer.traceLog("D-removeDevice", "Exception occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		return false;
	}
}
