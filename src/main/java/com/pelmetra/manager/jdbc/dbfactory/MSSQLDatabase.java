/*
 * Supplies the SQL Server form of every statement the database layer needs: a pooled data source,
 * the JDBC URL, driver loading, and fixed CREATE TABLE, CREATE INDEX, ALTER and DROP CONSTRAINT
 * text, plus INSERT and paging SQL built by plain string concatenation. The only state is a set of
 * fixed strings built once per instance, some sized by the inherited NAME_SIZE. The foreign keys
 * in the CREATE strings set the run order: DEVICES before SENSORS and READINGTIME, both before
 * READING, and ALERTS before NOTIFICATIONACTION. Index statements can only run after their tables
 * exist.
 */
package com.pelmetra.manager.jdbc.dbfactory;

import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.logger.Logger;
import com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.ConnectionPoolDataSource;

/**
 * Creates the database for MSSQL
 */
public class MSSQLDatabase extends Database
{
	/*     *  DATABASE TABLES     *  NOTE: Primary Key ALWAYS starts at 1, there is no 0
         */
        //sql statement to create devices table
        private String createDevSql = new StringBuilder()
            .append("CREATE TABLE DEVICES (")
			.append("DEV_ID INT NOT NULL IDENTITY CONSTRAINT DEV_PK PRIMARY KEY,")
			.append("ENTRY_DATE DATETIME, ")
			.append("NAME VARCHAR(").append(NAME_SIZE).append(") NOT NULL,")
			.append("IP VARCHAR(").append(NAME_SIZE).append(") NOT NULL,")
			.append("MAC VARCHAR(19) NOT NULL,")
			.append("TYPE VARCHAR(4) NOT NULL,")
			.append("STATUS INT NOT NULL DEFAULT 1")
			.append(")")
			.toString();
                
        //sql statement to create sensors (valid and enabled) table
        private String createSenSql =
                   "CREATE TABLE SENSORS ("
			+"SEN_ID INT NOT NULL IDENTITY CONSTRAINT SEN_PK PRIMARY KEY,"
			+"NAME VARCHAR(32) NOT NULL,"
			+"TYPE VARCHAR(15) NOT NULL,"
			+"SENSOR_ID INT NOT NULL,"
			+"DEVID INT NOT NULL,"
			+"T_FLAG INT NOT NULL DEFAULT 0,"
			+"H_FLAG INT NOT NULL DEFAULT 0,"
			+"P_FLAG INT NOT NULL DEFAULT 0,"
			+"S_FLAG INT NOT NULL DEFAULT 0,"
			+"X_FLAG INT NOT NULL DEFAULT 0,"
			+"CONSTRAINT DEVPK FOREIGN KEY (DEVID) REFERENCES DEVICES (DEV_ID)"
                   +")";
                
        //sql statement to create reading table
        private String createReadSql =
                   "CREATE TABLE READING ("
			+"READ_ID INT NOT NULL IDENTITY CONSTRAINT READ_PK PRIMARY KEY,"
			+"TIMEID INT NOT NULL,"
			+"TYPE INT,"
			+"VALUE FLOAT NOT NULL,"
			+"SENID INT NOT NULL,"
			+"ENABLED INT NOT NULL DEFAULT 1,"
			+"CONSTRAINT SENPK FOREIGN KEY (SENID) REFERENCES SENSORS (SEN_ID),"
			+"CONSTRAINT TIMEPK FOREIGN KEY (TIMEID) REFERENCES READINGTIME (TIME_ID)"
                   +")";
                
        //sql statement to create time table
        private String createReadTimeSql =
                   "CREATE TABLE READINGTIME ("
			+"TIME_ID INT NOT NULL IDENTITY CONSTRAINT TIME_PK PRIMARY KEY,"
			+"TSTAMP DATETIME,"
			+"DEVID INT NOT NULL,"
			+"CONSTRAINT RTDEVPK FOREIGN KEY (DEVID) REFERENCES DEVICES (DEV_ID)"
                   +")";
                
