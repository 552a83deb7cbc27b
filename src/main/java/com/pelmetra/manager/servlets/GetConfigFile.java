/*
 * Streams a named configuration file through SettingsUtilities to requests that carry the admAllow
 * attribute; all other requests are logged and forwarded to the 400 error page.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns a file of the conf folder (settings.xml unless the "file" parameter names another).
 */
public class GetConfigFile extends HttpServlet {

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getAttribute("admAllow") != null) {
			// Only the last path element of the file parameter is kept, so dir/other.xml becomes
			// other.xml; without the parameter, settings.xml is sent.
			String file = req.getParameter("file") != null ? new File(req.getParameter("file")).getName() : "settings.xml";
			Tracer.traceLog("GetConfigFile", "Request to return the config file " + file, Logger.INFO);
			SettingsUtilities.streamCharacterData(file, resp.getWriter(), resp);
		} else {
			Tracer.traceLog("GetConfigFile", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
