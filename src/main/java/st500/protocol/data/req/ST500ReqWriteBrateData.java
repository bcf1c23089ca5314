/*
 * Decodes a one-byte payload into brate via ubyte; any further bytes in the buffer are left
 * unread.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteBrateData extends ST500ReqData {
    private final int brate;

    public ST500ReqWriteBrateData(ByteBuffer b) {
        super(b);
        brate = ubyte(b.get());
    }

    @Override
    public String toString() {
        return super.toString() +
                "brate=" + brate + '}';
    }
}
