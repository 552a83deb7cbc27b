package com.pelmetra.manager.jdbc;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.h2.jdbc.JdbcSQLException;

public class JDBCDriver
{
  
  private static Database database;
  
  /**
   * This method is called after a ping is performed and a {@link Device} object
   *          status has been updated. This method will then insert / update
   *          associated data in the ping tables inside the database associated
   *          to the current driver.
   * @param device
   *          the {@link Device} whose status was updated
   */
  public void logPingData(final Device device)
  {
    Connection connection = null;
    Statement stmt = null;
    int iResult = -1; // return result for insertion
    
    try
    {
      connection = getConnection();
      
      if (connection != null)
      {
        Tracer.traceLog("logPingData", "Opened Database Connection.",
            Logger.INFO);
        stmt = connection.createStatement();
        
        // STEP 1: Add data of ping into the sensors table;
        // Save current add date/time into DateTime variable to use later
        Tracer.traceLog("logPingData", "Logging ping status for device: "
            + device.getName(), Logger.INFO);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String readDate = formatter.format(new Date());
        String devName = null;
        
        String macID = null;
        
        try
        {
          devName = device.getName();
          devName = database.escapeString(devName);
          if (devName.length() > 50)
          {
            devName = devName.substring(0, 50);
          }
        }
        // device name was not available
        catch (NullPointerException npe)
        {
          devName = device.getStringIp(); // use the ip since the name is
          // missing
        }
        
        try
        {
          String devIP = device.getStringIp();
          if (null != devIP && devIP.length() > 50)
            devIP = devIP.substring(0, 50);
          macID = device.getMacAddress();
          if (null != macID && macID.length() > 19)
            macID = macID.substring(0, 19);
          iResult = stmt.executeUpdate(database.getUpdateDevs(devName, devIP,
              device.getType(), device.getStatus(), macID));
        }
        catch (SQLException e)
        {
          // catch it here, no need to bubble up - we will be checking
          // the iResult(-1 default) value in the following step.
          Tracer.traceLog("logPingData",
              "issue updating sensor: " + e.getMessage(), Logger.INFO);
        }
        // we caught an exception
        catch (Exception e)
        {
          Tracer.traceLog("logPingData",
              "issue updating sensor: " + e.getMessage(), Logger.INFO);
        }
        
        // STEP 2: Get device ID for associated ping data, May help determine
        // if the device already exists
        int deviceID = 0;
        
        if (iResult > 0)
        {
          macID = device.getMacAddress();
          if (null != macID && macID.length() > 19)
            macID = macID.substring(0, 19);
          stmt.execute(database.getFindDevSQL(macID.toUpperCase()));
          try
          {
            ResultSet rs = stmt.getResultSet();
            if (rs.next())
            {
              deviceID = rs.getInt(1);
            }
            // ensure closure
            if (!rs.isClosed())
            {
              rs.close();
            }
          }
          // No ID was found
          catch (SQLException e)
          {
            Tracer.traceLog("logPingData", "Device ID was not found",
                Logger.INFO);
          }
          catch (Exception e)
          {
            Tracer.traceLog("logPingData", "Exception occurred", Logger.INFO);
          }
        }
        else
        {
          // add the device to the database
          String devIP = device.getStringIp();
          if (null != devIP && devIP.length() > 50)
            devIP = devIP.substring(0, 50);
          macID = device.getMacAddress();
          if (null != macID && macID.length() > 19)
            macID = macID.substring(0, 19);
          // Device does not exist in the database, so insert it with its
          // status data
          
          Tracer.traceLog("logPingData",
              "No device was found, we are now inserting " + device.getName()
                  + " at IP, " + devIP + ", into the database.", Logger.INFO);
          
          stmt.execute(database.getDevInsert(devName, devIP, macID,
              device.getType(), device.getStatus()), Statement.RETURN_GENERATED_KEYS);
          
          // get device id to be used in subsequent updates
          ResultSet rs = stmt.getGeneratedKeys();
          if (rs.next())
          {
            deviceID = rs.getInt((1));// get the generated id of the device
            // we just added
          }
          // ensure closure
          if (!rs.isClosed())
          {
            rs.close();
          }
        }
        
        String outbound = new String();
        int sensorType = 0;
        if (device.getStatus() == 1)
        {
          outbound = ", S_FLAG = 1";
          sensorType = 112;
        }
        
        // STEP 3: Insert/Update sensor with new data
        try
        {
          // Update sensor data
          iResult = stmt.executeUpdate(database.getSensorUpdate(devName,
              sensorType, outbound, 1, deviceID));
        }
        catch (SQLException e)
        {
          // catch it here, no need to bubble up - we will be checking
          // the iResult(-1 default) value in the following step.
          Tracer.traceLog("logPingData",
              "issue updating sensor: " + e.getMessage(), Logger.INFO);
        }
        // we caught an exception
        catch (Exception e)
        {
          Tracer.traceLog("logPingData",
              "issue updating sensor: " + e.getMessage(), Logger.INFO);
        }
        // STEP 4: Insert new sensor_reading
        try
        {
          Tracer.traceLog("logPingData", "logging entry of reading time",
              Logger.INFO);
          int readerID = 0;
          // Insert the reading time entry for the device
          try
          {
            stmt
                .execute(database.getReadtimeInsert(readDate, deviceID),
                    Statement.RETURN_GENERATED_KEYS);
            // get the reading id(that is returned by the previous sql)
            // for adding into the all_readings table
            
            ResultSet rs = stmt.getGeneratedKeys();
            
            if (rs.next())
            {// if more than0
              readerID = rs.getInt((1));// get the generated reading id
            }
            // ensure closure
            if (!rs.isClosed())
            {
              rs.close();
            }
          }
          catch (SQLException e)
          {
            // no need to bubble up;
          }
          // When the sensor was updated, look it up so the reading goes into
          // that sensor; otherwise create the sensor first.
          if (iResult > 0)
          {
            Tracer
                .traceLog("logPingData",
                    "Found that ping was previously logged and successfully updated the sensor",
                    Logger.INFO);
            stmt.execute(database.getSensorSelect(1, deviceID));
            // return the sensor ID of the sensor we want to put the reading in
            
            try
            {
              ResultSet rs = stmt.getResultSet();
              int senID = 0;
              // set the above variable for inserting the reading.
              if (rs.next())
              {// if more than 0 next becomes true
                senID = rs.getInt(1);
                // get_all_reading statement
                stmt.execute(database.getAllReadingInsert(device.getStatus(),
                    senID, 112, readerID, 1));
              }
              // ensure closure
              if (!rs.isClosed())
              {
                rs.close();
              }
            }
            catch (NullPointerException e)
            {
              Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
            catch (SQLException e)
            {
              Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
          }
          else
          {
            Tracer
                .traceLog("logPingData",
                    "Found that ping was not previously logged. Attempting to insert sensor now",
                    Logger.INFO);
            // the sensor was not yet created, so create it and add a reading
            String sqlName = database.escapeString(device.getName());
            stmt.execute(database.getSensorInsert(sqlName, sensorType, 1,
                deviceID, 0, 0, 0, 1, 0), Statement.RETURN_GENERATED_KEYS);
            
            try
            {
              ResultSet rs = stmt.getGeneratedKeys();
              int SenID = 0;
              // set the above variable for inserting the reading.
              if (rs.next())
              {// if more than 0 next becomes true
                SenID = rs.getInt(1);
                // insert the sensor value
                stmt.execute(database.getAllReadingInsert(device.getStatus(),
                      SenID, 112, readerID, 1));
              }
              // ensure closure
              if (!rs.isClosed())
              {
                rs.close();
              }
            }
            catch (NullPointerException e)
            {
              Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
            catch (SQLException e)
            {
              Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
          }
        }
        catch (NullPointerException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        catch (SQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        
        Tracer.traceLog("logPingData", "Finished logging Ping data",
            Logger.INFO);
      }
    }
    catch (NullPointerException e)
    {
      Tracer.traceLog("logPingData",
          "Null Pointer exception within logging of an alert.", Logger.INFO);
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    // when a SQL exception is caught
    catch (JdbcSQLException e)
    {
      Tracer.traceLog("logPingData", "SQL exception within logging of an alert.",
          Logger.INFO);
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    catch (SQLException e)
    {
      Tracer.traceLog("logPingData", "SQL exception within logging of an alert.",
          Logger.INFO);
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          // close the statement
          stmt.close();
        }
        catch (SQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
      }
      
      if (connection != null)
      {
        try
        {
          connection.close();
          Tracer.traceLog("logPingData", "Closed Database Connection.",
              Logger.INFO);
        }
        catch (SQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
      }
    }
  }
  
  /**
   * Updates the stored row of the given device, inserting the device when no
   * existing row was updated.
   * 
   * @param dev
   *          the {@link Device} to store
   */
  public void logDevice(final Device dev)
  {
    Connection connection = null;
    Statement stmt = null;
    
    try
    {
      Tracer.traceLog("logDevice",
          "Attempting to update status of device", Logger.INFO);
      connection = getConnection();
      
      if (connection != null)
      {
        Tracer.traceLog("logDevice", "Opened Database Connection.",
            Logger.INFO);
        stmt = connection.createStatement();
        
        int iResult = -1;
        try
        {
          String devName = dev.getName();
          devName = database.escapeString(devName);
          
          if (devName.length() > 50)
          {
            devName = devName.substring(0, 50);
          }
          
          String devIP = dev.getStringIp();
          if (null != devIP && devIP.length() > 50)
            devIP = devIP.substring(0, 50);
          
          String macID = dev.getMacAddress();
          if (null != macID && macID.length() > 19)
            macID = macID.substring(0, 19);
          
          iResult = stmt.executeUpdate(database.getUpdateDevs(devName,
              devIP, dev.getType(), dev.getStatus(), macID));
        }
        catch (JdbcSQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        catch (SQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        // we caught an exception
        catch (Exception e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        
        // Insert the device when no existing row was updated
        if (iResult > 0)
        {
          Tracer.traceLog("logDevice",
              "A row was updated successfully.", Logger.INFO);
        }
        else
        {
          String devIP = dev.getStringIp();
          if (null != devIP && devIP.length() > 50)
            devIP = devIP.substring(0, 50);
          
          String macID = dev.getMacAddress();
          if (null != macID && macID.length() > 19)
            macID = macID.substring(0, 19);
          
          Tracer.traceLog("logDevice",
              "No device was found, we are now inserting " + dev.getName()
                  + " at IP, " + devIP + ", into the database.", Logger.INFO);
          
          String devName = dev.getName();
          
          devName = database.escapeString(devName);
          
          if (devName.length() > 50)
          {
            devName = devName.substring(0, 50);
          }
          
          stmt.execute(database.getDevInsert(devName, devIP, macID,
              dev.getType(), dev.getStatus()));
        }
      }
      else
      {
        Tracer.traceLog("logDevice",
            "Unable to get database connection", Logger.INFO);
      }
    }
    catch (NullPointerException e)
    {
      Tracer.traceLog("logDevice", "Null Pointer exception caused by "
          + dev.getName() + " IP: " + dev.getIp(), Logger.INFO);
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    // when a SQL exception is caught
    catch (JdbcSQLException e)
    {
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    catch (SQLException e)
    {
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          // close the statement
          stmt.close();
        }
        catch (SQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
      }
      
      if (connection != null)
      {
        try
        {
          connection.close();
          Tracer.traceLog("logDevice", "Closed Database Connection.",
              Logger.INFO);
        }
        catch (SQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
      }
    }
  }
  
  /**
   * Used to call the statement that updates only the dev_status for a given
   * device based on the information of an already existing {@link Device}
   * object
   * 
   * @param calDevice
   *          - a {@link Device} object that contains unique information used to
   *          update the status for a given device
   */
  public void updateDevice(Device calDevice)
  {
    Connection connection = null;
    Statement stmt = null;
    
    try
    {
      Tracer.traceLog("updateDevice", "Attempting to update status of device",
          Logger.INFO);
      connection = getConnection();
      
      if (connection != null)
      {
        Tracer.traceLog("updateDevice", "Opened Database Connection.",
            Logger.INFO);
        stmt = connection.createStatement();
        // Run an update for device status - based on mac address
        String macID = calDevice.getMacAddress();
        if (null != macID && macID.length() > 19)
          macID = macID.substring(0, 19);
        int rowsUpdated = stmt.executeUpdate(database.getUpdateDevStatus(
            calDevice.getStatus(), macID));
        
        Tracer.traceLog("updateDevice", rowsUpdated + " updated successfully",
            Logger.INFO);
      }
      else
      {
        Tracer.traceLog("updateDevice", "Unable to get database connection",
            Logger.INFO);
      }
    }
    catch (NullPointerException e)
    {
      Tracer.traceLog("updateDevice", "Null Pointer exception caused by "
          + calDevice.getName() + " IP: " + calDevice.getIp(), Logger.INFO);
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    // when a SQL exception is caught
    catch (JdbcSQLException e)
    {
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    catch (SQLException e)
    {
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          // close the statement
          stmt.close();
        }
        catch (SQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
      }
      
      if (connection != null)
      {
        try
        {
          connection.close();
          Tracer.traceLog("updateDevice", "Closed Database Connection.",
              Logger.INFO);
        }
        catch (SQLException e)
        {
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
      }
    }
  }
  
}
