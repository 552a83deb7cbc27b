/*
 * Reads the application's XML configuration files from the conf folder under the working directory
 * into static XMLProps holders, first writing a skeleton document for each missing data file, and
 * writes the main settings back on request. loadXML is the entry point. It sets the settings path
 * that setXML writes to and fills each holder the list getters read, calling loadAxisSettings and
 * loadModemSettingsFile on the way, so until it has run those holders are null. Every method is
 * static and synchronized on the class, so a reload never overlaps a read or a save. Errors are
 * logged and not thrown.
 */
package com.pelmetra.manager.util;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DMReader {
	private static boolean TRACE=false;
	
	/**
	 * Text and labels read from vend_text.xml; loadXML takes UTILITY and VERSION from it.
	 */
	public static XMLProps vendSettings;
	/**
	 * Settings read from settings.xml; the only holder that setXML saves back, and the one getList
	 * reads.
	 */
	public static XMLProps newProps;
	/**
	 * Contents of pings.xml, read by getPingsList.
	 */
	public static XMLProps pingProps;
	/**
	 * Contents of axis.xml, replaced on each call to loadAxisSettings.
	 */
	public static XMLProps axisProps;
	/**
	 * Contents of modems.xml, replaced on each call to loadModemSettingsFile.
	 */
	public static XMLProps modemProps;

	/**
	 * Value of the app.txt.utility_name key in vend_text.xml, set by loadXML.
	 */
	public static String UTILITY;

	/**
	 * Value of the app.txt.version key in vend_text.xml, set by loadXML.
	 */
	public static String VERSION;

	/**
	 * Path of conf/settings.xml, set by loadXML and used as the save target by setXML; null until
	 * loadXML has run.
	 */
	private static File file;

	/**
	 * Order matters here. vend_text.xml is read first with no existence check, so if it is missing
	 * or unreadable the exception jumps to the outer handler and none of the later steps run,
	 * leaving the other holders, UTILITY and VERSION as they were. After it come the skeleton
	 * files, then the pings, axis and modem data, then the two text values, and last settings.xml.
	 */
	public static synchronized void loadXML() {			
		try {
			//These files are in the conf directory under the working directory
			DMReader.file = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "settings.xml");
			// Of the files named here, only vend_text.xml and settings.xml get no skeleton when
			// missing.
			File txtFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "vend_text.xml");

			File pingsFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "pings.xml");
						
			File alertsFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "alerts.xml");
			
			File contactsFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "contacts.xml");
			
			File actionsFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "actions.xml");
			
			File actionSchedulesFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "action_schedules.xml");
			
			File schedulesFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "schedules.xml");
			
			File usersSettingsFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "usersettings.xml");
		
			vendSettings= new XMLProps();
			vendSettings.load(new FileInputStream(txtFile), " ");
			
			
			// Each missing data file is created and then overwritten with an indented XML document
			// holding just a root element whose number and last_id attributes are 0. The output
			// stream is opened on a relative path, which Java resolves against user.dir, so it
			// names the same file as pingsFile. Any failure is logged inside this block and
			// loading goes on with the next file.
			if(!pingsFile.exists()){
				try {
					pingsFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("pings");
					rootNode.setAttribute("number", "0");
					rootNode.setAttribute("last_id", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "pings.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					// FileNotFoundException has to be caught before IOException, its superclass,
					// or this handler would be unreachable and the code would not compile.
					Tracer.traceLog("LXML", "File Not Found Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					// Creation errors caught here go to the startup log only, without a stack
					// trace.
					Logger.startupPrint("LXML", "Exception with creating pings.xml file: " + ex.getMessage());
				} catch (Exception ex){
					Tracer.traceLog("LXML", "Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				}
			}
			// Same skeleton as pings.xml, with root element alerts.
			if(!alertsFile.exists()) {
				try {
					alertsFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("alerts");
					rootNode.setAttribute("number", "0");
					rootNode.setAttribute("last_id", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "alerts.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					Tracer.traceLog("LXML", "File Not Found Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					Logger.startupPrint("LXML", "Exception with creating alerts.xml file: " + ex.getMessage());
				} catch (Exception ex){
					Tracer.traceLog("LXML", "Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				}
			}
			// Same skeleton, with root element contacts.
			if(!contactsFile.exists()) {
				try {
					contactsFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("contacts");
					rootNode.setAttribute("number", "0");
					rootNode.setAttribute("last_id", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "contacts.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					Tracer.traceLog("LXML", "File Not Found Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					Logger.startupPrint("LXML", "Exception with creating contacts.xml file: " + ex.getMessage());
				} catch (Exception ex){
					Tracer.traceLog("LXML", "Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				}
			}
			// Same skeleton, with root element actions.
			if(!actionsFile.exists()) {
				try {
					actionsFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("actions");
					rootNode.setAttribute("number", "0");
					rootNode.setAttribute("last_id", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "actions.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					Tracer.traceLog("LXML", "File Not Found Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					Logger.startupPrint("LXML", "Exception with creating actions.xml file: " + ex.getMessage());
				} catch (Exception ex){
					Tracer.traceLog("LXML", "Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				}
			}
			// Same skeleton, with root element action_schedules.
			if(!actionSchedulesFile.exists()) {
				try {
					actionSchedulesFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("action_schedules");
					rootNode.setAttribute("number", "0");
					rootNode.setAttribute("last_id", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "action_schedules.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					Tracer.traceLog("LXML", "File Not Found Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					Logger.startupPrint("LXML", "Exception with creating action_schedules.xml file: " + ex.getMessage());
				} catch (Exception ex){
					Tracer.traceLog("LXML", "Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				}
			}
			// Same skeleton, with root element schedules.
			if(!schedulesFile.exists()) {
				try {
					schedulesFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("schedules");
					rootNode.setAttribute("number", "0");
					rootNode.setAttribute("last_id", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "schedules.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					Tracer.traceLog("LXML", "File Not Found Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					Logger.startupPrint("LXML", "Exception with creating schedules.xml file: " + ex.getMessage());
				} catch (Exception ex){
					Tracer.traceLog("LXML", "Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				}
			}
			// Unlike the files above, the users root gets only a number attribute of 0 and no
			// last_id.
			if(!usersSettingsFile.exists()) {
				try {
					usersSettingsFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("users");
					rootNode.setAttribute("number", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "usersettings.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					Tracer.traceLog("LXML", "File Not Found Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					Logger.startupPrint("LXML", "Exception with creating usersettings.xml file: " + ex.getMessage());
				} catch (Exception ex){
					Tracer.traceLog("LXML", "Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				}
			}
						
			// Of the files given a skeleton above, only pings.xml is read here; alerts, contacts,
			// actions, action_schedules, schedules and usersettings are only made to exist.
			pingProps = new XMLProps();
			pingProps.load(new FileInputStream(pingsFile), " ");
			// Both calls take the class lock this thread already holds, which Java allows since
			// monitors are reentrant. They catch their own errors, so a failure in either does not
			// stop UTILITY, VERSION or settings.xml from loading.
			loadAxisSettings();
			loadModemSettingsFile();

			UTILITY = vendSettings.getProperty("app.txt.utility_name");
			VERSION = vendSettings.getProperty("app.txt.version");
			
			// newProps is replaced before the existence check, so when settings.xml is missing it
			// stays a fresh instance with nothing read from disk rather than null, and a later
			// setXML writes that instance out as a new settings.xml.
			newProps = new XMLProps();
			if (!file.exists()) {
				Logger.startupPrint("LXML", "Attempted to load settings from file = " + 
						System.getProperty("user.dir") + "\\conf\\settings.xml");
				Logger.startupPrint("LXML", "Error Loading Settings - settings.xml Does Not Exist" +
						" - Loading Default Settings");
				Logger.startupPrint("LXML", "Loaded Default Settings, printing default settings...");
			} else {
				Logger.startupPrint("LXML", "Loading application settings From File '" + 
				file.getName() + "'");
				newProps.load(new FileInputStream(file), " ");
			}

		} catch (IOException e) {
			// Both handlers log the same message with a stack trace and return normally, so
			// callers cannot tell a failed load from a good one; holders assigned before the
			// failure keep their new values.
			Logger.startupPrint("LXML", "Error Importing Settings From File");
			Logger.startupWriteJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Logger.startupPrint("LXML", "Error Importing Settings From File");
			Logger.startupWriteJava(e.getStackTrace(), e.getMessage());
		}
		
	}
	
	/**
	 * Overwrites settings.xml with the current newProps, since PrintWriter truncates the file or
	 * creates it. If loadXML has not run, file is null, the constructor throws
	 * NullPointerException, and the general handler logs it.
	 */
	public static synchronized void setXML() {
		try {
			PrintWriter out = new PrintWriter(file);
			newProps.store(out, " ");
			out.close();
		} catch (IOException e) {
			Tracer.traceLog("GXML", "Error Exporting Settings From Stream", Logger.ERROR);
			Logger.writeJava(e.getStackTrace(), e.toString());
		} catch (Exception ex) {
			Tracer.traceLog("GXML", "Error Exporting Settings From Stream", Logger.ERROR);
			Logger.writeJava(ex.getStackTrace(), ex.toString());
		}
	}

	/**
	 * Delegates to newProps, which is null until loadXML has run; the class lock keeps this read
	 * from seeing a holder that a reload has replaced but not yet filled.
	 */
	public static synchronized List getList(String nodes, String node) {
		return newProps.getList(nodes, node);
	}

	/**
	 * Reads pingProps, filled by loadXML.
	 */
	public static synchronized List getPingsList(String nodes, String node) {
		return pingProps.getList(nodes, node);
	}
	
	/**
	 * Reads axisProps, filled by loadAxisSettings.
	 */
	public static synchronized List getAxisList(String nodes, String node) {
		return axisProps.getList(nodes, node);
	}

	/**
	 * Reads modemProps, filled by loadModemSettingsFile.
	 */
	public static synchronized List getModemList(String nodes, String node) {
		return modemProps.getList(nodes, node);
	}

	/**
	 * Makes sure conf/axis.xml exists, then reads it into a new axisProps; it can be called alone
	 * to reload axis data without rereading the other files.
	 */
	public static synchronized void loadAxisSettings(){
		try{
			File axisFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "axis.xml");
			// The skeleton is a root axis element with number 0 and no last_id; errors here are
			// logged and the read below is still attempted.
			if(!axisFile.exists()) {
				try {
					axisFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("axis");
					rootNode.setAttribute("number", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "axis.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					Tracer.traceLog("loadAxisSettings", "File Not Found Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					Logger.startupPrint("loadAxisSettings", 
							"Exception with creating axis.xml file: " + ex.getMessage());
				} catch (Exception ex) {
					Tracer.traceLog("loadAxisSettings", "Exception: " + ex.getMessage());
					Logger.writeJava(ex.getStackTrace(), ex.getMessage());
				}
			}
			
			// axisProps is assigned before load runs, so if the read throws, the holder is already
			// the new instance and the previous axis data is gone.
			axisProps = new XMLProps();
			axisProps.load(new FileInputStream(axisFile), " ");
		} catch (IOException e) {
			Logger.startupPrint("loadAxisSettings", "Error Importing Settings From File");
			Logger.startupWriteJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Logger.startupPrint("loadAxisSettings", "Error Importing Settings From File");
			Logger.startupWriteJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	/**
	 * Follows the same steps as loadAxisSettings for conf/modems.xml, except that every message,
	 * including creation errors, goes to the startup log.
	 */
	public static synchronized void loadModemSettingsFile(){
		try {
			Logger.startupPrint("loadModemSettingsFile", "Loading Modems.xml");
			File modemsFile = new File(System.getProperty("user.dir") + 
					System.getProperty("file.separator") + "conf" + 
					System.getProperty("file.separator") + "modems.xml");
			// The skeleton is a root modems element with number 0 and no last_id.
			if(!modemsFile.exists()){
				try {
					modemsFile.createNewFile();
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder b = docBuilderFactory.newDocumentBuilder();
					Document dom = b.newDocument();
					Element rootNode = dom.createElement("modems");
					rootNode.setAttribute("number", "0");
					dom.appendChild(rootNode);
					OutputFormat of = new OutputFormat(dom);
					of.setIndenting(true);
					XMLSerializer serializer = new XMLSerializer(
							new FileOutputStream("conf" + System.getProperty("file.separator") + "modems.xml"), of);
					serializer.serialize(dom);
				} catch (FileNotFoundException ex) {
					Logger.startupPrint("loadModemSettingsFile", "File Not Found Exception: " + ex.getMessage());
					Logger.startupWriteJava(ex.getStackTrace(), ex.getMessage());
				} catch (IOException ex) {
					Logger.startupPrint("loadModemSettingsFile", 
							"Exception with creating modems.xml file: " + ex.getMessage());
				} catch (Exception ex){
					Logger.startupPrint("loadModemSettingsFile", "Exception: " + ex.getMessage());
					Logger.startupWriteJava(ex.getStackTrace(), ex.getMessage());
				}
			}
			
			// As with axisProps, the old holder is dropped before the read, so a failed read
			// leaves the new instance in place.
			modemProps = new XMLProps();
			modemProps.load(new FileInputStream(modemsFile), " ");
			// Logged only when the read above did not throw.
			Logger.startupPrint("loadModemSettingsFile", "Successfully found/created settings file.");
		} catch (IOException e) {
			Logger.startupPrint("loadModemSettingsFile", "Error Importing Settings From File");
			Logger.startupWriteJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Logger.startupPrint("loadModemSettingsFile", "Error Importing Settings From File");
			Logger.startupWriteJava(e.getStackTrace(), e.getMessage());
		}
	}
	 
	
}
