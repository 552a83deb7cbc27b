/*
 * Runs a background loop that drains a queue of Email objects, hands each to an SMTPSender, and
 * records the returned status code against the message's notification id through DBLogger.
 * Producers call add, which locks the instance, while run polls the queue every sleep seconds and
 * pops under the same lock. The queue, sleep time, run flags and current EmailSettings are static,
 * so every instance shares them, and each constructor call replaces the queue and reloads the
 * settings. Test mails bypass the queue and go straight through the configured primary or backup
 * server with notification id -1.
 */
package com.pelmetra.manager.smtp;

import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.logger.Tracer;

import java.util.LinkedList;

public class EmailQueue implements Runnable 
{
    /**
     * Static and reassigned by each constructor, so all instances work on the list most recently
     * created.
     */
    private static LinkedList<Email> queue;  
     /**
      * Polling interval in seconds, multiplied by 1000 for Thread.sleep in run.
      */
     private static int sleep;
     private SMTPSender sender;
     /**
      * Volatile, so a change made by stopEmailQueue or setRunnable on another thread is seen by
      * the loop in run. It stays false until setRunnable(true) is called.
      */
     private static volatile boolean shouldRun = true;
     /**
      * Set true on entering run and false on leaving it.
      */
     private static boolean running = false;
     private static EmailSettings emailSettings;
     public static String testSubject = "Test Message";

     public EmailQueue(int sleep) {
         queue = new LinkedList<Email>();
         // Assigns the static field through this, so the most recently constructed queue sets the
         // interval for all.
         this.sleep = sleep;
         this.sender = new SMTPSender();

         emailSettings = new EmailSettings();
     }

     public EmailQueue() {
         queue = new LinkedList<Email>();
         // Defaults to polling once a second.
         this.sleep = 1;
         this.sender = new SMTPSender();
         emailSettings = new EmailSettings();
     }

     /**
      * Synchronized on this instance, the same monitor run takes around pop, so an add and a pop
      * never run at the same time on one instance.
      */
     public synchronized void add(Email email) {
         this.queue.add(email);
     }

     public synchronized void add(EmailMessage email){
         this.add(new Email(email));
     }

     /**
      * True only while run's loop is active and no stop has been requested. stopEmailQueue makes
      * it false at once, even though the loop may still be sleeping.
      */
     public static boolean isRunning() {
         return shouldRun && running;
     }

     public static void stopEmailQueue()
     {
         shouldRun = false;
     }

     public static void setRunnable(boolean run)
     {
         shouldRun = run;
     }
     
     public static EmailSettings getEmailSettings()
     {
         return emailSettings;
     }
     
     public static void updateEmailSettings()
     {
         emailSettings = new EmailSettings();
     }

     @Override
     public void run() {
         running = true;
         while(shouldRun){
             // Waits in sleep-second steps while the queue is empty. An interrupt restores the
             // thread's interrupt flag, so both this loop and the check below end the run.
             while(shouldRun && this.queue.isEmpty() && !Thread.currentThread().isInterrupted())
             {
                 try 
                 {
                     Thread.sleep(this.sleep * 1000);
                 } catch(InterruptedException e){
                     Thread.currentThread().interrupt();
                 }
             }
             if(!shouldRun || Thread.currentThread().isInterrupted()) {
                 break;
             }
             try {
                 Email email;
                 // Takes the oldest Email under the same lock that add uses.
                 synchronized(this) {
                     email = this.queue.pop();
                 }
                     
                 // send returns a status code that getMessage turns into text; 200 reads as
                 // success.
                 int success = this.sender.send(email.getRecipient(),
                         email.getSubject(), email.getBody(), email.getNotifInstId(), email.getAttachmentFiles());
                     String message = getMessage(success);
                     Tracer.traceLog("EQ", "Logging of email attempt to " + email.getRecipient() + "... notif_inst_id: " + email.getNotifInstId(), com.pelmetra.manager.logger.Logger.INFO);
                     // Negative ids, such as the -1 used for test sends, are only traced and never
                     // written back through DBLogger.
                     if(email.getNotifInstId() >= 0) {
                         DBLogger.updateNotification("NotifyContact", email.getNotifInstId(), success, message);
                     }
                     else {
                         Tracer.traceLog("EQ", "Unable to log as notification id was invalid: " + email.getNotifInstId());
                     }
             }
             catch (Exception e) {
                 // Any failure for this Email is logged, and the loop moves on to the next one;
                 // the popped Email is not put back.
                 Tracer.traceLog("EQ", "Exception in email queue");
                 com.pelmetra.manager.logger.Logger.writeJava(e.getStackTrace(), e.getMessage());
             }
         }
         running = false;
     }

