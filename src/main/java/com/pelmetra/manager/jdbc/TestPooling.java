/*
 * Exercises MiniConnectionPoolManager against a fixed H2 file database. The constructor builds the
 * data source and a pool of at most five connections. initDb then drops and recreates the DEVICES
 * table and inserts one row. threadMain reads every row back and traces it, and finally the pool
 * is disposed and its connection counts are traced. Each step borrows a connection from the pool
 * and closes it afterwards. SQL failures are logged through Logger rather than thrown.
 */
package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;

public class TestPooling {

    /**
     * The connection cap handed to the pool manager.
     */
    private static final int maxConnections = 5;

    private static MiniConnectionPoolManager poolMgr;
    private static String selectSql = "SELECT ENTRY_DATE, NAME, IP, MAC, TYPE FROM DEVICES " + "ORDER BY ENTRY_DATE";
    private static String insertSql = "INSERT INTO DEVICES(NAME, IP, MAC, TYPE) VALUES (?, ?, ?, ?)";
    private static String createSql =
            "CREATE TABLE DEVICES (" +
            " DEV_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT DEV_PK PRIMARY KEY, " +
            " ENTRY_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            " NAME VARCHAR(32) NOT NULL, " +
            " IP VARCHAR(15) NOT NULL, " +
            " MAC VARCHAR(17) NOT NULL, " +
            " TYPE VARCHAR(4) NOT NULL" + ")";

    public TestPooling() throws Exception {
        Tracer.traceLog("testPooling", "Program started.", Logger.INFO);

        JdbcDataSource dataSource = new JdbcDataSource();
        // A fixed file path; DB_CLOSE_DELAY=-1 keeps the database open while the JVM runs.
        dataSource.setURL("jdbc:h2:file:c:/Device Manager/DeviceDB;DB_CLOSE_DELAY=-1");
        poolMgr = new MiniConnectionPoolManager(dataSource, maxConnections);

        initDb();
        threadMain();


        // Disposal happens before the final trace, so the counts logged next are read from a
        // disposed pool.
        poolMgr.dispose();

        Tracer.traceLog("testPooling", "Program completed.", Logger.INFO);
        Tracer.traceLog("testPooling", "After finishing.\nThere are currently "
                + poolMgr.getActiveConnections() + " of " + poolMgr.getMaxConnections()
                + " conections", Logger.INFO);

    }

    private static void threadMain() {
        try {
            threadMain2();
        } catch (Throwable t) {
            Logger.writeJava(t.getStackTrace(), t.getMessage());
        }
    }

    private static void threadMain2() throws Exception {
        threadTask();
    }

    private static void threadTask() throws Exception {
        Connection con = null;

        try {
            // Every borrow in this class uses user "sa" with an empty password.
            con = poolMgr.getConnection("sa", "");

            Tracer.traceLog("threadTask", "Testing sql query", Logger.INFO);
            if(con != null) {
                executeSelect(con, selectSql);
            } else {
                Tracer.traceLog("threadTask", "Caught the null exception!!!!", Logger.INFO);
            }

        } finally {
            if (con != null)
                con.close();
        }
    }

