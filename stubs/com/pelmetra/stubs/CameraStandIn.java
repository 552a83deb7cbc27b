/*
 * Stand-in for the Axis network camera (VAPIX over HTTP), for tests and hand runs of Device ManageR.
 * It answers what the manager's code sends (AxisFeatures, AXISDiscovery, AxisImagePullAction):
 * - /axis-cgi/admin/param.cgi and /axis-cgi/operator/param.cgi: action=list&group=G[,G2] answers
 *   "root.Group.Param=Value" lines (or "# Error: ..." with no '=', as findIndex expects for a missing index);
 *   action=add&group=G&template=T&G.X.Param=... stores the params under the next free index Xn and answers "Xn OK";
 *   action=update&Key=Value changes known params; action=remove&group=G drops them.
 * - /axis-cgi/jpg/image.cgi?resolution=WxH&compression=&date=1&clock=1: a JPEG drawn with javax.imageio on request.
 * - HTTP Basic authentication on /axis-cgi/ (the manager's commons-httpclient answers a 401 challenge; the realm
 *   starts "AXIS", which AxisFeatures.checkCamera checks).
 * - /standin/motion[?to=127.0.0.1:8085][&message=...]: sends a motion event like the camera's TCP action: it
 *   connects from this camera's address to the manager's tcp_port, writes the message line and half-closes.
 *   Without to= it uses the TCP event server the manager configured (forced to 127.0.0.1 if it is not 127.x).
 * - /standin/state and /standin/set?Key=Value (no authentication) to read and change params in tests.
 * It listens only on a 127.0.0.x address and never sends anywhere but to 127.0.0.0/8.
 *
 * Start: java -cp <classes> com.pelmetra.stubs.CameraStandIn 127.0.0.6 [httpPort=80] [user=root] [pass=root] [stateFile]
 * (a TCP scan adds cameras only on port 80 with root/root: AXISDiscovery.manualAdd -> AxisFeatures.addCamera(ip, 80)).
 * The state file (optional) is a java properties file of params without "root.", e.g.
 * Network.Bonjour.FriendlyName=Lobby, Properties.Motion.Motion=no; it is re-read on every request and applied when
 * its content changed. Params the manager adds live in memory (see /standin/state).
 */
package com.pelmetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;

