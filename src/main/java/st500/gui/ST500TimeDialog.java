/*
 * Modal dialog that shows the device clock next to the PC clock at the last exchange, reads the
 * device time again on demand or on a repeating Swing timer, and writes the PC's time into the
 * device after a password prompt. fill() takes its values from the device's last received packet,
 * so a READ_TIME exchange must come before each call; update() does that pair. While auto-polling
 * is on, the slider and both action buttons are disabled, so the period cannot change under a
 * running timer. Closing, or a write that is read back successfully, stops and drops the timer
 * before dispose().
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.utils.OfficeUtils;
import st.utils.common.TimeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.ST500DataLoader;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500Time;
import st500.utils.Common;

public class ST500TimeDialog extends OfficeDialog implements ActionListener {
	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger.getLogger(ST500TimeDialog.class);

	private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
	private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Установить ", Common.getChangeIcon());
	private final OfficeCommandButton cmdUpdate = new OfficeCommandButton(" Обновить ");
	private final JLabel lbMipTime = new JLabel("dd-MM-YYYY HH-mm-ss.SSS");
	private final JLabel lbPcTime = new JLabel("dd-MM-YYYY HH-mm-ss.SSS");
	private final JLabel lbInfo = new JLabel("<html><center><small>При нажатии кнопки установить в устройство <br>будет записано текущее время Вашего компьютера!"
		, SwingConstants.CENTER);
	private final OfficeCheckBox chTime = new OfficeCheckBox("Автоматический опрос: 1 сек.", false);
	private final JSlider slTime = new JSlider(1, 10, 1);
	private ST500 mip = null;
	/**
	 * Device time as taken from the last time packet, kept so diff can be recomputed and the pair
	 * can be formatted together.
	 */
	private int time = 0;
	/**
	 * Device clock minus PC clock in milliseconds, from the last fill(); a positive value means
	 * the device runs ahead.
	 */
	private long diff = 0;
	private int msec = 0;
	/**
	 * Created on the first tick of the checkbox and reused after that; set back to null on close,
	 * on a confirmed write or on a failed read.
	 */
	private Timer timer = null;

	public ST500TimeDialog(ST500 mip, ImageIcon icon) {
		// The title falls back to 0 when no device is given; every later device call is skipped in
		// that case.
		super("МИП №" + (mip != null ? mip.getSerialString() : 0), icon, true);
		this.mip = mip;

		createComponents();
		fill();
		// Packs after fill() so the size fits the real time strings rather than the placeholder
		// patterns, and centres the packed size.
		pack();
		OfficeUtils.center(this);
	}

	private void fill() {
		if (mip != null) {
			// Casts the data of the most recent packet, so the last exchange with the device must
			// have been a time read.
			ST500Time tm = (ST500Time) mip.getPacket().getData();
			lbMipTime.setText(TimeUtils.formatTimeInMsecSince2000(tm.getTime(), tm.getMsec()));
			// Request time plus exchange duration estimates the PC time at which the device's
			// reply arrived.
			lbPcTime.setText(TimeUtils.formatTime(toDate(mip.getRequestTime(), mip.getExchangeTime()), false));
			time = tm.getTime();
			msec = tm.getMsec();
			// Example: request at T, exchange took 40 ms, device reports T+140 ms, so diff =
			// (T+140) - (T+40) = 100 ms.
			diff = TimeUtils.getMsecFromTimeSince2000(time, msec) - (mip.getRequestTime().getTime() + mip.getExchangeTime());
			logger.info("Текущая разница во времени: " + diff + ", время опроса: " + mip.getExchangeTime()
				+ " (" + (new Date().getTime() - System.currentTimeMillis()) + ")");
		}
	}

	/**
	 * Shifts dt by msec milliseconds; the parameter hides the field of the same name.
	 */
	private Date toDate(Date dt, long msec) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dt.getTime() + msec);
		return c.getTime();
	}

	private void createComponents() {
		OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
		OfficePanel home = new OfficePanel(new GridBagLayout());

		// Row counter: the post-increment on the right-hand cell of each row moves the next pair
		// down one row.
		int y = 0;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady = 4;
		gbc.ipadx = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		home.add(new JLabel("Текущее время устройства:"), OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));
		home.add(lbMipTime, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));
		home.add(new JLabel("Текущее время компьютера:"), OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));
		home.add(lbPcTime, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));
		home.add(chTime, OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 0));
		home.add(slTime, OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 0));
		slTime.setSnapToTicks(true);//устанавливаем "прилипание" к ближайшему целому числу
		slTime.setPaintLabels(true);// отображаем значения
		slTime.setPaintTicks(true);// отображаем шкалу
		slTime.setPaintTrack(true);
		slTime.setOpaque(false);// прозрачный фон
		slTime.setMajorTickSpacing(1);// шаг разметки шкалы - целые числа
		// Keeps the checkbox caption in step with the chosen period before polling starts.
		slTime.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				chTime.setText("Автоматический опрос: " + slTime.getValue() + " сек.");
			}
		});
		chTime.addActionListener(e -> {
			if (chTime.isSelected()) {
				if (timer == null) {
					// Slider seconds become a millisecond delay, e.g. 3 gives 3000 ms between
					// reads.
					timer = new Timer(slTime.getValue() * 1000, e1 -> update());
				}
				// Needed when the timer is reused, because the slider may have moved while polling
				// was off.
				timer.setDelay(slTime.getValue() * 1000);
				chTime.setText("Автоматический опрос: " + slTime.getValue() + " сек.");
				timer.start();
				cmdChange.setEnabled(false);
				cmdUpdate.setEnabled(false);
				slTime.setEnabled(false);
			} else {
				timer.stop();
				cmdChange.setEnabled(true);
				cmdUpdate.setEnabled(true);
				slTime.setEnabled(true);
			}
		});

		cont.setBorder(new EmptyBorder(8, 4, 4, 4));
		cont.add(home, BorderLayout.CENTER);
		cont.add(createCommands(), BorderLayout.SOUTH);
		setContentPane(cont);
		setResizable(false);
	}

	private JComponent createCommands() {
		Box box = Box.createHorizontalBox();

		box.add(Box.createHorizontalGlue());
		box.add(cmdUpdate);
		box.add(Box.createHorizontalStrut(16));
		box.add(cmdChange);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdClose);

		// A single manual read; it is disabled while auto-polling runs.
		cmdUpdate.addActionListener(e -> update());
		cmdClose.addActionListener(e -> {
			if (timer != null) {
				timer.stop();
				timer = null;
			}
			dispose();
		});
		// The dialog stays open when the password is cancelled or the write or read-back fails.
		cmdChange.addActionListener(e -> {
			if (realChange()) {
				if (timer != null) {
					timer.stop();
					timer = null;
				}
				dispose();
			}
		});

		return box;
	}

	private void update() {
		if (mip != null) {
			// A null packet means the exchange failed; only then does polling stop.
			ST500Packet p = ST500DataLoader.getLoader().execute(mip, ST500Command.READ_TIME);
			if (p != null) {
				fill();
			} else {
				if (timer != null && timer.isRunning()) {
					timer.stop();
					timer = null;
				}
				// setSelected fires no action, so the controls the box locked are unlocked here.
				chTime.setSelected(false);
				cmdChange.setEnabled(true);
				cmdUpdate.setEnabled(true);
				slTime.setEnabled(true);
			}
		}
	}

	private boolean realChange() {
		// -1 means the password prompt was cancelled, so nothing is sent.
		int password = Common.getUserPassword(this);
		if (password == -1) {
			return false;
		}
		// The read-back refreshes the device's last packet, so the message shows the time the
		// device actually holds.
		if (ST500DataChanger.getInstance().execute(mip, ST500Command.WRITE_TIME, new Object[] {0, password}) != null) {
			if (ST500DataChanger.getInstance().execute(mip, ST500Command.READ_TIME, (Object[]) null) != null) {
				int tm = ((ST500Time) mip.getPacket().getData()).getTime();
				int tmMsec = ((ST500Time) mip.getPacket().getData()).getMsec();
				JOptionPane.showMessageDialog(this, "В МИП записано время: " + TimeUtils.formatTimeInMsecSince2000(tm, tmMsec),
					"Information", JOptionPane.INFORMATION_MESSAGE);
				return true;
			}
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Projects the device clock onto the current PC time using the stored diff, without any
		// exchange with the device.
		Date cd = new Date();
		lbMipTime.setText(TimeUtils.formatTime(TimeUtils.cvtMsecondsToDate(cd.getTime() + diff), false));
		lbPcTime.setText(TimeUtils.formatTime(cd, false));
	}
}