    /**
     * The query's four placeholders are bound to fixed sample values. The caller's connection is
     * closed in the finally block, so this must be the caller's last use of it.
     */
    public static void executeInsert(Connection con, String query) {
        try {

            Tracer.traceLog("JDBCDriver", "attempting to execute insert query...", Logger.INFO);

            PreparedStatement pstmt = con.prepareStatement(query);

            String lineBreak = "  __________________________________________________";

            //setup the prepared statement
            pstmt.setString(1,"My Device");
            pstmt.setString(2,"1.2.3.4");
            pstmt.setString(3,"00-20-4A-01-02-03");
            // "24" fits the TYPE column's VARCHAR(4) limit.
            pstmt.setString(4,"24");

            pstmt.execute();

            pstmt.close();


        } catch(SQLException se) {
            Logger.writeJava(se.getStackTrace(), se.getMessage());
        } catch(NullPointerException npe2) {
            Logger.writeJava(npe2.getStackTrace(), npe2.getMessage());
        } finally {
            try {
                if (con != null)
                    con.close();
            } catch (SQLException e) {
                Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
        }


    }

    /**
     * Reads columns by position in selectSql order: 1 ENTRY_DATE, 2 NAME, 3 IP, 4 MAC, 5 TYPE.
     * Like executeInsert, it closes the passed connection before returning.
     */
    public static void executeSelect(Connection con, String query) {
        try {

            Tracer.traceLog("JDBCDriver", "attempting to execute select query...", Logger.INFO);

            ResultSet rs;
            Statement stmt;
            String lineBreak = "  __________________________________________________";

            stmt = con.createStatement();

            Tracer.traceLog("execute", "finished inserting data...", Logger.INFO);


            rs = stmt.executeQuery(query);


            Tracer.traceLog("execute", "after executing query...", Logger.INFO);

            Tracer.traceLog("execute", lineBreak, Logger.INFO);
            while(rs.next()) {

                String data = " Device:" + rs.getString(2) + "\nIP: " + rs.getString(3)
                                    + "\nMac:" + rs.getString(4) + "\nType:" + rs.getString(5);
                Tracer.traceLog("execute", "On " + rs.getTimestamp(1) + data, Logger.INFO);
            }
            Tracer.traceLog("execute", lineBreak, Logger.INFO);
            // Reached only when every row is read without error; on an exception the result set
            // and statement are left to the connection close in finally.
            rs.close();
            stmt.close();
        } catch(SQLException se) {
            Logger.writeJava(se.getStackTrace(), se.getMessage());
        } catch(NullPointerException npe2) {
            Logger.writeJava(npe2.getStackTrace(), npe2.getMessage());
        } finally {
            try {
                if (con != null)
                    con.close();
            } catch (SQLException e) {
                Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
        }


    }

    /**
     * Traces the pool's active count before and after closing the borrowed connection, so the two
     * figures show whether it was handed back.
     */
    private static void initDb() {
        Connection con = null;
        try {
            // getConnection might also throw an SQL exception
            con = poolMgr.getConnection("sa", "");
            Tracer.traceLog("testPooling", "There are currently " + poolMgr.getActiveConnections()
                                    + " of " + poolMgr.getMaxConnections()
                                    + " conections", Logger.INFO);
            Tracer.traceLog("testPooling", "initDb connected.", Logger.INFO);
            initDb2(con);
        } catch (SQLException e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        } finally {
            try {
                if (con != null)
                    con.close();
            } catch (SQLException e) {
                Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
            Tracer.traceLog("testPooling", "After there are " + poolMgr.getActiveConnections()
                                    + " of " + poolMgr.getMaxConnections()
                                    + " conections", Logger.INFO);
        }
        Tracer.traceLog("testPooling", "initDb done.", Logger.INFO);
    }

    private static void initDb2(Connection con) {
        // Dropping first lets the create succeed on repeated runs; on the first run the drop
        // fails, and that error is only logged, so creation still proceeds.
        executeSql(con, "drop table DEVICES");
        executeSql(con, createSql);
        Tracer.traceLog("testPooling", "creating db.", Logger.INFO);
        // The insert comes last because executeInsert closes the connection.
        executeInsert(con, insertSql);
        Tracer.traceLog("testPooling", "inserted one entry.", Logger.INFO);

    }

    /**
     * Runs one DDL or update statement; a failure is logged, and the statement is closed whether
     * or not it succeeded.
     */
    private static void executeSql(Connection con, String sql) {
        Statement stmt = null;
        try {

            stmt = con.createStatement();
            stmt.executeUpdate(sql);
        } catch (SQLException e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        } finally {

            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
        }
    }

}
