/*
 * Holds SMTP settings for a primary and a backup mail server. The no-argument constructor reads
 * them from DMReader.newProps under settings.smtp.mailserver1 and mailserver2, Base64-decoding
 * user names and passwords, while the six-argument constructor fills only the primary server.
 * Getters return the decoded credentials, and the getEncoded variants encode them again.
 * getDisplay uses those to build an XML-style snapshot with the same element names as the property
 * keys.
 */
package com.pelmetra.manager.smtp;

import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.Base64;
import com.pelmetra.manager.util.DMReader;

public class EmailSettings {

    private String server = null;
    private int port = 25;
    private String from = null;
    private String userName = null;
    private String password = null;
    private String backupServer = null;
    private int backupPort = 25;
    private String backupFrom = null;
    private String backupUserName = null;
    private String backupPassword = null;
    private String testRecipient = null;
    private String backupTestRecipient = null;
    private boolean useSSL = false;
    private boolean backupUseSSL = false;
    /**
     * True when at least one server has all its required settings; each constructor decides what
     * counts as required.
     */
    private boolean configured = false;

    /**
     * Fills only the primary server; backup fields keep their defaults (null, port 25, SSL off).
     * configured needs a non-null server and sender and a positive port, with no test recipient
     * required.
     */
    public EmailSettings(String server, int port, String from, String userName,
            String password, boolean useSSL) {
        this.server = server;
        this.port = port;
        this.from = from;
        this.userName = userName;
        this.password = password;
        this.useSSL = useSSL;
        if (server == null || port <= 0 || from == null) {
            configured = false;
        } else {
            configured = true;
        }
    }

