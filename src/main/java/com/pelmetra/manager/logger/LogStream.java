/*
 * Sends text written to a PrintStream into the email log, not into the stream it wraps. Each print
 * and println overload turns its argument into a String and passes it to print(String).
 * PrintStream then encodes that text and hands the bytes to write(byte[], int, int). That method
 * strips carriage returns, splits the text on line feeds and passes each non-blank piece to
 * Logger.traceEmail. Logger.createEmailLog must run first, because traceEmail writes through the
 * writer it creates.
 */
package com.pelmetra.manager.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * PrintStream that forwards the written text, line by line, to the email log.
 */
public class LogStream extends PrintStream {
	public LogStream(File file) throws FileNotFoundException {
		super(file);
	}

	public LogStream(OutputStream out) {
		super(out);
	}

	public boolean checkError() {
		return super.checkError();
	}

	public void close() {
		super.close();
	}

	public void flush() {
		super.flush();
	}

	public void print(boolean b) {
		print(String.valueOf(b));
	}

	public void print(char ch) {
		print(String.valueOf(ch));
	}

	public void print(char[] charArray) {
		print(String.valueOf(charArray));
	}

	public void print(double _double) {
		print(String.valueOf(_double));
	}

	public void print(float _float) {
		print(String.valueOf(_float));
	}

	public void print(int i) {
		print(String.valueOf(i));
	}

	public void print(long l) {
		print(String.valueOf(l));
	}

	public void print(Object obj) {
		print(String.valueOf(obj));
	}

	/**
	 * PrintStream's own text path ends in write(byte[], int, int) below.
	 */
	public void print(String str) {
		super.print(str); 
	}

	/**
	 * Left empty, so a bare line break adds no entry; traceEmail already puts each entry on its
	 * own line.
	 */
	public void println() {
	}

	public void println(boolean x) {
		println(String.valueOf(x));
	}

	public void println(char x) {
		println(String.valueOf(x));
	}

	public void println(char[] x) {
		println(String.valueOf(x));
	}

	public void println(double x) {
		println(String.valueOf(x));
	}

	public void println(float x) {
		println(String.valueOf(x));
	}

	public void println(int x) {
		println(String.valueOf(x));
	}

	public void println(long x) {
		println(String.valueOf(x));
	}

	public void println(Object x) {
		println(String.valueOf(x));
	}

	/**
	 * Empty text and a single space are dropped, while null goes on and prints as "null". No line
	 * separator is added here.
	 */
	public void println(String x) {
		if (x == null || (x.compareToIgnoreCase("") != 0 && x.compareToIgnoreCase(" ") != 0)) {
			print(x);
		}
	}

	protected void setError() {
		super.setError();
	}

	public void write(byte[] buf, int off, int len) {
		String currentString = new String(buf, off, len);
		currentString = currentString.replaceAll("\r", "");
		
		do {
			currentString = currentString.replace('\r', ' ');
		} while (currentString.indexOf(13) > 0);
		
		String nextString;

		// Example: "ab\ncd" logs "ab" in the loop, then "cd" as the tail. "ab\n" logs only "ab",
		// because its tail is empty.
		if (currentString.compareToIgnoreCase("") != 0) {
			// log each complete line separately
			if (currentString.indexOf(10) > 0) {
				do {
					if (currentString.indexOf(10) > 0) {
						nextString = (currentString.substring(0, currentString.indexOf(10))).replaceAll("\n", "");
						
						do {
							nextString = nextString.replace('\n', ' ');
						} while (nextString.indexOf(10) > 0);
						
						Logger.traceEmail(nextString);
					}
					currentString = currentString.substring(currentString.indexOf(10) + 1);
				} while (currentString.indexOf(10) > 0);
			}

			nextString = currentString.replaceAll("\n", "");
			
			do {
				nextString = nextString.replace('\n', ' ');
			} while (nextString.indexOf(10) > 0);
			
			if (nextString.compareToIgnoreCase("") != 0 && nextString.compareToIgnoreCase(" ") != 0 && nextString.compareToIgnoreCase("\n") != 0) {
				Logger.traceEmail(nextString);
			}
		}

	}

	/**
	 * Logs the byte's decimal value, such as 65 for 'A', rather than the character.
	 */
	public void write(int b) {
		Logger.traceEmail(String.valueOf(b));
	}

	/**
	 * Logs the whole buffer as one entry, with no stripping or line splitting.
	 */
	public void write(byte[] buf) {
		if (buf.length > 0) {
			String currentString = new String(buf, 0, buf.length);
			if (currentString.compareToIgnoreCase("") != 0) {
				Logger.traceEmail(currentString);
			}
		}
	}

}
