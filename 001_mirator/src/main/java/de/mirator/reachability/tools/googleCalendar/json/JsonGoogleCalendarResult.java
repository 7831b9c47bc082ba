package de.mirator.reachability.tools.googleCalendar.json;

import de.mirator.lifecycle.data.JsonLPObject;

import java.util.List;

/**
 * JSON model class of the Google calendar widget's answer to a {@link JsonGoogleCalendarRequest}.
 */
public class JsonGoogleCalendarResult extends JsonLPObject {
    /**
     * The Id of the request answered
     */
    public String requestId;
    /**
     * The number of events
     */
    public Integer amount;
    /**
     * The events, sorted by their start
     */
    public List<JsonGoogleCalendarEvent> events;
}
