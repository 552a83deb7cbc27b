/*
 * Answers BOOTP requests from one fixed hardware address so that a device being reflashed is
 * offered an address next to this host's and a boot file name, then leads it through a two-stage
 * recovery. run() binds UDP port 67, receives a request into the shared listenPacket and hands it
 * to bootpReply(), which edits the message, adds a static ARP entry and broadcasts the reply to
 * port 68. After each reply run() polls the static tftpdSend flags and UploadFirmware, then calls
 * setIP() and pings the device until it is back. listenSocket, listenPacket and clientIP are
 * shared fields, so bootpReply() is only meaningful after a receive has filled listenPacket.
 */
package com.pelmetra.manager.bootp;

import com.pelmetra.manager.applet.UpdateSettings;
import com.pelmetra.manager.discovery.SetIP;
import com.pelmetra.manager.discovery.UploadFirmware;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.tftpd.tftpdSend;
import com.pelmetra.manager.util.BrowserLauncher;
import com.pelmetra.manager.util.DMReader;

import edu.bucknell.net.JDHCP.DHCPMessage;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *  The purpose of this class is to listen for and respond to BOOTP/DHCP requests
 *  from embedded devices during the flashing process.
 *  Additional features such as assisting with restoring IP to factory default
 *  after reflashing are included, but should be tested before release into production environment.
 */


public class bootpListener extends Thread
{

    /**
     * Replies are broadcast to sendPort, while listenSocket is always bound to listenPort, for
     * both receiving and sending.
     */
    public int listenPort;
    public int sendPort;

    /**
     * serverIP is picked in the constructor and is the base of the offered address; clientIP holds
     * the offered address after bootpReply() and is then used by setIP() and the ping loop.
     */
    private InetAddress serverIP;
    private InetAddress clientIP;

    /**
     * Text forms used to build the arp commands in run(); setIP() converts MACaddr back to bytes
     * for SetIPviaMac.
     */
    private String MACaddr;
    private String IPaddr;

    private String FWfilename;

    /**
     * Keeps the recovery page from opening again for repeated requests until a full cycle reaches
     * the end of the second stage and clears it.
     */
    private boolean hasPrompted = false;
    /**
     * Only a request whose client hardware address equals these six bytes is answered;
     * checkHWAddr() compares bytes, while run() checks the same address in its text form.
     */
    private byte[] MAC = { (byte) 0x00, (byte) 0x80, (byte) 0xA3, 0x61, 0x00, 0x08 };

    /**
     * 128 bytes is the size of the BOOTP file field, so the array can go to setFile() whole; bytes
     * past the name stay zero.
     */
    private byte[] filename = new byte[128];

    /**
     * listenSocket is closed and recreated around each receive and each send, so no method can
     * assume it is open on entry.
     */
    DatagramSocket listenSocket;
    DatagramPacket listenPacket;
    private boolean notDone;

    /**
     * Sets the BOOTP ports and fills the file-name buffer, then finds this host's address; no
     * socket is opened until run().
     */
    public bootpListener()
    {
        super();
        listenPort = 67;
        sendPort = 68;
        hasPrompted = false;

        String file = "r051012.bin";
        for (int x = 0; x < file.getBytes().length; x++)
        {
            filename[x] = file.getBytes()[x];
        }

        try
        {
            // Each non-loopback address of this host's name overwrites serverIP, so the last one
            // listed wins; if there is none, serverIP stays null and bootpReply() never answers.
            InetAddress[] rHost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (int i = 0; i < rHost.length; i++)
            {
                Tracer.traceLog("BootP", "Local Host IP: " + rHost[i], Logger.INFO);
                if (!rHost[i].isLoopbackAddress())
                serverIP = rHost[i];
            }
        }
        catch (UnknownHostException e) {
        	Tracer.traceLog("BootP", "Unknown Host Exception", Logger.INFO);
        	Logger.writeJava(e.getStackTrace(), e.toString());
        }
    }

    /**
     * Stops the thread before closing the socket; closing would also make a pending receive()
     * throw, which run() handles by stopping the thread.
     */
    public void closeSocket()
    {
        this.stop();
        this.listenSocket.close();
    }

    /**
     * Only the first six bytes are compared, so addr must hold at least six; any padding after
     * them in chaddr is ignored.
     */
    private boolean checkHWAddr(byte[] addr)
    {
        for (int x = 0; x < 6; x++)
        {
            if (MAC[x] != addr[x])
                return false;
        }
        return true;
    }

