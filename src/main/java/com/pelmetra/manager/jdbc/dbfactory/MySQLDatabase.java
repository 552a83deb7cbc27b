/*
 * Supplies the MySQL form of each SQL statement and connection setting the Database base type asks
 * for: table and index DDL, INSERT text for devices, alerts, notification actions and web access,
 * ALTER statements that reshape an older schema, a pooled data source and driver loading. The DDL
 * lives in instance fields that the getCreate and index getters return unchanged, and every INSERT
 * is built by concatenating argument values into the SQL text. The caller runs the strings, and
 * the foreign keys set the order: DEVICES before SENSORS and READINGTIME, those two before
 * READING, and ALERTS before NOTIFICATIONACTION.
 */
package com.pelmetra.manager.jdbc.dbfactory;

import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.logger.Logger;
import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.Timestamp;

import javax.sql.ConnectionPoolDataSource;

public class MySQLDatabase extends Database {
	/**
	 * DEVICES is the root of the schema; SENSORS and READINGTIME both point at DEV_ID, so this
	 * table must exist first. NAME and IP share the width Database.NAME_SIZE, which the ALTER
	 * getters below reuse.
	 */
	private String createDevSql = "CREATE TABLE IF NOT EXISTS DEVICES "
			+ "(DEV_ID INT NOT NULL PRIMARY KEY AUTO_INCREMENT, "
			+ "ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
			+ "NAME VARCHAR(" + Database.NAME_SIZE + ") NOT NULL, "
			+ "IP VARCHAR(" + Database.NAME_SIZE + ") NOT NULL, "
			+ "MAC VARCHAR(19) NOT NULL, " + "TYPE " + "VARCHAR(4) NOT NULL,"
			+ "STATUS INT NOT NULL DEFAULT 1" + ")";

	/**
	 * The DEVPK constraint makes MySQL reject this statement until DEVICES exists, and reject any
	 * sensor row whose DEVID has no device.
	 */
	private String createSenSql = "CREATE TABLE IF NOT EXISTS SENSORS "
			+ "(SEN_ID INT NOT NULL PRIMARY KEY AUTO_INCREMENT, "
			+ "NAME VARCHAR(32) NOT NULL, "
			+ "TYPE INT NOT NULL, "
			+ "SENSOR_ID INT NOT NULL, "
			+ "DEVID INT NOT NULL, "
			+ "T_FLAG INT NOT NULL DEFAULT 0,"
			+ "H_FLAG INT NOT NULL DEFAULT 0,"
			+ "P_FLAG INT NOT NULL DEFAULT 0,"
			+ "S_FLAG INT NOT NULL DEFAULT 0,"
			+ "X_FLAG INT NOT NULL DEFAULT 0, "
			+ "CONSTRAINT DEVPK FOREIGN KEY (DEVID) REFERENCES DEVICES (DEV_ID))";

	/**
	 * READING has two foreign keys, so both SENSORS and READINGTIME must already exist when this
	 * runs; getReadingAlter1 and getReadingAlter2 drop these constraints by the names SENPK and
	 * TIMEPK.
	 */
	private String createReadSql = "CREATE TABLE IF NOT EXISTS READING "
			+ "(READ_ID INT NOT NULL PRIMARY KEY AUTO_INCREMENT, "
			+ "TIMEID INT NOT NULL,"
			+ "TYPE INT, "
			+ "VALUE FLOAT NOT NULL, "
			+ "SENID INT NOT NULL, "
		    + "ENABLED INT NOT NULL DEFAULT 1,"
			+ "CONSTRAINT SENPK FOREIGN KEY (SENID) REFERENCES SENSORS (SEN_ID),"
			+ "CONSTRAINT TIMEPK FOREIGN KEY (TIMEID) REFERENCES READINGTIME (TIME_ID))";

	private String createReadTimeSql = "CREATE TABLE IF NOT EXISTS READINGTIME "
			+ "(TIME_ID INT NOT NULL PRIMARY KEY AUTO_INCREMENT, "
			+ "TSTAMP TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+ "DEVID INT NOT NULL,"
			+ "CONSTRAINT RTDEVPK FOREIGN KEY (DEVID) REFERENCES DEVICES (DEV_ID))";

