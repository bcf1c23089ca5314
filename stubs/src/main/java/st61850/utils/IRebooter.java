// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.utils;

import st61850.protocol.Processor61850;

/**
 * Reboots a device and waits until it answers again: 0 when it answers, -1 when the reboot
 * command fails, -2 when it does not answer in time.
 */
public interface IRebooter {

    int reboot(Processor61850 proc, int password);
}
