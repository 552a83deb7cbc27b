package com.pelmetra.manager.plugins.discovery.axis;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.plugins.discovery.devices.axis.Axis;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.Format;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A set of features that are common to all the Axis extensions.
 *
 */
public class AxisFeatures {
	
	/**
	 * Method used to execute an authenticated HTTP GET request against a device.
	 * @param ip an <code>String</code> holding the ip address of the device.
	 * @param path an <code>String</code> holding the host, port and path to request, without the scheme.
	 * @param user an <code>String</code> value containing the username to log in to the device.
	 * @param pass an <code>String</code> value containing the password needed to log in to the device.
	 * @return an executed <code>GetMethod</code>, or null if the request failed.
	 */
	public static GetMethod getRequest(String ip, String path, String user, String pass) {
		Tracer.traceLog("getRequest", "Request http://"+path, Logger.INFO);
		int statusCode;
		GetMethod get = null;
		// Create an instance of HttpClient.
	    HttpClient client = new HttpClient();
	    // Null user or pass becomes a single space, so the credentials are never built from null.
	    if (user == null)
	    	user = " ";
	    	
	    if (pass == null)
	    	pass = " ";
	    // Create a method instance.
	    try {
	    	// The credentials are offered to any host, port and realm that asks for them.
	    	client.getState().setCredentials( new AuthScope( null, AuthScope.ANY_PORT, null ), new UsernamePasswordCredentials( user, pass ) );
		    get = new GetMethod("http://"+path);
	    	get.setDoAuthentication(true);
			get.setFollowRedirects(true);
		    // Provide custom retry handler is necessary
		    client.getParams().setParameter("http.method.retry-handler",
		    		new DefaultHttpMethodRetryHandler(3, true));
		    // Connection timeout of 5000 ms (5 s).
		    client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
		    // Execute the method.
		    statusCode = client.executeMethod(get);
		    Tracer.traceLog("getRequest", "Status code of request: "+statusCode+" status line: "+get.getStatusLine(), Logger.INFO);
    	}catch(HttpException e) {
    		// On any of these exceptions null is returned, which callers read as "could not
    		// connect".
    		Tracer.traceLog("getRequest", "HttpException occured on "+path, Logger.INFO);
    		Logger.writeJava(e.getStackTrace(), e.getMessage());
    		get = null;
    	}catch(IOException e) {
    		Tracer.traceLog("getRequest", "IOException occured on "+path, Logger.INFO);
    		Logger.writeJava(e.getStackTrace(), e.getMessage());
    		get = null;
    	}catch(NullPointerException e) {
    		Tracer.traceLog("getRequest", "NullPointerException occured on "+path, Logger.INFO);
    		Logger.writeJava(e.getStackTrace(), e.getMessage());
    		get = null;
    	}
	    
	    // The caller must call releaseConnection on a non-null result.
	    return get;
	}
	
	/**
	 * Method used to parse through the settings.xml file to figure out if the user supplied credentials for 
	 * an IP.
	 * @param ip	<code>String</code> holding the four period delimited digits that make up the IP address in question.
	 * @return <code>boolean</code> stating whether the IP provided by the caller has user name and password entries in the settings.xml file.
	 */
	public static boolean checkCredentials(String ip) {
		
		boolean found = false;
		String valu;
		String valp;
		String encodedIP;
		
		try {	
			new Base64();
			try {
				if ( (ip.indexOf(".") > -1) && SettingsUtilities.validateIP(ip)) {
					ip = ip.replace(".", "A");
				}
			}catch(NumberFormatException ne) {
				
			}catch(NullPointerException en) {
				
			}catch(Exception s) {
				
			}
			encodedIP = SettingsUtilities.base64EncodeTxt(ip);
			valu = DMReader.newProps.getProperty("settings.axis." + encodedIP + ".us");
			valp = DMReader.newProps.getProperty("settings.axis." + encodedIP + ".pa");
			
			// A missing property is null here, so compareTo throws and the catch below leaves
			// found false. Both values must be present and non-empty.
			if ( (valu.compareTo("") != 0 ) && (valp.compareTo("") != 0) ) {
				found = true;
			}
		}catch(NullPointerException e) {
			
		} 
		return found;
		
	}
	
