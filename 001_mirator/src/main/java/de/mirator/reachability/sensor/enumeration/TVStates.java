package de.mirator.reachability.sensor.enumeration;

/**
 * States of the television; the position is the value a sensor reports.
 */
public enum TVStates {
    /**
     * Same values as SystemStates: OFF 0, STANDBY 1, ON 2.
     */
    OFF, STANDBY, ON
}
