package com.pelmetra.manager.filter;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.web.WebServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * A servlet filter for auditting purposes and also verifying that the web
 * server is not being accessed remotely. If remote access is detected, the
 * user is displayed a jsp page informing them that the web server does not
 * allow remote access. This filter performs an audit of all requests of the
 * web server such that it should accurately list the system timemstamp, 
 * the user name used by the accessing user, the remote host of the
 * accessing user, and the file or resource path that the user attempted to 
 * access. All of these attempted accesses are logged to the database.
 *
 */
public class SecurityFilter implements Filter {

	/**
	 * Performs filtering of all form based or general web requests.
	 * Performs an audit via database logging as well as 
	 * performing the remote verification/prevention of web based access.
	 */
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// The audit row uses the remote host, URI and second-resolution local time of each
		// request, including requests that are later refused as remote.
		HttpServletRequest httpreq = (HttpServletRequest)req;
		String auth = null, userauth = "(" + httpreq.getRemoteHost() + ")\t" + httpreq.getRequestURI();
		String tstamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String user = null;
		String host = httpreq.getRemoteHost();
		String uri = httpreq.getRequestURI();

		//Gather authentication data 
		try {
			// Any malformed header, including one shorter than six characters or with invalid
			// Base64, is swallowed, so the request still proceeds and is audited with a null user.
			auth = httpreq.getHeader("Authorization");
			if(auth != null && auth.compareToIgnoreCase("") != 0 && auth.compareToIgnoreCase("null") != 0) {
				// substring(6) skips the "Basic " scheme prefix; the rest decodes to
				// "user:password".
				auth = SettingsUtilities.byteArrayToString(new Base64().decode(auth.substring(6).getBytes()));
				if(auth.indexOf(":") > -1) {
					// Only the text before the first colon is kept as the user; without a colon
					// the user stays null.
					user = auth.substring(0, auth.indexOf(":"));
					userauth = auth.substring(0, auth.indexOf(":")) + "\t" + userauth;
				}
				// The decoded string holds the password, so it is dropped as soon as the user name
				// is taken.
				auth = null;
			}	
		} 
		catch (NullPointerException e) {}
		catch (Exception e) { }

		//Audit all requests to the web access table in the database for tracking purposes.
		try {
			// Audit failures never block the request. DBLogger's driver is only created once its
			// thread runs, so early requests throw here and go unlogged.
			DBLogger.logWebAccess(tstamp, user, host, uri);
		} catch (NullPointerException e) {
		} catch (Exception e) {
		}
		
		boolean allowRemote = WebServer.getRemoteEnabled();

		//Add headers to the response
		((HttpServletResponse)resp).addHeader("Expires", "Fri, 05 Oct 2001 00:00:00 GMT"); //Expired header to prevent caching of jsps

		//Determine if remote access is valid or not.
		if(req.getLocalAddr().compareTo(req.getRemoteAddr()) != 0 && !allowRemote) {
			//Redirect to remote access denied view.
			Tracer.traceLog("SecurityFilter", "Remote address of request was not identical to the local address of the web server!", Logger.INFO);
			// Forwarding instead of calling the chain means the requested resource is never
			// served. Addresses are compared as strings, so a request from another address of this
			// same machine also counts as remote.
			RequestDispatcher disp = req.getRequestDispatcher("/jsp/Errors/NoRemote.jsp");
			disp.forward(req, resp);
		}
		else chain.doFilter(req, resp);
	}

	/**
	 * Exists to fulfill the Filter interface. Does nothing.
	 * 
	 * @param config The FilterConfig object.
	 * 
	 * @throws ServletException An exception caused by a servlet-related issue.
	 */
	public void init(FilterConfig config) throws ServletException {}
	/**
	 * Exists to fulfill the Filter interface. Does nothing.
	 * 
	 */
	public void destroy() {}

}
