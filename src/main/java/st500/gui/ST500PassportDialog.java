/*
 * Shows a meter passport in a fixed-size two-column table. The model Pdm supplies the parameter
 * names in the first column and stores the values in the second. Pcm pins each column's width as
 * the table adds it, and Rnd paints the rows in alternating colours. The constructor builds and
 * packs the layout, then centres the dialog, and only then writes the passport values into the
 * value column.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeScrollPane;
import st.office.gui.OfficeTable;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.common.TimeUtils;

import st500.ST500Utils;
import st500.protocol.data.ST500Passport;
import st500.utils.Common;

public class ST500PassportDialog extends OfficeDialog
{
	private static final long serialVersionUID = -4023832066799714272L;
	
	/**
	 * Row indexes into Pdm.pt, so they must follow the order of those labels; for example, row 3
	 * is the production-time label.
	 */
	private static final int PASS_SN_ROW = 0;
	private static final int PASS_MODEL_ROW = 1;
	private static final int PASS_VERSION_ROW = 2;
	private static final int PASS_MADE_DATE_ROW = 3;
	private static final int PASS_PSI_DATE_ROW = 4;
	
	 
	private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
	
	private final Pdm model = new Pdm();
	private final Pcm cmodel = new Pcm();
	/**
	 * The table gets its own column model, so Pcm sees each column as the table creates it from
	 * Pdm.
	 */
	private final OfficeTable table = new OfficeTable(model, cmodel);
	

	public ST500PassportDialog(ST500Passport passport, ImageIcon icon)
	{
		super("Паспортные данные: МИП №" + passport.getSerialString(), icon, true);
		
		// The layout is built and packed before centring, so the dialog is centred at its final
		// size.
		createComponents();
		
		OfficeUtils.center(this);
		
		fill(passport);
	}
	
	
	/**
	 * Writes only into column 1, because Pdm.getValueAt answers column 0 from the label array. A
	 * null passport or a serial of -1 leaves every value blank, and a missing date shows the word
	 * for absent instead of a formatted date.
	 */
	private void fill(ST500Passport pass)
	{
		if (pass != null && pass.getSerial() != -1L)
		{
			table.setValueAt(ST500Utils.getSerialString(pass.getSerial()), PASS_SN_ROW, 1);
			table.setValueAt(pass.getShildick(), PASS_MODEL_ROW, 1);
			table.setValueAt(pass.getVersion(), PASS_VERSION_ROW, 1);
			
			Date date = pass.getMadeDate();
			
			if (date != null)
				table.setValueAt(TimeUtils.formatDate(date, true), PASS_MADE_DATE_ROW, 1);
			else
				table.setValueAt("отсутствует", PASS_MADE_DATE_ROW, 1);
			
			date = pass.getVerifyDate();
			
			if (date != null)
				table.setValueAt(TimeUtils.formatDate(date, true), PASS_PSI_DATE_ROW, 1);
			else
				table.setValueAt("отсутствует", PASS_PSI_DATE_ROW, 1);
		}
	}
	

	private JComponent createCommands()
	{
		Box box = Box.createHorizontalBox();

		box.add(Box.createHorizontalGlue());
		box.add(cmdClose);

		cmdClose.addActionListener(e -> dispose());

		return box;
	}
	
	
	private void createComponents()
	{
		OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
		OfficeScrollPane jsp = new OfficeScrollPane(table);

		OfficeUtils.setupJTable(table);
		
		// Registered for Object, so every cell, labels and values alike, is painted by Rnd.
		table.setDefaultRenderer(Object.class, new Rnd());
		
		Dimension size = table.getPreferredScrollableViewportSize();
		
		size.height = model.getRowCount() * table.getRowHeight();
		size.width = cmodel.getTotalColumnWidth();

		cont.setBorder(new EmptyBorder(12, 4, 4, 4));
		cont.add(jsp, BorderLayout.CENTER);
		cont.add(createCommands(), BorderLayout.SOUTH);
		
		setContentPane(cont);
		pack();
		
		setResizable(false);
	}
	

	static class Pdm extends DefaultTableModel
	{
		/**
		 * One label per row, and the array length sets the row count passed to the superclass:
		 * five here.
		 */
		static String[] pt = { "Серийный номер",
		   					   "Модель",
		   					   "Версия ПО",
		   					   "Время производства счётчика",
		   					   "Время последней поверки счётчика"
		};
		
		public Pdm()
		{
			super(pt.length, 2);
		}
		
		private static final String[] HEADERS = { "Параметр", "Значение" };
		private static final long serialVersionUID = 7479011042192902785L;
		
		@Override
		public String getColumnName(int col)
		{
			return HEADERS[col];
		}
		
		@Override
		public Object getValueAt(int row, int column)
		{
			// Column 0 ignores stored data and returns the label, so setValueAt on column 0 has no
			// visible effect.
			return column == 0 ? pt[row] : super.getValueAt(row, column);
		}
		
		@Override
		public int getColumnCount()
		{
			return HEADERS.length;
		}
		
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	}
	
	
	static class Pcm extends DefaultTableColumnModel
	{
		private static final long serialVersionUID = 6199159789020376074L;
		
		/**
		 * Counts addColumn calls and is never reset, so only the first two columns ever added get
		 * fixed widths of 500 and 200. Any later column, including one recreated after a model
		 * structure change, keeps the default width.
		 */
		private int count = 0;
		
		@Override
		public void addColumn(TableColumn tc)
		{
			switch (count)
			{
				case 0:
					// Setting equal minimum and maximum widths pins the column, so the user cannot
					// resize it.
					tc.setMinWidth(500);
					tc.setMaxWidth(500);
					break;
					
				case 1:
					tc.setMinWidth(200);
					tc.setMaxWidth(200);
					break;
			}
			
			count++;
			
			super.addColumn(tc);
		}
	}
	

	static class Rnd extends JLabel implements TableCellRenderer
	{
		private static final long serialVersionUID = 3937964744062014841L;

		public static final ImageIcon iconTcp = Common.getIcon("small/briefcase-small.png");
		
		public Rnd()
		{
			setHorizontalAlignment(JLabel.LEFT);
			setOpaque(true);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Column 0 uses the red pair and column 1 the blue pair, alternating by row parity:
			// row 0 gets the base shade and row 1 the lighter one.
			Color bg = column == 0 ?
					(row % 2 == 0 ? Colors.chHARMONIOUS_RED : Colors.chHARMONIOUS_RED_L) :
					(row % 2 == 0 ? Colors.chHARMONIOUS_BLUE : Colors.chHARMONIOUS_BLUE_L);
			
			// A null value, as in an unfilled value cell, blanks both text and icon, so the shared
			// label does not keep the previous cell's content.
			if (value != null)
			{
				switch (column)
				{
					case 0:
						setText(value.toString());
						setIcon(iconTcp);
						setHorizontalAlignment(JLabel.LEFT);
						break;

					case 1:
						setText(value.toString());
						setIcon(null);
						setHorizontalAlignment(JLabel.LEFT);
						break;
						
					default:
						setText("?");
						setIcon(null);
						break;
				}
			}
			else
			{
				setText("");
				setIcon(null);
			}

			// Selection colours take precedence over the striped background.
			if (isSelected)
			{
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			}
			else
			{
				setBackground(bg);
				setForeground(table.getForeground());
			}

			return this;
		}
	}
}
