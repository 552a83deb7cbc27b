/*
 * Builds an in-memory model of one device from its JSON description: the constructor hands each
 * sensor array to its group container, passing one running index through them so the sensors are
 * numbered from a single counter, and raises a device-wide alert flag when any group reports one.
 * It then reads the device's name, date and scale from the top-level keys. After construction the
 * object is only queried: getSensor searches the groups by number, sizes and read-enabled counts
 * are summed across groups, and print_sensors logs every sensor. The raw JSON is transient, so
 * only the parsed groups survive serialization.
 */
package com.pelmetra.manager.json.devicedata;

import com.pelmetra.manager.applet.SettingsUtilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedMap;

public class DeviceData implements Serializable {
	/**
	 * The constructor's input, returned by getJson; being transient, it reads back as null after
	 * deserialization.
	 */
	private transient JSONObject original;
	/**
	 * Same object as original, but assigned only after all sensor groups parsed without a
	 * JSONException; also transient.
	 */
	private transient JSONObject device;
	private DigitalSen digital;
	private SwitchSen switches;
	private InternalSen internal;
	private WirelessSen wireless;
	private SignalTowerSen stower;
	private RelaySen relay;

	private String name;
	private String date;
	private int scale;
	/**
	 * Next free sensor number; each populate, setLights or setPing call receives it and returns
	 * the updated value.
	 */
	private int index = 1;
	/**
	 * Only the value 11 changes parsing, by moving the digital group after the switches.
	 */
	private int type;
	/**
	 * Parsing never touches this; it starts at 0 and changes only through incNumReadings.
	 */
	private int numReadings = 0;
	/**
	 * Set during construction once any group reports an alert, and never cleared.
	 */
	private boolean alertStatus = false;

	public JSONObject getJson() {
		return this.original;
	}

	public void incNumReadings() {
		numReadings++;
	}

	public int getNumReadings() {
		return numReadings;
	}

	/**
	 * Looks the sensor index up in the internal, digital, switch, wireless
	 * and signal tower sensors, in that order.
	 *
	 * @return the sensor found, or null if none has that index
	 */
	public Sensor getSensor(int sensor_id) {
		// Groups are tried in a fixed order and the first non-null result is returned, so an
		// earlier group would shadow a later one holding the same number; relays are not searched.
		Sensor one = null;
		try {
			one = internal.getBasicSensor(sensor_id);
			if (one != null) {
				return one;
			}
		} catch (NullPointerException e) {
			// A NullPointerException is logged and the search moves on to the next group instead
			// of failing.
			Tracer.traceLog(
					"getSensor",
					"NullPointerException: sensor index " + sensor_id
							+ " was not a internal sensor", Logger.INFO);
		}
		try {
			one = digital.getBasicSensor(sensor_id);
			if (one != null) {
				return one;
			}
		} catch (NullPointerException e) {
			Tracer.traceLog("getSensor", "NullPointerException: sensor index "
					+ sensor_id + " was not a digital sensor", Logger.INFO);
		}
		try {
			one = switches.getBasicSensor(sensor_id);
			if (one != null) {
				return one;
			}
		} catch (NullPointerException e) {
			Tracer.traceLog("getSensor", "NullPointerException: sensor index "
					+ sensor_id + " was not a switch sensor", Logger.INFO);
		}
		try {
			one = wireless.getBasicSensor(sensor_id);
			if (one != null) {
				return one;
			}
		} catch (NullPointerException e) {
			Tracer.traceLog("getSensor", "NullPointerException: sensor index "
					+ sensor_id + " was not a wirless sensor", Logger.INFO);
		}
		try {
			// Towers are matched through getTower rather than getBasicSensor.
			one = stower.getTower(sensor_id);
			if (one != null) {
				return one;
			}
		} catch (NullPointerException e) {
			Tracer.traceLog("getSensor", "NullPointerException: sensor index "
					+ sensor_id + " was not a signal tower sensor",
					Logger.INFO);
		}
		Tracer.traceLog("getSensor", "No sensor was found with the index of "
				+ sensor_id, Logger.INFO);
		// Reached only when every group returned null or threw.
		return null;

	}

