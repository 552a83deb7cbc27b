/*
 * Fills a wireless sensor from a JSON object in populate; the constructor only sets defaults and
 * ignores both arguments. Component arrays are parsed first: the digital array, then the two
 * switch arrays into one shared switch container. Each parse takes the running key counter and
 * returns the next one, and each array is removed from the object afterwards. The remaining scalar
 * keys are then read into fields and the inherited values 1 to 4. The alert flag and read count
 * combine the components' results with this sensor's own readings, and the final key counter is
 * returned to the caller.
 */
package com.pelmetra.manager.json.devicedata;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Wireless sensor object, contains information on the wireless sensor and its switch or digital components.
 */
public class WirelessSensor extends Sensor implements Serializable{
	private boolean alertStatus;
	private String serial;  //The 12-digit serial
	private String timestamp;  //Timestamp reported for the sensor
	private int updates;
	private int alarm;  //What alarm status the wireless sensor is in.
	private double highf;
	private double lowf;
	private double highc;
	private double lowc;
	private int readEnabled;
	DigitalSen wdigital;  //The digital components of the wireless sensor
	SwitchSen wswitch;  //The switch components of the wireless sensor
	/**
	 * populate must run before hasDigitals, hasSwitches, getDigitals or getSwitches are useful,
	 * since the component containers are created only there.
	 */
	public WirelessSensor(JSONObject jo, int currentKey) {
		alertStatus = false;
		readEnabled = 0;
		alarm = 0;
		updates = 0;
		timestamp = null;
		serial = null;
		highf = 0.00;
		lowf = 0.00;
		lowc = 0.00;
	}

