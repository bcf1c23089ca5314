// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.protocol;

/**
 * The device gave no reply in time. The message is never null, because callers store it as the
 * exchange's error and take a null error for success.
 */
public class STNotRespondedException extends Exception {

    private static final long serialVersionUID = 1L;

    public STNotRespondedException() {
        super("Модуль не отвечает");
    }
}
