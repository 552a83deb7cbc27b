/*
 * Tracks graphing jobs in a static, synchronized map sorted by timestamp string, so every
 * GraphStatus instance sees the same entries. Each entry is a GraphStatusDevice holding progress,
 * message and code. Callers add an entry with addGraph and update it by timestamp through
 * incProgress, setProgress, updateMessage and updateCode. checkGraphs drops entries whose progress
 * has reached 1.00.
 */
package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class GraphStatus {
	// graphing devices keyed by timestamp
	private static final SortedMap<String, GraphStatusDevice> graphs = Collections.synchronizedSortedMap(new TreeMap<String, GraphStatusDevice>());
	
	public GraphStatus() {
	}
	
	public void addGraph(String timestamp, String mac, String ip, String name) {
		// An existing timestamp is never overwritten; a duplicate only produces a trace message.
		if(!checkGraph(timestamp))
			graphs.put(timestamp, new GraphStatusDevice(mac, ip, name));
		else Tracer.traceLog("GraphStatus.AddDevice","Timesamp ("+timestamp + ") was already in list!",Logger.INFO);
	}
	
	public boolean checkGraph(String timestamp) {
		synchronized (graphs) {
		
		// A null timestamp counts as absent.
		if(timestamp == null)
			return false;
		else
			return graphs.containsKey(timestamp);
		} // end synch
	}
	
	public void checkGraphs() {
		if(!graphs.isEmpty()) {
			// Iterating a synchronized map's view requires holding the map's lock, and removing
			// through the iterator avoids a ConcurrentModificationException.
			synchronized (graphs) {
				Iterator<String> keys = graphs.keySet().iterator();
				while(keys.hasNext()) {
					GraphStatusDevice x = graphs.get(keys.next());
					// An entry counts as done when either its formatted progress equals "1.00" or
					// its raw value is at least 1.00.
					if(x.getProgress().compareTo("1.00") == 0 || x.getProgressVal() >= 1.00) 
						keys.remove();
				}
			}
		}
	}
	
	public int getNumGraphs() {
		return graphs.size();
	}
	
	public boolean removeGraphs(String timestamp) {
		return (((GraphStatusDevice)graphs.remove(timestamp)) != null);
	}
	
	/**
	 * Returns the live shared map, not a copy; callers must synchronize on it while iterating.
	 */
	public SortedMap<String, GraphStatusDevice> getGraphingDevices() {
		return graphs;
	}
	
	public GraphStatusDevice getGraphingDevice(String timestamp) {
		return (GraphStatusDevice)(graphs.get(timestamp));
	}
	
	public void incProgress(String timestamp) {
		// The timestamp must already be present, because get returns null for an unknown key and
		// the next call then throws.
		GraphStatusDevice x = getGraphingDevice(timestamp);
		x.incProgress();
		// The device was already changed in place; putting it back replaces the value with the
		// same object.
		graphs.put(timestamp,x);
	}
	
	public void setProgress(String timestamp,double val) {
		if(timestamp != null) {
			GraphStatusDevice x = getGraphingDevice(timestamp);
			x.setProgress(val);
			graphs.put(timestamp,x);
		}
	}
	
	public String getProgress(String timestamp) {
		GraphStatusDevice x = getGraphingDevice(timestamp);
		return x.getProgress();
	}
	
	public void updateMessage(String timestamp, String type) {
		if(timestamp != null) {
			// Only a null timestamp is guarded against; an unknown timestamp still yields a null
			// device here.
			GraphStatusDevice x = getGraphingDevice(timestamp);
			x.setMessage(type);
		}
	}
	
	public void updateCode(String timestamp, int code) {
		if(timestamp != null) {
			GraphStatusDevice x = getGraphingDevice(timestamp);
			x.setCode(code);
		}
	}
	
	

}
