/*
 * Parses time-sync settings in nine bytes: four address octets, a 2-byte bias, a 2-byte period and
 * an enable byte, in that order. Bias, period and enabled have plain setters. The address array is
 * shared through getIp and overwritten in place by setIp.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500Sntp extends STData {
    private final int[] ip = new int[4];
    private int bias;
    private int period;
    private boolean enabled;

    @Override
    public String toString() {
        return ("ip=" + NumberUtils.arrayString(ip, ".") + ", bias=" + bias + ", period=" + period + ", enabled="
            + enabled);
    }

    public ST500Sntp(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        for (int i = 0; i < ip.length; i++) {
            ip[i] = NumberUtils.ubyte(bf.get());
        }
        bias = NumberUtils.ushort(bf.getShort());
        period = NumberUtils.ushort(bf.getShort());
        // Any nonzero byte counts as enabled.
        enabled = NumberUtils.ubyte(bf.get()) != 0;
    }

    public String getIpAddress() {
        return format(ip);
    }

    private String format(int[] v) {
        return String.format("%d.%d.%d.%d", v[0], v[1], v[2], v[3]);
    }

    public int[] getIp() {
        return ip;
    }

    /**
     * Copies the first four entries of v; an array with fewer than four throws.
     */
    public void setIp(int[] v) {
        System.arraycopy(v, 0, ip, 0, ip.length);
    }

    public int getBias() {
        return bias;
    }

    public int getPeriod() {
        return period;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setBias(int bias) {
        this.bias = bias;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
