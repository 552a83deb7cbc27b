package com.pelmetra.manager.logger;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.util.DMReader;

/**
 * Static Logger functionality.
 * 
 */

public class Tracer {

	/* Static class accessor for logging information. */
	public static Logger sysLog;
	/**
	 * Output is identical whichever way this is set, and traceLog does not use its level.
	 */
	private static boolean TRACE = false;

	/**
	 * Sets the trace flag.
	 * 
	 * @param state
	 *            The state of tracing
	 */
	public synchronized static void setTrace(boolean state) {
		TRACE = state;
	}

	/**
	 * Starts file logging.
	 */
	public synchronized static void startLog() {
		System.out.println("initializing Discovery.log");
		// Must come first: it sets sdf and the Discovery.log writer that traceLog uses.
		sysLog = new Logger("log", "Discovery.log", false);
		Logger.createWebLog();
		// From here on, System.err output goes to Web.log.
		System.setErr(Logger.getErrorOutStream());
		Logger.createEmailLog();
		Logger.createModemLog();
		
		traceLog("SL", "***" + DMReader.UTILITY + " v" + DMReader.VERSION + " - Logging Started", Logger.INFO);
	}

	/**
	 * Writes the given trace to the discovery log.
	 * 
	 * @param tag
	 *            The tag to mark the data trace
	 * @param trace
	 *            The data to be traced
	 * @param level
	 *            The level of tracing, ex DEBUG = 4
	 */

	public synchronized static void traceLog(String tag, String trace, int level) {
		if (TRACE) {
			sysLog.println("(" + tag + "): " + trace);
		} else {
			sysLog.println("(" + tag + "): " + trace);
		}
	}

	/**
	 * Writes the given trace to the discovery log at INFO level.
	 * 
	 * @param tag
	 *            The tag to mark the data trace (Basically to identify this
	 *            object)
	 * @param trace
	 *            The data to be traced
	 */
	public synchronized static void traceLog(String tag, String trace) {
		traceLog(tag, trace, Logger.INFO);
	}

	/**
	 * Clears the log files when they become bigger than the pre-specified MAX SIZE.
	 */
	public static void checkTraceFile() {
		try {
			if (Logger.getLength() > Logger.getMaxSize()) { 
				// A new Logger with append false truncates Discovery.log and also Update.log.
				sysLog = new Logger("log", "Discovery.log", false);
				Tracer.traceLog("checkTraceFile", "Log file met size limit and log file has now been reset.", Logger.INFO);
				
				Tracer.traceLog("checkTraceFile", "***" + DMReader.UTILITY + " v" + DMReader.VERSION + " - Logging Continued", Logger.INFO);
				
			}

			if (Logger.getWebLogLength() > Logger.getMaxSize()) {
				Logger.createWebLog();
				// createWebLog opened a new stream, so System.err has to be pointed at it again.
				System.setErr(Logger.getErrorOutStream());
			}
		
			if (Logger.getEmailLogLength() > Logger.getMaxSize()) {
				Logger.createEmailLog();
			}
		
			if (Logger.getModemLogLength() > Logger.getMaxSize()) {
				Logger.createModemLog();
			}

			// Any exception, including a log that was never created, is ignored and skips the
			// remaining checks.
			MainServer.checkActionLogSize();
		} catch (Exception e) {

		}
	}
}
