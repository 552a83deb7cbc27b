/*
 * Supplies the H2 embedded-database version of the connection setup and SQL text used elsewhere
 * through Database. getDataSource builds an H2 data source whose file URL comes from getUrl, which
 * reads the directory from the settings properties. The class holds CREATE TABLE and CREATE INDEX
 * statements, ALTER statements for changing older schemas, and INSERT builders that splice values
 * straight into SQL text. The foreign keys set the order of creation: DEVICES first, then SENSORS
 * and READINGTIME, then READING; ALERTS must exist before NOTIFICATIONACTION.
 */
package com.pelmetra.manager.jdbc.dbfactory;

import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.util.DMReader;

import java.io.File;
import java.sql.Timestamp;

import javax.sql.ConnectionPoolDataSource;

import org.h2.Driver;
import org.h2.jdbcx.JdbcDataSource;

public class H2Database extends Database 
{
	//SQL Queries for creating the database
	private String createDevSql = "CREATE TABLE IF NOT EXISTS DEVICES (" +
			"DEV_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT DEV_PK PRIMARY KEY," +
            "ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "NAME VARCHAR("+NAME_SIZE+") NOT NULL," +
            "IP VARCHAR("+NAME_SIZE+") NOT NULL," +
            "MAC VARCHAR(19) NOT NULL," +
            "TYPE VARCHAR(4) NOT NULL," +
            "STATUS INT NOT NULL DEFAULT 1" +
            ")";
	/**
	 * Each sensor row points at its device through DEVID, so the DEVICES table must be created
	 * before this statement runs; the five flag columns start at 0.
	 */
	private String createSenSql = "CREATE TABLE IF NOT EXISTS SENSORS (" +
            "SEN_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT SEN_PK PRIMARY KEY," +
            "NAME VARCHAR(32) NOT NULL," +
            "TYPE VARCHAR(15) NOT NULL," +
            "SENSOR_ID INT NOT NULL," +
            "DEVID INT NOT NULL," +
            "T_FLAG INT NOT NULL DEFAULT 0," +
            "H_FLAG INT NOT NULL DEFAULT 0," +
            "P_FLAG INT NOT NULL DEFAULT 0," +
            "S_FLAG INT NOT NULL DEFAULT 0," +
            "X_FLAG INT NOT NULL DEFAULT 0," +
            "CONSTRAINT DEVPK FOREIGN KEY (DEVID) REFERENCES DEVICES (DEV_ID)" +
            ")";
	/**
	 * READING has foreign keys to both SENSORS and READINGTIME, so READINGTIME, although declared
	 * below, must be created before this statement.
	 */
	private String createReadSql = "CREATE TABLE IF NOT EXISTS READING (" +
            "READ_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT READ_PK PRIMARY KEY," +
            "TIMEID INT NOT NULL," +
            "TYPE INT," +
            "VALUE FLOAT NOT NULL," +
            "SENID INT NOT NULL," +
            "ENABLED INT NOT NULL DEFAULT 1," +
            "CONSTRAINT SENPK FOREIGN KEY (SENID) REFERENCES SENSORS (SEN_ID)," +
            "CONSTRAINT TIMEPK FOREIGN KEY (TIMEID) REFERENCES READINGTIME (TIME_ID)" +
            ")";
    /**
     * One READINGTIME row carries the timestamp shared by the readings that reference it through
     * TIMEID, and ties that time to a device.
     */
    private String createReadTimeSql = "CREATE TABLE IF NOT EXISTS READINGTIME (" +
            "TIME_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT TIME_PK PRIMARY KEY," +
            "TSTAMP TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "DEVID INT NOT NULL," +
            "CONSTRAINT RTDEVPK FOREIGN KEY (DEVID) REFERENCES DEVICES (DEV_ID)" +
            ")";
	/**
	 * ALERTS has no foreign keys; sensor name, type and id are stored as copied values, so an
	 * alert row stays readable after its sensor row is gone. CLEAR_DATE is the only timestamp
	 * without a default and stays NULL until set.
	 */
	private String createAlertSql = "CREATE TABLE IF NOT EXISTS ALERTS (" +
            "ALERT_INST_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT ALERT_PK PRIMARY KEY," +
            "ALERT_ID INT NOT NULL," +
            "ANAME VARCHAR("+NAME_SIZE+") NOT NULL," +
            "ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "CLEAR_DATE TIMESTAMP," +
            "DEVID INT NOT NULL," +
            "SNAME VARCHAR(32) NOT NULL," +
            "STYPE VARCHAR(25) NOT NULL," +
            "SENSOR_ID INT NOT NULL," +
            "SEN_VAL_ID INT NOT NULL," +
            "VALUE FLOAT NOT NULL," +
            "THRESH FLOAT NOT NULL," +
            "OPER VARCHAR(5) NOT NULL," +
            "STATUS INT NOT NULL," +
            "DISCONNECTED INT NOT NULL" +
            ")";
	/**
	 * ALERTINSTID references ALERTS.ALERT_INST_ID, so an alert instance must exist before a
	 * notification action can point at it.
	 */
	private String createNotifActionSql = "CREATE TABLE IF NOT EXISTS NOTIFICATIONACTION (" +
            "NOTIF_INST_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT NOTIF_PK PRIMARY KEY," +
            "NOTIF_ID INT NOT NULL," +
            "SENT_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "ALERTID INT NOT NULL," +
            "ALERTINSTID INT NOT NULL," +
            "STATUS INT DEFAULT 0," +
            "NAME VARCHAR("+NAME_SIZE+") NOT NULL," +
            "DETAILS VARCHAR (400) NOT NULL," +
            "ACTION_NAME VARCHAR(32) NOT NULL," +
            "ACTION_TYPE VARCHAR(16) NOT NULL," +
            "CONSTRAINT ALERTPK FOREIGN KEY (ALERTINSTID) REFERENCES ALERTS (ALERT_INST_ID)" +
            ")";
	/**
	 * WEBACCESS stands alone with no keys to other tables; USERNAME is its only column that
	 * accepts NULL.
	 */
	private String createWebSql = "CREATE TABLE IF NOT EXISTS WEBACCESS (" +
            "ACCESS_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT WEBA_PK PRIMARY KEY," +
            "ACCESS_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "IP VARCHAR("+NAME_SIZE+") NOT NULL," +
            "PAGE VARCHAR(100) NOT NULL," +
            "USERNAME VARCHAR(45)" +
            ")";  
	/**
	 * The index statements all use IF NOT EXISTS, so they can be run on every start-up without
	 * failing on an existing database.
	 */
	private String devMac = "CREATE INDEX IF NOT EXISTS IDXMAC ON DEVICES(MAC)";
	private String readSenId = "CREATE INDEX IF NOT EXISTS IDXSENID ON READING(SENID)";
	private String senDevId = "CREATE INDEX IF NOT EXISTS IDXSENDEVID ON SENSORS(DEVID)";
	private String sensorId = "CREATE INDEX IF NOT EXISTS IDXSENSORID ON SENSORS(SENSOR_ID)";
	private String tstampInd = "CREATE INDEX IF NOT EXISTS IDXTSTAMP ON READINGTIME(TSTAMP)";
	private String timeId = "CREATE INDEX IF NOT EXISTS IDXTIMEID ON READING(TIMEID)";
	private String readTimeDevId = "CREATE INDEX IF NOT EXISTS RTDEVPK ON READINGTIME(DEVID)";
	private String notifAlertInstId = "CREATE INDEX IF NOT EXISTS NOTIFAIPK ON NOTIFICATIONACTION(ALERTINSTID)";
	private String notifAlertId = "CREATE INDEX IF NOT EXISTS IDXNOTIFA ON NOTIFICATIONACTION(ALERTID)";
	private String notifId = "CREATE INDEX IF NOT EXISTS IDXNOTIFID ON NOTIFICATIONACTION(NOTIF_ID)";
	private String alertId = "CREATE INDEX IF NOT EXISTS IDXALERTID ON ALERTS(ALERT_ID)";
	

