package com.pelmetra.manager.discovery;

import com.pelmetra.manager.json.devicedata.DeviceData;
import com.pelmetra.manager.json.devicedata.Sensor;

import java.io.Serializable;

/**
 * This is class which handles devices, used as a super-class or generic device. 
 * It extends Serializable and implements Comparable<Device>.
 */
public class Device implements Serializable,Comparable<Device>
{

	private String ip;
        private String name;
        private String macAddress;
        private String version;//stores version as string
        /**
         * instantStatus is the raw result of the latest scan. status is what is displayed, and it
         * can keep showing UP for a few missed scans.
         */
        private int instantStatus;
        private int status;
        private int type;
        private String nic;
        
        private DeviceData structure;
        private int method;
        private int webport;
        private int missingScans;//number of consecutive scans in which the device did not respond
        /**
         * This is static, so one value applies to every device. DeviceDiscovery sets it on
         * construction, defaulting to 3. While it is still 0, the first missed scan shows the
         * device as DOWN.
         */
        private static int missingBuffer;//number of missing scans after which the device is shown as down
        
        private String pluginType;
        
        //Status Variables (these statuses are used for display and bubble color updating)
        public final static int DOWN = 0;            //the device is not responding
        public final static int UP = 1;              //the devices is up and scanned within the interval
        public final static int UPDATING = 2;        //the device is being discovered
        public final static int IN_ALERT = 3;        //the device is in an alert state
        
        //Type Variables
        public static final String PELMETRA_DISC = "PELMETRADiscovery";
        
        //***********************new Device types for built-in devices***********************************************
        public static final int PING = 112;
        /**
         * AXIS and DATAPROBE sort after all PELMETRA types and in ascending code order among the
         * others, as compareTo shows.
         */
        public static final int AXIS = 172;
        public static final int DATAPROBE = 218;
        
        
        
    /**
     * Constructor for Device where nothing discovered and fields are set to default/base values.
     */
    public Device ()
    {
        // This is the placeholder shown when a scan finds nothing. It has no type, so type stays
        // 0.
        this.setName ("No Devices Found");
        this.setMacAddress ("");
        this.setVersion ("NA");
        this.missingScans = 0;
        this.setIp("0.0.0.0");
    }
    
    /**
     * Constructor for the Device class where fields are set to given params, and all else are default.
     * A Device which passes only the name will be constructed and passed unknown default values.
     * @param name
     */
    public Device (String name)
    {
        this.setName (name);
        this.setMacAddress ("");
        this.setVersion ("");
        this.missingScans = 0;
        this.setIp("0.0.0.0");
    }

    /**
     * Constructor for the Device class where fields are set to given params, but not all fields are set.
     * @param name
     * @param macAddress
     * @param ip
     * @param type
     */
    public Device (String name, String macAddress,String ip,int type)
    {
        this.setName (name);
        this.setMacAddress (macAddress);
        this.setVersion ("NA");
        this.setType(type);
        this.missingScans = 0;
        
        if(ip.startsWith("http://"))
        {
            int j = "http://".length();
            int k = ip.length();
            ip = ip.substring (j, k);
        }
        this.ip = ip;
    }
    
    public static void main(String[] args)
    {
        
    }
	
	/**
	 * Method to return the status of the Device.
	 * @param //None
	 * @return status int
	 */
	public int getStatus(){
		return this.status;
	}
	
	/**
	 * Sets the instant status of the device(by image discovery).
	 * @param status  int
	 * @return //Void
	 */
	public void setStatus(int status){
	
		// A DOWN (0) result is only recorded here. The displayed status keeps its value until
		// checkDisplayStatus has counted enough missed scans. Any other value is shown at once.
		this.instantStatus = status;
		
		//apply the status unless the scan found it's missing if the device is already out
		if(this.instantStatus !=0){
			this.status = this.instantStatus;
		}
		
	}
	
	/**
	 * Translates the instant status(from IMGDiscovery) to display status(used by Alerts).
	 * @param 
	 * @return void
	 */
	public void checkDisplayStatus(){
		
		// Example with missingBuffer 3: missed scans one and two show UP, and the third shows
		// DOWN. The counter stops at the buffer, so it cannot grow without bound.
		if(this.instantStatus == this.DOWN){
			//increase the number of missing scans by one
			if(this.missingScans < this.missingBuffer)
				this.missingScans++;

			if(this.missingScans >= this.missingBuffer){
				this.status = this.DOWN;
			}
			else
			{
				// While under the buffer the device is shown as UP, even if it was IN_ALERT before
				// the miss.
				this.status = this.UP;
			}
			
		}
		else
		{
			// Any response resets the counter, so the device needs a full run of consecutive
			// misses to go DOWN again.
			this.status = this.instantStatus;
			this.missingScans = 0;
		}
	}
	
	/**
	 * method to set the missing scans of a device.
	 * @param int missingScans
	 * @return void
	 */
	public void setMissingScans(int missingScans)
	{
		this.missingScans = missingScans;
	}
	
	/**
	 * Getter the Missing scans of a device.
	 * @param //None
	 * @return int missingScans
	 */
	public int getMissingScans()
	{
		return this.missingScans;
	}
        
        /**
         * Method which returns the IP of the device as a String.
         * @param //NONE
         * @return String ip
         */
	public String getStringIp(){
		return this.ip;
	}
    
    /**
     * Method which returns the IP of the device as a String.
     * @param given //NONE
     * @return String ip
     */
    public String getIp()
    {
       
        return this.ip;
    }
    
    /**
     * sets the IP address of the Device.
     * @param ip
     */
    public void setIp (String ip)
    {
        this.ip = ip;
    }
    /**
     * Sets the discovery method
     * @param discMeth
     */
    public void setDiscMeth(int discMeth)
    {
        this.method = discMeth;
    }
    
