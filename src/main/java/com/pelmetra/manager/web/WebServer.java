package com.pelmetra.manager.web;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;

import java.io.File;
import java.net.URLDecoder;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.HashUserRealm;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.webapp.WebAppContext;

public class WebServer extends Thread implements Runnable {
	/**
	 * Static and shared by all instances; each constructor and startServer overwrite it.
	 */
	private static int port;
	private Server server;
	private static boolean remoteEnabled = true;
	private static File dir;
	
	public WebServer() {		
		// Remote access is enabled only for the exact value "true"; any other value or a missing
		// key disables it.
		String buffer = DMReader.newProps.getProperty("settings.enable_remote");
		if (buffer != null) {
			if (buffer.compareTo("true") == 0)
				remoteEnabled = true;
			else
				remoteEnabled = false;
		} else
			remoteEnabled = false;
		//resets the static port to 0
		new WebServer(0);
	}
	
	public WebServer(int portOverride) {
		//only worry about overriding the port. set it now
		port = portOverride;
	}
	
	public void stopServer() {
		// Stops on a daemon thread so the caller does not block while Jetty shuts down, and this
		// thread cannot keep the JVM alive.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
    public void run() {
    	startServer();
    }
    
    public static void setPort(int newPort) {
    	port = newPort;
    }
	
	public void startServer() {
		try {
			boolean doit = true;
			if(doit) {
				if(DMReader.newProps.getProperty("settings.http_port") != null) {
					// A non-numeric value throws here; the catch below logs it and the server is
					// not started.
					port = Integer.parseInt(DMReader.newProps.getProperty("settings.http_port"));
				} else {
					Tracer.traceLog("WebServer", "unable to read http port from settings file. Using default port 8080.", Logger.INFO);
					port = 8080;
				}
				//try to load in the users.
				UserSettings.loadUsers();
				// File(parent, child) yields <user.dir>/WEB-INF/UTF-8, whose last six characters
				// start strips off again.
				dir = new File((URLDecoder.decode(System.getProperty("user.dir"), "UTF-8") + System.getProperty("file.separator") + "WEB-INF"), "UTF-8");
				Tracer.traceLog("WebServer", "dir = " + dir.getAbsolutePath(), Logger.INFO);
				Tracer.traceLog("WebServer", "loc = " + URLDecoder.decode(System.getProperty("user.dir"), "UTF-8"), Logger.INFO);
				start(dir, port);
				// Reached only after start returns, since start blocks in join until the server
				// stops.
				dir = null;
			}
		} catch(Exception e) {
			Tracer.traceLog("WebServer", "Exception Occurred.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	public void start(File dir, int port) {
		try {
			server = new Server();
			Connector connector = new SelectChannelConnector();
			connector.setPort(port);
			server.setConnectors(new Connector[] { connector });
			server.setSendDateHeader(true);
			// Example: canonical path /opt/app/WEB-INF/UTF-8 minus six characters is
			// /opt/app/WEB-INF, where DeviceManager.war is expected.
			Tracer.traceLog("WebServer", "war location: " + dir.getCanonicalPath().substring(0, dir.getCanonicalPath().length() - 6), Logger.INFO);
			WebAppContext wah = new WebAppContext();
			wah.setContextPath("/");
			//open the war from the WEB-INF dir.
			wah.setWar(dir.getCanonicalPath().substring(0, dir.getCanonicalPath().length() - 6) + System.getProperty("file.separator") + "DeviceManager.war");
			UserSettings.countUsers();
			// getCount is the size of the user map that startServer loaded; with no users the web
			// app runs without the security handler.
			if (UserSettings.getCount() > 0) {
				Constraint constraint = new Constraint();
				constraint.setName("BASIC");
				// These role names match those getLevelName writes into realm.properties, so users
				// of any of the three levels can authenticate.
				String[] r = new String[] { "admin", "viewer", "guest" };
				constraint.setRoles(r);
				constraint.setAuthenticate(true);
				ConstraintMapping cm = new ConstraintMapping();
				cm.setConstraint(constraint);
				cm.setPathSpec("/DeviceManageR.swf");
				ConstraintMapping cm1 = new ConstraintMapping();
				cm1.setConstraint(constraint);
				cm1.setPathSpec("/index.htm");
				ConstraintMapping cm2 = new ConstraintMapping();
				cm2.setConstraint(constraint);
				cm2.setPathSpec("/lps/includes/embed-compressed.js");
				ConstraintMapping cm3 = new ConstraintMapping();
				cm3.setConstraint(constraint);
				cm3.setPathSpec("/PELMETRA.ico");
				ConstraintMapping cm4 = new ConstraintMapping();
				cm4.setConstraint(constraint);
				cm4.setPathSpec("/favicon.ico");
				ConstraintMapping cm5 = new ConstraintMapping();
				cm5.setConstraint(constraint);
				cm5.setPathSpec("/api/*");
				ConstraintMapping cm6 = new ConstraintMapping();
				cm6.setConstraint(constraint);
				cm6.setPathSpec("/build/DeviceManageR/plugin_library.lzx.swf");
				SecurityHandler sh = new SecurityHandler();
				// Jetty's HashUserRealm reads the same realm.properties that UserSettings writes,
				// in its "name: password,role" form.
				HashUserRealm userRealm = new HashUserRealm("Device ManageR", System.getProperty("user.dir") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "realm.properties");
				sh.setUserRealm(userRealm);
				sh.setConstraintMappings(new ConstraintMapping[] { cm, cm1, cm2, cm3, cm4, cm5, cm6 });
				HandlerCollection handlers = new HandlerCollection();
				handlers.setHandlers(new Handler[] { wah, new DefaultHandler() });
				wah.addHandler(sh);
				server.setHandler(handlers);
			}
			server.setHandler(wah);
			// Makes Jetty stop the server when the JVM shuts down.
			server.setStopAtShutdown(true);
			Tracer.traceLog("WebServer", "Web server has been started.", Logger.INFO);
			server.start();
			// Blocks this thread until the server stops, for instance through stopServer.
			server.join();
		} catch(Exception e) {
			Tracer.traceLog("WebServer", "Exception Occurred.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} finally {
			Tracer.traceLog("WebServer", "Web server has been stopped!.", Logger.INFO);
		}
	}

	/**
	 * @return the port
	 */
	public static int getPort() {
		return port;
	}	
	
	/**
	 * Matches "true" exactly and case-sensitively; a null argument throws NullPointerException.
	 */
	public static void setRemoteEnabled(String remoteEnabled) {
		if (remoteEnabled.compareTo("true") == 0)
			WebServer.setRemoteEnabled(true);
		else
			WebServer.setRemoteEnabled(false);
	}
	
	public static boolean getRemoteEnabled() {
		return remoteEnabled;
	}

	public static void setRemoteEnabled(boolean remoteEnabled) {
		WebServer.remoteEnabled = remoteEnabled;
	}
}
