/*
 * Runs a background loop that, each cycle, checks every configured alert and then runs the enabled
 * scheduled action lists that are due. It keeps alerts, contacts, actions, action schedules and
 * schedules in static synchronized sorted maps keyed by id. run() first calls loadAlerts, which
 * fills the maps from XML files under conf and converts an old notifications.xml when one is
 * found, then repeats until stopProcessing sets the stop flag. Static add, update and remove
 * methods edit the maps, and one save method per map writes it back. A further map counts, per
 * device mac and sensor id, the alerts watching a sensor and how many are in alarm.
 */
package com.pelmetra.manager.alerts;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.alerts.actions.NoAction;
import com.pelmetra.manager.alerts.thresholds.DigitalThreshold;
import com.pelmetra.manager.alerts.thresholds.PingThreshold;
import com.pelmetra.manager.alerts.thresholds.SwitchThreshold;
import com.pelmetra.manager.alerts.thresholds.Threshold;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.json.devicedata.Sensor;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.smtp.EmailQueue;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.UnoptimizedDeepCopy;
import com.pelmetra.manager.web.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Text;

/**
 * Class that handles the alerting process. It will periodically go through all the alerts to check the status of
 * the sensor being monitored. It will keep track of the alert number, whether or not it's in an alert state, and
 * record any alerts set up in the alerts.xml file.
 * 
 */
public class AlertingThread extends Thread implements Runnable {
	/** Time until an axis device with motion detection enabled is no longer forced enabled */
	public static int AXIS_MOTION_HOLD = 30;
	/** Time between checking alerts in seconds */
	private static int ALERT_INTERVAL = 15;
    /** Variable to save the running state of the alerting process */
    private static boolean running;
    /** Variable used to stop the alerting process */
    private static boolean stopped;
    /** Variable used to prime the logged alarm statuses on the first scan */
    private static boolean firstScan;
    /** Map of alerts the availalable alerts */
    private static SortedMap<Integer, Alert> alerts;
    /** Map of available Contacts */
    private static SortedMap<Integer, Contact> contacts;
    /** Map of available Actions */
    private static SortedMap<Integer, Action> actions;
    /** Map of available action schedules */
    private static SortedMap<Integer, ActionSchedule> actionschedules;
    /** Map of available Schedules */
    private static SortedMap<Integer, Schedule> schedules;
    /** Used to calculate the total alerts detected */
    private static int total_detected;
    /** Used to calculate the total alerts sent */
    private static int total_sent;
    /** Last ID used for alerts */
    private static int last_alertid;
    /** Last ID used for contacts */
    private static int last_contactid;
    /** Last ID used for actions */
    private static int last_actionid;
    /** Last ID used for action schedules */
    private static int last_actionscheduleid;
    /** Last ID used for schedules */
    private static int last_scheduleid;
    /** Status of alerts loading */
    private static boolean isLoaded;
    /** Map of AlertSensorStatus objects used to determine if an event has already been sent out by sensor and event */
    private static SortedMap<String, SortedMap<Integer, AlertSensorStatus>> sensorAlertStatus;

    /**
     * Default constructor
     */
    public AlertingThread(){
        // All state is static, so every new instance swaps each registry for an empty map and
        // resets the counters below, discarding whatever an earlier instance loaded.
        // Collections.synchronizedSortedMap locks each single call on the map itself, but
        // iterating still needs an explicit synchronized block on that same map, which run(), the
        // save methods and the count methods provide.
        alerts = Collections.synchronizedSortedMap(new TreeMap<Integer,Alert>());
        contacts = Collections.synchronizedSortedMap(new TreeMap<Integer,Contact>());
        actions = Collections.synchronizedSortedMap(new TreeMap<Integer,Action>());
        actionschedules = Collections.synchronizedSortedMap(new TreeMap<Integer,ActionSchedule>());
        schedules = Collections.synchronizedSortedMap(new TreeMap<Integer,Schedule>());
        // running is already true once the thread object exists, before run() starts, so isRunning
        // reports true from construction until the loop in run() exits.
        running = true;
        stopped = false;
        // firstScan makes the first pass of run() prime the alarm statuses from the database
        // exactly once; only constructing a new instance re-arms it.
        firstScan = true;
        total_detected = 0;
        last_alertid = 0;
        last_contactid = 0;
        last_actionid = 0;
        last_actionscheduleid = 0;
        last_scheduleid = 0;
        // isLoaded stays false until loadAlerts reaches its end, so callers polling isLoaded() see
        // true only after the config files have been read.
        isLoaded = false;
        // The outer key is the device mac string and the inner key is the sensor id. Each inner
        // map is created on first use by one of the four sensor status methods below and is itself
        // synchronized.
        sensorAlertStatus = Collections.synchronizedSortedMap(new TreeMap<String,SortedMap<Integer,AlertSensorStatus>>());
    }

    /**
     * Used to increment the status of an alert within the alert sensor status list according to sensor id and mac
     * @param mac Mac of the device the alert is referencing
     * @param sensorId Id of the sensor the alert is referencing
     */
    public static void updateSensorStatusAlert(String mac, int sensorId){
        // Raises the alarm status of one sensor. A sensor with no entry starts at status 1 instead
        // of being incremented, and a mac with no inner map gets a new one holding only that
        // sensor, so after one call on an unknown pair getSensorAlertStatus returns 1.
        SortedMap<Integer,AlertSensorStatus> sensorAlertList = sensorAlertStatus.get(mac);
        if (sensorAlertList != null){
            // Check for the sensor in the list
            AlertSensorStatus sensorAlert = sensorAlertList.get(sensorId);
            if (sensorAlert != null){
                // Increase the status counter
                sensorAlert.increaseStatus();
            } else {
                sensorAlert = new AlertSensorStatus(sensorId,1);
            }
            // For an existing entry this re-stores the same mutated object and the outer put
            // re-stores the map already held under mac; the puts matter for the new-entry case.
            sensorAlertList.put(sensorId, sensorAlert);
            // Place into sensorAlertStatusList
            sensorAlertStatus.put(mac, sensorAlertList);
        } else {
            // have a new list
            sensorAlertList = Collections.synchronizedSortedMap(new TreeMap<Integer,AlertSensorStatus>());
            AlertSensorStatus sensorAlert = new AlertSensorStatus(sensorId,1);
            sensorAlertList.put(sensorId, sensorAlert);
            sensorAlertStatus.put(mac,sensorAlertList);
        }
    }

    /**
     * Used to decrement the status of a sensor within the alert sensor status list according to sensor id and mac
     * @param mac Mac of the device the alert is referencing
     * @param sensorId Id of the sensor the alert is referencing
     */
    public static void updateSensorStatusClear(String mac, int sensorId){
        // Lowers the alarm status of one sensor, the counterpart of updateSensorStatusAlert. An
        // unknown sensor or mac is created at status 0 rather than decremented, so a clear for a
        // pair that was never raised leaves getSensorAlertStatus at 0 instead of -1.
        SortedMap<Integer,AlertSensorStatus> sensorAlertList = sensorAlertStatus.get(mac);
        if (sensorAlertList != null){
            // Check for the sensor in the list
            AlertSensorStatus sensorAlert = sensorAlertList.get(sensorId);
            if (sensorAlert != null){
                // Decrease the status counter
                sensorAlert.decreaseStatus();
            } else {
                sensorAlert  = new AlertSensorStatus(sensorId,0);
            }
            sensorAlertList.put(sensorId, sensorAlert);
            // Place into sensorAlertStatusList
            sensorAlertStatus.put(mac, sensorAlertList);
        } else {
            // have a new list
            sensorAlertList = Collections.synchronizedSortedMap(new TreeMap<Integer,AlertSensorStatus>());
            AlertSensorStatus sensorAlert = new AlertSensorStatus(sensorId,0);
            sensorAlertList.put(sensorId, sensorAlert);
            sensorAlertStatus.put(mac,sensorAlertList);
        }
    }

    /**
     * Used to add an alert to the sensorAlertStatus list
     * @param mac Mac of the device being added
     * @param sensorId Id of the sensor being added
     */
    public static void addAlertSensorStatus(String mac,int sensorId){
        // Tracks how many alerts reference a sensor, using the entry's counter rather than its
        // status. The first reference creates the entry at status 0 with whatever counter the
        // two-argument constructor gives; each later call for the same mac and sensor id calls
        // increaseCounter, so two alerts on sensor 5 of one device mean one creation plus one
        // increment.
        SortedMap<Integer,AlertSensorStatus> sensorAlertList = sensorAlertStatus.get(mac);
        if (sensorAlertList != null){
            // Check for sensor in list
            AlertSensorStatus sensorAlert = sensorAlertList.get(sensorId);
            if (sensorAlert != null){
                // Sensor is already in list so increase counter;
                sensorAlert.increaseCounter();
            } else {
                // Sensor is not in list so lets create it
                sensorAlert = new AlertSensorStatus(sensorId,0);
            }
            sensorAlertList.put(sensorId,sensorAlert);
            // Place in list again
            sensorAlertStatus.put(mac,sensorAlertList);
        } else {
            // We do not have this mac and sensorId so we add it
            sensorAlertList = Collections.synchronizedSortedMap(new TreeMap<Integer,AlertSensorStatus>());
            AlertSensorStatus sensorAlert = new AlertSensorStatus(sensorId,0);
            sensorAlertList.put(sensorId, sensorAlert);
            sensorAlertStatus.put(mac,sensorAlertList);
        }
    }

    /**
     * Used to remove an alert from the sensorAlertStatus list
     * @param mac Mac of the device being removed
     * @param sensorId Id of the sensor being removed
     */
    public static void removeAlertSensorStatus(String mac,int sensorId){
        // Drops one alert reference to a sensor. When the counter is no longer above zero the
        // sensor entry is deleted, and a device map left empty is removed too, after which
        // getSensorAlerts returns null and getSensorAlertStatus returns -1 for that mac. An
        // unknown mac or sensor id is ignored.
        SortedMap<Integer,AlertSensorStatus> sensorAlertList = sensorAlertStatus.get(mac);
        if (sensorAlertList != null){
            // Check for sensor in list
            AlertSensorStatus sensorAlert = sensorAlertList.get(sensorId);
            if (sensorAlert != null){
                // lower counter
                sensorAlert.decreaseCounter();

                // check counter
                if (sensorAlert.getCounter() > 0){
                    // Still has alerts so put back in list
                    sensorAlertList.put(sensorId,sensorAlert);
                    // update list
                    sensorAlertStatus.put(mac,sensorAlertList);
                } else {
                    // No alerts left for the sensor so remove it, and the device list once it is empty
                    sensorAlertList.remove(sensorId);
                    if (sensorAlertList.isEmpty()){
                        sensorAlertStatus.remove(mac);
                    }
                }
            }
        }
    }

