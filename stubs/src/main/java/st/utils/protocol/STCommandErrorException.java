// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.protocol;

import st.utils.protocol.st500.ST500Error;

/**
 * The device answered a command with an error code.
 */
public class STCommandErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ST500Error error;

    public STCommandErrorException(ST500Error error, Object command) {
        super(error.getDescription() + " (" + command + ")");
        this.error = error;
    }

    public ST500Error getError() {
        return error;
    }
}
