package st500.exchange;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class ExchangeColumnModel extends DefaultTableColumnModel {

  private static final long serialVersionUID = 6199159789020376074L;

  private int count = 0;

  @Override
  public void addColumn(TableColumn tc) {
    // Widths go by the order columns are added: the first three are fixed at 18, 64 and 88 pixels,
    // the next two get only a minimum, and any later column keeps defaults.
    switch (count) {
      case 0:
        tc.setMinWidth(18);
        tc.setMaxWidth(18);
        break;
      case 1:
        tc.setMinWidth(64);
        tc.setMaxWidth(64);
        break;
      case 2:
        tc.setMinWidth(88);
        tc.setMaxWidth(88);
        break;
      case 3:
        tc.setMinWidth(100);
        break;
      case 4:
        tc.setMinWidth(104);
        break;
    }
    count++;
    super.addColumn(tc);
  }
}
