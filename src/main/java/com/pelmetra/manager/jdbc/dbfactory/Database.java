package com.pelmetra.manager.jdbc.dbfactory;

import java.sql.Timestamp;

import javax.sql.ConnectionPoolDataSource;

/**
 * <p>Title: Database</p>
 * <p>Description: Abstract Class used to template database queries</p>
 */
public abstract class Database {
  /**
   * Subclasses supply the SQL that differs between database engines through the abstract methods.
   * The concrete methods below return SQL shared by all of them. Most of them paste their
   * arguments straight into the statement text, so every argument appears verbatim in the SQL.
   * NAME_SIZE is not final, so any code can change it and every later reader sees the new value.
   */
  public static int NAME_SIZE = 50;
  
  //DataSource To Connect to Database
  public abstract String getUrl(String host, int port, String dbName);
  public abstract ConnectionPoolDataSource getDataSource(String username, String password, int maxPoolSize, String url, String dbName);
  public abstract String getCreateDatabase(String dbName);
  
  //Use this to check type of the database
  public abstract int getType();
  /**
   * Text form of the database type, next to the numeric form from getType().
   */
  public abstract String getTypeString();
  
  //Create Queries
  public abstract String getCreateDev();
  public abstract String getCreateSen();
  public abstract String getCreateRead();
  public abstract String getCreateReadTime();
  public abstract String getCreateAlert();
  public abstract String getCreateNotifAction();
  public abstract String getCreateWebAccess();
  
  //Indexes
  public abstract String getDevMac();
  public abstract String getReadIndex();
  public abstract String getSenDevIndex();
  public abstract String getSensorIndex();
  public abstract String getTstampIndex();
  public abstract String getTimeIndex();
  public abstract String getReadTimeIndex();
  public abstract String getNotifAlertInstIndex();
  public abstract String getNotifAlertIDIndex();
  public abstract String getNotifIndex();
  public abstract String getAlertIndex();
  
  //Insert Queries
  public abstract String getDevInsert(String name, String ip, String mac, int type, int currentStatus);
  public abstract String getAlertInsert(int currentAlert, String aname, String date, int devID, String sensorName,
                                        String stype, int sensorNum, int senalrt, double sensorVal, double hiThresh,
                                        String oper, int status, int discon);
  public abstract String getNotificationActionInsert(int currentNotif, String date, int notifID, int currentAlert,
                                                     int currentSMTPupdate, String type, String dets, String from, String to);

  public abstract String getNotificationActionInsertAll(int currentNotif, int notifID, String date,
                                                        int alertID, int instID, int status, String type, String dets, String from, String to);
  public abstract String getWebAccessInsert(String time, String uip, String addr, String username);
  public abstract String addLimit(String query, String table, int size, int offset, String end);

  //Insert Queries With SerialKey
  public abstract String getAlertsInsert(int alertInstID, int alertID, String aname, Timestamp entryDate, int devID,
                                         String sensorName, String stype, int sensorNum, int senalrt, float sensorVal,
                                         float hiThresh, String oper, int status, int discon);
  //Shared Functions
  public abstract String escapeString(String escape);

  //Database Upgrades
  public abstract String getReadingAlter1();
  public abstract String getReadingAlter2();
  public abstract String getSensorsAlter();
  public abstract String getReadingtimeAlter();
  public abstract String getNotifsAlter();
  public abstract String getNotifsAlter2();

  //Database Upgrades
  public abstract String getAlterConstraintDevp();
  
  //Fix Bad Datatypes
  public abstract String getAlterAlertSensorType();
  public abstract String getAlterAlertSensorType2();
  public abstract String getAlterDevicesName();
  public abstract String getAlterDevicesName2();
  public abstract String getAlterDevicesIP();
  public abstract String getAlterDevicesIP2();
  public abstract String getAlterDevicesMAC();
  public abstract String getAlterDevicesMAC2();
  public abstract String getNotifsActionName();
  public abstract String getNotifsAlter3();
  
  /**
   * Load Database Driver for connection
   */
  public abstract void loadDriver();

  /**
   * Get IDs of all devices in the DEVICES table
   * @return the query string
   */
  public String getAllDeviceIDs(){
    // Every concrete query is returned as a new string and executes nothing. The caller runs it
    // and owns the connection and result set.
    return "SELECT DEV_ID FROM DEVICES";
  }
  
  /**
   * Update a device row in the DEVICES table
   * @param devName name of the device
   * @param devIP ip of the device
   * @param devType type of device
   * @param devStatus status of device
   * @param mac mac address of the device to update
   * @return the query string
   */
  public String getUpdateDevs(String devName,String devIP,int devType,int devStatus,String mac){
    // The MAC is upper-cased, so the WHERE clause only matches rows whose MAC was stored
    // upper-cased, as getDevInsertAll does. A null mac throws NullPointerException here, before
    // any SQL is built. TYPE is written as a quoted literal while STATUS is a bare number.
    return "UPDATE DEVICES SET NAME = '"+devName+"', IP = '"+devIP+"',"+
                              " TYPE = '"+devType+"', STATUS = "+devStatus+" WHERE MAC = '"+mac.toUpperCase()+"'";
  }

  /**
   * Update a device status in the DEVICES table
   * @param status
   * @param mac mac address of the device to update
   * @return the query string
   */
  public String getUpdateDevStatus(int status,String mac){
    // Upper-cases the MAC the same way as getUpdateDevs, so both find the same row. A null mac
    // throws NullPointerException.
    return "UPDATE DEVICES SET STATUS = "+status+" WHERE MAC = '"+mac.toUpperCase()+"'";
  }

  /**
   * Get the DEV_ID for a specific device in the database
   * @param deviceMAC the MAC address of the device
   * @return the query string
   */
  public String getFindDevSQL(String deviceMAC){
    // Matching is on the upper-cased MAC. For example, "aa:bb" is looked up as 'AA:BB'.
    return "SELECT DEV_ID FROM DEVICES WHERE MAC = '"+deviceMAC.toUpperCase()+"'";
  }

  /**
   * Get all of the devices in the database of the given type
   * @param type type of the device
   * @return the query string
   */
  public String getDeviceByType(String type){
    // The type is compared as quoted text, unlike the int type that getDevInsert takes.
    return "SELECT DEV_ID, NAME FROM DEVICES WHERE TYPE = '"+type+"'";
  }

  /**
   * This method servers as the default query giving the basic information about
   * any device.
   * @return the query string
   */
  public String getDeviceBasic() {
    return "SELECT NAME, DEV_ID FROM DEVICES";
  }

  /**
   * This method serves as the default query for retrieving device information
   * from the database
   * @return the query string
   */
  public String getDeviceInformation() {
        return "SELECT DEVICES.* FROM DEVICES";
    }
    
    /**
     * This method serves as the default query for retrieving all of the devices in the database
     * @return the query string
     **/
    public String getDevicesSQL(){
        // Devices with a higher STATUS come first, then by name. The trailing semicolon means
        // nothing such as addOrderBy or addLimit output can be appended after it.
        return "SELECT NAME, IP, MAC, TYPE, STATUS FROM DEVICES ORDER BY STATUS DESC, NAME;";
    }
    
    /**
     * This method serves as the default query for retrieving all notifications in the database
     * @return the query string
     **/
    public String getNotificationsSQL(){
        return "SELECT * FROM NOTIFICATIONS";
    }

