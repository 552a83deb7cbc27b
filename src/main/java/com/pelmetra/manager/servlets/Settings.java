/*
 * Handles the admin settings pages. doGet routes each request by its settingType request attribute
 * to one handler, which adds, edits or deletes alerts, contacts, actions, schedules, action
 * schedules, users, guest privileges and whitelists, or the discovery blacklist, or else stores
 * the general configuration properties. The handlers keep no fields of their own: they read and
 * change static registries such as AlertingThread, MainDiscovery, UserSettings and
 * DMReader.newProps, and call the matching save method only after a change succeeded. Results go
 * back as request attributes (code, desc, index, item_added, id), and most handlers end by
 * forwarding to /jsp/master.jsp. Restarts of discovery, the web server, logging or alerting start
 * only after that forward has returned, and userAuthorized decides write access from the Basic
 * Authorization header or a requesting_user attribute.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.ActionSchedule;
import com.pelmetra.manager.alerts.ActionScheduleItem;
import com.pelmetra.manager.alerts.Alert;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.Contact;
import com.pelmetra.manager.alerts.PingAlert;
import com.pelmetra.manager.alerts.Schedule;
import com.pelmetra.manager.alerts.ScheduledActionList;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.alerts.actions.NoAction;
import com.pelmetra.manager.alerts.thresholds.DigitalThreshold;
import com.pelmetra.manager.alerts.thresholds.PingThreshold;
import com.pelmetra.manager.alerts.thresholds.SwitchThreshold;
import com.pelmetra.manager.alerts.thresholds.Threshold;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.jdbc.DBExportStatus;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.json.devicedata.DeviceData;
import com.pelmetra.manager.json.devicedata.Sensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.smtp.EmailQueue;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.UnoptimizedDeepCopy;
import com.pelmetra.manager.web.User;
import com.pelmetra.manager.web.UserSettings;
import com.pelmetra.manager.web.WebServer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Declares no instance fields, so every value a handler uses comes from the request or from static
 * registries. The static getters at the end of the class expose live settings by delegating to the
 * components that own them.
 */
