/*
 * Runs a one-time database upgrade and shows its progress in Swing. The constructor reads the
 * database settings through DMReader and builds a dialect-specific Database object through
 * DBFactory. It may back up or delete the embedded database folder, then starts a connection pool
 * and calls updateDatabase. updateDatabase checks for tables and columns with trial queries and
 * applies each dialect-supplied ALTER, CREATE and index statement in its own try block. It then
 * copies reading timestamps into READINGTIME, copies NOTIFICATION rows into NOTIFICATIONACTION and
 * reshapes RA4E sensor, reading and alert rows. Progress flows through the currentProgress field
 * and the passed bar and labels, and createLogger must run before any logging because tracePrint
 * and writeJava write to the static out stream it opens.
 */
package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.jdbc.dbfactory.DBFactory;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.util.DMReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.ConnectionPoolDataSource;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.apache.commons.codec.binary.Base64;
import org.h2.jdbc.JdbcSQLException;

/**
 * Per-run settings live in instance fields, while the login, the pool and the log stream live in
 * static fields, so constructing one instance configures the whole class. All the work, including
 * the update itself, happens inside the constructor.
 */
public class DBUpdater {
  /**
   * Database name from settings, or "DeviceDB" when none is configured; it is passed to the
   * dialect when the data source is built.
   */
  String dbName;

  String driver;

  public String connectionURL;

  /**
   * Dialect object chosen by DBFactory from the database type index. Every SQL text that
   * updateDatabase runs comes from it, so the per-database differences live there and this class
   * only orders the steps and handles their failures.
   */
  Database database;

  //Database Connection Pool
  private static ConnectionPoolDataSource dataSource;

  // Database Login
  static String username;

  /**
   * Holds the password after setPassword has Base64-decoded it; getDecPassword returns it
   * unchanged and getPassword encodes it again.
   */
  static String password;

  // Maximum Database Connections
  private static final int maxConnections = 10;

  //Pool
  private static MiniConnectionPoolManager poolMgr;

  //DB Config
  public static Properties dbProperties = null;

  //Database Setup
  private JTextArea console = null;

  //Progress Monitor
  private int currentProgress = 0;

  // Database Logging
  private static PrintWriter out = null;

  /**
   * Timestamp format shared by tracePrint and writeJava; it stays null until createLogger assigns
   * it.
   */
  public static SimpleDateFormat sdf = null;

  /**
   * Log file under the working directory's log folder, set by createLogger and opened for writing
   * through out.
   */
  private static File updatelogger = null;

