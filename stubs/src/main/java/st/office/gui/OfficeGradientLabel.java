// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * A label on a vertical gradient of blue, green or red.
 */
public class OfficeGradientLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    private Color color = new Color(0x5B9BD5);

    public OfficeGradientLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public void setBlue() {
        setColor(new Color(0x5B9BD5));
    }

    public void setGreen() {
        setColor(new Color(0x70AD47));
    }

    public void setRed() {
        setColor(new Color(0xE04040));
    }

    private void setColor(Color c) {
        color = c;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setPaint(new GradientPaint(0, 0, color.brighter(), 0, getHeight(), color.darker()));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
        super.paintComponent(g);
    }
}
