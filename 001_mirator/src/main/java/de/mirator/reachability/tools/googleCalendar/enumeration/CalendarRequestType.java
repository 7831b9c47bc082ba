package de.mirator.reachability.tools.googleCalendar.enumeration;

/**
 * What a request to the calendar widget asks for.
 */
public enum CalendarRequestType {
    /** The next events, from now on */
    NEXT
}
