/*
 * Modal dialog that asks for an address range to search and whether to stop at the first device
 * found. The caller builds it, then calls getAddresses, which shows the dialog and returns only
 * after OK or Cancel has closed it. OK stores the range as a two-element array with the smaller
 * bound first; Cancel or closing the window leaves the result null. isStopOnFirst reads the
 * checkbox afterwards.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.utils.OfficeUtils;
import st.office.utils.SpringUtilities;

import st500.utils.Common;

public class ST500FindAddressDialog implements ActionListener
{
	private static final ImageIcon ICON_MAIN = 
			Common.getIcon("32/Sallary-Deferrais.png");

	private OfficeDialog dialog = null;
	
	private final OfficeCommandButton cmdOk = new OfficeCommandButton(" Начать поиск ", 		
			Common.getIcon("binocular.png"));
	private final OfficeCommandButton cmdCancel = new OfficeCommandButton(" Отмена ",
			Common.getCloseIcon());
	
	/**
	 * Both spinners allow 0–254 in steps of 1; the defaults cover the whole range.
	 */
	private final JSpinner spStart = new JSpinner(new SpinnerNumberModel(0, 0, 254, 1));
	private final JSpinner spStop = new JSpinner(new SpinnerNumberModel(254, 0, 254, 1));
	
	private final OfficeCheckBox chFirst = 
			new OfficeCheckBox("Поиск до первого найденного", true);
	
	/**
	 * Stays null until OK is pressed, which is how the caller tells a cancel apart from a chosen
	 * range.
	 */
	private int addresses[] = null;

	
	public ST500FindAddressDialog(JFrame parent)
	{
		this(parent, 0, 254, true);
	}

	/**
	 * The given values are applied after initialize, because the spinners and checkbox must
	 * already be laid out in the dialog.
	 */
	public ST500FindAddressDialog(JFrame parent, int start, int stop, boolean stopOnFirst)
	{
		initialize(parent);
		spStart.setValue(start);
		spStop.setValue(stop);
		chFirst.setSelected(stopOnFirst);
	}

	private void initialize(JFrame parent)
	{
		// The last argument makes the dialog modal, which is what lets getAddresses block until
		// the user answers.
		dialog = new OfficeDialog("Диапазон адресов...", ICON_MAIN, parent, true);
		
		OfficePanel contentPanel = new OfficePanel(new BorderLayout(4, 4));
		
		OfficePanel gridPanel = new OfficePanel(new SpringLayout());
		
		Box box = Box.createHorizontalBox();
		contentPanel.setBorder(new EmptyBorder(12, 4, 4, 4));
		
		box.add(Box.createHorizontalGlue());
		box.add(chFirst);
		box.add(Box.createHorizontalStrut(2));
		box.add(cmdOk);
		box.add(Box.createHorizontalStrut(2));
		box.add(cmdCancel);
		
		contentPanel.add(box, BorderLayout.SOUTH);
		
		contentPanel.add(gridPanel, BorderLayout.CENTER);
		
		gridPanel.add(new JLabel("Начальный адрес поиска:"));
		gridPanel.add(spStart);
		gridPanel.add(new JLabel("Конечный адрес поиска:"));
		gridPanel.add(spStop);
		
		//Lay out the panel.
		SpringUtilities.makeCompactGrid(gridPanel,
		                                2, 2, //rows, cols
		                                4, 4,        //initX, initY
		                                4, 4);       //xPad, yPad
		
		cmdOk.setActionCommand("ok");
		cmdOk.addActionListener(this);
		cmdCancel.setActionCommand("cancel");
		cmdCancel.addActionListener(this);
		
		dialog.setResizable(false);
		dialog.setContentPane(contentPanel);
		dialog.pack();
	}
	
	/**
	 * Because the dialog is modal, setVisible(true) returns only after actionPerformed or the
	 * window close has hidden it, so addresses is final by then.
	 */
	public int[] getAddresses()
	{
		dialog.pack();
		OfficeUtils.center(dialog);
		dialog.setVisible(true);
		return addresses;
	}

	public boolean isStopOnFirst()
	{
		return chFirst.isSelected();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if ( "ok".equals(e.getActionCommand()) )
		{
			addresses = new int[2];
			int a = (Integer)spStart.getValue();
			int b = (Integer)spStop.getValue();
			// Orders the bounds whatever way the user entered them, e.g. start 200 and stop 10
			// give {10, 200}.
			addresses[0] = Math.min(a, b);
			addresses[1] = Math.max(a, b);
			dialog.setVisible(false);
			dialog.dispose();
		}
		else if ( "cancel".equals(e.getActionCommand()) )
		{
			dialog.setVisible(false);
			dialog.dispose();
		}
	}
}
