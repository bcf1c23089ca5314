// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui.table.multyspan;

/**
 * Cells merged into one: the first row and column given hold the merged cell.
 */
public interface CellSpan {

    void combine(int[] rows, int[] columns);
}
