/*
 * Drives one program folder through its device routes in name order. A TCP scan finds the probe
 * and the camera, then the tests read the probe's live data, rewrite its IP settings, update its
 * firmware, toggle its tower and go through pings, removal, re-adding by POST and the blacklist.
 * Later tests rely on the device list that test a builds, so they all share the static run,
 * processes and sockets set up in start(). Most checks poll with until, because the program works
 * in the background and answers before its jobs finish.
 */
package com.pelmetra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The device jobs through the /api/ routes, with the probe stand-in on 127.0.0.51, the camera stand-in on
 * 127.0.0.61, a host on 127.0.0.55 that accepts and never answers, and ping targets on 127.0.0.1:18560 (answers)
 * and 18561 (closed).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsIT {

	static final String PROBE = "127.0.0.51", MAC = "00-20-4A-50-00-33", CAMERA = "127.0.0.61";
	static RunFolder run;
	static Process probe, camera;
	static ServerSocket silent;
	static HttpServer target;
	/**
	 * Made absolute so the probe process gets a full path; start() empties it, and test e reads
	 * the files the update writes there.
	 */
	static File tftp = new File("tftp-devicejobs").getAbsoluteFile();
	/**
	 * Sockets accepted on the silent host are kept here, never read or written, so connections
	 * stay open without an answer.
	 */
	static List<Socket> held = new ArrayList<Socket>();

	@BeforeClass
	public static void start() throws Exception {
		tftp.mkdirs();
		// mkdirs runs first because listFiles returns null for a missing directory.
		for (File f : tftp.listFiles()) f.delete();
		// 69 is the standard TFTP port; the probe listens for HTTP on port 80 of its own loopback
		// address.
		probe = StandIns.probe(PROBE, 80, 69, null, tftp);
		camera = StandIns.camera(CAMERA, 80, null);
		silent = new ServerSocket();
		silent.bind(new InetSocketAddress("127.0.0.55", 30718));
		// Accepts until silent is closed in end(), when accept throws and the thread stops.
		Thread t = new Thread(() -> {
			try {
				while (true) held.add(silent.accept());
			} catch (Exception e) {
				// closed
			}
		});
		// A daemon thread, so it cannot keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 18560), 5);
		// The length 2 declared in the headers matches the two-byte body "up".
		target.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("up".getBytes()); x.close(); });
		target.start();
		run = new RunFolder("devicejobs", 18520, "").start();
	}

	@AfterClass
	public static void end() throws Exception {
		run.kill();
		probe.destroy();
		camera.destroy();
		silent.close();
		target.stop(0);
	}

	/**
	 * Checks every 500 ms, seconds * 2 times; until(5, ...) makes 10 checks over about 5 s.
	 * Returns false instead of throwing so callers assert, but exceptions from check propagate.
	 */
	static boolean until(int seconds, Callable<Boolean> check) throws Exception {
		for (int i = 0; i < seconds * 2; i++) {
			if (check.call()) return true;
			Thread.sleep(500);
		}
		return false;
	}

	/**
	 * Goes straight to the given URL, usually the probe, bypassing the program; getInputStream
	 * throws on error statuses.
	 */
	static String http(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.getInputStream().transferTo(out);
		return out.toString("UTF-8");
	}

	/** Multipart POST of a file to the server. */
	static int post(String path, String name, byte[] data) throws Exception {
		// One part named file framed by the boundary XyZ, always marked application/zip, even for
		// the broken upload in test e.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.port + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes());
			o.write(data);
			o.write("\r\n--XyZ--\r\n".getBytes());
		}
		int code = c.getResponseCode();
		// Drains the body; since getInputStream throws for statuses of 400 and above, only lower
		// codes are ever returned.
		c.getInputStream().transferTo(new ByteArrayOutputStream());
		return code;
	}

	@Test
	public void a_tcpScanFindsProbeAndCameraPastASilentHostAfterAnEmptyRange() throws Exception {
		// An empty range is accepted with code 000, and that scan must end within 5 s.
		assertTrue(run.get("/api/TCPScan/?startIP=&endIP=").contains("<code>000</code>"));
		assertTrue(until(5, () -> run.get("/api/TCPScanStatus/").contains("running=\"false\"")));
		assertTrue(run.get("/api/TCPScan/?startIP=127.0.0.51&endIP=127.0.0.61").contains("<code>000</code>"));
		// A second identical request while the first scan runs must get code 301.
		assertTrue(run.get("/api/TCPScan/?startIP=127.0.0.51&endIP=127.0.0.61").contains("<code>301</code>"));
		assertTrue(until(40, () -> run.get("/api/TCPScanStatus/").contains("running=\"false\"")));
		String status = run.get("/api/TCPScanStatus/");
		assertTrue(status, status.contains("msg=\"Scan Complete\"") && status.contains("<device ip=\"" + PROBE + "\" mac=\"" + MAC + "\" />"));
		assertTrue(run.waitFor("conf/tcphostlist.txt", PROBE, 10));
		assertTrue(run.file("conf/tcphostlist.txt").contains(CAMERA));
		// a scan is accepted again once one ended, and stop answers
		assertTrue(run.get("/api/TCPScan/?startIP=127.0.0.52&endIP=127.0.0.54").contains("<code>000</code>"));
		// Stops a running scan; the following wait checks that it actually ends.
		run.get("/api/TCPScanStatus/?action=stop");
		assertTrue(until(20, () -> run.get("/api/TCPScanStatus/").contains("running=\"false\"")));
	}

	@Test
	public void b_deviceListShowsProbeAndCamera() throws Exception {
		assertTrue(until(60, () -> {
			String d = run.get("/api/getDevices");
			return d.contains("name=\"PelmetraProbe51\" ip=\"" + PROBE + "\" mac=\"" + MAC + "\" type=\"24\"")
					&& d.contains("ip=\"" + CAMERA + "\"") && d.contains("authenticated=\"true\"");
		}));
		String search = run.get("/api/getDevices/?mode=search");
		// The search mode must also list the probe's MAC.
		assertTrue(search, search.contains("<response index=\"2\">") && search.contains(MAC));
	}

	@Test
	public void c_liveDataFollowsTheProbe() throws Exception {
		// 22.5 is the probe's internal temperature until the test changes it below.
		assertTrue(until(40, () -> run.get("/api/getData/").contains("label=\"Internal Sensor\" type=\"16\" enabled=\"1\" value1=\"22.5\"")));
		String data = run.get("/api/getData/");
		for (String s : new String[] {"Digital Temp/Humidity", "Door Switch", "Relay 1", "Signal Tower 1", "WiSH Sensor 1", "WiSH Switch", "<light id=\"1\" label=\"Red Light\""})
			assertTrue(s, data.contains(s));
		// Changes the reading on the probe itself; the program must pick up 30.5 on a later poll.
		http("http://" + PROBE + "/standin/set?internal.tempc=30.5");
		assertTrue(until(40, () -> run.get("/api/getData/").contains("label=\"Internal Sensor\" type=\"16\" enabled=\"1\" value1=\"30.5\"")));
		String sensors = run.get("/api/getSensors/");
		// Sensors are identified by ids such as 1-1 for the internal temperature and 9-1 for the
		// red light.
		assertTrue(sensors, sensors.contains("<response index=\"13\">")
				&& sensors.contains("name=\"Internal Sensor-Temperature (C)\" slabel=\"Internal Sensor\" rlabel=\"Temperature (C)\" type=\"16\" id=\"1-1\"")
				&& sensors.contains("rlabel=\"Red Light\" type=\"161\" id=\"9-1\""));
	}

	@Test
	public void d_ipSettingsAreWrittenToTheProbe() throws Exception {
		assertTrue(run.get("/api/getIP/?mac=" + MAC).contains("<ip ip=\"" + PROBE + "\" gateway=\"127.0.0.1\" subnet=\"255.255.255.0\" dns=\"127.0.0.1\" dhcp=\"false\"/>"));
		String set = run.get("/api/setIP/?mac=" + MAC + "&newip=" + PROBE + "&subnet=255.255.0.0&gateway=127.0.0.2&dns=127.0.0.3&dhcp=false");
		assertTrue(set, set.contains("<code>000</code>"));
		String state = http("http://" + PROBE + "/standin/state");
		assertTrue(state, state.contains("gateway=127.0.0.2") && state.contains("dns=127.0.0.3") && state.contains("subnetbits=16"));
		assertTrue(until(40, () -> run.get("/api/getIP/?mac=" + MAC).contains("gateway=\"127.0.0.2\" subnet=\"255.255.0.0\" dns=\"127.0.0.3\"")));
	}

	/**
	 * Builds a zip with three entries; test e expects FX.rom to arrive on the TFTP server as FX
	 * and 1.cob as WEB1.
	 */
	static byte[] firmware() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (String[] e : new String[][] {{"24.typ", ""}, {"1.cob", "web pages"}, {"FX.rom", "firmware image"}}) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes());
			}
		}
		return b.toByteArray();
	}

	@Test
	public void e_firmwareGoesByTftpAndABrokenFileDoesNotBlockTheNext() throws Exception {
		assertEquals(200, post("/api/updateDevices/?mac=" + MAC, "fw.zip", firmware()));
		// Waits up to 30 s for the update log to report success for the one device.
		assertTrue(run.waitFor("log/Update.log", "Update Process Finished: 1 of 1 Device(s) Updated Successfully.", 30));
		assertEquals("firmware image", new String(Files.readAllBytes(new File(tftp, "FX").toPath())));
		assertEquals("web pages", new String(Files.readAllBytes(new File(tftp, "WEB1").toPath())));
		assertTrue(run.get("/api/getUPDLog/").contains("1 of 1 Device(s) Updated Successfully."));
		String status = run.get("/api/updateStatus/");
		assertTrue(status, status.contains("in_progress=\"false\"") && status.contains("mac=\"" + MAC + "\"") && status.contains("complete=\"true\""));
		// a file that is no zip ends the upload; the next one, chosen by ip, still runs
		post("/api/updateDevices/?mac=" + MAC, "bad.zip", "not a zip".getBytes());
		assertTrue(until(10, () -> run.get("/api/updateStatus/").contains("in_progress=\"false\"")));
		// Deleting FX makes the check below pass only when the second upload delivers it again.
		new File(tftp, "FX").delete();
		assertEquals(200, post("/api/updateDevices/?ip=" + PROBE, "fw.zip", firmware()));
		assertTrue(until(30, () -> new File(tftp, "FX").exists()));
	}

	@Test
	public void f_httpRelayAndSignalTower() throws Exception {
		// The http-api route relays a request to the probe and returns its reply, which contains
		// the probe's name.
		assertTrue(run.get("/api/http-api/" + PROBE + ":80/getData.htm").contains("\"name\":\"PelmetraProbe51\""));
		run.get("/api/toggleTower/?ip=" + PROBE + ":80&action=ST&t=RE&a=1");
		// The tower request must reach the probe, whose state then shows the red light on.
		assertTrue(http("http://" + PROBE + "/standin/state").contains("tower.RE=1"));
		// The live data must then report the red light on as well.
		assertTrue(until(40, () -> run.get("/api/getData/").contains("<light id=\"1\" label=\"Red Light\" enabled=\"1\" status=\"1\"/>")));
	}

	/**
	 * Returns the device element from the given name up to the next '>', for example name="tcpUp"
	 * ... ping_status="1", or "" when the name is not listed.
	 */
	static String ping(String name) throws Exception {
		String d = run.get("/api/getDevices");
		int i = d.indexOf("name=\"" + name + "\"");
		return i < 0 ? "" : d.substring(i, d.indexOf('>', i));
	}

	@Test
	public void g_pingsUpAndDown() throws Exception {
		String p = "/api/updatePings/?action=add&description=d&ip=127.0.0.1&timeout=2&max_retry=1";
		assertTrue(run.get(p + "&type=TCP&name=tcpUp&port=18560").contains("<change>true</change>"));
		run.get(p + "&type=TCP&name=tcpDown&port=18561");
		run.get(p + "&type=HTTP&name=httpUp&port=18560&page=/&method=0");
		String all = run.get(p + "&type=UDP&name=udpDown&port=18561&message=hi&response=ho");
		// The reply to the fourth add lists all four pings.
		assertTrue(all, all.contains("<response index=\"25\">") && all.contains("<pings number=\"4\">"));
		// Pings on 18560 must come up and those on the closed 18561 must stay down, within 60 s.
		assertTrue(until(60, () -> ping("tcpUp").contains("ping_status=\"1\"") && ping("tcpDown").contains("ping_status=\"0\"")
				&& ping("httpUp").contains("ping_status=\"1\"") && ping("udpDown").contains("ping_status=\"0\"")));
		// Moves tcpDown, addressed by the mac the program lists for it, to the answering port; the
		// wait below expects it to come up.
		run.get("/api/updatePings/?action=edit&mac=65-86-84-69-67-2&port=18560");
		assertTrue(until(60, () -> ping("tcpDown").contains("ping_status=\"1\"")));
		// Deleting the fourth ping leaves three, and udpDown disappears from the device list.
		assertTrue(run.get("/api/updatePings/?action=delete&mac=65-86-84-69-67-4").contains("<pings number=\"3\">"));
		assertEquals("", ping("udpDown"));
		// removeDevice must also accept a ping's mac.
		assertTrue(run.get("/api/removeDevice/?mac=65-86-84-69-67-1").contains("<code>200</code>"));
	}

	@Test
	public void h_removeAndAddByPost() throws Exception {
		// An unknown MAC must be answered with code 300.
		assertTrue(run.get("/api/removeDevice/?mac=00-20-4A-99-99-99").contains("<code>300</code>"));
		assertTrue(run.get("/api/removeDevice/?mac=" + MAC).contains("<code>200</code>"));
		assertFalse(run.get("/api/getDevices").contains(MAC));
		// The probe is added back by ip and mac, and the program must poll it again.
		assertTrue(run.get("/api/postData/?ip=" + PROBE + "&mac=" + MAC).contains("<code>200</code>"));
		assertTrue(until(60, () -> run.get("/api/getDevices").contains("name=\"PelmetraProbe51\" ip=\"" + PROBE + "\" mac=\"" + MAC + "\"")));
		assertTrue(until(40, () -> run.get("/api/getData/").contains("label=\"Internal Sensor\"")));
	}

	@Test
	public void i_blacklistKeepsTheProbeOut() throws Exception {
		run.get("/api/updateBlackList/?ip=" + PROBE + "&action=add");
		assertTrue(run.file("conf/blacklist.txt").contains(PROBE));
		// Blacklisting must take the probe off the device list at once.
		assertFalse(run.get("/api/getDevices").contains(MAC));
		scan();
		// A scan while the probe is blacklisted must not find it either.
		assertFalse(run.get("/api/getDevices/?mode=search").contains(MAC));
		run.get("/api/updateBlackList/?ip=" + PROBE + "&action=delete");
		assertFalse(run.file("conf/blacklist.txt").contains(PROBE));
		scan();
		assertTrue(until(60, () -> run.get("/api/getDevices").contains(MAC)));
	}

	static void scan() throws Exception {
		// Retries for up to 20 s, since a scan that is still running makes new requests get 301.
		assertTrue(until(20, () -> run.get("/api/TCPScan/?startIP=127.0.0.51&endIP=127.0.0.52").contains("<code>000</code>")));
		assertTrue(until(30, () -> run.get("/api/TCPScanStatus/").contains("running=\"false\"")));
	}
}
