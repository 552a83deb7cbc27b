/*
 * Holds one modem's configuration as plain fields behind getters and setters: serial line
 * parameters, dial prefix, script, service, init commands, type, and a test phone with its
 * password. The password arrives Base64-encoded through the full constructor or setPassword and is
 * stored decoded. getPassword encodes it again on the way out, while getDecPassword hands back the
 * stored form.
 */
package com.pelmetra.manager.modem;

import com.pelmetra.manager.applet.SettingsUtilities;

import org.apache.commons.codec.binary.Base64;

public class ModemSettings{
    String name;
    int id;
    int prefix;
    String com_port;
    int baud;
    int parity;
    int stop_bits;
    int data_bits;
    String script;
    String service;
    String initCommands;
    String type;
    String test_phone;
    String test_password;

    /**
     * Builds an empty record for the given id. Prefix, parity and stop bits start at -1 and baud
     * at 0. data_bits is not assigned, so it keeps Java's default 0. test_password stays null,
     * which getPassword turns into an empty string.
     */
    public ModemSettings(int id)
    {
        this.id = id;
        name = null;
        com_port = null;
        prefix = -1;
        baud = 0;
        parity = -1;
        stop_bits = -1;
        script = null;
        type = null;
        service = null;
        initCommands = null;
        test_phone = null;
    }
    
    public ModemSettings(int id, String name, String com_port, int prefix, int baud, int parity, int stop_bits, int data_bits, String script, String service, String initCommands, String type, String test_phone, String password)
    {
        this.id = id;
        this.name = name;
        this.com_port = com_port;
        this.prefix = prefix;
        this.baud = baud;
        this.parity = parity;
        this.stop_bits = stop_bits;
        this.data_bits = data_bits;
        this.script = script;
        this.service = service;
        this.initCommands = initCommands;
        this.type = type;
        this.test_phone = test_phone;
        // Goes through setPassword rather than assigning directly, so password must be the
        // Base64-encoded form; null or empty is stored as an empty string.
        setPassword(password);
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
    }

    public void setID(int id)
    {
        this.id = id;
    }
    
    public int getID()
    {
        return this.id;
    }
    
    public void setPrefix(int prefix)
    {
        this.prefix = prefix;
    }
    
    public int getPrefix()
    {
        return this.prefix;
    }
    
    public void setBaud(int baud)
    {
        this.baud = baud;
    }
    
    public int getBaud()
    {
        return this.baud;
    }
    
    public void setDataBits(int data_bits)
    {
        this.data_bits = data_bits;
    }
    
    public int getDataBits()
    {
        return this.data_bits;
    }
    
    public void setStopBits(int stop_bits)
    {
        this.stop_bits = stop_bits;
    }
    
    public int getStopBits()
    {
        return this.stop_bits;
    }
    
    public void setParity(int parity)
    {
        this.parity = parity;
    }
    
    public int getParity()
    {
        return this.parity;
    }
    
    public void setCommPort(String com_port)
    {
        this.com_port = com_port;
    }
    
    public String getCommPort()
    {
        return this.com_port;
    }
    
    public void setScript(String script)
    {
        this.script = script;
    }
    
    public String getScript()
    {
        return this.script;
    }

    public void setService(String service)
    {
        this.service = service;
    }
    
    public String getService()
    {
        return this.service;
    }

    public void setCommands(String initCommands)
    {
        this.initCommands = initCommands;
    }
    
    public String getCommands()
    {
        return this.initCommands;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public String getType()
    {
        return this.type;
    }
    
    public void setTestPhone(String test_phone)
    {
        this.test_phone = test_phone;
    }
    
    public String getTestPhone()
    {
        return this.test_phone;
    }
    
    /**
     * Decodes the Base64 bytes of password with Commons Codec and stores the result of
     * SettingsUtilities.byteArrayToString on them. Null and "" both leave test_password as "", so
     * a later getPassword returns "" for them.
     */
    public void setPassword(String password)
    {
        Base64 decode = new Base64();
    	if(password == null || password.compareTo("") == 0)
    		this.test_password = "";
    	else
    		this.test_password = SettingsUtilities.byteArrayToString(decode.decode(password.getBytes()));
    }
    
    /**
     * Reverses setPassword: null and empty both yield "". Otherwise the stored bytes are
     * Base64-encoded and converted through SettingsUtilities.byteArrayToString, so the value comes
     * back in encoded form.
     */
    public String getPassword()
    {
        Base64 decode = new Base64();
    	if(test_password == null)
    		return "";
    	else if(test_password.compareTo("") == 0)
    		return "";
    	else
    		return SettingsUtilities.byteArrayToString(decode.encode(test_password.getBytes()));
    }
    
    /**
     * Returns the stored, decoded value as is. It is null only when the id-only constructor was
     * used and setPassword was never called.
     */
    public String getDecPassword()
    {
        return this.test_password;
    }
    
    

}
