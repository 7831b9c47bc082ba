package de.mirator.reachability.ui.frame;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.ui.UI;
import de.mirator.reachability.ui.frame.resource.ColorKeyUI;
import de.mirator.reachability.ui.frame.resource.ColoredUIUpdater;
import de.mirator.reachability.util.OutputUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

/**
 * Shows the published reachability of every group as a row in the colour of its status. The rows
 * are fed by a {@link ColoredUIUpdater}.
 */
public class ColoredUI extends UI {

    /**
     * Automatically generated serial UID.
     */
    private static final long serialVersionUID = -2413306357396420473L;

    /**
     * The colour of each status, as the colour key shows them.
     */
    private Map<ReachabilityStatus, Color> colors = new HashMap<ReachabilityStatus, Color>();

    /**
     * The row of each group.
     */
    private Map<ReachabilityGroup, JLabel> rows = new EnumMap<ReachabilityGroup, JLabel>(ReachabilityGroup.class);

    /**
     * Null until the constructor creates it. shutDown checks for null so it does nothing before
     * then.
     */
    private ColoredUIUpdater updater = null;

    /**
     * Opens the window with every group NOT_CALCULATED and starts the updater.
     */
    public ColoredUI() {
        super("Reachability");
        // show looks up these colours, so they must be in place before any row is painted. A
        // status without a colour leaves the row with a null background.
        colors.put(ReachabilityStatus.AVAILABLE, Color.GREEN);
        colors.put(ReachabilityStatus.BUSY, Color.ORANGE);
        colors.put(ReachabilityStatus.DO_NOT_DISTURB, Color.RED);
        colors.put(ReachabilityStatus.UNAVAILABLE, Color.GRAY);
        colors.put(ReachabilityStatus.NOT_CALCULATED, Color.WHITE);
        build();
        // The updater is created last because it hands statuses to refresh, and show needs a row
        // for every group.
        updater = new ColoredUIUpdater(this);
        updater.start();
    }

    /**
     * Adds a menu bar with the colour key and an "about" item, if the window runs standalone.
     */
    @Override
    protected final void addMenu() {
        // An embedded window gets no menu, so the colour key and the about dialog cannot be opened
        // from it.
        if (isStandalone()) {
            JMenu help = new JMenu("Help");
            help.setMnemonic('H');
            JMenuItem key = new JMenuItem("Color Key");
            key.setMnemonic('C');
            key.setName("colorKey");
            key.addActionListener(this);
            help.add(key);
            JMenuItem about = new JMenuItem("About Reachability Agent");
            about.setMnemonic('A');
            about.setName("about");
            about.addActionListener(this);
            help.add(about);
            JMenuBar bar = new JMenuBar();
            bar.add(help);
            setJMenuBar(bar);
        }
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Only menu items carry the names checked below. Events from any other source are ignored.
        if (JMenuItem.class.isAssignableFrom(e.getSource().getClass())) {
            String menuItemType = ((JMenuItem) e.getSource()).getName();
            if ("colorKey".equals(menuItemType)) {
                // The key dialog gets the same map, so it shows exactly the colours the rows use.
                new ColorKeyUI(this, colors);
            }
            if ("about".equals(menuItemType)) {
                infoDialog("Version: " + MainConfig.get("REACHABILITY_UI_VERSION") + "\nAuthor: Jane Doe <jane.doe@mail.example>");
            }
        }
    }

    /**
     * Stops the updater.
     */
    @Override
    public final void shutDown() {
        if (updater != null) {
            updater.shutDown();
        }
    }

    /**
     * Lays out one row per group, each NOT_CALCULATED until the first update.
     */
    @Override
    public final void refresh(boolean refresh) {
        int groups = ReachabilityGroup.values().length;
        // The height is the menu height plus one row height per group. With a menu of 30, rows of
        // 40 and four groups, that is 30 + 4 × 40 = 190.
        setWindowHeight(getConfigValueAsInteger("DEFAULT_WINDOW_MENU_HEIGHT") + getConfigValueAsInteger("DEFAULT_ROW_HEIGHT") * groups);
        fixBounds(refresh);
        // Rows are built only on the first call. Later calls just resize and lay out again, and
        // the rows keep their current statuses.
        if (rows.isEmpty()) {
            getBody().setLayout(getGrid(groups, 1));
            getContentPane().add(getBody());
            for (ReachabilityGroup group : ReachabilityGroup.values()) {
                JLabel row = new JLabel("", SwingConstants.CENTER);
                row.setOpaque(true);
                row.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                rows.put(group, row);
                addBody(row);
                show(group, ReachabilityStatus.NOT_CALCULATED);
            }
        }
        getBody().revalidate();
    }

    /**
     * Shows the statuses; called by the updater.
     *
     * @param status the current status of each group
     */
    public final void refresh(final Map<ReachabilityGroup, ReachabilityStatus> status) {
        // The map is copied on the caller's thread, so changes the updater makes later do not
        // reach the loop on the event thread. The labels are only touched on the event thread.
        final Map<ReachabilityGroup, ReachabilityStatus> copy = new HashMap<ReachabilityGroup, ReachabilityStatus>(status);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<ReachabilityGroup, ReachabilityStatus> entry : copy.entrySet()) {
                    show(entry.getKey(), entry.getValue());
                }
            }
        });
    }

    /**
     * Works only once the rows exist, since every group shown needs a row.
     */
    private void show(ReachabilityGroup group, ReachabilityStatus status) {
        JLabel row = rows.get(group);
        row.setText(group + ": " + status);
        row.setToolTipText(status.toString());
        row.setBackground(colors.get(status));
    }

    /**
     * Program entry point. Shows the reachability published on the result topic.
     *
     * @param args ignored
     */
    public static void main(String[] args) {
        // Removes the root logger's appenders before anything logs.
        Logger.getRootLogger().removeAllAppenders();
        try {
            // A look and feel that cannot be set is only logged, and the window opens with the
            // default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            OutputUtil.error("[ClassNotFoundException] " + e.getMessage());
        } catch (InstantiationException e) {
            OutputUtil.error("[InstantiationException] " + e.getMessage());
        } catch (IllegalAccessException e) {
            OutputUtil.error("[IllegalAccessException] " + e.getMessage());
        } catch (UnsupportedLookAndFeelException e) {
            OutputUtil.error("[UnsupportedLookAndFeelException] " + e.getMessage());
        }
        new ColoredUI();
    }
}
