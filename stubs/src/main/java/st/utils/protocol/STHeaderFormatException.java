// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.protocol;

public class STHeaderFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public STHeaderFormatException(String message) {
        super(message);
    }
}
