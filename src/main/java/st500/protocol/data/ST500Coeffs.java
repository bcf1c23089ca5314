package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

/**
 * Коэффициенты
 * <pre>
 * struct
 * {
 *     uint32_t ku; /**< Коэффициент масштабирования напряжения (индекс 0 - коэф. масштабирования
 *                      напряжения основного блока измерения МИП)
 *     uint32_t ki; /**< Коэффициент масштабирования тока (индекс 0 - коэф. масштабирования тока
 *                      основного блока измерения МИП)
 * }__attribute__((packed)) PackedCoefficient;
 * </pre>
 */
public class ST500Coeffs extends STData {
    /**
     * The wire layout is eight uint32 values, 32 bytes, read in constructor order: main voltage 1
     * and 2, main current 1 and 2, then the same four for the auxiliary block. The fields are
     * transient, so Java serialization leaves them out.
     */
    private transient int voltageCoefficient1; //Коэффициент масштабирования напряжения (индекс 0 - коэф. масштабирования напряжения основного блока измерения МИП)
    private transient int voltageCoefficient2;
    private transient int currentCoefficient1;
    private transient int currentCoefficient2;
    private transient int voltageCoefficient1aux; //Коэффициент масштабирования напряжения (индекс 0 - коэф. масштабирования напряжения доп. блока измерения МИП)
    private transient int voltageCoefficient2aux;
    private transient int currentCoefficient1aux;
    private transient int currentCoefficient2aux;

    /**
     * v and c are main-block voltage and current; vaux and caux are the auxiliary block, in wire
     * order.
     */
    @Override
    public String toString() {
        return "v1=" + voltageCoefficient1 + ", v2=" + voltageCoefficient2 +
                ", c1=" + currentCoefficient1 + ", c2=" + currentCoefficient2 +
                ", vaux1=" + voltageCoefficient1aux + ", vaux2=" + voltageCoefficient2aux +
                ", caux1=" + currentCoefficient1aux + ", caux2=" + currentCoefficient2aux;
    }

    public ST500Coeffs(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        // Nothing on the wire marks which value is which, so reordering any two reads shifts every
        // later coefficient into the wrong field.
        voltageCoefficient1 = NumberUtils.uint(bf.getInt());
        voltageCoefficient2 = NumberUtils.uint(bf.getInt());
        currentCoefficient1 = NumberUtils.uint(bf.getInt());
        currentCoefficient2 = NumberUtils.uint(bf.getInt());
        voltageCoefficient1aux = NumberUtils.uint(bf.getInt());
        voltageCoefficient2aux = NumberUtils.uint(bf.getInt());
        currentCoefficient1aux = NumberUtils.uint(bf.getInt());
        currentCoefficient2aux = NumberUtils.uint(bf.getInt());
    }

    /**
     * Коэффициент масштабирования напряжения (индекс 0 - коэф. масштабирования напряжения основного блока измерения МИП)
     * @return коэффициент
     */
    public int getVoltageCoefficient1() {
        return voltageCoefficient1;
    }

    /**
     * Setters only change this object's field; the values read from the buffer are not kept
     * anywhere else.
     */
    public void setVoltageCoefficient1(int voltageCoefficient1) {
        this.voltageCoefficient1 = voltageCoefficient1;
    }

    /**
     * Коэф масштабирования напряжения канала 2
     * @return коэффициент
     */
    public int getVoltageCoefficient2() {
        return voltageCoefficient2;
    }

    public void setVoltageCoefficient2(int voltageCoefficient2) {
        this.voltageCoefficient2 = voltageCoefficient2;
    }

    /**
     * Коэффициент масштабирования тока (индекс 0 - коэф. ток ОБИ канал 1)
     * @return коэффициент
     */
    public int getCurrentCoefficient1() {
        return currentCoefficient1;
    }

    public void setCurrentCoefficient1(int currentCoefficient1) {
        this.currentCoefficient1 = currentCoefficient1;
    }

    /**
     * Коэффициент масштабирования тока (индекс 0 - коэф. ток ОБИ канал 2)
     * @return коэффициент
     */
    public int getCurrentCoefficient2() {
        return currentCoefficient2;
    }

    public void setCurrentCoefficient2(int currentCoefficient2) {
        this.currentCoefficient2 = currentCoefficient2;
    }

    /**
     * Коэфф масштабирования напряжения доп блока канал 1
     * @return коэффициент
     */
    public int getVoltageCoefficient1aux() {
        return voltageCoefficient1aux;
    }

    public void setVoltageCoefficient1aux(int voltageCoefficient1aux) {
        this.voltageCoefficient1aux = voltageCoefficient1aux;
    }

    /**
     * Коэфф масштабирования напряжения доп блока канал 2
     * @return коэффициент
     */
    public int getVoltageCoefficient2aux() {
        return voltageCoefficient2aux;
    }

    public void setVoltageCoefficient2aux(int voltageCoefficient2aux) {
        this.voltageCoefficient2aux = voltageCoefficient2aux;
    }

    /**
     * Коэффициент масштабирования тока (индекс 0 - доп. ток доп блока канал 1)
     * @return коэффициент
     */
    public int getCurrentCoefficient1aux() {
        return currentCoefficient1aux;
    }

    public void setCurrentCoefficient1aux(int currentCoefficient1aux) {
        this.currentCoefficient1aux = currentCoefficient1aux;
    }

    /**
     * Коэффициент масштабирования тока (индекс 0 - доп. ток доп блока канал 2)
     * @return коэффициент
     */
    public int getCurrentCoefficient2aux() {
        return currentCoefficient2aux;
    }

    public void setCurrentCoefficient2aux(int currentCoefficient2aux) {
        this.currentCoefficient2aux = currentCoefficient2aux;
    }
}
