// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st61850.protocol.data;

import java.nio.ByteBuffer;

import st.utils.protocol.STPacketFormatException;

/**
 * PRP settings, read from a READ_PRP reply in the layout that WRITE_PRP writes them: flags, GOOSE
 * and MMS slide window sizes (u16 each), the device name (60 bytes, zero-terminated), the password
 * (16 bytes, zero-terminated), the TU count (u8) and, when it is above 0, the select timeout
 * (int32) and for each TU its value (u8), pulse mode (u8) and pulse duration (u16).
 */
public class PrpConfig {

    public static final int NAME_LENGTH = 59;
    public static final int PASSWORD_LENGTH = 15;

    private int prpFlags;
    private int slideWindowSizeGoose;
    private int slideWindowSizeMms;
    private String deviceName;
    private String password;
    private int selTimeout;
    private int[] tuValue;
    private int[] pulseMode;
    private int[] pulseDuration;

    public PrpConfig(ByteBuffer buf) throws STPacketFormatException {
        try {
            prpFlags = buf.getShort() & 0xFFFF;
            slideWindowSizeGoose = buf.getShort() & 0xFFFF;
            slideWindowSizeMms = buf.getShort() & 0xFFFF;
            deviceName = text(buf, NAME_LENGTH + 1);
            password = text(buf, PASSWORD_LENGTH + 1);
            int tuNum = buf.get() & 0xFF;
            tuValue = new int[tuNum];
            pulseMode = new int[tuNum];
            pulseDuration = new int[tuNum];
            if (tuNum > 0) {
                selTimeout = buf.getInt();
                for (int i = 0; i < tuNum; i++) {
                    tuValue[i] = buf.get() & 0xFF;
                    pulseMode[i] = buf.get() & 0xFF;
                    pulseDuration[i] = buf.getShort() & 0xFFFF;
                }
            }
        } catch (RuntimeException e) {
            throw new STPacketFormatException("Неверный формат настроек PRP: " + e);
        }
    }

    private static String text(ByteBuffer buf, int size) {
        byte[] b = new byte[size];
        buf.get(b);
        int n = 0;
        while (n < size && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Bytes of the settings as WRITE_PRP sends them.
     */
    public int getLength() {
        return 6 + NAME_LENGTH + 1 + PASSWORD_LENGTH + 1 + 1 + (getTuNum() > 0 ? 4 + 4 * getTuNum() : 0);
    }

    public int getPrpFlags() {
        return prpFlags;
    }

    public void setPrpFlags(int v) {
        prpFlags = v;
    }

    public int getSlideWindowSizeGoose() {
        return slideWindowSizeGoose;
    }

    public void setSlideWindowSizeGoose(int v) {
        slideWindowSizeGoose = v;
    }

    public int getSlideWindowSizeMms() {
        return slideWindowSizeMms;
    }

    public void setSlideWindowSizeMms(int v) {
        slideWindowSizeMms = v;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String v) {
        deviceName = v;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String v) {
        password = v;
    }

    public int getTuNum() {
        return tuValue.length;
    }

    public int getSelTimeout() {
        return selTimeout;
    }

    public void setSelTimeout(int v) {
        selTimeout = v;
    }

    public int getTuValue(int i) {
        return tuValue[i];
    }

    public void setTuValue(int i, int v) {
        tuValue[i] = v;
    }

    public int getPulseMode(int i) {
        return pulseMode[i];
    }

    public void setPulseMode(int i, int v) {
        pulseMode[i] = v;
    }

    public int getPulseDuration(int i) {
        return pulseDuration[i];
    }

    public void setPulseDuration(int i, int v) {
        pulseDuration[i] = v;
    }
}
