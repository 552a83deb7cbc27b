/*
 * Starts one server from a fresh run folder on port 18100 and runs the tests against it in name
 * order, so each test relies on the state left by the one before. f stops that server for good,
 * and g then starts its own folder on 18110. c and d launch more MainServer processes in the same
 * folder to check the single-instance and open commands.
 */
package com.pelmetra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** MainServer started from the run folder: components, single instance, views, restart and stop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartIT {

	static RunFolder run;

	@BeforeClass
	public static void start() throws Exception {
		run = new RunFolder("start", 18100, "").start();
	}

	@AfterClass
	public static void end() throws Exception {
		run.kill();
	}

	@Test
	public void a_startRunsEveryComponent() throws Exception {
		for (String type : new String[] {"NotifyContact", "WebRequest", "SignalTower", "AxisImagePull",
				"PELMETRADiscovery", "AXISDiscovery", "PINGDiscovery"}) {
			// Plugins and components log their start as startup goes on, so each line is waited
			// for rather than read once.
			assertTrue(type, run.waitFor("log/Discovery.log", "The Plugin's type is: " + type, 30));
		}
		for (String part : new String[] {"(startEmail): Starting Email Queue", "(GetData): Starting Get Data Process",
				"(ADT): Starting PELMETRA Discovery Process", "(AT): Starting Alerting Process",
				"(dbLogger): Starting Logging Run"}) {
			assertTrue(part, run.waitFor("log/Discovery.log", part, 60));
		}
		assertTrue(new File(run.dir, "log/Web.log").exists());
		// The embedded database is created under the DeviceDB name that RunFolder writes to
		// settings.xml.
		assertTrue(new File(run.dir, "DeviceDB/DeviceDB.h2.db").exists());
	}

	@Test
	public void b_appInfoAndUnknownRoute() throws Exception {
		String info = run.get("/api/getAppInfo/");
		assertTrue(info, info.contains("<utility>Device ManageR</utility>") && info.contains("<version>1.0</version>"));
		String none = run.get("/api/nothing/");
		// An unknown route gives HTTP 404, with the code repeated in the body.
		assertEquals(404, run.lastStatus);
		assertTrue(none, none.contains("<code>404</code>"));
	}

	@Test
	public void c_secondStartFindsTheRunningServer() throws Exception {
		Process second = run.launch("start");
		boolean ended = second.waitFor(60, TimeUnit.SECONDS);
		// Forces the process down in case it outlived the wait, so a failing test leaves no extra
		// server; a process that has already ended is unaffected.
		second.destroyForcibly();
		assertTrue(ended);
		// Exit code 1 and the log line show that the second start found the first server, which
		// must still answer afterwards.
		assertEquals(1, second.exitValue());
		assertTrue(run.file("log/Startup.log").contains("Device ManageR was already running"));
		run.get("/data.txt");
		assertEquals(200, run.lastStatus);
	}

	@Test
	public void d_openWithoutBrowserIsLogged() throws Exception {
		Process open = run.launch("open");
		assertTrue(open.waitFor(60, TimeUnit.SECONDS));
		// With no browser available, the failure is logged and names BrowserLauncher's openURL.
		assertTrue(run.file("log/Startup.log").contains("in Method (openURL) of Class: com.pelmetra.manager.util.BrowserLauncher"));
	}

	@Test
	public void e_restartAnswersAgain() throws Exception {
		assertTrue(run.get("/api/setServer/?action=restart").contains("<code>200</code>"));
		assertTrue(run.waitFor("log/Discovery.log", "Finished restarting process.", 120));
		assertTrue(run.get("/api/getAppInfo/").contains("Device ManageR"));
	}

	@Test
	public void f_stopEndsTheProcess() throws Exception {
		assertTrue(run.get("/api/setServer/?action=stop").contains("Stop web server process received."));
		assertTrue(run.process.waitFor(120, TimeUnit.SECONDS));
		// A stop request ends the process with code 0; end() then kills a process that has already
		// ended.
		assertEquals(0, run.process.exitValue());
	}

	@Test
	public void g_delayedStart() throws Exception {
		// Its own folder and port keep it apart from the stopped server's files.
		RunFolder delayed = new RunFolder("delay", 18110, "");
		try {
			delayed.start("delay", "1");
			assertTrue(delayed.file("log/Startup.log").contains("Startup Delay Complete."));
			assertFalse(delayed.get("/api/getAppInfo/").isEmpty());
		} finally {
			delayed.kill();
		}
	}
}
