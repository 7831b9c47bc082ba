/*
 * Runs StressCompanionAdapter and feeds it states on StressCompanionTopic. Each state must be
 * republished on the internal sensor topic as a one-value stress reading, and stopping the agent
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

public class StressCompanionAdapterTest {

    private static final String ID = "ReachabilityAgent_Sensor_stress_StressCompanionAdapter";

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @Test
    public void publishesTheStressLevelAsItsPosition() throws Exception {
        // Both subscriptions are opened before the adapter starts, so nothing published at start
        // or stop is missed.
        LPSubscriber data = subscribe(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"));
        LPSubscriber registry = subscribe(MainConfig.get("REACHABILITY_REGISTRY_TOPIC"));
        StressCompanionAdapter.main(new String[0]);
        assertTrue(startAgent(ID));

        send("StressCompanionTopic", "{\"state\":\"STRESSED\"}");
        // STRESSED is expected to arrive as value 2.0.
        assertNotNull(await(data, 5000, "\"Dimension\":\"stress\"", "\"Values\":{\"0\":2.0}"));
        send("StressCompanionTopic", "{\"state\":\"RELAXED\"}");
        // RELAXED is expected as 0.0, so a later state replaces the earlier one in the published
        // value.
        assertNotNull(await(data, 5000, "\"Dimension\":\"stress\"", "\"Values\":{\"0\":0.0}"));

        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        // The unregistration must name the adapter.
        assertNotNull(await(registry, 5000, "\"MessageType\":\"UNREGISTER\"", "StressCompanionAdapter"));
    }
}
