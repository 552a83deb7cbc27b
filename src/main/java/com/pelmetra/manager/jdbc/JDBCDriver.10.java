package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.json.devicedata.DigitalSensor;
import com.pelmetra.manager.json.devicedata.InternalSen;
import com.pelmetra.manager.json.devicedata.InternalSensor;
import com.pelmetra.manager.json.devicedata.SwitchSensor;
import com.pelmetra.manager.json.devicedata.WirelessSen;
import com.pelmetra.manager.json.devicedata.WirelessSensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.SortedMap;
import org.h2.jdbc.JdbcSQLException;

public class JDBCDriver {

	/* Database that it uses */
	private static Database database;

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
		String query = new String();
		boolean added = false;
		try {
			SortedMap inventSens = inventorySensors.getSensors();
			Iterator intIt = inventSens.keySet().iterator();

			while (intIt.hasNext()) {
				Integer nextIndex = (Integer) intIt.next();
				InternalSensor sensor = (InternalSensor) inventSens.get(nextIndex);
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

		String query = null;

		int count = 1;
		boolean added = false;
		try {

			SortedMap wirelessSensorsMap = wirelessSensors.getSensors();
			Iterator wirelessIt = wirelessSensorsMap.keySet().iterator();

			while (wirelessIt.hasNext()) {

				Integer nextIndex = (Integer) wirelessIt.next();

				WirelessSensor sensor = (WirelessSensor) wirelessSensorsMap.get(nextIndex);

				if (sensor.getEnabled() == 1) {

					int tFlag = 0;
					int hFlag = 0;
					int pFlag = 0;
					int sFlag = 0;
					int xFlag = 0;

					String additionalSets = new String();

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

					if (sensor.hasDigitals()) {

						SortedMap DigitalSensorsMap = sensor.getDigitals().getSensors();

						Iterator digitalIt = DigitalSensorsMap.keySet().iterator();
						while (digitalIt.hasNext()) {

							Integer digitalNextIndex = (Integer) digitalIt.next();

							DigitalSensor digitalSensor = (DigitalSensor) DigitalSensorsMap.get(digitalNextIndex);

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

												int sensor_id = 1;

												sensor_id = rss.getInt(sensor_id);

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
}
