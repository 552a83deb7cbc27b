/*
 * Keeps one ActionQueue per key and sends each added action to the queue for its key, starting a
 * thread for that queue when it is idle. The keys are built by creating an instance of every
 * plugin class from MainServer.getPlugins(): a positive getQueueType() becomes the key as text, so
 * plugins that share a queue type share one queue and their actions run one after another.
 * Otherwise getType() is the key. add looks up the queue-type text first and falls back to
 * getTypeString().
 */
package com.pelmetra.manager.alerts.actions;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class ActionQueueHolder {
 
 private SortedMap<String,ActionQueue> queues;
    public ActionQueueHolder(){
      // A synchronized TreeMap, so keys are kept in string order and single calls are thread-safe.
      queues = Collections.synchronizedSortedMap(new TreeMap());
      initializeQueues();
    }
    public void initializeQueues(){
      try{
         SortedMap plugins = MainServer.getPlugins(); 
         if (plugins != null){
            Iterator iter = plugins.keySet().iterator();
            while (iter.hasNext()){
               String key = (String)iter.next();
               Tracer.traceLog("initializeQueues", "Creating action queue for: " + key, Logger.INFO);
               if (key!= null){
                  Class action = (Class)plugins.get(key);
                  if (action != null) {
                   try{
                     // Needs a public no-argument constructor; if one plugin fails to instantiate,
                     // that is logged and the other plugins are still processed.
                     Action a = (Action)action.newInstance();
                     int queueType = a.getQueueType();
                     if (queueType > 0){
                        // Example: queue type 4 gives the key "4". If a later plugin yields the
                        // same key, its new queue replaces the earlier one.
                        queues.put(queueType+"", new ActionQueue());                 
                     } else {
                        queues.put(a.getType(), new ActionQueue());
                     }
                   }catch(Exception e){
                     Tracer.traceLog("initializeQueues", "Exception occurred while creating action queue for: " + key, Logger.INFO);
                     Logger.writeJava(e.getStackTrace(),e.getMessage());
                   }
                  }
               }
            }
         }
         // This loop only logs the keys that were created.
         Iterator queueKeys = queues.keySet().iterator();
         Tracer.traceLog("initializeQueues", "There are " + queues.size() + " queues", Logger.INFO);
         while(queueKeys.hasNext()){
            String key = (String)queueKeys.next();
            Tracer.traceLog("initializeQueues", "queue: " + key, Logger.INFO);
         }
           
      }catch(Exception e){
        Tracer.traceLog("initializeQueues", "Exception occurred while loading queues", Logger.INFO);
        Logger.writeJava(e.getStackTrace(),e.getMessage());
      }
    }
  
  public synchronized void add(Action a){
  try{
		  Tracer.traceLog("AQH-add", "Adding action, " + a.getName() + 
		                  " with type " + a.getType() +  " to queue " + a.getQueueType(), Logger.INFO);
		
		  // Example: queue type 2 looks up "2". Queue type 0 looks up "0", but the branch below
		  // then uses the type string instead.
		  ActionQueue queue = queues.get(a.getQueueType()+"");
		  
		  if (a.getQueueType() == 0 || queue == null){
		     // The fallback key is getTypeString(), while initializeQueues stored type-keyed
		     // queues under getType(); for NoAction these are "No Action" and "NoAction".
		     queue = (ActionQueue)queues.get(a.getTypeString());
		  }
		  
		  if(queue != null){
		     queue.add(a);
        Tracer.traceLog("AQH-add",
                      "there are now "+ queue.getSize() + " actions in the queue", Logger.INFO);
		     if (!queue.isRunning()){
		        Tracer.traceLog("AQH-add",
		                    "Action Queue for " + a.getType() +   " was not running! Added to queue and calling run to start processing." , Logger.INFO);
		                    
		        Tracer.traceLog("AQH-add", "started action queue: " + a.getQueueType(), Logger.INFO);
		        // A new Thread wraps the queue each time it is idle, because ActionQueue.run
		        // returns once its list is empty.
		        Thread actionQueue = new Thread(queue);
	    	    actionQueue.start();
		     } else {
		     Tracer.traceLog("AQH-add",
		                    "Action Queue for " + a.getTypeString() +   " is running already! Just adding action to queue."  , Logger.INFO);
        
		     }
		     if (a.getQueueType() != 0 && queue != null){
		        // Stores the queue again under the queue-type text when the type is nonzero,
		        // otherwise under getType(), which can add a second key for a queue found by
		        // getTypeString().
		        queues.put(a.getQueueType()+"", queue);
		     } else {
             queues.put(a.getType(), queue);
		     }
  	    } else {
         Tracer.traceLog("AQH-add",
                    "there was no queue to add the action to", Logger.INFO);
  	    }
    }catch(Exception e){
     // Any exception, including one from a null action, is logged here and does not reach the
     // caller.
     Tracer.traceLog("AQH-add",
                    "Exception occurred.", Logger.INFO);
     Logger.writeJava(e.getStackTrace(),e.getMessage());
    }
  }
} //end class ActionQueueHolder
