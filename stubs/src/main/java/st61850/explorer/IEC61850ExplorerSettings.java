// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.explorer;

/**
 * Settings of the IEC 61850 explorer, a separate program.
 */
public class IEC61850ExplorerSettings {
}
