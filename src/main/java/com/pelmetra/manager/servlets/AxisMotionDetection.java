package com.pelmetra.manager.servlets;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AxisMotionDetection is the servlet class for performing discovery and config
 * on Axis cameras. The output will be a web interface via a JSP that is
 * generated for such device.
 * 
 */
public class AxisMotionDetection extends HttpServlet {
	/**
	 * Handles a POST request and calls the doGet function.
	 * 
	 * @param req
	 *            is the HTTP request
	 * @param resp
	 *            is the HTTP response
	 * @exception ServletException
	 *                is thrown if there is a servlet exception
	 * @exception IOException
	 *                is thrown if there is an I/O conversion exception
	 * 
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doGet(req, resp);
	}

	/**
	 * Handles a GET request.
	 * 
	 * @param req
	 *            is the HTTP request
	 * @param resp
	 *            is the HTTP response
	 * @exception ServletException
	 *                is thrown if there is a servlet exception
	 * @exception IOException
	 *                is thrown if there is an I/O conversion exception
	 * 
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getAttribute("admAllow") != null) {
			Tracer.traceLog("AxisMotionDetection", "Received request for axis motion detection one click wonder...", Logger.INFO);

			try {
				String resp_code = "";
				String return_string = "";
				String str_mac_address = req.getParameter("mac");
				// A missing or unknown mac gives a null device and the 301 reply below.
				Device inet = MainDiscovery.getDevice(str_mac_address);

				if (inet != null) {
					// get the IP address to use when communicating
					// with the device
					Tracer.traceLog("addTCPServer", "nic used to get camera: " + inet.getNic(), Logger.INFO);
					String ini_ip = null;
					tcpip t = new tcpip();
					InetAddress[] inetAddr = t.getAvailableNics();
					// Takes the first non-loopback address; setting y to the array length ends the
					// loop after the y++ below. The do-while reads inetAddr[0] before any length
					// check, so an empty array throws and ends in the generic 300 reply.
					int y = 0;
					do {
						Tracer.traceLog("addTCPServer", "host address[" + y + "]=" + inetAddr[y].getHostAddress(), Logger.INFO);
						if (!inetAddr[y].isLoopbackAddress()) {
							ini_ip = inetAddr[y].getHostAddress();
							y = inetAddr.length;
						}
						y++;
					} while (y < inetAddr.length);

					Tracer.traceLog("addTCPServer", "found nic ip: " + ini_ip, Logger.INFO);
					String ip_to_use = req.getParameter("ip");
					Tracer.traceLog("addTCPServer", "ip passed: " + ip_to_use, Logger.INFO);

					if (inetAddr != null)
						Tracer.traceLog("addTCPServer", "there were " + (inetAddr.length - 1) + " nic(s)", Logger.INFO);
					// The local address replaces the ip parameter in two cases: fewer than three
					// addresses, a valid local address and no ip parameter; or an ip parameter of
					// "" or "null" in any case, which is replaced even when no local address was
					// found.
					if ((inetAddr.length < 3 && (ini_ip != null && SettingsUtilities.validateIP(ini_ip)) && ip_to_use == null) || (ip_to_use != null && (ip_to_use.compareToIgnoreCase("") == 0
							|| ip_to_use.compareToIgnoreCase("null") == 0))) {
						ip_to_use = ini_ip;
						req.setAttribute("ip", ip_to_use);
					}
					Tracer.traceLog("addTCPServer", "attempting to use ip: " + ip_to_use, Logger.INFO);

					// An address still unset or invalid sends the user to page 28 to pick a NIC.
					// The return keeps the forward at the end from running a second time.
					if (ip_to_use != null && SettingsUtilities.validateIP(ip_to_use)) {
						req.setAttribute("mot_config", "true");
						String resp0 = MainDiscovery.getDiscoveryRequest(req, "AXISDiscovery");
						// The reply is a 3-character code, one separator, then the text: "200
						// Done" gives "200" and "Done". A reply shorter than 4 characters throws
						// and ends in the 300 reply.
						resp_code = resp0.substring(0, 3);
						return_string = resp0.substring(4);
					} else {
						req.setAttribute("code", "300");
						req.setAttribute("desc", "Multiple Network Interface Cards (NIC) were discovered on this computer and the correct NIC for the network this camera is attached to was not discernible. Please select the appropriate NIC from the list provided before continuing.");
						req.setAttribute("index", 28);
						req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
						return;
					}
				} else {
					Tracer.traceLog("AxisMotionDetection", "Axis camera not found with mac: " + str_mac_address, Logger.INFO);
					resp_code = "301";
					return_string = "Axis Device Information Not Found. Unable To Access Camera.";
				}

				req.setAttribute("code", resp_code);
				req.setAttribute("desc", return_string);
				req.setAttribute("index", 1);
				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
			} catch (Exception e) {
				Tracer.traceLog("AxisMotionDetection", "Exception: " + e.getMessage());
				Logger.writeJava(e.getStackTrace(), e.getMessage());
				req.setAttribute("code", "300");
				req.setAttribute("desc", "Unable To Complete Request Due To An Exception.");
				req.setAttribute("index", 1);
				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
			}
		} else {
			Tracer.traceLog("AxisMotionDetection", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
