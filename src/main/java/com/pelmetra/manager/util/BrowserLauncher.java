package com.pelmetra.manager.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher {

	/**
	 * Opens the given URL in the default browser.
	 * @param url - the address to open
	 * @throws IOException when no browser can be started
	 */
	public static void openURL(String url) throws IOException {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
			throw new IOException("Could not open browser: " + e.getMessage());
		}
		Runtime.getRuntime().exec(new String[] {"xdg-open", url});
	}
}
