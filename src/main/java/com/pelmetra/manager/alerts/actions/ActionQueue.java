/*
 * Holds a first-in, first-out list of actions and works through it on a thread, executing each in
 * turn with a 100 ms pause after each one. add and queueIsEmpty lock this object, and run pops
 * under the same lock but calls execute outside it, so new actions can be added while one is
 * running. The loop ends once the list is found empty, and ActionQueueHolder starts a new thread
 * on the queue when a later add sees isRunning return false.
 */
package com.pelmetra.manager.alerts.actions;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.UnoptimizedDeepCopy;

import java.util.LinkedList;

public class ActionQueue extends Thread implements Runnable {

   private LinkedList<Action> queue;
   private boolean shouldRun = true;
   private boolean running = false;

   public ActionQueue() {
      queue = new LinkedList<Action>();
  }

  /**
   * adds a copy of the specified Action to the queue
   * @param ea Action to be added to the queue
   */
  public synchronized void add(Action ea) {
   try{
      // The entry queued is the object returned by UnoptimizedDeepCopy.copy, not ea itself; if
      // copying throws, the failure is logged and nothing is queued.
      Action tempA = (Action) UnoptimizedDeepCopy.copy(ea);
      queue.add(tempA);
   }catch(Exception e){
    Tracer.traceLog("AQ-add", "Exception occurred while attempting to add action", Logger.INFO);
    Logger.writeJava(e.getStackTrace(),e.getMessage());
   }
  }
  
  public boolean isRunning(){
      // True only while a run loop is active and shouldRun has not been cleared;
      // ActionQueueHolder.add starts a new thread whenever this is false.
      return shouldRun && running;
  }
  
  public void stopQueue(){
    // The run loop does not read this flag; clearing it only makes isRunning return false.
    shouldRun = false;
  }
  
  public void setRunnable(boolean flag){
   this.shouldRun = flag;
  }

  /**
   * Executes the queued actions one after another until the queue is empty.
   */
  public void run() {
      Action currentA = null;
      // Set here and cleared when the loop exits, so isRunning is false again as soon as the list
      // drains.
      running = true;
  		try{
  		   while (!queueIsEmpty()) {
  		      try {
               synchronized (this) {
               Tracer.traceLog("AQ", "There are " + queue.size() + " actions to execute.", Logger.INFO);
  		         // The pop happens inside the lock so it cannot interleave with add; pop throws on
  		         // an empty list, which the inner catch logs.
  		         currentA = queue.pop();
               Tracer.traceLog("AQ", "After pop there are " + queue.size() + " actions to execute.", Logger.INFO);
               }
  		         if (currentA != null) {
                   Tracer.traceLog("AQ",
                        "Preparing to execute, Action id " + currentA.getId() + " Action name: " + currentA.getName() + " has notifid: " + currentA.getLogId(), Logger.INFO);
                  String status = currentA.execute(); 
                   Tracer.traceLog("AQ",
                        "Execute returned: " + status, Logger.INFO);
  		         }else{ 
  		            Tracer.traceLog("AQ", "Failed executing action as it was null.", Logger.INFO);
  		         }
  		      } catch (Exception e) {
                  // An exception from pop or execute is logged and the loop moves on to the next
                  // queued action, so one failing action does not stop the queue.
                  Tracer.traceLog("AQ", "Exception Occurred When Attmpeting To Access Action Queue", Logger.INFO);
                  Logger.startupWriteJava(e.getStackTrace(),e.getMessage());
             }
  		      
            try{
  		      	// Pauses 100 ms between actions; an interrupt here is ignored.
  		      	Thread.sleep(100);
            }catch(Exception e){}
  		   }	
  		}catch(Exception q){
        Tracer.traceLog("AQ", "Exception Occurred When Attmpeting To Add To Queue", Logger.INFO);
        Logger.startupWriteJava(q.getStackTrace(),q.getMessage());
  		}
      Tracer.traceLog("AQ", "Exited queue loop", Logger.INFO);
      running = false;
  }
  
  private synchronized boolean queueIsEmpty(){
    return queue.isEmpty();
  }

  public int getSize(){
    return queue.size();
  }
}
