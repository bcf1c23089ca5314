/*
 * Holds software identification read from a device. This is a 6-byte name, a 6-byte algorithm
 * name, a two-byte version and a 16-bit identifier. It renders them as a short string or an HTML
 * table. Static helpers build the same two texts without a device reply, taking the version from
 * an int array and the identifier from the model's box name.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.model.ST500Model;
import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500Crc16 extends STData {

	private final int softId;
	private final String softName;
	private final String softVersion;
	private final String algorithm;

	public ST500Crc16(ByteBuffer buf) throws STPacketFormatException {
		super(buf);
		// One 6-byte array is reused for both text fields. This works because b2s turns it into a
		// String before the second read overwrites it.
		byte[] field = new byte[6];
		buf.get(field);
		softName = b2s(field);
		buf.get(field);
		algorithm = b2s(field);
		// The version is built from two unsigned bytes, the major byte first. For example, bytes 2
		// and 7 give "2.7".
		softVersion = NumberUtils.ubyte(buf.get()) + "." + NumberUtils.ubyte(buf.get());
		softId = NumberUtils.ushort(buf.getShort());
	}

	/**
	 * Stops at the first zero byte or at the end of the array. Each byte becomes one char, so for
	 * example {'M','1',0,'X'} gives "M1".
	 */
	private static String b2s(byte[] b) {
		String s = "";
		for (int i = 0; i < b.length && b[i] != 0; i++) {
			s += String.valueOf((char) b[i]);
		}
		return s;
	}

	public String toString() {
		return "id=" + softId + ", name=" + softName + ", ver=" + softVersion + ", alg=" + algorithm;
	}

	/**
	 * Looks up the identifier from the model's box name. Any other box name gives 0. A null box
	 * name throws, because switch on a String does not accept null.
	 */
	private static int getSoftId(ST500Model model) {
		switch (model.getBox()) {
		case "M1":
			return 0xC0C1;
		case "M2":
			return 0xC181;
		case "M3":
			return 0xC181;
		}
		return 0;
	}

	/**
	 * The version array must have at least two elements. A null model gives id 0 and the name
	 * ST-XX.
	 */
	public static String createShortIdentificator(int[] version, ST500Model model) {
		return "id=" + (model != null ? getSoftId(model) : 0) + ", name=ST-" + (model != null ? model.getBox() : "XX") + ", ver=" + version[0] + "." + version[1] + ", alg=" + "CRC16";
	}

	public static String createIdentificator(int[] version, ST500Model model) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("Идентификация ПО");
		sb.append("<title></title>");
		sb.append("</head>");
		sb.append("<body>");
		sb.append("<table border=0 cellspacing=4 cellpadding=4>");
		sb.append("<tr><td align='left'>");
		sb.append("Идентификационное наименование ПО:");
		sb.append("</td><td valign='right'>");
		sb.append("ST-");
		sb.append(model != null ? model.getBox() : "XX");
		sb.append("</td></tr>");
		sb.append("<tr><td align='left'>");
		sb.append("Номер версии ПО:");
		sb.append("</td><td valign='right'>");
		sb.append(version[0] + "." + version[1]);
		sb.append("</td></tr>");
		sb.append("<tr><td align='left'>");
		sb.append("Идентификатор ПО:");
		sb.append("</td><td valign='right'>");
		// Pads the identifier to four uppercase hex digits. For example, 0xC0C1 prints "C0C1" and
		// 0 prints "0000".
		sb.append(String.format("%04X", (model != null ? getSoftId(model) : 0)));
		sb.append("</td></tr>");
		sb.append("</td></tr>");
		sb.append("<tr><td align='left'>");
		sb.append("Алгоритм вычисления идентификатора ПО:");
		sb.append("</td><td valign='right'>");
		sb.append("CRC16");
		sb.append("</td></tr>");
		sb.append("</table>");
		sb.append("</body>");
		sb.append("<html>");

		return sb.toString();
	}

	/**
	 * Builds the same table as createIdentificator, but from the values parsed out of the device
	 * reply.
	 */
	public String getHtmlDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("Идентификация ПО");
		sb.append("<title></title>");
		sb.append("</head>");
		sb.append("<body>");
		sb.append("<table border=0 cellspacing=4 cellpadding=4>");
		sb.append("<tr><td align='left'>");
		sb.append("Идентификационное наименование ПО:");
		sb.append("</td><td valign='right'>");
		sb.append(softName);
		sb.append("</td></tr>");
		sb.append("<tr><td align='left'>");
		sb.append("Номер версии ПО:");
		sb.append("</td><td valign='right'>");
		sb.append(softVersion);
		sb.append("</td></tr>");
		sb.append("<tr><td align='left'>");
		sb.append("Идентификатор ПО:");
		sb.append("</td><td valign='right'>");
		sb.append(String.format("%04X", softId));
		sb.append("</td></tr>");
		sb.append("</td></tr>");
		sb.append("<tr><td align='left'>");
		sb.append("Алгоритм вычисления идентификатора ПО:");
		sb.append("</td><td valign='right'>");
		sb.append(algorithm);
		sb.append("</td></tr>");
		sb.append("</table>");
		sb.append("</body>");
		sb.append("<html>");

		return sb.toString();
	}

	public int getSoftId() {
		return softId;
	}

	public String getSoftName() {
		return softName;
	}

	public String getSoftVersion() {
		return softVersion;
	}
}
