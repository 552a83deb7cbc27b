// Stand-in for JDHCP's edu.bucknell.net.JDHCP.DHCPMessage (BOOTP/DHCP packet, RFC 951/2131).
package edu.bucknell.net.JDHCP;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** A BOOTP/DHCP message: the fixed 236-byte header followed by the options/vendor area. */
public class DHCPMessage {
	private static final int HEADER_LEN = 236;
	private static final int MIN_PACKET_LEN = 300;     // RFC 951: header plus 64-byte vend area
	private static final byte[] MAGIC_COOKIE = { 99, (byte) 130, 83, 99 };

	private byte op, htype, hlen, hops;
	private int xid;
	private short secs, flags;
	private final byte[] ciaddr = new byte[4];
	private final byte[] yiaddr = new byte[4];
	private final byte[] siaddr = new byte[4];
	private final byte[] giaddr = new byte[4];
	private final byte[] chaddr = new byte[16];
	private final byte[] sname = new byte[64];
	private final byte[] file = new byte[128];
	private byte[] options;

	/** Parses a received packet; a short packet is read as if zero-padded. */
	public DHCPMessage(byte[] packet) {
		ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(packet, Math.max(packet.length, HEADER_LEN)));
		op = b.get();
		htype = b.get();
		hlen = b.get();
		hops = b.get();
		xid = b.getInt();
		secs = b.getShort();
		flags = b.getShort();
		b.get(ciaddr).get(yiaddr).get(siaddr).get(giaddr);
		b.get(chaddr).get(sname).get(file);
		options = packet.length > HEADER_LEN
				? trimOptions(Arrays.copyOfRange(packet, HEADER_LEN, packet.length)) : new byte[0];
	}

	/** Rebuilds the packet bytes, padded to the BOOTP minimum of 300 bytes. */
	public byte[] externalize() {
		ByteBuffer b = ByteBuffer.allocate(Math.max(MIN_PACKET_LEN, HEADER_LEN + options.length));
		b.put(op).put(htype).put(hlen).put(hops);
		b.putInt(xid).putShort(secs).putShort(flags);
		b.put(ciaddr).put(yiaddr).put(siaddr).put(giaddr);
		b.put(chaddr).put(sname).put(file);
		b.put(options);
		return b.array();
	}

	/** Cuts DHCP options after the END option; a plain BOOTP vend area is kept as is. */
	private static byte[] trimOptions(byte[] opts) {
		if (opts.length < 4 || !Arrays.equals(Arrays.copyOf(opts, 4), MAGIC_COOKIE))
			return opts;
		int i = 4;
		while (i < opts.length) {
			int code = opts[i] & 0xFF;
			if (code == 255)
				return Arrays.copyOf(opts, i + 1);
			i += (code == 0) ? 1 : 2 + (i + 1 < opts.length ? opts[i + 1] & 0xFF : 0);
		}
		return opts;
	}

	/** Copies src into a fixed-size field, zero-filling or truncating. */
	private static void fill(byte[] field, byte[] src) {
		Arrays.fill(field, (byte) 0);
		System.arraycopy(src, 0, field, 0, Math.min(src.length, field.length));
	}

	public byte getOp() {
		return op;
	}

	public void setOp(byte op) {
		this.op = op;
	}

	public byte getHtype() {
		return htype;
	}

	public byte getHlen() {
		return hlen;
	}

	public byte getHops() {
		return hops;
	}

	public int getXid() {
		return xid;
	}

	public short getSecs() {
		return secs;
	}

	public byte[] getCiaddr() {
		return ciaddr.clone();
	}

	public byte[] getYiaddr() {
		return yiaddr.clone();
	}

	public void setYiaddr(byte[] addr) {
		fill(yiaddr, addr);
	}

	public byte[] getSiaddr() {
		return siaddr.clone();
	}

	public void setSiaddr(byte[] addr) {
		fill(siaddr, addr);
	}

	public byte[] getGiaddr() {
		return giaddr.clone();
	}

	/** Client hardware address (16 bytes; the first hlen are significant). */
	public byte[] getChaddr() {
		return chaddr.clone();
	}

	public byte[] getSname() {
		return sname.clone();
	}

	public byte[] getFile() {
		return file.clone();
	}

	/** Sets the boot file name field (128 bytes, zero-padded). */
	public void setFile(byte[] name) {
		fill(file, name);
	}
}
