/*
 * Stores and deletes monitoring data through JDBC for one configured database. The constructor
 * reads the database settings from DMReader.newProps, gets a Database dialect from DBFactory,
 * builds a MiniConnectionPoolManager over that dialect's data source and creates the schema, so it
 * must run before any other instance method. Each public method borrows a pooled connection
 * through getConnection, runs SQL text produced by the shared static database object, and closes
 * its statements and connection in finally. Sensor logging updates or inserts the device, inserts
 * one reading-time row, gathers value tuples from the insert* helpers and sends them all as one
 * multi-row insert.
 */
package com.pelmetra.manager.jdbc;
import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.ActionSchedule;
import com.pelmetra.manager.alerts.Alert;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.jdbc.dbfactory.DBFactory;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.jdbc.dbfactory.H2Database;
import com.pelmetra.manager.jdbc.dbfactory.MSSQLDatabase;
import com.pelmetra.manager.jdbc.dbfactory.MySQLDatabase;
import com.pelmetra.manager.jdbc.dbfactory.PostgresDatabase;
import com.pelmetra.manager.json.devicedata.DeviceData;
import com.pelmetra.manager.json.devicedata.DigitalSen;
import com.pelmetra.manager.json.devicedata.DigitalSensor;
import com.pelmetra.manager.json.devicedata.InternalSen;
import com.pelmetra.manager.json.devicedata.InternalSensor;
import com.pelmetra.manager.json.devicedata.RelaySen;
import com.pelmetra.manager.json.devicedata.RelaySensor;
import com.pelmetra.manager.json.devicedata.SignalTower;
import com.pelmetra.manager.json.devicedata.SignalTowerSen;
import com.pelmetra.manager.json.devicedata.SignalTowerSensor;
import com.pelmetra.manager.json.devicedata.SwitchSen;
import com.pelmetra.manager.json.devicedata.SwitchSensor;
import com.pelmetra.manager.json.devicedata.WirelessSen;
import com.pelmetra.manager.json.devicedata.WirelessSensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailQueue;
import com.pelmetra.manager.smtp.EmailSettings;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.Format;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import javax.sql.ConnectionPoolDataSource;

import org.apache.commons.codec.binary.Base64;
import org.h2.jdbc.JdbcSQLException;


/**
 * The jdbc driver sets up a pooled data source for the rest of the program.
 */
public class JDBCDriver {
	/**
	 * Integer codes for the back ends. setDBType(String) maps setting names onto them, and
	 * getDBTypeString maps 0 to 3 back to display names while sending 4 and any other code to
	 * "Embedded".
	 */
	public static int H2_DB = 0;
	public static int MYSQL_DB = 1;
	public static int POSTGRESQL_DB = 2;
	public static int MSSQL_DB = 3;
	public static int ODBC_DB = 4;

	public String driver;
	/**
	 * Shared by every instance. The constructor fills dbName, dbType and the connection settings
	 * from properties, and getDataSource, createDatabase and getDatabaseUrl read them back through
	 * the static getters.
	 */
	public static String dbName;
	public static int dbType;
	/**
	 * Holds the raw settings.database.type text as read, or "Embedded" when the key is unset.
	 * getDBTypeString derives its name from dbType instead, so the two can differ in case or
	 * wording.
	 */
	public static String dbTypeString;
	private static String username = "";
	/**
	 * Holds the plain password after setPassword has Base64-decoded the configured value.
	 * getPassword re-encodes it, and getDecPassword returns it as is for pooled and direct
	 * connections.
	 */
	private static String password = "";
	/**
	 * Is 0 when the port setting is missing or not a number; the value goes unchanged to the
	 * dialect's getDataSource and getUrl.
	 */
	private static int dbPort = 0;
	private static String dbHostIP = "";
	/**
	 * Replaced only when the dialect returns a non-null data source, so a setup that yields none
	 * leaves the previous value in place.
	 */
	public static ConnectionPoolDataSource dbDataSource;
	public String connectionURL;

	// Modify this with number of connections needed.
	private static final int maxConnections = 10;
	/**
	 * Static, so every JDBCDriver shares the pool built by the most recent constructor.
	 * getConnection, testDatabaseConnection, closeDB and getNumberConnections all dereference it
	 * and need that constructor to have run.
	 */
	private static MiniConnectionPoolManager poolMgr;
	/**
	 * Null until loadDBProperties runs; getDatabaseUrl reads h2.url from it and therefore needs
	 * that call first.
	 */
	public static Properties dbProperties = null;

	/**
	 * Records only the outcome of the latest getConnection call: true when a connection came back,
	 * false after an SQLException.
	 */
	private boolean isConnected;
	/**
	 * Dialect object that supplies every SQL string this class runs. It is static and is reset to
	 * null at the start of each constructor call.
	 */
	private static Database database;
	/**
	 * Shared formatter used by logScheduledTaskAlert and logAlertNotification. The other logging
	 * methods build their own formatter with the same 24-hour pattern, with seconds and no zone.
	 */
	public static SimpleDateFormat databaseTimeFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * One flag for all delete operations. Each delete method and clearLogfile sets it true on
	 * entry and false in finally, so whichever call finishes first clears it even if another
	 * delete is still running.
	 */
	public static boolean deleteInProgress = false;

