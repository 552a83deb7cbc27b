package com.pelmetra.manager.jdbc;

/**
 * The exporting status of running database exports.
 * 
 */
public class DBExportStatus {

	/**
	 * All state is static, so every instance shares one export status; constructing a new instance
	 * resets progress, even while an export is running.
	 */
	private static String targetHost, targetName, targetUser;
	/** Whether an export is currently running */
	public static boolean running;
	/**
	 * Tables are numbered 1 to 7 in getProgress, matching totalTables; number 8 means the whole
	 * export. totalTables is not reset by the constructor.
	 */
	private static int currentTable, totalTables = 7, dev_copied, dev_total,
		sen_copied, sen_total, rt_copied, rt_total, read_copied, read_total,
		alert_copied, alert_total, notif_copied, notif_total, webaccess_copied, webaccess_total;

	/**
	 * Initialization of class variables.
	 */
	public DBExportStatus() {
		targetName = "";
		targetHost = "";
		targetUser = "";
		// Resetting copied and total to zero makes every progress read 0.0 until the export sets
		// new counts.
		dev_copied = sen_copied = rt_copied = read_copied = alert_copied = notif_copied = webaccess_copied = 0;
		dev_total = sen_total = rt_total = read_total = alert_total =  notif_total = webaccess_total = 0;
		currentTable = 0;
		running = false;
	}

	/**
	 * Set the connection string parameter data.
	 * @param dbname The name of the target database
	 * @param dbhost The hostname or ip address of the host database
	 * @param tPWd The password for the target machine DMNA (not stored)
	 * @param username The username of the target machine DMNA.
	 */
	public void setParams(String dbname, String dbhost, String tPWd, String username) {
		// The password parameter is accepted but never stored. This instance method writes the
		// shared static fields.
		DBExportStatus.targetName = dbname;
		DBExportStatus.targetHost = dbhost;
		DBExportStatus.targetUser = username;
	}

	/**
	 * Sets the current table that the export is starting.
	 * @param value The number corresponding to the current table
	 */
	public static void setTableNumber(int value) { currentTable = value; }

	/**
	 * Sets the number of devices that have been copied to the target machine
	 * thus far.
	 * @param value The number of device records copied thus far
	 */
	public static void setDevCopied(int value) { dev_copied = value; }

	/**
	 * Sets the number of sensors that have been copied to the target machine thus far.
	 * @param value The number of sensor structures that have been copied thus far
	 */
	public static void setSenCopied(int value) { sen_copied = value; }

	/**
	 * Sets the number of readtime records that have been copied to the target thus far.
	 * @param value The number of readtime records copied thus far
	 */
	public static void setReadTimeCopied(int value) { rt_copied = value; }

	/**
	 * Sets the number of readRaw records that have been copied to the target thus far.
	 * @param value The number of readRaw records copied thus far
	 */
	public static void setReadCopied(int value) { read_copied = value; }

	/**
	 * Sets the number of Alert records that have been copied to the target thus far.
	 * @param value The number of alert records copied thus far
	 */
	public static void setAlertCopied(int value) { alert_copied = value; }

	/**
	 * Sets the number of Alert Notifications that have been copied to the target thus far.
	 * @param value The number of alert notifications copied thus far
	 */
	public static void setNotifCopied(int value) { notif_copied = value; }

	/**
	 * Sets the number of web access records that have been copied to the target thus far.
	 * @param value The number of web access records copied thus far
	 */
	public static void setWebCopied(int value) { webaccess_copied = value; }

	/**
	 * Sets the total number of device progressions for this table.
	 * @param value The total number of devices in this table
	 */
	public static void setDevTotal(int value) { dev_total = value; }

	/**
	 * Sets the total number of sensor progressions for this table.
	 * @param value The total number of sensors in this table
	 */
	public static void setSenTotal(int value) { sen_total = value; }

	/**
	 * Sets the total number of readtime progressions for this table.
	 * @param value The total number of readtime progressions for this table
	 */
	public static void setReadTimeTotal(int value) { rt_total = value; }

	/**
	 * Sets the total number of readRaw progressions for this table.
	 * @param value The total number of readRaw progressions for this table
	 */
	public static void setReadTotal(int value) { read_total = value; }

	/**
	 * Sets the total number of alert progressions for this table.
	 * @param value The total number of alert progressions for this table
	 */
	public static void setAlertTotal(int value) { alert_total = value; }

	/**
	 * Sets the total number of alert notifications contained within this table
	 * for progression tracking purposes.
	 * @param value The total number of alert notifications.
	 */
	public static void setNotifTotal(int value) { notif_total = value; }

