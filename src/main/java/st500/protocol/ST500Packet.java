/*
 * Pairs a response header with a decoded payload. Two constructors build a packet from a command,
 * optionally tied to a device, and give it an empty payload. The third constructor parses a
 * received buffer. It builds the header from the buffer first, then chooses a payload parser from
 * the header's command and passes it the same buffer. Errors in the header propagate to the
 * caller, while errors in the payload are only printed, so the payload can end up null.
 */
package st500.protocol;

import java.nio.ByteBuffer;

import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STData;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;
import st500.protocol.data.ST500Aperture;
import st500.protocol.data.ST500Archive;
import st500.protocol.data.ST500Coeffs;
import st500.protocol.data.ST500ConfigIEC101;
import st500.protocol.data.ST500ConfigIEC104;
import st500.protocol.data.ST500Crc16;
import st500.protocol.data.ST500EmptyResponce;
import st500.protocol.data.ST500Inputs;
import st500.protocol.data.ST500IpParams;
import st500.protocol.data.ST500LimAux;
import st500.protocol.data.ST500OperateValue;
import st500.protocol.data.ST500Passport;
import st500.protocol.data.ST500PassportA;
import st500.protocol.data.ST500PrpConfig;
import st500.protocol.data.ST500RsParams;
import st500.protocol.data.ST500Serial;
import st500.protocol.data.ST500Sntp;
import st500.protocol.data.ST500Time;
import st500.protocol.data.ST500TmLimits;
import st500.protocol.data.ST500TsFiltr;
import st500.protocol.data.ST500TuConfig;
import st500.protocol.data.ST500WrEn;

import st61850.protocol.data.STConfigIEC61850;

public class ST500Packet {
    private final ST500ResHeader header;
    /**
     * Not final, because the parsing constructor assigns it inside a switch and some paths leave
     * it unset.
     */
    private STData data;

    /**
     * Starts with an empty payload constructed with false. The buffer constructor's default branch
     * uses true instead.
     */
    public ST500Packet(final ST500Command cmd) {
        header = new ST500ResHeader(cmd);
        data = new ST500EmptyResponce(false);
    }

    public ST500Packet(final ST500 mip, final ST500Command cmd) {
        header = new ST500ResHeader(mip, cmd);
        data = new ST500EmptyResponce(false);
    }

    /**
     * Here data starts as null. It stays null for READ_VERSION, READ_BRATE and READ_DELAY, and
     * whenever a payload constructor throws.
     */
    public ST500Packet(final ByteBuffer data, final boolean tcp) throws STHeaderFormatException, STCommandErrorException, STPacketFormatException {
        header = new ST500ResHeader(data, tcp);
        try {
            // A null command from the header makes this switch throw NullPointerException, which
            // the catch below absorbs, leaving data null.
            switch (header.getCommand()) {
                case READ_PRP:
                    this.data = new ST500PrpConfig(data);
                    break;
                case READ_COEFF:
                    this.data = new ST500Coeffs(data);
                    break;
                case READ_CRC16:
                    this.data = new ST500Crc16(data);
                    break;
                case READ_SNTP:
                    this.data = new ST500Sntp(data);
                    break;
                case READ_TIME:
                    this.data = new ST500Time(data);
                    break;
                case READ_TS_FILTER:
                    this.data = new ST500TsFiltr(data);
                    break;
                case READ_PASSPORT:
                    this.data = new ST500Passport(data);
                    break;
                case READ_PASSPORT_A:
                    this.data = new ST500PassportA(data);
                    break;
                case READ_IP_PARAMS:
                    this.data = new ST500IpParams(data);
                    break;
                case READ_LIM:
                    this.data = new ST500TmLimits(data);
                    break;
                case READ_APER:
                    this.data = new ST500Aperture(data);
                    break;
                case READ_LIM_AUX:
                    this.data = new ST500LimAux(data);
                    break;
                case READ_IEC_104_CFG:
                    this.data = new ST500ConfigIEC104(data);
                    break;
                case READ_INPUTS:
                    this.data = new ST500Inputs(data);
                    break;
                case READ_IEC_101_CFG:
                    this.data = new ST500ConfigIEC101(data);
                    break;
                case READ_WR_EN:
                    this.data = new ST500WrEn(data);
                    break;
                case READ_TU_CFG:
                    this.data = new ST500TuConfig(data);
                    break;
                case READ_RS_PARAMS:
                    // Only the RS485 parameters parser also receives the tcp flag.
                    this.data = new ST500RsParams(data, tcp);
                    break;
                case READ_OPER_MIP:
                    this.data = new ST500OperateValue(data);
                    break;
                case READ_VERSION:
                case READ_BRATE:
                case READ_DELAY:
                    // no payload is parsed for these commands
                    break;
                case READ_ARCHIVE:
                    this.data = new ST500Archive(data);
                    break;
                case READ_SERIAL:
                    this.data = new ST500Serial(data);
                    break;
                // The IEC 61850 parser gets the payload length taken from the header, plus the
                // header's error description when it reports an error, or null otherwise.
                case READ_61850:
                    this.data = new STConfigIEC61850(data, header.getDataLength(),
                            header.hasError() ? header.getError().getDescription() : null);
                    break;
                // Any command not listed above, including every write command, gets an empty
                // payload constructed with true.
                default:
                    this.data = new ST500EmptyResponce(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "header=" + header + ", data=" + data;
    }

    public ST500ResHeader getHeader() {
        return header;
    }

    /**
     * May return null; see the parsing constructor.
     */
    public STData getData() {
        return data;
    }
}
