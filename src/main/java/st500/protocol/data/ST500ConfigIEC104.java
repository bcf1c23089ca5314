/*
 * Decodes a per-channel configuration block from a ByteBuffer into fourteen parallel int arrays,
 * one element per channel, and lets callers read or overwrite those values. The constructor reads
 * one channel count and sizes every array to it, so all arrays share that length for the life of
 * the object. It then reads the channels one record at a time, not one field at a time. Getters
 * hand out the live arrays. Setters copy values into them in place and never resize them.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500ConfigIEC104 extends STData {

	/**
	 * All per-channel arrays are final and get their length from channelsNum in the constructor. A
	 * caller can change their contents but never their size.
	 */
	private final int[] t0;
	private final int[] t1;
	private final int[] t2;
	private final int[] t3;

	private final int[] k;
	private final int[] w;

	private final int[] alarmPeriod;

	/**
	 * Number of channel records that followed the count byte. It also fixes the length of every
	 * array below.
	 */
	private final int channelsNum;

	private final int[] address;
	private final int[] ioBase;
	private final int[] cntBase;

	private final int[] tsBase;
	private final int[] swTsBase;

	private final int[] tuBase;
	private final int[] stateBase;

	@Override
	public String toString() {
		// Prints every array through NumberUtils.arrayString, in an order that differs from the
		// order of the fields on the wire.
		return "n=" + channelsNum + ", addr=" + NumberUtils.arrayString(address) + ", ioBase=" + NumberUtils.arrayString(ioBase) + ", cntBase=" + NumberUtils.arrayString(cntBase)
				+ ", tsBase=" + NumberUtils.arrayString(tsBase) + ", tuBase=" + NumberUtils.arrayString(tuBase) + ", swTsBase=" + NumberUtils.arrayString(swTsBase) + ", stateBase="
				+ NumberUtils.arrayString(stateBase) + ", t0=" + NumberUtils.arrayString(t0) + ", t1=" + NumberUtils.arrayString(t1) + ", t2=" + NumberUtils.arrayString(t2) + ", t3="
				+ NumberUtils.arrayString(t3) + ", k=" + NumberUtils.arrayString(k) + ", w=" + NumberUtils.arrayString(w) + ", alarm=" + NumberUtils.arrayString(alarmPeriod);
	}

	/**
	 * Reads after whatever the STData constructor takes from buf. The layout is one count byte,
	 * then per channel a short address, six ints and seven single bytes, which is 33 bytes per
	 * channel. For example, a count of 2 reads 1 + 66 = 67 bytes.
	 */
	public ST500ConfigIEC104(ByteBuffer buf) throws STPacketFormatException {
		super(buf);
		channelsNum = NumberUtils.ubyte(buf.get());
		address = new int[channelsNum];
		ioBase = new int[channelsNum];
		cntBase = new int[channelsNum];
		tsBase = new int[channelsNum];
		swTsBase = new int[channelsNum];
		tuBase = new int[channelsNum];
		stateBase = new int[channelsNum];
		t0 = new int[channelsNum];
		t1 = new int[channelsNum];
		t2 = new int[channelsNum];
		t3 = new int[channelsNum];
		k = new int[channelsNum];
		w = new int[channelsNum];
		alarmPeriod = new int[channelsNum];
		// Fields are interleaved per channel, so channel i's address, bases and timers are
		// contiguous in the buffer. Reading all addresses first would misalign every later value.
		for (int i = 0; i < channelsNum; i++) {
			address[i] = NumberUtils.ushort(buf.getShort());
			ioBase[i] = NumberUtils.uint(buf.getInt());
			cntBase[i] = NumberUtils.uint(buf.getInt());
			tsBase[i] = NumberUtils.uint(buf.getInt());
			swTsBase[i] = NumberUtils.uint(buf.getInt());
			tuBase[i] = NumberUtils.uint(buf.getInt());
			stateBase[i] = NumberUtils.uint(buf.getInt());
			t0[i] = NumberUtils.ubyte(buf.get());
			t1[i] = NumberUtils.ubyte(buf.get());
			t2[i] = NumberUtils.ubyte(buf.get());
			t3[i] = NumberUtils.ubyte(buf.get());
			k[i] = NumberUtils.ubyte(buf.get());
			w[i] = NumberUtils.ubyte(buf.get());
			alarmPeriod[i] = NumberUtils.ubyte(buf.get());
		}
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this object.
	 */
	public int[] getT0() {
		return t0;
	}

	public int[] getT1() {
		return t1;
	}

	public int[] getT2() {
		return t2;
	}

	public int[] getT3() {
		return t3;
	}

	public int[] getK() {
		return k;
	}

	public int[] getW() {
		return w;
	}

	public int[] getAlarmPeriod() {
		return alarmPeriod;
	}

	public int getChannelsNum() {
		return channelsNum;
	}

	public int[] getAddress() {
		return address;
	}

	public int[] getCntBase() {
		return cntBase;
	}

	public int[] getIoBase() {
		return ioBase;
	}

	public int[] getTsBase() {
		return tsBase;
	}

	public int[] getSwTsBase() {
		return swTsBase;
	}

	public int[] getStateBase() {
		return stateBase;
	}

	public int[] getTuBase() {
		return tuBase;
	}

	/**
	 * Copies min(v.length, t0.length) elements. A shorter v leaves the remaining channels
	 * unchanged, extra elements in a longer v are ignored, and a null v throws
	 * NullPointerException. Every setter below follows the same rule for its own array.
	 */
	public void setT0(int[] v) {
		for (int i = 0; i < v.length && i < t0.length; i++) {
			t0[i] = v[i];
		}
	}

	public void setT1(int[] v) {
		for (int i = 0; i < v.length && i < t1.length; i++) {
			t1[i] = v[i];
		}
	}

	public void setT2(int[] v) {
		for (int i = 0; i < v.length && i < t2.length; i++) {
			t2[i] = v[i];
		}
	}

	public void setT3(int[] v) {
		for (int i = 0; i < v.length && i < t3.length; i++) {
			t3[i] = v[i];
		}
	}

	public void setK(int[] v) {
		for (int i = 0; i < v.length && i < k.length; i++) {
			k[i] = v[i];
		}
	}

	public void setW(int[] v) {
		for (int i = 0; i < v.length && i < w.length; i++) {
			w[i] = v[i];
		}
	}

	public void setAlarmPeriod(int[] v) {
		for (int i = 0; i < v.length && i < alarmPeriod.length; i++) {
			alarmPeriod[i] = v[i];
		}
	}

	public void setAddress(int[] v) {
		for (int i = 0; i < v.length && i < address.length; i++) {
			address[i] = v[i];
		}
	}

	public void setCntBase(int[] v) {
		for (int i = 0; i < v.length && i < cntBase.length; i++) {
			cntBase[i] = v[i];
		}
	}

	public void setIoBase(int[] v) {
		for (int i = 0; i < v.length && i < ioBase.length; i++) {
			ioBase[i] = v[i];
		}
	}

	public void setSwTsBase(int[] v) {
		for (int i = 0; i < v.length && i < swTsBase.length; i++) {
			swTsBase[i] = v[i];
		}
	}

	public void setTsBase(int[] v) {
		for (int i = 0; i < v.length && i < tsBase.length; i++) {
			tsBase[i] = v[i];
		}
	}

	public void setStateBase(int[] v) {
		for (int i = 0; i < v.length && i < stateBase.length; i++) {
			stateBase[i] = v[i];
		}
	}

	public void setTuBase(int[] v) {
		for (int i = 0; i < v.length && i < tuBase.length; i++) {
			tuBase[i] = v[i];
		}
	}
}
