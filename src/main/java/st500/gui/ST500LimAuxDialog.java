/*
 * Edits the voltage and current limits and the reaction delay of a device's extra channel. Values
 * come only from the device's current data when that is an ST500LimAux; otherwise Change stays
 * disabled. On Change it asks for a password, copies the editor values into that same config
 * object and sends WRITE_LIM_AUX through ST500DataChanger. setVisible() then reports whether that
 * returned a packet.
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
import st.office.gui.OfficeFloatTextEditor;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500LimAux;
import st500.utils.Common;

public class ST500LimAuxDialog extends OfficeDialog
{
	private static final long serialVersionUID=-4023832066799714272L;
	
	private final OfficeCommandButton cmdClose=new OfficeCommandButton(" Закрыть ",Common.getCloseIcon());
	private final OfficeCommandButton cmdChange=new OfficeCommandButton(" Изменить ",Common.getChangeIcon());
	
	private final OfficeFloatTextEditor edUOff=new OfficeFloatTextEditor(0);
	private final OfficeFloatTextEditor edUOn=new OfficeFloatTextEditor(0);
	private final OfficeFloatTextEditor edIOff=new OfficeFloatTextEditor(0);
	private final OfficeFloatTextEditor edIOn=new OfficeFloatTextEditor(10);
	/**
	 * The delay is a whole number from 0 to 255 in steps of 1. With Integer bounds the model
	 * yields Integer values, which write() relies on when it casts.
	 */
	private final JSpinner edDelay=new JSpinner(new SpinnerNumberModel(0,0,255,1));

	private final ST500 mip;
	private final ST500LimAux config;
	private boolean changed=false;
	/**
	 * Label order must match the order in which createComponents adds the editors, since label k
	 * and editor k share row k.
	 */
	private final JLabel[] lbTitles={
			new JLabel("Минимальное значение напряжения, В:"),
			new JLabel("Максимальное значение напряжения, В:"),
			new JLabel("Минимальное значение тока, А:"),
			new JLabel("Максимальное значение тока, А:"),
			new JLabel("Задержка реакции, сек:")
	};
	public ST500LimAuxDialog(ST500 mip,ImageIcon icon)
	{
		super("Пределы (доп. канал) МИП: №"+(mip!=null ? mip.getSerialString():0),icon,true);
		this.mip=mip;
		// Without matching data, config is null and fill disables Change, so write() is never
		// reached with a null config.
		if (mip!=null && mip.getData()!=null && mip.getData() instanceof ST500LimAux)
			config=(ST500LimAux)mip.getData();
		else
			config=null;
		
		createComponents();
		OfficeUtils.center(this);
		fill(config);
	}
	private void fill(ST500LimAux cfg)
	{
		if (cfg==null)
		{
			cmdChange.setEnabled(false);
		}
		else
		{
			// Reads from the config field rather than cfg; both are the same object when called
			// from the constructor.
			edUOff.setValue(config.getuOff());
			edUOn.setValue(config.getuOn());
			edIOff.setValue(config.getiOff());
			edIOn.setValue(config.getiOn());
			edDelay.setValue(config.getiDelay());
			cmdChange.setEnabled(true);
		}
	}
	private void createComponents()
	{
		OfficePanel cont=new OfficePanel(new BorderLayout(4,4));
		OfficePanel home=new OfficePanel(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		
		gbc.insets=new Insets(4,4,4,4);
		gbc.anchor=GridBagConstraints.NORTHWEST;
		gbc.ipady=4;
		gbc.ipadx=4;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		int y=0;
		for(JLabel lbTitle : lbTitles)
			home.add(lbTitle,OfficeUtils.bc(gbc,0,y++,1,1,0.0,0.0));
		// The row index restarts at 0 so the editors sit beside their labels; after five editors y
		// is 5, the separator row that takes the spare height.
		y=0;
		home.add(edUOff,OfficeUtils.bc(gbc,1,y++,1,1,1.0,0.0));
		home.add(edUOn,OfficeUtils.bc(gbc,1,y++,1,1,1.0,0.0));
		home.add(edIOff,OfficeUtils.bc(gbc,1,y++,1,1,1.0,0.0));
		home.add(edIOn,OfficeUtils.bc(gbc,1,y++,1,1,1.0,0.0));
		home.add(edDelay,OfficeUtils.bc(gbc,1,y++,1,1,1.0,0.0));
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL),OfficeUtils.bc(gbc,0,y,2,1,1.0,1.0));
		
		cont.setBorder(new EmptyBorder(8,4,4,4));
		cont.add(home,BorderLayout.CENTER);
		cont.add(createCommands(),BorderLayout.SOUTH);
		setContentPane(cont);
		pack();
		setResizable(false);
	}
	private JComponent createCommands()
	{
		Box box=Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(cmdChange);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdClose);
	
		cmdClose.addActionListener(e->
			{
				changed=false;
				dispose();
			});
		cmdChange.addActionListener(e->
			{
				// A null result, such as from a cancelled password prompt, keeps the dialog open
				// and leaves changed false.
				if (write()!=null)
				{
					changed=true;
					dispose();
					Common.showReport("Значения контролируемых пределов дополнительного канала изменены!");
				}
			});
		return box;
	}
	public boolean setVisible()
	{
		setVisible(true);
		return changed;
	}
	private ST500Packet write()
	{
		// The password is asked for before anything is copied, so a cancelled prompt (-1) leaves
		// config untouched.
		int password=Common.getUserPassword(this);
		if (password==-1) return null;
		// Editor values are written into the shared config object in place before the command is
		// sent, so the device's data object holds them from this point on.
		config.setuOff(edUOff.getValue());
		config.setuOn(edUOn.getValue());
		config.setiOff(edIOff.getValue());
		config.setiOn(edIOn.getValue());
		config.setiDelay((Integer)edDelay.getValue());
		return ST500DataChanger.getInstance().execute(mip,ST500Command.WRITE_LIM_AUX,new Object[] {password,config});
	}
}
