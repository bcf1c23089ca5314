/*
 * Shows and edits the IEC 101 settings of up to two channels of one ST500 device in a dialog. The
 * constructor builds the grid, centres the dialog, then calls fill, which reads the device's RS485
 * link addresses and copies the config object into the spinners. The spinner arrays and txtRsAddr
 * are indexed per channel, with index 0 for channel 1 and index 1 for channel 2. Each change
 * button reads every spinner back into the shared config object and sends it to the device for the
 * channel that button names. setVisible shows the dialog and then returns the changed flag.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.ST500DataLoader;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500ConfigIEC101;
import st500.protocol.data.ST500RsParams;
import st500.utils.Common;

public class ST500ConfigIEC101Dialog extends OfficeDialog {

    private static final long serialVersionUID = -4023832066799714272L;

    private final OfficeCommandButton cmdClose = new OfficeCommandButton(
            " Закрыть ",
            Common.getCloseIcon());

    /**
     * Enabled only when the device reports at least one RS port; see fill.
     */
    private final OfficeCommandButton cmdChange1 = new OfficeCommandButton(
            " Изменить (канал 1) ",
            Common.getChangeIcon());

    private final OfficeCommandButton cmdChange2 = new OfficeCommandButton(
            " Изменить (канал 2) ",
            Common.getChangeIcon());

    
    /**
     * Read-only display of the RS485 link address read from the device, one field per channel.
     */
    private final JTextField[] txtRsAddr = {
            new JTextField(10),
            new JTextField(10)
    };
    
    /**
     * Station address spinner per channel, limited to 0–255; the other spinners allow 0–65535.
     */
    private final JSpinner[] edAddr = {
            new JSpinner(new SpinnerNumberModel(0, 0, 255, 1)),
            new JSpinner(new SpinnerNumberModel(0, 0, 255, 1))
    };
    
    private final JSpinner[] edIo = {
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1)),
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1))
    };
    
    private final JSpinner[] edCnt = {
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1)),
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1))
    };
    
    private final JSpinner[] edTs = {
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1)),
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1))
    };
    
    private final JSpinner[] edTu = {
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1)),
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1))
    };
    
    private final JSpinner[] edSwTsBase = {
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1)),
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1))
    };
    
    private final JSpinner[] edStateBase = {
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1)),
            new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1))
    };
    

    private final ST500 mip;
    /**
     * Null when the device has no data or its data is not an ST500ConfigIEC101; then both change
     * buttons stay disabled.
     */
    private final ST500ConfigIEC101 config;
    private boolean changed = false;
    
    /**
     * The title falls back to 0 when mip is null, and createComponents must run before fill
     * because fill writes into the components it creates.
     */
    public ST500ConfigIEC101Dialog(ST500 mip, ImageIcon icon) {
        super(
                "Параметры МЭК101: МИП №" + 
                    (mip != null ? mip.getSerialString() : 0),
                icon, 
                true);
        this.mip = mip;
        if (mip != null && mip.getData() != null && mip.getData() instanceof ST500ConfigIEC101)
            this.config = (ST500ConfigIEC101) mip.getData();
        else
            this.config = null;
        createComponents();
        OfficeUtils.center(this);
        fill(config);
    }
    
    /**
     * Reads the RS485 parameters from the device when called, then fills one column per channel.
     * For example, getChannelsNum 1 with getRsCount 1 fills column 0, disables every spinner in
     * column 1 and enables only cmdChange1.
     */
    private void fill(ST500ConfigIEC101 cfg) {
        if (cfg != null) {
            // -1 marks an unknown address and is shown as "-", which covers a null packet and a
            // failed cast of its data.
            int addr[] = {-1, -1};
            ST500Packet p = ST500DataLoader.getLoader().execute(mip, ST500Command.READ_RS_PARAMS);
            if (p != null) {
                try {
                    ST500RsParams rp = (ST500RsParams) p.getData();
                    addr = rp.getAddress();
                } catch (Exception ex) {
                    // ignore
                }
            }
            for (int i = 0; i < cfg.getChannelsNum(); i++) {
                txtRsAddr[i].setText(addr[i] == -1 ? "-" : ("" + addr[i]));
                edAddr[i].setValue(cfg.getAddress()[i]);
                edIo[i].setValue(cfg.getIoBase()[i]);
                edCnt[i].setValue(cfg.getCntBase()[i]);
                edTs[i].setValue(cfg.getTsBase()[i]);
                edTu[i].setValue(cfg.getTuBase()[i]);
                edSwTsBase[i].setValue(cfg.getSwTsBase()[i]);
                edStateBase[i].setValue(cfg.getStateBase()[i]);
                edAddr[i].setEnabled(true);
                edIo[i].setEnabled(true);
                edCnt[i].setEnabled(true);
                edTs[i].setEnabled(true);
                edTu[i].setEnabled(true);
                edSwTsBase[i].setEnabled(true);
                edStateBase[i].setEnabled(true);
            }
            // Columns past the reported channel count keep their default value 0 and stay
            // disabled, so their values are still sent by changeConfig.
            for (int i = cfg.getChannelsNum(); i < edStateBase.length; i++) {
                edAddr[i].setEnabled(false);
                edIo[i].setEnabled(false);
                edCnt[i].setEnabled(false);
                edTs[i].setEnabled(false);
                edTu[i].setEnabled(false);
                edSwTsBase[i].setEnabled(false);
                edStateBase[i].setEnabled(false);
            }
            // The buttons follow the device's RS port count, not the configured channel count.
            cmdChange1.setEnabled(mip.getRsCount() >= 1);
            cmdChange2.setEnabled(mip.getRsCount() >= 2);
        } else {
            cmdChange1.setEnabled(false);
            cmdChange2.setEnabled(false);
        }
    }

    /**
     * Row order of these labels fixes the meaning of each spinner row in createComponents: io is
     * measurement, cnt energy, ts TS, swTsBase logical TS, tu TU, stateBase state mask.
     */
    private final JLabel[] lbTitles = {
            new JLabel("Адрес станции:"),
            new JLabel("Базовый адрес объекта (ASDU13 и ASDU36) измерения:"),
            new JLabel("Базовый адрес объекта (ASDU15) энергии:"),
            new JLabel("Базовый адрес каналов ТС:"),
            new JLabel("Базовый адрес каналов логических ТС:"),
            new JLabel("Базовый адрес каналов ТУ:"),
            new JLabel("Базовый адрес маски лог. состояния:")
    };
    
    private void createComponents() {
        OfficePanel cont = new OfficePanel(new BorderLayout(4, 4));
        {
            OfficePanel home = new OfficePanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            {
                gbc.insets = new Insets(4, 4, 4, 4);
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.ipady  = 4;
                gbc.ipadx  = 4;
                gbc.fill   = GridBagConstraints.HORIZONTAL;
            }
            // Grid column 0 holds labels and columns 1 and 2 the two channels. Row 0 is the RS485
            // address, row 1 a separator, rows 2–8 the settings and row 9 the closing separator.
            int y;
            {
                y = 0;
                // RS485 addr
                home.add(new JLabel("Связной адрес на шине RS485:"), 
                        OfficeUtils.bc(gbc, 0, y ++, 1, 1, 1.0, 0.0));
                for (int i = 0; i < txtRsAddr.length; i++) {
                    // Resetting y to 0 puts both address fields on row 0 next to the label, and
                    // leaves y at 1 for the separator that follows.
                    y = 0;
                    home.add(txtRsAddr[i], 
                            OfficeUtils.bc(gbc, 1 + i, y ++, 1, 1, 1.0, 0.0));
                    txtRsAddr[i].setEditable(false);
                    txtRsAddr[i].setHorizontalAlignment(SwingConstants.RIGHT);
                    // Matching the panel background makes the read-only fields look like labels,
                    // not inputs.
                    txtRsAddr[i].setBackground(home.getBackground());
                }
            }
            home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), 
                    OfficeUtils.bc(gbc, 0, y ++, 3, 1, 1.0, 1.0));
            {
                for (JLabel lbTitle : lbTitles) {
                    home.add(lbTitle, 
                            OfficeUtils.bc(gbc, 0, y ++, 1, 1, 1.0, 0.0));
                }
            }
            for (int i = 0; i < edAddr.length; i++) {
                // Each channel starts again at row 2 so its spinners line up with the labels added
                // above, and the order of the adds below must match lbTitles.
                y = 2;
                home.add(edAddr[i], 
                        OfficeUtils.bc(gbc, 1 + i, y ++, 1, 1, 1.0, 0.0));
                home.add(edIo[i], 
                        OfficeUtils.bc(gbc, 1 + i, y ++, 1, 1, 1.0, 0.0));
                home.add(edCnt[i], 
                        OfficeUtils.bc(gbc, 1 + i, y ++, 1, 1, 1.0, 0.0));
                home.add(edTs[i], 
                        OfficeUtils.bc(gbc, 1 + i, y ++, 1, 1, 1.0, 0.0));
                home.add(edSwTsBase[i], 
                        OfficeUtils.bc(gbc, 1 + i, y ++, 1, 1, 1.0, 0.0));
                home.add(edTu[i], 
                        OfficeUtils.bc(gbc, 1 + i, y ++, 1, 1, 1.0, 0.0));
                home.add(edStateBase[i], 
                        OfficeUtils.bc(gbc, 1 + i, y ++, 1, 1, 1.0, 0.0));
            }
            // y is 9 here after the last channel's seven rows, so this separator sits under the
            // settings and spans all three columns.
            home.add(new OfficeSeparator(SwingConstants.HORIZONTAL), 
                    OfficeUtils.bc(gbc, 0, y, 3, 1, 1.0, 1.0));
            
            cont.setBorder(new EmptyBorder(8, 4, 4, 4));
            cont.add(home, BorderLayout.CENTER);
            cont.add(createCommands(), BorderLayout.SOUTH);
        }
        setContentPane(cont);
        // pack sizes the dialog to the grid before resizing is turned off, so the layout stays at
        // its packed size.
        pack();
        setResizable(false);
    }
    
    private JComponent createCommands() {
        Box box = Box.createHorizontalBox();
        {
            // The glue takes the free width, pushing the three buttons to the right edge.
            box.add(Box.createHorizontalGlue());
            box.add(cmdChange1);
            box.add(Box.createHorizontalStrut(4));
            box.add(cmdChange2);
            box.add(Box.createHorizontalStrut(4));
            box.add(cmdClose);
            cmdClose.addActionListener((ActionEvent event) -> {
                // Closing always leaves changed false, so setVisible reports no change after the
                // close button.
                changed = false;
                dispose();
            });
            cmdChange1.addActionListener((ActionEvent event) -> {
                // A non-null packet from changeConfig is taken as success; a null from a cancelled
                // password or a failed write shows nothing.
                if (changeConfig(0) != null) {
                    Common.showReport("Конфигурация МЭК-101 (канал 1) изменена!");
                }
            });
            cmdChange2.addActionListener((ActionEvent event) -> {
                if (changeConfig(1) != null) {
                    Common.showReport("Конфигурация МЭК-101 (канал 2) изменена!");
                }
            });
        }
        return box;
    }
    
    /**
     * Returns the changed flag as it stands after super.setVisible(true) returns.
     */
    public boolean setVisible() {
        super.setVisible(true);
        return changed;
    }

    // Writes the values of both channels; chNumber selects the target channel
    private ST500Packet changeConfig(int chNumber) {
        // -1 from the password prompt aborts before any spinner value is copied into config.
        int password = Common.getUserPassword(this);
        if (password == -1)
            return null;
        {
            // config is the instance obtained from mip.getData() in the constructor, so these
            // setters change that instance before the write and whether or not the write succeeds.
            // Each array holds channel 1 then channel 2, including values from disabled columns.
            config.setAddress(new int[] {
                    (Integer) edAddr[0].getValue(),
                    (Integer) edAddr[1].getValue()
            });
            config.setIoBase(new int[] {
                    (Integer) edIo[0].getValue(),
                    (Integer) edIo[1].getValue()
            });
            config.setCntBase(new int[] {
                    (Integer) edCnt[0].getValue(),
                    (Integer) edCnt[1].getValue()
            });
            config.setTsBase(new int[] {
                    (Integer) edTs[0].getValue(),
                    (Integer) edTs[1].getValue()
            });
            config.setSwTsBase(new int[] {
                    (Integer) edSwTsBase[0].getValue(),
                    (Integer) edSwTsBase[1].getValue()
            });
            config.setTuBase(new int[] {
                    (Integer) edTu[0].getValue(),
                    (Integer) edTu[1].getValue()
            });
            config.setStateBase(new int[] {
                    (Integer) edStateBase[0].getValue(),
                    (Integer) edStateBase[1].getValue()
            });
        }
        // Arguments go in the order password, channel index (0 or 1) and config, and the packet
        // from the changer is returned as is to the button handler.
        return ST500DataChanger.getInstance().execute(mip, ST500Command.WRITE_IEC_101_CFG, 
                new Object[] {
                password, chNumber, config
        });
    }
}
