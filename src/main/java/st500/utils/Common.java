/*
 * Helpers for the Swing front end of an ST500 module tool: modal error and info dialogs, a numeric
 * password prompt, and toolbar icons loaded from the classpath. displayError shows a dialog with
 * the module address and the exception, then logs the exception. getUserPassword returns -1 when
 * no usable number is entered. Every named icon getter goes through getIcon, which resolves paths
 * under /st500/resources/.
 */
package st500.utils;

import java.awt.Window;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STPacketFormatException;

import st500.ST500;

public class Common {

	public static final String LOGGER_MESSAGES_FILE_NAME = "st500config";

	/**
	 * The exception class is matched exactly with getClass().equals, so a subclass of any listed
	 * exception falls to the last branch. The message dialogs are modal, so logging happens only
	 * after the user closes the dialog.
	 */
	public static void displayError(Logger logger, ST500 mod, Exception e) {
		String address = mod.getAddressString();
		if (e.getClass().equals(SocketTimeoutException.class) || e.getClass().equals(SerialPortException.class)) {
			JOptionPane.showMessageDialog(null, "<html>Ошибка опроса модуля (адрес " + address
					+ ")! Заданный узел не доступен.<br><font color='red'>" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		} else if (e.getClass().equals(STPacketFormatException.class)) {
			JOptionPane.showMessageDialog(null, "<html>Ошибка опроса модуля (адрес " + address + ")!<br>"
					+ "<font color='red'>" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} else if (e.getClass().equals(STCommandErrorException.class)) {
			JOptionPane.showMessageDialog(null, "<html>Ошибка опроса модуля (адрес " + address + ")!<br>"
					+ "<font color='red'>" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} else if (e.getClass().equals(IOException.class)) {
			JOptionPane.showMessageDialog(null, "<html>Ошибка опроса модуля (адрес " + address + ")!<br>"
					+ "<font color='red'>" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} else {
			// Unmatched exceptions show e itself rather than getMessage(), so the dialog also
			// shows the exception's class.
			JOptionPane.showMessageDialog(null, "<html>Ошибка опроса модуля (адрес " + address + ")<br>"
					+ "<font color='red'>" + e, "Error", JOptionPane.ERROR_MESSAGE);
		}
		logger.error(e);
	}

	public static void showReport(String report) {
		JOptionPane.showMessageDialog(null, "<html><font color='#004400'>" + report, "Информация",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns -1 on cancel (null), on empty input, and on non-numeric text such as "12a", after a
	 * warning in that last case.
	 */
	public static int getUserPassword(Window parent) {

		int password = -1;

		// 0 is the initial value shown in the input field.
		String pass = JOptionPane.showInputDialog(parent, "Введите числовой пароль модуля", 0);
		if (pass != null) {
			if (pass.length() > 0) {
				try {
					password = Integer.valueOf(pass);
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(parent, "Пароль должен быть числом!", "Warning",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		return password;
	}

	public static ImageIcon getChangeIcon() {
		return getIcon("arrow-circle-315-left.png");
	}

	public static ImageIcon getHelpIcon() {
		return getIcon("information-balloon.png");
	}

	public static ImageIcon getClearIcon() {
		return getIcon("broom.png");
	}

	public static ImageIcon getCloseIcon() {
		return getIcon("cancel.png");
	}

	public static ImageIcon getSaveIcon() {
		return getIcon("small/disk-small.png");
	}

	public static ImageIcon getExcelIcon() {
		return getIcon("excel.png");
	}

	/**
	 * path is relative to /st500/resources/, for example "small/disk-small.png". Any exception
	 * while building the icon is reported on stderr, and empty.png from the same folder is
	 * returned instead.
	 */
	public static ImageIcon getIcon(String path) {
		try {
			return new ImageIcon(Common.class.getResource("/st500/resources/" + path));
		} catch (Exception e) {
			System.err.println("Can't create icon: " + path);
			return new ImageIcon(Common.class.getResource("/st500/resources/empty.png"));
		}
	}

}
