/*
 * Holds one framed chunk of configuration data. It keeps a subcode byte, an option byte and a copy
 * of the payload bytes that follow them. The option value 0xFF marks the last chunk.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500ConfigIEC61850 extends STData {
	
	public static final int END_OF_DATA_OPTION = 0xFF;

	private final ByteBuffer data;
	private final int length;
	private final int subcode;
	private final int option;

	@Override
	public String toString() {
		return "code=" + subcode + ", opt=" + option + ", len=" + length + ", данные=" + (data != null ? data.capacity() + "бт" : "нет");
	}

	/**
	 * Copies exactly length bytes into a new array, so the result does not share storage with buf
	 * and advances buf's position.
	 */
	private static ByteBuffer copy(ByteBuffer buf, int length) {
		byte[] b = new byte[length];
		buf.get(b, 0, length);
		return ByteBuffer.wrap(b);
	}
	
	/**
	 * length counts the two header bytes too. For example, length 10 gives 8 payload bytes and
	 * getLength() 8. With length 2 or less, data is null and getLength() is 0 or negative.
	 */
	public ST500ConfigIEC61850(ByteBuffer buf, int length) throws STPacketFormatException {
		super(buf);
		subcode = NumberUtils.ubyte(buf.get());
		option = NumberUtils.ubyte(buf.get());
		this.length = length - 2;
		if (length > 2) {
			data = copy(buf, length - 2);
			// Only the copied payload is switched to little-endian. The subcode and option are
			// single bytes, so byte order does not affect them.
			data.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			data = null;
		}
	}

	public int getLength() {
		return length;
	}

	public ByteBuffer getData() {
		return data;
	}

	public int getSubcode() {
		return subcode;
	}

	public int getOption() {
		return option;
	}
	
	public boolean eof() {
		return option == END_OF_DATA_OPTION;
	}
}
