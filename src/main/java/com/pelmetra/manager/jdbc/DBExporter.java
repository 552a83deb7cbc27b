/*
 * Copies the logged data from the current database into a newly chosen target database on a
 * background thread, then points the application at the target. setCopyParams stores the target's
 * connection details and resets the progress counters in static fields. run loads the target
 * driver, opens a connection to each database, creates the target tables and counts the source
 * rows through countAllTables. It then copies seven tables in a fixed order (DEVICES, SENSORS,
 * READINGTIME, READING, ALERTS, NOTIFICATIONACTION, WEBACCESS) and reports counts to
 * DBExportStatus row by row. The new settings are saved only if no table section reported an
 * error. All state is static, so every instance shares one target and one set of counters.
 */
package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.jdbc.dbfactory.DBFactory;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Extending Thread lets a caller start the copy with start(), so the body of run executes on its
 * own thread while the caller polls isRunning or DBExportStatus for progress.
 */
public class DBExporter extends Thread implements Runnable {

    /**
     * Target connection settings are written by setCopyParams and read by run. Because they are
     * static, every instance sees the same values.
     */
    private static String targetUrl;
    /**
     * Compared with the JDBCDriver type constants to choose MSSQL identity handling and PostgreSQL
     * sequence updates, and mapped from codes 0 to 3 to a type name when the settings are saved.
     */
    private static int targetType;
    private static int targetPort;
    private static String targetHost;
    private static String targetName;
    private static String targetUser;
    /**
     * Passed to the target connection, and written to the properties together with the other
     * target fields once a copy completes without a table failure.
     */
    private static String targetPass;

    /**
     * Set to true at the start of run and back to false only after its cleanup has finished. It is
     * public, so other code can read it directly as well as through isRunning.
     */
    public static boolean running;

    /**
     * Page size for the five paged table copies. A table is read in pages only when its counted
     * total is greater than this; for example, 250,000 readings are fetched at offsets 0, 100,000
     * and 200,000.
     */
    private static int rowLimit = 100000;

    //counters to keep track of how much has been copied
    private static int currentTable;
    /**
     * Each table has a pair of counters: the _total value is filled by countAllTables and the
     * _copied value grows by one per source row handled. Both are mirrored into DBExportStatus for
     * display.
     */
    private static int dev_copied;
    private static int dev_total;
    private static int sen_copied;
    private static int sen_total;
    private static int rt_copied;
    /**
     * Besides being reported, rt_total decides whether READINGTIME is paged and how many pages the
     * loop runs. read_total, alert_total, notif_total and webaccess_total play the same part for
     * their tables, while dev_total and sen_total are only reported.
     */
    private static int rt_total;
    private static int read_copied;
    private static int read_total;
    private static int alert_copied;
    private static int alert_total;
    private static int notif_copied;
    private static int notif_total;
    private static int webaccess_copied;
    private static int webaccess_total;

    /**
     * Constructor for class.
     */
    public DBExporter() {

        // Because every field is static, constructing an instance clears the target settings and
        // counters seen by all instances, not just this one.
        targetUrl = "";
        targetType = -1;
        targetHost = "";
        targetName = "";
        targetUser = "";
        targetPass = "";
        targetPort = 0;

        dev_copied = 0;
        dev_total = 0;
        sen_copied = 0;
        sen_total = 0;
        rt_copied = 0;
        rt_total = 0;
        read_copied = 0;
        read_total = 0;
        alert_copied = 0;
        alert_total = 0;
        notif_copied = 0;
        notif_total = 0;
        webaccess_copied = 0;
        webaccess_total = 0;

        // Starts at zero because run increments it before each table, so the first table is
        // reported as 1.
        currentTable = 0;

        // A fresh instance reports that no export is running until run sets the flag.
        running = false;
    }

    /**
     * Saves pertinent information for copying over the data.
     *
     * @param targetName db name information
     * @param targetHost host information
     * @param targetUrl url information
     * @param targetType type of db information
     * @param targetUser db user information
     * @param targetPass db user password information
     * @param targetPort port information
     */
    public void setCopyParams(String targetName, String targetHost, String targetUrl, int targetType, String targetUser,
                              String targetPass, int targetPort) {
        // run reads these fields to pick the target driver, connection and SQL dialect, so they
        // have to be set before the thread is started.
        DBExporter.targetUrl = targetUrl;
        DBExporter.targetType = targetType;
        DBExporter.targetHost = targetHost;
        DBExporter.targetName = targetName;
        DBExporter.targetUser = targetUser;
        DBExporter.targetPass = targetPass;
        DBExporter.targetPort = targetPort;

        // Counters are cleared so that a repeated export reports progress from zero rather than
        // adding to an earlier run's totals.
        dev_copied = 0;
        dev_total = 0;
        sen_copied = 0;
        sen_total = 0;
        rt_copied = 0;
        rt_total = 0;
        read_copied = 0;
        read_total = 0;
        alert_copied = 0;
        alert_total = 0;
        notif_copied = 0;
        notif_total = 0;
        webaccess_copied = 0;
        webaccess_total = 0;

        // The table number shown in the status display restarts at zero and becomes 1 when DEVICES
        // begins.
        currentTable = 0;

        running = false;
    }