    /**
     * This method serves as the default query for updating the reading table with a time id
     * @param timeID time id to set
     * @param devID device ID to update
     * @param tstamp timestamp to attach the time id to
     * @return the query string
     */
    public String getReadingUpdate(int timeID, int devID, String tstamp){
        // Matches on the DEVID and TSTAMP columns of READING itself, not of READINGTIME. The
        // tstamp text must have the same format as the stored value, or no row matches.
        return "UPDATE READING SET READING.TIMEID="+timeID+" WHERE READING.DEVID="+devID+" AND READING.TSTAMP='"+tstamp+"'";
  }


    /**
     * This method serves as the default query for updating the reading table with a time id
     * @param timeID time id to set
     * @param readID read id to update
     * @param tstamp timestamp to attach the time id to
     * @return the query string
     */
    public String getReadingUpdateOldest(int timeID, int readID, String tstamp){
        // Like getReadingUpdate, but keyed on READ_ID. The TSTAMP must still match for the row to
        // change.
        return "UPDATE READING SET READING.TIMEID="+timeID+" WHERE READING.READ_ID="+readID+" AND READING.TSTAMP='"+tstamp+"'";
    }

    /**
     * This method serves as the default query for updating a sensor's name and type
     * @param name new name of the sensor
     * @param type new type of the sensor
     * @param values extra SQL appended after the type
     * @param senID sensor number
     * @param devID device of the sensor
     * @return the query string
     */
    public String getSensorUpdate(String name, int type, String values, int senID, int devID){
        // The values text is pasted right after the type number, so it must begin with a comma or
        // be empty. For example, values ", T_FLAG = 1" gives "TYPE = 3, T_FLAG = 1 WHERE ...". An
        // empty string updates only NAME and TYPE.
        return "UPDATE SENSORS SET NAME = '"+name+"', TYPE = "+type+values+" WHERE SENSOR_ID= "+senID+" AND DEVID = "+devID+"";
    }

    /**
     * This method serves as the default query for getting senid from sensor and devid
     * @return the query string
     */
    public String getSensorSelect(int senID, int devID){
        // SENSOR_ID is the sensor number within a device, and SEN_ID is the row key returned here.
        // A (number, device) pair is needed to find one row.
        return "SELECT SEN_ID FROM SENSORS WHERE SENSOR_ID = "+senID+" AND SENSORS.DEVID = "+devID;
    }
    /**
     * This method serves as the default query for inserting a sensor
     * @return the query string
     */
    public String getSensorInsert(String name, int type, int senID, int devID, int t, int h, int p, int s, int x){
        // SEN_ID is not listed, so the database must generate it. Compare getSensorsInsertAll,
        // which sets it explicitly.
        return "INSERT INTO SENSORS (NAME, TYPE, SENSOR_ID, DEVID, T_FLAG, H_FLAG, P_FLAG, S_FLAG, X_FLAG) VALUES ('"+name+"', "+
               type+", "+senID+", "+devID+", "+t+", "+h+", "+p+", "+s+", "+x+")";
    }

    /**
     * This method serves as the default query for inserting a reading time
     * @return the query string
     */
    public String getReadtimeInsert(String tstamp, int devID){
        // TIME_ID is left for the database to generate. getReadingtimeInsert sets it explicitly
        // instead.
        return "INSERT INTO READINGTIME (TSTAMP, DEVID) VALUES ('"+tstamp+"', "+devID+")";
    }

    /**
     * This method serves as the default query for inserting into reading
     * @return the query string
     */
    public String getPartialReadingInsert(){
        // Ends after VALUES, so the caller must append one or more tuples in the order VALUE,
        // SENID, TYPE, TIMEID, ENABLED. For example, "(12, 4, 1, 30, 1), (15, 5, 1, 30, 1)".
        return "INSERT INTO READING(VALUE,SENID,TYPE,TIMEID,ENABLED) VALUES ";
    }

    /**
     * This method serves as the default query for inserting into reading
     * @param senID updates reading table
     * @return the query string
     */
    public String getAllReadingInsert(int value, int senID, int type, int timeID, int enabled){
        // Column order is VALUE, SENID, TYPE, TIMEID, ENABLED. This differs from the placeholder
        // order of getReadingInsert.
        return "INSERT INTO READING(VALUE,SENID,TYPE,TIMEID,ENABLED) VALUES ("+value+", "+senID+", "+type+", "+timeID+", "+enabled+")";
    }

    /**
     * This method serves as the default query for clearing an alert with a status
     * @return the query string
     */
    public String getAlertClearUpdate(String date, int stat, int instID, int notifID){
        // Matches on both the instance id and ALERT_ID, so a wrong pair changes no rows.
        return "UPDATE ALERTS SET CLEAR_DATE = '"+date+"', STATUS = "+stat+" WHERE ALERT_INST_ID= "+instID+" AND ALERT_ID = "+notifID+"";
    }

    /**
     * This method serves as the default query for updating the sent data in the notprofication action table
     * @param type stores the time of the update
     * @param num update row of notification action
     * @return the query string
     */
    public String getNotificationActionTimeUpdate(int num, String type){
        // Despite its name, type carries the text written into SENT_DATE.
        return "UPDATE NOTIFICATIONACTION SET SENT_DATE='"+type+"' WHERE NOTIF_INST_ID = "+num;
    }

    /**
     * This method serves as the default query for updating the details in the notification action
     * @param type stores the details of the update, cut to 400 characters
     * @param num new status of the row
     * @param stat notification instance id of the row to update
     * @param altID status that the row must not already have
     * @return the query string
     */
    public String getNotificationActionUpdate(String type, int num, int stat, int altID){
        
        // Cut before escaping, so any characters escapeString adds are not themselves cut off. A
        // 450-character detail keeps its first 400 characters. A null type throws
        // NullPointerException here.
        if(type.length() >400){
            type = type.substring(0,400);
        }   
        type = escapeString(type);
        // The STATUS guard leaves rows that already hold altID untouched. For example, num=2 with
        // altID=3 changes a row at status 1 but not one at status 3.
        return "UPDATE NOTIFICATIONACTION SET DETAILS='"+type+"', STATUS ="+num+" WHERE NOTIF_INST_ID = "+stat+" AND STATUS != "+altID;
        
    }

    /**
     * This method serves as the default query for updating the status in the notification action
     * @param num new status of the row
     * @param stat notification instance id of the row to update
     * @param altID status that the row must not already have
     * @return the query string
     */    
    public String getNotificationActionUpdate(int num, int stat, int altID){      
        // The same guard as the overload above, without touching DETAILS.
        return "UPDATE NOTIFICATIONACTION SET STATUS="+num+" WHERE NOTIF_INST_ID = "+stat+" AND STATUS != "+altID;
    }

    /**
     * This method serves as the default query for Alert Inst ID between times
     * @param date1 start date
     * @param date2 end date
     * @return the query string
     */ 
    public String getAlertIDSelect(String date1, String date2){
        // Both bounds are inclusive. MOD(...,2)=0 keeps only even instance ids, so ids 1 to 6
        // yield 2, 4 and 6. The getAlertIDSelectAll family has no such filter.
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE ENTRY_DATE >= '"+date1+"' AND ENTRY_DATE <= '"+date2+"' AND MOD(ALERTS.ALERT_INST_ID,2)=0";        
    }

    /**
     * This method serves as the default query for Alert Inst ID on or after that date
     * @param date oldest date to include
     * @return the query string
     */
    public String getAlertIDSelect(String date){
        // Open-ended upper bound. Only even ALERT_INST_ID values are returned.
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE ENTRY_DATE >= '"+date+"' AND MOD(ALERTS.ALERT_INST_ID,2)=0";
    }

