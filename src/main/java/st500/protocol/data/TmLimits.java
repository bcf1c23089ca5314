/*
 * Holds one limit record: an attribute bit set plus low and high limits with their gaps. It is
 * parsed as one byte followed by four floats in the buffer's byte order, 17 bytes in all. A record
 * can also be built as a copy or from explicit values. Two static helpers check records for
 * equality and list the differing fields as HTML table rows.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;

public class TmLimits {

    /**
     * These are bits of attr: 1 marks the low pair valid, 2 the high pair, and 3 both.
     */
    public static final int LOW_LIM_VALID = 1;
    public static final int HIGH_LIM_VALID = 2;
    public static final int BOTH_LIM_VALID = 3;
    public static final int OBJ_STATE_NORMAL = 0;
    public static final int OBJ_STATE_LOW = 1;
    public static final int OBJ_STATE_HIGH = 2;

    private int attr;
    private float low;
    private float lowGap;
    private float high;
    private float highGap;

    @Override
    public String toString() {
        return "{" + "attr=" + attr + ", low=" + low + ", lowGap=" + lowGap + ", high=" + high + ", highGap="
            + highGap + '}';
    }

    public TmLimits(ByteBuffer b) {
        attr = NumberUtils.ubyte(b.get());
        low = b.getFloat();
        lowGap = b.getFloat();
        high = b.getFloat();
        highGap = b.getFloat();
    }

    public TmLimits(TmLimits l) {
        attr = l.attr;
        low = l.low;
        lowGap = l.lowGap;
        high = l.high;
        highGap = l.highGap;
    }

    /**
     * attr is the last parameter here, although it comes first on the wire.
     */
    public TmLimits(float low, float lowGap, float high, float highGap, int attr) {
        this.low = low;
        this.lowGap = lowGap;
        this.high = high;
        this.highGap = highGap;
        this.attr = attr;
    }

    /**
     * Uses float ==, so a NaN never matches and 0.0 equals -0.0.
     */
    public static boolean compare(TmLimits n, TmLimits o) {
        return (n.low == o.low && n.lowGap == o.lowGap && n.high == o.high && n.highGap == o.highGap && n.attr == o.attr);
    }

    /**
     * Adds a row with r's and w's values for each field that differs, but only when w's attr has
     * the matching bit set; r's attr is not checked. For example, w.attr 1 with lows 10 vs 12 and
     * highs 50 vs 60 gives only the low-limit row. Returns an empty string when no row applies.
     */
    public static String getCompareMessage(TmLimits r, TmLimits w) {

        String message = "";
        if (r.low != w.low && (w.attr & LOW_LIM_VALID) != 0) {
            message += "<tr><th>Нижний предел:</th>"
                + "<td align=right>" + r.low + "</td>"
                + "<td align=right>" + w.low + "</td></tr>";
        }
        if (r.lowGap != w.lowGap && (w.attr & LOW_LIM_VALID) != 0) {
            message += "<tr><th>Нижний гап:</th>"
                + "<td align=right>" + r.lowGap + "</td>"
                + "<td align=right>" + w.lowGap + "</td></tr>";
        }
        if (r.high != w.high && (w.attr & HIGH_LIM_VALID) != 0) {
            message += "<tr><th>Верхний предел:</th>"
                + "<td align=right>" + r.high + "</td>"
                + "<td align=right>" + w.high + "</td></tr>";
        }
        if (r.highGap != w.highGap && (w.attr & HIGH_LIM_VALID) != 0) {
            message += "<tr><th>Верхний гап:</th>"
                + "<td align=right>" + r.highGap + "</td>"
                + "<td align=right>" + w.highGap + "</td></tr>";
        }
        return message;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public float getHigh() {
        return high;
    }

    public void setHigh(float high) {
        this.high = high;
    }

    public float getHighGap() {
        return highGap;
    }

    public void setHighGap(float highGap) {
        this.highGap = highGap;
    }

    public float getLow() {
        return low;
    }

    public void setLow(float low) {
        this.low = low;
    }

    public float getLowGap() {
        return lowGap;
    }

    public void setLowGap(float lowGap) {
        this.lowGap = lowGap;
    }
}
