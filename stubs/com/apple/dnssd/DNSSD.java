// Stand-in for Apple's com.apple.dnssd Bonjour binding, handing on to JmDNS.
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/** Entry point for DNS-SD operations; the work is done by one shared JmDNS instance. */
public abstract class DNSSD {
	private static final int FLAGS_ADD = 0x2;               // kDNSServiceFlagsAdd
	private static final int ERR_UNKNOWN = -65537;          // kDNSServiceErr_Unknown
	private static final int ERR_NO_SUCH_NAME = -65538;     // kDNSServiceErr_NoSuchName
	private static final int ERR_UNSUPPORTED = -65544;      // kDNSServiceErr_Unsupported
	private static final int ERR_NO_SUCH_RECORD = -65554;   // kDNSServiceErr_NoSuchRecord
	private static final int ERR_NOT_RUNNING = -65563;      // kDNSServiceErr_ServiceNotRunning
	private static final int TYPE_A = 1, TYPE_AAAA = 28, CLASS_IN = 1;
	private static final long TIMEOUT_MS = 5000;
	private static final int HOST_TTL = 120;

	private static JmDNS mdns;
	/** Services resolved so far, by lower-cased host name, for address queries. */
	private static final Map<String, ServiceInfo> hosts = new ConcurrentHashMap<String, ServiceInfo>();

	private DNSSD() {
	}

	/** Browses for instances of regType (e.g. "_http._tcp") in domain ("" means local.). */
	public static DNSSDService browse(int flags, int ifIndex, String regType, String domain,
			final BrowseListener listener) throws DNSSDException {
		final JmDNS dns = jmdns();
		final String reg = dotted(regType);
		final String dom = domainOf(domain);
		final String type = reg + dom;
		final Operation op = new Operation();
		final ServiceListener sl = new ServiceListener() {
			public void serviceAdded(ServiceEvent e) {
				if (op.live())
					listener.serviceFound(op, FLAGS_ADD, 0, e.getName(), reg, dom);
			}

			public void serviceRemoved(ServiceEvent e) {
				if (op.live())
					listener.serviceLost(op, 0, 0, e.getName(), reg, dom);
			}

			public void serviceResolved(ServiceEvent e) {
			}
		};
		op.onStop = new Runnable() {
			public void run() {
				dns.removeServiceListener(type, sl);
			}
		};
		dns.addServiceListener(type, sl);
		return op;
	}

	/** Resolves a service instance to host name, port and TXT record. */
	public static DNSSDService resolve(int flags, final int ifIndex, final String serviceName,
			String regType, String domain, final ResolveListener listener) throws DNSSDException {
		final JmDNS dns = jmdns();
		final String type = fullType(regType, domain);
		final Operation op = new Operation();
		op.start("DNSSD-resolve", new Runnable() {
			public void run() {
				ServiceInfo info = dns.getServiceInfo(type, serviceName, TIMEOUT_MS);
				if (!op.live())
					return;
				if (info == null || info.getServer() == null) {
					listener.operationFailed(op, ERR_NO_SUCH_NAME);
					return;
				}
				hosts.put(info.getServer().toLowerCase(Locale.ROOT), info);
				listener.serviceResolved(op, 0, ifIndex, info.getQualifiedName(), info.getServer(),
						info.getPort(), new TXTRecord(info.getTextBytes()));
			}
		});
		return op;
	}

	/** Queries the A or AAAA records of a host found by an earlier resolve. */
	public static DNSSDService queryRecord(int flags, final int ifIndex, final String serviceName,
			final int rrtype, final int rrclass, final QueryListener listener) throws DNSSDException {
		if (rrclass != CLASS_IN || (rrtype != TYPE_A && rrtype != TYPE_AAAA))
			throw new DNSSDException(ERR_UNSUPPORTED, "only A/AAAA queries of class IN are supported");
		final JmDNS dns = jmdns();
		final Operation op = new Operation();
		op.start("DNSSD-query", new Runnable() {
			public void run() {
				ServiceInfo known = hosts.get(serviceName.toLowerCase(Locale.ROOT));
				ServiceInfo info = known == null ? null
						: dns.getServiceInfo(known.getType(), known.getName(), TIMEOUT_MS);
				if (info == null)
					info = known;
				if (!op.live())
					return;
				InetAddress[] addrs = info == null ? new InetAddress[0]
						: rrtype == TYPE_A ? info.getInet4Addresses() : info.getInet6Addresses();
				if (addrs.length == 0) {
					listener.operationFailed(op, ERR_NO_SUCH_RECORD);
					return;
				}
				for (int i = 0; i < addrs.length && op.live(); i++)
					listener.queryAnswered(op, FLAGS_ADD, ifIndex, serviceName, rrtype, rrclass,
							addrs[i].getAddress(), HOST_TTL);
			}
		});
		return op;
	}

	/** The shared JmDNS instance, created on first use. */
	private static synchronized JmDNS jmdns() throws DNSSDException {
		if (mdns == null) {
			try {
				mdns = JmDNS.create();
			} catch (IOException e) {
				throw new DNSSDException(ERR_NOT_RUNNING, "cannot start JmDNS: " + e.getMessage());
			} catch (RuntimeException e) {
				throw new DNSSDException(ERR_UNKNOWN, "cannot start JmDNS: " + e);
			}
		}
		return mdns;
	}

	/** "_http._tcp" + "" -> "_http._tcp.local." as JmDNS expects. */
	private static String fullType(String regType, String domain) {
		return dotted(regType) + domainOf(domain);
	}

	/** Bonjour's "" (default domains) becomes "local.", the only domain JmDNS serves. */
	private static String domainOf(String domain) {
		return (domain == null || domain.length() == 0) ? "local." : dotted(domain);
	}

	private static String dotted(String s) {
		return s.endsWith(".") ? s : s + ".";
	}

	/** A running operation; stop() silences its listener and undoes any registration. */
	private static final class Operation implements DNSSDService {
		private volatile boolean stopped;
		Runnable onStop;

		boolean live() {
			return !stopped;
		}

		void start(String name, Runnable work) {
			Thread t = new Thread(work, name);
			t.setDaemon(true);
			t.start();
		}

		public synchronized void stop() {
			if (stopped)
				return;
			stopped = true;
			if (onStop != null)
				onStop.run();
		}
	}
}
