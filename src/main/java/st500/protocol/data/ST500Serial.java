/*
 * Parses an 8-byte numeric serial followed by its text form of at most 20 bytes and keeps both for
 * the getters; toString shows only the number.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500Serial extends STData {
    private final transient long serial;
    private final transient String serialString;

    @Override
    public String toString() {
        return ("" + serial);
    }

    public ST500Serial(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        serial = bf.getLong();
        byte[] c = new byte[20];
        int i;
        for (i = 0; i < c.length; i++) {
            // Stops before the last 4 bytes of capacity and leaves them unread. i then counts the
            // bytes actually taken, and reaching 20 without a terminator keeps all 20.
            if (bf.position() >= bf.capacity() - 4) {
                break;
            }
            c[i] = bf.get();
            // A zero or 0xFF byte ends the text. Both terminators are consumed but left out of the
            // string.
            if (c[i] == 0 || c[i] == (byte) 0xFF) {
                break;
            }
        }
        serialString = new String(c, 0, i);
    }

    public String getSerialString() {
        return serialString;
    }

    public long getSerial() {
        return serial;
    }
}
