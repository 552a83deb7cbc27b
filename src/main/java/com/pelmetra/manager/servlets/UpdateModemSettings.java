/*
 * Handles modem settings requests from admin users at one servlet: it either saves settings for
 * two modem slots, keyed 1 and 2, or runs a test of an alert plugin chosen by the "type"
 * parameter. Requests without the "admAllow" attribute are forwarded to the 400 error page. An
 * update builds a sorted map from the "dot_" and "gsm_" form fields and hands it to MainServer,
 * which then saves it. A test creates the plugin action, asks it about the request, and turns its
 * "code-message" reply into "code" and "desc" attributes. Results are forwarded to master.jsp with
 * index 12 for a contact test and index 8 otherwise.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.modem.ModemSettings;
import com.pelmetra.manager.web.User;

import java.io.IOException;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Received an update modem settings call via http post call.
 * The parameters passed will be analyzed to check to be sure they are valid.
 * Once this has been verified the modem settings will be updated.
 * Then we will save these settings.
 */
public class UpdateModemSettings extends HttpServlet{

	/**
	 * POST requests are handled exactly like GET by delegating to doGet.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		// Only the presence of the "admAllow" request attribute is checked, not its value.
		if(request.getAttribute("admAllow") != null){
			// Set by the update, test and unauthorized paths so the main settings page is
			// forwarded once at the end; the contact test forwards by itself and leaves this
			// false, so no second forward happens.
			boolean returnToMain = false;
			boolean testContact = false;
			String action="";
			try{
				if(Settings.userAuthorized(request, User.ADMIN)){
					// A request attribute named "action" takes precedence over the query parameter
					// of the same name.
					action = request.getAttribute("action") != null ? (String)request.getAttribute("action") : request.getParameter("action");
					// This is decided before the action is checked, and the contact-test branch
					// comes before the "test" branch, so action=test with neither baud_rate nor
					// com_port runs the contact test, not the modem-settings test.
					if(request.getParameter("baud_rate") == null && request.getParameter("com_port") == null && request.getAttribute("action") == null)
						testContact = true;
					// compareToIgnoreCase returning 0 means "Update" or "UPDATE" match as well.
					if(action != null && action.compareToIgnoreCase("update") == 0){
							returnToMain = true;
							try{
								// A TreeMap keeps the slots ordered by Integer key; the
								// synchronized wrapper guards concurrent access to the map once it
								// is handed to MainServer.
								SortedMap newModemSettings = Collections.synchronizedSortedMap(new TreeMap());
								Tracer.traceLog("UpdateModemSettings", "Checking first set of modem settings.", Logger.INFO);
								try{
									String name = request.getParameter("dot_name");
									String comPort = request.getParameter("dot_com_port");
									String service = request.getParameter("dot_service");
									String prefixString = request.getParameter("dot_prefix");
									// The prefix stays -1 when dot_prefix is absent or empty, so
									// "" gives -1 while "9" gives 9.
									int prefix = -1;
									if(prefixString != null && prefixString.compareToIgnoreCase("") != 0)
										prefix = Integer.parseInt(prefixString);
									// Integer.parseInt throws NumberFormatException on null as
									// well as on text, so a missing dot_baud_rate lands in the 301
									// handler below.
									int baudRate = Integer.parseInt(request.getParameter("dot_baud_rate"));
									int parity = Integer.parseInt(request.getParameter("dot_parity"));
									int stopBits = Integer.parseInt(request.getParameter("dot_stop_bits"));
									int dataBits = Integer.parseInt(request.getParameter("dot_data_bits"));
									String initString = request.getParameter("dot_init_string");
									String password = request.getParameter("dot_password");
									String phone = request.getParameter("dot_phone");
									// Slot 1 is the "DialOut" modem: it takes the init string and
									// password, and gets an empty string where slot 2 passes its
									// script.
									ModemSettings newSettings = new ModemSettings(1, name, comPort, prefix, baudRate, parity, stopBits, dataBits, "", service, initString, "DialOut", phone, password);
									newModemSettings.put(new Integer(1), newSettings);
								} catch(NumberFormatException nfe){
									Tracer.traceLog("UpdateModemSettings", "number format Exception occured within updating of modem settings.", Logger.INFO);
									Logger.writeJava(nfe.getStackTrace(), nfe.getMessage());
									// Code 301 marks a bad number and 300 any other failure;
									// either way the current slot 1 from MainServer, or a new
									// default, is put back so the map still holds key 1.
									request.setAttribute("code", "301");
									request.setAttribute("desc", "Update Modem Settings Failed");
									ModemSettings newSettings = MainServer.getModem(1) != null ? MainServer.getModem(1) : new ModemSettings(1);
									newModemSettings.put(new Integer(1), newSettings);
								} catch(Exception e){
									Tracer.traceLog("UpdateModemSettings", "Exception occured within updating of modem settings.", Logger.INFO);
									Logger.writeJava(e.getStackTrace(), e.getMessage());
									request.setAttribute("code", "300");
									request.setAttribute("desc", "Update Modem Settings Failed");
									ModemSettings newSettings = MainServer.getModem(1) != null ? MainServer.getModem(1) : new ModemSettings(1);
									newModemSettings.put(new Integer(1), newSettings);
								}
								// Slot 2 is parsed independently, so a failure in slot 1 does not
								// stop it; if both fail, slot 2's code and desc overwrite those
								// from slot 1.
								Tracer.traceLog("UpdateModemSettings", "Now checking second set of modem settings.", Logger.INFO);
								try{
									String name = request.getParameter("gsm_name");
									String comPort = request.getParameter("gsm_com_port");
									String service = request.getParameter("gsm_service");
									int baudRate = Integer.parseInt(request.getParameter("gsm_baud_rate"));
									int parity = Integer.parseInt(request.getParameter("gsm_parity"));
									int stopBits = Integer.parseInt(request.getParameter("gsm_stop_bits"));
									int dataBits = Integer.parseInt(request.getParameter("gsm_data_bits"));
									String initString = request.getParameter("gsm_script");
									String phone = request.getParameter("gsm_phone");
									// Slot 2 is the "GSM" modem: prefix is fixed at -1, password
									// is empty, and gsm_script fills the position slot 1 leaves
									// empty.
									ModemSettings newSettings = new ModemSettings(2, name, comPort, -1, baudRate, parity, stopBits, dataBits, initString, service, "", "GSM", phone, "");
									newModemSettings.put(new Integer(2), newSettings);
								} catch(NumberFormatException nfe){
									Tracer.traceLog("UpdateModemSettings", "number format Exception occured within updating of modem settings.", Logger.INFO);
									Logger.writeJava(nfe.getStackTrace(), nfe.getMessage());
									request.setAttribute("code", "301");
									request.setAttribute("desc", "Update Modem Settings Failed");
									// Same fallback as for slot 1, keeping key 2 in the map.
									ModemSettings newSettings = MainServer.getModem(2) != null ? MainServer.getModem(2) : new ModemSettings(2);
									newModemSettings.put(new Integer(2), newSettings);
								} catch(Exception e){
									Tracer.traceLog("UpdateModemSettings", "Exception occured within updating of modem settings.", Logger.INFO);
									Logger.writeJava(e.getStackTrace(), e.getMessage());
									request.setAttribute("code", "300");
									request.setAttribute("desc", "Update Modem Settings Failed");
									ModemSettings newSettings = MainServer.getModem(2) != null ? MainServer.getModem(2) : new ModemSettings(2);
									newModemSettings.put(new Integer(2), newSettings);
								}
								// Because each inner catch puts a fallback, the map given here
								// holds both keys 1 and 2 whenever the two blocks above finish.
								MainServer.clearModemSettings();
								MainServer.setModemSettings(newModemSettings);
							} catch(NullPointerException npe){
								// Catches failures outside the two inner blocks, such as those
								// from the clear and set calls; the save below still runs
								// afterwards.
								Tracer.traceLog("UpdateModemSettings", "NullPointerException caught: " + npe.getMessage());
								Logger.writeJava(npe.getStackTrace(), npe.getMessage());
								request.setAttribute("code", "300");
								request.setAttribute("desc", "Request For Modem Settigns Failed");
							} catch(Exception e){
								Tracer.traceLog("UpdateModemSettings", "Unknown Exception caught: " + e.getMessage());
								Logger.writeJava(e.getStackTrace(), e.getMessage());
		
								request.setAttribute("code", "300");
								request.setAttribute("desc", "Request For Modem Settings Failed");
							}
						//no matter what we save our settings!
						MainServer.saveModemSettings();
					} else if(testContact){
						Tracer.traceLog("UpdateModemSettings", "Processing request to test call settings from contact", Logger.INFO);
						Action action1 = null;
						Class cls = null;
						try{
							// The test action gets an id one past AlertingThread's last action id
							// and a retry count of 0.
							int nextId = AlertingThread.getLastActionID()+1;
							int delay = 0;
							String info = "";
							String message = "";
							String messageString = null;
							String type = request.getParameter("type");
							String description = "Test of " + type;
							if(type != null && type.compareToIgnoreCase("") != 0){
								// A null class means no plugin is registered for that type, which
								// gives code 300 "Plugin Not Found".
								cls = (Class) MainServer.getPluginClass(type);
								if(cls != null){
									//ok we have a class for that type construct an object for it
									action1 = (Action)cls.newInstance();
									action1.setId(nextId);
									action1.setName(description);
									action1.setRetryCount(delay);
									action1.setEnabled(true);
									try{
										// Any failure reading the delay message is ignored,
										// leaving messageString null.
										messageString=action1.getDelayMessage();
									} catch(Exception ex){}
									info = action1.getInformation(request);
									Tracer.traceLog("UpdateModemSettings", "test returned: " + info);
									// The plugin's reply wins when it has a hyphen after its first
									// character and does not start with "200": "404-No route"
									// gives code "404" and desc "No route", while "200-OK" falls
									// through to the delay message.
									if(info != null && info.indexOf("-") > 0 && info.substring(0,3).compareToIgnoreCase("200") != 0) {
										//yea there was a good message here
										String code = info.substring(0, info.indexOf("-"));
										String msg = info.substring(info.indexOf("-")+1);
										request.setAttribute("code", code);
										request.setAttribute("desc", msg);
									} else if(messageString != null && messageString.compareToIgnoreCase("") != 0 && messageString.indexOf("-") > 0){
										String code = messageString.substring(0, messageString.indexOf("-"));
										String msg = messageString.substring(messageString.indexOf("-")+1);
										request.setAttribute("code", code);
										request.setAttribute("desc", msg);
										Tracer.traceLog("UpdateModemSettings", "returning with code: " + code + " msg: " + msg);
									} else {
										// With no usable reply and no delay message, the result is
										// code 200 with a generic start text.
										if(messageString == null || messageString.compareToIgnoreCase("") == 0)
											messageString="Test of modem settings started.";
										request.setAttribute("code", "200");
										request.setAttribute("desc", messageString);
										Tracer.traceLog("UpdateModemSettings", "returning with code: 200 msg: " + messageString);
									}
								} else{
									request.setAttribute("code", "300");
									request.setAttribute("desc", "Test Failed. Plugin Not Found");
								}
							} else {
								request.setAttribute("code", "300");
								request.setAttribute("desc", "Test Failed. Modem Type Not Found");
							}
						} catch(Exception e){
		
							// Only the query string is logged, so parameters sent in a POST body
							// do not appear in this trace line.
							Tracer.traceLog("UpdateModemSettings", "Exception with test request: "
											+ request.getQueryString(), Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							request.setAttribute("code", "300");
							request.setAttribute("desc", "Test Failed. Exception Occurred");
						}
						Tracer.traceLog("UpdateModemSettings", "Returning contact settings", Logger.INFO);
						// Index 12 selects the contact view in master.jsp; this branch forwards
						// here, so returnToMain stays false.
						request.setAttribute("index", new Integer(12));
						RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/master.jsp");
						dispatcher.forward(request, response);
					} else if(action != null && action.compareToIgnoreCase("test") == 0){
						returnToMain = true;
						Tracer.traceLog("UpdateModemSettings", "Processing request to test call settings from modem settings using "+request.getParameter("type"), Logger.INFO);
						try{
							Action action1 = null;
							Class cls = null;
							int nextId = AlertingThread.getLastActionID()+1;
							int delay = 0;
							String info = "";
							String message = "";
							String type = request.getParameter("type");
							String description = "Test of " + type;
							if(type != null && type.compareToIgnoreCase("") != 0){
								cls = (Class) MainServer.getPluginClass(type);
								if(cls != null){
									//ok we have a class for that type construct an object for it
									action1 = (Action)cls.newInstance();
									action1.setId(nextId);
									action1.setName(description);
									action1.setRetryCount(delay);
									action1.setEnabled(true);
									// Here getInformation runs before the delay message is read;
									// the contact branch reads the delay message first.
									info = action1.getInformation(request);
									String code = "";
									String msg = "";
									String messageString = null;
									try{
										messageString=action1.getDelayMessage();
									} catch(Exception ex){}
									Tracer.traceLog("UpdateModemSettings", "test returned: " + info);
									// The reply rules match the contact branch: a non-200
									// "code-message" reply, then a hyphenated delay message, then
									// code 200.
									if(info != null && info.indexOf("-") > 0 && info.substring(0,3).compareToIgnoreCase("200") != 0) {
										//yea there was a good message here
										code = info.substring(0, info.indexOf("-"));
										msg = info.substring(info.indexOf("-")+1);
										request.setAttribute("code", code);
										request.setAttribute("desc", msg);
									} else if(messageString != null && messageString.compareToIgnoreCase("") != 0 && messageString.indexOf("-") > 0){
										code = messageString.substring(0, messageString.indexOf("-"));
										msg = messageString.substring(messageString.indexOf("-")+1);
										request.setAttribute("code", code);
										request.setAttribute("desc", msg);
										Tracer.traceLog("UpdateModemSettings", "returning with code: " + code + " msg: " + msg);
									} else {
										if(messageString == null || messageString.compareToIgnoreCase("") == 0)
											messageString="Test of modem settings started.";
										request.setAttribute("code", "200");
										request.setAttribute("desc", messageString);
										Tracer.traceLog("UpdateModemSettings", "returning with code: 200 msg: " + messageString);
									}
								} else{
									request.setAttribute("code", "300");
									request.setAttribute("desc", "Test Failed. Plugin Not Found");
								}
							} else {
								// A missing or empty type parameter never reaches the plugin
								// lookup.
								request.setAttribute("code", "300");
								request.setAttribute("desc", "Test Failed. Modem Type Not Found");
							}
						} catch(Exception e){
		
							Tracer.traceLog("UpdateModemSettings", "Exception with test request: "
											+ request.getQueryString(), Logger.INFO);
						Logger.writeJava(e.getStackTrace(), e.getMessage());
						request.setAttribute("code", "300");
						request.setAttribute("desc", "Test Failed. Exception Occurred");
					}
				}
			} else{
				// Non-admin users get "authorized" set to "false" and are sent back to the main
				// settings page, with no settings changed.
				request.setAttribute("authorized", "false");
				request.setAttribute("authorized_desc", "Only admin level users can edit settings");
				returnToMain = true;
			}
			if(returnToMain){
				Tracer.traceLog("UpdateModemSettings", "Returning main application settings", Logger.INFO);
				// Index 8 selects the main settings view in master.jsp.
				request.setAttribute("index", new Integer(8));
				RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/master.jsp");
				dispatcher.forward(request, response);
			}
		} catch (NullPointerException npe){
			// Exceptions from the authorization check or from forwarding are only logged here;
			// nothing is forwarded from these handlers.
			Tracer.traceLog("UpdateModemSettings", "Null pointer exception with request: "
							+ request.getQueryString(), Logger.INFO);
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
		} catch(Exception e){
			Tracer.traceLog("UpdateModemSettings", "Exception with request: "
							+ request.getQueryString(), Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		} else {
		   // The full request URL is logged before the 400 error page is forwarded.
		   Tracer.traceLog("UpdateModemSettings","URL sent: "+request.getRequestURL()+" was invalid.", Logger.INFO);
		   RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/Errors/400.jsp");
		   dispatcher.forward(request, response);
		}
	}
}
