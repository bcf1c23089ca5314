/*
 * Base for modal dialogs that edit the device's current data object and write it back. The
 * constructor runs the subclass hook createComponents, centres the window, then calls fill with
 * the data taken from the device. Subclasses call change, which may first ask for a password and
 * then hands the command and data to the shared ST500DataChanger.
 */
package st500.gui;

import javax.swing.ImageIcon;

import st.office.gui.OfficeDialog;
import st.office.utils.OfficeUtils;
import st.utils.protocol.STData;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.utils.Common;

public abstract class ST500ChangeDialog extends OfficeDialog {

	protected final ST500 mip;
	protected final STData config;
	/**
	 * Stays false unless a subclass sets it; setVisible() returns it after the window is shown.
	 */
	protected boolean changed = false;
	
	public ST500ChangeDialog(ST500 mip, String title, ImageIcon icon) {
		super(title, icon, true);
		this.mip = mip;
		this.config = mip.getData();
		this.createComponents();
		OfficeUtils.center(this);
		this.fill(this.config);
	}
	
	protected abstract void createComponents();
	protected abstract void fill(STData config);
	
	public boolean setVisible() {
		this.setVisible(true);
		return changed;
	}
	
	/**
	 * Returns null if the user cancels the password prompt (-1); otherwise returns whatever
	 * execute returns.
	 */
	protected ST500Packet change(ST500Command cmd, boolean usePassword) {
		
		int password = -1;
		if(usePassword) {
			password = Common.getUserPassword(this);
			if(password == -1) return null;			
		}
		
		// The argument array order is password first, then config; without a password only config
		// is sent.
		return (usePassword) ? ST500DataChanger.getInstance().execute(this.mip, cmd, new Object[]{Integer.valueOf(password), this.config}) :
							   ST500DataChanger.getInstance().execute(this.mip, cmd, new Object[]{this.config});
	}
	
}