	public int populate(JSONObject jo, int currentKey) {
		try {
			String key;
			// Fresh containers on each call, so populating again drops components read earlier.
			wdigital = new DigitalSen();
			wswitch = new SwitchSen();

			//Process digital components first
			if(jo.isNull("digi_sen") == false) {
				// The returned counter is passed on to the switch parse, so keys keep advancing
				// across all components in order.
				currentKey = wdigital.populate(jo.getJSONArray("digi_sen"), currentKey);
				boolean temp = wdigital.getAlertStatus();
				// The flag is only ever raised here, never cleared, so one alerting component
				// marks the whole sensor.
				if(temp == true)  //If an alert status was found
					alertStatus = temp;
				readEnabled += wdigital.getTotalReadEnabled();
				// Removed so the scalar loop below skips the array; this changes the caller's
				// JSONObject.
				jo.remove("digi_sen");
			}

			//Then switch components
			if(jo.isNull("swit_sen") == false) {
				currentKey = wswitch.populate(jo.getJSONArray("swit_sen"), currentKey);
				boolean temp = wswitch.getAlertStatus();
				if(temp == true)  //If an alert status was found
					alertStatus = temp;
				readEnabled += wswitch.getTotalReadEnabled();
				jo.remove("swit_sen");
			}

			//Finally switch components
			if(jo.isNull("switch_sen") == false) {
				// Feeds the same container as swit_sen, so entries from both keys end up together.
				currentKey = wswitch.populate(jo.getJSONArray("switch_sen"), currentKey);
				boolean temp = wswitch.getAlertStatus();
				if(temp == true)  //If an alert status was found
					alertStatus = temp;
				readEnabled += wswitch.getTotalReadEnabled();
				jo.remove("switch_sen");
			}

			Iterator<String> keys = jo.keys();
			while(keys.hasNext()) {
				key = keys.next().toString();
				// Null, JSON null or empty values are skipped and only traced.
				if(jo.get(key) != null && jo.isNull(key) == false && jo.get(key).toString().compareTo("") != 0) {
					if(key.compareTo("enabled") == 0)
						setEnabled(Integer.parseInt(jo.get(key).toString()));
					else if(key.compareTo("updates") == 0)
						updates = Integer.parseInt(jo.get(key).toString());
					else if(key.compareTo("battery") == 0) {
						// Readings map to inherited slots: tempc to value 1, tempf to value 2,
						// battery to value 3, rssi to value 4. Each adds one to the read count,
						// and the getters below read the slots back.
						double value = Double.parseDouble(jo.get(key).toString());
						incReadEnabled();
						setValue3(value);
					}
					else if(key.compareTo("timestamp") == 0)
						timestamp = jo.get(key).toString();
					else if(key.compareTo("serial") == 0)
						serial = jo.get(key).toString();
					else if(key.compareTo("alarm") == 0)
						alarm = Integer.parseInt(jo.get(key).toString());
					else if(key.compareTo("label") == 0)
						setLabel(jo.get(key).toString());
					else if(key.compareTo("type") == 0)
						setType(Integer.parseInt(jo.get(key).toString()));
					else if(key.compareTo("updates") == 0)
						updates = Integer.parseInt(jo.get(key).toString());
					else if(key.compareTo("tempf") == 0) {
						double value = Double.parseDouble(jo.get(key).toString());
						incReadEnabled();
						setValue2(value);
					}
					else if(key.compareTo("tempc") == 0) {
						double value = Double.parseDouble(jo.get(key).toString());
						incReadEnabled();
						setValue1(value);
					}
					else if(key.compareTo("highf") == 0)
						highf = Double.parseDouble(jo.get(key).toString());
					else if(key.compareTo("lowf") == 0)
						lowf = Double.parseDouble(jo.get(key).toString());
					else if(key.compareTo("highc") == 0)
						highc = Double.parseDouble(jo.get(key).toString());
					else if(key.compareTo("lowc") == 0)
						lowc = Double.parseDouble(jo.get(key).toString());
					else if(key.compareTo("rssi") == 0) {
						int value = Integer.parseInt(jo.get(key).toString());
						incReadEnabled();
						setValue4(value);
					}
				}
				else {
					Tracer.traceLog("WirelessSensor", "*************************************", Logger.INFO);
					Tracer.traceLog("WirelessSensor", "Parameter (" + key + ") was empty!", Logger.INFO);
					Tracer.traceLog("WirelessSensor", "*************************************", Logger.INFO);
				}
			}

			// Checked after the loop because key order is not fixed; a disabled sensor reports
			// zero reads, including those added by its components.
			if(getEnabled() == 0)
				readEnabled = 0;
		} catch (NumberFormatException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (JSONException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		// Returned even after a caught failure, so the caller continues numbering from the last
		// key a component handed back; fields set before the failure are kept.
		return currentKey;
	}

	public boolean hasDigitals() {
		if(wdigital.getSize() > 0)
			return true;
		return false;
	}

	public boolean hasSwitches() {
		if(wswitch.getSize() > 0)
			return true;
		return false;
	}

	public DigitalSen getDigitals() {
		return wdigital;
	}

	public SwitchSen getSwitches() {
		return wswitch;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getSerial() {
		return serial;
	}

	public double getBattery() {
		return getValue3();
	}

	public String getStringBattery() {
		// Formatting is left to Format.formatDouble; the string getters below do the same for
		// their values.
		return Format.formatDouble(getBattery());
	}

	public int getAlarm() {
		return alarm;
	}

	public int getUpdates() {
		return updates;
	}

	public double getTempF() {
		return getValue2();
	}

	public String getStringTempF() {
		return Format.formatDouble(getTempF());
	}

	public double getTempC() {
		return getValue1();
	}

	public String getStringTempC() {
		return Format.formatDouble(getTempC());
	}

	public double getHighF() {
		return highf;
	}

	public String getStringHighF() {
		return Format.formatDouble(getHighF());
	}

	public double getLowF() {
		return lowf;
	}

	public String getStringLowF() {
		return Format.formatDouble(getLowF());
	}

	public double getHighC() {
		return highc;
	}

	public String getStringHighC() {
		return Format.formatDouble(getHighC());
	}

	public double getLowC() {
		return lowc;
	}

	public String getStringLowC() {
		return Format.formatDouble(getLowC());
	}

	public int getSignalStrength() {
		return (int)getValue4();
	}

	public int getNumReadEnabled() {//Total number of read values - applies to sensors with more than one value
		return readEnabled;
	}

	public void incReadEnabled(){
		readEnabled++;
	}

	public boolean getAlertStatus() {  //Whether or not it is alerting.
		return alertStatus;
	}
}
