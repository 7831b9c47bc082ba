package de.mirator.reachability.enumeration;

/**
 * How reachable the inhabitant is for a group.
 */
public enum ReachabilityStatus {
    /**
     * Gson writes these by name; an unknown name in incoming JSON reads as null.
     */
    AVAILABLE, BUSY, DO_NOT_DISTURB, UNAVAILABLE, NOT_CALCULATED
}
