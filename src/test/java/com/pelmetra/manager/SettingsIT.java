package com.pelmetra.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Settings, users and log-in, modems, plug-in information, Axis cameras, log files, uploads and the backup and
 * restore of a probe, through the /api/ routes of the program started from its run folder, with stand-ins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsIT {

	/**
	 * The program's TCP port is PORT + 1, which e expects as the camera's event server port.
	 */
	static final int PORT = 18810;
	/**
	 * MAC the camera reports; the image folders and names are built from it.
	 */
	static final String MAC = "00-40-8C-CA-00-79";
	static RunFolder run;
	static Process probe, camera;
	/**
	 * Response code of the latest http call, shared by every test and by until's checks.
	 */
	static int status;

	@BeforeClass
	public static void start() throws Exception {
		// The name in this file becomes the device name that h waits for in the log and that the
		// backup file is named after.
		File state = new File("it-settings-probe.properties").getAbsoluteFile();
		Files.write(state.toPath(), "name=Lantronix Board\n".getBytes());
		probe = StandIns.probe("127.0.0.111", 18840, 0, state, null);
		camera = StandIns.camera("127.0.0.121", 18841, null);
		run = new RunFolder("settings", PORT, "");
		Files.write(new File(run.dir, "conf/realm.properties").toPath(), "\n".getBytes()); // a blank line is skipped
		Files.write(new File(run.dir, "conf/tcphostlist.txt").toPath(), "127.0.0.111\n".getBytes());
		run.start();
	}

	@AfterClass
	public static void end() throws Exception {
		run.kill();
		probe.destroy();
		camera.destroy();
	}

	@Test
	public void a_generalSettingsAreSavedAndApplied() throws Exception {
		// Remote access is turned off, so a request from another address is refused, and is then
		// turned back on.
		String view = get("/api/updateAppSettings/?log_interval=120&smtp1_server=127.0.0.1&enable_remote=false", null);
		assertTrue(view, view.contains("<response index=\"8\">") && view.contains("log_interval=\"120\"")
				&& view.contains("enable_remote=\"false\"") && view.contains("<smtp id=\"1\" server=\"127.0.0.1\""));
		String xml = run.file("conf/settings.xml");
		assertTrue(xml, xml.contains("<log_interval>120</log_interval>") && xml.contains("<server>127.0.0.1</server>"));
		assertTrue(fromOtherAddress().contains("Remote access to this server is not allowed"));
		get("/api/updateAppSettings/?enable_remote=true", null);
		assertTrue(fromOtherAddress().contains("200 OK"));
	}

	@Test
	public void b_usersLogInPrivilegesAndWhitelists() throws Exception {
		// The first user added must be level 1, so this guest is refused.
		String first = get("/api/updateAppSettings/?useraction=add&username=guest1&password=Z3Vlc3Q=&user_level=3", null);
		assertTrue(first, first.contains("the first user added must be an administrator"));
		get("/api/updateAppSettings/?useraction=add&username=admin&password=c2VjcmV0&user_level=1", null);
		assertTrue(run.file("conf/realm.properties").contains("admin: secret,admin"));
		// Once an administrator exists, a request without credentials must come to get 401; it may
		// take time to apply.
		assertTrue(until(() -> { get("/api/getIP/", null); return status == 401; }, 30));
		get("/api/getIP/", "admin:wrong");
		assertEquals(401, status);
		get("/api/updateAppSettings/?useraction=add&username=guest1&password=Z3Vlc3Q=&user_level=3&whitelist=AA-BB", "admin:secret");
		assertTrue(until(() -> get("/api/getIP/", "guest1:guest").length() > 0 && status == 200, 30));
		String p = get("/api/updatePrivileges/?username=guest1&SettingsTab=true", "admin:secret");
		assertTrue(p, p.contains("<user name=\"guest1\" level=\"3\"><mac>AA-BB</mac>") && p.contains("<privilege name=\"SettingsTab\" allowed=\"true\"/>"));
		String w = get("/api/updateWhitelist/?username=guest1&whitelist=CC-DD,EE-FF", "admin:secret");
		assertTrue(w, w.contains("<mac>CC-DD</mac><mac>EE-FF</mac>"));
		assertTrue(run.file("conf/usersettings.xml").contains("<SettingsTab allowed=\"true\"/>"));
		get("/api/updateAppSettings/?useraction=edit&username=guest1&password=Z3Vlc3Q=&user_level=3&whitelist=CC-DD,EE-FF", "admin:secret");
		// The edit sends no privileges, so SettingsTab must still be allowed afterwards.
		assertTrue("a guest's edit keeps its privileges", until(() -> get("/api/updatePrivileges/?username=guest1", "admin:secret")
				.contains("<privilege name=\"SettingsTab\" allowed=\"true\"/>"), 30));
		// A guest can't change privileges; the refusal comes as code 401 in the body.
		String refused = get("/api/updatePrivileges/?username=guest1&SettingsTab=false", "guest1:guest");
		assertTrue(refused, refused.contains("<code>401</code>"));
		// admin is the only administrator, so it can't be deleted while guest1 still exists.
		String last = get("/api/updateAppSettings/?useraction=delete&username=admin", "admin:secret");
		assertTrue(last, last.contains("cannot remove the last administrator"));
		get("/api/updateAppSettings/?useraction=delete&username=guest1", "admin:secret");
		// With no other user left, admin's deletion goes through and leaves zero users, after
		// which requests without credentials get 200 again.
		until(() -> get("/api/updateAppSettings/?useraction=delete&username=admin", "admin:secret").contains("<users number=\"0\">"), 30);
		assertTrue(until(() -> get("/api/getIP/", null).length() > 0 && status == 200, 30));
	}

	@Test
	public void c_modemSettingsAndTest() throws Exception {
		// Modem settings: the XML reply and modems.xml must both hold the values; '&' in a name
		// comes back as &amp;.
		String v = get("/api/updateModemSettings/?action=update&dot_name=Office&dot_com_port=COM1&dot_baud_rate=9600&dot_parity=0"
				+ "&dot_stop_bits=1&dot_data_bits=8&dot_phone=5551234", null);
		assertTrue(v, v.contains("<response index=\"8\">") && v.contains("<name>Office</name><com_port>COM1</com_port>"));
		assertTrue(run.file("conf/modems.xml").contains("<phone>5551234</phone>"));
		v = get("/api/updateModemSettings/?action=update&dot_name=Office%20%26%20Lab&dot_com_port=COM1&dot_baud_rate=9600&dot_parity=0"
				+ "&dot_stop_bits=1&dot_data_bits=8&dot_phone=5551234", null);
		assertTrue(v, v.contains("<name>Office &amp; Lab</name>"));
		// The baud rate is left empty, so the update must not apply and the name stays "Office &
		// Lab".
		v = get("/api/updateModemSettings/?action=update&dot_name=Other&dot_com_port=COM1&dot_baud_rate=&dot_parity=0&dot_stop_bits=1&dot_data_bits=8", null);
		assertTrue("a modem keeps its settings when a number is left empty: " + v, v.contains("<name>Office &amp; Lab</name>"));
		// No dial-out plug-in is present, so the test fails with Plugin Not Found.
		String t = get("/api/testModemSettings/?type=DialOut", null);
		assertTrue(t, t.contains("<response index=\"8\">") && t.contains("<desc>Test Failed. Plugin Not Found</desc>"));
	}

	@Test
	public void d_pluginInformation() throws Exception {
		String types = get("/api/getActionTypes/", null);
		for (String t : new String[] {"AxisImagePull", "NotifyContact", "SignalTower", "WebRequest"})
			assertTrue(types, types.contains("<type>" + t + "</type>"));
		String data = get("/api/action/getPluginData/", null);
		assertTrue(data, data.contains("<plugins number=\"4\" >") && data.contains("key=\"WebRequest\""));
		String devices = get("/api/action/getPluginData/?type=device", null);
		assertTrue(devices, devices.contains("key=\"AXISDiscovery\"") && devices.contains("key=\"PINGDiscovery\""));
		String help = get("/api/action/getHelpText/?type=WebRequest", null);
		assertTrue(help, help.contains("<plugin type=\"WebRequest\">- Web Request URL"));
		// Seed 8 makes the bytes reproducible. The file is served back and read as ISO-8859-1,
		// which maps each byte to one char, so getBytes gives back the exact bytes.
		byte[] swf = new byte[3000];
		new java.util.Random(8).nextBytes(swf);
		Files.write(new File(run.dir, "plugins/plugin_library.lzx.swf").toPath(), swf);
		assertArrayEquals(swf, get("/build/DeviceManageR/plugin_library.lzx.swf", null).getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void e_axisCameraMotionEventsAndImages() throws Exception {
		// Adds the camera by address and credentials, then waits until its settings list shows its
		// MAC.
		String add = get("/api/addCamera/?ip=127.0.0.121&port=18841&user=root&pass=root", null);
		assertTrue(add, add.contains("<code>000</code>"));
		assertTrue(until(() -> get("/api/updateAXISSettings/", null).contains("mac=\"" + MAC + "\""), 30));
		String set = get("/api/updateAXISSettings/?mac=" + MAC + "&schedule_id=0&image_limit=5", null);
		assertTrue(set, set.contains("<response index=\"26\">") && set.contains("image_limit=\"5\""));
		// The new image_limit must reach the discovery side, which logs it.
		assertTrue(run.waitFor("log/Discovery.log", "found image_limit id of 5", 40));
		assertTrue(get("/api/updateAXISSettings/?mac=" + MAC, null).contains("image_limit=\"5\""));
		// axis-api passes the camera's plain reply through, and axis-xml returns the same
		// parameters as XML.
		String api = get("/api/axis-api/127.0.0.121:18841/axis-cgi/admin/param.cgi?action=list&group=Network.eth0.MACAddress", null);
		assertTrue(api, api.contains("root.Network.eth0.MACAddress=00:40:8C:CA:00:79"));
		String xml = get("/api/axis-xml/127.0.0.121:18841/axis-cgi/admin/param.cgi?action=list&group=Properties.Motion.Motion", null);
		assertTrue(xml, xml.contains("<Motion>yes</Motion>"));
		String mot = get("/api/axis/addMotionDetection/?mac=" + MAC + "&ip=127.0.0.1", null);
		assertTrue(mot, mot.contains("<code>200</code>"));
		// Adding motion detection must have set the camera's TCP event server to this program's
		// PORT + 1.
		assertTrue(standin("http://127.0.0.121:18841/standin/state").contains("root.EventServers.TCP.T0.Port=" + (PORT + 1)));
		standin("http://127.0.0.121:18841/standin/motion");
		assertTrue(until(() -> get("/api/axis/getAxisImageNames/", null).contains("<image folder=\"Motion\">" + MAC + "_"), 20));
		String names = get("/api/axis/getAxisImageNames/", null);
		// Takes the first Motion image's name; 23 is the length of <image folder="Motion">, so the
		// substring starts right after that tag.
		String name = names.substring(names.indexOf("<image folder=\"Motion\">") + 23, names.indexOf("</image>"));
		byte[] jpg = get("/api/axis/getAxisImages/?file=" + name, null).getBytes(StandardCharsets.ISO_8859_1);
		assertArrayEquals(Files.readAllBytes(new File(run.dir, "images/" + MAC + "/Motion/" + name).toPath()), jpg);
	}

	@Test
	public void f_logAndConfigFiles() throws Exception {
		// Only the first 200 characters are compared because the log keeps growing.
		assertEquals(run.file("log/Discovery.log").substring(0, 200), get("/api/getLogFiles/?name=Discovery.log", null).substring(0, 200));
		Files.write(new File(run.dir, "log/Update.log").toPath(), "updated\n".getBytes());
		assertTrue(get("/api/getUPDLog/", null).contains("<manager><log><![CDATA[updated\n]]></log></manager>"));
		assertEquals(run.file("conf/settings.xml"), get("/api/getConfigFile/", null));
		assertEquals(run.file("conf/modems.xml"), get("/api/getConfigFile/?file=modems.xml", null));
		// A file name that leads out of conf is answered with an error text and not the file.
		assertEquals("ERROR: Could Not Output File", get("/api/getConfigFile/?file=../log/Update.log", null));
	}

	@Test
	public void g_uploads() throws Exception {
		// size 11 is the byte length of "ATDT5551234".
		String up = upload("/api/scriptFile/", "dial.txt", "ATDT5551234");
		assertTrue(up, up.contains("<file folder=\"scripts\" size=\"11\">dial.txt</file>"));
		upload("/api/soundFile/", "ring.wav", "RIFF");
		assertEquals("RIFF", run.file("sounds/ring.wav"));
		String list = get("/api/listFiles/", null);
		assertTrue(list, list.contains("<file folder=\"scripts\">dial.txt</file>") && list.contains("<file folder=\"sounds\">ring.wav</file>"));
	}

	@Test
	public void h_probeBackupAndRestore() throws Exception {
		// The backup needs the device named in the probe's state file to be found by discovery.
		assertTrue(run.waitFor("log/Discovery.log", "Device Lantronix Board from discovery list", 40));
		File bak = new File(run.dir, "log/Lantronix Board.bak");
		// Backup is requested again until the file is written.
		assertTrue(until(() -> { get("/api/backup/", null); return bak.exists(); }, 20));
		byte[] rec = Files.readAllBytes(bak.toPath());
		assertEquals((byte) 0xE0, rec[3]);
		assertEquals("127.0.0.1", (rec[16] & 255) + "." + (rec[17] & 255) + "." + (rec[18] & 255) + "." + (rec[19] & 255));
		standin("http://127.0.0.111:18840/standin/set?gateway=127.0.0.9");
		get("/api/restore/", null);
		assertTrue(standin("http://127.0.0.111:18840/standin/state").contains("gateway=127.0.0.1\n"));
	}

	@Test
	public void z_newHttpPortRestartsTheWebServer() throws Exception {
		get("/api/updateAppSettings/?http_port=" + (PORT + 2), null);
		assertTrue(run.file("conf/settings.xml").contains("<http_port>" + (PORT + 2) + "</http_port>"));
		assertTrue(until(() -> http(PORT + 2, "/api/getIP/", null, null, null).length() > 0 && status == 200, 30));
	}

	static String get(String path, String auth) throws Exception {
		return http(PORT, path, auth, null, null);
	}

	/**
	 * Connects within 5 s and reads within 60 s. The body is decoded as ISO-8859-1 so that binary
	 * replies keep their bytes. For codes 400 and above the error stream is read, and a missing
	 * stream gives "".
	 */
	static String http(int port, String path, String auth, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(60000);
		if (auth != null) c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body);
		}
		status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * One multipart part named file, delimited by the boundary "----it8".
	 */
	static String upload(String path, String name, String text) throws Exception {
		String b = "----it8";
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + text + "\r\n--" + b + "--\r\n";
		return http(PORT, path, null, "multipart/form-data; boundary=" + b, body.getBytes());
	}

	static String standin(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A GET of /api/getIP/ sent from 127.0.0.112, another address than the server's. */
	static String fromOtherAddress() throws Exception {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress("127.0.0.112", 0));
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 5000);
			s.getOutputStream().write("GET /api/getIP/ HTTP/1.0\r\n\r\n".getBytes());
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Checks four times a second, so 30 gives up to 120 tries. An exception counts as a failed
	 * try, not as an error.
	 */
	static boolean until(Callable<Boolean> check, int seconds) throws Exception {
		for (int i = 0; i < seconds * 4; i++) {
			try {
				if (check.call()) return true;
			} catch (Exception e) {
				// the web server may be restarting
			}
			Thread.sleep(250);
		}
		return false;
	}
}
