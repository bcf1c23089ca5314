/*
 * Runs one request to an ST500 device while a modal dialog with an indeterminate progress bar is
 * shown. execute stores the device, command, wait flag and arguments in fields, starts a Loader
 * worker, and blocks in setVisible(true) until the worker's DONE state hides the dialog. It then
 * clears the fields and returns the reply held by the device. The worker builds the request bytes
 * with ST500Protocol and sends them over UDP when the device is in tcp mode, or through the
 * device's serial port otherwise. Each caught failure is logged, shown, stored as the device's
 * error message and turned into a null packet.
 */
package st500;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.utils.OfficeUtils;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.utils.Common;

public class ST500DataLoader extends OfficeDialog {

	private static final Logger logger = Logger.getLogger(ST500DataLoader.class);
	private static final ImageIcon ICON = Common.getIcon("Download.png");
	private Loader loader = null;
	private final JLabel lbFound = new JLabel("Запрос выполняется, пожалуйста, подождите....");
	private final JProgressBar pbProgress = new JProgressBar();
	private static final Font BOLD = new Font("Tahoma",Font.BOLD,12);
	private static ST500DataLoader instance = null;
	private ST500Command cmd;
	private ST500 mip;
	private boolean wait;
	private Object [] args;


	public static void main(String...args) {
		new ST500DataLoader().setVisible(true);
	}
	
	protected ST500DataLoader() {
		super("Обмен...",ICON,true);
		initialize();
		OfficeUtils.center(this);
	}

	/**
	 * Created on the first call and shared by later ones.
	 */
	public static ST500DataLoader getLoader() {
		if(instance == null)
			instance = new ST500DataLoader();
		return instance;
	}
	private void initialize() {
		OfficePanel panel = new OfficePanel(new BorderLayout(2,2));
		panel.setBorder(new EmptyBorder(12,4,4,4));
		lbFound.setFont(BOLD);
		Dimension d = lbFound.getPreferredSize();
		d.width *=2;
		panel.add(lbFound,BorderLayout.CENTER);
		panel.add(pbProgress,BorderLayout.SOUTH);
		pbProgress.setIndeterminate(true);
		setContentPane(panel);
		pack();
	}

	public ST500Packet execute(ST500 mip,ST500Command cmd, Object... args) {
		return execute(mip,cmd,true,args);
	}

	public ST500Packet execute(ST500 mip,ST500Command cmd) {
		// Passes an array holding one null, so args has length 1 for commands without arguments.
		return execute(mip,cmd,true,new Object [] {null});
	}

	public ST500Packet execute(ST500 mip,ST500Command cmd,  final boolean wait, Object... args) {
		this.wait = wait;
		this.mip = mip;
		this.cmd = cmd;
		mip.setLastCommand(cmd);
		mip.setErrorMessage(null);
		// A copy is taken for the worker thread to read; when no arguments are given, args stays
		// null from the previous reset.
		if(args != null && args.length>0) {
			this.args = new Object [args.length];
			System.arraycopy(args, 0, this.args, 0, args.length);
		}
		loader = new Loader();
		// hides the modal dialog once the worker has finished
		class SwingWorkerCompletionWaiter implements PropertyChangeListener {
			@Override
			public void propertyChange(PropertyChangeEvent pevent) {
				if ("state".equals(pevent.getPropertyName())
						&& SwingWorker.StateValue.DONE == pevent.getNewValue()) {
					setVisible(false);
				}
			}
		}
		SwingWorkerCompletionWaiter sw;
		loader.addPropertyChangeListener(sw =new SwingWorkerCompletionWaiter());
		loader.execute();
		// The dialog is modal, so this call returns only after the completion listener hides it.
		setVisible(true);
		loader.removePropertyChangeListener(sw);
		// Cancelling a finished worker has no effect; it only stops a worker that is still running
		// if the dialog was hidden before completion.
		loader.cancel(true);
		loader = null;
		this.args = null;
		this.mip = null;
		this.cmd = null;
		System.gc();
		// Uses the parameter, not the cleared field, so the result is whatever the worker last
		// passed to setPacket.
		return mip.getPacket();
	}

	class Loader extends SwingWorker<ST500Packet,Object> {

