/*
 * Shows a window that polls one ST500 device over two channels at once, an RS485 serial port and
 * UDP over Ethernet, and shows each channel's readings side by side. Connect actions pass their
 * command strings to execute, which opens a channel, checks it with a passport read, and then
 * starts a one-second Swing timer that requests READ_OPER_MIP. Replies are handed to the ST500
 * target, and packetArrived adds a row to that channel's log table, updates its average/min/max
 * table and lights its 16-bit hardware status bar. ActionState holds a bitmask of connection
 * flags, and each change re-applies the enabled state of the actions and inputs. Settings are
 * loaded from EmsProperties at start and stored on window close or exit. Each disconnect first
 * writes that channel's rows to a CSV file.
 */
package st500.ems;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeComboBox;
import st.office.gui.OfficeFrame;
import st.office.gui.OfficeGradientLabel;
import st.office.gui.OfficeMenuBarPanel;
import st.office.gui.OfficeMenuPanel;
import st.office.gui.OfficeMultySplitLayout;
import st.office.gui.OfficeMultySplitPane;
import st.office.gui.OfficeNumberTextEditor;
import st.office.gui.OfficePanel;
import st.office.gui.OfficePlainButton;
import st.office.gui.OfficeScrollPane;
import st.office.gui.OfficeTabbedPane;
import st.office.gui.OfficeTable;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.common.IPAddressValidator;
import st.utils.common.IoUtils;
import st.utils.common.STUtilities;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;
import st500.ST500ConfigProperties;
import st500.ST500ConfigVersion;
import st500.ST500DataLoader;
import st500.ST500Listener;
import st500.ST500SerialPort;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.protocol.ST500ReqPacket;
import st500.protocol.ST500StatusHW;
import st500.protocol.data.ST500OperateValue;
import st500.utils.Common;

public class EmsTest implements ST500Listener {
	private static final Logger logger = Logger.getLogger(EmsTest.class);
	private static final ImageIcon ICON_MAIN = Common.getIcon("box-search-result.png");
	/**
	 * Poll period in milliseconds for both timers, also used as their initial delay, so the first
	 * request goes out one period after connecting.
	 */
	private static final int UPDATE_INTERVAL = 1000;
	
    private Action a_connect;
    private Action a_disconnect;
    private Action a_connect_ip;
    private Action a_disconnect_ip;
    /**
     * Command strings carried by the actions and matched in execute; each action is built with one
     * of these and the reflected execute method.
     */
    private static final String ACTION_EXIT = "exit";
    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_DISCONNECT = "disconnect";
    private static final String ACTION_CONNECT_IP = "connect-ip";
    private static final String ACTION_DISCONNECT_IP = "disconnect-ip";

	private static OfficeFrame officeFrame = null;
	
	/**
	 * A null target means that channel is not connected; both timer listeners check this and shut
	 * themselves down when it is null.
	 */
	private ST500 targetUdp = null;
	private ST500 targetRs = null;
	
	private final OfficeComboBox cmbBaudrate = new OfficeComboBox(ST500Protocol.AVAILABLE_BAUDRATES);
	private final OfficeComboBox cmbPortNumber = new OfficeComboBox(ST500SerialPort.getSerialPortList());
	private final OfficeNumberTextEditor txtAddress = new OfficeNumberTextEditor(1);
	private final JTextField txtAddressIp = new JTextField(10);
	private final JTextField txtSerial = new JTextField(10);
	/**
	 * Drives FLAG_BRC; for UDP it is read only in _connectUdp, where it decides the socket
	 * broadcast option and the destination address.
	 */
	private final OfficeCheckBox chBrc = new OfficeCheckBox("BROADCAST", false);

	/**
	 * Every flag change calls actionStateChanged, which uses the action fields, so no flag may be
	 * set before _createActions has run.
	 */
	private final ActionState actionState = new ActionState();
	private Timer timerRs;
	private Timer timerUdp;

	/**
	 * Log tables; packetArrived inserts at row 0, so the newest reading is on top.
	 */
	private final ST500EmsOperateTableModel rsOperate = new ST500EmsOperateTableModel();
	private final ST500EmsOperateTableModel udpOperate = new ST500EmsOperateTableModel();

	/**
	 * Summary tables whose three rows all hold the same diff value object (see resetRS).
	 */
	private final ST500EmsOperateDiffTableModel rsDiffOperate = new ST500EmsOperateDiffTableModel();
	private final ST500EmsOperateDiffTableModel udpDiffOperate = new ST500EmsOperateDiffTableModel();

	private final JLabel lbRsInfo = new JLabel("Опрос по RS485...");
	private final JLabel lbUdpInfo = new JLabel("Опрос по Ethernet...");
	
	/**
	 * One lamp per status bit; set bits show red.
	 */
	private final BitView rsHW = new BitView(Colors.clRed, ST500StatusHW.HW_DESCRIPTION); 
	private final BitView udpHW = new BitView(Colors.clRed, ST500StatusHW.HW_DESCRIPTION);

