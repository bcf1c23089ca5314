// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui.table.multyspan;

import java.awt.Color;
import java.awt.Font;

/**
 * The colours, fonts, alignments and spans of the cells of a table. A merged cell's first cell
 * keeps its size in rows and columns; each cell it covers keeps its distance back to it, as
 * negative numbers.
 */
public class CellAttribute implements CellSpan, ColoredCell, CellFont, CellAlignment {

    private final int[][][] span;
    private final Color[][] background;
    private final Color[][] foreground;
    private final Font[][] font;
    private final Integer[][] alignment;

    public CellAttribute(int rows, int columns) {
        span = new int[rows][columns][];
        background = new Color[rows][columns];
        foreground = new Color[rows][columns];
        font = new Font[rows][columns];
        alignment = new Integer[rows][columns];
        for (int[][] row : span) {
            for (int c = 0; c < columns; c++) {
                row[c] = new int[] {1, 1};
            }
        }
    }

    @Override
    public void combine(int[] rows, int[] columns) {
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < columns.length; j++) {
                span[rows[i]][columns[j]] = new int[] {-i, -j};
            }
        }
        span[rows[0]][columns[0]] = new int[] {rows.length, columns.length};
    }

    /**
     * Rows and columns of the merged cell that the cell belongs to: {row, column, rows, columns}.
     */
    public int[] getSpan(int row, int column) {
        int[] s = span[row][column];
        if (s[0] > 0) {
            return new int[] {row, column, s[0], s[1]};
        }
        int[] first = span[row + s[0]][column + s[1]];
        return new int[] {row + s[0], column + s[1], first[0], first[1]};
    }

    private static <T> void set(T[][] target, T value, int[] rows, int[] columns) {
        for (int r : rows) {
            for (int c : columns) {
                target[r][c] = value;
            }
        }
    }

    @Override
    public void setBackground(Color color, int[] rows, int[] columns) {
        set(background, color, rows, columns);
    }

    @Override
    public void setForeground(Color color, int[] rows, int[] columns) {
        set(foreground, color, rows, columns);
    }

    @Override
    public void setFont(Font f, int[] rows, int[] columns) {
        set(font, f, rows, columns);
    }

    @Override
    public void setAlignment(int a, int[] rows, int[] columns) {
        set(alignment, a, rows, columns);
    }

    public Color getBackground(int row, int column) {
        return background[row][column];
    }

    public Color getForeground(int row, int column) {
        return foreground[row][column];
    }

    public Font getFont(int row, int column) {
        return font[row][column];
    }

    public Integer getAlignment(int row, int column) {
        return alignment[row][column];
    }
}
