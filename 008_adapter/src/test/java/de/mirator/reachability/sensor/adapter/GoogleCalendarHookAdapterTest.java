/*
 * Runs GoogleCalendarHookAdapter, which gets events over the broker rather than from a server. It
 * publishes NEXT requests for two events on the CalendarWidget request topic, and it must publish
 * sensor data only for answers on the result topic that carry its own request id. The test checks
 * a request, sends an answer with a foreign id and expects no data. It then starts a
 * CalendarWidget on the same two topics, serving a file of two future events, and checks the
 * published start and end of the first.
 */
package de.mirator.reachability.sensor.adapter;

import static de.mirator.reachability.AgentTestSupport.await;
import static de.mirator.reachability.AgentTestSupport.awaitLog;
import static de.mirator.reachability.AgentTestSupport.order;
import static de.mirator.reachability.AgentTestSupport.send;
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
import de.mirator.reachability.tools.googleCalendar.json.JsonGoogleCalendarRequest;
import de.mirator.stubs.CalendarWidget;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class GoogleCalendarHookAdapterTest {

    private static final String ID = "ReachabilityAgent_Sensor_calendar_GoogleCalendarHookAdapter";

    @ClassRule
    public static final ExternalResource BROKER = AgentTestSupport.broker();

    @BeforeClass
    public static void captureLog() {
        AgentTestSupport.captureLog();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        CalendarWidget.stop();
    }

    private static String event(long start, long end) {
        return Instant.ofEpochMilli(start) + "|" + Instant.ofEpochMilli(end) + "|event";
    }

    @Test
    public void publishesTheFirstEventAnsweredToItsOwnRequest() throws Exception {
        LPSubscriber data = subscribe(MainConfig.get("INTERNAL_SENSOR_DATA_TOPIC"));
        // Subscribed before the adapter starts, so its first request is not missed.
        LPSubscriber requests = subscribe(CalendarWidget.DEFAULT_REQUEST_TOPIC);
        GoogleCalendarHookAdapter.main(new String[0]);
        assertTrue(startAgent(ID));

        String request = await(requests, 5000, "\"requestType\":\"NEXT\"", "\"amount\":2");
        assertNotNull(request);
        // The request id must begin with the agent id; answers are matched against it.
        assertTrue(new Gson().fromJson(request, JsonGoogleCalendarRequest.class).Id.startsWith(ID));
        // This answer carries another request's id, so its event with start 1 and end 2 must not
        // become sensor data.
        send(CalendarWidget.DEFAULT_RESULT_TOPIC, "{\"requestId\":\"someone else\",\"amount\":1,"
                + "\"events\":[{\"startTime\":{\"value\":1},\"endTime\":{\"value\":2}}]}");
        assertNull("an answer to another request", await(data, 1500, "GoogleCalendarHookAdapter"));

        long now = System.currentTimeMillis();
        File events = File.createTempFile("events", ".txt");
        events.deleteOnExit();
        // Each line is start|end|event with ISO instants. The event starting in one hour comes
        // first, and its times are expected.
        Files.write(events.toPath(), Arrays.asList(event(now + 3600000, now + 5400000), event(now + 7200000, now + 9000000)));
        CalendarWidget.start(events.getPath(), CalendarWidget.DEFAULT_REQUEST_TOPIC, CalendarWidget.DEFAULT_RESULT_TOPIC);
        String json = await(data, 5000, "\"Dimension\":\"calendar\"");
        assertNotNull("two events", json);
        JsonReachabilitySensorData reading = new Gson().fromJson(json, JsonReachabilitySensorData.class);
        // Start and end arrive as epoch milliseconds, as values 0 and 1.
        assertEquals(now + 3600000, reading.Values.get(0), 0.0);
        assertEquals(now + 5400000, reading.Values.get(1), 0.0);

        // Only the shutdown log line is awaited, with up to 15 s allowed.
        order("stop", ID);
        assertTrue(awaitLog("data dimension 'calendar' has been gracefully shut down", 15000));
        data.disconnect();
        requests.disconnect();
    }
}
