/*
 * Holds a device's digital sensors in a sorted, synchronized map keyed by assigned number, filled
 * by one populate pass that also totals read-enabled counts and raises an alert flag.
 */
package com.pelmetra.manager.json.devicedata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;

import java.io.Serializable;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class DigitalSen implements Serializable {
	/**
	 * Callers iterating this map must synchronize on it.
	 */
	public SortedMap<Integer, DigitalSensor> sensors;
	private int numReadEnabled = 0;
	private boolean alertStatus = false;

	public DigitalSen() {
		sensors = Collections
				.synchronizedSortedMap(new TreeMap<Integer, DigitalSensor>());
	}

	/**
	 * Takes one number per array entry starting at index and returns the next unused one: three
	 * entries from 4 are stored as 4, 5 and 6, and 7 is returned.
	 */
	public int populate(JSONArray jarray, int index) {
		JSONObject tempobj = null;
		for (int i = 0; i < jarray.length(); i++) {
			try {
				tempobj = jarray.getJSONObject(i);
			} catch (JSONException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			DigitalSensor temp = new DigitalSensor(tempobj, index);
			// An alarm value of 4 on any sensor sets the group flag.
			if (temp.getAlarm() == 4) {
				alertStatus = true;
			}
			this.numReadEnabled += temp.getNumReadEnabled();
			this.sensors.put(index, temp);
			index++;
		}

		return index;
	}

	// Getter methods

	public DigitalSensor getSensor(int senID) {
		return (this.sensors.get(senID));
	}

	public Sensor getBasicSensor(int senID) {
		if (this.sensors.get(senID) != null) {
			return this.sensors.get(senID);
		}
		return null;
	}

	public SortedMap<Integer, DigitalSensor> getSensors() {
		return this.sensors;
	}

	public int getSize() {
		return this.sensors.size();
	}

	public int getTotalReadEnabled() {
		return this.numReadEnabled;
	}

	public boolean getAlertStatus() {
		return this.alertStatus;
	}

}