    /**
     * Logs each header field; bootpReply() calls it before and after editing the message so both
     * versions appear in the trace.
     */
    private void printDhcpMessage(DHCPMessage msg)
    {
    	Tracer.traceLog("pDHCPm", "DHCP Message Received:", Logger.WARN);
    	Tracer.traceLog("pDHCPm", "op: " + msg.getOp(), Logger.WARN);
        Tracer.traceLog("pDHCPm", "htype: " + msg.getHtype(), Logger.WARN);
        Tracer.traceLog("pDHCPm", "hlen: " + msg.getHlen(), Logger.WARN);
        Tracer.traceLog("pDHCPm", "hops: " + msg.getHops(), Logger.WARN);
        Tracer.traceLog("pDHCPm", "xid: " + msg.getXid(), Logger.WARN);
        Tracer.traceLog("pDHCPm", "secs: " + msg.getSecs(), Logger.WARN);
        Tracer.traceLog("pDHCPm", "ciaddr: " + com.pelmetra.manager.util.Format.formatIP(msg.getCiaddr()), Logger.WARN);
        Tracer.traceLog("pDHCPm", "yiaddr: " + com.pelmetra.manager.util.Format.formatIP(msg.getYiaddr()), Logger.WARN);
        Tracer.traceLog("pDHCPm", "siaddr: " + com.pelmetra.manager.util.Format.formatIP(msg.getSiaddr()), Logger.WARN);
        Tracer.traceLog("pDHCPm", "giaddr: " + com.pelmetra.manager.util.Format.formatIP(msg.getGiaddr()), Logger.WARN);
        Tracer.traceLog("pDHCPm", "chaddr: " + com.pelmetra.manager.util.Format.getHWAddrStr(msg.getChaddr()), Logger.WARN);
        Tracer.traceLog("pDHCPm", "sname: " + new String(msg.getSname()), Logger.WARN);
        Tracer.traceLog("pDHCPm", "file: " + new String(msg.getFile()), Logger.WARN);
    }

    /**
     * Works on clientIP as left by bootpReply(); src is the sender of the last request and becomes
     * the first address passed to querySettings().
     */
    private void setIP(InetAddress src)
    {
    	Tracer.traceLog("BootPS", "Beginning process to set IP of recovering device.", Logger.WARN);
        Tracer.traceLog("BootPS", "Setting IP for '" + clientIP.getHostAddress() + "'", Logger.WARN);

        InetAddress targetip = null;
        String pref = "";
        boolean staticIP = false;

        // Retrieve the IP settings unless the device is on a link-local address
        if (clientIP.getHostAddress().startsWith("169"))
            staticIP = true;
        else
        {
  			// Set 0 makes querySettings() send query code CONF_QUERY0 to CONF_PORT with a timeout
  			// of 1; the returned record is not kept here.
  			UpdateSettings.querySettings(src, clientIP, 0, 1);
        }

        String newip = clientIP.getHostAddress();
        byte[] tmpIP = new byte[4];

        // For a valid address, SetIPviaMac is sent the clientIP bytes together with MACaddr, and
        // clientIP is then rebuilt from newip; an invalid one is only logged.
        if (newip != null)
            if (com.pelmetra.manager.util.Format.validateIP(newip))
            {
               Tracer.traceLog("BootPS", "Valid Static IP Entered: '" + newip + "'", Logger.WARN);
               tmpIP = com.pelmetra.manager.util.Format.formatIP(newip);

               SetIP broad = new SetIP();
               targetip = null;
               broad.SetIPviaMac(com.pelmetra.manager.util.Format.formatIP(clientIP.getHostAddress()), com.pelmetra.manager.util.Format.getHWAddr(MACaddr));

               try
    		   {
    			  clientIP = InetAddress.getByAddress(com.pelmetra.manager.util.Format.formatIP(newip));
    			  Tracer.traceLog("BootPS", "Setting 'clientIP' to " + clientIP.getHostAddress(), Logger.WARN);
    		   }
    		   catch (UnknownHostException e)  {
    			  Tracer.traceLog("BootPS", "Unknown Host Exception", Logger.ERROR);
    			  Logger.writeJava(e.getStackTrace(), e.toString());
    		   }
            }
            else Tracer.traceLog("BootPS", "Invalid Static IP Entered: " + newip, Logger.WARN);

        newip = null;
        pref = null;
    }

