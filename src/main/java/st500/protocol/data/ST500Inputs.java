/*
 * Reads one unsigned 16-bit word of input state after the STData header. toString prints it in
 * hex, for example 0x0005 prints "0x5".
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500Inputs extends STData {

	private final int state;

	@Override
	public String toString() {
		return String.format("0x%X", state);
	}

	public ST500Inputs(ByteBuffer buf) throws STPacketFormatException {
		super(buf);
		state = NumberUtils.ushort(buf.getShort());
	}

	public int getState() {
		return state;
	}
}
