/*
 * Builds, sends and receives TFTP acknowledgement packets, each a 2-byte opcode 4 followed by a
 * 2-byte block number. The four-argument constructor sends an ACK at once. The socket-only
 * constructor blocks until a packet arrives and keeps the sender's address, port and block number.
 * ackType records which of the two was done, so resendAck can repeat it.
 */
package com.pelmetra.manager.tftpd;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class tftpdAck
{
	private DatagramSocket tftpSocket;
	private DatagramPacket tftpPacket;

	public static InetAddress remoteAddr = null;
    public int remotePort;
    public byte[] packetByte = new byte[512];
    /**
     * Stays -1 when a receive fails or the packet is not an ACK, so a caller comparing it with an
     * expected block number sees a mismatch.
     */
    public int blockNumber = -1;
	public static int SEND = 1;
	public static int RECEIVE = 2;
	public int ackType;

    public tftpdAck(DatagramSocket tSocket, InetAddress rAddr, int rPort, int bNo)
    {
    	tftpSocket = tSocket;
    	remoteAddr = rAddr;
        remotePort = rPort;
        blockNumber = bNo;
        sendAck();
        ackType = SEND;
    }

    public tftpdAck(DatagramSocket tSocket) throws Exception
    {
		tftpSocket = tSocket;
        getAck();
        ackType = RECEIVE;
    }

    /**
     * Repeats whichever action the constructor performed; in receive mode that means waiting for
     * another ACK rather than sending one.
     */
    public void resendAck() throws Exception
    {
    	if (ackType == SEND) {
    		sendAck();
    	}
    	else {
    		getAck();
    	}
    }

    public void sendAck()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        int opCode = 4;

        try {
            dos.writeShort(opCode);
            // writeShort keeps only the low 16 bits of blockNumber.
            dos.writeShort(blockNumber);
            packetByte = bos.toByteArray();
        }
        catch (Exception e) {
        	// problem building the ACK packet
        }

        tftpPacket = new DatagramPacket(packetByte, packetByte.length, remoteAddr, remotePort);
        try {
            tftpSocket.send(tftpPacket);
        }
        catch (Exception e) {
            Tracer.traceLog("TFTPDA", "Error sending ACK", Logger.ERROR);
        }
    }
    
    public void getAck() throws Exception
    {
        tftpPacket = new DatagramPacket(packetByte, packetByte.length);
        // A timeout or socket error returns quietly, leaving blockNumber and the peer fields as
        // they were.
        try {
            tftpSocket.receive(tftpPacket);
            remoteAddr = tftpPacket.getAddress();
            remotePort = tftpPacket.getPort();
        }
        catch (Exception e) {
        	// Receiving the ack failed or timed out.
        	return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(packetByte);
        DataInputStream dis = new DataInputStream(bais);
        if ( dis.readShort() != 4 ) {
            Tracer.traceLog("TFTPDA", "Recieve Error", Logger.ERROR);
            return;
        }
        blockNumber = dis.readShort();
    }

}
