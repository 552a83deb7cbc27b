/*
 * Collects a device's signal towers and ping targets in two synchronized sorted maps that share
 * one numbering of positions. populate and setLights add whole towers, each built through
 * SignalTower.setLights, and setPing adds ping entries. All three return the next free position so
 * the caller can chain them. Each one adds to a shared read-enabled total, and the add methods
 * only ever raise the tower-enabled and alert flags to true.
 */
package com.pelmetra.manager.json.devicedata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class SignalTowerSen implements Serializable{
	private SortedMap<Integer, SignalTower> towers;
	private SortedMap<Integer, SignalTowerSensor> pings;
	private int numReadEnabled;
	private boolean alertStatus;
	private boolean towersEnabled;
	
	public SignalTowerSen(){
		this.numReadEnabled = 0;
		this.alertStatus = false;
		this.towersEnabled = false;
		this.towers = Collections.synchronizedSortedMap(new TreeMap<Integer, SignalTower>());
		this.pings = Collections.synchronizedSortedMap(new TreeMap<Integer, SignalTowerSensor>());

	}

	/**
	 * If a tower is stored at sensorID, that tower is asked for its own output under the same
	 * number: a tower at position 3 returns its third output, green. Otherwise the ping map is
	 * searched.
	 */
	public SignalTowerSensor getSensor(int sensorID){
		SignalTowerSensor toReturn = null;
		
		if(this.towers.get(sensorID) == null){
			toReturn = this.pings.get(sensorID);
		}
		else{
			SignalTower temp2 = this.towers.get(sensorID);
			if(temp2 != null){
				toReturn = temp2.getSensor(sensorID);
			}
		}
		return toReturn;
	}
	
	public SignalTower getTower(int towerID){
		SignalTower toReturn = null;
		
		toReturn = this.towers.get(towerID);
	
		return toReturn;
	}
	
	/**
	 * Unlike getSensor, this never falls back to the pings.
	 */
	public SignalTowerSensor checkForSensor(int sensorID){
		SignalTowerSensor toReturn = null;
		
		if((this.towers != null) && (this.towers.get(sensorID) != null)){
			
			toReturn = this.towers.get(sensorID).getSensor(sensorID);
			
		}
		
		return toReturn;
	}
	
	/**
	 * Only pings are searched here; tower outputs are reached through getSensor or getTower.
	 */
	public Sensor getBasicSensor(int sensorID){	
		if(pings.get(sensorID) != null){
			return pings.get(sensorID);
		}
		
		return null;
	}

	/**
	 * Accessor method to get SignalTowers
	 * 
	 */
	public SortedMap<Integer, SignalTower> getTowers() {
		return towers;
	}
	
	public int setLights(JSONObject jsonObject, int position){
		SignalTower st = new SignalTower();
		st.setLights(jsonObject);
			
		this.numReadEnabled += st.getTotalReadEnabled();
			
		towers.put(position, st);
		
		if(st.getTowerEnabled()){
			this.setTowerEnabled(true);
		}
		
		return (position + 1);
	}
	
	public int populate(JSONArray jarray, int position){
		JSONObject jsonObject = null;
		
	
		for(int i = 0; i < jarray.length(); i++){
		
			try {
				jsonObject = jarray.getJSONObject(i);
			} catch (JSONException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			SignalTower st = new SignalTower();
			st.setLights(jsonObject);
			
			this.numReadEnabled += st.getTotalReadEnabled();
			
			towers.put(position, st);
			
			if(st.getTowerEnabled()){
				this.setTowerEnabled(true);
			}
			position++;
		}

		return position;
	}
	
	public int setPing(JSONArray jarray, int position){
		JSONObject jsonObject = null;
		SignalTowerSensor ping = null;
	
		for(int i = 0; i < jarray.length(); i++){
		
			try {
				jsonObject = jarray.getJSONObject(i);
			} catch (JSONException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}

			try{
				if(jsonObject.get("ip") == null  || jsonObject.isNull("ip") || jsonObject.get("ip").toString().compareTo("") == 0){
					// Without an ip, the label is built from the position, so position 13 gives
					// "ping-1". Otherwise the ip text becomes the label.
					ping = new SignalTowerSensor(jsonObject, "ping-" + (position - 12), 112);
				} else {
					ping = new SignalTowerSensor(jsonObject, (String) jsonObject.get("ip"), 112);
				}
			
				// Status 4 on an enabled ping sets the alert flag, and nothing in this class
				// clears it again.
				if((ping.getStatus() == 4) && (ping.getEnabled() == 1)){
					this.alertStatus = true;
				}
				
				this.numReadEnabled += ping.getNumReadEnabled();
						
				// If the entry can't be built, the exception is logged and the position still
				// advances, which leaves a gap in the keys.
				pings.put(position, ping);
			
			} catch (NumberFormatException e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (JSONException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			
			position++;
		}

		return position;
	}
	
	public SortedMap<Integer, SignalTowerSensor> getPings() {
		return pings;
	}
	
	public int getSize(){
		int ret = 0;
		
		if(this.towers != null){
			// Iterating a synchronized map's key view requires holding the map's lock, so other
			// threads can't change the map in the middle of the loop.
			synchronized(this.towers){	
				Iterator<Integer> tower_it = this.towers.keySet().iterator();
				while(tower_it.hasNext()){
					SignalTower tower;
					tower = this.towers.get(tower_it.next());
					
					Tracer.traceLog("ST-getSize", "Signal Tower lights: " + tower.getLights().size());
					// Sums every tower's stored outputs and then adds the pings: two towers of
					// seven outputs plus three pings give 17.
					ret += tower.getLights().size();
					
				}
			}
		}
		
		return ret + this.pings.size();
	}
	
	public int getNumTowersEnabled(){
		Iterator<Integer> tower_it;
		SignalTower tower;
		int ret = 0;
		
		if(this.towers != null){
			synchronized(this.towers){	
				tower_it = this.towers.keySet().iterator();
				while(tower_it.hasNext()){
					tower = this.towers.get(tower_it.next());
					
					// Counts the towers that SignalTower.setLights found to have at least one
					// enabled output.
					if(tower.getTowerEnabled()){
						ret++;
					}
					
				}
			}
		}
		
		return ret;
	}
	
	public int getNumTowersSupported(){
		int ret = 0;
		
		if(this.towers != null){
			ret = this.towers.size();
		}
		
		return ret;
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
}
