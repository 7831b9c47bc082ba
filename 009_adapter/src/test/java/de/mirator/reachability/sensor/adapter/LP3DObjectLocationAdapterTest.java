/*
 * Runs LP3DObjectLocationAdapter and feeds it positions on UbiSenseTopic. Each position must be
 * republished on the internal sensor topic as a two-value position reading, and stopping the agent
 * must send an unregistration to the registry.
 */
package de.mirator.reachability.sensor.adapter;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.orderAndAwait;
import static de.mirator.reachability.AgentTestSupport.send;
import static de.mirator.reachability.AgentTestSupport.startAgent;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.conf.MainConfig;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class LP3DObjectLocationAdapterTest {

    private static final String ID = "ReachabilityAgent_Sensor_position_LP3DObjectLocationAdapter";

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @Test
    public void publishesTheXAndYOfEachPosition() throws Exception {
        // Both subscriptions are opened before the adapter starts, so no reading or registry
        // message is missed.
        LPSubscriber data = subscribe(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"));
        LPSubscriber registry = subscribe(MainConfig.get("REACHABILITY_REGISTRY_TOPIC"));
        LP3DObjectLocationAdapter.main(new String[0]);
        assertTrue(startAgent(ID));

        send("UbiSenseTopic", "{\"NewPosition\":{\"X\":1.5,\"Y\":2.5}}");
        // X becomes value 0 and Y value 1, with Size 2; for example X 1.5 and Y 2.5 give
        // {"0":1.5,"1":2.5}.
        assertNotNull(await(data, 5000, "\"Dimension\":\"position\"", "\"Values\":{\"0\":1.5,\"1\":2.5}", "\"Size\":2"));
        send("UbiSenseTopic", "{\"NewPosition\":{\"X\":-3.0,\"Y\":0.25}}");
        // Negative and fractional coordinates must pass through unchanged.
        assertNotNull(await(data, 5000, "\"Values\":{\"0\":-3.0,\"1\":0.25}"));

        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        // The unregistration must name the adapter.
        assertNotNull(await(registry, 5000, "\"MessageType\":\"UNREGISTER\"", "LP3DObjectLocationAdapter"));
    }
}
