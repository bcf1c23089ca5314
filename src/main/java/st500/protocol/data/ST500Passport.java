/*
 * Parses a fixed-layout device passport record from a ByteBuffer after STData's constructor has
 * run on the same buffer. The record yields a serial number, a four-part firmware version, model
 * text, a type mask, a one-byte code and two timestamps. Fields are read strictly in wire order in
 * the constructor, so reordering any read shifts every later field. Afterwards only setSerial
 * changes the object, and the getters format the version and serial for display.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;
import java.util.Date;

import st.model.ST500Model;
import st.utils.common.NumberUtils;
import st.utils.common.TimeUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

import st500.ST500Utils;

public class ST500Passport extends STData {
    private final int manCode;
    private final Date madeDate;
    private final Date verifyDate;
    private long serial;
    private final long typeMask;
    private int versionMinor;
    private int versionMajor;
    private int versionRelease;
    private int versionBuild;

    private ST500Model model;

    public ST500Passport(ByteBuffer bf) throws STPacketFormatException {
        super(bf);
        serial = bf.getLong();
        versionMajor = NumberUtils.ubyte(bf.get());
        versionMinor = NumberUtils.ubyte(bf.get());
        versionRelease = NumberUtils.ubyte(bf.get());
        versionBuild = NumberUtils.ubyte(bf.get());

        // The model text fills a fixed 32-byte slot and ends at the first zero or negative byte;
        // for example bytes 'A','B',0 give "AB" (i = 2), while a slot starting with 0 leaves model
        // null. The bytes decode with the platform default charset.
        byte[] md = new byte[32];
        bf.get(md);
        int i;
        for (i = 0; i < md.length; i++) {
            if (md[i] <= 0) {
                break;
            }
        }
        if (i != 0) {
            model = new ST500Model(new String(md, 0, i));
        } else {
            model = null;
        }
        typeMask = bf.getLong();
        manCode = NumberUtils.ubyte(bf.get());
        // Both 4-byte timestamps are converted through TimeUtils.cvtSecondsSince2000ToDate; a
        // verify value of 0 yields a null verifyDate.
        long tm = NumberUtils.uint(bf.getInt());

        if (tm != -1L) {
            madeDate = TimeUtils.cvtSecondsSince2000ToDate(tm);
        } else {
            madeDate = null;
        }
        tm = NumberUtils.uint(bf.getInt());
        if (tm > 0) {
            verifyDate = TimeUtils.cvtSecondsSince2000ToDate(tm);
        } else {
            verifyDate = null;
        }
    }

    /**
     * Returns an empty string rather than null when no model text was present.
     */
    public String getShildick() {
        return model == null ? "" : model.getShildic();
    }

    public ST500Model getModel() {
        return model;
    }

    public String getVersion() {
        return String.format("%d.%d.%d.%d", versionMajor, versionMinor, versionRelease, versionBuild);
    }

    @Override
    public String toString() {
        return (model + ", mc=" + manCode + ",sn=" + serial + ",code=" + manCode + ",minor=" + versionMinor + ",major="
            + versionMajor + ",ver=" + getVersion());
    }

    /**
     * Widens the one-byte code to long.
     */
    public long getManCode() {
        return manCode;
    }

    public long getTypeMask() {
        return typeMask;
    }

    public int getVersionRelease() {
        return versionRelease;
    }

    public int getVersionBuild() {
        return versionBuild;
    }

    public String getSerialString() {
        return ST500Utils.getSerialString(serial);
    }

    public long getSerial() {
        return serial;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public Date getMadeDate() {
        return madeDate;
    }

    public Date getVerifyDate() {
        return verifyDate;
    }
}
