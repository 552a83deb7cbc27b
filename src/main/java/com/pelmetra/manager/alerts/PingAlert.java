/*
 * Specializes Alert for reachability checks. The constructor copies its settings into inherited
 * fields, picks a label from the sensor, the ping device's IP, the device's IP or its name, stores
 * it in snametype with a "-Ping" suffix, and registers the mac/sensor pair with AlertingThread.
 * checkAlert runs when the alert is enabled and is either inside its schedule or already alerting.
 * It refreshes the device from MainDiscovery by mac, derives an integer state from ping status, a
 * sensor value or device status, and lets the threshold decide whether to raise or clear the
 * alert.
 */
package com.pelmetra.manager.alerts;

import com.pelmetra.manager.alerts.thresholds.Threshold;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.ping.Ping;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.json.devicedata.Sensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;

public class PingAlert extends Alert {

	public PingAlert(int id, String name, int sen_id, int sen_value, String snametype, int sen_type,
			Threshold threshold, Device device, String mac, String devName, boolean enabled, int missingTimeout,
			String description, EmailMessage alertEmail, EmailMessage clearEmail, boolean devStatus) {

		this.id = id;
		this.thresh = threshold;
		this.device = device;
		this.mac = mac;
		this.enabled = enabled;
		this.name = name;
		this.description = description;
		this.sen_type = sen_type;
		this.sen_id = sen_id;
		this.sen_value = sen_value;
		this.snametype = snametype; // eg. snmpDisks-3
		// Both status flags start from the passed device status; the sensor lookup below may clear
		// sensorStatus.
		this.deviceStatus = devStatus;
		this.sensorStatus = devStatus;

		this.itemMissing = false;
		this.missingTimeout = missingTimeout;
		this.missingScanCount = 0;
		this.performOnMissing = true;

		this.alertEmail = alertEmail;
		this.clearEmail = clearEmail;

		// With no sensor, the label is snametype from the first '-' onward, dash included:
		// "snmpDisks-3" gives "-3". The device branches below may overwrite it.
		if (snametype != null && this.sen_id == 0 && this.sen_value == 0) {

			if (snametype.indexOf("-") > -1) {
				sen_name = snametype.substring(snametype.indexOf("-"));
			} else {
				sen_name = snametype;
			}
		}

		// Runs only when both sensor id and value are set. A missing device or structure shows up
		// as NullPointerException and, like an absent sensor, marks the sensor as down.
		if (this.sen_id != 0 && this.sen_value != 0) {

			String sensorData = null;
			String sensorValueName = null;

			try {

				Sensor s = this.device.getStructure().getSensor(this.sen_id);

				if (s != null) {
					sen_name = s.getLabel();
				} else {
					setSensorStatus(false);
				}
			} catch (NullPointerException e) {
				Tracer.traceLog("PingAlert", "sensor data was not found with mac: " + mac, Logger.INFO);
				setSensorStatus(false);
			}

		}

		// this alert is a PING type alert (device type 112)
		if (this.device != null && this.device.getType() == Device.PING) {

			this.devName = this.device.getName();
			Tracer.traceLog("PingAlert", "device host returned: " + this.device.getIp());

			// If no sensor is associated, use device IP value
			if (this.sen_id == 0 && this.sen_value == 0) {
				// An empty or null IP on the ping entry falls back to the device name.
				Ping ping = (Ping) MainDiscovery.getDevice(mac);

				if (ping != null && ping.getIP() != null && ping.getIP().compareTo("") != 0) {
					sen_name = ((ping).getIP());
				} else {
					sen_name = this.device.getName();
				}
			}

		}
		// this alert device is of another type
		else if (this.device != null) {

			this.devName = this.device.getName();
			Tracer.traceLog("PingAlert", "device host returned: " + this.device.getIp());

			// If no sensor is associated, use device IP value
			if (this.sen_id == 0 && this.sen_value == 0) {
				if (this.device.getStringIp() != null && this.device.getStringIp().compareTo("") != 0) {
					sen_name = this.device.getStringIp();
				} else {
					sen_name = this.device.getName();
				}
			}

		}

		else if (this.mac != null) {

			// With no device but a mac, the passed devName is used, or a placeholder built from
			// the mac.
			if (devName != null) {
				this.devName = devName;
			} else {
				this.devName = "Unknown Device " + this.mac;
			}

		} else {
			// With neither device nor mac, the alert name stands in for the device name.
			this.devName = name;
		}

		// Rebuilt from the label on every path, so the passed snametype only feeds the label step
		// above; e.g. label "router" gives "router-Ping".
		this.snametype = sen_name + "-Ping";

		if (device != null) {
			Tracer.traceLog("PingAlert", "device host returned: " + device.getIp());
		}

		if (this.mac != null) {
			// Registration is skipped without a mac, the same case checkAlert treats as a failed
			// ping.
			AlertingThread.addAlertSensorStatus(this.mac, this.sen_id);
		}

	}

