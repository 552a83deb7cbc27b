/*
 * Applies new IP settings to a discovered device for an admin request, then reports the outcome
 * and refreshes discovery. doGet reads the mac, newip, dns, gateway, subnet and dhcp parameters.
 * If all of them are present, it calls SetIP.SetAllIPSettings on the device that MainDiscovery
 * holds; if any is missing, it falls back to SetIP.SetIPviaMac. Either result becomes code and
 * desc request attributes for master.jsp. After forwarding, the request thread sleeps, calls
 * MainDiscovery.refresh, sleeps 6 seconds more and then calls GetData.updateDevice for the MAC.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.SetIP;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet allows the user to edit a networking interface on a Device.
 */
public class ServSetIP extends HttpServlet {

	/**
	 * Delegates to doGet so POST and GET are handled identically.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		// Only requests carrying a non-null admAllow attribute are processed; all others are
		// forwarded to the 400 page.
		if(req.getAttribute("admAllow") != null) {

			boolean usingMac = false;
			boolean useDhcp = false;
			String mac = null;
			// Base wait before discovery restarts; the DHCP case of the MAC path raises it to 9
			// seconds.
			int refreshDelay = 6; // in seconds

			//check required parameters
			try {
				// URLDecoder.decode throws NullPointerException on a missing parameter, which
				// sends control to the catch; the formatIP results below are discarded, since only
				// the presence of each parameter matters here.
				mac = URLDecoder.decode(req.getParameter("mac"), "UTF-8");
				// Upper-cased once so the same form reaches getDevice and GetData.updateDevice.
				mac = mac.toUpperCase();
				Format.formatIP(URLDecoder.decode(req.getParameter("newip"), "UTF-8"));
				Format.formatIP(URLDecoder.decode(req.getParameter("dns"), "UTF-8"));
				Format.formatIP(URLDecoder.decode(req.getParameter("gateway"), "UTF-8"));
				Format.formatIP(URLDecoder.decode(req.getParameter("subnet"), "UTF-8"));

			} catch(NullPointerException ne) {
				// Any missing field selects the MAC path, which needs only mac plus newip or dhcp.
				usingMac = true;

				Tracer.traceLog("ServSI", "Failed to grab all data for normal Set IP process.", Logger.INFO);
			}

			try {
				// Only the exact, case-sensitive value "true" enables DHCP, and an absent dhcp
				// parameter also forces the MAC path.
				if(URLDecoder.decode(req.getParameter("dhcp"), "UTF-8").compareTo("true") == 0) {
					useDhcp = true;
				}
			} catch(NullPointerException ne) {
				usingMac = true;

				Tracer.traceLog("ServSI", "Failed to grab all data for normal Set IP process.", Logger.INFO);
			}

			SetIP si = new SetIP();
			Vector data = new Vector();

			if(usingMac) {

				Tracer.traceLog("ServSI", "Starting Set IP via MAC process!", Logger.INFO);

				String newip = useDhcp ? "0.0.0.0" : URLDecoder.decode(req.getParameter("newip"), "UTF-8");

				// The result is read as follows: null means failure (300), an empty Vector means
				// success (000), and otherwise elements 0 and 1 hold the code and the description.
				data = si.SetIPviaMac(Format.formatIP(newip), Format.getHWAddr(mac));


				//display data to the user
				try {
					if(data != null) {
						if(!data.isEmpty()) {
							req.setAttribute("code" , data.elementAt(0));
							req.setAttribute("desc" , data.elementAt(1));
						} else {
							//success message
							req.setAttribute("code", "000");
							req.setAttribute("desc", "Update IP Address Request Received Successfully.");
						}
					} else {
						//failure message
						req.setAttribute("code", "300");
						req.setAttribute("desc", "Update IP Address Request Failed.");
					}
				} catch (Exception e) {
					//data probably doesnt exist yet
					Logger.writeJava(e.getStackTrace(), e.getMessage());

					// This handler covers a result with fewer than two elements, where elementAt
					// throws, and still reports code 200.
					req.setAttribute("code", "200");
					req.setAttribute("desc", "Update IP Address Request Received Successfully.");
				}

				req.setAttribute("index",1);
				// Forwarding happens before the sleeps below, so the page is produced while this
				// thread goes on with the refresh steps.
				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);

				/**
				 * Making the assumption that if we are using dhcp -- this will take an extra refresh to get the
				 * ip address reported correctly.
				 */
				if(useDhcp) {
					Tracer.traceLog("ServSI", "Set IP via MAC process is using dhcp...", Logger.INFO);

					// Gives 6 + 3 = 9 seconds before the rescan.
					refreshDelay += 3;
				}
			} else {

				//using the normal way to set the ip address
				Tracer.traceLog("ServSI", "Starting normal Set IP process!", Logger.INFO);

				Device dev = MainDiscovery.getDevice(mac);
				byte[] oldip = Format.formatIP(dev.getIp());
				byte[] newip = Format.formatIP(URLDecoder.decode(req.getParameter("newip"), "UTF-8"));
				// With DHCP the parsed newip is still computed but replaced by 0.0.0.0.
				if(useDhcp) {
					newip = Format.formatIP("0.0.0.0");
				}

				byte[] dns = Format.formatIP(URLDecoder.decode(req.getParameter("dns"), "UTF-8"));
				byte[] gateway = Format.formatIP(URLDecoder.decode(req.getParameter("gateway"), "UTF-8"));
				byte[] subnet = Format.formatIP(URLDecoder.decode(req.getParameter("subnet"), "UTF-8"));

				byte[] nic = Format.formatIP(dev.getNic());

				// dns is not part of this check, and nic is only checked, never passed on.
				if(nic != null && oldip != null && newip != null && gateway != null && subnet != null) {

					data = si.SetAllIPSettings(dev, newip, dns, gateway, subnet);
				} else {

					Tracer.traceLog("ServSI", "Unable to get NIC from device!", Logger.INFO);
					// A null result yields the 300 failure message below.
					data = null;
				}

				Tracer.traceLog("ServSI", "Set IP process sent successfully.", Logger.INFO);
				try {
					if(data != null) {
						if(!data.isEmpty()) {
							req.setAttribute("code" , data.elementAt(0));
							req.setAttribute("desc" , data.elementAt(1));
						} else {
							//success message
							req.setAttribute("code", "000");
							req.setAttribute("desc", "Update IP Address Request Received Successfully.");
						}
					} else {
						//failure message
						req.setAttribute("code", "300");
						req.setAttribute("desc", "Update IP Address Request Failed.");
					}
				} catch (Exception e) {
					//data probably doesnt exist yet
					Logger.writeJava(e.getStackTrace(), e.getMessage());

					req.setAttribute("code", "200");
					req.setAttribute("desc", "Update IP Address Request Received Successfully.");
				}

				req.setAttribute("index",1);
				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
			}

			//small delay
			try {
				// Converts seconds to milliseconds, e.g. 6 gives 6000 and 9 gives 9000.
				int delay = refreshDelay * 1000;
				Tracer.traceLog("ServSI", "restarting scan in " + (delay / 1000) + " secs (" + delay + ").",Logger.INFO);
				Thread.sleep(delay);
			} catch(InterruptedException ie){}
			Tracer.traceLog("ServSI", "Starting scanning thread!", Logger.INFO);
			MainDiscovery.refresh(); //start the scan again...

			//fill in the mac with stuff
			try {
				// A fixed 6-second wait after the rescan before this device's data is refreshed.
				Thread.sleep(6000L);
			} catch(InterruptedException s){}
			Tracer.traceLog("ServSI", "Starting getData refresh!", Logger.INFO);
			GetData.updateDevice(mac);
		} else {
			//Set a 400
			Tracer.traceLog("ServSI", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
