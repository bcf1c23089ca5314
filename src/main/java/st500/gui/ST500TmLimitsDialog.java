/*
 * Shows a dialog for viewing and editing the per-phase limit settings held in a device's
 * ST500TmLimits data, in four groups: U, I, Un and In, each with a low and a high limit. Every
 * limit row has an enable checkbox plus a value editor and a gap editor. The constructor takes the
 * limits from mip.getData(), builds the layout, and copies the values and enable bits into the
 * editors. Ticking a box re-runs checkEnable. The Change button turns the editors back into
 * TmLimits arrays, stores them in that same object, asks for a password and sends WRITE_LIM
 * through ST500DataChanger. setVisible() then reports whether that send returned a packet.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import st.office.gui.OfficeCheckBox;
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
import st500.protocol.data.ST500TmLimits;
import st500.protocol.data.TmLimits;
import st500.utils.Common;

public class ST500TmLimitsDialog extends OfficeDialog
{
	private static final long serialVersionUID = -4023832066799714272L;

	/**
	 * May be null. The title then shows 0 as the serial, limits stays null, and changeConfig
	 * refuses to send anything.
	 */
	private final ST500 mip;
	/**
	 * Set to true only after changeConfig returns a non-null packet. The Close button sets it back
	 * to false, and setVisible() returns this value.
	 */
	private boolean changed = false;

	private final OfficeCommandButton cmdClose = new OfficeCommandButton(
		" Закрыть ", Common.getCloseIcon());

	private final OfficeCommandButton cmdChange = new OfficeCommandButton(
		" Изменить ", Common.getChangeIcon());

	private final OfficeCommandButton cmdClear = new OfficeCommandButton(
		" Очистить ", Common.getClearIcon());

	private final OfficeCommandButton cmdHelp = new OfficeCommandButton(
		" Справка ", Common.getHelpIcon());

	/**
	 * Each checkbox array is indexed by phase 0..2. Index i matches row i of the editor array of
	 * the same group. Every box starts selected, so all editors are enabled until fill reads the
	 * attribute bits.
	 */
	private final OfficeCheckBox[] chUlow = new OfficeCheckBox[] {
		new OfficeCheckBox("Нижний предел Ua:", true),
		new OfficeCheckBox("Нижний предел Ub:", true),
		new OfficeCheckBox("Нижний предел Uc:", true),
	};

	private final OfficeCheckBox[] chUhigh = new OfficeCheckBox[] {
		new OfficeCheckBox("Верхний предел Ua:", true),
		new OfficeCheckBox("Верхний предел Ub:", true),
		new OfficeCheckBox("Верхний предел Uc:", true),
	};

	private final OfficeCheckBox[] chIlow = new OfficeCheckBox[] {
		new OfficeCheckBox("Нижний предел Ia:", true),
		new OfficeCheckBox("Нижний предел Ib:", true),
		new OfficeCheckBox("Нижний предел Ic:", true),
	};

	private final OfficeCheckBox[] chIhigh = new OfficeCheckBox[] {
		new OfficeCheckBox("Верхний предел Ia:", true),
		new OfficeCheckBox("Верхний предел Ib:", true),
		new OfficeCheckBox("Верхний предел Ic:", true),
	};

	private final OfficeCheckBox[] chUnlow = new OfficeCheckBox[] {
		new OfficeCheckBox("Нижний предел Ia:", true),
		new OfficeCheckBox("Нижний предел Ib:", true),
		new OfficeCheckBox("Нижний предел Ic:", true),
	};

	private final OfficeCheckBox[] chUnhigh = new OfficeCheckBox[] {
		new OfficeCheckBox("Верхний предел Ia:", true),
		new OfficeCheckBox("Верхний предел Ib:", true),
		new OfficeCheckBox("Верхний предел Ic:", true),
	};

	private final OfficeCheckBox[] chInlow = new OfficeCheckBox[] {
		new OfficeCheckBox("Нижний предел Ia:", true),
		new OfficeCheckBox("Нижний предел Ib:", true),
		new OfficeCheckBox("Нижний предел Ic:", true),
	};

	private final OfficeCheckBox[] chInhigh = new OfficeCheckBox[] {
		new OfficeCheckBox("Верхний предел Ia:", true),
		new OfficeCheckBox("Верхний предел Ib:", true),
		new OfficeCheckBox("Верхний предел Ic:", true),
	};

	/**
	 * For each phase row i, column 0 holds the limit value and column 1 holds the gap. Every
	 * editor starts at 0.
	 */
	private final OfficeFloatTextEditor[][] edUlow = new OfficeFloatTextEditor[][] {
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
	};

	private final OfficeFloatTextEditor[][] edUhigh = new OfficeFloatTextEditor[][] {
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
	};

	private final OfficeFloatTextEditor[][] edIlow = new OfficeFloatTextEditor[][] {
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
	};

	private final OfficeFloatTextEditor[][] edIhigh = new OfficeFloatTextEditor[][] {
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
	};

	private final OfficeFloatTextEditor[][] edUnlow = new OfficeFloatTextEditor[][] {
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
	};

	private final OfficeFloatTextEditor[][] edUnhigh = new OfficeFloatTextEditor[][] {
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
	};

	private final OfficeFloatTextEditor[][] edInlow = new OfficeFloatTextEditor[][] {
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
	};

	private final OfficeFloatTextEditor[][] edInhigh = new OfficeFloatTextEditor[][] {
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
		{new OfficeFloatTextEditor(0f), new OfficeFloatTextEditor(0f)},
	};

	/**
	 * The object changeConfig writes into. Its setters run before the password prompt, so it
	 * already holds the edited arrays even when the prompt returns -1.
	 */
	private final ST500TmLimits limits;

	/**
	 * When mip is null, fill skips the data part and only calls checkEnable. Because every
	 * checkbox starts selected, every editor then stays enabled with value 0.
	 */
	public ST500TmLimitsDialog(ST500 mip, ImageIcon icon)
	{
		super("Параметры контроля выхода за пределы (МЭК101): МИП №" +
			  (mip != null ? mip.getSerialString() : 0), icon, true);

		this.mip = mip;
		if(mip != null) limits = (ST500TmLimits)mip.getData();
		else limits = null;

		createComponents();
		OfficeUtils.center(this);

		fill(limits);
	}

	/**
	 * Enables both editors of a row exactly when that row's checkbox is selected. Each loop runs
	 * over the checkbox array length (3), which matches the three rows of the paired editor array.
	 * All eight groups are re-evaluated on each call, whichever box changed.
	 */
	private void checkEnable()
	{
		for(int i = 0; i < chUlow.length; i++)
		{
			edUlow[i][0].setEnabled(chUlow[i].isSelected());
			edUlow[i][1].setEnabled(chUlow[i].isSelected());
		}

		for(int i = 0; i < chUhigh.length; i++)
		{
			edUhigh[i][0].setEnabled(chUhigh[i].isSelected());
			edUhigh[i][1].setEnabled(chUhigh[i].isSelected());
		}

		for(int i = 0; i < chIlow.length; i++)
		{
			edIlow[i][0].setEnabled(chIlow[i].isSelected());
			edIlow[i][1].setEnabled(chIlow[i].isSelected());
		}

		for(int i = 0; i < chIhigh.length; i++)
		{
			edIhigh[i][0].setEnabled(chIhigh[i].isSelected());
			edIhigh[i][1].setEnabled(chIhigh[i].isSelected());
		}

		for(int i = 0; i < chUnlow.length; i++)
		{
			edUnlow[i][0].setEnabled(chUnlow[i].isSelected());
			edUnlow[i][1].setEnabled(chUnlow[i].isSelected());
		}

		for(int i = 0; i < chUnhigh.length; i++)
		{
			edUnhigh[i][0].setEnabled(chUnhigh[i].isSelected());
			edUnhigh[i][1].setEnabled(chUnhigh[i].isSelected());
		}

		for(int i = 0; i < chInlow.length; i++)
		{
			edInlow[i][0].setEnabled(chInlow[i].isSelected());
			edInlow[i][1].setEnabled(chInlow[i].isSelected());
		}

		for(int i = 0; i < chInhigh.length; i++)
		{
			edInhigh[i][0].setEnabled(chInhigh[i].isSelected());
			edInhigh[i][1].setEnabled(chInhigh[i].isSelected());
		}
	}

	/**
	 * Copies low, lowGap, high and highGap of entry i into the editors of row i, and sets each
	 * checkbox from the matching attribute bit. For example, an attribute with LOW_LIM_VALID set
	 * and HIGH_LIM_VALID clear ticks the low box and clears the high box. checkEnable then
	 * disables that row's high editors. The data arrays must not have more than three entries,
	 * because each editor array has only three rows.
	 */
	private void fill(ST500TmLimits cfg)
	{
		if(cfg != null)
		{
			TmLimits[] lu = cfg.getLimitsU(), li = cfg.getLimitsI();
			TmLimits[] lun = cfg.getLimitsUn(), lin = cfg.getLimitsIn();

			// attribute bit 1 enables the low limit, bit 2 the high limit
			int i;
			for(i = 0; i < lu.length; i++)
			{
				edUlow[i][0].setFloat(lu[i].getLow());
				edUlow[i][1].setFloat(lu[i].getLowGap());
				edUhigh[i][0].setFloat(lu[i].getHigh());
				edUhigh[i][1].setFloat(lu[i].getHighGap());

				chUlow[i].setSelected((lu[i].getAttr() & TmLimits.LOW_LIM_VALID) != 0);
				chUhigh[i].setSelected((lu[i].getAttr() & TmLimits.HIGH_LIM_VALID) != 0);
			}

			for(i = 0; i < lu.length; i++)
			{
				edIlow[i][0].setFloat(li[i].getLow());
				edIlow[i][1].setFloat(li[i].getLowGap());
				edIhigh[i][0].setFloat(li[i].getHigh());
				edIhigh[i][1].setFloat(li[i].getHighGap());

				chIlow[i].setSelected((li[i].getAttr() & TmLimits.LOW_LIM_VALID) != 0);
				chIhigh[i].setSelected((li[i].getAttr() & TmLimits.HIGH_LIM_VALID) != 0);
			}

			for(i = 0; i < lin.length; i++)
			{
				edUnlow[i][0].setFloat(lun[i].getLow());
				edUnlow[i][1].setFloat(lun[i].getLowGap());
				edUnhigh[i][0].setFloat(lun[i].getHigh());
				edUnhigh[i][1].setFloat(lun[i].getHighGap());

				chUnlow[i].setSelected((lun[i].getAttr() & TmLimits.LOW_LIM_VALID) != 0);
				chUnhigh[i].setSelected((lun[i].getAttr() & TmLimits.HIGH_LIM_VALID) != 0);
			}

			for(i = 0; i < lin.length; i++)
			{
				edInlow[i][0].setFloat(lin[i].getLow());
				edInlow[i][1].setFloat(lin[i].getLowGap());
				edInhigh[i][0].setFloat(lin[i].getHigh());
				edInhigh[i][1].setFloat(lin[i].getHighGap());

				chInlow[i].setSelected((lin[i].getAttr() & TmLimits.LOW_LIM_VALID) != 0);
				chInhigh[i].setSelected((lin[i].getAttr() & TmLimits.HIGH_LIM_VALID) != 0);
			}
		}

		// Runs even when cfg is null, so the editors' enabled state always matches the checkboxes
		// once fill returns.
		checkEnable();
	}

	/**
	 * One listener shared by all 24 checkboxes. Any click re-runs checkEnable over every group.
	 */
	private final ActionListener listener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e){checkEnable();}
	};

	/**
	 * Selects the whole text when an editor gains focus, so typing replaces the old number instead
	 * of adding to it. The cast requires that every component it is attached to is a JTextField.
	 */
	private final FocusListener focuser = new FocusAdapter()
	{
		@Override
		public void focusGained(FocusEvent e)
		{
			JTextField f = (JTextField)e.getSource();
			f.setSelectionStart(0);
			f.setSelectionEnd(f.getText().length());
		}
	};

	/**
	 * Builds one titled panel with one row per checkbox: the checkbox, the value editor, a "Гап:"
	 * label and the gap editor, in columns 0 to 3. It also attaches listener and focuser. Each
	 * array should be passed only once, because a second call would add the same listeners again.
	 */
	private JComponent createLimits(String title, OfficeCheckBox[] chBox,
		OfficeFloatTextEditor[][] ed)
	{
		OfficePanel p = new OfficePanel(new GridBagLayout());
		p.setBorder(new TitledBorder(title));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady = 2; gbc.ipadx = 2;
		gbc.fill = GridBagConstraints.BOTH;
		int row = 0;
		for(int i = 0; i < chBox.length; i++, row++)
		{
			p.add(chBox[i], OfficeUtils.bc(gbc, 0, row, 1, 1, 1, 0));
			chBox[i].addActionListener(listener);

			p.add(ed[i][0], OfficeUtils.bc(gbc, 1, row, 1, 1, 1, 0));
			ed[i][0].addFocusListener(focuser);

			p.add(new JLabel("Гап:"), OfficeUtils.bc(gbc, 2, row, 1, 1, 1, 0));

			p.add(ed[i][1], OfficeUtils.bc(gbc, 3, row, 1, 1, 1, 0));
			ed[i][1].addFocusListener(focuser);
		}
		return p;
	}

	/**
	 * Lays out a two-column grid. The low-limit panel goes in column 0 and the high-limit panel in
	 * column 1 of the same row, and y moves on only after the right-hand panel. Traced: y=0 first
	 * header, 1 U, 2 separator, 3 I, 4 separator, 5 second header, 6 Un, 7 separator, 8 In, 9
	 * separator.
	 */
	private void createComponents()
	{
		OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));

		OfficePanel home = new OfficePanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady = 2; gbc.ipadx = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		int y = 0;
		home.add(new JLabel("Максимальное отклонение", SwingConstants.CENTER),
				 OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 0));

			home.add(createLimits("Контроль напряжения", chUlow, edUlow),
					 OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));

			home.add(createLimits("Контроль напряжения", chUhigh, edUhigh),
					 OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));

			home.add(new OfficeSeparator(SwingConstants.HORIZONTAL),
					 OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 1));


			home.add(createLimits("Контроль тока", chIlow, edIlow),
					 OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));

			home.add(createLimits("Контроль тока", chIhigh, edIhigh),
					 OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));

		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL),
				 OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 1));


		home.add(new JLabel("Нормальное отклонение", SwingConstants.CENTER),
				 OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 0));

			home.add(createLimits("Контроль напряжения", chUnlow, edUnlow),
					 OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));

			home.add(createLimits("Контроль напряжения", chUnhigh, edUnhigh),
					 OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));

			home.add(new OfficeSeparator(SwingConstants.HORIZONTAL),
					 OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 1));


			home.add(createLimits("Контроль тока", chInlow, edInlow),
					 OfficeUtils.bc(gbc, 0, y, 1, 1, 1, 0));

			home.add(createLimits("Контроль тока", chInhigh, edInhigh),
					 OfficeUtils.bc(gbc, 1, y++, 1, 1, 1, 0));

			home.add(new OfficeSeparator(SwingConstants.HORIZONTAL),
					 OfficeUtils.bc(gbc, 0, y++, 2, 1, 1, 1));


		cont.setBorder(new EmptyBorder(8, 4, 4, 4));

		cont.add(home, BorderLayout.CENTER);
		cont.add(createCommands(), BorderLayout.SOUTH);

		setContentPane(cont);
		// pack sizes the window from the preferred sizes of the finished layout, and the size is
		// then fixed by setResizable(false).
		pack();
		setResizable(false);
	}

	/**
	 * Help sits at the left. The glue pushes Clear, Change and Close to the right edge, with
	 * 4-pixel struts between them.
	 */
	private JComponent createCommands()
	{
		Box box = Box.createHorizontalBox();
		box.add(cmdHelp);
		box.add(Box.createHorizontalStrut(4));
		box.add(Box.createHorizontalGlue());
		box.add(cmdClear);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdChange);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdClose);

		// Closing discards nothing already sent, but it makes setVisible() return false.
		cmdClose.addActionListener(e -> { changed = false; dispose(); });

		// Sets the value and gap of every row in all eight groups to 0. The loop bounds come from
		// edUlow, so every group must keep the same 3x2 shape. The checkboxes are left unchanged,
		// and nothing is sent until Change is pressed.
		cmdClear.addActionListener(e -> {
			for(int i = 0; i < edUlow.length; i++)
			{
				for(int j = 0; j < edUlow[i].length; j++)
				{
					edUlow[i][j].setValue(0f); edUhigh[i][j].setValue(0f);
					edIlow[i][j].setValue(0f); edIhigh[i][j].setValue(0f);
					edUnlow[i][j].setValue(0f); edUnhigh[i][j].setValue(0f);
					edInlow[i][j].setValue(0f); edInhigh[i][j].setValue(0f);
				}
			}
		});

		// The dialog stays open whenever changeConfig returns null. That happens when no data was
		// loaded, when the password prompt returns -1, or when execute itself returns null.
		cmdChange.addActionListener(e -> {
			if(changeConfig() != null)
			{
				changed = true;
				dispose();
				if(changed) Common.showReport(
					"Параметры, использующиеся при контроле выхода за пределы изменены!");
			}
		});

		cmdHelp.addActionListener(e -> showHelp());


		return box;
	}

	private void showHelp()
	{
		// The help page is loaded through an absolute resource path, so the class used for
		// getResource does not change which file is found.
		ST500HtmlHelpDialog d = new ST500HtmlHelpDialog(this,
			"Параметры контроля выхода за пределы");
		d.start(ST500SetBaudRateDialog.class.getResource("/st500/html/config/limits.html"));
	}

	/**
	 * Unlike the inherited setVisible(boolean), this overload takes no argument. It calls
	 * setVisible(true) and then returns changed, which reflects the button used only if that call
	 * returns after the dialog closes.
	 */
	public boolean setVisible()
	{
		setVisible(true);
		return changed;
	}

	/**
	 * Builds an attribute mask for each phase of each group by adding LOW_LIM_VALID and/or
	 * HIGH_LIM_VALID. Each bit is added at most once per index, so the sum equals a bitwise OR.
	 * For example, a phase with both boxes ticked gets LOW_LIM_VALID + HIGH_LIM_VALID, and a phase
	 * with none ticked gets 0. Entry i of every new TmLimits array is built from row i of the
	 * editors and the mask at index i. Disabled editors are still read, so their values are
	 * written even when the limit's bit is clear.
	 */
	private ST500Packet changeConfig()
	{
		// Nothing read, nothing to write.
		if(limits == null) return null;
		int[] uAttr = new int[] {0, 0, 0};
		int[] iAttr = new int[] {0, 0, 0};
		int[] unAttr = new int[] {0, 0, 0};
		int[] inAttr = new int[] {0, 0, 0};
		for(int i = 0; i < uAttr.length; i++)
		{
			if(chUlow[i].isSelected())  uAttr[i] += TmLimits.LOW_LIM_VALID;
			if(chIlow[i].isSelected())  iAttr[i] += TmLimits.LOW_LIM_VALID;
			if(chUnlow[i].isSelected()) unAttr[i] += TmLimits.LOW_LIM_VALID;
			if(chInlow[i].isSelected()) inAttr[i] += TmLimits.LOW_LIM_VALID;
			if(chUhigh[i].isSelected())  uAttr[i] += TmLimits.HIGH_LIM_VALID;
			if(chIhigh[i].isSelected())  iAttr[i] += TmLimits.HIGH_LIM_VALID;
			if(chUnhigh[i].isSelected()) unAttr[i] += TmLimits.HIGH_LIM_VALID;
			if(chInhigh[i].isSelected()) inAttr[i] += TmLimits.HIGH_LIM_VALID;
		}

		limits.setLimitsU(new TmLimits[] {
			new TmLimits(edUlow[0][0].getFloat(), edUlow[0][1].getFloat(),
						 edUhigh[0][0].getFloat(), edUhigh[0][1].getFloat(), uAttr[0]),
			new TmLimits(edUlow[1][0].getFloat(), edUlow[1][1].getFloat(),
						 edUhigh[1][0].getFloat(), edUhigh[1][1].getFloat(), uAttr[1]),
			new TmLimits(edUlow[2][0].getFloat(), edUlow[2][1].getFloat(),
						 edUhigh[2][0].getFloat(), edUhigh[2][1].getFloat(), uAttr[2]),
		});

		limits.setLimitsI(new TmLimits[] {
			new TmLimits(edIlow[0][0].getFloat(), edIlow[0][1].getFloat(),
						 edIhigh[0][0].getFloat(), edIhigh[0][1].getFloat(), iAttr[0]),
			new TmLimits(edIlow[1][0].getFloat(), edIlow[1][1].getFloat(),
						 edIhigh[1][0].getFloat(), edIhigh[1][1].getFloat(), iAttr[1]),
			new TmLimits(edIlow[2][0].getFloat(), edIlow[2][1].getFloat(),
						 edIhigh[2][0].getFloat(), edIhigh[2][1].getFloat(), iAttr[2]),
		});

		limits.setLimitsUn(new TmLimits[] {
			new TmLimits(edUnlow[0][0].getFloat(), edUnlow[0][1].getFloat(),
						 edUnhigh[0][0].getFloat(), edUnhigh[0][1].getFloat(), unAttr[0]),
			new TmLimits(edUnlow[1][0].getFloat(), edUnlow[1][1].getFloat(),
						 edUnhigh[1][0].getFloat(), edUnhigh[1][1].getFloat(), unAttr[1]),
			new TmLimits(edUnlow[2][0].getFloat(), edUnlow[2][1].getFloat(),
						 edUnhigh[2][0].getFloat(), edUnhigh[2][1].getFloat(), unAttr[2]),
		});

		limits.setLimitsIn(new TmLimits[] {
			new TmLimits(edInlow[0][0].getFloat(), edInlow[0][1].getFloat(),
						 edInhigh[0][0].getFloat(), edInhigh[0][1].getFloat(), inAttr[0]),
			new TmLimits(edInlow[1][0].getFloat(), edInlow[1][1].getFloat(),
						 edInhigh[1][0].getFloat(), edInhigh[1][1].getFloat(), inAttr[1]),
			new TmLimits(edInlow[2][0].getFloat(), edInlow[2][1].getFloat(),
						 edInhigh[2][0].getFloat(), edInhigh[2][1].getFloat(), inAttr[2]),
		});


		// A result of -1 ends the method before anything is sent. Otherwise the password, boxed as
		// an Integer, goes first in the argument array, followed by the updated limits object, for
		// the WRITE_LIM command.
		int password = Common.getUserPassword(this);
		if(password == -1) return null;

		return ST500DataChanger.getInstance().execute(mip,
			ST500Command.WRITE_LIM, new Object[] {Integer.valueOf(password), limits});
	}
}
