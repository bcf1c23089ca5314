/*
 * Modal dialog that asks for a meter serial number in a masked field whose leading digits are
 * fixed to the model code. Pressing Enter in the field or the accept button runs checkSerial,
 * which stores the text in serial and closes the dialog only when the text passes. The close
 * button clears serial and closes. getSerial and getSerialNumber show the dialog and read serial
 * once it is closed, the latter as a number.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.MaskFormatter;

import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.common.STUtilities;

import st500.utils.Common;

public class ST500SerialNumberDialog extends OfficeDialog {

  private MaskFormatter serialFormatter;
  private final JFormattedTextField txtSerial;
  private static final long serialVersionUID = -4023832066799714272L;
  private static final ImageIcon ICON = Common.getIcon("32/Dice.png");
  private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getIcon("small/cross-small.png"));
  private final OfficeCommandButton cmdAccept = new OfficeCommandButton(" Готово ", Common.getIcon("small/tick-small.png"));
  private String serial = null;
  private static final int SERIAL_MAX_LENGTH = 13;

  public ST500SerialNumberDialog(String serial, int mcode) {
    super("Серийный номер", ICON, true);
    try {
      // The model code becomes literal leading digits. For example, mcode 500 gives the mask
      // 500#######-##, which is 13 characters and matches SERIAL_MAX_LENGTH. If the mask fails to
      // parse, serialFormatter stays null and the field is given null.
      serialFormatter = new MaskFormatter(mcode + "#######-##");
      serialFormatter.setPlaceholderCharacter('_');
    } catch (ParseException ex) {
      System.out.println(ex);
    }
    txtSerial = new JFormattedTextField(serialFormatter);
    createComponents(serial, mcode);
    OfficeUtils.center(this);
    txtSerial.requestFocusInWindow();
  }

  private void createComponents(String lastSerial, int mcode) {
    // layout;
    OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
    cont.setBorder(new EmptyBorder(4, 4, 4, 4));
    cont.add(txtSerial, BorderLayout.CENTER);
    JLabel lbHint;
    cont.add(lbHint = new JLabel("<html><center><font face='Times New Roman'>"
            + "<b>Введите <font color='#880000'><i>серийный номер</i></font>"
            + " DDDMMXXXXX-YY<br>"
            + "<small>где: DDD - код модели (" + mcode + "), "
            + "MM - модификация, "
            + "XXXXX - порядковый номер изделия, "
            + "YY - год выпуска.", JLabel.CENTER), BorderLayout.NORTH);
    cont.add(createCommands(), BorderLayout.SOUTH);
    txtSerial.setText(lastSerial);
    txtSerial.setFont(new Font("Times", Font.BOLD, 62));
    txtSerial.setHorizontalAlignment(JTextField.CENTER);
    txtSerial.setForeground(Colors.clDarkGreen);
    txtSerial.setColumns(16);
    txtSerial.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        // Selecting everything on focus lets a new serial be typed over the preloaded one.
        txtSerial.selectAll();
      }

      @Override
      public void focusLost(FocusEvent e) {
      }
    });
    // Enter in the field behaves like the accept button: the dialog closes only once checkSerial
    // accepts the text.
    txtSerial.addActionListener(e -> {
      if (checkSerial() != null) {
        dispose();
      }
    });
    lbHint.setFont(new Font(Font.DIALOG, Font.BOLD, 24));
    setContentPane(cont);
    pack();
    setResizable(false);
  }

  /**
   * Stores the field text in serial. Returns it only if it is non-empty, at most 13 characters and
   * has no '_'; otherwise returns null, showing an error for the last two cases. A rejected text
   * leaves serial null.
   */
  private String checkSerial() {
    serial = txtSerial.getText();
    if (serial == null || serial.isEmpty()) {
      serial = null;
      return null;
    }
    if (serial.length() > SERIAL_MAX_LENGTH) {
      JOptionPane.showMessageDialog(this, "Максимальная длина серийного номера " + SERIAL_MAX_LENGTH + " символов, Вы задали " + serial.length() + "!", "Error", JOptionPane.ERROR_MESSAGE);
      serial = null;
      return null;
    }
    // The mask's placeholder is '_', so any '_' that is left means a digit position was not
    // filled, as in 500123____-__.
    if (serial.contains("_")) {
      JOptionPane.showMessageDialog(this, "Введен не верный серийный номер: " + serial + ". Символы '_' должны быть заполнены числами!", "Error", JOptionPane.ERROR_MESSAGE);
      serial = null;
      return null;
    }
    return serial;
  }

  private JComponent createCommands() {
    final Box box = Box.createHorizontalBox();
    box.add(Box.createHorizontalGlue());
    box.add(cmdAccept);
    box.add(Box.createHorizontalStrut(4));
    box.add(cmdClose);
    // A null serial is how getSerial and getSerialNumber learn that the user closed without
    // accepting.
    cmdClose.addActionListener(e -> {
      serial = null;
      dispose();
    });
    cmdAccept.addActionListener(e -> {
      if (checkSerial() != null) {
        dispose();
      }
    });
    return box;
  }

  /**
   * Returns after the dialog is closed; null means it was closed without accepted text.
   */
  public String getSerial() {
    setVisible(true);
    return serial;
  }

  /**
   * Strips the hyphen and parses the digits, so 5001234567-24 becomes 500123456724. Returns -1
   * when no serial was accepted or the digits do not parse as a long.
   */
  public long getSerialNumber() {
    setVisible(true);
    if (serial == null) {
      return -1;
    }
    serial = serial.replace("-", "");
    try {
      return Long.parseLong(serial);
    } catch (NumberFormatException e) {
    }
    return -1;
  }

  /**
   * Manual launcher that shows the dialog for model code 500 with an empty preset and prints the
   * result.
   */
  public static void main(String... args) {
    System.setProperty("swing.aatext", "true");
    STUtilities.setLookAndFeel();
    ST500SerialNumberDialog s1 = new ST500SerialNumberDialog("", 500);
    System.out.println("Serial: [" + s1.getSerial() + "]");
    System.exit(0);
  }
}
