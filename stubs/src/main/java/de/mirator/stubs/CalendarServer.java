/*
 * Stand-in for Google's calendar server (Google Data API: ClientLogin sign-in and the calendar
 * event feed), answering from an events file on a port of this machine. See README.md.
 */
package de.mirator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Answers ClientLogin for any account with a password, and serves
 * /calendar/feeds/CALENDAR/private/full as an Atom feed of the events in the file (start-min,
 * start-max, max-results and q honoured), whatever the calendar.
 */
public final class CalendarServer {

    /** The port when none is given. */
    public static final int DEFAULT_PORT = 8089;

    /**
     * Every sign-in gets this one fixed token, whereas the real ClientLogin service issues its own
     * token for each login.
     */
    private static final String TOKEN = "standin-calendar-token";

    private static HttpServer server = null;

    private CalendarServer() {
    }

    /**
     * Starts serving the events file on the port of this machine.
     */
    public static synchronized void start(int port, final String eventsFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(Broker.HOST, port), 0);
        server.createContext("/accounts/ClientLogin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = parse(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                // This stub only checks that Email and Passwd are present and not empty. The real
                // ClientLogin service also rejects a wrong password with Error=BadAuthentication.
                if (form.get("Email") == null || form.get("Email").isEmpty() || form.get("Passwd") == null
                        || form.get("Passwd").isEmpty()) {
                    answer(exchange, 403, "text/plain", "Error=BadAuthentication\n");
                } else {
                    answer(exchange, 200, "text/plain", "SID=" + TOKEN + "\nLSID=" + TOKEN + "\nAuth=" + TOKEN + "\n");
                }
            }
        });
        server.createContext("/calendar/feeds/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.endsWith("auth=" + TOKEN)) {
                    answer(exchange, 401, "text/plain", "Token invalid\n");
                    return;
                }
                try {
                    answer(exchange, 200, "application/atom+xml", feed(eventsFile, parse(exchange.getRequestURI().getRawQuery())));
                } catch (RuntimeException e) {
                    answer(exchange, 400, "text/plain", "Bad request: " + e.getMessage() + "\n");
                }
            }
        });
        server.start();
    }

    /**
     * Stops serving.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String feed(String eventsFile, Map<String, String> query) throws IOException {
        long from = query.containsKey("start-min") ? CalendarEvents.millis(query.get("start-min")) : Long.MIN_VALUE;
        long to = query.containsKey("start-max") ? CalendarEvents.millis(query.get("start-max")) : Long.MAX_VALUE;
        int max = query.containsKey("max-results") ? Integer.parseInt(query.get("max-results")) : Integer.MAX_VALUE;
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>"
                + "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>"
                + "<id>calendar</id><updated>" + Instant.ofEpochMilli(System.currentTimeMillis()) + "</updated><title type='text'>calendar</title>");
        int n = 0;
        // Every path under /calendar/feeds/ gets the same events whichever calendar it names,
        // whereas the real feed serves only the named calendar.
        for (CalendarEvents.Event event : CalendarEvents.find(eventsFile, from, to, query.get("q"), max)) {
            xml.append("<entry><id>event").append(++n).append("</id><updated>").append(Instant.ofEpochMilli(System.currentTimeMillis()))
                    .append("</updated><category scheme='http://schemas.google.com/g/2005#kind'"
                            + " term='http://schemas.google.com/g/2005#event'/><title type='text'>")
                    .append(event.title.replace("&", "&amp;").replace("<", "&lt;")).append("</title><gd:when startTime='")
                    .append(Instant.ofEpochMilli(event.start)).append("' endTime='").append(Instant.ofEpochMilli(event.end))
                    .append("'/></entry>");
        }
        return xml.append("</feed>").toString();
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Serves the events file (first argument) on the port (second argument, default 8089) until
     * the process is ended.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(port, args[0]);
        System.out.println("Calendar server on http://" + Broker.HOST + ":" + port + " serving " + args[0]);
    }
}
