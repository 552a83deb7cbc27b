package com.pelmetra.manager.json;

import com.pelmetra.manager.json.devicedata.DeviceData;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class JSON {
     
    
    /**
     * Create a device object from the JSON data fetched from a device
     * 
     * @param deviceIP
     * @param port
     * @param deviceNumber
     * @return
     */
    public DeviceData createDevice(String deviceIP, int port, int deviceNumber) {
        
        return grabJSON(deviceIP, port, deviceNumber);
        
    }
    
    /**
     * Grab JSON from a device
     * 
     * @param deviceIP
     * @param port 
     * @param deviceNumber
     * @return 
     */
    private DeviceData grabJSON(String deviceIP, int port, int deviceNumber) {
        
        String s = null;
        DeviceData device = null;
        URLConnection connection = null;
        InputStreamReader reader = null;
        InputStream stream = null;
        BufferedReader buffReader = null; 
        
        try {
            Tracer.traceLog("grabJSON", "Connecting to " + deviceIP + " at port " + port, Logger.INFO);
            
            //set up the connection
            connection = new URL("http://" + deviceIP + ":" + port + "/getData.htm").openConnection();
            
            //Allows to input data
            connection.setDoInput(true);
            // Set the timeout for 2 seconds
            connection.setReadTimeout(2000);
            // Both limits are 2000 ms. The read timeout applies to each blocking read, not to the
            // whole download.
            connection.setConnectTimeout(2000);
            
            //get the stream from the connection
            stream = connection.getInputStream();
            reader = new InputStreamReader(stream);
            buffReader = new BufferedReader(reader);
            
            //read in the json data
            int ch, lastChar = 0;
            char currentChar;
            int error = 1; 
            
            //read in one character at a time
            while ((ch = buffReader.read()) != -1) {
                
                currentChar = (char) ch;
                
                //if the character isn't valid json
                if (!(currentChar >= 32 && currentChar <= 126)) {
                    Tracer.traceLog("grabJSON", "The character: " + currentChar + " is invalid for JSON so was removed", Logger.INFO);
                    continue;
                }
                
                //this addresses the problem where there a blank (or unused) sensor
                //with no name... in the case of ,:
                if (lastChar == ',' && currentChar == ':') {
                    s = s.concat("error" + error + String.valueOf(currentChar));
                    error++;
                }
                //the same as above only in the case that it is at the very beginning
                //of the fetched data. in the case of {:
                else if (lastChar == '{' && currentChar == ':') {
                    // The same patch for a blank key at the very start of the object, "{:".
                    s = s.concat("error" + error + String.valueOf(currentChar));
                    error++;
                }
                //if s is currently empty
                else if (s == null) {
                    s = String.valueOf(currentChar);
                }
                //normal letters/numbers
                else {
                    s = s.concat(String.valueOf(currentChar));
                } 
                
                // The ':' after a patched key becomes lastChar, so each blank key is patched only
                // once.
                lastChar = currentChar;
            }
            
            //close the connections
            buffReader.close();
            reader.close();
            stream.close();
            
            //now create a JSON Object
            device = createJSONObject(s, deviceNumber);
            
        }
        catch (SocketTimeoutException exc) {
            Tracer.traceLog("grabJSON", "Socket time out exception occured on " + deviceIP, Logger.INFO);
            device = null;
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        } 
        catch (MalformedURLException exc) {
            Tracer.traceLog("grabJSON", "Malformed URL exception occured on " + deviceIP, Logger.INFO);
            device = null;
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        } 
        catch (IOException exc) {
            Tracer.traceLog("grabJSON", "IO exception occured on " + deviceIP, Logger.INFO);
            device = null;
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        }
        catch (StackOverflowError err) {
            Tracer.traceLog("grabJSON", "StackOverflowError occured on " + deviceIP, Logger.INFO);
            device = null;
            Logger.writeJava(err.getStackTrace(), err.getMessage());
        }
        catch (Exception exc) {
            Tracer.traceLog("grabJSON", "Exception occured on " + deviceIP, Logger.INFO);
            device = null;
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        }
        
        Tracer.traceLog("grabJSON", "returning with deviceData for ip: " + deviceIP, Logger.INFO);
        
        // Null means the device could not be reached, read or parsed. Every failure is logged and
        // ends here, so callers must check for null.
        return device;
        
    }
    
    /**
     * Create a JSONObject from a JSON String
     * 
     * @param jsonString
     * @param deviceNumber
     * @return
     */
    private DeviceData createJSONObject(String jsonString, int deviceNumber) {
        
        JSONObject json = null;
        DeviceData deviceData = null;
        
        try { 
            
            if (jsonString != null) {
                
                json = new JSONObject(jsonString);
                deviceData = new DeviceData(json, deviceNumber);
            }
            
        } 
        catch (JSONException exc) {  
            deviceData = null;
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        }
        catch (StackOverflowError err) {
            Logger.writeJava(err.getStackTrace(), err.getMessage());
            deviceData = null;
        }
        catch (Exception exc) {
            deviceData = null;
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        }
        
        return deviceData;
        
    }
    
    /**
     * Converts a JSONObject to an XML String
     * 
     * @param json
     * @return
     */
    private String convertJSONToXML(JSONObject json) {
        
        String xml = null;
        
        try {
            // Wraps the converted object in a "device" root tag, which convertOurXML expects as
            // the first element.
            xml = XML.toString(json, "device");
            xml = convertOurXML(xml);
        } 
        catch (JSONException exc) {
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        }
        catch (StackOverflowError err) {
            Logger.writeJava(err.getStackTrace(), err.getMessage());
        }
        catch (Exception exc) {
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        }
        
        return xml;
        
    }
    
    /**
     * Converts an XML created by {@link XML} to the 
     * layout used by our system.
     * 
     * @param xml
     * @return
     */
    private String convertOurXML(String xml) {
        
        String firstRoot = null;
        String cond = null;
        String secondRoot = null;
        
        try {
            
            int firstIndex = 0, secondIndex = 0;
            String value;
            String xmlHelper = xml;
            String ele, attr;
            
            while (xmlHelper.length() > 0) {
                
                //get the first start index
                firstIndex = xmlHelper.indexOf("<");
                //get the first end index
                secondIndex = xmlHelper.indexOf(">");
                //get the name of the xml string
                String name = xmlHelper.substring(firstIndex + 1, secondIndex);
                
                //this is the start
                if (!name.contains("/")) {
                    //this is an element
                    if (compareElement(name)) {
                        ele = name;
                        // The first element seen becomes the root. Later elements are appended to
                        // cond.
                        if (firstRoot == null) {
                            firstRoot = "<" + ele;
                        } else {
                            if (cond == null) {
                                cond = "<" + ele;
                            } else {
                                cond = cond.concat("<" + ele);
                            }
                        }
                    }
                    //this is a main attribute
                    else if (compareMainAttribute(name)) {
                        // scale, name and date become attributes of the root, wherever they appear
                        // in the tree.
                        if (secondRoot == null)
                            attr = " " + name + "=";
                        else 
                            attr = secondRoot.concat(" " + name + "=");
                        
                        // Value extraction assumes xmlHelper starts at '<'. For
                        // "<scale>5</scale>", name.length() + 2 = 7 and the next '<' is at 8,
                        // which gives "5".
                        value = xmlHelper.substring(name.length() + 2, 
                                xmlHelper.substring(1).indexOf("<") + 1);
                        secondRoot = attr.concat("\"" + value + "\"");
                    }
                    //this is a sub-attribute
                    else {
                        // Any other tag becomes an attribute of the element most recently opened
                        // in cond.
                        attr = cond.concat(" " + name + "=");
                        value = xmlHelper.substring(name.length() + 2, 
                                xmlHelper.substring(1).indexOf("<") + 1);
                        cond = attr.concat("\"" + value + "\"");
                    }
                }
                //this is the end
                else if (name.contains("/")) {
                    //get the name after the leading /
                    String tmp = name.substring(1);
                    //check that the value is a valid main item
                    if (compareElement(tmp)) {
                        // Only the device element gets a full closing tag. Sensor elements are
                        // closed as self-closing tags.
                        if (tmp.compareToIgnoreCase("device") == 0) {
                            cond = cond.concat("</device>");
                        }
                        else {
                            cond = cond.concat("/>");
                        }
                    }
                }
                
                //get the remaining segment we haven't looked at
                xmlHelper = xmlHelper.substring(secondIndex + 1);
                
            } //end while
            
            // Root start tag, then its main attributes, then all sensor tags and the closing
            // device tag.
            firstRoot = firstRoot.concat(secondRoot + ">");
            firstRoot = firstRoot.concat(cond);
            
        } 
        catch (Exception exc) {
            Logger.writeJava(exc.getStackTrace(), exc.getMessage());
        }
        
        return firstRoot;
    }
    
    /**
     * This method is used to check if an element is one of the expected
     * values.
     * 
     * hard code the possible values
     * 
     * @param ele
     * @return
     */
    private boolean compareElement(String ele) {
        
        if (ele != null) {
            // "device" must match exactly. The sensor element names are matched ignoring case.
            if (ele.compareTo("device") == 0) {
                return true;
            }
            else if (ele.compareToIgnoreCase("sensor") == 0) {
                return true;
            }
            else if (ele.compareToIgnoreCase("internal_sen") == 0) {
                return true;
            }
            else if (ele.compareToIgnoreCase("wireless_sen") == 0) {
                return true;
            }
            else if (ele.compareToIgnoreCase("switch_sen") == 0) {
                return true;
            }
            else if (ele.compareToIgnoreCase("swit_sen") == 0) {
                return true;
            }
        } 
        return false;
    }
    
    /**
     * This method is used to check if an attribute is an acceptable
     * value for a main attribute
     * 
     * @param ele
     * @return
     */
    private boolean compareMainAttribute(String ele) {
        if (ele != null) {
            // Main attribute names must match exactly, including case.
            if (ele.compareTo("scale") == 0) {
                return true;
            }
            else if (ele.compareTo("name") == 0) {
                return true;
            }
            else if (ele.compareTo("date") == 0) {
                return true;
            }
        }
        return false;
    }
    
}
