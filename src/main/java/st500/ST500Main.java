/*
 * Runs a Swing ribbon window that configures one device, reached over a serial port or over UDP.
 * The constructor builds actions that all call the public execute(String). execute matches the
 * command string and routes it to connect, search, disconnect or an st500* handler; most handlers
 * send a read through dialog() and open a dialog only when a reply comes back. The open device
 * lives in mip, and the ActionState bit mask records the mode, the connection and the device's
 * capabilities; each change of the mask reruns actionStateChanged to enable or disable actions and
 * fields. Exchanges reported back through the listener methods fill the exchange table, and
 * passport replies refresh the details view.
 */
package st500;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.console.gui.Configuration;
import st.console.gui.StConsole;
import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeComboBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeFrame;
import st.office.gui.OfficeMenuBarPanel;
import st.office.gui.OfficeMenuButton;
import st.office.gui.OfficeMenuPanel;
import st.office.gui.OfficeNumberTextEditor;
import st.office.gui.OfficePanel;
import st.office.gui.OfficePlainButton;
import st.office.gui.OfficeScrollPane;
import st.office.gui.OfficeSeparator;
import st.office.gui.OfficeTabbedPane;
import st.office.gui.OfficeTable;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.common.IPAddressValidator;
import st.utils.common.STUtilities;
import st.utils.protocol.STData;

import st500.ems.EmsTest;
import st500.exchange.ExchangeColumnModel;
import st500.exchange.ExchangeItem;
import st500.exchange.ExchangeItemRenderer;
import st500.exchange.ExchangeTableModel;
import st500.gui.ST500ApertureDialog;
import st500.gui.ST500ArchiveDialog;
import st500.gui.ST500ChangeInputImpulsesDialog;
import st500.gui.ST500CoeffsDialog;
import st500.gui.ST500ConfigIEC101Dialog;
import st500.gui.ST500ConfigIEC104Dialog;
import st500.gui.ST500DetailsView;
import st500.gui.ST500FindAddressDialog;
import st500.gui.ST500HtmlHelpDialog;
import st500.gui.ST500InputsDialog;
import st500.gui.ST500IpParamsDialog;
import st500.gui.ST500LimAuxDialog;
import st500.gui.ST500OperateDialog;
import st500.gui.ST500PassportDialog;
import st500.gui.ST500PrpDialog;
import st500.gui.ST500RsParamsDialog;
import st500.gui.ST500SerialFinder;
import st500.gui.ST500SerialNumberDialog;
import st500.gui.ST500SetAddressDialog;
import st500.gui.ST500SetBaudRateDialog;
import st500.gui.ST500SntpDialog;
import st500.gui.ST500TimeDialog;
import st500.gui.ST500TmLimitsDialog;
import st500.gui.ST500TsFiltrDialog;
import st500.gui.ST500TuConfigDialog;
import st500.gui.ST500TuDriveDialog;
import st500.gui.ST500UserPasswordDialog;
import st500.gui.ST500WrEnDialog;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.protocol.ST500ReqPacket;
import st500.protocol.data.ST500Archive;
import st500.protocol.data.ST500Crc16;
import st500.protocol.data.ST500IpParams;
import st500.protocol.data.ST500Passport;
import st500.protocol.data.ST500PassportA;
import st500.protocol.data.ST500TuConfig;
import st500.utils.Common;

import st61850.explorer.IEC61850Explorer;

/**
 * Added as listener to the open device by both connect paths, so that device reports its exchanges
 * to packetSent and packetArrived.
 */
public class ST500Main implements ST500Listener {

	private static final Logger 	logger = Logger.getLogger(ST500Main.class);

	private static final ImageIcon	ICON_MAIN = Common.getIcon("box-search-result.png");

	/**
	 * Indices into a_params, which PARAM_TOTAL sizes. actionStateChanged walks every slot and
	 * calls setEnabled on it, so each index needs an action assigned in _createActions. A new
	 * index also needs a case there if it depends on a capability flag.
	 */
	private static final int		PARAM_PASSPORT 		= 0;
	private static final int		PARAM_TIME 			= 1;
	private static final int		PARAM_ADDR 			= 2;
	private static final int		PARAM_COEFF 		= 3;
	private static final int		PARAM_PASSWD 		= 4;
	private static final int		PARAM_BAUDRATE 		= 5;
	private static final int		PARAM_IEC_CFG_101 	= 6;
	private static final int		PARAM_IEC_CFG_104 	= 7;
	private static final int		PARAM_APERTURE 		= 8;
	private static final int		PARAM_LIM		 	= 9;
	private static final int		PARAM_TU_CFG		= 10;
	private static final int		PARAM_TS_FILTR		= 11;
	private static final int		PARAM_IP			= 12;
	private static final int		PARAM_RS 			= 13;
	private static final int		PARAM_WR_EN 		= 14;
	private static final int		PARAM_LIM_AUX 		= 15;
	private static final int		PARAM_SNTP 			= 16;
	private static final int		PARAM_PRP 			= 17;
	private static final int		PARAM_61850 		= 18;

	/**
	 * One past the highest index (18), giving a_params 19 slots.
	 */
	private static final int		PARAM_TOTAL 		= 19;

	private Action a_measurement, a_inputs, a_about, a_changes, a_console, a_exit, a_connect,
	a_find, a_disconnect, a_test_measurements, a_impulses;
	/**
	 * Parameter actions by PARAM_* index. Their command strings are given inline in
	 * _createActions. execute compares cmd with the value each action holds under
	 * Action.ACTION_COMMAND_KEY rather than with a constant.
	 */
	private final Action[] a_params		= new Action[PARAM_TOTAL];
	private Action a_crc16, a_tu_drive;
	private Action a_log_ts, a_log_swts, a_log_tit, a_log_tu, a_log_1, a_log_2, a_log_3,
	a_log_energy; // журналы

	//ACTION COMMANDS:
	private static final String ACTION_INPUTS 		= "get-inputs";
	/**
	 * Command strings handed to createAction and matched with equals in execute; two actions
	 * sharing a string would both run the first matching branch.
	 */
	private static final String ACTION_C_MEAS 		= "current-measurement";
	private static final String ACTION_ABOUT 		= "about";
	private static final String ACTION_CHANGES 		= "changes";
	private static final String ACTION_CONSOLE 		= "console";
	private static final String ACTION_EXIT 		= "exit";
	private static final String ACTION_CONNECT 		= "connect";
	private static final String ACTION_DISCONNECT 	= "disconnect";
	private static final String ACTION_FIND			= "find-meters";
	private static final String ACTION_TEST_MEAS	= "test-measurements";
	private static final String ACTION_IMPL			= "impulses";
	private static final String ACTION_CRC16		= "crc16";

	/**
	 * The eight log commands. execute maps each one to an ST500Archive index and passes the action
	 * along, so the archive dialog can reuse its small icon.
	 */
	private static final String ACTION_LOG_TS		= "log0";
	private static final String ACTION_LOG_SWTS		= "log1";
	private static final String ACTION_LOG_TIT		= "log2";
	private static final String ACTION_LOG_TU		= "log3";
	private static final String ACTION_LOG_1		= "log4";
	private static final String ACTION_LOG_2		= "log5";
	private static final String ACTION_LOG_3		= "log6";
	private static final String ACTION_LOG_ENERGY	= "log7";
	private static final String ACTION_TU_DRIVE		= "tu-drive";

	/**
	 * Used as the owner window of dialogs and message boxes; assigned in the constructor.
	 */
	private static OfficeFrame 	officeFrame = null;
	/**
	 * Created on the first ACTION_CONSOLE and null until then, which _storeSettings checks before
	 * reading its position.
	 */
	private static StConsole console = null;

	private static ST500Main instance = null;
	/**
	 * Creates the window on the first call and returns the same object afterwards; main makes that
	 * first call.
	 */
	public static ST500Main getInstance(){
		if (instance==null) {
			instance = new ST500Main();
		}
		return instance;
	}

	/**
	 * The device in use, or null while disconnected. The connect paths set it and _disconnectMeter
	 * clears it. The st500* handlers dereference it; they are reached through actions that
	 * actionStateChanged enables only while FLAG_CONNECTED is set.
	 */
	private ST500 					mip = null;

	private final ST500DetailsView   viewContainer = new ST500DetailsView();

	/**
	 * getBaudRate parses the toString of the selected item, while setBaudRate(int) selects the
	 * String form of the number.
	 */
	private final OfficeComboBox 		cmbBaudrate		= new OfficeComboBox(ST500Protocol.AVAILABLE_BAUDRATES);
	/**
	 * Combo index i stands for port number i+1: getPortNumber adds one and setPortNumber subtracts
	 * it.
	 */
	private final OfficeComboBox 		cmbPortNumber 	= new OfficeComboBox(ST500SerialPort.getSerialPortList());
	/**
	 * Device address for the serial connection; editable only while disconnected in serial mode.
	 */
	private final OfficeNumberTextEditor txtAddress 	= new OfficeNumberTextEditor(1);

	private final JTextField				txtAddressIp		= new JTextField(10);
	/**
	 * UDP port for search and connection: it starts at 5000 and is limited to 2000..10000 in steps
	 * of 1. Its value is read back with an Integer cast.
	 */
	private final JSpinner			spPortIp			= new JSpinner(new SpinnerNumberModel(5000, 2000, 10000, 1));
	/**
	 * Selects UDP mode. Its listener sets or clears FLAG_TCP, which swaps which connection fields
	 * are enabled.
	 */
	private final OfficeCheckBox			chIp				= new OfficeCheckBox("", false);
	/**
	 * Broadcast mode. Its listener updates FLAG_BRC and, when a device is open, pushes the new
	 * mode to it at once.
	 */
	private final OfficeCheckBox		chBrc				= new OfficeCheckBox("BROADCAST", false);