	/**
	 * Method that is used to populate a device object - designed to keep updated. 
	 * NOTE this is not to be used when a user asks to refresh. 
	 * This method will instruct the AXIS Camera to provide Name, Mac,Version, and Motion Detection pertinents.
	 * @param dev <code>Device</code> instance to be populated with information.
	 * @return <code>Device</code> instance to be returned.
	 */
	public static Device getInformation(Device dev) {
		
		Axis device = new Axis();
		// dev must be an Axis. This cast is outside every try block, so any other Device type
		// throws to the caller.
		Axis adev = (Axis)dev;
		GetMethod get = null;
		// Looked up before any request so the previous name can be restored when the camera cannot
		// be reached.
		Axis prevDev = AxisDevices.getDevice(dev.getMacAddress());
		
		// Start from a copy of the known values; each successful query below overwrites one of
		// them. An exception here leaves the remaining fields at their defaults.
		try {
			//get the basic info because it is already there.
			device.setIp(adev.getIp());
			device.setPort(adev.getPort());
			device.setName(adev.getName());
			device.setMacAddress(adev.getMacAddress());
			device.setVersion(adev.getVersion());
			device.setStatus(adev.getStatus());
			device.setType(adev.getType());
			device.setDiscMeth(adev.getDiscMeth());
			device.setNic(dev.getNic());
			device.setMotionSupport(adev.isMotionSupported());
			device.setMotionConfigured(adev.getMotionConfigured());
			device.setImageLimit(adev.getImageLimit());
		}catch(NullPointerException ne){
				
		} catch (Exception e) {
				
		}	
		
		try {
			//try connecting to axis camera to get capabilities.
			get = SettingsUtilities.getRequest(adev.getStringIp(), adev.getStringIp()+":"+adev.getPort()+"/axis-cgi/admin/param.cgi?action=list&group=Network.Bonjour.FriendlyName");
			if (get != null) {
				if (get.getStatusCode() == 200) {
					String name = "";
					name = SettingsUtilities.convertStream(get.getResponseBodyAsStream());
					if (name != null) {
						// Marked logged in only once the first query has returned a body with
						// status 200.
						device.setLoggedIn(true);
						// The body has the form "key=value"; the text after the first '=' is kept.
						// Without an '=', indexOf gives -1 and the whole body is kept.
						Tracer.traceLog("getInformation", "Bonjour Friendly Name Returned: "+name.substring(name.indexOf("=")+1).trim(),Logger.INFO);
						device.setName(name.substring(name.indexOf("=")+1).trim());
					}
					// Each response is released before get is reassigned; otherwise that
					// connection would never be released.
					get.releaseConnection();
					get = SettingsUtilities.getRequest(adev.getStringIp(), adev.getStringIp()+":"+adev.getPort()+"/axis-cgi/admin/param.cgi?action=list&group=Network.eth0.MACAddress");
					if (get != null) {
						if (get.getStatusCode() == 200) {
							String mac = "";
							mac = SettingsUtilities.convertStream(get.getResponseBodyAsStream());
							if (mac != null){
								Tracer.traceLog("getInformation", "MAC address returned: "+mac.substring(mac.indexOf("=")+1).replace(":", "-").trim().toUpperCase(),Logger.INFO);
								// Normalised to dashes and upper case, e.g. "aa:bb:cc:01:02:03"
								// gives "AA-BB-CC-01-02-03", the form used for the property keys
								// below.
								device.setMacAddress(mac.substring(mac.indexOf("=")+1).replace(":", "-").trim().toUpperCase());
							}
							get.releaseConnection();
							get = SettingsUtilities.getRequest(adev.getStringIp(), adev.getStringIp()+":"+adev.getPort()+"/axis-cgi/admin/param.cgi?action=list&group=Properties.Firmware.Version");
							if (get != null) {
								if (get.getStatusCode() == 200) {
									String version = "";
									version = SettingsUtilities.convertStream(get.getResponseBodyAsStream());
									if (version != null){
										Tracer.traceLog("getInformation", "Version returned: "+version.substring(version.indexOf("=")+1).replace(":", "-").trim(),Logger.INFO);
										device.setVersion(version.substring(version.indexOf("=")+1).trim());
									}
									get.releaseConnection();
									get = SettingsUtilities.getRequest(adev.getStringIp(), adev.getStringIp()+":"+adev.getPort()+"/axis-cgi/operator/param.cgi?action=list&group=Properties.Motion.Motion");
									if (get != null) {
										if (get.getStatusCode() == 200) {
											String motSupport = "";
											motSupport = SettingsUtilities.convertStream(get.getResponseBodyAsStream());
											if (motSupport != null){
												motSupport = motSupport.substring(motSupport.indexOf("=")+1).replace(":", "-").trim();
												Tracer.traceLog("getInformation", "Motion support returned: "+motSupport ,Logger.INFO);
												// Only "yes", ignoring case, means motion is
												// supported; any other value turns support off.
												if (motSupport.compareToIgnoreCase("yes") == 0) {
													device.setMotionSupport(true);
												}else {
													device.setMotionSupport(false);
												}
											}
											get.releaseConnection();
											
											// Per-device motion settings are read only for cameras
											// that support motion; otherwise the copied values
											// stay.
											if (device.isMotionSupported()) {
												String newMac = device.getMacAddress().toUpperCase();
												// Strips dashes for the property key, e.g.
												// "AA-BB-CC-01-02-03" gives the key
												// "axis.axis-AABBCC010203.schedule_id".
												do {
													newMac = newMac.replace("-","");
												}while(newMac.indexOf("-")>0);
												
												String sched = DMReader.axisProps.getProperty("axis.axis-" + newMac + ".schedule_id");
												Tracer.traceLog("getInformation","found sched id of " + sched,Logger.INFO);
												
												// A schedule id that is missing or not a number
												// falls back to 0.
												if (sched != null) {
													try {
														int val = Integer.parseInt(sched);
														device.setScheduleID(val);
													}catch(NumberFormatException nfe) {
														device.setScheduleID(0);
													}catch(Exception e) {
														device.setScheduleID(0);
													}
												}else {
													device.setScheduleID(0);
												}
												
												String limit = DMReader.axisProps.getProperty("axis.axis-" + newMac + ".image_limit");
												Tracer.traceLog("getInformation","found image_limit id of " + limit,Logger.INFO);
												
												// A missing or non-numeric limit falls back to
												// AXISDiscovery.IMAGE_LIMIT.
												if (limit != null) {
													try {
														int val = Integer.parseInt(limit);
														device.setImageLimit(val);
													}catch(NumberFormatException nfe) {
														device.setImageLimit(AXISDiscovery.IMAGE_LIMIT);
													}catch(Exception e) {
														device.setImageLimit(AXISDiscovery.IMAGE_LIMIT);
													}
												}else {
													device.setImageLimit(AXISDiscovery.IMAGE_LIMIT);
												}
												
												String motEvent = DMReader.axisProps.getProperty("axis.axis-" + newMac + ".motion_event");
												Tracer.traceLog("getInformation","found motion_event set to " + motEvent,Logger.INFO);
												
												if (motEvent != null) {
													try {
														// Any text other than "true", ignoring case, gives
														// false.
														boolean val = Boolean.parseBoolean(motEvent);
														device.setMotionConfigured(val);
													}catch(NumberFormatException nfe) {
														device.setMotionConfigured(false);
													}catch(Exception e) {
														device.setMotionConfigured(false);
													}
												}else {
													device.setMotionConfigured(false);
												}
												
											}
										}else {
											Tracer.traceLog("getInformation", "Response status code was: "+get.getStatusCode(), Logger.INFO);
										}
									}else {
										Tracer.traceLog("getInformation", "Unable to connect to camera.", Logger.INFO);
										// No response to a later query marks the device down
										// (status 0) and restores the previous name.
										device.setStatus(0);
										if(prevDev != null) {
											device.setName(prevDev.getName());
										}
									}
								}else {
									Tracer.traceLog("getInformation", "Response status code was: "+get.getStatusCode(), Logger.INFO);
								}
							}else {
								Tracer.traceLog("getInformation", "Unable to connect to camera.", Logger.INFO);
								device.setStatus(0);
								if(prevDev != null) {
									device.setName(prevDev.getName());
								}
							}
						}else {
							Tracer.traceLog("getInformation", "Response status code was: "+get.getStatusCode(), Logger.INFO);
						}
					}else {
						Tracer.traceLog("getInformation", "Unable to connect to camera.", Logger.INFO);
						device.setStatus(0);
						if(prevDev != null) {
							device.setName(prevDev.getName());
						}
					}
					if (get != null){
						get.releaseConnection();
					}
				}else {
					Tracer.traceLog("getInformation", "Response Status Code: "+get.getStatusCode(), Logger.INFO); 
				}
			}else {
				Tracer.traceLog("getInformation", "Unable to connect to camera.", Logger.INFO);
				device.setStatus(0);
				if(prevDev != null) {
					device.setName(prevDev.getName());
				}
			}
		}catch(NullPointerException ne) {
			// Any exception discards the partly filled device; callers treat null as unreachable.
			device = null;
			Tracer.traceLog("getInformation", "NullPointerException occured.", Logger.INFO);
			Logger.writeJava(ne.getStackTrace(), ne.getMessage());
		}catch(Exception e) {
			Tracer.traceLog("getInformation", "Exception occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			device = null;
		}finally {
			// Releases the connection also on the exception paths.
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		return device;
		
	}
	
	/**
	 * Method that is used to add a new camera by IP address - 
	 * the validity of the ip addres will be checked.
	 * @param ip <code>String</code> holding the four period delimited digits that make up the IP address in question.
	 * @param port <code>int</code> value representing the port to be used in communications with device
	 * @return a new <code>Device</code> object that represents the added camera or null if the camera can't be added.
	 */
	public static Device addCamera(String ip, int port) {
		
		// This fixed pair is tried first; if the camera accepts it, it is stored for the device.
		String user = "root";
		String pass = "root";
		// The discovery count gives both the default name and the placeholder MAC.
		int num = AXISDiscovery.getNumDiscovered();
		Device dev = new Axis();
		try {
			dev = new Axis(InetAddress.getByAddress(Format.formatIP(ip)));
		}catch(UnknownHostException ue){
			Tracer.traceLog("addCamera", "exception while formating IP.", Logger.DEBUG);
			Logger.writeJava(ue.getStackTrace(), ue.getMessage());
		}
		try {
			
			dev.setName("AxisCamera-"+num);
			dev.setType(Device.AXIS);
			dev.setDiscMeth(5);
			dev.setStatus(1);
			dev.setPort(port);
			
			// 0 means logged in, 1 means log in needed, 2 means not a usable camera, -1 means an
			// exception.
			int test = checkCamera(dev, user, pass);
			Tracer.traceLog("addCamera", "Check returned with: "+test, Logger.INFO);
			if(test == 0) {
				//store the credentials in the settings.xml
				//then the normal getInformation will be able to get everything fine.
				storeCredentials(dev.getIp(),user,pass);
				Device dev2 = getInformation(dev);
				if(dev2 != null) {
					Tracer.traceLog("addCamera", "Returned device info: mac - "+ dev2.getMacAddress(), Logger.INFO);
					// "NA" means the MAC query did not succeed, so the copy from getInformation is
					// dropped and dev keeps the placeholder MAC.
					if(dev2.getMacAddress().compareTo("NA") != 0) {
						dev = dev2;
					}else{
						Tracer.traceLog("addCamera", "Unable to log in to device at "+dev.getIp(), Logger.INFO);
						//build a placeholder MAC address from the zero-padded discovery count
						DecimalFormat temp = new DecimalFormat("000000");
						String value = temp.format(num);
						// Placeholder MAC from the discovery count, e.g. num 42 gives "000042",
						// then "00-00-42", then "00-40-8C-00-00-42". A count above 999999 formats
						// to seven digits and the last digit is dropped.
						value = value.substring(0,2)+"-"+value.substring(2,4)+"-"+value.substring(4,6);
						dev.setMacAddress("00-40-8C-"+value);
					}
				}else{
					//build a placeholder MAC address from the zero-padded discovery count
					Tracer.traceLog("addCamera", "Was unable to connect to device at "+dev.getIp(), Logger.INFO);
					DecimalFormat temp = new DecimalFormat("000000");
					String value = temp.format(num);
					value = value.substring(0,2)+"-"+value.substring(2,4)+"-"+value.substring(4,6);
					dev.setMacAddress("00-40-8C-"+value);
				}
				
			}else if (test == 1) {
				//a log in attempt needs to occur
				Tracer.traceLog("addCamera", "Unable to log in to device at "+dev.getIp(), Logger.INFO);
				//build a placeholder MAC address from the zero-padded discovery count
				DecimalFormat temp = new DecimalFormat("000000");
				String value = temp.format(num);
				value = value.substring(0,2)+"-"+value.substring(2,4)+"-"+value.substring(4,6);
				dev.setMacAddress("00-40-8C-"+value);
			}else {
				// Code 2, or -1 after an exception, means the camera cannot be added.
				dev = null;
			}
			
		}catch(Exception e) {
			Tracer.traceLog("addCamera", "Exception Occured", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			dev = null;
		}
		return dev;
	}
	
	/**
	 * @param dev The Axis Camera Device object
	 * @param user The user name
	 * @param pass the password
	 * @return 0 for successful log in, 1 for a need to log in - the camera is and uncertied device, 
	 *  2 for either a page scrubbed (error screen is returned instead) or port is invalid.
	 */
	public static int checkCamera(Device dev, String user, String pass) {

		GetMethod get = null;
		// Stays -1 only when an exception escapes. addCamera treats -1 like 2 and returns null.
		int code = -1;
		try {
			Tracer.traceLog("checkCamera", "Test log in attempt", Logger.INFO);
			//try connecting to axis camera to
			get = getRequest(dev.getStringIp(), dev.getStringIp()+":"+dev.getPort()+"/axis-cgi/admin/param.cgi?action=list&group=Network.Bonjour.FriendlyName", user, pass);
			if (get != null) {
				Tracer.traceLog("checkCamera", "Received Response: "+get.getStatusCode(), Logger.INFO);
				if (get.getStatusCode() == 200) {
					String name = "";
					name = SettingsUtilities.convertStream(get.getResponseBodyAsStream());
					if (name != null) {
						Tracer.traceLog("checkCamera", "Received name: "+name, Logger.INFO);
						// A body of 100 characters or more is taken as an error page served in
						// place of the parameter list, so it counts as failure (2), not success.
						if (name.length() < 100) {
							Tracer.traceLog("getInformation", "Bonjour Friendly Name Returned: "+name.substring(name.indexOf("=")+1).trim(),Logger.INFO);
							code = 0;
						}else {
							code = 2;
						}
					}else{
						code = 2;
					}
					
				}else if (get.getStatusCode() == 401) {
//					 check the auth realm to see if it returns AXIS for the start
					 Tracer.traceLog("checkCamera", "Received auth realm: "+get.getHostAuthState().getAuthScheme().getRealm(), Logger.INFO);
					 Tracer.traceLog("checkCamera", "Received auth realm scheme name: "+get.getHostAuthState().getAuthScheme().getSchemeName(), Logger.INFO);
					 // Only a realm of "/" or one starting with "AXIS", ignoring case, counts as a
					 // camera that needs a log in (code 1); any other realm gives 2. A realm
					 // shorter than four characters other than "/" makes substring throw, and a
					 // null realm throws too; both leave code at -1.
					 if( ((get.getHostAuthState().getAuthScheme().getRealm().compareToIgnoreCase("/")) != 0) && (get.getHostAuthState().getAuthScheme().getRealm().substring(0, 4).compareToIgnoreCase("AXIS")) != 0) {
						 Tracer.traceLog("checkCamera", "response believed to be from a unknown device...", Logger.INFO);
						 code = 2;
					 }else {
						 Tracer.traceLog("checkCamera", "response believed to be from a VALID axis camera...", Logger.INFO);
						 code = 1;
					 }
				}else{
					code = 2;
				}
			}else {
				Tracer.traceLog("checkCamera", "Unable to connect to camera.", Logger.INFO);
				code = 2;
			}
		}catch(NullPointerException ne) {
			Tracer.traceLog("checkCamera", "NullPointerException occured.", Logger.INFO);
			Logger.writeJava(ne.getStackTrace(), ne.getMessage());
		}catch(Exception e) {
			Tracer.traceLog("checkCamera", "Exception occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}finally {
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		return code;
		
	}
	
	
	/**
	 * Method used to write credentials to the settings xml file.
	 * @param ip the key, IP address or MAC address.
	 * @param user Value for the field user.
	 * @param pass Value for 'pa', the encoded password.
	 */
	public static void storeCredentials(String ip, String user, String pass) {
		
		Base64 encoder = new Base64();
		try {
			// Same key transform as checkCredentials; the two must stay in step.
			if ( (ip.indexOf(".") > -1) && SettingsUtilities.validateIP(ip)) {
				ip = ip.replace(".", "A");
			}
		}catch(NumberFormatException e) {
			Tracer.traceLog("storeCredentials", "NumberFormatException occurred: "+e.getMessage(), Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}catch(Exception e) {
			Tracer.traceLog("storeCredentials", "Exception occurred: "+e.getMessage(), Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		String encodedIP = SettingsUtilities.base64EncodeTxt(ip);
		// user and pass are Base64-encoded from their default-charset bytes; a null value throws
		// to the caller.
		String encodedUS = SettingsUtilities.byteArrayToString(encoder.encode(user.getBytes()));
		String encodedPA = SettingsUtilities.byteArrayToString(encoder.encode(pass.getBytes()));
			
		DMReader.newProps.setProperty("settings.axis." + encodedIP + ".us",encodedUS);
		DMReader.newProps.setProperty("settings.axis." + encodedIP + ".pa",encodedPA);
		
		// Writes the new properties to the settings file.
		DMReader.setXML();
	}
	
	
	/**
	 * Returns 0 on status 200, 1 on 401 and 2 when no response was received. Other statuses and
	 * exceptions leave -1. No realm check is made here, unlike checkCamera.
	 */
	public static int testCamera(String ip, int port, String user, String pass) {
		
		GetMethod get = null;
		int code = -1;
		try {
			Tracer.traceLog("testCamera", "Test log in attempt", Logger.INFO);
			//try connecting to axis camera to
			get = getRequest(ip, ip+":"+port+"/axis-cgi/admin/param.cgi?action=list&group=Network.Bonjour.FriendlyName", user, pass);
			if (get != null) {
				Tracer.traceLog("testCamera", "Received Response", Logger.INFO);
				if (get.getStatusCode() == 200) {
					try {
						 Tracer.traceLog("testCamera", "was able to log into camera", Logger.INFO);
						 code = 0;
					}catch(Exception e) {
						code = 1;
					}
				}else {
					Tracer.traceLog("testCamera", "Response Status Code: "+get.getStatusCode(), Logger.INFO);
					 //otherwise a failure occurred, but we want to know 
					 //the difference between rejection based on IP or based on 
					 //the Authentication
					if (get.getStatusCode() == 401) {
						code = 1;
					}
				}
			}else {
				Tracer.traceLog("testCamera", "Unable to connect to camera.", Logger.INFO);
				code = 2;
			}
		}catch(NullPointerException ne) {
			Tracer.traceLog("testCamera", "NullPointerException occured.", Logger.INFO);
			Logger.writeJava(ne.getStackTrace(), ne.getMessage());
		}catch(Exception e) {
			Tracer.traceLog("testCamera", "Exception occured.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}finally {
			if(get != null) {
				get.releaseConnection();
				get = null;
			}
		}
		return code;
		
	}
	
	
}
