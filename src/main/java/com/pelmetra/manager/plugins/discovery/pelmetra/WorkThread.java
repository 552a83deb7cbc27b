/*
 * Probes one listed device through the tcpip helper with a chain of request/response exchanges,
 * then publishes what it learns through Discovery and GetData. Each request is a setup buffer
 * whose bytes 0 to 2 are zero and whose byte 3 is a query code. run() calls scanDevice and then
 * bumps the shared Discovery scanned counter. scanDevice sends a version query and compares the
 * MAC in the reply with the listed one. Only on a match does it send three more queries in a fixed
 * order to build a PELMETRADevice. Otherwise, or when a reply is missing, it stores the device
 * marked offline.
 */
package com.pelmetra.manager.plugins.discovery.pelmetra;

import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.tcpip;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.plugins.discovery.devices.pelmetra.PELMETRADevice;
import com.pelmetra.manager.util.Format;

import java.net.InetAddress;

class WorkThread implements Runnable  {
	/**
	 * The listed entry to probe, and the discovery plugin used to look up, find and remove entries
	 * by MAC; both come only from the constructor.
	 */
	Device device = null;
	PELMETRADiscovery aDiscovery = null;

	public WorkThread(Device dev, PELMETRADiscovery aDisc){
		this.device=dev;
		this.aDiscovery = aDisc;
	}

	/**
	 * scanDevice catches every Exception itself, so the scanned counter is increased after failed
	 * scans as well as successful ones.
	 */
	public void run(){
		this.scanDevice(this.device);
		// An interrupt during this pause is swallowed and clears the thread's interrupted status.
		try { Thread.sleep(5); } catch (InterruptedException x) { }
		Discovery.increaseNumScanned();
		// The completion message is logged by whichever worker sees the scanned count equal the
		// discovered count after its own increment.
		if(Discovery.getNumDiscovered()==Discovery.getNumScanned()){
			Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Scanning of device complete!",Logger.WARN);
		}
	}

