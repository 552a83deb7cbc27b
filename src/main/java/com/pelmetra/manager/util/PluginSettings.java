/*
 * Serves plugin files and a summary of installed plugins through an HTTP response writer.
 * streamCharacterData resolves a requested name under a plugins or devices folder below the
 * working directory, refuses any path whose canonical form leaves that folder, and copies the file
 * to the writer. streamPluginSettings takes a map of plugin type to archive path and a map of
 * latest known versions, from either the action plugin registry or the device plugin loader. It
 * extracts each archive's ADM_Plugin.xml, reads the root attributes and writes one plugin element
 * per entry inside a plugins element, using compareVersion for the at_latest flag. Both streaming
 * methods flush and close the writer they are given, so each serves one response.
 */
package com.pelmetra.manager.util;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PluginSettings {

	public void streamCharacterData(String fileFile, PrintWriter out,
			HttpServletResponse response) {

		final String METHOD_NAME = "streamCharacterData";

		InputStream is = null;
		String error = null;

		try {

			int c;

			File gotIt = null;

			File baseDir = null;

			// set the mime type
			response.setContentType("application/x-shockwave-flash");

			try {

				// The prefix test ignores case and picks the folder: "Plugin_Library_x.jar"
				// resolves to user.dir/plugins/Plugin_Library_x.jar. Any other prefix is only
				// traced, and nothing is written or closed.
				if (fileFile.toLowerCase().startsWith("plugin_library")) {

					// Both paths are URL-decoded as UTF-8, so percent escapes in the requested
					// name become real characters before the containment check runs on them.
					baseDir = new File(URLDecoder.decode(System
							.getProperty("user.dir")
							+ System.getProperty("file.separator") + "plugins",
							"UTF-8"));

					gotIt = new File(URLDecoder.decode(System
							.getProperty("user.dir")
							+ System.getProperty("file.separator") + "plugins"
							+ System.getProperty("file.separator") + fileFile,
							"UTF-8"));

				} else if (fileFile.toLowerCase().startsWith("plugin_device")) {

					baseDir = new File(URLDecoder.decode(System
							.getProperty("user.dir")
							+ System.getProperty("file.separator") + "devices",
							"UTF-8"));

					gotIt = new File(URLDecoder.decode(System
							.getProperty("user.dir")
							+ System.getProperty("file.separator") + "devices"
							+ System.getProperty("file.separator") + fileFile,
							"UTF-8"));

				} else {

					Tracer.traceLog(METHOD_NAME,
							"Unknown file requested (" + fileFile + ")");

					return;
				}

				// A name such as plugin_library/../../x canonicalizes outside the base folder and
				// is refused with the same trace as an unknown prefix.
				if (!isInsideFolder(baseDir, gotIt)) {

					Tracer.traceLog(METHOD_NAME,
							"Unknown file requested (" + fileFile + ")");

					return;
				}

				is = new BufferedInputStream(new FileInputStream(gotIt));

				// Each byte read is cast to a char of the same value (0 to 255), so the bytes
				// actually sent depend on the writer's encoding.
				while ((c = is.read()) != -1) {
					out.print((char) c);
				}

			} catch (Exception e) {

				error = "ERROR: Could Not Output File";
				Logger.writeJava(e.getStackTrace(), e.getMessage());

			} finally {
				// This finally block closes the writer on success and on failure. An IOException
				// from closing the stream is caught by the outer catch.
				if (is != null) {
					is.close();
				}

				if (out != null) {
					out.flush();
					out.close();
				}
			}

		} catch (Exception e) {

			Logger.writeJava(e.getStackTrace(), e.getMessage());

		}
	}

	/**
	 * Appending the separator stops siblings from matching. For base /app/plugins the prefix is
	 * "/app/plugins/", so /app/plugins2/a is rejected, and so is the base folder itself.
	 * Canonicalization resolves ".." and can throw IOException.
	 */
	private static boolean isInsideFolder(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public void streamPluginSettings(PrintWriter out,
			HttpServletResponse response, String type) {

		final String METHOD_NAME = "streamPluginSettings";

		SortedMap map = null;

		SortedMap pluginVersions = null;

		// A null type or "action" uses the MainServer registries and "device" uses the discovery
		// loader. Any other type is traced, and the method returns without writing to the
		// response.
		if ((type == null) || type.equalsIgnoreCase("action")) {

			map = MainServer.getPluginXMLs();

			pluginVersions = MainServer.getLatestPluginVersions();

		} else if ((type != null) && type.equalsIgnoreCase("device")) {

			map = MainDiscovery.getPluginLoader().getXMLs();

			pluginVersions = MainDiscovery.getPluginLoader()
					.getLatestPluginVersions();

		} else {
			Tracer.traceLog(METHOD_NAME, "Invalid plugin type passed: " + type);
			return;
		}

		// With no plugins, only a trace is written. The content type is not set and the writer
		// stays open.
		if (map.isEmpty()) {

			Tracer.traceLog(METHOD_NAME, "No plugin xml files found.",
					Logger.INFO);

		} else {

			try {

				// set the mime type
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");

				InputStream is = null;

				// Iterate through the plugin xml files
				Set keySet = map.keySet();

				Tracer.traceLog(METHOD_NAME, "There are " + map.size()
						+ " plugin xml files");

				// The count is the map size taken before any entry is processed. Entries that fail
				// later are skipped, so it can be larger than the number of plugin elements
				// written.
				out.println("<plugins number=\"" + map.size() + "\" >");

				Iterator keyIterator = keySet.iterator();

				while (keyIterator.hasNext()) {

					String plugin_type = (String) keyIterator.next();

					Tracer.traceLog(METHOD_NAME, "Value (type): "
							+ plugin_type + " location: "
							+ (String) map.get(plugin_type));

					String file = (String) map.get(plugin_type);

					File gotIt = null;

					File toss = null;

					try {

						// The descriptor is extracted from the archive into its own file, and the
						// finally block below deletes it.
						gotIt = SettingsUtilities.extractPluginFile(
								(new File(file)), "ADM_Plugin.xml");

						InputStream headerIs = new BufferedInputStream(new FileInputStream(gotIt));
						int c;
						int i = 0;
						String data_read_in = "";

						// Collects up to the first five characters so the header can be compared,
						// ignoring case, with an XML declaration.
						while (((c = headerIs.read()) != -1) && (i < 5)) {
							i++;
							if (data_read_in.compareToIgnoreCase("") == 0)
								data_read_in = String.valueOf((char) c);
							else
								data_read_in = data_read_in
										+ String.valueOf((char) c);
						}

						headerIs.close();
						Tracer.traceLog(METHOD_NAME, "data read in is: "
								+ data_read_in);

						XMLProps xmlP = new XMLProps();

						// Without a declaration, the file plugin.xml in the working directory is
						// written with a UTF-8 declaration followed by the extracted bytes. That
						// copy is then loaded and parsed in place of the extracted file.
						if (data_read_in.compareToIgnoreCase("<?xml") != 0) {
							// Prepend the XML declaration into a temporary plugin.xml
							file = System.getProperty("user.dir")
									+ System.getProperty("file.separator")
									+ "plugin.xml";
							toss = new File(file);
							FileOutputStream plugin_fos = new FileOutputStream(
									toss);
							String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
							plugin_fos.write(xmlString.getBytes());
							try {
								InputStream copyIs = new BufferedInputStream(
										new FileInputStream(gotIt));
								while ((c = copyIs.read()) != -1) {
									plugin_fos.write(c);
								}
								// close file I/O things
								plugin_fos.close();
								copyIs.close();
							} catch (Exception e) {
								Tracer.traceLog(METHOD_NAME,
										"exception while writing file");
								Logger
										.writeJava(e.getStackTrace(), e.getMessage());
							}
							xmlP.load(new FileInputStream(toss), " ");
							gotIt = toss;
						} else {
							xmlP.load(new FileInputStream(gotIt), " ");
						}

						// go through file to find version, check with version
						// stored in ADM and determine if plugin is at latest to
						// not

						Tracer.traceLog(METHOD_NAME, "going through file");

						try {

							FileInputStream fis = new FileInputStream(gotIt);
							InputStreamReader isr = new InputStreamReader(fis);

							// The Xerces SAX parser is named explicitly, and both external entity
							// features are switched off before the build.
							SAXBuilder builder = new SAXBuilder(
									"org.apache.xerces.parsers.SAXParser");
							// do not resolve external entities
							builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
							builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							Document adm_configuration = builder.build(isr);

							Element rootNode = adm_configuration
									.getRootElement();

							// get version
							String vers = rootNode.getAttributeValue("version");
							Tracer.traceLog(METHOD_NAME, "Version is: " + vers);
							// get type
							String type1 = rootNode.getAttributeValue("type");
							Tracer.traceLog(METHOD_NAME, "Type is: " + type1);
							// get name
							String name = rootNode.getAttributeValue("name");
							Tracer.traceLog(METHOD_NAME, "Name is: " + name);
							// get key
							String key = rootNode.getAttributeValue("key");
							Tracer.traceLog(METHOD_NAME, "Key is: " + key);
							// get alert and scheduled value
							int temp2 = (type != null && type.equalsIgnoreCase("device")) ? 0 : ((Action) MainServer.getPluginClass(key)
									.newInstance()).getUsageType();
							boolean alert = false;
							boolean scheduled = false;

							// usage type: 1 = alert only, 2 = scheduled only, 3 = both
							if (temp2 == 1) {

								alert = true;
								scheduled = false;

							} else if (temp2 == 2) {

								alert = false;
								scheduled = true;

							} else if (temp2 == 3) {

								alert = true;
								scheduled = true;
							}

							int position = 0;

							boolean at_latest = false;

							// go through stored version
							String storedVersion = (String) pluginVersions
									.get(plugin_type);

							Tracer.traceLog(METHOD_NAME, "comparing vers: "
									+ vers + " to " + storedVersion);

							at_latest = compareVersion(vers, storedVersion);

							Tracer.traceLog(METHOD_NAME,
									"determined it was later? " + at_latest);

							// return values
							out.print("<plugin version=\"" + vers
									+ "\" type=\"" + type1 + "\" key=\"" + key
									+ "\" name=\"" + name + " v" + vers
									+ "\" at_latest=\"" + at_latest
									+ "\" alert=\"" + alert
									+ "\" scheduled=\"" + scheduled + "\"/>");

						} catch (Exception e) {

							// A failure while parsing one plugin is logged and that plugin is left
							// out. The loop then continues with the next key.
							Logger.writeJava(e.getStackTrace(), e.getMessage());
						}

					} catch (Exception e) {

						Tracer.traceLog(METHOD_NAME,
								"ERROR: Could Not Output File");
						Logger.writeJava(e.getStackTrace(), e.getMessage());

					} finally {
						if (is != null) {
							is.close();
						}

						// Deletes the files made for this entry. After the copy step, gotIt and
						// toss point at the same plugin.xml.
						if (gotIt != null) {

							gotIt.delete();
						}

						if (toss != null) {
							toss.delete();
						}

					}

				}

				// The closing tag is written only after every key has been tried, and then the
				// writer is flushed and closed.
				out.println("</plugins>");

				if (out != null) {
					out.flush();
					out.close();
				}

			} catch (Exception e) {

				Logger.writeJava(e.getStackTrace(), e.getMessage());

			}

		}
	}

	/**
	 * Returns true when the stored version is null, empty or the text "null", or when both strings
	 * are equal ignoring case. Otherwise each version is split at its dots into up to three
	 * integers, with a missing third part counted as 0. Each version needs at least one dot and
	 * numeric parts; otherwise substring or parseInt throws, and the caller's catch drops that
	 * plugin.
	 */
	public boolean compareVersion(String current_version, String storedVersion) {

		final String METHOD_NAME = "compareVersion";

		boolean result = false;

		if ((storedVersion == null)
				|| (storedVersion.compareToIgnoreCase("") == 0)
				|| (storedVersion.compareToIgnoreCase("null") == 0)) {
			result = true;
			Tracer
					.traceLog(METHOD_NAME,
							"plugin wasn't found in version file, assuming we have the latest");
		} else {

			if (storedVersion.compareToIgnoreCase(current_version) == 0) {

				result = true;

			} else {

				int vers1 = 0;
				int vers2 = 0;
				int vers3 = 0;
				int stored1 = 0;
				int stored2 = 0;
				int stored3 = 0;

				String current_v = current_version.substring(0);

				int first_period = current_v.indexOf('.');

				Tracer.traceLog(METHOD_NAME, "plugin part 1: "
						+ current_v.substring(0, first_period));
				vers1 = Integer.parseInt(current_v.substring(0, first_period));

				current_v = current_v.substring(first_period + 1);

				first_period = current_v.indexOf('.');

				if (first_period == -1) {

					Tracer.traceLog(METHOD_NAME, "plugin part 2: "
							+ current_v);
					vers2 = Integer.parseInt(current_v);

				} else {

					Tracer.traceLog(METHOD_NAME, "plugin part 2: "
							+ current_v.substring(0, first_period));
					vers2 = Integer.parseInt(current_v.substring(0,
							first_period));

					current_v = current_v.substring(first_period + 1);

					Tracer.traceLog(METHOD_NAME, "plugin part 3: "
							+ current_v);
					vers3 = Integer.parseInt(current_v);

				}

				Tracer.traceLog(METHOD_NAME, "plugin version: vers1: " + vers1
						+ " vers2: " + vers2 + " vers3: " + vers3);

				String stored_v = storedVersion.substring(0);

				first_period = stored_v.indexOf('.');

				Tracer.traceLog(METHOD_NAME, "stored part 1: "
						+ stored_v.substring(0, first_period));
				stored1 = Integer.parseInt(stored_v
						.substring(0, first_period));

				stored_v = stored_v.substring(first_period + 1);

				first_period = stored_v.indexOf('.');

				if (first_period == -1) {

					Tracer.traceLog(METHOD_NAME, "stored part 2: " + stored_v);
					stored2 = Integer.parseInt(stored_v);

				} else {

					Tracer.traceLog(METHOD_NAME, "stored part 2: "
							+ stored_v.substring(0, first_period));
					stored2 = Integer.parseInt(stored_v.substring(0,
							first_period));

					stored_v = stored_v.substring(first_period + 1);

					Tracer.traceLog(METHOD_NAME, "stored part 3: " + stored_v);
					stored3 = Integer.parseInt(stored_v);
				}

				Tracer.traceLog(METHOD_NAME, "stored version: " + "stored1: "
						+ stored1 + " stored2: " + stored2 + " stored3: "
						+ stored3);

				// The parts are compared in order. "2.10" against "2.9" gives (2,10,0) > (2,9,0),
				// so the result is true. "1.0" against "1.0.0" is equal numerically but not as
				// text, so the result is false.
				if ((vers1 > stored1)
						|| ((vers1 == stored1) && (vers2 > stored2))
						|| ((vers1 == stored1) && (vers2 == stored2) && (vers3 > stored3))) {

					result = true;
					Tracer.traceLog(METHOD_NAME,
							"plugin version was later then the stored version!!");

				} else {
					Tracer.traceLog(METHOD_NAME,
							"stored version was later then the plugin version!!");

				}
			}
		}
		return result;
	}

}
