package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.alerts.Alert;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.jdbc.dbfactory.H2Database;
import com.pelmetra.manager.jdbc.dbfactory.MSSQLDatabase;
import com.pelmetra.manager.jdbc.dbfactory.MySQLDatabase;
import com.pelmetra.manager.jdbc.dbfactory.PostgresDatabase;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * DBLogger is a thread that continually runs logging device data on a periodic 
 * basis. Management of the data accessed and the logging of it is managed through
 * use of the JDBCDriver class. The delay between logging runs is the logging
 * interval in seconds.
 * 
 */
public class DBLogger extends Thread implements Runnable {

	/** A sorted map of the current devices tracked by DMNA. More specifically,
	 * this is the devices tracked by DBLogger's own thread and is filled with
	 * data from the GetData class.
	 */
	private static SortedMap<String, Device> devices;
	/** Whether this thread has been stopped. In order to stop, this thread
	 * must be stopped manually via use of the stopLogging() method found herein.
	 */
	private static boolean stopped;
	/** The interval in seconds at which this log will loop through data points. */
	private static int LOG_INTERVAL = 300;
	/** A JDBC driver that will be used to access a database. */
	private static JDBCDriver driver;
	/** A boolean flag for whether this thread is enabled or not */
	private static boolean enabled = false;
	/** A boolean flag for whether this thread is enabled to log alerts or not. */
	private static boolean alertsEnabled = false;
	/** Whether this thread is currently running */
	private static boolean running = false;
	/** Whether this thread has completed its initial setup. */
	private static boolean loaded = false;
	/** An instance of the GraphStatus class that will control progression
	 * in use of the graphs. This class essentially governs how to show the
	 * progress of the graphs effectively. */
	public static GraphStatus devStatus;
	/** A variable to hold the days date at a specified hour to the
	 * next day at a specified hour such that only once a day we will
	 * go through and clean up the database.
	 */
	public static Date dbCleanup = null;

	/**
	 * Closes this class's logical database connection which is termed
	 * JDBCDriver's closeDB() method.
	 */
	public static void closeDB() {
		// Every method that calls driver directly throws NullPointerException until run() has
		// created the driver. Only getConnection and getDifferentDBConnection check for null and
		// return null instead.
		driver.closeDB();
	}

	/**
	 * A web access auditting function that logs all web accesses to the 
	 * database.
	 * @param time The timestamp of the access
	 * @param user The user name, if any
	 * @param host The remote host
	 * @param action The requested URI
	 */
	public static void logWebAccess(String time, String user, String host, String action) {
		driver.logWebAccess(time, user, host, action);
	}

	/**
	 * A function to export the history logs recorded for this box on an
	 * interval.  This can be exported such that it copies this sites 
	 * transaction history logs over to another computer.
	 * @param dbhost The hostname or ip address of the host database
	 * @param dbname The name of the target database
	 * @param dbuser The username of the target machine DMNA.
	 * @param dbport The port number to attempt to connect with.
	 * @param dbpass The DMNA Manager password for the target machine
	 */
	public static void exportLoggedData(String dbhost, String dbname, String dbuser, int dbport, String dbpass, String dbPort) {
		driver.exportLoggedData(dbhost, dbname, dbuser, dbport, dbpass, dbPort);
	}
	/**
	 * A function to copy over the latest version of the tables from this
	 * DMNA instance to the target database.
	 * @param dbhost The hostname or ip address of the host database
	 * @param dbname The name of the target database
	 * @param dbuser The username of the target machine DMNA.
	 * @param dbport The port number to attempt to connect with.
	 * @param dbpass The DMNA Manager password for the target machine
	 * @return The result returned by the driver
	 */
	public static int checkDatabaseTables(String dbhost, String dbname, String dbuser, int dbport, String dbpass, String dbPort) {
		return driver.checkDatabaseTables(dbhost, dbname, dbuser, dbport, dbpass, dbPort);
	}

