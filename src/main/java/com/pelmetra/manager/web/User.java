/*
 * Represents one web-interface account: a level taken from the three constants, a name and
 * password, a list of MAC addresses a guest may see, and a map of named privilege flags. The
 * privilege map starts with every name in privilegeNames set to false, and setPrivileges only
 * overwrites names already in it, so that static list defines which privileges can be stored.
 * Device checks restrict only guests, while action checks are delegated to the Action itself.
 */
package com.pelmetra.manager.web;

import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.logger.Tracer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class User {

	public static final int ADMIN = 1;
	public static final int VIEWER = 2;
	public static final int GUEST = 3;
	
	/**
	 * Fixed set of privilege names shared by all users, filled once by the static block below.
	 */
	private static final ArrayList<String> privilegeNames = new ArrayList<String>();
	
	private int level; //see ADMIN, VIEWER, and GUEST
	private String name, password;
	private ArrayList<String> whitelist;
	private SortedMap<String, Boolean> privileges;
	
	static {
		privilegeNames.add("AdvancedDiscovery");
		privilegeNames.add("ModifyPings");
		privilegeNames.add("RemoveDevice");
		privilegeNames.add("AlertingTab");
		privilegeNames.add("SettingsTab");
	}
	
	public User(int level, String name, String password) {
		this(level, name, password, new ArrayList<String>());
	}
	
	public User(int level, String name, String password, ArrayList<String> whitelist) {
		this.setLevel(level);
		this.name = name;
		this.password = password;
		this.whitelist = whitelist;
		this.privileges = new TreeMap<String, Boolean>();
		setDefaultPrivileges(this.privileges);
	}
	
	public int getLevel() {
		return level;
	}

	/**
	 * Values other than the three constants are ignored, so a user built with an invalid level
	 * keeps the field default of 0, which matches none of the levels.
	 */
	public void setLevel(int level) {
		if(level == ADMIN || level == VIEWER || level == GUEST) {
			this.level = level;
		}
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void addToWhitelist(String mac) {
		if(!whitelist.contains(mac)) {
			whitelist.add(mac);
		}
	}
	
	public void removeFromWhitelist(String mac) {
		if(whitelist.contains(mac)) {
			whitelist.remove(mac);
		}
	}
	
	public ArrayList<String> getWhitelist() {
		return whitelist;
	}
	
	public void setWhitelist(ArrayList<String> list) {
		this.whitelist = list;
	}
	
	/**
	 * Only guests are restricted; the MAC is upper-cased before lookup, so with "AA:BB" listed a
	 * query for "aa:bb" returns true.
	 */
	public boolean deviceWhitelisted(String mac) {
		if(this.getLevel() == GUEST) {
			return whitelist.contains(mac.toUpperCase());
		} else {
			return true;
		}
	}
	
	public boolean actionWhitelisted(Action action) {
		// A null action counts as allowed for every level.
		if(action != null) {
			return action.isWhiteListed(this);
		}
		return true;
	}
	
	public boolean actionWhitelisted(int id) {
		return actionWhitelisted(AlertingThread.getAction(id));
	}
	
	public static String getLevelName(int level) {
		if(level == ADMIN) {
			return "admin";
		} else if(level == VIEWER) {
			return "viewer";
		} else if(level == GUEST) {
			return "guest";
		} else {
			return "invalid level";
		}
	}

	@SuppressWarnings("unchecked")
	public void setDefaultPrivileges(SortedMap<String, Boolean> pvs) {
		for(Iterator pvIterator = privilegeNames.iterator(); pvIterator.hasNext(); ) {
			pvs.put((String)pvIterator.next(), false);
		}
	}
	
	/**
	 * Copies only names already present in the map, so unknown keys in pvs are dropped and names
	 * absent from pvs keep their current value.
	 */
	public void setPrivileges(SortedMap<String, Boolean> pvs) {
		for(String pvName : pvs.keySet()) {
			if(privileges.containsKey(pvName)) {
				privileges.put(pvName, pvs.get(pvName));
			}
		}
	}
	
	public void setPrivilege(String pvName, boolean flag) {
		if(privileges.containsKey(pvName)) {
			Tracer.traceLog("setPrivilege", "Privilege " + pvName + " is being set to " + flag + " for user " + this.getName());
			privileges.put(pvName, flag);
		} else {
			Tracer.traceLog("setPrivilege", "Invalid privilege (" + pvName + ") is being ignored for user " + this.getName());
		}
	}
	
	/**
	 * A name not yet in the map is added as true and reported as allowed, so later calls for it
	 * also return true.
	 */
	public boolean getPrivilege(String pvName) {
		if(privileges.containsKey(pvName)) {
			return privileges.get(pvName);
		} else {
			privileges.put(pvName, true);
			return true;
		}
	}
	
	/**
	 * Returns the live map, so changes made by callers affect this user.
	 */
	public SortedMap<String, Boolean> getPrivileges() {
		return privileges;
	}
	
}
