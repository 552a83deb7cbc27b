package com.pelmetra.manager.plugins.discovery.axis;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.plugins.discovery.devices.axis.Axis;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Holds and controls a list of the devices discovered.
 *
 */
public class AxisDevices
{
	/* create list of available devices */
	private static Map<String, Axis> devices;

	/**
	 * Constructor
	 *
	 * Creates a hashmap of the devices found.
	 */
	public AxisDevices()
	{
		// The map is static, so constructing another AxisDevices replaces the map used by every
		// static method and drops all devices already held.
		devices = new HashMap<String, Axis>();
	}

	/**
	 * Adds device information to the map of devices.
	 *
	 * @param device
	 */
	synchronized public static void add(Axis device)
	{
		if (!MainDiscovery.isBlackListed(device.getIp()))
		{
			Tracer.traceLog("AxisDevices.add", "adding device: "+device.getName()+
							" ip: "+device.getIp(), Logger.INFO);
			
			Axis dev = devices.get(device.getMacAddress());
			// A motion alert already recorded for this MAC carries over to the incoming object, so
			// re-adding a device after discovery does not clear an active alert. Any other prior
			// motion status is replaced by the incoming one.
			if (dev != null && dev.getMotionStatus() == 1)
				device.setMotionStatus(1);
			
			// Keys are stored upper-cased, and the update methods upper-case the MAC before
			// looking it up.
			devices.put(device.getMacAddress().toUpperCase(), device);
		}
	}

	/**
	 * Adds device information to the map of devices.
	 *
	 * @param device
	 */
	synchronized public static void add(Device device)
	{
		if (!MainDiscovery.isBlackListed(device.getIp()))
		{
			Tracer.traceLog("AxisDevices.add", "adding device: "+device.getName()+
							" ip: "+device.getIp(), Logger.INFO);
			
			Axis dev = devices.get(device.getMacAddress());
			// The cast throws ClassCastException if the Device is not an Axis. It comes before the
			// put, so nothing is stored in that case.
			Axis adev = (Axis)device;
			if (dev != null && dev.getMotionStatus() == 1)
				adev.setMotionStatus(1);
			
			devices.put(adev.getMacAddress().toUpperCase(), adev);
		}
	}
	
	/**
	 * Adds the information of several devices to the map of devices.
	 *
	 * @param devs
	 */
	synchronized public static void addDevices(Map<String, Device> devs)
	{
		// Blacklisted entries are skipped while the rest are still added. A ClassCastException on
		// one entry stops the loop, leaving the entries before it stored.
		for (Device device: devs.values())
		{
			if (!MainDiscovery.isBlackListed(device.getIp()))
			{
				Tracer.traceLog("AxisDevices.addDevices", "adding device: "+device.getName()+
								" ip: "+device.getIp());
				
				Axis dev = devices.get(device.getMacAddress());
				Axis adev = (Axis)device;
				if (dev != null && dev.getMotionStatus() == 1)
					adev.setMotionStatus(1);
				
				devices.put(adev.getMacAddress().toUpperCase(), adev);
			}
		}
	}

	/**
	 * Removes a device from the map.
	 *
	 * @param mac
	 */
	synchronized public static boolean remove(String mac)
	{
		// Matching is case-sensitive, so pass the MAC upper-cased to match a stored key.
		if (devices.remove(mac) != null)
			return true;
		return false;
	}

	/**
	 * Edits a device in the map. Does nothing.
	 *
	 * @param device
	 */
	synchronized public static boolean edit(Axis device)
	{
		return false;
	}

