/*
 * Builds binary request packets for ST500 devices and finds devices over UDP. getRequest calls
 * allocate, which sizes the buffer through getPacketTotalLength and writes the header. getRequest
 * then appends the payload for each command and finishes with a checksum trailer. For non-TCP
 * devices the frame is wrapped in a 6-byte prefix and a 2-byte suffix. searchUdp and connectUdp
 * send a lookup or passport packet and parse each reply into an ST500Packet; searchByIp and
 * searchAll turn those packets into ST500 objects.
 */
package st500.protocol;

import static st.utils.common.NumberUtils.ubyte;
import static st.utils.common.NumberUtils.uint;
import static st.utils.common.NumberUtils.ushort;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import st.utils.common.TimeUtils;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;
import st500.ST500ConfigProperties;
import st500.protocol.data.ST500Aperture;
import st500.protocol.data.ST500ConfigIEC101;
import st500.protocol.data.ST500ConfigIEC104;
import st500.protocol.data.ST500IpParams;
import st500.protocol.data.ST500LimAux;
import st500.protocol.data.ST500PassportA;
import st500.protocol.data.ST500RsParams;
import st500.protocol.data.ST500Sntp;
import st500.protocol.data.ST500TmLimits;
import st500.protocol.data.ST500TuConfig;
import st500.protocol.data.ST500WrEn;
import st500.protocol.data.TmLimits;

import st61850.protocol.Arguments;
import st61850.protocol.Processor61850;
import st61850.protocol.data.PrpConfig;

public class ST500Protocol {

    private static final Logger logger = Logger.getLogger(ST500Protocol.class);

    /**
     * The position in this array plus one is the baud rate code used on the wire, so "9600" at
     * index 4 has code 5.
     */
    public static final String[] AVAILABLE_BAUDRATES = {"600", "1200", "2400", "4800", "9600", "19200", "38400", "57600"};

    public static final int DIR_IMPORT = 1;
    public static final int DIR_EXPORT = 2;
    public static final int DIR_BOTH = 3;

    public static final int ARCHIVE_PROFILE = 0;
    public static final int ARCHIVE_DAY = 1;
    public static final int ARCHIVE_MONTH = 2;
    public static final int ARCHIVE_NMIN = 3;
    public static final int ARCHIVE_OPERATE = 4;


    private static final int FACTORY_PASSWORD = 661952081;

    /**
     * The last two bytes of a TCP frame, and the two bytes before the trailer of a non-TCP frame,
     * hold the crc16 result.
     */
    private static final int CRC_LENGTH = 2; //little-endian

    /**
     * Frame start byte and control byte that allocate writes into the non-TCP prefix.
     */
    private static final int START2 = 0x68;
    private static final int C5BYTE = 0x45;

    /**
     * Fixed header size: device id 1 + protocol id 1 + serial 8 + data length 1 + opcode 1 = 12
     * bytes.
     */
    private static final int HLENGTH = 12;


