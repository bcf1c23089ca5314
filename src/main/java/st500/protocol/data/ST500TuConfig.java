/*
 * Parses a per-entry table: a count byte, then for each entry a mode byte, four 2-byte timeouts
 * and two flag bytes, 10 bytes per entry. The values go into seven parallel arrays that share one
 * index, so entry k is element k of every array. Getters return the live arrays. Setters change
 * one element by index and throw for an index of num or more.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;
import java.util.Arrays;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500TuConfig extends STData {

    private final int num;
    private final int[] regim;
    private final int[] selectTo;
    private final int[] shortPulseTo;
    private final int[] longPulseTo;
    private final int[] disableTo;
    private final boolean[] needSelect;
    private final boolean[] disable;

    @Override
    public String toString() {
        return ("num=" + num + ", regim=" + Arrays.toString(regim) + ", selectTo=" + Arrays.toString(selectTo)
            + ", shortPulseTo=" + Arrays.toString(shortPulseTo) + ", longPulseTo=" + Arrays.toString(longPulseTo)
            + ", disableTo=" + Arrays.toString(disableTo) + ", needSelect=" + Arrays.toString(needSelect)
            + ", disable=" + Arrays.toString(disable));
    }

    /**
     * A count of 3 consumes 1 + 3 * 10 = 31 bytes; a count of 0 leaves every array empty.
     */
    public ST500TuConfig(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        num = NumberUtils.ubyte(bf.get());
        regim = new int[num];
        selectTo = new int[num];
        shortPulseTo = new int[num];
        longPulseTo = new int[num];
        disableTo = new int[num];
        needSelect = new boolean[num];
        disable = new boolean[num];
        for (int i = 0; i < num; i++) {
            regim[i] = NumberUtils.ubyte(bf.get());
            selectTo[i] = NumberUtils.ushort(bf.getShort());
            shortPulseTo[i] = NumberUtils.ushort(bf.getShort());
            longPulseTo[i] = NumberUtils.ushort(bf.getShort());
            disableTo[i] = NumberUtils.ushort(bf.getShort());
            // Any nonzero byte sets a flag; only 0 clears it.
            needSelect[i] = NumberUtils.ubyte(bf.get()) != 0;
            disable[i] = NumberUtils.ubyte(bf.get()) != 0;
        }
    }

    public int getNum() {
        return num;
    }

    public int[] getRegim() {
        return regim;
    }

    /**
     * The new value comes first and the index second, as in every indexed setter here.
     */
    public void setRegim(int regim, int index) {
        this.regim[index] = regim;
    }

    public int[] getSelectTo() {
        return selectTo;
    }

    public void setSelectTo(int selectTo, int index) {
        this.selectTo[index] = selectTo;
    }

    public int[] getShortPulseTo() {
        return shortPulseTo;
    }

    public void setShortPulseTo(int shortPulseTo, int index) {
        this.shortPulseTo[index] = shortPulseTo;
    }

    public int[] getLongPulseTo() {
        return longPulseTo;
    }

    public void setLongPulseTo(int longPulseTo, int index) {
        this.longPulseTo[index] = longPulseTo;
    }

    public int[] getDisableTo() {
        return disableTo;
    }

    public void setDisableTo(int disableTo, int index) {
        this.disableTo[index] = disableTo;
    }

    public boolean[] isNeedSelect() {
        return needSelect;
    }

    public void setNeedSelect(boolean needSelect, int index) {
        this.needSelect[index] = needSelect;
    }

    public boolean[] isDisable() {
        return disable;
    }

    public void setDisable(boolean disable, int index) {
        this.disable[index] = disable;
    }
}