	@Override
	public void checkAlert() {
		String method = "pingCheckAlert";
		Device dev = null;

		Tracer.traceLog(method, "Checking alert " + getName());

		if (enabled == true) {

			// An alert that is already active is checked even outside its schedule, so that it can
			// still clear.
			if ((checkSchedule() == true) || (isAlert == true)) {
				// this alerts mac address is not defined
				if (mac == null) {
					// A missing mac, like a missing discovery entry below, counts as down. Both
					// statuses go false, and the alert is logged with value 0 only on its first
					// occurrence. sendAlert is called on every such pass.
					setDeviceStatus(false);
					setSensorStatus(false);
					Tracer.traceLog(method, "Missing Mac address. Could not read ping information");
					if (!isAlert) {
						alertGenID = DBLogger.logAlert(this, 0.0, 0);
					}
					sendAlert();
					return;
				}

				dev = MainDiscovery.getDevice(mac);

				// no device was found for this mac
				if (dev == null) {
					Tracer.traceLog(method, "Could not read ping information");
					setDeviceStatus(false);
					setSensorStatus(false);
					if (!isAlert) {
						alertGenID = DBLogger.logAlert(this, 0.0, 0);
					}
					sendAlert();
					return;
				} else {
					// The freshly discovered device replaces the stored one, so the status reads
					// below are current.
					device = dev;
					setDeviceStatus(true);
					setSensorStatus(true);

				}

				Tracer.traceLog(method, "Checking alert for ping of " + getDevName());

				try {
					// The device status is the default state; ping devices and sensor-backed
					// alerts override it below.
					int state = device.getStatus();

					if (device.getType() == Device.PING) {

						Ping ping = (Ping) MainDiscovery.getDevice(device.getMacAddress());

						if (ping != null) {
							state = ping.getPingStatus();
						} else {
							// When no ping entry is found, the state is set to 3 before the
							// threshold test.
							state = 3;
						}

						Tracer.traceLog(method, "has a status of: " + state + " comparing to: " + thresh.getThresholdValue());
					} else if (sen_id != 0 && sen_value != 0) {
						Tracer.traceLog(method, "getting sensor status");
						state = (int) device.getSensor(sen_id).getValue(sen_value);
						Tracer.traceLog(method, "after getting sensor status");

						// a sensor value of 4 is treated as 0
						if (state == 4) {
							state = 0;
						}

					} // else if no sensor, or sensor value is defined, then
						// let state be device.getStatus()

					// threshold was broken
					if (thresh.checkThreshold(state)) {
						Tracer.traceLog(method, "Alert detected for " + getName() + " on device " + getDevName());

						// The isAlert check makes the database log happen once per alert, while
						// sendAlert still runs on each pass in which the threshold stays broken.
						if (isAlert != true) {
							// log that the alert happened
							alertGenID = DBLogger.logAlert(this, state, 0);
						}

						sendAlert();

					} else {

						// check for clear state
						// and be sure that this alert is currently alerting
						if ((isAlert == true) && (thresh.checkClearThreshold(state) == true)) {
							// Clearing needs both an active alert and the separate clear
							// threshold, so a state that breaks neither threshold leaves the alert
							// standing.
							Tracer.traceLog(method, "Alert cleared for " + getName() + " on device " + getDevName());

							clearAlert();
						}

					}

				} catch (NullPointerException npe) {
					// Exceptions are logged and swallowed, so checkAlert always returns normally.
					Tracer.traceLog(method, "Null pointer exception when checking ping alert.", Logger.INFO);
					Logger.writeJava(npe.getStackTrace(), npe.getMessage());
				} catch (Exception e) {
					Tracer.traceLog(method, "General exception when checking ping alert.", Logger.INFO);
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}

			} // end if time is good for schedule

			else {
				Tracer.traceLog(method, "Schedule associated with alert determined that it is NOT time to check the alert...");
			}
		} else {
			Tracer.traceLog(method, "Alert " + name + " is disabled, not checking alert status.");
		}
	}

	@Override
	public boolean checkSchedule() {
		String method = "pingCheckSchedule";

		Tracer.traceLog(method, "Within alert, " + name + ", checking schedule id: " + schedule_id);

		// A schedule_id of 0 or below means no schedule, so the check always proceeds. Otherwise
		// the schedule decides, using the time the alert started.
		if (schedule_id > 0) {

			boolean persistAlert = false;

			Schedule sched = AlertingThread.getSchedule(schedule_id);

			persistAlert = sched.checkSchedule(alertTime);

			return persistAlert;

		} else {
			return true;
		}

	}

	@Override
	public String updateEmailKeywords(String text) {

		// The device is looked up again by mac. Status 1 reads as Up and any other value as Down.
		Device dev = MainDiscovery.getDevice(this.mac);

		try {
			if (text.indexOf("[CURRENT_VALUE]") != -1) {

				String state;
				if (dev.getStatus() == 1) {
					state = "Up";
				} else {
					state = "Down";
				}

				text = text.replaceAll("\\[CURRENT_VALUE\\]", state);

			}
		} catch (NullPointerException e) {
			// A missing device surfaces here and blanks the placeholder instead of filling it; the
			// superclass then handles the remaining keywords.
			text = text.replaceAll("\\[CURRENT_VALUE\\]", "");
		}

		text = super.updateEmailKeywords(text);

		return text;
	}
}
