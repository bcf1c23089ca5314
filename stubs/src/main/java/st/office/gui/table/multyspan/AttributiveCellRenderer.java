// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui.table.multyspan;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a cell in the colours, font and alignment that its CellAttribute holds.
 */
public class AttributiveCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalAlignment(LEADING);
        if (table.getModel() instanceof AttributiveCellTableModel) {
            CellAttribute a = ((AttributiveCellTableModel) table.getModel()).getCellAttribute();
            int c = table.convertColumnIndexToModel(column);
            if (!isSelected) {
                setBackground(a.getBackground(row, c) != null ? a.getBackground(row, c) : table.getBackground());
                setForeground(a.getForeground(row, c) != null ? a.getForeground(row, c) : table.getForeground());
            }
            if (a.getFont(row, c) != null) {
                setFont(a.getFont(row, c));
            }
            if (a.getAlignment(row, c) != null) {
                setHorizontalAlignment(a.getAlignment(row, c));
            }
        }
        return this;
    }
}