  /**
   * Update Database Method.
   */
  private void updateDatabase(JProgressBar progressBar,
      JLabel currentUpdate,
      JLabel updateProgress) {
    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    // updated becomes 1 when READINGTIME already exists, and that skips the table's creation, the
    // timestamp index and the whole timestamp migration. notif_updated becomes 1 when the old
    // NOTIFICATION table exists, and that triggers its conversion later.
    int updated = 0;
    int notif_updated = 0;

    try {
      println("updateDatabase", "Requested Action: UPDATE");
      // The bar first counts structural steps against whatever maximum the caller set; the
      // migration and notification stages later replace that maximum with their own row counts.
      currentProgress = 0;
      progressBar.setValue(currentProgress);

      // getConnection returns null instead of throwing when the pool cannot supply a connection,
      // so the final else branch reports the failure and nothing else runs.
      con = getConnection();
      if (con != null) {
        // Scroll-insensitive result sets let the code count rows with last() and getRow() and then
        // rewind with beforeFirst(); a forward-only result set would reject last().
        st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);

        // Set to 1 only when creating READINGTIME fails, adding TIMEID fails for a reason other
        // than a duplicate column, or a device's data migration fails. Any nonzero value skips the
        // data migration and makes the run end with the error message.
        int structure_problem = 0;

        // Check For Missing Tables/Columns And Add Them
        println("updateDatabase", "Checking for missing tables.");
        try {
          // Existence check: a select on READINGTIME limited to one row either succeeds, meaning
          // the table is present, or throws, which is taken as absence. Any SQL error lands in
          // that catch, not only a missing table.
          String freetime = database.getReadingtime();
          freetime = database.addLimit(freetime, freetime, 0, 1, "READINGTIME.TIME_ID");
          tracePrint("updateDatabase", "checking readingtime using: " + freetime);
          st.executeQuery(freetime).close();
          updated = 1;
          tracePrint("updateDatabase", "Determined READINGTIME table does exist, will not create and update");

        } catch (SQLException sqle) {
          tracePrint("updateDatabase", "Determined READINGTIME table does not exist, will create and update"); 
        }

        try {
          // Same check for the old NOTIFICATION table; success schedules its conversion to
          // NOTIFICATIONACTION after the structural and data steps.
          st.executeQuery(database.getNotifications()).close();
          notif_updated = 1;
          tracePrint("updateDatabase", "Determined NOTIFICATION table does exist, will convert to NOTIFICATIONACTION");

        } catch (SQLException sqle) {
          tracePrint("updateDatabase", "Determined NOTIFICATION table does not exist, will not attempt to convert"); 
        }

        try {
          // The table is created only when the check above failed, so a rerun on an updated
          // database never tries to create it again.
          if (updated == 0) {
            println("updateDatabase", "Adding new database table.");
            st.execute(database.getCreateReadTime());
          }
        } catch (SQLException sqle) {
          tracePrint("updateDatabase", 
              "Exception after attempting to make readingtime table.");
          writeJava(sqle.getStackTrace(), sqle.getMessage());
          structure_problem = 1;
        }

        currentProgress++;
        progressBar.setValue(currentProgress);

        boolean structure_updated = true;
        int timeid_updated = 0;
        // Checks for the TIMEID column on READING with the same rule: a successful limited select
        // means the column exists and the ALTER below is skipped.
        try {
          String newcol = database.getReadingTimeID();
          newcol = database.addLimit(newcol, newcol, 0, 1, "READING.TIMEID");
          tracePrint("updateDatabase", "checking for reading timeid using: " + newcol);
          st.executeQuery(newcol).close();
          timeid_updated = 1;
          tracePrint("updateDatabase", "Determined TIMEID does exist in READING table, will not need to create and update");

        } catch (SQLException sqle) {
          tracePrint("updateDatabase", 
              "Determined TIMEID does not exist in READING table, will need to create and update");
        }

        if (timeid_updated == 0) {
          try {
            println("updateDatabase", "Adding new column.");
            st.execute(database.getAlterTimeId());
            currentUpdate.setText("Created New Database Table");
          } catch (SQLException sqle) {
            // An add that fails because the column already exists is tolerated by matching the
            // error text case-insensitively; any other failure counts as a structure problem and
            // blocks the data migration.
            if (sqle.getMessage().toLowerCase().contains(
                "duplicate column name timeid")) {
              println("updateDatabase", "Column already existed, skipping add");
            } else {
              println("updateDatabase", "Adding column failed");
              writeJava(sqle.getStackTrace(), sqle.getMessage());
              structure_problem = 1;
            }
          }
        }

        // Update Table To Current Structure
        currentProgress++;
        progressBar.setValue(currentProgress);

        // Both statements share one try, so a failure in the first skips the second. On failure
        // the bar is set to 4, the value it reaches when both run: 1 after READINGTIME, 2 after
        // TIMEID, then 3 and 4. currentProgress itself is not raised, so later increments continue
        // from the lower count.
        try {
          st.execute(database.getAlterDevId());
          currentProgress++;
          progressBar.setValue(currentProgress);
          st.execute(database.getAlterConstraintDevp());
          currentProgress++;
          progressBar.setValue(currentProgress);

        } catch (SQLException sqle) {
          // Only an SQLException here marks the structure as not updated. That switches the later
          // migration to the oldest-layout queries, which key each update by reading id instead of
          // device id.
          structure_updated = false;
          tracePrint("updateDatabase", "Exception after attempting to modify reading table.");
          writeJava(sqle.getStackTrace(), sqle.getMessage());
          progressBar.setValue(4);
        } catch (Exception e) {
          tracePrint("updateDatabase", "Exception after attempting to modify reading table.");
          writeJava(e.getStackTrace(), e.getMessage());
          progressBar.setValue(4);
        }

        try {
          // A duplicate STATUS column error is expected on reruns and is only traced; the fallback
          // value 5 follows the same count as above.
          st.execute(database.getAlterDevicesStatus());
          currentProgress++;
          progressBar.setValue(currentProgress);

        } catch (SQLException sqle) {
          if (sqle.getMessage().toLowerCase().contains(
              "duplicate column name status")) {
            tracePrint("updateDatabase", "READING table already contained STATUS column, skipping add");
          } else {
            tracePrint("updateDatabase", "Exception after attempting to modify reading table.");
            writeJava(sqle.getStackTrace(), sqle.getMessage());
            progressBar.setValue(5);
          }
        } catch (Exception e) {
          tracePrint("updateDatabase", "Exception after attempting to modify reading table.");
          writeJava(e.getStackTrace(), e.getMessage());
          progressBar.setValue(5);
        }

        try {
          st.execute(database.getAlterDevicesName());
          currentProgress++;
          progressBar.setValue(currentProgress);
          // The second statement runs only when the dialect returns a non-empty string for it. A
          // failure there is logged without leaving the outer try, and the bar still advances for
          // it.
          if (database.getAlterDevicesName2().compareToIgnoreCase("") != 0) {
            try {
              st.execute(database.getAlterDevicesName2());
            } catch (SQLException sqle) {
              tracePrint("updateDatabase", "Exception after attempting to modify alerts table.");
              writeJava(sqle.getStackTrace(), sqle.getMessage());
            }
            currentProgress++;
            progressBar.setValue(currentProgress);
          }
        } catch (SQLException sqle) {
          tracePrint("updateDatabase", "Exception after attempting to modify devices table.");
          writeJava(sqle.getStackTrace(), sqle.getMessage());
          // The fallback values 7, 9 and 11 in these blocks are the bar positions after each pair
          // of steps, assuming every earlier step advanced the bar.
          progressBar.setValue(7);
        } catch (Exception e) {
          tracePrint("updateDatabase", "Exception after attempting to modify devices table.");
          writeJava(e.getStackTrace(), e.getMessage());
          progressBar.setValue(7);
        }
        try {
          st.execute(database.getAlterDevicesIP());
          currentProgress++;
          progressBar.setValue(currentProgress);
          if (database.getAlterDevicesIP2().compareToIgnoreCase("") != 0) {
            try {
              st.execute(database.getAlterDevicesIP2());
            } catch (SQLException sqle) {
              tracePrint("updateDatabase", "Exception after attempting to modify alerts table.");
              writeJava(sqle.getStackTrace(), sqle.getMessage());
            }
            currentProgress++;
            progressBar.setValue(currentProgress);
          }
        } catch (SQLException sqle) {
          tracePrint("updateDatabase", "Exception after attempting to modify devices table.");
          writeJava(sqle.getStackTrace(), sqle.getMessage());
          progressBar.setValue(9);
        } catch (Exception e) {
          tracePrint("updateDatabase", "Exception after attempting to modify devices table.");
          writeJava(e.getStackTrace(), e.getMessage());
          progressBar.setValue(9);
        }

        try {
          st.execute(database.getAlterDevicesMAC());
          currentProgress++;
          progressBar.setValue(currentProgress);
          if (database.getAlterDevicesMAC2().compareToIgnoreCase("") != 0) {
            try {
              st.execute(database.getAlterDevicesMAC2());
            } catch (SQLException sqle) {
              tracePrint("updateDatabase", "Exception after attempting to modify alerts table.");
              writeJava(sqle.getStackTrace(), sqle.getMessage());
            }
            currentProgress++;
            progressBar.setValue(currentProgress);
          }
        } catch (SQLException sqle) {
          tracePrint("updateDatabase", "Exception after attempting to modify devices table.");
          writeJava(sqle.getStackTrace(), sqle.getMessage());
          progressBar.setValue(11);
        } catch (Exception e) {
          tracePrint("updateDatabase", "Exception after attempting to modify devices table.");
          writeJava(e.getStackTrace(), e.getMessage());
          progressBar.setValue(11);
        }

        try {
          // Runs the dialect's STATUS alter once more with the same handling: a duplicate-column
          // error is only traced, and any other error sets the bar to 12.
          st.execute(database.getAlterDevicesStatus());
          currentProgress++;
          progressBar.setValue(currentProgress);
        } catch (SQLException sqle) {
          if (sqle.getMessage().toLowerCase().contains(
              "duplicate column name status")) {
            tracePrint("updateDatabase", "READING table already contained STATUS column, skipping add");
          } else {
            tracePrint("updateDatabase", "Exception after attempting to modify reading table.");
            writeJava(sqle.getStackTrace(), sqle.getMessage());
            progressBar.setValue(12);
          }
        }


        // The timestamp index is created only together with a freshly created READINGTIME table.
        // The remaining indexes are attempted on every run, and their failures are only logged.
        if (updated == 0) {
          try {
            println("updateDatabase", "Adding new indexes.");
            st.execute(database.getTstampIndex());
          } catch (SQLException sqle) {
            tracePrint("updateDatabase", 
                "Exception after attempting to make IDXTSTMP index.");
            writeJava(sqle.getStackTrace(), sqle.getMessage());
          }
        }
        currentProgress++;
        progressBar.setValue(currentProgress);

        try {
          st.execute(database.getReadTimeIndex());
        } catch (SQLException sqle2) {
          tracePrint("updateDatabase", 
              "Exception after attempting to make RTDEVPK index.");
          writeJava(sqle2.getStackTrace(), sqle2.getMessage());
        }
        currentProgress++;
        progressBar.setValue(currentProgress);

        try {
          st.execute(database.getTimeIndex());
        } catch (SQLException sqle2) {
          tracePrint("updateDatabase", 
              "Exception after attempting to make IDXTIMEID index.");
          writeJava(sqle2.getStackTrace(), sqle2.getMessage());
        }

        currentProgress++;
        progressBar.setValue(currentProgress);

        try {
          st.execute(database.getAlterAlertSensorType());
        } catch (SQLException sqle2) {
          tracePrint("updateDatabase", 
              "Exception after attempting to modify alerts table.");
          writeJava(sqle2.getStackTrace(), sqle2.getMessage());
        }

        currentProgress++;
        progressBar.setValue(currentProgress);

        // The second sensor-type alter runs only when the dialect supplies a non-empty statement
        // for it.
        if (database.getAlterAlertSensorType2().compareToIgnoreCase("") != 0) {
          try {
            st.execute(database.getAlterAlertSensorType2());
          } catch (SQLException sqle) {
            tracePrint("updateDatabase", 
                "Exception after attempting to modify alerts table.");
            writeJava(sqle.getStackTrace(), sqle.getMessage());
          }
        }

        currentProgress++;
        progressBar.setValue(currentProgress);

        try {
          // Failures in the index, alert and notification-action statements are logged but never
          // set structure_problem, so they do not by themselves mark the run as failed.
          st.execute(database.getNotifsActionName());
        } catch (SQLException sqle) {
          tracePrint("updateDatabase", 
              "Exception after attempting to modify notificationaction table.");
          writeJava(sqle.getStackTrace(), sqle.getMessage());
        }

        currentProgress++;
        progressBar.setValue(currentProgress);

        // Update Logged Data
        if (structure_problem == 0) {
          println("updateDatabase", "Finished updating structure. Now updating logged data.");
          currentUpdate.setText("Finished updating structure. Now updating logged data.");
          // A separate statement keeps the devices cursor open. A JDBC statement holds only one
          // open result set, and st is reused for inserts and updates inside the loop.
          Statement st1 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
              ResultSet.CONCUR_READ_ONLY);

          ResultSet devices = st1.executeQuery(database.getDeviceBasic());
          devices.last();
          int rows = devices.getRow();

          println("updateDatabase", "Updating data for " + rows + " devices in database.");
          devices.beforeFirst();
          int r = 1;
          // The migration is needed only when READINGTIME was just created; otherwise the devices
          // are counted and reported but their rows are not touched.
          if (updated == 0) {

            // Each device row gives its label in column 1 and its id in column 2; r numbers the
            // devices from 1 for the progress labels.
            while (devices.next()) {
              String devLabel = devices.getString(1);
              int devID = devices.getInt(2);
              println("updateDatabase", "Updating data for device number " + r
                  + " (" + devLabel + ").");
              updateProgress.setText("Updating " + r + " of " + rows + " devices.");

              // A new statement for each device holds the paged timestamp cursor while st runs the
              // inserts and updates, so the cursor is not closed under the loop.
              Statement st2 = con.createStatement(
                  ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
              try {
                if (structure_updated) {
                  // Paging: each pass asks addLimit for up to 300000 rows starting at offset,
                  // ordered by READING.TSTAMP, and a pass with no rows ends the loop. With 650000
                  // rows in a stable result, passes start at 0, 300000 and 600000 (that one holds
                  // 50000 rows), and the fourth pass, at 900000, comes back empty.
                  int offset = 0;
                  int limit = 300000;
                  rs = null;
                  boolean done = false;
                  do {
                    String query = database.getDistinctReadingTimestamps(devID);
                    rs = st2.executeQuery(
                        database.addLimit(query, query, offset, limit, "READING.TSTAMP ASC"));
                    rs.last();
                    int recNum = rs.getRow();
                    rs.beforeFirst();

                    if (recNum > 0) {
                      println("updateDatabase", "There are " + recNum + " sensor readings to update for this device.");
                      // Each non-empty page resets the bar to zero with the page's row count as
                      // its maximum, so the bar shows progress within the current page only.
                      currentProgress = 0;
                      progressBar.setValue(currentProgress);
                      progressBar.setMaximum(recNum);
                    } else {
                      println("updateDatabase", "There are no more sensor readings to update for this device.");
                    }

                    if (rs.next()) {
                      int progNum = 0;
                      do {
                        String timestamp = rs.getString(1);

                        progNum++;
                        currentUpdate.setText(
                            "Updating " + progNum + " of " + recNum + " sensor readings.");

                        // Each distinct timestamp gets one READINGTIME row. The key the driver
                        // generates for it is passed with the device id and the timestamp to
                        // getReadingUpdate. When no key comes back, the readings for that
                        // timestamp are left unchanged.
                        st.execute(database.getReadtimeInsert(timestamp, devID), Statement.RETURN_GENERATED_KEYS);
                        ResultSet generatedKeys = st.getGeneratedKeys();

                        if (generatedKeys.next()) {
                          int tID = generatedKeys.getInt(1);
                          st.executeUpdate(database.getReadingUpdate(tID, devID, timestamp));
                        }

                        currentProgress++;
                        progressBar.setValue(currentProgress);
                      } while (rs.next());
                    } else {
                      done = true;
                    }
                    offset = offset + limit;
                  } while (!done);
                } else {
                  // Oldest-layout path: the query also returns a reading id in column 2, and each
                  // update is keyed by that reading id instead of the device id.
                  println("updateDatabase", "This has been determined to be a very old database...(1.0.0 or older)");
                  int offset = 0;
                  int limit = 300000;
                  rs = null;
                  boolean done = false;
                  do {
                    String query = database.getDistinctReadingTimestampsOldest(devID);
                    rs = st2.executeQuery(
                        database.addLimit(query, query, offset, limit, "READING.TSTAMP ASC"));
                    rs.last();
                    int recNum = rs.getRow();
                    rs.beforeFirst();

                    if (recNum > 0) {
                      println("updateDatabase", "There are "
                          + recNum + " sensor readings to update for this device.");
                      currentProgress = 0;
                      progressBar.setValue(currentProgress);
                      progressBar.setMaximum(recNum);
                    } else {
                      println("updateDatabase", "There are no more sensor readings to update for this device.");
                    }
                    if (rs.next()) {
                      int progNum = 0;
                      do {
                        String timestamp = rs.getString(1);
                        String convTimeStamp = timestamp;

                        int readingID = rs.getInt(2);
                        progNum++;
                        currentUpdate.setText("Updating " + progNum + " of " + recNum + " sensor readings.");

                        st.execute(database.getReadtimeInsert(convTimeStamp, devID), Statement.RETURN_GENERATED_KEYS);
                        ResultSet generatedKeys = st.getGeneratedKeys();

                        if (generatedKeys.next()) {
                          int tID = generatedKeys.getInt(1);
                          st.executeUpdate(database.getReadingUpdateOldest(tID, readingID, timestamp));
                        }

                        currentProgress++;
                        progressBar.setValue(currentProgress);
                      } while (rs.next());
                    } else {
                      done = true;
                    }
                    offset = offset + limit;
                  } while (!done);
                }
              } catch (SQLException sqle) {
                structure_problem = 1;
                writeJava(sqle.getStackTrace(), sqle.getMessage());
              } catch (Exception e) {
                structure_problem = 1;
                writeJava(e.getStackTrace(), e.getMessage());
              }
              // st2 is closed for each device whether or not its migration succeeded.
              if (st2 != null) {
                try {
                  st2.close();
                } catch (SQLException sqle) {
                  writeJava(sqle.getStackTrace(), sqle.getMessage());
                }
              }
              println("updateDatabase", "Finished updating data for " + devLabel + ".");
              r++;
            }

            // r starts at 1 and is raised after each device, so r - 1 is the number of devices
            // processed.
            updateProgress.setText("Updated " + (r - 1) + " of " + rows + " devices.");
            devices.close();
          } else {
            tracePrint("updateDatabase", "READINGTIME exists, not creating and updating");
          }
          if (st1 != null) {
            try {
              st1.close();
            } catch (SQLException sqle) {
              writeJava(sqle.getStackTrace(), sqle.getMessage());
            }
          }
        } else {
          // Reached when a structural step set structure_problem; the data migration is skipped
          // and the bar is filled.
          println("updateDatabase", "\n\nDatabase structure already updated.");
          progressBar.setValue(progressBar.getMaximum());

        }

        //get notifications and push to NotificationAction table
        boolean actionFailed = false;
        if (notif_updated != 0) {
          try {
            // The conversion keeps its own progress count, starting at zero.
            currentProgress = 0;
            progressBar.setValue(currentProgress);
            currentUpdate.setText("Converting Notifications table to NotificationAction");
            updateProgress.setText("Updating Notifications");

            Statement st5 = con.createStatement();
            println("updateDatabase", "Dropping constraint ALERTPK");
            // Constraint drops come from the dialect, and the second and third run only when
            // non-empty. Unlike the structural steps, any failure here jumps to the catch and
            // stops the whole conversion, including the row copy and the drop of the old table.
            st5.execute(database.getNotifsAlter());
            currentProgress = currentProgress + 1;
            progressBar.setValue(currentProgress);

            if (database.getNotifsAlter2().compareToIgnoreCase("") != 0) {
              println("updateDatabase", "Dropping constraint NOTIFPK pt 1");
              st5.execute(database.getNotifsAlter2());
              currentProgress = currentProgress + 1;
              progressBar.setValue(currentProgress);
            }

            if (database.getNotifsAlter3().compareToIgnoreCase("") != 0) {
              println("updateDatabase", "Dropping constraint NOTIFPK pt 2");
              st5.execute(database.getNotifsAlter3());
              currentProgress = currentProgress + 1;
              progressBar.setValue(currentProgress);
            }

            println("updateDatabase", "Adding NotificationAction table");
            st5.execute(database.getCreateNotifAction());
            println("updateDatabase", "executing getNotifications statement");

            // st4 keeps the NOTIFICATION cursor open while the inserts run on st6, since running
            // another statement on st4 would close that cursor.
            Statement st4 = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            ResultSet rs4 = st4.executeQuery(database.getNotifications());
            rs4.last();
            int recNum = rs4.getRow();
            rs4.beforeFirst();
            // The maximum is the row count plus 3. The count before the copy is already one to
            // three from the constraint steps, plus the two increments below, and then each copied
            // row adds one.
            progressBar.setMaximum(recNum + 3);

            currentProgress++;
            progressBar.setValue(currentProgress);
            currentProgress++;
            progressBar.setValue(currentProgress);

            println("updateDatabase", "There are " + recNum + " rows to update");

            Statement st6 = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int id;
            int deviceID;
            String tstamp;
            String recipient;
            String contact;
            int priority;
            int numretries;
            int status;
            String message;
            String type;
            // lastVal ends as the id of the last row read, or stays -1 when the old table is
            // empty.
            int lastVal = -1;

            // SQL Server rejects explicit values for an identity column unless IDENTITY_INSERT is
            // on for that table; it is switched off again after the copy.
            if (database.getType() == JDBCDriver.MSSQL_DB) { //SQL Server
              st6.execute("SET IDENTITY_INSERT NOTIFICATIONACTION ON");
            }

            while (rs4.next()) {
              // Columns by position: 1 id, 2 device id, 3 timestamp, 4 recipient, 5 message, 6
              // priority, 7 retry count, 8 status, 9 contact, 10 type.
              id = rs4.getInt(1);
              lastVal = id;
              deviceID = rs4.getInt(2);
              tstamp = rs4.getString(3);
              recipient = rs4.getString(4);
              message = rs4.getString(5);
              priority = rs4.getInt(6);
              numretries = rs4.getInt(7);
              status = rs4.getInt(8);
              contact = rs4.getString(9);
              type = rs4.getString(10);

              // The text is cut to 300 characters before newlines become spaces, and the
              // replacement keeps the length. With recipient "a", contact "b" and message "hi",
              // the text is "Recipient: a Contact: b Text: hi".
              String emailmsg = "Recipient: " + recipient + " Contact: "
                  + contact + " Text: " + message;
              if (emailmsg.length() > 300) { // limit the message to 300 characters
                emailmsg = emailmsg.substring(0, 300);
              }
              emailmsg = emailmsg.replaceAll("\\n", " ");
              // Only for PostgreSQL does the text pass through the dialect's escapeString before
              // it is placed into the SQL.
              if (database.getType() == JDBCDriver.POSTGRESQL_DB) { //psql db
                emailmsg = database.escapeString(emailmsg);
              }
              // The prefix "Notify " is 7 characters, so a contact longer than 25 characters is
              // cut to keep the title at 32.
              String title = "Notify " + contact;
              if (title.length() > 32) {
                title = title.substring(0, 32);
              }
              println("updateDatabase", "before print of...saving action type as: ");
              println("updateDatabase", "saving action type as: NotifyContact");
              tracePrint("updateDatabase", "using query: " + database.getNotificationActionInsertAll(
                  id, deviceID, tstamp, priority, numretries, status, type, "NotifyContact", title, emailmsg));
              // Each old row is inserted with its original id and the fixed action name
              // NotifyContact; the traced query above is the same text that runs here.
              st6.execute(database.getNotificationActionInsertAll(
                  id, deviceID, tstamp, priority, numretries, status, type, "NotifyContact", title, emailmsg));


              currentProgress++;
              progressBar.setValue(currentProgress);
            }
            // For PostgreSQL the sequence is set to the last copied id, so the next value it hands
            // out is one higher and does not reuse a copied id.
            if (database.getType() == JDBCDriver.POSTGRESQL_DB) { //psql db 
              tracePrint("updateDatabase", "Last notif id: " + lastVal);
              String nextInsertPos = "SELECT setval('notificationaction_notif_inst_id_seq', "
                  + lastVal + ")";
              st4.execute(nextInsertPos);

            } else if (database.getType() == JDBCDriver.MSSQL_DB) {//ms sql server db
              st4.execute("SET IDENTITY_INSERT NOTIFICATIONACTION OFF");
            }

            // The old table is dropped only after every row was copied; an exception before this
            // point leaves it in place.
            st4.execute(database.getNotificationsDrop());
            if (st4 != null) {
              try {
                st4.close();
              } catch (SQLException sqle) {
                tracePrint("updateDatabase", "SQLException while closing st4");
                writeJava(sqle.getStackTrace(), sqle.getMessage());
              }
            }
            if (st5 != null) {
              try {
                st5.close();
              } catch (SQLException sqle) {
                tracePrint("updateDatabase", "SQLException while closing st5");
                writeJava(sqle.getStackTrace(), sqle.getMessage());
              }
            }
            if (st6 != null) {
              try {
                st6.close();
              } catch (SQLException sqle) {
                tracePrint("updateDatabase", "SQLException while closing st6");
                writeJava(sqle.getStackTrace(), sqle.getMessage());
              }
            }
          } catch (SQLException sqle) {
            // Marks the run as finished with errors; the RA4E stage below still runs.
            actionFailed = true;
            tracePrint("updateDatabase", 
                "SQLException while converting NOTIFICATIONS to NOTIFICATIONACTION");
            writeJava(sqle.getStackTrace(), sqle.getMessage());
          } catch (Exception e) {
            actionFailed = true;
            tracePrint("updateDatabase", 
                "Exception while converting NOTIFICATIONS to NOTIFICATIONACTION");
            writeJava(e.getStackTrace(), e.getMessage());
          }
        } else {
          tracePrint("updateDatabase", "NOTIFICATION table does not exist, not converting to NOTIFICATIONACTION");
        }

        // Update RA4E devices for the new signal tower and sensor ping structure.
        // Pulls any RA4E devices to check each sensor entry for Signal Tower sensors. Then updates the sensor and removes extra tower sensors.
        // Also pulls each alert, verifies it is using a signal tower sensor and changes it to the first tower.

        try {
          tracePrint("updateDatabase", "Starting RA4E Signal Tower and sensor ping update process check.");
          Statement st7 = con.createStatement(
              ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

          // Selects devices whose type is "86"; column 1 holds the id and column 2 the label.
          ResultSet ras = st7.executeQuery(database.getDeviceByType("86"));

          if (ras != null) {
            ras.last();
            int ra4s = ras.getRow();

            println("updateDatabase", "Updating data for " + ra4s + " RA4E devices in database.");
            ras.beforeFirst();
            int previousProgress = 0;
            boolean abort = false;

            println("updateDatabase", "Updating progress from " +progressBar.getMaximum()+" to " +  (progressBar.getMaximum()+ra4s));
            // The bar maximum grows by the device count, so each RA4E device adds one step on top
            // of whatever the previous stage left.
            progressBar.setMaximum(progressBar.getMaximum()+ra4s); //increase max progress to size of RA4E count

            // The loop stops at the end of the rows, when the cursor is closed, or once abort is
            // set by a device that needs no update.
            while (!ras.isClosed() && ras.next() && !abort) {
              int devID = ras.getInt(1);
              String devLabel = ras.getString(2);
              try {
                println("updateDatabase", "Attempting to pull sensors for device, " + devLabel + " #" + (previousProgress + 1) + " of " + (ra4s));

                Statement st8 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                // A device with at least 19 sensor rows is rewritten. The first device below 19
                // sets abort, and the devices after it are not checked.
                ResultSet sensorIDcount = st8.executeQuery(database.getSensorIDCountByDevID(devID));
                if (sensorIDcount != null && sensorIDcount.next() && sensorIDcount.getInt(1) >= 19) {
                  println("updateDatabase", "There were " + sensorIDcount.getInt(1) + " sensors for device #" + (previousProgress + 1) + " of " + (ra4s));

                  try {
                    // Running this query on st8 closes sensorIDcount, because a JDBC statement
                    // keeps only one open result set. That is why sensorIDcount is later closed
                    // only if it is still open.
                    ResultSet sensorID = st8.executeQuery(database.getSensorIDByNumber(5, devID));
                    if (sensorID != null) {

                      while (!sensorID.isClosed() && sensorID.next()) {

                        int sensID = sensorID.getInt(1);
                        println("updateDatabase", "Attempting to update sensors for device #" + (previousProgress + 1) + " of " + (ra4s));

                        Statement st9 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                        int newSentype = 0;

                        // Picks the new sensor type from the light count: 2 gives 5, 5 gives 103
                        // and any other count gives 84. When the result set is null, the type
                        // stays 0.
                        ResultSet lightCount = st9.executeQuery(database.getSensorLightCount(devID));
                        if (lightCount != null) {
                          lightCount.next();
                          int lighttype = lightCount.getInt(1);
                          tracePrint("updateDatabase", "light count returned: " + lighttype + " RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                          switch (lighttype) {

                            case 2:
                              newSentype = 5;
                              break;

                            case 5:
                              newSentype = 103;
                              break;

                            default:
                              newSentype = 84;
                              break;
                          }
                        } //end if lightCount != null

                        tracePrint("updateDatabase", "after light count. RA4E device #" + (previousProgress + 1) + " of " + (ra4s));

                        // Renames sensor sensID to "Signal Tower 1" with the chosen type before
                        // the other tower sensors are processed.
                        st9.executeUpdate(database.getSensorNameTypeUpdate("Signal Tower 1", newSentype, devID, sensID));

                        println("updateDatabase", "after Signal Tower sensor update. RA4E device #" + (previousProgress + 1) + " of " + (ra4s));

                        tracePrint("updateDatabase", "Executing sensor pull with query: " + database.getSensorIDsByNumber(5, devID));

                        // This query on st9 closes lightCount. Its column 1 is the sensor row id
                        // and column 2 the sensor number.
                        ResultSet sensorRows = st9.executeQuery(database.getSensorIDsByNumber(5, devID));

                        // st10 carries the updates and deletes so that the sensorRows cursor on
                        // st9 stays open while they run.
                        Statement st10 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                        if (sensorRows != null) {
                          sensorRows.last();
                          int sensrows = sensorRows.getRow();

                          println("updateDatabase", "Updating data for " + sensrows + " total sensors on RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                          sensorRows.beforeFirst();

                          while (!sensorRows.isClosed() && sensorRows.next()) {
                            int sensorRowID = sensorRows.getInt(1);
                            int sennum = sensorRows.getInt(2);

                            // Numbers 5 to 11 map to types 161 to 167, that is the number plus
                            // 156, so 8 gives 164. A number below 5 falls to the default and keeps
                            // type 0.
                            if (sennum < 12) {
                              int sentyp = 0;
                              switch (sennum) {
                                case (5):
                                  sentyp = 161;
                                  break;
                                case (6):
                                  sentyp = 162;
                                  break;
                                case (7):
                                  sentyp = 163;
                                  break;
                                case (8):
                                  sentyp = 164;
                                  break;
                                case (9):
                                  sentyp = 165;
                                  break;
                                case (10):
                                  sentyp = 166;
                                  break;
                                case (11):
                                  sentyp = 167;
                                  break;
                                default:
                                  break;
                              }

                              tracePrint("updateDatabase", "About to update signal tower readings for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));

                              try {
                                Statement st14 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                                int recNum;
                                // Every reading of this tower sensor is passed to getReadingUpdate
                                // together with sensID and the mapped type. A failure is logged
                                // and the loop moves on to the next sensor row.
                                ResultSet reading = st14.executeQuery(database.getReadingIDs(sensorRowID));
                                if (reading != null) {
                                  reading.last();
                                  recNum = reading.getRow();
                                  if (recNum > 0) {
                                    println("updateDatabase", "Updating data for " + recNum + " total readings for tower sensor on RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                                  }
                                  reading.beforeFirst();

                                  while (!reading.isClosed() && reading.next()) {
                                    int readID = reading.getInt(1);

                                    st10.executeUpdate(database.getReadingUpdate(sensID, sentyp, readID));

                                  }
                                }

                                // Sensor 5 is kept as the renamed tower, while numbers 6 to 11 are
                                // deleted after their readings were updated.
                                if (sennum > 5) {//delete remaining tower sensors

                                  tracePrint("updateDatabase", "Deleting sensor # " + sennum + " for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                                  st10.executeUpdate(database.getSensorDelete(sensorRowID));
                                } else {
                                  tracePrint("updateDatabase", "NOT deleting sensor # " + sennum + " for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                                }

                              } catch (SQLException sqle0) {
                                tracePrint("updateDatabase", "SQLException while attempting to update or remove sensor/reading for new signal tower structure.");
                                writeJava(sqle0.getStackTrace(), sqle0.getMessage());
                              } catch (Exception e0) {
                                tracePrint("updateDatabase", "Exception within attempting to update or remove sensor/reading for new signal tower structure.");
                                writeJava(e0.getStackTrace(), e0.getMessage());
                              }
                            } else { //change IDs of the sensor ping readings
                              // Numbers 12 and up are renumbered down by 6, so 12 becomes 6 and 14
                              // becomes 8; the count of changed rows is traced.
                              int newID = sennum - 6;
                              tracePrint("updateDatabase", "About to update sensor ping readings for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));

                              try {
                                int updcnt = st10.executeUpdate(database.getSensorIDUpdate(newID, sensorRowID));
                                tracePrint("updateDatabase", "Updated " + updcnt + " sensor ping readings for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                              } catch (SQLException sqle0) {
                                tracePrint("updateDatabase", "SQLException while attempting to update sensor ping new signal tower structure.");
                                writeJava(sqle0.getStackTrace(), sqle0.getMessage());
                              } catch (Exception e0) {
                                tracePrint("updateDatabase", "Exception within attempting to update sensor ping for new signal tower structure.");
                                writeJava(e0.getStackTrace(), e0.getMessage());
                              }

                            }

                          }
                          if (!sensorRows.isClosed()) {
                            sensorRows.close();
                          }
                        } else {
                          println("updateDatabase", "Unable to pull sensors 5 or later. RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                        }

                        // Both per-sensor statements are closed before the next sensor 5 row is
                        // read.
                        if (st9 != null) {
                          try {
                            st9.close();
                          } catch (SQLException sqle) {
                            writeJava(sqle.getStackTrace(), sqle.getMessage());
                          }

                        }

                        if (st10 != null) {
                          try {
                            st10.close();
                          } catch (SQLException sqle) {
                            writeJava(sqle.getStackTrace(), sqle.getMessage());
                          }
                        }

                      }
                      if (!sensorID.isClosed()) {
                        sensorID.close();
                      }
                    } else {
                      println("updateDatabase", "Unable to find Sensor 5 for device "
                          + "(id: " + devID + "), " + devLabel + " #" + (previousProgress + 1) + " of " + (ra4s));
                    }
                  } catch (SQLException sqle0) {
                    tracePrint("updateDatabase", "SQLException within looping of sensors for new signal tower structure.");
                    writeJava(sqle0.getStackTrace(), sqle0.getMessage());
                  } catch (Exception e0) {
                    tracePrint("updateDatabase", "Exception within looping of sensors for new signal tower structure.");
                    writeJava(e0.getStackTrace(), e0.getMessage());
                  }
                  // Checks for Signal Tower Update details. To assure record of tower remains
                  //updates alert with signal tower to correct signal tower based on the first one.
                  Statement st11 = con.createStatement();
                  // Running this query on st8 closes the sensorID result set and any earlier one
                  // on that statement.
                  ResultSet sensoralerts = st8.executeQuery(database.getAlertsWithOldTowerLights(devID));
                  if (sensoralerts != null) {

                    sensoralerts.last();
                    int towerAlertCount = sensoralerts.getRow();

                    if (towerAlertCount > 0) {
                      println("updateDatabase", "Updating data for " + towerAlertCount + " tower alerts for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                    }
                    sensoralerts.beforeFirst();
                    while (!sensoralerts.isClosed() && sensoralerts.next()) {
                      int curalertID = sensoralerts.getInt(1);
                      int curSenType = sensoralerts.getInt(2);
                      // Tower alerts move to sensor 5 and have the value from column 2 lowered by
                      // 4, so a stored 10 becomes 6.
                      int newSenType = curSenType - 4;
                      int updcnt = st11.executeUpdate(database.getAlertsSensorAndSenValIDUpdate(5, newSenType, curalertID));
                      println("updateDatabase", "Updated " + updcnt + " tower alerts for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));

                    }
                    if (!sensoralerts.isClosed()) {
                      sensoralerts.close();
                    }
                  }

                  // Checks for Ping Sensor Update details. To assure record of ping sensor remains
                  // updates alerts on sensor ping sensors to the new sensor numbering.
                  ResultSet sensoralerts2 = st8.executeQuery(database.getAlertsWithOldTowerPings(devID));
                  if (sensoralerts2 != null) {

                    sensoralerts2.last();
                    int pingSensCount = sensoralerts2.getRow();

                    if (pingSensCount > 0) {
                      println("updateDatabase", "Updating data for " + pingSensCount + " sensor ping alerts for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));

                    }
                    sensoralerts2.beforeFirst();
                    while (!sensoralerts2.isClosed() && sensoralerts2.next()) {
                      int curalertID = sensoralerts2.getInt(1);
                      int curSenType = sensoralerts2.getInt(2);
                      // For ping alerts, the value from column 2 minus 6 is passed as the new
                      // sensor id, matching the renumbering above where 12 becomes 6.
                      int newSenType = curSenType - 6;
                      int updcnt = st11.executeUpdate(database.getAlertsSensorIDUpdate(newSenType, curalertID));
                      println("updateDatabase", "Updated " + updcnt + " sensor ping alerts for RA4E device #" + (previousProgress + 1) + " of " + (ra4s));
                    }
                    if (!sensoralerts2.isClosed()) {
                      sensoralerts2.close();
                    }
                  }

                  if (!sensorIDcount.isClosed()) {
                    sensorIDcount.close();
                  }
                  if (st8 != null) {
                    try {
                      st8.close();
                      st11.close();
                    } catch (SQLException sqle) {
                      writeJava(sqle.getStackTrace(), sqle.getMessage());
                    }
                  }
                } else {
                  // The first device below the threshold ends the RA4E stage for all remaining
                  // devices.
                  println("updateDatabase", "RA4E device #" + (previousProgress + 1) + " of " + (ra4s) + " did not require updating, aborting check as devices updated");
                  abort = true;
                }
              } catch (SQLException sqle0) {
                tracePrint("updateDatabase", "SQLException after attempting to update sensors/reading table for new signal tower structure.");
                writeJava(sqle0.getStackTrace(), sqle0.getMessage());
              } catch (Exception e0) {
                tracePrint("updateDatabase", "Exception after attempting to update sensors/reading table for new signal tower structure.");
                writeJava(e0.getStackTrace(), e0.getMessage());
              }
              // previousProgress counts the devices handled and is used only in messages;
              // currentProgress adds one bar step per device.
              previousProgress++;

              currentProgress = currentProgress + 1;
              progressBar.setValue(currentProgress);
            } //end while (ras.next())
            tracePrint("updateDatabase", "Finished updating RA4E units for new sensor structure. abort: " + abort);
          } else {
            tracePrint("updateDatabase", "Unable to find any RA4E devices. Skipping RA4E data update.");
          }
          if (st7 != null) {
            try {
              st7.close();
            } catch (SQLException sqle) {
              writeJava(sqle.getStackTrace(), sqle.getMessage());
            }
          }
        } catch (SQLException sqle0) {
          tracePrint("updateDatabase", "SQLException while looping through devices, after attempting to update sensors/reading table for new signal tower structure.");
          writeJava(sqle0.getStackTrace(), sqle0.getMessage());
        } catch (Exception e0) {
          tracePrint("updateDatabase", "Exception while looping through devices, after attempting to update sensors/reading table for new signal tower structure.");
          writeJava(e0.getStackTrace(), e0.getMessage());
        } finally {
          tracePrint("updateDatabase", "Finished RA4E Signal Tower and sensor ping update process check.");
        }
        //END RA4E Check and Update Code
        progressBar.setValue(progressBar.getMaximum());
        // A clean finish needs both a structure without problems and a successful notification
        // conversion; otherwise each failed stage is named and the user is told to back up first.
        if (structure_problem == 0 && !actionFailed) {

          currentUpdate.setText("Update process complete.");
          updateProgress.setText("");
          println("updateDatabase", "\n\nDatabase update completed succesfully");
          println("updateDatabase", "Please close window to continue installing.");

        } else {
          currentUpdate.setText("Update process complete with errors.");
          println("updateDatabase",
              "\n\nThe update process completed, however there was an error during the process."
                  + " Please make sure your database is backed up before continuing.");
          if (structure_problem != 0) {
            println("updateDatabase", "Update failed while updating database structure");
          }
          if (actionFailed) {
            println("updateDatabase", "Notifications table was unable to be updated to new NotificationAction format.");
          }
          println("updateDatabase", "See log file for more details");
          println("updateDatabase", "Once you are sure your database is backed up, you can close this window to continue installing.");
        }

      } else {
        // Without a connection nothing was changed, and the message points at the embedded
        // database folder under the working directory.
        println("updateDatabase", "\n\nUnable to connect to database.");
        println("updateDatabase",
            "Please either rename or delete the '"
            + System.getProperty("user.dir") + System.getProperty("file.separator")          
            + "DeviceDB" + "' folder, close the current window and continue with the install process.");

        currentUpdate.setText("Unable to connect to database.");
        progressBar.setValue(progressBar.getMaximum());
      }

    } catch (SQLException sqle) {
      writeJava(sqle.getStackTrace(), sqle.getMessage());
    } catch (Exception e) {
      writeJava(e.getStackTrace(), e.getMessage());
    }
    // st and the connection are closed after every outcome, since every exception above is caught
    // before this point.
    if (st != null) {
      try {
        st.close();
      } catch (SQLException sqle) {
        writeJava(sqle.getStackTrace(), sqle.getMessage());
      }
    }
    if (con != null) {
      try {
        con.close();
      } catch (SQLException sqle) {
        writeJava(sqle.getStackTrace(), sqle.getMessage());
      }
    }
  }

  /**
   * Connection Pool Method.
   */
  private Connection getConnection() {
    // Borrows a connection from the pool with the stored username and the decoded password, and
    // returns null when an SQL exception occurs. The H2-specific exception is caught first only to
    // give a different trace message; both are logged through Logger.
    Connection conn = null;
    try {
      conn = poolMgr.getConnection(getUsername(), getDecPassword());
    } catch (JdbcSQLException sqle) {
      tracePrint("getConnection", 
          "SQL exception while attempting to get a database connection.");
      Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
    } catch (SQLException sqle) {
      tracePrint("getConnection", 
          "Exception occured while attempting to get a database connection.");
      Logger.writeJava(sqle.getStackTrace(), sqle.getMessage());
    }
    return conn;
  }

  /**
   * Console Printer. Prints Device Manager Import Status to Console.
   */
  private void print(String source, String message) {
    // Writes the text to standard output, traces it up to its first newline, and appends it to the
    // optional console area, moving the caret to the end so the area scrolls. A message that
    // begins with "\n\n" therefore traces an empty line while the console shows the full text.
    System.out.print(message);
    if (message.endsWith("\n")) {
      tracePrint(source, message.substring(0, message.indexOf('\n')));
    } else {
      tracePrint(source, message);
    }
    if (console != null) {
      console.append(message);
      console.setCaretPosition(console.getDocument().getLength());
    }
  }

  /**
   * Console Printer. Prints Device Manager Import Status to Console, with new
   * line.
   */
  private void println(String source, String message) {
    print(source, message + "\n");
  }

  // Database Logging
  public synchronized void tracePrint(String source, String message) {
    // Synchronized, so whole lines from different threads do not interleave. It needs createLogger
    // to have opened out and set sdf.
    out.println(sdf.format(new Date()) + ": " + "(" + source + "): " + message);
    out.flush();
  }

  /**
   * Database Logger. Logs SQL and Java Errors To Database Log File.
   */
  public static void writeJava(StackTraceElement[] se, String s) {
    // Writes a timestamp, a row of asterisks and the message, then one line per stack frame naming
    // its method and class without line numbers, then the asterisk row again. It is static, so any
    // code can log here once createLogger has run.
    String f = "*****************";
    out.print(sdf.format(new Date()) + ":\n" + f + "\n" + s);

    for (int i = 0; i < se.length; i++) {
      StackTraceElement ste1 = se[i];
      out.print("\n in Method (" + ste1.getMethodName().toString()
          + ") of Class: " + ste1.getClassName());
    }
    out.print("\n" + f + "\n");
    out.flush();
  }

  //Method Used By Backup To Backup Database
  private void backupFolder(String sourceFolder, String zipName) {
    // Zips each entry listed directly in sourceFolder as a top-level entry named after the file.
    // Data is copied in 1024-byte chunks through a stream buffered at 1000 bytes. Errors show only
    // as a short console message, without the exception details.
    int step = 1024;
    BufferedInputStream origin = null;
    ZipOutputStream out = null;
    try {
      File source = new File(sourceFolder);
      File dest = new File(zipName);
      FileInputStream fis = null;

      byte data[] = new byte[step];

      String files[] = source.list();

      out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(
          dest)));
      for (int i = 0; i < files.length; i++) {
        File sfile = new File(source.getPath()
            + System.getProperty("file.separator") + files[i]);
        print("backupFolder", "Backing up " + sfile.getName() + " (" + sfile.length()
            + " bytes)...");
        fis = new FileInputStream(source.getPath() + System.getProperty("file.separator")
            + files[i]);
        origin = new BufferedInputStream(fis, 1000);

        ZipEntry entry = new ZipEntry(files[i]);
        out.putNextEntry(entry);
        int count;

        while (true) {
          // read returns -1 at end of file; otherwise it returns a count from 1 to 1024, and
          // exactly that many bytes are written.
          if (!((count = origin.read(data, 0, step)) != -1)) {
            break;
          }
          out.write(data, 0, count);
        }

        // Each entry is closed before the next putNextEntry, and its input file is closed after
        // it.
        out.closeEntry();
        fis.close();
        println("backupFolder", "Done.");
      }
    } catch (FileNotFoundException e) {
      println("BackupDB", "FileNotFoundException Caught");
    } catch (IOException e) {
      println("BackupDB", "IOException Caught");
    } finally {
      try {
        out.flush();
        out.close();
        origin.close();
      } catch (Exception e) {
        System.out.println("Exception: " + e.getMessage());
      }
    }
  }

  //Recursively deletes a file or directory
  private boolean deleteDir(File dir) {
    // Deletes the children depth-first and stops at the first child that cannot be deleted,
    // returning false and leaving the rest in place. A plain file skips the loop and is deleted
    // directly.
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));

        if (!success) {
          return false;
        }
      }
    }

    // The directory is now empty so delete it
    return dir.delete();
  }

  /**
   * Database Update Class. Backs Up The Embedded Database, Then Updates
   * User's Database Structure Automatically.
   */
  public DBUpdater(JFrame frame,
      String install_type,
      JTextArea console,
      JProgressBar progress,
      JLabel update,
      JLabel progressUpdate) {

    //Start Logger
    PrintStream oldOut = System.out;
    // Standard output is saved before the startup log call and restored after it, so this class's
    // prints keep going to the original stream whatever that call does with System.out.
    createLogger();
    com.pelmetra.manager.logger.Logger.createStartupLog();
    System.setOut(oldOut);

    //Set Console For Text Output
    this.console = console;

    // Settings come from DMReader; a missing database type is written back as Embedded before it
    // is used.
    DMReader.loadXML();
    String dbtype = "";
    if (DMReader.newProps.getProperty("settings.database.type") != null) {
      dbtype = DMReader.newProps.getProperty("settings.database.type");
    } else {
      DMReader.newProps.setProperty("settings.database.type", "Embedded");
      dbtype = "Embedded";
    }
    // Type index for DBFactory: mysql gives 1, postgresql 2, "sql server" or mssql 3, and anything
    // else, Embedded included, gives 0. The matching ignores case.
    int embedded_db = 0;

    // Load Database Properties To Connect
    if (dbtype != null) {
      if (dbtype.compareToIgnoreCase("mysql") == 0) embedded_db = 1;
      else if (dbtype.compareToIgnoreCase("postgresql") == 0) embedded_db = 2;
      else if (dbtype.compareToIgnoreCase("sql server") == 0 || dbtype.compareToIgnoreCase( "mssql") == 0) embedded_db = 3;
    }

    String tmpname = null;
    if (DMReader.newProps.getProperty("settings.database.name") != null) {
      tmpname = DMReader.newProps.getProperty("settings.database.name").toString();
    }
    if (tmpname == null) {
      tmpname = "DeviceDB";
    }
    dbName = tmpname;

    String hostPath = null;
    if (DMReader.newProps.getProperty("settings.database.host") != null) {
      hostPath = DMReader.newProps.getProperty("settings.database.host").toString();
    }
    if (hostPath == null) {
      hostPath = "localhost";
    }

    // An absent or unparsable port leaves 0 for the dialect to handle.
    int port = 0;
    if (DMReader.newProps.getProperty("settings.database.port") != null) {
      String tmpport = DMReader.newProps.getProperty("settings.database.port").toString();
      try {
        port = Integer.parseInt(tmpport);
      } catch (NumberFormatException nfe) { }
    }

    // These locals shadow the static fields. When no values are configured, only index 0 gets "sa"
    // and an empty password; other types keep empty strings.
    String username = "";
    String password = "";
    if (DMReader.newProps.getProperty("settings.database.user") != null) {
      username = DMReader.newProps.getProperty("settings.database.user").toString();
      tracePrint("DBUpdater", "returned username: " + username);
    } else if (embedded_db == 0) {
      username = "sa";
    }
    setUsername(username);
    if (DMReader.newProps.getProperty("settings.database.pass") != null) {
      password = DMReader.newProps.getProperty("settings.database.pass").toString();
    } else if (embedded_db == 0) {
      password = "";
    }

    // setPassword stores the decoded form in the static field, while the data source below
    // receives the username and password as read from settings.
    setPassword(password);
    database = DBFactory.getSettings(embedded_db);
    dataSource = database.getDataSource(dbName, hostPath, port, username, password);

    try {
      // Driver logging from the data source goes to the same log file.
      dataSource.setLogWriter(out);
    } catch (Exception e) {
      writeJava(e.getStackTrace(), e.getMessage());
    }
    //Prompt For Backup And Continue To Update Proccess
    int answer = 0;
    // The confirmation dialog appears only when the type index differs from JDBCDriver.H2_DB;
    // otherwise answer stays 0 and the update goes ahead. 0 is the OK result, while Cancel or
    // closing the dialog gives a nonzero value and skips everything.
    if (embedded_db != JDBCDriver.H2_DB) {
      answer = JOptionPane.showConfirmDialog(frame,
          "It would be recommended to backup your database before performing the database update.\nTo stop the database update process, click Cancel.",
          "PELMETRA Device ManageR Database Updater", JOptionPane.OK_CANCEL_OPTION);
    }
    //Update Only Happens If User Clicks OK
    if (answer == 0) {

      // Backup Database
      if (embedded_db == JDBCDriver.H2_DB) { // Only backup Embedded DB.
        // Only the H2 case zips the DeviceDB folder in the working directory. The local format
        // gives a month-day-year_hour-minute-second stamp, so each second gets a distinct file; it
        // is separate from the static log format.
        println("DBUpdater", "Requested Action: BACKUP");
        println("DBUpdater", "Backing up database...");
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_HHmmss");
        String d = sdf.format(new Date());
        backupFolder("DeviceDB", "DeviceManageR_DB_" + d
            + "_Backup.zip");
      }

      // Delete The Database If Requested
      if (install_type.equalsIgnoreCase("delete")) {
        // Delete mode removes the folder after any backup and exits the JVM, so no update runs.
        deleteDir(new File("DeviceDB"));
        println("DBUpdater", "Done.");
        System.exit(0);
      }

      //Update Database
      try {
        //Start Connection Pool
        poolMgr = new MiniConnectionPoolManager(dataSource, maxConnections);
        // The pool must exist before updateDatabase because getConnection draws from poolMgr;
        // maxConnections caps it at 10.
        tracePrint("updateDatabase", "Started connection pool.");

        // Check Database For Missing Tables And Columns (Add Them)
        this.updateDatabase(progress, update, progressUpdate);

      } catch (Exception e) {
        writeJava(e.getStackTrace(), e.getMessage());
      }

    } else {
      println("DBUpdater", "Database update cancelled.");
      tracePrint("updateDatabase", "User cancelled the update attempt.");
    }
  }

  //creates new logger. 
  public void createLogger() {
    // Opens DBUpdater.log under user.dir/log after URL-decoding the path, and truncates it on each
    // run (append false) with auto-flush on. Failures are printed only to standard error.
    sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");

    try {
      updatelogger = new File(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "DBUpdater.log", "UTF-8"));

      if (!updatelogger.exists()) try {
        updatelogger.createNewFile();
      } catch (IOException e) {
        System.err.println( e );
      }

      try {
        out = new PrintWriter( new FileWriter( updatelogger, false ), true );
      } catch (IOException e) {
        System.err.println( e );
      }
    } catch (Exception e) {
      System.err.println( e );
    }
  }

  /**
   * Set Username Method.
   */
  public static void setUsername(String name) {
    username = name;
  }

  /**
   * Return Username Method.
   */
  public static String getUsername() {
    return username;
  }

  /**
   * Set Encoded Password Method.
   */
  public static void setPassword(String pass) {
    Base64 decoder = new Base64();
    // null and empty both give an empty password. Any other text is Base64-decoded, so "YWJj"
    // becomes the bytes of "abc", and then turned into a string by SettingsUtilities.
    if (pass != null) password = (pass.compareTo("") == 0) ? "" : SettingsUtilities.byteArrayToString(decoder.decode(pass.getBytes()));
    else password = "";
  }

  /**
   * Return Encoded Password Method.
   */
  public static String getPassword() {
    Base64 encoder = new Base64();
    // Reverses setPassword: returns the stored password Base64-encoded, or an empty string when
    // none is stored.
    if (password == null) return "";
    else if (password.compareTo("") == 0) return "";
    else return SettingsUtilities.byteArrayToString(encoder.encode(password.getBytes()));
  }

  /**
   * Return Decrypted Password Method.
   */
  public static String getDecPassword() {
    // Returns the stored decoded password, which getConnection hands to the pool.
    return password;
  }

}
