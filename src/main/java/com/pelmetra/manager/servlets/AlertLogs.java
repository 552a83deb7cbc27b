/*
 * Serves the alert log module. After checking for an admin attribute on the request, doGet does
 * one of three things: it deletes logged alert rows, forwards to the alarms page, or streams a CSV
 * download. A delete first pauses the database logger and waits for it to stop. It then deletes by
 * device, date and level, and restarts logging in a finally block. Exports go through
 * exportAlertData or exportAlertNotifData, which load device IDs into a sorted map, count matching
 * rows, write a header, then page through row IDs and run one detail query per ID. Both export
 * methods log their errors and return the stream they were given, which doGet flushes and closes.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.Contact;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: AlertLogs.java  - Servlet for logged Device Alerts</p>
 * <p>Description: Clears logged alert data and exports alert and notification history as CSV files.</p>
 * <p>Logs in the Alert Log module</p>
 * @see Database
 */
public class AlertLogs extends HttpServlet {

	/**
	 * Passes off the request to the doGet method
	 * @param httpServletRequest <code>HttpServletRequest</code> The servlet requests data
	 * @param  httpServletResponse <code>HttpServletResponse</code> The servlet sends data.back
	 * @throws ServletException Throws an error, could have an exception field with it. Created by a servlet error that occurs.
	 * @throws IOException Thrown by some servlet i/o operations
	 */
	public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		// POST requests get the same handling as GET, so the clear, view and export actions work
		// with either method.
		doGet(httpServletRequest, httpServletResponse);
		return;
	}

	/**
	 * Handles requests to clear logged alert data, to show the alarms page, or to export
	 * alert and notification history as a CSV file. Requests without admin access are
	 * forwarded to the 400 error page.
	 * @param httpServletRequest <code>HttpServletRequest</code> The servlet requests data
	 * @param  httpServletResponse <code>HttpServletResponse</code> The servlet sends data.back
	 * @throws ServletException Throws an error, could have an exception field with it. Created by a servlet error that occurs.
	 * @throws IOException Thrown by some servlet i/o operations
	 */
	 public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		// admAllow, clear, data and export are request attributes, not parameters, so they must be
		// set by code that handles the request before this servlet. A missing admAllow sends the
		// request to the 400 page.
		if (httpServletRequest.getAttribute("admAllow") == null) {
			Tracer.traceLog("AlertLogs", "URL sent: " + httpServletRequest.getRequestURL() + " was invalid.", Logger.INFO);
			httpServletRequest.getRequestDispatcher("/jsp/Errors/400.jsp").forward(httpServletRequest, httpServletResponse);
		}
		else {
			// When more than one of these values is set, clear wins over data and data wins over
			// export, because of the if-else chain below.
			String clear = (String) httpServletRequest.getAttribute("clear");
			String data = (String) httpServletRequest.getAttribute("data");
			String exp = (String) httpServletRequest.getAttribute("export");
			if ("notifications".equals(data)) { exp = data; data = null; } // logged notifications are served as the notification export

			if (clear != null) {
				Tracer.traceLog("AlertLogs", "Request received to reset alert logfile data.", Logger.INFO);
				// Only one delete may run at a time. While JDBCDriver reports one in progress, the
				// request is answered with code 300 on the master page, and nothing is paused or
				// deleted.
				if (JDBCDriver.getDeleteProgress()) {
					Tracer.traceLog("AlertLogs", "Unable to complete delete request as there is one in process", Logger.INFO);
					httpServletRequest.setAttribute("code", "300");
					httpServletRequest.setAttribute("desc", "There Is Already A Delete In Progress.");
					httpServletRequest.setAttribute("index", 1);
					httpServletRequest.getRequestDispatcher("/jsp/master.jsp").forward(httpServletRequest, httpServletResponse);					
				}
				else {
					URLDecoder.decode(clear, "UTF-8");

					// Deletion needs the DB logger idle. If the logger is running and not already
					// stopped, it is told to stop and then polled once a second until isRunning
					// turns false. An interrupt during the sleep is ignored and polling goes on,
					// so this thread blocks for as long as the logger takes to finish.
					if (DBLogger.isRunning()) {
						if (!DBLogger.isStopped()) {
							DBLogger.stopLogging();
							while (DBLogger.isRunning()) {
								try {
									Thread.sleep(1000);
									Tracer.traceLog("AlertLogs", "Logging running: " + DBLogger.isRunning(), Logger.INFO);
								}
								catch (final InterruptedException e) {
									/* Do nothing */
								}
							}
						}
					}
	
					// The finally block restarts DB logging after the delete, whether the delete
					// succeeded or threw, and whether or not logging was running before this
					// request.
					try {
					String mac = httpServletRequest.getParameter("mac");
					String clearDate = httpServletRequest.getParameter("start");
					String clearDate2 = httpServletRequest.getParameter("end");
					String r = httpServletRequest.getParameter("flag");
					String l = httpServletRequest.getParameter("level");
					// level defaults to 1 both when the parameter is missing and when it is not an
					// integer, and the same value goes to both delete calls below.
					int level = 1;
					int flag = 0;

					Tracer.traceLog("AlertLogs", "mac = " + mac, Logger.INFO);

					if (l != null) {
						try {
							level = Integer.parseInt(l);
						}
						catch (NumberFormatException e) {level = 1;}
					}

					if (clearDate != null) {
						if (mac != null) {
							mac = URLDecoder.decode(mac, "UTF-8");
							mac = mac.toUpperCase();
						}
						Tracer.traceLog("AlertLogs", "start = " + clearDate, Logger.INFO);
						Tracer.traceLog("AlertLogs", "end = " + clearDate2, Logger.INFO);
						Tracer.traceLog("AlertLogs", "flag = " + r, Logger.INFO);
						Tracer.traceLog("AlertLogs", "level = " + l, Logger.INFO);

						// flag selects how start is read. A flag of 0, which is also the fallback
						// for a missing or non-numeric flag, means start and end are epoch
						// milliseconds. Any other value means start is a count of time units to
						// step back from now.
						if (r != null) {
							try {
								flag = Integer.parseInt(r);
							}
							catch (NumberFormatException e) {flag = 0;}
						}
						Long millis;
						String currentDate = null;
						String rangeDate = null;
						String tmpDate = null;
						SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	

						// Both bounds are formatted as yyyy-MM-dd HH:mm:ss in the JVM default time
						// zone, and a missing end leaves rangeDate null. A non-numeric start makes
						// new Long throw NumberFormatException, which is not caught here, though
						// the finally block still restarts logging.
						if (flag == 0) {
							millis = new Long(clearDate);
							currentDate = dateF.format(new Date (millis.longValue()));
							if (clearDate2 != null) {
								millis = new Long(clearDate2);
								rangeDate = dateF.format(new Date (millis.longValue()));
							}
						}
						else {
							// In relative mode the current time is formatted, and its fields are
							// cut back out of that string to build a calendar, which drops the
							// milliseconds. The month is reduced by one because GregorianCalendar
							// months count from 0.
							int x = Integer.parseInt(clearDate);
							Tracer.traceLog("AlertLogs", "deleting data with range of " + x + " flag = " + flag, Logger.INFO);
							Date date = new Date();
							String tmp = dateF.format(date);
							String year = tmp.substring(0, 4);
							String month = tmp.substring(5, 7);
							String day = tmp.substring(8, 10);
							String hour = tmp.substring(11, 13);
							String minute = tmp.substring(14, 16);
							String second = tmp.substring(17, 19);
							GregorianCalendar calendar = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
	
							// Each case subtracts x units, and flags outside 1 to 4 fall back to
							// days. Example: flag=1 with start=3 moves the calendar three hours
							// back from now, and that instant becomes the single cutoff.
							switch (flag) {
							case 1: //HOUR
								calendar.add(GregorianCalendar.HOUR_OF_DAY, x * -1);
								break;
							case 2: //DAY
								calendar.add(GregorianCalendar.DAY_OF_MONTH, x * -1);
								break;
							case 3: //WEEK
								calendar.add(GregorianCalendar.WEEK_OF_MONTH, x * -1);
								break;
							case 4: //MONTH
								calendar.add(GregorianCalendar.MONTH , x * -1);
								break;
							default: //DAY
								calendar.add(GregorianCalendar.DAY_OF_MONTH, x * -1);
								break;
							}
							// Only currentDate is set in relative mode; rangeDate stays null, so
							// the delete gets one bound and no end bound.
							tmpDate = dateF.format(calendar.getTime());
							currentDate = tmpDate;
						}
						// Here mac is the URL-decoded, upper-cased parameter, or null when no
						// device was given.
						DBLogger.deleteAlertData(mac, currentDate, rangeDate, level);
					}
					else {
						// With no start parameter the delete is called with both dates null, and
						// mac is the raw parameter, neither decoded nor upper-cased.
						Tracer.traceLog("AlertLogs", "Clearing all log alert data of all devices.", Logger.INFO);
						DBLogger.deleteAlertData(mac, null, null, level);
					}
					}
					finally {
						MainServer.startDBLogging();
					}
			
					// This page is shown only after the delete call returns normally and logging
					// has been restarted; a thrown exception skips it.
					httpServletRequest.setAttribute("code", "131");
					httpServletRequest.setAttribute("desc", "Data Clear Command Received.");
					httpServletRequest.setAttribute("index", 1);
					httpServletRequest.getRequestDispatcher("/jsp/master.jsp").forward(httpServletRequest, httpServletResponse);
					Tracer.traceLog("AlertLogs", "Finished resetting logfile data.", Logger.INFO);
				}
			}
			else if (data != null) {
				httpServletResponse.setCharacterEncoding("UTF-8");
				
				// Only data=alarms forwards, to master page index 16. For any other data value
				// this servlet writes nothing to the response.
				if (data.compareToIgnoreCase("alarms") == 0) {
					httpServletRequest.setAttribute("index", 16);
					httpServletRequest.getRequestDispatcher("/jsp/master.jsp").forward(httpServletRequest, httpServletResponse);
				}
			}
			else if (exp != null) {
				try {
					Tracer.traceLog("AlertLogs", "Exporting logged data to a CSV file.", Logger.INFO);
					// The filename carries today's date in MMddyyyy form. The notification branch
					// below replaces this header with its own filename.
					httpServletResponse.setContentType("text/csv");
					SimpleDateFormat f = new SimpleDateFormat("MMddyyyy");
					httpServletResponse.setHeader("Content-Disposition", "attachment;filename=Alert_History_" + f.format(new Date()) + ".csv");
					BufferedOutputStream bufferedOutputStream;

					String contact = null;
					String clearDate = httpServletRequest.getParameter("start");
					String clearDate2 = httpServletRequest.getParameter("end");
					String delim = httpServletRequest.getParameter("delim");
					String dateIndex = null;
					String mac = httpServletRequest.getParameter("mac");
					int contactID = -1;
					int date_index = 0;
					String action_name = httpServletRequest.getParameter("action_name");
					String action_type = httpServletRequest.getParameter("action_type");

					// delim falls back to a comma when it is missing or empty. Any other string,
					// of any length, is used verbatim between fields.
					if (delim == null) {delim = ",";}
					else {
						if (delim.compareToIgnoreCase("") == 0) {delim = ",";}
					}
					String startDate = null;
					String endDate = null;
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					// start and end are epoch milliseconds, formatted as yyyy-MM-dd HH:mm:ss text
					// because the export queries compare that text against date columns. A missing
					// value leaves that bound open.
					try {
						if (clearDate != null) {
							Long l = new Long(clearDate);
							startDate = formatter.format(new Date (l.longValue()));
							Tracer.traceLog("AlertLogs", "startDate: " + startDate, Logger.INFO);
						}
					}
					catch (NullPointerException npe) {startDate = null;}

					try {
						if (clearDate2 != null) {
							Long l = new Long(clearDate2);
							endDate = formatter.format(new Date (l.longValue()));
							Tracer.traceLog("AlertLogs", "endDate: " + endDate, Logger.INFO);
						}
					}
					catch (NullPointerException npe) {endDate = null;}

					// The stream is wrapped once here and handed to an export method, which writes
					// into it and returns the same object.
					bufferedOutputStream = new BufferedOutputStream(httpServletResponse.getOutputStream());

					if (exp.compareToIgnoreCase("notifications") == 0) {
						// This replaces the filename set above, and it is applied before any bytes
						// are written, so the download is named Notifications_History.
						httpServletResponse.setHeader("Content-Disposition", "attachment;filename=Notifications_History_" + f.format(new Date()) + ".csv");
						contact = httpServletRequest.getParameter("contact");
						dateIndex = httpServletRequest.getParameter("dateIndex");

						// A missing or non-numeric contact becomes -1, which means no contact
						// filter. dateIndex defaults to 0 the same way, which means the range
						// applies to sent dates.
						try {
							contactID = Integer.parseInt(contact);
						}
						catch (NumberFormatException | NullPointerException nfe) {contactID = -1;}
						catch (Exception e) {contactID = -1;}

						try {
							date_index = Integer.parseInt(dateIndex);
						}
						catch (NumberFormatException | NullPointerException nfe) {date_index = 0;}

						bufferedOutputStream = exportAlertNotifData(bufferedOutputStream, delim, startDate, endDate, mac, contactID, date_index, action_name, action_type);
					}
					else {
						bufferedOutputStream = exportAlertData(bufferedOutputStream, delim, startDate, endDate, mac);
					}
					// flush pushes out whatever the export wrote, even a partial file if it
					// stopped on an error. close then closes the response output stream as well.
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				}
				catch (IOException ioe) {
					// I/O failures are only logged here; headers or some content may already have
					// been sent by then.
					Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
				}
			}
		}
	}

	/**
	 * This method is used to exports a collection of device log data related strictly to alerts into a csv file
	 * @param bufferedOutputStream <code>BufferedOutputStream</code> default output stream
	 * @param delim <code>String</code> field delimiter of the output
	 * @param startDate <code>String</code> specifies the starting date of desired output
	 * @param endDate <code>String</code> specifies the ending date of desired output
	 * @param mac <code>String</code> A specific device to export data records for
	 * @return BufferedOutputStream - default output stream
	 */
	public BufferedOutputStream exportAlertData(BufferedOutputStream bufferedOutputStream, String delim, String startDate, String endDate, String mac) {
		Tracer.traceLog("exportAlertData", "Beginning process for exporting alert logged data based on alerts.", Logger.INFO);
		Connection connection = null;
		Statement statement = null;
		Statement statement2 = null;
		Statement statement3 = null;
		try {
			// If DBLogger returns no connection, the method writes nothing, not even the header,
			// and returns the stream unchanged.
			connection = DBLogger.getConnection();
			String query, query2;
			int numWritten = 0;

			if (connection != null) {
				Tracer.traceLog("exportAlertData", "Opened Database Connection.", Logger.INFO);
	
				Database db = JDBCDriver.getDatabase();
				ResultSet rs;
				ResultSet rs2;
				ResultSet rs3;

				// Three statements are used because their result sets are open at the same time.
				// statement runs the device list, the count and the ID pages, statement2 runs each
				// alert's details, and statement3 runs each alert's action count.
				statement = connection.createStatement();
				statement2 = connection.createStatement();
				statement3 = connection.createStatement();

				query = db.getDeviceBasic();
				// mac is cut to 19 characters, and its single quotes are doubled before it is
				// placed inside the SQL string literal.
				if (mac != null) {
					if (mac != null) {
						if (mac.length() > 19) {mac = mac.substring(0, 19);}
					}
					query = query.concat(" WHERE MAC = '" + mac.replace("'", "''") + "'");
				}
				rs = statement.executeQuery(query);
				boolean z = false;
				String dev;
				int devID;

				// The map's keys are device IDs from column 2 and its values come from column 1,
				// which is written as the device name. With a mac filter, its lowest key becomes
				// the DEVID in the alert filters below; when no device matched, the filters use
				// DEVID=0 instead.
				SortedMap<Integer, String> devSortedIDList = Collections.synchronizedSortedMap(new TreeMap<Integer, String>());

				if (rs.next()) {
					while (!z) {
						dev = rs.getString(1);
						devID = rs.getInt(2);
						devSortedIDList.put(devID, dev);
						if (!rs.next()) {
							z = true;
						}
					}
				}
				rs.close();
	
				// The count query gets the same date and device clauses as the page query below,
				// so numRows is the number of alerts the paging loop expects to export.
				query2 = db.getAlertIDCount();
				// Clauses are chained by hand. The first filter present opens with WHERE and later
				// ones use AND, which is decided by checking whether startDate and endDate are
				// null.
				if (startDate != null) {
					query2 = query2.concat(" WHERE ALERTS.ENTRY_DATE >= '" + startDate + "'");
				}
				if (endDate != null) {
					if (startDate == null) {
						query2 = query2.concat(" WHERE ALERTS.ENTRY_DATE <= '" + endDate + "'");
					}
					else {
						query2 = query2.concat(" AND ALERTS.ENTRY_DATE <= '" + endDate + "'");
					}
				}
				if (mac != null) {
					if (startDate == null && endDate == null) {
						query2 = query2.concat(" WHERE");
					}
					else {
						query2 = query2.concat(" AND");
					}
					if (!devSortedIDList.isEmpty()) {
						query2 = query2.concat(" DEVID=" + devSortedIDList.firstKey());
					}
					else {
						query2 = query2.concat(" DEVID=0");
					}
				}
				rs2 = statement.executeQuery(query2);

				int numRows = 0;
				if (rs2.next()) {
					numRows = rs2.getInt(1);
				}
				rs2.close();

				Tracer.traceLog("exportAlertData", "there are " + numRows + " readings", Logger.INFO);
				try {
					// The header has no line break at its end. Each record below is preceded by CR
					// LF instead, so the file ends without a trailing newline.
					String header = "Entry Date" + delim;
					header = header + "Clear Date" + delim;
					header = header + "Alert Name" + delim;
					header = header + "Device Name" + delim;
					header = header + "Sensor Name" + delim;
					header = header + "Disconnected" + delim;
					header = header + "Number Of Actions Performed";
					bufferedOutputStream.write(header.getBytes());
				} catch (IOException ioe) {Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());}

				// Alert IDs are fetched in pages of pageRows, newest first. Example: numRows=10
				// with pageRows=4 runs three pages at offsets 0, 4 and 8, and numWritten reaches
				// 12, which ends the loop. With numRows of 4 or fewer, one unlimited ordered query
				// runs, and the do-while body runs once even when numRows is 0.
				int page = 2;
				int pageRows = 4;
				int index = 0;
				int total = numRows;
				int loopSize = numRows;
				String alert_name = new String();
				String sensor_name = null;
				String entry_date, clear_date;

				do {
					query = db.getAlertIDSelectAll();
					if (startDate != null) {
						query = query.concat(" WHERE ALERTS.ENTRY_DATE >= '" + startDate + "'");
					}
					if (endDate != null) {
						if (startDate == null) {
							query = query.concat(" WHERE ALERTS.ENTRY_DATE <= '" + endDate + "'");
						}
						else {
							query = query.concat(" AND ALERTS.ENTRY_DATE <= '" + endDate + "'");
						}
					}
					if (mac != null) {
						if (startDate == null && endDate == null) {
							query = query.concat(" WHERE");
						}
						else {
							query = query.concat(" AND");
						}
						if (!devSortedIDList.isEmpty()) {
							query = query.concat(" ALERTS.DEVID=" + devSortedIDList.firstKey());
						}
						else {
							query = query.concat(" ALERTS.DEVID=0");
						}
					}
					// addLimit receives the query, the offset index, the page size and the sort
					// order. Results that fit in one page skip it and just append ORDER BY.
					if (loopSize > pageRows) {query = db.addLimit(query, query, index, pageRows, "ALERTS.ALERT_INST_ID DESC");}
					else {query = query.concat(" ORDER BY ALERTS.ALERT_INST_ID DESC");}
					Tracer.traceLog("exportAlertData", "using aid sql:\n" + query, Logger.INFO);
					rs = statement.executeQuery(query);
					z = false;
					int alert_inst_id = -1;
					alert_name = new String();

					if (rs.next()) {
						while (!z) {
							alert_inst_id = rs.getInt(1);
							// One detail query runs per alert ID, and its rows are written as they
							// are read, in the ID order of the page.
							query = db.getAlertInformation(alert_inst_id);
							rs2 = statement2.executeQuery(query);
							boolean y = false;

							if (rs2.next()) {
								while (!y) {
									alert_name = rs2.getString(1);
									devID = rs2.getInt(2);
									entry_date = "";
									clear_date = "";

									// Null timestamps leave the date columns empty, and non-null
									// ones use Timestamp.toString, which gives yyyy-mm-dd
									// hh:mm:ss.fffffffff. Errors while reading them are discarded,
									// and the columns keep whatever was read before the error.
									try {
										if (rs2.getTimestamp(3) != null) {
											entry_date = rs2.getTimestamp(3).toString();
										}
										if (rs2.getTimestamp(4) != null) {
											clear_date = rs2.getTimestamp(4).toString();
										}
									}
									catch (final NullPointerException npe) {}
									catch (final SQLException sqle) {}
									catch (final Exception e) {}
									sensor_name = rs2.getString(5);
									// A null sensor name, or the literal text null, becomes an
									// empty column; the device name gets the same treatment after
									// its lookup by devID.
									if (sensor_name == null) {sensor_name = "";}
									else {
										if (sensor_name.equalsIgnoreCase("null")) {sensor_name = "";}
									}
									int disconnect = rs2.getInt(6);

									dev = "";
									if (!devSortedIDList.isEmpty()) {
										dev = devSortedIDList.get(devID);
									}
									if (dev == null) {dev = "";}
									else {
										if (dev.equalsIgnoreCase("null")) {dev = "";}
									}
									// For each detail row, a third query counts the notification
									// actions for this alert ID, and that count becomes the last
									// column.
									query2 = db.getNotificationActionCount(alert_inst_id);

									rs3 = statement3.executeQuery(query2);
									int notifyCount = 0;

									if (rs3.next()) {
										notifyCount = rs3.getInt(1);
									}
									rs3.close();

									// Fields are joined with delim without quoting, in header
									// order: entry date, clear date, alert, device, sensor,
									// disconnect flag and action count.
									String temp = entry_date + delim;
									temp = temp + clear_date + delim;
									temp = temp + alert_name + delim;
									temp = temp + dev + delim;
									temp = temp + sensor_name + delim;
									temp = temp + disconnect + delim;
									temp = temp + notifyCount;
									try {
										bufferedOutputStream.write(13);
										bufferedOutputStream.write(10);
										bufferedOutputStream.write(temp.getBytes());
									}
									catch (IOException ioe) {
										Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
									}
									if (!rs2.next()) {
										y = true;
									}
								}
							}
							if (!rs2.isClosed()) {rs2.close();}
							if (!rs.next()) {
								z = true;
							}
						}
					}
					if (!rs.isClosed()) {rs.close();}

					// index moves on to the next page offset. pageRows shrinks only when the total
					// is smaller than a page; for example, a total of 3 gives 3 % 4 = 3.
					index += pageRows;
					page++;
					numWritten += pageRows;
					if (total < pageRows) {pageRows = total % pageRows;}
				} while (numWritten < numRows);
			}
		}
		catch (final NullPointerException npe) {
			// Any exception ends the export at the point it was thrown and is only logged; the
			// bytes written so far stay in the stream.
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
		}
	 	catch (final SQLException sqle) {
			Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
		}
		catch (final Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		finally {
			// Each close is tried on its own and a failure is only logged, so one failing close
			// does not skip the others.
			Tracer.traceLog("exportAlertData", "Finished export.", Logger.INFO);
			if (statement != null) {
				try {
					statement.close();
				}
				catch (final SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
					Tracer.traceLog("exportAlertData", "Closed Database Connection.", Logger.INFO);
				}
				catch (SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
			if (statement2 != null) {
				try {
					statement2.close();
				}
				catch (final SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
			if (statement3 != null) {
				 try {
					statement3.close();
				}
				catch (final SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			 }
		}
		return bufferedOutputStream;
	}

	/**
	 * This method is used to export a collection of device log data related strictly to notifications based
	 * on alerts into a csv file
	 * @param bufferedOutputStream <code>BufferedOutputStream</code> default output stream
	 * @param delim <code>String</code> field delimiter of the output
	 * @param startDate <code>String</code> specifies the starting date of desired output
	 * @param endDate <code>String</code> specifies the ending date of desired output
	 * @param mac <code>String</code> a specific device to export data records for
	 * @param contactID <code>int</code> id of contact
	 * @param date_type <code>int</code> which date the range applies to (0 sent date, 1 alert entry date, 2 alert clear date)
	 * @param action_name <code>String</code> Name of Action performed
	 * @param action_type <code>String</code> Type of Action performed
	 * @return BufferedOutputStream - default output stream
	 */
	public BufferedOutputStream exportAlertNotifData(BufferedOutputStream bufferedOutputStream, String delim, String startDate, String endDate, String mac, int contactID, int date_type, String action_name, String action_type) {
		Tracer.traceLog("exportAlertNotifData", "Beginning process for exporting alert logged data based on notifications.", Logger.INFO);
		Connection connection = null;
		Statement statement = null;
		Statement statement2 = null;
		try {
			connection = DBLogger.getConnection();
			Database db = JDBCDriver.getDatabase();
			String query;
			int numWritten = 0;
			// dateParam names the column that the start and end bounds compare against. A
			// date_type of 0, or any value other than 1 and 2, keeps NOTIFICATIONACTION.SENT_DATE.
			String dateParam = "NOTIFICATIONACTION.SENT_DATE";

			ResultSet rs;
			ResultSet rs2;

			if (connection != null) {
				Tracer.traceLog("exportAlertNotifData", "Opened Database Connection.", Logger.INFO);
	
				statement = connection.createStatement();
				statement2 = connection.createStatement();

				String contactName = null;
				// A contact ID of 0 or more is resolved to a name through AlertingThread. The row
				// filter below matches that name, not the ID, inside the details text.
				if (contactID > -1) {
					Contact contact = AlertingThread.getContact(contactID);
					if (contact != null) {
						contactName = contact.getName();
					}
				}
				query = db.getDeviceBasic();
				if (mac != null) {
					if (mac != null) {
						// As in exportAlertData, mac is cut to 19 characters and its quotes are
						// doubled before use.
						if (mac.length() > 19) {mac = mac.substring(0, 19);}
					}
					query = query.concat(" WHERE MAC = '" + mac.replace("'", "''") + "'");
				}
				rs = statement.executeQuery(query);
				boolean z = false;
				String dev;
				int devID = -1;

				SortedMap<Integer, String> devSortedIDList = Collections.synchronizedSortedMap(new TreeMap<Integer, String>());

				if (rs.next()) {
					while (!z) {
						dev = rs.getString(1);
						devID = rs.getInt(2);
						devSortedIDList.put(devID, dev);
						if (!rs.next()) {
							z = true;
						}
					}
				}
				rs.close();
	
				query = db.getNotificationActionCount();
				// ALERTS is joined only when one of its columns is needed: the device filter uses
				// ALERTS.DEVID, and date types 1 and 2 use ALERTS dates.
				if (mac != null || date_type > 0) {
					query = query.concat(" INNER JOIN ALERTS ON NOTIFICATIONACTION.ALERTINSTID=ALERTS.ALERT_INST_ID ");
				}

				if (date_type == 0) {dateParam = "NOTIFICATIONACTION.SENT_DATE";}
				else if (date_type == 1) {dateParam = "ALERTS.ENTRY_DATE";}
				else if (date_type == 2) {dateParam = "ALERTS.CLEAR_DATE";}

				if (startDate != null) {query = query.concat(" WHERE " + dateParam + " >= '" + startDate + "'");}
				if (endDate != null) {
					if (startDate == null) {query = query.concat(" WHERE " + dateParam + " <= '" + endDate + "'");}
					else {query = query.concat(" AND " + dateParam + " <= '" + endDate + "'");}
				}
				if (mac != null) {
					// AND or WHERE is chosen by whether WHERE already appears past the start of
					// the query text, so this relies on the base query from db not containing that
					// word itself.
					if (query.indexOf("WHERE") > 0) {query = query.concat(" AND");}
					else {query = query.concat(" WHERE");}
					if (!devSortedIDList.isEmpty()) {
						query = query.concat(" ALERTS.DEVID=" + devSortedIDList.firstKey());
					}
					else {
						query = query.concat(" ALERTS.DEVID=0");
					}
				}
				if (action_name != null) {
					if (query.indexOf("WHERE") > 0) {query = query.concat(" AND");}
					else {query = query.concat(" WHERE");}
					query = query.concat(" NOTIFICATIONS.ACTION_NAME='" + action_name.replace("'", "''") + "'");
				}
				if (action_type != null) {
					if (query.indexOf("WHERE") > 0) {query = query.concat(" AND");}
					else {query = query.concat(" WHERE");}
					// action_type must parse as a long after trimming. Otherwise the
					// NumberFormatException is caught by the generic handler below, and the export
					// ends before the header is written.
					query = query.concat(" NOTIFICATIONS.ACTION_TYPE=" + Long.parseLong(action_type.trim()) + "");
				}
				// numRows counts the matches for the date, device, action name and action type
				// filters built above, and it decides how many pages the loop fetches.
				rs = statement.executeQuery(query);

				int numRows = 0;
				if (rs.next()) {
					numRows = rs.getInt(1);
				}
				rs.close();

				Tracer.traceLog("exportAlertNotifData", "there are " + numRows + " readings", Logger.INFO);
				try {
					String header = "Sent Date" + delim;
					header = header + "Action Name" + delim;
					header = header + "Action Type" + delim;
					header = header + "Details" + delim;
					header = header + "Alert Name" + delim;
					header = header + "Device Name" + delim;
					header = header + "Alert Entry Date" + delim;
					header = header + "Alert Clear Date" + delim;
					header = header + "Sensor Name" + delim;
					header = header + "Disconnected";
					bufferedOutputStream.write(header.getBytes());
				} catch (IOException ioe) {Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());}

				// Rows are exported only when no contact was asked for or the asked contact was
				// found. A contact ID that does not resolve, or any ID below -1, leaves the file
				// with just the header.
				if ((contactID == -1 && contactName == null) || (contactID > -1 && contactName != null)) {
					int page = 2;
					// pageRows is 300000 here, so counts up to that size run one unlimited ordered
					// query. Larger counts are paged as in exportAlertData.
					int pageRows = 300000;
					int index = 0;
					int total = numRows;
					int loopSize = numRows;
					String alert_name = new String();
					String device_name = null;
					String sent_date, details, action_type_val, action_name_val, entry_date, clear_date, sensor_name;
					String details_temp;
					int disconnect;
	
					do {
						// The ID query repeats the join and the date and device filters. It adds
						// the contact filter, which matches the text Contact: name Text: inside
						// DETAILS.
						query = db.getNotificationActionIDs();
						if (mac != null || date_type > 0) {
							query = query.concat(" INNER JOIN ALERTS ON NOTIFICATIONACTION.ALERTINSTID=ALERTS.ALERT_INST_ID ");
						}
						if (startDate != null) {
							query = query.concat(" WHERE " + dateParam + " >= '" + startDate + "'");
						}
						if (endDate != null) {
							if (startDate == null) {
								query = query.concat(" WHERE " + dateParam + " <= '" + endDate + "'");
							}
							else {
								query = query.concat(" AND " + dateParam + " <= '" + endDate + "'");
							}
						}
						if (mac != null) {
							if (query.indexOf("WHERE") > 0) {query = query.concat(" AND");}
							else {query = query.concat(" WHERE");}
							if (!devSortedIDList.isEmpty()) {
								query = query.concat(" ALERTS.DEVID=" + devSortedIDList.firstKey());
							}
							else {
								query = query.concat(" ALERTS.DEVID=0");
							}
						}
						if (contactName != null) {
							if (query.indexOf("WHERE") > 0) {query = query.concat(" AND");}
							else {query = query.concat(" WHERE");}
							query = query.concat(" NOTIFICATIONACTION.DETAILS LIKE '%Contact: " + contactName.replace("'", "''") + " Text:%'");
						}
						if (loopSize > pageRows) {query = db.addLimit(query, query, index, pageRows, "NOTIFICATIONACTION.NOTIF_INST_ID DESC");}
						else {query = query.concat(" ORDER BY NOTIFICATIONACTION.NOTIF_INST_ID DESC");}
						Tracer.traceLog("exportAlertNotifData", "using query:\n" + query, Logger.INFO);
						Tracer.traceLog("exportAlertNotifData", "index = " + date_type + " dateparam = " + dateParam, Logger.INFO);
						rs = statement.executeQuery(query);
						z = false;
						int notify_inst_id = -1;
						alert_name = new String();
	
						if (rs.next()) {
							while (!z) {
								notify_inst_id = rs.getInt(1);
								query = db.getNotificationActionInformation(notify_inst_id);
								Tracer.traceLog("exportAlertNotifData", "using inner:\n" + query, Logger.INFO);
								rs2 = statement2.executeQuery(query);
								boolean y = false;
	
								if (rs2.next()) {
									while (!y) {
										// Details are prepared for a quoted CSV field: embedded
										// double quotes are doubled, and CR and LF become spaces,
										// so each action record stays on one line.
										sent_date = rs2.getTimestamp(1).toString();
										details = rs2.getString(2);
										details_temp = details.replaceAll("\"", "\"\"");
										details = details_temp;
										details_temp = details.replaceAll("\n", " ");
										details = details_temp;
										details_temp = details.replaceAll("\r", " ");
										details = details_temp;
										action_type_val = rs2.getString(3);
										action_name_val = rs2.getString(4);
										// Action and alert names may be null. When present, their
										// double quotes are doubled because both are written
										// inside quotes.
										if (action_name_val != null) {
											details_temp = action_name_val.replaceAll("\"", "\"\"");
											action_name_val = details_temp;
										}
										alert_name = rs2.getString(5);
										if (alert_name != null) {
											details_temp = alert_name.replaceAll("\"", "\"\"");
											alert_name = details_temp;
										}
										devID = rs2.getInt(6);
										entry_date = "";
										clear_date = "";

										try {
											if (rs2.getTimestamp(7) != null) {
												entry_date = rs2.getTimestamp(7).toString();
											}
											if (rs2.getTimestamp(8) != null) {
												clear_date = rs2.getTimestamp(8).toString();
											}
										}
										catch (final NullPointerException npe) {}
										catch (final SQLException sqle) {}
										catch (final Exception e) {}
										sensor_name = rs2.getString(9);
										disconnect = rs2.getInt(10);

										device_name = "";
										if (!devSortedIDList.isEmpty()) {
											device_name = devSortedIDList.get(devID);
										}
										// The action name, details, alert name and sensor name
										// columns are wrapped in double quotes; the dates, device
										// name and disconnect flag are written unquoted.
										String temp = sent_date + delim;
										temp = temp + "\"" + action_name_val + "\"" + delim;
										// If a plugin class is registered under the stored action
										// type, a new instance is created for each row and its
										// type string is written; otherwise the stored value is
										// written as is. The cast requires the plugin class to be
										// an Action.
										Class<?> actionClass = MainServer.getPluginClass(action_type_val);
										if (actionClass != null) {
											Action a = (Action) actionClass.newInstance();
											temp = temp + a.getTypeString();
										}
										else {
											temp = temp + action_type_val;
										}
										temp = temp + delim;
										temp = temp + "\"" + details + "\"" + delim;
										temp = temp + "\"" + alert_name + "\"" + delim;
										temp = temp + device_name + delim;
										temp = temp + entry_date + delim;
										temp = temp + clear_date + delim;
										temp = temp + "\"" + sensor_name + "\"" + delim;
										temp = temp + disconnect;
										try {
											bufferedOutputStream.write(13);
											bufferedOutputStream.write(10);
											bufferedOutputStream.write(temp.getBytes());
										}
										catch (IOException ioe) {
											Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
										}
										if (!rs2.next()) {
											y = true;
										}
									}
								}
								if (!rs2.isClosed()) {rs2.close();}
								if (!rs.next()) {
									z = true;
								}
							}
						}
						if (!rs.isClosed()) {rs.close();}
	
						index += pageRows;
						page++;
						numWritten += pageRows;
						if (total < pageRows) {pageRows = total % pageRows;}
					} while (numWritten < numRows);
				}
				else {
					Tracer.traceLog("exportAlertNotifData", "Contact ID was passed, however no contact was found with that ID!.", Logger.INFO);
				}
			}
		}
		catch (final NullPointerException npe) {
			// Errors are handled as in exportAlertData: logged, with the partly written stream
			// returned to the caller.
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
		}
	 	catch (final SQLException sqle) {
			Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
		}
		catch (final Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		finally {
			// Each statement and the connection are closed separately, and a failing close is only
			// logged.
			Tracer.traceLog("exportAlertNotifData", "Finished export.", Logger.INFO);
			if (statement != null) {
				try {
					statement.close();
				}
				catch (final SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
					Tracer.traceLog("exportAlertNotifData", "Closed Database Connection.", Logger.INFO);
				}
				catch (SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
			if (statement2 != null) {
				try {
					statement2.close();
				}
				catch (final SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
		}
		return bufferedOutputStream;
	}
}
