// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A turning arc that shows work in progress.
 */
public class OfficeCircleProgress extends JComponent {

    private static final long serialVersionUID = 1L;

    private int angle;
    private final Timer timer = new Timer(50, e -> {
        angle = (angle + 15) % 360;
        repaint();
    });

    public void start() {
        timer.start();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int d = Math.min(getWidth(), getHeight()) - 6;
        g2.setColor(getForeground());
        g2.setStroke(new BasicStroke(3));
        g2.drawArc((getWidth() - d) / 2, (getHeight() - d) / 2, d, d, -angle, 270);
        g2.dispose();
    }
}
