/*
 * Decodes an aperture record from a ByteBuffer: six floats are read in order, then a 16-bit
 * period; the accessors then expose or replace the decoded values.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

/**
 * Формат данных апертур:
 *
 * <pre>
 * struct
 * {
 *     float aperGap[6];       //апертуры
 *     uint16_t period;        //период
 * }__attribute__((packed)) STPackedAper;
 * </pre>
 */
public class ST500Aperture extends STData {
    private final float[] aperGap = new float[6];
    private int period;

    /**
     * The reads consume 26 bytes (6 × 4 + 2) and must follow the packed struct's field order.
     */
    public ST500Aperture(ByteBuffer b) throws STPacketFormatException {
        super(b);
        for (int i = 0; i < aperGap.length; i++) {
            aperGap[i] = b.getFloat();
        }
        period = NumberUtils.ushort(b.getShort());
    }

    @Override
    public String toString() {
        return "gap=" + NumberUtils.arrayString(aperGap) + ", period=" + period;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    /**
     * Returns the internal array itself, so a caller's writes change this object.
     */
    public float[] getAperGap() {
        return aperGap;
    }

    /**
     * Copies exactly six values into the existing array; an input shorter than six throws
     * IndexOutOfBoundsException.
     */
    public void setAperGap(float[] aperGap) {
        System.arraycopy(aperGap, 0, this.aperGap, 0, this.aperGap.length);
    }
}
