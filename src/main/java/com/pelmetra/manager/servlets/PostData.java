/*
 * Adds a device, given by its ip and mac request parameters, to the discovery code for requests
 * that carry the admAllow attribute, then starts a discovery refresh and shows the outcome through
 * master.jsp. The outcome goes to the page as the code and desc request attributes: 200 when the
 * device was added, and 300 when either parameter is missing. Requests without admAllow are logged
 * and forwarded to the 400 page.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PostData.java
 * 
 * <p>
 * Adds a device by its ip and mac into the PELMETRA discovery's POST device
 * bucket, so the next discovery run scans and polls it like a found one.
 * </p>
 */
@SuppressWarnings("serial")
public class PostData extends HttpServlet {
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getAttribute("admAllow") != null) {
			String ip = req.getParameter("ip");
			String mac = req.getParameter("mac");
			if (ip != null && mac != null) {
				// The mac is stored upper-cased, so aa-bb-cc-dd-ee-ff and AA-BB-CC-DD-EE-FF give
				// the same device value.
				Device dev = new Device(ip, mac.toUpperCase(), ip, 0);
				dev.setDiscMeth(tcpip.getTCPState());
				MainDiscovery.addManualDevice(dev, 2, MainDiscovery.PELMETRA_DISC);
				MainDiscovery.refresh();
				Tracer.traceLog("PostData", "Device at " + ip + " with mac " + mac + " added.", Logger.INFO);
				req.setAttribute("code", "200");
				req.setAttribute("desc", "Device added.");
			} else {
				req.setAttribute("code", "300");
				req.setAttribute("desc", "Device not added: ip and mac are required.");
			}
			// Index 1 is set in both outcomes, so master.jsp shows the same view whether or not
			// the device was added.
			req.setAttribute("index", 1);
			req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
		} else {
			Tracer.traceLog("PostData", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
