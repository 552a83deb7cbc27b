/*
 * Builds one sensor reading from a device JSON object by walking its keys, storing live readings
 * in the inherited numbered value slots and limits in its own fields. Temperature and power
 * readings share slots: tempc and volts use slot 1, tempf and amps slot 2, humid and watts slot 3,
 * heatic and va slot 4, and heati slot 5. The typed getters therefore only make sense for the kind
 * of sensor the JSON described. Each reading key also raises a count of read-enabled points, which
 * the constructor clears if the sensor ends up disabled.
 */
package com.pelmetra.manager.json.devicedata;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;

import java.io.Serializable;
import java.util.Iterator;

public class DigitalSensor extends Sensor implements Serializable {
    
    /** JSONObject representation of the object */
    private transient JSONObject json;
    
    /** Number of read-enabled data points on this sensor */
    private int readEnabled = 0;
    
    /**
     * Alarm code from the "alarm" key; it stays 0 when the key is absent or empty, or when parsing
     * stopped before reaching it.
     */
    private int alarm = 0;

    /**
     * This and the other high/low pairs below are only stored and returned; nothing in this class
     * compares readings against them.
     */
    private double highf = 0;

    private double lowf = 0;

    private double highc = 0;

    private double lowc = 0;

    private double highh = 0;

    private double lowh = 0;

    /**
     * Holds the same number that the "heatic" key writes to slot 4; a "va" key visited later
     * changes slot 4 but not this field, so the two can differ.
     */
    private double heatic = 0;

    private double highhi = 0;

    /**
     * Set either directly from "highhic" or derived from "highhi" through convertFtoC; when both
     * keys are present, whichever the iterator visits last decides the value.
     */
    private double highhic = 0;

    private double lowhi = 0;

    private double lowhic = 0;

    /**
     * Integer flag from "hienabled", kept exactly as parsed; any integer is accepted.
     */
    private int hienabled = 0;

    /**
     * Limits for the power readings default to 0 when the device sends none, which looks the same
     * as a real limit of 0.
     */
    private double voltsh = 0;

    private double voltsl = 0;

    private double ampsh = 0;

    private double ampsl = 0;

    private double wattsh = 0;

    private double wattsl = 0;

    private double vah = 0;

    private double val = 0;

