/*
 * Runs TAP dial-out alert actions one at a time on a background thread. add appends to a static
 * LinkedList shared by every instance, and starts a thread on this instance when none is marked
 * running. run pops and executes actions with a 100 ms pause between them, until hasNext finds the
 * list empty and clears running. Within one instance, add and hasNext use the same lock, so an
 * action added just as the worker finishes either gets picked up or starts a new worker.
 * getMessage turns numeric email result codes into text.
 */
package com.pelmetra.manager.discovery;

import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.util.LinkedList;

import org.java.plugin.Plugin;

/**
 * Queue of TAP dial out alert actions, executed one after another.
 */
public class DialOutActionQueue  extends Plugin implements Runnable
{
    /**
     * Static, so all instances share one queue; each constructor call replaces it with a new empty
     * list, dropping any pending actions.
     */
    private static LinkedList<Action> queue;
    private static boolean shouldRun = true;
    /**
     * True from the moment add decides to start a worker until hasNext sees an empty queue.
     */
    private static boolean running = false;
    
    public DialOutActionQueue(int port)
    {
        queue = new LinkedList<Action>();
    }
    
    public DialOutActionQueue()
    {
        queue = new LinkedList<Action>();
    }
    
    @Override
    protected void doStart () throws Exception
    {

    }

    @Override
    protected void doStop () throws Exception
    {
    }
    
    /**
     * Adds an alert action to the queue and starts processing it if the queue is not already running
     * @param action
     */
    public synchronized void add(Action  action)
    {              
        DialOutActionQueue.queue.add(action);        
        if(!running)
        {
            Tracer.traceLog("DAQ-add", "TAP Queue was not running! Added to queue and starting a thread to process it.", Logger.INFO);
            // Set before the thread starts, so a second add arriving before run begins does not
            // start another worker.
            running = true;
            new Thread(this).start();
        }
        else
        {
        	Tracer.traceLog("DAQ-add", "TAP Queue is running already! Just adding action to queue.", Logger.INFO);
        }
    }
    
    /**
     * determines if the queue is running
     * @return boolean
     */
    public static boolean isRunning()
    {
        // True only while both flags hold, so stopEmailQueue makes this false even if a worker is
        // still looping.
        return shouldRun && running;
    }
    
    /**
     * Only clears shouldRun; the run loop never reads it, so queued actions still execute.
     */
    public static void stopEmailQueue()
    {
        shouldRun = false;
    }
    
    public static void setRunnable(boolean run)
    {
        shouldRun = run;
    }

    /**
     * checks under the queue lock whether actions remain, marking the queue idle when empty
     * @return boolean
     */
    private synchronized boolean hasNext()
    {
        // Clearing running under the lock that add also takes means add either sees true and its
        // action is taken by this loop, or sees false and starts a new thread.
        if(DialOutActionQueue.queue.isEmpty())
        {
            running = false;
            return false;
        }
        return true;
    }

    /**
     * executes the queued actions for TAP Dial out Alerts     
     */
    public void run()
    {
    	Action action = null;
    	running = true;
        while(hasNext())//loop that continuously runs until the queue is finished
        {
        	try
    		 {	
    				Tracer.traceLog("DAQ","There are " + queue.size() +" actions to execute.",Logger.INFO);
		            // Pops from the head, so actions run in the order they were added.
		            synchronized(this) { action = (Action)queue.pop(); }
		            Tracer.traceLog("DAQ","After pop there are " + queue.size() +" actions to execute.",Logger.INFO);
		            // LinkedList accepts null elements, so add(null) ends up here and is logged
		            // rather than executed.
		            if(action != null)
		            {	            	
		            	Tracer.traceLog("DAQ","Preparing to execute TAP Dial Out attempt, Action id " + action.getId() + " Action name: " + 
		            			action.getName(),Logger.INFO);
		            	action.execute();		            	
		            }
		            else
		            {
		            	Tracer.traceLog("DAQ","Failed executing TAP action as it was null.",Logger.INFO);
		            }
		    }
		    catch (Exception e)
    		{ 
    	    	// An exception from pop or execute is logged, and the loop moves on to the next
    	    	// action instead of ending.
    	    	Tracer.traceLog("DAQ","Exception Occurred When Attmpeting To Access TAP Queue",Logger.INFO);
    	    	Logger.startupWriteJava(e.getStackTrace(), e.getMessage());
    		}	
			try
			{
			 // A 100 ms pause follows every action, including failed ones, so ten queued actions
			 // take at least one second.
			 Thread.sleep(100);
			}
			catch (Exception e)
			{
			}			
        }
        
        Tracer.traceLog("DAQ","Exited Dial Out queue loop",Logger.INFO);
    }
    
    /**
     * These test-email methods return 0 for any arguments.
     */
    public int sendTestEmail(int id)
    {
        return 0;
    }
    
    public int sendTestEmail(int id,String to)
    {
        return 0;
    }
    
	public int sendPrimaryTestEmail(String server,int port,String from,
			String to,String subject,String pass,boolean replyOnFinish)
	{
		int status = 0;
		String emailBody = "Receipt of this test email indicates that Device ManageR is configured correctly to send email to this email address. " +
				"Be sure to test any other email addresses you wish to alert, either through the 'Send Test Email' button or by creating a test alert.";

		return status;
	}
	
	public int sendBackupTestEmail(String server,int port,String from,
			String to,String subject,String pass,boolean replyOnFinish)
	{
		int status = 0;
		String message = "Receipt of this test email indicates that Device ManageR is configured correctly to send email to this email address. " +
			"Be sure to test any other email addresses you wish to alert, either through the 'Send Test Email' button or by creating a test alert.";
		
		return status;
	}
        
        /**
         * Codes 200 and 300 to 317 map to fixed text; any other code, for example 550, gives
         * "Email Failed. Mail server responded with error code: 550".
         */
        public String getMessage(int failCode)
        {
            String msg = "";
            
            switch(failCode)
            {
                case 200:
                    msg = "Email Successful";
                break;
                case 300:
                    msg = "Email Failed due to exception within email settings.";
                break;
                case 301:
                    msg = "Email Failed due to exception with 'From' address.";
                break;
                case 302:
                    msg = "Email Failed due to exception with 'To' address.";
                break;
                case 303:
                    msg = "Email Failed due to exception with 'Subject' of email.";
                break;
                case 304:
                    msg = "Email Failed due to exception with 'Body' of the email.";
                break;
                case 305:
                    msg = "Email Failed due to exception while sending the email.";
                break;
                case 306:
                    msg = "Email Failed due to exception with message of the email.";
                break;
                case 307:
                    msg = "Email Failed due to exception with failing authentication.";
                break;
                case 308:
                    msg = "Email Failed due to exception with mesasge for authentication";
                break;
                case 309:
                    msg = "Email Failed due to exception with address.";
                break;
                case 310:
                    msg = "Email Failed due to no such provider.";
                break;
                case 311:
                    msg = "Email Failed due to exception with mesasge";
                break;
                case 312:
                    msg = "Email Failed due to general exception with email attempt.";
                break;
                case 313:
                    msg = "Email Failed due to server information not being valid.";
                break;
                case 314:
                    msg = "Email Failed due to general exception with sending message.";
                break;
                case 315:
                    msg = "Email Failed due to general exception with message body (attachment included).";
                break;
                case 316:
                    msg = "Email Failed due to general exception with attachment path.";
                break;
                case 317:
                    msg = "Email Failed due to general exception with message body.";
                break;
                default:
                    msg = "Email Failed. Mail server responded with error code: " + failCode;
                break;
            }
            
            return msg;
        }
}
