package com.pelmetra.manager.jdbc;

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

public class JDBCDriver {

	private static Database database;
	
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
				clearAlertStatement = dbConnection.createStatement();
				
				alarmStateResultSet = getStatusStatement.executeQuery(database.getAlertCheckStatus());
				
				if(alarmStateResultSet != null) {
					boolean atLastRecord = false;
					int alertsCleared = 0;
					String clearTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format((new Date()));
					Tracer.traceLog("checkLoggedAlarmStatus", "Checking previously logged alarms.", Logger.INFO);
					
					if(alarmStateResultSet.next()) {
						do {
							try {
								int alertInstance = alarmStateResultSet.getInt(1);
								String entryDate = alarmStateResultSet.getString(2);
								int alertId = alarmStateResultSet.getInt(3);
								Tracer.traceLog("checkLoggedAlarmStatus", "alarm inst: " + alertInstance + " entry_date: " + entryDate + " alert_id: " + alertId, Logger.INFO);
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

}
