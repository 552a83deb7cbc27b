/*
 * Builds a switch sensor of type 41 from one JSON object, reading the enabled, alarm, label and
 * status keys and ignoring the rest. Status is stored as value 1, returned truncated to int by
 * getStatus, and counts as one read value. A JSONException is logged and leaves the object partly
 * filled.
 */
package com.pelmetra.manager.json.devicedata;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Switch sensor object containing information on switch sensors.
 */
public class SwitchSensor extends Sensor implements Serializable {
	private int alarm;
	private int readEnabled;
	public SwitchSensor(JSONObject jo) {
		try {
			String key;
			readEnabled = 0;
			alarm = 0;
			setType(41);
			Iterator<String> keys = jo.keys();
			while(keys.hasNext()) {
				key = keys.next().toString();
				// A key is used only if its value is present, not JSON null and not empty text;
				// otherwise it is just traced.
				if(jo.get(key) != null && jo.isNull(key) == false && jo.get(key).toString().compareTo("") != 0) {
					if(key.compareTo("enabled") == 0) {
						setEnabled(Integer.parseInt(jo.get(key).toString()));
					}
					else if(key.compareTo("alarm") == 0) {
						alarm = Integer.parseInt(jo.get(key).toString());
					}
					else if(key.compareTo("label") == 0) {
						setLabel(jo.get(key).toString());
					}
					else if(key.compareTo("status") == 0) {
						int value = Integer.parseInt(jo.get(key).toString());
						incReadEnabled();
						setValue1(value);
					}
				}
				else {
					Tracer.traceLog("SwitchSensor", "*************************************", Logger.INFO);
					Tracer.traceLog("SwitchSensor", "Parameter (" + key + ") was empty!", Logger.INFO);
					Tracer.traceLog("SwitchSensor", "*************************************", Logger.INFO);
				}
			}
			// Done after the loop because keys arrive in no fixed order, so a disabled sensor
			// reports zero read values even if status came before enabled.
			if(getEnabled() == 0){
				readEnabled = 0;
			}
		} catch (JSONException e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} 
	}

	public int getAlarm(){
		return alarm;
	}

	public int getStatus(){
		return (int)getValue1();
	}

	public int getNumReadEnabled(){
		return readEnabled;
	}

	public void incReadEnabled(){
		readEnabled++;
	}
}
