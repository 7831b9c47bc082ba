package de.mirator.reachability.reasoner.engine;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.awaitListening;
import static de.mirator.reachability.AgentTestSupport.awaitLog;
import static de.mirator.reachability.AgentTestSupport.orderAndAwait;
import static de.mirator.reachability.AgentTestSupport.send;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.reasoner.ReasonerAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class ExampleReasonerTest {

    private static final String ID = "ReachabilityAgent_Reasoner_ExampleReasoner";
    /**
     * The property test saves through the agent into this file. Its bytes are read before the
     * class and written back after it, so a run leaves the file as it found it.
     */
    private static final File PROPERTIES = new File("resource/reasoner/reasoner.properties");
    private static byte[] properties;

    private LPSubscriber registry;
    private LPSubscriber results;
    /**
     * The REGISTER message from startAgent; status and UNREGISTER messages must carry its Id.
     */
    private String registration;

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @BeforeClass
    public static void keepProperties() throws Exception {
        properties = Files.readAllBytes(PROPERTIES.toPath());
    }

    @AfterClass
    public static void restoreProperties() throws Exception {
        Files.write(PROPERTIES.toPath(), properties);
    }

    @Before
    public void startAgent() throws Exception {
        AgentTestSupport.captureLog();
        // Both subscriptions open before the agent is created, so its first REGISTER is not
        // missed.
        registry = subscribe(MainConfig.get("REACHABILITY_REGISTRY_TOPIC"));
        results = subscribe(MainConfig.get("REACHABILITY_AGENT_RESULT_TOPIC"));
        new ReasonerAgent(new ExampleReasoner());
        assertTrue(awaitListening(ID));
        registration = await(registry, 5000, "\"MessageType\":\"REGISTER\"", "\"AgentType\":\"REASONER\"", "ExampleReasoner");
        assertNotNull(registration);
    }

    private static String id(String json) {
        return new Gson().fromJson(json, JsonLPObject.class).Id;
    }

    @After
    public void stopAgent() throws Exception {
        // Runs after every test, including one that has already stopped the agent.
        orderAndAwait("stop", ID, "STOPPED");
        registry.disconnect();
        results.disconnect();
    }

    @Test
    public void publishesWhileStartedAndUnregistersOnStop() throws Exception {
        assertTrue(orderAndAwait("info", ID, "SLEEPING"));
        // After info the agent is SLEEPING, and no result with its id may appear within 500 ms.
        assertNull(await(results, 500, ID));
        assertTrue(orderAndAwait("start", ID, "RUNNING"));
        String status = await(results, 5000, "\"FAMILY\":\"NOT_CALCULATED\"", "\"FRIENDS\":\"NOT_CALCULATED\"",
                "\"WORK\":\"NOT_CALCULATED\"", "\"OTHERS\":\"NOT_CALCULATED\"");
        assertEquals(id(registration), id(status));
        assertTrue(orderAndAwait("sleep", ID, "SLEEPING"));
        // Waits, then drains what is queued, so only messages sent after the sleep order are
        // checked.
        Thread.sleep(1000);
        while (results.subscribeBlockingWithTimeout(10) != null) {
            // what was published before the order took effect
        }
        assertNull(await(results, 1000, ID));
        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        assertEquals(id(registration), id(await(registry, 5000, "\"MessageType\":\"UNREGISTER\"", "ExampleReasoner")));
        assertTrue(awaitLog("Worker has stopped!", 5000));
    }

    @Test
    public void takesSensorDataFeedbackAndRegistryRequests() throws Exception {
        assertTrue(orderAndAwait("start", ID, "RUNNING"));
        // Values map index to reading. The log joins them as "index x value", here "0x1.0, 1x2.5".
        send(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"),
                "{\"Name\":\"RSDFAdapter\",\"Dimension\":\"bed\",\"Values\":{\"0\":1.0,\"1\":2.5},\"Size\":2}");
        assertTrue(awaitLog("Receiving new SensorData: bed values: 0x1.0, 1x2.5", 5000));
        // Non-JSON, empty and well-formed feedback; the agent must keep publishing after all
        // three.
        send(MainConfig.get("REACHABILITY_AGENT_TOPIC"), "not json");
        send(MainConfig.get("REACHABILITY_AGENT_TOPIC"), "");
        send(MainConfig.get("REACHABILITY_AGENT_TOPIC"), "{\"Group\":\"FAMILY\",\"Status\":\"BUSY\"}");
        // A registry request makes the agent send REGISTER again.
        send(MainConfig.get("REACHABILITY_REGISTRY_REQUEST_TOPIC"), "{}");
        assertNotNull(await(registry, 5000, "\"MessageType\":\"REGISTER\"", "ExampleReasoner"));
        Thread.sleep(500);
        while (results.subscribeBlockingWithTimeout(10) != null) {
            // what was published before the feedback
        }
        assertNotNull("still publishing after the feedback", await(results, 5000, ID));
    }

    @Test
    public void servesAndChangesItsPropertiesOnly() throws Exception {
        String requests = MainConfig.get("REACHABILITY_PROPERTIES_TOPIC");
        LPSubscriber pushed = subscribe(MainConfig.get("REACHABILITY_PROPERTIES_RESULT_TOPIC"));
        try {
            // A request with only Type answers with all of this reasoner's properties and values.
            send(requests, "{\"Type\":\"REASONER\"}");
            assertNotNull(await(pushed, 5000, "\"ServiceStateReference\":\"ExampleReasoner\"",
                    "\"REASONING_ENGINE_MIND_FEEDBACK\":\"60000\"", "\"RULE_PHENOTYPE_FILE\":"));
            // With Property DisplayType the answer gives each property's type, such as INT,
            // instead of its value.
            send(requests, "{\"Type\":\"REASONER\",\"Property\":\"DisplayType\"}");
            assertNotNull(await(pushed, 5000, "\"REASONING_ENGINE_MIND_FEEDBACK\":\"INT\""));
            // Neither a SYSTEM request nor a change addressed to another engine or type may bring
            // an answer naming ExampleReasoner within one second.
            send(requests, "{\"Type\":\"SYSTEM\"}");
            send(requests, "{\"Type\":\"REASONER\",\"ServiceStateReference\":\"DroolsBasedEngine\",\"Properties\":{\"A\":\"1\"}}");
            send(requests, "{\"Type\":\"SYSTEM\",\"ServiceStateReference\":\"ExampleReasoner\",\"Properties\":{\"A\":\"1\"}}");
            assertNull(await(pushed, 1000, "ExampleReasoner"));

            // A matching change is pushed back with the new value and also written to the file.
            send(requests, "{\"Type\":\"REASONER\",\"ServiceStateReference\":\"ExampleReasoner\",\"Properties\":{\"REASONING_ENGINE_MIND_FEEDBACK\":\"1234\"}}");
            assertNotNull(await(pushed, 5000, "\"REASONING_ENGINE_MIND_FEEDBACK\":\"1234\""));
            // Properties files are read here as ISO-8859-1.
            assertTrue("saved", new String(Files.readAllBytes(PROPERTIES.toPath()), "ISO-8859-1")
                    .contains("REASONING_ENGINE_MIND_FEEDBACK=1234"));
        } finally {
            pushed.disconnect();
        }
    }
}
