/*
 * Decodes a 5-byte payload: a skipped 4-byte field, then a one-byte filtr passed through ubyte.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteTsFiltrData extends ST500ReqData {
    private final int filtr;

    public ST500ReqWriteTsFiltrData(ByteBuffer b) {
        super(b);
        b.getInt(); // skipped leading field
        filtr = ubyte(b.get());
    }

    @Override
    public String toString() {
        return super.toString() + "filtr=" + filtr;
    }
}
