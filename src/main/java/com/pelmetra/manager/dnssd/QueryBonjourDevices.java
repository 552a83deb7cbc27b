/*
 * Browses DNS-SD for one service type and turns each hit into a BonjourDevice with host name, MAC,
 * port, interface and IPv4 address. Control runs as a callback chain with this object as the
 * listener: the constructor starts a browse, each found service is resolved, each resolution reads
 * TXT data and fires an address query, and each answer stores the finished device. Devices sit
 * first in bdMap by host name, then in the inherited Hashtable by upper-cased MAC, which
 * getElements returns. numQueries counts outstanding lookups so that getElements can wait for
 * them.
 */
package com.pelmetra.manager.dnssd;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public class QueryBonjourDevices extends BrowserListModel implements BrowseListener, ResolveListener, QueryListener
{
	/*The actual operations performed on the bonjour devices*/
	
	private static final long serialVersionUID = 1L;
	private DNSSDService serviceBrowser;
	private String currentType;
	/**
	 * Resolved devices that may still lack an address, keyed by the host name from the resolve;
	 * queryAnswered finds them by the queried record name.
	 */
	private Hashtable<String, BonjourDevice> bdMap = new Hashtable<String, BonjourDevice>();
	/**
	 * Count of lookups in flight: raised for each found service, lowered for each answered query,
	 * and forced to zero on lookup errors so that getElements stops waiting.
	 */
	private int numQueries;
	private int timeout;

	public QueryBonjourDevices(String serviceType, int timeout)
	{
		Tracer.traceLog("QueryBonjourDevices", "reached constructor", Logger.DEBUG);
		serviceBrowser = null;
		currentType = serviceType;
		this.timeout = timeout;
		bdMap = new Hashtable<String, BonjourDevice>();
		queryDevices();
	}
	public int getNumQueries(){
		return numQueries;
	}
	public void queryDevices(){
		try{
			Tracer.traceLog("queryDevices", "QBD-Querying for " + currentType, Logger.INFO);
			// Passing this as the listener routes results to serviceFound and serviceLost; the
			// handle is kept so that stop can end the browse.
			serviceBrowser = DNSSD.browse(0, 0, currentType, "",this);
			Tracer.traceLog("queryDevices", "DNSSD Browse Complete", Logger.DEBUG);
		}
		catch (java.lang.UnsatisfiedLinkError e){
			Tracer.traceLog("queryDevices", "Missing jdns_sd in java.library.path For Bonjour. (Bonjour is not installed on system).", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(java.lang.NoClassDefFoundError e){
			Tracer.traceLog("queryDevices", "No Class Definition Found For Bonjour. (Bonjour is not installed on system).", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}catch(DNSSDException e){
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void stop() {
		serviceBrowser.stop();
		// Clearing bdMap drops half-built devices, but devices already stored in the inherited
		// table remain.
		bdMap.clear();
	}
	public Enumeration getElements(){
		int interval = 50;
		// Waiting is polled in 50 ms steps, capped at timeout / 50 steps; with 5000 ms that is 100
		// steps, about five seconds at most.
		int cycles = timeout / interval;

		try{
			while (numQueries > 0 && cycles > 0) {
				cycles--;
				Thread.sleep(interval);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return elements();
	}


	public void serviceFound(DNSSDService service,	int flags, int ifIndex,
			String serviceName, String regType, String domain) {
		Tracer.traceLog("serviceFound", "DNSSD Service Found: " 
				+ serviceName + "' '"
				+ domain + "' '"
				+ regType + "' '"
				+ ifIndex + " flag '" 
				+ flags + "'", Logger.DEBUG);
		
		/*Adds to the number of queries in progress*/

		DNSSDService serviceResolver = null;
		try {
			// The count is raised before the resolve call so that the wait in getElements covers
			// it; a resolve error resets the count to zero, which also ends the wait for every
			// other lookup.
			numQueries++;
			serviceResolver = DNSSD.resolve(0, ifIndex, serviceName, regType, domain, this);
			Tracer.traceLog("serviceFound", "Attempting To Resolve...", Logger.DEBUG);
		} catch (DNSSDException x) {
			numQueries = 0;
			Logger.writeJava(x.getStackTrace(), x.getMessage());
		}catch (Exception x) {
			Logger.writeJava(x.getStackTrace(), x.getMessage());
		}
		
		try {Thread.sleep(1);} catch (InterruptedException e) {} // pause a tad for callback
		// The callback blocks for about a second so that serviceResolved can run before the
		// resolver handle is stopped.
		try {Thread.sleep(1000);} catch (InterruptedException e) {} // give the resolve time to complete
		if(serviceResolver != null){
			Tracer.traceLog("serviceFound", "stopped service...", Logger.DEBUG);
			serviceResolver.stop(); //shut down immediately
		}else
		{
			Tracer.traceLog("serviceFound", "no service to stop", Logger.DEBUG);
		}
		
	}

	public void serviceLost(DNSSDService service,	int flags, int ifIndex,
			String serviceName, String regType, String domain) {
		Tracer.traceLog("serviceLost", "DNSSD Service Lost: " 
				+ serviceName + "' '"
				+ domain + "' '"
				+ regType + "' '"
				+ ifIndex, Logger.DEBUG);
		try {Thread.sleep(1);} catch (InterruptedException e) {} // pause a tad for callback
	}

	public void serviceResolved(DNSSDService res, int flags, int ifIndex,
			String ResolvedName, 
			String HostName, 
			int port,
			TXTRecord txtRecord) {
		
		DNSSDService queryServer = null;
		try { 
			// do a query for the device's IP address
			Tracer.traceLog("serviceResolved", "DNSSD Service Resolved - fullName: " + ResolvedName + " hostName: " + HostName, Logger.DEBUG);
			String key;
			String val;
			
			for(int i = 0; i < txtRecord.size(); i++){
				key = txtRecord.getKey(i);
				val = txtRecord.getValueAsString(i);
				if(key.length() > 0)
					Tracer.traceLog("serviceResolved", "key =" + key + " value =" + val, Logger.DEBUG);
			}	
			
			// format the raw mac address as dash separated pairs
			byte[] macBytes = txtRecord.getValue("macaddress");
			String mac = (macBytes != null) ? byteArrayToString(macBytes) : "";
			String first = mac;
			if(mac.length() > 0){
				try{
					// Five two-character pairs each get a dash, then the last two characters are
					// appended, so "001122334455" becomes "00-11-22-33-44-55". A value shorter
					// than ten characters throws here; this is logged and mac keeps what was built
					// so far.
					for(int x = 0; x < 9; x+=2){
						if(x == 0)
							mac = first.substring(x, x+2) + "-";
						else
							mac = mac.concat(first.substring(x, x+2) + "-");
					}
					mac = mac.concat(first.substring(first.length()-2));
				}catch(Exception e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());

				}
			}
			
			// The device is stored under the resolved host name before the address query so that
			// queryAnswered can find it; a later resolve of the same host replaces the entry.
			bdMap.put(HostName, new BonjourDevice(HostName, mac, port, ifIndex));
			// Record type 1 with class 1 asks for the host's IPv4 address; answers arrive in
			// queryAnswered.
			queryServer = DNSSD.queryRecord(0, ifIndex, HostName, 
					1, //kDNSServiceType_A
					1, //kDNSServiceClass_IN
					this);
			
		}catch (DNSSDException x) {
			numQueries = 0;
			Logger.writeJava(x.getStackTrace(), x.getMessage());
		}catch (Exception x) {
			Logger.writeJava(x.getStackTrace(), x.getMessage());
		}
		
		// The resolve is stopped at once, then this callback blocks for five seconds so that the
		// address query can answer before its handle is stopped.
		res.stop();
		try { Thread.sleep(5000); } catch (InterruptedException x) { } //let the queryRecord execute
		if(queryServer != null)
			queryServer.stop();
	}

	public void queryAnswered(DNSSDService service, int flags, int ifIndex,
			String fullName, int rrtype, int rrclass, byte[] rdata, int ttl){		
		
			try{
				Tracer.traceLog("queryAnswered", "Query Answered - fullName: " + fullName + " rrtype = " 
						+ rrtype + " flags = " + flags, Logger.DEBUG);
				Tracer.traceLog("queryAnswered", "Queries In Progress: " + numQueries, Logger.DEBUG);
				
				// Only type 1 answers carry an address; other types are traced and still lower
				// numQueries.
				if (rrtype == 1){
					// InetAddress.getByAddress throws UnknownHostException on data of an illegal
					// length, which resets numQueries.
					InetAddress address = InetAddress.getByAddress(rdata);
					if (address != null)
						Tracer.traceLog("queryAnswered", "Setting BonjourDevice -  fullName: " + fullName + " IP: " + address.getHostAddress(), Logger.DEBUG);
					else
						Tracer.traceLog("queryAnswered", "Unable to get IP for -  fullName: " + fullName, Logger.DEBUG);
					
					// The lookup succeeds only if the record name equals the host name used as the
					// key in serviceResolved.
					BonjourDevice device = (BonjourDevice)bdMap.get(fullName);
					if(device != null){
						Tracer.traceLog("queryAnswered", "prevous IP for " + fullName + " was " + device.getIPAddress(), Logger.DEBUG);
						Tracer.traceLog("queryAnswered", "IP discovered was: " + address + " flags = " + flags, Logger.DEBUG);
						InetAddress prevAddress = device.getIPAddress();
						if(prevAddress != null)
						{
							Tracer.traceLog("queryAnswered", "Comparing first part of old ip: " + prevAddress.getHostAddress().substring(0,7), Logger.DEBUG); 
						}
						// The address is taken only if none is stored yet or the stored one starts
						// with 169.254, the IPv4 link-local prefix, so a later answer never
						// replaces a routable address. Since && binds tighter than ||, this reads
						// as null || (long enough && prefix match).
						if(prevAddress == null || (prevAddress != null & prevAddress.getHostAddress().length() > 7) &&
								(prevAddress.getHostAddress().substring(0, 7).compareTo("169.254") == 0))
						{
							// no previous address, or it is a link local address
							device.setIPAddress(address);
							device.setType(this.currentType); // NOTE: this only works if you know the type in
																							// the query. If you query for generic services you
																							// must know what service was found. 
							// Give me info back to the console
							Tracer.traceLog("queryAnswered", "adding device with name: " + device.getHostName() + " mac: " + 
									device.getMacAddress() + " was " + device.getIPAddress(), Logger.DEBUG);
							// Storing the device in the inherited table, keyed by its upper-cased
							// MAC, makes it visible to getElements; a second device with the same
							// MAC overwrites the first.
							put(device.getMacAddress().toUpperCase(), device);
						}
						Thread.sleep(100);
					}else{
						Tracer.traceLog("queryAnswered", "device with name: " + fullName + " was not found...", Logger.DEBUG);
					}
				}
				else{
					Tracer.traceLog("queryAnswered", "QBD-QUERY (ALT) ANSWERED: fullName: " + fullName + new String(rdata).toString(), Logger.DEBUG);
				}
				// This is skipped when an exception is caught; of those, only UnknownHostException
				// resets the count.
				numQueries--;
			}
			catch (UnknownHostException u){
				numQueries = 0;
				Logger.writeJava(u.getStackTrace(), u.getMessage());
			}
			catch (InterruptedException i){
				Logger.writeJava(i.getStackTrace(), i.getMessage());
			}
			
			try {Thread.sleep(1);} catch (InterruptedException e) {} // pause a tad for callback
	}
	
	/**
	 * Decodes the bytes with the platform default charset.
	 */
	public static String byteArrayToString(byte[] ArrayByte){
		return new String(ArrayByte, 0, ArrayByte.length);
	}

}
