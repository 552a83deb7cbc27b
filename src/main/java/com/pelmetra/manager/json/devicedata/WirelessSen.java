package com.pelmetra.manager.json.devicedata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds a device's wireless sensors keyed by the int key assigned in populate. It also keeps a
 * running count of readable values and an alert flag.
 */
public class WirelessSen implements Serializable {
	public SortedMap<Integer, WirelessSensor> sensors;
	private int numReadEnabled;
	private boolean alertStatus;  //Whether or not there's an alert on the sensor
	
	public WirelessSen() {
		numReadEnabled = 0;
		alertStatus = false;
		sensors = Collections.synchronizedSortedMap(new TreeMap<Integer, WirelessSensor>());
	}

	/**
	 * Builds the sensors from ja, drawing keys from currentKey. Each sensor's digital and switch
	 * children consume further keys inside WirelessSensor.populate. Returns the key counter
	 * reached after all sensors. Alarm code 4 on an enabled sensor sets alertStatus.
	 */
	public int populate(JSONArray ja, int currentKey) {
		JSONObject jo = null;
		SortedMap<String, Integer> serialsMap = Collections.synchronizedSortedMap(new TreeMap<String, Integer>());
		SortedMap<Integer, Integer> indexMap = Collections.synchronizedSortedMap(new TreeMap<Integer, Integer>());
		String serial = new String();
		JSONArray jaZeroserial = new JSONArray();
		int numNotInList = 0;
		int lastIndex = -1;
		int numFails = 0;

		// Check whether or not there was an "index" parameter.
		boolean indexCheck = false;
		// Only the first element decides the mode. If it has "index", elements are ordered by
		// index, otherwise by serial. get throws JSONException when the key is missing, and so
		// does an empty array, so indexCheck stays false.
		try {
			jo = ja.getJSONObject(0);
			if(jo.get("index") != null)  //If there was an "index" parameter
				indexCheck = true;
		} catch (JSONException e1) {
			Logger.writeJava(e1.getStackTrace(), e1.getMessage());
		}
		
		if(indexCheck == true) {  //If so do it by the indexes.
			for(int i = 0; i < ja.length(); i++) {  //For each wireless sensor
				try {
					jo = ja.getJSONObject(i);
					serial = jo.get("serial").toString();
					int index = Integer.parseInt(jo.get("index").toString());
					// These go to jaZeroserial. They fill gaps in the index sequence and are then
					// appended after the highest index. A repeated index keeps only the last
					// element with it.
					if(serial.compareTo("000000000000") == 0 || index == -1) {  //If its serial is all zeros or its index is -1 its listed after all the sensors with indexes
						jaZeroserial.put(jo);
						lastIndex = i;
						numNotInList++;
					}
					else
						indexMap.put(index, i);
				} catch (JSONException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		
			Set<Integer> indexKeys = indexMap.keySet();
			int notInListNotReached = 0;
			int contiguous = 0;
			// Iterating a synchronized map's key set requires holding the map's own lock.
			synchronized(indexMap) {
				// contiguous is the next position expected. For example, indexes 0 and 2 plus one
				// unindexed sensor produce the order: index 0, the unindexed sensor, index 2.
				for(Integer index : indexKeys) { //For every index of a wireless sensor (starts with the lowest index and works its way up.)
					if(contiguous == index)  //If this index is where it should be (contiguous)
					{
						try {
							jo = ja.getJSONObject(indexMap.get(index));
						} catch (JSONException e) {
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}
						// The sensor is stored under the key it had before the increment. The keys
						// after it go to its children.
						int currentKeyBackup = currentKey;
						currentKey++;
						WirelessSensor sen = new WirelessSensor(jo, currentKey);  //Create the sensor and add it to the map
						currentKey = sen.populate(jo, currentKey);
						if(sen.getAlarm() == 4 && sen.getEnabled() == 1)
							alertStatus = true;
						numReadEnabled += sen.getNumReadEnabled();
						sensors.put(currentKeyBackup, sen);
						contiguous++;
					}
					else  //Else fill the gap with sensors without indexes, then add this one
					{
						// Each gap slot takes the next unindexed sensor. When none are left,
						// getJSONObject throws and the catch still advances contiguous, so the
						// loop ends.
						while(contiguous != index && index > contiguous) {  //While the index is still ahead of us
							try {
								jo = jaZeroserial.getJSONObject(notInListNotReached);
								notInListNotReached++;
								int currentKeyBackup = currentKey;
								currentKey++;
								WirelessSensor sen = new WirelessSensor(jo, currentKey);
								currentKey = sen.populate(jo, currentKey);
								if(sen.getAlarm() == 4 && sen.getEnabled() == 1)
									alertStatus = true;
								numReadEnabled += sen.getNumReadEnabled();
								sensors.put(currentKeyBackup, sen);
								contiguous++;
							} catch (JSONException e) {
								Logger.writeJava(e.getStackTrace(), e.getMessage());
								contiguous++;
							}
						}
						
						//Add the sensors
						try {
							jo = ja.getJSONObject(indexMap.get(index));
						} catch (JSONException e) {
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}
						int currentKeyBackup = currentKey;
						currentKey++;
						WirelessSensor sen = new WirelessSensor(jo, currentKey);
						currentKey = sen.populate(jo, currentKey);
						if(sen.getAlarm() == 4 && sen.getEnabled() == 1)
							alertStatus = true;
						numReadEnabled += sen.getNumReadEnabled();
						sensors.put(currentKeyBackup, sen);
						contiguous++;
					}
				} //We've gone through every sensor in the current list.
			}
			
			// Unindexed sensors that were not used to fill gaps are appended after the indexed
			// ones. For example, indexes 0 and 1 plus one with index -1 give contiguous 2 < 3, so
			// that one is appended.
			if(contiguous < ja.length()) {  //We've gone through every sensor, but there are some wireless sensors without index numbers.
				for(int i = contiguous; i < ja.length(); i++) {
					indexMap.put(i, lastIndex);
					try {
						jo = jaZeroserial.getJSONObject(notInListNotReached);
						notInListNotReached++;  //Add the "not in list" index
						int currentKeyBackup = currentKey;
						currentKey++;
						WirelessSensor sen = new WirelessSensor(jo, currentKey);
						currentKey = sen.populate(jo, currentKey);
						if(sen.getAlarm() == 4 && sen.getEnabled() == 1)
							alertStatus = true;
						numReadEnabled += sen.getNumReadEnabled();
						sensors.put(currentKeyBackup, sen);
						contiguous++;
					} catch (JSONException e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
			}
		}
		else {  //If there was no index parameter, then serials will do just fine.
			for(int i = 0; i < ja.length(); i++) {
				try {
					jo = ja.getJSONObject(i);
					serial = jo.get("serial").toString();
					if(serial.compareTo("000000000000") == 0)
						jaZeroserial.put(jo);
					else
						serialsMap.put(serial, i);
				} catch (JSONException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			
			// Serial mode orders by serial string. A duplicate serial keeps only the last element
			// with it.
			Set<String> keys = serialsMap.keySet();
			for(String key : keys){
				try {
					jo = ja.getJSONObject(serialsMap.get(key));
				} catch (JSONException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
				int currentKeyBackup = currentKey;
				currentKey++;
				WirelessSensor sen = new WirelessSensor(jo, currentKey);
				currentKey = sen.populate(jo, currentKey);
				if(sen.getAlarm() == 4 && sen.getEnabled() == 1)
					alertStatus = true;
				numReadEnabled += sen.getNumReadEnabled();
				sensors.put(currentKeyBackup, sen);
				currentKey++;
			}
			
			// Sensors whose serial is twelve zeros come after all serial-sorted sensors, in array
			// order.
			for(int i = 0; i < jaZeroserial.length(); i++) {
				try {
					jo = jaZeroserial.getJSONObject(i);
				} catch (JSONException e) {
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
				WirelessSensor sen = new WirelessSensor(jo, currentKey);
				currentKey = sen.populate(jo, currentKey);
				if(sen.getAlarm() == 4 && sen.getEnabled() == 1)  //If the sensor is alert enabled and in alarm status
					alertStatus = true;
				numReadEnabled += sen.getNumReadEnabled();
				sensors.put(currentKey, sen);
				currentKey++;
			}
		}
		
		return currentKey--;
	}

	public WirelessSensor getSensor(int key) {
		return sensors.get(key);
	}

	/**
	 * Looks for the key among the wireless sensors, then among each one's digital children, then
	 * its switch children. Returns the first match, or null. The map lock is held while scanning
	 * its key set.
	 */
	public Sensor getBasicSensor(int key) {
		if(sensors.get(key) != null)
			return sensors.get(key);
		else {
			synchronized(sensors) {
				for(Integer i : sensors.keySet()) {
					WirelessSensor sen = sensors.get(i);
					if(sen.getDigitals().getSensor(key) != null) {
						DigitalSensor ds = sen.getDigitals().getSensor(key);
						if(ds != null) {
							return ds;
						}

					}

					if(sen.getSwitches().getSensor(key) != null) {
						SwitchSensor s = sen.getSwitches().getSensor(key);
						if(s != null) {
							return s;
						}
					}
				}
			}
		}


		if(sensors.get(key) != null)
			return sensors.get(key);
		else
			return null;
	}

	public SortedMap<Integer, WirelessSensor> getSensors() {
		return sensors;
	}

	public int getSize() {
		return sensors.size();
	}

	public int getTotalReadEnabled() {
		return numReadEnabled;
	}
	
	public boolean getAlertStatus() {  //Whether or not it is alerting.
		return alertStatus;
	}
}
