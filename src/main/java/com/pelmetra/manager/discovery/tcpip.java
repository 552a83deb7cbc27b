/*
 * Exchanges request bytes with a remote device over UDP or TCP, lists local interface addresses,
 * and checks whether a TCP port answers. getSetupRec chooses the transport. UDP goes through
 * sendrUDP, which sends one datagram from a chosen local address and waits for a reply in the same
 * packet. TCP goes through tcpConnect, which writes through send and reads a fixed-size reply
 * through receive. Failures are logged through Tracer and Logger and reported to the caller as
 * null rather than thrown.
 */
package com.pelmetra.manager.discovery;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class tcpip
{
	protected int buffer = 124;
	protected int dlength = 124;
	
	/**
	 * UDP and TCP are the protocol values getSetupRec accepts; any other value makes it return
	 * null without touching the network.
	 */
	public static final int UDP = 1;
	public static final int TCP = 2;
	
	public static int getUDPState()
	{
		return UDP;
	}

	public static int getTCPState()
	{
		return TCP;
	}

	/**
	 * Connects to to:port, writes data in full, then blocks until exactly 132 bytes arrive and
	 * returns them. It returns null if the connection fails, the reply times out, or the peer
	 * sends fewer than 132 bytes. Being synchronized, it runs one exchange per instance at a time;
	 * getSetupRec can call it because Java monitors are reentrant.
	 */
	public synchronized byte[] tcpConnect(InetAddress from, InetAddress to, int port, byte[] data)
	{
		byte[] recData = null;
		Socket s=null;
		DataOutputStream sout=null;
		DataInputStream sin=null;
		
		try
		{
			int connectionTimeout = 5000;
			s = new Socket();
			s.connect(new InetSocketAddress(to, port), connectionTimeout);
			// This read timeout applies to readFully in receive, so a silent peer makes receive
			// log the timeout and return null after 5000 ms.
			s.setSoTimeout(connectionTimeout);

			sout = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

			// send catches its own write errors, so a failed write still goes on to the read. A
			// null data array throws NullPointerException before that catch, and none of the
			// handlers below catch it.
			send(sout, data);
			sin = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			recData = receive(sin);
		}
		catch (ConnectException ce)
		{
			Tracer.traceLog("tcpConnect", "\n*****************\nConnection Exception on "+to+"\n"+ce.getMessage(), Logger.INFO);
		}
		catch (SocketException se)
		{
			Tracer.traceLog("tcpConnect", "\n*****************\nSocket Exception occurred on "+to+"\n"+se.getMessage(), Logger.ERROR);
		}
		catch (IOException ioe)
		{
			Tracer.traceLog("tcpConnect", "\n*****************\nIO Exception occurred on "+to+"\n"+ioe.getMessage(), Logger.INFO);
			recData = null;
		}
		finally
		{
			// Closing either wrapped stream also closes the socket; closing an already closed
			// socket has no effect, so the later s.close() does no harm.
			try
			{
				try
				{
					if (sout != null)
						sout.close();
				}
				catch (NullPointerException npe)
				{
					Tracer.traceLog("tcpConnect", "Null Pointer Exception occurred when closing output stream.", Logger.INFO);
				}
				try
				{
					if (sin != null)
						sin.close();
				}
				catch (NullPointerException npe)
				{
					Tracer.traceLog("tcpConnect", "Null Pointer Exception occurred when closing input stream.", Logger.INFO);
				}
				s.close();
				s = null;
			}
			catch (NullPointerException npe)
			{
				Tracer.traceLog("tcpConnect", "Null Pointer Exception occurred.", Logger.INFO);
				Logger.writeJava(npe.getStackTrace(), npe.toString());
			}
			catch (IOException ioe)
			{
				Tracer.traceLog("getSetupRec", "IO Exception occurred.", Logger.INFO);
				Logger.writeJava(ioe.getStackTrace(), ioe.toString());
			}
		}
		return recData;
	}

	public synchronized void disconnect()
	{
	}

	
	/** This function returns a list of all the available Network Interface Cards available on the devices.
	 *If the interfaces cannot be queried, it returns <b>null</b>.
	 * 
	 * @return	InetAddress[] with all the available NIC cards
	 */
	public InetAddress[] getAvailableNics()
	{
		// Every address of every interface is collected with no filtering, so loopback and IPv6
		// addresses are included. With no interfaces the result is an empty array, not null.
		InetAddress[] returnVal = null;
		ArrayList addyList = new ArrayList();
		try
		{
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface nic = (NetworkInterface)en.nextElement();
				Tracer.traceLog("getAvailableNics", "NIC: "+nic.getDisplayName(), Logger.INFO);
				for (Enumeration et = nic.getInetAddresses(); et.hasMoreElements(); )
				{
					InetAddress bcastadd = (InetAddress)et.nextElement();
					Tracer.traceLog("getAvailableNics", "   IP: "+bcastadd.getHostAddress(), Logger.INFO);
					addyList.add(bcastadd);
				}
			}
			
			// Passing a typed zero-length array makes toArray return an InetAddress[] instead of
			// Object[].
			InetAddress[] d = new InetAddress[0];
			returnVal = (InetAddress[])addyList.toArray(d);
		}
		catch (SocketException se)
		{
			Tracer.traceLog("getAvailableNics", "Socket Exception.", Logger.INFO);
			Logger.writeJava(se.getStackTrace(), se.toString());
		}

		return returnVal;
	}
	
	
	
	/**
	 * Sends a single datagram and returns the packet built from data, without waiting for a reply;
	 * any failure returns null.
	 */
	public DatagramPacket sendUDP(InetAddress ip, InetAddress to, int port, byte[] data, int length)
	{
		DatagramPacket pack;
		pack = new DatagramPacket(data, length, to, port);
		DatagramSocket socketOUT=null;
		
		try
		{
			socketOUT = new DatagramSocket();
			// The throwaway socket only obtains a free ephemeral port. Its number is reused to
			// bind the new socket on ip, so the datagram leaves from that local address. If
			// another socket takes the port in between, the constructor throws SocketException and
			// the method returns null.
			int pNum = socketOUT.getLocalPort();
			
			//close and reopen a socket to bind to the correct IP for broadcast
			socketOUT.disconnect();
			socketOUT.close();
			socketOUT = null;
			socketOUT = new DatagramSocket(pNum, ip);
			// Connecting makes the socket accept datagrams only from to:port.
			socketOUT.connect(to, port);
			
			int rxTimeout = 3000;
			socketOUT.setSoTimeout(rxTimeout);
			socketOUT.send(pack);
		}
		catch (SocketException se)
		{
			Tracer.traceLog("sendUDP", "Socket Exception occurred on "+to, Logger.ERROR);
			Logger.writeJava(se.getStackTrace(), se.toString());
			return null;
		}
		catch (IOException ioe)
		{
			Tracer.traceLog("sendUDP", "IO Exception occurred on "+to, Logger.ERROR);
			Logger.writeJava(ioe.getStackTrace(), ioe.toString());
			return null;
		}
		catch (Exception e)
		{
			Tracer.traceLog("sendUDP", "Exception occurred on "+to, Logger.ERROR);
			Logger.writeJava(e.getStackTrace(), e.toString());
			return null;
		}
		finally
		{
			if (socketOUT != null)
			{
				socketOUT.disconnect();
				socketOUT.close();
			}
			socketOUT = null;
		}
		return pack;
	}

	/**
	 * Works like sendUDP, then waits up to 3000 ms for one reply. A timeout is an IOException, so
	 * no reply gives null.
	 */
	public DatagramPacket sendrUDP(InetAddress ip, InetAddress to, int port, byte[] data, int length)
	{
		DatagramPacket pack;
		pack = new DatagramPacket(data, length, to, port);
		DatagramSocket socketOUT=null;
		try
		{
			socketOUT = new DatagramSocket();
			int pNum = socketOUT.getLocalPort();
			
			//close and reopen a socket to bind to the correct IP for broadcast
			socketOUT.disconnect();
			socketOUT.close();
			socketOUT = null;
			socketOUT = new DatagramSocket(pNum, ip);
			socketOUT.connect(to, port);

			int rxTimeout = 3000;
			socketOUT.setSoTimeout(rxTimeout);
			socketOUT.send(pack);	
			// The reply is written into the caller's data array, which the packet wraps. It is cut
			// to length bytes, and getLength becomes the number of bytes actually received.
			socketOUT.receive(pack);	
		}
		catch (SocketException se)
		{
			Tracer.traceLog("sendrUDP", "Socket Exception occurred on "+to, Logger.ERROR);
			Logger.writeJava(se.getStackTrace(), se.toString());
			return null;
		}
		catch (IOException ioe)
		{
			Tracer.traceLog("sendrUDP", "IO Exception occurred on "+to, Logger.ERROR);
			Logger.writeJava(ioe.getStackTrace(), ioe.toString());
			return null;
		}
		catch (Exception e)
		{
			Tracer.traceLog("sendrUDP", "Exception occurred on "+to, Logger.ERROR);
			Logger.writeJava(e.getStackTrace(), e.toString());
			return null;
		}
		finally
		{
			if (socketOUT != null)
			{
				socketOUT.disconnect();
				socketOUT.close();
			}
			socketOUT = null;
		}
		return pack;
	}

	public synchronized byte[] getSetupRec(InetAddress ip, InetAddress to, int port, byte[] data, int length, int protocol)
	{
		byte[] recData = null;
		DatagramPacket recPack = null;
		switch (protocol)
		{
			case UDP:
				recPack = sendrUDP(ip, to, port, data, length);
				// A reply counts only if its length equals the request length. For example, with
				// length 124, a 100-byte reply yields null, while a longer reply was already
				// truncated to 124 and passes.
				if (recPack != null && recPack.getLength() == length)
					recData = recPack.getData();
				break;
			case TCP:
				recData = tcpConnect(ip, to, port, data);
				break;
			default:
			break;
		}
		return recData;
	}


	public void send(DataOutputStream out, byte[] data)
	{
		int bSize = data.length;
		byte[] outArray = new byte[bSize];
		for(int f=0;f<bSize;f++)
			outArray[f] = data[f];
		try
		{
			out.write(outArray, 0, outArray.length);
			out.flush();
		}
		catch (Exception e)
		{
			Tracer.traceLog("TCPIPsend", "Exception sending data : "+e.toString(), Logger.INFO);
		}
	}


	/**
	 * Always tries to read exactly 132 bytes. If the stream ends early, readFully throws
	 * EOFException and the method returns null.
	 */
	public byte[] receive(DataInputStream in)
	{
		byte[] databuffer = new byte[0];
		
		try
		{
			databuffer = new byte[132];	
			in.readFully(databuffer);
		}
		catch (Exception e)
		{
			Tracer.traceLog("TCPIPr", "Error in receive exception Routine", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.toString());
			databuffer = null;
		}
		return databuffer;
	}

	/**
	 * The deprecated getBytes overload keeps the low 8 bits of each char, one byte per char. So
	 * "AB" becomes {0x41, 0x42}, and chars above 255 lose their high bits.
	 */
	public byte[] transS(String s)
	{
		int size = s.length();
		byte[] buf = new byte[size];
		s.getBytes(0, size, buf, 0);
		return buf;
	}

	/**
	 * Reports true when a TCP connection to host:port completes within 500 ms; no data is sent.
	 * Any failure, including a timeout, is logged and returns false.
	 */
	public static boolean ping(InetAddress host, int port)
	{
		boolean response = false;
		Socket sckt = null;
		try
		{
			sckt = new Socket();
			sckt.setSoTimeout(500);
			sckt.connect(new InetSocketAddress(host, port), 500);
			sckt.close();
			Tracer.traceLog("TCPIPp", "Ping Successful to "+host.getHostAddress()+":"+port, Logger.INFO);
			response = true;
		}
		catch (Exception e)
		{
			Tracer.traceLog("TCPIPp", "Unable to connect to "+host.getHostAddress()+":"+port, Logger.ERROR);
			Logger.writeJava(e.getStackTrace(), e.toString());
		}
		finally
		{
			sckt = null;
		}
		return response;
	}
}
