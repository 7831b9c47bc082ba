package de.mirator.reachability.tools.googleCalendar;

import com.google.gdata.client.calendar.CalendarQuery;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.util.OutputUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the events of a Google calendar through the Google Data calendar service, signed in with
 * ClientLogin. The server is set by the main setting GOOGLE_CALENDAR_SERVER.
 */
public class GoogleCalendarHook {

    private CalendarService service;
    private String user;
    private String password;
    /**
     * Only ever set to true, so once a sign-in has worked, later requests never sign in again.
     */
    private boolean signedIn = false;

    /**
     * Signs in to the calendar service; a failure is logged and the sign-in is tried again on the
     * next request.
     *
     * @param user the Google account
     * @param password its password
     */
    public GoogleCalendarHook(String user, String password) {
        this.user = user;
        this.password = password;
        // The server is read from the settings here and again for every feed URL in getEvents. A
        // later change of the setting reaches only the URL, not this service.
        service = new CalendarService(ProjectInfo.REACHABILITY_AGENT_NAME + "-" + ProjectInfo.REACHABILITY_AGENT_VERSION,
                "http", MainConfig.get("GOOGLE_CALENDAR_SERVER"));
        signIn();
    }

    private void signIn() {
        try {
            service.setUserCredentials(user, password);
            signedIn = true;
        } catch (AuthenticationException e) {
            OutputUtil.error("[GoogleCalendarHook] Sign-in of '" + user + "' failed: " + e.getMessage());
        }
    }

    /**
     * Reads the events of a calendar that lie in a time span, sorted by their start.
     *
     * @param calendar the calendar's id, such as the account's address
     * @param max the most events to read
     * @param startMin only events that end after this time; null for no bound
     * @param startMax only events that start before this time; null for no bound
     * @param query only events that hold this text; null for all
     * @return the events; empty if there are none or the server cannot be reached
     */
    public final List<CalendarEventEntry> getEvents(String calendar, int max, DateTime startMin, DateTime startMax,
            String query) {
        // A failed sign-in, whether at construction or on an earlier request, is retried here
        // before each request.
        if (!signedIn) {
            signIn();
        }
        if (signedIn) {
            try {
                URL feed = new URL("http://" + MainConfig.get("GOOGLE_CALENDAR_SERVER") + "/calendar/feeds/" + calendar
                        + "/private/full");
                CalendarQuery request = new CalendarQuery(feed);
                request.setMaxResults(max);
                if (startMin != null) {
                    request.setMinimumStartTime(startMin);
                }
                if (startMax != null) {
                    request.setMaximumStartTime(startMax);
                }
                if (query != null) {
                    request.setFullTextQuery(query);
                }
                return service.query(request, CalendarEventFeed.class).getEntries();
            } catch (IOException e) {
                OutputUtil.error("[GoogleCalendarHook] Calendar '" + calendar + "' unreachable: " + e.getMessage());
            } catch (ServiceException e) {
                OutputUtil.error("[GoogleCalendarHook] Calendar '" + calendar + "' refused: " + e.getMessage());
            }
        }
        // A new empty list, so a caller can tell a failure from an empty calendar only by the log.
        return new ArrayList<CalendarEventEntry>();
    }
}
