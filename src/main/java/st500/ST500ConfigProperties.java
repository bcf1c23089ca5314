/*
 * Holds the configurator's window positions and connection settings in a lazily created singleton
 * backed by a properties file in the user's home directory. Construction fills in defaults, writes
 * them to a new file when none exists, and then loads the file so that stored values override the
 * defaults. Setters change only memory, so store must be called to persist them. Typed getters
 * parse the string values and fall back to the defaults they are given.
 */
package st500;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import st.utils.common.IoUtils;

public class ST500ConfigProperties extends Properties {
	public static final String PROPERTIES_FILE_NAME	= "st500-cofigurator.properties";
	public static final String PROPERTY_X 			= "main-window-left";
	public static final String PROPERTY_Y 			= "main-window-top";
	public static final String PROPERTY_CONSOLE_X 	= "console-window-left";
	public static final String PROPERTY_CONSOLE_Y 	= "console-window-top";
	public static final String PROPERTY_CONSOLE_W 	= "console-window-width";
	public static final String PROPERTY_CONSOLE_H 	= "console-window-height";
	public static final String PROPERTY_CONSOLE_SHOW = "console-window-show";
	public static final String ADDRESS				 = "last-address";
	public static final String COM_PORT 			 = "com-port-number";
	public static final String BAUDRATE 			 = "com-port-baudrate";
	public static final String IP_ADDRESS 			 = "ip-address";
	public static final String IP_PORT 				 = "ip-port";
	public static final String USE_BROADCAST 		 = "use-broadcast";
	public static final String USE_TCP		 		 = "use-tcp";
	public static final String BROADCAST_ADDRESS	 = "broadcast-address";
	private static String propertiesFileName  		 = null;
	private static ST500ConfigProperties instance 	 = null;

	private static final long serialVersionUID = -2665359590316241192L;

	ST500ConfigProperties() {
		// The path is joined with a backslash, the Windows separator.
		propertiesFileName = IoUtils.getHomeDir(false)+"\\"+PROPERTIES_FILE_NAME;
		initialize();
	}

	/**
	 * Sets defaults, creates the file if missing and loads stored values.
	 */
	private void initialize() {
		File f = new File(propertiesFileName);

		// Defaults are set before load so that any key missing from the file keeps its default.
		setProperty(PROPERTY_X, "0");
		setProperty(PROPERTY_Y, "0");
		setProperty(PROPERTY_CONSOLE_SHOW, "1");
		setProperty(PROPERTY_CONSOLE_X, "0");
		setProperty(PROPERTY_CONSOLE_Y, "0");
		setProperty(PROPERTY_CONSOLE_W, "800");
		setProperty(PROPERTY_CONSOLE_H, "600");
		setProperty(ADDRESS, "0");
		setProperty(COM_PORT, "1");
		setProperty(BAUDRATE, "19200");
		setProperty(IP_ADDRESS, "255.255.255.255");
		setProperty(IP_PORT, "5001");
		setProperty(USE_BROADCAST, "0");
		setProperty(USE_TCP, "0");
		setProperty(BROADCAST_ADDRESS, "255.255.255.255");

		try{
			// A new file is given the defaults, so the load that follows reads them back
			// unchanged.
			if(!f.exists() ){
				IoUtils.writeFile(propertiesFileName,"");
				store();
			}
		}catch(IOException ioe){
			System.err.println("can't create/write properties file: "+ioe);
		}
		// If loading fails, the error is printed and the defaults stay in effect.
		load();
	}

	public void load(){
		try(FileInputStream fin = new FileInputStream(new File(propertiesFileName))){
			super.load(fin);
		}catch(IOException e){
			System.err.println(e);
		}
	}

	/**
	 * Created on the first call; later calls return the same object and do not reload the file.
	 */
	public static ST500ConfigProperties getInstance(){
		if(instance==null)
			instance = new ST500ConfigProperties();
		return instance;
	}
	public void store(){
		try(FileOutputStream fout = new FileOutputStream(new File(propertiesFileName))){
			super.store(fout, null);
		}catch(IOException e){
			System.err.println("can't store properties: "+e);
		}
	}

	public boolean isUseTcp() {
		return getBooleanProperty(USE_TCP);
	}

	public boolean isUseBroadcast() {
		return getBooleanProperty(USE_BROADCAST);
	}

	public int getIpPort(){
		return getIntProperty(IP_PORT,5001);
	}

	public int getPort(){
		return getIntProperty(COM_PORT, 1);
	}

	public int getBaudrate(){
		return getIntProperty(BAUDRATE, 19200);
	}

	public int getAddress(){
		return getIntProperty(ADDRESS,0);
	}

	public String getIpAddress(){
		return getProperty(IP_ADDRESS,"255.255.255.255");
	}

	/**
	 * Where requests go in broadcast mode and the lookup is sent.
	 */
	public String getBroadcastAddress(){
		return getProperty(BROADCAST_ADDRESS,"255.255.255.255");
	}

	public void setUseTcp(final boolean useTcp){
		setProperty(USE_TCP,useTcp?"1":"0");
	}

	public void setUseBroadcast(final boolean useBroadcast){
		setProperty(USE_BROADCAST,useBroadcast?"1":"0");
	}

	public void setIpPort(final int port){
		setProperty(IP_PORT,""+port);
	}

	public void setPort(final int port){
		setProperty(COM_PORT,""+port);
	}

	public void setBaudrate(final int baudrate){
		setProperty(BAUDRATE,""+baudrate);
	}


	public void setAddress(final int address){
		setProperty(ADDRESS,""+address);
	}
	public void setIpAddress(final String ipAddress) {
		// A null address is stored as the empty string, since Properties rejects null values.
		setProperty(IP_ADDRESS,ipAddress==null ? "" : ipAddress);
	}


	/**
	 * A missing key counts as true because its fallback is "1". "true" and "yes" match in any
	 * case, but only the exact string "1" counts among numbers, so "0", "2" or "no" give false.
	 */
	public boolean getBooleanProperty(String key) {
		String prop = getProperty(key,"1");
		return prop.equalsIgnoreCase("true") || prop.equalsIgnoreCase("yes") || prop.equals("1");
	}

	public int getIntProperty(String key, int defaultValue) {
		// Missing or unparsable values give the default, e.g. IP_PORT set to "abc" yields 5001
		// from getIpPort.
		String prop = getProperty(key,""+defaultValue);
		try {
			return Integer.parseInt(prop);
		}catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
