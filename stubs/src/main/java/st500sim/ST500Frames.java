// Part of the plain stand-in for the ST500 module, a device that can't be had here: see ST500Simulator.
package st500sim;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import st500.protocol.ST500Protocol;

/**
 * Reply frames as the program reads them. Over UDP: device id, protocol id, serial (8), the
 * interface address (protocol id 2 only), data length, command, error byte, hardware status (4),
 * the payload, then the CRC-16 of all that. On the serial line the same is framed as
 * 0x68 L L 0x68 C A ... CRC-16, checksum, 0x16, where L counts the bytes from C through the CRC.
 */
public class ST500Frames {

    public static final int START = 0x68;
    public static final int END = 0x16;
    public static final int CONTROL = 0x08;

    public static byte[] reply(boolean tcp, int address, int protocolId, long serial, int ifAddress,
            int command, int error, int hwStatus, byte[] payload) {
        int header = 17 + (protocolId == 2 ? 1 : 0);
        int lead = tcp ? 0 : 6;
        ByteBuffer b = ByteBuffer.allocate(lead + header + payload.length + 2 + (tcp ? 0 : 2));
        b.order(ByteOrder.LITTLE_ENDIAN);
        if (!tcp) {
            int l = 2 + header + payload.length + 2;
            b.put((byte) START).put((byte) l).put((byte) l).put((byte) START).put((byte) CONTROL).put((byte) address);
        }
        b.put((byte) 1).put((byte) protocolId).putLong(serial);
        if (protocolId == 2) {
            b.put((byte) ifAddress);
        }
        b.put((byte) payload.length).put((byte) command).put((byte) error).putInt(hwStatus).put(payload);
        b.putShort(ST500Protocol.crc16(b, lead, b.position()));
        if (!tcp) {
            b.put((byte) ST500Protocol.crciec(b.array(), 4, b.position()));
            b.put((byte) END);
        }
        return b.array();
    }
}
