/*
 * Decodes an 18-byte configuration payload: a skipped 4-byte field, one-byte chan and address,
 * then six 2-byte little-endian bases. toString prints every field, but in an order that differs
 * from the wire.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteIec101CfgData extends ST500ReqData {
    private final int chan;
    private final int address;
    private final int ioBase;
    private final int cntBase;
    private final int tsBase;
    private final int tuBase;
    private final int swTsBase;
    private final int stateBase;

    public ST500ReqWriteIec101CfgData(ByteBuffer b) {
        super(b);
        b.getInt(); // skipped leading field

        chan = ubyte(b.get());
        address = ubyte(b.get());

        // Each short is little-endian: bytes 10 00 read as 16.
        ioBase = ushort(b.getShort());
        cntBase = ushort(b.getShort());
        tsBase = ushort(b.getShort());
        // On the wire swTsBase comes before tuBase, so swapping these two reads would swap the two
        // values.
        swTsBase = ushort(b.getShort());
        tuBase = ushort(b.getShort());
        stateBase = ushort(b.getShort());
    }

    @Override
    public String toString() {
        return super.toString() +
                "chan=" + chan +
                ", address=" + address +
                ", ioBase=" + ioBase +
                ", cntBase=" + cntBase +
                ", tsBase=" + tsBase +
                ", tuBase=" + tuBase +
                ", swTsBase=" + swTsBase +
                ", stateBase=" + stateBase +
                '}';
    }
}
