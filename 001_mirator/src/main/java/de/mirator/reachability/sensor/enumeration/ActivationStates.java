package de.mirator.reachability.sensor.enumeration;

/**
 * States of a device or fitting that is used or not; the position is the value a sensor reports.
 */
public enum ActivationStates {
    /**
     * The ordinal is the reported value, OFF 0 and ON 1, so the order matters.
     */
    OFF, ON
}
