package com.pelmetra.manager.servlets;

import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DataProbe.java
 * 
 * <p>
 * Sends commands to a DataProbe device through its discovery. <br>
 * <br>
 * The "command" action toggles the device, the "login" action logs in <br>
 * 
 */
public class DataProbe extends HttpServlet {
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
			// get the requested action
			String action = req.getParameter("action");
			// The action parameter is required; when it is missing, equalsIgnoreCase throws. An
			// action other than command or login forwards nothing.
			if (action.equalsIgnoreCase("command")) {
				req.setAttribute("option", "toggle");
				String resp0 = MainDiscovery.getDiscoveryRequest(req, "DataProbeDiscovery");
				// Code is the text before the character preceding the last '-', desc the text
				// after that '-': "200 - Toggled" gives "200" and " Toggled", leading space kept.
				// A reply without '-' throws here.
				req.setAttribute("code", resp0.substring(0, resp0.lastIndexOf('-') - 1));
				req.setAttribute("desc", resp0.substring(resp0.lastIndexOf('-') + 1));

				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
			} else if (action.equalsIgnoreCase("login")) {
				req.setAttribute("option", "login");
				String resp0 = MainDiscovery.getDiscoveryRequest(req, "DataProbeDiscovery");
				req.setAttribute("code", resp0.substring(0, resp0.lastIndexOf('-') - 1));
				req.setAttribute("desc", resp0.substring(resp0.lastIndexOf('-') + 1));

				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
			}
		} else {
			Tracer.traceLog("DataProbeSAM", "URL sent: " + req.getRequestURL() + " was invalid.");
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