	/**
	 * This constructor will set up the connection pool, and create the
	 * database and its tables.
	 * 
	 */
	public JDBCDriver() {
		Tracer.traceLog("JDBCDriver", "Initailizing database data.",
				Logger.INFO);
		// Cleared first so that, if reading the settings throws, database stays null and the else
		// branch at the end logs the failure instead of building a pool.
		database = null;
		try {
			// dbTypeFlag is reused as a scratch string for each setting in turn (type, name, host,
			// port). It is reset to null between them so an earlier value never reaches the next
			// check.
			String dbTypeFlag = null;
			// try getting database type.
			if (DMReader.newProps.getProperty("settings.database.type") != null) {
				// The raw setting text is kept for display. When the key is absent, the property
				// itself is written back as "Embedded" so later readers of newProps see a value.
				dbTypeFlag = DMReader.newProps.getProperty("settings.database.type");
				dbTypeString = dbTypeFlag;
			} else {
				// if we are using the embedded database then that is what is
				// displayed.
				DMReader.newProps.setProperty("settings.database.type",
						"Embedded");
				dbTypeString = "Embedded";
			}
			// Starts from H2 and matches the setting case-insensitively. "MySQL" gives MYSQL_DB,
			// "postgresql" gives POSTGRESQL_DB, and "SQL Server" or "mssql" gives MSSQL_DB. Any
			// other text, including "odbc", keeps H2_DB.
			int dbTypeValue = H2_DB;
			if (dbTypeFlag != null) {
				if (dbTypeFlag.compareToIgnoreCase("mysql") == 0) {
					dbTypeValue = MYSQL_DB;
				} else if (dbTypeFlag.compareToIgnoreCase("postgresql") == 0) {
					dbTypeValue = POSTGRESQL_DB;
				} else if (dbTypeFlag.compareToIgnoreCase("sql server") == 0 ||
					dbTypeFlag.compareToIgnoreCase("mssql") == 0) 
				{
					dbTypeValue = MSSQL_DB;
				}
			}
			// setDBType(int) sets only the static code; dbTypeString keeps the raw setting text
			// chosen above.
			setDBType(dbTypeValue);
			dbTypeFlag = null;
			// get database name.
			if (DMReader.newProps.getProperty("settings.database.name") != null) {
				// toString on a String returns it unchanged. An absent key falls through to the
				// default name "DeviceDB" below.
				dbTypeFlag = DMReader.newProps.getProperty("settings.database.name").toString();
			}
			// make default name if we don't have one.
			if (dbTypeFlag == null) {
				dbTypeFlag = "DeviceDB";
			}
			setDBName(dbTypeFlag);
			dbTypeFlag = null;

			// get database host.
			if (DMReader.newProps.getProperty("settings.database.host") != null) {
				dbTypeFlag = DMReader.newProps.getProperty("settings.database.host").toString();
			}
			// make default host if we don't have one.
			if (dbTypeFlag == null) {
				dbTypeFlag = "localhost";
			}
			setDBHostIP(dbTypeFlag);
			dbTypeFlag = null;
			// A missing or non-numeric port becomes 0. For example, "abc" gives 0 and "5432" gives
			// 5432, and the dialect receives 0 as is.
			int dbPortNum = 0;
			// grab database port.
			if (DMReader.newProps.getProperty("settings.database.port") != null) {
				dbTypeFlag = DMReader.newProps.getProperty("settings.database.port").toString();
				try {
					dbPortNum = Integer.parseInt(dbTypeFlag);
				} catch (NumberFormatException e) {
					dbPortNum = 0;
				}
			}
			setDBPort(dbPortNum);
			String dbUsername = null;
			String dbPassword = null;
			// The configured user name is traced in plain text; an absent key defaults to "sa".
			if (DMReader.newProps.getProperty("settings.database.user") != null) {
				dbUsername = DMReader.newProps.getProperty("settings.database.user").toString();
				Tracer.traceLog("JDBCDriver", "returned username: " + dbUsername, Logger.INFO);
			} else {
				dbUsername = "sa";
			}
			setUsername(dbUsername);
			dbUsername = null;

			// get database password, empty if none is provided.
			if (DMReader.newProps.getProperty("settings.database.pass") != null) {
				// The password travels in dbUsername. setPassword Base64-decodes a non-empty
				// value, so the setting is expected in that form. A missing key gives "", which
				// setPassword stores without decoding.
				dbUsername = DMReader.newProps.getProperty("settings.database.pass").toString();
			} else {
				dbPassword = "";
				dbUsername = dbPassword;
			}
			setPassword(dbUsername);

			// DBFactory.getSettings turns the type code into the dialect object. Any exception in
			// the settings block above is logged and leaves database null.
			database = DBFactory.getSettings(dbTypeValue
					);
		} catch (Exception e) {
			Tracer.traceLog("JDBCDriver", "exception when creating datasource",
					Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		Tracer.traceLog("JDBCDriver", "grabbing datasource...", Logger.INFO);
		// Pool and schema setup run only when a dialect was obtained. Otherwise poolMgr keeps
		// whatever an earlier constructor built, which is null on the first call.
		if (database != null) {
			// The credentials passed here are the decoded password held by setPassword, not the
			// stored Base64 setting.
			ConnectionPoolDataSource dStack = database.getDataSource(dbName, dbHostIP, dbPort, username, password);
			if (dStack != null){
				setDataSource(dStack);
			}
			try {
				Tracer.traceLog("JDBCDriver",
						"before initializing connection pool", Logger.INFO);
				// The pool must exist before createDatabase, because createDatabase borrows its
				// first connection through getConnection and therefore through poolMgr. The pool
				// is built from dStack with room for maxConnections connections.
				poolMgr = new MiniConnectionPoolManager(dStack, maxConnections);
				Tracer.traceLog("JDBCDriver", "Started connection pool.",
						Logger.INFO);
				Tracer.traceLog("JDBCDriver", "Creating database and tables.",
						Logger.INFO);
				// Creates the database on the server if needed, then the tables. Failures are
				// logged inside createDatabase and do not escape the constructor.
				createDatabase();
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		} else {
			Tracer.traceLog("JDBCDriver",
					"Unable to initialize database object.", Logger.INFO);
		}
	}
	
	/**
	 * Deletes reading rows, then their reading-time rows, for one device (deviceMAC) or for all
	 * devices (null), optionally limited by startTime and endTime. deletemode 0 uses the
	 * getReadTimeSelect queries and any other value uses the getReadTimeSelectAll queries. Rows
	 * come in batches of 300000 ordered by READING.READ_ID and are removed one statement at a
	 * time; each failed delete is logged and skipped. Nothing is thrown to the caller.
	 */
	public void deleteData(String deviceMAC, String startTime, String endTime, int deletemode) {
		Tracer.traceLog("deleteData", "Attempting to erase data.", Logger.INFO);
		Connection con = getConnection();
		Statement stmt = null;
		if (con != null) {
			try {
				// Set before any work and cleared in finally, so getDeleteProgress reports true
				// for the whole run, even when the run ends in an exception.
				deleteInProgress = true;
				// create a statement.
				stmt = con.createStatement();
				Tracer.traceLog("deleteData", "Opened Database Connection.",
						Logger.INFO);

				// -1 means the MAC was not found, and nothing is deleted. 0 stands for all
				// devices, which is why the later check is > -1 rather than > 0.
				int masterDeviceID = -1;
				boolean readsAll = false;
				Tracer.traceLog("deleteData",
						"Attempting to delete data from device " + deviceMAC,
						Logger.INFO);
				if (deviceMAC != null) {
					// MACs are cut to 19 characters, the same limit the insert methods apply, so
					// the lookup matches what was stored.
					if (deviceMAC != null && deviceMAC.length() > 19){
						deviceMAC = deviceMAC.substring(0, 19);
					}
					// we got a device mac so we will delete data for that
					// device.

					// look up the id of the device.
					ResultSet rs = stmt.executeQuery(database.getFindDevSQL(deviceMAC));
					// Only the first matching device id is used. This ResultSet stays open until
					// stmt runs its next query, which closes it under JDBC rules.
					if (rs.next()) {
						masterDeviceID = rs.getInt(1);
					}
				} else {
					// we are deleting for all devices.
					readsAll = true;
					// no master device id is needed.
					masterDeviceID = 0;
				}
				String readingQuery = new String();
				int rowCount = 0;
				// 300,000 records at a time.
				int queryAmount = 300000;
				int deletedCount = 0;
				int queryNumber = 0;
				int readTimeCount = 0;
				// Query choice works as follows. deletemode picks the getReadTimeSelect or
				// getReadTimeSelectAll family, readsAll picks the overload without a device id,
				// and a non-null endTime picks the range form. A null startTime picks the form
				// with no time bound and ignores endTime.
				if (masterDeviceID > -1) {
					// if not null get a specific time frame for data deletion.
					if (startTime != null) {
						if (endTime != null) {
							Tracer.traceLog("deleteData",
									"deleting data between " + startTime
											+ " and " + endTime, Logger.INFO);
						} else {
							Tracer.traceLog("deleteData",
									"deleting data that is older than: "
											+ startTime, Logger.INFO);
						}
						if (deletemode == 0) {
							if (readsAll) {
								if (endTime != null) {
									readingQuery = database.getReadTimeSelect(startTime,
											endTime);
								} else {
									readingQuery = database.getReadTimeSelect(startTime);
								}
							} else {
								if (endTime != null) {
									readingQuery = database.getReadTimeSelect(startTime,
											endTime, masterDeviceID);
								} else {
									readingQuery = database.getReadTimeSelect(startTime,
											masterDeviceID);
								}
							}

						} else {
							if (readsAll) {
								if (endTime != null) {
									readingQuery = database.getReadTimeSelectAll(
											startTime, endTime);
								} else {
									readingQuery = database.getReadTimeSelectAll(startTime);
								}
							} else {
								if (endTime != null) {
									readingQuery = database.getReadTimeSelectAll(
											startTime, endTime, masterDeviceID);
								} else {
									readingQuery = database.getReadTimeSelectAll(startTime,
											masterDeviceID);
								}
							}
						}
					} else {
						if (deletemode == 0) {
							if (readsAll) {
								readingQuery = database.getReadTimeSelect();
							} else {
								readingQuery = database.getReadTimeSelect(masterDeviceID);
							}

						} else {
							if (readsAll) {
								readingQuery = database.getReadTimeSelectAll();
							} else {
								readingQuery = database.getReadTimeSelectAll(masterDeviceID);
							}
						}
					}
					String currentQuery = readingQuery;
					String baseQuery = readingQuery;
					// noData ends the loop. currentIndex only feeds the trace output, because the
					// offset passed to addLimit stays 0: rows deleted in one pass no longer match,
					// so each pass again takes the first queryAmount rows.
					boolean noData = false;
					int currentIndex = 0;
					while (noData == false) {
						Tracer.traceLog("deleteData", "Query number "
								+ queryNumber, Logger.INFO);
						// addLimit receives the previous pass's text plus the unlimited base query
						// and adds the dialect's limit and ordering. The terminating semicolon is
						// appended after it.
						currentQuery = database.addLimit(currentQuery,
								baseQuery, 0, queryAmount,
								"READING.READ_ID ASC");
						currentQuery = currentQuery.concat(";");
						Tracer.traceLog("deleteData", "Current index is "
								+ currentIndex, Logger.INFO);
						Tracer.traceLog("deleteData", "Current rowCount is "
								+ rowCount, Logger.INFO);
						Tracer.traceLog("deleteData", "selectQuery:\n"
								+ currentQuery, Logger.INFO);
						Tracer.traceLog("deleteData",
								"Before main select query.", Logger.INFO);
						try {
							// Re-executing on stmt closes the previous pass's ResultSet. The
							// deletes below use their own stmtB, so the ResultSet being walked
							// here stays open.
							ResultSet rs = stmt.executeQuery(currentQuery);
							Tracer.traceLog("deleteData",
									"after main select query.", Logger.INFO);
							if (rs.next()) {
								Tracer.traceLog("deleteData",
										"Before delete queries.", Logger.INFO);
								// firstID of -1 means no reading-time id has been seen yet. It
								// takes the first row's id, so the first row never triggers a
								// reading-time delete.
								int firstID = -1;
								int secondID = -1;
								int secondReadID = -1;
								int readID;
								boolean done = false;
								String readingDelete = "";
								do {
									// Column 1 is the reading id and column 2 its reading-time id.
									// When the reading-time id changes from the previous row, the
									// previous reading-time row is deleted. For example, rows
									// (r1,t5),(r2,t5),(r3,t6) delete r1, r2 and r3, and delete t5
									// once r3 shows the change; t6 is left for the step after the
									// loop.
									readID = rs.getInt(1);
									secondID = rs.getInt(2);
									if (firstID == -1) {
										firstID = secondID;
									}
									// set up to delete reading ids.
									readingDelete = database.getReadingDelete(readID);
									try {
										// create a statement.
										Statement stmtB = con.createStatement();
										int affectedRows = stmtB
												.executeUpdate(readingDelete);
										// deletedCount counts statements that affected at least
										// one row, readings and reading times together. A failed
										// delete is traced with its SQL and the walk continues.
										if (affectedRows > 0) {
											deletedCount++;
										}
										stmtB.close();
									} catch (SQLException e) {
										Tracer.traceLog("deleteData",
												"Attempted using reading delete query:\n"
														+ readingDelete,
												Logger.INFO);
										Tracer.traceLog("deleteData",
												"Exception occurred while attempting to delete first id.",
												Logger.INFO);
										Logger.writeJava(e.getStackTrace(),
												e.getMessage());
									} catch (Exception e) {
										Tracer.traceLog("deleteData",
												"Attempted using reading delete query:\n"
														+ readingDelete,
												Logger.INFO);
										Tracer.traceLog("deleteData",
												"Exception occurred while attempting to delete first id.",
												Logger.INFO);
										Logger.writeJava(e.getStackTrace(),
												e.getMessage());
									}

									// set up to delete readtime ids.
									if (firstID != secondID) {
										// Runs only when the reading-time id changed, after the
										// current reading is already gone. readTimeCount counts
										// reading-time rows only.
										readingDelete = database.getReadtimeDelete(firstID);
										try {
											// create a statement.
											Statement stmtB = con.createStatement();
											int affectedRows = stmtB
													.executeUpdate(readingDelete);

											if (affectedRows > 0) {
												deletedCount++;
												readTimeCount++;
											}
											stmtB.close();
										} catch (SQLException e) {
											Tracer.traceLog("deleteData",
													"Attempted using readingtime delete query:\n"
															+ readingDelete,
													Logger.INFO);
											Tracer.traceLog("deleteData",
													"Exception occurred while attempting to delete second id.",
													Logger.INFO);
											Logger.writeJava(e.getStackTrace(),
													e.getMessage());
										} catch (Exception e) {
											Tracer.traceLog("deleteData",
													"Attempted using readingtime delete query:\n"
															+ readingDelete,
													Logger.INFO);
											Tracer.traceLog("deleteData",
													"Exception occurred while attempting to delete second id.",
													Logger.INFO);
											Logger.writeJava(e.getStackTrace(),
													e.getMessage());
										}
										// Moves the marker on, so the same reading-time id is not
										// deleted again for the rows that follow.
										firstID = secondID;
									}
									rowCount++;
									// The do-while starts on the row already positioned by the
									// rs.next() test above, so no row is skipped, and it stops
									// when the cursor runs out.
									if (!rs.next()) {
										done = true;
									}
								} while (!done);
								// The last reading-time id of the batch never meets a changed id
								// inside the loop, so it is deleted here. secondID is above -1
								// whenever the batch had at least one row.
								if (secondID > -1) {
									try {
										readingDelete = database.getReadtimeDelete(secondID);
										// create a statement.
										Statement stmtB = con.createStatement();
										int affectedRows = stmtB
												.executeUpdate(readingDelete);
										if (affectedRows > 0) {
											readTimeCount++;
											deletedCount++;
										}
										stmtB.close();
									} catch (SQLException e) {
										Tracer.traceLog("deleteData",
												"Attempted using readingtime delete query:\n"
														+ readingDelete,
												Logger.INFO);
										Tracer.traceLog("deleteData",
												"Exception occurred while attempting to delete remaining id.",
												Logger.INFO);
										Logger.writeJava(e.getStackTrace(),
												e.getMessage());
									}
								}
								Tracer.traceLog("deleteData",
										"after first delete queries.",
										Logger.INFO);
							} else {
								Tracer.traceLog("deleteData",
										"No data returned!.", Logger.INFO);
								// An empty batch ends the loop.
								noData = true;
							}
							// The batch ResultSet is closed here when the walk completes. After an
							// exception it is closed by the next executeQuery on stmt or by the
							// final stmt.close.
							rs.close();
						} catch (SQLException e) {
							Tracer.traceLog("deleteData",
									"SQL exception occurred while attempting to grab data.",
									Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							// A failed batch query ends the loop, so the same failing text is not
							// run again.
							noData = true;
						} catch (ArrayIndexOutOfBoundsException e) {

						} catch (Exception e) {
							Tracer.traceLog("deleteData",
									"Exception occurred while attempting to grab data.",
									Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							noData = true;
						}
						// modify our index.
						currentIndex += queryAmount;
						// rowCount is cumulative over all passes, so the loop ends once the total
						// seen is below one batch. With 450000 matching rows, pass one sees 300000
						// (not below), pass two sees the remaining 150000 (total 450000), and pass
						// three finds no rows and sets noData. An ArrayIndexOutOfBoundsException
						// above leaves noData alone, so this check decides.
						if (rowCount < queryAmount) {
							noData = true;
						}
						queryNumber++;
					}
					// Summary traces only; none of the counters reach the caller.
					Tracer.traceLog("deleteData", "deleted " + deletedCount
							+ " total ids", Logger.INFO);
					boolean removeAffected = false;
					
					Tracer.traceLog("deleteData", "In end rowCount is "
							+ rowCount + " and there were " + queryNumber
							+ " queries done.", Logger.INFO);
					Tracer.traceLog("deleteData",
							"After removing reading data.", Logger.INFO);
				} else {
					// Reached when the MAC lookup found no device; nothing is deleted.
					Tracer.traceLog(
							"deleteData",
							"Device with mac " + deviceMAC
									+ " not found in database!", Logger.INFO);
				}
			} catch (JdbcSQLException e) {
				// JdbcSQLException is H2's subclass of SQLException, so its catch has to come
				// first for the code to compile.
				Tracer.traceLog("deleteData",
						"Jdbc SQL exception while attempting to delete data.",
						Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (SQLException e) {
				Tracer.traceLog("deleteData",
						"Sql Exception occurred while attempting to delete data.",
						Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (Exception e) {
				Tracer.traceLog("deleteData",
						"Exception occurred while attempting to delete data.",
						Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} finally {
				// The statement is closed before the connection, each in its own try so one
				// failing close does not stop the other. The flag is cleared last, whatever
				// happened.
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if (con != null) {
					try {
						con.close();
						Tracer.traceLog("deleteData", "Closed Database Connection.",
								Logger.INFO);
					} catch (SQLException e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				deleteInProgress = false;
			}
		} else {
			Tracer.traceLog("deleteData", "Unable to acquire a connection.",
					Logger.INFO);
		}
	}

	
	/**
	 * Deletes web access rows in batches of 300000 ordered by ACCESS_ID, optionally between
	 * startTime and endTime, or with startTime alone as the only bound. deletemode 0 uses the
	 * getWebAccessID queries and any other value uses getWebAccessIDAll. Each id is deleted with
	 * its own statement. Batching and stopping work as in deleteData: the offset is 0 on every
	 * pass, and the loop stops on an empty batch, a failed select, or a cumulative rowCount below
	 * one batch.
	 */
	public void deleteWebAccessData(String startTime, String endTime, int deletemode) {
		Tracer.traceLog("deleteWebAccessData", "Attempting to erase data.", Logger.INFO);
		Connection con = getConnection();
		Statement stmt = null;
		if (con != null) {
			try {
				deleteInProgress = true;
				// create a statement.
				stmt = con.createStatement();
				Tracer.traceLog("deleteWebAccessData", "Opened Database Connection.",
						Logger.INFO);

				String readingQuery = new String();
				int rowCount = 0;
				// 300,000 records at a time.
				int queryAmount = 300000;
				int deletedCount = 0;
				int queryNumber = 0;
				// if not null get a specific time frame for data deletion.
				if (startTime != null) {
					if (endTime != null) {
						Tracer.traceLog("deleteWebAccessData",
								"deleting data between " + startTime
										+ " and " + endTime, Logger.INFO);
					} else {
						Tracer.traceLog("deleteWebAccessData",
								"deleting data that is older than: "
										+ startTime, Logger.INFO);
					}
					if (deletemode == 0) {
							if (endTime != null) {
								readingQuery = database.getWebAccessID(startTime,
										endTime);
							} else {
								readingQuery = database.getWebAccessID(startTime);
							}
					} else {
							if (endTime != null) {
								readingQuery = database.getWebAccessIDAll(
										startTime, endTime);
							} else {
								readingQuery = database.getWebAccessIDAll(startTime);
							}
					}
				} else {
					// A null startTime selects the unbounded queries, and endTime is then ignored.
					if (deletemode == 0) {
							readingQuery = database.getWebAccessID();
					} else {
							readingQuery = database.getWebAccessIDAll();
					}
				}
				String currentQuery = readingQuery;
				String baseQuery = readingQuery;
				boolean noData = false;
				int currentIndex = 0;
				Tracer.traceLog("deleteWebAccessData", "Main select query: "+readingQuery, Logger.INFO);
				while (noData == false) {
					Tracer.traceLog("deleteWebAccessData", "Query number "
							+ queryNumber, Logger.INFO);
					// The running query and the base query are both handed to addLimit, ordered by
					// ACCESS_ID, and a semicolon is appended after the limit.
					currentQuery = database.addLimit(currentQuery,
							baseQuery, 0, queryAmount,
							"ACCESS_ID");
					currentQuery = currentQuery.concat(";");
					Tracer.traceLog("deleteWebAccessData", "Current index is "
							+ currentIndex, Logger.INFO);
					Tracer.traceLog("deleteWebAccessData", "Current rowCount is "
							+ rowCount, Logger.INFO);
					Tracer.traceLog("deleteWebAccessData",
							"Before main select query.", Logger.INFO);
					try {
						// Executing on stmt closes the previous batch's ResultSet. Each delete
						// uses a separate stmtB, so this ResultSet stays readable while it is
						// walked.
						ResultSet rs = stmt.executeQuery(currentQuery);
						Tracer.traceLog("deleteWebAccessData",
								"after main select query.", Logger.INFO);
						if (rs.next()) {
							Tracer.traceLog("deleteWebAccessData",
									"Before delete queries.", Logger.INFO);
							int firstID = -1;
							int readID;
							boolean done = false;
							String readingDelete = "";
							do {
								// Only column 1, the access id, is read. Each row costs one DELETE
								// round trip, and a failed delete is logged and skipped.
								readID = rs.getInt(1);
								// set up to delete web access ids.
								readingDelete = database.getWebAccessDelete(readID);
								try {
									// create a statement.
									Statement stmtB = con.createStatement();
									int affectedRows = stmtB
											.executeUpdate(readingDelete);
									if (affectedRows > 0) {
										deletedCount++;
									}
									stmtB.close();
								} catch (SQLException e) {
									Tracer.traceLog("deleteWebAccessData",
											"Exception occurred while attempting to delete first id.",
											Logger.INFO);
									Logger.writeJava(e.getStackTrace(),
											e.getMessage());
								} catch (Exception e) {
									Tracer.traceLog("deleteWebAccessData",
											"Exception occurred while attempting to delete first id.",
											Logger.INFO);
									Logger.writeJava(e.getStackTrace(),
											e.getMessage());
								}

								rowCount++;
								if (!rs.next()) {
									done = true;
								}
							} while (!done);
							Tracer.traceLog("deleteWebAccessData",
									"after first delete queries.",
									Logger.INFO);
						} else {
							Tracer.traceLog("deleteWebAccessData",
									"No data returned!.", Logger.INFO);
							noData = true;
						}
						rs.close();
					} catch (SQLException e) {
						Tracer.traceLog("deleteWebAccessData",
								"SQL exception occurred while attempting to grab data.",
								Logger.INFO);
						Logger.writeJava(e.getStackTrace(), e.getMessage());
						noData = true;
					} catch (ArrayIndexOutOfBoundsException e) {

					} catch (Exception e) {
						Tracer.traceLog("deleteWebAccessData",
								"Exception occurred while attempting to grab data.",
								Logger.INFO);
						Logger.writeJava(e.getStackTrace(), e.getMessage());
						noData = true;
					}
					// modify our index.
					currentIndex += queryAmount;
					// The count is cumulative over passes. 100000 matching rows end after pass one
					// (100000 < 300000), while exactly 300000 need a second pass that comes back
					// empty.
					if (rowCount < queryAmount) {
						noData = true;
					}
					queryNumber++;
				}
				Tracer.traceLog("deleteWebAccessData", "deleted " + deletedCount
						+ " total ids", Logger.INFO);
				boolean removeAffected = false;

				Tracer.traceLog("deleteWebAccessData", "In end rowCount is "
						+ rowCount + " and there were " + queryNumber
						+ " queries done.", Logger.INFO);
				Tracer.traceLog("deleteWebAccessData",
						"After removing reading data.", Logger.INFO);
			} catch (JdbcSQLException e) {
				// Only SQL exceptions are caught at this level. Any other runtime exception leaves
				// the method after finally has closed the connection and cleared the flag.
				Tracer.traceLog("deleteWebAccessData",
						"SQL exception while attempting to delete data.",
						Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (SQLException e) {
				Tracer.traceLog("deleteWebAccessData",
						"Exception occurred while attempting to delete data.",
						Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if (con != null) {
					try {
						con.close();
						Tracer.traceLog("deleteWebAccessData", "Closed Database Connection.",
								Logger.INFO);
					} catch (SQLException e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				deleteInProgress = false;
			}
		} else {
			Tracer.traceLog("deleteWebAccessData", "Unable to acquire a connection.",
					Logger.INFO);
		}
	}

	/**
	 * This class is what is handling the connections
	 * to the database and also sending data to them.
	 */
	
	//objects we need
	
	
	
	
	//CHECKSTYLE:OFF
	public void deleteAlertData(String mac, String fromDate, String toDate, int acknowledged)
	{
		// Deletes alert instances and their notification-action rows for one device (mac) or for
		// all devices (null), optionally limited by fromDate and toDate. acknowledged 0 uses the
		// getAlertIDSelect queries and any other value uses getAlertIDSelectAll. Ids come in
		// batches of 300000 ordered by ALERT_INST_ID, and for each id the notification actions are
		// deleted before the alert row.
		Tracer.traceLog("deleteAlertData", "Attempting to delete logged alert data.", Logger.INFO);
		
		Connection connection = getConnection();
		Statement statement = null;
		
		if(connection != null)
		{
			try
			{
				deleteInProgress = true;
				statement = connection.createStatement();
				Tracer.traceLog("deleteAlertData", "Opened Database Connection.", Logger.INFO);
				
				// deviceID -1 means the MAC was not found. 0 marks the all-devices case together
				// with deleteAllDev.
				boolean deleteAllDev = false;
				int deviceID = -1;
				
				if(mac != null)
				{
					Tracer.traceLog("deleteAlertData", "Attempting to delete logged alert data " +
									"associated with device with mac: " + mac, Logger.INFO);
					
					// Cut to 19 characters like the stored MACs. The mapping ResultSet is closed
					// before the batch query runs on the same statement.
					mac = mac != null && mac.length() > 19 ? mac.substring(0, 19) : mac;
					ResultSet mapping = statement.executeQuery(database.getFindDevSQL(mac));
					if(mapping.next())
					{
						deviceID = mapping.getInt(1);
					}
					mapping.close();				
				}
				else
				{
					Tracer.traceLog("deleteAlertData", "Attempting to delete logged alert data for all alerts.", Logger.INFO);
					deviceID = 0;
					deleteAllDev = true;
				}
				
				String querySQLOne = new String();
				
				// Same selection scheme as deleteData. acknowledged picks the query family,
				// deleteAllDev picks the overload without a device id, toDate picks the range
				// form, and a null fromDate drops both bounds. The per-device forms use
				// getAlertIDSelectByDev when acknowledged is 0.
				if(deviceID > -1)
				{
					if(fromDate != null)
					{
						if(toDate != null)
						{
							Tracer.traceLog("deleteAlertData", "deleting data between " + fromDate + " and " + toDate, Logger.INFO);
						}
						else
						{
							Tracer.traceLog("deleteAlertData", "deleting data that is older than: " + fromDate, Logger.INFO);
						}
						
						if(acknowledged == 0)
						{
							if(deleteAllDev)
							{
								if(toDate != null)
								{
									querySQLOne = database.getAlertIDSelect(fromDate, toDate);
								}
								else
								{
									querySQLOne = database.getAlertIDSelect(fromDate);
								}
							}
							else
							{
								if(toDate != null)
								{
									querySQLOne = database.getAlertIDSelectByDev(fromDate, toDate, deviceID);
								}
								else
								{
									querySQLOne = database.getAlertIDSelectByDev(fromDate, deviceID);
								}
							}
						}
						else 
						{
							if(deleteAllDev)
							{
								if(toDate != null)
								{
									querySQLOne = database.getAlertIDSelectAll(fromDate, toDate);
								}
								else
								{
									querySQLOne = database.getAlertIDSelectAll(fromDate);
								}
							}
							else
							{
								if(toDate != null)
								{
									querySQLOne = database.getAlertIDSelectAll(fromDate, toDate, deviceID);
								}
								else
								{
									querySQLOne = database.getAlertIDSelectAll(fromDate, deviceID);
								}
							}
						}
					}
					else
					{
						if(acknowledged == 0)
						{
							if(deleteAllDev)
							{
								querySQLOne = database.getAlertIDSelect();
							}
							else
							{
								querySQLOne = database.getAlertIDSelect(deviceID);
							}
						}
						else
						{
							if(deleteAllDev)
							{
								querySQLOne = database.getAlertIDSelectAll();
							}
							else
							{
								querySQLOne = database.getAlertIDSelectAll(deviceID);
							}
						}
					}
					
					// queryRows is the batch size. currentIndex is only traced and instances only
					// counted, and the offset passed to addLimit stays 0 because deleted alerts
					// drop out of the next batch.
					int rowNumber = 0;
					int queryRows = 300000;
					String originalQuerySQLOne = querySQLOne;
					int currentIndex = 0;
					boolean doneUpdating = false;
					int queryNumber = 0;
					int deleteNumber = 0;
					int instances = 0;
					
					Tracer.traceLog("deleteAlertData", "Main select query: " + querySQLOne, Logger.INFO);
					
					do
					{
						Tracer.traceLog("deleteAlertData", "Query number " + queryNumber, Logger.INFO);
						// Unlike deleteData, no semicolon is appended to the limited query here.
						querySQLOne = database.addLimit(querySQLOne, originalQuerySQLOne, 0, queryRows, "ALERT_INST_ID");
						Tracer.traceLog("deleteAlertData", "Current index is " + currentIndex, Logger.INFO);
						Tracer.traceLog("deleteAlertData", "Current rowCount is " + rowNumber, Logger.INFO);
						Tracer.traceLog("deleteAlertData", "Before main select query.", Logger.INFO);
						
						try
						{
							// Executing on statement closes the previous batch's ResultSet. The
							// deletes use their own deleteStmnt objects, so notifications stays
							// open while it is walked.
							ResultSet notifications = statement.executeQuery(querySQLOne);
							Tracer.traceLog("deleteAlertData", "after main select query.", Logger.INFO);
							
							if(notifications.next())
							{
								//this little bit of code lets us know that we are on the last row
								boolean onLastRow = false;
								
								Tracer.traceLog("deleteAlertData", "Before delete queries.", Logger.INFO);
								
								int id = -1;
								
								do
								{
									
									// Column 1 is the alert instance id. Its notification-action
									// rows are removed before the alert row itself, and a failure
									// in either delete is logged and the row is still counted.
									id = notifications.getInt(1);
									String qSQL = database.getNotificationActionDelete(id);
									
									try
									{
										Statement deleteStmnt = connection.createStatement();
										
										if(deleteStmnt.executeUpdate(qSQL) > 0)
										{
											deleteNumber++;
										}
										deleteStmnt.close();
									}
									catch(JdbcSQLException e)
									{
										Tracer.traceLog("deleteAlertData", "SQL exception while attempting to delete first id.", Logger.INFO);
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									}
									catch(SQLException e)
									{
										Tracer.traceLog("deleteAlertData", "Exception occurred while attempting to delete first id.", Logger.INFO);
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									}
								
									// instances counts only alert rows removed, while deleteNumber
									// counts both kinds of delete that affected a row.
									qSQL = database.getAlertsDelete(id);
								
									try
									{
										Statement deleteStmnt = connection.createStatement();
										
										if(deleteStmnt.executeUpdate(qSQL) > 0)
										{
											deleteNumber++;
											instances++;
										}
										deleteStmnt.close();
									}
									catch(JdbcSQLException e)
									{
										Tracer.traceLog("deleteAlertData", "SQL exception while attempting to delete second id.", Logger.INFO);
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									}
									catch(SQLException e)
									{
										Tracer.traceLog("deleteAlertData", "Exception occurred while attempting to delete second id.", Logger.INFO);
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									}
								
									rowNumber++;
									
									if(!notifications.next())
									{
										onLastRow = true;
									}
								}
								while(onLastRow == false);
								Tracer.traceLog("deleteAlertData", "after first delete queries.", Logger.INFO);
							}
							else
							{
								Tracer.traceLog("deleteAlertData", "No data returned!.", Logger.INFO);
								doneUpdating = true;
							}
							
							notifications.close();
						}
						catch(JdbcSQLException e)
						{
							// An H2 failure while selecting does not set doneUpdating, so the loop
							// continues and the cumulative rowNumber check below decides whether
							// to stop.
							Tracer.traceLog("deleteAlertData", "SQL exception while attempting to grab data.", Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}
						catch(SQLException ex)		
						{
							Tracer.traceLog("deleteAlertData", "SQL exception occurred while attempting to grab data.", Logger.INFO);
							Logger.writeJava(ex.getStackTrace(), ex.getMessage());
							doneUpdating = true;
							
						}
						catch(ArrayIndexOutOfBoundsException e)
						{
							
						}
						catch(Exception e)
						{
							Tracer.traceLog("deleteAlertData", "Exception occurred while attempting to grab data.", Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
							doneUpdating = true;
						}
						
						currentIndex += queryRows;
						
						// rowNumber accumulates across batches. 120000 ids stop after one batch,
						// while 300000 or more need a further batch that comes back empty.
						if(rowNumber < queryRows)
						{
							doneUpdating = true;
						}
						queryNumber++;
					}
					while(!doneUpdating);
					
					Tracer.traceLog("deleteAlertData", "deleted " + deleteNumber + " total ids", Logger.INFO);
					
					int totalRows = 0;
					
					Tracer.traceLog("deleteAlertData", "In end rowCount is " + rowNumber + " and there were " +
							queryNumber + " queries done.", Logger.INFO);
				}
				else
				{
					Tracer.traceLog("deleteAlertData", "Device with mac " + mac + " not found in database!", Logger.INFO);
				}
			}
			catch(JdbcSQLException e)
			{
				Tracer.traceLog("deleteAlertData", "JdbcSQL exception while attempting to delete data.", Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());	
			}
			catch(SQLException e)
			{
				Tracer.traceLog("deleteAlertData", "Sql Exception occurred while attempting to delete data.", Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());	
			}
			catch(Exception e)
			{
				Tracer.traceLog("deleteAlertData", "Exception occurred while attempting to delete data.", Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			finally
			{
				if(statement != null)
				{
					try
					{
						statement.close();
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if(connection != null)
				{
					try
					{	
						connection.close();
						Tracer.traceLog("deleteAlertData", "Closed Database Connection.", Logger.INFO);
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				deleteInProgress = false;
			}
		}
		else
		{
			Tracer.traceLog("deleteAlertData", "Unable to acquire a connection.", Logger.INFO);
		}
	}
	
	/**
	 * Deletes readings, then reading-time rows, matched by the getReadIdBefore and
	 * getReadtimeDeleteBefore queries built from mac. When devMACS is not empty, the deletes are
	 * limited to the listed devices. devMACS must not be null: a null list throws inside the try
	 * and is only logged. Readings are removed one id at a time in pages of 1000, and the whole
	 * sweep repeats until a count query finds no readings left.
	 */
	public void deleteSensorData(String mac, ArrayList<String> devMACS)
	{
		Tracer.traceLog("deleteSensorData", "Attempting to delete logged sensor data.");
		
		Connection connection = getConnection();
		Statement statement = null;
		Statement statement2 = null;
		PreparedStatement statementDevice = null;
		
		if(connection != null)
		{
			try
			{
				deleteInProgress = true;
				
				// If no MAC addresses are configured, everything up to the given date
				// is deleted; otherwise only the data of the configured devices.
				ArrayList<String> devIDs = new ArrayList<String>();
				
				// The lookup is a prepared statement with one "DEVICES.MAC=?" per MAC joined by
				// OR. For example, two MACs give getAllDeviceIDs() + " WHERE DEVICES.MAC=? OR
				// DEVICES.MAC=?", and each MAC, cut to 19 characters, is bound in list order.
				if(devMACS.size() > 0)
				{
					String devSQL = database.getAllDeviceIDs() + " WHERE ";
					ArrayList<String> configuredMACs = new ArrayList<String>();
					
					boolean needOr = false;
					
					// needOr puts " OR " before every MAC condition after the first.
					for(String devMAC : devMACS)
					{
						Tracer.traceLog("deleteSensorData", "Configured MAC address: " + devMAC);
						
						String currentMAC = devMAC;
						
						if(needOr == true)
						{
							devSQL += " OR ";	
						}
						else
						{
							needOr = true;
						}
					
						currentMAC = currentMAC != null && currentMAC.length() > 19 ? 
								currentMAC.substring(0, 19) : currentMAC;
						
						configuredMACs.add(currentMAC);
						devSQL += "DEVICES.MAC=?";
					}
					
					// Scroll-insensitive so that beforeFirst below is allowed on the result.
					statementDevice = connection.prepareStatement(devSQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					for(int i = 0; i < configuredMACs.size(); i++)
					{
						statementDevice.setString(i + 1, configuredMACs.get(i));
					}
					ResultSet rsDevs = statementDevice.executeQuery();
					
					rsDevs.beforeFirst();
					
					while(rsDevs.next())
					{
						String devID = rsDevs.getString(1);
						devIDs.add(devID);
						Tracer.traceLog("deleteSensorData", "Found device ID " + devID);
					}
					
					rsDevs.close();
				}
				
				String devSQL = "";
				// The device ids found become a parenthesised OR list that is appended with AND to
				// every query below; ids 3 and 8 give "(READINGTIME.DEVID='3' OR
				// READINGTIME.DEVID='8')". When no configured MAC matches a device, devSQL stays
				// empty and no device filter is added.
				if(devIDs.size() > 0)
				{
					boolean needOr = false;
					devSQL += "(";
					
					for(String devID:devIDs)
					{
						if(needOr == true)
						{
							devSQL += " OR ";	
						}
						else
						{
							needOr = true;
						}
						
						
						devSQL += "READINGTIME.DEVID='" + devID + "'";
					}
					
					// close the range of devices
					devSQL += ")";
				}
				
				int rows = 0;
				boolean finished = false;
				
				// Scroll-insensitive so that last() and getRow() can give the page size and
				// beforeFirst() can rewind.
				statement2 = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
				// Outer loop: repeats the paged sweep until the unpaged count query reports no
				// matching readings.
				while(!finished)
				{
					boolean donePriorToReadingRead = false;
					int index = 0;
					
					while(!donePriorToReadingRead)
					{
						ResultSet rs2 = null;
						
						// The device filter is joined with " AND ", so the text from
						// getReadIdBefore must already carry a WHERE condition for the result to
						// be valid SQL.
						String queryRead = database.getReadIdBefore(mac);
						
						if(devSQL != null && !devSQL.equals(""))
						{
							queryRead += " AND " + devSQL;
						}
						
						// Pages of 1000 ids ordered by READ_ID, starting at offset index.
						queryRead = database.addLimit(queryRead, queryRead, index, 1000, "READ_ID");
						rs2 = statement2.executeQuery(queryRead);
						
						// last() then getRow() gives the number of rows in this page, and 0 means
						// the sweep is over.
						rs2.last();

						int rowNumber = rs2.getRow();
						
						Tracer.traceLog("deleteSensorData", rowNumber + " results found for deletion");
						
						if(rowNumber == 0)
						{
							donePriorToReadingRead = true;
						}
						else
						{
							rs2.beforeFirst();
							
							while(rs2.next())
							{
								// Each reading is deleted through its own statement, so
								// statement2's open page is not disturbed. A failure here ends the
								// whole method through the outer catch.
								int id = rs2.getInt("read_id");
							
								Statement statement4 = connection.createStatement();
								String qSQL = database.getReadingDelete(id);
								statement4.execute(qSQL);
								statement4.close();
							}
						
							// index moves by the page size even though the deleted rows have left
							// the result. Rows that slid forward are therefore skipped in this
							// sweep and caught by the next one. With 2500 matches: the page at 0
							// deletes 1000, the page at 1000 deletes the last 500, and the page at
							// 1500 is empty. The count then finds 1000 left, and a second sweep
							// removes them.
							index += rowNumber;
						}
						
						rs2.close();
					}
					
					// A new statement is created for each outer pass and closed right after the
					// count, which also closes rsCount.
					statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					String queryCount = database.getReadIdBefore(mac);
					
					if(devSQL != null && !devSQL.equals(""))
					{
						queryCount += " AND " + devSQL;
					}
					
					ResultSet rsCount = statement.executeQuery(queryCount);
					rsCount.last();
					// rows is the number of the last row, 0 when the result is empty, which ends
					// the outer loop.
					rows = rsCount.getRow();
					
					statement.close();
					
					if(rows <= 0)
					{
						finished = true;
					}
				}

				// Reading-time rows go last, once no matching readings are left, with the same
				// cutoff and device filter.
				Statement statementRT = connection.createStatement();
				String qSQL = database.getReadtimeDeleteBefore(mac);
				
				if(devSQL != null && !devSQL.equals(""))
				{
					qSQL += " AND " + devSQL;
				}
				
				statementRT.execute(qSQL);
			}
			catch(JdbcSQLException e)
			{
				Tracer.traceLog("deleteSensorData", "Jdbc SQL exception while attempting to delete data.");
				Logger.writeJava(e.getStackTrace(), e.getMessage());	
			}
			catch(SQLException e)
			{
				Tracer.traceLog("deleteSensorData", "Sql Exception occurred while attempting to delete data.");
				Logger.writeJava(e.getStackTrace(), e.getMessage());	
			}
			catch(Exception e)
			{
				Tracer.traceLog("deleteSensorData", "Exception occurred while attempting to delete data.");
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			finally
			{
				if(statement != null)
				{
					try
					{
						statement.close();
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if(statement2 != null)
				{
					try
					{
						statement2.close();
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if(statementDevice != null)
				{
					try
					{
						statementDevice.close();
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if(connection != null)
				{
					try
					{	
						connection.close();
						Tracer.traceLog("deleteSensorData", "Closed Database Connection.");
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				deleteInProgress = false;
			}
		}
		else
		{
			Tracer.traceLog("deleteSensorData", "Unable to acquire a connection.");
		}
	}
	//CHECKSTYLE:ON
	
	public void deleteAlertData(String mac, ArrayList<String> devMACS)
	{
		// Deletes notification-action rows for every alert matched by
		// getAlertIDSelectAllBefore(mac), then the alerts themselves with one
		// getAlertsDeleteBefore(mac) statement. The deletes are limited to the devices in devMACS
		// when that list is not empty. The device lookup and filter are built as in
		// deleteSensorData, but against ALERTS.DEVID. devMACS must not be null; a null list throws
		// inside the try and is only logged.
		Connection connection = getConnection();
		
		Statement scrollableStmnt = null;
		Statement deleteAlertStmnt = null;
		PreparedStatement devsFinderStmnt = null;
		
		if(connection != null)
		{
			// Set before the try here, and still cleared in finally.
			deleteInProgress = true;
			
			try
			{
				// If no MAC addresses are configured, everything up to the given date
				// is deleted; otherwise only the data of the configured devices.
				ArrayList<String> devIDs = new ArrayList<String>();
				
				if(devMACS.size() > 0)
				{
					String devSQL = database.getAllDeviceIDs() + " WHERE ";
					ArrayList<String> configuredMACs = new ArrayList<String>();
					
					boolean needOr = false;
					
					for(String devMAC : devMACS)
					{
						Tracer.traceLog("deleteSensorData", "Configured MAC address: " + devMAC);
						
						String currentMAC = devMAC;
						
						if(needOr == true)
						{
							devSQL += " OR ";	
						}
						else
						{
							needOr = true;
						}
						
						currentMAC = currentMAC != null && currentMAC.length() > 19 ? 
								currentMAC.substring(0, 19) : currentMAC;
						
						configuredMACs.add(currentMAC);
						devSQL += "DEVICES.MAC=?";
					}
					
					devsFinderStmnt = connection.prepareStatement(devSQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					for(int i = 0; i < configuredMACs.size(); i++)
					{
						devsFinderStmnt.setString(i + 1, configuredMACs.get(i));
					}
					ResultSet rsDevs = devsFinderStmnt.executeQuery();
					
					rsDevs.beforeFirst();
					
					while(rsDevs.next())
					{
						String devID = rsDevs.getString(1);
						devIDs.add(devID);
						Tracer.traceLog("deleteSensorData", "Found device ID " + devID);
					}
					
					rsDevs.close();
				}
				
				String devSQL = "";
				if(devIDs.size() > 0)
				{
					boolean needOr = false;
					devSQL += "(";
					
					for(String devID:devIDs)
					{
						if(needOr == true)
						{
							devSQL += " OR ";	
						}
						else
						{
							needOr = true;
						}
						
						// Device ids 3 and 8 give "(ALERTS.DEVID='3' OR ALERTS.DEVID='8')",
						// appended with AND to both the select and the final delete.
						devSQL += "ALERTS.DEVID='" + devID + "'";
					}
					
					// close the range of devices
					devSQL += ")";
				}
				
				
				scrollableStmnt = connection.createStatement();
				boolean finished = false;
				
				int index = 0;
				
				// Scroll-insensitive so that last(), getRow() and beforeFirst() can size and
				// rewind each page.
				scrollableStmnt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
				deleteAlertStmnt = connection.createStatement();
				
				// Pages of 1000 alert ids ordered by ALERT_INST_ID. Only notification rows are
				// deleted in this loop, so the alert ids stay in the result and advancing index by
				// the page size visits every alert once. For example, 2300 alerts give pages at 0,
				// 1000 and 2000, and the page at 2300 is empty.
				while(!finished)
				{
					String query = database.getAlertIDSelectAllBefore(mac);
					
					if(devSQL != null && !devSQL.equals(""))
					{
						query += " AND " + devSQL;
					}
					
					query = database.addLimit(query, query, index, 1000, "ALERT_INST_ID");
					ResultSet rsAlertIDs = scrollableStmnt.executeQuery(query);
					
					rsAlertIDs.last();
					
					// getRow() after last() is the page size; 0 means no alert is left beyond
					// index.
					int recordSetSize = rsAlertIDs.getRow();
					
					if(recordSetSize == 0)
					{
						finished = true;
					}
					else
					{
						rsAlertIDs.beforeFirst();
						
						while(rsAlertIDs.next())
						{
							int alertInstID = rsAlertIDs.getInt(1);
						
							String alertActionDeleteSQL = database.getNotificationActionDelete(alertInstID);
							// deleteAlertStmnt is a separate statement, so the page being walked
							// on scrollableStmnt stays open.
							deleteAlertStmnt.execute(alertActionDeleteSQL);
						}
						
						index += recordSetSize;
					}
					
					rsAlertIDs.close();
				}
				
				deleteAlertStmnt.close();
				Statement deleteStmnt = connection.createStatement();
			
				// Alert rows go after all their notification actions, using the same cutoff and
				// device filter.
				String deleteSQL = database.getAlertsDeleteBefore(mac);
				
				if(devSQL != null && !devSQL.equals(""))
				{
					deleteSQL += " AND " + devSQL;
				}
				
				deleteStmnt.execute(deleteSQL);
				deleteStmnt.close();
			}
			catch(JdbcSQLException e)
			{
				Tracer.traceLog("deleteAlertData", "Jdbc SQL exception while attempting to delete data.");
				Logger.writeJava(e.getStackTrace(), e.getMessage());	
			}
			catch(SQLException e)
			{
				Tracer.traceLog("deleteAlertData", "Sql Exception occurred while attempting to delete data.");
				Logger.writeJava(e.getStackTrace(), e.getMessage());	
			}
			catch(Exception e)
			{
				Tracer.traceLog("deleteAlertData", "Exception occurred while attempting to delete data.");
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			finally
			{
				if(scrollableStmnt != null)
				{
					try
					{
						scrollableStmnt.close();
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if(deleteAlertStmnt != null)
				{
					try
					{
						deleteAlertStmnt.close();
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if(devsFinderStmnt != null)
				{
					try
					{
						devsFinderStmnt.close();
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				if(connection != null)
				{
					try
					{	
						connection.close();
						Tracer.traceLog("deleteAlertData", "Closed Database Connection.");
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				deleteInProgress = false;
			}
		}
		else
		{
			Tracer.traceLog("deleteAlertData", "Unable to acquire a connection.");
		}
	}
	
	
	/**
	 * Drops the devices, sensors, reading and readingtime tables and then recreates the whole
	 * schema with createTables on the same connection. The four ALTER statements run first; their
	 * trace messages show they remove the constraints between reading, sensors, readingtime and
	 * devices before any table is dropped. Any failing statement jumps to the catch and skips the
	 * remaining drops and the re-creation.
	 */
	public void clearLogfile()
	{
		Tracer.traceLog("clearLogfile", "Attempting to erase tables.", Logger.INFO);
		
		Connection connection = getConnection();
		Statement statement = null;
		
		if(connection != null)
		{
			try
			{
				deleteInProgress = true;
				Tracer.traceLog("clearLogfile", "Opened Database Connection.", Logger.INFO);
				statement = connection.createStatement();
				
				// The dialect supplies each ALTER and DROP. The trace after each step shows which
				// step was the last to succeed when one throws.
				statement.execute(database.getReadingAlter1());
				Tracer.traceLog("clearLogfile", "After removing sensors constraint from reading.", Logger.INFO);
				statement.execute(database.getReadingAlter2());
				Tracer.traceLog("clearLogfile", "After removing time constraint from reading.", Logger.INFO);
				statement.execute(database.getSensorsAlter());
				Tracer.traceLog("clearLogfile", "After removing devices constraint from sensors.", Logger.INFO);
				statement.execute(database.getReadingtimeAlter());
				Tracer.traceLog("clearLogfile", "After removing devices constraint from readingtime.", Logger.INFO);
				statement.execute(database.getDevicesDrop());
				Tracer.traceLog("clearLogfile", "After removing devs.", Logger.INFO);
				statement.execute(database.getSensorsDrop());
				Tracer.traceLog("clearLogfile", "After removing sens.", Logger.INFO);
				statement.execute(database.getReadingDrop());
				Tracer.traceLog("clearLogfile", "After removing reads.", Logger.INFO);
				statement.execute(database.getReadingtimeDrop());
				Tracer.traceLog("clearLogfile", "After removing rts.", Logger.INFO);
				
				// Closed before createTables, which opens its own statement on the same
				// connection. The finally block closes it again, which JDBC allows on a closed
				// statement.
				statement.close();
				
				// createTables also runs the statements for the alert, notification and web access
				// tables, which are not dropped above; each statement's failure is logged
				// separately there.
				createTables(database, connection);
			}		
			catch(SQLException e)
			{
				Tracer.traceLog("clearLogfile", "Sql Exception occured while attempting to remove tables.", Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());	
			}
			catch(Exception e)
			{
				Tracer.traceLog("clearLogfile", "Exception occured while attempting to remove tables.", Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			finally
			{
				if(statement != null)
				{
					try
					{
						statement.close();
					}
					catch(SQLException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				try
				{
					// The connection is closed once here, whether or not the work succeeded, and
					// the delete flag is cleared after it.
					if(connection != null && !connection.isClosed())
					{
						connection.close();
						Tracer.traceLog("clearLogfile", "Closed Database Connection.", Logger.INFO);
					}
				}
				catch(SQLException e)
				{
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
				deleteInProgress = false;
			}
		}
		else
		{
			Tracer.traceLog("clearLogfile", "Unable to acquire a connection.", Logger.INFO);
		}
	}
	
	
	/**
	 * Disposes the connection pool, logging the number of active
	 * connections before and after.
	 */
	public void closeDB()
	{
		// Needs the pool built by the constructor. Only SQLException from the pool calls is
		// caught, and because poolMgr is static, disposing it affects every JDBCDriver instance.
		try
		{
			Tracer.traceLog("closeDB", "There are " + poolMgr.getActiveConnections() + " active connections.", Logger.INFO);
			poolMgr.dispose();
			Tracer.traceLog("closeDB", "There are " + poolMgr.getActiveConnections() + " active connections " +
							"after database close attempt.", Logger.INFO);
		}
		catch(SQLException e)
		{
			Logger.writeJava(e.getStackTrace(),e.getMessage());
		}
	}
	




	/**
	 * checks if the specified database and tables exist and if not creates them.
	 *
	 * @return true if successfully created the database
	 */
	private boolean createDatabase() {

		// initial connection to database, to check if it exists
		Connection conn = null;
		// createDB turns true once a usable connection to the named database exists, and then
		// carries the result of createTables as the return value.
		boolean createDB = false;
		Tracer.traceLog("createDatabase", "Creating database tables.", Logger.INFO);
		try {
			Tracer.traceLog("createDatabase", "initial connection at: " + database.getUrl(
					getDBHostIP(), getDBPort(), getDBName()), Logger.INFO);

			// A non-null create-database statement from the dialect means the database may have to
			// be created on the server first. A null statement means only the pooled connection is
			// tried.
			if (database.getCreateDatabase(dbName) != null) {
				// The pool points at the named database, so a connection here means the database
				// already exists.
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
						// Falls back to a direct DriverManager connection to the server URL with
						// an empty database name, using the decoded password, so that the CREATE
						// can run before the database exists.
						conn = DriverManager.getConnection(database.getUrl(getDBHostIP(),
								getDBPort(), ""), getUsername(), getDecPassword());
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
						// The direct connection is closed and the pool is tried again, so the
						// tables are created in the new database through a pooled connection.
						conn.close();
						conn = getConnection();
						if (conn != null) {
							createDB = true;
						}
					} else {
						Tracer.traceLog("createDatabase", "Unable to make connection to "
								+ getDBTypeString() + " server.", Logger.INFO);
					}
				}
			} else {
				// No create statement from the dialect: only a pooled connection is tried, and
				// tables are created if it works.
				conn = getConnection();
				if (conn != null) {
					createDB = true;
				}
			}

			Tracer.traceLog("createDatabase", "grabbed initial connection", Logger.INFO);
			if (createDB == true) {
				// createTables runs on the same connection, which the finally block closes
				// afterwards.
				createDB = this.createTables(database, conn);
				Tracer.traceLog("createDatabase", "afer creating tables", Logger.INFO);
			} else {
				Tracer.traceLog("createDatabase", "failed to get connection to DB, no tables made", Logger.INFO);
			}

		} catch (SQLException e) {
			Tracer.traceLog("createDatabase", "exception occurred while attempting to create database.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
			// A message containing "Locked by another process" stops the whole server through
			// MainServer.stop, as the trace says another instance is running.
			if (e.getMessage().contains("Locked by another process")) {
				Tracer.traceLog("createDatabase", "Stopping Device ManageR from " +
				"running as another instance is running.", Logger.INFO);
				MainServer.stop();
			}
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} finally {
			try {
				// Whatever connection is held at the end, pooled or direct, is closed here. A
				// direct connection is still held only when the CREATE threw.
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

	/**
	 * Builds h2.url + dbName + "/" + dbName from the loaded properties, so with dbName "DeviceDB"
	 * the result ends in "DeviceDB/DeviceDB". loadDBProperties must have run first, or
	 * dbProperties is null.
	 */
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
			// One statement runs every CREATE. Each sits in its own try, so an error such as an
			// object that already exists is logged and the next statement still runs.
			stmt = conn.createStatement();

			try {
				// Tables go in the order devices, sensors, readingtime, reading, alert,
				// notification action, web access. By clearLogfile's trace messages, sensors and
				// readingtime point at devices and reading points at sensors and readingtime, so
				// each table follows the ones it refers to.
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
				// Indexes come after all tables, so each index statement finds its table already
				// created.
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
		// Returns false only if createStatement or the final close threw; individual CREATE
		// failures still give true.
		return createDB;
	}
	
	/**
	 * Loads Configuration.properties from this class's package into the static dbProperties and
	 * returns it. When the resource is missing, the stream is null and load throws a
	 * NullPointerException, which is logged and leaves an empty Properties. A missing
	 * h2.system.home entry is copied from the system property of that name; if that is also unset,
	 * setProperty rejects the null value with a NullPointerException, which is also logged.
	 */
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

	/**
	 * Reads the h2.system.home system property directly rather than dbProperties, and returns null
	 * when it is unset.
	 */
	public String getDatabaseLocation() {
		String location = System.getProperty("h2.system.home");
		Tracer.traceLog("getDatabaseLocation", "location =" + location, Logger.INFO);
		return location;

	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Borrows a connection from poolMgr with the current user name and decoded password, or
	 * returns null after logging; callers close what they get in their own finally blocks. A
	 * failure whose message contains "Locked by another process" also stops the server.
	 * isConnected is updated on every call.
	 */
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
	
	/**
	 * Opens an unpooled connection through DriverManager for any URL, treating a null user or
	 * password as empty. A non-empty password is taken as Base64 text and decoded first, the same
	 * form setPassword expects. Any exception, including a bad URL or a refused login, is logged
	 * and null is returned.
	 */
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
	
	/**
	 * Maps the type name case-insensitively to a code: mssql or sql server gives 3, mysql 1,
	 * embedded 0, postgresql 2, odbc 4, and anything else 0. It then builds the JDBC URL for the
	 * target, stops logging and hands the copy to MainServer.startDataCopy. The password is passed
	 * on exactly as received.
	 */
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
		
		// The default URL is an H2 file database under the working directory. It is kept for code
		// 0 and any unknown code, and the other codes replace it below.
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
		 
		// Logging is stopped before the copy is started, in that order; add carries the same code
		// as database in every branch.
		MainServer.stopLogging();		
		MainServer.startDataCopy(name, host, dbUrl, add, user, password, port);
	}
		


	
	/**
	 * Closes out alerts left open in the log. Every row returned by getAlertCheckStatus gets the
	 * current time written as its clear time through getAlertClear. A failure on one row is logged
	 * and the next row is still handled.
	 */
	public void checkLoggedAlarmStatus() {
		Connection dbConnection = null;	
		Statement getStatusStatement = null;
		Statement clearAlertStatement = null;
		ResultSet alarmStateResultSet = null;
		try {
			dbConnection = getConnection();
			if (dbConnection != null) {
				Tracer.traceLog("checkLoggedAlarmStatus", "Opened Database Connection.", Logger.INFO);
				getStatusStatement = dbConnection.createStatement();
				// A second statement is needed because running the update on getStatusStatement
				// would close the ResultSet being walked.
				clearAlertStatement = dbConnection.createStatement();
				
				alarmStateResultSet = getStatusStatement.executeQuery(database.getAlertCheckStatus());
				
				if(alarmStateResultSet != null) {
					boolean atLastRecord = false;
					int alertsCleared = 0;
					// One timestamp, taken before the loop, is used for every cleared alert.
					String clearTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format((new Date()));
					Tracer.traceLog("checkLoggedAlarmStatus", "Checking previously logged alarms.", Logger.INFO);
					
					if(alarmStateResultSet.next()) {
						do {
							try {
								// Columns are read by position: instance id, entry date, alert id.
								// Only the instance id goes into the update; the other two are
								// traced.
								int alertInstance = alarmStateResultSet.getInt(1);
								String entryDate = alarmStateResultSet.getString(2);
								int alertId = alarmStateResultSet.getInt(3);
								Tracer.traceLog("checkLoggedAlarmStatus", "alarm inst: " + alertInstance + " entry_date: " + entryDate + " alert_id: " + alertId, Logger.INFO);
								// alertsCleared is the update count for this instance only and is
								// traced for each row.
								alertsCleared = clearAlertStatement.executeUpdate(database.getAlertClear(clearTime, alertInstance));
								Tracer.traceLog("checkLoggedAlarmStatus", "there were " + alertsCleared + " rows updated for alert instance " + alertInstance + ".", Logger.INFO);
							} catch (Exception ex) {
								Logger.writeJava(ex.getStackTrace(), ex.getMessage());
							}
							
							if(!alarmStateResultSet.next())  {
								atLastRecord = true;
							}
						} while(!atLastRecord);
					}
					
					alarmStateResultSet.close();
					Tracer.traceLog("checkLoggedAlarmStatus", "Finished updating previously logged alarms.", Logger.INFO);
				}
			} else {
				Tracer.traceLog("checkLoggedAlarmStatus", "Unable to establish connection to database.", Logger.INFO);
			}
		} catch (NullPointerException npe) {
			Tracer.traceLog("checkLoggedAlarmStatus", "Null Pointer exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
		} catch (JdbcSQLException jdbcSqle) {
			Tracer.traceLog("checkLoggedAlarmStatus","SQL exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(jdbcSqle.getStackTrace(), jdbcSqle.getMessage());
		} catch (SQLException sqle) {
			Tracer.traceLog("checkLoggedAlarmStatus", "SQL exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
		} catch (Exception ex) {
			Tracer.traceLog("checkLoggedAlarmStatus", "exception within logging of an alert.", Logger.INFO);
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		} finally {
			if (getStatusStatement != null) {
				try {
					getStatusStatement.close();
				} catch (SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
			
			if (clearAlertStatement != null) {
				try {
					clearAlertStatement.close();
				} catch (SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
			
			if (dbConnection != null) {
				try {
					dbConnection.close();
					Tracer.traceLog("checkLoggedAlarmStatus", "Closed Database Connection.", Logger.INFO);
				} catch (SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
		}
	}
	
	/**
	 * Sends "VACUUM ANALYZE;" on a pooled connection as is. Nothing here checks dbType, so callers
	 * decide when the statement fits the configured server.
	 */
	public void dbCleanUpPostgresql() {
		Connection dbConnection = null;	
		Statement stmt = null;
		
		try {
			dbConnection = getConnection();
			if (dbConnection != null) {
				Tracer.traceLog("dbCleanUpPostgresql", "Opened Database Connection.", Logger.INFO);
				stmt = dbConnection.createStatement();
				
				Tracer.traceLog("dbCleanUpPostgresql", "Running vacuum command...", Logger.INFO);
				stmt.execute("VACUUM ANALYZE;");
				Tracer.traceLog("dbCleanUpPostgresql", "Finished running vacuum command.", Logger.INFO);
			}
		} catch (NullPointerException npe) {
			Tracer.traceLog("dbCleanUpPostgresql", "Null Pointer exception", Logger.INFO);
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
		} catch (JdbcSQLException jdbcSqle) {
			Tracer.traceLog("dbCleanUpPostgresql", "SQL exception", Logger.INFO);
			Logger.writeJava(jdbcSqle.getStackTrace(), jdbcSqle.getMessage());
		} catch (SQLException sqle) {
			Tracer.traceLog("dbCleanUpPostgresql", "SQL exception.", Logger.INFO);
			Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
		} catch (Exception ex) {
			Tracer.traceLog("dbCleanUpPostgresql", "Exception.", Logger.INFO);
			Logger.writeJava(ex.getStackTrace(), ex.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
			
			if (dbConnection != null) {
				try {
					dbConnection.close();
					Tracer.traceLog("dbCleanUpPostgresql", "Closed Database Connection.", Logger.INFO);
				} catch (SQLException sqle) {
					Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
				}
			}
		}
	}


	/**
	 * Writes alert records, alert clears and scheduled task alerts to the database.
	 */
	/**builds the database specific sql statements*/

	/**used for formatting dates to db format*/

	/**
	 * this logs an alert to the database if the database is not stopped.
	 * @param alert the alert to log
	 * @param threshValue the sensor value that triggered the alarm
	 * @param negation whether or not this is a negated alarm. 0, no, > 0 yes.
	 * @return -1 if we were unable to retrieve a value from database.
	 * or the generated key for the newly logged alert.
	 */
	public int logAlert(Alert alert, double threshValue, int negation)
	{
		// The result is the key of the inserted alert row, or -1 when logging is stopped, no
		// connection is available, the device cannot be resolved, or a step throws.
		Statement st = null;
		ResultSet rs = null;
		Connection con = null;
		String query;
		int generatedKey = -1;
		// devid -1 means not yet known. It changes only when the lookup by MAC or one of the
		// device inserts below yields a key.
		int devid = -1;
		//do nothing if the db is stopped
		if(!DBLogger.isStopped())
		{
			try
			{
				//make the insert into alert table statement to log the event alarm

				con = JDBCDriver.this.getConnection();
				if(con!=null)
				{
					Tracer.traceLog("logAlert", "Opened Database Connection.", Logger.INFO);
					st = con.createStatement();
					// JDBC escape syntax in the SQL text sent on this statement is processed by
					// the driver.
					st.setEscapeProcessing(true);


					//set the get time in proper for the database
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date logTime = new Date();
					String theTime = dateFormat.format(logTime);
					Tracer.traceLog("logAlert", "Attempting to log alert, "+alert.getName()+", at "+ theTime, Logger.INFO);

					//try to get the devid of a device for logging. Look in logged devices first,
					// if it isn't find the devid, get it (if possible) from the discovered devices.
					//if not discovered, drop down below and put in as a basic device.
					query = database.getFindDevSQL(alert.getMac());
					// A device not yet logged leaves devidstring null and devid -1, which sends
					// the code into the device insert path below.
					rs = st.executeQuery(query);
					String devidstring = null;
					if(rs.next())
					{
						devidstring = rs.getString(1);
					}
					Tracer.traceLog("logAlert", "device id returned: "+devidstring, Logger.INFO);
					if(devidstring!=null)
					{
						// Parsed from the string form of column 1. A non-numeric value would throw
						// NumberFormatException, which the generic catch below logs.
						devid = Integer.parseInt(devidstring);
					}
					if(rs!=null && !rs.isClosed())
					{
						rs.close();
					}
					//end devid retreival from logged alerts already in db

					//make all strings db safe
					String safeAlarmName = alert.getName();
					// The alarm name is cut to 50 characters and the sensor name to 32 before each
					// is escaped.
					if(safeAlarmName.length()>50)
					{
						safeAlarmName = safeAlarmName.substring(0, 50);
					}
					safeAlarmName = database.escapeString(safeAlarmName);
					String safeSensorName = alert.getSenName();
					if(safeSensorName.length()>32)
					{
						safeSensorName = safeSensorName.substring(0, 32);
					}
					safeSensorName = database.escapeString(safeSensorName);


					Tracer.traceLog("logAlert", "device mac: "+alert.getMac()+" device id: "+devid, Logger.INFO);
					//if we were unable to find the devid in the logged device database table, then
					//look up the device by mac and use all the information available to
					//put the correct device info into the logged devices table.
					if(devid == -1)
					{
						//look up the device in discovery, if it is found, then use some more info for the logged device.
						Device dev = MainDiscovery.getDevice(alert.getMac());
						// A discovered device is inserted with its discovery name (escaped, then
						// cut to 50), IP (cut to 50), MAC (cut to 19), type and status. The
						// generated key becomes devid.
						if(dev!=null)
						{
							Tracer.traceLog("logAlert", "Was unable to find logged devid for device with mac: "+alert.getMac()+" so logging discovered device", Logger.INFO);
							String name = dev.getName();
							String safeName = database.escapeString(name);
							if(safeName.length()>50)
								safeName = safeName.substring(0, 50);
							String ip = dev.getStringIp();
							if(ip!=null)
							{
								if(ip.length()>50)
									ip = ip.substring(0, 50);
							}
							String mac = dev.getMacAddress();
							if(mac!=null)
							{
								if(mac.length()>19)
									mac = mac.substring(0, 19);
							}

							int mediatype = dev.getType();
							int status = dev.getStatus();
							query = database.getDevInsert(safeName, ip, mac, mediatype, status);
							// RETURN_GENERATED_KEYS makes the new device's key available from
							// getGeneratedKeys, where it is read as a string and parsed.
							st.execute(query, Statement.RETURN_GENERATED_KEYS);
							rs = st.getGeneratedKeys();

							String strKey = null;
							if(rs.next())
							{
								strKey = rs.getString(1);
							}
							if(rs!=null && !rs.isClosed())
							{
								rs.close();
							}
							if(strKey!=null)
							{
								devid = Integer.parseInt(strKey);
							}
						}
						else
						{
							Tracer.traceLog("logAlert", "Was unable to find logged devid for device with mac: "+alert.getMac()+" so logging basic device data", Logger.INFO);
							// Device unknown to discovery: a minimal row is inserted, named after
							// the alarm, with an empty IP, the alert's MAC upper-cased and cut to
							// 19, and type and status 0.
							String safeName = safeAlarmName;
							String safeIP = "";
							String safeMac = alert.getMac().toUpperCase();
							if(safeMac!=null)
							{
								if(safeMac.length()>19)
									safeMac = safeMac.substring(0, 19);
							}
							int mediaType = 0;
							int status = 0;
							query = database.getDevInsert(safeName, safeIP, safeMac, mediaType, status);
							st.execute(query, Statement.RETURN_GENERATED_KEYS);
							rs = st.getGeneratedKeys();
							String strKey = null;
							if(rs.next())
							{
								strKey = rs.getString(1);
							}
							if(rs!=null && !rs.isClosed())
							{
								rs.close();
							}

							if(strKey!=null)
							{
								devid = Integer.parseInt(strKey);
							}
						}
					}

					//if after the device logging the devid is known, then log the alert.
					if(devid != -1)
					{
						//make the final insert with the device id (existing or from device insert) and then log the alarm in the archive.
						String aDescrip = "";
						String safeDescrip = database.escapeString(safeAlarmName);
						if(safeDescrip.length()>50)
							safeDescrip = safeDescrip.substring(0, 50);
						// A negated alarm stores 0.0 for both the triggering value and the
						// threshold and "=" as the operator. Otherwise threshValue, the threshold
						// value and the threshold's operator character are stored. The trailing 1
						// is passed in both cases.
						if(negation>0)
						{
							query = database.getAlertInsert(alert.getId(), safeDescrip, theTime, devid,
									safeSensorName, alert.getReadType(), alert.getSenId(),
									alert.getSenValue(), 0.0, 0.0, "=",
									negation, 1);
						}
						else
						{
							query = database.getAlertInsert(alert.getId(), safeDescrip, theTime, devid,
									safeSensorName, alert.getReadType(), alert.getSenId(),
									alert.getSenValue(), threshValue, alert.getThreshold().getThresholdValue(),
									alert.getThreshold().getOperatorChar(), negation, 1);
						}


						// The generated key of the alert row becomes the method's result; a key
						// below 0 is ignored and -1 stays.
						st.execute(query, Statement.RETURN_GENERATED_KEYS);
						Tracer.traceLog("logAlert", "After logging alert.", Logger.INFO);
						rs = st.getGeneratedKeys();
						try
						{
							if(rs.next())
							{
								int theKey = rs.getInt(1);
								Tracer.traceLog("logAlert", "generated key: "+theKey, Logger.INFO);
								if(theKey > -1)
								{
									generatedKey = theKey;
								}
							}
							if (!rs.isClosed())
							{
								rs.close();
							}
						}
						catch (NullPointerException npe)
						{
							Logger.writeJava(npe.getStackTrace(), npe.getMessage());
						}
						catch (SQLException sql)
						{
							Logger.writeJava(sql.getStackTrace(), sql.getMessage());
						}
					}
					else
					{
						Tracer.traceLog("logAlert", "Unable to log alarm because the device was not logged in the database.", Logger.INFO);
					}
				}
			}
			catch (NullPointerException npe)
			{
				Tracer.traceLog("logAlert", "Null Pointer exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			}
			catch(JdbcSQLException sqlj)
			{
				Tracer.traceLog("logAlert", "SQL exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(sqlj.getStackTrace(), sqlj.getMessage());
			}
			catch (SQLException sql)
			{
				Tracer.traceLog("logAlert", "SQL exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(sql.getStackTrace(), sql.getMessage());
			}
			catch(Exception ex)
			{
				Tracer.traceLog("logAlert", "Exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(ex.getStackTrace(), ex.getMessage());
			}
			finally
			{
				//close the statement... this closes the result set as well
				if (st != null)
				{
					try
					{
						st.close();
					}
					catch (SQLException sql)
					{
						Logger.writeJava(sql.getStackTrace(), sql.getMessage());
					}
				}

				//close the connection to the database
				if(con!=null)
				{
					try
					{
						con.close();
						Tracer.traceLog("logAlert", "Closed Database Connection.", Logger.INFO);
					}
					catch (SQLException se)
					{
						Logger.writeJava(se.getStackTrace(), se.getMessage());
					}
				}
			}
		}
		else
		{
			Tracer.traceLog("logAlert", "Logging has been stopped. Unable to log more data.", Logger.INFO);
		}
		return generatedKey;
	}

	/**
	 * this logs the clear of an alert to the database if the database is not stopped.
	 * @param id the id of the alert archive with the clear date to be logged
	 * @param devid the id of the device being cleared
	 * @param date the date of the clear
	 */
	public void logClearAlert(int id, int devid, Date date)
	{
		// Writes the clear time for alert archive row id of device devid through
		// getAlertClearUpdate, using the database date pattern. Does nothing when DBLogger reports
		// logging stopped. Only NullPointerException and SQL exceptions are caught.
		Statement st = null;
		Connection con = null;
		//do nothing if the db is stopped
		if(!DBLogger.isStopped())
		{
			try
			{
				con = JDBCDriver.this.getConnection();
				if(con!=null)
				{
					Tracer.traceLog("logClearAlert", "Opened Database Connection.", Logger.INFO);
					st = con.createStatement();

					//set the get time in proper for the database
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String theTime = dateFormat.format(date);
					Tracer.traceLog("logClearAlert", "Attempting to log clear alert for, "+devid+", at "+ theTime, Logger.INFO);


					int rowsupdated = st.executeUpdate(database.getAlertClearUpdate(theTime, 0, id, devid));
					Tracer.traceLog("logClearAlert", "there were "+rowsupdated+" rows updated.", Logger.INFO);
					Tracer.traceLog("logClearAlert", "After logging clear alert.", Logger.INFO);
				}
			}
			catch (NullPointerException npe)
			{
				Tracer.traceLog("logClearAlert", "Null Pointer exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			}
			catch(JdbcSQLException sqlj)
			{
				Tracer.traceLog("logClearAlert", "SQL exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(sqlj.getStackTrace(), sqlj.getMessage());
			}
			catch (SQLException sql)
			{
				Tracer.traceLog("logClearAlert", "SQL exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(sql.getStackTrace(), sql.getMessage());
			}
			finally
			{
				//close the statement
				if (st != null)
				{
					try
					{
						st.close();
					}
					catch (SQLException sql)
					{
						Logger.writeJava(sql.getStackTrace(), sql.getMessage());
					}
				}

				//close the connection to the database
				if(con!=null)
				{
					try
					{
						con.close();
						Tracer.traceLog("logClearAlert", "Closed Database Connection.", Logger.INFO);
					}
					catch (SQLException se)
					{
						Logger.writeJava(se.getStackTrace(), se.getMessage());
					}
				}
			}
		}
		else
		{
			Tracer.traceLog("logClearAlert", "Logging has been stopped. Unable to log more data.", Logger.INFO);
		}
	}

	/**
	 * this logs an alert to the database if the database is not stopped from the scheduled task
	 * @param scheduleId the actionschedule id to use in the logged alert name
	 * @return logging db id
	 */
	public int logScheduledTaskAlert(int scheduleId)
	{
		// Logs an alert with no device: alert id -1, device id 0, sensor name "NULL", operator
		// "NULL" and zero values. It is named after the action schedule, or "Scheduled Tasks
		// Alert" when scheduleId has no schedule. Returns the generated key, or -1 when logging is
		// stopped or a step fails.
		Statement st = null;
		Connection con = null;
		String query;
		int generatedKey = -1;
		int devid = 0;
		//do nothing if the db is stopped
		if(!DBLogger.isStopped())
		{
			try
			{
				//make the insert into alert table statement to log the scheduled task alarm

				con = JDBCDriver.this.getConnection();
				if(con!=null)
				{
					Tracer.traceLog("logAlert", "Opened Database Connection.", Logger.INFO);
					st = con.createStatement();
					st.setEscapeProcessing(true);


					//set the get time in proper for the database
					Date logTime = new Date();
					// Uses the shared databaseTimeFormatter rather than a local one.
					String theTime = databaseTimeFormatter.format(logTime);
					Tracer.traceLog("logAlert", "Attempting to log alert for scheduled tasks at "+ theTime, Logger.INFO);

					//try to get the action schedule
					ActionSchedule schedule = AlertingThread.getActionSchedule(scheduleId);
					String aDescrip = "";
					String safeAlarmName = "Scheduled Tasks Alert";
					if(schedule!=null)
					{
						safeAlarmName = database.escapeString(schedule.getName());
					}
					else
					{
						// The default name is escaped the same way as a schedule name.
						safeAlarmName = database.escapeString(safeAlarmName);
					}

					String safeSensorName = "NULL";

					//log the scheduled task alarm without a device
					query = database.getAlertInsert(-1, safeAlarmName, theTime, devid,
							safeSensorName, "0", 0,
							0, 0.0, 0.0, "NULL",
							0, 0);


					st.execute(query, Statement.RETURN_GENERATED_KEYS);
					Tracer.traceLog("logAlert", "After logging alert.", Logger.INFO);
					ResultSet rs = st.getGeneratedKeys();
					try
					{
						if(rs.next())
						{
							int theKey = rs.getInt(1);
							Tracer.traceLog("logAlert", "generated key: "+theKey, Logger.INFO);
							if(theKey > -1)
							{
								generatedKey = theKey;
							}
						}
						if (!rs.isClosed())
						{
							rs.close();
						}
					}
					catch (NullPointerException npe)
					{
						Logger.writeJava(npe.getStackTrace(), npe.getMessage());
					}
					catch (SQLException sql)
					{
						Logger.writeJava(sql.getStackTrace(), sql.getMessage());
					}
				}
			}
			catch (NullPointerException npe)
			{
				Tracer.traceLog("logAlert", "Null Pointer exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			}
			catch(JdbcSQLException sqlj)
			{
				Tracer.traceLog("logAlert", "SQL exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(sqlj.getStackTrace(), sqlj.getMessage());
			}
			catch (SQLException sql)
			{
				Tracer.traceLog("logAlert", "SQL exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(sql.getStackTrace(), sql.getMessage());
			}
			catch(Exception ex)
			{
				Tracer.traceLog("logAlert", "Exception within logging of an alert.", Logger.INFO);
				Logger.writeJava(ex.getStackTrace(), ex.getMessage());
			}
			finally
			{
				//close the statement... this closes the result set as well
				if (st != null)
				{
					try
					{
						st.close();
					}
					catch (SQLException sql)
					{
						Logger.writeJava(sql.getStackTrace(), sql.getMessage());
					}
				}

				//close the connection to the database
				if(con!=null)
				{
					try
					{
						con.close();
						Tracer.traceLog("logAlert", "Closed Database Connection.", Logger.INFO);
					}
					catch (SQLException se)
					{
						Logger.writeJava(se.getStackTrace(), se.getMessage());
					}
				}
			}
		}
		else
		{
			Tracer.traceLog("logAlert", "Logging has been stopped. Unable to log more data.", Logger.INFO);
		}
		return generatedKey;
	}

    
    /**
     * Runs the same clear update as logClearAlert, with _iSourceID as the row id and _iCamera in
     * the device position, but it does not check DBLogger.isStopped first.
     */
    public void logDisableAlert(int _iSourceID, int _iCamera, Date _sDate) {        
        Statement stmDisable = null;
        Connection myCon = null;
        try {
            myCon = getConnection();
            if (myCon != null) {
                Tracer.traceLog("logDisableAlert", "Opened Database Connection.", Logger.INFO);
                stmDisable = myCon.createStatement();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String sDate = sdf.format(_sDate);
                Tracer.traceLog("logDisableAlert", "Attempting to log clear alert for, " + _iCamera + ", at " + sDate, Logger.INFO);
                int iError = stmDisable.executeUpdate(database.getAlertClearUpdate(sDate, 0, _iSourceID, _iCamera));
                Tracer.traceLog("logDisableAlert", "there were " + iError + " rows updated.", Logger.INFO);
                Tracer.traceLog("logDisableAlert", "After logging clear alert.", Logger.INFO);
            }
        } catch (NullPointerException npe) {
            Tracer.traceLog("logDisableAlert", "Null Pointer exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch(JdbcSQLException sqlJe) {
            Tracer.traceLog("logDisableAlert", "SQL exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(sqlJe.getStackTrace(), sqlJe.getMessage());
        } catch (SQLException se1) {
            Tracer.traceLog("logDisableAlert", "SQL exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(se1.getStackTrace(), se1.getMessage());
        } finally {
            //finally block used to close resources
            if (stmDisable != null) {
                try {
                    stmDisable.close();
                } catch (SQLException sqlse){
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
            if (myCon != null) {
                try {
                    myCon.close();
                    Tracer.traceLog("logDisableAlert", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException sqlse) {
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
        }//end finally
    }
    
    /**
     * Inserts a notification-action row and returns its generated key. Returns -1 when logging is
     * stopped, no connection is available or the insert fails. A null name, information or
     * recording type throws a NullPointerException that is logged, which also gives -1.
     */
    public int logAlertNotification(int _iID, Date _alertDate, int _iAlertID, int _iCamera, String _sFormattedName, boolean _bIsArchive, String _sAction, String _sRecordingType, String _sInformation) {
        Statement stmLogNotification = null;
        Connection myCon = null;
        int iInstanceID = -1;
        
        // Returns before touching the database when logging is stopped.
        if (DBLogger.isStopped()) {
            Tracer.traceLog("logAlertNotification", "Logging has been stopped. Unable to log more data.", Logger.INFO);
            return iInstanceID;
        }
        
        try {
            myCon = getConnection();
            if (myCon != null) {
                Tracer.traceLog("logAlertNotification", "Opened Database Connection.", Logger.INFO);
                
                stmLogNotification = myCon.createStatement();
                stmLogNotification.setEscapeProcessing(true);
                Tracer.traceLog("logAlertNotification", "logging notification, date: " + _alertDate + ", alert generated id: " + _iAlertID, Logger.INFO);

                String sDate = databaseTimeFormatter.format(_alertDate);
                Tracer.traceLog("logAlertNotification", "name: " + _sFormattedName + " details: " + _sInformation, Logger.INFO);
                
                // Each text is cut before it is escaped: the name to 50, the information to 400
                // and the recording type to 32. The action is escaped only when present.
                if (_sFormattedName.length() > 50) {
                    _sFormattedName = _sFormattedName.substring(0, 50);
                }
                _sFormattedName = database.escapeString(_sFormattedName);
                
                if (_sInformation.length() > 400) {
                    _sInformation = _sInformation.substring(0, 400);
                }
                
                // "\r\n" is replaced before single "\n" and "\r", so a Windows line break becomes
                // one space rather than two: "a\r\nb" gives "a b".
                _sInformation = _sInformation.replaceAll("\\r\\n", " ").replaceAll("\\n"," ").replaceAll("\\r", " ");
                
                if (_sRecordingType.length() > 32) {
                    _sRecordingType = _sRecordingType.substring(0, 32);
                }
                
                _sRecordingType = database.escapeString(_sRecordingType);
                
                if (_sAction != null) {
                    _sAction = database.escapeString(_sAction);
                }
                
                // Archive notifications are stored as type 2, all others as type 3.
                int iNotificationType = 3;
                if (_bIsArchive == true) {
                    iNotificationType = 2;
                }
                
                String sAlertName = "";
                
                _sInformation = database.escapeString(_sInformation);
                
                Tracer.traceLog("logAlertNotification", "using details: " + _sInformation, Logger.INFO);
                // The insert text is built twice, once for the trace and once to execute, from the
                // same arguments.
                Tracer.traceLog("logAlertNotification", "using query: " + database.getNotificationActionInsert(_iID, sDate, _iCamera, _iAlertID, iNotificationType, _sFormattedName, _sAction, _sRecordingType, _sInformation), Logger.INFO);
                
                stmLogNotification.execute(database.getNotificationActionInsert(_iID, sDate, _iCamera, _iAlertID, iNotificationType, _sFormattedName, _sAction, _sRecordingType, _sInformation), Statement.RETURN_GENERATED_KEYS);
                // The first generated key, the new row's id, is returned; it stays -1 when the
                // driver reports none.
                ResultSet rs = stmLogNotification.getGeneratedKeys();
                if (rs.next()) {
                    iInstanceID = rs.getInt(1);
                }
                if (!rs.isClosed()) {
                    rs.close();
                }
                Tracer.traceLog("logAlertNotification", "After logging alert notification", Logger.INFO);
            } //end check if my connection is not null.
        } catch (NullPointerException npe) {
            Tracer.traceLog("logAlertNotification", "Null Pointer exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch(JdbcSQLException sqlJe) {
            Tracer.traceLog("logAlertNotification", "SQL exception within logging of an alert.", Logger.INFO);            
            Logger.writeJava(sqlJe.getStackTrace(), sqlJe.getMessage());
        } catch (SQLException se1) {
            Tracer.traceLog("logAlertNotification", "SQL exception within logging of an alert.", Logger.INFO); 
            Logger.writeJava(se1.getStackTrace(), se1.getMessage());
        } finally {
            //finally block used to close resources
            if (stmLogNotification != null) {
                try {
                    stmLogNotification.close();
                } catch (SQLException sqlse){
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
            if (myCon != null) {
                try {
                    myCon.close();
                    Tracer.traceLog("logAlertNotification", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException sqlse) {
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
        }//end finally    
        return iInstanceID;
    }

    /**
     * Stores _actionDate, in the database date pattern, as the action time of notification row
     * _iAlertID.
     */
    public void updateNotificationTime(int _iAlertID, Date _actionDate) {
        Statement stmUpdateActionTime = null;
        Connection myCon = null;
        
        try {
            myCon = getConnection();
            if (myCon != null) {
                Tracer.traceLog("updateNotificationTime", "Opened Database Connection.", Logger.INFO);
                stmUpdateActionTime = myCon.createStatement();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String sDate = sdf.format(_actionDate);
                stmUpdateActionTime.executeUpdate(database.getNotificationActionTimeUpdate(_iAlertID, sDate));
            }
        } catch (NullPointerException npe) {
            Tracer.traceLog("updateNotificationTime", "Null Pointer exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch(JdbcSQLException sqlJe) {
            Tracer.traceLog("updateNotificationTime", "SQL exception within logging of an alert.", Logger.INFO);            
            Logger.writeJava(sqlJe.getStackTrace(), sqlJe.getMessage());
        } catch (SQLException se1) {
            Tracer.traceLog("updateNotificationTime", "SQL exception within logging of an alert.", Logger.INFO); 
            Logger.writeJava(se1.getStackTrace(), se1.getMessage());
        } finally {
            //finally block used to close resources
            if (stmUpdateActionTime != null) {
                try {
                    stmUpdateActionTime.close();
                } catch (SQLException sqlse){
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
            if (myCon != null) {
                try {
                    myCon.close();
                    Tracer.traceLog("updateNotificationTime", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException sqlse) {
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
        }//end finally     
    }
    
    /**
     * Records the outcome of a notification action on row _iInstanceID. The status is 0 when
     * _error is 200 and 1 otherwise, and for most actions the returned text is merged into the
     * stored information. _returnText must not be null.
     */
    public void updateNotification(String _sAction, int _iInstanceID, int _error, String _returnText) {
        Statement stmUpdateInformation = null;
        Connection myCon = null;
        try {
            myCon = getConnection();
            if (myCon != null) {
                Tracer.traceLog("updateNotification", "Opened Database Connection.", Logger.INFO);
                stmUpdateInformation = myCon.createStatement();
                // The return text is cut to 270 characters and its line breaks turned into spaces,
                // "\r\n" first so that one break gives one space.
                if (_returnText.length() > 270) {
                    _returnText = _returnText.substring(0, 270);
                }
                _returnText = _returnText.replaceAll("\\r\\n", " ").replaceAll("\\n", " ").replaceAll("\\r", " ");
                
                int iSuccess = 1; //start as failed
                
                Tracer.traceLog("updateNotification", "code returned:" + _error + " message: " + _returnText, Logger.INFO);
                // Only the code 200 counts as success.
                if (_error == 200) {
                    iSuccess = 0; //success
                }
                
                String sReturnString = _returnText;
                // The null check covers only NotifyContact, AxisImagePull and DialOut. For a null
                // action the GSM comparison still runs and throws, and the NullPointerException
                // catch logs it, so nothing is updated.
                boolean bHasInformation = (_sAction != null && (_sAction.compareToIgnoreCase("NotifyContact") == 0 || _sAction.compareToIgnoreCase("AxisImagePull") == 0 || _sAction.compareToIgnoreCase("DialOut") == 0) || _sAction.compareToIgnoreCase("GSM") == 0  || _sAction.compareToIgnoreCase("VoiceDialOut") == 0);
                String sUpdateString = "";
                if (bHasInformation == true) {
                    EmailSettings aSettings = EmailQueue.getEmailSettings();
                    if (iSuccess == 0) {
                        // Successful GSM, VoiceDialOut and NotifyContact actions only get their
                        // status set; the stored information text stays as it is.
                        if (_sAction.compareToIgnoreCase("GSM") == 0 || 
                                _sAction.compareToIgnoreCase("VoiceDialOut") == 0 || 
                                _sAction.compareToIgnoreCase("NotifyContact") == 0) {
                            sUpdateString = database.getNotificationActionUpdate(iSuccess, _iInstanceID, 2);
                        } else {
                            // When SMTP is not configured, any action other than DialOut, GSM or
                            // VoiceDialOut records a fixed not-sent message in place of the
                            // returned text.
                            if (aSettings.getConfigured() == false && (_sAction.compareToIgnoreCase("DialOut") != 0 && _sAction.compareToIgnoreCase("GSM") != 0 && _sAction.compareToIgnoreCase("VoiceDialOut") != 0)) {
                                sReturnString = "SMTP Email settings have not been configured. Alert notification was not sent.";
                            }
                            ResultSet rs = stmUpdateInformation.executeQuery(database.getNotificationActionInformation(_iInstanceID));
                            rs.next();
                            String sInformation = rs.getString(2);
                            String sUpdatedString = sReturnString;
                            if (sInformation != null && sInformation.compareToIgnoreCase("") != 0) {
                                // Keeps the stored text up to "Text:" and appends the new outcome,
                                // so stored "To: desk Text: pending" with return "Sent" becomes
                                // "To: desk Text: Sent". The stored text must contain "Text:";
                                // otherwise substring throws an exception that none of the catches
                                // here handle.
                                sUpdatedString = sInformation.substring(0, sInformation.indexOf("Text:"));
                                sUpdatedString += "Text: " + sReturnString;
                            }
                            rs.close();  
                            sUpdateString = database.getNotificationActionUpdate(sUpdatedString, iSuccess, _iInstanceID, 2);
                        }
                    } else {
                        if (aSettings.getConfigured() == false && (_sAction.compareToIgnoreCase("DialOut") != 0 && _sAction.compareToIgnoreCase("GSM") != 0 && _sAction.compareToIgnoreCase("VoiceDialOut") != 0)) {
                            sReturnString = "SMTP Email settings have not been configured. Alert notification was not sent.";
                        }
                        ResultSet rs = stmUpdateInformation.executeQuery(database.getNotificationActionInformation(_iInstanceID));
                        rs.next();
                        String sInformation = rs.getString(2);
                        String sUpdatedString = sReturnString;
                        if (sInformation != null && sInformation.compareToIgnoreCase("") != 0) {
                            sUpdatedString = sInformation.substring(0, sInformation.indexOf("Text:"));
                            sUpdatedString += "Text: " + sReturnString;
                        }
                        rs.close();  
                        sUpdateString = database.getNotificationActionUpdate(sUpdatedString, iSuccess, _iInstanceID, 2);
                    }
                } else {
                    // Actions outside the list keep the whole stored text and get " Text: " plus
                    // the return appended. A null stored text throws, and the exception is logged.
                    ResultSet rs = stmUpdateInformation.executeQuery(database.getNotificationActionInformation(_iInstanceID));
                    rs.next();
                    String sUpdatedString = rs.getString(2).concat(" Text: " + sReturnString);
                    rs.close();
                    sUpdateString = database.getNotificationActionUpdate(sUpdatedString, iSuccess, _iInstanceID, 2);
                }
                
                // Runs whichever update text was chosen above, on the same statement whose
                // ResultSet was already closed.
                stmUpdateInformation.executeUpdate(sUpdateString);
                Tracer.traceLog("updateNotification", "Finished updating alert notification", Logger.INFO);
            } else {
                Tracer.traceLog("updateNotification", "Unable to update log notification as it had an invalid instance id.", Logger.INFO);
            }
        } catch (NullPointerException npe) {
            Tracer.traceLog("updateNotification", "Null Pointer exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch(JdbcSQLException sqlJe) {
            Tracer.traceLog("updateNotification", "SQL exception within logging of an alert.", Logger.INFO);            
            Logger.writeJava(sqlJe.getStackTrace(), sqlJe.getMessage());
        } catch (SQLException se1) {
            Tracer.traceLog("updateNotification", "SQL exception within logging of an alert.", Logger.INFO); 
            Logger.writeJava(se1.getStackTrace(), se1.getMessage());
        } finally {
            //finally block used to close resources
            if (stmUpdateInformation != null) {
                try {
                    stmUpdateInformation.close();
                } catch (SQLException sqlse){
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
            if (myCon != null) {
                try {
                    myCon.close();
                    Tracer.traceLog("updateNotification", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException sqlse) {
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
        }//end finally
    }


	/**
	 * Sets only the status of notification row actionInstance to newStatus and leaves its
	 * information text alone.
	 */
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
		// Borrows directly from poolMgr rather than through getConnection, so isConnected and the
		// lock check are left alone. Returns "Connection Successful", "Connection Failed" when no
		// connection came back, or "Connection Failed - " plus the exception message. finally
		// closes the statement and connection after the return value is fixed.
		Statement stmt = null;
		Connection conn = null;
		String message = "";
		try {
			String connectionStatus = "";

			//1. Connect to the database
			conn = poolMgr.getConnection(getUsername(), getDecPassword());

			if (conn != null) {
				Tracer.traceLog("testDatabaseConnection", "Opened Database Connection.", Logger.INFO);
				// Creating a statement is the whole test; no SQL is sent.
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

	/**
	 * Checks a database given by type, name, host, port, user and Base64 password, and returns a
	 * code. The code is 301 when no connection could be made, 302 when the device-id query returns
	 * a row, and 200 when it returns none or fails. A NullPointerException inside the connection
	 * step gives 303, and an SQL failure while creating the statement gives 304.
	 */
	public int checkDatabaseTables(String databaseType, String databaseName, String hostname, int port, String username, String password)
	{
		// Stays 301 when getDifferentDBConnection returns null, since that method catches its own
		// exceptions.
		int result = 301;
		Statement stmt = null;
		Connection conn = null;
		int type = 0;
		Tracer.traceLog("checkDatabaseTables", "parameters:\n" +
				"type: "+databaseType+" name: "+databaseName+" host: "+hostname+" port: "+port+" user: "+username+" password: ****", Logger.INFO);
		// Same type mapping as exportLoggedData. "odbc" gives 4, which the switch below treats
		// like any unknown type, using H2Database.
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
		// remoteDB only supplies the driver and the URL; the test query comes from the configured
		// JDBCDriver.database dialect.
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
				// The query text comes from the running dialect rather than remoteDB, so its
				// syntax follows the configured database.
				String query = JDBCDriver.database.getAllDeviceIDs();
				try
				{
					//2. Execute a query to get the device list			
					ResultSet rs = stmt.executeQuery(query);
					// An empty DEVICES result gives 200, the same code as a failing query.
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
    // Stores one ping result for device. It updates or inserts the device row, updates or inserts
    // its sensor at index 1, adds a reading-time row, and adds one reading whose value is the
    // device status. All steps share one statement and one connection. Most failures are logged,
    // and the next step runs with whatever ids were obtained, 0 when none.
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
          // The name is escaped and then cut to 50. When the name is missing, the IP is used
          // instead, unescaped.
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
          // iResult is the number of device rows updated by MAC. It stays -1 when the update
          // throws, which sends the code to the insert branch.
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
        
        // An updated device is looked up by its MAC, cut to 19 and upper-cased. A null MAC throws
        // here, and the outer catch ends the method.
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
          
          // New device: the generated key becomes deviceID for the sensor and reading-time rows.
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
        // Status 1 marks the sensor with S_FLAG = 1 and type 112. Any other status updates it as
        // type 0 with no flag fragment. The sensor at index 1 is the one updated next.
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
          // readerID stays 0 if the reading-time insert fails, and the reading is then written
          // with 0.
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
            // The existing sensor at index 1 is looked up, and the reading is inserted with the
            // device status as value, type 112, the reading-time id and enabled 1.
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
            // New sensor: inserted with sensorType, index 1 and the flag arguments 0, 0, 0, 1, 0,
            // using the escaped device name without the 50-character cut. Its generated key
            // receives the reading.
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
    // Updates the device row matched by MAC (cut to 19) with name, IP, type and status. When no
    // row changes or the update throws, the device is inserted instead. The name is escaped and
    // then cut to 50, and the IP is cut to 50.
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
          
          // The insert does not ask for generated keys, because no id is needed afterwards.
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
    // Writes only the device status, matched by MAC cut to 19. The number of rows updated is
    // traced, and 0 rows leaves the table unchanged.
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
  

	
	
	/**
	 * Logs one set of readings for a device. It updates or inserts the device row, inserts one
	 * reading-time row, and lets each insert* helper update or insert its sensors and return value
	 * tuples. It then runs getPartialReadingInsert followed by all the tuples as one statement.
	 * Every tuple carries the reading-time id, so one poll shares one time row.
	 */
	public void logSensorData(DeviceData data, Device device) {
		Statement statement = null;
		Connection connection = null;
		String stamp = null;
		int deviceId = 0;

		try {
			connection = getConnection();
			
			//we got a connection, go.			
			if(connection != null)
			{
				Tracer.traceLog("logSensorData", "Opened Database Connection.", Logger.INFO);  
				
				statement = connection.createStatement();

				//prep the timestamp for the readings
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new java.util.Date();
				// One timestamp per call; it becomes the reading-time row shared by all tuples of
				// this poll.
				stamp = format.format(date);
				
				Tracer.traceLog("logSensorData", "Attempting to log data from " + device.getName() + " at " + 
						device.getStringIp() + " stamp: " + stamp, Logger.INFO);  
					
				// devExists is the count of device rows updated by MAC. It is -1 when the update
				// threw, which leads to the insert branch.
				int devExists = -1;
				
				try
				{
					String name = device.getName();
					name = database.escapeString(name);
					// The name is escaped and then cut to 50, the IP cut to 50 and the MAC cut to
					// 19, as in logDevice.
					if(name.length() > 50)
					{
						name = name.substring(0, 50);
					}
			
					String ip = device.getStringIp();
					if(ip != null && ip.length() > 50)
					{
						ip = ip.substring(0, 50);
					}
												
					String mac = device.getMacAddress();
					if(mac != null && mac.length() > 19)
					{
						mac = mac.substring(0, 19);
					}					
					
					devExists = statement.executeUpdate(database.getUpdateDevs(name, 
							ip, 
							device.getType(), 
							device.getStatus(), 
							mac));
				} 
				catch (SQLException e)
				{
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}					
				catch(Exception e)
				{
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}

				//if there was a device in the DB, get it's id
				if(devExists > 0)
				{
					// The lookup uses the MAC as the device reports it, without the 19-character
					// cut used for the update.
					statement.execute(database.getFindDevSQL(device.getMacAddress()));
					 
					ResultSet rs = null;
					
					try
					{
						rs = statement.getResultSet();

						if(rs.next())
						{
							deviceId = rs.getInt(1);
						}
					}
			        catch (JdbcSQLException e)
			        {
			        	Tracer.traceLog("logSensorData", "Device ID was not found", Logger.INFO);
			        }
			  		catch (SQLException e) 
					{
			            //it's fine, device wasn't found	  				            
			  			Tracer.traceLog("logSensorData", "Device ID was not found", Logger.INFO);
					}
					
					if (rs != null && !rs.isClosed())
					{
						rs.close();
					}
				}
				//need to add the new device.
				else
				{
					Tracer.traceLog("logSensorData", "No device was found, we are now inserting " + device.getName() + 
							" at IP, " + device.getIp() + ", into the database.", Logger.INFO);

					String name = device.getName();
					name = database.escapeString(name);
					if(name.length() > 50)
					{
						name = name.substring(0, 50);
					}
			
					String ip = device.getStringIp();
					if(ip != null && ip.length() > 50)
					{
						ip = ip.substring(0, 50);
					}
												
					String mac = device.getMacAddress();
					if(mac != null && mac.length() > 19)
					{
						mac = mac.substring(0, 19);
					}		
					
					//insert the new device and get it's ID
					statement.execute(database.getDevInsert(name, 
							ip, 
							mac, 
							device.getType(), 
							device.getStatus()), Statement.RETURN_GENERATED_KEYS);
					
					ResultSet rs = null;
					
					try
					{
						rs = statement.getGeneratedKeys();
						if(rs.next())
						{
							deviceId = rs.getInt(1);
						}
					}
					catch(Exception e)
					{
						Tracer.traceLog("logSensorData", "Exception while inserting device",
								Logger.INFO);					
					}
					
					if (rs != null && !rs.isClosed())
					{
						rs.close();
					}					
				}//end else

				// insId is the reading-time key passed to every helper. It stays 0 if the insert
				// fails, and the readings are then written with 0.
				int insId = 0;
				
				try
				{
					statement.execute(database.getReadtimeInsert(stamp, deviceId), Statement.RETURN_GENERATED_KEYS);

					ResultSet rs = null;
					try
					{
						rs = statement.getGeneratedKeys();
						if(rs.next())
						{
							insId = rs.getInt(1);
						}
					}
					catch(Exception e)
					{
						Tracer.traceLog("logSensorData", "Exception while getting reading time insert",
								Logger.INFO);					
					}
					
					if (rs != null && !rs.isClosed())
					{
						rs.close();
					}					
				}
				catch(JdbcSQLException e)
				{
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
				catch(SQLException e) 
				{
					//ignored
				}				
				
				// reading starts as the dialect's partial INSERT and grows by the tuples. toExec
				// records whether any tuple was added, so that a comma goes in front of the next
				// non-empty group.
				String reading = database.getPartialReadingInsert();
				boolean toExec = false;
				
				// Internals come first and need no leading comma. Their helper returns "" rather
				// than null when it built nothing.
				if(data.hasInternals())
				{
					String tmp = insertInternalSensors(deviceId, statement, data.getInternals(), insId);
					
					if(tmp != null && tmp.compareTo("") != 0)
					{
						reading = addQuery(reading, tmp);  
						toExec = true;
					}
				}
				
				if(data.hasDigitals())
				{
					boolean flagCheck = true;
					// true reaches insertDigitalReadings as isOwsen, so humidity readings are
					// stored disabled and a heat index reading is added.
					String tmp = insertDigitalSensors(deviceId, statement, data.getDigitals(), flagCheck, insId);
					
					if(tmp != null && tmp.compareTo("") != 0)
					{
						if(toExec == true)
						{
							reading = reading.concat(",");
						}
						
						toExec = true;
					}
					
					// addQuery is called even for an empty or null group; null leaves reading
					// unchanged and "" adds nothing.
					reading = addQuery(reading, tmp);  
				}
								
				if(data.hasSwitches())
				{
					String tmp = insertSwitchSensors(deviceId, statement, data.getSwitches(), insId);
					
					if(tmp != null && tmp.compareTo("") != 0)
					{
						// For example, internals "(T, 7, 1, 99, 1)" followed by switches "(1, 8,
						// 41, 99, 1)" give the partial insert + "(T, 7, 1, 99, 1),(1, 8, 41, 99,
						// 1)". The comma is added because toExec was already true.
						if(toExec == true)
						{
							reading = reading.concat(",");
						}
						
						toExec = true;
					}
				
					reading = addQuery(reading, tmp);  
				}
				
				if(data.hasRelays())
				{
					String tmp = insertRelaySensors(deviceId, statement, data.getRelays(), insId);
					
					if(tmp != null && tmp.compareTo("") != 0)
					{
						if(toExec == true)
						{
							reading = reading.concat(",");
						}
						
						toExec = true;
					}
				
					reading = addQuery(reading, tmp);  
				}
				
				// Signal towers give two groups from the same data: one for the pings and one for
				// the lights.
				if(data.hasTower())
				{
					String tmp = insertDevicePings(deviceId, statement, data.getTowers(), insId);
					
					if(tmp != null && tmp.compareTo("") != 0)
					{
						if(toExec == true)
						{
							reading = reading.concat(",");
						}
						
						toExec = true;
					}
				
					reading = addQuery(reading, tmp);
					
					// The light tuples follow the ping tuples, with a comma in front when any
					// earlier group already added a tuple.
					tmp = insertSignalTower(deviceId, statement, data.getTowers(), insId);
					
					if(tmp != null && tmp.compareTo("") != 0)
					{
						if(toExec == true)
						{
							reading = reading.concat(",");
						}
						
						toExec = true;
					}
				
					reading = addQuery(reading, tmp);  
				}
				
				if(data.hasWireless())
				{
					String tmp = insertWirelessSensors(deviceId, statement, data.getWireless(), insId);
					
					if(tmp != null && tmp.compareTo("") != 0)
					{
						if(toExec == true)
						{
							reading = reading.concat(",");
						}
						
						toExec = true;
					}
				
					reading = addQuery(reading, tmp);  
				}				
				
				//now execute the query.
				statement.execute(reading);
				
				// After the single insert runs, the statement and connection are closed here and
				// set to null, so finally does not close them again. When no group contributed,
				// the bare partial insert is still sent.
				if(statement != null)
				{
					statement.close();
					statement = null;
				}
			
				connection.close();
				
				connection = null;
				Tracer.traceLog("logSensorData", "Closed Database Connection (here).", Logger.INFO);  				
			}
			else {
				Tracer.traceLog("logSensorData", "Unable to get database connection",
						Logger.INFO);
			}			
		}
		catch(java.lang.NullPointerException e)
		{	
			// The device name and IP are traced to show which device caused the failure.
			Tracer.traceLog("logSensorData", "Null Pointer exception caused by " + device.getName() +
					" IP: " + device.getIp(), Logger.INFO); 
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(JdbcSQLException e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(SQLException e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(Exception e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		finally
		{
			if(statement != null)
			{
				try {
					statement.close();
				} catch (SQLException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			
			if(connection != null)
			{
				try {
					connection.close();
					Tracer.traceLog("logSensorData", "Closed Database Connection.", Logger.INFO);  
				} catch (SQLException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}		
	}//end logSensorData

	/**
	 * Null-tolerant concatenation. A null query returns addition, a null addition returns query,
	 * and both null return null; addQuery(null, "(1, 2, 41, 9, 1)") gives "(1, 2, 41, 9, 1)".
	 */
	public String addQuery(String query, String addition)
	{
		if(query == null) 
		{
			return addition;
		}
		else if(addition == null)
		{
			return query;
		}
		else
		{
			return query.concat(addition);
		}
	}//end addQuery	
	
    /**
     * For each digital sensor, keyed by its index, updates the sensor row matched by index and
     * deviceId or inserts it, then builds its reading tuples with insertDigitalReadings and joins
     * them with commas. Returns null when no sensor produced a tuple. The map's monitor is held
     * for the whole loop, so other code that synchronizes on the same map cannot change it
     * meanwhile.
     */
    private String insertDigitalSensors(int deviceId, Statement statement, DigitalSen digiSensor, boolean firstLoad, int insId)
    {
    	String ret = null;
    	
    	SortedMap<Integer,DigitalSensor> s = digiSensor.getSensors();
    	boolean toExec = false;
    	
    	synchronized(s)
    	{
	    	for(Integer key : s.keySet())
	    	{
	    		DigitalSensor sensor = s.get(key);
	        	//need to add or update the sensors for the device    		
	    		try{
					String flagString;
					int tFlag;
					int hFlag;
					int pFlag;
					int gFlag;
					// Flags and the SET fragment follow the sensor type: 16 sets T_FLAG, 38 sets
					// T_FLAG and H_FLAG, and 32 sets P_FLAG. Other types get no flag. gFlag is
					// never set here and is inserted as 0.
					tFlag = hFlag = pFlag = gFlag = 0;
					
					flagString = new String();
					
					int sType = sensor.getType(); 
		
					switch(sType)
					{
					    //temp
						case 16:
						{
							tFlag = 1;
							flagString = ", T_FLAG = 1";
							break;
						} 
					    //humidity
						case 38:
							
						{
							tFlag = 1;
							hFlag = 1;
							flagString = ", T_FLAG = 1, H_FLAG = 1";
							break;
						}
					    //pressure
						case 32:							
						{
							pFlag = 1;
							flagString = ", P_FLAG = 1";
							break;
						}
						default: break;
					}//end type switch								    	
					
					int devExists = -1;
					
			    	try {
			    		String label = sensor.getLabel();
			    		label = database.escapeString(label);
			    		
			        	// devExists is the number of sensor rows updated. It is -1 if the update
			        	// threw, which routes the sensor to the insert branch.
			        	devExists = statement.executeUpdate(database.getSensorUpdate(label, 
			                    sType, flagString, Integer.valueOf(key).intValue(), deviceId));
			        }
			        catch (JdbcSQLException e)
			        {
						Tracer.traceLog("insertDigitalSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
			        }
			  		catch (SQLException e) 
					{
						Tracer.traceLog("insertDigitalSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
			        }
					catch(Exception e)
					{
						Tracer.traceLog("insertDigitalSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					}
							        
			        //if there was a record, need to get the sensor_id from the DB
			        if(devExists > 0)
			        {
						// The reading helpers only build strings and never run SQL on statement,
						// so the ResultSet opened here stays valid while they run.
						statement.execute(database.getSensorSelect(Integer.valueOf(key).intValue(), deviceId));
		
						ResultSet rs = null;
						
			    		try
			    		{
				    		rs = statement.getResultSet();
				    		
				    		if(rs.next())
				    		{
				    	    	int sId = rs.getInt(1);
								String tmp = insertDigitalReadings(sId, deviceId, statement, sensor, firstLoad, insId);

								// toExec turns true only after a non-empty tuple was added, so ret
								// is never null when a comma is appended to it.
								if(toExec == true && tmp.compareTo("") != 0)
								{
									ret = ret.concat(",");
								}				    	    			    						
				    			    			
				    			ret = addQuery(ret, tmp);
				    			
				    			if(tmp.compareTo("") != 0)
				    			{
				    				toExec = true;
				    			}
				    		}
			    		}
			            catch (JdbcSQLException e)
			            {
			            	Logger.writeJava(e.getStackTrace(), e.getMessage());
			            }
			      		catch (SQLException e) 
			    		{
			            	Logger.writeJava(e.getStackTrace(), e.getMessage());
			            }		    						
			    		catch(Exception e)
						{
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}	
				    		
		        		// Closed before the next sensor's update reuses the same statement.
		        		if (rs != null && !rs.isClosed())
		    			{
		    				rs.close();
		    			}			    		
			    	}		        
		        //need to add the new sensor.
		        else
		        {
		        	String labelI = sensor.getLabel();
		    		labelI = database.escapeString(labelI);
		    		
		    		String sensorInsert = database.getSensorInsert(labelI, sType, 
		                    Integer.valueOf(key), deviceId, tFlag, hFlag, 
		                    pFlag, gFlag, 0);
		
			    	try
			    	{
				    	// New sensor: its generated key receives the readings, which are built the
				    	// same way as for an updated sensor.
				    	statement.execute(sensorInsert, Statement.RETURN_GENERATED_KEYS);
				    	
				    	ResultSet rs = null;
				    	try
				    	{
					    	rs = statement.getGeneratedKeys();
					    	
					    	if(rs.next())
					    	{
					    		int sId = rs.getInt(1);
								
								String tmp = insertDigitalReadings(sId, deviceId, statement, sensor, firstLoad, insId);
								
								if(toExec == true && tmp.compareTo("") != 0)
								{
									ret = ret.concat(",");
								}
								
								ret = addQuery(ret, tmp);
								
								if(tmp.compareTo("") != 0)
								{
									toExec = true;
								}
					    	}
				    	}
			            catch (JdbcSQLException e)
			            {
			            	Logger.writeJava(e.getStackTrace(), e.getMessage());
			            }
			      		catch (SQLException e) 
			    		{
			            	Logger.writeJava(e.getStackTrace(), e.getMessage());
			            }	
			      		catch(Exception e)
		    			{
			      			Logger.writeJava(e.getStackTrace(), e.getMessage());
		    			}
			    		
		        		if (rs != null && !rs.isClosed())
		    			{
		    				rs.close();
		    			}			    		
			    	}
					catch (NullPointerException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
			        catch (JdbcSQLException e)
			        {
			        	Logger.writeJava(e.getStackTrace(), e.getMessage());
			        }
			  		catch (SQLException e) 
					{
			  			Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
		  			catch(Exception e)
		  			{
		  				Logger.writeJava(e.getStackTrace(), e.getMessage());	
		  			}
		        }//end else    					
	    		}
		    	catch(NullPointerException e)
		    	{
		    		Logger.writeJava(e.getStackTrace(), e.getMessage());	
		    	}			    	
				  			catch (JdbcSQLException e)
				  			{
				  				Logger.writeJava(e.getStackTrace(), e.getMessage());	
				  			}
							catch (SQLException e) 
							{
							    Logger.writeJava(e.getStackTrace(), e.getMessage());	
							}
							catch(Exception e)
							{
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
						}//end for  			    	
			}//end synchronized 
    	
    	return ret;
    }//end insertDigitalSensors
    
    /**
     * Updates or inserts each switch sensor by index and deviceId, and collects the tuples from
     * insertSwitchReadings, joined with commas. Returns null when none were built. Enabled
     * switches are written with type 41 and S_FLAG = 1, disabled ones with type 0 and no flag.
     */
    private String insertSwitchSensors(int deviceId, Statement statement, SwitchSen switches, int insId)
    {
		String ret = null;
		
    	try
    	{
			SortedMap<Integer, SwitchSensor> s = switches.getSensors();
			
			synchronized(s)
			{
				boolean toExec = false;
		    	//need to add or update the sensors for the device    		
		    	
		    	for(Iterator<Integer> it = s.keySet().iterator(); it.hasNext();)
		    	{
					Integer key = (Integer)it.next();  
					
		    		SwitchSensor sw = (SwitchSensor)s.get(key);	//get the switch
		    		
		    		String flagString;
					int gFlag;
					int sensorType = 0;
													
					flagString = new String();    		
				
		    		if(sw.getEnabled() == 1)
		    		{
		    			flagString = ", S_FLAG = 1";
		    			sensorType = 41;
		    		}

		    		int devExists = -1;
	
					// The enabled value goes into the insert's flag position that
					// insertInternalSensors fills with sFlag.
					gFlag = sw.getEnabled();
					try
					{
						String label = sw.getLabel();
						label = database.escapeString(label);
						
			        	devExists = statement.executeUpdate(database.getSensorUpdate(label, 
		        			sensorType, flagString, Integer.valueOf(key).intValue(), deviceId));
					} catch (JdbcSQLException e)
			        {
						Tracer.traceLog("insertSwitchSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
			        }
			  		catch (SQLException e) 
					{
						Tracer.traceLog("insertSwitchSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
			        }
					catch(Exception e)
					{
						Tracer.traceLog("insertSwitchSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					}						
					
					try
					{
			        //if there was a record, need to get the sensor_id from the DB
			        if(devExists > 0)
			        {
						try{
							//get the existing sensor's id
							statement.execute(database.getSensorSelect(Integer.valueOf(key).intValue(), 
									deviceId));
		
							ResultSet rs = null;
							
		            		try
		            		{
								rs = statement.getResultSet();
								
								if(rs.next())
					    		{
									int sId = rs.getInt(1);
									
									String tmp = insertSwitchReadings(sId, deviceId, statement, sw, insId);									

									// Same comma rule as the other helpers: ret is non-null
									// whenever toExec is true.
									if(toExec == true && tmp.compareTo("") != 0)
									{
										ret = ret.concat(",");
									}				    	    			    						
						    			    			
						    		ret = addQuery(ret, tmp);
						    			
						    		if(tmp.compareTo("") != 0)
						    		{
						    			toExec = true;
						    		} 										
					    		}
		            		}	
		      		        catch (JdbcSQLException e)
					        {
		      		        	Logger.writeJava(e.getStackTrace(), e.getMessage());
					        }
					  	    catch (SQLException e) 
					  		{
		      		        	Logger.writeJava(e.getStackTrace(), e.getMessage());
					        }	
							catch(Exception e)
							{
		      		        	Logger.writeJava(e.getStackTrace(), e.getMessage());
							}					  					
							
		            		if (rs != null && !rs.isClosed())
		            		{
		            			rs.close();
		            		}		            		
						}//end try
					  	catch(NullPointerException e)
				    	{
			      		    Logger.writeJava(e.getStackTrace(), e.getMessage());
				    	}
		    			catch (JdbcSQLException e)
		    			{
		    				Logger.writeJava(e.getStackTrace(), e.getMessage());
		    			}
		    			catch (SQLException e) 
		    			{
		    				Logger.writeJava(e.getStackTrace(), e.getMessage());
		    			}
		  				catch(Exception e)
		      			{
		      				Logger.writeJava(e.getStackTrace(), e.getMessage());
		      			}
			    	}
			        //need to add the new sensor.
			        else
			        {
				    	String labelI = sw.getLabel();
				    	labelI = database.escapeString(labelI);
				    	
			    		String sensorInsert = database.getSensorInsert(labelI, sensorType, 
	                			Integer.valueOf(key), deviceId, 0, 0, 0, gFlag, 0);
				    	
				    	try
				    	{
					    	statement.execute(sensorInsert, Statement.RETURN_GENERATED_KEYS);

					    	ResultSet rs = null;
					    	
					    	try
					    	{
								rs = statement.getGeneratedKeys();
								
								if(rs.next())
					    		{
									int sId = rs.getInt(1);
									
									String tmp = insertSwitchReadings(sId, deviceId, statement, sw, insId);									

									if(toExec == true && tmp.compareTo("") != 0)
									{
										ret = ret.concat(",");
									}				    	    			    						
						    			    			
						    		ret = addQuery(ret, tmp);
						    			
						    		if(tmp.compareTo("") != 0)
						    		{
						    			toExec = true;
						    		} 										
					    		}
					    	}
	    		            catch (JdbcSQLException e)
	    		            {
	    		            	Logger.writeJava(e.getStackTrace(), e.getMessage());
	    		            }
	    		      		catch (SQLException e) 
	    		    		{
	    		            	Logger.writeJava(e.getStackTrace(), e.getMessage());
	    		            }
	    		    		catch(Exception e)
	    		    		{
	    		            	Logger.writeJava(e.getStackTrace(), e.getMessage());
	    		    		}		    		
	    		    		
				    		if (rs != null && !rs.isClosed())
				    		{
				    			rs.close();
				    		}						    					    						    	
				    	}
						catch (NullPointerException e)
						{
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}
				        catch (JdbcSQLException e)
				        {
				      	    Logger.writeJava(e.getStackTrace(), e.getMessage());
				        }
				  		catch (SQLException e) 
						{
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}
			  			catch(Exception e)
			  			{
			  				Logger.writeJava(e.getStackTrace(), e.getMessage());
			  			}			    	
			        }//end else
					}
					catch (NullPointerException e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
					catch(Exception e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
		    	}//end for
			}//end synchronized 
        }
		catch (NullPointerException e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
        catch(Exception e)
        {
        	Logger.writeJava(e.getStackTrace(), e.getMessage());
        }

        return ret;
    }//end insertSwitchSensors    


	/* Database that it uses */

	/**
	 * Inserts or updates a group of internal sensors using a statement and
	 * collects the reading queries for them
	 * 
	 * @param deviceId
	 * @param statement
	 * @param inventorySensors
	 * @param sqlOptions
	 * @return the collected reading queries
	 */
	private String insertInternalSensors(int deviceId, Statement statement, InternalSen inventorySensors,
			int sqlOptions) {
		// query starts as "" rather than null, so this helper returns "" when no tuple was built.
		// sqlOptions is the reading-time id handed on to insertInternalReadings.
		String query = new String();
		boolean added = false;
		try {
			// Raw SortedMap and Iterator types, so each key and value is cast. A key that is not
			// an Integer would throw ClassCastException, which the outermost catch logs, ending
			// the loop.
			SortedMap inventSens = inventorySensors.getSensors();
			Iterator intIt = inventSens.keySet().iterator();

			while (intIt.hasNext()) {
				Integer nextIndex = (Integer) intIt.next();
				InternalSensor sensor = (InternalSensor) inventSens.get(nextIndex);
				// Power and flood sensors are written with type 41, whatever their own type.
				int largerType = sensor.getType();

				// power and flood sensors are stored as switch type
				if (sensor.getPowerFloodStatus() != null && (sensor.getPowerFloodStatus().compareTo("power") == 0 || sensor.getPowerFloodStatus().compareTo("flood") == 0))
					largerType = 41;

				int tFlag = 0;
				int hFlag = 0;
				int pFlag = 0;
				int sFlag = 0;
				int xFlag = 0;
				String additionalSets = new String();

				// Types 16, 38 and 32 set flags as in insertDigitalSensors. 41 sets S_FLAG, and a
				// flood sensor also gets X_FLAG, so flood gives ", S_FLAG = 1, X_FLAG = 1".
				switch (largerType) {
				case 16:
					tFlag = 1;
					additionalSets = ", T_FLAG = 1";
					break;
				case 38:
					tFlag = 1;
					hFlag = 1;
					additionalSets = ", T_FLAG = 1, H_FLAG = 1";
					break;
				case 32:
					pFlag = 1;
					additionalSets = ", P_FLAG = 1";
					break;
				case 41:
					sFlag = 1;
					additionalSets = ", S_FLAG = 1";
					if (sensor.getPowerFloodStatus().compareTo("flood") == 0) {
						xFlag = 1;
						additionalSets += ", X_FLAG = 1";
					}
					break;
				default:
					break;
				}

				try {
					String sensorQuery = null;
					int compareTwo = -1;
					ResultSet rss = null;

					try {
						String label = sensor.getLabel();
						label = database.escapeString(label);
						sensorQuery = database.getSensorUpdate(label, largerType, additionalSets, nextIndex.intValue(), deviceId);

						// compareTwo is the count of sensor rows updated. It is -1 when the update
						// threw, which sends the sensor to the insert branch.
						compareTwo = statement.executeUpdate(sensorQuery);
					} catch (JdbcSQLException e) {
						Tracer.traceLog("insertInternalSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					} catch (SQLException e) {
						Tracer.traceLog("insertInternalSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					} catch (Exception e) {
						Tracer.traceLog("insertInternalSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					}

					try {
						if (compareTwo > 0) {
							sensorQuery = database.getSensorSelect(nextIndex, deviceId);

							try {
								statement.execute(sensorQuery);
								rss = null;
								
								try {
									rss = statement.getResultSet();

									if (rss.next()) {
										int sensor_id = rss.getInt(1);
										String reading_query = insertInternalReadings(sensor_id, deviceId, statement, sensor, sqlOptions);
										if (added && reading_query.compareTo("") != 0)
											query = query.concat(",");
										query = addQuery(query, reading_query);
										if (reading_query.compareTo("") != 0){
											added = true;
										}
									}
								} catch (JdbcSQLException e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								} catch (SQLException e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								} catch (Exception e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								}

								if (rss != null && !rss.isClosed())
									rss.close();
								
							} catch (NullPointerException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (JdbcSQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (SQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (Exception e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
						} else {

							// largerType is recomputed exactly as at the top of the loop before
							// the insert.
							largerType = sensor.getType();

							if (sensor.getPowerFloodStatus() != null)
								if (sensor.getPowerFloodStatus().compareTo("power") == 0 || sensor.getPowerFloodStatus().compareTo("flood") == 0)
									largerType = 41;

							String label = sensor.getLabel();
							label = database.escapeString(label);

							String insertsensor = database.getSensorInsert(label, largerType, nextIndex, deviceId, tFlag, hFlag, pFlag, sFlag, xFlag);

							try {
								statement.execute(insertsensor, Statement.RETURN_GENERATED_KEYS);
								rss = null;
								
								try {
									rss = statement.getGeneratedKeys();

									if (rss.next()) {
										int sensor_id = rss.getInt(1);
										String reading_query = insertInternalReadings(sensor_id, deviceId, statement, sensor, sqlOptions);
										if (added && reading_query.compareTo("") != 0)
											query = query.concat(",");
										query = addQuery(query, reading_query);
										if (reading_query.compareTo("") != 0){
											added = true;
										}
									}
								} catch (JdbcSQLException e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								} catch (SQLException e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								} catch (Exception e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								}

								if (rss != null && !rss.isClosed())
									rss.close();

							} catch (NullPointerException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (JdbcSQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (SQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (Exception e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
						}
					} catch (NullPointerException e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					} catch (Exception e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				} catch (NullPointerException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				} catch (Exception e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		} catch (NullPointerException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		return query;
	}
	
	/**
	 * Inserts or updates a group of enabled wireless sensors using a
	 * statement, together with the sensors of their digital and switch banks,
	 * and collects the reading queries for them
	 * 
	 * @param deviceId
	 * @param statement
	 * @param wirelessSensors
	 * @param queryOptions
	 * @return the collected reading queries
	 */
	private String insertWirelessSensors(int deviceId, Statement statement, WirelessSen wirelessSensors, int queryOptions) {

		// Returns null when no tuple was built; queryOptions is the reading-time id.
		String query = null;

		int count = 1;
		boolean added = false;
		try {

			SortedMap wirelessSensorsMap = wirelessSensors.getSensors();
			Iterator wirelessIt = wirelessSensorsMap.keySet().iterator();

			while (wirelessIt.hasNext()) {

				Integer nextIndex = (Integer) wirelessIt.next();

				WirelessSensor sensor = (WirelessSensor) wirelessSensorsMap.get(nextIndex);

				// Disabled wireless sensors are skipped entirely, together with their digital and
				// switch banks.
				if (sensor.getEnabled() == 1) {

					int tFlag = 0;
					int hFlag = 0;
					int pFlag = 0;
					int sFlag = 0;
					int xFlag = 0;

					String additionalSets = new String();

					// Type 16 sets T_FLAG and X_FLAG = 2 in the update fragment, while the insert
					// below passes xFlag 1. Types 38 and 32 set the same flags as for digital
					// sensors.
					switch (sensor.getType()) {
					case 16:
						tFlag = 1;
						xFlag = 1;
						additionalSets = ", T_FLAG = 1, X_FLAG = 2";
						break;
					case 38:
						tFlag = 1;
						hFlag = 1;
						additionalSets = ", T_FLAG = 1, H_FLAG = 1";
						break;
					case 32:
						pFlag = 1;
						additionalSets = ", P_FLAG = 1";
						break;
					default:
						break;
					}

					String componentSensorInsert = null;

					int compareTwo = -1;
					ResultSet rss = null;

					try {

						String label = sensor.getLabel();
						label = database.escapeString(label);
						componentSensorInsert = database.getSensorUpdate(label, sensor.getType(), additionalSets, nextIndex.intValue(), deviceId);
						compareTwo = statement.executeUpdate(componentSensorInsert);

					} catch (JdbcSQLException e) {
						Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					} catch (SQLException e) {
						Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					} catch (Exception e) {
						Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					}

					try {
						if (compareTwo > 0) {

							componentSensorInsert = database.getSensorSelect(nextIndex.intValue(), deviceId);

							statement.execute(componentSensorInsert);

							rss = null;
							
							try {
								rss = statement.getResultSet();

								if (rss.next()) {
									int sensor_id = rss.getInt(1);
									if (sensor.getEnabled() == 1) {
										String newQuery = insertWirelessReadings(sensor_id, deviceId, statement, sensor, queryOptions);
										if (added && newQuery.compareTo("") != 0)
											query = query.concat(",");
										query = addQuery(query, newQuery);
										if (newQuery.compareTo("") != 0){
											added = true;
										}
									}
								}
							} catch (JdbcSQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (SQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (Exception e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
							
							if (rss != null && !rss.isClosed())
								rss.close();

						} else {

							String label = sensor.getLabel();
							label = database.escapeString(label);
							componentSensorInsert = database.getSensorInsert(label, sensor.getType(), nextIndex, deviceId, tFlag, hFlag, pFlag, sFlag, xFlag);
							try {

								statement.execute(componentSensorInsert, Statement.RETURN_GENERATED_KEYS);

								rss = null;
								
								try {
									rss = statement.getGeneratedKeys();

									if (rss.next()) {
										int sensor_id = rss.getInt(1);
										String newQuery = insertWirelessReadings(sensor_id, deviceId, statement, sensor, queryOptions);
										if (added && newQuery.compareTo("") != 0)
											query = query.concat(",");
										query = addQuery(query, newQuery);
										if (newQuery.compareTo("") != 0){
											added = true;
										}
									}
								} catch (JdbcSQLException e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								} catch (SQLException e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								} catch (Exception e) {
									Logger.writeJava(e.getStackTrace(), e.getMessage());
								}

								if (rss != null && !rss.isClosed())
									rss.close();

							} catch (NullPointerException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (JdbcSQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (SQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (Exception e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
						}
					} catch (JdbcSQLException e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					} catch (SQLException e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					} catch (Exception e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}

					// Digital bank: each sensor is updated or inserted by its own index on the
					// same deviceId. Its effective type is its own type, or 0 when it or the
					// wireless sensor is disabled, and its flags follow that effective type.
					if (sensor.hasDigitals()) {

						SortedMap digitalSensorsMap = sensor.getDigitals().getSensors();

						Iterator digitalIt = digitalSensorsMap.keySet().iterator();
						while (digitalIt.hasNext()) {

							Integer digitalNextIndex = (Integer) digitalIt.next();

							DigitalSensor digitalSensor = (DigitalSensor) digitalSensorsMap.get(digitalNextIndex);

							String additionalDigitalSets = new String();
							int enabled = digitalSensor.getType();

							if (digitalSensor.getEnabled() == 0 || sensor.getEnabled() == 0)
								enabled = 0;

							tFlag = 0;
							hFlag = 0;
							pFlag = 0;
							sFlag = 0;
							xFlag = 0;

							switch (enabled) {
							case 16:
								tFlag = 1;
								additionalDigitalSets = ", T_FLAG = 1";
								break;
							case 38:
								tFlag = 1;
								hFlag = 1;
								additionalDigitalSets = ", T_FLAG = 1, H_FLAG = 1";
								break;
							case 32:
								pFlag = 1;
								additionalDigitalSets = ", P_FLAG = 1";
								break;
							default:
								break;
							}

							try {

								compareTwo = -1;
								rss = null;

								try {
									String label = digitalSensor.getLabel();
									label = database.escapeString(label);
									componentSensorInsert = database.getSensorUpdate(label, enabled, additionalDigitalSets, digitalNextIndex.intValue(), deviceId);
									compareTwo = statement.executeUpdate(componentSensorInsert);

								} catch (JdbcSQLException e) {
									Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
								} catch (SQLException e) {
									Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
								} catch (Exception e) {
									Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
								}

								if (compareTwo > 0) {

									if (sensor.getEnabled() == 1) {

										componentSensorInsert = database.getSensorSelect(digitalNextIndex.intValue(), deviceId);

										statement.execute(componentSensorInsert);

										rss = null;

										try {
											rss = statement.getResultSet();

											if (rss.next()) {

												// sensor_id first holds the column number 1 and is
												// then overwritten by the id read from that column.
												int sensor_id = 1;

												sensor_id = rss.getInt(sensor_id);

												// Readings are built only for an enabled digital
												// sensor, with isOwsen true as in logSensorData's
												// digital group.
												if (digitalSensor.getEnabled() == 1) {
													String reading_query = insertDigitalReadings(sensor_id, deviceId, statement, digitalSensor, true, queryOptions);
													if (added && reading_query.compareTo("") != 0)
														query = query.concat(",");
													query = addQuery(query, reading_query);
													if (reading_query.compareTo("") != 0){
														added = true;
													}
												}
												count++;
											}
										} catch (JdbcSQLException e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										} catch (SQLException e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										} catch (Exception e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										}
										
										if (rss != null && !rss.isClosed())
											rss.close();

									}

								} else {

									String label = digitalSensor.getLabel();
									label = database.escapeString(label);
									componentSensorInsert = database.getSensorInsert(label, enabled, digitalNextIndex, deviceId, tFlag, hFlag, pFlag, sFlag, 0);
									try {

										statement.execute(componentSensorInsert, Statement.RETURN_GENERATED_KEYS);

										rss = statement.getGeneratedKeys();

										if (rss.next()) {
											int sensor_id = 1;
											sensor_id = rss.getInt(sensor_id);

											if (sensor.getEnabled() == 1) {
												if (digitalSensor.getEnabled() == 1) {
													String newQuery = insertDigitalReadings(sensor_id, deviceId, statement, digitalSensor, true, queryOptions);
													if (added && newQuery.compareTo("") != 0)
														query = query.concat(",");
													query = addQuery(query, newQuery);
													if (newQuery.compareTo("") != 0){
														added = true;
													}
												}
											}
										}
										/* Basic close */
										if (!rss.isClosed())
											rss.close();
									} catch (NullPointerException e) {
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									} catch (JdbcSQLException e) {
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									} catch (SQLException e) {
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									} catch (Exception e) {
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									}
								}
							} catch (NullPointerException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (JdbcSQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (SQLException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (Exception e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
						}

					}

					// Switch bank: the wireless sensor is always enabled here, so each switch is
					// written with type 41 and S_FLAG = 1, and its own enabled value goes into the
					// insert's flag position.
					if (sensor.hasSwitches()) {

						SortedMap switchSensorsMap = sensor.getSwitches().getSensors();

						Iterator switchIt = switchSensorsMap.keySet().iterator();
						while (switchIt.hasNext()) {

							Integer switchNextIndex = (Integer) switchIt.next();
							SwitchSensor switchSensor = (SwitchSensor) switchSensorsMap.get(switchNextIndex);

							int enabled = 0;
							String additionalSwitchSets = new String();

							int type = 0;

							if (sensor.getEnabled() == 1) {
								enabled = switchSensor.getEnabled();
								additionalSwitchSets = ", S_FLAG = 1";
								type = 41;
							}

							try {

								compareTwo = -1;

								rss = null;

								try {
									String label = switchSensor.getLabel();
									label = database.escapeString(label);
									componentSensorInsert = database.getSensorUpdate(label, type, additionalSwitchSets, switchNextIndex.intValue(), deviceId);
									compareTwo = statement.executeUpdate(componentSensorInsert);
								} catch (JdbcSQLException e) {
									Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
								} catch (SQLException e) {
									Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
								} catch (Exception e) {
									Tracer.traceLog("insertWirelessSensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
								}

								if (compareTwo > 0) {

									// Readings only for enabled switches; a disabled switch is
									// still updated but adds no tuple.
									if (sensor.getEnabled() == 1 && switchSensor.getEnabled() == 1) {

										componentSensorInsert = database.getSensorSelect(switchNextIndex, deviceId);

										statement.execute(componentSensorInsert);
										rss = null;

										try {
											rss = statement.getResultSet();

											if (rss.next()) {

												int sensor_id = rss.getInt(1);
												String newQuery = insertSwitchReadings(sensor_id, deviceId, statement, switchSensor, queryOptions);
												if (added && newQuery.compareTo("") != 0)
													query = query.concat(",");
												query = addQuery(query, newQuery);
												if (newQuery.compareTo("") != 0){
													added = true;
												}
											}
										} catch (JdbcSQLException e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										} catch (SQLException e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										} catch (Exception e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										}
										
										if (rss != null && !rss.isClosed())
											rss.close();

									}

								} else {

									String label = switchSensor.getLabel();
									label = database.escapeString(label);
									componentSensorInsert = database.getSensorInsert(label, type, switchNextIndex, deviceId, 0, 0, 0, enabled, 0);
									try {
										statement.execute(componentSensorInsert, Statement.RETURN_GENERATED_KEYS);

										rss = null;
										
										try {
											rss = statement.getGeneratedKeys();

											if (rss.next()) {
												int sensor_id = rss.getInt(1);

												if (sensor.getEnabled() == 1 && switchSensor.getEnabled() == 1) {
													String newQuery = insertSwitchReadings(sensor_id, deviceId, statement, switchSensor, queryOptions);
													if (added && newQuery.compareTo("") != 0)
														query = query.concat(",");
													query = addQuery(query, newQuery);
													if (newQuery.compareTo("") != 0){
														added = true;
													}
												}
											}
										} catch (JdbcSQLException e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										} catch (SQLException e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										} catch (Exception e) {
											Logger.writeJava(e.getStackTrace(), e.getMessage());
										}

										if (rss != null && !rss.isClosed())
											rss.close();

									} catch (NullPointerException e) {
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									} catch (JdbcSQLException e) {
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									} catch (SQLException e) {
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									} catch (Exception e) {
										Logger.writeJava(e.getStackTrace(), e.getMessage());
									}
								}
							} catch (NullPointerException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							} catch (Exception e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
						}

					}
				}
			}
			count++;
		} catch (NullPointerException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}

		return query;
	}

	
	
	/**
	 * Update or insert the ping sensors of a signal tower device and build the reading values for them
	 * @param cId the id of the device to which the sensors belong
	 * @param stmt required to run queries against the database
	 * @param signalTowerSensor the signal tower data holding the pings
	 * @param crTime the creation time stored with each reading
	 * @return the comma separated reading values, or null if none were built
	 */
	private String insertDevicePings(int cId, Statement stmt, SignalTowerSen signalTowerSensor, int crTime) {
		// Returns null when no tuple was built; crTime is the reading-time id passed through to
		// each tuple.
		ResultSet rs = null;
		String query = null;
		int addComma = 0;
		
		try {
			//A Device's Signal Tower pings map
			SortedMap sortedMap = signalTowerSensor.getPings();
			// The pings map is keyed by ping index, and each entry is a SignalTowerSensor matched
			// to its sensor row by that index and cId.
			Set pingKeys = sortedMap.keySet();
			
			int ix = 0;
			int iu = 0;
			
			Iterator pingit = pingKeys.iterator();
			Integer indexInteger;
			while (pingit.hasNext()) {
				//We now have a handle on a specific ping sensor
				indexInteger = (Integer) pingit.next();
				SignalTowerSensor signTowerSensor = (SignalTowerSensor)sortedMap.get(indexInteger);
				String com = new String();
				int pingSen = 0;
				// Enabled pings are written with type 41 and S_FLAG = 1, disabled ones with type
				// 0. Readings are built only for enabled pings.
				if (signTowerSensor.getEnabled() == 1) {
					com = ", S_FLAG = 1";
					pingSen = 41;
				}
				
				//Attempt to update any existing, else insert a new ping sensor and return the new index for ping reading insertion
				int res = -1;
                                
                try {
                    String label = signTowerSensor.getLabel();
					if (res <= 0) {
						res = stmt.executeUpdate(database.getSensorUpdate(database.escapeString(label), pingSen, com, 
								Integer.valueOf(indexInteger).intValue(), cId));
						iu++;
					}
                } catch (JdbcSQLException e) {
                    Tracer.traceLog("insertDevicePings", "issue updating sensor: " + e.getMessage(), Logger.INFO);
				} catch (SQLException e) {
					Tracer.traceLog("insertDevicePings", "issue updating sensor: " + e.getMessage(), Logger.INFO);
                } catch(Exception e) {
					Tracer.traceLog("insertDevicePings", "issue updating sensor: " + e.getMessage(), Logger.INFO);
                }
                
                try {
                    if (res > 0) {
						//we updated, so look up the existing sensor id
						String querya = database.getSensorSelect(Integer.valueOf(indexInteger), cId);
						try {
							stmt.execute(querya);
							rs = null;
                            
                            try {
								//Resultset and InsertDataSignal
								rs = stmt.getResultSet();
								if(rs.next() && signTowerSensor.getEnabled() == 1) {
									// The ping sensor's id from column 1 goes into its reading
									// tuple.
									String trunk = insertTowerPingReadings(rs.getInt(1), cId, stmt, signTowerSensor, crTime);
									if (addComma != 0 && trunk.compareTo("") != 0) {
										query = query.concat(",");
									}
									query = addQuery(query, trunk);
									if (trunk.compareTo("") != 0) {
										addComma = 1;
									}
								}

                            } catch (JdbcSQLException e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            } catch (SQLException e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            } catch (Exception e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            }
                            
                            //close RS
                            if (rs != null && !rs.isClosed())
                                rs.close();
                        } catch (NullPointerException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch (JdbcSQLException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch (SQLException e) {
							Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch(Exception e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        }
					} else {
						//run sensor insert
						String sensorInsert = database.getSensorInsert(database.escapeString(signTowerSensor.getLabel()), pingSen, indexInteger, cId, 0, 0, 0, signTowerSensor.getEnabled(), 0);
						// New ping sensor: the ping's enabled value goes into the insert's flag
						// position, and the generated key receives the reading.
						try {
							ix++;
							stmt.execute(sensorInsert, Statement.RETURN_GENERATED_KEYS);
							rs = null;

                            try {
								//Resultset and InsertDataSignal
								rs = stmt.getGeneratedKeys();
								if(rs.next() && signTowerSensor.getEnabled() == 1) {
									String trunk = insertTowerPingReadings(rs.getInt(1), cId, stmt, signTowerSensor, crTime);
									if (addComma != 0 && trunk.compareTo("") != 0) {
										query = query.concat(",");
									}
									query = addQuery(query, trunk);
									if (trunk.compareTo("") != 0) {
										addComma = 1;
									}
								}

                            } catch (JdbcSQLException e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            } catch (SQLException e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            } catch (Exception e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            }
                            
                            //close RS
                            if (rs != null && !rs.isClosed())
                                rs.close();
                        } catch (NullPointerException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch (JdbcSQLException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch (SQLException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch(Exception e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
						}
					}
                } catch (Exception e) {
                    Logger.writeJava(e.getStackTrace(),e.getMessage());
                }
			}
		} catch(NullPointerException e) {
            Logger.writeJava(e.getStackTrace(),e.getMessage());
        } catch(Exception e) {
            Logger.writeJava(e.getStackTrace(),e.getMessage());
        }        
		return query;
	}
	
	
	/** 
	 * Update or insert the sensors of a relay device and build the reading values for them
	 * @param cId The id of the device to which the sensor belongs.
	 * @param stmt required to run queries against the database
	 * @param relaySen the relay device data holding the sensors
	 * @param crTime the creation time stored with each reading
	 * @return the comma separated reading values, or null if none were built
	 */
	private String insertRelaySensors(int cId, Statement stmt, RelaySen relaySen, int crTime) { 
		// Returns null when no tuple was built; crTime is the reading-time id.
		ResultSet rs = null;
		String query = null;
		int addComma = 0;
		
		try {
			//A relay device's sensor map
			SortedMap sortedMap = relaySen.getSensors();
			// The relay map's monitor is held while iterating, as in insertDigitalSensors.
			synchronized (sortedMap) {
				Set sensorKeys = sortedMap.keySet();
				
				Iterator sensit = sensorKeys.iterator();
				Integer indexInteger;
				while (sensit.hasNext()) {
					//We now have a handle on a specific relay device sensor
					indexInteger = (Integer) sensit.next();
					RelaySensor relaySensor = (RelaySensor)sortedMap.get(indexInteger);
					String com = new String();
					// The sensor type comes from the relay sensor itself. com stays empty, so the
					// update sets no flag, and the insert passes all flags as 0.
					int sensorType = relaySensor.getType();
					
					//Attempt to update any existing, else insert a new sensor and return the new index for relay reading insertion
					int res = -1;
                    
                    try {
						String label = relaySensor.getLabel();
						String toPut = database.escapeString(label);
						if (res <= 0) {
							res = stmt.executeUpdate(database.getSensorUpdate(toPut, sensorType, com, 
									Integer.valueOf(indexInteger).intValue(), cId));
						}
                    } catch (JdbcSQLException e) {
                        Tracer.traceLog("insertRelaySensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
					} catch (SQLException e) {
						Tracer.traceLog("insertRelaySensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
                    } catch(Exception e) {
						Tracer.traceLog("insertRelaySensors", "issue updating sensor: " + e.getMessage(), Logger.INFO);
                    }
                    
                    try {
                        if (res > 0) {
							//we updated, so look up the existing sensor id
							String querya = database.getSensorSelect(Integer.valueOf(indexInteger), cId);
							try {
								stmt.execute(querya);
								rs = null;
	                            
	                            try {
									//Resultset and InsertDataRelay
									rs = stmt.getResultSet();
									if(rs.next()) {
										String trunk = insertRelayReading(rs.getInt(1), cId, stmt, relaySensor, crTime);
										if (addComma != 0 && trunk.compareTo("") != 0) {
											query = query.concat(",");
										}
										query = addQuery(query, trunk);
										if (trunk.compareTo("") != 0) {
											addComma = 1;
										}
									}
	
	                            } catch (JdbcSQLException e) {
	                                Logger.writeJava(e.getStackTrace(),e.getMessage());
	                            } catch (SQLException e) {
	                                Logger.writeJava(e.getStackTrace(),e.getMessage());
	                            } catch (Exception e) {
	                                Logger.writeJava(e.getStackTrace(),e.getMessage());
	                            }
	                            
	                            //close RS
	                            if (rs != null && !rs.isClosed())
	                                rs.close();
	                        } catch (NullPointerException e) {
	                            Logger.writeJava(e.getStackTrace(),e.getMessage());
	                        } catch (JdbcSQLException e) {
	                            Logger.writeJava(e.getStackTrace(),e.getMessage());
	                        } catch (SQLException e) {
								Logger.writeJava(e.getStackTrace(),e.getMessage());
	                        } catch(Exception e) {
	                            Logger.writeJava(e.getStackTrace(),e.getMessage());
	                        }
						} else {
							//run sensor insert
							String label = relaySensor.getLabel();
							String toPut = database.escapeString(label);
							String sensorInsert = database.getSensorInsert(toPut, sensorType, indexInteger, cId, 0, 0, 0, 0, 0);
							try {
								stmt.execute(sensorInsert, Statement.RETURN_GENERATED_KEYS);
								rs = null;

	                            try {
									//Resultset and InsertDataRelay
									rs = stmt.getGeneratedKeys();
									if(rs.next()) {
										String trunk = insertRelayReading(rs.getInt(1), cId, stmt, relaySensor, crTime);
										if (addComma != 0 && trunk.compareTo("") != 0) {
											query = query.concat(",");
										}
										query = addQuery(query, trunk);
										if (trunk.compareTo("") != 0) {
											addComma = 1;
										}
									}

	                            } catch (JdbcSQLException e) {
	                                Logger.writeJava(e.getStackTrace(),e.getMessage());
	                            } catch (SQLException e) {
	                                Logger.writeJava(e.getStackTrace(),e.getMessage());
	                            } catch (Exception e) {
	                                Logger.writeJava(e.getStackTrace(),e.getMessage());
	                            }
	                            
	                            //close RS
	                            if (rs != null && !rs.isClosed())
	                                rs.close();
	                        } catch (NullPointerException e) {
	                            Logger.writeJava(e.getStackTrace(),e.getMessage());
	                        } catch (JdbcSQLException e) {
	                            Logger.writeJava(e.getStackTrace(),e.getMessage());
	                        } catch (SQLException e) {
	                            Logger.writeJava(e.getStackTrace(),e.getMessage());
	                        } catch(Exception e) {
	                            Logger.writeJava(e.getStackTrace(),e.getMessage());
							}
						}
                    } catch (NullPointerException e) {
                        Logger.writeJava(e.getStackTrace(),e.getMessage());
                    }
                    catch (Exception e) {
                        Logger.writeJava(e.getStackTrace(),e.getMessage());
                    }
				}
			}
		} catch(NullPointerException e) {
            Logger.writeJava(e.getStackTrace(),e.getMessage());
        } catch(Exception e) {
            Logger.writeJava(e.getStackTrace(),e.getMessage());
        }
		return query;
	}
	
	
	/**
	 * Build a sub query string containing the data recorded by the relay sensor
	 * @param sensorId identifies the reading to an associated sensor
	 * @param cId identifies the reading to a device on which the sensor resides
	 * @param stmt required to run queries against the database
	 * @param relaySensor the internal structure representing the sensor data from relay sensor
	 * @param crTime the creation time stored with the reading
	 * @return String append-able query detail based on data stored in the relaySensor structure
	*/
	private String insertRelayReading(int sensorId, int cId, Statement stmt, RelaySensor relaySensor, int crTime) {
		// Returns "(status, sensorId, type, crTime, enabled)" for an enabled relay; status 1,
		// sensor 12, type 41 and time row 99 give "(1, 12, 41, 99, 1)". A disabled relay gives "".
		String query = new String();
		
		if (relaySensor.getEnabled() == 1) {
			try {
				query = "(" + relaySensor.getStatus() + ", " + sensorId + ", " + relaySensor.getType() + ", " + crTime + ", " + relaySensor.getEnabled() + ")";
			} catch (NullPointerException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		return query;
	}
	
	
	/**
	 * Update or insert the towers of a signal tower device and build the light reading values for them
	 * @return the comma separated reading values, or null if none were built
	 **/
	private String insertSignalTower(int cId, Statement stmt, SignalTowerSen signalTowerSensor, int crTime) {
		// Returns null when no tuple was built; crTime is the reading-time id.
		ResultSet rs = null;
		String query = null;
		int addComma = 0;
		
		try {
			//A Signal Tower insert
			SortedMap ssen = signalTowerSensor.getTowers();
			Set btowiter = ssen.keySet();
			int tCount = 1;
			Iterator btowit = btowiter.iterator();
			Integer indexInteger;
			
			while (btowit.hasNext()) {
				indexInteger = (Integer) btowit.next();
				SignalTower signalTower = (SignalTower)ssen.get(indexInteger);
				
				Tracer.traceLog("insertSignalTower", "Updating tower sensor: " + indexInteger + " label: " + signalTower.getLabel());
								
				String label = signalTower.getLabel();
				
				// Each tower is a sensor row of its attach type, keyed by the tower's index and
				// cId. The update passes no flag fragment.
				int towerType = signalTower.getAttachType();
				
				//Attempt to update any existing, else insert a new signal tower and return the new index for light reading insertion
				int res = -1;
                
                try {
					Tracer.traceLog("insertSignalTower", "Updating tower sensor: " + label + " for sensor_id: " + indexInteger + 
                            " on device: " + cId, Logger.INFO);
					res = stmt.executeUpdate(database.getSensorUpdate(database.escapeString(label), towerType, "", 
							indexInteger.intValue(), cId));
                } catch (JdbcSQLException e) {
                    Tracer.traceLog("insertSignalTower", "issue updating sensor: " + e.getMessage(), Logger.INFO);
				} catch (SQLException e) {
					Tracer.traceLog("insertSignalTower", "issue updating sensor: " + e.getMessage(), Logger.INFO);
                } catch(Exception e) {
					Tracer.traceLog("insertSignalTower", "issue updating sensor: " + e.getMessage(), Logger.INFO);
                }
                
                try {
                    if (res > 0) {
						//we updated, so look up the existing sensor id
						String querya = database.getSensorSelect(Integer.valueOf(indexInteger), cId);
						try {
							stmt.execute(querya);
							rs = null;
                            
                            try {
								//Resultset and InsertDataTower
								rs = stmt.getResultSet();
								if(rs.next()) {
								
									// Every enabled light of the tower gives a tuple carrying the
									// tower's sensor id, read again from column 1 for each light.
									// One sensor row can therefore hold several light readings,
									// told apart by type.
									SortedMap towerSen = signalTower.getLights();
									Set towerKeys = towerSen.keySet();
									Iterator tit = towerKeys.iterator();
									Integer indexInteger2;
									
									while (tit.hasNext()) {
										indexInteger2 = (Integer) tit.next();
										SignalTowerSensor towerSensor = (SignalTowerSensor)towerSen.get(indexInteger2);
										if (towerSensor.getEnabled() == 1) {
											String trunk = insertTowerLightReadings(rs.getInt(1), cId, stmt, towerSensor, crTime);
											if (addComma != 0 && trunk.compareTo("") != 0)
												query = query.concat(",");
											query = addQuery(query, trunk);
											if (trunk.compareTo("") != 0)
												addComma = 1;
										}
									}
								}
                            } catch (JdbcSQLException e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            } catch (SQLException e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            } catch (Exception e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            }
                            
                            //close RS
                            if (rs != null && !rs.isClosed())
                                rs.close();
                            
                        } catch (JdbcSQLException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch (SQLException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch(Exception e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        }
					} else {
						//run sensor insert
						String sensorInsert = database.getSensorInsert(database.escapeString(signalTower.getLabel()), towerType, indexInteger, cId, 0, 0, 0, signalTower.getEnabled(), 0);
						
						Tracer.traceLog("insertSignalTower", "Inserting tower sensor: " + signalTower.getLabel() + " for sensor_id: (should use " + 
								indexInteger + "?,  using = " + indexInteger +
								" on device: " + cId, Logger.INFO);
						
						// New tower: inserted with the tower's enabled value in the flag position,
						// and its generated key is used for every light.
						try {
							stmt.execute(sensorInsert, Statement.RETURN_GENERATED_KEYS);
							rs = null;
                            
                            try {
								//Resultset and InsertDataTower
								rs = stmt.getGeneratedKeys();
								if(rs.next()) {

									SortedMap towerSen = signalTower.getLights();
									//Traverse the tower's light map
									Set towerKeys = towerSen.keySet();
									Iterator tit = towerKeys.iterator();
									Integer indexInteger2;

									while (tit.hasNext()) {
										indexInteger2 = (Integer) tit.next();
										SignalTowerSensor towerSensor = (SignalTowerSensor)towerSen.get(indexInteger2);
										if (towerSensor.getEnabled() == 1) {
											String trunk = insertTowerLightReadings(rs.getInt(1), cId, stmt, towerSensor, crTime);
											if (addComma != 0 && trunk.compareTo("") != 0)
												query = query.concat(",");
											query = addQuery(query, trunk);
											if (trunk.compareTo("") != 0)
												addComma = 1;
										}
									}
								}
                            } catch (JdbcSQLException e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            } catch (SQLException e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            } catch(Exception e) {
                                Logger.writeJava(e.getStackTrace(),e.getMessage());
                            }
                            
                            //close RS
                            if (rs != null && !rs.isClosed())
                                rs.close();
                            
                        } catch (NullPointerException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
						} catch (JdbcSQLException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
						} catch (SQLException e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        } catch(Exception e) {
                            Logger.writeJava(e.getStackTrace(),e.getMessage());
                        }
					}
                } catch (NullPointerException e) {
                    Logger.writeJava(e.getStackTrace(),e.getMessage());
                }
                catch (Exception e) {
                    Logger.writeJava(e.getStackTrace(),e.getMessage());
                }
				tCount++;
			}
		} catch(NullPointerException e) {
            Logger.writeJava(e.getStackTrace(),e.getMessage());
        } catch(Exception e) {
            Logger.writeJava(e.getStackTrace(),e.getMessage());
        }
        
		return query;
	}
	
	
	/**
	 * Build a sub query string containing the data recorded by the signal tower ping
	 * @param sensorId identifies the reading to an associated ping sensor
	 * @param cId identifies the reading to a device on which the sensor resides
	 * @param stmt required to run queries against the database
	 * @param signTowerSensor the internal structure representing the ping from signal tower
	 * @param crTime the creation time stored with the reading
	 * @return String append-able query detail based on data stored in the signTowerSensor structure
	*/
	private String insertTowerPingReadings(int sensorId, int cId, Statement stmt, SignalTowerSensor signTowerSensor, int crTime) {
		// Status mapping: 1 becomes 0, anything above 1 becomes 1, and 0 or negative values pass
		// through unchanged. Status 3 on sensor 12 with time row 99 gives "(1, 12, 80, 99, 1)".
		// The reading type is always 80, and a disabled ping gives "".
		String query = new String();
		
		if (signTowerSensor.getEnabled() == 1) {
			try {
				//status 1 is stored as 0, anything above 1 as 1
				int sta = signTowerSensor.getStatus();
				if (sta == 1)
					sta = 0;
				 else if (sta > 1)
					sta = 1;
				query = "(" + sta + ", " + sensorId + ", 80, " + crTime + ", " + signTowerSensor.getEnabled() + ")";
			} catch (NullPointerException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		return query;
	}
	
	
	/**
	 * Build a sub query string containing the data recorded by the signal tower
	 * @param sensorId identifies the reading to an associated light sensor
	 * @param cId identifies the reading to a device on which the sensor resides
	 * @param stmt required to run queries against the database
	 * @param towerSensor the internal structure representing the reading from signal tower
	 * @param crTime the creation time stored with the reading
	 * @return String append-able query detail based on data stored in the towerSensor structure
	*/
	private String insertTowerLightReadings(int sensorId, int cId, Statement stmt, SignalTowerSensor towerSensor, int crTime) {
		// An enabled light gives "(status, sensorId, type, crTime, 1)", so status 2 and type 5
		// give "(2, 12, 5, 99, 1)"; otherwise the result is "".
		String query = new String();
		
		if (towerSensor.getEnabled() == 1) {
			try {
				query = "(" + towerSensor.getStatus() + ", " + sensorId + ", " + towerSensor.getType() + ", " + crTime + ", " + towerSensor.getEnabled() + ")";
			} catch (NullPointerException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		return query;
	}
	
	
	/**
	 * Build a sub query string containing the data recorded by the sensor
	 * @param sensorId identifies the reading to an associated sensor
	 * @param cId identifies the reading to a device on which the sensor resides
	 * @param stmt required to run queries against the database
	 * @param sensorSen the internal structure representing the reading from a sensor
	 * @param isOwsen when true the humidity reading is stored disabled and a heat index reading is added
	 * @param crTime the creation time stored with the readings
	 * @return String append-able query detail based on data stored in the sensorSen structure
	*/
	private String insertDigitalReadings(int sensorId, int cId, Statement stmt, DigitalSensor sensorSen, boolean isOwsen, int crTime) {
		// Builds one to four tuples for an enabled sensor, "" otherwise. Types 16, 38 and 0 start
		// with the Celsius temperature as reading type 1, type 32 with volts as type 4, and any
		// other type with value 0.0 as type 0.
		String query = new String();
		
		if (sensorSen.getEnabled() == 1) {
			try {
				double status = 0.0;
				int sensorType = sensorSen.getType();
				
				//There are a variety of 1 Wire Device types currently supported.
				int st = 0;
				if (sensorType == 16 || sensorType == 38 || sensorType == 0) {
					//temperature reading
					status = sensorSen.getTempC();
					st = 1;
				} else if (sensorType == 32) {
					//volts reading
					status = sensorSen.getVolts();
					st = 4;
				}
				
				query = "(" + Format.formatDouble(status) + ", " + sensorId + ", " + st + ", " + crTime + ", " + sensorSen.getEnabled() + ")";
				// Type 38 adds humidity as type 2, stored with enabled 0 when isOwsen is true, and
				// then a heat index as type 3 only when isOwsen is true. With isOwsen true it
				// yields "(T, 7, 1, 99, 1),(H, 7, 2, 99, 0),(X, 7, 3, 99, 1)", each value passed
				// through Format.formatDouble.
				if (sensorType == 38) {
					//humidity reading
					status = sensorSen.getHumid();
					st = 2;
					int sEnabled = 0;
					if (!isOwsen)
						sEnabled = sensorSen.getEnabled();
					query = query.concat(",(" + Format.formatDouble(status) + ", " + sensorId + ", " + st + ", " + crTime + ", " + sEnabled + ")");
					if (isOwsen) {
						//heat index reading
						status = sensorSen.getHeat();
						st = 3;
						query = query.concat(",(" + Format.formatDouble(status) + ", " + sensorId + ", " + st + ", " + crTime + ", " + sensorSen.getEnabled() + ")");
					}
				} else if (sensorType == 32) {
					//amps, watts and volt-amps readings
					double amps = sensorSen.getAmps();
					// Type 32 adds amps as type 5, watts as type 6 and volt-amps as type 7, four
					// tuples in all.
					st = 5;
					query = query.concat(",(" + Format.formatDouble(amps) + ", " + sensorId + ", " + st + ", " + crTime + ", " + sensorSen.getEnabled() + ")");
					double watts = sensorSen.getWatts();
					st = 6;
					query = query.concat(",(" + Format.formatDouble(watts) + ", " + sensorId + "," + st + ", " + crTime + ", " + sensorSen.getEnabled() + ")");
					double voltAmps = sensorSen.getVa();
					st = 7;
					query = query.concat(",(" + Format.formatDouble(voltAmps) + ", " + sensorId + ", " + st + ", " + crTime + ", " + sensorSen.getEnabled() + ")");
				}
			} catch (NullPointerException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		return query;
	}
	
	
	/**
	 * Build a sub query string containing the data recorded by the sensor.
	 * @param sensorId identifies the reading to an associated sensor
	 * @param cId identifies the reading to a device on which the sensor resides
	 * @param stmt required to run queries against the database
	 * @param switchSensor the internal structure representing the reading from a switch sensor
	 * @param crTime the creation time stored with the reading
	 * @return String append-able query detail based on data stored in the switchSensor structure
	 */
	private String insertSwitchReadings(int sensorId, int cId, Statement stmt, SwitchSensor switchSensor, int crTime) {
		// An enabled switch gives "(status, sensorId, 41, crTime, 1)", for example "(0, 8, 41, 99,
		// 1)"; a disabled one gives "".
		String query = new String();
		if (switchSensor.getEnabled() == 1) {
			try {
				//values: status, sensor id, switch reading type, created on, enabled
				query = "(" + switchSensor.getStatus() + ", " + sensorId + ", 41, "  + crTime + ", " + switchSensor.getEnabled() + ")";
			} catch (NullPointerException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		return query;
	}
	

	
	

	
	// Delete in progress 
	
	private String insertInternalReadings(int readingID, int devID, Statement sqlStatement, InternalSensor sensorData, int sampleTime)
	{
		// Builds the value tuples for an enabled internal sensor, "" otherwise. readingID is the
		// sensor id and sampleTime the reading-time id.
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
				
				// Type 38 gives three tuples, temperature as type 1, humidity as 2 and heat index
				// as 3, all with the sensor's enabled value.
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
				else if (sensorType == 16)
				{
					// Add the temperature value
					value = sensorData.getTempC();
					queryValues = queryValues.concat("(" + Format.formatDouble(value) + ", " + sensorID + ", " + 1 +
							", " + sampleTime + ", " + sensorData.getEnabled() + ")");
				}
				else if (sensorType == 65)
				{
					// Add the analog value
					value = sensorData.getAnalog();
					// Type 65 stores the analog value with reading type 65.
					queryValues = queryValues.concat("(" + Format.formatDouble(value) + ", " + sensorID + ", " + 65 + 
							", " + sampleTime + ", " + sensorData.getEnabled() + ")");
				}
				else if (powerFlood != null)
				{
					// Checked only after the numeric types, so a power or flood sensor whose own
					// type is 38, 16 or 65 is written as that type instead. Power gives one tuple
					// of type 41. Any other non-null value gives the flood state as type 8 and the
					// cable state as type 9.
					if (powerFlood.compareTo("power") == 0)
					{
						// Add the power state; status 1 is stored as 0, higher values as 1
						int sensorStatus = 41;
						int sensorValue = sensorData.getStatus();
						// Status mapping as in insertTowerPingReadings: 1 becomes 0 and values
						// above 1 become 1, so status 2 gives "(1, 5, 41, 99, 1)".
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
	
	/**
	 * An enabled sensor gets two tuples: its temperature, and its battery value as reading type
	 * 10. Only type 16 reads a temperature, written as reading type 1. Any other type writes 0.0
	 * with its own type number, so type 38 gives "(F(0.0), 4, 38, 99, 1),(F(B), 4, 10, 99, 1)",
	 * where F is Format.formatDouble.
	 */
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
	
	/**
	 * Inserts one web access row with escaped URL, IP, user agent and referer, unless DBLogger
	 * reports logging stopped. A null or empty referer is stored as "", while a null URL is passed
	 * on as null.
	 */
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
	
	/**
	 * Active connection count from the static pool; needs the constructor to have built poolMgr.
	 */
	public static int getNumberConnections()
	{
		return poolMgr.getActiveConnections();
	}
	
	/**
	 * Derived from dbType: 0 to 3 give their display names, while 4 and any other code give
	 * "Embedded".
	 */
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
	
	/**
	 * Case-insensitive mapping onto the codes for "embedded", "mysql", "postgresql", and "sql
	 * server" or "mssql". Null, "odbc" and anything else give H2_DB. Only dbType changes;
	 * dbTypeString and the dialect object keep their values.
	 */
	public static void setDBType(String dbtype)
	{
		if (dbtype != null)
		{
			if (dbtype.compareToIgnoreCase("embedded") == 0)
				setDBType(H2_DB);
			else if (dbtype.compareToIgnoreCase("mysql") == 0)
				setDBType(MYSQL_DB);
			else if (dbtype.compareToIgnoreCase("postgresql") == 0)
				setDBType(POSTGRESQL_DB);
			else if (dbtype.compareToIgnoreCase("sql server") == 0 || dbtype.compareToIgnoreCase("mssql") == 0)
				setDBType(MSSQL_DB);
			else
				setDBType(H2_DB);
		}
		else
			setDBType(H2_DB);
		
	}
	
	/**
	 * Stores the code as given, with no range check.
	 */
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
	
	/**
	 * Treats pw as Base64 text and keeps the decoded form in password; null and "" store "". The
	 * decoded bytes are turned into a String by SettingsUtilities.byteArrayToString.
	 */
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
	
	/**
	 * Returns password Base64-encoded again, the form setPassword accepts; getBytes uses the
	 * platform default charset. An empty or null password gives "".
	 */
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
	
	/**
	 * The plain password, as used for pooled and direct connections.
	 */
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
	
	/**
	 * Dialect built by the latest constructor; null when the settings could not be read.
	 */
	public static Database getDatabase()
	{
		return database;
	}
	
	/**
	 * True while any delete method or clearLogfile is between its start and its finally block;
	 * overlapping calls share the one flag, so the first to finish clears it.
	 */
	public static boolean getDeleteProgress()
	{
		return deleteInProgress;
	}
}
