package com.pelmetra.manager.util;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The purpose of this class is to perform a deep copy on a JAVA Object, this way there won't be any
 * references to the other object.
 */
public class UnoptimizedDeepCopy {

	/**
	 * Make a deep copy of the object passed in.
	 * 
	 * @param orig The object that is to be deep copied
	 * @return A deep copy of the object passed in.
	 */
	public static Object copy(Object orig) {

		// orig and everything it references must be serializable. A null orig is written and read
		// back as null.
		Object obj = null;
		boolean needToDoAgain = false;	
		int iterations = 0;

		// Write out the object to byte array, and read it back in
		// will generate serialized version of the object
		try {

			// Write the object out to a byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(orig);
			out.flush();
			out.close();

			// Make an input stream from the byte array and read
			// a copy of the object back in.
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(bos.toByteArray()));
			obj = in.readObject();
		} catch (IOException e) {
            if (orig != null) {
                Tracer.traceLog("Deep Copy", "attempted to copy: " + orig.getClass().toString(), Logger.DEBUG);
            }
			Tracer.traceLog("Deep Copy", "IOException occured within deep copy.", Logger.DEBUG);
            Logger.writeJava(e.getStackTrace(), e.getMessage());
			needToDoAgain = true;
		} catch (ClassNotFoundException cnfe) {
            needToDoAgain = true;
		}

		// The second attempt serializes orig again and reads it with ClassLoaderObjectInputStream,
		// for classes the plain stream could not resolve. A NotSerializableException fails in the
		// same way both times.
		if (needToDoAgain) {
			try {

				// Write the object out to a byte array
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bos);
				out.writeObject(orig);
				out.flush();
				out.close();

				// Make an input stream from the byte array and read
				// a copy of the object back in.
				ClassLoaderObjectInputStream in = new ClassLoaderObjectInputStream(
						new ByteArrayInputStream(bos.toByteArray()));

				obj = in.readObject();
			} catch (IOException e) {
				Tracer.traceLog("Deep Copy", "IOException occured within deep copy.", Logger.DEBUG);
                Logger.writeJava(e.getStackTrace(), e.getMessage());
			} catch (ClassNotFoundException cnfe) {
                Logger.writeJava(cnfe.getStackTrace(), cnfe.getMessage());
			}
		}

		Tracer.traceLog("Deep Copy", "After attempt to copy the object it failed: " + iterations + " times", Logger.DEBUG);

		// Null when both attempts failed.
		return obj;
	}
}