    /**
     * This method serves as the default query for Alert Inst ID select
     * @return the query string
     */ 
    public String getAlertIDSelect(){
        // Returns every even ALERT_INST_ID with no date or device limit.
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE MOD(ALERTS.ALERT_INST_ID,2)=0";
    }
    
    /**
     * This method serves as the default query for Alert Inst ID by dev ID
     * @param devID ID to send ID back for
     * @return the query string
     */ 
    public String getAlertIDSelect(int devID){
        // Only even ALERT_INST_ID values for the device.
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE DEVID ="+devID+" AND MOD(ALERTS.ALERT_INST_ID,2)=0";
    }
    
    /**
     * This method serves as the default query for Alert Inst ID by dev ID and Time Range
     * @param date1 start date
     * @param date2 end date
     * @param devID ID to send ID back for
     * @return the query string
     */ 
    public String getAlertIDSelectByDev(String date1, String date2, int devID){
        // Both bounds are inclusive, and only even ids are returned.
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE DEVID = "+devID+" AND ENTRY_DATE >= '"+date1+"' AND ENTRY_DATE <= '"+date2+"' AND MOD(ALERTS.ALERT_INST_ID,2)=0";
    }
    
    /**
     * This method serves as the default query for Alert Inst ID by dev ID on or after a date
     * @param date oldest date to include
     * @param devID ID to send ID back for
     * @return the query string
     */     
    public String getAlertIDSelectByDev(String date, int devID){
        // Only even ids on or after the date.
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE DEVID = "+devID+" AND ENTRY_DATE >= '"+date+"' AND MOD(ALERTS.ALERT_INST_ID,2)=0";
    }


    /**
     * This method serves as the default query for verifying if that alert has been cleared
     * @return the query string
     */     
    public String getAlertCheckStatus(){
        return "SELECT ALERT_INST_ID, ENTRY_DATE, ALERT_ID FROM ALERTS WHERE STATUS = 1 ORDER BY ALERT_ID, ENTRY_DATE DESC";
    }
    
    /**
     * This method serves as the default query for clearing alerts
     * @param date timestamp of clear
     * @param actID id to clear alert for
     * @return the query string
     */
    public String getAlertClear(String date, int actID ){
        // Clears by instance id alone and always sets STATUS to 0. getAlertClearUpdate lets the
        // caller choose the status.
        return "UPDATE ALERTS SET CLEAR_DATE = '"+date+"', STATUS = 0 WHERE ALERT_INST_ID= "+actID;
    }
    
    /**
     * This method serves as the default query for getting information about an alert
     * @param actID id to get alert information for
     * @return the query string
     */
    public String getAlertInformation(int actID){
        return "SELECT ALERTS.ANAME, ALERTS.DEVID, ALERTS.ENTRY_DATE, "+
                             "ALERTS.CLEAR_DATE, ALERTS.SNAME, ALERTS.DISCONNECTED FROM ALERTS WHERE ALERTS.ALERT_INST_ID="+actID;
    }

    /**
     * This method serves as the default query for getting information about an alert
     * @param altID id to get alert information for
     * @return the query string
     */
    public String getAlertInformationByAlertID(int altID){
        // ALERT_ID is not the instance key, so several rows can come back, one per instance of
        // that alert.
        return "SELECT ALERTS.ALERT_INST_ID, ALERTS.ALERT_ID, ALERTS.ANAME, "+
                      "ALERTS.ENTRY_DATE, ALERTS.CLEAR_DATE, ALERTS.DEVID, "+
                      "ALERTS.SNAME, ALERTS.STYPE, ALERTS.SENSOR_ID, ALERTS.SEN_VAL_ID, "+
                      "ALERTS.VALUE, ALERTS.THRESH, ALERTS.OPER, ALERTS.STATUS, ALERTS.DISCONNECTED "+
                      "FROM ALERTS WHERE ALERTS.ALERT_ID='"+altID+"';";
    }

    /**
     * This method serves as the default query for getting information about the device from an alert
     *@return the query string
     */
    public String getAlertDeviceInformation(){
        // LEFT OUTER JOIN keeps alerts whose device row is gone. NAME and MAC are null for those
        // rows.
        return "SELECT ALERTS.*, DEVICES.NAME, DEVICES.MAC FROM ALERTS "+
                         "LEFT OUTER JOIN DEVICES ON ALERTS.DEVID=DEVICES.DEV_ID";
    }

    /**
     * This method serves as the default query for getting all notifications
     * @return the query string
     */
    public String getNotifications(){
      return "SELECT NOTIFICATIONS.* FROM NOTIFICATIONS";
    }

    /**
     * This method serves as the default query for getting the notification action table
     * @return the query string
     */
    public String getNotificationActions(){
      return "SELECT NOTIFICATIONACTION.* FROM NOTIFICATIONACTION";
    }

    /**
     * This method serves as the default query for getting the information of notification action
     * @param inst the instance of the notification being retrieved
     * @return the query string
     */
    public String getNotificationActionInformation(int inst) {
        // INNER JOIN drops notification actions whose alert instance no longer exists in ALERTS.
        return "SELECT NOTIFICATIONACTION.SENT_DATE, NOTIFICATIONACTION.DETAILS,"+
                                              " NOTIFICATIONACTION.ACTION_TYPE, NOTIFICATIONACTION.ACTION_NAME,"+
                                              " ALERTS.ANAME, ALERTS.DEVID, ALERTS.ENTRY_DATE, ALERTS.CLEAR_DATE,"+
                                              " ALERTS.SNAME, ALERTS.DISCONNECTED FROM NOTIFICATIONACTION"+
                                             " INNER JOIN ALERTS ON NOTIFICATIONACTION.ALERTINSTID=ALERTS.ALERT_INST_ID WHERE NOTIFICATIONACTION.NOTIF_INST_ID="+inst;
    }

    /**
     * This method serves as the default query for getting notifications by their status
     * @param alertID the alert id of the notifications being retrieved
     * @param status the status of the notifications being retrieved
     * @return the query string
     */
    public String getNotificationActionAllInformationByStatus(int alertID, int status) {
        // STATUS<=status returns every row at or below the given status. For example, status 2
        // includes rows at 0, 1 and 2.
        return "SELECT NOTIFICATIONACTION.* FROM NOTIFICATIONACTION WHERE NOTIFICATIONACTION.ALERTINSTID="+alertID +" AND STATUS<="+status;
    }

    /**
     * This method serves as the default query for getting the count of the notifications by their status
     * @param alertID the alert id of the notifications being retrieved
     * @param status the status of the notifications being retrieved
     * @return the query string
     */
    public String getNotificationActionAllInformationByStatusCount(int alertID, int status) {
        // Counts the same rows that getNotificationActionAllInformationByStatus returns.
        return "SELECT COUNT(NOTIFICATIONACTION.NOTIF_INST_ID) FROM NOTIFICATIONACTION WHERE NOTIFICATIONACTION.ALERTINSTID="+alertID +" AND STATUS<="+status;
    }
    
    /**
     * This method serves as the default query for getting all the notification IDs that are
     * associated with the alert ID
     * @param altID the ID of alert that the notifications are associated with
     * @return the query string for the notification IDs
     */
    public String getNotificationActionNotifInstIdByAlertId(int altID){
        // The alert instance id is written as a quoted literal.
        return "SELECT NOTIF_INST_ID FROM NOTIFICATIONACTION WHERE ALERTINSTID='"+altID+"'";
    }
    
    /**
     * This method serves as the default for getting all the READING TIMEIDs
     * @return the requested query string
     */
    public String getReadingTimeID(){
      return "SELECT READING.TIMEID FROM READING";
    }
    
