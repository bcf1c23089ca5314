/*
 * Keeps the program's change log as HTML fragments and derives the version string and window
 * titles from it. A static initializer fills a Vector of History entries in date order. VERSION is
 * then read from the last entry, so its initializer must stay textually after that block.
 * getHistory renders every entry into one HTML page with embedded CSS and a link to the help
 * contents. main shows that page in a help dialog on its own.
 */
package st500;

import java.util.Calendar;
import java.util.Vector;
import javax.swing.WindowConstants;

import st500.gui.ST500HtmlHelpDialog;

public class ST500ConfigVersion {
	
	/**
	 * Evaluated once, when the class initializes, so the end year is the current year at program
	 * start and does not change while the program runs.
	 */
	private static final String STATUS_TITLE = "ООО «Пример» 2017 - "
			+ Calendar.getInstance().get(Calendar.YEAR)
			+ " гг.";

	/**
	 * One change-log entry: a date label plus its changes, pre-rendered as an HTML unordered list
	 * when the entry is built.
	 */
	static class History {
		private final String buildDate;
		private final StringBuilder changes;

		/**
		 * Each change becomes one list item. With no changes the list is just "<ul></ul>", so the
		 * date still appears with an empty list under it.
		 */
		public History(String buildDate, String... changes) {
			this.buildDate = buildDate;
			this.changes = new StringBuilder("<ul>");
			// Items are opened with <li> but not closed, which HTML list parsing tolerates. Change
			// strings are appended raw, so any markup in them (tables, images, bold) renders as
			// HTML.
			for (String change : changes) {
				this.changes.append("<li>");
				this.changes.append(change);
			}
			this.changes.append("</ul>");
		}
		

		public String getBuildDate() {
			return buildDate;
		}

		public String getChanges() {
			return changes.toString();
		}
	}

	/**
	 * Filled only by the static block below and read in insertion order. The last element supplies
	 * VERSION and, through it, both titles.
	 */
	private final static Vector<History> history = new Vector<>();

	static {
		// Entries that show an icon build a borderless two-cell table whose img src is the
		// classpath URL returned by getResource. If the resource is missing, getResource returns
		// null and string concatenation writes the text "null" into src.
		history.addElement(new History(
				"29.03.2018",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/ip-params.png")
						+ "\"></td><td>Исправлено изменение сетевых параметров, можно менять даже если счетчик в другой сети</td></tr></table>",
				"Исправлено поведение интерфейса при задании ошибочных сетевых настроек"));
		history.addElement(new History(
				"12.04.2018",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/Port-Baudrate-Change.png")
						+ "\"></td><td>Исправлено изменение параметров по RS (все скопом)</td></tr></table>",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/Box-Open.png")
						+ "\"></td><td>Добавлено отображение журналов и архивов МИП</td></tr></table>"));
		history.addElement(new History(
				"04.05.2018",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/Port-Baudrate-Change.png")
						+ "\"></td><td>Добавлен новый параметр в запрос настроек RS485 (currentChannel)</td></tr></table>",
				"Добавлено несколько описаний (справка/изменения)",
				"Добавлен контроль на кол-во каналов (интерфейсов) при зависимых опросах",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/ts-filtr.png")
						+ "\"></td><td>Исправлена процедура обработки данных в запросе READ_TS_FILTER uint (error) changed to ubyte</td></tr></table>",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/baudrate.png")
						+ "\"></td><td>Добавлены разъяснения по изменению скорости обмена</td></tr></table>"));
		
		history.addElement(new History(
				"24.05.2018",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/Clock-History-Frame-Change.png")
						+ "\"></td><td>Исправлена процедура записи времени в устройство. Теперь текущее время устройства отображается в окне установки времени, а также выводится разница во времени компьютера и устройства</td></tr></table>"));
		
		history.addElement(new History(
				"14.08.2018",
				"Исправлена процедура опроса (подключения) по \u0422CP."));
		
		history.addElement(new History(
				"23.08.2018",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/ts-filtr.png")
						+ "\"></td><td>Исправлена процедура обработки данных в запросе READ_TS_FILTER uint (error) changed to ubyte</td></tr></table>",
				"Добавлено отображение полученых данных в лог окне программы",				
				"Введен контроль на допустимые значения конфигурационных параметров"));
		
		history.addElement(new History(
				"04.09.2018",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/Siren.png")
						+ "\"></td><td>Добавлена функция переключения импульсного выхода устройства</td></tr></table>",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/oper-current.png")
						+ "\"></td><td>Добавлена возможность автообновления оперативных данных"
						+ "<br>Добавлено отобрвжение измерений PQUI в графическом виде"
						+ "</td></tr></table>",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/Information.png")
						+ "\"></td><td>Вывод текущей версии и информации об изменениях в программе</td></tr></table>",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/crc16.png")
						+ "\"></td><td>Добавлена функция чтения контрольной суммы метрологического ПО устройства</td></tr></table>"));
		history.addElement(new History(
				"06.12.2018",
				"Добавлена возможность изменения размера основного окна"));
		history.addElement(new History(
				"24.01.2019",
				"Исправлена ошибка в работе функции запроса кеэффициентов трансформации",
				"Добавлено краткое описание функций и интерфейса программы"));		
		history.addElement(new History(
				"28.01.2019",
				"Добавлена возможность конфигурирования NTP"));
		history.addElement(new History(
				"05.03.2019",
				"Исправлен формат вывода серийного номера МИПа (удален лидирующий ноль)"));
		history.addElement(new History(
				"02.04.2019",
				"Исправлен формат вывода времени при записи в МИП", 
				"Исправлен алгоритм записи времени в МИП (время пишется как есть, без всяки корректировок). Ранее при записи обнулялись мсек."));
		history.addElement(new History(
				"04.07.2019",
				"Добавлен контроль версии протокола для общения с модулями с двумя интерфейсами Ethernet",
				"<table border=0><tr><td><img src=\""
						+ ST500ConfigVersion.class.getResource("/st500/resources/32/Cog-Go.png")
						+ "\"></td><td>Исправлена процедура управления каналами</td></tr></table>",
						"<table border=0><tr><td><img src=\""
								+ ST500ConfigVersion.class.getResource("/st500/resources/32/61850.png")
								+ "\"></td><td>Добавлена возможность настройки протокола <b><font color='#880000'>МЭК-61850</font></b></td></tr></table>"));
		
		history.addElement(new History(
				"20.09.2019",
				"<table border=0><tr><td><img src=\""
					+ ST500ConfigVersion.class.getResource("/st500/resources/32/Switch.png")
					+ "\"></td><td>Добавлена команда управления ТУ (для целей тестирования)</td></tr></table>",
 				"Добавлена возможность переключения в режим раздельного управления ТУ каналов"));
		
		history.addElement(new History(
				"08.10.2019",
				"В окне настроек ТУ флажок \"<i><b>Альтернативная конфигурация каналов ТУ</i></b>\" "
				+ "заменен на \"<i><b>Раздельное управление каналами ТУ</i></b>\""));				
				
		history.addElement(new History(
				"20.12.2019",
				"Была исправлена процедура проверки возможности передачи телеуправления при отсутствии раздельного управления каналами."));
		
		history.addElement(new History(
				"28.08.2020",
				"Исправлена процедура настройки сетевых параметров."));
		
		// New entries belong at the end of this block. Whatever entry is added last becomes the
		// version shown in the title and the about page.
		history.addElement(new History(
                "18.11.2020",
                "Скорректирована логика определения состояния каналов ТУ: 'Канал в режиме раздельного управления' либо 'Канал в режиме управления высоковольтным выключателем' и отображенния текущего состояния каналов."));
				
		
	}
	
