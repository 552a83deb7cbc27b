/*
 * Boots and controls a long-running server. It parses command-line words, loads the settings file
 * and probes the HTTP port for a copy that is already serving, then either opens a browser to that
 * copy or starts its worker components in a fixed order. Component handles, the plugin loader, the
 * modem map and the action counters are all static, so the static start, stop and restart methods
 * act on one process-wide state. Each stop step checks a component's running flag, asks it to
 * stop, then polls until the flag clears. Modem settings move between loaded XML, a shared sorted
 * map, a saved file and an XML string for the web interface.
 */
package com.pelmetra.manager;

import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.alerts.Contact;
import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.alerts.actions.ActionQueueHolder;
import com.pelmetra.manager.alerts.actions.ActionTester;
import com.pelmetra.manager.alerts.actions.NoAction;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.TcpServer;
import com.pelmetra.manager.jdbc.DBExportStatus;
import com.pelmetra.manager.jdbc.DBExporter;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.modem.ModemSettings;
import com.pelmetra.manager.smtp.EmailQueue;
import com.pelmetra.manager.util.BrowserLauncher;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.PluginLoader;
import com.pelmetra.manager.web.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Element;
import org.w3c.dom.Document;

/**
 * Holds all state in static fields. The constructor fills them during startup and the static
 * methods read them afterwards, so constructing a second instance would overwrite the same fields.
 */
public class MainServer {

    // setup vars
    private static WebServer web;
    /**
     * Set true by restartWebServer while the web server is being replaced, and false once the new
     * one has started. It is read through isRestarting.
     */
    private static boolean restarting;
    private static EmailQueue emailQueue;
    /**
     * Guards initializeLogger so Tracer.startLog runs at most once per process.
     */
    private static boolean logging = false;
    private static AlertingThread athread;
    private static GetData getData;
    /**
     * Replaced on each startDBLogging call. Stopping goes through DBLogger's static methods, not
     * through this handle.
     */
    private static DBLogger dbLog;
    /**
     * Created by initializeDataCopy and reused by each startDataCopy call, which sets new
     * parameters on the same object before running it on a new thread.
     */
    private static DBExporter dbExporter;
    private static DBExportStatus dbExportStatus;
    /**
     * Created in startTcpServer. stopTcpServer and getTcpServerPort need that call to have
     * happened first.
     */
    private static TcpServer tcpServer;
    private static ActionQueueHolder actionQueue;
    /**
     * Synchronized sorted map from an object name to any marker object, used by
     * isActionLogInitialized and setActionLogInitialized. It stays null until the startup path
     * creates it.
     */
    private static SortedMap<String, Object> action_logs;
    /**
     * Assigned only in the constructor's startup path. Every plugin accessor below delegates to it
     * and so needs that path to have run.
     */
    private static PluginLoader plugins;
    /**
     * Needed by startSearch, which makes an instance call on this object, unlike the static stop
     * calls on MainDiscovery.
     */
    private static MainDiscovery mainDisc;
    public static ActionTester actionTester;
    /**
     * Keyed by modem id and wrapped with Collections.synchronizedSortedMap. Single calls are
     * synchronized, but any iteration must hold the map's own lock, as saveModemSettings and
     * getModemSettingsXML do.
     */
    public static SortedMap<Integer, ModemSettings> modems;
    /**
     * Reported by getLastModemID and written as the last_id attribute by saveModemSettings. It is
     * set to 0 at startup.
     */
    private static int last_modem_id;
    /**
     * Counter read by getActionInstID and advanced by incrementActionInstID. It is reset to 0
     * during startup once the action queue exists.
     */
    private static int actionInstID;

    /**
     * A first argument of -h or -help prints the usage line and exits with status 1 before
     * anything else runs. Otherwise a log folder under the working directory is made sure to
     * exist, and all arguments go to the constructor, whose work runs on this thread.
     */
    public static void main(String argv[]) {

        /**
         * Entry point: creates the log directory and starts the server
         * with the passed in command line arguments.
         */

        if ((argv.length > 0)
                && (argv[0].equals("-h") || (argv[0].equals("-help")))
        ) {
            System.out.println("usage: java MainServer <port> <COM port>");
            System.exit(1);
        }

        try {
            // mkdirs also creates missing parent folders and simply returns false when the folder
            // already exists, so repeated starts do not fail. The result is not checked.
            new File(System.getProperty("user.dir")
                    + System.getProperty("file.separator") + "log").mkdirs();
        } catch (Exception e) {
            System.err.println(e);
        }

        // All useful work happens inside the constructor. The reference itself is not used
        // afterwards.
        MainServer srv = new MainServer(argv);
     }

    /**
     * These plugin accessors delegate straight to the PluginLoader made during startup. Called
     * before it exists, they throw NullPointerException.
     */
    public static SortedMap<String, Class> getPlugins() {
        return plugins.getPlugins();
    }

    public static SortedMap<String, ClassLoader> getLoaders() {
        return plugins.getLoaders();
    }

    public static ClassLoader getLoader(String name) {
        return plugins.getLoader(name);
    }

    public static Class getPluginClass(String name) {
        return plugins.getPluginClass(name);
    }

    public static String getPluginXML(String class_name) {
        return plugins.getPluginXML(class_name);
    }

    public static SortedMap<String, String> getPluginXMLs() {
        return plugins.getXMLs();
    }

