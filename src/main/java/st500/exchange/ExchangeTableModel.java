package st500.exchange;

import javax.swing.table.DefaultTableModel;

public class ExchangeTableModel extends DefaultTableModel {

  private static final String[] HEADERS = {"", "Время", "Адрес", "Команда", "Статус"};

  @Override
  public String getColumnName(int col) {
    return HEADERS[col];
  }

  @Override
  public Class<?> getColumnClass(int col) {
    // Every column reports ExchangeItem so a renderer for that class can draw all cells.
    return ExchangeItem.class;
  }

  @Override
  public Object getValueAt(int row, int column) {
    // Only column 0 holds data; every column returns the whole row item.
    return super.getValueAt(row, 0);
  }

  @Override
  public int getColumnCount() {
    return HEADERS.length;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }
}
