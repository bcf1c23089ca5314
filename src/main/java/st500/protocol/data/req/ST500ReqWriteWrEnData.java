/*
 * Decodes an 8-byte payload: a skipped 4-byte field, then four bytes, one for each enable flag.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteWrEnData extends ST500ReqData {
    /**
     * num sizes both the array and the loop, so changing it changes how many bytes are read.
     */
    private final int num = 4;
    private final boolean[] enable = new boolean[num];

    public ST500ReqWriteWrEnData(ByteBuffer b) {
        super(b);
        b.getInt(); // skipped leading field
        for (int i = 0; i < num; i++) {
            // A flag is true only when ubyte returns exactly 1.
            enable[i] = ubyte(b.get()) == 1;
        }
    }

    @Override
    public String toString() {
        return super.toString() +
                "num=" + num +
                ", en=" + arrayString(enable);
    }
}
