/*
 * Shows and edits the telecontrol settings of one channel of a device, read from the device's data
 * object when that object is a ST500TuConfig. The constructor builds the layout, centers the
 * dialog and calls fill(), which loads the channel combo with one entry per channel and then has
 * refill() copy the chosen channel's values into the spinners and checkboxes. Picking another
 * channel reloads the controls from config. Values go back into config only when Change is
 * pressed: after a password prompt, changeConfig() writes the current channel's values and sends
 * them as a WRITE_TU_CFG request. setVisible() returns the changed flag once setVisible(true)
 * returns.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeComboBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500TuConfig;
import st500.utils.Common;

public class ST500TuConfigDialog extends OfficeDialog {
	private static final long serialVersionUID = -4023832066799714272L;
	//--------------------------------------------------------------------------
	// Commands
	//--------------------------------------------------------------------------
	private final OfficeCommandButton cmdClose   = new OfficeCommandButton(" Закрыть ",   Common.getCloseIcon()); 
	private final OfficeCommandButton cmdChange  = new OfficeCommandButton(" Изменить ",  Common.getChangeIcon()); 
	//--------------------------------------------------------------------------
	//	Edit boxes
	//--------------------------------------------------------------------------
	private final JSpinner edSelectTm = new JSpinner(new SpinnerNumberModel(0, 0, 0xFFFF, 1));  
	private final JSpinner edShort    = new JSpinner(new SpinnerNumberModel(0, 0, 0xFFFF, 1));  
	private final JSpinner edLong     = new JSpinner(new SpinnerNumberModel(0, 0, 0xFFFF, 1));  
	private final JSpinner edDisableTm = new JSpinner(new SpinnerNumberModel(0, 0, 0xFFFF, 1));  
	//--------------------------------------------------------------------------
	//	Checkboxes
	//--------------------------------------------------------------------------
	private final OfficeCheckBox chSelect  = new OfficeCheckBox("С предварительным выбором", true);
	private final OfficeCheckBox chDisable = new OfficeCheckBox("Запретить телеуправление", true);
	//--------------------------------------------------------------------------
	// Combo boxes
	//--------------------------------------------------------------------------
	private final OfficeComboBox cmbCh = new OfficeComboBox();
	//--------------------------------------------------------------------------
	// Data
	//--------------------------------------------------------------------------
	private final ST500 mip;
	/**
	 * Null when the device is null, has no data, or its data is not a ST500TuConfig; fill() then
	 * leaves Change disabled, so changeConfig() never runs with a null config.
	 */
	private final ST500TuConfig config;
	//--------------------------------------------------------------------------
	private boolean changed = false;
	/**
	 * Index used into every per-channel array of config; stays -1 until fill() finds at least one
	 * channel, then follows the combo selection.
	 */
	private int currentChannel = -1;
	//--------------------------------------------------------------------------
	private final JLabel[] lbTitles = {
			new JLabel("Длительность удержания, мс:"),
			new JLabel("Длительность короткого импульса, мс:"),
			new JLabel("Длительность длинного импульса, мс:"),
			new JLabel("Длительность интервала запрета переключения, мс:"),
	};
	/**
	 * Mirrors the channel's regim value: any non-zero value shows as selected, and saving writes 1
	 * or 0.
	 */
	private final OfficeCheckBox chConst = new OfficeCheckBox("Раздельное управление каналами ТУ", false);
	
	public ST500TuConfigDialog(ST500 mip, ImageIcon icon) {
		// Without a device the title shows 0 in place of the serial string.
		super("Конфигурация ТУ МИП: №" + (mip != null ? mip.getSerialString() : 0), icon, true);
		this.mip = mip;
		if(mip != null && mip.getData() != null && mip.getData() instanceof ST500TuConfig) {
			config = (ST500TuConfig)mip.getData();
		} else {
			config = null; 
		}
		
		// Components must exist before fill(), because fill() replaces the combo model and the
		// combo listener added in createComponents() reacts to the selection set there.
		createComponents();
		OfficeUtils.center(this);
		fill(config);
	}
	
	/**
	 * Builds display labels starting at 1, so combo index i is channel i; for example cnt = 3
	 * gives "1", "2", "3".
	 */
	private static String[] createChModel(int cnt) {
		String[] rv = new String[cnt];
		for(int i = 0; i < cnt; i++)
			rv[i] = "" + (i+1);
			
		return rv;
	}
	
	private void fill(ST500TuConfig cfg) {
		// With no config or a channel count of 0 or less, the controls keep their initial values
		// and Change is disabled.
		if(cfg == null || cfg.getNum() <= 0) {
			// TODO error
			cmdChange.setEnabled(false);
			return;
		}
		
		int cnt = cfg.getNum();
		
		currentChannel = 0;
		cmbCh.setEditable(false);
		cmbCh.setModel(new DefaultComboBoxModel<>(createChModel(cnt)));
		// Selecting index 0 can already fire the combo listener, which also calls refill(); the
		// explicit refill() below makes sure the first channel is shown either way.
		cmbCh.setSelectedIndex(0);
		
		refill();
	}
	
	/**
	 * Needs a non-null config and a currentChannel between 0 and getNum()-1, with every
	 * per-channel array at least that long. Unsent edits to the controls are overwritten here.
	 */
	private void refill() {
		edSelectTm.setValue(config.getSelectTo()[currentChannel]);
		edShort.   setValue(config.getShortPulseTo()[currentChannel]);
		edLong.    setValue(config.getLongPulseTo()[currentChannel]);
		edDisableTm.setValue(config.getDisableTo()[currentChannel]);
		chSelect.setSelected(config.isNeedSelect()[currentChannel]);
		chDisable.setSelected(config.isDisable()[currentChannel]);
		cmdChange.setEnabled(true);
		chConst.setSelected(config.getRegim()[currentChannel] != 0);
	}
	
	private void createComponents() {
		OfficePanel cont  = new OfficePanel(new BorderLayout(4, 4));
		OfficePanel home  = new OfficePanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady  = 4;
		gbc.ipadx  = 4;
		gbc.fill   = GridBagConstraints.HORIZONTAL;
		//----------------------------------------------------------------------
		// Components placing
		//----------------------------------------------------------------------
		int y = 0;
		home.add(new JLabel("Номер канала ТУ:"), OfficeUtils.bc(gbc, 0, y, 1, 1, 0.0, 0.0));
		home.add(cmbCh,                          OfficeUtils.bc(gbc, 1, y++, 1, 1, 1.0, 0.0));
		// A selected index of -1 means nothing is selected, so refill() is skipped rather than
		// indexing the arrays with -1.
		cmbCh.addActionListener((ActionEvent e) -> {
			currentChannel = cmbCh.getSelectedIndex();
			if(currentChannel != -1) {
				refill();
			}
		});
		
		for(JLabel lbTitle : lbTitles) {
			home.add(lbTitle, OfficeUtils.bc(gbc, 0, y++, 1, 1, 0.0, 0.0));
		}
		
		// Reset to 1 so the spinners sit beside their labels in rows 1 to 4. The checkboxes then
		// take rows 5 and 6, the separator row 7, chConst row 8 and the last separator row 9.
		y = 1;
		home.add(edSelectTm, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1.0, 0.0));
		home.add(edShort,    OfficeUtils.bc(gbc, 1, y++, 1, 1, 1.0, 0.0));
		home.add(edLong,     OfficeUtils.bc(gbc, 1, y++, 1, 1, 1.0, 0.0));
		home.add(edDisableTm, OfficeUtils.bc(gbc, 1, y++, 1, 1, 1.0, 0.0));
		home.add(chSelect,   OfficeUtils.bc(gbc, 0, y++, 2, 1, 1.0, 0.0));
		home.add(chDisable,  OfficeUtils.bc(gbc, 0, y++, 2, 1, 1.0, 0.0));
		
		// This separator has weighty 1.0, so it takes any extra vertical space.
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, y++, 2, 1, 1.0, 1.0));
		home.add(chConst, OfficeUtils.bc(gbc, 0, y++, 2, 1, 1.0, 0.0));
		
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), OfficeUtils.bc(gbc, 0, y, 2, 1, 1.0, 1.0));

		cont.setBorder(new EmptyBorder(8, 4, 4, 4));
		//----------------------------------------------------------------------
		// Put everything together
		//----------------------------------------------------------------------
		cont.add(home,             BorderLayout.CENTER);
		cont.add(createCommands(), BorderLayout.SOUTH);
		//----------------------------------------------------------------------
		setContentPane(cont);
		// The dialog is packed to its preferred size before resizing is turned off.
		pack();
		setResizable(false);
	}
	
	private JComponent createCommands() {
		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(cmdChange);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdClose);
		//----------------------------------------------------------------------
		// Commands processing
		//----------------------------------------------------------------------
		cmdClose.addActionListener((ActionEvent e) -> {                   
			// Clearing the flag makes setVisible() report false after Close.
			changed = false;
			dispose();
		});
		
		cmdChange.addActionListener((ActionEvent e) -> 
		{                        
			// A null result, from a cancelled password prompt or from execute(), leaves the dialog
			// open and the flag unchanged.
			if(changeConfig() != null) {
				changed = true;
				dispose();
				Common.showReport("Конфигурация ТУ изменена!");
			}
		});
		
		return box;
	}
	
	public boolean setVisible() {
		setVisible(true);
		return changed;
	}
	
	/**
	 * Only the current channel's entries in config are updated, in place on the object taken from
	 * the device, and then config goes to the request together with the channel index and
	 * password.
	 */
	private ST500Packet changeConfig() {
		//----------------------------------------------------------------------
		// Input and check
		//----------------------------------------------------------------------
		int pass = Common.getUserPassword(this);
		// -1 means no password was given; the method returns before config is touched.
		if(pass == -1) {
			return null;
		}
		//----------------------------------------------------------------------
		// Set attributes
		//----------------------------------------------------------------------
		config.setSelectTo((int)edSelectTm.getValue(), currentChannel);
		config.setShortPulseTo((int)edShort.getValue(), currentChannel);
		config.setLongPulseTo((int)edLong.getValue(), currentChannel);
		config.setDisableTo((int)edDisableTm.getValue(), currentChannel);
		config.setNeedSelect(chSelect.isSelected(), currentChannel);
		config.setDisable(chDisable.isSelected(), currentChannel);
		config.setRegim(chConst.isSelected() ? 1 : 0, currentChannel);
		//----------------------------------------------------------------------
		// Request
		//----------------------------------------------------------------------	
		return ST500DataChanger.getInstance().execute(
				mip, 
				ST500Command.WRITE_TU_CFG, 
				pass,
				currentChannel,
				config
		);

	}

}