	// The version is the build date of the latest history entry
	private final static String VERSION = history.elementAt(history.size()-1).getBuildDate();
	
	
	/**
	 * Same value as VERSION. getDateModified and getBuild both return it, so the build date and
	 * the version always match.
	 */
	private final static String BUILD_DATE = VERSION;
	private final static String MAIN_TITLE = "Конфигурирование и опрос ST500: V"+VERSION;
	/**
	 * The bottom-line title reuses the status string, including the year range computed at class
	 * load.
	 */
	private final static String WIDE_TITLE = ST500ConfigVersion.STATUS_TITLE;

	/**
	 * Returns a CSS block placed in the page head. The background colour is disabled inside the
	 * CSS comment, and the Java comments between the concatenations add nothing to the output.
	 */
	private static String getStyle() {
		return "<style type=\"text/css\">\n"
				+"BODY {\n"
					+"color: #191970;\n"
					+"/*background-color: #fff4ea;\n"
					+"*/"
						/* Выбрать прилично выглядящий шрифт */
					+"font-family: Verdana, Helvetica, Arial, sans-serif;\n"
						/* Сделать его больше и удобнее */
					+"font-size: 11pt;\n"
					+"margin-left: 18pt;\n"
					+"margin-top: 8pt;\n"
					+"margin-right: 18pt;\n"
					+"margin-bottom: 8pt;\n"					
					+"}\n"
					+"</style>\n";
	}
	public static String getHistory() {
		// The page opens with the style and a centred header: the main title, which carries the
		// version, and a help link.
		StringBuilder sb = new StringBuilder("<html><head>"+getStyle()+"</head><center>");
				sb.append("<h3>");
				sb.append(MAIN_TITLE);
				sb.append("</h3>");
				sb.append("<a href='");
				// getResource yields a URL whose toString is used as the href, so the link points
				// at the help page wherever the classpath resource actually lives, inside a jar or
				// on disk.
				sb.append(ST500ConfigVersion.class.getResource("/st500/html/Content.html"));
				sb.append("'>Справка по программе</a>");
				sb.append("</center><h4>История изменений</h4>");
		// Entries are printed in insertion order, oldest first, each as a bold date followed by
		// its pre-built list. The loop reads buildDate directly, which the enclosing class can do
		// with the nested class's private field.
		for (History h : history) {
			sb.append("<b>");
			sb.append(h.buildDate);
			sb.append("</b>");
			sb.append(h.getChanges());
		}
		return sb.toString();
	}

	/**
	 * Returns the same value as getBuild and getVersion, because BUILD_DATE is assigned from
	 * VERSION.
	 */
	public static String getDateModified() {
		return BUILD_DATE;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getBuild() {
		return BUILD_DATE;
	}

	public static String getTitle() {
		return MAIN_TITLE;
	}

	public static String getWideTitle() {
		return WIDE_TITLE;
	}
	
	/**
	 * Lets the change log be viewed without starting the main program. The dialog has no owner
	 * frame.
	 */
	public static void main(String... args) {
		ST500HtmlHelpDialog d = new ST500HtmlHelpDialog(null, "История изменений");
		d.displayHistory();
		// setVisible blocks only if the dialog is modal. Otherwise control goes straight on, and
		// the exit below closes the window right away.
		d.setVisible(true);
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Ends the JVM as soon as setVisible returns, so nothing after the dialog keeps the
		// process alive.
		System.exit(0);
	}

	
	
}
