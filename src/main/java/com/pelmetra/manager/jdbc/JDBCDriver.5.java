package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.alerts.ActionSchedule;
import com.pelmetra.manager.alerts.Alert;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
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

/**
 * Writes alert records, alert clears and scheduled task alerts to the database.
 */
public class JDBCDriver
{
	/**builds the database specific sql statements*/
	private static Database database;

	/**used for formatting dates to db format*/
	public static SimpleDateFormat databaseTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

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
		Statement st = null;
		ResultSet rs = null;
		Connection con = null;
		String query;
		int generatedKey = -1;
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
					rs = st.executeQuery(query);
					String devidstring = null;
					if(rs.next())
					{
						devidstring = rs.getString(1);
					}
					Tracer.traceLog("logAlert", "device id returned: "+devidstring, Logger.INFO);
					if(devidstring!=null)
					{
						devid = Integer.parseInt(devidstring);
					}
					if(rs!=null && !rs.isClosed())
					{
						rs.close();
					}
					//end devid retreival from logged alerts already in db

					//make all strings db safe
					String safeAlarmName = alert.getName();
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


					Tracer.traceLog("logAlert", "device mac: "+alert.getMac()+" device id: "+devid, Logger.INFO);
					//if we were unable to find the devid in the logged device database table, then
					//look up the device by mac and use all the information available to
					//put the correct device info into the logged devices table.
					if(devid == -1)
					{
						//look up the device in discovery, if it is found, then use some more info for the logged device.
						Device dev = MainDiscovery.getDevice(alert.getMac());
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
}
