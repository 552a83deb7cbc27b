package com.pelmetra.manager.jdbc;
import com.pelmetra.manager.jdbc.dbfactory.DBFactory;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import org.h2.jdbc.JdbcSQLException;

/**
 * The jdbc driver sets up a pooled data source for the rest of the program.
 */
public class JDBCDriver {
	public static int H2_DB = 0;
	public static int MYSQL_DB = 1;
	public static int POSTGRESQL_DB = 2;
	public static int MSSQL_DB = 3;
	public static int ODBC_DB = 4;

	public String driver;
	public static String dbName;
	public static int dbType;
	public static String dbTypeString;
	private static String username = "";
	private static String password = "";
	private static int dbPort = 0;
	private static String dbHostIP = "";
	public static ConnectionPoolDataSource dbDataSource;
	public String connectionURL;

	// Modify this with number of connections needed.
	private static final int maxConnections = 10;
	private static MiniConnectionPoolManager poolMgr;
	public static Properties dbProperties = null;

	private boolean isConnected;
	private static Database database;
	public static SimpleDateFormat databaseTimeFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static boolean deleteInProgress = false;

	/**
	 * This constructor will set up the connection pool, and create the
	 * database and its tables.
	 * 
	 */
	public JDBCDriver() {
		Tracer.traceLog("JDBCDriver", "Initailizing database data.",
				Logger.INFO);
		database = null;
		try {
			String dbTypeFlag = null;
			// try getting database type.
			if (DMReader.newProps.getProperty("settings.database.type") != null) {
				dbTypeFlag = DMReader.newProps.getProperty("settings.database.type");
				dbTypeString = dbTypeFlag;
			} else {
				// if we are using the embedded database then that is what is
				// displayed.
				DMReader.newProps.setProperty("settings.database.type",
						"Embedded");
				dbTypeString = "Embedded";
			}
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
			setDBType(dbTypeValue);
			dbTypeFlag = null;
			// get database name.
			if (DMReader.newProps.getProperty("settings.database.name") != null) {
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
				dbUsername = DMReader.newProps.getProperty("settings.database.pass").toString();
			} else {
				dbPassword = "";
				dbUsername = dbPassword;
			}
			setPassword(dbUsername);

			database = DBFactory.getSettings(dbTypeValue
					);
		} catch (Exception e) {
			Tracer.traceLog("JDBCDriver", "exception when creating datasource",
					Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		Tracer.traceLog("JDBCDriver", "grabbing datasource...", Logger.INFO);
		if (database != null) {
			ConnectionPoolDataSource dStack = database.getDataSource(dbName, dbHostIP, dbPort, username, password);
			if (dStack != null){
				setDataSource(dStack);
			}
			try {
				Tracer.traceLog("JDBCDriver",
						"before initializing connection pool", Logger.INFO);
				poolMgr = new MiniConnectionPoolManager(dStack, maxConnections);
				Tracer.traceLog("JDBCDriver", "Started connection pool.",
						Logger.INFO);
				Tracer.traceLog("JDBCDriver", "Creating database and tables.",
						Logger.INFO);
				createDatabase();
			} catch (Exception e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		} else {
			Tracer.traceLog("JDBCDriver",
					"Unable to initialize database object.", Logger.INFO);
		}
	}
	
	public void deleteData(String deviceMAC, String startTime, String endTime, int deletemode) {
		Tracer.traceLog("deleteData", "Attempting to erase data.", Logger.INFO);
		Connection con = getConnection();
		Statement stmt = null;
		if (con != null) {
			try {
				deleteInProgress = true;
				// create a statement.
				stmt = con.createStatement();
				Tracer.traceLog("deleteData", "Opened Database Connection.",
						Logger.INFO);

				int masterDeviceID = -1;
				boolean readsAll = false;
				Tracer.traceLog("deleteData",
						"Attempting to delete data from device " + deviceMAC,
						Logger.INFO);
				if (deviceMAC != null) {
					if (deviceMAC != null && deviceMAC.length() > 19){
						deviceMAC = deviceMAC.substring(0, 19);
					}
					// we got a device mac so we will delete data for that
					// device.

					// look up the id of the device.
					ResultSet rs = stmt.executeQuery(database.getFindDevSQL(deviceMAC));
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
					boolean noData = false;
					int currentIndex = 0;
					while (noData == false) {
						Tracer.traceLog("deleteData", "Query number "
								+ queryNumber, Logger.INFO);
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
							ResultSet rs = stmt.executeQuery(currentQuery);
							Tracer.traceLog("deleteData",
									"after main select query.", Logger.INFO);
							if (rs.next()) {
								Tracer.traceLog("deleteData",
										"Before delete queries.", Logger.INFO);
								int firstID = -1;
								int secondID = -1;
								int secondReadID = -1;
								int readID;
								boolean done = false;
								String readingDelete = "";
								do {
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
										firstID = secondID;
									}
									rowCount++;
									if (!rs.next()) {
										done = true;
									}
								} while (!done);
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
								noData = true;
							}
							rs.close();
						} catch (SQLException e) {
							Tracer.traceLog("deleteData",
									"SQL exception occurred while attempting to grab data.",
									Logger.INFO);
							Logger.writeJava(e.getStackTrace(), e.getMessage());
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
						if (rowCount < queryAmount) {
							noData = true;
						}
						queryNumber++;
					}
					Tracer.traceLog("deleteData", "deleted " + deletedCount
							+ " total ids", Logger.INFO);
					boolean removeEffected = false;
					
					Tracer.traceLog("deleteData", "In end rowCount is "
							+ rowCount + " and there were " + queryNumber
							+ " queries done.", Logger.INFO);
					Tracer.traceLog("deleteData",
							"After removing reading data.", Logger.INFO);
				} else {
					Tracer.traceLog(
							"deleteData",
							"Device with mac " + deviceMAC
									+ " not found in database!", Logger.INFO);
				}
			} catch (JdbcSQLException e) {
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
					if (rowCount < queryAmount) {
						noData = true;
					}
					queryNumber++;
				}
				Tracer.traceLog("deleteWebAccessData", "deleted " + deletedCount
						+ " total ids", Logger.INFO);
				boolean removeEffected = false;

				Tracer.traceLog("deleteWebAccessData", "In end rowCount is "
						+ rowCount + " and there were " + queryNumber
						+ " queries done.", Logger.INFO);
				Tracer.traceLog("deleteWebAccessData",
						"After removing reading data.", Logger.INFO);
			} catch (JdbcSQLException e) {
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
}
