package com.pelmetra.manager.plugins.discovery;

import org.java.plugin.Plugin;

/**
 * Core plugin class for the discovery plugin; it needs no work on start or stop.
 */
public class PluginCore extends Plugin {
	

	/* (non-Javadoc)
	 * @see org.java.plugin.Plugin#doStart()
	 */
	@Override
	protected void doStart() throws Exception {

		
	}

	/* (non-Javadoc)
	 * @see org.java.plugin.Plugin#doStop()
	 */
	@Override
	protected void doStop() throws Exception {
		

	}


}
