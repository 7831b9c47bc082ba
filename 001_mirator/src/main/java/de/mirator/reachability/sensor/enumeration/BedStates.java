package de.mirator.reachability.sensor.enumeration;

/**
 * States of the bed; the position is the value a sensor reports.
 */
public enum BedStates {
    /**
     * EMPTY reports 0 and OCCUPIED 1; reordering swaps the meaning of readings.
     */
    EMPTY, OCCUPIED
}
