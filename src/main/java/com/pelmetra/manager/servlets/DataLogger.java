/*
 * Serves administrator requests for logged sensor data and picks an action from request
 * attributes. The actions are: test the logging database, show logged devices, clear log data by
 * device and time range, export one device's readings as a delimited download, prepare a graph
 * page, or copy logged data to another database. Most branches end by forwarding to master.jsp
 * with an index and code/desc attributes; the CSV branch instead writes straight to the response
 * through the two exportOurLog overloads. Clearing halts DBLogger first and restarts logging
 * afterward. The stream-level exportOurLog pages through the reading tables and pivots readings
 * into one line per second with one column per sensor value.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DataLogger retrieves logging data from the
 * database and returns it to the client as
 * a data stream to be processed on the client.
 */
public class DataLogger extends HttpServlet {
	
	/**
	 * Delegates so that POST and GET requests share the same routing.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request,response);
	}
	
	/**
	 * Routing uses request attributes; request parameters only supply the details of each action.
	 * Any exception from a branch is logged by the outer catches, and no page is forwarded after
	 * it.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Requests without the admAllow attribute are sent to the 400 error page instead.
		if (request.getAttribute("admAllow") != null) {
			try {
				/* test for a Show Logged
				 * Devices request
				 */
				String showLoggedDevicesKey = "showLoggedDevices";
				String showLoggedDevices = (String)request.getAttribute(showLoggedDevicesKey);

				String testDBKey = "testDB";
				String testDB = (String)request.getAttribute(testDBKey);

				String dbExportDataKey = "dbExportData";
				String dbExportData = (String)request.getAttribute(dbExportDataKey);

				String dbExportStatusKey = "dbExportDataStatus";
				String dbExportStatus = (String)request.getAttribute(dbExportStatusKey);
				
