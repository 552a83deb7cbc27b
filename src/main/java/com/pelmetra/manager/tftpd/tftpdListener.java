package com.pelmetra.manager.tftpd;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class tftpdListener extends Thread
{
    public int listenPort;
    DatagramSocket listenSocket;
    DatagramPacket listenPacket;
    public static int OP_RRQ   = 1;
    public static int OP_WRQ   = 2;
    public static int OP_DATA  = 3;
    public static int OP_ACK   = 4;
    public static int OP_ERR   = 5;
    private static int ASCII   = 1;
    private static int BINARY  = 2;
    public static int TFTP_SERVER = 1;
    public static int TFTP_CLIENT = 2;
    public int tftpType;
    private InetAddress incomingAddress;
    private String incomingFilename;
    private int incomingMode;
    private short incomingOpcode ;
    private int incomingPort ;
    String directory;
    boolean notDone;
    boolean allowCreates;
    boolean gui;
    boolean silent;
    int lineCount;    

    public tftpdListener()
    {
    	Tracer.traceLog("TFTPDL", "Start of TFTPD Listener", Logger.INFO);

    	listenPort = 69;
		tftpType = this.TFTP_SERVER;
		notDone = false;
    	gui = false;
    	silent = false;
    	gui = false;
		allowCreates = false;
		File file = new File (".");
		try {
			directory = file.getCanonicalPath();
		}
		catch (IOException e) {
			Logger.writeJava(e.getStackTrace(), e.toString());
			Tracer.traceLog("TFTPDL", "Error when trying to get current director!", Logger.ERROR);
		}
    }

    public void msg(String msg) {
        System.out.println(msg);
    }

    public void closeSocket()
    {
        stop();
    	listenSocket.close();
    }

	public void run() 
    {
    	try {
        	Tracer.traceLog("TFTPDL", "Starting TFTP server on UDP Port: " + this.listenPort, Logger.INFO);
        	Tracer.traceLog("TFTPDL", "Home Directory: " + this.directory, Logger.INFO);
        	if (allowCreates) {
        		Tracer.traceLog("TFTPDL", "Incoming files are ALLOWED", Logger.INFO);
        	}
        	else {
        		Tracer.traceLog("TFTPDL", "Incoming files are DENIED", Logger.INFO);
        	}
    		listenSocket = new DatagramSocket(listenPort);
    		Tracer.traceLog("TFTPDL", "Waiting for Connections", Logger.INFO);
      	}
    	catch (Exception e) {
        	Tracer.traceLog("TFTPDL", "Could not bind to port: " + this.listenPort, Logger.INFO);
    		this.stop();
    	}

		notDone = true;
    	while (notDone)
    	{
    		byte[] dirList = new byte[516];
			ByteArrayInputStream bais = new ByteArrayInputStream (dirList);
			DataInputStream dis = new DataInputStream (bais);
	        listenPacket = new DatagramPacket (dirList, dirList.length);
	        try {
				listenSocket.receive(listenPacket);
				incomingPort = listenPacket.getPort();
				incomingAddress = listenPacket.getAddress();

				incomingOpcode = dis.readShort();
				// extract filename from received packet
				byte fs = dis.readByte();
				incomingFilename = new String();
				while (fs != 0)
				{
					byte[] temp = new byte[1];
					temp[0] = fs;
					incomingFilename = incomingFilename.concat( new String (temp));
					fs = dis.readByte();
				}

				// exctract tranfer mode from received packet
				byte fm = dis.readByte();
				String inMode = new String();
				while (fm != 0)
				{
					byte[] temp = new byte[1];
					temp[0] = fm;
					inMode = inMode.concat( new String (temp));
					fm = dis.readByte();
				}

	            // An invalid mode is only logged
				if (inMode.equalsIgnoreCase("netascii")) {
					incomingMode = ASCII;
				}
				else if (inMode.equalsIgnoreCase("octet")) {
					incomingMode = BINARY;
				}
				else {
		        	Tracer.traceLog("TFTPDL", "Invalid mode. Aborting", Logger.INFO);
				}
					
                if (this.incomingOpcode == this.OP_RRQ) {
                	Tracer.traceLog("TFTPDL", "*REQUEST* READ From:" + this.incomingAddress + " " + this.incomingFilename, Logger.INFO);
                    tftpdSend s = new tftpdSend(this.incomingAddress, this.incomingPort, this.incomingFilename, this.incomingMode, this, this.directory);
                    s.start();
                }
                else if (this.incomingOpcode == this.OP_WRQ) {
                	Tracer.traceLog("TFTPDL", "*REQUEST* WRITE From:" + this.incomingAddress + " " + this.incomingFilename, Logger.INFO);
                   	Tracer.traceLog("TFTPDL", "NEW File Creation not allowed.", Logger.INFO);
                }
                else {
                	Tracer.traceLog("TFTPDL", "Unknown Request Opcode Recieved from " + this.incomingAddress, Logger.INFO);

            	}
            }
			catch (Exception e)
			{
	        	Tracer.traceLog("TFTPDL", "Error receiving packet.", Logger.ERROR);
				this.stop();
			}
    	}
    }
}
