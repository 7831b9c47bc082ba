/*
 * Stand-in for the Living Place Google calendar widget, which answers calendar requests on
 * ActiveMQ; it answers from an events file. See README.md.
 */
package de.mirator.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import de.mirator.livingplace.messaging.activemq.wrapper.ConnectionSettings;
import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;

import java.util.List;

/**
 * Answers each request {@code {"Id":..,"requestType":"NEXT","amount":n}} on the request topic
 * with the next n events of the file that have not ended:
 * {@code {"requestId":..,"amount":k,"events":[{"startTime":{"value":ms},"endTime":{"value":ms}}]}}.
 */
public final class CalendarWidget implements Runnable {

    /** The topics when none are given, as in resource/sensor/GoogleCalendarHookAdapter.xml. */
    public static final String DEFAULT_REQUEST_TOPIC = "GoogleCalendarWidgetRequestTopic";
    public static final String DEFAULT_RESULT_TOPIC = "GoogleCalendarWidgetResultTopic";

    private static CalendarWidget widget = null;

    private final String eventsFile;
    private final LPSubscriber requests;
    private final LPPublisher results;
    private volatile boolean running = true;

    private CalendarWidget(String eventsFile, String requestTopic, String resultTopic) throws Exception {
        ConnectionSettings settings = new ConnectionSettings();
        settings.amq_ip = Broker.HOST;
        this.eventsFile = eventsFile;
        requests = new LPSubscriber(requestTopic, settings);
        results = new LPPublisher(resultTopic, settings);
    }

    /**
     * Starts answering on the topics; the broker must run.
     */
    public static synchronized void start(String eventsFile, String requestTopic, String resultTopic) throws Exception {
        widget = new CalendarWidget(eventsFile, requestTopic, resultTopic);
        new Thread(widget, "CalendarWidget").start();
    }

    /**
     * Stops answering.
     */
    public static synchronized void stop() {
        if (widget != null) {
            widget.running = false;
            widget = null;
        }
    }

    @Override
    public void run() {
        Gson gson = new Gson();
        while (running) {
            try {
                String text = requests.subscribeBlockingWithTimeout(100);
                if (text != null) {
                    JsonObject request = gson.fromJson(text, JsonObject.class);
                    int amount = request.has("amount") ? request.get("amount").getAsInt() : 1;
                    List<CalendarEvents.Event> events = CalendarEvents.find(eventsFile, System.currentTimeMillis(),
                            Long.MAX_VALUE, null, amount);
                    JsonArray list = new JsonArray();
                    for (CalendarEvents.Event event : events) {
                        JsonObject entry = new JsonObject();
                        entry.add("startTime", time(event.start));
                        entry.add("endTime", time(event.end));
                        list.add(entry);
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("Id", "GoogleCalendarWidget");
                    result.addProperty("requestId", request.has("Id") ? request.get("Id").getAsString() : null);
                    result.addProperty("amount", events.size());
                    result.add("events", list);
                    results.publish(gson.toJson(result));
                }
            } catch (JsonSyntaxException e) {
                System.err.println("CalendarWidget: unreadable request: " + e.getMessage());
            } catch (Exception e) {
                System.err.println("CalendarWidget: " + e);
            }
        }
        requests.disconnect();
        results.disconnect();
    }

    private static JsonObject time(long millis) {
        JsonObject time = new JsonObject();
        time.addProperty("value", millis);
        return time;
    }

    /**
     * Answers from the events file (first argument) on the request and result topics (second and
     * third arguments, defaults as above) until the process is ended.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], args.length > 2 ? args[1] : DEFAULT_REQUEST_TOPIC, args.length > 2 ? args[2] : DEFAULT_RESULT_TOPIC);
        System.out.println("Calendar widget answering from " + args[0]);
    }
}
