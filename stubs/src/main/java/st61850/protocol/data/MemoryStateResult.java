// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.protocol.data;

/**
 * The device's memory state, handed from the configuration dialog to the memory state dialog.
 */
public class MemoryStateResult {
}