    /**
     * Parses every argument first, then takes one of three paths. start, or no recognised option,
     * runs the full startup or hands off to a running copy; stop shuts things down; anything else
     * does nothing more. For example, the argument trace on its own clears noOptions without
     * setting start or stop, so no branch runs and the constructor returns after logging the
     * arguments.
     */
    public MainServer(String argv[]) {
        /** Prefer IPv4 addresses instead of IPv6 */
        System.setProperty("java.net.preferIPv4Addresses", "true");
        // These properties are set before any connection is opened below, including the instance
        // probe.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        /** set the HTTP protocol logging to warn level start */
        System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.SimpleLog");
        // Routes Apache Commons Logging to its SimpleLog with timestamps. The next property limits
        // the httpclient package to warnings and above.
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
                "true");
        System.setProperty(
                "org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
                "warn");
        /** set the HTTP protocol logging to warn level end */
        restarting = false;
        // The startup log is created before argument parsing so every parameter can be recorded in
        // it.
        Logger.createStartupLog();
        Logger.startupPrint("MainServer",
                "Initializing Startup Logger");
        boolean start = false;
        boolean stop = false;
        boolean open = false;
        // Default HTTP port, replaced by settings.http_port when the settings file provides one.
        int port = 8080;
        // Seconds to wait, set only by the delay option.
        int delay = 0;
        /** parse the arguments on the command line to run based on the passed in value */
        boolean noOptions = true;
        Logger.startupPrint("MainServer",
                "Parsing " + argv.length + " arguments");
        for (int i = 0; i < argv.length; i++) {
            Logger.startupPrint("MainServer",
                    "Parameter passed:\t" + argv[i]);
            // trace only counts as an option. It changes no flag besides noOptions.
            if (argv[i].trim().equalsIgnoreCase("trace")) {
                noOptions = false;
            } else if (argv[i].trim().equalsIgnoreCase("start")) {
                start = true;
                noOptions = false;
                Logger.startupPrint("MainServer",
                        "Start parameter received!");
            } else if (argv[i].trim().equalsIgnoreCase("stop")) {
                stop = true;
                noOptions = false;
                Logger.startupPrint("MainServer",
                        "Stop parameter received!");
            } else if (argv[i].trim().equalsIgnoreCase("delay")) {
                // The following argument is taken as seconds to sleep, so "delay 30" waits 30000
                // ms and then starts. A missing or non-numeric value throws out of the
                // constructor. The index is not advanced, so the loop also visits the number
                // itself, which matches none of the words and changes nothing.
                delay = Integer.parseInt(argv[i + 1].trim());
                Logger.startupPrint("MainServer",
                        "Startup Delay Of " + delay
                                + " Requested...");
                try {
                    /** set a delay of 1000 * what number was picked up */
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.startupPrint("MainServer",
                        "Startup Delay Complete.");
                start = true;
                noOptions = false;
            } else if (argv[i].trim().equalsIgnoreCase("open")) {
                /**
                 * If the program is running, then it will just open
                 * the default browser to it.
                 */
                Logger.startupPrint("MainServer",
                        "Opening Web Interface...");
                // open also sets start so the settings are loaded for the port. It leaves
                // noOptions unchanged, then later skips both the instance probe and the startup
                // and goes straight to the browser branch.
                open = true; // do not start the application, only open
                // the app
                start = true;
            }
        }
        // With no arguments at all, noOptions stays true, so a bare launch behaves like start. If
        // both start and stop are given, start wins, because stop is only the else branch.
        if (start || noOptions) {
            /** Load the settings before anything else so we know the port. */
            DMReader.loadXML();
            /** check if there is an instance of Manager running */
            boolean instanceRunning = false;
            /** set use_db to off. */
            int use_db = 0;

            // DMReader.loadXML must have run first, since newProps supplies every setting read
            // here and in startTcpServer. A non-numeric port throws NumberFormatException out of
            // the constructor.
            if (DMReader.newProps
                    .getProperty("settings.http_port") != null) {
                port = Integer.parseInt(DMReader.newProps
                        .getProperty("settings.http_port"));
            } else {
                Logger.startupPrint("MainServer",
                        "Unable to read http port from settings file. Using default port 8080.");
            }
            /** if we are opening the app, we do not probe for another instance. */
            if (!open) {
                // checkInstance returns true only when the port answers /data.txt with a 2xx
                // status.
                instanceRunning = checkInstance(port);
            }
            // Reached when no running copy answered and the caller did not ask only to open the
            // browser.
            if (!instanceRunning && !open) {
                Logger.startupPrint("MainServer",
                        "Device ManageR determined to not be running.");
                Logger.startupPrint("MainServer",
                        "Beginning initialization of "
                                + "'Discovery.log' file for "
                                + DMReader.UTILITY + " v"
                                + DMReader.VERSION);
                // Component order matters. The TCP server reads the settings already loaded, and
                // DB logging starts last, after alerting.
                initializeLogger();
                initializeDataCopy();
                initializeActionTester();

                startTcpServer();

                startWeb();

                // mainDisc must exist before startSearch, which calls initiateDiscovery on it.
                mainDisc = new MainDiscovery();

                action_logs = Collections
                        .synchronizedSortedMap(new TreeMap<String, Object>());

                // Plugins are loaded from a plugins folder under the working directory.
                // loadPlugins, addDynamicPlugins and readLatestPluginVersions run in that order,
                // so version data is read after both loads.
                plugins = new PluginLoader();
                String plugins_path = System.getProperty("user.dir") + System.getProperty("file.separator") + "plugins";
                plugins.loadPlugins(plugins_path);

                plugins.addDynamicPlugins(
                        1,
                        "com.pelmetra.manager.plugins.actions.core",
                        "Section", plugins_path);

                plugins.readLatestPluginVersions();

                // The modem map must exist before loadModemSettings puts entries into it.
                modems = Collections
                        .synchronizedSortedMap(new TreeMap<Integer, ModemSettings>());
                last_modem_id = 0;

                loadModemSettings();

                startEmail();

                startGetData();
                startSearch();

                /** start the process for adding tests to the action queue */
                initializeActionQueue();
                // Reset once the queue exists; incrementActionInstID counts up from here.
                actionInstID = 0;

                startAlerting();
                startDBLogging();
                Tracer.traceLog("MainServer",
                        "All components have been started successfully!",
                        Logger.INFO);
            } else {
                // Reached when a copy already answered on the port or open was requested. Both
                // cases open the default browser at a localhost address on the HTTP port, then end
                // this process with status 1, even when the browser opened.
                Logger.startupPrint("MainServer",
                        "Device ManageR was already running, launching web "
                                + "server interface connection to "
                                + "http://localhost:" + port);
                try {
                    BrowserLauncher.openURL("http://localhost:" + port);
                } catch (IOException e) {
                    // A browser launch failure is only written to the startup log; the exit still
                    // follows.
                    Logger.startupWriteJava(e.getStackTrace(),
                            e.getMessage());
                }
                Logger.startupPrint("MainServer", "Now exiting...");
                System.exit(1);
            }
        } else if (stop) {
            Logger.startupPrint("MainServer",
                    "Received request to stop application!");
            // stop acts on the static handles of this process and always ends it through
            // System.exit.
            stop(); // stop everything that is running and exit
        }
    }

    /**
     * Synchronized on the class, like shutdown and setRestart, so these calls do not overlap each
     * other.
     */
    public static synchronized SortedMap<String, String> getLatestPluginVersions() {
        return plugins.getLatestPluginVersions();
    }

    /**
     * Exits with status 0 right away, without the staged stopping of components that stop
     * performs.
     */
    public static synchronized void shutdown() {
        Logger.startupPrint("shutdown", "Shutting down application.");
        System.exit(0);
    }

