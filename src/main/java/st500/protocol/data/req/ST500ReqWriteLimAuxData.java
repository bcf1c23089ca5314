/*
 * Decodes a 21-byte payload: a skipped 4-byte field, the four little-endian floats uOff, uOn, iOff
 * and iOn, and a one-byte iDelay.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteLimAuxData extends ST500ReqData {
    private final float uOff, uOn, iOff, iOn;
    private final int iDelay;

    @Override
    public String toString() {
        return super.toString() + "uOff=" + uOff + ", uOn=" + uOn + ", iOff=" + iOff + ", iOn=" + iOn + ", iDelay=" + iDelay;
    }

    public ST500ReqWriteLimAuxData(ByteBuffer b) {
        super(b);

        b.getInt(); // skipped leading field

        uOff = b.getFloat();
        uOn = b.getFloat();
        iOff = b.getFloat();
        iOn = b.getFloat();

        // Only one byte is read for iDelay, which ends the payload.
        iDelay = uint(b.get());
    }
}
