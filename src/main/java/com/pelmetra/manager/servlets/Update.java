/*
 * Takes a multipart upload containing a firmware file and hands it, with the target devices, to
 * UploadFirmware. Each file part is written into a new temporary directory under the working
 * directory, and the flag upFile records whether a written file exists. Targets come from the mac
 * parameter, a comma-separated list of discovery keys, or failing that from the ip parameter, a
 * comma-separated list of addresses matched against each discovered device's string IP. Found
 * devices are collected in a synchronized sorted map keyed by MAC. If the map is not empty, it is
 * passed with the file to a new UploadFirmware. No response is written or forwarded in any branch.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.UploadFirmware;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * This servlet uploads an update file and runs the UploadFirmware thread.
 *
 */
@SuppressWarnings("unchecked")
public class Update extends HttpServlet {

	/**
	 * Delegates to doGet so POST and GET share one path.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {

		doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {

		Tracer.traceLog("updateServlet", "entering update servlet", Logger.INFO);

		//debugging purposes
		if(ServletFileUpload.isMultipartContent(req)) {

			Tracer.traceLog("updateServlet", "It is a multipart request!", Logger.INFO);
		} else {

			Tracer.traceLog("updateServlet", "It is not a multipart request!", Logger.INFO);
		}
		// Create a factory for disk-based file items
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);

		// f ends up as the last file part written, so with several file parts only the last one is
		// sent to the devices.
		File f = null;
		boolean upFile = false;

		try {
			// Parse the request
			Tracer.traceLog("updateServlet", "Before iterating through items!", Logger.INFO);

			List<FileItem> items = upload.parseRequest(req);

			Iterator<FileItem> iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = iter.next();

				// Process a regular form field
				if(item.isFormField()) {

					String name = item.getFieldName();
					String value = item.getString();

					Tracer.traceLog("updateServlet", "Form field " + name + " with value " + value + " detected.", Logger.INFO);
				}

				// Process a file upload
				if (!item.isFormField()) {
					String fieldName = item.getFieldName();
					String fileName = item.getName();
					String contentType = item.getContentType();
					boolean isInMemory = item.isInMemory();
					long sizeInBytes = item.getSize();

					Tracer.traceLog("updateServlet", "Form field name " + fieldName + " file name " + fileName + " content type " + contentType + " size in bytes " + sizeInBytes, Logger.INFO);

					String path = System.getProperty("user.dir") + System.getProperty("file.separator");
					Tracer.traceLog("updateServlet", "location = " + path, Logger.INFO);

					// keep only the last path segment of the client-supplied name, inside a fresh directory
					File dir = Files.createTempDirectory(new File(path).toPath(), "update").toFile();
					dir.deleteOnExit();
					// getName keeps only the last path segment, e.g. "dir/sub/fw.bin" becomes
					// "fw.bin"; a null name becomes the literal file name "null".
					f = new File(dir, "" + (fileName == null ? null : new File(fileName).getName()));
					item.write(f);

					//check if file exists
					if(f.exists()) {

						upFile = true;
					}
				}
			}
		} catch(FileUploadException e) {

			// Failures are only logged; upFile stays false unless a file was already written
			// before the error.
			Logger.writeJava(e.getStackTrace(), e.toString());
		} catch(Exception e) {

			Logger.writeJava(e.getStackTrace(), e.toString());
		}

		if(upFile) {

			Device dev = null;

			//handle a mac update request
			String mac = req.getParameter("mac");

			Tracer.traceLog("updateServlet", "Mac grabbed = " + mac, Logger.INFO);

			if(mac != null) {

				// The one-argument decode uses the platform default charset.
				mac = URLDecoder.decode(mac);
				String afterwards = mac;
				Device dev2 = null;
				int index2 = 0;
				SortedMap devs = Collections.synchronizedSortedMap(new TreeMap());
				int comma = -1;
				// The loop splits on commas: "aa,bb" first gives "aa" with "bb" remaining, then
				// comma is -1, so "bb" is taken and the loop ends. A leading comma (index 0) is
				// not a split point, so ",aa" is looked up whole, and a trailing comma adds a
				// lookup of "".
				do {
					comma = afterwards.indexOf(",");
					Tracer.traceLog("updateServlet", "Index of comma " + comma, Logger.INFO);

					if(comma > 0) {

						mac = afterwards.substring(0, comma);
						afterwards = afterwards.substring(comma + 1);
					} else {

						mac = afterwards;
					}

					// Upper-cased before the lookup so lower-case input can match the discovered
					// keys.
					mac = mac.toUpperCase();
					Tracer.traceLog("updateServlet", "afterwards param = " + afterwards, Logger.INFO);
					Tracer.traceLog("updateServlet", "afterwards mac = " + mac, Logger.INFO);
					Tracer.traceLog("updateServlet", "now displaying keys:", Logger.INFO);

					// Unknown MACs are skipped silently, and a repeated MAC overwrites its own map
					// entry.
					dev2 = (Device) MainDiscovery.getDiscovered().get(mac);
					if(dev2 != null) {

						devs.put(mac, dev2);
					}
				} while(comma > 0);

				// With no matching device, nothing is started and the uploaded file is left in
				// place.
				if(!devs.isEmpty()) {

					new UploadFirmware(devs, f, true, false);
				}
			} else {

				//grab the ip parameter
				String ip = req.getParameter("ip");
				int index = 0;

				Tracer.traceLog("updateServlet", "IPs grabbed = " + ip, Logger.INFO);

				if(ip != null) {
					ip = URLDecoder.decode(ip);
					String afterwards = ip;
					SortedMap devs = Collections.synchronizedSortedMap(new TreeMap());
					int comma = -1;
					// Splits the IP list with the same comma rules as the MAC loop above.
					do {
						comma = afterwards.indexOf(",");
						Tracer.traceLog("updateServlet", "Index of comma " + comma, Logger.INFO);

						if(comma > 0) {

							ip = afterwards.substring(0, comma);
							afterwards = afterwards.substring(comma + 1);
						} else {

							ip = afterwards;
						}

						if(ip != null) {

							//get the device with the correct ip address
							Map hs = MainDiscovery.getDiscovered();

							// Scans every discovered device with an exact string comparison; if
							// several share the IP, the last one in iteration order wins.
							Iterator it = hs.keySet().iterator();
							int index4 = 0;
							Device dev3 = null;
							while(it.hasNext()) {

								String key = it.next().toString();

								String curIp = ((Device) hs.get(key)).getStringIp();

								if(curIp.compareTo(ip) == 0) {

									dev3 = (Device) hs.get(key);

									Tracer.traceLog("updateServlet", "Device IP was found, unit named: " + dev3.getName(), Logger.INFO);
								}
								index4++;
							}

							//check if device exists
							if(dev3 != null) {

								Device dev2 = dev3;
								// Keyed by the device's MAC, so the same device reached through
								// two listed IPs is updated once.
								devs.put(dev2.getMacAddress(), dev2);

								Tracer.traceLog("updateServlet", "Going to be updating " + devs.size() + " units. containing unit " + dev2.getName(), Logger.INFO);
								Tracer.traceLog("updateServlet", "The update file was uploaded successfully. Now calling update!", Logger.INFO);

								Tracer.traceLog("updateServlet", "Path = " + f.getAbsolutePath(), Logger.INFO);
							} else {

								Tracer.traceLog("updateServlet", "No device was found with the IP of " + ip, Logger.INFO);
							}
						}
					} while(comma > 0);

					// Firmware is sent only when at least one listed IP matched a device.
					if(!devs.isEmpty()) {

						new UploadFirmware(devs, f, true, false);
					}
				} else {

					//ip was null
					Tracer.traceLog("updateServlet", "IP passed was null.", Logger.INFO);
				}
			}
		}
	}
}
