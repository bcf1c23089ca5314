/*
 * Tests the ST500 wire protocol without a device. Requests built by ST500Protocol.getRequest are
 * checked byte by byte. Replies built by ST500Frames.reply are parsed through ST500Packet, or fed
 * to an ST500 with setPacket. Each reply sets its framing (UDP flag), address, protocol id,
 * serial, interface, opcode, error and status bytes, so a test can set one field and read it back
 * from the header. All buffers go through le, and passportA builds the one structured payload
 * used.
 */
package st500.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.st500.ST500Error;
import st500.ST500;
import st500.protocol.data.ST500ConfigIEC61850;
import st500.protocol.data.ST500EmptyResponce;
import st500.protocol.data.ST500PassportA;
import st500.protocol.data.ST500Time;
import st500sim.ST500Frames;

public class ST500ProtocolTest {

    /**
     * One serial number serves both requests and replies, so the long read at offset 2 of a
     * request can be compared with what a passport reply puts into the device.
     */
    private static final long SERIAL = 1234567L;

    /**
     * Every frame is little-endian, and the getLong, getShort and putInt calls in these tests read
     * the right values only with this order set.
     */
    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A READ_PASSPORT_A payload: passport (61 bytes) then IP settings (18 bytes). */
    static byte[] passportA(String model, String ip) {
        // The layout is serial 8, version 4, name 32, then 8 + 1 + 4 + 4 bytes, giving 61; then 6
        // + 4 + 8 bytes of IP settings, giving 79.
        ByteBuffer b = le(new byte[79]);
        b.putLong(SERIAL).put(new byte[] {1, 2, 3, 4});
        byte[] name = new byte[32];
        // This copies model.length() bytes, so a name over 32 characters would throw; the unused
        // rest of the name field stays zero.
        System.arraycopy(model.getBytes(StandardCharsets.US_ASCII), 0, name, 0, model.length());
        b.put(name).putLong(0).put((byte) 7).putInt(100).putInt(0);
        b.put(new byte[] {0, 1, 2, 3, 4, 5});
        for (String part : ip.split("\\.")) {
            b.put((byte) Integer.parseInt(part));
        }
        b.put(new byte[] {127, 0, 0, (byte) 254, (byte) 255, 0, 0, 0});
        return b.array();
    }

    @Test
    public void requestIsFramedForUdpAndForTheSerialLine() throws Exception {
        // CRC-16/Modbus check value of "123456789".
        assertEquals((short) 0x4B37, ST500Protocol.crc16(le("123456789".getBytes()), 0, 9));

        ST500 udp = new ST500("127.0.0.1");
        udp.setSerialNumber(SERIAL);
        ByteBuffer r = ST500Protocol.getRequest(udp, ST500Command.CHANGE_INPUT, 1);
        // The 15 bytes are 12 header bytes, 1 data byte and 2 CRC bytes; the serial sits at bytes
        // 2 to 9, the data length at 10 and the opcode at 11.
        assertEquals(12 + 1 + 2, r.capacity());
        assertEquals(1, r.get(10)); // data length
        assertEquals(ST500Command.CHANGE_INPUT.getOpcode(), r.get(11) & 0xFF);
        assertEquals(SERIAL, r.getLong(2));
        // The CRC covers the 13 bytes before it; crc16 takes a start index and an end index, not a
        // length.
        assertEquals(ST500Protocol.crc16(r, 0, 13), r.getShort(13));
        assertTrue(new ST500ReqPacket(udp, r, true).getHeader().isTcp());

        ST500 rs = new ST500(7);
        ByteBuffer s = ST500Protocol.getRequest(rs, ST500Command.CHANGE_INPUT, 1);
        // Over the serial line the same 15-byte packet starts at offset 6. It follows 0x68, L, L,
        // 0x68 and two more bytes, the second of which is the address. After it come a one-byte
        // checksum and 0x16, so the total is 4 + 2 + 15 + 2 = 23.
        assertEquals(12 + 1 + 2 + 8, s.capacity());
        assertEquals(0x68, s.get(0) & 0xFF);
        // L is 17, the bytes from offset 4 through 20, which is also the range crciec covers.
        assertEquals(14 + 1 + 2, s.get(1));
        assertEquals(s.get(1), s.get(2));
        assertEquals(0x68, s.get(3) & 0xFF);
        assertEquals(7, s.get(5));
        assertEquals(ST500Protocol.crc16(s, 6, 19), s.getShort(19));
        assertEquals(ST500Protocol.crciec(s.array(), 4, 21), s.get(21) & 0xFF);
        assertEquals(0x16, s.get(22));

        // once the module answers in the 61850 framing, the terminal index counts in L too
        rs.setPacket(new ST500Packet(le(ST500Frames.reply(false, 7, 2, SERIAL, 1, ST500Command.WRITE_TIME.getOpcode(),
                0, 0, new byte[0])), false));
        // The stored reply carries protocol id 2 and interface 1, and the next request takes both
        // from it. The capacity then becomes L plus the 6 bytes outside L, and byte 16 holds the
        // interface.
        ByteBuffer s2 = ST500Protocol.getRequest(rs, ST500Command.CHANGE_INPUT, 1);
        assertEquals(s2.capacity(), s2.get(1) + 6);
        assertEquals(1, s2.get(16));
    }

