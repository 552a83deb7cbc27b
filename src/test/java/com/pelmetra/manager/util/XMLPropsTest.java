/*
 * Round-trips XMLProps through store and load, and reads lists of named children from XML files,
 * including from a file that does not exist.
 */
package com.pelmetra.manager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/** Settings files: nested XML to dotted keys and back, and the lists of conf files. */
public class XMLPropsTest {

	@Test
	public void storedSettingsLoadBackWithTheirKeys() throws Exception {
		XMLProps props = new XMLProps();
		// Nested tags are flattened into dot-joined keys, starting from the root.
		props.load(new ByteArrayInputStream("<settings><http_port>8080</http_port><smtp><mailserver1><server>127.0.0.1</server></mailserver1></smtp></settings>".getBytes()), " ");
		assertEquals("127.0.0.1", props.getProperty("settings.smtp.mailserver1.server"));
		props.setProperty("settings.axis.MTI3QTBBMEExMA==.us", "cm9vdA==");
		// A value holding < and & must be escaped when stored so it loads back unchanged, which
		// the equality of the two property sets checks.
		props.setProperty("settings.log_interval", "a < b & c");
		StringWriter out = new StringWriter();
		props.store(new PrintWriter(out), " ");
		XMLProps back = new XMLProps();
		back.load(new ByteArrayInputStream(out.toString().getBytes("UTF-8")), " ");
		assertEquals(props, back);
	}

	@Test
	public void listOfAFileIsItsRootsChildrenOrEmpty() throws Exception {
		com.pelmetra.manager.logger.Tracer.startLog();
		File f = File.createTempFile("pings", ".xml");
		java.nio.file.Files.write(f.toPath(), "<pings number=\"2\"><ping id=\"1\"/><other/><ping id=\"2\"/></pings>".getBytes());
		// Only the root's two ping children count, and the other element is skipped.
		assertEquals(2, new XMLProps().getList(f, "ping").size());
		// A file that does not exist gives an empty list, not an exception.
		assertTrue(new XMLProps().getList(new File(f.getPath() + ".missing"), "ping").isEmpty());
		f.delete();
	}
}
