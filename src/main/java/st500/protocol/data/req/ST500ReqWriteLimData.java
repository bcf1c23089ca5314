/*
 * Decodes a limits payload: after a skipped 4-byte field, twelve TmLimits are built from the same
 * buffer, three each for limitsU, limitsI, limitsUn and limitsIn, in that order. Each TmLimits
 * advances the shared position itself, so the order of the loops decides which group each record
 * lands in.
 */
package st500.protocol.data.req;

import java.nio.ByteBuffer;

import st500.protocol.data.TmLimits;

public class ST500ReqWriteLimData extends ST500ReqData {
    private final TmLimits[] limitsU = new TmLimits[3];
    private final TmLimits[] limitsI = new TmLimits[3];
    private final TmLimits[] limitsUn = new TmLimits[3];
    private final TmLimits[] limitsIn = new TmLimits[3];

    public ST500ReqWriteLimData(ByteBuffer b) {
        super(b);

        b.getInt(); // skipped leading field

        // Array lengths set how many records are read; changing one shifts every record after it.
        for (int i = 0; i < limitsU.length; i++) {
            limitsU[i] = new TmLimits(b);
        }
        for (int i = 0; i < limitsI.length; i++) {
            limitsI[i] = new TmLimits(b);
        }
        for (int i = 0; i < limitsUn.length; i++) {
            limitsUn[i] = new TmLimits(b);
        }
        for (int i = 0; i < limitsIn.length; i++) {
            limitsIn[i] = new TmLimits(b);
        }
    }

    @Override
    public String toString() {
        return super.toString() +
                "limitsU=" + ar2str(limitsU) +
                ", limitsI=" + ar2str(limitsI) +
                ", limitsUn=" + ar2str(limitsUn) +
                ", limitsIn=" + ar2str(limitsIn);
    }

    /**
     * Appends each element's toString with no separator; after construction no element is null.
     */
    private String ar2str(TmLimits[] limits) {
        StringBuilder sp = new StringBuilder();
        for (TmLimits limit : limits) {
            sp.append(limit);
        }
        return sp.toString();
    }
}