	/**
	 * Logs every sensor at INFO level, including the digital and switch sensors nested inside each
	 * wireless sensor and the lights of each signal tower.
	 */
	public void print_sensors() {
		InternalSensor one_internal;
		DigitalSensor one_digital;
		SwitchSensor one_switch;
		WirelessSensor one_wireless;
		SignalTower one_tower;
		SignalTowerSensor one_light;
		SignalTowerSensor one_ping;
		SortedMap pings;
		SortedMap inter;
		SortedMap digi;
		SortedMap switc;
		SortedMap wirl;
		SortedMap towers;
		SortedMap light;

		Tracer.traceLog("print_sensors", "testing print of sensors",
				Logger.INFO);
		Tracer.traceLog("print_sensors", "accessing device " + name,
				Logger.INFO);

		// Each group has its own try, so a NullPointerException stops logging for that group only
		// and the following groups are still logged.
		try {
			inter = internal.getSensors();
			// getSensors hands out the group's synchronized map, and its iterator is only guarded
			// while the loop holds that map's own lock, as every loop here does.
			synchronized (inter) {
				Iterator keys = (inter.keySet()).iterator();

				Integer key;
				while (keys.hasNext()) {
					key = (Integer) keys.next();
					one_internal = (InternalSensor) inter.get(key);
					Tracer.traceLog("print_sensors", "Internal Sensor: "
							+ one_internal.getLabel() + " has a ID of: " + key
							+ " and a " + "tempf of "
							+ one_internal.getTempF(), Logger.INFO);
				}
			}
		} catch (NullPointerException e) {

		}

		try {
			digi = digital.getSensors();
			synchronized (digi) {
				Iterator keys = (digi.keySet()).iterator();

				Integer key;
				while (keys.hasNext()) {
					key = (Integer) keys.next();
					one_digital = (DigitalSensor) digi.get(key);
					Tracer.traceLog("print_sensors", "Digital Sensor: "
							+ one_digital.getLabel() + " has a ID of: " + key
							+ " and a " + "value1 of " + one_digital.getTempF(),
							Logger.INFO);
				}
			}
		} catch (NullPointerException e) {

		}

		try {
			switc = switches.getSensors();
			synchronized (switc) {
				Iterator keys = (switc.keySet()).iterator();

				Integer key;
				while (keys.hasNext()) {
					key = (Integer) keys.next();
					one_switch = (SwitchSensor) switc.get(key);
					Tracer.traceLog("print_sensors", "Switch Sensor: "
							+ one_switch.getLabel() + " has a ID of: " + key
							+ " and a " + "status of "
							+ one_switch.getStatus(), Logger.INFO);
				}
			}
		} catch (NullPointerException e) {

		}

		try {
			wirl = wireless.getSensors();
			synchronized (wirl) {
				Iterator keys = (wirl.keySet()).iterator();

				Integer key;
				while (keys.hasNext()) {
					key = (Integer) keys.next();
					one_wireless = (WirelessSensor) wirl.get(key);
					Tracer.traceLog("print_sensors", "Wireless Sensor: "
							+ one_wireless.getLabel() + " has a ID of: " + key
							+ "", Logger.INFO);
					// Do wish sensors for digitals
					SortedMap wish_sane;
					// Each wireless sensor carries its own digital and switch groups, iterated
					// under their own locks while the outer wireless map's lock is still held.
					wish_sane = one_wireless.getDigitals().getSensors();
					synchronized (wish_sane) {
						Iterator wish_keys = (wish_sane.keySet()).iterator();
						Integer wish_key_2;
						while (wish_keys.hasNext()) {
							wish_key_2 = (Integer) wish_keys.next();
							one_digital = (DigitalSensor) wish_sane
									.get(wish_key_2);
							Tracer.traceLog("print_sensors",
									"WiSH sensors's Digital Sensor: "
											+ one_digital.getLabel()
											+ " has a ID of: " + wish_key_2
											+ " and a " + "tempf of "
											+ one_digital.getTempF(),
									Logger.INFO);
						}
					}
					SortedMap switch_sen;
					switch_sen = one_wireless.getSwitches().getSensors();
					synchronized (switch_sen) {
						Iterator switch_key = (switch_sen.keySet()).iterator();
						Integer swit_key_2;
						while (switch_key.hasNext()) {
							swit_key_2 = (Integer) switch_key.next();
							one_switch = (SwitchSensor) switch_sen
									.get(swit_key_2);
							Tracer.traceLog("print_sensors",
									"WiSH sensors's Switch Sensor: "
											+ one_switch.getLabel()
											+ " has a ID of: " + swit_key_2
											+ "", Logger.INFO);
						}
					}

				}
			}
		} catch (NullPointerException e) {

		}

		try {
			towers = stower.getTowers();
			synchronized (towers) {
				Iterator twr_key = (towers.keySet()).iterator();

				Integer key;
				while (twr_key.hasNext()) {
					key = (Integer) twr_key.next();
					one_tower = (SignalTower) towers.get(key);
					// Lights are held per tower, so two nested loops are needed to reach each
					// light.
					light = one_tower.getLights();
					synchronized (light) {
						Iterator light_key = (light.keySet()).iterator();
						Integer light_key_2;
						while (light_key.hasNext()) {
							light_key_2 = (Integer) light_key.next();
							one_light = (SignalTowerSensor) light
									.get(light_key_2);
							Tracer.traceLog("print_sensors",
									"Signal Tower lights: "
											+ one_light.getLabel()
											+ " has a ID of: " + light_key_2
											+ "", Logger.INFO);
						}
					}
				}
			}
		} catch (NullPointerException e) {

		}
		try {
			// Pings live in the signal tower container but in a map separate from the towers.
			pings = stower.getPings();
			synchronized (pings) {
				Iterator keys = (pings.keySet()).iterator();

				Integer key;
				while (keys.hasNext()) {
					key = (Integer) keys.next();
					one_ping = (SignalTowerSensor) pings.get(key);
					Tracer.traceLog("print_sensors", "Signal Tower pings: "
							+ one_ping.getLabel() + " has a ID of: " + key
							+ "", Logger.INFO);
				}
			}
		} catch (NullPointerException e) {

		}

	}