public class Settings extends HttpServlet 
	{
	
	/**
	 * Delegates to doGet, so a POST is routed exactly like a GET. getParameter reads form fields
	 * from either the query string or a url-encoded body.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
		{
		doGet(req,res);
		}
    
	/**
	 * Routing needs two request attributes set before this servlet runs. admAllow must be present,
	 * though its value is never read, and settingType picks the handler, compared ignoring case. A
	 * missing admAllow forwards to the generic 400 page. A null or unrecognised settingType falls
	 * through every branch, so this servlet forwards nothing and the response stays as the
	 * container leaves it. The action parameter (add, edit, delete, test) is passed on unchanged,
	 * and handlers treat a null action as a request only to show the page.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
            	throws ServletException, IOException
    	{
    	          
    	if (req.getAttribute("admAllow") != null)
    		{	
    		String settingType = (String)req.getAttribute("settingType");
    		String action = req.getParameter("action");    		
    		Tracer.traceLog("Settings", "received request with settingType="+settingType, Logger.INFO);
    		
    		if (settingType != null)
    			{
    			if (settingType.compareToIgnoreCase("alerts") == 0)
    				{
    				updateAlertSettings(req, res, action);	
    				}
    			else if (settingType.compareToIgnoreCase("alertSensors") == 0)
    				{
    				updateAlertSensorSettings(req, res);
    				}
    			else if (settingType.compareToIgnoreCase("axis") == 0)
    				{
    				updateAxisSettings(req, res);	
    				}
    			else if (settingType.compareToIgnoreCase("blacklist") == 0)
    				{
    				updateBlackList(req,res,action);
    				}
    			else if (settingType.compareToIgnoreCase("contacts") == 0)
    				{
    				updateContactSettings(req, res, action);	
    				}
    			else if (settingType.compareToIgnoreCase("general") == 0)
    				{
    				// Within general settings, a useraction parameter switches to user management,
    				// and its value, not the action parameter, becomes the action that
    				// updateUserSettings sees.
    				String userAction = req.getParameter("useraction");
    				if (userAction != null)
    					{
    					updateUserSettings(req,res,userAction);
    					}
    				else
    					{
    					updateGeneralSettings(req, res);
    					}
    				}
    			else if (settingType.compareToIgnoreCase("pings") == 0)
    				{
    				Tracer.traceLog("Settings", "request received for ping settings..", Logger.INFO);
    				updatePingSettings(req, res, action);	
    				}    			
    			else if (settingType.compareToIgnoreCase("actions") == 0)
    				{
    				updateActionSettings(req, res, action);	
    				}
    			else if (settingType.compareToIgnoreCase("schedules") == 0)
    				{
    				updateScheduleSettings(req,res,action);
    				}
    			else if (settingType.compareToIgnoreCase("actionschedules") == 0)
    				{
    				updateActionScheduleSettings(req,res,action);
    				}
    			else if (settingType.compareToIgnoreCase("notifications") == 0)
    				{
    				updateActionScheduleSettings(req,res,action);
    				}
    			else if (settingType.compareToIgnoreCase("schedules") == 0)
	    			{
	    			updateScheduleSettings(req,res,action);
	    			}
    			else if (settingType.compareToIgnoreCase("privileges") == 0)
    				{
    				// updatePrivilegeSettings and updateWhitelistSettings never forward, because
    				// updateUserSettings also calls them partway through its own work. This branch
    				// therefore forwards to the users page (index 8) itself once they return.
    				updatePrivilegeSettings(req,res,action);
    				req.setAttribute("index", 8);
    				req.getRequestDispatcher("/jsp/master.jsp").forward(req,res);
    				}
    			else if (settingType.compareToIgnoreCase("whitelist") == 0)
    				{
    				updateWhitelistSettings(req,res,action);
    				req.setAttribute("index", 8);
    				req.getRequestDispatcher("/jsp/master.jsp").forward(req,res);
    				}
    			}
    		}
    	else
    		{
    		// Requests without admAllow are logged with their URL and sent to the 400 page rather
    		// than to any settings page.
    		Tracer.traceLog("Settings", "URL sent: "+req.getRequestURL() + " was invalid.", Logger.INFO);
    		RequestDispatcher r = req.getRequestDispatcher("/jsp/Errors/400.jsp"); // generic error page
    	    r.forward(req,res);
    		}
    	}

	/**
	 * Hands the ping form to the ping discovery plugin. The request is marked update_settings=true
	 * and passed to MainDiscovery.performDiscoveryRequest for PINGDiscovery, and the plugin asks
	 * for a discovery restart by setting the attribute change to true. Non-admins get
	 * authorized=false and change nothing, and a null action only shows page 25. Exceptions from
	 * the plugin are logged and the page is still forwarded, because the forward sits in its own
	 * try block.
	 */
	private void updatePingSettings(HttpServletRequest req, HttpServletResponse res, String action) 
		{
		boolean needRestart = false;
		try
			{
			if (action != null)
				{
				if (userAuthorized(req, User.ADMIN))
					{
					req.setAttribute("update_settings", "true");
					// req is replaced by the returned request, so the attributes the plugin set,
					// including change, are the ones tested here and forwarded to the page.
					req = MainDiscovery.performDiscoveryRequest(req, res, "PINGDiscovery");
					// Only the text true, ignoring case, asks for a restart. Any other value, or a
					// missing attribute, leaves discovery running.
					if (req.getAttribute("change") != null && req.getAttribute("change").toString().compareToIgnoreCase("true") == 0)
						{
						needRestart = true;
						}
					}
				else
					{
					req.setAttribute("authorized", "false"); 
					req.setAttribute("authorized_desc", "Only admin level users can edit settings");
					}
				}
			else
				{
				Tracer.traceLog("updatePingSettings", "No action passed.", Logger.INFO);
				}
			}
		catch (NullPointerException npe)
			{
			// Exceptions raised while the plugin handles the request are only logged, so the
			// forward below still runs.
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());			
			}
		catch (Exception e)										
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());			
			}
		try
			{
			req.setAttribute("index", 25);
			RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
			r.forward(req,res);
			// The restart runs after forward has returned, so the page is written before discovery
			// is stopped and started again. If forward throws, the catch below is reached and no
			// restart happens.
			if (needRestart)
				{
				MainServer.restartDiscovery();
				}
			}
		catch (ServletException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());						
			}
		catch (IOException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());						
			}
		}

	/**
	 * Adds, edits or deletes one alert in AlertingThread, and saves all alerts once any of these
	 * succeeds. Add builds a threshold and an Alert or PingAlert from the form and from the device
	 * found by its MAC address. Edit either toggles enabled alone or rewrites only the fields that
	 * were passed. Delete removes by id. Failures set code 300 with a desc, and the alerts page
	 * (index 9) is forwarded on every path that does not throw out of the method.
	 */
	private void updateAlertSettings(HttpServletRequest req, HttpServletResponse res, String action) 
		{
		String snid = req.getParameter("id");
		Tracer.traceLog("updateAlertSettings", "Received request regarding alerts.", Logger.INFO);
		
		try
			{
			try
				{
				boolean addRemove = false;	
				Alert a = null;
				int alert_id = -1;
				
				try
					{
					if (snid != null)
						{
						// The id parameter is read again here rather than reusing snid. A missing
						// or non-numeric id leaves alert_id at -1, which edit and delete reject
						// and which stops the id being echoed back at the end.
						alert_id = Integer.parseInt(req.getParameter("id"));
						}
					}
				catch (NumberFormatException nfe) 
					{
					alert_id = -1;
					}
				catch (NullPointerException npe) 
					{
					alert_id = -1;
					}
							
				if (action != null) // we can add, remove or update an alert
					{
					// Every change requires admin level. Lower levels only get authorized=false
					// and see the page unchanged.
					if (userAuthorized(req, User.ADMIN))
						{
						if (action.compareToIgnoreCase("add") == 0)
							{
							// These are the add defaults. error gathers parse failures so that a
							// partly built alert is never registered.
							String desc = "";
							String mac = "";
							int sen_id = 0;
							int sen_val = 0;
							double setpoint = 0;
							double hysteresis = 0;
							String oper = "";
							String name = "";
							String sen_name = "";
							String alert_subject = "";
							String alert_body = "";
							String clear_subject = "";
							String clear_body = "";
							int missing_timeout = 0;
							int schedule_id = 0;
							boolean error = false;			
							
							mac = req.getParameter("mac");
							// only proceed if we have a mac address
							if (mac != null)
								{										
								try
									{
									// sen_id_value holds the sensor number and the reading index
									// as sensor-dash-reading, split at the first dash, so "3-1"
									// gives sen_id 3 and sen_val 1, and "0-0" is the device-level
									// entry. A null value throws NullPointerException, and a value
									// without a dash throws StringIndexOutOfBoundsException from
									// substring(0, -1). Both cases, like a non-numeric half, reset
									// the pair to 0-0 and set error, so the add is refused.
									String temp = req.getParameter("sen_id_value");
									Tracer.traceLog("Settings", "sen_id_value = " + temp, Logger.INFO);
									Tracer.traceLog("Settings", "sen_id = " + temp.substring(0, temp.indexOf("-")), Logger.INFO);			
									Tracer.traceLog("Settings", "sen_val = " + temp.substring(temp.indexOf("-")+1), Logger.INFO);
										
									sen_id = Integer.parseInt(temp.substring(0, temp.indexOf("-")));
									sen_val = Integer.parseInt(temp.substring(temp.indexOf("-")+1));
									}
								catch (NumberFormatException nfe) 
									{
									sen_id = 0;
									sen_val = 0;
									error = true;
									}
								catch (NullPointerException npe) 
									{
									sen_id = 0;
									sen_val = 0;
									error = true;
									}
								catch (Exception e)
									{
									sen_id = 0;
									sen_val = 0;
									error = true;
									}
									
								try
									{
									// A missing or non-numeric missing_timeout falls back to 2
									// instead of failing the add.
									missing_timeout = Integer.parseInt(req.getParameter("missing_timeout"));
									}
								catch (NumberFormatException nfe) 
									{
									missing_timeout = 2;
									}
								catch (NullPointerException npe) 
									{
									missing_timeout = 2;
									}
								catch (Exception e) 
									{
									missing_timeout = 2;
									}
								try
									{
									// schedule_id becomes 0 when the parameter is absent or
									// malformed, and is stored on the alert as it is.
									schedule_id = Integer.parseInt(req.getParameter("schedule_id"));
									}
								catch (NumberFormatException nfe) 
									{
									schedule_id = 0;
									}
								catch (NullPointerException npe) 
									{
									schedule_id = 0;
									}
								catch (Exception e) 
									{
									schedule_id = 0;
									}
								// Kept as raw text for now; it is parsed only after the alert has
								// been built, further down.
								String actionScheduleId = req.getParameter("action_schedule_id");
								
								name = req.getParameter("name");
								desc = req.getParameter("description");
								alert_subject = req.getParameter("alert_subject");
								alert_body = req.getParameter("alert_body");
								clear_subject = req.getParameter("clear_subject");
								clear_body = req.getParameter("clear_body");
								// Both messages are built from the form text, which is null when
								// those fields are absent.
								EmailMessage alertEmail = new EmailMessage(alert_subject, alert_body, -1);
								EmailMessage clearEmail = new EmailMessage(clear_subject, clear_body, -1);
									
								boolean missing = false;
								String miss = req.getParameter("item_missing");
								// Only the text true, ignoring case, turns item_missing on; an
								// absent field or any other value leaves it false.
								// perform_on_missing below follows the same rule.
								if ((miss != null) && (miss.compareToIgnoreCase("true") == 0))
									{
									missing = true;
									}
								
								boolean performOnMissing = false;
								if ((req.getParameter("perform_on_missing") != null) && (req.getParameter("perform_on_missing").compareToIgnoreCase("true") == 0))
									{
									performOnMissing = true;
									}							
								
								Device j = null;
								DeviceData i = null;
								Sensor s = null;
								boolean foundCurrentData = false;
								boolean foundSensor = false;
								// The device lookup tries GetData first and falls back to
								// MainDiscovery. foundCurrentData is set whenever getDevData
								// returns without throwing, even if it returns null and j is then
								// taken from MainDiscovery.
								try
									{
									j = GetData.getDevData(mac);
									foundCurrentData = true;
									}
								catch (NullPointerException npe)
									{
									Tracer.traceLog("updateAlertSettings", "device was not found with mac: "+ mac, Logger.INFO);
									}
								if (j == null)
									{
									j = MainDiscovery.getDevice(mac);
									}
									
								String deviceName;
								if (j != null)
									{
									deviceName = j.getName();
									}
								else
									{
									deviceName = "Unknown Device";
									}
								// Without a device, getStructure throws NullPointerException,
								// which is caught so that i stays null, and the next step leaves s
								// null the same way. A null s is what sends the code into the
								// motion, DataProbe or ping branches below.
								try
									{
									i = j.getStructure();
									}
								catch (NullPointerException npe) 
									{
									Tracer.traceLog("updateAlertSettings", "sensor data was not found with mac: "+ mac, Logger.INFO);
									}
									
								try // attempt to grab the sensor device
									{
									s = i.getSensor(sen_id);
									foundSensor = true;
									}
								catch (NullPointerException npe) 
									{
									Tracer.traceLog("updateAlertSettings", "sensor was not found with mac, "+ mac + ", at sensor number "+ sen_id, Logger.INFO);
									}
								Threshold th  = null;

								// value is same for ping and sensor so grab outside of condition
								String value = req.getParameter("value");
								// When a sensor was found, its type number decides the alert name,
								// how the setpoint is parsed and which threshold class is used.
								if (s != null)
									{
									Tracer.traceLog("updateAlertSettings", "sensor has type of " + s.getType(), Logger.INFO);
									
									// For type 112 at sensor 0, reading 0, the alert is named
									// after the device IP; every other sensor uses its label.
									if ((s.getType() == 112) && (sen_id == 0) && (sen_val == 0))
										{
										sen_name = j.getStringIp();
										}
									else
										{
										sen_name = s.getLabel();
										}
									// tower based sensors take the label of the tower's sensor
									if (j.getSensor(sen_id).getType() == 5 || j.getSensor(sen_id).getType() == 103 || j.getSensor(sen_id).getType() == 7 || j.getSensor(sen_id).getType() == 84)
					    				{
					    				// getTower(sen_id) uses the sensor number as the tower
					    				// index and sen_val as the index of the sensor within the
					    				// tower, so "2-4" names the alert after sensor 4 of tower
					    				// 2.
					    				sen_name = j.getStructure().getTowers().getTower(sen_id).getSensor(sen_val).getFullLabel();
					    				}
									
									// Types 241 and 242 share one sensor. Reading 2 forces the
									// type to 242 on s itself, so the threshold switch and the new
									// Alert both see 242 even if the device reported 241.
									if (((s.getType() == 241) || (s.getType() == 242)) && (sen_val == 2))
										{
										s.setType(242);
										}
									// For these types value must be a plain integer.
									// Integer.parseInt rejects "1.5" and null with
									// NumberFormatException, which none of this method's catch
									// blocks handle, so such a request leaves the servlet with
									// that exception. Hysteresis and oper are not read for these
									// types.
									if ((s.getType() == 112) || (s.getType() == 41) || (s.getType() == 76) || (s.getType() == 65) || (s.getType() == 80) || (s.getType() == 5) || (s.getType() == 7) || (s.getType() == 103))
										{
										setpoint = Integer.parseInt(value);
										}
									else
										{	
										if (value != null)
											{									
											// A value containing a dot is parsed as a double and
											// any other as an int, so "21.5" gives 21.5 and "21"
											// gives 21.0. A missing value sets error instead of
											// guessing a setpoint.
											if (value.contains("."))
												{
												setpoint = Double.parseDouble(value);
												}
											else
												{
												setpoint = Integer.parseInt(value);
												}
											// For types 241 and 242 at reading 1, a submitted
											// setpoint of 1 is stored as 8; other setpoints pass
											// through unchanged. Edit applies the same rule.
											if (((s.getType() == 241) || (s.getType() == 242)) && (sen_val == 1) && (setpoint == 1))
												{
												setpoint = 8;
												}
											}
										else
											{
											error = true;
											}
										// Hysteresis follows the same dot rule as value and
										// defaults to 1.0 when the field is absent.
										String hyst = req.getParameter("hysteresis");
										if (hyst != null)
											{									
											if (hyst.contains("."))
												{
												hysteresis = Double.parseDouble(hyst);
												}
											else
												{
												hysteresis = Integer.parseInt(hyst);
												}
											}
										else
											{
											hysteresis = 1.0;
											}
										oper = req.getParameter("oper");
										}
									// Chooses the threshold class from the sensor type, always
									// with 1 as the first argument. Types 16, 32 and 38 get a
									// DigitalThreshold with hysteresis and operator, 112 gets a
									// PingThreshold, and the other listed types get a
									// SwitchThreshold that uses only the setpoint. An unlisted
									// type sets error, so no alert is added.
									switch (s.getType())
										{
										case 5:
										case 7:
											th = new SwitchThreshold(1, setpoint);
											break;
										case 16:
										case 32:
										case 38:
											th = new DigitalThreshold(1, setpoint, hysteresis, oper);
											break;
										case 41:
										case 65:
										case 76:
										case 80:
											th = new SwitchThreshold(1, setpoint);
											break;
										case 84:
										case 103:
											th = new SwitchThreshold(1, setpoint);
											break;
										case 112:
											th = new PingThreshold(1, setpoint);
											break;
										case 241:
										case 242:
											th = new SwitchThreshold(1, setpoint);
											break;
										default:
											Tracer.traceLog("updateAlertSettings", "sensor type passed unknown: " + s.getType(), Logger.INFO);
											error = true;
				                            break;
										}
									}
								else if ((sen_id == 1)&&(j != null) && (j.getType() == Device.AXIS)) // motion
									{
									// With no sensor found, sensor 1 of an AXIS device is taken as
									// motion detection, with a fixed setpoint of 1.0 and the
									// device IP as the name.
									Tracer.traceLog("updateAlertSettings", "sensor was not found, believe this is for motion detection", Logger.INFO);
									th = new SwitchThreshold(1, 1.0);
									sen_name = j.getStringIp();
									}
								else if ((sen_id == 1)&&(j != null) && (j.getType() == Device.DATAPROBE)) // DataProbe
									{
									Tracer.traceLog("updateAlertSettings","Alert is for DataProbe device");
									// setpoint is still 0 here, because the value field is parsed
									// only when a sensor was found.
									th = new SwitchThreshold(1, setpoint);
									}
								else
									{
									// Every other case is treated as a ping alert. A value that is
									// not an integer leaves th null, and the alert is still built
									// with that null threshold, because this branch does not set
									// error.
									Tracer.traceLog("updateAlertSettings", "sensor was not found, assuming ping", Logger.INFO);
									try 
										{
									    double pingValue = Integer.parseInt(value);
									    th = new PingThreshold(1, pingValue);
										} 
									catch(Exception ex) 
										{
										} // not a number
									if (j != null)
										{
										sen_name = j.getStringIp();
										}
									else
										{
										sen_name = "";
										}
									}
															
								// New ids continue from AlertingThread's last alert id, so a last
								// id of 14 gives 15.
								int id = AlertingThread.getLastAlertID() + 1;
	        					Tracer.traceLog("updateAlertSettings", "adding alert with id: " + id, Logger.INFO);
	        					if (s != null)
	        						{
	        						// The full sensor name joins the label and the reading label
	        						// with a dash, so Temp and Max give "Temp-Max". Tower types
	        						// take both parts from the tower's sensor instead.
	        						String sen_name_full = s.getLabel()+"-"+s.getReadingLabel(sen_val);
	        						if (j.getSensor(sen_id).getType() == 5 || j.getSensor(sen_id).getType() == 103 || j.getSensor(sen_id).getType() == 7 || j.getSensor(sen_id).getType() == 84)
						    			{
						    			sen_name_full = j.getStructure().getTowers().getTower(sen_id).getSensor(sen_val).getFullLabel()+"-"+j.getStructure().getTowers().getTower(sen_id).getSensor(sen_val).getReadingLabel(sen_val);
						    			}
	        						// Type 112 produces a PingAlert named from the name field,
	        						// with the fixed label Ping and type 112. Any other type
	        						// produces a general Alert that carries both found-flags.
	        						if (s.getType() == 112)	
	        							{
	        							a = new PingAlert(id, name, sen_id, sen_val, "Ping", 112, th, j, mac, deviceName, true, missing_timeout, desc, alertEmail, clearEmail, foundCurrentData);
	        							}
	        						else
	        							{
	        							a = new Alert(id, sen_name, sen_name_full, sen_id, s.getType(), sen_val, th, j, mac, deviceName, true, missing, missing_timeout, performOnMissing, name, desc, alertEmail, clearEmail, foundCurrentData, foundSensor);
	        							}	
	        						}
	        					else
	        						{
	        						Tracer.traceLog("updateAlertSettings", "checking if device is found", Logger.INFO);
	        						// Without a sensor, the device decides the alert. Sensor 1 of
	        						// an AXIS device gives a motion alert of type 77, any
	        						// DataProbe gives a Power alert of type 41, and every other
	        						// case, with or without a device, gives a PingAlert labelled
	        						// with the name plus -Ping.
	        						if (j != null)
	        							{
	        							if ((sen_id == 1)&&(j.getType() == Device.AXIS)) // motion
	        								{
	        								Tracer.traceLog("updateAlertSettings", "creating motion detection alert", Logger.INFO);
	        								a = new Alert(id, deviceName, deviceName + "-Motion", sen_id, 77, sen_val, th, j, mac, deviceName, true, missing, missing_timeout, performOnMissing, name, desc, alertEmail, clearEmail, foundCurrentData, true);
	        								}
	        							else if (j.getType() == Device.DATAPROBE) // DataProbe
	        								{
	        								sen_name = "Power";
	        								a = new Alert(id, sen_name, sen_name, sen_id, 41, sen_val, th, j, mac, deviceName, true, missing, missing_timeout, performOnMissing, name, desc, alertEmail, clearEmail, foundCurrentData, true);
	        								}
	        							else
	        								{
	        								Tracer.traceLog("updateAlertSettings", "device was found so it's a device ping!", Logger.INFO);
	        								a = new PingAlert(id, name, sen_id, sen_val,name+"-Ping", 112, th, j, mac, deviceName, true, missing_timeout, desc, alertEmail, clearEmail, foundCurrentData);
	        								}
	        							}
	        						else
	        							{
	        							Tracer.traceLog("updateAlertSettings", "no device found so it's just a ping", Logger.INFO);
	        							a = new PingAlert(id, name, sen_id, sen_val,name+"-Ping", 112, th, j, mac, deviceName, true, missing_timeout, desc, alertEmail, clearEmail, foundCurrentData);
	        							}
	        						}
	        					// The alert is registered only when one was built and no parse
	        					// step set error. Otherwise code 300 reports the failure and
	        					// nothing is saved.
	        					if (a != null && (error == false)) 
	        						{
	        						a.setScheduleId(schedule_id);
	        						if (actionScheduleId != null)
	        							{
	        							int actionScheduleIdInt = 0;
	        							try
	        								{
	            							// A non-numeric action_schedule_id becomes 0, which is
	            							// stored and attaches no schedule.
	            							actionScheduleIdInt = Integer.parseInt(actionScheduleId);        								
	        								}
	        							catch (Exception e) {}
			        					a.setActionScheduleId(actionScheduleIdInt);
			        					// Only a positive id known to AlertingThread attaches a
			        					// schedule, and the alert receives the result of
			        					// UnoptimizedDeepCopy.copy rather than the registered
			        					// instance.
			        					if ((actionScheduleIdInt > 0) && (AlertingThread.getActionSchedule(actionScheduleIdInt)) != null)
			        						{
			        						a.setActionSchedule((ActionSchedule)UnoptimizedDeepCopy.copy(AlertingThread.getActionSchedule(actionScheduleIdInt)));
			        						}
	        							}
		        					// addRemove makes the end of the method call saveAlerts once.
		        					AlertingThread.addAlert(a);
	        						addRemove = true;
	        						}
	        					else
	        						{
		        					Tracer.traceLog("updateAlertSettings", "alert was null.", Logger.INFO);
						        	req.setAttribute("code", "300");
		        					req.setAttribute("desc", "Adding Alert Failed");
	        						}
							    } // end mac_address was not null check
							else
								{
							    // An add without a mac parameter is refused before any lookup.
							    req.setAttribute("code", "300");
	        					req.setAttribute("desc", "Adding Alert Failed");
								Tracer.traceLog("updateAlertSettings", "MAC address was not passed. Adding of Alert failed.", Logger.INFO);
								}							    
							} // end if add
			        	else if (action.compareToIgnoreCase("edit") == 0)
			        		{
	        				// Edit uses -1 to mean "not passed" for the sensor pair and the
	        				// timeout, because 0 is a valid ping sensor and reading.
	        				int sen_type= -1;
	        				String mac_address = null;
	        				int mac_sensor_id = -1;
	        				int mac_sensor_val = -1;
	        				String device_enabled = null;
	        				String alert_name = null;
	        				String alert_desc = null;
	        				String oper = null;
	        				String alert_subject = null;
	        				String alert_body = null;
	        				String clear_subject = null;
	        				String clear_body = null;
	        				int missing_timeout = -1;
	        				int notification_id = -1; // parsed but no longer used
	        				int schedule_id = 0;
	        				Device j = null;
	        				DeviceData i = null;
	        				Sensor s = null;
	        				try
								{
	        					notification_id = Integer.parseInt(req.getParameter("notification_id"));
								}
							catch (NumberFormatException nfe) 
								{
	        					notification_id = -1;
								}
							catch (NullPointerException npe) 
								{
	        					notification_id = -1;
								}
							try
								{
								// This is the same split as in add, but a failure only leaves the
								// pair at -1, so the alert keeps its current sensor instead of the
								// edit failing. A value without a dash throws
								// StringIndexOutOfBoundsException, which these catches do not
								// list.
								String sen_id_val_str = req.getParameter("sen_id_value");
								Tracer.traceLog("updateAlertSettings", "sen_id_value = " + sen_id_val_str, Logger.INFO);
								Tracer.traceLog("updateAlertSettings", "sen_id = " + sen_id_val_str.substring(0, sen_id_val_str.indexOf("-")), Logger.INFO);			
								Tracer.traceLog("updateAlertSettings", "sen_val = " + sen_id_val_str.substring(sen_id_val_str.indexOf("-")+1), Logger.INFO);
								mac_sensor_id = Integer.parseInt(sen_id_val_str.substring(0, sen_id_val_str.indexOf("-")));
								mac_sensor_val = Integer.parseInt(sen_id_val_str.substring(sen_id_val_str.indexOf("-")+1));
								}
							catch (NumberFormatException nfe) 
								{
								mac_sensor_id = -1;
								mac_sensor_val = -1;
								}
							catch (NullPointerException npe) 
								{
								mac_sensor_id = -1;
								mac_sensor_val = -1;
								}
							try
								{
								device_enabled = req.getParameter("enabled");
								}
							catch (Exception npe) 
								{
								}
							try
								{
								// A missing or malformed missing_timeout stays at -1, and the
								// alert keeps its timeout because of the >= 0 test further down.
								String timeout = req.getParameter("missing_timeout");
								Tracer.traceLog("updateAlertSettings", "missing timeout = " + timeout, Logger.INFO);
								missing_timeout = Integer.parseInt(timeout);
								}
							catch (NumberFormatException nfe) 
								{
								missing_timeout = -1;
								}
							catch (NullPointerException npe) 
								{
								missing_timeout = -1;
								}
							try
								{
								schedule_id = Integer.parseInt(req.getParameter("schedule_id"));
								}
							catch (NumberFormatException nfe) 
								{
								schedule_id = 0;
								}
							catch (NullPointerException npe) 
								{
								schedule_id = 0;
								}
							catch (Exception e) 
								{
								schedule_id = 0;
								}
		        			// Edit needs a valid id and an existing alert. A lookup that throws
		        			// NullPointerException is reported the same way as a missing alert.
		        			if (alert_id > -1)
		        				{	
		        				try
		        					{
			        				a = AlertingThread.getAlert(alert_id);
			        				
			        				if (a != null)
				        				{
				        				// An enabled parameter marks a toggle request: only the
				        				// enabled state changes, and every other field in the
				        				// request is ignored. When an alert whose status is true
				        				// is disabled, sendDisabledAlert runs before
				        				// setEnabled(false), while the alert is still enabled.
				        				if (device_enabled != null) // only the enabled state is being changed
				        					{
				        					try
					        					{
					        					if (device_enabled != null)
					        						{
					        						if (device_enabled.compareToIgnoreCase("true") == 0)
					    								{
					        							a.setEnabled(true);
					    								}
					        						else
					    								{
					        							if (a.getAlertStatus() == true)
					        								{
					        								a.sendDisabledAlert();
					        								}
					        							a.setEnabled(false);
					    								}
					        						}
					        					else
					        						{
					        						Tracer.traceLog("updateAlertSettings", "enabled not passed", Logger.INFO);
					        						}
					        					}
				        					catch (Exception e) { Tracer.traceLog("updateAlertSettings", "exception with enabled value", Logger.INFO);}
				        					}
				        				else
				        					{
					        				// Full edit applies each field only when its parameter
					        				// was passed, so a partial form keeps the alert's
					        				// other settings. schedule_id is the exception: it is
					        				// always written.
					        				mac_address = req.getParameter("mac");			        					 
											alert_name = req.getParameter("name");
					        				alert_desc = req.getParameter("description");
					        				oper = req.getParameter("oper");
					        				alert_subject = req.getParameter("alert_subject");
					        				alert_body = req.getParameter("alert_body");
					        				clear_subject = req.getParameter("clear_subject");
					        				clear_body = req.getParameter("clear_body");
					        				String item_missing = req.getParameter("item_missing");		        				
					        				String actionScheduleId = req.getParameter("action_schedule_id");
					        				j = null;
					        				i = null;
					        				s = null;				        				

						    				// Without a mac parameter no device or sensor is
						    				// looked up. j and s then stay null, and the alert's
						    				// device, MAC and sensor type remain as they were.
						    				if (mac_address != null)
							    				{
							    				try
					    							{
							    					j = GetData.getDevData(mac_address);
					    							}
					    						catch (NullPointerException npe)
					    							{
					    							Tracer.traceLog("updateAlertSettings", "device was not found with mac: "+ mac_address, Logger.INFO);
					    							}
							    				if (j == null)
							    					{
							    					j = MainDiscovery.getDevice(mac_address);
							    					}
												try
													{
													i = j.getStructure();													
													}
												catch (NullPointerException npe) 
													{
													Tracer.traceLog("updateAlertSettings", "sensor data was not found with mac: "+ mac_address, Logger.INFO);
													}
						    					try // attempt to grab the sensor device
						    						{
						    						s = i.getSensor(mac_sensor_id);
						    						// When the device data has no sensor at this number
						    						// and the pair is 0-0, the alert becomes a device
						    						// ping: its sensor name becomes the device name and
						    						// its type becomes 112.
						    						if (i != null && s == null && (mac_sensor_id == 0) && (mac_sensor_val == 0))
					    								{
					    								a.setSenName(j.getName());
					    								a.setSenType(112);					
					    								}
						    						}
						    					catch (NullPointerException npe) 
						    						{
						        					Tracer.traceLog("updateAlertSettings", "sensor was not found with mac, "+ mac_address + ", at sensor number "+ mac_sensor_id, Logger.INFO);
						    						}	
							    				}
					        				// The alert's current threshold is changed in place
					        				// and set back, so value and hysteresis keep the
					        				// threshold class chosen when the alert was added.
					        				Threshold th = a.getThreshold();
							    			String value = req.getParameter("value");	
							    			String hyst = req.getParameter("hysteresis");
						        			if (value != null)
						        				{
						        				double valueDouble = 0.0;
												if (value.contains("."))
													{
													valueDouble = Double.parseDouble(value);
													}
												else
													{
													valueDouble = Integer.parseInt(value);
													}
												// Same rule for types 241 and 242 as in add: reading
												// 1 with value 1 is stored as 8.
												if (s != null && ((s.getType() == 241)||(s.getType()== 242)) && (mac_sensor_val == 1) && (valueDouble == 1))
													{
													valueDouble = 8;
													}
												th.setThreshVal(valueDouble);
						        				a.setThreshold(th);
						        				}
						        			if (hyst != null)
						    					{
						        				double hystDouble = 0.0;
												if (hyst.contains("."))
													{
													hystDouble = Double.parseDouble(hyst);
													}
												else
													{
													hystDouble = Integer.parseInt(hyst);
													}
												th.setHysteresis(hystDouble);
						    					a.setThreshold(th);
						    					}
						        			// the above sets the threshold, the following sets sensor details
						        			if (s != null)
						    					{
						    					// Reading 2 of a 241/242 sensor is stored as type
						    					// 242, as in add.
						    					if ((mac_sensor_val==2)&&((s.getType() == 241)||(s.getType()== 242)))
					    							{
					    			        		a.setSenType(242);	
					    							}
						    					else
					    							{
					    					        a.setSenType(s.getType());
					    					        }
						    					Tracer.traceLog("updateAlertSettings", "sen type: "+ s.getType(),Logger.INFO);
						    					// A name that was not passed is filled from the
						    					// sensor label, or for type 112 from the device IP.
						    					if (s.getType() != 112)
							    					{
						    		        		if (alert_name == null)
					    		        				{
						    		        			alert_name = s.getLabel();
					    		        				}	
							    					}
						    					else
					    							{
						    		        		if (alert_name == null)
					    		        				{
						    		        			alert_name = a.getDevice().getStringIp();
					    		        				}
					    							}
						    		        	// Sets the threshold type number from the sensor
						    		        	// type, using the same grouping as the add branch: 1
						    		        	// for types 16, 32 and 38, 3 for type 112, and 2 for
						    		        	// the other listed types. An unlisted type leaves
						    		        	// the threshold type unchanged.
						    		        	switch (s.getType())
					    		        			{
					    		        			case 5:
					    		        			case 7:
					    		        				th.setType(2);
					    		        				a.setThreshold(th);
					    		        				break;
					    		        			case 16:
					    		        			case 32:
					    		        			case 38:
					    		        				th.setType(1);
					    		        				a.setThreshold(th);
					    		        				break;
					    		        			case 41:
					    		        			case 65:
					    		        			case 76:
					    		        			case 80:
					    		        			case 84:
					    		        				th.setType(2);
					    		        				a.setThreshold(th);
					    		        				break;
					    		        			case 103:
					    		        				th.setType(2);
					    		        				a.setThreshold(th);
					    		        				break;
					    		        			case 112:
					    		        				th.setType(3);
					    		        				a.setThreshold(th);
					    		        				break;
					    		        			case 241:
					    		        			case 242:
					    		        				th.setType(2);
					    		        				a.setThreshold(th);
					    		        				break;
					    		        			default:
					    		        				Tracer.traceLog("updateAlertSettings", "sensor type passed unknown: " + sen_type, Logger.INFO);
					    		        				break;
					    		        			}
						    					}
		        								
							    			// schedule_id is written on every full edit, so a form
							    			// without it moves the alert back to schedule 0.
							    			a.setScheduleId(schedule_id);
							    				
						        			if (alert_name != null)
						    					{
						        				a.setName(alert_name);
						    					}
						    				else
												{
												Tracer.traceLog("updateAlertSettings", "name not passed", Logger.INFO);
												}
											if (alert_desc != null)
												{
												a.setDescription(alert_desc);
												}
											else
												{
												Tracer.traceLog("updateAlertSettings", "desc not passed", Logger.INFO);
												}
							    			// MAC and device are replaced only when the lookup
							    			// found a device, so an unknown MAC leaves the old
							    			// binding in place.
							    			if (j != null)
							    				{
							    				a.setMac(mac_address); 	
							    				}
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "mac not passed", Logger.INFO);
												}
							    			if (j != null)
							    				{
							    				a.setDevice(j);
							    				}
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "device not found", Logger.INFO);
												}
							    			try
							    				{
							    				if (device_enabled != null)
								    				{
							    					if (device_enabled.compareToIgnoreCase("true") == 0)
								    					{
								    					a.setEnabled(true);
								    					}
							    					else
								    					{
								    					if (a.getAlertStatus() == true)
								        					{
								        					a.sendDisabledAlert();
								        					}
								    					a.setEnabled(false);
								    					}
								    				}
							    				else
								    				{
							    					Tracer.traceLog("updateAlertSettings", "enabled not passed", Logger.INFO);
								    				}
							    				}
							    			catch (Exception e) { Tracer.traceLog("updateAlertSettings", "exception with enabled value", Logger.INFO);}
							    			// oper changes the operator of the alert's threshold.
							    			// If the alert has no threshold, this throws
							    			// NullPointerException, which the catch below reports
							    			// as a failed edit.
							    			if (oper != null)
							    				{
							    				a.getThreshold().setOperator(oper);
							    				}
							    			// Subject and body edits change the EmailMessage
							    			// obtained from the alert and set it back. A field
							    			// that was not passed keeps its text.
							    			if (alert_subject != null)
							    				{
							    				EmailMessage em = a.getAlertEmail();
							    				em.setSubject(alert_subject);
								    			a.setAlertEmail(em);
							    				}
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "alert_subj not passed", Logger.INFO);
												}
							    			if (alert_body != null)
							    				{
							    				EmailMessage em = a.getAlertEmail();
							    				em.setBody(alert_body);
								    			a.setAlertEmail(em);
							    				}
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "alert_body not passed", Logger.INFO);
												}
							    			if (clear_subject != null)
							    				{
							    				EmailMessage em = a.getClearEmail();
							    				em.setSubject(clear_subject);
								    			a.setClearEmail(em);	
							    				}
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "clear_subj not passed", Logger.INFO);
												}
							    			if (clear_body != null)
							    				{
							    				EmailMessage em = a.getClearEmail();
							    				em.setBody(clear_body);
								    			a.setClearEmail(em);	
							    				}
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "clear_body not passed", Logger.INFO);
												}
							    			
							    			if (mac_sensor_id > -1) // ping uses 0
							    				{
							    				a.setSenId(mac_sensor_id);
							    				}
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "sen_id not passed", Logger.INFO);
												}
							    			if (mac_sensor_val > -1) // ping uses 0
							    				{
							    				a.setSenVal(mac_sensor_val);
							    				}						    					
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "sen_val not passed", Logger.INFO);
												}
							    			// The sensor name is refreshed from the sensor found
							    			// above, and tower types again take the full label of
							    			// the tower's sensor.
							    			if (s != null)
							    				{
							    				String sen_name = s.getLabel();
							    				if (j.getSensor(mac_sensor_id).getType() == 5 || j.getSensor(mac_sensor_id).getType() == 103 || j.getSensor(mac_sensor_id).getType() == 7 || j.getSensor(mac_sensor_id).getType() == 84)
									    		    {
									    		    sen_name = j.getStructure().getTowers().getTower(mac_sensor_id).getSensor(mac_sensor_val).getFullLabel();
									    		    }
							    				a.setSenName(sen_name);
							    				}						    					
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "sensor not found", Logger.INFO);
												}						    				
							    			// Same action schedule rule as add: a non-numeric id
							    			// stores 0 and attaches no new schedule.
							    			if (actionScheduleId != null)
							    				{
							    				int actionScheduleIdInt = 0;
						        				try
						        					{
						        					actionScheduleIdInt = Integer.parseInt(actionScheduleId);
						        					}
						        				catch (Exception e) {}
						        				a.setActionScheduleId(actionScheduleIdInt);
						        				if (actionScheduleIdInt > 0 && (AlertingThread.getActionSchedule(actionScheduleIdInt)) != null)
					        						{
					        						a.setActionSchedule((ActionSchedule)UnoptimizedDeepCopy.copy(AlertingThread.getActionSchedule(actionScheduleIdInt)));
					        						}
							    				}
							    			else
												{
												Tracer.traceLog("updateAlertSettings", "action schedule ids were not passed", Logger.INFO);
												}

							    			// item_missing changes only when it is passed, and any
							    			// text other than true, ignoring case, sets it false.
							    			if (item_missing != null)
							    				{
							    				boolean temp_b = false;
												if (item_missing.compareToIgnoreCase("true") == 0)
													{
													temp_b = true;
													}
												a.setItemMissing(temp_b);
							    				}
							    			// A timeout of -1 means not passed; any value of zero
							    			// or more replaces the stored timeout.
							    			if (missing_timeout >= 0)
							    				{
							    				a.setMissingTimeout(missing_timeout);
							    				}
							    			// refresh the device and sensor status of the alert
							    			boolean deviceStatus = false;	
							    			boolean sensorStatus = false;	
							    			if (a.getDevice() != null)
								    			{
							    				Device tempDev = a.getDevice();
							    				// A device status other than 0 counts as up. The
							    				// sensor counts as present when the device data has
							    				// the alert's sensor number, or when the alert is
							    				// the 0-0 ping pair, which needs no sensor entry.
							    				// Both flags start false, so an alert without a
							    				// device ends with both false.
							    				if (tempDev.getStatus() != 0)
						    						{
						    						deviceStatus = true;
						    						DeviceData tempI = tempDev.getStructure(); 
						    						if ((tempI != null) && ((tempI.getSensor(a.getSenId()) != null) || ((a.getSenId() == 0) && (a.getSenValue() == 0))))
						    							{
						    							sensorStatus = true;	
						    							}
								    				} 
										        }
							    			a.setDeviceStatus(deviceStatus);
							    			a.setSensorStatus(sensorStatus);
			        						}
		    							// Toggle and full edit both end by handing the alert back
		    							// to AlertingThread and marking the request for saving.
		    							AlertingThread.updateAlert(a);
					        			addRemove = true;
				        				}
				        			else
				        				{
						        		req.setAttribute("code", "300");
				        				req.setAttribute("desc", "Editing Alert Failed");
				        				Tracer.traceLog("updateAlertSettings", "Alert was not found. Editing of Alert failed.", Logger.INFO);
				        				}
		        					}
								catch (NullPointerException npe) 
									{
			        				req.setAttribute("code", "300");
					        		req.setAttribute("desc", "Editing Alert Failed");
					        		Tracer.traceLog("Settings", "Exception occurred. Alert was not found. Editing of Alert failed.", Logger.INFO);
									}
		        				} // end got alert for alert id 
		        			else // bad alert id was passed.
		        				{
		        				req.setAttribute("code", "300");
				        		req.setAttribute("desc", "Editing Alert Failed");
		        				Tracer.traceLog("updateAlertSettings", "Invalid ID passed. Editing of Alert failed.", Logger.INFO);
		        				}
		        			} // end if edit
		        		else if (action.compareToIgnoreCase("delete") == 0)
		        			{
		        			if (alert_id > -1)
			        			{
			        			// removeAlert reports whether the id existed, and only a removal
			        			// that actually happened leads to saving.
			        			boolean succesful = AlertingThread.removeAlert(alert_id);
				        		if (succesful)
				    				{
				    				Tracer.traceLog("updateAlertSettings", "Removal of alert with passed id was successful.", Logger.INFO);
				        			addRemove = true;
				    				}
				        		else
				        			{
				        			req.setAttribute("code", "300");
				        			req.setAttribute("desc", "Remove Alert Failed");
				        			Tracer.traceLog("updateAlertSettings", "Alert with passed id was not found. Removal of alert failed.", Logger.INFO);
				        			}
			        			}
		        			else
			        			{
			        			req.setAttribute("code", "300");
			        			req.setAttribute("desc", "Remove Alert Failed");
			        			Tracer.traceLog("updateAlertSettings", "Alert id was not passed. Removal of alert failed.", Logger.INFO);
			        			}
		        			}
		        		} // end user is authorized for changes.
		        	else
		        		{
		        		req.setAttribute("authorized", "false"); 
		        		req.setAttribute("authorized_desc", "Only admin level users can edit settings");
		        		}
					}
				if (addRemove == true)
					{
					AlertingThread.saveAlerts();
					}
				else
					{
					if (alert_id > -1) // if we didn't save the alert, send its id back to the front end.
						{
						req.setAttribute("id", String.valueOf(alert_id));
						}
					}
				}
			catch (NullPointerException e)
				{
				// A NullPointerException from any step above becomes a generic failure message,
				// and the page is still forwarded afterwards.
				Logger.writeJava(e.getStackTrace(), e.getMessage());						
				req.setAttribute("code", "300");
	        	req.setAttribute("desc", "Request For Alert Failed");
				}
			req.setAttribute("index", 9);
			RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
			r.forward(req,res);
			} // end try
		catch (ServletException e)
			{
			// Only failures of the forward itself reach here. The code and desc set at this point
			// have no later forward to carry them.
			Logger.writeJava(e.getStackTrace(), e.getMessage());			
			req.setAttribute("code", "300");
        	req.setAttribute("desc", "Request For Alert Failed");
			}
		catch (IOException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());						
			req.setAttribute("code", "300");
        	req.setAttribute("desc", "Request For Alert Failed");
			}
		}

	/**
	 * Changes nothing: it only forwards to page index 13 and logs any forward error.
	 */
	private void updateAlertSensorSettings(HttpServletRequest req, HttpServletResponse res) 
		{
		try
			{
			req.setAttribute("index", 13);
			RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
			r.forward(req,res);
			}
		catch (ServletException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());						
			}
		catch (IOException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());						
			}
		}
	
	/**
	 * Adds, edits or deletes a Contact in AlertingThread, and after any success saves both
	 * contacts and actions. Before a delete, every action with a registered plugin is asked
	 * whether it uses the contact, and the delete is refused with a list of those uses unless
	 * confirm=true. The contacts page, index 12, is forwarded at the end.
	 */
	@SuppressWarnings("unchecked")
	private void updateContactSettings(HttpServletRequest req, HttpServletResponse res, String action) 
		{
		try
			{
			// id parses to -1 when it is absent or malformed, and edit and delete both reject -1.
			String cid = req.getParameter("id");
			boolean addRemove = false;
			int contact_id = -1;
			try
				{
				if (cid != null)
					{
					contact_id = Integer.parseInt(cid);
					}
				}
			catch (NumberFormatException nfe) 
				{
				contact_id = -1;
				}
			catch (Exception e)
				{
				contact_id = -1;
				}
			if (action != null)
				{
				if (userAuthorized(req, User.ADMIN))
					{
					Contact c = null;
	            	if (action.compareToIgnoreCase("add") == 0)
						{
						
	            		String name = req.getParameter("name");
	    				String description = req.getParameter("description");
	    				String email = req.getParameter("email");
	    				String dot_phone = req.getParameter("dot_phone");
	    				String dot_service = req.getParameter("dot_service");
	    				String dot_password = req.getParameter("dot_password");
	    				String gsm_phone = req.getParameter("gsm_phone");
	    				
	            		// schedule_id defaults to 0 when absent or malformed.
	            		int scheduleId = 0;
	            		try
							{
	            			scheduleId = Integer.parseInt(req.getParameter("schedule_id"));
							}
						catch (NumberFormatException nfe) 
							{
	            			scheduleId = 0;
							}
						catch (NullPointerException npe) 
							{
	            			scheduleId = 0;
							}
						catch (Exception e) 
							{
	            			scheduleId = 0;
							}
	            		
						// The contact is built with the next id before the name check, but it is
						// added only when a name was passed. A refused add never registers it, and
						// a successful add returns the new id in item_added.
						c = new Contact(AlertingThread.getLastContactID() + 1, name, description, email, true, dot_phone, dot_service, dot_password, gsm_phone);
						c.setScheduleId(scheduleId);
	        			if (name != null)
	    					{
		            		req.setAttribute("item_added", String.valueOf(c.getId()));
			        		AlertingThread.addContact(c);
			        		addRemove = true;
	    					}
	        			else
	    					{
	        				req.setAttribute("code", "300");
		        			req.setAttribute("desc", "Add Contact Failed");
	        				Tracer.traceLog("updateContactSettings", "Contact name was not passed. Add of contact failed.", Logger.INFO);
	    					}
	    				
	            		}
					else if (action.compareToIgnoreCase("edit") == 0)
						{
						// Edit overwrites only the fields whose parameters were passed, so one
						// handler serves both full forms and single-field updates.
						if (contact_id > -1)
							{
							c = AlertingThread.getContact(contact_id);
		            		String name = req.getParameter("name");
			    			String description = req.getParameter("description");
			    			String email = req.getParameter("email");
			    			String enabled = req.getParameter("enabled");
			    			String dot_phone = req.getParameter("dot_phone");
		    				String dot_service = req.getParameter("dot_service");
		    				String dot_password = req.getParameter("dot_password");
		    				String gsm_phone = req.getParameter("gsm_phone");
		    				
		            		int scheduleId = 0;
		            		try
								{
		            			scheduleId = Integer.parseInt(req.getParameter("schedule_id"));
								}
							catch (NumberFormatException nfe) 
								{
		            			scheduleId = 0;
								}
							catch (NullPointerException npe) 
								{
		            			scheduleId = 0;
								}
							catch (Exception e) 
								{
		            			scheduleId = 0;
								}
		    				
		            		if (name != null)
			    				{
								c.setName(name);
			    				}
		            		if (description != null)
			    				{
			    				c.setDescription(description);
			    				}
		            		if (email != null)
				    			{
				    			c.setEmail(email);
				    			}
		            		if (enabled != null)
		                		{						
		        				boolean temp_b = false;
		        				// For enabled, the text true (ignoring case) enables the contact
		        				// and any other value that was passed disables it.
		        				if (enabled.compareToIgnoreCase("true") == 0)
		        					{
		        					temp_b = true;
		        					}
		        				c.setEnabled(temp_b);
		                		}
		    				if (dot_phone != null) c.setDOTPhone(dot_phone);
		    				if (dot_service != null) c.setDOTService(dot_service);
		    				if (dot_password != null) c.setDOTPassword(dot_password);
		    				if (gsm_phone != null) c.setGSMPhone(gsm_phone);
		    				
		    				// schedule_id is applied only when present, and a malformed value then
		    				// stores 0.
		    				if (req.getParameter("schedule_id") != null) c.setScheduleId(scheduleId);

		            		AlertingThread.updateContact(c);
		            		addRemove = true;
							}
						else
							{
							req.setAttribute("code", "300");
		        			req.setAttribute("desc", "Edit Contact Failed");
		        			Tracer.traceLog("updateContactSettings", "Contact id was not passed. Edit of contact failed.", Logger.INFO);
							}
	            		}
		            else if (action.compareToIgnoreCase("delete") == 0)
		            	{
		            	if (contact_id > -1)
			            	{
			                // count up conflicts of removing a contact by checking the actions that include this contact
			            	boolean confirm = false;
			            	// confirm=true skips the conflict scan and deletes at once; otherwise
			            	// any conflict blocks the delete.
			            	String confirmString = req.getParameter("confirm");
			            	if (confirmString != null && confirmString.equalsIgnoreCase("true"))
				            	{
				            	confirm = true;
				            	}
		                	
		                	ArrayList<String> descriptions = new ArrayList<String>();
	                		boolean conflictsFound = false;
		                	if (confirm == false)
			                	{		                		
	    		                // Each action whose type has a plugin class is asked
	    		                // checkContactConflict(contact_id). A non-null answer describes
	    		                // that use and counts as a conflict. An exception from one action
	    		                // is logged, and the scan continues with the next.
	    		                Collection<Action> actions = (Collection<Action>) (Collection) AlertingThread.getActions().values();
	    		                Iterator<Action> i1 = actions.iterator();
	    		                while (i1.hasNext())
			                		{
				                	Action action2 = i1.next();
				                	// NOTE: this won't find invalid actions
				                	if (MainServer.getPluginClass(action2.getType()) != null)
				    					{
				    					try
					    					{
					                		String conflictString = action2.checkContactConflict(contact_id);
					                		if (conflictString != null)
						                		{				                		
					    		                descriptions.add(conflictString);
					    		                conflictsFound = true;
						                		}
					    					}
					                	catch (Exception e)
					                		{
											Tracer.traceLog("updateContactSettings", "Exception occurred while attempting to check conflicts in action.", Logger.INFO);
					                		Logger.writeJava(e.getStackTrace(), e.getMessage());
					    					}
				    					}
			                		}
			                	}			                
	                		
	                		if ((confirm == true) || (conflictsFound == false)) // if conflicts not found or user cleared it, proceed
	                			{
	                			boolean found = AlertingThread.removeContact(contact_id);
				        		if (found)
				    				{
				    				Tracer.traceLog("updateContactSettings", "Removal of contact with passed id was successful.", Logger.INFO);
				    				addRemove = true;
				    				}
				        		else
				        			{
				        			req.setAttribute("code", "300");
				        			req.setAttribute("desc", "Remove Contact Failed");
				        			Tracer.traceLog("updateContactSettings", "Contact with passed id was not found. Removal of contact failed.", Logger.INFO);
				        			}
	                			}
	                		else
	                			{
	                			// Builds the refusal text from the conflict descriptions, one per
	                			// line, between a heading and an instruction. It is returned with
	                			// code 400 rather than 300, which sets it apart from plain
	                			// failures.
	                			StringBuilder sb = new StringBuilder();
	                			sb.append("Unable to delete Contact. " +
	                					"The selected Contact is currently used by the following Actions:\n\n");
	                			for(String string: descriptions)
					        		{
	                				sb.append(string);
	                				sb.append("\n");
		        					}
	                			sb.append("\nIn order to delete the Contact you must first remove it from the above Actions, or delete the Actions.");
	                			String confirmMessage = sb.substring(0, sb.length() - 1); // last character is a newline - remove it.
								req.setAttribute("code", "400");
					            req.setAttribute("desc", confirmMessage);
	                			} // end if conflicts have been found								
			            	}
		            	else
			            	{
		            		req.setAttribute("code", "300");
		        			req.setAttribute("desc", "Remove Contact Failed");
		        			Tracer.traceLog("updateContactSettings", "Contact id was not passed. Removal of contact failed.", Logger.INFO);
				        	}
		            	}
	        		} // end if user has proper authorization.
		        else
		        	{
	        		req.setAttribute("authorized", "false"); 
	        		req.setAttribute("authorized_desc", "Only admin level users can edit settings");
		        	}
				}
			// Actions are saved together with contacts after every successful add, edit or delete.
			if (addRemove)
				{
				AlertingThread.saveContacts();
				AlertingThread.saveActions();
				}
			req.setAttribute("index", 12);
	        RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
	    	r.forward(req,res); 
	    	}// end try
			
    	catch (ServletException e)
    		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
    		}
    	catch (IOException e)
    		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
    		}    		
		}
	
	/**
	 * Manages login users through UserSettings.updateUsers, which returns 0 on success and 1 to 4
	 * for refusals; those become desc texts with code 400. Add and edit also run the whitelist and
	 * privilege handlers for the same username. Each recognised action forwards to a page itself
	 * and returns, and any web server restart requested through UserSettings runs after that
	 * forward.
	 */
	private void updateUserSettings(HttpServletRequest req, HttpServletResponse res, String action)
	{
		try
		{
			if (action != null)
			{
				if (userAuthorized(req, User.ADMIN))
				{
					if (action.compareToIgnoreCase("add") == 0)
					{
						Tracer.traceLog("updateUserSettings", "Received request to add user.");
						boolean save = false;
												
						String inputUsername = req.getParameter("username");
						String inputPassword = req.getParameter("password");
											
						// A missing or non-numeric user_level becomes 0, which add treats as
						// invalid.
						int inputUserLevel;
						try
						{
							inputUserLevel = Integer.parseInt(req.getParameter("user_level"));
						}
						catch (NumberFormatException nfe)
						{
							Tracer.traceLog("updateUserSettings", "Invalid user level passed, setting to 0");
							inputUserLevel = 0;
						}
						
						boolean error = false;
						
						// Checks run in the order username, password, level, so only the first
						// problem is reported.
						if (inputUsername == null || inputUsername.equals(""))
						{
							error = true;
							req.setAttribute("desc", "Failed to add user, no username was passed");
						}
						else if (inputPassword == null || inputPassword.equals(""))
						{
							error = true;
							req.setAttribute("desc", "Failed to add user, no password was passed");
						}
						else if (inputUserLevel == 0)
						{
							error = true;
							req.setAttribute("desc", "Failed to add user, invalid user level provided");
						}
						
						if (error)
						{
							req.setAttribute("code", "400");
							req.setAttribute("index", 8);
							RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							r.forward(req,res);
							return;
						}
						
						// Username and password are URL-decoded only after the emptiness checks,
						// so "ops%20team" becomes "ops team" and a plus sign becomes a space.
						inputUsername = URLDecoder.decode(inputUsername,"UTF-8");
						inputPassword = URLDecoder.decode(inputPassword,"UTF-8");
						
						// The duplicate check uses the decoded name, so an encoded spelling and a
						// plain spelling of the same name collide.
						User user = UserSettings.getUser(inputUsername);
						if (user != null)
						{
							req.setAttribute("code", "400");
							req.setAttribute("desc", "There is already a user with username " + inputUsername);	
							req.setAttribute("index", 8);
							RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							r.forward(req,res);
							return;
						}
						
						// save is false for add and edit and true for delete; what it does happens
						// inside UserSettings.
						int result = UserSettings.updateUsers(inputUsername,inputPassword,inputUserLevel,save);
						
						if (result == 0)
						{
							// Without an Authorization header there may be no requesting user. The
							// new user is then stored as requesting_user, so getRequestingUser
							// finds it and the privilege handler, which requires admin, can still
							// pass now that the user list is no longer empty.
							if (getRequestingUser(req) == null)
							{
								req.setAttribute("requesting_user",UserSettings.getUser(inputUsername));
							}
							// Both handlers leave users at any level other than GUEST unchanged,
							// and neither forwards, so the forward below remains the only one.
							updateWhitelistSettings(req,res,action);
							updatePrivilegeSettings(req,res,action);																																							
							
							req.setAttribute("index", 8);
							RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							r.forward(req,res);
							// checkRestart is checked after forwarding. A requested restart runs,
							// and cancelRestart then clears the request so the next call does not
							// restart again.
							if (UserSettings.checkRestart()) 
							{
								Tracer.traceLog("updateUserSettings", "before webserver restart!", Logger.INFO);
								MainServer.restartWebServer();						
								Tracer.traceLog("updateUserSettings", "after webserver restart!", Logger.INFO);												
								UserSettings.cancelRestart();
							}
							return;
						}
						
						req.setAttribute("index", 8);
						req.setAttribute("code","400");
						
						if (result == 1)
						{
							req.setAttribute("desc","User update could not be completed, the first user added must be an administrator.");
						}		
						else if (result == 2)
						{
							req.setAttribute("desc","User update failed, the first user added must be an administrator");
						}
						else if (result == 3)
						{							
							req.setAttribute("desc","User update could not be completed, there was no password supplied.");
						}
						else if (result == 4)
						{							
							req.setAttribute("desc","User update could not be completed, there was no user level supplied.");
						}
						RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
						r.forward(req,res);
						return;		
					}
					else if (action.compareToIgnoreCase("edit") == 0)
					{
						Tracer.traceLog("updateUserSettings", "Received request to edit user.");
						boolean save = false;
						String inputUsername = null;
												
						inputUsername = req.getParameter("username");
						String inputPassword = req.getParameter("password");
						
						int inputUserLevel;
						try
						{
							inputUserLevel = Integer.parseInt(req.getParameter("user_level"));
						}
						catch (NumberFormatException nfe)
						{
							Tracer.traceLog("updateUserSettings", "Invalid user level passed, setting to 0");
							inputUserLevel = 0;
						}											
						
						if (inputUsername == null || inputUsername.equals(""))
						{							
							req.setAttribute("code", "400");
							req.setAttribute("desc","Failed to edit user, no username was passed");
							req.setAttribute("index", 8);
							RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							r.forward(req,res);
							return;
						}
						
						inputUsername = URLDecoder.decode(inputUsername,"UTF-8");
						
						User inputUser = UserSettings.getUser(inputUsername);
						
						if (inputUser == null)
						{
							req.setAttribute("code", "400");
							req.setAttribute("desc","Failed to edit user, could not find user " + inputUsername);
							req.setAttribute("index", 8);
							RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							r.forward(req,res);
							return;
						}
						
						// Refuses to change the level of the only administrator, including when
						// user_level is missing and parses to 0.
						if ((UserSettings.getAdminCount() == 1) && (inputUser.getLevel() == User.ADMIN) && (inputUserLevel != User.ADMIN))
						{
							req.setAttribute("code", "400");
							req.setAttribute("desc","Failed to edit user, you cannot change the level of the only configured administrator.");
							req.setAttribute("index", 8);
							RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							r.forward(req,res);
							return;
						}
												
						// A null or empty password is passed on as it is, leaving updateUsers to
						// handle it; a non-empty password is URL-decoded first.
						if (inputPassword != null && !inputPassword.equals(""))
						{
							inputPassword = URLDecoder.decode(inputPassword,"UTF-8");
						}
						
						int result = UserSettings.updateUsers(inputUsername,inputPassword,inputUserLevel,save);
						
						if (result == 0)
						{
							updateWhitelistSettings(req,res,action);
							updatePrivilegeSettings(req,res,action);
							
							req.setAttribute("index", 8);
							RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							r.forward(req,res);
							if (UserSettings.checkRestart()) 
							{
								Tracer.traceLog("updateUserSettings", "before webserver restart!", Logger.INFO);
								MainServer.restartWebServer();						
								Tracer.traceLog("updateUserSettings", "after webserver restart!", Logger.INFO);												
								UserSettings.cancelRestart();									
							}
							return;
						}
						
						req.setAttribute("index", 8);
						req.setAttribute("code","400");
						
						if (result == 1)
						{
							req.setAttribute("desc","User update failed, you cannot remove the last administrator while there are other users configured");
						}		
						else if (result == 2)
						{
							req.setAttribute("desc","User update failed, the first user added must be an administrator");
						}
						else if (result == 3)
						{							
							req.setAttribute("desc","User update failed, no password was supplied and loading the stored password failed");
						}
						else if (result == 4)
						{							
							req.setAttribute("desc","User update failed, no user level was supplied and loading the stored level failed");
						}
						RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
						r.forward(req,res);
						return;
					}
					else if (action.compareToIgnoreCase("delete") == 0)
					{
						Tracer.traceLog("updateUserSettings", "Received request to delete user.");
						// Delete passes an empty password and level 0, with save set to true.
						boolean save = true;	
						String username = req.getParameter("username");
						 if (username == null || username.equals(""))
						 {
							 req.setAttribute("code", "400");
							 req.setAttribute("desc","User update failed, no username was passed");			
							 req.setAttribute("index", 8);
							 RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							 r.forward(req,res);	
							 return;
						 }
						
						int result = UserSettings.updateUsers(username,"",0,save);
							
						if (result == 0)
						{			
							req.setAttribute("index", 8);
							RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
							r.forward(req,res);
							if (UserSettings.checkRestart()) 
							{
								Tracer.traceLog("updateUserSettings", "before webserver restart!", Logger.INFO);
								MainServer.restartWebServer();						
								Tracer.traceLog("updateUserSettings", "after webserver restart!", Logger.INFO);												
								UserSettings.cancelRestart();									
							}
							return;
						}
						
						req.setAttribute("index", 8);
						req.setAttribute("code","400");
						
						if (result == 1)
						{
							req.setAttribute("desc","User update failed, you cannot remove the last administrator while there are other users configured");
						}		
						else
						{
							// Any result other than 0 or 1 is shown with its number.
							req.setAttribute("desc","User update failed for unknown reason (" + result + ")");							
						}
						RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
						r.forward(req,res);
						return;
					}
				} // end user is authenticated.
				else
					{
					// Non-admins are sent to page index 1 rather than to the users page.
					req.setAttribute("authorized", "false"); 
	    			req.setAttribute("authorized_desc", "Only admin level users can edit settings");
	    			req.setAttribute("index", 1);
					RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
					r.forward(req,res); 
					return;
					}
			} // end valid action passed
			else
				{
				Tracer.traceLog("updateUserSettings", "No action passed.", Logger.INFO);
				req.setAttribute("code", "302"); 
    			req.setAttribute("desc", "No Action Passed To Perform.");
    			req.setAttribute("index", 1);
				RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
				r.forward(req,res); 
				return;
				}				
		} // end try		
		catch (ServletException e)
		{		
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return;
		}
		catch (IOException e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return;
		}			
	}
	
	/**
	 * Sets the five named privilege flags of a GUEST-level user from the request, and saves users
	 * if any flag was passed. It never forwards; its callers do that. Problems are reported
	 * through the code and desc attributes, or only logged.
	 */
	private void updatePrivilegeSettings(HttpServletRequest req, HttpServletResponse res, String action)
	{	
		try
		{	
			if (userAuthorized(req, User.ADMIN))
			{
				String userName = req.getParameter("username");
				// Without a username there is nothing to change, so the method returns quietly.
				// This lets the user handlers call it on every add or edit.
				if (userName == null || userName.equals(""))
				{				
					return;
				}
				User user = UserSettings.getUser(userName);
				if (user == null)
				{
					req.setAttribute("code","300");
					req.setAttribute("desc","User " + userName + " does not exist");
					return;
				}
				else if (user.getLevel() != User.GUEST)
				{
					// privileges are only set for level 3 users
					return;
				}
				
				boolean changesMade = false;
				
				// Each flag changes only when its parameter is present and non-empty. The text
				// true, ignoring case, grants the privilege, and any other text, such as yes,
				// revokes it.
				String advancedDiscovery  = req.getParameter("AdvancedDiscovery");
				if (advancedDiscovery != null && !advancedDiscovery.equals(""))
				{
					boolean tempMakeChanges = advancedDiscovery.equalsIgnoreCase("true");
					Tracer.traceLog("updatePrivilegeSettings", "AdvancedDiscovery passed, allowed ? " + tempMakeChanges);
					user.setPrivilege("AdvancedDiscovery",tempMakeChanges);
					changesMade = true;
				}
				
				String modifyPings = req.getParameter("ModifyPings");
				if (modifyPings != null && !modifyPings.equals(""))
				{
					boolean tempMakeChanges = modifyPings.equalsIgnoreCase("true");
					Tracer.traceLog("updatePrivilegeSettings", "ModifyPings passed, allowed ? " + tempMakeChanges);
					user.setPrivilege("ModifyPings",tempMakeChanges);
					changesMade = true;
				}
				
				String removeDevice = req.getParameter("RemoveDevice");
				if (removeDevice != null && !removeDevice.equals(""))
				{
					boolean tempMakeChanges = removeDevice.equalsIgnoreCase("true");
					Tracer.traceLog("updatePrivilegeSettings", "RemoveDevice passed, allowed ? " + tempMakeChanges);
					user.setPrivilege("RemoveDevice",tempMakeChanges);
					changesMade = true;
				}
				
				String alertingTab = req.getParameter("AlertingTab");
				if (alertingTab != null && !alertingTab.equals(""))
				{
					boolean tempMakeChanges = alertingTab.equalsIgnoreCase("true");
					Tracer.traceLog("updatePrivilegeSettings", "AlertingTab passed, allowed ? " + tempMakeChanges);
					user.setPrivilege("AlertingTab",tempMakeChanges);
					changesMade = true;
				}
				
				String settingsTab = req.getParameter("SettingsTab");
				if (settingsTab != null && !settingsTab.equals(""))
				{
					boolean tempMakeChanges = settingsTab.equalsIgnoreCase("true");
					Tracer.traceLog("updatePrivilegeSettings", "SettingsTab passed, allowed ? " + tempMakeChanges);
					user.setPrivilege("SettingsTab",tempMakeChanges);
					changesMade = true;
				}
				
				// Users are saved only when at least one flag was passed.
				if (changesMade)
				{
					UserSettings.saveUsers();
				}
				else
				{
					Tracer.traceLog("updatePrivilegeSettings", "No valid privilege passed, ignoring request");
				}
			}
			else
			{
				Tracer.traceLog("updateUserSettings", "User is not authorized to update settings");
				// Code 401 marks a refused privilege change, and the caller still forwards
				// afterwards.
				req.setAttribute("code", "401");
				req.setAttribute("desc", "Only admin level users can edit privilege settings");
				return;
			}					
		}		
		catch (Exception e)
		{		
			// Any exception is logged and swallowed, so the caller's forward still runs.
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return;
		}			
	}
	
	/**
	 * Replaces the MAC whitelist of a GUEST-level user with the comma-separated list in the
	 * whitelist parameter, and clears the list when that parameter is empty. It does not forward;
	 * doGet and updateUserSettings call it and forward afterwards.
	 */
	private void updateWhitelistSettings(HttpServletRequest req, HttpServletResponse res, String action)
	{
		try
		{
			String userName = req.getParameter("username");
			String macAddresses = req.getParameter("whitelist");
			
			if (userName == null || userName.equals(""))
			{
				req.setAttribute("code","300");
				req.setAttribute("desc","Missing userName parameter");
				Tracer.traceLog("updateWhitelistSettings", "No username passed, ignoring request.");
				return;
			}
			
			// The username is URL-decoded before the lookup, in the same way updateUserSettings
			// decodes it.
			userName = URLDecoder.decode(userName,"UTF-8");
			
			User user = UserSettings.getUser(userName);
			
			if (user == null)
			{
				req.setAttribute("code","300");
				req.setAttribute("desc","Could not find user " + userName);
				Tracer.traceLog("updateWhitelistSettings", "User " + userName + " could not be found");
				
				return;
			}
			
			// whitelists are only kept for level 3 users
			if (user.getLevel() != User.GUEST)
			{
				return;
			}
			
			// An absent value, an empty value or the literal text null all clear the whitelist, so
			// a form that sends an empty list removes every entry.
			if (macAddresses == null || macAddresses.equals("") || macAddresses.equals("null"))
			{
				Tracer.traceLog("updateWhitelistSettings", "No whitelist passed, clearing configured whitelist");
				
				user.setWhitelist(new ArrayList<String>());
				
				UserSettings.saveUsers();			
			}
			else
			{
				macAddresses = URLDecoder.decode(macAddresses,"UTF-8");
				// The list is split on commas without trimming, so "a,b" gives two entries and "
				// a" keeps its leading space. A value made only of commas, such as ",", splits
				// into an empty array because String.split drops trailing empty strings, and that
				// leads to the code 300 branch.
				String[] macArray = macAddresses.split(",");
				
				if (macArray.length > 0)
				{					
					ArrayList<String> tempWhitelist = new ArrayList<String>();
					
					for (String mac : macArray)
					{
						tempWhitelist.add(mac);
					}
					
					Tracer.traceLog("updateWhitelistSettings", "Saving " + tempWhitelist.size() + " MAC addresses to whitelist for user " + userName);
					
					user.setWhitelist(tempWhitelist);
					
					UserSettings.saveUsers();
				}
				else
				{
					req.setAttribute("code","300");
					req.setAttribute("desc","No MAC addresses were included in the whitelist.");
					Tracer.traceLog("updateWhitelistSettings", "No mac addresses included in whitelist");
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are only logged; no code or desc is set.
			Tracer.traceLog("updateWhitelistSettings", "Exception: " + e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * Manages action schedules, which are lists of items pairing an alarm action id with a clear
	 * action id; alerts point to them by id. Add and full edit parse XML from the data parameter,
	 * edit with only enabled toggles the schedule, and delete is refused while any alert uses the
	 * schedule unless confirm=true. Action schedules are saved once after a successful add or
	 * edit, and page index 24 is forwarded even after an exception.
	 */
	@SuppressWarnings("unchecked")
	private void updateActionScheduleSettings(HttpServletRequest req, HttpServletResponse res, String action) 
		{
		try
			{
			String snid = req.getParameter("id");
			boolean addRemove = false;
			int action_schedule_id = -1;
			try
				{
				if (snid != null)
					{
					action_schedule_id = Integer.parseInt(snid);
					}
				}
			catch (NumberFormatException nfe) 
				{
				action_schedule_id = -1;
				}
			catch (Exception e) 
				{
				action_schedule_id = -1;
				}
			if (action != null)
				{
				if (userAuthorized(req, User.ADMIN))
					{
					if (action.compareToIgnoreCase("add") == 0)
						{
						// data is URL-decoded and then HTML-unescaped, so "%26lt%3Bname%26gt%3B"
						// first becomes "&lt;name&gt;" and then "<name>". A missing data parameter
						// makes URLDecoder.decode throw NullPointerException, which the outer
						// catch reports as a failed request.
						String xmlString = StringEscapeUtils.unescapeHtml(URLDecoder.decode(req.getParameter("data"),"UTF-8"));								
						SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
						// never resolve external entities in posted data
						builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
						builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Reader in = new StringReader(xmlString);
						try 
							{
							// The expected shape is a root holding action_schedules. Each
							// action_schedule child has name, description, type, an optional
							// schedule_id, and an action_schedule_items list of
							// action_schedule_item elements. Each item has an id attribute and
							// max_perform, interval, delay, action_id and clear_action_id
							// children.
							Document doc = builder.build(in);
							Element root = doc.getRootElement();
							in.close();
							Element actionScheduleTag = root.getChild("action_schedules");
							List actionSchedules = actionScheduleTag.getChildren("action_schedule");
							Iterator iter = actionSchedules.iterator();
							AlertingThread.getContacts();
							while (iter.hasNext()) 
								{
								try
									{
									// Each action_schedule is handled in its own try, so one bad
									// entry sets code 300 while the other entries in the same
									// document are still added.
									Element actionSchedule = (Element)iter.next();
									Tracer.traceLog("updateActionScheduleSettings", "Reading ActionSchedule " + iter, Logger.INFO);
									
									ActionSchedule a2 = null;
									// Each schedule takes the id that follows the last one
									// AlertingThread reports at that moment.
									int id = AlertingThread.getLastActionScheduleID()+1;
									Tracer.traceLog("updateActionScheduleSettings", "last ActionSchedule id: " + id, Logger.INFO);															
									String actionScheduleName = actionSchedule.getChildText("name");
									Tracer.traceLog("updateActionScheduleSettings", "actionSchedule name: " + actionScheduleName, Logger.INFO);
									String actionScheduleDesc = actionSchedule.getChildText("description");
								
									String type = actionSchedule.getChildText("type");
							        // A type of scheduled, ignoring case, builds a
							        // ScheduledActionList tied to schedule_id; any other or
							        // missing type builds a plain ActionSchedule. A scheduled
							        // entry without a numeric schedule_id fails with
							        // NumberFormatException.
							        if (type != null && type.equalsIgnoreCase("scheduled"))
							        	{
							        	int sid = Integer.parseInt(actionSchedule.getChildText("schedule_id"));
							        	a2 = new ScheduledActionList(id,actionScheduleName,actionScheduleDesc,true,sid);							        	
							        	}
							        else
							        	{
							        	a2 = new ActionSchedule(id,actionScheduleName,actionScheduleDesc,true);
							        	}							        
							        
	                    	        Element actionScheduleItemsTag = actionSchedule.getChild("action_schedule_items");
	                    	        List actionScheduleItems = actionScheduleItemsTag.getChildren("action_schedule_item");
	                    	        Iterator actionScheduleItems_iter = actionScheduleItems.iterator();
	                    	        
	                    	        while (actionScheduleItems_iter.hasNext())
	                    	        	{
	                    	        	Element actionScheduleItem = (Element) actionScheduleItems_iter.next();
	                    	        	Tracer.traceLog("updateActionScheduleSettings", "Reading ActionScheduleItem " + actionScheduleItems_iter, Logger.INFO);	
	                    	        	
	                        	        // The numeric fields are required. A missing child makes
	                        	        // getChildText return null, parseInt then throws, and the
	                        	        // whole action_schedule is dropped.
	                        	        int item_id = Integer.parseInt(actionScheduleItem.getAttributeValue("id"));
	                        	        int max_perform = Integer.parseInt(actionScheduleItem.getChildText("max_perform"));        
	                        	        int do_interval = Integer.parseInt(actionScheduleItem.getChildText("interval"));
	                        	        int delay = Integer.parseInt(actionScheduleItem.getChildText("delay"));
	                        	        
	                        	    	String actionIdString = actionScheduleItem.getChildText("action_id");
	                        	    	Tracer.traceLog("updateActionScheduleSettings", "action_id = " + actionIdString, Logger.INFO);	
	                        	    	int actionId;
	                        	    	// An action_id or clear_action_id that is empty, absent or
	                        	    	// the text null becomes 0.
	                        	    	if (actionIdString != null && actionIdString.compareToIgnoreCase("") != 0 && actionIdString.compareToIgnoreCase("null") != 0) 
	    		            				{
	            		            		actionId = Integer.parseInt(actionIdString);
	            		            		}
	        		            		else
	        		            			{
	        		            			actionId = 0;
	        		            			}
	                        	    	
	                        	    	String clear_id_string = actionScheduleItem.getChildText("clear_action_id");
	                        	    	Tracer.traceLog("updateActionScheduleSettings", "clear_id = " + clear_id_string, Logger.INFO);	
	                        	    	int clear_id;
	        		            		if (clear_id_string != null && clear_id_string.compareToIgnoreCase("") != 0 && clear_id_string.compareToIgnoreCase("null") != 0) 
	    		            				{
	            		            		clear_id = Integer.parseInt(clear_id_string);
	            		            		}
	        		            		else
	        		            			{	        		            			
		        		            		clear_id = 0;
	        		            			}
	        		            		ActionScheduleItem asi = new ActionScheduleItem(item_id,actionId,clear_id,max_perform,do_interval,delay);
	        		            		a2.addActionScheduleItem(asi);
			        		        	}
	                    	        // item_added is overwritten for each schedule, so it ends with
	                    	        // the id of the last one added when the document lists
	                    	        // several.
	                    	        AlertingThread.addActionSchedule(a2);
	                    	        req.setAttribute("item_added", String.valueOf(a2.getId()));
	                    	        addRemove = true;
									}	
				                catch (NumberFormatException e)
				                	{
				                	Tracer.traceLog("updateActionScheduleSettings", "number format Exception occured within add Action Schedule.", Logger.INFO);
									Logger.writeJava(e.getStackTrace(), e.getMessage());										
									req.setAttribute("code", "300");
									req.setAttribute("desc", "Add Action / Notification List Failed");
									}
				                catch (Exception e)
				                	{
				                	Tracer.traceLog("updateActionScheduleSettings", "Exception occured within add Action Schedule.", Logger.INFO);
									Logger.writeJava(e.getStackTrace(), e.getMessage());										
									req.setAttribute("code", "300");
									req.setAttribute("desc", "Add Action / Notification List Failed");
									} 
			                	} // end while there are more action schedules						    					
							} // end try to open, parse and validate doc
				        catch (JDOMException e)
				            {		    			
				        	Tracer.traceLog("updateActionScheduleSettings", "Exception occured within add Action Schedule.", Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());										
							req.setAttribute("code", "300");
							req.setAttribute("desc", "Add Action / Notification List Failed");
				            }						    				
						}
					else if (action.compareToIgnoreCase("edit") == 0)		
						{
						String enabledString = req.getParameter("enabled");
						if (action_schedule_id > -1)
							{
							ActionSchedule a = AlertingThread.getActionSchedule(action_schedule_id);
							if (a != null)
								{
								// An enabled parameter alone toggles the schedule without reading
								// data: true, ignoring case, enables it and anything else disables
								// it.
								if (enabledString != null) // only the enabled state is being changed
				        			{
				        			boolean temp_b = false;
			        				if (enabledString != null)
					        			{
					        			if (enabledString.compareToIgnoreCase("true") == 0)
					        				{
					        				temp_b = true;
					        				}
					        			}
					        		else
			    						{
					        			Tracer.traceLog("updateActionScheduleSettings", "enabled not passed", Logger.INFO);
			    						}
			        				a.setEnabled(temp_b);
					    			// A toggle is saved through addRemove, the same way as a full
					    			// edit.
					    			AlertingThread.updateActionSchedules(a);
					    			addRemove = true;
				        			}
				        		else
				        			{
				        			String xmlString = StringEscapeUtils.unescapeHtml(URLDecoder.decode(req.getParameter("data"),"UTF-8"));								
									SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
									// never resolve external entities in posted data
									builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
									builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									Reader in = new StringReader(xmlString);
									try 
										{
										Document doc = builder.build(in);
										Element root = doc.getRootElement();
										in.close();
										Element actionScheduleTag = root.getChild("action_schedules");
										List actionSchedules = actionScheduleTag.getChildren("action_schedule");
										for (Iterator iter = actionSchedules.iterator(); iter.hasNext();) 
											{
											try
												{
												Element actionSchedule = (Element)iter.next();
												Tracer.traceLog("updateActionScheduleSettings", "Reading action schedule " + iter, Logger.INFO);
												
												String actionScheduleName = actionSchedule.getChildText("name");
												Tracer.traceLog("updateActionScheduleSettings", "action schedule name: " + actionScheduleName, Logger.INFO);
												String actionScheduleDesc = actionSchedule.getChildText("description");
												// On edit, the enabled state comes from the XML
												// enabled child. Only false, ignoring case, disables
												// the schedule, and a missing child keeps it
												// enabled.
												String actionScheduleEnabled = actionSchedule.getChildText("enabled");
												boolean ase_boolean = true;
												if (actionScheduleEnabled != null && actionScheduleEnabled.compareToIgnoreCase("false") == 0)
													{
													ase_boolean = false;
													}
												ActionSchedule a2 = null;
												String type = actionSchedule.getChildText("type");
										        if (type != null && type.equalsIgnoreCase("scheduled"))
										        	{
										        	int sid = Integer.parseInt(actionSchedule.getChildText("schedule_id"));
										        	// The rebuilt schedule takes its id from the
										        	// request, not from the XML, so it carries the id of
										        	// the schedule being edited.
										        	a2 = new ScheduledActionList(action_schedule_id,actionScheduleName,actionScheduleDesc,ase_boolean,sid);
										        	}
										        else
										        	{
										        	a2 = new ActionSchedule(action_schedule_id,actionScheduleName,actionScheduleDesc,ase_boolean);
										        	}
						                	    Element actionScheduleItemsTag = actionSchedule.getChild("action_schedule_items");
						                	    List actionScheduleItems = actionScheduleItemsTag.getChildren("action_schedule_item");
						                	    Iterator actionScheduleItems_iter = actionScheduleItems.iterator();              	        
						                	        
						                	    while (actionScheduleItems_iter.hasNext())
						                	       	{
						                	       	Element actionScheduleItem = (Element) actionScheduleItems_iter.next();
						                	       	Tracer.traceLog("updateActionScheduleSettings", "Reading ActionScheduleItem " + actionScheduleItems_iter, Logger.INFO);	
						                	       	
						                    	    int item_id = Integer.parseInt(actionScheduleItem.getAttributeValue("id"));
						                    	    int max_perform = Integer.parseInt(actionScheduleItem.getChildText("max_perform"));        
						                    	    int do_interval = Integer.parseInt(actionScheduleItem.getChildText("interval"));
						                    	    int delay = Integer.parseInt(actionScheduleItem.getChildText("delay"));
						                    	        
						                    		String actionIdString = actionScheduleItem.getChildText("action_id");
						                    		int actionId;
						                    		if (actionIdString != null && (actionIdString.equals("") == false) && (actionIdString.equals("null") == false)) 
					            		            	{
							            		        actionId = Integer.parseInt(actionIdString);
							            		        }
						        		            else
						        		            	{
						        		            	actionId = 0;
					        		            		}
						                        	    	
						                    		String clear_id_string = actionScheduleItem.getChildText("clear_action_id");
						                    		int clear_id;
						        		            if (clear_id_string != null && (clear_id_string.equals("") == false) && (clear_id_string.equals("null") == false)) 
					            		            	{
						            		            clear_id = Integer.parseInt(clear_id_string);
						            		            }
						        		            else
						        		            	{
							        		            clear_id = 0;
						        		            	}
						        		            	
						        		            ActionScheduleItem asi = new ActionScheduleItem(item_id,actionId,clear_id,max_perform,do_interval,delay);
						        		            a2.addActionScheduleItem(asi);
								        		    }
						                        AlertingThread.updateActionSchedules(a2);
						                        addRemove = true;						    				
												}	
								            catch (NumberFormatException e)
								            	{
								            	Tracer.traceLog("updateActionScheduleSettings", "number format Exception occured within load action schedule.", Logger.INFO);
												Logger.writeJava(e.getStackTrace(), e.getMessage());										
												req.setAttribute("code", "300");
												req.setAttribute("desc", "Edit Action / Notification List Failed");
												}
								            catch (Exception e)
								            	{
								            	Tracer.traceLog("updateActionScheduleSettings", "Exception occured within edit action schedule.", Logger.INFO);
												Logger.writeJava(e.getStackTrace(), e.getMessage());										
												req.setAttribute("code", "300");
												req.setAttribute("desc", "Edit Action / Notification List Failed");
												}
											}	
										}
									catch (JDOMException e)
							            {
										Tracer.traceLog("updateActionScheduleSettings", "JDOM Exception occured within edit action schedule.", Logger.INFO);
										Logger.writeJava(e.getStackTrace(), e.getMessage());										
										req.setAttribute("code", "300");
										req.setAttribute("desc", "Edit Action / Notification List Failed");
							            }
									catch (Exception e)
							            {
										Tracer.traceLog("updateActionScheduleSettings", "Exception occured within edit action schedule.", Logger.INFO);
										Logger.writeJava(e.getStackTrace(), e.getMessage());										
										req.setAttribute("code", "300");
										req.setAttribute("desc", "Edit Action / Notification List Failed");
							            }							    				
									}
								}
							else // a was null so it could not be found.
				        		{
					        	req.setAttribute("code", "300");
					        	req.setAttribute("desc", "Edit Action / Notification List Failed");
					        	Tracer.traceLog("updateActionScheduleSettings", "Unable to find action schedule with id passed. Edit of action schedule failed.", Logger.INFO);
					        	}
							}
						else
							{
		        			req.setAttribute("code", "300");
						    req.setAttribute("desc", "Edit Action / Notification List Failed");
						    Tracer.traceLog("updateActionScheduleSettings", "Action schedule ID passed id was invalid. Edit of action schedule failed.", Logger.INFO);
							}
						}
		            else if (action.compareToIgnoreCase("delete") == 0)
		            	{
			        	try
				        	{
				        	// Delete parses id directly. A bad id throws NumberFormatException and
				        	// is reported as a failed delete.
				        	int asid=Integer.parseInt(req.getParameter("id"));	
				        	Tracer.traceLog("UpdateActionScheduleSettings", "Request to delete ActionSchedule " + asid);
				        	
		                	String confirm = req.getParameter("confirm");
		                	boolean doDelete = false;
		                	if (confirm != null && confirm.equalsIgnoreCase("true"))
			                	{
			                	doDelete = true;
			                	}
		                	ArrayList<String> descriptions = new ArrayList<String>();
		                	boolean conflictsFound = false;
		                	if (doDelete == false)
			                	{
		                		// Lists, by quoted name, every alert whose action schedule id
		                		// matches the one being deleted.
		                		for (Alert a : (Collection<Alert>) (Collection) AlertingThread.getAlerts().values())
			                		{
			                		if (a.getActionScheduleId() == asid)
				                		{
			                			descriptions.add("'" + a.getName() + "'");
				                		conflictsFound = true;
				                		}
			                		}
			                	}			                
			            	
		                	if ((doDelete == true) || (conflictsFound == false)) // if conflicts not found or user cleared it, proceed
		                		{
		                		// A delete saves right here rather than through addRemove, which
		                		// stays false for deletes.
		                		boolean found = AlertingThread.removeActionSchedule(asid);
				        		if (found)
				    				{
				    				Tracer.traceLog("updateActionScheduleSettings", "Action Schedule removed succesfully, saving Action Schedule");
				    				AlertingThread.saveActionSchedules();
				        			AlertingThread.saveAlerts(); // alerts also reference the removed action schedule
				    				}
				        		else
				        			{
				        			Tracer.traceLog("updateActionScheduleSettings", "Could not remove Action Schedule " + asid);
				        			}
		                		}
			                else
			                	{
			                	StringBuilder sb = new StringBuilder();
		            			sb.append("Unable to delete the Action / Notification List. " +
		            					"The selected Action / Notification List is currently used by the following Alerts:\n\n");
		            			for(String string: descriptions)
				            		{
		            				sb.append(string);
		            				sb.append("\n");
		        					}
		            			sb.append("\nIn order to delete the Action / Notification List you must first remove it from the above Alerts, or delete the Alerts.");
		            			String confirmMessage = sb.substring(0, sb.length() - 1); // last character is a newline - remove it.
		        				req.setAttribute("code", "400");
		    		            req.setAttribute("desc", confirmMessage);
			                	}				    				
				        	}
			        	catch (NumberFormatException e)
			        		{							
			        		Tracer.traceLog("updateActionScheduleSettings", "NumberFormatException in delete Action Schedule");
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Delete Action / Notification List Failed");
			        		}
			        	catch (Exception e)
			        		{
							Tracer.traceLog("updateActionScheduleSettings", "Unknown Exception in delete Action Schedule");
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Delete Action / Notification List Failed");
			        		}
			        	}
					}
				else // invalid authorization
					{
					req.setAttribute("authorized", "false"); 
	    			req.setAttribute("authorized_desc", "Only admin level users can edit settings");
					}
				}
			else
				{
				Tracer.traceLog("UpdateActionScheduleSettings", "No action was passed, not doing anything");
				}
		    	
			// Only add and edit set addRemove.
			if (addRemove == true)
				{
				AlertingThread.saveActionSchedules();
				}
			} // end try
        catch (NullPointerException npe) 
    		{
        	Tracer.traceLog("UpdateActionScheduleSettings", "NullPointerException caught: " + npe.getMessage());  
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			req.setAttribute("code", "300");
        	req.setAttribute("desc", "Request For Action / Notification List Failed");
    		}
        catch (Exception e) 
			{
        	Tracer.traceLog("UpdateActionScheduleSettings", "Unknown Exception caught: " + e.getMessage());  
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			req.setAttribute("code", "300");
        	req.setAttribute("desc", "Request For Action / Notification List Failed");
			}
        // The forward sits outside the main try, so page 24 is shown after success and after
        // caught failures alike.
        try
			{
			req.setAttribute("index", 24);
	    	RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
			r.forward(req,res); 
			}
        catch (ServletException e)
        	{
        	Tracer.traceLog("UpdateActionScheduleSettings", "ServletException caught in UpdateActionScheduleSettings: " + e.getMessage());
        	Logger.writeJava(e.getStackTrace(), e.getMessage());
        	}
        catch (IOException e)
        	{
        	Tracer.traceLog("UpdateActionScheduleSettings", "IOException caught in UpdateActionScheduleSettings: " + e.getMessage());
        	Logger.writeJava(e.getStackTrace(), e.getMessage());
        	}		
		}

	/**
	 * Adds, tests, edits or deletes an Action. The concrete class comes from
	 * MainServer.getPluginClass(type), and the plugin fills itself in through its own save(req); a
	 * type with no plugin becomes a NoAction. Test builds the same action without registering it
	 * and reports its result through code and desc. Delete is refused while any action schedule
	 * item uses the action as its alarm or clear action, unless confirm=true.
	 */
	@SuppressWarnings("unchecked")
	private void updateActionSettings(HttpServletRequest req, HttpServletResponse res, String action) 
		{
		try
			{
			if (action != null)
				{
				if (userAuthorized(req, User.ADMIN))
					{
					if ((action.compareToIgnoreCase("add") == 0) || (action.compareToIgnoreCase("test") == 0))
						{
						if (action.compareToIgnoreCase("test") == 0)
							{
							Tracer.traceLog("updateActionSettings", "Request to test Action");
							}
						else
							{							
							Tracer.traceLog("updateActionSettings", "Request to add Action");
							}
	            		try
							{
	            			// Test also draws the next id but never registers the action, so the
	            			// id is used only by the temporary instance.
	            			int aid = AlertingThread.getLastActionID()+1;
	            			if (action.compareToIgnoreCase("test") != 0)
	            				{
	            				Tracer.traceLog("updateActionSettings", "Adding Action " + aid);
	            				}
	            			Action a = null;
        					
        					// retry_count defaults to 2 when absent or malformed.
        					int retry_count = 0; 
        					String type = req.getParameter("type");
        					try
								{
								retry_count = Integer.parseInt(req.getParameter("retry_count"));
								}
							catch (NumberFormatException nfe) 
								{
								retry_count = 2;
								}
							catch (NullPointerException npe) 
								{
								retry_count = 2;
								}
							catch (Exception e) 
								{
								retry_count = 2;
								}
							String name = req.getParameter("name");
							String description = req.getParameter("description");
							int scheduleId = 0;
		            		try
								{
		            			scheduleId = Integer.parseInt(req.getParameter("schedule_id"));
								}
							catch (NumberFormatException nfe) 
								{
		            			scheduleId = 0;
								}
							catch (NullPointerException npe) 
								{
		            			scheduleId = 0;
								}
							catch (Exception e) 
								{
		            			scheduleId = 0;
								}
        					// A registered plugin class is instantiated by reflection and given
        					// the common fields, and then save(req) lets it read its own
        					// parameters from the request. For a type with no plugin, a NoAction
        					// keeps the common fields, and its schedule id is not set on this
        					// path.
        					if (MainServer.getPluginClass(type) != null)
	        					{
            					a = (Action) MainServer.getPluginClass(type).newInstance();
            					a.setId(aid);
								a.setName(name);
				    			a.setDescription(description);
	    						a.setRetryCount(retry_count);
	    						a.setEnabled(true);
	    						a.setScheduleId(scheduleId);
	    						a.save(req);
	    						}
	        				else // no plugin exists for the requested type, so save as NoAction
		        				{
	        					Tracer.traceLog("updateActionSettings", "Action type is invalid (" + type + "), Saving as NoAction");
	        					a = new NoAction(aid,name,description,retry_count,true);
		        				}
	            			
	            			if (a != null)
			        			{
	            				// Add registers and saves the action and returns its id in
	            				// item_added.
	            				if (action.equalsIgnoreCase("add"))
	            					{
	        						AlertingThread.addAction(a);	        						
			        				Tracer.traceLog("updateActionSettings", "Saving Actions");
				    				AlertingThread.saveActions();
				    				req.setAttribute("item_added", Integer.toString(aid));
	            					}
	            				else if (action.equalsIgnoreCase("test"))
	            					{
	            					// no retries while testing
	            					a.setRetryCount(0);
				            		String delayMsg = null;
									try
										{
				        				// Any exception from getDelayMessage is ignored and leaves
				        				// delayMsg null.
				        				delayMsg = a.getDelayMessage();
										}
									catch (Exception ex) {}
									// Results take the form code-dash-text. A test result with a
									// dash after its first character and a code other than 200 is
									// shown as it is, so "500-Mail server timed out" gives code
									// 500 and desc "Mail server timed out". Otherwise a delay
									// message in the same form is shown, and failing that, code
									// 200 with the delay message or "Test action started.".
									String message3 = a.test();
									String code = "";
									String status = "";
				        			Tracer.traceLog("updateActionSettings", "returning with code: " + message3.substring(0, 3));
				            		if ((message3 != null) && (message3.indexOf("-") > 0) && (message3.substring(0, 3).compareToIgnoreCase("200") != 0))
				            			{
				            			// use the test message
				            			code = message3.substring(0, message3.indexOf("-"));
		            	        		status = message3.substring(message3.indexOf("-")+1);
		        						req.setAttribute("code", code);
		        	                	req.setAttribute("desc", status);
				            			}
				            		else if ((delayMsg != null) && (delayMsg.compareToIgnoreCase("") != 0) && (delayMsg.indexOf("-") > 0))
				            			{
				            			// use the delay message
				            			code = delayMsg.substring(0,delayMsg.indexOf("-"));
				            			status = delayMsg.substring(delayMsg.indexOf("-")+1);
	        							req.setAttribute("code", code);
	        							req.setAttribute("desc", status);
				            			Tracer.traceLog("updateActionSettings", "returning with code: " + code + " msg: " + status);
				            			}
				            		else
				            			{
			            				if ((delayMsg == null) || (delayMsg.compareToIgnoreCase("") == 0))
						            		{
		                					delayMsg = "Test action started.";
						            		}
		                				req.setAttribute("code", "200");
		    		        			req.setAttribute("desc", delayMsg);
		    		        			Tracer.traceLog("updateActionSettings", "returning with code: 200 msg: " + delayMsg);
				            			}
				            		} // end if action was a test
	            				else
	            					{
		                			req.setAttribute("code", "300");
			        				req.setAttribute("desc", "Unable to perform test as there is currently a test in progress.");
	            					Tracer.traceLog("updateActionSettings", "Unable to perform test as there is currently a test in progress.");
	            					}
					        	} // end if a is not null
		        			else
			                	{
			                	Tracer.traceLog("updateActionSettings", "Was unable to add Action");
			                	req.setAttribute("code", "300");
					        	req.setAttribute("desc", "Edit Action Failed");
			                	}
				        	}
			        	catch (NumberFormatException e)
			        		{
			        		Tracer.traceLog("updateActionSettings", "NumberFormatException in add action");
							Logger.writeJava(e.getStackTrace(), e.getMessage());										
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Add Action Failed");
			        		}
			        	catch (Exception e)
			        		{
							Tracer.traceLog("updateActionSettings", "Unknown Exception in add action");
							Logger.writeJava(e.getStackTrace(), e.getMessage());										
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Add Action Failed");
			        		}
						}
		        	else if (action.compareToIgnoreCase("edit") == 0)
			        	{							
		        		Tracer.traceLog("updateActionSettings", "Request to update Action");
		        		try
							{
		        			Action a = null;
		        			
		        			int retryCount = 2;
		        			String type = null;
		        			boolean enabled = true;
							String name = null;
							String description = null;
							int scheduleId = 0;
							
		        			int aid = Integer.parseInt(req.getParameter("id"));
		        		
		        			Tracer.traceLog("updateActionSettings", "Updating Action " + aid);
	        				a = AlertingThread.getAction(aid);
	        				
	        				if (a != null)
		        				{
	        					// A request missing name or description is a toggle: only enabled
	        					// changes. An absent enabled parameter means enabled=true, so such
	        					// a request re-enables the action.
	        					if ((req.getParameter("name") == null) || (req.getParameter("description") == null))
	        						{
	        						// only the enabled state is being changed
	        						enabled = true;
	        						if (req.getParameter("enabled") != null)
					                	{
					        			enabled = (req.getParameter("enabled").compareToIgnoreCase("true") == 0);
					        			}
					        		a.setEnabled(enabled);
							        AlertingThread.updateAction(a);
							        AlertingThread.saveActions();
	        						}
	        					else 
	        						{
	        						// rebuild the action from the passed values
	        						try
										{
	        							// Full edit rebuilds the action. Type, name and
	        							// description fall back to the stored action when not
	        							// passed, retry_count falls back on a parse failure or a
	        							// negative value, and enabled defaults to true.
	        							type = req.getParameter("type");
										}
									catch (Exception e) {}
	        						
	    							try
										{
	    								retryCount = Integer.parseInt(req.getParameter("retry_count"));
										}
									catch (NumberFormatException nfe) 
										{
	    								retryCount = a.getRetryCount();
										}
									catch (NullPointerException npe) 
										{
	    								retryCount = a.getRetryCount();
										}
									catch (Exception e) 
										{
	    								retryCount = a.getRetryCount();
										}        						
	            					
	        						enabled = true;
									if (req.getParameter("enabled") != null)
										{
										enabled = (req.getParameter("enabled").compareToIgnoreCase("true") == 0);
										}
									name = req.getParameter("name");
									description = req.getParameter("description");
									scheduleId = 0;
		
		    						try
										{
		    							scheduleId = Integer.parseInt(req.getParameter("schedule_id"));
										}
									catch (NumberFormatException nfe) 
										{
		    							scheduleId = 0;
										}
									catch (NullPointerException npe) 
										{
		    							scheduleId = 0;
										}
									catch (Exception e) 
										{
		    							scheduleId = 0;
										}
		        					if (type == null)
				    					{
				    					type = a.getType();
				    					}
									if (name == null)
		        						{
		        						name = a.getName();
		        						}
		        					if (description == null)
		        						{
		        						description = a.getDescription();
		        						}
									if (retryCount < 0)
		        						{
		        						retryCount = a.getRetryCount();
		        						}
									
	            					// A fresh instance is built under the same id and given to
	            					// updateAction; the stored action object itself is not
	            					// modified here.
	            					if (MainServer.getPluginClass(type) != null)
		            					{
	            						a = (Action) MainServer.getPluginClass(type).newInstance();
	            						a.setId(aid);
	            						a.setName(name);
										a.setDescription(description);
										a.setRetryCount(retryCount);
										a.setEnabled(enabled);
			    						a.save(req);
		            					}
				                	else // no plugin exists for the requested type, so save as NoAction
			    	                	{
			                			Tracer.traceLog("updateActionSettings", "Action type is invalid (" + type + "), Saving as NoAction");
			                			// With no plugin for the type, the rebuilt action is a
			                			// NoAction that carries the resolved name, description,
			                			// retry count and enabled state.
			                			a = new NoAction(aid,name,description,retryCount,enabled);
			    	                	}
		                			
		                			if (a != null)
						        		{
			                			// schedule_id is applied to both plugin and NoAction
			                			// results here, unlike in add.
			                			a.setScheduleId(scheduleId);
					    				AlertingThread.updateAction(a);
						    			Tracer.traceLog("updateActionSettings", "Saving Updated Actions");
						    			AlertingThread.saveActions();
						    			}
						        	else
					                	{
					                	Tracer.traceLog("updateActionSettings", "Was unable to update Action with id of " + aid);
					                	req.setAttribute("code", "300");
							        	req.setAttribute("desc", "Edit Action Failed");
					                	}
	        						}
					        	}
		        			else
			                	{
			                	Tracer.traceLog("updateActionSettings", "Action with id of " + aid + " was not found.");
			                	req.setAttribute("code", "300");
					        	req.setAttribute("desc", "Edit Action Failed");
			                	}
	    					}
			        	catch (NumberFormatException e)
			        		{
							Tracer.traceLog("updateActionSettings", "NumberFormatException in edit action");
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Edit Action Failed");
			        		}
			        	catch (Exception e)
			        		{
							Tracer.traceLog("updateActionSettings", "Unknown Exception in edit action");
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Edit Action Failed");
			        		}
		        		}
		        	else if (action.compareToIgnoreCase("delete") == 0)
		        		{
			        	try
				        	{
			        		Tracer.traceLog("updateActionSettings", "Request to delete Action");
				        	int aid=Integer.parseInt(req.getParameter("id"));
				        	Tracer.traceLog("updateActionSettings", "Deleting action " + aid);
				        	
		                	String confirm = req.getParameter("confirm");
		                	boolean doDelete = false;
		                	if (confirm != null && confirm.equalsIgnoreCase("true"))
			                	{
			                	doDelete = true;
			                	}
			                	
		                	ArrayList<String> descriptions = new ArrayList<String>();
		                	boolean conflictsFound = false;
		                	if (doDelete == false)
			                	{
			            		// Scans every item of every action schedule. Each match as alarm
			            		// or clear action adds its own line, so a single item can add two
			            		// lines.
			            		Collection<ActionSchedule> scheduleSet = (Collection<ActionSchedule>) (Collection) AlertingThread.getActionSchedules().values();
			            		for (ActionSchedule schedule: scheduleSet)
				            		{			            		
			            			Collection<ActionScheduleItem> items = (Collection<ActionScheduleItem>) (Collection) schedule.getActionScheduleItems().values();
			            			for (ActionScheduleItem item: items)
				            			{
				            			// only the alarm and clear actions are checked
				            			if (item.getActionId() == aid)
					            			{
					            			descriptions.add("Alarm Action in '" + schedule.getName() + "'");
					            			conflictsFound = true;
					            			}
				            			if (item.getClearId() == aid)
					            			{
					            			descriptions.add("Clear Action in '" + schedule.getName() + "'");
					            			conflictsFound = true;
					            			}
				            			}
				            		} // end for each action schedule
			            		}			                
				            	
		        			if ((doDelete == true) || (conflictsFound == false)) // if conflicts not found or user cleared it, proceed
			        			{
					        	boolean found = AlertingThread.removeAction(aid);
				        		if (found)
				    				{
				    				Tracer.traceLog("updateActionSettings", "Action removed succesfully, saving Actions");
				    				AlertingThread.saveActions();
				        			}
				        		else
				        			{
				        			Tracer.traceLog("updateActionSettings", "Could not remove Action " + aid);
				        			}
			        			}
			                else
				            	{
				            	StringBuilder sb = new StringBuilder();
		            			sb.append("Unable to delete Action. " +
		            					"The selected Action is currently used in the following Action / Notification List:\n\n");
		            			for(String string: descriptions)
				            		{
		            				sb.append(string);
		            				sb.append("\n");
		        					}
		            			sb.append("\nIn order to delete the selected Action you must first remove it from the listed Action / Notification Lists, or delete the Action / Notification Lists.");
		            			String confirmMessage = sb.substring(0, sb.length() - 1); // last character is a newline - remove it.
		        				req.setAttribute("code", "400");
		    		            req.setAttribute("desc", confirmMessage);
				            	}				    				
					        }
				        catch (NumberFormatException e)
				        	{							
				        	Tracer.traceLog("updateActionSettings", "NumberFormatException in delete Action");
				        	Logger.writeJava(e.getStackTrace(), e.getMessage());
				        	req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Delete Action Failed");
				        	}
				        catch (Exception e)
				        	{
							Tracer.traceLog("updateActionSettings", "Unknown Exception in delete Action");
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Delete Action Failed");
				        	}
		        		}
					} // end if authorized
				else // not authorized
					{
					req.setAttribute("authorized", "false"); 
	    			req.setAttribute("authorized_desc", "Only admin level users can edit settings");
					}
				}
			else
				{
				Tracer.traceLog("updateActionSettings", "No update action passed, doing nothing");
				}
			// The forward sits inside the try, so an exception that escapes the branches above
			// goes to the catches below and no page is forwarded.
			req.setAttribute("index", 22);
        	RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
    		r.forward(req,res); 
			} // end try
		catch (NullPointerException npe) 
			{
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			req.setAttribute("code", "300");
        	req.setAttribute("desc", "Request For Alert Failed");
			}
		catch (Exception e)										
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			req.setAttribute("code", "300");
        	req.setAttribute("desc", "Request For Alert Failed");
			}
		}

	/**
	 * Manages time schedules, which hold start and end ranges for each weekday and are referred to
	 * by id from alerts, actions and scheduled action lists. Add and full edit parse XML from
	 * data, and edit with only enabled toggles the schedule. Delete gathers every user of the
	 * schedule, including items reported by the AXIS discovery plugin, and is refused unless
	 * confirm=true. Schedules are saved once after a successful add or edit; otherwise the id is
	 * echoed back, and page index 23 is forwarded.
	 */
	@SuppressWarnings("unchecked")
	private void updateScheduleSettings(HttpServletRequest req, HttpServletResponse res, String action) 
		{
		try
			{
			String snid = req.getParameter("id");
			boolean addRemove = false;
			int schedule_id = -1;
			try
				{
				if (snid != null)
					{
					schedule_id = Integer.parseInt(snid);
					}
				}
			catch (NumberFormatException nfe) 
				{
				schedule_id = -1;
				}
			catch (Exception e) 
				{
				schedule_id = -1;
				}
			if (action != null)
				{
				if (userAuthorized(req, User.ADMIN))
					{
					if (action.compareToIgnoreCase("add") == 0)
						{
						// data goes through the same URL-decode and HTML-unescape steps as action
						// schedules, and the text is logged both before and after.
						String xmlString = req.getParameter("data");
						Tracer.traceLog("updateScheduleSettings", "received request to add Schedule", Logger.INFO);
						Tracer.traceLog("updateScheduleSettings", "xml before:\n" + xmlString, Logger.INFO);
						xmlString = StringEscapeUtils.unescapeHtml(URLDecoder.decode(xmlString,"UTF-8"));
						Tracer.traceLog("updateScheduleSettings", "xml after:\n" + xmlString, Logger.INFO);			
						SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
						// never resolve external entities in posted data
						builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
						builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Reader in = new StringReader(xmlString);
						try 
							{
							Document doc = builder.build(in);
							Element root = doc.getRootElement();
							in.close();
							// The expected shape is a root holding schedules. Each schedule child
							// carries enabled and persist_alert attributes, name and description
							// children, and one child per weekday from sun to sat, whose child
							// elements each hold start and end attributes.
							Element scheduleTag = root.getChild("schedules");
							Tracer.traceLog("updateScheduleSettings", "grabbing root element", Logger.INFO);
							List schedules = scheduleTag.getChildren("schedule");
							for (Iterator iter = schedules.iterator(); iter.hasNext();) 
								{
								try
									{
									Element schedule = (Element)iter.next();
									Tracer.traceLog("updateScheduleSettings", "Reading schedule " + iter, Logger.INFO);
									Schedule a2 = null;
									int id = AlertingThread.getLastScheduleID()+1;
									Tracer.traceLog("updateScheduleSettings", "creating new schedule with id: " + id, Logger.INFO);															
									String ScheduleName = schedule.getChildText("name");
									Tracer.traceLog("updateScheduleSettings", "schedule name: " + ScheduleName, Logger.INFO);
									String ScheduleDesc = schedule.getChildText("description");								
									// enabled and persist_alert default to true when absent. When
									// present, only true (ignoring case) keeps them true, so "yes"
									// gives false.
									String enabled = schedule.getAttributeValue("enabled");
									boolean enabledTemp = true;
									if (enabled != null)
										{
										enabledTemp = Boolean.parseBoolean(enabled);
						        		if ((enabled != null) && (enabled.compareToIgnoreCase("true") == 0))
						        			{
						        			enabledTemp = true;
						        			}
						        		else
						        			{
						        			enabledTemp = false;
						        			}
										}
									String persist = schedule.getAttributeValue("persist_alert");
									boolean persistTemp = true;
									if (persist != null)
										{
										persistTemp = Boolean.parseBoolean(enabled);
						        		if ((persist != null) && (persist.compareToIgnoreCase("true") == 0))
						        			{
						        			persistTemp = true;
						        			}
						        		else
						        			{
						        			persistTemp = false;
						        			}
										}
					        	    a2 = new Schedule(id,ScheduleName,ScheduleDesc,enabledTemp,persistTemp);
					        	    Tracer.traceLog("updateScheduleSettings", "schedule has id of " + a2.getId(), Logger.INFO);

					        	    Tracer.traceLog("updateScheduleSettings", "Reading in sunday times", Logger.INFO);
			                    	// addTimeSet receives days numbered 1 for sun through 7 for
			                    	// sat. A missing day element makes getChild return null and
			                    	// getChildren throw NullPointerException, which drops this
			                    	// schedule through the catch below; an empty day element
			                    	// simply adds no ranges.
			                    	List weekday = schedule.getChild("sun").getChildren();	
			                    	List range = weekday;
			                    	Iterator range_iter = range.iterator();	
			                    	while (range_iter.hasNext())
				                    	{
			                    		Element ScheduleRange = (Element) range_iter.next();
			                    		// start and end must be integers. Their meaning and order
			                    		// are left to Schedule.addTimeSet.
			                    		int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));						
			        	                int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
			        	                Tracer.traceLog("updateScheduleSettings", "within sunday times, got start and end time...", Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within sunday times, start: " + start_time, Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within sunday times, end: " + end_time, Logger.INFO);
					        	        a2.addTimeSet(1, start_time, end_time);
				                    	}			        	                
					        	    Tracer.traceLog("updateScheduleSettings", "Reading in monday times", Logger.INFO);
			                    	weekday = schedule.getChild("mon").getChildren();	
			                    	range = weekday;
			                    	range_iter = range.iterator();	
			                    	while (range_iter.hasNext())
				                    	{
			                    		Tracer.traceLog("updateScheduleSettings", "grabbing monday times..", Logger.INFO);
				                    	Element ScheduleRange = (Element) range_iter.next();
			                    		int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));						
			        	                int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
			        	                Tracer.traceLog("updateScheduleSettings", "within monday times, got start and end time...", Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within monday times, start: " + start_time, Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within monday times, end: " + end_time, Logger.INFO);
					        	        a2.addTimeSet(2, start_time, end_time);
				                    	}			        	                
			        	            Tracer.traceLog("updateScheduleSettings", "Reading in tuesday times", Logger.INFO);
			                    	weekday = schedule.getChild("tue").getChildren();	
			                    	range = weekday;
			                    	range_iter = range.iterator();	
			                    	while (range_iter.hasNext())
				                    	{
			                    		Element ScheduleRange = (Element) range_iter.next();
			                    		int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));						
			        	                int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
			        	                Tracer.traceLog("updateScheduleSettings", "within tuesday times, got start and end time...", Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within tuesday times, start: " + start_time, Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within tuesday times, end: " + end_time, Logger.INFO);
					        	        a2.addTimeSet(3, start_time, end_time);
				                    	}			        	                
			        	            Tracer.traceLog("updateScheduleSettings", "Reading in wednesday times", Logger.INFO);
			                    	weekday = schedule.getChild("wed").getChildren();	
			                    	range = weekday;
			                    	range_iter = range.iterator();	
			                    	while (range_iter.hasNext())
				                    	{
			                    		Element ScheduleRange = (Element) range_iter.next();
			                    		int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));						
			        	                int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
			        	                Tracer.traceLog("updateScheduleSettings", "within wednesday times, got start and end time...", Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within wednesday times, start: " + start_time, Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within wednesday times, end: " + end_time, Logger.INFO);
					        	        a2.addTimeSet(4, start_time, end_time);
				                    	}			        	                
			        	            Tracer.traceLog("updateScheduleSettings", "Reading in thursday times", Logger.INFO);
			                    	weekday = schedule.getChild("thu").getChildren();	
			                    	range = weekday;
			                    	range_iter = range.iterator();	
			                    	while (range_iter.hasNext())
				                    	{
			                    		Element ScheduleRange = (Element) range_iter.next();
			                    		int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));						
			        	                int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
			        	                Tracer.traceLog("updateScheduleSettings", "within thursday times, got start and end time...", Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within thursday times, start: " + start_time, Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within thursday times, end: " + end_time, Logger.INFO);
					        	        a2.addTimeSet(5, start_time, end_time);
				                    	}			        	                
			        	            Tracer.traceLog("updateScheduleSettings", "Reading in friday times", Logger.INFO);
			                    	weekday = schedule.getChild("fri").getChildren();	
			                    	range = weekday;
			                    	range_iter = range.iterator();	
			                    	while (range_iter.hasNext())
				                    	{
			                    		Element ScheduleRange = (Element) range_iter.next();
			                    		int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));						
			        	                int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
			        	                Tracer.traceLog("updateScheduleSettings", "within friday times, got start and end time...", Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within friday times, start: " + start_time, Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within friday times, end: " + end_time, Logger.INFO);
					        	        a2.addTimeSet(6, start_time, end_time);
				                    	}			        	                
								    Tracer.traceLog("updateScheduleSettings", "Reading in saturday times", Logger.INFO);
			                    	weekday = schedule.getChild("sat").getChildren();	
			                    	range = weekday;
			                    	range_iter = range.iterator();	
			                    	while (range_iter.hasNext())
				                    	{
			                    		Element ScheduleRange = (Element) range_iter.next();
			                    		int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));						
			        	                int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
			        	                Tracer.traceLog("updateScheduleSettings", "within saturday times, got start and end time...", Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within saturday times, start: " + start_time, Logger.INFO);
					        	        Tracer.traceLog("updateScheduleSettings", "within saturday times, end: " + end_time, Logger.INFO);
					        	        a2.addTimeSet(7, start_time, end_time);
				                    	}			        	                
	            					
	                				// item_added ends up holding the id of the last schedule
	                				// added.
	                				AlertingThread.addSchedule(a2);
	                    	        req.setAttribute("item_added", String.valueOf(a2.getId()));
	                		        addRemove = true;
									}
				                catch (NumberFormatException e)
				                	{
				                	Tracer.traceLog("updateScheduleSettings", "number format Exception occured within add schedule.", Logger.INFO);
									Logger.writeJava(e.getStackTrace(), e.getMessage());										
									req.setAttribute("code", "300");
									req.setAttribute("desc", "Add Schedule Failed");
									}
				                catch (Exception e)
				                	{
				                	Tracer.traceLog("updateScheduleSettings", "Exception occured within add schedule.", Logger.INFO);
									Logger.writeJava(e.getStackTrace(), e.getMessage());										
									req.setAttribute("code", "300");
									req.setAttribute("desc", "Add Schedule Failed");
									} 
			                	} // end for each schedule
							} // end try to open, parse and validate doc
				        catch (JDOMException e)
				            {		    			
				        	Tracer.traceLog("updateScheduleSettings", "Exception occured within add schedule.", Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());										
							req.setAttribute("code", "300");
							req.setAttribute("desc", "Add Schedule Failed");
				            }						    				
						}
					else if (action.compareToIgnoreCase("edit") == 0)		
						{
						Schedule a = null;
						String enabledString = req.getParameter("enabled");
						if (schedule_id > -1)
		        			{
			        		a = AlertingThread.getSchedule(schedule_id);
			        		if (a != null)
			        			{
			        			// An enabled parameter alone toggles the schedule, as for action
			        			// schedules, without reading data.
			        			if (enabledString != null) // only the enabled state is being changed
			        				{
			        				boolean temp_b = false;
		        					if (enabledString != null)
			        					{
			        					if (enabledString.compareToIgnoreCase("true") == 0)
			        						{
			        						temp_b = true;
			        						}
			        					}
			        				else
				        				{
				        				Tracer.traceLog("updateScheduleSettings", "enabled not passed", Logger.INFO);
				        				}
			        				a.setEnabled(temp_b);
					    			AlertingThread.updateSchedule(a);
					    			addRemove = true;
			        				}
			        			else
			        				{
			        				String xmlString = req.getParameter("data");		
			        				xmlString = StringEscapeUtils.unescapeHtml(URLDecoder.decode(xmlString,"UTF-8"));
									SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
									// never resolve external entities in posted data
									builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
									builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
									Reader in = new StringReader(xmlString);
									try 
										{
										Document doc = builder.build(in);
										Element root = doc.getRootElement();
										in.close();
										Element scheduleTag = root.getChild("schedules");
										List schedules = scheduleTag.getChildren("schedule");
										Iterator iter = schedules.iterator();
										AlertingThread.getSchedules();
										while (iter.hasNext()) 
											{
											try
												{
												Element schedule = (Element)iter.next();
												Tracer.traceLog("updateScheduleSettings", "Reading schedule " + iter, Logger.INFO);
												
												schedule.getAttributeValue("enabled");
												String ScheduleName = schedule.getChildText("name");
												Tracer.traceLog("updateScheduleSettings", "schedule name: " + ScheduleName, Logger.INFO);
												
												String ScheduleDesc = schedule.getChildText("description");													
												String enabled2 = schedule.getAttributeValue("enabled");
												boolean enabledTemp2 = true;
												if (enabled2 != null)
													{
													enabledTemp2 = Boolean.parseBoolean(enabled2);
									        		if ((enabled2 != null) && (enabled2.compareToIgnoreCase("true") == 0))
									        			{
									        			enabledTemp2 = true;
									        			}
									        		else
									        			{
									        			enabledTemp2 = false;
									        			}
													}
												String persist2 = schedule.getAttributeValue("persist_alert");
												boolean persistTemp2 = true;
												if (persist2 != null)
													{
													persistTemp2 = Boolean.parseBoolean(enabled2);
									        		if ((persist2 != null) && (persist2.compareToIgnoreCase("true") == 0))
									        			{
									        			persistTemp2 = true;
									        			}
									        		else
									        			{
									        			persistTemp2 = false;
									        			}
													}
								        			
							        			// The rebuilt schedule keeps the request id and is
							        			// built from scratch, so only the ranges in the XML
							        			// are set on it. day advances from 1 to 7 in step
							        			// with the sun to sat sections.
							        			Schedule a3 = new Schedule(schedule_id,ScheduleName,ScheduleDesc,enabledTemp2,persistTemp2);

									        	int day = 1;
									        	    
									        	Tracer.traceLog("updateScheduleSettings", "Reading in sunday times", Logger.INFO);
							                    List weekday = schedule.getChild("sun").getChildren();	
							                    List range = weekday;
							                    Iterator range_iter = range.iterator();	
							                    while (range_iter.hasNext())
								                    {
								                    Element ScheduleRange = (Element) range_iter.next();
							                    	int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));	
							        	            int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
							        	            a3.addTimeSet(day, start_time, end_time);
								                    }
							                    day = 2;
									        	Tracer.traceLog("updateScheduleSettings", "Reading in monday times", Logger.INFO);
							                    weekday = schedule.getChild("mon").getChildren();	
							                    range = weekday;
							                    range_iter = range.iterator();	
							                    while (range_iter.hasNext())
								                    {
								                    Element ScheduleRange = (Element) range_iter.next();
							                    	int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));					
								        	        int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
								        	        a3.addTimeSet(day, start_time, end_time);
									                }	
							                    day = 3;
									        	Tracer.traceLog("updateScheduleSettings", "Reading in tuesday times", Logger.INFO);
							                    weekday = schedule.getChild("tue").getChildren();	
							                    range = weekday;
							                    range_iter = range.iterator();	
							                    while (range_iter.hasNext())
								                    {
								                    Element ScheduleRange = (Element) range_iter.next();
							                    	int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));		
								        	        int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
								        	        a3.addTimeSet(day, start_time, end_time);
									                }	
							                    day = 4;
									        	Tracer.traceLog("updateScheduleSettings", "Reading in wednesday times", Logger.INFO);
							                    weekday = schedule.getChild("wed").getChildren();	
							                    range = weekday;
							                    range_iter = range.iterator();	
							                    while (range_iter.hasNext())
								                    {
								                    Element ScheduleRange = (Element) range_iter.next();
							                    	int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));	
								        	        int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
								        	        a3.addTimeSet(day, start_time, end_time);
									                }
							                    day = 5;
									        	Tracer.traceLog("updateScheduleSettings", "Reading in thursday times", Logger.INFO);
							                    weekday = schedule.getChild("thu").getChildren();	
							                    range = weekday;
							                    range_iter = range.iterator();	
							                    while (range_iter.hasNext())
								                    {
								                    Element ScheduleRange = (Element) range_iter.next();
							                    	int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));	
								        	        int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
								        	        a3.addTimeSet(day, start_time, end_time);
									                }
							                    day = 6;
									        	Tracer.traceLog("updateScheduleSettings", "Reading in friday times", Logger.INFO);
							                    weekday = schedule.getChild("fri").getChildren();	
							                    range = weekday;
							                    range_iter = range.iterator();	
							                    while (range_iter.hasNext())
								                    {
								                    Element ScheduleRange = (Element) range_iter.next();
							                    	int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));					
								        	        int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
								        	        a3.addTimeSet(day, start_time, end_time);
									                }
							                    day = 7;
											    Tracer.traceLog("updateScheduleSettings", "Reading in saturday times", Logger.INFO);
							                    weekday = schedule.getChild("sat").getChildren();	
							                    range = weekday;
							                    range_iter = range.iterator();	
							                    while (range_iter.hasNext())
								                    {
								                    Element ScheduleRange = (Element) range_iter.next();
							                    	int start_time = Integer.parseInt(ScheduleRange.getAttributeValue("start"));		
								        	        int end_time = Integer.parseInt(ScheduleRange.getAttributeValue("end"));
								        	        a3.addTimeSet(day, start_time, end_time);
									                }		
						                    	AlertingThread.updateSchedule(a3);
						                    	addRemove = true;
												}
							                catch (NumberFormatException e)
							                	{							                	
							                	Tracer.traceLog("updateScheduleSettings", "number format Exception occured within add schedule.", Logger.INFO);
												Logger.writeJava(e.getStackTrace(), e.getMessage());										
												req.setAttribute("code", "300");
												req.setAttribute("desc", "Add Schedule Failed");
												}
							                catch (Exception e)
							                	{
							                	Tracer.traceLog("updateScheduleSettings", "Exception occured within add schedule.", Logger.INFO);
												Logger.writeJava(e.getStackTrace(), e.getMessage());										
												req.setAttribute("code", "300");
												req.setAttribute("desc", "Add Schedule Failed");
												}
											}	
										}
									catch (JDOMException e)
							            {
										Tracer.traceLog("updateScheduleSettings", "JDOM Exception occured within edit schedule.", Logger.INFO);
										Logger.writeJava(e.getStackTrace(), e.getMessage());										
										req.setAttribute("code", "300");
										req.setAttribute("desc", "Edit Schedule Failed");
							            }
									catch (Exception e)
							            {
										Tracer.traceLog("updateScheduleSettings", "Exception occured within edit schedule.", Logger.INFO);
										Logger.writeJava(e.getStackTrace(), e.getMessage());										
										req.setAttribute("code", "300");
										req.setAttribute("desc", "Edit Schedule Failed");
							            }							    				
									}
			        			}
			        		else // a was null so it could not be found.
			        			{
				        		req.setAttribute("code", "300");
				        		req.setAttribute("desc", "Edit Schedule Failed");
				        		Tracer.traceLog("updateScheduleSettings", "Unable to find schedule with id passed. Edit of schedule failed.", Logger.INFO);
				        		}
        					}
		                else
		                	{
		                	req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Edit Schedule Failed");
				        	Tracer.traceLog("updateScheduleSettings", "Schedule ID passed id was invalid. Edit of schedule failed.", Logger.INFO);
		                	}						
						}
		            else if (action.compareToIgnoreCase("delete") == 0)
		            	{
			        	try
				        	{
				        	// schedule_id is -1 when id was missing or malformed, and the scan and
				        	// the removal then run with -1.
				        	int sid=schedule_id;

				        	String confirm = req.getParameter("confirm");
		                	boolean doDelete = false;
		                	if (confirm != null && confirm.equalsIgnoreCase("true"))
			                	{
			                	doDelete = true;
			                	}
		                	ArrayList<String> descriptions = new ArrayList<String>();
		                	boolean conflictsFound = false;
		                	if (doDelete == false)
			                	{
		                		// Conflicts are gathered from scheduled action lists bound to this
		                		// schedule, then from alerts and actions that use it, and finally
		                		// from the AXIS discovery plugin.
		                		for (ActionSchedule scheduledActionList : (Collection<ActionSchedule>) (Collection) AlertingThread.getActionSchedules().values())
			                		{
			                		if (scheduledActionList.getType() == ActionSchedule.SCHEDULED_ACTION_LIST) // scheduled action list
				                		{
				                		ScheduledActionList tempTyped = (ScheduledActionList)scheduledActionList;
				                		if (tempTyped.getScheduleId() == sid)
					                		{
				                			descriptions.add("Scheduled Task '" + tempTyped.getName() + "'");
				                			conflictsFound = true;
				                			}
				                		}
			                		}
		                		for (Alert alert : (Collection<Alert>) (Collection) AlertingThread.getAlerts().values())
			                		{
			                		if (alert.getScheduleId() == sid)
				                		{
				                		descriptions.add("Alert '" + alert.getName() + "'");
				                		conflictsFound = true;
				                		}
			                		}
		                		Collection<Action> actions = (Collection<Action>) (Collection) AlertingThread.getActions().values();
			                	Iterator<Action> i = actions.iterator();
			                	while (i.hasNext())
			                		{
			                		Action action2 = i.next();
			                		if (action2.getScheduleId() == sid)
				                		{
				                		descriptions.add("Action '" + action2.getName() + "'");
				                		conflictsFound = true;
				                		}
			    		            }
			                	// ask the discovery plugin for items using this schedule
			                	String name = null;
								// The plugin is queried through the request attributes
								// conflict=find and sid. It answers null when nothing uses the
								// schedule; otherwise it returns names separated by ~, which are
								// split into descriptions.
								req.setAttribute("conflict", "find");
								req.setAttribute("sid", sid);
								name = MainDiscovery.getDiscoveryRequest(req,"AXISDiscovery");
								if (name != null)
					        		{							    		
					    			conflictsFound = true;				    			
					    			do
					    				{
					    				String tempName = "";
					    				if (name.indexOf("~") > 0)
						    				{
						    				tempName = name.substring(name.indexOf("~"));
						    				name = name.substring(name.indexOf("~") + 1);
						    				}
					    				else
						    				{
						    				tempName = name;
						    				}
					    				descriptions.add(tempName);
					    				} while (name.indexOf("~") > 0);
					        		}
		                		}
			            	
		                	if ((doDelete == true) || (conflictsFound == false)) // if conflicts not found or user cleared it, proceed
			        			{
			        			// removeSchedule's result decides whether schedules are saved; an
			        			// unknown id is only logged.
			        			boolean found = AlertingThread.removeSchedule(sid);
				        		if (found)
				    				{
				    				Tracer.traceLog("updateScheduleSettings", "Schedule removed succesfully, saving Schedule");
				    				AlertingThread.saveSchedules();
				        			}
				        		else
				        			{
				        			Tracer.traceLog("updateScheduleSettings", "Could not remove Schedule " + snid);
				        			}
		                		}
			                else
			                	{
			                	StringBuilder sb = new StringBuilder();
		            			sb.append("Unable to delete the Optional Schedule. " +
		            					"The selected Optional Schedule is currently used by the following items:\n\n");
		            			for(String string: descriptions)
					        		{
		            				sb.append(string);
		            				sb.append("\n");
		        					}
		            			sb.append("\nIn order to delete the Optional Schedule you must first remove it from the above items, or delete the items.");
		            			String confirmMessage = sb.substring(0, sb.length() - 1); // last character is a newline - remove it.
		        				req.setAttribute("code", "400");
		    		            req.setAttribute("desc", confirmMessage);
			                	}				    				
				        	}
			        	catch (NumberFormatException e)
			        		{							
			        		Tracer.traceLog("updateScheduleSettings", "NumberFormatException in delete Schedule");
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Delete Schedule Failed");
			        		}
			        	catch (Exception e)
			        		{
							Tracer.traceLog("updateScheduleSettings", "Unknown Exception in delete Schedule");
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							req.setAttribute("code", "300");
				        	req.setAttribute("desc", "Delete Schedule Failed");
			        		}
				        }
					} // end if user is authorised
				else // invalid authorization
					{
					req.setAttribute("authorized", "false"); 
		    		req.setAttribute("authorized_desc", "Only admin level users can edit settings");
					}
				}
			
			// Only add and edit set addRemove; a delete saves directly above.
			if (addRemove == true)
				{
				AlertingThread.saveSchedules();
				}
			else
				{				
				if (schedule_id > -1) // if we didn't save the schedule, send its id back to the front end.
					{
					req.setAttribute("id", String.valueOf(schedule_id));
					}
				}
			req.setAttribute("index", 23);
        	RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
    		r.forward(req,res); 
			} // end try
		catch (ServletException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());			
			}
		catch (IOException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());						
			}
		}

	/**
	 * Stores every submitted parameter in DMReader.newProps through checkParameter, then applies
	 * the values with updateSettings and restarts the parts whose settings changed. The code
	 * returned for each parameter is added into level. The restarts of the web server, DB logging
	 * and alert processing run only after the settings page (index 8) has been forwarded.
	 */
	private void updateGeneralSettings(HttpServletRequest req, HttpServletResponse res) 
		{
		boolean returnToMaster = false;
		try
			{
		    Enumeration e = req.getParameterNames(); 
			boolean restartWeb = false;
			boolean restartLogging = false;
			boolean restartAlerts = false;
	    	if (e != null)
	    		{
	    		int level = 0;
		        while (e.hasMoreElements()) 
		        	{
		        	String name = e.nextElement().toString();
		        	String value = req.getParameter(name);
		        	Tracer.traceLog("updateGeneralSettings", "Parameter named: " + name + " with value: " + loggableValue(name, value), Logger.INFO);
		        	
		        	if (name != null && value != null)
		        		{
			        	// Non-admins skip checkParameter, so nothing is stored for them, but each
			        	// parameter still counts 1; any parameter then makes level positive and
			        	// leads to the authorized=false reply below. For admins, codes 2, 3 and 4
			        	// request a web restart, a logging restart, and a logging plus alerting
			        	// restart.
			        	int checked = userAuthorized(req, User.ADMIN) ? checkParameter(name, value) : 1;
			        	if (checked == 2)
			        		{
			        		restartWeb = true;
			        		}
			        	else if (checked == 3)
			        		{
			        		restartLogging = true;
			        		}
			        	else if (checked == 4)
			        		{
			        		restartLogging = true;
			        		restartAlerts = true;
			        		}
			        	level += checked;
		        		}
		        	}
		        // level stays 0 when no parameter had a value or when checkParameter ignored each
		        // one, and then nothing is written or applied.
		        if (level > 0)
	        		{
					if (userAuthorized(req, User.ADMIN))
						{
						// DMReader.setXML runs before the database logger is closed and before
						// updateSettings applies the new values.
						DMReader.setXML();
						if (restartLogging == true)
							{
							// When logging must restart, an H2 database is shut down with the
							// driver's own shutdown statement after logging is paused; any other
							// database is closed through DBLogger. Errors are logged and the
							// update continues.
							if (JDBCDriver.getDBType() == JDBCDriver.H2_DB)
								{
								try
									{
									MainServer.stopLogging(); // pause insertions
									DBLogger.getConnection().createStatement().execute(JDBCDriver.getDatabase().getShutdown());
									}
								catch (SQLException e2)
									{
									Logger.writeJava(e2.getStackTrace(), e2.getMessage());
									}
								catch (Exception e2)
									{
									Logger.writeJava(e2.getStackTrace(), e2.getMessage());
									}
								}
							else
								{
								DBLogger.closeDB();
								}
							}
						updateSettings(req, res);
						}
					else
						{
						req.setAttribute("authorized", "false"); 
		    			req.setAttribute("authorized_desc", "Only admin level users can edit settings");
		    			// Clearing the flags keeps a refused request from restarting anything
		    			// after the forward.
		    			restartWeb = false;
		    			restartLogging = false;
		    			restartAlerts = false;
						}
		    		}
		    	}
	    	
	    	Tracer.traceLog("updateGeneralSettings", "before returning settings", Logger.INFO);
    		req.setAttribute("index", 8);
			RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
			r.forward(req,res);
			// Records that the forward happened, so the fallback forward at the end is skipped.
			returnToMaster = true;
			Tracer.traceLog("updateGeneralSettings", "after returning settings", Logger.INFO);
			// After the forward, restarts run in this order: web server, then DB logging, then
			// alerting.
			if (restartWeb == true)
				{
				Tracer.traceLog("updateGeneralSettings", "Request received to restart web server.", Logger.INFO);
				MainServer.restart();
				}
			if (restartLogging == true)
				{
				Tracer.traceLog("updateGeneralSettings", "Attempting to restart DB logging", Logger.INFO);
	        	MainServer.restartDBLogging();
	        	if (restartAlerts == true)
	        		{
					Tracer.traceLog("updateGeneralSettings", "Stopping Alert Processing");
					if (AlertingThread.isRunning()) 
		        		{
						AlertingThread.stopProcessing();
						// Alerting is asked to stop and then polled once a second until it reports
						// it is no longer running, and only then is it started again. The wait has
						// no upper bound.
						while (AlertingThread.isRunning()) 
							{
							try 
			    				{
			    				Thread.sleep(1000);
								
								Tracer.traceLog("updateGeneralSettings", "Alerting running: " + AlertingThread.isRunning(), Logger.INFO);
			    				} 
			    				
			    			catch (InterruptedException ie) { }
							}
		        		}
					Tracer.traceLog("updateGeneralSettings", "after restarting alert processing.", Logger.INFO);
					MainServer.startAlerting();
	        		}
				}	    	
			}
		catch (ServletException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());			
			}
		catch (IOException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());						
			}
		// If anything up to and including the main forward threw, the page is forwarded here
		// without setting index.
		if (returnToMaster == false)
			{
			try
				{
	        	RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
	    		r.forward(req,res);
	    		}
	        catch (ServletException e)
	        	{
	        	Tracer.traceLog("UpdateActionScheduleSettings", "ServletException caught in UpdateActionScheduleSettings: " + e.getMessage());
	        	Logger.writeJava(e.getStackTrace(), e.getMessage());
	        	}
	        catch (IOException e)
	        	{
	        	Tracer.traceLog("UpdateActionScheduleSettings", "IOException caught in UpdateActionScheduleSettings: " + e.getMessage());
	        	Logger.writeJava(e.getStackTrace(), e.getMessage());
	        	}		
			}
		}

	/**
	 * Passes camera settings to the AXIS discovery plugin when the mac belongs to a known device,
	 * then forwards page index 26. An unknown or missing mac is only logged, and the request the
	 * plugin returns is not used.
	 */
	private void updateAxisSettings(HttpServletRequest req, HttpServletResponse res) 
		{
		try
			{
			String mac = req.getParameter("mac");
			if (mac != null)
				{
				Device j = MainDiscovery.getDevice(mac);
				if (j != null)
					{
					req.setAttribute("update_settings", "true");
					MainDiscovery.performDiscoveryRequest(req, res, "AXISDiscovery");
					}
				else
					{
					Tracer.traceLog("updateAxisSettings", "unable to find device with mac: " + mac, Logger.INFO);
					}
				}
			else
				{
				Tracer.traceLog("updateAxisSettings", "mac parameter was not passed", Logger.INFO);
				}
			req.setAttribute("index", 26);
			RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
			r.forward(req,res);
			}
		catch (ServletException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());			
			}
		catch (IOException e)
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());						
			}
		catch (NullPointerException npe) 
			{
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			req.setAttribute("code", "300");
        	req.setAttribute("desc", "Request For Axis Cameras Failed");
			}
		catch (Exception e)										
			{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			req.setAttribute("code", "300");
        	req.setAttribute("desc", "Request For Axis Cameras Failed");
			}
		}

	/**
	 * Adds an IP to the discovery blacklist or removes it, then saves the list and restarts
	 * discovery. Add also removes every device currently found at that IP from discovery, from
	 * GetData and from the database logger. A missing ip or action is only logged, and the page is
	 * forwarded without an index in every case.
	 */
	private void updateBlackList(HttpServletRequest req, HttpServletResponse res, String action) 
		{
		String ip = req.getParameter("ip");
		if ((ip == null || action == null))
			{
			Tracer.traceLog("updateBlackList", "missing a required field: ip" + ip + " action " + action, Logger.INFO);
			}
		else
			{
			if (userAuthorized(req, User.ADMIN))
				{
		        if (action.compareToIgnoreCase("add") == 0)
		        	{
		        	// An IP that is already listed leaves everything untouched, including
		        	// discovery.
		        	if (MainDiscovery.isBlackListed(ip) == false)
			        	{
			        	Tracer.traceLog("updateBlackList", "Attempting to add IP address, " + ip + ", to the black list", Logger.INFO);
			        	MainDiscovery.addBlackListedIP(ip);
			        	// remove every device found at the blacklisted ip
			        	Device j = null;
			        	do
			        		{
			        		// findByIP is called again after each removal, so every device at the
			        		// IP is removed, and the loop ends when none is left.
			        		j = MainDiscovery.findByIP(ip);
			        		if (j != null)
			        			{
			        			Tracer.traceLog("updateBlackList", "Found device to remove: " + j.getName() + " at " + j.getStringIp(), Logger.INFO);
			        			// Each device is removed from discovery, GetData and DBLogger by
			        			// its MAC address.
			        			MainDiscovery.removeDevice(j.getMacAddress());
								GetData.removeDevice(j.getMacAddress());
								DBLogger.removeDevice(j.getMacAddress());
			        			}
			        		} while (j != null);
			        	MainDiscovery.saveBlackList();
			        	MainServer.restartDiscovery();	
			        	}	
		        	else
		        		{
		        		Tracer.traceLog("updateBlackList", "IP address, " + ip + ", was already on list", Logger.INFO);
		        		}
		        	}
		        else if (action.compareToIgnoreCase("delete") == 0)
		        	{
		        	Tracer.traceLog("updateBlackList", "Attempting to remove IP address, " + ip + ", from the black list", Logger.INFO);

		        	// Removal also calls MainDiscovery.refresh between saving the list and
		        	// restarting discovery.
		        	MainDiscovery.removeFromBlackList(ip);
		        	MainDiscovery.saveBlackList();
		        	MainDiscovery.refresh();			
		        	MainServer.restartDiscovery();
		        	}
	        	} // end user is authenticated for the blacklist.
	        else
	        	{
	        	req.setAttribute("authorized", "false"); 
	        	req.setAttribute("authorized_desc", "Only admin level users can edit settings");
	        	}
			}			
		try
			{
			RequestDispatcher r = req.getRequestDispatcher("/jsp/master.jsp");
			r.forward(req,res);
			}
        catch (ServletException e)
        	{
        	Tracer.traceLog("updateBlackList", "ServletException caught in UpdateActionScheduleSettings: " + e.getMessage());
        	Logger.writeJava(e.getStackTrace(), e.getMessage());
        	}
        catch (IOException e)
        	{
        	Tracer.traceLog("updateBlackList", "IOException caught in UpdateActionScheduleSettings: " + e.getMessage());
        	Logger.writeJava(e.getStackTrace(), e.getMessage());
        	}		
		}
	
	/**
	 * Classifies and stores one general-settings parameter. It returns 0 when the parameter is
	 * ignored and 1 when it is stored or accepted. It returns 2 when http_port differs from the
	 * running port, 3 when log_data or log_alert_data switches from false to true, and 4 for a
	 * database setting. Database and email parameters are written under their own keys by the
	 * helper checks, modem parameters are accepted without being stored, and everything else is
	 * stored as settings.<name>.
	 */
	private int checkParameter(String p, String v)
		{
		// The names __lzbc__, a single space and the empty name are skipped without storing, and
		// return 0.
		if ((p.compareToIgnoreCase("__lzbc__") == 0) || (p.compareToIgnoreCase(" ") == 0) || (p.compareToIgnoreCase("") == 0))
			{
			return 0;
			}
		try
			{
			if ((p == null)||(p.compareToIgnoreCase("null") == 0))
				{
				Tracer.traceLog("checkParameter", "param sent was null.", Logger.INFO);
				return 1;
				}
			// logging settings are checked here so enabling logging restarts it
			boolean lp = false; // logging parameter
			// The logging check reads the stored value before the new one is written below. A
			// stored false with an incoming true gives 3; a stored true, a missing property or an
			// incoming false does not.
			if ((p.compareToIgnoreCase("log_data") == 0) || (p.compareToIgnoreCase("log_alert_data") == 0))
				{
				String property = DMReader.newProps.getProperty("settings."+p);
				if (property != null && property.compareTo("") != 0 && property.compareToIgnoreCase("false") == 0 && v.compareToIgnoreCase("true") == 0) // if we're enabling logging and it wasn't on
					{
					lp = true;
					}
				} // end if param was a logging one
			// Database parameters return 4 before the generic store, so they are never written
			// under settings.<name>.
			if (isDatabaseParam(p,v))
				{
				return 4;
				}
			if (isEmailParam(p,v) == true)
				{
				Tracer.traceLog("checkParameter", "Passing: " + p + " with value: " + loggableValue(p, v) + " to get read in...", Logger.INFO);
				return 1;
				}
			if (isModemParam(p,v) == true)
				{
				Tracer.traceLog("checkParameter", "Passing: " + p + " with value: " + loggableValue(p, v) + " to get read in...", Logger.INFO);
				return 1;
				}
			DMReader.newProps.setProperty("settings."+p, v);
			if (lp == true)
				{
				return 3;
				}
			// Any parameter other than http_port returns 1 by short-circuit, so only http_port is
			// parsed. With the server on port 8080, the value 8080 gives 1 and 8081 gives 2. A
			// non-numeric port throws NumberFormatException, which is not caught here.
			if ((p.compareToIgnoreCase("http_port") != 0) || (getHTTPPort() == Integer.parseInt(v)))
				{
				return 1;
				}
			// the web server needs a restart to use the new port
			Tracer.traceLog("checkParameter", "Http port was NOT the same! We will need to restart the server to use port " + v, Logger.INFO);
			return 2;
			}
		catch (NullPointerException e)
			{
			Tracer.traceLog("checkParameter", "caught null pointer exception.", Logger.INFO);
			Tracer.traceLog("checkParameter", "param = " + p + " value = " + loggableValue(p, v), Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());				
			return 1;
			}
		}
	
	/**
	 * Masks any value whose parameter name contains pass in any case, such as smtp1_pass, db_pass
	 * or password, as four stars; all other values are returned unchanged.
	 */
	private static String loggableValue(String p, String v)
		{
		// keep passwords out of the trace log
		if (p != null && p.toLowerCase().contains("pass"))
			{
			return "****";
			}
		return v;
		}
	
	/**
	 * Each getter below reads a live value from the component that owns it; getDBPath is the one
	 * that reads staged properties instead.
	 */
	public static int getMissedScanLimit()
		{
		return Device.getMissingBuffer();
		}

	public static int getScanInterval()
		{
		// Returns the scan interval of the PELMETRADiscovery plugin; getPingInterval reads
		// PINGDiscovery in the same way.
		return MainDiscovery.getInterval("PELMETRADiscovery");
		}
	
	public static int getPingInterval()
		{
		return MainDiscovery.getInterval("PINGDiscovery");
		}

	public static int getLogInterval()
		{
		return DBLogger.getInterval();
		}
	
	public static int getHTTPPort()
		{
		return WebServer.getPort();
		}
	
	public static int getTcpServerPort()
		{
		return MainServer.getTcpServerPort();
		}
	
	public static boolean getLogging()
		{
		return DBLogger.getEnabled();
		}
	
	public static boolean getAlertLogging()
		{
		return DBLogger.getAlertsEnabled();
		}
	
	public static boolean getEnableRemote()
		{
		return WebServer.getRemoteEnabled();
		}
	
	public static boolean isUDPDisabled()
		{
		return MainDiscovery.isUDPDisabled();
		}
	
	public static boolean isAutoDiscoverDisabled()
		{
		return MainDiscovery.isAutoDiscoverDisabled();
		}

	public static boolean isDiscoveryPluginEnabled(String argKey){
		return MainDiscovery.isDiscoveryPluginEnabled(argKey);
	}
	public static String getScale()
		{
		return GetData.getScale();
		}
	
	public static int getDBPort()
		{
		return JDBCDriver.getDBPort();
		}
	
	public static String getDBName()
		{
		return JDBCDriver.getDBName();
		}
	
	public static String getDBHostIP()
		{
		return JDBCDriver.getDBHostIP();
		}
	
	public static String getDBUN()
		{
		return JDBCDriver.getUsername();
		}

	public static String getDBPW()
		{
		return JDBCDriver.getPassword();
		}
	
	public static String getDBType()
		{
		return JDBCDriver.getDBTypeString();
		}

	public static boolean getDBExport()
		{
		return DBExportStatus.isRunning();
		}
	
	/**
	 * Reads the staged property settings.database.path, which isDatabaseParam writes from the
	 * database_path form field.
	 */
	public static String getDBPath()
		{
		return DMReader.newProps.getProperty("settings.database.path");
		}
	
	/**
	 * Applies the staged properties in DMReader.newProps to the running components and fills in
	 * defaults where a property is missing. Several of these defaults are written back into
	 * newProps so that later reads see them. It finishes by refreshing email settings and handing
	 * the request to MainDiscovery for the discovery settings.
	 */
	public static void updateSettings(HttpServletRequest req, HttpServletResponse res)
		{
		DBLogger.setLogging(DBLogger.checkEnabled());
		DBLogger.setAlertsEnabled(DBLogger.checkAlertsEnabled());
				
		// device_missed_scans accepts only positive integers; 0, negative, non-numeric or missing
		// values give 3. The setting is applied again further down, where a bad value also
		// rewrites the property to 3.
		if (DMReader.newProps.getProperty("settings.device_missed_scans") != null)
			{
			String tempString = DMReader.newProps.getProperty("settings.device_missed_scans");
			if (tempString != null)
				{
				try
					{
					int missed_scans = Integer.parseInt(tempString);
					if (missed_scans > 0)
						{
						Device.setMissingBuffer(missed_scans);
						}					
					else // else it was an invalid number and we should use default inc.
						{
						Device.setMissingBuffer(3);
						}
					}
				catch (Exception e)	// missed scans wasn't a valid number
					{
					Device.setMissingBuffer(3);
					}
				}
			else
				{
				Device.setMissingBuffer(3);
				}
			}
		else
			{	
			Device.setMissingBuffer(3);
			}
		
		// log_interval is applied only when it is positive; otherwise the logger keeps its current
		// interval.
		if (DMReader.newProps.getProperty("settings.log_interval") != null)
			{
			int li = 0;
			try
				{
				li = Integer.parseInt(DMReader.newProps.getProperty("settings.log_interval"));
				}
			catch (NumberFormatException nfe)
				{
				}
			catch (Exception e)
				{
				}
			if(li > 0)
				{
				DBLogger.setInterval(li);
				}
			}
		
		// enable_remote is passed on as text. When it is missing, true is used but not written
		// back to newProps.
		if (DMReader.newProps.getProperty("settings.enable_remote") != null)
			{
			WebServer.setRemoteEnabled(DMReader.newProps.getProperty("settings.enable_remote"));
			}
		else // if null, default to true
			{
			WebServer.setRemoteEnabled("true");
			Tracer.traceLog("updateSettings", "Enabling remote was not found, setting to default setting.", Logger.INFO);
			}
		
		if (DMReader.newProps.getProperty("settings.tscale") != null)
			{
			GetData.setScale(DMReader.newProps.getProperty("settings.tscale"));
			}
		else // if null, default to an empty scale
			{
			GetData.setScale("");
			Tracer.traceLog("updateSettings", "tscale was null, setting to default setting.", Logger.INFO);
			}
		
		// A negative or malformed http_port gives 8080, for example "abc" leaves i at -1, while 0
		// is accepted as a port.
		if (DMReader.newProps.getProperty("settings.http_port") != null)
			{			
			String tempString = DMReader.newProps.getProperty("settings.http_port");
			int i = -1;
			if (tempString != null)
				{
				try
					{
					i = Integer.parseInt(tempString);
					}
				catch (NumberFormatException nfe)
					{
					}
				catch (Exception e)
					{
					}
				}
			int port;
			if (i > -1)
				{
				port = i;
				}
			else
				{
				port = 8080;
				}
			WebServer.setPort(port);
			}
		else
			{
			WebServer.setPort(8080); // if not set, set to default port.
			Tracer.traceLog("updateSettings", "http port was null, setting to default setting.", Logger.INFO);
			}

		// Whenever tcp_port is set, the TCP server is stopped and started again, even if the value
		// did not change.
		if (DMReader.newProps.getProperty("settings.tcp_port") != null)
			{			
			String tempString = DMReader.newProps.getProperty("settings.tcp_port");
			int i = -1;
			if (tempString != null)
				{
				try
					{
					i = Integer.parseInt(tempString);
					Tracer.traceLog("updateSettings", "tcp server port saved: " + i, Logger.INFO);
					}
				catch (NumberFormatException nfe)
					{
					}
				catch (Exception e)
					{
					}
				}
			int port;
			if (i > -1)
				{
				port = i;
				}
			else
				{
				port = 8085;
				}
			MainServer.stopTcpServer(); // first stop the server
			MainServer.startTcpServer();
			}
		else
			{
			Tracer.traceLog("updateSettings", "tcp port was null", Logger.INFO);
			}
		
		// disable_udp, disable_disc and disable_bonjour count as true only for the text true,
		// ignoring case, and a missing property leaves the current setting alone. The bonjour flag
		// is sent to the AXIS discovery plugin as its bonjour_enable setting.
		if (DMReader.newProps.getProperty("settings.disable_udp") != null)
			{
			boolean temp = false;
			if ((DMReader.newProps.getProperty("settings.disable_udp")).compareToIgnoreCase("true") == 0)
				{
				temp = true;
				}
			Tracer.traceLog("updateSettings", "Setting disable_udp to " + temp, Logger.INFO);
			MainDiscovery.setUDPdiscovery(temp);
			}
		
		if (DMReader.newProps.getProperty("settings.disable_disc") != null)
			{
			boolean temp = false;
			if ((DMReader.newProps.getProperty("settings.disable_disc")).compareToIgnoreCase("true") == 0)
				{
				temp = true;
				}
			Tracer.traceLog("updateSettings", "Setting disable_disc to " + temp, Logger.INFO);
			MainDiscovery.setAutoDiscovery(temp);
			}
		
		if (DMReader.newProps.getProperty("settings.disable_bonjour") != null)
			{
			boolean temp = false;
			if ((DMReader.newProps.getProperty("settings.disable_bonjour")).compareToIgnoreCase("true") == 0)
				{
				temp = true;
				}
			Tracer.traceLog("updateSettings", "Setting disable_bonjour to " + temp, Logger.INFO);
			MainDiscovery.performSettingsRequest("bonjour_enable",Boolean.toString(temp),"AXISDiscovery");
			}
		
		//////////////DATABASE
		if (DMReader.newProps.getProperty("settings.database.port") != null)
			{			
			// A missing database port becomes 0 and is written back. A port that is present but
			// negative or malformed gives 3306 and is not written back.
			String tempString = DMReader.newProps.getProperty("settings.database.port");
			if (tempString != null)
				{
				int i = -1;
				try
					{
					i = Integer.parseInt(tempString);
					}
				catch (NumberFormatException nfe)
					{
					}
				catch (Exception e)
					{
					}
				int port;
				if (i > -1)
					{
					port = i;
					}
				else
					{
					port = 3306;
					}
				JDBCDriver.setDBPort(port);
				}
			}
		else
			{
			JDBCDriver.setDBPort(0);
			DMReader.newProps.setProperty("settings.database.port", "0"); 
			Tracer.traceLog("updateSettings", "port was null, setting to default setting.", Logger.INFO);
			}
		
		// A missing name, host, user or password gets a fixed default that is also written back to
		// newProps.
		if (DMReader.newProps.getProperty("settings.database.name") != null)
			{
			JDBCDriver.setDBName(DMReader.newProps.getProperty("settings.database.name"));
			}
		else // if null, default to DeviceDB
			{
			JDBCDriver.setDBName("DeviceDB");
			DMReader.newProps.setProperty("settings.database.name", "DeviceDB"); 
			Tracer.traceLog("updateSettings", "database name was null, setting to default setting.", Logger.INFO);
			}
		
		if (DMReader.newProps.getProperty("settings.database.host") != null)
			{
			JDBCDriver.setDBHostIP(DMReader.newProps.getProperty("settings.database.host"));
			}
		else // if null, default to localhost
			{
			JDBCDriver.setDBHostIP("localhost");
			DMReader.newProps.setProperty("settings.database.host", "localhost"); 
			Tracer.traceLog("updateSettings", "database host ip was null, setting to default setting.", Logger.INFO);
			}
		
		if (DMReader.newProps.getProperty("settings.database.user") != null)
			{
			JDBCDriver.setUsername(DMReader.newProps.getProperty("settings.database.user"));
			}
		else // if null, default to sa
			{
			JDBCDriver.setUsername("sa");
			DMReader.newProps.setProperty("settings.database.user", "sa");
			Tracer.traceLog("updateSettings", "database username was null, setting to default setting.", Logger.INFO);
			}
		
		if (DMReader.newProps.getProperty("settings.database.pass") != null)
			{
			JDBCDriver.setPassword(DMReader.newProps.getProperty("settings.database.pass"));
			}
		else // if null, default to ""
			{
			JDBCDriver.setPassword("");
			DMReader.newProps.setProperty("settings.database.pass", "");
			Tracer.traceLog("updateSettings", "database password was null, setting to default setting.", Logger.INFO);
			}
		///////////////
		if (DMReader.newProps.getProperty("settings.database.type") != null)
			{
			String temp = DMReader.newProps.getProperty("settings.database.type");
			JDBCDriver.setDBType(temp);
			// Embedded, ignoring case, overrides the name, host, port, user and password set above
			// with fixed values. These overrides are not written to newProps.
			if (temp.compareToIgnoreCase("embedded") == 0) // embedded database uses fixed connection settings
				{
				JDBCDriver.setDBName("DeviceDB");
				JDBCDriver.setDBHostIP("localhost");
				JDBCDriver.setDBPort(0);
				JDBCDriver.setUsername("sa");
				JDBCDriver.setPassword("");
				}
			}
		else
			{
			// A missing type defaults to Embedded and is written back, but the fixed embedded
			// settings above are not applied in this branch.
			JDBCDriver.setDBType("Embedded");
			DMReader.newProps.setProperty("settings.database.type", "Embedded");
			Tracer.traceLog("updateSettings", "database type was null, setting to default setting (h2).", Logger.INFO);
			}
		//Done with database
		if (DMReader.newProps.getProperty("settings.device_missed_scans") != null)
			{
			// This second pass over device_missed_scans gives the same result for the device
			// buffer, but a bad value now also rewrites the property to 3.
			try
				{
				String tempString = DMReader.newProps.getProperty("settings.device_missed_scans");
				int missed_scans = Integer.parseInt(tempString);
				if (missed_scans > 0)
					{
					Device.setMissingBuffer(missed_scans);
					}					
				else // else it was an invalid number and we should use default inc.
					{
					Tracer.traceLog("updateSettings", "Device missing buffer was invalid, setting to default setting (3)");
					Device.setMissingBuffer(3);
					DMReader.newProps.setProperty("settings.device_missed_scans", "3");
					}
				}
			catch (Exception e)	// missed scans wasn't a valid number
				{
				Tracer.traceLog("updateSettings", "Device missing buffer was null, setting to default setting (3)");
				Device.setMissingBuffer(3);
				DMReader.newProps.setProperty("settings.device_missed_scans", "3");
				}
			}
		// Email and discovery settings are refreshed last, after every property above has been
		// applied.
		EmailQueue.updateEmailSettings();
		MainDiscovery.updateDiscoverySettings(req);
		}
	
	/**
	 * Maps the smtp1_* and smtp2_* form names, ignoring case, to settings.smtp.mailserver1.* and
	 * settings.smtp.mailserver2.*, so smtp2_port goes to settings.smtp.mailserver2.port. A true
	 * result makes checkParameter return 1 without also storing the value under settings.<name>.
	 */
	public boolean isEmailParam(String p, String v)
		{
		boolean result = false;
		if (p.compareToIgnoreCase("smtp1_username") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver1.username", v);
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp1_pass") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver1.pass", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp1_server") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver1.server", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp1_port") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver1.port", v);  
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp1_sender") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver1.sender", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp1_test_recipient") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver1.test_recipient", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp1_use_ssl") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver1.use_ssl", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp2_username") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver2.username", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp2_pass") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver2.pass", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp2_server") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver2.server", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp2_port") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver2.port", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp2_sender") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver2.sender", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp2_test_recipient") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver2.test_recipient", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("smtp2_use_ssl") == 0)
			{
			DMReader.newProps.setProperty("settings.smtp.mailserver2.use_ssl", v); 
			result = true;
			}
		
		return result;
		}
	
	/**
	 * Maps the db_* form names and database_path to settings.database.* keys and returns true.
	 * checkParameter turns that into 4, which makes updateGeneralSettings restart logging and
	 * alerting.
	 */
	public boolean isDatabaseParam(String p, String v)
		{
		boolean result = false;
		if (p.compareToIgnoreCase("db_name") == 0)
			{
			DMReader.newProps.setProperty("settings.database.name", v);
			result = true;
			}
		else if (p.compareToIgnoreCase("db_host") == 0)
			{
			DMReader.newProps.setProperty("settings.database.host", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("db_user") == 0)
			{
			DMReader.newProps.setProperty("settings.database.user", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("db_pass") == 0)
			{
			Tracer.traceLog("isDatabaseParam", "setting password to: " + loggableValue(p, v), Logger.INFO);	
			DMReader.newProps.setProperty("settings.database.pass", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("db_port") == 0)
			{
			DMReader.newProps.setProperty("settings.database.port", v); 
			result = true;
			}
		else if (p.compareToIgnoreCase("db_type") == 0)
			{
			DMReader.newProps.setProperty("settings.database.type", v);
			// A db_type of embedded, ignoring case, also stages localhost, port 0, user sa and an
			// empty password. Whichever of db_type and db_host the parameter enumeration yields
			// later therefore decides the stored host.
			if (v != null && v.compareToIgnoreCase("embedded") == 0) // if it was embedded, set other default stuff.
				{
				DMReader.newProps.setProperty("settings.database.host", "localhost");
				DMReader.newProps.setProperty("settings.database.port", "0");
				DMReader.newProps.setProperty("settings.database.user", "sa");
				DMReader.newProps.setProperty("settings.database.pass", "");
				}
			result = true;
			}
		else if (p.equalsIgnoreCase("database_path"))
			{
			DMReader.newProps.setProperty("settings.database.path", v);
			result = true;
			}
		
		return result;
		}
	
	/**
	 * Recognises six field names and stores none of them, so checkParameter accepts them with 1
	 * and they are never written, not even as settings.<name>.
	 */
	public boolean isModemParam(String p, String v)
		{
		boolean result = false;
		if (p.compareToIgnoreCase("com_port") == 0)
			{
			result = true;
			}
		else if (p.compareToIgnoreCase("baud_rate") == 0)
			{
			result = true;
			}
		else if (p.compareToIgnoreCase("data_bits") == 0)
			{
			result = true;
			}
		else if (p.compareToIgnoreCase("stop_bits") == 0)
			{
			result = true;
			}
		else if (p.compareToIgnoreCase("parity") == 0)
			{
			result = true;
			}
		else if (p.compareToIgnoreCase("script") == 0)
			{
			result = true;
			}
		
		return result;
		}
	
	/**
	 * Delegates to JDBCDriver.getDeleteProgress.
	 */
	public static boolean getDeleteProgress() 
		{
		return JDBCDriver.getDeleteProgress();
		}
	
	/**
	 * Lower level numbers carry more rights: a user passes when its level is at or below
	 * minimumLevel, so with User.ADMIN only levels up to ADMIN's value pass. An unknown or absent
	 * user fails once any user exists, and while no users are configured every request passes.
	 */
	public static boolean userAuthorized(HttpServletRequest req, int minimumLevel) 
	{
		User userAttempting = getRequestingUser(req);
		if (userAttempting != null)
		{
			if (userAttempting.getLevel() <= minimumLevel)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (UserSettings.getUsers().size() > 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Takes the text after the first space of the Authorization header, Base64-decodes it with the
	 * platform default charset and looks up the part before the first colon. A header of Basic
	 * followed by the Base64 of ops:pw1 therefore looks up ops, and only that username is used. A
	 * decoded value without a colon throws StringIndexOutOfBoundsException. Without the header,
	 * the User stored in the requesting_user attribute is returned, or null if there is none.
	 */
	public static User getRequestingUser(HttpServletRequest req)
	{
		String authString = req.getHeader("Authorization");
		User userAttempting = null;
		if (authString != null)
		{
			String base64String = authString.substring(authString.indexOf(" ") + 1);
			Base64 base64enc = new Base64();
			String fullUsername = new String(base64enc.decode(base64String.getBytes()));
			userAttempting = UserSettings.getUser(fullUsername.substring(0, fullUsername.indexOf(":")));
		}
		else
		{
			userAttempting = (User) req.getAttribute("requesting_user");
		}
		return userAttempting;
	}
	
	}
