/*
 * Decodes a 30-byte payload: a skipped 4-byte field, six little-endian floats into aperGap, then a
 * 2-byte period.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import static st.utils.common.NumberUtils.*;

/**
 * Запись параметров АПЭР
 */
public class ST500ReqWriteAperData extends ST500ReqData {

    private final float[] aperGap = new float[6];
    private int period;

    /**
     * Разбор данных пакета
     */
    public ST500ReqWriteAperData(ByteBuffer b) {
        super(b);

        // The four bytes are read and dropped only to move the position to the first gap value.
        b.getInt(); // skipped leading field
        for (int i = 0; i < aperGap.length; i++) {
            aperGap[i] = b.getFloat();
        }

        period = uint(b.getShort());
    }


    @Override
    public String toString() {
        return super.toString() + "gap=" + arrayString(aperGap)
                + ", period=" + period;
    }

    public int getPeriod() {
        return period;
    }

    /**
     * Returns the internal array itself, so a caller's changes show up in this object and in its
     * toString.
     */
    public float[] getAperGap() {
        return aperGap;
    }
}
