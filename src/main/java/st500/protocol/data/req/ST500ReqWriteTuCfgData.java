/*
 * Decodes a 16-byte payload: a skipped 4-byte field, the channel and regim bytes, four 2-byte
 * little-endian values, then two flag bytes.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteTuCfgData extends ST500ReqData {
    private final int channel;
    private final int regim;
    private final int selectTo;
    private final int shortPulseTo;
    private final int longPulseTo;
    private final int disableTo;
    private final boolean needSelect;
    private final boolean disable;

    public ST500ReqWriteTuCfgData(ByteBuffer b) {
        super(b);
        b.getInt(); // skipped leading field
        // channel takes the raw signed byte, so wire values above 0x7F give negative numbers, such
        // as 0xFF giving -1.
        channel = b.get();
        regim = ubyte(b.get());
        // The read order fixes the layout: selectTo, shortPulseTo, longPulseTo, then disableTo.
        selectTo = ushort(b.getShort());
        shortPulseTo = ushort(b.getShort());
        longPulseTo = ushort(b.getShort());
        disableTo = ushort(b.getShort());
        // Both flags are true for any nonzero ubyte result, unlike the exact test for 1 in the
        // time and enable requests.
        needSelect = ubyte(b.get()) != 0;
        disable = ubyte(b.get()) != 0;
    }

    @Override
    public String toString() {
        return super.toString() +
                "channel=" + channel +
                ", regim=" + regim +
                ", selectTo=" + selectTo +
                ", shortPulseTo=" + shortPulseTo +
                ", longPulseTo=" + longPulseTo +
                ", disableTo=" + disableTo +
                ", needSelect=" + needSelect +
                ", disable=" + disable;
    }
}
