/*
 * Decodes a 38-byte configuration payload in fixed order: a skipped 4-byte field, a one-byte chan,
 * a 2-byte address, and six 4-byte bases. Seven single bytes follow: t0 to t3, then k, w and
 * alarmPeriod.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteIec104CfgData extends ST500ReqData {
    private final int chan;
    private final int address;
    private final int ioBase;
    private final int cntBase;
    private final int tsBase;
    private final int tuBase;
    private final int swTsBase;
    private final int stateBase;
    private final int t0;
    private final int t1;
    private final int t2;
    private final int t3;
    private final int k;
    private final int w;
    private final int alarmPeriod;

    public ST500ReqWriteIec104CfgData(ByteBuffer b) {
        super(b);

        b.getInt(); // skipped leading field

        chan = ubyte(b.get());

        // Here address takes two bytes and each base four, unlike the 101 layout with a one-byte
        // address and 2-byte bases.
        address = ushort(b.getShort());

        ioBase = uint(b.getInt());
        cntBase = uint(b.getInt());
        tsBase = uint(b.getInt());
        // As in the 101 layout, swTsBase precedes tuBase on the wire.
        swTsBase = uint(b.getInt());
        tuBase = uint(b.getInt());
        stateBase = uint(b.getInt());

        // The remaining seven fields take one byte each, so the payload ends after alarmPeriod.
        t0 = uint(b.get());
        t1 = uint(b.get());
        t2 = uint(b.get());
        t3 = uint(b.get());

        k = uint(b.get());
        w = uint(b.get());

        alarmPeriod = uint(b.get());
    }

    @Override
    public String toString() {
        // The address value is printed under the label arrd.
        return super.toString() +
                "chan=" + chan +
                ", arrd=" + address +
                ", ioBase=" + ioBase +
                ", cntBase=" + cntBase +
                ", tsBase=" + tsBase +
                ", tuBase=" + tuBase +
                ", swTsBase=" + swTsBase +
                ", stateBase=" + stateBase +
                ", t0=" + t0 +
                ", t1=" + t1 +
                ", t2=" + t2 +
                ", t3=" + t3 +
                ", k=" + k +
                ", w=" + w +
                ", alarmPeriod=" + alarmPeriod;
    }
}