    /**
     * Used to get the sensor alert status for a sensor and device mac
     * @param mac Mac of device being checked
     * @param sensorId Id of sensor being checked
     * @return Status value of the sensor
     */
    public static int getSensorAlertStatus(String mac, int sensorId){
        // Returns -1 when either the mac or the sensor id has no entry. Callers can tell this
        // apart from a status of 0, which means the sensor is tracked but has no raised alarms.
        SortedMap<Integer,AlertSensorStatus> sensorAlertList = sensorAlertStatus.get(mac);
        if (sensorAlertList != null){
            AlertSensorStatus sensorAlert = sensorAlertList.get(sensorId);
            if (sensorAlert != null){
                return sensorAlert.getStatus();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Used to get all alert objects for a specific mac
     * @param mac
     * @return Map of alerts for that specific mac
     */
    public static SortedMap<Integer,AlertSensorStatus> getSensorAlerts(String mac){
        // Hands out the live inner map, not a copy, or null for a mac with no tracked sensors; a
        // caller iterating it must synchronize on the returned map.
        return sensorAlertStatus.get(mac);
    }

    /**
     * Used to add a given alert object to the alert tree
     * @param a the Alert object to be added
     */
    public static void addAlert(Alert a){
        // put replaces any alert already stored under the same id. last_alertid is bumped by one
        // per call rather than set from a.getId(), so after alerts.xml gave last_id 7, one
        // addAlert makes it 8 whatever id the alert carries. loadAlerts puts loaded alerts into
        // the map directly, so loading does not bump it.
        alerts.put(a.getId(), a);
        last_alertid++;
    }

    /**
     * Used to update an existing alert object in the alert tree
     * @param a the Alert object to be updated
     */
    public static void updateAlert(Alert a){
        // Same replacement as addAlert, but last_alertid is left alone, so this is the call for an
        // id that already exists.
        alerts.put(a.getId(), a);
    }

    /**
     * Used to add a given contact object to the contact tree
     * @param con the Contact object to be added
     */
    public static void addContact(Contact con){
        // Unlike the other counters, last_contactid is never read from a file by loadAlerts. It
        // only grows here, including once for each contact element loadAlerts parses, while
        // contacts converted by loadOldAlerts go into the map directly and are not counted.
        contacts.put(con.getId(), con);
        last_contactid++;
    }

    /**
     * Used to update an existing contact object in the contact tree
     * @param con the Contact object to be updated
     */
    public static void updateContact(Contact con){
        // Replaces the contact stored under the same id without touching last_contactid.
        contacts.put(con.getId(), con);
    }

    /**
     * Used to add a schedule object to the schedule tree
     * @param s
     */
    public static void addSchedule(Schedule s){
        // Bumps last_scheduleid by one. loadAlerts stores parsed schedules straight into the map,
        // so after loading the counter holds the last_id attribute of schedules.xml.
        schedules.put(s.getId(), s);
        last_scheduleid++;
    }

    /**
     * Used to update an existing schedule object in the schedule tree
     * @param s
     */
    public static void updateSchedule(Schedule s){
        // Overwrites the entry by id and leaves last_scheduleid unchanged.
        schedules.put(s.getId(), s);
    }

    /**
     * Used to get the schedules map
     * @return SortedMap of Schedule objects
     */
    public static SortedMap<Integer,Schedule> getSchedules(){
    	// Returns the live map. saveSchedules iterates it inside a synchronized block on this same
    	// object, and any other caller that iterates it needs to do the same.
    	return schedules;
    }

    /**
     * Used to get a specified schedule object
     * @param id of the schedule to retrieve
     * @return Schedule matching given id
     */
    public static Schedule getSchedule(int id){
    	// Returns null for an unknown id; getAlertData relies on its own catch to cope with that.
    	return schedules.get(id);
    }

    /**
     * Used to add a schedule object to the action schedule tree
     * @param s
     */
    public static void addActionSchedule(ActionSchedule s){
        // Stores the list and bumps last_actionscheduleid by one. Alerts are not touched here, so
        // alerts that should use this list must be given it separately.
        actionschedules.put(s.getId(), s);
        last_actionscheduleid++;
    }

    /**
     * Used to update a schedule object in the action schedule tree and in the alerts using it
     * @param s
     */
    public static void updateActionSchedules(ActionSchedule s){
        // Each alert holds its own deep copy of its action list, because loadAlerts copies it in,
        // so storing s in the registry alone would not reach them. Every alert is therefore
        // deep-copied; in the copies whose list has the same id as s, the old list is removed and
        // s is set. All copies then replace the originals, so a reference held to a pre-update
        // Alert object no longer matches the map.
        actionschedules.put(s.getId(), s);
        SortedMap<Integer,Alert> update_alerts = Collections.synchronizedSortedMap(new TreeMap<Integer,Alert>());
        Iterator ii = alerts.values().iterator();
        while (ii.hasNext()){
        	Alert alert = (Alert)ii.next();
        	ActionSchedule actionSchedule = alert.getActionSchedule();
        	// The copy is made for every alert, matching or not, so even unaffected alerts are
        	// replaced by new objects in the putAll below.
        	Alert alert_clone = (Alert)UnoptimizedDeepCopy.copy(alert);
        	// Matching is by list id only, so an alert that holds list 4 picks up the new s with
        	// id 4 even if its held copy differs in content.
        	if (actionSchedule != null && actionSchedule.getId() == s.getId()){
        		alert_clone.removeActionSchedule(actionSchedule.getId());
        		alert_clone.setActionSchedule(s);
        	}
        	update_alerts.put(alert_clone.getId(), alert_clone);
        }
        // putAll overwrites each alert by id. It adds no new ids, because the copies all come from
        // the map itself.
        alerts.putAll(update_alerts);
    }

    /**
     * Used to add an action object to the action tree
     * @param a
     */
    public static void addAction(Action a){
        actions.put(a.getId(), a);
        last_actionid++;
    }

    /**
     * Used to update an action object in the action tree
     * @param a
     */
    public static void updateAction(Action a){
        // After storing a, finds every action list with an item whose action or clear action id
        // equals a's id, and sends a refreshed copy of that list through updateActionSchedules so
        // the copies held by alerts see the change. The scan walks a deep copy of the whole
        // registry, so updateActionSchedules can replace entries in the live map without
        // disturbing this iteration.
        actions.put(a.getId(), a);
        SortedMap<Integer,ActionSchedule> newActionSchedules = Collections.synchronizedSortedMap(new TreeMap<Integer,ActionSchedule>());
        // update all related action schedule items
        SortedMap<Integer,ActionSchedule> clone_actionschedules = (SortedMap<Integer,ActionSchedule>)UnoptimizedDeepCopy.copy(actionschedules);
        Iterator ii = clone_actionschedules.values().iterator();
        while(ii.hasNext()){
            ActionSchedule as = (ActionSchedule)ii.next();
            SortedMap<Integer,ActionScheduleItem> items = as.getActionScheduleItems();
            boolean add = false;
            ActionSchedule as_clone = (ActionSchedule)UnoptimizedDeepCopy.copy(as);
            Iterator ii2 = items.values().iterator();
            while(ii2.hasNext()){
            	ActionScheduleItem item = (ActionScheduleItem)ii2.next();
            	ActionScheduleItem item_clone = (ActionScheduleItem)UnoptimizedDeepCopy.copy(item);
            	// An item can match as its alarm action, as its clear action, or both. Each match
            	// sets that id on the item copy again and marks the list for update.
            	if (item.getActionId() == a.getId()){
            		item_clone.setAction(a.getId());
            		add = true;
            	}
            	if (item.getClearId() == a.getId()){
            		item_clone.setClearAction(a.getId());
            		add = true;
            	}
            	if (add){
            		as_clone.addActionScheduleItem(item_clone);
            	}
            }
            // Each matching list costs a full pass of updateActionSchedules over every alert, so
            // an action used by three lists rewrites all alerts three times.
            if (add){
            	Tracer.traceLog("updateAction", "updating action schedule!!");
            	updateActionSchedules(as_clone);
            }
        }
    }

    /**
     * Used to remove an action from its map
     * @param id of the action that is to be removed
     * @return boolean of removal success
     */
    public static boolean removeAction(int id){
    	// Only the registry entry goes; items in action lists that still name this id are left as
    	// they are. Returns false when no action had the id.
    	Action action = actions.remove(new Integer(id));
    	if (action == null){
    		return false;
    	}
    	return true;
    }

    /**
     * Used to get the size of the alert tree
     * @return int representing the number of Alert objects in the tree
     */
    public static int getSize(){
        // Counts every alert in the registry, enabled or not.
        return alerts.size();
    }

    /**
     * Used to get the size of the contacts tree
     * @return int representing the number of Contact objects in the tree
     */
    public static int getContactsSize(){
        return contacts.size();
    }

    /**
     * Used to get the contacts tree
     * @return SortedMap of Contact objects
     */
    public static SortedMap<Integer,Contact> getContacts(){
        // Returns the live map; saveContacts and removeSchedule iterate it while holding its lock.
        return contacts;
    }

    /**
     * Method that retrieves a Contact object that matches the in argument
     * @param id to match Contact to
     * @return Contact object representing the found contact
     */
    public static Contact getContact(int id){
        // Returns null when no contact has the id.
        return contacts.get(id);
    }

    /**
     * Method that retrieves an Action object that matches the in argument
     * @param id to match Action to
     * @return Action object representing the found action
     */
    public static Action getAction(int id){
        // Returns null when no action has the id.
        return actions.get(id);
    }

    /**
     * Method that retrieves a map of all of the actions
     * @return SortedMap object representing the action objects
     */
    public static SortedMap<Integer,Action> getActions(){
        // Live map, iterated by saveActions and removeSchedule while holding its lock.
        return actions;
    }

    /**
     * Method that retrieves an ActionSchedule object that matches the in argument
     * @param id to match ActionSchedule to
     * @return Action object representing the found action schedule
     */
    public static ActionSchedule getActionSchedule(int id){
        // Returns null when no action list has the id.
        return actionschedules.get(id);
    }

	/**
	 * Used to get the current tree of action schedules
	 * @return SortedMap of ActionSchedule objects
	 */
	public static SortedMap<Integer,ActionSchedule> getActionSchedules(){
		// Live map. run() holds its lock while checking scheduled lists, so a slow performAction
		// delays any other caller that locks it.
		return actionschedules;
	}

	/**
     * Run method for the alerting process
     */
    public void run(){
    	// A thread created with a default name is called Thread-N, and substring(6) keeps the part
    	// from the dash on, so Thread-0 becomes AlertingThread-0.
    	super.setName("AlertingThread"+getName().substring(6));
        running = true;
        // Load the Alerts
        loadAlerts();
        Tracer.traceLog("AT", "Starting Alerting Process.", Logger.INFO);
        // stopped is only checked at the top of each cycle and once per second while sleeping, so
        // a stop request waits for the current pass to finish.
        while (!stopped){
            try{
                Tracer.traceLog("AT", "Checking for alerts.", Logger.INFO);
                // iterate through the tree and go through all of the alerts - Sleep until they have been loaded.
            	while (!GetData.isLoaded() || !MainDiscovery.isLoaded() || !MainDiscovery.hasScanned() || !DBLogger.isLoaded()) {
            		try {
            			Thread.sleep(1000);
            		} catch (InterruptedException ei) {}
            	}
            	
            	// Runs once, after the wait above, so the database is only consulted after
            	// DBLogger has reported loaded.
            	if (firstScan) {
            		firstScan = false;
            		DBLogger.checkLoggedAlarmStatus(); // prime the alarm statuses with the database contents
            	}
            
            	Tracer.traceLog("AT", "There are "+alerts.size()+" alerts.", Logger.INFO);
                // The alerts lock is held for the whole pass, including the 100 ms pause after
                // each alert. With 40 alerts, every other caller that locks alerts, including
                // plain get and put through the synchronized wrapper, can be held off for at least
                // four seconds.
                synchronized(alerts) {
                	Iterator<Integer> i = alerts.keySet().iterator();
                	while(i.hasNext()){
                		Integer key = i.next();
                		// Each alert has its own try, so one failing checkAlert is logged under
                		// its key and the rest of the pass continues.
                		try{
                			alerts.get(key).checkAlert();
                		}catch(Exception e){
                			Tracer.traceLog("AT","Exception occurred grabbing alert ("+key+").", Logger.INFO);
                			Logger.writeJava(e.getStackTrace(), e.getMessage());
                		}
                		try { Thread.sleep(100); } catch (InterruptedException e) {} // brief pause between alerts
                	}
                }
                // Scheduled lists are checked after all alerts and under the action schedule lock,
                // so edits to that map from other threads wait until this scan ends.
                synchronized(actionschedules){
                	int num_of_schedules = 0;
                	Tracer.traceLog("AT", "Checking Scheduled Tasks to see if they should run");
                	Iterator ii = actionschedules.values().iterator();
                	while (ii.hasNext()){
                		ActionSchedule aSchedule = (ActionSchedule)ii.next();
                		// type 2 marks a scheduled (date/time driven) action list
                		Tracer.traceLog("AT", "ActionSchedule " + aSchedule.getName() + " is type " + (aSchedule.getType() == ActionSchedule.SCHEDULED_ACTION_LIST ? "Scheduled" : "Alert" ));
                		// The cast below relies on every list of this type being a
                		// ScheduledActionList, which holds for lists that loadAlerts builds from a
                		// type of scheduled. Disabled lists and alert-driven lists are skipped and
                		// not counted.
                		if (aSchedule.getType() == ActionSchedule.SCHEDULED_ACTION_LIST && aSchedule.getEnabled()){
                			num_of_schedules++;
                			ScheduledActionList aSchedList = (ScheduledActionList)aSchedule;
                			Tracer.traceLog("AT", "Checking if scheduled list " + aSchedList.getName() + " should run");
                			try {
                				// A list that should run performs its action, and one that should
                				// not has its count reset. Exceptions from either are logged for
                				// that list and the scan moves on.
                				if (aSchedList.shouldRun()){
                					Tracer.traceLog("AT", "Determined the list should run");
                					aSchedList.performAction();
                				} else {
                					Tracer.traceLog("AT", "Determined the list should not run");
                					aSchedList.resetCount();
                				}
                			} catch (Exception e) {
                				Tracer.traceLog("AT", "Exception caugh during scheduled task run: " + e.getMessage());
                				Logger.writeJava(e.getStackTrace(), e.getMessage());
                			}
                		}
                	}
                	// Only logs. num_of_schedules counts the enabled scheduled lists seen, not the
                	// ones that ran.
                	if (num_of_schedules == 0){
                		Tracer.traceLog("AT", "There were no Scheduled Tasks to check");
                	}
                }
            }catch(NullPointerException e){
                Tracer.traceLog("AT","NullPointerException occurred cycling through alerts.", Logger.INFO);
                Logger.writeJava(e.getStackTrace(), e.getMessage());
            }catch(Exception e){
                Tracer.traceLog("AT","Exception occurred cycling through alerts.", Logger.INFO);
                Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
            // sleep for the alert interval
            int i = ALERT_INTERVAL;
            try{
                do{
                    sleep(1000);
                    i--;
                    if (stopped){ i = 0; }
                }while (i > 0);
            }catch (InterruptedException e) {/* ignore exceptions */}
        }

        Tracer.traceLog("AT", "Alerting process has been stopped!", Logger.INFO);
        // Cleared only after the loop exits, so isRunning() turning false tells callers the thread
        // has finished its last pass.
        running = false;
    }

    /**
     * Loads the alerts from the alerts.xml file in the \conf folder using the DMReader static class
     */
    public void loadAlerts(){
        // Loading order matters: any notifications.xml conversion comes first, then counters from
        // the root attributes of four files, then schedules, contacts, actions and action lists,
        // and alerts last. Alerts go last because each alert takes a deep copy of its action list
        // from actionschedules and looks up its device in discovery data. Each element is parsed
        // in its own try, so a bad element is logged and skipped without stopping the rest.
        Tracer.traceLog("AT", "Reading alert settings from alerts.xml");
        Iterator i;
        Element e = null;
        boolean old = false;
        SortedMap<Integer,ArrayList<Integer>> item_ids_by_notification = new TreeMap<Integer,ArrayList<Integer>>();
        try{
        	File f = new File(System.getProperty("user.dir")+System.getProperty("file.separator")+"conf"+System.getProperty("file.separator")+"notifications.xml");
        	if (f.exists()){
        		// Conversion runs only when notifications.xml exists and DMReader yields a
        		// notification list for it. loadOldAlerts fills contacts, actions and action lists
        		// in memory, the two save calls write actions.xml and action_schedules.xml in the
        		// new form, and the old file is then deleted, so the next start skips this branch.
        		List n = DMReader.getList("notifications", "notification");
        		if (n != null){
        			Tracer.traceLog("AT", "Reading old XML style");
        			loadOldAlerts();
        			saveActions();
        			saveActionSchedules();
        			try{
        				f.delete();
        				Tracer.traceLog("AT", "notifications.xml succesfully deleted.");
        			}catch(Exception ed){
        				Tracer.traceLog("AT", "Could not delete notifications.xml");
        			}
        			// old changes the rest of the load: action plugins are told the element is in
        			// the old format through loadXML, alerts are linked by notification_id instead
        			// of action_schedule_id, and saveAlerts runs at the end to rewrite alerts.xml
        			// in the new form.
        			old = true;
        		}
        	} else {
        		Tracer.traceLog("AT", "No notifications.xml found. Continuing with current alerts configuration loading.");
        	}
            Tracer.traceLog("AT", "Reading XML, old notifications: "+old);
            // All five lists are fetched up front, after any conversion above has written the new
            // files. They are parsed further down in a fixed order.
            List action_schedule_list = DMReader.getList("action_schedules","action_schedule");
            List alert_list = DMReader.getList("alerts", "alert");
            List contact_list = DMReader.getList("contacts", "contact");
            List action_list = DMReader.getList("actions", "action");
            List schedule_list = DMReader.getList("schedules", "schedule");
            try{

				FileInputStream params_file = null;
				Reader params_in = null;
				try {
					// Only the root element of alerts.xml is used here, for the detected-alert
					// total and last_id; the alert elements themselves come from alert_list.
					String file_path = "conf"+System.getProperty("file.separator")+"alerts.xml";
					params_file = new FileInputStream(new File(file_path));
					params_in = new InputStreamReader(params_file);
					SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
					// keep external entities out of the config parse
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					org.jdom.Document jdomDocument = builder.build(params_in);
					Element params = jdomDocument.getRootElement();
					// A missing total_alerts_detected leaves total_detected as it was, which is 0
					// after the constructor; a value that is not a number sets it to 0.
					String total_detection = params.getAttributeValue("total_alerts_detected");
					if (total_detection != null){
						try{
							total_detected = Integer.parseInt(total_detection);
						}catch (NumberFormatException ef){
							total_detected = 0;
						}
					}
					// Integer.parseInt(null) throws NumberFormatException, so a missing last_id
					// falls into the catch and resets last_alertid to 0, the same as a non-numeric
					// one.
					String last_id = params.getAttributeValue("last_id");

					try{
						last_alertid = Integer.parseInt(last_id);
					}catch (NumberFormatException ex){
						last_alertid = 0;
					}
					Tracer.traceLog("AT", "last alert id: "+last_alertid, Logger.DEBUG);
					params_file.close();
					params_in.close();
				}catch(Exception esch){
					Logger.writeJava(esch.getStackTrace(), esch.getMessage());
				} finally {
					try {
						params_file.close();
					} catch (Exception igs1){}
					try {
						params_in.close();
					} catch (Exception igs2){}
				}

            }catch(Exception e2){
            	Tracer.traceLog("AT", "Exception occured within load of new params.", Logger.DEBUG);
            	Logger.writeJava(e2.getStackTrace(), e2.getMessage());
            }

			try {

				FileInputStream params2_file = null;
				Reader params2_in = null;
				try {
					// actions.xml gives last_actionid. After a conversion, this reads back the
					// value that loadOldAlerts set and saveActions just wrote.
					String file_path2 = "conf"+System.getProperty("file.separator")+"actions.xml";
					params2_file = new FileInputStream(new File(file_path2));
					params2_in = new InputStreamReader(params2_file);
					SAXBuilder builder2 = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
					builder2.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					org.jdom.Document jdomDocument2 = builder2.build(params2_in);
					Element params2 = jdomDocument2.getRootElement();
					String last_id2 = params2.getAttributeValue("last_id");

					try{
						last_actionid = Integer.parseInt(last_id2);
					}catch (NumberFormatException ex2){
						last_actionid = 0;
					}
					Tracer.traceLog("AT", "last action id: "+last_actionid, Logger.DEBUG);
					params2_file.close();
					params2_in.close();

				} catch (Exception esch2){
					Logger.writeJava(esch2.getStackTrace(), esch2.getMessage());
				} finally {
					try {
						params2_file.close();
					} catch (Exception igs3){}
					try {
						params2_in.close();
					} catch (Exception igs4){}
				}
			}catch (Exception e3){
				Tracer.traceLog("AT", "Exception occured within load of new params.", Logger.DEBUG);
				Logger.writeJava(e3.getStackTrace(), e3.getMessage());
			}
            
			try {
				
				FileInputStream params3_file = null;
				Reader params3_in = null;
				try {
					// schedules.xml gives last_scheduleid, which stays at 0 when the file or the
					// attribute is missing.
					String file_path3 = "conf"+System.getProperty("file.separator")+"schedules.xml";
					params3_file = new FileInputStream(new File(file_path3));
					params3_in = new InputStreamReader(params3_file);
					SAXBuilder builder3 = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
					builder3.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder3.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					org.jdom.Document jdomDocument3 = builder3.build(params3_in);
					Element params3 = jdomDocument3.getRootElement();
					String last_id3 = params3.getAttributeValue("last_id");

					try{
						last_scheduleid = Integer.parseInt(last_id3);
					}catch (NumberFormatException ex2){
						last_scheduleid = 0;
					}
					Tracer.traceLog("AT", "last schedule id: "+last_scheduleid, Logger.DEBUG);
					params3_file.close();
					params3_in.close();

				} catch (Exception esch3){
					Logger.writeJava(esch3.getStackTrace(), esch3.getMessage());
				} finally {
					try {
						params3_file.close();
					} catch (Exception igs5){}
					try {
						params3_in.close();
					} catch (Exception igs6){}
				}
				
			}catch (Exception e4){
				Tracer.traceLog("AT", "Exception occured within load of new params.", Logger.DEBUG);
				Logger.writeJava(e4.getStackTrace(), e4.getMessage());
			}

			try {
				FileInputStream params4_file = null;
				Reader params4_in = null;
				try {
					// action_schedules.xml gives last_actionscheduleid and the performed-actions
					// total. Unlike alerts.xml, a missing total here resets total_sent to 0. After
					// a conversion, both values are the ones loadOldAlerts read from
					// notifications.xml and saveActionSchedules wrote back.
					String file_path4 = "conf"+System.getProperty("file.separator")+"action_schedules.xml";
					params4_file = new FileInputStream(new File(file_path4));
					params4_in = new InputStreamReader(params4_file);
					SAXBuilder builder4 = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
					builder4.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder4.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					org.jdom.Document jdomDocument4 = builder4.build(params4_in);
					Element params4 = jdomDocument4.getRootElement();
					String last_id4 = params4.getAttributeValue("last_id");

					try{
						last_actionscheduleid = Integer.parseInt(last_id4);
					}catch (NumberFormatException ex2){
						last_actionscheduleid = 0;
					}
					Tracer.traceLog("AT", "last action schedule id: "+last_actionscheduleid, Logger.DEBUG);
					String total_actions_sent = params4.getAttributeValue("total_actions_performed");
					if (total_actions_sent != null){
						try{
							total_sent = Integer.parseInt(total_actions_sent);
						}catch (NumberFormatException ef){
							total_sent = 0;
						}
					} else {
						total_sent = 0;
					}

				} catch (Exception esch4){
					Logger.writeJava(esch4.getStackTrace(), esch4.getMessage());
				} finally {
					try {
						params4_file.close();
					} catch (Exception igs7){}
					try {
						params4_in.close();
					} catch (Exception igs8){}
				}
			}catch (Exception e5){
				Tracer.traceLog("AT", "Exception occured within load of new params.", Logger.DEBUG);
				Logger.writeJava(e5.getStackTrace(), e5.getMessage());
			}
            Tracer.traceLog("AT", "Reading schedules");
            if (schedule_list != null){
                i = schedule_list.iterator();
                while (i.hasNext()){
                	try{
                		e = (Element)i.next();
                		Tracer.traceLog("AT","Reading schedule "+i, Logger.DEBUG);
                		// id is required: a missing or non-numeric id throws
                		// NumberFormatException, and the whole schedule is skipped.
                		int id = Integer.parseInt(e.getChildText("id"));
                		String name = e.getChildText("name");
                		String desc = e.getChildText("description");

                		// enabled defaults to false when absent, and only the text true, in any
                		// case, turns it on.
                		String enabled = e.getChildText("enabled");
                		boolean e_enabled = false;

                		if (enabled != null){
                			if (enabled != null){
                				if (enabled.compareToIgnoreCase("true") == 0){
                					e_enabled = true;
                				}
                			}else {
                				Tracer.traceLog("AT", "enabled not passed", Logger.INFO);
                			}
                		}

                		String persistent = e.getChildText("persist_alert");
                		// persist_alert defaults to true when absent, while any present value
                		// other than true, in any case, turns it off.
                		boolean s_persistence = true;

                		if (persistent != null){
                			if (persistent != null){
                				if (persistent.compareToIgnoreCase("true") == 0){
                					s_persistence = true;
                				} else {
                					s_persistence = false;
                				}
                			}else {
                				Tracer.traceLog("AT", "persist_alert not passed", Logger.INFO);
                			}
                		}
                		Schedule temp_schedule = new Schedule(id,name,desc,e_enabled,s_persistence);
                		List iList = null;
                		
                		// days are numbered from 1 (sunday) to 7 (saturday)
                		int days = 1;
                		Tracer.traceLog("Settings", "Reading in sunday times", Logger.INFO);
                		// Each of the seven day elements must exist. getChild returns null for a
                		// missing one, the resulting NullPointerException lands in the general
                		// catch, and the whole schedule is dropped. Every child of a day adds one
                		// time set from its start and end attributes, so a mon element with one
                		// child having start 800 and end 1700 adds a time set for day 2 from 800
                		// to 1700.
                		iList = e.getChild("sun").getChildren();
						for (Iterator k = iList.iterator();k.hasNext();){
							Element day_timeset = (Element)k.next();
							// get the sunday times
							temp_schedule.addTimeSet(days, Integer.parseInt(day_timeset.getAttributeValue("start")), Integer.parseInt(day_timeset.getAttributeValue("end")));
						}		                		
                		Tracer.traceLog("Settings", "Reading in monday times", Logger.INFO);
                		days++;
                		iList = e.getChild("mon").getChildren();
						for (Iterator k = iList.iterator();k.hasNext();){
							Element day_timeset = (Element)k.next();
							// get the monday times
							temp_schedule.addTimeSet(days, Integer.parseInt(day_timeset.getAttributeValue("start")), Integer.parseInt(day_timeset.getAttributeValue("end")));
						}
                		Tracer.traceLog("Settings", "Reading in tuesday times", Logger.INFO);
                		days++;
                		iList = e.getChild("tue").getChildren();
						for (Iterator k = iList.iterator();k.hasNext();){
							Element day_timeset = (Element)k.next();
							// get the tuesday times
							temp_schedule.addTimeSet(days, Integer.parseInt(day_timeset.getAttributeValue("start")), Integer.parseInt(day_timeset.getAttributeValue("end")));
						}
                		Tracer.traceLog("Settings", "Reading in wednesday times", Logger.INFO);
                		days++;
                		iList = e.getChild("wed").getChildren();
						for (Iterator k = iList.iterator();k.hasNext();){
							Element day_timeset = (Element)k.next();
							// get the wednesday times
							temp_schedule.addTimeSet(days, Integer.parseInt(day_timeset.getAttributeValue("start")), Integer.parseInt(day_timeset.getAttributeValue("end")));
						}
                		Tracer.traceLog("Settings", "Reading in thursday times", Logger.INFO);
                		days++;
                		iList = e.getChild("thu").getChildren();
						for (Iterator k = iList.iterator();k.hasNext();){
							Element day_timeset = (Element)k.next();
							// get the thursday times
							temp_schedule.addTimeSet(days, Integer.parseInt(day_timeset.getAttributeValue("start")), Integer.parseInt(day_timeset.getAttributeValue("end")));
						}
                		Tracer.traceLog("Settings", "Reading in friday times", Logger.INFO);
                		days++;
                		iList = e.getChild("fri").getChildren();
						for (Iterator k = iList.iterator();k.hasNext();){
							Element day_timeset = (Element)k.next();
							// get the friday times
							temp_schedule.addTimeSet(days, Integer.parseInt(day_timeset.getAttributeValue("start")), Integer.parseInt(day_timeset.getAttributeValue("end")));
						}
                		Tracer.traceLog("Settings", "Reading in saturday times", Logger.INFO);
                		days++;
                		iList = e.getChild("sat").getChildren();
						for (Iterator k = iList.iterator();k.hasNext();){
							Element day_timeset = (Element)k.next();
							// get the saturday times
							temp_schedule.addTimeSet(days, Integer.parseInt(day_timeset.getAttributeValue("start")), Integer.parseInt(day_timeset.getAttributeValue("end")));
						}
                		// Stored directly, not through addSchedule, so loading leaves
                		// last_scheduleid at the value read from schedules.xml.
                		schedules.put(new Integer(id),temp_schedule);
                	}catch(NumberFormatException ne){
                		Tracer.traceLog("AT", "number format Exception occured within load schedule.", Logger.DEBUG);
                		Logger.writeJava(ne.getStackTrace(), ne.getMessage());
                	}catch(Exception ef){
                		Tracer.traceLog("AT", "Exception occured within load schedule.", Logger.DEBUG);
                		Logger.writeJava(ef.getStackTrace(), ef.getMessage());
                	}
                }
            }
    		Tracer.traceLog("AT", "Reading contacts");
    		if (contact_list != null){
    			i = contact_list.listIterator();
    			while (i.hasNext()){
    				try{
    					e = (Element)i.next();
    					boolean e_enabled = false;
    					// A contact's enabled flag defaults to false when absent, unlike
    					// loadOldAlerts, which treats old-format contacts as enabled.
    					String enabled = e.getChildText("enabled");
    					if (enabled != null){
    						if (enabled.compareToIgnoreCase("true") == 0){
    							e_enabled = true;
    						}
    					}
    					// addContact bumps last_contactid once per parsed contact. The phone,
    					// service and password values are read from the dot_ tags that
    					// saveContacts writes.
    					addContact(new Contact(Integer.parseInt(e.getChildText("id")), e.getChildText("name"), e.getChildText("description"), e.getChildText("email"), e_enabled, e.getChildText("dot_phone"), e.getChildText("dot_service"), e.getChildText("dot_password"), e.getChildText("gsm_phone")));
    				}catch(NumberFormatException ne){
    					Tracer.traceLog("AT", "number format Exception occured within load contact.", Logger.DEBUG);
                		Logger.writeJava(ne.getStackTrace(), ne.getMessage());
    				}catch(Exception ef){
    					Tracer.traceLog("AT", "Exception occured within load contact.", Logger.DEBUG);
                		Logger.writeJava(ef.getStackTrace(), ef.getMessage());
    				}
    				Tracer.traceLog("AT", "contacts length: "+contacts.size());
    			}
    		}
    		Tracer.traceLog("AT", "Reading actions");
    		if (action_list != null){
    			e = null;
    			i = action_list.listIterator();
    			while(i.hasNext()){
    				try{
    					e = (Element)i.next();
    					String type = null;
    					String name = null;
    					String desc = null;
    					int a_id = 0;
    					int a_retry = -1;
    					boolean a_enabled = true;
    					// id and retry_count are required: a missing or non-numeric value throws
    					// NumberFormatException and the action is skipped. enabled defaults to
    					// true when absent.
    					a_id = Integer.parseInt(e.getChildText("id"));
    					type = e.getChildText("type");
    					name = e.getChildText("name");
    					desc = e.getChildText("description");
    					a_retry = Integer.parseInt(e.getChildText("retry_count"));
    					a_enabled = ((e.getChildText("enabled") != null) ? (e.getChildText("enabled").compareToIgnoreCase("true") == 0) : true);
    					Action a = null;
    					int schedule_id = 0;
    					// schedule_id is optional, and any value that fails to parse means 0, the
    					// same value removeSchedule uses for no schedule.
    					String schedule_id_string = e.getChildText("schedule_id");
    		    		if (schedule_id_string != null){
    		    			try{
    		    				schedule_id = Integer.parseInt(schedule_id_string);
    		    			}catch(NullPointerException ee){
    		    				schedule_id = 0;
    		    			}catch(Exception esss){
    		    				schedule_id = 0;
    		    			}
    		    		}
    					Tracer.traceLog("AT", "Attempting to add action..."+a_id);
    					Tracer.traceLog("AT", "Action type="+type);
    					// The type text selects a plugin class registered with MainServer. The
    					// class is created through its no-argument constructor and given the
    					// common fields, then reads its own fields from the same element, with old
    					// telling it which format the element is in.
    					if (MainServer.getPluginClass(type) != null){
    						Tracer.traceLog("AT", "Attempting to load action with Type ("+type+")");
    						Class c = MainServer.getPluginClass(type);
    						if (c != null){
    							a = (Action)c.newInstance();
    							a.setId(a_id);
    							a.setName(name);
    							a.setDescription(desc);
    							a.setRetryCount(a_retry);
    							a.setEnabled(a_enabled);
    							a.loadXML(e, old);
    						}else{
    							Tracer.traceLog("AT", "Unable to find plugin for action action with Type ("+type+")");
    							a = (Action)new NoAction(a_id,name,desc,a_retry,a_enabled);
    						}
    					} else {
    						Tracer.traceLog("AT", "Invalid Action Type ("+type+"), setting as no action");
    						a = new NoAction(a_id,name,desc,a_retry,a_enabled);
    					}
							if (a != null){
    							a.setScheduleId(schedule_id);
    							// Stored directly, so last_actionid keeps the value read from
    							// actions.xml.
    							actions.put(a.getId(),a);
    						} else {
    							Tracer.traceLog("AT", "Unable to load Action Type ("+type+")");
    						}
    				}catch(NumberFormatException ne){
    					Tracer.traceLog("AT", "number format Exception occured within load actions.");
                		Logger.writeJava(ne.getStackTrace(), ne.getMessage());
    				}catch(Exception ef){
    					Tracer.traceLog("AT", "Exception occured within load actions.");
                		Logger.writeJava(ef.getStackTrace(), ef.getMessage());
    				}
    			}
    		}
    		
    		Tracer.traceLog("AT", "Reading action schedules");
    		if (action_schedule_list != null){
    			i = action_schedule_list.iterator();
    			while(i.hasNext()){
    				try{
    					e = (Element)i.next();
    					int id = Integer.parseInt(e.getChildText("id"));
    					String name = e.getChildText("name");
    					String desc = e.getChildText("description");
    					// enabled defaults to true, and a missing type is treated as regular.
    					boolean enabled = ((e.getChildText("enabled") != null) ? (e.getChildText("enabled").compareToIgnoreCase("true") == 0) : true);
    					String type = e.getChildText("type");
    					if (type == null){
    						type = "regular";
    					}
    					SortedMap<Integer,ActionScheduleItem> items = Collections.synchronizedSortedMap(new TreeMap<Integer,ActionScheduleItem>());
    					// The action_schedule_items element is required; without it the
    					// NullPointerException drops the list. In each item, id, interval, delay
    					// and max_perform are required, while action_id and clear_action_id fall
    					// back to 0 when missing or not numeric.
    					Iterator item_iterator = e.getChild("action_schedule_items").getChildren("action_schedule_item").listIterator();
    					while (item_iterator.hasNext()){
    						Element e2 = (Element)item_iterator.next();
    						int id2 = Integer.parseInt(e2.getChildText("id"));
    						int interval = Integer.parseInt(e2.getChildText("interval"));
    						int delay = Integer.parseInt(e2.getChildText("delay"));
    						int max_perform = Integer.parseInt(e2.getChildText("max_perform"));
    						int action_id = 0;
    						int clear_action_id = 0;
    						try{
    							action_id = Integer.parseInt(e2.getChildText("action_id"));
    						}catch(NumberFormatException nfe){
    							action_id = 0;
    						}catch(NullPointerException npe){
    							action_id = 0;
    						}
    						try{
    							clear_action_id = Integer.parseInt(e2.getChildText("clear_action_id"));
    						}catch(NumberFormatException nfe){
    							clear_action_id = 0;
    						}catch(NullPointerException npe){
    							clear_action_id = 0;
    						}
    						// The constructor takes the numbers in the order id, action, clear
    						// action, max_perform, interval, delay, which is not the order of the
    						// XML tags.
    						ActionScheduleItem item = new ActionScheduleItem(id2,action_id,clear_action_id,max_perform,interval,delay);
    						items.put(id2, item);
    					}
    					// Only type scheduled, in any case, builds a ScheduledActionList, which
    					// needs a numeric schedule_id. Every other value builds a plain list
    					// driven by alerts. saveActionSchedules writes these same two words back.
    					if (type.equalsIgnoreCase("scheduled")){
    						int scheduled_id = Integer.parseInt(e.getChildText("schedule_id"));
    						ScheduledActionList sas = new ScheduledActionList(id,name,desc,enabled,items,scheduled_id);
    						actionschedules.put(id,sas);
    					}else{
    						ActionSchedule as = new ActionSchedule(id,name,desc,enabled,items);
    						actionschedules.put(id,as);
    					}
    				}catch(NumberFormatException ef){
    					Tracer.traceLog("AT", "NumberFormatException caught while loading action schedules: "+ef.getMessage());
    					Logger.writeJava(ef.getStackTrace(), ef.getMessage());
    				}catch(Exception ef){
    					Tracer.traceLog("AT", "Exception caught while loading action schedules: "+ef.getMessage());
    					Logger.writeJava(ef.getStackTrace(), ef.getMessage());
    				}
    			}
    		}
    		Tracer.traceLog("AT", "waiting for pings to load");
    		// Alerts resolve their devices through GetData and MainDiscovery. Parsing them
    		// therefore waits, in one-second steps and without a limit, until PING discovery and
    		// GetData report loaded.
    		while (!MainDiscovery.isLoaded("PINGDiscovery") || !GetData.isLoaded()) {
        		try {
        			Thread.sleep(1000);
        		} catch (InterruptedException ei) {}
        	}
    		Tracer.traceLog("AT", "Reading alerts");
    		// With no alert list, nothing further is loaded and the method returns here.
    		if (alert_list == null){
    			return;
    		}
    		i = alert_list.iterator();
    		String alt_desc = null;
    		Alert tr = null;
    		int schedule_id = 0;

    		while (i.hasNext()){
    			try{
    				e = (Element)i.next();
    				// id, the threshold element and its numeric type attribute are required. A
    				// failure on any of them skips this alert through the catches at the end of
    				// the loop.
    				int id = Integer.parseInt(e.getChildText("id"));
    				String name = e.getChildText("name");
    				Tracer.traceLog("AT", "Reading alert: "+name+" id: "+id);
    				int thresholdType = Integer.parseInt(e.getChild("threshold").getAttributeValue("type"));
    				boolean enable = false;
    				// enabled and item_missing default to false when absent, missing_timeout
    				// defaults to 2, and perform_on_missing defaults to true. A missing_timeout
    				// that is present but not numeric skips the alert.
    				String enabled = e.getChildText("enabled");
    				if (enabled != null){
    					if (enabled.compareToIgnoreCase("true") == 0){
    						enable = true;
    					}else{
    						enable = false;
    					}
    				}else {
    					Tracer.traceLog("AT", "enabled not passed", Logger.INFO);
    				}

    				boolean item_missing = false;
    				String missing = e.getChildText("item_missing");
    				if (missing != null){
    					if (missing.compareToIgnoreCase("true") == 0){
    						item_missing = true;
    					}else{
    						item_missing = false;
    					}
    				}else {
    					Tracer.traceLog("AT", "item_missing not passed", Logger.INFO);
    				}
    				int missing_timeout = 2;
    				String timeout = e.getChildText("missing_timeout");
    				if (timeout != null){
    					missing_timeout = Integer.parseInt(timeout);
    				}else {
    					Tracer.traceLog("AT", "missing_timeout not passed", Logger.INFO);
    				}
    				boolean item_missing_perform = true;
    				item_missing_perform = ((e.getChildText("perform_on_missing") != null) ? e.getChildText("perform_on_missing").equalsIgnoreCase("true"):true);
    				alt_desc = e.getChildText("description");
    				// createThreshold parses the threshold element according to the type read
    				// above.
    				Threshold t = createThreshold(thresholdType,e.getChild("threshold"));
    				String last_alarm = e.getChildText("last_alarm");

    				String alarm_cnt = e.getChildText("alarm_cnt");

					String snametype = e.getChildText("snametype");
					int sen_type = 0;
					String sen_name = e.getChildText("sen_name");
					String dev_name = e.getChildText("devname");
					String dev_mac = e.getChildText("devmac");

					String schedule_id_string = e.getChildText("schedule_id");
		    		if (schedule_id_string != null){
		    			try{
		    				schedule_id = Integer.parseInt(schedule_id_string);
		    			}catch(NullPointerException ee){
		    				schedule_id = 0;
		    			}catch(Exception esss){
		    				schedule_id = 0;
		    			}
		    		}
		    		
    				// The alert_email and clear_email elements are required: getChild returns null
    				// for a missing one and the alert is skipped. Their subject and body may be
    				// absent, and then stay null.
    				Element alert_email_element = e.getChild("alert_email");
    				String alert_email_subj = alert_email_element.getChildText("subject");
    				String alert_email_body = alert_email_element.getChildText("body");
    				EmailMessage alert_email = new EmailMessage(alert_email_subj,alert_email_body,-1);

    				Element clear_email_element = e.getChild("clear_email");
    				String clear_email_subj = clear_email_element.getChildText("subject");
    				String clear_email_body = clear_email_element.getChildText("body");
    				EmailMessage clear_email = new EmailMessage(clear_email_subj,clear_email_body,-1);

    				// When sen_name is absent it is derived from snametype. Text containing a dash
    				// keeps the part from the dash on, so Rack-Temp gives -Temp; otherwise the
    				// whole snametype is used. The device lookup below may still overwrite both.
    				if (snametype != null){
    					if (sen_name == null){
    						if (snametype.indexOf("-") > -1){
                    			sen_name = snametype.substring(snametype.indexOf("-"));
    						} else {
    							sen_name = snametype;
    						}
    					}
    					Tracer.traceLog("AT", "snametype = "+snametype);
                    }
					int sen_enabled = 0;
					boolean deviceExists = false;
					// threshold type 3 is a ping threshold
					if (thresholdType != 3){
						Tracer.traceLog("AT", "determined not to be ping threshold");
						// Non-ping alerts require a numeric sen_id and sen_value; a missing one
						// throws NumberFormatException and the alert is skipped.
						int sen_id = Integer.parseInt(e.getChildText("sen_id"));
						int sen_value = Integer.parseInt(e.getChildText("sen_value"));

						// When GetData has no device for the mac, deviceExists stays false and the
						// alert is still created below, with a null device and sensor type 0.
						Device tempDev = GetData.getDevData(dev_mac);
						if (tempDev != null){
							Sensor tempSen = (Sensor)tempDev.getSensor(sen_id);
							// For a sensor of type 84, the sensor is looked up again through the
							// tower with index sen_id, using sen_value as the sensor index within
							// that tower.
							if (tempSen != null && tempSen.getType() == 84){
								tempSen = (Sensor)tempDev.getStructure().getTowers().getTower(sen_id).getSensor(sen_value);
							}
							deviceExists = true;
							if (tempSen != null){
								Tracer.traceLog("AT", "Was able to pull the sensor!");
								if (tempSen.getEnabled() == 1){
									sen_enabled = 1;
								} else {
									Tracer.traceLog("AT", "sensor was disabled!");
									sen_enabled = 0;
								}									
								// For sensors of type 241 or 242, sen_value chooses which of the
								// two the sensor is set to: 2 sets 242 and 1 sets 241. Other
								// values leave the type unchanged.
								if ((tempSen.getType() == 241 || tempSen.getType() == 242) && sen_value == 2){
									tempSen.setType(242);
								} else if ((tempSen.getType() == 241 || tempSen.getType() == 242) && sen_value == 1){
									tempSen.setType(241);
								}
								sen_type = tempSen.getType();
								Tracer.traceLog("AT", "sensor type: "+sen_type);
								// Data probes are named by the sensor label alone. Other devices
								// use label, dash and reading label, so Rack and Humidity give
								// Rack-Humidity, but only when sen_value is not negative and the
								// sensor is enabled; otherwise the snametype from the XML stays.
								if (tempDev.getType() == Device.DATAPROBE){
									snametype = tempSen.getLabel();
								} else {
									if (sen_value > -1 && tempSen.getEnabled() == 1){
										snametype = tempSen.getLabel() + "-" + tempSen.getReadingLabel(sen_value);
									}
								}
								// A disabled sensor keeps the sen_name taken from the XML.
								if (tempSen.getEnabled() == 1){
									sen_name = tempSen.getLabel();
								}
							} else if (sen_id == 1 && tempDev != null & tempDev.getType() == Device.AXIS) {
								// sen_id 1 on an AXIS device with no matching sensor gets type 77
								// and is treated as enabled.
								sen_type = 77;
								sen_enabled = 1;
							} else {
								// could be a ping sensor!
								if (sen_id == 0 && sen_value == 0){
									// ping sensor
									sen_type = 112;
									// Uses the same type value 112 and Ping naming that the ping
									// branch below passes to PingAlert, with both names taken from
									// the device.
									sen_enabled = 1;
									snametype = tempDev.getName()+"-Ping";
									sen_name = tempDev.getName();
								}else{
									Tracer.traceLog("AT", "unable to get sensor type!");
									sen_type = 0;
								}
							}
						} else {
							Tracer.traceLog("AT", "device not found!");
						}
						// Neither name may stay null for the Alert, so both fall back to Unknown.
						if (snametype == null){
							snametype = "Unknown";
						}
						if (sen_name == null){
							sen_name = "Unknown";
						}
						// The sensor enabled flag passed here is true only when a sensor was found
						// enabled, or in the AXIS and ping cases above.
						tr = new Alert(id,sen_name,snametype,sen_id,sen_type,sen_value,t,tempDev,dev_mac,dev_name,enable,item_missing,missing_timeout,item_missing_perform,name,alt_desc,alert_email,clear_email,deviceExists,(sen_enabled == 1 ? true : false));
						tr.setLastAlarm(last_alarm);
						tr.setScheduleId(schedule_id);
						// alarm_cnt is optional. A non-numeric value is ignored, and the Alert
						// keeps its own starting count.
						if(alarm_cnt != null){
							try{
								tr.setAlarmCount(Integer.parseInt(alarm_cnt));
							}catch(NumberFormatException n){}
						}
					} else {
						Tracer.traceLog("AT", "determined to be a type of ping threshold");
						// Ping alerts treat sen_id and sen_value as optional. If either is missing
						// both stay 0, and if either fails to parse both are reset to 0.
						int sen_id = 0;
						int sen_value = 0;
						String sen_id_string = e.getChildText("sen_id");
						String sen_value_string = e.getChildText("sen_value");
						if (sen_id_string != null && sen_value_string != null){
    						try{
    							sen_id = Integer.parseInt(sen_id_string);
    							sen_value = Integer.parseInt(sen_value_string);
    						}catch(NumberFormatException nf){
    							sen_id = 0;
    							sen_value = 0;
    						}catch(Exception e2){
    							sen_id = 0;
    							sen_value = 0;
    						}
    					}
						// A ping alert needs devmac: without it tr stays null and the element adds
						// nothing. The device comes from MainDiscovery, not GetData.
						if (dev_mac != null){
							Device pingAlertDevice = MainDiscovery.getDevice(dev_mac);
							if(pingAlertDevice != null){
								// A device found in discovery is passed with deviceExists true.
								tr = new PingAlert(id,name,sen_id,sen_value,"Ping",112,t,pingAlertDevice,dev_mac,dev_name,enable,missing_timeout,alt_desc,alert_email,clear_email,true);
								tr.setScheduleId(schedule_id);
							} else {
								Tracer.traceLog("AT","Adding ping for device with mac: "+dev_mac);
								// Here the device is null and deviceExists still has its initial
								// false, since only the non-ping branch sets it. The sname
								// element, when present, supplies the sensor name for the missing
								// device.
								tr = new PingAlert(id,name,sen_id,sen_value,"Ping",112,t,pingAlertDevice,dev_mac,dev_name,enable,missing_timeout,alt_desc,alert_email,clear_email,deviceExists);
								tr.setScheduleId(schedule_id);
								if (pingAlertDevice == null){
									String sen_name_str = e.getChildText("sname");
									if (sen_name_str != null){
										tr.setSenName(sen_name_str);
									}
								}
							}
						}
					}
    				if ( tr != null){							
    					// Old-format alerts name their list by notification_id, which
    					// loadOldAlerts used unchanged as the action list id; new ones use
    					// action_schedule_id. Either must be numeric, or the alert is skipped. The
    					// alert gets its own deep copy of the list, which is why later list edits
    					// go through updateActionSchedules.
    					if (old){
    						Tracer.traceLog("AT", "attempting to update old notification_id", Logger.DEBUG);
    						int notification_id = Integer.parseInt(e.getChildText("notification_id"));
    						tr.setActionScheduleId(notification_id);
    						tr.setActionSchedule((ActionSchedule)UnoptimizedDeepCopy.copy(actionschedules.get(notification_id)));
    					}else{
    						Tracer.traceLog("AT", "attempting to add action_schedule_id", Logger.DEBUG);
    						int action_id = Integer.parseInt(e.getChildText("action_schedule_id"));
    						tr.setActionScheduleId(action_id);
    						tr.setActionSchedule((ActionSchedule)UnoptimizedDeepCopy.copy(actionschedules.get(action_id)));
    					}
    					// Put straight into the map, so last_alertid keeps the value read from
    					// alerts.xml.
    					alerts.put(new Integer(tr.getId()),tr);
    				}
    				// Clearing tr matters because the ping branch can leave it unassigned; without
    				// this, the previous alert would be put again under the next element.
    				tr = null;
    			}catch(NumberFormatException ef){
					Tracer.traceLog("AT", "number format Exception occured within load alert.", Logger.DEBUG);
            		Logger.writeJava(ef.getStackTrace(), ef.getMessage());
    			}catch(Exception ee){
    				Tracer.traceLog("AT", "Exception occured within load alert.", Logger.DEBUG);
            		Logger.writeJava(ee.getStackTrace(), ee.getMessage());
    			}
    		}
        }catch(NullPointerException n){
        	Tracer.traceLog("AT", "Null Pointer Exception occured within load alert.", Logger.DEBUG);
    		Logger.writeJava(n.getStackTrace(), n.getMessage());
        }catch(Exception one){
        	Tracer.traceLog("AT", "Exception occured within load alert.", Logger.DEBUG);
    		Logger.writeJava(one.getStackTrace(), one.getMessage());
        }
        if (old){
        	Tracer.traceLog("AT", "Done reading old XML format, saving new XML format");
        	// Rewriting alerts.xml stores an action_schedule_id for every converted alert, so the
        	// next start reads the new format.
        	saveAlerts();
        }else{
        	Tracer.traceLog("AT", "Done loading alerts");
        }
        isLoaded = true;
    }

    /**
     * Loads the contacts and notifications of the old notifications.xml format and converts them into
     * actions and action schedules
     * @return Map of the created action schedule item ids by notification id
     */
    public SortedMap<Integer,ArrayList<Integer>> loadOldAlerts(){
        // Reads the old contacts and notifications and turns each notification into an action list
        // with the same id. Each contact entry in it becomes a NotifyContact action whose id is
        // the contact id, and each distinct entry becomes an item that uses that action for both
        // alarm and clear. Everything is put into the maps directly, so only the counters assigned
        // explicitly here change.
        List contact_list = DMReader.getList("contacts", "contact");
        List notifications = DMReader.getList("notifications", "notification");
        DMReader.getList("alerts", "alert");
        SortedMap<Integer,ArrayList<Integer>> items_by_notification = new TreeMap<Integer,ArrayList<Integer>>();
        if (contact_list != null){
        	Iterator ii = contact_list.iterator();
        	Element e = null;
        	while (ii.hasNext()){
        		try{
        			e = (Element)ii.next();
        			int id = Integer.parseInt(e.getChildText("id"));
        			// Old-format contacts default to enabled when the flag is absent. Their phone,
        			// service and password come from the tap_ tags and go into the Contact's dot
        			// fields.
        			boolean enabled = ((e.getChildText("enabled") != null) ? (e.getChildText("enabled").compareToIgnoreCase("true") == 0) : true);
        			String name = e.getChildText("name");
        			String description = e.getChildText("description");
        			String email = e.getChildText("email");
        			String dot_phone = e.getChildText("tap_phone");
        			String dot_service = e.getChildText("tap_service");
        			String dot_password = e.getChildText("tap_password");
        			String gsm = e.getChildText("gsm_phone");
					Contact c_temp = new Contact(id,name,description,email,enabled,dot_phone,dot_service,dot_password,gsm);
					contacts.put(id,c_temp);
        		}catch(NumberFormatException n){
        			Tracer.traceLog("AT", "NumberFormatException while loading old contacts");
        			Logger.writeJava(n.getStackTrace(), n.getMessage());
        		}catch(Exception en){
        			Tracer.traceLog("AT", "Unknown Exception while loading old contacts");
        			Logger.writeJava(en.getStackTrace(), en.getMessage());
        		}
        	}
        }
        try{

			FileInputStream params_file = null;
			Reader params_in = null;
			try {
				// From the old root, total_notifications_sent becomes total_sent and last_id
				// becomes last_actionscheduleid, since notification ids carry over as action list
				// ids. Missing or non-numeric values give 0.
				String file_path = "conf"+System.getProperty("file.separator")+"notifications.xml";
				params_file = new FileInputStream(new File(file_path));
				params_in = new InputStreamReader(params_file);
				SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
				// keep external entities out of the config parse
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				org.jdom.Document jdomDocument = builder.build(params_in);
				Element params = jdomDocument.getRootElement();
				String t_total = params.getAttributeValue("total_notifications_sent");
				if (t_total != null){
					try{
						total_sent = Integer.parseInt(t_total);
					}catch(NumberFormatException ne){
						total_sent = 0;
					}
				} else {
					total_sent = 0;
				}

				String l_id = params.getAttributeValue("last_id");
				if (l_id != null){
					try{
						last_actionscheduleid = Integer.parseInt(l_id);
					}catch(NumberFormatException ne){
						last_actionscheduleid = 0;
					}
				} else {
					last_actionscheduleid = 0;
				}

			}catch(Exception e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} finally {
				try {
					params_file.close();
				} catch (Exception igs1){}
				try {
					params_in.close();
				} catch (Exception igs2){}
			}

		}catch(Exception ee){
			Tracer.traceLog("AT", "Exception occured within load of new params.", Logger.DEBUG);
			Logger.writeJava(ee.getStackTrace(), ee.getMessage());
		}
        if (notifications != null){
        	Iterator ii = notifications.iterator();
        	Element e = null;
        	// id_num numbers items across all notifications, not per list, and finally becomes
        	// last_actionid. Two notifications with two and three new items give item ids 0 and 1,
        	// then 2 to 4, and leave last_actionid at 5.
        	int id_num = 0;
        	while (ii.hasNext()){
        		try{
        			e = (Element)ii.next();
        			int id = Integer.parseInt(e.getChildText("id"));
        			boolean enabled = ((e.getChildText("enabled") != null) ? (e.getChildText("enabled").compareToIgnoreCase("true") == 0) : true);
        			String name = e.getChildText("name");
        			String desc = e.getChildText("description");
        			Element e2 = e.getChild("contacts");
        			Iterator ii2 = e2.getChildren().iterator();
        			ArrayList<Integer> item_ids = new ArrayList<Integer>();
        			SortedMap<Integer,ActionScheduleItem> items = Collections.synchronizedSortedMap(new TreeMap<Integer,ActionScheduleItem>());
        			
        			while (ii2.hasNext()){
        				Element e3 = (Element)ii2.next();
        				int contact_id = Integer.parseInt(e3.getChildText("id"));
        				// The contact must already exist: when the plugin is present, a missing
        				// contact makes c.getName() throw, and the whole notification is skipped.
        				Contact c = contacts.get(contact_id);
        				int interval = Integer.parseInt(e3.getChildText("interval"));
            			int delay = Integer.parseInt(e3.getChildText("delay"));
            			int max_notifications = Integer.parseInt(e3.getChildText("max_notifications"));
            			// The entry's enabled flag, true when absent, becomes the action's enabled
            			// flag.
            			boolean send_camera = ((e3.getChildText("enabled") != null) ? (e3.getChildText("enabled").compareToIgnoreCase("true") == 0) : true);
            			if (MainServer.getPluginClass("NotifyContact") != null){
            				Tracer.traceLog("AT", "Attempting to load action with Type (NotifyContact)");
            				Class a_cl = MainServer.getPluginClass("NotifyContact");
            				// The action is stored under the contact id, so a contact listed in
            				// several notifications ends up with the action built from the last
            				// entry read.
            				Action a = (Action)a_cl.newInstance();
            				a.setId(contact_id);
            				a.setName("Notify " + c.getName());
            				a.setDescription("");
            				a.setRetryCount(3);
            				a.setEnabled(send_camera);
            				a.loadXML(e3, true);
            				actions.put(contact_id,a);
            			}else{
            				Tracer.traceLog("AT", "Unable to load action because the plugin is missing for type: (NotifyContact)");
            			}
            			
            			// An entry is skipped when an item already in this list has the same
            			// action id, clear id, interval, delay and max count, so a contact
            			// repeated with a different interval still gets a second item. Items are
            			// only compared within the current notification.
            			boolean add = true;
            			Iterator i = items.values().iterator();
            			while (i.hasNext()){
            				ActionScheduleItem item = (ActionScheduleItem)i.next();
            				if (item.getActionId() == contact_id && item.getClearId() == contact_id && item.getInterval() == interval && item.getStartDelay() == delay && item.getMaxRepeat() == max_notifications){
            					add = false;
            				}
            			}
            			if (add){
            				ActionScheduleItem action_item = new ActionScheduleItem(id_num,contact_id,contact_id,max_notifications,interval,delay);
            				items.put(id_num, action_item);
            				item_ids.add(new Integer(action_item.getId()));
            				id_num++;
            			}
        			}
        			// The list id is the notification id, which alerts read through
        			// notification_id rely on later.
        			actionschedules.put(id,new ActionSchedule(id,name,desc,enabled,items));
        			// The returned map lists the item ids created for each notification id.
        			items_by_notification.put(id, item_ids);
        		}catch(NumberFormatException n){
        			Tracer.traceLog("AT", "NumberFormatException while loading old notifications.");
        			Logger.writeJava(n.getStackTrace(), n.getMessage());
        		}catch(Exception en){
        			Tracer.traceLog("AT", "Unknown Exception while loading old notifications");
        			Logger.writeJava(en.getStackTrace(), en.getMessage());
        		}
        	}
        	last_actionid = id_num;
        }
        return items_by_notification;
    }
    /**
     * Saves the alerts to the alerts.xml file
     */
    public static void saveAlerts(){
        // sil records the last step reached for the current alert, so a failure logs a number
        // pinpointing the field being written; it is reset to 0 only after every alert has been
        // appended. The output file is opened only after the document is complete, so a failure
        // while building leaves the existing alerts.xml as it was.
        int sil = 0;
        try{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document document = builder.newDocument();
            org.w3c.dom.Element root = document.createElement("alerts");
            root.setAttribute("total_alerts_detected", String.valueOf(getTotalDetected()));
			root.setAttribute("last_id", String.valueOf(getLastAlertID()));
            SortedMap<Integer,Alert> alerts = getAlerts();
			Tracer.traceLog("SaveAlerts", "Saving alerts to alerts.xml");
			// Iterating the synchronized map must hold its lock, or a concurrent add could break
			// the iterator.
			synchronized(alerts){
				Iterator clgs = alerts.keySet().iterator();
				while (clgs.hasNext()){
					Integer as = (Integer)clgs.next();
					Alert n = alerts.get(as);
					Tracer.traceLog("SaveAlerts", "Saving alert with id #" + n.getId());
					sil = 1;
					org.w3c.dom.Element alert = document.createElement("alert");
					
					// create id tag
					org.w3c.dom.Element alert_id = document.createElement("id");
					alert_id.appendChild(document.createTextNode(String.valueOf(n.getId())));
					alert.appendChild(alert_id);
					sil = 2;
					
					// create the name tag
					org.w3c.dom.Element alert_name = document.createElement("name");
					org.w3c.dom.CDATASection l_name = null;
					// Free text such as names, descriptions and email parts goes into CDATA
					// sections, while ids, flags and the mac are plain text nodes.
					l_name = document.createCDATASection(n.getName());
					alert_name.appendChild(l_name);
					alert.appendChild(alert_name);
					sil = 3;
					
					// create the description for this alert
					org.w3c.dom.Element alert_desc = document.createElement("description");
					org.w3c.dom.CDATASection a_desc = null;
					a_desc = document.createCDATASection(n.getDescription());
					alert_desc.appendChild(a_desc);
					alert.appendChild(alert_desc);
					sil = 4;
					
					// create the device name for the alert
					org.w3c.dom.Element dev_name = document.createElement("devname");
					//no cdata
					org.w3c.dom.Text devname = null;
					devname = document.createTextNode(n.getDevName());
					dev_name.appendChild(devname);
					alert.appendChild(dev_name);
					sil = 5;

					// create the sensor name for the alert
					org.w3c.dom.Element sen_name = document.createElement("sen_name");
					//no cdata
					org.w3c.dom.Text senname = null;
					senname = document.createTextNode(n.getSenName());
					sen_name.appendChild(senname);
					alert.appendChild(sen_name);
					sil = 6;
					
					// create a tag for enabled
					org.w3c.dom.Element alert_enabled = document.createElement("enabled");
					org.w3c.dom.Text s_enabled = document.createTextNode(String.valueOf(n.getEnabled()));
					alert_enabled.appendChild(s_enabled);
					alert.appendChild(alert_enabled);
					sil = 7;

					// create a tag for whether or not to alert on missing
					org.w3c.dom.Element alert_item_missing = document.createElement("item_missing");
					org.w3c.dom.Text alm_missing = document.createTextNode(String.valueOf(n.getItemMissing()));
					alert_item_missing.appendChild(alm_missing);
					alert.appendChild(alert_item_missing);
					sil = 8;

					// create a tag for whether or not to perform notifications on missing
					org.w3c.dom.Element alert_item_missing_perform = document.createElement("perform_on_missing");
					org.w3c.dom.Text alm_missing_perform = document.createTextNode(String.valueOf(n.getPerformMissing()));
					alert_item_missing_perform.appendChild(alm_missing_perform);
					alert.appendChild(alert_item_missing_perform);
					sil = 9;

					// create a tag for number of time out occurrences before determining missing
					org.w3c.dom.Element alert_missing_timeout = document.createElement("missing_timeout");
					org.w3c.dom.Text am_timeout = document.createTextNode(String.valueOf(n.getMissingTimeout()));
					alert_missing_timeout.appendChild(am_timeout);
					alert.appendChild(alert_missing_timeout);
					sil = 10;


					
					// create the schedule_id
					org.w3c.dom.Element schedule_id = document.createElement("schedule_id");
					// 0 is written for an alert without a schedule, matching what removeSchedule
					// sets and what getAlertData treats as none.
					org.w3c.dom.Text s_id = document.createTextNode(String.valueOf(n.getScheduleId()));
					schedule_id.appendChild(s_id);
					alert.appendChild(schedule_id);
					sil = 11;
					
					// create a tag for sen_id of the alert
					org.w3c.dom.Element alert_sen_id = document.createElement("sen_id");
					org.w3c.dom.Text asen_id = document.createTextNode(String.valueOf(n.getSenId()));
					alert_sen_id.appendChild(asen_id);
					alert.appendChild(alert_sen_id);
					sil = 12;
					
					// create a tag for sen_value of the alert
					org.w3c.dom.Element alert_sen_value = document.createElement("sen_value");
					org.w3c.dom.Text asen_value = document.createTextNode(String.valueOf(n.getSenValue()));
					alert_sen_value.appendChild(asen_value);
					alert.appendChild(alert_sen_value);
					sil = 13;
					
					// create a tag for snametype of the alert
					org.w3c.dom.Element sen_name_type = document.createElement("snametype");
					org.w3c.dom.Text sen_name_text = document.createTextNode(String.valueOf(n.getSenNameType()));
					sen_name_type.appendChild(sen_name_text);
					alert.appendChild(sen_name_type);
					sil = 14;
					
					// create a tag for dev_mac
					org.w3c.dom.Element alert_mac = document.createElement("devmac");
					org.w3c.dom.Text amac = document.createTextNode(n.getMac());
					alert_mac.appendChild(amac);
					alert.appendChild(alert_mac);
					sil = 15;
					
					// create a tag for action schedule id
					org.w3c.dom.Element alert_action_schedule_id = document.createElement("action_schedule_id");
					org.w3c.dom.Text action_schedule_id = null;
					String a_n = "0";
					// This is the action_schedule_id that loadAlerts reads back on the new-format
					// path.
					action_schedule_id = document.createTextNode(String.valueOf(n.getActionScheduleId()));
					alert_action_schedule_id.appendChild(action_schedule_id);
					alert.appendChild(alert_action_schedule_id);
					sil = 16;
					
					// create a tag for alert email
					org.w3c.dom.Element alert_email_tag = document.createElement("alert_email");
					
					org.w3c.dom.Element alert_email_sub = document.createElement("subject");
					org.w3c.dom.CDATASection email_cdata_sub = document.createCDATASection(n.getAlertEmail().getSubject());
					alert_email_sub.appendChild(email_cdata_sub);
					alert_email_tag.appendChild(alert_email_sub);

					org.w3c.dom.Element alert_email_body = document.createElement("body");
					org.w3c.dom.CDATASection email_cdata_body = document.createCDATASection(n.getAlertEmail().getBody());
					alert_email_body.appendChild(email_cdata_body);
					alert_email_tag.appendChild(alert_email_body);
					
					alert.appendChild(alert_email_tag);
					sil = 17;
					
					// create a tag for clear email
					org.w3c.dom.Element clear_email_tag = document.createElement("clear_email");
					
					org.w3c.dom.Element clear_email_sub = document.createElement("subject");
					org.w3c.dom.CDATASection cemail_cdata_sub = document.createCDATASection(n.getClearEmail().getSubject());
					clear_email_sub.appendChild(cemail_cdata_sub);
					clear_email_tag.appendChild(clear_email_sub);

					org.w3c.dom.Element clear_email_body = document.createElement("body");
					org.w3c.dom.CDATASection cemail_cdata_body = document.createCDATASection(n.getClearEmail().getBody());
					clear_email_body.appendChild(cemail_cdata_body);
					clear_email_tag.appendChild(clear_email_body);
					alert.appendChild(clear_email_tag);
					sil = 18;
					
					// create a tag for last alarm
					org.w3c.dom.Element last_alarm = document.createElement("last_alarm");
					org.w3c.dom.Text a_alarm = document.createTextNode(String.valueOf(n.getLastAlarm()));
					last_alarm.appendChild(a_alarm);
					alert.appendChild(last_alarm);
					sil = 19;
					
					// create a tag for alarm count
					org.w3c.dom.Element alarm_count = document.createElement("alarm_cnt");
					org.w3c.dom.Text a_alarm_count = document.createTextNode(String.valueOf(n.getAlarmCount()));
					alarm_count.appendChild(a_alarm_count);
					alert.appendChild(alarm_count);
					sil = 20;
					
					// create the threshold for the alert
					org.w3c.dom.Element th_e = document.createElement("threshold");
					
					// These five attributes are what createThreshold reads on load: type picks the
					// class, and switch and ping thresholds use only id and value.
					th_e.setAttribute("id", String.valueOf(n.getThreshold().getId()));
					th_e.setAttribute("value", String.valueOf(n.getThreshold().getThresholdValue()));
					th_e.setAttribute("hysteresis", String.valueOf(n.getThreshold().getHysteresis()));
					th_e.setAttribute("oper", n.getThreshold().getOperator());
					th_e.setAttribute("type", String.valueOf(n.getThreshold().getType()));
					
					alert.appendChild(th_e);
					root.appendChild(alert);
				}
				document.appendChild(root);
				sil = 0;
			}
            OutputFormat format = new OutputFormat(document);
            format.setIndenting(true);

            XMLSerializer serializer = new XMLSerializer(new FileOutputStream("conf"+System.getProperty("file.separator")+"alerts.xml"), format);
            serializer.serialize( document );
        }catch (ParserConfigurationException p){
        	Tracer.traceLog("SaveAlerts", "NullPointerException: "+p.getMessage());
        	Logger.writeJava(p.getStackTrace(), p.getMessage());
        }catch (NullPointerException e){
            Tracer.traceLog("SaveAlerts", "NullPointerException: "+e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }catch (Exception ef){
        	Tracer.traceLog("SaveAlerts", "Exception: "+ef.getMessage());
        	Logger.writeJava(ef.getStackTrace(), ef.getMessage());
        }
        // A non-zero sil means an exception interrupted building the document at that step.
        if (sil > 0){
            Tracer.traceLog("SaveAlerts", "Failed save process at "+sil);
        }
        Tracer.traceLog("SaveAlerts", "Done saving alerts.xml");

    }

    /**
     * Saves the contacts to the contacts.xml file
     */
    public static void saveContacts(){
        // Builds contacts.xml with one element per contact, using the dot_ tag names that
        // loadAlerts reads. Steps are numbered in sil as in saveAlerts.
        int sil = 0;
        try{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document document = builder.newDocument();
            org.w3c.dom.Element root = document.createElement("contacts");
			root.setAttribute("last_id", String.valueOf(getLastContactID()));
            SortedMap<Integer,Contact> contacts = getContacts();
			Tracer.traceLog("SaveContacts", "Saving Contacts to contacts.xml");
			synchronized(contacts){
				Iterator clgs = contacts.keySet().iterator();
				while (clgs.hasNext()){
					Contact n = contacts.get((Integer)clgs.next());
					Tracer.traceLog("SaveContacts", "Saving contact with id #" + n.getId());
					sil = 1;
					org.w3c.dom.Element contact = document.createElement("contact");
					org.w3c.dom.Element c_id = document.createElement("id");
					c_id.appendChild(document.createTextNode(String.valueOf(n.getId())));
					contact.appendChild(c_id);
					sil = 2;
					org.w3c.dom.Element c_name = document.createElement("name");
					org.w3c.dom.CDATASection c_name_cdata = null;
					c_name_cdata = document.createCDATASection(n.getName());
					c_name.appendChild(c_name_cdata);
					contact.appendChild(c_name);
					sil = 3;
					org.w3c.dom.Element c_desc = document.createElement("description");
					org.w3c.dom.CDATASection c_desc_cdata = null;
					c_desc_cdata = document.createCDATASection(n.getDescription());
					c_desc.appendChild(c_desc_cdata);
					contact.appendChild(c_desc);
					sil = 4;
					org.w3c.dom.Element c_email = document.createElement("email");
					org.w3c.dom.CDATASection c_email_cdata = null;
					c_email_cdata = document.createCDATASection(n.getEmail().toString());
					c_email.appendChild(c_email_cdata);
					contact.appendChild(c_email);
					sil = 5;
					org.w3c.dom.Element c_sched_id = document.createElement("schedule_id");
					c_sched_id.appendChild(document.createTextNode(String.valueOf(n.getScheduleId())));
					contact.appendChild(c_sched_id);
					sil = 6;
					org.w3c.dom.Element c_enabled = document.createElement("enabled");
					c_enabled.appendChild(document.createTextNode(String.valueOf(n.getEnabled())));
					contact.appendChild(c_enabled);
					sil = 7;
					org.w3c.dom.Element tap_phone = document.createElement("dot_phone");
					org.w3c.dom.CDATASection tap_phone_cdata = null;
					tap_phone_cdata = document.createCDATASection(n.getDOTPhone());
					tap_phone.appendChild(tap_phone_cdata);
					contact.appendChild(tap_phone);
					sil = 8;
					org.w3c.dom.Element tap_service = document.createElement("dot_service");
					org.w3c.dom.CDATASection tap_service_cdata = null;
					tap_service_cdata = document.createCDATASection(n.getDOTService());
					tap_service.appendChild(tap_service_cdata);
					contact.appendChild(tap_service);
					sil = 9;
					org.w3c.dom.Element tap_password = document.createElement("dot_password");
					org.w3c.dom.CDATASection tap_password_cdata = null;
					tap_password_cdata = document.createCDATASection(n.getEncodedDOTPassword());
					tap_password.appendChild(tap_password_cdata);
					contact.appendChild(tap_password);
					sil = 10;
					org.w3c.dom.Element gsm = document.createElement("gsm_phone");
					org.w3c.dom.CDATASection gsm_cdata = null;
					gsm_cdata = document.createCDATASection(n.getGSMPhone());
					gsm.appendChild(gsm_cdata);
					contact.appendChild(gsm);


					root.appendChild(contact);
				}
				document.appendChild(root);
				sil = 0;
			}
            OutputFormat format = new OutputFormat(document);
            format.setIndenting(true);

            XMLSerializer serializer = new XMLSerializer(new FileOutputStream("conf"+System.getProperty("file.separator")+"contacts.xml"), format);
            serializer.serialize( document );
        }catch (ParserConfigurationException p){
        	Tracer.traceLog("SaveContacts", "NullPointerException: "+p.getMessage());
        	Logger.writeJava(p.getStackTrace(), p.getMessage());
        }catch (NullPointerException e){
            Tracer.traceLog("SaveContacts", "NullPointerException: "+e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }catch (Exception ef){
        	Tracer.traceLog("SaveContacts", "Exception: "+ef.getMessage());
        	Logger.writeJava(ef.getStackTrace(), ef.getMessage());
        }
        if (sil > 0){
            Tracer.traceLog("SaveContacts", "Failed save process at "+sil);
        }
        Tracer.traceLog("SaveContacts", "Done saving contacts.");

    }

    /**
     * Saves the actions to the actions.xml file
     */
    public static void saveActions(){
    	// Writes the common fields of every action, then lets the plugin add its own fields
    	// through saveXML, which returns the element to append. Actions whose type has no
    	// registered plugin are saved with the common fields only.
    	int sil = 0;
        try{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document document = builder.newDocument();
            org.w3c.dom.Element root = document.createElement("actions");
			// last_id comes from last_actionid and is read back by loadAlerts.
			root.setAttribute("last_id", String.valueOf(getLastActionID()));
            SortedMap<Integer,Action> actions = getActions();
			Tracer.traceLog("saveActions", "Saving Actions to actions.xml");
			synchronized(actions){
				for (Iterator a = actions.values().iterator();a.hasNext();){
					sil = 1;
					Action action = (Action)a.next();
					String a_type = action.getType();
					org.w3c.dom.Element a_action = document.createElement("action");
					org.w3c.dom.Element a_id = document.createElement("id");
					a_id.appendChild(document.createTextNode(String.valueOf(action.getId())));
					a_action.appendChild(a_id);
					sil = 2;
					org.w3c.dom.Element a_name = document.createElement("name");
					org.w3c.dom.CDATASection a_name_cdata = document.createCDATASection(action.getName());
					a_name.appendChild(a_name_cdata);
					a_action.appendChild(a_name);
					sil = 3;
					org.w3c.dom.Element a_desc = document.createElement("description");
					org.w3c.dom.CDATASection a_desc_cdata = document.createCDATASection(action.getDescription());
					a_desc.appendChild(a_desc_cdata);
					a_action.appendChild(a_desc);
					sil = 4;
					org.w3c.dom.Element a_enabled = document.createElement("enabled");
					a_enabled.appendChild(document.createTextNode(String.valueOf(action.getEnabled())));
					a_action.appendChild(a_enabled);
					sil = 5;
					org.w3c.dom.Element a_type_element = document.createElement("type");
					a_type_element.appendChild(document.createTextNode(String.valueOf(action.getType())));
					a_action.appendChild(a_type_element);
					sil = 6;
					org.w3c.dom.Element a_retry = document.createElement("retry_count");
					a_retry.appendChild(document.createTextNode(String.valueOf(action.getRetryCount())));
					a_action.appendChild(a_retry);
					sil = 7;
					org.w3c.dom.Element a_sched_id = document.createElement("schedule_id");
					a_sched_id.appendChild(document.createTextNode(String.valueOf(action.getScheduleId())));
					a_action.appendChild(a_sched_id);
				
					if (MainServer.getPluginClass(a_type) != null){
						Tracer.traceLog("AT", "Attempting to load action with Type ("+a_type+")");
						a_action = action.saveXML(document, a_action);
					}
					root.appendChild(a_action);
				}
			}
			document.appendChild(root);
			sil = 0;
            OutputFormat format = new OutputFormat(document);
            format.setIndenting(true);

            XMLSerializer serializer = new XMLSerializer(new FileOutputStream("conf"+System.getProperty("file.separator")+"actions.xml"), format);
            serializer.serialize( document );
        }catch (NullPointerException e){
            Tracer.traceLog("saveActions", "NullPointerException: "+e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }catch (Exception ef){
			Tracer.traceLog("saveActions", "Exception: "+ef.getMessage());
        	Logger.writeJava(ef.getStackTrace(), ef.getMessage());
        }
        if (sil > 0){
            Tracer.traceLog("saveActions", "Failed save process at "+sil);
        }
        Tracer.traceLog("saveActions", "Done saving Actions.");
    }

    /**
     * Saves the action schedules to the action_schedules.xml file
     */
    public static void saveActionSchedules(){
    	// Writes the performed-actions total, last_id and every list with its items, using the tag
    	// names that loadAlerts parses. Only the exception types listed at the end are caught, so
    	// any other runtime exception reaches the caller, unlike in the other save methods.
    	int sil = 0;
        try{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document document = builder.newDocument();
            org.w3c.dom.Element root = document.createElement("action_schedules");
            root.setAttribute("total_actions_performed", String.valueOf(getTotalSent()));
			root.setAttribute("last_id", String.valueOf(getLastActionScheduleID()));
            SortedMap<Integer,ActionSchedule> actionschedules = getActionSchedules();
			Tracer.traceLog("saveActionSchedules", "Saving ActionSchedules to action_schedules.xml");
			synchronized(actionschedules){
				Iterator clgs = actionschedules.keySet().iterator();
				while (clgs.hasNext()){
					Integer as_id = (Integer)clgs.next();
					ActionSchedule a = actionschedules.get(as_id);
					org.w3c.dom.Element w_action_schedule = document.createElement("action_schedule");

					// create id tag
					org.w3c.dom.Element alert_id = document.createElement("id");
					alert_id.appendChild(document.createTextNode(String.valueOf(a.getId())));
					w_action_schedule.appendChild(alert_id);
					sil = 2;

					org.w3c.dom.Element a_name = document.createElement("name");
					org.w3c.dom.CDATASection a_name_cdata = document.createCDATASection(a.getName());
					a_name.appendChild(a_name_cdata);
					w_action_schedule.appendChild(a_name);
					sil = 3;

					org.w3c.dom.Element a_desc = document.createElement("description");
					org.w3c.dom.CDATASection a_desc_cdata = document.createCDATASection(a.getDescription());
					a_desc.appendChild(a_desc_cdata);
					w_action_schedule.appendChild(a_desc);
					sil = 4;

					org.w3c.dom.Element a_enabled = document.createElement("enabled");
					a_enabled.appendChild(document.createTextNode(String.valueOf(a.getEnabled())));
					w_action_schedule.appendChild(a_enabled);
					
					// type 2 marks a scheduled action list
					org.w3c.dom.Element a_type = document.createElement("type");
					Text a_type_data;
					if (a.getType() == ActionSchedule.SCHEDULED_ACTION_LIST){
						a_type_data = document.createTextNode("scheduled");
					} else {
						a_type_data = document.createTextNode("regular");
					}
					a_type.appendChild(a_type_data);
					
					w_action_schedule.appendChild(a_type);
					
					// schedule_id is written only for scheduled lists; loadAlerts requires it for
					// them and ignores it for regular ones.
					if (a.getType() == ActionSchedule.SCHEDULED_ACTION_LIST){
						ScheduledActionList b = (ScheduledActionList)a;
						org.w3c.dom.Element w_sched_id = document.createElement("schedule_id");
						w_sched_id.appendChild(document.createTextNode(String.valueOf(b.getScheduleId())));
						w_action_schedule.appendChild(w_sched_id);
					}
					
					org.w3c.dom.Element w_action_schedule_items = document.createElement("action_schedule_items");
					SortedMap<Integer,ActionScheduleItem> items = a.getActionScheduleItems();
					
					// Each item is written with its id, interval, delay, max_perform, action_id
					// and clear_action_id, the tags that loadAlerts reads back for items.
					Iterator items_iterator = items.values().iterator();
					while(items_iterator.hasNext()){
						ActionScheduleItem item = (ActionScheduleItem)items_iterator.next();
						org.w3c.dom.Element w_action_schedule_item = document.createElement("action_schedule_item");

						org.w3c.dom.Element w_action_schedule_item_id = document.createElement("id");
						w_action_schedule_item_id.appendChild(document.createTextNode(String.valueOf(item.getId())));
						w_action_schedule_item.appendChild(w_action_schedule_item_id);
						sil = 8;
						
						org.w3c.dom.Element w_action_schedule_item_interval = document.createElement("interval");
						w_action_schedule_item_interval.appendChild(document.createTextNode(String.valueOf(item.getInterval())));
						w_action_schedule_item.appendChild(w_action_schedule_item_interval);
						sil = 9;
						
						org.w3c.dom.Element w_action_schedule_item_delay = document.createElement("delay");
						w_action_schedule_item_delay.appendChild(document.createTextNode(String.valueOf(item.getStartDelay())));
						w_action_schedule_item.appendChild(w_action_schedule_item_delay);
						sil = 10;
						
						org.w3c.dom.Element w_action_schedule_item_max_perform = document.createElement("max_perform");
						w_action_schedule_item_max_perform.appendChild(document.createTextNode(String.valueOf(item.getMaxRepeat())));
						w_action_schedule_item.appendChild(w_action_schedule_item_max_perform);
						sil = 11;
						
						org.w3c.dom.Element w_action_schedule_item_action_id = document.createElement("action_id");
						w_action_schedule_item_action_id.appendChild(document.createTextNode(String.valueOf(item.getActionId())));
						w_action_schedule_item.appendChild(w_action_schedule_item_action_id);
						sil = 12;
						
						org.w3c.dom.Element w_action_schedule_item_clear_action_id = document.createElement("clear_action_id");
						w_action_schedule_item_clear_action_id.appendChild(document.createTextNode(String.valueOf(item.getClearId())));
						w_action_schedule_item.appendChild(w_action_schedule_item_clear_action_id);
						
						w_action_schedule_items.appendChild(w_action_schedule_item);
					}
					
					w_action_schedule.appendChild(w_action_schedule_items);

					root.appendChild(w_action_schedule);
				}
			}
			
			document.appendChild(root);
			sil = 0;
            OutputFormat format = new OutputFormat(document);
            format.setIndenting(true);

            XMLSerializer serializer = new XMLSerializer(new FileOutputStream("conf"+System.getProperty("file.separator")+"action_schedules.xml"), format);
            serializer.serialize( document );
        }catch (FileNotFoundException f){
            Tracer.traceLog("saveActionSchedules", "File Not Found Exception: "+f.getMessage());
            Logger.writeJava(f.getStackTrace(), f.getMessage());
        }catch (IOException i){
        	Tracer.traceLog("saveActionSchedules", "IOException: "+i.getMessage());
            Logger.writeJava(i.getStackTrace(), i.getMessage());
        }catch (NullPointerException e){
            Tracer.traceLog("saveActionSchedules", "NullPointerException: "+e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }catch (ParserConfigurationException p){
        	Tracer.traceLog("saveActionSchedules", "ParserConfigurationException: "+p.getMessage());
            Logger.writeJava(p.getStackTrace(), p.getMessage());
        }
        if (sil > 0){
            Tracer.traceLog("saveActionSchedules", "Failed save process at "+sil);
        }
        Tracer.traceLog("saveActionSchedules", "Done saving Action Schedules.");
    }

    /**
     * Saves the schedules to the schedules.xml file
     */
    public static void saveSchedules(){
    	// Writes each schedule with its id, name, description and flags, plus one element per day,
    	// named by getDayTextAbbrev, holding its time sets as start and end attributes.
    	int sil = 0;
        try{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document document = builder.newDocument();
            org.w3c.dom.Element root = document.createElement("schedules");
			root.setAttribute("last_id", String.valueOf(getLastScheduleID()));
            SortedMap<Integer,Schedule> schedulesToSave = getSchedules();
			Tracer.traceLog("saveSchedules", "Saving Schedules to schedules.xml");
			synchronized(schedulesToSave){
				Iterator clgs = schedulesToSave.keySet().iterator();
				while (clgs.hasNext()){
					Integer key = (Integer)clgs.next();
					Schedule s = schedulesToSave.get(key);
					SortedMap<Integer,Day> days = s.getDays();
					sil = 1;

					org.w3c.dom.Element w_schedule = document.createElement("schedule");
					org.w3c.dom.Element w_id = document.createElement("id");
					w_id.appendChild(document.createTextNode(String.valueOf(s.getId())));
					w_schedule.appendChild(w_id);
					sil = 2;

					org.w3c.dom.Element w_name = document.createElement("name");
					org.w3c.dom.CDATASection w_name_cdata = document.createCDATASection(s.getName());
					w_name.appendChild(w_name_cdata);
					w_schedule.appendChild(w_name);
					sil = 3;

					org.w3c.dom.Element a_desc = document.createElement("description");
					org.w3c.dom.CDATASection a_desc_cdata = document.createCDATASection(s.getDescription());
					a_desc.appendChild(a_desc_cdata);
					w_schedule.appendChild(a_desc);
					sil = 4;

					org.w3c.dom.Element a_enabled = document.createElement("enabled");
					a_enabled.appendChild(document.createTextNode(String.valueOf(s.getEnabled())));
					w_schedule.appendChild(a_enabled);
					sil = 5;

					org.w3c.dom.Element a_persistent = document.createElement("persist_alert");
					a_persistent.appendChild(document.createTextNode(String.valueOf(s.getPersistAlert())));
					w_schedule.appendChild(a_persistent);
							
					Tracer.traceLog("SaveSchedules", "Saving Days In Schedule");
					// Errors while writing days are logged here, and the schedule element is still
					// appended with the days written so far.
					try{
						// A schedule with no days still gets seven empty day elements, because
						// loadAlerts reads each of sun through sat with getChild and drops the
						// schedule if one is missing.
						if (!days.isEmpty()){
							synchronized(days){
								Iterator clgs2 = days.keySet().iterator();
								while(clgs2.hasNext()){
									Integer key2 = (Integer)clgs2.next();
									Day curDay = days.get(key2);
									if (curDay != null){
										SortedMap<Integer,TimeSet> times = curDay.getTimes();
										sil = 6;
										org.w3c.dom.Element day = document.createElement(curDay.getDayTextAbbrev());
										
										if (!times.isEmpty()){
											synchronized(times){
												Iterator iii = times.keySet().iterator();
												while (iii.hasNext()){
													Integer tt = (Integer)iii.next();
													TimeSet ts = times.get(tt);
													org.w3c.dom.Element time = document.createElement("time");
													time.setAttribute("start", String.valueOf(ts.getStart()));
													time.setAttribute("end", String.valueOf(ts.getEnd()));
													day.appendChild(time);
												}
											}
										}
										w_schedule.appendChild(day);
									}else{
										Tracer.traceLog("SaveSchedules", "no day was found!", Logger.INFO);
									}
								}
							}
						}else{
							org.w3c.dom.Element sun = document.createElement("sun");
							org.w3c.dom.Element mon = document.createElement("mon");
							org.w3c.dom.Element tue = document.createElement("tue");
							org.w3c.dom.Element wed = document.createElement("wed");
							org.w3c.dom.Element thu = document.createElement("thu");
							org.w3c.dom.Element fri = document.createElement("fri");
							org.w3c.dom.Element sat = document.createElement("sat");
							
							w_schedule.appendChild(sun);
							w_schedule.appendChild(mon);
							w_schedule.appendChild(tue);
							w_schedule.appendChild(wed);
							w_schedule.appendChild(thu);
							w_schedule.appendChild(fri);
							w_schedule.appendChild(sat);
						}
					}catch(NullPointerException ne){
						Tracer.traceLog("SaveSchedules", "NullPointerException: "+ne.getMessage());
						Logger.writeJava(ne.getStackTrace(), ne.getMessage());
					}catch(Exception ee){
						Tracer.traceLog("SaveSchedules", "Exception: "+ee.getMessage());
						Logger.writeJava(ee.getStackTrace(), ee.getMessage());
					}
					root.appendChild(w_schedule);					
				}
			}
			document.appendChild(root);
			sil = 0;
            OutputFormat format = new OutputFormat(document);
            format.setIndenting(true);

            XMLSerializer serializer = new XMLSerializer(new FileOutputStream("conf"+System.getProperty("file.separator")+"schedules.xml"), format);
            serializer.serialize( document );
        }catch (NullPointerException e){
            Tracer.traceLog("SaveSchedules", "NullPointerException: "+e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }catch (Exception ef){
			Tracer.traceLog("SaveSchedules", "Exception: "+ef.getMessage());
        	Logger.writeJava(ef.getStackTrace(), ef.getMessage());
        }
        if (sil > 0){
            Tracer.traceLog("SaveSchedules", "Failed save process at "+sil);
        }
        Tracer.traceLog("SaveSchedules", "Done saving schedules.");

    }

    /** 
     * Method that creates the threshold based on the type in the given Element
     * @param type int value representing the type to create (1 digital, 2 switch, 3 ping)
     * @param th_el to create Threshold from
     * @return Threshold object created
     */
    private Threshold createThreshold(int type, Element th_el){
        // Type 1 builds a DigitalThreshold and any unlisted type builds a base Threshold, both
        // from id, value, hysteresis and oper; types 2 and 3 read only id and value. A missing
        // numeric attribute throws, NumberFormatException from parseInt or NullPointerException
        // from parseDouble, and loadAlerts then skips the alert.
        Threshold t = null;
        switch(type){
            case 1:
                t = new DigitalThreshold(Integer.parseInt(th_el.getAttributeValue("id")),Double.parseDouble(th_el.getAttributeValue("value")),Double.parseDouble(th_el.getAttributeValue("hysteresis")),th_el.getAttributeValue("oper"));
            break;
            case 2:
                    t = new SwitchThreshold(Integer.parseInt(th_el.getAttributeValue("id")),Double.parseDouble(th_el.getAttributeValue("value")));
            break;	
            case 3:
                    t = new PingThreshold(Integer.parseInt(th_el.getAttributeValue("id")),Double.parseDouble(th_el.getAttributeValue("value")));
            break;
            default:
                t = new Threshold(Integer.parseInt(th_el.getAttributeValue("id")),Double.parseDouble(th_el.getAttributeValue("value")),Double.parseDouble(th_el.getAttributeValue("hysteresis")),th_el.getAttributeValue("oper"));
            break;
        }
        return t;
    }

    /**
     * Used to check the status from another class
     * @return boolean determining if the alerts are processing or not
     */
    public static boolean isRunning(){
        // True from construction until the loop in run() has exited.
        return running;
    }

    /**
     * Used to stop the alert process
     */
    public static void stopProcessing(){
        // Only sets the flag. run() reacts within about a second while sleeping, or otherwise
        // after the current pass and its waits finish.
        stopped = true;
    }

    /**
     * Get the alert with the passed id
     * @param id id of alert to retrieve
     * @return Alert object
     */
    public static Alert getAlert(int id){
        // Null when no alert has the id.
        return alerts.get(id);
    }

    /**
     * Get all alerts
     * @return SortedMap of alerts
     */
    public static SortedMap<Integer,Alert> getAlerts(){
        // Live map: iterate it only inside a synchronized block on this same object, as the
        // methods here do.
        return alerts;
    }

    /**
     * Finds and removes alert according to passed id
     * @param id id of alert to remove
     * @return boolean of removal success
     */
    public static boolean removeAlert(int id){
        // An alert in alarm first sends its removed notice and lowers the sensor's alarm status;
        // then its reference on the sensor is dropped. This keeps both counters in step with the
        // add side. Any exception returns false, possibly after some of these steps have already
        // run.
        Alert a = null;
        try{
        	// get alert
        	a = alerts.get(id);
        	if (a == null){
        		return false;
        	}
        	// check if its in an alert state
        	Tracer.traceLog("removeContact", "Alert: "+a.getName()+" was in an alert state? " + a.getAlertStatus());
        	if (a.getAlertStatus()){
        		// send removed alert
    			a.sendRemovedAlert();
    			updateSensorStatusClear(a.getMac(),a.getSenId());
    		}
        	removeAlertSensorStatus(a.getMac(),a.getSenId());
            alerts.remove(new Integer(id));
            return true;
        }catch(Exception e){
        	
        }
        return false;
    }

    /**
     * Finds and removes contact according to passed id
     * @param id id of contact to remove
     * @return boolean of removal success
     */
    public static boolean removeContact(int id){
        Contact contact = null;
        Tracer.traceLog("removeContact", "Contact ID to remove is: "+id);
        // Only the registry entry is removed; returns false when the id was not present.
        contact = contacts.remove(new Integer(id));
        if (contact == null){
        	return false;
        }
        return true;
    }
    /**
     * Finds and removes action schedule according to passed id
     * @param id id of action schedule to remove
     * @return boolean of removal success
     */
    public static boolean removeActionSchedule(int id){
        try{
        	// Returns true even when no list had the id, and false only after an exception. Every
        	// alert is replaced by a deep copy, and copies that held the removed list have it
        	// taken out.
        	actionschedules.remove(new Integer(id));

            SortedMap<Integer,Alert> update_alerts = Collections.synchronizedSortedMap(new TreeMap<Integer,Alert>());
            Iterator ii = alerts.values().iterator();
            while (ii.hasNext()){
            	Alert alert = (Alert)ii.next();
            	ActionSchedule actionSchedule_ = alert.getActionSchedule();
            	Alert alert_clone = (Alert)UnoptimizedDeepCopy.copy(alert);
            	if (actionSchedule_ != null && actionSchedule_.getId() == id){
            		alert_clone.removeActionSchedule(actionSchedule_.getId());
            	}
            	update_alerts.put(alert_clone.getId(), alert_clone);
            }
            alerts.putAll(update_alerts);
            return true;
        }catch (NullPointerException e){
        }catch (Exception ef){
        }
        return false;
    }

    /**
     * Finds and removes Schedule according to passed id
     * @param id id of Schedule to remove
     * @return boolean of removal success
     */
    public static boolean removeSchedule(int id){
        Schedule sUpdate = null;
        // Alerts, actions and contacts pointing at the removed schedule are reset to 0, meaning
        // none. Each map is copied under its own lock and written back with putAll after the lock
        // is released. The result is true only if the schedule existed, though the reset pass runs
        // either way.
        sUpdate = schedules.remove(new Integer(id));
        SortedMap<Integer,Alert> update_alerts = Collections.synchronizedSortedMap(new TreeMap<Integer,Alert>());
        synchronized(alerts){
        	Iterator i1 = alerts.keySet().iterator();
        	while (i1.hasNext()){
        		Integer n = (Integer)i1.next();
        		Alert a = alerts.get(n);
        		Alert a_clean = (Alert)UnoptimizedDeepCopy.copy(a);
        		if(a.getScheduleId() == id) {
        			a_clean.setScheduleId(0);
        		}
        		update_alerts.put(a_clean.getId(), a_clean);
        	}
        }
        alerts.putAll(update_alerts);
        
        SortedMap<Integer,Action> update_actions = Collections.synchronizedSortedMap(new TreeMap<Integer,Action>());
        synchronized(actions){
        	Iterator i1 = actions.keySet().iterator();
        	while (i1.hasNext()){
        		Integer n = (Integer)i1.next();
        		Action a = (Action)UnoptimizedDeepCopy.copy(actions.get(n));
        		if(a.getScheduleId() == id) {
        			a.setScheduleId(0);
        		}
        		update_actions.put(a.getId(), a);
        	}
        }
        actions.putAll(update_actions);
        
        SortedMap<Integer,Contact> update_contacts = Collections.synchronizedSortedMap(new TreeMap<Integer,Contact>());
        synchronized(contacts){
        	Iterator i1 = contacts.keySet().iterator();
        	while (i1.hasNext()){
        		Integer n = (Integer)i1.next();
        		Contact c = contacts.get(n);
        		Contact c_clean = (Contact)UnoptimizedDeepCopy.copy(c);
        		if(c.getScheduleId() == id) {
        			c_clean.setScheduleId(0);
        		}
        		update_contacts.put(c_clean.getId(), c_clean);
        	}
        }
        contacts.putAll(update_contacts);
        
        
        if (sUpdate != null){
        	return true;
        }
        return false;
    }

    /**
     * Get the number of alerts associated
     * with the given mac address
     * @param mac the mac address to search for
     * @return the number of alerts
     */
    public static int countAlerts(String mac){
        // Macs are compared ignoring case, so aa:bb and AA:BB count as the same device.
        int size = 0;
        synchronized(alerts){
	        Iterator i = alerts.keySet().iterator();
	        while (i.hasNext()){
	            Integer alert_id = (Integer)i.next();
	            if (alerts.get(alert_id).getMac().compareToIgnoreCase(mac) == 0){
	                size++;
	            }
	        }
        }
        return size;
    }

    /**
     * Get the number of alerts in an alert state associated
     * with the given mac address
     * @param mac the mac address to search for
     * @return the number of alerts
     */
    public static int countAlertsInProgress(String mac){
        int size = 0;
        // Counts only the alerts for the mac that are currently in alarm; a null registry gives 0.
        if (alerts != null){
            synchronized(alerts){
            	Iterator i = alerts.keySet().iterator();
            	while (i.hasNext()){
            		Integer alert_id = (Integer)i.next();
            		Alert alert_getting = alerts.get(alert_id);
            		if (alert_getting.getMac().compareToIgnoreCase(mac) == 0){
            			if (alert_getting.getAlertStatus()){
            				size++;
            			}
            		}
            	}
            }
        }
        return size;
    }
    /**
     * Get the number of alerts in an alert state
     * @return the number of alerts
     */
    public static int countAlertsInProgress(){
        // Counts the alerts in alarm across all devices.
        int size = 0;
        synchronized(alerts){
			Iterator i = alerts.keySet().iterator();
			while (i.hasNext()){
				Integer alert_id = (Integer)i.next();
				Alert alert_getting = alerts.get(alert_id);
				if (alert_getting.getAlertStatus()){
					size++;
				}
			}
        }
        return size;
    }
    
    /**
     * Get the keywords usable in action messages with their descriptions
     * @return map of keyword to description
     */
    public static SortedMap<String,String> getEmailKeywords(){
    	// Builds a new map on every call. Because it is a TreeMap, it yields the keywords sorted
    	// alphabetically, not in the order they were added.
    	SortedMap<String,String> keywords = Collections.synchronizedSortedMap(new TreeMap<String,String>());
    	keywords.put("[ACTION_NOTIFY]", "Name of the action notification list the action is being used in. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[ALERT_TIME]", "Date and time stamp that the current alert occurred at. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[ALERT_NAME]", "Name of the alert that the action is being sent for. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[CLEAR_TIME]", "Date and time stamp that the current alert cleared occurred at. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[CONTACT_NAME]", "The name of the contact being notified. This keyword can be used both for Action / Notification Lists and Scheduled Tasks.");
    	keywords.put("[CURRENT_VALUE]", "Current value of the sensor that is being monitored. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[THRESHOLD_VALUE]", "The value that the user wants to be alerted at. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[DATETIME]", "Current date and time stamp that the current alert notification was sent at. This keyword can be used both with Scheduled Tasks and Alerts.");
    	keywords.put("[DEVICE_NAME]", "Name of device that the alert is for. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[OPERATOR]", "The operand value used for the alert (i.e. >, <, =). This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[SENSOR_NAME]", "The current sensor label of the sensor triggering the alert. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[SENSOR_TYPE]", "The type of sensor being monitored. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[SERVER_IP]", "The IP address of the host system of Device ManageR. This keyword can be used both with Scheduled Tasks and Alerts.");
    	keywords.put("[SERVER_PORT]", "The port used by the web interface of Device ManageR. This keyword can be used both with Scheduled Tasks and Alerts.");
    	keywords.put("[UNIT_IP]", "IP address of the device this alert is for. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	keywords.put("[UNIT_PORT]", "The web port used by the corresponding device. This keyword can only be used with Action / Notification Lists that are configured for an Alert.");
    	return keywords;
    }
    
    /**
     * Check whether any alert associated with the given mac address is in an alert state
     * @param mac the mac address to search for
     * @return true if an alert for the mac is in an alert state
     */
    public static boolean checkAlerts(String mac){
    	// Returns true at the first alert for the mac that is in alarm; an exception is logged and
    	// the result is false.
    	try{
    	synchronized(alerts){
			Iterator i = alerts.keySet().iterator();
			while (i.hasNext()){
				Integer alert_id = (Integer)i.next();
				Alert alert_getting = alerts.get(alert_id);
				if (alert_getting != null){
					if (alert_getting.getMac().compareToIgnoreCase(mac) == 0){
						if (alert_getting.getAlertStatus()){
							return true;
						}
					}
				}
			}
		}
    	}catch(Exception e){ Logger.writeJava(e.getStackTrace(), e.getMessage()); }
        return false;
    }

    /**
     * Used to increase the alerts detected counter
     */
    public static void incAlertDetected(){
        // total_detected is written as total_alerts_detected by saveAlerts and read back by
        // loadAlerts.
        total_detected++;
    }

    /**
     * Use to increase the sent notifications counter
     */
    public static void incNotifSent(){
        // total_sent is written as total_actions_performed by saveActionSchedules.
        total_sent++;
    }

    /**
     * Get the total alert detected count
     * @return total alert detected count
     */
    public static int getTotalDetected(){
        return total_detected;
    }

    /**
     * Get the total notifications sent count
     * @return total notif sent count
     */
    public static int getTotalSent(){
        return total_sent;
    }

    /**
     * Used to retrieve the last id used to add a alert
     * @return Last alert id used
     */
    public static int getLastAlertID(){
    	// Written as last_id of alerts.xml.
    	return last_alertid;
    }
    /**
     * Used to retrieve the last id used to add a schedule
     * @return Last schedule id used
     */
    public static int getLastScheduleID(){
    	// Written as last_id of schedules.xml.
    	return last_scheduleid;
    }
    /**
     * Used to retrieve the last id used to add a contact
     * @return Last contact id used
     */
    public static int getLastContactID(){
    	// Written as last_id of contacts.xml.
    	return last_contactid;
    }
    /**
     * Used to retrieve the last id used to add a action
     * @return Last action id used
     */
    public static int getLastActionID(){
    	// Written as last_id of actions.xml.
    	return last_actionid;
    }
    /**
     * Used to retrieve the last id used to add a action schedule
     * @return Last action schedule id used
     */
    public static int getLastActionScheduleID(){
    	// Written as last_id of action_schedules.xml.
    	return last_actionscheduleid;
    }
    /**
     * Used to retrieve the isLoaded value
     * @return boolean of whether or not the alerts file is loaded
     */
    public static boolean isLoaded(){
    	// Set once loadAlerts finishes, and reset only by constructing a new instance.
    	return isLoaded;
    }
    /**
     * Used to get alerts data into xml format
     * @param mac Mac of the device to get the alerts for
     * @param request HttpServletRequest object
     * @return String of the alerts data
     */
	public static String getAlertData(String mac, HttpServletRequest request){
		String alerts_data = "";
		// The requesting user is read from a request attribute and must be present; its level
		// decides whether the mac is checked against the user's whitelist.
		User requser = (User)request.getAttribute("requesting_user");
		if (mac != null){
			boolean valid_dev_mac = true;
			// check if its in the user's list (level 3 users are limited to whitelisted devices)
			if (requser.getLevel() == User.GUEST){
				valid_dev_mac = requser.deviceWhitelisted(mac);
			}
    		if (valid_dev_mac){
    			// The number attribute counts all alerts for the mac, and email_configured
    			// reflects the current email settings.
    			alerts_data = "<alerts number=\""+countAlerts(mac)+"\" email_configured=\""+EmailQueue.getEmailSettings().getConfigured()+"\" >";
				SortedMap<Integer,Alert> alert_list = getAlerts();
				
				// The lock is held while the string is built, so the set of alerts cannot change
				// mid-listing.
				synchronized(alert_list){
					Iterator i = alert_list.keySet().iterator();
					while (i.hasNext()){
						Integer this_alert_id = (Integer)i.next();
						Alert alert = (Alert)alert_list.get(this_alert_id);
						Tracer.traceLog("getAlertData", "passed mac: "+mac+" compared to: "+alert.getMac(), Logger.INFO);
						if (alert.getMac().compareToIgnoreCase(mac) == 0){
							// Text that may hold markup characters goes through escapeXml, and the
							// threshold element always carries id 1.
							alerts_data += "<alert id=\""+alert.getId()+"\" alert_status=\""+alert.getAlertStatus()+"\" device_status=\""+alert.getDeviceStatus()+"\" sensor_status=\""+alert.getSensorStatus()+"\" alarm_cnt=\""+alert.getAlarmCount()+"\" last_alarm=\""+escapeXml(String.valueOf(alert.getLastAlarm()))+"\"><enabled>"+alert.getEnabled()+"</enabled><name>"+escapeXml(alert.getName())+"</name><description>"+escapeXml(alert.getDescription())+"</description>"
							+"<dname>"+escapeXml(alert.getDevName())+"</dname><mac>"+escapeXml(alert.getMac())+"</mac><ip>"+escapeXml(String.valueOf(alert.getDevIp()))+"</ip><sname>"+escapeXml(alert.getSenName())+"</sname>"
							+"<snametype>"+escapeXml(String.valueOf(alert.getSenNameType()))+"</snametype><sen_type>"+alert.getSenType()+"</sen_type><item_missing>"+alert.getItemMissing()+"</item_missing><missing_timeout>"+alert.getMissingTimeout()
							+"</missing_timeout><threshold id=\"1\" value=\""+alert.getThreshold().getThresholdValue()+"\" oper=\""+escapeXml(alert.getThreshold().getOperator())
							+"\" hysteresis=\""+alert.getThreshold().getHysteresis()+"\" /><schedule_id>";
							
							// A schedule id of 0 or below is written as an empty element.
							if (alert.getScheduleId() > 0){
								alerts_data += Integer.toString(alert.getScheduleId());
							}
							alerts_data += "</schedule_id><schedule_name>";
							
							if (alert.getScheduleId() > 0){
								// An id with no stored schedule makes getSchedule return null, and
								// the catch leaves schedule_name empty.
								try{
									Schedule s_ = getSchedule(alert.getScheduleId());	
									alerts_data += escapeXml(s_.getName());
								}catch(Exception es){
									
								}
							}
							alerts_data += "</schedule_name><action_schedule_id>"+alert.getActionScheduleId()+"</action_schedule_id><action_schedule_name>";
							
							ActionSchedule actionschedule = alert.getActionSchedule();
							if (actionschedule != null){
								alerts_data += escapeXml(actionschedule.getName());
							}
							alerts_data += "</action_schedule_name>";

							// Email parts are wrapped in CDATA, with cdataText splitting any
							// section terminator inside the text.
							alerts_data += "<alert_email><subject><![CDATA["+cdataText(alert.getAlertEmail().getSubject())+"]]></subject><body><![CDATA["+cdataText(alert.getAlertEmail().getBody())+"]]></body></alert_email>";
							alerts_data += "<clear_email><subject><![CDATA["+cdataText(alert.getClearEmail().getSubject())+"]]></subject><body><![CDATA["+cdataText(alert.getClearEmail().getBody())+"]]></body></clear_email>";
							alerts_data += "</alert>";
						}
					}
				}
			} else {
				// A mac outside a guest's whitelist yields an empty listing with number 0.
				Tracer.traceLog("getAlertData", "Alert with mac "+mac+" is blacklisted for user "+requser.getName());
				alerts_data += "<alerts number=\"0\" email_configured=\""+EmailQueue.getEmailSettings().getConfigured()+"\">";
			}
		} else {
			// A null mac also yields number 0.
			Tracer.traceLog("getAlertData", "Alert with mac "+mac+" is blacklisted for user "+requser.getName());
			alerts_data += "<alerts number=\"0\" email_configured=\""+EmailQueue.getEmailSettings().getConfigured()+"\">";
		}
		return alerts_data;
	}

	/**
	 * Escapes a value for use as XML character data or attribute content
	 * @param value text to escape
	 * @return escaped text
	 */
	private static String escapeXml(String value){
		// String.valueOf turns null into the text null. The five XML special characters are
		// replaced with entities and everything else is copied, so a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int k = 0; k < text.length(); k++){
			char c = text.charAt(k);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Prepares a value for placement inside a CDATA section
	 * @param value text to place in the section
	 * @return text with section terminators split across sections
	 */
	private static String cdataText(String value){
		// Splits each ]]> across two CDATA sections: x]]>y becomes x]]]]><![CDATA[>y, which inside
		// the caller's CDATA reads back as x]]>y. Null becomes the text null.
		return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
	}

}
