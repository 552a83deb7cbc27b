/*
 * Wraps an EmailMessage for the send queue, delegating every field getter to it and adding a
 * private retried flag that starts false and is changed only through setRetried.
 */
package com.pelmetra.manager.smtp;

import java.io.File;
import java.util.ArrayList;

public class Email 
{
    private EmailMessage email = null;
    private boolean retried = false;
    
    public Email (String to, String subject, String body, int notif_inst_id, ArrayList<File> attachmentFiles)
    {
        this.email = new EmailMessage(to, subject, body, notif_inst_id, attachmentFiles);
    }
    
    /**
     * Keeps the given message object itself, so later changes to that EmailMessage show through
     * this wrapper.
     */
    public Email (EmailMessage message)
    {
        this.email = message;
    }
    
    public String getRecipient ()
    {
        return this.email.getRecipient();
    }
        
    public String getSubject ()
    {
        return this.email.getSubject();
    }
    
    public String getBody ()
    {
        return this.email.getBody();
    }

    public int getNotifInstId ()
    {
        return this.email.getNotifInstId();
    }
        
    public ArrayList<File> getAttachmentFiles()
    {
        return this.email.getAttachmentFiles();
    }
    
    /**
     * Formats the recipient and subject on separate lines, then a blank line, then the body.
     */
    public String toString()
    {
        return "Recipient: " + this.email.getRecipient() + "\nSubject: " + this.email.getSubject() + "\n\n" + this.email.getBody();
    }
    
    public boolean hasRetried()
    {
        return this.retried;
    }
    
    public void setRetried(boolean bool)
    {
        this.retried = bool;
    }
    
}
