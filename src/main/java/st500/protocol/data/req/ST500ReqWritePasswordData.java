/*
 * Decodes an 8-byte payload: two 4-byte little-endian ints, pold then pnew, each passed through
 * uint; unlike most requests, nothing is skipped first.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWritePasswordData extends ST500ReqData {
    private final int pold, pnew;

    public ST500ReqWritePasswordData(ByteBuffer b) {
        super(b);
        pold = uint(b.getInt());
        pnew = uint(b.getInt());
    }

    @Override
    public String toString() {
        return super.toString() +
                "old=" + pold +
                ", new=" + pnew;
    }
}
