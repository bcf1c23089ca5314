package st500.ems;

import java.text.SimpleDateFormat;
import java.util.Date;

import st500.protocol.data.ST500OperateValue;

/**
 * One row of the measurement check: the poll time, the hardware status and the measured values.
 * A row made without a reading marks a failed poll.
 */
public class ST500EmsOperateValue {

	private static final String[] QUANTITIES = {"U", "I", "P", "Q", "F"};
	private static final String[] PHASES = {"A", "B", "C"};
	/**
	 * Time, status, then phases A, B, C of U, I, P, Q and F, the additional channel's voltages
	 * and its current.
	 */
	public static final String[] COLUMNS = new String[2 + QUANTITIES.length * PHASES.length + 4];
	static {
		COLUMNS[0] = "Время";
		COLUMNS[1] = "Статус";
		int c = 2;
		for (String q : QUANTITIES)
			for (String p : PHASES)
				COLUMNS[c++] = q + p;
		for (String p : PHASES)
			COLUMNS[c++] = "Uдоп" + p;
		COLUMNS[c] = "Iдоп";
	}
	public static final int VALUES = COLUMNS.length - 2;

	private final String title;
	private final String status;
	/**
	 * Null for a failed poll.
	 */
	final float[] values;

	public ST500EmsOperateValue() {
		this(new SimpleDateFormat("HH:mm:ss").format(new Date()), "нет ответа", null);
	}

	public ST500EmsOperateValue(ST500OperateValue v, int hwStatus) {
		title = new SimpleDateFormat("HH:mm:ss").format(new Date());
		status = String.format("%04X", hwStatus & 0xFFFF);
		values = new float[VALUES];
		int c = 0;
		for (int q = 0; q < QUANTITIES.length; q++)
			for (int p = 0; p < PHASES.length; p++)
				values[c++] = v.getValues()[p][q];
		for (int p = 0; p < PHASES.length; p++)
			values[c++] = v.getVoltageAux()[p];
		values[c] = v.getCurrentAux();
	}

	ST500EmsOperateValue(String title, String status, float[] values) {
		this.title = title;
		this.status = status;
		this.values = values;
	}

	public boolean isEmpty() {
		return values == null;
	}

	public Object getValueAt(int column) {
		switch (column) {
		case 0:
			return title;
		case 1:
			return status;
		default:
			return values == null ? "" : ST500OperateValue.format(values[column - 2]);
		}
	}
}
