/*
 * Part of the Google Calendar stand-ins (CalendarServer, CalendarWidget): the events file both
 * answer from. See README.md.
 */
package de.mirator.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A calendar's events, read from a text file with one event a line:
 * {@code start|end|title}, the times as ISO-8601 date-times such as 2030-01-07T09:00:00Z (UTC
 * where no offset is given). Blank
 * lines and lines starting with # are skipped.
 */
final class CalendarEvents {

    /**
     * One event; the times are in ms since 1970.
     */
    static final class Event {
        final long start;
        final long end;
        final String title;

        Event(long start, long end, String title) {
            this.start = start;
            this.end = end;
            this.title = title;
        }
    }

    private CalendarEvents() {
    }

    /**
     * @param dateTime an ISO-8601 date-time; without an offset it is taken as UTC
     * @return its ms since 1970
     */
    static long millis(String dateTime) {
        try {
            return OffsetDateTime.parse(dateTime).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(dateTime).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
    }

    /**
     * Reads the file anew and picks the events that overlap a time span, sorted by start.
     *
     * @param path the events file
     * @param from only events that end after this time
     * @param to only events that start before this time
     * @param text only events whose title holds this text; null for all
     * @param max the most events to return
     */
    static List<Event> find(String path, long from, long to, String text, int max) throws IOException {
        List<Event> events = new ArrayList<Event>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|", 3);
            Event event = new Event(millis(parts[0].trim()), millis(parts[1].trim()), parts.length > 2 ? parts[2].trim() : "");
            if (event.end > from && event.start < to && (text == null || event.title.contains(text))) {
                events.add(event);
            }
        }
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return Long.compare(a.start, b.start);
            }
        });
        return events.subList(0, Math.min(max, events.size()));
    }
}
