/*
 * Builds and holds a device's switch inputs. populate wraps each JSON object of an array in a
 * SwitchSensor, stores it under consecutive positions in a synchronized sorted map, sums the
 * read-enabled counts and raises an alert flag. The returned next position lets callers number
 * later groups after the switches.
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

public class SwitchSen implements Serializable{
	public SortedMap<Integer, SwitchSensor> sensors;
	private int numReadEnabled;
	private boolean alertStatus;
	
	public SwitchSen(){
		this.sensors = Collections.synchronizedSortedMap(new TreeMap<Integer, SwitchSensor>());
		this.numReadEnabled = 0;
		this.alertStatus = false;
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
			
			SwitchSensor relays = new SwitchSensor(jsonObject);
			
			// An alarm value of 4 on any switch sets the flag, and it stays set through later
			// calls.
			if(relays.getAlarm() == 4){
				this.alertStatus = true;
			}
			this.numReadEnabled += relays.getNumReadEnabled();
			
			sensors.put(position, relays);
			position++;
		}
		// Starting at 1 with four switches, this returns 5.
		return position;
	}
	
	public SwitchSensor getSensor(int sensorID){
		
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
	public SortedMap<Integer, SwitchSensor> getSensors() {
		return sensors;
	}
	
	public int getSize(){
		return sensors.size();
	}
	
	public int getTotalReadEnabled(){
		return this.numReadEnabled;
	}
	
	public boolean getAlertStatus(){
		return this.alertStatus;
	}
}
