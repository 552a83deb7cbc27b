/*
 * Keeps every web user in a static, synchronized map keyed by name and persists it to two files:
 * realm.properties holds name, password and level, and conf/usersettings.xml holds each guest's
 * MAC whitelist and privilege flags. loadUsers reads the XML first into per-name maps and then
 * builds one User per realm line, attaching those maps to guests only. updateUsers validates an
 * add, change or removal, then calls saveUsers, which rewrites both files from the map. Each
 * accepted update raises the restart flag, which checkRestart reads and cancelRestart clears.
 */
package com.pelmetra.manager.web;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Element;
import org.w3c.dom.Document;

public class UserSettings{
	
	/**
	 * Set after each accepted updateUsers call and stays true until cancelRestart.
	 */
	private static boolean restart = false;
	/**
	 * Shared by all static methods; the synchronized wrapper guards single calls, while iterating
	 * its views needs an explicit lock on the map, as saveUsers takes.
	 */
	private static SortedMap<String, User> users = Collections.synchronizedSortedMap(new TreeMap<String, User>());
	
	public UserSettings() {}
	
	public static boolean checkRestart() {
		return restart;
	}
	
	public static void cancelRestart() {
		restart = false;
	}
	
	public static int getCount() {
		return users.size();
	}
	
	public static void countUsers() {
		BufferedReader reader = null;
		String buffer = null;
		int count = 0;
		try {
			// URLDecoder.decode turns %xx escapes and '+' in the built path back into characters
			// before the file is opened.
			reader = new BufferedReader(new FileReader(URLDecoder.decode((System.getProperty("user.dir") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "realm.properties"), "UTF-8" )));
			while ((buffer = reader.readLine()) != null) {
				// A line counts when it is non-empty, not a '#' comment, and has a colon after its
				// first character; "bob: pw,admin" counts, ":x" does not.
				if (buffer.length() > 0 && buffer.charAt(0) != '#' && buffer.indexOf(":") > 0) {
					count++;
				}	
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param username name of the user to add or remove
	 * @param password the new Base64-encoded password of this user, or null/empty to keep the existing one
	 * @param level the permission level of this user, or 0 to keep the existing level
	 * @param flag set if user is to be removed from realm
	 * @return 0 if user successfully modified, 1 if this is the last admin (and not the only user), 2 if this is the first user and it is not an admin or if no password was supplied for a user that doesn't exist, and 3 if no level was supplied for a user that doesn't exist.
	 */
	public static int updateUsers(String username, String password, int level, boolean flag) {
		// An empty map accepts only an admin, so updateUsers can create only an admin as the first
		// account; this runs before the flag check, so a removal on an empty map with level 0 also
		// returns 2.
		if (users.size() == 0 && level != User.ADMIN) {
			return 2;
		}
		if (flag) {
			// Removal is refused only when other users exist and this is the sole admin; the only
			// user may remove itself even as admin, leaving an empty map.
			if (users.get(username).getLevel() == User.ADMIN && users.size() > 1 && getAdminCount() == 1) {
				return 1;
			} else {
				users.remove(username);
			}	
		} else {
			String pass = null;
			if(password != null && !password.equals("")) {
				// Decodes the Base64 argument to bytes and turns them into a string with
				// SettingsUtilities; that decoded text is what goes into realm.properties.
				pass = SettingsUtilities.byteArrayToString(new Base64().decode(password.getBytes()));
			} else {
				User oldUser = users.get(username);
				if(oldUser != null) {
					pass = oldUser.getPassword();
				} else {
					return 2;
				}
				
			}
			// The password is resolved before the level, so a new user given neither gets 2, not
			// 3.
			if(level == 0) {
				User user = users.get(username);
				if(user == null) {
					return 3;
				}
				else {
					level = user.getLevel();
				}
			}
			User existing = users.get(username);
			User updated;
			// An existing guest's whitelist copy and privilege values carry over to the
			// replacement even if its level changes; a new user or a non-guest starts with an
			// empty whitelist and all privileges false. Example: guest bob updated with a null
			// password and level 0 keeps his password, GUEST level, MACs and flags.
			if (existing != null && existing.getLevel() == User.GUEST) {
				updated = new User(level, username, pass, new ArrayList<String>(existing.getWhitelist()));
				updated.setPrivileges(existing.getPrivileges());
			} else {
				updated = new User(level, username, pass);
			}
			users.put(username, updated);
		}
		Tracer.traceLog("Users", "After process finished, there were " + UserSettings.getCount() + " users!", Logger.INFO);
		// Every accepted change, removal included, marks a restart and rewrites both files at
		// once.
		restart = true;
		saveUsers();
		return 0;
	}
	
	/**
	 * Truncates realm.properties and writes one "name: password,level" line per user in key order,
	 * the form loadUsers parses; write failures are only logged.
	 */
	public static void writeToRealm() {
		FileWriter writer = null;
		BufferedWriter output = null;
		try {
			writer = new FileWriter(URLDecoder.decode((System.getProperty("user.dir") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "realm.properties"), "UTF-8" ));
			output = new BufferedWriter(writer);

			for (User user : users.values()) {
				output.write(user.getName() + ": " +
						user.getPassword() + "," +
						User.getLevelName(user.getLevel())
				);

				// Flushed per user so lines already written reach the file even if a later user
				// fails.
				output.write("\n");
				output.flush();
			}
		} catch (UnsupportedEncodingException e) {
			Tracer.traceLog("saveUsers", "Failed to write realm.properties");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (IOException e) {
			Tracer.traceLog("saveUsers", "Failed to write realm.properties");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch (Exception e) {
			Tracer.traceLog("saveUsers", "Failed to write realm.properties");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Tracer.traceLog("saveUsers", "Failed to close filewriter");
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Tracer.traceLog("saveUsers", "Failed to close realm output");
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
			}
			
		}
	}
	
	/**
	 * Replaces any user with the same name; unlike updateUsers it neither validates nor saves.
	 */
	public static void addUser(User user) {
		users.put(user.getName(), user);
	}
	
	public static User getUser(String key) {
		return users.get(key);
	}
	
	/**
	 * Returns the shared synchronized map itself, so callers iterating it must synchronize on it.
	 */
	public static SortedMap<String, User> getUsers() {
		return users;
	}
	
	public static void removeUser(User user) {
		removeUser(user.getName());
	}
	
	public static void removeUser(String key) {
		users.remove(key);
	}
	
	public static int getGuestCount() {
		int count = 0;
		for (User user : users.values()) {
			if (user.getLevel() == User.GUEST) {
				count++;
			}
		}
		return count;
	}
	
	public static int getAdminCount() {
		int count = 0;
		for (User user : users.values()) {
			if (user.getLevel() == User.ADMIN) {
				count++;
			}
		}
		return count;
	}
	
	public static int getViewerCount() {
		int count = 0;
		for (User user : users.values()) {
			if (user.getLevel() == User.VIEWER) {
				count++;
			}
		}
		return count;
	}
	
	public static int getUserCount() {
		return users.size();
	}
	
	@SuppressWarnings("unchecked")
	public static void loadUsers() {
		Tracer.traceLog("loadUsers", "Loading user settings");
		try {
			SortedMap<String, ArrayList<String>> whitelists = new TreeMap<String, ArrayList<String>>();
			SortedMap<String, SortedMap<String, Boolean>> privilegeMap = new TreeMap<String, SortedMap<String, Boolean>>();
			
			// First pass: collects each XML user's whitelist and privilege flags by username; no
			// User is created yet, because level and password come only from realm.properties.
			for(Iterator<Element> userIterator = ((List<Element>) DMReader.getList("usersettings", "user")).iterator(); userIterator.hasNext(); ) {
				Element userElement = userIterator.next();
				String username = userElement.getChildText("username");
			
				//whitelist
				Tracer.traceLog("loadUsers", "Loading whitelist settings");
				ArrayList<String> whitelist = new ArrayList<String>();
				Element wElement = userElement.getChild("whitelist");
				for(Iterator<Element> macIterator = wElement.getChildren("mac").iterator(); macIterator.hasNext(); ) {
					// MACs are upper-cased on load, matching the upper-case lookup in
					// deviceWhitelisted.
					whitelist.add(macIterator.next().getText().toUpperCase());
				}
				whitelists.put(username, whitelist);
				
				//privileges
				Tracer.traceLog("loadUsers", "Loading privilege settings");
				SortedMap<String, Boolean> userPrivileges = new TreeMap<String, Boolean>();
				Element pElement = userElement.getChild("privileges");
				for(Iterator<Element> pIterator = pElement.getChildren().iterator(); pIterator.hasNext(); ) {
					Element pvElement = pIterator.next();
					String pvName = pvElement.getName();
					// Any allowed value other than "true" in some letter case, such as "yes", is
					// stored as false.
					if(pvElement.getAttributeValue("allowed").equalsIgnoreCase("true")) {
						userPrivileges.put(pvName, true);
					} else {
						userPrivileges.put(pvName, false);
					}
				}
				privilegeMap.put(username, userPrivileges);
			}
			
			Tracer.traceLog("loadUsers", "Loading users");
			BufferedReader reader = null;
			File userFile = new File(URLDecoder.decode((System.getProperty("user.dir") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "realm.properties"), "UTF-8" ));
			// A missing realm file is created empty, so a first start loads no users instead of
			// failing.
			if (!userFile.exists()) {
				userFile.createNewFile();
			}
			reader = new BufferedReader(new FileReader(userFile));
			String buffer = null;
			while ((buffer = reader.readLine()) != null) {
				if (buffer.length() == 0 || buffer.charAt(0) == '#' || buffer.indexOf(":") < 0) {
					continue;
				}
				ArrayList<String> whitelist = new ArrayList<String>();
				SortedMap<String, Boolean> privileges = new TreeMap<String, Boolean>();
				String name = buffer.substring(0, buffer.indexOf(":"));
				// Example: for "bob: secret,guest" the name is "bob", the password starts two
				// characters after the colon to skip ": " and ends at the first comma, giving
				// "secret", and the level text is "guest".
				String pass = buffer.substring(buffer.indexOf(":") + 2, buffer.indexOf(","));
				String levelName = buffer.substring(buffer.indexOf(",") + 1, buffer.length());
				// An unknown level name leaves -1, which setLevel rejects, so that user gets level
				// 0.
				int level = -1;
				if (levelName.equals("admin")) {
					level = User.ADMIN;
				} else if (levelName.equals("viewer")) {
					level = User.VIEWER;
				} else if (levelName.equals("guest")) {
					level = User.GUEST;
					if(whitelists.containsKey(name)) {
						whitelist = whitelists.get(name);
					}
					if(privilegeMap.containsKey(name)) {
						privileges = privilegeMap.get(name);
					} else {
						// A guest without an XML entry gets null so setPrivileges is skipped and
						// the all-false defaults stay; non-guests pass an empty map, which changes
						// nothing, and keep an empty whitelist.
						privileges = null;
					}
				}
				
				User user = new User(level, name, pass, whitelist);
				if(privileges != null) {
					user.setPrivileges(privileges);
				}
				// A later realm line with the same name replaces the earlier user.
				users.put(user.getName(), user);
			}
		} catch (IOException e) {
			Tracer.traceLog("loadUsers", "IOException while loading users: " + e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
	public static void saveUsers() {
		int fail = 0;
		// The realm file is rewritten before the XML is built, so a failure in the XML step still
		// leaves realm.properties updated.
		writeToRealm();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				
			Document doc = dBuilder.newDocument();
				
			org.w3c.dom.Element rootElement = doc.createElement("users");
				
			// Locks the map for the whole loop, as iterating a synchronized map's views requires.
			synchronized(users) {
				for(User u : users.values()) {
					Tracer.traceLog("SaveUsers", "Saving user " + u.getName());
					org.w3c.dom.Element user = doc.createElement("user");
					
					org.w3c.dom.Element userElement = doc.createElement("username");
					userElement.appendChild(doc.createTextNode(u.getName()));
					user.appendChild(userElement);
					
					//whitelist
					org.w3c.dom.Element whitelistElement = doc.createElement("whitelist");
					// Only guests write MACs and privilege flags; other users get empty whitelist
					// and privileges elements, so loadUsers finds both children for every user.
					if(u.getLevel() == User.GUEST) {
						for(String mac : u.getWhitelist()) {
							org.w3c.dom.Element macElement = doc.createElement("mac");
							macElement.appendChild(doc.createTextNode(mac));
							whitelistElement.appendChild(macElement);
						}
					}
					user.appendChild(whitelistElement);
					
					//privileges
					org.w3c.dom.Element privilegesElement = doc.createElement("privileges");
					if(u.getLevel() == User.GUEST) {
						SortedMap<String, Boolean> privileges = u.getPrivileges();
						for(String pvName : privileges.keySet()) {
							// Each privilege becomes an element named after it with allowed="true"
							// or "false", the shape loadUsers reads back.
							org.w3c.dom.Element pvElement = doc.createElement(pvName);
							pvElement.setAttribute("allowed", String.valueOf(privileges.get(pvName)));
							privilegesElement.appendChild(pvElement);
						}
					}
					user.appendChild(privilegesElement);
					
					rootElement.appendChild(user);
				}
			}

			doc.appendChild(rootElement);

			Tracer.traceLog("SaveUsers", "Saving user settings");
			OutputFormat format = new OutputFormat(doc);
			format.setIndenting(true);
			// This path is relative to the process working directory, while the realm path is
			// built from user.dir.
			XMLSerializer serializer = new XMLSerializer(new FileOutputStream("conf" + System.getProperty("file.separator") + "usersettings.xml"), format);
			serializer.serialize(doc);
		} catch (ParserConfigurationException e) {
			Tracer.traceLog("SaveUsers", "ParserConfigurationException: " + e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(NullPointerException e) {
			Tracer.traceLog("SaveUsers", "NullPointerException: " + e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		} catch(Exception e) {
			Tracer.traceLog("SaveUsers", "Exception: " + e.getMessage());
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		if(fail > 0) {
			Tracer.traceLog("SaveUsers", "Failed save process at " + fail);
		}
		Tracer.traceLog("SaveUsers", "Done saving users");
	}
	
}
