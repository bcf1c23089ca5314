// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui.table.multyspan;

public interface CellAlignment {

    /**
     * alignment is a SwingConstants horizontal alignment.
     */
    void setAlignment(int alignment, int[] rows, int[] columns);
}
