/*
 * Supplies the PostgreSQL dialect for the Database base class: a pooled data source, a JDBC URL,
 * driver loading, and fixed or assembled SQL text. The CREATE TABLE strings depend on each other
 * through foreign keys. DEVICES must exist before SENSORS and READINGTIME, both of those before
 * READING, and ALERTS before NOTIFICATIONACTION; callers fetch them through the getters and must
 * run them in that order. The insert builders place their arguments straight into SQL text, so
 * string values need escapeString first. The ALTER and index strings reuse the constraint and
 * column names defined in the create statements.
 */
package com.pelmetra.manager.jdbc.dbfactory;

import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.logger.Logger;

import java.sql.Timestamp;

import javax.sql.ConnectionPoolDataSource;

import org.postgresql.ds.PGConnectionPoolDataSource;

public class PostgresDatabase extends Database {

    //Create table SQL statements
    private String createDevSql = "CREATE TABLE DEVICES (DEV_ID SERIAL NOT NULL PRIMARY KEY," +
            "ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "NAME VARCHAR(" + NAME_SIZE + ") NOT NULL," +
            "IP VARCHAR(" + NAME_SIZE + ") NOT NULL," +
            "MAC VARCHAR(19) NOT NULL," +
            "TYPE VARCHAR(4) NOT NULL," +
            "STATUS INT NOT NULL DEFAULT 1" +
            ")";
    /**
     * DEVPK ties DEVID to DEVICES, so this runs only after DEVICES exists. getSensorsAlter later
     * drops this constraint by the same name.
     */
    private String createSenSql = "CREATE TABLE SENSORS (SEN_ID SERIAL NOT NULL PRIMARY KEY," +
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
     * References both SENSORS and READINGTIME, so it must be created after both. getReadingAlter1
     * and getReadingAlter2 drop SENPK and TIMEPK by these names.
     */
    private String createReadSql = "CREATE TABLE READING (READ_ID SERIAL NOT NULL PRIMARY KEY," +
            "TIMEID INT NOT NULL," +
            "TYPE INT," +
            "VALUE FLOAT NOT NULL," +
            "SENID INT NOT NULL," +
            "ENABLED INT NOT NULL DEFAULT 1," +
            "CONSTRAINT SENPK FOREIGN KEY (SENID) REFERENCES SENSORS (SEN_ID)," +
            "CONSTRAINT TIMEPK FOREIGN KEY (TIMEID) REFERENCES READINGTIME (TIME_ID)" +
            ")";
    /**
     * One row per timestamped batch for a device. READING rows point here through TIMEID.
     */
    private String createReadTimeSql = "CREATE TABLE READINGTIME (TIME_ID SERIAL NOT NULL PRIMARY KEY," +
            "TSTAMP TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "DEVID INT NOT NULL," +
            "CONSTRAINT RTDEVPK FOREIGN KEY (DEVID) REFERENCES DEVICES (DEV_ID)" +
            ")";
    /**
     * ALERTS has no foreign keys. It keeps its own copies of the sensor name, type and id, so an
     * alert row stands without a SENSORS row.
     */
    private String createAlertSql = "CREATE TABLE ALERTS (ALERT_INST_ID SERIAL NOT NULL PRIMARY KEY," +
            "ALERT_ID INT NOT NULL," +
            "ANAME VARCHAR(" + NAME_SIZE + ") NOT NULL," +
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
     * ALERTPK requires ALERTINSTID to match an existing ALERTS.ALERT_INST_ID, so an alert must be
     * inserted before its notifications.
     */
    private String createNotifActionSql = "CREATE TABLE NOTIFICATIONACTION (NOTIF_INST_ID SERIAL NOT NULL PRIMARY KEY," +
            "NOTIF_ID INT NOT NULL," +
            "SENT_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "ALERTID INT NOT NULL," +
            "ALERTINSTID INT NOT NULL," +
            "STATUS INT DEFAULT 0," +
            "NAME VARCHAR(" + NAME_SIZE + ") NOT NULL," +
            "DETAILS VARCHAR(400) NOT NULL," +
            "ACTION_NAME VARCHAR(32) NOT NULL," +
            "ACTION_TYPE VARCHAR(16) NOT NULL," +
            "CONSTRAINT ALERTPK FOREIGN KEY (ALERTINSTID) REFERENCES ALERTS (ALERT_INST_ID)" +
            ")";
    /**
     * USERNAME is the only nullable text column here. Every other column is NOT NULL or has a
     * default.
     */
    private String createWebSql = "CREATE TABLE WEBACCESS (ACCESS_ID SERIAL NOT NULL PRIMARY KEY," +
            "ACCESS_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "IP VARCHAR(" + NAME_SIZE + ") NOT NULL," +
            "PAGE VARCHAR(100) NOT NULL," +
            "USERNAME VARCHAR(45)" +
            ")";

