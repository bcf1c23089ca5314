// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui.table.multyspan;

import java.awt.Font;

public interface CellFont {

    void setFont(Font font, int[] rows, int[] columns);
}