    /**
     * Returns true only when the reply was actually sent; finished is never set, so a wrong MAC, a
     * null serverIP, a failed arp command or a send error all return false.
     */
    private boolean bootpReply() throws UnknownHostException
    {
        boolean finished = false;

        // Parses the packet last received by run(), so this must follow a receive that filled
        // listenPacket.
        DHCPMessage msg = new DHCPMessage(listenPacket.getData());
        printDhcpMessage(msg);

        if (checkHWAddr(msg.getChaddr()))
        {
            Tracer.traceLog("BootPR", "MAC Address OK", Logger.WARN);
            if (serverIP != null)
            {
                Tracer.traceLog("BootPR", "Getting Server IP", Logger.WARN);
                byte[] newIP = serverIP.getAddress();
                if ((newIP[3] & 0xFF) < 254) newIP[3]++; else newIP[3]--;
                Tracer.traceLog("BootPR", "Setting Client IP", Logger.WARN);
                clientIP = InetAddress.getByAddress(newIP);
                msg.setYiaddr(newIP);
                Tracer.traceLog("BootPR", "Setting Server IP", Logger.WARN);
                msg.setSiaddr(serverIP.getAddress());
                Tracer.traceLog("BootPR", "Setting Filename", Logger.WARN);
                msg.setFile(filename);
                Tracer.traceLog("BootPR", "Setting Op", Logger.WARN);
                // Op 2 marks the message as a BOOTREPLY; fields such as xid and chaddr stay as in
                // the request, so the client can match the reply to its request.
                msg.setOp((byte) 0x02);

                Tracer.traceLog("BootPR", "Getting dhcpMessage", Logger.WARN);
                printDhcpMessage(msg);
                byte[] res = msg.externalize();
                String tmpMAC = "";
                String tmpIP = "";
                Tracer.traceLog("BootPR", "Getting MAC Address: " + com.pelmetra.manager.util.Format.getHWAddrStr(msg.getChaddr()), Logger.WARN);
                tmpMAC = com.pelmetra.manager.util.Format.getHWAddrStr(msg.getChaddr());
                Tracer.traceLog("BootPR", "Getting IP Address: " + com.pelmetra.manager.util.Format.formatIP(msg.getYiaddr()), Logger.WARN);
                tmpIP = com.pelmetra.manager.util.Format.formatIP(msg.getYiaddr());
                boolean done = false;
                // The offered address is pinned to the device's MAC in the ARP table before
                // anything is sent; if the arp command fails, no reply goes out.
                done = com.pelmetra.manager.util.RunCommand.exe("arp -s " + tmpIP + " " + tmpMAC);
                if (done)
                {
                    Tracer.traceLog("BootPR", "Sending Response...", Logger.WARN);
                    try
                    {
                        DatagramPacket packet = new DatagramPacket(res, res.length, InetAddress.getByName("255.255.255.255"), sendPort);
                        // run() closes listenSocket after every receive, so it is normally closed
                        // here and is rebound to port 67 so the reply leaves from the server port;
                        // it is closed again after the send.
                        if (listenSocket.isClosed())
                            listenSocket = new DatagramSocket(listenPort);
                        listenSocket.send(packet);
                        listenSocket.close();
                        Tracer.traceLog("BootPR", "Response Sent", Logger.WARN);
                        res = null;
                        tmpIP = null;
                        tmpMAC = null;
                        return true;
                    }
                    catch (UnknownHostException e) { 
                    	Logger.writeJava(e.getStackTrace(), e.toString()); }
                    catch (IOException e) { 
                    	Logger.writeJava(e.getStackTrace(), e.toString()); }
                    // Reached only when sending threw; the ARP entry added above is removed so it
                    // does not outlive the failed reply.
                    res = null;
                    done = com.pelmetra.manager.util.RunCommand.exe("arp -d " + tmpIP);
                    if (done)
                        Tracer.traceLog("BootPR", "Removed " + tmpIP + " with mac " + tmpMAC + " from ARP table", Logger.WARN);
                    else
                        Tracer.traceLog("BootPR", "Could not Remove " + tmpIP + " with mac " + tmpMAC + " from ARP table", Logger.WARN);
                }
                else
                {
                    Tracer.traceLog("BootPR", "Error Executing ARP Command", Logger.WARN);
                }
                tmpMAC = null;
                tmpIP = null;
                newIP = null;
            }
            else
                Tracer.traceLog("BootPR", "ServerIP is null", Logger.WARN);
        }
        else
            Tracer.traceLog("BootPR", "Client MAC Address Invalid", Logger.WARN);

        Tracer.traceLog("BootPR", "returned finished = " + finished, Logger.WARN);
        return finished;
    }

