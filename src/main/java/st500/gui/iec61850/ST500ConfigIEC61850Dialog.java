/*
 * Fits the shared IEC 61850 configuration dialog to an ST500 device, so that requests go through
 * an ST500Processor and errors are shown through the ST500 helpers. dialog() forwards to the
 * processor. On any protocol or I/O failure, including no response, it reports the error, stores
 * the message on the device, clears the device's last packet and returns null. The memory-state
 * view is opened as an ST500MemoryStateDialog, and that dialog's showDialog() result is passed
 * back.
 */
package st500.gui.iec61850;

import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;
import st500.utils.Common;

import st61850.explorer.IEC61850ExplorerSettings;
import st61850.gui.IEC61850ConfigDialog;
import st61850.protocol.Arguments;
import st61850.protocol.data.MemoryStateResult;
import st61850.protocol.data.STConfigIEC61850;
import st61850.utils.Device61850;

public class ST500ConfigIEC61850Dialog extends IEC61850ConfigDialog {

	private static final Logger LOG = Logger.getLogger(ST500ConfigIEC61850Dialog.class);

	public ST500ConfigIEC61850Dialog(ST500 mip, ST500Processor proc, ImageIcon icon) {
		super(mip, proc, icon);
	}

	protected STConfigIEC61850 dialog(boolean doOpen, boolean doClose, Arguments args) {
		ST500Processor proc = (ST500Processor) getProcessor();
		STConfigIEC61850 result = null;
		ST500 mip = (ST500) getDevice();
		try {
			// The result can also be null without an exception, when the processor's retries end
			// without a configuration reply.
			result = proc.dialog(doOpen, doClose, args);
		} catch (IOException | STCommandErrorException | STHeaderFormatException | STPacketFormatException e) {
			Common.displayError(LOG, mip, e);
			mip.setErrorMessage(e.getMessage());
			mip.setPacket(null);
		} catch (STNotRespondedException e) {
			Common.displayError(LOG, mip, e);
			mip.setErrorMessage(e.getMessage());
			mip.setPacket(null);
		}
		return result;
	}

	public void displayError(Logger logger, Device61850 mod, Exception e) {
		Common.displayError(logger, (ST500) mod, e);
	}

	protected boolean displayMemoryStateDialog(MemoryStateResult msr) {
		ST500Processor proc = (ST500Processor) getProcessor();
		ST500MemoryStateDialog d = new ST500MemoryStateDialog((ST500) getDevice(), msr, proc, Common.getIcon("32/61850.png"));
		return d.showDialog();
	}

	/**
	 * Any exception is reported and stored on the device, as in dialog(), and turned into -1.
	 */
	protected int purge() {
		ST500Processor proc = (ST500Processor) getProcessor();
		try {
			return proc.purge();
		} catch (Exception e) {
			Common.displayError(LOG, (ST500) getDevice(), e);
			((ST500) getDevice()).setErrorMessage(e.getMessage());
		}
		return -1;
	}

	/**
	 * This dialog always reports a non-TCP connection and supplies no explorer settings.
	 */
	public boolean isViaTcp() {
		return false;
	}

	public JComponent getMainComponent() {
		return getRootPane();
	}

	public IEC61850ExplorerSettings getSettings() {
		return null;
	}
}
