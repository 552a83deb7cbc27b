package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.json.devicedata.DeviceData;
import com.pelmetra.manager.json.devicedata.DigitalSen;
import com.pelmetra.manager.json.devicedata.DigitalSensor;
import com.pelmetra.manager.json.devicedata.SwitchSen;
import com.pelmetra.manager.json.devicedata.SwitchSensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import org.h2.jdbc.JdbcSQLException;

public class JDBCDriver {
	
	private static Database database;
	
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
				stamp = format.format(date);
				
				Tracer.traceLog("logSensorData", "Attempting to log data from " + device.getName() + " at " + 
						device.getStringIp() + " stamp: " + stamp, Logger.INFO);  
					
				int devExists = -1;
				
				try
				{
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
				
				String reading = database.getPartialReadingInsert();
				boolean toExec = false;
				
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
					String tmp = insertDigitalSensors(deviceId, statement, data.getDigitals(), flagCheck, insId);
					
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
								
				if(data.hasSwitches())
				{
					String tmp = insertSwitchSensors(deviceId, statement, data.getSwitches(), insId);
					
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
						statement.execute(database.getSensorSelect(Integer.valueOf(key).intValue(), deviceId));
		
						ResultSet rs = null;
						
			    		try
			    		{
				    		rs = statement.getResultSet();
				    		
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
};