	/**
	 * ALERTS has no foreign keys; sensor name and type are stored as text in SNAME and STYPE
	 * rather than as a link to SENSORS.
	 */
	private String createAlertSql = "CREATE TABLE IF NOT EXISTS ALERTS "
			+ "(ALERT_INST_ID INT NOT NULL PRIMARY KEY AUTO_INCREMENT,"
			+ "ALERT_ID INT NOT NULL,"
			+ "ANAME VARCHAR("
			+ Database.NAME_SIZE
			+ ") NOT NULL,"
			+ "ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+ "CLEAR_DATE TIMESTAMP,"
			+ "DEVID INT NOT NULL,"
			+ "SNAME VARCHAR(32) NOT NULL,"
			+ "STYPE VARCHAR(25) NOT NULL,"
			+ "SENSOR_ID INT NOT NULL,"
			+ "SEN_VAL_ID INT NOT NULL,"
			+ "VALUE FLOAT NOT NULL,"
			+ "THRESH FLOAT NOT NULL,"
			+ "OPER VARCHAR(5) NOT NULL,"
			+ "STATUS INT NOT NULL,"
			+ "DISCONNECTED INT NOT NULL" + ")";

	/**
	 * ALERTPK ties each action to an ALERTS row, so ALERTS must be created first and an insert
	 * with an unknown ALERTINSTID fails.
	 */
	private String createNotifActionSql = "CREATE TABLE IF NOT EXISTS NOTIFICATIONACTION "
			+ "(NOTIF_INST_ID INT NOT NULL PRIMARY KEY AUTO_INCREMENT,"
			+ "NOTIF_ID INT NOT NULL,"
			+ "SENT_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+ "ALERTID INT NOT NULL,"
			+ "ALERTINSTID INT NOT NULL,"
			+ "STATUS INT DEFAULT 0,"
			+ "NAME VARCHAR("
			+ Database.NAME_SIZE
			+ ") NOT NULL,"
			+ "DETAILS VARCHAR(400) NOT NULL,"
			+ "ACTION_NAME VARCHAR(32) NOT NULL,"
			+ "ACTION_TYPE VARCHAR(16) NOT NULL,"
			+ "CONSTRAINT ALERTPK FOREIGN KEY (ALERTINSTID) REFERENCES ALERTS (ALERT_INST_ID)"
			+ ")";

	private String createWebSql = "CREATE TABLE IF NOT EXISTS WEBACCESS "
			+ "(ACCESS_ID INT NOT NULL PRIMARY KEY AUTO_INCREMENT,"
			+ "ACCESS_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
			+ "IP VARCHAR(" + Database.NAME_SIZE + ") NOT NULL,"
			+ "PAGE VARCHAR(100) NOT NULL," + "USERNAME VARCHAR(45)" + ")";

	/**
	 * Unlike the table statements, these index statements have no IF NOT EXISTS, so MySQL rejects
	 * a second run with a duplicate key name error.
	 */
	private String devMac = "CREATE INDEX IDXMAC ON DEVICES(MAC)";
	private String readSenId = "CREATE INDEX IDXSENID ON READING(SENID)";
	private String senDevId = "CREATE INDEX IDXSENDEVID ON SENSORS(DEVID)";
	private String sensorId = "CREATE INDEX IDXSENSORID ON SENSORS(SENSOR_ID)";
	private String tstampInd = "CREATE INDEX IDXTSTAMP ON READINGTIME(TSTAMP)";
	private String timeId = "CREATE INDEX IDXTIMEID ON READING(TIMEID)";
	private String readTimeDevId = "CREATE INDEX RTDEVPK ON READINGTIME(DEVID)";
	private String notifAlertInstId = "CREATE INDEX NOTIFAIPK ON NOTIFICATIONACTION(ALERTINSTID)";
	private String notifAlertId = "CREATE INDEX IDXNOTIFA ON NOTIFICATIONACTION(ALERTID)";
	private String notifId = "CREATE INDEX IDXNOTIFID ON NOTIFICATIONACTION(NOTIF_ID)";
	private String alertId = "CREATE INDEX IDXALERTID ON ALERTS(ALERT_ID)";

	/**
	 * Builds a fresh pooled source from the host, port and database name, and also sets the full
	 * URL from getUrl. If attaching the log writer throws, the exception is logged and the data
	 * source is still returned.
	 */
	@Override
	public ConnectionPoolDataSource getDataSource(String dbName, String host, int port, String user, String password) {
		MysqlConnectionPoolDataSource ds = new MysqlConnectionPoolDataSource();
		ds.setUser("");
		ds.setPassword("");
		ds.setServerName(host);
		ds.setPort(port);
		ds.setDatabaseName(dbName);
		ds.setUrl(getUrl(host, port, dbName));
		try {
			ds.setLogWriter(Logger.getOutWriter());
		} catch (Exception ex) {
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		}
		return ds;
	}
	
