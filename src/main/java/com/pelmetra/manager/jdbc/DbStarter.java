/*
 * Servlet context listener that brings up the database when the web application starts and shuts
 * it down when it stops. contextInitialized forces useMYSQL to false, so it takes the H2 path. It
 * loads the H2 driver and builds the URL from the "db.url" init parameter or a file default under
 * the working directory. It then opens a connection published as a context attribute, starts an H2
 * TCP server and creates the JdbcDataSource that getDBDataSource returns. The URL, flags, server
 * and data sources are static, so other code reads them through the static getters after startup
 * has run.
 */
package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.ConnectionPoolDataSource;

import org.h2.Driver;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;
import org.h2.util.StringUtils;

public class DbStarter implements ServletContextListener {
    /**
     * The H2 data source returned by getDBDataSource while useMYSQL is false; it stays null until
     * startup reaches the end of the H2 branch.
     */
    private static JdbcDataSource dataSource;
    private static MysqlConnectionPoolDataSource mysqlDataSource;
    /**
     * The URL after backslash normalization; null before contextInitialized runs.
     */
    private static String DBURL;
    /**
     * The only instance field: the H2 connection opened at startup and closed in contextDestroyed.
     */
    private Connection conn;
    /**
     * contextDestroyed uses null here to tell whether a server is still running.
     */
    private static Server server;
    private static boolean useMYSQL = false;
    private static boolean useODBC = false;
    /**
     * Used as both folder and file name in the default URL, e.g. user.dir "/app" gives
     * "jdbc:h2:file:/app/DeviceDB/DeviceDB;...".
     */
    private static String dbname = "DeviceDB";

    public DbStarter() { }

    public void loadH2Driver() {
        Driver.load();
    }

