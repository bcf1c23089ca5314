/*
 * Models one device reached either over UDP (the tcp flag is set by the IP constructor) or over a
 * serial line, and keeps the latest reply it received. Exchange code hands each outgoing request
 * to setSentData and each reply or failure to setPacket. setPacket copies the header's serial,
 * interface address and protocol id into fields, caches the passport and IP parameters according
 * to the command, and then notifies listeners. The capability getters read only the cached
 * passport's model, so they report zero or false until a passport reply arrives. Address and
 * serial getters prefer the last reply's header and fall back to the stored fields.
 */
package st500;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Vector;

import st.model.ST500Model;
import st.utils.protocol.STData;

import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500ReqPacket;
import st500.protocol.ST500ResHeader;
import st500.protocol.data.ST500IpParams;
import st500.protocol.data.ST500Passport;
import st500.protocol.data.ST500PassportA;
import st500.protocol.data.req.ST500ReqEmpty;

import st61850.utils.Device61850;

public class ST500 extends Device61850 implements Serializable{

	/**
	 * Transient fields are not serialized and read back as null; listeners is recreated lazily by
	 * addMipListener.
	 */
	private transient ST500SerialPort serialPort = null;
	private transient ST500Packet packet;
	private transient ST500ReqPacket sent;
	private transient Vector<ST500Listener> listeners;
	private ST500Passport passport;
	private ST500IpParams ipParams;

	private boolean tcp 			= false;
	private final int deviceId 		= 1;
	private int protocolId 			= 1;
	private int interfaceAddress 		= 0;
	private int address 			= 1;
	private String ipAddress;
	private boolean broadcast 	= true;
	/**
	 * Stays -1 until a reply header supplies a serial; getSerial falls back to it when no packet
	 * is held.
	 */
	private long serialNumber 		= -1;
	private ST500Command lastCommand;
	private String errorMessage;
	private Date requestTime;
	private long exchangeTime;

	/**
	 * tcp mode constructor
	 */
	public ST500(String ipAddress) {
		this.tcp = true;
		this.ipAddress = ipAddress;
	}

	/**
	 * serial line mode constructor
	 */
	public ST500(int rsAddress) {
		this.tcp = false;
		this.address = rsAddress;
	}
	/**
	 * @param time the exchangeTime to set
	 */
	public void setExchangeTimeMsec(long time) {
		exchangeTime = time;
	}

	/**
	 * @return the exchangeTime
	 */
	public long getExchangeTime() {
		return exchangeTime;
	}

	public Date getRequestTime() {
		return requestTime;
	}
	/**
	 * @param time the requestTime to set
	 */
	public void setRequestTime(Date time) {
		requestTime=time;
	}

	/**
	 * Without a passport, or with a passport that has no model, the count is 0; otherwise it is
	 * the model's getSerialNum value.
	 */
	public int getRsCount() {
		if(passport == null)
			return 0;

		ST500Model model = passport.getModel(); 
		return model!=null ? model.getSerialNum() : 0;
	}
	@Override
	public ST500Model getModel() {
		if(passport == null)
			return null;
		return passport.getModel(); 
	}

	/**
	 * With no passport this returns four zeros; otherwise it returns major, minor, release and
	 * build in that order, e.g. {2,1,0,15}.
	 */
	public int [] getVersion() {
		if(passport == null)
			return new int[4];

		return new int [] {
				passport.getVersionMajor(),
				passport.getVersionMinor(),
				passport.getVersionRelease(),
				passport.getVersionBuild() };
	}
	public int getEthCount() {
		if(passport == null)
			return 0;

		ST500Model model = passport.getModel(); 
		return model!=null ? model.getEthernetNum() : 0;
	}
	public int getTuCount() {
		if(passport == null)
			return 0;

		ST500Model model = passport.getModel(); 
		return model!=null ? model.getTuNum() : 0;
	}
	public boolean hasAdditionalChannel() {
		if(passport == null)
			return false;

		ST500Model model = passport.getModel(); 
		return model!=null ? model.isHasExtendedMeasurementChannel() : false;
	}
	public boolean hasMainChannel() {
		if(passport == null)
			return false;

		ST500Model model = passport.getModel(); 
		return model!=null ? model.isHasMainMeasurementChannel(): false;
	}
	/**
	 * True only when the model reports at least one; a missing passport or model gives false.
	 */
	public boolean hasTu() {
		if(passport == null)
			return false;

		ST500Model model = passport.getModel(); 
		return model != null ? (model.getTuNum() > 0) : false;
	}
	public boolean hasTc() {
		if(passport == null)
			return false;

		ST500Model model = passport.getModel(); 
		return model != null ? (model.getTcNum() > 0) : false;
	}
	/**
	 * @return the lastCommand
	 */
	public ST500Command getLastCommand() {
		return lastCommand;
	}

