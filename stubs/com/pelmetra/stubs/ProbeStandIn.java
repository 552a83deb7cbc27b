/*
 * Stand-in for the Pelmetra sensor probe hardware, for tests and hand runs of Device ManageR.
 * It speaks the probe protocols the way the manager's code uses them (not as a maker's document says):
 * - TCP (port 30718, the manager's fixed TMP_PORT): one request of up to 132 bytes, one 132-byte reply, command in
 *   byte 3: F6 (MAC at 24..29), E4 (bytes 4..7 = 00 00 01 05), E0 (settings record), E3 (name tail, HTTP port,
 *   device type at 129), FD (write settings record; kept, answered with the E0 record).
 * - HTTP: GET /getData.htm (the JSON json/devicedata/DeviceData parses), GET /cmd.cgi?action=ST&t=&a=[&id=]
 *   (signal tower lights and relays), plus /standin/state and /standin/set?key=value for tests.
 * - TFTP write requests (RFC 1350), the firmware upload; each file is saved into a folder and logged.
 * It listens only on a 127.0.0.x address and never sends anywhere but to 127.0.0.0/8 peers.
 *
 * Start: java -cp <classes> com.pelmetra.stubs.ProbeStandIn 127.0.0.5 [tcpPort=30718] [httpPort=80]
 *        [tftpPort=69, 0 = off] [stateFile, - = none] [tftpDir=tftp-received]
 * The manager always uses TCP 30718 and TFTP 69, and SignalTowerAction sends cmd.cgi to port 80 whatever the HTTP
 * port E3 reports, so for a full run use those ports (root, or a lowered net.ipv4.ip_unprivileged_port_start).
 * The state file is a java properties file with any of the keys of defaults() below; it is re-read on every
 * request and applied whenever its content changed, so readings can be set to trip and clear alerts. A sensor's
 * own "alarm" flag (4 = in alarm, which marks the whole device alerting) is 4 when its reading leaves its
 * low/high limits, or is forced with <sensor>.alarm=4 (an empty value lifts the force).
 */
package com.pelmetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

public class ProbeStandIn {
	final InetAddress addr;
	final int tcpPort, httpPort, tftpPort;
	final File stateFile, tftpDir;
	final Properties st = new Properties();
	final byte[] record = new byte[120];	// bytes 4..123 of the settings record as last written by FD
	final List<String> received = new ArrayList<>();
	byte[] lastFile;
	int served;

	ProbeStandIn(InetAddress addr, int tcpPort, int httpPort, int tftpPort, File stateFile, File tftpDir) {
		this.addr = addr; this.tcpPort = tcpPort; this.httpPort = httpPort; this.tftpPort = tftpPort;
		this.stateFile = stateFile; this.tftpDir = tftpDir;
		defaults();
	}

	public static void main(String[] a) throws Exception {
		if (a.length < 1 || !a[0].matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			System.err.println("usage: ProbeStandIn 127.x.x.x [tcpPort=30718] [httpPort=80] [tftpPort=69|0] [stateFile|-] [tftpDir]");
			System.exit(2);
		}
		new ProbeStandIn(InetAddress.getByName(a[0]), arg(a, 1, 30718), arg(a, 2, 80), arg(a, 3, 69),
				a.length > 4 && !a[4].equals("-") ? new File(a[4]) : null, new File(a.length > 5 ? a[5] : "tftp-received")).start();
	}

	static int arg(String[] a, int i, int def) { return a.length > i && !a[i].equals("-") ? Integer.parseInt(a[i]) : def; }

