package com.pelmetra.manager.smtp;

import com.pelmetra.manager.logger.LogStream;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPSendFailedException;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one message per call. The settings of the current send live in instance fields. Every
 * entry point overwrites them before sendMessage reads them, and synchronization keeps one send at
 * a time per instance.
 */
public class SMTPSender {

    private String server, to, from, userName, password, subject, msgContents;
    private int port;
    private int connectTimeout = 3000; // 3 seconds
    private int socketTimeout = 5000; // 5 seconds
    boolean useSSL = false;
    private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

    /**
     *This method sends an email using given SMTP settings with no file
     *attachments. It is primarily used for connection testing, but can be
     *used to send file-less emails outside the application through a single
     *call to send().
     * @param server - SMTP mail server hostname/IP
     * @param port - SMTP port
     * @param from - Sender's email address
     * @param to - Recipient email address
     * @param subject - Email subject
     * @param msgContents - Email message body
     * @param attempt - Delivery attempt
     */
    public synchronized int send(String server, int port, String from, String to, String subject, String msgContents, int attempt){
        
        //Ensure password is null (so we know to only send username over auth channel at this point)
        this.password = null;

        com.pelmetra.manager.logger.Logger.traceEmail("New email message.");

        //Assign needed fields
        this.server = server;
        // useSSL and userName are not reset and keep whatever an earlier call left. The password
        // was cleared above, so usingCredentials() is false and the connection is made without
        // login.
        this.port = port;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.msgContents = msgContents;

        //Call the sendMessage method and pass the email object
        int retVal = sendMessage(new Email(to, subject, msgContents, attempt, new ArrayList<File>()));
        return retVal;
    }

    /**
     *This sender method sends an email message using given SMTP setting with no
     *file attachments. SSL and authentication intergration are anable with this
     *method call. Generally used for connection testing but great for an
     *independent sender.
     * @param server - SMTP mail server hostname/IP
     * @param port - SMTP port
     * @param from - Sender's email address
     * @param to - Recipient email address
     * @param userName - User name for authentication
     * @param password - Password
     * @param subject - Email subject
     * @param msgContents - Email message body
     * @param attempt - Delivery attempt
     * @param useSSL - Use SSL
     */
    public synchronized int send(String server, int port, String from, String to, String userName, String password, String subject, String msgContents, int attempt, boolean useSSL)
    {
        com.pelmetra.manager.logger.Logger.traceEmail("New email message.");

        // Assign needed fields
        this.server = server;
        this.port = port;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.userName = userName;
        this.password = password;
        this.msgContents = msgContents;
        this.useSSL = useSSL;

        // Call the sendMessage method and pass the email object
        int code = sendMessage(new Email(this.to, this.subject, this.msgContents, attempt, new ArrayList<File>()));
        return code;
    }

    /**
     *This method sends an email message given individual data fields. This sender only
     *provides email setting data, no SMTP settings.
     * @param to - Recipient email address
     * @param subject - Email subject - Email subject
     * @param msgContents - Email message body
     * @param attempt - Delivery attempt
     * @param filePaths - Email attachment files
     */
    public synchronized int send(String to, String subject, String msgContents, int attempt, ArrayList<File> filePaths)
    {
        com.pelmetra.manager.logger.Logger.traceEmail("New email message.");

        // Get SMTP configuration from settings configuration
        EmailSettings sett = EmailQueue.getEmailSettings();
        // Settings are read again on every call, so a changed configuration applies to the next
        // message.
        server = sett.getServer();
        port = sett.getPort();
        from = sett.getSender();
        userName = sett.getUserName();
        password = sett.getPassword();
        useSSL = sett.getUseSSL();

        //Assign needed fields
        this.to = to;
        this.subject = subject;
        this.msgContents = msgContents;

        //Call the sendMessage method and pass the email object
        int retVal = sendMessage(new Email(to, subject, msgContents, attempt, filePaths));
        return retVal;
    }

    /**
     *This method sends an email by directly sending in an Email object, using the
     *SMTP settings from the settings configuration.
     * @param email - Email object
     */
    public synchronized int send(Email email)
    {
        com.pelmetra.manager.logger.Logger.traceEmail("New email message.");

        // Get SMTP configuration from settings configuration
        EmailSettings sett = EmailQueue.getEmailSettings();
        server = sett.getServer();
        port = sett.getPort();
        from = sett.getSender();
        userName = sett.getUserName();
        password = sett.getPassword();
        useSSL = sett.getUseSSL();

        //Assign needed fields
        to = email.getRecipient();
        subject = email.getSubject();
        msgContents = email.getBody();
        
        //Call the sendMessage method and pass the email object
        int code = sendMessage(email);

        return code;
    }

