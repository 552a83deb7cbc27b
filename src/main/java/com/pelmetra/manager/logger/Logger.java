package com.pelmetra.manager.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the specified message in a stored file in the manager home directory.
 * 
 */
public class Logger {

	/**
	 * All state is static, so the most recently constructed Logger decides where println, print
	 * and writeJava write.
	 */
	private static PrintWriter out;
	private static PrintStream outStream;
	private static PrintWriter upOut;
	private static PrintWriter startOutput;
	private static PrintStream upOutStream;
	private static PrintStream errorOutStream;
	private static PrintStream startupStream;
	//email stream
	private static PrintStream emailStream;
	private static PrintWriter emailOutput;
	// modem stream
	private static PrintStream modemStream;
	private static PrintWriter modemOutput;
	public static SimpleDateFormat sdf = null;
	public static SimpleDateFormat sdf2 = null;

	// Log file
	private static File update;
	private static File discover;
	private static File webLog;
	private static File startupLog;
	private static File emailLog;	//email log file
	private static File modemLog;	//modem log file
	
	public static int INFO = 1;
	public static int WARN = 2;
	public static int ERROR = 2;
	public static int DEBUG = 4;

	/**
	 * Size limit in bytes (25,000,000, about 25 MB), compared by Tracer against each log file's
	 * length.
	 */
	private static int MAX_SIZE = 25000000;			

	/**
	 * Default constructor, first initialize the printwriters and creates the
	 * new file if it does not exist.
	 */
	public Logger() {
		// Because all state is static, creating another Logger here still sets up the shared
		// streams.
		new Logger("log", "Discovery.log");
	}

	/**
	 * Default constructor, first initialize the printwriters and creates the
	 * new file if it does not exist.
	 */
	public Logger(String dir, String name) {
		new Logger(dir, name, false);
	}

