/*
 * Builds and sends datagrams that change a unit's network settings, and reports the outcome as a
 * Vector holding a status code followed by a message. SetIPviaMac builds a fixed 20-byte packet
 * and broadcasts it over UDP, so it can reach a unit whose current address is unknown.
 * SetAllIPSettings instead reads the unit's current settings record, patches the address fields in
 * that byte array, and sends it back over TCP or UDP. After sending, it stores the new address on
 * the Device and passes the Device to MainDiscovery.setDevice. Both methods depend on
 * MainDiscovery already holding a tcpip helper and a port.
 */
package com.pelmetra.manager.discovery;

import com.pelmetra.manager.applet.UpdateSettings;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Format;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class SetIP {

	/**
	 * newip needs at least 4 bytes and mac at least 6; shorter arrays throw an index exception,
	 * which the UnknownHostException handler does not catch.
	 */
	public Vector<String> SetIPviaMac(byte [] newip, byte [] mac){
	    Vector<String> ret = new Vector<String>();
        Tracer.traceLog("SI", "Attempting to set the IP address of a unit.", Logger.INFO);
        Tracer.traceLog("SI", "No DHCP Available. Only Setting Static IP.", Logger.INFO);

        byte m [] = mac;

        byte data[] = new byte[20];

        // Bytes 0 to 3 are the command header and bytes 4 to 13 a fixed tag; the address payload
        // starts at offset 14.
        data[0] = 0;  	// update ip via mac address
        data[1] = 0;
        data[2] = 0;
        data[3] = (byte)0xFC;

        data[4] = 'I';
        data[5] = 'P';
        data[6] = '-';
        data[7] = 'S';
        data[8] = 'E';
        data[9] = 'T';
        data[10] = 'U';
        data[11] = 'P';
        data[12] = 0;
        data[13] = 0;

        data[14] = m[4];
        data[15] = m[5];
        data[16] = newip[0];
        data[17] = newip[1];
        data[18] = newip[2];
        data[19] = newip[3];

        try {
            // get network interfaces setup to send Set IP Datagram
            tcpip tcp = MainDiscovery.getTCPIP();
            Tracer.traceLog("SI", "Acquiring NICs for sending SETIP Datagram.", Logger.INFO);
            InetAddress [] allNICs = tcp.getAvailableNics();

            // send on all nics
            for (int i = 0; i < allNICs.length; i++){
            // A NIC is used when its address is 4 bytes long, or its host string reads "null", and
            // it is not loopback; an IPv6 NIC has a 16-byte address and falls to the IPv6 log
            // branch.
            if((allNICs[i].getAddress().length == 4 || allNICs[i].getHostAddress().compareTo("null") == 0) && !allNICs[i].isLoopbackAddress()){
            Tracer.traceLog("SI", "Sending SETIP Datagram on " + allNICs[i].toString(), Logger.INFO);
                // The limited broadcast address reaches every host on the segment, whatever
                // address the unit has now.
                InetAddress broadcast = InetAddress.getByAddress((Format.formatIP("255.255.255.255")));

                // gets the sending port based on discovery settings.
                tcp.sendUDP(allNICs[i], broadcast, MainDiscovery.getTMPPort(), data, data.length);
            } else if (allNICs[i].isLoopbackAddress()){
                // loopback adapter
            Tracer.traceLog("SI", "Local Loopback on NIC: " + allNICs[i].toString() + " ignored.", Logger.INFO);
            } else if (allNICs[i].getAddress().length > 4){
            // IPv6
            Tracer.traceLog("SI", "IPv6 detected on NIC: " + allNICs[i].toString(), Logger.INFO);
            } else {
            // error
            Tracer.traceLog("SI", "Error Loading NIC", Logger.INFO);
            }
          }
          // Added once the loop ends, even if no NIC qualified, so "000" means the datagrams were
          // handed to the sender, not that a unit changed.
          ret.add("000");ret.add("Update IP Address Via MAC Address Request Received Successfully.");
		} catch (UnknownHostException e ) {
	   	        Tracer.traceLog("SI", "Error Sending SETIP Datagram.", Logger.ERROR);
                Logger.writeJava(e.getStackTrace(), e.toString());
                ret.add("331");ret.add("Error sending Set IP Datagram.");
		} finally {
			m = null;
			data = null;
		}
		return ret;
	}

	/**
	 * An all-zero ip selects DHCP mode, and gateway, dns and subnet are then ignored. The DHCP
	 * path adds nothing to ret, and neither does a null dns or null subnet on the static path, so
	 * those cases return an empty Vector.
	 */
	public Vector<String> SetAllIPSettings(Device device, byte [] ip, byte [] dns, byte [] gateway, byte [] subnet)
	{
        InetAddress ipaddr = null;
        Vector<String> ret = new Vector<String>();

		try
		{
			Tracer.traceLog("SI", "Acquiring settings from unit at " + device.getIp(), Logger.INFO);
			device.getStringIp();

			// getNic gives the local interface used as the source address; ipaddr is the unit's
			// current address.
			InetAddress tmpAddr = InetAddress.getByName(device.getNic());
			ipaddr = InetAddress.getByName(device.getIp());

			// The record is changed in place and sent as 124 bytes, with writes up to offset 111,
			// so the record must be at least 124 bytes long.
			byte [] response = UpdateSettings.querySettings(tmpAddr, ipaddr, 0, device.getDiscMeth());

			if(response != null)
			{
				//Set the new IP
				response[4]= ip[0];
				response[5]= ip[1];
				response[6]= ip[2];
				response[7]= ip[3];

				Tracer.traceLog("SI", "Attempting to set IP address of unit.", Logger.INFO);

				// if no static IP address we are in DHCP mode.
				if(ip[0] == (byte)0x00 && ip[1] == (byte)0x00 && ip[2] == (byte)0x00 && ip[3] == (byte)0x00){

					// gateway, dns and subnet are cleared
					response[16] = 0x00;
					// Offsets 16 to 19 hold the gateway and 108 to 111 the DNS address, the same
					// offsets the static branch fills.
					response[17] = 0x00;
					response[18] = 0x00;
					response[19] = 0x00;

					response[108] = 0x00;
					response[109] = 0x00;
					response[110] = 0x00;
					response[111] = 0x00;

					// set subnet mask to 0 (unused)
					response[10] = (byte)0x00;

					// setup proper command to set only ip address to server
					response[0] = (byte)0x00;
					// The header is overwritten with the same command code the static branch uses,
					// so the changed record is sent back as a set request.
					response[1] = (byte)0x00;
					response[2] = (byte)0x00;
					response[3] = (byte)0xFD; 

					Tracer.traceLog("SI", "Setting Device For DHCP. Clearing Gateway, DNS and Subnet Settings.", Logger.INFO);

					tcpip tcp = MainDiscovery.getTCPIP();

					if(tcp != null){
                        // TCP is used via getSetupRec when UDP is turned off globally or the unit
                        // was found over TCP; otherwise a plain UDP send is used.
                        if(MainDiscovery.isUDPDisabled() || device.getDiscMeth() == tcpip.getTCPState()){

                             tcp.getSetupRec(tmpAddr,ipaddr, MainDiscovery.getTMPPort(), response, 124, 2);

                        } else {
					     tcp.sendUDP(tmpAddr, ipaddr, MainDiscovery.getTMPPort(), response, 124);
                        }

					    try {
                            // The Device takes the requested address whatever the unit replies, so
                            // later lookups target the new IP; for the DHCP path this is 0.0.0.0.
                            device.setIp(InetAddress.getByAddress(ip).getHostAddress());
                        } catch (UnknownHostException e) {
                            Logger.writeJava(e.getStackTrace(), e.toString());
                        }

						MainDiscovery.setDevice(device);

						response = null;

					}
				} else {
					Tracer.traceLog("SI", "Attempting to set a static IP address with gateway and dns address.", Logger.INFO);

					Tracer.traceLog("SI", "Attempting to set unit to use IP: '" + Format.formatIP(ip) + "'", Logger.INFO);

					// Each field is checked in turn, gateway, then DNS, then subnet, and the first
					// invalid one decides the error code; nothing is sent unless all three pass.
					if(gateway != null)
					{
						if(Format.validateIP(Format.formatIP(gateway)))
						{
							Tracer.traceLog("SI", "Valid Gateway IP Entered: '" + Format.formatIP(gateway) + "'", Logger.INFO);
							response[16] = gateway[0];
							response[17] = gateway[1];
							response[18] = gateway[2];
							response[19] = gateway[3];

							if(dns != null)
							{
								if(Format.validateIP(Format.formatIP(dns)))
								{
									Tracer.traceLog("SI", "Valid DNS IP Entered: '" + Format.formatIP(dns) + "'", Logger.INFO);
									response[108] = dns[0];
									response[109] = dns[1];
									response[110] = dns[2];
									response[111] = dns[3];

									if(subnet != null)
									{
										if(Format.validateIP(Format.formatIP(subnet)))
										{
											Tracer.traceLog("SI", "Valid Subnet Mask Entered: '" + Format.formatIP(subnet) + "'", Logger.INFO);
											// Format.convertSubnetMask's result is narrowed to the
											// single byte at offset 10.
											response[10] = (byte) Format.convertSubnetMask(subnet);

											response[0] = (byte)0x00;
											response[1] = (byte)0x00;
											response[2] = (byte)0x00;
											response[3] = (byte)0xFD;


											Tracer.traceLog("SI", "Setting Static IP, Gateway, DNS and Subnet Mask Bit.", Logger.INFO);

											tcpip tcp = MainDiscovery.getTCPIP();
											if(tcp != null)
											{
                                                // The static path always uses getSetupRec with the
                                                // device's own discovery method, not the UDP or TCP
                                                // choice made on the DHCP path.
                                                tcp.getSetupRec(tmpAddr,ipaddr, MainDiscovery.getTMPPort(), response, 124, device.getDiscMeth());

                                                try {
                                                    device.setIp(InetAddress.getByAddress(ip).getHostAddress());
                                                } catch (UnknownHostException e) {
                                                    Logger.writeJava(e.getStackTrace(), e.toString());
                                                }

												MainDiscovery.setDevice(device);
												response = null;

												ret.add("000");
												ret.add("Update IP Address Request Received Successfully.");

											}

										} else {
											Tracer.traceLog("SI", "Invalid Subnet Mask Entered", Logger.INFO);
											ret.add("333");ret.add("Error invalid subnet mask.");
										}
									}

								} else {
									Tracer.traceLog("SI", "Invalid DNS IP Entered", Logger.INFO);
									ret.add("334");ret.add("Error invalid dns ip entered.");
								}
							}
						} else {
							Tracer.traceLog("SI", "Invalid Gateway IP Entered", Logger.INFO);
							ret.add("335");ret.add("Error invalid gateway ip entered.");
						}
					} else {
						Tracer.traceLog("SI", "Invalid Gateway IP Entered", Logger.INFO);
						ret.add("335");ret.add("Error invalid gateway ip entered.");
					}
				}
			} else {
				Tracer.traceLog("SI", "Unable to acquire settings from unit!", Logger.INFO);
				ret.add("336");ret.add("Error unable to access settings of unit.");
			}
		} catch (NullPointerException e) {
			// Reached, for example, when device or ip is null, or when querySettings data is
			// missing a field; the result is code 337.
			Tracer.traceLog("SI", "Null Pointer Exception Error While Sending SETIP Datagram.", Logger.ERROR);
            Logger.writeJava(e.getStackTrace(), e.toString());
			ret.add("337");ret.add("Error sending Set IP Datagram.");
		} catch (UnknownHostException e) {
            // A host that cannot be resolved is logged only, so ret comes back empty.
            Logger.writeJava(e.getStackTrace(), e.toString());
		}
		return ret;
	}
}