				// The export attributes take precedence. When either is set, testDB,
				// showLoggedDevices and clear are ignored, and dbExportDataStatus wins over
				// dbExportData when both are present.
				if ((dbExportData == null) && (dbExportStatus == null)) {
					if (testDB != null){
						
						// The message returned by DBLogger is shown on master.jsp at index 20.
						String message = DBLogger.testDatabaseConnection();
						request.setAttribute("message", message);
						request.setAttribute("index", 20);
						
						request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
						
					} else if (showLoggedDevices != null) {
						
						request.setAttribute("index",17);
						request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
						
					} else {
						// test for a clear log request
						String clearKey = "clear";
						String clear = (String)request.getAttribute(clearKey);
						
						// This check wraps clear, CSV export and graph requests alike, so while a
						// delete runs, all of them get code 300 instead.
						if (!JDBCDriver.getDeleteProgress()) {
							if (clear!=null) {
								// clearing the Log
								Tracer.traceLog("DataLogger", "Request received to reset logfile data.", Logger.INFO);
								URLDecoder.decode(clear,"UTF-8");
								String macIn = null;
								String startIn = request.getParameter("start");
								String endIn = request.getParameter("end");
								String operation = request.getParameter("flag");
								String levelIn = request.getParameter("level");
								
								// These defaults also cover absent parameters, because
								// Integer.parseInt(null) throws NumberFormatException as well. A
								// missing flag therefore gives 0 and a missing level gives 1.
								int operationFlag = 0;
								int level = 1;
								
								String startDate = null;
								String endDate = null;
								
								// Logging is halted before rows are deleted. The loop then polls
								// once a second, with no upper bound, until DBLogger reports that
								// it is no longer running.
								if (DBLogger.isRunning() && (!DBLogger.isStopped())) {
									DBLogger.stopLogging(); // stop the logging for deleting data
									while (DBLogger.isRunning()) {
										try{
											Thread.sleep(1000L);
											Tracer.traceLog("DataLogger", "Logging running: " + DBLogger.isRunning(), Logger.INFO);
										} catch(InterruptedException ie){}
									}
								}
								
								macIn = request.getParameter("mac");
								Tracer.traceLog("DataLogger", "mac = " + macIn, Logger.INFO);
								
								// The finally restarts logging through MainServer whether deletion
								// succeeds or throws. An exception still propagates to the outer
								// catch, which skips the code 131 forward.
								try {
								// With no mac, start or end, every device's log is cleared. Any
								// one of them present narrows the delete through deleteData, and
								// the values not supplied are passed as null.
								if ((macIn==null) && (startIn==null) && (endIn==null)) {
									Tracer.traceLog("DataLogger", "Clearing all log data of all devices.", Logger.INFO);
									DBLogger.clearLogfile();
								} else {
									String mac;
									Long tempLong;
									java.text.SimpleDateFormat sdf1;
									
									// The decoded MAC is upper-cased in the same way as in the
									// export and graph branches.
									if (macIn!=null) {
										mac = URLDecoder.decode(macIn, "UTF-8");
										mac = mac.toUpperCase();
									} else {
										mac = null;
									}
									Tracer.traceLog("DataLogger", "start = " + startIn, Logger.INFO);
									Tracer.traceLog("DataLogger", "end = " + endIn, Logger.INFO);
									Tracer.traceLog("DataLogger", "flag = " + operation, Logger.INFO);
									Tracer.traceLog("DataLogger", "level = " + levelIn, Logger.INFO);
									try{
										operationFlag = Integer.parseInt(operation);
									} catch (NumberFormatException nfe){
										operationFlag = 0;
									}
									try{
										level = Integer.parseInt(levelIn);
									} catch (NumberFormatException nfe){
										level = 1;
									}
									// Flag 0 treats start and end as epoch milliseconds, formatted
									// in the server's default time zone as yyyy-MM-dd HH:mm:ss. A
									// non-numeric value throws NumberFormatException out of this
									// block.
									if (operationFlag == 0) {
										if (startIn != null) {
											sdf1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											tempLong = new Long(startIn);
											startDate = sdf1.format(new java.util.Date(tempLong.longValue()));
										}
										if (endIn != null) {
											sdf1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											tempLong = new Long(endIn);
											endDate = sdf1.format( (new java.util.Date(tempLong.longValue())));
										}
									} else {
										// Non-zero flags read start as a count of units back from
										// now and ignore end, so endDate stays null. Example: flag
										// 1 with start 6 sets startDate to six hours before the
										// current second.
										if (startIn != null) {
											int tempInt = Integer.parseInt(startIn);
											Tracer.traceLog("DataLogger", "deleting data with range of "+tempInt + " flag = "+operationFlag, Logger.INFO);
											
											java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											java.util.Date date = new java.util.Date();
											
											// Formatting now and parsing the pieces back builds a
											// calendar at the current time truncated to whole
											// seconds. The substring offsets follow the yyyy-MM-dd
											// HH:mm:ss layout, and the month is reduced by one
											// because GregorianCalendar months start at zero.
											String tempString = sdf.format(date);
											String sYear = tempString.substring(0,4);
											String sMonth = tempString.substring(5,7);
											String sDay = tempString.substring(8,10);
											String sHour = tempString.substring(11,13);
											String sMin = tempString.substring(14,16);
											String sSecond = tempString.substring(17,19);
											
											java.util.GregorianCalendar cal = new java.util.GregorianCalendar(Integer.parseInt(sYear),Integer.parseInt(sMonth)-1,Integer.parseInt(sDay),Integer.parseInt(sHour),Integer.parseInt(sMin),Integer.parseInt(sSecond));
											
											// Flag 1 subtracts hours, 2 days, 3 weeks and 4
											// months; any other non-zero value subtracts days.
											// Example: flag 3 with start 2 moves the calendar back
											// fourteen days.
											switch(operationFlag) {
												case 1: cal.add(Calendar.HOUR_OF_DAY, (tempInt*(-1)));
													break;
												case 2: cal.add(Calendar.DAY_OF_MONTH, (tempInt*(-1)));
													break;
												case 3: cal.add(Calendar.WEEK_OF_MONTH, (tempInt*(-1)));
													break;
												case 4: cal.add(Calendar.MONTH, (tempInt*(-1)));
													break;
												default: cal.add(Calendar.DAY_OF_MONTH, (tempInt*(-1)));
													break;
											}
											
											date = cal.getTime();
											
											startDate = sdf.format(date);
											
										} // end if startIn != null
									} // end else of operationFlag != 0
									DBLogger.deleteData(mac, startDate, endDate, level);
								} // end else of clearing all data
								} finally {
								
								MainServer.startDBLogging(); // restart the DB Logger
								}
								
								// Code 131 is reported on master.jsp index 1 once the delete and
								// the restart have completed.
								String theCode = "131", theDesc = "Data Clear Command Received.";
								request.setAttribute("code",theCode);
								request.setAttribute("desc",theDesc);
								request.setAttribute("index",1);
								request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
								
								Tracer.traceLog("DataLogger", "Finished resetting logfile data.", Logger.INFO);
								
							} else {
								// select the data to return
								
								// get the attributes needed for processing...
								String type = request.getParameter("type");
								String macIn;
								int nt = 0;
								// compareTo on a null type throws NullPointerException, which is
								// caught here and leaves nt at 0. The literal string "null" also
								// yields 0, so both cases count as no type and fall through to the
								// graph branch.
								try{
									nt = type.compareTo("null");
								} catch (NullPointerException npe){ Tracer.traceLog("DataLogger", "Type was null!.", Logger.INFO);}
								if (nt!=0) {
									if (type!=null) {
										type = URLDecoder.decode(type, "UTF-8");
									} // end of if type != null
								} // end of if nt != 0
								
								//Start of processing for reporting the data
								Tracer.traceLog("DataLogger", "Attempting to export logged data.", Logger.INFO);
								// Only a decoded type of csv or xls takes the download path. Both
								// produce the same delimited text with a .csv filename.
								if ((nt!=0) && (type!=null) && ((type.compareTo("csv")==0) || (type.compareTo("xls")==0))) {
									macIn = request.getParameter("mac");
									Tracer.traceLog("DataLogger", "mac = " + macIn, Logger.INFO);
									if (macIn!=null) {
										String mac = URLDecoder.decode(macIn, "UTF-8");
										mac = mac.toUpperCase();
										String startTime = request.getParameter("start");
										String endTime = request.getParameter("end");
										String delim = request.getParameter("delim");
										String d_delim = null;
										// The delimiter parameter is URL-decoded; when it is
										// absent, a comma is used.
										if (delim!=null) {
											d_delim = URLDecoder.decode(delim, "UTF-8");
										} else {
											// set the default delimiter
											d_delim = ",";
										} // end of if delim != null
										MainDiscovery.getDevice(mac);
										// tscale defaults to F here. exportOurLog falls back to
										// GetData.getScale() for any value other than C or F.
										String tempScale = request.getParameter("tscale");
										if (tempScale==null) {
											tempScale = "F";
										}
										//export our log -> this goes to the export method
										exportOurLog(response, mac, tempScale, d_delim, startTime, endTime);
										
									} else {
										// no mac passed
										String theCode = "331", theDesc = "MAC Address Of Device Not Supplied.";
										request.setAttribute("code",theCode);
										request.setAttribute("desc",theDesc);
										request.setAttribute("index",1);
										request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
									}
									
								} else {
									// Any other type, including none, is treated as a graph
									// request, and a graph request needs a MAC.
									macIn = request.getParameter("mac");
									Tracer.traceLog("DataLogger", "mac = " + macIn, Logger.INFO);
									if (macIn!=null) {
										// checkGraphs runs before addGraph registers this
										// request's graph under the id parameter. That same id is
										// forwarded to the page as the time attribute.
										DBLogger.checkGraphs();
										Tracer.traceLog("DataLogger", "Getting graphing data.", Logger.INFO);
										
										String mac = URLDecoder.decode(macIn, "UTF-8");
										mac = mac.toUpperCase();
										Tracer.traceLog("DataLogger", "mac = " + mac, Logger.INFO);
										String startTime = request.getParameter("start");
										String endTime = request.getParameter("end");
										// A MAC that MainDiscovery does not know yields code 332
										// instead of the graph page.
										Device dName = MainDiscovery.getDevice(mac);
										
										String time = request.getParameter("id");
										
										//send all the attributes to the graphing page...
										if (dName!=null) {
											//add this graph to the collection
											DBLogger.addGraph(time, mac, dName.getStringIp(), dName.getName());
											request.setAttribute("mac", mac);
											request.setAttribute("ip", dName.getStringIp());
											request.setAttribute("type", dName.getType());
											request.setAttribute("start", startTime);
											request.setAttribute("end", endTime);
											request.setAttribute("time", time);
											request.setAttribute("index",6);
											request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
										} else {
											// device not there
											Tracer.traceLog("DataLogger", "Device not found at mac: " + mac, Logger.INFO);
											String theCode = "332", theDesc = "Could Not Find Device Via MAC Address Supplied.";
											request.setAttribute("code",theCode);
											request.setAttribute("desc",theDesc);
											request.setAttribute("index",1);
											request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
										}
									} else {
										// no mac passed
										String theCode = "331", theDesc = "MAC Address Of Device Not Supplied.";
										request.setAttribute("code",theCode);
										request.setAttribute("desc",theDesc);
										request.setAttribute("index",1);
										request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
									}
								} // end else of nt!=0
							} // end of else for clear != null
						} else {
							// deleting... don't let another delete kick off
							Tracer.traceLog("DataLogger", "Unable to complete delete request as there is one in process", Logger.INFO);
							// Code 300 also reports an already running database export in the
							// export branch below.
							String theCode = "300", theDesc = "There Is Already A Delete In Progress.";
							request.setAttribute("code",theCode);
							request.setAttribute("desc",theDesc);
							request.setAttribute("index",1);
							request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
						} // end else of deleting if statement
					}
				} else if (dbExportStatus != null) {
					// A status request only displays master.jsp index 21.
					request.setAttribute("index",21);
					request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
				} else {
					Tracer.traceLog("DataLogger", "Request received to move logged data...", Logger.INFO);
					String dbType = request.getParameter("db_type");
					String dbName = request.getParameter("db_name");
					String dbHost = request.getParameter("db_host");
					String dbPort = request.getParameter("db_port");
					String dbUser = request.getParameter("db_user");
					String dbPass = request.getParameter("db_pass");
					// A missing or non-numeric db_port becomes 0 before it reaches
					// checkDatabaseTables.
					int dbPorti = 0;

					try {
						dbPorti = Integer.parseInt(dbPort);
					} catch (NumberFormatException nfe) {
						dbPorti = 0;
					}

					String theCode;
					String theDesc;

					// MainServer's running flag gates both the table check and the export, so only
					// one export starts at a time.
					if (!MainServer.isDBExportRunning()) {
						// Only a return value of 200 starts exportLoggedData. Values 301 to 304
						// map to the messages below, and any other value leaves code and desc
						// unset before the page is shown.
						int retVal = DBLogger.checkDatabaseTables(dbType, dbName, dbHost, dbPorti, dbUser, dbPass);
						if (retVal==200) {
							DBLogger.exportLoggedData(dbType, dbName, dbHost, dbPorti, dbUser, dbPass);
							theCode = "200";
							theDesc = "Request Successfully Sent";
							request.setAttribute("code",theCode);
							request.setAttribute("desc",theDesc);
						} else {
							switch (retVal) {
								case 301:
									theCode = "301";
									theDesc = "The Database Export failed due to incorrect Database settings or the database " + dbName + " wasn't created before the export.";
									request.setAttribute("code",theCode);
									request.setAttribute("desc",theDesc);
									Tracer.traceLog("DataLogger", theDesc, Logger.INFO);
									break;
								case 302:
									theCode = "302";
									theDesc = "The Database Export failed due to the existence of Device ManageR tables in the new Database prior to Export.";
									request.setAttribute("code",theCode);
									request.setAttribute("desc",theDesc);
									Tracer.traceLog("DataLogger", theDesc, Logger.INFO);
									break;
								case 303:
									theCode = "303";
									theDesc = "The Database Export failed due to a exception during the connection attempt to the external database.";
									request.setAttribute("code",theCode);
									request.setAttribute("desc",theDesc);
									Tracer.traceLog("DataLogger", theDesc, Logger.INFO);
									break;
								case 304:
									theCode = "304";
									theDesc = "The Database Export failed due to a exception during the connection attempt to the external database.";
									request.setAttribute("code",theCode);
									request.setAttribute("desc",theDesc);
									Tracer.traceLog("DataLogger", theDesc, Logger.INFO);
									break;
							} // end switch
						}
					} else {
						theCode = "300";
						theDesc = "The Database Export failed due to there being another Export in progress already. ";
						request.setAttribute("code",theCode);
						request.setAttribute("desc",theDesc);
						Tracer.traceLog("DataLogger", "The process failed to start because there is already a copy in progress.", Logger.INFO);
					} // end else for copy status
					
					// Every export outcome, success or failure, is shown on master.jsp index 1.
					request.setAttribute("index",1);
					request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
					
				} // end else for db export
			} catch (NullPointerException npe){
				// Both catches only log the exception; the response is left without a forward.
				Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			} catch (Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		} else {
			// invalid URL
			Tracer.traceLog("DataLogger", "URL sent: " + request.getRequestURL() + " was invalid.", Logger.INFO);
			request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
		}
	} // end doGet
	
	/**
	 * Turns the HTTP response into a CSV attachment, then hands the data writing to the stream
	 * overload. The filename is the device name and IP, or the MAC when MainDiscovery does not
	 * know the device, each URL-encoded, followed by the current date as MMddyyyy. The content
	 * type and Content-Disposition header are set before getOutputStream and before any bytes are
	 * written, since headers cannot change once the body starts.
	 */
	public void exportOurLog (HttpServletResponse response, String mac, String temperatureScale, String delim, String start, String end) {
		try{
			Tracer.traceLog("DataLogger", "Exporting logged data to a XLS file.", Logger.INFO);
			response.setContentType("text/csv");
			Device device = MainDiscovery.getDevice(mac);
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMddyyyy");
			if (device!=null) {
				response.setHeader("Content-Disposition", "attachment;filename="+URLEncoder.encode(device.getName(), "UTF-8") + "_" + URLEncoder.encode(device.getStringIp(), "UTF-8")+"_" + sdf.format(new java.util.Date()) +".csv");
			} else {
				response.setHeader("Content-Disposition", "attachment;filename="+URLEncoder.encode(mac, "UTF-8") + "_"+sdf.format(new java.util.Date()) +".csv");
			}
			ServletOutputStream stream = response.getOutputStream();
			BufferedOutputStream buffer = new BufferedOutputStream (stream);
			// The overload returns the same buffer it received, after closing it on its normal
			// path.
			buffer = (BufferedOutputStream)exportOurLog(buffer, mac, temperatureScale, delim, start, end);
			buffer.flush();
			buffer.close();
		} catch (IOException ioe){
			Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
		} catch (NullPointerException npe){
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
		} catch (Exception e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	} // end exportOurLog
	
	/**
	 * Writes one device's logged readings to stream as delimited text. The output is a header line
	 * of quoted column labels, then one CRLF-prefixed line per distinct second, each holding a
	 * timestamp and one field per sensor column. Columns come from the device's sensor rows;
	 * readings come from a count query and one or more paged reading queries. A null mac writes
	 * nothing. Errors are logged and the stream is returned, and the statement and connection are
	 * closed in the finally.
	 */
	public BufferedOutputStream exportOurLog (BufferedOutputStream stream, String mac, String temperatureScale, String delim, String start, String end) {
		if (mac!=null) {
			Tracer.traceLog("exportOurLog", "Beginning process for exporting logged data.", Logger.INFO);
			java.sql.Connection conn = null;
			java.sql.Statement stmt = null;
			java.sql.ResultSet rset3 = null;
			try{
				conn = DBLogger.getConnection();
				Database db= JDBCDriver.getDatabase();
				if (conn!=null) {
					Tracer.traceLog("exportOurLog", "Opened Database Connection.", Logger.INFO);
					//get all info from the server
					stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					
					Tracer.traceLog("exportOurLog", "Starting Query.", Logger.INFO);
					String theMac = mac;
					// The MAC is cut to its first 19 characters before the device lookup query is
					// built.
					if ((theMac!=null) && (theMac.length() > 19)) {
						theMac = theMac.substring(0,19);
					}
					String query2 = db.getFindDevSQL(theMac);
					
					String devId = null;
					int dId;
					Tracer.traceLog("exportOurLog", "before first query ("+query2+")", Logger.INFO);
					ResultSet rset2 = stmt.executeQuery(query2);
					Tracer.traceLog("exportOurLog", "after first query", Logger.INFO);
					if (rset2.next()){
						devId = rset2.getString(1);
					}
					rset2.close();
					// No matching device, or a non-numeric id, gives dId 0, and that value is
					// still used for the queries that follow.
					try{
						dId = Integer.parseInt(devId);
					} catch(NullPointerException npe){
						dId = 0;
					} catch(Exception e){
						dId = 0;
					}
					
					query2 = db.getSensorInfoAll(dId);
					
					Tracer.traceLog("exportOurLog", "before second query ("+query2+")", Logger.INFO);
					ResultSet rset = stmt.executeQuery(query2);
					Tracer.traceLog("exportOurLog", "after second query", Logger.INFO);
					
					// These two vectors are parallel. Each column gets a "senId-suffix" key and
					// the sensor name used in its label, and the suffix is the reading type that
					// later readings are matched against.
					Vector sensorIdentifiers = new Vector();
					Vector sensorNames = new Vector();
					
					while (rset.next()) {
						String sensorName = rset.getString(1);
						sensorName = sensorName.replaceAll("\"", "\\\"");
						int type = rset.getInt(2);
						int senId = rset.getInt(3);
						int c1 = rset.getInt(4);
						int c2 = rset.getInt(5);
						int c3 = rset.getInt(6);
						int c4 = rset.getInt(7);
						int cm = rset.getInt(8);
						
						// light and relay types get one column per light/relay
						if ((type == 103) || (type == 5) || (type == 7)) {
							sensorIdentifiers.addElement(senId + "-161");
							sensorNames.addElement(sensorName);
							if ((type == 103) || (type == 7)) {
								sensorIdentifiers.addElement(senId + "-162");
								sensorNames.addElement(sensorName);
							}
							sensorIdentifiers.addElement(senId + "-163");
							sensorNames.addElement(sensorName);
							if (type == 15) {
								sensorIdentifiers.addElement(senId + "-164");
								sensorNames.addElement(sensorName);
								sensorIdentifiers.addElement(senId + "-165");
								sensorNames.addElement(sensorName);
							}
							if ((type == 103) || (type == 7) || (type == 15)) {
								//Relay Inputs
								sensorIdentifiers.addElement(senId + "-166");
								sensorNames.addElement(sensorName);
								sensorIdentifiers.addElement(senId + "-167");
								sensorNames.addElement(sensorName);
							}
						} else {
							
							// Other sensors get columns from their flags. c1 or c2 adds -1; c2
							// adds -2 and -3; c3 adds -4 through -7; c4 = 1 and cm = 1 each add a
							// -41; cm 2 adds -10. When all flags are zero, a single column keyed
							// by the sensor's type is added. Example: c1=1, c2=0, c3=1 with c4 and
							// cm zero gives senId-1, -4, -5, -6 and -7.
							if (c1 == 1 || c2 == 1) {
								sensorIdentifiers.addElement(senId + "-1");
								sensorNames.addElement(sensorName);
							}
							
							if (c2 == 1) {
								sensorIdentifiers.addElement(senId + "-2");
								sensorNames.addElement(sensorName);
								
								sensorIdentifiers.addElement(senId + "-3");
								sensorNames.addElement(sensorName);
							}
							
							if (c3 == 1) {
								sensorIdentifiers.addElement(senId + "-4");
								sensorNames.addElement(sensorName);
								
								sensorIdentifiers.addElement(senId + "-5");
								sensorNames.addElement(sensorName);
								
								sensorIdentifiers.addElement(senId + "-6");
								sensorNames.addElement(sensorName);
								
								sensorIdentifiers.addElement(senId + "-7");
								sensorNames.addElement(sensorName);
							}
							
							if (c4 == 1) {
								// A -41 column is a placeholder that the first output line renames
								// to the real reading type it matches.
								sensorIdentifiers.addElement(senId + "-41");
								sensorNames.addElement(sensorName);
							}
							
							if (cm == 1) {
								sensorIdentifiers.addElement(senId + "-41");
								sensorNames.addElement(sensorName);
							}
							
							if (cm == 2) {
								sensorIdentifiers.addElement(senId + "-10");
								sensorNames.addElement(sensorName);
							}
							
							if (c1 == 0 && c2 == 0 && c3 == 0 && c4 == 0 && cm == 0) {
								sensorIdentifiers.addElement(senId + "-" + type);
								sensorNames.addElement(sensorName);
							}
						} // end else
						
					} // end while rset.next()
					
					rset.close();
					for (int ii = 0; ii < sensorNames.size(); ii++) {
						Tracer.traceLog("exportOurLog", "nCols[" + ii + "]=" +(String)sensorNames.elementAt(ii), Logger.INFO);
					}
					
					//convert to arrays
					Object[] sensors = sensorIdentifiers.toArray();
					Object[] names = sensorNames.toArray();
					
					sensorIdentifiers.clear();
					sensorNames.clear();
					
					// The count uses the same time filters as the reading query, so totalReadings
					// decides whether paging is needed.
					query2 = db.getReadingCount(dId);
					
					String cStart = null;
					String cEnd = null;
					java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					// start and end are epoch milliseconds formatted for the TSTAMP comparison. A
					// non-numeric value throws NumberFormatException, which is not caught here, so
					// it reaches the outer catch before anything has been written.
					try {
						if (start != null) {
							Long eTime = new Long(start);
							cStart = sdf.format(new java.util.Date(eTime.longValue()));
							Tracer.traceLog("exportOurLog", "startDate: " + cStart, Logger.INFO);
						}
					} catch (NullPointerException npe){}
					try {
						if (end != null) {
							Long eTime = new Long(end);
							cEnd = sdf.format(new java.util.Date(eTime.longValue()));
							Tracer.traceLog("exportOurLog", "endDate: " + cEnd, Logger.INFO);
						}
					} catch (NullPointerException npe){}
					
					if (cStart!=null){
						query2 = query2.concat(" AND READINGTIME.TSTAMP >= '"+cStart+"'");
					}
					if (cEnd!=null){
						query2 = query2.concat(" AND READINGTIME.TSTAMP <= '"+cEnd+"'");
					}
					Tracer.traceLog("exportOurLog", "before third query ("+query2+")", Logger.INFO);
					rset2 = stmt.executeQuery(query2);
					Tracer.traceLog("exportOurLog", "After third query (count)", Logger.INFO);
					
					int totalReadings = 0;
					
					if(rset2.next()){
						totalReadings = rset2.getInt(1);
					}
					
					rset2.close();
					
					Tracer.traceLog("exportOurLog", "there are "+totalReadings+" readings", Logger.INFO);
					// Pivot state: out1 accumulates the current line, out2 collects the empty
					// fields skipped before a match, j is the column index within sensors, and
					// prevTimeStamp holds the second of the line being built. The value "start"
					// never equals a real timestamp, so the first reading always opens a line.
					boolean isFirstRow = true;
					boolean isFirstEntry = true;
					boolean labelAdded = false;
					boolean go = false;
					String prevTimeStamp = "start";
					String out1 = null;
					String out2 = new String();
					String labels = null;
					String timeStamp = null;
					String sensorLabel = null;
					int sensorType = 0;
					double value = 0;
					int senId = 0;
					int j = 0;
					String sensorName = null;
					String currentScale = null;
					String sensorKey = null;
					// Only C or F is accepted as given; anything else, or null, takes the scale
					// from GetData.getScale().
					if (temperatureScale != null){
						if ((temperatureScale.compareTo("C") != 0) && (temperatureScale.compareTo("F") != 0)){
							currentScale = GetData.getScale();
						} else {
							currentScale = temperatureScale;
						}
					} else {
						currentScale = GetData.getScale();
					}
					String query4=null;
					
					// currCheck only numbers the queries in the trace output, and segSize is the
					// number of rows per page.
					int currCheck = 4;
					int segSize = 300000;
					int start2 = 0;
					int max = totalReadings;
					
					// Example of paging: 700000 readings run three passes at offsets 0, 300000 and
					// 600000. After the second pass max is 100000, so the last page asks for
					// 100000 rows. With 300000 or fewer readings a single unpaged pass runs, and
					// the do-while still runs once when there are no readings.
					do{
						max -= segSize;
						Tracer.traceLog("exportOurLog", "Before query number " + currCheck, Logger.INFO);
						
						//execute the query for readings
						query4 = db.getReadingSensorInformation(dId);
						
						if (cStart!=null){
							query4 = query4.concat(" AND READINGTIME.TSTAMP >= '"+cStart+"'");
						}
						if (cEnd!=null){
							query4 = query4.concat(" AND READINGTIME.TSTAMP <= '"+cEnd+"'");
						}
						
						// Both forms order by time id, sensor id and reading id. This keeps each
						// second's readings together, which the forward-only column scan below
						// relies on.
						if(totalReadings > segSize) {
							query4 = db.addLimit(query4, query4, start2, segSize, "READING.TIMEID, SENSORS.SENSOR_ID, READING.READ_ID");
						} else {
							query4 = query4.concat(" ORDER BY READING.TIMEID, SENSORS.SENSOR_ID, READING.READ_ID");
						}
						
						Tracer.traceLog("exportOurLog", "using query:\n"+query4, Logger.INFO);
						rset3 = stmt.executeQuery(query4);
						Tracer.traceLog("exportOurLog", "After query number " + currCheck, Logger.INFO);
						
						while(rset3.next()){
							sensorName = rset3.getString(1);
							value = rset3.getDouble(2);
							sensorType = rset3.getInt(3);
							sensorLabel = String.valueOf(sensorType);
							senId = rset3.getInt(5);
							sensorKey = senId + "-" + sensorLabel;
							// Timestamp.toString always includes a fractional part, so cutting at
							// the dot groups readings by whole second.
							timeStamp = rset3.getTimestamp(4).toString();
							
							String localTP = timeStamp.substring(0, timeStamp.indexOf("."));
							
							// A new second closes the previous line: the remaining columns are
							// padded with delimiters so the line has sensors.length fields.
							// Example: with three columns and only the second one filled, j is 2
							// here and one more delimiter is added. On the very first reading this
							// padding lands on a null out1 and is discarded when out1 is
							// reassigned below.
							if(prevTimeStamp.compareTo(localTP) != 0) {
								if(j < sensors.length) {
									do {
										out1 = out1 + delim;
										j++;
									} while(j < sensors.length);
								}
								j = 0;
								timeStamp = Format.formatTime(localTP);
								
								// The header is not written when the first line opens. It is built
								// when the next second arrives, after the first line has renamed
								// its -41 placeholders to real types, and it is written just
								// before that first line.
								if (isFirstRow && isFirstEntry) {
									labels = "Date & Time";
								} else {
									// Every line after the header is written preceded by CR and
									// LF.
									if(labelAdded) {
										try {
											stream.write(13);
											stream.write(10);

											stream.write(out1.getBytes());

											out1 = new String();
										} catch (IOException ioe){
											Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
										}
									} else {
										try {

											//add labels
											for(j = 0; j < sensors.length; j++) {

												Integer.parseInt(sensors[j].toString().substring(0, sensors[j].toString().indexOf("-")));

												// Each column's suffix picks a unit or light/relay
												// label, and an unknown suffix uses the quoted name
												// alone.
												int t_type = Integer.parseInt(sensors[j].toString().substring((sensors[j].toString().indexOf("-")+1)));

												String sName = names[j].toString();

												Tracer.traceLog("exportOurLog", "printing sensor name: " + sensorName + " again? " + sName + " j="+j+" ttype="+t_type, Logger.INFO);
												if(t_type == 1)
													labels += delim+ "\"" +  sName+ " - Temperature (" + temperatureScale + ")"  + "\"";
												else if(t_type == 2)
													labels += delim+ "\"" + sName + " - Humidity (%RH)"+ "\"";
												else if(t_type == 3)
													labels += delim+ "\"" + sName + " - Heat Index (" + temperatureScale + ")"+ "\"";
												else if((t_type == 4) || (t_type == 65))
													labels += delim+ "\"" + sName + " - Volts"+ "\"";
												else if(t_type == 5)
													labels += delim+ "\"" + sName + " - Amps"+ "\"";
												else if(t_type == 6)
													labels += delim+ "\"" + sName + " - Watts"+ "\"";
												else if(t_type == 7)
													labels += delim+ "\"" + sName + " - VA"+ "\"";
												else if(t_type == 8)
													labels += delim+ "\"" + sName + " - Water"+ "\"";
												else if(t_type == 9)
													labels += delim+ "\"" + sName + " - Cable"+ "\"";
												else if(t_type == 10)
													labels += delim+ "\"" + sName + " - Power"+ "\"";
												else if(t_type == 82)
													labels += delim+ "\"" + sName + " - Relay Output"+ "\"";
												else if(t_type == 161)
													labels += delim+ "\"" + sName + " - Red Light/Relay 1"+ "\"";
												else if(t_type == 162)
													labels += delim+ "\"" + sName + " - Orange Light/Relay 2"+ "\"";
												else if(t_type == 163)
													labels += delim+ "\"" + sName + " - Green Light/Relay 3"+ "\"";
												else if(t_type == 164)
													labels += delim+ "\"" + sName + " - Blue Light/Relay 4"+ "\"";
												else if(t_type == 165)
													labels += delim+ "\"" + sName + " - White Light/Relay 5"+ "\"";
												else if(t_type == 166)
													labels += delim+ "\"" + sName + " - Audio 1/Relay 6"+ "\"";
												else if(t_type == 167)
													labels += delim+ "\"" + sName + " - Audio 2/Relay 7"+ "\"";
												else
													labels += delim+ "\"" + sName + "\"";
											}

										} catch (ArrayIndexOutOfBoundsException aioob){
											Tracer.traceLog("exportOurLog", "Index out of bounds - label loop, j = "+j, Logger.INFO);
											Logger.writeJava(aioob.getStackTrace(), aioob.getMessage());
										}
										j = 0;
										try {
											stream.write(labels.getBytes());
										} catch (IOException ioe){
											Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
										}
										try{
											stream.write(13);
											stream.write(10);

											stream.write(out1.getBytes());

											out1 = new String();
										} catch (IOException ioe){
											Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
										}
										labelAdded = true;
									}

									isFirstRow = false;
								}
								// A new line starts with the formatted timestamp, and each field
								// is then appended as a delimiter followed by its value.
								out1 = timeStamp;
							} // end if for if(prevTimeStamp.compareTo(localTP) ... )

							// previousJ lets a reading that matches no column leave the column
							// position unchanged.
							int previousJ = j;
							
							out2 = new String();

							// On the first line, types outside this set are looked up as 41 so
							// they match a -41 placeholder. A match then renames that column to
							// senId and the actual type, so later lines and the header use the
							// real type.
							if(isFirstRow) {
								if((sensorType <= 7) || (sensorType == 10) || (sensorType == 65) || (sensorType == 82) || (sensorType == 161) || (sensorType == 162) || (sensorType == 163) || (sensorType == 164) || (sensorType == 165) || (sensorType == 166) || (sensorType == 167)) {
									// keep type
								} else {
									sensorLabel = "41";
								}
								sensorKey = senId + "-" + sensorLabel;
								
								try{
									// The scan moves forward from the current column, adding one
									// delimiter per skipped column, until the key matches or the
									// last column is reached. Columns behind j are not revisited
									// within a line.
									go = sensorKey.compareTo(sensors[j].toString()) != 0;
								
									while(j < (sensors.length - 1) && go) {

										out2 = out2 + delim;
										j++;

										go = sensorKey.compareTo(sensors[j].toString()) != 0;
									}
								} catch (ArrayIndexOutOfBoundsException aioob){
									Tracer.traceLog("exportOurLog", "Index out of bounds - index loop 1, j = "+j, Logger.INFO);
									Logger.writeJava(aioob.getStackTrace(), aioob.getMessage());
								}
								try {
									if(Integer.parseInt(sensors[j].toString().substring(sensors[j].toString().indexOf("-")+1)) == 41) {
										if(!go)
											sensors[j] = (sensors[j].toString().substring(0, sensors[j].toString().indexOf("-")) + "-" + sensorType);
									}
								} catch (ArrayIndexOutOfBoundsException aioob){
									Tracer.traceLog("exportOurLog", "Index out of bounds - after index loop 1, j = "+j, Logger.INFO);
									Logger.writeJava(aioob.getStackTrace(), aioob.getMessage());
								}
							} else {
								sensorKey = senId + "-" + sensorLabel;
								try{
									go = sensorKey.compareTo(sensors[j].toString()) != 0;

									while(j < (sensors.length - 1) && go) {

										out2 = out2 + delim;
										j++;

										go = sensorKey.compareTo(sensors[j].toString()) != 0;
									}
								} catch (ArrayIndexOutOfBoundsException aioob){
									Tracer.traceLog("exportOurLog", "Index out of bounds - index loop 2, j = "+j, Logger.INFO);
									Logger.writeJava(aioob.getStackTrace(), aioob.getMessage());
								}
							}

							// With no match, j is set to previousJ - 1 so that the j++ below
							// restores it, and the reading is dropped. With a match, the skipped
							// delimiters, a delimiter and the value are appended. Example: with
							// columns [12-1, 12-2, 12-3], j at 0 and a reading for 12-2, out1
							// becomes ts,,value and j ends at 2.
							if(go) {
								j = previousJ - 1;
							} else {
								out1 = out1 + out2;

								// Type 1 values go through convertCtoF when the scale is F; type 3
								// values go through convertFtoC when the scale is C.
								if(sensorType == 1) {
									if(currentScale.compareTo("F") == 0)
										value = Format.convertCtoF(value);
								} else if(sensorType == 3) {
									if(currentScale.compareTo("C") == 0)
										value = Format.convertFtoC(value);
								}
								// Types 1 to 7, 10 and 65 are formatted by Format.formatDouble.
								// Other types keep only the digits before the dot, so 1.0 is
								// written as 1.
								if((sensorType >= 1) && (sensorType <= 7) || (sensorType == 10) || (sensorType == 65))
									out1 = (out1 + delim + Format.formatDouble(value));
								else
									out1 = (out1 + delim + String.valueOf(value).substring(0, String.valueOf(value).indexOf(".")));
							}

							isFirstEntry = false;

							prevTimeStamp = localTP;
							j++;
						}
						rset3.close();
						
						// The offset advances by one page. When fewer than segSize rows remain,
						// the next page size shrinks to the number left.
						start2 += segSize;
						currCheck++;
						if (max < segSize){
							segSize = max%segSize;
						}
					} while(start2 < totalReadings);

					// The last line is written after all pages, because no later timestamp arrives
					// to flush it.
					if (out1!=null && (!out1.equals(""))){

						stream.write(13);
						stream.write(10);

						stream.write(out1.getBytes());

						out1 = new String();
					}
					
					try {
						// Closing the buffer also closes the stream it wraps, which in the servlet
						// path is the response output.
						stream.close();
					} catch (java.lang.Exception e8) {}

				}
			}catch(NullPointerException npe){
				Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			} catch (java.sql.SQLException sqle) {
				Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
			} catch(Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} finally {
				Tracer.traceLog("exportOurLog", "Finished export.", Logger.INFO);
				
				// The statement and connection are closed on every path once opened, including
				// after exceptions that were only logged.
				if (stmt != null) {
					try{
						stmt.close();
					} catch (java.sql.SQLException sqle){
						Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
					}
				}
				
				if (conn != null) {
					try {
						conn.close();
						Tracer.traceLog("exportOurLog", "Closed Database Connection.", Logger.INFO);
					} catch (java.sql.SQLException sqle){
						Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
					} // end try/catch
				}
			} // end finally
		} else {
			Tracer.traceLog("exportOurLog", "No mac address was passed!", Logger.INFO);
		}
		return stream;
	} // end exportOurLog
} // end DataLogger
