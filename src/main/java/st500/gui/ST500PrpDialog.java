/*
 * Edits a module's PRP settings. The inherited dialog gathers the values, and on confirmation this
 * subclass asks for the user's password, writes the configuration to the device, then reboots the
 * module and reports the outcome.
 */
package st500.gui;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import st500.ST500;
import st500.ST500DataChanger;
import st500.gui.iec61850.ST500Processor;
import st500.gui.iec61850.ST500Rebooter;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500PrpConfig;
import st500.utils.Common;

import st61850.gui.PrpDialog;
import st61850.protocol.data.PrpConfig;

public class ST500PrpDialog extends PrpDialog
{
	private final ST500 mip;
	private final ST500PrpConfig prpconfig;
	
	
	/**
	 * Requires mip.getData() to hold an ST500PrpConfig; any other type fails the cast.
	 */
	public ST500PrpDialog(ST500 mip, ImageIcon icon)
	{
		super(((ST500PrpConfig) mip.getData()).getConfig(), icon);

		this.prpconfig = (ST500PrpConfig) mip.getData();
		this.mip = mip;
	}


	@Override
	public boolean changePrpConfig()
	{
		if (!super.changePrpConfig())
			return false;
		
		int password = Common.getUserPassword(this);
		
		// A result of -1 from the password prompt stops before anything is written.
		if (password == -1)
			return false;
		
		PrpConfig config = getPrpConfig();

		// Sends the current data length, the password and the new configuration. A null reply
		// counts as failure and returns false with no message from this method.
		ST500Packet packet = ST500DataChanger.getInstance().execute(mip, ST500Command.WRITE_PRP,
			true, new Object[]{prpconfig.getLength(), password, config}
		);

		if (packet != null)
		{
			JOptionPane.showMessageDialog(null, "Параметры PRP изменены!", "ОК", JOptionPane.INFORMATION_MESSAGE);
			
			int result = new ST500Rebooter().reboot(new ST500Processor(mip), password);
			
			// Only a reboot result of 0 returns true. Results -1 and -2 show an error, and every
			// non-zero code falls through to false even though the write itself succeeded.
			switch (result)
			{
				case  0: return true;
				
				case -1: JOptionPane.showMessageDialog(
							this,
							"<html>Возникли проблемы при выполнении перезагрузки модуля.",
							"Error", JOptionPane.ERROR_MESSAGE
						);
						break;
						
				case -2: JOptionPane.showMessageDialog(
							this,
							"<html>Возникли проблемы при выполнении перезагрузки модуля.<br>" + 
							"После перезагрузки связь с модулем потеряна.",
							"Error", JOptionPane.ERROR_MESSAGE
						);
						break;
			}

		}
		
		return false;
	}
}
