package de.mirator.reachability.sensor.adapter;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.awaitListening;
import static de.mirator.reachability.AgentTestSupport.awaitLog;
import static de.mirator.reachability.AgentTestSupport.orderAndAwait;
import static de.mirator.reachability.AgentTestSupport.send;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class ExampleAdapterTest {

    private static final String ID = "ReachabilityAgent_Sensor_example_ExampleAdapter";

    /** An example sensor whose settings are written by the test. */
    public static class QuietExampleAdapter extends ExampleAdapter {
        public QuietExampleAdapter(ReasonerDimension dimension) {
            super(dimension);
        }
    }

    /** An example sensor without a settings file. */
    public static class UnconfiguredExampleAdapter extends ExampleAdapter {
        public UnconfiguredExampleAdapter(ReasonerDimension dimension) {
            super(dimension);
        }
    }

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @Before
    public void captureLog() {
        AgentTestSupport.captureLog();
    }

    @Test
    public void turnsMessagesIntoSensorDataWhileStarted() throws Exception {
        LPSubscriber registry = subscribe(MainConfig.get("REACHABILITY_REGISTRY_TOPIC"));
        LPSubscriber data = subscribe(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"));
        ExampleAdapter.main(new String[0]);
        assertNotNull(await(registry, 5000, "\"MessageType\":\"REGISTER\"", "\"AgentType\":\"SENSOR\"", "\"Dimension\":\"example\""));
        assertTrue(awaitListening(ID));
        assertTrue(orderAndAwait("info", ID, "SLEEPING"));
        assertTrue(orderAndAwait("start", ID, "RUNNING"));

        // Non-JSON input and an unknown Value are both dropped; only HIGH gives a reading, 2.0 at
        // index 0.
        send("ExampleSensorTopic", "not json");
        send("ExampleSensorTopic", "{\"Value\":\"WRONG\"}");
        send("ExampleSensorTopic", "{\"Value\":\"HIGH\"}");
        assertNotNull(await(data, 5000, "\"Name\":\"ExampleAdapter\"", "\"Dimension\":\"example\"", "\"Values\":{\"0\":2.0}"));
        assertTrue(orderAndAwait("sleep", ID, "SLEEPING"));
        // While sleeping, the message is still received and logged but not published.
        send("ExampleSensorTopic", "{\"Value\":\"LOW\"}");
        assertTrue(awaitLog("Received example value: LOW", 5000));
        assertNull(await(data, 500, "ExampleAdapter"));

        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        assertNotNull(await(registry, 5000, "\"MessageType\":\"UNREGISTER\"", "ExampleAdapter"));
        assertTrue(awaitLog("This sensor for data dimension 'example' has been gracefully shut down", 5000));
        registry.disconnect();
        data.disconnect();
    }

    @Test
    public void publishesNothingUnlessTestIsTrue() throws Exception {
        File settings = new File("resource/sensor/QuietExampleAdapter.xml");
        // The "test" setting is "yes", not "true", so the sensor must publish nothing.
        Files.write(settings.toPath(), ("<configuration><topics><topic type=\"result\">QuietTopic</topic></topics>"
                + "<localConf><set name=\"test\">yes</set></localConf></configuration>").getBytes("UTF-8"));
        LPSubscriber data = subscribe(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"));
        try {
            // The "$" form is the binary name of the nested class.
            SensorAdapter sensor = SensorAdapterFactory.getConnectedSensorAdapter("ExampleAdapterTest$QuietExampleAdapter",
                    ReasonerDimension.example);
            sensor.setSilent(false);
            sensor.start();
            // Gives the sensor time to subscribe before the message is sent.
            Thread.sleep(500);
            send("QuietTopic", "{\"Value\":\"HIGH\"}");
            assertNull(await(data, 1000, "QuietExampleAdapter"));
            sensor.shutDown();
        } finally {
            // The settings file is deleted even when an assert fails.
            settings.delete();
            data.disconnect();
        }
    }

    @Test
    public void endsWithoutItsSettingsFile() throws Exception {
        SensorAdapter sensor = SensorAdapterFactory.getConnectedSensorAdapter("ExampleAdapterTest$UnconfiguredExampleAdapter",
                ReasonerDimension.example);
        assertTrue(awaitLog("No configuration file at 'resource/sensor/UnconfiguredExampleAdapter.xml' found", 1000));
        // Without settings, the agent must end the sensor by itself within 5 s.
        new SensorAgent(sensor);
        long end = System.currentTimeMillis() + 5000;
        while (!sensor.stopped() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(sensor.stopped());
    }
}
