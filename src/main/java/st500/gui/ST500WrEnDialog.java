/*
 * Shows a dialog that lets the user allow or forbid control over each of a device's six IEC
 * 101/104 channels, then writes the choice back to the device. The constructor takes the device's
 * current data only if it is an ST500WrEn, builds one checkbox per channel, and copies the stored
 * permissions into them. Pressing Change asks for the user password, copies the checkbox states
 * back into that same config object and sends it with the WRITE_WR_EN command. setVisible()
 * returns true only if that write returned a packet.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500WrEn;
import st500.utils.Common;

public class ST500WrEnDialog extends OfficeDialog {
	private static final long serialVersionUID = -4023832066799714272L;

	private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
	private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить ", Common.getChangeIcon());

	private final ST500 mip;
	private final ST500WrEn config;
	private boolean changed = false;

	/**
	 * Indexes into chWren: the two RS485 channels come first, then two channels for each of the
	 * two ethernet ports.
	 */
	private final int CH_RS_1 = 0;
	private final int CH_RS_2 = 1;
	private final int CH_ETH_1_1 = 2;
	private final int CH_ETH_1_2 = 3;
	private final int CH_ETH_2_1 = 4;
	private final int CH_ETH_2_2 = 5;

	private final OfficeCheckBox chWren[] = { 
			new OfficeCheckBox("Разрешить управление каналом МЭК101 (RS485 канал 1):", false), 
			new OfficeCheckBox("Разрешить управление каналом МЭК101 (RS485 канал 2):", false),
			new OfficeCheckBox("Разрешить управление каналом МЭК104 (ethernet 1 канал 1):", false),
			new OfficeCheckBox("Разрешить управление каналом МЭК104 (ethernet 1 канал 2):", false),
			new OfficeCheckBox("Разрешить управление каналом МЭК104 (ethernet 2 канал 1):", false), 
			new OfficeCheckBox("Разрешить управление каналом МЭК104 (ethernet 2 канал 2):", false)
	};

	public ST500WrEnDialog(ST500 mip, ImageIcon icon) {
		// The title shows 0 instead of a serial number when no device is given.
		super("Управление каналами МИП: №" + (mip != null ? mip.getSerialString() : 0), icon, true);

		this.mip = mip;
		// Any other kind of device data leaves config null, and fill() then disables the Change
		// button.
		if (mip != null && mip.getData() != null && mip.getData() instanceof ST500WrEn)
			config = (ST500WrEn) mip.getData();
		else
			config = null;

		createComponents();
		OfficeUtils.center(this);
		fill(config);
	}

	private void fill(ST500WrEn cfg) {
		if (cfg == null) {
			cmdChange.setEnabled(false);
		} else {
			// IEC 104-only devices have no RS485 channels, so their channels start at the ethernet checkboxes
			boolean iec104only = mip.getProtocolId() == 2;
			// Config index i maps to checkbox i, or to checkbox i + 2 on an IEC 104-only device.
			// For example, with getNum() of 4 and protocol id 2, entries 0..3 fill the four
			// ethernet checkboxes 2..5.
			for (int i = 0; i < cfg.getNum(); i++)
				chWren[iec104only ? i + CH_ETH_1_1 : i].setSelected(cfg.isEnabledAt(i));
			
			// Only checkboxes for channels the device actually has stay editable. Each ethernet
			// port has two channels, so an ethernet count of 1 enables checkboxes 2 and 3.
			chWren[CH_RS_1].setEnabled(mip.getRsCount() >= 1);
			chWren[CH_RS_2].setEnabled(mip.getRsCount() >= 2);
			
			chWren[CH_ETH_1_1].setEnabled(mip.getEthCount() >= 1);
			chWren[CH_ETH_1_2].setEnabled(mip.getEthCount() >= 1);
			chWren[CH_ETH_2_1].setEnabled(mip.getEthCount() >= 2);
			chWren[CH_ETH_2_2].setEnabled(mip.getEthCount() >= 2);

			cmdChange.setEnabled(true);
		}
	}

	private void createComponents() {
		OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
		OfficePanel home = new OfficePanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady = gbc.ipadx = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		int y = 0;

		for (OfficeCheckBox chBox : chWren)
			home.add(chBox, OfficeUtils.bc(gbc, 0, y++, 1, 1, 0, 0));

		// The separator spans two columns and has weight 1, so it takes up the spare space below
		// the checkbox column.
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, y, 2, 1, 1, 1));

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

		cmdClose.addActionListener(e -> {
			// Closing always reports no change, even after an earlier attempt.
			changed = false;
			dispose();
		});

		cmdChange.addActionListener(e -> {
			// A null result means the password prompt was cancelled or the write produced no
			// packet. In that case the dialog stays open so the user can retry.
			if (changeConfig() != null) {
				changed = true;
				dispose();
				Common.showReport("Разрешения управления каналами изменены!");
			}
		});

		return box;
	}

	public boolean setVisible() {
		setVisible(true);
		return changed;
	}

	/**
	 * Returns null when the password prompt returns -1. The config is changed in place, using the
	 * same index mapping as fill(), before the command is sent.
	 */
	private ST500Packet changeConfig() {
		int password = Common.getUserPassword(this);

		if (password == -1) 
			return null;

		boolean iec104only = mip.getProtocolId() == 2;
		
		for (int i = 0; i < config.getNum(); i++)
			config.setEnabledAt(chWren[iec104only ? i + CH_ETH_1_1 : i].isSelected(), i);

		return ST500DataChanger.getInstance().execute(mip, ST500Command.WRITE_WR_EN, new Object[] { password, config });
	}
}
