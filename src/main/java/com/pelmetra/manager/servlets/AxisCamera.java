package com.pelmetra.manager.servlets;

import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AxisCamera.java
 * 
 *        Servlet that hands web requests for Axis cameras over to the Axis
 *        discovery.
 * 
 */
public class AxisCamera extends HttpServlet {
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
		// POST is handled exactly like GET, so both share the access check and the hand-off below.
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
		// admAllow is a request attribute, so only server-side code that ran earlier for this
		// request can set it. Without it the request ends on the 400 page.
		if (req.getAttribute("admAllow") != null) {
			// Set on this same request object before it is handed to the discovery.
			req.setAttribute("web_request", "true");

			MainDiscovery.performDiscoveryRequest(req, resp, "AXISDiscovery");
		} else {
			Tracer.traceLog("AxisCamera", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
