/*
 * Decodes a 9-byte payload: a skipped 4-byte field, the single bytes num, address and rate, then a
 * 2-byte little-endian delay.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteRsParamsData extends ST500ReqData {
    private final int num;
    private final int address;
    private final int rate;
    private final int delay;

    public ST500ReqWriteRsParamsData(ByteBuffer bf) {
        super(bf);
        bf.getInt(); // skipped leading field

        num = uint(bf.get());
        address = ubyte(bf.get());

        rate = ubyte(bf.get());
        // delay is the last field; bytes 2C 01 give 300.
        delay = ushort(bf.getShort());

    }

    @Override
    public String toString() {
        return super.toString() +
                "num=" + num +
                ", addr=" + address +
                ", rate=" + rate +
                ", delay=" + delay;
    }
}
