package com.pelmetra.manager.util;

import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.DeviceDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.standard.StandardPluginLocation;
import org.jdom.Element;

/**
 * Keeps per-type plugin classes, class loaders, xml zip locations and latest versions. Each is a
 * synchronized TreeMap, so iteration follows type order.
 */
public class PluginLoader {

	// instance of the plugin manager
	org.java.plugin.PluginManager pluginManager = null;
	
	// list of all plugins found
	SortedMap<String, Class> plugins = Collections.synchronizedSortedMap(new TreeMap<String, Class>());
	
	// list of all plugin loaders found
	SortedMap<String, ClassLoader> pluginLoaders = Collections.synchronizedSortedMap(new TreeMap<String, ClassLoader>());
	
	// list of all plugins xml file locations
	SortedMap<String, String> pluginXMLs = Collections.synchronizedSortedMap(new TreeMap<String, String>());
	
	// list of all plugins and their latest versions
	SortedMap<String, String> pluginVersions = Collections.synchronizedSortedMap(new TreeMap<String, String>());
	
	/**
	 * Default constructor for the plugin loader.  Just 
	 * needs to create the PluginManager.
	 */
	public PluginLoader() {
		
		// create the object factory that manages the plugins
		pluginManager = ObjectFactory.newInstance().createManager();
	}
	
	
	/**
	 * Returns the PluginManager for the PluginLoader.
	 * 
	 * @return PluginManager for the PluginLoader
	 */
	public PluginManager getPluginManageR() {
		return pluginManager;
	}
	
	/**
	 * Returns the list of Plugin classes that have been found.
	 * They should be sorted in alphabetical order.
	 *  
	 * @return The list of plugin classes that have been loaded.
	 */
	public SortedMap<String, Class> getPlugins() {
		// Returns the live map itself, not a copy. Callers see later additions, and changes they
		// make affect the loader.
		return plugins;
	}
	
	/**
	 * Returns the list of Plugin ClassLoaders that have been found.
	 * They should be sorted in alphabetical order.
	 *  
	 * @return The list of plugin class loaders that have been loaded.
	 */
	public SortedMap<String, ClassLoader> getLoaders() {
		return pluginLoaders;
	}
	
	/**
	 * Returns the ClassLoader that belongs to the given type.
	 *  
	 * @param type The type of plugin that we are looking for.
	 * @return The ClassLoader for the plugin that matches the given type.
	 */
	public ClassLoader getLoader(String type) {
		// Returns null when no plugin of that type has been added.
		return pluginLoaders.get(type);
	}
	
	/**
	 * Returns the list of Plugin xml file locations that have been found.
	 * Should be in alphabetical order.
	 *  
	 * @return The list of plugin xml file locations that have been loaded.
	 */
	public SortedMap<String, String> getXMLs() {
		return pluginXMLs;
	}
	
	
	/**
	 * Returns the plugin class that matches the given type.  If no
	 * type is found, then a null will be returned.
	 * 
	 * @param type The type of plugin to check for.
	 * @return The class that matches the type or null if no type is found.
	 */
	public Class getPluginClass(String type) {
		return plugins.get(type);
	}

	
	/**
	 * Returns the plugin xml file location that matches the given 
	 * type.  If no type is found, then a null will be returned.
	 * 
	 * @param type The type of plugin to check for.
	 * @return The xml file location that matches the type or null
	 * if no type is found.
	 */
	public String getPluginXML(String type) {
		return pluginXMLs.get(type);
	}
	

	/**
	 * Initialize the set of plugins by loading them all
	 * from the plugin directory.  Only zip files whose names
	 * start with "com." are loaded.
	 * 
	 * Precondition: None
	 * Postcondition: The plugins will be loaded from the plugins directory (directory)
	 * 
	 * @param directory The directory to load the plugins from.
	 */
	public void loadPlugins(String directory) {

		PluginManager.PluginLocation[] locations = null;

		try {
			// create the plugin locations
			File pluginDir = new File(directory);
			// The directory is created first, so a missing directory gives an empty list rather
			// than failing. If listFiles still returns null, the NullPointerException is caught
			// below and nothing is published.
			pluginDir.mkdirs();
			
			// get a list of all the plugin 'zip' files
			File pluginFiles[] = pluginDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Only files ending in ".zip" (any case) whose names start with "com." (any
					// case) are taken. The length check rules out a file named just ".zip".
					return (name.toLowerCase().endsWith(".zip")
							&& name.length() > 4
							&& name.substring(0,4).compareToIgnoreCase("com.") == 0);
				}
			});
				
