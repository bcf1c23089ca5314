/*
 * Parses four groups of three TmLimits in the fixed order U, I, Un, In. Each entry takes 17 bytes,
 * so 204 bytes in all. Getters return the live arrays, while setters fill each slot with a copy so
 * the caller's objects stay separate from this one.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;
import java.util.Arrays;

import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500TmLimits extends STData {

    private final TmLimits[] limitsU;
    private final TmLimits[] limitsI;
    private final TmLimits[] limitsUn;
    private final TmLimits[] limitsIn;

    public ST500TmLimits(ByteBuffer b) throws STPacketFormatException {
        super(b);
        limitsU = new TmLimits[3];
        // Each TmLimits constructor advances the shared buffer, so the four loops must run in this
        // order.
        for (int i = 0; i < limitsU.length; i++) {
            limitsU[i] = new TmLimits(b);
        }

        limitsI = new TmLimits[3];
        for (int i = 0; i < limitsI.length; i++) {
            limitsI[i] = new TmLimits(b);
        }

        limitsUn = new TmLimits[3];
        for (int i = 0; i < limitsUn.length; i++) {
            limitsUn[i] = new TmLimits(b);
        }

        limitsIn = new TmLimits[3];
        for (int i = 0; i < limitsIn.length; i++) {
            limitsIn[i] = new TmLimits(b);
        }
    }

    @Override
    public String toString() {
        return "limitsU=" + Arrays.toString(limitsU) + ", limitsI=" + Arrays.toString(limitsI) + ", limitsUn="
            + Arrays.toString(limitsUn) + ", limitsIn=" + Arrays.toString(limitsIn);
    }

    public TmLimits[] getLimitsUn() {
        return limitsUn;
    }

    public TmLimits[] getLimitsIn() {
        return limitsIn;
    }

    public TmLimits[] getLimitsI() {
        return limitsI;
    }

    public TmLimits[] getLimitsU() {
        return limitsU;
    }

    /**
     * Copies only the first three elements of v, and a shorter array throws. v's own elements are
     * never stored. The other three setters work the same way.
     */
    public void setLimitsI(TmLimits[] v) {
        for (int i = 0; i < limitsI.length; i++) {
            limitsI[i] = new TmLimits(v[i]);
        }
    }

    public void setLimitsU(TmLimits[] v) {
        for (int i = 0; i < limitsU.length; i++) {
            limitsU[i] = new TmLimits(v[i]);
        }
    }

    public void setLimitsUn(TmLimits[] v) {
        for (int i = 0; i < limitsUn.length; i++) {
            limitsUn[i] = new TmLimits(v[i]);
        }
    }

    public void setLimitsIn(TmLimits[] v) {
        for (int i = 0; i < limitsIn.length; i++) {
            limitsIn[i] = new TmLimits(v[i]);
        }
    }
}
