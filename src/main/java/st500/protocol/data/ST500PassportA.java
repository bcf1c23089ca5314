/*
 * Parses a passport followed immediately by IP parameters from one buffer, so ST500IpParams starts
 * reading where ST500Passport stopped; swapping the two constructor calls would misread both.
 * toString joins their text.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500PassportA extends STData {
    private final ST500Passport passport;
    private final ST500IpParams ipParams;

    public ST500PassportA(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        passport = new ST500Passport(bf);
        ipParams = new ST500IpParams(bf);
    }

    @Override
    public String toString() {
        return (passport + ", " + ipParams);
    }

    public ST500Passport getPassport() {
        return passport;
    }

    public ST500IpParams getIpParams() {
        return ipParams;
    }
}