			// create the location array to hold the plugin files
			locations = new PluginManager.PluginLocation[pluginFiles.length];

			// for each of the plugin zip files, create a plugin
			// location to that zip file
			for (int i = 0; i < pluginFiles.length; i++) {
				try {
					// load the plugin from the file
					// using the standard method
					Tracer.traceLog("loadPlugins",
							"Found plugin file: "
							+ pluginFiles[i].getName());
					// A file whose location cannot be created is logged and its slot is left null.
					// The remaining files are still processed.
					locations[i] = StandardPluginLocation.create(pluginFiles[i]);
						
				}
				catch(IllegalArgumentException ie) {
					Tracer.traceLog("loadPlugins",
							"IllegalArgument Exception occurred while attempting to get class.");
					Logger.writeJava(ie.getStackTrace(), ie.getMessage());
				}
				catch (NullPointerException ne) {
					Tracer.traceLog("loadPlugins", "Unable to load plugins due to exception.");
					Logger.writeJava(ne.getStackTrace(), ne.getMessage());
				}
				catch (Exception e) {
					Tracer.traceLog("loadPlugins", "Unable to load plugins due to exception.");
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			
			// publish the plugins -- and resolve the dependencies
			pluginManager.publishPlugins(locations);

		}
		catch (NullPointerException ne) {
			Tracer.traceLog("loadPlugins", "Unable to load plugins due to exception.");
			Logger.writeJava(ne.getStackTrace(), ne.getMessage());
		}
		catch (Exception e) {
			Tracer.traceLog("loadPlugins", "Unable to load plugins due to exception.");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	
	/**
	 * This method will allow the user to add a plugin dynamically without
	 * having to reload the plugins.
	 * 
	 * @param pluginKind The kind of plugin: 1 for an action, 2 for a discovery plugin.
	 * @param descriptorId The descriptor id that the plugins reside in.
	 * @param extensionPointId The extension point id that the plugins reside in.
	 * @param directory The directory to search for the plugin xml data.
	 */
	@SuppressWarnings({ "unchecked" })
	public void addDynamicPlugins(int pluginKind, String descriptorId,
			String extensionPointId, String directory) {

		// If the descriptor or extension point lookup fails, the outer catch logs it and no
		// plugins are added or printed.
		try {
			
			Tracer.traceLog("addDynamicPlugins", "Attempting to add plugins");

			// get the plugin with the given descriptor id
			PluginDescriptor managerPlugin =
				pluginManager.getRegistry().getPluginDescriptor(descriptorId);
	
			// get all extensions that are registered with any
			// extension point with given id declared in the plugin with
			// the given id, if any
			Collection<Extension> extensions =
				pluginManager.getRegistry().getExtensionPoint(
						managerPlugin.getId(), extensionPointId)
						.getConnectedExtensions();
		
			// add each of the found plugins
			for(Extension ext : extensions) {
				
				// Each extension has its own try, so one bad plugin skips only itself.
				// NoSuchFieldError and NoClassDefFoundError are Errors, not Exceptions, so they
				// need their own catch clauses to keep the loop going.
				try {
					
					// make sure that we activate the plugin
					PluginDescriptor plugin = ext.getDeclaringPluginDescriptor();
					Tracer.traceLog("addDynamicPlugins", "Pulling plugin with descriptor id: "
							+ plugin.getId());
					// The plugin is activated before its class loader is fetched. Its class is
					// then loaded through that plugin's own loader, not the manager's.
					pluginManager.activatePlugin(plugin.getId());

					// get the class loader of the plugin
					ClassLoader pluginClassLoader = pluginManager.getPluginClassLoader(plugin);
					
					// load the plugin class
					Class pluginClass = pluginClassLoader.loadClass(ext.getParameter("class").valueAsString());
					Tracer.traceLog("addDynamicPlugins", "loaded Plugin class: " + pluginClass.getName());

					// Store the plugin class correctly based
					// upon the kind of plugin
					Action tempAction;
					DeviceDiscovery tempDiscovery;
					// Only kinds 1 (Action) and 2 (DeviceDiscovery) are stored. For any other
					// value the class is loaded but nothing is recorded.
					switch (pluginKind) {
					case 1:
						// create a new action and store the classname
						tempAction = (Action) pluginClass.newInstance();
						// The type returned by the plugin is the key in every map. A later plugin
						// with the same type replaces the class and loader stored for it. A failed
						// cast or constructor drops this extension through the generic catch.
						Tracer.traceLog("addDynamicPlugins", "Plugin class is: " + tempAction.getClass());

						// include an action logger file -- plugins are
						// tied to the action logger
						try {
							// A log file that fails to start is only logged. The plugin is still
							// registered.
							tempAction.initializeLogFile();
						}
						catch (Exception e) {
							Tracer.traceLog("addDynamicPlugins",
									"Exception occurred while attempting to start logging of action.");
							Logger.writeJava(e.getStackTrace(),
									e.getMessage());
						}

						// place the class in the plugins list
						plugins.put(tempAction.getType(), pluginClass);
						
						// add the loader to the loaders list
						pluginLoaders.put(tempAction.getType(), pluginClassLoader);
						
						// attempt to get the xml positions for the plugin
						String pluginXMLAction = loadPluginXMLData(
								ext.getParameter("name").valueAsString(),
								directory,
								"com.pelmetra.manager.plugins.");

						Tracer.traceLog("addDynamicPlugins",
								"The Plugin's type is: "
										+ tempAction.getType());
						// store the plugin location
						if (pluginXMLAction != null) {
							// The xml location is stored only when a matching zip holds the xml
							// entry. getPluginXML can therefore return null for a plugin that
							// getPluginClass does find.
							Tracer.traceLog("addDynamicPlugins",
									"plugin xml found in: " + pluginXMLAction);
							
							// found one, so store the location in
							// the plugin xml map
							pluginXMLs.put(tempAction.getType(),
									pluginXMLAction);
						}
						else {
							Tracer.traceLog("addDynamicPlugins",
									"unable to load xml data for plugin");
						}
							
						break;

					// Discovery plugins are keyed by getPluginType() and searched with the longer
					// discovery prefix.
					case 2:
						// create a new device discovery item and store
						// the classname

						tempDiscovery = (DeviceDiscovery) pluginClass.newInstance();
						Tracer.traceLog("addDynamicPlugins",
								"Device Discovery Plugin class is: " + tempDiscovery.getClass());

						// place the class in the plugins list
						plugins.put(tempDiscovery.getPluginType(), pluginClass);
						
						// add the loader to the loaders list
						pluginLoaders.put(tempDiscovery.getPluginType(), pluginClassLoader);
						
						// attempt to get the xml positions for the plugin
						String pluginXMLDiscovery = loadPluginXMLData(
								ext.getParameter("name").valueAsString(),
								directory,
								"com.pelmetra.manager.plugins.discovery.");

						Tracer.traceLog("addDynamicPlugins",
								"The Plugin's type is: "
										+ tempDiscovery.getPluginType());
						// store the plugin location
						if (pluginXMLDiscovery != null) {
							Tracer.traceLog("addDynamicPlugins",
									"plugin xml found in: " + pluginXMLDiscovery);

							// found one, so store the location in
							// the plugin xml map
							pluginXMLs.put(tempDiscovery.getPluginType(),
									pluginXMLDiscovery);
						}
						else {
							Tracer.traceLog("addDynamicPlugins",
									"unable to load xml data for plugin");
						}
					
						break;
					
					}

				}
				catch (IllegalArgumentException ie) {
					Tracer.traceLog("addDynamicPlugins",
							"IllegalArgument Exception occurred while attempting to get class.");
					Logger.writeJava(ie.getStackTrace(), ie.getMessage());
				}
				catch (NoSuchFieldError nf) {
					Tracer.traceLog("addDynamicPlugins",
							"NoSuchFieldError Exception occurred while attempting to get class.");
					Logger.writeJava(nf.getStackTrace(), nf.getMessage());
				}
				catch (NoClassDefFoundError nc) {
					Tracer.traceLog("addDynamicPlugins",
							"NoClassDefFoundError Exception occurred while attempting to get class.");
					Logger.writeJava(nc.getStackTrace(), nc.getMessage());
				}
				catch (Exception e) {
					Tracer.traceLog("addDynamicPlugins",
							"Exception occurred while attempting to get class.");
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}

			// print out the plugin list
			printPlugins(plugins, pluginXMLs);
		}
		catch (IllegalArgumentException ie) {
			Tracer.traceLog("addDynamicPlugins",
					"IllegalArgument Exception occurred while attempting to get class.");
			Logger.writeJava(ie.getStackTrace(), ie.getMessage());
		}
		catch (Exception e) {
			Tracer.traceLog("addDynamicPlugins",
					"Exception occurred in add attempt.");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	

	
	/**
	 * This method will load in the plugin xml data 
	 * 
	 * @param pluginName The name of the plugin to load.
	 * @param directory The directory the plugin can be found in.
	 * @param extensionPrefix The plugin extension name
	 * @return The full path of the matching zip file, or null if none was found.
	 */
	public String loadPluginXMLData(String pluginName, String directory,
			String extensionPrefix) {
		
		// plugin found for a zip file, used to store 
		// the full path location of the zip file
		String pluginLocation = null;
		
		// create a zip file object to work with
		ZipFile pluginFile = null;
		
		// create an entry object to  work with
		ZipEntry entry = null;
		
		try {
			// create the plugin locations
			File pluginDir = new File(directory);
			pluginDir.mkdirs();
			
			// get a list of all the plugin 'zip' files
			File pluginFiles[] = pluginDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Unlike loadPlugins, this accepts any ".zip" name, not only those starting
					// with "com.".
					return (name.toLowerCase().endsWith(".zip"));
				}
			});
					
			Tracer.traceLog("loadPluginXMLData",
					"Attempting to find zip file for plugin: " + pluginName,
					Logger.INFO);
			
			// check each zip file for a plugin with the
			// given name of pluginName, stopping at the first match
			boolean found = false;
			// The search stops at the first file whose name matches, even if that file has no xml
			// entry. In that case null is returned and later files are not checked.
			for (int i=0; i < pluginFiles.length && !found; i++) {
				try {
					// get the name of the action to include
					// in the text
					String className = pluginFiles[i].getName();
					
					// offset; depending upon if there is a version number or not
					int limit = 0;
					int offset = 0;

					Tracer.traceLog("loadPluginXMLData", 
							"extension name currently: " + className + " to plugin name: " + pluginName
							+ " plugin extension: " + extensionPrefix, Logger.INFO);

					// go pass the plugin extension; will start extension with com. in the name
					int extensionIndex = className.indexOf(extensionPrefix);
					// The prefix must sit at the very start of the name (index 0), not just appear
					// somewhere in it. The segment after the prefix, up to the first '.', is also
					// dropped.
					if (extensionIndex == offset) {
						
						// found the extension, so move past the extension
						String newClassName = className.substring(extensionPrefix.length());
						Tracer.traceLog("loadPluginXMLData",
								"plugin extension found! extension name is now: "
										+ newClassName, Logger.INFO);

						// chop off the device type extension too
						className = newClassName.substring(newClassName.indexOf(".") + 1);
						Tracer.traceLog("loadPluginXMLData", 
								"jumping pass the device type extension, it is now: " +
								className, Logger.INFO);
					}

					// determine the end of the class length
					// by the version number; if not versioned
					// by the last '.'
					int dashIndex = className.lastIndexOf("-");
					int dotIndex = className.lastIndexOf(".");

					// A dash means a version suffix, and the name is cut at the first dash.
					// Otherwise it is cut at the last '.'. For example, with prefix
					// "com.pelmetra.manager.plugins.",
					// "com.pelmetra.manager.plugins.email.Mailer-1.2.zip" becomes
					// "email.Mailer-1.2.zip", then "Mailer-1.2.zip", then "Mailer".
					// "email.Mailer.zip" also ends as "Mailer".
					if (dashIndex > 0) {
						limit = className.indexOf("-");
					}
					else if (dotIndex > 0) {
						limit = dotIndex;
					}
					else {
						// set the limit to the length of name
						limit = className.length();
					}
					// chop the extension off
					className = className.substring(offset, limit);
						
					// check to see if the names match
					Tracer.traceLog("loadPluginXMLData", "Comparing file: " + className + 
							" to plugin extension name: " + pluginName, Logger.INFO);
					// Names are compared ignoring case.
					if (className.compareToIgnoreCase(pluginName) == 0) {
						// found it so, try to extract the xml file
						// from the zip file
						Tracer.traceLog("loadPluginXMLData", "Files matched!", Logger.INFO);
						// Only an entry named exactly "ADM_Plugin.xml" (any case) matches, so an
						// entry under a folder path does not. The zip's own path is returned, and
						// only if the extraction gave a result.
						pluginFile = new ZipFile(pluginFiles[i]);
						for (Enumeration entries = pluginFile.entries(); entries.hasMoreElements();) {
							// get the next entry file
							entry = (ZipEntry) entries.nextElement();
								
							// check the entry
							if (entry.getName().compareToIgnoreCase("ADM_Plugin.xml") == 0) {
								// found the entry, attempt to extract the file
								// and check to see if it was extracted
								if (SettingsUtilities.extractZipFile(pluginFile, entry) != null) {
									// found the file, set the 
									// plugin location...
									pluginLocation = pluginFiles[i].getAbsolutePath();
								}
							}
						}
						// stop looking for other actions, we found one
						found = true;
					}
				}
				catch (Exception e) {
					// A failure on one file is logged and the search moves on to the next.
					Tracer.traceLog("loadPluginXMLData","Exception while attempting to get " +
							"xml for plugin: " + pluginFiles[i].getName());
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
		}
		catch (Exception e) {
			Tracer.traceLog("loadPluginXMLData", "Unable to load plugins due to exception.");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		
		return pluginLocation;
	}
	

	
	/**
	 * This method will return a map of all the plugins to
	 * their current latest versions available.
	 *  
	 * @return A map of the different plugins to their current
	 * latest versions available.
	 */
	public SortedMap<String, String> getLatestPluginVersions() {
		return pluginVersions;
	}
	
	/**
	 * This method will read in the xml data from the 
	 * latest_plugins.xml file and place all the information
	 * into the pluginVersions Map.
	 */
	public void readLatestPluginVersions() {
	
		// XML file properties for the manager
		XMLProps m_props = null;
		File pluginsFile = null;
		// The file is read from conf/latest_plugins.xml under the working directory. A missing or
		// unreadable file is swallowed silently, and the map keeps whatever it held before. The
		// map is never cleared, so earlier entries remain unless overwritten.
		try {

			// get the latest plugins xml file and extract all of it's content
			pluginsFile = new File(
					System.getProperty("user.dir") + System.getProperty("file.separator") + "conf"
					+ System.getProperty("file.separator") + "latest_plugins.xml");
			
			// create a properties item
			m_props = new XMLProps();
		
			// load in the xml
			m_props.load(new FileInputStream(pluginsFile), " ");
			
			Tracer.traceLog("readLatestPluginVersions", "going through file");
			
			// go through all the sections
			List pluginNames = m_props.getList(pluginsFile, "plugin");
			if (pluginNames != null) {
				// go through each of the sections found and store
				// any needed sections
				for (Iterator it = pluginNames.iterator(); it.hasNext();) {
					// pull out the current section type we are 
					// dealing with
					Element plugin = (Element)it.next();
					// Each element is handled on its own. A missing type attribute gives a null
					// key, which the TreeMap rejects. That error is logged, and reading continues.
					// A repeated type keeps the last version read.
					try {
						String version = plugin.getAttributeValue("version");
						Tracer.traceLog("readLatestPluginVersions", "Version is: "
								+ version);
						
						// get the plugin type that matches the section
						String type = plugin.getAttributeValue("type");
						Tracer.traceLog("readLatestPluginVersions", "Type is: "
								+ type);
						
						// add the plugin version
						pluginVersions.put(type, version);
					}
					catch (Exception e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
				}
			}
		}
		catch (Exception e) { }
	}
		
	
	/**
	 * Go through all the plugin loggers and have them check their file
	 * sizes in case one of them needs to be scrapped and create a new
	 * log file.
	 */
	public void checkLogSize() {

		// iterate through the plugins
		Iterator it = plugins.keySet().iterator();
		// Every stored class is instantiated as an Action, with a fresh instance per call.
		// Discovery plugins fail the cast, are logged and are skipped.
		while (it.hasNext()) {
			
			// get the type and the plugin class
			String type = (String)it.next();
			Class plugin = (Class)plugins.get(type);
			
			try {
				if (plugin != null) {
				
					// create an instance of the plugin class
					Action pluginClass = null;
					try {
						pluginClass = (Action)plugin.newInstance();
					}
					catch(InstantiationException ie) {
						Logger.writeJava(ie.getStackTrace(), ie.getMessage());
					}
					catch(IllegalAccessException iae) {
						Logger.writeJava(iae.getStackTrace(), iae.getMessage());
					}
					catch(Exception e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
					
					// check the size, if an instance was created
					if (pluginClass != null) {
						pluginClass.checkLogSize();
					}
				}
				else {
					Tracer.traceLog("checkActionLogSize", "Value " + 
							" (type): " + type + " had no class associated with it...");
				}
			}
			catch (Exception e) {
				Tracer.traceLog("checkActionLogSize", "Exception occurred with " +
						"(type): " + type + " class: " + plugin.getName());
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
	}
	
	
	/**
	 * This method will print out all of the plugins that 
	 * were loaded into the manager.
	 * 
	 * @param pluginMap The list of plugins to print out.
	 * @param xmlMap The list of plugin xml file locations.
	 */
	@SuppressWarnings("unchecked")
	public void printPlugins(SortedMap<String, Class> pluginMap,
			SortedMap<String, String> xmlMap) {
		
		Set keys = pluginMap.keySet();

		// print the plugins
		Tracer.traceLog("printPlugins", "There are " + pluginMap.size() + " plugins");
		for (Iterator it = keys.iterator(); it.hasNext(); ) {
			
			// get the current key
			String key = (String)it.next();
			
			// get the type that matches the key
			Class currentType = pluginMap.get(key);
			// A null class is traced rather than dereferenced.
			if (currentType != null) {
				Tracer.traceLog("printPlugins", "Value (type): " + key
						+ " class: " + currentType.getName());
			}
			else {
				Tracer.traceLog("printPlugins", "Value " + 
						" (type): " + key + " had no class associated with it...");
			}
		}
		// print out the keys and xml locations for the plugins
		keys = xmlMap.keySet();
		
		// print the xml locations
		Tracer.traceLog("printPlugins", "There are " + xmlMap.size() + " plugin xml file locations");
		for (Iterator it = keys.iterator(); it.hasNext(); ) {
			
			// get the current key
			String key = (String)it.next();
			
			// get the xml location that matches the key
			String currentXML = xmlMap.get(key);
			
			// print out the type and xml location
			Tracer.traceLog("printPlugins", "Value (type): " + key
					+ " loc: " + currentXML);
			
		}
		
	}
	
	
	/**
	 * This method will go through all currently loaded plugins
	 * and will put together all of their keyword xml configurations.
	 * 
	 * @return The plugin keywords.
	 */
	public String getPluginKeywordXML() {

		// create the stringbuilder to hold all the plugin xml
		StringBuilder builder = new StringBuilder();

		// go through each of the plugins
		for (Iterator it = plugins.keySet().iterator(); it.hasNext(); ) {
			// get the current type
			String type = (String)it.next();
			
			// get the class
			Class plugin = plugins.get(type);
			
			try {
				// cast plugin as an action
				Action action = (Action)plugin.newInstance();
				
				String pluginXML = action.getPluginKeywordXML();
				// Results are appended in sorted type order. Non-Action plugins fail the cast and
				// are skipped with a trace only.
				if (pluginXML != null && pluginXML != "") {
					builder.append(pluginXML);
				}
			}
			catch (Exception e) {
				Tracer.traceLog("getPluginKeywordXML", "Failed to pull plugin class for "
						+ type);
			}
		}
		
		return builder.toString();
	}
	
	
	/**
	 * Given a list of keywords, this method will look through all currently 
	 * loaded plugins and add their respective keywords to the list as needed.
	 * 
	 * @param keywords The existing keywords for the plugins.
	 * @return The amended keywords, if any.
	 */
	public String updateKeywords(String keywords) {
		
		// go through each of the plugins
		for (Iterator it = plugins.keySet().iterator(); it.hasNext(); ) {
			// get the current type
			String type = (String)it.next();
			
			// get the class
			Class plugin = plugins.get(type);
			
			// The keywords pass through each Action in sorted type order, each receiving the
			// previous result. A failing plugin leaves the string as it was for the next one. With
			// no plugins, the input is returned unchanged.
			try {
				// cast plugin as an action
				Action action = (Action)plugin.newInstance();
				keywords = action.updateEmailKeywords(keywords); 
			}
			catch (Exception e) {
				Tracer.traceLog("updateKeywords", "Exception while updating keywords " +
						"with plugin " + type + ": " + e.getMessage());
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}
		
		return keywords;
	}

}
