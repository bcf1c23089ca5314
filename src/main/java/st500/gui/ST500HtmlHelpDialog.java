/*
 * Modal HTML help window. start loads a page by URL into an editor pane, shows its path in a
 * read-only field and records it in a History. Clicked links load their target the same way,
 * except links whose path contains "history", which replace the content with version history text.
 * History keeps each visited URL once, in order, with a cursor; actionPerformed moves that cursor
 * for next/previous commands and reloads the page later on the event thread. scrollToReference
 * scrolls to a named anchor in the loaded page.
 */
package st500.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import st.office.gui.OfficeDialog;
import st.office.gui.OfficePanel;
import st.office.gui.OfficeScrollPane;
import st.office.utils.Colors;
import st.office.utils.OfficeUtils;
import st.utils.common.STUtilities;

import st500.ST500ConfigVersion;
import st500.utils.Common;

public class ST500HtmlHelpDialog extends OfficeDialog
                              implements ActionListener
{
	private JEditorPane editor;
	private JTextField txtSrc;

	/**
	 * Visit list with a cursor. Listeners are told after each add, and when they are first
	 * registered.
	 */
	class History
	{
		private Vector<HistoryListener> list;
		private final Vector<URL> items = new Vector<URL>();
		private int position = 0;
		
		public void addListener(HistoryListener l)
	    {
	        if ( list == null )
	        	list = new Vector<HistoryListener>();
	        if ( !list.contains(l) )
			{
				list.addElement(l);
				fire();
			}
	    }
		
		public void removeListener(HistoryListener l)
	    {
			if ( list != null && list.contains(l) )
			{
				list.removeElement(l);
				// The list is dropped once its last listener is removed, so fire has to handle
				// null.
				if ( list.isEmpty() )
					list = null;
			}
	    }

		public void fire()
	    {
			if ( list != null && !list.isEmpty() )
				for ( HistoryListener l : list )
		    		l.historyChanged(this);
	    }
		
		/**
		 * A URL already present is not added again and the cursor stays put: visiting A, B, then A
		 * again leaves items [A, B] with position 1. A new URL is appended and the cursor jumps to
		 * the end, even if the user had gone back.
		 */
		public void addItem(URL o)
		{
			if ( !items.contains(o) )
			{
				items.addElement(o);
				position = items.size() - 1;
			}
			fire();
		}
		
		public int size()
		{
			return items.size();
		}
		
		public boolean isHasNext()
		{
			return ( !items.isEmpty() && items.size() > 
				position + 1);
		}
		
		public boolean isHasPrev()
		{
			return ( !items.isEmpty() && position > 0);
		}
		
		/**
		 * Returns null at the end of the list; start ignores null, so next at the last page does
		 * nothing.
		 */
		public URL next()
		{
			if ( !items.isEmpty() && position + 1 < items.size() )
			{
				++position;
				return items.elementAt(position);
			}
			return null;
		}
		
		public URL prev()
		{
			if ( !items.isEmpty() && position - 1 >= 0 )
			{
				--position;
				return items.elementAt(position);
			}
			return null;
		}
	}
	
	interface HistoryListener
	{
		void historyChanged(History history);
	}
	
	private final History history = new History();
	
	private final HistoryListener hlistener = new HistoryListener()
	{
		@Override
		public void historyChanged(History history)
		{
		}
	};
	
	public ST500HtmlHelpDialog(Window owner, String title)
	{
		super(owner, "Справка: " + title, 
				Common.getIcon("32/Information.png"), 
				true);
		init();
		// Registering the listener fires it at once through addListener.
		history.addListener(hlistener);
	}
	
	public static void main(String ... args)
	{
		STUtilities.setLookAndFeel();
		ST500HtmlHelpDialog d = new ST500HtmlHelpDialog(null, "Установка скорости");
		// Loads the contents page from the classpath root.
		d.start(ST500SetBaudRateDialog.class.
				getResource("/st500/html/Content.html"));
	}

	private void init()
	{
		OfficePanel p = new OfficePanel(new BorderLayout(2, 2));
		OfficePanel po = new OfficePanel(new BorderLayout(2, 2));
		po.add(new JLabel("Источник: "), BorderLayout.WEST);
		po.add(txtSrc = new JTextField(""), BorderLayout.CENTER);
		txtSrc.setEditable(false);
		txtSrc.setBackground(Colors.chHARMONIOUS_BLUE_L);
		po.setBorder(new EmptyBorder(4, 14, 4, 4));
		p.setBorder(new EmptyBorder(4, 4,  4,  4));
		p.add(po, BorderLayout.NORTH);
		
		editor = new JEditorPane();
		editor.setEditable(false);
		editor.setFocusable(true);
		editor.setContentType("text/html");
		editor.setBackground(Colors.chHARMONIOUS_BLUE_L);
		editor.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				// Reacts only to clicks, not to the mouse entering or leaving a link.
				if(e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					if ( e.getURL().getPath().contains("history") )
					{
						// show HISTORY!!!
						displayHistory();
					}
					else
						start(e.getURL());
				}
			}
		});
		
		p.add(new OfficeScrollPane(editor));

		setContentPane(p);
		pack();
		// The fixed size replaces the packed size.
		setSize(600, 400);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		OfficeUtils.center(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		switch ( cmd )
		{
		case "next-link-action":
			EventQueue.invokeLater(() -> start(history.next()));
			break;
		case "previous-link-action":
			EventQueue.invokeLater(() -> start(history.prev()));
			break;
		default:
			break;
		}
	}
	
	public void displayHistory()
	{
		// The history text is neither recorded in History nor shown in the source field, so the
		// field still names the page shown before.
		editor.setContentType("text/html;Content-Type=windows-1251");
		editor.setText(ST500ConfigVersion.getHistory());
		editor.setEditable(false);
		editor.setFocusable(true);
		editor.setCaretPosition(0);
		editor.setBackground(Colors.chHARMONIOUS_BLUE_L);
	}
	
	/**
	 * Walks the anchor tags and picks the first whose NAME equals reference. Its rectangle is
	 * stretched to the visible height so that scrolling brings the anchor to the top of the view.
	 * A BadLocationException gives error feedback and the search goes on; a non-HTML document or
	 * no match leaves the view as it is.
	 */
	public void scrollToReference(String reference) 
	{
	    Document d = editor.getDocument();
	    if (d instanceof HTMLDocument) 
	    {
	        HTMLDocument doc = (HTMLDocument)d;
	        HTMLDocument.Iterator iter = doc.getIterator(HTML.Tag.A);
	        while ( iter.isValid() )
	        {
	        	AttributeSet a = iter.getAttributes();
	        	String nm = (String) a.getAttribute(HTML.Attribute.NAME);
	            if ( nm != null && nm.equals(reference))
	            {
    	            System.out.println("found: " + nm);
	            	try 
	                {
	                    int pos = iter.getStartOffset(); 
	                    Rectangle r = editor.modelToView(pos);
	                    if ( r != null ) 
	                    {
	                        System.out.println("\tscroll to pos=" + pos + " in rect=" + r);
	                        Rectangle vis = editor.getVisibleRect();
	                        r.height = vis.height;
			                System.out.println("\tscroll to pos=" + pos + " in rect=" + r);
	                        editor.scrollRectToVisible(r);
	                        editor.setCaretPosition(pos);
	                        return;
	                    }
	                } 
	                catch (BadLocationException ble) 
	                {
	                    UIManager.getLookAndFeel().provideErrorFeedback(editor);
	                }
	                
	            }
	            iter.next();
	        }
	    }
	}
	
	/**
	 * The URL is added to History only if setPage does not throw. The first successful call shows
	 * the modal dialog and blocks there until it closes; later calls, such as link clicks, find it
	 * already visible.
	 */
	public void start(URL url)
	{
		if (url == null)
			return;
		
		try
		{
			txtSrc.setText(url.getPath());
			editor.setPage(url);
			history.addItem(url);
			
			if ( !isVisible() )
				setVisible(true);
		}
		catch (IOException e)
		{
			System.out.println("Some problem has occured"+e.getMessage());
			// The source field already shows the failed path, but History and the displayed page
			// are left unchanged.
			JOptionPane.showMessageDialog(this, "<html>Ошибка загрузки страницы <b>" + url + "</b>:<b><font color='#880000'> " + e + "</font></b>.", "Error!", JOptionPane.ERROR_MESSAGE);
		}
	}
}