	/**
	 * The frame and actions are built first because _loadSettings ends in actionStateChanged,
	 * which enables and disables those actions.
	 */
	public EmsTest() {
       	officeFrame = _createOfficeInterface(new OfficePanel(new BorderLayout(2, 2)));
       	officeFrame.getStatusBar().setStatusString(ST500ConfigVersion.getWideTitle());
        officeFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Settings are saved when the window closes as well as by the exit command.
                _storeSettings();
            }
        });        	
        _loadSettings();
        officeFrame.pack();
	}
	
	public JFrame getFrame() {
		return officeFrame;
	}
	
	public void setVisible(boolean b) {
		officeFrame.setVisible(true);
	}
	
	/**
	 * actionStateChanged is called directly because set only fires it when the mask changes; with
	 * broadcast off nothing changes, and the initial enabled states would otherwise never be
	 * applied.
	 */
	private void _loadSettings() {
		EmsProperties cfg = EmsProperties.getInstance();
		setAddress(cfg.getAddress());
		setPortNumber(cfg.getPort());
		setBaudRate(cfg.getBaudrate());
		setIp(cfg.getIpAddress());
		setSerial(cfg.getSerial());
		chBrc.setSelected(cfg.isUseBroadcast());
		if (chBrc.isSelected()) {
			actionState.set(ActionState.FLAG_BRC);
		}
		actionStateChanged();
	}
	
	private void _storeSettings() {
		EmsProperties cfg = EmsProperties.getInstance();
		cfg.setAddress(getAddress());
		cfg.setPort(getPortNumber());
		cfg.setBaudrate(getBaudRate());
		cfg.setIpAddress(getIp());
		cfg.setUseBroadcast(chBrc.isSelected());
		cfg.setSerial(getSerial());
		cfg.store();
	}
	
	/**
	 * Names the two panes "rs" and "udp" with a 2-pixel divider between them; _createConsole must
	 * add its components under exactly these names.
	 */
	private void createLayout(OfficeMultySplitPane splitter) {
		OfficeMultySplitLayout.Split row = new OfficeMultySplitLayout.Split();
		row.setRowLayout(false);
		OfficeMultySplitLayout.Leaf leaf; 	
		row.setChildren(Arrays.asList(new OfficeMultySplitLayout.Node[] { 
			leaf = new OfficeMultySplitLayout.Leaf("rs"),
			new OfficeMultySplitLayout.Divider(), 
			new OfficeMultySplitLayout.Leaf("udp")
		}));
		leaf.setWeight(0.5);
		OfficeMultySplitLayout layout = new OfficeMultySplitLayout(row);
		splitter.setLayout(layout);
		splitter.setDividerSize(2);
	}	
	
	private JComponent _createConsole() {
		OfficeMultySplitPane split = new OfficeMultySplitPane();
		createLayout(split);
		split.add(_createConsoleRs(), "rs");
		split.add(_createConsoleUdp(), "udp");
		return split;
	}
	
	/**
	 * Log table eight rows high, with a three-row summary table below it for the average, minimum
	 * and maximum rows. Both use one column model, so their column widths and order stay aligned.
	 */
	private JComponent _createConsoleRs() {
    	OfficePanel p = new OfficePanel(new BorderLayout(2, 2));
    	OfficePanel h = new OfficePanel(new BorderLayout(2, 2));
    	ST500EmsOperateColumnModel cm = new ST500EmsOperateColumnModel();
    	OfficeTable t = new OfficeTable(rsOperate, cm);
        OfficeUtils.setupJTable(t);
        Dimension d = t.getPreferredScrollableViewportSize();
        d.height = t.getRowHeight()*8;
        t.setPreferredScrollableViewportSize(d);
        ST500EmsOperateRenderer r = new ST500EmsOperateRenderer();
        t.setDefaultRenderer(ST500EmsOperateValue.class, r);
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        OfficeScrollPane jsp = new OfficeScrollPane(t);
        p.add(jsp, BorderLayout.CENTER);
        jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        // The summary table gets the same renderer for both value classes it may hold.
        t = new OfficeTable(rsDiffOperate);
        OfficeUtils.setupJTable(t);
        d.height = t.getRowHeight()*3;
        t.setColumnModel(cm);
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        t.setPreferredScrollableViewportSize(d);
        t.setDefaultRenderer(ST500EmsOperateValue.class, r);
        t.setDefaultRenderer(ST500EmsOperateDiffValue.class, r);
        OfficeScrollPane jspd = new OfficeScrollPane(t);
        p.add(jspd, BorderLayout.SOUTH);
        jspd.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jspd.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        // both tables scroll horizontally together
        jsp.getHorizontalScrollBar().setModel(jspd.getHorizontalScrollBar().getModel());
        // With no header of its own, the summary table reads under the log table's header, which
        // labels both because the column model is shared.
        t.setTableHeader(null);
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        h.add(lbRsInfo, BorderLayout.CENTER);
        h.add(rsHW, BorderLayout.EAST);
        p.add(h, BorderLayout.NORTH);
		return p;
	}

	/**
	 * Same build as the RS485 console, bound to the UDP models, label and status bar.
	 */
	private JComponent _createConsoleUdp() {
    	OfficePanel p = new OfficePanel(new BorderLayout(2, 2));
    	OfficePanel h = new OfficePanel(new BorderLayout(2, 2));

    	ST500EmsOperateColumnModel cm = new ST500EmsOperateColumnModel();
    	OfficeTable t = new OfficeTable(udpOperate, cm);
        OfficeUtils.setupJTable(t);
        Dimension d = t.getPreferredScrollableViewportSize();
        d.height = t.getRowHeight()*8;
        t.setPreferredScrollableViewportSize(d);
        ST500EmsOperateRenderer r = new ST500EmsOperateRenderer();
        t.setDefaultRenderer(ST500EmsOperateValue.class, r);
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        OfficeScrollPane jsp = new OfficeScrollPane(t);
        p.add(jsp, BorderLayout.CENTER);
        jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        t = new OfficeTable(udpDiffOperate);
        OfficeUtils.setupJTable(t);
        d.height = t.getRowHeight()*3;
        t.setColumnModel(cm);
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        t.setPreferredScrollableViewportSize(d);
        t.setDefaultRenderer(ST500EmsOperateValue.class, r);
        t.setDefaultRenderer(ST500EmsOperateDiffValue.class, r);
        OfficeScrollPane jspd = new OfficeScrollPane(t);
        p.add(jspd, BorderLayout.SOUTH);
        jspd.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jspd.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        // both tables scroll horizontally together
        jsp.getHorizontalScrollBar().setModel(jspd.getHorizontalScrollBar().getModel());
        t.setTableHeader(null);
        t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        h.add(lbUdpInfo, BorderLayout.CENTER);
        h.add(udpHW, BorderLayout.EAST);
        p.add(h, BorderLayout.NORTH);
		return p;
	}
	
	private void _fillContent(OfficePanel content) {
		content.setBorder(new EmptyBorder(2, 2, 2, 2));
	 	content.add(_createConsole(), BorderLayout.CENTER);
	}
	
	
	/**
	 * Looks up the public execute(String) by reflection and gives it to every action, so
	 * activating an action calls execute with that action's command. If the lookup fails, the
	 * error is logged and the actions get a null method. Actions are created before the ribbon
	 * because the menu panels build their buttons from them.
	 */
	private OfficeFrame _createOfficeInterface(OfficePanel content) {
		Method method = null;
        try {
			method = this.getClass().getMethod("execute", new Class[] { String.class } );
		} catch (NoSuchMethodException | SecurityException e) {
			logger.error("Can't find method execute. " + e);
		}
        _createActions(method);
        
		OfficeTabbedPane ribbon = new OfficeTabbedPane();
		ribbon.addTab("Главная",_createMain());

        _fillContent(content);
        
		String title = ST500ConfigVersion.getTitle();         
		OfficeFrame f = OfficeUtils.createOfficeFrame(title, ICON_MAIN, ribbon, content);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		return f;
	}
	
	private OfficeMenuBarPanel _createMain() {
        OfficeMenuPanel rspanel =_createConnectPanel();
        OfficeMenuPanel ippanel =_createConnectUdpPanel();
        OfficeMenuPanel[] op = new OfficeMenuPanel[] {
            rspanel,
            ippanel };
        OfficeMenuBarPanel omp = OfficeUtils.createOfficeMenuBarPanel(op);
        omp.setHelpRightAligned(false);
        return omp;
	}
	
    private void _createActions(Method method) {
        a_connect = OfficeUtils.createAction(
        	"Подключить", 
        	OfficeUtils.getIconSmall(Common.getIcon("32/Connect.png")), 
        	ACTION_CONNECT,
        	null, 
        	method,
        	this);

        a_disconnect = OfficeUtils.createAction(
            "Отключить", 
            OfficeUtils.getIconSmall(Common.getIcon("32/Disconnect.png")), 
            ACTION_DISCONNECT, 
            null, 
            method,
            this);

        a_connect_ip = OfficeUtils.createAction(
            	"Подключить", 
            	OfficeUtils.getIconSmall(Common.getIcon("32/Connect.png")), 
            	ACTION_CONNECT_IP,
            	null, 
            	method,
            	this);

        a_disconnect_ip = OfficeUtils.createAction(
                "Отключить", 
                OfficeUtils.getIconSmall(Common.getIcon("32/Disconnect.png")), 
                ACTION_DISCONNECT_IP, 
                null, 
                method,
                this);
    }

    /**
     * Labels go in column 0 and inputs in column 1 for rows 0 to 2; the connect and disconnect
     * buttons go in column 2, rows 1 and 2.
     */
    private OfficeMenuPanel _createConnectPanel() {
        OfficePanel port = new OfficePanel(new GridBagLayout());
        OfficeMenuPanel op = OfficeUtils.createOfficeMenuPanel("Подключение", false, port);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.ipady = 1;
        gbc.ipadx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        
        int x = 0;
        JLabel lbPort = new JLabel("Порт:");
        JLabel lbAddress = new JLabel("Адрес:");
        JLabel lbRate = new JLabel("Скорость:");
      
        port.add(lbPort, OfficeUtils.bc(gbc, x, 0, 1, 1, 0, 1));
        port.add(cmbPortNumber, OfficeUtils.bc(gbc, x+1, 0, 1, 1, 1, 1));

        port.add(lbRate, OfficeUtils.bc(gbc, x, 1, 1, 1, 0, 1));
        port.add(cmbBaudrate, OfficeUtils.bc(gbc, x+1, 1, 1, 1, 1, 1));
        
        port.add(lbAddress, OfficeUtils.bc(gbc, x, 2, 1, 1, 0, 1));
        port.add(txtAddress, OfficeUtils.bc(gbc, x+1, 2, 1, 1, 1, 1));
        
        x+=2;
        port.add(new OfficePlainButton(a_connect), OfficeUtils.bc(gbc, x, 1, 1, 1, 0, 1));
        port.add(new OfficePlainButton(a_disconnect), OfficeUtils.bc(gbc, x, 2, 1, 1, 0, 1));
        
        port.setOpaque(false);
        return op;
    }

    private OfficeMenuPanel _createConnectUdpPanel() {
        OfficePanel port = new OfficePanel(new GridBagLayout());
        OfficeMenuPanel op = OfficeUtils.createOfficeMenuPanel("Подключение по LAN", false, port);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.ipady = 1;
        gbc.ipadx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        
        int x = 0;
        JLabel lbAddressIp = new JLabel("Сетевой Адрес:");
        JLabel lbSerial = new JLabel("Серийный номер:");
      
        port.add(lbSerial, OfficeUtils.bc(gbc, x, 0, 1, 1, 0, 1));
        port.add(txtSerial, OfficeUtils.bc(gbc, x+1, 0, 2, 1, 1, 1));

        port.add(lbAddressIp, OfficeUtils.bc(gbc, x, 1, 1, 1, 0, 1));
        port.add(txtAddressIp, OfficeUtils.bc(gbc, x+1, 1, 1, 1, 1, 1));

        port.add(chBrc, OfficeUtils.bc(gbc, x, 2, 2, 1, 1, 1));
        // This updates the flag and the RS485 target only. A UDP connection already open keeps the
        // broadcast mode it was opened with until it is reconnected.
        chBrc.addActionListener(e -> {
        	boolean b = chBrc.isSelected();
        	if (b) {
        		actionState.set(ActionState.FLAG_BRC);
        	} else {
        		actionState.unset(ActionState.FLAG_BRC);
        	}
        	if (targetRs != null) {
        		targetRs.setBroadcast(b);
        	}
        });
        x=2;
        port.add(new OfficePlainButton(a_connect_ip), OfficeUtils.bc(gbc, x, 1, 1, 1, 0, 1));
        port.add(new OfficePlainButton(a_disconnect_ip), OfficeUtils.bc(gbc, x, 2, 1, 1, 0, 1));

        port.setOpaque(false);
        return op;
    }
    
    /**
     * Writes one channel's session to .\ems\<date path>\ems-<serial>-yyyy-MM-dd-HH-mm-ss.csv. It
     * reads the serial from the live target, so the target must not be null; execute calls this
     * before _disconnect* clears it. With no logged rows it writes nothing.
     */
    private void saveAll(boolean rs) {
    	final String serial;
    	final ST500EmsOperateTableModel model;
    	final ST500EmsOperateDiffTableModel diffModel;
    	if (rs) {
    		serial = targetRs.getSerialString();
    		model = rsOperate;
    		diffModel = rsDiffOperate;
    	} else {
    		serial = targetUdp.getSerialString();
    		model = udpOperate;
    		diffModel = udpDiffOperate;
    	}

    	int rows = model.getRowCount();
    	if (rows == 0) {
    		return;
    	}
		
    	final Date dt = new Date();
    	final String fname = ".\\ems\\" + IoUtils.getPathForDate(dt) + "\\ems-" + serial + "-" + 
    			new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(dt) + ".csv";
    	
		try {
			StringBuilder sb = new StringBuilder(getColumnTitles(model));
			// One line per logged reading, newest first, each cell followed by ';'. A reading with
			// values 1, 2, 3 gives "1;2;3;".
			for (int i = 0; i < rows; i++) {
				ST500EmsOperateValue v = (ST500EmsOperateValue)model.getValueAt(i, 0);
				for (int c = 0; c < model.getColumnCount(); c++) {
					sb.append(v.getValueAt(c));
					sb.append(";");
				}
				sb.append("\n");
			}

			// добавить строки диффа
			ST500EmsOperateValue v;
			// The three summary lines come from the single diff object in row 0, in the order
			// average, minimum, maximum.
			v = ((ST500EmsOperateDiffValue)diffModel.getValueAt(0, 0)).getAvg();
			for (int c = 0; c < diffModel.getColumnCount(); c++) {
				sb.append(v.getValueAt(c));
				sb.append(";");
			}
			sb.append("\n");
			v = ((ST500EmsOperateDiffValue)diffModel.getValueAt(0, 0)).getMin();
			for (int c = 0; c < diffModel.getColumnCount(); c++) {
				sb.append(v.getValueAt(c));
				sb.append(";");
			}
			sb.append("\n");
			v = ((ST500EmsOperateDiffValue)diffModel.getValueAt(0, 0)).getMax();
			for (int c = 0; c < diffModel.getColumnCount(); c++) {
				sb.append(v.getValueAt(c));
				sb.append(";");
			}
			sb.append("\n");
			
			IoUtils.writeFile(fname, sb.toString());
		} catch (IOException e) {
			// A write failure is only reported in a dialog; the caller still goes on to
			// disconnect.
			JOptionPane.showMessageDialog(officeFrame, "<html>Ошибка записи файла <b>" + fname + "</b>:<b><font color='#880000'> " + e + "</font></b>.", "Error!", JOptionPane.ERROR_MESSAGE);
		}

    }
    
    private String getColumnTitles(ST500EmsOperateTableModel model) {
		StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < model.getColumnCount(); i++) {
			sb.append(model.getColumnName(i));
			sb.append(";");
		}
		sb.append("\n");
		return sb.toString();
    }
    
    /**
     * Called by reflection from the actions. A connect first resets that channel's summary so each
     * session starts fresh. If the connect fails, the matching disconnect closes a port or target
     * that was only partly set up and clears the flag.
     */
    public void execute(String cmd) {
    	if (null != cmd) { 
	        switch (cmd) {
	            case ACTION_EXIT:
	            	_storeSettings();
	                System.exit(0);
	                break;
	            case ACTION_DISCONNECT:
	            	saveAll(true);
	            	_disconnectRs();
	                break;
	            case ACTION_CONNECT:
	            	resetRS();
	            	if (!_connectRs()) {
	            		_disconnectRs();
	            	}
	            	break;
	            case ACTION_DISCONNECT_IP:
	            	saveAll(false);
	            	_disconnectUdp();
	                break;
	            case ACTION_CONNECT_IP:
	            	resetUDP();
	            	if (!_connectUdp()) {
	            		_disconnectUdp();
	            	}
	            	break;
	            default:
	                break;
	        }
    	}
    }
    
	/**
	 * Returns null when there is no target, so the passport checks below count a missing target as
	 * a failed handshake.
	 */
	private ST500Packet dialog(ST500 mip, ST500Command cmd) {
		if (mip != null) {
			return ST500DataLoader.getLoader().execute(mip, cmd);
		}
		return null;
	}
	
	private int getAddress() {
		return txtAddress.getValue();
	}
	
	private void setAddress(int address) {
		txtAddress.setValue(address);
	}
	
	private void setIp(String address) {
		txtAddressIp.setText(address);
	}
	
	/**
	 * Any selection that is not a number falls back to 19200.
	 */
	private int getBaudRate() {
		try {
			return Integer.valueOf(cmbBaudrate.getSelectedItem().toString());
		} catch (NumberFormatException e) {
			return 19200;
		}
	}
	
	private void setBaudRate(int baudrate) {
		cmbBaudrate.setSelectedItem(String.valueOf(baudrate));
	}

	/**
	 * Gives the 1-based position of the selected port in the list: the first entry gives 1, and no
	 * selection (index -1) gives 0.
	 */
	private int getPortNumber() {
		try {
    		return cmbPortNumber.getSelectedIndex() + 1;
    	} catch (Exception e) {
    		return 1;
    	}
	}
	
	/**
	 * Inverse of getPortNumber. A p of 0 clears the selection, and values outside the list leave it
	 * as it is.
	 */
	private void setPortNumber(int p) {
		if (p >= 0 && p <= cmbPortNumber.getItemCount())
			cmbPortNumber.setSelectedIndex(p-1);
	}
	
	/**
	 * Dashes are removed before parsing, so "12-345" gives 12345; text that cannot be parsed gives
	 * -1.
	 */
	private long getSerial() {
		try {
			return Long.parseLong(txtSerial.getText().replace("-", ""));
		}
		catch (NumberFormatException e) {
			return -1;
		}	
	}
	
	private void setSerial(long n) {
		txtSerial.setText("" + n);
	}
	
	/**
	 * _connectUdp treats a null result as an invalid address.
	 */
	private String getIp() {
		return IPAddressValidator.cleanIpAddress(txtAddressIp.getText());
	}

	/**
	 * Read from the properties on every poll rather than cached.
	 */
	private int getIpPort() {
		return EmsProperties.getInstance().getIpPort();
	}
	
	/**
	 * Runs on the Swing event thread. If the target is gone, the timer stops itself and the
	 * disconnect clears the flag. Otherwise it sends one READ_OPER_MIP request through the serial
	 * port and hands the reply to the target. Errors are only logged, so a missed reply does not
	 * stop polling.
	 */
	private final ActionListener timerRsListener = e -> {
		if (targetRs == null) {
			timerRs.stop();
			timerRs = null;
			_disconnectRs();
			return;
		}
		
		ST500SerialPort port = targetRs.getSerialPort();
		ByteBuffer data = ST500Protocol.getRequest(targetRs, ST500Command.READ_OPER_MIP); 
		try {
			targetRs.setPacket(port.dialog(targetRs, data, ST500Command.READ_OPER_MIP, true));
		} catch (IllegalArgumentException | SerialPortException 
				| STCommandErrorException | STHeaderFormatException | STNotRespondedException
				| STPacketFormatException ex) {
			logger.error(ex.getMessage());
		}
	};

	/**
	 * Both set by initUdpSocket on connect and used by every UDP poll; _disconnectUdp closes and
	 * nulls the socket.
	 */
	private DatagramSocket udpSocket;
	private InetAddress ipAddress;

	/**
	 * Opens a socket on any free local port and gives receive a 2000 ms timeout. With broadcast
	 * on, the destination is the configured broadcast address; otherwise it is the device's own
	 * address. Returns 0 on success and -1 after logging any failure.
	 */
	private int initUdpSocket() {
		try {
			udpSocket = new DatagramSocket();
			udpSocket.setBroadcast(targetUdp.isBroadcast());
			// The timeout is longer than the 1000 ms period. Swing timers coalesce pending events
			// by default, so a slow reply does not queue up extra polls.
			udpSocket.setSoTimeout(2000);
			ipAddress = InetAddress.getByName(targetUdp.isBroadcast()? ST500ConfigProperties.getInstance().getBroadcastAddress() :targetUdp.getAddressString());
			return 0;
		} catch (Exception e) {
			logger.error(e);
		}				
		return -1;
	}
	
	/**
	 * Sends one request datagram and waits for a single reply of up to 250 bytes. The reply is
	 * copied to its exact length and parsed as a little-endian packet. A timeout, any other
	 * exception, or an empty datagram leads to setPacket(null). If the target or socket is
	 * missing, the timer stops itself and disconnects.
	 */
	private final ActionListener timerUdpListener = e -> {
		if (targetUdp != null && udpSocket != null) {
			ByteBuffer data = ST500Protocol.getRequest(targetUdp, ST500Command.READ_OPER_MIP);
			try {
				
				final int ipPort = getIpPort();
				
				byte[] receiveData = new byte[250];

				data.position(0);
				// The whole backing array is sent, not just the bytes up to the buffer's limit.
				byte[] bytes = data.array();
 
				DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, ipAddress, ipPort);
				udpSocket.send(sendPacket);
       
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				udpSocket.receive(receivePacket);
				
				if (receivePacket.getLength() > 0) {
					byte[] bb = new byte[receivePacket.getLength()];
					System.arraycopy(receivePacket.getData(), 0, bb, 0, receivePacket.getLength());
            
					ByteBuffer reply = ByteBuffer.wrap(bb);
					reply.order(ByteOrder.LITTLE_ENDIAN);
					targetUdp.setPacket(new ST500Packet(reply, true));
					return;
				}
							
			} catch (Exception ex) {
				logger.error(ex.getMessage());
			}
			targetUdp.setPacket(null);
			return;
		}
		timerUdp.stop();
		timerUdp = null;
		_disconnectUdp();
	};
	
	/**
	 * Closes any previous RS485 target, then opens the port with even parity and binds a new
	 * target at the entered address. The passport read acts as the handshake. Only after it
	 * succeeds does the timer start and FLAG_CONNECTED get set, which locks the port, speed and
	 * address inputs.
	 */
	private boolean _connectRs() {
		rsOperate.setRowCount(0);
		int addr = getAddress();
		int baudrate = getBaudRate();
		int portNumber = getPortNumber();
		
		if (targetRs != null) {
			targetRs.removeAllListeners();
			if (targetRs.getSerialPort() != null) {
				targetRs.getSerialPort().disconnect();
			}	
			targetRs = null;
		}
		
		ST500SerialPort port = new ST500SerialPort();
		boolean b;
		try {
			port.connect(portNumber, baudrate, SerialPort.PARITY_EVEN);
			if (targetRs == null) targetRs = new ST500(addr);
			targetRs.addMipListener(this);
			targetRs.setSerialPort(port);
			b = mipReadPassport(targetRs);
		} catch (SerialPortException e) {
			// If opening the port fails, an error dialog names it as COM plus the 1-based list
			// position from getPortNumber.
			JOptionPane.showMessageDialog(null, 
					"<html>Ошибка открытия порта <b>COM" + portNumber + "</b>:<b><font color='#880000'> " + e + "</font></b>.", "Error!", JOptionPane.ERROR_MESSAGE);
			b = false;
		}
		if (b) {
			timerRs = new Timer(UPDATE_INTERVAL, timerRsListener);
			timerRs.setRepeats(true);
			timerRs.setInitialDelay(UPDATE_INTERVAL);
			timerRs.start();
			actionState.set(ActionState.FLAG_CONNECTED);
		}
		return b;
	}
	
	/**
	 * Builds a target only when none exists; if one is left over, b stays false and the call
	 * fails. The passport is read with READ_PASSPORT_A before the broadcast flag is applied. The
	 * timer starts only after the socket is ready, and the serial number from the text field is
	 * put on the target at that point.
	 */
	private boolean _connectUdp() {
		udpOperate.setRowCount(0);
		boolean b = false;
		if (targetUdp == null) {
			String ip = getIp();
			if (ip == null) {
				JOptionPane.showMessageDialog(null, 
						"<html>Введен не верный IP адрес устройства " + txtAddressIp.getText() + ".", "Error!", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (ip.contains("255")) {
				JOptionPane.showMessageDialog(officeFrame, "Введите правильный IP адрес для подключения!", "Error", 
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			targetUdp = new ST500(ip);
			b = mipReadPassportA(targetUdp);
			targetUdp.setBroadcast(chBrc.isSelected());
		}
		if (b && initUdpSocket() == 0) {
			targetUdp.setSerialNumber(getSerial());
			targetUdp.addMipListener(this);
			timerUdp = new Timer(UPDATE_INTERVAL, timerUdpListener);
			timerUdp.setRepeats(true);
			timerUdp.setInitialDelay(UPDATE_INTERVAL);
			timerUdp.start();
			actionState.set(ActionState.FLAG_CONNECTED_UDP);
			return true;
		}
		return false;
	}

	/**
	 * Stops the timer before dropping the target. Every step checks for null, so calling it while
	 * already disconnected only clears the flag, which re-enables the RS485 inputs.
	 */
	private void _disconnectRs() {
		if (timerRs != null) {
			timerRs.stop();
			timerRs = null;
		}
		if (targetRs != null) {
			targetRs.removeAllListeners();
			if (targetRs.getSerialPort() != null) {
				targetRs.getSerialPort().disconnect();
			}
			targetRs = null;
		}
		actionState.unset(ActionState.FLAG_CONNECTED);
	}
	
	/**
	 * Like _disconnectRs, but it also closes and forgets the UDP socket, so the next connect opens
	 * a new one.
	 */
	private void _disconnectUdp() {
		if (timerUdp != null) {
			timerUdp.stop();
			timerUdp = null;
		}
		if (targetUdp != null) {
			targetUdp.removeAllListeners();
			if (targetUdp.getSerialPort() != null) {
				targetUdp.getSerialPort().disconnect();
			}
			targetUdp = null;
		}
		if (udpSocket != null) {
			udpSocket.disconnect();
			udpSocket.close();
			udpSocket = null;
		}
		actionState.unset(ActionState.FLAG_CONNECTED_UDP);
	}
	
	/**
	 * Created on a channel's first connect and reused afterwards; resetRS and resetUDP run before
	 * every connect, so packetArrived can rely on them being non-null.
	 */
	private ST500EmsOperateDiffValue rsDiff = null;
	private ST500EmsOperateDiffValue udpDiff = null;
	
	/**
	 * The same object goes into all three rows; saveAll reads its average, minimum and maximum
	 * through row 0. Later connects only clear it.
	 */
	private void resetRS() {
		if (rsDiff == null) {
			rsDiff = new ST500EmsOperateDiffValue();
			rsDiffOperate.setValueAt(rsDiff, 0, 0);
			rsDiffOperate.setValueAt(rsDiff, 1, 0);
			rsDiffOperate.setValueAt(rsDiff, 2, 0);
		} else {
			rsDiff.clear();
		}
		rsDiffOperate.fireTableDataChanged();
	}

	private void resetUDP() {
		if (udpDiff == null) {
			udpDiff = new ST500EmsOperateDiffValue();
			udpDiffOperate.setValueAt(udpDiff, 0, 0);
			udpDiffOperate.setValueAt(udpDiff, 1, 0);
			udpDiffOperate.setValueAt(udpDiff, 2, 0);
		} else {
			udpDiff.clear();
		}
		udpDiffOperate.fireTableDataChanged();
	}
	
	@Override
	public void packetSent(ST500 source, ST500ReqPacket packet) {}

	@Override
	public void packetArrived(ST500 source, ST500Packet packet) {
		// The source is matched against the current targets, so a packet from a target already
		// replaced or disconnected matches neither and is ignored.
		if (source.equals(targetUdp)) {
			lbUdpInfo.setText("Обновлений по Ethernet: " + udpDiff.getUpdatesCount());
			// A missed poll is logged as a blank row, and the summary is not touched.
			if (packet == null) {
				udpOperate.insertRow(0, new Object[] {
						new ST500EmsOperateValue()
				});
				return;
			} else if (packet.getData() != null && packet.getData() instanceof ST500OperateValue) {
				udpHW.setValue(packet.getHeader().getHWStatus());
				
				final ST500EmsOperateValue v = new ST500EmsOperateValue((ST500OperateValue)packet.getData(), packet.getHeader().getHWStatus());
				udpOperate.insertRow(0, new Object[] {
						v
				});
				
				udpDiff.recalculate(v);
				udpDiffOperate.fireTableDataChanged();
			}
		} else if (source.equals(targetRs)) {
			lbRsInfo.setText("Обновлений по RS485: " + rsDiff.getUpdatesCount());
			if (packet == null) {
				rsOperate.insertRow(0, new Object[] {
						new ST500EmsOperateValue()
				});
				return;
			} else if (packet.getData() != null && packet.getData() instanceof ST500OperateValue) {
				rsHW.setValue(packet.getHeader().getHWStatus());
				
				final ST500EmsOperateValue v = new ST500EmsOperateValue((ST500OperateValue)packet.getData(), packet.getHeader().getHWStatus());
				
				rsOperate.insertRow(0, new Object[] {
						v
				});
				
				rsDiff.recalculate(v);
				rsDiffOperate.fireTableDataChanged();
			}
		}
	}
	
	/**
	 * A reply to READ_PASSPORT is the RS485 handshake; a null reply means failure.
	 */
	private boolean mipReadPassport(ST500 mip) {
		return dialog(mip, ST500Command.READ_PASSPORT) != null;
	}
	
	private boolean mipReadPassportA(ST500 mip) {
		return dialog(mip, ST500Command.READ_PASSPORT_A) != null;
	}
	
	public static void main(String[] args) {
		STUtilities.setLookAndFeel();
		final EmsTest ems = new EmsTest();
		ems.getFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ems.setVisible(true);
	}
	
	/**
	 * Each connect action is enabled only while its channel is down, and each disconnect action
	 * only while it is up. The serial-number field is locked while either channel is connected.
	 */
	private void actionStateChanged() {
		boolean rs = actionState.isSet(ActionState.FLAG_CONNECTED);
		boolean udp = actionState.isSet(ActionState.FLAG_CONNECTED_UDP);
		
		a_connect.setEnabled(!rs);
		a_disconnect.setEnabled(rs);
		
		a_connect_ip.setEnabled(!udp);
		a_disconnect_ip.setEnabled(udp);
		
		txtAddress.setEnabled(!rs);
		txtSerial.setEnabled(!udp&&!rs);
		cmbBaudrate.setEnabled(!rs);
		cmbPortNumber.setEnabled(!rs);
		
		txtAddressIp.setEnabled(!udp);
	}
	
	/**
	 * Bitmask of connection flags. It is an inner class so that set, unset and clear can call the
	 * frame's actionStateChanged, which they do only when the mask really changes. isSet needs
	 * every flag given; with no flags it returns true. With a mask of 0x05, isSet(FLAG_CONNECTED)
	 * is true and isSet(FLAG_CONNECTED, FLAG_CONNECTED_UDP) is false.
	 */
	public class ActionState {
		static final int FLAG_CONNECTED = 0x01;
		static final int FLAG_CONNECTED_UDP = 0x02;
		static final int FLAG_BRC = 0x04;
		
		private int mask=0;
		
		public ActionState() {
		}

		public int getMask() {
			return mask;
		}

		public void clear() {
			final int old = mask;
			mask=0;
			if (mask != old) {
				actionStateChanged();
			}
		}

		public boolean isSet(int...flags) {
			for (int i=0; i<flags.length; i++) {
				if ((mask & flags[i]) == 0) {
					return false;
				}
			}
			return true;
		}

		public void set(int...flags) {
			final int old = mask;
			for (int i=0; i<flags.length; i++) {
				mask |= flags[i];
			}
			if (mask != old) {
				actionStateChanged();
			}
		}

		public void unset(int...flags) {
			final int old = mask;
			for (int i=0; i<flags.length; i++) {
				mask &= ~flags[i];
			}
			if (mask != old) {
				actionStateChanged();
			}
		}
	}
	
	private final static ImageIcon emptyIcon = Common.getIcon("empty.png");
	
	/**
	 * A row of 16 labels, where label i shows bit i of the status word: red when the bit is set,
	 * blue when it is clear. Tooltips are taken from the array for as many bits as it covers.
	 */
	private static class BitView extends OfficePanel {
		
		private static final long serialVersionUID = 6248822853944572034L;

		private final static Font fixed = new Font("Monospaced", Font.PLAIN, 10);
		
		private OfficeGradientLabel[] lb = new OfficeGradientLabel[16];
		
		private static final Border border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Colors.clMidnightBlue, 1), 
				BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		BitView(Color color, String[] toolTips) {
			super(new GridLayout(1, 16, 4, 4));
			for (int i=0; i<lb.length; i++) {
				lb[i] = new OfficeGradientLabel("", 0);
				lb[i].setIcon(emptyIcon);
				lb[i].setIconTextGap(0);
				lb[i].setBlue();
				if (toolTips.length > i) {
					lb[i].setToolTipText(toolTips[i]);
				}
				add(lb[i]);
			}
		}

		/**
		 * The unsigned shift lets negative values end the loop after at most 64 steps. value % 2
		 * is -1 for odd negative numbers, which is still nonzero. For 5 the loop sets bits 0 and
		 * 2.
		 */
		public static BitSet convert(long value) {
			BitSet bits = new BitSet();
			int index = 0;
			while (value != 0L) {
				if ((value % 2L) != 0) {
					bits.set(index);
				}
				++index;
				value = value >>> 1;
			}
			return bits;
		}
		
		/**
		 * The int is sign-extended to long, so -1 sets bits 0 to 63, but only bits 0 to 15 are
		 * shown. A value of 0x0005 turns labels 0 and 2 red.
		 */
		public void setValue(int value) {
			BitSet bs = convert(value);
			for (int i=0; i<lb.length; i++) {
				if (bs.get(i)) {
					lb[i].setRed();
				} else {
					lb[i].setBlue();
				}
			}
			repaint();
		}
	}

}
