/*
 * Modal dialog for editing an ST500 device's contact-bounce filtering time in milliseconds. The
 * spinner starts at 10 and takes the device's current value only when its data is an ST500TsFiltr.
 * Pressing change asks for a password and sends WRITE_TS_FILTER. A non-null reply closes the
 * dialog and shows a confirmation report, while a cancelled prompt or a failed write leaves it
 * open.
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
import st500.protocol.data.ST500TsFiltr;
import st500.utils.Common;

public class ST500TsFiltrDialog extends OfficeDialog {
	private static final long serialVersionUID = -4023832066799714272L;
	private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
	private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить ", Common.getChangeIcon());
	/**
	 * Spinner limits: 0 to 255 in steps of 1, default 10.
	 */
	private final JSpinner edFiltr = new JSpinner(new SpinnerNumberModel(10, 0, 255, 1));
	private ST500 mip = null;

	public ST500TsFiltrDialog(ST500 m, ImageIcon icon) {
		super("Фильрация ТС МИП: №" + (m != null ? m.getSerialString() : 0), icon, true);
		this.mip = m;

		createComponents();
		// pack() has already run in createComponents, so centring uses the final size.
		OfficeUtils.center(this);
		// Without this check the default of 10 is kept, e.g. when the device's data is not filter
		// data.
		if (m != null && m.getData() instanceof ST500TsFiltr) {
			edFiltr.setValue(((ST500TsFiltr) m.getData()).getFiltr());
		}
	}

	private void createComponents() {
		OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
		OfficePanel home = new OfficePanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady = 4;
		gbc.ipadx = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		home.add(new JLabel("Время фильтрации \"дребезга\" контактов, мс:"), OfficeUtils.bc(gbc, 0, 0, 1, 1, 1, 0));
		home.add(edFiltr, OfficeUtils.bc(gbc, 1, 0, 1, 1, 1, 0.0));
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, 1, 2, 1, 1, 1));

		cont.setBorder(new EmptyBorder(8, 4, 4, 4));
		cont.add(home, BorderLayout.CENTER);
		cont.add(createCommands(), BorderLayout.SOUTH);
		setContentPane(cont);
		pack();
		setResizable(false);
	}

	private JComponent createCommands() {
		Box box = Box.createHorizontalBox();

		box.add(Box.createHorizontalGlue());
		box.add(cmdChange);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdClose);

		cmdClose.addActionListener(e -> dispose());
		cmdChange.addActionListener(e -> {
			// The number model holds Integer values here, so the cast unboxes the chosen filter
			// time.
			if (realChange((int) edFiltr.getValue()) != null) {
				dispose();
				Common.showReport("Время фильтрации \"дребезга\" контактов изменено!");
			}
		});

		return box;
	}

	/**
	 * Returns 1 whatever the user did in the dialog.
	 */
	public int setVisible() {
		setVisible(true);
		return 1;
	}

	private ST500Packet realChange(int filtr) {
		int password = Common.getUserPassword(this);
		if (password == -1) {
			return null;
		}

		// Arguments go as password, then filter value; a null packet tells the caller the write
		// did not succeed.
		return ST500DataChanger.getInstance().execute(mip, ST500Command.WRITE_TS_FILTER, new Object[] {password, filtr});
	}
}
