/*
 * Decodes a 20-byte payload: a skipped 4-byte field, then four little-endian ints stored into the
 * floats cu1, cu2, ci1 and ci2.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

public class ST500ReqWriteCoeffData extends ST500ReqData {
    private float cu1, cu2, ci1, ci2;

    public ST500ReqWriteCoeffData(ByteBuffer b) {
        super(b);

        b.getInt(); // skipped leading password
        // Each int is widened to float, so bytes 0A 00 00 00 give 10 and then 10.0.
        cu1 = b.getInt();
        cu2 = b.getInt();
        ci1 = b.getInt();
        ci2 = b.getInt();
    }

    @Override
    public String toString() {
        return super.toString() +
                "cu1=" + cu1 +
                ", cu2=" + cu2 +
                ", ci1=" + ci1 +
                ", ci2=" + ci2;
    }
}
