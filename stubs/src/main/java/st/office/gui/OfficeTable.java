// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class OfficeTable extends JTable {

    private static final long serialVersionUID = 1L;

    public OfficeTable(TableModel model) {
        super(model);
    }

    /**
     * The columns come from the model into the given column model, which sets their widths as
     * they are added.
     */
    public OfficeTable(TableModel model, TableColumnModel columns) {
        super(model, columns);
        setAutoCreateColumnsFromModel(true);
    }
}
