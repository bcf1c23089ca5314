/*
 * Collects the current, new and repeated numeric password for a device and sends them as a
 * WRITE_PASSWORD request. The constructor builds a three-row grid of labels and masked fields,
 * centers the dialog and clears the fields. Change parses each field as an integer, shows a
 * warning for the first check that fails and keeps the dialog open. If all checks pass it runs the
 * request; a non-null packet sets changed, closes the dialog and shows a report. setVisible()
 * returns that flag once setVisible(true) returns.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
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
import st500.utils.Common;

public class ST500UserPasswordDialog extends OfficeDialog {
	/**
	 * These are indexes into both lbField and txtField.
	 */
	private static final int PASS_CURRENT = 0;
	private static final int PASS_NEW     = 1;
	private static final int PASS_CONFIRM = 2;
	
	
	private static final long serialVersionUID = -4023832066799714272L;
	//--------------------------------------------------------------------------
	// Commands
	//--------------------------------------------------------------------------
	private final OfficeCommandButton cmdClose   = new OfficeCommandButton(" Закрыть ",   Common.getCloseIcon()); 
	private final OfficeCommandButton cmdChange  = new OfficeCommandButton(" Изменить ",  Common.getChangeIcon()); 
	//--------------------------------------------------------------------------
	// Text fields
	//--------------------------------------------------------------------------
	
	private final JLabel[] lbField = {
			new JLabel("Старый пароль:"),
			new JLabel("Новый пароль:"),
			new JLabel("Повтор:")
	};
	/**
	 * Order must match lbField: old, new, repeat, at PASS_CURRENT, PASS_NEW and PASS_CONFIRM.
	 */
	private final JPasswordField[] txtField = {
			new JPasswordField(),
			new JPasswordField(),
			new JPasswordField()
	};
	//--------------------------------------------------------------------------
	// Data
	//--------------------------------------------------------------------------
	private ST500 mip = null;
	//--------------------------------------------------------------------------
	private boolean changed = false;
	//--------------------------------------------------------------------------
	
	
	
	public ST500UserPasswordDialog(ST500 mip, ImageIcon icon) {
		// Unlike the telecontrol dialog, the title uses getSerial() rather than the serial string.
		super("Пароль: счетчик №" + (mip != null ? mip.getSerial() : 0), icon, true);
		this.mip = mip;
		createComponents();
		OfficeUtils.center(this);
		fill();
	}
	
	public boolean setVisible() {
		setVisible(true);
		return changed;
	}
	
	/**
	 * Empties every field and masks its input with a bullet character.
	 */
	private void fill() {
		for(JPasswordField field : txtField) {
			field.setText("");
			field.setEchoChar('•');
		}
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
		// Declared outside the loop so the separator goes in the row after the last field. After
		// the loop i equals lbField.length, which is 3.
		int i = 0;
		Font fixed = new Font("Monospaced", Font.PLAIN, 12);
		// Any exception in the loop is ignored. i then holds the row where the loop stopped, and
		// the separator goes in that row.
		try { 
			for(i = 0; i < lbField.length; i++) {
				home.add(lbField[i], OfficeUtils.bc(gbc, 0, i, 1, 1, 1.0, 0.0));
				// 17 columns sets each field's preferred width before pack().
				txtField[i].setColumns(17);
				txtField[i].setFont(fixed);
				home.add(txtField[i], OfficeUtils.bc(gbc, 1, i, 1, 1, 1.0, 0.0));
			}
		} catch(Exception ex) {}
		
		// With weighty 1.0, the separator takes any extra vertical space below the fields.
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), 
			 OfficeUtils.bc(gbc, 0, i, 2, 1, 1.0, 1.0));

		cont.setBorder(new EmptyBorder(8, 4, 4, 4));
		//----------------------------------------------------------------------
		// Put everything together
		//----------------------------------------------------------------------
		cont.add(home,             BorderLayout.CENTER);
		cont.add(createCommands(), BorderLayout.SOUTH);
		//----------------------------------------------------------------------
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
			// A null result, from a failed check or from execute(), leaves the dialog open.
			if(changePassword() != null) {
				changed = true;
				dispose();
				if(changed) {
					Common.showReport("Пароль пользователя изменен!");
				}
			}
		});
		
		return box;
	}

	/**
	 * Returns the parsed value, or -1 when the text is not an int. For example "1234" gives 1234,
	 * while "12a" and "" give -1. Because -1 is the failure marker, a typed "-1" is also rejected,
	 * while other negative numbers such as "-5" pass.
	 */
	private int isValid(String str) {
		try {
			return Integer.parseInt(str);
		}  catch(NumberFormatException e) {
		}
		
		return -1;
	}
	
	private ST500Packet changePassword() {
		// getPassword() returns a char array, which String.valueOf turns into text for parsing.
		int cur   = isValid(String.valueOf(txtField[PASS_CURRENT].getPassword()));
		int newP  = isValid(String.valueOf(txtField[PASS_NEW].getPassword()));
		int confP = isValid(String.valueOf(txtField[PASS_CONFIRM].getPassword()));
		
		// The checks run in order and stop at the first failure, so only one warning is shown per
		// press.
		if(cur == -1) {
			JOptionPane.showMessageDialog(this, 
				"Старый пароль должен быть числом!", 
				"Error",
				JOptionPane.WARNING_MESSAGE);
			return null;
		}
		
		if(newP == -1) {
			JOptionPane.showMessageDialog(this, 
				"Новый пароль должен быть числом!", 
				"Error",
				JOptionPane.WARNING_MESSAGE);
			return null;
		}
		
		
		// The repeat must parse and equal the new value; for example new 1234 with repeat 1243 is
		// rejected.
		if(confP == -1 || confP != newP) {
			JOptionPane.showMessageDialog(this, 
				"Повтор пароля должен быть числом и совпадать с новым паролем!", 
				"Error",
				JOptionPane.WARNING_MESSAGE);
			return null;
		}
		
		//----------------------------------------------------------------------
		// Request
		//----------------------------------------------------------------------		
		return ST500DataChanger.getInstance().execute(
			mip, 
			ST500Command.WRITE_PASSWORD, 
			cur, newP
		);
	}
}
