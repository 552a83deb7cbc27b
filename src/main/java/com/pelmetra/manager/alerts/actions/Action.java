package com.pelmetra.manager.alerts.actions;

import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.Contact;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.web.User;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.java.plugin.Plugin;
import org.jdom.Element;
import org.w3c.dom.Document;

/**
 * Base for every alert or scheduled action. It must stay Serializable, because ActionQueue
 * deep-copies each action through serialization before queueing it.
 */
public abstract class Action extends Plugin implements Serializable{
	public static final String NO_ACTION = "NoAction";
   public static final String NOTIFY_CONTACT_ACTION = "NotifyContact";
   public static final String AXIS_IMAGE_PULL_ACTION = "AxisImagePull";
   public static final String SIGNAL_TOWER_ACTION = "SignalTower";
   public static final String DATAPROBE_ACTION = "DataProbe";
   public static final String WEB_REQUEST_ACTION = "WebRequest";
   public static final String DIALOUT_ACTION = "DialOut";
   public static final String GSM_ACTION = "GSM";
   public static final String HEARTBEAT_ACTION = "Heartbeat";
   public static final String REPORTING_ACTION = "Reporting";
   public static final String VOICE_DIALOUT_ACTION = "VoiceDialOut";
   /**
    * ALERTING_TYPE and SCHEDULED_TYPE are separate bits, so getUsageType can return their sum, 3,
    * for an action used both ways.
    */
   public static final int ALERTING_TYPE = 1;
   public static final int SCHEDULED_TYPE = 2;
   protected int id;                   //Action id (primary key)
   protected String type;              //type of alert
   protected int retry_count;          //number of time to retry the action
   protected String name;              //name of action
   protected String description;       //description of action
   protected boolean enabled;          //flag indicating whether action is enabled
   protected int schedule_id;	         //variable holding schedule information, this is the settings if any, for enabling this action for the given device based on time of day or day of week
   /**
    * 0 means unset, and getUsageType then derives the value from the type.
    */
   protected int usageType;
   /**
    * 0 gives the action its own queue keyed by type. A positive value shares one queue, keyed by
    * that number as a string, with every other action of the same value.
    */
   protected int queueType;
   public static final int dotType = 1;
   public static final int gsmType = 2;
   public static final int speakersType = 4;
   /**
    * Static, so one version value is shared by all actions.
    */
   private static String version;

   //initialize variables
   public Action(int id, String name, String description, int retry_count,
		   boolean enabled) {
	   this.id = id;
	   this.name = name;
	   this.description = description;
	   this.retry_count = retry_count;
	   this.enabled = enabled;
	   // 0 means no schedule, and checkSchedule then allows every date.
	   this.schedule_id = 0;
	   this.usageType = 0;
	   this.queueType = 0;
   }

   /**
   * called to load xml information from document
   * @param node node of xml file with information
   * @param isFactoryFile flag indicating if it is a factory file to load or not
   */
   public abstract void loadXML(Element node,boolean isFactoryFile);

   /**
   * called to save this action to a user-readable format (XML format)
   * @param request reference to User request
   */
   public abstract void save(HttpServletRequest request);

   /**
   * called to save this action to XML format
   * @param document the XML document
   * @param element the parent element in the xml file to save this action to
   */
   public abstract org.w3c.dom.Element saveXML(Document document,org.w3c.dom.Element element);
  

  public abstract void updateDetails(EmailMessage em,int logAlertId, boolean hasRem);
  public abstract String parseDetails(String emailBody);
  

  //everything is the default 'get' method..
  public int getId()
  {
     return this.id;
  }
  public String getType()
  {
     return this.type;
  }
  public String getName()
  {
     return this.name;
  }
  public String getDescription()
  {
     return this.description;
  }
  public boolean getEnabled()
  {
     return this.enabled;
  }
  public int getRetryCount()
  {
     return this.retry_count;
  }

  public abstract String getData();
  public abstract String getTypeString();
  public abstract boolean isWhiteListed(User user);
  public abstract void updateLogId(int id);
  
  public SortedMap<String,String> getKeywords(){
  // A new map is built on every call, so a caller can change it without affecting other callers.
  SortedMap<String,String> sm = Collections.synchronizedSortedMap(new TreeMap<String,String>());
  sm.put("[ALERT_TEXT]","The text from the alert body of the associated Alert object that triggered the alert instance.");
  sm.put("[ALERT_SUBJECT]","The text from the alert subject of the associated Alert object that triggered the alert instance.");
  return sm;
  }
  
