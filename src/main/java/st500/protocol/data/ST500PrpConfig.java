/*
 * Wraps a PrpConfig parsed from the buffer after STData's constructor. getLength reports the
 * wrapped config's length plus 4, and getConfig returns the parsed object itself.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

import st61850.protocol.data.PrpConfig;

public class ST500PrpConfig extends STData {
    private final PrpConfig config;


    public ST500PrpConfig(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        config = new PrpConfig(bf);
    }

    public int getLength() {
        return config.getLength() + 4;
    }

    public PrpConfig getConfig() {
        return config;
    }
}