    /**
     * This method defaults the query for listing all reading time information
     * @return the requested query
     */
    public String getReadingtime(){
      return "SELECT READINGTIME.* FROM READINGTIME";
    }

    /**
     * This method defaults the query for listing all reading information
     * @return the requested query
     */
    public String getReading(){
      return "SELECT READING.* FROM READING";
    }

    /**
     * This method defaults the query for listing all alert information
     * @return the requested query
     */
    public String getAlerts(){
      return "SELECT ALERTS.* FROM ALERTS";
    }    

    /**
     * This method defaults the query for listing all device information
     * @return the requested query
     */
    public String getDevices(){
      return "SELECT DEVICES.* FROM DEVICES ";
    }

    /**
     * This method defaults the query for listing all sensor information
     * @return the requested query
     */
    public String getSensors(){
      return "SELECT * FROM SENSORS ";
    }
    
    /**
     * This method serves as the default query to select all alert Inst IDs
     * @return the query string
     */
    public String getAlertIDSelectAll(){
            return "SELECT ALERT_INST_ID FROM ALERTS";
    }

    /**
     * This method serves as the default query to select all alert Inst IDs of a device
     * @param devID ID of device for alert Inst IDs
     * @return the query string
     */
    public String getAlertIDSelectAll(int devID){
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE DEVID ="+devID+"";
    }

    /**
     * This method serves as the default query to select all alert inst IDs of a device
     * on or after that date
     * @param devID ID of device for alert Inst IDs
     * @param date oldest date to query for
     * @return the query string
     */
    public String getAlertIDSelectAll(String date, int devID){
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE DEVID = "+devID+" AND ENTRY_DATE >= '"+date+"'";
    }
    
    /**
     * This method serves as the default query to select all alert Inst IDs between two dates
     * @param date1 start date
     * @param date2 end date 
     * @return the query string
     */
    public String getAlertIDSelectAll(String date1, String date2){
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE ENTRY_DATE >= '"+date1+"' AND ENTRY_DATE <= '"+date2+"'";
    }
    
    /**
     * This method serves as the default query to select all alert Inst IDs between two dates for a device
     * @param date1 start date
     * @param date2 end date
     * @param devID ID of device for alert Inst IDs
     * @return the query string
     */
    public String getAlertIDSelectAll(String date1, String date2, int devID){
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE DEVID = "+devID+" AND ENTRY_DATE >= '"+date1+"' AND ENTRY_DATE <= '"+date2+"'";
    }

    /**
     * This method serves as the default query to select all alert Inst IDs on or after a certain date
     * @param date the oldest date to include items from
     * @return the query string
     */
    public String getAlertIDSelectAll(String date){
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE ENTRY_DATE >= '"+date+"'";
    }

    /**
     * This method serves as the default query to select all alert Inst IDs before a certain date
     * @param date the date to include items before
     * @return the query string
     */
    public String getAlertIDSelectAllBefore(String date){
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE ENTRY_DATE <='"+date+"'";
    }
    
    /**
     * This method serves as the default query to select all alert Inst IDs by dev ID and Time Range
     * @param date1 start date
     * @param date2 end date
     * @param devID ID to send ID back for
     * @return the query string
     */     
    public String getAlertIDSelectByDevAll(String date1, String date2, int devID){
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE DEVID = "+devID+" AND ENTRY_DATE >= '"+date1+"' AND ENTRY_DATE <= '"+date2+"'";
    }
    
    /**
     * This method serves as the default query to select all alert Inst IDs by dev ID on or after that date
     * @param date oldest date to include
     * @param devID ID to send ID back for
     * @return the query string
     */     
    public String getAlertIDSelectByDevAll(String date, int devID){
        return "SELECT ALERT_INST_ID FROM ALERTS WHERE DEVID = "+devID+" AND ENTRY_DATE >= '"+date+"'";
    }

    /**
     * This method serves as the default query to check for the read id from readtime and reading tables between dates
     * @param date1 start date
     * @param date2 end date
     * @return the query string
     */ 
    public String getReadTimeSelect(String date1, String date2){
        // Joins READING to READINGTIME on TIMEID, so readings whose TIMEID has no READINGTIME row
        // never appear. Only even TIMEID values are kept, and both date bounds are inclusive.
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
               "WHERE READINGTIME.TSTAMP >= '"+date1+"' AND READINGTIME.TSTAMP <= '"+date2+"' AND MOD(READING.TIMEID,2)=0";
    }

    /**
     * This method serves as the default query to check for the read id from readtime and reading tables on or after that date
     * @param date the oldest date to include
     * @return the query string
     */ 
    public String getReadTimeSelect(String date){
        // Open-ended upper bound. Only even TIMEID values are returned.
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE READINGTIME.TSTAMP >= '"+date+"' AND MOD(READING.TIMEID,2)=0";
    }
    
    /**
     * This method serves as the default query to check for the read id from readtime and reading tables between dates by devID
     * @param date1 start date 
     * @param date2 end date
     * @param devID ID to send ID back for
     * @return the query string
     */ 
    public String getReadTimeSelect(String date1, String date2, int devID){
        // The device filter is on READINGTIME.DEVID. Only even TIMEID values are returned.
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
               "WHERE READINGTIME.DEVID= "+devID+" AND READINGTIME.TSTAMP >= '"+date1+"' AND READINGTIME.TSTAMP <= '"+date2+"' AND MOD(READING.TIMEID,2)=0";
    }

    /**
    * This method serves as the default query to check for the read id from readtime and reading tables on or after that date by devID
    * @param date oldest date to include
    * @param devID ID to send ID back for
    * @return the query string
    */ 
    public String getReadTimeSelect(String date, int devID){
        // Only even TIMEID values for the device on or after the date.
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE READINGTIME.DEVID= "+devID+" AND READINGTIME.TSTAMP >= '"+date+"' AND MOD(READING.TIMEID,2)=0";
    }

    /**
     * This method serves as the default query to check for the read id from readtime and reading tables between dates
     * @param date1 start date
     * @param date2 end date
     * @return the query string
     */ 
    public String getReadTimeSelectAll(String date1, String date2){
        // Same join as getReadTimeSelect, but without the even-TIMEID filter.
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE READINGTIME.TSTAMP >= '"+date1+"' AND READINGTIME.TSTAMP <= '"+date2+"'";
    }

   /**
    * This method serves as the default query to check for the read id from readtime and reading tables on or after a certain date
    * @param date the oldest date to get the read ids for
    * @return the query string
    */ 
    public String getReadTimeSelectAll(String date){
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE READINGTIME.TSTAMP >= '"+date+"'";
    }

    /**
     * This method serves as the default query to check for the read id from readtime and reading tables between dates by devID
     * @param date1 start date 
     * @param date2 end date
     * @param devID ID to send ID back for
     * @return the query string
     */ 
    public String getReadTimeSelectAll(String date1, String date2, int devID){
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE READINGTIME.DEVID= "+devID+" AND READINGTIME.TSTAMP >= '"+date1+"' AND READINGTIME.TSTAMP <= '"+date2+"'";
    }
    
    /**
    * This method serves as the default query to check for the read id from readtime and reading tables on or after that date by devID
    * @param date oldest date to include
    * @param devID ID to send ID back for
    * @return the query string
    */ 
    public String getReadTimeSelectAll(String date, int devID){
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE READINGTIME.DEVID= "+devID+" AND READINGTIME.TSTAMP >= '"+date+"'";
    }
    