	synchronized public static boolean updateDevice(Axis device)
	{
		if (device != null)
		{
			// Fields are copied onto the stored object rather than replacing it, so anyone holding
			// that object sees the change. The device must already be in the map; otherwise the
			// first setter throws NullPointerException.
			Axis foundDev = devices.get(device.getMacAddress().toUpperCase());
			foundDev.setName(device.getName());
			foundDev.setIp(device.getIp());
			foundDev.setPort(device.getPort());
			foundDev.setDiscMeth(device.getDiscMeth());
			foundDev.setType(device.getType());
			foundDev.setStatus(device.getStatus());
			foundDev.setMotionSupport(device.isMotionSupported());
			foundDev.setMotionConfigured(device.getMotionConfigured());
			foundDev.setImageLimit(device.getImageLimit());
			foundDev.setMotionStatus(device.getMotionStatus());
			// Re-adding re-runs the blacklist check and stores the same object under the same key.
			add(foundDev);
			return true;
		}
		return false;
	}

	synchronized public static boolean updateDevice(Device device)
	{
		// Casting null yields null, so the null check below still applies to a null argument.
		Axis dev = (Axis)device;
		if (dev != null)
		{
			Axis foundDev = devices.get(dev.getMacAddress().toUpperCase());
			foundDev.setName(dev.getName());
			foundDev.setIp(dev.getIp());
			foundDev.setPort(dev.getPort());
			foundDev.setDiscMeth(dev.getDiscMeth());
			foundDev.setType(dev.getType());
			foundDev.setStatus(dev.getStatus());
			foundDev.setMotionSupport(dev.isMotionSupported());
			foundDev.setMotionConfigured(dev.getMotionConfigured());
			foundDev.setImageLimit(dev.getImageLimit());
			foundDev.setMotionStatus(dev.getMotionStatus());
			add(foundDev);
			return true;
		}
		return false;
	}
	
	/**
	 * Updates a device Status.
	 *
	 * @param mac, status
	 */
	synchronized public static boolean updateStatus(String mac, int status)
	{
		if (mac != null)
		{
			// The MAC must belong to a stored device, because a missing one makes the setter throw
			// NullPointerException, which is not caught here.
			Axis device = devices.get(mac.toUpperCase());
			device.setStatus(status);
			add(device);
			return true;
		}
		return false;
	}

	/**
	 * Updates a device Msg.
	 *
	 * @param mac, message
	 */
	synchronized public static boolean updateMessage(String mac, String msg)
	{
		if (mac != null)
		{
			Axis device = devices.get(mac.toUpperCase());
			device.setMessage(msg);
			add(device);
			return true;
		}
		return false;
	}

	/**
	 * Updates a device image file.
	 *
	 * @param mac, loc
	 */
	synchronized public static boolean updateImageFile(String mac, File loc)
	{
		if (mac != null)
		{
			Axis device = devices.get(mac.toUpperCase());
			device.addImageFile(loc);
			add(device);
			return true;
		}
		return false;
	}

	/**
	 * Clear device image file.
	 *
	 * @param mac
	 */
	synchronized public static boolean clearImageFiles(String mac)
	{
		if (mac != null)
		{
			Axis device = devices.get(mac.toUpperCase());
			device.clearImageFiles();
			add(device);
			return true;
		}
		return false;
	}
	
	/**
	 * Updates a device Motion Status.
	 *
	 * @param mac, status
	 */
	synchronized public static boolean updateMotionDetectionStatus(String mac, int status)
	{

		/* if called then we have an alert */
		if (mac != null)
		{
			// This method stores with put directly instead of add, so the blacklist check is not
			// applied.
			Axis device = devices.get(mac.toUpperCase());
			device.setMotionStatus(status);
			Tracer.traceLog("updateMotionDetectionStatus",
							"Updated device "+device.getName()+" to be in motion alert",
							Logger.INFO);
			devices.put(device.getMacAddress().toUpperCase(), device);
			return true;
		}

		return false;
	}

	/**
	 * Gets all available devices.
	 */
	public static Map<String, Axis> getDevices()
	{
		// Returns the live map, and iterating it is not covered by the synchronized methods.
		return devices;
	}

	/**
	 * Gets a specific device.
	 *
	 * @param	mac
	 */
	public static Axis getDevice(String mac)
	{
		return devices.get(mac);
	}

