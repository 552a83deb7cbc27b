package com.pelmetra.manager.servlets;

import com.pelmetra.manager.applet.UpdateSettings;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BackupRestore.java
 * 
 * <p>
 * Backs up or restores the first discovered Lantronix Board, chosen by the
 * "mode" parameter.
 * </p>
 * 
 */

public class BackupRestore extends HttpServlet {

	public static Map<String, Device> restore_devs;

	/**
	 * Relative path, resolved against the working directory. The log folder must exist for the
	 * backup write to succeed.
	 */
	private static final String uemDeviceObjectFile = "log" + File.separator + "Lantronix Board.bak";

	/**
	 * Handles a POST request and calls the doGet function.
	 * 
	 * @param req
	 *            is the HTTP request
	 * @param resp
	 *            is the HTTP response
	 * @exception ServletException
	 *                is thrown if there is a servlet exception
	 * @exception IOException
	 *                is thrown if there is an I/O conversion exception
	 * 
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doGet(req, resp);
	}

	/**
	 * Handles a GET request.
	 * 
	 * @param req
	 *            is the HTTP request
	 * @param resp
	 *            is the HTTP response
	 * @exception ServletException
	 *                is thrown if there is a servlet exception
	 * @exception IOException
	 *                is thrown if there is an I/O conversion exception
	 * 
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getAttribute("admAllow") != null) {
			// The mode comes from the servlet request attribute. Any value other than "restore" or
			// "backup" does nothing.
			String mode = (String) req.getAttribute("servlet");
			SortedMap discoveredDevs = MainDiscovery.getDiscovered();
			Iterator itDisc = discoveredDevs.keySet().iterator();
			// With no discovered devices the method returns without writing or forwarding
			// anything.
			if (!itDisc.hasNext()) {
				Tracer.traceLog("BackRest", "No discovered devices to back up or restore.", Logger.INFO);
				return;
			}

			Device dev = null;
			// Stops at the first device named "Lantronix Board". If there is none, dev ends as the
			// last device and the name check below skips both actions.
			do {
				dev = (Device) discoveredDevs.get(itDisc.next().toString());
			} while (dev.getName().compareTo("Lantronix Board") != 0 && itDisc.hasNext());
			Tracer.traceLog("BackRest", "Element selected was 2 containing unit " + dev.getName(), Logger.INFO);
			if (dev.getName().compareTo("Lantronix Board") == 0) {
				if (mode != null && mode.compareTo("restore") == 0) {
					String file = uemDeviceObjectFile;
					Tracer.traceLog("BackRest", "Attempting to restore device...", Logger.INFO);
					// restoreDevice sends to every device in the map; here it holds only the
					// selected board.
					Map<String, Device> inst = Collections.synchronizedMap(new HashMap<String, Device>());
					inst.put(dev.getMacAddress(), dev);
					restoreDevice(inst, file);
				} else if (mode != null && mode.compareTo("backup") == 0) {
					Tracer.traceLog("BackRest", "Attempting to backup device...", Logger.INFO);
					InetAddress dest = InetAddress.getByName(dev.getIp());
					readDevice(dev, dest);
				}
			}
		} else {
			Tracer.traceLog("BackRest", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}

	private static void restoreDevice(Map<String, Device> dev, String file) {
		try {
			// the saved settings record goes back to each device with the write command FD
			byte[] rec = Files.readAllBytes(new File(file).toPath());
			// The first four bytes of the saved record are replaced by the command header, so a
			// file shorter than four bytes throws and is only logged.
			rec[0] = 0x00;
			rec[1] = 0x00;
			rec[2] = 0x00;
			rec[3] = (byte) 0xFD;
			for (Device d : dev.values()) {
				MainDiscovery.getTCPIP().getSetupRec(InetAddress.getByName(d.getNic()), InetAddress.getByName(d.getIp()), MainDiscovery.getTMPPort(), rec, 124, d.getDiscMeth());
				Tracer.traceLog("BackRest", "Restored settings of " + d.getName() + " from " + file, Logger.INFO);
			}
		} catch (Exception e) {
			Tracer.traceLog("BackRest", "Unable to restore device from " + file, Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}

	private static void readDevice(Device dev, InetAddress dest) {
		try {
			// read the settings record (E0) and keep it in the backup file
			byte[] rec = UpdateSettings.querySettings(InetAddress.getByName(dev.getNic()), dest, 0, dev.getDiscMeth());
			if (rec != null) {
				// The record is stored whole, header included; restoreDevice overwrites that
				// header. Files.write creates the file or truncates an earlier backup.
				Files.write(new File(uemDeviceObjectFile).toPath(), rec);
				Tracer.traceLog("BackRest", "Saved settings of " + dev.getName() + " to " + uemDeviceObjectFile, Logger.INFO);
			} else
				Tracer.traceLog("BackRest", "Unable to read settings of " + dev.getName(), Logger.INFO);
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
}
