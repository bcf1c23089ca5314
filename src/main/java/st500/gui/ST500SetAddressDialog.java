/*
 * Modal dialog that changes a meter's network address on the RS485 bus. The spinner starts at the
 * meter's current address. The change button sends WRITE_ADDR, with the meter serial and the
 * chosen value, through ST500DataChanger, and closes the dialog only if a packet comes back.
 * setVisible() shows the dialog and, after it closes, returns the address field.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.utils.Common;

public class ST500SetAddressDialog extends OfficeDialog {

  private static final long serialVersionUID = -4023832066799714272L;
  private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
  private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить ", Common.getChangeIcon());
  private final OfficeCommandButton cmdHelp = new OfficeCommandButton(" Справка ", Common.getHelpIcon());
  /**
   * Addresses are limited to 1..254. The spinner starts at 1 until the constructor loads the
   * meter's own address.
   */
  private final JSpinner spAddress = new JSpinner(new SpinnerNumberModel(1, 1, 254, 1));
  private final JLabel lbAddr = new JLabel("<html><center><small>При смене "
          + "связного адреса на шине RS485<br>не забудьте проверить его соответствие<br>"
          + "адресу станции (МЭК-101)!<br>"
          + "Большинство систем требуют их совпадения.<br>");
  private ST500 mip = null;
  /**
   * Value returned by setVisible(). It is -1 by default, the meter's current address after
   * construction with a meter, the new address after a successful write, and -1 again after the
   * close button.
   */
  private int address = -1;

  public ST500SetAddressDialog(ST500 mip, ImageIcon icon) {
    super("МИП №" + (mip != null ? mip.getSerialString() : 0), icon, true);
    this.mip = mip;
    createComponents();
    OfficeUtils.center(this);
    if (mip != null) {
      spAddress.setValue(mip.getAddress());
      address = getAddress();
    }
  }

  private void createComponents() {
    // layout;
    OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
    OfficePanel home = new OfficePanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(4, 4, 4, 4);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.ipady = 4;
    gbc.ipadx = 4;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    home.add(new JLabel("Сетевой адрес устройства на шине:"), OfficeUtils.bc(gbc, 0, 0, 1, 1, 1.0, 0.0));
    home.add(spAddress, OfficeUtils.bc(gbc, 1, 0, 1, 1, 1.0, 0.0));
    home.add(lbAddr, OfficeUtils.bc(gbc, 0, 1, 2, 1, 1.0, 0.0));
    home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, 2, 2, 1, 1.0, 1.0));
    cont.setBorder(new EmptyBorder(8, 4, 4, 4));
    cont.add(home, BorderLayout.CENTER);
    cont.add(createCommands(), BorderLayout.SOUTH);
    setContentPane(cont);
    pack();
    setResizable(false);
  }

  private JComponent createCommands() {
    final Box box = Box.createHorizontalBox();
    box.add(cmdHelp);
    box.add(Box.createHorizontalStrut(4));
    box.add(Box.createHorizontalGlue());
    box.add(cmdChange);
    box.add(Box.createHorizontalStrut(4));
    box.add(cmdClose);
    cmdClose.addActionListener(e -> {
      address = -1;
      dispose();
    });
    cmdChange.addActionListener(e -> {
      // A null packet from realChange leaves the dialog open and address unchanged, so the user
      // can retry or close.
      if (realChange(mip.getSerial(), getAddress()) != null) {
        address = getAddress();
        dispose();
      }
    });
    cmdHelp.addActionListener(e -> {
      showHelp();
    });
    return box;
  }

  private void showHelp() {
    final ST500HtmlHelpDialog d = new ST500HtmlHelpDialog(this, "Установка адреса");
    // The help page is looked up as a classpath resource through the class object of
    // ST500SetBaudRateDialog; the leading slash makes the path absolute.
    d.start(ST500SetBaudRateDialog.class.getResource("/st500/html/params/addr.html"));
  }

  public int setVisible() {
    setVisible(true);
    return address;
  }

  private int getAddress() {
    return (Integer) spAddress.getValue();
  }

  private ST500Packet realChange(long serial, int address) {
    // Delegates to the shared ST500DataChanger instance, passing the serial and address in that
    // order; cmdChange only checks whether the returned packet is null.
    return ST500DataChanger.getInstance().execute(mip, ST500Command.WRITE_ADDR, new Object[]{serial, address});
  }
}
