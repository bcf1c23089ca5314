// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.protocol;

import java.nio.ByteBuffer;

/**
 * One IEC 61850 sub-request: length bytes in all, the sub-code byte, the option byte, then the
 * values in order, little-endian. Each value takes four bytes, or fewer when fewer are left:
 * new Arguments(7, SUBCODE_TU, 0, {tu, mode}) gives sub-code, option, tu as 4 bytes, mode as 1.
 */
public class Arguments {

    private final int length;
    private final int subcode;
    private final int option;
    private final Object[] values;

    public Arguments(int length, int subcode, int option, Object[] values) {
        this.length = length;
        this.subcode = subcode;
        this.option = option;
        this.values = values;
    }

    public int getLength() {
        return length;
    }

    void write(ByteBuffer packet) {
        packet.put((byte) subcode);
        packet.put((byte) option);
        int left = length - 2;
        for (Object v : values) {
            long n = ((Number) v).longValue();
            for (int i = 0; i < Math.min(4, left); i++) {
                packet.put((byte) (n >> (8 * i)));
            }
            left -= Math.min(4, left);
        }
        for (; left > 0; left--) {
            packet.put((byte) 0);
        }
    }
}
