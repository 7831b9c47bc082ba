package de.mirator.reachability.sensor.enumeration;

/**
 * States of a door; the position is the value a sensor reports.
 */
public enum DoorStates {
    /**
     * CLOSED reports 0 and OPEN 1; keep this order for existing readings.
     */
    CLOSED, OPEN
}