               //sql statement to create alerts table
               private String createAlertSql =
                   new StringBuilder()
			.append("CREATE TABLE ALERTS (")
			.append("ALERT_INST_ID INT NOT NULL IDENTITY CONSTRAINT ALERT_PK PRIMARY KEY,")
			.append("ALERT_ID INT NOT NULL,")
			.append("ANAME VARCHAR(").append(NAME_SIZE).append(") NOT NULL,")
			.append("ENTRY_DATE DATETIME,")
			.append("CLEAR_DATE DATETIME,")
			.append("DEVID INT NOT NULL,")
			.append("SNAME VARCHAR(32) NOT NULL,")
			.append("STYPE VARCHAR(25) NOT NULL,")
			.append("SENSOR_ID INT NOT NULL,")
			.append("SEN_VAL_ID INT NOT NULL,")
			.append("VALUE FLOAT NOT NULL,")
			.append("THRESH FLOAT NOT NULL,")
			.append("OPER VARCHAR(5) NOT NULL,")
			.append("STATUS INT NOT NULL,")
			.append("DISCONNECTED INT NOT NULL")
			.append(")")
			.toString();
                
                //sql statement to create notificationaction table
                private String createNotifActionSql =
                   new StringBuilder()
			.append("CREATE TABLE NOTIFICATIONACTION (")
			.append("NOTIF_INST_ID INT NOT NULL IDENTITY CONSTRAINT NOTIF_PK PRIMARY KEY,")
			.append("NOTIF_ID INT NOT NULL,")
			.append("SENT_DATE DATETIME,")
			.append("ALERTID INT NOT NULL,")
			.append("ALERTINSTID INT NOT NULL,")
			.append("STATUS INT DEFAULT 0,")
			.append("NAME VARCHAR(").append(NAME_SIZE).append(") NOT NULL,")
			.append("DETAILS VARCHAR(400) NOT NULL,")
			.append("ACTION_NAME VARCHAR(32) NOT NULL,")
			.append("ACTION_TYPE VARCHAR(16) NOT NULL,")
			.append("CONSTRAINT ALERTPK FOREIGN KEY (ALERTINSTID) REFERENCES ALERTS (ALERT_INST_ID)")
			.append(")")
			.toString();
                
               //sql statement to create web access log
               private String createWebSql =
		  new StringBuilder()
			.append("CREATE TABLE WEBACCESS (")
			.append("ACCESS_ID INT NOT NULL IDENTITY CONSTRAINT WEBA_PK PRIMARY KEY,")
			.append("ACCESS_DATE DATETIME,")
			.append("IP VARCHAR(").append(NAME_SIZE).append(") NOT NULL,")
			.append("PAGE VARCHAR(100) NOT NULL,")
			.append("USERNAME VARCHAR(45)")
			.append(")")
			.toString();
        
        
    /**
     * *********************SQL STATEMENTS FOR DATABASE INDEXING******************************
     */
    private String devMac = "CREATE INDEX IDXMAC ON DEVICES(MAC)";
    /**
     * Each index string is returned unchanged by a getter below, and each names a table that must
     * already exist when it runs.
     */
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
	 * Builds a new pooled data source on every call and only sets its properties, so a wrong host,
	 * port or password shows up when a connection is first requested, not here.
	 */
	@Override
	public ConnectionPoolDataSource getDataSource(String databaseName, String serverName, int portNumber, String user, String password)
	{
		SQLServerConnectionPoolDataSource ds = new SQLServerConnectionPoolDataSource();
		ds.setUser(user);
		ds.setPassword(password);
		ds.setServerName(serverName);
		ds.setPortNumber(portNumber);
		ds.setDatabaseName(databaseName);
		return ds;
	}
	
	@Override
	public String getTypeString()
	{
		return "SQL Server";
	}
	
	@Override
	public int getType()
	{
		// The constant by which JDBCDriver tells this dialect apart from the others.
		return JDBCDriver.MSSQL_DB;
	}

