/*
 * Base of all request payload parsers: its constructor switches the given buffer to little-endian
 * before any subclass reads a field.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ST500ReqData {

    public ST500ReqData(ByteBuffer b) {
        // The order change stays on the caller's buffer, so later reads on it are also
        // little-endian.
        if (b != null)
            b.order(ByteOrder.LITTLE_ENDIAN);
    }


    @Override
    public String toString() {
        return "<запрос> ";
    }
}
