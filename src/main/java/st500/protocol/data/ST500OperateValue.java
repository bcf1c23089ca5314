/*
 * Parses one block of measurements. It reads a direction byte, two 3×5 float tables, three
 * auxiliary voltages and one auxiliary current. Then come energy counters whose presence depends
 * on the direction byte, and an optional trailing block of six floats. It also formats them as
 * text with a dot as the decimal separator.
 */
package st500.protocol.data;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import st.utils.protocol.STData;
import st.utils.protocol.STPacketFormatException;

public class ST500OperateValue extends STData {

	private static final Logger log = Logger.getLogger(ST500OperateValue.class);

	private float[][] values = new float[3][5];
	private float[][] valuesAux = new float[3][5];
	private float[] voltageAux = new float[3];
	private float currentAux;

	private float[] U120 = new float[3];
	private float[] I120 = new float[3];
	
	private int[] energyImport = new int[3];
	private int[] energyExport = new int[3];
	
	/**
	 * Read as a signed byte, not through ubyte. Only 1, 2 and 3 select energy fields.
	 */
	private int dir;
	
	/**
	 * True only when the trailing U120/I120 block was present in the buffer.
	 */
	private boolean quality;
	
	@Override
	public String toString() {
		return "dir=" + dir + ",quality=" + quality + ",PQUIF=" + ar2x5s(values) + ",Uдоп=" + ar3s(voltageAux) + ",Iдоп=" + String.format("%.3f", currentAux).replace(",", ".") + ",Еимп=" + ar3is(energyImport) + ",Еэксп=" + ar3is(energyExport) + ",U120="+ ar3s(U120) + ",I120=" + ar3s(I120);
	}

	private static String ar2x5s(float[][] v) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 0; i < v.length; i++) {
			sb.append("[");
			for (int j = 0; j < v[i].length; j++) {				
				if (j != 0) sb.append(",");
				// The format uses the default locale. Replacing the comma keeps a dot separator
				// where the locale uses a decimal comma. For example, 1.5f prints "1.500".
				sb.append(String.format("%.3f", v[i][j]).replace(",", "."));
			}
			sb.append("]");
		}
		sb.append("}");
		return sb.toString();
	}

	private static String ar3s(float[] v) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 0; i < v.length; i++) {
			if (i != 0) sb.append(",");
			sb.append(String.format("%.3f", v[i]).replace(",", "."));
		}
		sb.append("}");
		return sb.toString();
	}
	
	private static String ar3is(int[] v) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = 0; i < v.length; i++) {
			if (i != 0) sb.append(",");
			sb.append(String.format("%d", v[i]));
		}
		sb.append("}");
		return sb.toString();
	}

	public ST500OperateValue(ByteBuffer buf) throws STPacketFormatException {
		super(buf);
		// The fixed part is 1 + 60 + 60 + 12 + 4 = 137 bytes. The switch then adds 0, 12 or 24
		// bytes of energy counters.
		dir = buf.get();
		for (float[] value : values) {
			for (int i = 0; i < value.length; i++) {
				value[i] = buf.getFloat();
			}
		}
		for (float[] aux : valuesAux) {
			for (int i = 0; i < aux.length; i++) {
				aux[i] = buf.getFloat();
			}
		}
		for (int i = 0; i < voltageAux.length; i++) {
			voltageAux[i] = buf.getFloat();
		}
		currentAux = buf.getFloat();
		// Direction 1 reads three import counters, 2 reads three export counters, and 3 reads
		// import then export. Any other value reads none, so both arrays stay zero.
		switch (dir) {
		case 1:
			for (int i = 0; i < energyImport.length; i++) {
				energyImport[i] = buf.getInt();
			}
			break;
		case 2:
			for (int i = 0; i < energyExport.length; i++) {
				energyExport[i] = buf.getInt();
			}
			break;
		case 3:
			for (int i = 0; i < energyImport.length; i++) {
				energyImport[i] = buf.getInt();
			}
			for (int i = 0; i < energyExport.length; i++) {
				energyExport[i] = buf.getInt();
			}
			break;
		}
		// Measures the bytes left up to capacity, not limit. The block is read only when more than
		// 24 bytes remain. For example, 28 remaining reads the six floats, while exactly 24 leaves
		// quality false and U120/I120 zero.
		if (buf.capacity() - buf.position() > 24) {
			quality = true;
			for (int i = 0; i < U120.length; i++) {
				U120[i] = buf.getFloat();
			}
			for (int i = 0; i < I120.length; i++) {
				I120[i] = buf.getFloat();
			}
		} else {
			quality = false;
			for (int i = 0; i < U120.length; i++) {
				U120[i] =0;
				I120[i] =0;
			}
		}
	}

	public float[] getU120() {
		return U120;
	}

	public float[] getI120() {
		return I120;
	}

	public boolean isQuality() {
		return quality;
	}

	public float[][] getValues() {
		return values;
	}

	public float[][] getValuesAux() {
		return valuesAux;
	}

	public float[] getVoltageAux() {
		return voltageAux;
	}

	public float getCurrentAux() {
		return currentAux;
	}

	public int[] getEnergyImport() {
		return energyImport;
	}

	public int[] getEnergyExport() {
		return energyExport;
	}

	public int getDir() {
		return dir;
	}

	/**
	 * Gives the same dot-separated, three-decimal form that toString uses, for use outside this
	 * class.
	 */
	public static String format(float v) {
		return String.format("%.3f", v).replace(",", ".");
	}
}
