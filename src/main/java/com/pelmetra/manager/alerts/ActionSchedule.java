/*
 * Holds a named list of ActionScheduleItem objects, keyed by item id, that can be enabled or
 * disabled, and passes each alert event on to those items. performAction,
 * performCustomNotifications, performClearAction and clearCustomNotifications each walk the items
 * in key order and forward the call with this schedule's name, and performAction also passes its
 * id. Each item makes its own repeat and timing decisions. resetCount rearms every item. The item
 * map is shared with callers, because getActionScheduleItems returns it directly.
 */
package com.pelmetra.manager.alerts;

import com.pelmetra.manager.smtp.EmailMessage;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class ActionSchedule implements Serializable
{
	private int id;
	private String name;
	private String description;
	private boolean enabled;
	/**
	 * Keyed by ActionScheduleItem id, and the sorted keys fix the order in which items are
	 * triggered.
	 */
	protected SortedMap<Integer, ActionScheduleItem> schedule_items;
	/**
	 * Every constructor here sets ALERT_ACTION_LIST. The field is protected, so subclasses can
	 * change it.
	 */
	protected int type;
	
	public static final int ALERT_ACTION_LIST = 1;
	public static final int SCHEDULED_ACTION_LIST = 2;
	public ActionSchedule()
	{
		// Starts empty, and synchronizedSortedMap makes each single get, put or remove atomic.
		schedule_items = Collections.synchronizedSortedMap(new TreeMap<Integer, ActionScheduleItem>());
		type = ALERT_ACTION_LIST;
	}
	
	public ActionSchedule(int id, String name, String description, boolean enabled)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.enabled = enabled;
		schedule_items = Collections.synchronizedSortedMap(new TreeMap<Integer, ActionScheduleItem>());
		type = ALERT_ACTION_LIST;
	}
	
	public ActionSchedule(int id, String name, String description, boolean enabled, SortedMap<Integer, ActionScheduleItem> items)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		// The caller's map is stored as given, so later changes on either side show up on both. It
		// is not wrapped in a synchronized map here.
		this.schedule_items = items;
		this.enabled = enabled;
		type = ALERT_ACTION_LIST;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setDescription(String description)
	{
		this.description = description;	
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public boolean getEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public int getType()
	{
		return type;
	}
	
	public SortedMap<Integer, ActionScheduleItem> getActionScheduleItems()
	{
		return schedule_items;
	}
	
	/**
	 * Returns null when no item has that id.
	 */
	public ActionScheduleItem getActionScheduleItem(int id)
	{
		return (ActionScheduleItem)schedule_items.get(id);
	}
	
	/**
	 * An item whose id is already present replaces the old one.
	 */
	public void addActionScheduleItem(ActionScheduleItem item)
	{			
		schedule_items.put(item.getId(), item);
	}
	
	public void remove(int id)
	{
		schedule_items.remove(id);
	}
	

	/**
	 * Sets every item's repeat count back to zero and clears its performed flag, so the start
	 * delay applies again on the next trigger.
	 */
	public void resetCount()
	{
		Iterator iterator = schedule_items.values().iterator();
		
		while(iterator.hasNext())
		{
			ActionScheduleItem item = (ActionScheduleItem)iterator.next();
			item.resetCount();
		}
	}
	
	/**
	 * Each item decides for itself whether to fire. This schedule's id goes along so that a
	 * SCHEDULED_ACTION_LIST item can look up the list's shared alert instance.
	 */
	public void performAction(int alert_id, Date alert_date, EmailMessage msg, Date alert_time, int alertInst_id, int list_type)
	{
		Iterator iterator = schedule_items.values().iterator();
		
		while(iterator.hasNext())
		{
			ActionScheduleItem item = (ActionScheduleItem)iterator.next();
			item.performAction(alert_id, alert_date, msg, alert_time, alertInst_id, getName(), list_type, id);
		}
	}
	
	public void performCustomNotifications(int alert_id, EmailMessage msg, Date alert_date,Date alert_time, int alertInst_id)
	{
		Iterator iterator = schedule_items.values().iterator();
		
		while(iterator.hasNext())
		{
			ActionScheduleItem item = (ActionScheduleItem)iterator.next();
			item.performCustomNotifications(alert_id, msg, alert_date,alert_time, alertInst_id, getName());
		}
	}
	
	/**
	 * An item sends its clear action only if its alarm action fired since its last reset, and
	 * every item resets afterwards.
	 */
	public void clearCustomNotifications(int alert_id, EmailMessage alert_msg, Date alert_time, int alert_inst_id, boolean disabled_alert)
	{
		Iterator iterator = schedule_items.values().iterator();
		
		while(iterator.hasNext())
		{
			ActionScheduleItem item = (ActionScheduleItem)iterator.next();
			item.clearCustomNotifications(alert_id, alert_msg, alert_time, alert_inst_id, disabled_alert, getName());
		}
	}
	
	public void performClearAction(int alert_id, EmailMessage alert_msg, Date alert_time, int alertInst_id, boolean disabled_alert )
	{
		Iterator iterator = schedule_items.values().iterator();
		
		while(iterator.hasNext())
		{
			ActionScheduleItem item = (ActionScheduleItem)iterator.next();
			item.performClearAction(alert_id, alert_msg, alert_time, alertInst_id, disabled_alert, getName());
		}
	}

}