public class CameraStandIn {
	final InetAddress addr;
	final int port;
	final String user, pass;
	final File stateFile;
	final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);	// VAPIX names are not case-sensitive
	byte[] lastFile;
	int images, events;

	CameraStandIn(InetAddress addr, int port, String user, String pass, File stateFile) {
		this.addr = addr; this.port = port; this.user = user; this.pass = pass; this.stateFile = stateFile;
		byte[] ip = addr.getAddress();
		String mac = String.format("00:40:8C:CA:%02X:%02X", ip[2], ip[3]), serial = mac.replace(":", "");
		String[] kv = {
			"Brand.Brand", "AXIS", "Brand.ProdFullName", "AXIS M1011 Network Camera", "Brand.ProdNbr", "M1011",
			"Network.Bonjour.Enabled", "yes", "Network.Bonjour.FriendlyName", "AXIS M1011 - " + serial,
			"Network.eth0.IPAddress", addr.getHostAddress(), "Network.eth0.MACAddress", mac,
			"Properties.Firmware.Version", "5.20.1", "Properties.Image.Resolution", "640x480,480x360,320x240,160x120",
			"Properties.Motion.Motion", "yes", "Properties.System.SerialNumber", serial,
		};
		for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
	}

	public static void main(String[] a) throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (a.length < 1 || !a[0].matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			System.err.println("usage: CameraStandIn 127.x.x.x [httpPort=80] [user=root] [pass=root] [stateFile]");
			System.exit(2);
		}
		CameraStandIn c = new CameraStandIn(InetAddress.getByName(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 80,
				a.length > 2 ? a[2] : "root", a.length > 3 ? a[3] : "root", a.length > 4 ? new File(a[4]) : null);
		c.start();
	}

	static void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [camera] " + s);
	}

	void start() throws IOException {
		refresh();
		jpeg(Collections.emptyMap());	// fails here, not on the first request, if no JPEG writer is available
		HttpServer hs = HttpServer.create(new InetSocketAddress(addr, port), 16);
		hs.createContext("/", this::http);
		hs.setExecutor(Executors.newCachedThreadPool());	// the manager pulls an image while a motion event is open
		hs.start();
		log("camera " + get("Network.Bonjour.FriendlyName") + " MAC " + get("Network.eth0.MACAddress") + " on http://"
				+ addr.getHostAddress() + ":" + port + " user " + user + " realm " + realm() + (stateFile != null ? ", state file " + stateFile : ""));
	}

	synchronized String get(String k) { return params.getOrDefault(k, ""); }

	String realm() { return "AXIS_" + get("Network.eth0.MACAddress").replaceAll("[:-]", "").toUpperCase(); }

	/** Re-reads the state file; its params are applied when its content changed since the last read. */
	synchronized void refresh() {
		if (stateFile == null || !stateFile.isFile()) return;
		try {
			byte[] now = Files.readAllBytes(stateFile.toPath());
			if (Arrays.equals(now, lastFile)) return;
			lastFile = now;
			Properties p = new Properties();
			p.load(new InputStreamReader(new ByteArrayInputStream(now), StandardCharsets.UTF_8));
			for (String k : p.stringPropertyNames()) params.put(strip(k), p.getProperty(k).trim());
			log("state file read: " + new TreeMap<>(p));
		} catch (IOException e) {
			log("state file unreadable: " + e);
		}
	}

	static String strip(String k) { return k.regionMatches(true, 0, "root.", 0, 5) ? k.substring(5) : k; }

	void http(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = ProbeStandIn.query(x.getRequestURI().getRawQuery());
		refresh();
		try {
			if (path.startsWith("/axis-cgi/")) {
				String who = authorized(x);
				if (who != null) {
					if (!who.isEmpty()) log(x.getRequestURI() + " -> 401 (" + who + ")");	// no credentials: the usual first leg
					x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm() + "\"");
					reply(x, 401, "text/html", "<HTML><BODY><H1>401 Unauthorized</H1></BODY></HTML>\n");
				} else if (path.equals("/axis-cgi/admin/param.cgi") || path.equals("/axis-cgi/operator/param.cgi")) {
					String body = param(q);
					log(x.getRequestURI() + " -> " + body.trim().replace("\n", " | "));
					reply(x, 200, "text/plain", body);
				} else if (path.equals("/axis-cgi/jpg/image.cgi")) {
					byte[] jpg = jpeg(q);
					log("image.cgi " + q + " -> " + jpg.length + " bytes");
					x.getResponseHeaders().set("Content-Type", "image/jpeg");
					x.sendResponseHeaders(200, jpg.length);
					try (OutputStream o = x.getResponseBody()) { o.write(jpg); }
				} else reply(x, 404, "text/plain", "Not found\n");
			} else if (path.equals("/standin/motion")) {
				String r = motion(q);
				log("motion: " + r);
				reply(x, r.startsWith("sent") ? 200 : 409, "text/plain", r + "\n");
			} else if (path.equals("/standin/set")) {
				synchronized (this) { q.forEach((k, v) -> params.put(strip(k), v)); }
				log("set " + q);
				reply(x, 200, "text/plain", "OK " + q + "\n");
			} else if (path.equals("/standin/state")) {
				reply(x, 200, "text/plain", list(null) + "standin.images=" + images + "\nstandin.events=" + events + "\n");
			} else if (path.equals("/")) {
				reply(x, 200, "text/plain", "Axis camera stand-in " + get("Network.Bonjour.FriendlyName") + ": /axis-cgi/... /standin/motion /standin/state /standin/set\n");
			} else reply(x, 404, "text/plain", "Not found\n");
		} catch (RuntimeException e) {
			log(x.getRequestURI() + ": " + e);
			reply(x, 500, "text/plain", "# Error: " + e + "\n");
		}
	}

	/** @return null when the Basic credentials match, "" when none came, else what was tried (for the log) */
	String authorized(HttpExchange x) {
		String h = x.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return "";
		String up;
		try { up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.ISO_8859_1); } catch (IllegalArgumentException e) { return "bad header"; }
		return up.equals(user + ":" + pass) ? null : "wrong credentials for user '" + up.split(":", 2)[0] + "'";
	}

	static void reply(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
	}

	// ---------------------------------------------------------------- param.cgi

	synchronized String param(Map<String, String> q) {
		String action = q.getOrDefault("action", "").toLowerCase(), group = strip(q.getOrDefault("group", ""));
		if (action.equals("list")) {
			if (group.isEmpty()) return list(null);
			StringBuilder b = new StringBuilder();
			for (String g : group.split(",")) {
				String l = list(strip(g.trim()));
				b.append(l.isEmpty() ? "# Error: Error -1 getting param in group '" + g.trim() + "'\n" : l);
			}
			return b.toString();
		}
		if (action.equals("add")) {
			String letter = null;
			Map<String, String> add = new LinkedHashMap<>();
			for (Map.Entry<String, String> e : q.entrySet()) {
				String k = strip(e.getKey());
				if (k.equalsIgnoreCase("action") || k.equalsIgnoreCase("group") || k.equalsIgnoreCase("template")) continue;
				int dot = k.indexOf('.', group.length() + 1);
				if (group.isEmpty() || !k.regionMatches(true, 0, group + ".", 0, group.length() + 1) || dot < 0)
					return "# Error: parameter " + k + " is not in group " + group + "\n";
				String l = k.substring(group.length() + 1, dot);
				if (letter != null && !letter.equalsIgnoreCase(l)) return "# Error: mixed templates " + letter + " and " + l + "\n";
				letter = l;
				add.put(k.substring(dot + 1), e.getValue());
			}
			if (letter == null) return "# Error: nothing to add to group " + group + "\n";
			int n = 0;
			while (!list(group + "." + letter + n).isEmpty()) n++;
			for (Map.Entry<String, String> e : add.entrySet()) params.put(group + "." + letter + n + "." + e.getKey(), e.getValue());
			return letter + n + " OK\n";
		}
		if (action.equals("update")) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, String> e : q.entrySet()) {
				String k = strip(e.getKey());
				if (k.equalsIgnoreCase("action")) continue;
				if (params.containsKey(k)) params.put(k, e.getValue());
				else b.append("# Error: Error setting '").append(k).append("' to '").append(e.getValue()).append("'!\n");
			}
			return b.length() > 0 ? b.toString() : "OK\n";
		}
		if (action.equals("remove")) {
			if (group.isEmpty() || list(group).isEmpty()) return "# Error: Error -1 removing group '" + group + "'\n";
			params.keySet().removeIf(k -> k.equalsIgnoreCase(group) || k.regionMatches(true, 0, group + ".", 0, group.length() + 1));
			return "OK\n";
		}
		return "# Error: unknown action '" + action + "'\n";
	}

	/** "root.Key=Value" lines of the params equal to the group or inside it (all when group is null). */
	synchronized String list(String group) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			String k = e.getKey();
			if (group == null || k.equalsIgnoreCase(group) || k.regionMatches(true, 0, group + ".", 0, group.length() + 1))
				b.append("root.").append(k).append('=').append(e.getValue()).append('\n');
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- image.cgi

	byte[] jpeg(Map<String, String> q) throws IOException {
		int w = 480, h = 360, comp = 30;
		try {
			String[] r = q.getOrDefault("resolution", "480x360").toLowerCase().split("x");
			w = Math.max(16, Math.min(1920, Integer.parseInt(r[0])));
			h = Math.max(16, Math.min(1080, Integer.parseInt(r[1])));
			comp = Math.max(0, Math.min(100, Integer.parseInt(q.getOrDefault("compression", "30"))));
		} catch (RuntimeException e) {
			// keep the defaults
		}
		int frame;
		synchronized (this) { frame = images++; }
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(20, 50, 90), w, h, new Color(80, 130, 60)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.ORANGE);
		g.fillOval((frame * 23) % Math.max(1, w - h / 4), h / 2 - h / 8, h / 4, h / 4);	// moves from frame to frame
		try {
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, h / 24)));
			g.drawString(get("Network.Bonjour.FriendlyName") + "  #" + frame, 6, h / 12);
			String stamp = ("1".equals(q.get("date")) ? new SimpleDateFormat("yyyy-MM-dd ").format(new Date()) : "")
					+ ("1".equals(q.get("clock")) ? new SimpleDateFormat("HH:mm:ss").format(new Date()) : "");
			g.drawString(stamp, 6, h - h / 24);
		} catch (Throwable e) {
			// no fonts on this machine: the image stays without text
		}
		g.dispose();
		ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam p = wr.getDefaultWriteParam();
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionQuality(Math.max(0.05f, 1 - comp / 100f));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			wr.setOutput(ios);
			wr.write(null, new IIOImage(img, null, null), p);
		} finally {
			wr.dispose();
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- motion event

	/** Finds the first configured value of a param whose name matches the pattern (case-insensitive). */
	synchronized String find(String regex) {
		for (Map.Entry<String, String> e : params.entrySet()) if (e.getKey().matches("(?i)" + regex)) return e.getValue();
		return null;
	}

	String motion(Map<String, String> q) {
		String to = q.get("to"), host, note = "";
		int port;
		try {
			if (to != null) {
				host = to.substring(0, to.lastIndexOf(':'));
				port = Integer.parseInt(to.substring(to.lastIndexOf(':') + 1));
			} else {
				host = find("EventServers\\.TCP\\.T\\d+\\.Address");
				String p = find("EventServers\\.TCP\\.T\\d+\\.Port");
				if (host == null || p == null) return "no TCP event server configured on the camera; pass to=127.0.0.1:<tcp_port>";
				port = Integer.parseInt(p.trim());
			}
		} catch (RuntimeException e) {
			return "bad target '" + to + "', use to=127.0.0.1:<port>";
		}
		if (!host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			note = " (address " + host + " is not 127.x, sent to 127.0.0.1 instead)";
			host = "127.0.0.1";
		}
		String msg = q.getOrDefault("message", Objects.requireNonNullElse(find("Event\\.E\\d+\\.Actions\\.A\\d+\\.message"), "Motion Detected"));
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(addr, 0));	// from the camera's own address: the manager finds the camera by it
			s.connect(new InetSocketAddress(InetAddress.getByName(host), port), 3000);
			s.getOutputStream().write((msg + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			s.shutdownOutput();	// the manager reads lines until the end of the stream
			s.setSoTimeout(20000);
			try {
				while (s.getInputStream().read() >= 0) { }	// until the manager closes (it pulls an image first)
			} catch (SocketTimeoutException e) {
				note += " (the manager kept the socket open 20 s)";
			}
			synchronized (this) { events++; }
			return "sent '" + msg + "' to " + host + ":" + port + note;
		} catch (IOException e) {
			return "could not send to " + host + ":" + port + ": " + e.getMessage() + note;
		}
	}
}
