/*
 * Reads exactly four enable flags, one byte each, with no count byte on the wire. A flag is true
 * only when its byte equals 1.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500WrEn extends STData {
    private final int num;
    private final boolean[] enable;

    @Override
    public String toString() {
        return ("num=" + num + ", en=" + NumberUtils.arrayString(enable));
    }

    public ST500WrEn(final ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        num = 4;
        enable = new boolean[num];
        for (int i = 0; i < num; i++) {
            enable[i] = (NumberUtils.ubyte(bf.get()) == 1);
        }
    }

    public int getNum() {
        return num;
    }

    public boolean[] isEnabled() {
        return enable;
    }

    /**
     * Copies four values from v into the existing array; a shorter v throws and extra entries are
     * ignored.
     */
    public void setEnabled(boolean[] v) {
        System.arraycopy(v, 0, enable, 0, enable.length);
    }

    /**
     * The index must be 0 to 3.
     */
    public void setEnabledAt(boolean v, int idx) {
        enable[idx] = v;
    }

    public boolean isEnabledAt(int idx) {
        return enable[idx];
    }
}
