package com.pelmetra.manager.util;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Iterator;

/**
 * Object stream that resolves each class through the loaders registered with MainServer and
 * MainDiscovery before the default lookup.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream {

	/**The class loader most recently tried while resolving a class.*/
	private ClassLoader classLoader;
	
	/**
	 * Creates a new <code>ObjectInputStream</code> from an incoming <code>InputStream</code>.
	 * @param in The incoming input stream. 
	 * @throws IOException Upon an I/O error.
	 */
	public ClassLoaderObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Returns a reference to the requested <code>Class</code>.
	 * @param osc The Class description of the requested class.
	 * @return A reference to the <code>Class</code>.
	 * @throws IOException If an I/O error occurs.
	 * @throws ClassNotFoundException If the requested <code>Class</code> is not found.
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass osc) 
			throws IOException, ClassNotFoundException {
		boolean answer = true;
		// Server loaders are tried before discovery loaders, so a name both can load resolves
		// through a server loader.
		for(Iterator fileIter = MainServer.getLoaders().keySet().iterator(); 
				fileIter.hasNext() && answer == true; ) {
			String strFile = (String)fileIter.next();
			classLoader = (ClassLoader)MainServer.getLoaders().get(strFile);
			try {
				// False keeps the class's static initializers from running here. Any exception
				// from one loader just moves on to the next.
				return Class.forName(osc.getName(), false, classLoader);
			} catch(ClassNotFoundException cnfe) {
				continue;
			} catch(Exception exc) {
				continue;
			}
		}
		
		for(Iterator fileIter = MainDiscovery.getLoaders().keySet().iterator(); 
				fileIter.hasNext() && answer == true; ) {
			String strFile = (String)fileIter.next();
			classLoader = (ClassLoader)MainDiscovery.getLoaders().get(strFile);
			try {
				return Class.forName(osc.getName(), false, classLoader);
			} catch(ClassNotFoundException cnfe) {
				continue;
			} catch(Exception exc) {
				continue;
			}
		}

			
		Tracer.traceLog("ClassLoaderObjectInputStream", "Unable to find class loader for " + osc.getName());
		// Reached only when no registered loader knows the name. The default lookup still throws
		// ClassNotFoundException if it fails.
		return super.resolveClass(osc);
	}

}