    /**
     * Reads each server separately and marks it complete only when its server, port, sender and
     * test recipient properties all exist; user name, password and use_ssl are optional.
     * configured becomes true if either server is complete. An exception is logged and leaves
     * configured false, with whatever fields were read so far.
     */
    public EmailSettings() {
        try {
            configured = false;
            boolean primary = true;
            boolean backup = true;
            String temp;
            
            server = DMReader.newProps.getProperty("settings.smtp.mailserver1.server");
            if (server == null) {
                primary = false;
            }

            temp = DMReader.newProps.getProperty("settings.smtp.mailserver1.port");
            // A present but unusable port falls back to 25 without marking the primary incomplete:
            // "abc" fails to parse, and "0" or "-5" are not positive, so all three give 25. Only a
            // missing property clears primary.
            if (temp != null) {
                try {
                    port = Integer.parseInt(temp);
                    if (port <= 0) {
                        port = 25;
                    }
                } catch (NumberFormatException e) {
                    port = 25;
                }
            } else {
                port = 25;
                primary = false;
            }

            from = DMReader.newProps.getProperty("settings.smtp.mailserver1.sender");
            if (from == null) {
                primary = false;
            }

            userName = DMReader.newProps.getProperty("settings.smtp.mailserver1.username");
            if (userName != null) {
                // Stored Base64-encoded in the properties; the decoded bytes become a String in
                // the platform default charset.
                userName = new String(Base64.decode(userName));
            }

            password = DMReader.newProps.getProperty("settings.smtp.mailserver1.pass");
            if (password != null) {
                password = new String(Base64.decode(password));
            }

            testRecipient = DMReader.newProps.getProperty("settings.smtp.mailserver1.test_recipient");
            if (testRecipient == null) {
                primary = false;
            }

            temp = DMReader.newProps.getProperty("settings.smtp.mailserver1.use_ssl");
            if (temp != null) {
                // "true" in any letter case enables SSL; any other value, or none, leaves the
                // default false.
                if (temp.compareToIgnoreCase("true") == 0) {
                    useSSL = true;
                }
            }
            
            backupServer = DMReader.newProps.getProperty("settings.smtp.mailserver2.server");
            if (backupServer == null) {
                backup = false;
            }

            // Same parsing and fallback rules as the primary port, applied to the backup server.
            temp = DMReader.newProps.getProperty("settings.smtp.mailserver2.port");
            if (temp != null) {
                try {
                    backupPort = Integer.parseInt(temp);
                    if (backupPort <= 0) {
                        backupPort = 25;
                    }
                } catch (NumberFormatException e) {
                    backupPort = 25;
                }
            } else {
                backupPort = 25;
                backup = false;
            }

            backupFrom = DMReader.newProps.getProperty("settings.smtp.mailserver2.sender");
            if (backupFrom == null) {
                backup = false;
            }

            backupUserName = DMReader.newProps.getProperty("settings.smtp.mailserver2.username");
            if (backupUserName != null) {
                backupUserName = new String(Base64.decode(backupUserName));
            }

            backupPassword = DMReader.newProps.getProperty("settings.smtp.mailserver2.pass");
            if (backupPassword != null) {
                backupPassword = new String(Base64.decode(backupPassword));
            }

            backupTestRecipient = DMReader.newProps.getProperty("settings.smtp.mailserver2.test_recipient");
            if (backupTestRecipient == null) {
                backup = false;
            }

            temp = DMReader.newProps.getProperty("settings.smtp.mailserver2.use_ssl");
            if (temp != null) {
                if (temp.compareToIgnoreCase("true") == 0) {
                    backupUseSSL = true;
                }
            }

            // The two flags are combined only here, so one complete server is enough: a full
            // primary with no mailserver2 keys still sets configured.
            if(primary || backup) {
                configured = true;
            }

        } catch (Exception e) {
            Tracer.traceLog("EmailSettings", "Exception occurred while loading email settings.", com.pelmetra.manager.logger.Logger.INFO);
            com.pelmetra.manager.logger.Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
    }

    public String getServer() {
        return this.server;
    }

    public String getBackupServer() {
        return this.backupServer;
    }

    public int getPort() {
        return this.port;
    }

    public int getBackupPort() {
        return this.backupPort;
    }

    public String getSender() {
        return this.from;
    }

    public String getBackupSender() {
        return this.backupFrom;
    }

    public String getUserName() {
        return this.userName;
    }

    /**
     * Re-encodes the decoded user name with the default charset so it can be written back out;
     * null stays null, so getDisplay can emit an empty element.
     */
    public String getEncodedUserName() {
        if (this.userName != null) {
            return Base64.encodeBytes(this.userName.getBytes());
        } else {
            return null;
        }
    }
    
    public String getBackupUserName() {
        return this.backupUserName;
    }

    public String getEncodedBackupUserName() {
        if (this.backupUserName != null) {
            return Base64.encodeBytes(this.backupUserName.getBytes());
        } else {
            return null;
        }
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Same re-encoding as getEncodedUserName, applied to the primary password.
     */
    public String getEncodedPassword() {
        if (this.password != null) {
            return Base64.encodeBytes(this.password.getBytes());
        } else {
            return null;
        }
    }

    public String getBackupPassword() {
        return this.backupPassword;
    }

    public String getEncodedBackupPassword() {
        if (this.backupPassword != null) {
            return Base64.encodeBytes(this.backupPassword.getBytes());
        } else {
            return null;
        }
    }

    /**
     * Shows only the primary server and port, leaving credentials out.
     */
    public String toString() {
        return "Server: " + server + "\nPort: " + port;
    }

    /**
     * Checks only the backup's server, port and sender. Server and sender must be non-empty, and
     * the port must lie from 1 to 65534, so 65535 is rejected. Unlike the constructor, it ignores
     * the backup test recipient.
     */
    public boolean supportsBackupServer() {
        try {
            if (this.backupServer != null && this.backupServer.compareTo("") != 0) {
                if (this.backupPort > 0 && this.backupPort < 65535) {
                    if (this.backupFrom != null && this.backupFrom.compareTo("") != 0) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
        }
        return false;
    }
    
    public boolean getConfigured() {
        return this.configured;
    }
    
    public String getPrimaryRecipient() {
        return this.testRecipient;
    }
    
    public String getBackupRecipient() {
        return this.backupTestRecipient;
    }
    
    public boolean getUseSSL() {
        return this.useSSL;
    }
    
    public boolean getBackupUseSSL() {
        return this.backupUseSSL;
    }
    
    /**
     * Builds one XML-style string with an smtp root holding mailserver1 and mailserver2, each with
     * username, pass, server, sender, port, test_recipient and use_ssl. A null value becomes a
     * self-closing element; for example, a missing server gives "<server />". Credentials are
     * written Base64-encoded. If anything throws, the part built so far is returned.
     */
    public String getDisplay() {
        String display = "";
        try {
            display += "<smtp><mailserver1><username";
            if(this.getEncodedUserName() != null) {
                display += ">" + this.getEncodedUserName() + "</username>";
            }
            else {
                display += " />";
            }
            display += "<pass";
            if(this.getEncodedPassword() != null) {
                display += ">" + this.getEncodedPassword() + "</pass>";
            }
            else {
                display += " />";
            }
            display += "<server";
            if(this.getServer() != null) {
                display += ">" + this.getServer() + "</server>";
            }
            else {
                display += " />";
            }
            display += "<sender";
            if(this.getSender() != null) {
                display += ">" + this.getSender() + "</sender>";
            }
            else {
                display += " />";
            }
            // Ports and SSL flags are primitives, so they are always written as full elements,
            // e.g. "<port>25</port>" when no port was configured.
            display += "<port>" + this.getPort() + "</port>" + "<test_recipient";
            if(this.getPrimaryRecipient() != null) {
                display += ">" + this.getPrimaryRecipient() + "</test_recipient>";
            }
            else {
                display += " />";
            }
            display += "<use_ssl>" + this.getUseSSL() + "</use_ssl></mailserver1><mailserver2><username";
            if(this.getEncodedBackupUserName() != null) {
                display += ">" + this.getEncodedBackupUserName() + "</username>";
            }
            else {
                display += " />";
            }
            display += "<pass";
            if(this.getEncodedBackupPassword() != null) {
                display += ">" + this.getEncodedBackupPassword() + "</pass>";
            }
            else {
                display += " />";
            }
            display += "<server";
            if(this.getBackupServer() != null) {
                display += ">" + this.getBackupServer() + "</server>";
            }
            else {
                display += " />";
            }
            display += "<sender";
            if(this.getBackupSender() != null) {
                display += ">" + this.getBackupSender() + "</sender>";
            }
            else {
                display += " />";
            }
            display += "<port>" + this.getBackupPort() + "</port>" + "<test_recipient";
            if(this.getBackupRecipient() != null) {
                display += ">" + this.getBackupRecipient() + "</test_recipient>";
            }
            else {
                display += " />";
            }
            display += "<use_ssl>" + this.getBackupUseSSL() + "</use_ssl></mailserver2></smtp>";
        } catch(Exception e) {
            Tracer.traceLog("getDisplay", "Exception occurred while loading email settings.", com.pelmetra.manager.logger.Logger.INFO);
            com.pelmetra.manager.logger.Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        return display;
    }
}
