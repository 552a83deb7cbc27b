/*
 * Models one configured alert that watches a single sensor reading, or whether a device is
 * present, and moves it between raised and cleared states. checkAlert is the entry point for each
 * scan. It merges discovered and read device data, calls updateAlertInfo, then takes the current
 * value from the ping status, an AXIS sensor, a tower member sensor or a plain sensor, and tests
 * it against the Threshold. A breach calls sendAlert, and a clear test that passes while in alert
 * calls clearAlert. A missing device or sensor is counted in missingScanCount, and once the count
 * reaches missingTimeout a disconnect alert is sent. The fields isAlert, alertTime, alertGenID and
 * alertType carry state between these calls, and updateEmailKeywords fills placeholders in the
 * messages handed to the ActionSchedule.
 */
package com.pelmetra.manager.alerts;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.thresholds.Threshold;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.ping.Ping;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.json.devicedata.Sensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.util.DMReader;

import java.io.Serializable;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Alert implements Serializable
{
	/**
	 * Configured alert id; it is passed to every ActionSchedule call and to
	 * DBLogger.logClearAlert.
	 */
	protected int id;
	/**
	 * Latest device object. checkAlert and updateAlertInfo replace it from discovery on each scan,
	 * so between scans it holds the values from the last scan.
	 */
	protected Device device;
	/**
	 * Key used to look the device up in MainDiscovery and GetData, and to address this alert's
	 * sensor status in AlertingThread.
	 */
	protected String mac;
	protected String devName;
	/**
	 * Sensor index on the device. When both sen_id and sen_value are 0, the alert is treated as a
	 * ping alert.
	 */
	protected int sen_id;
	protected String sen_name;
	/**
	 * Hyphen-joined label built by updateSenNameType; getReadType returns the text after its last
	 * hyphen.
	 */
	protected String snametype;
	/**
	 * Reading index within a plain sensor, or the member index within a tower for the member
	 * sensor types 5, 103, 7 and 84.
	 */
	protected int sen_value;
	protected int sen_type;
	/**
	 * Supplies both the alert test and the clear test used by checkAlert, and the text for the
	 * [OPERATOR] and [THRESHOLD_VALUE] keywords.
	 */
	protected Threshold thresh;
	/**
	 * True from the first send*Alert call until clearAlert, sendDisabledAlert or sendRemovedAlert
	 * runs. While it is true, repeated sends skip the database row, the counters and the save, and
	 * only repeat the actions.
	 */
	protected boolean isAlert;
	protected boolean enabled = true;
	/**
	 * A value of 0 or less means no actions are configured. A positive id with a null
	 * action_schedule is only traced.
	 */
	protected int action_schedule_id;
	protected ActionSchedule action_schedule;
	/**
	 * sendAlert sends this message as it is, after setting its notification instance id.
	 * clearEmail supplies the subject and body for normal clears.
	 */
	protected EmailMessage alertEmail;
	protected EmailMessage clearEmail;
	/**
	 * Set only by the first send of an alert episode and reset to null when the episode ends, so
	 * it marks when the episode started. It is also handed to Schedule.checkSchedule.
	 */
	protected Date alertTime;
	protected Date clearTime;
	protected boolean deviceStatus;
	protected boolean sensorStatus;
	/**
	 * When true, missing devices or sensors are counted and can raise disconnect alerts. When
	 * false, they are only traced.
	 */
	protected boolean itemMissing;
	/**
	 * For disconnect, disabled and removed alerts, chooses between the full actions and custom
	 * notifications only. Normal threshold alerts ignore it.
	 */
	protected boolean performOnMissing;
	/**
	 * Number of consecutive missing scans tolerated. With 3, the count goes 0, 1, 2, 3 over the
	 * first three missing scans and the fourth missing scan sends the alert. With 0, the first
	 * missing scan sends it.
	 */
	protected int missingTimeout;
	/**
	 * Reset to 0 by every successful read and by clearAlert. It stops rising once it reaches
	 * missingTimeout, so each later missing scan resends the alert.
	 */
	protected int missingScanCount;
	protected String name;
	protected String description;
	/**
	 * Database id returned by DBLogger.logAlert for the current episode, or 0 when there is none.
	 * It is used as the notification instance id and in the clear log.
	 */
	protected int alertGenID;

	/**
	 * Start time of the latest episode, formatted "yyyy-MM-dd HH:mm:ss"; empty until the first
	 * alert.
	 */
	protected String lastAlarm;
	protected int alarmCount;
	
	/**
	 * Time-schedule id. A value of 0 makes checkSchedule return true.
	 */
	protected int schedule_id;
	
	/**
	 * Records which send method raised the current episode, so clearAlert can build the matching
	 * clear message. clearAlert resets it to NORMAL_ALERT afterwards.
	 */
	protected int alertType;//0 = normal, 1 = device disconnect, 2 = sensor disconnect
	public static final int NORMAL_ALERT = 0;
	public static final int DEVICE_DISCONNECTED_ALERT = 1;
	public static final int SENSOR_DISCONNECTED_ALERT = 2;

	/**
	 * Builds an alert from stored configuration. It starts not in alert, with zero counters, no
	 * database id, and no action or time schedule; those are attached later through the setters.
	 */
	public Alert(int id,
				 String sen_name,
				 String snametype,
				 int sen_id, 
				 int sen_type, 
				 int sen_value, 
				 Threshold thresh, 
				 Device dev, 
				 String mac, 
				 String devName,
				 boolean enabled,
				 boolean itemMissing,
				 int missingTimeout,
				 boolean performOnMissing,
				 String name,
				 String description,
				 EmailMessage alertEmail,
				 EmailMessage clearEmail,
				 boolean deviceStatus,
				 boolean sensorStatus)
	{
		
		this.id = id;
		this.sen_id = sen_id;
		this.sen_name=sen_name;
		this.snametype = snametype;
		
		// A sensor of type 241 whose reading is 2 is stored as type 242. For example (241, 2)
		// becomes 242, while (241, 1) stays 241 and (242, 1) stays 242.
		if (sen_type == 241
			|| sen_type == 242)
		{
			if (sen_value == 2)
			{
				sen_type = 242;
			}
		}
		
		this.sen_type=sen_type;
		this.sen_value=sen_value;
		this.thresh = thresh;
		this.mac=mac;
		this.device=dev;
		this.itemMissing = itemMissing;
		this.missingTimeout = missingTimeout;
		this.missingScanCount = 0;
		this.performOnMissing = performOnMissing;
		
		this.alertType = NORMAL_ALERT;
		
		this.alertEmail = alertEmail;
		
		this.clearEmail = clearEmail;
		
		Tracer.traceLog("alert", "Alert ID: " + id);
		Tracer.traceLog("alert", "Sensor name: " + sen_name);
		// The display name prefers the live device, then the name passed in, then a fixed
		// placeholder text.
		if(device!=null)
		{
			this.devName=dev.getName();
		}
		else if(devName != null)
		{
			this.devName = devName;
		}
		else
		{
			this.devName = "Unknown Device";
		}
		Tracer.traceLog("alert", "Device name: " + this.devName);
		this.enabled = enabled;
		this.isAlert = false;
		this.name = name;
		this.description = description;
		
		this.deviceStatus = deviceStatus;
		this.sensorStatus = sensorStatus;
		this.alertGenID = 0;
		
		this.alarmCount = 0;
		this.lastAlarm = "";
		this.alertTime = null;
		this.clearTime = null;
		this.action_schedule_id = 0;
		
		//Update the status in the hash 
		if(mac != null)
		{
			// Registers this MAC and sensor pair with AlertingThread's status table. Alerts built
			// without a MAC are not registered.
			AlertingThread.addAlertSensorStatus(mac, sen_id);
		}
		
		this.schedule_id = 0;
	}
	
	/**
	 * Leaves every field at its Java default except enabled, which starts true. Callers must set
	 * the MAC, sensor, threshold and schedules before checkAlert can run.
	 */
	public Alert()
	{
		
	}
	
	/**
	 * Runs one scan of this alert. Paths that cannot read a value count missing scans, may send a
	 * disconnect alert and return without testing the threshold. Paths that read a value reset the
	 * missing count, then raise, repeat or clear the alert depending on the threshold and the
	 * schedule.
	 */
	public void checkAlert()
	{
		// Stays 0 on any path that does not read a value.
		double m_currentValue = 0;
		// The discovery entry holds the authoritative name, type and status. GetData holds the
		// read sensor data.
		Device tmpDev = MainDiscovery.getDevice(getMac());
		Tracer.traceLog("checkAlert", "Checking alert: " + getName());
		//refresh the read device data with the name, type and status
		//of the discovered device
		Device aDev = GetData.getDevData(getMac());
		// If both sources have the device, the read data takes the discovery name, type and
		// status. If only discovery has it, the discovery object is used. If only the read data
		// exists, it keeps its own status.
		if(tmpDev != null)
		{
			if(aDev != null)
			{
				aDev.setName(tmpDev.getName());
				aDev.setType(tmpDev.getType());
				aDev.setStatus(tmpDev.getStatus());
			}
			else
			{
				aDev = tmpDev;
			}
		}
		
		// updateAlertInfo can replace this.device and the sensor name and type, and it pushes this
		// alert to AlertingThread. The merged aDev still overwrites this.device below.
		updateAlertInfo(); //before we run the alert, we update the alert information
		
		if(aDev != null)
		{
			// Any status above 0 counts as present. A status of 0 or below goes to the
			// device-missing handling further down.
			if(aDev.getStatus() > 0)
			{
				//set device status
				setDeviceStatus(true);
				this.device = aDev;
				if(this.device != null && device.getStatus() != 0)
				{
					Tracer.traceLog("checkAlert", "Checking alert on device " + getDevName() + " on sensor " + getSenName());
					// For a ping alert the value tested is the device status itself. For example,
					// status 1 gives a current value of 1.0.
					if(sen_id == 0 && sen_value == 0) //this is a ping device
					{
						m_currentValue = this.device.getStatus();
						this.missingScanCount = 0;
					}
					else if(this.device != null && this.device.getType() == Device.AXIS)
					{
						Tracer.traceLog("checkAlert", "This is checking an axis camera....");
						// AXIS values are read through MainDiscovery using the named discovery
						// plugin, not from the local sensor table.
						m_currentValue = MainDiscovery.getSensorValue(
													this.device.getMacAddress(),
													sen_id,
													sen_value,
													"AXISDiscovery");
						Tracer.traceLog("checkAlert", "senid=" + sen_id + " sen_value=" + sen_value);
						Tracer.traceLog("checkAlert", "current value=" + m_currentValue + " compare to " + thresh.getThresholdValue());
						this.missingScanCount = 0;
					}
					else if(this.device != null)
					{
						//check to see if the sensor is connected and active before sending the alert
						int member = 0;
						// A sensor absent from the read data counts as a missing scan, and the
						// threshold is not tested.
						if(this.device.getSensor(sen_id) == null)
						{
							
							Tracer.traceLog("checkAlert", "Could not load sensor values, not checking the alert");
							setSensorStatus(false);
							if(getItemMissing() == true)
							{
								// Example with missingTimeout 2: the first two missing scans raise
								// the count to 2, and the third sends the alert.
								if(missingScanCount >= missingTimeout)
								{
									//send an alert saying that the device is disconnected
									if(enabled == true)
									{
										if(checkSchedule() == true)
										{
											Tracer.traceLog("checkAlert", "Sending alarm notification!");
											// A database row is created only when the episode
											// starts. Later scans while in alert resend the
											// actions under the same alertGenID.
											if(isAlert == false)
											{
												if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
												{
													alertGenID = DBLogger.logAlert(this,0,SENSOR_DISCONNECTED_ALERT);
												}
											}
											sendDisconnectedAlert();
										}
										else
										{
											Tracer.traceLog("checkAlert", "Device was determined to be disconnected, but the alert " +
													"is not in a valid alert time. Not sending any alerts.");
										}
									}
									else
									{
										Tracer.traceLog("checkAlert", "Device was determined to be disconnected, but the alert " +
												"is disabled. Not sending any alerts.");
									}
								}
								else
								{
									missingScanCount++;
								}
							}
							return; //can't perform any other diagnostic at this time
						}
						
						// Member sensor types keep a separate enabled flag on the tower member
						// chosen by sen_value.
						if(this.device.getSensor(sen_id).getType() == 
							5
							|| this.device.getSensor(sen_id).getType() ==
								103
							|| this.device.getSensor(sen_id).getType() ==
								7
							|| this.device.getSensor(sen_id).getType() ==
								84)
							{
								member = this.device.getStructure().getTowers().getTower(sen_id).getSensor(sen_value).getEnabled();
							}
							
						// For plain sensors member stays 0, so the sensor's own flag decides. For
						// member types, the alert counts as disconnected only if both the sensor
						// and the member are not enabled.
						if(this.device.getSensor(sen_id).getEnabled() != 1 && member != 1)
						{
							Tracer.traceLog("checkAlert", "Sensor has been disconnected!");
							//send the disconnect alert
							if(getItemMissing() == true)
							{
								if(missingScanCount >= missingTimeout)
								{
									//send an alert saying that the device is disconnected
									if(enabled == true)
									{
										if(checkSchedule() == true)
										{
											Tracer.traceLog("checkAlert", "Sending alarm notification!");
											if(isAlert == false)
											{
												if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
												{
													alertGenID = DBLogger.logAlert(this,0,SENSOR_DISCONNECTED_ALERT);
												}
											}
											sendDisconnectedAlert();
										}
										else
										{
											Tracer.traceLog("checkAlert", "Sensor was determined to be disconnected, but the alert " +
													"is not in a valid alert time. Not sending any alerts.");
										}
									}
									else
									{
										Tracer.traceLog("checkAlert", "Sensor was determined to be disconnected, but the alert " +
												"is disabled. Not sending any alerts.");
									}
								}
								else
								{
									missingScanCount++;
								}
							}
							setSensorStatus(false);
							return; //can't perform any other diagnostic at this time
						}
						
						Tracer.traceLog("checkAlert", "senid=" + sen_id + " sen_value=" + sen_value);
						Tracer.traceLog("checkAlert", "sensor type: " + this.device.getSensor(sen_id).getType());
						if(this.device.getSensor(sen_id).getType() == 
							5
							|| this.device.getSensor(sen_id).getType() ==
								103
							|| this.device.getSensor(sen_id).getType() ==
								7
							|| this.device.getSensor(sen_id).getType() ==
								84)		
						{
							// Member sensors always report reading index 1. Here sen_value selects
							// the member, not the reading.
							m_currentValue = this.device.getStructure().getTowers().getTower(sen_id).getSensor(sen_value)
							.getValue(1);
							
							Tracer.traceLog("checkAlert", "current sensor value: " + m_currentValue + " sensor label: " + this.device.getStructure()
							.getTowers().getTower(sen_id).getSensor(sen_value).getLabel());
						}
						else
						{
							// For a plain sensor, sen_value selects which reading of the sensor is
							// tested.
							m_currentValue = this.device.getSensor(sen_id).getValue(sen_value);
						}
						
						// A successful read resets the count, so only consecutive missing scans
						// reach missingTimeout.
						this.missingScanCount = 0;
					}
					
					if(enabled == true && this.device != null)
					{
						// While in alert the schedule is skipped entirely. A continuing breach
						// therefore still repeats the actions outside scheduled hours.
						if(checkSchedule() == true || isAlert == true)
						{
							//check the threshold when the schedule allows it, or while an alert
							//is still waiting to be cleared
							if(thresh.checkThreshold(m_currentValue) == true)
							{
								if(isAlert == false)
								{
									if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
									{
										alertGenID = DBLogger.logAlert(this,m_currentValue,NORMAL_ALERT);
									}
								}
								sendAlert();
								
								// For AXIS motion (sensor 1), once motion has lasted
								// AXIS_MOTION_HOLD seconds since alertTime, the plugin is asked
								// for "mot_update". With a hold of 30 and 45 seconds elapsed, 45
								// >= 30 and the request is sent.
								if(device.getType() == Device.AXIS && sen_id == 1)
								{
									//check to see how long this motion triggered the alert
									java.util.Date curTime = new java.util.Date();
									if(m_currentValue == 1 && ((curTime.getTime() - alertTime.getTime()) / 1000) >= AlertingThread.AXIS_MOTION_HOLD)
									{
										MainDiscovery.performDeviceRequest("mot_update", mac, "AXISDiscovery");						
									}
									else
									{
										Tracer.traceLog("checkAlert", "unable to set to clear... currentValue: " + m_currentValue + " time passed (secs): " + (((curTime.getTime() - alertTime.getTime()) / 1000) + " Axis motion hold limit: " + AlertingThread.AXIS_MOTION_HOLD));
									}
								}
							}
							else if(isAlert == true && thresh.checkClearThreshold(m_currentValue) == true)
							{
								clearAlert();
							}
							else
							{
								Tracer.traceLog("checkAlert", "No alert detected.");
							}
						}
						else
						{
							Tracer.traceLog("checkAlert", "Schedule associated with alert determined that it is NOT time to check the alert...");
						}
					}
					else if(enabled == false)
					{
						Tracer.traceLog("checkAlert", "Alert " +name + " is disabled, not checking alert status.");
					}
				}
				else
				{
					// Reached when the device object reports status 0 at this point. It is handled
					// as a missing device, so the alert raised is a device-disconnected alert
					// rather than a sensor one.
					Tracer.traceLog("checkAlert", "Device is disabled, not checking alerts");
					//set device status
					setDeviceStatus(false);
					setSensorStatus(false);
					if(getItemMissing() == true)
					{
						if(missingScanCount >= missingTimeout)
						{
							//send an alert saying that the device is disconnected
							if(enabled == true)
							{
								if(checkSchedule() == true)
								{
									if(isAlert == false)
									{
										if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
										{
											alertGenID = DBLogger.logAlert(this,0,DEVICE_DISCONNECTED_ALERT);
										}
									}
									sendDeviceDisconnectedAlert();
								}
								else
								{
									Tracer.traceLog("checkAlert", "Device was determined to be missing, but the alert " +
											"is not in a scheduled alert time. Not sending any alerts.");
								}
							}
							else
							{
								Tracer.traceLog("checkAlert", "Device was determined to be missing, but the alert " +
										"is disabled. Not sending any alerts.");
							}
						}
						else
						{
							missingScanCount++;
						}
					}
				}
			}
			else
			{
				//set device status
				setDeviceStatus(false);
				Tracer.traceLog("checkAlert", "Device not discovered, skipping alert");
				if(getItemMissing() == true)
				{
					if(missingScanCount >= missingTimeout)
					{
						//send an alert saying that the device is disconnected
						if(enabled == true)
						{
							if(checkSchedule() == true)
							{
								if(isAlert == false)
								{
									if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
									{
										alertGenID = DBLogger.logAlert(this,0,DEVICE_DISCONNECTED_ALERT);
									}
								}
								sendDeviceDisconnectedAlert();
							}
							else
							{
								Tracer.traceLog("checkAlert", "Device was determined to be missing, but the alert " +
										"is not in a scheduled alert time. Not sending any alerts.");
							}
						}
						else
						{
							Tracer.traceLog("checkAlert", "Device was determined to be missing, but the alert " +
									"is not enabled. Not sending any alerts.");
						}
					}
					else
					{
						missingScanCount++;
					}
				}
			}
		}	
		else
		{
			//set device status
			setDeviceStatus(false);
			// Neither discovery nor the read data knows this MAC.
			Tracer.traceLog("checkAlert", "Could not read device information, skipping alert");
			if(getItemMissing() == true)
			{
				if(missingScanCount >= missingTimeout)
				{
					//send an alert saying that the device is disconnected
					if(enabled == true)
					{
						if(checkSchedule() == true)
						{
							if(isAlert == false)
							{
								if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
								{
									alertGenID = DBLogger.logAlert(this,0,DEVICE_DISCONNECTED_ALERT);
								}
							}
							sendDeviceDisconnectedAlert();
						}
						else
						{
							Tracer.traceLog("checkAlert", "Device was determined to be missing, but the alert " +
									"is not in a scheduled alert time. Not sending any alerts.");
						}
					}
					else
					{
						Tracer.traceLog("checkAlert", "Device was determined to be missing, but the alert " +
								"is disabled. Not sending any alerts.");
					}
				}
				else
				{
					missingScanCount++;
				}
			}
		}
	}
	
	/**
	 * Raises or repeats a device-disconnected alert. The first call in an episode stamps
	 * alertTime, marks the sensor in alert, counts the episode and saves all alerts; later calls
	 * only repeat the actions. Unlike sendDisconnectedAlert, it leaves the discovery status
	 * unchanged.
	 */
	protected void sendDeviceDisconnectedAlert()
	{
		// The bracketed keywords in this text are filled by updateEmailKeywords when each
		// EmailMessage is built below.
		String subj = "Device ManageR - Alert In Progress On '" + getDevName() + "'";
		String body = "Device " + getDevName() + " Is Disconnected Or Not Detected.\n" +
					  "Alert Detected At: [ALERT_TIME].\n" +
					  "Click to View Current Status: http://[SERVER_IP]:[SERVER_PORT]";
		
		try
		{
			// alertTime is kept from the first send, so [ALERT_TIME] and the schedule check both
			// see when the episode began.
			if(alertTime == null)
			{
				alertTime = new Date();
				//set the sensor status as 'in alert'...
				AlertingThread.updateSensorStatusAlert(mac, sen_id);
			}
			clearTime = null;
			// Recorded so that clearAlert later sends the matching "rediscovered" message instead
			// of the configured clear email.
			alertType = DEVICE_DISCONNECTED_ALERT;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if(isAlert == false)
			{
				AlertingThread.incAlertDetected();
				this.increaseCount();
				// The episode is counted before saveAlerts, so the saved alarmCount and lastAlarm
				// already include it.
				this.lastAlarm = dateFormat.format(alertTime);
				
				//save the alerts
				AlertingThread.saveAlerts();
			}
			isAlert = true;
			
			if(action_schedule_id > 0)
			{
				Tracer.traceLog("sendDeviceDisconnectedAlert", "Alert " + id + " perform on missing: " + performOnMissing);
				if(action_schedule != null)
				{
					// Each call builds a fresh EmailMessage carrying the current alertGenID, so
					// repeated sends refer to the same database row.
					if(performOnMissing == true)
					{
						//this alert performs the configured actions
						action_schedule.performAction(getId(),
													  alertTime,
													  new EmailMessage(updateEmailKeywords(subj), updateEmailKeywords(body), getGenId()),
													  new Date(),
													  getGenId(),
													  1);
					}
					else
					{
						//this alert will not perform any actual actions, only
						//perform custom notifications
						action_schedule.performCustomNotifications(getId(),
								  new EmailMessage(updateEmailKeywords(subj), updateEmailKeywords(body), getGenId()),
								  alertTime,
								  new Date(),
								  getGenId());
					}
				}
				else
				{
					//could not load a cache of this alert actionschedule
					Tracer.traceLog("sendDeviceDisconnectedAlert", "Alert " + id + " was unable to load action schedule " + action_schedule_id);
				}
			}
			else
			{
				Tracer.traceLog("sendDeviceDisconnectedAlert", "There are no actions configured for alert, " + getName(), Logger.INFO);
			}
		}
		catch(NullPointerException e)
		{
			Tracer.traceLog("sendDeviceDisconnectedAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(Exception e)
		{
			Tracer.traceLog("sendDeviceDisconnectedAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * Raises or repeats a sensor-disconnected alert. It handles the episode start, counting and
	 * actions the same way as sendDeviceDisconnectedAlert, and also marks the discovery entry as
	 * in alert.
	 */
	protected void sendDisconnectedAlert()
	{	
		String subj = "Device ManageR - Alert In Progress On '" + getDevName() + "'";
		String body = getDevName() + ": " + "Sensor '" + getSenName() + "' Is Disconnected Or Not Detected.\n" +
					  "Alert Detected At: [ALERT_TIME].\n" +
					  "Click to View Current Status: http://[SERVER_IP]:[SERVER_PORT]";
		try
		{
			if(alertTime == null)
			{
				alertTime = new Date();
				//set the sensor status
				AlertingThread.updateSensorStatusAlert(mac, sen_id);
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if(isAlert == false)
			{
				AlertingThread.incAlertDetected();
				this.increaseCount();
				this.lastAlarm = dateFormat.format(alertTime);
				
				//save the alerts
				AlertingThread.saveAlerts();
			}
			clearTime = null;
			alertType = SENSOR_DISCONNECTED_ALERT;
			
			Device tDev = MainDiscovery.getDevice(getMac());
			if (tDev != null)
			{
				Tracer.traceLog("sendDisconnectedAlert", "status of device was: " + tDev.getStatus(), Logger.INFO);
				
				// Only a device whose status is above 0 is switched to status 3. A device with
				// status 0 or below keeps its status.
				if(tDev.getStatus() > 0)
				{
					//set the status of the device entry within the hash table with that of a device
					//that is in-alert status
					tDev.setStatus(3);
					MainDiscovery.updateAlertStatus(tDev);
				}
			}
			
			isAlert = true;
			
			if(action_schedule_id > 0)
			{
				if(action_schedule != null)
				{
					if(performOnMissing == true)
					{
						//this alert performs the configured actions
						action_schedule.performAction(getId(),
													  alertTime,
													  new EmailMessage(updateEmailKeywords(subj), updateEmailKeywords(body), getGenId()),
													  new Date(),
													  getGenId(),
													  1);
					}
					else
					{
						//this alert will not perform any actual actions, only
						//perform custom notifications
						action_schedule.performCustomNotifications(getId(),
								  new EmailMessage(updateEmailKeywords(subj), updateEmailKeywords(body), getGenId()),
								  alertTime,
								  new Date(),
								  getGenId());
					}
				}
				else
				{
					//could not load a cache of this alert actionschedule
					Tracer.traceLog("sendDisconnectedAlert", "Action " + id + " failed to load action schedule " + action_schedule_id);
				}
			}
			else
			{
				Tracer.traceLog("sendDisconnectedAlert", "There are no actions configured for alert, " + getName(), Logger.INFO);
			}
		}
		catch(NullPointerException e)
		{
			Tracer.traceLog("sendDisconnectedAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(Exception e)
		{
			Tracer.traceLog("sendDisconnectedAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * Ends any alert because the alert was disabled. It stamps clearTime, clears isAlert, logs the
	 * clear, and sends the clear action or clears the custom notifications with the final flag
	 * true. It does not reset missingScanCount, alertType or the status tables.
	 */
	public void sendDisabledAlert()
	{	
		String subj = "Device ManageR - Alert Disabled On '" + getDevName() + "'";
		String body = "Alert " + getName() + " Has Been Disabled So The Alert Has Been Cleared.\n" +
					  "Alert Disabled At: [DATETIME].\n" +
					  "Click to View Current Status: http://[SERVER_IP]:[SERVER_PORT]";
		
		try
		{
			clearTime = new Date();
			isAlert=false;
			//log the clear in the db (if required)
			if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
			{
				// The clear is logged with the episode's alertGenID, which is why alertGenID is
				// only reset at the end.
				DBLogger.logClearAlert(this.getGenId(),this.getId(),this.clearTime);
			}
			if(action_schedule_id > 0)
			{
				if (action_schedule != null)
				{
					if(performOnMissing == true)
					{
						//send the clear action
						action_schedule.performClearAction(id,
								   new EmailMessage(updateEmailKeywords(subj), updateEmailKeywords(body), this.getGenId()),
								   new Date(),
								   getGenId(),
								   true);
					}
					else
					{
						//only notifications are configured for this alarm,
						//so clear the custom notifications
						action_schedule.clearCustomNotifications(id,
								   new EmailMessage(updateEmailKeywords(subj), updateEmailKeywords(body), this.getGenId()),
								   new Date(),
								   getGenId(),
								   true);
					}
				}
				else
				{
					//could not find the action schedule (invalid action schedule id)
					Tracer.traceLog("sendDisabledAlert", "Alert " + id + " failed to load action schedule " + action_schedule_id);
				}
			}
			else
			{
				Tracer.traceLog("sendDisabledAlert", "There are no actions configured for alert, " + getName(), Logger.INFO);
			}
			// Reset only after the actions have run, so the messages and calls above still carry
			// this episode's id.
			alertTime=null;
			alertGenID = 0;
		}
		catch(NullPointerException e)
		{
			Tracer.traceLog("sendDisabledAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(Exception e)
		{
			Tracer.traceLog("sendDisabledAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * Performs the same clear steps as sendDisabledAlert, with wording for an alert that has been
	 * removed.
	 */
	public void sendRemovedAlert()
	{
		Tracer.traceLog("sendRemovedAlert", "Attempting to perform the 'removed alert' actions for Alert: " + getName(), Logger.INFO);
		String subj = "Device ManageR - Alert Removed On '" + getDevName() + "'";
		String body = "Alert " + getName() + " Has Been Removed So The Alert Has Been Cleared.\n" +
					  "Alert Removed At: [DATETIME].\n" +
					  "Click to View Current Status: http://[SERVER_IP]:[SERVER_PORT]";
		
		try
		{
			// clearTime is set before the keywords are replaced, but this body uses [DATETIME],
			// which is the time of sending.
			clearTime = new Date();
			isAlert=false;
			//log the clear in the db (if required)
			if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
			{
				DBLogger.logClearAlert(this.getGenId(),this.getId(),this.clearTime);
			}
			if(action_schedule_id > 0)
			{
				if (action_schedule != null)
				{
					if(performOnMissing == true)
					{
						//send the clear action
						action_schedule.performClearAction(id,
								   new EmailMessage(updateEmailKeywords(subj), updateEmailKeywords(body), this.getGenId()),
								   new Date(),
								   getGenId(),
								   true);
					}
					else
					{
						//only notifications are configured for this alarm,
						//so clear the custom notifications
						action_schedule.clearCustomNotifications(id,
								   new EmailMessage(updateEmailKeywords(subj), updateEmailKeywords(body), this.getGenId()),
								   new Date(),
								   getGenId(),
								   true);
					}
				}
				else
				{
					//could not find the action schedule (invalid action schedule id)
					Tracer.traceLog("sendRemovedAlert", "Alert " + id + " failed to load action schedule " + action_schedule_id);
				}
			}
			else
			{
				Tracer.traceLog("sendRemovedAlert", "There are no actions configured for alert, " + getName(), Logger.INFO);
			}
			alertTime=null;
			alertGenID = 0;
		}
		catch(NullPointerException e)
		{
			Tracer.traceLog("sendRemovedAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(Exception e)
		{
			Tracer.traceLog("sendRemovedAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * Raises or repeats a normal threshold alert. It sends the configured alertEmail rather than
	 * building a message, and runs performAction whatever performOnMissing is set to.
	 */
	protected void sendAlert()
	{		
			try
			{
				if(this.device != null)
				{
					try
					{
						Tracer.traceLog("sendAlert", "Alert in progress for " + getDevName() + " on " + getSenName());
					}
					catch(NullPointerException e)
					{
						//could not find sensor information within the device
						Tracer.traceLog("sendAlert", "Alert in progress for " + getDevName());
					}
				}
				else
				{
					Tracer.traceLog("sendAlert", "Alert in progress for " + getName() + " alert.");
				}
				
				// As in the disconnect paths, the start time and the sensor "in alert" mark are
				// set only once per episode.
				if(alertTime == null)
				{
					alertTime = new Date();
					//set the sensor status
					AlertingThread.updateSensorStatusAlert(mac, sen_id);
				}
				clearTime = null;
				alertType = NORMAL_ALERT;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if(isAlert == false)
				{
					AlertingThread.incAlertDetected();
					this.lastAlarm = dateFormat.format(alertTime);
					this.increaseCount();
					//save the alerts
					AlertingThread.saveAlerts();
				}
				
				//set the status of the device entry with the hash table to
				//alert status.
				Device tmpDev = MainDiscovery.getDevice(getMac());
				if(tmpDev != null)
				{
					if(tmpDev.getStatus() > 0)
					{
						//set the status of the device entry within the hash table with that of a device
						//that is in-alert status
						tmpDev.setStatus(3);
						MainDiscovery.updateAlertStatus(tmpDev);
					}
				}
				
				isAlert=true;
				if(action_schedule_id > 0)
				{
					if(action_schedule != null)
					{
						Tracer.traceLog("sendAlert", "alert #" + this.getId() + ": " + getName() + " is using actionschedule #" + action_schedule_id + ": " + action_schedule.getName(), Logger.INFO);
						Tracer.traceLog("sendAlert", "alert #" + this.getId() + ": " + getName() + " is alert time object: " + alertTime, Logger.INFO);
						Tracer.traceLog("sendAlert", "alert #" + this.getId() + ": " + getName() + " is alert subject: " + alertEmail.getSubject() + " alert body: " + alertEmail.getBody(), Logger.INFO);
						// The shared alertEmail object is given the current database id on every
						// send. Its text is not passed through updateEmailKeywords here.
						this.alertEmail.setNotifInstId(getGenId());
						action_schedule.performAction(getId(),alertTime,alertEmail, new Date(),getGenId(), 1);
					}
					else
					{
						//could not find the action schedule (invalid action schedule id)
						Tracer.traceLog("sendAlert", "Alert " + id + " failed to load action schedule " + action_schedule_id);
					}
				}
				else
				{
					Tracer.traceLog("sendAlert", "There are no actions configured for alert, " + getName(), Logger.INFO);
				}
			}
			catch(NullPointerException e)
			{
				Tracer.traceLog("sendAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			catch(Exception e)
			{
				Tracer.traceLog("sendAlert", "Exception when attempting to send an alert.", Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
	
	/**
	 * Replaces every [CLEAR_DATETIME] in msg with msgType. Because replaceAll treats the
	 * replacement specially, a '$' or '\' in msgType is read as a group reference or an escape
	 * character.
	 */
	private String insertClearTime(String msg, String msgType){
		// Checks for the presence of the [CLEAR_DATETIME] identifier, and replaces it with 
		// the given string if appropriate.
		if (msg.indexOf("[CLEAR_DATETIME]") != -1)
		{
			msg = msg.replaceAll("\\[CLEAR_DATETIME\\]", msgType);
		}
		return(msg);
	}
	
	/**
	 * Ends the current episode. It resets the missing count, marks the sensor clear in
	 * AlertingThread, stamps and logs clearTime, sets the discovery status to 1, and sends a clear
	 * that matches alertType. Finally it resets alertType, alertTime and alertGenID.
	 */
	protected void clearAlert()
	{
		String subj="";
		String body="";
		try
		{
			try
			{
				Tracer.traceLog("clearAlert", "Alert Cleared on " + getDevName() + " on " + getSenName() + " for alert, " + getName());
			}
			catch(NullPointerException e)
			{
				//sensor information not found
				Tracer.traceLog("clearAlert", "Alert Cleared  on alert " + getName() + " for device: " + getDevName());
			}
			// Resetting the count here means a later outage counts its missing scans from zero.
			this.missingScanCount = 0;
			AlertingThread.updateSensorStatusClear(mac, sen_id);
			isAlert=false;
			// Stamped before the messages are built so that [CLEAR_TIME] resolves in the
			// disconnect clear text.
			this.clearTime = new Date();
			//log the clear in the db (if required)
			if(!DBLogger.isStopped() && DBLogger.checkAlertsEnabled() == true)
			{
				DBLogger.logClearAlert(this.getGenId(), this.getId(), this.clearTime);
			}
			
			//set the status of the device entry within the hash table with that of a device
			//that is not in alert status
			Device tmpDev = MainDiscovery.getDevice(getMac());
			if(tmpDev != null)
			{
				// Sets status 1 whatever the entry held before, unlike the send paths, which
				// change only positive statuses.
				tmpDev.setStatus(1);
				MainDiscovery.updateAlertStatus(tmpDev);
			}
			
			if(action_schedule_id > 0)
			{
				//disconnect clears build their own message, other clears use
				//the clear email saved within the alert instance
				if(alertType == DEVICE_DISCONNECTED_ALERT)
				{
					subj = updateEmailKeywords("Device ManageR - Alert Cleared On '" + getDevName() + "'");
					body = updateEmailKeywords("Device " + getDevName() + " Has Been Rediscovered.\n" +
							"Alert Cleared At: [CLEAR_TIME].\n" +
							"Click to View Current Status: http://[SERVER_IP]:[SERVER_PORT]");
				}
				else if(alertType == SENSOR_DISCONNECTED_ALERT)
				{
					subj = updateEmailKeywords("Device ManageR - Alert Cleared On '" + getDevName() + "'");
					body = updateEmailKeywords(getDevName() + ": Sensor '" + getSenName() + "' Is Reconnected.\n" +
							"Alert Cleared At: [CLEAR_TIME].\n" +
							"Click to View Current Status: http://[SERVER_IP]:[SERVER_PORT]");
				}
				else
				{
					// The configured clear email is used as stored, without keyword replacement.
					subj = clearEmail.getSubject();
					body = clearEmail.getBody();
				}
				
				// On an AXIS device, a normal alert on sensor 1 with reading 1 sends no clear
				// action; only the action schedule's count is reset.
				if(this.device.getType() == Device.AXIS &&
						alertType != DEVICE_DISCONNECTED_ALERT &&
						alertType != SENSOR_DISCONNECTED_ALERT &&
						sen_id == 1 && sen_value == 1)
				{
					//motion detection alerts don't send any alarm clears
					Tracer.traceLog("clearAlert", "Since this is a motion detection alert we are not sending any clears");
					if(action_schedule != null)
					{
						action_schedule.resetCount();
					}
				}
				else if(action_schedule != null)
				{
					// performOnMissing affects only disconnect clears. A normal clear always calls
					// performClearAction. These calls pass false as the last argument, while the
					// disabled and removed paths pass true.
					if(alertType == DEVICE_DISCONNECTED_ALERT
						|| alertType == SENSOR_DISCONNECTED_ALERT)
					{
						//this is a disconnect clear
						if(performOnMissing == true)
						{
							action_schedule.performClearAction(id,
									   new EmailMessage(subj, body, getGenId()),
									   new Date(),
									   getGenId(),
									   false);
						}
						else
						{
							action_schedule.clearCustomNotifications(id,
																	 new EmailMessage(subj, body, getGenId()),
																	 new Date(),
																	 getGenId(),
																	 false);
						}
					}
					else
					{
						//this is a normal alarm clear
						action_schedule.performClearAction(id,
								   new EmailMessage(subj, body, getGenId()),
								   new Date(),
								   getGenId(),
								   false);
					}
				}
				else
				{
					//could not find the action schedule (invalid action schedule id)
					Tracer.traceLog("clearAlert", "Alert " + id + " failed to load actionschedule " + action_schedule_id);
				}
			}
			else
			{
				Tracer.traceLog("clearAlert", "There are no actions configured for alert, " + getName(), Logger.INFO);
			}
			
			// Reset last, because the messages above depend on alertType and on getGenId.
			alertType = NORMAL_ALERT;
			
			alertTime=null;
			alertGenID = 0;
		}
		catch(NullPointerException e)
		{
			Tracer.traceLog("clearAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(Exception e)
		{
			Tracer.traceLog("clearAlert", "Null pointer exception when attempting to send an alert." , Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * Replaces each bracketed keyword with current alert data, then lets the plugin loader replace
	 * further keywords. For example, "[DEVICE_NAME] is [CURRENT_VALUE]" with devName "Rack1" and a
	 * member reading of 1 becomes "Rack1 is On".
	 */
	public String updateEmailKeywords(String msg){
		// Replaces all known keywords within the input message.
		// Each replace operation is wrapped within a try/catch block
		// to catch null objects...

		Sensor tmpSensor = null;
		boolean memberSensor = false;
		if (this.device != null)
		{
			tmpSensor = this.device.getSensor(sen_id);
			// For member sensor types, the tower member chosen by sen_value replaces the sensor,
			// and [CURRENT_VALUE] is shown as On or Off.
			if(tmpSensor != null && (tmpSensor.getType() == 5
					|| tmpSensor.getType() == 103
					|| tmpSensor.getType() == 7
					|| tmpSensor.getType() == 84))
			{
				tmpSensor = this.device.getStructure().getTowers().getTower(sen_id).getSensor(sen_value);
				memberSensor = true;
			}
		}
		try
		{
			// Each keyword has its own try block, so a null field leaves only that keyword
			// unreplaced while the remaining keywords are still processed.
			try
			{
				// [ACTION_NOTIFY]
				if (msg.indexOf("[ACTION_NOTIFY]") != -1)
				{
					if (this.action_schedule != null)
					{
						msg = msg.replaceAll("\\[ACTION_NOTIFY\\]", this.action_schedule.getName());
					}
				}
			} 
			catch(NullPointerException e){}
			
			try
			{
				// [ALERT_NAME]
				if (msg.indexOf("[ALERT_NAME]") != -1)
				{
					msg = msg.replaceAll("\\[ALERT_NAME\\]", this.getName());
				}
			} 
			catch(NullPointerException e){}

			try
			{
				// [ALERT_TIME]
				if (msg.indexOf("[ALERT_TIME]") != -1)
				{
					// A null alertTime throws an exception that is caught, leaving [ALERT_TIME] in
					// the text as written.
					msg = msg.replaceAll("\\[ALERT_TIME\\]", this.alertTime.toString());
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			
			try
			{
				// [CLEAR_TIME]
				if (msg.indexOf("[CLEAR_TIME]") != -1)
				{
					// A null clearTime leaves [CLEAR_TIME] as written. Any other exception
					// replaces it with an empty string.
					msg = msg.replaceAll("\\[CLEAR_TIME\\]", this.clearTime.toString());
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e)
			{
				msg = msg.replaceAll("\\[CLEAR_TIME\\]", "");
			}

			try
			{
				// [CURRENT_VALUE]
				if (msg.indexOf("[CURRENT_VALUE]") != -1 && tmpSensor != null)
				{
					// The member reading is cast to int before it is compared. 1.0 or 1.7 gives
					// "On", while 0 or 2 gives "Off".
					if(memberSensor == true)
					{
						//member sensors report their value as on/off
						int onoff = (int)this.device.getStructure().getTowers().getTower(sen_id).
						getSensor(sen_value).getValue(1);
						String tmp = "Off";
						if(onoff == 1)
						{
							tmp = "On";
						}
						msg = msg.replaceAll("\\[CURRENT_VALUE\\]", tmp);
					}
					else
					{
						//this is a normal standard sensor
						msg = msg.replaceAll("\\[CURRENT_VALUE\\]", String.valueOf(tmpSensor.getValue(this.sen_value)));
						
					}
				}
			} 
			catch(NullPointerException e)
			{
				// A null sensor, tower or member blanks the keyword instead of leaving it as
				// written.
				msg = msg.replaceAll("\\[CURRENT_VALUE\\]", "");
			}
			catch(Exception e){}
			
			try
			{
				// [DATETIME] - current time
				java.util.Date curTime = new java.util.Date();
				if (msg.indexOf("[DATETIME]") != -1)
				{
					msg = msg.replaceAll("\\[DATETIME\\]", curTime.toString());
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			
			try
			{
				// [DEVICE_NAME]
				if (msg.indexOf("[DEVICE_NAME]") != -1)
				{
					msg = msg.replaceAll("\\[DEVICE_NAME\\]", this.getDevName());
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}

			try
			{
				// [OPERATOR]
				if (msg.indexOf("[OPERATOR]") != -1)
				{
					msg = msg.replaceAll("\\[OPERATOR\\]", this.thresh.getOperatorChar());
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}

			try
			{
				// [SENSOR_NAME]
				if (msg.indexOf("[SENSOR_NAME]") != -1)
				{
					msg = msg.replaceAll("\\[SENSOR_NAME\\]", this.getSenName());
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			
			try
			{
				// [SERVER_IP]
				if (msg.indexOf("[SERVER_IP]") != -1)
				{
					try
					{
						// Uses the local host address as reported by InetAddress. Any failure
						// leaves the keyword unchanged.
						msg = msg.replaceAll("\\[SERVER_IP\\]", InetAddress.getLocalHost().getHostAddress());
					} 
					catch(Exception e){}
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			
			try
			{
				// [SERVER_PORT]
				if (msg.indexOf("[SERVER_PORT]") != -1)
				{
					// The port comes from the settings.http_port property that DMReader loaded.
					// Any failure is caught and leaves the keyword as written.
					msg = msg.replaceAll("\\[SERVER_PORT\\]", DMReader.newProps.getProperty("settings.http_port"));
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			
			try
			{
				// [SENSOR_TYPE]
				if (msg.indexOf("[SENSOR_TYPE]") != -1)
				{
					// Takes the text after the last hyphen of snametype; for example
					// "Temp-Celsius" gives "Celsius".
					msg = msg.replaceAll("\\[SENSOR_TYPE\\]", this.getReadType());
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			
			try
			{
				// [THRESHOLD_VALUE]
				if (msg.indexOf("[THRESHOLD_VALUE]") != -1)
				{
					msg = msg.replaceAll("\\[THRESHOLD_VALUE\\]", String.valueOf(this.thresh.getThresholdValue()));
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			
			try
			{
				// [UNIT_IP]
				if (msg.indexOf("[UNIT_IP]") != -1)
				{
					msg = msg.replaceAll("\\[UNIT_IP\\]", this.getDevIp());
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			
			try
			{
				// [UNIT_PORT]
				if (msg.indexOf("[UNIT_PORT]") != -1 && this.device != null)
				{
					msg = msg.replaceAll("\\[UNIT_PORT\\]", String.valueOf(this.device.getPort()));
				}
			} 
			catch(NullPointerException e){}
			catch(Exception e){}
			// The plugins get the final pass. If that pass throws, the outer catch returns msg as
			// it stood before the plugin pass.
			msg = MainServer.getPluginLoader().updateKeywords(msg);
		}
		catch(Exception e)
		{
			Tracer.traceLog("updateEmailKeywords", "Unable to acquire information for replacement!\n" + e.getMessage());
		}
		return(msg);
	}
	/**
	 * Forwards aid to the attached ActionSchedule's remove method.
	 */
	public void removeActionSchedule(int aid){
		this.action_schedule.remove(aid);
	}
	
	public int getId(){
		return this.id;
	}
	public int getGenId(){
		return this.alertGenID;
	}
	public int getSenId(){
		return this.sen_id;
	}
	public Threshold getThreshold(){
		return this.thresh;
	}
	public String getMac(){
		return this.mac;
	}
	public String getName(){
		return this.name;
	}
	public String getDescription(){
		return this.description;
	}
	public Device getDevice(){
		return this.device;
	}
	public String getSenName(){
		return this.sen_name;
	}
	public int getSenValue(){
		return this.sen_value;
	}
	public String getDevName(){
		return this.devName;
	}
	/**
	 * Ping devices are read through Ping.getIP, and other devices through getStringIp. Without a
	 * device, the all-zero address string is returned.
	 */
	public String getDevIp(){
		String ip = "0.0.0.0";
		if (this.device != null)
		{
			if (this.device.getType() == Device.PING)
			{
				ip = ((Ping) this.device).getIP();
			}
			else
			{
				ip = this.device.getStringIp();
			}
		}
		return ip;
	}
	/**
	 * @return the enabled
	 */
	public boolean getEnabled() {
		return enabled;
	}
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	/**
	 * Changing the reading also rebuilds snametype, so a device must already be set.
	 */
	public void setSenVal(int val)
	{
		this.sen_value=val;
		updateSenNameType();
	}
	/**
	 * Changing the sensor also rebuilds snametype, so a device must already be set.
	 */
	public void setSenId(int id)
	{
		this.sen_id=id;
		updateSenNameType();
	}
	public void setSenType(int type)
	{
		this.sen_type=type;
	}
	public void setSenName(String name)
	{
		this.sen_name=name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public void setDevice(Device device)
	{
		this.device=device;
	}
	/**
	 * Rebuilds snametype from the current device. An AXIS sensor 1 becomes "<device name>-Motion".
	 * A ping alert becomes "<device name>-Ping" and also takes the device name as sen_name. Any
	 * other sensor becomes "label-readingLabel", taken from the sensor or its tower member.
	 */
	public void updateSenNameType()
	{
		if(this.sen_id == 1 && this.device.getType()==Device.AXIS)
		{
			snametype = this.device.getName() + "-Motion";
		}
		else if(sen_id==0&&sen_value==0)
		{
			snametype = this.device.getName() + "-Ping";
			sen_name = this.device.getName();
		}
		else
		{
			//other types of devices
			Sensor tmpSen = this.device.getSensor(sen_id);
			if(tmpSen != null)
			{
				if(this.device.getSensor(sen_id).getType() == 
					5
					|| this.device.getSensor(sen_id).getType() ==
						103
					|| this.device.getSensor(sen_id).getType() ==
						7
					|| tmpSen.getType() ==
						84)
				{
					tmpSen = this.device.getStructure().getTowers().getTower(sen_id).getSensor(sen_value);
				}
	
				// A disabled sensor or member leaves the previous snametype unchanged. For
				// example, label "Temp" with reading label "Celsius" gives "Temp-Celsius".
				if(tmpSen.getEnabled() == 1)
				{
					snametype = tmpSen.getLabel() + "-" + tmpSen.getReadingLabel(sen_value);
				}
				else
				{
					Tracer.traceLog("updateSenNameType", "Unable to update sensor name type as the sensor was disabled!");
				}
			}
			else
			{
				Tracer.traceLog("updateSenNameType", "Unable to update sensor name type as the sensor was not found!");
			}
		}
	}
	public void setMac(String mac)
	{
		this.mac = mac;
	}
	public void setThreshold(Threshold thresh)
	{
		this.thresh = thresh;
	}
	public int getSenType()
	{
		return this.sen_type;
	}
	/**
	 * Returns the text after the last hyphen of snametype, or the whole string if it has no
	 * hyphen. "A-B-C" becomes "B-C" in the first step and then "C" in the loop.
	 */
	public String getReadType()
	{
		String result=null;
		String tmp=snametype;
		if(tmp.indexOf("-")>-1)
		{
			tmp=tmp.substring(tmp.indexOf("-")+1);
		}
		result = tmp;
		do
		{
			if(tmp.indexOf("-")>-1)
			{
				tmp=tmp.substring(tmp.indexOf("-")+1);
				result = tmp;
			}	
		}while(tmp.indexOf("-")>-1);
		
		return result;
	}
	public String getSenNameType()
	{
		return this.snametype;
	}
	/**
	 * Refreshes this alert from discovery and always ends by pushing it to AlertingThread. It sets
	 * deviceStatus false when the device is missing or its status is not above 0, but it never
	 * sets deviceStatus true; checkAlert does that.
	 */
	public void updateAlertInfo()
	{
		Tracer.traceLog("updatealertinfo", "Updating alert info for device at " + getMac());
		Device tmpDev = MainDiscovery.getDevice(getMac());
		if(tmpDev != null)
		{
			// Replaced even when the device status is 0, so this.device follows discovery.
			this.device = tmpDev;
			
			if(tmpDev.getStatus() > 0)
			{
				String [] args = new String[3];
				args[0] = tmpDev.getMacAddress();
				args[1] = String.valueOf(getSenId());
				args[2] = String.valueOf(getSenValue());
				
				String []stillExists = MainDiscovery.getDeviceRequest("update_alert",
					args);
				// Only "true" or "false", in any letter case, count as an answer. A null response,
				// or anything else such as "maybe", marks the sensor as not present.
				if(stillExists == null || 
						(stillExists[0].compareToIgnoreCase("true") != 0
							&& stillExists[0].compareToIgnoreCase("false") != 0))
				{
					//The device request was most likely disabled
					setSensorStatus(false);
				}
				else
				{
					try
					{
						// For the response {"TRUE", "Temp", "3"}, the sensor is marked present,
						// named "Temp" and given type 3. For a response of "false", only the
						// status changes.
						setSensorStatus(Boolean.valueOf(stillExists[0]));
						if(stillExists[0].compareToIgnoreCase("true") == 0)
						{
							setSenName(stillExists[1]);
							// A type that is not a number throws an exception that is caught. The
							// status and name set just before it are kept.
							setSenType(Integer.parseInt(stillExists[2]));
						}
					}
					catch(Exception e)
					{
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
				
				this.devName = tmpDev.getName();
			}
			else
			{
				Tracer.traceLog("updatealertinfo", "Device is disabled!");
				setDeviceStatus(false);
			}
		}
		else
		{
			Tracer.traceLog("updatealertinfo", "Device is not found!");
			setDeviceStatus(false);
		}
		// Runs on every path, including when the device is missing, so AlertingThread always sees
		// the latest statuses.
		AlertingThread.updateAlert(this);
	}
	/**
	 * @return the isAlert
	 */
	public boolean getAlertStatus() {
		return isAlert;
	}
	/**
	 * @return the deviceStatus
	 */
	public boolean getDeviceStatus() {
		return deviceStatus;
	}
	/**
	 * @return the sensorStatus
	 */
	public boolean getSensorStatus() {
		return sensorStatus;
	}
	
	/**
	 * @param isAlert the isAlert to set
	 */
	public void setAlertStatus(boolean isAlert) {
		this.isAlert = isAlert;
	}
	/**
	 * @param deviceStatus the deviceStatus to set
	 */
	public void setDeviceStatus(boolean deviceStatus) {
		this.deviceStatus = deviceStatus;
	}
	/**
	 * @param sensorStatus the sensorStatus to set
	 */
	public void setSensorStatus(boolean sensorStatus) {
		this.sensorStatus = sensorStatus;
	}
	
	public boolean getItemMissing()
	{
		return this.itemMissing;
	}
	public void setItemMissing(boolean missing)
	{
		this.itemMissing = missing;
	}
	
	public boolean getPerformMissing()
	{
		return this.performOnMissing;
	}
	/**
	 * Sets performOnMissing, despite the getter-style name.
	 */
	public void getPerformMissing(boolean performOnMissing)
	{
		this.performOnMissing = performOnMissing;
	}
	
	public String getLastAlarm()
	{
		return this.lastAlarm;
	}
	
	public void setLastAlarm(String lastAlarm)
	{
		this.lastAlarm = lastAlarm;
	}
	
	public int getAlarmCount()
	{
		return this.alarmCount;
	}
	
	/**
	 * Called once per episode by the send methods when isAlert is still false.
	 */
	public void increaseCount()
	{
		this.alarmCount++;
	}
	
	public void setAlarmCount(int alarmCount)
	{
		this.alarmCount = alarmCount;
	}
	
	public void setMissingTimeout(int timeout)
	{
		this.missingTimeout = timeout;
	}
	
	public int getMissingTimeout()
	{
		return this.missingTimeout;
	}
	
	public EmailMessage getAlertEmail()
	{
		return this.alertEmail;
	}
	
	public EmailMessage getClearEmail()
	{
		return this.clearEmail;
	}
	
	public void setAlertEmail(EmailMessage alertEmail)
	{
		this.alertEmail = alertEmail;
	}
	
	public void setClearEmail(EmailMessage clearEmail)
	{
		this.clearEmail = clearEmail;
	}
	
	public int getScheduleId()
	{
		return this.schedule_id;
	}
	
	public void setScheduleId(int schedule_id)
	{
		this.schedule_id = schedule_id;
	}
	
	public ActionSchedule getActionSchedule()
	{
		return this.action_schedule;
	}
	
	public int getActionScheduleId()
	{
		return this.action_schedule_id;
	}
	
	public void setActionSchedule(ActionSchedule as)
	{
		this.action_schedule = as;
	}
	
	public void setActionScheduleId(int actionscheduleId)
	{
		this.action_schedule_id = actionscheduleId;
	}
	
	/* 
	 * timeframe schedule check
	 * Gets the shared application memory cache for the schedule in question
	 * and checks if the alert can continue to process data. If the schedule id
	 * is 0, then no schedule is set and we assume true.
	 */
	public boolean checkSchedule() 
	{
		Tracer.traceLog("alert-checkSchedule", "Within alert, " + name + ", checking schedule id: " + this.schedule_id);
		if(this.schedule_id > 0)
		{
			Schedule s = AlertingThread.getSchedule(this.schedule_id);
			Tracer.traceLog("alert-checkSchedule", "Within alert, " + name + ", passing alertTime: " + alertTime);
			// Passes the episode start time, which is null when no alert is in progress.
			return s.checkSchedule(alertTime);
		}
		return true;
	}
	
	public Date getAlertStartTime(){
		// Returns null outside an alert episode.
		return alertTime;
	}
}