	//Creates the data source for the connection pool
	@Override
	public ConnectionPoolDataSource getDataSource(String db, String server, int port, String user, String pass)
	{		
		// Only the URL is set on the source; server and port are passed on to getUrl, which builds
		// a file URL from db alone.
		JdbcDataSource ds = new JdbcDataSource();

		ds.setURL(getUrl(server, port, db));

		try {
			// A failure to attach the log writer is logged, and the source is still returned
			// without it.
			ds.setLogWriter(Logger.getOutWriter());
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}

		return ds;
	}
		
	@Override
	public String getTypeString(){return "Embedded";
	}
	
	@Override
	public int getType(){return JDBCDriver.H2_DB;
	}

	@Override
	public String getUrl(String server, int port, String db){

		String dbPath;
		//Custom database directory, falls back to the working directory
		String path = DMReader.newProps.getProperty("settings.database.path");
		// A null, empty or "default" property selects the working-directory layout below.
		if(path != null && !path.equals("") && !path.equalsIgnoreCase("default")){
			File dir = new File(path);
			// mkdir creates only the last directory level, so the parent of the configured path
			// must already exist.
			if(!dir.exists())
				dir.mkdir();
			// Example: a path of /data/dm and a db of monitor give /data/dm/monitor, which H2
			// turns into the database files.
			dbPath = path + "/" + db;
		}
		else{
			// Example: a working directory of /opt/app and a db of monitor give
			// /opt/app/monitor/monitor, so the files sit in their own subdirectory.
			dbPath = System.getProperty("user.dir")+"/" + db + "/" + db;

		}

		// DB_CLOSE_DELAY=-1 keeps the database open for the life of the JVM even while no
		// connection is open, so the pool can reconnect without reopening the files.
		return "jdbc:h2:file:"+dbPath+";TRACE_LEVEL_FILE=1;TRACE_LEVEL_SYSTEM_OUT" +
				"=1;DB_CLOSE_DELAY=-1;LOG=2";
	}

