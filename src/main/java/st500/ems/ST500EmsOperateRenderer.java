/*
 * Renders one cell from the value stored in a row: a poll row, or a statistics value that it turns
 * into the average, minimum or maximum according to the row. The view column is converted to a
 * model column to choose the field.
 */
package st500.ems;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import st.office.utils.Colors;

/**
 * Draws ST500EmsOperateValue rows, failed polls in red, and the average, minimum and maximum rows
 * of an ST500EmsOperateDiffValue.
 */
public class ST500EmsOperateRenderer extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public ST500EmsOperateRenderer() {
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		ST500EmsOperateValue v = null;
		// Rows alternate between the table background and light blue. Statistics rows are always
		// orange.
		Color bg = row % 2 == 0 ? table.getBackground() : Colors.chHARMONIOUS_BLUE_L;
		if (value instanceof ST500EmsOperateDiffValue) {
			ST500EmsOperateDiffValue d = (ST500EmsOperateDiffValue) value;
			// Row 0 shows the average, row 1 the minimum, and any other row the maximum.
			v = row == 0 ? d.getAvg() : row == 1 ? d.getMin() : d.getMax();
			bg = Colors.chHARMONIOUS_ORANGE_L;
		} else if (value instanceof ST500EmsOperateValue) {
			v = (ST500EmsOperateValue) value;
		}
		// Turning the view index into a model index keeps the fields right when the user reorders
		// columns.
		int c = table.convertColumnIndexToModel(column);
		setText(v == null ? "" : String.valueOf(v.getValueAt(c)));
		setHorizontalAlignment(c < 2 ? CENTER : RIGHT);
		setBackground(isSelected ? table.getSelectionBackground() : bg);
		// Red marks only failed poll rows. An empty statistics row before any polls keeps the
		// normal colour.
		setForeground(v != null && v.isEmpty() && !(value instanceof ST500EmsOperateDiffValue) ? Colors.clRed
				: isSelected ? table.getSelectionForeground() : table.getForeground());
		return this;
	}
}
