/*
 * Shows a device's network settings (MAC, IP, gateway, mask) for one channel and writes back only
 * the ticked ones. The constructor picks the source parameters, builds the form, then fills it,
 * and each checkbox toggles its text field and the Change button through check(). On Change,
 * changeAddress parses and range-checks each ticked field and sets it on config. It also builds a
 * bitmask of what changed, asks for a password and sends WRITE_IP_PARAMS through ST500DataChanger
 * with broadcast forced on. setVisible() then hands the updated config to the caller, or null if
 * nothing was written.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import st.office.gui.OfficeCheckBox;
import st.office.gui.OfficeCommandButton;
import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeSeparator;
import st.office.utils.OfficeUtils;

import st500.ST500;
import st500.ST500DataChanger;
import st500.protocol.ST500Command;
import st500.protocol.ST500Packet;
import st500.protocol.data.ST500IpParams;
import st500.utils.Common;

public class ST500IpParamsDialog extends OfficeDialog
{
	/**
	 * Indexes into chField and txtField. Each must match the position of its checkbox in chField.
	 */
	private static final int MAC     = 0;
	private static final int IP      = 1;
	private static final int GATEWAY = 2;
	private static final int MASK    = 3;
	
	private static final long serialVersionUID=-4023832066799714272L;
	
	private final OfficeCommandButton cmdClose=new OfficeCommandButton(" Закрыть ",Common.getCloseIcon());
	private final OfficeCommandButton cmdChange=new OfficeCommandButton(" Изменить ",Common.getChangeIcon());
	
	private final OfficeCheckBox chField[]={
			new OfficeCheckBox("МАС Адрес:",false),
			new OfficeCheckBox("Сетевой адрес:",false),
			new OfficeCheckBox("Шлюз:",false),
			new OfficeCheckBox("Маска подсети:",false)
	};
	private final JTextField txtField[]=new JTextField[4];
	private final ST500 mip;
	/**
	 * Parameters shown and edited; changeAddress writes parsed values into this same object before
	 * sending it, and setVisible() returns it. Null when the device had none.
	 */
	private final ST500IpParams config;
	/**
	 * Set only after a write returns a packet; Close resets it to false.
	 */
	private boolean changed=false;
	/**
	 * Passed as-is to the write command and also picks which title text is shown.
	 */
	private boolean swap=false;
	
	public ST500IpParamsDialog(ST500 mip,boolean swap,ImageIcon icon)
	{
		super("Сетевые настройки МИП: №"+(mip!=null ? mip.getSerialString():0),icon,true);
		this.mip=mip;
		this.swap=swap;
		if (mip!=null)
		{
			// The device's current data wins when it is already an ST500IpParams; otherwise its
			// stored IP parameters are used, and with neither the form opens blank.
			if (mip.getData()!=null && mip.getData() instanceof ST500IpParams)
				config=(ST500IpParams)mip.getData();
			else if (mip.getIpParams()!=null)
				config=mip.getIpParams();
			else
				config=null;
		}
		else
			config=null;
		
		// createComponents must run before fill, since the text fields are created there and fill
		// writes into them.
		createComponents();
		OfficeUtils.center(this);
		fill(config);
	}
	private void fill(ST500IpParams np)
	{
		// All checkboxes start unticked, so this first call disables every field and the Change
		// button until the user ticks one.
		check();
		if (np!=null)
		{			
			txtField[MAC].setText(np.getMacAddress());
			txtField[IP].setText(np.getIpAddress());
			txtField[GATEWAY].setText(np.getGwAddress());
			txtField[MASK].setText(np.getNetMask());
		}
		else
		{
			txtField[MAC].setText("");
			txtField[IP].setText("");
			txtField[GATEWAY].setText("");
			txtField[MASK].setText("");
		}
	}
	/**
	 * Once setVisible(true) returns, gives back the edited config if a write produced a packet,
	 * otherwise null.
	 */
	public ST500IpParams setVisible()
	{
		setVisible(true);
		return changed ? config:null;
	}
	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * createComponents attaches it to the checkboxes.
	 */
	private final ActionListener listener=e->
	{
		check();
	}; 
	/**
	 * Mirrors each checkbox onto the text field with the same index and enables Change only when
	 * at least one box is ticked; with none ticked, count stays 0 and Change is off.
	 */
	private void check()
	{
		int count=0;
		for(int i=0;i<chField.length;i++)
		{
			txtField[i].setEnabled(chField[i].isSelected());
			if (chField[i].isSelected())
				count++;
		}
		cmdChange.setEnabled(count>0);
	}
	private void createComponents()
	{
		OfficePanel cont=new OfficePanel(new BorderLayout(4,4));
		OfficePanel home=new OfficePanel(new GridBagLayout());
		GridBagConstraints gbc=new GridBagConstraints();
		
		gbc.insets=new Insets(4,4,4,4);
		gbc.anchor=GridBagConstraints.NORTHWEST;
		gbc.ipady=4;
		gbc.ipadx=4;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		
		Font fixed=new Font(Font.MONOSPACED,Font.PLAIN,12);
		
		// The title spans both columns on the first row; the checkbox and field pairs take the
		// following rows, and the separator after them takes the spare height.
		home.add(new JLabel("Настройки "+(swap ? "дополнительного":"тукущего")+" канала",SwingConstants.CENTER),OfficeUtils.bc(gbc,0,0,2,1,1.0,0.0));
		int i;
		for(i=0;i<chField.length;i++)
		{
			home.add(chField[i],OfficeUtils.bc(gbc,0,i+1,1,1,1.0,0.0));
			txtField[i]=new JTextField();
			txtField[i].setColumns(17);
			txtField[i].setFont(fixed);
			home.add(txtField[i],OfficeUtils.bc(gbc,1,i+1,1,1,1.0,0.0));
			chField[i].addActionListener(listener);
		}
		home.add(new OfficeSeparator(SwingConstants.HORIZONTAL),OfficeUtils.bc(gbc,0,i+1,2,1,1.0,1.0));
		
		cont.setBorder(new EmptyBorder(8,4,4,4));
		cont.add(home,BorderLayout.CENTER);
		cont.add(createCommands(),BorderLayout.SOUTH);
		setContentPane(cont);
		Dimension d=home.getPreferredSize();
		// Compound assignment truncates back to int, so a preferred width of 301 becomes 451; the
		// wider size is set before pack so that pack uses it.
		d.width*=1.5;
		home.setPreferredSize(d);
		pack();
	}
	private JComponent createCommands()
	{
		Box box=Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(cmdChange);
		box.add(Box.createHorizontalStrut(4));
		box.add(cmdClose);
	
		cmdClose.addActionListener(e->
			{
				changed=false;
				dispose();
			});
		cmdChange.addActionListener(e->
			{
				// A null packet means validation failed, the password prompt returned -1, config
				// was null or the command gave no packet; in each case the dialog stays open.
				ST500Packet p=changeAddress();
				if (p!=null)
				{
					changed=true;
					dispose();
					JOptionPane.showMessageDialog(null, "Сетевые пареметры устройства изменены!", "ОК", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		return box;
	}
	private ST500Packet changeAddress()
	{
		// Nothing read, nothing to write.
		if (config==null)
			return null;
		// Bitmask of fields to write: MAC 1, IP 2, gateway 4, mask 8, so IP plus mask gives 10.
		// Fields are checked in the order IP, gateway, mask, MAC, and the first bad one stops with
		// a warning.
		int option=0;
		if (chField[IP].isSelected())
		{
			int []a=decompress4(txtField[IP].getText());
			if (!isValid(a))
			{
				JOptionPane.showMessageDialog(this, "Неверно задан сетевой адрес счетчика!", "Error", JOptionPane.WARNING_MESSAGE);
				return null;
			}
			option|=2;
			config.setIp(a);
		}
		if (chField[GATEWAY].isSelected())
		{
			int []a=decompress4(txtField[GATEWAY].getText());
			if (!isValid(a))
			{
				JOptionPane.showMessageDialog(this, "Неверно задан сетевой адрес шлюза!.", "Error", JOptionPane.WARNING_MESSAGE);
				return null;
			}
			option|=4;
			config.setGw(a);
		}
		if (chField[MASK].isSelected())
		{
			int []a=decompress4(txtField[MASK].getText());
			if (!isValid(a))
			{
				JOptionPane.showMessageDialog(this, "Неверно задана маска сети!.", "Error", JOptionPane.WARNING_MESSAGE);
				return null;
			}
			option|=8;
			config.setSm(a);
		}
		if (chField[MAC].isSelected())
		{
			int[] a=decompress6(txtField[MAC].getText());
			if (!isValid(a))
			{
				JOptionPane.showMessageDialog(this, "Неверно задан MAC адрес!.", "Error", JOptionPane.WARNING_MESSAGE);
				return null;
			}
			option|=1;
			config.setMac(a);
		}
		// Reached only if no box is ticked, which check() prevents in normal use by disabling
		// Change.
		if (option==0)
		{
			JOptionPane.showMessageDialog(this, "Необходтмо выбрать хотя бы одно поле для изменения.", "Warning", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		int password=Common.getUserPassword(this);
		if (password==-1) return null;
		// The broadcast flag is forced on for this one command, and the previous value is put back
		// after execute returns.
		boolean brc=mip.isBroadcast();
		mip.setBroadcast(true);
		ST500Packet p=ST500DataChanger.getInstance().execute(mip,ST500Command.WRITE_IP_PARAMS,swap,new Object[] {password,option,config});
		mip.setBroadcast(brc);
		return p;
	}
	/**
	 *  IP a1.a2.a3.a4
	 *  MASQ 255.255.255.0 
	 *  GW 	1.2.4.5
	 */
	private static int [] decompress4(String address)
	{
		// Dots become colons, so either separator works. Only the first four parts are read, so
		// "10.0.0.1.7" yields 10,0,0,1, while fewer than four parts throw and end in the catch.
		String []parts=address.replace(".",":").split(":");
		int []v=new int[4];
		try
		{
			// parseInt accepts a sign, so "-3" parses; isValid then rejects it as below 0.
			for(int i=0;i<v.length;i++) v[i]=Integer.parseInt(parts[i]);
			return v;
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
		{
			System.err.println("Exception in decopress4("+address+"): "+e);
			// An address that does not parse is refused by isValid.
			return new int[] {-1,-1,-1,-1};
		}
	}
	private static int [] decompress6(String address)
	{
		String []parts=address.replace(".",":").split(":");
		int []v=new int[6];
		try
		{
			// Each part is read as hexadecimal, so "00:1A:2B:3C:4D:FF" gives 0,26,43,60,77,255; a
			// dotted form parses the same way.
			for(int i=0;i<v.length;i++) v[i]=Integer.parseInt(parts[i],16);
			return v;
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
		{
			System.err.println("Exception in decopress6("+address+"): "+e);
			return new int[] {-1,-1,-1,-1,-1,-1};
		}
	}
	/**
	 * Accepts an array only if every entry lies in 0..255, which fits both octets and MAC bytes.
	 * The all -1 arrays returned on parse errors always fail here.
	 */
	private static boolean isValid(int[] address)
	{
		for(int i=0;i<address.length;i++)
		{
			if (address[i]<0 || address[i]>255)
				return false;
		}
		return true;
	}
}