  public void checkLogSize(){}
  public void initializeLogFile(){}
  public String checkContactConflict(int contactId){
  Tracer.traceLog("Action","Called checkContractConflict...",Logger.INFO);
  return null;
  }
  /**
   * This method should be defined by each of the possible action classes and should implement the
   * specific functionality for each action.
   * @return a String indicating the result of executing the action
   */
   public abstract String execute();
  
  
  /**
   * This method should be defined by each of the possible action classes and be implemented 
   * @return a String containing the description and name of the action
   */
   public abstract String toString();

   //Should be an overidden method in each actions class.
   public String test()
   {
      return "";
   }
   
   //default ID set..
   public void setId(int id)
   {
      this.id = id;
   }

   //default name set method
   public void setName(String name)
   {
      this.name = name;
   }

   //default description set method
   public void setDescription(String description)
   {
      this.description = description;
   }

   //default enabled set method
   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   //default retry count set method
   public void setRetryCount(int retries)
   {
      this.retry_count = retries;
   }

   /**
   * Default method to set the device's associated schedule id
   * @param scheduleFlag the schedule id of the associated schedule
   */
   public void setScheduleId(int scheduleFlag){
      this.schedule_id = scheduleFlag;
   }
  
   /**
   * Default method to return what schedule this device experiences (normally off or on at a specific time of day/day of week)
   * @return the schedule id of the associated schedule
   */
   public int getScheduleId(){
      return this.schedule_id;
   }
  
   /**
   * Checks whether the associated schedule allows this action at the given date
   * @param date the date to check
   * @return true if there is no associated schedule or the schedule allows the date
   */
   public boolean checkSchedule(Date date){
   Tracer.traceLog("action-checkSchedule","Within action, " + name + ", checking schedule id: " + this.schedule_id);
      // Only a positive id refers to a schedule; 0 or a negative id always allows the action.
      if (this.schedule_id > 0){
         int index = 0;
         //obtain schedule information and return if enabled/disabled
         return AlertingThread.getSchedule(this.schedule_id).checkSchedule(date);
      }
      return true;
   }
  
   /**
   * Default method which should be overidden in the actual plugin class. This method should return any additional information the individual
   * action beyond standard name, id, descriptions which the user should be shown (for example: IP address of the device).
   * @return A String containing the information to be displayed to a user for review (specific to the action)
   */
   public String getInformation(HttpServletRequest request){
      return "";
   }
  
   /**
   * Default method which should be overidden in the actual plugin class. This method should return any additional information the individual
   * action beyond standard name, id, descriptions which the user should be shown (for example: IP address of the device).
   * @return A String containing the information to be displayed to a user for review (specific to the action)
   */
   public String getInformation(String datafile){
      return "";
   }  

   public String getDelayMessage(){
      return "";
   }
   
   public String getHelpText(HttpServletRequest request){
		return "";
	}
   
   public String replacePluginText(String source){
	   return source;
   }
   public String replacePluginText(String source, Contact contact){
	   return source;
   }
   public SortedMap<String,String> getPluginKeywords(){
	   return new TreeMap();
   }
   
   public static void setVersion(String ver){
  	 Action.version = ver;
  }
   
   public static String getVersion(){
  	 return Action.version;
   }
   
   
   public String getPluginKeywordXML(){
	   return "";
   }
   public String updateEmailKeywords(String inputString){
	   return inputString;
   }

   /**
    * With usageType 0, NotifyContact gives 1 (alerting only) and every other type gives 3
    * (alerting plus scheduled).
    */
   public int getUsageType(){
	   if (usageType == 0){
		   // The subclass must set type before this runs while usageType is 0, since equals is
		   // called on it.
		   if (getType().equals(NOTIFY_CONTACT_ACTION)){
			   return Action.ALERTING_TYPE;
		   } else {
			   return Action.ALERTING_TYPE + Action.SCHEDULED_TYPE;
		   }
	   }
	   return usageType;
   }
   
   public int getQueueType(){
	   return queueType;
   }
   
   public int getLogId(){
	   // -1 is the default when an action has no log id; it only appears in ActionQueue's trace
	   // line.
	   return -1;
   }
}
