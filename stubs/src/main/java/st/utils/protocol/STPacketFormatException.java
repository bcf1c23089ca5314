// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.protocol;

public class STPacketFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public STPacketFormatException(String message) {
        super(message);
    }
}
