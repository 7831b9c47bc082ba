package de.mirator.reachability.ui.frame.resource;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.util.OutputUtil;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

public class ColorKeyUI extends UI {

	/**
	 * Automatically generated serial UID.
	 */
	private static final long serialVersionUID = 680298812488691640L;
	
	/**
	 * Maps each status to the background color of its row; the constructor replaces this instance
	 * with the caller's map, so later changes to that map show up on the next refresh.
	 */
	private Map<ReachabilityStatus, Color> colorKeyMap = new HashMap<ReachabilityStatus, Color>();

	/**
	 * ColorKeyUI constructor.
	 *
	 * @param sourceWindow source window to fetch configuration and layout
	 *                     information from.
	 * @param colorMapping color shown for each status
	 */
	public ColorKeyUI(JFrame sourceWindow, Map<ReachabilityStatus, Color> colorMapping) {
		super("Color Key", sourceWindow);
		colorKeyMap = colorMapping;
		// Building happens inside the constructor, so the mapping must be assigned before this
		// call or no rows would be created.
		build();
	}
	
	/**
	 * ColorKeyUI constructor without a source window.
	 *
	 * @param colorMapping color shown for each status
	 */
	public ColorKeyUI(Map<ReachabilityStatus, Color> colorMapping) {
		// A null source window is passed on to the superclass, which is taken to mean the window
		// runs standalone.
		this(null, colorMapping);
	}

	/**
	 * Adds a menu bar containing an "about application" item, but only if
	 * the window runs standalone.
	 */
	@Override
	protected final void addMenu() {
		// The menu is only added when standalone, so an embedded color key never shows an about
		// item.
		if(isStandalone()) {
			/* Add 'info' menu */
			JMenu help = new JMenu("Help");
			help.setMnemonic('H');

			JMenuItem about = new JMenuItem("About Reachability Agent");
			about.setMnemonic('A');
			// The name is what actionPerformed matches on, so it must stay equal to the string
			// checked there.
			about.setName("about");
			help.add(about);

			JMenuBar bar = new JMenuBar();
			bar.add(help);
			setJMenuBar(bar);
			about.addActionListener(this);
		}
	}

	/**
	 * Returns a GridLayout fitting the rowsIn parameter with the number of columns
	 * set to 1.
	 *
	 * @param rowsIn number of rows
	 * @return fitted GridLayout instance
	 */
	private GridLayout getGrid(int rowsIn) {
		return getGrid(rowsIn, 1);
	}

	/**
	 * Adds a row to the body showing the name of the given status on its
	 * mapped color. Statuses without a mapped color are skipped.
	 *
	 * @param state status represented by the row
	 */
	private void addInfoRow(ReachabilityStatus state) {
		// A status with no color would show an uncolored row, so it is left out entirely.
		if (colorKeyMap.containsKey(state)) {
			/* Create color field */
			JLabel label = new JLabel (state.toString());
            // The label is opaque, so it paints over the colored panel with its own background
            // around the text.
            label.setOpaque(true);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBackground(colorKeyMap.get(state));
			panel.setToolTipText(state.toString());
            panel.add(label);
			panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

            /* Add component to UI */
			addBody(panel);
		}
	}

	@Override
  public final void actionPerformed(ActionEvent e) {
		/* Handle UI events */
		if(JMenuItem.class.isAssignableFrom(e.getSource().getClass())) {
			/* Retrieve the menu item by its name */
			String menuItemType = ((JMenuItem) e.getSource()).getName();

			// Only the about item is handled; any other menu item is ignored.
			if("about".equals(menuItemType)) {
				/* Open about dialog */
				infoDialog(
					"Version: " +
					MainConfig.get("REACHABILITY_UI_VERSION") +
					"\nAuthor: " +
					"Jane Doe <jane.doe@mail.example>"
				);
			}
		}
	}

	@Override
	public final void shutDown() {
	}

	@Override
	public final void refresh(boolean refresh) {
		/* Set new window size based on body height */
		int rows       = colorKeyMap.size();
		// Height grows linearly with the number of mapped statuses, e.g. a menu height of 60 and
		// row height of 30 with five statuses gives 60 + 150 = 210.
		int newHeight = 
			getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT") +
			(getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * rows);
		
		setWindowHeight(newHeight);
		
		/* Resize window */
		fixBounds(refresh);
		
		/* Create grid layout for body and add panel in case of an initial start */
		if (!refresh) {
			// The grid has one row per mapped status and a single column.
			getBody().setLayout(getGrid(rows));
			getContentPane().add(getBody());
		}
		// The body is emptied on every refresh, so the rows are built anew instead of added on
		// top of the existing ones.
		getBody().removeAll();
		
		/* Add a row for each mapped status */
		for (ReachabilityStatus state : colorKeyMap.keySet()) {
			addInfoRow(state);
		}

		/* Resize window */
		fixBounds(refresh);
		getBody().revalidate();
	}

	/**
	 * Program entry point. Shows the color key with a default color mapping.
	 *
	 * @param args ignored
	 */
	public static void main(String[] args) {
		/* Set up system look and feel and reset logger */
		Logger.getRootLogger().removeAllAppenders();

		// A failure to set the system look and feel is only reported, and the window still opens
		// with the default look.
		try {
			UIManager.setLookAndFeel
				(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			OutputUtil.error("[ClassNotFoundException] " + e.getMessage());
		} catch (InstantiationException e) {
			OutputUtil.error("[InstantiationException] " + e.getMessage());
		} catch (IllegalAccessException e) {
			OutputUtil.error("[IllegalAccessException] " + e.getMessage());
		} catch (UnsupportedLookAndFeelException e) {
			OutputUtil.error("[UnsupportedLookAndFeelException] " + e.getMessage());
		}
		
		Map<ReachabilityStatus, Color> map = new HashMap<ReachabilityStatus, Color>();
		map.put(ReachabilityStatus.AVAILABLE, Color.GREEN);
		map.put(ReachabilityStatus.BUSY, Color.ORANGE);
		map.put(ReachabilityStatus.DO_NOT_DISTURB, Color.RED);
		map.put(ReachabilityStatus.UNAVAILABLE, Color.GRAY);
		map.put(ReachabilityStatus.NOT_CALCULATED, Color.WHITE);
		
		// The constructor builds the window itself, so no reference needs to be kept.
		new ColorKeyUI(map);
	}
}
