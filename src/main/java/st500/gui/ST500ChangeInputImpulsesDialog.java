/*
 * Modal dialog that switches the device's pulse output between active and reactive energy. Two
 * grouped radio buttons hold the choice. The Change button sends CHANGE_INPUT through
 * ST500DataChanger with 1 for active or 0 for reactive. The dialog closes only when that call
 * returns a packet; on null it stays open so the user can retry. No password is asked, unlike the
 * coefficient dialog.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeRadioButton;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.utils.Common;

public class ST500ChangeInputImpulsesDialog extends OfficeDialog {

	private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
	private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить ", Common.getChangeIcon());
	
	/**
	 * Index 0 (active) starts selected and maps to value 1; index 1 (reactive) maps to 0.
	 */
	private final OfficeRadioButton[] rbImpl = new OfficeRadioButton[] { new OfficeRadioButton("Активная энергия", true),
			 															 new OfficeRadioButton("Реактивная энергия", false)
																	   };
	private ST500 mip = null;
	
	public ST500ChangeInputImpulsesDialog(ST500 mip, ImageIcon icon) {
		
		// With no device the title shows number 0 instead of a serial.
		super("МИП №"+((mip != null) ? mip.getSerialString() : 0), icon, true);
		this.mip = mip;
		this.createComponents();
		OfficeUtils.center(this);
	}
	
	private void createComponents() {
		
		OfficePanel cont = new OfficePanel(new BorderLayout(4,4));
		
		OfficePanel home = new OfficePanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady = 4;
		gbc.ipadx = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		home.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Переключение импульсного выхода устройства"));
		home.add(this.rbImpl[0], OfficeUtils.bc(gbc, 0, 0, 1, 1, 1.0, 0.0));
		home.add(this.rbImpl[1], OfficeUtils.bc(gbc, 0, 1, 1, 1, 1.0, 0.0));
		
		// Grouping makes the two buttons mutually exclusive, so exactly one value is ever sent.
		ButtonGroup bg = new ButtonGroup();
		bg.add(this.rbImpl[0]);
		bg.add(this.rbImpl[1]);
		
		cont.setBorder(new EmptyBorder(8, 4, 4, 4));
		cont.add(home, BorderLayout.CENTER);
		cont.add(createCommands(), BorderLayout.SOUTH);
		
		this.setContentPane(cont);
		this.pack();
		this.setResizable(false);
	}
	
	private JComponent createCommands() {
		
		Box box = Box.createHorizontalBox();
		
		// The fixed strut keeps the button row at least 100 px wider than its buttons, and the
		// glue pushes them to the right.
		box.add(Box.createHorizontalStrut(100));
		box.add(Box.createHorizontalGlue());
		
		box.add(this.cmdChange);
		box.add(Box.createHorizontalStrut(4));
		box.add(this.cmdClose);
		
		this.cmdClose.addActionListener( e -> this.dispose() );
		// If execute returns null, for example on a failed write, the dialog is not disposed.
		this.cmdChange.addActionListener( e -> { if(realChange(this.rbImpl[0].isSelected() ? 1 : 0)!=null) this.dispose(); } );
		
		return box;
	}
	
	/**
	 * The selected value is the only argument; the device object is passed as stored, even if it
	 * is null.
	 */
	private ST500Packet realChange(int active) {
		return ST500DataChanger.getInstance().execute(this.mip, ST500Command.CHANGE_INPUT, new Object[]{active});
	}
}