     /**
      * i == 1 sends through the primary server to its configured test recipient; any other value
      * uses the backup server and backup recipient.
      */
     public int sendTestEmail(int i){
         int result = 0;
         if (i == 1) {
             Tracer.traceLog("sendTestEmail", "sending test email to: " + emailSettings.getPrimaryRecipient() + " through: " 
                 + emailSettings.getServer(), com.pelmetra.manager.logger.Logger.INFO);
             result = sendPrimaryTestEmail(emailSettings.getServer(), emailSettings.getPort(), emailSettings.getSender(), emailSettings.getPrimaryRecipient(), 
                 emailSettings.getUserName(), emailSettings.getPassword(), emailSettings.getUseSSL());
         }
         else {
             Tracer.traceLog("sendTestEmail", "sending test email to: " + emailSettings.getBackupRecipient() + " through: " 
                 + emailSettings.getBackupServer(), com.pelmetra.manager.logger.Logger.INFO);
             result = sendBackupTestEmail(emailSettings.getBackupServer(), emailSettings.getBackupPort(), emailSettings.getBackupSender(), emailSettings.getBackupRecipient(), 
                 emailSettings.getBackupUserName(), emailSettings.getBackupPassword(), emailSettings.getBackupUseSSL());
         }
         return result;
     }

     /**
      * Only i == 1 sends, using the primary server with the given recipient; any other i sends
      * nothing and returns 0.
      */
     public int sendTestEmail(int i, String recipient){
         int result = 0;
         if (i == 1) {
             Tracer.traceLog("sendTestEmail", "sending test email to: " + recipient + " through: " 
                 + emailSettings.getServer(), com.pelmetra.manager.logger.Logger.INFO);
             result = sendPrimaryTestEmail(emailSettings.getServer(), emailSettings.getPort(), emailSettings.getSender(), recipient, 
                 emailSettings.getUserName(), emailSettings.getPassword(), emailSettings.getUseSSL());
         }
         
         return result;
     }

     /**
      * Sends synchronously outside the queue, with notification id -1, and returns the sender's
      * status code.
      */
     public int sendPrimaryTestEmail(String server, int port, String from, String recipient, String user, String password, boolean useSSL) {
    	 int i = this.sender.send(server, port, from, recipient, user, password, testSubject, "Receipt of this test email indicates that Device ManageR is configured correctly to send email to this email address. Be sure to test any other email addresses you wish to alert, either through the 'Send Test Email' button or by creating a test alert.", -1, useSSL);
         return i;
     }
     
     public int sendBackupTestEmail(String server, int port, String from, String recipient, String user, String password, boolean useSSL) {
    	 int i = this.sender.send(server, port, from, recipient, user, password, testSubject, "Receipt of this test email indicates that Device ManageR is configured correctly to send email to this email address. Be sure to test any other email addresses you wish to alert, either through the 'Send Test Email' button or by creating a test alert.", -1, useSSL);
         return i;
     }
     
     /**
      * Maps a sender status code to log text: 200 is success and 300 to 317 name the failing
      * stage. Any other code is reported as a mail server code; for example, 550 gives "Email
      * Failed. Mail server responded with error code: 550".
      */
     public String getMessage(int status_code) {
         String returnValue = "";
         switch(status_code) {
             case 200:
                 returnValue = "Email Successful";
                 break;
             case 300:
              returnValue = "Email Failed due to exception within email settings.";
              break;
             case 301:
              returnValue = "Email Failed due to exception with 'From' address.";
              break;
             case 302:
              returnValue = "Email Failed due to exception with 'To' address.";
              break;
             case 303:
              returnValue = "Email Failed due to exception with 'Subject' of email.";
              break;
             case 304:
              returnValue = "Email Failed due to exception with 'Body' of the email.";
              break;
             case 305:
              returnValue = "Email Failed due to exception while sending the email.";
              break;
             case 306:
              returnValue = "Email Failed due to exception with message of the email.";
              break;
             case 307:
              returnValue = "Email Failed due to exception with failing authentication.";
              break;
             case 308:
              returnValue = "Email Failed due to exception with connecting with mail server.";
              break;
             case 309:
              returnValue = "Email Failed due to exception with address.";
              break;
             case 310:
              returnValue = "Email Failed due to no such provider.";
              break;
             case 311:
              returnValue = "Email Failed due to exception with mesasge";
              break;
             case 312:
              returnValue = "Email Failed due to general exception with email attempt.";
              break;
             case 313:
              returnValue = "Email Failed due to server information not being valid.";
              break;
             case 314:
              returnValue = "Email Failed due to general exception with sending message.";
              break;
             case 315:
              returnValue = "Email Failed due to general exception with message body (attachment included).";
              break;
             case 316:
              returnValue = "Email Failed due to general exception with attachment path.";
              break;
             case 317:
              returnValue = "Email Failed due to general exception with message body.";
              break;
                 default:
                     returnValue = "Email Failed. Mail server responded with error code: " + status_code;
                     break;
         }
         return returnValue;
     }
     
     /**
      * Returns the shared polling interval in seconds.
      */
     public static int getSleepTime()
     {
         return sleep;
     }

 }