    /**
    * This method serves as the default query to check for the read id from readtime and reading tables
    * @return the query string
    */ 
    public String getReadTimeSelect(){
        // Only even TIMEIDs are kept. A TIMEID of 0, the default from getAlterTimeId, counts as
        // even, but it still needs a matching READINGTIME row.
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE MOD(READING.TIMEID,2)=0";
    }
    
    /**
    * This method serves as the default query to check for the read id from readtime and reading tables
    * @return the query string
    */ 
    public String getReadTimeSelectAll(){
        // Every joined reading, without the even-TIMEID filter.
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID";
    }
    
    /**
     * This method serves as the default query to check for the read id from readtime and reading tables by devID
     * @param devID ID to send ID back for
     * @return the query string
     */ 
    public String getReadTimeSelect(int devID){
        // Only even TIMEID values for the device.
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE READINGTIME.DEVID= "+devID+" AND MOD(READING.TIMEID,2)=0";
    }
    
    /**
    * This method serves as the default query to check for the read id from readtime and reading tables by devID
    * @param devID ID to send ID back for
    * @return the query string
    */ 
    public String getReadTimeSelectAll(int devID){
        return "SELECT READING.READ_ID, READING.TIMEID FROM READING INNER JOIN READINGTIME ON READINGTIME.TIME_ID=READING.TIMEID "+
                "WHERE READINGTIME.DEVID= "+devID;
    }

    /**
    * This method serves as the default query to check for the readid older than a certain date
    * @param date readings before this date are selected
    * @return the query string
    */ 
    public String getReadIdBefore(String date){
        // The bound is strict, so readings at exactly the date are kept. Run this before
        // getReadtimeDeleteBefore with the same date, because the join finds nothing once those
        // READINGTIME rows are gone.
        return "SELECT READING.READ_ID FROM READING INNER JOIN READINGTIME ON READING.TIMEID=READINGTIME.TIME_ID WHERE READINGTIME.TSTAMP<'"+date+"'";
    }

    /**
     * This method serves as the default query to get all information from WEBACCESS
     * @return the query string
     */
    public String getWebAccessInformation(){
        return "SELECT WEBACCESS.ACCESS_DATE, WEBACCESS.IP, WEBACCESS.PAGE, "+
               "WEBACCESS.USERNAME FROM WEBACCESS ";
    }
    /**
     * This method serves as the default query to get all information from WEBACCESS
     * @return the query string
     */
    public String getWebAccess(){
      return "SELECT * FROM WEBACCESS";
    }

    /**
     * This method serves as the default query to insert information to web access
     * @return the query string
     */
    public String getWebAccessInsert(){
      // Five placeholders bound in the order ACCESS_ID, ACCESS_DATE, IP, PAGE, USERNAME.
      return "INSERT INTO WEBACCESS (ACCESS_ID, ACCESS_DATE, IP, PAGE, USERNAME)"+
             " VALUES (?,?,?,?,?)";
    }
    
    /**
     * This method serves as the default query to select access ids from the web access between two dates
     * @param d1 start date
     * @param d2 end date
     * @return the query string
     */
    public String getWebAccessID(String d1, String d2){
      // Both bounds are inclusive. Only even ACCESS_ID values are returned.
      return "SELECT ACCESS_ID FROM WEBACCESS WHERE WEBACCESS.ACCESS_DATE >= '"+d1+"' AND "+
              "WEBACCESS.ACCESS_DATE <= '"+d2+"' AND MOD(WEBACCESS.ACCESS_ID,2)=0";
    }

    /**
     * This method serves as the default query to select access ids from the web access on or after a date
     * @param date oldest date to include
     * @return the query string
     */
    public String getWebAccessID(String date){
      // Only even ACCESS_ID values on or after the date.
      return "SELECT ACCESS_ID FROM WEBACCESS WHERE WEBACCESS.ACCESS_DATE >= '"+date+"'"+
              " AND MOD(WEBACCESS.ACCESS_ID,2)=0";
    }
    
    /**
     * This method serves as the default query to select access ids from the web access
     * @return the query string
     */
    public String getWebAccessID(){
      // Every even ACCESS_ID.
      return "SELECT ACCESS_ID FROM WEBACCESS WHERE MOD(WEBACCESS.ACCESS_ID,2)=0";
    }
    

    /**
     * This method serves as the default query to select all access ids from the web access between two dates
     * @param d1 start date
     * @param d2 end date
     * @return the query string
     */
    public String getWebAccessIDAll(String d1, String d2){
      // The same range as getWebAccessID, but without the even-id filter.
      return "SELECT ACCESS_ID FROM WEBACCESS WHERE WEBACCESS.ACCESS_DATE >= '"+d1+"' AND "+
              "WEBACCESS.ACCESS_DATE <= '"+d2+"'";
    }

    /**
     * This method serves as the default query to select all access ids from the web access on or after a date
     * @param date oldest date to include
     * @return the query string
     */
    public String getWebAccessIDAll(String date){
      return "SELECT ACCESS_ID FROM WEBACCESS WHERE WEBACCESS.ACCESS_DATE >= '"+date+"'";
    }
    
    /**
     * This method serves as the default query to select all access ids from the web access
     * @return the query string
     */
    public String getWebAccessIDAll(){
      return "SELECT ACCESS_ID FROM WEBACCESS";
    }

    /**
     * This method serves as the default query to confirm deletion
     * @param id access id to delete
     * @return the delete query
     */
    public String getWebAccessDelete(int id){
      return "DELETE FROM WEBACCESS WHERE ACCESS_ID = "+id+";";
    }

    /**
     * This method serves as the default query for confirm reading deletion
     * @param readID id to delete
     * @return the string
     */
    public String getReadingDelete(int readID){
      return "DELETE FROM READING WHERE READING.READ_ID = "+readID+";";
    }

    /**
     * This method subs for the reading time deletion query
     * @param timeID id to delete for
     * @return the delete query
     */
    public String getReadtimeDelete(int timeID){
      return "DELETE FROM READINGTIME WHERE READINGTIME.TIME_ID = "+timeID+";";
    }

    /**
     * This method serves as the default query to delete reading times older than a date
     * @param date where to delete rows older than this
     * @return the query string
     */
    public String getReadtimeDeleteBefore(String date){
      // The bound is strict, matching getReadIdBefore. READING rows pointing at deleted times are
      // not removed by this statement.
      return "DELETE FROM READINGTIME WHERE READINGTIME.TSTAMP<'"+date+"'";
    }

    /**
     * This method serves as the default query to delete the notification actions of an alert
     * @param alertID alert instance whose notification actions are deleted
     * @return the query string
     */
    public String getNotificationActionDelete(int alertID){
      // Removes every action of the alert instance. getNotificationActionInformation would drop
      // them anyway once the alert row is gone, because of its INNER JOIN.
      return "DELETE FROM NOTIFICATIONACTION WHERE ALERTINSTID = "+alertID;
    }
    
    /**
     * This method serves as the default query to delete an alert
     * @param id alert instance id to delete
     * @return the query string
     */
    public String getAlertsDelete(int id){
      return "DELETE FROM ALERTS WHERE ALERT_INST_ID = "+id+";";
    }

    /**
     * This method serves as the default query to delete alerts older than a date except one instance
     * @param date the oldest alerts to delete
     * @param inst the inst id of the alert to keep
     * @return the query string
     */
    public String getAlertsDeleteByDateAndInstanceID(String date, int inst){
      // Deletes alerts strictly before the date, except the one instance passed in.
      return "DELETE FROM ALERTS WHERE ENTRY_DATE<'"+date+"' AND ALERT_INST_ID!='"+inst+"'";
    }