	/**
	 * Parses the device JSON into its sensor groups, numbering the sensors
	 * consecutively from 1, and reads the name, date and scale of the device.
	 */

	public DeviceData(JSONObject original, int type) {
		JSONArray jarray;

		// One outer try covers every group: a JSONException from any getJSONArray or getJSONObject
		// ends construction there, leaving later groups empty and name, date and scale unset.
		try {
			this.type = type;
			index = 1;
			this.original = original;
			jarray = null;

			// *************************************
			// NOTE: this is the order the json
			// will be stored!!!!
			// PLEASE DO NOT CHANGE!!!!!
			// *************************************
			// *************************************
			// INSTANTIANTE ALL SUB CLASSES
			digital = new DigitalSen();
			// With digital above, all six containers exist before any parsing, so the getters and
			// has... methods find non-null groups even when parsing stops early.
			wireless = new WirelessSen();
			switches = new SwitchSen();
			internal = new InternalSen();
			stower = new SignalTowerSen();
			relay = new RelaySen();

			// *************************************
			// PARSE ALL SENSOR VALUES AND SEND
			// TO THEIR APPROPRIATE CLASS
			// *************************************

			// *************************************
			// INTERNAL
			// *************************************
			if (!original.isNull("internal_sen")) {
				// Parsing starts at 1, so internal sensors take the lowest numbers.
				index = internal.populate(original.getJSONArray("internal_sen"),
						index);
				if (internal.getAlertStatus()) {
					alertStatus = true;
				}
			}
			// *************************************
			// DIGITAL
			// *************************************
			if (type != 11) {
				if (!original.isNull("sensor")) {
					index = digital.populate(original.getJSONArray("sensor"),
							index);
					if (digital.getAlertStatus()) {
						alertStatus = true;
					}
				}
			}
			// *************************************
			// SWITCHES
			// *************************************
			if (!original.isNull("switch_sen")) {
				index = switches
						.populate(original.getJSONArray("switch_sen"), index);
				if (switches.getAlertStatus()) {
					alertStatus = true;
				}
			}
			// type 11 numbers its digitals after the switches
			if (type == 11) {
				// Only one of the two digital branches can run for a given type, so digitals are
				// never populated twice.
				if (!original.isNull("sensor")) {
					index = digital
							.populate(original.getJSONArray("sensor"), index);
					if (digital.getAlertStatus()) {
						alertStatus = true;
					}
				}
			}
			// *************************************
			// RELAY
			// *************************************
			if (!original.isNull("relay")) {
				// Relays take numbers from the same counter but never affect alertStatus.
				index = relay.populate(original.getJSONArray("relay"), index);
			}
			// *************************************
			// SIG TOWER
			// *************************************
			if (!original.isNull("signal_twr")) {
				// org.json's getJSONArray throws JSONException when signal_twr is not an array, so
				// the catch blocks read it as a single object through setLights instead.
				try {
					jarray = original.getJSONArray("signal_twr");
					if (jarray != null) {
						index = stower.populate(jarray, index);
						if (stower.getAlertStatus()) {
							alertStatus = true;
						}
					} else {
						this.index = stower.setLights(
								original.getJSONObject("signal_twr"), index);
						if (stower.getAlertStatus()) {
							alertStatus = true;
						}
					}
				} catch (JSONException e) {
					Tracer.traceLog("DeviceData",
							"JSON exception occurred for json", Logger.INFO);
					// If signal_twr is neither an array nor an object, this getJSONObject throws
					// out of the catch to the outer handler, skipping pings, wireless sensors and
					// the device fields.
					this.index = stower.setLights(
							original.getJSONObject("signal_twr"), index);
					if (stower.getAlertStatus()) {
						alertStatus = true;
					}
				} catch (Exception e) {
					Tracer.traceLog("DeviceData",
							"Exception occurred with JSON", Logger.INFO);
					this.index = stower.setLights(
							original.getJSONObject("signal_twr"), index);
					if (stower.getAlertStatus()) {
						alertStatus = true;
					}
				}
			}
			// *************************************
			// PING
			// *************************************
			if (!original.isNull("ping")) {
				// Pings are numbered after the tower lights, from whatever index the tower step
				// returned.
				index = stower.setPing(original.getJSONArray("ping"), index);
				if (stower.getAlertStatus()) {
					alertStatus = true;
				}
				Tracer.traceLog("DeviceData", "After end of pings!, index = "
						+ index, Logger.INFO);
			}
			// *************************************
			// WIRELESS
			// *************************************
			if (!original.isNull("wireless_sen")) {
				// Wireless sensors are numbered last.
				index = wireless.populate(
						original.getJSONArray("wireless_sen"), index);
				if (wireless.getAlertStatus()) {
					alertStatus = true;
				}
			}

			// store for later use
			this.device = original;
			// read the device variables, logging any that are empty
			Iterator keys = device.keys();
			String key = "";
			while (keys.hasNext()) {
				try {
					key = keys.next().toString();
					// A value that is JSON null or renders as an empty string is only logged, so
					// the matching field keeps its default: null for name and date, 0 for scale.
					if (original.get(key) == null || original.isNull(key)
							|| (original.get(key).toString()).compareTo("") == 0) {
						Tracer.traceLog("DeviceData",
								"*************************************",
								Logger.INFO);
						Tracer.traceLog("DeviceData", "Parameter (" + key
								+ ") was empty!", Logger.INFO);
						Tracer.traceLog("DeviceData",
								"*************************************",
								Logger.INFO);
					} else {
						if ((key.toString()).compareTo("name") == 0) {
							// The name reaches nameValidator as the bytes of its string form in
							// the platform's default charset.
							this.name = SettingsUtilities.nameValidator(original.get(key
									.toString()).toString().getBytes());
						} else if ((key.toString()).compareTo("date") == 0) {
							this.date = (original.get(key.toString())
									.toString());
						} else if ((key.toString()).compareTo("scale") == 0) {
							// Scale is parsed from the value's string form, so both 5 and "5" in
							// the JSON give 5.
							this.scale = Integer.parseInt(original.get(
									key.toString()).toString());
						} else if ((key.toString()).compareTo("devtype") == 0) {
							int devtype = Integer.parseInt(original.get(
									key.toString()).toString());
						}
					}
				} catch (JSONException e) {
					// A JSONException on one key is logged and the loop moves on to the next key.
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}

			}

		} catch (JSONException e) {
			// if parsing fails, log it
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * Relays are left out of this sum, as they are in getTotalReadEnabled.
	 */
	public int getNumSensors() {
		return (digital.getSize() + switches.getSize() + internal.getSize()
				+ wireless.getSize() + stower.getSize());
	}

	public DigitalSen getDigitals() {
		return digital;
	}

	public SwitchSen getSwitches() {
		return switches;
	}

	public InternalSen getInternals() {
		return internal;
	}

	public WirelessSen getWireless() {
		return wireless;
	}

	public SignalTowerSen getTowers() {
		return stower;
	}

	public RelaySen getRelays() {
		return relay;
	}

	/**
	 * Each has... method is false for a group that was absent or empty in the JSON, or never
	 * reached because parsing stopped.
	 */
	public boolean hasDigitals() {
		if (digital.getSize() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasSwitches() {
		if (switches.getSize() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasWireless() {
		if (wireless.getSize() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasInternals() {
		if (internal.getSize() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasTower() {
		if (stower.getSize() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasRelays() {
		if (relay.getSize() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds the read-enabled counts each group accumulated while populating.
	 */
	public int getTotalReadEnabled() {
		return (internal.getTotalReadEnabled() + digital.getTotalReadEnabled()
				+ switches.getTotalReadEnabled()
				+ wireless.getTotalReadEnabled() + stower
				.getTotalReadEnabled());
	}

	/**
	 * True if any group reported an alert while the constructor ran.
	 */
	public boolean getAlertStatus() {
		return alertStatus;
	}
}