	public void scanDevice(Device device){
		Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Scanning Device: "+device.getIp()+" with mac of "+device.getMacAddress()+" via "+device.getDiscMeth(),Logger.INFO);
		byte[] Setup = new byte[Discovery.getSetupLength()];
		try{
			tcpip tp = PELMETRADiscovery.getTCPIP();
           
            if(tp!=null){
				// Every later request uses this layout: three zero bytes, then the query code in
				// byte 3, sized by Discovery.getSetupLength().
				Setup = new byte[Discovery.getSetupLength()];
		        Setup[0]=0x00;
		    	Setup[1]=0x00;
		    	Setup[2]=0x00;
		    	Setup[3]=(byte)Discovery.getVerQuery();

		    	String mac = "";
		    	// The reply replaces Setup. A null reply leads to the branch that marks the device
		    	// offline. If tp was null, nothing is stored or changed for this device.
		    	Setup = tp.getSetupRec(InetAddress.getByName(device.getNic()), InetAddress.getByName(device.getIp()), Discovery.getTMPPort(), Setup, Setup.length,device.getDiscMeth());

		        if(Setup!=null){
		        	// The reply must hold at least 30 bytes. A shorter one throws an index
		        	// exception, which the generic handler catches and treats as status 1.
		        	byte[] ba_macAddress = new byte[6];
		     //Read MAC address
		        	for(int i=0;i<6;i++)
		        	{
		        		ba_macAddress[i] = Setup[i+24];
		        		// Builds six hex fragments joined by five hyphens, in the same shape as
		        		// the listed MAC strings it is compared with.
		        		mac+=Format.byteToHex(Setup[i+24]);
		        		if(i<5) mac+="-";
		        	}

		        	String devMac = device.getMacAddress();
		        	// A "Z" in the listed MAC marks a placeholder entry; replace it with the queried MAC
		        	if(devMac.indexOf("Z")>0){
		        		Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Device was listed in tcphostlist, believe to be valid instance.",Logger.INFO);
		        		device.setMacAddress(mac.toUpperCase());
		        		this.aDiscovery.removeDevice(devMac);
		        	}

		        	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Device query returned: "+mac.toUpperCase()+" device from discovery list: "+device.getMacAddress(),Logger.INFO);
		        	// The comparison ignores case. On a mismatch, only a log line is written and
		        	// the listed entry's status is not changed.
		        	if(mac.compareToIgnoreCase(device.getMacAddress())==0){
				    	Setup = new byte[Discovery.getSetupLength()];
				        Setup[0]=0x00;
				    	Setup[1]=0x00;
				    	Setup[2]=0x00;
				    	Setup[3]=(byte)Discovery.getQuery();

				    	// Only the null check uses this reply, but Setup keeps it, and its bytes 4
				    	// to 7 later decide whether the version is applied.
				    	Setup = tp.getSetupRec(InetAddress.getByName(device.getNic()), InetAddress.getByName(device.getIp()), Discovery.getTMPPort(), Setup, Setup.length,device.getDiscMeth());

				        if(Setup!=null){
				        	byte[] setup = new byte[Discovery.getSetupLength()];
				        	byte[] dhcpName = new byte[16];
				        	byte[] version = new byte[4];

				        	setup[0]=0x00;
				        	setup[1]=0x00;
				        	setup[2]=0x00;
				        	setup[3]=(byte)Discovery.getQuery0();
				        	// The reply to this query supplies the 120-byte record from bytes 4 to
				        	// 123. It also gives the first eight name bytes from 116 to 123 and
				        	// the version from 112 to 115. The reply must hold at least 124 bytes.
				        	setup = tp.getSetupRec(InetAddress.getByName(device.getNic()), InetAddress.getByName(device.getIp()), Discovery.getTMPPort(), setup, setup.length,device.getDiscMeth());
				        	if(setup!=null){
				          	  // Try to read the device info
					            PELMETRADevice aDevice = new PELMETRADevice();
					            aDevice.setMacAddress(device.getMacAddress());
					            aDevice.setIp(device.getStringIp());
					            aDevice.setDiscMeth(device.getDiscMeth());
					            aDevice.setNic(device.getNic());

					        	byte[] record = new byte[120];
					        	System.arraycopy(setup,4,record,0,120);
					        	aDevice.setRecord(record);
					        	System.arraycopy(setup,116,dhcpName,0,8);
					        	System.arraycopy(setup,112,version,0,4);

					        	setup = (byte[])null;
					        	setup = new byte[Discovery.getSetupLength()];
					        	setup[0]=0x00;
					        	setup[1]=0x00;
					        	setup[2]=0x00;
					        	// The reply to this query supplies name bytes 8 to 15 from offsets
					        	// 106 to 113, the port from 114 to 115 and the type from 129.
					        	setup[3]=(byte)Discovery.getQuery3();
					        	setup = tp.getSetupRec(InetAddress.getByName(device.getNic()), InetAddress.getByName(device.getIp()), Discovery.getTMPPort(), setup, setup.length,device.getDiscMeth());
					        	if(setup!=null){
						        	System.arraycopy(setup,106,dhcpName,8,8);

						            // The version is set only when the getQuery reply carries 00
						            // 00 01 05 in bytes 4 to 7. Otherwise aDevice keeps whatever
						            // version it starts with.
						            if ((Setup[4]==0x00)&&(Setup[5]==0x00)&&(Setup[6]==0x01)&&(Setup[7]==0x05))
						            	aDevice.setVersion(version);

						            aDevice.setName(dhcpName);

						            // A status of 3 is left as it is. Any other value becomes 1.
						            if(aDevice.getStatus()!=3){
							            aDevice.setStatus(1); //Online
						            }

						            aDevice.setType(setup[129]);

						            // A type that GetData rejects is reset to 0 before the device
						            // is stored.
						            if(!GetData.allowedType(aDevice.getType())){
						            	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"This device was not an allowed type. Device "+aDevice.getName()+" with mac "+aDevice.getMacAddress()+", IP "+aDevice.getStringIp()+" and type = "+aDevice.getType(),Logger.INFO);
						            	aDevice.setType(0);
						            }

						            // Port is stored little-endian
						            int port=0;
						            // The port is little-endian. For example, bytes 0x90 at 114
						            // and 0x1F at 115 give 0x1F90, which is 8080. A zero port
						            // falls back to 80.
						            port = (setup[114] & 0xff) << 0;
						            port += (setup[115] & 0xff) << 8;

						            if(port==0)
						            	port=80;

						            aDevice.setPort(port);

						            Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Device "+aDevice.getName()+" from discovery list: "+aDevice.getMacAddress()+" with IP "+aDevice.getStringIp()+" with type = "+aDevice.getType(),Logger.INFO);

						            boolean update = true;

						            // An update is suppressed only when this MAC is already known
						            // and the new name or version holds a placeholder value. A MAC
						            // seen for the first time is stored even with unknown details.
						            if(this.aDiscovery.findDevice(aDevice.getMacAddress().toUpperCase())){
						            	if((aDevice.getName().compareTo("(Unknown)")==0)||(aDevice.getVersion().compareTo("0.0.0")==0)||(aDevice.getVersion().compareTo("NA")==0)||(aDevice.getVersion().compareTo("unknown")==0)){
						            		Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"***** Caught unknown device details ****",Logger.WARN);
							            	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"This device was determined 'unknown' on ip "+aDevice.getIp().toString(),Logger.WARN);
						            		update = false;
						            	}
						            }

						            if(update){
						            	Tracer.traceLog(Thread.currentThread().getName(),"Adding device "+aDevice.getName()+" on ip "+aDevice.getIp().toString()+" with type "+aDevice.getType(),Logger.INFO);
						            	// Discovery always receives the device here. GetData
						            	// receives it only if its type, possibly reset to 0 above,
						            	// passes allowedType.
						            	Discovery.setDevice(aDevice);

										if(GetData.allowedType(aDevice.getType())){
											Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Re-adding device "+aDevice.getName()+" mac: "+aDevice.getMacAddress(),Logger.WARN);
							            	GetData.addDevice(aDevice);
						            	}else{
											Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Did not allow device "+aDevice.getName()+" with type "+aDevice.getType(),Logger.WARN);
						            	}
						            }else{
						            	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Did not update/add device "+aDevice.getName()+" with type "+aDevice.getType(),Logger.WARN);
						            }
						            dhcpName = (byte[])null;
						            version = (byte[])null;
					        	}else{
							        	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Unable to grab second part of device information from "+aDevice.getIp(),Logger.INFO);
							    }
					        }else{
					        	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Unable to grab first part of device information from "+device.getIp(),Logger.INFO);
					        }
				        }else{
				        	// The getQuery request got no reply. An existing entry under the
				        	// queried MAC is marked offline and stored; otherwise the listed
				        	// device itself is stored offline.
				        	Device dev = null;
							dev = this.aDiscovery.getDevice(mac.toUpperCase());

							Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Issues pulling data from device at "+device.getStringIp()+" status: "+device.getStatus()+" method: "+device.getDiscMeth()+".",Logger.INFO);
					        device.setStatus(0); //offline
							if(dev!=null){
								Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"MAC address: "+mac+" found before! Updating discovery status",Logger.DEBUG);
							     dev.setStatus(0);
							     Discovery.setDevice(dev);
							}else{
								Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Device found: "+device.getName(),Logger.DEBUG);
								Discovery.setDevice(device);
							}
				        	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Unable to grab device information from device.",Logger.INFO);
							Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Device at "+device.getStringIp()+" status = "+device.getStatus(),Logger.INFO);
				        	// This check, like the matching one in the next branch, only logs and
				        	// changes no state.
				        	if((device.getName().compareTo("(Unknown)")==0)&&((device.getVersion().compareTo("0.0.0")==0)||(device.getVersion().compareTo("NA")==0))){
				        		if(this.aDiscovery.findDevice(device.getMacAddress().toUpperCase())){
				        			Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"***** Caught unknown device details in first portion****",Logger.WARN);
					            	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"This device was determined 'unknown' on ip "+device.getIp().toString(),Logger.WARN);
					            }
				        	}
				        }
		        	}else{
		        		Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"The mac addresses didn't match up so don't update!",Logger.INFO);
		        	}
		    } else {
		    	// The first version query got no reply. mac is still empty here, so the "not found
		    	// before" log shows an empty MAC. The lookup uses the listed MAC as it is, without
		    	// changing its case.
		    	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Unable to pull information from device!",Logger.INFO);

		    	Device dev = null;
				dev = this.aDiscovery.getDevice(device.getMacAddress());

		        Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Previously discovered device at "+device.getStringIp()+" status: "+device.getStatus()+" method: "+device.getDiscMeth()+" was not found.",Logger.INFO);
		        device.setStatus(0); //offline
		        if(dev!=null){
		        	dev.setStatus(0);
					Discovery.setDevice(dev);
			    }else{
					Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"MAC address: "+mac+" not found before!",Logger.DEBUG);
					Discovery.setDevice(device);
				}
	        	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Unable to grab device information from device.",Logger.INFO);
				Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"Device at "+device.getStringIp()+" status = "+device.getStatus(),Logger.INFO);
	        	if((device.getName().compareTo("(Unknown)")==0)&&((device.getVersion().compareTo("0.0.0")==0)||(device.getVersion().compareTo("NA")==0))){
	        		if(this.aDiscovery.findDevice(device.getMacAddress().toUpperCase())){
	        			Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"***** Caught unknown device details in first portion****",Logger.WARN);
		            	Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"This device was determined 'unknown' on ip "+device.getIp().toString(),Logger.WARN);
		            }
	        	}
		    }
		   }
		}catch(NullPointerException e){
			Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"ERROR: Null Exception occured.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(),e.getMessage());

			device.setStatus(0);
			Device dev = this.aDiscovery.getDevice(device.getMacAddress());
			if(dev!=null){
				dev.setStatus(0);
				Discovery.setDevice(dev);
			}else{
				Discovery.setDevice(device);
			}
		}catch(Exception e){
			Tracer.traceLog("ScanDev" + Thread.currentThread().getName(),"ERROR: Exception occurred.",Logger.INFO);
			Logger.writeJava(e.getStackTrace(),e.getMessage());
			device.setStatus(1);
			Device dev = this.aDiscovery.getDevice(device.getMacAddress());
			if(dev!=null){
				dev.setStatus(1);
				Discovery.setDevice(dev);
			}else{
				Discovery.setDevice(device);
			}
		}
	}
}
