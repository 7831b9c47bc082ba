package de.mirator.reachability.constants;

/**
 * Named numbers, such as the limits of padded line numbers.
 */
public final class NumericalConstants {

    public static final int HUNDRED = 100;
    public static final int THOUSAND = 1000;

    /**
     * Never instantiated; the class only holds constants.
     */
    private NumericalConstants() {
    }
}
