/*
 * Runs one queued action on a pool thread and writes its outcome back to the notification row
 * given by notifid. DialOut, GSM and any action with a positive queue type go to MainServer's
 * action queue instead of running here, so this class records no result for them. For actions it
 * executes, the returned text is split at its first hyphen into a numeric code and a message. An
 * exception or NoSuchMethodError during execution records code 300.
 */
package com.pelmetra.manager.alerts;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;

import java.util.Date;

class ActionWorkerThread implements Runnable
{
	Action action;
	EmailMessage msg;
	int notifid;
	boolean customEmail;
	
	int asched_id;
	Date alert_time;
	int alert_id;
	int alertInst_id;
	String asched_name;
	boolean disabled_alert;
	EmailMessage alert_msg;
	
	
	/**
	 * notifid -1 means no notification row exists. The error path still passes it to
	 * updateNotification, but the normal path skips the update.
	 */
	public ActionWorkerThread(Action action, int notifid)
	{
		customEmail = false;
		this.action = action;
		this.notifid = notifid;
	}
	
	public ActionWorkerThread(Action action, EmailMessage msg, int notifid)
	{
		this.action = action;
		this.msg = msg;
		this.notifid = notifid;
		this.customEmail = true;
	}
	
	/**
	 * Fills only the clear-related fields, and action stays null.
	 */
	public ActionWorkerThread(int asched_id, Date alert_time, int alertInst_id,int alert_id2,
			String asched_name, boolean disabled_alert, EmailMessage alert_msg) {
		this.asched_id = asched_id;
		this.alert_time = alert_time;
		this.alert_id = alert_id2;
		this.alertInst_id = alertInst_id;
		this.asched_name = asched_name;
		this.disabled_alert = disabled_alert;
		this.alert_msg = alert_msg;
	}

	public void run()
	{
		try
		{
			Tracer.traceLog("ActionWorkerThread","Executing action " + action.getId() + " " + action.getName());
			Tracer.traceLog("ActionWorkerThread","passed notifid: " + notifid);
			String message = "";
			boolean err = false;
			try
			{
				// A null action type throws here and is handled like any other execution failure.
				if(action.getType().compareToIgnoreCase("DialOut") == 0 || action.getType().compareToIgnoreCase("GSM")==0||action.getQueueType()>0)
				{
					Tracer.traceLog("ActionWorkerThread","adding to action queue.");
					MainServer.addToActionQueue(action);
				}
					
				else
					message = action.execute();
			}
			catch(NoSuchMethodError nsme)
			{
				Tracer.traceLog("ActionWorkerThread","No Such Method exception within executing action.",Logger.INFO);
				Logger.writeJava(nsme.getStackTrace(), nsme.getMessage());
				DBLogger.updateNotification(action.getType(), notifid, 300, "Exception With Plugin");
				err = true;
			}
			catch(Exception e)
			{
				Tracer.traceLog("ActionWorkerThread","Exception within executing action.",Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
				DBLogger.updateNotification(action.getType(), notifid, 300, "Exception With Plugin");
				err = true;
			}
			// For most executed types, every non-empty result is recorded. For example, "200-Sent"
			// gives code 200 and message Sent, and a non-numeric code keeps the default of 1.
			if(!err && notifid > -1 && action.getType()!= null &&
					( action.getType().compareToIgnoreCase("NotifyContact") != 0 ) &&
					( action.getType().compareToIgnoreCase("AxisImagePull")!= 0 ) &&
					( action.getType().compareToIgnoreCase("DialOut")!= 0 )&&
					( action.getType().compareToIgnoreCase("GSM")!= 0 ) && action.getQueueType()==0)
			{
				Tracer.traceLog("ActionWorkerThread","message returned: " + message + " for " + action.getName());
				if(message != null && message.compareToIgnoreCase("") != 0)
				{
					// A result without a hyphen makes substring throw. The outer catch then only
					// logs it, and no status is recorded.
					String code = message.substring(0,message.indexOf("-"));
					String mess = message.substring(message.indexOf("-") + 1);
					Tracer.traceLog("ActionWorkerThread", "code: " + code + " message: " + mess);
				int c = 1;
				try
				{
					c = Integer.parseInt(code);
				}
				catch(Exception e)
				{
				}
			  DBLogger.updateNotification(action.getType(), notifid, c, mess);
				}
				
			}
			else if(!err && notifid > -1 && (message != null && message.compareToIgnoreCase("") != 0) &&
					( action.getType().compareToIgnoreCase("DialOut") != 0 )&&
					( action.getType().compareToIgnoreCase("GSM")!= 0 ) && action.getQueueType()==0)
			{
				try
				{
				String code = message.substring(0,message.indexOf("-"));
		  	String mess = message.substring(message.indexOf("-") + 1);

		  	int c = 1;
		  	try
		  	{
		  		c = Integer.parseInt(code);
		  	}
		  	catch(Exception e)
		  	{
		  		
		  	}
		  	if(c >= 300)
		  		DBLogger.updateNotification(action.getType(), notifid, c, mess);
				}
				catch(Exception e)
				{
					
				}
		  	
			}
				
			
		}
		catch(Exception e)
		{
			Tracer.traceLog("ActionWorkerThread","Exception occurred while attempting to execute action",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}
	
		
		
}