    /**
     *This sender method is used to send an email again when it fails to send the
     *first try. If a backup server is configured it will utilize the backup settings
     *to send the message. Otherwise it will just retry with same configu settings.
     * @param email - Email object to send
     */
    public synchronized int sendRetry(Email email)
    {
        // The email is marked as retried before sending. If this attempt fails, the retry() call
        // inside sendMessage returns the code instead of sending again, so a message gets at most
        // two attempts.
        EmailSettings sett = EmailQueue.getEmailSettings();

        //If Backup server settings are enabled, attempt re-send with these settings
        if(sett.supportsBackupServer())
        {
            com.pelmetra.manager.logger.Logger.traceEmail("Primary mail server failed, attempting to re-send with backup server.");

            //Send immediate retry with backup server settings
            email.setRetried(true);
            server = sett.getBackupServer();
            port = sett.getBackupPort();
            from = sett.getBackupSender();
            userName = sett.getBackupUserName();
            password = sett.getBackupPassword();
            useSSL = sett.getBackupUseSSL();
        }
        else
        {
            com.pelmetra.manager.logger.Logger.traceEmail("Primary mail server failed, backup server not configured, attempting to re-send with primary server.");

            //Send immediate retry with primary settings
            email.setRetried(true);
        }
        
        com.pelmetra.manager.logger.Logger.traceEmail("New email message (Retry Attempt).");

        //Assign needed fields
        to = email.getRecipient();
        subject = email.getSubject();
        msgContents = email.getBody();

        //Call the sendMessage method and pass the email object
        int retVal = sendMessage(email);
        return retVal;
    }

