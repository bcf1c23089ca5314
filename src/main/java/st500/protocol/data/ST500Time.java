/*
 * Parses seven bytes in order: a 4-byte time value, a 2-byte millisecond part and a validity byte.
 * The object is never changed after construction.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500Time extends STData {
    private final int time;
    private final int msec;
    private final boolean valid;

    @Override
    public String toString() {
        return ("time=" + time + ", msec=" + msec + ", valid=" + valid);
    }

    public ST500Time(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        time = NumberUtils.uint(bf.getInt());
        msec = NumberUtils.ushort(bf.getShort());
        // Only the value 1 marks the time valid; 0, 2 or any other byte gives false.
        valid = NumberUtils.ubyte(bf.get()) == 1;
    }

    public int getTime() {
        return time;
    }

    public int getMsec() {
        return msec;
    }
}
