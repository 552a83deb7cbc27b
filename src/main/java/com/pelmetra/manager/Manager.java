package com.pelmetra.manager;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Front servlet that reads the request URI and forwards each known path to a handler servlet or
 * JSP, adding request attributes that tell the shared handlers which operation was asked for.
 */
public class Manager extends HttpServlet
{
	/**
	 * Each target is handed to getRequestDispatcher, so a leading "/" makes it resolve against the
	 * web application's context root rather than the incoming path.
	 */
	private static final String toSearch = "/getDevices/?";
	private static final String toSensorData = "/getData/?";
	private static final String toSetIP = "/setIP/?";
	private static final String toGetIP = "/getIP/?";
	private static final String toUpdate = "/updateDevices/?";
	private static final String toUpdateStat = "/updateStatus/?";
	private static final String toBackRest = "/backuprestore/?";
	private static final String toSettings = "/updateAppSettings/?";
	private static final String toUser = "/updateUser/?";
	private static final String toDLog = "/getLoggingData/?";
	private static final String toServer = "/setServer/?";
	private static final String toLogFiles = "/getLogFiles/?";
	private static final String toAxis = "/axis-api/?";
	private static final String toAxisMotionDetection = "/axis-motion/?";
	private static final String toAxisImages = "/getAxisImages/?";
	private static final String toGraphStatus = "/graphStatus/?";
	private static final String toHTTPapi = "/http-api/?";
	private static final String toGetConfig = "/getConfigFile/?";
	private static final String emailOptions = "/getEmailOptions/?";
	private static final String toAlertLogs = "/getLoggedAlarms/?";
	private static final String toWebAccess = "/getWebAccess/?";
	private static final String toDataProbe = "/dataProbe/?";
	private static final String toPluginSettings = "/getPluginSettings/?";
	private static final String toPluginRelay = "/pluginRelay/?";
	private static final String toModem = "/updateModemSettings/?";
	private static final String toUploadFile = "/uploadFile/?";
	private static final String toPostData = "/postData/?";


	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		
		// POST and GET go through the same routing, so every route below answers to either method.
		this.doGet(request, response);
	}

	/**
	 * Routing is case-insensitive throughout because every comparison uses compareToIgnoreCase, so
	 * "GETIP/" reaches the same handler as "getIP/".
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		try
		{
			// Set on every request before any branch, so every handler reached from here,
			// including the 404 page, sees this attribute.
			request.setAttribute("admAllow", "true");
			// The full request URI, context path included; it is trimmed further below for the
			// named routes.
			String param = request.getRequestURI();
	  	
			//set an expiry date in the past so the response is not cached
			response.setHeader("Expires", "Fri, 05 Oct 2001 00:00:00 GMT");
	  	
			//request for the flash object, forward to the plugin settings servlet to return the object
			if (param.length() > 19 && param.compareToIgnoreCase( "/build/DeviceManageR/plugin_library.lzx.swf") == 0)
			{
				//return the flash object
				request.setAttribute("library", "plugin_library.lzx.swf");
				// The three library requests are matched against the whole untrimmed URI, so they
				// hit only when the URI is exactly that path. The library attribute tells the
				// plugin settings servlet which file to return.
				request.getRequestDispatcher(toPluginSettings).forward(request, response);
			}
			else if (param.length() > 19 && param.compareToIgnoreCase( "/build/DeviceManageR/plugin_library.lzx.swf10.swf") == 0)
			{
				//return the flash object
				request.setAttribute("library", "plugin_library.lzx.swf10.swf");
				request.getRequestDispatcher(toPluginSettings).forward(request, response);
			}
			else if ((param.length() == 49) && param.compareToIgnoreCase( "/build/DeviceManageR/plugin_devices.lzx.swf10.swf") == 0)
			{
				//return the flash object
				request.setAttribute("library", "plugin_devices.lzx.swf10.swf");
				// This branch also requires exactly 49 characters, which is the length of the path
				// it compares against.
				request.getRequestDispatcher(toPluginSettings).forward(request, response);
			}
			else
			{			
				// Drops the first five characters, e.g. "/abc/getIP/" becomes "getIP/". A URI of
				// five characters or fewer is kept whole and ends at the 404 page.
				if (param.length() > 5)
					param = param.substring(5);

				// The logged value still has its trailing character. Next, every name except
				// getDevices and resetLogData loses its last character, whatever it is. Those two
				// therefore match with or without a trailing slash, while the other routes need
				// one extra character (normally "/") or they lose a letter and miss.
				Tracer.traceLog("Manager", "request received for "  + param, Logger.INFO);

		  		//drop the trailing character of the path
		  		//eg. the '/' of /updateData/
		  		if(param.compareToIgnoreCase("getDevices") != 0 && param.compareToIgnoreCase("resetLogData") != 0)
		  			param=param.substring(0, param.length()-1);

					  		//hardcode to filter out the axis-api/?
				try
				{
					// The three API prefixes are all eight characters long. Truncating to that
					// prefix lets any deeper path such as "axis-api/x/y.cgi" match its branch
					// below. A name shorter than eight characters makes substring throw, which is
					// swallowed so param stays as it was. A bare "/abc/axis-api" loses its final
					// "i" above and so falls to the 404 page.
					if (param.substring(0,8).compareToIgnoreCase("axis-api") == 0 || param.substring(0,8).compareToIgnoreCase("axis-xml") == 0 || param.substring(0,8).compareToIgnoreCase("http-api") == 0)
						param = param.substring(0,8);
				}
				catch (NullPointerException e)
				{
					//rcvd a blank param
				}
				catch (Exception e)
				{
					//param is shorter than 8 characters so dont do anything.
				}
		  	
		  		//take apart the request and depending on the context direct accordingly
		  		if (param != null && param.compareToIgnoreCase("action/getPluginData") == 0)
		  		{
		  			//plugin data for the actions has been requested, forward to relay servlet
		  			request.setAttribute("plugin_type", "action");
		  			// action/getPluginData and action/getHelpText share the relay servlet. The
		  			// extra help_text attribute is what separates the second one.
		  			request.getRequestDispatcher(toPluginRelay).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("action/getHelpText") == 0)
		  		{
		  			//help text for the actions has been requested, forward to relay servlet
		  			request.setAttribute("plugin_type", "action");
		  			request.setAttribute("help_text", "true");
		  			request.getRequestDispatcher(toPluginRelay).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("addCamera") == 0)
		  		{
		  			//axis manual add request.. forward to axis servlet
		  			request.setAttribute("manualAdd", "true");
		  			// Manual camera adds go to the same Axis servlet as API calls. Here the
		  			// manualAdd attribute marks the request, and no url attribute is set.
		  			Tracer.traceLog("Manager", "received axis manual add request:" + request.getQueryString(), Logger.INFO);
		  			request.getRequestDispatcher(toAxis).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("alerts/getAlerts") == 0)
		  		{
		  			//settings for an alert have been requested.. so forward to the settings servlet
		  			request.setAttribute("settingType", "alerts");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("alerts/getActions") == 0)
		  		{
		  			//settings for an action have been requested.. so forward to the settings servlet
		  			request.setAttribute("settingType", "actions");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("alerts/getActionSchedules") == 0)
		  		{
		  			//settings for an action schedule have been requested.. so forward to the settings servlet
		  			request.setAttribute("settingType", "actionschedules");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("alerts/getContacts") == 0)
		  		{
		  			//settings for an contact have been requested.. so forward to the settings servlet
		  			request.setAttribute("settingType", "contacts");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("alerts/getKeywords") == 0)
		  		{
					Tracer.traceLog("Manager", "recieved keyword request", Logger.INFO);
		  			// Keyword requests and sendTestEmail both go to the email options servlet and
		  			// are distinguished by the keywords and testEmail attributes.
		  			request.setAttribute("keywords", "true");
		  			request.getRequestDispatcher(emailOptions).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("alerts/getNotifications") == 0)
		  		{
		  			//settings for an notification have been requested.. so forward to the settings servlet
		  			request.setAttribute("settingType", "notifications");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("alerts/getSensors") == 0)
		  		{
		  			//settings for an sensor have been requested.. so forward to the settings servlet
		  			//this is different to /getSensors
		  			request.setAttribute("settingType", "alertSensors");
		  			// This differs from the plain getSensors route, which goes to the sensor data
		  			// servlet with forAlerts set.
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("alerts/getSchedules") == 0)
		  		{
		  			//settings for an schedule have been requested.. so forward to the settings servlet
		  			request.setAttribute("settingType", "schedules");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("axis/addMotionDetection") == 0)
		  		{
		  			//add motion detection to an axis camera, forward to axis servlet
		  			request.getRequestDispatcher(toAxisMotionDetection).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("axis/getAxisImageNames") == 0)
		  		{
		  			//axis image names have been requested, forward to axis image servlet
		  			request.setAttribute("names", "true");
		  			request.getRequestDispatcher(toAxisImages).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("axis/getAxisImages") == 0)
		  		{
		  			//axis images have been requested, forward to axis image servlet
		  			request.setAttribute("images", "true");
		  			request.getRequestDispatcher(toAxisImages).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("axis-api") == 0)
		  		{
		  			//axis action, forward to axis servlet to make the api call and return data
		  			//the url passed on is the request uri after the prefix, combined with the query string
		  			request.setAttribute("xml", "false");
		  			// Fourteen characters are the five-character prefix plus "axis-api/", e.g.
		  			// "/abc/axis-api/img.cgi" leaves "img.cgi". The original letter case of the
		  			// path is kept, even though the match above was case-insensitive.
		  			if (request.getQueryString() == null)
		  				request.setAttribute("url", request.getRequestURI().substring(14));
		  			else
		  				request.setAttribute("url", request.getRequestURI().substring(14) + "?" + request.getQueryString());
		  			// Both axis-api and axis-xml forward to the same Axis servlet. Only the xml
		  			// attribute differs between them.
		  			request.getRequestDispatcher(toAxis).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("axis-xml") == 0)
		  		{
		  			//axis action, forward to axis servlet to make the api call and return data
		  			//the url passed on is the request uri after the prefix, combined with the query string
		  			request.setAttribute("xml", "true");
		  			// "axis-xml/" is also nine characters, so the same offset of 14 strips the
		  			// prefix. The query string is appended only when one was sent, which avoids a
		  			// trailing "?".
		  			if (request.getQueryString() == null)
		  				request.setAttribute("url", request.getRequestURI().substring(14));
		  			else
		  				request.setAttribute("url", request.getRequestURI().substring(14) + "?" + request.getQueryString());
		  			request.getRequestDispatcher(toAxis).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("backup") == 0)
		  		{
		  			//hardcode to forward to the backup/restore servlet
		  			request.setAttribute("servlet", "backup");
		  			request.getRequestDispatcher(toBackRest).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("dataProbe") == 0)
		  		{
					//data probe, forward to the data probe servlet
		  			request.getRequestDispatcher(toDataProbe).forward(request, response);		
		  		}
		  		else if (param != null && param.compareToIgnoreCase("dbExport") == 0)
		  		{  			
		  			//export the stored db data to a file
		  			request.setAttribute("dbExportData", "true");
		  			// The data log servlet serves several routes. It relies on the attributes
		  			// dbExportData, dbExportDataStatus, showLoggedDevices, clear and testDB to
		  			// choose an operation, and gets none for a plain getLoggingData.
		  			request.getRequestDispatcher(toDLog).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("dbExportStatus") == 0)
		  		{  			
		  			//status of the export of the stored db data
		  			request.setAttribute("dbExportDataStatus", "true");
		  			request.getRequestDispatcher(toDLog).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("exportLoggedAlerts") == 0)
		  		{  			
		  			//export the logged alerts, forward to alert log servlet
		  			request.setAttribute("export", "alerts");
		  			// The alert log servlet is selected by export, data or clear, each set by a
		  			// different route.
		  			request.getRequestDispatcher(toAlertLogs).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("exportLoggedNotifications") == 0)
		  		{  			
		  			//export the logged notifications, forward to alert log servlet
		  			request.setAttribute("export", "notifications");
		  			request.getRequestDispatcher(toAlertLogs).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("getActionTypes") == 0)
		  		{
					//retrieve the action types that are currently supported forward to the plugin servlet
		  			request.getRequestDispatcher(toPluginSettings).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getAppInfo") == 0)
		  		{
		  			//request for application info
		  			request.getRequestDispatcher("/jsp/appInfo.jsp").forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getConfigFile") == 0)
		  		{
		  			//request for the config file, get it and return it
		  			request.getRequestDispatcher(toGetConfig).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getData") == 0)
		  		{
		  			//hardcode to forward to this servlet to return the updated values for
		  			//the live view
		  			request.getRequestDispatcher(toSensorData).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getDevices") == 0)
		  		{
		  			//hardcode to forward to the devices servlet to return the devices that
		  			//are found on the local network
		  			request.getRequestDispatcher(toSearch).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getIP") == 0)
		  		{
		  			//hardcode to forward to the IP servlet to return the IP address of
		  			//the server
		  			request.getRequestDispatcher(toGetIP).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getLogFiles") == 0)
		  		{
		  			//hardcode to forward to this servlet to return the requested log file
		  			request.getRequestDispatcher(toLogFiles).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getLoggedAlarms") == 0)
		  		{
					//get logged alarm data, forward to alert log servlet
		  			request.setAttribute("data", "alarms");
		  			request.getRequestDispatcher(toAlertLogs).forward(request, response);		  			
		  		}
				else if (param != null && param.compareToIgnoreCase("getLoggedNotifications") == 0)
		  		{
					//get logged notification data, forward to alert log servlet
					request.setAttribute("data", "notifications");
					request.getRequestDispatcher(toAlertLogs).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getLoggedDevices") == 0)
		  		{
					//get logged devices
		  			request.setAttribute("showLoggedDevices", "true");
		  			request.getRequestDispatcher(toDLog).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getLoggingData") == 0)
		  		{
					//get the monitored data, forward to attached data log servlet
		  			request.getRequestDispatcher(toDLog).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getSensors") == 0)
		  		{
					//show available sensors for setting alerts, forward to the sensor data servlet
					request.setAttribute("forAlerts", "true");
		  			request.getRequestDispatcher(toSensorData).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getUPDLog") == 0)
		  		{
		  			//update log file has been requested, forward to servlet that reads log files
		  			request.setAttribute("tags", "true");
		  			// The log file servlet receives the file name here. A plain getLogFiles
		  			// request sets no file attribute.
		  			request.setAttribute("file", "Update.log");
		  			request.getRequestDispatcher(toLogFiles).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("getWebAccess") == 0)
		  		{  			
		  			//get the web access list
		  			request.getRequestDispatcher(toWebAccess).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("graphStatus") == 0)
		  		{
		  			//hardcode to forward to the graph servlet for status messages
		  			request.getRequestDispatcher(toGraphStatus).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("http-api") == 0)
		  		{
		  			//http api action, forward to the http api servlet to make the api call and return data
		  			//the url passed on is the request uri after the prefix, combined with the query string
		  			if (request.getQueryString() == null)
		  				request.setAttribute("url", request.getRequestURI().substring(14));
		  			else
		  				request.setAttribute("url", request.getRequestURI().substring(14) + "?" + request.getQueryString());
		  			// "http-api/" has the same length as "axis-api/", so the same 14-character
		  			// offset applies. Unlike the Axis routes, no xml attribute is set.
		  			request.getRequestDispatcher(toHTTPapi).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("postData") == 0)
		  		{
					//post data dialog, forward to post data servlet
		  			request.setAttribute("postData", "true");
		  			request.getRequestDispatcher(toPostData).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("listFiles") == 0)
		  		{
		  			//list files request, forward to file upload servlet
		  			request.setAttribute("list", "true");
		  			request.getRequestDispatcher(toUploadFile).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("removeDevice") == 0)
		  		{
		  			//request has come from the frontend to remove a device, forward the request
		  			request.setAttribute("remove", "true");
		  			// getDevices, removeDevice, TCPScan and TCPScanStatus share the devices
		  			// servlet. TCPScanStatus sets both TCP and progress, so a check on TCP alone
		  			// also matches it.
		  			request.getRequestDispatcher(toSearch).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("resetLoggedAlarms") == 0)
		  		{
					//reset (delete) all logged alarms
		  			request.setAttribute("clear", "true");
					request.getRequestDispatcher(toAlertLogs).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("resetLogData") == 0)
		  		{
					//reset (delete) all logged data
		  			request.setAttribute("clear", "true");
					request.getRequestDispatcher(toDLog).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("resetWebAccess") == 0)
		  		{  			
		  			//get request to clear the webAccess table
		  			request.setAttribute("clear", "true");
		  			request.getRequestDispatcher(toWebAccess).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("restore") == 0)
		  		{
		  			//uploaded restore file request, forward to the backup/restore servlet
		  			request.setAttribute("servlet", "restore");
		  			request.getRequestDispatcher(toBackRest).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("scriptFile") == 0)
		  		{
		  			//script upload has been sent, forward to upload servlet
		  			request.getRequestDispatcher(toUploadFile).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("sendTestEmail") == 0)
		  		{
		  			//email, send a test email to the configured email account
		  			request.setAttribute("testEmail", "true");
					request.getRequestDispatcher(emailOptions).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("setIP") == 0)
		  		{
		  			//hardcode to forward to the IP servlet to set the local IP address
		  			request.getRequestDispatcher(toSetIP).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("setServer") == 0)
		  		{
		  			//hardcode to forward to the server settings servlet
		  			request.getRequestDispatcher(toServer).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("soundFile") == 0)
		  		{
		  			//sound file upload has been sent, forward to upload servlet
		  			request.setAttribute("sound", "true");
		  			request.getRequestDispatcher(toUploadFile).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("testDatabaseConnection") == 0)
		  		{  			
		  			//attempt to make a test connection to the configured database
		  			request.setAttribute("testDB", "true");
		  			request.getRequestDispatcher(toDLog).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("TCPScan") == 0)
		  		{
		  			//TCP scan, forward to the devices servlet
		  			request.setAttribute("TCP", "true");
		  			request.getRequestDispatcher(toSearch).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("TCPScanStatus") == 0)
		  		{
		  			//TCP scan progress, forward to the devices servlet
		  			request.setAttribute("TCP", "true");
		  			request.setAttribute("progress", "true");
		  			request.getRequestDispatcher(toSearch).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("testModemSettings") == 0)
		  		{
		  			//test modem settings, forward to the modem servlet
		  			request.setAttribute("action", "test");
		  			request.getRequestDispatcher(toModem).forward(request, response);		  			
		  		}
		  		else if (param != null && param.compareToIgnoreCase("toggleRA4E") == 0)
		  		{
		  			//toggle a light on the RA4E, forward to the api servlet
		  			request.setAttribute("toggleTower", "true");
		  			// toggleRA4E sets the same attribute as toggleTower, so the API servlet
		  			// receives the two routes identically.
		  			request.getRequestDispatcher(toHTTPapi).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("toggleTower") == 0)
		  		{
		  			//toggle a light on the tower, forward to the api servlet
		  			request.setAttribute("toggleTower", "true");
		  			// This sets toggleTower but no url attribute, which is how this route differs
		  			// from an http-api call on the same servlet.
		  			request.getRequestDispatcher(toHTTPapi).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("updateAppSettings") == 0)
		  		{
		  			//generic settings file update, forward to settings servlet
		  			request.setAttribute("settingType", "general");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("updateAXISSettings") == 0)
		  		{
		  			//axis settings update, forward to settings servlet
		  			request.setAttribute("settingType", "axis");
					request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("updateBlackList") == 0)
		  		{
		  			//blacklist update request, forward to the settings servlet
		  			request.setAttribute("settingType", "blacklist");
					request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("updateDevices") == 0)
		  		{
					Tracer.traceLog("manager", "Request received to update device", Logger.INFO);
		  			request.getRequestDispatcher(toUpdate).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("updateModemSettings") == 0)
		  		{
		  			request.getRequestDispatcher(toModem).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("updatePings") == 0)
		  		{		  			
		  			//ping settings update
		  			request.setAttribute("settingType", "pings");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("updateStatus") == 0)
		  		{
		  			//hardcode to forward to the status servlet for auto updating flag values
		  			request.getRequestDispatcher(toUpdateStat).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("dataProbe") == 0)
		  		{
		  			//forward to the data probe servlet
		  			request.getRequestDispatcher(toDataProbe).forward(request, response);
		  		}
		  		else if (param != null && param.compareToIgnoreCase("updatePrivileges") == 0)
		  		{
		  			//privileges update, forward to settings servlet
		  			request.setAttribute("settingType", "privileges");
		  			request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
				else if (param != null && param.compareToIgnoreCase("updateWhitelist") == 0)
		  		{
		  			//whitelist update request, forward to the settings servlet
		  			request.setAttribute("settingType", "whitelist");
					request.getRequestDispatcher(toSettings).forward(request, response);
		  		}
		  		else //invalid url, forward to 404 error
		  		{
		  			// Any trimmed name not listed above lands here, including short or empty
		  			// paths.
		  			request.getRequestDispatcher("/jsp/Errors/404.jsp").forward(request, response);
		  		}
			}
		}
		catch (Exception e)
		{
			// Any exception raised while routing or inside a forwarded handler is logged and then
			// answered with the 404 page.
			Tracer.traceLog("Manager", "Exception occured for in web redirect", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			// If the failed forward had already committed the response, this second forward throws
			// IllegalStateException, which is not caught and leaves doGet.
			request.getRequestDispatcher("/jsp/Errors/404.jsp").forward(request, response);
		}
	}
}
