package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.jdbc.dbfactory.H2Database;
import com.pelmetra.manager.jdbc.dbfactory.MSSQLDatabase;
import com.pelmetra.manager.jdbc.dbfactory.MySQLDatabase;
import com.pelmetra.manager.jdbc.dbfactory.PostgresDatabase;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.h2.jdbc.JdbcSQLException;

public class JDBCDriver
{
	private static MiniConnectionPoolManager poolMgr;
	private static Database database;

	public void updateActionStatus(int actionInstance, int newStatus)
	{
		Statement stmt = null;
		Connection conn = null;
		try {
			//1. Connect to the database
			conn = getConnection();
			if (conn != null) {
				Tracer.traceLog("updateNotification", "Opened Database Connection.", Logger.INFO);

				//2. Update the status of the notification action instance
				stmt = conn.createStatement();
				Tracer.traceLog("updateNotification", "Updating status of notification action instance: " + actionInstance + " to " + newStatus, Logger.INFO);
				String alarmReason = "";
				String updateReason = database.getNotificationActionUpdate(newStatus, actionInstance, 2);
				stmt.executeUpdate(updateReason);
				Tracer.traceLog("updateNotification", "Finished updating alert notification", Logger.INFO);
			}
		}
		catch(NullPointerException e) {
			Tracer.traceLog("updateNotification", "Null Pointer exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(JdbcSQLException e) {
			Tracer.traceLog("updateNotification", "SQL exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(SQLException e) {
			Tracer.traceLog("updateNotification", "SQL exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch(SQLException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
					Tracer.traceLog("updateNotification", "Closed Database Connection.", Logger.INFO);
				}
				catch(SQLException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Executes a query to test a database connection.
	 * 
	 * @return A String containing whether or not the database connection was successful, or the reason for failure to connect.
	 */
	public String testDatabaseConnection() {
		Statement stmt = null;
		Connection conn = null;
		String message = "";
		try {
			String connectionStatus = "";

			//1. Connect to the database
			conn = poolMgr.getConnection(getUsername(), getDecPassword());

			if (conn != null) {
				Tracer.traceLog("testDatabaseConnection", "Opened Database Connection.", Logger.INFO);
				stmt = conn.createStatement();
				connectionStatus = "Connection Successful";
			} 
			else {
				Tracer.traceLog("testDatabaseConnection", "Unable to make connection to the database.", Logger.INFO);
				connectionStatus = "Connection Failed";
			}
			return connectionStatus;
		}
		catch(NullPointerException e) {
			Tracer.traceLog("testDatabaseConnection", "Null Pointer exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return "Connection Failed - " + e.getMessage();
		}
		catch(JdbcSQLException e) {
			Tracer.traceLog("testDatabaseConnection", "JdbcSQL exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return "Connection Failed - " + e.getMessage();
		}
		catch(SQLException e) {
			Tracer.traceLog("testDatabaseConnection", "SQL exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			return "Connection Failed - " + e.getMessage();
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch(SQLException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
					Tracer.traceLog("testDatabaseConnection", "Closed Database Connection.", Logger.INFO);
				}
				catch(SQLException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
	}

	public int checkDatabaseTables(String databaseType, String databaseName, String hostname, int port, String username, String password)
	{
		int result = 301;
		Statement stmt = null;
		Connection conn = null;
		int type = 0;
		Tracer.traceLog("checkDatabaseTables", "parameters:\n" +
				"type: "+databaseType+" name: "+databaseName+" host: "+hostname+" port: "+port+" user: "+username+" password: ****", Logger.INFO);
		if(databaseType.compareToIgnoreCase("mssql") == 0 || databaseType.compareToIgnoreCase("sql server") == 0)
			type = 3;
		else if(databaseType.compareToIgnoreCase("mysql") == 0)
			type = 1;
		else if(databaseType.compareToIgnoreCase("postgresql") == 0)
			type = 2;
		else if(databaseType.compareToIgnoreCase("odbc") == 0)
			type = 4;

		String message = "";
		Database remoteDB;
		switch(type) {
		case 1:
			remoteDB = new MySQLDatabase();
			break;
		case 2:
			remoteDB = new PostgresDatabase();
			break;
		case 3:
			remoteDB = new MSSQLDatabase();
			break;
		default:
			remoteDB = new H2Database();
			break;
		}
		remoteDB.loadDriver();
		String connectionURL = remoteDB.getUrl(hostname, port, databaseName);
		try
		{
			//1. Connect to the database
			conn = getDifferentDBConnection(connectionURL, username, password);

			if(conn != null)
			{
				Tracer.traceLog("checkDatabaseTables", "Opened Database Connection.", Logger.INFO);
				stmt = conn.createStatement();
				String query = JDBCDriver.database.getAllDeviceIDs();
				try
				{
					//2. Execute a query to get the device list			
					ResultSet rs = stmt.executeQuery(query);
					if(rs != null)
					{
						if(rs.next())
							result = 302;
						else
						{
							Tracer.traceLog("checkDatabaseTables", "The DEVICES table was NOT found!", Logger.INFO);
							result = 200;
						}
					}
					else
					{
						Tracer.traceLog("checkDatabaseTables", "The DEVICES table was NOT found!", Logger.INFO);
						result = 200;
					}
				}
				catch(JdbcSQLException e)
				{
					Tracer.traceLog("checkDatabaseTables", "JdbcSQL exception within checking database.", Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
					result = 200;
				}
				catch(SQLException e)
				{
					Tracer.traceLog("checkDatabaseTables", "SQL exception within checking database.", Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
					result = 200;
				}
			}
			else
			{
				Tracer.traceLog("checkDatabaseTables", "Unable to make connection to the database.", Logger.INFO);
			}
		}
		catch(NullPointerException e)
		{
			Tracer.traceLog("checkDatabaseTables", "Null Pointer exception within checking database.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			result = 303;
		}
		catch(JdbcSQLException e)
		{
			Tracer.traceLog("checkDatabaseTables", "JdbcSQL exception within checking database.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			result = 304;
		}
		catch(SQLException e)
		{
			Tracer.traceLog("checkDatabaseTables", "SQL exception within checking database.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			result = 304;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(SQLException e)
				{
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
					Tracer.traceLog("checkDatabaseTables", "Closed Database Connection.", Logger.INFO);
				}
				catch(SQLException e)
				{
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
		return result;
	}
}
