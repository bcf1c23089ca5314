// Plain stand-in for the ST500 module, a device that can't be had here. It answers the program's
// protocol on this machine: over UDP (all local addresses, so loopback and 127.255.255.255 reach it)
// and, when given a path, on the far end of a pseudo-terminal pair whose other end the program
// opens as COM<n>. Its settings live in memory from fixed starting values.
//
//   java -cp <classpath> st500sim.ST500Simulator [-p udpPort] [-d ptyPath] [-a busAddress]
//        [-s serialNumber] [-v major.minor.release.build]
package st500sim;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import st.utils.common.TimeUtils;
import st.utils.protocol.st500.ST500Error;
import st500.protocol.ST500Command;
import st500.protocol.ST500Protocol;

public class ST500Simulator {

    /** RS485, two Ethernet interfaces, 6 TU, 8 TS, the main and the additional measuring channel. */
    public static final String MODEL = "ST500-M2-R1E2U6S8-MA";
    public static final int PASSWORD = 0;
    private static final int PROTOCOL_ID = 2;
    private static final long REBOOT_SILENCE_MSEC = 3000;
    private static final int ARCHIVE_RECORDS = 5;

    private int address = 1;
    private long serial = 1234567L;
    private int[] version = {1, 2, 5, 7};
    private int password = PASSWORD;
    private long timeOffset;
    private int impulseOutput;
    private int polls;
    private long silentUntil;
    /** The 18 bytes of IP settings of each Ethernet interface. */
    private final byte[][] ip = {
        {0, 0x1A, 0x2B, 0x3C, 0x4D, 0x01, 127, 0, 0, 1, 127, 0, 0, (byte) 254, (byte) 255, 0, 0, 0},
        {0, 0x1A, 0x2B, 0x3C, 0x4D, 0x02, 127, 0, 0, 2, 127, 0, 0, (byte) 254, (byte) 255, 0, 0, 0}};
    /** Reply payloads of the reads whose matching write stores the same bytes. */
    private final Map<ST500Command, byte[]> stored = new HashMap<>();

