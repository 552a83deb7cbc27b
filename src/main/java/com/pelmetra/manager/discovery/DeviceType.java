package com.pelmetra.manager.discovery;

/**
 * This is a class used to define device types.
 * Sets and gets the type of device and the discovery mode used.  
 */
public class DeviceType
{
    private int type;
    private int discoveryMode;
    
    public DeviceType()
    {
        // Default is type 1 with discovery mode 0. No range check is made on either field, here or
        // in the setters.
        this.type = 1;
        this.discoveryMode = 0;
    }
    
    public DeviceType(int type,int discoveryMode)
    {
        this.type = type;
        this.discoveryMode = discoveryMode;
    }
    
    public int getType()
    {
        return this.type;
    }
    
    public int getDiscoveryMode()
    {
        return this.discoveryMode;
    }
    
    public void setType(int type)
    {
        this.type = type;
    }
    
    public void setDiscoveryMode(int mode)
    {
        this.discoveryMode = mode;
    }
    
}
