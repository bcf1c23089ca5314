/*
 * Holds one filter setting, read as a single byte after STData's constructor; setFiltr can change
 * it and toString shows it.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500TsFiltr extends STData {
    private int filtr;

    @Override
    public String toString() {
        return ("filtr=" + filtr);
    }

    public ST500TsFiltr(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        filtr = NumberUtils.ubyte(bf.get());
    }

    public int getFiltr() {
        return filtr;
    }

    public void setFiltr(int filtr) {
        this.filtr = filtr;
    }
}
