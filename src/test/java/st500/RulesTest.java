/*
 * Checks parsing and computing rules without a connection. Reply payloads are built as
 * little-endian ByteBuffers and passed to the data class constructors, and the tests cover
 * measurement averaging, symmetrical components, serial number text and baud rate codes. The two
 * dialogs are driven as in the other tests: their blocking getter runs on a background thread
 * while the test fills the window.
 */
package st500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

import st500.ems.ST500EmsOperateDiffValue;
import st500.ems.ST500EmsOperateValue;
import st500.gui.ST500FindAddressDialog;
import st500.protocol.ST500Protocol;
import st500.protocol.data.ST500Archive;
import st500.protocol.data.ST500OperateValue;
import st500.utils.Sequence;

/** The rules the jobs rest on. */
public class RulesTest {

    /**
     * Every payload is written little-endian through this helper; putInt and putFloat would
     * otherwise lay the bytes out in reverse.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A measurement reply payload with phase A voltage u, energy direction dir and room after it. */
    private static ST500OperateValue operate(float u, int dir, int tail) throws Exception {
        // The counter bytes depend on the direction byte: 3 gives 24 bytes (six ints), 0 gives
        // none, and any other value gives 12 bytes (three ints).
        int counters = dir == 3 ? 24 : dir == 0 ? 0 : 12;
        // The layout is one direction byte, then 34 floats with phase A voltage first, then the
        // counters, then tail. For dir 1 and tail 26 that is 1 + 136 + 12 + 26 = 175 bytes.
        ByteBuffer b = le(1 + 34 * 4 + counters + tail).put((byte) dir).putFloat(u);
        b.position(1 + 34 * 4);
        for (int i = 0; i < counters / 4; i++) {
            // The counters run 100, 101, and so on, so the test can tell which ones landed in
            // import and which in export.
            b.putInt(100 + i);
        }
        // The buffer is rewound so the constructor reads from the direction byte.
        b.position(0);
        return new ST500OperateValue(b);
    }

    @Test
    public void measurementsKeepTheirCountersAndSymmetricalComponentsByTheReply() throws Exception {
        ST500OperateValue imp = operate(220.5f, 1, 26);
        assertEquals("220.500", ST500OperateValue.format(imp.getValues()[0][0]));
        assertArrayEquals(new int[] {100, 101, 102}, imp.getEnergyImport());
        assertArrayEquals(new int[] {0, 0, 0}, imp.getEnergyExport());
        assertTrue(imp.isQuality());
        // With direction 3, the second three counters, 103 to 105, go to export.
        assertArrayEquals(new int[] {103, 104, 105}, operate(0, 3, 26).getEnergyExport());
        // A tail of 24 bytes instead of 26 leaves isQuality false.
        assertFalse("no room for the symmetrical components", operate(0, 2, 24).isQuality());
    }

    @Test
    public void measurementCheckAveragesOnlyAnsweredPolls() throws Exception {
        ST500EmsOperateDiffValue d = new ST500EmsOperateDiffValue();
        for (float u : new float[] {220f, 224f, 218f}) {
            d.recalculate(new ST500EmsOperateValue(operate(u, 1, 26), 0));
        }
        // An empty value, as from an unanswered poll, is not counted, so the count stays 3.
        d.recalculate(new ST500EmsOperateValue());
        assertEquals(3, d.getUpdatesCount());
        // (220 + 224 + 218) / 3 = 220.667, shown with three decimals.
        assertEquals("220.667", d.getAvg().getValueAt(2));
        assertEquals("218.000", d.getMin().getValueAt(2));
        assertEquals("224.000", d.getMax().getValueAt(2));
        d.clear();
        assertEquals("", d.getAvg().getValueAt(2));
    }

