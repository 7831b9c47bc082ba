/*
 * Asks a calendar service for the next events and turns the reply into sensor data. A request is
 * published, then the result topic is polled until a reply carrying the request's Id arrives or
 * the retry limit runs out. The first event's start and end times become a two-value data array;
 * an empty reply or a timeout yields null.
 */
package de.mirator.reachability.sensor.adapter;

import com.google.gson.Gson;

import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.Sensor;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.tools.googleCalendar.enumeration.CalendarRequestType;
import de.mirator.reachability.tools.googleCalendar.json.JsonGoogleCalendarRequest;
import de.mirator.reachability.tools.googleCalendar.json.JsonGoogleCalendarResult;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import org.apache.log4j.Logger;

/**
 * Adaption of the Google Calendar Hook.
 * Provides the start and end time of the next calendar event.
 */
public class GoogleCalendarHookAdapter extends Sensor implements SensorAdapter {

    /**
     * Constructor
     *
     * @param dimension the reasoner dimension space
     */
    public GoogleCalendarHookAdapter(ReasonerDimension dimension) {
        super(dimension);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SensorData getSensorOutput() {
        JsonGoogleCalendarRequest request = sendRequest();
        Gson gson = new Gson();
        String json = null;
        JsonGoogleCalendarResult result = null;

        int counter = 0;
        // The limit caps the number of polls: with 3, counter takes 0, 1 and 2 before the test
        // fails. A limit of zero or less means no poll and a null result.
        int limit = Integer.valueOf(getLocalConf("WAITING_RETRY_LIMIT"));
        while ((json == null) && (counter++ < limit)) {
            try {
                // Each poll waits one delay first, so even a ready reply is read only after it; an
                // interruption is logged and polling goes on.
                sleep(Long.valueOf(getLocalConf("WAITING_DELAY_TIME")));
            } catch (InterruptedException e) {
                OutputUtil.error("[InterruptedException] " + e.getMessage());
            }
            json = ConnectionUtil.getMessageOnTopic(getResultTopic());
            if (json != null) {
                result = gson.fromJson(json, JsonGoogleCalendarResult.class);
                // A reply for another request resets json, so the loop keeps polling until the
                // limit.
                if (!result.requestId.equals(request.Id)) {
                    json = null;
                    result = null;
                }
            }
        }
        //check result
        if (result != null) {
            // A result with at least one event yields data from the first; zero events give null.
            if (result.amount >= 1) {
                // Two events are requested, but only the first one's times are used.
                double start = result.events.get(0).startTime.getValue();
                double end = result.events.get(0).endTime.getValue();
                double[] data = {start, end};
                return new SensorData(getClass().getSimpleName(), getDataDimension(), data);
            }
        }
        return null;
    }

    //request data
    private JsonGoogleCalendarRequest sendRequest() {
        JsonGoogleCalendarRequest req = new JsonGoogleCalendarRequest();
        // This Id is what replies are matched against in getSensorOutput.
        req.Id = getID();
        req.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
        req.requestType = CalendarRequestType.NEXT;
        req.amount = 2;
        ConnectionUtil.setMessageOnTopic(getRequestTopic(), req);
        return req;
    }

    public static void main(String[] args) {
        // Clears log4j's root appenders before the agent starts.
        Logger.getRootLogger().removeAllAppenders();
        // Builds this adapter in the calendar dimension and hands it to a new agent.
        SensorAdapter sensor = SensorAdapterFactory.getConnectedSensorAdapter(GoogleCalendarHookAdapter.class.getSimpleName(), ReasonerDimension.calendar);
        new SensorAgent(sensor);
    }

}