    public void loadMySQLDriver() {
        try {
            // Loads the MySQL driver class by name; any failure is logged rather than thrown.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        } catch(Exception e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }

    }

    public static boolean usingMYSQL() {
        return useMYSQL;
    }

    public static boolean usingODBC() {
        return useODBC;
    }

    /**
     * Picks the data source that matches the useMYSQL flag; the result is null if startup has not
     * set it.
     */
    public static ConnectionPoolDataSource getDBDataSource() {
        if(useMYSQL) {
            return mysqlDataSource;
        } else {
            return dataSource;
        }
    }

    public static String getDBUrl() {
        return DBURL;
    }
    public static String getDBName() {
        return dbname;
    }

    public void contextInitialized(ServletContextEvent event) {
        try {
            Tracer.traceLog("contextInitialized", "starting database.", Logger.INFO);
            // The flag is reset here and nothing in this method sets it again, so every useMYSQL
            // test below takes the H2 branch.
            useMYSQL = false;
            if(useMYSQL) {
                loadMySQLDriver();
            } else {
                loadH2Driver();
            }
            ServletContext ctx = event.getServletContext();
            String url = getParameter(ctx, "db.url", "jdbc:h2:file:" + System.getProperty("user.dir") + "/" + dbname + "/" + dbname + ";TRACE_LEVEL_FILE=0;TRACE_LEVEL_SYSTEM_OUT=1;DB_CLOSE_DELAY=-1;LOG=2");
            if(useMYSQL) {
                url = "jdbc:mysql://localhost:3306/" + dbname;
            }
            // normalize Windows path separators in the URL
            if (url.indexOf('\\') > 0) {
                // replace swaps every backslash in one pass, so the loop body runs once, e.g.
                // "C:\app/DeviceDB" becomes "C:/app/DeviceDB".
                do {
                    url = url.replace('\\', '/');
                } while (url.indexOf('\\') > 0);
            }
            DBURL = url;
            // Credentials default to user "sa" with an empty password when no init parameters are
            // given.
            String user = getParameter(ctx, "db.user", "sa");
            String password = getParameter(ctx, "db.password", "");
            Tracer.traceLog("contextInitialized", "using url:\n" + url, Logger.INFO);
            if(useMYSQL) {
                try {
                    Connection testCon = DriverManager.getConnection(url, "root", "");
                    Tracer.traceLog("contextInitialized", "URL: " + url);
                    Tracer.traceLog("contextInitialized", "Connection: " + testCon);
                } catch (SQLException e) {
                    Logger.writeJava(e.getStackTrace(), e.getMessage());
                }
                // Configured for localhost port 3306 with the same URL as the test connection.
                mysqlDataSource = new MysqlConnectionPoolDataSource();
                mysqlDataSource.setUser("");
                mysqlDataSource.setPassword("");
                mysqlDataSource.setServerName("localhost");
                mysqlDataSource.setPort(3306);
                mysqlDataSource.setDatabaseName(dbname);
                mysqlDataSource.setUrl(url);
                mysqlDataSource.setLogWriter(Logger.getOutWriter());
                Tracer.traceLog("contextInitialized", "at end of mysql db initialization", Logger.INFO);

            } else {
                // With the default URL's DB_CLOSE_DELAY=-1, H2 keeps the database open for as long
                // as the JVM runs.
                conn = DriverManager.getConnection(url, user, password);
            }
            if(!useMYSQL) {
                // Published under the "connection" attribute so other components of the web
                // application can reach it.
                ctx.setAttribute("connection", conn);
                String tcpServer = getParameter(ctx, "db.tcpServer", null);
                if (tcpServer != null) {
                    // Splits "db.tcpServer" on spaces with trimming, so "-tcpPort 9092
                    // -tcpAllowOthers" becomes three server arguments.
                    String[] args = StringUtils.arraySplit(tcpServer, ' ', true);
                    Tracer.traceLog("contextInitialized", "creating tcp server " + args + ".", Logger.INFO);
                    server = Server.createTcpServer(args);
                    server.start();
                } else {
                    Tracer.traceLog("contextInitialized", "parameters were null", Logger.INFO);
                    Tracer.traceLog("contextInitialized", "creating tcp server", Logger.INFO);
                    // With no parameter, the server starts with H2's default TCP options.
                    server = Server.createTcpServer(new String[]{});
                    server.start();
                }
                // Uses the same normalized URL as the direct connection.
                dataSource = new JdbcDataSource();
                dataSource.setURL(url);
                try {
                    dataSource.setLogWriter(Logger.getOutWriter());
                } catch(Exception ex) {
                    Logger.writeJava(ex.getStackTrace(), ex.getMessage());
                }
            }
        } catch (Exception e) {
            // Any startup failure is logged and swallowed, so fields not yet assigned stay null.
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }

    }

    /**
     * Returns the init parameter, or the default when it is absent.
     */
    private String getParameter(ServletContext ctx, String name, String defaultValue) {
        String p = ctx.getInitParameter(name);
        return p == null ? defaultValue : p;
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Stops and clears the server if one exists; otherwise reconnects using the startup URL rules
     * and stops any server described by "db.tcpServer". The connection is closed in both cases.
     */
    public void contextDestroyed(ServletContextEvent event) {
        Tracer.traceLog("contextDestroyed", "Entering function.", Logger.INFO);
        if(server != null) {
            Tracer.traceLog("contextDestroyed", "stopping database.", Logger.INFO);
            server.stop();
            server = null;
        } else {
            Tracer.traceLog("contextDestroyed", "It found server to be null...", Logger.INFO);
            // The connection count is only traced and does not affect the shutdown steps.
            int numberConnections = JDBCDriver.getNumberConnections();
            Tracer.traceLog("contextDestroyed", "There are currently " + numberConnections + " connections to the DB.", Logger.INFO);
            ServletContext ctx = event.getServletContext();
            String url = getParameter(ctx, "db.url", "jdbc:h2:file:" + System.getProperty("user.dir") + "/" + dbname + "/" + dbname + ";TRACE_LEVEL_FILE=0;TRACE_LEVEL_SYSTEM_OUT=1;DB_CLOSE_DELAY=-1;LOG=2");
            if (url.indexOf('\\') > 0) {
                do {
                    url = url.replace('\\', '/');
                } while (url.indexOf('\\') > 0);
            }
            String user = getParameter(ctx, "db.user", "sa");
            String password = getParameter(ctx, "db.password", "");
            try {
                conn = DriverManager.getConnection(url, user, password);
                ctx.setAttribute("connection", conn);

                String tcpServer = getParameter(ctx, "db.tcpServer", null);
                if (tcpServer != null) {
                    server = Server.createTcpServer(StringUtils.arraySplit(tcpServer, ' ', true));
                    server.stop();
                }
            } catch(Exception e) {
                Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
        }
        try {
            // Runs in both branches; if conn is null, the resulting NullPointerException is caught
            // and logged.
            conn.close();
        } catch (Exception e) {
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
    }

}
