// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.Graphics;

import javax.swing.JTabbedPane;

/**
 * Tabs with a line of text drawn at the right end of the tab strip.
 */
public class OfficeTabbedPane extends JTabbedPane {

    private static final long serialVersionUID = 1L;

    private String topText = "";

    public void setTopText(String text) {
        topText = text;
        repaint();
    }

    public String getTopText() {
        return topText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (topText != null && !topText.isEmpty()) {
            int w = g.getFontMetrics().stringWidth(topText);
            g.setColor(getForeground());
            g.drawString(topText, getWidth() - w - 8, g.getFontMetrics().getAscent() + 4);
        }
    }
}