    /**
     * Returns the very object passed to the constructor; the field is transient, so after Java
     * deserialization it is null.
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * The no argument is only used to name the sensor in the empty-parameter trace message, and
     * unknown keys are ignored without logging. A NumberFormatException or JSONException aborts
     * the loop: keys not yet visited keep their defaults, and the disabled check at the end is
     * skipped, so readEnabled keeps whatever count it had reached.
     */
    public DigitalSensor(JSONObject c, int no) {
        super();
        
        try {
            json = c;
            // Keys arrive in the JSONObject's iteration order, which decides the winner wherever
            // two keys write the same slot or field.
            Iterator<?> iter = c.keys();
            while(iter.hasNext()) {
                String key = iter.next().toString();
                
                //Skip null or empty parameters
                if(c.get(key) != null && !c.isNull(key) && 
                        c.get(key).toString().compareTo("") != 0) {
                    // The value is parsed with Integer.parseInt on its text, so a value such as
                    // true throws NumberFormatException and ends parsing.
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
                        int type = -1;
                        type = Integer.parseInt(c.get(key).toString());
                        this.setType(type);
                    } else if (key.compareTo("tempf") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue2(sensorData);
                    } else if (key.compareTo("tempc") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue1(sensorData);
                    } else if (key.compareTo("highf") == 0) {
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
                        this.setValue5(sensorData);
                    } else if (key.compareTo("heatic") == 0) {
                        heatic = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue4(heatic);
                    } else if (key.compareTo("highhi") == 0) {
                        highhi = Double.parseDouble(c.get(key).toString());
                        highhic = convertFtoC(highhi);
                    } else if (key.compareTo("highhic") == 0) {
                        highhic = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("lowhi") == 0) {
                        lowhi = Double.parseDouble(c.get(key).toString());
                        lowhic = convertFtoC(lowhi);
                    } else if (key.compareTo("lowhic") == 0) {
                        lowhic = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("hienabled") == 0) {
                        hienabled = Integer.parseInt(c.get(key).toString());
                    } else if (key.compareTo("volts") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue1(sensorData);
                    } else if (key.compareTo("voltsh") == 0) {
                        voltsh = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("voltsl") == 0) {
                        voltsl = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("amps") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue2(sensorData);
                    } else if (key.compareTo("ampsh") == 0) {
                        ampsh = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("ampsl") == 0) {
                        ampsl = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("watts") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue3(sensorData);
                    } else if (key.compareTo("wattsh") == 0) {
                        wattsh = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("wattsl") == 0) {
                        wattsl = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("va") == 0) {
                        double sensorData = 0;
                        sensorData = Double.parseDouble(c.get(key).toString());
                        incReadEnabled();
                        this.setValue4(sensorData);
                    } else if (key.compareTo("vah") == 0) {
                        vah = Double.parseDouble(c.get(key).toString());
                    } else if (key.compareTo("val") == 0) {
                        val = Double.parseDouble(c.get(key).toString());
                    }
                } else {
                    // Null, JSON null and empty-string values end up here; they are logged with
                    // the sensor number and leave the matching field at its default.
                    Tracer.traceLog("DigitalSensor", 
                            "*************************************", Logger.INFO);
                    Tracer.traceLog("DigitalSensor", 
                            "Parameter (" + key + ") was empty on sensor " + no + 
                            ".", Logger.INFO);
                    Tracer.traceLog("DigitalSensor", 
                            "*************************************", Logger.INFO);
                }
            }

            // A disabled sensor reports zero read-enabled points, even though its readings stay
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
     * Reads slot 2, which holds amps on a power sensor, so this and getAmps return the same
     * number.
     */
    public double getTempF() {
        return this.getValue2();
    }

    public void setTempF(double v) {
    	this.setValue2(v);
    }
    
    public String getStringTempF() {
        return Format.formatDouble(this.getTempF());
    }

    /**
     * Reads slot 1, shared with volts.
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

    /**
     * Reads slot 3, shared with watts.
     */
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
     * The heat index from "heati" lives in slot 5, while getHeatC reads slot 4, which "va" can
     * also fill.
     */
    public double getHeat() {
        return this.getValue5();
    }

    public String getStringHeat() {
        return Format.formatDouble(this.getHeat());
    }

    public double getHeatC() {
        return this.getValue4();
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

    public double getVolts() {
        return this.getValue1();
    }

    public String getStringVolts() {
        return Format.formatDouble(this.getVolts());
    }

    public double getVoltsH() {
        return voltsh;
    }

    public String getStringVoltsH() {
        return Format.formatDouble(this.getVoltsH());
    }

    public double getVoltsL() {
        return voltsl;
    }

    public String getStringVoltsL() {
        return Format.formatDouble(this.getVoltsL());
    }

    public double getAmps() {
        return this.getValue2();
    }

    public String getStringAmps() {
        return Format.formatDouble(this.getAmps());
    }

    public double getAmpsH() {
        return ampsh;
    }

    public String getStringAmpsH() {
        return Format.formatDouble(this.getAmpsH());
    }

    public double getAmpsL() {
        return ampsl;
    }

    public String getStringAmpsL() {
        return Format.formatDouble(this.getAmpsL());
    }

    public double getWatts() {
        return this.getValue3();
    }

    public String getStringWatts() {
        return Format.formatDouble(this.getWatts());
    }

    public double getWattsH() {
        return wattsh;
    }

    public String getStringWattsH() {
        return Format.formatDouble(this.getWattsH());
    }

    public double getWattsL() {
        return wattsl;
    }

    public String getStringWattsL() {
        return Format.formatDouble(this.getWattsL());
    }

    /**
     * Same slot as getHeatC.
     */
    public double getVa() {
        return this.getValue4();
    }

    public String getStringVa() {
        return Format.formatDouble(this.getVa());
    }

    public double getVaH() {
        return vah;
    }

    public String getStringVaH() {
        return Format.formatDouble(this.getVaH());
    }

    public double getVaL() {
        return val;
    }

    public String getStringVaL() {
        return Format.formatDouble(this.getVaL());
    }

    /**
     * Computes (f - 32) * 5 / 9 in double arithmetic, e.g. 212 gives 100 and -40 gives -40.
     */
    public double convertFtoC(double f) {
        if(f >= 0)
            return (f - 32) * 5 / 9.0;
        else
            return (f - 32) * 5 / 9.0;
    }

    /**
     * Number of reading keys parsed, or 0 if parsing finished with the sensor disabled.
     */
    public int getNumReadEnabled() {
        return readEnabled;
    }
    
    /**
     * Public, so callers can raise the count after construction; the constructor's disabled reset
     * does not undo those later increments.
     */
    public void incReadEnabled() {
        readEnabled++;
    }

}