	@Override
	public String getUrl(String host, int port, String databaseName)
	{
		return "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + databaseName;
	}
	
	/**
        *   Loads the SQL Server JDBC driver
        */
        @Override
	public void loadDriver()
	{
		// Class.forName loads the driver class and runs its static registration with
		// DriverManager. Failures are only logged and never rethrown, so the caller carries on and
		// the problem surfaces at the first connection attempt.
		try
		{
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		}
		catch (ClassNotFoundException e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch (Exception e)
		{
			// Catches any other exception raised while loading the class, such as a
			// SecurityException, and handles it the same way.
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}

	@Override
	public String escapeString(String str)
	{
		// Doubles each single quote, which is how T-SQL puts a quote inside a string literal:
		// O'Brien becomes O''Brien. The apostrophe has no special meaning as a regex. A null
		// argument throws NullPointerException.
		return str.replaceAll("'", "''");
	}
	
	@Override
	public String getCreateDatabase(String schema)
	{
		// The schema name goes in unquoted, so it must be a valid SQL Server identifier.
		return "CREATE DATABASE " + schema;
	}

	/**
	 * Text arguments go in verbatim between single quotes. A value that holds a quote must first
	 * go through escapeString, or it ends the literal early. A null String is appended as the word
	 * null.
	 */
	@Override
	public String getDevInsert(String name, String ip, String mac, int type, int status)
	{
		// The entry date is stamped here from the JVM's local clock, in a format that SQL Server
		// reads into DATETIME. A new formatter is made on each call because SimpleDateFormat is
		// not thread-safe.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		StringBuilder sql = new StringBuilder(); 
		// TYPE is quoted because its column is VARCHAR(4), so type 2 is written as '2'; STATUS is
		// a number and stays unquoted. The MAC is stored upper-cased. DEV_ID is left out so
		// IDENTITY assigns it.
		sql.append("INSERT INTO DEVICES ")
		   .append("(ENTRY_DATE, NAME, IP, MAC, TYPE, STATUS) ")
		   .append("VALUES ('")
		   .append(date)
		   .append("', '")
		   .append(name)
		   .append("', '")
		   .append(ip)
		   .append("', '")
		   .append(mac.toUpperCase())
		   .append("', '")
		   .append(type)
		   .append("', ")
		   .append(status)
		   .append(")");
		   
		return sql.toString();
	}
	
	/**
	 * The date comes in already formatted and must be text SQL Server can parse as DATETIME. Every
	 * value is quoted, so a null username is stored as the text null, not as SQL NULL.
	 */
	@Override
	public String getWebAccessInsert(String date, String ip, String page, String username)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO WEBACCESS")
		   .append("(ACCESS_DATE, IP, PAGE, USERNAME) ")
		   .append("VALUES('")
		   .append(date) //date
		   .append("', '")
		   .append(ip) //ip
		   .append("', '")
		   .append(page) //page
		   .append("', '")
		   .append(username) //username
		   .append("')");
		return sql.toString();
	}
	
	/**
	 * ALERT_INST_ID is left out so IDENTITY assigns it, and CLEAR_DATE is left out so it starts as
	 * NULL. Doubles are written by Double.toString: 0.5 stays 0.5, and 1e7 becomes 1.0E7, which
	 * SQL Server also reads as a float.
	 */
	@Override
	public String getAlertInsert(int alertId, String alertName, String entryDate, int devId, String sensorName, String sensorType, int sensorId, int senValId, double value, double thresh, String oper, int disconnected, int status)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ALERTS ")
		   .append("(ALERT_ID, ANAME, ENTRY_DATE, DEVID, SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, VALUE, THRESH, OPER, DISCONNECTED, STATUS) ")
		   .append("VALUES (")
		   .append(alertId)
		   .append(", '")
		   .append(alertName)
		   .append("', '")
		   .append(entryDate)
		   .append("', ")
		   .append(devId)
		   .append(", '")
		   .append(sensorName)
		   .append("', '")
		   .append(sensorType)
		   .append("', ")
		   .append(sensorId)
		   .append(", ")
		   .append(senValId)
		   .append(", ")
		   .append(value)
		   .append(", ")
		   .append(thresh)
		   .append(", '")
		   .append(oper)
		   .append("', ")
		   .append(disconnected)
		   .append(", ")
		   .append(status)
		   .append(")");
		return sql.toString();
		
	}
	
