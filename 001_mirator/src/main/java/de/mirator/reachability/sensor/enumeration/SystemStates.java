package de.mirator.reachability.sensor.enumeration;

/**
 * States of a computer or display; the position is the value a sensor reports.
 */
public enum SystemStates {
    /**
     * OFF reports 0, STANDBY 1 and ON 2; the order is the value.
     */
    OFF, STANDBY, ON
}
