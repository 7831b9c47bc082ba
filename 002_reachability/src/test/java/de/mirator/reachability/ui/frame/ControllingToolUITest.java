/*
 * Starts an ExampleReasoner and a TimeAdapter in this JVM and waits until both listen. It then
 * opens ControllingToolUI and sends start and stop orders through its form. The checks are log
 * lines for the sensor data the reasoner receives and for both shutdowns.
 */
package de.mirator.reachability.ui.frame;

import static de.mirator.reachability.AgentTestSupport.awaitListening;
import static de.mirator.reachability.AgentTestSupport.awaitLog;
import static de.mirator.reachability.AgentTestSupport.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.reasoner.engine.ExampleReasoner;
import de.mirator.reachability.sensor.adapter.TimeAdapter;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * This part's own copies of the controlling tool, the time sensor and the example reasoner.
 */
public class ControllingToolUITest {

    private static final String SENSOR = "ReachabilityAgent_Sensor_time_TimeAdapter";
    private static final String REASONER = "ReachabilityAgent_Reasoner_ExampleReasoner";

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @BeforeClass
    public static void needsDisplay() {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // Capture starts once per class, after the display check, so the later awaitLog calls can
        // match the agents' messages.
        AgentTestSupport.captureLog();
    }

    /**
     * invokeAndWait runs the form input on the Swing event thread and blocks until the click has
     * been handled, so orders go out in call order. Fields and button are looked up by component
     * name.
     */
    private static void send(final ControllingToolUI ui, final String order, final String id) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                ((JTextField) find(ui, "text_order")).setText(order);
                ((JTextField) find(ui, "text_id")).setText(id);
                ((JButton) find(ui, "button_submit")).doClick();
            }
        });
    }

    @Test
    public void startsThisPartsSensorAndReasoner() throws Exception {
        ExampleReasoner.main(new String[0]);
        TimeAdapter.main(new String[0]);
        // Both agents must be listening before the UI sends them orders.
        assertTrue(awaitListening(SENSOR));
        assertTrue(awaitListening(REASONER));
        ControllingToolUI.main(new String[0]);
        ControllingToolUI ui = null;
        // If several such frames exist, the last one found is used.
        for (Frame frame : Frame.getFrames()) {
            if (frame.getClass() == ControllingToolUI.class) {
                ui = (ControllingToolUI) frame;
            }
        }
        assertNotNull(ui);

        // An empty order is sent first; the test only checks that the orders after it still take
        // effect.
        send(ui, "", REASONER);
        send(ui, "start", REASONER);
        send(ui, "start", SENSOR);
        // Time data reaching the reasoner shows that both start orders worked.
        assertTrue(awaitLog("Receiving new SensorData: time values: 0x", 5000));
        send(ui, "stop", SENSOR);
        send(ui, "stop", REASONER);
        assertTrue(awaitLog("- Sending REASONER unregistration: 'ExampleReasoner'", 5000));
        assertTrue(awaitLog("This sensor for data dimension 'time' has been gracefully shut down", 5000));
        ui.killWindow();
    }
}
