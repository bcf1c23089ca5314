/*
 * Reads and writes the connection settings of the measurement check window in their own properties
 * file in the home directory given by IoUtils. A single instance is created lazily, and its
 * constructor loads the file once. Setters change only the in-memory map, so nothing reaches the
 * disk until store() runs. Each getter falls back to a default when its key is missing.
 */
package st500.ems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import st.utils.common.IoUtils;
import st500.ST500ConfigProperties;

/**
 * Settings of the measurement check window, persisted to their own file in the home directory
 * returned by IoUtils, like ST500ConfigProperties.
 */
public class EmsProperties extends Properties {
	public static final String PROPERTIES_FILE_NAME	= "st500-ems.properties";
	public static final String ADDRESS				= "last-address";
	public static final String COM_PORT				= "com-port-number";
	public static final String BAUDRATE				= "com-port-baudrate";
	public static final String IP_ADDRESS			= "ip-address";
	public static final String IP_PORT				= "ip-port";
	public static final String SERIAL				= "serial";
	public static final String USE_BROADCAST		= "use-broadcast";
	/**
	 * Set on the first getInstance call; later calls return this same object.
	 */
	private static EmsProperties instance			= null;

	private static final long serialVersionUID = 1L;

	private final String propertiesFileName;

	private EmsProperties() {
		// Built once, so load and every later store use the same path.
		propertiesFileName = IoUtils.getHomeDir(false)+"\\"+PROPERTIES_FILE_NAME;
		try (FileInputStream fin = new FileInputStream(new File(propertiesFileName))) {
			// If the file is missing or unreadable, the map stays empty and every getter returns
			// its default.
			load(fin);
		} catch (IOException e) {
			// no stored settings yet: the getters' defaults stay in effect
		}
	}

	public static EmsProperties getInstance() {
		if (instance == null)
			instance = new EmsProperties();
		return instance;
	}

	/**
	 * Writes the whole map over the file. A failure is printed to stderr and not thrown, so
	 * callers cannot tell whether the save worked.
	 */
	public void store() {
		try (FileOutputStream fout = new FileOutputStream(new File(propertiesFileName))) {
			super.store(fout, null);
		} catch (IOException e) {
			System.err.println("can't store properties: "+e);
		}
	}

	private int getInt(String key, int defaultValue) {
		try {
			// The default goes in as text and is parsed back, so a missing key gives the default.
			// A stored value that is not an integer, such as "abc", also gives the default.
			return Integer.parseInt(getProperty(key, ""+defaultValue));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getAddress() {
		return getInt(ADDRESS, 1);
	}

	public int getPort() {
		return getInt(COM_PORT, 1);
	}

	public int getBaudrate() {
		return getInt(BAUDRATE, 19200);
	}

	public String getIpAddress() {
		return getProperty(IP_ADDRESS, "");
	}

	public int getIpPort() {
		// The default is read from ST500ConfigProperties on each call, so it follows that setting
		// until this key is set.
		return getInt(IP_PORT, ST500ConfigProperties.getInstance().getIpPort());
	}

	public long getSerial() {
		try {
			// A missing or unparsable serial reads as 0.
			return Long.parseLong(getProperty(SERIAL, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isUseBroadcast() {
		// Only the exact text "1" counts as true; any other stored value means false.
		return getProperty(USE_BROADCAST, "0").equals("1");
	}

	public void setAddress(int address) {
		setProperty(ADDRESS, ""+address);
	}

	public void setPort(int port) {
		setProperty(COM_PORT, ""+port);
	}

	public void setBaudrate(int baudrate) {
		setProperty(BAUDRATE, ""+baudrate);
	}

	public void setIpAddress(String ipAddress) {
		// Properties cannot hold null values, so an invalid address is stored as an empty string.
		setProperty(IP_ADDRESS, ipAddress == null ? "" : ipAddress);
	}

	public void setSerial(long serial) {
		setProperty(SERIAL, ""+serial);
	}

	public void setUseBroadcast(boolean useBroadcast) {
		setProperty(USE_BROADCAST, useBroadcast ? "1" : "0");
	}
}
