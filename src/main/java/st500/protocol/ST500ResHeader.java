/*
 * Decodes the fixed header of a device response, and also stands in as a header when no response
 * exists. The parsing constructor reads the buffer from offset 0 in little-endian order, with a
 * layout that depends on the transport flag and, for protocolId 2, on an extra interface byte. It
 * throws if the device reported any error code other than NO_ERROR. The two other constructors
 * produce a header with zero data length and error NO_ANSWER, either with fixed defaults or with
 * identity fields copied from the device object.
 */
package st500.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import st.utils.common.NumberUtils;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.st500.ST500Error;

import st500.ST500;

public class ST500ResHeader {

    /**
     * Length of the TCP header when it carries the protocolId 2 interface byte; without that byte
     * it is one less, 17.
     */
    private static final int HEADER_SIZE = 18;
    /**
     * Length of the serial-line header with the interface byte: HEADER_SIZE plus five skipped
     * bytes and one address byte, 18 + 6 = 24.
     */
    private static final int IEC_HEADER_SIZE = 24;
    private final int hwStatus;
    private final int deviceId;
    private final int protocolId;
    private final long serial;
    private final int dataLength;
    private final ST500Error error;
    private final ST500Command cmd;
    private final boolean tcp;
    private final int address;
    private final int interfaceAddress;

    /**
     * Headers from this and the next constructor report hasError as true, because NO_ANSWER
     * differs from NO_ERROR.
     */
    protected ST500ResHeader(ST500Command cmd) {
        this.address = 0xFF;
        this.deviceId = 1;
        this.protocolId = 1;
        this.serial = -1L;
        this.dataLength = 0;
        this.cmd = cmd;
        this.error = ST500Error.NO_ANSWER;
        this.hwStatus = 0;
        this.tcp = false;
        this.interfaceAddress = 0;
    }

    protected ST500ResHeader(ST500 mip, ST500Command cmd) {
        this.address = mip.getAddress();
        this.deviceId = mip.getDeviceId();
        this.protocolId = mip.getProtocolId();
        this.serial = mip.getSerial();
        this.dataLength = 0;
        this.cmd = cmd;
        this.error = ST500Error.NO_ANSWER;
        this.hwStatus = 0;
        this.tcp = mip.isTcp();
        this.interfaceAddress = mip.getInterfaceAddress();
    }

    @Override
    public String toString() {
        return "hwStatus=" + hwStatus + ", deviceId=" + deviceId + ", protocolId=" + protocolId + ", serial=" + serial + ", dataLength=" + dataLength + ", error=" + error + ", cmd=" + cmd + ", tcp=" + tcp + ", address=" + address;
    }

    protected ST500ResHeader(ByteBuffer data, boolean tcp) throws STHeaderFormatException, STCommandErrorException {
        // TCP layout: deviceId, protocolId, 8-byte serial, optional interface address, length,
        // command, error and 4-byte status, which is 17 or 18 bytes. Serial frames add 5 skipped
        // bytes and an address, giving 23 or 24. The frame's limit is checked against the shorter
        // form here, and against the longer protocolId 2 form once that byte is read.
        if (data == null || data.limit() < (tcp ? HEADER_SIZE : IEC_HEADER_SIZE) - 1) {
            throw new STHeaderFormatException("Пустой или короткий заголовок пакета");
        }

        // Switches the caller's buffer to little-endian and leaves it that way, so the multi-byte
        // serial and status fields are read low byte first.
        if (!data.order().equals(ByteOrder.LITTLE_ENDIAN)) {
            data.order(ByteOrder.LITTLE_ENDIAN);
        }
        // Parsing starts at offset 0 whatever the caller's position was; on return the position is
        // just past the header, for example 17 for a TCP protocolId 1 frame.
        data.position(0);

        this.tcp = tcp;
        if (!tcp) {
            data.position(data.position() + 5); // skip the 5 bytes preceding the address
            this.address = NumberUtils.ubyte(data.get());
        } else {
            this.address = 0xFF;
        }

        this.deviceId = NumberUtils.ubyte(data.get());
        this.protocolId = NumberUtils.ubyte(data.get());
        // The first check allowed one byte less; protocolId 2 adds the interface byte, so the full
        // length is now required, for example 24 bytes on a serial line.
        if (protocolId == 2 && data.limit() < (tcp ? HEADER_SIZE : IEC_HEADER_SIZE)) {
            throw new STHeaderFormatException("Пустой или короткий заголовок пакета");
        }
        this.serial = data.getLong();
        if (protocolId == 2) {
            interfaceAddress = NumberUtils.ubyte(data.get());
        } else {
            interfaceAddress = 0;
        }
        this.dataLength = NumberUtils.ubyte(data.get());
        // The raw signed byte is kept for the error message, so an unknown opcode 0xF0 is reported
        // as -16.
        int bcmd = data.get();
        this.cmd = ST500Command.getCommand(NumberUtils.ubyte(bcmd));
        this.error = ST500Error.getError(NumberUtils.ubyte(data.get()));
        this.hwStatus = NumberUtils.uint(data.getInt());

        // All fields are read before this check, but the object is abandoned when the exception is
        // thrown, so any header this constructor returns holds NO_ERROR.
        if (error != ST500Error.NO_ERROR) {
            throw new STCommandErrorException(error, cmd != null ? cmd : ("Код команды " + bcmd));
        }
    }

    public boolean hasError() {
        return error != ST500Error.NO_ERROR;
    }

    public int getInterfaceAddress() {
        return interfaceAddress;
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

    public ST500Error getError() {
        return error;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getOpcode() {
        return cmd.getOpcode();
    }

    public int getAddress() {
        return address;
    }

    public int getHWStatus() {
        return hwStatus;
    }

    public long getSerial() {
        return serial;
    }
}
