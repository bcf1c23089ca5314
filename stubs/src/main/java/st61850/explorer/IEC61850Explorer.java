// Plain stand-in for the IEC 61850 explorer, a separate program that can't be had here: a window
// that shows the address and port it was started for.
package st61850.explorer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class IEC61850Explorer {

    private String address = "";
    private String port = "";

    /**
     * Takes the command line of the explorer: -a address, -p port.
     */
    public IEC61850Explorer(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-a")) {
                address = args[i + 1];
            } else if (args[i].equals("-p")) {
                port = args[i + 1];
            }
        }
    }

    public JFrame setVisible() {
        JFrame f = new JFrame("IEC 61850 Explorer");
        JLabel l = new JLabel("<html>Устройство: <b>" + address + "</b><br>Порт: <b>" + port + "</b></html>");
        l.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        f.getContentPane().add(l);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
        return f;
    }
}
