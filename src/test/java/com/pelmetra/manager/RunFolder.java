package com.pelmetra.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: a fresh copy of the built run folder (DeviceManageR) with its own
 * conf/settings.xml, and MainServer started from inside it as the README's start
 * command does.
 */
public class RunFolder {

	public final File dir;
	public final int port;
	public Process process;
	/**
	 * Status of the latest get(); each call overwrites it, so read it right after the call.
	 */
	public int lastStatus;

	/**
	 * Copies the run folder to it-name and writes settings for this machine.
	 * @param settings - more settings.xml elements, may be empty
	 */
	public RunFolder(String name, int port, String settings) throws Exception {
		this.port = port;
		dir = new File("it-" + name).getAbsoluteFile();
		if (dir.exists()) {
			try (Stream<Path> s = Files.walk(dir.toPath())) {
				// Reversed order puts a directory's contents before the directory itself, because
				// a directory deletes only once it is empty.
				s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		Path from = new File("DeviceManageR").toPath();
		try (Stream<Path> s = Files.walk(from)) {
			// Files.walk yields a directory before its contents, so mkdirs runs before any file is
			// copied into it.
			for (Path p : (Iterable<Path>) s::iterator) {
				Path to = dir.toPath().resolve(from.relativize(p));
				if (Files.isDirectory(p)) to.toFile().mkdirs();
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		try (FileWriter w = new FileWriter(new File(dir, "conf/settings.xml"))) {
			// The TCP port is always port + 1, which SettingsIT checks. Extra settings go inside
			// the root element.
			w.write("<settings><http_port>" + port + "</http_port><tcp_port>" + (port + 1) + "</tcp_port>"
					+ "<disable_udp>true</disable_udp><disable_bonjour>true</disable_bonjour>"
					+ "<database><type>Embedded</type><name>DeviceDB</name></database>" + settings + "</settings>");
		}
	}

	/** Starts MainServer with the arguments and waits until it answers. */
	public RunFolder start(String... args) throws Exception {
		process = launch(args);
		// Up to 600 polls 100 ms apart, about 60 s plus request time. It stops early if the
		// process exits.
		for (int i = 0; i < 600 && process.isAlive(); i++) {
			try {
				get("/data.txt");
				// Any status other than 200 keeps it waiting.
				if (lastStatus == 200) return this;
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("MainServer did not answer on " + port);
	}

	/** Runs MainServer with the arguments from the run folder, output to out.txt. */
	public Process launch(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", "lib/*", "com.pelmetra.manager.MainServer"));
		cmd.addAll(Arrays.asList(args));
		// Appending keeps the output of earlier launches in the same folder.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.txt"))).start();
	}

	/** GET of a path on the server; the body, also for an error status (kept in lastStatus). */
	public String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(60000);
		lastStatus = c.getResponseCode();
		// getInputStream throws for a status of 400 or more. The error stream can be null when
		// there is no body.
		InputStream in = lastStatus < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** The text of a file of the run folder, "" when missing. */
	public String file(String name) throws Exception {
		File f = new File(dir, name);
		// A missing file reads as "", so waitFor keeps polling.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Waits until the file holds the text. */
	public boolean waitFor(String name, String text, int seconds) throws Exception {
		// seconds * 10 polls 100 ms apart; for example, 30 gives 300 reads of the file.
		for (int i = 0; i < seconds * 10; i++) {
			if (file(name).contains(text)) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Ends the server process. */
	public void kill() throws Exception {
		if (process != null) {
			process.destroyForcibly();
			// Waiting for the end frees the port and files before the next folder or start.
			process.waitFor();
		}
	}
}