    @Test
    public void replyIsDecodedIntoTheTypeOfItsCommand() throws Exception {
        // The 7-byte payload is the seconds as an int, the milliseconds as a short, then one byte.
        byte[] time = le(new byte[7]).putInt(86400).putShort((short) 250).put((byte) 1).array();
        // This reply is UDP framing with protocol id 1, interface 0 and hardware status 0x11.
        ST500Packet p = new ST500Packet(le(ST500Frames.reply(true, 0, 1, SERIAL, 0,
                ST500Command.READ_TIME.getOpcode(), 0, 0x11, time)), true);
        assertEquals(ST500Command.READ_TIME, p.getHeader().getCommand());
        assertEquals(0x11, p.getHeader().getHWStatus());
        assertEquals(86400, ((ST500Time) p.getData()).getTime());
        assertEquals(250, ((ST500Time) p.getData()).getMsec());

        // This reply is serial framing with address 9, protocol 2, interface 1 and no data; a
        // write command is answered with an empty body.
        ST500Packet w = new ST500Packet(le(ST500Frames.reply(false, 9, 2, SERIAL, 1,
                ST500Command.WRITE_TIME.getOpcode(), 0, 0, new byte[0])), false);
        assertEquals(9, w.getHeader().getAddress());
        assertEquals(1, w.getHeader().getInterfaceAddress());
        assertTrue(((ST500EmptyResponce) w.getData()).isResponce());
    }

    @Test
    public void errorByteAndShortHeaderAreRefused() throws Exception {
        try {
            // A non-zero error byte makes the constructor throw instead of returning a packet, and
            // the message carries that error's description.
            new ST500Packet(le(ST500Frames.reply(true, 0, 1, SERIAL, 0,
                    ST500Command.WRITE_COEFF.getOpcode(), ST500Error.BAD_PASSWORD.getCode(), 0, new byte[0])), true);
            fail();
        } catch (STCommandErrorException e) {
            assertTrue(e.getMessage().contains(ST500Error.BAD_PASSWORD.getDescription()));
        }
        try {
            new ST500Packet(le(new byte[16]), true);
            fail();
        } catch (STHeaderFormatException e) {
            // a header needs 17 bytes over UDP, 18 with protocol id 2
        }
        byte[] frame = ST500Frames.reply(true, 0, 2, SERIAL, 1, ST500Command.WRITE_TIME.getOpcode(), 0, 0, new byte[0]);
        try {
            // The array holds 64 bytes but the limit is 17, one byte short of a protocol-2 header,
            // so parsing must stop at the limit and not at the array's end.
            new ST500Packet(le(java.util.Arrays.copyOf(frame, 64)).limit(17), true);
            fail();
        } catch (STHeaderFormatException e) {
            // the frame ends where its limit says
        }
        // A protocol-1 reply cut to 17 bytes is a bare header with no data, and it still decodes.
        byte[] old = java.util.Arrays.copyOf(ST500Frames.reply(true, 0, 1, SERIAL, 0,
                ST500Command.WRITE_TIME.getOpcode(), 0, 0, new byte[0]), 17);
        assertEquals(ST500Command.WRITE_TIME, new ST500Packet(le(old), true).getHeader().getCommand());
    }

    @Test
    public void passportReplyFillsTheDevice() throws Exception {
        ST500 m = new ST500("127.0.0.1");
        // setPacket fills the device from the reply: serial, interface, protocol id, passport and
        // IP settings. The counts and channels follow the model name, here 2 Ethernet, 6 TU, and
        // both main and additional channels.
        m.setPacket(new ST500Packet(le(ST500Frames.reply(true, 0, 2, SERIAL, 1,
                ST500Command.READ_PASSPORT_A.getOpcode(), 0, 0, passportA("ST500-M2-R1E2U6S8-MA", "127.0.0.1"))), true));
        assertEquals(SERIAL, m.getSerialNumber());
        assertEquals(1, m.getInterfaceAddress());
        assertEquals(2, m.getProtocolId());
        assertEquals("1.2.3.4", m.getPassport().getVersion());
        assertEquals(2, m.getEthCount());
        assertEquals(6, m.getTuCount());
        assertTrue(m.hasMainChannel() && m.hasAdditionalChannel());
        assertEquals("127.0.0.1", m.getIpParams().getIpAddress());
        assertEquals(ST500PassportA.class, m.getData().getClass());
    }

    @Test
    public void iec61850RecordsEndAtTheirMarker() throws Exception {
        // The second argument equals the byte count in both cases. A record whose second byte is
        // END_OF_DATA_OPTION reports eof, while 0 in that place does not.
        assertTrue(new ST500ConfigIEC61850(le(new byte[] {1, (byte) ST500ConfigIEC61850.END_OF_DATA_OPTION}), 2).eof());
        assertFalse(new ST500ConfigIEC61850(le(new byte[] {1, 0, 5}), 3).eof());
    }
}
