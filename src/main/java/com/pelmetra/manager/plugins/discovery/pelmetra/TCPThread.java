package com.pelmetra.manager.plugins.discovery.pelmetra;

import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.plugins.discovery.devices.pelmetra.PELMETRADevice;
import com.pelmetra.manager.util.Format;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Probes one target address from each local IPv4 interface until a device answers; it reports to
 * TCPScanner once per target so overall progress can complete.
 */
class TCPThread implements Runnable 
{

	String target;
	boolean addMissing = false;
	
	/**
	 * When addM is true and nothing answers, an offline placeholder entry is added for the target.
	 */
	public TCPThread(String fnd, boolean addM){
		target = fnd;
		addMissing = addM;
	}
	
	public void run( ) 
	{
		if(!TCPScanner.isStopped()){
			boolean foundDevice = false;
			InetAddress ip = null;
			InetAddress[] nics = TCPScanner.getNICS();
			for(int i=0;i<nics.length;i++){
				if(!TCPScanner.isStopped()){
					//Get local NIC IP
					//only scan from IPv4 NICs
					String nic = nics[i].getHostAddress();
					// Only 4-byte addresses (IPv4) are probed. Longer addresses fall through to
					// the branches below.
					if(nics[i].getAddress().length == 4 || nic.compareTo("null") == 0){
						//skip loopback NICs
						if(!nics[i].isLoopbackAddress()){
							try{
								ip = InetAddress.getByAddress(Format.formatIP(target));
								byte[] Setup = new byte[MainDiscovery.getSetupLength()];
								Setup[0] = 0x00;
								Setup[1] = 0x00;
								Setup[2] = 0x00;
								Setup[3] = (byte) MainDiscovery.getVerQuery();
								// A target equal to this interface's own address is not probed
								// from it.
								if(ip.getHostAddress().compareTo(nic) != 0){
									Tracer.traceLog("TCPThread", "Scanning Target IP: " + ip.getHostAddress() + " on " + nic, Logger.INFO);
									byte[] data = null;
									tcpip tp = MainDiscovery.getTCPIP();
									data = tp.getSetupRec(nics[i],ip,MainDiscovery.getTMPPort(),Setup,Setup.length,2);
									if(data != null){
										String mac = "";
										byte[] ba_macAddress = new byte[6];
										// Only reply bytes 24 to 26 are read, giving the
										// 6-hex-digit prefix compared below. A shorter reply
										// throws and is caught at the end of the try.
										for(int ii=0;ii<3;ii++){
											ba_macAddress[ii] = data[ii+24];
											mac += Format.byteToHex(data[ii+24]);
										}
										// Both letter cases are accepted, so the check holds
										// whichever case byteToHex produces.
										if(mac.compareTo("00204a") == 0||mac.compareTo("00204A") == 0){
											Tracer.traceLog("TCPThread", "Dev found at " + ip + " still scanning...", Logger.INFO);
											//an PELMETRA device was found -- creating device.
											//create a new device object
											PELMETRADevice adding = new PELMETRADevice(ip,data);
											//set the NIC this device was discovered on
											adding.setNic(nics[i].getHostAddress());
											//set the discovery method
											adding.setDiscMeth(tcpip.getTCPState());
											//set the status to online
											adding.setStatus(1);
											//get server record
											Setup = new byte[MainDiscovery.getSetupLength()];
											Setup[0] = 0x00;
											Setup[1] = 0x00;
											Setup[2] = 0x00;
											Setup[3] = (byte)MainDiscovery.getQuery();
											// This reply is kept in Setup, and its bytes 4 to 7
											// are checked after the later queries.
											Setup = tp.getSetupRec(nics[i],ip,MainDiscovery.getTMPPort(),
																			   Setup,Setup.length,2);
											Tracer.traceLog("TCPThread", "got setup4 " + ip + " still scanning...", Logger.INFO);
											if(Setup != null){
												//passed server check
												//get setup name on device record from setup0
												byte[] setup = new byte[MainDiscovery.getSetupLength()];
												byte[] dhcpName = new byte[16];
												byte[] version = new byte[4];
												
												setup[0] = 0x00;
												setup[1] = 0x00;
												setup[2] = 0x00;
												setup[3] = (byte) MainDiscovery.getQuery0();
												setup = tp.getSetupRec(nics[i],ip,
																		MainDiscovery.getTMPPort(),
																		setup,setup.length
																		,2);
												Tracer.traceLog("TCPThread", "got setup0 " + ip + " still scanning...", Logger.INFO);
												if(setup != null){
													//Store data into device object
													byte[] record = new byte[120];
													
													// Reply offsets include the 4-byte header, so record
													// holds reply bytes 4 to 123. The reply must be at
													// least 124 bytes long.
													System.arraycopy(setup,4,record,0,120);
													adding.setRecord(record);
													//Get the name of the device from the setup record
													System.arraycopy(setup,116,dhcpName,0,8);
													//Get firmware version from setup record
													System.arraycopy(setup,112,version,0,4);
													setup = null;
													setup = new byte[MainDiscovery.getSetupLength()];
													setup[0] = 0x00;
													setup[1] = 0x00;
													setup[2] = 0x00;
													setup[3] = (byte) MainDiscovery.getQuery3();
													setup = tp.getSetupRec(nics[i],ip,
																			MainDiscovery.getTMPPort(),
																			setup,setup.length
																			,2);
													Tracer.traceLog("TCPThread", "got setup3 " + ip + " still scanning...", Logger.INFO);
													if(setup != null){
														//Get ending of DHCP Hostname
														System.arraycopy(setup,106,dhcpName,8,8);
														//check command succeeded
														if(Setup[4] == 0 && Setup[5] == 0 && Setup[6] == 1 && Setup[7] == 5){
															//successful discovery, set version
															adding.setVersion(version);
														}
														//set name of device to DHCP HostName
														adding.setName(dhcpName);
														//set status
														adding.setStatus(1);
														//set type of device
														adding.setType(setup[129]);
														
														int port = 0;
														//byte 114 is the low byte, 115 the high byte
														port += setup[114] & 255; 	// Low byte
														// The port is little-endian. For example, 0x90 and
														// 0x1F give 0x1F90, which is 8080. A zero port means
														// 80.
														port += (setup[115] & 255) << 8; 		// High byte
														if(port == 0) port = 80;
														//store port
														adding.setPort(port);
														
														Tracer.traceLog("TCPThread", "got all device info " + ip, Logger.INFO);
													}
												}
											}
											//add device to list
											TCPScanner.scanned();
											TCPScanner.addDevice(adding);
											//set Status
											foundDevice = true;
											Tracer.traceLog("TCPThread", "Added MAC: " + adding.getMacAddress().toUpperCase() + " IP: " + adding.getStringIp(), Logger.INFO);
										}
									}else {
										Tracer.traceLog("TCPThread", "Device Not Found At: " + ip.getHostAddress(), Logger.INFO);
										Tracer.traceLog("TCPThread", "Device found: " + foundDevice, Logger.INFO);
										Tracer.traceLog("TCPThread", "add missing :" + addMissing, Logger.INFO);
									}
								}else{
									Tracer.traceLog("TCPThread", "NIC and target IP were identical! Skipping target scan.", Logger.INFO);
								}
							}catch(UnknownHostException e){
								Tracer.traceLog("TCPThread", "Unknown host exception!", Logger.INFO);
								Logger.writeJava(e.getStackTrace(), e.toString());
							}catch(Exception e){
								Tracer.traceLog("TCPThread", "Exception occurred!", Logger.INFO);
								Logger.writeJava(e.getStackTrace(), e.toString());
							}
						}else{
							Tracer.traceLog("TCPThread", "Local Loopback on NIC: " + nics[i].toString() + " ignored.", Logger.INFO);
						}
					}else if(nics[i].isLoopbackAddress()){
						Tracer.traceLog("TCPThread", "Local Loopback on NIC: " + nics[i].toString() + " ignored.", Logger.INFO);
					}else if(nics[i].getAddress().length > 4){
						Tracer.traceLog("TCPThread", "IPv6 detected on NIC: " + nics[i].toString(), Logger.INFO);
					}else{
						Tracer.traceLog("TCPThread", "Error Loading NIC", Logger.INFO);
					}
					//Check to see if a device was found, if so break.
					if(foundDevice){
						//stop scanning
						TCPScanner.devFound();
						//kick out of the for-loop
						i=nics.length;
					}
					//try to yield CPU
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
			
			if(!TCPScanner.isStopped()){
				// ip holds the address built on the last interface that reached the try. It stays
				// null if no interface did.
				if(!foundDevice && TCPScanner.checkAxis){
					//scan for AXIS Device
					if(ip != null){
						Tracer.traceLog("TCPThread", "Checking if " + ip.getHostAddress() + " is an axis camera.", Logger.INFO);
						String[] arr = new String[1];
						arr[0] = ip.getHostAddress();
						String data = MainDiscovery.getDiscoveryRequest("tcp_add", arr,"AXISDiscovery");
						if(data != null){
							if(data.compareToIgnoreCase("true") == 0){
								//an AXIS camera was found, skip this IP address
								foundDevice = true;
							}
						}
					}
					//Scanned
					TCPScanner.scanned();
				}else if(!foundDevice && !TCPScanner.checkAxis){
					TCPScanner.scanned();
				}
				
				// An AXIS match sets foundDevice, so no placeholder is added for it.
				if(!foundDevice && addMissing){
					//No device was found, add this IP with unknown status
					Tracer.traceLog("TCPThread", "No device was found at IP: " + target, Logger.INFO);
					Device dev = new Device();
					//set name
					dev.setName(target);
					//set status off-line
					dev.setStatus(0);
					//set TCP/IP discovery method
					dev.setDiscMeth(tcpip.getTCPState());
					//set IP
					dev.setIp(target);
					//replace all instances of . with Z
					dev.setMacAddress(target.replace(".", "Z"));
					TCPScanner.devFound();
					//add this device
					TCPScanner.addDevice(dev);
				}
			}else{
				Tracer.traceLog("TCPThread", "Scan was stopped!", Logger.INFO);
				TCPScanner.scanned();
				// Only the thread that brings progress to 1.0 clears the running flag.
				if(TCPScanner.getProgress() == 1.0){
					TCPScanner.setRunning(false);
				}
				return;
			}
		}else{
			Tracer.traceLog("TCPThread", "TCP Scan Was Stopped. Not Scanning " + target, Logger.INFO);
			TCPScanner.scanned();
			if(TCPScanner.getProgress() == 1.0){
				TCPScanner.setRunning(false);
			}
			return;
		}	
	}
}
