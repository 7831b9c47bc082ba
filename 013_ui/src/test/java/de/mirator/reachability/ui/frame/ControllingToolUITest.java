/*
 * Checks the controlling tool window against a running ReachabilityAgent over a broker that the
 * class rule keeps up for the whole class. Orders are typed into the window's fields and submitted
 * on the Swing event thread. The test then watches GlobalControlTopic for the forwarded order and
 * GlobalInfoTopic for the agent's answering status. A second test writes a parameter file for a
 * subclass and checks which parameter fields the window builds and how an integer field filters
 * typed text.
 */
package de.mirator.reachability.ui.frame;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.awaitListening;
import static de.mirator.reachability.AgentTestSupport.awaitLog;
import static de.mirator.reachability.AgentTestSupport.find;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.ReachabilityAgent;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class ControllingToolUITest {

    /** A controlling tool with the parameters the test writes. */
    public static class ParameterTestUI extends ControllingToolUI {
        private static final long serialVersionUID = 1L;
    }

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @BeforeClass
    public static void needsDisplay() {
        // An assumption failing in @BeforeClass skips every test of the class, because each one
        // opens Swing frames, which a headless JVM cannot do.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    }

    @Before
    public void captureLog() {
        AgentTestSupport.captureLog();
    }

    private static void send(final ControllingToolUI ui, final String order) throws Exception {
        // invokeAndWait blocks until the click handler has finished on the event thread, so a
        // caller's await starts only after the order went out.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                ((JTextField) find(ui, "text_order")).setText(order);
                ((JTextField) find(ui, "text_id")).setText("ReachabilityAgent");
                ((JButton) find(ui, "button_submit")).doClick();
            }
        });
    }

    private static boolean sendAndAwait(ControllingToolUI ui, String order, String status) throws Exception {
        // Both subscriptions are made before sending, since a topic subscriber gets only messages
        // published after it exists.
        LPSubscriber control = subscribe("GlobalControlTopic");
        LPSubscriber info = subscribe("GlobalInfoTopic");
        try {
            send(ui, order);
            // True only if the control topic shows the order addressed to ReachabilityAgent and
            // the info topic then shows the status, each within 5000 ms.
            return await(control, 5000, "\"order\":\"" + order + "\"", "\"Id\":\"ReachabilityAgent\"") != null
                    && await(info, 5000, "\"status\":\"" + status + "\"") != null;
        } finally {
            control.disconnect();
            info.disconnect();
        }
    }

    @Test
    public void sendsLifeCycleOrdersToTheAgent() throws Exception {
        new ReachabilityAgent();
        assertTrue(awaitListening("ReachabilityAgent"));
        ControllingToolUI.main(new String[0]);
        ControllingToolUI ui = null;
        for (Frame frame : Frame.getFrames()) {
            // Exact class comparison rather than instanceof, so frames of subclasses such as
            // ParameterTestUI are skipped.
            if (frame.getClass() == ControllingToolUI.class) {
                ui = (ControllingToolUI) frame;
            }
        }
        assertNotNull(ui);
        assertEquals(420, ui.getWidth());
        // 60 plus 30 for each of 5 rows gives 210.
        assertEquals(60 + 30 * (1 + 2 + 2), ui.getHeight());

        assertTrue(sendAndAwait(ui, "start", "RUNNING"));
        LPSubscriber control = subscribe("GlobalControlTopic");
        send(ui, "jump");
        send(ui, "");
        // await with no patterns and 1000 ms expects that no message at all reached the control
        // topic, so neither "jump" nor an empty order was forwarded.
        assertNull(await(control, 1000));
        control.disconnect();
        assertTrue(sendAndAwait(ui, "stop", "STOPPED"));
        ui.killWindow();
    }

    @Test
    public void skipsUnknownFieldsAndKeepsDigitsInIntegerFields() throws Exception {
        // The file name matches the simple name of the subclass created below, and the file is
        // written relative to the working directory.
        File parameters = new File("resource/ui/ParameterTestUI.xml");
        Files.write(parameters.toPath(), ("<configuration><rendering><parameters>"
                + "<parameter name=\"count\" display=\"Count\" type=\"INTEGER\">5</parameter>"
                + "<parameter name=\"mode\" display=\"Mode\" type=\"SLIDER\">1</parameter>"
                + "</parameters></rendering></configuration>").getBytes("UTF-8"));
        try {
            final ControllingToolUI ui = new ParameterTestUI();
            // Polls up to 1000 ms for the logged warning; the SLIDER parameter then has no
            // text_mode field.
            assertTrue(awaitLog("Unknown field type 'SLIDER' of parameter 'mode", 1000));
            assertNull(find(ui, "text_mode"));
            final JTextField count = (JTextField) find(ui, "int_count");
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    count.setText("12a3b");
                    // The KEY_RELEASED event runs the field's key listeners, and "12a3b" must end
                    // as "123" with the letters dropped.
                    count.dispatchEvent(new KeyEvent(count, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                            KeyEvent.VK_B, 'b'));
                }
            });
            assertEquals("123", count.getText());
            ui.killWindow();
        } finally {
            // Deleted in finally, so a failed assertion leaves no parameter file for later runs.
            parameters.delete();
        }
    }
}