    /**
     * This method serves as the default query to dele all the rows older than the date
     * @param date the oldest date to delete for
     * @return the query
     */
    public String getAlertsDeleteBefore(String date){
      // ALERT_ID>'-1' keeps rows with ALERT_ID -1 or lower. Those are the rows that
      // getScheduledTaskAlertInstId joins on.
      return "DELETE FROM ALERTS WHERE ENTRY_DATE<'"+date+"' AND ALERT_ID>'-1'";
    }

    /**
     * This method serves as the deletion for the device table
     * @return the delete query for devices
     */
    public String getDevicesDrop(){
      return "DROP TABLE DEVICES";
    }

    /**
     * This method serves as the default query for droping the sensors table
     * @return the query
     */
    public String getSensorsDrop(){
      return "DROP TABLE SENSORS";
    }

    /**
     * This method serves as the default query for droping the reading table
     * @return the query
     */
    public String getReadingDrop(){
      return "DROP TABLE READING";
    }

    /**
     * This method serves as the default query for droping the reading time table
     * @return the query
     */
    public String getReadingtimeDrop(){
      return "DROP TABLE READINGTIME";
    }

    /**
     * This method serves as the default query for droping alerts table
     * @return the query
     */
    public String getAlertsDrop(){
      return "DROP TABLE ALERTS";
    }

    /**
     * This method serves as the default query for droping notifications table
     * @return the query
     */
    public String getNotificationsDrop(){
      return "DROP TABLE NOTIFICATIONS";
    }

    /**
     * This method serves as the default query for droping notification action table
     * @return the query
     */
    public String getNotificationActionDrop(){
      return "DROP TABLE NOTIFICATIONACTION";
    }

    /**
     * This method serves as the default query for droping web access table
     * @return the query
     */
    public String getWebAccessDrop(){
        return "DROP TABLE WEBACCESS";
    }

    /**
     * This method serves as the default query for adding the TIMEID column to the reading table
     * @return the query
     */
    public String getAlterTimeId(){
        // Existing rows receive TIMEID 0 because of the default and NOT NULL.
        return "ALTER TABLE READING ADD TIMEID INT DEFAULT 0 NOT NULL";
    }

    /**
     * This method serves as the default query for altering the DEVID column of the reading table
     * @return the query
     */
    public String getAlterDevId(){
        return "ALTER TABLE READING ALTER COLUMN DEVID SET NULL";
    }
    
    /**
     * This method serves as the default query for adding the STATUS column to the devices table
     * @return the string query
     */
    public String getAlterDevicesStatus(){
        // Existing devices receive STATUS 1.
        return "ALTER TABLE DEVICES ADD STATUS INT DEFAULT 1";
    }

    /**
     * This method serves as the Query for getting the number of total rows
     * @param devID which device to get count for
     * @return the query string
     */
    public String getReadingtimeCount(int devID){
        // The count comes back under the column name TIME_ID1. The device id is written as a
        // quoted literal.
        return "SELECT COUNT(READINGTIME.TIME_ID) AS TIME_ID1 FROM READINGTIME WHERE READINGTIME.DEVID='"+devID+"'";
    }

     /**
     * This method serves as the Query for getting the number of total rows with different date ranges
     * @param date1 start date
     * @param date2 end date
     * @param devID which device to get count for
     * @return the query string
     */
    public String getReadingtimeCount(String date1, String date2, int devID){
        // Same alias as the single-argument form. Both date bounds are inclusive.
        return "SELECT COUNT(READINGTIME.TIME_ID) AS TIME_ID1 FROM READINGTIME WHERE READINGTIME.DEVID='"+devID+"'"+
                " AND READINGTIME.TSTAMP >= '"+date1+"' AND READINGTIME.TSTAMP <= '"+date2+"';";
    }

    /**
     * This method serves a query which gets the number of total readings
     * @param devID which device to get the count for
     * @return the query string
     */
    public String getReadingCount(int devID){
        // The count is aliased TIMEID1 here, but the date-range overload uses TSTAMP1. A caller
        // reading by name must use the matching alias.
        return "SELECT COUNT(READING.TIMEID) AS TIMEID1 FROM READING "+
                                       "INNER JOIN READINGTIME ON READING.TIMEID = READINGTIME.TIME_ID "+
                                       "WHERE READINGTIME.DEVID='"+devID+"'";
    }

    /**
     * This method serves a query which gets the number of total readings with different date ranges
     * @param date2 end date
     * @param date1 start date
     * @param devID which device to get the count for
     * @return the query string
     */
    public String getReadingCount(String date1, String date2, int devID){
        // Aliased TSTAMP1, not TIMEID1. Both date bounds are inclusive.
        return "SELECT COUNT(READING.TIMEID) AS TSTAMP1 FROM READING INNER JOIN READINGTIME ON READING.TIMEID = READINGTIME.TIME_ID "+
                        "WHERE READINGTIME.TSTAMP >= '"+date1+"' AND READINGTIME.TSTAMP <= '"+date2+"' AND READINGTIME.DEVID="+devID+"";
    }

    /**
     * This method serves as the query which gets the timeid for a readtime table
     * @param date1 start date
     * @param date2 end date
     * @param devID device to get ID for
     * @return the query string
     */
    public String getReadingtimeID(String date1, String date2, int devID){
        // Both date bounds are inclusive. The trailing space leaves room for appending more SQL.
        return "SELECT READINGTIME.TIME_ID FROM READINGTIME WHERE READINGTIME.TSTAMP >= '"+date1+"' AND READINGTIME.TSTAMP <= '"+date2+"' "+
                "AND READINGTIME.DEVID="+devID+" ";
    }

    /**
     * This method serves as the query which gets the timeid for a readtime table
     * @param devID device to get ID for
     * @return the query string
     */
    public String getReadingtimeID(int devID){
        return "SELECT READINGTIME.TIME_ID FROM READINGTIME WHERE READINGTIME.DEVID="+devID+" ";
    }

    /**
     * This method serves as the default query which gets the readings of a time id for a device
     * @param timeID the ID to get the readtings for
     * @param devID the device to get the readings for
     * @return the query string
     */
    public String getReadingData(int timeID, int devID){
        // Rows come back in ascending READ_ID order. The device filter is on READINGTIME, not on
        // READING.
        return "SELECT READING.SENID, READING.VALUE, READING.TYPE, READINGTIME.TSTAMP, READING.ENABLED FROM READING "+
                                       "INNER JOIN READINGTIME ON READING.TIMEID = READINGTIME.TIME_ID "+
                                       "WHERE READING.TIMEID="+timeID+" AND READINGTIME.DEVID="+devID+" "+
                                       "ORDER BY READING.READ_ID ASC ";
    }

    /**
     * This method serves as the default query which gets the distinct reading timestamps that correspond with
     * the device ID
     * @param devID the ID of the device to get the readings for
     * @return the query string
     **/
    public String getDistinctReadingTimestamps(int devID){
        // Reads DEVID and TSTAMP from READING itself rather than joining READINGTIME.
        return "SELECT DISTINCT READING.TSTAMP FROM READING WHERE READING.DEVID="+devID;
    }

      /**
     * This method serves as the default query for the distinct reading timestamps and read ids of a device
     * @param devID device to get ID for
     * @return the query string
     */
    public String getDistinctReadingTimestampsOldest(int devID){
        // Device membership comes through SENSORS.DEVID. DISTINCT applies to the (TSTAMP, READ_ID)
        // pair.
        return "SELECT DISTINCT READING.TSTAMP, READING.READ_ID FROM READING "+
                "INNER JOIN SENSORS ON READING.SENID = SENSORS.SEN_ID WHERE SENSORS.DEVID="+devID;
    }

