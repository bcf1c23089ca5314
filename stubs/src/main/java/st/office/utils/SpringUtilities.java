// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.utils;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities {

    /**
     * Lays out the first rows * cols children of a SpringLayout container as a grid, each column
     * as wide as its widest cell and each row as high as its highest, starting at (x, y) with the
     * given gaps.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int x, int y, int xPad, int yPad) {
        SpringLayout layout = (SpringLayout) parent.getLayout();
        Spring left = Spring.constant(x);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                width = Spring.max(width, layout.getConstraints(cell(parent, r, c, cols)).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints k = layout.getConstraints(cell(parent, r, c, cols));
                k.setX(left);
                k.setWidth(width);
            }
            left = Spring.sum(left, Spring.sum(width, Spring.constant(xPad)));
        }
        Spring top = Spring.constant(y);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, layout.getConstraints(cell(parent, r, c, cols)).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints k = layout.getConstraints(cell(parent, r, c, cols));
                k.setY(top);
                k.setHeight(height);
            }
            top = Spring.sum(top, Spring.sum(height, Spring.constant(yPad)));
        }
        SpringLayout.Constraints p = layout.getConstraints(parent);
        p.setConstraint(SpringLayout.SOUTH, top);
        p.setConstraint(SpringLayout.EAST, left);
    }

    private static Component cell(Container parent, int row, int col, int cols) {
        return parent.getComponent(row * cols + col);
    }
}
