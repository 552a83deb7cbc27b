package com.pelmetra.manager.jdbc;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailQueue;
import com.pelmetra.manager.smtp.EmailSettings;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.h2.jdbc.JdbcSQLException;

public class JDBCDriver {
    private static Database database;
    public static SimpleDateFormat databaseTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public void logDisableAlert(int _iSourceID, int _iCamera, Date _sDate) {        
        Statement stmDisable = null;
        Connection myCon = null;
        try {
            myCon = getConnection();
            if (myCon != null) {
                Tracer.traceLog("logDisableAlert", "Opened Database Connection.", Logger.INFO);
                stmDisable = myCon.createStatement();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String sDate = sdf.format(_sDate);
                Tracer.traceLog("logDisableAlert", "Attempting to log clear alert for, " + _iCamera + ", at " + sDate, Logger.INFO);
                int iError = stmDisable.executeUpdate(database.getAlertClearUpdate(sDate, 0, _iSourceID, _iCamera));
                Tracer.traceLog("logDisableAlert", "there were " + iError + " rows updated.", Logger.INFO);
                Tracer.traceLog("logDisableAlert", "After logging clear alert.", Logger.INFO);
            }
        } catch (NullPointerException npe) {
            Tracer.traceLog("logDisableAlert", "Null Pointer exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch(JdbcSQLException sqlJe) {
            Tracer.traceLog("logDisableAlert", "SQL exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(sqlJe.getStackTrace(), sqlJe.getMessage());
        } catch (SQLException se1) {
            Tracer.traceLog("logDisableAlert", "SQL exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(se1.getStackTrace(), se1.getMessage());
        } finally {
            //finally block used to close resources
            if (stmDisable != null) {
                try {
                    stmDisable.close();
                } catch (SQLException sqlse){
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
            if (myCon != null) {
                try {
                    myCon.close();
                    Tracer.traceLog("logDisableAlert", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException sqlse) {
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
        }//end finally
    }
    
    public int logAlertNotification(int _iID, Date _alertDate, int _iAlertID, int _iCamera, String _sFormattedName, boolean _bIsArchive, String _sAction, String _sRecordingType, String _sInformation) {
        Statement stmLogNotification = null;
        Connection myCon = null;
        int iInstanceID = -1;
        
        if (DBLogger.isStopped()) {
            Tracer.traceLog("logAlertNotification", "Logging has been stopped. Unable to log more data.", Logger.INFO);
            return iInstanceID;
        }
        
        try {
            myCon = getConnection();
            if (myCon != null) {
                Tracer.traceLog("logAlertNotification", "Opened Database Connection.", Logger.INFO);
                
                stmLogNotification = myCon.createStatement();
                stmLogNotification.setEscapeProcessing(true);
                Tracer.traceLog("logAlertNotification", "logging notification, date: " + _alertDate + ", alert generated id: " + _iAlertID, Logger.INFO);

                String sDate = databaseTimeFormatter.format(_alertDate);
                Tracer.traceLog("logAlertNotification", "name: " + _sFormattedName + " details: " + _sInformation, Logger.INFO);
                
                if (_sFormattedName.length() > 50) {
                    _sFormattedName = _sFormattedName.substring(0, 50);
                }
                _sFormattedName = database.escapeString(_sFormattedName);
                
                if (_sInformation.length() > 400) {
                    _sInformation = _sInformation.substring(0, 400);
                }
                
                _sInformation = _sInformation.replaceAll("\\r\\n", " ").replaceAll("\\n"," ").replaceAll("\\r", " ");
                
                if (_sRecordingType.length() > 32) {
                    _sRecordingType = _sRecordingType.substring(0, 32);
                }
                
                _sRecordingType = database.escapeString(_sRecordingType);
                
                if (_sAction != null) {
                    _sAction = database.escapeString(_sAction);
                }
                
                int iNotificationType = 3;
                if (_bIsArchive == true) {
                    iNotificationType = 2;
                }
                
                String sAlertName = "";
                
                _sInformation = database.escapeString(_sInformation);
                
                Tracer.traceLog("logAlertNotification", "using details: " + _sInformation, Logger.INFO);
                Tracer.traceLog("logAlertNotification", "using query: " + database.getNotificationActionInsert(_iID, sDate, _iCamera, _iAlertID, iNotificationType, _sFormattedName, _sAction, _sRecordingType, _sInformation), Logger.INFO);
                
                stmLogNotification.execute(database.getNotificationActionInsert(_iID, sDate, _iCamera, _iAlertID, iNotificationType, _sFormattedName, _sAction, _sRecordingType, _sInformation), Statement.RETURN_GENERATED_KEYS);
                ResultSet rs = stmLogNotification.getGeneratedKeys();
                if (rs.next()) {
                    iInstanceID = rs.getInt(1);
                }
                if (!rs.isClosed()) {
                    rs.close();
                }
                Tracer.traceLog("logAlertNotification", "After logging alert notification", Logger.INFO);
            } //end check if my connection is not null.
        } catch (NullPointerException npe) {
            Tracer.traceLog("logAlertNotification", "Null Pointer exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch(JdbcSQLException sqlJe) {
            Tracer.traceLog("logAlertNotification", "SQL exception within logging of an alert.", Logger.INFO);            
            Logger.writeJava(sqlJe.getStackTrace(), sqlJe.getMessage());
        } catch (SQLException se1) {
            Tracer.traceLog("logAlertNotification", "SQL exception within logging of an alert.", Logger.INFO); 
            Logger.writeJava(se1.getStackTrace(), se1.getMessage());
        } finally {
            //finally block used to close resources
            if (stmLogNotification != null) {
                try {
                    stmLogNotification.close();
                } catch (SQLException sqlse){
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
            if (myCon != null) {
                try {
                    myCon.close();
                    Tracer.traceLog("logAlertNotification", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException sqlse) {
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
        }//end finally    
        return iInstanceID;
    }

    public void updateNotificationTime(int _iAlertID, Date _actionDate) {
        Statement stmUpdateActionTime = null;
        Connection myCon = null;
        
        try {
            myCon = getConnection();
            if (myCon != null) {
                Tracer.traceLog("updateNotificationTime", "Opened Database Connection.", Logger.INFO);
                stmUpdateActionTime = myCon.createStatement();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String sDate = sdf.format(_actionDate);
                stmUpdateActionTime.executeUpdate(database.getNotificationActionTimeUpdate(_iAlertID, sDate));
            }
        } catch (NullPointerException npe) {
            Tracer.traceLog("updateNotificationTime", "Null Pointer exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch(JdbcSQLException sqlJe) {
            Tracer.traceLog("updateNotificationTime", "SQL exception within logging of an alert.", Logger.INFO);            
            Logger.writeJava(sqlJe.getStackTrace(), sqlJe.getMessage());
        } catch (SQLException se1) {
            Tracer.traceLog("updateNotificationTime", "SQL exception within logging of an alert.", Logger.INFO); 
            Logger.writeJava(se1.getStackTrace(), se1.getMessage());
        } finally {
            //finally block used to close resources
            if (stmUpdateActionTime != null) {
                try {
                    stmUpdateActionTime.close();
                } catch (SQLException sqlse){
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
            if (myCon != null) {
                try {
                    myCon.close();
                    Tracer.traceLog("updateNotificationTime", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException sqlse) {
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
        }//end finally     
    }
    
    public void updateNotification(String _sAction, int _iInstanceID, int _error, String _returnText) {
        Statement stmUpdateInformation = null;
        Connection myCon = null;
        try {
            myCon = getConnection();
            if (myCon != null) {
                Tracer.traceLog("updateNotification", "Opened Database Connection.", Logger.INFO);
                stmUpdateInformation = myCon.createStatement();
                if (_returnText.length() > 270) {
                    _returnText = _returnText.substring(0, 270);
                }
                _returnText = _returnText.replaceAll("\\r\\n", " ").replaceAll("\\n", " ").replaceAll("\\r", " ");
                
                int iSuccess = 1; //start as failed
                
                Tracer.traceLog("updateNotification", "code returned:" + _error + " message: " + _returnText, Logger.INFO);
                if (_error == 200) {
                    iSuccess = 0; //success
                }
                
                String sReturnString = _returnText;
                boolean bHasInformation = (_sAction != null && (_sAction.compareToIgnoreCase("NotifyContact") == 0 || _sAction.compareToIgnoreCase("AxisImagePull") == 0 || _sAction.compareToIgnoreCase("DialOut") == 0) || _sAction.compareToIgnoreCase("GSM") == 0  || _sAction.compareToIgnoreCase("VoiceDialOut") == 0);
                String sUpdateString = "";
                if (bHasInformation == true) {
                    EmailSettings aSettings = EmailQueue.getEmailSettings();
                    if (iSuccess == 0) {
                        if (_sAction.compareToIgnoreCase("GSM") == 0 || 
                                _sAction.compareToIgnoreCase("VoiceDialOut") == 0 || 
                                _sAction.compareToIgnoreCase("NotifyContact") == 0) {
                            sUpdateString = database.getNotificationActionUpdate(iSuccess, _iInstanceID, 2);
                        } else {
                            if (aSettings.getConfigured() == false && (_sAction.compareToIgnoreCase("DialOut") != 0 && _sAction.compareToIgnoreCase("GSM") != 0 && _sAction.compareToIgnoreCase("VoiceDialOut") != 0)) {
                                sReturnString = "SMTP Email settings have not been configured. Alert notification was not sent.";
                            }
                            String sReturn = database.escapeString(sReturnString);                            
                            ResultSet rs = stmUpdateInformation.executeQuery(database.getNotificationActionInformation(_iInstanceID));
                            rs.next();
                            String sInformation = rs.getString(2);
                            String sUpdatedString = sReturn;
                            if (sInformation != null && sInformation.compareToIgnoreCase("") != 0) {
                                sUpdatedString = database.escapeString(sInformation.substring(0, sInformation.indexOf("Text:")));
                                sUpdatedString += "Text: " + sReturn;
                            }
                            rs.close();  
                            sUpdateString = database.getNotificationActionUpdate(sUpdatedString, iSuccess, _iInstanceID, 2);
                        }
                    } else {
                        if (aSettings.getConfigured() == false && (_sAction.compareToIgnoreCase("DialOut") != 0 && _sAction.compareToIgnoreCase("GSM") != 0 && _sAction.compareToIgnoreCase("VoiceDialOut") != 0)) {
                            sReturnString = "SMTP Email settings have not been configured. Alert notification was not sent.";
                        }
                        String sReturn = database.escapeString(sReturnString);
                        ResultSet rs = stmUpdateInformation.executeQuery(database.getNotificationActionInformation(_iInstanceID));
                        rs.next();
                        String sInformation = rs.getString(2);
                        String sUpdatedString = sReturn;
                        if (sInformation != null && sInformation.compareToIgnoreCase("") != 0) {
                            sUpdatedString = database.escapeString(sInformation.substring(0, sInformation.indexOf("Text:")));
                            sUpdatedString += "Text: " + sReturn;
                        }
                        rs.close();  
                        sUpdateString = database.getNotificationActionUpdate(sUpdatedString, iSuccess, _iInstanceID, 2);
                    }
                } else {
                    ResultSet rs = stmUpdateInformation.executeQuery(database.getNotificationActionInformation(_iInstanceID));
                    rs.next();
                    String sUpdatedString = rs.getString(2).concat(" Text: " + sReturnString);
                    rs.close();
                    sUpdatedString = database.escapeString(sUpdatedString);
                    sUpdateString = database.getNotificationActionUpdate(sUpdatedString, iSuccess, _iInstanceID, 2);
                }
                
                stmUpdateInformation.executeUpdate(sUpdateString);
                Tracer.traceLog("updateNotification", "Finished updating alert notification", Logger.INFO);
            } else {
                Tracer.traceLog("updateNotification", "Unable to update log notification as it had an invalid instance id.", Logger.INFO);
            }
        } catch (NullPointerException npe) {
            Tracer.traceLog("updateNotification", "Null Pointer exception within logging of an alert.", Logger.INFO);
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch(JdbcSQLException sqlJe) {
            Tracer.traceLog("updateNotification", "SQL exception within logging of an alert.", Logger.INFO);            
            Logger.writeJava(sqlJe.getStackTrace(), sqlJe.getMessage());
        } catch (SQLException se1) {
            Tracer.traceLog("updateNotification", "SQL exception within logging of an alert.", Logger.INFO); 
            Logger.writeJava(se1.getStackTrace(), se1.getMessage());
        } finally {
            //finally block used to close resources
            if (stmUpdateInformation != null) {
                try {
                    stmUpdateInformation.close();
                } catch (SQLException sqlse){
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
            if (myCon != null) {
                try {
                    myCon.close();
                    Tracer.traceLog("updateNotification", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException sqlse) {
                    Logger.writeJava(sqlse.getStackTrace(), sqlse.getMessage());
                }
            }
        }//end finally
    }
}
