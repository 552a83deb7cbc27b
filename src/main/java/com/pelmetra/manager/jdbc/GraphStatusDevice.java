/*
 * Mutable status record for one graphing job. Name, IP and MAC are fixed at construction,
 * alongside progress, message, error message and code. Progress starts at 0.00 and grows by
 * progInc on each incProgress call. progInc is 0.0 until setProgIncrement is called, so earlier
 * increments change nothing.
 */
package com.pelmetra.manager.jdbc;

import com.pelmetra.manager.util.Format;

public class GraphStatusDevice {
		private String name;
		private String ip;
		private String mac;
		private double progress;
		private String message;
		private String errMessage;
		private int code;
		private double progInc;
		
		public GraphStatusDevice(String mac, String ip, String name) {
			this.mac = mac;
			this.progress = 0.00;
			this.ip = ip;
			this.name = name;
			this.message = "Graphing Device";
			this.errMessage = "None";
			this.code = 0;
		}
		
		public void incProgress() {
			// With an increment of 0.25, four calls reach exactly 1.0, which
			// GraphStatus.checkGraphs treats as finished.
			this.progress += this.progInc;
		}
		
		public void setProgIncrement(double increment) {
			this.progInc = increment;
		}
		
		public void setProgress(double prog) {
			this.progress = prog;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getIP() {
			return this.ip;
		}
		
		public String getMac() {
			return this.mac;
		}
		
		public String getProgress() {
			// The formatted text is what checkGraphs compares against "1.00".
			return Format.formatDouble(this.progress);
		}
		
		public double getProgressVal() {
			return this.progress;
		}
		
		public String getMessage() {
			return this.message;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
		
		public String getErrMessage() {
			return this.errMessage;
		}
		
		public int getCode() {
			return this.code;
		}
		
		public void setCode(int code) {
			this.code = code;
		}
		
	}
