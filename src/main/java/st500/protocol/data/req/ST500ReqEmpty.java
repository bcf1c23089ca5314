/*
 * Request with no payload; the no-argument constructor passes null, which the base skips, so no
 * buffer is needed.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

public class ST500ReqEmpty extends ST500ReqData {
    @Override
    public String toString() {
        return super.toString();
    }

    public ST500ReqEmpty(ByteBuffer bf) {
        super(bf);
    }

    public ST500ReqEmpty() {
        super(null);
    }
}
