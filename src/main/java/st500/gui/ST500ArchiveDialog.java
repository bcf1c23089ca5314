/*
 * Shows one archive of an ST500 device in a modal table, filling it while records are read over a
 * serial port or over UDP. The constructor builds a row model and a column model from the archive
 * index. When a device is given, it opens a second modal dialog whose background worker requests
 * pages of records by sequence number and publishes each page to the table on the event thread.
 * Each table row holds a single record object, and the renderer derives every column's text from
 * it. The device object is shared state: the worker stores the last command, the error message,
 * the sent data and the final packet on it.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeScrollPane;
import st.office.gui.OfficeTable;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.common.IoUtils;
import st.utils.common.NumberUtils;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;
import st500.ST500ConfigProperties;
import st500.ST500SerialPort;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.protocol.data.ST500Archive;
import st500.utils.Common;

/**
 * Диалоговое окно для чтения/отображения архивов.
 * @see Pcm
 * @see Pdm
 */
public class ST500ArchiveDialog extends OfficeDialog {
	private static final long serialVersionUID = -4023832066799714272L; 

	/**
	 * Used by the loader for read errors and for counts of records added to the table.
	 */
	private static final Logger LOG = Logger.getLogger(DataLoader.class);
	private static final ImageIcon ICON = Common.getIcon("Download.png");
	/**
	 * Bold font for the title line of the loading dialog.
	 */
	private static final Font BOLD = new Font("Tahoma", Font.BOLD, 12);

	private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
	private final OfficeCommandButton cmdSave = new OfficeCommandButton(" Сохранить ", Common.getSaveIcon());
	/**
	 * Row model: each row stores one archive record, which every column of that row reads.
	 */
	private final Pdm model;
	/**
	 * Sets column widths in the order columns are added, with rules that depend on the archive
	 * type.
	 */
	private final Pcm cmodel;
	private final OfficeTable table;
	/**
	 * Selects the headers and column widths, and is sent in every request as the archive to read.
	 */
	private final int archiveIndex;
	private final ST500 mip;

	/**
	 * Конструктор.
	 * @param mip - устройство, архив которого читается
	 * @param archiveIndex - тип архива
	 * @param icon - иконка архива
	 */
	public ST500ArchiveDialog(ST500 mip, int archiveIndex, ImageIcon icon) {
		// The title shows the archive index plus one, so index 0 appears as number 1, and it
		// includes the serial string only when a device is given.
		super("A\u0440\u0445\u0438\u0432 №" + (archiveIndex + 1) + ", МИП №" + (mip != null ? mip.getSerialString() : ""), icon, true);
		this.mip = mip;
		this.archiveIndex = archiveIndex;
		model = new Pdm(archiveIndex);
		cmodel = new Pcm(archiveIndex);
		table = new OfficeTable(model, cmodel);
		createComponents();
		OfficeUtils.center(this);
		// Without a device the constructor neither loads data nor shows the dialog.
		if(mip != null) start();
	}

	/**
	 * load returns only after its modal progress dialog closes, so the table is already filled
	 * when this modal dialog becomes visible.
	 */
	private void start() {
		new DataLoader().load();
		setVisible(true);
	}
	
	private JComponent createCommands() {
		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(cmdSave);
		cmdSave.addActionListener(e -> save());
		box.add(Box.createHorizontalStrut(2));
		box.add(cmdClose);
		cmdClose.addActionListener(e -> dispose());
		return box;
	}
	
