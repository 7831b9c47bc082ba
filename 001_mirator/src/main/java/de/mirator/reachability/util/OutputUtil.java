package de.mirator.reachability.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the program's log lines: info and debug on standard output, errors on standard error.
 */
public final class OutputUtil {

    private OutputUtil() {
    }

    /**
     * Logs a message about the normal course of work.
     *
     * @param message the text to log
     */
    public static void info(String message) {
        System.out.println(line("INFO ", message));
    }

    /**
     * Logs a detail that helps to follow the data.
     *
     * @param message the text to log
     */
    public static void debug(String message) {
        System.out.println(line("DEBUG", message));
    }

    /**
     * Logs a failure.
     *
     * @param message the text to log
     */
    public static void error(String message) {
        // Errors go to standard error, so they may appear out of order with the info lines on
        // standard output.
        System.err.println(line("ERROR", message));
    }

    private static String line(String level, String message) {
        // SimpleDateFormat is not thread-safe, so one is made per line rather than shared between
        // logging threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + message;
    }
}
