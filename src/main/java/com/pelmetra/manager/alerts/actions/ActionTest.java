/*
 * Runs one action's execute on its own thread as a test and sets ActionTester's shared static flag
 * for the duration of the run. The resulting status is split into a code and a message for logging
 * only; nothing is returned.
 */
package com.pelmetra.manager.alerts.actions;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

class ActionTest implements Runnable {

   Action action;
   public ActionTest(){
      action = new NoAction();
   }
   
   public ActionTest(Action action){
      this.action = action;
   }

    public void run(){
    ActionTester.setTesting(true);
    String status = "";
      try{   
         status = action.execute();
      }catch(Exception x){
         Tracer.traceLog("ActionTest","Exception in test action");
         Logger.writeJava(x.getStackTrace(),x.getMessage());

         // A thrown exception is replaced by this message, which contains no "-" before its end
         // text, so it is logged whole.
         status = "Exception occurred during test. Please verify Device ManageR has latest version of action plugin.";
      }
      
      ActionTester.setTesting(false);
      String code = "";
      String msg = "";
      // The dash must come after index 0. Example: "300-Done" gives code "300" and msg "Done",
      // while "-x" is logged unsplit.
      if (status != null && status.indexOf("-") > 0){
        code = status.substring(0,status.indexOf("-"));
        msg = status.substring(status.indexOf("-")+1);
        Tracer.traceLog("ActionTest","returning from test with code: " + code + " msg: " + msg);
      } else {
         Tracer.traceLog("ActionTest","returning from test with: " + status);
      }
    }

}
