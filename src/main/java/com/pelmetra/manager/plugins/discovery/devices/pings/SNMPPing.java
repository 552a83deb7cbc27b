package com.pelmetra.manager.plugins.discovery.devices.pings;

import com.pelmetra.manager.discovery.ping.Ping;

/**
 * SNMP Pings aren't implemented, perhaps they should be.
 *
 */
public class SNMPPing extends Ping
{	
	private int id;
	private String description;
	private String community;
	private int timeout;
	private int maxRetry;
	
	/**
	* Constructs an SNMP ping.
	* @param id Id number of ping.
	* @param ip IP address to ping.
	* @param port Port to use.
	* @param community Community string for messages.
	* @param timeout Timeout for ping attempt.
	* @param maxRetry Number of attempts for ping.
	* @param name Name formatted for display to users.
	* @param description Description of ping.
	*/
	public SNMPPing(int id, String ip, int port, String community, int timeout,
			int maxRetry, String name, String description)
	{
		this.id = id;
		setIP(ip);
		setPort(port);
		this.community = community;
		this.timeout = timeout;
		this.maxRetry = maxRetry;
		setName(name);
		this.description = description;
		
		//Default values
		setType(4);
	}

	/**
	 * The status and result below do not depend on the host.
	 */
	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getTypeStr()
	{
		return "SNMP";
	}

	@Override
	public boolean ping()
	{
		// No request is sent. The status is always set to 1 while false is returned, so callers
		// get false for every host.
		setStatus(1);
		return false;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public int getTimeout()
	{
		return timeout;
	}

	@Override
	public int getMaxRetry()
	{
		return maxRetry;
	}

	@Override
	public String getMessage()
	{
		return "";
	}

	@Override
	public String getResponse()
	{
		return "";
	}
}
