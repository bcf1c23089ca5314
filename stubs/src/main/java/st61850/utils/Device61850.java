// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.utils;

/**
 * A device that the IEC 61850 tools talk to.
 */
public abstract class Device61850 {

    public abstract Object getModel();

    /**
     * The IP address, or the bus address on a serial line.
     */
    public abstract String getAddressString();

    /**
     * The last packet received from the device.
     */
    public abstract Object getPacket();

    public abstract void setPacket(Object packet);

    public abstract void disconnect();
}