    /**
     * Loops on requests: a matching device starts the recovery stages below, any other request is
     * logged and listening resumes.
     */
    public void run()
    {
        try
        {
            Tracer.traceLog("BootP", "Starting BOOTP server on UDP Port: " + listenPort, Logger.WARN);
            listenSocket = new DatagramSocket(listenPort);
            Tracer.traceLog("BootP", "Waiting for connections", Logger.WARN);
        }
        catch (Exception e) { Tracer.traceLog("BootP", "Could not bind to port " + listenPort, Logger.WARN); this.stop(); }
        notDone = true;

        while (notDone)
        {
            try
            {
                // Each pass closes and rebinds before receiving, including the first pass, which
                // closes the socket bound just above.
                listenSocket.close();
                listenSocket = new DatagramSocket(listenPort);
                byte[] tmp = new byte[516];
                listenPacket = new DatagramPacket(tmp, tmp.length);
                listenSocket.receive(listenPacket);
                listenSocket.close();
                // notDone is forced back to true at the end of every pass, so the loop never ends
                // by itself; only stop() ends the thread.
                notDone = false;
                Tracer.traceLog("BootP", "BOOTP request received from " + listenPacket.getAddress(), Logger.WARN);
                DHCPMessage msg = new DHCPMessage(listenPacket.getData());
                if (com.pelmetra.manager.util.Format.getHWAddrStr(msg.getChaddr()).equalsIgnoreCase("00-80-a3-61-00-08"))
                {
                	boolean bootPRecover = false;
                    bootPRecover = true;

                    if (bootPRecover)
                    {
                       // The recovery page opens only on the first matching request of a cycle.
                       if (!hasPrompted)
                           BrowserLauncher.openURL("file:///" + (new File(".").getCanonicalPath()) + "/FirmwareRecovery.htm");
                       hasPrompted = true;
                       int count = 0;
                       // Reply to BOOTP
                       if (bootpReply())
                       {
                           try { Thread.sleep(1000); }
                           catch (InterruptedException e) {}
                           // SEND_STARTED and SEND_COMPLETE are static flags of tftpdSend; if no
                           // transfer began within the one-second pause, the first-stage failure
                           // is logged. The wait polls once per second with no time limit, and
                           // SEND_STARTED is cleared so the next wait needs a new transfer.
                           if (tftpdSend.SEND_STARTED) {
                              while (!tftpdSend.SEND_COMPLETE) {
                                 try { Thread.sleep(1000); }
                                 catch (InterruptedException e) {}
                              }
                              Tracer.traceLog("BootP", "TFTPSEND Complete", Logger.WARN);
                              tftpdSend.SEND_STARTED = false;

                              String newMAC = null;
                              if (com.pelmetra.manager.util.Format.validateMAC(newMAC)) {
                                 MACaddr = newMAC;
                                 // Execute the ARP command
                                 IPaddr = com.pelmetra.manager.util.Format.formatIP(clientIP.getAddress());
                                 // The old ARP entry for the offered address is dropped and
                                 // re-added for MACaddr before SetIPviaMac sends clientIP to the
                                 // device.
                                 com.pelmetra.manager.util.RunCommand.exe("arp -d " + IPaddr);
                                 com.pelmetra.manager.util.RunCommand.exe("arp -s " + IPaddr + " " + MACaddr);
                                 Tracer.traceLog("BootP", "Setting temporary IP address to " + clientIP.getHostAddress() + " on " + MACaddr, Logger.WARN);
                                 SetIP ip = new SetIP();
                                 ip.SetIPviaMac(clientIP.getAddress(), com.pelmetra.manager.util.Format.getHWAddr(newMAC));

                                 try { Thread.sleep(3000); }
                                 catch (InterruptedException e) {}

                                 if (listenSocket.isConnected())
                                     listenSocket.close();
                                 // Rebound to receive the device's second request into the same
                                 // listenPacket, which the following bootpReply() parses.
                                 listenSocket = new DatagramSocket(listenPort);

                                 listenSocket.receive(listenPacket);
                                 listenSocket.close();
                                 Tracer.traceLog("BootP", "Device Rebooted With New IP Address, Replying To BOOTP...", Logger.WARN);

                                 if (bootpReply())
                                 {
                                     Tracer.traceLog("BootP", "Reply Sent.", Logger.WARN);
                                     try { Thread.sleep(1000); }
                                     catch (InterruptedException e) {}
                                     if (tftpdSend.SEND_STARTED) {
                                        count = 5;
                                        while (!tftpdSend.SEND_COMPLETE) {
                                           try { Thread.sleep(1000); }
                                           catch (InterruptedException e) {}
                                        }

                                        Tracer.traceLog("BootP", "TFTPSend Complete", Logger.WARN);
                                        tftpdSend.SEND_STARTED = false;
                                        // The ARP entry is refreshed again after the second
                                        // transfer, before waiting on the ROM upload.
                                        com.pelmetra.manager.util.RunCommand.exe("arp -d " + IPaddr);
                                        com.pelmetra.manager.util.RunCommand.exe("arp -s " + IPaddr + " " + MACaddr);

                                        Tracer.traceLog("BootP", "Uploading ROM file.", Logger.WARN);
                                        Tracer.traceLog("BootP", "FWfilename=" + FWfilename, Logger.WARN);
                                        // Waits with no time limit until UploadFirmware reports
                                        // that no upload is running.
                                        while (UploadFirmware.isUploadInProgress())
                                        {
                                            try { Thread.sleep(1000); }
                                            catch (InterruptedException e) {}
                                        }
                                        Tracer.traceLog("BootP", "ROM Uploaded, Prompting For Network Settings.", Logger.WARN);
                                        // listenPacket.getAddress() here is the sender of the
                                        // second request.
                                        setIP(listenPacket.getAddress());
                                        Tracer.traceLog("BootP", "IP Address Set To " + clientIP.getHostAddress() + ", Waiting For Reboot", Logger.WARN);
                                        // Polls TCP port 30718 once per second until the device
                                        // answers at clientIP; there is no limit on attempts.
                                        while (!tcpip.ping(clientIP, 30718))
                                        {
                                            try { Thread.sleep(1000); }
                                            catch (InterruptedException e) {}
                                        }
                                        Tracer.traceLog("BootP", "Reboot Complete, Uploading Complete Firmware Update To " + clientIP.getHostAddress(), Logger.WARN);
                                        // Clearing the flag lets a later recovery open the page
                                        // again.
                                        hasPrompted = false;
                                        Tracer.traceLog("BootP", "Reboot Complete, Uploading Firmware Update To " + clientIP.getHostAddress(), Logger.WARN);
                                     }
                                     else Tracer.traceLog("BootP", "TFTPD Request 2 Not Received.", Logger.ERROR);
                                 }
                                 else Tracer.traceLog("BootP", "Error Sending BOOTP Reply.", Logger.ERROR);
                                 // Removes the static ARP entry after the second stage, whether or
                                 // not its reply and transfer succeeded.
                                 com.pelmetra.manager.util.RunCommand.exe("arp -d " + IPaddr);
                              }
                              else Tracer.traceLog("BootP", "Unable to validate MAC address.", Logger.ERROR);
                              count++;
                           }
                           else Tracer.traceLog("BootP", "TFTPD Request 1 Not Received", Logger.WARN);
                       }
                       else Tracer.traceLog("BootP", "Error Sending BOOTP Reply.", Logger.ERROR);
                    }
                    else Tracer.traceLog("BootP", "Device Recovery Cancelled By User.", Logger.WARN);
                }
		    	else      // only answer the vendor's own BOOTP device
		    	{
		    	    // The vendor short name is read only for the log line.
		    	    String vendCS = DMReader.vendSettings.getProperty("app.txt.company_short");
		    		Tracer.traceLog("BootP", "Request From Non-" + vendCS + " Device " + com.pelmetra.manager.util.Format.getHWAddrStr(msg.getChaddr()), Logger.INFO);
		    		// This socket is closed at the top of the next pass before being rebound.
		    		listenSocket = new DatagramSocket(listenPort);
		    		notDone = true;
		    	}
            }
            catch (Exception e)
            {
                // Any exception in a pass, such as receive() on a socket closed by closeSocket(),
                // logs its message and stops the thread.
                Tracer.traceLog("BootP", "Error receiving packet.", Logger.WARN);
                Tracer.traceLog("BootP", e.getMessage(), Logger.WARN);
                this.stop();
            }
            notDone = true;
        }
    }
}
