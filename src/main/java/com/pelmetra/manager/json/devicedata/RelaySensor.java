package com.pelmetra.manager.json.devicedata;

import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Always typed 82, which getReadingLabel shows as Relay Output, and always enabled.
 */
public class RelaySensor extends Sensor implements Serializable{	
	int relay_id;
	private int readEnabled;
	/**
	 * This field is transient, so getJson returns null after the object is deserialized.
	 */
	private transient JSONObject json;
		
	//Getter
	public JSONObject getJson(){
		return this.json;
	}

	public RelaySensor(JSONObject jsonObj, int position){
		try{
		    this.readEnabled = 0;
			this.setEnabled(1);
			this.setType(82);
			
			Object obj = null;
			Iterator<?> it = jsonObj.keys();
			String key = "";
			
			this.json = jsonObj;
			
			//loop through all the key value pairs to get the data
			while(it.hasNext()){
				// Keys holding null, JSON null or an empty string are logged and skipped.
				key = it.next().toString();
				//make sure we don't go in here if there isn't information to even put in
				if(jsonObj.get(key) == null  || jsonObj.isNull(key) || jsonObj.get(key).toString().compareTo("") == 0){
					Tracer.traceLog("AnalogSensor", "*************************************", Logger.INFO);
					Tracer.traceLog("AnalogSensor", "Parameter (" + key + ") was empty on sensor " + position + ".", Logger.INFO);
					Tracer.traceLog("AnalogSensor", "*************************************", Logger.INFO);
				}
				else{
					
					//label parameter
					if(key.compareTo("label") == 0){
						obj = null;
						obj = jsonObj.get(key);
						this.setLabel(obj.toString());
					}
					else if(key.compareTo("status") == 0){
						// Parsing comes first, so a non-numeric status is not counted as
						// read-enabled. The exception is swallowed and later keys are not read.
						int i = Integer.parseInt(jsonObj.get(key).toString());
                        this.incReadEnabled();
						this.setValue1(i);
					}
					else if(key.compareTo("relay_id") == 0){
						relay_id = Integer.parseInt(jsonObj.get(key).toString());
					}
				}
			}
			
			//make sure to set read enabled to zero if disabled
			if(this.getEnabled() == 0){
                readEnabled = 0;
			}
		}
		
		//make sure to catch all the json errors
		catch(Exception e){
		}
	}
	
	public int getStatus(){
		return (int) getValue1();
	}
    
    public int getRelayID(){
		return relay_id;
	}

    public int getNumReadEnabled(){
        return this.readEnabled;
    }
    
    public void incReadEnabled(){
        this.readEnabled = this.readEnabled + 1;
    }

}
