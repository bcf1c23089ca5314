/*
 * Decodes a 23-byte network payload: a skipped 4-byte field and a one-byte mask, then the byte
 * arrays mac (6), ip (4), gw (4) and sm (4).
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

public class ST500ReqWriteIpParamsData extends ST500ReqData {

    private final int mac[] = new int[6];
    private final int gw[] = new int[4];
    private final int ip[] = new int[4];
    private final int sm[] = new int[4];
    private final int mask;

    public ST500ReqWriteIpParamsData(ByteBuffer b) {
        super(b);
        b.getInt(); // skipped leading field

        mask = ubyte(b.get());

        for (int i = 0; i < mac.length; i++) {
            mac[i] = ubyte(b.get());
        }

        // ip is read before gw, though the fields are declared and printed with gw first; the wire
        // order is mask, mac, ip, gw, sm.
        for (int i = 0; i < ip.length; i++) {
            ip[i] = ubyte(b.get());
        }

        for (int i = 0; i < gw.length; i++) {
            gw[i] = ubyte(b.get());
        }

        for (int i = 0; i < sm.length; i++) {
            sm[i] = ubyte(b.get());
        }
    }

    @Override
    public String toString() {
        // arrayString is given "." as separator for every array, mac included.
        return super.toString() +
                "mask=" + mask +
                ", mac=" + arrayString(mac, ".") +
                ", gw=" + arrayString(gw, ".") +
                ", ip=" + arrayString(ip, ".") +
                ", sm=" + arrayString(sm, ".");
    }
}
