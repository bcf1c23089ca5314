// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui.table.multyspan;

import javax.swing.table.DefaultTableModel;

/**
 * A table model that keeps a CellAttribute for its cells. Its size is fixed when it is made.
 */
public class AttributiveCellTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    private final CellAttribute cellAttribute;

    public AttributiveCellTableModel(int rows, int columns) {
        super(rows, columns);
        cellAttribute = new CellAttribute(rows, columns);
    }

    public CellAttribute getCellAttribute() {
        return cellAttribute;
    }
}
