package com.pelmetra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The database jobs through the running program: logging of a polled probe stand-in, logged data, a graph, deletes,
 * web access log and connection test on embedded H2, then export to MariaDB and on to PostgreSQL, and a second
 * run that logs two probes and a ping target to a PostgreSQL database it has to create itself (alarm history and graphs there).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseIT {

	/**
	 * MY and PG are JDBC URL prefixes to which a database name is appended.
	 */
	static final String MAC = "00-20-4A-50-00-5B", MAC2 = "00-20-4A-50-00-5C", MY = "jdbc:mysql://127.0.0.1:3306/", PG = "jdbc:postgresql://127.0.0.1:5432/";
	static RunFolder run, pgRun;
	static Process probe, probe2;

	@BeforeClass
	public static void start() throws Exception {
		// Each command runs only when nothing answers on the port.
		service(3306, "start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd");
		service(5432, "pg_ctlcluster --skip-systemctl-redirect $(ls /etc/postgresql) main start");
		dropDatabases();
		sql(MY, "root", "CREATE DATABASE dm_it_exp_my");
		sql(PG + "postgres", "postgres", "CREATE DATABASE dm_it_exp_pg");
		probe = StandIns.probe("127.0.0.91", 18791, 0, null, null);
		probe2 = StandIns.probe("127.0.0.92", 18792, 0, null, null);
		// The second probe reads 31.25 so that i can tell its readings from the first probe's
		// 22.5.
		new URL("http://127.0.0.92:18792/standin/set?internal.tempc=31.25").openStream().close();
		// Embedded H2 named DeviceDB; export reads its files from run.dir/DeviceDB/DeviceDB.
		run = folder("database", 18710, "<database><type>Embedded</type><name>DeviceDB</name></database>", false).start();
	}

	@AfterClass
	public static void end() throws Exception {
		if (run != null) run.kill();
		if (pgRun != null) pgRun.kill();
		for (Process p : new Process[] {probe, probe2}) if (p != null) p.destroy();
		dropDatabases();
	}

	/** A run folder polling the probe stand-in (and pinging its web page), logging every 15 s to the given database. */
	static RunFolder folder(String name, int port, String database, boolean ping) throws Exception {
		RunFolder r = new RunFolder(name, port, "");
		Files.write(new File(r.dir, "conf/tcphostlist.txt").toPath(), "127.0.0.91\n".getBytes());
		if (ping) Files.write(new File(r.dir, "conf/pings.xml").toPath(), ("<pings last_id=\"1\"><ping id=\"1\" name=\"Web91\" description=\"\" type=\"HTTP\""
				+ " ip=\"127.0.0.91\" timeout=\"2000\" max_retry=\"1\" port=\"18791\" method=\"0\" page=\"/getData.htm\" mac=\"P91\">"
				+ "<response>PelmetraProbe91</response></ping></pings>").getBytes());
		try (FileWriter w = new FileWriter(new File(r.dir, "conf/settings.xml"))) {
			w.write("<settings><http_port>" + port + "</http_port><tcp_port>" + (port + 1) + "</tcp_port><disable_udp>true</disable_udp>"
					+ "<disable_bonjour>true</disable_bonjour><log_interval>15</log_interval>" + database + "</settings>");
		}
		return r;
	}

	/** Starts a local database server with the machine's command when nothing answers on its port. */
	static void service(int port, String command) throws Exception {
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (i == 0) new ProcessBuilder("bash", "-c", command).inheritIO().start().waitFor();
				Thread.sleep(100);
			}
		}
	}

	static void dropDatabases() throws Exception {
		sql(MY, "root", "DROP DATABASE IF EXISTS dm_it_exp_my", "DROP DATABASE IF EXISTS dm_it_exp_old");
		// The quotes keep the mixed case of "dm_It_Pg", and WITH (FORCE) drops a database even
		// while sessions, for example of a killed run, are still connected.
		for (String db : new String[] {"dm_it_exp_pg", "dm_It_Pg"}) sql(PG + "postgres", "postgres", "DROP DATABASE IF EXISTS \"" + db + "\" WITH (FORCE)");
	}

	/**
	 * Runs the statements in order on one connection, so a later one can use what an earlier one
	 * created.
	 */
	static void sql(String url, String user, String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
			for (String q : statements) s.execute(q);
		}
	}

	/**
	 * Returns -1 for an empty result and for any SQLException, for example while pgRun hasn't
	 * created its database. This lets polling loops keep waiting instead of failing.
	 */
	static int count(String url, String user, String query) throws Exception {
		try (Connection c = DriverManager.getConnection(url, user, ""); ResultSet rs = c.createStatement().executeQuery(query)) {
			return rs.next() ? rs.getInt(1) : -1;
		} catch (java.sql.SQLException e) {
			return -1;
		}
	}

	/** The logged readings of the probe as CSV up to the given time; the lines after the header. */
	static String[] csv(RunFolder r, long end) throws Exception {
		String[] lines = r.get("/api/getLoggingData/?type=csv&mac=" + MAC + "&start=0&end=" + end).split("\r\n");
		assertTrue(lines[0], lines[0].startsWith("Date & Time,") || lines[0].isEmpty());
		return Arrays.copyOfRange(lines, 1, lines.length);
	}

	/** Waits until that many rows are logged, then 2 s more, so that rows up to a second ago are all there. */
	static String[] waitRows(RunFolder r, int rows) throws Exception {
		String[] lines = new String[0];
		for (int i = 0; i < 90 && lines.length < rows; i++) {
			Thread.sleep(1000);
			lines = csv(r, System.currentTimeMillis() + 60000);
		}
		Thread.sleep(2000);
		return lines;
	}

	@Test
	public void a_probeIsLoggedEveryInterval() throws Exception {
		// The internal sensor logs 22.5 °C (the graph value in b), which shows in the CSV column
		// as 22.5 × 9/5 + 32 = 72.50.
		String[] rows = waitRows(run, 2);
		assertTrue("two logging runs: " + rows.length, rows.length >= 2 && rows[0].split(",").length > 10);
		assertEquals("internal sensor, F", "72.50", rows[0].split(",")[1]);
		assertFalse("every logged reading in its column: " + rows[0], rows[0].contains(",,") || rows[0].endsWith(","));
		assertTrue(run.get("/api/getLoggingData/?type=csv&mac=" + MAC).contains("Digital Temp/Humidity - Humidity (%RH)"));
		String devices = run.get("/api/getLoggedDevices/");
		assertTrue(devices, devices.contains("<response index=\"17\">") && devices.contains("mac=\"" + MAC + "\"")
				&& devices.contains("name=\"PelmetraProbe91\""));
	}

	@Test
	public void b_graphHoldsTheReadingsAndFinishes() throws Exception {
		// Ends a second in the past so that a row being written now can't make the CSV and graph
		// counts differ.
		long now = System.currentTimeMillis() - 1000;
		String graph = run.get("/api/getLoggingData/?mac=" + MAC.toLowerCase() + "&start=0&end=" + now + "&id=g7");
		assertTrue(graph, graph.contains("<response index=\"6\">") && graph.contains("mac=\"" + MAC + "\" ip=\"127.0.0.91\" type=\"24\""));
		// Splitting on the reading and subtracting one counts its occurrences in the graph.
		assertEquals("a reading of the internal sensor per CSV row", csv(run, now).length, graph.split("name=\"Internal Sensor\" type=\"1\" value=\"22.5\"").length - 1);
		String status = run.get("/api/graphStatus/");
		assertTrue(status, status.contains("<graph id=\"g7\" mac=\"" + MAC + "\"") && status.contains("name=\"PelmetraProbe91\" progress=\"1.00\""));
		// An unknown MAC and a request without parameters each answer with their own code.
		assertTrue(run.get("/api/getLoggingData/?mac=00-20-4A-00-00-01").contains("<code>332</code>"));
		assertTrue(run.get("/api/getLoggingData/").contains("<code>331</code>"));
	}

	@Test
	public void c_deleteThinsRangesAndClearsAll() throws Exception {
		long t = System.currentTimeMillis() - 1000;
		int before = csv(run, t).length;
		// level=0 must thin the range to fewer rows but no fewer than half; for example, 8 rows
		// may become 4 to 7. level=1 then empties the range.
		assertTrue(run.get("/api/resetLogData?mac=" + MAC + "&start=0&end=" + t + "&flag=0&level=0").contains("<code>131</code>"));
		int thinned = csv(run, t).length;
		assertTrue(before + " thinned to " + thinned, thinned < before && thinned >= before / 2);
		assertTrue(run.get("/api/resetLogData?mac=" + MAC + "&start=0&end=" + t + "&flag=0&level=1").contains("<code>131</code>"));
		assertEquals(0, csv(run, t).length);
		// A fresh row must be logged so that the parameterless reset has something to clear.
		waitRows(run, 1);
		long t2 = System.currentTimeMillis() - 1000;
		assertTrue(csv(run, t2).length > 0);
		assertTrue(run.get("/api/resetLogData").contains("<code>131</code>"));
		assertEquals(0, csv(run, t2).length);
	}

	@Test
	public void d_webAccessLogDownloadAndReset() throws Exception {
		// The delim parameter sets the separator of the header and fields.
		String log = run.get("/api/getWebAccess/?delim=;");
		assertTrue(log, log.startsWith("ACCESS DATE;IP;PAGE;USERNAME") && log.contains(";127.0.0.1;/api/getLoggingData/;"));
		assertTrue(run.get("/api/resetWebAccess/").contains("<code>131</code>"));
		log = run.get("/api/getWebAccess/?delim=,");
		// The reset removes the earlier getLoggedDevices entries; only requests made after it are
		// listed.
		assertTrue(log, log.startsWith("ACCESS DATE,IP,PAGE,USERNAME") && !log.contains("getLoggedDevices"));
	}

	@Test
	public void e_testConnection() throws Exception {
		assertTrue(run.get("/api/testDatabaseConnection/").contains("<message>Connection Successful</message>"));
	}

	/** Exports to the database and waits until done: the target holds the rows of the source, and logging goes on in it. */
	static void export(String query, String from, String fromUser, String url, String user) throws Exception {
		assertTrue(run.get("/api/dbExport/?" + query + "&db_host=127.0.0.1&db_pass=").contains("<code>200</code>"));
		String status = "";
		for (int i = 0; i < 60 && !status.contains("running=\"false\""); i++) {
			Thread.sleep(500);
			status = run.get("/api/dbExportStatus/");
		}
		assertTrue(status, status.contains("<response index=\"21\">") && status.contains("progress=\"1.0\""));
		assertTrue(run.waitFor("conf/settings.xml", "<name>" + query.replaceAll(".*db_name=([^&]*).*", "$1") + "</name>", 10));
		for (String t : new String[] {"DEVICES DEV_ID", "SENSORS SEN_ID", "READINGTIME TIME_ID", "READING READ_ID", "WEBACCESS ACCESS_ID"}) {
			// For example, "READING READ_ID" becomes SELECT COUNT(*) FROM READING WHERE READ_ID <=
			// n, with n the source's MAX(READ_ID). Both sides then count the same rows even though
			// new rows now go only to the target.
			String q = "SELECT COUNT(*) FROM " + t.replace(" ", " WHERE ") + " <= " + count(from, fromUser, "SELECT MAX(" + t.split(" ")[1] + ") FROM " + t.split(" ")[0]);
			assertTrue(t, count(from, fromUser, q) > 0);
			assertEquals(t, count(from, fromUser, q), count(url, user, q));
		}
		int times = count(url, user, "SELECT COUNT(*) FROM READINGTIME");
		// Up to 40 s for the target's READINGTIME to gain a row, well over the 15 s log interval.
		for (int i = 0; i < 40 && count(url, user, "SELECT COUNT(*) FROM READINGTIME") <= times; i++) Thread.sleep(1000);
		assertTrue("logging goes on in " + url, count(url, user, "SELECT COUNT(*) FROM READINGTIME") > times);
		assertTrue(csv(run, System.currentTimeMillis()).length > 0);
		assertTrue(run.get("/api/testDatabaseConnection/").contains("Connection Successful"));
	}

	@Test
	public void f_exportToMariaDB() throws Exception {
		// The target already holds a WEBACCESS table with only an ACCESS_ID column, which can't
		// take the exported rows, so the program must stay on DeviceDB.
		sql(MY, "root", "CREATE DATABASE dm_it_exp_old", "CREATE TABLE dm_it_exp_old.WEBACCESS (ACCESS_ID INT PRIMARY KEY)");
		assertTrue(run.get("/api/dbExport/?db_type=MySQL&db_name=dm_it_exp_old&db_host=127.0.0.1&db_port=3306&db_user=root&db_pass=").contains("<code>200</code>"));
		for (int i = 0; i < 60 && !run.get("/api/dbExportStatus/").contains("running=\"false\""); i++) Thread.sleep(500);
		assertTrue("a database whose WEBACCESS table of another program can't take the rows is not switched to", run.file("conf/settings.xml").contains("<name>DeviceDB</name>"));
		int rows = csv(run, System.currentTimeMillis() + 60000).length;
		assertTrue("logging goes on in the current database", waitRows(run, rows + 1).length > rows);
		export("db_type=MySQL&db_name=dm_it_exp_my&db_port=3306&db_user=root", "jdbc:h2:file:" + run.dir + "/DeviceDB/DeviceDB", "sa",
				MY + "dm_it_exp_my", "root");
		// A second export into the same database gets code 302 and not 200.
		assertTrue(run.get("/api/dbExport/?db_type=MySQL&db_name=dm_it_exp_my&db_host=127.0.0.1&db_port=3306&db_user=root&db_pass=")
				.contains("<code>302</code>"));
	}

	@Test
	public void g_exportOnToPostgreSQL() throws Exception {
		// f switched the program to dm_it_exp_my, so MariaDB is now the source.
		export("db_type=PostgreSQL&db_name=dm_it_exp_pg&db_port=5432&db_user=postgres", MY + "dm_it_exp_my", "root",
				PG + "dm_it_exp_pg", "postgres");
	}

	@Test
	public void h_postgresDatabaseCreatedAndAlarmHistory() throws Exception {
		// The program has to create dm_It_Pg with its mixed case. Both probes go in the host list
		// before start, so logging gives three device ids: the two probes and the ping Web91.
		String url = PG + "dm_It_Pg";
		pgRun = folder("database-pg", 18712, "<database><type>PostgreSQL</type><name>dm_It_Pg</name><host>127.0.0.1</host>"
				+ "<port>5432</port><user>postgres</user></database>", true);
		Files.write(new File(pgRun.dir, "conf/tcphostlist.txt").toPath(), "127.0.0.91\n127.0.0.92\n".getBytes());
		pgRun.start();
		String all = "SELECT COUNT(DISTINCT DEVID) FROM READINGTIME";
		for (int i = 0; i < 60 && count(url, "postgres", all) < 3; i++) Thread.sleep(1000);
		assertEquals("the probes and the ping target logged", 3, count(url, "postgres", all));
		assertEquals(1, count(url, "postgres", "SELECT COUNT(*) FROM DEVICES WHERE NAME = 'Web91' AND TYPE = '112'"));
		// The request carries fixed Basic credentials; WEBACCESS must then hold one row under the
		// user name admin.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18712/api/getLoggedDevices/").openConnection();
		c.setRequestProperty("Authorization", "Basic YWRtaW46c2VjcmV0");
		assertEquals(200, c.getResponseCode());
		assertEquals(1, count(url, "postgres", "SELECT COUNT(*) FROM WEBACCESS WHERE USERNAME = 'admin'"));
		// An alarm and a notification for it are written straight into the tables, so the
		// logged-alarm routes can be read without raising a real alert.
		sql(url, "postgres", "INSERT INTO ALERTS (ALERT_ID, ANAME, ENTRY_DATE, DEVID, SNAME, STYPE, SENSOR_ID, SEN_VAL_ID, VALUE, THRESH, OPER,"
				+ " DISCONNECTED, STATUS) SELECT 7, 'Too Hot', NOW(), DEV_ID, 'Internal Sensor', 'Temperature', 1, 1, 30, 25, '>', 0, 1 FROM DEVICES WHERE MAC = '" + MAC + "'",
				"INSERT INTO NOTIFICATIONACTION (NOTIF_ID, SENT_DATE, ALERTID, ALERTINSTID, STATUS, NAME, DETAILS, ACTION_NAME, ACTION_TYPE)"
				+ " SELECT 1, NOW(), 7, ALERT_INST_ID, 1, 'Mail ops', 'mail to ops', 'Mail ops', 'NotifyContact' FROM ALERTS");
		String alarms = pgRun.get("/api/getLoggedAlarms/");
		assertTrue(alarms, alarms.contains("<response index=\"16\">") && alarms.contains("aname=\"Too Hot\"") && alarms.contains("mac=\"" + MAC + "\""));
		assertTrue(pgRun.get("/api/exportLoggedAlerts/?delim=;").contains(";Too Hot;PelmetraProbe91;Internal Sensor;0;1"));
		assertTrue(pgRun.get("/api/exportLoggedNotifications/").contains("\"Mail ops\",Send Email To Configured Contact,\"mail to ops\",\"Too Hot\""));
		assertTrue(pgRun.get("/api/resetLoggedAlarms/").contains("<code>131</code>"));
		assertEquals(0, count(url, "postgres", "SELECT COUNT(*) FROM ALERTS"));
		// After the reset, ALERTS is empty and the listing holds no alarm element.
		assertFalse(pgRun.get("/api/getLoggedAlarms/").contains("<alarm"));
	}

	@Test
	public void i_graphsOfTwoProbesHoldOnlyTheirOwnReadings() throws Exception {
		// Each probe's graph must hold only its own value: 22.5 for the first and 31.25 for the
		// second. The graph status must show p2 and not p1.
		long now = System.currentTimeMillis();
		String graph = pgRun.get("/api/getLoggingData/?mac=" + MAC + "&start=0&end=" + now + "&id=p1");
		assertTrue(graph, graph.contains("name=\"Internal Sensor\" type=\"1\" value=\"22.5\"") && !graph.contains("31.25"));
		graph = pgRun.get("/api/getLoggingData/?mac=" + MAC2 + "&start=0&end=" + now + "&id=p2");
		assertTrue(graph, graph.contains("name=\"Internal Sensor\" type=\"1\" value=\"31.25\"") && !graph.contains("value=\"22.5\""));
		String status = pgRun.get("/api/graphStatus/");
		assertTrue(status, status.contains("<graph id=\"p2\" mac=\"" + MAC2 + "\"") && status.contains("progress=\"1.00\"") && !status.contains("p1"));
	}
}