    //Indexes
    private String devMac = "CREATE INDEX IDXMAC ON DEVICES(MAC)";

    /**
     * PostgreSQL does not index the referencing side of a foreign key by itself, so the
     * foreign-key columns SENID, DEVID and TIMEID get explicit indexes here.
     */
    private String readSenId = "CREATE INDEX IDXSENID ON READING(SENID)";
    private String senDevId = "CREATE INDEX IDXSENDEVID ON SENSORS(DEVID)";
    private String sensorId = "CREATE INDEX IDXSENSORID ON SENSORS(SENSOR_ID)";

    /**
     * Indexes TSTAMP so reads that filter or sort READINGTIME by time can use it.
     */
    private String tstampInd = "CREATE INDEX IDXTSTAMP ON READINGTIME(TSTAMP)";
    private String timeId = "CREATE INDEX IDXTIMEID ON READING(TIMEID)";

    private String readTimeDevId = "CREATE INDEX RTDEVPK ON READINGTIME(DEVID)";

    private String notifAlertInstId = "CREATE INDEX NOTIFAIPK ON NOTIFICATIONACTION(ALERTINSTID)";
    private String notifAlertId = "CREATE INDEX IDXNOTIFA ON NOTIFICATIONACTION(ALERTID)";
    private String notifId = "CREATE INDEX IDXNOTIFID ON NOTIFICATIONACTION(NOTIF_ID)";

    private String alertId = "CREATE INDEX IDXALERTID ON ALERTS(ALERT_ID)";

    /**
     * Builds a pooled source from host, port and database name only. The result is returned even
     * if attaching the log writer fails.
     */
    @Override
    public ConnectionPoolDataSource getDataSource(String databaseName, String host, int port, String user, String password) {
        PGConnectionPoolDataSource pgDataSource = new PGConnectionPoolDataSource();
        pgDataSource.setServerName(host);
        pgDataSource.setPortNumber(port);
        pgDataSource.setDatabaseName(databaseName);

        //Route the driver's log output to the application's writer
        try {
            // setLogWriter can throw SQLException. Catching it here keeps a logging problem from
            // blocking the data source.
            pgDataSource.setLogWriter(Logger.getOutWriter());
        } catch (Exception e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }

        return pgDataSource;
    }

    @Override
    public String getTypeString() {
        return "PostgreSQL";
    }

    @Override
    public int getType() {
        return JDBCDriver.POSTGRESQL_DB;
    }


    @Override
    public String getUrl(String host, int port, String databaseName) {
        return "jdbc:postgresql://" + host + ":" + port + "/" + databaseName;
    }

