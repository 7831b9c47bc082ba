/*
 * Opens the ColoredUI and ColorKeyUI windows and checks their labels and background colours.
 * Windows are found among the open frames by exact class, and group rows are found as labels whose
 * text starts with the group name. Statuses are published on the agent result topic as JSON with a
 * currentStatus map, resent every 200 ms until FAMILY shows the expected text, so a message sent
 * before the window subscribed does not fail the test. The class is skipped when no display is
 * available.
 */
package de.mirator.reachability.ui.frame;

import de.mirator.reachability.AgentTestSupport;
import static de.mirator.reachability.AgentTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.ui.frame.resource.ColorKeyUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class ColoredUITest {

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @BeforeClass
    public static void needsDisplay() {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    }

    /**
     * Returns the first displayable frame of exactly this class, or null. Subclasses do not match,
     * and disposed frames left by earlier tests are skipped.
     */
    private static <T extends Frame> T frame(Class<T> type) {
        for (Frame frame : Frame.getFrames()) {
            if (frame.getClass() == type && frame.isDisplayable()) {
                return type.cast(frame);
            }
        }
        return null;
    }

    /**
     * Walks the component tree depth first and appends matches to the given list. That list is
     * also the return value, so callers pass a new one.
     */
    private static <T extends Component> List<T> all(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                all((Container) child, type, found);
            }
        }
        return found;
    }

    /**
     * The ": " after the group name keeps the match to that group's own row. It returns null when
     * no row matches, which would make the callers' getText fail.
     */
    private static JLabel row(ColoredUI ui, String group) {
        for (JLabel label : all(ui.getContentPane(), JLabel.class, new ArrayList<JLabel>())) {
            if (label.getText().startsWith(group + ": ")) {
                return label;
            }
        }
        return null;
    }

    /** Publishes the status until FAMILY shows the text or 10 s have passed. */
    private static void publishUntilShown(ColoredUI ui, String json, String family) throws Exception {
        // The loop ends silently on the deadline, and the caller's assertions then report the
        // outcome. A text equal to family ends it early.
        long end = System.currentTimeMillis() + 10000;
        while (!family.equals(row(ui, "FAMILY").getText()) && System.currentTimeMillis() < end) {
            send(MainConfig.get("REACHABILITY_AGENT_RESULT_TOPIC"), json);
            Thread.sleep(200);
        }
    }

    @Test
    public void showsEachGroupInTheColourOfItsPublishedStatus() throws Exception {
        ColoredUI.main(new String[0]);
        ColoredUI ui = frame(ColoredUI.class);
        assertNotNull(ui);
        for (String group : new String[] {"FAMILY", "FRIENDS", "WORK", "OTHERS"}) {
            // Before any status arrives, every row reads NOT_CALCULATED on white.
            assertEquals(group + ": NOT_CALCULATED", row(ui, group).getText());
            assertEquals(Color.WHITE, row(ui, group).getBackground());
        }
        publishUntilShown(ui, "{\"currentStatus\":{\"FAMILY\":\"BUSY\",\"WORK\":\"AVAILABLE\",\"OTHERS\":\"DO_NOT_DISTURB\"}}",
                "FAMILY: BUSY");
        // BUSY shows orange, AVAILABLE green and DO_NOT_DISTURB red.
        assertEquals(Color.ORANGE, row(ui, "FAMILY").getBackground());
        assertEquals(Color.GREEN, row(ui, "WORK").getBackground());
        assertEquals(Color.RED, row(ui, "OTHERS").getBackground());
        // A group missing from the map keeps its previous text.
        assertEquals("FRIENDS: NOT_CALCULATED", row(ui, "FRIENDS").getText());

        // Text that is not JSON and an object without currentStatus must leave the window working,
        // so the next valid update is still shown.
        send(MainConfig.get("REACHABILITY_AGENT_RESULT_TOPIC"), "not json");
        send(MainConfig.get("REACHABILITY_AGENT_RESULT_TOPIC"), "{}");
        publishUntilShown(ui, "{\"currentStatus\":{\"FAMILY\":\"AVAILABLE\"}}", "FAMILY: AVAILABLE");
        assertEquals(Color.GREEN, row(ui, "FAMILY").getBackground());
        ui.killWindow();
    }

    @Test
    public void colorKeyShowsTheFiveStatusColours() {
        ColorKeyUI.main(new String[0]);
        ColorKeyUI key = frame(ColorKeyUI.class);
        assertNotNull(key);
        // The colour samples are counted as the panels that carry a tooltip, and exactly five are
        // expected.
        key.refresh(true);
        List<Color> colours = new ArrayList<Color>();
        for (JPanel panel : all(key.getContentPane(), JPanel.class, new ArrayList<JPanel>())) {
            if (panel.getToolTipText() != null) {
                colours.add(panel.getBackground());
            }
        }
        assertEquals(5, colours.size());
        for (Color colour : new Color[] {Color.GREEN, Color.ORANGE, Color.RED, Color.GRAY, Color.WHITE}) {
            assertTrue(colours.contains(colour));
        }
        key.killWindow();
    }
}
