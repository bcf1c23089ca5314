// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui.table.multyspan;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * A table that draws merged cells as one: each merged cell is painted once, over the room of all
 * the cells it covers.
 */
public class MultiSpanCellTable extends JTable {

    private static final long serialVersionUID = 1L;

    public MultiSpanCellTable(AttributiveCellTableModel model) {
        super(model);
        setUI(new MultiSpanCellTableUI());
        getTableHeader().setReorderingAllowed(false);
        setCellSelectionEnabled(true);
    }

    private CellAttribute attribute() {
        return ((AttributiveCellTableModel) getModel()).getCellAttribute();
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        if (row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
            return super.getCellRect(row, column, includeSpacing);
        }
        int[] s = attribute().getSpan(row, convertColumnIndexToModel(column));
        Rectangle r = super.getCellRect(s[0], s[1], includeSpacing);
        for (int i = 1; i < s[2]; i++) {
            r.height += getRowHeight(s[0] + i);
        }
        for (int j = 1; j < s[3]; j++) {
            r.width += getColumnModel().getColumn(s[1] + j).getWidth();
        }
        return r;
    }

    private class MultiSpanCellTableUI extends BasicTableUI {

        @Override
        public void paint(Graphics g, JComponent c) {
            Rectangle clip = g.getClipBounds();
            for (int row = 0; row < getRowCount(); row++) {
                for (int column = 0; column < getColumnCount(); column++) {
                    int[] s = attribute().getSpan(row, convertColumnIndexToModel(column));
                    if (s[0] != row || s[1] != column) {
                        continue;
                    }
                    Rectangle r = getCellRect(row, column, true);
                    if (clip != null && !r.intersects(clip)) {
                        continue;
                    }
                    g.setColor(getGridColor());
                    g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                    Rectangle inner = getCellRect(row, column, false);
                    rendererPane.paintComponent(g, prepareRenderer(getCellRenderer(row, column), row, column),
                            MultiSpanCellTable.this, inner.x, inner.y, inner.width, inner.height, true);
                }
            }
            rendererPane.removeAll();
        }
    }
}
