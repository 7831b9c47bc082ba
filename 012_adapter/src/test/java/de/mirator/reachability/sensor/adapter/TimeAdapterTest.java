/*
 * Runs TimeAdapter and checks that it publishes the time of day as an HHmmss number on the
 * internal sensor topic about once a second. It also checks that stopping the agent sends an
 * unregistration to the registry.
 */
package de.mirator.reachability.sensor.adapter;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.orderAndAwait;
import static de.mirator.reachability.AgentTestSupport.startAgent;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.conf.MainConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class TimeAdapterTest {

    private static final String ID = "ReachabilityAgent_Sensor_time_TimeAdapter";

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @Test
    public void publishesTheTimeOfDayEverySecond() throws Exception {
        LPSubscriber data = subscribe(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"));
        LPSubscriber registry = subscribe(MainConfig.get("REACHABILITY_REGISTRY_TOPIC"));
        TimeAdapter.main(new String[0]);
        assertTrue(startAgent(ID));

        // The first reading must carry the adapter name and the time dimension.
        String first = await(data, 3000, "\"Name\":\"TimeAdapter\"", "\"Dimension\":\"time\"");
        long start = System.currentTimeMillis();
        String second = await(data, 3000, "\"Name\":\"TimeAdapter\"");
        // The second reading must come at least 900 ms after the first arrived, leaving some slack
        // below one second.
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertNotNull(first);
        assertNotNull(second);
        // Takes the number after "0":; for example {"0":143005.0} gives 143005.0.
        double reading = Double.parseDouble(second.replaceAll(".*\"0\":([0-9.]+).*", "$1"));
        List<Double> lastSeconds = new ArrayList<Double>();
        // Collects the HHmmss value of now and the three seconds before, such as 143005, 143004,
        // 143003 and 143002. A reading up to three seconds old therefore matches. Parsing as
        // double drops a leading zero, so 090507 becomes 90507.0.
        for (int back = 0; back < 4; back++) {
            Date time = new Date(System.currentTimeMillis() - back * 1000L);
            lastSeconds.add(Double.valueOf(new SimpleDateFormat("HHmmss").format(time)));
        }
        assertTrue(reading + " in " + lastSeconds, lastSeconds.contains(reading));

        assertTrue(orderAndAwait("stop", ID, "STOPPED"));
        // The unregistration must name the adapter.
        assertNotNull(await(registry, 5000, "\"MessageType\":\"UNREGISTER\"", "TimeAdapter"));
    }
}
