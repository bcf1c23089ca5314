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
import st.office.gui.OfficeFloatTextEditor;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500Aperture;
import st500.utils.Common;

/** Диалог настройки параметров апертурки. */
public class ST500ApertureDialog extends OfficeDialog {

  private static final long serialVersionUID = -4023832066799714272L;
  private final ST500 mip;
  private final ST500Aperture aperture;
  private boolean changed = false;
  private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
  private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить ", Common.getChangeIcon());
  private final OfficeCommandButton cmdHelp = new OfficeCommandButton(" Справка ", Common.getHelpIcon());
  /**
   * The period is limited to 0..65535 (0xFFFF).
   */
  private final JSpinner edPer = new JSpinner(new SpinnerNumberModel(0, 0, 0xFFFF, 1));
  private final OfficeFloatTextEditor[] edU = {
    new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)
  };
  private final OfficeFloatTextEditor[] edI = {
    new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)
  };

  public ST500ApertureDialog(ST500 mip, ImageIcon icon) {
    // Without a device, the title ends with an empty serial.
    super("Апертурный контроль: МИП №" + (mip != null ? mip.getSerialString() : ""), icon, true);
    this.mip = mip;
    // Only aperture data already read from the device is edited. Otherwise the fields stay zero
    // and Change writes nothing.
    if (mip != null && mip.getData() != null && mip.getData() instanceof ST500Aperture) {
      aperture = (ST500Aperture) mip.getData();
    } else {
      aperture = null;
    }
    createComponents();
    OfficeUtils.center(this);
    fill(aperture);
  }

  /**
   * aperGap holds six values: voltages for phases a to c at indices 0..2 and currents at 3..5.
   * changeConfig builds the array in the same order.
   */
  private void fill(ST500Aperture cfg) {
    if (cfg != null) {
      for (int i = 0; i < 3; i++) {
        edU[i].setFloat(cfg.getAperGap()[i]);
        edI[i].setFloat(cfg.getAperGap()[i + 3]);
      }
      edPer.setValue(cfg.getPeriod());
    }
  }

  private void createComponents() {
    final OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
    final OfficePanel p = new OfficePanel(new GridBagLayout());
    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.ipady = 2;
    gbc.ipadx = 2;
    gbc.fill = GridBagConstraints.BOTH;
    int y = 0;
    p.add(
        new JLabel("Контролируемые значения апертур токов и напряжений"),
        OfficeUtils.bc(gbc, 0, y++, 4, 1, 1.0, 0.0));
    for (int i = 0; i < edU.length; i++) {
      int x = 0;
      // 'a' + i gives the phase letters a, b and c for rows 0..2.
      p.add(new JLabel(String.format("U(%c):", (char) ('a' + i))), OfficeUtils.bc(gbc, x++, y, 1, 1, 0.0, 0.0));
      p.add(edU[i], OfficeUtils.bc(gbc, x++, y, 1, 1, 1.0, 0.0));
      p.add(new JLabel(String.format("I(%c):", (char) ('a' + i))), OfficeUtils.bc(gbc, x++, y, 1, 1, 0.0, 0.0));
      p.add(edI[i], OfficeUtils.bc(gbc, x++, y++, 1, 1, 1.0, 0.0));
    }
    y++;
    p.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, y++, 4, 1, 1.0, 1.0));
    p.add(new JLabel("Период контроля:"), OfficeUtils.bc(gbc, 0, y, 3, 1, 1.0, 0.0));
    p.add(edPer, OfficeUtils.bc(gbc, 3, y++, 1, 1, 0.0, 0.0));
    p.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, y, 6, 1, 1.0, 1.0));

    cont.setBorder(new EmptyBorder(8, 4, 4, 4));
    cont.add(p, BorderLayout.CENTER);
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

    cmdClose.addActionListener(
        e -> {
          // Closing without writing reports no change to the caller of setVisible().
          changed = false;
          dispose();
        });

    cmdChange.addActionListener(
        e -> {
          // The dialog closes and reports success only when the write returns a packet. Otherwise
          // it stays open with the entered values.
          if (changeConfig() != null) {
            changed = true;
            dispose();
            Common.showReport("Параметры апертурного контроля изменены!");
          }
        });

    cmdHelp.addActionListener(e -> showHelp());
    return box;
  }

  private void showHelp() {
    final ST500HtmlHelpDialog d =
        new ST500HtmlHelpDialog(this, "Параметры апертурного контроля");
    // The leading slash makes the resource path absolute, so the class used to resolve it does not
    // matter.
    d.start(ST500SetBaudRateDialog.class.getResource("/st500/html/config/aper.html"));
  }

  /**
   * Shows the dialog and returns the changed flag as it stands when setVisible(true) returns.
   */
  public boolean setVisible() {
    setVisible(true);
    return changed;
  }

  private ST500Packet changeConfig() {
    // Без прочитанных параметров записывать нечего
    if (aperture == null) {
      return null;
    }
    final int password = Common.getUserPassword(this);
    // -1 means no password was given, so nothing is sent.
    if (password == -1) {
      return null;
    }
    aperture.setAperGap(
        new float[] {
          edU[0].getFloat(),
          edU[1].getFloat(),
          edU[2].getFloat(),
          edI[0].getFloat(),
          edI[1].getFloat(),
          edI[2].getFloat()
        });
    // aperture is the device's own data object, so these edits stay in it even if the write fails.
    aperture.setPeriod((Integer) edPer.getValue());
    return ST500DataChanger.getInstance()
        .execute(mip, ST500Command.WRITE_APER, new Object[] {password, aperture});
  }
}
