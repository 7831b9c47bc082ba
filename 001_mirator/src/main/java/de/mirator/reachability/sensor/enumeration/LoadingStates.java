package de.mirator.reachability.sensor.enumeration;

/**
 * States of a seat; the position is the value a sensor reports.
 */
public enum LoadingStates {
    /**
     * FREE reports 0 and LOADED 1; reordering changes what readings mean.
     */
    FREE, LOADED
}
