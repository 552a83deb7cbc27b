/*
 * Serializable value object for one outgoing email: recipient, subject, body, the notification
 * instance id its send result is recorded against, and a list of attachment files.
 */
package com.pelmetra.manager.smtp;

import com.pelmetra.manager.alerts.EmailAddress;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class EmailMessage implements Serializable {

    private String to;
    private String body;
    private String subject;
    private int notif_inst_id;
    private ArrayList<File> attachmentFiles;

    /**
     * Starts with an empty attachment list, so callers that never set attachments get an empty
     * list rather than null.
     */
    public EmailMessage(String to, String subject, String body, int notif_inst_id) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.notif_inst_id = notif_inst_id;
        this.attachmentFiles = new ArrayList<>();
    }

    /**
     * The recipient stays null until a setRecipient overload fills it.
     */
    public EmailMessage(String subject, String body, int notif_inst_id) {
        this(null, subject, body, notif_inst_id);
    }

    /**
     * Replaces the empty default list with the caller's list, which is kept by reference and may
     * be null.
     */
    public EmailMessage(String to, String subject, String body, int notif_inst_id, ArrayList<File> attachmentFiles) {
        this(to, subject, body, notif_inst_id);
        this.attachmentFiles = attachmentFiles;
    }

    public int getNotifInstId() {
        return this.notif_inst_id;
    }

    public void setNotifInstId(int notif_inst_id) {
        this.notif_inst_id = notif_inst_id;
    }

    public void setRecipient(String to) {
        this.to = to;
    }

    /**
     * Stores the address's toString form, so address must not be null.
     */
    public void setRecipient(EmailAddress address) {
        this.to = address.toString();
    }

    public String getRecipient() {
        return this.to;
    }

    public String getSubject() {
        return this.subject;
    }

    public ArrayList<File> getAttachmentFiles() {
        return this.attachmentFiles;
    }

    public void setAttachmentFiles(ArrayList<File> attachmentFiles) {
        this.attachmentFiles = attachmentFiles;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
