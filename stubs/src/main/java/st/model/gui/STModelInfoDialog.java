// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.model.gui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

import st.model.ST500Model;

/**
 * Shows what the model name tells: box, interfaces, inputs, outputs and measuring channels.
 */
public class STModelInfoDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public STModelInfoDialog(Window owner, ST500Model model) {
        super(owner, "Описание модели", ModalityType.APPLICATION_MODAL);
        JLabel l = new JLabel("<html><table>"
                + row("Модель", model.getShildic())
                + row("Корпус", model.getBox())
                + row("Интерфейсы RS485", model.getSerialNum())
                + row("Интерфейсы Ethernet", model.getEthernetNum())
                + row("Выходы ТУ", model.getTuNum())
                + row("Входы ТС", model.getTcNum())
                + row("Основной измерительный канал", yes(model.isHasMainMeasurementChannel()))
                + row("Дополнительный измерительный канал", yes(model.isHasExtendedMeasurementChannel()))
                + "</table></html>");
        l.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        getContentPane().add(l, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(owner);
    }

    private static String row(String name, Object value) {
        return "<tr><td>" + name + ":</td><td><b>" + value + "</b></td></tr>";
    }

    private static String yes(boolean b) {
        return b ? "есть" : "нет";
    }
}