	/**
	 * Gets the Schedule ID for a camera.
	 *
	 * @param mac
	 * @return ScheduleID
	 */
	public static int getScheduleID(String mac)
	{
		// Returns 0 for an unknown MAC, which looks the same as a device whose schedule ID is 0.
		int ret = 0;
		Axis dev = devices.get(mac);
		if (dev != null)
			ret = dev.getScheduleID();
		return ret;
	}

	/**
	 * Finds a MAC Address for the IP passed in.
	 *
	 * @param IP
	 * @return MAC
	 */
	public static String findMac(String ip)
	{
		String bmac = null;

		if (ip != null && SettingsUtilities.validateIP(ip))
		{
			/* Loop through device list and find if any IP addresses match */
			Set<String> keys = devices.keySet();
			Iterator<String> all = keys.iterator();
			// The whole map is scanned without stopping at a match, so when several devices share
			// an IP, the one iterated last wins. HashMap order is unspecified. Returns null when
			// nothing matches or the IP is invalid.
			while (all.hasNext())
			{
				String current = all.next();
				Axis dev = (Axis)devices.get(current);

				if (dev.getStringIp().compareTo(ip) == 0)
				{
					Tracer.traceLog("findMac", "IP addresses match for "+dev.getName()+" device!", Logger.INFO);
					bmac = dev.getMacAddress();
				}
			}
		}
		else
			Tracer.traceLog("findMac", "IP passed, "+ip+" was invalid.", Logger.INFO);

		return bmac;
	}

	/**
	 * Finds a device.
	 *
	 * @param macAddress of the device to find
	 * @return boolean if found or not
	 */
	public static boolean findDevice(String mac)
	{
		if (devices.get(mac.toUpperCase()) != null)
			return true;
		return false;
	}

