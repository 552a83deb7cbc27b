package com.pelmetra.manager.util;

import com.pelmetra.manager.applet.SettingsUtilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static formatting and conversion helpers.
 */
public class Format {

	private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

	/** Two hex digits of a byte. */
	public static String byteToHex(byte b) {
		return String.format("%02X", b & 0xff);
	}

	/** Dotted IP string to bytes. */
	public static byte[] formatIP(String ip) {
		return SettingsUtilities.formatIP(ip);
	}

	/** IP bytes to a dotted string. */
	public static String formatIP(byte[] ip) {
		return SettingsUtilities.formatIP(ip);
	}

	/** Whether the string is a dotted IPv4 address. */
	public static boolean validateIP(String ip) {
		return SettingsUtilities.validateIP(ip);
	}

	/** Whether the string is a MAC address such as 00-20-4A-01-02-03. */
	public static boolean validateMAC(String mac) {
		return mac != null && mac.matches("([0-9A-Fa-f]{2}[-:]){5}[0-9A-Fa-f]{2}");
	}

	/** Subnet mask bytes to the subnet bits used by the devices. */
	public static byte convertSubnetMask(byte[] mask) {
		return SettingsUtilities.convertSubnetMask(mask);
	}

	/** MAC string "aa-bb-cc-dd-ee-ff" to bytes. */
	public static byte[] getHWAddr(String mac) {
		String[] parts = mac.split("[-:]");
		byte[] addr = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			addr[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return addr;
	}

	/** MAC bytes (the first six) to "aa-bb-cc-dd-ee-ff". */
	public static String getHWAddrStr(byte[] mac) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 6 && i < mac.length; i++) {
			if (i > 0) sb.append("-");
			sb.append(byteToHex(mac[i]).toLowerCase());
		}
		return sb.toString();
	}

	/** A number with two decimals and a dot, whatever the locale. */
	public static String formatDouble(double d) {
		return new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(d);
	}

	/** A database time stamp "yyyy-MM-dd HH:mm:ss" as "MM/dd/yyyy HH:mm:ss". */
	public static String formatTime(String time) {
		try {
			return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
		} catch (Exception e) {
			return time;
		}
	}

	/** Celsius to Fahrenheit. */
	public static double convertCtoF(double c) {
		return c * 9.0 / 5.0 + 32.0;
	}

	/** Fahrenheit to Celsius. */
	public static double convertFtoC(double f) {
		return (f - 32.0) * 5.0 / 9.0;
	}

	/** English day name to 1 (Sunday) .. 7 (Saturday), -1 when unknown. */
	public static int dayToInt(String day) {
		for (int i = 0; i < DAYS.length; i++) {
			if (DAYS[i].equalsIgnoreCase(day.trim())) return i + 1;
		}
		return -1;
	}
}
