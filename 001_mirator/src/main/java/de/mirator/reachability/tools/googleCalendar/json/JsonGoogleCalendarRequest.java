package de.mirator.reachability.tools.googleCalendar.json;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.reachability.tools.googleCalendar.enumeration.CalendarRequestType;

/**
 * JSON model class of a request to the Google calendar widget; its Id comes back as the result's
 * requestId.
 */
public class JsonGoogleCalendarRequest extends JsonLPObject {
    /**
     * What is asked for
     */
    public CalendarRequestType requestType;
    /**
     * The most events to return
     */
    public Integer amount;
}