	/**
	 * Every value is quoted, even the ints: 5 becomes '5', which SQL Server converts to INT for
	 * the INT columns. NOTIF_INST_ID is left to IDENTITY. ALERTINSTID must match an existing
	 * ALERTS row because of the ALERTPK foreign key.
	 */
	@Override
	public String getNotificationActionInsert(int notifId, String sentDate, int alertId, int alertInstId, int status, String name, String actionType, String actionName, String details)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO NOTIFICATIONACTION")
		   .append(" ")
		   .append("(NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, NAME, STATUS, ACTION_TYPE, ACTION_NAME, DETAILS)")
		   .append(" ")
		   .append("VALUES (")
		   .append("'").append(notifId).append("'")
		   .append(",")
		   .append("'").append(sentDate).append("'") //date of sending
		   .append(",")
		   .append("'").append(alertId).append("'") //alert id
		   .append(",")
		   .append("'").append(alertInstId).append("'") //instance alert id
		   .append(",")
		   .append("'").append(name).append("'") //name of the notification action
		   .append(",")
		   .append("'").append(status).append("'")
		   .append(", ")
		   .append("'").append(actionType).append("'")
		   .append(",")
		   .append("'").append(actionName).append("'")
		   .append(",")
		   .append("'").append(details).append("'")
		   .append(")");
		return sql.toString();
	}
	
	/**
	 * Unlike the method above, this one writes NOTIF_INST_ID explicitly. SQL Server rejects an
	 * explicit value for an IDENTITY column unless IDENTITY_INSERT is ON for NOTIFICATIONACTION in
	 * the same session.
	 */
	@Override
	public String getNotificationActionInsertAll(int notifInstId, int notifId, String sentDate, int alertId, int alertInstId, int status, String name, String actionType, String actionName, String details)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO NOTIFICATIONACTION")
		   .append(" ")
		   .append("(NOTIF_INST_ID, NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, NAME, STATUS, ACTION_TYPE, ACTION_NAME, DETAILS)")
		   .append(" ")
		   .append("VALUES (")
		   .append("'").append(notifInstId).append("'")
		   .append(", ")
		   .append("'").append(notifId).append("'")
		   .append(",")
		   .append("'").append(sentDate).append("'") //date of sending
		   .append(",")
		   .append("'").append(alertId).append("'") //alert id
		   .append(",")
		   .append("'").append(alertInstId).append("'") //instance alert id
		   .append(",")
		   .append("'").append(name).append("'") //name of the notification action
		   .append(",")
		   .append("'").append(status).append("'")
		   .append(", ")
		   .append("'").append(actionType).append("'")
		   .append(",")
		   .append("'").append(actionName).append("'")
		   .append(",")
		   .append("'").append(details).append("'")
		   .append(")");
		return sql.toString();
	}

	/**
	 * The getters from here to getAlertIndex return the fixed CREATE TABLE and CREATE INDEX
	 * strings built when the object was created.
	 */
	@Override
	public String getCreateDev()
	{
		return createDevSql;
	}

	@Override
	public String getCreateSen()
	{
		return createSenSql;
	}

	@Override
	public String getCreateRead()
	{
		return createReadSql;
	}

	@Override
	public String getCreateReadTime()
	{
		return createReadTimeSql;
	}
	
	@Override
	public String getCreateAlert()
	{
		return createAlertSql;
	}
	
	@Override
	public String getCreateNotifAction()
	{
		return createNotifActionSql;
	}
	
	@Override
	public String getCreateWebAccess()
	{
		return createWebSql;
	}

	@Override
	public String getDevMac()
	{
		return devMac;
	}

	@Override
	public String getReadIndex()
	{
		return readSenId;
	}

	@Override
	public String getSenDevIndex()
	{
		return senDevId;
	}

	@Override
	public String getSensorIndex()
	{
		return sensorId;
	}

	@Override
	public String getTstampIndex()
	{
		return tstampInd;
	}
	
	@Override
	public String getTimeIndex()
	{
		return timeId;
	}
	
	@Override
	public String getReadTimeIndex()
	{
		return readTimeDevId;
	}
	
	@Override
	public String getNotifAlertInstIndex()
	{
		return notifAlertInstId;
	}
	
	@Override
	public String getNotifAlertIDIndex()
	{
		return notifAlertId;
	}
	
	@Override
	public String getNotifIndex()
	{
		return notifId;
	}
	
	@Override
	public String getAlertIndex()
	{
		return alertId;
	}

	/**
	 * Each drop names a constraint by its exact name. SQL Server raises an error if no constraint
	 * of that name exists on the table, so each of these runs only once.
	 */
	@Override
	public String getReadingAlter1()
	{
		return "ALTER TABLE READING DROP CONSTRAINT SENPK";
	}

	@Override
	public String getReadingAlter2()
	{
		return "ALTER TABLE READING DROP CONSTRAINT TIMEPK";
	}

	@Override
	public String getSensorsAlter()
	{
		return "ALTER TABLE SENSORS DROP CONSTRAINT DEVPK";
	}

	@Override
	public String getReadingtimeAlter()
	{
		return "ALTER TABLE READINGTIME DROP CONSTRAINT RTDEVPK";
	}

	@Override
	public String getNotifsAlter()
	{
		return "ALTER TABLE NOTIFICATIONS DROP CONSTRAINT ALERTPK";
	}

	@Override
	public String getNotifsAlter2()
	{
		return "ALTER TABLE NOTIFICATIONS DROP CONSTRAINT NOTIF_PK";
	}
	
	@Override
	public String getNotifsAlter3()
	{
		return "";
	}
	
	@Override
	public String getNotifsActionName()
	{
		// SQL Server's ALTER COLUMN redefines both type and nullability. NOT NULL is repeated so
		// the widened NAME column, sized by NAME_SIZE, does not become nullable.
		return "ALTER TABLE NOTIFICATIONACTION ALTER COLUMN NAME VARCHAR(" + NAME_SIZE + ") NOT NULL";
	}

	@Override
	public String getAlterAlertSensorType()
	{
		// Sets STYPE to VARCHAR(25), the same size as in the ALERTS create string, and keeps NOT
		// NULL.
		return "ALTER TABLE ALERTS ALTER COLUMN STYPE VARCHAR(25) NOT NULL";
	}
	
	@Override
	public String getAlterAlertSensorType2()
	{
		return "";
	}
	
	@Override
	public String getAlterConstraintDevp()
	{
		return "ALTER TABLE READING DROP CONSTRAINT DEVP";
	}
	
	/**
	 * Wraps a plain SELECT so that only one page of rows comes back, using ROW_NUMBER.
	 * Preconditions: sql begins with the six characters SELECT, and its first upper-case FROM is
	 * the outer FROM. If there is no FROM, indexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	@Override
	public String addLimit(String prefix, String sql, int offset, int size, String orderby)
	{
		String temp;
		String returnString;
		String secondTransform;

		// The column list sits between character 6 and FROM, and the row number column is added
		// after it. SQL Server accepts ORDER BY inside a derived table only alongside TOP, so
		// TOP(100) PERCENT keeps every row, and WITH TIES is valid because an ORDER BY is appended
		// below.
		temp = "SELECT * FROM (SELECT TOP(100) PERCENT WITH TIES "
		        + sql.substring(6,sql.indexOf("FROM"))
			+ ", ROW_NUMBER() OVER (ORDER BY " 
			+ orderby 
			+ ") AS row "
			+ sql.substring(sql.indexOf("FROM"));

		// Takes the whole of temp, then closes the derived table, aliased a.
		secondTransform = temp.substring(0, temp.length());
		// ROW_NUMBER starts at 1, so the lower bound is exclusive and the upper bound inclusive.
		// Tracing "SELECT NAME FROM DEVICES" with orderby NAME, offset 20 and size 10 gives "...
		// WITH TIES  NAME , ROW_NUMBER() OVER (ORDER BY NAME) AS row FROM DEVICES ORDER BY NAME) a
		// WHERE row>20 AND row<=30", which is rows 21 to 30. If size plus offset passes
		// Integer.MAX_VALUE, the int wraps negative and no rows match.
		secondTransform += " ORDER BY " + orderby + ") a WHERE row>" + offset + " AND row<=" + (size + offset);
		returnString = secondTransform;

		return returnString;
	}
	
	/**
	 * Writes ALERT_INST_ID explicitly, which needs IDENTITY_INSERT ON for ALERTS in the session.
	 * entryDate is written by Timestamp.toString, in the form yyyy-mm-dd hh:mm:ss.f with trailing
	 * fraction zeros dropped. Floats are written by Float.toString.
	 */
	@Override
	public String getAlertsInsert(int alertInstId, int alertId, String alertName, Timestamp entryDate, int devId, String sensorName, String sensorType, int sensorId, int senValId, float value, float thresh, 
	String oper, int status, int disconnected)
	{
		StringBuilder sql = new StringBuilder();
		// STATUS comes before DISCONNECTED here, the reverse of getAlertInsert's column list. The
		// values below follow this order, so the column list and values must be changed together.
		sql.append("INSERT INTO ALERTS (ALERT_INST_ID, ALERT_ID, ANAME, ENTRY_DATE, DEVID, SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, VALUE, THRESH, OPER, STATUS, DISCONNECTED)")
	    .append(" ")
	    .append("VALUES (")
        .append(alertInstId)
		.append(", ")
		.append(alertId)
		.append(", ")
		.append("'").append(alertName).append("'")
		.append(", ")
		.append("'").append(entryDate).append("'")
		.append(", ")	
		.append(devId)
		.append(", ")
		.append("'").append(sensorName).append("'")
		.append(", ")
		.append("'").append(sensorType).append("'")
		.append(", ")
		.append(sensorId)
		.append(", ")
		.append(senValId)
		.append(", ")
		.append(value)
		.append(", ")
		.append(thresh)
		.append(", ")
		.append("'").append(oper).append("'")
		.append(", ")
		.append(status)
		.append(", ")
		.append(disconnected)
		.append(")");
		return sql.toString();
	}

	@Override
	public String getAlterDevicesName()
	{
		// Widens DEVICES.NAME to NAME_SIZE and restates NOT NULL so the column stays non-nullable.
		return "ALTER TABLE DEVICES ALTER COLUMN NAME VARCHAR(" + NAME_SIZE + ") NOT NULL";
	}
	
	@Override
	public String getAlterDevicesName2()
	{
		return "";
	}
	
	@Override
	public String getAlterDevicesIP()
	{
		// IP uses the same NAME_SIZE width as NAME, matching the DEVICES create string.
		return "ALTER TABLE DEVICES ALTER COLUMN IP VARCHAR(" + NAME_SIZE + ") NOT NULL";
	}

	@Override
	public String getAlterDevicesIP2()
	{
		return "";
	}
	
	@Override
	public String getAlterDevicesMAC()
	{
		// Keeps MAC at VARCHAR(19), the same size used when DEVICES is created, so the create
		// string and this alter agree.
		return "ALTER TABLE DEVICES ALTER COLUMN MAC VARCHAR(19) NOT NULL";
	}

	@Override
	public String getAlterDevicesMAC2()
	{
		return "";
	}
}