    public ST500Simulator() {
        float[] lim = {180, 5, 260, 5, 0, 0.5f, 6, 0.5f, 0, 5, 60, 5, 0, 0.5f, 2, 0.5f};
        ByteBuffer b = le(204);
        for (int g = 0; g < 4; g++)
            for (int i = 0; i < 3; i++) {
                b.put((byte) 1);
                for (int k = 0; k < 4; k++) b.putFloat(lim[g * 4 + k]);
            }
        stored.put(ST500Command.READ_LIM, b.array());
        stored.put(ST500Command.READ_APER, le(26).putFloat(1).putFloat(1).putFloat(0.1f).putFloat(0.1f)
                .putFloat(10).putFloat(10).putShort((short) 60).array());
        stored.put(ST500Command.READ_LIM_AUX, le(17).putFloat(90).putFloat(95).putFloat(0.1f).putFloat(0.2f).put((byte) 3).array());
        stored.put(ST500Command.READ_SNTP, le(9).put(new byte[] {127, 0, 0, 1}).putShort((short) 180)
                .putShort((short) 60).put((byte) 1).array());
        stored.put(ST500Command.READ_TS_FILTER, new byte[] {10});
        stored.put(ST500Command.READ_WR_EN, new byte[] {1, 1, 0, 0});
        stored.put(ST500Command.READ_COEFF, le(32).putInt(10000).putInt(100).putInt(100).putInt(5)
                .putInt(100).putInt(100).putInt(5).putInt(5).array());
        b = le(14).put((byte) 1);
        b.put((byte) 1).putShort((short) 1).putShort((short) 1001).putShort((short) 2001)
                .putShort((short) 3001).putShort((short) 4001).putShort((short) 5001);
        stored.put(ST500Command.READ_IEC_101_CFG, b.array());
        b = le(67).put((byte) 2);
        for (int i = 0; i < 2; i++)
            b.putShort((short) (i + 1)).putInt(1).putInt(1001).putInt(2001).putInt(3001).putInt(4001).putInt(5001)
                    .put(new byte[] {30, 15, 10, 20, 12, 8, 60});
        stored.put(ST500Command.READ_IEC_104_CFG, b.array());
        b = le(1 + 6 * 11).put((byte) 6);
        for (int i = 0; i < 6; i++)
            b.put((byte) 1).putShort((short) 3000).putShort((short) 500).putShort((short) 1500).putShort((short) 0)
                    .put((byte) 1).put((byte) 0);
        stored.put(ST500Command.READ_TU_CFG, b.array());
        stored.put(ST500Command.READ_RS_PARAMS, le(6).put((byte) 1).put((byte) address).put((byte) 6)
                .putShort((short) 50).put((byte) 0).array());
        b = le(83 + 4 + 4 * 6).putShort((short) 1).putShort((short) 32).putShort((short) 64);
        b.put(Arrays.copyOf("ST500".getBytes(), 60)).put(Arrays.copyOf("prp".getBytes(), 16)).put((byte) 6).putInt(5000);
        for (int i = 0; i < 6; i++) b.put((byte) 0).put((byte) 1).putShort((short) 500);
        stored.put(ST500Command.READ_PRP, b.array());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ST500Command writeFor(ST500Command read) {
        return ST500Command.valueOf(read.name().replace("READ_", "WRITE_"));
    }

    /**
     * The reply to one request frame, or null when the module stays silent.
     */
    public synchronized byte[] answer(byte[] req, boolean tcp) {
        if (System.currentTimeMillis() < silentUntil) return null;
        ByteBuffer r = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
        if (tcp && req.length == 6 && (req[0] & 0xFF) == 0xFF && (req[1] & 0xFF) == 0xFF) {
            return ST500Protocol.crc16(r, 0, 4) == r.getShort(4)
                    ? reply(true, 0, ST500Command.READ_PASSPORT_A.getOpcode(), 0, passportA()) : null;
        }
        int lead = tcp ? 0 : 6;
        int tail = tcp ? 2 : 4;
        if (req.length < lead + 12 + 2) return null;
        if (!tcp && ((req[5] & 0xFF) != address || (req[req.length - 1] & 0xFF) != ST500Frames.END
                || ST500Protocol.crciec(req, 4, req.length - 2) != (req[req.length - 2] & 0xFF))) return null;
        int proto = req[lead + 1] & 0xFF;
        int ifAddr = proto == 2 ? req[lead + 10] & 0xFF : 0;
        int op = req[lead + 10 + (proto == 2 ? 2 : 1)] & 0xFF;
        if (ST500Protocol.crc16(r, lead, req.length - tail) != r.getShort(req.length - tail)) {
            return reply(tcp, ifAddr, op, ST500Error.BAD_CRC.getCode(), new byte[0]);
        }
        r.position(lead + 12 + (proto == 2 ? 1 : 0));
        r.limit(req.length - tail);
        ST500Command cmd = ST500Command.getCommand(op);
        if (cmd == null) return reply(tcp, ifAddr, op, ST500Error.BAD_COMMAND.getCode(), new byte[0]);
        try {
            byte[] data = execute(cmd, r, ifAddr);
            return reply(tcp, ifAddr, op, data == null ? ST500Error.BAD_PASSWORD.getCode() : 0, data == null ? new byte[0] : data);
        } catch (RuntimeException e) {
            return reply(tcp, ifAddr, op, ST500Error.BAD_DATA.getCode(), new byte[0]);
        }
    }

    private byte[] reply(boolean tcp, int ifAddr, int op, int error, byte[] payload) {
        return ST500Frames.reply(tcp, address, PROTOCOL_ID, serial, ifAddr, op, error, 0, payload);
    }

    /**
     * The reply payload of a command, or null for a wrong password.
     */
    private byte[] execute(ST500Command cmd, ByteBuffer d, int ifAddr) {
        if (stored.containsKey(cmd)) return stored.get(cmd).clone();
        switch (cmd) {
            case READ_PASSPORT: return Arrays.copyOf(passportA(), 61);
            case READ_PASSPORT_A: return passportA();
            case READ_IP_PARAMS: return ip[ifAddr].clone();
            case READ_TIME: {
                // The clock is the host's clock plus timeOffset, which WRITE_TIME sets, so a
                // written time keeps running with the host and is gone when the process ends.
                long ms = TimeUtils.getCurrentTimeInMsecSince2000() + timeOffset;
                return le(7).putInt((int) (ms / 1000)).putShort((short) (ms % 1000)).put((byte) 1).array();
            }
            case WRITE_TIME: {
                long ms = (d.getInt() & 0xFFFFFFFFL) * 1000 + (d.getShort() & 0xFFFF);
                timeOffset = ms - TimeUtils.getCurrentTimeInMsecSince2000();
                return new byte[0];
            }
            case READ_SERIAL: return le(8 + 20).putLong(serial).put(Arrays.copyOf(("ST500-" + serial).getBytes(), 20)).array();
            case READ_CRC16: return le(16).put(Arrays.copyOf("ST-M2".getBytes(), 6)).put(Arrays.copyOf("CRC16".getBytes(), 6))
                    .put((byte) version[0]).put((byte) version[1]).putShort((short) 0xC181).array();
            // The input word comes from the poll count, not from any input: 0x00A5 with its low
            // byte flipped by polls, so polls at 1 gives 0x00A4 and at 2 gives 0x00A7;
            // READ_OPER_MIP advances the same counter.
            case READ_INPUTS: return le(2).putShort((short) (0x00A5 ^ (++polls & 0xFF))).array();
            case READ_OPER_MIP: return operate(++polls);
            case READ_ARCHIVE: return archive(d.get() & 0xFF, d.getInt() & 0xFFFFFFFFL);
            case READ_61850: return new byte[] {d.get(d.position() + 1), 0};
            case READ_VERSION: case READ_BRATE: case READ_DELAY: case SAVE_BRATE: return new byte[0];
            case CHANGE_INPUT: impulseOutput = d.get() & 0xFF; return new byte[0];
            case WRITE_BRATE:
                stored.get(ST500Command.READ_RS_PARAMS)[2] = d.get();
                return new byte[0];
            case WRITE_ADDR:
                if (d.getLong() == serial) address = (stored.get(ST500Command.READ_RS_PARAMS)[1] = d.get()) & 0xFF;
                return new byte[0];
            case WRITE_PASSWORD:
                if (d.getInt() != password) return null;
                password = d.getInt();
                return new byte[0];
            default:
                break;
        }
        if (d.getInt() != password) return null; // the remaining commands start with the password
        switch (cmd) {
            // A reboot here only makes answer drop every frame for REBOOT_SILENCE_MSEC; the
            // address, password and stored settings stay as they were.
            case REBOOT: silentUntil = System.currentTimeMillis() + REBOOT_SILENCE_MSEC; return new byte[0];
            // Only the password is checked; no output is driven and no state changes.
            case TU_DRIVE: return new byte[0];
            case WRITE_COEFF: case WRITE_COEFF_AUX:
                d.get(stored.get(ST500Command.READ_COEFF), cmd == ST500Command.WRITE_COEFF ? 0 : 16, 16);
                return new byte[0];
            case WRITE_IP_PARAMS: {
                // the fields the option bits choose (1 MAC, 2 IP, 4 gateway, 8 mask) of the interface addressed
                int option = d.get();
                byte[] v = new byte[18];
                d.get(v);
                int[] from = {0, 6, 10, 14, 18};
                for (int k = 0; k < 4; k++)
                    if ((option >> k & 1) != 0) System.arraycopy(v, from[k], ip[ifAddr], from[k], from[k + 1] - from[k]);
                return new byte[0];
            }
            case WRITE_IEC_101_CFG: case WRITE_IEC_104_CFG: case WRITE_TU_CFG: case WRITE_RS_PARAMS: {
                // one entry of a table: its index, then the entry as the read returns it
                ST500Command read = ST500Command.valueOf(cmd.name().replace("WRITE_", "READ_"));
                byte[] t = stored.get(read);
                int n = d.get() & 0xFF;
                int size = d.remaining();
                d.get(t, 1 + n * size, size);
                if (cmd == ST500Command.WRITE_RS_PARAMS && n == 0) address = t[1] & 0xFF;
                return new byte[0];
            }
            default:
                for (ST500Command read : stored.keySet()) {
                    if (writeFor(read) == cmd) {
                        byte[] v = new byte[d.remaining()];
                        d.get(v);
                        stored.put(read, v);
                        return new byte[0];
                    }
                }
                throw new IllegalArgumentException("no such write");
        }
    }

    private byte[] passportA() {
        ByteBuffer b = le(61 + 18).putLong(serial);
        for (int v : version) b.put((byte) v);
        b.put(Arrays.copyOf(MODEL.getBytes(), 32)).putLong(0x1FL).put((byte) 1);
        int made = (int) (TimeUtils.getCurrentTimeInMsecSince2000() / 1000 - 86400L * 400);
        b.putInt(made).putInt(made + 86400);
        return b.put(ip[0]).array();
    }

    /** Measurements that move a little from poll to poll. */
    private static byte[] operate(int n) {
        ByteBuffer b = le(185).put((byte) 3);
        // Nothing is measured: w steps through 0, 0.1 … 0.9 with the poll count, so n = 13 gives w
        // = 0.3 and phase voltages of 220.3, 221.3 and 222.3.
        float w = (n % 10) / 10f;
        for (int ph = 0; ph < 3; ph++) {
            float u = 220 + w + ph, i = 5 + w / 10;
            b.putFloat(u).putFloat(i).putFloat(u * i * 0.9f).putFloat(u * i * 0.43f).putFloat(50 + w / 100);
        }
        for (int ph = 0; ph < 3; ph++) b.putFloat(100 + w).putFloat(1).putFloat(100).putFloat(10).putFloat(50);
        b.putFloat(100 + w).putFloat(101 + w).putFloat(102 + w).putFloat(1 + w / 10);
        for (int k = 0; k < 6; k++) b.putInt(1000 * (k + 1) + n);
        b.putFloat(220 + w).putFloat(0.5f).putFloat(0.2f).putFloat(5).putFloat(0.05f).putFloat(0.02f);
        return b.array();
    }

    /**
     * A few records of each archive, at most three a reply, as a module splits a long archive
     * across replies; asked for past them, none.
     */
    private static byte[] archive(int ind, long sqn) {
        int[] size = {11, 11, 31, 10, 16, 16, 16, 24};
        // Every archive has ARCHIVE_RECORDS made-up records, an hour apart where they carry a
        // time, so sqn 3 gives records 3 and 4 and sqn 5 or more gives an empty reply.
        int num = sqn < ARCHIVE_RECORDS ? (int) Math.min(3, ARCHIVE_RECORDS - sqn) : 0;
        ByteBuffer b = le(7 + num * size[ind]).put((byte) 0).put((byte) ind).putInt((int) sqn).put((byte) num);
        long now = TimeUtils.getCurrentTimeInMsecSince2000() / 1000;
        for (int k = 0; k < num; k++) {
            long rec = sqn + k;
            if (ind != 7) // energy records carry no time
                b.putInt((int) (now - 3600 * (ARCHIVE_RECORDS - rec))).putShort((short) (rec * 10)).put((byte) 1);
            switch (ind) {
                case 0: case 1: b.putShort((short) (rec % 2 == 0 ? 0x01FF : 0x00FF)).putShort((short) 1); break;
                case 2: for (int i = 0; i < 6; i++) b.putFloat(220 + rec + i); break;
                case 3: b.put((byte) rec).put((byte) 1).put((byte) 0); break;
                case 7: for (int i = 0; i < 6; i++) b.putInt((int) (1000 * (i + 1) + rec)); break;
                default: b.put((byte) new int[] {1, 2, 11, 22, 26}[(int) rec]).put(new byte[8]); break;
            }
        }
        return b.array();
    }

    private void serveUdp(int port) throws IOException {
        try (DatagramSocket s = new DatagramSocket(port)) {
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                byte[] a = answer(Arrays.copyOf(buf, p.getLength()), true);
                if (a != null) s.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            }
        }
    }