	/**
	 * Default constructor, first initialize the printwriters and creates the
	 * new file if it does not exist.
	 */
	public Logger(String dir, String name, boolean append) {
		// sdf is first set here, so traceEmail, traceModem and updatePrint need a Logger to have
		// been built first.
		sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");

		try {
			// create log folder
			File f = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log");
			f.mkdir();
		} catch (Exception e) {
		}

		try {
			System.out.println("directory is: " + System.getProperty("user.dir") + System.getProperty("file.separator") + dir + System.getProperty("file.separator") + name);
			// The path is URL-decoded, so a '+' in it becomes a space and %xx sequences become
			// characters.
			discover = new File(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + dir + System.getProperty("file.separator") + name, "UTF-8"));
			if (!discover.exists()) {
				try {
					discover.createNewFile();
				} catch (IOException ioe) {
					System.err.println(ioe);
				}
			}

			try {
				// With append false the existing file is truncated.
				outStream = new PrintStream(new FileOutputStream(discover, append));
				out = new PrintWriter(outStream, true);
			} catch (IOException ioe) {
				System.err.println(ioe);
			}

			// clear update.log
			createUpdateLog();

		} catch (Exception e) {
			System.err.println(e);
		}

	}

	/**
	 * Returns the length of the discovery log file
	 * 
	 * @return the length of the file
	 */
	public static long getLength() {
		// Needs a Logger to have been constructed; discover is null until then.
		return discover.length();
	}

	/**
	 * Returns the length of the web log file
	 * 
	 * @return the length of the web file
	 */
	public static long getWebLogLength() {
		return webLog.length();
	}
	
	public static long getEmailLogLength() {
		return emailLog.length();
	}
	
	public static long getModemLogLength() {
		return modemLog.length();
	}
	
	/**
	 * Returns the max size of the log files
	 * 
	 * @return the max size of the log files.
	 */
	public static long getMaxSize() {
		return MAX_SIZE;
	}

	/**
	 * Method to implement mutual exclusion. Writes the specified message
	 * in a stored file in the manager home directory.
	 * 
	 * @param obj
	 *            the message string to store in the file
	 */
	public synchronized void println(Object obj) {
		// obj must not be null; each entry is prefixed with the sdf timestamp.
		out.println(sdf.format(new Date()) + ": " + obj.toString());
		out.flush();
 
	}

	/**
	 * Method to implement mutual exclusion. Writes the specified message
	 * in a stored file in the manager home directory.
	 * 
	 * @param obj
	 *            the message string to store in the file
	 */
	public synchronized void print(Object obj) {
		out.print(sdf.format(new Date()) + ": " + obj.toString());
		out.flush();
	}

	/**
	 * level is ignored and no timestamp is added.
	 */
	public synchronized void print(Object obj, int level) {
		out.print(obj.toString());
		out.flush();
	}

	public synchronized void errorOccured() {
		File error = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "error.log");
		// Target choice: error.log if absent, else the first missing of error2.log to error5.log,
		// else whichever of the five was modified longest ago, which is then overwritten.
		try {
			if (error.exists()) {
				int x = 2;
				while (true) {
					if (error.exists()) {
						error = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "error" + x + ".log");
						x++;
					} else {
						break;
					}

					if (x == 6 && error.exists()) {
						// find the oldest error file;
						File oldestError = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "error.log");
						for (int y = 2; y < 6; y++) {
							File tester = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "error" + y + ".log");
							for (int z = 2; z < 6; z++) {
								if (oldestError.lastModified() > tester.lastModified()) {
									oldestError = tester;
								}
							}
						}
						error = oldestError;
					}

					if (x == 6) {
						break;
					}
				}
			} else {
				error.createNewFile();
			}

			// copy from Discovery.log to the error log

			File discoverFile = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "Discovery.log");
			// Always copies log/Discovery.log, regardless of the dir and name given to the
			// constructor.
			FileInputStream input = new FileInputStream(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "Discovery.log");

			int x = (int) discoverFile.length();

			int b = -1;

			byte[] buffer = new byte[x];

			input.read(buffer);

			// Bytes are decoded with the platform default charset.
			String bufferString = new String(buffer);

			// false overwrites the chosen error file instead of appending.
			PrintWriter stream = new PrintWriter(new FileWriter(error, false), true);
			stream.print(bufferString);

			stream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static PrintStream getEmailOutStream() {
		return emailStream;
	}
	
	/**
	 * Returns the out stream to log stuff
	 * 
	 * @return The out stream to log stuff.
	 */

	public static PrintStream getOutStream() {
		return outStream;
	}
	
	/**
	 * Returns the out stream to log stuff
	 * 
	 * @return The out stream to log stuff.
	 */
	public static PrintWriter getOutWriter() {
		return out;
	}


	/**
	 * Writes the specified message to the discovery.log file and returns the
	 * caller methods and classes.
	 * 
	 * @param stack
	 *            The stack that has the trace elements
	 * @param message
	 *            The message to write
	 */
	public static void writeJava(StackTraceElement[] stack, String message) {
		StackTraceElement ste = null;
		String separator = "*******************************************************************";

		// Layout: separator, timestamp, message, one line per stack frame, then the separator
		// again.
		out.print(separator + "\n" + sdf.format(new Date()) + ":\n" + message);
		for (int i = 0; i < stack.length; i++) {
			ste = stack[i];
			out.print("\n" + "* in Method (" + ste.getMethodName().toString() + ") of Class: " + ste.getClassName());
		}
		out.print("\n" + separator + "\n");
		out.flush();

	}

	/**
	 * Creates the update.log file.
	 */
	public static void createUpdateLog() {
		try {
			update = new File(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "Update.log", "UTF-8"));
			if (!update.exists()) {
				try {
					update.createNewFile();
				} catch (IOException ioe) {
					System.err.println(ioe);
				}
			}

			try {
				// Opened without append, so Update.log is emptied on each call.
				upOutStream = new PrintStream(new FileOutputStream(update));
				upOut = new PrintWriter(upOutStream, true);
			} catch (IOException ioe) {
				System.err.println(ioe);
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * Returns the full path of the update.log
	 * 
	 * @return The full path of the update.log
	 */
	public static String getUpdateFilePath() {
		return update.getAbsolutePath();
	}

	/**
	 * Closes the update.log printwriter and printstream
	 */
	public static void closeUpdateStreams() {
		// After this, updatePrint output is dropped until createUpdateLog reopens the file.
		upOut.close();
		upOutStream.close();
	}

	/**
	 * Writes a message to the update.log file.
	 * 
	 * @param name
	 *            The name
	 * @param data
	 *            The data to log
	 */
	public static synchronized void updatePrint(Object name, Object data) {
		upOut.println(sdf.format(new Date()) + ": " + name.toString() + ": " + data.toString());
		upOut.flush();
	}

	/**
	 * Returns the full path of the discovery.log
	 * 
	 * @return The full path of the discovery.log
	 */
	public static String getDiscoveryFilePath() {
		return discover.getAbsolutePath();
	}

	/**
	 * Returns the full path of the startup.log
	 * 
	 * @return The full path of the startup.log
	 */
	public static String getStartupFilePath() {
		return startupLog.getAbsolutePath();
	}

	/**
	 * Creates the Web.log file if it doesnt exist.
	 */
	public static void createWebLog() {

		// web error log
		webLog = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "Web.log");
		if (!webLog.exists()) {
			try {
				webLog.createNewFile();
			} catch (IOException ioe) {
				System.err.println(ioe);
			}
		}

		try {
			// Truncates Web.log; Tracer installs this stream as System.err, so it must be
			// re-installed after each call.
			errorOutStream = new PrintStream(new FileOutputStream(webLog));
		} catch (IOException e) {
			System.err.println(e);
		}

	}
	
	
	/**
	 * Creates the email.log file if it doesnt exist.
	 */
	public static void createEmailLog() {
		emailLog = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "Email.log");
		if (!emailLog.exists()) {
			try {
				emailLog.createNewFile();
			} catch (IOException ioe) {
				System.err.println(ioe);
			}
		}

		try {
			// Truncates Email.log; LogStream output lands here through traceEmail.
			emailStream = new PrintStream(new FileOutputStream(emailLog));
			emailOutput = new PrintWriter(emailStream, true);
		} catch (IOException ioe) {
			System.err.println(ioe);
		}
	}

	/**
	 * Writes the specified message to the email.log file
	 * 
	 * @param tag The data to log
	 */
	public static synchronized void traceEmail(String tag) {
		// Requires createEmailLog and a constructed Logger (for sdf) first.
		emailOutput.println(sdf.format(new Date()) + ": " + tag);
		emailOutput.flush();		
	}

	/**
	 * Writes the specified message and stack to the email.log file
	 * 
	 * @param stack the stack that has the trace elements
	 * @param message the message to write
	 */
	public static void emailWriteJava(StackTraceElement[] stack, String message) {
		StackTraceElement ste = null;
		String separator = "*****************";

		// Uses sdf2, which only createStartupLog sets, and is not synchronized, so concurrent
		// entries can interleave.
		emailOutput.print(sdf2.format(new Date()) + ":\n" + separator + "\n" + message);
		for (int i = 0; i < stack.length; i++) {
			ste = stack[i];
			emailOutput.print("\n" + " in Method (" + ste.getMethodName().toString() + ") of Class: " + ste.getClassName());
		}
		emailOutput.print("\n" + separator + "\n");
		emailOutput.flush();
	}

	/**
	 * Creates the modem.log file if it doesnt exist.
	 */
	public static void createModemLog() {
		modemLog = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "Modem.log");
		if (!modemLog.exists()) {
			try {
				modemLog.createNewFile();
			} catch (IOException ioe) {
				System.err.println(ioe);
			}
		}

		try {
			// Truncates Modem.log on every call.
			modemStream = new PrintStream(new FileOutputStream(modemLog));
			modemOutput = new PrintWriter(modemStream, true);
		} catch (IOException ioe) {
			System.err.println(ioe);
		}
	}

	/**
	 * Writes the specified message to the modem.log file
	 * 
	 * @param tag The data to log
	 */
	public static synchronized void traceModem(String tag) {
		modemOutput.println(sdf.format(new Date()) + ": " + tag);
		modemOutput.flush();		
	}

	/**
	 * Writes the specified message and stack to the modem.log file
	 * 
	 * @param stack the stack that has the trace elements
	 * @param message the message to write
	 */
	public static void modemWriteJava(StackTraceElement[] stack, String message) {
		StackTraceElement ste = null;
		String separator = "*****************";

		// Like emailWriteJava, needs createStartupLog to have set sdf2.
		modemOutput.print(sdf2.format(new Date()) + ":\n" + separator + "\n" + message);
		for (int i = 0; i < stack.length; i++) {
			ste = stack[i];
			modemOutput.print("\n" + " in Method (" + ste.getMethodName().toString() + ") of Class: " + ste.getClassName());
		}
		modemOutput.print("\n" + separator + "\n");
		modemOutput.flush();
	}
	
	/**
	 * Returns the errorstream that writes to the Web.log file
	 * 
	 * @return The errorstream that writes to the Web.log file
	 */
	public static PrintStream getErrorOutStream() {
		return errorOutStream;
	}

	/**
	 * Returns the startup out stream
	 * 
	 * @return The startup out stream
	 */
	public static PrintStream getStartupOutStream() {
		return startupStream;
	}

	/**
	 * Creates the startup.log file if it doesnt exist.
	 */
	public static void createStartupLog() {
		// sdf2 is also used by emailWriteJava and modemWriteJava, so this must run before them.
		sdf2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");

		try {
			startupLog = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "log" + System.getProperty("file.separator") + "Startup.log");
			if (!startupLog.exists()) {
				try {
					startupLog.createNewFile();
				} catch (IOException ioe) {
					System.err.println(ioe);
				}
			}

			try {
				startupStream = new PrintStream(new FileOutputStream(startupLog));
				startOutput = new PrintWriter(startupStream, true);
			} catch (IOException ioe) {
				System.err.println(ioe);
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * Writes to the startup.log file
	 * 
	 * @param tag
	 *            The tag
	 * @param data
	 *            The data to log
	 */
	public static void startupPrint(String tag, String data) {
		// Not synchronized, unlike traceEmail and updatePrint.
		startOutput.println(sdf2.format(new Date()) + ": " + "(" + tag + "): " + data);
		startOutput.flush();
	}

	/**
	 * Writes the specified message and stack to the startup.log file
	 * 
	 * @param stack
	 *            the stack that has the trace elements
	 * @param message
	 *            the message to write
	 */
	public static void startupWriteJava(StackTraceElement[] stack, String message) {
		StackTraceElement ste = null;
		String separator = "*****************";

		startOutput.print(sdf2.format(new Date()) + ":\n" + separator + "\n" + message);
		for (int i = 0; i < stack.length; i++) {
			ste = stack[i];
			startOutput.print("\n" + " in Method (" + ste.getMethodName().toString() + ") of Class: " + ste.getClassName());
		}
		startOutput.print("\n" + separator + "\n");
		startOutput.flush();
	}

}