	/**
	 * Updates a device in the database.
	 * 
	 * @param d The device to log to the database
	 */
	public static void updateDevice(Device d) {
		driver.updateDevice(d);
	}

	/**
	 * Logs ping data from illegal devices (those outside of DMNA's reach) to
	 * the database for graphing/tracking purposes.
	 * 
	 * @param d The ping device that is illegal and we should ping.
	 */
	public static void logPingData(Device d) {
		driver.logPingData(d);
	}

	/**
	 * Logs an alert to the database that was generated.  This method should
	 * be called on all possible alerts that can be generated like alarms
	 * and warnings.
	 * 
	 * @param alert The alert to log to the database.
	 * @param reading The reading associated with the alert.
	 * @param alertCode The alert code of the alert.
	 * @return The result returned by the driver.
	 */
	public static int logAlert(Alert alert, double reading, int alertCode) {
		return driver.logAlert(alert, reading, alertCode);
	}

	/**
	 * Logs a clearing alert to the alerts table in the database. This method
	 * should be called by the alerts handler whenever an alert is cleared via
	 * an expiration date reaching or when a device manually has its status reset.
	 * 
	 * @param idcode The ID code of the alert that is to be cleared.
	 */
	public static void logClearAlert(int idcode, int alertCode, Date tstamp) {
		driver.logClearAlert(idcode, alertCode, tstamp);
	}

	/**
	 * Logs a scheduled task alert to the database.
	 * 
	 * @param alertCode The alert code for the given alert type.
	 * @return The generated ID code for this alert to be used as a cross
	 * 		   reference with any associated notifications to be sent out.
	 */
	public static int logScheduledTaskAlert(int alertCode) {
		return driver.logScheduledTaskAlert(alertCode);
	}

	/**
	 * Logs an alert notification for tracking of alert notifications sent. The method
	 * returns the ID code of the notification log entry in order to support cross
	 * referencing the notification with success codes like a read receipt.  In addition,
	 * the IDCode given as a parameter needs to be a reference to the initial alert record
	 * along with the tables primary key.
	 * 
	 * @param notifType The type of notification sent: Email, SendMail, etc.
	 * @param recipient The recipient of this notification
	 * @param subject A sub category to further describe the notification (Optional)
	 * @param content The content that was sent (Optional)
	 * @return The message code/identifier
	 */
	public static int logAlertNotification(int idCode, Date tstamp, int notifType, int status,
										   String recipient, boolean srcIsIP, 
										   String recipientCode, String subject, String content) {
		return driver.logAlertNotification(idCode, tstamp, notifType, status, recipient, srcIsIP, recipientCode, subject, content);
	}

	/**
	 * Updates a notification in the database for accounting purposes. This method is used
	 * more for returning call backs than for the initial notification recording.
	 * 
	 * @param alertCode The alert code of the alert
	 * @param idCode The idcode used as the uid for alert notifications in the database
	 * @param notificationType The notification type that was attempted.
	 * @param recipient The recipient of the notification
	 */
	public static void updateNotification(String alertCode, int idCode, int notificationType, String recipient) {
		driver.updateNotification(alertCode, idCode, notificationType, recipient);
	}

	/**
	 * Updates the action status of a notification.
	 * 
	 * @param notificationId The primary key numeric ID of the notification
	 * @param status The status
	 */
	public static void updateActionStatus(int notificationId, int status) {
		driver.updateActionStatus(notificationId, status);
	}

	/**
	 * Updates a notification for tracking purposes.  Updates the
	 * time of notification such that record is more accurate as to when the message
	 * was actually sent.
	 * @param notificationId Primary key number ID of the notification
	 * @param date The date the notification was sent
	 */
	public static void updateNotificationTime(int notificationId, Date date) {
		driver.updateNotificationTime(notificationId, date);
	}

	/**
	 * Tests the database connection for problems such as the user
	 * not having rights or not.
	 * @return A message indicating the error and its type.
	 */
	public static String testDatabaseConnection() {
		return driver.testDatabaseConnection();
	}