    public int getDiscMeth ()
    {
        return this.method;
    }
    
    /**
     * Gets the mac address of the Device.
     * @param //None
     * @return macAddress
     */
    public String getMacAddress ()
    {
        // This throws if macAddress was never set. Only the two constructors that pass a MAC, or
        // setMacAddress, assign it.
        return this.macAddress.toUpperCase();
    }

    /**
     * gets the name of the Device.
     * @param //None
     * @return name
     */
    public String getName ()
    {
        return this.name;
    }

    /**
     * Getter for the plugin type of this device.
     * @param //None
     * @return String pluginType
     */
    public String getPluginType()
    {
        return this.pluginType;
    }
    
    /**
     * Gets the type of device.
     * @param //None
     * @return type
     */
    public int getType()
    {
        return this.type;
    }
    
    /**
     * Sets the type of device.
     * @param type
     */
    public void setType(int type)
    {
        this.type = type;
    }
    
    /**
     * sets the MAC address of the Device.
     * @param macAddress
     */
    public void setMacAddress (String macAddress)
    {
        // Stored in upper case so that MAC keys compare the same whatever case the scan returned.
        // macAddress must not be null.
        this.macAddress = macAddress.toUpperCase();
    }

    /**
     * sets the Name address of the Device.
     * @param name
     */
    public void setName (String name)
    {
        this.name = name;
    }

    /**
     * Returns the version number of the Device
     * @param //None
     * @return String version
     */
    public String getVersion ()
    {
        return this.version;
    }

    /**
     * sets the version number in the given String version.
     * @param version
     */
    public void setVersion (String version)
    {
        this.version = version;
    }

    /**
     * Gets the NIC information(string) of the Device.
     * @param //None
     * @return String NIC
     */
    public String getNic ()
    {
        return this.nic;
    }

    /**
     * Sets the NIC information(string) of the Device.
     * @param nic
     */
    public void setNic (String nic)
    {
        this.nic = nic;
    }
    
    /**
     * setter for DeviceData structure field.
     * @param structure
     */
    public void setStructure(DeviceData structure)
    {
        this.structure = structure;
    }
    
    /**
     * Gets the DeviceData structure.
     * @param //None
     * @return DeviceData structure
     */
    public DeviceData getStructure()
    {
        return this.structure;
    }
    
    /**
     * sets the web port, defaulting to 80 when not positive.
     * @param port
     */
    public void setPort(int port)
    {
        // Zero or negative becomes 80, e.g. setPort(-1) stores 80.
        if(port<=0)
        {
            port = 80;
        }
        this.webport = port;
    }

    /**
     * Gets the web port.
     * @param //None
     * @return int web port(integer)
     */
    public int getPort()
    {
        return this.webport;
    }
    
    /**
     * gets a sensor from the structure.
     * @param sensorID
     * @return Sensor
     */
    public Sensor getSensor(int sensorID)
    {
        // Returns null until a structure has been set.
        if(this.structure == null)
        {
            return null;
        }
        else
        {
            return this.structure.getSensor(sensorID);
        }
    }
    
    /**
     * Sets the buffer of missing scans per device (how many times it couldn't be reached before it is shown as down).
     * @param buffer
     * @return //Void
     */
    public static void setMissingBuffer(int buffer)
    {
        missingBuffer = buffer;
    }
    
    public static int getMissingBuffer()
    {
        return missingBuffer;
    }
	
	/**
	 * Method to get the output of the simple sensor.
	 * @param //None
	 * @return "" String temp(empty String)
	 */
        public String getSensorTextOutput()
        {
            String temp = "";
            return temp;
        }
        
	/**
	 * Method needed for the Comparable<Device> interface
	 * @param device
	 * @return int
	 */
	public int compareTo(Device device)
	{
		// Sort order: PELMETRA types come first, highest rank first, giving 26, 24, 11, 7, 86, 4,
		// 3. All other types follow in ascending code order.
		int type = getType();
		int type2 = device.getType();
		
		if(isPELMETRA(type) && !isPELMETRA(type2))
		{
			return -1;			
		}
		
		if(!isPELMETRA(type) && isPELMETRA(type2))
		{
			return 1;			
		}
		
		if(isPELMETRA(type) && isPELMETRA(type2))
		{
			type = updateTypes(type);
			type2 = updateTypes(type2);
			if(type > type2)
			{
				return -1;
			}
			else if(type == type2)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		
		if(type == type2)
		{
			return 0;
		}
		// DATAPROBE after AXIS matches what ascending order already gives (218 > 172).
		if(type == this.DATAPROBE && type2 == this.AXIS)
		{
			return 1;
		}
		return (type < type2) ? -1 : 1;
		
	}
	
	/**
	 * Checks if the given type code is an Pelmetra device type.
	 * @param type
	 * @return //boolean
	 */
	public boolean isPELMETRA(int type)
	{
		
		// Only these seven codes count as PELMETRA. The answer does not depend on the instance.
		if (type == 26 ||
			 type == 24 ||
			 type == 11 ||
			 type == 7 ||
			 type == 86 ||
			 type == 4 ||
			 type == 3)
		{
			return true;
		}
		else return false;
	}
	
	/**
	 * Method used for updating the types (maps some type codes to a sort rank)
	 * @param type
	 * @return updated type int
	 */
	private int updateTypes(int type)
	{
		// The renumbering ranks 86, 4 and 3 below 7 and keeps them distinct from each other, so no
		// two PELMETRA codes compare equal.
		if(type == 86)
			return 4;
		else if(type == 4)
			return 3;
		else if(type == 3)
			return 2;
		else
			return type;
		
	}
}