    /**
     * Walks every network interface and collects each non-null address it reports, logging each
     * one. Returns an empty array when none are found, and null when the interfaces cannot be
     * listed.
     */
    public InetAddress[] getAvailableNics() {
        Vector v = new Vector();
        // Stays null only when listing the interfaces throws SocketException.
        InetAddress[] addresses = null;
        try {
            Enumeration NetInf = NetworkInterface.getNetworkInterfaces();
            while (NetInf.hasMoreElements()) {
                NetworkInterface nic = (NetworkInterface) NetInf.nextElement();
                Enumeration inetAddresses = nic.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress ad = (InetAddress) inetAddresses.nextElement();
                    if (ad != null) {
                        Tracer.traceLog("getAvailableNics", "   IP: "
                                + ad.getHostAddress(), Logger.INFO);
                        v.add(ad);
                    }
                }
            }
            // Passing a zero-length array lets toArray allocate one of the right size and runtime
            // type.
            addresses = (InetAddress[]) v.toArray(new InetAddress[0]);
        } catch (SocketException se) {
            // no interfaces could be read, return null
        }
        return addresses;
    }

    /**
     * A running copy is detected by a 2xx response to a request for /data.txt on localhost. Any
     * other status, a refused connection or any other exception yields false. A different program
     * on that port that serves this path would also count as running.
     */
    public boolean checkInstance(int web_port) {
        // Defaults to false so every failing path reports no running copy.
        boolean running = false;
        try {
            /**
             * Use /data.txt on the local server to check if Device
             * ManageR is running
             */
            Logger.startupPrint("CheckInstance", "Probing http://localhost:"
                    + web_port + "/data.txt");
            URL url = new URL("http://localhost:" + web_port + "/data.txt");
            URLConnection conn = url.openConnection();
            // getResponseCode sends the request; the cast holds because the URL uses the http
            // scheme. For example, 200 or 204 count as running, while 301 or 404 do not.
            int resp = ((HttpURLConnection) conn).getResponseCode();
            if ((resp >= 200) && (resp < 300)) {
                Logger.startupPrint("CheckInstance",
                        "Read /data.txt from localhost:" + web_port);
                running = true;
            } else {
                // couldn't fetch the data so it's not running
                Logger.startupPrint("CheckInstance",
                        "Could not read /data.txt from localhost:" + web_port);
                running = false;
            }
        } catch (Exception e) {
            // some other error occurred, assume that they aren't
            // running Device ManageR
            Logger.startupPrint("CheckInstance",
                    "Exception occured - " + e.getMessage());
            running = false;
        }
        return running;
    }

    /**
     * Stops components in a fixed order: web server, discovery, get data, email queue, alert
     * processing, then DB logging. It waits for each one to report not running before going on,
     * then exits with status 0. A NullPointerException anywhere, such as web never having been
     * assigned in this process, is logged and exits with status 1 instead.
     */
    public static void stop() {
        try {

            // shut down the web server
            Tracer.traceLog("MainServer-stop",
                    "Shutting down webserver.", Logger.INFO);
            web.stopServer();

            Tracer.traceLog("MainServer-stop",
                    "Stopping discovery process.", Logger.INFO);
            // Only a component that is running and not already marked stopped is asked to stop.
            // The loop then polls once per second until the running flag clears, with no upper
            // limit on the wait.
            if (MainDiscovery.isRunning()) {
                if (!MainDiscovery.isStopped()) {
                    MainDiscovery.stopThread();
                    while (MainDiscovery.isRunning()) {
                        try {
                            Thread.sleep(1000);
                            Tracer.traceLog("MainServer-stop",
                                    "Discovery running: "
                                            + MainDiscovery.isRunning(),
                                    Logger.INFO);
                        } catch (InterruptedException e1) {/* do
														 * nothing, we
														 * are the ones
														 * asking for
														 * the thread to
														 * be
														 * interrupted!
														 */
                        }
                    }
                }
            }
            Tracer.traceLog("MainServer-stop",
                    "after stopping ping thread!", Logger.INFO);
            /** Stop The Get Data Thread Cleanly! */
            Tracer.traceLog("MainServer-stop",
                    "Stopping get data process.", Logger.INFO);
            if (GetData.isRunning()) {
                if (!GetData.isStopped()) {
                    GetData.stopGetData();
                    while (GetData.isRunning()) {
                        try {
                            Thread.sleep(1000);
                            Tracer.traceLog("MainServer-stop",
                                    "Get Data running: "
                                            + GetData.isRunning(),
                                    Logger.INFO);
                        } catch (InterruptedException e1) {/* We are
														 * stopping the
														 * thread, so it
														 * is okay if
														 * its
														 * interrupted!
														 */
                        }
                    }
                }
            }
            Tracer.traceLog("MainServer-stop",
                    "Stopping Email Queue", Logger.INFO);
            if (EmailQueue.isRunning()) {
                EmailQueue.stopEmailQueue();
                // Unlike the other stages, the stop request is repeated on every poll until the
                // queue reports it is no longer running.
                while (EmailQueue.isRunning()) {
                    try {
                        Thread.sleep(1000);
                        Tracer.traceLog("MainServer-stop",
                                "Email Queue running: "
                                        + EmailQueue.isRunning(),
                                Logger.INFO);
                    } catch (InterruptedException e1) { /* we are asking to be shut down, so it is ok. */
                    }
                    EmailQueue.stopEmailQueue();
                }
            }
            Tracer.traceLog("MainServer-stop",
                    "Stopping Alert Processing");
            // Alerting is checked only through isRunning, with no separate stopped check before
            // the request.
            if (AlertingThread.isRunning()) {
                AlertingThread.stopProcessing();
                while (AlertingThread.isRunning()) {
                    try {
                        Thread.sleep(1000);
                        Tracer.traceLog("MainServer-stop",
                                "Alerting running: "
                                        + AlertingThread.isRunning());
                    } catch (InterruptedException e1) {/*
														 * okay, we are
														 * asking to be
														 * stopped!
														 */
                    }
                }
            }
            // The connection count is only logged before the final stage, DB logging.
            int num_cons = JDBCDriver.getNumberConnections();
            Tracer.traceLog("MainServer-stop", "There are currently "
                    + num_cons + " connections to the DB.", Logger.INFO);

            Tracer.traceLog("MainServer-stop",
                    "Stopping logging process.", Logger.INFO);
            if (DBLogger.isRunning()) {
                if (!DBLogger.isStopped()) {
                    DBLogger.stopLogging();
                    while (DBLogger.isRunning()) {
                        try {
                            Thread.sleep(1000);
                            Tracer.traceLog("MainServer-stop",
                                    "Logging running: "
                                            + DBLogger.isRunning(),
                                    Logger.INFO);
                        } catch (InterruptedException e1) {/*
															 * we are
															 * asking to
															 * be stopped!
															 */
                        }
                    }
                }
            }

        } catch (NullPointerException ne) {
            Logger.writeJava(ne.getStackTrace(), ne.getMessage());
            System.exit(1);
        }
        // Reached even when no component was running, so this method never returns normally.
        System.exit(0);
    }

    /**
     * Reports the flag that restartWebServer sets for the duration of a web server replacement.
     */
    public static boolean isRestarting() {
        return restarting;
    }

    public static synchronized void setRestart(boolean go) {
        restarting = go;
    }

    /**
     * Stops the current web server, waits one second, then starts a fresh WebServer through its
     * own start method and waits one more second before clearing the restarting flag. If starting
     * throws IllegalThreadStateException, the exception is logged and restarting stays true.
     */
    public static void restartWebServer() {
        // restart the web server when called.
        setRestart(true);
        Tracer.traceLog("restartWebServer", "Starting restart process.",
                Logger.INFO);
        Tracer.traceLog("restartWebServer",
                "Shutting down webserver.", Logger.INFO);
        // Requires web to be assigned; a null server throws NullPointerException out of this
        // method.
        web.stopServer();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {/*
											 * nothing, we don't care
											 * about sleeping here
											 */
        }
        Tracer.traceLog("restartWebServer",
                "Attempting to start web server.", Logger.INFO);
        try {
            web = new WebServer();
            web.start();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e2) { /* just sleep... */
            }
            setRestart(false);
        } catch (IllegalThreadStateException itse) {
            Logger.writeJava(itse.getStackTrace(), itse.getMessage());
        }
    }

    /**
     * Stops discovery, DB logging, get data, email and alerting in that order, using the same
     * poll-until-stopped loops as stop. It then replaces the web server and starts search, get
     * data, email, DB logging and alerting again. Only IllegalThreadStateException is caught, and
     * the process keeps running afterwards.
     */
    public static void restart() {
        Tracer.traceLog("MainServer-restart",
                "Starting attempt to reset web server and all processes.",
                Logger.INFO);
        try {
            if (MainDiscovery.isRunning()) {
                if (!MainDiscovery.isStopped()) {
                    MainDiscovery.stopThread();
                    while (MainDiscovery.isRunning()) {
                        try {
                            Thread.sleep(1000);
                            Tracer.traceLog("MainServer", "Discovery running: " + MainDiscovery.isRunning(),
                                    Logger.INFO);
                        } catch (InterruptedException e1) {/*
														 * do nothing, we
														 * are the ones
														 * asking for the
														 * thread to be
														 * interrupted!
														 */
                        }
                    }
                }
            }
            Tracer.traceLog("MainServer-restart",
                    "after stopping discovery.", Logger.INFO);
            if (DBLogger.isRunning()) {
                if (!DBLogger.isStopped()) {
                    DBLogger.stopLogging();
                    while (DBLogger.isRunning()) {
                        try {
                            Thread.sleep(1000);
                            Tracer.traceLog("MainServer-restart",
                                    "Logging running: "
                                            + DBLogger.isRunning(),
                                    Logger.INFO);
                        } catch (InterruptedException e1) {/*
															 * we are
															 * asking to
															 * be stopped!
															 */
                        }
                    }
                }
            }
            Tracer.traceLog("MainServer-restart",
                    "after stopping logging.", Logger.INFO);

            if (GetData.isRunning()) {
                if (!GetData.isStopped()) {
                    GetData.stopGetData();
                    while (GetData.isRunning()) {
                        try {
                            Thread.sleep(1000);
                            Tracer.traceLog("MainServer-restart","GetData running: "+ GetData.isRunning(),
                                    Logger.INFO);
                        } catch (InterruptedException e) {/*
														 * we are asking
														 * to be stopped!
														 */
                        }
                    }
                }
            }
            Tracer.traceLog("MainServer-restart",
                    "after stopping getdata!", Logger.INFO);

            Tracer.traceLog("MainServer-restart",
                    "Stopping Email Queue", Logger.INFO);
            if (EmailQueue.isRunning()) {
                EmailQueue.stopEmailQueue();
                while (EmailQueue.isRunning()) {
                    try {
                        Thread.sleep(1000);
                        Tracer.traceLog("MainServer-restart",
                                "Email Queue running: "
                                        + EmailQueue.isRunning(),
                                Logger.INFO);
                    } catch (InterruptedException e1) { /* we are asking to be shut down, so it is ok. */
                    }
                    EmailQueue.stopEmailQueue();
                }
            }

            Tracer.traceLog("MainServer-restart",
                    "Stopping Alert Processing");
            if (AlertingThread.isRunning()) {
                AlertingThread.stopProcessing();
                while (AlertingThread.isRunning()) {
                    try {
                        Thread.sleep(1000);
                        Tracer.traceLog("MainServer-restart",
                                "Alerting running: "
                                        + AlertingThread.isRunning(),
                                Logger.INFO);
                    } catch (InterruptedException e1) {/*
														 * okay, we are
														 * asking to be
														 * stopped!
														 */
                    }
                }
            }

            // The web server is swapped only after every worker has stopped, and workers are
            // restarted only after it is back.
            restartWebServer();
            Tracer.traceLog("MainServer-restart",
                    "after restarting web server.", Logger.INFO);

            // startSearch reuses the same MainDiscovery object, while the get data, email, logging
            // and alerting starters each create a new worker object.
            startSearch();

            startGetData();
            startEmail();
            startDBLogging();
            startAlerting();
            // restartWebServer leaves the flag set when its start fails. This line clears it once
            // the workers have been started again.
            setRestart(false);
            Tracer.traceLog("MainServer-restart",
                    "Finished restarting process.", Logger.INFO);
        } catch (IllegalThreadStateException itse) {
            Logger.writeJava(itse.getStackTrace(), itse.getMessage());
        }
    }

    /**
     * Sets the flag after the first call, so later calls skip Tracer.startLog.
     */
    public static void initializeLogger() {
        if (logging == false) {
            Tracer.startLog();
            logging = true;
        }
    }

    /**
     * An IllegalThreadStateException from initiateDiscovery is logged, not rethrown, so startup
     * and restart continue.
     */
    public static void startSearch() {
        try {
            Tracer.traceLog("startSearch", "Starting Main Discovery Process!", Logger.INFO);
            mainDisc.initiateDiscovery();
        } catch (IllegalThreadStateException itse) {
            Logger.writeJava(itse.getStackTrace(), itse.getMessage());
        }
    }

    /**
     * Replaces the getData handle with a new worker and starts it through its own start method. A
     * start failure is only logged.
     */
    public static void startGetData() {
        try {
            Tracer.traceLog("startGetData",
                    "Starting Get Data Process!", Logger.INFO);
            getData = new GetData();
            getData.start();
        } catch (IllegalThreadStateException itse) {
            Logger.writeJava(itse.getStackTrace(), itse.getMessage());
        }
    }

    /**
     * Instance method, so it runs from the constructor. startDataCopy depends on both objects
     * existing.
     */
    public void initializeDataCopy() {
        dbExporter = new DBExporter();
        dbExportStatus = new DBExportStatus();
    }

    /**
     * Hands the source and export parameters to both the exporter and the status object, stops DB
     * logging and waits for it, then runs the exporter on a new thread and returns at once.
     * Logging is not started again here.
     */
    public static void startDataCopy(String src_uid, String src_dbname, String src_user, int src_port, String src_password, String exp_host, int exp_port) {
        dbExporter.setCopyParams(src_uid, src_dbname, src_user, src_port, src_password, exp_host, exp_port);
        dbExportStatus.setParams(src_uid, src_dbname, src_user, src_password);
        // stopLogging blocks until DBLogger reports not running, so the export thread starts only
        // after logging has stopped.
        stopLogging();
        new Thread(dbExporter).start();
    }

    /**
     * Each call makes a new DBLogger and runs it on a new thread without checking whether one is
     * already running. restart and restartDBLogging stop the old logger before calling this.
     */
    public static void startDBLogging() {
        try {
            Tracer.traceLog("startDBLogging", "Starting Log Data Process!", Logger.INFO);
            dbLog = new DBLogger();
            new Thread(dbLog).start();
            Tracer.traceLog("startDBLogging", "Started Logging Process.", Logger.INFO);
        } catch (IllegalThreadStateException itse) {
            Logger.writeJava(itse.getStackTrace(), itse.getMessage());
        }
    }

    /**
     * Blocks until DBLogger reports not running, polling every 500 ms. Returns immediately when
     * logging is not running or is already marked stopped.
     */
    public static void stopLogging() {
        Tracer.traceLog("stopLogging", "Stopping logging process.", Logger.INFO);
        if (DBLogger.isRunning()) {
            if (!DBLogger.isStopped()) {
                DBLogger.stopLogging();
                while (DBLogger.isRunning()) {
                    try {
                        Thread.sleep(500);
                        Tracer.traceLog("stopLogging", "Logging running: " + DBLogger.isRunning(), Logger.INFO);
                    } catch (InterruptedException e) {/* we are asking for the logging to be stopped! */
                    }
                }
            }
        }
        Tracer.traceLog("stopLogging", "Logging process has been stopped.", Logger.INFO);
    }

    /**
     * Logging is stopped and waited for before closeDB, so the database is not closed while the
     * logger still reports running.
     */
    public static void stopCloseDatabase() {
        stopLogging();
        DBLogger.closeDB();
    }

    /**
     * Uses the same half-second stop-and-wait as stopLogging, then calls startDBLogging for a
     * fresh logger.
     */
    public static void restartDBLogging() {
        try {
            Tracer.traceLog("restartDBLogging", "Stopping logging process.", Logger.INFO);
            if (DBLogger.isRunning()) {
                if (!DBLogger.isStopped()) {
                    DBLogger.stopLogging();
                    while (DBLogger.isRunning()) {
                        try {
                            Thread.sleep(500);
                            Tracer.traceLog("restartDBLogging",
                                    "Logging running: "
                                            + DBLogger.isRunning(),
                                    Logger.INFO);
                        } catch (InterruptedException e) {/*
															 * we are
															 * asking for
															 * the
															 * logging to
															 * be stopped!
															 */
                        }
                    }
                }
            }
            Tracer.traceLog("restartDBLogging",
                    "Logging process has been stopped.", Logger.INFO);
            // Runs even when no logger was running, so this also starts logging from a stopped
            // state.
            startDBLogging();
        } catch (IllegalThreadStateException itse) {
            Logger.writeJava(itse.getStackTrace(), itse.getMessage());
        }
    }

    /**
     * Calls refresh on discovery and then on get data, without stopping or recreating their
     * threads, and always returns true.
     */
    public static boolean restartDiscovery() {
        Tracer.traceLog("restartDiscovery",
                "Starting scanning thread!", Logger.INFO);
        MainDiscovery.refresh();
        Tracer.traceLog("restartDiscovery",
                "After discovery restart!", Logger.INFO);
        GetData.refresh();
        Tracer.traceLog(
                "restartDiscovery",
                "Finished restart, now returning with getDevices!",
                Logger.INFO);
        return true;
    }

    /**
     * Reads DBExporter's static running flag, so it reflects any export started by startDataCopy.
     */
    public static boolean isDBExportRunning() {
        return DBExporter.isRunning();
    }

    /**
     * Runs the WebServer inside a new Thread wrapper, whereas restartWebServer calls the server's
     * own start method.
     */
    public static void startWeb() {
        Tracer.traceLog("startWeb", "Starting Web Server.", Logger.INFO);
        web = new WebServer();
        new Thread(web).start();
        Tracer.traceLog("startWeb", "Web Server started.", Logger.INFO);
    }

    /**
     * The runnable flag is static and is set before each new queue thread starts, including the
     * queues started by restart.
     */
    public static void startEmail() {
        Tracer.traceLog("startEmail", "Starting Email Queue", Logger.INFO);
        int delay = 1;
        emailQueue = new EmailQueue(delay);
        EmailQueue.setRunnable(true);
        new Thread(emailQueue).start();
        Tracer.traceLog("startEmail", "Email Queue Started.", Logger.INFO);
    }

    /**
     * Each call runs a new AlertingThread on its own thread. It is stopped through the static
     * stopProcessing used by stop and restart.
     */
    public static void startAlerting() {
        Tracer.traceLog("startAlerting", "Starting Alert Processing");
        athread = new AlertingThread();
        new Thread(athread).start();
        Tracer.traceLog("startAlerting", "Alert Processing Started");
    }

    /**
     * Returns the queue made by the most recent startEmail call, or null before the first one.
     */
    public static EmailQueue getEmailQueue() {
        return emailQueue;
    }

    /**
     * Reads settings.tcp_port from the loaded settings and falls back to 8085 when it is absent. A
     * non-numeric value throws NumberFormatException to the caller. DMReader.loadXML must have run
     * first.
     */
    public static void startTcpServer() {
        Tracer.traceLog("startTcpServer", "starting tcp server...", Logger.INFO);
        int port = 0;
        if (DMReader.newProps.getProperty("settings.tcp_port") != null) {
            port = Integer.parseInt(DMReader.newProps.getProperty("settings.tcp_port"));
            Logger.startupPrint("startTcpServer", "TCP port is: " + port);
        } else {
            Logger.startupPrint("startTcpServer", "Unable to read tcp port from settings file. Using default port 8085.");
            port = 8085;
        }
        tcpServer = new TcpServer(port);
        tcpServer.addTcpServerListener(new TcpServer.Listener() {
            public void socketReceived(TcpServer.Event evt) {
                evt.getSocket();
            }
        });
        tcpServer.start();
    }

    public static void stopTcpServer() {
        // Requires startTcpServer to have run, else tcpServer is null.
        tcpServer.stop();
    }

    /**
     * Reports the port held by the server object, which is the one chosen in startTcpServer.
     */
    public static int getTcpServerPort() {
        return tcpServer.getPort();
    }

    /**
     * Always returns true; a null queue before initializeActionQueue throws instead.
     */
    public static boolean addToActionQueue(Action act) {
        actionQueue.add(act);
        return true;
    }

    public static void initializeActionQueue() {
        actionQueue = new ActionQueueHolder();
    }

    public static void initializeActionTester() {
        actionTester = new ActionTester();
    }

    /**
     * Allows one test at a time. While the tester reports it is testing, returns the fixed
     * "201-Test already in progress." string without touching the action; otherwise it sets the
     * action and returns whatever startTest returns.
     */
    public static String performTest(Action test_action) {
        if (actionTester.isTesting()) {
            return "201-Test already in progress.";
        } else {
            actionTester.setAction(test_action);
            return actionTester.startTest();
        }
    }

    /**
     * Reads each modem element through DMReader and puts a ModemSettings into the shared map under
     * its id attribute. An element with a missing or non-numeric id, baud_rate, parity, data_bits
     * or stop_bits is logged and skipped, and the rest still load. A later element with the same
     * id replaces an earlier one.
     */
    public static void loadModemSettings() {
        Tracer.traceLog("loadModemSettings", "Loading modem settings from modems.xml");
        try {
            // The list holds JDOM Elements. A null list means no modems were found, which is only
            // traced.
            List modem_list = DMReader.getModemList("modems", "modem");
            if (modem_list != null) {
                for (Iterator i = modem_list.iterator(); i.hasNext();) {
                    try {
                        // -1 marks no prefix and stays unless a non-empty prefix is given. So a
                        // prefix of 9 gives 9, while an absent or empty prefix gives -1.
                        int td = -1;
                        Element temp = (Element) i.next();
                        int id = Integer.parseInt(temp.getAttributeValue("id"));
                        String name = temp.getChildText("name");
                        Tracer.traceLog("loadModemSettings",
                                "reading in modem #" + id + " named: "
                                        + name, Logger.DEBUG);
                        String type = temp.getAttributeValue("type");
                        String service = temp.getChildText("service");
                        String com_port = temp.getChildText("com_port");
                        int baud = Integer.parseInt(temp.getChildText("baud_rate"));
                        int parity = Integer.parseInt(temp
                                .getChildText("parity"));
                        int data_bits = Integer.parseInt(temp
                                .getChildText("data_bits"));
                        int stop_bits = Integer.parseInt(temp
                                .getChildText("stop_bits"));
                        String commands = temp.getChildText("init_string");
                        String modem_pass = temp.getChildText("password");
                        String modem_phone = temp.getChildText("phone");
                        if (temp.getChildText("prefix") != null) {
                            // compareToIgnoreCase against "" is zero only for the empty string, so
                            // this is a non-empty check. A non-numeric prefix throws, and the
                            // whole modem is skipped.
                            if (temp.getChildText("prefix").toString()
                                    .compareToIgnoreCase("") != 0) {
                                td = Integer.parseInt(temp.getChildText("prefix"));
                            }
                        }
                        String script = temp.getChildText("script");
                        // Arguments follow the ModemSettings constructor's order, in which
                        // stop_bits comes before data_bits.
                        modems.put(id, new ModemSettings(id, name, com_port,
                                td, baud, parity, stop_bits, data_bits,
                                script, service, commands, type, modem_phone,
                                modem_pass));
                    } catch (NumberFormatException nfe) {
                        Tracer.traceLog("loadModemSettings",
                                "Invalid modem read, skipping");
                        Logger.writeJava(nfe.getStackTrace(),
                                nfe.getMessage());
                    } catch (Exception e) {
                        Tracer.traceLog("loadModemSettings",
                                "Invalid modem read, skipping");
                        Logger.writeJava(e.getStackTrace(), e.getMessage());
                    }
                }
            } else {
                Tracer.traceLog("loadModemSettings",
                        "No modem settings found to load.", Logger.DEBUG);
            }
        } catch (Exception e) {
            Tracer.traceLog("loadModemSettings",
                    "Exception occured within load of new params.",
                    Logger.DEBUG);
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        Tracer.traceLog("loadModemSettings", "Done loading modem settings.");
    }

    /**
     * Calling this and then setModemSettings replaces the map's contents.
     */
    public static void clearModemSettings() {
        modems.clear();
    }

    /**
     * putAll merges, so used alone it overwrites entries with the same ids and keeps all the
     * others.
     */
    public static void setModemSettings(SortedMap<Integer, ModemSettings> new_settings) {
        modems.putAll(new_settings);
    }

    /**
     * Builds a DOM document with one modem element per map entry and writes it, indented, to
     * conf/modems.xml under the working directory. The section counter records the step a modem
     * reached and is reset to 0 only after the loop, so a non-zero value names the failed step; 7
     * means the parity element. Failures before the loop or while writing leave it at 0 and are
     * only logged.
     */
    public static void saveModemSettings() {
        // Create a list of all modems and then save them to modems.xml file
        // for reloading

        /** create the document */
        Document doc = null;
        org.w3c.dom.Element root = null;
        int section = 0;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            /** create the root element for the document */
            doc = factory.newDocumentBuilder().newDocument();
            root = doc.createElement("modems");
            // last_id comes from getLastModemID.
            root.setAttribute("last_id", String.valueOf(getLastModemID()));
            Tracer.traceLog("saveModemSettings",
                    "Saving modem settings to modems.xml");
            /** now we build the objects into the xml */
            synchronized (modems) {
                // Keys come out in ascending id order because the map is sorted, so the file lists
                // modems by id.
                for (Integer modem : modems.keySet()) {
                    ModemSettings ms = modems.get(modem);
                    Tracer.traceLog("saveModemSettings",
                            "Saving modem with id #" + ms.getID());
                    // Each section number is set just before its step, so a failure leaves the
                    // number of the step that was running.
                    section = 1;
                    /** The root element of each group. */
                    org.w3c.dom.Element child = doc.createElement("modem");
                    /** set the id for the modem */
                    section = 2;
                    child.setAttribute("id",
                            String.valueOf(ms.getID()));
                    /** set the type of the modem into the label */
                    section = 3;
                    child.setAttribute("type", ms.getType());
                    /** create the name tag */
                    section = 4;
                    org.w3c.dom.Element el = doc.createElement("name");
                    el.appendChild(doc.createTextNode(ms.getName()));
                    child.appendChild(el);
                    /** create the com_port tag */
                    section = 5;
                    el = doc.createElement("com_port");
                    el.appendChild(doc.createTextNode(ms.getCommPort()));
                    child.appendChild(el);
                    /** create the baud_rate tag */
                    section = 6;
                    el = doc.createElement("baud_rate");
                    el.appendChild(doc.createTextNode(String.valueOf(ms.getBaud())));
                    child.appendChild(el);
                    /** create the parity tag */
                    section = 7;
                    el = doc.createElement("parity");
                    el.appendChild(doc.createTextNode(String.valueOf(ms.getParity())));
                    child.appendChild(el);
                    /** create the stop_bits tag */
                    section = 8;
                    el = doc.createElement("stop_bits");
                    el.appendChild(doc.createTextNode(String.valueOf(ms.getStopBits())));
                    child.appendChild(el);
                    /** create the data_bits tag */
                    section = 9;
                    el = doc.createElement("data_bits");
                    el.appendChild(doc.createTextNode(String.valueOf(ms.getDataBits())));
                    child.appendChild(el);
                    /** create the prefix tag */
                    section = 10;
                    String prefix = "";
                    // A negative prefix, the -1 used for none, is written as an empty element,
                    // which loadModemSettings reads back as -1.
                    if (ms.getPrefix() >= 0) {
                        prefix = String.valueOf(ms.getPrefix());
                    }
                    el = doc.createElement("prefix");
                    el.appendChild(doc.createTextNode(String.valueOf(prefix)));
                    child.appendChild(el);
                    /** create the gsm script tag */
                    section = 11;
                    el = doc.createElement("script");
                    String scr = ms.getScript();
                    // script and init_string are written as CDATA, with null turned into empty
                    // text, so characters such as < or & in them need no escaping.
                    if (scr == null) {
                        scr = "";
                    }
                    el.appendChild(doc.createCDATASection(scr));
                    child.appendChild(el);
                    /** create the init_string tag */
                    section = 12;
                    el = doc.createElement("init_string");
                    String dot_command = ms.getCommands();
                    if (dot_command == null) {
                        dot_command = "";
                    }
                    el.appendChild(doc.createCDATASection(dot_command));
                    child.appendChild(el);
                    /** create the service tag */
                    section = 13;
                    el = doc.createElement("service");
                    String ser = ms.getService();
                    if (ser == null) {
                        ser = "";
                    }
                    el.appendChild(doc.createTextNode(ser));
                    child.appendChild(el);
                    /** create the phone tag */
                    section = 14;
                    el = doc.createElement("phone");
                    el.appendChild(doc.createTextNode(ms.getTestPhone()));
                    child.appendChild(el);
                    /** create the password tag */
                    section = 15;
                    el = doc.createElement("password");
                    el.appendChild(doc.createTextNode(ms.getPassword()));
                    child.appendChild(el);
                    // append the child root to the main root.
                    root.appendChild(child);
                }
                // The root is attached only after every modem is added, so a failure mid-loop
                // means nothing is serialized.
                doc.appendChild(root);
                section = 0;
            }
            OutputFormat of = new OutputFormat(doc);
            /** pretty print the contents of the xml */
            of.setIndenting(true);
            // FileOutputStream replaces any existing file, so each save rewrites the whole list.
            XMLSerializer os = new XMLSerializer(new FileOutputStream("conf"
                    + System.getProperty("file.separator") + "modems.xml"),
                    of);

            os.serialize(doc);
        } catch (ParserConfigurationException pce) {
            Tracer.traceLog("saveModemSettings", "NullPointerException: "
                    + pce.getMessage());
            Logger.writeJava(pce.getStackTrace(), pce.getMessage());
        } catch (NullPointerException npe) {
            Tracer.traceLog("saveModemSettings", "NullPointerException: "
                    + npe.getMessage());
            Logger.writeJava(npe.getStackTrace(), npe.getMessage());
        } catch (Exception e) {
            Tracer.traceLog("saveModemSettings", "Exception: "
                    + e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        // Only a failure inside the modem loop leaves section above 0.
        if (section > 0) {
            Tracer.traceLog("saveModemSettings", "Failed save process at "
                    + section);
        }
        Tracer.traceLog("saveModemSettings", "Done saving modems.xml");
    }

    /**
     * Builds the modem list for the web interface as one XML string, with attributes telling
     * whether dial-out and GSM plugins are installed. Entries are written in ascending id order,
     * with empty elements for missing values, and the list is padded so at least two modems are
     * always returned. An exception midway is logged, and the partly built string is still padded
     * and closed.
     */
    public static String getModemSettingsXML() {
        // Pull the modems and then format them for reading.
        String response = "<modems number=\"2\" dot_installed=\"" + hasDOTPlugin() + "\" gsm_installed=\"" + hasGSMPlugin() + "\">";
        // Counts the entries written so far; the padding step below relies on it.
        int countr = 0;

        try {
            synchronized (modems) {
                // synchronize on the modem map
                for (Integer modem : modems.keySet()) {
                    ModemSettings ms = modems.get(modem);
                    response += "<modem id=\"" + ms.getID() + "\" ";
                    if (ms.getType() != null) {
                        response += "type=\"" + ms.getType() + "\">";
                    } else {
                        // A modem with no type is labelled by its id: id 1 is reported as DialOut
                        // and any other id as GSM.
                        if (modem == 1) {
                            response += "type=\"DialOut\">";
                        } else {
                            response += "type=\"GSM\">";
                        }
                    }
                    if (ms.getName() != null) {
                        response += "<name>" + escapeXml(ms.getName()) + "</name>";
                    } else {
                        response += "<name />";
                    }
                    // An empty com port falls back to the plugin for the modem's type, which is
                    // asked for its first_com information. When no plugin class matches the type,
                    // no com_port element is written for that modem.
                    if ((ms.getCommPort() != null) && (ms.getCommPort().compareToIgnoreCase("") != 0)) {
                        response += "<com_port>" + ms.getCommPort() + "</com_port>";
                    } else if (ms.getType() != null) {
                        // ask the plugin for this type for its first com port
                        if (getPluginClass(ms.getType()) != null) {
                            // Every call here creates a fresh plugin instance through newInstance.
                            com.pelmetra.manager.alerts.actions.Action act =
                                    ((com.pelmetra.manager.alerts.actions.Action) getPluginClass(
                                            ms.getType()).newInstance());
                            String port = act.getInformation("first_com");
                            if (port != null) {
                                response += "<com_port>" + port
                                        + "</com_port>";
                            } else {
                                response += "<com_port />";
                            }
                        }
                    } else {
                        response += "<com_port />";
                    }
                    response += "<baud_rate>" + ms.getBaud()
                            + "</baud_rate><parity>" + ms.getParity()
                            + "</parity>";
                    response += "<data_bits>" + ms.getDataBits()
                            + "</data_bits><stop_bits>" + ms.getStopBits()
                            + "</stop_bits>";
                    if (ms.getTestPhone() != null) {
                        response += "<phone>" + ms.getTestPhone() + "</phone>";
                    } else {
                        response += "<phone />";
                    }
                    if (ms.getService() != null) {
                        response += "<service>" + ms.getService() + "</service>";
                    } else {
                        response += "<service />";
                    }
                    // The -1 no-prefix marker becomes an empty prefix element.
                    if (ms.getPrefix() >= 0) {
                        response += "<prefix>" + ms.getPrefix() + "</prefix>";
                    } else {
                        response += "<prefix />";
                    }
                    if ((ms.getPassword() != null) && (ms.getPassword().compareToIgnoreCase("") != 0)) {
                        response += "<password>" + escapeXml(ms.getPassword()) + "</password>";
                    } else {
                        response += "<password />";
                    }
                    Tracer.traceLog("getModemSettingsXML", "init_string:  " + ms.getCommands(), Logger.INFO);
                    // init_string is sent only for DialOut modems and script only for GSM modems,
                    // both as CDATA and both only when non-empty. Every other case gets an empty
                    // element.
                    if ((ms.getType() != null) && (ms.getType().compareToIgnoreCase("DialOut") == 0)
                            && (ms.getCommands() != null) && (ms.getCommands().compareToIgnoreCase("") != 0)) {
                        response += "<init_string><![CDATA[" + ms.getCommands() + "]]></init_string>";
                    } else {
                        response += "<init_string />";
                    }
                    Tracer.traceLog("getModemSettingsXML", "script: " + ms.getScript(), Logger.INFO);
                    if ((ms.getType() != null) && (ms.getType().compareToIgnoreCase("GSM") == 0)
                            && (ms.getScript() != null) && (ms.getScript().compareToIgnoreCase("") != 0)) {
                        response += "<script><![CDATA[" + ms.getScript()
                                + "]]></script>";
                    } else {
                        response += "<script />";
                    }
                    response += "</modem>";
                    countr++;
                }
            }
        } catch (Exception e) {
            Tracer.traceLog("getModemSettingsXML", "Exception occurred");
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        // pad the list with empty modem entries so two are always returned
        if (countr < 2) {
            do {
                if (response.contains("type=\"DialOut\"")) {
                    response += "<modem id=\"2\" type=\"GSM\"><name /><com_port /><prefix /><baud_rate /><parity /><stop_bits /><data_bits /><service /><password /><phone /><init_string /><script /></modem>";
                } else {
                    response += "<modem id=\"1\" type=\"DialOut\"><name /><com_port /><prefix /><baud_rate /><parity /><stop_bits /><data_bits /><service /><password /><phone /><init_string /><script /></modem>";
                }
                countr++;
            } while (countr < 2);
        }
        response += "</modems>";
        return response;
    }

    /**
     * The ampersand is replaced first so the ampersands in entities added afterwards are not
     * escaped again. For example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Returns the live synchronized map, not a copy, so callers that iterate it must synchronize
     * on it.
     */
    public static SortedMap<Integer, ModemSettings> getModemSettings() {
        return modems;
    }

    /**
     * Returns null when no modem has that id.
     */
    public static ModemSettings getModem(int id) {
        return modems.get(id);
    }

    public static int getLastModemID() {
        return last_modem_id;
    }

    /**
     * True when a plugin class is registered under GSM.
     */
    public static boolean hasGSMPlugin() {
        if (getPluginClass("GSM") != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Either DialOut or VoiceDialOut counts as dial-out support.
     */
    public static boolean hasDOTPlugin() {
        if ((getPluginClass("DialOut") != null) ||
                (getPluginClass("VoiceDialOut") != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves the log size check entirely to PluginLoader.
     */
    public static void checkActionLogSize() {
        plugins.checkLogSize();
    }

    /**
     * Returns the keyword map that a fresh NoAction reports, without needing any plugin to be
     * loaded.
     */
    public static SortedMap<String, String> getActionKeywords() {
        Action empty = new NoAction();
        return empty.getKeywords();
    }

    /**
     * Returns the object stored for the name, or null when none has been set.
     */
    public static Object isActionLogInitialized(String obj_name) {
        return action_logs.get(obj_name);
    }

    /**
     * A later call with the same name replaces the earlier object.
     */
    public static void setActionLogInitialized(String obj_name, Object initd) {
        action_logs.put(obj_name, initd);
    }

    public static int getActionInstID() {
        return actionInstID;
    }

    /**
     * Adds one to the counter read by getActionInstID; the counter is reset to 0 only during
     * startup.
     */
    public static void incrementActionInstID() {
        actionInstID = actionInstID + 1;
    }

    /** Warning: This will create a new instance of the action class passed in. */
    public static Action getActionClass(String classname) {
        // Looks up the plugin class by name and instantiates it with its no-argument constructor
        // on every call. Returns null when no class is registered under the name, and also, after
        // logging, when instantiation or the cast to Action fails.
        try {
            Class myClass = plugins.getPluginClass(classname);
            if (myClass == null) {
                return null;
            } else {
                return (Action) myClass.newInstance();
            }
        } catch (Exception e) {
            Tracer.traceLog("getActionClass", "Exception when trying to pull " + classname
                    + " class: " + e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        return null;
    }

    /**
     * Returns the keywords of the given plugin built into a SortedMap.
     *
     * @return SortedMap - the SortedMap of all of the available keywords
     *
     */
    public static SortedMap<String, String> getPluginKeywords(String classname) {
        // An unknown or failing class yields an empty map rather than null.
        Action myClass = getActionClass(classname);
        if (myClass != null) {
            return myClass.getPluginKeywords();
        } else {
            return new TreeMap<String, String>();
        }
    }

    /**
     * Replaces the keywords provided in the plugin within the passed in text.
     *
     * @param text - the text to alter
     * @return String - the altered text from the passed in text variable
     *
     */
    public static String replacePluginText(String classname, String text) {
        // Without a usable plugin instance, the text comes back unchanged.
        Action myClass = getActionClass(classname);
        if (myClass != null) {
            return myClass.replacePluginText(text);
        } else {
            return text;
        }
    }


    /**
     * Replaces the keywords provided in the plugin within the passed in text.
     *
     * @param text - the text to alter
     * @return String - the altered text from the passed in text variable
     *
     */
    public static String replacePluginText(String classname, String text, Contact con) {
        // Resolves a fresh plugin instance the same way as the two-argument form. Returns the text
        // with that plugin's keywords replaced, or unchanged when no instance is available.
        Action myClass = getActionClass(classname);
        if (myClass != null) {
            return myClass.replacePluginText(text);
        } else {
            return text;
        }
    }

    /**
     * Gives direct access to the loader behind the plugin accessors; it is null until startup
     * assigns it.
     */
    public static PluginLoader getPluginLoader() {
        return plugins;
    }
}