	/**
	 * Checks all alert status's to see if any alarms were tripped.
	 */
	public static void checkLoggedAlarmStatus() {
		driver.checkLoggedAlarmStatus();
	}

	/**
	 * Retrieves the GraphStatus object which can be used
	 * find the status of the progress graph thread.
	 * @return The GraphStatus object
	 */
	public static GraphStatus getGraphingStatus() { return devStatus; }

	/**
	 * Sets the progress of a graph to finished.
	 * @param name The name of the graph
	 */
	public static void setGraphFinished(String name) { devStatus.setProgress(name, 1.0); }

	/**
	 * Returns the progress of the given graph.
	 * @return The progress
	 */
	public static String getProgress(String name) {
		return devStatus.getProgress(name);
	}

	/**
	 * Sets the progression to the specified value for the specified graph.
	 * @param name The name of the graph
	 * @param value The value
	 */
	public static void setProgress(String name, double value) { devStatus.setProgress(name, value); }

	/**
	 * Checks to see if any graphs have finished and should be cleared
	 * out from record.
	 */
	public static void checkGraphs() { devStatus.checkGraphs(); }

	/**
	 * Sets the progression indicated for the specified device graph
	 * @param name The name of the graph
	 * @param value The value to be set
	 */
	public static void setProgIncrement(String name, double value) { devStatus.setProgress(name, value); }

	/**
	 * Increments the graph progression.
	 * @param name The name of the graph
	 */
	public static void incProgress(String name) { devStatus.incProgress(name); }

	/**
	 * Adds a status message to a graph.
	 * 
	 * @param name The name of the graph to update the message of.
	 * @param value The new message string to use.
	 */
	public static void updateMessage(String name, String value) { devStatus.updateMessage(name, value); }

	/**
	 * Sets the code to use when displaying a message.
	 * 
	 * @param name The name of the graph to update the code of.
	 * @param value The code to update to.
	 */
	public static void updateCode(String name, int value) { devStatus.updateCode(name, value); }

	/**
	 * Adds a new graph to track.
	 * @param name The name of the device to track
	 * @param msg The inital message to start with
	 * @param eta The estimated time to complete
	 * @param buttonName The name of the cancel button that a user can use.
	 */
	public static void addGraph(String name, String msg, String eta, String buttonName) {
		devStatus.addGraph(name, msg, eta, buttonName);
	}

	/**
	 * Deletes old entries in the database for devices from a given point in time. This can be a value
	 * in days or months in the past.
	 * 
	 * @param devid The device to delete from (the MAC address of the device)
	 * @param recordType The record type to delete
	 * @param timeType The timetype for deleting data
	 * @param time The time value to delete all entries from
	 */
	public static void deleteData(String devid, String recordType, String timeType, int time) {
		driver.deleteData(devid, recordType, timeType, time);
	}

	/**
	 * Deletes old web access entries in the database from a given point in time. This can be a value
	 * in days or months in the past.
	 * 
	 * @param type Specifies the backup table only as string until flat structure deleted.
	 * @param timeType The timetype for deleting data
	 * @param time The time value to delete all entries from.
	 */
	public static void deleteWebAccessData(String type, String timeType, int time) {
		driver.deleteWebAccessData(type, timeType, time);
	}

	/**
	 * Deletes old alert entries in the database from a given point in time. This can be a value
	 * in days or months in the past.
	 * 
	 * @param recordType Specifies the record type only as string until flat structure deleted.
	 * @param timeType The timetype for deleting data
	 * @param notifType The notification type
	 * @param time The time value to delete all entries from.
	 */
	public static void deleteAlertData(String recordType, String timeType, String notifType, int time) {
		driver.deleteAlertData(recordType, timeType, notifType, time);
	}

	/**
	 * Deletes selected data from the database.  Please make sure
	 * if you use this that you validate that the data being deleted
	 * is actually the correct stuff since we are not putting up
	 * any validation.
	 * @param recordType The table to delete data from.
	 * @param devMacs The MAC address of devices to prune
	 */
	public static void deleteSensorData(String recordType, ArrayList<String> devMacs) {
		driver.deleteSensorData(recordType, devMacs);
	}