	/**
	 * Bit mask of connection and capability flags; every set or unset that changes it reruns
	 * actionStateChanged.
	 */
	private final ActionState			actionState			= new ActionState();

	/**
	 * Exchange log shown by _createConsole. Each row holds one ExchangeItem, and new rows go in at
	 * index 0, so the newest exchange is on top.
	 */
	private final ExchangeTableModel		exchangeModel 	= new ExchangeTableModel();

	/**
	 * Builds the frame and places it at the saved position, or at 0,0 when none is stored. It then
	 * loads the saved connection settings and shows the window.
	 */
	public ST500Main(){
		ST500ConfigProperties cfg = ST500ConfigProperties.getInstance();

		int 	x 	= cfg.getIntProperty(ST500ConfigProperties.PROPERTY_X,0);
		int 	y	= cfg.getIntProperty(ST500ConfigProperties.PROPERTY_Y,0);

		// Creating the interface also creates every action. _loadSettings ends in
		// actionStateChanged, which calls setEnabled on those actions, so these two calls cannot
		// swap order.
		officeFrame = _createOfficeInterface(new OfficePanel(new BorderLayout(2,2)));
		officeFrame.setLocation(x, y);
		officeFrame.getStatusBar().setStatusString(ST500ConfigVersion.getWideTitle());
		// Closing the window stores settings here; the frame's EXIT_ON_CLOSE ends the program only
		// after the window listeners have run.
		officeFrame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				_storeSettings();
			}
		});

		_loadSettings();

		officeFrame.pack();
		officeFrame.setVisible(true);

	}

	/**
	 * Copies stored settings into the fields. setSelected on the check boxes does not fire their
	 * action listeners, so the matching flags are set by hand below.
	 */
	private void _loadSettings() {
		ST500ConfigProperties cfg = ST500ConfigProperties.getInstance();

		setAddress(cfg.getAddress());
		setPortNumber(cfg.getPort());
		setBaudRate(cfg.getBaudrate());
		setIp(cfg.getIpAddress());
		setIpPort(cfg.getIpPort());
		chBrc.setSelected(cfg.isUseBroadcast());
		chIp.setSelected(cfg.isUseTcp());

		if (chBrc.isSelected()) {
			actionState.set(ActionState.FLAG_BRC);
		}
		if (chIp.isSelected()) {
			actionState.set(ActionState.FLAG_TCP);
		}
		// Called explicitly because set only notifies on a change. With neither box selected the
		// mask stays 0, and nothing else would apply the initial enabled states.
		actionStateChanged();
	}

	/**
	 * Saves the frame position and connection fields to the application config, and the console
	 * position to the console Configuration; both are written out at the end.
	 */
	private void _storeSettings() {
		ST500ConfigProperties cfg = ST500ConfigProperties.getInstance();
		Configuration cons = Configuration.getInstance();
		int x = officeFrame.getX();
		int y = officeFrame.getY();

		cfg.setProperty(ST500ConfigProperties.PROPERTY_X,""+x);
		cfg.setProperty(ST500ConfigProperties.PROPERTY_Y,""+y);

		// Console visibility is saved as "1" or "0". The console position is saved only while the
		// console is visible, so a hidden console keeps its last stored position.
		if (console!=null) {
			cfg.setProperty(ST500ConfigProperties.PROPERTY_CONSOLE_SHOW,(console.isVisible())?"1":"0");
			if (console.isVisible()) {
				x = console.getX();
				y = console.getY();
				cons.setProperty(ST500ConfigProperties.PROPERTY_CONSOLE_X,""+x);
				cons.setProperty(ST500ConfigProperties.PROPERTY_CONSOLE_Y,""+y);
			}
		} else {
			cfg.setProperty(ST500ConfigProperties.PROPERTY_CONSOLE_SHOW,"0");
		}

		cfg.setAddress(getAddress());
		cfg.setPort(getPortNumber());
		cfg.setBaudrate(getBaudRate());
		cfg.setIpAddress(getIp());
		cfg.setUseBroadcast(chBrc.isSelected());
		cfg.setUseTcp(chIp.isSelected());
		// The spinner model holds Integer values, so the cast yields the port number.
		cfg.setIpPort((Integer) spPortIp.getValue());

		cons.store();
		cfg.store();
	}

	/**
	 * create console (a table with command results)
	 */
	private JComponent _createConsole(){
		OfficePanel p = new OfficePanel(new BorderLayout(2,2));

		OfficeTable t = new OfficeTable(exchangeModel, new ExchangeColumnModel());
		OfficeUtils.setupJTable(t);
		Dimension d = t.getPreferredScrollableViewportSize();
		// Sizes the viewport to eight rows: a row height of 16 pixels gives a preferred height of
		// 128.
		d.height = t.getRowHeight()*8;
		t.setPreferredScrollableViewportSize(d);
		t.setBackground(Colors.chHARMONIOUS_BLUE);
		// Rows hold ExchangeItem objects, so this renderer draws those cells.
		t.setDefaultRenderer(ExchangeItem.class, new ExchangeItemRenderer());

		OfficeScrollPane jsp;
		p.add(jsp = new OfficeScrollPane(t),"Center");

		OfficeCommandButton b;
		// The corner button empties the log with setRowCount(0); it sends nothing to the device.
		jsp.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, b=new OfficeCommandButton("", Common.getIcon("small/cross-small9x9.png")));
		jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		b.addActionListener(e -> {
			exchangeModel.setRowCount(0);
		});
		b.setToolTipText("Очистить окно обмена");

		return p;
	}

	/**
	 * Details view at the top, exchange log filling the remaining space.
	 */
	private void _fillContent(OfficePanel content){
		content.setBorder(new EmptyBorder(2,2,2,2));
		content.add(viewContainer,"North");
		content.add(_createConsole(),"Center");
	}

	/**
	 * Builds the actions, the four ribbon tabs, the content area and the frame, then attaches the
	 * system menu and top menu, which reuse the same action objects.
	 */
	private OfficeFrame _createOfficeInterface(OfficePanel content) {
		Method method = null;
		try {
			// Class.getMethod returns only public methods, which is why execute is public. If the
			// lookup fails, method stays null, the error is only logged, and the actions are still
			// created with it.
			method = getClass().getMethod("execute",new Class<?>[] {String.class});
		} catch (NoSuchMethodException | SecurityException e) {
			logger.error("Can't find method execute. "+e);
		}

		Action[] topmenu;
		// Actions must exist before the tab builders below, since those builders place these
		// action fields into panels.
		_createActions(method);

		OfficeTabbedPane ribbon = new OfficeTabbedPane();

		// The range ends at the current year from the system clock.
		ribbon.setTopText("Copyright © ООО «Пример» 2017-"+Calendar.getInstance().get(Calendar.YEAR));

		OfficeMenuBarPanel mi = _createMain();
		OfficeMenuBarPanel mp = _createParams();
		OfficeMenuBarPanel cp = _createCfg();
		OfficeMenuBarPanel am = _createArc();

		ribbon.addTab("Главная",mi);
		ribbon.addTab("Параметры",mp);
		ribbon.addTab("Конфигурация",cp);
		ribbon.addTab("Журналы и архивы",am);

		_fillContent(content);
		String title = ST500ConfigVersion.getTitle();
		OfficeFrame f = OfficeUtils.createOfficeFrame(title, ICON_MAIN, ribbon, content);

		topmenu = new Action[] {
				a_connect,
				a_disconnect,
				null,
				a_console,
				a_about,
				null,a_exit};


				f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				f.setSystemMenu(_createSystemMenu());
				f.setTopMenuActions(topmenu);

				return f;
	}

	/**
	 * a_test_measurements here is enabled only while no device is connected.
	 */
	private JPopupMenu _createSystemMenu() {
		JPopupMenu p = new JPopupMenu();

		p.add(OfficeUtils.createMenuItem(a_test_measurements));
		p.addSeparator();

		p.add(OfficeUtils.createMenuItem(a_connect));
		p.add(OfficeUtils.createMenuItem(a_disconnect));
		p.addSeparator();

		p.add(OfficeUtils.createMenuItem(a_console));
		p.addSeparator();

		p.add(OfficeUtils.createMenuItem(a_exit));
		return p;
	}

	/**
	 * One panel holding the four event logs, the three change logs and the energy archive.
	 */
	private OfficeMenuBarPanel _createArc() {
		OfficeMenuPanel[] op ={
				OfficeUtils.createOfficeMenuPanel(" Журналы и архивы устройства ", false,
						new Action[] {
						a_log_ts, a_log_swts, a_log_tit, a_log_tu,
						null,
						a_log_1, a_log_2, a_log_3,
						null,
						a_log_energy
				})
		};
		OfficeMenuBarPanel omp = OfficeUtils.createOfficeMenuBarPanel(op);
		omp.setHelpRightAligned(false);
		return omp;
	}

	private OfficeMenuPanel _createDrive(){

		OfficePanel p = new OfficePanel(new GridBagLayout());
		OfficeMenuPanel op = OfficeUtils.createOfficeMenuPanel("Управление", false,p);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1,1,1,1);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady 	= 1;
		gbc.ipadx 	= 1;
		gbc.fill 	= GridBagConstraints.BOTH;

		p.add(new OfficeMenuButton(a_about), OfficeUtils.bc(gbc,0,0,1,1,0.0,1.0));
		p.add(new OfficePlainButton(a_changes), OfficeUtils.bc(gbc,0,1,1,1,0.0,0.0));
		p.add(new OfficeMenuButton(a_console), OfficeUtils.bc(gbc,1,0,1,2,0.0,1.0));

		p.add(new OfficeSeparator(SwingConstants.VERTICAL),OfficeUtils.bc(gbc,2,0,1,2,0.0,1.0));

		p.add(new OfficeMenuButton(a_exit), OfficeUtils.bc(gbc,3,0,1,2,0.0,1.0));
		return op;
	}

	/**
	 * Main tab: the connection panel, the measurement and control panel, then the general buttons.
	 */
	private OfficeMenuBarPanel _createMain(){
		OfficeMenuPanel connectPanel = _createConnectPanel();
		OfficeMenuPanel measurementPanel = _createMipDrivePanel();
		OfficeMenuPanel drivePanel = _createDrive();
		OfficeMenuPanel[] op ={connectPanel,measurementPanel,drivePanel};

		OfficeMenuBarPanel omp = OfficeUtils.createOfficeMenuBarPanel(op);
		omp.setHelpRightAligned(true);
		return omp;
	}

	/**
	 * Each action gets a label, an icon, a command string, the execute Method and this as target.
	 * execute tells the actions apart only by command string, so every string here must be unique.
	 */
	private void _createActions(Method method) {
		a_crc16 = OfficeUtils.createAction("Идентификатор\nПО", Common.getIcon("32/crc16.png"),  ACTION_CRC16, null, method, this);

		a_log_ts = OfficeUtils.createAction("Журнал\nТС", Common.getIcon("32/arc0.png"),  ACTION_LOG_TS, null, method, this);
		a_log_swts = OfficeUtils.createAction("Журнал\nЛог. ТС", Common.getIcon("32/arc1.png"),  ACTION_LOG_SWTS, null, method, this);
		a_log_tit = OfficeUtils.createAction("Журнал\nТИТ", Common.getIcon("32/arc2.png"),  ACTION_LOG_TIT, null, method, this);
		a_log_tu = OfficeUtils.createAction("Журнал\nТУ", Common.getIcon("32/arc3.png"),  ACTION_LOG_TU, null, method, this);

		a_log_1 = OfficeUtils.createAction("Изменение\nнастроек", Common.getIcon("32/gurnal1.png"),  ACTION_LOG_1, null, method, this);
		a_log_2 = OfficeUtils.createAction("Изменение\nсостояния", Common.getIcon("32/gurnal2.png"),  ACTION_LOG_2, null, method, this);
		a_log_3 = OfficeUtils.createAction("Изменение\nпараметров", Common.getIcon("32/gurnal3.png"),  ACTION_LOG_3, null, method, this);

		a_log_energy = OfficeUtils.createAction("Архив\nэнергий", Common.getIcon("32/energy.png"),  ACTION_LOG_ENERGY, null, method, this);

		a_find = OfficeUtils.createAction("Поиск", Common.getIcon("binocular--arrow.png"),  ACTION_FIND, null, method, this);
		a_connect = OfficeUtils.createAction("Подключить", OfficeUtils.getIconSmall(Common.getIcon("32/Connect.png")),  ACTION_CONNECT, null, method, this);
		a_disconnect = OfficeUtils.createAction("Отключить", OfficeUtils.getIconSmall(Common.getIcon("32/Disconnect.png")),  ACTION_DISCONNECT, null, method, this);
		a_test_measurements = OfficeUtils.createAction("Контроль измерений", OfficeUtils.getIconSmall(Common.getIcon("32/oper-current.png")),  ACTION_TEST_MEAS, null, method, this);
		a_measurement = OfficeUtils.createAction("Текущие\nизмерения", Common.getIcon("32/oper-current.png"),  ACTION_C_MEAS, null, method, this);
		a_impulses = OfficeUtils.createAction("Имп. выход", STUtilities.getSmallIcon(Common.getIcon("32/Siren.png")),  ACTION_IMPL, null, method, this);
		a_tu_drive = OfficeUtils.createAction("Телеуправление", STUtilities.getSmallIcon(Common.getIcon("32/Switch.png")),  ACTION_TU_DRIVE, null, method, this);
		a_inputs = OfficeUtils.createAction("Состояние входов", STUtilities.getSmallIcon(Common.getIcon("32/Dice.png")),  ACTION_INPUTS, null, method, this);

		a_console = OfficeUtils.createAction("Консоль", Common.getIcon("32/console.png"),  ACTION_CONSOLE, null, method, this);
		a_about = OfficeUtils.createAction("Справка", OfficeUtils.getIcon32(OfficeUtils.getIcon("32/System-Icon.png")),  ACTION_ABOUT, null, method, this);
		a_changes = OfficeUtils.createAction("Изменения",Common.getIcon("information-balloon.png"),  ACTION_CHANGES, null, method, this);
		a_exit = OfficeUtils.createAction("Выход\nиз программы","32/exit.png",  ACTION_EXIT, null, method, this);


		// Parameter actions carry their command strings inline; execute reads them back through
		// ACTION_COMMAND_KEY.
		a_params[PARAM_PASSPORT] = OfficeUtils.createAction("Паспортные\nданные", Common.getIcon("32/passport.png"),  "read-passport", null, method, this);
		a_params[PARAM_TIME] = OfficeUtils.createAction("Установить\nвремя", Common.getIcon("32/Clock-History-Frame-Change.png"),  "set-time", null, method, this);
		a_params[PARAM_ADDR] = OfficeUtils.createAction("Сетевой\nадрес", Common.getIcon("32/Goto-Address.png"),  "set-address", null, method, this);

		a_params[PARAM_BAUDRATE] = OfficeUtils.createAction("Скорость\nобмена", Common.getIcon("32/baudrate.png"),  "set-baudrate", null, method, this);

		a_params[PARAM_PASSWD] = OfficeUtils.createAction("Пароль\nпользователя", Common.getIcon("32/Pwd-Change.png"),  "write-passwd", null, method, this);
		a_params[PARAM_COEFF] = OfficeUtils.createAction("Коэфф.\n тр. U и I", Common.getIcon("32/Coeffs-Trans.png"),  "read-coeff", null, method, this);

		a_params[PARAM_IEC_CFG_101] = OfficeUtils.createAction("Настройки\nМЭК-101", Common.getIcon("32/Interface-Preferences.png"),  "iec-config-101", null, method, this);
		a_params[PARAM_IEC_CFG_104] = OfficeUtils.createAction("Настройки\nМЭК-104", Common.getIcon("32/Interface-Preferences.png"),  "iec-config-104", null, method, this);

		a_params[PARAM_APERTURE] = OfficeUtils.createAction("Апертурный\nконтроль", Common.getIcon("32/aperture.png"),  "aperture-config", null, method, this);
		a_params[PARAM_LIM] = OfficeUtils.createAction("Пределы\nосн.канал", Common.getIcon("32/tm-limits.png"),  "tm-limits-config", null, method, this);
		a_params[PARAM_LIM_AUX] = OfficeUtils.createAction("Пределы\nдоп.канал", Common.getIcon("32/tm-limits.png"),  "tm-limits-config-aux", null, method, this);

		a_params[PARAM_TU_CFG] = OfficeUtils.createAction("Настройки\nТУ", Common.getIcon("32/tu-cfg.png"),  "ty-config", null, method, this);
		a_params[PARAM_TS_FILTR] = OfficeUtils.createAction("Фильтрация\nТС", Common.getIcon("32/ts-filtr.png"),  "ts-filtr", null, method, this);

		a_params[PARAM_IP] =  OfficeUtils.createAction("Сетевые\nнастройки", Common.getIcon("32/ip-params.png"),  "ip-params", null, method, this);
		a_params[PARAM_RS] =  OfficeUtils.createAction("Настройки\nRS485", Common.getIcon("32/Port-Baudrate-Change.png"),  "rs-params", null, method, this);

		a_params[PARAM_WR_EN] =  OfficeUtils.createAction("Управление\nканалами", Common.getIcon("32/Cog-Go.png"),  "wr-en", null, method, this);
		a_params[PARAM_SNTP] =  OfficeUtils.createAction("Настройки\nNTP", Common.getIcon("32/sntp.png"),  "wr-sntp", null, method, this);
		a_params[PARAM_PRP] =  OfficeUtils.createAction("Настройки\nPRP", Common.getIcon("32/prp.png"),  "wr-prp", null, method, this);

		a_params[PARAM_61850] = OfficeUtils.createAction("Настройки\n61850", Common.getIcon("32/61850.png"),  "61850-cfg", null, method, this);
	}

	private OfficeMenuBarPanel _createParams() {
		Action[] actions = new Action[]{
				a_params[PARAM_PASSPORT],
				a_crc16,
				null,
				a_params[PARAM_TIME],
				null,
				a_params[PARAM_SNTP],
				null,
				a_params[PARAM_ADDR],
				a_params[PARAM_BAUDRATE],
				null,
				a_params[PARAM_RS],
				a_params[PARAM_IP],
				null,
				a_params[PARAM_PASSWD],
				null,
				a_params[PARAM_COEFF]
		};

		// Sets a longer description on the time action under the "LongDescription" key.
		a_params[PARAM_TIME].putValue("LongDescription", "Записать в счетчик текущее время компьютера");

		OfficeMenuPanel[] op ={
				OfficeUtils.createOfficeMenuPanel("Параметры МИП", false,
						actions)
		};
		return OfficeUtils.createOfficeMenuBarPanel(op);
	}

	private OfficeMenuBarPanel _createCfg() {
		Action[] actions = new Action[]{
				a_params[PARAM_WR_EN],
				null,
				a_params[PARAM_IEC_CFG_101],
				a_params[PARAM_IEC_CFG_104],
				null,
				a_params[PARAM_61850],
				a_params[PARAM_PRP],
				null,
				a_params[PARAM_APERTURE],
				a_params[PARAM_LIM],
				a_params[PARAM_LIM_AUX],
				a_params[PARAM_TS_FILTR],
				null,
				a_params[PARAM_TU_CFG]
		};
		OfficeMenuPanel[] op ={
				OfficeUtils.createOfficeMenuPanel("Конфигурационные параметры", false,
						actions)
		};
		return OfficeUtils.createOfficeMenuBarPanel(op);

	}

	// ======================================================================================================================= UI ==
	private OfficeMenuPanel _createConnectPanel(){


		// Builds the connection panel with the UDP group, a separator, the serial group, another
		// separator, then the find, connect and disconnect buttons.
		OfficePanel port = new OfficePanel(new GridBagLayout());
		OfficeMenuPanel op = OfficeUtils.createOfficeMenuPanel("Подключение", false,port);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1,1,1,1);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady 	= 1;
		gbc.ipadx 	= 1;
		gbc.fill 	= GridBagConstraints.BOTH;

		int x = 0;
		JLabel	lbAddressIp 	= new JLabel("IP Адрес:");
		JLabel	lbPortIp 		= new JLabel("IP Порт:");

		JLabel	lbPort 			= new JLabel("Порт:");
		JLabel	lbAddress 		= new JLabel("Адрес:");
		JLabel	lbRate			= new JLabel("Скорость:");

		port.add(chIp,OfficeUtils.bc(gbc,x,0,1,1,0,1));
		port.add(lbAddressIp,OfficeUtils.bc(gbc,x+1,0,1,1,0,1));
		port.add(txtAddressIp,OfficeUtils.bc(gbc,x+2,0,1,1,1,1));

		port.add(lbPortIp,OfficeUtils.bc(gbc,x+1,1,1,1,1,1));
		port.add(spPortIp,OfficeUtils.bc(gbc,x+2,1,1,1,1,1));

		port.add(chBrc,OfficeUtils.bc(gbc,x,2,3,1,1,1));

		// Switching mode only changes the flag; actionStateChanged then enables either the UDP
		// fields or the serial fields. chIp itself is disabled while connected, so an open link is
		// never switched.
		chIp.addActionListener(e -> {
			boolean b = chIp.isSelected();
			if (b) actionState.set(ActionState.FLAG_TCP);
			else actionState.unset(ActionState.FLAG_TCP);
		});
		// Unlike the mode, broadcast can change while connected: the new value goes to the open
		// device as well as into FLAG_BRC.
		chBrc.addActionListener(e -> {
			boolean b = chBrc.isSelected();
			if (b) actionState.set(ActionState.FLAG_BRC);
			else actionState.unset(ActionState.FLAG_BRC);
			if (mip!=null) {
				mip.setBroadcast(b);
			}
		});

		// x advances past each group. After the three UDP positions x is 3, and the separator
		// takes 3 and leaves 4. The serial labels and fields use 4 and 5, x+=2 makes 6 for the
		// second separator, and the buttons go at 7.
		x+=3;

		port.add(new OfficeSeparator(SwingConstants.VERTICAL),OfficeUtils.bc(gbc,x++,0,1,3,0,1));

		port.add(lbPort,OfficeUtils.bc(gbc,x,0,1,1,0,1));
		port.add(cmbPortNumber,OfficeUtils.bc(gbc,x+1,0,1,1,1,1));


		port.add(lbRate,OfficeUtils.bc(gbc,x,1,1,1,0,1));
		port.add(cmbBaudrate,OfficeUtils.bc(gbc,x+1,1,1,1,1,1));

		port.add(lbAddress,OfficeUtils.bc(gbc,x,2,1,1,0,1));
		port.add(txtAddress,OfficeUtils.bc(gbc,x+1,2,1,1,1,1));

		x+=2;
		port.add(new OfficeSeparator(SwingConstants.VERTICAL),OfficeUtils.bc(gbc,x++,0,1,3,0,1));

		port.add(new OfficePlainButton(a_find),OfficeUtils.bc(gbc,x,0,1,1,0,1));
		port.add(new OfficePlainButton(a_connect),OfficeUtils.bc(gbc,x,1,1,1,0,1));
		port.add(new OfficePlainButton(a_disconnect),OfficeUtils.bc(gbc,x,2,1,1,0,1));

		port.setOpaque(false);

		return op;
	}

	/**
	 * Current measurements as a large button, then inputs, impulse output and remote control as
	 * small buttons beside it.
	 */
	private OfficeMenuPanel _createMipDrivePanel(){

		OfficePanel port = new OfficePanel(new GridBagLayout());
		OfficeMenuPanel op = OfficeUtils.createOfficeMenuPanel("Измерения и управление", false,port);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1,1,1,1);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.ipady 	= 1;
		gbc.ipadx 	= 1;
		gbc.fill 	= GridBagConstraints.BOTH;

		int x = 0;

		port.add(new OfficeMenuButton(a_measurement),OfficeUtils.bc(gbc,x++,0,1,3,0,1));
		port.add(new OfficeSeparator(SwingConstants.VERTICAL),OfficeUtils.bc(gbc,x++,0,1,3,0,1));
		port.add(new OfficePlainButton(a_inputs),OfficeUtils.bc(gbc,x,0,1,1,0,1));
		port.add(new OfficePlainButton(a_impulses),OfficeUtils.bc(gbc,x,1,1,1,0,1));
		port.add(new OfficePlainButton(a_tu_drive),OfficeUtils.bc(gbc,x,2,1,1,0,1));
		port.setOpaque(false);

		return op;
	}

	/**
	 * Opens the measurement tester window; DISPOSE_ON_CLOSE makes closing it release only that
	 * window.
	 */
	private void showMeasTester() {
		EmsTest ems = new EmsTest();

		ems.getFrame().setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ems.setVisible(true);
	}

	/**
	 * Saves settings first, because System.exit does not pass through the window-closing listener.
	 */
	private void exit(){
		_storeSettings();
		System.exit(0);
	}

	/**
	 * Single dispatcher for every action. Branches are tried in order and the first equal command
	 * wins; a command that matches nothing does nothing. Fixed commands are compared with the
	 * ACTION_* constants, and parameter commands with the strings held by the a_params actions.
	 */
	public void execute(String cmd) {
		if (cmd.equals(ACTION_EXIT)) {
			exit();
		} else
			if (cmd.equals(ACTION_CONSOLE)) {
				// The console is made on first use and afterwards only shown again.
				if (console==null) {
					console = StConsole.getInstance();
				}
				console.setVisible(true);
			} else
				if (cmd.equals(ACTION_ABOUT)) {
					showAbout();
				} else
					if (cmd.equals(ACTION_CHANGES)) {
						showChanges();
					} else
						if (cmd.equals(ACTION_TEST_MEAS)) {
							showMeasTester();
						} else
							if (cmd.equals(ACTION_CRC16)) {
								st500ReadSoftAttributes();
							} else
								if (cmd.equals(ACTION_IMPL)) {
									st500ChangeImplOutput();
								} else
									if (cmd.equals(ACTION_FIND)) {
										// Searches in the current mode, which is UDP when chIp is
										// checked. A chosen meter replaces any open one.
										Vector<ST500> meters = _findMeters(chIp.isSelected());
										if (meters!=null && meters.size()>0) {
											ST500 selectedMip = showFoundMeters(meters);
											if (selectedMip!=null) {
												if (mip!=null) {
													_disconnectMeter();
												}
												mip = selectedMip;
												// For a serial meter, its address goes into the
												// field and _connectMeter opens a fresh port;
												// _connectMeter discards the found object and builds
												// a new ST500 from that address. For a UDP meter,
												// _connectUdp keeps the found object together with
												// its stored search reply.
												if (mip.isTcp()==false) {
													setAddress(mip.getAddress());
													// A failed connect is followed by a disconnect, so
													// mip and the flags return to the disconnected
													// state.
													if (_connectMeter()==false) {
														_disconnectMeter();
													}
												} else {
													setIp(mip.getAddressString());
													if (_connectUdp()==false) {
														_disconnectMeter();
													}
												}
											}
										} else {
											// Also shown after a UDP error or a cancelled address
											// dialog, since both make _findMeters return null.
											JOptionPane.showMessageDialog(viewContainer, "Не найдено ни одного счетчика.","Warning",JOptionPane.WARNING_MESSAGE);
										}
									} else
										if (cmd.equals(ACTION_DISCONNECT)) {
											_disconnectMeter();
										} else
											if (cmd.equals(ACTION_CONNECT)) {
												// The connection mode follows the checkbox. On
												// failure the disconnect resets mip and the flags,
												// and for serial it also closes the port that
												// _connectMeter opened.
												if (chIp.isSelected()) {
													if (_connectUdp()==false)
														_disconnectMeter();
												} else {
													if (_connectMeter()==false)
														_disconnectMeter();
												}
											} else
												if (cmd.equals(ACTION_LOG_TS)) {
													// Each log command passes its archive index and its
													// own action, whose icon the dialog shows.
													st500ReadArchive(ST500Archive.ARCH_IND_TS,a_log_ts);
												} else
													if (cmd.equals(ACTION_LOG_TU)) {
														st500ReadArchive(ST500Archive.ARCH_IND_TU,a_log_tu);
													} else
														if (cmd.equals(ACTION_LOG_SWTS)) {
															st500ReadArchive(ST500Archive.ARCH_IND_SW_TS,a_log_swts);
														} else
															if (cmd.equals(ACTION_LOG_1)) {
																st500ReadArchive(ST500Archive.ARCH_IND_LOG_1,a_log_1);
															} else
																if (cmd.equals(ACTION_LOG_2)) {
																	st500ReadArchive(ST500Archive.ARCH_IND_LOG_2,a_log_2);
																} else
																	if (cmd.equals(ACTION_LOG_3)) {
																		st500ReadArchive(ST500Archive.ARCH_IND_LOG_3,a_log_3);
																	} else
																		if (cmd.equals(ACTION_LOG_TIT)) {
																			st500ReadArchive(ST500Archive.ARCH_IND_TIT,a_log_tit);
																		} else
																			if (cmd.equals(ACTION_LOG_ENERGY)) {
																				st500ReadArchive(ST500Archive.ARCH_IND_ENERGY,a_log_energy);
																			} else
																				if (cmd.equals(ACTION_C_MEAS)) {
																					st500GetCurrentMeasurements();
																				} else
																					if (cmd.equals(ACTION_TU_DRIVE)) {
																						st500TuDrive();
																					} else
																						if (cmd.equals(ACTION_INPUTS)) {
																							st500ReadInputs();
																						} else
																							if (cmd.equals(a_params[PARAM_PRP].getValue(Action.ACTION_COMMAND_KEY))) {
																								st500ReadWritePrp();
																							} else
																								if (cmd.equals(a_params[PARAM_LIM_AUX].getValue(Action.ACTION_COMMAND_KEY))) {
																									st500ReadLimAux();
																								} else
																									if (cmd.equals(a_params[PARAM_SNTP].getValue(Action.ACTION_COMMAND_KEY))) {
																										st500ReadWriteSntp();
																									} else
																										if (cmd.equals(a_params[PARAM_WR_EN].getValue(Action.ACTION_COMMAND_KEY))) {
																											st500ReadWriteEnabled();
																										} else
																											if (cmd.equals(a_params[PARAM_RS].getValue(Action.ACTION_COMMAND_KEY))) {
																												st500ReadRsParams();
																											} else
																												if (cmd.equals(a_params[PARAM_IP].getValue(Action.ACTION_COMMAND_KEY))) {
																													st500ReadWriteIpParams();
																												} else
																													if (cmd.equals(a_params[PARAM_TS_FILTR].getValue(Action.ACTION_COMMAND_KEY))) {
																														st500ReadTsFilters();
																													} else
																														if (cmd.equals(a_params[PARAM_TU_CFG].getValue(Action.ACTION_COMMAND_KEY))) {
																															st500ReadTuConfig();
																														} else
																															if (cmd.equals(a_params[PARAM_APERTURE].getValue(Action.ACTION_COMMAND_KEY))) {
																																st500ReadAperture();
																															} else
																																if (cmd.equals(a_params[PARAM_LIM].getValue(Action.ACTION_COMMAND_KEY))) {
																																	st500ReadTmLimits();
																																} else
																																	if (cmd.equals(a_params[PARAM_IEC_CFG_101].getValue(Action.ACTION_COMMAND_KEY))) {
																																		st500ReadIec101Config();
																																	} else
																																		if (cmd.equals(a_params[PARAM_IEC_CFG_104].getValue(Action.ACTION_COMMAND_KEY))) {
																																			st500ReadIec104Config();
																																		} else
																																			if (cmd.equals(a_params[PARAM_61850].getValue(Action.ACTION_COMMAND_KEY))) {
																																				st500ReadIec61850Config();
																																			} else
																																				if (cmd.equals(a_params[PARAM_PASSPORT].getValue(Action.ACTION_COMMAND_KEY))) {
																																					// true shows the passport dialog; connecting calls
																																					// the same method with false just to probe the
																																					// device.
																																					st500ReadPassport(true);
																																				} else
																																					if (cmd.equals(a_params[PARAM_COEFF].getValue(Action.ACTION_COMMAND_KEY))) {
																																						st500ReadCoeffs();
																																					} else
																																						if (cmd.equals(a_params[PARAM_PASSWD].getValue(Action.ACTION_COMMAND_KEY))) {
																																							st500WritePassword();
																																						} else
																																							if (cmd.equals(a_params[PARAM_TIME].getValue(Action.ACTION_COMMAND_KEY))) {
																																								st500WriteTime();
																																							} else
																																								if (cmd.equals(a_params[PARAM_BAUDRATE].getValue(Action.ACTION_COMMAND_KEY))) {
																																									st500WriteBaudrate();
																																								} else
																																									if (cmd.equals(a_params[PARAM_ADDR].getValue(Action.ACTION_COMMAND_KEY))) {
																																										st500WriteAddress();
																																									}
	}

	/**
	 * send request to opened MIP module
	 */
	private ST500Packet dialog(ST500Command cmd) {
		// Without a device there is nothing to send, so null is returned; callers treat null as no
		// reply and open nothing.
		if (mip!=null) {
			// The shared loader sends cmd to the current device and returns its reply packet.
			return ST500DataLoader.getLoader().execute(mip, cmd);
		}
		return null;
	}

	//=============================UI CONTROL UTILS
	private int 		getAddress(){
		return txtAddress.getValue();
	}
	public void setAddress(int address){
		txtAddress.setValue(address);
	}

	private void setIp(String  address){
		txtAddressIp.setText(address);
	}
	private void setIpPort(int port){
		spPortIp.setValue(port);
	}
	private int getIpPort(){
		return (Integer) spPortIp.getValue();
	}
	/**
	 * return baudrate in bits per second
	 */
	private int 		getBaudRate(){
		// Falls back to 19200 when the selected text is not a number; for example "9600" gives
		// 9600.
		try {
			return Integer.valueOf(cmbBaudrate.getSelectedItem().toString());
		} catch(NumberFormatException  e ){
			// USE DEFAULT
		}
		return 19200;
	}

	public void setBaudRate(int baudrate){
		cmbBaudrate.setSelectedItem(String.valueOf(baudrate));
	}
	public void setBaudRate(Object baudrate){
		cmbBaudrate.setSelectedItem(baudrate);
	}

	private int 		getPortNumber(){
		// Index 2 gives port 3. With nothing selected the index is -1, so the result is 0.
		try {
			return cmbPortNumber.getSelectedIndex()+1;
		} catch (Exception  e ){
			// USE DEFAULT
		}
		return 1;
	}
	/**
	 * Takes a 1-based port number. Any value from 0 to the item count is applied, and 0 clears the
	 * selection through index -1; other values leave the combo unchanged.
	 */
	private void setPortNumber(int n){
		if (n >= 0 && n <= cmbPortNumber.getItemCount())
			cmbPortNumber.setSelectedIndex(n-1);
	}

	/**
	 * Used after the device's address is changed. It closes the current link, puts the new address
	 * and rate into the fields, and reconnects through _connectMeter, which reads both from the
	 * fields.
	 */
	private boolean _reconnectMeter(int address, int baudrate) {
		_disconnectMeter();
		setBaudRate(baudrate);
		setAddress(address);
		return _connectMeter();
	}

	/**
	 * Returns the field's text as cleaned by IPAddressValidator; _connectUdp takes null as an
	 * invalid address.
	 */
	private String getIp() {
		return IPAddressValidator.cleanIpAddress(txtAddressIp.getText());
	}

	/**
	 * find one or more meters
	 * return null or Vector<ST500>. Only if tcp==false Vector can contain valid modules ONLY
	 */
	private Vector<ST500> _findMeters(boolean tcp) {
		// UDP search. The data of each reply is cast to ST500PassportA, and its IP address builds
		// a new ST500. setPacket keeps the reply on that object, so _connectUdp can show it later.
		// Without replies, meters stays null.
		if (tcp) {
			Vector<ST500> meters = null;
			try {
				Vector<ST500Packet> ps = ST500Protocol.searchUdp(getIpPort());
				if (ps!=null && !ps.isEmpty()) {
					meters = new Vector<ST500>();
					for (ST500Packet p:ps) {
						ST500PassportA pa = (ST500PassportA) p.getData();
						ST500 nm = new ST500(pa.getIpParams().getIpAddress());
						nm.setPacket(p);
						meters.addElement(nm);
					}
				}
			} catch (IOException ex) {
				// The error is shown and null returned, which execute then also reports as no
				// meter found.
				JOptionPane.showMessageDialog(null,"<html>Ошибка UDP соединения:<b><font color='#880000'> "+ex+"</font></b>.","Error!",JOptionPane.ERROR_MESSAGE);
			}
			return meters;
		} else {
			// Serial search: the port is opened with even parity at the chosen rate, then the
			// address dialog supplies the search range.
			int baudrate = getBaudRate();
			int portNumber = getPortNumber();

			ST500SerialPort port = new ST500SerialPort();
			try {
				port.connect(portNumber, baudrate, SerialPort.PARITY_EVEN);
			} catch (SerialPortException e) {
				JOptionPane.showMessageDialog(null,"<html>Ошибка открытия порта <b>COM"+portNumber+"</b>:<b><font color='#880000'> "+e+"</font></b>.","Error!",JOptionPane.ERROR_MESSAGE);
				return null;
			}

			ST500FindAddressDialog dlg = new ST500FindAddressDialog(officeFrame);
			int[] addresses = dlg.getAddresses();
			// addresses[0] and addresses[1] go to the finder as the range ends, along with the
			// stop-on-first choice. The port is closed on both paths, leaving it free for
			// _connectMeter.
			if (addresses !=	 null && addresses.length != 0) {
				ST500SerialFinder finder = new ST500SerialFinder();

				Vector<ST500> meters = finder.find(port, addresses[0], addresses[1], dlg.isStopOnFirst());

				port.disconnect();
				return meters;
			}
			port.disconnect();
			return null;
		}
	}

	/**
	 * Serial connect. Any previous device is released and its port closed, a port is opened from
	 * the current fields, and a new ST500 at the field address gets that port. The passport read
	 * decides success, and only then is FLAG_CONNECTED set.
	 */
	private boolean _connectMeter() {
		int addr = getAddress();
		int baudrate = getBaudRate();
		int portNumber = getPortNumber();

		if (mip!=null) {
			mip.removeAllListeners();
			if (mip.getSerialPort()!=null)
				mip.getSerialPort().disconnect();
			mip = null;
		}
		boolean b;
		ST500SerialPort port = new ST500SerialPort();
		try {
			port.connect(portNumber, baudrate, SerialPort.PARITY_EVEN);

			if (mip==null)
				mip = new ST500(addr);

			// The listener is added before the passport read, so that exchange can reach
			// packetSent and packetArrived and fill the capability flags.
			mip.addMipListener(this);
			mip.setSerialPort(port);
			b = st500ReadPassport(false) ;
		} catch (SerialPortException e) {
			// On a port error mip stays null, and the caller's disconnect only resets the flags.
			JOptionPane.showMessageDialog(null,"<html>Ошибка открытия порта <b>COM"+portNumber+"</b>:<b><font color='#880000'> "+e+"</font></b>.","Error!",JOptionPane.ERROR_MESSAGE);
			b = false;
		}
		if (b) {
			actionState.set(ActionState.FLAG_CONNECTED);
		}
		return b;
	}

	private long askForSerial() {
		ST500SerialNumberDialog d = new ST500SerialNumberDialog("500000000018",500);
		return d.getSerialNumber();
	}

	/**
	 * UDP connect with two paths. Without an open device, the field address is checked and a probe
	 * device is sent READ_PASSPORT_A with the lookup packet; only a reply makes it current. A
	 * device already set by a search is reused as it is. Both paths then pass the device's held
	 * packet to packetArrived and set FLAG_CONNECTED.
	 */
	private boolean _connectUdp() {

		if (mip==null) {
			//disconnected state
			String ip = getIp();
			if (ip==null) {
				JOptionPane.showMessageDialog(null,"<html>Введен не верный IP адрес устройства "+txtAddressIp.getText()+".","Error!",JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				if (ip.contains("255")) {
					JOptionPane.showMessageDialog(officeFrame, "Введите правильный IP адрес для подключения!","Error",JOptionPane.ERROR_MESSAGE);
					return false;
				}

				// The spinner port is written into the config before the probe is sent.
				ST500ConfigProperties.getInstance().setIpPort((Integer) spPortIp.getValue());
				ST500 m = new ST500(ip);
				// The probe starts with serial -1 and broadcast off; the broadcast checkbox is
				// applied only after the device answers.
				m.setSerialNumber(-1L);
				m.setBroadcast(false);
				logger.debug("Send \""+ST500Command.READ_PASSPORT+"\" to "+ip+":"+spPortIp.getValue()+" with serial "+m.getSerial());

				if(ST500DataLoader.getLoader().execute(m, ST500Command.READ_PASSPORT_A,new Object[] {ST500Protocol.getLookupPacket()})==null) {
					return false;
				}
				// The probe object becomes current only after a reply, so a failed attempt leaves
				// mip null.
				mip = m;

				mip.addMipListener(this);
				mip.setBroadcast(chBrc.isSelected());
			}
		} else {
			// For a meter found by search, the port and the broadcast mode follow the fields at
			// connect time.
			ST500ConfigProperties.getInstance().setIpPort((Integer) spPortIp.getValue());
			mip.setBroadcast(isBroadcast());
			mip.addMipListener(this);
		}

		// The probe and the search reply happened before this object was a listener. The held
		// packet is therefore passed in here, so it is logged and sets the details view and
		// capability flags.
		packetArrived(mip, mip.getPacket());

		actionState.set(ActionState.FLAG_CONNECTED);
		return true;
	}

	private boolean isBroadcast() {
		return chBrc.isSelected();
	}

	/**
	 * Releases the device and closes its serial port if it has one. It then clears the connection
	 * and capability flags in one unset call, so actionStateChanged runs at most once, and blanks
	 * the details view.
	 */
	private void _disconnectMeter() {
		if (mip!=null) {
			mip.removeAllListeners();
			if (mip.getSerialPort()!=null)
				mip.getSerialPort().disconnect();
			mip = null;
		}
		// FLAG_ETH2 is not in this list. The 61850 action still becomes disabled, since it also
		// needs FLAG_CONNECTED, and _checkActionState sets the flag afresh on the next passport.
		actionState.unset(ActionState.FLAG_CONNECTED,
				ActionState.FLAG_HAS_RS,
				ActionState.FLAG_HAS_ETH, ActionState.FLAG_HAS_ADD, ActionState.FLAG_HAS_MAIN, ActionState.FLAG_HAS_TC, ActionState.FLAG_HAS_TU);

		viewContainer.setData(null);
		viewContainer.setHWStatus(0);
	}

	/**
	 * The help and history dialogs are built later on the event thread.
	 */
	private void showAbout() {
		EventQueue.invokeLater(()->{
			ST500HtmlHelpDialog d = new ST500HtmlHelpDialog(officeFrame, "Конфигуратор");
			d.start(ST500Main.class.getResource("/st500/html/Content.html"));
		});
	}
	private void showChanges() {
		EventQueue.invokeLater(()->{
			ST500HtmlHelpDialog d = new ST500HtmlHelpDialog(officeFrame, "История изменений");
			d.displayHistory();
			d.setVisible(true);
		});
	}
	/**
	 * Runs for each received packet. The log row is added even when packet is null. A non-null
	 * packet updates the hardware status, and passport data of either kind refreshes the details
	 * view and recomputes the capability flags.
	 */
	@Override
	public void packetArrived(ST500 source, ST500Packet packet) {
		exchangeModel.insertRow(0, new Object[]{new ExchangeItem(source,packet)});

		if (packet!=null) {
			viewContainer.setHWStatus ( packet.getHeader().getHWStatus() );

			STData d = packet.getData();
			if(d==null)return;
			if (d instanceof ST500Passport) {
				viewContainer.setData((ST500Passport)d);
				// Capabilities are read from mip, not from source.
				_checkActionState(mip);
			}else if (d instanceof ST500PassportA) {
				viewContainer.setData(((ST500PassportA) d).getPassport());
				_checkActionState(mip);
			}
		}
	}

	/**
	 * Maps device capabilities onto flags, setting or clearing each one. For example, two Ethernet
	 * interfaces and one RS485 set HAS_ETH, ETH2 and HAS_RS, while one Ethernet interface sets
	 * HAS_ETH and clears ETH2. Each flag is its own set or unset call, so actionStateChanged may
	 * run several times.
	 */
	private void _checkActionState(ST500 m) {
		if (m.getEthCount()>0) {
			actionState.set(ActionState.FLAG_HAS_ETH);
			// More than one Ethernet interface also enables the 61850 settings. With exactly one,
			// FLAG_ETH2 is cleared.
			if (m.getEthCount()>1) {
				actionState.set(ActionState.FLAG_ETH2);
			} else {
				actionState.unset(ActionState.FLAG_ETH2);
			}
		} else {
			actionState.unset(ActionState.FLAG_HAS_ETH);
			actionState.unset(ActionState.FLAG_ETH2);
		}
		if (m.getRsCount()>0) {
			actionState.set(ActionState.FLAG_HAS_RS);
		} else {
			actionState.unset(ActionState.FLAG_HAS_RS);
		}

		if (m.hasAdditionalChannel()) {
			actionState.set(ActionState.FLAG_HAS_ADD);
		} else {
			actionState.unset(ActionState.FLAG_HAS_ADD);
		}
		if (m.hasMainChannel()) {
			actionState.set(ActionState.FLAG_HAS_MAIN);
		} else {
			actionState.unset(ActionState.FLAG_HAS_MAIN);
		}
		if (m.hasTu()) {
			actionState.set(ActionState.FLAG_HAS_TU);
		} else {
			actionState.unset(ActionState.FLAG_HAS_TU);
		}
		if (m.hasTc()) {
			actionState.set(ActionState.FLAG_HAS_TC);
		} else {
			actionState.unset(ActionState.FLAG_HAS_TC);
		}
	}

	/**
	 * Adds each request at the top of the exchange table, the same way replies are added.
	 */
	@Override
	public void packetSent(ST500 source, ST500ReqPacket packet) {
		exchangeModel.insertRow(0, new Object[]{new ExchangeItem(source,packet)});
	}

	/**
	 * Picks one meter. A single entry is returned without asking; with more, a list of "n:
	 * (address) - serial" entries is shown. The vector must not be empty, since o[0] and
	 * elementAt(0) are used.
	 */
	private ST500 showFoundMeters(Vector<ST500> meters) {
		ST500 meter = null;

		int n = meters.size();
		Object[] o = new Object[n];

		if (n>1) {
			for(int i = 0;i<n;i++){
				ST500 p = meters.elementAt(i);
				o[i] = (i+1)+": ("+p.getAddressString()+") - С№"+p.getSerialString();
			}
			Object ret = JOptionPane.showInputDialog(officeFrame,"Выберете МИП для работы","Выберете МИП",
					JOptionPane.QUESTION_MESSAGE,null,o,o[0]);
			// Cancelling the list returns null, and nothing is selected.
			if (ret!=null) {
				// The number before the first colon gives the position, so "2: (...)" selects
				// element 1. The number comes first, so colons inside the address text do not
				// matter.
				int index = ret.toString().indexOf(":");
				String val = ret.toString().substring(0,index);

				meter = meters.elementAt(Integer.parseInt(val)-1);
			}
		} else {
			meter = meters.elementAt(0);
		}
		return meter;
	}

	/**
	 * Flags are distinct powers of two in one int mask. set and unset call actionStateChanged only
	 * when the mask actually changes, so repeating a state triggers no refresh.
	 */
	class ActionState {
		static final int FLAG_CONNECTED = 0x1;
		static final int FLAG_TCP = 0x2;
		static final int FLAG_BRC = 0x4;
		static final int FLAG_HAS_RS = 0x8;
		static final int FLAG_HAS_ETH = 0x10;
		static final int FLAG_HAS_MAIN = 0x20;
		static final int FLAG_HAS_ADD = 0x40;
		static final int FLAG_HAS_TU = 0x80;
		static final int FLAG_HAS_TC = 0x100;
		static final int FLAG_ETH2 = 0x200;

		private int mask = 0;

		public int getMask() {
			return mask;
		}

		/**
		 * Resets every flag, notifying only if some were set.
		 */
		public void clear() {
			int old = mask;

			mask = 0;
			if (mask!=old) {
				actionStateChanged();
			}
		}

		/**
		 * True only if every given flag is set, and true when called with no arguments. For mask
		 * 0x19 (CONNECTED, HAS_RS, HAS_ETH), isSet(FLAG_CONNECTED, FLAG_HAS_TU) checks 0x19 & 0x80
		 * = 0 and returns false.
		 */
		public boolean isSet(int... flags) {

			for (int i=0;i<flags.length;i++) {
				if((mask & flags[i])==0)
					return false;
			}
			return true;
		}

		/**
		 * ORs all flags in, then notifies once if anything changed.
		 */
		public void set(int... flags) {
			int old = mask;
			for (int i=0;i<flags.length;i++) {
				mask |= flags[i];
			}
			if (mask!=old) {
				actionStateChanged();
			}
		}

		/**
		 * Clears all flags with AND NOT, then notifies once if anything changed.
		 */
		public void unset(int... flags) {
			int old = mask;
			for (int i=0;i<flags.length;i++) {
				mask &= ~flags[i];
			}
			if (mask!=old) {
				actionStateChanged();
			}
		}
	}
	/**
	 * Derives every enabled state from the mask. Device actions need FLAG_CONNECTED, plus a
	 * capability flag where a switch case names one. Connect, find and the tester need
	 * FLAG_CONNECTED clear. FLAG_BRC is not consulted here.
	 */
	private void actionStateChanged() {
		boolean aflag = actionState.isSet(ActionState.FLAG_CONNECTED);
		boolean tflag = actionState.isSet(ActionState.FLAG_TCP);

		a_measurement.setEnabled(aflag);
		a_inputs.setEnabled(aflag);
		a_impulses.setEnabled(aflag);
		a_tu_drive.setEnabled(aflag && actionState.isSet(ActionState.FLAG_HAS_TU));

		a_crc16.setEnabled(aflag);

		// Address and baud rate are serial-only. RS485 and IEC-101 need HAS_RS; IP, IEC-104 and
		// NTP need HAS_ETH; 61850 needs ETH2. Limits and aperture need HAS_MAIN, auxiliary limits
		// HAS_ADD, TU config HAS_TU and TS filter HAS_TC. The default branch covers passport,
		// time, coefficients, password, channel control and PRP, which need only the connection.
		for (int i = 0;i<a_params.length;i++) {
			switch(i) {
				case PARAM_BAUDRATE:
				case PARAM_ADDR:
					a_params[i].setEnabled(aflag && !tflag);
					break;
				case PARAM_RS:
				case PARAM_IEC_CFG_101:
					a_params[i].setEnabled(aflag && actionState.isSet(ActionState.FLAG_HAS_RS));
					break;
				case PARAM_IP:
				case PARAM_IEC_CFG_104:
				case PARAM_SNTP:
					a_params[i].setEnabled(aflag && actionState.isSet(ActionState.FLAG_HAS_ETH));
					break;
				case PARAM_61850:
					a_params[PARAM_61850].setEnabled(aflag && actionState.isSet(ActionState.FLAG_ETH2));
					break;
				case  PARAM_LIM:
				case  PARAM_APERTURE:
					a_params[i].setEnabled(aflag && actionState.isSet(ActionState.FLAG_HAS_MAIN));
					break;
				case  PARAM_LIM_AUX:
					a_params[i].setEnabled(aflag && actionState.isSet(ActionState.FLAG_HAS_ADD));
					break;
				case  PARAM_TU_CFG:
					a_params[i].setEnabled(aflag && actionState.isSet(ActionState.FLAG_HAS_TU));
					break;
				case  PARAM_TS_FILTR:
					a_params[i].setEnabled(aflag && actionState.isSet(ActionState.FLAG_HAS_TC));
					break;
				default:
					a_params[i].setEnabled(aflag);
			}
		}
		a_connect.setEnabled(!aflag);
		a_find.setEnabled(!aflag);
		a_test_measurements.setEnabled(!aflag);
		a_disconnect.setEnabled(aflag);

		a_log_ts.setEnabled(aflag);
		a_log_swts.setEnabled(aflag);
		a_log_tit.setEnabled(aflag);
		a_log_tu.setEnabled(aflag);
		a_log_1.setEnabled(aflag);
		a_log_2.setEnabled(aflag);
		a_log_3.setEnabled(aflag);
		a_log_energy.setEnabled(aflag);

		// Connection fields stay editable only while disconnected, and only those of the selected
		// mode; the mode checkbox itself is locked while connected.
		txtAddress.setEnabled(!aflag && !tflag);
		cmbBaudrate.setEnabled(!aflag && !tflag);
		cmbPortNumber.setEnabled(!aflag && !tflag);

		txtAddressIp.setEnabled(!aflag && tflag);
		spPortIp.setEnabled(!aflag && tflag);
		chIp.setEnabled(!aflag);

	}

	//==========================================
	private boolean st500WriteBaudrate() {
		// The dialog returns a baud-rate code, or -1 when nothing was set. The code is converted
		// to bits per second and selected in the combo, so the next connect uses it. No reconnect
		// is made here, and false is returned on every path.
		ST500SetBaudRateDialog dlg = new ST500SetBaudRateDialog(mip, getBaudRate(),(ImageIcon)a_params[PARAM_BAUDRATE].getValue(Action.SMALL_ICON));

		int br = dlg.setVisible();
		if (br!=-1) {
			setBaudRate(ST500Protocol.baudrateCodeToValue(br));
		}
		return false;
	}

	/**
	 * When the dialog reports an address that differs from the field, the link is rebuilt at that
	 * address with the current baud rate; -1 or the same address changes nothing.
	 */
	private void st500WriteAddress() {
		ST500SetAddressDialog dlg = new ST500SetAddressDialog(mip, (ImageIcon)a_params[PARAM_ADDR].getValue(Action.SMALL_ICON));
		int address = dlg.setVisible();
		if (address!=-1 && address!=getAddress()) {
			_reconnectMeter(address, getBaudRate());
		}
	}

	/**
	 * Success means the loader returned a reply. With show true, the passport the device object
	 * holds is displayed.
	 */
	private boolean st500ReadPassport(boolean show) {
		if (dialog(ST500Command.READ_PASSPORT)!=null) {
			if (show) {
				ST500PassportDialog d = new ST500PassportDialog(mip.getPassport(),(ImageIcon)a_params[PARAM_PASSPORT].getValue(Action.SMALL_ICON));
				d.setVisible(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads the device time first; the time dialog opens only when that read answers.
	 */
	private void st500WriteTime() {
		if (dialog(ST500Command.READ_TIME)!=null) {
			ST500TimeDialog d = new ST500TimeDialog(mip, (ImageIcon)a_params[PARAM_TIME].getValue(Action.SMALL_ICON));
			d.setVisible(true);
		}
	}

	/**
	 * The archive dialog is only constructed here, with the device, the archive index and the
	 * action's icon.
	 */
	private void st500ReadArchive(int ind,Action action) {
		new ST500ArchiveDialog(mip, ind, (ImageIcon)action.getValue(Action.SMALL_ICON));
	}

	private void st500GetCurrentMeasurements() {
		if (this.dialog(ST500Command.READ_OPER_MIP)!=null) {
			ST500OperateDialog dlg = new ST500OperateDialog(mip,(ImageIcon)a_measurement.getValue(Action.SMALL_ICON));
			dlg.setVisible(true);
		}
	}

	/**
	 * Opens the impulse output dialog later on the event thread, without a read beforehand.
	 */
	private void st500ChangeImplOutput() {
		EventQueue.invokeLater(()->{
			ST500ChangeInputImpulsesDialog d = new ST500ChangeInputImpulsesDialog(mip,(ImageIcon)a_impulses.getValue(Action.SMALL_ICON));
			d.setVisible(true);
		});
	}

	/**
	 * Needs at least one RS485 interface. The IEC-101 block is read first, and the dialog opens
	 * only on a reply; otherwise a warning is shown.
	 */
	private void st500ReadIec101Config() {
		if (mip.getRsCount()>0) {
			if (dialog(ST500Command.READ_IEC_101_CFG)!=null) {
				ST500ConfigIEC101Dialog dlg = new ST500ConfigIEC101Dialog(mip, (ImageIcon)a_params[PARAM_IEC_CFG_101].getValue(Action.SMALL_ICON));
				dlg.setVisible();
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame, "Данная модель не имеет интерфейсов RS485.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * No capability check; the coefficients are read, and the dialog opens only on a reply.
	 */
	private void st500ReadCoeffs() {
		if (this.dialog(ST500Command.READ_COEFF)!=null) {
			ST500CoeffsDialog d = new ST500CoeffsDialog(mip, (ImageIcon)a_params[PARAM_COEFF].getValue(Action.SMALL_ICON));
			d.setVisible(true);
		}
	}

	/**
	 * Needs TS inputs (hasTc); their state is read before the dialog shows it.
	 */
	private	void st500ReadInputs() {
		if (mip.hasTc()) {
			if (this.dialog(ST500Command.READ_INPUTS)!=null) {
				ST500InputsDialog dlg = new ST500InputsDialog(mip, (ImageIcon)a_inputs.getValue(Action.SMALL_ICON));
				dlg.setVisible(true);
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame,"Данная модель не имеет ТС.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs TU outputs. The TU configuration is read first. Its regime array goes to the drive
	 * dialog, together with whether the device has more than one Ethernet interface.
	 */
	private void st500TuDrive() {
		if (mip.hasTu()) {
			ST500Packet p = dialog(ST500Command.READ_TU_CFG);
			if (p!=null) {
				int[] r = ((ST500TuConfig)p.getData()).getRegim();

				ST500TuDriveDialog dlg = new ST500TuDriveDialog(mip, Common.getIcon("32/Switch.png"),r, mip.getEthCount()>1);
				dlg.setVisible(true);
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame,"Данная модель не имеет ТУ.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs the main measurement channel; the aperture block is read before the dialog opens.
	 */
	private void st500ReadAperture() {
		if (mip.hasMainChannel()) {
			ST500Packet p = dialog(ST500Command.READ_APER);
			if (p!=null) {
				ST500ApertureDialog dlg = new ST500ApertureDialog(mip, (ImageIcon)a_params[PARAM_APERTURE].getValue(Action.SMALL_ICON));
				dlg.setVisible();
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame,"Данная модель не имеет основного измерительного канала.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs TU; the TU configuration is read for its dialog.
	 */
	private void st500ReadTuConfig() {
		if (mip.hasTu()) {
			ST500Packet p = dialog(ST500Command.READ_TU_CFG);
			if (p!=null) {
				ST500TuConfigDialog dlg = new ST500TuConfigDialog(mip, (ImageIcon)a_params[PARAM_TU_CFG].getValue(Action.SMALL_ICON));
				dlg.setVisible();
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame,"Данная модель не имеет ТУ.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs TS inputs; the TS filter block is read for its dialog.
	 */
	private void st500ReadTsFilters() {
		if (mip.hasTc()) {

			ST500Packet p = dialog(ST500Command.READ_TS_FILTER);
			if (p!=null) {
				ST500TsFiltrDialog dlg = new ST500TsFiltrDialog(mip, (ImageIcon)a_params[PARAM_TS_FILTR].getValue(Action.SMALL_ICON));
				dlg.setVisible();
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame,"Данная модель не имеет ТС.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs more than one Ethernet interface, matching the FLAG_ETH2 test. It starts the IEC 61850
	 * explorer with the device address and port 5001 as arguments; nothing is read first.
	 */
	private void st500ReadIec61850Config() {
		if (mip.getEthCount()>1) {
			IEC61850Explorer exp = new IEC61850Explorer(new String[] {"-a",mip.getAddressString(),"-p","5001","-d"});
			exp.setVisible();
		} else {
			JOptionPane.showMessageDialog(officeFrame, "Данная модель не имеет интерфейсов Ethernet.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs at least one Ethernet interface; the IEC-104 block is read for its dialog.
	 */
	private void st500ReadIec104Config() {
		if (mip.getEthCount()>0) {
			if (dialog(ST500Command.READ_IEC_104_CFG)!=null) {
				ST500ConfigIEC104Dialog dlg = new ST500ConfigIEC104Dialog(mip, (ImageIcon)a_params[PARAM_IEC_CFG_104].getValue(Action.SMALL_ICON));
				dlg.setVisible();
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame, "Данная модель не имеет интерфейсов Ethernet.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs the main channel; the limits block is read for its dialog.
	 */
	private void st500ReadTmLimits() {
		if (mip.hasMainChannel()) {

			ST500Packet p = dialog(ST500Command.READ_LIM);
			if (p!=null) {
				ST500TmLimitsDialog dlg = new ST500TmLimitsDialog(mip,(ImageIcon) a_params[PARAM_LIM].getValue(Action.SMALL_ICON));
				dlg.setVisible();
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame,"Данная модель не имеет основного измерительного канала.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Needs the additional channel; the auxiliary limits block is read for its dialog.
	 */
	private void st500ReadLimAux() {
		if (mip.hasAdditionalChannel()) {
			ST500Packet p = dialog(ST500Command.READ_LIM_AUX);
			if (p!=null) {
				ST500LimAuxDialog dlg = new ST500LimAuxDialog(mip,(ImageIcon) a_params[PARAM_LIM_AUX].getValue(Action.SMALL_ICON));
				dlg.setVisible();
			}
		} else {
			JOptionPane.showMessageDialog(officeFrame, "Данная модель не имеет дополнительного измерительного канала.","Warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Reads channel enabling and opens its dialog on a reply, with no capability check.
	 */
	private void st500ReadWriteEnabled() {
		ST500Packet p = dialog(ST500Command.READ_WR_EN);
		if (p!=null) {
			ST500WrEnDialog dlg = new ST500WrEnDialog(mip, (ImageIcon) a_params[PARAM_WR_EN].getValue(Action.SMALL_ICON));
			dlg.setVisible();
		}
	}

	/**
	 * Same read-then-open pattern for the NTP settings.
	 */
	private void st500ReadWriteSntp() {
		ST500Packet p = dialog(ST500Command.READ_SNTP);
		if (p!=null) {
			ST500SntpDialog dlg = new ST500SntpDialog(mip, (ImageIcon) a_params[PARAM_SNTP].getValue(Action.SMALL_ICON));
			dlg.setVisible();
		}
	}

	/**
	 * Same read-then-open pattern for the PRP settings.
	 */
	private void st500ReadWritePrp() {
		ST500Packet p = dialog(ST500Command.READ_PRP);
		if (p!=null) {
			ST500PrpDialog dlg = new ST500PrpDialog(mip, (ImageIcon) a_params[PARAM_PRP].getValue(Action.SMALL_ICON));
			dlg.setVisible();
		}
	}

	/**
	 * Looks at element 2 of the device version. Below 5, the passport is read again, and an
	 * identifier built locally from version and model is logged as a READ_CRC16 row and shown.
	 * Otherwise the device is asked for READ_CRC16, and its HTML description is shown.
	 */
	private void st500ReadSoftAttributes() {
		int[] v = mip.getVersion();
		if (v[2]<5) {
			//old version
			//get passport to get actual version
			if (st500ReadPassport(false)) {
				v = mip.getVersion();

				// This row is made locally rather than from a reply, so it appears in the log
				// without a matching request.
				exchangeModel.insertRow(0, new Object[] {
						new ExchangeItem(
								mip,
								ST500Command.READ_CRC16,
								ST500Crc16.createShortIdentificator(v, mip.getModel()))});

				JOptionPane.showMessageDialog(officeFrame,
						ST500Crc16.createIdentificator(v,mip.getModel()),
						"Идентификация ПО", JOptionPane.INFORMATION_MESSAGE,
						(ImageIcon)a_crc16.getValue(AbstractAction.SMALL_ICON));
			}
		} else {
			ST500Packet p = dialog(ST500Command.READ_CRC16);
			if(p!=null) {
				JOptionPane.showMessageDialog(officeFrame,
						((ST500Crc16)p.getData()).getHtmlDescription(),
						"Идентификация ПО", JOptionPane.INFORMATION_MESSAGE,
						(ImageIcon)a_crc16.getValue(AbstractAction.SMALL_ICON));
			}
		}
	}

	/**
	 * Reads the RS485 parameters, then opens their dialog on a reply.
	 */
	private void st500ReadRsParams() {
		ST500Packet p = dialog(ST500Command.READ_RS_PARAMS);
		if (p!=null) {
			ST500RsParamsDialog dlg = new ST500RsParamsDialog(mip, (ImageIcon) a_params[PARAM_RS].getValue(Action.SMALL_ICON));
			dlg.setVisible();
		}
	}

	/**
	 * Reads and edits the network settings of one Ethernet interface. With two interfaces the user
	 * picks one; picking the non-current one switches the device's interface address for the
	 * duration and sets swap. The read is READ_PASSPORT_A in broadcast mode, otherwise
	 * READ_IP_PARAMS.
	 */
	private void st500ReadWriteIpParams() {
		ST500Packet p = null;
		boolean swap = false;
		int addr= mip.getInterfaceAddress();

		if (mip.getEthCount()>1) {
			// options[addr] preselects the current interface, so addr is expected to be 0 or 1.
			String[] options = new String[] {"Интерфейс 1"+((addr==0)?" (текущий)":""),"Интерфейс 2"+((addr==1)?" (текущий)":""),"Отмена"};

			int x = JOptionPane.showOptionDialog(null, "Модуль имеет два интерфейса ETHERNET.",
					"Сетевые натройки",JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null, options, options[addr]);

			// Index 2 is the "Cancel" option; closing the box cancels too.
			if (x==2 || x==JOptionPane.CLOSED_OPTION) {
				//cancel
				return;
			} else {
				// Example: the current interface is 0 and the user picks 1, so addr becomes 1 and
				// swap is true.
				if (x!=addr) {
					//swap
					addr = (addr==0)?1:0;
					mip.setInterfaceAddress(addr);
					swap = true;
				}
			}
		}

		p = dialog(this.isBroadcast()?ST500Command.READ_PASSPORT_A:ST500Command.READ_IP_PARAMS);
		if (p!=null) {
			ST500IpParamsDialog dlg = new ST500IpParamsDialog(mip,swap, (ImageIcon) a_params[PARAM_IP].getValue(Action.SMALL_ICON));
			ST500IpParams ip = dlg.setVisible();
			// A new address is copied to the field and to the device only when no swap happened,
			// that is, for the interface already in use.
			if (ip!=null && !swap) {
				txtAddressIp.setText(ip.getIpAddress());
				mip.setIpAddress(ip.getIpAddress());
			}
		}
		// Switches back after a swap: in the example, addr returns from 1 to 0. Without a swap the
		// same address is set again.
		if (swap) {
			addr = (addr==0)?1:0;
			mip.setInterfaceAddress(addr);

		} else {
			mip.setInterfaceAddress(addr);
		}
	}

	/**
	 * Unlike the other handlers, this one checks for a device first.
	 */
	private void st500WritePassword() {
		if (mip!=null){
			ST500UserPasswordDialog d = new ST500UserPasswordDialog(mip, (ImageIcon)a_params[PARAM_PASSWD].getValue(Action.SMALL_ICON));
			d.setVisible(true);
		}
	}
	//-----------------------------------------
	public static void main(String[] args) {
		// Logging and the look and feel are set up before getInstance builds and shows the window.
		STUtilities.initLogger("st500config");
		STUtilities.setLookAndFeel();

		getInstance();
	}
}
