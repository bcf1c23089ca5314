// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.common;

/**
 * Unsigned views of signed Java numbers and printable forms of arrays.
 */
public class NumberUtils {

    public static int ubyte(int v) {
        return v & 0xFF;
    }

    public static int ushort(int v) {
        return v & 0xFFFF;
    }

    /**
     * The 32 bits unchanged: callers that store the result in a long see values of 2^31 and more
     * as negative, and 0xFFFFFFFF as -1.
     */
    public static int uint(int v) {
        return v;
    }

    public static String arrayString(int[] a) {
        return arrayString(a, ",");
    }

    public static String arrayString(int[] a, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            sb.append(i > 0 ? separator : "").append(a[i]);
        }
        return sb.toString();
    }

    public static String arrayString(float[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            sb.append(i > 0 ? "," : "").append(a[i]);
        }
        return sb.toString();
    }

    public static String arrayString(boolean[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            sb.append(i > 0 ? "," : "").append(a[i] ? 1 : 0);
        }
        return sb.toString();
    }

    /**
     * The lowest digits bits of value, most significant first, padded with zeros.
     */
    public static String toBinaryString(int value, int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = digits - 1; i >= 0; i--) {
            sb.append((value >> i) & 1);
        }
        return sb.toString();
    }
}
