package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

/**
 * Конфигурация адресов устройств в канале
 * <p/>
 * Формат: количество подключенных устройств (uint8_t), затем для каждого устройства
 * общий адрес (uint8_t) и базовые адреса массивов данных IO, счетчиков, ТС,
 * коммутируемых ТС, TU и состояний (uint16_t каждый).
 */
public class ST500ConfigIEC101 extends STData {
    /**
     * The wire layout is a count byte, then 13 bytes per device: 1 address byte and six uint16
     * bases. For example, 2 devices take 1 + 2 × 13 = 27 bytes.
     */
    private final int channelsNum;    //количество подключенных устройств

    private final int[] address;   //адреса подключенных устройств в канале

    private final int[] ioBase;    //базовый адрес массива данных IO счетчиков устройств в канале
    private final int[] cntBase;   //базовый адрес массива данных счетчиков устройств в канале
    private final int[] tsBase;    //базовый адрес массива данных ТС устройств в канале
    private final int[] tuBase;    //базовый адрес массива данных TU устройств в канале
    private final int[] swTsBase;  //базовый адрес массива данных коммутируемых ТС устройств в канале
    private final int[] stateBase; //базовый адрес массива данных состояний устройств в канале

    @Override
    public String toString() {
        return "n=" + channelsNum +
                ", addr=" + NumberUtils.arrayString(address) +
                ", ioBase=" + NumberUtils.arrayString(ioBase) +
                ", cntBase=" + NumberUtils.arrayString(cntBase) +
                ", tsBase=" + NumberUtils.arrayString(tsBase) +
                ", tuBase=" + NumberUtils.arrayString(tuBase) +
                ", swTsBase=" + NumberUtils.arrayString(swTsBase) +
                ", stateBase=" + NumberUtils.arrayString(stateBase);
    }

    public ST500ConfigIEC101(ByteBuffer b) throws STPacketFormatException {
        super(b);
        // A count of 0 gives empty arrays, and nothing more is read. Every array has length
        // channelsNum and never changes size.
        channelsNum = NumberUtils.ubyte(b.get());
        address = new int[channelsNum];
        ioBase = new int[channelsNum];
        cntBase = new int[channelsNum];
        tsBase = new int[channelsNum];
        swTsBase = new int[channelsNum];
        tuBase = new int[channelsNum];
        stateBase = new int[channelsNum];
        // On the wire swTsBase comes before tuBase, unlike the field order, so this read order
        // must be kept.
        for (int i = 0; i < channelsNum; i++) {
            address[i] = NumberUtils.ubyte(b.get());
            ioBase[i] = NumberUtils.ushort(b.getShort());
            cntBase[i] = NumberUtils.ushort(b.getShort());
            tsBase[i] = NumberUtils.ushort(b.getShort());
            swTsBase[i] = NumberUtils.ushort(b.getShort());
            tuBase[i] = NumberUtils.ushort(b.getShort());
            stateBase[i] = NumberUtils.ushort(b.getShort());
        }
    }

    public int getChannelsNum() {
        return channelsNum;
    }

    /**
     * Getters return the live arrays, so a caller's writes change this object.
     */
    public int [] getAddress() {
        return address;
    }

    public int [] getCntBase() {
        return cntBase;
    }

    public int [] getIoBase() {
        return ioBase;
    }

    public int [] getTsBase() {
        return tsBase;
    }

    public int [] getSwTsBase() {
        return swTsBase;
    }

    public int [] getStateBase() {
        return stateBase;
    }

    public int [] getTuBase() {
        return tuBase;
    }
    
    /**
     * Setters copy up to the shorter of the two lengths. Extra input values are dropped, and slots
     * past the end of the input keep their old values.
     */
    public void setAddress(int [] v) {
        for (int i = 0; i < v.length && i < address.length; i++) address[i] = v[i];
    }

    public void setCntBase(int [] v) {
        for (int i = 0; i < v.length && i < cntBase.length; i++) cntBase[i] = v[i];
    }

    public void setIoBase(int [] v) {
        for (int i = 0; i < v.length && i < ioBase.length; i++) ioBase[i] = v[i];
    }

    public void setSwTsBase(int [] v) {
        for (int i = 0; i < v.length && i < swTsBase.length; i++) swTsBase[i] = v[i];
    }

    public void setTsBase(int [] v) {
        for (int i = 0; i < v.length && i < tsBase.length; i++) tsBase[i] = v[i];
    }

    public void setStateBase(int [] v) {
        for (int i = 0; i < v.length && i < stateBase.length; i++) stateBase[i] = v[i];
    }

    public void setTuBase(int [] v) {
        for (int i = 0; i < v.length && i < tuBase.length; i++) tuBase[i] = v[i];
    }
    
}
