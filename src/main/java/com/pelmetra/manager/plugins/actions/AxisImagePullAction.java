/*
 * Emails a camera snapshot as part of a contact notification. execute and test look up the device
 * by the stored MAC, pull a JPEG over HTTP with pullImage, save it under the working directory,
 * put it in the inherited attachment list and then hand off to the parent class to send. The
 * contact_id and mac settings are read from and written to XML (loadXML, saveXML, getData) or
 * taken from an HTTP request (save). Every pull, whether it works or not, ends with a
 * "check_images" discovery request for that device.
 */
package com.pelmetra.manager.plugins.actions;

import com.pelmetra.manager.alerts.Alert;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.Contact;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.smtp.EmailQueue;
import com.pelmetra.manager.smtp.EmailSettings;
import com.pelmetra.manager.web.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class AxisImagePullAction extends NotifyContactAction {
	
	//INSTANCE VARIABLES
		private String mac;
	//END INSTANCE VARIABLES
	
	
	//CONSTRUCTORS
		public AxisImagePullAction()
		{
			// The default action has id -1 and contact -1, and mac stays null, so execute pulls no
			// image until loadXML or save sets a MAC.
			super(-1,"my axis image pull","",0,false,-1);
			this.type="AxisImagePull";
			this.usageType=3;
		}
		
		public AxisImagePullAction(int id, String name, String description, int retry_count, boolean enabled, String mac, int contactid)
		{
			super(id,name,description,retry_count,enabled,contactid);
			this.mac=mac;
			this.type="AxisImagePull";
			this.usageType=3;
		}
	//END CONSTRUCTORS
	
		public String getTypeString()
		{
			return "Email Snapshot From AXIS Camera";
		}
		
		
	//PUBLIC METHODS
		public String execute()
		{
			// The image is fetched first so that the parent's send step can carry it as an
			// attachment.
			String result="";
			Device dev=null;
			if(this.mac!=null)
			{
				dev=MainDiscovery.getDevice(this.mac);
				if(dev!=null)
				{
					
					File imageFile=pullImage(dev);
					if(imageFile!=null)
					{
						// The attachment list is replaced only when a file was obtained; on any
						// failure attachFiles keeps whatever it held before.
						super.attachFiles=new ArrayList<File>();
						super.attachFiles.add(imageFile);
					}
					else
					{
						Tracer.traceLog("AxisImagePullAction","unable to get image.");
					}
				}
				else
				{
					Tracer.traceLog("AxisImagePullAction","Unable to access target camera.");
				}
			}
			else
			{
				Tracer.traceLog("AxisImagePullAction","No valid mac address was entered");
			}
			
			// The parent send runs on every path, so the notification still goes out when the MAC,
			// device or image is missing, just without a new snapshot.
			result=super.execute();
			
			return result;
		}
		/**
		 * Pulls image from camera and stores it locally for emailing.
		 * File will be stored as 
		 * MACADDRESS_MMDDYYYY-HHmmss.jpg
		 * */
		 public File pullImage(Device device)
		 {
		  // Returns the saved file, or null if the request, status check, decoding or writing
		  // failed; exceptions are logged, not thrown.
		  String ip=device.getStringIp();
					
		  File returnImage=null;
		  GetMethod get = null;
		  SimpleDateFormat sdf=null;
		  int port=device.getPort();
		  // Holds the address, port and fixed query (480x360, camera 1, compression 25); it is
		  // passed to SettingsUtilities.getRequest along with the bare IP.
		  String path=ip+":"+port+"/axis-cgi/jpg/image.cgi?resolution=480x360&camera=1&compression=25&date=1&clock=1";
						
		  // The stamp is month, day, four-digit year, then 24-hour hours, minutes and seconds, so
		  // two pulls in the same second get the same file name.
		  sdf=new SimpleDateFormat("MMddyyyy-HHmmss");
		  String date=null;
		  // Failures in this first attempt are only logged and leave get null, which sets off the
		  // single retry below.
		  try {
		   date=sdf.format(new Date());
		   get = SettingsUtilities.getRequest(ip, path);
		  }
		  catch (NullPointerException e) {
		   Tracer.traceLog("action-pullImage","Null Poniter Exception occured.", Logger.INFO); 
		   Tracer.traceLog("action-pullImage","Wasn't able to access a camera at " + ip + "!", Logger.INFO); 
		  }
		  catch (Exception e) {
		   Tracer.traceLog("action-pullImage","Exception occured.", Logger.INFO); 
		   Tracer.traceLog("action-pullImage","Wasn't able to access a camera at " + ip + "!", Logger.INFO); 
		  }
		  
		  try {
		   if (get == null)
		   {
		    // Second and last attempt; if it also yields null, the else branch logs that the
		    // camera could not be reached.
		    get = SettingsUtilities.getRequest(ip, path);
		   }
		   
		   //Check if we got a get object back
		   
		   if(get!=null)
		   {
		    //If we get a 200 response then everything is good
		    if ( get.getStatusCode() == HttpStatus.SC_OK ) {
		     
		     try{
		      //write image
		      Tracer.traceLog("action-pullImage","Trying to create file at:\n" +
		        System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator") + device.getMacAddress() + System.getProperty("file.separator") + "Action" + System.getProperty("file.separator") + device.getMacAddress() + "_" + date + ".jpg", Logger.INFO);
		      // The directory is images/<mac>/Action under the working directory; mkdirs creates
		      // any missing parents and does nothing if it already exists.
		      File imageDir = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator") + device.getMacAddress() + System.getProperty("file.separator") + "Action");
		      imageDir.mkdirs();
		      File imageFile = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator") + device.getMacAddress() + System.getProperty("file.separator") + "Action" + System.getProperty("file.separator") + device.getMacAddress() + "_" + date + ".jpg");
		      // ImageIO.write replaces the contents anyway, so creating the file first only
		      // matters when it is absent.
		      if(!imageFile.exists())
		      {
		       imageFile.createNewFile();
		      }
		      InputStream inp=get.getResponseBodyAsStream();
		      // The body is decoded and re-encoded as JPG rather than copied. If it cannot be
		      // decoded, read returns null, write throws IllegalArgumentException, and the generic
		      // catch leaves returnImage null.
		      BufferedImage image = ImageIO.read(inp);
		      ImageIO.write(image,"JPG", imageFile);
		      // Assigned only after a successful write, so a non-null result always points to a
		      // written image.
		      returnImage = imageFile;
		     }
		     catch(IOException e)
		     {
		      Tracer.traceLog("action-pullImage","IOException occured.", Logger.INFO); 
		      Logger.writeJava(e.getStackTrace(), e.getMessage());
		     }
		     catch(Exception e)
		     {
		      Tracer.traceLog("action-pullImage","Exception occured.", Logger.INFO); 
		      Logger.writeJava(e.getStackTrace(), e.getMessage());
		     }
		    }
		    // The body stream has been fully read by this point, so the connection is released
		    // after the image is written, whatever the status was.
		    get.releaseConnection();
		    
		   }
		   else
		   {
		    Tracer.traceLog("action-pullImage","Unable to get return. Wasn't able to access a camera at " + ip + "!", Logger.INFO); 
		   }
		  }
		  catch (NullPointerException e) {
		   Tracer.traceLog("action-pullImage","Null Poniter Exception occured.", Logger.INFO); 
		   Tracer.traceLog("action-pullImage","Wasn't able to access a camera at " + ip + "!", Logger.INFO); 
		   Logger.writeJava(e.getStackTrace(), e.getMessage());
		  }
		  catch (Exception e) {
		   Tracer.traceLog("action-pullImage","Exception occured.", Logger.INFO); 
		   Tracer.traceLog("action-pullImage","Wasn't able to access a camera at " + ip + "!", Logger.INFO); 
		   Logger.writeJava(e.getStackTrace(), e.getMessage());
		  }
		  finally{
			  //ask discovery to check the device's images
			  if(device!=null)
			  {
				  // The finally block sends the device's MAC as the only argument to the
				  // AXISDiscovery handler, whether or not the pull succeeded.
				  String[] arr=new String[1];
				  arr[0]=device.getMacAddress();
				  MainDiscovery.performDiscoveryRequest("check_images", arr, "AXISDiscovery");
			  }
		  }
		  return returnImage;
		 }
		
		public String getMac()
		{
			return this.mac;
		}
	//END PUBLIC METHODS
		
		
	//OVERRIDDEN METHODS
		 public String toString() 
		 {
			 return super.toString();
		 }
		 
		// check if in use by contact actions in the trigger
		 public String checkContactConflict(int cid)
		 {
			 Tracer.traceLog("AxisImagePullAction","Called checkContractConflict!", Logger.INFO);
			 if(cid==this.getContactId())
			 {
				 // A quoted action name means this action uses contact cid; null means it does
				 // not.
				 return "\'" + this.getName() + "\'";
			 }
			 
			 return null;
		 }
		 // check if the device is in whitelist
		public boolean isWhiteListed(User user)
		{
			// The whitelist check is left to the User and is keyed by this action's stored MAC.
			if (!user.deviceWhitelisted(this.mac)){return false;}
			return true;
		}
		public void updateDetails(EmailMessage alert_msg, int alertid, boolean clear_instance)
	 	{
			// The contact and alert are looked up by id and used only for keyword substitution in
			// the subject and body.
			Contact contact=AlertingThread.getContact(this.contact_id);
			Alert alert=AlertingThread.getAlert(alertid);
			if(alert_msg!=null)
			{
				this.subject=this.updateEmailKeywords(alert_msg.getSubject(), alert, contact);
				this.body=this.updateEmailKeywords(alert_msg.getBody(), alert, contact);
				// The message's attachments replace any snapshot list set earlier by execute.
				this.attachFiles=alert_msg.getAttachmentFiles();
			}
	 		// The alert id and clear flag are set even when alert_msg is null, in which case
	 		// subject, body and attachments stay unchanged.
	 		this.setAlertId(alertid);
			this.setClearInstance(clear_instance);
	 	}
		public void updateLogId(int id)
	 	{
	 		this.notifId=id;
	 	}
		 public String parseDetails(String details)
		 {
			return super.parseDetails(details);
		 }
		 
		 /**
		  * Returns xml from specific parts of this class
		  * */
		 public String getData()
		 {
			String text="";
			// Values are joined in directly, in the same order as saveXML; a null MAC comes out as
			// the text "null".
			text="<contact_id>" + this.contact_id + "</contact_id>" +
				 "<mac>" + this.mac + "</mac>";
			return text;
		 }
		
		 
		 
		 /** Load action data from xml */
		public void loadXML(Element element, boolean oldFormat)
		{
			Tracer.traceLog("loadXML","Loading xml for AxisImagePullAction");
			try {
				// A missing contact_id gives parseInt(null) and throws NumberFormatException
				// before either field is assigned, so the action keeps its previous settings.
				int contact_id=Integer.parseInt(element.getChildText("contact_id"));
				String mac=element.getChildText("mac");
				this.contact_id=contact_id;
				this.mac=mac;
			}
			catch (NumberFormatException e)
			{
				Tracer.traceLog("loadXML", "number format Exception occured within load action.");
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			catch (Exception e)
			{
				Tracer.traceLog("loadXML", "Exception occured within load actions.");
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			} 
		}
		 
		 
		/** Save Device Image Pull Action Based On Request from User (HTTP) */
		public void save(HttpServletRequest request) 
		{	 
			// Nothing changes without a mac parameter. If contact_id is missing or not numeric it
			// becomes -1, while the MAC is still stored.
			if(request.getParameter("mac")!=null)
			{
				try
				{
					this.contact_id=Integer.parseInt(request.getParameter("contact_id"));
				}
				catch (Exception e){this.contact_id=-1;}
				this.mac=request.getParameter("mac");
			} else {
				Tracer.traceLog("save","Device Mac was not passed when saving Axis Image Pull Action");
			}
		}
		
			/**
			 * Save configuration
			 * */
			public org.w3c.dom.Element saveXML(Document dom, org.w3c.dom.Element element)
			{
				// Marks how far saving got: 1 means it failed before the contact element was
				// added, 2 after it, and 0 means both elements were added.
				int failedAt=1;
			        try 
			        {
			            	Tracer.traceLog("saveXML", "AxisImagePull-Saving contact_id: " + this.contact_id + " mac: " + this.mac);
			            	org.w3c.dom.Element contactElement=dom.createElement("contact_id");
			            	Text contactValue=dom.createTextNode(Integer.toString(this.contact_id));
			            	contactElement.appendChild(contactValue);
			            	element.appendChild(contactElement);
			            	failedAt=2;
			            	
			            	org.w3c.dom.Element idElement9=dom.createElement("mac");
			            	Text idValue9=dom.createTextNode(this.mac);
			            	idElement9.appendChild(idValue9);
			            	element.appendChild(idElement9);
			            	
			            	failedAt=0;
			        } catch(java.lang.NullPointerException e)
					{
						Tracer.traceLog("saveXML", "NullPointerException: " + e.getMessage());
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					} catch (Exception e)
					{
						Tracer.traceLog("saveXML", "Exception: " + e.getMessage());
						Logger.writeJava(e.getStackTrace(), e.getMessage());
					}
					// After a stage-2 failure the element already holds contact_id but no mac, and
					// it is returned anyway.
					if(failedAt>0)
					{
						Tracer.traceLog("saveXML", "Failed save process at " + failedAt);
					}
					return element;
			}
			 
			 public String getDelayMessage()
				{
					// An empty string means email is configured. Otherwise the message starts with
					// the numeric code 300 and a hyphen.
					EmailSettings set=EmailQueue.getEmailSettings();
					if(set.getConfigured())
					{
						return "";
					}
					else
					{
						return "300-Unable to send test email notification as email has not been configured!";
					}
				}
			 
		public String getHelpText(HttpServletRequest request)
		{
			String helpText="- Contact: Choose a 'Contact' from the 'Contact' combobox. If there are no 'Contact' objects configured, click the 'Add' button to create one and it will then be automatically selected in the combobox." + "\r\n" +
							"- Device: Choose a 'Device' from the 'Device' combobox. This usually indicates the device that will receive the specified action or that which the 'Action' will access to complete the specified 'Action Type'.";
			return helpText;
		}
		 
		/**
		 * Same as execute, except the snapshot goes to the parent's test path instead of the
		 * normal send.
		 */
		public String test()
		{
			String result="";
			Device dev=null;
			if(this.mac!=null)
			{
				dev=MainDiscovery.getDevice(this.mac);
				if(dev!=null)
				{
					
					File imageFile=pullImage(dev);
					if(imageFile!=null)
					{
						super.attachFiles=new ArrayList<File>();
						super.attachFiles.add(imageFile);
					}
					else
					{
						Tracer.traceLog("AxisImagePullAction","unable to get image.");
					}
				}
				else
				{
					Tracer.traceLog("AxisImagePullAction","Unable to access target camera.");
				}
			}
			else
			{
				Tracer.traceLog("AxisImagePullAction","No valid mac address was entered");
			}
			
			result=super.test();
			
			return result;
		}
	//END OVERRIDDEN METHODS
		
		public String getPluginKeywordXML()
		{
			// This action adds no plugin-specific keywords.
			return "";
		}	 
		 
		//TEMP METHOD
		 public static void main(String[] args)
		 {
			 System.out.println("Calling AxisImagePullAction...");
			 
			 // Only builds a default action, which has no MAC, and exits without pulling or
			 // sending anything.
			 AxisImagePullAction myAction=new AxisImagePullAction();
			 
			 System.exit(0);
		 }
	//END TEMP METHOD
}