    /**
     * Linear search over AVAILABLE_BAUDRATES by string value; 9600 gives 5, while a rate not in
     * the list, such as 115200, gives 0.
     */
    public static int baudrateValueToCode(int baudrate) {
        String text = String.valueOf(baudrate);
        for (int i = 0; i < AVAILABLE_BAUDRATES.length; i++) {
            if (AVAILABLE_BAUDRATES[i].equals(text)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Inverse of baudrateValueToCode; only codes 1 to 8 map to a rate, and 0, negative numbers or
     * 9 give 0.
     */
    public static int baudrateCodeToValue(int code) {
        if (code > 0 && code <= AVAILABLE_BAUDRATES.length) {
            return Integer.parseInt(AVAILABLE_BAUDRATES[code - 1]);
        } else {
            return 0;
        }
    }

    /**
     * Protocol id 2 selects the 61850 layout, whose header carries one extra terminal index byte
     * after the serial.
     */
    public static boolean isIec61850(ST500 m) {
        return m.getProtocolId() == 2;
    }

    /**
     * With 5 data bytes a TCP frame is 12 + 5 + 2 = 19 bytes, a non-TCP frame adds 8 for 27, and a
     * 61850 frame adds 1 more for 28.
     */
    private static int getPacketTotalLength(ST500 m, int commandDataLength) {
        int totallen = HLENGTH + commandDataLength + CRC_LENGTH;
        if (!m.isTcp()) { //for iec protocol add another header
            totallen += 8;
        }
        if (isIec61850(m)) { //for 61850 protocol add terminal index
            totallen += 1;
        }
        return totallen;
    }

    /**
     * Allocates new byte buffer sized for the command and fills in the packet
     * header, using command.getDataLength() (or the first vararg when it is
     * negative) as the command data length
     *
     * @param command
     * @param m
     * @param args
     * @return buffer positioned after the opcode
     */
    private static ByteBuffer allocate(ST500Command command, ST500 m, Object... args) {
        int opcode = command.getOpcode();

        // A negative data length marks a variable-size command, whose size then comes from
        // args[0]: an Arguments object, or otherwise an Integer that must be present.
        int length = command.getDataLength();
        if (length < 0) {
            if (args[0] instanceof Arguments) {
                length = ((Arguments) args[0]).getLength() + 1; //1 byte - dir
            } else {
                length = (Integer) args[0];
            }
        }

        int totallen = getPacketTotalLength(m, length);

        // ByteBuffer.allocate zero-fills, so any payload byte a command case does not write goes
        // out as 0.
        ByteBuffer packet = ByteBuffer.allocate(totallen);
        // Little-endian order makes every putShort, putInt, putLong and putFloat below write its
        // low byte first.
        packet.order(ByteOrder.LITTLE_ENDIAN);

        if (!m.isTcp()) {
            // L counts the bytes from the control byte up to the checksum. For a plain header and
            // 5 data bytes it is 14 + 5 + 2 = 21: control and address bytes, 12 header bytes, 5
            // data bytes and 2 CRC bytes; the 61850 header's terminal index adds 1. It goes out
            // twice, as this frame format requires.
            int userDataLen = 14 + (isIec61850(m) ? 1 : 0) + length + 2;
            packet.put((byte) START2);
            packet.put((byte) ubyte(userDataLen));
            packet.put((byte) ubyte(userDataLen));
            packet.put((byte) START2);
            packet.put((byte) C5BYTE);
            packet.put((byte) ubyte(m.getAddress()));
        }

        // Header order is device id, protocol id, 8-byte serial, the optional terminal index, data
        // length and opcode; crc16 later covers all of it.
        packet.put((byte) ubyte(m.getDeviceId()));
        packet.put((byte) ubyte(m.getProtocolId()));
        packet.putLong(m.getSerial());

        //61850 packet contains another byte - terminal index
        if (isIec61850(m)) {
            packet.put((byte) ubyte(m.getInterfaceAddress()));
        }

        // The data length goes out in a single byte, so only the low 8 bits of a larger length are
        // sent.
        packet.put((byte) ubyte(length));
        packet.put((byte) ubyte(opcode));

        // The position now sits right after the opcode, so getRequest can append the payload with
        // relative puts.
        return packet;
    }

    /**
     * returns simple broadcast packet
     *
     * @return
     */
    public static ByteBuffer getLookupPacket() {
        ByteBuffer packet = ByteBuffer.allocate(6); //header with zero-commandlength + crc
        packet.order(ByteOrder.LITTLE_ENDIAN);
        // Four fixed bytes, then the CRC over indices 0 to 3 is stored at indices 4 and 5.
        packet.put((byte) 0xff);
        packet.put((byte) 0xff);
        packet.put((byte) 0);
        packet.put((byte) 0);
        packet.putShort(packet.capacity() - CRC_LENGTH, crc16(packet, 0, packet.capacity() - CRC_LENGTH));
        // The position is rewound, though searchUdp sends data.array() and so does not depend on
        // it.
        packet.position(0);

        return packet;
    }

    public static ByteBuffer getPassportPacket(String ip, long serial) {
        // A temporary ST500 only carries the target IP and serial into the header that allocate
        // writes.
        ST500 m = new ST500(ip);
        m.setSerialNumber(serial);
        return getRequest(m, ST500Command.READ_PASSPORT);
    }

    /**
     * Fills byte buffer with data according to command and varargs with
     * command-specific data
     *
     * @param m
     * @param command
     * @param args
     * @return
     */
    public static ByteBuffer getRequest(ST500 m, ST500Command command, Object... args) {
        // A ByteBuffer passed as the first argument is returned unchanged, with no header or
        // checksum rewritten.
        if (args != null && args.length > 0 && args[0] instanceof ByteBuffer) {
            return (ByteBuffer) args[0]; //it is already allocated
        }

        ByteBuffer packet = allocate(command, m, args);
        // Each case must write exactly the command's data length: writing more throws
        // BufferOverflowException, and writing less leaves zero bytes that still go into the CRC.
        switch (command) {
            case TU_DRIVE:
                // 4-byte value followed by two 2-byte values, 8 bytes in all.
                packet.putInt(uint((Integer) args[0]));
                packet.putShort((short) ushort((Integer) args[1]));
                packet.putShort((short) ushort((Integer) args[2]));
                break;
            case WRITE_61850:
                // The same filler serves both 61850 commands; the boolean flag is the only
                // difference between the write and read calls.
                Processor61850.fill61850Data(false, packet, (Arguments) args[0]);
                break;
            case READ_61850:
                Processor61850.fill61850Data(true, packet, (Arguments) args[0]);
                break;
            case CHANGE_INPUT:
                packet.put((byte) ubyte((Integer) args[0]));
                break;

            case READ_ARCHIVE:
                // One byte, then the Long truncated to a 4-byte int, then the constant 100, 6
                // bytes in all.
                packet.put(((Integer) args[0]).byteValue());
                packet.putInt(uint(((Long) args[1]).intValue()));
                packet.put((byte) 100);
                break;
            case REBOOT:
                packet.putInt(uint((Integer) args[0]));
                break;
            case WRITE_APER: {
                packet.putInt(uint((Integer) args[0])); //dali
                ST500Aperture cfg = (ST500Aperture) args[1];
                // aperGap must hold at least six floats; the payload is 4 + 6*4 + 2 = 30 bytes.
                for (int i = 0; i < 6; i++) {
                    packet.putFloat(cfg.getAperGap()[i]);
                }
                packet.putShort((short) ushort(cfg.getPeriod()));
                break;
            }

            case WRITE_SNTP: {
                // Payload is 4 + 4 IP bytes + 2 + 2 + 1 enable flag = 13 bytes.
                packet.putInt(uint((Integer) args[0])); //dali
                ST500Sntp cfg = (ST500Sntp) args[1];
                for (int i = 0; i < 4; i++) {
                    packet.put((byte) ubyte(cfg.getIp()[i]));
                }
                packet.putShort((short) ushort(cfg.getBias()));
                packet.putShort((short) ushort(cfg.getPeriod()));
                packet.put((byte) (cfg.isEnabled() ? 1 : 0));
                break;
            }

            case WRITE_PRP:
                // This case reads args[1] and args[2]; when the command's data length is negative,
                // allocate has already taken args[0] as the length.
                packet.putInt(uint((Integer) args[1])); //dali
                PrpConfig cfg = (PrpConfig) args[2];
                packet.putShort((short) ushort(cfg.getPrpFlags()));
                packet.putShort((short) ushort(cfg.getSlideWindowSizeGoose()));
                packet.putShort((short) ushort(cfg.getSlideWindowSizeMms()));

                String text = cfg.getDeviceName();
                // The device name fills a fixed 60-byte field: up to 59 characters, one byte each,
                // zero-padded, then a terminating zero, so longer names are cut at 59.
                for (int i = 0; i < 59; i++) {
                    if (i < text.length()) {
                        packet.put((byte) ubyte(text.charAt(i)));
                    } else {
                        packet.put((byte) 0);
                    }
                }
                packet.put((byte) 0);

                text = cfg.getPassword();
                // The password field is 15 bytes plus a terminator, 16 in all, and is cut or
                // padded like the name.
                for (int i = 0; i < 15; i++) {
                    if (i < text.length()) {
                        packet.put((byte) ubyte(text.charAt(i)));
                    } else {
                        packet.put((byte) 0);
                    }
                }
                packet.put((byte) 0); // end of string

                packet.put((byte) cfg.getTuNum());

                // The timeout and entries are sent only when tuNum > 0; each entry is 4 bytes, so
                // 3 entries add 4 + 12 = 16 bytes after the count byte.
                if (cfg.getTuNum() > 0) {
                    packet.putInt(cfg.getSelTimeout());
                    for (int i = 0; i < cfg.getTuNum(); i++) {
                        packet.put((byte) ubyte(cfg.getTuValue(i)));
                        packet.put((byte) ubyte(cfg.getPulseMode(i)));
                        packet.putShort((short) ushort(cfg.getPulseDuration(i)));
                    }
                }
                break;

            case WRITE_LIM:
                packet.putInt(uint((Integer) args[0])); //dali

                // Four limit groups are written in the fixed order U, I, Un, In, each entry taking
                // 1 + 4*4 = 17 bytes; the total depends on the lengths of the arrays.
                ST500TmLimits limcfg = (ST500TmLimits) args[1];
                TmLimits[] lim = limcfg.getLimitsU();
                for (TmLimits lim1 : lim) {
                    packet.put((byte) ubyte(lim1.getAttr()));
                    packet.putFloat(lim1.getLow());
                    packet.putFloat(lim1.getLowGap());
                    packet.putFloat(lim1.getHigh());
                    packet.putFloat(lim1.getHighGap());
                }

                lim = limcfg.getLimitsI();
                for (TmLimits lim1 : lim) {
                    packet.put((byte) ubyte(lim1.getAttr()));
                    packet.putFloat(lim1.getLow());
                    packet.putFloat(lim1.getLowGap());
                    packet.putFloat(lim1.getHigh());
                    packet.putFloat(lim1.getHighGap());
                }

                lim = limcfg.getLimitsUn();
                for (TmLimits lim1 : lim) {
                    packet.put((byte) ubyte(lim1.getAttr()));
                    packet.putFloat(lim1.getLow());
                    packet.putFloat(lim1.getLowGap());
                    packet.putFloat(lim1.getHigh());
                    packet.putFloat(lim1.getHighGap());
                }

                lim = limcfg.getLimitsIn();
                for (TmLimits lim1 : lim) {
                    packet.put((byte) ubyte(lim1.getAttr()));
                    packet.putFloat(lim1.getLow());
                    packet.putFloat(lim1.getLowGap());
                    packet.putFloat(lim1.getHigh());
                    packet.putFloat(lim1.getHighGap());
                }

                break;

            case WRITE_COEFF:
            case WRITE_COEFF_AUX:
                // Five 4-byte values, 20 bytes in all; args must hold at least five Integers.
                packet.putInt(uint((Integer) args[0])); //dali=run
                int i = 1; //args=Dali,А,В,С,Д
                packet.putInt(uint((Integer) args[i++]));
                packet.putInt(uint((Integer) args[i++]));
                packet.putInt(uint((Integer) args[i++]));
                packet.putInt(uint((Integer) args[i++]));
                break;

            case WRITE_TIME:
                // The arguments are ignored, and the current time is split into whole seconds and
                // leftover milliseconds: 1234567 ms gives tm = 1234 and ms = 567.
                long msec = TimeUtils.getCurrentTimeInMsecSince2000(); //now time since 01-01-2000
                long tm = msec / 1000; //now time in seconds
                int ms = (int) (msec - 1000 * tm); //now msec
                packet.putInt(uint((int) tm));
                packet.putShort((short) ushort(ms));
                // A constant 1 ends the 7-byte payload (4 + 2 + 1).
                packet.put((byte) 1);
                break;

            case WRITE_ADDR:
                // An 8-byte value followed by one byte, 9 bytes in all.
                packet.putLong((Long) args[0]);
                packet.put((byte) ubyte((Integer) args[1]));
                break;

            case WRITE_BRATE:
                packet.put((byte) ubyte((Integer) args[0]));
                break;

            case WRITE_PASSWORD:
                packet.putInt(uint((Integer) args[0])); //old
                packet.putInt(uint((Integer) args[1])); //new
                break;

            case WRITE_IEC_101_CFG:
                packet.putInt(uint((Integer) args[0])); //run
                // The channel number is both sent and used as the index into every config array,
                // so it must be within their bounds; the payload is 4 + 1 + 1 + 6*2 = 18 bytes.
                int cn = uint((Integer) args[1]); //channel
                packet.put((byte) cn);

                ST500ConfigIEC101 cfg0 = (ST500ConfigIEC101) args[2];

                packet.put((byte) ubyte(cfg0.getAddress()[cn]));
                packet.putShort((short) ushort(cfg0.getIoBase()[cn]));
                packet.putShort((short) ushort(cfg0.getCntBase()[cn]));

                packet.putShort((short) ushort(cfg0.getTsBase()[cn]));
                packet.putShort((short) ushort(cfg0.getSwTsBase()[cn]));
                packet.putShort((short) ushort(cfg0.getTuBase()[cn]));
                packet.putShort((short) ushort(cfg0.getStateBase()[cn]));

                break;

            case WRITE_IEC_104_CFG:
                packet.putInt(uint((Integer) args[0])); //run
                cn = uint((Integer) args[1]); //channel
                packet.put((byte) cn);

                ST500ConfigIEC104 cfg1 = (ST500ConfigIEC104) args[2];
                // This variant widens the address to 2 bytes and the bases to 4 bytes, then adds
                // seven single-byte parameters: 4 + 1 + 2 + 24 + 7 = 38 bytes.
                packet.putShort((short) ushort(cfg1.getAddress()[cn]));

                packet.putInt(uint(cfg1.getIoBase()[cn]));
                packet.putInt(uint(cfg1.getCntBase()[cn]));

                packet.putInt(uint(cfg1.getTsBase()[cn]));
                packet.putInt(uint(cfg1.getSwTsBase()[cn]));
                packet.putInt(uint(cfg1.getTuBase()[cn]));
                packet.putInt(uint(cfg1.getStateBase()[cn]));

                packet.put((byte) ubyte(cfg1.getT0()[cn]));
                packet.put((byte) ubyte(cfg1.getT1()[cn]));
                packet.put((byte) ubyte(cfg1.getT2()[cn]));
                packet.put((byte) ubyte(cfg1.getT3()[cn]));
                packet.put((byte) ubyte(cfg1.getK()[cn]));
                packet.put((byte) ubyte(cfg1.getW()[cn]));
                packet.put((byte) ubyte(cfg1.getAlarmPeriod()[cn]));
                break;

            case WRITE_LIM_AUX:
                packet.putInt(uint((Integer) args[0])); //dali
                ST500LimAux cfg2 = (ST500LimAux) args[1];

                // Four floats and one delay byte after the 4-byte value, 21 bytes in all.
                packet.putFloat(cfg2.getuOff());
                packet.putFloat(cfg2.getuOn());
                packet.putFloat(cfg2.getiOff());
                packet.putFloat(cfg2.getiOn());
                packet.put((byte) ubyte(cfg2.getiDelay()));

                break;

            case WRITE_TS_FILTER:
                // Payload is the 4-byte value plus one filter byte, 5 bytes.
                packet.putInt(uint((Integer) args[0])); // run

                packet.put((byte) ubyte((Integer) args[1])); //filter
                break;

            case WRITE_TU_CFG:
                packet.putInt(uint((Integer) args[0])); // run

                // The index no selects one entry from each ST500TuConfig array; the payload is 4 +
                // 1 + 1 + 4*2 + 2 = 16 bytes.
                int no = (Integer) args[1];
                ST500TuConfig cfg3 = (ST500TuConfig) args[2];

                packet.put((byte) ubyte(no));
                packet.put((byte) cfg3.getRegim()[no]);
                packet.putShort((short) ushort(cfg3.getSelectTo()[no]));

                packet.putShort((short) ushort(cfg3.getShortPulseTo()[no]));
                packet.putShort((short) ushort(cfg3.getLongPulseTo()[no]));
                packet.putShort((short) ushort(cfg3.getDisableTo()[no]));

                packet.put((byte) (cfg3.isNeedSelect()[no] ? 1 : 0));
                packet.put((byte) (cfg3.isDisable()[no] ? 1 : 0));

                break;

            case WRITE_WR_EN:
                packet.putInt(uint((Integer) args[0])); //run

                ST500WrEn cfg4 = (ST500WrEn) args[1];
                // One byte per flag, so the data length must equal 4 + getNum().
                for (int j = 0; j < cfg4.getNum(); j++) {
                    packet.put((byte) (cfg4.isEnabledAt(j) ? 1 : 0));
                }

                break;

            case WRITE_IP_PARAMS:
                packet.putInt(uint((Integer) args[0])); //run
                int num = (Integer) args[1];
                ST500IpParams cfg5 = (ST500IpParams) args[2];
                packet.put((byte) ubyte(num));
                // The arrays are written whole, so their combined length plus 5 must match the
                // data length.
                for (int j = 0; j < cfg5.getMac().length; j++) {
                    packet.put((byte) ubyte(cfg5.getMac()[j]));
                }
                for (int j = 0; j < cfg5.getIp().length; j++) {
                    packet.put((byte) ubyte(cfg5.getIp()[j]));
                }
                for (int j = 0; j < cfg5.getGw().length; j++) {
                    packet.put((byte) ubyte(cfg5.getGw()[j]));
                }
                for (int j = 0; j < cfg5.getSm().length; j++) {
                    packet.put((byte) ubyte(cfg5.getSm()[j]));
                }
                break;

            case WRITE_RS_PARAMS:
                packet.putInt(uint((Integer) args[0])); //run
                // The index num picks one entry from each array; the payload is 4 + 1 + 1 + 1 + 2
                // = 9 bytes.
                num = (Integer) args[1];
                ST500RsParams cfg6 = (ST500RsParams) args[2];
                packet.put((byte) ubyte(num));
                packet.put((byte) cfg6.getAddress()[num]);
                packet.put((byte) cfg6.getRate()[num]);
                packet.putShort((short) ushort(cfg6.getDelay()[num]));
                break;

            case READ_OPER_MIP:
                // One constant byte is the whole payload.
                packet.put((byte) 3);
                break;

            default:
                //no data
                break;
        }

        //Выполняется по разному в зависимости от интерфейса
        if (m.isTcp()) {
            // Stores the CRC at the last two bytes.
            packet.putShort(packet.capacity() - CRC_LENGTH, crc16(packet, 0, packet.capacity() - CRC_LENGTH)); //crc16 over all packet except last two bytes of packet
        } else {
            // For non-TCP the CRC skips the 6-byte prefix and lands just before the trailer; with
            // 27 bytes it covers indices 6 to 22 and is stored at 23 and 24. It must be written
            // first, because the additive checksum below includes those bytes.
            packet.putShort(packet.capacity() - 4, crc16(packet, 6, packet.capacity() - 4)); //crc16 over packet after iec header
            // The sum runs from the control byte at index 4 up to, but not including, the checksum
            // byte, which with 27 bytes is indices 4 to 24 — the same 21 bytes counted by L.
            packet.put(packet.capacity() - 2, (byte) crciec(packet, 4, packet.capacity() - 2)); //iec checksum byte
            packet.put(packet.capacity() - 1, (byte) 0x16);
        }

        return packet;
    }

    /**
     * CRC-16 with reflected polynomial 0xA001 and initial value 0xFFFF, the Modbus variant, over
     * indices pos to cpos - 1; an empty range returns 0xFFFF as a short.
     */
    public static short crc16(ByteBuffer b, int pos, int cpos) {
        short crcr = (short) 0xFFFF; // reg init
        for (int p = pos; p < cpos; p++) {
            short a = (short) ubyte(b.get(p)); //for each byte of string

            crcr ^= a;                 // low CRC XOR data byte
            for (short i = 0; i < 8; i++) { // for each bit 0..7
                short flg = (short) (crcr & 1);   // read LSB
                // On a short, >>= is an arithmetic shift that copies the sign bit, so the mask
                // after it clears bit 15 to get a logical shift.
                crcr >>= 1;               // shift crc >> 1 
                crcr &= 0x7fff;
                if (flg != 0) //if LSB = 1
                {
                    crcr ^= 0xA001;      // XOR with polynomial 0xA001
                }
            }

        }
        return crcr;
    }

    /**
     * Adds signed bytes, so the sum can be negative; % 256 keeps the sign, and & 0xFF maps it back
     * to 0-255. Bytes 0x80 and 0x01 sum to -127, giving 0x81, the same result as the unsigned sum
     * 129.
     */
    private static int crciec(ByteBuffer b, int first, int last) {
        int ch = 0;
        for (int i = first; i < last; i++) {
            ch += b.get(i);
        }
        return ((ch % 256) & 0xFF);
    }

    /**
     * Same checksum over an array, adding bytes as unsigned values; last is exclusive.
     */
    public static int crciec(byte[] b, int first, int last) {
        int ch = 0;
        for (int i = first; i < last; i++) {
            ch += ubyte(b[i]);
        }
        return ((ch % 256) & 0xFF);
    }

    public static ST500 searchByIp(String ip, int port) {
        // Unicast search: the lookup packet goes straight to ip instead of the broadcast address.
        return searchByIp(ip, port, false);
    }

    public static ST500 searchByIp(String ip, int port, boolean brc) {
        try {
            Vector<ST500Packet> ps = ST500Protocol.searchUdp(port, ip, brc);
            if (ps == null || ps.isEmpty()) {
                return null;
            } else {
                for (ST500Packet p : ps) {
                    // Each reply is cast to ST500PassportA, and the first reply whose reported IP
                    // string equals ip is returned.
                    ST500PassportA pa = (ST500PassportA) p.getData();
                    if (ip.equals(pa.getIpParams().getIpAddress())) {
                        ST500 nm = new ST500(pa.getIpParams().getIpAddress());
                        nm.setPacket(p);
                        return nm;
                    } else {
                        System.out.println("Packet came from different ip address "
                                + pa.getIpParams().getIpAddress());
                    }
                }
                return null;
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null,
                    "<html>Ошибка UDP соединения:<b><font color='#880000'> "
                    + ex + "</font></b>.", "Error!",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Looks up all available devices and returns them built from the received
     * passport packets
     *
     * @param port
     * @return found devices or null if none answered
     */
    public static Vector<ST500> searchAll(int port) {
        // Returns null rather than an empty Vector when nothing answered, when every reply failed
        // to parse, or after an error.
        Vector<ST500> meters = null;
        try {
            Vector<ST500Packet> ps = ST500Protocol.searchUdp(port);
            if (ps != null && !ps.isEmpty()) {
                meters = new Vector<ST500>();
                for (ST500Packet p : ps) {
                    ST500PassportA pa = (ST500PassportA) p.getData();
                    ST500 nm = new ST500(pa.getIpParams().getIpAddress());
                    nm.setPacket(p);
                    meters.addElement(nm);
                }
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null,
                    "<html>Ошибка UDP соединения:<b><font color='#880000'> "
                    + ex + "</font></b>.", "Error!",
                    JOptionPane.ERROR_MESSAGE);
        }

        return meters;
    }

    public static Vector<ST500Packet> searchUdp(int port) throws SocketException, IOException {
        // Always broadcasts, to the address taken from ST500ConfigProperties.
        return ST500Protocol.searchUdp(port, ST500ConfigProperties.getInstance().getBroadcastAddress(), true);
    }

    public static ST500 connectUdp(int port, String ip, long serial) throws SocketException, IOException {
        try (DatagramSocket udpSocket = new DatagramSocket()) {
            // A reply longer than 250 bytes is truncated to the buffer size by DatagramPacket.
            byte[] receiveData = new byte[250];
            ByteBuffer data = ST500Protocol.getPassportPacket(ip, serial);
            byte[] bytes = data.array();
            udpSocket.setBroadcast(true);
            // Each receive blocks at most 2 s, while the loop stops at 4 s, so one more receive
            // started just before 4 s can keep the call going for up to about 6 s.
            udpSocket.setSoTimeout(2000);

            InetAddress ipAddress = InetAddress.getByName(ip);
            DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, ipAddress, port);

            udpSocket.send(sendPacket);

            long timeout = System.currentTimeMillis() + 4000;

            logger.info("sent udp packet to " + ipAddress);

            DatagramPacket receivePacket;
            while (System.currentTimeMillis() < timeout) {
                receivePacket = new DatagramPacket(receiveData, receiveData.length);
                try {
                    // The first non-empty reply decides the result; a parse failure returns null
                    // instead of waiting for another reply.
                    udpSocket.receive(receivePacket);

                    if (receivePacket.getLength() > 0) {
                        byte[] bb = new byte[receivePacket.getLength()];
                        System.arraycopy(receivePacket.getData(), 0, bb, 0,
                                receivePacket.getLength());
                        ByteBuffer reply = ByteBuffer.wrap(bb);
                        reply.order(ByteOrder.LITTLE_ENDIAN);

                        logger.info("received udp packet from "
                                + receivePacket.getAddress());

                        try {
                            ST500Packet p = new ST500Packet(reply, true);
                            ST500 nm = new ST500(ip);
                            nm.setPacket(p);
                            return nm;
                        } catch (Exception ex) {
                            logger.error("MIP packet error: " + ex);
                            return null;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    logger.info("received udp packet timeout " + e);
                    return null;
                }
            }
            return null;
        } catch (SecurityException se) {
            logger.warn("received udp packet security exception catched: " + se);
            return null;
        }
    }

    public static Vector<ST500Packet> searchUdp(int port, String ip, boolean brc) throws SocketException, IOException {
        try (DatagramSocket udpSocket = new DatagramSocket()) {
            byte[] receiveData = new byte[250];
            ByteBuffer data = ST500Protocol.getLookupPacket();
            byte[] bytes = data.array();
            udpSocket.setBroadcast(true);
            udpSocket.setSoTimeout(2000);

            // With brc set, the configured broadcast address replaces ip as the target.
            InetAddress ipAddress = InetAddress.getByName(brc ? ST500ConfigProperties.getInstance().getBroadcastAddress() : ip);
            DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, ipAddress, port);

            udpSocket.send(sendPacket);

            long timeout = System.currentTimeMillis() + 4000;

            logger.info("sent udp packet to " + ipAddress + " as broadcast "
                    + brc);

            // Stays null until some datagram arrives, so replies that all fail to parse leave an
            // empty Vector; callers check for both.
            Vector<ST500Packet> packets = null;
            DatagramPacket receivePacket;
            while (System.currentTimeMillis() < timeout) {
                receivePacket = new DatagramPacket(receiveData, receiveData.length);
                try {
                    udpSocket.receive(receivePacket);

                    if (receivePacket.getLength() > 0) {
                        byte[] bb = new byte[receivePacket.getLength()];
                        System.arraycopy(receivePacket.getData(), 0, bb, 0,
                                receivePacket.getLength());
                        ByteBuffer reply = ByteBuffer.wrap(bb);
                        reply.order(ByteOrder.LITTLE_ENDIAN);

                        logger.info("received udp packet from "
                                + receivePacket.getAddress());

                        if (packets == null) {
                            packets = new Vector<ST500Packet>();
                        }
                        try {
                            packets.addElement(new ST500Packet(reply, true));
                        } catch (STHeaderFormatException | STCommandErrorException | STPacketFormatException ex) {
                            logger.warn(ex);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    logger.info("received udp packet timeout " + e);
                    // A 2 s silence ends collection normally and returns the packets gathered so
                    // far.
                    return packets;
                }
            }
            return packets;
        } catch (SecurityException se) {
            logger.warn("received udp packet security exception catched: " + se);
            return null;
        }

    }
}
