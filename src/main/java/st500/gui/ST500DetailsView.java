/*
 * Swing panel that shows one device passport: a header with serial number and software version,
 * read-only fields for model, manufacturing date and verification date, an info button that opens
 * a model description dialog, and a row of 16 hardware status bits. setData either fills the
 * fields through inform or resets them through clean. setHWStatus works apart from the passport
 * and only recolours the bit row. The info button reaches the public execute(String) method by
 * reflection, and its action is enabled only while a passport is shown.
 */
package st500.gui;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.lang.reflect.Method;
import java.util.BitSet;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import st.model.ST500Model;
import st.model.gui.STModelInfoDialog;
import st.office.gui.OfficeGradientLabel;
import st.office.gui.OfficeMenuButton;
import st.office.gui.OfficePanel;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.common.TimeUtils;

import st500.ST500Utils;
import st500.protocol.ST500StatusHW;
import st500.protocol.data.ST500Passport;
import st500.utils.Common;

public class ST500DetailsView extends OfficePanel
{
	private static final Font LARGE_BOLD = new Font("Dialog", Font.BOLD, 18);
	private static final Font BOLD = new Font("Dialog", Font.BOLD, 12);
	
	private static final long serialVersionUID = 3751075535842334330L;
	
	/**
	 * Header label: the "......." placeholder on blue means no passport, while serial and version
	 * on green means one is shown.
	 */
	private final OfficeGradientLabel lbSerial = 
			new  OfficeGradientLabel(".......", SwingConstants.CENTER);
	
	private final JTextField txtModel = new JTextField();
	private final JTextField txtMade = new JTextField();
	private final JTextField txtVerify = new JTextField();
	private Action infoAction;
	private OfficeMenuButton cmdInfo;
	/**
	 * Each bit label gets its tooltip from the matching entry of HW_DESCRIPTION; bits past the end
	 * of that array get none.
	 */
	private final BitView appBits = new BitView(Colors.clRed, ST500StatusHW.HW_DESCRIPTION);

	public ST500DetailsView()
	{
		super(new GridBagLayout());
		
		initialize();
	}

	private void initialize()
	{
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.ipady = 2;
		c.ipadx = 2;
		c.fill = GridBagConstraints.BOTH;
		
		int x = 0;
		int y = 0;
		String cmd = "execute";
		Method method = null;
		try
		{
			// Looks up execute(String) by reflection so the action built below can call it with
			// the "info" command; if the lookup fails, the error is printed and method stays null.
			method = getClass().getMethod(cmd, new Class<?>[] {String.class});
		}
		catch ( NoSuchMethodException | SecurityException e )
		{
			System.err.println("Can't access method \"" + cmd + "\", " + e);
		}
		infoAction = OfficeUtils.createAction(
				"Описание\nМодели",
				Common.getIcon("32/Information.png"), 
				"info", null, method, this);
		cmdInfo = new OfficeMenuButton(infoAction);
				
		// Cells by x/y: header at row 0; model label, field and info button at columns 0–2 of row
		// 1; the made and verify rows at 2 and 3; status label and bit row at row 4.
		add(lbSerial, OfficeUtils.bc(c, x, y++, 3, 1, 1, 1));
		
		add(new JLabel("Модель устройства:"), OfficeUtils.bc(c, x++, y, 1, 1, 0, 0));
		add(txtModel, OfficeUtils.bc(c, x++, y, 1, 1, 1, 0));
		add(cmdInfo, OfficeUtils.bc(c, x, y++, 1, 3, 0, 0));
		
		// x is reset to 0 before each later row because the previous row's x++ calls left it
		// pointing past the first column.
		x = 0;
		add(new JLabel("Дата выпуска:"), OfficeUtils.bc(c, x++, y, 1, 1, 0, 0));
		add(txtMade, OfficeUtils.bc(c, x, y++, 1, 1, 1, 0));
		
		x = 0;
		add(new JLabel("Дата поверки:"), OfficeUtils.bc(c, x++, y, 1, 1, 0, 0));
		add(txtVerify, OfficeUtils.bc(c, x, y++, 1, 1, 1, 0));
		
		x = 0;
		add(new JLabel("Аппаратный статус:"), OfficeUtils.bc(c, x++, y, 1, 1, 0, 0));
		add(appBits, OfficeUtils.bc(c, x, y, 3, 1, 1, 1));
				
		lbSerial.setFont(LARGE_BOLD);
		
		txtModel.setFont(BOLD);
		txtModel.setEditable(false);
		txtMade.setFont(BOLD);
		txtMade.setEditable(false);
		txtVerify.setFont(BOLD);
		txtVerify.setEditable(false);
		
		txtMade.setBackground(Colors.chHARMONIOUS_BLUE_L);
		txtModel.setBackground(Colors.chHARMONIOUS_BLUE_L);
		txtVerify.setBackground(Colors.chHARMONIOUS_BLUE_L);
		
		// clean must run after infoAction is created above, since it disables that action.
		clean();
	}
	
