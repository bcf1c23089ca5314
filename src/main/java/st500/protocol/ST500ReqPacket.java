/*
 * Turns a raw request frame addressed to a device into a parsed header plus a typed payload. The
 * header is built first from the buffer, and its command then selects which payload class reads
 * the same buffer object. Write commands with their own layout get a dedicated class, the
 * operating read gets one, and every other command gets an empty payload. An exception while
 * building the payload degrades to an empty payload instead of failing, while an exception from
 * the header still reaches the caller.
 */
package st500.protocol;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import st500.ST500;
import st500.protocol.data.req.ST500ReqData;
import st500.protocol.data.req.ST500ReqEmpty;
import st500.protocol.data.req.ST500ReqOperateMipData;
import st500.protocol.data.req.ST500ReqWriteAperData;
import st500.protocol.data.req.ST500ReqWriteBrateData;
import st500.protocol.data.req.ST500ReqWriteCoeffData;
import st500.protocol.data.req.ST500ReqWriteIec101CfgData;
import st500.protocol.data.req.ST500ReqWriteIec104CfgData;
import st500.protocol.data.req.ST500ReqWriteIpParamsData;
import st500.protocol.data.req.ST500ReqWriteLimAuxData;
import st500.protocol.data.req.ST500ReqWriteLimData;
import st500.protocol.data.req.ST500ReqWritePasswordData;
import st500.protocol.data.req.ST500ReqWriteRsParamsData;
import st500.protocol.data.req.ST500ReqWriteTimeData;
import st500.protocol.data.req.ST500ReqWriteTsFiltrData;
import st500.protocol.data.req.ST500ReqWriteTuCfgData;
import st500.protocol.data.req.ST500ReqWriteWrEnData;

/**
 * @category Пакет запроса к МИП.
 */
public class ST500ReqPacket {

    private static final Logger logger = Logger.getLogger(ST500ReqPacket.class);
    private final ST500ReqHeader header;
    /**
     * Not final because the catch block may assign it after an assignment inside the try was
     * attempted, which Java's definite-assignment rules reject for a final field.
     */
    private ST500ReqData data;

    /**
     * The header is built outside the try, so an exception from it leaves the constructor and no
     * packet is created; only payload parsing is guarded.
     */
    public ST500ReqPacket(ST500 device, ByteBuffer data, boolean tcp) {
        header = new ST500ReqHeader(device, data, tcp);
        try {
            // If getCommand returns null, switching on it throws NullPointerException, which the
            // catch below turns into an empty payload rather than aborting construction.
            switch (header.getCommand()) {
                // The address write uses the base payload class rather than a dedicated subtype.
                case WRITE_ADDR:
                    this.data = new ST500ReqData(data);
                    break;
                case WRITE_BRATE:
                    this.data = new ST500ReqWriteBrateData(data);
                    break;
                case WRITE_PASSWORD:
                    this.data = new ST500ReqWritePasswordData(data);
                    break;
                case WRITE_COEFF:
                    this.data = new ST500ReqWriteCoeffData(data);
                    break;
                // The auxiliary coefficient write shares the payload class of the main coefficient
                // write, so both are parsed with one layout.
                case WRITE_COEFF_AUX:
                    this.data = new ST500ReqWriteCoeffData(data);
                    break;
                case WRITE_TIME:
                    this.data = new ST500ReqWriteTimeData(data);
                    break;
                case WRITE_TS_FILTER:
                    this.data = new ST500ReqWriteTsFiltrData(data);
                    break;
                case WRITE_IP_PARAMS:
                    this.data = new ST500ReqWriteIpParamsData(data);
                    break;
                case WRITE_LIM:
                    this.data = new ST500ReqWriteLimData(data);
                    break;
                case WRITE_APER:
                    this.data = new ST500ReqWriteAperData(data);
                    break;
                case WRITE_LIM_AUX:
                    this.data = new ST500ReqWriteLimAuxData(data);
                    break;
                case WRITE_IEC_104_CFG:
                    this.data = new ST500ReqWriteIec104CfgData(data);
                    break;
                case WRITE_IEC_101_CFG:
                    this.data = new ST500ReqWriteIec101CfgData(data);
                    break;
                case WRITE_WR_EN:
                    this.data = new ST500ReqWriteWrEnData(data);
                    break;
                case WRITE_TU_CFG:
                    this.data = new ST500ReqWriteTuCfgData(data);
                    break;
                case WRITE_RS_PARAMS:
                    this.data = new ST500ReqWriteRsParamsData(data);
                    break;
                case READ_OPER_MIP:
                    this.data = new ST500ReqOperateMipData(data);
                    break;
                default:
                    this.data = new ST500ReqEmpty(data);
                    break;
            }
        } catch (Exception e) {
            // This fallback runs outside the try, so an exception from the empty payload
            // constructor itself propagates to the caller.
            this.data = new ST500ReqEmpty(data);
        }
    }

    @Override
    public String toString() {
        return "header=" + header + ", data=" + data;
    }

    public ST500ReqHeader getHeader() {
        return header;
    }

    public ST500ReqData getData() {
        return data;
    }
}
