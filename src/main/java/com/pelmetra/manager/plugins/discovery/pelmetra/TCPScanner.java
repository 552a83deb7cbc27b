/*
 * Scans IPv4 address ranges, or a saved list of hosts, by handing one TCPThread per address to a
 * shared pool constructed with ten workers, and collects the devices reported back. All state is
 * static, so every instance shares one scan. Constructors and start calls reset the counters and
 * maps, and run() walks the range on the caller's thread. A separate waiter thread then blocks on
 * the pool, passes results to MainDiscovery, restarts discovery, rewrites conf/tcphostlist.txt and
 * clears the running flag. Public static hooks (scanned, addDevice, devFound) update the shared
 * counters and maps, and getStatus() and getProgress() report them.
 */
package com.pelmetra.manager.plugins.discovery.pelmetra;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.discovery.threads.ThreadPool;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class TCPScanner implements Runnable
{
	
	/**
	 * Inclusive dotted-quad bounds of the range; run() requires both to be non-null and parses
	 * each into four integers.
	 */
	private static String start;
	private static String end; 
	/**
	 * Devices whose discovery method is not AXIS_HTTP_DISCOVERED, keyed by upper-cased MAC; this
	 * is the only map handed to MainDiscovery.addManualDevices.
	 */
	private static SortedMap<String,Device> devs;
	/**
	 * Devices reported with AXIS_HTTP_DISCOVERED, keyed the same way as devs.
	 */
	private static SortedMap<String,Device> axis_devs;
	/**
	 * Set by run() only after both bounds parse, and cleared only by the waiter thread at the end,
	 * so start(String,String) refuses a second range scan in between.
	 */
	private static boolean running = false;
	/**
	 * Checked after each address in the range loops; run() resets it to false at the start of
	 * every range scan.
	 */
	private static boolean stopped = false;
	/**
	 * count rises once per address skipped here or counted through scanned(); total starts at 1 so
	 * getProgress never divides by zero before run() computes it.
	 */
	private static int count;
	private static int total;
	private static ThreadPool pool = new ThreadPool(10);
	/**
	 * Interfaces read from tcpip at the start of each scan and exposed through getNICS().
	 */
	private static InetAddress[] nics;
	/**
	 * Host list file conf/tcphostlist.txt under the working directory, assigned lazily by
	 * scanFoundIPs or getFound.
	 */
	private static File list;
	public static boolean checkAxis = true;
	public static int numFound =0;
	/**
	 * Chooses run()'s mode: true rescans the saved host list, false scans the start-end range;
	 * scanFoundIPs sets it back to false when it ends.
	 */
	public static boolean scanIPs;
	/**
	 * Discovery-method code that addDevice uses to route a device into axis_devs.
	 */
	public static final int AXIS_HTTP_DISCOVERED= 5;
	
	/**
	 * Resets the shared maps and counters and asks MainDiscovery to clear the AXISDiscovery device
	 * data; the range bounds keep whatever values they already held.
	 */
	public TCPScanner(){
		devs = Collections.synchronizedSortedMap(new TreeMap<String,Device>());
		axis_devs = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		count=0;
		total=1;
		Tracer.traceLog("TCPScanner","initializing function!!", Logger.INFO);
		scanIPs=false;
		String []dt=new String[1];
		
		//clear the info HashMap
			MainDiscovery.performDiscoveryRequest("clear_devs", dt,"AXISDiscovery");
	}
	/**
	 * Same reset as the no-argument constructor, but also stores the range so a later run() can
	 * scan it.
	 */
	public TCPScanner(String startIp, String endIp){
		start=startIp;
		end=endIp;
		count=0;
		total=1;
		devs = Collections.synchronizedSortedMap(new TreeMap<String,Device>());
		axis_devs = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		Tracer.traceLog("TCPScanner","initializing function here!!", Logger.INFO);
		scanIPs=false;
		String []dt=new String[1];
		//clear the info HashMap
		MainDiscovery.performDiscoveryRequest("clear_devs", dt,"AXISDiscovery");
	}
	/**
	 * Increments the scanned variable synchronized
	 *
	 */
	public synchronized static void scanned(){
		count++;
	}
	public synchronized static InetAddress[] getNICS(){
		return nics;
	}
	private void setStart(String startIp){
		start=startIp;
	}
	private void setEnd(String endIp){
		end=endIp;
	}
	/**
	 * gets the number currently scanned
	 * @return the number currently scanned
	 */
	public static int getScanned(){
		return count;
	}
	
	/**
	 * gets the number of IPs that will be scanned total
	 * @return the total number of IPs to scan
	 */
	public static int getTotal(){
		return total;
	}
	public static boolean isRunning(){
		return running;
	}
	public static void setRunning(boolean value){
		running=value;
	}
	public synchronized static boolean isStopped(){
		return stopped;
	}
	/**
	 * Truncates rather than rounds to two decimals: 37 of 254 gives 0.1456, times 100 is 14.56,
	 * cast to 14, so 0.14. The result exceeds 1 once count passes total.
	 */
	public static double getProgress(){
		int scannedCount=getScanned();
		int totalCount=getTotal();
		double ratio=(double) scannedCount / (double) totalCount;
		int percent= (int) (ratio * 100);
		return (double) percent / 100;
	}
	/**
	 * gets the discovered devices
	 * @return the discovered devices
	 */
	public static SortedMap<String, Device> getDevices(){
		// Returns a fresh merged copy; axis_devs is put last, so for a MAC present in both maps
		// the AXIS entry wins.
		SortedMap<String, Device> allfound = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		allfound.putAll(devs);
		allfound.putAll(axis_devs);
		return allfound;
			
	}
	public synchronized static void addDevice(Device dev){
		// Upper-casing the MAC makes keys case-insensitive, so the same device reported twice
		// replaces its entry rather than adding a second one.
		if (dev.getDiscMeth()==AXIS_HTTP_DISCOVERED) {
			axis_devs.put(dev.getMacAddress().toUpperCase(), dev);
		} else {
			devs.put(dev.getMacAddress().toUpperCase(), dev);
		}
	}
	/**
	 * Rescans the saved host list on the caller's thread without checking running; run()
	 * dispatches to scanFoundIPs because scanIPs is now true.
	 */
	public void start(boolean scanFound){
		scanIPs=true;
		run();
	}
	/**
	 * run() executes on the caller's thread and returns once every probe is queued; only the final
	 * wait and file update move to a separate thread.
	 */
	public void start(String startIp, String endIp){
		if(!running){
			scanIPs=false;
			setStart(startIp);
			setEnd(endIp);
			devs.clear();
			axis_devs.clear();
			run();
		}
		else{
			Tracer.traceLog("TCPScanner","Unable to start the scanning process because a scan is already running!", Logger.INFO);
		}
	}
	/**
	 * stops the scanning
	 *
	 */
	public void stopScan(){
		// Makes the range loops exit after the current address; nothing here touches the pool, and
		// the devices found so far are handed to MainDiscovery at once.
		stopped=true;
		
		MainDiscovery.addManualDevices(devs, 1,"PELMETRADiscovery");
	}
	/**
	 * Probes every valid IP in the host list with addMissing set to true, waits on the pool, then
	 * hands devs to MainDiscovery. It leaves running, count and total as they are, and every
	 * exception is only logged.
	 */
	public static void scanFoundIPs(){
		String line = null;
		try{
			Tracer.traceLog("TCPscanFoundIPs","Starting process to scan IPs.", Logger.INFO);
			list= new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "tcphostlist.txt");
			// Creates an empty file if none exists, so the reader below does not fail on a first
			// run.
			list.createNewFile();
			BufferedReader reader= new BufferedReader(new FileReader(list));
		
			tcpip tcp = MainDiscovery.getTCPIP();
			// Falls back to a new tcpip when MainDiscovery has none, whereas run() uses the shared
			// one directly.
			if (tcp==null) tcp=new tcpip();
			
			nics = tcp.getAvailableNics();
			boolean found=false;
			line = null;
			Tracer.traceLog("TCPscanFoundIPs","Checking for previously found IPs.", Logger.INFO);
			while ((line = reader.readLine()) != null)
			{
				Tracer.traceLog("TCPscanFoundIPs","Checking: " + line, Logger.INFO);
				if(SettingsUtilities.validateIP(line)){
					//run the sendTCP method here
					sendTCP(line,true);
					found=true;
				}
				else{
					Tracer.traceLog("TCPscanFoundIPs","data returned was not a valid IP!", Logger.INFO);
				}
			}
			// Waits on the pool only when at least one probe was assigned; with an empty or
			// all-invalid list nothing was queued.
			if(found){
				pool.complete();
			}
			reader.close();
			if(found){
				Tracer.traceLog("TCPscanFoundIPs","There were " + (devs.size()+axis_devs.size()) + " devices found.", Logger.INFO);
				Tracer.traceLog("TCPscanFoundIPs","There were " + (devs.size()) + " pelmetra and "+(axis_devs.size()) + " axis devices found.", Logger.INFO);
				MainDiscovery.addManualDevices(devs, 1,"PELMETRADiscovery");
			}
			else{
				Tracer.traceLog("TCPscanFoundIPs","No devices were found.", Logger.INFO);
			}
		}catch(FileNotFoundException e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(IOException e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}catch(NullPointerException e)
		{
			Logger.writeJava(e.getStackTrace(),e.getMessage());
		}
		catch(Exception e)
		{
			Logger.writeJava(e.getStackTrace(),e.getMessage());
		}finally{
			// Restores range mode even after an exception, so the next run() scans the start-end
			// range.
			scanIPs=false;
		}
	}
	@Override
	public void run(){
		if(scanIPs){
			scanFoundIPs();
		}
		else if((!running)&&(start!=null)&&(end!=null)){
			tcpip tp = MainDiscovery.getTCPIP();
			nics = tp.getAvailableNics();
			
			// Resets progress for this scan; total is rebuilt below from the bounds.
			stopped=false;
			count=0;
			total=1;
			SortedMap<String,Device> discovered = null;
			discovered = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
			discovered.putAll(MainDiscovery.getDiscovered());
			SortedMap<String, Integer> found = null;
			found=Collections.synchronizedSortedMap(new TreeMap<String, Integer>());
			// devs is replaced as well as cleared, so getDevices and the waiter thread see only
			// this scan's devices.
			devs.clear();
			devs = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
			Tracer.traceLog("TCPScanner","Scanning From " + start + " to " + end, Logger.INFO);
			Tracer.traceLog("TCPScanner","Adding Discovered Devices To Ignore List.", Logger.INFO);
			// Builds the ignore list from every IP MainDiscovery already knows; iteration holds
			// the map's lock, as Collections.synchronizedSortedMap requires.
			synchronized(discovered){
				Set<String> keys = discovered.keySet();
				Iterator<String> all = keys.iterator();
				while (all.hasNext()){
					String current = all.next();
					Device dev = discovered.get(current);
					found.put(dev.getStringIp(),dev.getStatus());
				}
			}
			// Placeholder values; each branch below sets the ones it uses.
			int secondOctet=0;
			int secondOctetEnd=0;
			int thirdOctet=1;
			int thirdOctetEnd=254;
			int fourthOctet=1;
			int fourthOctetEnd=0;
			int fourthOctetStart=0;
			int fourthOctetLimit=254;
			String remaining = start;
			int offset=0;
			int startOctet1=Integer.parseInt(remaining.substring(offset, remaining.indexOf(".")));
			offset=(remaining.indexOf(".")+1);
			remaining=remaining.substring(offset);
			int startOctet2=Integer.parseInt(remaining.substring(0, remaining.indexOf(".")));
			offset=(remaining.indexOf(".")+1);
			remaining=remaining.substring(offset);
			int startOctet3=Integer.parseInt(remaining.substring(0, remaining.indexOf(".")));
			offset=(remaining.indexOf(".")+1);
			remaining=remaining.substring(offset);
			fourthOctetStart = Integer.parseInt(remaining);
			remaining = end;
			offset=0;
			int endOctet1=Integer.parseInt(remaining.substring(offset, remaining.indexOf(".")));
			offset=(remaining.indexOf(".")+1);
			remaining=remaining.substring(offset);
			int endOctet2=Integer.parseInt(remaining.substring(0, remaining.indexOf(".")));
			offset=(remaining.indexOf(".")+1);
			remaining=remaining.substring(offset);
			int endOctet3=Integer.parseInt(remaining.substring(0, remaining.indexOf(".")));
			offset=(remaining.indexOf(".")+1);
			remaining=remaining.substring(offset);
			fourthOctetEnd = Integer.parseInt(remaining);
			running=true;
			int diff = 0;
			if(endOctet1 > startOctet1){
				diff = endOctet1 - startOctet1;
				total = total + (16581375 * diff);
			}
			if(endOctet2 > startOctet2){
				diff = endOctet2 - startOctet2;
				total = total + (65025 * diff);
			}
			if(endOctet3 > startOctet3){
				diff = endOctet3 - startOctet3;
				total = total + (255 * diff);
			}
			if(fourthOctetEnd > fourthOctetStart){
				diff = fourthOctetEnd - fourthOctetStart;
				total = total + (diff);
			}
			Tracer.traceLog("TCPScanner","There are " +total+ " IPs to be scanned.", Logger.INFO);
			
			// The branch is chosen by the most significant octet that differs. Interior octets run
			// from 1 to 254, and only the start and end bounds can fall outside that.
			if(startOctet1!=endOctet1){
				secondOctet= startOctet2;
				secondOctetEnd= 254;
				thirdOctet=1;
				thirdOctetEnd=254;
				fourthOctet=1;
				fourthOctetLimit=254;
				// if first octet doesnt match loop through all and check them as well.
				for(int firstOctet = startOctet1; firstOctet<=endOctet1; firstOctet++){
					// On the last first octet the second octet runs 1..endOctet2, and on the first
					// it starts at startOctet2.
					if (firstOctet == endOctet1){
						secondOctetEnd = endOctet2;
						secondOctet= 1;
					}
					else if(firstOctet == startOctet1){
						secondOctet = startOctet2;
					}
					else{
						secondOctet= 1;
					}
					for(; secondOctet<=secondOctetEnd; secondOctet++){
						if (secondOctet==secondOctetEnd && firstOctet==endOctet1){
							thirdOctetEnd = endOctet3;
							thirdOctet = 1;
						}
						else if(secondOctet == startOctet2){
							thirdOctet = startOctet3;
						}
						else{
							thirdOctet = 1;
						}
						for(;thirdOctet<=thirdOctetEnd; thirdOctet++){
							// fourthOctetLimit drops to the end bound only in the final block, so
							// the walk stops at the requested end address.
							if(thirdOctet==thirdOctetEnd && secondOctet == secondOctetEnd && firstOctet==endOctet1){
								fourthOctetLimit=fourthOctetEnd;
							}
							// The fourth octet starts at the requested start only in the very
							// first block; every other block starts at 1.
							for(fourthOctet=(firstOctet==startOctet1 && secondOctet==startOctet2 && thirdOctet==startOctet3)?fourthOctetStart:1;fourthOctet<=fourthOctetLimit;fourthOctet++){
								// Known or blacklisted addresses are only counted through
								// scanned(), so progress advances without a probe being queued.
								if(!found.containsKey((firstOctet + "." + secondOctet + "." + thirdOctet + "." + fourthOctet))){
									if(!MainDiscovery.isBlackListed((firstOctet + "." + secondOctet + "." + thirdOctet + "." + fourthOctet))){
										sendTCP(firstOctet, secondOctet, thirdOctet, fourthOctet,false);
									}
									else{
										Tracer.traceLog("TCPScanner","Skipping IP: " + firstOctet + "." + secondOctet + "." + thirdOctet + "." + fourthOctet + " as it was blacklisted.", Logger.INFO);
										scanned();
									}
								}
								else{
									Tracer.traceLog("TCPScanner","Skipping IP: " + firstOctet + "." + secondOctet + "." + thirdOctet + "." + fourthOctet + " as it was discovered already.", Logger.INFO);
									scanned();
								}
								// Pushing each loop variable past its limit unwinds all enclosing
								// loops within the same pass once stopped is set.
								if(stopped){
									fourthOctet=fourthOctetLimit + 1;
								}
								
							}
							if(stopped){
								thirdOctet=thirdOctetEnd + 1;
							}
						}
						if(stopped){
							secondOctet= secondOctetEnd + 1;
						}
					}
					if(stopped){
						firstOctet=endOctet1 + 1;
					}
				}
				
			}
			else if(startOctet2!=endOctet2){
				secondOctet= startOctet2;
				secondOctetEnd= endOctet2;
				thirdOctet=1;
				thirdOctetEnd=254;
				fourthOctet=1;
				fourthOctetLimit=254;
				for(;secondOctet<=secondOctetEnd; secondOctet++){
					if (secondOctet==secondOctetEnd){
						thirdOctetEnd = endOctet3;
						thirdOctet = 1;
					}
					else if(secondOctet == startOctet2){
						thirdOctet = startOctet3;
					}
					else{
						thirdOctet = 1;
					}
					for(;thirdOctet<=thirdOctetEnd; thirdOctet++){
						if(thirdOctet==thirdOctetEnd && secondOctet == secondOctetEnd){
							fourthOctetLimit=fourthOctetEnd;
						}
						for(fourthOctet=(secondOctet==startOctet2 && thirdOctet==startOctet3)?fourthOctetStart:1;fourthOctet<=fourthOctetLimit;fourthOctet++){
							if(!found.containsKey((startOctet1 + "." + secondOctet + "." + thirdOctet + "." + fourthOctet))){
								if(!MainDiscovery.isBlackListed((startOctet1 + "." + secondOctet + "." + thirdOctet + "." + fourthOctet))){
									sendTCP(startOctet1, secondOctet, thirdOctet, fourthOctet,false);
								}
								else{
									Tracer.traceLog("TCPScanner","Skipping IP: " + startOctet1 + "." + secondOctet + "." + thirdOctet + "." + fourthOctet + " as it was blacklisted.", Logger.INFO);
									scanned();
								}
							}
							else{
								Tracer.traceLog("TCPScanner","Skipping IP: " + startOctet1 + "." + secondOctet + "." + thirdOctet + "." + fourthOctet + " as it was discovered already.", Logger.INFO);
								scanned();
							}
							if(stopped){
								fourthOctet=fourthOctetLimit + 1;
							}
							
						}
						if(stopped){
							thirdOctet=thirdOctetEnd + 1;
						}
					}
					if(stopped){
						secondOctet= secondOctetEnd + 1;
					}
				}
			}
			else if(startOctet3!=endOctet3){
				secondOctet= startOctet3;
				secondOctetEnd= endOctet3;
				thirdOctet=1;
				fourthOctet=1;
				fourthOctetLimit=254;
				for(;secondOctet<=secondOctetEnd; secondOctet++){
					if (secondOctet==secondOctetEnd){
						fourthOctetLimit=fourthOctetEnd;
					}
					for(thirdOctet=(secondOctet==startOctet3)?fourthOctetStart:1;thirdOctet<=fourthOctetLimit;thirdOctet++){
						if(!found.containsKey((startOctet1 + "." + startOctet2 + "." + secondOctet + "." + thirdOctet))){
							if(!MainDiscovery.isBlackListed((startOctet1 + "." + startOctet2 + "." + secondOctet + "." + thirdOctet))){
								sendTCP(startOctet1, startOctet2, secondOctet, thirdOctet,false);
							}
							else{
								Tracer.traceLog("TCPScanner","Skipping IP: " + startOctet1 + "." + startOctet2 + "." + secondOctet + "." + thirdOctet + " as it was blacklisted.", Logger.INFO);
								scanned();
							}
						}
						else{
							Tracer.traceLog("TCPScanner","Skipping IP: " + startOctet1 + "." + startOctet2 + "." + secondOctet + "." + thirdOctet + " as it was discovered already.", Logger.INFO);
							scanned();
						}
						if(stopped){
							thirdOctet=fourthOctetLimit + 1;
						}
						
					}
					if(stopped){
						secondOctet= secondOctetEnd + 1;
					}
				}
			}
			else if (fourthOctetStart!=fourthOctetEnd){
				// Only the fourth octet differs, and secondOctet holds it; a start above the end
				// makes this loop run zero times.
				secondOctet=fourthOctetStart;
				secondOctetEnd=fourthOctetEnd;
				for(;secondOctet<=secondOctetEnd;secondOctet++){
					if(!found.containsKey((startOctet1 + "." + startOctet2 + "." + startOctet3 + "." + secondOctet))){
						if(!MainDiscovery.isBlackListed((startOctet1 + "." + startOctet2 + "." + startOctet3 + "." + secondOctet))){
							sendTCP(startOctet1, startOctet2, startOctet3, secondOctet,false);
						}
						else{
							Tracer.traceLog("TCPScanner","Skipping IP: " + startOctet1 + "." + startOctet2 + "." + startOctet3 + "." + secondOctet + " as it was blacklisted.", Logger.INFO);
							scanned();
						}
					}
					else{
						Tracer.traceLog("TCPScanner","Skipping IP: " + startOctet1 + "." + startOctet2 + "." + startOctet3 + "." + secondOctet + " as it was discovered already.", Logger.INFO);
						scanned();
					}
					if(stopped){
						secondOctet=secondOctetEnd + 1;
					}
				}
			}
			else{
				// Identical bounds probe that one address directly, without the ignore-list or
				// blacklist check.
				sendTCP(startOctet1, startOctet2, startOctet3, fourthOctetStart,false);
			}
			// Runs on its own thread so run() can return; this thread is the only place that
			// clears running and ends the scan.
			Runnable run = new Runnable(){
				@Override
				public void run(){
					//Wait until all the threads have completed and then check to see the current status.
					pool.complete();
					if(isStopped()){
						Tracer.traceLog("TCPScanner","TCP Scan was stopped!", Logger.INFO);
					}
					Tracer.traceLog("TCPScanner","Finished TCP Scan!", Logger.INFO);
					Tracer.traceLog("TCPScanner","There were " + numFound +" devices found.", Logger.INFO);
					if(!devs.isEmpty()){
						MainDiscovery.addManualDevices(devs, 1,"PELMETRADiscovery");
					}
					MainServer.restartDiscovery();
					//Save the IPs of the found devices together with the previously found IPs list
					Writer output=null;
					try{
						// Reads the current host list before rewriting it, so the new file holds
						// the IPs of newly found devices followed by every previously listed IP,
						// each once.
						SortedMap<String, Integer> found=null;
						found = Collections.synchronizedSortedMap(new TreeMap<String, Integer>());
						found.putAll(getFound());
						SortedMap<String, Device> allfound = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
						
						// devs is added after axis_devs, so for a shared MAC the IP of the devs
						// entry is the one written.
						if (!axis_devs.isEmpty()) allfound.putAll(axis_devs);
						if (!devs.isEmpty()) allfound.putAll(devs);
					
						// With no devices the file is left as it is; otherwise FileWriter
						// truncates it and the whole list is rewritten.
						if (!allfound.isEmpty()) {
							output= new BufferedWriter(new FileWriter(list));
							synchronized(allfound){
								Set<String> a= allfound.keySet();
								Iterator<String> all = a.iterator();
								while (all.hasNext()){
									String current = all.next();
									Device dev = allfound.get(current);
									if(found!=null){
										if (!found.containsKey(dev.getStringIp())){
											// A failed write of one line is ignored and the loop
											// moves on to the next device.
											try{
												output.write(dev.getStringIp() + "\r\n");
											}
											catch(IOException e){}
										}
										else{
											Tracer.traceLog("TCPScanner","Device at IP: " + dev.getStringIp() + "was not added as it is already in the list.", Logger.INFO);
										}
									}
									else{
										try{
											output.write(dev.getStringIp() + "\r\n");
										}
										catch(IOException e){}
									}
								}
							}
							synchronized(found){
								Set<String> a= found.keySet();
								Iterator<String> all = a.iterator();
								while (all.hasNext()){
									String current = all.next();
									try{
										output.write(current + "\r\n");
									}
									catch(IOException e){}
								}
							}
							output.close();
						}	
					}
					catch(IOException e){
						Logger.writeJava(e.getStackTrace(), e.toString());
					}
					Tracer.traceLog("TCPScanner","TCP Scan is no longer running!", Logger.INFO);
					// Also reached after an IOException from the file update, so a new scan can
					// still start.
					TCPScanner.setRunning(false);
				}
			};
			ThreadGroup threadGroup = new ThreadGroup("TCPThreads");
			Thread waiter = new Thread(threadGroup, run, "T0");
			waiter.start();
		}
		else{
			Tracer.traceLog("TCPScanner","Unable to start the scanning process because one is already running or invalid start and end date passed!", Logger.INFO);
		}
	}
	/**
	 * Returns the valid IPs in the host list as keys with value 1; a missing file or read error is
	 * logged and returns whatever was read so far, possibly nothing.
	 */
	private SortedMap<String, Integer> getFound(){
		SortedMap<String, Integer> found = Collections.synchronizedSortedMap(new TreeMap<String, Integer>());
		if(list==null){
			list= new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "tcphostlist.txt");
		}
		try{
			BufferedReader reader= new BufferedReader(new FileReader(list));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				if(SettingsUtilities.validateIP(line)){
					found.put(line,1);
				}
				else{
					Tracer.traceLog("TCPScanner","data returned was not a valid IP!", Logger.INFO);
				}
			}
			reader.close();
		}catch(FileNotFoundException e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(IOException e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		return found;
	}
	private static void sendTCP(String ip, boolean addMissing){
		// Queues one probe per address; addMissing is true for list rescans and false for range
		// scans.
		pool.assign(new TCPThread(ip,addMissing));
	}
	
	private void sendTCP(int first, int second, int third, int fourth,boolean addMissing){
		// Joins the octets into dotted text as given, with no range check on any octet.
		pool.assign(new TCPThread(first + "." + second + "." + third + "." + fourth,addMissing));
	}

	//devFound
	public static void devFound(){
		numFound++;	
	}
	
	// Builds the status attributes followed by the list of found devices
	public static String getStatus(){
		// The string begins with the bare progress value and ends its opening tag with a quote and
		// '>', so it is well-formed only when appended after an element start and an opening
		// quote. Example: 5 of 10 scanned gives 0.50" ipscanned="5" iptotal="10" msg="Scanned 5 of
		// 10" running="true"> followed by the devices element.
		String data = "";
		int scanned = getScanned();
		int total=getTotal();
		double progress = getProgress();
		// Caps the reported value at 1 because getProgress exceeds 1 once count passes total.
		if (progress > 1)
		{
			progress = 1;
		}
		Tracer.traceLog("getStatus","progress = " + progress, Logger.INFO);
		Tracer.traceLog("getStatus","total = " + total, Logger.INFO);
		Tracer.traceLog("getStatus","count = " + scanned, Logger.INFO);
		DecimalFormat progressFormat = new DecimalFormat("0.00");
		data = progressFormat.format(progress);
		data += "\" ipscanned=\"" + scanned + "\" iptotal=\"" + total + "\" msg=\"";
		// Exact comparison works here: a ratio below 1 yields at most 0.99, and a ratio of at
		// least 1 has been capped to exactly 1.
		if(progress==1)
		{
			data += "Scan Complete";
		}
		else
		{
			data += "Scanned " + scanned + " of " + getTotal();
		}
		data += "\" running=\"" + isRunning();
		data += "\">";
		// This local devs shadows the field and holds a merged copy from getDevices, so iterating
		// it does not touch the shared maps.
		SortedMap<String, Device> devs = getDevices();
		Set<String> keys = devs.keySet();
		Iterator<String> all = keys.iterator();
		data += "<devices number=\"" + devs.size() + "\">";
		while (all.hasNext())
		{
			String curr = all.next();
			Device dev = devs.get(curr);
			Tracer.traceLog("getStatus","MAC: " + dev.getMacAddress().toUpperCase(), Logger.INFO);
			Tracer.traceLog("getStatus","IP: " + dev.getIp(), Logger.INFO);
			data += "<device ip=\"" + dev.getStringIp() + "\" mac=\"" + dev.getMacAddress().toUpperCase() + "\" />";
		}
		data += "</devices>";
		return data;
		
	}
}