	/**
	 * For "info", builds an ST500Model from the model text shown and opens its dialog later on the
	 * event queue; with no passport the text is empty and nothing opens. "history" and unknown
	 * commands do nothing, and a null cmd throws NullPointerException.
	 */
	public void execute(String cmd)
	{
		if ( cmd.equals("info") )
		{
			String modelName = txtModel.getText();
			if ( modelName == null || modelName.isEmpty() )
				return;
			final ST500Model model = new ST500Model(modelName);
			EventQueue.invokeLater(() -> {
					STModelInfoDialog dialog = new STModelInfoDialog(null, model);
				    dialog.setVisible(true);
				});
		}
		else if ( cmd.equals("history") )
		{
		}
	}

	public void setData(final ST500Passport passport)
	{
		if ( passport != null )
		{
			inform(passport);
		}
		else
		{
			clean();
		}
	}

	private void clean()
	{
		lbSerial.setText(".......");
		lbSerial.setBlue();
		
		appBits.setValue(0);
		
		txtModel.setText("");
		txtMade.setText("");
		txtVerify.setText("");
		
		infoAction.setEnabled(false);
	}

	private void inform(ST500Passport passport)
	{
		lbSerial.setText("МИП №" +
				ST500Utils.getSerialString(passport.getSerial()) + 
				", Версия ПО:" + passport.getVersion());
		lbSerial.setGreen();
		txtModel.setText(passport.getShildick());
		// A missing date shows "нет" instead of staying blank, so it can be told apart from the
		// cleared state.
		if ( passport.getMadeDate() != null )
			txtMade.setText(TimeUtils.formatDate(passport.getMadeDate(), true));
		else
			txtMade.setText("нет");
		if ( passport.getVerifyDate() != null )
			txtVerify.setText(TimeUtils.formatDate(passport.getVerifyDate(), true));
		else
			txtVerify.setText("нет");
		
		infoAction.setEnabled(true);
	}
	
	
	public void setHWStatus(int status)
	{
		appBits.setValue(status);
	}
	
	/**
	 * Sixteen labels in one row, where label i mirrors bit i of the status value: red when the bit
	 * is set, blue when clear.
	 */
	private static class BitView extends OfficePanel
	{
		private static final Font FIXED = new Font("Monospaced", Font.PLAIN, 10);
	    

	    private final OfficeGradientLabel lb[] = new OfficeGradientLabel[16];

	    BitView(Color color, String[] toolTips)
	    {
	    	super(new GridLayout(1, 16, 4, 4));
	    	initialize(toolTips);
	    }

		private void initialize(String[] toolTips)
		{
	        for (int i = 0; i < lb.length; i++)
	        {
	            lb[i] = new OfficeGradientLabel(
	                    ST500StatusHW.getBitAnnotation(i), SwingConstants.CENTER);
	            lb[i].setBlue();
	            lb[i].setFont(FIXED);
	            if ( toolTips.length > i )
	            	lb[i].setToolTipText(toolTips[i]);
	            add(lb[i]);
	        }
	    }

	    /**
	     * Gets the bits by taking the lowest one and shifting right. Example: 5 (binary 101) sets
	     * index 0, shifts to 2, skips index 1, shifts to 1, sets index 2 and stops at 0. The
	     * unsigned shift >>> lets a negative value reach 0 after at most 64 steps.
	     */
	    public static BitSet convert(long value) {
	        BitSet bits = new BitSet();
	        int index = 0;
	        while (value != 0L) {
	            if (value % 2L != 0) {
	                bits.set(index);
	            }
	            ++index;
	            value = value >>> 1;
	        }
	        return bits;
	    }
	    
	    public void setValue(int value)
	    {
	        // The int widens to long with its sign, so a negative status also sets bits 32–63, but
	        // those are never displayed.
	        final BitSet bs = convert(value);
	    	// Only bits 0–15 are shown; any higher bits in the status are ignored.
	    	for (int i = 0; i < lb.length; i++)
	    		if (bs.get(i))
	    			lb[i].setRed();
	    		else 
	    			lb[i].setBlue();
	    	repaint();
	    }
	}

}