    @Override
    public void loadDriver() {

        try {
            // Loading the class registers the driver with DriverManager. A failure is only logged,
            // so the error shows up later when a connection is attempted.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        } catch (Exception e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }

    }

    @Override
    public String escapeString(String value) {
        // Doubles each single quote for use inside a SQL literal, e.g. it's becomes it''s. A null
        // value throws NullPointerException.
        return value.replaceAll("'", "''");
    }

    @Override
    public String getCreateDatabase(String databaseName) {
        // The double quotes make the name a case-sensitive identifier, so "Pelm" stays Pelm
        // instead of folding to pelm.
        return "CREATE DATABASE \"" + databaseName + "\"";
    }

    @Override
    public String getDevInsert(String name, String ip, String mac, int type, int status) {
        // MAC is upper-cased before storing, so lookups through the IDXMAC index should use upper
        // case too. The int type is written as a quoted literal into the VARCHAR(4) TYPE column.
        return "INSERT INTO DEVICES (NAME, IP, MAC, TYPE, STATUS) VALUES ('" + name + "', '" + ip + "', '" + mac.toUpperCase() + "', '" + type + "', " + status + ")";
    }

    public String getDevInsert(String id, String name, String ip, String mac, int type, int status) {
        return getDevInsert(name, ip, mac, type, status);
    }

    @Override
    public String getWebAccessInsert(String accessDate, String ip, String page, String username) {
        if (username.compareTo("") == 0) {
            return "INSERT INTO WEBACCESS(ACCESS_DATE, IP, PAGE, USERNAME) VALUES('" + accessDate + "', '" + ip + "', '" + page + "', '" + username + "')";
        } else {
            return "INSERT INTO WEBACCESS(ACCESS_DATE, IP, PAGE, USERNAME) VALUES('" + accessDate + "', '" + ip + "', '" + page + "', '" + username + "')";
        }
    }

    @Override
    public String getAlertInsert(int alertId, String name, String entryDate, int devId, String sensorName, String sensorType, int sensorId, int senValId, double value, double thresh, String oper, int disconnected, int status) {
        // ALERT_INST_ID is left out, so the SERIAL sequence assigns it. Doubles are written with
        // Java's toString, e.g. 21.5 or 1.0E-4, which PostgreSQL accepts as numbers.
        return "INSERT INTO ALERTS (ALERT_ID, ANAME, ENTRY_DATE, DEVID, SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, VALUE, THRESH, OPER, DISCONNECTED, STATUS) VALUES (" + alertId + ", '" + name + "', '" + entryDate + "', " + devId + ", '" + sensorName + "', '" + sensorType + "', " + sensorId + ", " + senValId + ", " + value + ", " + thresh + ", '" + oper + "', " + disconnected + ", " + status + ")";
    }

    @Override
    public String getNotificationActionInsert(int notifId, String sentDate, int alertId, int alertInstId, int status, String name, String actionType, String actionName, String details) {
        // The numeric arguments are quoted; PostgreSQL coerces those literals to the INT columns.
        // NOTIF_INST_ID is left to its sequence.
        return "INSERT INTO NOTIFICATIONACTION (NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, NAME, STATUS, ACTION_TYPE, ACTION_NAME, DETAILS) VALUES ('" + notifId + "', '" + sentDate + "', '" + alertId + "', '" + alertInstId + "', '" + name + "', '" + status + "', '" + actionType + "', '" + actionName + "', '" + details + "');";
    }

    @Override
    public String getNotificationActionInsertAll(int notifInstId, int notifId, String sentDate, int alertId, int alertInstId, int status, String name, String actionType, String actionName, String details) {
        // Writes an explicit NOTIF_INST_ID. PostgreSQL does not advance a SERIAL sequence when a
        // value is supplied, so later default-numbered inserts continue from wherever the sequence
        // stands.
        return "INSERT INTO NOTIFICATIONACTION (NOTIF_INST_ID, NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, NAME, STATUS, ACTION_TYPE, ACTION_NAME, DETAILS) VALUES ('"
                + notifInstId + "', '" + notifId + "', '" + sentDate + "', '" + alertId + "', '" + alertInstId + "', '" + name + "', '" + status + "', '" + actionType + "', '" + actionName + "', '" + details + "');";
    }

    @Override
    public String getCreateDev() {
        // The create getters return the fixed strings built at field initialisation; NAME_SIZE is
        // already resolved in them.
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
        // The index getters pair one-to-one with the CREATE INDEX fields above.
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

    @Override
    public String getReadingAlter1() {
        // The constraint name matches the one declared in createReadSql, which DROP CONSTRAINT
        // needs to find it.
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
        return "";
    }

    @Override
    public String getNotifsAlter3() {
        return "";
    }

    @Override
    public String getNotifsActionName() {
        // Changing a VARCHAR length rewrites the column type. PostgreSQL rejects the change if an
        // existing value is longer than NAME_SIZE.
        return "ALTER TABLE NOTIFICATIONACTION ALTER COLUMN NAME TYPE VARCHAR(" + NAME_SIZE + ")";
    }

    @Override
    public String getAlterAlertSensorType() {
        return "ALTER TABLE ALERTS ALTER COLUMN STYPE TYPE VARCHAR(25)";
    }

    @Override
    public String getAlterAlertSensorType2() {
        // Run after getAlterAlertSensorType. SET NOT NULL fails while any row still has a null
        // STYPE.
        return "ALTER TABLE ALERTS ALTER COLUMN STYPE SET NOT NULL";
    }

    @Override
    public String getAlterConstraintDevp() {
        return "ALTER TABLE READING DROP CONSTRAINT DEVP";
    }

    @Override
    public String addLimit(String query, String base, int offset, int limit, String orderBy) {
        // Keeps only the first base.length() characters of query, dropping any clause after the
        // base, then appends ordering and paging. Example: base "SELECT * FROM DEVICES", query
        // base plus " ORDER BY NAME", orderBy "DEV_ID", offset 40, limit 20 gives "SELECT * FROM
        // DEVICES ORDER BY DEV_ID LIMIT 20 OFFSET 40". A query shorter than base throws
        // StringIndexOutOfBoundsException.
        return query.substring(0, base.length()) + " ORDER BY " + orderBy + " LIMIT " + limit + " OFFSET " + offset;
    }

    @Override
    public String getAlertsInsert(int alertInstId, int alertId, String name, Timestamp entryDate, int devId, String sensorName, String sensorType, int sensorId, int senValId, float value, float thresh, String oper, int status, int disconnected) {
        // entryDate is written through Timestamp.toString, in the form yyyy-mm-dd hh:mm:ss.f,
        // which PostgreSQL parses as a timestamp literal. ALERT_INST_ID is given explicitly rather
        // than drawn from the sequence.
        return "INSERT INTO ALERTS (ALERT_INST_ID, ALERT_ID, ANAME, ENTRY_DATE, DEVID, SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, VALUE, THRESH, OPER, STATUS, DISCONNECTED) VALUES (" + alertInstId + ", " + alertId + ", '" + name + "', '" + entryDate + "', " + devId + ", '" + sensorName + "', '" + sensorType + "', " + sensorId + ", " + senValId + ", " + value + ", " + thresh + ", '" + oper + "', " + status + ", " + disconnected + ")";
    }

    @Override
    public String getAlterDevicesName() {
        // Each column change here is a pair: first resize the type, then, through the matching "2"
        // method, enforce NOT NULL.
        return "ALTER TABLE DEVICES ALTER COLUMN NAME TYPE VARCHAR(" + NAME_SIZE + ")";
    }

    @Override
    public String getAlterDevicesName2() {
        return "ALTER TABLE DEVICES ALTER COLUMN NAME SET NOT NULL";
    }

    @Override
    public String getAlterDevicesIP() {
        return "ALTER TABLE DEVICES ALTER COLUMN IP TYPE VARCHAR(" + NAME_SIZE + ")";
    }

    @Override
    public String getAlterDevicesIP2() {
        return "ALTER TABLE DEVICES ALTER COLUMN IP SET NOT NULL";
    }

    @Override
    public String getAlterDevicesMAC() {
        return "ALTER TABLE DEVICES ALTER COLUMN MAC TYPE VARCHAR(19)";
    }

    @Override
    public String getAlterDevicesMAC2() {
        // Fails if any existing device row has a null MAC, so nulls must be filled before this
        // runs.
        return "ALTER TABLE DEVICES ALTER COLUMN MAC SET NOT NULL";
    }
}
