package com.pelmetra.manager.jdbc;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import org.h2.jdbc.JdbcSQLException;

/**
 * This class is what is handling the connections
 * to the database and also sending data to them.
 */
public class JDBCDriver {
	
	//objects we need
	private static MiniConnectionPoolManager poolMgr;
	
	private static Database database;
	
	public static boolean deleteInProgress = false;
	
	
	//CHECKSTYLE:OFF
	public void deleteAlertData(String mac, String fromDate, String toDate, int acknowledged)
	{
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
				
				boolean deleteAllDev = false;
				int deviceID = -1;
				
				if(mac != null)
				{
					Tracer.traceLog("deleteAlertData", "Attempting to delete logged alert data " +
									"associated with device with mac: " + mac, Logger.INFO);
					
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
						querySQLOne = database.addLimit(querySQLOne, originalQuerySQLOne, 0, queryRows, "ALERT_INST_ID");
						Tracer.traceLog("deleteAlertData", "Current index is " + currentIndex, Logger.INFO);
						Tracer.traceLog("deleteAlertData", "Current rowCount is " + rowNumber, Logger.INFO);
						Tracer.traceLog("deleteAlertData", "Before main select query.", Logger.INFO);
						
						try
						{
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
					
					statementDevice = connection.prepareStatement(devSQL);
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
				
				statement2 = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
				while(!finished)
				{
					boolean donePriorToReadingRead = false;
					int index = 0;
					
					while(!donePriorToReadingRead)
					{
						ResultSet rs2 = null;
						
						String queryRead = database.getReadIdBefore(mac);
						
						if(devSQL != null && !devSQL.equals(""))
						{
							queryRead += " AND " + devSQL;
						}
						
						queryRead = database.addLimit(queryRead, queryRead, index, 1000, "READ_ID");
						rs2 = statement2.executeQuery(queryRead);
						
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
								int id = rs2.getInt("read_id");
							
								Statement statement4 = connection.createStatement();
								String qSQL = database.getReadingDelete(id);
								statement4.execute(qSQL);
							}
						
							index += rowNumber;
						}
						
						rs2.close();
					}
					
					statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					String queryCount = database.getReadIdBefore(mac);
					
					if(devSQL != null && !devSQL.equals(""))
					{
						queryCount += " AND " + devSQL;
					}
					
					ResultSet rsCount = statement.executeQuery(queryCount);
					rsCount.last();
					rows = rsCount.getRow();
					
					statement.close();
					
					if(rows <= 0)
					{
						finished = true;
					}
				}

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
		Connection connection = getConnection();
		
		Statement scrollableStmnt = null;
		Statement deleteAlertStmnt = null;
		PreparedStatement devsFinderStmnt = null;
		
		if(connection != null)
		{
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
					
					devsFinderStmnt = connection.prepareStatement(devSQL);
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
						
						devSQL += "ALERTS.DEVID='" + devID + "'";
					}
					
					// close the range of devices
					devSQL += ")";
				}
				
				
				scrollableStmnt = connection.createStatement();
				boolean finished = false;
				
				int index = 0;
				
				scrollableStmnt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
				deleteAlertStmnt = connection.createStatement();
				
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
							deleteAlertStmnt.execute(alertActionDeleteSQL);
						}
						
						index += recordSetSize;
					}
					
					rsAlertIDs.close();
				}
				
				deleteAlertStmnt.close();
				Statement deleteStmnt = connection.createStatement();
			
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
				
				statement.close();
				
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
	
}
