/*
 * Parses one internal sensor's JSON object into the inherited numbered value slots plus threshold
 * fields, covering temperature, humidity, status, flood, power and analog voltage sensors. Slot 1
 * holds tempc, status, cable_status or volts; slot 2 holds tempf or flood_status; slot 3 holds
 * humid; slot 4 holds heati. The typed getters read those slots back, so which getter is
 * meaningful depends on the keys the device sent. Every reading key raises a count of read-enabled
 * points, which is zeroed when parsing ends with the sensor disabled.
 */
package com.pelmetra.manager.json.devicedata;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;

import java.io.Serializable;
import java.util.Iterator;

public class InternalSensor extends Sensor implements Serializable {
    
    /** Number of read-enabled data points on this sensor */
    private int readEnabled = 0;
    
    /**
     * Alarm code from the "alarm" key; InternalSen treats the value 4 as an alert.
     */
    private int alarm = 0;

    /**
     * Copy of the "tempc" reading, which is also written to slot 1; a later status, cable_status
     * or volts key changes slot 1 but not this field.
     */
    private double tempc = 0;

    /**
     * Also filled by "highv", so on an analog sensor it holds the high voltage limit that
     * getAnalogHigh returns.
     */
    private double highf = 0;
    
    /**
     * Also filled by "lowv", so getAnalogLow reads it as well.
     */
    private double lowf = 0;
    
    private double highc = 0;
    
    private double lowc = 0;

    private double highh = 0;

    private double lowh = 0;

    /**
     * Stored only from the "heatic" key and not counted as a reading; getHeatC returns it.
     */
    private double heatic = 0;

    private double highhi = 0;

    /**
     * Set only from its own key; "highhi" is not converted here, so this stays 0 unless the device
     * sends it.
     */
    private double highhic = 0;

    private double lowhi = 0;

    private double lowhic = 0;

    private int hienabled = 0;

    /**
     * Holds "power" or "flood" when the type key is one of those words, and is empty otherwise.
     */
    private String sType = "";

    /**
     * Unknown keys are ignored. A NumberFormatException or JSONException ends parsing at the
     * failing key: later keys keep their defaults and the disabled reset is skipped, so
     * readEnabled may stay above 0.
     */
    public InternalSensor(JSONObject c) {
        super();
        
        try {
            // Keys arrive in the JSONObject's iteration order, which decides the winner where two
            // keys write the same slot or field.
            Iterator<?> iter = c.keys();
            while(iter.hasNext()) {
                String key = iter.next().toString();
                //Skip null or empty parameters
                if(c.get(key) != null && !c.isNull(key) && 
                        c.get(key).toString().compareTo("") != 0) {
                    if (key.compareTo("enabled") == 0) {
                        int enabled = 0;
                        enabled = Integer.parseInt(c.get(key).toString());
                        this.setEnabled(enabled);
                    } else if (key.compareTo("alarm") == 0) {
                        alarm = Integer.parseInt(c.get(key).toString());
                    } else if (key.compareTo("label") == 0) {
                        String label = null;
                        label = c.get(key).toString();
                        this.setLabel(label);
                    } else if (key.compareTo("type") == 0) {
                        // A word type maps to a fixed numeric type and forces the sensor enabled,
                        // e.g. "flood" sets type 241 and enabled 1, and "power" sets 80. An
                        // "enabled" key visited afterwards overrides the forced value.
                        String temp = c.get(key).toString();
                        if(temp.compareTo("power") == 0 || temp.compareTo("flood") == 0) {
                            sType = temp;
                            
                            this.setEnabled(1);
                            
                            if(temp.compareTo("power") == 0)
                                this.setType(80);
                            else if (temp.compareTo("flood") == 0)
                                this.setType(241);
                        } else {
                            // Any other type text must be an integer; text such as temp throws
                            // NumberFormatException and stops parsing.
                            int type = -1;
                            type = Integer.parseInt(temp);
                            this.setType(type);
                            sType = "";
                        }
                    } else if (key.compareTo("tempf") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        // Each reading key counts once, e.g. tempf plus tempc plus humid gives 3.
                        incReadEnabled();
                        this.setValue2(sensorData);
                    } else if (key.compareTo("tempc") == 0) {
                        tempc = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue1(tempc);
                    } else if(key.compareTo("highf") == 0) {
                        highf = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("lowf") == 0) {
                        lowf = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("highc") == 0) {
                        highc = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("lowc") == 0) {
                        lowc = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("humid") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue3(sensorData);
                    } else if (key.compareTo("highh") == 0) {
                        highh = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("lowh") == 0) {
                        lowh = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("heati") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue4(sensorData);
                    } else if (key.compareTo("heatic") == 0) {
                        heatic = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("highhi") == 0) {
                        highhi = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("highhic") == 0) {
                        highhic = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("lowhi") == 0) {
                        lowhi = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("lowhic") == 0) {
                        lowhic = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("hienabled") == 0) {
                        hienabled = Integer.parseInt(c.get(key).toString());
                    } else if (key.compareTo("status") == 0) {
                        // status and cable_status both write slot 1 and both count, so an object
                        // with both counts 2 while slot 1 keeps only the value visited later.
                        int sensorData = 0;
                        sensorData = Integer.parseInt(c.get(key).toString());
                        incReadEnabled();
                        this.setValue1(sensorData);
                    } else if (key.compareTo("cable_status") == 0) {
                        int sensorData = 0;
                        sensorData = Integer.parseInt(c.get(key).toString());
                        incReadEnabled();
                        this.setValue1(sensorData);
                    } else if (key.compareTo("flood_status") == 0) {
                        int sensorData = 0;
                        sensorData = Integer.parseInt(c.get(key).toString());
                        incReadEnabled();
                        this.setValue2(sensorData);
                    } else if(key.compareTo("volts") == 0) {
                        // A voltage reading forces the sensor enabled, so its count survives the
                        // disabled reset even if an "enabled" value of 0 was visited earlier.
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue1(sensorData);
                        this.setEnabled(1);
                    } else if(key.compareTo("highv") == 0) {
                        // highv and lowv share the Fahrenheit limit fields, so getHighF and
                        // getAnalogHigh return the same number.
                        highf = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("lowv") == 0) {
                        lowf = Double.parseDouble(c.get(key).toString());
                    }
                } else {
                    // Null, JSON null and empty values are logged without identifying the sensor
                    // and leave the defaults in place.
                    Tracer.traceLog("InternalSensor", 
                            "*************************************", Logger.INFO);
                    Tracer.traceLog("InternalSensor", 
                            "Parameter (" + key + ") was null or empty!", Logger.INFO);
                    Tracer.traceLog("InternalSensor", 
                            "*************************************", Logger.INFO);
                }
            }

            // A disabled sensor reports zero read-enabled points, although its readings stay
            // stored in the slots.
            if(this.getEnabled() == 0) {
                this.readEnabled = 0;
            }
        } catch (NumberFormatException nfe) {
            Logger.writeJava(nfe.getStackTrace(), nfe.getMessage());
            
        } catch (JSONException je) {
            Logger.writeJava(je.getStackTrace(), je.getMessage());
        }
    }

