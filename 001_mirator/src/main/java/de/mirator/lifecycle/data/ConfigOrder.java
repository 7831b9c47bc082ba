package de.mirator.lifecycle.data;

/**
 * Simple command Enum.
 */
public enum ConfigOrder {

    /**
     * Gson matches incoming order names to these constant names exactly.
     */
    sleep,
    start,
    info,
    stop,

}