	/**
	 * @param command the lastCommand to set
	 */
	public void setLastCommand(ST500Command command) {
		this.lastCommand = command;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * A null buffer, or one with a capacity under 7 bytes, clears the stored request instead of
	 * being parsed. Otherwise the bytes are parsed in the current tcp or serial framing, and
	 * requests whose data is ST500ReqEmpty are kept but not announced to listeners.
	 */
	public void setSentData(ByteBuffer data) {
		if(data==null || data.capacity() < 7 ){
			sent = null;
		}else{
			sent = new ST500ReqPacket(this,data,tcp);
			if(!(sent.getData() instanceof ST500ReqEmpty))
				firePacketSent(sent);
		}
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serial the serialNumber to set
	 */
	public void setSerialNumber(long serial) {
		this.serialNumber = serial;
	}

	public boolean isBroadcast(){
		return broadcast;
	}
	/**
	 * @param broadcast the broadcast to set
	 */
	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	/**
	 * @param address the serial line address to set
	 */
	public void setSerialAddress(int address) {
		this.address = address;
	}

	/**
	 * @return the tcp
	 */
	public boolean isTcp() {
		return tcp;
	}


	/**
	 * @param address the ipAddress to set
	 */
	public void setIpAddress(String address) {
		ipAddress = address;
	}

	@Override
	public String getAddressString() {
		// In serial mode this is the decimal address from the last reply's header, or the
		// configured address when no reply is held, so address 5 gives "5". In tcp mode it is the
		// IP string as set.
		return  tcp ? ipAddress : (""+(packet!=null ? packet.getHeader().getAddress(): address));
	}


	/**
	 * Each listener is kept once, and the vector is created on the first add.
	 */
	public void addMipListener(ST500Listener listener){
		if(listeners == null)
			listeners = new Vector<ST500Listener>();
		if(!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removeAllListeners(){
		if(listeners != null) {
			listeners.removeAllElements();
			listeners = null;
		}
	}

	/**
	 * The vector is dropped when its last listener leaves, so the fire methods test for null
	 * rather than emptiness.
	 */
	public void removeMipListener(ST500Listener listener){
		if(listeners!=null && listeners.contains(listener))
			listeners.removeElement(listener);
		if(listeners!=null && listeners.isEmpty())
			listeners = null;
	}

	private void firePacketArrived(final ST500Packet p){
		if(listeners==null)return;
		// Listeners receive the field packet, not p; setPacket assigns the field first, so both
		// hold the same value.
		listeners.forEach(listener->listener.packetArrived(this, packet));
	}

	private void firePacketSent(final ST500ReqPacket p){
		if(listeners==null)return;
		listeners.forEach(listener->listener.packetSent(this, p));
	}

	public int getDeviceId() {
		return deviceId;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public int getInterfaceAddress() {
		return interfaceAddress;
	}
	public void setInterfaceAddress(int v) {
		this.interfaceAddress = v;
	}

	@Override
	public ST500Packet getPacket() {
		return packet;
	}

	/**
	 * Anything that is not an ST500Packet, null included, clears the held packet as if null were
	 * passed.
	 */
	public void setPacket(Object packet) {
		if(packet != null && packet instanceof ST500Packet ) 
			setPacket((ST500Packet) packet);
		else
			setPacket((ST500Packet) null);
	}

	/**
	 * A null packet leaves serial, interface address, protocol id, passport and IP parameters
	 * unchanged and only clears the held reply, so getAddress and getSerial fall back to the
	 * stored values.
	 */
	public void setPacket(ST500Packet packet) {
		if(packet != null) {
			this.serialNumber = packet.getHeader().getSerial();
			this.interfaceAddress = packet.getHeader().getInterfaceAddress();
			this.protocolId = packet.getHeader().getProtocolId();
			if(null != packet.getHeader().getCommand()) {
				switch(packet.getHeader().getCommand()) {
				case READ_PASSPORT:
					// Each cast depends on the reply data having the type that matches its
					// command; a mismatch throws ClassCastException.
					this.passport = (ST500Passport)packet.getData();
					break;
				case READ_PASSPORT_A:
					this.passport = ((ST500PassportA)packet.getData()).getPassport();
					this.ipParams = ((ST500PassportA)packet.getData()).getIpParams();
					break;
				case READ_IP_PARAMS:
					this.ipParams = (ST500IpParams)packet.getData();
					break;
				// Other commands leave the passport and IP parameters as they were.
				default:
				}
			}
		}
		// Assigned before notifying because firePacketArrived reads this field.
		this.packet = packet;
		firePacketArrived(packet);
	}

	/**
	 * @return the ipParams
	 */
	public ST500IpParams getIpParams() {
		return ipParams;
	}

	public ST500SerialPort getSerialPort() {
		return serialPort;
	}

	/**
	 * @param serialPort the serialPort to set
	 */
	public void setSerialPort(ST500SerialPort serialPort) {
		this.serialPort = serialPort;
	}


	public ST500ResHeader getHeader() {
		return packet != null ? packet.getHeader() : null;
	}

	public STData getData() {
		return packet!=null ? packet.getData() : null;
	}

	/**
	 * Prefers the address from the last reply's header and falls back to the serial-line address
	 * set in the constructor or by setSerialAddress.
	 */
	public int getAddress() {
		return packet!= null ? packet.getHeader().getAddress() : address;
	}
	/**
	 * @return the passport
	 */
	public ST500Passport getPassport() {
		return passport;
	}

	public long getSerial() {
		return packet!= null ? packet.getHeader().getSerial() : serialNumber;
	}
	/**
	 * Formatting is delegated to ST500Utils, using the reply serial when one is held.
	 */
	public String getSerialString() {
		return ST500Utils.getSerialString(getSerial());
	}
	public void disconnect() {
		//do nothing
	}
}