    /**
     * This method serves as the default query to get the count of all alerts
     * @return the query string
     */
    public String getAlertIDCount(){
        return "SELECT COUNT(ALERTS.ALERT_INST_ID) AS ALERT1 FROM ALERTS";
    }

    /**
     * This method serves as the query to get the count of all alerts newer than a date
     * @param date the oldest date to check
     * @return the query string
     */
    public String getAlertIDCountDateLimited(String date){
        // The bound is strict, so alerts at exactly the date are not counted.
        return "SELECT COUNT(ALERTS.ALERT_INST_ID) AS ALERT1 FROM ALERTS WHERE ENTRY_DATE > '"+date+"'";
    }

    /**
     * This method serves as the default query which gets the all of the notification instance IDs
     * @return the query string **/
    public String getNotificationActionIDs(){
        return "SELECT NOTIFICATIONACTION.NOTIF_INST_ID FROM NOTIFICATIONACTION";
    }

    /**
     * This method serves as the default query to get the count of notifications information
     * @return the query string
     */    
    public String getNotificationActionCount(){
        return "SELECT COUNT(NOTIFICATIONACTION.NOTIF_INST_ID) AS NOTIF1 FROM NOTIFICATIONACTION";
    }

    /**
     * This method serves as the default query to get the count of notifications information for an alert instance
     * @param altID the ID of the alert to get the count for
     * @return the query string
     */
    public String getNotificationActionCount(int altID){
        return "SELECT COUNT(NOTIFICATIONACTION.NOTIF_INST_ID) AS NOTIF1 FROM NOTIFICATIONACTION WHERE ALERTINSTID="+altID;
    }

    /**
     * This method serves as the default query to get the sensor information of a device
     * @param devID the device to get sensor information for
     * @return the sql for getting sensor information from the devID
     * <p> ORDER BY SENSOR_ID ASC **/
    public String getSensorInfo(int devID){
        // Sorted by sensor number. The trailing semicolon stops anything from being appended.
        return "SELECT SENSORS.NAME, SENSORS.TYPE, SENSORS.SENSOR_ID, "+
               "SENSORS.SEN_ID FROM SENSORS WHERE SENSORS.DEVID="+devID+" ORDER BY SENSORS.SENSOR_ID;";
    }

    /**
     * This method serves to get all of the sensor information from a single device detaild
     * @param devID which device to get info for
     * @return the query string
     */
    public String getSensorInfoAll(int devID){
        return "SELECT SENSORS.NAME, SENSORS.TYPE, SENSORS.SENSOR_ID, SENSORS.T_FLAG, SENSORS.H_FLAG, "+
                                     "SENSORS.P_FLAG, SENSORS.S_FLAG, SENSORS.X_FLAG FROM SENSORS "+
                                     "WHERE SENSORS.DEVID='"+devID+"' ORDER BY SENSORS.SENSOR_ID";
    }

    /**
     * This method serves as the default query to get the Reading Data that includes the sensor Name
     * @param devID the device to get sensor information for
     * @return the sql for getting sensor information from the devID
     */
    public String getReadingSensorInformation(int devID){
        // Two inner joins, so a reading appears only if both its sensor row and its time row
        // exist.
        return "SELECT SENSORS.NAME, READING.VALUE, READING.TYPE, READINGTIME.TSTAMP, SENSORS.SENSOR_ID FROM SENSORS "+
                                       "INNER JOIN READING ON SENSORS.SEN_ID=READING.SENID "+
                                       "INNER JOIN READINGTIME ON READING.TIMEID=READINGTIME.TIME_ID "+
                                       "WHERE SENSORS.DEVID='"+devID+"'";
    }

    public String getAlertStatus(){
        return "SELECT ALERTS.STATUS FROM ALERTS ";
    }

    public String getAlertTotal(){
        // Opens a subquery that this string never closes. The caller must append any filter and
        // then getSelectEnding(). For example, this + " WHERE DEVID=3" + getSelectEnding() gives
        // "SELECT SUM(T1.STATUS) FROM (SELECT ALERTS.STATUS FROM ALERTS WHERE DEVID=3) AS T1".
        return "SELECT SUM(T1.STATUS) FROM (SELECT ALERTS.STATUS FROM ALERTS";
    }

    public String getCountAlertTotal(){
        // Like getAlertTotal, it needs getSelectEnding() appended to close the subquery as T1.
        return "SELECT COUNT(T1.STATUS) FROM (SELECT ALERTS.STATUS FROM ALERTS";
    }

    public String addCount(String extra){
      // Ends after FROM, so the caller must append a table or subquery. For example, addCount("*")
      // + "ALERTS" gives "SELECT COUNT(*) FROM ALERTS".
      return "SELECT COUNT("+extra+") FROM ";
    }

    public String addOrderBy(String order){
        // The leading space lets this be appended directly to a query, which must not already end
        // in a semicolon.
        return " ORDER BY "+order;
    }
    
    public String getSum(String extra){
        // Ends after FROM, like addCount. The caller appends the source.
        return "SELECT SUM("+extra+") FROM ";
    }

    public String getSelectEnding(){
      // Closes the parenthesis opened by getAlertTotal or getCountAlertTotal and names the
      // subquery T1, the alias those selects refer to.
      return ") AS T1";
    }

