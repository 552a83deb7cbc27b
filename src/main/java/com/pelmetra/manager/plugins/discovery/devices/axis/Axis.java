/*
 * Holds the state for one Axis device found by discovery, on top of the fields that Device already
 * keeps: motion support and status, whether motion is configured, a login flag, a message, a
 * schedule id, and a list of image files with a limit. All three constructors set the same
 * defaults. The second also stores the address, and the third stores the address, name, MAC, port,
 * type and version. The class only stores and returns these values.
 */
package com.pelmetra.manager.plugins.discovery.devices.axis;

import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.plugins.discovery.axis.AXISDiscovery;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Axis.java
 * Extends the device class.
 */
public class Axis extends Device{
    
    boolean motionEnabled;
    int motionStatus;
    boolean motionConfigured;
    ArrayList<File> imageFiles;
    String message;
    int schedule_id;
    int image_limit;
    
    public Axis()
    {
        super();
        motionEnabled = false;
        motionStatus = 0;
        imageFiles = new ArrayList<File>();
        message = null;
        schedule_id = 0;
        motionConfigured = false;
        // Each device starts with the shared AXISDiscovery.IMAGE_LIMIT default, which
        // setImageLimit can then replace for that device.
        image_limit = AXISDiscovery.IMAGE_LIMIT;
    }
    
    public Axis(InetAddress ip)
    {
        super();
        motionEnabled = false;
        motionStatus = 0;
        imageFiles = new ArrayList<File>();
        message = null;
        // Only the textual address from getHostAddress is stored, and a null ip throws a
        // NullPointerException here.
        setIp(ip.getHostAddress());
        schedule_id = 0;
        motionConfigured = false;
        image_limit = AXISDiscovery.IMAGE_LIMIT;
    }
    
    public Axis(String hostname,String mac, InetAddress ip, int port, int type, String version)
    {
        super();
        motionEnabled = false;
        motionStatus = 0;
        imageFiles = new ArrayList<File>();
        message = null;
        super.setName(hostname);
        super.setMacAddress(mac);
        super.setIp(ip.getHostAddress());
        super.setPort(port);
        super.setType(type);
        super.setVersion(version);
        schedule_id = 0;
        motionConfigured = false;
        image_limit = AXISDiscovery.IMAGE_LIMIT;
    }
    
    /**
     * Unlike the other fields, loggedIn gets its value at declaration, so every constructor leaves
     * it false.
     */
    boolean loggedIn = false;
    
    public ArrayList<File> getImageFiles()
    {
        // Returns the list itself, not a copy, so changes made by a caller show up in this
        // device's list.
        return imageFiles;
    }
    
    public boolean isMotionSupported()
    {
        return motionEnabled;
    }
    
    public void setMotionSupport(boolean supp)
    {
        motionEnabled = supp;
    }
    
    public int getMotionStatus()
    {
        return motionStatus;
    }
    
    // A null file clears the list instead of being added.
    public void addImageFile(File loc)
    {
        try
        {
            // A null loc does the same thing as clearImageFiles.
            if(loc == null && imageFiles != null) imageFiles.clear();
            else if(imageFiles != null) imageFiles.add(loc);
        }
        catch(NullPointerException e)
        {
            
        }
    }
    
    public void clearImageFiles()
    {
        if(imageFiles != null) imageFiles.clear();
    }
    
    public void setMotionStatus(int detect)
    {
        // Any int is accepted with no range check, and the value starts at 0.
        motionStatus = detect;
    }
    
    public void setMessage(String mes)
    {
        message = mes;
    }
    
    public String getMessage()
    {
        return message;
    }
    
    public void setScheduleID(int id)
    {
        schedule_id = id;
    }
    
    public int getScheduleID()
    {
        return schedule_id;
    }
    
    public void setImageLimit(int limit)
    {
        image_limit = limit;
    }
    
    public int getImageLimit()
    {
        return image_limit;
    }
    
    public void setMotionConfigured(boolean c)
    {
        motionConfigured = c;
    }
    
    public boolean getMotionConfigured()
    {
        return motionConfigured;
    }
    
    public void setLoggedIn(boolean log)
    {
        loggedIn = log;
    }
    
    public boolean getLoggedIn()
    {
        return loggedIn;
    }
}
