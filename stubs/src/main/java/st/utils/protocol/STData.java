// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.protocol;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Base of the decoded payloads of a device reply. The constructor with a buffer reads nothing:
 * each subclass reads its own fields from the buffer's current position.
 */
public abstract class STData implements Serializable {

    private static final long serialVersionUID = 1L;

    public STData() {
    }

    public STData(ByteBuffer buf) throws STPacketFormatException {
        if (buf == null) {
            throw new STPacketFormatException("Нет данных пакета");
        }
    }
}
