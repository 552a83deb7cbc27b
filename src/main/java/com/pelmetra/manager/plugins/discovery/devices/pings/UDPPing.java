package com.pelmetra.manager.plugins.discovery.devices.pings;

import com.pelmetra.manager.discovery.ping.Ping;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Implements a ping with the UDP protocol. The UDP protocol doesn't respond to all pings
 * because of its connectionless nature. UDP ping must send a request and process a reply
 * in order to verify the host is up, even if a particular request would be expected to be
 * ignored.
 * 
 *
 */
public class UDPPing extends Ping
{	
	private int id;
	private String description;
	private int timeout;
	private int maxRetry;
	private String message;
	private String response;
	
	/**
	 * Constructs a UDP ping.
	 * @param id Id number of ping.
	 * @param ip IP address to ping.
	 * @param port Port to use.
	 * @param timeout Timeout for ping attempt.
	 * @param maxRetry Number of attempts for ping.
	 * @param message Message to send to host if required.
	 * @param response Response expected if required.
	 * @param name Name formatted for display to users.
	 * @param description Description of ping.
	 */
	public UDPPing(int id, String ip, int port, int timeout, int maxRetry,
			String message, String response, String name, String description)
	{
		this.id = id;
		setIP(ip);
		setPort(port);
		this.timeout = timeout;
		this.maxRetry = maxRetry;
		this.message = message;
		this.response = response;
		setName(name);
		this.description = description;
		
		//Defaults
		setStatus(1);
		setPingType(Ping.UDP_PING);
		setMac("65-86-84-69-67-" + id);
	}
	
	/**
	 * Determines whether UDP hosts responds to this ping within specified time.
	 * @return True if an UDP host responds to this ping within specified time.
	 */
	@Override
	public boolean ping()
	{
		int tries = 0;
		// The buffer is shared by all attempts and never cleared. Datagrams longer than 1024 bytes
		// are cut short.
		byte[] receiveData = new byte[1024];
		boolean found = false;
		// The return value is read back from the status, so it must start as not 1. Every failed
		// attempt sets 3.
		setStatus(0);
		Tracer.traceLog("UDP ping", "Testing ping: " + getName());
		// Up to maxRetry + 1 attempts, stopping at the first reply that matches.
		while(tries <= maxRetry && found == false)
		{
			try(DatagramSocket socket = new DatagramSocket())
			{
				socket.setSoTimeout(timeout);
				
				// Uses the platform default charset. A null message throws here, and the generic
				// catch turns that into status 3.
				byte[] sendData = message.getBytes();
				DatagramPacket send = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(getIP()), getPort());
				socket.send(send);
				DatagramPacket receive = new DatagramPacket(receiveData, receiveData.length);
				socket.receive(receive);
				// Decodes the whole buffer, not just receive.getLength() bytes.
				String reply = new String(receiveData);
				// The reply is cut at the first zero byte. If the buffer holds no zero, indexOf
				// gives -1 and substring throws, which ends as status 3.
				reply = reply.substring(0, reply.indexOf(0));
				if(response != null && !response.equals(""))
				{
					if(reply.contains(response))
					{
						found = true;
						setStatus(1);
					}
					else
						setStatus(3);
				}
				else
					if(reply != null && !reply.equals(""))
					{
						found = true;
						setStatus(1);
					}
					else
						setStatus(3);
			}
			catch(UnknownHostException e)
			{
				//Couldn't connect to host
				setStatus(3);
			}
			catch(IOException e)
			{
				//Connection failed or timed out
				setStatus(3);
			}
			catch(Exception e)
			{
				//Other error, possibly due to bad data on part of host response
				setStatus(3);
			}
			tries++;
		}
		// A failed UDP ping ends with status 3, while the TCP and HTTP pings use 0.
		if(found == false)
			setStatus(3);
		Tracer.traceLog("UDP ping", "Result of Test: Ping returned: " + getStatus());
		// True only when the last attempt left the status at 1.
		if(getStatus() == 1)
			return true;
		else
			return false;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getTypeStr()
	{
		return "UDP";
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
		return message;
	}

	@Override
	public String getResponse()
	{
		return response;
	}
	
	@Override
	public String getMac()
	{
		return "65-86-84-69-67-" + id;
	}
	
	public static void main(String[] args)
	{
		UDPPing pinger = new UDPPing(1, "192.168.2.77", 9876, 1500, 2, "hello", "", "name", "description");
		for(int i = 0; i < 10; i++)
		{
			System.out.println(new Date().toString());
			if(pinger.ping())
				System.out.println("true");
			else
				System.out.println("\n\nfalse");
			System.out.println(new Date().toString());
		}
	}

}
