package de.mirator.reachability.sensor.adapter;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.order;
import static de.mirator.reachability.AgentTestSupport.orderAndAwait;
import static de.mirator.reachability.AgentTestSupport.send;
import static de.mirator.reachability.AgentTestSupport.startAgent;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class RSDFAdapterTest {

    private static final String TOPIC = "RSDFSensorTopic";

    private LPSubscriber data;

    /**
     * "bed" gives "ReachabilityAgent_Sensor_bed_RSDFAdapter".
     */
    private static String id(String dimension) {
        return "ReachabilityAgent_Sensor_" + dimension + "_RSDFAdapter";
    }

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @BeforeClass
    public static void startAgents() throws Exception {
        // One main starts an agent for each dimension; each test starts only the ones it reads
        // from.
        RSDFAdapter.main(new String[0]);
    }

    @AfterClass
    public static void stopAgents() throws Exception {
        // Stops one agent per ReasonerDimension, started or not, and waits a second for them to
        // shut down.
        for (ReasonerDimension dimension : ReasonerDimension.values()) {
            order("stop", id(dimension.name()));
        }
        Thread.sleep(1000);
    }

    @Before
    public void listen() throws Exception {
        data = subscribe(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"));
    }

    @After
    public void disconnect() {
        data.disconnect();
    }

    /**
     * Sends one message and waits up to 5 s for its reading at index 0.
     */
    private void assertReading(String dimension, String value, String reading) throws Exception {
        send(TOPIC, "{\"SensorType\":\"" + dimension + "\",\"SensorValue\":\"" + value + "\"}");
        assertNotNull(dimension + " " + value, await(data, 5000, "\"Dimension\":\"" + dimension + "\"",
                "\"Values\":{\"0\":" + reading + "}"));
    }

    @Test
    public void eachAgentPublishesOnlyItsOwnDimension() throws Exception {
        LPSubscriber registry = subscribe(MainConfig.get("REACHABILITY_REGISTRY_TOPIC"));
        assertTrue(startAgent(id("bed")));
        assertTrue(startAgent(id("time")));
        // The sofa agent was never started, so this yields no reading.
        send(TOPIC, "{\"SensorType\":\"sofa\",\"SensorValue\":\"ON\"}");

        assertReading("bed", "OCCUPIED", "1.0");
        // One message gives exactly one reading: nothing more within 500 ms.
        assertNull("one reading per item", await(data, 500, "RSDFAdapter"));
        // A time value is passed through as a number: "143005" gives 143005.0.
        assertReading("time", "143005", "143005.0");
        assertReading("bed", "EMPTY", "0.0");
        // The shower agent was never started, so nothing may be published.
        send(TOPIC, "{\"SensorType\":\"shower\",\"SensorValue\":\"ON\"}");
        assertNull("the shower agent sleeps", await(data, 1000, "RSDFAdapter"));

        assertTrue(orderAndAwait("stop", id("bed"), "STOPPED"));
        assertNotNull(await(registry, 5000, "\"MessageType\":\"UNREGISTER\"", "\"Dimension\":\"bed\""));
        registry.disconnect();
    }

    @Test
    public void mapsEachDimensionGroupToItsStates() throws Exception {
        // The mapping depends on the dimension: ON gives 2.0 for tvLiving but 1.0 for kitchenSink.
        for (String dimension : new String[] {"frontdoor", "location", "couchLiving", "laptop", "tvLiving", "kitchenSink"}) {
            assertTrue(startAgent(id(dimension)));
        }
        assertReading("frontdoor", "OPEN", "1.0");
        assertReading("location", "KITCHEN", "2.0");
        assertReading("couchLiving", "LOADED", "1.0");
        assertReading("laptop", "STANDBY", "1.0");
        assertReading("tvLiving", "ON", "2.0");
        assertReading("kitchenSink", "ON", "1.0");
    }
}
