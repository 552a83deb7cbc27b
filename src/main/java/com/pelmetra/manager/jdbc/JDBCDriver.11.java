package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.json.devicedata.DigitalSensor;
import com.pelmetra.manager.json.devicedata.RelaySen;
import com.pelmetra.manager.json.devicedata.RelaySensor;
import com.pelmetra.manager.json.devicedata.SignalTower;
import com.pelmetra.manager.json.devicedata.SignalTowerSen;
import com.pelmetra.manager.json.devicedata.SignalTowerSensor;
import com.pelmetra.manager.json.devicedata.SwitchSensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import org.h2.jdbc.JdbcSQLException;

public class JDBCDriver {
	private static Database database;
	
	
	/**
	 * Update or insert the ping sensors of a signal tower device and build the reading values for them
	 * @param cId the id of the device to which the sensors belong
	 * @param stmt required to run queries against the database
	 * @param signalTowerSensor the signal tower data holding the pings
	 * @param crTime the creation time stored with each reading
	 * @return the comma separated reading values, or null if none were built
	 */
	private String insertDevicePings(int cId, Statement stmt, SignalTowerSen signalTowerSensor, int crTime) {
		ResultSet rs = null;
		String query = null;
		int addComma = 0;
		
		try {
			//A Device's Signal Tower pings map
			SortedMap sortedMap = signalTowerSensor.getPings();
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
		ResultSet rs = null;
		String query = null;
		int addComma = 0;
		
		try {
			//A relay device's sensor map
			SortedMap sortedMap = relaySen.getSensors();
			synchronized (sortedMap) {
				Set sensorKeys = sortedMap.keySet();
				
				Iterator sensit = sensorKeys.iterator();
				Integer indexInteger;
				while (sensit.hasNext()) {
					//We now have a handle on a specific relay device sensor
					indexInteger = (Integer) sensit.next();
					RelaySensor relaySensor = (RelaySensor)sortedMap.get(indexInteger);
					String com = new String();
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
				
				int toverType = signalTower.getAttachType();
				
				//Attempt to update any existing, else insert a new signal tower and return the new index for light reading insertion
				int res = -1;
                
                try {
					Tracer.traceLog("insertSignalTower", "Updating tower sensor: " + label + " for sensor_id: " + indexInteger + 
                            " on device: " + cId, Logger.INFO);
					res = stmt.executeUpdate(database.getSensorUpdate(database.escapeString(label), toverType, "", 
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
								
									SortedMap towerSen = signalTower.getLights();
									Set tiiter = towerSen.keySet();
									Iterator tit = tiiter.iterator();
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
						String sensorInsert = database.getSensorInsert(database.escapeString(signalTower.getLabel()), toverType, indexInteger, cId, 0, 0, 0, signalTower.getEnabled(), 0);
						
						Tracer.traceLog("insertSignalTower", "Inserting tower sensor: " + signalTower.getLabel() + " for sensor_id: (should use " + 
								indexInteger + "?,  using = " + indexInteger +
								" on device: " + cId, Logger.INFO);
						
						try {
							stmt.execute(sensorInsert, Statement.RETURN_GENERATED_KEYS);
							rs = null;
                            
                            try {
								//Resultset and InsertDataTower
								rs = stmt.getGeneratedKeys();
								if(rs.next()) {

									SortedMap towerSen = signalTower.getLights();
									//Traverse the tower's light map
									Set tiiter = towerSen.keySet();
									Iterator tit = tiiter.iterator();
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
	
}