	@Override
	public String getUrl(String host, int port, String dbName) {
		return "jdbc:mysql://" + host + ":" + port + "/" + dbName;
	}
	
	@Override
	public void loadDriver() {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (ClassNotFoundException ex) {
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		} catch (Exception ex) {
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		}
	}

	@Override
	public String getTypeString() {
		return "MySQL";
	}

	@Override
	public int getType() {
		return JDBCDriver.MYSQL_DB;
	}
	
	@Override
	public String escapeString(String s) {
		return s.replaceAll("'", "\\\\'");
	}
	
	@Override
	public String getCreateDatabase(String name) {
		return "CREATE DATABASE IF NOT EXISTS " + name;
	}
	
	@Override
	public String getDevInsert(String name, String ip, String mac, int type, int status) {
		return "INSERT INTO DEVICES (NAME, IP, MAC, TYPE, STATUS) " + "VALUES ('" + name 
				+ "', '" + ip + "', '" + mac.toUpperCase() + "', '" + type
				+ "', " + status + ")";
	}

	/**
	 * The devId argument does not appear in the SQL; the result is identical to the five-argument
	 * form, so DEV_ID still comes from AUTO_INCREMENT.
	 */
	public String getDevInsert(String devId, String name, String ip, String mac, int type,
			int status) {
		return getDevInsert(name, ip, mac, type, status);
	}

	@Override
	public String getWebAccessInsert(String accessDate, String ip, String page,
			String username) {
		return "INSERT INTO WEBACCESS(ACCESS_DATE, IP, PAGE, USERNAME) VALUES(" + "'"
				+ accessDate + "', '" + ip + "', '" + page + "', '" + username
				+ "')";
	}

	@Override
	public String getAlertInsert(int alertId, String aname, String entryDate,
			int devId, String sname, String stype, int sensorId, int senValId,
			double value, double thresh, String oper, int disconnected,
			int status) {
		return "INSERT INTO ALERTS (ALERT_ID, ANAME, "
				+ "ENTRY_DATE, DEVID, " + "SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, "
				+ "VALUE, THRESH, OPER, DISCONNECTED, STATUS) " + "VALUES ("
				+ alertId + ", '" + aname + "', " + "'" + entryDate + "', " + devId + ", '"
				+ sname + "', '" + stype + "', " + sensorId + ", " + senValId + ", "
				+ value + ", " + thresh + ", '" + oper + "', " + disconnected
				+ ", " + status + ")";
	}

	@Override
	public String getAlertsInsert(int alertInstId, int alertId, String aname,
			Timestamp entryDate, int devId, String sname, String stype,
			int sensorId, int senValId, float value, float thresh, String oper,
			int status, int disconnected) {
		return "INSERT INTO ALERTS (ALERT_INST_ID, ALERT_ID, ANAME, "
				+ "ENTRY_DATE, DEVID, SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, "
				+ "VALUE, THRESH, OPER, STATUS, DISCONNECTED) "
				+ "VALUES (" + alertInstId + ", " + alertId + ", '"
				+ aname + "', '" + entryDate + "', " + devId + ", '" + sname
				+ "', '" + stype + "', " + sensorId + ", " + senValId + ", "
				+ value + ", " + thresh + ", '" + oper + "', " + status + ", "
				+ disconnected + ")";
	}

	@Override
	public String getNotificationActionInsert(int notifId, String sentDate,
			int alertId, int alertInstId, int status, String name,
			String actionType, String actionName, String details) {
		return "INSERT INTO NOTIFICATIONACTION " +
				"(NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, " +
				"NAME, STATUS, ACTION_TYPE, ACTION_NAME, DETAILS) " +
				"VALUES ('" + notifId + "', '" + sentDate + "', '" + alertId + "', " +
			    "'" + alertInstId + "', '" + name + "', '" + status +
				"', '" + actionType + "', '" + actionName + "', '" + details + "');";
	}

	@Override
	public String getNotificationActionInsertAll(int notifInstId, int notifId,
			String sentDate, int alertId, int alertInstId, int status,
			String name, String actionType, String actionName, String details) {
		return "INSERT INTO NOTIFICATIONACTION " +
				"(NOTIF_INST_ID, NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, " +
				"NAME, STATUS, ACTION_TYPE, ACTION_NAME, DETAILS) " +
				"VALUES ('" + notifInstId + "', '" + notifId + "', '" + sentDate + "', '" + alertId + "', " +
			    "'" + alertInstId + "', '" + name + "', '" + status +
				"', '" + actionType + "', '" + actionName + "', '" + details + "');";
	}
	
