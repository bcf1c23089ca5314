/*
 * Reboots an ST500 and waits for it to come back, showing an undecorated modal dialog with an
 * indeterminate progress bar during the wait. reboot() stores the processor, device and password
 * in fields, starts the background Loader, then blocks in setVisible(true) until a listener hides
 * the dialog once the worker reaches DONE. The Loader sends REBOOT with the password, pauses 2 s,
 * then polls READ_PASSPORT every 250 ms for up to 30 s. Results are kept in rebooted: -1 if the
 * reboot command failed, -2 if the module accepted it but never answered in time, and 0 once it
 * answered.
 */
package st500.gui.iec61850;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

import st.office.gui.OfficePanel;
import st.office.utils.OfficeUtils;
import st.utils.common.STUtilities;
import st.utils.protocol.STNotRespondedException;

import st500.ST500;
import st500.protocol.ST500Command;
import st500.protocol.ST500Protocol;
import st500.utils.Common;

import st61850.protocol.Processor61850;
import st61850.utils.IRebooter;

public class ST500Rebooter extends JDialog implements IRebooter {

	private static final Logger logger = Logger.getLogger(ST500Rebooter.class);

	private Loader loader = null;
	private final JLabel lbFound = new JLabel("Перезагрузка модуля, пожалуйста, подождите....");
	private final JProgressBar pbProgress = new JProgressBar();
	private static final Font BOLD = new Font("Tahoma", Font.BOLD, 12);

	private ST500 mip;
	private Processor61850 proc;
	private int rebooted;
	private int password;

	public static void main(String... args) {
		(new ST500Rebooter()).setVisible(true);
	}

	public ST500Rebooter() {
		initialize();
		OfficeUtils.center(this);
	}

	private void initialize() {
		setUndecorated(true);
		setModal(true);

		OfficePanel p = new OfficePanel(new BorderLayout(18, 18));
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), new EmptyBorder(18, 18, 18, 18)));
		lbFound.setFont(BOLD);
		Dimension d = lbFound.getPreferredSize();
		d.width *= 2;
		p.add(lbFound, BorderLayout.CENTER);
		p.add(pbProgress, BorderLayout.SOUTH);
		pbProgress.setIndeterminate(true);
		setContentPane(p);
		pack();
	}

	public int reboot(Processor61850 proc, int password) {
		// The result is reset before the worker starts, so a stale value from an earlier run is
		// never returned.
		rebooted = -1;
		this.mip = (ST500) proc.getDevice();
		this.password = password;
		this.proc = proc;

		mip.setLastCommand(ST500Command.REBOOT);
		mip.setErrorMessage(null);

		loader = new Loader();
		// Hides the modal dialog once the background worker has finished
		class SwingWorkerCompletionWaiter implements PropertyChangeListener {
			@Override
			public void propertyChange(PropertyChangeEvent pevent) {
				if ("state".equals(pevent.getPropertyName()) && SwingWorker.StateValue.DONE == pevent.getNewValue())
					setVisible(false);
			}
		}
		SwingWorkerCompletionWaiter waiter;
		loader.addPropertyChangeListener(waiter = new SwingWorkerCompletionWaiter());
		loader.execute();
		// The dialog is modal, so this call blocks until the waiter hides it.
		setVisible(true);
		loader.removePropertyChangeListener(waiter);
		// If the worker has already finished, cancel has no effect.
		loader.cancel(true);
		loader = null;
		System.gc();
		logger.info("Rebooter returned " + rebooted);
		return rebooted;
	}

	class Loader extends SwingWorker<Integer, Object> {
		@Override
		protected Integer doInBackground() throws Exception {
			rebooted = -1;
			try {
				proc.dialog(ST500Protocol.getRequest(mip, ST500Command.REBOOT, password));
				logger.info("Module responded for reboot command!");
				
				STUtilities.sleep(2000);
				logger.info("Reconnecting...");
				// From here on, a failure or timeout returns -2, meaning the reboot was
				// acknowledged but the module has not come back.
				rebooted = -2;

				// Deadline of 30 s from now. For example, with 250 ms pauses this allows about 120
				// polls, fewer when requests are slow.
				long tm = System.currentTimeMillis() + 30 * 1000;
				logger.info("Wait for first responce " + ((tm - System.currentTimeMillis()) / 1000) + " secs");
				ByteBuffer data = ST500Protocol.getRequest(mip, ST500Command.READ_PASSPORT);
				while (tm > System.currentTimeMillis()) {
					try {
						if (proc.dialog(data) != null) {
							logger.info("Module responded for request!");
							return rebooted = 0;
						}
					} catch (IOException | IllegalArgumentException | STNotRespondedException e) {
						logger.warn(e);
					}
					STUtilities.sleep(250);
				}
			} catch (Exception e) {
				Common.displayError(logger, mip, e);
				mip.setErrorMessage(e.getMessage());
				mip.setPacket(null);
			}

			proc.close();
			setProgress(100);
			return rebooted;
		}
	}
}
