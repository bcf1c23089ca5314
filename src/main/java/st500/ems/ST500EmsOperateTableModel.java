package st500.ems;

import javax.swing.table.DefaultTableModel;

/**
 * Rows of ST500EmsOperateValue, newest first. Each row holds its value in column 0, and every
 * column returns that value; the renderer picks the field.
 */
public class ST500EmsOperateTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	@Override
	public String getColumnName(int col) {
		return ST500EmsOperateValue.COLUMNS[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return ST500EmsOperateValue.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return super.getValueAt(row, 0);
	}

	@Override
	public int getColumnCount() {
		return ST500EmsOperateValue.COLUMNS.length;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
