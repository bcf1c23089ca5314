/*
 * Decodes the fixed leading fields of a request buffer into read-only fields. The layout depends
 * on the transport and on whether the device speaks IEC 61850.
 */
package st500.protocol;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;

import st500.ST500;

@SuppressWarnings("Duplicates")
public class ST500ReqHeader {
    private final int deviceId;
    private final int protocolId;
    private final long serial;
    private final int dataLength;
    private final ST500Command cmd;
    private final boolean tcp;
    private final int address;
    private final int interfaceAddress;

    @Override
    public String toString() {
        return "deviceId=" + deviceId +
                ", protocolId=" + protocolId +
                ", serial=" + serial +
                ", dataLength=" + dataLength +
                ", cmd=" + cmd +
                ", tcp=" + tcp +
                ", address=" + address;
    }

    /**
     * Rewinds to 0, then reads in order: deviceId, protocolId, an 8-byte serial, an optional
     * interface byte, the length and the opcode. Without TCP, it skips 5 bytes and reads the
     * address; with TCP, the address is fixed at 255. For a non-TCP, non-61850 frame, the length
     * is at offset 16 and the opcode at 17. Over TCP they are at 10 and 11.
     */
    protected ST500ReqHeader(final ST500 mip, final ByteBuffer data, final boolean tcp) {
        this.tcp = tcp;
        data.position(0);
        if (!tcp) {
            data.position(data.position() + 5);
            address = NumberUtils.ubyte(data.get());
        } else {
            address = 255;
        }
        deviceId = NumberUtils.ubyte(data.get());
        protocolId = NumberUtils.ubyte(data.get());
        serial = data.getLong();
        if (ST500Protocol.isIec61850(mip))
            interfaceAddress = NumberUtils.ubyte(data.get());
        else
            interfaceAddress = 0;
        dataLength = NumberUtils.ubyte(data.get());
        // This is null when the opcode matches no command.
        cmd = ST500Command.getCommand(NumberUtils.ubyte(data.get()));
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getProtocolId() {
        return protocolId;
    }

    public ST500Command getCommand() {
        return cmd;
    }

    public boolean isTcp() {
        return tcp;
    }

    public int getDataLength() {
        return dataLength;
    }

    /**
     * Dereferences cmd, so it requires a recognised opcode.
     */
    public int getOpcode() {
        return cmd.getOpcode();
    }

    public int getAddress() {
        return address;
    }

    public long getSerial() {
        return serial;
    }
}
