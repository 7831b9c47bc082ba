package de.mirator.reachability.enumeration;

/**
 * The groups of people for which the reachability of the inhabitant is estimated.
 */
public enum ReachabilityGroup {
    /**
     * Gson writes these by name when they are JSON map keys, so renaming a constant changes the
     * messages.
     */
    FAMILY, FRIENDS, WORK, OTHERS
}