    public int getAlarm() {
        return alarm;
    }

    /**
     * Reads slot 2, which flood_status can also fill.
     */
    public double getTempF() {
        return this.getValue2();
    }

    public String getStringTempF() {
        return Format.formatDouble(this.getTempF());
    }

    /**
     * Reads slot 1, shared with status, cable_status and volts.
     */
    public double getTempC() {
        return this.getValue1();
    }

    public String getStringTempC() {
        return Format.formatDouble(this.getTempC());
    }
    
    public double getHighF() {
        return highf;
    }

    public String getStringHighF() {
        return Format.formatDouble(this.getHighF());
    }
    
    public double getLowF() {
        return lowf;
    }

    public String getStringLowF() {
        return Format.formatDouble(this.getLowF());
    }
    
    public double getHighC() {
        return highc;
    }

    public String getStringHighC() {
        return Format.formatDouble(this.getHighC());
    }
    
    public double getLowC() {
        return lowc;
    }

    public String getStringLowC() {
        return Format.formatDouble(this.getLowC());
    }

    public double getHumid() {
        return this.getValue3();
    }

    public String getStringHumid() {
        return Format.formatDouble(this.getHumid());
    }

    public double getHighH() {
        return highh;
    }

    public String getStringHighH() {
        return Format.formatDouble(this.getHighH());
    }

    public double getLowH() {
        return lowh;
    }

    public String getStringLowH() {
        return Format.formatDouble(this.getLowH());
    }

    /**
     * Reads slot 4, filled from "heati".
     */
    public double getHeat() {
        return this.getValue4();
    }

    public String getStringHeat() {
        return Format.formatDouble(this.getHeat());
    }
    
    /**
     * Returns the stored field, not a slot.
     */
    public double getHeatC() {
        return heatic;
    }
    
    public String getStringHeatC() {
        return Format.formatDouble(this.getHeatC());
    }

    public double getHighHi() {
        return highhi;
    }

    public String getStringHighHi() {
        return Format.formatDouble(this.getHighHi());
    }

    public double getHighHiC() {
        return highhic;
    }
    
    public String getStringHighHiC() {
        return Format.formatDouble(this.getHighHiC());
    }
    
    public double getLowHi() {
        return lowhi;
    }

    public String getStringLowHi() {
        return Format.formatDouble(this.getLowHi());
    }
    
    public double getLowHiC() {
        return lowhic;
    }
    
    public String getStringLowHiC() {
        return Format.formatDouble(this.getLowHiC());
    }

    public int getHeatEnabled() {
        return hienabled;
    }
    
    //Status is parsed as an int, so return it as an int
    public int getStatus() {
        // The cast truncates toward zero, e.g. a tempc of 23.7 left in slot 1 returns 23;
        // getCableStatus reads the same slot.
        return (int) this.getValue1();
    }
    
    //Cable status is parsed as an int, so return it as an int
    public int getCableStatus() {
        return (int) this.getValue1();
    }
    
    //Flood status is parsed as an int, so return it as an int
    public int getFloodStatus() {
        return (int) this.getValue2();
    }
    
    //Returns the string type ("power" or "flood"), or empty for numeric types
    public String getPowerFloodStatus() {
        return sType;
    }
    
    
    //Analog related
    public double getAnalog() {
        // Same slot 1 as getTempC, returned as a double.
        return this.getValue1();
    }
    
    public double getAnalogHigh() {
        return highf;
    }
    
    public double getAnalogLow() {
        return lowf;
    }

    /**
     * Computes (f - 32) * 5 / 9 in double arithmetic, e.g. 98.6 gives 37.0 and 32 gives 0.
     */
    public double convertFtoC(double f) {
        if(f >= 0)
            return (f - 32) * 5 / 9.0;
        else
            return (f - 32) * 5 / 9.0;
    }
    
    /**
     * InternalSen.populate adds this to its running total.
     */
    public int getNumReadEnabled() {
        return readEnabled;
    }
    
    /**
     * Public, so callers can raise the count after construction; the disabled reset does not undo
     * those later increments.
     */
    public void incReadEnabled() {
        readEnabled++;
    }

}
