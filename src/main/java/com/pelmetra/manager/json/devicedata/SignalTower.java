/*
 * Models one signal tower and its seven outputs, read from a tower JSON object. setLights first
 * takes the tower's attach type, label and tower ID. It then builds SignalTowerSensor entries for
 * the red, orange, green, blue and white lights and two audio outputs, stored under keys 1 to 7 in
 * a synchronized sorted map. While building them it sums each output's read-enabled count and
 * marks the tower enabled once any output is enabled. The getters only report that state, so
 * setLights has to run first.
 */
package com.pelmetra.manager.json.devicedata;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;

import java.io.Serializable;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class SignalTower extends Sensor implements Serializable{
	private boolean towersEnabled;
	private int numReadEnabled;
	private boolean alertStatus;
	private int attach_type;
	private int tower_id;

	/**
	 * Keys run from 1 to 7 in the fixed order RE, OR, GR, BL, WH, A1, A2.
	 */
	private SortedMap<Integer, SignalTowerSensor> slights;
	
	public SignalTower(){
		this.towersEnabled = false;
		this.numReadEnabled = 0;
		this.alertStatus = false;
		
		this.attach_type = 0;
		
		this.slights = Collections.synchronizedSortedMap(new TreeMap<Integer, SignalTowerSensor>());
		// Type 84 stays only until setLights reads an attach_type, which replaces it.
		this.setType(84);
	}
	
	public SignalTowerSensor getSensor(int sensorID){
		SignalTowerSensor toReturn = null;
		SignalTowerSensor temp = null;
		
		temp = slights.get(sensorID);
		
		if(temp != null){
			toReturn = temp;
		}
		return toReturn;
	}
	
	public Sensor getBasicSensor(int sensorID){
		if(slights.get(sensorID) != null){
			return slights.get(sensorID);
		}
		return null;
	}
	
	public int setLights(JSONObject jsonObject){
		// Positions are local to this tower and start at 1, separate from the running positions
		// the containers use.
		int position = 1;
		Object obj = null;
		JSONObject object = null;
		
		try {
			// With org.json, a missing attach_type key makes get throw. Control then jumps to the
			// outer catch, which leaves the label and tower ID unset.
			obj = jsonObject.get("attach_type");
			if(obj != null){
				this.attach_type = Integer.parseInt(obj.toString());
				this.setType(this.attach_type);
			}
			
			try{
				obj = jsonObject.get("label");
				// A JSON null reads as the text "null", so that case also falls back to the
				// default label.
				if(obj != null && obj.toString().compareToIgnoreCase("null") != 0){
					this.setLabel(obj.toString());
				}
				else{
					this.setLabel("Signal Tower 1");
				}
			} catch (Exception e){
				this.setLabel("Signal Tower 1");
			}
			
			try{
				obj = jsonObject.get("tower_id");
				if(obj != null){
					this.setTowerID(Integer.parseInt(obj.toString()));
				}
				else{
					this.setTowerID(1);
				}
			} catch (Exception e){
				this.setTowerID(1);
			}
		} catch (Exception e){
		}
		
		
		try {
			object = jsonObject.getJSONObject("RE");
			// Sensor.getReadingLabel maps codes 161 to 167 to the tower light and tower audio
			// labels.
			SignalTowerSensor lights = new SignalTowerSensor(object, "RE", 161);
							
			if(lights.getEnabled() == 1){
				this.setTowerEnabled(true);
			}
				
			// Each output adds 1 when its enabled field is 1 and 0 otherwise.
			this.numReadEnabled += lights.getNumReadEnabled();
			this.slights.put(position, lights);
			
			position++;
			
			object = jsonObject.getJSONObject("OR");
			SignalTowerSensor lightso = new SignalTowerSensor(object, "OR", 162);
				
			if(lightso.getEnabled() == 1){
				this.setTowerEnabled(true);
			}
			
			this.numReadEnabled += lightso.getNumReadEnabled();
			this.slights.put(position, lightso);
			
			position++;
			
			object = jsonObject.getJSONObject("GR");
			SignalTowerSensor lightsg = new SignalTowerSensor(object, "GR", 163);
				
			if(lightsg.getEnabled() == 1){
				this.setTowerEnabled(true);
			}
			
			this.numReadEnabled += lightsg.getNumReadEnabled();
			this.slights.put(position, lightsg);
			
			position++;
			
			object = jsonObject.getJSONObject("BL");
			SignalTowerSensor lightsb = new SignalTowerSensor(object, "BL", 164);
				
			if(lightsb.getEnabled() == 1){
				this.setTowerEnabled(true);
			}
			
			this.numReadEnabled += lightsb.getNumReadEnabled();
			this.slights.put(position, lightsb);
			
			position++;
			
			object = jsonObject.getJSONObject("WH");
			SignalTowerSensor lightsw = new SignalTowerSensor(object, "WH", 165);
				
			if(lightsw.getEnabled() == 1){
				this.setTowerEnabled(true);
			}
			
			this.numReadEnabled += lightsw.getNumReadEnabled();
			this.slights.put(position, lightsw);
				
			position++;
			
			object = jsonObject.getJSONObject("A1");
			SignalTowerSensor lightsa1 = new SignalTowerSensor(object, "A1", 166);
				
			if(lightsa1.getEnabled() == 1){
				this.setTowerEnabled(true);
			}
			
			this.numReadEnabled += lightsa1.getNumReadEnabled();
			this.slights.put(position, lightsa1);
				
			position++;
			
			object = jsonObject.getJSONObject("A2");
			SignalTowerSensor lightsa2 = new SignalTowerSensor(object, "A2", 167);
				
			if(lightsa2.getEnabled() == 1){
				this.setTowerEnabled(true);
			}
			
			this.numReadEnabled += lightsa2.getNumReadEnabled();
			this.slights.put(position, lightsa2);
				
			position++;
			
			
		} catch (JSONException e) {
			// A missing colour object ends the sequence here: outputs already added stay, and the
			// later ones are skipped.
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		// Returns one past the last key used: 8 when all seven outputs were built, or 1 when the
		// first one failed.
		return position;
	}
	
	public SortedMap<Integer, SignalTowerSensor> getLights() {
		return slights;
	}
	
	public int getSize(){
		return slights.size();
	}
	
	public int getTotalReadEnabled(){
		return this.numReadEnabled;
	}
	
	public boolean getAlertStatus(){
		return alertStatus;
	}
	
	public boolean getTowerEnabled(){
		return this.towersEnabled;
	}
	
	public void setTowerEnabled(boolean on){
		this.towersEnabled = on;
	}
	
	public int getAttachType(){
		return this.attach_type;
	}
	
	public void setAttachType(int a_t){
		this.attach_type = a_t;
	}
	
	public void setTowerID(int id){
		this.tower_id = id;
	}
	
	public int getTowerID(){
		return this.tower_id;
	}
}
