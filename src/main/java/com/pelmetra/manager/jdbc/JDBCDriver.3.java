package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.h2.jdbc.JdbcSQLException;

public class JDBCDriver {

	public static Properties dbProperties = null;
	private static MiniConnectionPoolManager poolMgr;
	private static Database database;

	public static String dbName;
	private boolean isConnected;

	/**
	 * checks if the specified database and tables exist and if not creates them.
	 *
	 * @return true if successfully created the database
	 */
	private boolean createDatabase() {

		// initial connection to database, to check if it exists
		Connection conn = null;
		boolean createDB = false;
		Tracer.traceLog("createDatabase", "Creating database tables.", Logger.INFO);
		try {
			Tracer.traceLog("createDatabase", "initial connection at: " + database.getUrl(
					getDBHostIP(), getDBPort(), getDBName()), Logger.INFO);

			if (database.getCreateDatabase(dbName) != null) {
				conn = getConnection();

				if (conn != null) {
					Tracer.traceLog("createDatabase", "Opened Database Connection.", Logger.INFO);
					Tracer.traceLog("createDatabase", getDBName() + " database found.", Logger.INFO);
					createDB = true;
				} else {
					Tracer.traceLog("createDatabase", "Unable to connect to database, " +
					getDBName() + ", at " + getDBHostIP()
							+ " through port " + getDBPort() + " with username " + getUsername()
							+ " and given password.", Logger.INFO);
					Tracer.traceLog("createDatabase", "Attempting direct connection to "
							+ getDBTypeString() + " database at " + getDBHostIP()
							+ " through port " + getDBPort() + " with username " + getUsername()
							+ " and given password.", Logger.INFO);
					try {
						conn = DriverManager.getConnection(database.getUrl(getDBHostIP(),
								getDBPort(), getDBName()), getUsername(), getDecPassword());
					} catch (SQLException sqle) {
						Tracer.traceLog("createDatabase", "Failed direct connection to "
								+ getDBTypeString() + " server.", Logger.INFO);
						Tracer.traceLog("createDatabase", "exception : " + sqle.getMessage(), Logger.INFO);
					}
					if (conn != null) {
						Tracer.traceLog("createDatabase", "Opened Database Connection.", Logger.INFO);
						Tracer.traceLog("createDatabase", "connected to " + getDBTypeString()
								+ " server.", Logger.INFO);

						Statement stmt = conn.createStatement();
						stmt.execute(database.getCreateDatabase(getDBName()));
						Tracer.traceLog("createDatabase", "after creating " + getDBName()
								+ " database.", Logger.INFO);

						stmt.close();
						if (conn != null) {
							createDB = true;
						}
					} else {
						Tracer.traceLog("createDatabase", "Unable to make connection to "
								+ getDBTypeString() + " server.", Logger.INFO);
					}
				}
			} else {
				conn = getConnection();
				if (conn != null) {
					createDB = true;
				}
			}

			Tracer.traceLog("createDatabase", "grabbed initial connection", Logger.INFO);
			if (createDB == true) {
				createDB = this.createTables(database, conn);
				Tracer.traceLog("createDatabase", "afer creating tables", Logger.INFO);
			} else {
				Tracer.traceLog("createDatabase", "failed to get connection to DB, no tables made", Logger.INFO);
			}

		} catch (SQLException e) {
			Tracer.traceLog("createDatabase", "exception occurred while attempting to create database.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			if (e.getMessage().contains("Locked by another process")) {
				Tracer.traceLog("createDatabase", "Stopping Device ManageR from " +
				"running as another instance is running.", Logger.INFO);
				MainServer.stop();
			}
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} finally {
			try {
				if (conn != null) {
					conn.close();
					Tracer.traceLog("createDatabase", "Closed Database Connection.", Logger.INFO);
				}
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		return createDB;
	}

	public String getDatabaseUrl()
	{
		String urlDb = dbProperties.getProperty("h2.url") + dbName + "/" + dbName;
		Tracer.traceLog("getDatabaseUrl", "database url = " + urlDb, Logger.INFO);
		return urlDb;
	}

	/**
	 * creates the tables used to store data in the database.
	 *
	 * @param database Database used
	 * @param conn Connection to the database
	 *
	 * @return creation of tables successful.
	 */
	public boolean createTables(Database database, Connection conn) {
		Statement stmt = null;
		boolean createDB = false;
		try {
			Tracer.traceLog("createTables", "Attempting to create tables for a "
					+ database.getType() + " database.", Logger.INFO);
			stmt = conn.createStatement();

			try {
				stmt.execute(database.getCreateDev());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}

			try {
				stmt.execute(database.getCreateSen());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}

			try {
				stmt.execute(database.getCreateReadTime());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			try {
				stmt.execute(database.getCreateRead());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}


			try {
				stmt.execute(database.getCreateAlert());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			try {
				stmt.execute(database.getCreateNotifAction());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}

			try {
				stmt.execute(database.getCreateWebAccess());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			try {
				stmt.execute(database.getTstampIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}

			try {
				stmt.execute(database.getDevMac());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}

			try {
				stmt.execute(database.getReadIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			try {
				stmt.execute(database.getSenDevIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			try {
				stmt.execute(database.getSensorIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			try {
				stmt.execute(database.getTimeIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			try {
				stmt.execute(database.getReadTimeIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			Tracer.traceLog("createTables", "Attempting to create alert inst index.", Logger.INFO);
			try {
				stmt.execute(database.getNotifAlertInstIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			Tracer.traceLog("createTables", "Attempting to create notification index.", Logger.INFO);
			try {
				stmt.execute(database.getNotifIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			Tracer.traceLog("createTables", "Attempting to create notif alert inst index.", Logger.INFO);
			try {
				stmt.execute(database.getNotifAlertIDIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}

			Tracer.traceLog("createTables", "Attempting to create alert id index.", Logger.INFO);
			try {
				stmt.execute(database.getAlertIndex());
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}

			createDB = true; // every statement was attempted

			stmt.close();
			stmt = null;
			Tracer.traceLog("createTables", "tables created", Logger.INFO);
		} catch (SQLException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		return createDB;
	}
	
	public static Properties loadDBProperties() {
		InputStream loadProp = null;
		loadProp = JDBCDriver.class.getResourceAsStream("Configuration.properties");
		dbProperties = new Properties();
		try {
			dbProperties.load(loadProp);
			if (dbProperties.getProperty("h2.system.home") == null) {
				dbProperties.setProperty("h2.system.home",
						System.getProperty("h2.system.home"));
				Tracer.traceLog("loadDBProperties", "h2.system.home = " + dbProperties.getProperty("h2.system.home"), Logger.INFO);
			}
		} catch (IOException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (NullPointerException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}

		return dbProperties;
	}

	public String getDatabaseLocation() {
		String location = System.getProperty("h2.system.home");
		Tracer.traceLog("getDatabaseLocation", "location =" + location, Logger.INFO);
		return location;

	}

	public boolean isConnected() {
		return isConnected;
	}

	public Connection getConnection() {

		Connection conn = null;
		try {
			conn = poolMgr.getConnection(getUsername(), getDecPassword());
				isConnected = conn != null;
		} catch (JdbcSQLException e) {
			Tracer.traceLog("getConnection", "SQL exception while attempting to get a database connection.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			isConnected = false;
			if (e.getMessage().contains("Locked by another process")) {
				Tracer.traceLog("getConnection", "Stopping Device ManageR from " +
				"running as another instance is running.", Logger.INFO);
				MainServer.stop();
			}
		} catch (SQLException e) {
			Tracer.traceLog("getConnection", "Exception occured while attempting to get a database connection.", Logger.INFO);

			Logger.writeJava(e.getStackTrace(), e.getMessage());
			isConnected = false;
			if (e.getMessage().contains("Locked by another process")) {
				Tracer.traceLog("getConnection", "Stopping Device ManageR from " +
				"running as another instance is running.", Logger.INFO);
				MainServer.stop();
			}
		}
		return conn;
	}
	
	public Connection getDifferentDBConnection(String url, String user, String password) {
		Connection conn = null;
		try {
			if (user == null) {
				user = "";
			}
			if (password == null) {
				password = "";
			}
			if (password != null)
			{
				Base64					encode = new Base64();
				if (password.compareToIgnoreCase("") != 0) {
					// the password arrives Base64-encoded
					password = SettingsUtilities.byteArrayToString(encode.decode(password.getBytes()));
				}
			}

			Tracer.traceLog("getDifferentDBConnection", "parameters:\nurl: " + url + " user: " + user + " password: ****", Logger.INFO);
			conn = DriverManager.getConnection(url, user, password);
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}

		return conn;
	}	
	
	public void exportLoggedData(String dbType, String name, String host, int port, String user, String password) {
		int database = 0;
		
		Tracer.traceLog("exportLoggedData", "parameters:\ntype: " + dbType 
				+ " name: " + name 
				+ " host: " + host
				+ " port: " + port
				+ " user: " + user
				+ " password: ****", Logger.INFO);
		
		if (dbType.compareToIgnoreCase("mssql") == 0 || dbType.compareToIgnoreCase("sql server") == 0) {
			database = 3;
		} else if (dbType.compareToIgnoreCase("mysql") == 0) {
			database = 1;
		} else if (dbType.compareToIgnoreCase("embedded") == 0) {
			database = 0;
		} else if (dbType.compareToIgnoreCase("postgresql") == 0) {
			database = 2;
		} else if (dbType.compareToIgnoreCase("odbc") == 0) {
			database = 4;
		}		
		int add = 0;
		
		String dbUrl = "jdbc:h2:file:" + System.getProperty("user.dir") + "/" + name + "/" + name + ";TRACE_LEVEL_FILE=1;TRACE_LEVEL_SYSTEM_OUT=1;DB_CLOSE_DELAY=-1;LOG=2";
		
		switch (database) {
		 case 0 : {
			  add = 0;

			  break;
		}
		 case 1: {  // MySQL Database
			  add = 1;
			  dbUrl = "jdbc:mysql://" + host + ":" + port + "/" + name;
			  break;
		} 		
		 case 2: {  // Postgres Database
			  add = 2;					  
			  dbUrl = "jdbc:postgresql://" + host + ":" + port + "/" + name;
			  break;
		} 		

		 case 3: {  // MSSQL Database
			  dbUrl = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + name;
			  add = 3;
					  
			  break;
		} 				 
		 case 4: { // ODBC
			  dbUrl = "jdbc:odbc:" + name;
			  add = 4;

			  break;
		}  				 
		 default:
			 add = 0;
			 break;
		 }
		 
		MainServer.stopLogging();		
		MainServer.startDataCopy(name, host, dbUrl, add, user, password, port);
	}
		
}
