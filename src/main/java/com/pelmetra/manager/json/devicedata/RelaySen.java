/*
 * Builds and holds a device's relay outputs. populate turns each JSON object of an array into a
 * RelaySensor, stores it under consecutive position numbers and adds its read-enabled count to a
 * running total. Lookups and size then read the same synchronized sorted map.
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

public class RelaySen implements Serializable{
	public SortedMap<Integer, RelaySensor> sensors;
	private int numReadEnabled;
	
	public RelaySen(){
		this.sensors = Collections.synchronizedSortedMap(new TreeMap<Integer, RelaySensor>());
		this.numReadEnabled = 0;
	}
	
	/** This function takes a JSONArray and populates a class from it
	* @return ID of next populated position */
	public int populate(JSONArray jarray, int position){
		JSONObject jsonObject = null;

		for(int i = 0; i < jarray.length(); i++){
			
			try {
				jsonObject = jarray.getJSONObject(i);
			} catch (JSONException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			RelaySensor relays = new RelaySensor(jsonObject, position);
			
			// RelaySensor counts one reading for a non-empty status key, so each element adds at
			// most one.
			this.numReadEnabled += relays.getNumReadEnabled();
			
			sensors.put(position, relays);
			position++;
		}
		// The result is the next free position: starting at 5 with three elements gives 8, so the
		// caller can number later groups after the relays.
		return position;
	}
	
	public RelaySensor getSensor(int sensorID){		
		return sensors.get(sensorID);
	}
	
	public Sensor getBasicSensor(int sensorID){
		if(sensors.get(sensorID) != null)
			return sensors.get(sensorID);
		return null;
	}

	/**
	 * Accessor method to get sensors
	 * 
	 */
	public SortedMap<Integer, RelaySensor> getSensors() {
		return sensors;
	}
	
	public int getSize(){
		return sensors.size();
	}
	
	public int getTotalReadEnabled(){
		return numReadEnabled;
	}
}
