/*
 * Runs the alerting API of a live program from start-up to restart. The @BeforeClass start brings
 * up a GreenMail SMTP server, a JDK HttpServer that records each request path in hits, and a TCP
 * socket that accepts and drops connections as a ping target. It also starts the probe and camera
 * processes and the run folder, then waits until discovery has found both devices. Tests run in
 * name order and build on each other: contact 1, schedules 1 and 2, actions 1 to 8 and the action
 * lists made early are referred to by id later. Removing or reordering a test shifts the ids later
 * tests assume.
 */
package com.pelmetra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

/**
 * Alerting from the program's start: contacts, e-mail test, schedules, the four action plug-ins, action lists,
 * a probe alert that fires and clears, a ping alert, logged notifications and e-mail after a restart.
 * Probe stand-in 127.0.0.71, camera 127.0.0.81, SMTP sink (GreenMail) 127.0.0.1:18651, web hooks 127.0.0.1:18672.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlertingIT {

	static final String PROBE = "00-20-4A-50-00-47", CAMERA = "00-40-8C-CA-00-51";
	static RunFolder run;
	static Process probe, camera;
	static GreenMail smtp;
	static HttpServer web;
	/**
	 * Target of the TCP ping in g; g closes it so that the ping starts failing.
	 */
	static ServerSocket pingTarget;
	/**
	 * Request paths the hook server received, in arrival order. It is copy-on-write because the
	 * server's handler adds entries while the test thread reads them.
	 */
	static final List<String> hits = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 18651 must match the port written into the mail server settings of the run folder
		// below.
		smtp = new GreenMail(new ServerSetup(18651, "127.0.0.1", "smtp"));
		smtp.start();
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 18672), 8);
		// Every path gets 200 with body "OK-HOOK", the expected_response the WebRequest actions
		// are given. A test that expects "NOT-THERE" gets the same body and so sees a failed
		// request.
		web.createContext("/", x -> {
			hits.add(x.getRequestURI().getPath());
			byte[] b = "OK-HOOK".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		web.start();
		pingTarget = new ServerSocket(18673, 8, java.net.InetAddress.getByName("127.0.0.1"));
		// Accepts and at once closes each connection, so a TCP ping succeeds. The exception from
		// accept once pingTarget is closed, in g or in end, ends the loop.
		new Thread(() -> { try { while (true) pingTarget.accept().close(); } catch (Exception e) { } }).start();
		probe = StandIns.probe("127.0.0.71", 80, 0, null, null);
		camera = StandIns.camera("127.0.0.81", 80, null);
		// Mail server 1 points at the SMTP server; test_recipient is where sendTestEmail sends
		// when no recipient is given, which b checks as admin@localhost.
		run = new RunFolder("alerting", 18610, "<smtp><mailserver1><server>127.0.0.1</server><port>18651</port>"
				+ "<sender>dm@localhost</sender><test_recipient>admin@localhost</test_recipient></mailserver1></smtp>");
		// The start-up scan reads this host list, so the probe is found without an API call.
		try (FileWriter w = new FileWriter(new java.io.File(run.dir, "conf/tcphostlist.txt"))) {
			w.write("127.0.0.71\n");
		}
		run.start();
		// a scan asked for while the start-up scan of conf/tcphostlist.txt runs can stall that scan
		assertTrue(run.waitFor("log/Discovery.log", "(TCPscanFoundIPs): There were 1 devices found.", 60));
		// The camera is scanned for only after the start-up scan has reported its count.
		run.get("/api/TCPScan/?startIP=127.0.0.81&endIP=127.0.0.81");
		// Alert processing must have started, and the probe must be in the device list, before any
		// alert or action test runs.
		assertTrue(run.waitFor("log/Discovery.log", "(AT): Starting Alerting Process", 60));
		assertTrue(run.waitFor("log/Discovery.log", "Added MAC: " + PROBE, 60));
	}

	@AfterClass
	public static void end() throws Exception {
		// Each resource is checked for null because start may have failed part way and end still
		// runs.
		if (run != null) run.kill();
		for (Process p : new Process[] {probe, camera}) if (p != null) p.destroy();
		if (smtp != null) smtp.stop();
		if (web != null) web.stop(0);
		if (pingTarget != null) pingTarget.close();
	}

	/**
	 * Fails the test on any status but 200, with the response body as the message, and returns
	 * that body.
	 */
	static String api(String path) throws Exception {
		String r = run.get("/api/" + path);
		assertEquals(r, 200, run.lastStatus);
		return r;
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The first message whose subject holds the text, as "to|subject|body", waiting up to the seconds. */
	static String mail(String subject, int seconds) throws Exception {
		// Polls every 200 ms, so seconds × 5 passes; for example, 60 gives up after about 60 s and
		// returns null.
		for (int i = 0; i < seconds * 5; i++) {
			for (MimeMessage m : smtp.getReceivedMessages()) {
				// All received messages are searched, older ones included, so a subject fragment
				// that an earlier test already produced matches at once.
				if (m.getSubject() != null && m.getSubject().contains(subject))
					return GreenMailUtil.getAddressList(m.getAllRecipients()) + "|" + m.getSubject() + "|" + GreenMailUtil.getBody(m);
			}
			Thread.sleep(200);
		}
		return null;
	}

	/**
	 * Counts without waiting; callers that expect a new message poll around it.
	 */
	static int count(String subject) throws Exception {
		int n = 0;
		for (MimeMessage m : smtp.getReceivedMessages()) if (m.getSubject() != null && m.getSubject().contains(subject)) n++;
		return n;
	}

	/**
	 * Same 200 ms polling as mail; the path must match exactly, for example "/in".
	 */
	static boolean hit(String path, int seconds) throws Exception {
		for (int i = 0; i < seconds * 5 && !hits.contains(path); i++) Thread.sleep(200);
		return hits.contains(path);
	}

	/**
	 * Joins the first code and desc pair of a response with '-'; for example,
	 * <code>300</code><desc>Request Failed</desc> gives "300-Request Failed". It returns "" when
	 * there is none.
	 */
	static String desc(String r) {
		Matcher m = Pattern.compile("<code>([^<]*)</code>\\s*<desc>([^<]*)</desc>").matcher(r);
		return m.find() ? m.group(1).trim() + "-" + m.group(2).trim() : "";
	}

	static String week(String range) {
		StringBuilder b = new StringBuilder();
		// Gives each of the seven days the same range; an empty range leaves every day empty, as
		// the schedule Never uses.
		for (String d : new String[] {"sun", "mon", "tue", "wed", "thu", "fri", "sat"}) b.append('<').append(d).append('>').append(range).append("</").append(d).append('>');
		return b.toString();
	}

	/**
	 * Payload of a schedule add: the name, persist_alert flag and weekly range, XML-encoded into
	 * the data parameter.
	 */
	static String schedule(String name, String persist, String range) throws Exception {
		return "alerts/getSchedules/?action=add&data=" + enc("<r><schedules><schedule enabled=\"true\" persist_alert=\"" + persist + "\"><name>" + name
				+ "</name><description>d</description>" + week(range) + "</schedule></schedules></r>");
	}

	/**
	 * An action list with a single item that performs action once, with interval 1 and no delay,
	 * and uses clear as its clear action. With scheduled empty the list waits for alerts; with a
	 * type and schedule_id element it runs on that schedule, and the listing then shows type="2".
	 */
	static String list(String name, String scheduled, int action, int clear) throws Exception {
		return "alerts/getActionSchedules/?action=add&data=" + enc("<r><action_schedules><action_schedule><name>" + name + "</name><description>d</description>"
				+ scheduled + "<action_schedule_items><action_schedule_item id=\"1\"><max_perform>1</max_perform><interval>1</interval><delay>0</delay><action_id>"
				+ action + "</action_id><clear_action_id>" + clear + "</clear_action_id></action_schedule_item></action_schedule_items></action_schedule></action_schedules></r>");
	}

	/**
	 * Alice becomes contact 1 and Bob contact 2. Bob's edit must come back with the defaults
	 * enabled="true" and schedule_id="0" before he is deleted.
	 */
	@Test
	public void a_contactsAreSavedAndListed() throws Exception {
		assertTrue(api("alerts/getContacts/?action=add&name=Alice&description=ops&email=alice@localhost").contains("<item_added>1</item_added>"));
		api("alerts/getContacts/?action=add&name=Bob&email=bob@localhost");
		String r = api("alerts/getContacts/?action=edit&id=2&name=Bob&email=bob2@localhost");
		assertTrue(r, r.contains("<contact id=\"2\" enabled=\"true\" schedule_id=\"0\"><name>Bob</name><description></description><email>bob2@localhost</email>"));
		r = api("alerts/getContacts/?action=delete&id=2");
		assertTrue(r, r.contains("<name>Alice</name>") && !r.contains("Bob"));
		assertTrue(run.file("conf/contacts.xml").contains("alice@localhost"));
	}

	/**
	 * The response index 19 and <try1>200</try1> are asserted for both the default and the
	 * explicit recipient.
	 */
	@Test
	public void b_testEmailAndKeywords() throws Exception {
		assertTrue(api("sendTestEmail/").contains("<try1>200</try1>"));
		assertTrue(mail("Test Message", 10).startsWith("admin@localhost|"));
		String r = api("sendTestEmail/?recipient=carol@localhost");
		assertTrue(r, r.contains("<response index=\"19\">") && r.contains("<try1>200</try1>"));
		// Waits for two messages in total, so index 1 is the mail to carol and not the earlier
		// test mail.
		smtp.waitForIncomingEmail(10000, 2);
		assertEquals("carol@localhost", GreenMailUtil.getAddressList(smtp.getReceivedMessages()[1].getAllRecipients()));
		assertTrue(api("alerts/getKeywords/").contains("<keyword name=\"[CURRENT_VALUE]\">"));
	}

	/**
	 * Schedule 1 (Always) covers 0 to 2359 every day, schedule 2 (Never) has no time on any day,
	 * and schedule 3 is made only to be disabled and deleted.
	 */
	@Test
	public void c_schedulesAreSavedAndListed() throws Exception {
		api(schedule("Always", "false", "<time start=\"0\" end=\"2359\"/>"));
		api(schedule("Never", "true", ""));
		api(schedule("Spare", "true", ""));
		api("alerts/getSchedules/?action=edit&id=3&enabled=false");
		String r = api("alerts/getSchedules/?action=delete&id=3");
		assertTrue(r, r.contains("<schedule id=\"1\" enabled=\"true\" persist_alert=\"false\"><name>Always</name>") && r.contains("<sun><time start=\"0\" end=\"2359\"/></sun>"));
		assertTrue(r, r.contains("<schedule id=\"2\"") && !r.contains("Spare"));
		assertTrue(run.file("conf/schedules.xml").contains("<persist_alert>false</persist_alert>"));
		api("alerts/getContacts/?action=edit&id=1&schedule_id=1");
		r = api("alerts/getContacts/?action=edit&id=1&enabled=true");
		// Only enabled is sent, so the response shows whether an edit without schedule_id keeps
		// the schedule set just before.
		assertTrue("an edit of the enabled flag keeps the schedule: " + r, r.contains("<contact id=\"1\" enabled=\"true\" schedule_id=\"1\">"));
		// Contact 1 is put back on schedule 0 so that the alert mails of later tests are not tied
		// to a schedule.
		api("alerts/getContacts/?action=edit&id=1&schedule_id=0");
	}

	/**
	 * Adds one action of each of the four plug-in types: MailAlice as 1, Hook as 2, Red as 3 and
	 * Snap as 4. Spare becomes 5 and is deleted; later tests take 6, 7 and 8 for new actions, so
	 * deleted ids are assumed not to be reused.
	 */
	@Test
	public void d_actionsOfTheFourPlugins() throws Exception {
		String r = api("alerts/getActions/?action=add&type=NotifyContact&name=MailAlice&description=d&contact_id=1");
		assertTrue(r, r.contains("<item_added>1</item_added>") && r.contains("<data><contact_id>1</contact_id></data>"));
		assertEquals("300-Email Sent To Email Queue Successfully", desc(api("alerts/getActions/?action=test&type=NotifyContact&contact_id=1")));
		assertTrue(mail("Test Email Notification", 15).startsWith("alice@localhost|"));

		String hook = enc("http://127.0.0.1:18672/hook");
		api("alerts/getActions/?action=add&type=WebRequest&name=Hook&description=d&url=" + hook + "&expected_response=OK-HOOK");
		assertEquals("300-URL request sent successfully", desc(api("alerts/getActions/?action=test&type=WebRequest&url=" + hook + "&expected_response=OK-HOOK")));
		assertTrue(hits.contains("/hook"));
		assertEquals("300-Request Failed", desc(api("alerts/getActions/?action=test&type=WebRequest&url=" + hook + "&expected_response=NOT-THERE")));

		api("alerts/getActions/?action=add&type=SignalTower&name=Red&description=d&mac=" + PROBE + "&light=RE&command=1&tower_id=1");
		assertEquals("300-Signal Tower Command Sent Successfully", desc(api("alerts/getActions/?action=test&type=SignalTower&mac=" + PROBE + "&light=RE&command=1&tower_id=1")));
		// The probe's state page must show that the tower light command reached it.
		assertTrue(page("http://127.0.0.71/standin/state").contains("tower.RE=1"));

		api("alerts/getActions/?action=add&type=AxisImagePull&name=Snap&description=d&mac=" + CAMERA + "&contact_id=1");
		// The image pull needs the camera in the program's camera list, which this log line
		// reports.
		assertTrue(run.waitFor("log/Discovery.log", "Found total of 1 cameras", 60));
		assertEquals("300-Email Sent To Email Queue Successfully", desc(api("alerts/getActions/?action=test&type=AxisImagePull&mac=" + CAMERA + "&contact_id=1")));
		boolean image = false;
		// Up to 75 passes of 200 ms, about 15 s, because the image mail is sent from a queue after
		// the action test returns.
		for (int i = 0; i < 75 && !image; i++, Thread.sleep(200))
			for (MimeMessage m : smtp.getReceivedMessages()) image |= GreenMailUtil.getWholeMessage(m).contains("filename=" + CAMERA + "_");
		assertTrue("camera image e-mailed", image);

		api("alerts/getActions/?action=edit&id=2&type=WebRequest&name=Hook&description=edited&url=" + hook + "&expected_response=OK-HOOK");
		api("alerts/getActions/?action=add&type=NotifyContact&name=Spare&description=d&contact_id=1");
		r = api("alerts/getActions/?action=delete&id=5");
		assertTrue(r, r.contains("<description>edited</description>") && !r.contains("Spare"));
		String xml = run.file("conf/actions.xml");
		assertTrue(xml, xml.contains("OK-HOOK") && xml.contains("<light>RE</light>") && xml.contains(CAMERA));
		r = api("alerts/getContacts/?action=delete&id=1");
		// Contact 1 can't be deleted while action MailAlice uses it; the refusal names the action.
		assertTrue(r, r.contains("<code>400</code>") && r.contains("&apos;MailAlice&apos;"));
	}

	/**
	 * Lists made here: OnAlarm 1 with mail action 1 as both action and clear action; InWindow 2 on
	 * schedule 1 running action 6 (/in); OutOfWindow 3 on schedule 2 running action 7 (/out).
	 * ViaNotifications 4 is added and deleted through the getNotifications route, and MailFirst
	 * then runs action 1 followed by action 8 (/after).
	 */
	@Test
	public void e_scheduledListRunsInsideItsWindowOnly() throws Exception {
		api("alerts/getActions/?action=add&type=WebRequest&name=In&description=d&url=" + enc("http://127.0.0.1:18672/in"));
		api("alerts/getActions/?action=add&type=WebRequest&name=Out&description=d&url=" + enc("http://127.0.0.1:18672/out"));
		assertTrue(api(list("OnAlarm", "", 1, 1)).contains("<item_added>1</item_added>"));
		api(list("InWindow", "<type>scheduled</type><schedule_id>1</schedule_id>", 6, 0));
		String r = api(list("OutOfWindow", "<type>scheduled</type><schedule_id>2</schedule_id>", 7, 0));
		assertTrue(r, r.contains("<action_schedule id=\"2\" type=\"2\" enabled=\"true\" schedule_id=\"1\"><name>InWindow</name>"));
		assertTrue(hit("/in", 45));
		// Schedule 2 has no time on any day, so its list must never have reached /out in the time
		// /in took.
		assertFalse(hits.contains("/out"));
		assertTrue(run.file("conf/action_schedules.xml").contains("OutOfWindow"));
		r = api(list("ViaNotifications", "", 1, 1).replace("getActionSchedules", "getNotifications"));
		assertTrue(r, r.contains("<item_added>4</item_added>") && r.contains("<name>InWindow</name>") && r.contains("<name>ViaNotifications</name>"));
		assertTrue(api("alerts/getNotifications/?action=delete&id=4").contains("<name>OutOfWindow</name>"));
		assertFalse(api("alerts/getActionSchedules/").contains("ViaNotifications"));
		api("alerts/getActions/?action=add&type=WebRequest&name=After&description=d&url=" + enc("http://127.0.0.1:18672/after"));
		// Inserts a second item by replacing the encoded closing tag. This works because enc of
		// the same text always gives the same encoding.
		api(list("MailFirst", "<type>scheduled</type><schedule_id>1</schedule_id>", 1, 0).replace(enc("</action_schedule_items>"), enc(
				"<action_schedule_item id=\"2\"><max_perform>1</max_perform><interval>1</interval><delay>0</delay><action_id>8</action_id><clear_action_id>0</clear_action_id></action_schedule_item></action_schedule_items>")));
		assertTrue("a scheduled list's e-mail item, which has no alert message, lets the next item run", hit("/after", 45));
	}

	/**
	 * HotRoom and OffHours watch the same sensor with threshold 30, "gt" and hysteresis 2, and
	 * both use list 1. Only HotRoom's schedule 1 covers the time of day. Setting 33 exceeds 30;
	 * setting 27 is below both 30 and 30 − 2 = 28, so the alert clears.
	 */
	@Test
	public void f_probeAlertFiresAndClears() throws Exception {
		String t = "&alert_subject=" + enc("ALARM [DEVICE_NAME] [SENSOR_NAME] is [CURRENT_VALUE]") + "&alert_body=" + enc("Alert [ALERT_NAME] threshold [THRESHOLD_VALUE]")
				+ "&clear_subject=" + enc("CLEAR [SENSOR_NAME] is [CURRENT_VALUE]") + "&clear_body=" + enc("Cleared [ALERT_NAME]");
		api("alerts/getAlerts/?action=add&mac=" + PROBE + "&sen_id_value=1-1&value=30&hysteresis=2&oper=gt&schedule_id=1&action_schedule_id=1&name=HotRoom" + t);
		String r = api("alerts/getAlerts/?action=add&mac=" + PROBE + "&sen_id_value=1-1&value=30&hysteresis=2&oper=gt&schedule_id=2&action_schedule_id=1&name=OffHours"
				+ t.replace("ALARM", "OFFHOURS"));
		assertTrue(r, r.contains("<alert id=\"1\" type=\"Alert\" enabled=\"true\" alert_status=\"false\" mac=\"" + PROBE + "\" sen_id=\"1\" sen_name=\"Internal Sensor\" oper=\"gt\" value=\"30.0\" hysteresis=\"2.0\""));
		page("http://127.0.0.71/standin/set?internal.tempc=33");
		String m = mail("ALARM", 60);
		// The subject fills [DEVICE_NAME] with the device name the probe reports and
		// [CURRENT_VALUE] with 33.0; the body fills [ALERT_NAME] and [THRESHOLD_VALUE] with 30.0.
		assertEquals("alice@localhost|ALARM PelmetraProbe71 Internal Sensor is 33.0|Alert HotRoom threshold 30.0", m == null ? null : m.trim());
		assertTrue(api("exportLoggedAlerts/").contains(",HotRoom,PelmetraProbe71,Internal Sensor,"));
		page("http://127.0.0.71/standin/set?internal.tempc=27");
		m = mail("CLEAR", 60);
		assertEquals("alice@localhost|CLEAR Internal Sensor is 27.0|Cleared HotRoom", m == null ? null : m.trim());
		// OffHours' schedule 2 has no window, so its OFFHOURS subject must not have been mailed.
		assertEquals(0, count("OFFHOURS"));
	}

	/**
	 * Ping entries get a MAC of their own in conf/pings.xml, which the alert then uses with sensor
	 * 0-0 and value 0.
	 */
	@Test
	public void g_pingAlertFiresWhenTargetStopsAnswering() throws Exception {
		api("updatePings/?action=add&type=TCP&name=Target&description=t&ip=127.0.0.1&port=18673&timeout=1000&max_retry=0");
		Matcher mac = Pattern.compile("mac=\"([^\"]+)\"").matcher(run.file("conf/pings.xml"));
		assertTrue(mac.find());
		api("alerts/getAlerts/?action=add&mac=" + mac.group(1) + "&sen_id_value=0-0&value=0&schedule_id=1&action_schedule_id=1&name=TargetDown"
				+ "&alert_subject=" + enc("DOWN [DEVICE_NAME]") + "&alert_body=lost&clear_subject=UP&clear_body=back");
		// The target answers for 5 s first, so the ping is seen working before pingTarget is
		// closed and connections are refused.
		Thread.sleep(5000);
		pingTarget.close();
		String m = mail("DOWN", 90);
		assertEquals("alice@localhost|DOWN Target|lost", m == null ? null : m.trim());
	}

	/**
	 * h relies on f having mailed Alice (the MailAlice rows and "Cleared HotRoom") and on e having
	 * run action In.
	 */
	@Test
	public void h_loggedNotifications() throws Exception {
		String r = api("getLoggedNotifications/");
		assertTrue(r, r.startsWith("Sent Date,Action Name,Action Type,Details,Alert Name") && r.contains("\"MailAlice\",Send Email To Configured Contact,\"Recipient: alice@localhost")
				&& r.contains("Text: Cleared HotRoom"));
		assertTrue(r, r.contains(",\"In\","));
		// With contact=1 only actions sending to that contact remain, so the web request In drops
		// out.
		r = api("getLoggedNotifications/?contact=1");
		assertTrue(r, r.contains("\"MailAlice\",") && !r.contains(",\"In\","));
	}

	/**
	 * NoList is an alert without an action list, and list 3 (OutOfWindow) is deleted before the
	 * restart. The restart must keep the schedules and keep the deletion, and the probe read from
	 * conf/tcphostlist.txt must raise HotRoom a second time, taking the ALARM count from 1 to 2.
	 */
	@Test
	public void i_afterRestartEmailAndSchedulesStayAndTheListedProbeAlertsAgain() throws Exception {
		api("alerts/getAlerts/?action=add&mac=" + PROBE + "&sen_id_value=1-1&value=1000&oper=gt&schedule_id=1&name=NoList");
		api("alerts/getActionSchedules/?action=delete&id=3");
		assertTrue(api("setServer/?action=restart").contains("<code>200</code>"));
		assertTrue(run.waitFor("log/Discovery.log", "Finished restarting process.", 120));
		page("http://127.0.0.71/standin/set?internal.tempc=33");
		// Up to 300 passes of 200 ms, about 60 s, for the second ALARM mail after the restart.
		for (int i = 0; i < 300 && count("ALARM") < 2; i++) Thread.sleep(200);
		assertEquals("the probe of conf/tcphostlist.txt alerts again", 2, count("ALARM"));
		assertTrue(api("getDevices").contains("mac=\"" + PROBE + "\""));
		int before = count("Test Email Notification");
		// Two test mails in a row, each counted before the next, check that the mail queue keeps
		// sending after the restart.
		for (int i = 1; i <= 2; i++) {
			assertEquals("300-Email Sent To Email Queue Successfully", desc(api("alerts/getActions/?action=test&type=NotifyContact&contact_id=1")));
			for (int j = 0; j < 75 && count("Test Email Notification") < before + i; j++) Thread.sleep(200);
			assertEquals(before + i, count("Test Email Notification"));
		}
		assertTrue(api("alerts/getSchedules/").contains("<schedule id=\"1\" enabled=\"true\" persist_alert=\"false\">"));
		assertFalse("a list deleted while an alert has none stays deleted", api("alerts/getActionSchedules/").contains("OutOfWindow"));
	}

	/** Plain GET of a stand-in's test page. */
	static String page(String url) throws Exception {
		// Reads the whole reply and decodes it with the platform's default charset.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes());
		}
	}
}
