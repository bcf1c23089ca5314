package st500.exchange;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import st.office.utils.Colors;

import st500.utils.Common;

public class ExchangeItemRenderer extends JLabel implements TableCellRenderer {

  private static final long serialVersionUID = -6017622120402481472L;
  public static final ImageIcon REQUEST = Common.getIcon("small/request.png");
  public static final ImageIcon RESPONCE = Common.getIcon("small/responce.png");

  /**
   * A JLabel paints its background only when opaque, and the row striping needs that.
   */
  public ExchangeItemRenderer() {
    setHorizontalAlignment(LEFT);
    setOpaque(true);
  }

  @Override
  public Component getTableCellRendererComponent(
      JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // The item is read from column 0 for every cell; the column index only picks which field is
    // shown.
    final ExchangeItem item = (ExchangeItem) (table.getValueAt(row, 0));
    // Selection takes precedence; otherwise even rows use the table background and odd rows the
    // light blue stripe.
    Color bg =
        isSelected
            ? table.getSelectionBackground()
            : row % 2 == 0 ? table.getBackground() : Colors.chHARMONIOUS_BLUE_L;
    Color fg = isSelected ? table.getSelectionForeground() : table.getForeground();
    if (item != null) {
      if (!item.isOk()) {
        // Failed entries stay red even in a selected row.
        fg = Colors.clRed;
      }

      switch (column) {
        case 0:
          // One label draws every cell, so each branch sets alignment and icon itself, or values
          // from the previous cell would carry over.
          setHorizontalAlignment(LEFT);
          setText("" + item.getNum());
          setIcon(item.isResponce() ? RESPONCE : REQUEST);
          break;
        case 1:
          setHorizontalAlignment(CENTER);
          setIcon(null);
          setText(item.getTimeStr());
          break;
        case 2:
          setHorizontalAlignment(CENTER);
          setIcon(null);
          setText(item.getAddress());
          break;
        case 3:
          setText(item.getMessage());
          setHorizontalAlignment(LEFT);
          setIcon(null);
          break;
        case 4:
          setText(item.getData());
          setHorizontalAlignment(LEFT);
          setIcon(null);
          break;
        default:
          setText("");
          setIcon(null);
          break;
      }
    } else {
      setText("");
      setIcon(null);
    }
    setBackground(bg);
    setForeground(fg);
    return this;
  }
}
