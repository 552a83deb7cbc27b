/*
 * An alert action that switches a light, relay or audio output on a networked device, found by its
 * MAC address, by building a cmd.cgi URL and handing the HTTP call to a WebRequestAction. Before
 * execute and test build the URL, they look up the device in MainDiscovery and refresh the stored
 * ip and dev_name from it. updateDetails, loadXML and save do the same lookup, so those two fields
 * act as a cache. Settings are written by getData and saveXML and read back by loadXML, while save
 * takes them from a servlet request. parseDetails turns a labelled summary like the one toString
 * builds into a one-sentence details element.
 */
package com.pelmetra.manager.plugins.actions;

import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.web.User;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class SignalTowerAction extends Action implements Serializable {

	/**
	 * Key for every device lookup in MainDiscovery and GetData, and the value checked against the
	 * user's device whitelist.
	 */
	private String	mac;
	/**
	 * Output code sent as the t= query parameter; getLightDescription maps codes such as "RE" or
	 * "R1" to readable names.
	 */
	private String	light;
	/**
	 * Cached from discovery; execute and test overwrite it whenever the device is found, so a
	 * stale stored value is only used if discovery returns null for it.
	 */
	private String	ip;
	private String	dev_name;
	/**
	 * Sent as the a= query parameter; getCommandString names only 0 (Off) and 1 (On).
	 */
	private int		command;
	/**
	 * Sent as id= only when the device reports more than one tower; loadXML and save default it to
	 * 1, but the no-argument constructor leaves it at 0.
	 */
	private int		tower_id;

	/**
	 * Leaves mac, light, ip and dev_name null, so execute reports "300-" not found and
	 * getLightDescription and toString throw until they are set.
	 */
	public SignalTowerAction() {
		super(-1, "my signal tower", "", 0, false);
		this.type = "SignalTower";
		this.usageType = 3;
	}

	public SignalTowerAction(int id, String name, String description, int retry_count, boolean enabled, String mac,
			int command, String light, String ip, String dname, int tid) {
		super(id, name, description, retry_count, enabled);
		this.mac = mac;
		this.light = light;
		this.command = command;
		this.dev_name = dname;
		this.ip = ip;
		this.tower_id = tid;
		this.type = "SignalTower";
		this.usageType = 3;
	}

	public String getTypeString() {
		return "Toggle Room Alert 4E With Signal Tower Or Relay";
	}

	/**
	 * The result is a coded string: the web request's own result on success, or "300-" if the
	 * device is unknown, "301-" if its status is not above zero, "302-" if it has no IP, checked
	 * in that order.
	 */
	public String execute() {
		String result = "";
		// Refreshing first means the URL uses the device's current address rather than the one
		// stored in the configuration.
		Device theDevice = MainDiscovery.getDevice(mac);
		if (theDevice != null) {
			ip = theDevice.getStringIp();
			dev_name = theDevice.getName();
		}
		if (theDevice != null) {
			if (theDevice.getStatus() > 0) {
				if (ip != null) {
					String url = "http://" + ip + "/cmd.cgi?action=ST&t=" + light + "&a=" + command;
					// The tower count comes from GetData, not MainDiscovery; if that lookup
					// returns null the id parameter is left off.
					Device dev = GetData.getDevData(mac);
					if (dev != null) {
						if (dev.getStructure().getTowers().getNumTowersSupported() > 1) {
							url += "&id=" + tower_id;
						}
					}
					Tracer.traceLog("execute", "SignalTowerLight url: " + url);
					// The delegate reuses this action's id, name, description, retry count and
					// enabled flag, so its retries and logging match this action.
					WebRequestAction webAction = new WebRequestAction(this.id, this.name, this.description,
							this.retry_count, this.enabled, url, "");
					Tracer.traceLog("execute", "Executing WebRequestAction");
					result = webAction.execute();
				} else {
					Tracer.traceLog("execute", "SignalTowerAction " + name + " (" + id
							+ ") is not executing becuase no IP could be found for device with MAC " + mac + ".");
					result = "302-No IP Address Found For Device With MAC '" + mac + "'";
				}
			} else {
				Tracer.traceLog("execute", "SignalTowerAction " + name + " (" + id
						+ ") is not executing because device with MAC " + mac + " was not discoverable.");
				result = "301-Device With MAC '" + mac + "' Was Not Accessible";
			}
		} else {
			Tracer.traceLog("execute", "SignalTowerAction " + name + " (" + id
					+ ") is not executing because device with MAC " + mac + " cannot be found.");
			result = "300-Device With MAC '" + mac + "' Was Not Found";
		}

		return result;
	}

	/**
	 * Returns exactly what deviceWhitelisted reports for this action's MAC.
	 */
	public boolean isWhiteListed(User user) {
		if (!user.deviceWhitelisted(this.mac)) {
			return false;
		}
		return true;
	}

	/**
	 * The alert message, alert id and clear flag are not used; only ip and dev_name are refreshed,
	 * and they stay as they were if the device is not found.
	 */
	public void updateDetails(EmailMessage alert_msg, int alert_id, boolean clear_instance) {
		Device theDevice = MainDiscovery.getDevice(this.mac);
		if (theDevice != null) {
			this.ip = theDevice.getStringIp();
			this.dev_name = theDevice.getName();
		}
	}

	public void updateLogId(int id) {
	}

	/**
	 * Each field is the text between its label and the next label: the start skips the label and
	 * one space, and the end index minus one drops the space before the next label. For "Name: Lab
	 * IP: ..." the name runs from index 6 to 9, giving "Lab". If the next label is missing,
	 * substring throws, the exception is swallowed and the field prints as "Unknown". The local
	 * dev_name hides the field of the same name.
	 */
	public String parseDetails(String details) {
		String text = "";
		String dev_name = null;
		if (details.contains(new StringBuffer("Name: "))) {
			try {
				String name = "";
				name = details.substring(details.indexOf("Name:") + 6, details.indexOf("IP:") - 1);
				dev_name = name;
			} catch (Exception e) {

			}
		}
		String dev_ip = null;
		if (details.contains(new StringBuffer("IP: "))) {
			try {
				String ip = details.substring(details.indexOf("IP:") + 4, details.indexOf("MAC:") - 1);
				dev_ip = ip;
			} catch (Exception e) {

			}
		}
		String dev_mac = null;
		if (details.contains(new StringBuffer("MAC:"))) {
			try {
				String amac = details.substring(details.indexOf("MAC:") + 5, details.indexOf("Light:") - 1);
				dev_mac = amac;
			} catch (Exception e) {

			}
		}

		String twr = null;
		if (details.contains(new StringBuffer("Light:"))) {
			try {
				String light = details.substring(details.indexOf("Light:") + 7, details.indexOf("Command:") - 1);
				twr = light;

			} catch (Exception e) {

			}
		}
		String command = null;
		String tower = null;
		// With a Tower label, the command ends at "Tower:" and the tower runs to "Text:" or the
		// end of the string. Without one, the command itself runs to "Text:" or the end.
		if (details.contains(new StringBuffer("Tower:"))) {
			try {
				String cmd = "";
				cmd = details.substring(details.indexOf("Command:") + 9, details.indexOf("Tower:") - 1);
				command = cmd;
				String t = "";
				if (details.indexOf("Text:") > -1) {
					t = details.substring(details.indexOf("Tower:") + 7, details.indexOf("Text:") - 1);
				} else {
					t = details.substring(details.indexOf("Tower:") + 7);
				}
				tower = t;
			} catch (Exception e) {

			}
		} else if (details.contains(new StringBuffer("Command:"))) {
			try {
				String cmd = "";
				if (details.indexOf("Text:") > -1) {
					cmd = details.substring(details.indexOf("Command:") + 9, details.indexOf("Text:") - 1);
				} else {
					cmd = details.substring(details.indexOf("Command:") + 9);
				}
				command = cmd;
			} catch (Exception e) {

			}
		}
		text += "<details>'";
		if (twr != null) {
			text += twr;
		} else {
			text += "Unknown";
		}
		text += "' toggled '";
		if (command != null) {
			text += command;
		} else {
			text += "Unknown";
		}
		if(tower != null) {
			text += " on Tower " + tower;
		}
		text += "' for '";
		if (dev_name != null) {
			text += dev_name;
		} else {
			text += "Unknown";
		}
		text += "' (";
		if (dev_ip != null) {
			text += dev_ip;
		} else {
			text += "Unknown";
		}
		text += ").";
		text += "</details>";
		return text;
	}

	/**
	 * Gives the raw light code and numeric command; ip and dev_name are left out because they are
	 * taken from discovery again.
	 */
	public String getData() {
		String text = "";
		text = "<mac>" + mac + "</mac><light>" + light +
			"</light><command>" + command + "</command><tower_id>" + tower_id + "</tower_id>";
		return text;
	}

	/**
	 * Missing or unparsable numbers fall back to defaults: id -1, retry_count 0, schedule_id 0,
	 * command 0 and tower 1. enabled defaults to true when absent and is otherwise true only for
	 * "true" in any case. The six device fields are assigned together at the end, so an exception
	 * during the lookup keeps their earlier values while id, name and the other shared fields are
	 * already replaced.
	 */
	public void loadXML(Element element, boolean oldFormat) {
		// some xml loading for the config file
		Tracer.traceLog("loadXML", "Loading xml for SignalTowerAction");
		try {
			try {
				this.id = Integer.parseInt(element.getChildText("id"));
			} catch (Exception e) {
				Tracer.traceLog("loadXML", "No id was found in xml");
				this.id = -1;
			}
			this.name = element.getChildText("name");
			this.description = element.getChildText("description");
			try {
				this.retry_count = Integer.parseInt(element.getChildText("retry_count"));
			} catch (Exception e) {
				this.retry_count = 0;
			}
			this.enabled = (element.getChildText("enabled") != null) ? (element.getChildText("enabled")
					.compareToIgnoreCase("true") == 0) : true;
			try {
				this.schedule_id = Integer.parseInt(element.getChildText("schedule_id"));
			} catch (Exception e) {
				this.schedule_id = 0;
			}

			String mac = element.getChildText("mac");
			String light = element.getChildText("light");
			int command;
			try {
				command = Integer.parseInt(element.getChildText("command"));
			} catch (Exception e) {
				Tracer.traceLog("loadXML", "Invalid command found in xml");
				command = 0;
			}
			int tower = 1;
			try {
				tower = Integer.parseInt(element.getChildText("tower_id"));
			} catch (Exception e) {
				Tracer.traceLog("loadXML", "Invalid command found in xml");
				tower = 1;
			}

			String ip = element.getChildText("ip");
			String dname = element.getChildText("dev_name");

			// the stored ip and name are replaced by the discovered device's values
			Device theDevice = MainDiscovery.getDevice(mac);
			if (theDevice != null) {
				ip = theDevice.getStringIp();
				Tracer.traceLog("AT", "action dev ip: " + ip);
				dname = theDevice.getName();
			} else {
				ip = "";
				dname = "";
			}

			this.mac = mac;
			this.light = light;
			this.command = command;
			this.ip = ip;
			this.dev_name = dname;
			this.tower_id = tower;

		} catch (NumberFormatException e) {
			Tracer.traceLog("loadXML", "number format Exception occured within load action.");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Tracer.traceLog("loadXML", "Exception occured within load actions.");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}

	/**
	 * Does nothing without a mac parameter. command is parsed without a catch, so a missing or
	 * non-numeric value throws after mac and light have already been replaced.
	 */
	public void save(HttpServletRequest request) {
		if (request.getParameter("mac") != null) {
			this.mac = request.getParameter("mac");
			this.light = request.getParameter("light");
			this.command = Integer.parseInt(request.getParameter("command"));
			if(request.getParameter("tower_id") != null) {
				this.tower_id = Integer.parseInt(request.getParameter("tower_id"));
			} else {
				this.tower_id = 1;
			}

			Device dev = MainDiscovery.getDevice(mac);
			Tracer.traceLog("save", "SignalTowerAction-saving mac: " + mac + " light: " + light + " command: " + command);
			if (dev != null) {
				Tracer.traceLog("save", "SignalTowerAction-Device found");
				this.ip = dev.getStringIp();
				this.dev_name = dev.getName();
			} else {
				this.ip = "";
				this.dev_name = "";
			}
		} else {
			Tracer.traceLog("save", "Device Mac was not passed when saving Signal Tower Action");
		}
	}

	/**
	 * The six children are appended in a fixed order. failedAt records the step under way, so the
	 * trace names the child that failed; any exception is logged and the element is returned
	 * holding whatever children were appended before it.
	 */
	public org.w3c.dom.Element saveXML(Document dom, org.w3c.dom.Element element) {
		// some xml saving for the config file

		int failedAt = 1;

		try {
			Tracer.traceLog("saveXML", "SignalTowerAction-Saving mac: " + mac + " light: " + light + " ip: " + ip
					+ " dev_name: " + dev_name);
			org.w3c.dom.Element twrElement = dom.createElement("mac");
			Text twrValue = dom.createTextNode(mac);
			twrElement.appendChild(twrValue);
			element.appendChild(twrElement);

			failedAt = 2;
			org.w3c.dom.Element twrElement2 = dom.createElement("light");
			Text twrValue2 = dom.createTextNode(light);
			twrElement2.appendChild(twrValue2);
			element.appendChild(twrElement2);

			failedAt = 3;
			org.w3c.dom.Element twrElement3 = dom.createElement("command");
			Text twrValue3 = dom.createTextNode(Integer.toString(command));
			twrElement3.appendChild(twrValue3);
			element.appendChild(twrElement3);

			failedAt = 4;
			org.w3c.dom.Element twrElement4 = dom.createElement("ip");
			Text twrValue4 = dom.createTextNode(ip);
			twrElement4.appendChild(twrValue4);
			element.appendChild(twrElement4);

			failedAt = 5;
			org.w3c.dom.Element twrElement5 = dom.createElement("dev_name");
			Text twrValue5 = dom.createTextNode(dev_name);
			twrElement5.appendChild(twrValue5);
			element.appendChild(twrElement5);

			failedAt = 6;
			org.w3c.dom.Element twrElement6 = dom.createElement("tower_id");
			Text twrValue6 = dom.createTextNode(Integer.toString(tower_id));
			twrElement6.appendChild(twrValue6);
			element.appendChild(twrElement6);

			failedAt = 0;
		} catch (NullPointerException e) {
			Tracer.traceLog("saveXML", "NullPointerException: " + e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Tracer.traceLog("saveXML", "Exception: " + e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}

		if (failedAt > 0) {
			Tracer.traceLog("saveXML", "Failed save process at " + failedAt);
		}

		return element;
	}

	public String getMac() {
		return this.mac;
	}

	public String getLight() {
		return this.light;
	}

	public int getCommand() {
		return this.command;
	}
	
	public int getTower() {
		return this.tower_id;
	}

	/**
	 * Matching ignores case, and both "YE" and "OR" map to Yellow; light must be non-null because
	 * equalsIgnoreCase is called on it.
	 */
	public String getLightDescription() {
		if (this.light.equalsIgnoreCase("R1")) {
			return "Relay 1";
		} else if (this.light.equalsIgnoreCase("R2")) {
			return "Relay 2";
		} else if (this.light.equalsIgnoreCase("RE")) {
			return "Red";
		} else if (this.light.equalsIgnoreCase("YE") || this.light.equalsIgnoreCase("OR")) {
			return "Yellow";
		} else if (this.light.equalsIgnoreCase("GR")) {
			return "Green";
		} else if (this.light.equalsIgnoreCase("BL")) {
			return "Blue";
		} else if (this.light.equalsIgnoreCase("WH")) {
			return "White";
		} else if (this.light.equalsIgnoreCase("A1")) {
			return "Audio 1";
		} else if (this.light.equalsIgnoreCase("A2")) {
			return "Audio 2";
		} else {
			return "Unknown";
		}
	}

	public String getCommandString() {
		if (this.command == 0) {
			return "Off";
		} else if (this.command == 1) {
			return "On";
		} else {
			return "Unknown";
		}
	}

	public String getIP() {
		return this.ip;
	}

	public String getDeviceName() {
		return dev_name;
	}

	public void setDeviceName(String n) {
		this.dev_name = n;
	}

	public void setIP(String i) {
		this.ip = i;
	}
	
	public void setTower(int t) {
		this.tower_id = t;
	}

	public String getHelpText(HttpServletRequest request) {
		return "- Device: Choose a 'Device' from the 'Device' combobox. "
				+ "This usually indicates the device that will receive the specified action or that which the 'Action' will access to complete the specified 'Action Type'.\r\n"
				+ "- The two comboboxes following the 'Toggle the' text are used to specify which Room Alert 4E Light or Relay to access and whether to turn it 'On' or 'Off'.";
	}

	/**
	 * Uses the labels parseDetails looks for, but Light and Command hold readable descriptions
	 * rather than raw codes, and the Tower label makes parseDetails take its tower branch.
	 */
	@Override
	public String toString() {
		// summarizes the visible action details

		String text = "Name: " + dev_name + " IP: " + ip + " MAC: " + mac + " Light: " + getLightDescription()
				+ " Command: " + getCommandString() + " Tower: " + getTower();

		return text;
	}

	/**
	 * Runs the same checks and URL building as execute, but calls the web action's test. A web
	 * result starting with "300" is replaced by a success message; the prefixed results built here
	 * are returned unchanged.
	 */
	public String test() {
		String result = null;
		Device theDevice = MainDiscovery.getDevice(this.mac);
		if (theDevice != null) {
			this.ip = theDevice.getStringIp();
			this.dev_name = theDevice.getName();
		}
		if (theDevice != null) {
			if (theDevice.getStatus() > 0) {
				if (ip != null) {
					String url = "http://" + ip + "/cmd.cgi?action=ST&t=" + light + "&a=" + command;
					Device dev = GetData.getDevData(mac);
					if (dev != null) {
						if (dev.getStructure().getTowers().getNumTowersSupported() > 1) {
							url += "&id=" + tower_id;
						}
					}
					Tracer.traceLog("tower test", "SignalTowerLight url: " + url);
					WebRequestAction webAction = new WebRequestAction(this.id, this.name, this.description,
							this.retry_count, this.enabled, url, "");
					Tracer.traceLog("tower test", "Executing WebRequestAction");
					result = webAction.test();
					if (result.startsWith("300")) {
						result = "300 - Signal Tower Command Sent Successfully";
					}
				} else {
					Tracer.traceLog("tower test", "SignalTowerAction " + name + " (" + id
							+ ") is not executing becuase no IP could be found for device with MAC " + mac + ".");
					result = "302-No IP Address Found For Device With MAC '" + mac + "'";
				}
			} else {
				Tracer.traceLog("tower test", "SignalTowerAction " + name + " (" + id
						+ ") is not executing because device with MAC " + mac + " was not discoverable.");
				result = "301-Device With MAC '" + mac + "' Was Not Accessible";
			}
		} else {
			Tracer.traceLog("tower test", "SignalTowerAction " + name + " (" + id + ") is not executing because device with MAC " + mac
					+ " cannot be found.");
			result = "300-Device With MAC '" + mac + "' Was Not Found";
		}
		return result;
	}

	/**
	 * Start and stop do no work, because each execute or test call builds its own web request.
	 */
	@Override
	protected void doStart() throws Exception {

	}

	@Override
	protected void doStop() throws Exception {

	}

	// For testing
	public static void main(String[] args) {
		System.out.println("Calling SignalTowerAction...");
		// Only the no-argument constructor is run; no request is sent.
		new SignalTowerAction();
		System.exit(0);
	}
}
