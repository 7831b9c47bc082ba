/*
 * Drives a ReachabilityAgent only through the embedded broker that the class rule runs. Life cycle
 * orders go out on the control topic, and each check waits for the agent's info message carrying
 * its Id and status, or for a line in the captured log. Each test first waits until the agent
 * answers info orders, so that no later order reaches it before its listener runs. Each test ends
 * with a stop order.
 */
package de.mirator.reachability;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.awaitListening;
import static de.mirator.reachability.AgentTestSupport.awaitLog;
import static de.mirator.reachability.AgentTestSupport.orderAndAwait;
import static de.mirator.reachability.AgentTestSupport.send;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.util.ConnectionUtil;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class ReachabilityAgentTest {

    /**
     * Orders and info messages are matched on the text "Id":"ReachabilityAgent", so this must be
     * the Id the agent answers to.
     */
    private static final String ID = "ReachabilityAgent";

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    /**
     * Empties the shared log buffer, so a line written in an earlier test cannot satisfy awaitLog
     * here.
     */
    @Before
    public void captureLog() {
        AgentTestSupport.captureLog();
    }

    @Test
    public void followsLifeCycleOrdersAddressedToIt() throws Exception {
        // The instance is not kept; the test reaches it only through topics.
        new ReachabilityAgent();
        assertTrue(awaitListening(ID));
        // A fresh agent reports SLEEPING before it gets any start order.
        assertTrue(orderAndAwait("info", ID, "SLEEPING"));
        // No info message with Id AnotherAgent and RUNNING comes within 5 s, so the agent does not
        // take orders meant for another Id.
        assertFalse(orderAndAwait("start", "AnotherAgent", "RUNNING"));
        assertTrue(orderAndAwait("start", ID, "RUNNING"));
        assertTrue(orderAndAwait("sleep", ID, "SLEEPING"));
        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        // The stop order ends with the worker's log line, not only with the STOPPED status.
        assertTrue(awaitLog("Worker has stopped!", 5000));
    }

    @Test
    public void keepsListeningAfterOrdersItCannotRead() throws Exception {
        new ReachabilityAgent();
        assertTrue(awaitListening(ID));
        // The orders are an empty text, text that is not JSON, an unknown order and an order
        // without an Id; the start after them must still get RUNNING.
        for (String order : new String[] {"", "not json", "{\"order\":\"jump\",\"Id\":\"" + ID + "\"}",
                "{\"order\":\"start\"}"}) {
            send("GlobalControlTopic", order);
        }
        assertTrue(orderAndAwait("start", ID, "RUNNING"));
        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
    }

    @Test
    public void registersAgentsOnlyWhileRunning() throws Exception {
        String registry = MainConfig.get("REACHABILITY_REGISTRY_TOPIC");
        // Subscribed before the agent exists, so the request it sends is not missed however early
        // it comes.
        LPSubscriber requests = subscribe(MainConfig.get("REACHABILITY_REGISTRY_REQUEST_TOPIC"));
        new ReachabilityAgent();
        assertTrue(awaitListening(ID));
        assertTrue(orderAndAwait("start", ID, "RUNNING"));
        // A request holding the agent's Id must come within 5 s of RUNNING.
        assertNotNull(await(requests, 5000, ID));
        requests.disconnect();

        // Two SENSOR registrations share a name and differ only in their dimension; unregistering
        // 'bed' must leave the 'time' entry and the REASONER.
        send(registry, "{\"MessageType\":\"REGISTER\",\"AgentType\":\"SENSOR\",\"Name\":\"RSDFAdapter\",\"Dimension\":\"bed\"}");
        send(registry, "{\"MessageType\":\"REGISTER\",\"AgentType\":\"SENSOR\",\"Name\":\"RSDFAdapter\",\"Dimension\":\"time\"}");
        send(registry, "{\"MessageType\":\"REGISTER\",\"AgentType\":\"REASONER\",\"Name\":\"ExampleReasoner\"}");
        send(registry, "{\"MessageType\":\"UNREGISTER\",\"AgentType\":\"SENSOR\",\"Name\":\"RSDFAdapter\",\"Dimension\":\"bed\"}");
        assertTrue(awaitLog("- Unregistered SENSOR 'RSDFAdapter' for dimension 'bed', registered agents: "
                + "[REASONER 'ExampleReasoner', SENSOR 'RSDFAdapter' for dimension 'time']", 5000));

        // Once SLEEPING, a new registration must leave no log line within 1 s.
        assertTrue(orderAndAwait("sleep", ID, "SLEEPING"));
        // the read under way when the order came ends within ConnectionUtil.READ_TIMEOUT
        Thread.sleep(ConnectionUtil.READ_TIMEOUT * 2);
        send(registry, "{\"MessageType\":\"REGISTER\",\"AgentType\":\"SENSOR\",\"Name\":\"TimeAdapter\",\"Dimension\":\"time\"}");
        assertFalse(awaitLog("TimeAdapter", 1000));
        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
    }
}