	/**
	 * Saves all Axis with Motion Detection into axis.xml
	 * <br/>
	 * Creates a DOM structure to be parsed.<br/>
	 * Then adds an element for each device with Motion Detection Support.<br/>
	 * Sets the number attribute to the total amount of axis with Motion Detection Support.
	 */
	public static void saveCameras()
	{
		// failedAt records the last stage reached for the current camera (1 to 6), so a caught
		// exception can be traced to the element being built. It is reset to 0 only after every
		// camera is added, so a failure while serializing reports no stage.
		int failedAt = 0;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.newDocument();

			/* create root */
			Element root = dom.createElement("axis");
			// The count comes from a separate pass before this loop and this method is not
			// synchronized, so it matches the number of camera elements only if the map is
			// unchanged in between.
			root.setAttribute("number", String.valueOf(countMotionSupported()));

			Tracer.traceLog("saveCameras", "Saving Cameras to axis.xml");

			Set<String> vals = devices.keySet();
			Iterator<String> mvals = vals.iterator();
			while (mvals.hasNext())
			{
				String elem = (String)mvals.next();
				Axis camera = (Axis)devices.get(elem);

				if (camera.isMotionSupported())
				{
					Tracer.traceLog("saveCameras", "Saving camera "+camera.getName());
					failedAt = 1;
					/* save each camera (MAC) , */
					String newMac = camera.getMacAddress().toUpperCase();

					/* remove dash */
					do
					{
						newMac = newMac.replace("-", "");
					} while (newMac.indexOf("-") > 0);

					// XML element names cannot start with a digit, so the "axis-" prefix keeps
					// names valid. For example, "00-40-8C-12-34-56" becomes "axis-00408C123456".
					Element cameraElement = dom.createElement("axis-"+newMac);
					failedAt = 2;
					Element idElement = dom.createElement("name");
					Text idValue = dom.createTextNode(camera.getName());
					idElement.appendChild(idValue);
					cameraElement.appendChild(idElement);

					failedAt = 3;
					/* save each camera's ip address at each key = MAC */
					String ip = camera.getStringIp();

					if (ip.indexOf("/") > -1)
					{
						ip = ip.substring(1);
					}
					idElement = dom.createElement("ip");
					idValue = dom.createTextNode(ip);
					idElement.appendChild(idValue);

					cameraElement.appendChild(idElement);

					failedAt = 4;
					/* save each camera's Schedule ID */
					idElement = dom.createElement("schedule_id");
					idValue = dom.createTextNode(String.valueOf(camera.getScheduleID()));
					idElement.appendChild(idValue);

					cameraElement.appendChild(idElement);

					failedAt = 5;
					/* save each camera's Image Limit */
					idElement = dom.createElement("image_limit");
					idValue = dom.createTextNode(String.valueOf(camera.getImageLimit()));
					idElement.appendChild(idValue);

					cameraElement.appendChild(idElement);

					failedAt = 6;
					/* save each camera's Event Number */
					idElement = dom.createElement("motion_event");
					idValue = dom.createTextNode(String.valueOf(camera.getMotionConfigured()));
					idElement.appendChild(idValue);

					cameraElement.appendChild(idElement);

					root.appendChild(cameraElement);
				}
				else
					Tracer.traceLog("saveCameras", "Skipping camera "+camera.getName()+", as it doesn't support motion detection.");

			}

			/* add to dom */
			dom.appendChild(root);
			
			failedAt = 0;
			
			/* setup formating */
			OutputFormat format = new OutputFormat(dom);
			format.setIndenting(true);

			/* serialize and save/overwrite if it exists */
			XMLSerializer serializer = new XMLSerializer(new FileOutputStream("conf"+System.getProperty("file.separator")+"axis.xml"), format);
			serializer.serialize(dom);

		}
		catch (ParserConfigurationException e)
		{
			Tracer.traceLog("saveCameras","NullPointerException: "+e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch (NullPointerException e)
		{
			Tracer.traceLog("saveCameras","NullPointerException: "+e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch (Exception e)
		{
			Tracer.traceLog("saveCameras","Exception: "+e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		
		// Failures are only logged, and callers get no signal.
		if (failedAt > 0)
			Tracer.traceLog("saveCameras","Failed save process at "+failedAt);

		Tracer.traceLog("saveCameras", "Done saving cameras.");
	}

	/**
	 * Counts the number of Axis cameras with Motion Detection support.
	 * @return the number of cameras with Motion Detection support
	 */
	public static int countMotionSupported()
	{
		// An exception stops the scan, and the count reached so far is returned.
		int count = 0;

		try
		{
			Set<String> vals = devices.keySet();
			Iterator<String> mvals = vals.iterator();
			while (mvals.hasNext())
			{
				String elem = (String)mvals.next();
				Axis camera = (Axis)devices.get(elem);
				if (camera.isMotionSupported())
					count++;
			}
		}
		catch (NullPointerException e)
		{
			/* ignored, the count so far is returned */
		}
		catch (Exception e)
		{
			/* ignored, the count so far is returned */
		}

		return count;
	}

    /* CHECKS THE IMAGE LIMITS */
    public static void checkNumberImages(Axis device)
    {
        // Keeps the files under user.dir/images/<MAC>/Motion and Action within the device's image
        // limit by deleting the oldest ones. A missing folder counts as 0 files.
        try
        {
        	int mtotal = 0;

        	File mDir = new File(System.getProperty("user.dir")+System.getProperty("file.separator")+"images"+
				System.getProperty("file.separator")+device.getMacAddress()+
				System.getProperty("file.separator")+"Motion");

        	File[] mFiles = mDir.listFiles();

        	if (mFiles != null)
        	{
        		Tracer.traceLog("checkNumberImages", "motion has "+mFiles.length+" files", Logger.INFO);
        		mtotal = mFiles.length;
        	}

        	int atotal = 0;

        	File aDir = new File(System.getProperty("user.dir")+System.getProperty("file.separator")+"images"+
					System.getProperty("file.separator")+device.getMacAddress()+
					System.getProperty("file.separator")+"Action");

        	File[] aFiles = aDir.listFiles();

        	if (aFiles != null)
        	{
        		Tracer.traceLog("checkNumberImages", "actions has "+aFiles.length+" files", Logger.INFO);
        		atotal = aFiles.length;
        	}

        	Tracer.traceLog("checkNumberImages", "there are "+(mtotal+atotal)+" files total", Logger.INFO);

        	File dir = null;
        	try
        	{
        		// The limit applies to the combined count, which includes subdirectories because
        		// listFiles returns them too.
        		if ((mtotal+atotal) > device.getImageLimit())
        		{
        			/* we need to delete files! */
        			int difference = (mtotal+atotal) - device.getImageLimit();
        			Tracer.traceLog("checkNumberImages", "need to remove: "+difference+" files", Logger.INFO);

        			/* determine which is bigger */
        			if (mtotal >= atotal)
        			{
        				dir = new File(System.getProperty("user.dir")+System.getProperty("file.separator")+"images"+
						System.getProperty("file.separator")+device.getMacAddress()+
						System.getProperty("file.separator")+"Motion");
        			}
        			else
        			{
        				dir = new File(System.getProperty("user.dir")+System.getProperty("file.separator")+"images"+
						System.getProperty("file.separator")+device.getMacAddress()+
						System.getProperty("file.separator")+"Action");
        			}

        			Tracer.traceLog("checkNumberImages", "removing files from the below directory as it has more files:\n"+dir.getAbsolutePath(), Logger.INFO);

        			File[] files = dir.listFiles();
        			if (files != null)
        			{
        				Tracer.traceLog("checkNumberImages", "There are "+files.length+" files in the folder.", Logger.INFO);
        				//sort all files in dir by last modified, then start deleting the oldest files first.
        				Arrays.sort(files, new Comparator<File>(){
        						public int compare(File f1, File f2)
        						{
        							// Ascending by last-modified time, so the oldest files come
        							// first and are the ones deleted.
        							return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
        						}});

        				Tracer.traceLog("checkNumberImages", "checking after sort... There are "+files.length+" files in the folder.", Logger.INFO);

        				File[] sortedFiles = files;

        				// Deletes exactly "difference" files from the chosen folder. If difference
        				// exceeds that folder's file count, indexing throws
        				// ArrayIndexOutOfBoundsException, which is caught below after the earlier
        				// deletions have already happened.
        				for (int i=0; i < difference; i++)
        				{
        					File file = sortedFiles[i];
        					Tracer.traceLog("action-pullImage", "deleting file "+file.getName(), Logger.INFO);
        					file.delete();
        				}

                        files = dir.listFiles();
                        Tracer.traceLog("checkNumberImages", "checking after delete... There are now "+files.length+" files in the folder.", Logger.INFO);
        			}
        			else
        			{
        				Tracer.traceLog("checkNumberImages", "The folder "+dir.getCanonicalPath()+" does not exist");
        			}
        		} //end if total size is larger than set limit
        		else
        		{
        			Tracer.traceLog("checkNumberImages", "The image limit hasn't been reached.", Logger.INFO);
        		}
        	}
        	catch (NullPointerException e)
        	{
        		Tracer.traceLog("checkNumberImages", "NullPointerException occured.", Logger.INFO);
        		Logger.writeJava(e.getStackTrace(), e.getMessage());
        	}
        	catch (Exception e)
        	{
        		Tracer.traceLog("checkNumberImages", "Exception occured.", Logger.INFO);
        		Logger.writeJava(e.getStackTrace(), e.getMessage());
        	}
        }
        catch (Exception e)
        {
        	/* failed to check the number of files */
        }
    }

    private static void showFiles(File directory)
    {
    	File[] files = directory.listFiles();
    	Tracer.traceLog("showFiles", "After delete there are "+files.length+" files in the folder", Logger.INFO);

    	for (File file : files)
    	{
    		Tracer.traceLog("showFiles", "File: "+file.getName(), Logger.INFO);
    	}
    }
}
