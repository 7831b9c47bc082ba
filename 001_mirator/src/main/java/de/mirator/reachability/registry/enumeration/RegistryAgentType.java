package de.mirator.reachability.registry.enumeration;

/**
 * The kinds of agents that announce themselves to the registry.
 */
public enum RegistryAgentType {
    /**
     * Its name starts every registry entry key, e.g. SENSOR 'X'.
     */
    SENSOR, REASONER
}
