/*
 * Sends a bare TFTP error packet, just the 2-byte opcode 5, to the given address and port as soon
 * as it is constructed.
 */
package com.pelmetra.manager.tftpd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class tftpdError
{
	private byte[] packetByte = new byte[512];
    private DatagramPacket tftpPacket;
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(bos);
	DatagramSocket tftpSocket;
	InetAddress remoteAddr;
	int remotePort;

	public tftpdError(DatagramSocket tSocket, InetAddress remoteAddr, int remotePort) {
		this.tftpSocket = tSocket;
		this.remoteAddr = remoteAddr;
		this.remotePort = remotePort;
		this.sendtftpError();
	}

	public void sendtftpError()
	{
	    try {
	    	// Write the TFTP opcode for errors
	        dos.writeShort(5); 
	        // Only the opcode is sent; no error code or message follows
	        packetByte = bos.toByteArray();
	        // Any failure while writing or sending is dropped, so the caller gets no sign that the
	        // packet did not go out.
	        this.tftpPacket = new DatagramPacket(packetByte, packetByte.length, this.remoteAddr, this.remotePort);
	        this.tftpSocket.send(this.tftpPacket);
	    }
	    catch (Exception e)
	    {
	    }
	}
}
