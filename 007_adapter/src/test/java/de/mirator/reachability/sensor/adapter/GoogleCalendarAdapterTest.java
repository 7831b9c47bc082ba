/*
 * Runs GoogleCalendarAdapter against CalendarServer, which is given a port and a file of events
 * written one per line as start|end|event with ISO instants. The adapter starts while no server is
 * up, so the first check is its log line for that case. The server is then started on the port
 * from the GOOGLE_CALENDAR_SERVER setting. The file is rewritten to show that past events yield no
 * data and that the earliest future event is published as start and end.
 */
package de.mirator.reachability.sensor.adapter;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.awaitLog;
import static de.mirator.reachability.AgentTestSupport.order;
import static de.mirator.reachability.AgentTestSupport.startAgent;
import static de.mirator.reachability.AgentTestSupport.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.AgentTestSupport;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.json.JsonReachabilitySensorData;
import de.mirator.stubs.CalendarServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class GoogleCalendarAdapterTest {

    private static final String ID = "ReachabilityAgent_Sensor_calendar_GoogleCalendarAdapter";

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @BeforeClass
    public static void captureLog() {
        AgentTestSupport.captureLog();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        CalendarServer.stop();
    }

    /**
     * Formats one line; for example 0 and 3600000 give
     * 1970-01-01T00:00:00Z|1970-01-01T01:00:00Z|event.
     */
    private static String event(long start, long end) {
        return Instant.ofEpochMilli(start) + "|" + Instant.ofEpochMilli(end) + "|event";
    }

    @Test
    public void publishesTheNextEventOnceTheServerAnswers() throws Exception {
        LPSubscriber data = subscribe(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"));
        GoogleCalendarAdapter.main(new String[0]);
        assertTrue(startAgent(ID));
        assertTrue("server down", awaitLog("[GoogleCalendarHook]", 5000));

        // Rounds down to whole seconds, for example 1234567 to 1234000. The instants written then
        // carry no millisecond part, and the published values can be compared with now exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        File events = File.createTempFile("events", ".txt");
        events.deleteOnExit();
        Files.write(events.toPath(), Arrays.asList(event(now - 7200000, now - 3600000)));
        String server = MainConfig.get("GOOGLE_CALENDAR_SERVER");
        // The port is the text after the first colon; "host:8080" gives 8080.
        CalendarServer.start(Integer.parseInt(server.substring(server.indexOf(':') + 1)), events.getPath());
        // With only an event that ended an hour ago, nothing may be published within 1.5 s.
        assertNull("no event left", await(data, 1500, "GoogleCalendarAdapter"));

        // The event one hour ahead is listed second yet is expected, so the adapter must pick the
        // earliest start, not the first line.
        Files.write(events.toPath(), Arrays.asList(event(now + 7200000, now + 9000000), event(now + 3600000, now + 5400000)));
        String json = await(data, 5000, "\"Dimension\":\"calendar\"");
        assertNotNull(json);
        JsonReachabilitySensorData reading = new Gson().fromJson(json, JsonReachabilitySensorData.class);
        assertEquals(now + 3600000, reading.Values.get(0), 0.0);
        assertEquals(now + 5400000, reading.Values.get(1), 0.0);

        // No STOPPED is awaited here. The shutdown log line is the check, allowed up to 15 s.
        order("stop", ID);
        assertTrue(awaitLog("data dimension 'calendar' has been gracefully shut down", 15000));
        data.disconnect();
    }
}