	@Override
	public void loadDriver(){
		// Registers the H2 driver with DriverManager.
		Driver.load();
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a quoted SQL literal, for example
	 * O'Brien becomes O''Brien; a null msg throws NullPointerException.
	 */
	@Override
	public String escapeString(String msg){
		
		//Query escape character
		msg = msg.replaceAll("'", "''");
		
		return msg;
	}

	/**
	 * null means no statement: opening the H2 file URL creates the database on the first
	 * connection.
	 */
	@Override
	public String getCreateDatabase(String db) {
		//No create statement is used for H2
		return null;
	}
	
	@Override
	public String getDevInsert(String name, String ip, String mac, int type, int status) {
		// mac is upper-cased so that rows compared through the MAC index share one case, and a
		// null mac throws here; type is written as a quoted string for the VARCHAR(4) column.
		return"INSERT INTO " +
	              "DEVICES (NAME, IP, MAC, TYPE, STATUS)" +
	              " VALUES ('" +
	              name + "', '" +
	              ip + "', '" +
	              mac.toUpperCase() + "', '" +
	              type + "', " +
	              status +
	              ")";
	}
	
	/**
	 * sender is not used; the call goes to the five-argument version.
	 */
	public String getDevInsert(String sender, String name, String ip, String mac, int type, int status){
		return getDevInsert(name, ip, mac, type, status);
	}
	
	@Override
	public String getWebAccessInsert(String date, String ip, String page, String username){
		
		// A null username throws NullPointerException here, and an empty one is stored as an empty
		// string, not NULL.
		if(username.compareTo("") != 0){
			return "INSERT INTO WEBACCESS(ACCESS_DATE, IP, PAGE, USERNAME)" +
			 	" VALUES('" + date + "', '" + ip +
			 	"', '" + page + "', '" + username +
			 	"')";
		}
		else{
			return "INSERT INTO WEBACCESS(ACCESS_DATE, IP, PAGE, USERNAME)" +
			 	" VALUES('" + date + "', '" + ip +
			 	"', '" + page + "', '"+ username + "')";
		}
	}

	@Override
	public String getAlertInsert(int alertId, String name, String entryDate, int devId, String sname, String stype, int sensorId,
			 int senValId, double value, double thresh, String oper, int disconnected, int status) {
		// ENTRY_DATE is written from the argument, so the column default does not apply; numbers
		// go in unquoted, for example a value of 25.5 appears as 25.5.
		return "INSERT INTO ALERTS (" +
	              "ALERT_ID, ANAME, ENTRY_DATE, DEVID, SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, VALUE, THRESH, OPER, DISCONNECTED, STATUS)" +
	              " VALUES (" + alertId +
	              ", '" + name + "', '" + entryDate +
	              "', " + devId + ", '" + sname + "', '" + stype +
	              "', " + sensorId + ", " + senValId + ", " + value +
	              ", " + thresh + ", '" + oper +
	              "', " + disconnected + ", " + status +
	              ")";

	}
	
	@Override
	public String getNotificationActionInsert(int notifId, String sentDate, int alertId, int alertInstId, int status, String name, 
			String type, String actionName, String details) {
		// Every value, the ints included, is quoted, so H2 has to convert strings such as '7' to
		// INT on insert.
		return "INSERT INTO NOTIFICATIONACTION (" +
	              "NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, NAME, STATUS, ACTION_TYPE, ACTION_NAME, DETAILS)" +
	              " VALUES ('" + notifId +
	              "', '" + sentDate + "', '" + alertId +
	              "', '" + alertInstId + "', '" + name +
	              "', '" + status + "', '" + type +
	              "', '" + actionName + "', '" + details + "')";
	}

	@Override
	public String getNotificationActionInsertAll(int notifInstId, int notifId, String sentDate, int alertId, int alertInstId,
			int status, String name, String type, String actionName, String details) {
		// Works like the insert above but also writes NOTIF_INST_ID from the argument instead of
		// leaving it to the identity column.
		return "INSERT INTO NOTIFICATIONACTION (" +
	              "NOTIF_INST_ID, NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, NAME, STATUS, ACTION_TYPE, ACTION_NAME, DETAILS)" +
	              " VALUES ('" +  notifInstId + "', '" + notifId +
	              "', '" + sentDate + "', '" + alertId +
	              "', '" + alertInstId + "', '" + name +
	              "', '" + status + "', '" + type +
	              "', '" + actionName + "', '" + details + "')";
	}

	@Override
	public String getCreateDev() {
		return this.createDevSql;
	}

	@Override
	public String getCreateSen() {
		return this.createSenSql;
	}

	@Override
	public String getCreateRead() {
		return this.createReadSql;
	}

	@Override
	public String getCreateReadTime() {
		return this.createReadTimeSql;
	}

	@Override
	public String getCreateAlert() {
		return this.createAlertSql;
	}

	@Override
	public String getCreateNotifAction() {
		return this.createNotifActionSql;
	}

	@Override
	public String getCreateWebAccess() {
		return this.createWebSql;
	}

	@Override
	public String getDevMac() {
		return devMac;
	}
	
	@Override
	public String getReadIndex(){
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

	@Override
	public String getReadingAlter1() {
		// The drop statements refer to the constraint names given in the create statements, such
		// as SENPK and TIMEPK.
		return "ALTER TABLE READING DROP CONSTRAINT SENPK";
	}

	@Override
	public String getReadingAlter2() {
		return "ALTER TABLE READING DROP CONSTRAINT TIMEPK";
	}

	@Override
	public String getSensorsAlter() {
		return "ALTER TABLE SENSORS DROP CONSTRAINT DEVPK";
	}

	@Override
	public String getReadingtimeAlter() {
		return "ALTER TABLE READINGTIME DROP CONSTRAINT RTDEVPK";
	}

	@Override
	public String getNotifsAlter() {
		return "ALTER TABLE NOTIFICATIONS DROP CONSTRAINT ALERTPK";
	}

	@Override
	public String getNotifsAlter2() {
		// An empty string marks that H2 has no statement for this step.
		return "";
	}

	@Override
	public String getNotifsAlter3() {
		return "";
	}

	@Override
	public String getNotifsActionName() {
		// Widens NAME to NAME_SIZE, the length the create statement uses.
		return "ALTER TABLE NOTIFICATIONACTION ALTER NAME VARCHAR(" + NAME_SIZE + ")";
	}

	@Override
	public String getAlterAlertSensorType() {
		return "ALTER TABLE ALERTS ALTER STYPE VARCHAR(25)";
	}

	@Override
	public String getAlterAlertSensorType2() {
		// The type change and the NOT NULL rule are separate statements, so both must run to
		// return STYPE to its create-time definition.
		return "ALTER TABLE ALERTS ALTER COLUMN STYPE SET NOT NULL";
	}

	@Override
	public String getAlterConstraintDevp() {
		return "ALTER TABLE READING DROP CONSTRAINT DEVP";
	}
	
	/**
	 * Keeps the first tag.length() characters of query and appends ordering and paging, with
	 * timestamp used as the row offset; for example a tag of "SELECT * FROM READING", column
	 * READ_ID, limit 50 and timestamp 100 give "SELECT * FROM READING ORDER BY READ_ID LIMIT 50
	 * OFFSET 100". A tag longer than query throws StringIndexOutOfBoundsException.
	 */
	@Override
	public String addLimit(String query, String tag, int timestamp, int limit, String column){
		
		//Use substring to parse how much of the string need to be appended to
		return query.substring(0, tag.length()).concat(" ORDER BY " + column + 
				" LIMIT " + limit + " OFFSET " + timestamp);
		
	}

	//used for insert alert
	@Override
	public String getAlertsInsert(int alertInstId, int alertId, String sname, Timestamp entryDate, int devId, String devName,
			String stype, int sensorId, int senValId, float value, float thresh, String oper, int status, int disconnected) {
		// sname fills ANAME and devName fills SNAME; entryDate is written through
		// Timestamp.toString, as in 2024-01-02 03:04:05.0, inside quotes.
		return "INSERT INTO ALERTS (" +
	              "ALERT_INST_ID, ALERT_ID, ANAME, ENTRY_DATE, DEVID, SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, VALUE, THRESH, OPER, STATUS, DISCONNECTED) " +
	              "VALUES (" + alertInstId + ", " + alertId + ", '" + sname + "', '" + entryDate + "', " + devId +
	              ", '" + devName + "', '" + stype + "', " + sensorId + ", " + senValId + ", " + value + ", " + thresh +
	              ", '" + oper + "', " + status + ", " + disconnected + ")";
	}

	@Override
	public String getAlterDevicesName() {
		// The length change and the NOT NULL rule for NAME are issued as a pair; the same pattern
		// follows for IP and MAC.
		return "ALTER TABLE DEVICES ALTER COLUMN NAME VARCHAR(" + NAME_SIZE + ")";
	}

	@Override
	public String getAlterDevicesName2() {
		return "ALTER TABLE DEVICES ALTER COLUMN NAME SET NOT NULL";
	}

	@Override
	public String getAlterDevicesIP() {
		return "ALTER TABLE DEVICES ALTER COLUMN IP VARCHAR(" + NAME_SIZE + ")";
	}

	@Override
	public String getAlterDevicesIP2() {
		return "ALTER TABLE DEVICES ALTER COLUMN IP SET NOT NULL";
	}

	@Override
	public String getAlterDevicesMAC() {
		return "ALTER TABLE DEVICES ALTER COLUMN MAC VARCHAR(19)";
	}

	@Override
	public String getAlterDevicesMAC2() {
		return "ALTER TABLE DEVICES ALTER COLUMN MAC SET NOT NULL";
	}
}
