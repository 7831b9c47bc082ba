package de.mirator.reachability.tools.googleCalendar.json;

import com.google.gdata.data.DateTime;

/**
 * JSON model class of one event in a {@link JsonGoogleCalendarResult}.
 */
public class JsonGoogleCalendarEvent {
    /**
     * When it starts; its value is in ms since 1970
     */
    public DateTime startTime;
    /**
     * When it ends; its value is in ms since 1970
     */
    public DateTime endTime;
}
