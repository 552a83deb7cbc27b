package com.pelmetra.manager;

import java.io.File;
import java.net.Socket;

/**
 * Test helper: starts the device stand-ins of stubs/ as their own processes,
 * as the README's commands do, on a 127.0.0.x address.
 */
public class StandIns {

	/** Starts the probe stand-in: TCP 30718, the given HTTP port (waited for: it opens after TCP), TFTP off unless tftpPort > 0. */
	public static Process probe(String ip, int httpPort, int tftpPort, File stateFile, File tftpDir) throws Exception {
		// The TCP port is always 30718. "-" means no state file.
		return start(ip, httpPort, "com.pelmetra.stubs.ProbeStandIn", ip, "30718", "" + httpPort, "" + tftpPort,
				stateFile == null ? "-" : stateFile.getPath(), tftpDir == null ? "tftp-received" : tftpDir.getPath());
	}

	/** Starts the camera stand-in on the given HTTP port with user root, password root. */
	public static Process camera(String ip, int httpPort, File stateFile) throws Exception {
		return start(ip, httpPort, "com.pelmetra.stubs.CameraStandIn", ip, "" + httpPort, "root", "root",
				stateFile == null ? "-" : stateFile.getPath());
	}

	private static Process start(String ip, int port, String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = "java";
		cmd[1] = "-cp";
		// The child gets the test JVM's class path, so the stubs classes load.
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(args[0].substring(args[0].lastIndexOf('.') + 1) + "-" + ip + ".out")).start();
		// Up to 100 connection attempts 100 ms apart, about 10 s. The socket closes at once.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(ip, port)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// A failed start leaves no process behind.
		p.destroy();
		throw new IllegalStateException("stand-in did not start on " + ip + ":" + port);
	}
}
