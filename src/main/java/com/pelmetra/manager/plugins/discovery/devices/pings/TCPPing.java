package com.pelmetra.manager.plugins.discovery.devices.pings;

import com.pelmetra.manager.discovery.ping.Ping;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Implements a Ping using the TCP protocol.
 *
 */
public class TCPPing extends Ping
{
	private int id;
	private String description;
	private int timeout;
	private int maxRetry;
	private String message;
	private String response;
	
	/**
	 * Constructs a new TCP ping. Both sending of message and receiving of response
	 * are optional.
	 * @param id Id number of ping.
	 * @param ip IP address to ping.
	 * @param port Port to use.
	 * @param timeout Timeout for ping attempt.
	 * @param message Message to send to host if required.
	 * @param response Response expected if required.
	 * @param maxRetry Number of attempts for ping.
	 * @param name Name formatted for display to users.
	 * @param description Description of ping.
	 */
	public TCPPing(int id, String ip, int port, int timeout, int maxRetry, String message, String response, String name, String description)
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
		
		//Default values
		setStatus(1);
		setPingType(Ping.TCP_PING);
		// Must match the value that getMac() rebuilds from the id.
		setMac("65-86-84-69-67-" + id);
	}
	
	/**
	 * Constructs a new TCP ping. This ping constructor will ignore the expected response.
	 * @param id Id number of ping.
	 * @param ip IP address to ping.
	 * @param port Port to use.
	 * @param timeout Timeout for ping attempt.
	 * @param message Message to send to host if required.
	 * @param maxRetry Number of attempts for ping.
	 * @param name Name formatted for display to users.
	 * @param description Description of ping.
	 */
	public TCPPing(int id, String ip, int port, int timeout, int maxRetry, String message, String name, String description)
	{
		this.id = id;
		setIP(ip);
		setPort(port);
		this.timeout = timeout;
		this.maxRetry = maxRetry;
		this.message = message;
		response = "";
		setName(name);
		this.description = description;
		
		//Default values
		setStatus(1);
		setPingType(Ping.TCP_PING);
		setMac("65-86-84-69-67-" + id);
	}
	
	/**
	 * Constructs a new TCP ping. This ping constructor will ignore the expected response and
	 * the message to be sent to the host.
	 * @param id Id number of ping.
	 * @param ip IP address to ping.
	 * @param port Port to use.
	 * @param timeout Timeout for ping attempt.
	 * @param maxRetry Number of attempts for ping.
	 * @param name Name formatted for display to users.
	 * @param description Description of ping.
	 */
	public TCPPing(int id, String ip, int port, int timeout, int maxRetry, String name, String description)
	{
		this.id = id;
		setIP(ip);
		setPort(port);
		this.timeout = timeout;
		this.maxRetry = maxRetry;
		message = "";
		response = "";
		setName(name);
		this.description = description;
		
		//Default values
		setStatus(1);
		setPingType(Ping.TCP_PING);
		setMac("65-86-84-69-67-" + id);
	}
	
	/**
	 * Determines whether TCP hosts responds to this ping within specified time.
	 * @return True if device responds correctly to the ping in the specified time.
	 */
	@Override
	public boolean ping()
	{
		int tries = 0;
		Socket socket;
		DataOutputStream toDevice;
		BufferedReader fromDevice;
		boolean found = false;
		Tracer.traceLog("TCP ping", "Testing ping: " + getName());
		// Up to maxRetry + 1 attempts, stopping at the first success.
		while(tries <= maxRetry && found == false)
		{
			//A closed socket cannot connect again, so every attempt uses a new one
			socket = new Socket();
			try
			{
				// The timeout bounds both the connect and each read. A read that times out fails
				// only this attempt.
				socket.setSoTimeout(timeout);
				socket.connect(new InetSocketAddress(InetAddress.getByName(getIP()), getPort()), timeout);
				// A fixed one-second pause follows every connect and adds to each attempt. An
				// interrupt ends the pause early and is not raised again.
				try {Thread.sleep(1000);} catch(InterruptedException e){}
				// connect() either returns connected or throws, so this is true whenever it is
				// reached.
				if(socket.isConnected())
				{
					Tracer.traceLog("TCP ping", "socket connected");
					// With no message, a successful connect on its own counts as a response.
					if(message != null && !message.equals(""))
					{
						try
						{
							toDevice = new DataOutputStream(socket.getOutputStream());
							// writeBytes sends only the low byte of each char.
							toDevice.writeBytes(message);
							fromDevice = new BufferedReader(new InputStreamReader(socket.getInputStream()));
							// Without an expected response, any line counts. readLine() returns
							// null if the peer closes without sending anything.
							if(response != null && !response.equals(""))
							{
								// A single read() takes at most response.length() chars and may
								// return fewer. Unfilled slots stay '\0', so a reply that arrives
								// in pieces may not match.
								char[] replyChar = new char[response.length()];
								fromDevice.read(replyChar, 0, replyChar.length);
								String reply = new String(replyChar);
								if(reply.contains(response))
									found = true;
							}
							else
								if(fromDevice.readLine() != null)
									found = true;
						}
						catch(SocketTimeoutException e){}
						catch(IOException e){}
					}
					else
					found = true;
				}
			}
			catch(UnknownHostException e){}
			catch(IOException e){}
			finally
			{
				try
				{
					// Each attempt's socket is closed here whether or not the connect succeeded.
					socket.close();
				}
				catch(IOException e){}
			}
			tries++;
		}
		Tracer.traceLog("TCP ping", "Result of Test: Ping returned: " + found);
		if(found)
			setStatus(1);
		else
			setStatus(0);
		return found;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getTypeStr()
	{
		return "TCP";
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
		// Tries the local host on port 1524 with a 20000 ms timeout. With maxRetry 2 that is up to
		// three attempts.
		TCPPing pinger = new TCPPing(1, "127.0.0.1", 1524, 20000, 2, "name", "description");
		System.out.println(new Date().toString());
		System.out.println("pinger.ping() = " + pinger.ping());
		System.out.println(new Date().toString());
	}
}
