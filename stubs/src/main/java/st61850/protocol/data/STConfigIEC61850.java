// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.protocol.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

/**
 * The payload of a READ_61850 reply: the sub-code byte, the option byte, then length - 2 data
 * bytes.
 */
public class STConfigIEC61850 extends STData {

    private static final long serialVersionUID = 1L;

    private final int subcode;
    private final int option;
    private final transient ByteBuffer data;
    private final String error;

    public STConfigIEC61850(ByteBuffer buf, int length, String error) throws STPacketFormatException {
        super(buf);
        if (length < 2 || buf.remaining() < length) {
            throw new STPacketFormatException("Неверная длина данных МЭК-61850: " + length);
        }
        subcode = buf.get() & 0xFF;
        option = buf.get() & 0xFF;
        byte[] b = new byte[length - 2];
        buf.get(b);
        data = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        this.error = error;
    }

    public int getSubcode() {
        return subcode;
    }

    public int getOption() {
        return option;
    }

    public ByteBuffer getData() {
        return data;
    }

    @Override
    public String toString() {
        return "code=" + subcode + ", opt=" + option + ", len=" + data.capacity() + (error != null ? ", " + error : "");
    }
}
