/*
 * Checks that RunCommand.exe finishes and returns true for a shell script that writes 300000 bytes
 * to its error stream.
 */
package com.pelmetra.manager.util;

import static org.junit.Assert.assertTrue;

import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** An outside command, as the BOOTP recovery runs arp. */
public class RunCommandTest {

	/**
	 * The 30000 ms timeout turns a hang into a test failure.
	 */
	@Test(timeout = 30000)
	public void aCommandWritingMuchToItsErrorStreamEnds() throws Exception {
		Tracer.startLog();
		File script = File.createTempFile("errors", ".sh");
		script.deleteOnExit();
		// The output is far larger than a typical pipe buffer, which blocks the process unless its
		// error stream is read.
		Files.write(script.toPath(), "yes error | head -c 300000 >&2\necho done\n".getBytes());
		assertTrue(RunCommand.exe("sh " + script.getAbsolutePath()));
	}
}