    private void serveSerial(String path) throws IOException {
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(path)) {
            while (true) {
                int b = in.read();
                if (b < 0) return;
                if (b != ST500Frames.START) continue; // the program's RTS pulse byte and noise
                int l1 = in.read(), l2 = in.read();
                if (l1 != l2 || l1 < 0) continue;
                byte[] frame = new byte[l1 + 6];
                frame[0] = (byte) b;
                frame[1] = (byte) l1;
                frame[2] = (byte) l2;
                for (int i = 3; i < frame.length; i++) frame[i] = (byte) in.read();
                byte[] a = answer(frame, false);
                if (a != null) {
                    out.write(a);
                    out.flush();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ST500Simulator sim = new ST500Simulator();
        int port = 5001;
        String path = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-p": port = Integer.parseInt(args[i + 1]); break;
                case "-d": path = args[i + 1]; break;
                case "-a": sim.address = Integer.parseInt(args[i + 1]); break;
                case "-s": sim.serial = Long.parseLong(args[i + 1]); break;
                case "-v": sim.version = Arrays.stream(args[i + 1].split("\\.")).mapToInt(Integer::parseInt).toArray(); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        sim.stored.get(ST500Command.READ_RS_PARAMS)[1] = (byte) sim.address;
        if (path != null) {
            String pty = path;
            Thread t = new Thread(() -> {
                try {
                    sim.serveSerial(pty);
                } catch (IOException e) {
                    System.err.println("serial line " + pty + ": " + e);
                }
            });
            t.setDaemon(true);
            t.start();
        }
        System.out.println("ST500 stand-in: UDP port " + port + (path != null ? ", serial line " + path : "")
                + ", address " + sim.address + ", serial " + sim.serial + ", model " + MODEL);
        sim.serveUdp(port);
    }
}
