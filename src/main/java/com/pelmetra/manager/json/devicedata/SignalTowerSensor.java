/*
 * Represents one tower output or ping target, read from a small JSON object with enabled, status
 * and ip fields. The constructor copies those fields, stores status as Sensor's value1 and turns
 * the given key into a display label. getStatus and getFullLabel depend on that, and
 * getAbbrevLabel maps the display labels back to the short keys.
 */
package com.pelmetra.manager.json.devicedata;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;

import java.io.Serializable;

public class SignalTowerSensor extends Sensor implements Serializable{
	
	private String ip;
	private int readEnabled;
	
	public SignalTowerSensor(JSONObject jSTobject, String key, int type){
		try{
			this.readEnabled = 0;
			this.setType(type);
			
			// org.json's get throws on a missing key before isNull is checked. A missing enabled
			// field therefore jumps to the catch and skips status, ip and label.
			if(jSTobject.get("enabled") == null  || jSTobject.isNull("enabled") || jSTobject.get("enabled").toString().compareTo("") == 0){
				//do nothing
			} else {
				// The cast needs the value stored as an Integer; any other type throws
				// ClassCastException, which these catches don't handle.
				this.setEnabled((Integer) jSTobject.get("enabled"));
			}
			
			if(jSTobject.get("status") == null  || jSTobject.isNull("status") || jSTobject.get("status").toString().compareTo("") == 0){
				//do nothing
			} else {
				this.setStatus((Integer) jSTobject.get("status"));
			}
			
			// Here isNull comes first and returns true for a missing key, so a missing ip is
			// simply skipped.
			if(jSTobject.isNull("ip") || jSTobject.get("ip") == null  || jSTobject.get("ip").toString().compareTo("") == 0){
				//do nothing
			} else {
				this.setIP((String) jSTobject.get("ip"));
			}
		
			if(key != null){
				this.setLabel(key);
				// The key is stored first because getFullLabel reads it back: "RE" becomes "Red
				// Light", while unknown keys such as an ip stay as given.
				this.setLabel(this.getFullLabel());
			}
			
			// readEnabled ends at 1 for an enabled output and 0 otherwise, and the containers add
			// these up.
			if(this.getEnabled() == 1){
				this.incReadEnabled();
			}
			
			} catch (NumberFormatException e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (JSONException e) {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		
	}
	
	public int getStatus(){
		return (int) this.getValue1();
	}
	
	public void setStatus(int status){
		this.setValue1((double) status);
	}
	
	public String getIP(){
		return ip;
	}
	
	public void setIP(String ip){
		this.ip = ip;
	}
	
	public String getFullLabel(){
		String ret = this.getLabel();
		if(ret.compareToIgnoreCase("RE") == 0)
			ret = "Red Light";
		else if(ret.compareToIgnoreCase("OR") == 0)
			ret = "Orange Light";
		else if(ret.compareToIgnoreCase("GR") == 0)
			ret = "Green Light";
		else if(ret.compareToIgnoreCase("BL") == 0)
			ret = "Blue Light";
		else if(ret.compareToIgnoreCase("WH") == 0)
			ret = "White Light";
		else if(ret.compareToIgnoreCase("A1") == 0)
			ret = "Audio 1";
		else if(ret.compareToIgnoreCase("A2") == 0)
			ret = "Audio 2";
		
		return ret;
	}
	
	public String getAbbrevLabel(){
		String ret = this.getLabel();
		if(ret.compareToIgnoreCase("Red Light") == 0)
			ret = "RE";
		else if(ret.compareToIgnoreCase("Orange Light") == 0)
			ret = "OR";
		else if(ret.compareToIgnoreCase("Green Light") == 0)
			ret = "GR";
		else if(ret.compareToIgnoreCase("Blue Light") == 0)
			ret = "BL";
		else if(ret.compareToIgnoreCase("White Light") == 0)
			ret = "WH";
		else if(ret.compareToIgnoreCase("Audio 1") == 0)
			ret = "A1";
		else if(ret.compareToIgnoreCase("Audio 2") == 0)
			ret = "A2";
		
		return ret;
	}

    public int getNumReadEnabled(){
		return readEnabled;
	}

	public void incReadEnabled(){
		readEnabled += 1;
	}

}
