/*
 * A modal dialog for viewing and editing a device's IEC 104 settings, laid out as a grid of
 * spinners with one column per channel (two columns). The constructor takes the configuration from
 * mip.getData() only when it is an ST500ConfigIEC104, builds the layout, centres the window and
 * copies the values into the spinners. Each change button reads both columns back into that same
 * config object. It then sends a WRITE_IEC_104_CFG command through ST500DataChanger with the
 * user's password and the chosen channel index. setVisible() blocks until the dialog is closed and
 * then returns the changed field.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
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
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500ConfigIEC104;
import st500.utils.Common;

public class ST500ConfigIEC104Dialog extends OfficeDialog
{
	private static final long serialVersionUID=-4023832066799714272L;
	private final OfficeCommandButton	cmdClose=new OfficeCommandButton(" Закрыть ",Common.getCloseIcon());
	private final OfficeCommandButton	cmdChange1=new OfficeCommandButton(" Изменить (канал 1) ",Common.getChangeIcon());
	private final OfficeCommandButton	cmdChange2=new OfficeCommandButton(" Изменить (канал 2) ",Common.getChangeIcon());
	
	/**
	 * In every spinner array, index 0 is channel 1 and index 1 is channel 2; these address fields
	 * allow 0..65535.
	 */
	private final JSpinner[] edAddr=
	{
		new JSpinner(new SpinnerNumberModel(0,0,65535,1)),
		new JSpinner(new SpinnerNumberModel(0,0,65535,1))
	};
	private final JSpinner[] edIo=
	{
		new JSpinner(new SpinnerNumberModel(0,0,65535,1)),
		new JSpinner(new SpinnerNumberModel(0,0,65535,1))
	};
	private final JSpinner[] edCnt=
	{
		new JSpinner(new SpinnerNumberModel(0,0,65535,1)),
		new JSpinner(new SpinnerNumberModel(0,0,65535,1))
	};
	private final JSpinner[] edTs=
	{
		new JSpinner(new SpinnerNumberModel(0,0,65535,1)),
		new JSpinner(new SpinnerNumberModel(0,0,65535,1))
	};
	private final JSpinner[] edTu=
	{
		new JSpinner(new SpinnerNumberModel(0,0,65535,1)),
		new JSpinner(new SpinnerNumberModel(0,0,65535,1))
	};
	private final JSpinner[] edSwTsBase=
	{
		new JSpinner(new SpinnerNumberModel(0,0,65535,1)),
		new JSpinner(new SpinnerNumberModel(0,0,65535,1))
	};
	private final JSpinner[] edStateBase=
	{
		new JSpinner(new SpinnerNumberModel(0,0,65535,1)),
		new JSpinner(new SpinnerNumberModel(0,0,65535,1))
	};
	/**
	 * The timer, K, W and alarm fields are limited to 0..255, unlike the 0..65535 address fields
	 * above.
	 */
	private final JSpinner[] edT0=
	{
		new JSpinner(new SpinnerNumberModel(0,0,255,1)),
		new JSpinner(new SpinnerNumberModel(0,0,255,1))
	};
	private final JSpinner[] edT1=
	{
		new JSpinner(new SpinnerNumberModel(0,0,255,1)),
		new JSpinner(new SpinnerNumberModel(0,0,255,1))
	};
	private final JSpinner[] edT2=
	{
		new JSpinner(new SpinnerNumberModel(0,0,255,1)),
		new JSpinner(new SpinnerNumberModel(0,0,255,1))
	};
	private final JSpinner[] edT3=
	{
		new JSpinner(new SpinnerNumberModel(0,0,255,1)),
		new JSpinner(new SpinnerNumberModel(0,0,255,1))
	};
	private final JSpinner[] edK=
	{
		new JSpinner(new SpinnerNumberModel(0,0,255,1)),
		new JSpinner(new SpinnerNumberModel(0,0,255,1))
	};
	private final JSpinner[] edW=
	{
		new JSpinner(new SpinnerNumberModel(0,0,255,1)),
		new JSpinner(new SpinnerNumberModel(0,0,255,1))
	};
	private final JSpinner[] edAlarm=
	{
		new JSpinner(new SpinnerNumberModel(0,0,255,1)),
		new JSpinner(new SpinnerNumberModel(0,0,255,1))
	};
	/**
	 * May be null; the title then shows 0 in place of the serial string, and fill disables both
	 * change buttons.
	 */
	private final ST500								mip;
	/**
	 * Null when the device has no data or its data is of another type; fill then disables both
	 * change buttons, so changeConfig cannot be reached with a null config.
	 */
	private final ST500ConfigIEC104					config;
	/**
	 * Returned by setVisible(); the Close button sets it to false.
	 */
	private boolean									changed=false;
	/**
	 * Row i of this label column lines up with the i-th spinner added per channel in
	 * createComponents, so the two orders must be kept identical (row 4 is the logical TS base,
	 * i.e. edSwTsBase, and row 5 is edTu).
	 */
	private final JLabel[]							lbTitles=
	{
		new JLabel("Адрес станции:"),
		new JLabel("Базовый адрес объекта измерения:"),
		new JLabel("Базовый адрес объекта энергии:"),
		new JLabel("Базовый адрес каналов ТС:"),
		new JLabel("Базовый адрес каналов логических ТС:"),
		new JLabel("Базовый адрес каналов ТУ:"),
		new JLabel("Базовый адрес маски лог. состояния:"),
		new JLabel("Таймаут при установлении соединения (t0), сек:"),
		new JLabel("Таймаут при посылке APDU (t1), сек:"),
		new JLabel("Таймаут при посылке APDU формата S (t2), сек:"),
		new JLabel("Таймаут при посылке блоков тестирования (t3), сек:"),
		new JLabel("Максимальное число неподтвержденных APDU формата I (K):"),
		new JLabel("Максимальное число последних подтверждающих APDU (W):"),
		new JLabel("Период генерации алармов, сек:"),
	};
	
	/*============================================================================*/
	
	public ST500ConfigIEC104Dialog(ST500 mip,ImageIcon icon)
	{
		super("Параметры МЭК104: МИП №"+(mip!=null?mip.getSerialString():0),icon,true);
		this.mip=mip;
		this.config=(mip!=null&&mip.getData()!=null&&mip.getData() instanceof ST500ConfigIEC104)?(ST500ConfigIEC104)mip.getData():null;
		// Layout and pack must come before centring, because centring depends on the packed size;
		// fill runs last so it sets values on existing spinners.
		createComponents();
		OfficeUtils.center(this);
		fill(config);
	}
	
	/*============================================================================*/
	
	private void fill(ST500ConfigIEC104 cfg)
	{
		// With no config, the spinners keep their initial 0 values and stay enabled; only the two
		// change buttons are disabled.
		if(cfg!=null)
		{
			// Each getter array must have at least getChannelsNum() entries, and the count may not
			// exceed 2, the length of the spinner arrays. For example, with one channel, column 1
			// is filled and enabled and column 2 is disabled by the next loop.
			for(int i=0;i<cfg.getChannelsNum();i++)
			{
				edAddr[i].setValue(cfg.getAddress()[i]);
				edIo[i].setValue(cfg.getIoBase()[i]);
				edCnt[i].setValue(cfg.getCntBase()[i]);
				edTs[i].setValue(cfg.getTsBase()[i]);
				edTu[i].setValue(cfg.getTuBase()[i]);
				edSwTsBase[i].setValue(cfg.getSwTsBase()[i]);
				edStateBase[i].setValue(cfg.getStateBase()[i]);
				edT0[i].setValue(cfg.getT0()[i]);
				edT1[i].setValue(cfg.getT1()[i]);
				edT2[i].setValue(cfg.getT2()[i]);
				edT3[i].setValue(cfg.getT3()[i]);
				edK[i].setValue(cfg.getK()[i]);
				edW[i].setValue(cfg.getW()[i]);
				edAlarm[i].setValue(cfg.getAlarmPeriod()[i]);
				edAddr[i].setEnabled(true);
				edIo[i].setEnabled(true);
				edCnt[i].setEnabled(true);
				edTs[i].setEnabled(true);
				edTu[i].setEnabled(true);
				edSwTsBase[i].setEnabled(true);
				edStateBase[i].setEnabled(true);
				edT0[i].setEnabled(true);
				edT1[i].setEnabled(true);
				edT2[i].setEnabled(true);
				edT3[i].setEnabled(true);
				edK[i].setEnabled(true);
				edW[i].setEnabled(true);
				edAlarm[i].setEnabled(true);
			}
			// Disables every column from the channel count up to 2; with two channels this loop
			// does not run.
			for(int i=cfg.getChannelsNum();i<edStateBase.length;i++)
			{
				edAddr[i].setEnabled(false);
				edIo[i].setEnabled(false);
				edCnt[i].setEnabled(false);
				edTs[i].setEnabled(false);
				edTu[i].setEnabled(false);
				edSwTsBase[i].setEnabled(false);
				edStateBase[i].setEnabled(false);
				edT0[i].setEnabled(false);
				edT1[i].setEnabled(false);
				edT2[i].setEnabled(false);
				edT3[i].setEnabled(false);
				edK[i].setEnabled(false);
				edW[i].setEnabled(false);
				edAlarm[i].setEnabled(false);
			}
			// The buttons follow the Ethernet port count, not getChannelsNum(); an Ethernet count
			// of 1 enables only the channel 1 button.
			cmdChange1.setEnabled(mip.getEthCount()>=1);
			cmdChange2.setEnabled(mip.getEthCount()>=2);
		}
		else
		{
			cmdChange1.setEnabled(false);
			cmdChange2.setEnabled(false);
		}
	}
	
	/*============================================================================*/
	
	private void createComponents()
	{
		OfficePanel cont=new OfficePanel(new BorderLayout(4,4));
		OfficePanel home=new OfficePanel(new GridBagLayout());
		// One constraints object is reused for every add; GridBagLayout stores a copy on each add,
		// so later changes do not affect components already placed.
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.insets=new Insets(4,4,4,4);
		gbc.anchor=GridBagConstraints.NORTHWEST;
		gbc.ipady=4;
		gbc.ipadx=4;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		int y=0;
		// Labels fill column 0, rows 0..13, which leaves y at 14.
		for(JLabel lbTitle:lbTitles)
			home.add(lbTitle,OfficeUtils.bc(gbc,0,y++,1,1,1.0,0));
		for(int i=0;i<edAddr.length;i++)
		{
			// y restarts at 0 for each channel so its spinners line up with the labels; channel i
			// goes in column 1+i.
			y=0;
			home.add(edAddr[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edIo[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edCnt[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edTs[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edSwTsBase[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edTu[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edStateBase[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edT0[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edT1[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edT2[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edT3[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edK[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edW[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
			home.add(edAlarm[i],OfficeUtils.bc(gbc,1+i,y++,1,1,1.0,0));
		}
		// y is 14 here, the row after the last field row, and this row takes the remaining
		// vertical weight of 1.0.
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL),OfficeUtils.bc(gbc,0,y,2,1,1.0,1.0));
		cont.setBorder(new EmptyBorder(8,4,4,4));
		cont.add(home,BorderLayout.CENTER);
		cont.add(createCommands(),BorderLayout.SOUTH);
		setContentPane(cont);
		// The window is packed to the grid's preferred size and then fixed in size.
		pack();
		setResizable(false);
	}
	
	/*============================================================================*/
	
	private JComponent createCommands()
	{
		Box box=Box.createHorizontalBox();
		// The leading glue pushes the three buttons to the right edge.
		box.add(Box.createHorizontalGlue());
		box.add(cmdChange1);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdChange2);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdClose);
		cmdClose.addActionListener(e->
		{
			// Clearing changed before dispose() makes setVisible() return false after Close.
			changed=false;
			dispose();
		});
		cmdChange1.addActionListener(e->
		{
			// The report appears only for a non-null packet; null comes from a cancelled password
			// prompt or from execute returning null.
			if(changeConfig(0)!=null) Common.showReport("Конфигурация МЭК-104 (канал 1) изменена!");
		});
		cmdChange2.addActionListener(e->
		{
			if(changeConfig(1)!=null) Common.showReport("Конфигурация МЭК-104 (канал 2) изменена!");
		});
		return box;
	}
	
	/*============================================================================*/
	
	public boolean setVisible()
	{
		// The dialog is modal, so this call blocks until dispose() and changed is read only after
		// the dialog closes.
		setVisible(true);
		return changed;
	}
	
	/*============================================================================*/
	
	private ST500Packet changeConfig(int chNumber)
	{
		// A result of -1 means the password prompt was cancelled; config is then left untouched.
		int password=Common.getUserPassword(this);
		if(password==-1) return null;
		// Both columns are copied into config whatever chNumber is, including values in a disabled
		// column; chNumber only travels in the command arguments. The Integer casts hold because
		// every SpinnerNumberModel here was built from int values.
		config.setAddress(new int[]{(Integer)edAddr[0].getValue(),(Integer)edAddr[1].getValue()});
		config.setIoBase(new int[]{(Integer)edIo[0].getValue(),(Integer)edIo[1].getValue()});
		config.setCntBase(new int[]{(Integer)edCnt[0].getValue(),(Integer)edCnt[1].getValue()});
		config.setTsBase(new int[]{(Integer)edTs[0].getValue(),(Integer)edTs[1].getValue()});
		config.setSwTsBase(new int[]{(Integer)edSwTsBase[0].getValue(),(Integer)edSwTsBase[1].getValue()});
		config.setTuBase(new int[]{(Integer)edTu[0].getValue(),(Integer)edTu[1].getValue()});
		config.setStateBase(new int[]{(Integer)edStateBase[0].getValue(),(Integer)edStateBase[1].getValue()});
		config.setT0(new int[]{(Integer)edT0[0].getValue(),(Integer)edT0[1].getValue()});
		config.setT1(new int[]{(Integer)edT1[0].getValue(),(Integer)edT1[1].getValue()});
		config.setT2(new int[]{(Integer)edT2[0].getValue(),(Integer)edT2[1].getValue()});
		config.setT3(new int[]{(Integer)edT3[0].getValue(),(Integer)edT3[1].getValue()});
		config.setK(new int[]{(Integer)edK[0].getValue(),(Integer)edK[1].getValue()});
		config.setW(new int[]{(Integer)edW[0].getValue(),(Integer)edW[1].getValue()});
		config.setAlarmPeriod(new int[]{(Integer)edAlarm[0].getValue(),(Integer)edAlarm[1].getValue()});
		// The argument order is password, channel index (0 or 1), then the shared config object.
		return ST500DataChanger.getInstance().execute(mip,ST500Command.WRITE_IEC_104_CFG,new Object[]{password,chNumber,config});
	}
}
