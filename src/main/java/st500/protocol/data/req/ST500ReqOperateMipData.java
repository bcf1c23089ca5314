/*
 * Decodes a one-byte payload into dir.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

public class ST500ReqOperateMipData extends ST500ReqData {
    private int dir;

    public ST500ReqOperateMipData(ByteBuffer b) {
        super(b);
        // get() returns a signed byte, so wire values 0x80 to 0xFF give dir from -128 to -1; a
        // null buffer fails here.
        dir = b.get();
    }

    public int getDir() {
        return dir;
    }
    @Override
    public String toString() {
        return super.toString()+" dir="+dir;
    }
}
