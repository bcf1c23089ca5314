package st500.ems;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ST500EmsOperateColumnModel extends DefaultTableColumnModel {

	private static final long serialVersionUID = 1L;

	@Override
	public void addColumn(TableColumn tc) {
		// The time and status columns are fixed; the values get a minimum width.
		if (getColumnCount() < 2) {
			tc.setMinWidth(72);
			tc.setMaxWidth(72);
		} else {
			tc.setMinWidth(64);
		}
		super.addColumn(tc);
	}
}
