/*
 * Pairs an alarm action with a clear action and decides when each may fire for one alert. The
 * perform methods check a repeat limit and a time gate, log a notification row through DBLogger
 * when logging is on, and hand the action to a shared pool of worker threads, so the action runs
 * asynchronously. An item starts idle with nextPerformTime null. It becomes armed at now plus
 * startDelay, then fires and re-arms at now plus repeatInterval until maxRepeat is reached. A
 * clear call sends the clear action only if the alarm fired, then returns the item to idle. The
 * Custom variants also pass the alert's EmailMessage to the worker.
 */
package com.pelmetra.manager.alerts;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.alerts.actions.NoAction;
import com.pelmetra.manager.discovery.threads.ThreadPool;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.util.UnoptimizedDeepCopy;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ActionScheduleItem implements Serializable
{
	private int id;
	private int action_id;
	private int clear_id;
	/**
	 * Filled by setAction; an id of 0 or less gets a NoAction instead of a lookup.
	 */
	private Action alarm_action;
	private Action clear_action;
	/**
	 * Times the alarm action has fired since the last reset. It is compared against maxRepeat,
	 * where 0 means no limit.
	 */
	private int repeatCount;
	private int maxRepeat;
	/**
	 * repeatInterval and startDelay are in seconds, because they are added with Calendar.SECOND.
	 */
	private int repeatInterval;
	private int startDelay;
	private boolean performed;
	/**
	 * Time of the last perform call, whether or not it fired; getNextActionTime reads it.
	 */
	private Date lastNotified;
	/**
	 * Null means idle, and the next time check arms it at now plus startDelay.
	 */
	private Date nextPerformTime;
	/**
	 * One pool of 10 workers, shared by every item and created in the static block at the end.
	 */
	private static ThreadPool threadPool;
	
	public ActionScheduleItem(int id, int action_id, int clear_id, int maxRepeat, int repeatInterval, int startDelay)
	{
		this.id = id;
		this.action_id = action_id;
		this.clear_id = clear_id;
		this.repeatCount = 0;
		this.performed = false;
		this.lastNotified = null;
		this.nextPerformTime = null;
		setAction(action_id);
		setClearAction(clear_id);
		this.maxRepeat = maxRepeat;
		this.repeatInterval = repeatInterval;
		this.startDelay = startDelay;
	}
	
	/**
	 * Use this when copying an ActionSchedule Item
	 * 
	 *
	 */
	public ActionScheduleItem(ActionScheduleItem item)
	{
		id = item.getId();
		action_id = item.getActionId();
		clear_id = item.getClearId();
		repeatCount = 0;
		performed = false;
		lastNotified = null;
		nextPerformTime = null;
		setAction(action_id);
		setClearAction(clear_id);
		maxRepeat = item.getMaxRepeat();
		repeatInterval = item.getInterval();
		startDelay = item.getStartDelay();
	}
	
	public Date performAction(int alert_id, Date alert_date, EmailMessage alert_msg,Date alert_time, int alertInst_id, 
			String action_schedule_name, int list_type, int action_schedule)
	{
		
		// The first call after a reset only arms nextPerformTime, unless startDelay is 0 or less.
		// With startDelay 60, a call at 12:00:00 does nothing, and a call at 12:01:00 or later can
		// fire.
		if(shouldPerformAction())
		{
		
			if(action_id > 0 )
			{
				if(alarm_action.getEnabled() && alarm_action.checkSchedule(alert_date))
				{
					Tracer.traceLog("performAction","about to perform: " + alarm_action.getName(),Logger.INFO);
					int notifid = -1;
					// Only plugin-backed action types get the alert message and id pushed into
					// them before running.
					if(MainServer.getPluginClass(alarm_action.getType()) != null)
						alarm_action.updateDetails(alert_msg, alert_id, false);
					
					// Without DB logging, notifid stays -1, which makes the worker skip its normal
					// status update.
					if( !DBLogger.isStopped() && DBLogger.checkAlertsEnabled() )
					{
						if(list_type == ActionSchedule.SCHEDULED_ACTION_LIST)
						{
							// All items of one scheduled list share a single alert instance. The
							// first item to fire logs it and stores its id on the list, and later
							// items reuse that id.
							ScheduledActionList scheduled_list = (ScheduledActionList)(AlertingThread.getActionSchedule(action_schedule));
							alertInst_id = scheduled_list.getAlertInstId();
							if(alertInst_id == -1)
							{
								alertInst_id = DBLogger.logScheduledTaskAlert(action_schedule);
								scheduled_list.setAlertInstId(alertInst_id);
							}
						}
						notifid = DBLogger.logAlertNotification(getId(), alert_time, alertInst_id, 
								alert_id, action_schedule_name, false, alarm_action.getType(), alarm_action.getName(), 
								alarm_action.toString());
						alarm_action.updateLogId(notifid);
					}
					
					// Both branches hand the same worker to the pool and differ only in the trace
					// text.
					if(MainServer.getPluginClass(alarm_action.getType()) != null)
					{
						Tracer.traceLog("performAction", "Assigning Action, " + alarm_action.getName() 
								+ " with type " + alarm_action.getType() + " to WorkerThread", Logger.INFO);
						threadPool.assign(new ActionWorkerThread(alarm_action,notifid));
					}
					else
					{
						Tracer.traceLog("performAction","Assigning Action , " + alarm_action.getName() + " to WorkerThread",Logger.INFO);
						threadPool.assign(new ActionWorkerThread(alarm_action,notifid));
					}
					// Counts as fired once it is queued, even though the worker may still fail
					// later.
					performed = true;
					repeatCount++;
					AlertingThread.incNotifSent();
					AlertingThread.saveActionSchedules();
				}
				else
				{
					Tracer.traceLog("performAction","Unable to perform, " + alarm_action.getName() + ", as the action is currently disabled.",Logger.INFO);
				}
			}
			else
			{
				Tracer.traceLog("performAction","action schedule " + id + " was unable to find action " + "(" + action_id + ") to perform.",Logger.INFO);
			}
		
			// Re-arms even when the action was disabled or out of schedule, so a skipped attempt
			// still waits a full repeatInterval.
			nextPerformTime = calculateNextActionTime();
		}
		
		
		// Set on every call, including calls the gate refused.
		lastNotified = new Date();
		// Returns now plus repeatInterval whether or not anything fired; for example, interval 300
		// at 12:00:00 gives 12:05:00.
		return calculateNextActionTime();
	}
	
	public void performClearAction(int alert_id, EmailMessage alert_msg, Date alert_time, int alertInst_id, boolean disabled_alert, String action_schedule_name)
	{
		
		if(clear_action != null && clear_id > 0)
		{
			// A clear goes out only if the alarm action fired since the last reset, so an alert
			// cleared before its start delay elapsed sends nothing.
			if(clear_action.getEnabled() && performed)
			{
				int notifid = -1;
				if(MainServer.getPluginClass(clear_action.getType()) != null)
					clear_action.updateDetails(alert_msg, alert_id, true);
				if( !DBLogger.isStopped() && DBLogger.checkAlertsEnabled() )
				{
					notifid = DBLogger.logAlertNotification(getId(), alert_time, alertInst_id, 
							alert_id, action_schedule_name, false, clear_action.getType(), clear_action.getName(), 
							clear_action.toString());
					clear_action.updateLogId(notifid);
				}
				
				if(MainServer.getPluginClass(clear_action.getType()) != null)
				{
					Tracer.traceLog("performClearAction", "Assigning Action, " + clear_action.getName() + 
							" with type " + clear_action.getType() + " to WorkerThread" , Logger.INFO);
					threadPool.assign(new ActionWorkerThread(clear_action,notifid));
				}
				else
				{
					Tracer.traceLog("performClearAction", "Performing Action, " + clear_action.getName());
					threadPool.assign(new ActionWorkerThread(clear_action,notifid));
				}
				AlertingThread.incNotifSent();
				AlertingThread.saveActionSchedules();
			}
			else
			{
				Tracer.traceLog("performClearAction","Unable to perform " + clear_action.getName() + ", as the action is currently disabled or was already performed (" + performed + ").");
			}
		}
		else
		{
			Tracer.traceLog("performClearAction","action schedule " + id + " was unable to find action " + "(" + clear_id + " to perform.");
		}
			
		// Always returns the item to idle, so the next alert starts over with the start delay and
		// a zero repeat count.
		resetCount();
	}

	
	public Date performCustomNotifications(int alert_id, EmailMessage alert_msg, Date alert_date,Date alert_time, int alertInst_id,
			String action_schedule_name)
	{
		Tracer.traceLog("performCustomNotifications","from action schedule: " + action_schedule_name,Logger.INFO);
		if(shouldPerformAction())
		{
			if(alarm_action != null && action_id > 0)
			{
				if(alarm_action.getEnabled() && alarm_action.checkSchedule(alert_date))
				{
					if(MainServer.getPluginClass(alarm_action.getType()) != null)
						alarm_action.updateDetails(alert_msg, alert_id, false);
					int notifid = -1;		
					if( !DBLogger.isStopped() && DBLogger.checkAlertsEnabled() )
					{
						
						notifid = DBLogger.logAlertNotification(getId(), alert_time, alertInst_id, 
								alert_id, action_schedule_name, false, alarm_action.getType(), alarm_action.getName(), 
								alarm_action.toString());
						alarm_action.updateLogId(notifid);
					}
					Tracer.traceLog("performCustomNotifications", "Assigning Action, " + alarm_action.getName() + 
							" with type " + alarm_action.getType() + " to WorkerThread", Logger.INFO);
					// Unlike performAction, the alert message goes to the worker, and there is no
					// scheduled-list handling.
					threadPool.assign(new ActionWorkerThread(alarm_action, alert_msg, notifid));
					AlertingThread.incNotifSent();
					AlertingThread.saveActionSchedules();
					performed = true;
					repeatCount++;
					// Advanced only after a send here. A disabled or out-of-schedule action leaves
					// the item armed, so the next call tries again at once.
					nextPerformTime = calculateNextActionTime();
				}
				else
				{
					Tracer.traceLog("performCustomNotifications","Unable to perform " + alarm_action.getName() + ", as the action is currently disabled or schedule configured.");
				}
			}		
			else
			{
				Tracer.traceLog("performCustomNotification","action schedule " + id + " was unable to find action " + "(" + action_id + " to perform.");
			}
		}
		lastNotified = new Date();
		return calculateNextActionTime();
	}
	
	/**
	* Performs a clear notification when an alert is resolved
	*/
	public void clearCustomNotifications(int alert_id, EmailMessage alert_msg, Date alert_time, int alertInst_id, boolean disabled_alert, String action_schedule_name)
	{
		if(clear_action != null && clear_id > 0) 
		{
			// A disabled clear action, or an alarm that never fired, is skipped without a trace,
			// but the reset below still happens.
			if(clear_action.getEnabled() && performed)
			{
				if(MainServer.getPluginClass(clear_action.getType()) != null)
					clear_action.updateDetails(alert_msg, alert_id, true);
				int notifid = -1;		
				if( !DBLogger.isStopped() && DBLogger.checkAlertsEnabled() )
				{
					
					notifid = DBLogger.logAlertNotification(getId(), alert_time, alertInst_id, 
							alert_id, action_schedule_name, false, clear_action.getType(), clear_action.getName(), 
							clear_action.toString());
					clear_action.updateLogId(notifid);
				}
				Tracer.traceLog("clearCustomNotifications", "Assigning Action, " + clear_action.getName() + 
						" with type " + clear_action.getType() + " to WorkerThread", Logger.INFO);
				threadPool.assign(new ActionWorkerThread(clear_action, alert_msg, notifid));
				AlertingThread.incNotifSent();
				AlertingThread.saveActionSchedules();
			}
		}
		else
		{
			Tracer.traceLog("clearCustomNotifications","ActionSchedule " + id + " could not load Action " + clear_id + " to perform.");
		}
		resetCount();
	}
	
	/**
	 * Counts from lastNotified rather than from now: lastNotified 12:00:00 with repeatInterval 300
	 * gives 12:05:00. With no notification yet, it counts from the current time.
	 */
	public Date getNextActionTime()
	{
		GregorianCalendar next = null;
		if(lastNotified == null)
		{
			next = new GregorianCalendar();
		}
		else
		{
			// setTimeInMillis on the next line overwrites these constructor values.
			next = new GregorianCalendar(1970,1,1,0,0,0);
			next.setTimeInMillis(lastNotified.getTime());
		}
		
		next.add(Calendar.SECOND, repeatInterval);
		return next.getTime();
	}
	
	private Date calculateNextActionTime()
	{
		GregorianCalendar next = new GregorianCalendar();
		next.add(Calendar.SECOND, repeatInterval);
		return next.getTime();
	}
	
	public Date getFirstActionTime()
	{
		GregorianCalendar first = new GregorianCalendar();
		first.add(Calendar.SECOND, startDelay);
		return first.getTime();
	}
	
	private boolean shouldPerformAction()
	{
		boolean valid = isValidPerformTime();
		Tracer.traceLog("shouldPerformAction","Repeat Count: " + repeatCount + " MaxRepeat: " + maxRepeat +
				" Valid Perform Time " + valid,Logger.INFO);
		// maxRepeat 3 lets counts 0, 1 and 2 through, and maxRepeat 0 never limits.
		return (repeatCount < maxRepeat || maxRepeat == 0) && valid;
	}
	
	private boolean isValidPerformTime()
	{
		// The check arms the item here as a side effect.
		if(nextPerformTime == null)
			nextPerformTime = getFirstActionTime();
		
		Date current = new Date();
		if(current.compareTo(nextPerformTime) >= 0)
			return true;
		else
			return false;
	}
	
	public boolean getPerformed()
	{
		return performed;
	}
	
	public void resetCount()
	{
		// Clearing nextPerformTime puts the item back to idle, so the start delay applies again.
		repeatCount = 0;
		performed = false;
		nextPerformTime = null;
	}
	
	public void setAction(int action_id)
	{
		// Stores what UnoptimizedDeepCopy.copy returns for AlertingThread's action. The
		// updateDetails and updateLogId calls above act on that object, and the worker runs it.
		if(action_id > 0)
			alarm_action = (Action)UnoptimizedDeepCopy.copy(AlertingThread.getAction(action_id));		
		else
			alarm_action = new NoAction();
	}
	
	public void setClearAction(int clear_id)
	{
		if(clear_id > 0)
			clear_action = (Action)UnoptimizedDeepCopy.copy(AlertingThread.getAction(clear_id));
		else
			clear_action = new NoAction();
	}
	
	public int getId()
	{
		return id;
	}
	
	public int getMaxRepeat()
	{
		return maxRepeat;
	}
	
	public int getInterval()
	{
		return repeatInterval;
	}
	
	public int getStartDelay() {
		return startDelay;
	}

	public int getActionId()
	{
		return action_id;
	}
	
	/**
	 * The empty-string fallbacks apply only if an action lookup produced null.
	 */
	public String getAlertActionName()
	{
		if(alarm_action != null)
			return alarm_action.getName();
		else
			return "";
	}
	
	public String getAlertActionDescription()
	{
		if(alarm_action != null)
			return alarm_action.getDescription();
		else
			return "";
	}
	
	public String getClearActionName()
	{
		if(clear_action != null)
			return clear_action.getName();
		else
			return "";
	}
	
	public String getClearActionDescription()
	{
		if(clear_action != null)
			return clear_action.getDescription();
		else
			return "";
	}
	
	public int getClearId()
	{
		return clear_id;
	}
	
	public void setMaxRepeat(int max)
	{
		maxRepeat = max;	
	}
	
	public void setInterval(int interval)
	{
		repeatInterval = interval;
	}
	
	public void setStartDelay(int start) {
		startDelay = start;
	}

	/**
	 * Returns the same id as getId.
	 */
	public int getScheduleID() {
		return id;
	}

	/**
	 * Runs once at class load, so every perform method finds the pool ready.
	 */
	static
	{
		threadPool = new ThreadPool(10);
	}
}
