/*
 * Scans a range of bus addresses on a serial port for ST500 meters and shows progress in a modal
 * dialog meanwhile. find creates a Finder worker, hooks a window listener that cancels it and a
 * property listener that hides the dialog when the worker reaches DONE, then shows the dialog,
 * which blocks until one of those happens. Finder runs off the event thread, sends a READ_PASSPORT
 * request to each address in turn, appends every answering meter to the shared devices vector and
 * posts label updates through invokeLater.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.office.gui.OfficeCircleProgress;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;
import st500.ST500SerialPort;
import st500.protocol.ST500Command;
import st500.protocol.ST500Protocol;
import st500.utils.Common;

public class ST500SerialFinder extends OfficeDialog {

  private static final ImageIcon ICON = Common.getIcon("32/Google-Custom-Search.png");
  private static final Logger logger = Logger.getLogger(ST500SerialFinder.class);
  private Finder finder = null;
  private final JLabel lbFound = new JLabel("Идет поиск счетчиков, пожалуйста, подождите....");
  private final JLabel lbProgress = new JLabel("...");
  private final JLabel lbProgress2 = new JLabel("...");
  private final OfficeCircleProgress pbar = new OfficeCircleProgress();
  private static final Font BOLD = new Font("Dialog", Font.BOLD, 12);
  private final Vector<ST500> devices = new Vector<ST500>();

  public ST500SerialFinder() {
    super("Поиск счетчиков на линии...", ICON, true);
    initialize();
    OfficeUtils.center(this);
  }

  private void initialize() {
    OfficePanel po = new OfficePanel(new BorderLayout(2, 2));
    OfficePanel p = new OfficePanel(new GridLayout(3, 1, 4, 4));
    p.setBorder(new EmptyBorder(12, 4, 4, 4));
    lbFound.setFont(BOLD);
    Dimension d = lbFound.getPreferredSize();
    d.width *= 2;
    p.add(lbFound);
    p.add(lbProgress);
    p.add(lbProgress2);
    po.add(p, BorderLayout.CENTER);
    pbar.setPreferredSize(new Dimension(64, 64));
    pbar.setForeground(Colors.clRoyalBlue);
    po.add(pbar, BorderLayout.WEST);
    setContentPane(po);
    pack();
  }

  /**
   * Blocks until the scan ends or the window is closed, then returns the meters that answered.
   * Closing the window cancels the worker with interruption, and any exception from cancel is
   * ignored so closing always goes ahead.
   */
  public Vector<ST500> find(ST500SerialPort port, int firstAddress, int lastAddress, boolean stopOnFirst) {
    finder = new Finder(port, firstAddress, lastAddress, stopOnFirst);
    WindowAdapter closing;
    addWindowListener(closing = new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent e) {
        cancel();
      }

      @Override
      public void windowClosed(WindowEvent e) {
        cancel();
      }

      private void cancel() {
        logger.warn("MIP finder canceled.");
        try {
          finder.cancel(true);
        } catch (Exception e) {
        }
      }
    });
    // Hides and disposes the dialog once the worker's state property becomes DONE, which a
    // cancelled worker also reaches, so the modal setVisible call in find returns.
    class SwingWorkerCompletionWaiter implements PropertyChangeListener {

      private final JDialog dialog;

      public SwingWorkerCompletionWaiter(JDialog dialog) {
        this.dialog = dialog;
      }

      @Override
      public void propertyChange(PropertyChangeEvent pevent) {
        if ("state".equals(pevent.getPropertyName())
                && SwingWorker.StateValue.DONE == pevent.getNewValue()) {
          dialog.setVisible(false);
          dialog.dispose();
        }
      }
    }
    SwingWorkerCompletionWaiter sw;
    // The listener is attached before execute so the DONE transition cannot be missed. execute
    // must come before setVisible because the modal dialog blocks this thread until it is hidden.
    finder.addPropertyChangeListener(sw = new SwingWorkerCompletionWaiter(this));
    finder.execute();
    setVisible(true);
    // Reached only after the dialog is hidden; detaching both listeners and clearing finder leaves
    // no stale worker bound to this dialog.
    finder.removePropertyChangeListener(sw);
    removeWindowListener(closing);
    finder = null;
    return devices;
  }

  /**
   * Inner worker that polls from firstAddress upward, using nextAddress as its cursor, which only
   * doInBackground advances.
   */
  class Finder extends SwingWorker<Object, ST500> {

    private final ST500SerialPort port;
    private int nextAddress;
    private final int lastAddress;
    private final boolean stopOnFirst;

    public Finder(ST500SerialPort port, int firstAddress, int lastAddress, boolean stopOnFirst) {
      this.port = port;
      this.nextAddress = firstAddress;
      this.lastAddress = lastAddress;
      this.stopOnFirst = stopOnFirst;
    }

    @Override
    protected Object doInBackground()
            throws Exception {
      // Labels are changed on the event thread, so each text is built into a final local first and
      // handed to invokeLater.
      final String found = "Обнаружено " + devices.size() + " счетчиков";
      SwingUtilities.invokeLater(() -> lbProgress2.setText(found));
      pbar.start();
      // Stops on cancel, on the first answer when stopOnFirst is set, or after lastAddress. The
      // range test follows the poll, so the first address is always polled. For first 1 and last
      // 3, addresses 1, 2 and 3 are polled and the loop exits when nextAddress becomes 4.
      while (!isCancelled()) {
        ST500 mip = new ST500(nextAddress++);
        final String polled = "Опрос адреса " + mip.getAddress() + ", осталось " + (lastAddress - nextAddress);
        SwingUtilities.invokeLater(() -> lbProgress.setText(polled));
        ByteBuffer data = ST500Protocol.getRequest(mip, ST500Command.READ_PASSPORT, new Object[]{null});
        try {
          // A reply that parses counts as a found meter. The listed exceptions, such as no
          // response or a malformed packet, are swallowed and the scan moves on to the next
          // address.
          mip.setPacket(port.dialog(mip, data, ST500Command.READ_PASSPORT, true));
          // we got something !!!
          devices.addElement(mip);
          final String more = "Обнаружено " + devices.size() + " счетчиков";
          SwingUtilities.invokeLater(() -> lbProgress2.setText(more));
          if (stopOnFirst) {
            break;
          }
        } catch (IllegalArgumentException | SerialPortException | STCommandErrorException | STHeaderFormatException | STNotRespondedException | STPacketFormatException e) {
        }

        if (nextAddress > lastAddress) {
          break;
        }
      }
      return devices;
    }
  }
}