    /**
     * This synchronized send method contains the main processing area of the
     * SMTPSender's functionality. It will send the email object given to it.
     * Once the email has been resolved, it will return an integer status code
     * which can be used to determine if the email sent succesfully.
     * @param email - Email object to send
     */
    private synchronized int sendMessage(Email email)
    {
        // Returns 200 when the first attempt or the retry succeeds. Otherwise it returns the code
        // of the last failure: a local code (300 properties, 301 from, 302 to, 303 subject,
        // 305-306 and 314 send, 307 authentication, 308 connect, 309-312 other errors, 313 invalid
        // settings, 315-316 body and attachments) or the SMTP reply code the server returned.
        int retVal = 200;

        //Error check for mail server, to, and from fields
        if(isValid())
        {
            // Instantiate the SMTP/Mail Session
            try{
                com.pelmetra.manager.logger.Logger.traceEmail("Attempting to send email:");

                com.pelmetra.manager.logger.Logger.traceEmail("MailServer: " + this.server);
                com.pelmetra.manager.logger.Logger.traceEmail("Port: " + this.port);
                com.pelmetra.manager.logger.Logger.traceEmail("Use SSL: " + this.useSSL);
                com.pelmetra.manager.logger.Logger.traceEmail("Sender: " + this.from);
                com.pelmetra.manager.logger.Logger.traceEmail("Recipient: " + this.to);
                com.pelmetra.manager.logger.Logger.traceEmail("Subject: " + this.subject);
                com.pelmetra.manager.logger.Logger.traceEmail("Message: " + this.msgContents);

                //Set up JavaMail SMTP properties
                Properties props = System.getProperties();

                // props is the JVM-wide system Properties object. Keys written here persist across
                // calls and are visible to the whole process, which is why the non-SSL branch
                // removes the SSL keys a previous send may have left.
                try{
                    props.put("mail.smtp.host", this.server);
                    props.put("mail.smtp.port", Integer.toString(this.port));
                    props.put("mail.smtp.connection.timeout", this.connectTimeout);
                    props.put("mail.smtp.timeout", this.socketTimeout);

                    //SSL properties
                    if(this.useSSL)
                    {
                        props.put("mail.smtp.auth", "true");
                        // STARTTLS and an SSL socket factory on the same port are both set. With
                        // fallback false, a failed SSL socket is not retried as plain.
                        props.put("mail.smtp.starttls.enable", "true");
                        props.put("mail.smtp.socketFactory.port", Integer.toString(this.port));
                        props.put("mail.smtp.socketFactory.class", SSL_FACTORY);
                        props.put("mail.smtp.socketFactory.fallback", "false");
                        // Close without waiting for the server's reply to QUIT.
                        props.setProperty("mail.smtp.quitwait", "false");
                    }
                    else
                    {
                        try{
                            props.remove("mail.smtp.auth");
                            props.remove("mail.smtp.starttls.enable");
                            props.remove("mail.smtp.socketFactory.port");
                            props.remove("mail.smtp.socketFactory.class");
                            props.remove("mail.smtp.socketFactory.fallback");
                            props.remove("mail.smtp.quitwait");
                        }
                        catch(Exception e)
                        {}
                    } 

                }
                catch(Exception e)
                {
                    com.pelmetra.manager.logger.Logger.traceEmail("Exception on properties: " + e.getMessage());
                    com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                    return retry(email, 300);
                }

                // Setup JavaMail session
                Session session = null;

                if(this.useSSL)
                {
                    // Check whether using authentication
                    if(this.usingCredentials())
                    {
                        // The authenticator reads the userName and password fields when JavaMail
                        // asks for them, not when it is created.
                        session = Session.getDefaultInstance(props, new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(userName, password);
                            }
                        });
                    }
                    else
                    {
                        com.pelmetra.manager.logger.Logger.traceEmail("***NOTICE: SSL is enabled, however authentication credentials were not passed.");

                        session = Session.getInstance(props, null);
                    }
                }
                else
                {
                    // No SSL, get instance of session
                    session = Session.getInstance(props, null);
                }

                //set up JavaMail logging output
                LogStream logStream = new LogStream(com.pelmetra.manager.logger.Logger.getEmailOutStream());
                // The full SMTP dialogue is written to the email log.
                session.setDebug(true);
                session.setDebugOut(logStream);

                MimeMessage message = new MimeMessage(session);

                MimeBodyPart messageBodyPart;
                Multipart multipart;
                boolean files = false;

                // With attachments the message is multipart: the text part first, then one part
                // per file. Without attachments it is a plain text body.
                if(!email.getAttachmentFiles().isEmpty())
                {

                    multipart = new MimeMultipart();

                    try {
                        //create body and text
                        messageBodyPart = new MimeBodyPart();
                        //this is were the body text is set
                        messageBodyPart.setText(msgContents);
                        multipart.addBodyPart(messageBodyPart);
                    } catch (Exception e) {
                        com.pelmetra.manager.logger.Logger.traceEmail("Exception on body with attachment: " + e.getMessage());
                        com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                        files = false;
                        return retry(email, 315);
                    }

                    try {
                        //part for handling attachments
                        if (!email.getAttachmentFiles().isEmpty()) {
                            // Raw list; each element is cast to File below.
                            ArrayList files_list = email.getAttachmentFiles();

                            int emailLength = files_list.size();
                            // At most five files are attached. Example: 7 files gives the first 5,
                            // and 3 files gives all 3.
                            if (emailLength > 4) {
                                //at most five attachments are sent
                                emailLength = 5;
                            }

                            for (int i = 0; i < emailLength; i++) {
                                File f = (File) files_list.get(i);
                                messageBodyPart = new MimeBodyPart();
                                messageBodyPart = new MimeBodyPart();
                                messageBodyPart.attachFile(f);
                                multipart.addBodyPart(messageBodyPart);
                                com.pelmetra.manager.logger.Logger.traceEmail("attempting to attach: " + f);
                            }
                            files = true;
                        }
                    } catch (Exception e) {
                        com.pelmetra.manager.logger.Logger.traceEmail("Exception on attachment: " + e.getMessage());
                        com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                        files = false;
                        return retry(email, 316);
                    }

                    // add to content
                    message.setContent(multipart);
                }
                else
                {
                    try {
                        // If no attachments, set message body only
                        message.setText(msgContents);
                    } catch (Exception e) {
                        com.pelmetra.manager.logger.Logger.traceEmail("Exception on message body without attachment: " + e.getMessage());
                        com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                        retry(email, 317);
                    }
                }

                // Create from address
                try{
                    message.setFrom(new InternetAddress(this.from));
                }
                catch(Exception e)
                {
                    com.pelmetra.manager.logger.Logger.traceEmail("Exception on From Address: " + e.getMessage());
                    com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                    return retry(email, 301);
                }

                // Create to address
                try{
                    // Non-strict parsing accepts a comma-separated list. Example: "a@x, b@y" gives
                    // two recipients.
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(this.to, false));
                }
                catch(Exception e)
                {
                    com.pelmetra.manager.logger.Logger.traceEmail("Exception on To Address: " + e.getMessage());
                    com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                    return retry(email, 302);
                }

                // Add header to log the email coming from device manager
                message.setHeader("X-Mailer", "PELMETRA Device Manager");

