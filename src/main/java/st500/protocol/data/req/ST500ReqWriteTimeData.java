/*
 * Decodes a 7-byte payload with no skipped field: a 4-byte tm, a 2-byte msec and a one-byte flag,
 * all little-endian.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteTimeData extends ST500ReqData {
    private final int tm, msec;
    private final boolean valid;

    public ST500ReqWriteTimeData(ByteBuffer b) {
        super(b);

        tm = uint(b.getInt());
        msec = ushort(b.getShort());
        // valid is true only when ubyte returns exactly 1; 0 or 2 both give false.
        valid = ubyte(b.get()) == 1;
    }

    @Override
    public String toString() {
        return super.toString() +
                "tm=" + tm +
                ", msec=" + msec +
                ", valid=" + valid;
    }
}
