package com.pelmetra.manager.json.devicedata;

import java.io.Serializable;

/**
 * Base sensor with up to five readings. A type of -1 means it has not been set yet.
 */
public class Sensor implements Serializable{
	

	private String label;
	private int type;
	private int enabled;
	
	private double value1;
	private double value2;
	private double value3;
	private double value4;
	private double value5;
	
	public Sensor(){
		this.enabled = 0;
		this.label = null;
		this.type = -1;
		this.value1 = 0;
		this.value2 = 0;		
		this.value3 = 0;		
		this.value4 = 0;
		this.value5 = 0;
	}

    /**
     * Only indexes 1 to 5 are valid; any other index returns 0.
     */
    public double getValue(int req){
        if(req == 1){
            return value1;
        }
        else if(req == 2){
            return value2;
        }
         else if(req == 3){
            return value3;
        }
         else if(req == 4){
            return value4;
        }
         else if(req == 5){
            return value5;
        }
        
        return 0;
    }


	/**
	 * Accessor method to get sensor label
	 * 
	 * @return sensor label textual description
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Mutator method to set sensor label
	 * 
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Accessor method to get sensor enabled state
	 * 
	 * @return sensor enabled state
	 */
	public int getEnabled() {
		return enabled;
	}

	/**
	 * Mutator method to set sensor enabled state
	 * 
	 */
	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	/**
	 * Accessor method to get sensor type
	 * 
	 * @return sensor type
	 */
	public int getType() {
		// type not set yet: default depends on the enabled state
		if(type == -1){
			// The default is fixed at the first call, e.g. enabled 1 gives 16. Later changes to
			// enabled do not alter it.
			if(enabled == 1){
				type = 16;
			}
			else{
				type = 0;
			}
		}
		return type;
	}

	/**
	 * Mutator method to set sensor type
	 * 
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Accessor method to get sensor value1
	 * 
	 * @return sensor value1
	 */
	public double getValue1() {
		return value1;
	}

	/**
	 * Accessor method to get sensor value2
	 * 
	 * @return sensor value2
	 */
	public double getValue2() {
		return value2;
	}
	
	/**
	 * Accessor method to get sensor value3
	 * 
	 * @return sensor value3
	 */
	public double getValue3() {
		return value3;
	}
	
	/**
	 * Accessor method to get sensor value4
	 * 
	 * @return sensor value4
	 */
	public double getValue4() {
		return value4;
	}
	
	/**
	 * Accessor method to get sensor value5
	 * 
	 * @return sensor value5
	 */
	public double getValue5() {
		return value5;
	}

	/**
	 * Mutator method to set sensor value1
	 * 
	 */
	public void setValue1(double value1) {
		this.value1 = value1;
	}

	/**
	 * Mutator method to set sensor value2
	 * 
	 */
	public void setValue2(double value2) {
		this.value2 = value2;
	}
	
	/**
	 * Mutator method to set sensor value3
	 * 
	 */
	public void setValue3(double value3) {
		this.value3 = value3;
	}
	
	/**
	 * Mutator method to set sensor value4
	 * 
	 */
	public void setValue4(double value4) {
		this.value4 = value4;
	}
	
	/**
	 * Mutator method to set sensor value5
	 * 
	 */
	public void setValue5(double value5) {
		this.value5 = value5;
	}

	
	/**
	 * Switches on the raw field, so before setType or getType has run the type is -1 and the label
	 * is empty. Unknown types and indexes also give an empty string, and single-reading types
	 * ignore index.
	 */
	public String getReadingLabel(int index){
		String rval = "";
		switch(this.type){
			case 16:{
				if(index == 1){
					rval = "Temperature (C)";
				}
				else if(index == 2){
					rval = "Temperature (F)";
				}
				else if(index == 3){
					rval = "Battery Voltage";
				}
				else if(index == 4){
					rval = "Signal Strength";
				}
				break;
			}
			case 32:{
				if(index == 1){
					rval = "Volts";
				}
				else if(index == 2){
					rval = "Amperage";
				}
				else if(index == 3){
					rval = "Watts";
				}
				else if(index == 4){
					rval = "VA (Apparent Power)";
				}
				break;
			}				
			case 38:{
				if(index == 1){
					rval = "Temperature (C)";
				}
				else if(index == 2){
					rval = "Temperature (F)";
				}
				else if(index == 3){
					rval = "Humidity";
				}
				else if(index == 4){
					rval = "Heat Index (C)";
				}
				else if(index == 5){
					rval = "Heat Index (F)";
				}
				break;
			}				
			case 41:{
				rval = "Switch";
				break;
			}				
			case 65:{
				rval = "Volts";
				break;
			}				
			case 76:{
				rval = "Tower Light/Relay";
				break;
			}				
			case 80:{
				rval = "Main Power Loss";
				break;
			}				
			case 82:{
				rval = "Relay Output";
				break;
			}				
			case 84:{
				rval = "Signal Tower";
				break;
			}				
			case 112: {
				rval = "Ping";
				break;
			}
			// Types 161 to 165 share one label, matching the light types SignalTower assigns.
			// Types 166 and 167 are the audio ones.
			case 161:
			case 162:
			case 163:
			case 164:
			case 165:{
				rval = "Tower Light/Relay";
				break;
			}				
			case 166:
			case 167:{
				rval = "Tower Audio/Relay";
				break;
			}				
			case 241:{
				if(index == 1){
					rval = "Flood Cable Fault";
				}
				else if(index == 2){
					rval = "Flood Water Detection";
				}
				break;
			}				
			case 242:
				rval = "Flood Water Detection";
				break;
		}
		
		return rval;
	}
	
	
}
