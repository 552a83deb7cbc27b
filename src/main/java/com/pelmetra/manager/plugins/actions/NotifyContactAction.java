/*
 * An alert action that emails one configured contact and returns a status string that starts with
 * a numeric code. updateDetails fills in the subject, body, attachments, alert id and clear flag
 * from an alert's message, replacing keywords along the way. execute then looks up the contact and
 * the alert by id, replaces keywords again and queues the email through the contact. test sends a
 * fixed message in the same way and then restores the stored subject and body. Only contact_id is
 * persisted, through getData, saveXML, loadXML and save; toString builds a summary that
 * parseDetails later turns into a details element.
 */
package com.pelmetra.manager.plugins.actions;

import com.pelmetra.manager.alerts.Alert;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.Contact;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.smtp.EmailQueue;
import com.pelmetra.manager.smtp.EmailSettings;
import com.pelmetra.manager.web.User;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class NotifyContactAction extends Action implements Serializable {

  /**
   * contact_id is resolved through AlertingThread.getContact each time it is needed, so the
   * contact is looked up fresh rather than held by this action.
   */
  protected int contact_id, alert_id;
  protected String subject, body;
  protected ArrayList<File> attachFiles;
  /**
   * When true, execute skips the contact's schedule check, though the contact must still be
   * enabled.
   */
  protected boolean isClearInstance;
  /**
   * Passed as the id of the queued EmailMessage in execute; it stays -1 until setNotifId or
   * updateLogId sets it, and test always uses -1.
   */
  protected int notifId = -1;

  /**
   * This constructor leaves subject, body and attachFiles null and both ids at zero, so test
   * creates an empty attachment list before sending.
   */
  public NotifyContactAction() {
    super(-1, "my notify", "", 0, false);
    this.type = "NotifyContact";
    this.usageType = 1;
  }

  public NotifyContactAction(int id, String name, String description, int retry_count, boolean enabled, int contact_id) {
    super(id, name, description, retry_count, enabled);
    this.contact_id = contact_id;
    alert_id = -1;
    subject = "";
    body = "";
    attachFiles = new ArrayList<File>();
    isClearInstance = false;
    this.type = "NotifyContact";
    this.usageType = 1;
  }

  public String getTypeString() {
    return "Send Email To Configured Contact";
  }

  public void setClearInstance() {
    isClearInstance = true;
  }

  public void setClearInstance(boolean val) {
    isClearInstance = val;
  }

  /**
   * Returns an empty string when email is configured and a message with code 300 otherwise.
   */
  public String getDelayMessage() {
    EmailSettings set = EmailQueue.getEmailSettings();
    if (set.getConfigured()) {
      return "";
    } else {
      return "300-Unable to send test email notification as email has not been configured!";
    }
  }

  public String getHelpText(HttpServletRequest request) {
    return "- Contact: Choose a 'Contact' from the 'Contact' combobox. If there are "
            + "no 'Contact' objects configured, click the 'Add' button to create one "
            + "and it will then be automatically selected in the combobox.";
  }

  /**
   * Lets the alert replace its own keywords first, then substitutes the contact name, so for
   * example "Hi [CONTACT_NAME]" with a contact named Ann becomes "Hi Ann". With a null contact,
   * getName throws, the exception is caught, and the keyword is removed instead.
   */
  protected String updateEmailKeywords(String content, Alert alert, Contact contact) {
    // let the alert replace its own keywords in 'content'
    if (alert != null) {
      content = alert.updateEmailKeywords(content);
    } else {
      Tracer.traceLog("updateEmailKeywords", "Invalid alert was passed, unable to update alert info.");
    }
    // replace [CONTACT_NAME] in 'content' with contact's name
    try {
      if (content.indexOf("[CONTACT_NAME]") != -1) {
        // The brackets are escaped because replaceAll treats its first argument as a regular
        // expression, where an unescaped [CONTACT_NAME] would be a character class.
        content = content.replaceAll("\\[CONTACT_NAME\\]", contact.getName());
      }
    } catch (NullPointerException e) {
      // a null contact was passed, so just drop the keyword
      content = content.replaceAll("\\[CONTACT_NAME\\]", "");
    }

    return content;

  }

  public void setAlertId(int alert_id) {
    this.alert_id = alert_id;
  }

  public String getEmailSubject() {
    return subject;
  }

  public String getEmailBody() {
    return body;
  }

  public void setEmailSubject(String subject) {
    this.subject = subject;
  }

  public void setEmailBody(String body) {
    this.body = body;
  }

  /**
   * Copies the message as given, without keyword replacement, unlike updateDetails.
   */
  public void setEmail(EmailMessage msg) {
    this.subject = msg.getSubject();
    this.body = msg.getBody();
    this.attachFiles = msg.getAttachmentFiles();
  }

  public void setNotifId(int notifId) {
    this.notifId = notifId;
  }

  public int getContactId() {
    return contact_id;
  }

  @Override
  public String toString() {
    String str = "";
    Contact contact = null;
    try {
      contact = AlertingThread.getContact(contact_id);
    } catch (Exception e) {
    }

    // get recipient email address
    if (contact != null) {
      str += "Recipient: " + contact.getEmail().getEmail();
    } else {
      str += "Recipient: Unknown";
    }

    // get contact's name
    if (contact != null) {
      str += " Contact: " + contact.getName();
    } else {
      str += " Contact: Unknown";
    }

    // get plain email body text
    str += " Text: " + body;

    return str;
  }

  //test method for tester to run to see if action works 
  public String test() {

    //save off message
    String backup_subj = this.subject;
    String backup_body = this.body;
    //use replacement message

    this.subject = "Test Email Notification From Device ManageR";
    this.body = "This is a test email notification from Device ManageR.";

    setClearInstance(false);

    // the default constructor leaves attachFiles unset
    if (attachFiles == null) {
      attachFiles = new ArrayList<File>();
    }

    // grab contact from it's id
    Contact contact = AlertingThread.getContact(contact_id);
    String result = null;

    // check to ensure email object is configured
    EmailSettings set = EmailQueue.getEmailSettings();
    if (set.getConfigured()) {

      // while looking up contact, check we're able to find contact configured
      // with sendNotifiction assume if detected contact exists, there's always
      // a physical addr
      if (contact != null) {
        // check if contact is enabled and within its schedule
        if (contact.getEnabled() && contact.checkSchedule(new Date())) {
          // queue email
          contact.sendNotification(new EmailMessage(contact.getEmail().toString(), subject, body, -1, attachFiles));
          result = "300-Email Sent To Email Queue Successfully";
        } else {
          Tracer.traceLog("test", "NotifyContactAction " + id + " was unable to process due to contact disabled or schedule configured.");
          result = "302-Disabled Contact With ID: " + contact_id;
        }
      } else {
        Tracer.traceLog("test", "NotifyContactAction " + id + " was unable to find notification (" + contact_id + ") to notify.");
        result = "301-Unable To Find Contact With ID: " + contact_id;
      }

    } else {
      Tracer.traceLog("test", "NotifyContactAction " + id + " unable to send test notification as email wasn't configured.");
      result = "300-Unable To Send Test As Email Is Not Configured";
    }

    //set original message and body back
    this.subject = backup_subj;
    this.body = backup_body;

    return result;

  }

  /**
   * Checks run in this order: contact found (300), contact enabled and within its schedule (301),
   * alert found (302), and otherwise the email is queued (200). Keywords are replaced at send time
   * using the current alert and contact.
   */
  public String execute() {

    String result = "";

    // grab contact from it's id
    Contact contact = AlertingThread.getContact(contact_id);

    // grab alert from it's id
    Alert alert = AlertingThread.getAlert(alert_id);
    Date alert_time = null;
    // alert_time stays null when the alert cannot be found; the schedule check still receives it,
    // before the missing alert is reported.
    if (alert != null) {
      alert_time = alert.getAlertStartTime();
    }

    // while looking up contact, check we're able to find contact configured
    // with sendNotifiction assume if detected contact exists, there's always
    // a physical addr
    if (contact != null) {
      // check if contact is enabled and within its schedule (clear instances bypass the schedule)
      if (contact.getEnabled() && (contact.checkSchedule(alert_time) || isClearInstance)) {
        // found alert, assume we can reply
        if (alert != null) {
          // queue email
          contact.sendNotification(new EmailMessage(contact.getEmail().toString(),
                  updateEmailKeywords(subject, alert, contact),
                  updateEmailKeywords(body, alert, contact), notifId, attachFiles));

          result = "200-Email Sent To Email Queue Successfully";
        } else {
          Tracer.traceLog("execute", "NotifyContactAction " + id + " was unable to load Alert (" + alert_id + ") to process.");
          result = "302-Unable To Find Alert With ID: " + alert_id;
        }
      } else {
        Tracer.traceLog("execute", "NotifyContactAction " + id + " was unable to process due to contact disabled or schedule configured.");
        result = "301-Disabled Contact With ID: " + contact_id;
      }
    } else {
      Tracer.traceLog("execute", "NotifyContactAction " + id + " was unable to find notification (" + contact_id + ") to notify.");
      result = "300-Unable To Find Contact With ID: " + contact_id;
    }

    return result;

  }

  /**
   * Returns this action's name in single quotes when it targets contact cid, or null otherwise, so
   * callers can name the actions that use a contact.
   */
  public String checkContactConflict(int cid) {
    Tracer.traceLog("NotifyContactAction", "Called checkContractConflict!", Logger.INFO);
    if (cid == getContactId()) {
      return "'" + getName() + "'";
    }
    return null;
  }

  /**
   * Every user is accepted.
   */
  public boolean isWhiteListed(User user) {
    return true;
  }

  /**
   * When alert_msg is null, the previous subject, body and attachments are kept, but the alert id
   * and clear flag are still updated.
   */
  public void updateDetails(EmailMessage alert_msg, int alertId, boolean clear_instance) {
    Tracer.traceLog("updateDetails", "contact id: " + this.contact_id, Logger.INFO);
    Tracer.traceLog("updateDetails", "alert id: " + alertId, Logger.INFO);
    Contact contact = AlertingThread.getContact(this.contact_id);
    Alert alert = AlertingThread.getAlert(alertId);

    Tracer.traceLog("updateDetails", "clear instance: " + clear_instance, Logger.INFO);
    if (alert_msg != null) {
      Tracer.traceLog("updateDetails", "alert subj: " + alert_msg.getSubject() + "\nalert body: " + alert_msg.getBody(), Logger.INFO);
      this.subject = this.updateEmailKeywords(alert_msg.getSubject(), alert, contact);
      this.body = this.updateEmailKeywords(alert_msg.getBody(), alert, contact);
      this.attachFiles = alert_msg.getAttachmentFiles();
    }
    this.setAlertId(alertId);
    this.setClearInstance(clear_instance);
  }

  public void updateLogId(int id) {
    notifId = id;
  }

  public String parseDetails(String details) {
    String text = "";
    String recip = null, con = null;
    // the offsets skip each label and the space after it
    if (details.contains(new StringBuffer("Recipient:"))) {
      try {
        // If Contact: is absent, indexOf returns -1, the end index becomes -2 and substring
        // throws; the exception is swallowed and the recipient is shown as Unknown.
        String temp = details.substring(details.indexOf("Recipient:") + 11, details.indexOf("Contact:") - 1);
        recip = temp;
      } catch (Exception e) {
      }
    }
    if (details.contains(new StringBuffer("Contact:"))) {
      try {
        String temp;
        if (details.contains(new StringBuffer("Text:"))) {
          temp = details.substring(details.indexOf("Contact:") + 9, details.indexOf("Text:") - 1);
        } else {
          // Without a Text: label, everything after "Contact: " is taken as the name.
          temp = details.substring(details.indexOf("Contact:") + 9);
        }
        con = temp;
      } catch (Exception e) {
      }
    }

    text += "<details>Email notification sent to '";
    if (con != null) {
      text += con;
    } else {
      text += "Unknown";
    }
    text += "'";
    if (recip != null) {
      text += " (" + recip;
    } else {
      text += " (Unknown";
    }

    text += ").</details>";

    return text;
  }

  /**
   * Returns the same single contact_id element that saveXML writes.
   */
  public String getData() {
    String text = "";
    text = "<contact_id>" + contact_id + "</contact_id>";
    return text;
  }

  /**
   * The old format stores the contact under an "id" child. A missing child makes parseInt receive
   * null and throw NumberFormatException, so any unreadable value resets contact_id to 0.
   */
  public void loadXML(Element element, boolean oldFormat) {

    Tracer.traceLog("loadXML", "Loading xml for NotifyContactAction");
    try {
      int contact_id;
      if (!oldFormat) {
        contact_id = Integer.parseInt(element.getChildText("contact_id"));
      } else {
        contact_id = Integer.parseInt(element.getChildText("id"));
      }
      this.contact_id = contact_id;
    } catch (NumberFormatException e) {
      Tracer.traceLog("loadXML", "number format Exception occured within load action.");
      Logger.writeJava(e.getStackTrace(), e.getMessage());
      this.contact_id = 0;
    } catch (Exception e) {
      Tracer.traceLog("loadXML", "Exception occured within load actions.");
      Logger.writeJava(e.getStackTrace(), e.getMessage());
      this.contact_id = 0;
    }
  }

  /**
   * A missing or non-numeric contact_id parameter is ignored, and the current contact_id is kept.
   */
  public void save(HttpServletRequest request) {

    try {
      contact_id = Integer.parseInt(request.getParameter("contact_id"));
    } catch (Exception e) {
    }
  }

  public org.w3c.dom.Element saveXML(Document dom, org.w3c.dom.Element element) {
    // failedAt stays 1 unless the element is appended without an exception; the element is
    // returned either way.
    int failedAt = 1;

    try {
      Tracer.traceLog("saveXML", "NotifyContactAction-attempting to save contact_id: " + this.contact_id);

      org.w3c.dom.Element contactElement = dom.createElement("contact_id");
      Text contactValue = dom.createTextNode(Integer.toString(this.contact_id));
      contactElement.appendChild(contactValue);
      element.appendChild(contactElement);

      failedAt = 0;

    } catch (NullPointerException e) {
      Tracer.traceLog("saveXML", "NullPointerException: " + e.getMessage());
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    } catch (Exception e) {
      Tracer.traceLog("saveXML", "Exception: " + e.getMessage());
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }

    if (failedAt > 0) {
      Tracer.traceLog("saveXML", "Failed save process at " + failedAt);
    }
    return element;
  }

  /**
   * This method returns the keywords that this plugin will replace when
   * executing the action.
   * @return String
   */
  public String getPluginKeywordXML() {
    // Because the map is sorted, keywords are emitted in key order. Each name and description is
    // wrapped in CDATA so that characters such as brackets or ampersands need no escaping.
    SortedMap<String, String> keywords = AlertingThread.getEmailKeywords();

    StringBuilder xml = new StringBuilder();
    String description;

    xml.append("<keywords type=\"alert\" tabname=\"Alerting\">");

    for (String keyword : keywords.keySet()) {
      description = keywords.get(keyword);

      xml.append("<keyword>");

      xml.append("<name>");
      xml.append("<![CDATA[" + keyword + "]]>");
      xml.append("</name>");

      xml.append("<description>");
      xml.append("<![CDATA[" + description + "]]>");
      xml.append("</description>");

      xml.append("</keyword>");
    }

    xml.append("</keywords>");
    return xml.toString();
  }

  protected void doStart() throws Exception {
    //nothing to do here
  }

  protected void doStop() throws Exception {
    //nothing to do here
  }

  /**
   * Main method used for testing only
   *
   * @param args String[]
   */
  public static void main(String[] args) {
    // Only builds an instance through the default constructor and exits with status zero.
    System.out.println("Calling NotifyContactAction...");
    new NotifyContactAction();
    System.exit(0);
  }
}
