// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.office.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out named components along one split: the leaves share the room by their weights (leaves
 * without a weight share what is left equally), with the dividers between them.
 */
public class OfficeMultySplitLayout implements LayoutManager2 {

    public abstract static class Node {
        private double weight = -1;

        public void setWeight(double weight) {
            this.weight = weight;
        }
    }

    public static class Leaf extends Node {
        private final String name;

        public Leaf(String name) {
            this.name = name;
        }
    }

    public static class Divider extends Node {
    }

    public static class Split extends Node {
        private boolean rowLayout = true;
        private List<Node> children = new ArrayList<>();

        public void setRowLayout(boolean rowLayout) {
            this.rowLayout = rowLayout;
        }

        public void setChildren(List<Node> children) {
            this.children = children;
        }
    }

    private final Split root;
    private final Map<String, Component> components = new HashMap<>();
    private int dividerSize = 4;

    public OfficeMultySplitLayout(Node root) {
        this.root = (Split) root;
    }

    public void setDividerSize(int size) {
        dividerSize = size;
    }

    @Override
    public void addLayoutComponent(Component comp, Object name) {
        components.put((String) name, comp);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        components.put(name, comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        components.values().remove(comp);
    }

    private Dimension size(Container parent, boolean preferred) {
        int along = 0;
        int across = 0;
        for (Node n : root.children) {
            if (n instanceof Divider) {
                along += dividerSize;
            } else if (n instanceof Leaf && components.containsKey(((Leaf) n).name)) {
                Component c = components.get(((Leaf) n).name);
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                along += root.rowLayout ? d.width : d.height;
                across = Math.max(across, root.rowLayout ? d.height : d.width);
            }
        }
        Insets in = parent.getInsets();
        return root.rowLayout ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
                : new Dimension(across + in.left + in.right, along + in.top + in.bottom);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;
        int total = root.rowLayout ? w : h;
        double weighted = 0;
        int unweighted = 0;
        for (Node n : root.children) {
            if (n instanceof Divider) {
                total -= dividerSize;
            } else if (n.weight >= 0) {
                weighted += n.weight;
            } else {
                unweighted++;
            }
        }
        double rest = Math.max(0, 1 - weighted);
        int pos = 0;
        for (Node n : root.children) {
            int len = n instanceof Divider ? dividerSize
                    : (int) (total * (n.weight >= 0 ? n.weight : rest / Math.max(1, unweighted)));
            if (n instanceof Leaf && components.containsKey(((Leaf) n).name)) {
                Component c = components.get(((Leaf) n).name);
                if (root.rowLayout) {
                    c.setBounds(in.left + pos, in.top, len, h);
                } else {
                    c.setBounds(in.left, in.top + pos, w, len);
                }
            }
            pos += len;
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
