/*
 * Shows the sixteen digital inputs of one device as a read-only table, where each row's state is
 * one bit of an inputs word. The dialog registers itself as a listener on the device, and fill
 * rewrites the table and the time label from any ST500Inputs data delivered to packetArrived. When
 * the auto-update box is ticked, a one-second Swing timer starts a poll thread. That thread sends
 * a READ_INPUTS request over UDP or the serial port and passes the parsed reply to mip.setPacket
 * on the event thread. Both ways of closing stop the timer, close the socket and remove the
 * listener.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeScrollPane;
import st.office.gui.OfficeTable;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.Mode;
import st500.ST500;
import st500.ST500ConfigProperties;
import st500.ST500Listener;
import st500.ST500SerialPort;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.protocol.ST500ReqPacket;
import st500.protocol.data.ST500Inputs;
import st500.utils.Common;

public class ST500InputsDialog extends OfficeDialog implements ActionListener,
                                                               ST500Listener {
    private static final Logger logger = Logger.getLogger(ST500InputsDialog.class);
    private static final long serialVersionUID = -4023832066799714272L;
    private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
    private final Pdm model = new Pdm();
    private final Pcm cmodel = new Pcm();
    private final OfficeTable table = new OfficeTable(model, cmodel);
    /**
     * Null while not polling; only startUpdate creates it and only stopUpdate clears it.
     */
    private Timer timer = null;
    /**
     * The most recent poll thread, kept so a new tick can tell whether it is still running.
     */
    private Thread poll = null;
    private final OfficeCheckBox chUpdate = new OfficeCheckBox("Автообновление (~1 сек.)", false);
    private final JLabel lbUpdate = new JLabel("Последнее обновление", JLabel.RIGHT);
    /**
     * This field and ipAddress are set only by initUdpSocket for devices where isTcp is true, and
     * are reset to null by stopUpdate.
     */
    private DatagramSocket udpSocket;
    private InetAddress ipAddress;
    /**
     * May be null: the title and createComponents then fall back, and startUpdate never starts a
     * timer.
     */
    private final ST500 mip;

    public ST500InputsDialog(ST500 mip, ImageIcon icon) {
        super("Состояние входов: "+(mip!=null ? mip.getSerialString() : ""), icon, true);
        this.mip = mip;
        createComponents();
        OfficeUtils.center(this);
    }

    private int getIpPort() {
        return ST500ConfigProperties.getInstance().getIpPort();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs on the timer's poll thread once per second, and hands the reply to mip.setPacket on
        // the event thread. mip is not null-checked because startUpdate only creates the timer
        // when mip is not null.
        ByteBuffer data = ST500Protocol.getRequest(mip, ST500Command.READ_INPUTS);
        if (mip.isTcp()) {
            try {
                final int ipPort = getIpPort();
                // A datagram longer than 250 bytes is cut to this size by DatagramSocket.receive.
                byte[] receiveData = new byte[250];
                data.position(0);
                byte[] sendBytes = data.array();
                DatagramPacket sendPacket = new DatagramPacket(sendBytes, sendBytes.length, ipAddress, ipPort);
                udpSocket.send(sendPacket);
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                // Blocks for at most the 2000 ms timeout set in initUdpSocket. A timeout throws
                // SocketTimeoutException, which is an IOException, so it is logged below and this
                // tick changes nothing.
                udpSocket.receive(receivePacket);
                if (receivePacket.getLength() > 0) {
                    // Copies only the received bytes, so the parser sees the reply's real length
                    // rather than the 250-byte buffer.
                    byte[] received = new byte[receivePacket.getLength()];
                    System.arraycopy(receivePacket.getData(), 0, received, 0, receivePacket.getLength());
                    ByteBuffer reply = ByteBuffer.wrap(received);
                    reply.order(ByteOrder.LITTLE_ENDIAN);
                    final ST500Packet p = new ST500Packet(reply, true);
                    SwingUtilities.invokeLater(() -> mip.setPacket(p));
                }
            } catch (IOException | STCommandErrorException | STHeaderFormatException | STPacketFormatException ex) {
                logger.error(ex);
            }
        } else {
            try {
                ST500SerialPort port = mip.getSerialPort();
                // The serial port does the request and reply exchange itself, and any failure is
                // logged the same way.
                final ST500Packet p = port.dialog(mip, data, ST500Command.READ_INPUTS, true);
                SwingUtilities.invokeLater(() -> mip.setPacket(p));
            } catch (IllegalArgumentException | SerialPortException | STCommandErrorException | STHeaderFormatException | STNotRespondedException | STPacketFormatException ex) {
                logger.error(ex);
            }
        }
    }

    @Override
    public void packetArrived(ST500 source, ST500Packet packet) {
        // Packets from the same device that carry other data types are ignored.
        if (packet != null && packet.getData() != null && packet.getData() instanceof ST500Inputs) {
            ST500Inputs di = (ST500Inputs) packet.getData();
            fill(di.getState());
        }
    }

    @Override
    public void packetSent(ST500 source, ST500ReqPacket packet) {
    }

    private int initUdpSocket() {
        try {
            udpSocket = new DatagramSocket();
            // In broadcast mode the request goes to the configured broadcast address instead of
            // the device's own address.
            udpSocket.setBroadcast(mip.isBroadcast());
            // This timeout is longer than the 1 s timer period, so a device that stays silent
            // causes about one tick in two to be skipped.
            udpSocket.setSoTimeout(2000);
            ipAddress = InetAddress.getByName(mip.isBroadcast() ? ST500ConfigProperties.getInstance().getBroadcastAddress() : mip.getAddressString());
            return 0;
        } catch (SocketException | UnknownHostException e) {
            logger.error(e);
            // No polling: the box is cleared and a socket made before the failure is closed.
            stopUpdate();
            chUpdate.setSelected(false);
            return -1;
        }
    }

    /**
     * Each step checks for null, so this can run when nothing is active. Closing the socket makes
     * a receive that is blocked in a poll thread end with a SocketException, which that thread
     * logs.
     */
    private void stopUpdate() {
        if (timer != null)
            timer.stop();
        timer = null;
        if (udpSocket != null)
            udpSocket.close();
        udpSocket = null;
        ipAddress = null;
    }

    private void startUpdate() {
        // The old timer is stopped first, so two timers never tick at the same time.
        if (timer != null)
            timer.stop();
        // For UDP devices polling starts only if the socket opens; serial devices start without
        // any setup.
        if (mip != null && ((mip.isTcp() && initUdpSocket() == 0) || !mip.isTcp())) {
            // A poll runs on a thread of its own, so a slow or silent device does not hold up the
            // event thread; a tick that comes while the last poll still waits is skipped.
            timer = new Timer(1000, e -> {
                if (poll == null || !poll.isAlive())
                    (poll = new Thread(() -> actionPerformed(e))).start();
            });
            timer.start();
        }
    }

    /**
     * Bit i of v goes to row i, column 1. For example, v = 5 (binary 101) turns DI1 and DI3 on and
     * all other inputs off.
     */
    private void fill(int v) {
        lbUpdate.setText("Данные обновлены: "+new SimpleDateFormat("HH:mm:ss").format(new Date()));
        for (int i = 0; i < 16; i++)
            table.setValueAt(getBit(i, v), i, 1);
    }

    private static boolean getBit(int bit, int v) {
        // Math.pow gives exact powers of two for bits 0 to 15. For example, bit 3 gives b = 8, so
        // v = 12 returns true and v = 4 returns false.
        int b = (int)Math.pow(2, bit);
        return (b & v) != 0;
    }

    private JComponent createCommands() {
        Box box = Box.createHorizontalBox();
        // Outside internal mode there is no checkbox, so the table changes only through packets
        // the device delivers.
        if (Mode.isINTERNAL())
            box.add(chUpdate);
        box.add(Box.createHorizontalGlue());
        box.add(cmdClose);
        // Stops polling and listening before dispose, so a late reply cannot refresh a disposed
        // dialog.
        cmdClose.addActionListener((ActionEvent e) -> {
            stopListening();
            dispose();
        });
        chUpdate.addActionListener((ActionEvent e) -> {
            if (chUpdate.isSelected()) {
                startUpdate();
            } else {
                stopUpdate();
            }
        });
        return box;
    }

    private void createComponents() {
        OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
        OfficeScrollPane jsp = new OfficeScrollPane(table);
        // The renderer is installed after setupJTable, so it is the one the table uses for every
        // cell.
        OfficeUtils.setupJTable(table);
        table.setDefaultRenderer(Object.class, new Rnd());
        Dimension d = table.getPreferredScrollableViewportSize();
        // JTable returns its own preferred viewport Dimension, so these edits size the view to all
        // 16 rows and 200 + 100 = 300 pixels of fixed columns before pack.
        d.height = model.getRowCount() * table.getRowHeight();
        d.width = cmodel.getTotalColumnWidth();
        cont.setBorder(new EmptyBorder(12, 4, 4, 4));
        cont.add(lbUpdate, BorderLayout.NORTH);
        cont.add(jsp, BorderLayout.CENTER);
        cont.add(createCommands(), BorderLayout.SOUTH);
        setContentPane(cont);
        pack();
        setResizable(false);
        if (mip != null) {
            mip.addMipListener(this);
            // The table starts from the device's cached data, and the cast assumes that data is an
            // ST500Inputs.
            fill(((ST500Inputs)mip.getData()).getState());
        } else
            fill((int)Math.pow(2, 16+1)-1);
        // Closing the window from its frame goes through the same cleanup as the close button.
        addWindowListener(new WindowAdapter() {
                              @Override
                              public void windowClosing(WindowEvent e) {
                                  stopListening();
                              }
                          });
    }

    /**
     * Stops polling and unregisters the listener, so no later packets reach the closed dialog
     * (by Закрыть or by the window's own close).
     */
    private void stopListening() {
        stopUpdate();
        if (mip != null)
            mip.removeMipListener(this);
    }

    /**
     * Table model with 16 rows: column 0 takes its labels from pt, and column 1 holds the Booleans
     * that fill writes.
     */
    static class Pdm extends DefaultTableModel {
        static String[] pt = {"Состояние входа DI1",
                              "Состояние входа DI2",
                              "Состояние входа DI3",
                              "Состояние входа DI4",
                              "Состояние входа DI5",
                              "Состояние входа DI6",
                              "Состояние входа DI7",
                              "Состояние входа DI8",
                              "Состояние входа DI9",
                              "Состояние входа DI10",
                              "Состояние входа DI11",
                              "Состояние входа DI12",
                              "Состояние входа DI13",
                              "Состояние входа DI14",
                              "Состояние входа DI15",
                              "Состояние входа DI16"
        };

        public Pdm() {
            // Row count comes from pt, so fill's loop of 16 and this table stay the same length
            // only while pt has 16 entries.
            super(pt.length, 2);
        }

        private static final String[] headers = {"Вход",
                                                 "Состояние"};

        private static final long serialVersionUID = 7479011042192902785L;

        @Override
        public String getColumnName(int col) {
            return headers[col];
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 ignores stored values, so only column 1 needs setValueAt.
            return column == 0 ? pt[row] : super.getValueAt(row, column);
        }

        @Override
        public int getColumnCount() {
            return headers.length;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * Fixes column widths by the order columns are added: the first at 200 px, the second at 100
     * px, and any later one left as it is.
     */
    static class Pcm extends DefaultTableColumnModel {
        private static final long serialVersionUID = 6199159789020376074L;
        /**
         * Never reset, so columns added again later would no longer match their widths.
         */
        private int count = 0;

        @Override
        public void addColumn(TableColumn tc) {
            switch (count) {
            case 0:
                tc.setMinWidth(200);
                tc.setMaxWidth(200);
                break;
            case 1:
                tc.setMinWidth(100);
                tc.setMaxWidth(100);
                break;
            }
            count++;
            super.addColumn(tc);
        }
    }

    /**
     * One renderer serves both columns. The label cell shows a filled or empty icon that follows
     * the state in column 1 of the same row.
     */
    static class Rnd extends JLabel implements TableCellRenderer {
        private static final long serialVersionUID = 3937964744062014841L;
        public static final ImageIcon iconOn = Common.getIcon("small/heart-small.png"),
          iconOff = Common.getIcon("small/heart-small-empty.png");

        public Rnd() {
            setHorizontalAlignment(JLabel.LEFT);
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Alternates two background colours by row, and this is used only when the row is not
            // selected.
            Color bg = (row % 2 == 0) ? Colors.chHARMONIOUS_BLUE : Colors.chHARMONIOUS_BLUE_L;
            if (value != null) {
                switch (column) {
                case 0:
                    // The state is read from column 1 so the icon follows it. Before the first
                    // fill it is null, which shows the empty icon.
                    Boolean on = (Boolean)table.getValueAt(row, 1);
                    setText(value.toString());
                    setIcon((on != null && on ? iconOn : iconOff));
                    setHorizontalAlignment(JLabel.LEFT);
                    break;
                case 1:
                    // The cast assumes column 1 holds only the Booleans that fill stores.
                    setText((Boolean)value ? "Включен" : "Отключен");
                    setIcon(null);
                    setHorizontalAlignment(JLabel.CENTER);
                    break;
                default:
                    setText("?");
                    setIcon(null);
                    break;
                }
            } else {
                setText("");
                setIcon(null);
            }
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(bg);
                setForeground(table.getForeground());
            }
            return this;
        }
    }

}
