// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.protocol;

/**
 * Sub-codes of the IEC 61850 requests carried by READ_61850 and WRITE_61850.
 */
public class Subcodes61850 {

    public static final int SUBCODE_PURGE = 0x01;
    public static final int SUBCODE_TU = 0x10;
}
