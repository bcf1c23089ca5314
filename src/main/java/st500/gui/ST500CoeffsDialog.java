/*
 * Modal dialog for editing voltage and current transformation ratios, each an input/output pair,
 * on the device's main and auxiliary measuring channels. The constructor builds the grid, centres
 * the window and fills the spinners from the device's ST500Coeffs data, or sets them to 1 if that
 * data is absent. The three change buttons call changeCoeffs with a bit mask: 0x01 for main, 0x02
 * for auxiliary, 0x03 for both. changeCoeffs gathers the spinner values and asks for a password,
 * then realChange sends WRITE_COEFF and/or WRITE_COEFF_AUX. A full success sets changed and closes
 * the window; setVisible() reports that flag to the caller.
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
import st500.protocol.data.ST500Coeffs;
import st500.utils.Common;

public class ST500CoeffsDialog extends OfficeDialog {

	/**
	 * Row indexes into the spinner and label arrays: row CU holds voltage, row CI holds current.
	 */
	private final static int CU = 0x00;
	private final static int CI = 0x01;
	
	private static final long serialVersionUID = -4023832066799714272L;

	private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
	private final OfficeCommandButton cmdChange = new OfficeCommandButton(" Изменить осн. канал ", Common.getChangeIcon());
	private final OfficeCommandButton cmdChangeAux = new OfficeCommandButton(" Изменить доп. канал ", Common.getChangeIcon());
	private final OfficeCommandButton cmdChangeAll = new OfficeCommandButton(" Изменить все ", Common.getChangeIcon());
	
	/**
	 * Column 0 is the input side (1..2,000,000) and column 1 the output side (1..10,000). The
	 * minimum of 1 keeps both terms of a ratio nonzero.
	 */
	private final JSpinner[][] spUIN = new JSpinner[][]{
										{
											new JSpinner(new SpinnerNumberModel(1, 1, 2000000, 1)),
											new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1))
										},
										{
											new JSpinner(new SpinnerNumberModel(1, 1, 2000000, 1)),
											new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1))
										}
										};
	
	/**
	 * Same layout as spUIN, but for the auxiliary channel.
	 */
	private final JSpinner[][] spUINAUX = new JSpinner[][]{
			{
				new JSpinner(new SpinnerNumberModel(1, 1, 2000000, 1)),
				new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1))
			},
			{
				new JSpinner(new SpinnerNumberModel(1, 1, 2000000, 1)),
				new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1))
			}
			};
	
	private final JLabel lbUi[] = new JLabel[]{
			new JLabel("Коэффициент трансформации по напряжению:"),
			new JLabel("Коэффициент трансформации по току:")
			};  
	
	private final JLabel lbUiAux[] = new JLabel[]{
			new JLabel("Коэффициент трансформации по напряжению:"),
			new JLabel("Коэффициент трансформации по току:")
			};  
	
	/**
	 * Labels pair with spUIN by the same [row][column] index: column 0 precedes the input spinner
	 * and column 1 the output spinner.
	 */
	private final JLabel[][] lbUIN = new JLabel[][]{
		new JLabel[]{
			new JLabel("U вход:"),
			new JLabel("/ U выход:")
		},
		new JLabel[]{
			new JLabel("I вход:"),
			new JLabel("/ I выход:")
		}
	};
	
	private final JLabel[][] lbUINAUX = new JLabel[][]{
			new JLabel[]{
				new JLabel("U вход:"),
				new JLabel("/ U выход:")
			},
			new JLabel[]{
				new JLabel("I вход:"),
				new JLabel("/ I выход:")
			}
		};
	
	private ST500 mip = null;
	private boolean changed = false;
	
	public ST500CoeffsDialog(ST500 mip, ImageIcon icon) {
		
		super("Kоэффициенты трансформации: МИП №"+((mip != null) ? mip.getSerialString() : "0"), icon, true);
		this.mip = mip;
		this.createComponents();
		OfficeUtils.center(this);
		this.fill(mip);
	}
	
	/**
	 * Loads values and sets which buttons are enabled; it must run after createComponents, because
	 * it only updates existing spinners and buttons.
	 */
	private void fill(ST500 mip) {
		
		// Values are loaded only when the device data really is ST500Coeffs. Each channel's button
		// is enabled only if the device has that channel, and "change all" needs both.
		if( (mip!=null) && (mip.getData()!=null) && (mip.getData() instanceof ST500Coeffs) ) {
			
			ST500Coeffs c = (ST500Coeffs)mip.getData();	
			spUIN[CU][0].setValue(c.getVoltageCoefficient1());
			spUIN[CU][1].setValue(c.getVoltageCoefficient2());
			spUIN[CI][0].setValue(c.getCurrentCoefficient1());
			spUIN[CI][1].setValue(c.getCurrentCoefficient2());
			
			spUINAUX[CU][0].setValue(c.getVoltageCoefficient1aux());
			spUINAUX[CU][1].setValue(c.getVoltageCoefficient2aux());
			spUINAUX[CI][0].setValue(c.getCurrentCoefficient1aux());
			spUINAUX[CI][1].setValue(c.getCurrentCoefficient2aux());
			
			cmdChange.setEnabled( mip.hasMainChannel() );
			cmdChangeAux.setEnabled( mip.hasAdditionalChannel() );
			cmdChangeAll.setEnabled( mip.hasMainChannel() && mip.hasAdditionalChannel() );			
		}
		else {
			spUIN[CU][0].setValue(1);
			spUIN[CU][1].setValue(1);
			spUIN[CI][0].setValue(1);
			spUIN[CI][1].setValue(1);
			
			spUINAUX[CU][0].setValue(1);
			spUINAUX[CU][1].setValue(1);
			spUINAUX[CI][0].setValue(1);
			spUINAUX[CI][1].setValue(1);
			
			cmdChange.setEnabled( mip != null );
			cmdChangeAux.setEnabled( mip != null );
			cmdChangeAll.setEnabled( mip != null );		
		}		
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
		
		// i is the grid row counter. Row 0 is the main heading and rows 1-2 the main
		// voltage/current rows. Row 3 is the auxiliary heading, rows 4-5 the auxiliary rows and
		// row 6 the separator.
		int i = 0;
		home.add(new JLabel("Основной измерительный канал",SwingConstants.CENTER), 
				 OfficeUtils.bc(gbc, 0, i, 5, 1, 1.0, 1.0) );		
		
		i++;
		for(int j = 0; j < lbUi.length; j++, i++) {
			// Column 0 holds the description at weightx 0, so the four label/spinner columns 1-4
			// share the extra width.
			home.add(lbUi[j], OfficeUtils.bc(gbc, 0, i, 1, 1, 0.0, 0.0) );
			
			home.add(lbUIN[j][0], OfficeUtils.bc(gbc, 1, i, 1, 1, 1.0, 0.0) );
			home.add(spUIN[j][0], OfficeUtils.bc(gbc, 2, i, 1, 1, 1.0, 0.0) );
			home.add(lbUIN[j][1], OfficeUtils.bc(gbc, 3, i, 1, 1, 1.0, 0.0) );
			home.add(spUIN[j][1], OfficeUtils.bc(gbc, 4, i, 1, 1, 1.0, 0.0) );
		}		
		
		home.add(new JLabel("Дополнительный измерительный канал",SwingConstants.CENTER), 
				 OfficeUtils.bc(gbc, 0, i, 5, 1, 1.0, 1.0) );		
		
		i++;	
		for(int k = 0; k < lbUiAux.length; k++, i++) {
			home.add(lbUiAux[k], OfficeUtils.bc(gbc, 0, i, 1, 1, 0.0, 0.0) );
			
			home.add(lbUINAUX[k][0], OfficeUtils.bc(gbc, 1, i, 1, 1, 1.0, 0.0) );
			home.add(spUINAUX[k][0], OfficeUtils.bc(gbc, 2, i, 1, 1, 1.0, 0.0) );
			home.add(lbUINAUX[k][1], OfficeUtils.bc(gbc, 3, i, 1, 1, 1.0, 0.0) );
			home.add(spUINAUX[k][1], OfficeUtils.bc(gbc, 4, i, 1, 1, 1.0, 0.0) );
		}
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), 
			 OfficeUtils.bc(gbc, 0, i++, 5, 1, 1.0, 1.0) );	
		
		
		cont.setBorder(new EmptyBorder(8, 4, 4, 4));
		cont.add(home, BorderLayout.CENTER);
		cont.add(createCommands(), BorderLayout.SOUTH);
		
		this.setContentPane(cont);
		this.pack();
		this.setResizable(false);
	}
	
	private JComponent createCommands() {
		
		Box box = Box.createHorizontalBox();
		
		box.add(Box.createHorizontalGlue());
		box.add(this.cmdChange);
		box.add(Box.createHorizontalStrut(4));
		box.add(this.cmdChangeAux);
		box.add(Box.createHorizontalStrut(4));
		box.add(this.cmdChangeAll);
		box.add(Box.createHorizontalStrut(4));
		box.add(this.cmdClose);
		
		this.cmdClose.addActionListener( e -> this.dispose() );
		// The flag bits choose channels: 0x01 main, 0x02 auxiliary, 0x03 both. The dialog closes
		// and changed is set only when changeCoeffs returns true.
		this.cmdChange.addActionListener( e -> { if(changeCoeffs(0x01)==true) {this.changed = true; this.dispose();} } );
		this.cmdChangeAux.addActionListener( e -> { if(changeCoeffs(0x02)==true) {this.changed = true; this.dispose();} } );
		this.cmdChangeAll.addActionListener( e -> { if(changeCoeffs(0x03)==true) {this.changed = true; this.dispose();} } );
		
		return box;
	}
	
	/**
	 * The result is true only if a change button's write succeeded before the window was closed.
	 */
	public boolean setVisible() {
		this.setVisible(true);
		return this.changed;
	}
		
	/**
	 * A channel whose bit is clear keeps null argument pairs, so realChange skips it. The password
	 * is asked once for both writes; cancelling (-1) returns false and leaves the dialog open.
	 */
	private boolean changeCoeffs(int flag) {
		
		Object[] argsu = null, argsi = null, argsua = null, argsia = null;
		
		if( (flag & 0x01) != 0 ) {
			argsu = new Object[] {spUIN[CU][0].getValue(), spUIN[CU][1].getValue()};
			argsi = new Object[] { spUIN[CI][0].getValue(), spUIN[CI][1].getValue()};
		}
		
		if( (flag & 0x02) != 0 ) {
			argsua = new Object[] {spUINAUX[CU][0].getValue(), spUINAUX[CU][1].getValue()};
			argsia = new Object[] { spUINAUX[CI][0].getValue(), spUINAUX[CI][1].getValue()};	
		}
		
		int password = Common.getUserPassword(this);
		if(password == -1) return false;
		
		return realChange(password, argsu, argsi, argsua, argsia);
	}
	
	/**
	 * The main channel is written first, and a null result stops at once. So with flag 0x03, if
	 * the auxiliary write fails after the main one succeeded, false is returned although the main
	 * coefficients were already sent.
	 */
	private boolean realChange(int password, Object[] u, Object[] i, Object[]ua, Object[]ia) {
		
		if(u != null && i != null) {
			if (ST500DataChanger.getInstance().execute(mip, ST500Command.WRITE_COEFF, new Object[] {password, u[0], u[1], i[0], i[1]}) == null)
				return false;
		}
		if(ua != null && ia != null) {
			if (ST500DataChanger.getInstance().execute(mip, ST500Command.WRITE_COEFF_AUX, new Object[] {password, ua[0], ua[1], ia[0], ia[1]}) == null)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Exposes the device to subclasses; it may be null when the dialog was opened without one.
	 */
	protected ST500 getMip() {
		return this.mip;
	}
}
