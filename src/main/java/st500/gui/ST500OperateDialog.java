/*
 * Modal dialog that shows one device's current measurements in a fixed 18-row table and, in
 * internal mode, in a dynamic plot. Each poll builds a READ_OPER_MIP request and sends it either
 * as a UDP datagram (when mip.isTcp()) or through the device's serial port, then hands the reply
 * to mip.setPacket on the event thread. This dialog is registered as the device's listener, and
 * packetArrived writes each ST500OperateValue into the plot and into table cells whose row numbers
 * must match the layout built by createTable. udpSocket and ipAddress are shared by initUdpSocket,
 * stopUpdate and actionPerformed, so in UDP mode the socket must be opened before the timer's
 * first poll. The close button and the window-closing handler both stop polling and remove the
 * listener.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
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
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import jssc.SerialPortException;

import org.apache.log4j.Logger;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSimpleTabbedPane;
import st.office.gui.table.multyspan.AttributiveCellRenderer;
import st.office.gui.table.multyspan.AttributiveCellTableModel;
import st.office.gui.table.multyspan.CellAlignment;
import st.office.gui.table.multyspan.CellFont;
import st.office.gui.table.multyspan.CellSpan;
import st.office.gui.table.multyspan.ColoredCell;
import st.office.gui.table.multyspan.MultiSpanCellTable;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.common.STUtilities;
import st.utils.common.TimeUtils;
import st.utils.protocol.STCommandErrorException;
import st.utils.protocol.STHeaderFormatException;
import st.utils.protocol.STNotRespondedException;
import st.utils.protocol.STPacketFormatException;

import st500.Mode;
import st500.ST500;
import st500.ST500ConfigProperties;
import st500.ST500Listener;
import st500.ST500SerialPort;
import st500.gui.plot.PQUIDynamicPlot;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.ST500Protocol;
import st500.protocol.ST500ReqPacket;
import st500.protocol.data.ST500OperateValue;
import st500.utils.Common;

public class ST500OperateDialog
        extends OfficeDialog
        implements ActionListener, ST500Listener
{

    private static final Logger logger = Logger.getLogger(ST500OperateDialog.class);

    /**
     * Main-channel quantities, one per row at table rows 2 to 6; the row index inside each
     * ST500OperateValue.getValues() column follows this order.
     */
    private static final String[] ROW_HEADERS =
    {
        "Напряжение, В:",
        "Ток, А:",
        "Активная мощность, Вт:",
        "Реактивная мощность, вар:",
        "Частота, Hz:"
    };
    /**
     * Labels for the symmetric-component rows 9 and 10, filled from getU120 and getI120.
     */
    private static final String[] ROW_HEADERS_Q =
    {
        "Напряжение:",
        "Ток:"
    };
    /**
     * Labels for the auxiliary-channel rows 12 and 13; createTable formats these cells differently
     * depending on hasAdditionalChannel.
     */
    private static final String[] ROW_HEADERS_AUX =
    {
        "Напряжение, В:",
        "Ток, А:"
    };
    /**
     * Labels for the energy rows 16 and 17, filled from getEnergyImport and getEnergyExport.
     */
    private static final String[] ROW_HEADERS_E =
    {
        "Импорт энергии:",
        "Экспорт энергии:"
    };

    private final OfficeCheckBox chUpdate = new OfficeCheckBox("Автообновление оперативных данных (~2 сек.)", false);
    private final OfficeCommandButton cmdClose = new OfficeCommandButton(" Закрыть ", Common.getCloseIcon());
    /**
     * Row count is the 5 + 2 + 2 + 2 data rows plus 7 banner and column-heading rows (6 + 1), so
     * 18 rows and 4 columns: a label column and three value columns.
     */
    private final AttributiveCellTableModel model = new AttributiveCellTableModel(6 + ROW_HEADERS.length + ROW_HEADERS_AUX.length + ROW_HEADERS_E.length + ROW_HEADERS_Q.length + 1, 4)
    {
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // The table is display-only; every value is written from code through setValueAt.
            return false;
        }
    };
    /**
     * One attribute object is cast to four interfaces; construction fails with ClassCastException
     * if the model's attribute does not implement all of them.
     */
    private final CellSpan cellAtt = (CellSpan) model.getCellAttribute();
    private final ColoredCell cellAttCol = (ColoredCell) cellAtt;
    private final CellAlignment cellAttAl = (CellAlignment) cellAtt;
    private final CellFont cellAttFn = (CellFont) cellAtt;
    private final MultiSpanCellTable table = new MultiSpanCellTable(model);

    /**
     * Created in every mode but added as a tab only in internal mode, so plot.update calls need no
     * mode check.
     */
    private PQUIDynamicPlot plot;

    private final ST500 mip;
    /**
     * Swing timer that drives auto-refresh; non-null only while updating is running.
     */
    private Timer timer = null;
    /**
     * Last background poll thread; the timer checks it so polls never overlap.
     */
    private Thread poll = null;
    private final OfficeSimpleTabbedPane tabber = new OfficeSimpleTabbedPane();

    /**
     * Set by initUdpSocket and cleared by stopUpdate; actionPerformed reads both fields in UDP
     * mode.
     */
    private DatagramSocket udpSocket;
    private InetAddress ipAddress;

    /**
     * mip may be null, as main shows: the title then reads 0, no listener is added and no poll
     * runs.
     */
    public ST500OperateDialog(ST500 mip, ImageIcon icon)
    {
        super("Текущие измерения: МИП №" + (mip != null ? mip.getSerial() : 0L), icon, true);
        this.mip = mip;
        // createTable runs first so spans, colours and column widths are in place before
        // createComponents packs the dialog.
        createTable();
        createComponents();
    }

    /**
     * Writes one reading into the value cells; the fixed start rows 2, 9, 12 and 16 must match the
     * order in which createTable lays out sections. With a null reading only the timestamp is
     * refreshed.
     */
    private void updateTable(ST500OperateValue cop)
    {
        tabber.setTopText("Данные обновлены в " + TimeUtils.formatTime(new Date(), true));
        if (cop != null)
        {
            int row = 2;
            float[][] v = cop.getValues();
            for (int c = 0; c < v.length; c++)
            {
                for (int r = 0; r < v[c].length; r++)
                {
                    // c is the phase and picks the column, r the quantity and picks the row:
                    // v[1][3] lands in row 5, column 2, the phase B reactive power cell.
                    table.setValueAt(ST500OperateValue.format(v[c][r]), r + row, c + 1);
                }
            }
            row = 9;
            float[] u120 = cop.getU120();
            float[] i120 = cop.getI120();
            boolean q = cop.isQuality();
            for (int c = 0; c < u120.length; c++)
            {
                // When isQuality() is false, both sequence rows show "-" instead of numbers.
                table.setValueAt(q ? ST500OperateValue.format(u120[c]) : "-", row, c + 1);
            }
            row++;
            for (int c = 0; c < i120.length; c++)
            {
                table.setValueAt(q ? ST500OperateValue.format(i120[c]) : "-", row, c + 1);
            }
            row = 12;
            float[] va = cop.getVoltageAux();
            // Without an auxiliary channel, rows 12 and 13 keep the merged placeholder from
            // createTable.
            if (mip.hasAdditionalChannel())
            {
                for (int c = 0; c < va.length; c++)
                {
                    table.setValueAt(ST500OperateValue.format(va[c]), row, c + 1);
                }
                // The single auxiliary current goes into column 1 of row 13, which createTable
                // merged across columns 1 to 3.
                table.setValueAt(ST500OperateValue.format(cop.getCurrentAux()), row + 1, 1);
            }
            // Skips row 14 (banner) and row 15 (column headings): 12 + 4 = 16, the import row.
            row += 4;
            int[] ei = cop.getEnergyImport();
            int[] ee = cop.getEnergyExport();
            for (int c = 0; c < ei.length; c++)
            {
                table.setValueAt(ST500OperateValue.format(ei[c]), row, c + 1);
            }
            row++;
            for (int c = 0; c < ee.length; c++)
            {
                table.setValueAt(ST500OperateValue.format(ee[c]), row, c + 1);
            }
        }
    }

    private JComponent createCommands()
    {
        Box box = Box.createHorizontalBox();
        // The auto-update checkbox is offered only in internal mode; otherwise the dialog shows
        // only the initial reading and what the listener delivers.
        if (Mode.isINTERNAL())
        {
            box.add(chUpdate);
        }
        box.add(Box.createHorizontalGlue());
        box.add(cmdClose);
        cmdClose.addActionListener(e ->
        {
            // Same cleanup as windowClosing: the timer and socket go first so no further poll
            // starts, then the listener is removed before dispose.
            stopUpdate();
            if (mip != null)
            {
                mip.removeMipListener(this);
            }
            dispose();
        });
        chUpdate.addActionListener(e ->
        {
            if (chUpdate.isSelected())
            {
                startUpdate();
            } else
            {
                stopUpdate();
            }
        });
        return box;
    }

    /**
     * Opens the UDP socket for polling and returns 0 on success or -1 on failure. The destination
     * is the configured broadcast address when the device is set to broadcast, otherwise the
     * device's own address.
     */
    private int initUdpSocket()
    {
        try
        {
            udpSocket = new DatagramSocket();
            udpSocket.setBroadcast(mip.isBroadcast());
            // Bounds each receive in actionPerformed to 2000 ms; after that receive throws
            // SocketTimeoutException, an IOException that is logged there.
            udpSocket.setSoTimeout(2000);
            ipAddress = InetAddress.getByName(mip.isBroadcast() ? ST500ConfigProperties.getInstance().getBroadcastAddress() : mip.getAddressString());
            return 0;

        } catch (SocketException | UnknownHostException e)
        {
            logger.error(e);
            // No polling: the box is cleared and a socket made before the failure is closed.
            stopUpdate();
            chUpdate.setSelected(false);
            return -1;
        }
    }

    private void createComponents()
    {
        OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
        cont.setBorder(new EmptyBorder(12, 4, 4, 4));

        tabber.addTab("Таблица", table);
        plot = new PQUIDynamicPlot("");
        if (Mode.isINTERNAL())
        {
            tabber.addTab("График (динамический)", plot);
        }

        cont.add(tabber, BorderLayout.CENTER);

        cont.add(createCommands(), BorderLayout.SOUTH);

        setContentPane(cont);
        pack();

        setResizable(false);

        OfficeUtils.center(this);

        // In UDP mode the table and plot are first filled from the device's current data, without
        // a request.
        if (mip != null)
        {
            if (mip.isTcp())
            {
                updateTable((ST500OperateValue) mip.getData());
                plot.update((ST500OperateValue) mip.getData());
                mip.addMipListener(this);
            } else
            {
                // Serial mode adds the listener before the one-off poll, so the dialog is
                // registered by the time the reply is handed to mip.setPacket.
                mip.addMipListener(this);
                actionPerformed(null);
            }
        }
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                stopUpdate();
                if (ST500OperateDialog.this.mip != null)
                {
                    ST500OperateDialog.this.mip.removeMipListener(ST500OperateDialog.this);
                }
            }
        });
    }

    /**
     * Can be called at any time, also when nothing runs, since each field is null-checked. A poll
     * thread already running is not interrupted; in UDP mode, closing the socket makes a receive
     * blocked in that thread throw, and actionPerformed logs the exception.
     */
    private void stopUpdate()
    {
        if (timer != null)
        {
            timer.stop();
        }

        timer = null;
        if (udpSocket != null)
        {
            udpSocket.close();
        }
        udpSocket = null;
        ipAddress = null;
    }

    private void startUpdate()
    {
        if (timer != null)
        {
            timer.stop();
        }
        // UDP mode starts the timer only if initUdpSocket returns 0; serial mode starts it at
        // once. With mip null nothing starts.
        if (mip != null && (mip.isTcp() && initUdpSocket() == 0 || !mip.isTcp()))
        {
            // Each tick, once every 1000 ms, calls actionPerformed on a thread of its own, so a slow
            // or silent device does not hold up the event thread; a tick that comes while the last
            // poll still waits is skipped.
            timer = new Timer(1000, e ->
            {
                if (poll == null || !poll.isAlive())
                {
                    (poll = new Thread(() -> actionPerformed(e))).start();
                }
            });
            timer.start();
        }
    }

    /**
     * Builds the static layout, with row as a running counter: 0 column heading, 1 main-channel
     * banner, 2 to 6 main values, 7 symmetric banner, 8 sequence headings, 9 and 10 sequence
     * values, 11 auxiliary banner, 12 and 13 auxiliary, 14 energy banner, 15 energy headings, 16
     * and 17 energy.
     */
    private void createTable()
    {
        int row = 0;
        Color valueHeaderColor = Colors.chHARMONIOUS_ORANGE;
        Color valueHeaderColorL = Colors.chHARMONIOUS_ORANGE_L;
        Color phaseColor[] =
        {
            Colors.chHARMONIOUS_YELLOW,
            Colors.chHARMONIOUS_GREEN,
            Colors.chHARMONIOUS_RED
        };

        Font fontBold = new Font("Dialog", Font.BOLD, 11);
        Font fontFixed = new Font("Monospaced", Font.PLAIN, 11);

        table.setDefaultRenderer(Object.class, new AttributiveCellRenderer());

        // row++ passes the current row and then advances, so the following setValueAt calls use
        // row - 1.
        initCell(new int[]
        {
            row++
        }, new int[]
        {
            0, 1, 2, 3
        }, fontBold, valueHeaderColor, null, SwingConstants.CENTER, false);
        table.setValueAt("Величина", row - 1, 0);
        table.setValueAt("Фаза А", row - 1, 1);
        table.setValueAt("Фаза В", row - 1, 2);
        table.setValueAt("Фаза С", row - 1, 3);

        // Banner rows pass join as true, so all four columns become one cell and only column 0
        // gets a value.
        initCell(new int[]
        {
            row++
        }, new int[]
        {
            0, 1, 2, 3
        }, fontBold, valueHeaderColor, null, SwingConstants.CENTER, true);
        table.setValueAt("Основной канал", row - 1, 0);

        for (int i = 0; i < ROW_HEADERS.length; i++, row++)
        {
            initCell(new int[]
            {
                row
            }, new int[]
            {
                0
            }, fontBold, valueHeaderColorL, null, SwingConstants.LEFT, false);
            initCell(new int[]
            {
                row
            }, new int[]
            {
                1
            }, fontFixed, phaseColor[0], null, SwingConstants.RIGHT, false);
            initCell(new int[]
            {
                 row
            }, new int[]
            {
                 2
            }, fontFixed, phaseColor[1], null, SwingConstants.RIGHT, false);
            initCell(new int[]
            {
                 row
            }, new int[]
            {
                 3
            }, fontFixed, phaseColor[2], null, SwingConstants.RIGHT, false);
            table.setValueAt(ROW_HEADERS[i], row, 0);
        }

        initCell(new int[]
        {
            row++
        }, new int[]
        {
            0, 1, 2, 3
        }, fontBold, valueHeaderColor, null, SwingConstants.CENTER, true);
        table.setValueAt("Симметричные составляющие", row - 1, 0);

        initCell(new int[]
        {
            row++
        }, new int[]
        {
            0, 1, 2, 3
        }, fontBold, valueHeaderColor, null, SwingConstants.CENTER, false);
        table.setValueAt("Прямая последовательность", row - 1, 1);
        table.setValueAt("Обратная последовательность", row - 1, 2);
        table.setValueAt("Нулевая последовательность", row - 1, 3);

        for (int i = 0; i < ROW_HEADERS_Q.length; i++, row++)
        {
            initCell(new int[]
            {
                row
            }, new int[]
            {
                0
            }, fontBold, valueHeaderColorL, null, SwingConstants.LEFT, false);
            initCell(new int[]
            {
                row
            }, new int[]
            {
                1
            }, fontFixed, phaseColor[0], null, SwingConstants.RIGHT, false);
            initCell(new int[]
            {
                 row
            }, new int[]
            {
                 2
            }, fontFixed, phaseColor[1], null, SwingConstants.RIGHT, false);
            initCell(new int[]
            {
                 row
            }, new int[]
            {
                 3
            }, fontFixed, phaseColor[2], null, SwingConstants.RIGHT, false);
            table.setValueAt(ROW_HEADERS_Q[i], row, 0);
        }

        initCell(new int[]
        {
            row++
        }, new int[]
        {
            0, 1, 2, 3
        }, fontBold, valueHeaderColor, null, SwingConstants.CENTER, true);
        table.setValueAt("Дополнительный канал", row - 1, 0);

        // Depends on mip, so the constructor must set this.mip before calling createTable.
        boolean ext = mip != null && mip.hasAdditionalChannel();

        for (int i = 0; i < ROW_HEADERS_AUX.length; i++, row++)
        {
            initCell(new int[]
            {
                row
            }, new int[]
            {
                0
            }, fontBold, valueHeaderColorL, null, SwingConstants.LEFT, false);
            // With the channel present, the voltage row gets one coloured cell per phase and the
            // current row gets columns 1 to 3 merged into a single centred cell for the one
            // auxiliary current.
            if (ext)
            {
                if (i == 0)
                {
                    initCell(new int[]
                    {
                        row
                    }, new int[]
                    {
                        1
                    }, fontFixed, phaseColor[0], null, SwingConstants.RIGHT, false);
                    initCell(new int[]
                    {
                         row
                    }, new int[]
                    {
                         2
                    }, fontFixed, phaseColor[1], null, SwingConstants.RIGHT, false);
                    initCell(new int[]
                    {
                         row
                    }, new int[]
                    {
                         3
                    }, fontFixed, phaseColor[2], null, SwingConstants.RIGHT, false);
                } else
                {
                    initCell(new int[]
                    {
                        row
                    }, new int[]
                    {
                        1, 2, 3
                    }, fontFixed, valueHeaderColor, null, SwingConstants.CENTER, true);
                }
            } else
            {
                // With no channel, only the first pass acts: rows 12 and 13 × columns 1 to 3
                // become one merged cell showing the absent text, and the second pass only sets
                // its label.
                if (i == 0)
                {
                    initCell(new int[]
                    {
                        row, row + 1
                    }, new int[]
                    {
                        1, 2, 3
                    }, fontFixed, valueHeaderColor, null, SwingConstants.CENTER, true);
                    table.setValueAt("ОТСУТСТВУЕТ", row, 1);
                }
            }
            table.setValueAt(ROW_HEADERS_AUX[i], row, 0);
        }

        initCell(new int[]
        {
            row++
        }, new int[]
        {
            0, 1, 2, 3
        }, fontBold, valueHeaderColor, null, SwingConstants.CENTER, true);
        table.setValueAt("Накопленная энергия", row - 1, 0);

        initCell(new int[]
        {
            row++
        }, new int[]
        {
            0, 1, 2, 3
        }, fontBold, valueHeaderColor, null, SwingConstants.CENTER, false);
        table.setValueAt("Величина", row - 1, 0);
        table.setValueAt("Активная, Вт·ч", row - 1, 1);
        table.setValueAt("Индуктивная, вар·ч", row - 1, 2);
        table.setValueAt("Емкостная, вар·ч", row - 1, 3);

        for (int i = 0; i < ROW_HEADERS_E.length; i++, row++)
        {
            initCell(new int[]
            {
                row
            }, new int[]
            {
                0
            }, fontBold, valueHeaderColorL, null, SwingConstants.LEFT, false);
            // Passing null colours leaves the energy value cells at the renderer's default
            // background and foreground.
            initCell(new int[]
            {
                row
            }, new int[]
            {
                1, 2, 3
            }, fontFixed, null, null, SwingConstants.RIGHT, false);
            table.setValueAt(ROW_HEADERS_E[i], row, 0);
        }

        table.setBorder(new LineBorder(UIManager.getColor("Label.foreground"), 1));
        // Minimum widths add up to 780 pixels; pack and setResizable(false) then hold the dialog
        // at least that wide.
        table.getColumnModel().getColumn(0).setMinWidth(180);
        table.getColumnModel().getColumn(1).setMinWidth(200);
        table.getColumnModel().getColumn(2).setMinWidth(200);
        table.getColumnModel().getColumn(3).setMinWidth(200);
        table.revalidate();
        table.repaint();
    }

    /**
     * Applies the given font, colours and alignment to the listed rows and columns. With join set,
     * those cells are first combined into one span. A null font or colour leaves the existing
     * attribute as it is.
     */
    private void initCell(int[] rows, int[] cols, Font font, Color bg, Color fg, int algn, boolean join)
    {
        if (join)
        {
            cellAtt.combine(rows, cols);
        }
        if (bg != null)
        {
            cellAttCol.setBackground(bg, rows, cols);
        }
        if (fg != null)
        {
            cellAttCol.setForeground(fg, rows, cols);
        }
        if (font != null)
        {
            cellAttFn.setFont(font, rows, cols);
        }
        // LEFT is the default alignment, so it is not stored
        if (algn != SwingConstants.LEFT)
        {
            cellAttAl.setAlignment(algn, rows, cols);
        }
    }

    private int getIpPort()
    {
        // Read from the shared configuration on every poll, so a changed port takes effect on the
        // next request.
        return ST500ConfigProperties.getInstance().getIpPort();
     
    }
    
    /**
     * Sends one READ_OPER_MIP request and hands the reply to mip.setPacket on the event thread. The
     * timer's poll thread calls this with a real event, and createComponents calls it with null;
     * the event itself is not used.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The same request buffer serves both transports; only the way it is sent differs.
        ByteBuffer data = ST500Protocol.getRequest(mip, ST500Command.READ_OPER_MIP);
        if (mip.isTcp())
        {
            try
            {
                final int ipPort = getIpPort();
                // Replies longer than 250 bytes are cut to 250 by DatagramSocket.receive.
                byte[] receiveData = new byte[250];
                data.position(0);
                // array() returns the whole backing array, so the datagram carries its full length
                // whatever the buffer's position and limit are.
                byte[] bytes = data.array();
                DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, ipAddress, ipPort);
                udpSocket.send(sendPacket);

                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                // Blocks this thread for up to the 2000 ms timeout set in initUdpSocket.
                udpSocket.receive(receivePacket);
                if (receivePacket.getLength() > 0)
                {
                    byte[] bb = new byte[receivePacket.getLength()];
                    // Copies only the received bytes, so the packet parser never sees the unused
                    // rest of the 250-byte buffer.
                    System.arraycopy(receivePacket.getData(), 0, bb, 0, receivePacket.getLength());
                    ByteBuffer reply = ByteBuffer.wrap(bb);
                    // The reply is parsed as little-endian.
                    reply.order(ByteOrder.LITTLE_ENDIAN);
                    final ST500Packet p = new ST500Packet(reply, true);
                    // Polls run on a background thread, so the packet is handed to the device on
                    // the event thread, where Swing components may be touched.
                    SwingUtilities.invokeLater(() -> mip.setPacket(p));
                }
            } catch (IOException | STCommandErrorException | STHeaderFormatException | STPacketFormatException ex)
            {
                logger.error(ex);
            }
        } else
        {
            try
            {
                ST500SerialPort port = mip.getSerialPort();
                // Waits on the serial port for the READ_OPER_MIP reply; a failed or missing reply
                // is logged, and this poll then changes nothing.
                final ST500Packet p = port.dialog(mip, data, ST500Command.READ_OPER_MIP, true);
                SwingUtilities.invokeLater(() -> mip.setPacket(p));
            } catch (IllegalArgumentException | SerialPortException | STCommandErrorException | STHeaderFormatException | STNotRespondedException | STPacketFormatException ex)
            {
                logger.error(ex);
            }
        }
    }

    @Override
    public void packetArrived(ST500 source, ST500Packet packet)
    {
        // Only operational-value packets update the view; other packets and packets with no data
        // are ignored.
        if (packet != null && packet.getData() != null && packet.getData() instanceof ST500OperateValue)
        {
            ST500OperateValue o = (ST500OperateValue) packet.getData();
            plot.update(o);
            updateTable(o);
        }
    }

    /**
     * Sent requests need no display, so this listener callback does nothing.
     */
    @Override
    public void packetSent(ST500 source, ST500ReqPacket packet)
    {
    }

    public static void main(String... args)
    {
        System.setProperty("swing.aatext", "true");
        STUtilities.setLookAndFeel();
        // Runs with no device, so the dialog shows the bare layout, with the auxiliary section
        // marked absent and no polling.
        ST500OperateDialog dialog = new ST500OperateDialog(null, Common.getIcon("32//oper-current.png"));
        dialog.setVisible(true);
        // Ends the JVM once setVisible returns.
        System.exit(0);
    }

}