	/**
	 * Sets the total number of web access records to be progressed through for export
	 * purposes.
	 * @param value The number of web access records to be exported
	 */
	public static void setWebTotal(int value) { webaccess_total = value; }

	/**
	 * Returns the progress in copying the devices table to the target host
	 * @return The progress
	 */
	public static double getDevProgress() { return getProgress(1); }

	/**
	 * Returns the progress in copying the sensors table to the target host
	 * @return The progress
	 */
	public static double getSenProgress() { return getProgress(2); }

	/**
	 * Returns the progress in copying the readtime table to the target host
	 * @return The progress
	 */
	public static double getReadtimeProgress() { return getProgress(3); }

	/**
	 * Returns the progress in copying the readRaw table to the target host
	 * @return The progress
	 */
	public static double getReadProgress() { return getProgress(4); }

	/**
	 * Returns the progress in copying the alert table to the target host
	 * @return The progress
	 */
	public static double getAlertProgress() { return getProgress(5); }

	/**
	 * Returns the progress in copying the alert notifications table to the target host.
	 * @return The progress
	 */
	public static double getNotifProgress() { return getProgress(6); }

	/**
	 * Returns the progress in copying the web access table to the target host.
	 * @return The progress
	 */
	public static double getWebAccessProgress() { return getProgress(7); }

	/**
	 * Returns the progress in copying the entire host database to the target host.
	 * @return The progress
	 */
	public static double getTotalProgress() { return getProgress(8); }

	/**
	 * Returns the currently transferring table as an integer from 1 to N where 
	 * N is the total number of tables in the database.
	 * @return The current table being copied as an integer.
	 */
	public static int getCurrentTable() { return currentTable; }

	/**
	 * Returns the total number of tables in this database which will be transferred.
	 * @return Integer value of total tables.
	 */
	public static int getTotalTables() { return totalTables; }

	/**
	 * Returns the current table progress which is essentially the progress
	 * within the current table being copied to the target host.
	 * @return The tables progress
	 */
	public static double getTableProgress() { return getProgress(getCurrentTable()); }

	/**
	 * Returns the progress of a table copy process.
	 * @param table The table being copied
	 * @return The progress
	 */
	public static double getProgress(int table) {
		// Any table number outside 1 to 8 leaves both counts at zero and yields 0.0. This includes
		// 0, the current table before an export starts.
		int copied = 0, total = 0;
		switch(table) {
			case 1:
				copied = dev_copied;
				total = dev_total;
				break;
			case 2:
				copied = sen_copied;
				total = sen_total;
				break;
			case 3:
				copied = rt_copied;
				total = rt_total;
				break;
			case 4:
				copied = read_copied;
				total = read_total;
				break;
			case 5:
				copied = alert_copied;
				total = alert_total;
				break;
			case 6:
				copied = notif_copied;
				total = notif_total;
				break;
			case 7:
				copied = webaccess_copied;
				total = webaccess_total;
				break;
			case 8:
				copied = (dev_copied + sen_copied + rt_copied + read_copied + 
						  alert_copied + notif_copied + webaccess_copied);
				total = (dev_total + sen_total + rt_total + read_total + 
						 alert_total + notif_total + webaccess_total);
				// Once the last table reports full progress, overall progress is forced to 1.0,
				// even when earlier tables' copied counts lag their totals. It calls
				// getProgress(7), not 8, so there is no recursion.
				if(getCurrentTable() == 7 && getProgress(7) == 1) copied = total;
				break;
		}
		// A zero total avoids division by zero. A zero or negative count also reports 0.0.
		if(total > 0 && copied > 0) {
			// Progress is truncated to whole percent, then clamped. For example, 2 of 3 gives
			// 66.67, so 66 and 0.66; 12 of 10 gives 120, which returns 1.0.
			int num = (int)(((double)copied / (double)total) * 100);
			if((double)((double)num / (double)100) > 1.0) return 1.0;
			else return (double)((double)num / (double)100);
		}
		else return 0.0;
	}

	/**
	 * Returns the target database's name.
	 * @return The database name
	 */
	public static String getTargetDB() { return targetName; }

	/**
	 * Returns the host that the database is being copied to.
	 * @return The targets address
	 */
	public static String getTargetHost() { return targetHost; }

	/**
	 * Returns the username used to access the target export database
	 * with.
	 * @return The username
	 */
	public static String getTargetUser() { return targetUser; }

	/**
	 * Used by the export db method to set the status as running.
	 * @param bool Call with true or false depending on whether
	 * 	the export is running or not...
	 */
	public static void setRunning(boolean bool) { running = bool; }

	/**
	 * Checks whether there is an actively running export in progress.
	 * @return Export status
	 */
	public static boolean isRunning() { return running; }

}