    /**
     * Copies the logged data from the current database into the target database.
     */
    public void run() {
        // Both connection pairs are declared outside the try block so the finally block can close
        // whichever of them were opened, however far the copy got.
        Connection conn = null, new_conn = null;
        Statement stmt = null, new_stmt = null;
        ResultSet rs = null;
        PreparedStatement pStmt = null;

        // Holds the id of the last row read in the current table. On PostgreSQL it becomes the new
        // value of that table's id sequence once the rows run out.
        int currentId = 0;
        boolean failed = false; //set when a table was not copied in full

        // The flag and the status are raised before any connection work, so the display shows an
        // export in progress during the connection and counting steps too.
        running = true;
        DBExportStatus.setRunning(true);

        // newDb supplies SQL in the target's dialect, such as the insert statements. The source
        // database object obtained below supplies the select, count, order-by and paging SQL.
        Database newDb = DBFactory.getSettings(targetType); //target database

        try {

            // The target's driver is loaded before a connection to it is requested.
            newDb.loadDriver();

            // Uses the URL and credentials given to setCopyParams. The statement created from this
            // connection runs the single-row inserts and the MSSQL and PostgreSQL housekeeping
            // statements.
            new_conn = DBLogger.getDifferentDBConnection(targetUrl, targetUser, targetPass); //target database
            new_stmt = new_conn.createStatement();

            // The source connection comes from DBLogger. Its single statement is reused for every
            // count and select, so each result set is closed before the next query runs.
            conn = DBLogger.getConnection(); //current database
            stmt = conn.createStatement();

            // The copy proceeds only when all four objects exist. Otherwise a message is traced
            // and the thread finishes without saving settings or restarting logging.
            if (new_conn != null && conn != null && new_stmt != null && stmt != null) {

                // The source dialect object. It builds every select, count, order-by and limit
                // clause run against the current database.
                Database db = JDBCDriver.getDatabase(); //current database
                //make new tables
                DBLogger.createTables(targetType, new_conn);
                //copy over data

                Tracer.traceLog("DataMover", "tables created", Logger.INFO);
                //==========================================================
                // count (selects)
                //==========================================================

                countAllTables(db, stmt);

                // The totals must be known before the paged copies below, which compare them with
                // rowLimit. If counting fails partway, the remaining totals stay at zero and those
                // tables are read in one unpaged query.
                Tracer.traceLog("DataMover", "Data counted.", Logger.INFO);

                //==========================================================
                // DEVICES Table (selects)
                //==========================================================
                Tracer.traceLog("DataMover", "Selecting DEVICES data.", Logger.INFO);
                // The table number is raised once per table section reached and published, so the
                // display can show which of the seven tables is being copied.
                currentTable++;
                DBExportStatus.setTableNumber(currentTable);

                try {
                    // Ordering by DEV_ID makes the last row read carry the id that is later used
                    // to set the PostgreSQL sequence.
                    String query = db.getDevices();
                    query += (db.addOrderBy("DEV_ID"));
                    rs = stmt.executeQuery(query);
                    // The first next() call separates an empty table from a populated one. The
                    // do-while loop below then starts with the row that call already positioned.
                    if (rs.next()) {
                        boolean cont = false;
                        // On SQL Server, IDENTITY_INSERT ON lets the source DEV_ID values be
                        // written into the identity column. Keeping the source ids lets the
                        // references in later tables still match. SQL Server allows this setting
                        // on only one table per session, which is why each later section first
                        // turns the previous table's setting OFF.
                        if (targetType == JDBCDriver.MSSQL_DB) {
                            new_stmt.execute("SET IDENTITY_INSERT DEVICES ON");
                        }
                        Tracer.traceLog("DataMover", "inserting DEVICES data.", Logger.INFO);
                        do {
                            // Device rows are turned into a literal insert by getDevInsertAll and
                            // run one at a time rather than in a batch. Result columns 1 to 7 are
                            // passed to it by position.
                            String q = newDb.getDevInsertAll(rs.getInt(1), rs.getTimestamp(2), rs.getString(3), rs.getString(4),
                                    rs.getString(5), rs.getString(6), rs.getInt(7));
                            currentId = rs.getInt(1);
                            new_stmt.execute(q);
                            //adjust counter for devices
                            dev_copied++;
                            //update counter for gui
                            DBExportStatus.setDevCopied(dev_copied);

                            // The cursor advances at the end of each pass. When no row remains,
                            // cont is set and the loop stops after the last row has been inserted.
                            if (!rs.next()) {

                                // Inserting explicit ids on PostgreSQL does not advance the serial
                                // sequence. setval moves it to the last copied id, so if the last
                                // DEV_ID is 42, the next generated id is 43 rather than a
                                // duplicate.
                                if (targetType == JDBCDriver.POSTGRESQL_DB) {
                                    Tracer.traceLog("DataMover", "executing second insert... setval()", Logger.INFO);
                                    new_stmt.execute("SELECT setval('devices_dev_id_seq', " + currentId + ")");
                                }
                                cont = true;
                            }
                        }
                        while (cont == false);
                    } else {
                        Tracer.traceLog("DataMover", "No results found for devices query.", Logger.INFO);
                    }
                    // Closed before the next select, because the source statement is shared and is
                    // reused for the next table.
                    rs.close();
                } catch (BatchUpdateException ex) {
                    // Marks the export as incomplete so the settings are not switched at the end.
                    // The copy still carries on with the next table.
                    failed = true;
                    Tracer.traceLog("DataMover", "BatchUpdateException occured while processing devices table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    // For batch errors, the driver may chain a more specific cause, which is
                    // traced and logged as well.
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                } catch (SQLException ex) {
                    // Any other SQL error in this section also blocks the settings switch, but the
                    // following tables are still attempted.
                    failed = true;
                    Tracer.traceLog("DataMover", "Exception occured while processing devices table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }

                //==========================================================
                // SENSORS Table (selects)
                //==========================================================
                try {
                    Tracer.traceLog("DataMover", "Selecting SENSORS data.", Logger.INFO);
                    currentTable++;
                    DBExportStatus.setTableNumber(currentTable);
                    // As with devices, ordering by id makes the last row read the highest id
                    // copied, ready for the sequence update.
                    String query = db.getSensors();
                    query += (db.addOrderBy("SEN_ID"));
                    rs = stmt.executeQuery(query);
                    // Turned OFF before SENSORS is turned ON, because SQL Server keeps
                    // IDENTITY_INSERT on for only one table per session. This happens even when
                    // the sensors query returns no rows.
                    if (targetType == JDBCDriver.MSSQL_DB) {
                        new_stmt.execute("SET IDENTITY_INSERT DEVICES OFF");
                    }
                    if (rs.next()) {
                        boolean cont = false;
                        if (targetType == JDBCDriver.MSSQL_DB) {
                            new_stmt.execute("SET IDENTITY_INSERT SENSORS ON");
                        }
                        Tracer.traceLog("DataMover", "Inserting SENSORS data.", Logger.INFO);
                        do {
                            // The id is captured before the insert, so currentId already holds
                            // this row's id if the following next() call finds no more rows.
                            currentId = rs.getInt(1);
                            String senName = rs.getString(2);

                            // Sensor rows also go through a literal insert built by the target
                            // dialect from columns 1 to 10, and are run one by one.
                            String q = newDb
                                    .getSensorsInsertAll(
                                            rs.getInt(1),
                                            senName,
                                            rs.getInt(3),
                                            rs.getInt(4),
                                            rs.getInt(5),
                                            rs.getInt(6),
                                            rs.getInt(7),
                                            rs.getInt(8),
                                            rs.getInt(9),
                                            rs.getInt(10));
                            // The row is inserted before the counter is raised, so the copied
                            // count includes only rows whose insert returned without an exception.
                            new_stmt.execute(q);
                            //adjust counter for sensors
                            sen_copied++;
                            //update counter for gui
                            DBExportStatus.setSenCopied(sen_copied);

                            //check to see if there are more rows
                            if (!rs.next()) {
                                // Same sequence update as for devices, applied to the sensors id
                                // sequence once the last sensor row is inserted.
                                if (targetType == JDBCDriver.POSTGRESQL_DB) {
                                    new_stmt.execute("SELECT setval('sensors_sen_id_seq', " + currentId + ")");
                                }
                                cont = true;
                            }
                        }
                        while (cont == false);
                    } else {
                        Tracer.traceLog("DataMover", "No results found for sensors query.", Logger.INFO);
                    }
                    rs.close();
                } catch (BatchUpdateException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "BatchUpdateException occured while processing sensors table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                } catch (SQLException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "Exception occured while processing sensors table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }

                //==========================================================
                // READINGTIME Table (selects)
                //==========================================================
                try {
                    // Start row of the current page. It grows by rowLimit after each page until it
                    // reaches the counted total.
                    int offset = 0;
                    currentTable++;
                    DBExportStatus.setTableNumber(currentTable);
                    // One prepared insert from the target dialect serves every reading-time row.
                    // Each row's values are bound and added to a batch instead of building SQL
                    // text.
                    String q = newDb.getReadingtimeInsert();
                    pStmt = new_conn.prepareStatement(q);
                    // Counts the rows added to the batch since it was last executed.
                    int batchcheck = 0;
                    if (targetType == JDBCDriver.MSSQL_DB) {
                        new_stmt.execute("SET IDENTITY_INSERT SENSORS OFF");
                        new_stmt.execute("SET IDENTITY_INSERT READINGTIME ON");
                    }
                    // The page loop runs at least once, so a table counted as zero still gets one
                    // unpaged query, which may return no rows.
                    do {
                        Tracer.traceLog("DataMover", "Selecting READINGTIME data.", Logger.INFO);
                        String query = db.getReadingtime();
                        // Paging starts only above rowLimit. With 250,000 rows, pages begin at
                        // offsets 0, 100,000 and 200,000, and the loop stops when the offset
                        // reaches 300,000. With exactly 100,000 rows, a single ordered query is
                        // used.
                        if (rt_total > rowLimit) {
                            // The source dialect's addLimit builds the paged select from the base
                            // query, the offset, the page size and the ordering column.
                            query = db.addLimit(query, query, offset, rowLimit, "READINGTIME.TIME_ID");
                        } else {
                            query += (db.addOrderBy("READINGTIME.TIME_ID ASC"));
                        }
                        rs = stmt.executeQuery(query);
                        boolean cont = false;
                        Tracer.traceLog("DataMover", "inserting READINGTIME data.", Logger.INFO);
                        if (rs.next()) {
                            do {
                                // The three selected columns are bound to the insert's parameters
                                // by position, so the select and insert column orders have to
                                // agree.
                                pStmt.setInt(1, rs.getInt(1));
                                pStmt.setTimestamp(2, rs.getTimestamp(2));
                                pStmt.setInt(3, rs.getInt(3));
                                pStmt.addBatch();
                                batchcheck++;
                                currentId = rs.getInt(1);
                                //adjust counter for readintimes
                                rt_copied++;
                                //update counter for gui
                                DBExportStatus.setReadTimeCopied(rt_copied);
                                // Sending the batch every 500 rows keeps the number of pending
                                // inserts bounded. For example, a page of 1,234 rows sends two
                                // batches of 500 here and the remaining 234 after the page ends.
                                if (batchcheck >= 500) {
                                    Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...",
                                            Logger.INFO);
                                    pStmt.executeBatch();
                                    batchcheck = 0;
                                }

                                // If the result set is reported closed, the loop ends as if the
                                // data had run out, and the sequence is still set from the last id
                                // read.
                                if (!rs.isClosed()) {
                                    if (!rs.next()) {
                                        if (targetType == JDBCDriver.POSTGRESQL_DB) {
                                            // This runs at the end of every page. Pages are read
                                            // in ascending id order, so the last page leaves the
                                            // sequence at the highest id copied.
                                            new_stmt.execute("SELECT setval('readingtime_time_id_seq', " + currentId + ")");
                                        }
                                        cont = true;
                                    }
                                } else {
                                    if (targetType == JDBCDriver.POSTGRESQL_DB) {
                                        new_stmt.execute("SELECT setval('readingtime_time_id_seq', " + currentId + ")");
                                    }
                                    cont = true;
                                }
                            }
                            while (cont == false);

                        } else {
                            Tracer.traceLog("DataMover", "No results found for readingtime query.", Logger.INFO);
                        }
                        // Leftover rows below 500 are sent after each page, so the batch is empty
                        // before the next page is fetched and before the statement is closed.
                        rs.close();
                        if (batchcheck > 0) {
                            Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...", Logger.INFO);
                            pStmt.executeBatch();
                            batchcheck = 0;
                        }

                        // Advances to the next page. The loop condition compares the new offset
                        // with rt_total from the count step.
                        offset += rowLimit;
                        //sleep
                        try {
                            // A half-second pause between pages. An interruption is ignored and
                            // the copy carries on.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            
                        }
                    } while (offset < rt_total);
                    // The prepared insert for this table is closed before pStmt is reassigned for
                    // the next table.
                    if (pStmt != null) {
                        try {
                            pStmt.close();
                        } catch (SQLException ex) {
                            Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                        }
                    }
                } catch (BatchUpdateException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "BatchUpdateException occured while processing readingtime table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                } catch (SQLException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "Exception occured while processing readingtime table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }

                //==========================================================
                // READING Table (selects)
                //==========================================================
                try {
                    // Same paged, batched scheme as READINGTIME, driven by read_total.
                    int offset = 0;
                    currentTable++;
                    DBExportStatus.setTableNumber(currentTable);
                    String q = newDb.getReadingInsert();
                    pStmt = new_conn.prepareStatement(q);
                    int batchcheck = 0;
                    if (targetType == JDBCDriver.MSSQL_DB) {
                        // READINGTIME's identity setting is turned off before READING's is turned
                        // on, keeping only one table in that mode per session.
                        new_stmt.execute("SET IDENTITY_INSERT READINGTIME OFF");
                        new_stmt.execute("SET IDENTITY_INSERT READING ON");
                    }
                    do {
                        Tracer.traceLog("DataMover", "Selecting READING data.", Logger.INFO);
                        String query = db.getReading();
                        // With read_total above 100,000, the readings are fetched in pages ordered
                        // by READ_ID. Otherwise one ordered query fetches them all.
                        if (read_total > rowLimit) {
                            query = db.addLimit(query, query, offset, rowLimit, "READING.READ_ID");
                        } else {
                            query += (db.addOrderBy("READING.READ_ID ASC"));
                        }
                        rs = stmt.executeQuery(query);
                        boolean cont = false;
                        Tracer.traceLog("DataMover", "Inserting READING data.", Logger.INFO);
                        if (rs.next()) {
                            do {
                                currentId = rs.getInt(1);
                                // Six columns are copied by position, with column 4 carried as a
                                // float and the rest as ints.
                                pStmt.setInt(1, rs.getInt(1));
                                pStmt.setInt(2, rs.getInt(2));
                                pStmt.setInt(3, rs.getInt(3));
                                pStmt.setFloat(4, rs.getFloat(4));
                                pStmt.setInt(5, rs.getInt(5));
                                pStmt.setInt(6, rs.getInt(6));
                                pStmt.addBatch();
                                batchcheck++;
                                //adjust counter for readings
                                read_copied++;
                                //update counter for gui
                                DBExportStatus.setReadCopied(read_copied);
                                // Flushed every 500 rows. Any remainder is flushed after the page
                                // ends.
                                if (batchcheck >= 500) {
                                    Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...",
                                            Logger.INFO);
                                    pStmt.executeBatch();
                                    batchcheck = 0;
                                }

                                // When the page runs out, the PostgreSQL reading sequence is set
                                // to the last id. Repeated per page, the final call leaves it at
                                // the highest id copied.
                                if (!rs.next()) {
                                    if (targetType == JDBCDriver.POSTGRESQL_DB) {
                                        new_stmt.execute("SELECT setval('reading_read_id_seq', " + currentId + ")");
                                    }
                                    cont = true;
                                }
                            }
                            while (cont == false);
                        } else {
                            Tracer.traceLog("DataMover", "No results found for reading query.", Logger.INFO);
                        }
                        rs.close();
                        if (batchcheck > 0) {
                            Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...", Logger.INFO);
                            pStmt.executeBatch();
                            batchcheck = 0;
                        }

                        // The page offset grows even for unpaged reads, which makes the loop end
                        // after one pass whenever read_total is at most rowLimit.
                        offset += rowLimit;
                        //sleep
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            
                        }
                    } while (offset < read_total);
                    if (pStmt != null) {
                        try {
                            pStmt.close();
                        } catch (SQLException ex) {
                            Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                        }
                    }
                } catch (BatchUpdateException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "BatchUpdateException occured while processing reading table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                } catch (SQLException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "Exception occured while processing reading table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }

                //==========================================================
                // ALERTS Table (selects)
                //==========================================================
                try {
                    // The alerts insert is prepared before the table number is raised, so a
                    // failure here skips that increment for this table.
                    String q = newDb.getAlertsInsert();
                    pStmt = new_conn.prepareStatement(q);
                    int offset = 0;
                    int batchcheck = 0;
                    currentTable++;
                    DBExportStatus.setTableNumber(currentTable);
                    if (targetType == JDBCDriver.MSSQL_DB) {
                        new_stmt.execute("SET IDENTITY_INSERT READING OFF");
                        new_stmt.execute("SET IDENTITY_INSERT ALERTS ON");
                    }
                    do {
                        Tracer.traceLog("DataMover", "Selecting ALERTS data.", Logger.INFO);
                        String query = db.getAlerts();
                        // Paged only when alert_total exceeds rowLimit, in the same way as the
                        // reading tables.
                        if (alert_total > rowLimit) {
                            query = db.addLimit(query, query, offset, rowLimit, "ALERTS.ALERT_INST_ID ASC");
                        } else {
                            query += (db.addOrderBy("ALERTS.ALERT_INST_ID ASC"));
                        }
                        rs = stmt.executeQuery(query);
                        if (rs.next()) {
                            Tracer.traceLog("DataMover", "Inserting ALERTS data.", Logger.INFO);
                            boolean cont = false;
                            // Marks a row whose clear timestamp in column 5 is null. Such a row is
                            // written with a separate literal insert instead of the batch.
                            boolean insertAll = false;
                            do {
                                insertAll = false;
                                // The detail text is read once and used for both the batched and
                                // the literal insert paths.
                                String detail = rs.getString(3); //detail
                                currentId = rs.getInt(1);
                                pStmt.setInt(1, rs.getInt(1));
                                pStmt.setInt(2, rs.getInt(2));
                                pStmt.setString(3, detail);
                                pStmt.setTimestamp(4, rs.getTimestamp(4));
                                Tracer.traceLog("DataMover", "inserting timestamp clear alert = " + rs.getTimestamp(5),
                                        Logger.INFO);
                                //check for null object
                                if (rs.getTimestamp(5) == null) {
                                    // The parameters bound for this row are never added to the
                                    // batch, so the next row's bindings simply replace them,
                                    // including this placeholder value.
                                    insertAll = true;
                                    pStmt.setObject(5, 0);
                                } else {
                                    pStmt.setTimestamp(5, rs.getTimestamp(5));
                                }
                                pStmt.setInt(6, rs.getInt(6));
                                pStmt.setString(7, rs.getString(7));
                                pStmt.setString(8, rs.getString(8));
                                pStmt.setInt(9, rs.getInt(9));
                                pStmt.setInt(10, rs.getInt(10));
                                pStmt.setFloat(11, rs.getFloat(11));
                                pStmt.setFloat(12, rs.getFloat(12));
                                pStmt.setString(13, rs.getString(13));
                                pStmt.setInt(14, rs.getInt(14));
                                pStmt.setInt(15, rs.getInt(15));
                                // Rows without a clear timestamp go through the getAlertsInsert
                                // overload that takes every column except column 5. The target
                                // dialect builds that statement.
                                if (insertAll) {
                                    //use insert all
                                    String query2 = newDb
                                            .getAlertsInsert(
                                                    rs.getInt(1),
                                                    rs.getInt(2),
                                                    detail,
                                                    rs.getTimestamp(4),
                                                    rs.getInt(6),
                                                    rs.getString(7),
                                                    rs.getString(8),
                                                    rs.getInt(9),
                                                    rs.getInt(10),
                                                    rs.getFloat(11),
                                                    rs.getFloat(12),
                                                    rs.getString(13),
                                                    rs.getInt(14),
                                                    rs.getInt(15));
                                    // Run at once on the target statement, so this row can reach
                                    // the target before earlier rows of the same page that are
                                    // still waiting in the batch.
                                    new_stmt.execute(query2);
                                } else {
                                    // Rows with a clear timestamp are batched, and only they raise
                                    // batchcheck. Rows inserted directly still raise the copied
                                    // counter below.
                                    pStmt.addBatch();
                                    batchcheck++;
                                }
                                //adjust counter for alerts
                                alert_copied++;
                                //update counter for gui
                                DBExportStatus.setAlertCopied(alert_copied);
                                // The batch is sent once 500 rows are pending. Directly inserted
                                // rows do not count toward this limit.
                                if (batchcheck >= 500) {
                                    Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...",
                                            Logger.INFO);
                                    pStmt.executeBatch();
                                    batchcheck = 0;
                                }

                                // Sets the PostgreSQL alert sequence to the last id read once the
                                // page has no rows left.
                                if (!rs.next()) {
                                    if (targetType == JDBCDriver.POSTGRESQL_DB) {
                                        new_stmt.execute("SELECT setval('alerts_alert_inst_id_seq', " + currentId + ")");
                                    }
                                    cont = true;
                                }
                            }
                            while (cont == false);
                        } else {
                            Tracer.traceLog("DataMover", "No results found for alerts query.", Logger.INFO);
                        }
                        rs.close();
                        if (batchcheck > 0) {
                            Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...", Logger.INFO);
                            pStmt.executeBatch();
                            batchcheck = 0;
                        }

                        // Alerts pages follow one another without the pause used for the reading
                        // tables.
                        offset += rowLimit;

                    } while (offset < alert_total);
                    if (pStmt != null) {
                        try {
                            pStmt.close();
                        } catch (SQLException ex) {
                            Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                        }
                    }
                } catch (BatchUpdateException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "BatchUpdateException occured while processing alerts table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                } catch (SQLException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "Exception occured while processing alerts table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }

                //==========================================================
                // NOTIFICATIONACTION Table (selects)
                //==========================================================
                try {
                    // Same paged, batched scheme, driven by notif_total.
                    int offset = 0;
                    currentTable++;
                    DBExportStatus.setTableNumber(currentTable);
                    String q = newDb.getNotificationActionsInsert();
                    pStmt = new_conn.prepareStatement(q);
                    int batchcheck = 0;
                    // ALERTS leaves identity-insert mode before NOTIFICATIONACTION enters it on
                    // SQL Server.
                    if (targetType == JDBCDriver.MSSQL_DB) {
                        new_stmt.execute("SET IDENTITY_INSERT ALERTS OFF");
                        new_stmt.execute("SET IDENTITY_INSERT NOTIFICATIONACTION ON");
                    }
                    do {
                        Tracer.traceLog("DataMover", "Selecting NOTIFICATIONACTION data.", Logger.INFO);
                        String query = db.getNotificationActions();
                        // Paged above 100,000 rows and ordered by NOTIF_INST_ID ascending in both
                        // branches.
                        if (notif_total > rowLimit) {
                            query = db.addLimit(query, query, offset, rowLimit, "NOTIFICATIONACTION.NOTIF_INST_ID ASC");

                        } else {
                            query += (db.addOrderBy("NOTIFICATIONACTION.NOTIF_INST_ID ASC"));
                        }
                        rs = stmt.executeQuery(query);
                        boolean cont = false;
                        if (rs.next()) {
                            Tracer.traceLog("DataMover", "Inserting NOTIFICATIONACTION data.", Logger.INFO);
                            do {
                                // Every notification row's ten columns are traced before being
                                // copied, so the trace grows by one line per row.
                                Tracer.traceLog(
                                        "DataMover",
                                        " notif inst ID:" + rs.getInt(1) + " notif_id: " + rs.getInt(2) + " sentdate:"
                                        + rs.getTimestamp(3) + " alertid:" + rs.getInt(4) + " alertinstid:"
                                        + rs.getInt(5) + " status:" + rs.getInt(6) + " name:" + rs.getString(7)
                                        + " details:" + rs.getString(8) + " action_name:" + rs.getString(9)
                                        + " action_type:" +rs.getString(10),
                                        Logger.INFO);
                                String name = rs.getString(7);

                                currentId = rs.getInt(1);
                                // The ten columns are bound by position: ints for the ids and
                                // status, a timestamp for the sent date, and strings for name,
                                // details, action name and action type.
                                pStmt.setInt(1, rs.getInt(1));
                                pStmt.setInt(2, rs.getInt(2));
                                pStmt.setTimestamp(3, rs.getTimestamp(3));
                                pStmt.setInt(4, rs.getInt(4));
                                pStmt.setInt(5, rs.getInt(5));
                                pStmt.setInt(6, rs.getInt(6));
                                pStmt.setString(7, name);
                                pStmt.setString(8, rs.getString(8));
                                pStmt.setString(9, rs.getString(9));
                                pStmt.setString(10, rs.getString(10));
                                pStmt.addBatch();
                                batchcheck++;
                                //adjust counter for notifications
                                notif_copied++;
                                //update counter for gui
                                DBExportStatus.setNotifCopied(notif_copied);
                                // Sent in groups of 500, with the remainder sent after each page.
                                if (batchcheck >= 500) {
                                    Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...",
                                            Logger.INFO);
                                    pStmt.executeBatch();
                                    batchcheck = 0;
                                }

                                // At the end of each page the last id is traced and used to set
                                // the PostgreSQL notification sequence.
                                if (!rs.next()) {
                                    if (targetType == JDBCDriver.POSTGRESQL_DB) {
                                        Tracer.traceLog("DataMover", "Last notif id: " + currentId, Logger.INFO);
                                        new_stmt.execute("SELECT setval('notificationaction_notif_inst_id_seq', "
                                                + currentId + ")");
                                    }
                                    cont = true;
                                }
                            }
                            while (cont == false);
                        } else {
                            Tracer.traceLog("DataMover", "No results found for notificationaction query.", Logger.INFO);
                        }
                        rs.close();
                        if (batchcheck > 0) {
                            Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...", Logger.INFO);
                            pStmt.executeBatch();
                            batchcheck = 0;
                        }

                        // Moves to the next page. The loop stops once the offset is no longer
                        // below notif_total.
                        offset += rowLimit;
                    } while (offset < notif_total);
                } catch (BatchUpdateException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "BatchUpdateException occured while processing notificationaction table",
                            Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                } catch (SQLException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "Exception occured while processing notificationaction table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    // The SQL error handler for this table also logs any chained exception, as the
                    // batch handler does.
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                }
                //==========================================================
                // WEBACCESS Table (selects)
                //==========================================================

                try {
                    // Here the identity switch runs first, before the insert is prepared, ending
                    // NOTIFICATIONACTION's identity mode and starting WEBACCESS's.
                    if (targetType == JDBCDriver.MSSQL_DB) {
                        new_stmt.execute("SET IDENTITY_INSERT NOTIFICATIONACTION OFF");
                        new_stmt.execute("SET IDENTITY_INSERT WEBACCESS ON");
                    }

                    int offset = 0;
                    currentTable++;
                    DBExportStatus.setTableNumber(currentTable);

                    // One prepared insert from the target dialect serves all web access rows.
                    String q = newDb.getWebAccessInsert();
                    pStmt = new_conn.prepareStatement(q);
                    int batchcheck = 0;
                    do {
                        Tracer.traceLog("DataMover", "Selecting WEBACCESS data.", Logger.INFO);
                        String query = db.getWebAccess();
                        // Paged above rowLimit rows and ordered by ACCESS_ID ascending.
                        if (webaccess_total > rowLimit) {
                            query = db.addLimit(query, query, offset, rowLimit, "WEBACCESS.ACCESS_ID ASC");
                        } else {
                            query += (db.addOrderBy("WEBACCESS.ACCESS_ID ASC"));
                        }
                        rs = stmt.executeQuery(query);
                        boolean cont = false;
                        if (rs.next()) {
                            Tracer.traceLog("DataMover", "Inserting WEBACCESS data.", Logger.INFO);
                            do {
                                // Five columns are copied: the id, a timestamp, the page and query
                                // strings, and a fifth string column.
                                currentId = rs.getInt(1);
                                String page = rs.getString(3);
                                String query_entry = rs.getString(4);
                                pStmt.setInt(1, rs.getInt(1));
                                pStmt.setTimestamp(2, rs.getTimestamp(2));
                                pStmt.setString(3, page);
                                pStmt.setString(4, query_entry);
                                pStmt.setString(5, rs.getString(5));
                                pStmt.addBatch();
                                batchcheck++;
                                //adjust counter for WEBACCESS
                                webaccess_copied++;
                                //update counter for gui
                                DBExportStatus.setWebCopied(webaccess_copied);
                                // Sent every 500 rows, and any remainder after the page.
                                if (batchcheck >= 500) {
                                    Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...",
                                            Logger.INFO);
                                    pStmt.executeBatch();
                                    batchcheck = 0;
                                }

                                // The last id of each page is traced and, on PostgreSQL, becomes
                                // the web access sequence value.
                                if (!rs.next()) {
                                    if (targetType == JDBCDriver.POSTGRESQL_DB) {
                                        Tracer.traceLog("DataMover", "Last webaccess id: " + currentId, Logger.INFO);
                                        new_stmt.execute("SELECT setval('webaccess_access_id_seq', " + currentId + ")");
                                    }
                                    cont = true;
                                }
                            }
                            while (cont == false);
                        } else {
                            Tracer.traceLog("DataMover", "No results found for webaccess query.", Logger.INFO);
                        }
                        rs.close();
                        if (batchcheck > 0) {
                            Tracer.traceLog("DataMover", "Executing approximately " + batchcheck + " inserts...", Logger.INFO);
                            pStmt.executeBatch();
                            batchcheck = 0;
                        }
                        offset += rowLimit;
                    } while (offset < webaccess_total);
                    // After the last page, WEBACCESS leaves identity-insert mode, so no table is
                    // left with it on when the session ends.
                    if (targetType == JDBCDriver.MSSQL_DB) {
                        new_stmt.execute("SET IDENTITY_INSERT WEBACCESS OFF");
                    }
                } catch (BatchUpdateException ex) {
                    // A failure copying web access rows also blocks the settings switch.
                    failed = true;
                    Tracer.traceLog("DataMover", "BatchUpdateException occured while processing notifications table",
                            Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                } catch (SQLException ex) {
                    failed = true;
                    Tracer.traceLog("DataMover", "Exception occured while processing notifications table", Logger.INFO);
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                    if (ex.getNextException() != null) {
                        Tracer.traceLog("DataMover", "next exception message:" + ex.getNextException().getMessage(),
                                Logger.INFO);
                        Logger.writeJava(ex.getNextException().getStackTrace(), ex.getNextException().getMessage());
                    }
                }
                // Reached after all seven sections, whether or not any of them failed.
                Tracer.traceLog("DataMover", "Move of logged data completed.", Logger.INFO);
                // For an H2 source, the shutdown statement from the source dialect closes the
                // database. conn and stmt are then nulled so the finally block does not close them
                // again.
                if (JDBCDriver.getDBType() == JDBCDriver.H2_DB) {
                    stmt.execute(db.getShutdown());
                    conn = null;
                    stmt = null;
                } else {
                    // For other source types, the source connection and statement are closed here
                    // and nulled, and DBLogger closes its own database handle.
                    if (conn != null) {
                        try {
                            conn.close();
                            Tracer.traceLog("DataMover", "Closed Database Connection.", Logger.INFO);
                        } catch (SQLException ex) {
                            Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                        }
                        conn = null;
                    }
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException ex) {
                            Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                        }
                        stmt = null;
                    }
                    DBLogger.closeDB();
                }
                // Only the target connection and statement are still open at this point. The
                // finally block closes them.
                Tracer.traceLog("DataMover", "After attempting to close all db connections.", Logger.INFO);
                //update properties file, once every table was copied
                if (!failed) {
                    // Reached only when no table section set failed. Errors during counting are
                    // handled inside countAllTables and do not block this.
                    DMReader.newProps.setProperty("settings.database.name", targetName);
                    DMReader.newProps.setProperty("settings.database.host", targetHost);
                    DMReader.newProps.setProperty("settings.database.user", targetUser);
                    DMReader.newProps.setProperty("settings.database.pass", targetPass);
                    // The port is stored as text, like the other property values.
                    DMReader.newProps.setProperty("settings.database.port", String.valueOf(targetPort));
                    String name = "";
                    // Maps the target type code to the name stored in the properties: 0 Embedded,
                    // 1 MySQL, 2 PostgreSQL, 3 MSSQL. Any other code is stored as Embedded.
                    switch (targetType) {
                        case 0:
                            name = "Embedded";
                            break;
                        case 1:
                            name = "MySQL";
                            break;
                        case 2:
                            name = "PostgreSQL";
                            break;
                        case 3:
                            name = "MSSQL";
                            break;
                        default:
                            name = "Embedded";
                            break;
                    }
                    // The type name is the last property set, before setXML saves them. The
                    // logging restart that follows runs whether or not the settings changed.
                    DMReader.newProps.setProperty("settings.database.type", name);
                    //save properties
                    DMReader.setXML();
                }
                //restart logging
                MainServer.restartDBLogging();
            } else {
                // Reached when one of the four connection or statement objects is null. Nothing is
                // copied and logging is not restarted.
                Tracer.traceLog("DataMover", "Issue connecting to either new or current database", Logger.INFO);
            }

        } catch (NullPointerException e) {
            // A null connection reaching createStatement, or any null value in the copy path,
            // lands here and skips the rest of the copy, the settings save and the logging
            // restart.
            Tracer.traceLog("DataMover", "Null Pointer exception ", Logger.INFO);
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        } catch (BatchUpdateException e) {
            Tracer.traceLog("DataMover", "BatchUpdateException ", Logger.INFO);
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        } catch (Exception e) {
            // Any other uncaught exception is traced and logged the same way. The thread then goes
            // on to cleanup instead of dying with the error.
            Tracer.traceLog("DataMover", "Exception ", Logger.INFO);
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        } finally {
            // Closes whatever is still open on every path. On a normal finish the source objects
            // were already nulled above, so mainly the target connection and statement are closed
            // here.
            if (conn != null) {
                try {
                    conn.close();
                    Tracer.traceLog("DataMover", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException ex) {
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }
            }
            if (new_conn != null) {
                try {
                    new_conn.close();
                    Tracer.traceLog("DataMover", "Closed Database Connection.", Logger.INFO);
                } catch (SQLException ex) {
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }
            }
            if (new_stmt != null) {
                try {
                    new_stmt.close();
                } catch (SQLException ex) {
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }
            }
        }

        // Cleared only after cleanup, so isRunning and the status display report an export until
        // every connection close has been attempted.
        running = false;
        DBExportStatus.setRunning(false);
    }

    /**
     * Returns the target database name from the last setCopyParams or constructor call. The value
     * is shared by all instances.
     */
    public static String getTargetDB() {
        return targetName;
    }
    
    /**
     * Returns the stored target host, an empty string until setCopyParams runs.
     */
    public static String getTargetHost() {
        return targetHost;
    }
    
    /**
     * Returns the stored target user, an empty string until setCopyParams runs.
     */
    public static String getTargetUser() {
        return targetUser;
    }

    /**
     * Method to query each table and get the current count and updates the dbexportstatus class.
     */
    public void countAllTables(Database database, Statement statement) {
        // The seven counts run one after another on the caller's source statement. An SQL error
        // stops the counting, and the tables not yet counted keep their earlier totals, which are
        // zero after a reset.
        try {

            // The source dialect supplies the count prefix for the given column, and the table
            // name is appended to complete the query.
            String query = database.addCount("DEVICES.DEV_ID");
            query += "DEVICES";
            Tracer.traceLog("DataMover", "before devices count", Logger.INFO);
            ResultSet counter = statement.executeQuery(query);
            Tracer.traceLog("DataMover", "After devices count", Logger.INFO);
            int devCount = 0;
            // A result with no row leaves the count at zero, which makes the DEVICES total zero.
            if (counter.next()) {
                devCount = counter.getInt(1);
            }
            counter.close();
            // The total is stored for run and published to the status display before the next
            // count starts.
            dev_total = devCount;
            DBExportStatus.setDevTotal(dev_total);
            Tracer.traceLog("DataMover", "There are " + devCount + " rows in devices", Logger.INFO);
            //sleep
            try {
                // A half-second pause between counts. An interruption is ignored.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                
            }
            query = database.addCount("SENSORS.SEN_ID");
            query += "SENSORS";
            Tracer.traceLog("DataMover", "before sensors count", Logger.INFO);
            // The statement is reused, which is why the previous counter result set was closed
            // first.
            counter = statement.executeQuery(query);
            Tracer.traceLog("DataMover", "After sensors count", Logger.INFO);
            int senCount = 0;
            if (counter.next()) {
                senCount = counter.getInt(1);
            }
            counter.close();
            sen_total = senCount;
            DBExportStatus.setSenTotal(sen_total);
            Tracer.traceLog("DataMover", "There are " + senCount + " rows in sensors", Logger.INFO);
            //sleep
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                
            }
            query = database.addCount("READINGTIME.TIME_ID");
            query += "READINGTIME";

            Tracer.traceLog("DataMover", "before readingtime count", Logger.INFO);
            // The full count query for READINGTIME is traced along with the surrounding progress
            // messages.
            Tracer.traceLog("DataMover", "using count:\n" + query, Logger.INFO);
            counter = statement.executeQuery(query);
            Tracer.traceLog("DataMover", "After readingtime count", Logger.INFO);
            int timeCount = 0;
            if (counter.next()) {
                timeCount = counter.getInt(1);
            }
            counter.close();
            // rt_total is set here and later decides whether READINGTIME is paged and how many
            // pages are read.
            rt_total = timeCount;
            DBExportStatus.setReadTimeTotal(rt_total);
            Tracer.traceLog("DataMover", "there are " + timeCount + " readingtime instances", Logger.INFO);
            //sleep
            try {
                // The pause after the reading-time count is one second, twice the others.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                
            }

            query = database.addCount("READING.READ_ID");
            query += "READING";

            Tracer.traceLog("DataMover", "before reading count", Logger.INFO);
            Tracer.traceLog("DataMover", "using count:\n" + query, Logger.INFO);
            counter = statement.executeQuery(query);
            Tracer.traceLog("DataMover", "After reading count", Logger.INFO);
            int readCount = 0;
            if (counter.next()) {
                readCount = counter.getInt(1);
            }
            counter.close();
            // read_total is set here and drives the paging of READING in run.
            read_total = readCount;
            DBExportStatus.setReadTotal(read_total);
            Tracer.traceLog("DataMover", "there are " + readCount + " readings", Logger.INFO);
            //sleep
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                
            }

            //alerts
            query = database.addCount("ALERTS.ALERT_INST_ID");
            // The counts for alerts, notifications and web access follow one another without
            // pauses.
            query += "ALERTS";
            Tracer.traceLog("DataMover", "before alerts count", Logger.INFO);
            counter = statement.executeQuery(query);
            Tracer.traceLog("DataMover", "After alerts count", Logger.INFO);
            int alertCount = 0;

            if (counter.next()) {
                alertCount = counter.getInt(1);
            }
            counter.close();
            // alert_total is set here and drives the paging of ALERTS in run.
            alert_total = alertCount;
            DBExportStatus.setAlertTotal(alert_total);
            Tracer.traceLog("DataMover", "There are " + alertCount + " rows in alerts", Logger.INFO);

            //notifications
            query = database.addCount("NOTIFICATIONACTION.NOTIF_INST_ID");
            query += "NOTIFICATIONACTION";
            Tracer.traceLog("DataMover", "before notificationaction count", Logger.INFO);
            counter = statement.executeQuery(query);
            Tracer.traceLog("DataMover", "After notificationaction count", Logger.INFO);
            int notifCount = 0;

            if (counter.next()) {
                notifCount = counter.getInt(1);
            }
            counter.close();
            // notif_total is set here and drives the paging of NOTIFICATIONACTION in run.
            notif_total = notifCount;
            DBExportStatus.setNotifTotal(notif_total);
            Tracer.traceLog("DataMover", "There are " + notifCount + " rows in notificationaction", Logger.INFO);

            //web accesses
            query = database.addCount("WEBACCESS.ACCESS_ID");
            query += "WEBACCESS";
            Tracer.traceLog("DataMover", "before webaccess count", Logger.INFO);
            counter = statement.executeQuery(query);
            Tracer.traceLog("DataMover", "After webaccess count", Logger.INFO);
            int webaccessCount = 0;

            if (counter.next()) {
                webaccessCount = counter.getInt(1);
            }
            counter.close();
            // webaccess_total is set here and drives the paging of WEBACCESS in run.
            webaccess_total = webaccessCount;
            DBExportStatus.setWebTotal(webaccess_total);
            Tracer.traceLog("DataMover", "There are " + webaccessCount + " rows in webaccess", Logger.INFO);
        } catch (SQLException ex) {
            // The error is traced and logged but not rethrown, so run carries on copying with
            // whatever totals were set.
            Tracer.traceLog("DataMover", "Exception occured while processing count of data", Logger.INFO);
            Logger.writeJava(ex.getStackTrace(), ex.getMessage());
        }

    }

    /**
     * Boolean signifying if DBExporter thread is running.
     *
     * @return true if thread is running
     */
    public static boolean isRunning() {
        // Reads the shared static flag, so it reports on the export of any instance, not only this
        // one.
        return running;
    }

}
