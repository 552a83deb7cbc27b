/*
 * Collects InternalSensor objects parsed from JSON arrays into a synchronized sorted map keyed by
 * a running sensor number. Across calls it keeps two running aggregates: the total read-enabled
 * count and whether any sensor reported alarm code 4.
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

public class InternalSen implements Serializable {

    public SortedMap<Integer, InternalSensor> sensors;

    private int numReadEnabled = 0;

    private boolean alertStatus = false;

    public InternalSen() {
        super();
        sensors = Collections.synchronizedSortedMap(new TreeMap<Integer, InternalSensor>());
    }

    /**
     * Keys start at i and advance by one per element, and the returned value is the next free key,
     * so chained calls number sensors consecutively; e.g. i=3 with two elements stores keys 3 and
     * 4 and returns 5. An existing key is replaced but its old count stays in the total, and
     * alertStatus is never reset to false.
     */
    public int populate(JSONArray arr, int i) {
        JSONObject c = null;
        InternalSensor sensor;
        for (int j = 0; j < arr.length(); j++) {
            try {
                c = arr.getJSONObject(j);
            } catch (JSONException e) {
                Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
            sensor = new InternalSensor(c);
            if(sensor.getAlarm() == 4)
                alertStatus = true;
            numReadEnabled += sensor.getNumReadEnabled();
            sensors.put(i, sensor);
            i++;
        }
        return i;
    }

    public InternalSensor getSensor(int i) {
        return sensors.get(i);
    }
    
    public Sensor getBasicSensor(int i) {
        if(sensors.get(i) != null)
            return sensors.get(i);
        
        return null;
    }

    public SortedMap<Integer, InternalSensor> getSensors() {
        return sensors;
    }

    public int getSize() {
        return sensors.size();
    }

    public int getTotalReadEnabled() {
        return numReadEnabled;
    }

    public boolean getAlertStatus() {
        return alertStatus;
    }

}
