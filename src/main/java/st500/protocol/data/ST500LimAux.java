/*
 * Reads four floats and one unsigned byte, 17 bytes after the STData header, into mutable
 * threshold and delay values. Setters change only this object, not the buffer it was read from.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import st.utils.common.NumberUtils;
import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500LimAux extends STData {

	private float uOff;
	private float uOn;
	private float iOff;
	private float iOn;
	private int iDelay;

	/**
	 * The read order is fixed: uOff, uOn, iOff, iOn, then the one-byte iDelay.
	 */
	public ST500LimAux(ByteBuffer buf) throws STPacketFormatException {
		super(buf);
		uOff = buf.getFloat();
		uOn = buf.getFloat();
		iOff = buf.getFloat();
		iOn = buf.getFloat();
		iDelay = NumberUtils.ubyte(buf.get());
	}

	public float getuOff() {
		return uOff;
	}
	
	public String toString() {
		return "uOff=" + uOff + ", uOn=" + uOn + ", iOff=" + iOff + ", iOn=" + iOn + ", iDelay=" + iDelay;
	}

	public void setuOff(float uOff) {
		this.uOff = uOff;
	}

	public float getuOn() {
		return uOn;
	}

	public void setuOn(float uOn) {
		this.uOn = uOn;
	}

	public float getiOff() {
		return iOff;
	}

	public void setiOff(float iOff) {
		this.iOff = iOff;
	}

	public float getiOn() {
		return iOn;
	}

	public void setiOn(float iOn) {
		this.iOn = iOn;
	}

	public int getiDelay() {
		return iDelay;
	}

	public void setiDelay(int iDelay) {
		this.iDelay = iDelay;
	}
}