                message.setSentDate(new Date());

                // Set subject of message
                try{
                    message.setSubject(this.subject);
                }
                catch(Exception e)
                {
                    com.pelmetra.manager.logger.Logger.traceEmail("Exception on Subject: " + e.getMessage());
                    com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                    return retry(email, 303);
                }

                //------------------------------------------------------------
                //  Connect to SMTP/Mail server, send message, and disconnect
                //------------------------------------------------------------

		//Get transport instance from session and server. This is used to track
		//all SMTP communications so any errors/responses can be saved
		SMTPTransport transport = (SMTPTransport)session.getTransport("smtp");
                
                // Stays 0 unless connecting or sending fails. A non-zero value makes the finally
                // block retry after the connection is closed.
                int retryCode = 0;
                
                try {
                    // Connect to server
                    if(usingCredentials())
                    {
                        com.pelmetra.manager.logger.Logger.traceEmail("Authentication is enabled, connecting to " + server + " with username and password.");

                        // Both connect forms take the port from mail.smtp.port. The no-argument
                        // form also takes the host from mail.smtp.host.
                        transport.connect(server, userName, password);

                    }
                    else
                    {
                         com.pelmetra.manager.logger.Logger.traceEmail("Authentication is disabled, connecting to " + server);
                         transport.connect();
                    }
                    
                    // Connected?
                    if(transport.isConnected())
                        com.pelmetra.manager.logger.Logger.traceEmail("Connection Established.");
                    else
                        com.pelmetra.manager.logger.Logger.traceEmail("Connection Failed!");

                    //------------------------------
                    //        Send Message
                    //------------------------------
                    com.pelmetra.manager.logger.Logger.traceEmail("Sending message.");
                    
                    try
                    {
                        // Catches run from the most specific type outward, since the SMTP
                        // exceptions extend SendFailedException, which extends MessagingException.
                        // Every failure of the send itself is caught here, so the outer catches
                        // see only connect errors.
                        transport.sendMessage(message, message.getAllRecipients());
                    }
                    catch(SMTPAddressFailedException e)
                    {
                        com.pelmetra.manager.logger.Logger.traceEmail("Exception with SMTP address while sending the message: " + e.getMessage());
                        com.pelmetra.manager.logger.Logger.traceEmail("SMTP command failed: " + e.getCommand());
                        com.pelmetra.manager.logger.Logger.traceEmail("SMTP code returned: " + e.getReturnCode());
                        com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                        // The server's SMTP reply code, for example 550, becomes the status passed
                        // to retry.
                        retryCode = e.getReturnCode();
                    }
                    catch(SMTPSendFailedException e)
                    {
                        com.pelmetra.manager.logger.Logger.traceEmail("Exception while sending the message: " + e.getMessage());
                        com.pelmetra.manager.logger.Logger.traceEmail("SMTP command failed: " + e.getCommand());
                        com.pelmetra.manager.logger.Logger.traceEmail("SMTP code returned: " + e.getReturnCode());
                        com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                        retryCode = e.getReturnCode();
                    }
                    catch(SendFailedException e)
                    {
                        com.pelmetra.manager.logger.Logger.traceEmail("Exception while sending the message: " + e.getMessage());
                        com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                        retryCode = 305;
                    }
                    catch(MessagingException e)
                    {
                        com.pelmetra.manager.logger.Logger.traceEmail("Exception while sending the message: " + e.getMessage());
                        com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                        retryCode = 306;
                    }
                    catch(Exception e)
                    {
                        com.pelmetra.manager.logger.Logger.traceEmail("Unknown Exception while sending the message: " + e.getMessage());
                        com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                        retryCode = 314;
                    }
		}
                catch(AuthenticationFailedException authFailed) 
                {
                    // Must precede the MessagingException catch, which it extends.
                    com.pelmetra.manager.logger.Logger.traceEmail("Authentication failed while attempting to connect to " + server + ":");

                    com.pelmetra.manager.logger.Logger.emailWriteJava(authFailed.getStackTrace(), authFailed.getMessage());
                    retryCode = 307;
                    retVal = 200;
                }
                catch(MessagingException me) 
                {
                    com.pelmetra.manager.logger.Logger.traceEmail("Exception while connecting to server: " + me.getMessage());
                    com.pelmetra.manager.logger.Logger.emailWriteJava(me.getStackTrace(), me.getMessage());
                    retryCode = 308;
                    retVal = 200;
                }
                catch(Exception me)
                {
                    com.pelmetra.manager.logger.Logger.traceEmail("Exception: " + me.getMessage());
                    com.pelmetra.manager.logger.Logger.emailWriteJava(me.getStackTrace(), me.getMessage());
                    return retry(email, 315);
                }
                finally
                {
                     //------------------------------
                    //  Output final SMTP response
                    //------------------------------
                    if(transport != null)
                    {
                        // Only the first line of the last server response is logged.
                        String greeting = transport.getLastServerResponse();

                        if(greeting != null)
                        {
                            int index = greeting.indexOf('\n');

                            com.pelmetra.manager.logger.Logger.traceEmail("Final response from server: " + greeting.substring(0, index));

                            // Report which authentication step failed
                            if(greeting.endsWith("UGFzc3dvcmQ6"))
                                com.pelmetra.manager.logger.Logger.traceEmail("SMTP authentication failed on username");
                            else if(greeting.endsWith("UGFzc3dvcmQ6"))
                                com.pelmetra.manager.logger.Logger.traceEmail("SMTP authentication failed on password.");
                        }

                        //------------------------------
                        //        Close Connection
                        //------------------------------
                        com.pelmetra.manager.logger.Logger.traceEmail("Closing Connection.");
                        // Runs on every exit path from the connect-and-send block.
                        transport.close();
                    }

                    if(retryCode > 0)
                    {
                        // The retry runs after the connection is closed, so the second attempt
                        // opens its own connection.
                        return retry(email, retryCode);
                    }
                    
                    com.pelmetra.manager.logger.Logger.traceEmail("");
                }
            }
            catch(AddressException e)
            {
                com.pelmetra.manager.logger.Logger.traceEmail("Address Exception: " + e.getMessage());
                com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                return retry(email, 309);
            }
            catch(NoSuchProviderException e)
            {
                com.pelmetra.manager.logger.Logger.traceEmail("No Such Provider Exception: " + e.getMessage());
                com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                return retry(email, 310);
            }
            catch(MessagingException e)
            {
                com.pelmetra.manager.logger.Logger.traceEmail("Messaging Exception: " + e.getMessage());
                com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                return retry(email, 311);
            }
            catch(Exception e)
            {
                com.pelmetra.manager.logger.Logger.traceEmail("Exception: " + e.getMessage());
                com.pelmetra.manager.logger.Logger.emailWriteJava(e.getStackTrace(), e.getMessage());
                return retry(email, 312);
            }
        }
        else
        {
            com.pelmetra.manager.logger.Logger.traceEmail("Server information does not appear valid.");
            com.pelmetra.manager.logger.Logger.traceEmail("");
            return retry(email, 313);
        }
        
        return retVal;
    }

     /**
      * True only when both userName and password are non-empty.
      */
     private boolean usingCredentials()
    {
        try
        {
            if(userName == null || userName.equals(""))
                return false;

            if(password == null || password.equals(""))
                return false;

            return true;
        }
        catch(NullPointerException e)
        {
            return false;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Checks only that server, to and from are non-empty. The port and the address syntax are
     * checked later, when the message is built or sent.
     */
    private boolean isValid()
    {
        try
        {
            if(server == null || server.equals(""))
                return false;

            if(to == null || to.equals(""))
                return false;

            if(from == null || from.equals(""))
                return false;

            return true;
        }
        catch(NullPointerException e)
        {
            return false;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * This method checks to see if the current email has already been retried.
     * A failed message that has not been retried yet (and is not a test email)
     * is sent again.
     * @param email - Current Email object
     */
    private int retry(Email email, int code)
    {
        EmailSettings sett = EmailQueue.getEmailSettings();

        //Check to see if email has already been retried or is a test email
        if(email.hasRetried() || email.getSubject().compareToIgnoreCase(EmailQueue.testSubject) == 0)
        {
            //If this email has been retried and already failed, log it
            if(email.getSubject().compareToIgnoreCase(EmailQueue.testSubject) != 0)
            {
                // Only logging. The failure's code is still returned below.
                if(email.hasRetried() && sett.supportsBackupServer())
                    com.pelmetra.manager.logger.Logger.traceEmail("Both primary and secondary mail servers have failed.");
                else if(!sett.supportsBackupServer())
                    com.pelmetra.manager.logger.Logger.traceEmail("Primary mail server failed with retry attempt, no secondary server available.");
            }
        }
        else
        {
             //Set email as having been retried
            email.setRetried(true);
            // sendRetry picks the backup server when one is configured. Its own failures come back
            // through this method with hasRetried() true and end there.
            return sendRetry(email);
        }

        // The code of this failure is returned unchanged.
        return code;
    }
}