    /**
     * This method servws as the default query for inserting all the columns from the devices table
     * @param devID to insert
     * @param date of the insert
     * @param name of the device
     * @param ip of the device
     * @param mac of the device
     * @param type of the device
     * @param status of the device
     * @return the query
     */
    public String getDevInsertAll(int devID, Timestamp date, String name, String ip, String mac, String type, int status){
        // The Timestamp is written through its toString form, yyyy-mm-dd hh:mm:ss.fffffffff. The
        // MAC is upper-cased so that the MAC lookups above match. A null mac throws
        // NullPointerException.
        return "INSERT INTO DEVICES (DEV_ID, ENTRY_DATE, NAME, IP, MAC, TYPE, STATUS) VALUES ("+
               devID+", '"+date+"', '"+name+"', '"+ip+"', '"+mac.toUpperCase()+"', '"+type+"', "+status+")";
    }
    /**
     * This method serves as the default query to insert all sensor attributes to the database
     * @return the default insert query to add all information to the database
     */
    public String getSensorsInsertAll(int senID, String name, int type, int senNum, int devID, int t, int h, int p, int s, int x){
        // SEN_ID is supplied explicitly here, unlike getSensorInsert.
        return "INSERT INTO SENSORS (SEN_ID, NAME, TYPE, SENSOR_ID, DEVID, T_FLAG, H_FLAG, P_FLAG, S_FLAG, X_FLAG) VALUES ("+
                senID+", '"+name+"', "+type+", "+senNum+", "+devID+", "+t+", "+h+", "+p+", "+s+", "+x+")";
    }
    /**
     * This method serves as the default query to insert the readtime attributes to the DB
     * @return the query request
     */
    public String getReadingtimeInsert(){
        // Placeholders bind in the order TIME_ID, TSTAMP, DEVID.
        return "INSERT INTO READINGTIME (TIME_ID, TSTAMP, DEVID) VALUES (?,?,?)";
    }
    /**
     * This method serves as the default parameterized insert for the reading table
     * @return the query request
     */
    public String getReadingInsert(){
        // Placeholder order is READ_ID, TIMEID, TYPE, VALUE, SENID, ENABLED. This differs from the
        // column order of getAllReadingInsert.
        return "INSERT INTO READING (READ_ID, TIMEID, TYPE, VALUE, SENID, ENABLED) VALUES (?,?,?,?,?,?)";
    }
    /**
     * This method serves as the default parameterized insert for the alerts table
     * @return the query request
     */
    public String getAlertsInsert(){
        // Fifteen placeholders, bound in the listed column order starting with ALERT_INST_ID.
        return "INSERT INTO ALERTS ("+
                      "ALERT_INST_ID, "+
                      "ALERT_ID, "+
                      "ANAME, "+
                      "ENTRY_DATE, "+
                      "CLEAR_DATE, "+
                      "DEVID, "+
                      "SNAME, "+
                      "STYPE, "+
                      "SENSOR_ID, "+
                      "SEN_VAL_ID, "+
                      "VALUE, "+
                      "THRESH, "+
                      "OPER, "+
                      "STATUS, "+
                      "DISCONNECTED) "+
                      "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }
    /**
     * This method serves as the default parameterized insert for the notification action table
     * @return the query request
     */
    public String getNotificationActionsInsert(){
        // Ten placeholders, bound in the listed column order starting with NOTIF_INST_ID.
        return "INSERT INTO NOTIFICATIONACTION (NOTIF_INST_ID, NOTIF_ID, SENT_DATE, ALERTID, "+
                                                "ALERTINSTID, STATUS, NAME, DETAILS, ACTION_NAME, "+
                                                "ACTION_TYPE) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * This method serves as the default query to shut down the database
     * @return the request
     */
    public String getShutdown(){
      return "SHUTDOWN";
    }
    
    /**
     * This method servs as the query for getting the instance id from a alert.
     * @return the request for the alert inst id
     */
    public String getScheduledTaskAlertInstId(){
        // Returns only notification actions whose alert has ALERT_ID -1, the rows that
        // getAlertsDeleteBefore keeps.
        return "SELECT ALERTINSTID FROM NOTIFICATIONACTION INNER JOIN ALERTS ON "+
               "ALERTS.ALERT_ID=NOTIFICATIONACTION.ALERTID AND ALERTS.ALERT_ID=-1";
    }

    /**
     * This method servs to retrive the sensroID by a sensor number
     * @param senID sensor number
     * @param devID device id
     * @return sensorID
     */
    public String getSensorIDByNumber(int senID, int devID){
      // The sensor number and device id are quoted literals. Together they identify one sensor
      // row.
      return "SELECT SEN_ID FROM SENSORS WHERE SENSOR_ID='"+senID+"' AND DEVID='"+devID+"'";
    }

    /**
     * This method servs to retrive the sensorID by a sensor number large thn
     * @param senID sensor number
     * @param devID device id
     * @return sensorID
     */
    public String getSensorIDsByNumber(int senID, int devID){
      // The lower bound is inclusive. For example, senID 5 returns sensors numbered 5 and above on
      // the device.
      return "SELECT SEN_ID, SENSOR_ID FROM SENSORS WHERE DEVID='"+devID+"' AND SENSOR_ID>='"+senID+"'";
    } 

    /**
     * This method servs to delete the sensor ID by the Sen ID
     * @param id sensor number
     * @return the delete query
     */
    public String getSensorDelete(int id){
      return "DELETE FROM SENSORS WHERE SEN_ID='"+id+"'";
    }

    /**
     * This method serves to UPDATE the sensor ID by the Sen ID
     * @param senID sensor number
     * @param id sensor number
     * @return the update query
     */
    public String getSensorIDUpdate(int senID, int id){
      return "UPDATE SENSORS SET SENSOR_ID='"+senID+"' WHERE SEN_ID='"+id+"'";
    }

    /**
     * This methos serves to get the alerts of a device that have an old tower light sensor id
     * @param devID devID lookup for
     * @return the query
     */
    public String getAlertsWithOldTowerLights(int devID){
      // Selects sensor numbers 6 to 11 inclusive.
      return "SELECT ALERT_INST_ID, SENSOR_ID FROM ALERTS WHERE DEVID = '"+devID+"' AND SENSOR_ID >= '6' AND SENSOR_ID <= '11'";
    }

    /**
     * This method serves to update the new sensor ID and SenValID for and alert
     * @param sensorID new sensor ID for tower light
     * @param senValID new tower light
     * @param id alert id for updat
     * @return the update SQL
     */
    public String getAlertsSensorAndSenValIDUpdate(int sensorID, int senValID, int id){
      return "UPDATE ALERTS SET SENSOR_ID='"+sensorID+"', SEN_VAL_ID='"+senValID+"' WHERE ALERT_INST_ID='"+id+"';";
    }

    /**
     * This method serves to get alert id for the old tower pings
     * @param devID dev it for lookup
     * @return the query
     */
    public String getAlertsWithOldTowerPings(int devID){
      // Selects sensor numbers 12 to 19 inclusive.
      return "SELECT ALERT_INST_ID, SENSOR_ID FROM ALERTS WHERE DEVID = '"+devID+"' AND SENSOR_ID >= '12' AND SENSOR_ID <= '19'";
    }

    /**
     * This method serves to update the sensorid for an alert
     * @param sensorID new sensor id
     * @param id alert instance id to update
     * @return the update string
     */
    public String getAlertsSensorIDUpdate(int sensorID, int id){
      return "UPDATE ALERTS SET SENSOR_ID='"+sensorID+"' WHERE ALERT_INST_ID='"+id+"';";
    }

    /**
     * This method servs to count the SenIDs of a devid
     * @param devID devid lookup for
     * @return the query string
     */
    public String getSensorIDCountByDevID(int devID){
      return "SELECT COUNT(SEN_ID) FROM SENSORS WHERE DEVID ='"+devID+"';";
    }

    /**
     * This method serves to update the name and type of a sensor
     * @param name new name of sensor
     * @param type type of sensor
     * @param devID device ID
     * @param senID sensor to update
     * @return the query
     */
    public String getSensorNameTypeUpdate(String name, int type, int devID, int senID){
      return "UPDATE SENSORS SET NAME='"+name+"', TYPE='"+type+"' WHERE DEVID = '"+devID+"' AND SEN_ID='"+senID+"'";
    }

    /**
     * This method serves to count the lights in case of undetectable sensorID
     * @param devID device ID to lookup for
     * @return the query
     */
    public String getSensorLightCount(int devID){
      // Counts sensor numbers 5 to 11 with TYPE above 0. The lower bound differs from the 6 used
      // by getAlertsWithOldTowerLights.
      return "SELECT COUNT(SEN_ID) FROM SENSORS WHERE DEVID='"+devID+"' AND TYPE>0 AND SENSOR_ID>=5 AND SENSOR_ID<12;";
    }

    /**
     * This method servs to get reading ID
     * @param senID sensor id for lookup
     * @return the query
     */
    public String getReadingIDs(int senID){
      return "SELECT READ_ID FROM READING WHERE SENID='"+senID+"'";
    }

    /**
     * This method serves to update the reading table sensor ID replacement
     * @param senID id of sensor
     * @param val type of reading
     * @param readID id of reading to replace
     * @return queyr
     */
    public String getReadingUpdate(int senID, int val, int readID){
      // Re-points one reading at another sensor row and sets its type. All values are written as
      // quoted literals.
      return "UPDATE READING SET SENID="+"'"+senID+"', type="+"'"+val+"' WHERE read_id ="+"'"+readID+"'";
    }  
}