		@Override
		protected ST500Packet doInBackground() throws Exception {
			try{
				ByteBuffer data = ST500Protocol.getRequest(mip,cmd,args);
				// Exchange time is half the round trip, so a reply after 80 ms is recorded as 40.
				if(mip.isTcp())
				{
					Date ds = new Date();
					mip.setRequestTime(ds);
					long rd = ds.getTime();
					mip.setPacket(dialog(data));
					mip.setExchangeTimeMsec((new Date().getTime()-rd)/2);
				}
				else
				{
					ST500SerialPort  port = mip.getSerialPort();
					// The serial path passes true as its last argument rather than the wait flag.
					mip.setPacket(port.dialog(mip,data,cmd,true));
				}
			}catch (RuntimeException  
					| SerialPortException
					| STCommandErrorException
					| IOException
					| STHeaderFormatException
					| STPacketFormatException e) {
				Common.displayError(ST500DataLoader.logger, mip, e);
				mip.setErrorMessage(e.getMessage());
				// Setting null also notifies listeners, with a null packet.
				mip.setPacket((ST500Packet)null);
			}catch (STNotRespondedException e){
				Common.displayError(ST500DataLoader.logger, mip, e);
				mip.setErrorMessage(e.getMessage());
				mip.setPacket((ST500Packet)null);
			}
			// Progress does not close the dialog; it hides on the DONE state that follows the
			// return.
			setProgress(100);
			return mip.getPacket();
		}

		/**
		 * Sends the request over UDP and waits for the device reply.
		 * @throws SocketException
		 * @throws IOException
		 * @throws STHeaderFormatException 
		 * @throws STPacketFormatException 
		 * @throws STNotRespondedException 
		 * @throws STCommandErrorException
		 */
		private ST500Packet dialog(ByteBuffer data) throws SocketException, IOException, STHeaderFormatException, STPacketFormatException, STNotRespondedException, STCommandErrorException {
			// The port comes from the shared configuration, which defaults to 5001.
			int ipPort = ST500ConfigProperties.getInstance().getIpPort(); 
			byte [] receiveData = new byte[250];
			data.position(0);
			// The whole backing array is sent, whatever the buffer's limit.
			byte [] bytes = data.array();
			DatagramSocket  udpSocket = new DatagramSocket();	
			try{
				udpSocket.setBroadcast(true);
				udpSocket.setSoTimeout(500);
				// Broadcast devices are addressed at the configured broadcast address, others at
				// their own IP string.
				InetAddress ipAddress = InetAddress.getByName(mip.isBroadcast() ? ST500ConfigProperties.getInstance().getBroadcastAddress() : mip.getAddressString());
				DatagramPacket sendPacket = new DatagramPacket (bytes,bytes.length,ipAddress,ipPort);
				udpSocket.send(sendPacket);
				// Recorded after the send, so listeners see the request only once it has left.
				mip.setSentData(data);
				long timeout = System.currentTimeMillis()+2000;
				// Each receive times out after 500 ms; when waiting, the timeout throws at once, else it
				// ends the loop. The 2000 ms loop therefore repeats only on zero-length datagrams.
				while(System.currentTimeMillis() < timeout)
				{
					// Datagrams longer than 250 bytes are truncated to fit this buffer.
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
					try{
						udpSocket.receive(receivePacket);
						if(receivePacket.getLength()<=0)continue;
						byte [] bb = new byte [receivePacket.getLength()];
						System.arraycopy(receivePacket.getData(), 0, bb, 0, receivePacket.getLength());
						ByteBuffer reply = ByteBuffer.wrap(bb);
						// Replies are parsed as little-endian.
						reply.order(ByteOrder.LITTLE_ENDIAN);
						udpSocket.disconnect();
						udpSocket.close();
						return new ST500Packet(reply,true);
					}catch(SocketTimeoutException e) {
						if(!wait)
							break;
						logger.error("Device not responded. "+e);
						udpSocket.disconnect();
						udpSocket.close();
						throw new STNotRespondedException();
					}
				}
				udpSocket.disconnect();
				udpSocket.close();
				// Without a usable reply this returns null when waiting, otherwise a packet built from
				// the command alone.
				if(wait)
					return null;
				else
					return new ST500Packet(cmd);
			}finally{
				udpSocket.close();
			}
		}
	}
}