	/**
	 * Exports the table as semicolon-separated text built through the table's own renderer, so the
	 * file matches what is shown. An empty table produces a warning and no file, and a null writer
	 * from the save prompt writes nothing.
	 */
	private void save() {
		int rows = model.getRowCount();
		if(rows == 0) {
			JOptionPane.showMessageDialog(this, "Таблица данных пуста, спасать нечего!", "Warnig", JOptionPane.WARNING_MESSAGE);
			return;
		}
		PrintWriter printer = IoUtils.showSave(cmdSave, "MS Excel csv file (*.csv)", "csv",  Common.getIcon("blue-document-excel-csv.png"));
		if(printer != null) {
			int cols = model.getColumnCount();
			// The cast depends on createComponents having installed Rnd as the default renderer
			// for Object.
			Rnd rnd = (Rnd) table.getDefaultRenderer(Object.class);
			for(int i = 0; i < cols; i++) printer.print(model.getColumnName(i) + ";");
			printer.print("\n");
			for(int i = 0; i < rows; i++) {
				// The model returns the same record for every column, so the record is read once
				// and passed with each column index to let the renderer pick the field.
				Object o = model.getValueAt(i, 0);
				for(int c = 0; c < cols; c++) {
					// Cells are rendered as unselected and unfocused and only their text is kept,
					// so status icons do not appear in the file. Every field, including the last,
					// ends with ';'.
					printer.print(((JLabel) rnd.getTableCellRendererComponent(table, o, false, false, i, c)).getText() + ";");
				}
				printer.print("\n");
			}
			printer.close();
			JOptionPane.showMessageDialog(this, "Данные сохранены в файл.", "Info", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	private void createComponents() {
		OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
		OfficeScrollPane jsp = new OfficeScrollPane(table);
		OfficeUtils.setupJTable(table);
		// Because getColumnClass always returns Object, this one renderer draws every column.
		table.setDefaultRenderer(Object.class, new Rnd());
		Dimension d = table.getPreferredScrollableViewportSize();
		// The viewport is sized to show 20 rows and the summed widths of all columns.
		d.height = 20 * table.getRowHeight();
		d.width = table.getColumnModel().getTotalColumnWidth();
		table.setPreferredScrollableViewportSize(d);
		cont.setBorder(new EmptyBorder(12, 4, 4, 4));
	    cont.add(jsp, BorderLayout.CENTER);
	    cont.add(createCommands(), BorderLayout.SOUTH);
	    setContentPane(cont);
	    pack();
	    setResizable(true);
	}
	
	/**
	 * Класс - модель таблицы.
	 * @see DefaultTableModel
	 */
	static class Pdm extends DefaultTableModel {
		/**
		 * The array length is the column count, so an unknown archive type yields a table with no
		 * columns.
		 */
		private final String[] headers;
		
		/**
		 * Конструктор.
		 * @param ind - тип архива
		 */
		public Pdm(int ind) {
			// Headers are chosen per archive type. The two TS kinds share one layout and the three
			// log archives share another. The energy layout has no time column, so its counters
			// start at column 2.
			switch(ind) {
			case ST500Archive.ARCH_IND_TS:
			case ST500Archive.ARCH_IND_SW_TS:
				headers = new String[] {"\u2116", "SQN", "\u0412\u0440\u0435\u043C\u044F", "\u0421\u043E\u0441\u0442\u043E\u044F\u043D\u0438\u0435", "\u0418\u0437\u043C\u0435\u043D\u0435\u043D\u0438\u0435"}; // СОСТОЯНИЕ ИЗМЕНЕНИЕ
				break;
			case ST500Archive.ARCH_IND_TIT:
				headers = new String[] {"\u2116", "SQN", "\u0412\u0440\u0435\u043C\u044F", "V1", "V2", "V3", "V4", "V5", "V6"};
				break;
			case ST500Archive.ARCH_IND_TU:
				headers = new String[] {"\u2116", "SQN", "\u0412\u0440\u0435\u043C\u044F", "\u041A\u043E\u043C\u0430\u043D\u0434\u0430", "\u2116 \u0422\u0423", "\u041A\u0430\u043D\u0430\u043B"}; // НОМЕР ТУ КАНАЛ
				break;
			case ST500Archive.ARCH_IND_LOG_1:
			case ST500Archive.ARCH_IND_LOG_2:
			case ST500Archive.ARCH_IND_LOG_3:
				headers = new String[] {"\u2116", "SQN", "\u0412\u0440\u0435\u043C\u044F", "\u0421\u043E\u0431\u044B\u0442\u0438\u0435", "\u0414\u0430\u043D\u043D\u044B\u0435"}; // СОБЫТИЕ ДАННЫЕ
				break;
			case ST500Archive.ARCH_IND_ENERGY:
				headers = new String[] {"\u2116", "SQN", "EA+", "ERL+", "ERC+", "EA-", "ERL-", "ERC-"};
				break;
			default: // неизвестный тип архива
				headers = new String[] {};
				break;
			}			
		}
		
		@Override
		public String getColumnName(int col) {
			// col must lie within headers, otherwise an ArrayIndexOutOfBoundsException is thrown.
			return headers[col];
		}

		@Override
		public Class getColumnClass(int col) {
			return Object.class;
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			// Rows are added as one-element arrays, so every column returns the record stored in
			// column 0.
			return super.getValueAt(row, 0);
		}

		@Override
		public int getColumnCount() {
			// Uses the header count rather than the width of the stored rows, which is always one.
			return headers.length;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
		
	}
	
	/**
	 * Класс - модель колонок таблицы.
	 * @see DefaultTableColumnModel
	 */
	static class Pcm extends DefaultTableColumnModel {
		private static final long serialVersionUID = 6199159789020376074L;

		/**
		 * The number of columns added so far, which picks the width rule. It only ever grows, so
		 * widths follow the order in which columns are added.
		 */
		private int count = 0;
		private final int archiveIndex;
		
		/**
		 * Конструктор.
		 * @param archiveIndex - тип архива
		 */
		public Pcm(int archiveIndex) {
			super();
			this.archiveIndex = archiveIndex;
		}
		
		@Override
		public void addColumn(TableColumn tc) {
			switch(count) {
			case 0:
				   // Column 0, the row number with its icon, is fixed at 40 pixels, and column 1,
				   // the SQN, at 64 pixels.
				   tc.setMinWidth(40);
				   tc.setMaxWidth(40);
				   break;
			case 1:
				   tc.setMinWidth(64);
				   tc.setMaxWidth(64);
				   break;
			case 2:
				   // In the energy archive column 2 holds a counter rather than a time, so it gets
				   // the narrower width.
				   if(archiveIndex == ST500Archive.ARCH_IND_ENERGY) tc.setMinWidth(80);
				   else tc.setMinWidth(160);
				   break;
			default: 
				   // Numeric value columns of TIT and energy archives need less room than text
				   // columns.
				   if(archiveIndex == ST500Archive.ARCH_IND_ENERGY || archiveIndex == ST500Archive.ARCH_IND_TIT) tc.setMinWidth(80);
				   else tc.setMinWidth(180);
				   break;
			}
			count++;
			// Widths are set before the column is handed to the parent model.
			super.addColumn(tc);
		}
		
	}
	
	/**
	 * Класс - отрисовщик данных в таблицы.
	 * @see JLabel
	 * @see TableCellRenderer
	 */
	static class Rnd extends JLabel implements TableCellRenderer {
		private static final long serialVersionUID = 3937964744062014841L;

		private static final ImageIcon ICON_ON = Common.getIcon("small/heart-small.png");
		private static final ImageIcon ICON_OFF = Common.getIcon("small/heart-small-empty.png");
		
		/**
		 * Конструктор.
		 */
		public Rnd() {
		    super();
		    initialize();
		}
	
		private void initialize() {
			// A JLabel is not opaque by default, and without this the striped and selection
			// backgrounds would not be painted.
			setOpaque(true);
		    setFont(new Font("Monospaced", Font.PLAIN, 12));
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Rows alternate colors: row 0 gets the first shade, row 1 the lighter one, and so on.
			Color bg = row % 2 == 0 ? Colors.chHARMONIOUS_BLUE : Colors.chHARMONIOUS_BLUE_L;
			if(value != null) {
				// Dispatches on the record's runtime type. A null value or an unknown type leaves
				// the cell blank with no icon.
				if(value instanceof ST500Archive.TsArchRecord) render((ST500Archive.TsArchRecord) value, row, column);
				else if(value instanceof ST500Archive.SwTsArchRecord) render((ST500Archive.TsArchRecord) value, row, column);
				else if(value instanceof ST500Archive.TitArchRecord) render((ST500Archive.TitArchRecord) value, row, column);
				else if(value instanceof ST500Archive.TuArchRecord) render((ST500Archive.TuArchRecord) value, row, column);
				else if(value instanceof ST500Archive.LogArchRecord) render((ST500Archive.LogArchRecord) value, row, column);
				else if(value instanceof ST500Archive.EnArchRecord) render((ST500Archive.EnArchRecord) value, row, column);
				else {
					setText("");
					setIcon(null);
				}
			}
			else {
				setText("");
				setIcon(null);
			}
	        // Selection colors replace the stripe colors.
	        if(isSelected) {
	            setBackground(table.getSelectionBackground());
	            setForeground(table.getSelectionForeground());
	        } else {
	            setBackground(bg);
	            setForeground(table.getForeground());
	        }
	        // The same label instance is reused for every cell, so each branch must set both text
	        // and icon, or a previous cell's icon would show through.
	        return this;
		}
		
		private void render(final ST500Archive.TsArchRecord o, final int row, final int column) {
			switch(column) {
			case 0:
				// The icon shows whether the record's timestamp is valid. The text is the
				// one-based row number, so row 0 shows "1".
				setIcon(o.getTs().isValid() ? ICON_ON : ICON_OFF);
				setText("" + (row+1));
				setHorizontalAlignment(SwingConstants.LEFT);
				break;
			case 1:
				setText("" + o.getSqn());
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 2:
				// An invalid timestamp is shown as "-".
				setText(o.getTs().isValid() ? o.getTs().toString() : "-");
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 3:
				// The state and changed masks are printed as 16-digit binary strings.
				setText(NumberUtils.toBinaryString(o.getState(), 16));
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 4:
				setText(NumberUtils.toBinaryString(o.getChanged(), 16));
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			default:
			setText("");
				setIcon(null);
				break;
			}
		}

		private void render(final ST500Archive.TitArchRecord o, final int row, final int column) {
			switch(column) {
			case 0:
				setIcon(o.getTs().isValid() ? ICON_ON : ICON_OFF);
				setText("" + (row+1));
				setHorizontalAlignment(SwingConstants.LEFT);
				break;
			case 1:
				setText("" + o.getSqn());
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 2:
				setText(o.getTs().isValid() ? o.getTs().toString() : "-");
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 3: // V1
			case 4: // V2
			case 5: // V3 
			case 6: // V4 
			case 7: // V5
			case 8: // V6
				// Column 3 maps to value index 0 and column 8 to index 5. Each value is printed
				// with three decimals, and a locale decimal comma becomes a dot, so 1.5 always
				// appears as "1.500".
				setText(String.format("%.3f", o.getVal()[column - 3]).replace(",", "."));
				setHorizontalAlignment(SwingConstants.RIGHT);
				setIcon(null);
				break;
			default:
				setText("");
				setIcon(null);
				break;
			}
		}

		private void render(final ST500Archive.TuArchRecord o, final int row, final int column) {
			switch(column) {
			case 0:
				setIcon(o.getTs().isValid() ? ICON_ON : ICON_OFF);
				setText("" + (row+1));
				setHorizontalAlignment(SwingConstants.LEFT);
				break;
			case 1:
				setText("" + o.getSqn());
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 2:
				setText(o.getTs().isValid() ? o.getTs().toString() : "-");
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 3:
				// Shows the command in two-digit hex and then one of two words, chosen by bit 0.
				// For example, 0x03 gets the first word and 0x02 the second. The %5s pads the word
				// to a width of five.
				setText(String.format("(0x%02X) %5s", o.getCmd(), (o.getCmd() & 0x01) != 0 ? "\u0412\u041A\u041B" : "\u0412\u042B\u041A\u041B")); // ВКЛ ВЫКЛ
				setHorizontalAlignment(SwingConstants.RIGHT);
				setIcon(null);
				break;
			case 4:
				setText("" + o.getInd());
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 5:
				setText("" + o.getChan());
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			default:
				setText("");
				setIcon(null);
				break;
			}
		}
		
		private void render(final ST500Archive.LogArchRecord o, final int row, final int column) {
			switch(column) {
			case 0:
				setIcon(o.getTs().isValid() ? ICON_ON : ICON_OFF);
				setText("" + (row+1));
				setHorizontalAlignment(SwingConstants.LEFT);
				break;
			case 1:
				setText("" + o.getSqn());
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 2:
				setText(o.getTs().isValid() ? o.getTs().toString() : "-");
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 3:
				setText(o.getEventName());
				setHorizontalAlignment(SwingConstants.LEFT);
				setIcon(null);
				break;
			case 4:
				setText(o.getData().toString());
				setHorizontalAlignment(SwingConstants.LEFT);
				setIcon(null);
				break;
			default:
				setText("");
				setIcon(null);
				break;
			}
		}

		private void render(final ST500Archive.EnArchRecord o, final int row, final int column) {
			switch(column) {
			case 0:	
				// Energy records carry no timestamp, so the filled icon is always shown.
				setIcon(ICON_ON);
				setText("" + (row+1));
				setHorizontalAlignment(SwingConstants.LEFT);
				break;
			case 1:
				setText("" + o.getSqn());
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				break;
			case 2: // EA+
			case 3: // ERL+
			case 4: // ERC+  
			case 5: // EA-
			case 6: // ERL-
			case 7: // ERC-
				// Column 2 maps to counter index 0 and column 7 to index 5.
				setText("" + o.getCnt()[column - 2]);
				setHorizontalAlignment(SwingConstants.RIGHT);
				setIcon(null);
				break;
			default:
				setText("");
				setIcon(null);
				break;
			}
		}
		
	}
	
	/**
	 * Modal progress dialog that runs the worker. Its load method blocks the caller until the
	 * worker finishes or the dialog is closed.
	 */
	class DataLoader extends OfficeDialog {
	   private Loader loader = null;
	   
	   private final JLabel lbTitle = new JLabel("Запрос выполняется, пожалуйста, подождите....");
	   private final JLabel lbProgress = new JLabel("Запрос выполняется, пожалуйста, подождите....");
	   private final JProgressBar pbProgress = new JProgressBar();
	   
	   protected DataLoader() {
		  super("Загрузка архивов...", ICON, true);
		  initialize();
		  OfficeUtils.center(this);
	   }
	   
	   private void initialize() {
		  OfficePanel p = new OfficePanel(new BorderLayout(2, 2));
		  p.setBorder(new EmptyBorder(12, 4, 4, 4));
		  lbTitle.setFont(BOLD);
		  Dimension d = lbTitle.getPreferredSize();
		  d.width *= 2;
		  p.add(lbTitle, BorderLayout.NORTH);
		  p.add(lbProgress, BorderLayout.CENTER);
		  p.add(pbProgress, BorderLayout.SOUTH);
		  // Indeterminate because the total number of records is not known in advance.
		  pbProgress.setIndeterminate(true);
		  setContentPane(p);
		  pack();
	   }
	   
	   public void load() {
		  // The command is recorded and any earlier error is cleared before the worker starts, so
		  // a stale message is not reported for this read.
		  mip.setLastCommand(ST500Command.READ_ARCHIVE);
		  mip.setErrorMessage(null);
		  loader = new Loader();
		  // Hides the dialog once the worker reaches the DONE state. That ends the blocking
		  // setVisible call below.
		  class SwingWorkerCompletionWaiter implements PropertyChangeListener {
		     @Override
		     public void propertyChange(PropertyChangeEvent pevent) {
		    	 if("state".equals(pevent.getPropertyName())
		    			 && SwingWorker.StateValue.DONE == pevent.getNewValue())
		    	 setVisible(false);
		     }
		  }
		  SwingWorkerCompletionWaiter sw;
		  loader.addPropertyChangeListener(sw = new SwingWorkerCompletionWaiter());
		  loader.execute();
		  // модальный диалог блокирует выполнение, пока загрузка не завершится
		  setVisible(true);
		  // Runs after the dialog closes for any reason. Cancelling with interrupt stops a read
		  // the user abandoned by closing the window, and it has no effect on a worker that has
		  // already finished.
		  loader.removePropertyChangeListener(sw);
		  loader.cancel(true);
		  loader = null;
		  System.gc();
	   }
	   
	   
	   class Loader extends SwingWorker<ST500Packet, Object> {

		  public Loader() {
		  }
		  
		  @Override
		  protected ST500Packet doInBackground() throws Exception {
		     try {
				if(mip.isTcp()) mip.setPacket(dialogTcp());
				else mip.setPacket(dialogRs());
			 }
			 catch (IllegalArgumentException | SerialPortException | STCommandErrorException | 
					 IOException | STHeaderFormatException | STPacketFormatException | 
					 STNotRespondedException e) {
				Common.displayError(LOG, mip, e);
				mip.setErrorMessage(e.getMessage());
				mip.setPacket(null);
			 }
			 catch(Exception e2) {
				LOG.error(e2.getMessage(), e2);
			 }
			setProgress(100);
		    return mip.getPacket();
		  }
		  
		  @Override 
		  protected void process(List<Object> chunks) {
			 // Runs on the event thread. Each published record becomes one row, and several
			 // publish calls may arrive in one batch.
			 chunks.forEach(o -> model.addRow(new Object[] { o }));
			 LOG.info("adding " + chunks.size() + " records from archive " + archiveIndex);
		  }
		  
		  private ST500Packet dialogRs() throws IOException, SerialPortException, STHeaderFormatException, 
		  	STPacketFormatException, STNotRespondedException, STCommandErrorException {
			 // Reads page after page starting at sequence 0. Reading stops with null when a reply
			 // carries no archive. It returns the reply when lastSqn does not advance past the
			 // requested number; that reply's records are not added to the table.
			 boolean done = false;
			 ST500SerialPort port = mip.getSerialPort();
			 long sqn = 0;
			 while(!done) {
				ByteBuffer data = ST500Protocol.getRequest(mip, ST500Command.READ_ARCHIVE, archiveIndex, sqn);
				// Serial exchange for one page. Its exceptions propagate to doInBackground.
				ST500Packet pa = port.dialog(mip, data, ST500Command.READ_ARCHIVE, true);
				if(pa.getData() == null || !(pa.getData() instanceof ST500Archive)) {
				   done = true;
				   continue;
				}
				ST500Archive a = (ST500Archive) pa.getData();
				if(a.getLastSqn() <= sqn) return pa;
				// The next request starts right after the last record received, the number that
				// lastSqn holds. For example, requesting from 0 and getting records 0..14 (last SQN
				// 15) makes the next request start at 15.
				sqn = a.getLastSqn();
				publish(a.getRecords());
			 }
			 return null;
		  }
		  
		  private ST500Packet dialogTcp() throws SocketException,  
		  	IOException,  STHeaderFormatException, STPacketFormatException, 
		  	STNotRespondedException, STCommandErrorException {
			 // The UDP port comes from configuration and is the same for every request.
			 int ipPort = ST500ConfigProperties.getInstance().getIpPort();
			 // Replies longer than 250 bytes are cut to this size by the socket.
			 byte[] receiveData = new byte[250];
			 DatagramSocket udpSocket = new DatagramSocket();
			 try {
				 udpSocket.setBroadcast(mip.isBroadcast());
				 // A single 500 ms timeout ends the whole read with STNotRespondedException; there
				 // is no retry.
				 udpSocket.setSoTimeout(500);
				 // In broadcast mode the configured broadcast address is used; otherwise the
				 // device's own address is used.
				 InetAddress ipAddress = InetAddress.getByName(mip.isBroadcast() ? ST500ConfigProperties.getInstance().getBroadcastAddress() : mip.getAddressString());
				 DatagramPacket sendPacket = null;
				 boolean done = false;
				 long sqn = 0;
				 while(!done) {
					ByteBuffer data = ST500Protocol.getRequest(mip, ST500Command.READ_ARCHIVE, archiveIndex, sqn);
					// array() returns the whole backing array whatever the position, so the full
					// request buffer is sent.
					data.position(0);
					byte[] bytes = data.array();	
					// The datagram is created once and then reused with the new request bytes for
					// each page.
					if(sendPacket == null) sendPacket = new DatagramPacket(bytes, bytes.length, ipAddress, ipPort);
					else sendPacket.setData(bytes);
					udpSocket.send(sendPacket);			
					mip.setSentData(data);
					DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				    try {
						udpSocket.receive(receivePacket);
						// An empty datagram makes the loop send the same request again with an
						// unchanged sqn.
						if(receivePacket.getLength() <= 0) continue;
						byte[] bb = new byte[receivePacket.getLength()];
						// Only the received bytes are copied, so bytes left in the shared buffer
						// from an earlier, longer reply are not parsed.
						System.arraycopy(receivePacket.getData(), 0, bb, 0, receivePacket.getLength());
						ByteBuffer reply = ByteBuffer.wrap(bb);
						// Replies are parsed as little-endian. Format errors from the packet
						// constructor propagate to doInBackground.
						reply.order(ByteOrder.LITTLE_ENDIAN);
						ST500Packet pa = new ST500Packet(reply, true);
						if( pa.getData() == null || !(pa.getData() instanceof ST500Archive)) {
						   done = true;
						   continue;
						}
						ST500Archive a = (ST500Archive) pa.getData();
						// Same end rule as the serial path: a reply whose lastSqn does not exceed
						// the requested sqn is returned without publishing its records.
						if(a.getLastSqn() <= sqn) {
						   udpSocket.close();
						   return pa;
						}
						sqn = a.getLastSqn();
						publish(a.getRecords());
					} catch (SocketTimeoutException e) {
						udpSocket.close();
						throw new STNotRespondedException();
					}
				 }
				 udpSocket.disconnect();
				 udpSocket.close();
				 return null;
			 } finally {
				 // Ensures the socket is closed on every exit path, including thrown exceptions.
				 udpSocket.close();
			 }
		  }
	
		}
	}
}
