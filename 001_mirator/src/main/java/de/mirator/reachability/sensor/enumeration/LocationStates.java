package de.mirator.reachability.sensor.enumeration;

/**
 * Where the inhabitant is; the position is the value a sensor reports.
 */
public enum LocationStates {
    /**
     * OUTSIDE reports 0 through BATHROOM 6; add new places at the end only.
     */
    OUTSIDE, HALL, KITCHEN, LIVING, DINING, BEDROOM, BATHROOM
}
