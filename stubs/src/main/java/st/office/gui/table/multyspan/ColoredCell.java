// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui.table.multyspan;

import java.awt.Color;

public interface ColoredCell {

    void setBackground(Color color, int[] rows, int[] columns);

    void setForeground(Color color, int[] rows, int[] columns);
}
