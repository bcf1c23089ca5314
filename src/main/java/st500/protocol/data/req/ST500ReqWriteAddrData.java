/*
 * Decodes a 9-byte payload: an 8-byte little-endian serial followed by a one-byte addr passed
 * through ubyte.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteAddrData extends ST500ReqData {
    private final long serial;
    private final int addr;

    public ST500ReqWriteAddrData(ByteBuffer b) {
        super(b);
        serial = b.getLong();
        addr = ubyte(b.get());
    }

    @Override
    public String toString() {
        return super.toString() +
                "serial=" + serial +
                ", addr=" + addr +
                '}';
    }
}
