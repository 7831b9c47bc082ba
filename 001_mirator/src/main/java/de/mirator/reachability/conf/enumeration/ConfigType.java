/*
 * Names the kind of configuration that a properties get or set message targets.
 */
package de.mirator.reachability.conf.enumeration;

public enum ConfigType {
    SYSTEM, REASONER, LOGGER

}
