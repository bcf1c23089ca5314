// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.protocol;

import java.awt.Window;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;
import st61850.protocol.data.STConfigIEC61850;
import st61850.utils.Device61850;

/**
 * Exchanges datagrams with a device at host:port over UDP. The device's own framing is left to
 * the subclass.
 */
public abstract class Processor61850 {

    public static final int DIR_READ = 0;
    public static final int DIR_WRITE = 1;

    private static final int RECEIVE_TIMEOUT = 1000;

    private final Device61850 device;
    private final String host;
    private final int port;
    private DatagramSocket socket;

    public Processor61850(Device61850 device, String host, int port) {
        this.device = device;
        this.host = host;
        this.port = port;
    }

    public Device61850 getDevice() {
        return device;
    }

    /**
     * Writes the direction byte and the sub-request into a READ_61850 or WRITE_61850 frame.
     */
    public static void fill61850Data(boolean read, ByteBuffer packet, Arguments args) {
        packet.put((byte) (read ? DIR_READ : DIR_WRITE));
        args.write(packet);
    }

    /**
     * Opens the socket unless it is open already.
     */
    public void open() throws IOException {
        if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket();
            socket.setSoTimeout(RECEIVE_TIMEOUT);
        }
    }

    public void send(ByteBuffer data) throws IOException {
        open();
        byte[] b = data.array();
        socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
    }

    public ByteBuffer receive() throws IOException, STNotRespondedException {
        open();
        byte[] b = new byte[1500];
        DatagramPacket p = new DatagramPacket(b, b.length);
        try {
            socket.receive(p);
        } catch (SocketTimeoutException e) {
            throw new STNotRespondedException();
        }
        return ByteBuffer.wrap(Arrays.copyOf(b, p.getLength())).order(ByteOrder.LITTLE_ENDIAN);
    }

    public ByteBuffer dialog(ByteBuffer request) throws IOException, STNotRespondedException {
        send(request);
        return receive();
    }

    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Asks the device to clear its IEC 61850 configuration memory: the option byte of the reply,
     * or -1 when there is none.
     */
    public int purge() throws Exception {
        STConfigIEC61850 r = dialog(true, true, new Arguments(2, Subcodes61850.SUBCODE_PURGE, 0, new Object[0]));
        return r != null ? r.getOption() : -1;
    }

    public abstract STConfigIEC61850 dialog(boolean doOpen, boolean doClose, Arguments args)
            throws STNotRespondedException, IOException, STCommandErrorException, STHeaderFormatException,
            STPacketFormatException;

    public abstract int reboot(Window parent);
}
