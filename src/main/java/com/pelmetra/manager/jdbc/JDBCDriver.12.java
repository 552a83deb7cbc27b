package com.pelmetra.manager.jdbc;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.json.devicedata.InternalSensor;
import com.pelmetra.manager.json.devicedata.WirelessSensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionPoolDataSource;

import org.apache.commons.codec.binary.Base64;
import org.h2.jdbc.JdbcSQLException;

public class JDBCDriver
{
	public static String dbName;
	public static int dbType;
	
	private static String username = "";
	private static String password = "";
	
	private static int dbPort = 0;
	private static String dbHostIP = "";

	public static ConnectionPoolDataSource dbDataSource;
	private static MiniConnectionPoolManager poolMgr;
	private static Database database;
	
	// Delete in progress 
	public static boolean deleteInProgress = false;
	
	private String insertInternalReadings(int readingID, int devID, Statement sqlStatement, InternalSensor sensorData, int sampleTime)
	{
		int numberRows = 1;
		String queryValues = new String("");
		
		if (sensorData.getEnabled() == 1)
		{
			try
			{
				// Info to store
				double value = 0.0;
				int sensorID = readingID;
									
				// Read the sensor info
				int sensorType = sensorData.getType();
				String powerFlood = sensorData.getPowerFloodStatus();
				
				// Log the entry
				Tracer.traceLog("insertInternalReadings", "Now inserting row into READING with device type " + sensorType + " id of: " + sensorID +
						" devid: " + devID, Logger.INFO);
				
				if (sensorType == 38)
				{
					// Add the temperature value
					value = sensorData.getTempC();
					queryValues = queryValues.concat("(" + Format.formatDouble(value) + ", " + sensorID + ", " + 1 +
							", " + sampleTime + ", " + sensorData.getEnabled() + ")");
										
					// Add the humidity value
					value = sensorData.getHumid();
					queryValues = queryValues.concat(",(" + Format.formatDouble(value) + ", " + sensorID + ", " + 2 +
							", " + sampleTime + ", " + sensorData.getEnabled() + ")");
					
					// Add the heat index
					value = sensorData.getHeat();
					queryValues = queryValues.concat(",(" + Format.formatDouble(value) + ", " + sensorID + ", " + 3 + 
							", " + sampleTime + ", " + sensorData.getEnabled() + ")");
				}
				else if (sensorType == 65)
				{
					// Add the analog value
					value = sensorData.getAnalog();
					queryValues = queryValues.concat("(" + Format.formatDouble(value) + ", " + sensorID + ", " + 65 + 
							", " + sampleTime + ", " + sensorData.getEnabled() + ")");
				}
				else if (powerFlood != null)
				{
					if (powerFlood.compareTo("power") == 0)
					{
						// Add the power state; status 1 is stored as 0, higher values as 1
						int sensorStatus = 41;
						int sensorValue = sensorData.getStatus();
						if (sensorValue == 1)
							sensorValue = 0;
						else if (sensorValue > 1)
							sensorValue = 1;
						
						// Append the power state/status
						queryValues = queryValues.concat("(" + sensorValue + ", " + sensorID + ", " + sensorStatus + 
								", " + sampleTime + ", " + sensorData.getEnabled() + ")");
					}
					else
					{
						// Add the flood state; status 1 is stored as 0, higher values as 1
						int sensorStatus = 8;
						int sensorValue = sensorData.getFloodStatus();
						if (sensorValue == 1)
							sensorValue = 0;
						else if (sensorValue > 1)
							sensorValue = 1;
						
						// Append the flood state/status
						queryValues = queryValues.concat("(" + sensorValue + ", " + sensorID + ", " + sensorStatus + 
								", " + sampleTime + ", " + sensorData.getEnabled() + ")");
						
						// Add the cable cut state 
						sensorStatus = 9;
						sensorValue = sensorData.getCableStatus();
						if (sensorValue == 1)
							sensorValue = 0;
						else if (sensorValue > 1)
							sensorValue = 1;
						
						// Append the cable cut state/status
						queryValues = queryValues.concat(",(" + sensorValue + ", " + sensorID + ", " + sensorStatus + 
								", " + sampleTime + ", " + sensorData.getEnabled() + ")");
					}
				}
				
				numberRows++;
			}
			catch(NullPointerException npe)
			{
				// Log the error.
				Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			}
		}
		
		// Return the formatted values
		return queryValues;
	}
	
	private String insertWirelessReadings(int readingID, int devID, Statement sqlStatement, WirelessSensor sensorData, int sampleTime)
	{
		int numberRows = 1;
		String queryValues = new String("");
		
		if (sensorData.getEnabled() == 1)
		{
			try
			{
				// Info to store
				int sensorID = readingID;
				double value = 0.0;
				int sensorType = sensorData.getType();
				if (sensorType == 16)
				{
					value = sensorData.getTempC();
					sensorType = 1;
				}
				
				// Add the temperature value
				queryValues = queryValues.concat("(" + Format.formatDouble(value) + ", " + sensorID + ", " + sensorType + ", " +
						sampleTime + ", " + sensorData.getEnabled() + ")");
								
				// Add the battery info with the temperature value
				value = sensorData.getBattery();
				queryValues = queryValues.concat(",(" + Format.formatDouble(value) + ", " + sensorID + ", " + 
						10 + ", " + sampleTime + ", " + sensorData.getEnabled() + ")");
								
				numberRows++;
			}
			catch(NullPointerException npe)
			{
				// Log the error.
				Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			}
		}
		
		// Return the formatted values
		return queryValues;
	}
	
