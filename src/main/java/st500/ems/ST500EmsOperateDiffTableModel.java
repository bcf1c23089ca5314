package st500.ems;

/**
 * Three rows that show one ST500EmsOperateDiffValue: its average, minimum and maximum.
 */
public class ST500EmsOperateDiffTableModel extends ST500EmsOperateTableModel {

	private static final long serialVersionUID = 1L;

	public ST500EmsOperateDiffTableModel() {
		setRowCount(3);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return ST500EmsOperateDiffValue.class;
	}
}
