/*
 * Starts action tests in the background and returns a fixed status string at once, without waiting
 * for the result. testInProgress is static, so every instance sees the same flag, which ActionTest
 * sets around execute.
 */
package com.pelmetra.manager.alerts.actions;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

public class ActionTester{

   public Action action;
   public static boolean testInProgress = false;
   public ActionTester(){
      action = new NoAction();
   }
   public void setAction(Action action){
      this.action = action;
   }
   public String startTest(){
      String status = "";
      try{   
         ActionTest at = new ActionTest(action);
         Thread test = new Thread(at);
         test.start();
         // Returned before the test thread finishes; it uses the same code-dash-message form that
         // ActionTest splits.
         status = "300-Test attempt is about to begin. Please note that it may take up to 2 minutes for completion.";
      }catch(Exception x){
         Tracer.traceLog("ActionTester","Exception in staring thread for test action");
         Logger.writeJava(x.getStackTrace(),x.getMessage());

         status = "300-Exception occurred during test. Please verify Device ManageR has latest version of action plugin.";
      }
      return status;
   }
   public boolean isTesting(){
      return testInProgress;
   }

   /**
    * Called by ActionTest at the start and end of a run, so isTesting reports a test running from
    * any ActionTester.
    */
   public static void setTesting(boolean test){
      testInProgress = test;
   }
}
