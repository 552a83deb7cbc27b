package com.pelmetra.manager.servlets;

import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Discover.java
 * 
 * <p>
 * Removes devices, runs TCP scans and refreshes the list of discovered
 * devices.
 * </p>
 * 
 */
public class Discover extends HttpServlet {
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
			String cmd = (String) req.getAttribute("remove");
			if (cmd != null && cmd.compareTo("true") == 0) {
				try {
					// Remove selected device from list of devices
					String mac_addr = req.getParameter("mac");
					if (mac_addr != null) {
						// getParameter already decoded the value; this decodes it a second time,
						// so a query value of "%253A" ends up as ":".
						mac_addr = URLDecoder.decode(mac_addr, "UTF-8");
						// Removal from GetData and DBLogger is only logged. The reported result
						// depends solely on MainDiscovery.removeDevice.
						boolean bRemovedGetData = GetData.removeDevice(mac_addr);
						boolean bRemovedLogger = DBLogger.removeDevice(mac_addr);
						Tracer.traceLog("Discover", "removal of device from getdata: " + bRemovedGetData, Logger.INFO);
						Tracer.traceLog("Discover", "removal of device from logger: " + bRemovedLogger, Logger.INFO);
						if (MainDiscovery.removeDevice(mac_addr)) {
							req.setAttribute("code", "200");
							req.setAttribute("desc", "Remove Device via MAC successful.");
							Tracer.traceLog("Discover", "Remove Successful.", Logger.INFO);
						} else {
							req.setAttribute("code", "300");
							req.setAttribute("desc", "Remove Device via MAC failed.");
							Tracer.traceLog("Discover", "Remove Failure.", Logger.INFO);
						}
					} else {
						req.setAttribute("code", "300");
						req.setAttribute("desc", "Remove Device via MAC failed.");
						Tracer.traceLog("Discover", "Remove Failure. MAC address was null!.", Logger.INFO);
					}
				} catch (Exception e) {
					req.setAttribute("code", "300");
					req.setAttribute("desc", "Remove Device via MAC failed.");
					Tracer.traceLog("Discover", "Remove failure, Exception occurred.", Logger.INFO);
				}
				req.setAttribute("index", 1);
				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
			} else {
				String type = (String) req.getAttribute("TCP");
				if (type != null && type.compareTo("true") == 0) {
					// we want to stop a current scan for devices
					String stop_scan = req.getParameter("action");
					// An action other than "stop" matches no branch, and the request ends without
					// a forward.
					if (stop_scan != null) {
						String action = URLDecoder.decode(stop_scan, "UTF-8");
						if (action.compareTo("stop") == 0) {
							Tracer.traceLog("Discover", "Request to stop TCP scan received!", Logger.INFO);
							req.setAttribute("stop_tcp", "true");
							MainDiscovery.performDiscoveryRequest(req, resp, "PELMETRADiscovery");
						}
					} else {
						try {
							String progress = (String) req.getAttribute("progress");
							if (progress != null) {
								// we want to show the progress of the running
								// scan
								Tracer.traceLog("Discover", "Request received for progress on TCP scan.", Logger.INFO);
								// The progress view is page 7; starting a scan and all errors
								// report on page 1.
								req.setAttribute("index", 7);
								req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
							} else {
								// we want to start a scan for devices
								Tracer.traceLog("Discover", "TCP Scan request received.", Logger.INFO);
								req.setAttribute("tcp_running", "true");
								String resp0 = MainDiscovery.getDiscoveryRequest(req, "PELMETRADiscovery");
								Tracer.traceLog("Discover", "resp: " + resp0, Logger.INFO);
								// Only a reply of "false", ignoring case, starts a scan. Null or
								// any other reply is reported as a scan already in progress.
								if (resp0 != null && resp0.compareToIgnoreCase("false") == 0) {
									Tracer.traceLog("Discover", "Starting TCP Scan.", Logger.INFO);
									// Set on this same request before performDiscoveryRequest
									// receives it.
									req.setAttribute("tcp_discover", "true");
									String start = req.getParameter("startIP");
									String start_string = null;
									if (start != null)
										start_string = URLDecoder.decode(start, "UTF-8");

									String end = req.getParameter("endIP");
									String end_string = null;
									if (end != null)
										end_string = URLDecoder.decode(end, "UTF-8");
									MainDiscovery.performDiscoveryRequest(req, resp, "PELMETRADiscovery");

									req.setAttribute("code", "000");
									req.setAttribute("desc", "TCP Scan request received.");
									req.setAttribute("index", 1);
									req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
								} else {
									Tracer.traceLog("Discover", "Unable to start another TCP scan as a scan is already in progress.", Logger.INFO);
									req.setAttribute("code", "301");
									req.setAttribute("desc", "Failed To Start TCP Scan. A TCP Scan was already in progress.");
									req.setAttribute("index", 1);
									req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
								}
							}
						} catch (Exception e) {
							req.setAttribute("code", "300");
							req.setAttribute("desc", "Failed To Start TCP Scan. Exception Occurred.");
							req.setAttribute("index", 1);
							req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
						}
					}
				} else {
					// Any exception from the refresh is swallowed, so the device list page is
					// shown regardless.
					try {
						// refresh the discovered device list when asked to
						String search = req.getParameter("mode");
						if (search != null && search.compareTo("search") == 0) {
							Tracer.traceLog("Discover", "Received Request for refresh of discovery scan.", Logger.INFO);
							MainDiscovery.refresh();
							try {
								// The request thread blocks a fixed 4 seconds after refresh()
								// before the list page is built. An interrupt only cuts that wait
								// short.
								Thread.sleep(4000);
							} catch (InterruptedException e) {
								// dont need to do anything here
							}
							Tracer.traceLog("Discover", "After refresh of discovery.", Logger.INFO);
						}
					} catch (Exception e) {
						// Do nothing
					}

					Tracer.traceLog("Discover", "Retrieving discovered devices.", Logger.INFO);
					req.setAttribute("index", 2);
					req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
				}
			}
		} else {
			Tracer.traceLog("Discover", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