	public void logWebAccess(String url, String referer, String ip, String user_agent)
	{
		Statement myStmt = null;
		Connection con = null;
		
		if (!DBLogger.isStopped()) {
			
		try
		{
			con = getConnection();
			if (con != null)
			{
				Tracer.traceLog("logWebAccess", "Opened Database Connection.", Logger.INFO);
				
				// The query to insert
				String query = "";
				
				// Create the statement
				myStmt = con.createStatement();
				
				// Check for this info
				String referer_url = ""; 
				String ip_address = database.escapeString(ip);
				String useragent = database.escapeString(user_agent);
				String access_url = (url != null) ? database.escapeString(url) : url;
									
				if (referer != null)
				{
					if (referer.compareToIgnoreCase("") != 0)
						referer_url = database.escapeString(referer);
				}
				
				// The query to execute
				query = database.getWebAccessInsert(access_url, ip_address, useragent, referer_url);
				
				// Add the web access entry
				myStmt.execute(query);
			}
			else
			{
				Tracer.traceLog("logWebAccess", "Unable to get database connection", Logger.INFO);
			}
		}
		catch (NullPointerException npe)
		{
			Tracer.traceLog("logWebAccess", "Null Pointer exception", Logger.INFO);
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
		}
		catch (JdbcSQLException jdbce)
		{
			Logger.writeJava(jdbce.getStackTrace(), jdbce.getMessage());
		}
		catch (SQLException sqle)
		{
			Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
		}
		catch (Exception ex)
		{
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		}
		finally
        {
            if (myStmt != null)
            {
                try
                {
                	
                    myStmt.close();
                }
                catch (SQLException e)
                {
                	Logger.writeJava(e.getStackTrace(), e.getMessage());
                }
            }

            if (con != null)
            {
            	try
				{
            		
					con.close();
					Tracer.traceLog("logWebAccess", "Closed Database Connection.", Logger.INFO);
				}
				catch (SQLException e)
				{
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
            }
        }
		} else {
			Tracer.traceLog("logWebAccess", "Logging has been stopped so no additional logging allowed.", Logger.INFO);
		}
	}
	
	public static int getNumberConnections()
	{
		return poolMgr.getActiveConnections();
	}
	
	public static String getDBTypeString()
	{
		switch(dbType)
		{
			case 0:
				return "Embedded";
				
			case 1:
				return "MySQL";
				
			case 2:
				return "PostgreSQL";
				
			case 3:
				return "SQL Server";
				
			default:
				return "Embedded";
		}
	}
	
	public static void setDBType(String dbtype)
	{
		if (dbtype != null)
		{
			if (dbtype.compareToIgnoreCase("embedded") == 0)
				setDBType(0);
			else if (dbtype.compareToIgnoreCase("mysql") == 0)
				setDBType(1);
			else if (dbtype.compareToIgnoreCase("postgresql") == 0)
				setDBType(2);
			else if (dbtype.compareToIgnoreCase("sql server") == 0)
				setDBType(3);
			else
				setDBType(0);
		}
		else
			setDBType(0);
		
	}
	
	public static void setDBType(int type)
	{
		dbType = type; 
	}
	
	public static int getDBType()
	{
		return dbType;
	}
	
	public static String getDBName()
	{
		return dbName;
	}
	
	public static void setDBName(String name)
	{
		dbName = name;
	}
	
	public static int getDBPort()
	{
		return dbPort;
	}
	
	public static void setDBPort(int port)
	{
		dbPort = port;
	}
	
	public static void setDBHostIP(String hostIP)
	{
		dbHostIP = hostIP;
	}
	
	public static String getDBHostIP()
	{
		return dbHostIP;
	}
	
	public static void setUsername(String name)
	{
		username = name;
	}
	
	public static String getUsername()
	{
		return username;
	}
	
	public static void setPassword(String pw)
	{
		String decodedPW =  "";
		Base64 base64Codec = new Base64();
		
		if (pw != null)
		{
			if (pw.compareTo("") == 0)
				password = "";
			else
			{
				byte[] decoded = base64Codec.decode(pw.getBytes());
				decodedPW = SettingsUtilities.byteArrayToString(decoded);
				
				password = decodedPW;
			}
		}
		else
			password = "";
	}
	
	public static String getPassword()
	{
		String encodedPW =  "";
		Base64 base64Codec = new Base64();
		if (password == null)
			return "";
		
		if (password.compareTo("") == 0)
			return "";
		
		byte[] encoded = base64Codec.encode(password.getBytes());
		encodedPW = SettingsUtilities.byteArrayToString(encoded);
		
		return encodedPW;
	}
	
	public static String getDecPassword()
	{
		return password;
	}
	
	public static void setDataSource(ConnectionPoolDataSource ds)
	{
		dbDataSource = ds;
	}
	
	public static ConnectionPoolDataSource  getDataSource()
	{
		return dbDataSource;
	}
	
	public static Database getDatabase()
	{
		return database;
	}
	
	public static boolean getDeleteProgress()
	{
		return deleteInProgress;
	}
}