	static void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [probe] " + s);
	}

	/** The state keys and their starting values; the MAC and the name follow the last bytes of the address. */
	void defaults() {
		byte[] ip = addr.getAddress();
		String[] kv = {
			"name", "PelmetraProbe" + (ip[3] & 255), "mac", String.format("00:20:4A:50:%02X:%02X", ip[2], ip[3]),
			"type", "24", "firmware", "4.1.2",
			"ip", addr.getHostAddress(), "subnetbits", "8", "gateway", "127.0.0.1", "dns", "127.0.0.1",
			"scale", "0",
			"internal.tempc", "22.50", "internal.lowc", "5", "internal.highc", "35",
			"power.status", "1", "flood.cable", "0", "flood.water", "0",
			"digital.tempc", "21.00", "digital.humid", "45", "digital.lowc", "10", "digital.highc", "30",
			"digital.lowh", "20", "digital.highh", "70",
			"meter.volts", "120.0", "meter.amps", "1.50", "meter.voltsl", "100", "meter.voltsh", "130",
			"switch.status", "0", "relay1.status", "0", "relay2.status", "0",
			"tower.RE", "0", "tower.OR", "0", "tower.GR", "0", "tower.BL", "0", "tower.WH", "0", "tower.A1", "0", "tower.A2", "0",
			"ping.ip", "127.0.0.1", "ping.status", "1",
			"wish.serial", "0020AB0000" + String.format("%02X", ip[3]), "wish.tempc", "19.50", "wish.lowc", "0", "wish.highc", "30",
			"wish.battery", "3.00", "wish.rssi", "-60", "wish.digital.tempc", "18.00", "wish.switch.status", "0",
		};
		for (int i = 0; i < kv.length; i += 2) st.setProperty(kv[i], kv[i + 1]);
	}

	void start() throws Exception {
		refresh();
		if (!get("mac").replaceAll("[:-]", "").toUpperCase().startsWith("00204A")) log("warning: MAC does not start 00:20:4A, the manager will skip it");
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(addr, tcpPort));
		HttpServer hs = HttpServer.create(new InetSocketAddress(addr, httpPort), 16);
		hs.createContext("/", this::http);
		hs.setExecutor(Executors.newCachedThreadPool());
		hs.start();
		if (tftpPort > 0) {
			DatagramSocket ds = new DatagramSocket(new InetSocketAddress(addr, tftpPort));
			thread(() -> tftp(ds));
		}
		log("probe " + get("name") + " MAC " + get("mac") + " type " + get("type") + " on " + addr.getHostAddress()
				+ ": tcp " + tcpPort + ", http " + httpPort + ", tftp " + (tftpPort > 0 ? tftpPort + " -> " + tftpDir : "off")
				+ (stateFile != null ? ", state file " + stateFile : ""));
		while (true) {
			Socket s = ss.accept();
			thread(() -> tcp(s));
		}
	}

	static void thread(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

	/** Re-reads the state file; its keys are applied when its content changed since the last read. */
	synchronized void refresh() {
		if (stateFile == null || !stateFile.isFile()) return;
		try {
			byte[] now = Files.readAllBytes(stateFile.toPath());
			if (Arrays.equals(now, lastFile)) return;
			lastFile = now;
			Properties p = new Properties();
			p.load(new InputStreamReader(new ByteArrayInputStream(now), StandardCharsets.UTF_8));
			for (String k : p.stringPropertyNames()) st.setProperty(k, p.getProperty(k).trim());
			log("state file read: " + new TreeMap<>(p));
		} catch (IOException e) {
			log("state file unreadable: " + e);
		}
	}

	String get(String k) { return st.getProperty(k, "0"); }
	double d(String k) { try { return Double.parseDouble(get(k)); } catch (NumberFormatException e) { return 0; } }
	int i(String k) { return (int) d(k); }

	// ---------------------------------------------------------------- TCP 30718

	void tcp(Socket s) {
		try (s) {
			s.setSoTimeout(300);
			InputStream in = s.getInputStream();
			byte[] q = new byte[132];
			int n = 0;
			long end = System.currentTimeMillis() + 5000;
			while (n < q.length && System.currentTimeMillis() < end) {
				try {
					int r = in.read(q, n, q.length - n);
					if (r < 0) break;
					n += r;
				} catch (SocketTimeoutException e) {
					if (n >= 4) break;	// requests are 132 bytes (130 from UpdateSettings.querySettings, 124 for FD over UDP)
				}
			}
			byte[] r = n >= 4 ? answer(q, n, s.getInetAddress()) : null;
			if (r != null) s.getOutputStream().write(r);	// one write: the manager reads the reply with a single read()
		} catch (IOException e) {
			log("tcp: " + e);
		}
	}

	synchronized byte[] answer(byte[] q, int n, InetAddress from) {
		refresh();
		int cmd = q[3] & 255;
		byte[] r = new byte[132];
		r[3] = (byte) cmd;	// no caller checks the reply's command byte; F6 is answered with F7
		String name = get("name");
		switch (cmd) {
		case 0xF6 -> { r[3] = (byte) 0xF7; System.arraycopy(mac(), 0, r, 24, 6); }
		case 0xE4 -> { r[6] = 1; r[7] = 5; }
		case 0xE0 -> settingsRecord(r);
		case 0xE3 -> {
			put(r, 106, name.length() > 8 ? name.substring(8) : "", 8);
			r[114] = (byte) httpPort;	// little-endian
			r[115] = (byte) (httpPort >> 8);
			r[129] = (byte) i("type");
		}
		case 0xFD -> {
			if (n < 124) {
				log("FD from " + from.getHostAddress() + " too short (" + n + " bytes), ignored");
				return null;
			}
			write(q);
			settingsRecord(r);
		}
		default -> {
			log(String.format("tcp command %02X from %s (%d bytes) not handled, no reply", cmd, from.getHostAddress(), n));
			return null;
		}
		}
		log(String.format("tcp %02X from %s (%d bytes) answered", cmd, from.getHostAddress(), n));
		return r;
	}

	byte[] mac() {
		String[] p = get("mac").split("[:-]");
		byte[] m = new byte[6];
		for (int k = 0; k < 6 && k < p.length; k++) m[k] = (byte) Integer.parseInt(p[k], 16);
		return m;
	}

	/** The E0 record: IP 4..7, subnet host bits 10, gateway 16..19, DNS 108..111, firmware 112..115, name 116..123. */
	void settingsRecord(byte[] r) {
		r[3] = (byte) 0xE0;
		System.arraycopy(record, 0, r, 4, 120);
		ip(r, 4, get("ip"));
		r[10] = (byte) i("subnetbits");
		ip(r, 16, get("gateway"));
		ip(r, 108, get("dns"));
		String[] fw = get("firmware").split("\\.");
		Arrays.fill(r, 112, 116, (byte) 0);
		for (int k = 0; k < fw.length && k < 4; k++) try { r[116 - fw.length + k] = (byte) Integer.parseInt(fw[k].trim()); } catch (NumberFormatException e) { }
		put(r, 116, get("name"), 8);
	}

	/** FD: keeps the written record; the named fields become the new state (firmware is not writable). */
	void write(byte[] q) {
		System.arraycopy(q, 4, record, 0, 120);
		st.setProperty("ip", ipString(q, 4));
		st.setProperty("subnetbits", String.valueOf(q[10] & 255));
		st.setProperty("gateway", ipString(q, 16));
		st.setProperty("dns", ipString(q, 108));
		String head = text(q, 116, 8), name = get("name");
		if (!head.isEmpty() && !name.startsWith(head)) st.setProperty("name", head.length() < 8 ? head : head + (name.length() > 8 ? name.substring(8) : ""));
		log("FD settings written: ip=" + get("ip") + (get("ip").equals("0.0.0.0") ? " (DHCP)" : "") + " subnetbits=" + get("subnetbits")
				+ " gateway=" + get("gateway") + " dns=" + get("dns") + " name=" + get("name") + " (still listening on " + addr.getHostAddress() + ")");
	}

	static void ip(byte[] r, int at, String ip) {
		String[] p = ip.trim().split("\\.");
		for (int k = 0; k < 4 && k < p.length; k++) try { r[at + k] = (byte) Integer.parseInt(p[k]); } catch (NumberFormatException e) { }
	}

	static String ipString(byte[] b, int at) {
		return (b[at] & 255) + "." + (b[at + 1] & 255) + "." + (b[at + 2] & 255) + "." + (b[at + 3] & 255);
	}

	static void put(byte[] r, int at, String s, int len) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, r, at, Math.min(len, b.length));
	}

	static String text(byte[] b, int at, int len) {
		int e = at;
		while (e < at + len && b[e] != 0) e++;
		return new String(b, at, e - at, StandardCharsets.US_ASCII);
	}

	// ---------------------------------------------------------------- HTTP

	void http(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), type = "text/plain", body;
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		int code = 200;
		synchronized (this) {
			refresh();
			switch (path) {
			case "/getData.htm" -> {
				type = "application/json";
				served++;
				body = json();
			}
			case "/cmd.cgi" -> {
				String key = towerKey(q.get("t")), a = q.getOrDefault("a", ""), id = q.get("id");
				if (!"ST".equalsIgnoreCase(q.get("action")) || key == null || !a.matches("[0-2]")) {
					code = 400;
					body = "bad command: " + q;
				} else if (id != null && !id.equals("1")) {
					code = 404;
					body = "no signal tower " + id;
				} else {
					st.setProperty(key, a);
					body = "OK " + key + "=" + a;
				}
				log("cmd.cgi " + q + " from " + x.getRemoteAddress().getAddress().getHostAddress() + " -> " + code + " " + body);
			}
			case "/standin/set" -> {
				q.forEach(st::setProperty);
				log("set " + q);
				body = "OK " + q + "\n";
			}
			case "/standin/state" -> {
				StringBuilder b = new StringBuilder();
				new TreeMap<>(st).forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
				body = b.append("getData.served=").append(served).append("\ntftp.received=").append(String.join(", ", received)).append('\n').toString();
			}
			case "/" -> body = "Pelmetra probe stand-in " + get("name") + " (" + get("mac") + "): /getData.htm /cmd.cgi /standin/state /standin/set\n";
			default -> {
				code = 404;
				body = "not found\n";
			}
			}
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		try (OutputStream o = x.getResponseBody()) { o.write(out); }
	}

	/** cmd.cgi t= as SignalTowerAction and HttpRelay send it: RE, OR or YE, GR, BL, WH, A1, A2, R1, R2. */
	static String towerKey(String t) {
		if (t == null) return null;
		t = t.toUpperCase();
		if (t.equals("YE")) t = "OR";
		if (t.matches("RE|OR|GR|BL|WH|A1|A2")) return "tower." + t;
		if (t.matches("R[12]")) return "relay" + t.charAt(1) + ".status";
		return null;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null) return m;
		for (String p : raw.split("&")) {
			if (p.isEmpty()) continue;
			int e = p.indexOf('=');
			m.put(dec(e < 0 ? p : p.substring(0, e)), e < 0 ? "" : dec(p.substring(e + 1)));
		}
		return m;
	}

	static String dec(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	// ---------------------------------------------------------------- getData.htm

	record Raw(String s) { public String toString() { return s; } }

	static Raw o(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int k = 0; k < kv.length; k += 2) {
			if (k > 0) b.append(',');
			Object v = kv[k + 1];
			b.append('"').append(kv[k]).append("\":");
			if (v instanceof String) b.append('"').append(((String) v).replaceAll("[^ -~]", "").replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			else if (v instanceof Double) b.append(String.format(Locale.US, "%.2f", v));
			else b.append(v);
		}
		return new Raw(b.append('}').toString());
	}

	static Raw arr(Raw... items) {
		StringBuilder b = new StringBuilder("[");
		for (Raw r : items) b.append(b.length() > 1 ? "," : "").append(r);
		return new Raw(b.append(']').toString());
	}

	static double f(double c) { return Math.round((c * 9 / 5 + 32) * 100) / 100.0; }

	/** The sensor's own alarm flag: "<s>.alarm" when set, else 4 (in alarm) outside its limits, else 0. */
	int alarm(String s, double v, double lo, double hi) {
		String forced = st.getProperty(s + ".alarm", "").trim();
		if (!forced.isEmpty()) return i(s + ".alarm");
		return v < lo || v > hi ? 4 : 0;
	}

	int alarm(String s) { return alarm(s, 0, 0, 0); }

	/** Numbering in DeviceData (type 24): internal 1-3, digital 4-5, switch 6, relays 7-8, tower 9, ping 10,
	 *  WiSH sensor 11 with its digital 12 and switch 13. */
	String json() {
		double ic = d("internal.tempc"), dc = d("digital.tempc"), dh = d("digital.humid"), wc = d("wish.tempc"), wd = d("wish.digital.tempc");
		double volts = d("meter.volts"), amps = d("meter.amps");
		double hiF = f(dc) < 80 ? 0.5 * (f(dc) + 61 + (f(dc) - 68) * 1.2 + dh * 0.094) : f(dc);
		String now = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
		Raw internal = arr(
			o("label", "Internal Sensor", "type", 16, "enabled", 1, "alarm", alarm("internal", ic, d("internal.lowc"), d("internal.highc")),
				"tempc", ic, "tempf", f(ic), "lowc", d("internal.lowc"), "highc", d("internal.highc"), "lowf", f(d("internal.lowc")), "highf", f(d("internal.highc"))),
			o("label", "Main Power", "type", "power", "alarm", alarm("power"), "status", i("power.status")),
			o("label", "Flood", "type", "flood", "alarm", alarm("flood"), "cable_status", i("flood.cable"), "flood_status", i("flood.water")));
		Raw digital = arr(
			o("label", "Digital Temp/Humidity", "type", 38, "enabled", 1,
				"alarm", Math.max(alarm("digital", dc, d("digital.lowc"), d("digital.highc")), alarm("digital", dh, d("digital.lowh"), d("digital.highh"))),
				"tempc", dc, "tempf", f(dc), "humid", dh, "heati", Math.round(hiF * 100) / 100.0, "heatic", Math.round((hiF - 32) * 500 / 9) / 100.0,
				"lowc", d("digital.lowc"), "highc", d("digital.highc"), "lowf", f(d("digital.lowc")), "highf", f(d("digital.highc")),
				"lowh", d("digital.lowh"), "highh", d("digital.highh"), "hienabled", 1),
			o("label", "Power Meter", "type", 32, "enabled", 1, "alarm", alarm("meter", volts, d("meter.voltsl"), d("meter.voltsh")),
				"volts", volts, "amps", amps, "watts", volts * amps, "va", volts * amps * 1.05,
				"voltsl", d("meter.voltsl"), "voltsh", d("meter.voltsh"), "ampsl", 0.0, "ampsh", 15.0, "wattsl", 0.0, "wattsh", 1800.0, "val", 0.0, "vah", 1900.0));
		Raw towers = arr(o("tower_id", 1, "attach_type", 7, "label", "Signal Tower 1",
			"RE", light("RE"), "OR", light("OR"), "GR", light("GR"), "BL", light("BL"), "WH", light("WH"), "A1", light("A1"), "A2", light("A2")));
		Raw wish = arr(o("index", 0, "serial", get("wish.serial"), "label", "WiSH Sensor 1", "type", 16, "enabled", 1,
			"alarm", alarm("wish", wc, d("wish.lowc"), d("wish.highc")), "updates", served, "timestamp", now,
			"battery", d("wish.battery"), "rssi", i("wish.rssi"), "tempc", wc, "tempf", f(wc),
			"lowc", d("wish.lowc"), "highc", d("wish.highc"), "lowf", f(d("wish.lowc")), "highf", f(d("wish.highc")),
			"digi_sen", arr(o("label", "WiSH Temperature", "type", 16, "enabled", 1, "alarm", alarm("wish.digital", wd, d("wish.lowc"), d("wish.highc")),
				"tempc", wd, "tempf", f(wd))),
			"swit_sen", arr(o("label", "WiSH Switch", "enabled", 1, "alarm", alarm("wish.switch"), "status", i("wish.switch.status")))));
		return o("name", get("name"), "date", now, "scale", i("scale"), "devtype", i("type"),
			"internal_sen", internal, "sensor", digital,
			"switch_sen", arr(o("label", "Door Switch", "enabled", 1, "alarm", alarm("switch"), "status", i("switch.status"))),
			"relay", arr(o("label", "Relay 1", "relay_id", 1, "status", i("relay1.status")), o("label", "Relay 2", "relay_id", 2, "status", i("relay2.status"))),
			"signal_twr", towers,
			"ping", arr(o("ip", get("ping.ip"), "label", "Ping " + get("ping.ip"), "enabled", 1, "status", i("ping.status"))),
			"wireless_sen", wish) + "\n";
	}

	Raw light(String l) { return o("enabled", 1, "status", i("tower." + l)); }

	// ---------------------------------------------------------------- TFTP (write requests only)

	void tftp(DatagramSocket ds) {
		byte[] buf = new byte[1024];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ds.receive(p);
				if (!p.getAddress().isLoopbackAddress()) continue;
				byte[] d = Arrays.copyOf(p.getData(), p.getLength());
				InetSocketAddress peer = (InetSocketAddress) p.getSocketAddress();
				if (d.length > 2 && d[0] == 0 && d[1] == 2) thread(() -> receive(d, peer));
				else send(ds, peer, error(4, "only write requests are served"));
			} catch (IOException e) {
				log("tftp: " + e);
			}
		}
	}

	void receive(byte[] wrq, InetSocketAddress peer) {
		String[] f = new String(wrq, 2, wrq.length - 2, StandardCharsets.US_ASCII).split("\0");
		String name = f.length > 0 ? f[0] : "", mode = f.length > 1 ? f[1] : "";
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(addr, 0))) {	// a new transfer ID, same address
			if (name.isEmpty() || !mode.matches("(?i)octet|netascii")) {
				send(s, peer, error(0, "bad request: " + name + " " + mode));
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] ack = {0, 4, 0, 0}, buf = new byte[1024];
			int expect = 1, tries = 0;
			send(s, peer, ack);
			s.setSoTimeout(3000);
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					if (++tries > 5) { log("TFTP " + name + " from " + peer + " timed out after " + out.size() + " bytes"); return; }
					send(s, peer, ack);
					continue;
				}
				if (!p.getSocketAddress().equals(peer)) {
					if (p.getAddress().isLoopbackAddress()) send(s, (InetSocketAddress) p.getSocketAddress(), error(5, "unknown transfer ID"));
					continue;
				}
				int op = buf[1], blk = ((buf[2] & 255) << 8) | (buf[3] & 255), len = p.getLength() - 4;
				if (buf[0] != 0 || op != 3 || len < 0) {
					log("TFTP " + name + ": transfer ended by the client (opcode " + op + ")");
					return;
				}
				if (blk == expect) {
					out.write(buf, 4, len);
					ack = new byte[] {0, 4, buf[2], buf[3]};
					send(s, peer, ack);
					tries = 0;
					expect = (expect + 1) & 0xFFFF;
					if (len < 512) break;
				} else if (blk == ((expect - 1) & 0xFFFF)) send(s, peer, ack);	// a repeated block: ACK it again
			}
			tftpDir.mkdirs();
			File dst = new File(tftpDir, name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_"));
			Files.write(dst.toPath(), out.toByteArray());
			synchronized (this) { received.add(name + " (" + out.size() + " bytes)"); }
			log("TFTP received " + name + " (" + out.size() + " bytes, " + mode + ") from " + peer.getAddress().getHostAddress() + ":" + peer.getPort() + " -> " + dst.getPath());
			s.setSoTimeout(1000);	// dally: answer a repeated last block
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					if (p.getSocketAddress().equals(peer)) send(s, peer, ack);
				}
			} catch (SocketTimeoutException e) {
				// done
			}
		} catch (IOException e) {
			log("TFTP " + name + ": " + e);
		}
	}

	static byte[] error(int code, String msg) {
		byte[] m = msg.getBytes(StandardCharsets.US_ASCII), e = new byte[m.length + 5];
		e[1] = 5;
		e[3] = (byte) code;
		System.arraycopy(m, 0, e, 4, m.length);
		return e;
	}

	static void send(DatagramSocket s, InetSocketAddress to, byte[] b) throws IOException {
		if (to.getAddress().isLoopbackAddress()) s.send(new DatagramPacket(b, b.length, to));
	}
}
