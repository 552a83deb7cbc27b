/*
 * Serves one TFTP read request on its own thread. It resolves the requested name inside a home
 * directory, refuses names that resolve outside it, and streams the file to the client in 512-byte
 * DATA blocks numbered from 1. Each block goes out through sendData, which also waits for one ACK
 * via tftpdAck. run resends a block until the ACK carries the expected number. A fresh socket with
 * a 30-second receive timeout carries the whole transfer.
 */
package com.pelmetra.manager.tftpd;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class tftpdSend extends Thread
{
    public static int OP_RRQ   = 1;
    public static int OP_WRQ   = 2;
    public static int OP_DATA  = 3;
    public static int OP_ACK   = 4;
    public static int OP_ERR   = 5;
    private static int ERROR      = 0;
    private static int RRQ_SENT   = 1;
    private static int DATA_RECV  = 2;
    private static int ACK_SENT   = 3;
    private int State = ERROR;
    public static int ASCII   = 1;
    public static int BINARY  = 2;
    private int transferMode = ASCII;
    public static int TFTP_SERVER     = 1;
    public static int TFTP_CLIENT     = 2;
    private int tftpType = TFTP_SERVER;
    private int remotePort;
    public static int tftpPort = 69;
    private InetAddress remoteAddr = null;
    private DatagramSocket tftpSocket;
    private DatagramPacket tftpPacket;
    private byte[] packetByte = new byte[512];
    private byte[] packetOutByte = new byte[512];
    private String filename;
    private byte[] packetData = new byte[512];
    private byte[] bq = new byte[516];
    /**
     * Counts blocks sent and is written into each DATA packet; run's local blockNo counts blocks
     * acknowledged, so the two are equal once the current block is acked.
     */
    private int blockNumber;
    private int dataLength;
    public int ackNumber;
    private tftpdListener parent;
    String directory;
	FileInputStream fileInput;
	public static boolean SEND_COMPLETE = false;
	public static boolean SEND_STARTED = false;

    public tftpdSend(InetAddress remoteAddr, int remotePort, String fileName, int transferMode, tftpdListener parent, String directory) {
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort;
        this.filename = fileName;
		this.transferMode = transferMode;
		this.parent = parent;
		this.directory = directory;
		this.SEND_COMPLETE = false;
    }

	public void run()
	{
		int quit = 0;
		int sentsize = 0;
		int dataread = 0;
		int blockNo = 0;
    	int myState = this.ERROR;
    	int chunkSize = 0;
		File f = new File(directory, this.filename);
		this.SEND_COMPLETE = false;
		this.SEND_STARTED = true;
	
        try {
            // The new socket gets its own local port, which the client sees as this transfer's
            // port; the timeout bounds each ACK wait inside tftpdAck.
            this.tftpSocket = new DatagramSocket();
            // set timeout
            this.tftpSocket.setSoTimeout(30000);
        }
        catch (Exception e) {
        	Tracer.traceLog("TFTPDS", "Error Setting Socket Timeout", Logger.ERROR);
        }
		// only files inside the home directory are served
		if (!isInsideDirectory(f)) {
			Tracer.traceLog("TFTPDS", "** Error ** Could not find file : "+this.filename, Logger.ERROR);
            tftpdError sendErr = new tftpdError(this.tftpSocket, this.remoteAddr, this.remotePort);
	    	tftpSocket.close();
	    	stop();
	    	return;
		}
		try {
			fileInput = new FileInputStream(f);
		}
		catch (Exception e ) {
			Tracer.traceLog("TFTPDS", "** Error Reading File ** Transfer Aborted.", Logger.ERROR);
            tftpdError sendErr = new tftpdError(this.tftpSocket, this.remoteAddr, this.remotePort);
	    	stop();
		}
		// check if the file exists. If not, send error message back
		if (!f.exists() ) {
            tftpdError sendErr = new tftpdError(this.tftpSocket, this.remoteAddr, this.remotePort);
			Tracer.traceLog("TFTPDS", "** Error ** Could not find file : "+this.filename, Logger.ERROR);
            tftpdError err = new tftpdError(this.tftpSocket, this.remoteAddr, this.remotePort);
	    	stop();
		}
		// check if file is readable. If not, send error message back
		if (!f.canRead() ) {
            tftpdError sendErr = new tftpdError(this.tftpSocket, this.remoteAddr, this.remotePort);
			Tracer.traceLog("TFTPDS", "** Error ** Could not find file : "+this.filename, Logger.ERROR);
            tftpdError err = new tftpdError(this.tftpSocket, this.remoteAddr, this.remotePort);
	    	stop();
		}
		myState = this.DATA_RECV;
		// quit is never set, so the loop relies on stop() in the end-of-file and error paths to
		// end the thread.
		while (quit == 0)
		{
			// A state machine is used here to try and make this method easier to read and follow.
            try {
            	if (myState == this.DATA_RECV) {
					this.blockNumber ++;
					// Each read returns at most 512 bytes and -1 at end of file; a 1030-byte file
					// yields 512, 512, 6, then -1, sent as blocks 1 to 3.
					dataread = fileInput.read(this.packetOutByte);
					sentsize += dataread;
					if (dataread == -1) {
						// did the last read return a full buffer size (512). If so, we need to send a
						// zero length buffer.						
						if (chunkSize == 512) {
							// For a 1024-byte file block 2 is full, so block 3 goes out empty to
							// mark the end; for 1030 bytes the 6-byte block 3 already did.
							dataread = 0;
							this.sendData(this.packetOutByte, dataread);
						}
						// Cancels the -1 added to sentsize by the final read, so the logged total
						// equals the file length, 1030 in the example above.
						sentsize++;
						this.SEND_COMPLETE = true;
		            	Tracer.traceLog("TFTPDS", "Send Complete. To:" + this.remoteAddr + " " + this.filename + " " + sentsize + " bytes.", Logger.INFO);
						fileInput.close();
						tftpSocket.close();
						stop();
					}
					else {
						chunkSize = dataread;
						boolean myLog = false;
						boolean acked = false;
						// sd runs from 0 to 4, so a block is sent at most five times, each send
						// waiting up to the socket timeout for its ACK; a "!" is printed for every
						// resend.
						for (int sd = 0; sd <= 4; sd ++) {
                          	if (sd > 0 || myLog) {
								System.out.print("!");
								myLog = false;
							}
                    		this.sendData(this.packetOutByte, dataread);
                    		// A failed send leaves ackNumber at its old value, and a timeout or
                    		// non-ACK reply sets it to -1, so the block goes out again. For
                    		// example, after block 2 is acked ackNumber is 2, which does not match
                    		// 3 while block 3 is pending.
                    		if (this.ackNumber == blockNo + 1) {
                    			// Got the ack we were expecting. All is good...
								blockNo++;
								acked = true;
								break;
							}
						}
						if (!acked) {
							this.SEND_COMPLETE = true; // ends the BOOTP listener's wait, as a run to the end of the file did
							// Caught by the general handler below, which closes the file and
							// socket and stops the thread.
							throw new IOException("No acknowledgement for block " + (blockNo + 1));
						}
                    }
				}
			}
            catch (InterruptedIOException i) {
            	Tracer.traceLog("TFTPDS", "Timeout", Logger.ERROR);
			}
			catch (Exception e) {
            	Tracer.traceLog("TFTPDS", "Error exiting", Logger.ERROR);
				if (fileInput != null) {
					try { fileInput.close(); } catch (IOException ce) { }
				}
				tftpSocket.close();
				stop();
			}
		}
		return ;
	}

    private boolean isInsideDirectory(File f)
    {
        try {
            // Both paths are made canonical, resolving ".." and symbolic links, and
            // Path.startsWith compares whole name elements, so "files2" does not count as inside
            // "files". A null or empty directory means the working directory; an IOException
            // refuses the file.
            File base = new File(directory == null || directory.isEmpty() ? "." : directory).getCanonicalFile();
            return f.getCanonicalFile().toPath().startsWith(base.toPath());
        }
        catch (IOException e) {
            return false;
        }
    }

    public void sendData(byte[] b, int len) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] temp = new byte[512];

        // Send DATA.
        // OPCODE
        dos.writeShort((short) this.OP_DATA);
        // Block#
        dos.writeShort( this.blockNumber);
        // The packet is the 2-byte opcode 3, the 2-byte blockNumber and len data bytes, so 4 to
        // 516 bytes; len 0 gives the 4-byte end marker.
        dos.write(b, 0, len);
        byte[] newbuffer = bos.toByteArray();
        this.tftpPacket = new DatagramPacket (newbuffer, newbuffer.length, this.remoteAddr, this.remotePort);

        try {
        	this.tftpSocket.send(this.tftpPacket);
        	// Waits on the same socket for the client's reply; exceptions from either step are
        	// dropped, leaving ackNumber unchanged so run's retry loop decides what follows.
        	tftpdAck t = new tftpdAck(this.tftpSocket);
        	this.ackNumber = t.blockNumber;
        }
        catch (IOException ce) {
        }
        catch (Exception ce) {
        	// peer port probably not ready to receive. Try again
        }
    }
}
