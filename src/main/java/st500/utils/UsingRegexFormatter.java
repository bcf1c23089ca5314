/*
 * Runs a small test window: the top field accepts at most seven hexadecimal digits through a
 * RegexFormatter, and the bottom text field uses a DataSetNameDocument.
 */
package st500.utils;

import java.awt.BorderLayout;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTextField;

import st61850.utils.DataSetNameDocument;

public class UsingRegexFormatter {


    public static void main(String[] args) {
        JFrame frame = new JFrame();
        final JTextField t = new JTextField();
        t.setDocument(new DataSetNameDocument());

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JFormattedTextField formattedField = new JFormattedTextField(new RegexFormatter("[0-9a-fA-F]{0,7}"));
        frame.add(formattedField, BorderLayout.NORTH);

        frame.add(t, BorderLayout.SOUTH);
        frame.setSize(300, 200);
        frame.setVisible(true);
    }

}
