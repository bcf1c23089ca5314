/*
 * Shows and edits the RS485 settings of each channel of a device whose data is an ST500RsParams:
 * bus address, baud-rate code and packet-break timeout. The constructor builds the widgets, then
 * fill loads the channel list and refill copies the selected channel's values into the controls.
 * Change asks for a password, writes the edited channel with WRITE_RS_PARAMS, and restores config
 * if there is no reply. On a serial link, when the edited channel is the one in use, it reopens
 * the port with the new rate and address. setVisible() returns the changed flag once
 * setVisible(true) returns.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import jssc.SerialPort;
import jssc.SerialPortException;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeComboBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.ST500DataLoader;
import st500.ST500Main;
import st500.ST500SerialPort;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.protocol.data.ST500RsParams;
import st500.utils.Common;

public class ST500RsParamsDialog extends OfficeDialog {
	
	private static final long serialVersionUID = -4023832066799714272L;

	private final OfficeCommandButton cmdClose 	= new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
	private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить ", Common.getChangeIcon());
	private final OfficeCommandButton cmdHelp	= new OfficeCommandButton(" Справка ", Common.getHelpIcon());
	
	/**
	 * Bus address is limited to 0..254.
	 */
	private final JSpinner txtAddress 		= new JSpinner(new SpinnerNumberModel(0, 0, 254, 1));
	/**
	 * Timeout in milliseconds, limited to 0..65535.
	 */
	private final JSpinner txtDelay 		= new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1));
	/**
	 * Combo index and protocol rate code differ by one: index = code - 1 (see refill and
	 * changeParams).
	 */
	private final OfficeComboBox cmbRate 	= new OfficeComboBox(ST500Protocol.AVAILABLE_BAUDRATES);
	private final OfficeComboBox cmbCh		= new OfficeComboBox();
	private final OfficeCheckBox chSave 	= new OfficeCheckBox("Сохранить изменения скорости в память МИП", false);
	private final JLabel lbSave 			= new JLabel("<html><center><small>"
			+ "Если флажок установлен, новое значение скорости<br>"
			+ "будет сохранено с память устройства. Если нет,<br>"
			+ "то новое значение скорости будет действовать<br>"
			+ "до очередной перезагрузки (выключения) устройства.<br><font color='#880000'>"
			+ "Рекомендуется убедиться, что на вновь установленной<br>"
			+ "скорости обмен с устройством идет без сбоев,<br>"
			+ "после чего сохранить значение скорости в память.", JLabel.CENTER);
	private final JLabel lbAddr 			= new JLabel("<html><center><small>"
			+ "При смене связного адреса на шине RS485<br>"
			+ "не забудьте проверить его соответствие<br>"
			+ "адресу станции (МЭК-101)!<br>"
			+ "Большинство систем требуют их совпадения.<br>", JLabel.CENTER);
	private final JLabel[] lbTitles = { new JLabel("Адрес на шине:"), new JLabel("Скорость обмера:"), new JLabel("Таймаут разрыва пакета, мсек:") };
	
	private final ST500 mip;
	/**
	 * Null when the device data is missing or of another type; fill then disables Change, so
	 * refill and changeParams never read it.
	 */
	private final ST500RsParams config;
	private boolean changed = false;
	/**
	 * Stays -1 until fill selects channel 0; after that the channel listener keeps it equal to the
	 * selected index.
	 */
	private int currentChannel = -1;
	
	public ST500RsParamsDialog(final ST500 mip, final ImageIcon icon) {
		super("Настройки RS485 МИП: №" + (mip != null ? mip.getSerialString() : 0), icon, true);
		this.mip =  mip;
		if (mip != null && mip.getData() != null && mip.getData() instanceof ST500RsParams)
			config = (ST500RsParams) mip.getData();
		else config = null;
		createComponents();
		OfficeUtils.center(this);
		// Must run after createComponents, because selecting channel 0 fires the listener
		// registered there.
		fill(config);
	}
	
	/**
	 * Builds one-based labels, e.g. cn = 3 gives "1", "2", "3", so combo index i is channel i.
	 */
	private static String[] createChModel(final int cn) {
		final String[] labels = new String[cn];
		for (int i = 0; i < cn; i++)
			labels[i] = "" + (i + 1);
		return labels;
	}
	
	private void fill(final ST500RsParams cfg) {
		// A config with zero channels is treated like a missing one and leaves Change disabled.
		if (cfg != null && cfg.getNum() > 0) {
			final int cn = cfg.getNum();
			currentChannel = 0;
			cmbCh.setEditable(false);
			cmbCh.setModel(new DefaultComboBoxModel<String>(createChModel(cn)));
			cmbCh.setSelectedIndex(0);
			refill();
		} else cmdChange.setEnabled(false);
	}
	
	private void refill() {
		txtAddress.setValue(config.getAddress()[currentChannel]);
		txtDelay.setValue(config.getDelay()[currentChannel]);
		// For example, a stored rate code of 1 selects combo index 0.
		cmbRate.setSelectedIndex(config.getRate()[currentChannel] - 1);
		cmdChange.setEnabled(true);
		// Saving the rate is only offered for the channel the device is currently using, because
		// reconnect sends SAVE_BRATE over that link.
		chSave.setEnabled(currentChannel == config.getCurrentChannel());
		lbSave.setEnabled(currentChannel == config.getCurrentChannel());
	}
	
	public boolean setVisible() {
		setVisible(true);
		return changed;
	}
	
	private void createComponents() {
		final OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));

		// Home
		final OfficePanel home = new OfficePanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady = 4;
		gbc.ipadx = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		int y = 0;
		
		// Channel
		home.add(new JLabel("Номер канала:"), OfficeUtils.bc(gbc, 0, y, 1, 1, 0, 0));
		home.add(cmbCh, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));
		
		// The index is -1 when nothing is selected; skipping refill then avoids indexing the
		// config arrays with -1.
		cmbCh.addActionListener(e -> {
				currentChannel = cmbCh.getSelectedIndex();
				if (currentChannel != -1) refill();
			});
		
		// Address
		y = 1;
		home.add(lbTitles[0], OfficeUtils.bc(gbc, 0, y, 1, 1, 0, 0));
		home.add(txtAddress, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));
		home.add(lbAddr, OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 0));
		
		// Speed
		home.add(lbTitles[1], OfficeUtils.bc(gbc, 0, y, 1, 1, 0, 0));
		home.add(cmbRate, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));
		
		// The save option and its note are shown only for serial connections, because only
		// reconnect, which is serial-only, uses them.
		if (!mip.isTcp()) {
			home.add(chSave, OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 0));
			home.add(lbSave, OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 0));
		}
		
		// Delay
		home.add(lbTitles[2], OfficeUtils.bc(gbc, 0, y, 1, 1, 0, 0));
		home.add(txtDelay, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));

		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL),
			OfficeUtils.bc(gbc, 0, y, 2, 1, 1, 1));
		
		// Compile layout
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
		
		// Closing reports no change, even if an earlier write went through.
		cmdClose.addActionListener(e -> {
			changed = false;
			dispose();
		});
		
		cmdChange.addActionListener(e -> {
			// A null result from changeParams (cancelled password, no reply or failed reconnect)
			// keeps the dialog open.
			if(changeParams() != null) {
				changed = true;
				dispose();
				Common.showReport("Конфигурация RS485 "
					+ "канал " + (currentChannel + 1) + " изменена!");
			}
		});

		cmdHelp.addActionListener(e -> showHelp());
		
		return box;
	}
	
	private void showHelp() {
		final ST500HtmlHelpDialog d = new ST500HtmlHelpDialog(this, "Параметры RS485");
		d.start(ST500SetBaudRateDialog.class.getResource("/st500/html/params/rs-params.html"));
	}
	
	private ST500Packet changeParams() {
		// -1 means the password prompt was cancelled; nothing is written.
		final int password = Common.getUserPassword(this);
		if (password == -1) return null;
		
	 	final boolean addressChanged = config.getAddress()[currentChannel] == (int) txtAddress.getValue() ? false : true,
	 			brateChanged = config.getRate()[currentChannel] == cmbRate.getSelectedIndex() + 1 ? false : true;
		// Holds address, delay and rate code for the rollback below.
		final int[] old = {config.getAddress()[currentChannel], config.getDelay()[currentChannel], config.getRate()[currentChannel]};

		config.setAddressAt((int) txtAddress.getValue(), currentChannel);
		config.setDelayAt((int) txtDelay.getValue(), currentChannel);
		config.setRateAt(cmbRate.getSelectedIndex() + 1, currentChannel);
		// The whole config is sent, together with the password and the index of the edited
		// channel.
		final ST500Packet p = ST500DataChanger.getInstance()
				.execute(mip, ST500Command.WRITE_RS_PARAMS, true, new Object[]{password, currentChannel, config});
		// Without a reply the module keeps its values, and so does config.
		if (p == null) {
			config.setAddressAt(old[0], currentChannel);
			config.setDelayAt(old[1], currentChannel);
			config.setRateAt(old[2], currentChannel);
		}
		// Reconnect only when the write succeeded over serial, on the channel in use, and the
		// address or rate changed. Over TCP the reply alone decides the result.
		if (p != null && !mip.isTcp() && currentChannel == config.getCurrentChannel()
				&& (brateChanged || addressChanged)) {
			// A failed reconnect yields null, so changed stays false. config still keeps the new
			// values here.
			return reconnect(brateChanged, addressChanged) == true ? p : null;
		}
		return p;
	}
	
	private boolean reconnect(final boolean brateChanged, final boolean addressChanged) {
		if (addressChanged || brateChanged) {
			// Обновить настройки
			ST500Main.getInstance().setBaudRate(cmbRate.getSelectedItem());
			ST500Main.getInstance().setAddress((int) txtAddress.getValue());
			mip.setSerialAddress((int) txtAddress.getValue());
			// Обновить порт
			mip.getSerialPort().disconnect();
			final ST500SerialPort port = new ST500SerialPort();
			try {
				// The stored rate code is converted to a baud value; parity is even.
				port.connect(mip.getSerialPort().getPortNumber(),
						ST500Protocol.baudrateCodeToValue(config.getRate()[currentChannel]),
						SerialPort.PARITY_EVEN);
				mip.setSerialPort(port);
				
				ST500Packet p;
				boolean inform = false;
				// With the save box ticked and a new rate, SAVE_BRATE both stores the rate and
				// checks the new link. Otherwise READ_SERIAL only checks that the device answers,
				// and inform triggers the warning that the rate is not stored.
				if (chSave.isSelected() && brateChanged) {
					p = ST500DataChanger.getInstance().execute(mip, ST500Command.SAVE_BRATE);
				} else {
					p = ST500DataLoader.getLoader().execute(mip, ST500Command.READ_SERIAL);
					inform = true;
				}

				if (p != null) {
					// The warning appears only when the rate changed and was not saved; an
					// address-only change succeeds silently.
					if (brateChanged)
						if (inform) JOptionPane.showMessageDialog(null, 
							"<html>Новое значение скорости обмена канала "
							+ "<b><tt>" + cmbCh.getSelectedItem() + "</tt></t> записано "
							+ "но не сохранено в память устройства.<br>"
							+ "После его перезагрузки будет восстановлено предыдущее значение!<br>"
							+ "Для записи нового значения скорости в память устройства необходимо "
							+ "подключится к нему по каналу <b><tt>" + cmbCh.getSelectedItem(), "Warning!", JOptionPane.WARNING_MESSAGE);
					return true;
				} else {
					// No reply at the new settings: the port is closed and detached from the
					// device, and the change counts as failed.
					JOptionPane.showMessageDialog(null,
							"<html>МИП не отвечает на заданной скорости.<br>"
							+ "После перезагрузки МИП будет восстановлено предыдущее значение скорости.",
							"Warning!", JOptionPane.ERROR_MESSAGE);
					mip.getSerialPort().disconnect();
					mip.setSerialPort(null);
					return false;
				}
			} catch (SerialPortException e) {
				JOptionPane.showMessageDialog(null,
					"<html>Ошибка открытия порта <b>" + port.getPortName() + "</b>:"
						+ "<b><font color='#880000'> " + e + "</font></b>.", "Error!", JOptionPane.ERROR_MESSAGE);
				mip.getSerialPort().disconnect();
				mip.setSerialPort(null);
				return false;
			}
		}
		// Reached only when neither value changed, which counts as success.
		return true;
	}
}
