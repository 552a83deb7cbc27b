/*
 * Transfers one file to or from a host over TFTP using the Apache commons-net client, and reports
 * each failure as a trace plus a false result instead of throwing. The flags choose receive or
 * send and ASCII or octet mode; the client socket is opened before either branch, and each branch
 * closes the client and the local stream in a finally block.
 */
package com.pelmetra.manager.util;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.tftp.TFTPClient;

/**
 * Interface to TFTP using the Apache TFTP client.
 */
public final class Tftp {

	/**
	 * @param address IP of host to send or receive file from
	 * @param localFile Local filename
	 * @param remoteFile Remote filename
	 * @param direction -r for retrieve, anything else for send
	 * @param mode -a for ascii, anything else for octet
	 * @return True if command successful
	 */
	public static boolean tftp(InetAddress address, String localFile,
			String remoteFile, String direction, String mode) {

		// Only the exact string "-r" selects receive. A null value or any other text sends.
		final int SEND = 0, RECEIVE = 1;
		int operation = SEND;
		if ("-r".equals(direction)) {
			operation = RECEIVE;
		}

		// Only "-a" selects ASCII. The chosen value is passed as the transfer mode to receiveFile
		// or sendFile.
		final int ASCII = 0, BINARY = 1;
		int tftpType = BINARY;
		if ("-a".equals(mode)) {
			tftpType = ASCII;
		}

		TFTPClient tftp = new TFTPClient();
		// The timeout is in milliseconds, so the client waits 30 seconds for each response.
		tftp.setDefaultTimeout(30000);

		try {
			tftp.open();
		} catch (SocketException e) {
			Tracer.traceLog("TFTP", "Could not open local UDP socket: "
					+ e.getMessage(), Logger.ERROR);
			return false;
		}

		if (operation == RECEIVE) {
			FileOutputStream output = null;
			File file = new File(localFile);
			// Receiving never overwrites an existing local file. The transfer is refused before
			// any network exchange.
			if (file.exists()) {
				Tracer.traceLog("TFTP", "Local file already exists",
						Logger.ERROR);
				return false;
			}
			try {
				output = new FileOutputStream(file);
			} catch (IOException e) {
				tftp.close();
				Tracer.traceLog("TFTP", "Could not open local file for writing: "
						+ e.getMessage(), Logger.ERROR);
				return false;
			}
			try {
				tftp.receiveFile(remoteFile, tftpType, output, address);
			} catch (UnknownHostException e) {
				Tracer.traceLog("TFTP", "Could not resolve hostname: "
						+ e.getMessage(), Logger.ERROR);
				return false;
			} catch (IOException e) {
				Tracer.traceLog("TFTP", "IOException occurred while receiving file:"
						+ e.getMessage(), Logger.ERROR);
				return false;
			} finally {
				tftp.close();
				try {
					output.close();
				} catch (IOException e) {
					Tracer.traceLog("TFTP", "Error closing file:" + e.getMessage(),
							Logger.ERROR);
					return false;
				}
			}
		} else {
			FileInputStream input = null;
			try {
				input = new FileInputStream(localFile);
			} catch (IOException e) {
				tftp.close();
				Tracer.traceLog("TFTP", "Could not open local file for reading: "
						+ e.getMessage(), Logger.ERROR);
				return false;
			}
			try {
				Tracer.traceLog("TFTP", "Sending " + remoteFile + " to " + address, Logger.INFO);
				tftp.sendFile(remoteFile, tftpType, input, address);
			} catch (UnknownHostException e) {
				Tracer.traceLog("TFTP", "Could not resolve hostname: "
						+ e.getMessage(), Logger.ERROR);
				return false;
			} catch (IOException e) {
				Tracer.traceLog("TFTP", "IOException occurred while sending file: "
						+ e.getMessage(), Logger.ERROR);
				return false;
			} catch (Exception e) {
				Tracer.traceLog("TFTP", "Exception occurred while sending file: "
						+ e.getMessage(), Logger.ERROR);
				return false;
			} finally {
				tftp.close();
				try {
					input.close();
				} catch (IOException e) {
					Tracer.traceLog("TFTP", "Error closing file: "
							+ e.getMessage(), Logger.ERROR);
					return false;
				}
			}
		}
		
		// Reached only when the transfer and both closes succeeded.
		Tracer.traceLog("TFTP", "Send/Receive Complete", Logger.ERROR);
		return true;
	}
}