	/**
	 * Deletes selected data from the database.  Please make sure
	 * if you use this that you validate that the data being deleted
	 * is actually the correct stuff since we are not putting up
	 * any validation.
	 * @param recordType The table to delete data from.
	 * @param types The names/type of alarms to remove
	 */
	public static void deleteAlertData(String recordType, ArrayList<String> types) {
		driver.deleteAlertData(recordType, types);
	}

	/**
	 * A function to clear the logfile and recreate the database tables.
	 */
	public static void clearLogfile() {
		driver.clearLogfile();
		// Tables are recreated right after clearing, on a fresh connection that this method
		// closes. createTables is still called if the connection is null.
		Connection conn = driver.getConnection();
		Tracer.traceLog("clearLogfile", "Opened Database Connection.", Logger.INFO);
		driver.createTables(JDBCDriver.getDatabase(), conn);
		if(conn != null) {
			try {
				conn.close();
				Tracer.traceLog("clearLogfile", "Closed Database Connection.", Logger.INFO);
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
	}

	/**
	 * Publicly creates the required database tables.
	 */
	public static void createTables(int type, Connection conn) {
		// Type codes are 0 H2, 1 MySQL, 2 PostgreSQL and 3 MSSQL; any other value falls back to
		// H2.
		Database db = null;
		switch(type) {
			case 0 :
				db = new H2Database();
				break;
			case 1 :
				db = new MySQLDatabase();
				break;
			case 2 :
				db = new PostgresDatabase();
				break;
			case 3 :
				db = new MSSQLDatabase();
				break;
			default :
				db = new H2Database();
		}
		driver.createTables(db, conn);
	}

	/**
	 * Static method used to improve efficiency and connectivity on the part of the database
	 * caching system. Now multiple connections are managed from a central location by one
	 * JDBCDriver class.
	 * @return A connection to the database setup by JDBCDriver
	 */
	public static Connection getConnection() {
		if(driver != null) return driver.getConnection();
		Tracer.traceLog("dblogger-getConnection", "Unable to get connection as driver was not initialized.");
		return null;
	}

	/**
	 * Static method used to get a different database connection.
	 * @return A connection to the database requested
	 */
	public static Connection getDifferentDBConnection(String conn, String username, String password) {
		if(driver != null) return driver.getDifferentDBConnection(conn, username, password);
		Tracer.traceLog("dblogger-getDifferentDBConnection", "Unable to get connection as driver was not initialized.");
		return null;
	}

	/**
	 * Checks whether the logging thread is currently running.
	 * @return The running status
	 */
	public static boolean isRunning() { return running; }

	/**
	 * Gets the database loggers interval that it tries and collects data
	 * from devices within DMNA.
	 * 
	 * @return The LOG_INTERVAL int.
	 */
	public static int getInterval() { return LOG_INTERVAL; }

	/**
	 * Sets the logging interval to the specified integer. This value
	 * becomes the logging interval at which the database logger
	 * will check for device information. The interval must be set to a minimum
	 * value of 15 seconds.
	 * 
	 * @param value The integer specifying the interval time in seconds.
	 */
	public static void setInterval(int value) {
		//We want a minimum interval of 15 seconds.
		if(value < 15) value = 15;
		// Values below 15 are raised to 15; for example, 10 becomes a 15 second interval. No upper
		// bound is applied.
		LOG_INTERVAL = value;
	}

	/**
	 * Sets that the logging should be stopped
	 * based upon another thread's request to have it done.
	 */
	public static void stopLogging() { stopped = true; }

	/**
	 * Restarts this class's logging thread forcefully.
	 */
	public void restart() { stopped = false; new Thread(this).start(); }

	/**
	 * Constructor of this class.  Reads the logging interval and enabled state
	 * from the properties and schedules the first database cleanup.
	 */
	public DBLogger() {
		Tracer.traceLog("dbLogger", "Initializing Logging Process.", Logger.INFO);
		// The constructor replaces the shared map and graph status, so a second instance discards
		// the devices and graphs tracked by the first.
		devices = Collections.synchronizedSortedMap(new TreeMap<String, Device>());
		devStatus = new GraphStatus();
		stopped = false;
		// A non-numeric log_interval property throws NumberFormatException out of the constructor.
		if(DMReader.newProps.getProperty("settings.log_interval") != null) setInterval(Integer.parseInt(DMReader.newProps.getProperty("settings.log_interval")));
		setLogging(checkEnabled());
		
		//Sets up the db cleanup thread's delay timer
		GregorianCalendar calendar = new GregorianCalendar();
		// The first PostgreSQL cleanup is due 24 hours after construction.
		calendar.add(GregorianCalendar.HOUR, 24);
		dbCleanup = calendar.getTime();

	}

	/**
	 * The main run method of the DBLogger class.  This thread managed all devices
	 * contained within DMNA's reach and managed their logging based upon the
	 * default interval set or a interval set by the user.
	 * 
	 */
	@Override
	public void run() {
		// Default thread names are "Thread-" plus a number, so substring(6) keeps "-N" and gives
		// "DBLThread-N". A name shorter than six characters would throw here.
		setName("DBLThread" + getName().substring(6));
		Tracer.traceLog("dbLogger", "Starting Logging Process.", Logger.INFO);
		Tracer.traceLog("dbLogger", "Before initializing driver.", Logger.DEBUG);
		// A new driver is created each time run() starts, including after restart().
		driver = new JDBCDriver();
		Tracer.traceLog("dbLogger", "after initializing driver.", Logger.DEBUG);

		//Indicate that this class is loaded...
		DBLogger.loaded = true;

		while(!stopped) {
			running = true;
			enabled = checkEnabled();
			alertsEnabled = checkAlertsEnabled();
			
			// Cleanup runs at most once per 24 hours. The next time is counted from when the
			// cleanup finished, so the schedule drifts later by each cleanup's duration.
			if(JDBCDriver.getDBTypeString().compareToIgnoreCase("PostgreSQL") == 0 && new Date().compareTo(dbCleanup) >= 0) {
				driver.dbCleanUpPostgresql();
				//Setup the next time to perform the database cleanup again
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.add(GregorianCalendar.HOUR, 24);
				dbCleanup = calendar.getTime();
			}
			
			// Waits at most 16 seconds for GetData to load, then logs anyway with whatever data it
			// has.
			int slept = 16;
			while(!GetData.isLoaded() && slept > 0) {
				try{ sleep(1000); } catch(InterruptedException e) {}
				if(slept > 0) slept--;
			}

			if(enabled) {
				Tracer.traceLog("dbLogger","Starting Logging Run.", Logger.INFO);

				try {
					// putAll only adds or replaces entries. Devices that GetData no longer holds
					// stay here until removeDevice removes them.
					devices.putAll(GetData.getDevData());
					Tracer.traceLog("dbLogger","****************************", Logger.INFO);
					Tracer.traceLog("dbLogger", "Running device logging process.", Logger.INFO);
					Tracer.traceLog("dbLogger","****************************", Logger.INFO);

					//Now loop through the devices and have their data logged.
					if(!devices.isEmpty()) {
						Set<String> keys = devices.keySet();
						// Iterating a synchronized map's key set requires holding the map's lock.
						// While a run holds it, removeDevice blocks until the run finishes.
						synchronized(devices) { logData(keys); }
					}
					else Tracer.traceLog("dbLogger", "Devices structure was empty.", Logger.INFO);
				}
				catch(NullPointerException e) { Tracer.traceLog("dbLogger", "Issues attempting to retrieve devices from GetData.", Logger.INFO); }
				Tracer.traceLog("dbLogger", "Completed Logging Run", Logger.INFO);
			}
			else {
				try {
					devices.putAll(GetData.getDevData());
					Tracer.traceLog("dbLogger","****************************", Logger.INFO);
					Tracer.traceLog("dbLogger", "Running basic device logging process (sensor data logging was disabled).", Logger.INFO);
					Tracer.traceLog("dbLogger","****************************", Logger.INFO);

					if(!devices.isEmpty()) {
						synchronized(devices) {
							Iterator<String> keys = devices.keySet().iterator();
							// enabled is false in this branch, so only alertsEnabled lets the loop
							// log basic device records.
							while(keys.hasNext() && !stopped && (enabled || alertsEnabled)) {
								String next = keys.next().toString();
								Device d = devices.get(next);
								driver.logDevice(d);
							}
						}
					}
				}
				catch(NullPointerException e) { Tracer.traceLog("dbLogger", "Issues attempting to retrieve devices from GetData.", Logger.INFO); }
			}
			//Delay until its time to run again...
			try {
				// Sleeping in one-second steps lets stopLogging end the wait within a second. When
				// logging is disabled the wait ends after one second, so the basic pass repeats
				// roughly every second.
				int sleeps = LOG_INTERVAL;
				do { sleep(1000); sleeps--; if(stopped || !enabled) { sleeps = 0; } }
				while(sleeps > 0);
			} catch(InterruptedException ie) { }
		}
		// running stays true from the first loop until the thread exits.
		running = false;
		Tracer.traceLog("dbLogger", "Logging process has been stopped/disabled!", Logger.INFO);
	}

	/**
	 * Checks if logging is enabled via the properties file.
	 * @return Whether it is enabled or not
	 */
	public static boolean checkEnabled() {
		// A missing property means enabled. Any value other than "true", ignoring case, means
		// disabled.
		if(DMReader.newProps.getProperty("settings.log_data") != null) {
			String s = DMReader.newProps.getProperty("settings.log_data");
			Tracer.traceLog("checkEnabled", "Logging enabled: " + s, Logger.INFO);
			if(s != null) {
				if(s.compareToIgnoreCase("true") == 0) return true;
				else return false;
			}
			else {
				Tracer.traceLog("checkEnabled", "Enabling logging was not found, setting to default setting.", Logger.INFO);
				return true;
			}
		}
		else {
			//Not in the properties file, set the default
			Tracer.traceLog("checkEnabled", "Enabling logging was not found, setting to default setting.", Logger.INFO);
			return true;
		}
	}

	/**
	 * Checks whether alert logging is enabled and should be logged or not.
	 * @return Whether to add to log or not.
	 */
	public static boolean checkAlertsEnabled() {
		// A missing property enables alert logging; any value other than "true", ignoring case,
		// disables it.
		String val = DMReader.newProps.getProperty("settings.log_alert_data");
		if(val != null) {
			return val.equalsIgnoreCase("true");
		}
		else {
			Tracer.traceLog("checkAlertsEnabled", "Enabling alert logging was not found, setting to default setting");
			return true;
		}
	}

	/**
	 * Sets the logging boolean to the passed in value setting.
	 * @param bool The boolean value to set logging to.
	 */
	public static void setLogging(boolean bool) { enabled = bool; }
	/** Returns the logging boolean. @return The enabled status of the logging boolean. */
	public static boolean getEnabled() { return enabled; }

	/**
	 * Sets the alert logging status.
	 * @param bool The boolean value to set logging to.
	 */
	public static void setAlertsEnabled(boolean bool) { alertsEnabled = bool; }
	/** Returns the enabled alert logging status.
	 *  @return The alert logging status */
	public static boolean getAlertsEnabled() { return alertsEnabled; }
	/**
	 * Returns the stop thread status of this class.
	 * @return The stop status of this thread
	 */
	public static boolean isStopped() { return stopped; }

	/**
	 * Returns the num of devices contained within the system.
	 * @return The number
	 */
	private static int getNum() { return devices.size(); }

	/**
	 * Updates the devices data in the database.  The devices in this case
	 * is termed to be in-bound devices and all in-bound devices should be 
	 * used with this method for data logging.
	 * 
	 * @param keys The different devices that have their data obtained
	 * 			   by DMNA.
	 */
	private void logData(Set<String> keys) {
		// Caller must hold the devices lock. stopLogging and disabling logging both end the run
		// after the current device.
		Iterator<String> keysIt = keys.iterator();
		while(keysIt.hasNext() && !stopped && enabled) {
			String next = keysIt.next().toString();
			Device d = devices.get(next);
			// PING and AXIS devices are always logged by ping. Other devices log sensor data only
			// when their status is positive and they have a structure.
			if(d.getType() != Device.PING && d.getType() != Device.AXIS) {
				if(d.getStatus() > 0) {
					if(d.getStructure() != null) {
						Tracer.traceLog("logData", "Attempting to log data for " + d.getName() + " discovered at " + d.getStringIp(), Logger.INFO);
						driver.logSensorData(d.getStructure(), d);
					}
					else {
						Tracer.traceLog("logData", "skipping log of this device.", Logger.INFO);
						Tracer.traceLog("logData", "Device data structure was empty for device: " + d.getName() +
								" IP: " + d.getIp() + " mac: " + d.getMacAddress(), Logger.INFO);
					}
				}
				else {
					Tracer.traceLog("logData", "Device " + d.getName() + " was not discovered so we will not log the sensor data.", Logger.INFO);
					// Undiscovered devices still get their device record updated, just without
					// sensor data.
					updateDevice(d);
				}
			}
			else {
				//We are gonna have to ping the device instead!
				Tracer.traceLog("logData", "Attempting to log data for ping: " + d.getName() + " at " + d.getStringIp(), Logger.INFO);
				logPingData(d);
			}
			// Half a second between devices, so for example 120 devices add about 60 seconds to a
			// run before the interval wait begins.
			try { Thread.sleep(500); } catch (InterruptedException ie) { }
		}
	}

	/**
	 * Returns the device data currently held by GetData.
	 * 
	 * @return The devices being tracked
	 */
	public static SortedMap<String, Device> getDevices() { return GetData.getDevData(); }

	/**
	 * Removes the specified device from the logging list of devices.
	 * 
	 * @param MAC The MAC address of the device to remove.
	 * @return True for success false for unsuccessful
	 */
	public static boolean removeDevice(String MAC) {
		try {
			Tracer.traceLog("DBL-removeDevice", "Request received to remove device with MAC address of " + MAC, Logger.INFO);
			if(!devices.isEmpty()) {
				// Succeeds only when MAC equals a key of the logging map. The result is false when
				// the map is empty, the key is absent, or an exception is caught.
				Device remove = (Device)devices.remove(MAC);
				if(remove != null) {
					Tracer.traceLog("DBL-removeDevice", "Successfully removed " + remove.getName() + " at IP " + remove.getStringIp()
							+ " with MAC " + MAC + " from logging.", Logger.INFO);
					return true;
				}
				Tracer.traceLog("DBL-removeDevice", "Failed to remove device with MAC address of " + MAC + " from logging.", Logger.INFO);
				return false;
			}
			else Tracer.traceLog("DBL-removeDevice", "Failed to remove device with MAC address of " + MAC + " from logging as it was not in list.", Logger.INFO);
		}
		catch(NullPointerException e) { Tracer.traceLog("DBL-removeDevice", "NullPointerException occured.", Logger.INFO); Logger.writeJava(e.getStackTrace(), e.getMessage()); }
		catch(Exception e) { Tracer.traceLog("DBL-removeDevice", "Exception occured.", Logger.INFO); Logger.writeJava(e.getStackTrace(), e.getMessage()); }
		return false;
	}

	/**
	 * Checks to see if this thread has finished loading/initializing.
	 * @return The status of this thread.
	 */
	public static boolean isLoaded() { return loaded; }

}