	@Override
	public String getCreateDev() {
		return createDevSql;
	}

	@Override
	public String getCreateSen() {
		return createSenSql;
	}

	@Override
	public String getCreateRead() {
		return createReadSql;
	}

	@Override
	public String getCreateReadTime() {
		return createReadTimeSql;
	}
	
	@Override
	public String getCreateAlert() {
		return createAlertSql;
	}

	@Override
	public String getCreateNotifAction() {
		return createNotifActionSql;
	}

	@Override
	public String getCreateWebAccess() {
		return createWebSql;
	}

	@Override
	public String getDevMac() {
		return devMac;
	}

	@Override
	public String getReadIndex() {
		return readSenId;
	}

	@Override
	public String getSenDevIndex() {
		return senDevId;
	}

	@Override
	public String getSensorIndex() {
		return sensorId;
	}

	@Override
	public String getTstampIndex() {
		return tstampInd;
	}

	@Override
	public String getTimeIndex() {
		return timeId;
	}

	@Override
	public String getReadTimeIndex() {
		return readTimeDevId;
	}

	@Override
	public String getNotifAlertInstIndex() {
		return notifAlertInstId;
	}

	@Override
	public String getNotifAlertIDIndex() {
		return notifAlertId;
	}

	@Override
	public String getNotifIndex() {
		return notifId;
	}

	@Override
	public String getAlertIndex() {
		return alertId;
	}

	/**
	 * The drop getters name the constraints declared in the CREATE statements above, so renaming a
	 * constraint there means changing it here as well.
	 */
	@Override
	public String getReadingAlter1() {
		return "ALTER TABLE READING DROP FOREIGN KEY SENPK";
	}

	@Override
	public String getReadingAlter2() {
		return "ALTER TABLE READING DROP FOREIGN KEY TIMEPK";
	}

	@Override
	public String getSensorsAlter() {
		return "ALTER TABLE SENSORS DROP FOREIGN KEY DEVPK";
	}

	@Override
	public String getReadingtimeAlter() {
		return "ALTER TABLE READINGTIME DROP FOREIGN KEY RTDEVPK";
	}

	@Override
	public String getNotifsAlter() {
		return "ALTER TABLE NOTIFICATIONS DROP FOREIGN KEY ALERTPK";
	}

	/**
	 * Redefining the column as a plain INT NOT NULL strips its AUTO_INCREMENT. MySQL requires an
	 * auto-increment column to be a key, so this must run before getNotifsAlter3 drops the primary
	 * key.
	 */
	@Override
	public String getNotifsAlter2() {
		return "ALTER TABLE NOTIFICATIONS MODIFY COLUMN NOTIF_INST_ID INT NOT NULL";
	}

	@Override
	public String getNotifsAlter3() {
		return "ALTER TABLE NOTIFICATIONS DROP PRIMARY KEY";
	}

	@Override
	public String getNotifsActionName() {
		return "ALTER TABLE NOTIFICATIONACTION MODIFY COLUMN NAME VARCHAR(" + Database.NAME_SIZE +")";
	}

	@Override
	public String getAlterAlertSensorType() {
		return "ALTER TABLE ALERTS MODIFY COLUMN STYPE VARCHAR(25)";
	}

	@Override
	public String getAlterAlertSensorType2() {
		return "";
	}

	@Override
	public String getAlterConstraintDevp() {
		return "ALTER TABLE READING DROP FOREIGN KEY DEVP";
	}

	@Override
	public String addLimit(String query, String base, int offset, int limit, String orderBy) {
		return query.substring(0, base.length()).concat(" ORDER BY "
				+ orderBy + " LIMIT " + limit + " OFFSET " + offset);
	}

	@Override
	public String getAlterDevicesName() {
		return "ALTER TABLE DEVICES MODIFY COLUMN Name VARCHAR("+Database.NAME_SIZE+") NOT NULL";
	}

	@Override
	public String getAlterDevicesName2() {
		return "";
	}

	@Override
	public String getAlterDevicesIP() {
		return "ALTER TABLE DEVICES MODIFY COLUMN IP VARCHAR("+Database.NAME_SIZE+") NOT NULL";
	}

	@Override
	public String getAlterDevicesIP2() {
		return "";
	}

	@Override
	public String getAlterDevicesMAC() {
		// MODIFY COLUMN restates the whole column definition, so NOT NULL has to be repeated or
		// the column would become nullable.
		return "ALTER TABLE DEVICES MODIFY COLUMN MAC VARCHAR(19) NOT NULL";
	}

	@Override
	public String getAlterDevicesMAC2() {
		return "";
	}
}
