/*
 * Parses network settings as 18 consecutive bytes: a 6-byte MAC, then IP, gateway and mask of 4
 * bytes each. It exposes them as formatted strings and as raw arrays that can be overwritten.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500IpParams extends STData {

	private final int[] mac = new int[6];
	private final int[] gw = new int[4];
	private final int[] ip = new int[4];
	private final int[] sm = new int[4];

	@Override
	public String toString() {
		return "mac=" + NumberUtils.arrayString(mac, ".") + ", gw=" + NumberUtils.arrayString(gw, ".") + ", ip=" + NumberUtils.arrayString(ip, ".") + ", sm=" + NumberUtils.arrayString(sm, ".");
	}

	public ST500IpParams(ByteBuffer buf) throws STPacketFormatException {
		super(buf);
		for (int i = 0; i < mac.length; i++) {
			mac[i] = NumberUtils.ubyte(buf.get());
		}
		// The wire order is ip before gw, which differs from the order the fields are declared in.
		// Keep these loops in this order.
		for (int i = 0; i < ip.length; i++) {
			ip[i] = NumberUtils.ubyte(buf.get());
		}
		for (int i = 0; i < gw.length; i++) {
			gw[i] = NumberUtils.ubyte(buf.get());
		}
		for (int i = 0; i < sm.length; i++) {
			sm[i] = NumberUtils.ubyte(buf.get());
		}
	}

	public String getMacAddress() {
		int i = 0;
		// Each byte prints as two lowercase hex digits separated by dots. For example, byte 10
		// prints "0a".
		return String.format("%02x.%02x.%02x.%02x.%02x.%02x", mac[i++], mac[i++], mac[i++], mac[i++], mac[i++], mac[i++]);
	}

	public String getIpAddress() {
		return format(ip);
	}

	public String getGwAddress() {
		return format(gw);
	}

	public String getNetMask() {
		return format(sm);
	}

	private String format(int[] v) {
		return String.format("%d.%d.%d.%d", v[0], v[1], v[2], v[3]);
	}

	public int[] getGw() {
		return gw;
	}

	public int[] getIp() {
		return ip;
	}

	public int[] getSm() {
		return sm;
	}

	public int[] getMac() {
		return mac;
	}

	/**
	 * Always copies exactly gw.length (4) elements. A shorter array throws
	 * IndexOutOfBoundsException, and extra elements are ignored. The other setters behave the same
	 * with their own lengths: 4 for ip and sm, 6 for mac.
	 */
	public void setGw(int[] a) {
		System.arraycopy(a, 0, gw, 0, gw.length);
	}

	public void setIp(int[] a) {
		System.arraycopy(a, 0, ip, 0, ip.length);
	}

	public void setSm(int[] a) {
		System.arraycopy(a, 0, sm, 0, sm.length);
	}

	public void setMac(int[] a) {
		System.arraycopy(a, 0, mac, 0, mac.length);
	}
}