    @Test
    public void archiveRecordsAndTheEndOfAnArchive() throws Exception {
        // The header is a zero byte, the archive kind, the int 10 and the record count 2, which
        // makes 7 bytes. Each record after it takes 11 bytes.
        ByteBuffer b = le(7 + 2 * 11).put((byte) 0).put((byte) ST500Archive.ARCH_IND_TS).putInt(10).put((byte) 2);
        b.putInt(3600).putShort((short) 7).put((byte) 1).putShort((short) 0x01FF).putShort((short) 1);
        b.putInt(7200).putShort((short) 8).put((byte) 0).putShort((short) 0x00FF).putShort((short) 0);
        b.position(0);
        ST500Archive a = new ST500Archive(b);
        // The last number follows from the header: 10 + 2 = 12.
        assertEquals(12, a.getLastSqn());
        ST500Archive.TsArchRecord r = (ST500Archive.TsArchRecord) a.getRecords()[1];
        assertEquals(11, r.getSqn());
        assertEquals(0x00FF, r.getState());
        // The second record's flag byte is 0, which makes its time invalid, and its short 8 shows
        // as ":008" at the end of the text.
        assertFalse(r.getTs().isValid());
        assertTrue(r.getTs().toString().endsWith(":008"));

        ByteBuffer e = le(7 + 24).put((byte) 0).put((byte) ST500Archive.ARCH_IND_ENERGY).putInt(3).put((byte) 1).putInt(-1);
        e.position(0);
        // A counter of -1 must keep all 32 bits, 0xFFFFFFFF, when read unsigned.
        assertEquals(0xFFFFFFFFL, ((ST500Archive.EnArchRecord) new ST500Archive(e).getRecords()[0]).getCnt()[0] & 0xFFFFFFFFL);

        // A reply with no records leaves the last number at 13, the number in the header.
        ByteBuffer end = le(7).put((byte) 0).put((byte) 2).putInt(13).put((byte) 0);
        end.position(0);
        ST500Archive none = new ST500Archive(end);
        assertEquals("no newer records: the last number does not pass the one asked for", 13, none.getLastSqn());
    }

    @Test
    public void symmetricalComponents() {
        Sequence balanced = new Sequence(new double[] {220, 220, 220}, new double[] {0, -120, 120});
        assertEquals(220, balanced.getV1(), 1e-9);
        assertEquals(0, balanced.getV2(), 1e-9);
        assertEquals(0, balanced.getV0(), 1e-9);
        // With phase B at zero, V1 = (220 + 220)/3 because a² brings C to 0°. V2 and V0 each add
        // two 220 V vectors 120° apart, so each is 220/3, and the zero sequence lies at 60°.
        Sequence lost = new Sequence(new double[] {220, 0, 220}, new double[] {0, -120, 120});
        assertEquals(440 / 3.0, lost.getV1(), 1e-9);
        assertEquals(220 / 3.0, lost.getV2(), 1e-9);
        assertEquals(220 / 3.0, lost.getV0(), 1e-9);
        assertEquals(60, lost.getF0(), 1e-9);
    }

    @Test
    public void serialNumbersAsShownAndAsTyped() throws Exception {
        // The last two digits follow a dash: 1234567 becomes "12345-67", and 5 becomes "-5".
        assertEquals("12345-67", ST500Utils.getSerialString(1234567));
        assertEquals("-5", ST500Utils.getSerialString(5));

        // a number refused on Готово is not given when the window is closed after it
        st500.gui.ST500SerialNumberDialog d = new st500.gui.ST500SerialNumberDialog("", 500);
        String[] typed = {"none yet"};
        // getSerial blocks until the dialog ends, so it runs in the background and stores its
        // result in the array.
        Thread t = Peer.background(() -> typed[0] = d.getSerial());
        java.awt.Window w = Peer.window("Серийный номер");
        Peer.edt(() -> ((javax.swing.JTextField) Peer.field(w, "txtSerial")).setText("50012_____-__"));
        Peer.background(() -> Peer.click(w, "Готово"));
        String refused = Peer.ok();
        assertTrue(refused, refused.contains("Символы '_'"));
        // Closing the window after the refused Готово must make getSerial give null, not the
        // refused text.
        Peer.edt(() -> w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        t.join(5000);
        assertEquals(null, typed[0]);
    }

    @Test
    public void baudRateCodesAndTheSearchRange() throws Exception {
        // 9600 maps to code 5 and 115200 to 0. Code 8 gives 57600, and code 9 is outside the table
        // and gives 0.
        assertEquals(5, ST500Protocol.baudrateValueToCode(9600));
        assertEquals(0, ST500Protocol.baudrateValueToCode(115200));
        assertEquals(57600, ST500Protocol.baudrateCodeToValue(8));
        assertEquals(0, ST500Protocol.baudrateCodeToValue(9));

        ST500FindAddressDialog d = new ST500FindAddressDialog(null);
        int[][] range = new int[1][];
        Thread t = Peer.background(() -> range[0] = d.getAddresses());
        java.awt.Window w = Peer.window("Диапазон адресов");
        JSpinner[] s = Peer.all(w, JSpinner.class, x -> true).toArray(new JSpinner[0]);
        SwingUtilities.invokeAndWait(() -> {
            // The range is typed reversed, 200 then 10, and getAddresses must return it ordered as
            // {10, 200}.
            s[0].setValue(200);
            s[1].setValue(10);
        });
        Peer.click(w, "Начать поиск");
        t.join(5000);
        assertArrayEquals(new int[] {10, 200}, range[0]);
    }
}
