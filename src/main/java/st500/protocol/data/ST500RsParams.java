/*
 * Parses a channel table: a count byte, then for each channel an address byte, a rate byte and a
 * 2-byte delay, stored in three parallel arrays indexed by channel. An optional current-channel
 * byte may follow. Getters return the live arrays and setters write into them, so edits are seen
 * by every holder.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500RsParams extends STData {
    private final int num;
    private final int currentChannel;
    private final int[] address;
    private final int[] rate;
    private final int[] delay;

    public ST500RsParams(ByteBuffer bf, boolean tcp) throws STPacketFormatException {
        super(bf);
        num = NumberUtils.uint(bf.get());
        address = new int[num];
        rate = new int[num];
        delay = new int[num];
        for (int i = 0; i < num; i++) {
            address[i] = NumberUtils.ubyte(bf.get());
            rate[i] = NumberUtils.ubyte(bf.get());
            delay[i] = NumberUtils.ushort(bf.getShort());
        }

        // The current channel is read only if more than 2 bytes (tcp) or more than 4 bytes remain
        // up to the buffer's capacity, not its limit; otherwise it is -1. With a count of 2, the
        // table takes 1 + 2 * 4 = 9 bytes before this check.
        if (bf.capacity() - bf.position() > (tcp ? 2 : 4)) {
            currentChannel = NumberUtils.ubyte(bf.get());
        } else {
            currentChannel = -1;
        }
    }

    public int getCurrentChannel() {
        return currentChannel;
    }

    public int getNum() {
        return num;
    }

    public int[] getAddress() {
        return address;
    }

    public int[] getRate() {
        return rate;
    }

    public int[] getDelay() {
        return delay;
    }

    /**
     * Copies exactly num values; a shorter array throws ArrayIndexOutOfBoundsException and extra
     * entries are ignored. setDelay and setRate behave the same way.
     */
    public void setAddress(int[] v) {
        System.arraycopy(v, 0, address, 0, address.length);
    }


    public void setAddressAt(int v, int idx) {
        address[idx] = v;
    }

    public void setRateAt(int v, int idx) {
        rate[idx] = v;
    }

    public void setDelayAt(int v, int idx) {
        delay[idx] = v;
    }


    public void setDelay(int[] v) {
        System.arraycopy(v, 0, delay, 0, delay.length);
    }

    public void setRate(int[] v) {
        System.arraycopy(v, 0, rate, 0, rate.length);
    }

    @Override
    public String toString() {
        return ("num=" + num + ", addr=" + NumberUtils.arrayString(address) + ", rate=" + NumberUtils.arrayString(rate)
            + ", delay=" + NumberUtils.arrayString(delay));
    }
}
